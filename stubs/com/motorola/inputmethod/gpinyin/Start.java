/*
 * THE START: runs an IME as its user would, with the switcher stand-in as host, under Robolectric.
 *   mvn -q test -Dtest=Start -Dime=qwerty -Dkeys="n i h a o" -Dtap=0
 *   mvn -q test -Dtest=Start -Dime=bell -Dkeys="6 4 4 2 6" -Dtap=0
 * keys: soft keys touched by label; hard: hardware keys by KeyEvent name (DPAD_DOWN, ENTER, ...);
 * tap: a candidate's place on the page. After each step it prints the composing string, the
 * candidates on the page and the editor's text; at the end it saves a PNG (-Dshot, target/start.png).
 */
package com.motorola.inputmethod.gpinyin;

import android.text.InputType;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        boolean bell = "bell".equals(System.getProperty("ime", "qwerty"));
        SwitcherStandIn s = SwitcherStandIn.start(bell ? PinyinIMEB.class : PinyinIMEQwerty.class,
                InputType.TYPE_CLASS_TEXT, 0);
        for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
            if (!key.isEmpty()) {
                s.pressSoftKey(key);
                print(s, "key " + key);
            }
        }
        for (String key : System.getProperty("hard", "").trim().split("\\s+")) {
            if (!key.isEmpty()) {
                s.pressHardKey(KeyEvent.keyCodeFromString("KEYCODE_" + key), 0);
                print(s, "hard key " + key);
            }
        }
        String tap = System.getProperty("tap");
        if (tap != null) {
            s.tapCandidate(Integer.parseInt(tap), 0.5f, 0);
            print(s, "tap candidate " + tap);
        }
        String shot = System.getProperty("shot", "target/start.png");
        s.screenshot(shot);
        System.out.println("screenshot: " + shot);
    }

    private static void print(SwitcherStandIn s, String step) {
        System.out.println(step + " | composing: " + s.composingText() + " | candidates: " + s.candidates()
                + " | editor: " + s.editorText());
    }
}

/*
 * Turns a hardware key event into text committed through an InputConnection: letters, digits and
 * five punctuation keys become one character, while delete, enter and space are handled as editing
 * keys. The one field remembers the previous key code, so a left shift or alt seen just before a
 * character key changes how that character is committed. Modifier keys must also pass through
 * processKey for this to work.
 */
package com.motorola.inputmethod.gpinyin;

import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

public class EnglishInputProcessor {

    /**
     * Set for every non-character key, even one the method then refuses, and for a character key
     * only once it has been committed.
     */
    private int mLastKeyCode = 0;

    /**
     * process a key event.
     * @param inputContext the input context
     * @param event the key event
     * @param upperCase whether letters are committed in upper case
     * @param realAction if false, only report whether the event would be consumed
     * @return if event was consumed, return true; return false otherwise
     */
    public boolean processKey(InputConnection inputContext, KeyEvent event,
            boolean upperCase, boolean realAction) {


        boolean eventConsumed = false;
        if (null == inputContext || null == event) {
            return false;
        }

        int keyCode = event.getKeyCode();

        inputContext.getTextBeforeCursor(2, 0);

        int ch = 0;

        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            // The offset from KEYCODE_A gives the letter: KEYCODE_C gives 'c', and adding 'A' -
            // 'a' (-32) turns it into 'C'.
            ch = (keyCode - KeyEvent.KEYCODE_A ) + 'a';
            if (upperCase) {
                ch += 'A' - 'a';
            }
        } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            ch = (keyCode - KeyEvent.KEYCODE_0) + '0';
        } else if (keyCode == KeyEvent.KEYCODE_COMMA) {
            ch = ',';
        } else if (keyCode == KeyEvent.KEYCODE_PERIOD) {
            ch = '.';
        } else if (keyCode == KeyEvent.KEYCODE_APOSTROPHE) {
            ch = '\'';
        } else if (keyCode == KeyEvent.KEYCODE_AT) {
            ch = '@';
        } else if (keyCode == KeyEvent.KEYCODE_SLASH) {
            ch = '/';
        }
        if (0 == ch) {
            // Recorded before the key is classified, so a left shift is remembered here even
            // though the method goes on to return false for it.
            mLastKeyCode = keyCode;
            String outputString = null;
            if (KeyEvent.KEYCODE_DEL == keyCode) {
                if (realAction) {
                    inputContext.deleteSurroundingText(1, 0);
                }
            } else if (KeyEvent.KEYCODE_ENTER == keyCode) {
                outputString = "\n";
            } else if (KeyEvent.KEYCODE_SPACE == keyCode) {
                outputString = " ";
            } else {
                return eventConsumed;
            }

            if (null != outputString && realAction) {
                inputContext.commitText(outputString, outputString.length());
            }
            
            eventConsumed = true;
            return eventConsumed;
        }
        // In probe mode a printable key counts as consumed, but nothing is committed and
        // mLastKeyCode keeps its value.
        if (!realAction) {
            eventConsumed = true;
            return eventConsumed;
        }
        if (KeyEvent.KEYCODE_ALT_LEFT == mLastKeyCode ||
                KeyEvent.KEYCODE_ALT_RIGHT == mLastKeyCode) {

        } else if (KeyEvent.KEYCODE_SHIFT_LEFT == mLastKeyCode) {
            if (ch >= 'a' && ch <= 'z') {
                ch = (ch - 'a') + 'A';
            }
        }

        String outputString = String.valueOf((char)ch);
        inputContext.commitText(outputString, outputString.length());
        mLastKeyCode = keyCode;
        eventConsumed = true;
                
        return eventConsumed;
    }
}

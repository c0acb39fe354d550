/*
 * Loads soft keyboard layouts from XML resources through the SkbPool singleton. Each layout is
 * sized by the screen width and keyboard height of the Environment singleton, which setUp
 * refreshes from the current configuration before every test. The tests check that the preload
 * broadcast fills the pool and that keys carry the expected labels and key codes. They also check
 * that touch points map to keys and that toggle states relabel the Enter key. A last test checks
 * that every layout file loads with its keys inside the keyboard width.
 */
package com.motorola.inputmethod.gpinyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardTest {
    private Context mContext;
    private Environment mEnv;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mEnv = Environment.getInstance();
        // Takes the screen size from the current configuration; every width checked below comes
        // from it.
        mEnv.onConfigurationChanged(mContext.getResources().getConfiguration(), mContext);
    }

    private SoftKeyboard load(int xmlId) {
        return SkbPool.getInstance().getSoftKeyboard(xmlId, xmlId, mEnv.getScreenWidth(),
                mEnv.getSkbHeight(), mContext);
    }

    @Test
    public void preloadBroadcastFillsThePoolAtTheScreenSize() {
        mContext.sendBroadcast(new Intent(PreloadXmlReceiver.PRELOAD_XML_RESOURCES)
                .setPackage(mContext.getPackageName()));
        // Runs the queued preload receiver so the pool is filled before the lookups that follow.
        ShadowLooper.idleMainLooper();
        SkbPool pool = SkbPool.getInstance();
        SoftKeyboard qwerty = pool.getSoftKeyboard(R.xml.skb_qwerty, 0, mEnv.getScreenWidth(),
                mEnv.getSkbHeight(), mContext);
        SoftKeyboard bell = pool.getSoftKeyboard(R.xml.skb_bellpad, 0, mEnv.getScreenWidth(),
                mEnv.getSkbHeight(), mContext);
        assertNotNull(qwerty);
        assertNotNull(bell);
        assertEquals(mEnv.getScreenWidth(), qwerty.getWidth());
        assertEquals("q", qwerty.getKeys().get(0).getKeyLabel(mContext));
        assertEquals(KeyEvent.KEYCODE_Q, qwerty.getKeys().get(0).getKeyCode());
        assertEquals(KeyEvent.KEYCODE_A, bell.getKeys().get(1).getKeyCode());
        // The pool returns the very same object for skb_qwerty at this size, even though load
        // passes a different second argument than the lookup above.
        assertSame(qwerty, load(R.xml.skb_qwerty));
    }

    @Test
    public void pointsMapToTheKeyUnderThemOrTheNearestInTheRow() {
        SoftKeyboard skb = load(R.xml.skb_qwerty);
        int w = skb.getWidth();
        int h = skb.getHeight();
        // The points assume ten keys across the top row and four rows in all. 15% of the width
        // lands mid second key (W), h/8 lands mid first row and h*3/8 lands mid second row.
        assertEquals(KeyEvent.KEYCODE_W, skb.mapToKey(w * 15 / 100, h / 8).getKeyCode());
        // The second row starts half a key in: its margin goes to "a".
        assertEquals(KeyEvent.KEYCODE_A, skb.mapToKey(1, h * 3 / 8).getKeyCode());
        SoftKey del = skb.findKey(KeyEvent.KEYCODE_DEL);
        // A key's own centre maps back to that same key object, not to a neighbour.
        assertSame(del, skb.mapToKey(del.mBounds.centerX(), del.mBounds.centerY()));
    }

    @Test
    public void toggleStatesChangeTheEnterKey() {
        SoftKeyboard skb = load(R.xml.skb_qwerty);
        SoftKey enter = skb.findKey(KeyEvent.KEYCODE_ENTER);
        // With no toggle states enabled, Enter shows its default label.
        skb.enableToggleStates(new int[0]);
        assertEquals("Enter", enter.getKeyLabel(mContext));
        // The toggle state id is kept as a string resource, so it is parsed to an int here.
        int go = Integer.parseInt(mContext.getString(R.string.toggle_enter_go));
        skb.enableToggleStates(new int[] {go});
        assertEquals(mContext.getString(R.string.label_toggle_enter_go), enter.getKeyLabel(mContext));
    }

    @Test
    public void everyKeyboardFileLoads() {
        int[] files = {R.xml.skb_qwerty, R.xml.skb_qwerty_3_rows, R.xml.skb_bellpad,
                R.xml.skb_bell_number, R.xml.skb_phone, R.xml.skb_sym1, R.xml.skb_sym2,
                R.xml.skb_smiley, R.xml.skb_uri};
        for (int xml : files) {
            SoftKeyboard skb = load(xml);
            assertTrue(skb.getKeys().size() > 10);
            for (SoftKey k : skb.getKeys()) {
                // A key may end at most one pixel past the keyboard width.
                assertTrue(k.mBounds.right <= skb.getWidth() + 1);
            }
        }
        // Index 11 is the twelfth key of the first symbol layout.
        assertEquals("@", load(R.xml.skb_sym1).getKeys().get(11).getKeyLabel(mContext));
    }
}

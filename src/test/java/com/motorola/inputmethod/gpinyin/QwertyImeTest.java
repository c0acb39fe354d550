/*
 * Drives the QWERTY pinyin input method, PinyinIMEQwerty, under Robolectric with soft keys,
 * hardware key events, multi-touch events, preferences, broadcasts and configuration changes. It
 * checks the editor text, the composing text, the candidate bar and which keyboard XML is showing.
 * Each test starts its own session through start with an input type and IME options, and the
 * session is finished after the test. Some tests finish and restart it to try several editor
 * types.
 */
package com.motorola.inputmethod.gpinyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QwertyImeTest {
    private SwitcherStandIn s;

    private void start(int inputType, int imeOptions) {
        // Clears the lock state that Environment.getInstance() reports, so every session starts
        // unlocked whatever an earlier test left behind.
        Environment.getInstance().setLockState(false);
        s = SwitcherStandIn.start(PinyinIMEQwerty.class, inputType, imeOptions);
    }

    @After
    public void finish() {
        s.finish();
    }

    /**
     * Presses each hardware key in turn with no meta state.
     */
    private void hard(int... keyCodes) {
        for (int k : keyCodes) {
            s.pressHardKey(k, 0);
        }
    }

    /**
     * Reads the XML resource id of the keyboard currently shown in the alpha view, for comparison
     * with R.xml ids.
     */
    private int keyboard() {
        return ((SoftKeyboardView) s.mIme.getSkbContainer().findViewById(R.id.alpha_view1))
                .getSoftKeyboard().mXmlId;
    }

    @Test
    public void lettersSpellPinyinAndTheSeparatorSplitsIt() {
        start(InputType.TYPE_CLASS_TEXT, 0);
        s.pressSoftKeys("x i a n");
        // "xian" decodes as one spelling. Two deletes leave "xi", and typing the separator before
        // "an" forces two spellings. Committing candidate 0 then puts two characters in the
        // editor.
        assertEquals(1, s.mIme.getDecodingInfo().getSplNum());
        hard(KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL);
        s.pressSoftKeys("' a n");
        assertEquals(2, s.mIme.getDecodingInfo().getSplNum());
        assertEquals("xi' an", s.composingText());
        s.tapCandidate(0, 0.5f, 0);
        assertEquals(2, s.editorText().length());
    }

    @Test
    public void quotesAlternateOpeningAndClosing() {
        start(InputType.TYPE_CLASS_TEXT, 0);
        // After one quote, the keyboard has already returned to skb_qwerty. The second quote typed
        // from the symbol page is the closing one.
        s.pressSoftKeys("Sym 2/2 “");
        assertEquals(R.xml.skb_qwerty, keyboard());
        s.pressSoftKeys("Sym 2/2 “");
        assertEquals("“”", s.editorText());
    }

    @Test
    public void hardwareKeysTypeMovePickAndDelete() {
        start(InputType.TYPE_CLASS_TEXT, 0);
        hard(KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_A,
                KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_O);
        // The second o cannot extend "hao" and becomes a spelling of its own.
        assertEquals("ni hao o", s.composingText());
        hard(KeyEvent.KEYCODE_DEL);
        assertEquals("ni hao", s.composingText());
        // The pad moves the highlight; centre fixes it.
        hard(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("", s.editorText());
        assertEquals("你hao", s.composingText());
        // A digit picks by its place on the page, and ends the selection.
        hard(KeyEvent.KEYCODE_1);
        assertEquals("你好", s.editorText());
        // Predictions follow; Del leaves them.
        assertEquals(PinyinIMEBase.ImeState.STATE_PREDICT, s.mIme.mImeState);
        // In prediction, the first Del only leaves prediction for idle. The second Del deletes 好
        // from the editor.
        hard(KeyEvent.KEYCODE_DEL);
        assertEquals(PinyinIMEBase.ImeState.STATE_IDLE, s.mIme.mImeState);
        hard(KeyEvent.KEYCODE_DEL);
        assertEquals("你", s.editorText());
        // Back leaves the composition and hides the keyboard.
        hard(KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_BACK);
        assertEquals(PinyinIMEBase.ImeState.STATE_IDLE, s.mIme.mImeState);
        assertTrue(s.mHidden);
        assertEquals("你", s.editorText());
    }

    @Test
    public void punctuationCommitsTheSentenceAndAltGivesChineseSymbols() {
        start(InputType.TYPE_CLASS_TEXT, 0);
        // The comma commits the sentence for "ni" and then a full-width comma.
        hard(KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_COMMA);
        assertEquals("你，", s.editorText());
        // Alt with Shift on the 1 key types the full-width exclamation mark.
        s.pressHardKey(KeyEvent.KEYCODE_1, KeyEvent.META_ALT_ON | KeyEvent.META_SHIFT_ON);
        assertEquals("你，！", s.editorText());
        hard(KeyEvent.KEYCODE_PERIOD);
        assertEquals("你，！。", s.editorText());
        // A held Del deletes once for the down and once for each repeat event.
        for (int repeat = 0; repeat <= 2; repeat++) {
            s.mIme.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, repeat));
        }
        s.mIme.onKeyUp(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals("你", s.editorText());
    }

    @Test
    public void enterAndSpaceWithHardwareKeys() {
        // Multi-line with no action makes Enter insert a newline when nothing is composing.
        start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_ACTION_NONE);
        hard(KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_SPACE);
        assertEquals("你", s.editorText());
        // Enter while composing commits the raw letters "ni" instead of a candidate.
        hard(KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_ENTER);
        assertEquals("你ni", s.editorText());
        hard(KeyEvent.KEYCODE_ENTER);
        assertEquals("你ni\n", s.editorText());
    }

    @Test
    public void predictionsFollowThePreference() {
        start(InputType.TYPE_CLASS_TEXT, 0);
        android.preference.PreferenceManager.getDefaultSharedPreferences(s).edit()
                .putBoolean(Settings.PREDICTION_KEY, false).commit();
        s.pressSoftKeys("n i h a o");
        s.tapCandidate(0, 0.5f, 0);
        assertEquals("你好", s.editorText());
        // With prediction off, committing goes straight to idle with an empty candidate list.
        assertEquals(PinyinIMEBase.ImeState.STATE_IDLE, s.mIme.mImeState);
        assertTrue(s.candidates().isEmpty());
    }

    @Test
    public void candidateBarPagesAndChoosesPartOfACandidate() {
        start(InputType.TYPE_CLASS_TEXT, 0);
        s.pressSoftKeys("n");
        CandidatesContainer cc = s.mIme.getCandidatesContainer();
        assertFalse(cc.getLeftArrowBtn().isEnabled());
        assertTrue(cc.getRightArrowBtn().isEnabled());
        String first = s.candidates().get(0);
        cc.getRightArrowBtn().performClick();
        assertEquals(1, cc.getCurrentPage());
        assertFalse(s.candidates().contains(first));
        cc.getLeftArrowBtn().performClick();
        assertEquals(0, cc.getCurrentPage());
        // On page 0, paging backward reports false.
        assertFalse(cc.pageBackward(false, true));
        // A swipe to the left turns the page.
        CandidateView cv = cc.getCurrentCV();
        long t = android.os.SystemClock.uptimeMillis();
        // The move goes from x 250 to 140 in 60 ms. This leftward swipe turns to the next page and
        // commits nothing.
        cv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 250, 10, 0));
        cv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 150, 10, 0));
        cv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, 140, 10, 0));
        assertEquals(1, cc.getCurrentPage());
        assertEquals("", s.editorText());

        // Del removes the pending n before the next spelling is typed.
        s.pressHardKey(KeyEvent.KEYCODE_DEL, 0);
        s.pressSoftKeys("n i h a o");
        // A long press on the left of 你好 takes only 你; hao stays to be chosen.
        s.tapCandidate(0, 0.2f, 1000);
        assertEquals("你", s.editorText());
        assertEquals("hao", s.composingText());
    }

    @Test
    public void composingEditMovesTheCursorAndEnterCommitsTheRawString() {
        start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 0);
        s.pressSoftKeys("n i h a o");
        // Up enters pinyin edit mode. Two lefts then move the cursor from the end of "nihao", at
        // 5, to 3.
        hard(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(PinyinIMEBase.ImeState.STATE_COMPOSING, s.mIme.mImeState);
        assertEquals(ComposingView.ComposingStatus.EDIT_PINYIN, s.mIme.mComposingView.getComposingStatus());
        hard(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(3, s.mIme.getDecodingInfo().getCursorPos());
        // In edit mode, Enter commits the raw letters.
        hard(KeyEvent.KEYCODE_ENTER);
        assertEquals("nihao", s.editorText());
    }

    @Test
    public void rawUnicodeIsCommittedAsItsCharacter() {
        start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 0);
        // Spelling "unicode" keeps the input composing. The digits that follow, then Enter, commit
        // a single character.
        s.pressSoftKeys("u n i c o d e");
        assertEquals(PinyinIMEBase.ImeState.STATE_COMPOSING, s.mIme.mImeState);
        hard(KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1,
                KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_ENTER);
        assertEquals("中", s.editorText());
    }

    @Test
    public void symbolKeyboardsReturnAfterOneKeyUnlessLocked() {
        start(InputType.TYPE_CLASS_TEXT, 0);
        s.pressSoftKeys("Sym");
        // An unlocked symbol keyboard returns to skb_qwerty after one symbol. With Lock pressed,
        // both ! and ? are typed while it stays on skb_sym1.
        assertEquals(R.xml.skb_sym1, keyboard());
        s.pressSoftKeys("!");
        assertEquals(R.xml.skb_qwerty, keyboard());
        s.pressSoftKeys("Sym Lock ! ?");
        assertEquals(R.xml.skb_sym1, keyboard());
        s.pressSoftKeys("Lock ABC");
        assertEquals(R.xml.skb_qwerty, keyboard());
        s.pressSoftKeys("Sym 2/2 :-) :-P");
        assertEquals("!!?:-P", s.editorText());
    }

    @Test
    public void shiftTypesCapitals() {
        start(InputType.TYPE_CLASS_TEXT, 0);
        // Shift only toggles the shifted state, and a shifted letter key commits its capital
        // directly.
        s.pressSoftKeys("Shift");
        assertTrue(s.mIme.getSkbContainer().isShifted());
        s.pressSoftKeys("G");
        assertEquals("G", s.editorText());
        s.pressSoftKeys("Shift");
        assertFalse(s.mIme.getSkbContainer().isShifted());
    }

    @Test
    public void editorTypesChooseKeyboards() {
        // The phone class selects skb_phone, and its Sym page supplies "(".
        start(InputType.TYPE_CLASS_PHONE, 0);
        assertEquals(R.xml.skb_phone, keyboard());
        s.pressSoftKeys("1 Sym (");
        assertEquals("1(", s.editorText());
        s.finish();
        // The number class selects skb_bell_number.
        start(InputType.TYPE_CLASS_NUMBER, 0);
        assertEquals(R.xml.skb_bell_number, keyboard());
        s.pressSoftKeys("4 2");
        assertEquals("42", s.editorText());
        s.finish();
        start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, EditorInfo.IME_ACTION_GO);
        s.pressSoftKeys("www. a .com");
        assertEquals("www.a.com", s.editorText());
        s.pressSoftKey(s.mIme.getString(R.string.label_toggle_enter_go));
        s.finish();
        // An email field offers "@" and ".cn" keys.
        start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 0);
        s.pressSoftKeys("a @ b .cn");
        assertEquals("a@b.cn", s.editorText());
    }

    @Test
    public void englishGoesStraightToTheEditor() {
        start(InputType.TYPE_CLASS_TEXT, 0);
        // The 中 key switches to English, shown by the ime_en status icon. Letters then go straight
        // to the editor without composing, from both soft and hardware keys.
        s.pressSoftKeys("中");
        assertEquals(R.drawable.ime_en, s.mStatusIcon);
        s.pressSoftKeys("h i Shift H");
        s.pressHardKey(KeyEvent.KEYCODE_I, 0);
        assertEquals("hiHI", s.editorText());
        // En switches back to pinyin, so letters compose again.
        s.pressSoftKeys("En n i");
        assertEquals(R.drawable.ime_pinyin, s.mStatusIcon);
        assertEquals("ni", s.composingText());
    }

    @Test
    public void switchLanguageLockAndEnterAction() {
        start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH);
        // With IME_ACTION_SEARCH, the Enter key's label reads Search.
        assertEquals("Search", s.mIme.getSkbContainer() == null ? null
                : ((SoftKeyboardView) s.mIme.getSkbContainer().findViewById(R.id.alpha_view1))
                        .getSoftKeyboard().findKey(KeyEvent.KEYCODE_ENTER).getKeyLabel(s));
        s.pressSoftKeys("Lang");
        assertEquals(Arrays.asList("nextlanguage"), s.mReported);
        boolean locked = Environment.getInstance().getLockState();
        // The symbol keyboard's Lock key flips the shared lock state.
        s.pressSoftKeys("Sym Lock");
        assertEquals(!locked, Environment.getInstance().getLockState());
        // Lock is pressed again, then ABC returns to the letters, and Bell switches to the bell
        // pad input method.
        s.pressSoftKeys("Lock ABC Bell");
        assertTrue(s.mIme instanceof PinyinIMEB);
    }

    @Test
    public void switcherConfigAndCallbacks() throws Exception {
        start(InputType.TYPE_CLASS_TEXT, 0);
        // The stored fuzzy and vibrate settings are read when onStartInput runs again for the same
        // editor. After that, "l i" is expected to offer 你, and a key press vibrates for the
        // configured duration.
        android.preference.PreferenceManager.getDefaultSharedPreferences(s).edit()
                .putInt("ime_config_fuzzy", 8).putBoolean("ime_config_vibrate", true).commit();
        s.mIme.onStartInput(s.getCurrentInputEditorInfo(), true);
        s.pressSoftKeys("l i");
        assertTrue(s.candidates().contains("你"));
        assertEquals(s.getResources().getInteger(R.integer.vibrate_duration_ms),
                org.robolectric.Shadows.shadowOf((android.os.Vibrator) s.getSystemService(VIBRATOR))
                        .getMilliseconds());
        assertTrue(s.mIme.isKeyEnabled(KeyEvent.KEYCODE_A));
        s.mIme.popupInputModeDlg();
        s.mIme.popupLayoutDlg();
        // Both dialog requests are reported in call order instead of being shown.
        assertEquals(Arrays.asList("inputModeDialog", "layoutDialog"), s.mReported);
        s.mMimsBase.iSetInputMode("pinyin");
        assertTrue(s.mMimsBase.iCanShowCandidateViewAtStartUp());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = SettingsTest.RecordingAudioManager.class)
    public void ringerModeChangesReachTheSounds() {
        android.media.AudioManager audio = (android.media.AudioManager)
                org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.AUDIO_SERVICE);
        audio.setRingerMode(android.media.AudioManager.RINGER_MODE_NORMAL);
        start(InputType.TYPE_CLASS_TEXT, 0);
        audio.setRingerMode(android.media.AudioManager.RINGER_MODE_SILENT);
        // The broadcast runs while the ringer is silent. getInstance(null) returns the running
        // sound manager, which must then play nothing.
        s.sendBroadcast(new android.content.Intent(android.media.AudioManager.RINGER_MODE_CHANGED_ACTION));
        SwitcherStandIn.idle();
        SettingsTest.RecordingAudioManager.sPlayed = 0;
        SoundManager.getInstance(null).playWarning();
        assertEquals(0, SettingsTest.RecordingAudioManager.sPlayed);
    }

    private static final String VIBRATOR = android.content.Context.VIBRATOR_SERVICE;

    @Test
    public void rotationReloadsTheKeyboardAndFullscreenTakesAppCompletions() {
        start(InputType.TYPE_CLASS_TEXT, 0);
        s.pressSoftKeys("n i");
        // Rotating while composing loads the three-row keyboard, resets the state to idle, and
        // makes the IME fullscreen.
        s.rotate("+land");
        assertTrue(Environment.getInstance().isLandscapeMode());
        assertEquals(R.xml.skb_qwerty_3_rows, keyboard());
        assertEquals(PinyinIMEBase.ImeState.STATE_IDLE, s.mIme.mImeState);
        assertTrue(s.mIme.onEvaluateFullscreenMode());
        // In fullscreen, the app's completions replace the candidates in the order given, and
        // DPAD_RIGHT moves the active one from 0 to 1.
        s.mIme.onDisplayCompletions(new CompletionInfo[] {new CompletionInfo(1, 0, "hello"),
                new CompletionInfo(2, 1, "world"), new CompletionInfo(3, 2, "again")});
        assertEquals(Arrays.asList("hello", "world", "again"), s.candidates());
        hard(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, s.mIme.getCandidatesContainer().getActiveCandiatePos());
        s.rotate("port");
        assertFalse(s.mIme.onEvaluateFullscreenMode());
        assertEquals(R.xml.skb_qwerty, keyboard());
    }

    @Test
    public void extraHighDensityLandscapeGetsAKeyboard() {
        start(InputType.TYPE_CLASS_TEXT, 0);
        // The extra-high-density landscape configuration must still lay out a keyboard, 270 pixels
        // high.
        s.rotate("land-xhdpi");
        assertTrue(Environment.getInstance().isLandscapeMode());
        assertEquals(270, s.mIme.getSkbContainer().findViewById(R.id.alpha_view1).getHeight());
    }

    /** One touch event on the keyboard: a pointer on each key, by its label now, with ids from firstId. */
    private void touch(int action, int firstId, String... keys) {
        // Pointer ids run up from firstId, and each pointer sits at the centre of the key that
        // currently has that label. The caller encodes which pointer goes down or up in the action
        // itself.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[keys.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[keys.length];
        for (int i = 0; i < keys.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = firstId + i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = s.softKey(keys[i]).mBounds.centerX();
            at[i].y = s.softKey(keys[i]).mBounds.centerY();
        }
        s.mIme.getSkbContainer().findViewById(R.id.alpha_view1).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, keys.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        SwitcherStandIn.idle();
    }

    @Test
    public void aSecondFingerTakesOverTheKey() {
        start(InputType.TYPE_CLASS_TEXT, 0);
        // Puts pointer index 1 into a POINTER_DOWN or POINTER_UP action.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // n is held while a second finger presses h and slides to i: n goes in, then i.
        touch(MotionEvent.ACTION_DOWN, 0, "n");
        touch(MotionEvent.ACTION_POINTER_DOWN | second, 0, "n", "h");
        touch(MotionEvent.ACTION_MOVE, 0, "n", "i");
        touch(MotionEvent.ACTION_POINTER_UP | second, 0, "n", "i");
        touch(MotionEvent.ACTION_UP, 0, "n");
        assertEquals("ni", s.composingText());
        // Shift is held while a is pressed; shift lifts first and a goes in unshifted.
        touch(MotionEvent.ACTION_DOWN, 0, "Shift");
        touch(MotionEvent.ACTION_POINTER_DOWN | second, 0, "Shift", "A");
        // Without the index bits, this POINTER_UP lifts pointer 0, which is Shift.
        touch(MotionEvent.ACTION_POINTER_UP, 0, "Shift", "A");
        // Only the finger with id 1 remains, now over the key labelled "a" because Shift has been
        // released.
        touch(MotionEvent.ACTION_UP, 1, "a");
        assertFalse(s.mIme.getSkbContainer().isShifted());
        assertEquals("nia", s.composingText());
    }
}

/*
 * Drives the bell pad input method, PinyinIMEB, with simulated soft keys, taps and touches under
 * Robolectric. It checks what reaches the editor, the composing text and the candidate list. Each
 * test gets a fresh text-input session, started before it and finished after it. The tests cover
 * digit decoding and prediction, choosing the sentence, the pinyin indicator's paged spellings,
 * the symbol pages, the comma key and the keys that report a switch to another layout.
 */
package com.motorola.inputmethod.gpinyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BellPadImeTest {
    private SwitcherStandIn s;

    @Before
    public void start() {
        s = SwitcherStandIn.start(PinyinIMEB.class, InputType.TYPE_CLASS_TEXT, 0);
    }

    @After
    public void finish() {
        s.finish();
    }

    @Test
    public void digitsDecodeAndTappedCandidatesAreCommittedThenPredicted() {
        // The digit keys are decoded as the spelling "ni hao". Tapping the middle of candidate 0
        // commits it and enters prediction, where 吗 is then offered and committed.
        s.pressSoftKeys("6 4 4 2 6");
        assertEquals("ni hao", s.composingText());
        assertEquals("你好", s.candidates().get(0));
        s.tapCandidate(0, 0.5f, 0);
        assertEquals("你好", s.editorText());
        assertEquals(PinyinIMEBase.ImeState.STATE_PREDICT, s.mIme.mImeState);
        assertTrue(s.candidates().contains("吗"));
        s.tapCandidate(s.candidates().indexOf("吗"), 0.5f, 0);
        assertEquals("你好吗", s.editorText());
    }

    @Test
    public void spaceKeyChoosesTheSentence() {
        s.pressSoftKeys("6 4");
        // Choose commits the whole sentence for "6 4", which is the single character 你.
        s.pressSoftKey("Choose");
        assertEquals("你", s.editorText());
    }

    /**
     * Taps one of the three cells stacked in the indicator. For a height of 90, h is 30 and cell 0
     * is hit at y 15, cell 2 at y 75. Down and up at the same time and point make a tap.
     */
    private void touchIndicator(PinyinIndicatorView iv, int cell) {
        // The indicator learns where its cells are when it is drawn.
        SwitcherStandIn.idle();
        iv.draw(new Canvas(Bitmap.createBitmap(iv.getWidth(), iv.getHeight(), Bitmap.Config.ARGB_8888)));
        int h = iv.getHeight() / 3;
        int y = h * cell + h / 2;
        long t = SystemClock.uptimeMillis();
        iv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, iv.getWidth() / 2, y, 0));
        iv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, iv.getWidth() / 2, y, 0));
        // Runs the main-looper work posted by the tap before the caller checks the result.
        SwitcherStandIn.idle();
    }

    @Test
    public void indicatorListsSpellingsPagesAndPicksOne() {
        s.pressSoftKeys("9 4 2 6");
        SkbContainer skb = s.mIme.getSkbContainer();
        PinyinIndicatorView iv = (PinyinIndicatorView) skb.getIndicatorFlipper().getCurrentView();
        // Six spellings fill two pages of three. Page 0 holds xiao, xian, xia and page 1 holds yi,
        // zi, xi. The arrow states below match this: on the first page only down is enabled, and
        // on the last page only up is enabled.
        assertEquals(Arrays.asList("xiao", "xian", "xia", "yi", "zi", "xi"), iv.mSuggestions);
        assertFalse(skb.getArrowUpBtn().isEnabled());
        assertTrue(skb.getArrowDownBtn().isEnabled());
        skb.getArrowDownBtn().performClick();
        assertEquals(1, skb.getFlipperCurPage());
        assertTrue(skb.getArrowUpBtn().isEnabled());
        assertFalse(skb.getArrowDownBtn().isEnabled());
        skb.getArrowUpBtn().performClick();
        assertEquals(0, skb.getFlipperCurPage());
        skb.getArrowDownBtn().performClick();

        // After paging down again, cell 0 is yi. Picking it replaces the decoded spelling at the
        // start of the composing text.
        touchIndicator((PinyinIndicatorView) skb.getIndicatorFlipper().getCurrentView(), 0);
        assertTrue(s.composingText().startsWith("yi"));
        assertEquals("一", s.candidates().get(0).substring(0, 1));
    }

    @Test
    public void symbolKeyOffersSymbolsAndEnterOrSpaceCommitsTheActiveOne() {
        s.pressSoftKey("Sym");
        assertTrue(s.mIme.getSymbolState());
        CandidatesContainer cc = s.mIme.getCandidatesContainer();
        assertEquals(View.VISIBLE, cc.getRightArrowBtn().getVisibility());
        assertFalse(cc.getLeftArrowBtn().isEnabled());
        // Page 1's active symbol must come from the bell_cn_symbols string, at an index above 0.
        cc.getRightArrowBtn().performClick();
        assertEquals(1, cc.getCurrentPage());
        String symbol = cc.getCurrentCV().getActivatedSymbol();
        assertTrue(s.mIme.getResources().getString(R.string.bell_cn_symbols).indexOf(symbol) > 0);
        s.pressSoftKey("Done");
        assertEquals(symbol, s.editorText());
        assertFalse(s.mIme.getSymbolState());
        // Opening symbols again and pressing Space commits the active symbol, and the editor keeps
        // the first one.
        s.pressSoftKey("Sym");
        String next = cc.getCurrentCV().getActivatedSymbol();
        s.pressSoftKey("Space");
        assertEquals(symbol + next, s.editorText());
    }

    @Test
    public void commaKeyAlternatesCommaAndFullStop() {
        // Each press commits one character, and the second press replaces the comma with a full
        // stop rather than appending.
        s.pressSoftKey("，。");
        assertEquals("，", s.editorText());
        s.pressSoftKey("，。");
        assertEquals("。", s.editorText());
    }

    @Test
    public void switchKeysGoToTheSwitcher() {
        s.pressSoftKeys("iTap ABC 123");
        // Each switch key is reported in press order with its layout id. Qwerty replaces the
        // running input method instance.
        assertEquals(Arrays.asList("bellpad:en:itap", "bellpad:en:tap", "bellpad:en:number"), s.mReported);
        s.pressSoftKey("Qwerty");
        assertTrue(s.mIme instanceof PinyinIMEQwerty);
    }
}

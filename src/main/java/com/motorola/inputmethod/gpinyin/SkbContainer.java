/*
 * Hosts the current soft keyboard and, when the layout has an indicator flipper, a paged pinyin
 * indicator with arrow buttons. updateInputMode gets a keyboard sized for the screen from SkbPool
 * and gives it to the view. Whenever the shift, candidate or composing flag changes, the three are
 * turned into toggle states again. Touches go to the gesture detector, then to
 * MultiTouchEventTranslator, which calls back onSingleTouchEvent and the shift callbacks. A key
 * released without a gesture reaches the service only once setService has given a PinyinIMEBase,
 * and mode updates do nothing until setInputModeSwitcher is called.
 */
package com.motorola.inputmethod.gpinyin;

import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.motorola.inputmethod.base.MultiTouchEventTranslator;

/**
 * Holds the soft keyboard of the current input mode and, on the bell pad, the pinyin indicator with
 * its arrow buttons. Touches on the keyboard pass through MultiTouchEventTranslator; a released key
 * goes to the service's responseSoftKeyEvent.
 */
public class SkbContainer extends LinearLayout implements MultiTouchEventTranslator.SkbStateCallback {
    private InputMethodService mService;
    private InputModeSwitcher mInputModeSwitcher;
    private GestureDetector mGestureDetector;
    private final MultiTouchEventTranslator mTranslator = new MultiTouchEventTranslator();
    private SoftKeyboardView mSkv;
    private BalloonHint mKeyBalloon;
    private BalloonHint mIndicatorBalloon;
    private ViewFlipper mIndicatorFlipper;
    private View mIndicatorContainer;
    private ImageButton mArrowUpBtn;
    private ImageButton mArrowDownBtn;
    /**
     * Index of the indicator page on show; PageUp and PageDown keep it in step with the flipper,
     * and it runs from 0 to one less than the indicator's page total.
     */
    private int mFlipperCurPage;
    private boolean mVibrate;
    private boolean mSound;
    private boolean mShifted;
    /**
     * Shift state from before shift was held down, put back when shift is released.
     */
    private boolean mShiftedBeforeTouch;
    /**
     * Set only between onShiftTouchDown and onShiftTouchUp, so an up with no matching down changes
     * nothing.
     */
    private boolean mShiftTouched;
    private int mInputMode;
    private boolean mCandidateMode;
    private boolean mComposing;
    /**
     * True once the gesture detector has consumed an event of the current touch; it stops the key
     * from being sent on ACTION_UP.
     */
    private boolean mGestureOn;
    /**
     * Reused buffer for the balloon's window position, so a key press allocates no array.
     */
    private final int[] mLocation = new int[2];

    public SkbContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers for the translator's callbacks: single-touch events, shift detection and
        // keyboard resets.
        mTranslator.setSkbStateCallback(this);
        SoundManager.getInstance(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSkv = (SoftKeyboardView) findViewById(R.id.alpha_view1);
        // Keyboard touches go through onKeyboardTouch instead of the view's own handling.
        mSkv.setOnTouchListener((v, me) -> onKeyboardTouch(me));
        mKeyBalloon = new BalloonHint(getContext(), this, MeasureSpec.EXACTLY);
        mIndicatorContainer = findViewById(R.id.PinyinIndicatorContainer);
        mIndicatorFlipper = (ViewFlipper) findViewById(R.id.indicator_flipper);
        // With no flipper, the indicator balloon and arrow buttons are never set up and stay null,
        // so code that uses them checks mIndicatorFlipper or mIndicatorBalloon first.
        if (mIndicatorFlipper == null) {
            return;
        }
        mIndicatorBalloon = new BalloonHint(getContext(), this, MeasureSpec.EXACTLY);
        // Every flipper child is cast to PinyinIndicatorView, so the layout may only put indicator
        // views in the flipper.
        for (int i = 0; i < mIndicatorFlipper.getChildCount(); i++) {
            final PinyinIndicatorView iv = (PinyinIndicatorView) mIndicatorFlipper.getChildAt(i);
            iv.setSkbContainer(this);
            iv.setBalloonHint(mIndicatorBalloon);
            iv.setOnTouchListener((v, me) -> iv.onTouchEventReal(me));
        }
        mArrowUpBtn = (ImageButton) findViewById(R.id.arrow_up_btn);
        mArrowDownBtn = (ImageButton) findViewById(R.id.arrow_down_btn);
        mArrowUpBtn.setOnClickListener(v -> PageUp(false, true));
        mArrowDownBtn.setOnClickListener(v -> PageDown(true, true));
        // Starts with empty suggestions and the first flipper child on show.
        resetPinyinIndicatorView();
    }

    public void setService(InputMethodService service) {
        mService = service;
    }

    public InputMethodService getInputMethodService() {
        return mService;
    }

    public void setInputModeSwitcher(InputModeSwitcher inputModeSwitcher) {
        mInputModeSwitcher = inputModeSwitcher;
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        mGestureDetector = gestureDetector;
    }

    public void updateSkbSettings(boolean vibrate, boolean sound) {
        mVibrate = vibrate;
        mSound = sound;
    }

    /** Shows the keyboard of the input mode, sized to the screen less the indicator. */
    public void updateInputMode() {
        // Without a switcher there is no layout to choose, so the keyboard stays as it is.
        if (mInputModeSwitcher == null) {
            return;
        }
        Environment env = Environment.getInstance();
        int width = env.getScreenWidth();
        // On the bell pad the indicator sits next to the keyboard, so the keyboard gets the rest
        // of the width: for example, a 1080-pixel screen with a 120-pixel indicator gives a
        // 960-pixel keyboard.
        if (mIndicatorContainer != null) {
            width -= getResources().getDimensionPixelSize(R.dimen.indicator_width);
        }
        // The layout id serves as both cache id and XML id, so SkbPool keeps one keyboard per
        // layout and size.
        int layout = mInputModeSwitcher.getSkbLayout();
        // This may be null if loading failed; the view then holds no keyboard, and
        // updateToggleStates returns early.
        SoftKeyboard skb = SkbPool.getInstance().getSoftKeyboard(layout, layout, width,
                env.getSkbHeight(), getContext());
        // A new keyboard or mode starts unshifted.
        if (skb != mSkv.getSoftKeyboard() || mInputModeSwitcher.getInputMode() != mInputMode) {
            mShifted = false;
            mInputMode = mInputModeSwitcher.getInputMode();
            // setSoftKeyboard also clears the pressed and hinted keys of the old keyboard.
            mSkv.setSoftKeyboard(skb);
        }
        // Runs on every call, because a cached keyboard keeps whatever toggle states and case were
        // last set on it.
        updateToggleStates();
    }

    private void updateToggleStates() {
        SoftKeyboard skb = mSkv.getSoftKeyboard();
        if (skb == null || mInputModeSwitcher == null) {
            return;
        }
        // Each key takes the first of its toggle states whose id is in the switcher's list, or
        // none.
        skb.enableToggleStates(mInputModeSwitcher.getToggleStates(getResources(), mShifted,
                mCandidateMode, mComposing));
        skb.setUpperCase(mShifted);
        // Changing toggle states and case does not redraw the view, so it is invalidated here.
        mSkv.invalidate();
    }

    /** The space key reads as the candidate chooser while candidates are shown. */
    public void toggleCandidateMode(boolean candidatesShown) {
        mCandidateMode = candidatesShown;
        updateToggleStates();
    }

    /** While a composition is shown, Enter commits it rather than doing the editor's action. */
    public void toggleEnterKey(boolean composing) {
        mComposing = composing;
        updateToggleStates();
    }

    /** On the bell pad the pinyin indicator shows while composing. */
    public void updateChSkbLayout(boolean showComposingView) {
        if (mIndicatorContainer != null) {
            mIndicatorContainer.setVisibility(showComposingView ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public boolean isCurrentSkbSticky() {
        SoftKeyboard skb = mSkv.getSoftKeyboard();
        // A missing keyboard counts as sticky, so handleBack does not try to leave it.
        return skb == null || skb.isSticky();
    }

    /** Back closes a popup, or leaves a keyboard that is not sticky. */
    public boolean handleBack(boolean realAction) {
        // With realAction false the caller only learns whether Back would be consumed. An open
        // balloon is closed first; it takes priority over leaving the keyboard.
        if (mKeyBalloon.isShowing() || (mIndicatorBalloon != null && mIndicatorBalloon.isShowing())) {
            if (realAction) {
                dismissPopups();
            }
            return true;
        }
        // Leaving a keyboard needs PinyinIMEBase for updateIcon; with another service, Back is not
        // consumed here.
        if (!isCurrentSkbSticky() && mService instanceof PinyinIMEBase) {
            if (realAction) {
                ((PinyinIMEBase) mService).updateIcon(mInputModeSwitcher.requestBackToPreviousSkb());
                // Loads the earlier keyboard, and resets shift if the keyboard or mode differs.
                updateInputMode();
            }
            return true;
        }
        return false;
    }

    public void dismissPopups() {
        mKeyBalloon.removeTimer();
        mKeyBalloon.dismiss();
        if (mIndicatorBalloon != null) {
            mIndicatorBalloon.removeTimer();
            mIndicatorBalloon.dismiss();
        }
    }

    public void resetPinyinIndicatorView() {
        if (mIndicatorFlipper == null) {
            return;
        }
        // Clears the suggestions of every page view, not only the one on show.
        for (int i = 0; i < mIndicatorFlipper.getChildCount(); i++) {
            ((PinyinIndicatorView) mIndicatorFlipper.getChildAt(i)).setSuggestions(null);
        }
        mIndicatorFlipper.setDisplayedChild(0);
    }

    public boolean isShifted() {
        return mShifted;
    }

    public void setShifted(boolean shifted) {
        // Every shift change goes through here, so the key labels and toggle states follow it.
        mShifted = shifted;
        updateToggleStates();
    }

    /** Marks the symbol key until the keyboard changes. */
    public void switchHintOn() {
        SoftKeyboard skb = mSkv.getSoftKeyboard();
        if (skb != null) {
            // findKey returns null when the keyboard has no symbol key, and that clears any hint.
            mSkv.setHintKey(skb.findKey(PinyinIMEBase.KEYCODE_SYMBOL));
        }
    }

    /** QWERTY has symbol keyboards; the bell pad shows its symbols as candidates. */
    public boolean isSymbolKeyboardSwitchNeeded() {
        return mIndicatorFlipper == null;
    }

    public ViewFlipper getIndicatorFlipper() {
        return mIndicatorFlipper;
    }

    public ImageButton getArrowUpBtn() {
        return mArrowUpBtn;
    }

    public ImageButton getArrowDownBtn() {
        return mArrowDownBtn;
    }

    public int getFlipperCurPage() {
        return mFlipperCurPage;
    }

    public void setFlipperCurPage(int page) {
        mFlipperCurPage = page;
    }

    private PinyinIndicatorView currentIndicator() {
        // Needs a flipper; only the bell-pad paging paths call this.
        return (PinyinIndicatorView) mIndicatorFlipper.getCurrentView();
    }

    /** The indicator's next page, shown by the flipper's other view. */
    public void PageDown(boolean isPageDown, boolean fromButton) {
        // The page total comes from the indicator on show: with 3 pages and page 2 showing, 2 + 1
        // >= 3, so nothing moves.
        if (mFlipperCurPage + 1 >= currentIndicator().getPageTotal()) {
            return;
        }
        mFlipperCurPage++;
        // The flipper moves first, so showPage fills the view that is now on show.
        mIndicatorFlipper.showNext();
        currentIndicator().showPage(isPageDown, mFlipperCurPage);
    }

    public void PageUp(boolean isPageDown, boolean fromButton) {
        // Page 0 is the first page, so there is nothing before it.
        if (mFlipperCurPage <= 0) {
            return;
        }
        mFlipperCurPage--;
        mIndicatorFlipper.showPrevious();
        currentIndicator().showPage(isPageDown, mFlipperCurPage);
    }

    // ---------------------------------------------------------------- touches

    private boolean onKeyboardTouch(MotionEvent me) {
        // The detector sees every event; once it consumes one, the flag stays set for the rest of
        // the touch.
        if (mGestureDetector != null && mGestureDetector.onTouchEvent(me)) {
            mGestureOn = true;
        }
        // Cleared on ACTION_DOWN after the detector has run, so each new touch starts with no
        // gesture.
        if (me.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mGestureOn = false;
        }
        mTranslator.onTouchEvent(me);
        // Always true, so the view keeps getting the rest of the touch.
        return true;
    }

    @Override
    public boolean onSingleTouchEvent(MotionEvent me) {
        // The key under the point, the nearest key in the row between keys, or null outside every
        // row or with no keyboard.
        SoftKey key = mSkv.getKey((int) me.getX(), (int) me.getY());
        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressKey(key);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Sliding onto another key moves the press there, with new sound, vibration and
                // balloon; moving within the same key does nothing.
                if (key != mSkv.getPressedKey()) {
                    pressKey(key);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Read before releaseKey clears it.
                SoftKey pressed = mSkv.getPressedKey();
                releaseKey();
                // A gesture during the touch cancels the key. A key that is sent also drops the
                // symbol-key hint.
                if (pressed != null && !mGestureOn && mService instanceof PinyinIMEBase) {
                    mSkv.setHintKey(null);
                    ((PinyinIMEBase) mService).responseSoftKeyEvent(pressed);
                }
                return true;
            default:
                // Cancel and other actions release the key without sending it.
                releaseKey();
                return true;
        }
    }

    private void pressKey(SoftKey key) {
        mSkv.setPressedKey(key);
        // A touch off every key only hides the balloon, with no sound or vibration.
        if (key == null) {
            mKeyBalloon.delayedDismiss(0);
            return;
        }
        if (mSound) {
            SoundManager.getInstance(getContext()).playKeyDown();
        }
        if (mVibrate) {
            int ms = Environment.getInstance().getVibrateDuration();
            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            // Uses the environment's duration if it is positive, else the resource default.
            vibrator.vibrate(ms > 0 ? ms : getResources().getInteger(R.integer.vibrate_duration_ms));
        }
        showKeyBalloon(key);
    }

    private void showKeyBalloon(SoftKey key) {
        String label = key.getKeyLabel(getContext());
        // Keys without a label, such as icon-only keys, get no balloon.
        if (label == null) {
            return;
        }
        Environment env = Environment.getInstance();
        // The balloon is the key's size plus the environment's extras: a 100x150 key with extras
        // of 20 and 40 gives 120x190.
        int width = key.mBounds.width() + env.getKeyBalloonWidthPlus();
        int height = key.mBounds.height() + env.getKeyBalloonHeightPlus();
        mKeyBalloon.setBalloonConfig(label, env.getBalloonTextSize(key.mFunctionKey),
                false, getResources().getColor(R.color.balloon_text_color, null), width, height);
        mSkv.getLocationInWindow(mLocation);
        // Centred on the key: the left edge is the view's x + centerX - 60 in that example.
        mLocation[0] += key.mBounds.centerX() - width / 2;
        // The bottom lines up with the key's bottom, moved by the offset, so the balloon rises
        // over the key: its top is the view's y + bottom - 190 + offset.
        mLocation[1] += key.mBounds.bottom - height + env.getKeyBalloonOffset();
        mKeyBalloon.delayedShow(0, mLocation);
    }

    private void releaseKey() {
        mSkv.setPressedKey(null);
        mKeyBalloon.delayedDismiss(0);
    }

    @Override
    public boolean isMultiTouchEnabled() {
        return true;
    }

    @Override
    public boolean isOnShiftKey(MotionEvent me) {
        SoftKey key = mSkv.getKey((int) me.getX(), (int) me.getY());
        // Checks the code of the active toggle state, so a key that only acts as shift in some
        // state counts only then.
        return key != null && key.getKeyCode() == PinyinIMEBase.KEYCODE_SHIFT;
    }

    /** Holding shift while touching other keys types capitals; letting go restores the shift. */
    @Override
    public void onShiftTouchDown() {
        mShiftTouched = true;
        // For example, unshifted before: shift is forced on while held, and onShiftTouchUp sets it
        // back to false.
        mShiftedBeforeTouch = mShifted;
        setShifted(true);
    }

    @Override
    public void onShiftTouchUp() {
        if (mShiftTouched) {
            mShiftTouched = false;
            setShifted(mShiftedBeforeTouch);
        }
    }

    /** Clears the pressed key, for a new touch or a new keyboard. */
    @Override
    public void onResetKeyboard() {
        releaseKey();
    }

    /** A held shift key stays down while another key is touched. */
    @Override
    public boolean isMTouchUpNeededForKey(MotionEvent me) {
        return !isOnShiftKey(me);
    }
}

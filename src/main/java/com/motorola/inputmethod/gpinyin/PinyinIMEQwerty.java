/*
 * Runs a Pinyin input method with a qwerty soft keyboard on top of PinyinIMEBase. onCreate binds
 * the decoder service and builds two gesture detectors: the keyboard's listener only classifies
 * swipes, while the candidates listener also pages the candidate list or picks the active
 * candidate. onCreateCandidatesView and onCreateInputView inflate the views and hand them this
 * service, the ChoiceNotifier and the matching detector. responseSoftKeyEvent routes each soft key
 * to function-key handling, synthetic key events or direct text commits. onDestroy unbinds the
 * decoder and then clears the view, notifier, listener and detector references held here.
 */
package com.motorola.inputmethod.gpinyin;

import static java.lang.Math.abs;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class PinyinIMEQwerty extends PinyinIMEBase {
    static final String TAG = "PinyinIMEQwerty";

    /**
     * Classifies one touch as a directional swipe from speeds in pixels per millisecond; once a
     * direction is recognized, later scrolls of the same touch return true without re-checking,
     * and once rejected the touch stays rejected until the next onDown.
     */
    public class OnGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final float VELOCITY_THRESHOLD_X1 = 0.3f;
        private static final float VELOCITY_THRESHOLD_X2 = 0.7f;
        private static final float VELOCITY_THRESHOLD_Y1 = 0.2f;
        private static final float VELOCITY_THRESHOLD_Y2 = 0.45f;
        /**
         * Displacement in pixels from the down point that must be reached on at least one axis
         * before any speed test runs.
         */
        private static final int MIN_X_FOR_DRAG = 60;
        private static final int MIN_Y_FOR_DRAG = 40;
        /**
         * Smallest total speed seen on each axis during the current touch, reset by onDown.
         */
        private float mMinVelocityX = Float.MAX_VALUE;
        private float mMinVelocityY = Float.MAX_VALUE;
        private long mTimeDown;
        private long mTimeLastOnScroll;
        private boolean mReponseGestures;
        private boolean mNotGesture;
        private boolean mGestureRecognized;

        /**
         * With false the listener still recognizes swipes and returns true for them, but never
         * calls onDirectionGesture.
         */
        public OnGestureListener(boolean reponseGestures) {
            mReponseGestures = reponseGestures;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Per-touch state is reset here; returning false leaves the down event unconsumed.
            mMinVelocityX = Integer.MAX_VALUE;
            mMinVelocityY = Integer.MAX_VALUE;
            mTimeDown = e.getEventTime();
            mTimeLastOnScroll = mTimeDown;
            mNotGesture = false;
            mGestureRecognized = false;
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            if (mNotGesture)
                return false;

            if (mGestureRecognized)
                return true;

            float startx = e1.getX();
            float starty = e1.getY();
            float curx = e2.getX();
            float cury = e2.getY();
            float finalx = curx - startx;
            float finaly = cury - starty;
            // For example, a drag of 50 px right and 30 px down stays inside the 60 by 40 box and
            // is ignored without updating mTimeLastOnScroll.
            if (abs(finalx) < MIN_X_FOR_DRAG && abs(finaly) < MIN_Y_FOR_DRAG)
                return false;

            long timeNow = e2.getEventTime();
            long tTotal = timeNow - mTimeDown;
            long tRecent = timeNow - mTimeLastOnScroll;
            // Clamping to 1 ms avoids dividing by zero when two events share a timestamp.
            if (tTotal == 0)
                tTotal = 1;
            if (tRecent == 0)
                tRecent = 1;

            // Total speed is displacement since the down event over elapsed time, e.g. 120 px in
            // 100 ms gives 1.2.
            float vXTotal = finalx / tTotal;
            float vYTotal = finaly / tTotal;

            // Velocity recent: from last event to current event
            float vXRecent = -distanceX / tRecent;
            // GestureDetector reports distance as previous minus current position, so negating
            // gives the direction of motion.
            float vYRecent = -distanceY / tRecent;

            // If the direction of recent velocity vector's and total velocity
            // vector's is quite different, it is not a gesture.
            float dotRecentTotal = vXTotal * vXRecent + vYTotal * vYRecent;
            // The denominator is the sum of absolute per-axis products, so the ratio is 1 when
            // both products share a sign; total (1,1) with recent (1,-1) gives 0 and is rejected,
            // while 0 over 0 gives NaN, which fails the comparison and is not rejected.
            float totalAmp = abs(vXTotal * vXRecent) + abs(vYTotal * vYRecent);
            float cosTotalRecent = dotRecentTotal / totalAmp;
            // Setting mNotGesture makes every later scroll of this touch return false at once.
            if (cosTotalRecent < 0.80) {
                mNotGesture = true;
                return false;
            }

            float absVXTotal = abs(vXTotal);
            float absVYTotal = abs(vYTotal);

            // Update the minimum velocity
            if (absVXTotal < mMinVelocityX)
                mMinVelocityX = absVXTotal;
            if (absVYTotal < mMinVelocityY)
                mMinVelocityY = absVYTotal;

            // Because these are minima over the whole touch, one moment slower than 0.3
            // horizontally and 0.2 vertically rejects the touch for good.
            if (mMinVelocityX < VELOCITY_THRESHOLD_X1
                    && mMinVelocityY < VELOCITY_THRESHOLD_Y1) {
                mNotGesture = true;
                return false;
            }

            // The first matching branch wins, horizontal before vertical; with vX 0.8 and vY 0.5
            // no branch matches (vertical speed too high for horizontal, horizontal too high for
            // vertical), so the scroll returns false and evaluation continues on the next event.
            if (vXTotal > VELOCITY_THRESHOLD_X2
                    && absVYTotal < VELOCITY_THRESHOLD_Y2) {
                if (mReponseGestures) {
                    onDirectionGesture(Gravity.RIGHT);
                }
                mGestureRecognized = true;
            } else if (vXTotal < -VELOCITY_THRESHOLD_X2
                    && absVYTotal < VELOCITY_THRESHOLD_Y2) {
                if (mReponseGestures) {
                    onDirectionGesture(Gravity.LEFT);
                }
                mGestureRecognized = true;
            } else if (vYTotal > VELOCITY_THRESHOLD_Y2
                    && absVXTotal < VELOCITY_THRESHOLD_X2) {
                if (mReponseGestures) {
                    onDirectionGesture(Gravity.BOTTOM);
                }
                mGestureRecognized = true;
            } else if (vYTotal < -VELOCITY_THRESHOLD_Y2
                    && absVXTotal < VELOCITY_THRESHOLD_X2) {
                if (mReponseGestures) {
                    onDirectionGesture(Gravity.TOP);
                }
                mGestureRecognized = true;
            }

            // Recorded so the next recent speed covers only the time since this event.
            mTimeLastOnScroll = timeNow;
            return mGestureRecognized;
        }

        @Override
        public boolean onFling(MotionEvent me1, MotionEvent me2,
                float velocityX, float velocityY) {
            // A fling counts only if a scroll of the same touch already recognized a direction;
            // the fling velocities are not used.
            return mGestureRecognized;
        }

        /**
         * Vertical swipes choose the active candidate without checking visibility; LEFT pages
         * forward and RIGHT pages backward, and only while the candidates container is shown.
         */
        public void onDirectionGesture(int gravity) {
            if (Gravity.NO_GRAVITY == gravity)
                return;

            if (Gravity.TOP == gravity || Gravity.BOTTOM == gravity) {
                if (mChoiceNotifier != null)
                    mChoiceNotifier.onClickChoice(mCandidatesContainer
                            .getActiveCandiatePos());
                return;
            }

            if ((Gravity.LEFT == gravity || Gravity.RIGHT == gravity)
                    && mCandidatesContainer.isShown()) {
                if (Gravity.LEFT == gravity) {
                    mCandidatesContainer.pageForward(true,
                            getActiveHighlightFlag());
                } else {
                    mCandidatesContainer.pageBackward(true,
                            getActiveHighlightFlag());
                }
            }
        }
    }

    /**
     * Receives candidate view callbacks and forwards choices through mIme, while the paging
     * callbacks use the enclosing service's fields directly.
     */
    public class ChoiceNotifier extends Handler
            implements CandidateViewListener {
        PinyinIMEQwerty mIme;

        ChoiceNotifier(PinyinIMEQwerty ime) {
            mIme = ime;
        }

        public void onClickChoice(int choiceId) {
            // Negative ids are ignored, and after resetServiceForGC the null mIme drops every
            // choice.
            if (choiceId >= 0) {
                if (null != mIme) {
                    mIme.onChoiceTouched(choiceId);
                }
            }
        }

        /**
         * Maps the touch point to an item on the current page, then to a character offset inside
         * that item, and selects the prefix up to that offset.
         */
        public void onPartialSelection(int x, int y) {
            if (mCandidatesContainer.isShown()) {
                int currentPage = mCandidatesContainer.getCurrentPage();
                CandidateView currentCV = mCandidatesContainer
                        .getCurrentViewinDis();
                if (null == currentCV)
                    return;

                int ClickedItem = currentCV.mapToItemInPage(x, y);
                // The absolute candidate index is the page's start plus the in-page item, e.g.
                // start 12 and item 3 read candidate 15.
                String ClickedItemStr = currentCV.getDecodingInfo()
                        .getCandidate(
                                currentCV.getDecodingInfo().mPageStart
                                        .get(currentPage)
                                        + ClickedItem);
                if (null == ClickedItemStr)
                    return;

                int ClickedPosInItem = currentCV.calculatePosInItem(
                        ClickedItemStr, x, ClickedItem);

                String SelectedStr = ClickedItemStr.substring(0,
                        ClickedPosInItem);

                // If user click the whole item, Call onChoiceTouched() to make
                // UserDef study happen
                if (SelectedStr.compareTo(ClickedItemStr) == 0
                        && mIme.mSavePartialSelToUAD == true) {
                    onClickChoice(currentCV.getDecodingInfo().mPageStart
                            .get(currentPage)
                            + ClickedItem);
                } else {
                    // Taken for a true prefix, and also for the whole item when
                    // mSavePartialSelToUAD is false; this call gets the in-page index, not the
                    // absolute one.
                    chooseAndAllUpdateByGesture(ClickedItem, SelectedStr);
                }
            }
        }

        /**
         * A composing state is switched back to input state before paging; the right gesture keeps
         * the same order.
         */
        public void onToLeftGesture() {
            if (ImeState.STATE_COMPOSING == mImeState)
                changeToStateInput(true);

            mCandidatesContainer.pageForward(true, getActiveHighlightFlag());
        }

        public void onToRightGesture() {
            if (ImeState.STATE_COMPOSING == mImeState)
                changeToStateInput(true);

            mCandidatesContainer.pageBackward(true, getActiveHighlightFlag());
        }

        /**
         * Vertical selection on the candidates bar goes through
         * OnGestureListener.onDirectionGesture, so these callbacks do nothing.
         */
        public void onToTopGesture() {
        }

        public void onToBottomGesture() {
        }

        public void resetServiceForGC() {
            mIme = null;
        }
    }

    private ChoiceNotifier mChoiceNotifier;
    private OnGestureListener mGestureListenerSkb;
    private OnGestureListener mGestureListenerCandidates;

    public OnGestureListener getGestureListenerCandidates() {
        return mGestureListenerCandidates;
    }

    private GestureDetector mGestureDetectorSkb;
    private GestureDetector mGestureDetectorCandidates;

    private PinyinDecoderServiceConnection mPinyinDecoderServiceConnection;

    /**
     * The decoder binding is requested before the detectors are built; the keyboard listener gets
     * false so its swipes page nothing, the candidates listener gets true.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startPinyinDecoderService();
        mChoiceNotifier = new ChoiceNotifier(this);
        mGestureListenerSkb = new OnGestureListener(false);
        mGestureListenerCandidates = new OnGestureListener(true);
        mGestureDetectorSkb = new GestureDetector(this, mGestureListenerSkb);
        mGestureDetectorCandidates = new GestureDetector(this,
                mGestureListenerCandidates);
    }

    @Override
    public void onDestroy() {
        // Unbinding comes before super.onDestroy, and references are cleared last so views and the
        // notifier stop pointing back at this service.
        unbindService(mPinyinDecoderServiceConnection);
        super.onDestroy();
        resetOnDestroyForGC();
    }

    /**
     * Binds only while the decoder interface is unset and reuses one connection object; the result
     * is false only when bindService refuses, and true when no bind was needed.
     */
    private boolean startPinyinDecoderService() {
        boolean result = true;
        if (null == mDecInfo.mIPinyinDecoderService) {
            Intent serviceIntent = new Intent();
            serviceIntent.setClass(this, PinyinDecoderService.class);
            if (null == mPinyinDecoderServiceConnection) {
                mPinyinDecoderServiceConnection = new PinyinDecoderServiceConnection(
                        false);
            }
            if (!bindService(serviceIntent, mPinyinDecoderServiceConnection,
                    Context.BIND_AUTO_CREATE)) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public View onCreateCandidatesView() {
        if (mEnvironment.needDebug()) {
            Log.d(TAG, "onCreateCandidatesView.");
        }

        LayoutInflater inflater = getLayoutInflater();
        SkbPool skbPool = SkbPool.getInstance();
        // Java assertions are off unless enabled, so the null checks that follow are what guard
        // these references.
        assert(null != skbPool);
        mFloatingContainer = (LinearLayout) skbPool
                .getView(this, inflater, R.layout.floating_container);
        if (null != mFloatingContainer) {
            // The previous composing view and candidates container are detached from this service
            // before being replaced.
            if (mComposingView != null) {
                mComposingView.setService(null);
            }
            mComposingView = (ComposingView) mFloatingContainer
                    .getChildAt(0);
            assert(null != mComposingView);
            mComposingView.setService(this);
        }

        if (mCandidatesContainer != null) {
            mCandidatesContainer.setService(null);
            mCandidatesContainer.resetServiceForGC();
        }
        mCandidatesContainer = (CandidatesContainer) inflater.inflate(
                R.layout.candidates_container, null);
        if (null != mCandidatesContainer) {
            mCandidatesContainer.setService(this);
        }

        // Create balloon hint for candiates balloon.
        mCandidatesBalloon = new BalloonHint(this, mCandidatesContainer,
                MeasureSpec.UNSPECIFIED);

        if (null != mCandidatesContainer) {
            mCandidatesContainer.initialize(mChoiceNotifier, mCandidatesBalloon,
                    mGestureDetectorCandidates);
        }

        // A showing popup is dismissed and its timer cancelled before a new PopupWindow replaces
        // the reference.
        if (mFloatingWindow != null && mFloatingWindow.isShowing()) {
            mFloatingWindowTimer.cancelShowing();
            mFloatingWindow.dismiss();
        }
        mFloatingWindow = new PopupWindow(this);
        mFloatingWindow.setClippingEnabled(false);
        mFloatingWindow.setBackgroundDrawable(null);
        mFloatingWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        if (mFloatingContainer != null) {
            mFloatingWindow.setContentView(mFloatingContainer);
        }
        return mCandidatesContainer;
    }

    /**
     * Order matters: function keys, then the comma key, then user-defined keys (switch, lock, else
     * a mode change), then key-code keys as synthetic events or string keys as committed text.
     */
    @Override
    public void responseSoftKeyEvent(SoftKey sKey) {
        super.responseSoftKeyEvent(sKey);

        if (null == sKey)
            return;

        InputConnection ic = getCurrentInputConnection();
        if (null == ic)
            return;

        int keyCode = sKey.getKeyCode();
        String keyLabel = sKey.getKeyLabel(this);
        // A single label from A to Z, such as "Q", makes the synthetic events carry the shift meta
        // state.
        int shiftState = 0;
        if (null != keyLabel && keyLabel.length() == 1
                && keyLabel.charAt(0) >= 'A' && keyLabel.charAt(0) <= 'Z') {
            shiftState |= KeyEvent.META_SHIFT_ON;
        }

        if (sKey.isKeyCodeKey() && processFunctionKeys(keyCode, true))
            return;

        if (processCommaKey(keyCode, true))
            return;

        if (sKey.isUserDefKey()) {
            if (processSwitchKey(keyCode, true))
                return;
            if (processLockKey(keyCode, true))
                return;

            updateIcon(mInputModeSwitcher.switchModeForUserKey(keyCode));
            resetToIdleState(true);
            mSkbContainer.updateInputMode();
        }
        else {
            if (sKey.isKeyCodeKey()) {
                // Both events use zero times; each goes to onKeyDown or onKeyUp first and reaches
                // the editor only if not consumed.
                KeyEvent eDown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
                        keyCode, 0, shiftState, 0, 0,
                        KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                KeyEvent eUp = new KeyEvent(0, 0, KeyEvent.ACTION_UP,
                        keyCode, 0, shiftState, 0, 0,
                        KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);

                boolean kUsed = onKeyDown(keyCode, eDown);
                if (!kUsed)
                    ic.sendKeyEvent(eDown);

                kUsed = onKeyUp(keyCode, eUp);
                if (!kUsed)
                    ic.sendKeyEvent(eUp);
            } else if (sKey.isUniStrKey()) {
                boolean kUsed = false;

                // The apostrophe becomes a separator only with Chinese soft keyboard input, in
                // input or composing state, with pinyin already in the decoder.
                if (mInputModeSwitcher.isChineseTextWithSkb()
                        && ((ImeState.STATE_INPUT == mImeState)
                        || (ImeState.STATE_COMPOSING == mImeState))) {
                    if (mDecInfo.length() > 0) {
                        // Process ' key in PinYin input mode
                        if (keyLabel.length() == 1
                                && keyLabel.charAt(0) == '\'') {
                            // The apostrophe is fed to the decoder as a syllable separator only
                            // while pinyin is pending.
                            processSurfaceChange(CHAR_SEPERATOR, KeyEvent.KEYCODE_UNKNOWN);
                            kUsed = true;
                        }
                    }
                }

                // Pending text is committed before the key label: the full sentence for the active
                // candidate in input state, or the raw composing string in composing state.
                if (!kUsed) {
                    if (ImeState.STATE_INPUT == mImeState)
                        commitResultText(mDecInfo
                                .getCurrentFullSent(mCandidatesContainer
                                        .getActiveCandiatePos()));
                    else if (ImeState.STATE_COMPOSING == mImeState)
                        commitResultText(mDecInfo.getComposingStr());

                    // Quotations
                    if (keyLabel.charAt(0) == '\u201c') {
                        // mIsLeftQuote true lets the open quote through and clears the flag; false
                        // swaps in the close quote, so presses alternate open and close.
                        if (!mIsLeftQuote)
                            keyLabel = "\u201d";// close quotation
                        else
                            mIsLeftQuote = false;
                    }
                    // After a swap the label is the close quote, so this check sets the flag again
                    // for the next press.
                    if (keyLabel.charAt(0) == '\u201d') {
                        mIsLeftQuote = true;
                    }

                    commitResultText(keyLabel);
                    resetToIdleState(false);
                }
            }

            // Applies to key-code and string keys only; a non-sticky keyboard returns to the
            // previous one unless the lock state is on.
            if (!mSkbContainer.isCurrentSkbSticky()
                    && !Environment.getInstance().getLockState()) {
                updateIcon(mInputModeSwitcher.requestBackToPreviousSkb());
                resetToIdleState(true);
                mSkbContainer.updateInputMode();
            }
        }
    }

    @Override
    public View onCreateInputView() {
        if (mEnvironment.needDebug()) {
            Log.d(TAG, "onCreateInputView.");
        }

        // Marks the environment as qwerty before the keyboard container is inflated.
        mEnvironment
                .setPinyinImeSkbState(Environment.PinyinImeSkbState.Pinyin_IME_QWERTY);

        LayoutInflater inflater = getLayoutInflater();

        // The old container is detached so it no longer calls into this service.
        if (mSkbContainer != null) {
            mSkbContainer.setService(null);
        }
        mSkbContainer = (SkbContainer) inflater.inflate(
                R.layout.skb_container_qwerty, null);

        mSkbContainer.updateSkbSettings(mbVibrate, mbSound);
        mSkbContainer.setService(this);
        mSkbContainer.setInputModeSwitcher(mInputModeSwitcher);
        mSkbContainer.setGestureDetector(mGestureDetectorSkb);
        return mSkbContainer;
    }

    @Override
    public void onStartInput(EditorInfo editorInfo, boolean restarting) {
        super.onStartInput(editorInfo, restarting);

        if (mEnvironment.needDebug()) {
            Log.d(TAG, "onStartInput  ccontentType: "
                    + String.valueOf(editorInfo.inputType)
                    + " Restarting:" + String.valueOf(restarting));
        }

        // The input mode follows the editor's info, then the state is reset to idle without a
        // commit.
        updateIcon(mInputModeSwitcher.requestInputWithHkb(editorInfo));

        resetToIdleState(false);

        try {
            // Skipped while the decoder interface is not yet set; a RemoteException is only
            // logged.
            if (null != mDecInfo && null != mDecInfo.mIPinyinDecoderService) {
                mDecInfo.mIPinyinDecoderService.imSetKeymappingMode(false);
            }
        } catch (RemoteException e) {
            Log.w(TAG, "PinyinDecoderService died", e);
        }

        updateSettings();
    }

    /**
     * Views and the notifier drop their reference to this service, then the fields holding them
     * here are set to null.
     */
    private void resetOnDestroyForGC() {
        if (mComposingView != null) {
            mComposingView.setService(null);
        }
        if (mCandidatesContainer != null) {
            mCandidatesContainer.setService(null);
            mCandidatesContainer.resetServiceForGC();
        }
        if (mSkbContainer != null) {
            mSkbContainer.setService(null);
        }
        if (mChoiceNotifier != null) {
            mChoiceNotifier.resetServiceForGC();
        }

        mCandidatesBalloon = null;
        mFloatingWindow = null;

        mChoiceNotifier = null;
        mGestureListenerSkb = null;
        mGestureListenerCandidates = null;
        mGestureDetectorSkb = null;
        mGestureDetectorCandidates = null;

        mPinyinDecoderServiceConnection = null;
    }
}

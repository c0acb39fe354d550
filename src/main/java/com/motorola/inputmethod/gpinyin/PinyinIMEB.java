/*
 * Adds soft-keyboard and candidate-bar behaviour to the base Pinyin input method and binds it to
 * the Pinyin decoder service. onCreate binds the decoder and builds a choice notifier plus two
 * gesture listeners. onCreateInputView wires the keyboard container to the first listener, and
 * onCreateCandidatesView wires the candidate container to the notifier and the second listener.
 * Soft-key presses arrive in responseSoftKeyEvent, which tries a chain of handlers before
 * committing text or forwarding key events. Swipes on the candidate bar page candidates or pick
 * the active one. On destroy the service is unbound and view references are dropped.
 */
package com.motorola.inputmethod.gpinyin;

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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class PinyinIMEB extends PinyinIMEBase {
    static final String TAG = "PinyinIMEBell";

    /**
     * Receives candidate clicks, partial selections and swipes from the candidate container; it is
     * created in onCreate and passed to that container in onCreateCandidatesView.
     */
    private ChoiceNotifier mChoiceNotifier;

    /**
     * Detector given to the soft keyboard container; its listener is built with responses off, so
     * swipes there are tracked but never page or choose candidates.
     */
    private GestureDetector mGestureDetectorSkb;

    private OnGestureListener mGestureListenerSkb;

    /**
     * Detector given to the candidate container; its listener is built with responses on, so
     * recognised swipes act on the candidates.
     */
    private GestureDetector mGestureDetectorCandidates;

    private OnGestureListener mGestureListenerCandidates;

    /**
     * Created lazily on the first bind attempt and unbound in onDestroy.
     */
    private PinyinDecoderServiceConnection mPinyinDecoderServiceConnection;
     public OnGestureListener getGestureListenerCandidates(){
    	return mGestureListenerCandidates;
    }
    
    @Override
    public void onCreate() {
        // The base class must set up first, because startPinyinDecoderService reads mDecInfo.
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
        // Unbinding happens before super.onDestroy(), and references are cleared only afterwards,
        // so the connection field is still set when it is unbound.
        unbindService(mPinyinDecoderServiceConnection);
        super.onDestroy();
        resetOnDestroyForGC();
    }

    /**
     * Returns true if the decoder interface is already connected or binding starts, and false only
     * when bindService refuses. Binding itself is asynchronous, so true does not mean the
     * interface is ready yet.
     */
    protected boolean startPinyinDecoderService() {
        if (null == mDecInfo.mIPinyinDecoderService) {
            Intent serviceIntent = new Intent();
            serviceIntent.setClass(this, PinyinDecoderService.class);

            // The connection object is reused across calls, so repeated binds share one
            // connection.
            if (null == mPinyinDecoderServiceConnection) {
                mPinyinDecoderServiceConnection = new PinyinDecoderServiceConnection(
                        true);
            }

            if (!bindService(serviceIntent, mPinyinDecoderServiceConnection,
                    Context.BIND_AUTO_CREATE)) {
                return false;
            }
        }
        return true;
    }
    private boolean processSymbolKey(int keyCode, boolean realAction) {
        boolean procHandled = true;

        // Only the symbol key is handled here: it enters symbol state and shows both candidate
        // arrows. Any other code returns false so the caller keeps processing it.
        if (keyCode == KEYCODE_SYMBOL) {
            mSymbolState = true;
            // Clears any pending pinyin input before symbol candidates are shown, so the symbol
            // list does not mix with decoding results.
            resetToIdleState(true);
            mCandidatesContainer.resetSymbolCandidate();
            mCandidatesContainer.showArrow(
                    mCandidatesContainer.getLeftArrowBtn(), true);
            mCandidatesContainer.showArrow(
                    mCandidatesContainer.getRightArrowBtn(), true);
            mCandidatesContainer.updateArrowStatus();
            setCandidatesViewShown(true);
            mCandidatesContainer.invalidate();
        } else {
            procHandled = false;
        }
        return procHandled;
    }
    /** {@inheritDoc} */
    @Override
    public View onCreateCandidatesView() {
        if (mEnvironment.needDebug()) {
            Log.d(TAG, "onCreateCandidatesView.");
        }
        LayoutInflater inflater = getLayoutInflater();
        SkbPool skbPool = SkbPool.getInstance();
        assert (null != skbPool);
        // The floating container comes from the shared SkbPool rather than a fresh inflate; its
        // first child must be the ComposingView.
        mFloatingContainer = (LinearLayout) skbPool.getView(this, inflater,
                R.layout.floating_container);

        // The previous composing view and candidate container are detached from this service
        // before being replaced, so old views hold no service reference.
        if (null != mComposingView) {
            mComposingView.setService(null);
        }
        mComposingView = (ComposingView) (mFloatingContainer.getChildAt(0));

        if (null != mCandidatesContainer) {
            mCandidatesContainer.setService(null);
            mCandidatesContainer.resetServiceForGC();
        }
        mCandidatesContainer = (CandidatesContainer) inflater.inflate(
                R.layout.candidates_container, null);
        if (null != mCandidatesContainer) {
            mCandidatesContainer.setService(this);
        }
        // The balloon is built before initialize() because the container receives it there,
        // together with the notifier and the candidate gesture detector.
        mCandidatesBalloon = new BalloonHint(this, mCandidatesContainer,
                View.MeasureSpec.UNSPECIFIED);
        if (null != mCandidatesContainer) {
            mCandidatesContainer.initialize(mChoiceNotifier, mCandidatesBalloon,mGestureDetectorCandidates);
        }
        // A popup that is still showing is dismissed, and its pending show timer cancelled, before
        // it is replaced; otherwise the old popup could remain on screen.
        if (mFloatingWindow != null && mFloatingWindow.isShowing()) {
            mFloatingWindowTimer.cancelShowing();
            mFloatingWindow.dismiss();
        }
        mFloatingWindow = new PopupWindow(this);
        mFloatingWindow.setClippingEnabled(false);
        mFloatingWindow.setBackgroundDrawable(null);
        mFloatingWindow
                .setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        mFloatingWindow.setContentView(mFloatingContainer);

        return mCandidatesContainer;
    }

    @Override
    public void responseSoftKeyEvent(SoftKey sKey) {
        super.responseSoftKeyEvent(sKey);
        if (sKey == null)
            return;
        InputConnection ic = getCurrentInputConnection();
        if (null == ic)
            return;

        int keyCode = sKey.getKeyCode();
        // Any key other than a pad direction key ends symbol state: input is reset and both
        // candidate arrows are hidden. Direction keys keep symbol state so the symbol list can be
        // navigated.
        if (mSymbolState && !isPadDirectionKey(keyCode)) {
            mSymbolState = false;
            resetToIdleState(true);

            mCandidatesContainer.invalidate();
            mCandidatesContainer.showArrow(
                    mCandidatesContainer.getLeftArrowBtn(), false);
            mCandidatesContainer.showArrow(
                    mCandidatesContainer.getRightArrowBtn(), false);
        }
        // Comma, symbol, function, switch and lock keys are tried in this order; the first handler
        // that accepts the key ends processing.
        if (processCommaKey(keyCode, true))
            return;
        if (processSymbolKey(keyCode, true))
            return;
        if (sKey.isKeyCodeKey()) {
            if (processFunctionKeys(keyCode, true))
                return;
        }

        // A user-defined key that is neither a switch key nor a lock key switches the input mode,
        // and the method returns before the sticky-keyboard check at the end.
        if (sKey.isUserDefKey()) {
            if (processSwitchKey(keyCode, true))
                return;

            if (processLockKey(keyCode, true))
                return;
            updateIcon(mInputModeSwitcher.switchModeForUserKey(keyCode));
            resetToIdleState(true);
            mSkbContainer.updateInputMode();
            return;
        }

        if (sKey.isKeyCodeKey()) {
            // Synthesized key events go to the IME's own onKeyDown and onKeyUp first, and reach
            // the editor only if the IME does not consume them.
            KeyEvent eDown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode,
                    0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            KeyEvent eUp = new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0,
                    0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            if (!onKeyDown(keyCode, eDown)) {
                ic.sendKeyEvent(eDown);
            }
            if (!onKeyUp(keyCode, eUp)) {
                ic.sendKeyEvent(eUp);
            }
        } else if (sKey.isUniStrKey()) {
            boolean kUsed = false;
            String keyLabel = sKey.getKeyLabel(this);

            // Special process for quote key.
            if (mInputModeSwitcher.isChineseTextWithSkb()
                    && (ImeState.STATE_INPUT == mImeState || ImeState.STATE_COMPOSING == mImeState)
                    && mDecInfo.length() > 0) {
                // In Chinese mode with pinyin pending, a lone quote becomes a syllable separator
                // in the spelling instead of being committed.
                if (keyLabel.length() == 1 && keyLabel.charAt(0) == '\'') {
                    processSurfaceChange(keyLabel.charAt(0),
                            KeyEvent.KEYCODE_UNKNOWN);
                    kUsed = true;
                }
            }

            if (!kUsed) {
                // Pending text is committed before the key label: in input state the full sentence
                // for the active candidate, in composing state the raw composing string.
                if (ImeState.STATE_INPUT == mImeState) {
                    commitResultText(mDecInfo
                            .getCurrentFullSent(mCandidatesContainer
                                    .getActiveCandiatePos()));
                } else if (ImeState.STATE_COMPOSING == mImeState) {
                    commitResultText(mDecInfo.getComposingStr());
                }
                // In Chinese mode a lone quote is never committed as text. For example, a quote
                // typed with no pinyin pending is dropped here.
                if (!mInputModeSwitcher.isChineseTextWithSkb()
                        || keyLabel.compareTo("'") != 0) {
                    commitResultText(keyLabel);
                    resetToIdleState(false);
                }
            }
        }

        // Unless the keyboard is sticky or the lock state is on, any key handled past the early
        // returns makes the IME return to the previous soft keyboard.
        if (!mSkbContainer.isCurrentSkbSticky()
        		&& !Environment.getInstance().getLockState()
                ) {
            // Switch back to the previous soft keyboard, if current one is not
            // "sticky" one.
            updateIcon(mInputModeSwitcher.requestBackToPreviousSkb());
            resetToIdleState(true);
            mSkbContainer.updateInputMode();
        }
    }

   	
   	/**
   	 * Forces the next syllable of the spelling to truePy by rewriting mDecInfo.mSurface and
   	 * re-decoding it. A null truePy does nothing, and a RemoteException from the decoder is only
   	 * logged.
   	 */
   	public void refreshCmpsViewAfterChooseIndicator(String truePy){
   		 try {
			if(truePy != null){
				// Spelling start positions and the fixed length are re-read from the decoder, so
				// the splice point reflects its current state.
				mDecInfo.mSplStart = mDecInfo.mIPinyinDecoderService.imGetSplStart();
				mDecInfo.mFixedLen = mDecInfo.mIPinyinDecoderService.imGetFixedLen();
				
			    int pinyin_fixed = mDecInfo.pinyin_fixed_from_silderbar;
				String strSurface = mDecInfo.mSurface.toString();
				
				// The splice point is the spelling-start entry at index mFixedLen + 1, moved
				// forward to any position already fixed by an earlier choice from the bar.
				int splStart = mDecInfo.mSplStart[mDecInfo.mFixedLen + 1];
                if (pinyin_fixed > splStart)
                    splStart = pinyin_fixed;
                                
				// Case one: the character after the chosen pinyin is not a quote, so truePy plus a
				// quote replaces that many characters. For example, surface "xian" with splStart 0
				// and truePy "xi" becomes "xi'an".
				if((splStart + truePy.length() < strSurface.length()) && 
						(strSurface.charAt(splStart + truePy.length()) != '\'')){
					mDecInfo.SELECT_PY_FROM_SILDER_BAR = true;
					if(splStart > 0){
						strSurface = strSurface.substring(0,splStart) + truePy + "\'" + strSurface.substring(splStart + truePy.length());
					}else{
						strSurface = truePy + "\'" + strSurface.substring(truePy.length()) ;
					}
				}else if((splStart + truePy.length() < strSurface.length()) && 
						(strSurface.charAt(splStart + truePy.length()) == '\'')&&
						(!strSurface.substring(splStart, splStart+truePy.length()).equals(truePy))){
					mDecInfo.SELECT_PY_FROM_SILDER_BAR = true;
					if(splStart > 0){
						strSurface = strSurface.substring(0,splStart) + truePy + strSurface.substring(splStart + truePy.length());
					}else{
						strSurface = truePy + strSurface.substring(truePy.length()) ;
					}
				}else if(splStart + truePy.length() == strSurface.length()){
					mDecInfo.SELECT_PY_FROM_SILDER_BAR = true;
					if(splStart > 0){
						strSurface = strSurface.substring(0,splStart) + truePy + "\'";
					}else{
						strSurface = truePy + "\'";
					}
				}
				// The fixed position moves past truePy and its quote; in the "xi'an" example it
				// becomes 0 + 2 + 1 = 3. It is updated even when no case applied.
				mDecInfo.pinyin_fixed_from_silderbar = splStart + truePy.length() +1;
				mDecInfo.mSurface = new StringBuffer(strSurface);
	            mDecInfo.mChooseFlag = true;
	            // The slider-bar flag is set only around chooseAndUpdate(-1), which re-decodes the
	            // new surface, and is cleared afterwards so later decoding does not see it.
	            chooseAndUpdate(-1);
	            mDecInfo.SELECT_PY_FROM_SILDER_BAR = false;
			}
		} catch (RemoteException e) {
			Log.e(TAG, "PinyinDecoderService died", e);
		}
   	}

    @Override
    public View onCreateInputView() {
        if (mEnvironment.needDebug()) {
            Log.d(TAG, "onCreateInputView.");
        }
        mEnvironment.setPinyinImeSkbState(Environment.PinyinImeSkbState.Pinyin_IME_BELL);
        LayoutInflater inflater = getLayoutInflater();
        // Detaches any earlier keyboard container before inflating a new one, matching what
        // onCreateCandidatesView does for candidate views.
        if (null != mSkbContainer) {
            mSkbContainer.setService(null);
        }
        mSkbContainer = (SkbContainer) inflater.inflate(R.layout.skb_container,
                null);
        mSkbContainer.updateSkbSettings(mbVibrate, mbSound);
        mSkbContainer.setService(this);
        mSkbContainer.setInputModeSwitcher(mInputModeSwitcher);
        // The keyboard gets the detector whose listener does not act on swipes.
        mSkbContainer.setGestureDetector(mGestureDetectorSkb);
        return mSkbContainer;
    }

    @Override
    public void onStartInput(EditorInfo editorInfo, boolean restarting) {
        super.onStartInput(editorInfo, restarting);
        if (mEnvironment.needDebug()) {
            Log.d(TAG, "onStartInput  ccontentType: "
                    + String.valueOf(editorInfo.inputType) + " Restarting:"
                    + String.valueOf(restarting));
        }
        // The input mode is chosen from the editor's input type before state is reset to idle.
        updateIcon(mInputModeSwitcher.requestInputWithHkb(editorInfo));
        resetToIdleState(false);
        try {
            // Key-mapping mode is set only if the decoder is already bound; otherwise the call is
            // skipped, and a dead service is only logged.
            if (null != mDecInfo && null != mDecInfo.mIPinyinDecoderService) {
                mDecInfo.mIPinyinDecoderService.imSetKeymappingMode(true);
            }
        } catch (RemoteException e) {
            Log.w(TAG, "PinyinDecoderService died", e);
        }
        updateSettings();
    }

    // Drop references held by views and helpers so they can be collected.
    private void resetOnDestroyForGC() {
        if (null != mComposingView) {
            mComposingView.setService(null);
            mComposingView.mDecInfo = null;
        }
        if (null != mCandidatesContainer) {
            mCandidatesContainer.setService(null);
            mCandidatesContainer.resetServiceForGC();
        }
        if (null != mSkbContainer) {
            mSkbContainer.setService(null);
        }
        if (null != mChoiceNotifier) {
            mChoiceNotifier.resetServiceForGC();
        }
        // Nulling these after the views are detached leaves no link between a destroyed service
        // and its popup, listeners or connection.
        mCandidatesBalloon = null;
        mFloatingWindow = null;
        mChoiceNotifier = null;
        mGestureListenerSkb = null;
        mGestureListenerCandidates = null;
        mGestureDetectorSkb = null;
        mGestureDetectorCandidates = null;
        mPinyinDecoderServiceConnection = null;
    }
 
    /**
     * Forwards candidate events to the IME through mIme; after resetServiceForGC, clicks are
     * ignored.
     */
    public class ChoiceNotifier extends Handler implements CandidateViewListener
    {

        PinyinIMEB mIme;

        ChoiceNotifier(PinyinIMEB ime)
        {
            mIme = ime;
        }

        public void onClickChoice(int choiceId)
        {
            // Negative ids and a cleared IME reference are ignored.
            if (choiceId >= 0 && mIme != null) {
                mIme.onChoiceTouched(choiceId);
            }
        }

        /**
         * Selects either a whole candidate or only the characters to the left of the touch point.
         * For example, if the current page starts at candidate 10 and the touch is on item 2,
         * candidate 12 is looked up. If the touch falls after its second character of three, only
         * the first two characters are selected.
         */
        public void onPartialSelection(int x, int y)
        {
            if (mCandidatesContainer.isShown())
            {
                int currentPage = mCandidatesContainer.getCurrentPage();
                CandidateView currentCV = mCandidatesContainer.getCurrentViewinDis();
                if (null != currentCV)
                {
                    int ClickedItem = currentCV.mapToItemInPage(x, y);
                    String ClickedItemStr = currentCV.getDecodingInfo().getCandidate(
                            currentCV.getDecodingInfo().mPageStart.get(currentPage) + ClickedItem);
                    if (null != ClickedItemStr)
                    {
                        int ClickedPosInItem = currentCV.calculatePosInItem(ClickedItemStr, x, ClickedItem);
                        String SelectedStr = ClickedItemStr.substring(0, ClickedPosInItem);
                        // A selection that covers the whole string is treated as a normal click
                        // when mSavePartialSelToUAD is set. Otherwise it goes to
                        // chooseAndAllUpdateByGesture with the page-relative item index.
                        if (SelectedStr.compareTo(ClickedItemStr) == 0 &&
                                null != mIme && mIme.mSavePartialSelToUAD)
                        {
                            onClickChoice(currentCV.getDecodingInfo().mPageStart.get(currentPage) + ClickedItem);
                        }
                        else
                        {
                            chooseAndAllUpdateByGesture(ClickedItem, SelectedStr);
                        }
                    }
                }
            }
        }
        
        public void onToLeftGesture()
        {
            // A swipe while composing first returns to input state, so paging acts on the
            // candidate list.
            if (ImeState.STATE_COMPOSING == mImeState)
            {
                changeToStateInput(true);
            }
            mCandidatesContainer.pageForward(true, getActiveHighlightFlag());
        }

        public void onToRightGesture()
        {
            if (ImeState.STATE_COMPOSING == mImeState)
            {
                changeToStateInput(true);
            }
            mCandidatesContainer.pageBackward(true, getActiveHighlightFlag());
        }

        public void onToTopGesture()
        {
        }

        public void onToBottomGesture()
        {
        }

        public void resetServiceForGC()
        {
            mIme = null;
        }
    }

    /**
     * Classifies a touch stroke as a left, right, up or down swipe from its average speed and
     * direction. Thresholds are in pixels per millisecond, because event times are in
     * milliseconds; drag minimums are in pixels.
     */
    public class OnGestureListener extends GestureDetector.SimpleOnGestureListener
    {

        /**
         * Set once per touch when a direction is recognised; later scrolls in the same touch
         * return true without firing again.
         */
        private boolean mGestureRecognized;

        private static final float VELOCITY_THRESHOLD_X1 = 0.3f;

        private static final float VELOCITY_THRESHOLD_Y1 = 0.2f;

        private static final float VELOCITY_THRESHOLD_X2 = 0.7f;

        private static final float VELOCITY_THRESHOLD_Y2 = 0.45f;

        private long mTimeDown;

        private long mTimeLastOnScroll;

        private float mMinVelocityX = Float.MAX_VALUE;

        private float mMinVelocityY = Float.MAX_VALUE;

        /**
         * Set when the stroke changes direction or is too slow; the rest of the touch is then
         * ignored.
         */
        private boolean mNotGesture;

        private static final int MIN_X_FOR_DRAG = 60;

        private static final int MIN_Y_FOR_DRAG = 40;

        private boolean mReponseGestures = false;

        public OnGestureListener(boolean reponseGestures){
            mReponseGestures = reponseGestures;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Every new touch clears the per-stroke state. Returning false leaves the down event
            // to other handlers.
            mMinVelocityX = Integer.MAX_VALUE;
            mMinVelocityY = Integer.MAX_VALUE;
            mTimeDown = e.getEventTime();
            mTimeLastOnScroll = mTimeDown;
            mNotGesture = false;
            mGestureRecognized = false;
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            if (mNotGesture)
                return false;

            if (mGestureRecognized)
                return true;

            // If it is not dragging any more, it is not to be recognized as a
            // gesture.
            if (Math.abs(e1.getX() - e2.getX()) < MIN_X_FOR_DRAG
                    && Math.abs(e1.getY() - e2.getY()) < MIN_Y_FOR_DRAG) {
                return false;
            }
            // If the direction is not right, omit this gesture.
            long timeNow = e2.getEventTime();
            long speedTimeTotal = timeNow - mTimeDown;
            long speedTimeThis = timeNow - mTimeLastOnScroll;
            // A zero elapsed time is treated as 1 ms to avoid dividing by zero.
            speedTimeTotal = (0 == speedTimeTotal ? 1 : speedTimeTotal);
            speedTimeThis = (0 == speedTimeThis ? 1 : speedTimeThis);

            float vXTotal = (e2.getX() - e1.getX()) / speedTimeTotal;
            float vYTotal = (e2.getY() - e1.getY()) / speedTimeTotal;

            float vXThis = -distanceX / speedTimeThis;
            float vYThis = -distanceY / speedTimeThis;

            // vK compares the latest step with the whole stroke: it is 1 when each axis moves the
            // same way, and negative when it reverses. Total (1, 0) with step (-0.5, 0) gives -0.5
            // / 0.5 = -1, so the stroke is rejected.
            float k1 = vXTotal * vXThis + vYTotal * vYThis;
            float k2 = Math.abs(vXTotal * vXThis) + Math.abs(vYTotal * vYThis);
            float vK = k1 / k2;

            if (vK < 0.8) {
                mNotGesture = true;
                return false;
            }

            float velocityX = Math.abs(vXTotal);
            float velocityY = Math.abs(vYTotal);

            // The lowest speeds seen during the stroke are kept. If both stay under 0.3 and 0.2
            // px/ms, the stroke counts as a slow drag rather than a swipe.
            if (velocityX < mMinVelocityX)
                mMinVelocityX = velocityX;
            if (velocityY < mMinVelocityY)
                mMinVelocityY = velocityY;

            if (mMinVelocityX < VELOCITY_THRESHOLD_X1
                    && mMinVelocityY < VELOCITY_THRESHOLD_Y1) {
                mNotGesture = true;
                return false;
            }

            // Directions are tested in the order right, left, down, up; each needs the main-axis
            // speed above its threshold and the cross-axis speed below its threshold. For example,
            // 120 px right in 100 ms is 1.2 px/ms, over 0.7, so it counts as right if vertical
            // speed stays under 0.45.
            if (vXTotal > VELOCITY_THRESHOLD_X2
                    && velocityY < VELOCITY_THRESHOLD_Y2) {
                if (mReponseGestures)
                    onDirectionGesture(Gravity.RIGHT);
                mGestureRecognized = true;
            } else if (vXTotal < -VELOCITY_THRESHOLD_X2
                    && velocityY < VELOCITY_THRESHOLD_Y2) {
                if (mReponseGestures)
                    onDirectionGesture(Gravity.LEFT);
                mGestureRecognized = true;
            } else if (vYTotal > VELOCITY_THRESHOLD_Y2
                    && velocityX < VELOCITY_THRESHOLD_X2) {
                if (mReponseGestures)
                    onDirectionGesture(Gravity.BOTTOM);
                mGestureRecognized = true;
            } else if (vYTotal < -VELOCITY_THRESHOLD_Y2
                    && velocityX < VELOCITY_THRESHOLD_X2) {
                if (mReponseGestures)
                    onDirectionGesture(Gravity.TOP);
                mGestureRecognized = true;
            }

            // Updated only when the stroke was not rejected, so the next step's speed is measured
            // from here.
            mTimeLastOnScroll = timeNow;

            return mGestureRecognized;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            // A fling is consumed only if scrolling already recognised a swipe.
            return mGestureRecognized;
        }

        /**
         * A left swipe shows the next page and a right swipe the previous one, but only while
         * candidates are shown. An up or down swipe chooses the active candidate through the
         * notifier.
         */
        public void onDirectionGesture(int gravity) {
            if (Gravity.NO_GRAVITY != gravity) {
                if ((Gravity.LEFT == gravity || Gravity.RIGHT == gravity)
                        && mCandidatesContainer.isShown()) {
                    if (Gravity.LEFT == gravity) {
                        mCandidatesContainer.pageForward(true,
                                getActiveHighlightFlag());
                    } else {
                        mCandidatesContainer.pageBackward(true,
                                getActiveHighlightFlag());
                    }
                } else if (Gravity.TOP == gravity || Gravity.BOTTOM == gravity) {
                    if (mChoiceNotifier != null)
                        mChoiceNotifier.onClickChoice(mCandidatesContainer
                                .getActiveCandiatePos());
                }
            }
        }
    }
}

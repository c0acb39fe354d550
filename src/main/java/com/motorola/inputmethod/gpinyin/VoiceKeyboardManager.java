/*
 * Shows a voice-input panel in a PopupWindow anchored to the bottom of a PinyinIMEBase input area,
 * and tracks a recording status and whether the panel is visible. Subclasses create the panel
 * view, start recognition, map error codes to string resources and display errors, while this base
 * class handles showing, hiding and state. showVoiceKeyboard remembers whether it had to bring up
 * the IME window itself, so hideVoiceKeyboard can hide that window again afterwards. After
 * onFinish clears the context, view and listener, showVoiceKeyboard and hideVoiceKeyboard return
 * without doing anything.
 */
package com.motorola.inputmethod.gpinyin;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import java.util.List;
import java.util.Map;

public abstract class VoiceKeyboardManager {
    protected Handler mHandler;
    private static final String DEFAULT_LOCALE = "en_US";
    private static final String IME_OPTION_NO_MICROPHONE = "nm";
    static final boolean DEBUG = false;
    static final String TAG = "###### VoiceKeyboardManager ######";
    static final String PACKAGE_NAME_VLINGO = "com.vlingo.client";
    static final String PACKAGE_NAME_GOOGLE = "com.google.android.voicesearch";

    static final int VLINGO = 0;
    static final int GOOGLE = 1;

    /* Record states in VoiceSearch */
    static final int IDLE = 0;
    static final int INITIALIZING = 1;
    static final int LISTENING = 2;
    static final int ANALYZING = 3;
    static final int ERROR = 4;

    protected View mVoiceKeyboardView;
    private int mEngineId = -1;

    protected boolean mIsErrorMessageShown = false;
    /**
     * Resets the error display: hides the panel, clears the error-shown flag and returns the
     * status to IDLE, so isActive reports false afterwards.
     */
    protected Runnable mHideErrorMessageRunnable = new Runnable() {
        @Override
        public void run() {
            hideVoiceKeyboard();
            mIsErrorMessageShown = false;
            mCurrentStatus = IDLE;
        };
    };

    protected VoiceInputListener mVIListener = null;

    private PopupWindow mWindow = null;
    protected boolean mIsVoiceKeyboardShown = false;

    private boolean mHasBroughtUpInputWindow = false;

    protected boolean mSpeechEnded = false;
    protected int mCurrentStatus = IDLE;
    protected int mErrorNo = 0;

    protected PinyinIMEBase mContext = null;
    private String mLocale = null;

    public interface VoiceInputListener {

        /**
         * Posts back the list of possible candidates.
         * 
         * @param listCand list of candidates
         */
        public void onVoiceResults(List<String> listCand, Map<String, List<CharSequence>> alternatives);

        /**
         * Final voice input result.
         * 
         * @param str String candidate
         */
        public void onVoiceResults(String str);
    }

    protected VoiceKeyboardManager(PinyinIMEBase context, VoiceInputListener vl, int engineId) {
        // Bound to the main looper, so anything posted through mHandler runs on the UI thread
        // whichever thread builds the manager.
        mHandler = new Handler(Looper.getMainLooper());
        mContext = context;
        mVIListener = vl;
        mEngineId = engineId;
        initPopupWindow(mContext);
    }

    /**
     * engineId is not consulted; every call returns the GoogleVoiceManager instance.
     */
    public static VoiceKeyboardManager getInstanceByEngineId(PinyinIMEBase context, VoiceInputListener vl, int engineId) {
        return GoogleVoiceManager.getInstance(context, vl);
    }

    protected void initPopupWindow(Context context) {
        // The popup is full width in layout mode and wraps its height. With clipping off it may
        // extend past the screen edges, and INPUT_METHOD_NOT_NEEDED keeps it from interacting with
        // the soft input.
        mWindow = new PopupWindow(context);
        mWindow.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setClippingEnabled(false);
        mWindow.setBackgroundDrawable(null);
        mWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
    }

    public int getEngineId() {
        return mEngineId;
    }

    /**
     * Update the locale of speech recognition engine.
     * 
     * @param locale local language
     */
    public void updateLocale(String locale) {
        // A null locale falls back to en_US. Until this is first called, getLocale returns null.
        if (locale != null) {
            mLocale = locale;
        } else {
            mLocale = DEFAULT_LOCALE;
        }
    }

    public String getLocale() {
        return mLocale;
    }

    public boolean isVoiceKeyboardShown() {
        return mIsVoiceKeyboardShown;
    }

    /**
     * Clearing the view makes the next showVoiceKeyboard rebuild it through
     * createVoiceKeyboardView.
     */
    public void onOrientationChanged() {
        hideVoiceKeyboard();
        // Create view again with new layout params
        mVoiceKeyboardView = null;
    }
    
    /**
     * Any status other than IDLE counts as active, including ERROR while a message is shown.
     */
    public boolean isActive() {
        return (mCurrentStatus != IDLE);
    }

    public void onCancel() {
        hideVoiceKeyboard();
        mCurrentStatus = IDLE;
    }

    public void onError(int errorCode) {
        // Needs a live mContext for the string lookup, so calling this after onFinish throws a
        // NullPointerException.
        showErrorMessage(mContext.getString(getErrorStringId(errorCode)));
        mCurrentStatus = ERROR;
        mErrorNo = errorCode;
    }

    /**
     * With mContext and the view set to null, later show and hide calls fall through their guards
     * and do nothing.
     */
    public void onFinish() {
        mContext = null;
        mVoiceKeyboardView = null;
        mVIListener = null;
        mCurrentStatus = IDLE;
    }

    protected void onResume() {
        showVoiceKeyboard();
    }

    /**
     * Synchronized together with hideVoiceKeyboard, so mIsVoiceKeyboardShown and the popup state
     * change as a unit. The view is created even when the later guard returns early.
     */
    protected synchronized void showVoiceKeyboard() {
        if (mVoiceKeyboardView == null) {
            mVoiceKeyboardView = createVoiceKeyboardView();
        }

        View inputView = mVoiceKeyboardView;
        if (mContext == null || mIsVoiceKeyboardShown || inputView == null) {
            return;
        }
        Dialog window = mContext.getWindow();

        // Bring up the IME window if it is not visible yet
        if (window != null && window.getWindow() != null
                && (window.getWindow().getDecorView() == null || window.getWindow().getDecorView().getVisibility() != View.VISIBLE)) {
            // Records that this class made the IME visible, so hideVoiceKeyboard knows it may hide
            // the IME again.
            window.show();
            mHasBroughtUpInputWindow = true;
        } else {
            mHasBroughtUpInputWindow = false;
        }

        FrameLayout inputFrame = (FrameLayout) mContext.getWindow().findViewById(android.R.id.inputArea);
        mWindow.setContentView(inputView);
        // Measuring with UNSPECIFIED gives the view's natural height. The width is taken from the
        // display instead, for example 1080 px on a 1080-wide screen.
        inputView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mWindow.setHeight(inputView.getMeasuredHeight());
        mWindow.setWidth(mContext.getResources().getDisplayMetrics().widthPixels);
        // The popup is anchored to the input area and placed at the bottom with zero offsets, so
        // it covers the keyboard region.
        mWindow.showAtLocation(inputFrame, Gravity.BOTTOM, 0, 0);

        mIsVoiceKeyboardShown = true;
    }

    protected synchronized void hideVoiceKeyboard() {
        if (mIsVoiceKeyboardShown && mWindow.isShowing() && mVoiceKeyboardView != null) {
            mWindow.dismiss();
            mIsVoiceKeyboardShown = false;

            // The IME is hidden only if it was brought up here, its input view is not shown, and a
            // candidates area exists but is not visible.
            if (mHasBroughtUpInputWindow) {
                PinyinIMEBase ims = mContext;
                if (!ims.isInputViewShown() && ims.getWindow() != null
                && ims.getWindow().findViewById(android.R.id.candidatesArea) != null
                && ims.getWindow().findViewById(android.R.id.candidatesArea).getVisibility() != View.VISIBLE) {
                    // hide the entire IME
                    mContext.getWindow().hide();
                }
            }
        }
    }

    /**
     * Uses the live height of the input area's first child when it is visible and laid out. For
     * example, a 300 px keyboard yields 300, while a child with height 0 that has not been laid
     * out yet falls back to the voice_keyboard_height dimension.
     */
    protected int getExpectedHeight() {
        int height;
        int id = R.dimen.voice_keyboard_height;

        FrameLayout frame = (FrameLayout) mContext.getWindow().findViewById(android.R.id.inputArea);
        View view = frame.getChildAt(0);

        if (view != null && view.getVisibility() == View.VISIBLE && view.getHeight() > 0) {
            height = view.getHeight();
        } else {
            height = mContext.getResources().getDimensionPixelSize(id);
        }

        return height;
    }

    /**
     * @return boolean true if the current text box is in the blacklist
     */
    public abstract boolean isBlacklistedField(FieldContext context);

    public abstract void startRecognition(FieldContext context);

    public abstract boolean isRecognitionAvailable(Context context);

    /**
     * Create the voice keyboard panel.
     */
    protected abstract View createVoiceKeyboardView();

    /**
     * onError passes the returned resource id to getString, so it must be a valid string id for
     * every error code.
     */
    protected abstract int getErrorStringId(int errorCode);

    /**
     * Show error message on VoiceKeyboardView.
     * mCurrentStatus is set to IDLE after error message is dismissed.
     * 
     * @param errorMessage error message to be shown
     */
    protected abstract void showErrorMessage(CharSequence errorMessage);

}

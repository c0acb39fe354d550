/*
 * Acts as an input method service that does not run on its own: it forwards window, connection,
 * view, status-icon and hide calls to another InputMethodService given to attachSwitcher, and
 * queries a remote ISwitcher binder for key state, dialogs and configuration values. Until
 * attachSwitcher has run, the forwarding getters return null, 0 or false and the forwarding
 * setters do nothing. On attach it also hands its own IMimsBase stub to the switcher, so the
 * switcher can call setInputMode and canShowCandidateViewAtStartUp on subclasses. Most remote
 * configuration getters clear and then may set a shared error flag, which getErrorState reads once
 * and resets.
 */
package com.motorola.inputmethod.base;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;

public class MIMSBase extends InputMethodService {
    public static final String TAG = "MIMSBase";
    /**
     * requestHideSelf ORs this bit into the flags it forwards and drops any call that already
     * carries it, so a hide request that comes back here with the bit set is not forwarded a
     * second time.
     */
    public static final int REQUEST_HIDE_SELF_IME_FLAG = 0x40000000;
    /**
     * As an int literal this is the sign bit, so the constant's value is negative.
     */
    public static final int REQUEST_HIDE_SELF_SWITCHER_FLAG = 0x80000000;

    /**
     * Target of every forwarding method; set by the first attachSwitcher call that finds it null,
     * and null means nothing is attached.
     */
    private InputMethodService  mSwitcher       = null;
    /**
     * Obtained from the context passed to attachSwitcher; getLayoutInflater returns this one, so
     * it is null before attaching.
     */
    private LayoutInflater      mRealInflater   = null;

    /**
     * Proxy to the remote switcher; while null, every remote query below returns its default value
     * without calling out.
     */
    private ISwitcher    iSwitcherStub    = null;
    /**
     * Set when a remote configuration call throws RemoteException; cleared at the start of each
     * such call and by getErrorState.
     */
    private boolean      mbErrorState     = false;

    /**
     *  IME information
     */
    public class MODE {
        public final static String PINYIN       = "pinyin";
        public final static String STROKE       = "stroke";
        public final static String ZHUYIN       = "zhuyin";
        public final static String CANTONESEJIE = "cantonesejie";
        public final static String SYMBOL       = "symbol";
        public final static String EMOTION      = "emotion";
        public final static String NUMERIC      = "number";
        public final static String TAP          = "tap";
        public final static String ITAP         = "itap";
    }

    public class KEY {
        /**
         * Negative key codes; isKeyEnabled passes a key number like these to the switcher
         * unchanged.
         */
        public final static int LANGUAGE        = -290;
        public final static int SWITCH          = -102;
    }

    public class REGION {
        public final static String HK           = "HK";
        public final static String TW           = "TW";
    }

    public class LANGUAGE {
        public final static String ENGLISH      = "en";
        public final static String CHINESE      = "zh";
    }

    public class LAYOUT {
        public final static String QWERTY                   = "qwerty";
        public final static String BELLPAD                  = "bellpad";
        public final static String STANDARDHANDWRITING      = "standardhandwriting";
        public final static String FULLSCREENHANDWRITING    = "fullscreenhandwriting";
    }

    public class ORIENTATION {
        public final static String PORTRAIT                 = "portrait";
        public final static String LANDSCAPE                = "landscape";
    }

    /**
     *  IME intents
     */
    public class INTENT {
        public final static String IME_SETTINGS_CLEAR_USER_DICTIONARY   =
            "com.motorola.inputmethod.settings.userdictionary.clear";
    }

    /**
     *  IME settings
     */
    public class SETTINGS {
        public final static String KEY_SOUND                = "ime_config_sound";
        public final static String KEY_VIBRATE              = "ime_config_vibrate";
        public final static String VIBRATE_DURATION         = "ime_config_vibrate_duration";
        public final static String SUGGESTIONS              = "ime_config_showsuggestions";
        public final static String QUICK_FIXES              = "ime_config_quickfixes";
        public final static String AUTO_COMPLETE            = "ime_config_autocomplete";

        public final static String HWR_BRUSH                = "ime_config_hwbrush";
        public final static String HWR_WATERMARK            = "ime_config_hwwatermark";
        public final static String HWR_COLOR                = "ime_config_hwcolor";
        public final static String HWR_SPEED                = "ime_config_hwspeed";

        public final static String FUZZY_PINYIN             = "ime_config_fuzzy";
        public final static String AUTO_CAP                 = "ime_config_autocap";
        public final static String TRADITIONAL_CHINESE_REGION = "pref_traditional_chinese_habit";
    }

    /**
     * Local IME ID
     */
    public class IMID {
        /**
         * IDs of the form layout:language:mode built from the constants above, for example
         * LAYOUT.BELLPAD, LANGUAGE.ENGLISH and MODE.ITAP give "bellpad:en:itap"; the last four IDs
         * do not follow this form.
         */
        public final static String BELLPAD_ITAP      = "bellpad:en:itap";
        public final static String BELLPAD_TAP       = "bellpad:en:tap";
        public final static String NUMERIC           = "bellpad:en:number";
        public final static String SYMBOL            = "bellpad:en:symbol";
        public final static String EMOTION           = "bellpad:en:emotion";
        public final static String RETURN            = "bellpad:en:return";
        public final static String SWITCH            = "switchbutton";
        public final static String NEXTLANGUAGE      = "nextlanguage";
        public final static String NEXTLAYOUT        = "nextlayout";
        public final static String NEXTMODE          = "nextmode";
    }

    /**
     * attach the IMS to current input method service
     */
    public void attachSwitcher(InputMethodService input_method_service, Context context, IBinder switcher) {
        // Only the first attach sets the base context, service and inflater; a later call with
        // another service keeps the first one. The guard also keeps attachBaseContext from being
        // called twice, which ContextWrapper rejects with an IllegalStateException.
        if( mSwitcher == null) {
            attachBaseContext(context);
            mSwitcher = input_method_service;
            mRealInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        // A null binder leaves any earlier proxy in place, so attaching can be repeated just to
        // replace the switcher connection.
        if(switcher != null) {
            try {
                iSwitcherStub = ISwitcher.Stub.asInterface(switcher);
                // Registers the callback stub so the switcher can reach setInputMode and
                // canShowCandidateViewAtStartUp. If this throws, the proxy stays assigned and
                // later queries still try it.
                iSwitcherStub.setIMimsBase(mIMimsBase);
            }catch( RemoteException re) {
                re.printStackTrace();
                Log.d(TAG, "IBinder throws RemoteException");
            }
        }
    }

    /**
     * returns the attached input method service
     */
    public InputMethodService getInputMethodService() {
        return mSwitcher;
    }

    /**
     * check if the key is enabled
     */
    public boolean isKeyEnabled(int keynumber) {
        // Defaults to enabled, both when no switcher is connected and when the remote call throws.
        boolean bEnable = true;
        if(iSwitcherStub != null) {
            try {
                bEnable = iSwitcherStub.iIsKeyEnabled(keynumber);
            }catch( RemoteException re) {
                re.printStackTrace();
            }
        }
        return bEnable;
    }

    /**
     * as it is partly implemented by the current ims, we need to add these override functions
     */
    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    /**
     * This and the overrides below it delegate to the attached service and fall back to null, 0 or
     * false, or do nothing, when none is attached.
     */
    @Override
    public Dialog getWindow() {
        return (mSwitcher == null) ? null : mSwitcher.getWindow();
    }

    @Override
    public int getMaxWidth() {
        return (mSwitcher == null) ? 0 : mSwitcher.getMaxWidth();
    }

    @Override
    public InputBinding getCurrentInputBinding() {
        return (mSwitcher == null) ? null : mSwitcher.getCurrentInputBinding();
    }

    @Override
    public InputConnection getCurrentInputConnection() {
        return (mSwitcher == null) ? null : mSwitcher.getCurrentInputConnection();
    }

    @Override
    public EditorInfo getCurrentInputEditorInfo() {
        return (mSwitcher == null) ? null : mSwitcher.getCurrentInputEditorInfo();
    }

    @Override
    public void setCandidatesViewShown(boolean shown) {
        if(mSwitcher != null) {
            mSwitcher.setCandidatesViewShown(shown);
        }
    }

    /**
     * Not an override; it does the same as showStatusIcon.
     */
    public void setStatusIcon(int iconId) {
        if(mSwitcher != null) {
            mSwitcher.showStatusIcon(iconId);
        }
    }

    @Override
    public void onComputeInsets(Insets outInsets) {
        if(mSwitcher != null) {
            mSwitcher.onComputeInsets(outInsets);
        }
    }

    @Override
    public void switchInputMethod(String id) {
        if(mSwitcher != null) {
            mSwitcher.switchInputMethod(id);
        }
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        // Returns the inflater of the attached context rather than one from this service's own
        // context.
        return mRealInflater;
    }

    /**
     * Unlike requestHideSelf, passes the flags through untouched, so the IME bit is not added and
     * the request is never dropped.
     */
    public void dismissSoftInput(int flags) {
        if (mSwitcher != null) {
            mSwitcher.requestHideSelf(flags);
        }
    }
    /**
     * Show the IME window through the attached input method service.
     * @param showInput If true, we will also show the input method.
     */
    @Override
    public void showWindow(boolean showInput) {
        if (mSwitcher != null) {
            mSwitcher.showWindow(showInput);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false reports the key as not handled here.
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * full screen mode is never used.
     * @return Always false
     */
    @Override
    public boolean onEvaluateFullscreenMode() {
        return false;
    }

    @Override
    public void onInitializeInterface() {
        Log.d(TAG, "onInitializeInterface()");
    }

    @Override
    public boolean isFullscreenMode() {
        return (mSwitcher != null) ? mSwitcher.isFullscreenMode() : false;
    }

    @Override
    public void setExtractView(View view) {
        if(mSwitcher != null) {
            mSwitcher.setExtractView(view);
        }
    }

    @Override
    public void setCandidatesView(View view) {
        if(mSwitcher != null) {
            mSwitcher.setCandidatesView(view);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newconfig) {
        Log.d(TAG, "onConfigurationChanged()");
    }

    @Override
    public void showStatusIcon(int resId) {
        if(mSwitcher != null) {
            mSwitcher.showStatusIcon(resId);
        }
    }

    @Override
    public void hideStatusIcon() {
        if(mSwitcher != null) {
            mSwitcher.hideStatusIcon();
        }
    }

    /**
     * Sends the character through the attached input method service,
     * or through the default implementation when none is attached.
     */
    @Override
    public void sendKeyChar(char charCode) {
        if(mSwitcher != null) {
            mSwitcher.sendKeyChar(charCode);
        } else {
            // When unattached, falls back to InputMethodService's own sending through this
            // service's input connection.
            super.sendKeyChar(charCode);
        }
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        Log.d(TAG, "onFinishInputView()");
    }

    /**
     * Do not implement this function in the MIMSs
     */
    @Override
    public void requestHideSelf(int flags) {
        // Example: flags 0 are forwarded as 0x40000000; flags that already contain 0x40000000 are
        // not forwarded at all. Nothing happens while unattached.
        if(mSwitcher != null && ((flags & REQUEST_HIDE_SELF_IME_FLAG) == 0)) {
            mSwitcher.requestHideSelf(flags | REQUEST_HIDE_SELF_IME_FLAG);
        }
    }

    /**
     * we set the input mode for the ims.
     * you should implement this function if it is a common ims
     */
    public void setInputMode(String InputID) {
    }

    /**
     * return this is a common ims which do not related to pinyin, cantonesejie,
     * or zhuyin.
     * you should implement this function if it is a common ims, the true return value
     * will allow the candidate view be shown for the first time
     */
    public boolean canShowCandidateViewAtStartUp() {
        // Default true; the switcher reads this through iCanShowCandidateViewAtStartUp.
        return true;
    }

    /**
     * popup the ImeOptionSelectorDlg
     */
    public void popupInputModeDlg() {
        if(iSwitcherStub != null) {
            try {
                iSwitcherStub.iImplPopupInputModeDlg("fd");
            } catch( RemoteException re) {
                re.printStackTrace();
            }
        }
    }

    /**
     * popup the LayoutSelectorDlg
     */
    public void popupLayoutDlg() {
        if(iSwitcherStub != null) {
            try {
                iSwitcherStub.iSelectLayout("fd");
            } catch( RemoteException re) {
                re.printStackTrace();
            }
        }
    }

    @Override
    public void onAppPrivateCommand(String s, Bundle b) {
    }

    /**
     * Read-and-clear: after one failed configuration call the first call here returns true and the
     * next returns false. Since each getter clears the flag when it starts, this must be checked
     * right after the getter whose result is in question, for example getImeCfgInt returning 0
     * from a failure versus a stored 0.
     */
    protected boolean getErrorState() {
        if(mbErrorState) {
            mbErrorState = false;
            return true;
        }else {
            return false;
        }
    }

    /**
     * Returns 0 when no switcher is connected (flag left false) or when the call fails (flag set
     * true).
     */
    protected int getImeCfgInt(String cfgName) {
        mbErrorState = false;
        int result = 0;
        if(iSwitcherStub != null) {
            try {
                result = iSwitcherStub.iGetInputMethodCfgInt(cfgName);
            }catch(RemoteException re) {
                mbErrorState =true;
                re.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns false on no switcher or failure; only the failure case sets the error flag.
     */
    protected boolean getImeCfgBool(String cfgName) {
        mbErrorState = false;
        boolean result = false;
        if(iSwitcherStub != null) {
            try {
                result = iSwitcherStub.iGetInputMethodCfgBool(cfgName);
            }catch(RemoteException re) {
                mbErrorState =true;
                re.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns null on no switcher or failure; only the failure case sets the error flag.
     */
    protected String getImeCfgString(String cfgName) {
        mbErrorState = false;
        String result = null;
        if(iSwitcherStub != null) {
            try {
                result = iSwitcherStub.iGetInputMethodCfgString(cfgName);
            }catch(RemoteException re) {
                mbErrorState = true;
                re.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns null on no switcher or failure; only the failure case sets the error flag.
     */
    protected long[] getVibPattern() {
        long[] result = null;
        mbErrorState = false;
        if(iSwitcherStub != null) {
            try {
                result = iSwitcherStub.iGetVibratePattern();
            }catch(RemoteException re) {
                mbErrorState = true;
                re.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns false on no switcher or failure; only the failure case sets the error flag.
     */
    protected boolean supportCandybar() {
        boolean result = false;
        mbErrorState = false;
        if(iSwitcherStub != null) {
            try {
                result = iSwitcherStub.iSupportCandybar();
            }catch(RemoteException re) {
                mbErrorState = true;
                re.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns false on no switcher or failure; only the failure case sets the error flag.
     */
    protected boolean isOMSPlatform() {
        boolean result = false;
        mbErrorState = false;
        if(iSwitcherStub != null) {
            try {
                result = iSwitcherStub.iIsOMSPlatform();
            }catch(RemoteException re) {
                mbErrorState = true;
                re.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Unlike the configuration getters, this neither clears nor sets the error flag, so
     * getErrorState says nothing about it; a failure returns 0.
     */
    protected int getMetaState(int state) {
        int nRet = 0;
        if(iSwitcherStub != null) {
            try {
                nRet = iSwitcherStub.iGetMetaState(state);
            }catch(RemoteException re) {
                re.printStackTrace();
            }
        }
        return nRet;
    }

    /**
     * Returns false on no switcher or failure; only the failure case sets the error flag.
     */
    protected boolean supportHapticFeedback() {
        boolean result = false;
        mbErrorState = false;
        if(iSwitcherStub != null) {
            try {
                result = iSwitcherStub.iSupportHapticFeedback();
            }catch(RemoteException re) {
                mbErrorState = true;
                re.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Callback object given to the switcher in attachSwitcher; each method calls the overridable
     * method of this instance, so subclass overrides answer the switcher's calls.
     */
    private IMimsBase.Stub mIMimsBase = new IMimsBase.Stub() {
        public void iSetInputMode( String imeId) throws RemoteException {
            MIMSBase.this.setInputMode(imeId);
        }
        public boolean iCanShowCandidateViewAtStartUp() throws RemoteException {
            return MIMSBase.this.canShowCandidateViewAtStartUp();
        }
    };
}

/*
 * STAND-IN for the switcher program: the separate input method that attaches this project's IMEs
 * with MIMSBase.attachSwitcher and serves their window, input connection and settings through the
 * ISwitcher binder. It runs under Robolectric and also plays the system's part: it binds the decoder
 * service, hosts the IME's candidates and input views in an Activity under an editor, and passes the
 * IME the service calls in the order the system makes them. Config is answered from the default
 * SharedPreferences; "nextlayout" swaps the bell pad and QWERTY; other switch ids and the dialogs,
 * which belong to the real switcher, are recorded in mReported.
 */
package com.motorola.inputmethod.gpinyin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.InputMethodService;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.motorola.inputmethod.base.IMimsBase;
import com.motorola.inputmethod.base.ISwitcher;
import com.motorola.inputmethod.base.MIMSBase;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class SwitcherStandIn extends InputMethodService {
    public final List<String> mReported = new ArrayList<String>();
    public PinyinIMEBase mIme;
    public EditText mEditor;
    public int mStatusIcon;
    public boolean mHidden;
    IMimsBase mMimsBase;
    private Activity mActivity;
    private FrameLayout mCandidatesFrame;
    private FrameLayout mInputFrame;
    private EditorInfo mEditorInfo;
    private InputConnection mInputConnection;
    private SharedPreferences mPrefs;

    private final ISwitcher.Stub mBinder = new ISwitcher.Stub() {
        public void setIMimsBase(IMimsBase mimsBase) {
            mMimsBase = mimsBase;
        }

        public boolean iIsKeyEnabled(int keynumber) {
            return true;
        }

        public void iImplPopupInputModeDlg(String caller) {
            mReported.add("inputModeDialog");
        }

        public void iSelectLayout(String caller) {
            mReported.add("layoutDialog");
        }

        public int iGetInputMethodCfgInt(String cfgName) {
            return mPrefs.getInt(cfgName, 0);
        }

        public boolean iGetInputMethodCfgBool(String cfgName) {
            return mPrefs.getBoolean(cfgName, false);
        }

        public String iGetInputMethodCfgString(String cfgName) {
            return mPrefs.getString(cfgName, null);
        }

        public long[] iGetVibratePattern() {
            return null;
        }

        public boolean iSupportCandybar() {
            return false;
        }

        public boolean iIsOMSPlatform() {
            return false;
        }

        public int iGetMetaState(int state) {
            return 0;
        }

        public boolean iSupportHapticFeedback() {
            return true;
        }
    };

    /** Starts the switcher with an editor of this input type and the chosen IME on it. */
    public static SwitcherStandIn start(Class<? extends PinyinIMEBase> imeClass, int inputType, int imeOptions) {
        PinyinDecoderService decoder = Robolectric.buildService(PinyinDecoderService.class).create().get();
        Intent bind = new Intent(decoder, PinyinDecoderService.class);
        shadowOf(decoder.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(decoder, PinyinDecoderService.class), decoder.onBind(bind));

        SwitcherStandIn switcher = Robolectric.setupService(SwitcherStandIn.class);
        switcher.mPrefs = PreferenceManager.getDefaultSharedPreferences(switcher);
        switcher.mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(switcher.mActivity);
        root.setOrientation(LinearLayout.VERTICAL);
        switcher.mEditor = new EditText(switcher.mActivity);
        switcher.mEditor.setInputType(inputType);
        switcher.mEditor.setImeOptions(imeOptions);
        switcher.mCandidatesFrame = new FrameLayout(switcher.mActivity);
        switcher.mInputFrame = new FrameLayout(switcher.mActivity);
        root.addView(switcher.mEditor);
        root.addView(switcher.mCandidatesFrame);
        root.addView(switcher.mInputFrame);
        switcher.mActivity.setContentView(root);
        switcher.mEditor.requestFocus();
        switcher.mEditorInfo = new EditorInfo();
        // Key events reach the focused editor, as the system delivers them.
        final EditText editor = switcher.mEditor;
        switcher.mInputConnection = new InputConnectionWrapper(
                editor.onCreateInputConnection(switcher.mEditorInfo), true) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                return editor.dispatchKeyEvent(event);
            }
        };
        switcher.open(imeClass);
        return switcher;
    }

    private void open(Class<? extends PinyinIMEBase> imeClass) {
        try {
            mIme = imeClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        mIme.attachSwitcher(this, this, mBinder);
        mIme.onCreate();
        idle();
        setInputView(mIme.onCreateInputView());
        setCandidatesView(mIme.onCreateCandidatesView());
        try {
            setCandidatesViewShown(mMimsBase.iCanShowCandidateViewAtStartUp());
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        mIme.onStartInput(mEditorInfo, false);
        mIme.onStartInputView(mEditorInfo, false);
        idle();
    }

    /** Rotates the device: new qualifiers, then the IME's views made again as the system does. */
    public void rotate(String qualifiers) {
        org.robolectric.RuntimeEnvironment.setQualifiers(qualifiers);
        mIme.onConfigurationChanged(getResources().getConfiguration());
        setInputView(mIme.onCreateInputView());
        setCandidatesView(mIme.onCreateCandidatesView());
        mIme.onStartInputView(mEditorInfo, true);
        idle();
    }

    /** Input ends and the IME goes away. */
    public void finish() {
        close();
        idle();
    }

    private void close() {
        mIme.onFinishInputView(true);
        mIme.onFinishInput();
        mIme.onDestroy();
        mInputFrame.removeAllViews();
        mCandidatesFrame.removeAllViews();
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    // ---------------------------------------------------------------- the IME's calls

    @Override
    public InputConnection getCurrentInputConnection() {
        return mInputConnection;
    }

    @Override
    public EditorInfo getCurrentInputEditorInfo() {
        return mEditorInfo;
    }

    @Override
    public void setInputView(View view) {
        mInputFrame.removeAllViews();
        mInputFrame.addView(view);
    }

    @Override
    public void setCandidatesView(View view) {
        mCandidatesFrame.removeAllViews();
        mCandidatesFrame.addView(view);
    }

    @Override
    public void setCandidatesViewShown(boolean shown) {
        mCandidatesFrame.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showStatusIcon(int iconResId) {
        mStatusIcon = iconResId;
    }

    @Override
    public void hideStatusIcon() {
        mStatusIcon = 0;
    }

    @Override
    public void requestHideSelf(int flags) {
        mHidden = true;
    }

    @Override
    public boolean isFullscreenMode() {
        return mIme.onEvaluateFullscreenMode();
    }

    @Override
    public void switchInputMethod(String id) {
        if (MIMSBase.IMID.NEXTLAYOUT.equals(id)) {
            Class<? extends PinyinIMEBase> next = mIme instanceof PinyinIMEB ? PinyinIMEQwerty.class : PinyinIMEB.class;
            close();
            open(next);
        } else {
            mReported.add(id);
        }
    }

    // ---------------------------------------------------------------- what a user does

    /** Touches the soft key with this label, or whose label starts with it and a space ("6 mno"). */
    public void pressSoftKey(String name) {
        SoftKey k = softKey(name);
        touch(mInputFrame.findViewById(R.id.alpha_view1), k.mBounds.centerX(), k.mBounds.centerY(), 0);
    }

    /** The soft key shown with this label, named as pressSoftKey takes it. */
    public SoftKey softKey(String name) {
        SoftKeyboardView skv = (SoftKeyboardView) mInputFrame.findViewById(R.id.alpha_view1);
        for (SoftKey k : skv.getSoftKeyboard().getKeys()) {
            String label = k.getKeyLabel(this);
            if (label != null && (label.equals(name) || label.startsWith(name + " "))) {
                return k;
            }
        }
        throw new IllegalArgumentException("no key " + name);
    }

    /** Touches soft keys one after another, named as pressSoftKey takes them, space-separated. */
    public void pressSoftKeys(String names) {
        for (String name : names.split(" ")) {
            pressSoftKey(name);
        }
    }

    /** Taps the candidate at this place on the page; a hold chooses the part left of the finger. */
    public void tapCandidate(int inPage, float partOfItem, long holdMs) {
        CandidateView cv = mIme.getCandidatesContainer().getCurrentViewinDis();
        int left = 0;
        while (cv.mapToItemInPage(left, 1) != inPage) {
            left++;
        }
        int right = left;
        while (cv.mapToItemInPage(right, 1) == inPage) {
            right++;
        }
        touch(cv, left + (int) ((right - left) * partOfItem), cv.getHeight() / 2, holdMs);
    }

    private void touch(View v, int x, int y, long holdMs) {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + holdMs, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A hardware key: down and up, each to the editor when the IME does not take it. */
    public void pressHardKey(int keyCode, int metaState) {
        KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, metaState);
        KeyEvent up = new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, metaState);
        if (!mIme.onKeyDown(keyCode, down)) {
            mInputConnection.sendKeyEvent(down);
        }
        if (!mIme.onKeyUp(keyCode, up)) {
            mInputConnection.sendKeyEvent(up);
        }
        idle();
    }

    public String editorText() {
        return mEditor.getText().toString();
    }

    public String composingText() {
        PinyinIMEBase.DecodingInfo d = mIme.getDecodingInfo();
        return d.getComposingStrForDisplay() == null ? "" : d.getComposingStrForDisplay();
    }

    /** The candidates on the page shown, or none when the bar is hidden. */
    public List<String> candidates() {
        List<String> out = new ArrayList<String>();
        CandidatesContainer cc = mIme.getCandidatesContainer();
        if (mCandidatesFrame.getVisibility() != View.VISIBLE) {
            return out;
        }
        PinyinIMEBase.DecodingInfo d = mIme.getDecodingInfo();
        int page = cc.getCurrentPage();
        int start = d.getCurrentPageStart(page);
        for (int i = 0; i < d.getCurrentPageSize(page); i++) {
            out.add(d.mCandidatesList.get(start + i));
        }
        return out;
    }

    /** Saves the editor, the candidate bar and the keyboard as a PNG. */
    public void screenshot(String path) throws IOException {
        View root = mActivity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Keeps the current input mode, the mode that symbol and smiley keyboards return to, whether a
 * hard keyboard is used, a phone-symbol toggle and the Enter action state. requestInputWithSkb and
 * requestInputWithHkb derive the mode from the editor's input type and reset the rest;
 * switchModeForUserKey changes it from keys. getSkbLayout and getToggleStates then turn the
 * current mode into a keyboard XML resource and the integer toggle states its keys use.
 */
package com.motorola.inputmethod.gpinyin;

import android.content.res.Resources;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

/**
 * Decides which soft keyboard the IME shows and how its keys read: Chinese or English, the symbol,
 * smiley, phone, number and address keyboards, by the editor's input type and by the user's keys.
 * Each request returns the status icon id of the new mode, or 0 for none.
 */
public class InputModeSwitcher {
    // User keys handled here; the others are handled by PinyinIMEBase.
    static final int USERDEF_KEYCODE_LANG = -2;
    static final int USERDEF_KEYCODE_SYM1 = -5;
    static final int USERDEF_KEYCODE_SYM2 = -6;
    static final int USERDEF_KEYCODE_SMILEY = -8;
    static final int USERDEF_KEYCODE_PHONE_SYM = -9;

    /**
     * Modes 3 to 5 are temporary: they keep mPreviousMode so the return key can restore the mode
     * under them.
     */
    static final int MODE_CHINESE = 1;
    static final int MODE_ENGLISH = 2;
    static final int MODE_SYMBOL1 = 3;
    static final int MODE_SYMBOL2 = 4;
    static final int MODE_SMILEY = 5;
    static final int MODE_PHONE = 6;
    static final int MODE_NUMBER = 7;
    static final int MODE_URI = 8;
    static final int MODE_EMAIL = 9;

    private PinyinIMEBase mImeService;
    private int mInputMode = MODE_CHINESE;
    /**
     * Set on each new input and language switch, and when a temporary mode is entered from a
     * non-temporary one.
     */
    private int mPreviousMode = MODE_CHINESE;
    private boolean mHardKeyboard;
    /**
     * Flipped by the phone-symbol key and cleared for each new input.
     */
    private boolean mPhoneSymbols;
    // The toggle_enter_* state of the editor's action, or 0 for a plain Enter.
    private int mEnterState;

    public InputModeSwitcher(PinyinIMEBase imeService) {
        mImeService = imeService;
    }

    public void resetServiceForGC() {
        mImeService = null;
    }

    int getInputMode() {
        return mInputMode;
    }

    public boolean isChineseText() {
        return mInputMode == MODE_CHINESE;
    }

    public boolean isChineseTextWithSkb() {
        return isChineseText() && !mHardKeyboard;
    }

    private boolean isEnglish() {
        return mInputMode == MODE_ENGLISH || mInputMode == MODE_URI || mInputMode == MODE_EMAIL;
    }

    public boolean isEnglishWithSkb() {
        return isEnglish() && !mHardKeyboard;
    }

    public boolean isEnglishUpperCaseWithSkb() {
        // After resetServiceForGC the service is null and the shift check answers false.
        SkbContainer skb = mImeService == null ? null : mImeService.getSkbContainer();
        return isEnglishWithSkb() && skb != null && skb.isShifted();
    }

    public boolean isEnglishWithHkb() {
        return isEnglish() && mHardKeyboard;
    }

    public boolean isEnterNoramlState() {
        return mEnterState == 0;
    }

    public int requestInputWithSkb(EditorInfo editorInfo) {
        mHardKeyboard = false;
        return requestInput(editorInfo);
    }

    public int requestInputWithHkb(EditorInfo editorInfo) {
        mHardKeyboard = true;
        return requestInput(editorInfo);
    }

    private int requestInput(EditorInfo editorInfo) {
        // A null editor gives input type 0, whose class falls to the default and selects Chinese.
        int inputType = editorInfo == null ? 0 : editorInfo.inputType;
        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        // Class and variation are separate bit fields of the input type; only the text class looks
        // at the variation.
        switch (inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_DATETIME:
                mInputMode = MODE_NUMBER;
                break;
            case InputType.TYPE_CLASS_PHONE:
                mInputMode = MODE_PHONE;
                break;
            case InputType.TYPE_CLASS_TEXT:
                if (variation == InputType.TYPE_TEXT_VARIATION_URI) {
                    mInputMode = MODE_URI;
                } else if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) {
                    mInputMode = MODE_EMAIL;
                } else if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                        || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) {
                    // Password variations use English; any other text variation uses Chinese.
                    mInputMode = MODE_ENGLISH;
                } else {
                    mInputMode = MODE_CHINESE;
                }
                break;
            default:
                mInputMode = MODE_CHINESE;
        }
        // A new editor starts with no mode to return to, so the return key cannot go back to a
        // mode from an earlier field.
        mPreviousMode = mInputMode;
        mPhoneSymbols = false;
        mEnterState = enterState(editorInfo);
        return getIcon();
    }

    private int enterState(EditorInfo ei) {
        // The no-enter-action flag forces a plain Enter even when an action is set.
        if (ei == null || (ei.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            return 0;
        }
        // The action is mapped to a string resource id, later parsed into a toggle state; actions
        // not listed give 0.
        switch (ei.imeOptions & EditorInfo.IME_MASK_ACTION) {
            case EditorInfo.IME_ACTION_GO:
                return R.string.toggle_enter_go;
            case EditorInfo.IME_ACTION_SEARCH:
                return R.string.toggle_enter_search;
            case EditorInfo.IME_ACTION_SEND:
                return R.string.toggle_enter_send;
            case EditorInfo.IME_ACTION_NEXT:
                return R.string.toggle_enter_next;
            case EditorInfo.IME_ACTION_DONE:
                return R.string.toggle_enter_done;
            default:
                return 0;
        }
    }

    public int switchModeForUserKey(int userKey) {
        switch (userKey) {
            case USERDEF_KEYCODE_LANG:
                // Only Chinese goes to English; any other mode, e.g. URI or a symbol keyboard,
                // goes to Chinese. mPreviousMode follows so the return key does not undo it.
                mInputMode = mInputMode == MODE_CHINESE ? MODE_ENGLISH : MODE_CHINESE;
                mPreviousMode = mInputMode;
                break;
            case PinyinIMEBase.KEYCODE_SYMBOL:
            case USERDEF_KEYCODE_SYM1:
                enterTemporaryMode(MODE_SYMBOL1);
                break;
            case USERDEF_KEYCODE_SYM2:
                enterTemporaryMode(MODE_SYMBOL2);
                break;
            case USERDEF_KEYCODE_SMILEY:
                enterTemporaryMode(MODE_SMILEY);
                break;
            case PinyinIMEBase.KEYCODE_RETURN:
                return requestBackToPreviousSkb();
            case USERDEF_KEYCODE_PHONE_SYM:
                // Only the toggle changes; the mode stays phone.
                mPhoneSymbols = !mPhoneSymbols;
                break;
            default:
                break;
        }
        return getIcon();
    }

    private void enterTemporaryMode(int mode) {
        // Chaining temporary keyboards keeps the first saved mode: Chinese, then SYM1, then SYM2
        // still returns to Chinese.
        if (!isTemporaryMode()) {
            mPreviousMode = mInputMode;
        }
        mInputMode = mode;
    }

    private boolean isTemporaryMode() {
        return mInputMode == MODE_SYMBOL1 || mInputMode == MODE_SYMBOL2 || mInputMode == MODE_SMILEY;
    }

    public int requestBackToPreviousSkb() {
        mInputMode = mPreviousMode;
        return getIcon();
    }

    private int getIcon() {
        // A temporary mode reports the icon of the mode it returns to; phone and number modes give
        // 0.
        switch (isTemporaryMode() ? mPreviousMode : mInputMode) {
            case MODE_CHINESE:
                return R.drawable.ime_pinyin;
            case MODE_ENGLISH:
            case MODE_URI:
            case MODE_EMAIL:
                return R.drawable.ime_en;
            default:
                return 0;
        }
    }

    /** The keyboard file of the current mode. */
    int getSkbLayout() {
        boolean bell = Environment.getInstance().getPinyinImeSkbState()
                == Environment.PinyinImeSkbState.Pinyin_IME_BELL;
        // Chinese uses the bell pad only in the bell keyboard state; English always uses QWERTY.
        boolean qwertyLayout = mInputMode == MODE_ENGLISH || (mInputMode == MODE_CHINESE && !bell);
        switch (mInputMode) {
            case MODE_SYMBOL1:
                return R.xml.skb_sym1;
            case MODE_SYMBOL2:
                return R.xml.skb_sym2;
            case MODE_SMILEY:
                return R.xml.skb_smiley;
            case MODE_PHONE:
                return R.xml.skb_phone;
            case MODE_NUMBER:
                return R.xml.skb_bell_number;
            case MODE_URI:
            case MODE_EMAIL:
                return R.xml.skb_uri;
            // Reached only by Chinese and English; landscape gets the three-row QWERTY.
            default:
                if (!qwertyLayout) {
                    return R.xml.skb_bellpad;
                }
                return Environment.getInstance().isLandscapeMode() ? R.xml.skb_qwerty_3_rows : R.xml.skb_qwerty;
        }
    }

    /** The toggle states the keyboard's keys take in the current mode. */
    int[] getToggleStates(Resources r, boolean shifted, boolean candidateMode, boolean composing) {
        // Room for five ids; the most any mode adds is four, e.g. Chinese in candidate mode plus
        // an Enter state.
        int[] ids = new int[5];
        int n = 0;
        switch (mInputMode) {
            case MODE_CHINESE:
                ids[n++] = R.string.toggle_cn;
                ids[n++] = R.string.toggle_row_cn;
                if (candidateMode) {
                    ids[n++] = R.string.toggle_cn_cand;
                }
                break;
            case MODE_ENGLISH:
                ids[n++] = shifted ? R.string.toggle_en_upper : R.string.toggle_en_lower;
                ids[n++] = R.string.toggle_row_en;
                break;
            case MODE_SYMBOL1:
                ids[n++] = R.string.toggle_en_sym1;
                break;
            case MODE_SYMBOL2:
                ids[n++] = R.string.toggle_en_sym2;
                break;
            case MODE_SMILEY:
                ids[n++] = R.string.toggle_smiley;
                break;
            case MODE_PHONE:
                if (mPhoneSymbols) {
                    ids[n++] = R.string.toggle_phone_sym;
                }
                break;
            case MODE_URI:
                ids[n++] = R.string.toggle_row_uri;
                ids[n++] = R.string.toggle_key_uri;
                break;
            case MODE_EMAIL:
                ids[n++] = R.string.toggle_row_emailaddress;
                ids[n++] = R.string.toggle_key_emailaddress;
                break;
            default:
                break;
        }
        // Other modes add the upper toggle when shifted; English chose its case above and Chinese
        // ignores shift.
        if (mInputMode != MODE_CHINESE && mInputMode != MODE_ENGLISH && shifted) {
            ids[n++] = R.string.toggle_en_upper;
        }
        // The Enter action shows only when nothing is being composed.
        if (mEnterState != 0 && !composing) {
            ids[n++] = mEnterState;
        }
        int[] states = new int[n];
        for (int i = 0; i < n; i++) {
            // Each id names a string resource holding a number, parsed into the state; the result
            // is trimmed to the n ids filled.
            states[i] = Integer.parseInt(r.getString(ids[i]));
        }
        return states;
    }
}

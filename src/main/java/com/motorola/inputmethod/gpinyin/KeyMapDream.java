package com.motorola.inputmethod.gpinyin;

import android.view.KeyEvent;

/**
 * Looks up the Chinese label for a key code from a packed table.
 */
public class KeyMapDream {

    /**
     * The label sits above the low 8 bits of each entry, so key codes must stay below 256. The
     * table index must equal the key code, for example index 29 holds KEYCODE_A. New entries must
     * keep that order.
     */
    private static final int SHIFT_FWCH = 8;

    // Each entry holds the Chinese label in the upper bits and the key code in the low byte.
    private static final int[] mKeyMap = {
    // 0 : Unknown
    KeyEvent.KEYCODE_UNKNOWN,
    // 1 : Soft left
    KeyEvent.KEYCODE_SOFT_LEFT,
    // 2 : Soft right
    KeyEvent.KEYCODE_SOFT_RIGHT,
    // 3 : Home
    KeyEvent.KEYCODE_HOME,
    // 4 : Back
    KeyEvent.KEYCODE_BACK,
    // 5 : Call
    KeyEvent.KEYCODE_CALL,
    // 6 : End call
    KeyEvent.KEYCODE_ENDCALL,
    // 7 : 0
    ((int) '\uFF09' << SHIFT_FWCH) + KeyEvent.KEYCODE_0,
    // 8 : 1
    ((int) '\uFF01' << SHIFT_FWCH) + KeyEvent.KEYCODE_1,
    // 9 : 2
    ((int) '\uFF20' << SHIFT_FWCH) + KeyEvent.KEYCODE_2,
    // 10 : 3
    ((int) '\uFF03' << SHIFT_FWCH) + KeyEvent.KEYCODE_3,
    // 11 : 4
    ((int) '\uFFE5' << SHIFT_FWCH) + KeyEvent.KEYCODE_4,
    // 12 : 5
    ((int) '\uFF05' << SHIFT_FWCH) + KeyEvent.KEYCODE_5,
    // 13 : 6
    ((int) '\u2026' << SHIFT_FWCH) + KeyEvent.KEYCODE_6,
    // 14 : 7
    ((int) '\uFF06' << SHIFT_FWCH) + KeyEvent.KEYCODE_7,
    // 15 : 8
    ((int) '\uFF0A' << SHIFT_FWCH) + KeyEvent.KEYCODE_8,
    // 16 : 9
    ((int) '\uFF08' << SHIFT_FWCH) + KeyEvent.KEYCODE_9,
    // 17 : *
    KeyEvent.KEYCODE_STAR,
    // 18 : #
    KeyEvent.KEYCODE_POUND,
    // 19 : DPAD up
    KeyEvent.KEYCODE_DPAD_UP,
    // 20 : DPAD down
    KeyEvent.KEYCODE_DPAD_DOWN,
    // 21 : DPAD left
    KeyEvent.KEYCODE_DPAD_LEFT,
    // 22 : DPAD right
    KeyEvent.KEYCODE_DPAD_RIGHT,
    // 23 : DPAD center
    KeyEvent.KEYCODE_DPAD_CENTER,
    // 24 : Volume up
    KeyEvent.KEYCODE_VOLUME_UP,
    // 25 : Volume down
    KeyEvent.KEYCODE_VOLUME_DOWN,
    // 26 : Power
    KeyEvent.KEYCODE_POWER,
    // 27 : Camera
    KeyEvent.KEYCODE_CAMERA,
    // 28 : Clear
    KeyEvent.KEYCODE_CLEAR,
    // 29 : A
    KeyEvent.KEYCODE_A,
    // 30 : B
    ((int) '\uFF3D' << SHIFT_FWCH) + KeyEvent.KEYCODE_B,
    // 31 : C
    ((int) '\u00A9' << SHIFT_FWCH) + KeyEvent.KEYCODE_C,
    // 32 : D
    ((int) '\u3001' << SHIFT_FWCH) + KeyEvent.KEYCODE_D,
    // 33 : E
    ((int) '_' << SHIFT_FWCH) + KeyEvent.KEYCODE_E,
    // 34 : F
    ((int) '\uFF5B' << SHIFT_FWCH) + KeyEvent.KEYCODE_F,
    // 35 : G
    ((int) '\uFF5D' << SHIFT_FWCH) + KeyEvent.KEYCODE_G,
    // 36 : H
    ((int) '\uFF1A' << SHIFT_FWCH) + KeyEvent.KEYCODE_H,
    // 37 : I
    ((int) '\uFF0D' << SHIFT_FWCH) + KeyEvent.KEYCODE_I,
    // 38 : J
    ((int) '\uFF1B' << SHIFT_FWCH) + KeyEvent.KEYCODE_J,
    // 39 : K
    ((int) '\u201C' << SHIFT_FWCH) + KeyEvent.KEYCODE_K,
    // 40 : L
    ((int) '\u2019' << SHIFT_FWCH) + KeyEvent.KEYCODE_L,
    // 41 : M
    ((int) '\u300B' << SHIFT_FWCH) + KeyEvent.KEYCODE_M,
    // 42 : N
    ((int) '\u300A' << SHIFT_FWCH) + KeyEvent.KEYCODE_N,
    // 43 : O
    ((int) '\uFF0B' << SHIFT_FWCH) + KeyEvent.KEYCODE_O,
    // 44 : P
    ((int) '\uFF1D' << SHIFT_FWCH) + KeyEvent.KEYCODE_P,
    // 45 : Q
    ((int) '\t' << SHIFT_FWCH) + KeyEvent.KEYCODE_Q,
    // 46 : R
    ((int) '\u00AE' << SHIFT_FWCH) + KeyEvent.KEYCODE_R,
    // 47 : S
    ((int) '\uFF5C' << SHIFT_FWCH) + KeyEvent.KEYCODE_S,
    // 48 : T
    ((int) '\u20AC' << SHIFT_FWCH) + KeyEvent.KEYCODE_T,
    // 49 : U
    ((int) '\u00D7' << SHIFT_FWCH) + KeyEvent.KEYCODE_U,
    // 50 : V
    ((int) '\uFF3B' << SHIFT_FWCH) + KeyEvent.KEYCODE_V,
    // 51 : W
    ((int) '\uFF40' << SHIFT_FWCH) + KeyEvent.KEYCODE_W,
    // 52 : X
    KeyEvent.KEYCODE_X,
    // 53 : Y
    ((int) '\u00F7' << SHIFT_FWCH) + KeyEvent.KEYCODE_Y,
    // 54 : Z
    KeyEvent.KEYCODE_Z,
    // 55 : Comma
    ((int) '\uFF1F' << SHIFT_FWCH) + KeyEvent.KEYCODE_COMMA,
    // 56 : Period
    ((int) '\uFF0F' << SHIFT_FWCH) + KeyEvent.KEYCODE_PERIOD,
    // 57 : Alt left
    KeyEvent.KEYCODE_ALT_LEFT,
    // 58 : Alt right
    KeyEvent.KEYCODE_ALT_RIGHT,
    // 59 : Shift left
    KeyEvent.KEYCODE_SHIFT_LEFT,
    // 60 : Shift right
    KeyEvent.KEYCODE_SHIFT_RIGHT,
    // 61 : Tab
    KeyEvent.KEYCODE_TAB,
    // 62 : Space
    KeyEvent.KEYCODE_SPACE,
    // 63 : Sym
    KeyEvent.KEYCODE_SYM,
    // 64 : Explorer
    KeyEvent.KEYCODE_EXPLORER,
    // 65 : Envelope
    KeyEvent.KEYCODE_ENVELOPE,
    // 66 : Enter
    KeyEvent.KEYCODE_ENTER,
    // 67 : Del
    KeyEvent.KEYCODE_DEL,
    // 68 : Grave
    KeyEvent.KEYCODE_GRAVE,
    // 69 : Minus
    KeyEvent.KEYCODE_MINUS,
    // 70 : Equals
    KeyEvent.KEYCODE_EQUALS,
    // 71 : Left bracket
    KeyEvent.KEYCODE_LEFT_BRACKET,
    // 72 : Right bracket
    KeyEvent.KEYCODE_RIGHT_BRACKET,
    // 73 : Backslash
    KeyEvent.KEYCODE_BACKSLASH,
    // 74 : Semicolon
    KeyEvent.KEYCODE_SEMICOLON,
    // 75 : Apostrophe
    KeyEvent.KEYCODE_APOSTROPHE,
    // 76 : Slash
    KeyEvent.KEYCODE_SLASH,
    // 77 : At
    ((int) '\uFF5E' << SHIFT_FWCH) + KeyEvent.KEYCODE_AT,
    // 78 : Num
    KeyEvent.KEYCODE_NUM,
    // 79 : Headset hook
    KeyEvent.KEYCODE_HEADSETHOOK,
    // 80 : Focus
    KeyEvent.KEYCODE_FOCUS,
    // 81 : Plus
    KeyEvent.KEYCODE_PLUS,
    // 82 : Menu
    KeyEvent.KEYCODE_MENU,
    // 83 : Notification
    KeyEvent.KEYCODE_NOTIFICATION,
    // 84 : Search
    KeyEvent.KEYCODE_SEARCH,
    };

    /**
     * Returns 0 for key codes of 0 or less, for those beyond the table or the platform maximum,
     * and for entries with no label, such as A, X and Z.
     */
    public static char getChineseLabel(final int keyCode) {
        char ch = 0;
        if (keyCode > 0 && keyCode < KeyEvent.getMaxKeyCode() && keyCode < mKeyMap.length) {
            // Checks that the table index matches the stored key code. It only runs when
            // assertions are enabled.
            assert (mKeyMap[keyCode] & 0xFF) == keyCode;
            // For example, a label of 0xFF09 with KEYCODE_0 (7) is stored as 0xFF0907. Shifting
            // right by 8 gives back 0xFF09, and masking with 0xFF gives 7. Labels fit in 16 bits,
            // so entries stay positive and the shift is exact.
            ch = (char) (mKeyMap[keyCode] >> SHIFT_FWCH);
        }
        return ch;
    }
}

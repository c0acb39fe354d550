/*
 * Keeps the keyboard layout state in one static int made of bit fields: 0xf000 for symbol modes,
 * 0xf00 for the keyboard type, 0xff for format bits, and 0xf0000 for extra bits kept by one type.
 * setInputKeyboard and switchSymbolKeyboard change these fields, and getInputKeyboard resolves
 * them into one id that most of the queries and getHighlightStateKey read. The remaining static
 * fields are separate flags with plain getters and setters. Because all state is static, every
 * caller shares one mode.
 */
package com.motorola.inputmethod.gpinyin;

public class InputMode {
    private static int mKeyboardStateId;
    private static String mChineseInputName;
    private static boolean mSwitchLater = false;
    private static boolean mIsCandybar = false;
    private static boolean mItapStatus = true;
    
    public static void enableSwitchFlag() {
        mSwitchLater = true;
    }
    
    public static void disableSwitchFlag() {
        mSwitchLater = false;
    }
    
    public static boolean isSwitchLater() {
        return mSwitchLater;
    }
    
    public static boolean isSymbolShifted() {
        // The 0xf000 mask does not change the result; only bit 0x4000 is tested.
        return ((mKeyboardStateId & 0xf000 & 0x4000) != 0);
    }
    
    public static boolean isBellItap() {
        // Tests the low 12 bits directly, so symbol mode is ignored here, unlike isItapMode: state
        // 0x4201 gives true here, but isItapMode gives false because it resolves to 16384.
        return (mKeyboardStateId & 0xfff) == 513;
    }
    
    public static void setCandybar() {
        mIsCandybar = true;
    }
    
    public static boolean isCandybar() {
        return mIsCandybar;
    }
    
    /*
     * Symbol states live in bits 0xf000. The pressed key toggles its symbol bit;
     * 0x8000 has priority over the other symbol bits when the keyboard is resolved.
     */
    public static int switchSymbolKeyboard(final int key) {
        // Example: from state 0x0201, key -1 sets 0x4000 and returns 16384; key -199 then sets
        // 0x8000 and returns 36864, because 0x8000 wins. Any other key targets 0 and leaves the
        // state unchanged.
        int targetKeybaord = 0;
        switch(key) {
            case -2003:
                targetKeybaord = 0x2000;
                // Clears 0x8000 before 0x2000 is toggled, so this key also leaves the priority
                // symbol mode.
                mKeyboardStateId  &= ~0x8000;
                break;
            case -199:
                targetKeybaord = 0x8000;
                break;
            case -1:
                targetKeybaord = 0x4000;
                break;
            default: 
                break;
        }
        if ((mKeyboardStateId & targetKeybaord) != 0) {
            mKeyboardStateId  &= ~targetKeybaord;
        } else { 
            mKeyboardStateId  |= targetKeybaord;
        }
            
        return getInputKeyboard();
    }

    /*
     * An id with keyboard type bits (0xf00) replaces the whole state.
     * A symbol keyboard id only replaces the symbol bits, activating symbol mode.
     */
    public static boolean setInputKeyboard(int keysetId) {
        boolean success = false;
        
        // Accepts ids from 0 to 1048574; an id with neither type nor symbol bits, such as 0x00ff,
        // returns false and changes nothing.
        if (isValidKeyboard(keysetId)) {
            if((keysetId & 0xf00) != 0) { // actual keyboard
                mKeyboardStateId = keysetId;
                success = true;
            } else if(isSymbolKeyboard(keysetId)) { // activate symbol mode
                mKeyboardStateId  &= ~0xf000;
                mKeyboardStateId  |= keysetId;
                success = true;
            } 
        }
        
        return success;
    }
    
    public static boolean isSymbolKeyboard(int keysetId) {
        return ((keysetId  & 0xf000) != 0);
    }
    
    public static boolean isValidKeyboard(int keysetId) {
        return (keysetId  > -1) && (keysetId  < 1048575);
    }

    /*
     * Returns either the keyboard type with its format bits, or the active symbol mode
     */
    public static int getInputKeyboard() {
        int keyboardId;
        
        // Symbol bits take precedence over the keyboard type whenever any are set.
        if (isSymbolKeyboard(mKeyboardStateId)) {
            keyboardId = (mKeyboardStateId & 0xf000);
            
            if ((keyboardId & 0x8000) != 0) {
                keyboardId = 36864;
            }
        } else {
            keyboardId = (mKeyboardStateId & 0xf00);
            // Only type 512 keeps its low 8 bits (state 0x0202 resolves to 514) and only 2048
            // keeps bits 0xf0000; others, such as 0x0150, resolve to their type alone, here 256.
            if(keyboardId == 512) {
                keyboardId |= (mKeyboardStateId & 0xff); 
            } else if (keyboardId == 2048) {
                keyboardId |= (mKeyboardStateId & 0xf0000);
            }
        }
        
        return keyboardId;
    }
    
    public static int getReturnKeyboard() {
        return (mKeyboardStateId & 0xf00);  // this call doesn't know symbol mode 
    }
    
    public static boolean isItapMode() {
        return (getInputKeyboard() == 513);
    }
    
    public static boolean isPinyinQwerty() {
        return (getInputKeyboard() == 256);
    }
    
    public static boolean isPinyinBell() {
        return (getInputKeyboard() == 512);
    }
    
    public static int getHighlightStateKey() {
        // -65535 is returned when the resolved id matches no case, which includes every symbol
        // mode.
        int keyCode = -65535;
        
        switch (getInputKeyboard()) {
            case 513:
            case 514:
                keyCode = -32;
                break;
            case 512:
                keyCode = -31;
                break;
            case 516:
                keyCode = -34;
                break;
            case 656:
            case 672:
            case 688: 
            case 704:
                keyCode = -35;
                break;
            default:
                break;
        }
        
        return keyCode;
    }
    
    public static String getActivatedChineseInputName() {
        return mChineseInputName;
    }
    
    public static void setActivatedChineseInputName(String name) {
        mChineseInputName = name;
    }
    
    public static void setItapStatus (boolean itapStatus) {
        mItapStatus = itapStatus;
    }
    
    public static boolean getItapStatus() {
        return mItapStatus;
    }
}

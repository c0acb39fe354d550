package com.motorola.inputmethod.gpinyin;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * One key of a soft keyboard. A positive code is an Android key code, a negative code is one of the
 * IME's own keys, and code 0 commits the label. A key may have toggle states: the keyboard's active
 * state ids pick the one in use, which replaces the code, label and icon.
 */
public class SoftKey {
    /** One toggle state: the state id (a toggle_* string) and what the key does in it. */
    static class ToggleState {
        int mStateId;
        int mKeyCode;
        String mKeyLabel;
        int mKeyLabelRes;
        Drawable mKeyIcon;
    }

    int mKeyCode;
    String mKeyLabel;
    int mKeyLabelRes;
    Drawable mKeyIcon;
    Drawable mKeyIconPopup;
    boolean mRepeat;
    boolean mFunctionKey;
    boolean mUpperCase;

    // Position as fractions of the keyboard, and in pixels once the keyboard is sized.
    float mLeftF;
    float mTopF;
    float mRightF;
    float mBottomF;
    final Rect mBounds = new Rect();

    final List<ToggleState> mToggleStates = new ArrayList<ToggleState>();
    ToggleState mActiveState;

    SoftKey copy() {
        SoftKey k = new SoftKey();
        k.mKeyCode = mKeyCode;
        k.mKeyLabel = mKeyLabel;
        k.mKeyLabelRes = mKeyLabelRes;
        k.mKeyIcon = mKeyIcon;
        k.mKeyIconPopup = mKeyIconPopup;
        k.mRepeat = mRepeat;
        k.mFunctionKey = mFunctionKey;
        k.mToggleStates.addAll(mToggleStates);
        return k;
    }

    /** Picks the first toggle state whose id is active, or none. */
    void enableToggleStates(int[] stateIds) {
        mActiveState = null;
        for (ToggleState s : mToggleStates) {
            for (int id : stateIds) {
                if (s.mStateId == id) {
                    mActiveState = s;
                    return;
                }
            }
        }
    }

    public int getKeyCode() {
        return mActiveState != null ? mActiveState.mKeyCode : mKeyCode;
    }

    public String getKeyLabel(Context context) {
        String label = mKeyLabel;
        int res = mKeyLabelRes;
        if (mActiveState != null) {
            label = mActiveState.mKeyLabel;
            res = mActiveState.mKeyLabelRes;
        }
        if (res != 0) {
            label = context.getString(res);
        }
        return mUpperCase && label != null && label.length() == 1 ? label.toUpperCase() : label;
    }

    public Drawable getKeyIcon() {
        return mActiveState != null && mActiveState.mKeyIcon != null ? mActiveState.mKeyIcon : mKeyIcon;
    }

    public boolean isKeyCodeKey() {
        return getKeyCode() > 0;
    }

    public boolean isUserDefKey() {
        return getKeyCode() < 0;
    }

    public boolean isUniStrKey() {
        return getKeyCode() == 0 && (mKeyLabel != null || mKeyLabelRes != 0 || mActiveState != null);
    }
}

package com.motorola.inputmethod.gpinyin;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * A soft keyboard loaded from an skb_* file: its keys laid out in rows as fractions of the keyboard,
 * sized in pixels by setSkbCoreSize. A sticky keyboard stays after a key; another one returns to the
 * previous keyboard.
 */
public class SoftKeyboard {
    final int mCacheId;
    final int mXmlId;
    boolean mSticky = true;
    Drawable mSkbBg;
    Drawable mKeyBg;
    Drawable mKeyHlBg;
    Drawable mFunctionKeyBg;
    Drawable mFunctionKeyHlBg;
    final List<SoftKey> mKeys = new ArrayList<SoftKey>();
    private int mWidth;
    private int mHeight;
    private boolean mUpperCase;

    SoftKeyboard(int cacheId, int xmlId) {
        mCacheId = cacheId;
        mXmlId = xmlId;
    }

    public int getCacheId() {
        return mCacheId;
    }

    public boolean isSticky() {
        return mSticky;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public List<SoftKey> getKeys() {
        return mKeys;
    }

    public void setSkbCoreSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        for (SoftKey k : mKeys) {
            k.mBounds.set(Math.round(k.mLeftF * width), Math.round(k.mTopF * height),
                    Math.round(k.mRightF * width), Math.round(k.mBottomF * height));
        }
    }

    public void enableToggleStates(int[] stateIds) {
        for (SoftKey k : mKeys) {
            k.enableToggleStates(stateIds);
        }
    }

    /** Letter keys show and send their capitals while the keyboard is shifted. */
    public void setUpperCase(boolean upperCase) {
        mUpperCase = upperCase;
        for (SoftKey k : mKeys) {
            k.mUpperCase = upperCase;
        }
    }

    public boolean isUpperCase() {
        return mUpperCase;
    }

    /** The key under the point; a point between keys goes to the nearest key in its row. */
    public SoftKey mapToKey(int x, int y) {
        SoftKey nearest = null;
        int best = Integer.MAX_VALUE;
        for (SoftKey k : mKeys) {
            if (k.mBounds.contains(x, y)) {
                return k;
            }
            if (y >= k.mBounds.top && y < k.mBounds.bottom) {
                int d = Math.min(Math.abs(x - k.mBounds.left), Math.abs(x - k.mBounds.right));
                if (d < best) {
                    best = d;
                    nearest = k;
                }
            }
        }
        return nearest;
    }

    public SoftKey findKey(int keyCode) {
        for (SoftKey k : mKeys) {
            if (k.getKeyCode() == keyCode) {
                return k;
            }
        }
        return null;
    }
}

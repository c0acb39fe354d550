/*
 * Draws the current SoftKeyboard at its pixel size. It draws the keyboard background, then each
 * key's background, icon and label. The pressed key and the hint key both get the highlighted
 * background and label colour. SkbContainer sets the keyboard, pressed key and hint key, and each
 * setter invalidates the view so the next draw shows the change. Mapping a point to a key is left
 * to the keyboard's mapToKey.
 */
package com.motorola.inputmethod.gpinyin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a soft keyboard: each key's background, icon and label, the pressed key and the hinted key
 * highlighted.
 */
public class SoftKeyboardView extends View {
    private SoftKeyboard mSoftKeyboard;
    private SoftKey mPressedKey;
    private SoftKey mHintKey;
    private final Paint mPaint = new Paint();

    public SoftKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setAntiAlias(true);
    }

    public void setSoftKeyboard(SoftKeyboard skb) {
        mSoftKeyboard = skb;
        // Pressed and hint keys belong to the old keyboard, so they are dropped.
        mPressedKey = null;
        mHintKey = null;
        // A layout pass is needed because the measured size comes from the keyboard.
        requestLayout();
        invalidate();
    }

    public SoftKeyboard getSoftKeyboard() {
        return mSoftKeyboard;
    }

    public SoftKey getKey(int x, int y) {
        return mSoftKeyboard == null ? null : mSoftKeyboard.mapToKey(x, y);
    }

    public void setPressedKey(SoftKey key) {
        mPressedKey = key;
        invalidate();
    }

    public SoftKey getPressedKey() {
        return mPressedKey;
    }

    public void setHintKey(SoftKey key) {
        mHintKey = key;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mSoftKeyboard == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // The measure specs are ignored; the size is the one given to setSkbCoreSize.
        setMeasuredDimension(mSoftKeyboard.getWidth(), mSoftKeyboard.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mSoftKeyboard == null) {
            return;
        }
        if (mSoftKeyboard.mSkbBg != null) {
            mSoftKeyboard.mSkbBg.setBounds(0, 0, getWidth(), getHeight());
            mSoftKeyboard.mSkbBg.draw(canvas);
        }
        Environment env = Environment.getInstance();
        for (SoftKey k : mSoftKeyboard.getKeys()) {
            boolean hl = k == mPressedKey || k == mHintKey;
            Drawable bg = k.mFunctionKey ? (hl ? mSoftKeyboard.mFunctionKeyHlBg : mSoftKeyboard.mFunctionKeyBg)
                    : (hl ? mSoftKeyboard.mKeyHlBg : mSoftKeyboard.mKeyBg);
            Rect r = k.mBounds;
            if (bg != null) {
                // Inset by one pixel on each side, leaving a gap between adjacent keys.
                bg.setBounds(r.left + 1, r.top + 1, r.right - 1, r.bottom - 1);
                bg.draw(canvas);
            }
            Drawable icon = k.getKeyIcon();
            if (icon != null) {
                // Width and height are each capped to the key and centred, so an oversized icon
                // can lose its aspect ratio.
                int w = Math.min(icon.getIntrinsicWidth(), r.width());
                int h = Math.min(icon.getIntrinsicHeight(), r.height());
                int left = r.centerX() - w / 2;
                int top = r.centerY() - h / 2;
                icon.setBounds(left, top, left + w, top + h);
                icon.draw(canvas);
            }
            String label = k.getKeyLabel(getContext());
            if (label != null) {
                // Function keys and labels of more than one character use the other size; a size
                // of zero or less falls back to half the key height.
                int size = env.getKeyTextSize(k.mFunctionKey || label.length() > 1);
                mPaint.setTextSize(size > 0 ? size : r.height() / 2);
                // A label wider than its key is drawn smaller to fit.
                float fit = (r.width() - 4) / mPaint.measureText(label);
                if (fit < 1) {
                    mPaint.setTextSize(mPaint.getTextSize() * fit);
                }
                mPaint.setColor(getResources().getColor(hl ? R.color.label_color_hl0 : R.color.label_color, null));
                float x = r.centerX() - mPaint.measureText(label) / 2;
                // Ascent is negative, so subtracting half of ascent plus descent puts the text's
                // middle on the key centre, before the environment's offset is added.
                float y = r.centerY() - (mPaint.ascent() + mPaint.descent()) / 2 + env.getLabelYOffset();
                canvas.drawText(label, x, y, mPaint);
            }
        }
    }
}

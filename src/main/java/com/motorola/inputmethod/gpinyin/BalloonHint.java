package com.motorola.inputmethod.gpinyin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * A small popup over a key, a candidate or an indicator cell that shows a label. It is shown, moved
 * and dismissed after a delay, so a quick sequence of touches can cancel what is pending.
 */
public class BalloonHint extends PopupWindow {
    private final View mParent;
    private final int mMeasureSpecMode;
    private final BalloonView mBalloonView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mPending;

    private static class BalloonView extends View {
        String mLabel = "";
        final Paint mPaint = new Paint();

        BalloonView(Context context) {
            super(context);
            mPaint.setAntiAlias(true);
            setBackgroundResource(R.drawable.balloon_bg);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float x = (getWidth() - mPaint.measureText(mLabel)) / 2;
            float y = (getHeight() - mPaint.ascent() - mPaint.descent()) / 2;
            canvas.drawText(mLabel, x, y, mPaint);
        }
    }

    public BalloonHint(Context context, View parent, int measureSpecMode) {
        super(context);
        mParent = parent;
        mMeasureSpecMode = measureSpecMode;
        mBalloonView = new BalloonView(context);
        setContentView(mBalloonView);
        setBackgroundDrawable(null);
        setClippingEnabled(false);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        setTouchable(false);
    }

    /**
     * The label and its look. A width of 0 or less, or one too narrow for the label when the
     * measure mode is UNSPECIFIED, is measured from the label.
     */
    public void setBalloonConfig(String label, int fontSize, boolean bold, int color, int width, int height) {
        Paint p = mBalloonView.mPaint;
        mBalloonView.mLabel = label == null ? "" : label;
        p.setTextSize(fontSize);
        p.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        p.setColor(color);
        int textWidth = (int) p.measureText(mBalloonView.mLabel) + fontSize;
        if (width <= 0 || (mMeasureSpecMode == View.MeasureSpec.UNSPECIFIED && width < textWidth)) {
            width = textWidth;
        }
        if (height <= 0) {
            height = fontSize * 2;
        }
        setWidth(width);
        setHeight(height);
        mBalloonView.invalidate();
    }

    /** Shows the balloon at a point of the parent's window after the delay. */
    public void delayedShow(long delay, int[] location) {
        final int x = location[0];
        final int y = location[1];
        schedule(delay, () -> {
            if (isShowing()) {
                update(x, y, -1, -1);
            } else if (mParent.getWindowToken() != null) {
                showAtLocation(mParent, Gravity.LEFT | Gravity.TOP, x, y);
            }
        });
    }

    /** Moves and resizes a showing balloon after the delay; -1 keeps a size. */
    public void delayedUpdate(long delay, int[] location, final int width, final int height) {
        final int x = location[0];
        final int y = location[1];
        schedule(delay, () -> {
            mBalloonView.invalidate();
            if (isShowing()) {
                update(x, y, width, height);
            }
        });
    }

    public void delayedDismiss(long delay) {
        schedule(delay, this::dismiss);
    }

    public void removeTimer() {
        if (mPending != null) {
            mHandler.removeCallbacks(mPending);
            mPending = null;
        }
    }

    private void schedule(long delay, Runnable r) {
        removeTimer();
        mPending = () -> {
            mPending = null;
            r.run();
        };
        if (delay <= 0) {
            mPending.run();
        } else {
            mHandler.postDelayed(mPending, delay);
        }
    }
}

/*
 * Draws the composition string in up to three colours, a typed-key prefix, an active part and an
 * idle rest, plus a cursor while editing. setDecodingInfo picks one of three statuses from the IME
 * state and the decoded length, and shownText and cursorPos read the DecodingInfo according to
 * that status. onMeasure sizes the view to the shown text, so a status or text change needs both
 * requestLayout and invalidate. moveCursor acts only in the two editing statuses.
 */
package com.motorola.inputmethod.gpinyin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.InputMethodService;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

/**
 * Shows the composition above the candidates: while choosing, the fixed Chinese and the spelled
 * pinyin; while editing, the raw string with a cursor that the pad keys move. On QWERTY the typed
 * keys are highlighted.
 */
public class ComposingView extends View {
    public enum ComposingStatus {
        SHOW_PINYIN, SHOW_STRING_LOWERCASE, EDIT_PINYIN,
    }

    PinyinIMEBase.DecodingInfo mDecInfo;
    private InputMethodService mService;
    private ComposingStatus mComposingStatus = ComposingStatus.SHOW_PINYIN;
    private String mHighlightKeys;
    private final Paint mPaint = new Paint();
    private final Drawable mBg;
    private final Drawable mHlBg;
    private final Drawable mCursor;
    /**
     * Fixed view height; the text size is 70% of it (40 px gives 28) and half of it is the inset
     * before the text.
     */
    private final int mHeight;

    public ComposingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setAntiAlias(true);
        mBg = getResources().getDrawable(R.drawable.composing_area_bg, null);
        mHlBg = getResources().getDrawable(R.drawable.composing_hl_bg, null);
        mCursor = getResources().getDrawable(R.drawable.composing_area_cursor, null);
        mHeight = getResources().getDimensionPixelSize(R.dimen.composing_height);
        mPaint.setTextSize(mHeight * 0.7f);
    }

    public void setService(InputMethodService service) {
        mService = service;
    }

    public void reset() {
        mComposingStatus = ComposingStatus.SHOW_PINYIN;
        mHighlightKeys = null;
    }

    /** Editing the raw string shows it as typed until anything decodes, then the pinyin. */
    public void setDecodingInfo(PinyinIMEBase.DecodingInfo decInfo, PinyinIMEBase.ImeState imeState) {
        mDecInfo = decInfo;
        // Any state other than STATE_INPUT is editing: the raw string until something decodes,
        // then the editable pinyin.
        if (imeState == PinyinIMEBase.ImeState.STATE_INPUT) {
            mComposingStatus = ComposingStatus.SHOW_PINYIN;
        } else if (decInfo.getSplStrDecodedLen() == 0) {
            mComposingStatus = ComposingStatus.SHOW_STRING_LOWERCASE;
        } else {
            mComposingStatus = ComposingStatus.EDIT_PINYIN;
        }
        requestLayout();
        invalidate();
    }

    public ComposingStatus getComposingStatus() {
        return mComposingStatus;
    }

    /** Pad left and right move the cursor while editing. */
    public boolean moveCursor(int keyCode) {
        // The pad keys are not consumed while choosing, so the caller can use them for something
        // else.
        if (mDecInfo == null || mComposingStatus == ComposingStatus.SHOW_PINYIN) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            mDecInfo.moveCursor(-1);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            mDecInfo.moveCursor(1);
        } else {
            return false;
        }
        invalidate();
        return true;
    }

    public void addHighlightKey(String keys) {
        mHighlightKeys = keys;
        invalidate();
    }

    public void setHighlightKeysNull() {
        mHighlightKeys = null;
        invalidate();
    }

    private String shownText() {
        if (mDecInfo == null) {
            return "";
        }
        switch (mComposingStatus) {
            case SHOW_STRING_LOWERCASE:
                return mDecInfo.getOrigianlSplStr().toString().toLowerCase();
            case EDIT_PINYIN:
                return mDecInfo.getComposingStr();
            default:
                return mDecInfo.getComposingStrForDisplay();
        }
    }

    private int cursorPos() {
        switch (mComposingStatus) {
            case SHOW_STRING_LOWERCASE:
                return mDecInfo.getCursorPos();
            case EDIT_PINYIN:
                return mDecInfo.getCursorPosInCmps();
            default:
                return -1;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Text width plus padding plus one height: half a height before the text and half after
        // it.
        int width = (int) mPaint.measureText(shownText()) + getPaddingLeft() + getPaddingRight() + mHeight;
        setMeasuredDimension(width, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mBg.setBounds(0, 0, getWidth(), getHeight());
        mBg.draw(canvas);
        String text = shownText();
        float x = getPaddingLeft() + mHeight / 2f;
        float y = (getHeight() - mPaint.ascent() - mPaint.descent()) / 2;
        // Typed keys on QWERTY: the part of the text they spell is highlighted.
        int hl = 0;
        if (mHighlightKeys != null) {
            // Counts leading characters on which the text and the typed keys agree, e.g. text
            // "nihao" with keys "nih" gives 3.
            while (hl < text.length() && hl < mHighlightKeys.length() && text.charAt(hl) == mHighlightKeys.charAt(hl)) {
                hl++;
            }
            mHlBg.setBounds((int) x, 0, (int) (x + mPaint.measureText(text, 0, hl)), getHeight());
            mHlBg.draw(canvas);
        }
        // Only in SHOW_PINYIN is the text split into an active part and an idle rest; editing
        // draws it all as active.
        int active = mComposingStatus == ComposingStatus.SHOW_PINYIN && mDecInfo != null
                ? Math.min(mDecInfo.getActiveCmpsDisplayLen(), text.length()) : text.length();
        mPaint.setColor(getResources().getColor(R.color.composing_color_hl, null));
        // Segments are [0, hl) in the highlight colour, [hl, active) normal and [max(hl, active),
        // end) idle. With the example above and active 5: "nih" highlighted, "ao" normal, nothing
        // idle.
        canvas.drawText(text, 0, hl, x, y, mPaint);
        float hlWidth = mPaint.measureText(text, 0, hl);
        mPaint.setColor(getResources().getColor(R.color.composing_color, null));
        if (active > hl) {
            canvas.drawText(text, hl, active, x + hlWidth, y, mPaint);
        }
        mPaint.setColor(getResources().getColor(R.color.composing_color_idle, null));
        int from = Math.max(hl, active);
        canvas.drawText(text, from, text.length(), x + mPaint.measureText(text, 0, from), y, mPaint);
        int cursor = cursorPos();
        // The cursor is drawn only inside the text; -1 in SHOW_PINYIN skips it. It is 2 px wide,
        // inset 2 px top and bottom.
        if (cursor >= 0 && cursor <= text.length()) {
            int cx = (int) (x + mPaint.measureText(text, 0, cursor));
            mCursor.setBounds(cx, 2, cx + 2, getHeight() - 2);
            mCursor.draw(canvas);
        }
    }
}

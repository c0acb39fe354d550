/*
 * Lays out one page of candidate strings side by side, each slot as wide as its text plus margins
 * but never narrower than a minimum, and draws, hit-tests and reports touches on them. Page ends
 * are found lazily: the first time a page is shown, fit counts how many items fit and the next
 * page's start is appended to a start list (the DecodingInfo's mPageStart, or mSymbolPageStart in
 * symbol mode), so a page's end is known only once it has been shown. setItems copies the page
 * into mItems and builds mItemRects, which onDraw, mapToItemInPage, calculatePosInItem and
 * showBalloon all read by the same slot index. Touches move the active slot and the balloon; on
 * release a candidate's absolute index, or a partial selection, goes to the listener.
 */
package com.motorola.inputmethod.gpinyin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * One page of candidates. The first time a page is shown it takes as many candidates as fit its
 * width and records where the next page starts in the DecodingInfo. A tap chooses a candidate; a
 * long press on a longer candidate chooses the part left of the finger. In symbol mode it pages
 * through R.string.bell_cn_symbols instead.
 */
public class CandidateView extends View {
    /**
     * Index of the page now in mItems; with the page start list it turns a slot index into an
     * absolute candidate index.
     */
    public int mPageNo;
    private PinyinIMEBase.DecodingInfo mDecInfo;
    private CandidatesContainer mContainer;
    private CandidateViewListener mListener;
    private BalloonHint mBalloonHint;
    private GestureDetector mGestureDetector;

    /**
     * Each character of this string is one symbol item.
     */
    private String mSymbols;
    /**
     * Start index of each symbol page in mSymbols; entry i + 1 is appended when page i is first
     * shown, so the list holds one more entry than the pages shown so far.
     */
    private final Vector<Integer> mSymbolPageStart = new Vector<Integer>();
    private boolean mSymbolMode;

    /**
     * Slot index of the active item, or -1 when the page is empty.
     */
    private int mActiveInPage;
    private boolean mEnableActiveHighlight = true;
    /**
     * One rect per item, left to right from x 0; the bottom is Integer.MAX_VALUE so a hit depends
     * only on x.
     */
    private final List<RectF> mItemRects = new ArrayList<RectF>();
    private final List<String> mItems = new ArrayList<String>();
    private final Paint mPaint = new Paint();
    private final float mItemMargin;
    private final float mMinItemWidth;
    private final Drawable mBgDrawable;
    private final Drawable mActiveDrawable;
    /**
     * Slot under the finger at down or the last move; a release only chooses if it ends on this
     * same slot.
     */
    private int mTouchedItem = -1;
    /**
     * Set once the gesture detector consumes an event of this touch, which keeps the release from
     * choosing.
     */
    private boolean mGestureOn;
    private final int[] mLocation = new int[2];

    public CandidateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setAntiAlias(true);
        mItemMargin = getResources().getDimension(R.dimen.candidate_margin_left_right);
        mMinItemWidth = getResources().getDimension(R.dimen.min_candidate_item_width);
        mBgDrawable = getResources().getDrawable(R.drawable.candidates_area_bg, null);
        mActiveDrawable = getResources().getDrawable(R.drawable.candidate_hl_bg, null);
    }

    void initialize(CandidatesContainer container, CandidateViewListener listener, BalloonHint balloonHint,
            GestureDetector gestureDetector) {
        mContainer = container;
        mListener = listener;
        mBalloonHint = balloonHint;
        mGestureDetector = gestureDetector;
    }

    public PinyinIMEBase.DecodingInfo getDecodingInfo() {
        return mDecInfo;
    }

    public BalloonHint getBalloonHint() {
        return mBalloonHint;
    }

    private float textSize() {
        // 45% of the candidate height, e.g. 80 px gives 36 px; the resource size is used while
        // that height is not yet known.
        int h = Environment.getInstance().getHeightForCandidates();
        return h > 0 ? h * 0.45f : getResources().getDimension(R.dimen.candidate_text_size_ratio_1);
    }

    private float pageWidth() {
        // Before layout the width is 0, so the page is estimated as the screen width less two
        // arrow buttons.
        if (getWidth() > 0) {
            return getWidth();
        }
        return Environment.getInstance().getScreenWidth()
                - 2 * getResources().getDimension(R.dimen.candidate_arrow_width);
    }

    private float itemWidth(String s) {
        // The paint's text size must already be set; fit, setItems and calculatePosInItem set it
        // first. E.g. 30 px of text with margins of 8 gives 46, raised to the minimum if that is
        // larger.
        return Math.max(mPaint.measureText(s) + 2 * mItemMargin, mMinItemWidth);
    }

    /** How many items from start fit on a page; at least one. */
    private int fit(List<String> list, int start) {
        mPaint.setTextSize(textSize());
        float left = pageWidth();
        int n = 0;
        while (start + n < list.size()) {
            left -= itemWidth(list.get(start + n));
            // The first item is taken even if it is wider than the page, so a page is never empty
            // and paging always advances. E.g. page 300 wide, items 120 each: left goes 180, 60,
            // -60, so n is 2.
            if (left < 0 && n > 0) {
                break;
            }
            n++;
        }
        return n;
    }

    /** Shows a page of the decoding candidates; false when there is no such page. */
    boolean showPage(PinyinIMEBase.DecodingInfo decInfo, int pageNo, int activeInPage, boolean highlight) {
        // Cleared before the page test, so even a missing page leaves the view out of symbol mode.
        mSymbolMode = false;
        mDecInfo = decInfo;
        if (!decInfo.preparePage(pageNo)) {
            // With no such page the view shows nothing and the active slot becomes -1.
            setItems(new ArrayList<String>(), pageNo, -1, highlight);
            return false;
        }
        int start = decInfo.mPageStart.get(pageNo);
        // On the first visit fit counts the items from start and the page's end is appended, so
        // get(pageNo + 1) below exists.
        if (!decInfo.pageReady(pageNo)) {
            decInfo.mPageStart.add(start + fit(decInfo.mCandidatesList, start));
        }
        int end = decInfo.mPageStart.get(pageNo + 1);
        setItems(decInfo.mCandidatesList.subList(start, end), pageNo, activeInPage, highlight);
        return true;
    }

    /** Enters symbol mode on its first page. */
    void showSymbols(String symbols) {
        mSymbols = symbols;
        mSymbolPageStart.clear();
        mSymbolPageStart.add(0);
        showSymbolPage(0, 0);
    }

    boolean showSymbolPage(int pageNo, int activeInPage) {
        List<String> all = symbolList();
        // Refuses pages not reached yet and a page whose start lies past the last symbol, which is
        // how paging stops after the final page.
        if (pageNo < 0 || pageNo >= mSymbolPageStart.size() || mSymbolPageStart.get(pageNo) >= all.size()) {
            return false;
        }
        mSymbolMode = true;
        int start = mSymbolPageStart.get(pageNo);
        // Only the newest page appends its end; pages already shown reuse the stored one.
        if (mSymbolPageStart.size() == pageNo + 1) {
            mSymbolPageStart.add(start + fit(all, start));
        }
        setItems(all.subList(start, mSymbolPageStart.get(pageNo + 1)), pageNo, activeInPage, true);
        return true;
    }

    boolean isSymbolMode() {
        return mSymbolMode;
    }

    /** Whether a symbol page exists; the next page is known once this one was shown. */
    boolean hasSymbolPage(int pageNo) {
        // The same test as the guard in showSymbolPage, without showing anything.
        return pageNo >= 0 && pageNo < mSymbolPageStart.size() && mSymbolPageStart.get(pageNo) < mSymbols.length();
    }

    private List<String> symbolList() {
        // Rebuilt on each call, one single-character string per char of mSymbols.
        List<String> all = new ArrayList<String>();
        for (int i = 0; i < mSymbols.length(); i++) {
            all.add(mSymbols.substring(i, i + 1));
        }
        return all;
    }

    private void setItems(List<String> items, int pageNo, int activeInPage, boolean highlight) {
        mItems.clear();
        mItems.addAll(items);
        mPageNo = pageNo;
        // Clamps the request to the last slot, so Integer.MAX_VALUE from paging backward lands on
        // the final item (5 items give 4); an empty page gives -1.
        mActiveInPage = Math.min(activeInPage, items.size() - 1);
        mEnableActiveHighlight = highlight;
        mPaint.setTextSize(textSize());
        mItemRects.clear();
        float x = 0;
        for (String s : mItems) {
            float w = itemWidth(s);
            mItemRects.add(new RectF(x, 0, x + w, Integer.MAX_VALUE));
            x += w;
        }
        invalidate();
    }

    int getPageSize() {
        return mItems.size();
    }

    int getActiveInPage() {
        return mActiveInPage;
    }

    void setActiveInPage(int activeInPage) {
        mActiveInPage = activeInPage;
        invalidate();
    }

    boolean isActiveHighlighted() {
        return mEnableActiveHighlight;
    }

    void enableActiveHighlight(boolean enable) {
        mEnableActiveHighlight = enable;
        invalidate();
    }

    public String getActivatedSymbol() {
        // Empty outside symbol mode or when no slot is active.
        return mSymbolMode && mActiveInPage >= 0 ? mItems.get(mActiveInPage) : "";
    }

    public int mapToItemInPage(int x, int y) {
        for (int i = 0; i < mItemRects.size(); i++) {
            // Only x is tested; the right edge is exclusive so neighbouring slots never both
            // match, and a point past the last slot gives -1.
            if (mItemRects.get(i).left <= x && x < mItemRects.get(i).right) {
                return i;
            }
        }
        return -1;
    }

    /** How many characters of the item lie left of x; at least one. */
    public int calculatePosInItem(String item, int x, int itemInPage) {
        mPaint.setTextSize(textSize());
        RectF r = mItemRects.get(itemInPage);
        // The text is centred in its slot as onDraw draws it.
        float textLeft = r.left + (r.width() - mPaint.measureText(item)) / 2;
        int pos = 1;
        // Grows the prefix while its right end lies left of x. E.g. 10 px per char, textLeft 20, x
        // 35: pos 1 ends at 30, so pos becomes 2; that ends at 40, so 2 is returned. At most the
        // item's length.
        while (pos < item.length() && textLeft + mPaint.measureText(item, 0, pos) < x) {
            pos++;
        }
        return pos;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mBgDrawable.setBounds(0, 0, getWidth(), getHeight());
        mBgDrawable.draw(canvas);
        // In symbol mode only the background is drawn until the container reports symbols shown.
        if (mSymbolMode && !mContainer.isSymbolShown()) {
            return;
        }
        mPaint.setTextSize(textSize());
        float y = (getHeight() - mPaint.ascent() - mPaint.descent()) / 2;
        for (int i = 0; i < mItems.size(); i++) {
            RectF r = mItemRects.get(i);
            boolean active = i == mActiveInPage && mEnableActiveHighlight;
            if (active) {
                mActiveDrawable.setBounds((int) r.left, 0, (int) r.right, getHeight());
                mActiveDrawable.draw(canvas);
            }
            // The active colour wins; otherwise the first candidate of the first decoding page
            // gets the recommended colour.
            int color = active ? R.color.active_candidate_color
                    : (!mSymbolMode && mPageNo == 0 && i == 0) ? R.color.recommended_candidate_color
                    : R.color.candidate_color;
            mPaint.setColor(getResources().getColor(color, null));
            String s = mItems.get(i);
            canvas.drawText(s, r.left + (r.width() - mPaint.measureText(s)) / 2, y, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // The detector sees each event first; once it consumes one, the balloon is hidden at once
        // and the event is not treated as a tap.
        if (mGestureDetector != null && mGestureDetector.onTouchEvent(me)) {
            mGestureOn = true;
            mBalloonHint.delayedDismiss(0);
            return true;
        }
        int x = (int) me.getX();
        int y = (int) me.getY();
        int item = mapToItemInPage(x, y);
        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mGestureOn = false;
                mTouchedItem = item;
                if (item >= 0) {
                    setActiveInPage(item);
                    showBalloon(item);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (item >= 0 && item != mTouchedItem) {
                    mTouchedItem = item;
                    setActiveInPage(item);
                    showBalloon(item);
                }
                return true;
            case MotionEvent.ACTION_UP:
                mBalloonHint.delayedDismiss(0);
                // A release chooses only on the slot last recorded, outside a gesture and symbol
                // mode, and with a listener set.
                if (item < 0 || item != mTouchedItem || mGestureOn || mSymbolMode || mListener == null) {
                    return true;
                }
                // Long press is measured from the down time to this release, against the system
                // long-press timeout.
                boolean longPress = me.getEventTime() - me.getDownTime() >= ViewConfiguration.getLongPressTimeout();
                if (longPress && mItems.get(item).length() > 1) {
                    mListener.onPartialSelection(x, y);
                } else {
                    // Absolute index is the page start plus the slot, e.g. page start 12 and slot
                    // 3 give 15.
                    mListener.onClickChoice(mDecInfo.mPageStart.get(mPageNo) + item);
                }
                return true;
            default:
                // Cancel and any other action also hide the balloon.
                mBalloonHint.delayedDismiss(0);
                return true;
        }
    }

    private void showBalloon(int item) {
        if (mBalloonHint == null) {
            return;
        }
        RectF r = mItemRects.get(item);
        int width = (int) getResources().getDimension(R.dimen.candidate_balloon_width);
        int height = (int) getResources().getDimension(R.dimen.candidate_balloon_hieght);
        mBalloonHint.setBalloonConfig(mItems.get(item),
                (int) getResources().getDimension(R.dimen.candidate_balloon_text_size), true,
                getResources().getColor(R.color.balloon_color, null), width, height);
        getLocationInWindow(mLocation);
        // Window coordinates: the balloon is centred over the slot and sits its own height above
        // the view's top. E.g. view at x 40, slot centre 100, width 60 gives x 110.
        mLocation[0] += (int) r.centerX() - width / 2;
        mLocation[1] -= height;
        mBalloonHint.delayedShow(0, mLocation);
    }
}

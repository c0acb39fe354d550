/*
 * Draws one page of lowercase pinyin suggestions as touchable cells: a single column in portrait,
 * or a two-by-two grid in landscape. It highlights the cell under the finger and shows a balloon
 * hint next to it. setSuggestions resets paging and the parent SkbContainer's arrow buttons, and
 * showPage moves the page start index. Every onDraw rebuilds mCandRects, which mapToItemInPage
 * then uses for hit testing in onTouchEventReal. setSkbContainer and setBalloonHint must be called
 * before suggestions or touches arrive, because those paths use both objects without a null check.
 */
package com.motorola.inputmethod.gpinyin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import java.util.List;
import java.util.Vector;

public class PinyinIndicatorView extends View {
    // constants
    static private final String TAG = "PinyinIndicator";

    private static final int ITEM_COUNT_PER_PAGE_PORT = 3;

    /**
     * Matches the two-by-two grid laid out in drawLandscapeMode.
     */
    private static final int ITEM_COUNT_PER_PAGE_LAND = 4;

    /**
     * Passed to ImageButton.setAlpha: 255 draws an enabled arrow fully opaque, and 64 fades a
     * disabled one.
     */
    private static int ARROW_ALPHA_ENABLED = 255;

    private static int ARROW_ALPHA_DISABLED = 64;

    // configurable

    private int mActiveCandidateColor;

    /**
     * Read again from Environment at every draw; the paging math and the clicked-item index both
     * depend on it.
     */
    private int mItemCountPerPage;

    private int mBalloonColor;

    private float mUpDownBtnHeight;

    private float mCandidatesMargin;

    private float mCandidateWidth;

    private float mCandidateHeight;

    private float mIndicatorViewWidth;

    private float mIndicatorViewHeight;

    private float mLandBalloonXOffset;

    private float mRecommendFontSize;

    private Drawable mActiveCellDrawable;

    private Drawable mCellDrawable;

    private Drawable mSeparatorDrawable;

    private float mBalloonWidth;

    private float mBalloonHeight;

    private float mBalloonXOffset;

    private float mBalloonYOffset;

    private float mTextMargin;

    private Paint mCandidatesPaint;

    private int mImeCandidateColor;

    private int mNormalCandidateColor;

    /**
     * Last string shown in the balloon during a drag, so ACTION_MOVE redraws the balloon only when
     * the finger reaches a different string; it is reset to "" when the finger leaves the cells.
     */
    private String mOldSelectedStr;

    public List<String> mSuggestions;

    // runtime

    private int mCurrentStartIndex;

    /**
     * Index within the page of the cell under the finger, or -1 when the touch is on no cell.
     */
    private int mCurrentItemInPage;

    // active candidate index in the active page. DEFAULT_VALUE :-1
    private int mActiveCandInPage;

    private boolean mEnableActiveHighlight;

    // arrow ImageButtons are disabled or not according to current page number.
    private int mPageTotalCount;

    /**
     * Reused for every highlight so drawing allocates no new rectangle for it.
     */
    private RectF mActiveCellRect;

    /**
     * Hit rectangles of the cells drawn in the last pass, indexed by position in the page; the
     * last page may hold fewer entries.
     */
    private Vector<RectF> mCandRects;

    private BalloonHint mBalloonHint;

    private SkbContainer mParentSkbContainer;

    /**
     * Screen position, x then y, handed to the balloon; filled in by showBalloon.
     */
    private int[] mHintPositionToInputView = new int[2];

    /**
     * Scratch buffer for getLocationOnScreen.
     */
    private int[] mLocationTmp = new int[2];

    public PinyinIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Resources are loaded before the paint is built because the paint's text size comes from
        // mRecommendFontSize.
        initializeResource(context.getResources());
        mParentSkbContainer = null;
        mActiveCandInPage = -1;
        mEnableActiveHighlight = true;
        mPageTotalCount = 0;
        mCurrentItemInPage = 0;
        mCurrentStartIndex = 0;
        mSuggestions = null;

        mCandidatesPaint = new Paint();
        mCandidatesPaint.setAntiAlias(true);
        mCandidatesPaint.setTextSize(mRecommendFontSize);
        mCandidatesPaint.setFakeBoldText(true);

        mActiveCellRect = new RectF();
        mCandRects = new Vector<RectF>();
        mOldSelectedStr = "";

        resetItemCountPerPage();
    }

    /**
     * Landscape always uses the fixed four-cell grid, while portrait takes its count from
     * Environment, so the page size follows rotation at the next draw.
     */
    public void resetItemCountPerPage() {
        boolean isLandMode = Environment.getInstance().isLandscapeMode();
        if (isLandMode) {
            mItemCountPerPage = ITEM_COUNT_PER_PAGE_LAND;
        } else {
            mItemCountPerPage = Environment.getInstance().getPinyinItemCount();
        }
    }

    public void setSkbContainer(SkbContainer skbContainer) {
        mParentSkbContainer = skbContainer;
    }

    public void setBalloonHint(BalloonHint balloonhint) {
        mBalloonHint = balloonhint;
    }

    public int getPageTotal() {
        return mPageTotalCount;
    }

    /**
     * Loads dimensions, drawables and colors used by this view.
     *
     * @param r resources can be access all the resources from it
     */
    public void initializeResource(Resources r) {
        mCandidatesMargin = r.getDimension(R.dimen.indicator_margin_top_bottom);
        mIndicatorViewWidth = r.getDimension(R.dimen.indicator_width);
        mIndicatorViewHeight = r.getDimension(R.dimen.indicator_height);
        mUpDownBtnHeight = r.getDimension(R.dimen.indicator_btn_height);

        mLandBalloonXOffset = r.getDimension(R.dimen.land_ballon_x_offset);

        mBalloonWidth = r.getDimension(R.dimen.indicator_balloon_width);
        mBalloonHeight = r.getDimension(R.dimen.indicator_balloon_height);
        mBalloonXOffset = r.getDimension(R.dimen.indicator_balloon_x_offset);
        mBalloonYOffset = r.getDimension(R.dimen.indicator_balloon_y_offset);

        mRecommendFontSize = r.getDimension(R.dimen.font_size);
        mTextMargin = r.getDimension(R.dimen.indicator_text_margin);

        mActiveCellDrawable = r.getDrawable(R.drawable.moto_candidate_hl_bg);
        mCellDrawable = r.getDrawable(R.drawable.moto_candidacy_bg);
        mSeparatorDrawable = r.getDrawable(R.drawable.moto_candidates_horizon_line);

        mImeCandidateColor = r.getColor(R.color.indicator_color);
        mNormalCandidateColor = mImeCandidateColor;
        mActiveCandidateColor = r.getColor(R.color.active_indicator_color);
        mBalloonColor = r.getColor(R.color.balloon_text_color);

        setBackgroundDrawable(mCellDrawable);
    }

    /**
     * A null background is ignored, so the cell background loaded in initializeResource cannot be
     * cleared this way.
     */
    @Override
    public void setBackground(Drawable bg) {
        if (bg != null) {
            setBackgroundDrawable(bg);
        }
    }

    /**
     * Both the enabled flag and the alpha change, so a disabled arrow both stops responding and
     * looks faded.
     */
    private void enableArrow(ImageButton arrowBtn, boolean enabled) {
        arrowBtn.setEnabled(enabled);
        if (enabled) {
            arrowBtn.setAlpha(ARROW_ALPHA_ENABLED);
        } else {
            arrowBtn.setAlpha(ARROW_ALPHA_DISABLED);
        }
    }

    /**
     * control arrows are enabled.
     */
    public void setSuggestions(List<String> rstList) {
        // Example of the page count for 3 items per page: 7 suggestions give (7-1)/3+1 = 3 pages,
        // and 6 give (6-1)/3+1 = 2. This is ceiling division without floating point. A null or
        // empty list leaves 0 pages and both arrows disabled.
        mSuggestions = rstList;
        if (mSuggestions != null && !mSuggestions.isEmpty()) {
            // The flipper goes back to page 0 because the touch handling computes list indexes
            // from getFlipperCurPage.
            mParentSkbContainer.setFlipperCurPage(0);
            mCurrentItemInPage = 0;
            mCurrentStartIndex = 0;
            mPageTotalCount = (mSuggestions.size() - 1) / mItemCountPerPage + 1;
            enableArrow(mParentSkbContainer.getArrowUpBtn(), false);
            if (mPageTotalCount > 1) {
                enableArrow(mParentSkbContainer.getArrowDownBtn(), true);
            } else {
                enableArrow(mParentSkbContainer.getArrowDownBtn(), false);
            }
        } else {
            mParentSkbContainer.setFlipperCurPage(0);
            mPageTotalCount = 0;
            mCurrentItemInPage = 0;
            mCurrentStartIndex = 0;
            enableArrow(mParentSkbContainer.getArrowDownBtn(), false);
            enableArrow(mParentSkbContainer.getArrowUpBtn(), false);
        }

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    protected void drawPortraitMode(Canvas canvas) {
        resetItemCountPerPage();
        mCandidateWidth = mIndicatorViewWidth;
        // Cells split the view height evenly minus one margin each. For example, a height of 300
        // with 3 items and a margin of 6 gives cells 94 high.
        mCandidateHeight = mIndicatorViewHeight / mItemCountPerPage - mCandidatesMargin;

        if (mSuggestions == null || mSuggestions.isEmpty()) {
            return;
        }

        float xPos = 0;
        int yPos = (int)mCandidatesMargin;
        // Active receive the start index of the current page.
        int pStart = mCurrentStartIndex;
        // Rebuilt from empty so the hit test sees only cells that are drawn on this page.
        mCandRects.removeAllElements();

        for (int i = 0; i < mItemCountPerPage && pStart + i < mSuggestions.size(); i++) {
            String Indicator = mSuggestions.get(pStart + i);
            Indicator = Indicator.toLowerCase();
            // An empty string stops drawing for the rest of the page, so later cells get no
            // rectangle and cannot be touched.
            if (Indicator == null || Indicator.compareTo("") == 0) {
                return;
            }

            // Try to highlight the active cell.
            if (mActiveCandInPage == i && mEnableActiveHighlight) {
                mActiveCellRect.set(xPos, yPos, xPos + mCandidateWidth, yPos + mCandidateHeight);
                // The highlight is inset 2 px at each side and 5 px at top and bottom inside the
                // cell.
                mActiveCellDrawable.setBounds((int)mActiveCellRect.left + 2, (int)mActiveCellRect.top + 5,
                        (int)mActiveCellRect.right - 2, (int)mActiveCellRect.bottom - 5);
                mActiveCellDrawable.draw(canvas);
            }

            // After the clear above, the size equals i here, so one rectangle is appended per
            // drawn cell and elementAt(i) is valid.
            if (mCandRects.size() < mItemCountPerPage) {
                mCandRects.add(new RectF());
            }
            mCandRects.elementAt(i).set(xPos, yPos, xPos + mCandidateWidth, yPos + mCandidateHeight);

            // set color
            if (mActiveCandInPage == i && mEnableActiveHighlight) {
                mCandidatesPaint.setColor(mActiveCandidateColor);
            } else {
                mCandidatesPaint.setColor(mNormalCandidateColor);
            }

            float IndicatorWidth = mCandidatesPaint.measureText(Indicator);
            // The text is centred horizontally in the cell, with its baseline mTextMargin below
            // the cell top.
            float centerOffset = (mCandidateWidth - IndicatorWidth) / 2;
            canvas.drawText(Indicator, xPos + centerOffset, yPos + mTextMargin, mCandidatesPaint);

            yPos += mCandidateHeight;
        }
    }

    protected void drawLandscapeMode(Canvas canvas) {
        resetItemCountPerPage();
        // Each cell takes half the view in both directions, less the margin.
        mCandidateWidth = mIndicatorViewWidth / 2.f - mCandidatesMargin;
        mCandidateHeight = mIndicatorViewHeight / 2.f - mCandidatesMargin;

        if (mSuggestions == null || mSuggestions.isEmpty()) {
            return;
        }

        float xPos = 0;
        int yPos = (int)(mCandidatesMargin);
        // Active receive the start index of the current page.
        int pStart = mCurrentStartIndex;
        mCandRects.removeAllElements();

        for (int i = 0; i < mItemCountPerPage && pStart + i < mSuggestions.size(); i++) {
            String Indicator = mSuggestions.get(pStart + i);
            Indicator = Indicator.toLowerCase();
            if (Indicator == null || Indicator.compareTo("") == 0) {
                return;
            }

            // Try to highlight the active cell.
            if (mActiveCandInPage == i && mEnableActiveHighlight) {
                // Set bound
                if (i % 2 == 0) {
                    xPos = 0;
                } else {
                    xPos = 0 + mCandidateWidth;
                }
                mActiveCellRect.set(xPos, yPos, xPos + mCandidateWidth, yPos + mCandidateHeight);
                mActiveCellDrawable.setBounds((int)mActiveCellRect.left + 5, (int)mActiveCellRect.top + 6,
                        (int)mActiveCellRect.right - 2, (int)mActiveCellRect.bottom - 6);
                mActiveCellDrawable.draw(canvas);
            }

            if (i % 2 == 0) {
                xPos = 0;
            } else {
                xPos = 0 + mCandidateWidth;
            }

            if (mCandRects.size() < mItemCountPerPage) {
                mCandRects.add(new RectF());
            }
            mCandRects.elementAt(i).set(xPos, yPos, xPos + mCandidateWidth, yPos + mCandidateHeight);

            // set color
            if (mActiveCandInPage == i && mEnableActiveHighlight) {
                mCandidatesPaint.setColor(mActiveCandidateColor);
            } else {
                mCandidatesPaint.setColor(mNormalCandidateColor);
            }

            float IndicatorWidth = mCandidatesPaint.measureText(Indicator);
            float centerOffset = (mCandidateWidth - IndicatorWidth) / 2;
            canvas.drawText(Indicator, xPos + centerOffset, yPos + mTextMargin, mCandidatesPaint);

            // The row advances only after index 1, so items 0 and 1 fill the top row and items 2
            // and 3 the bottom row.
            if (i == 1) {
                yPos += mCandidateHeight;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The layout is chosen again on every draw, so a rotation takes effect at the next
        // invalidate.
        boolean isLandMode = Environment.getInstance().isLandscapeMode();
        if (isLandMode) {
            drawLandscapeMode(canvas);
        } else {
            drawPortraitMode(canvas);
        }
    }

    /**
     * Shows the given page and updates the up and down arrow buttons.
     */
    public void showPage(boolean isPageDown, int pageNo) {
        mCurrentStartIndex = mItemCountPerPage * pageNo;
        if (isPageDown) {
            enableArrow(mParentSkbContainer.getArrowUpBtn(), true);
            // Clears the pressed look that a drag past the bottom edge put on the arrow.
            mParentSkbContainer.getArrowDownBtn().setPressed(false);
            if (pageNo == mPageTotalCount - 1) {
                enableArrow(mParentSkbContainer.getArrowDownBtn(), false);
            } else {
                enableArrow(mParentSkbContainer.getArrowDownBtn(), true);
            }
        } else {
            enableArrow(mParentSkbContainer.getArrowDownBtn(), true);
            mParentSkbContainer.getArrowUpBtn().setPressed(false);
            if (pageNo == 0) {
                enableArrow(mParentSkbContainer.getArrowUpBtn(), false);
            } else {
                enableArrow(mParentSkbContainer.getArrowUpBtn(), true);
            }
        }
        invalidate();
    }

    /**
     * Draws a horizontal separator at yPos; returns the separator height
     * (mSeparatorDrawable.getIntrinsicHeight()).
     */
    private float drawHorizontalSeparator(Canvas canvas, float yPos) {
        mSeparatorDrawable.setBounds(this.getPaddingLeft(), (int)yPos, this.getMeasuredWidth() - this.getPaddingRight(),
                (int)yPos + mSeparatorDrawable.getIntrinsicHeight());
        mSeparatorDrawable.draw(canvas);
        return mSeparatorDrawable.getIntrinsicHeight();
    }

    /**
     * The edges are compared strictly, so a point exactly on a cell border, or a point before any
     * draw has filled mCandRects, maps to -1.
     */
    public int mapToItemInPage(int x, int y) {
        if (x < 0 || y < 0) {
            return -1;
        }
        RectF r;
        for (int i = 0; i < mCandRects.size(); i++) {
            r = mCandRects.elementAt(i);
            if (r.left < x && r.right > x && r.top < y && r.bottom > y) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Cell touches are handled in onTouchEventReal; this override only defers to View.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public boolean onTouchEventReal(MotionEvent event) {
        // With nothing shown, the event is not consumed.
        if (mSuggestions == null || mSuggestions.isEmpty()) {
            return false;
        }

        int x = (int)event.getX();
        int y = (int)event.getY();

        String clickedItemStr;
        int clickedItemInList;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The cell under the finger becomes the highlighted cell, or -1 if none is under
                // it.
                mActiveCandInPage = mCurrentItemInPage = mapToItemInPage(x, y);
                if (mCurrentItemInPage >= 0 && y >= 0) {
                    // List index is the in-page index plus the flipper page times the page size.
                    // For example, cell 2 on page 1 with 3 per page is item 5. This relies on the
                    // flipper page matching the page that showPage displayed.
                    clickedItemInList = mCurrentItemInPage + mParentSkbContainer.getFlipperCurPage()
                            * mItemCountPerPage;
                    clickedItemStr = mSuggestions.get(clickedItemInList);
                    showBalloon(mCurrentItemInPage, clickedItemStr, true);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                mActiveCandInPage = mCurrentItemInPage = mapToItemInPage(x, y);

                if (mCurrentItemInPage >= 0 && y >= 0 && y < mIndicatorViewHeight) {
                    clickedItemInList = mCurrentItemInPage + mParentSkbContainer.getFlipperCurPage()
                            * mItemCountPerPage;
                    clickedItemStr = mSuggestions.get(clickedItemInList);
                    // Only refresh the balloon when the selection changes.
                    if (mOldSelectedStr != null && clickedItemStr.compareTo("") != 0
                            && clickedItemStr.compareTo(mOldSelectedStr) != 0) {
                        showBalloon(mCurrentItemInPage, clickedItemStr, true);
                        mOldSelectedStr = clickedItemStr;
                    }

                    mParentSkbContainer.getArrowDownBtn().setPressed(false);
                    mParentSkbContainer.getArrowUpBtn().setPressed(false);
                } else if (mCurrentItemInPage < 0 || y < 0 || y >= mIndicatorViewHeight) {
                    mBalloonHint.delayedDismiss(0);
                    mOldSelectedStr = "";

                    if (y >= mIndicatorViewHeight && mParentSkbContainer.getArrowDownBtn().isEnabled()) {
                        mParentSkbContainer.getArrowDownBtn().setPressed(true);
                    }
                    if (y < 0 && mParentSkbContainer.getArrowUpBtn().isEnabled()) {
                        mParentSkbContainer.getArrowUpBtn().setPressed(true);
                    }
                }

                invalidate();

                break;
            case MotionEvent.ACTION_UP:
                // Only a release inside a cell and within the view height selects a string.
                mCurrentItemInPage = mapToItemInPage(x, y);

                if (mParentSkbContainer != null && mParentSkbContainer.getInputMethodService() != null
                        && mCurrentItemInPage >= 0 && y >= 0 && y < mIndicatorViewHeight) {
                    clickedItemInList = mCurrentItemInPage + mParentSkbContainer.getFlipperCurPage()
                            * mItemCountPerPage;
                    clickedItemStr = mSuggestions.get(clickedItemInList);
                    ((PinyinIMEB)mParentSkbContainer.getInputMethodService())
                            .refreshCmpsViewAfterChooseIndicator(clickedItemStr);
                }

                // The balloon closes 70 ms after any release.
                mBalloonHint.delayedDismiss(70);
                invalidate();

                // Releasing below the view pages down and releasing above it pages up, each
                // clearing the arrow's pressed look first.
                if (y >= mIndicatorViewHeight) {
                    mParentSkbContainer.getArrowDownBtn().setPressed(false);
                    mParentSkbContainer.PageDown(true, false);
                }
                if (y < 0) {
                    mParentSkbContainer.getArrowUpBtn().setPressed(false);
                    mParentSkbContainer.PageUp(false, false);
                }

                // The highlight is cleared after every release.
                mActiveCandInPage = -1;
                break;
        }
        return true;
    }

    /**
     * In portrait the balloon sits at the view's screen x plus one cell width minus
     * mBalloonXOffset. Its y is offset so the balloon is vertically centred on cell candPos. For
     * example, a balloon 60 high, a cell 40 high and a y offset of 5 give an offset of 15. Cell 2
     * then lands at mUpDownBtnHeight + 80 - 15. In landscape the balloon is placed at the view's
     * screen position, raised by mLandBalloonXOffset.
     */
    private void showBalloon(int candPos, String forceToShow, boolean delayedShow) {
        mBalloonHint.removeTimer();

        int fontSize = getResources().getDimensionPixelSize(R.dimen.indicator_balloon_text_size);

        String s = forceToShow.toLowerCase();

        mBalloonHint.setBalloonConfig(s, fontSize, true, mBalloonColor, (int)mBalloonWidth, (int)mBalloonHeight);

        getLocationOnScreen(mLocationTmp);
        mHintPositionToInputView[0] = mLocationTmp[0] + (int)mCandidateWidth - (int)mBalloonXOffset;
        int offset = (int)(mBalloonHeight - mCandidateHeight) / 2 + (int)mBalloonYOffset;
        mHintPositionToInputView[1] = (int)mUpDownBtnHeight - offset + (int)mCandidateHeight * candPos;

        if (Environment.getInstance().isLandscapeMode()) {
            mHintPositionToInputView[0] = mLocationTmp[0];
            mHintPositionToInputView[1] = mLocationTmp[1] - (int)mLandBalloonXOffset;
        }

        long delay = 0;

        // A hidden balloon is shown; one already visible is only moved, keeping its current size
        // via -1, -1.
        if (!mBalloonHint.isShowing()) {
            mBalloonHint.delayedShow(delay, mHintPositionToInputView);
        } else {
            mBalloonHint.delayedUpdate(0, mHintPositionToInputView, -1, -1);
        }
    }
}

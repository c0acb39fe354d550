/*
 * Holds the two arrow buttons and a ViewFlipper of CandidateViews, and tracks mCurrentPage, the
 * page shown in the flipper's current child. Paging runs through showPageAt, which uses the
 * child's symbol pages in symbol mode and the DecodingInfo otherwise, and updates mCurrentPage and
 * the arrow look only when a page was really shown. Arrow clicks page symbols here but hand
 * decoding pages to the listener as gestures. onFinishInflate must run before the other methods,
 * since they use the views it looks up, and initialize passes the listener, balloon and gesture
 * detector on to every child.
 */
package com.motorola.inputmethod.gpinyin;

import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

/**
 * The candidate bar: the candidate view between a left and a right arrow button. The arrows page
 * the candidates and are greyed at the ends.
 */
public class CandidatesContainer extends LinearLayout implements ArrowUpdater {
    /**
     * Image alpha for arrows: fully opaque when usable, dimmed when not.
     */
    private static final int ARROW_ALPHA_ENABLED = 255;
    private static final int ARROW_ALPHA_DISABLED = 64;

    private PinyinIMEBase mService;
    private CandidateViewListener mListener;
    private PinyinIMEBase.DecodingInfo mDecInfo;
    private ImageButton mLeftArrowBtn;
    private ImageButton mRightArrowBtn;
    private ViewFlipper mCandidateViewFlipper;
    private int mCurrentPage;

    public CandidatesContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLeftArrowBtn = (ImageButton) findViewById(R.id.arrow_left_btn);
        mRightArrowBtn = (ImageButton) findViewById(R.id.arrow_right_btn);
        mCandidateViewFlipper = (ViewFlipper) findViewById(R.id.candidate_flipper);
        // In symbol mode the left arrow pages back here; otherwise it is reported to the listener
        // as a right gesture.
        mLeftArrowBtn.setOnClickListener(v -> {
            if (getCurrentCV().isSymbolMode()) {
                pageBackward(false, true);
            } else if (mListener != null) {
                mListener.onToRightGesture();
            }
        });
        mRightArrowBtn.setOnClickListener(v -> {
            if (getCurrentCV().isSymbolMode()) {
                pageForward(false, true);
            } else if (mListener != null) {
                mListener.onToLeftGesture();
            }
        });
        // Both arrows stay hidden until candidates are shown.
        showArrow(mLeftArrowBtn, false);
        showArrow(mRightArrowBtn, false);
    }

    public void setService(InputMethodService service) {
        mService = (PinyinIMEBase) service;
    }

    public void resetServiceForGC() {
        mListener = null;
        mDecInfo = null;
        // Only the flipper's current child is reset, with a null listener, balloon and detector.
        getCurrentCV().initialize(this, null, null, null);
    }

    public void initialize(CandidateViewListener listener, BalloonHint balloonHint,
            GestureDetector gestureDetector) {
        mListener = listener;
        for (int i = 0; i < mCandidateViewFlipper.getChildCount(); i++) {
            ((CandidateView) mCandidateViewFlipper.getChildAt(i)).initialize(this, listener,
                    balloonHint, gestureDetector);
        }
    }

    boolean isSymbolShown() {
        return mService != null && mService.getSymbolState();
    }

    public void showCandidates(PinyinIMEBase.DecodingInfo decInfo, boolean enableActiveHighlight) {
        mDecInfo = decInfo;
        mCurrentPage = 0;
        // Paging restarts at 0; arrows are visible only when page 0 exists, and updateArrowStatus
        // then sets which are usable.
        boolean shown = getCurrentCV().showPage(decInfo, 0, 0, enableActiveHighlight);
        showArrow(mLeftArrowBtn, shown);
        showArrow(mRightArrowBtn, shown);
        updateArrowStatus();
    }

    public boolean pageForward(boolean animLeftRight, boolean enableActiveHighlight) {
        return showPageAt(mCurrentPage + 1, 0, enableActiveHighlight);
    }

    public boolean pageBackward(boolean animLeftRight, boolean enableActiveHighlight) {
        return showPageAt(mCurrentPage - 1, 0, enableActiveHighlight);
    }

    private boolean showPageAt(int page, int activeInPage, boolean enableActiveHighlight) {
        CandidateView cv = getCurrentCV();
        boolean shown;
        if (cv.isSymbolMode()) {
            // hasSymbolPage is checked first, so only a page already reached or the one right
            // after is shown.
            shown = cv.hasSymbolPage(page) && cv.showSymbolPage(page, activeInPage);
        } else {
            // A negative page is refused; moving forward needs pageForwardable for the current
            // page, while moving back or staying needs nothing more.
            shown = mDecInfo != null && page >= 0
                    && (page <= mCurrentPage || mDecInfo.pageForwardable(mCurrentPage))
                    && cv.showPage(mDecInfo, page, activeInPage, enableActiveHighlight);
        }
        // On failure mCurrentPage and the arrows stay as they were.
        if (shown) {
            mCurrentPage = page;
            updateArrowStatus();
        }
        return shown;
    }

    public boolean activeCurseForward() {
        CandidateView cv = getCurrentCV();
        // Moves the highlight right inside the page; from the last slot it opens the next page on
        // its first slot, returning false on the last page.
        if (cv.getActiveInPage() + 1 < cv.getPageSize()) {
            cv.setActiveInPage(cv.getActiveInPage() + 1);
            return true;
        }
        return showPageAt(mCurrentPage + 1, 0, true);
    }

    public boolean activeCurseBackward() {
        CandidateView cv = getCurrentCV();
        if (cv.getActiveInPage() > 0) {
            cv.setActiveInPage(cv.getActiveInPage() - 1);
            return true;
        }
        // Integer.MAX_VALUE is clamped by setItems to the last slot, so stepping back across a
        // page edge lands on the previous page's final candidate.
        return showPageAt(mCurrentPage - 1, Integer.MAX_VALUE, true);
    }

    /** The absolute index of the active candidate, or -1 with none. */
    public int getActiveCandiatePos() {
        CandidateView cv = getCurrentCV();
        if (mDecInfo == null || cv.isSymbolMode() || cv.getActiveInPage() < 0) {
            return -1;
        }
        // Page start plus slot, e.g. start 12 and slot 3 give 15.
        return mDecInfo.getCurrentPageStart(mCurrentPage) + cv.getActiveInPage();
    }

    public void enableActiveHighlight(boolean enable) {
        getCurrentCV().enableActiveHighlight(enable);
    }

    public boolean isActiveHighlighted() {
        return getCurrentCV().isActiveHighlighted();
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public CandidateView getCurrentViewinDis() {
        return (CandidateView) mCandidateViewFlipper.getCurrentView();
    }

    public CandidateView getCurrentCV() {
        return getCurrentViewinDis();
    }

    public ViewFlipper getCandidateViewFlipper() {
        return mCandidateViewFlipper;
    }

    public ImageButton getLeftArrowBtn() {
        return mLeftArrowBtn;
    }

    public ImageButton getRightArrowBtn() {
        return mRightArrowBtn;
    }

    public void showArrow(ImageButton arrowBtn, boolean show) {
        arrowBtn.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void updateArrowStatus() {
        CandidateView cv = getCurrentCV();
        // Back is usable on any page after 0; forward asks the symbol pages or the DecodingInfo
        // about the next page.
        boolean back = mCurrentPage > 0;
        boolean forward = cv.isSymbolMode() ? cv.hasSymbolPage(mCurrentPage + 1)
                : mDecInfo != null && mDecInfo.pageForwardable(mCurrentPage);
        enableArrow(mLeftArrowBtn, back);
        enableArrow(mRightArrowBtn, forward);
    }

    private void enableArrow(ImageButton arrowBtn, boolean enabled) {
        arrowBtn.setEnabled(enabled);
        // A disabled arrow stays visible but dimmed.
        arrowBtn.setImageAlpha(enabled ? ARROW_ALPHA_ENABLED : ARROW_ALPHA_DISABLED);
    }

    /** Shows the bell pad's symbols as candidates, the first one active. */
    public void resetSymbolCandidate() {
        // Restarts the page count so it matches the symbol view's new page 0.
        mCurrentPage = 0;
        getCurrentCV().showSymbols(getResources().getString(R.string.bell_cn_symbols));
    }
}

package com.motorola.inputmethod.gpinyin;

/**
 * Callbacks for a tap on a candidate choice and for swipe gestures in four directions.
 */
public interface CandidateViewListener {
    public void onClickChoice(int id);
    public void onToLeftGesture();
    public void onToRightGesture();
    public void onToTopGesture();
    public void onToBottomGesture();

    /**
     * Gesture to notify the partial selection
     * @param x the touch position in the candidate view
     * @param y the touch position in the candidate view
     */
    public void onPartialSelection(int x, int y);
}

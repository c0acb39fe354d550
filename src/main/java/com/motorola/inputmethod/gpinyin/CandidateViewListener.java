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
     * @param choiceId
     * @param offset
     */
    public void onPartialSelection(int choiceId, int offset);
}

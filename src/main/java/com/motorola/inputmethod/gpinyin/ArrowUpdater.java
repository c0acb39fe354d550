package com.motorola.inputmethod.gpinyin;

/**
 * Arrow update interface for views that show arrows next to their candidates.
 */
interface ArrowUpdater {
    /**
     * Update the arrow status.
     */
    public void updateArrowStatus();
}

package com.norrolor.showcaseview;

/**
 * Callbacks for when the {@link ShowcaseView} is dismissed.
 */
public interface OnShowcaseEventListener {
    /**
     * ShowcaseView has been dismissed.
     */
    void onDismissed();
}

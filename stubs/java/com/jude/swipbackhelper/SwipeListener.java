/*
 * A small stand-in for SwipeListener of the SwipeBackHelper library (package com.jude.swipbackhelper),
 * written for this project (not the library's code). Only what the app calls.
 */
package com.jude.swipbackhelper;

/**
 * Told about the swipe-back gesture of a {@link SwipeBackPage}.
 */
public interface SwipeListener {
    /** A finger went down in the edge area. */
    void onEdgeTouch();

    /** The page moved; fraction of the width (0 to 1) and the offset in pixels. */
    void onScroll(float fraction, int pixels);

    /** The page is about to close. */
    void onScrollToClose();
}

/*
 * A small stand-in for OnSheetDismissedListener of Flipboard's bottomsheet library, written for
 * this project (not the library's code). Only what the app calls.
 */
package com.flipboard.bottomsheet;

/**
 * Told by a {@link BottomSheetLayout} each time its sheet has been dismissed.
 */
public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}

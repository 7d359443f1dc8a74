/*
 * A small stand-in for BottomSheetLayout of Flipboard's bottomsheet library, written for this
 * project (not the library's code). It holds only the members the app calls.
 */
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A FrameLayout whose XML child is the content. showWithSheetView lays a dimmed cover over the
 * content and the sheet view at the bottom; a tap on the cover or dismissSheet removes both and
 * tells every dismiss listener.
 */
public class BottomSheetLayout extends FrameLayout {
    private final List<OnSheetDismissedListener> dismissListeners = new ArrayList<>();
    private View dimView;
    private View sheetView;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the given view as the sheet. A sheet already showing is dismissed first.
     */
    public void showWithSheetView(View sheet) {
        if (isSheetShowing()) {
            dismissSheet();
        }
        dimView = new View(getContext());
        dimView.setBackgroundColor(Color.argb(0x80, 0, 0, 0));
        dimView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });
        addView(dimView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Taps on the sheet itself must not fall through to the cover.
        sheet.setClickable(true);
        addView(sheet, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        sheetView = sheet;
    }

    /**
     * Removes the sheet and its cover, then tells the listeners. Does nothing when no sheet shows.
     */
    public void dismissSheet() {
        if (sheetView == null) {
            return;
        }
        removeView(sheetView);
        removeView(dimView);
        sheetView = null;
        dimView = null;
        // A copy, because listeners may remove themselves while being told.
        for (OnSheetDismissedListener listener : new ArrayList<>(dismissListeners)) {
            listener.onDismissed(this);
        }
    }

    public boolean isSheetShowing() {
        return sheetView != null;
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissListeners.add(listener);
    }

    public void removeOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissListeners.remove(listener);
    }
}

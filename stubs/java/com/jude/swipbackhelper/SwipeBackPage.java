/*
 * A small stand-in for SwipeBackPage of the SwipeBackHelper library (package
 * com.jude.swipbackhelper), written for this project (not the library's code). Only the members
 * the app calls.
 */
package com.jude.swipbackhelper;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The swipe-back settings of one activity. Once attached, a drag that starts in the left edge area
 * moves the screen to the right; released past the close percent, the activity finishes.
 * The "relate" settings (moving the previous screen along) are kept but have no effect here.
 */
public class SwipeBackPage {
    private final Activity activity;
    private final List<SwipeListener> listeners = new ArrayList<>();
    private boolean swipeBackEnable = true;
    private boolean swipeRelateEnable;
    private int swipeRelateOffset;
    private float swipeEdgePercent = 0.1f;
    private float swipeSensitivity = 0.5f;
    private float closePercent = 0.3f;

    SwipeBackPage(Activity activity) {
        this.activity = activity;
    }

    public SwipeBackPage setSwipeBackEnable(boolean enable) {
        swipeBackEnable = enable;
        return this;
    }

    public SwipeBackPage setSwipeRelateEnable(boolean enable) {
        swipeRelateEnable = enable;
        return this;
    }

    public SwipeBackPage setSwipeRelateOffset(int offset) {
        swipeRelateOffset = offset;
        return this;
    }

    /** Width of the edge area where a drag may start, as a fraction of the screen width. */
    public SwipeBackPage setSwipeEdgePercent(float percent) {
        swipeEdgePercent = percent;
        return this;
    }

    /** 0 to 1; higher values start the drag after a shorter movement. */
    public SwipeBackPage setSwipeSensitivity(float sensitivity) {
        swipeSensitivity = sensitivity;
        return this;
    }

    /** Fraction of the width the screen must be dragged for the release to close it. */
    public SwipeBackPage setClosePercent(float percent) {
        closePercent = percent;
        return this;
    }

    public SwipeBackPage addListener(SwipeListener listener) {
        listeners.add(listener);
        return this;
    }

    /**
     * Closes the page: tells the listeners and finishes the activity.
     */
    public void scrollToFinishActivity() {
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onScrollToClose();
        }
        activity.finish();
    }

    /**
     * Puts a drag-watching layer between the window's decor view and its content.
     */
    void attach() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (decor.getChildCount() == 0 || decor.getChildAt(0) instanceof SwipeLayout) {
            return;
        }
        View content = decor.getChildAt(0);
        decor.removeView(content);
        SwipeLayout layout = new SwipeLayout(activity);
        layout.addView(content);
        decor.addView(layout, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private class SwipeLayout extends FrameLayout {
        private final int touchSlop;
        private float downX;
        private boolean edgeDown;
        private boolean dragging;

        SwipeLayout(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return swipeBackEnable && watch(event);
        }

        /**
         * Follows a gesture until it becomes a drag from the edge; returns whether it is one.
         */
        private boolean watch(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                dragging = false;
                edgeDown = downX <= getWidth() * swipeEdgePercent;
                if (edgeDown) {
                    for (SwipeListener listener : new ArrayList<>(listeners)) {
                        listener.onEdgeTouch();
                    }
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && edgeDown && !dragging) {
                // Sensitivity 1 starts the drag at the touch slop, 0 at twice that.
                float start = touchSlop * (2 - Math.max(0f, Math.min(1f, swipeSensitivity)));
                dragging = event.getX() - downX > start;
            }
            return dragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!swipeBackEnable) {
                return false;
            }
            // A down event was already watched on its way through onInterceptTouchEvent.
            boolean drag = event.getActionMasked() == MotionEvent.ACTION_DOWN ? dragging : watch(event);
            if (!drag) {
                // Keep receiving the gesture while it may still become a drag.
                return edgeDown;
            }
            View content = getChildAt(0);
            float offset = Math.max(0f, event.getX() - downX);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    content.setTranslationX(offset);
                    for (SwipeListener listener : new ArrayList<>(listeners)) {
                        listener.onScroll(offset / Math.max(1, getWidth()), (int) offset);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP
                            && offset >= getWidth() * closePercent) {
                        content.setTranslationX(getWidth());
                        scrollToFinishActivity();
                    } else {
                        content.setTranslationX(0);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}

/*
 * A small stand-in for DragScrollBar of the MaterialScrollBar library
 * (com.turingtechnologies.materialscrollbar), written for this project (not the library's code).
 * Only the members the app calls.
 */
package com.turingtechnologies.materialscrollbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * A thin bar along the right edge of a RecyclerView. Its thumb follows the list's scroll position,
 * and dragging it scrolls the list to the matching row. The constructor places the bar (and later
 * the indicator) in the RecyclerView's parent, which must be a RelativeLayout or a FrameLayout.
 */
public class DragScrollBar extends View {
    private final RecyclerView recyclerView;
    private final boolean lightOnTouch;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int barWidth;
    private Indicator indicator;
    private boolean dragging;
    private float thumbFraction;

    public DragScrollBar(Context context, RecyclerView recyclerView, boolean lightOnTouch) {
        super(context);
        this.recyclerView = recyclerView;
        this.lightOnTouch = lightOnTouch;
        barWidth = dp(4);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (!dragging) {
                    int range = view.computeVerticalScrollRange() - view.computeVerticalScrollExtent();
                    thumbFraction = range <= 0 ? 0 : view.computeVerticalScrollOffset() / (float) range;
                    invalidate();
                }
            }
        });
        addBeside(this, dp(24), 0);
    }

    /**
     * Shows the indicator beside the bar while the thumb is dragged. addSpace leaves a gap between
     * the two.
     */
    public DragScrollBar setIndicator(Indicator indicator, boolean addSpace) {
        this.indicator = indicator;
        addBeside(indicator, ViewGroup.LayoutParams.WRAP_CONTENT, dp(24) + (addSpace ? dp(8) : 0));
        return this;
    }

    /** Adds the view to the RecyclerView's parent, along its right edge. */
    private void addBeside(View view, int width, int rightMargin) {
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,
                    view == this ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            if (view == this) {
                params.addRule(RelativeLayout.ALIGN_TOP, recyclerView.getId());
                params.addRule(RelativeLayout.ALIGN_BOTTOM, recyclerView.getId());
            }
            params.rightMargin = rightMargin;
            parent.addView(view, params);
        } else if (parent instanceof FrameLayout) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,
                    view == this ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.RIGHT | Gravity.TOP);
            params.rightMargin = rightMargin;
            parent.addView(view, params);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int thumbHeight = Math.max(dp(48), getHeight() / 10);
        float top = thumbFraction * (getHeight() - thumbHeight);
        paint.setColor(dragging && lightOnTouch ? Color.GRAY : Color.LTGRAY);
        canvas.drawRect(getWidth() - barWidth, top, getWidth(), top + thumbHeight, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                thumbFraction = Math.max(0f, Math.min(1f, event.getY() / Math.max(1, getHeight())));
                scrollList();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (indicator != null) {
                    indicator.setVisibility(GONE);
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    /** Scrolls the list to the row matching the thumb and names it in the indicator. */
    private void scrollList() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        int position = Math.round(thumbFraction * (adapter.getItemCount() - 1));
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
        if (indicator != null) {
            indicator.setText(indicator.textForElement(position, adapter));
            indicator.setVisibility(VISIBLE);
            indicator.setTranslationY(getTop()
                    + thumbFraction * Math.max(0, getHeight() - indicator.getHeight()));
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

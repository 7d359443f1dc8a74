/*
 * Draws the theme's list divider after every visible child of a RecyclerView that uses a
 * LinearLayoutManager. getItemOffsets reserves a gap after each item, below it in vertical lists
 * and to its right in horizontal ones, sized to the drawable's intrinsic height or width. onDraw
 * then paints the divider into that same gap. Both paths ask getOrientation first, so any other
 * layout manager makes either call throw IllegalStateException.
 */
package me.lam.financemanager.faces;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import me.lam.financemanager.R;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Only one attribute is requested, so index 0 in the constructor refers to listDivider.
     */
    private static final int[] ATTRS = {
            android.R.attr.listDivider
    };
    private Drawable divider;

    public DividerItemDecoration(Context context) {
        // The drawable is read before recycle() hands the TypedArray back, so the array must not
        // be touched after that line.
        TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    /**
     * The cast fails for any layout manager that isn't a LinearLayoutManager, and that failure is
     * rethrown as an IllegalStateException that carries the cause.
     */
    private int getOrientation(RecyclerView parent) {
        try {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            return layoutManager.getOrientation();
        } catch (ClassCastException e) {
            throw new IllegalStateException("DividerDecoration can only be used with a LinearLayoutManager.", e);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            // The gap must match the bounds used in drawVertical and drawHorizontal; if the two
            // disagree, the divider overlaps the next item or leaves blank space.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        // The left edge is indented by item_horizontal_margin, while the right edge runs to the
        // padding, so vertical dividers start inset from the list's left side.
        int left = parent.getPaddingLeft() + parent.getContext().getResources().getDimensionPixelSize(R.dimen.item_horizontal_margin);
        int right = parent.getWidth() - parent.getPaddingRight();
        int minTop = parent.getPaddingTop();
        int maxBottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider sits just under the child's bottom margin, clamped to the padding area;
            // for example, a bottom of 100, a margin of 0 and an intrinsic height of 2 give bounds
            // 100 to 102.
            final int top = Math.max(minTop, child.getBottom() + params.bottomMargin);
            final int bottom = Math.min(maxBottom, top + divider.getIntrinsicHeight());
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();
        int minLeft = parent.getPaddingLeft();
        int maxRight = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // This mirrors the vertical case, with the divider placed right of each child and
            // spanning the full padded height, with no extra inset.
            final int left = Math.max(minLeft, child.getRight() + params.rightMargin);
            final int right = Math.min(maxRight, left + divider.getIntrinsicWidth());
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}

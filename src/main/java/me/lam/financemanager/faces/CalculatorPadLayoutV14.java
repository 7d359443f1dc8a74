/*
 * Lays out its children in a grid of equal cells, rowCount by columnCount, read from GridLayout's
 * rowCount and columnCount attributes. Children fill the cells row by row in child order, and GONE
 * children are skipped and take no cell. Columns are mirrored when the layout direction is RTL. In
 * onLayout, each child is measured exactly to its cell minus its margins and then placed there.
 * Only MarginLayoutParams are accepted, so onLayout can cast without checking.
 */
package me.lam.financemanager.faces;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class CalculatorPadLayoutV14 extends ViewGroup {
    public CalculatorPadLayoutV14(Context context) {
        this(context, null);
    }

    public CalculatorPadLayoutV14(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public CalculatorPadLayoutV14(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Reuses the platform attributes android:rowCount and android:columnCount, which sit at
        // indexes 0 and 1 of this array. Each defaults to 1 when absent, and the TypedArray is
        // recycled right after reading.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
                // GridLayout
                android.R.attr.rowCount, android.R.attr.columnCount }, defStyleAttr, 0);
        rowCount = a.getInt(0, 1);
        columnCount = a.getInt(1, 1);
        a.recycle();
    }

    /**
     * Both values divide the available space in onLayout, so a value of 0 would throw
     * ArithmeticException.
     */
    private int rowCount;
    private int columnCount;

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Any other params type is converted by generateLayoutParams(LayoutParams) into
        // MarginLayoutParams.
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();

        final boolean isRtl;
        // getLayoutDirection exists only from API 17, so older versions always lay out left to
        // right.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isRtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        } else {
            isRtl = false;
        }

        // Integer division truncates, so leftover pixels stay at the right and bottom. For
        // example, 1000 px over 3 columns gives 333 px each, leaving 1 px unused.
        final int columnWidth = Math.round(right - left - paddingLeft - paddingRight) / columnCount;
        final int rowHeight = Math.round(bottom - top - paddingTop - paddingBottom) / rowCount;
        int rowIndex = 0;
        int colIndex = 0;

        for (int index = 0; index < getChildCount(); ++index) {
            final View child = getChildAt(index);
            if (child.getVisibility() == GONE) {
                continue;
            }

            final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

            // Margins shrink the child inside its own cell; they do not push neighbouring cells.
            final int childTop = paddingTop + rowHeight * rowIndex + lp.topMargin;
            final int childBottom = childTop + rowHeight - lp.topMargin - lp.bottomMargin;
            // In RTL the column slot is mirrored; with 4 columns, colIndex 0 goes to slot 3 and
            // colIndex 3 to slot 0.
            final int childLeft = paddingLeft + columnWidth * (isRtl ? columnCount - colIndex - 1 : colIndex) + lp.leftMargin;
            final int childRight = childLeft + columnWidth - lp.leftMargin - lp.rightMargin;

            final int width = childRight - childLeft;
            final int height = childBottom - childTop;
            // Re-measures only when the cell size differs from the last measurement, which skips a
            // redundant measure pass.
            if (width != child.getMeasuredWidth() || height != child.getMeasuredHeight()) {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            child.layout(childLeft, childTop, childRight, childBottom);

            // The row advances when the column wraps. With 3 columns, colIndex 2 gives (2 + 1) / 3
            // = 1, so the row goes up by 1 and the column becomes 0. Both indexes wrap, so
            // children beyond rowCount × columnCount start again at cell (0, 0).
            rowIndex = (rowIndex + ((colIndex + 1) / columnCount)) % rowCount;
            colIndex = (colIndex + 1) % columnCount;
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }
}

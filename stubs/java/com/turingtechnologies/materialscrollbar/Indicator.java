/*
 * A small stand-in for Indicator of the MaterialScrollBar library
 * (com.turingtechnologies.materialscrollbar), written for this project (not the library's code).
 */
package com.turingtechnologies.materialscrollbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A bubble beside a {@link DragScrollBar} that names the row under the thumb while it is dragged.
 */
public abstract class Indicator extends TextView {

    public Indicator(Context context) {
        super(context);
        int size = Math.round(56 * getResources().getDisplayMetrics().density);
        setMinWidth(size);
        setMinHeight(size);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        GradientDrawable bubble = new GradientDrawable();
        bubble.setShape(GradientDrawable.OVAL);
        bubble.setColor(Color.DKGRAY);
        setBackground(bubble);
        setVisibility(GONE);
    }

    /**
     * The text to show for the row at the given adapter position.
     */
    protected abstract String textForElement(int element, RecyclerView.Adapter adapter);
}

/*
 * A LinearLayout that passes any touch event its children did not consume to a chosen descendant.
 * Before handing it over, the event's coordinates are shifted into that descendant's space. With
 * no recipient set, it behaves as a plain LinearLayout.
 */
package me.lam.financemanager.faces;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutWithDefaultTouchRecipient extends LinearLayout {

    private View defaultTouchRecipient;
    private final Rect hitRect = new Rect();

    public LinearLayoutWithDefaultTouchRecipient(Context context) {
        super(context);
    }

    public LinearLayoutWithDefaultTouchRecipient(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With no recipient set, dispatch is the normal LinearLayout behaviour.
        if (defaultTouchRecipient == null) {
            return super.dispatchTouchEvent(ev);
        }

        if (super.dispatchTouchEvent(ev)) {
            return true;
        }

        // Offsetting an empty rect gives the shift from this layout to the descendant, and the
        // recipient must be a descendant or ViewGroup throws. For example, a recipient at (40,
        // 100) gives left -40 and top -100, so a touch at (50, 120) is delivered at (10, 20).
        hitRect.set(0, 0, 0, 0);
        offsetRectIntoDescendantCoords(defaultTouchRecipient, hitRect);
        ev.setLocation(ev.getX() + hitRect.left, ev.getY() + hitRect.top);

        return defaultTouchRecipient.dispatchTouchEvent(ev);
    }

    /**
     * Passing null turns the forwarding off.
     */
    public void setDefaultTouchRecepient(View defaultTouchRecepient) {
        this.defaultTouchRecipient = defaultTouchRecepient;
    }
}

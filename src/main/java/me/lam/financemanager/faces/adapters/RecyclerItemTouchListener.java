/*
 * Turns raw touches on a RecyclerView into item click and long-click callbacks. Each event offered
 * for interception goes to a GestureDetector that calls back into this same object. The gesture
 * callbacks find the child view under the touch point and report it, with its adapter position, to
 * the ItemClickListener.
 */
package me.lam.financemanager.faces.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemTouchListener extends GestureDetector.SimpleOnGestureListener
        implements RecyclerView.OnItemTouchListener {
    private ItemClickListener listener;

    private GestureDetector gestureDetector;

    private RecyclerView recyclerView;

    public RecyclerItemTouchListener(RecyclerView recyclerView, ItemClickListener listener) {
        if (recyclerView == null || listener == null) {
            throw new IllegalArgumentException("RecyclerView and Listener arguments can not be null");
        }
        this.recyclerView = recyclerView;
        this.listener = listener;

        gestureDetector = new GestureDetector(recyclerView.getContext(), this);
    }

    private View findChildViewUnder(MotionEvent motionEvent) {
        return recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        return;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        return;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        View view = findChildViewUnder(e);
        if (view != null) {
            // The position can be RecyclerView.NO_POSITION when the view has no current adapter
            // position; it is passed on unchanged.
            int childAdapterPosition = recyclerView.getChildAdapterPosition(view);
            listener.onItemLongClick(recyclerView, view, childAdapterPosition);
            view.setPressed(false);
        }
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // Shows the pressed state as soon as the press is recognised; a following tap or long
        // press clears it.
        View view = findChildViewUnder(e);
        if (view != null) {
            view.setPressed(true);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        boolean handled = false;
        View view = findChildViewUnder(e);
        if (view != null) {
            view.setPressed(false);
            int childAdapterPosition = recyclerView.getChildAdapterPosition(view);
            listener.onItemClick(recyclerView, view, childAdapterPosition);
            handled = true;
        }
        return handled;
    }

    public interface ItemClickListener {
        void onItemClick(RecyclerView recyclerView, View view, int position);

        void onItemLongClick(RecyclerView recyclerView, View view, int position);
    }
}

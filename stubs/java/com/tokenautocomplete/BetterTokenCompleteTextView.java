/*
 * A small stand-in for BetterTokenCompleteTextView, an unpublished variant of TokenAutoComplete's
 * TokenCompleteTextView, written for this project (not the library's code). It extends the served
 * com.splitwise:tokenautocomplete TokenCompleteTextView and adds only what the app calls: a
 * multi-select click style, setTokenSelected and the onTokenSelectChanged hook.
 */
package com.tokenautocomplete;

import android.content.Context;
import android.text.Editable;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public abstract class BetterTokenCompleteTextView<T> extends TokenCompleteTextView<T> {

    /**
     * Select behaves as in TokenCompleteTextView. With MultiSelectDeselect each tap on a token
     * toggles that token alone, any number of tokens may be selected at once, and each change is
     * reported to {@link #onTokenSelectChanged}.
     */
    public enum TokenClickStyle {
        Select(TokenCompleteTextView.TokenClickStyle.Select),
        // The served view gets None, so that it neither acts on taps nor clears selections.
        MultiSelectDeselect(TokenCompleteTextView.TokenClickStyle.None);

        private final TokenCompleteTextView.TokenClickStyle servedStyle;

        TokenClickStyle(TokenCompleteTextView.TokenClickStyle servedStyle) {
            this.servedStyle = servedStyle;
        }
    }

    private TokenClickStyle clickStyle;

    public BetterTokenCompleteTextView(Context context) {
        super(context);
    }

    public BetterTokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BetterTokenCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTokenClickStyle(TokenClickStyle style) {
        clickStyle = style;
        setTokenClickStyle(style.servedStyle);
    }

    /**
     * Shows the token equal to the given one as selected or not. This does not call
     * onTokenSelectChanged: only taps do.
     */
    public void setTokenSelected(T token, boolean selected) {
        Editable text = getText();
        if (text == null) {
            return;
        }
        for (TokenCompleteTextView.TokenImageSpan span
                : text.getSpans(0, text.length(), TokenCompleteTextView.TokenImageSpan.class)) {
            if (token != null && token.equals(span.getToken()) && span.view.isSelected() != selected) {
                span.view.setSelected(selected);
                invalidate();
            }
        }
    }

    /**
     * Called when a tap changes the selection of a token (MultiSelectDeselect only).
     */
    protected void onTokenSelectChanged(T token, boolean selected) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean onTouchEvent(MotionEvent event) {
        if (clickStyle == TokenClickStyle.MultiSelectDeselect
                && event.getActionMasked() == MotionEvent.ACTION_UP) {
            TokenCompleteTextView.TokenImageSpan span = spanAt(event.getX(), event.getY());
            if (span != null) {
                boolean selected = !span.view.isSelected();
                span.view.setSelected(selected);
                invalidate();
                onTokenSelectChanged((T) span.getToken(), selected);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /** The token drawn under the given view coordinates, or null. */
    private TokenCompleteTextView.TokenImageSpan spanAt(float viewX, float viewY) {
        Editable text = getText();
        Layout layout = getLayout();
        if (text == null || layout == null) {
            return null;
        }
        float x = viewX - getTotalPaddingLeft() + getScrollX();
        int line = layout.getLineForVertical((int) (viewY - getTotalPaddingTop() + getScrollY()));
        int offset = layout.getOffsetForHorizontal(line, x);
        for (TokenCompleteTextView.TokenImageSpan span
                : text.getSpans(offset, offset, TokenCompleteTextView.TokenImageSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            float left = layout.getPrimaryHorizontal(start);
            float right = layout.getLineForOffset(end) == line
                    ? layout.getPrimaryHorizontal(end) : layout.getLineRight(line);
            if (layout.getLineForOffset(start) == line && x >= left && x <= right) {
                return span;
            }
        }
        return null;
    }
}

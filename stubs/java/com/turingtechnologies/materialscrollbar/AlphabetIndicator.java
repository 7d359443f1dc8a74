/*
 * A small stand-in for AlphabetIndicator of the MaterialScrollBar library
 * (com.turingtechnologies.materialscrollbar), written for this project (not the library's code).
 */
package com.turingtechnologies.materialscrollbar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

/**
 * Shows the character the adapter (an {@link INameableAdapter}) gives for the row under the thumb.
 */
public class AlphabetIndicator extends Indicator {

    public AlphabetIndicator(Context context) {
        super(context);
    }

    @Override
    protected String textForElement(int element, RecyclerView.Adapter adapter) {
        if (adapter instanceof INameableAdapter) {
            Character character = ((INameableAdapter) adapter).getCharacterForElement(element);
            return character == null ? "" : character.toString().toUpperCase();
        }
        return "";
    }
}

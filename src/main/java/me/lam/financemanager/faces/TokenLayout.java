/*
 * A LinearLayout token that shows a close icon at the end of its name text while selected, and
 * removes it when deselected.
 */
package me.lam.financemanager.faces;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import me.lam.financemanager.R;

public class TokenLayout extends LinearLayout {

    public TokenLayout(Context context) {
        super(context);
    }

    public TokenLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // The layout needs a child with id name; it is looked up on every call.
        TextView nameView = ButterKnife.findById(this, R.id.name);
        // Setting all four drawables to 0 clears the icon again.
        if (selected) nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_close_white, 0);
        else nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }
}

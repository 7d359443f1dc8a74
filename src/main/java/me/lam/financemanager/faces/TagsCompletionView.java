/*
 * A token autocomplete field whose tokens are Tag objects, each shown as an inflated closable chip
 * bearing the tag's name. The base class calls defaultObject to turn typed text into a token,
 * getViewForObject to render it, and onTokenSelectChanged when a token's selection flips. Here the
 * selection hook does nothing, so subclasses can override onTagSelectChanged.
 */
package me.lam.financemanager.faces;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.tokenautocomplete.BetterTokenCompleteTextView;

import me.lam.financemanager.R;
import me.lam.financemanager.daos.Tag;

public class TagsCompletionView extends BetterTokenCompleteTextView {

    public TagsCompletionView(Context context) {
        super(context);
    }

    public TagsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagsCompletionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected View createTokenView(Tag tag) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed for layout params only, with attachToRoot false, because the token
        // view is placed by the base class. The layout's root must be a LinearLayout or the cast
        // fails.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.tag_token_closable, (ViewGroup)getParent(), false);
        TextView nameView = ButterKnife.findById(view, R.id.name);
        nameView.setText(tag.getName());
        return view;
    }

    @Override
    protected Object defaultObject(String completionText) {
        // The new Tag only gets a name; no other field is set.
        return createTag(completionText);
    }

    @Override
    protected void onTokenSelectChanged(Object item, boolean selected) {
        // The cast relies on every token being a Tag.
        onTagSelectChanged((Tag) item, selected);
    }

    /**
     * Intentionally empty hook for subclasses.
     */
    protected void onTagSelectChanged(Tag item, boolean selected) {}

    @Override
    protected View getViewForObject(Object object) {
        Tag tag = (Tag)object;
        return createTokenView(tag);
    }

    protected Tag createTag(String text) {
        Tag tag = new Tag();
        tag.setName(text);
        return tag;
    }
}

/*
 * Works like the closable tag field, but renders each Tag as a plain selectable TextView. It also
 * forwards selection changes to an optional listener. The base class creates Tags from typed text
 * through defaultObject, renders them through getViewForObject, and reports selection through
 * onTokenSelectChanged. That last call is narrowed to onTagSelectChanged and then passed to
 * whatever listener was set with setOnSelectChangeListener.
 */
package me.lam.financemanager.faces;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tokenautocomplete.BetterTokenCompleteTextView;

import me.lam.financemanager.R;
import me.lam.financemanager.daos.Tag;

public class TagsSelectionView extends BetterTokenCompleteTextView {

    public interface OnSelectChangeListener {
        void onTagSelectChanged(Tag tag, boolean isSelected);
    }

    private OnSelectChangeListener selectListener;

    public TagsSelectionView(Context context) {
        super(context);
    }

    public TagsSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagsSelectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected View createSelectableView(Tag tag) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root of tag_token_selectable must be a TextView or this cast fails; the view is not
        // attached to the parent here.
        TextView view = (TextView) inflater.inflate(R.layout.tag_token_selectable, (ViewGroup)getParent(), false);
        view.setText(tag.getName());
        return view;
    }

    @Override
    protected Object defaultObject(String completionText) {
        return createTag(completionText);
    }

    @Override
    protected void onTokenSelectChanged(Object item, boolean selected) {
        // The cast relies on every token being a Tag.
        onTagSelectChanged((Tag) item, selected);
    }

    protected void onTagSelectChanged(Tag item, boolean selected) {
        // With no listener set, selection changes are silently dropped.
        if (selectListener != null) selectListener.onTagSelectChanged(item, selected);
    }

    @Override
    protected View getViewForObject(Object object) {
        Tag tag = (Tag)object;
        return createSelectableView(tag);
    }

    protected Tag createTag(String text) {
        Tag tag = new Tag();
        tag.setName(text);
        return tag;
    }

    /**
     * Replaces any earlier listener; passing null turns forwarding off.
     */
    public void setOnSelectChangeListener(OnSelectChangeListener listener) {
        selectListener = listener;
    }
}

/*
 * Lists tags for renaming in place: row 0 is a header with the tag count and each later row holds
 * one tag's name. Each row view gets the separator filter and, if it is an EditText, a text-change
 * listener when it is created. A valid new name is checked against other tags of the same type and
 * written under the tag's own id. It is then copied onto the in-memory Tag and posted on the event
 * bus.
 */
package me.lam.financemanager.faces.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import me.lam.financemanager.R;
import me.lam.financemanager.activities.BaseActivity;
import me.lam.financemanager.daos.Tag;
import me.lam.financemanager.daos.TagDao;
import me.lam.financemanager.fragments.RenameTagsFragment;
import me.lam.financemanager.utils.EventBus;
import me.lam.financemanager.utils.DatabaseManager;

public final class RenameTagsAdapter extends RecyclerView.Adapter<RenameTagsAdapter.TagViewHolder> {
    private final RenameTagsFragment fragment;

    private final List<Tag> tags;

    private final InputFilter tagNameFilter;

    public RenameTagsAdapter(RenameTagsFragment fragment, List<Tag> tags) {
        this.fragment = fragment;
        this.tags = tags;

        // Drops typed text that occurs in the separator list
        this.tagNameFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // The separators are joined via Arrays.toString with the brackets cut off, and any
                // input holding a character of that text is dropped, a typed separator or a paste.
                // The joined text also holds ", ", so a typed space is dropped too.
                if (!source.toString().replaceAll("[" + Arrays.toString(BaseActivity.SEPARATORS).substring(1, Arrays.toString(BaseActivity.SEPARATORS).length() - 1) + "]", "").contentEquals(source)) {
                    return "";
                }
                return null;
            }
        };
    }

    private void attachRenameListener(TagViewHolder holder) {
        if (holder.nameView instanceof EditText) {
            final EditText editText = (EditText) holder.nameView;
            fragment.setOnTextChanged(editText, new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {
                @Override
                public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent event) {
                    // The Tag is read from the view at event time rather than captured at
                    // creation, because a holder is reused for different tags.
                    final String text = event.text().toString();
                    final Tag tag = (Tag) editText.getTag();
                    // Names under two characters only mark the field with an error. A name equal
                    // to the stored one is skipped, so rebinding a row with its own name writes
                    // nothing.
                    if (TextUtils.isEmpty(text) || text.length() < 2) {
                        editText.setError(editText.getContext().
                                getString(R.string.tag_error_text));
                    } else if (!tag.getName().equals(text)) {
                        // propagate change to db
                        DatabaseManager.queryFromFragment(fragment, Tag.class, new DatabaseManager.DaoFunction<TagDao, Tag>() {
                            @Override
                            public Tag apply(TagDao tagDao) {
                                // Seeks another tag, excluding this id, with the same type and the
                                // new name; null means the name is free.
                                return tagDao.queryBuilder().where(TagDao.Properties.Id.notEq(tag.getId()),
                                        TagDao.Properties.Type.eq(tag.getType()),
                                        TagDao.Properties.Name.eq(text)).unique();
                            }
                        }, new DatabaseManager.ResultCallback<Tag>() {
                            @Override
                            public void onResult(Tag existingTag) {
                                // No clash: insertOrReplace with the tag's existing id overwrites
                                // that row and keeps its type and date.
                                if (existingTag == null) {
                                    DatabaseManager.queryFromFragment(fragment, Tag.class, new DatabaseManager.DaoFunction<TagDao, Long>() {
                                        @Override
                                        public Long apply(TagDao tagDao) {
                                            return tagDao.insertOrReplace(new Tag(tag.getId(), tag.getType(), text, tag.getDate()));
                                        }
                                    }, new DatabaseManager.ResultCallback<Long>() {
                                        @Override
                                        public void onResult(Long rowId) {
                                            // A missing or non-positive row id is taken as a
                                            // failed write and throws before the in-memory Tag
                                            // changes.
                                            if (rowId == null || rowId <= 0) {
                                                throw new RuntimeException();
                                            }
                                            // The Tag object is renamed only after the write
                                            // succeeds, and the post lets EventBus subscribers
                                            // react to it.
                                            tag.setName(text);
                                            EventBus.getInstance().post(tag);
                                        }
                                    });
                                } else {
                                    editText.setError(editText.getContext().
                                            getString(R.string.tag_exists_text));
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header; with a null list only the header remains, and it shows a
        // count of 0.
        return tags == null ? 1 : tags.size() + 1;
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return newViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(TagViewHolder tagViewHolder, int position) {
        bindItem(tagViewHolder, position);
    }

    public void bindItem(TagViewHolder viewHolder, int position) {
        if (position == 0) {
            viewHolder.nameView.setText(fragment.getString(R.string.tags, (tags == null ? 0 : tags.size())));
        } else {
            // setTag runs before setText so the row's Tag is in place before its text changes.
            viewHolder.nameView.setTag(tags.get(position - 1));
            viewHolder.nameView.setText(tags.get(position - 1).getName());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the layout resource itself, so newViewHolder inflates it directly:
        // list_item_9 for the header, list_item_8 for tag rows.
        return position == 0 ? R.layout.list_item_9 : R.layout.list_item_8;
    }

    @Override
    public long getItemId(int position) {
        // Ids follow the tag index, so the header gets -1 and the first tag 0.
        return position - 1;
    }

    public TagViewHolder newViewHolder(ViewGroup viewGroup, int resid) {
        final View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(resid, viewGroup, false);

        TagViewHolder holder = new TagViewHolder(itemView);
        // The filter and listener are attached here at creation rather than on each bind, so a
        // reused row keeps a single listener.
        holder.nameView.setFilters(new InputFilter[]{tagNameFilter});
        attachRenameListener(holder);

        return holder;
    }

    static final class TagViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;

        public TagViewHolder(View itemView) {
            super(itemView);

            this.nameView = (TextView) itemView;
        }
    }
}

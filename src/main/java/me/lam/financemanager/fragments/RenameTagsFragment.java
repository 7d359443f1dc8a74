/*
 * Lists the tags of one type, expense or income as chosen by the KEY_FRAGMENT_TYPE argument, that
 * are linked to matching balances, in a RecyclerView with a rename adapter. Loading chains two
 * DatabaseManager queries: balances give their distinct tag group ids, and then the tags in those
 * groups are read newest first. The tag list is deduplicated and installed on the main thread,
 * unless the view was destroyed in the meantime. Loading starts from onViewReady, so the view
 * field is already bound.
 */
package me.lam.financemanager.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import me.lam.financemanager.R;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.daos.BalanceDao;
import me.lam.financemanager.daos.Tag;
import me.lam.financemanager.daos.TagDao;
import me.lam.financemanager.daos.TagJoin;
import me.lam.financemanager.daos.TagJoinDao;
import me.lam.financemanager.daos.TagType;
import me.lam.financemanager.faces.DividerItemDecoration;
import me.lam.financemanager.faces.adapters.RenameTagsAdapter;
import me.lam.financemanager.utils.DatabaseManager;

public class RenameTagsFragment extends BaseFragment {

    /**
     * Bound in onViewCreated and nulled by unbind in onDestroyView.
     */
    @Bind(R.id.recycler_view) RecyclerView mRecyclerView;

    /**
     * Replaced with a new adapter each time a load finishes.
     */
    private RenameTagsAdapter adapter;

    private void loadTags(final TagType type) {
        DatabaseManager.queryFromFragment(this, Balance.class,
                new DatabaseManager.DaoFunction<BalanceDao, List<Long>>() {
                    @Override
                    public List<Long> apply(BalanceDao balanceDao) {
                        // EXPENSE selects tagged non-positive expense balances, and INCOME, the
                        // only other value passed here, uses tagged savings and expense. The empty
                        // array fills the varargs after the first condition, so only that one
                        // condition applies.
                        List<Balance> balances = balanceDao
                                .queryBuilder()
                                .where(
                                        type == TagType.EXPENSE ?
                                                balanceDao.queryTaggedNonPositiveExpense() : balanceDao.queryTaggedSavingsAndExpense(),
                                        new de.greenrobot.dao.query.WhereCondition[0])
                                .list();
                        List<Long> tagGroupIds = new ArrayList<>();
                        // Keeps each group id once, in first-seen order: ids 5, 7, 5 give [5, 7].
                        for (Balance balance : balances) {
                            if (!tagGroupIds.contains(balance.getTagGroupId())) {
                                tagGroupIds.add(balance.getTagGroupId());
                            }
                        }
                        return tagGroupIds;
                    }
                }, new DatabaseManager.ResultCallback<List<Long>>() {
                    @Override
                    public void onResult(final List<Long> tagGroupIds) {
                        // The tag query starts from this callback, so it runs only after the group
                        // ids are known.
                        DatabaseManager.queryFromFragment(RenameTagsFragment.this, Tag.class,
                                new DatabaseManager.DaoFunction<TagDao, List<Tag>>() {
                                    @Override
                                    public List<Tag> apply(TagDao tagDao) {
                                        // With no group ids the query is skipped and an empty list
                                        // is returned.
                                        if (tagGroupIds != null && !tagGroupIds.isEmpty()) {
                                            de.greenrobot.dao.query.QueryBuilder<Tag> builder = tagDao.queryBuilder();
                                            // The join matches each tag's key to TagJoin.TagId and
                                            // keeps rows whose group is in the list, so a tag
                                            // linked to several of those groups comes back once
                                            // per link.
                                            builder.join(TagJoin.class, TagJoinDao.Properties.TagId)
                                                    .where(TagJoinDao.Properties.TagGroupId.in(tagGroupIds));
                                            // Type is compared by the enum's ordinal, so the match
                                            // depends on the declaration order of TagType; results
                                            // are ordered newest first by Date.
                                            return builder
                                                    .where(
                                                            TagDao.Properties.Type.eq(
                                                                    type.ordinal()),
                                                            new de.greenrobot.dao.query.WhereCondition[0])
                                                    .orderDesc(TagDao.Properties.Date)
                                                    .list();
                                        } else {
                                            return new ArrayList<>();
                                        }
                                    }
                                }, new DatabaseManager.ResultCallback<List<Tag>>() {
                                    @Override
                                    public void onResult(final List<Tag> tags) {
                                        // Because observeOn comes before map, the dedupe itself
                                        // runs on the main thread; subscribeOn only moves the
                                        // emission of the list.
                                        rx.Observable.<List<Tag>>just(tags)
                                                .subscribeOn(rx.schedulers.Schedulers.computation())
                                                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                                                .map(new rx.functions.Func1<List<Tag>, List<Tag>>() {
                                                    @Override
                                                    public List<Tag> call(List<Tag> tags) {
                                                        // A null or empty list maps to null, and that null
                                                        // is what the adapter receives.
                                                        List<Tag> noDuplicates = null;
                                                        if (tags != null && !tags.isEmpty()) {
                                                            noDuplicates = new ArrayList<>();
                                                            for (Tag tag : tags) {
                                                                // Duplicates from the join are dropped using Tag's
                                                                // equals, which keeps the first, and therefore
                                                                // newest, occurrence.
                                                                if (!noDuplicates.contains(tag)) {
                                                                    noDuplicates.add(tag);
                                                                }
                                                            }
                                                        }
                                                        return noDuplicates;
                                                    }
                                                })
                                                .compose(RenameTagsFragment.this.bindUntilEvent(
                                                        com.trello.rxlifecycle.FragmentEvent.DESTROY_VIEW))
                                                .subscribe(new rx.functions.Action1<List<Tag>>() {
                                                    @Override
                                                    public void call(List<Tag> tags) {
                                                        // Reached only if the view has not been destroyed
                                                        // first, because the chain is bound to DESTROY_VIEW
                                                        // and a later result is not delivered.
                                                        adapter = new RenameTagsAdapter(
                                                                RenameTagsFragment.this, tags);
                                                        mRecyclerView.setLayoutManager(new
                                                                LinearLayoutManager(getActivity()));
                                                        mRecyclerView.addItemDecoration(
                                                                new DividerItemDecoration(getActivity()));
                                                        // setHasFixedSize tells the list that adapter
                                                        // changes do not alter its own size.
                                                        mRecyclerView.setHasFixedSize(true);
                                                        mRecyclerView.setAdapter(adapter);
                                                    }
                                                });
                                    }
                                }
                        );
                    }
                }
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rename_tags, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ButterKnife.bind(this, view);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void onViewReady(View view, Bundle savedInstanceState) {
        // getInt returns 0 when the key is missing, so a bundle without it loads expense tags; any
        // value other than 0 or 1 throws.
        int fragmentType = getArguments().getInt("KEY_FRAGMENT_TYPE");
        switch (fragmentType) {
            case 0:
                loadTags(TagType.EXPENSE);
                break;
            case 1:
                loadTags(TagType.INCOME);
                break;
            default:
                throw new RuntimeException();
        }
    }

    @Override
    public void onDestroyView() {
        // Unbinding nulls mRecyclerView once the view is gone.
        ButterKnife.unbind(this);
        super.onDestroyView();
    }
}

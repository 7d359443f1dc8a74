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

/**
 * Lists the tags of one type, expense or income, that belong to tag groups used by balances of
 * that type.
 */
public class RenameTagsFragment extends BaseFragment {

    @Bind(R.id.recycler_view) RecyclerView mRecyclerView;

    private RenameTagsAdapter adapter;

    /**
     * Two chained queries. The first collects the tag group ids of matching balances, and the
     * second loads the tags joined to those groups.
     */
    private void loadTags(final TagType type) {
        DatabaseManager.queryFromFragment(this, Balance.class,
                new DatabaseManager.DaoFunction<BalanceDao, List<Long>>() {
                    @Override
                    public List<Long> apply(BalanceDao balanceDao) {
                        List<Balance> balances = balanceDao
                                .f()
                                .a(
                                        type == TagType.EXPENSE ?
                                                balanceDao.expenseCondition() : balanceDao.incomeCondition(),
                                        new a.a.a.c.i[0])
                                .c();
                        // Keeps first-seen order. Each id, null included, appears once.
                        List<Long> tagGroupIds = new ArrayList<>();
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
                        DatabaseManager.queryFromFragment(RenameTagsFragment.this, Tag.class,
                                new DatabaseManager.DaoFunction<TagDao, List<Tag>>() {
                                    @Override
                                    public List<Tag> apply(TagDao tagDao) {
                                        // With no group ids there is nothing to join against, so
                                        // the query is skipped and an empty list returned.
                                        if (tagGroupIds != null && !tagGroupIds.isEmpty()) {
                                            a.a.a.c.g<Tag> builder = tagDao.f();
                                            // Joins through TagJoin, so a tag in several of the
                                            // collected groups can come back once per group. The
                                            // loop below removes such repeats.
                                            builder.a(TagJoin.class, TagJoinDao.Properties.TagId)
                                                    .a(TagJoinDao.Properties.TagGroupId.a(tagGroupIds));
                                            return builder
                                                    .a(
                                                            TagDao.Properties.Type.a(
                                                                    type.ordinal()),
                                                            new a.a.a.c.i[0])
                                                    .b(TagDao.Properties.Date)
                                                    .c();
                                        } else {
                                            return new ArrayList<>();
                                        }
                                    }
                                }, new DatabaseManager.ResultCallback<List<Tag>>() {
                                    @Override
                                    public void onResult(final List<Tag> tags) {
                                        c.b_2.<List<Tag>>a(tags)
                                                .b(c.h.e.b())
                                                .a(c.a.b.a_2.a())
                                                .d(new c.c.e<List<Tag>, List<Tag>>() {
                                                    @Override
                                                    public List<Tag> a(List<Tag> tags) {
                                                        // Equality is decided by Tag.equals. Null or empty
                                                        // input yields null, not an empty list, and that
                                                        // null is passed on to RenameTagsAdapter.
                                                        List<Tag> noDuplicates = null;
                                                        if (tags != null && !tags.isEmpty()) {
                                                            noDuplicates = new ArrayList<>();
                                                            for (Tag tag : tags) {
                                                                if (!noDuplicates.contains(tag)) {
                                                                    noDuplicates.add(tag);
                                                                }
                                                            }
                                                        }
                                                        return noDuplicates;
                                                    }
                                                })
                                                .a(RenameTagsFragment.this.a(
                                                        com.trello.rxlifecycle.b_2.DESTROY_VIEW))
                                                .a(new c.c.b_2<List<Tag>>() {
                                                    @Override
                                                    public void a(List<Tag> tags) {
                                                        // A new adapter and layout manager are created on
                                                        // every result.
                                                        adapter = new RenameTagsAdapter(
                                                                RenameTagsFragment.this, tags);
                                                        mRecyclerView.setLayoutManager(new
                                                                LinearLayoutManager(j()));
                                                        mRecyclerView.a(
                                                                new DividerItemDecoration(j()));
                                                        // setHasFixedSize tells the RecyclerView that
                                                        // adapter changes do not change its own size.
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
    public View a(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rename_tags, container, false);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        // Binds the views before the base call schedules onViewReady, so mRecyclerView is set when
        // loadTags runs.
        ButterKnife.bind(this, view);
        super.a(view, savedInstanceState);
    }

    @Override
    protected void onViewReady(View view, Bundle savedInstanceState) {
        // A missing key reads as 0 and loads expense tags. Any value other than 0 or 1 throws.
        int fragmentType = h().getInt("KEY_FRAGMENT_TYPE");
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
    public void f() {
        // Clears the bound views before the base call.
        ButterKnife.unbind(this);
        super.f();
    }
}

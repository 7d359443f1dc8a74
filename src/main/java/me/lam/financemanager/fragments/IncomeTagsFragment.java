/*
 * Shows the same income-related balances as a flat sticky-header list, one row per balance, and
 * opens the matching edit screen when a row is tapped. loadBalances queries the database, then
 * either fills the adapter directly or shows the empty view in the activity's incomes_content
 * container. The adapter and header decoration are created in onViewReady and shared by filter,
 * the click listeners and the data observer. Reloads come from refresh, visibility changes and
 * EventBus balance and tag events. filter can defer a search until every row's extra text has
 * loaded.
 */
package me.lam.financemanager.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersTouchListener;
import com.trello.rxlifecycle.FragmentEvent;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.lam.financemanager.R;
import me.lam.financemanager.activities.AllocationAdjustmentActivity;
import me.lam.financemanager.activities.EditDepositActivity;
import me.lam.financemanager.activities.EditTransferActivity;
import me.lam.financemanager.activities.EditWithdrawalActivity;
import me.lam.financemanager.activities.EditIncomeActivity;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.daos.BalanceDao;
import me.lam.financemanager.daos.Tag;
import me.lam.financemanager.daos.TagType;
import me.lam.financemanager.faces.DividerItemDecoration;
import me.lam.financemanager.faces.RecyclerItemClickListener;
import me.lam.financemanager.faces.adapters.AccountBalanceAdapter;
import me.lam.financemanager.utils.DatabaseManager;
import me.lam.financemanager.utils.EventBus;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IncomeTagsFragment extends BaseFragment {
    /**
     * Built over the adapter in onViewReady and used by the header touch listener, the data
     * observer and onConfigurationChanged.
     */
    private StickyRecyclerHeadersDecoration headerDecoration;
    /**
     * Null until onViewReady, so filter, refresh and the event handlers check it. loadBalances
     * must run only after onViewReady, because its callback clears the adapter unchecked.
     */
    private AccountBalanceAdapter adapter;

    /**
     * Loads balances of any of the five kinds, ordered by date and then id, and shows either the
     * list or the empty view.
     */
    private void loadBalances() {
        DatabaseManager.queryFromFragment(IncomeTagsFragment.this, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, List<Balance>>() {
            @Override
            public List<Balance> apply(BalanceDao dao) {
                // whereOr with two conditions plus an array matches a row meeting any of the five;
                // rows come newest first by date, then by id.
                return dao.queryBuilder().
                        whereOr(dao.queryTaggedSavingsAndExpense(), dao.queryDeposits(), new de.greenrobot.dao.query.WhereCondition[]{dao.queryAccountedSavingsAndExpense(),
                                dao.queryTransfers(), dao.queryUntaggedSavingsAndExpense()}).
                        orderDesc(BalanceDao.Properties.Date, BalanceDao.Properties.Id).list();
            }
        }, new DatabaseManager.ResultCallback<List<Balance>>() {
            @Override
            public void onResult(List<Balance> balances) {
                // A null result is handled the same as an empty list.
                boolean isEmpty = balances == null || balances.isEmpty();

                // Cleared before the activity check, so even a detached fragment drops the stale
                // rows.
                adapter.clear();

                if (getActivity() == null) return;

                // The empty view lives in the activity's incomes_content container and is looked
                // up there on each result.
                ViewGroup group = ButterKnife.findById(getActivity(), R.id.incomes_content);
                TextView emptyView = ButterKnife.findById(group, R.id.empty_view);

                if (isEmpty) {
                    // The first empty result inflates and adds the empty view; later ones reuse it
                    // and make it visible again.
                    if (emptyView == null) {
                        emptyView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.empty_view, group, false);
                        emptyView.setText(R.string.no_income);
                        group.addView(emptyView);
                    } else {
                        emptyView.setText(R.string.no_income);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (emptyView != null) emptyView.setVisibility(View.GONE);
                    // Rows are added as queried, one per balance, with no monthly summing.
                    adapter.addBalances(balances);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_view, container, false);
    }

    @Override
    public void refresh() {
        if (getUserVisibleHint() || adapter != null && adapter.getItemCount() != 0) loadBalances();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getInstance().register(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ButterKnife.bind(this, view);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void filter(final Integer filterType, final String text) {
        // A filter requested before onViewReady has created the adapter is ignored.
        if (adapter == null) return;

        // Filters at once when there is no filterType or the list has items. Only a filterType filter on
        // an empty list waits for the data below.
        if (filterType != null && adapter.getItemCount() > 0 || filterType == null) {
            adapter.filter(filterType, text);
        } else {
            // The polling runs on an io thread because it sleeps between checks; the count it
            // returns is handled on the main thread.
            rx.Observable.just(adapter).subscribeOn(rx.schedulers.Schedulers.computation()).observeOn(rx.schedulers.Schedulers.io()).map(new rx.functions.Func1<AccountBalanceAdapter, Integer>() {
                @Override
                public Integer call(AccountBalanceAdapter adapter) {
                    /*
                     * Waits while the search text is unchanged until the extra texts of all items are loaded,
                     * so the dataset can be filtered on them.
                     */
                    int count = 0;

                    // Keeps waiting only while the fragment is added and the focused view is a
                    // SearchView text field still holding the same text, so typing something else
                    // ends the wait. For example, 3 items with one extras text still empty means a
                    // 100 ms sleep and another pass.
                    while (IncomeTagsFragment.this.isAdded() && getActivity() != null
                            && getActivity().getCurrentFocus() instanceof SearchView.SearchAutoComplete
                            && ((SearchView.SearchAutoComplete) getActivity().getCurrentFocus()).getText().toString().equals(text)) {
                        count = adapter.getItemCount();

                        // An empty list never counts as loaded, so the loop keeps waiting for rows
                        // to arrive.
                        boolean loaded = count != 0;

                        for (int i = 0; i < count; i++)
                            loaded &= !TextUtils.isEmpty(adapter.getItem(i).getExtrasText());

                        if (loaded) break;

                        SystemClock.sleep(100);
                    }

                    // Returns the last count seen, or 0 if the loop never ran.
                    return count;
                }
            }).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW)).subscribe(new rx.functions.Action1<Integer>() {
                @Override
                public void call(Integer itemCount) {
                    // Filters only when rows exist and the search text is still the one this call
                    // was made for. The subscription ends when the view is destroyed.
                    if (itemCount > 0 && getActivity() != null && getActivity().getCurrentFocus() instanceof SearchView.SearchAutoComplete
                            && ((SearchView.SearchAutoComplete) getActivity().getCurrentFocus()).getText().toString().equals(text))
                        adapter.filter(filterType, text);
                }
            });
        }
    }

    @Override
    protected void onViewReady(View view, Bundle savedInstanceState) {
        // Wires the list, sticky headers, header and row taps, and the header cache reset, then
        // starts the first load if allowed.
        RecyclerView recyclerView = (RecyclerView) view;

        adapter = new AccountBalanceAdapter(IncomeTagsFragment.this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The touch listener below needs this same decoration instance to map taps onto header
        // positions.
        headerDecoration = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(headerDecoration);

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

        StickyRecyclerHeadersTouchListener touchListener = new StickyRecyclerHeadersTouchListener(recyclerView, headerDecoration);
        touchListener.setOnHeaderClickListener(new StickyRecyclerHeadersTouchListener.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(View view, final int position, final long headerId) {
                rx.Observable.just(position).
                        subscribeOn(rx.schedulers.Schedulers.computation()).observeOn(rx.schedulers.Schedulers.computation()).
                        filter(new rx.functions.Func1<Integer, Boolean>() {
                            @Override
                            public Boolean call(Integer integer) {
                                return true;
                            }
                        }).map(new rx.functions.Func1<Integer, String>() {
                    @Override
                    public String call(Integer position) {
                        return adapter.getSectionTitle(position);
                    }
                }).filter(new rx.functions.Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String name) {
                        return !TextUtils.isEmpty(name);
                    }
                }).map(new rx.functions.Func1<String, String[]>() {
                    @Override
                    public String[] call(String name) {
                        // Trims, then splits on single spaces, so two spaces in a row yield an
                        // empty word.
                        return name.trim().split(" ");
                    }
                }).filter(new rx.functions.Func1<String[], Boolean>() {
                    @Override
                    public Boolean call(String[] names) {
                        return names.length > 1;
                    }
                }).map(new rx.functions.Func1<String[], List<Map<String, String>>>() {
                    @Override
                    public List<Map<String, String>> call(String[] names) {
                        // Each word becomes a single-entry map keyed by String's class name.
                        List<Map<String, String>> data = new ArrayList<>();

                        for (String name : names) {
                            Map<String, String> map = new HashMap<>();
                            map.put(String.class.getName(), name);
                            data.add(map);
                        }

                        return data;
                    }
                }).compose(IncomeTagsFragment.this.bindUntilEvent(FragmentEvent.CREATE_VIEW)).
                        observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.functions.Action1<List<Map<String, String>>>() {
                    @Override
                    public void call(List<Map<String, String>> data) {
                        Bundle args = new Bundle();
                        args.putString(String.class.getName(), formatRelativeDate(headerId));
                        // The cast holds because ArrayList and HashMap are Serializable.
                        args.putSerializable(List.class.getName(), (Serializable) data);
                        ListDialogFragment dialog = new ListDialogFragment();
                        dialog.setArguments(args);
                        dialog.show(IncomeTagsFragment.this.getFragmentManager(), ListDialogFragment.class.getName());
                    }
                });
            }
        });
        recyclerView.addOnItemTouchListener(touchListener);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Balance balance = adapter.getItem(position);

                Class<?> activityClass;
                // Picks the edit screen from the balance kind; a balance of none of the five kinds
                // throws a RuntimeException.
                if (balance.isTaggedSavingsAndExpense()) activityClass = EditIncomeActivity.class;
                else if (balance.isDeposit()) activityClass = EditDepositActivity.class;
                else if (balance.isAccountedSavingsAndExpense()) activityClass = EditWithdrawalActivity.class;
                else if (balance.isTransfer()) activityClass = EditTransferActivity.class;
                else if (balance.isUntaggedSavingsAndExpense()) activityClass = AllocationAdjustmentActivity.class;
                else throw new RuntimeException();

                // The intent carries a new Balance built from the row's fields instead of the
                // adapter's own instance.
                Balance balanceCopy = new Balance(balance.getId(), balance.getCurrencyCode(), balance.getSavings(), balance.getExpense(), balance.getDate(),
                        balance.getNote(), balance.getAccount(), balance.getHide(), balance.getTagGroupId());
                // The name comes from the text_1 extra the adapter holds for the row, so that
                // extra must be non-null.
                balanceCopy.setName(balance.getExtra(R.id.text_1).toString());
                Intent intent = new Intent(getActivity(), activityClass);
                intent.putExtra(Balance.class.getName(), balanceCopy);
                startActivity(intent);
            }
        }));

        // On each full data change, the decoration's header cache is reset so headers are rebuilt
        // for the new rows.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Clear the decoration's cached headers so they are rebuilt for the new data
                try {
                    // Depends on a private field named "mHeaderRects" in the library class. If the lookup
                    // fails, the exception is caught and invalidateHeaders still runs.
                    Field field = StickyRecyclerHeadersDecoration.class.getDeclaredField("mHeaderRects");
                    field.setAccessible(true);
                    ((SparseArray) field.get(headerDecoration)).clear();
                } catch (Exception e) {
                    com.orhanobut.logger.Logger.d(e.getMessage(), new Object[0]);
                }

                headerDecoration.invalidateHeaders();
            }
        });

        // Loads right away only for a visible page without saved state; otherwise
        // setUserVisibleHint or refresh starts the first load.
        if (getUserVisibleHint() && savedInstanceState == null) loadBalances();
    }

    @Override
    public void onDestroyView() {
        ButterKnife.unbind(this);
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible with an empty adapter triggers a load; a page that already has rows
        // keeps them.
        if (getUserVisibleHint() && adapter != null && adapter.getItemCount() == 0) loadBalances();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBalanceEvent(Balance balance) {
        // Reloads for balances of any of the six listed kinds when the page is visible or already
        // has rows; other balances are ignored.
        if ((getUserVisibleHint() || adapter != null && adapter.getItemCount() != 0) &&
                (balance.isTaggedSavingsAndExpense() || balance.isTaggedNonPositiveExpense() || balance.isDeposit() || balance.isAccountedSavingsAndExpense()
                        || balance.isTransfer() || balance.isUntaggedSavingsAndExpense())) {
            if (getActivity() == null) return;

            ViewGroup contentView = ButterKnife.findById(getActivity(), R.id.incomes_content);
            TextView emptyView = ButterKnife.findById(contentView, R.id.empty_view);
            // Hides the empty view ahead of the reload; onResult shows it again if the new result
            // is empty.
            if (emptyView != null) emptyView.setVisibility(View.GONE);

            loadBalances();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Headers are recomputed for the new configuration, but only when rows exist.
        if (headerDecoration != null && adapter != null && adapter.getItemCount() != 0) headerDecoration.invalidateHeaders();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTagEvent(Tag tag) {
        // Only tags whose stored type equals the INCOME ordinal trigger a reload.
        if ((getUserVisibleHint() || adapter != null && adapter.getItemCount() != 0) && tag.getType() == TagType.INCOME.ordinal()) {
            if (getActivity() == null) return;

            ViewGroup contentView = ButterKnife.findById(getActivity(), R.id.incomes_content);
            TextView emptyView = ButterKnife.findById(contentView, R.id.empty_view);
            if (emptyView != null) emptyView.setVisibility(View.GONE);

            loadBalances();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        EventBus.getInstance().unregister(this);

        super.onDestroy();
    }
}

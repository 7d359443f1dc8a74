/*
 * Shows income-related balances as one summed row per tag group or untagged kind and currency over
 * all dates, in a list with sticky headers. loadBalances queries the database, clears the adapter,
 * and then either shows the shared empty view or passes the rows to summarizeBalances.
 * summarizeBalances groups the rows on a computation thread and adds each reduced Balance to the
 * adapter on the main thread. The adapter and decoration are created in onViewReady and read by
 * the later callbacks. Reloads come from first view setup, visibility changes, refresh(), and
 * EventBus balance and tag events received between onCreate and onDestroy.
 */
package me.lam.financemanager.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.lam.financemanager.R;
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

public class IncomesListFragment extends BaseFragment {
    /**
     * Created in onViewReady and null before then, so setUserVisibleHint, filter,
     * onConfigurationChanged and the visibility checks test it first.
     */
    private AccountBalanceAdapter adapter;
    /**
     * Shared by the header touch listener, the header-cache reset in the data observer, and
     * onConfigurationChanged.
     */
    private StickyRecyclerHeadersDecoration stickyHeaderDecoration;

    /**
     * Groups all balances, with no split by year, into one group per tag group and currency or per
     * untagged kind and currency. Each group is reduced to one Balance with summed savings and
     * expense, and each reduced row is added as soon as its group completes.
     */
    private void summarizeBalances(List<Balance> balances) {
        rx.Observable.from(balances).subscribeOn(rx.schedulers.Schedulers.computation()).observeOn(rx.schedulers.Schedulers.computation()).groupBy(new rx.functions.Func1<Balance, Long>() {
            // Tagged rows are keyed on tag group id and currency hash. Untagged rows are keyed on
            // the kind's localized label hash plus the currency hash, an int sum made long through
            // its decimal string and negated. Deposit and withdrawal labels include the account,
            // giving one row per account. Transfers share one label per currency, and
            // start-balance labels carry the currency.
            @Override public Long call(final Balance balance) {
                Long keyIndex;
                if (balance.getTagGroupId() == null) {
                    if (balance.isDeposit()) {
                        keyIndex = -Long.valueOf(String.valueOf(IncomesListFragment.this.getString(R.string.deposit, balance.getAccount()).hashCode() + balance.getCurrencyCode().hashCode()));
                    } else if (balance.isAccountedSavingsAndExpense()) {
                        keyIndex = -Long.valueOf(String.valueOf(IncomesListFragment.this.getString(R.string.withdrawal, balance.getAccount()).hashCode() + balance.getCurrencyCode().hashCode()));
                    } else if (balance.isTransfer()) {
                        keyIndex = -Long.valueOf(String.valueOf(IncomesListFragment.this.getString(R.string.savings_account_to_expense_account).hashCode() + balance.getCurrencyCode().hashCode()));
                    } else if (balance.isUntaggedSavingsAndExpense()) {
                        keyIndex = -Long.valueOf(String.valueOf(IncomesListFragment.this.getString(R.string.start_balance, balance.getCurrencyCode()).hashCode() + balance.getCurrencyCode().hashCode()));
                    } else {
                        // An untagged balance fitting none of the four kinds throws here, ending
                        // the summary stream with an error.
                        throw new RuntimeException();
                    }
                } else {
                    // Long arithmetic, so nothing wraps here: group 7 with
                    // currency hash 50 gives 700050.
                    keyIndex = balance.getTagGroupId() * 100000L + balance.getCurrencyCode().hashCode();
                }
                return keyIndex;
            }
        }).subscribe(new rx.functions.Action1<rx.observables.GroupedObservable<Long, Balance>>() {
            @Override public void call(rx.observables.GroupedObservable<Long, Balance> group) {
                // toList holds back until the group completes, so each group yields exactly one
                // reduced Balance.
                group.toList().concatMap(new rx.functions.Func1<List<Balance>, rx.Observable<Balance>>() {
                    @Override public rx.Observable<Balance> call(List<Balance> ungroupedBalances) {
                        Balance reduction = new Balance();
                        BigDecimal savings = new BigDecimal("0"), expense = new BigDecimal("0");
                        long lastId = 0;
                        // Members keep the query order, newest date first. The copied fields
                        // therefore come from the newest member, and the id kept is the oldest
                        // member's.
                        for (Balance balance : ungroupedBalances) {
                            // Adding through BigDecimal built from decimal strings keeps 0.1 plus
                            // 0.2 at exactly 0.3. Each sum is turned back into a double only after
                            // the loop.
                            savings = savings.add(new BigDecimal(String.valueOf(balance.getSavings())));
                            expense = expense.add(new BigDecimal(String.valueOf(balance.getExpense())));
                            // The row id is the last member's id, which no other row has.
                            lastId = balance.getId();
                            // After a member sets a non-empty currency code, no further fields are
                            // copied; later members only add to the sums.
                            if (TextUtils.isEmpty(reduction.getCurrencyCode())) {
                                reduction.setCurrencyCode(balance.getCurrencyCode());
                                reduction.setDate(balance.getDate());
                                reduction.setNote(balance.getNote());
                                reduction.setAccount(balance.getAccount());
                                reduction.setTagGroupId(balance.getTagGroupId());
                            }
                        }
                        reduction.setSavings(savings.doubleValue());
                        reduction.setExpense(expense.doubleValue());
                        reduction.setId(lastId);
                        return rx.Observable.just(reduction);
                    }
                }).compose(IncomesListFragment.this.bindUntilEvent(FragmentEvent.CREATE_VIEW)).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.functions.Action1<Balance>() {
                    // Delivered on the main thread through observeOn. bindUntilEvent(CREATE_VIEW)
                    // stops delivery once the fragment next emits CREATE_VIEW.
                    @Override public void call(Balance balance) {
                        adapter.addBalanceByTotal(balance);
                    }
                });
            }
        });
    }

    // Loads the income balances and fills the list, or shows the empty view.
    private void loadBalances() {
        DatabaseManager.queryFromFragment(this, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, List<Balance>>() {
            @Override public List<Balance> apply(BalanceDao balanceDao) {
                // Matches any of the five DAO conditions, ordered by date and then id, both
                // descending.
                return balanceDao.queryBuilder().whereOr(balanceDao.queryTaggedSavingsAndExpense(), balanceDao.queryDeposits(),
                        balanceDao.queryAccountedSavingsAndExpense(), balanceDao.queryTransfers(), balanceDao.queryUntaggedSavingsAndExpense())
                        .orderDesc(BalanceDao.Properties.Date, BalanceDao.Properties.Id).list();
            }
        }, new DatabaseManager.ResultCallback<List<Balance>>() {
            @Override public void onResult(List<Balance> balances) {
                boolean isEmpty = balances == null || balances.isEmpty();
                // The adapter is cleared even when no activity is attached, in which case the list
                // simply stays empty.
                adapter.clear();
                if (getActivity() != null) {
                    // The empty view is kept in the activity's incomes_content container, inflated
                    // on the first empty result and reused after that.
                    ViewGroup container = ButterKnife.findById(getActivity(), R.id.incomes_content);
                    TextView emptyView = ButterKnife.findById(container, R.id.empty_view);
                    if (isEmpty) {
                        if (emptyView == null) {
                            emptyView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.empty_view, container, false);
                            emptyView.setText(R.string.no_income);
                            container.addView(emptyView);
                        } else {
                            emptyView.setText(R.string.no_income);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (emptyView != null) {
                            emptyView.setVisibility(View.GONE);
                        }
                        // Rows are added asynchronously after this callback returns.
                        summarizeBalances(balances);
                    }
                }
            }
        });
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onViewReady casts this root view to RecyclerView, so the layout must have one at its
        // root.
        return inflater.inflate(R.layout.recycler_view, container, false);
    }

    @Override public void refresh() {
        // Reads as getUserVisibleHint() || (adapter non-null and non-empty), since && binds tighter.
        if (getUserVisibleHint() || adapter != null && adapter.getItemCount() != 0) {
            loadBalances();
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both @Subscribe handlers below depend on this; onDestroy() undoes it.
        EventBus.getInstance().register(this);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        ButterKnife.bind(this, view);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Does nothing before onViewReady, because no adapter exists yet.
     */
    @Override public void filter(Integer filterType, String query) {
        if (adapter != null) {
            adapter.filter(filterType, query);
        }
    }

    /**
     * Sets up the adapter, layout manager, sticky header and divider decorations, header and item
     * click handling, and the header-cache reset. The first load at the end runs only after all of
     * this is in place.
     */
    @Override protected void onViewReady(View view, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) view;
        adapter = new AccountBalanceAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        stickyHeaderDecoration = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(stickyHeaderDecoration);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        StickyRecyclerHeadersTouchListener touchListener = new StickyRecyclerHeadersTouchListener(recyclerView, stickyHeaderDecoration);
        touchListener.setOnHeaderClickListener(new StickyRecyclerHeadersTouchListener.OnHeaderClickListener() {
            // A tapped header whose title has two or more space-separated words opens a dialog
            // listing them, one map per word under String's class name. A one-word or empty title
            // opens nothing.
            @Override public void onHeaderClick(View header, int position, final long headerId) {
                rx.Observable.just(position).subscribeOn(rx.schedulers.Schedulers.computation()).observeOn(rx.schedulers.Schedulers.computation()).filter(new rx.functions.Func1<Integer, Boolean>() {
                    @Override public Boolean call(Integer position) {
                        return true;
                    }
                }).map(new rx.functions.Func1<Integer, String>() {
                    @Override public String call(Integer position) {
                        return adapter.getSectionTitle(position);
                    }
                }).filter(new rx.functions.Func1<String, Boolean>() {
                    @Override public Boolean call(String note) {
                        return !TextUtils.isEmpty(note);
                    }
                }).map(new rx.functions.Func1<String, String[]>() {
                    @Override public String[] call(String note) {
                        // Repeated spaces leave empty strings in the array, and these count toward
                        // the two-part minimum.
                        return note.trim().split(" ");
                    }
                }).filter(new rx.functions.Func1<String[], Boolean>() {
                    @Override public Boolean call(String[] notes) {
                        return notes.length > 1;
                    }
                }).map(new rx.functions.Func1<String[], List<Map<String, String>>>() {
                    @Override public List<Map<String, String>> call(String[] notes) {
                        List<Map<String, String>> extras = new ArrayList<>();
                        for (String note : notes) {
                            Map<String, String> extra = new HashMap<>();
                            extra.put(String.class.getName(), note);
                            extras.add(extra);
                        }
                        return extras;
                    }
                }).compose(IncomesListFragment.this.bindUntilEvent(FragmentEvent.CREATE_VIEW)).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.functions.Action1<List<Map<String, String>>>() {
                    @Override public void call(List<Map<String, String>> extras) {
                        // With no year to show, the dialog title is the lifetime string resource;
                        // the word list is stored under List's class name.
                        Bundle arguments = new Bundle();
                        arguments.putString(String.class.getName(), IncomesListFragment.this.getString(R.string.lifetime));
                        arguments.putSerializable(List.class.getName(), (Serializable) extras);
                        ListDialogFragment listDialogFragment = new ListDialogFragment();
                        listDialogFragment.setArguments(arguments);
                        listDialogFragment.show(IncomesListFragment.this.getFragmentManager(), ListDialogFragment.class.getName());
                    }
                });
            }
        });
        recyclerView.addOnItemTouchListener(touchListener);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                // Posts "IncomesFragment class name;view id;note" for the tapped child view when
                // its extra for that view id is non-empty.
                String note = adapter.getItem(position).getExtra(view.getId()).toString();
                if (!TextUtils.isEmpty(note)) {
                    EventBus.getInstance().post(IncomesFragment.class.getName() + ";" + view.getId() + ";" + note);
                }
            }
        }));
        // Only full data-set changes reach onChanged; range notifications keep the old header
        // state.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() {
                try {
                    // On every data change, empties the SparseArray in the decoration's private
                    // field "mHeaderRects" before invalidateHeaders(). Any failure, such as the field being absent, is only
                    // logged, and invalidateHeaders() still runs.
                    Field headerCache = StickyRecyclerHeadersDecoration.class.getDeclaredField("mHeaderRects");
                    headerCache.setAccessible(true);
                    ((SparseArray<?>) headerCache.get(stickyHeaderDecoration)).clear();
                } catch (Exception exception) {
                    com.orhanobut.logger.Logger.d(exception.getMessage());
                }
                // Runs even when the reflective clear failed and was only logged.
                stickyHeaderDecoration.invalidateHeaders();
            }
        });
        // The first load happens only when getUserVisibleHint() holds and there is no saved state. Otherwise
        // loading waits for setUserVisibleHint(), refresh() or an event.
        if (getUserVisibleHint() && savedInstanceState == null) {
            loadBalances();
        }
    }

    @Override public void onDestroyView() {
        // Undoes the ButterKnife.bind made in onViewCreated.
        ButterKnife.unbind(this);
        super.onDestroyView();
    }

    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads only for a visible page with a ready but empty adapter. Before onViewReady the
        // adapter is null, and the load is left to onViewReady.
        if (getUserVisibleHint() && adapter != null && adapter.getItemCount() == 0) {
            loadBalances();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN) public void onBalanceEvent(Balance balance) {
        // Only reloads while the page is visible or already has rows, and only for balance kinds
        // the list can hold.
        if (getUserVisibleHint() || adapter != null && adapter.getItemCount() != 0) {
            if (balance.isTaggedSavingsAndExpense() || balance.isUnhiddenSavingsWithAccount() ||
                    balance.isDeposit() || balance.isAccountedSavingsAndExpense() ||
                    balance.isTransfer() || balance.isUntaggedSavingsAndExpense()) {
                if (getActivity() != null) {
                    ViewGroup container = ButterKnife.findById(getActivity(), R.id.incomes_content);
                    final TextView emptyView = ButterKnife.findById(container, R.id.empty_view);
                    // Hidden before reloading; loadBalances shows the empty view again if nothing
                    // is found.
                    if (emptyView != null) {
                        emptyView.setVisibility(View.GONE);
                    }
                    loadBalances();
                }
            }
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Headers are recomputed for the new configuration only when rows are present.
        if (stickyHeaderDecoration != null && adapter != null && adapter.getItemCount() != 0) {
            stickyHeaderDecoration.invalidateHeaders();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN) public void onTagEvent(Tag tag) {
        if (getUserVisibleHint() || adapter != null && adapter.getItemCount() != 0) {
            // Tag types are compared by TagType ordinal, so only tags stored with the income
            // ordinal trigger a reload.
            if (tag.getType() == TagType.INCOME.ordinal()) {
                if (getActivity() != null) {
                    ViewGroup container = ButterKnife.findById(getActivity(), R.id.incomes_content);
                    final TextView emptyView = ButterKnife.findById(container, R.id.empty_view);
                    if (emptyView != null) {
                        emptyView.setVisibility(View.GONE);
                    }
                    loadBalances();
                }
            }
        }
    }

    @Override public void onDestroy() {
        // Pairs with the register call in onCreate(Bundle).
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }
}

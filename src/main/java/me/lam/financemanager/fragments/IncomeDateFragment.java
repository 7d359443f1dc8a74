/*
 * Shows income-related balances as a sticky-header list with one summed row per calendar month for
 * each key built from tag group or balance kind plus currency. loadBalances queries the database,
 * clears the adapter and increments the loads counter, then either shows the empty view or hands
 * the rows to groupIncomesByDate. groupIncomesByDate buckets, sorts and sums them in the
 * background and adds each total on the main thread. The adapter and header decoration are built
 * in onViewReady and shared by the load path, the click listeners and the data observer. Reloads
 * come from refresh, visibility changes and EventBus balance or tag events, with registration held
 * from onCreate to onDestroy.
 */
package me.lam.financemanager.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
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
import java.util.Calendar;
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

public class IncomeDateFragment extends BaseFragment {

    /**
     * Built over the adapter in onViewReady. The header touch listener, the data observer and
     * onConfigurationChanged all use this same instance, and onConfigurationChanged checks it for
     * null first.
     */
    private StickyRecyclerHeadersDecoration headerDecoration;
    /**
     * Null until onViewReady runs, so filter, refresh, setUserVisibleHint and the event handlers
     * check it. loadBalances must only run after onViewReady, because its callback clears the
     * adapter without a check.
     */
    private AccountBalanceAdapter adapter;
    /** Counts the loads, so that a grouping of an earlier load adds nothing after a newer clear. */
    private int loads;

    /**
     * Buckets the rows by month, sorts each bucket by date, splits it again by tag group or kind
     * plus currency, and adds one summary Balance per split to the adapter. Grouping and summing
     * run on the computation scheduler; only the final add moves to the main thread.
     */
    private void groupIncomesByDate(final List<Balance> balances) {
        // Snapshot of the load counter. loadBalances has already incremented it for this load
        // before calling here.
        final int load = loads;
        // One Calendar is reused by every key call below. groupBy receives items one at a time, so
        // each call sets and reads it before the next item arrives.
        final Calendar calendar = Calendar.getInstance();

        rx.Observable.from(balances).
                subscribeOn(rx.schedulers.Schedulers.computation()).observeOn(rx.schedulers.Schedulers.computation()).
                groupBy(new rx.functions.Func1<Balance, Long>() {
                    @Override
                    public Long call(Balance balance) {
                        // Month key is the date cut to the first day of its month at midnight in
                        // the default time zone. For example, a balance on the 15th at 10:30 maps
                        // to the 1st of that month at 00:00:00.000, so all balances of one month
                        // share a key.
                        calendar.setTime(balance.getDate());
                        calendar.set(Calendar.DATE, calendar.getMinimum(Calendar.DATE));
                        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
                        calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
                        calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
                        calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));
                        return calendar.getTimeInMillis();
                    }
                }).subscribe(new rx.functions.Action1<rx.observables.GroupedObservable<Long, Balance>>() {
            @Override
            public void call(rx.observables.GroupedObservable<Long, Balance> monthGroup) {
                // Sorts each month ascending by date, the reverse of the query order. toSortedList
                // emits only once its month group completes, that is after every row has passed
                // through the first groupBy.
                monthGroup.toSortedList(new rx.functions.Func2<Balance, Balance, Integer>() {
                    @Override
                    public Integer call(Balance first, Balance second) {
                        return first.getDate().compareTo(second.getDate());
                    }
                }).subscribe(new rx.functions.Action1<List<Balance>>() {
                    @Override
                    public void call(List<Balance> balances) {
                        // Second-level key inside a month, so each emitted group becomes one
                        // summary row.
                        rx.Observable.from(balances).groupBy(new rx.functions.Func1<Balance, Long>() {
                            @Override
                            public Long call(Balance balance) {
                                // Untagged balances are keyed by a localized label chosen by kind.
                                // Deposit and withdrawal labels include the account, so each
                                // account and currency gets its own row; transfers and start
                                // balances split by currency only. A balance of none of these four
                                // kinds makes the key function throw a RuntimeException.
                                if (balance.getTagGroupId() == null) {
                                    // The label hash and currency hash are added as ints, wrapping
                                    // on overflow, and the sum is then parsed as a long and
                                    // negated. For tagged rows, tag group 3 in a currency whose
                                    // hash is 500 gives 3 * 100000 + 500 = 300500.
                                    if (balance.isDeposit())
                                        return -Long.valueOf(String.valueOf(
                                                (getString(R.string.deposit, balance.getAccount()).hashCode() +
                                                        balance.getCurrencyCode().hashCode())));
                                    else if (balance.isAccountedSavingsAndExpense())
                                        return -Long.valueOf(String.valueOf(
                                                (getString(R.string.withdrawal, balance.getAccount()).hashCode() +
                                                        balance.getCurrencyCode().hashCode())));
                                    else if (balance.isTransfer())
                                        return -Long.valueOf(String.valueOf(
                                                (getString(R.string.savings_account_to_expense_account).hashCode() +
                                                        balance.getCurrencyCode().hashCode())));
                                    else if (balance.isUntaggedSavingsAndExpense())
                                        return -Long.valueOf(String.valueOf(
                                                (getString(R.string.start_balance, balance.getCurrencyCode()).hashCode() +
                                                        balance.getCurrencyCode().hashCode())));
                                    else throw new RuntimeException();
                                } else
                                    return balance.getTagGroupId() * 100000L + balance.getCurrencyCode().hashCode();
                            }
                        }).subscribe(new rx.functions.Action1<rx.observables.GroupedObservable<Long, Balance>>() {
                            @Override
                            public void call(rx.observables.GroupedObservable<Long, Balance> group) {
                                // toList waits for the whole sub-group, then concatMap turns that
                                // list into a single summary Balance.
                                group.toList().concatMap(new rx.functions.Func1<List<Balance>, rx.Observable<Balance>>() {
                                    @Override
                                    public rx.Observable<Balance> call(List<Balance> balances) {
                                        // Summary row. Savings, expense and id are set after the
                                        // loop; the other fields are copied from a member.
                                        Balance totalIncome = new Balance();
                                        // Sums go through BigDecimal built from each double's
                                        // string form, so 0.1 plus 0.2 totals exactly 0.3 instead
                                        // of the 0.30000000000000004 of double addition. Only the
                                        // final doubleValue converts back.
                                        BigDecimal savings = new BigDecimal("0");
                                        BigDecimal expense = new BigDecimal("0");
                                        long lastId = 0;
                                        for (Balance item : balances) {
                                            savings = savings.add(new BigDecimal(String.valueOf(item.getSavings())));
                                            expense = expense.add(new BigDecimal(String.valueOf(item.getExpense())));
                                            // The id is its last member's, never shared. For a
                                            // single balance it equals that balance's id.
                                            lastId = item.getId();

                                            // Copies fields from the first member with a non-empty
                                            // currency code. Because members are sorted ascending,
                                            // that is the earliest member when all of them carry a
                                            // currency.
                                            if (TextUtils.isEmpty(totalIncome.getCurrencyCode())) {
                                                totalIncome.setCurrencyCode(item.getCurrencyCode());
                                                totalIncome.setDate(item.getDate());
                                                totalIncome.setNote(item.getNote());
                                                totalIncome.setAccount(item.getAccount());
                                                totalIncome.setTagGroupId(item.getTagGroupId());
                                            }
                                        }
                                        // doubleValue may round a total that needs more digits
                                        // than a double holds.
                                        totalIncome.setSavings(savings.doubleValue());
                                        totalIncome.setExpense(expense.doubleValue());
                                        totalIncome.setId(lastId);
                                        // Exactly one summary is emitted per sub-group.
                                        return rx.Observable.just(totalIncome);
                                    }
                                }).compose(IncomeDateFragment.this.bindUntilEvent(FragmentEvent.CREATE_VIEW)).
                                        observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.functions.Action1<Balance>() {
                                    @Override
                                    public void call(Balance totalIncome) {
                                        // Drops rows of an outdated load. If this grouping
                                        // captured 1 and a newer onResult has since made loads 2,
                                        // the old totals are discarded rather than mixed into the
                                        // fresh list.
                                        if (load == loads) adapter.addBalanceByDateAndTotal(totalIncome);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Queries balances of all five income-related kinds, newest first by date then id. The
     * callback clears the adapter, then either starts the grouping or shows the empty view.
     */
    private void loadBalances() {
        DatabaseManager.queryFromFragment(IncomeDateFragment.this, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, List<Balance>>() {
            @Override
            public List<Balance> apply(BalanceDao dao) {
                // whereOr takes two conditions plus an array of further ones, so a row matching
                // any of the five is returned.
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

                // Clearing and incrementing happen before the activity check. This way, even when
                // the activity is gone, an earlier grouping still running stops adding rows.
                adapter.clear();
                loads++;

                if (getActivity() == null) return;

                // The empty view belongs to the activity's incomes_content container, not to this
                // fragment's RecyclerView, and is looked up there each time.
                ViewGroup group = ButterKnife.findById(getActivity(), R.id.incomes_content);
                TextView emptyView = ButterKnife.findById(group, R.id.empty_view);

                if (isEmpty) {
                    // The first empty result inflates the empty view into the container; later
                    // empty results reuse it and make it visible again.
                    if (emptyView == null) {
                        emptyView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.empty_view, group, false);
                        emptyView.setText(R.string.no_income);
                        group.addView(emptyView);
                    } else {
                        emptyView.setText(R.string.no_income);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hides the empty view at once, since the grouped rows only arrive later from
                    // background work.
                    if (emptyView != null) emptyView.setVisibility(View.GONE);
                    groupIncomesByDate(balances);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onViewReady casts its view to RecyclerView, so this layout's root must be one.
        return inflater.inflate(R.layout.recycler_view, container, false);
    }

    @Override
    public void refresh() {
        // Reloads only when the page is visible or already holds rows, so a page never shown stays
        // unloaded until setUserVisibleHint makes it visible.
        if (getUserVisibleHint() || adapter != null && adapter.getItemCount() != 0) loadBalances();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays registered from onCreate to onDestroy, beyond the view's life, which is why the
        // event handlers check getActivity and the adapter first.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views are bound before the base class's onViewCreated runs.
        ButterKnife.bind(this, view);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void filter(Integer filterType, String text) {
        // A filter requested before onViewReady has created the adapter is ignored.
        if (adapter != null) adapter.filter(filterType, text);
    }

    @Override
    protected void onViewReady(View view, Bundle savedInstanceState) {
        // Wires the list, its sticky headers, header and row taps, and the header cache reset,
        // then starts the first load if allowed.
        RecyclerView recyclerView = (RecyclerView) view;

        adapter = new AccountBalanceAdapter(IncomeDateFragment.this);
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
            public void onHeaderClick(View view, final int position, final long timestamp) {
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
                        // The title lookup runs on the computation thread.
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
                }).compose(IncomeDateFragment.this.bindUntilEvent(FragmentEvent.CREATE_VIEW)).
                        observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.functions.Action1<List<Map<String, String>>>() {
                    @Override
                    public void call(List<Map<String, String>> data) {
                        Bundle args = new Bundle();
                        // Dialog arguments carry the title under String's class name and the word
                        // list under List's. The cast holds because ArrayList and HashMap are
                        // Serializable.
                        args.putString(String.class.getName(), DateUtils.formatDateTime(getContext(), timestamp,
                                DateUtils.FORMAT_NO_MONTH_DAY));
                        args.putSerializable(List.class.getName(), (Serializable) data);
                        ListDialogFragment dialog = new ListDialogFragment();
                        dialog.setArguments(args);
                        dialog.show(IncomeDateFragment.this.getFragmentManager(), ListDialogFragment.class.getName());
                    }
                });
            }
        });
        recyclerView.addOnItemTouchListener(touchListener);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Reads the extra stored under the tapped view's id, so getExtra must return
                // non-null here. A non-empty value is posted as "IncomesFragment class name;view
                // id;text" on the EventBus.
                String tag = adapter.getItem(position).getExtra(view.getId()).toString();
                if (!TextUtils.isEmpty(tag))
                    EventBus.getInstance().post(IncomesFragment.class.getName() + ";" + view.getId() + ";" + tag);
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
        // Releases the views bound in onViewCreated.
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
        // Only tags whose stored type equals the INCOME ordinal trigger a reload, under the same
        // visibility rule as balance events.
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

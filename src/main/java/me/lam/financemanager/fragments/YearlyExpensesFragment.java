/*
 * Shows expense balances as a list with sticky headers, grouped first by calendar year and then,
 * within each year, by tag group and currency code, with the expenses of each group summed.
 * loadExpenses() queries through DatabaseManager, clears the adapter, increments the loads counter
 * and shows or hides an empty view inside the activity's expenses_content container. A non-empty
 * result goes to groupByYear(), which buckets balances by the start of their year, sorts each
 * year, sums each group on the computation scheduler and adds the totals to the adapter on the
 * main thread. Results from a load that a newer load has replaced are dropped by comparing against
 * loads. Reloads come from refresh(), setUserVisibleHint(), the first onViewReady() and the
 * Balance or Tag events received while registered on the EventBus. Header taps open a
 * ListDialogFragment titled with the year, and row taps post a string event.
 */
package me.lam.financemanager.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.Time;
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
import me.lam.financemanager.faces.adapters.BalanceListAdapter;
import me.lam.financemanager.utils.EventBus;
import me.lam.financemanager.utils.DatabaseManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Rebuilds its rows from a fresh query on each reload. The adapter, decoration and load counter
 * are shared by every path that reloads.
 */
public class YearlyExpensesFragment extends BaseFragment {

    /**
     * Null until onViewReady() creates it. filter(), refresh(), setUserVisibleHint() and the event
     * handlers check it first.
     */
    private BalanceListAdapter adapter;
    /**
     * Created in onViewReady() from the adapter. Each whole-list change and each configuration
     * change invalidates it.
     */
    private StickyRecyclerHeadersDecoration headerDecoration;
    /** Counts the loads, so that a grouping of an earlier load adds nothing after a newer clear. */
    private int loads;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // onViewReady() casts this root view to RecyclerView, so the layout's root has to be one.
        return inflater.inflate(R.layout.recycler_view, container, false);
    }

    @Override
    public void refresh() {
        // Reloads when getUserVisibleHint() holds or rows are already shown. An empty list with getUserVisibleHint() false is left
        // alone.
        if (getUserVisibleHint() || adapter != null && adapter.getItemCount() != 0) loadExpenses();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy(). Without it the @Subscribe handlers below never
        // receive events.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Unbound again in onDestroyView().
        ButterKnife.bind(this, view);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void filter(Integer filterType, String tag) {
        // A filter requested before onViewReady() has created the adapter is dropped.
        if (adapter != null) adapter.filter(filterType, tag);
    }

    @Override
    protected void onViewReady(final View view, Bundle savedInstanceState) {
        final RecyclerView recyclerView = (RecyclerView) view;
        // A fresh adapter is built for each new view.
        adapter = new BalanceListAdapter(YearlyExpensesFragment.this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        headerDecoration = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(headerDecoration);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        // Header taps are resolved against the decoration's header bounds. The row click listener
        // is added after this one.
        StickyRecyclerHeadersTouchListener touchListener = new StickyRecyclerHeadersTouchListener(recyclerView, headerDecoration);
        touchListener.setOnHeaderClickListener(new StickyRecyclerHeadersTouchListener.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(View view, final int position, final long timeMillis) {
                // Position, then summary text, then words, then one map per word, all on the
                // computation scheduler; only the dialog is shown on the main thread. An empty
                // summary or a one-word summary ends the chain without a dialog.
                rx.Observable.just(position)
                        .subscribeOn(rx.schedulers.Schedulers.computation())
                        .observeOn(rx.schedulers.Schedulers.computation())
                        .filter(new rx.functions.Func1<Integer, Boolean>() {
                            @Override
                            public Boolean call(Integer integer) {
                                return true;
                            }
                        })
                        .map(new rx.functions.Func1<Integer, String>() {
                            @Override
                            public String call(Integer integer) {
                                return adapter.getSummary(integer);
                            }
                        })
                        .filter(new rx.functions.Func1<String, Boolean>() {
                            @Override
                            public Boolean call(String s) {
                                return !TextUtils.isEmpty(s);
                            }
                        })
                        .map(new rx.functions.Func1<String, String[]>() {
                            @Override
                            public String[] call(String s) {
                                // Trims, then splits on single spaces, so "Rent 800.00" gives two
                                // words, while a double space inside would leave an empty word
                                // between them.
                                return s.trim().split(" ");
                            }
                        })
                        .filter(new rx.functions.Func1<String[], Boolean>() {
                            @Override
                            public Boolean call(String[] words) {
                                // Needs at least two words; a one-word summary opens nothing.
                                return words.length > 1;
                            }
                        })
                        .map(new rx.functions.Func1<String[], List<Map<String, String>>>() {
                            @Override
                            public List<Map<String, String>> call(String[] words) {
                                List<Map<String, String>> wordMaps = new ArrayList<>();
                                for (String s : words) {
                                    Map<String, String> map = new HashMap<>();
                                    // Each word is stored under String's class name, matching the
                                    // key style of the dialog arguments below.
                                    map.put(String.class.getName(), s);
                                    wordMaps.add(map);
                                }
                                return wordMaps;
                            }
                        })
                        .compose(YearlyExpensesFragment.this.bindUntilEvent(FragmentEvent.CREATE_VIEW))
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new rx.functions.Action1<List<Map<String, String>>>() {
                            @Override
                            public void call(List<Map<String, String>> maps) {
                                Time time = new Time();
                                // new Time() uses the default time zone, so the formatted year is
                                // the local year of the header id.
                                time.set(timeMillis);
                                Bundle args = new Bundle();
                                // "%Y" yields the four-digit year used as the dialog title.
                                args.putString(String.class.getName(), time.format("%Y"));
                                // The cast holds because the list is an ArrayList of HashMaps,
                                // both Serializable.
                                args.putSerializable(List.class.getName(), (Serializable) maps);
                                ListDialogFragment dialogFragment = new ListDialogFragment();
                                dialogFragment.setArguments(args);
                                dialogFragment.show(getFragmentManager(), ListDialogFragment.class.getName());
                            }
                        });
            }
        });
        recyclerView.addOnItemTouchListener(touchListener);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The text is the row's extra keyed by the tapped child view's id.
                String name = adapter.getItem(position).getExtra(v.getId()).toString();
                if (!TextUtils.isEmpty(name)) {
                    // Posts "<ExpensesFragment class name>;<view id>;<name>", and only when the
                    // name is non-empty.
                    EventBus.getDefault().post(ExpensesFragment.class.getName() + ";" + v.getId() + ";" + name);
                }
            }
        }));
        // Only onChanged() is handled, meaning whole-list changes such as adapter.clear().
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Drop the cached header bounds before the headers are invalidated
                try {
                    // Reaches the library's private mHeaderRects field by reflection. If that
                    // fails, the exception is logged and invalidateHeaders() still runs.
                    Field f = StickyRecyclerHeadersDecoration.class.getDeclaredField("mHeaderRects");
                    f.setAccessible(true);
                    ((SparseArray) f.get(headerDecoration)).clear();
                } catch (Exception e) {
                    com.orhanobut.logger.Logger.d(e.getMessage(), new Object[0]);
                }
                // Headers are recomputed against the new data.
                headerDecoration.invalidateHeaders();
            }
        });
        // The initial load happens only on a fresh start. A restored fragment waits for refresh(),
        // setUserVisibleHint() or a bus event.
        if (getUserVisibleHint() && savedInstanceState == null) {
            // Needs the adapter set above, because loadExpenses() clears it in its callback.
            loadExpenses();
        }
    }

    /**
     * Captures the current load number, so rows reaching the main thread after a newer
     * loadExpenses() result are dropped. The calendar is a single instance reused for every
     * balance, which works because groupBy computes its keys one at a time in emission order.
     */
    private void groupByYear(List<Balance> balances) {
        final int load = loads;
        final Calendar calendar = Calendar.getInstance();
        rx.Observable
                .from(balances)
                .subscribeOn(rx.schedulers.Schedulers.computation())
                .observeOn(rx.schedulers.Schedulers.computation())
                .groupBy(new rx.functions.Func1<Balance, Long>() {
                    @Override
                    public Long call(Balance balance) {
                        // Each key is the balance's date reset to the first of January at
                        // 00:00:00.000 local time, so every balance in one year shares a key and
                        // different years do not. MONTH's minimum is January and DAY_OF_MONTH's
                        // minimum is 1.
                        calendar.setTime(balance.getDate());
                        calendar.set(Calendar.MONTH, calendar.getMinimum(Calendar.MONTH));
                        calendar.set(Calendar.DAY_OF_MONTH, calendar.getMinimum(Calendar.DAY_OF_MONTH));
                        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
                        calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
                        calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
                        calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));
                        return calendar.getTimeInMillis();
                    }
                })
                .subscribe(new rx.functions.Action1<rx.observables.GroupedObservable<Long, Balance>>() {
                    @Override
                    public void call(rx.observables.GroupedObservable<Long, Balance> yearGroup) {
                        // Sorts each year's balances by ascending date, the reverse of the query's
                        // order. The sort is stable, so balances on the same date keep the query's
                        // higher-id-first order.
                        yearGroup.toSortedList(new rx.functions.Func2<Balance, Balance, Integer>() {
                            @Override
                            public Integer call(Balance first, Balance second) {
                                return first.getDate().compareTo(second.getDate());
                            }
                        }).subscribe(new rx.functions.Action1<List<Balance>>() {
                            @Override
                            public void call(List<Balance> balances) {
                                // Groups a single year's sorted list, so a group's first item is
                                // its oldest and its last item its newest.
                                rx.Observable
                                        .from(balances)
                                        .groupBy(new rx.functions.Func1<Balance, Long>() {
                                            @Override
                                            public Long call(Balance balance) {
                                                // The key is tag group id times 100000 plus the
                                                // code's hash (below 100000 for three letters). Keys are local
                                                // to one year, so the same tag and name in two years
                                                // stay separate rows.
                                                return balance.getTagGroupId() * 100000L + balance.getCurrencyCode().hashCode();
                                            }
                                        })
                                        .subscribe(new rx.functions.Action1<rx.observables.GroupedObservable<Long, Balance>>() {
                                            @Override
                                            public void call(rx.observables.GroupedObservable<Long, Balance> group) {
                                                // toList() emits once the year's list has been fully
                                                // emitted, so each tag and currency pair in a year
                                                // gives one summed Balance.
                                                group.toList()
                                                        .concatMap(new rx.functions.Func1<List<Balance>, rx.Observable<Balance>>() {
                                                            @Override
                                                            public rx.Observable<Balance> call(List<Balance> balances) {
                                                                Balance balance = new Balance();
                                                                // Amounts are added as BigDecimal from their decimal
                                                                // strings, so 0.1 and 0.2 give 0.3 instead of
                                                                // 0.30000000000000004. The total is converted back
                                                                // to a double at the end.
                                                                BigDecimal sum = new BigDecimal("0");
                                                                long lastId = 0L;
                                                                for (Balance item : balances) {
                                                                    // Math.abs makes the stored sign irrelevant: -5 and
                                                                    // 5 each add 5.
                                                                    sum = sum.add(new BigDecimal(String.valueOf(Math.abs(item.getExpense().doubleValue()))));
                                                                    lastId = item.getId();
                                                                    // Date, currency and tag group come from the first
                                                                    // item with a non-empty currency code, which after
                                                                    // the ascending sort is the oldest in that year.
                                                                    if (TextUtils.isEmpty(balance.getCurrencyCode())) {
                                                                        balance.setCurrencyCode(item.getCurrencyCode());
                                                                        balance.setDate(item.getDate());
                                                                        balance.setTagGroupId(item.getTagGroupId());
                                                                    }
                                                                }
                                                                balance.setExpense(sum.doubleValue());
                                                                // The id comes from the last item, the newest in the
                                                                // year for this pair, or is 0 if the list is empty.
                                                                balance.setId(lastId);
                                                                return rx.Observable.just(balance);
                                                            }
                                                        })
                                                        .compose(YearlyExpensesFragment.this.bindUntilEvent(FragmentEvent.CREATE_VIEW))
                                                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                                                        .subscribe(new rx.functions.Action1<Balance>() {
                                                            @Override
                                                            public void call(Balance balance) {
                                                                // Drops stale rows. Say a load captured 1 and,
                                                                // before its groups arrive, a newer result cleared
                                                                // the adapter and raised loads to 2; then 1 != 2, so
                                                                // nothing from the older load is added.
                                                                if (load == loads) adapter.addBalanceByDate(balance);
                                                            }
                                                        });
                                            }
                                        });
                            }
                        });
                    }
                });
    }

    @Override
    public void onDestroyView() {
        // Pairs with the bind in onViewCreated().
        ButterKnife.unbind(this);
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The super call has to come first, because the check below reads getUserVisibleHint().
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads only when getUserVisibleHint() holds and the list is empty, so a call with rows already present
        // does not re-query.
        if (getUserVisibleHint() && adapter != null && adapter.getItemCount() == 0) loadExpenses();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBalanceEvent(Balance event) {
        // Reloads only for balances whose isTaggedNonPositiveExpense() holds, while attached and
        // either visible or already showing rows.
        if ((YearlyExpensesFragment.this.getUserVisibleHint() || adapter != null && adapter.getItemCount() != 0) &&
                event.isTaggedNonPositiveExpense() && YearlyExpensesFragment.this.getActivity() != null) {
            // The container comes from the activity, where loadExpenses() also looks for the
            // shared empty view.
            ViewGroup container = ButterKnife.findById(YearlyExpensesFragment.this.getActivity(), R.id.expenses_content);
            TextView emptyView = ButterKnife.findById(container, R.id.empty_view);
            // Hidden before the query; loadExpenses() shows it again if the result is empty.
            if (emptyView != null) emptyView.setVisibility(View.GONE);
            loadExpenses();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Header bounds depend on the layout size, so they are recomputed after a configuration
        // change when there are rows.
        if (headerDecoration != null && adapter != null && adapter.getItemCount() != 0) {
            headerDecoration.invalidateHeaders();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTagEvent(final Tag event) {
        // Reacts only to tags whose type equals TagType.EXPENSE's ordinal, under the same checks
        // as onBalanceEvent().
        if ((YearlyExpensesFragment.this.getUserVisibleHint() || adapter != null && adapter.getItemCount() != 0) &&
                event.getType() == TagType.EXPENSE.ordinal() && YearlyExpensesFragment.this.getActivity() != null) {
            final ViewGroup container = ButterKnife.findById(YearlyExpensesFragment.this.getActivity(), R.id.expenses_content);
            TextView emptyView = ButterKnife.findById(container, R.id.empty_view);
            if (emptyView != null) emptyView.setVisibility(View.GONE);
            loadExpenses();
        }
    }

    @Override
    public void onDestroy() {
        // Matches the register in onCreate(Bundle).
        EventBus.getDefault().unregister(this);
        // The unregister above runs first, so no bus event arrives during super.onDestroy().
        super.onDestroy();
    }

    private void loadExpenses() {
        DatabaseManager.queryFromFragment(this, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, List<Balance>>() {
            @Override
            public List<Balance> apply(BalanceDao dao) {
                // Selects the balances matching queryTaggedNonPositiveExpense(), newest date first
                // and, for equal dates, the higher id first.
                return dao.queryBuilder()
                        .where(dao.queryTaggedNonPositiveExpense(), new de.greenrobot.dao.query.WhereCondition[0])
                        .orderDesc(BalanceDao.Properties.Date, BalanceDao.Properties.Id)
                        .list();
            }
        }, new DatabaseManager.ResultCallback<List<Balance>>() {
            @Override
            public void onResult(List<Balance> balances) {
                // A null result counts as empty.
                boolean isEmpty = balances == null || balances.isEmpty();
                // Cleared before the attachment check, so even a detached fragment ends with an
                // empty list.
                adapter.clear();
                // Incremented after the clear and before groupByYear() captures its value. The new
                // grouping therefore matches, and every older pending grouping no longer matches,
                // even when this result is empty.
                loads++;
                if (YearlyExpensesFragment.this.getActivity() != null) {
                    ViewGroup container = ButterKnife.findById(YearlyExpensesFragment.this.getActivity(), R.id.expenses_content);
                    TextView emptyView = ButterKnife.findById(container, R.id.empty_view);
                    if (isEmpty) {
                        if (emptyView == null) {
                            // Inflated and added only when no empty view is found; later loads
                            // find it by R.id.empty_view and toggle its visibility instead.
                            emptyView = (TextView) YearlyExpensesFragment.this.getActivity().getLayoutInflater().inflate(R.layout.empty_view, container, false);
                            emptyView.setText(R.string.no_expense);
                            container.addView(emptyView);
                        } else {
                            emptyView.setText(R.string.no_expense);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (emptyView != null) emptyView.setVisibility(View.GONE);
                        // Only a non-empty list is grouped.
                        groupByYear(balances);
                    }
                }
            }
        });
    }
}

/*
 * Shows tagged non-positive expense balances as monthly summaries in a RecyclerView with sticky
 * headers. loadExpenses queries the balance DAO, clears the adapter, and then does one of two
 * things: it shows an empty-text view in the activity's expenses_content container, or it passes
 * the rows to groupBalancesByDate. groupBalancesByDate works off the main thread, bucketing rows
 * by calendar month and then by tag group and currency, and adds one summed Balance per bucket on
 * the main thread. The loads counter ties each grouping run to the query result that started it.
 * Header taps open a ListDialogFragment of summary words, and row taps post a filter string on the
 * app's event bus.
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
import me.lam.financemanager.faces.RecyclerItemClickListener;
import me.lam.financemanager.faces.adapters.BalanceListAdapter;
import me.lam.financemanager.utils.DatabaseManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The adapter and header decoration exist only after onViewReady, and loadExpenses, refresh,
 * filter and the bus handlers all work through that adapter.
 */
public class DailyExpensesFragment extends BaseFragment 
{
    /**
     * Null until onViewReady runs, so filter returns early, and setUserVisibleHint and
     * onConfigurationChanged skip their work while it is null.
     */
    private BalanceListAdapter                    adapter;
    /**
     * Kept so the data observer and onConfigurationChanged can invalidate the cached sticky
     * headers after rows or layout change.
     */
    private StickyRecyclerHeadersDecoration headerDecoration;
    /** Counts the loads, so that a grouping of an earlier load adds nothing after a newer clear. */
    private int loads;

    // Groups balances by month, then by tag group and currency, summing each group into one balance
    private void groupBalancesByDate(List<Balance> data)
    {
        // Snapshot of loads for this run. Example: a run starts while loads is 3, and then a newer
        // query result arrives and makes loads 4. Every summary from the old run that is still in
        // flight is then dropped in the final callback instead of mixing into the new list.
        final int load = loads;
        // One Calendar serves every key. The groupBy key function receives elements one at a time
        // on the computation stream, so the set calls for one balance finish before the next
        // balance's begin.
        final Calendar calendar = Calendar.getInstance();
        // Grouping and summing run on computation threads, and only the innermost subscriber moves
        // to the main thread to touch the adapter.
        rx.Observable.from(data)
                .subscribeOn(rx.schedulers.Schedulers.computation())
                .observeOn(rx.schedulers.Schedulers.computation())
                .groupBy(new rx.functions.Func1<Balance, Long>()
                {
                    @Override
                    public Long call(Balance balance)
                    {
                        // The key is the start of the balance's month in the default time zone. A
                        // balance dated 17 March 14:30:05 becomes 1 March 00:00:00.000, so every
                        // March balance of that year gets the same key.
                        calendar.setTime(balance.getDate());
                        calendar.set(Calendar.DATE,
                                calendar.getMinimum(Calendar.DATE));
                        calendar.set(Calendar.HOUR_OF_DAY,
                                calendar.getMinimum(Calendar.HOUR_OF_DAY));
                        calendar.set(Calendar.MINUTE,
                                calendar.getMinimum(Calendar.MINUTE));
                        calendar.set(Calendar.SECOND,
                                calendar.getMinimum(Calendar.SECOND));
                        calendar.set(Calendar.MILLISECOND,
                                calendar.getMinimum(Calendar.MILLISECOND));
                        return calendar.getTimeInMillis();
                    }
                })
                .subscribe(new rx.functions.Action1<rx.observables.GroupedObservable<Long, Balance>>()
                {
                    @Override
                    public void call(rx.observables.GroupedObservable<Long, Balance> monthGroup)
                    {
                        // Within one month the balances are re-sorted by ascending date, which
                        // reverses the query's descending order. The first member of each subgroup
                        // below is therefore its earliest and the last member its latest.
                        monthGroup.toSortedList(new rx.functions.Func2<Balance, Balance, Integer>()
                        {
                            @Override
                            public Integer call(Balance first, Balance second)
                            {
                                return first.getDate()
                                        .compareTo(second.getDate());
                            }
                        })
                                .subscribe(new rx.functions.Action1<List<Balance>>()
                                {
                                    @Override
                                    public void call(List<Balance> items)
                                    {
                                        rx.Observable.from(items)
                                                .groupBy(new rx.functions.Func1<Balance, Long>()
                                                {
                                                    @Override
                                                    public Long call(Balance balance)
                                                    {
                                                        // The subgroup key is tagGroupId times 100000 plus the currency
                                                        // code's hashCode, so balances sharing both values
                                                        // always share a key, and no others (a three-letter
                                                        // code hashes below 100000).
                                                        return balance.getTagGroupId() * 100000L
                                                                + balance.getCurrencyCode()
                                                                .hashCode();
                                                    }
                                                })
                                                .subscribe(new rx.functions.Action1<rx.observables.GroupedObservable<Long, Balance>>()
                                                {
                                                    @Override
                                                    public void call(rx.observables.GroupedObservable<Long, Balance> group) 
                                                    {
                                                        // toList emits once the subgroup completes, so
                                                        // concatMap turns each tag-group-and-currency
                                                        // subgroup into exactly one summary.
                                                        group.toList()
                                                                .concatMap(new rx.functions.Func1<List<Balance>, rx.Observable<Balance>>()
                                                                {
                                                                    @Override
                                                                    public rx.Observable<Balance> call(List<Balance> values) 
                                                                    {
                                                                        // The summary starts with no currency code. That
                                                                        // empty code is what lets the check below copy
                                                                        // fields from the first member that has a non-empty
                                                                        // code.
                                                                        Balance balance = new Balance();
                                                                        // The sum is built in BigDecimal from each value's
                                                                        // decimal string and uses absolute values, so
                                                                        // spending stored as negatives adds up to a positive
                                                                        // amount. For example, -0.1 and -0.2 give exactly
                                                                        // 0.3, where plain double addition would give
                                                                        // 0.30000000000000004.
                                                                        BigDecimal total = new BigDecimal("0");
                                                                        long lastId = 0;
                                                                        for (Balance value : values) {
                                                                            total = total
                                                                                    .add(
                                                                                            new BigDecimal(
                                                                                                    String.valueOf(
                                                                                                            Math.abs(value.getExpense()
                                                                                                                    .doubleValue()))));
                                                                            // The summary's id is its last member's id, which no
                                                                            // other summary has (a sum of ids could repeat).
                                                                            lastId = value.getId();
                                                                            // These fields come from the first member whose
                                                                            // currency code is non-empty. After that the check
                                                                            // fails, and later members only add to the total and
                                                                            // set the id.
                                                                            if (TextUtils.isEmpty(balance.getCurrencyCode())) {
                                                                                balance.setCurrencyCode(
                                                                                        value.getCurrencyCode());
                                                                                balance.setDate(
                                                                                        value.getDate());
                                                                                balance.setNote(
                                                                                        value.getNote());
                                                                                balance.setAccount(
                                                                                        value.getAccount());
                                                                                balance.setTagGroupId(
                                                                                        value.getTagGroupId());
                                                                            }
                                                                        }
                                                                        // The total goes back to double only here. Example:
                                                                        // March members of -10 (id 7, dated the 3rd) and -5
                                                                        // (id 12, dated the 20th) give expense 15 and id 12.
                                                                        // If the first member has a currency code, the
                                                                        // summary's date is the 3rd.
                                                                        balance.setExpense(
                                                                                total.doubleValue());
                                                                        balance.setId(lastId);
                                                                        return rx.Observable.just(
                                                                                balance);
                                                                    }
                                                                })
                                                                .compose(bindUntilEvent(
                                                                        FragmentEvent.CREATE_VIEW))
                                                                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                                                                .subscribe(new rx.functions.Action1<Balance>()
                                                                {
                                                                    @Override
                                                                    public void call(Balance value)
                                                                    {
                                                                        // Runs on the main thread. Comparing with loads
                                                                        // drops summaries from a run that started before the
                                                                        // latest query result, because that result already
                                                                        // cleared the adapter.
                                                                        if (load == loads) adapter.addBalanceByDate(value);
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
     * Runs the query through DatabaseManager for this fragment and applies the list in onResult.
     * Callers are onViewReady, refresh, setUserVisibleHint and both bus handlers.
     */
    private void loadExpenses()
    {
        DatabaseManager.queryFromFragment(this, Balance.class,
                new DatabaseManager.DaoFunction<BalanceDao, List<Balance>>()
                {
                    @Override
                    public List<Balance> apply(BalanceDao dao)
                    {
                        // Returns rows matching queryTaggedNonPositiveExpense, newest date first
                        // and, for equal dates, the higher id first. Grouping later re-sorts each
                        // month.
                        return dao.queryBuilder()
                                .where(dao.queryTaggedNonPositiveExpense(), new de.greenrobot.dao.query.WhereCondition[0])
                                .orderDesc(BalanceDao.Properties.Date, BalanceDao.Properties.Id)
                                .list();
                    }
                },
                new DatabaseManager.ResultCallback<List<Balance>>()
                {
                    @Override
                    public void onResult(List<Balance> data) 
                    {
                        // A null result counts as empty, so it shows the empty text instead of
                        // failing.
                        boolean isEmpty = data == null  ||  data.isEmpty();
                        // Clearing first means an empty result leaves no stale rows. It also means
                        // nothing is rebound if getActivity() is null below.
                        adapter.clear();
                        // Incremented after the clear and before any new grouping starts, so runs
                        // from earlier results see a mismatch and stop adding rows. This holds
                        // even when the new result is empty and no new run starts.
                        loads++;
                        if (getActivity() != null) {
                            // The empty view lives in the activity's expenses_content container,
                            // not in this fragment's RecyclerView, so it is looked up through
                            // getActivity().
                            ViewGroup parent = ButterKnife.findById(getActivity(), R.id.expenses_content);
                            TextView empty = ButterKnife.findById(parent, R.id.empty_view);
                            if (isEmpty) {
                                // Inflated and added only on the first empty result. Later empty
                                // results find it by id and make it visible again.
                                if (empty  ==  null) {
                                    empty = (TextView) getActivity().getLayoutInflater()
                                            .inflate(R.layout.empty_view, parent, false);
                                    empty.setText(R.string.no_expense);
                                    parent.addView(empty);
                                } else {
                                    empty.setText(R.string.no_expense);
                                    empty.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (empty  !=  null) {
                                    // Hide empty text
                                    empty.setVisibility(View.GONE);
                                }
                                // Grouping is asynchronous, so the summary rows appear after this
                                // callback has returned.
                                groupBalancesByDate(data);
                            }
                         }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // onViewReady casts its view straight to RecyclerView, so this layout's root must be one.
        return inflater.inflate(R.layout.recycler_view, container, false);
    }

    @Override
    public void refresh()
    {
        // Reloads when the fragment is visible or once the adapter exists, even if the list is
        // empty. When neither holds, nothing loads until a later trigger.
        if (getUserVisibleHint() || adapter  !=  null) {
            loadExpenses();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registration spans onCreate to onDestroy, so Balance and Tag events can arrive while no
        // view exists.
        me.lam.financemanager.utils.EventBus.getDefault()
                .register(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Views are bound before the base class handles the new view.
        ButterKnife.bind(this, view);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void filter(Integer filterType, String query)
    {
        // Before onViewReady there is no adapter, and a filter request at that point is dropped,
        // not kept for later.
        if (adapter  ==  null) {
            return;
        }
        adapter.filter(filterType, query);
    }

    @Override
    protected void onViewReady(View view, Bundle savedInstanceState)
    {
        // Requires the inflated root to be a RecyclerView.
        RecyclerView recyclerView = (RecyclerView) view;
        adapter = new BalanceListAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The decoration draws headers from the adapter. The same instance goes to the touch
        // listener, so a header tap resolves to a position and a header id.
        headerDecoration = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(headerDecoration);
        recyclerView.addItemDecoration(new me.lam.financemanager.faces.DividerItemDecoration(getActivity()));
        StickyRecyclerHeadersTouchListener touchListener = new StickyRecyclerHeadersTouchListener(recyclerView, headerDecoration);
        touchListener.setOnHeaderClickListener(new StickyRecyclerHeadersTouchListener.OnHeaderClickListener()
        {
            @Override
            public void onHeaderClick(View headerView, final int position, final long headerId)
            {
                // A header tap builds the dialog rows on a computation thread and shows the dialog
                // on the main thread.
                rx.Observable.just(position)
                        .subscribeOn(rx.schedulers.Schedulers.computation())
                        .observeOn(rx.schedulers.Schedulers.computation())
                        .filter(new rx.functions.Func1<Integer, Boolean>()
                        {
                            @Override
                            public Boolean call(Integer o)
                            {
                                return true;
                            }

                        })
                        .map(new rx.functions.Func1<Integer, String>()
                        {
                            @Override
                            public String call(Integer integer)
                            {
                                // getSummary is called off the main thread with the tapped
                                // header's position.
                                return adapter.getSummary(integer);
                            }
                        })
                        .filter(new rx.functions.Func1<String, Boolean>()
                        {
                            @Override
                            public Boolean call(String s)
                            {
                                return !TextUtils.isEmpty(s);
                            }
                        })
                        .map(new rx.functions.Func1<String, String[]>()
                        {
                            @Override
                            public String[] call(String details)
                            {
                                // Splits the summary on single spaces after trimming, so "Food
                                // 12.50" gives two words. A run of spaces yields empty words, and
                                // those still become rows.
                                return details.trim().split(" ");
                            }
                        })
                        .filter(new rx.functions.Func1<String[], Boolean>()
                        {
                            @Override
                            public Boolean call(String[] words)
                            {
                                // A one-word summary such as "Food" is dropped, and no dialog
                                // opens.
                                return words.length > 1;
                            }
                        })
                        .map(new rx.functions.Func1<String[], List<Map<String, String>>>()
                        {
                            @Override
                            public List<Map<String, String>> call(String[] details)
                            {
                                // Each word becomes a one-entry map keyed by the String class
                                // name, giving one map per dialog row.
                                List<Map<String, String>> data = new ArrayList<>();
                                for (String item : details) {
                                    Map<String, String> values = new HashMap<>();
                                    values.put(String.class.getName(), item);
                                    data.add(values);
                                }
                                return data;
                            }
                        })
                        .compose(bindUntilEvent(FragmentEvent.CREATE_VIEW))
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new rx.functions.Action1<List<Map<String, String>>>()
                        {
                            @Override
                            public void call(List<Map<String, String>> data)
                            {
                                Bundle args = new Bundle();
                                // The dialog title is the header id formatted as a date with the
                                // day of month left out.
                                args.putString(String.class.getName(),
                                        android.text.format.DateUtils.formatDateTime(getContext(),
                                                headerId, DateUtils.FORMAT_NO_MONTH_DAY));
                                // The cast holds because the list is an ArrayList of HashMaps, and
                                // both are Serializable.
                                args.putSerializable(List.class.getName(), (Serializable) data);
                                ListDialogFragment dialogFragment = new ListDialogFragment();
                                dialogFragment.setArguments(args);
                                dialogFragment.show(getFragmentManager(), ListDialogFragment.class.getName());
                            }
                        });
            }
        });
        recyclerView.addOnItemTouchListener(touchListener);
        // A row tap reads the extra stored for the tapped view's id and broadcasts it only when it
        // is non-empty.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                String filterExtra = adapter.getItem(position).getExtra(view.getId()).toString();
                if (!TextUtils.isEmpty(filterExtra)) {
                    // The posted string joins the ExpensesFragment class name, the view id and the
                    // extra with semicolons. For a view id of 42 and an extra of Food, the class
                    // name is followed by ";42;Food".
                    me.lam.financemanager.utils.EventBus.getDefault().post(
                            ExpensesFragment.class.getName()
                                    + ";" + view.getId()
                                    + ";" + filterExtra);
                }
            }
        }));
        // Only onChanged is overridden. Finer notifications such as notifyItemInserted keep the
        // default behaviour and never reach this header reset.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
        {
            @Override
            public void onChanged()
            {
                try {
                    // On every adapter change, the SparseArray in the decoration's field "mHeaderRects" is
                    // cleared before invalidateHeaders. If the reflection fails, the message goes
                    // to Logger.d and invalidateHeaders still runs.
                    Field field = StickyRecyclerHeadersDecoration.class.getDeclaredField("mHeaderRects");
                    field.setAccessible(true);
                    SparseArray<?> headers = (SparseArray<?>) field.get(headerDecoration);
                    headers.clear();
                }
                catch (Exception e) {
                    com.orhanobut.logger.Logger.d(e.getMessage(), new Object[0]);
                }
                headerDecoration.invalidateHeaders();
            }
        });
        // The first load happens here only for a visible fragment without saved state. Otherwise
        // refresh, setUserVisibleHint or a bus event starts it.
        if (getUserVisibleHint() && savedInstanceState == null) {
            loadExpenses();
        }
    }

    @Override
    public void onDestroyView()
    {
        // Unbinds before the base class tears down the view.
        ButterKnife.unbind(this);
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads when the fragment becomes visible with an existing but empty adapter. A list that
        // already has rows is not reloaded here.
        if (getUserVisibleHint()  &&  adapter != null  &&  adapter.getItemCount() == 0) {
            loadExpenses();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBalanceEvent(Balance balance)
    {
        // && binds tighter than ||, so the gate reads: visible, or an adapter that has rows. The
        // balance must also be a tagged non-positive expense, and an activity must be attached.
        if ((getUserVisibleHint()  ||  adapter != null  &&  adapter.getItemCount() != 0)  &&
                balance.isTaggedNonPositiveExpense()  &&  getActivity() != null) {
            ViewGroup parent = ButterKnife.findById(getActivity(), R.id.expenses_content);
            final TextView empty = ButterKnife.findById(parent, R.id.empty_view);
            if (empty != null) {
                // The empty text is hidden at once, and the reload shows it again if the query
                // still returns nothing.
                empty.setVisibility(View.GONE);
            }
            loadExpenses();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Headers are invalidated only when rows exist to draw them for.
        if (headerDecoration != null  &&
                adapter != null  &&  adapter.getItemCount() != 0) {
            headerDecoration.invalidateHeaders();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTagEvent(Tag tag)
    {
        // Same gate as onBalanceEvent, except that the tag's type must equal the EXPENSE ordinal.
        if ((getUserVisibleHint()  ||  adapter != null  &&  adapter.getItemCount() != 0)  &&
                tag.getType() == TagType.EXPENSE.ordinal()  &&  getActivity() != null) {
            ViewGroup parent = ButterKnife.findById(getActivity(), R.id.expenses_content);
            final TextView empty = ButterKnife.findById(parent, R.id.empty_view);
            if (empty != null) {
                empty.setVisibility(View.GONE);
            }
            loadExpenses();
        }
    }

    @Override
    public void onDestroy()
    {
        // Pairs with the registration in onCreate, so no events reach this fragment after it is
        // destroyed.
        me.lam.financemanager.utils.EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}

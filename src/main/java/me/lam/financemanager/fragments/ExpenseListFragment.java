/*
 * Shows each tagged non-positive expense balance as its own row in a RecyclerView with sticky
 * headers. loadExpenses queries the balance DAO and clears the adapter. It then either shows the
 * empty text in the activity's expenses_content container or passes the whole list to the adapter
 * in one call. A row tap opens EditExpenseActivity with a copy of that balance, and a header tap
 * opens a ListDialogFragment built from the header's summary words. filter searches the adapter,
 * and when the list is still empty it polls in the background until the rows carry extras text and
 * the search field still holds the same query.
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
import me.lam.financemanager.activities.EditExpenseActivity;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.daos.BalanceDao;
import me.lam.financemanager.daos.Tag;
import me.lam.financemanager.daos.TagType;
import me.lam.financemanager.faces.RecyclerItemClickListener;
import me.lam.financemanager.faces.adapters.BalanceListAdapter;
import me.lam.financemanager.utils.DatabaseManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ExpenseListFragment extends BaseFragment
{
    /**
     * Created in onViewReady. While it is null, filter returns early, and setUserVisibleHint and
     * onConfigurationChanged skip their work.
     */
    private BalanceListAdapter                    adapter;
    /**
     * Kept so the data observer and onConfigurationChanged can invalidate cached sticky headers.
     */
    private StickyRecyclerHeadersDecoration headerDecoration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // onViewReady casts its view directly to RecyclerView, so this layout's root must be one.
        return inflater.inflate(R.layout.recycler_view, container, false);
    }

    @Override
    public void refresh()
    {
        // Reloads when getUserVisibleHint() holds or the adapter already has rows. If getUserVisibleHint() is false and the list is
        // empty, it stays unloaded.
        if (getUserVisibleHint() || adapter  !=  null && adapter.getItemCount()  !=  0) {
            loadExpenses();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events can arrive while no view
        // exists. The handlers check adapter and getActivity() before touching views.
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
    public void filter(final Integer filterType, final String query)
    {
        // A search made before onViewReady is dropped.
        if (adapter  ==  null) {
            return;
        }
        // A null filterType or a non-empty adapter filters at once. Only a filterType filter on an empty
        // adapter takes the waiting path below.
        if (filterType  ==  null  ||  adapter.getItemCount() > 0) {
            // The direct path: a non-empty list is filtered at once, even if some rows still lack
            // extras text.
            adapter.filter(filterType, query);
        }
        else {
            // Wait in the background until every item has its extras text, as long as the search query is unchanged
            rx.Observable.just(adapter)
                    .subscribeOn(rx.schedulers.Schedulers.computation())
                    .observeOn(rx.schedulers.Schedulers.io())
                    .map(new rx.functions.Func1<BalanceListAdapter, Integer>()
                    {
                        @Override
                        public Integer call(BalanceListAdapter balanceListAdapter) 
                        {
                            // Holds the last counted size. If the loop exits on its very first
                            // check, 0 is returned and the subscriber filters nothing.
                            int itemCount = 0;
                            while (true) {
                                // The wait ends as soon as isAdded() is false, getActivity() is null, or the
                                // focused view is no longer a SearchAutoComplete holding exactly
                                // this query. A newer query therefore abandons this wait.
                                if (!isAdded()  ||  getActivity() == null  ||
                                        !(getActivity().getCurrentFocus() instanceof SearchView.SearchAutoComplete)  ||
                                        !((SearchView.SearchAutoComplete) getActivity().getCurrentFocus()).getText().toString().equals(query)) {
                                    break;
                                }
                                itemCount = balanceListAdapter.getItemCount();
                                // An empty adapter starts as not ready, so it keeps polling. Any
                                // item with empty extras text clears the flag. With three items
                                // where the second has none, the flag ends false, so it sleeps 100
                                // ms and checks again.
                                boolean isReady = itemCount != 0;
                                for (int i = 0; i < itemCount; i++) {
                                    isReady &= !TextUtils.isEmpty(balanceListAdapter.getItem(i).getExtrasText());
                                }
                                if (isReady) {
                                    break;
                                }
                                // Polls every 100 ms, with no count limit. Only the exit checks
                                // above, or every row being ready, end the loop.
                                SystemClock.sleep(100);
                            }
                            return itemCount;
                        }
                    })
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                    .subscribe(new rx.functions.Action1<Integer>()
                    {
                        @Override
                        public void call(Integer itemCount) 
                        {
                            // Rechecked on the main thread, since the field can change between the
                            // last poll and this delivery. Example: if the user searches "tea"
                            // while rows load and the field still reads "tea" when they are ready,
                            // the filter runs. If it reads "team" by then, nothing happens.
                            if (itemCount > 0  &&  getActivity() != null  &&
                                    getActivity().getCurrentFocus() instanceof SearchView.SearchAutoComplete  &&
                                    ((SearchView.SearchAutoComplete) getActivity().getCurrentFocus()).getText().toString().equals(query)) {
                                adapter.filter(filterType, query);
                            }
                        }
                    });
        }
    }

    @Override
    protected void onViewReady(View view, Bundle savedInstanceState)
    {
        RecyclerView recyclerView = (RecyclerView) view;
        // A fresh adapter for each created view, so rows from an earlier view are not carried
        // over.
        adapter = new BalanceListAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Shared with the touch listener below, so header taps resolve to a position and a header
        // id.
        headerDecoration = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(headerDecoration);
        recyclerView.addItemDecoration(new me.lam.financemanager.faces.DividerItemDecoration(getActivity()));
        StickyRecyclerHeadersTouchListener touchListener = new StickyRecyclerHeadersTouchListener(recyclerView, headerDecoration);
        touchListener.setOnHeaderClickListener(new StickyRecyclerHeadersTouchListener.OnHeaderClickListener()
        {
            @Override
            public void onHeaderClick(View headerView, final int position, final long headerId) 
            {
                // A header tap gathers the dialog rows on a computation thread and shows the
                // dialog on the main thread.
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
                                // The summary for the tapped header's position, read off the main
                                // thread.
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
                                // Splits the summary on single spaces after trimming, so "Rent
                                // 800" gives two words, each shown as its own row.
                                return details.trim().split(" ");
                            }
                        })
                        .filter(new rx.functions.Func1<String[], Boolean>()
                        {
                            @Override
                            public Boolean call(String[] words) 
                            {
                                // A one-word summary shows no dialog.
                                return words.length > 1;
                            }
                        })
                        .map(new rx.functions.Func1<String[], List<Map<String, String>>>()
                        {
                            @Override
                            public List<Map<String, String>> call(String[] details)
                            {
                                // One single-entry map per word, keyed by the String class name.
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
                                // The dialog title is whatever formatRelativeDate makes of the
                                // header id.
                                args.putString(String.class.getName(), formatRelativeDate(headerId));
                                args.putSerializable(List.class.getName(), (Serializable) data);
                                ListDialogFragment dialogFragment = new ListDialogFragment();
                                dialogFragment.setArguments(args);
                                dialogFragment.show(getFragmentManager(), ListDialogFragment.class.getName());
                            }
                        });
            }
        });
        recyclerView.addOnItemTouchListener(touchListener);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position) 
            {
                // The edit screen receives a new Balance filled from the tapped row's fields. Its
                // name is set from the extra stored for text_1.
                Balance balance = adapter.getItem(position);
                Balance balanceCopy = new Balance(balance.getId(), balance.getCurrencyCode(),
                        balance.getSavings(), balance.getExpense(), balance.getDate(), balance.getNote(),
                        balance.getAccount(), balance.getHide(), balance.getTagGroupId());
                balanceCopy.setName(balance.getExtra(R.id.text_1).toString());
                Intent edit = new Intent(getActivity(), EditExpenseActivity.class);
                edit.putExtra(Balance.class.getName(), balanceCopy);
                // Opens the edit screen through the base class's slide transition.
                startActivityWithSlide(edit);
            }
        }));
        // Only onChanged is overridden, so ranged notifications do not trigger the header reset
        // below.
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
        // The first load happens here only for a visible fragment without saved state.
        if (getUserVisibleHint() && savedInstanceState == null) {
            loadExpenses();
        }
    }

    @Override
    public void onDestroyView() 
    {
        ButterKnife.unbind(this);
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) 
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads when the fragment becomes visible with an existing but empty adapter, and leaves a
        // populated list alone.
        if (getUserVisibleHint()  &&  adapter  !=  null  &&  adapter.getItemCount() == 0) {
            loadExpenses();
        }
    }
    
    /**
     * Rows go into the adapter in the same callback that clears it, directly after the clear, so
     * no load counter is kept here.
     */
    private void loadExpenses()
    {
        DatabaseManager.queryFromFragment(this, Balance.class,
                new DatabaseManager.DaoFunction<BalanceDao, List<Balance>>()
                {
                    @Override
                    public List<Balance> apply(BalanceDao dao)
                    {
                        // Keeps rows matching queryTaggedNonPositiveExpense, ordered by Date then Id.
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
                        // A null result counts as empty, so it shows the empty text.
                        boolean isEmpty = data == null  ||  data.isEmpty();
                        // Clearing first means an empty result leaves no stale rows behind the
                        // empty view. It also means nothing is rebound if getActivity() is null below.
                        adapter.clear();
                        if (getActivity() != null) {
                            // The empty view belongs to the activity's expenses_content container,
                            // so it is found through getActivity(), not this fragment's view.
                            ViewGroup parent = ButterKnife.findById(getActivity(), R.id.expenses_content);
                            TextView empty = ButterKnife.findById(parent, R.id.empty_view);
                            if (isEmpty) {
                                // Inflated and added on the first empty result only. Later empty
                                // results reuse it and make it visible again.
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
                                // The whole query result is handed over in one call, newest date
                                // first as the query returned it.
                                adapter.addBalances(data);
                            }
                        }
                    }
                });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBalanceEvent(Balance balance)
    {
        // && binds tighter than ||: the fragment must be visible or the adapter must hold rows.
        // The balance must also be a tagged non-positive expense, and the activity must be
        // attached.
        if ((getUserVisibleHint()  ||  adapter != null  &&  adapter.getItemCount() != 0)  &&
                balance.isTaggedNonPositiveExpense()  &&  getActivity() != null) {
            ViewGroup parent = ButterKnife.findById(getActivity(), R.id.expenses_content);
            final TextView empty = ButterKnife.findById(parent, R.id.empty_view);
            if (empty != null) {
                // Hidden before the reload, which shows it again if the result is still empty.
                empty.setVisibility(View.GONE);
            }
            loadExpenses();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Headers are invalidated only when rows exist.
        if (headerDecoration != null  &&
                adapter != null  &&  adapter.getItemCount() != 0) {
            headerDecoration.invalidateHeaders();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTagEvent(Tag tag)
    {
        // Same gate as onBalanceEvent, but it requires a tag whose type equals the EXPENSE
        // ordinal.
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
        // Ends the registration made in onCreate.
        me.lam.financemanager.utils.EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}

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
import me.lam.financemanager.faces.DividerDecoration;
import me.lam.financemanager.faces.RecyclerItemClickListener;
import me.lam.financemanager.faces.adapters.BalanceListAdapter;
import me.lam.financemanager.utils.BusProvider;
import me.lam.financemanager.utils.DatabaseManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows expense balances merged by tag and name across all time, under sticky headers. Clicking a
 * header opens a list dialog of that header's summary words. The list reloads from the database
 * when expense balance or expense tag events arrive.
 */
public class AllExpensesFragment extends BaseFragment {

    private BalanceListAdapter adapter;
    private StickyRecyclerHeadersDecoration headerDecoration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_view, container, false);
    }

    @Override
    public void refresh() {
        // Reloads when q() holds or rows are already shown. An empty list with q() false is left
        // alone.
        if (q() || adapter != null && adapter.getItemCount() != 0) playExitAnimation();
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // Paired with the unregister in u(). Without it the @Subscribe handlers below never
        // receive events.
        BusProvider.getDefault().register(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ButterKnife.bind(this, view);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void filter(Integer tagType, String tag) {
        if (adapter != null) adapter.filter(tagType, tag);
    }

    @Override
    protected void onViewReady(final View view, Bundle savedInstanceState) {
        final RecyclerView recyclerView = (RecyclerView) view;
        // The adapter must exist before the header decoration and touch listener, because both
        // take it.
        adapter = new BalanceListAdapter(AllExpensesFragment.this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        headerDecoration = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.a(headerDecoration);
        recyclerView.a(new DividerDecoration(getActivity()));
        StickyRecyclerHeadersTouchListener touchListener = new StickyRecyclerHeadersTouchListener(recyclerView, headerDecoration);
        touchListener.setOnHeaderClickListener(new StickyRecyclerHeadersTouchListener.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(View view, final int position, long id) {
                // Each step filters or maps the one header position. Any empty result ends the
                // chain and no dialog opens.
                c.b_2.a(Integer.valueOf(position))
                        .b(c.h.e.b())
                        .a(c.h.e.b())
                        .b(new c.c.e<Integer, Boolean>() {
                            @Override
                            public Boolean a(Integer integer) {
                                return true;
                            }
                        })
                        .d(new c.c.e<Integer, String>() {
                            @Override
                            public String a(Integer integer) {
                                return adapter.getSummary(integer.intValue());
                            }
                        })
                        .b(new c.c.e<String, Boolean>() {
                            @Override
                            public Boolean a(String s) {
                                // A header with no summary text opens nothing.
                                return !TextUtils.isEmpty(s);
                            }
                        })
                        .d(new c.c.e<String, String[]>() {
                            @Override
                            public String[] a(String s) {
                                // Words are split on single spaces after trimming, so "a b" yields
                                // two entries.
                                return s.trim().split(" ");
                            }
                        })
                        .b(new c.c.e<String[], Boolean>() {
                            @Override
                            public Boolean a(String[] strings) {
                                // A one-word summary opens no dialog, because at least two words
                                // are required.
                                return strings.length > 1;
                            }
                        })
                        .d(new c.c.e<String[], List<Map<String, String>>>() {
                            @Override
                            public List<Map<String, String>> a(String[] strings) {
                                List<Map<String, String>> balances = new ArrayList<>();
                                for (String s : strings) {
                                    Map<String, String> map = new HashMap<>();
                                    // Each word is stored under the String class name, so the
                                    // dialog must read entries with that same key.
                                    map.put(String.class.getName(), s);
                                    balances.add(map);
                                }
                                return balances;
                            }
                        })
                        .a(AllExpensesFragment.this.bindUntilEvent(FragmentEvent.CREATE_VIEW))
                        .a(c.a.b.a_2.a())
                        .a(new c.c.b_2<List<Map<String, String>>>() {
                            @Override
                            public void a(List<Map<String, String>> maps) {
                                Bundle args = new Bundle();
                                // The title and the list are passed under the String and List
                                // class names as keys.
                                args.putString(String.class.getName(), AllExpensesFragment.this.getString(R.string.lifetime));
                                args.putSerializable(List.class.getName(), (Serializable) maps);
                                ListDialogFragment dialogFragment = new ListDialogFragment();
                                dialogFragment.g(args);
                                dialogFragment.a(m(), ListDialogFragment.class.getName());
                            }
                        });
            }
        });
        recyclerView.a(touchListener);
        recyclerView.a(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The clicked child view's id selects which extra of the item is read.
                String name = adapter.getItem(position).getExtra(v.getId()).toString();
                if (!TextUtils.isEmpty(name)) {
                    // The message fields are separated by ';' in this order: the ExpensesFragment
                    // class name, the view id, then the name.
                    BusProvider.getDefault().post(ExpensesFragment.class.getName() + ";" + v.getId() + ";" + name);
                }
            }
        }));
        adapter.a(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Drop the cached header bounds before the headers are invalidated
                try {
                    Field f = StickyRecyclerHeadersDecoration.class.getDeclaredField("b");
                    f.setAccessible(true);
                    ((SparseArray) f.get(headerDecoration)).clear();
                } catch (Exception e) {
                    // A failed field lookup is only logged, and the invalidation below still runs.
                    com.b.a.e.a(e.getMessage(), new Object[0]);
                }
                headerDecoration.invalidateHeaders();
            }
        });
        // The initial load happens only on a fresh start. A restored fragment waits for refresh(),
        // g() or a bus event.
        if (q() && savedInstanceState == null) {
            playExitAnimation();
        }
    }

    /**
     * Merges balances that share a tag id and name into one row. The row's amount is the sum of
     * absolute amounts and its count is the sum of counts.
     */
    private void sumBalances(List<Balance> balances) {
        c.b_2
                .a(balances)
                .b(c.h.e.b())
                .a(c.h.e.b())
                .c(new c.c.e<Balance, Long>() {
                    @Override
                    public Long a(Balance balance) {
                        // The key is tag id plus name hash: tag id 3 with name "a" (hash 97) gives
                        // key 100.
                        return balance.getTagId() + balance.getName().hashCode();
                    }
                })
                .a(new c.c.b_2<c.e.a_2<Long, Balance>>() {
                    @Override
                    public void a(c.e.a_2<Long, Balance> group) {
                        group.b()
                                .a(new c.c.e<List<Balance>, c.b_2<Balance>>() {
                                    @Override
                                    public c.b_2<Balance> a(List<Balance> balances) {
                                        Balance balance = new Balance();
                                        // BigDecimal avoids binary drift in the sum: 0.1 + 0.2
                                        // gives 0.3 here, but 0.30000000000000004 as doubles.
                                        BigDecimal sum = new BigDecimal("0");
                                        long reference = 0L;
                                        for (Balance item : balances) {
                                            // Signs are dropped, so amounts -12.5 and 4 sum to
                                            // 16.5. Going through the string form keeps 0.1 as 0.1
                                            // rather than its binary expansion.
                                            sum = sum.add(new BigDecimal(String.valueOf(Math.abs(item.getAmount().doubleValue()))));
                                            reference += item.getCount();
                                            // Display fields are copied until a non-empty name is
                                            // set, so normally the first item in query order
                                            // supplies them.
                                            if (TextUtils.isEmpty(balance.getName())) {
                                                balance.setName(item.getName());
                                                balance.setDate(item.getDate());
                                                balance.setIcon(item.getIcon());
                                                balance.setColor(item.getColor());
                                                balance.setTagId(item.getTagId());
                                            }
                                        }
                                        balance.setAmount(sum.doubleValue());
                                        balance.setCount(reference);
                                        return c.b_2.a(balance);
                                    }
                                })
                                .a(AllExpensesFragment.this.bindUntilEvent(FragmentEvent.CREATE_VIEW))
                                .a(c.a.b.a_2.a())
                                .a(new c.c.b_2<Balance>() {
                                    @Override
                                    public void a(Balance balance) {
                                        // Rows are added one merged balance at a time as each
                                        // group completes.
                                        adapter.addBalance(balance);
                                    }
                                });
                    }
                });
    }

    @Override
    public void f() {
        ButterKnife.unbind(this);
        super.f();
    }

    @Override
    public void g(boolean isVisibleToUser) {
        super.g(isVisibleToUser);
        // Reloads only when q() holds and the list is empty, so a call with rows already present
        // does not re-query.
        if (q() && adapter != null && adapter.getItemCount() == 0) playExitAnimation();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBalanceEvent(Balance event) {
        // Only expense balances trigger a reload, and only while an activity is attached, since
        // the empty view is looked up through it.
        if ((AllExpensesFragment.this.q() || adapter != null && adapter.getItemCount() != 0) &&
                event.isExpense() && AllExpensesFragment.this.getActivity() != null) {
            ViewGroup container = (ViewGroup) ButterKnife.findById(AllExpensesFragment.this.getActivity(), R.id.expenses_content);
            TextView emptyView = (TextView) ButterKnife.findById(container, R.id.empty_view);
            // Hidden up front; the reload shows it again if no balances are found.
            if (emptyView != null) emptyView.setVisibility(View.GONE);
            playExitAnimation();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The decoration caches header views, so invalidating after a configuration change makes
        // them measure again at the new size.
        if (headerDecoration != null && adapter != null && adapter.getItemCount() != 0) {
            headerDecoration.invalidateHeaders();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTagEvent(final Tag event) {
        // Tag types are compared by ordinal, so reordering the TagType constants changes which
        // events match.
        if ((AllExpensesFragment.this.q() || adapter != null && adapter.getItemCount() != 0) &&
                event.getType() == TagType.EXPENSE.ordinal() && AllExpensesFragment.this.getActivity() != null) {
            final ViewGroup container = (ViewGroup) ButterKnife.findById(AllExpensesFragment.this.getActivity(), R.id.expenses_content);
            TextView emptyView = (TextView) ButterKnife.findById(container, R.id.empty_view);
            if (emptyView != null) emptyView.setVisibility(View.GONE);
            playExitAnimation();
        }
    }

    @Override
    public void u() {
        // Matches the register in a(Bundle).
        BusProvider.getDefault().unregister(this);
        super.u();
    }

    /**
     * Queries the balances, then either rebuilds the merged list or shows the empty view.
     */
    private void playExitAnimation() {
        DatabaseManager.queryFromFragment(this, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, List<Balance>>() {
            @Override
            public List<Balance> query(BalanceDao dao) {
                // Results are ordered by date, then id. This order decides which item of each
                // merged group supplies its display fields.
                return dao.f()
                        .a(dao.j(), new a.a.a.c.i[0])
                        .b(BalanceDao.Properties.Date, BalanceDao.Properties.Id)
                        .c();
            }
        }, new DatabaseManager.ResultCallback<List<Balance>>() {
            @Override
            public void onResult(List<Balance> balances) {
                boolean isEmpty = balances == null || balances.isEmpty();
                // The list is cleared before regrouping so that the additions in sumBalances do
                // not duplicate existing rows.
                adapter.clear();
                // With no activity attached, the list stays cleared and nothing else is shown.
                if (AllExpensesFragment.this.getActivity() != null) {
                    ViewGroup container = (ViewGroup) ButterKnife.findById(AllExpensesFragment.this.getActivity(), R.id.expenses_content);
                    TextView emptyView = (TextView) ButterKnife.findById(container, R.id.empty_view);
                    if (isEmpty) {
                        if (emptyView == null) {
                            // The empty view is added to the container only once. Later calls find
                            // it by R.id.empty_view and reuse it.
                            emptyView = (TextView) AllExpensesFragment.this.getActivity().getLayoutInflater().inflate(R.layout.empty_view, container, false);
                            emptyView.setText(R.string.no_expense);
                            container.addView(emptyView);
                        } else {
                            emptyView.setText(R.string.no_expense);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (emptyView != null) emptyView.setVisibility(View.GONE);
                        sumBalances(balances);
                    }
                }
            }
        });
    }
}

/*
 * Shows a list of paired balance entries, newest first, and opens an edit screen for the pair the
 * user taps. loadHistory runs two chained DatabaseManager queries and passes both result lists to
 * the adapter, or shows a "no history" text when either list comes back empty. The activity
 * registers with the app EventBus in onCreate and unregisters in onDestroy, and some Balance
 * events trigger a fresh loadHistory while it is registered. The adapter created in initViews is
 * shared by the loader, the tap handler and the event handler.
 */
package me.lam.financemanager.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.List;

import me.lam.financemanager.R;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.daos.BalanceDao;
import me.lam.financemanager.faces.DividerItemDecoration;
import me.lam.financemanager.faces.RecyclerItemClickListener;
import me.lam.financemanager.faces.adapters.CurrencyExchangeAdapter;
import me.lam.financemanager.utils.DatabaseManager;
import me.lam.financemanager.utils.EventBus;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CurrencyExchangeHistoryActivity extends BaseActivity {
    /**
     * Filled by ButterKnife.bind in onCreate, so it must not be read before that call.
     */
    @Bind(R.id.recycler_view)
    RecyclerView mRecyclerView;

    /**
     * Created in initViews and null before that, which onBalanceEvent checks for.
     */
    private CurrencyExchangeAdapter adapter;

    /**
     * Looks up the empty view inside the currency_exchange_history_content container on every call
     * rather than keeping a reference to it. The first show inflates empty_view and appends it to
     * the container, and later shows reuse that view. Hiding it before it was ever inflated does
     * nothing.
     */
    private void setEmptyViewVisible(boolean isVisible) {
        ViewGroup parent = ButterKnife.findById(this, R.id.currency_exchange_history_content);

        TextView emptyView = ButterKnife.findById(parent, R.id.empty_view);

        if (isVisible) {
            if (emptyView == null) {
                emptyView = (TextView) getLayoutInflater().inflate(R.layout.empty_view, parent, false);
                emptyView.setText(R.string.no_history);
                parent.addView(emptyView);
            } else {
                emptyView.setText(R.string.no_history);
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads in two steps. The first query takes entries matched by the DAO's untagged negative
     * savings or expense queries. Only if that list is non-empty does the second query take the
     * untagged positive ones. Both use the same order, date descending with ties broken by
     * descending id. Results arrive in the callbacks, not as a return value.
     */
    private void loadHistory() {
        DatabaseManager.DaoFunction<BalanceDao, List<Balance>> queryCall = new DatabaseManager.DaoFunction<BalanceDao, List<Balance>>() {
            @Override
            public List<Balance> apply(BalanceDao dao) {
                return dao.queryBuilder()
                        .whereOr(dao.queryUntaggedNegativeSavings(), dao.queryUntaggedNegativeExpense())
                        .orderDesc(BalanceDao.Properties.Date, BalanceDao.Properties.Id)
                        .list();
            }
        };

        DatabaseManager.ResultCallback<List<Balance>> queryListCallback = new DatabaseManager.ResultCallback<List<Balance>>() {
            @Override
            public void onResult(final List<Balance> balancesOfExpenseAccount) {
                // A null or empty first list ends the chain here, and the second query never runs.
                if (balancesOfExpenseAccount != null && !balancesOfExpenseAccount.isEmpty()) {
                    DatabaseManager.DaoFunction<BalanceDao, List<Balance>> queryCall = new DatabaseManager.DaoFunction<BalanceDao, List<Balance>>() {
                        @Override
                        public List<Balance> apply(BalanceDao dao) {
                            return dao.queryBuilder()
                                    .whereOr(dao.queryUntaggedPositiveSavings(), dao.queryUntaggedPositiveExpense())
                                    .orderDesc(BalanceDao.Properties.Date, BalanceDao.Properties.Id)
                                    .list();
                        }
                    };
                    DatabaseManager.ResultCallback<List<Balance>> queryListCallback = new DatabaseManager.ResultCallback<List<Balance>>() {
                        @Override
                        public void onResult(List<Balance> balancesOfSavingsAccount) {
                            // The old rows are cleared and the view is notified before the branch,
                            // so a reload that finds no positive entries shows an empty list
                            // instead of stale rows.
                            adapter.clear();

                            adapter.notifyDataSetChanged();

                            if (balancesOfSavingsAccount != null && !balancesOfSavingsAccount.isEmpty()) {
                                setEmptyViewVisible(false);

                                // The first-query list is captured from the outer callback, so
                                // both lists reach the adapter together in one call.
                                adapter.addBalances(balancesOfExpenseAccount, balancesOfSavingsAccount);

                                adapter.notifyDataSetChanged();
                            } else {
                                setEmptyViewVisible(true);
                            }
                        }
                    };

                    // This call sits inside the first callback, so the second query starts only
                    // after the first result has arrived.
                    DatabaseManager.queryFromActivity(CurrencyExchangeHistoryActivity.this, Balance.class, queryCall, queryListCallback);
                } else {
                    adapter.clear();

                    adapter.notifyDataSetChanged();

                    setEmptyViewVisible(true);
                }
            }
        };

        DatabaseManager.queryFromActivity(this, Balance.class, queryCall, queryListCallback);
    }

    /**
     * Sets up the adapter, vertical layout, dividers and tap handling, then starts the first load.
     * The adapter must exist before loadHistory because its callbacks use it.
     */
    @Override
    protected void initViews(final Bundle savedInstanceState) {
        adapter = new CurrencyExchangeAdapter(this);

        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mRecyclerView.addItemDecoration(new DividerItemDecoration(this));
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Reads the two balances the adapter holds for the tapped row. If either is null,
                // nothing opens.
                Balance balanceOfExpenseAccount = adapter.getBalance(position);
                Balance balanceOfSavingsAccount = adapter.getBalanceForPosition(position);
                final Balance[] balances = new Balance[]{balanceOfExpenseAccount, balanceOfSavingsAccount};

                // Only two pairings open an editor: negative plus positive expense opens the
                // expense-account exchange editor, and negative plus positive savings opens the
                // savings-account one. Any other combination is ignored.
                if (balanceOfExpenseAccount != null && balanceOfSavingsAccount != null) {
                    if (balanceOfExpenseAccount.isUntaggedNegativeExpense() && balanceOfSavingsAccount.isUntaggedPositiveExpense()) {
                        Intent intent = new Intent(CurrencyExchangeHistoryActivity.this, ExpenseAccountCurrencyExchangeEditActivity.class);
                        // Both entries travel as one Balance[] extra keyed by the array class
                        // name, with element 0 being the one that passed the negative check.
                        intent.putExtra(Balance[].class.getName(), balances);
                        startActivityAnimated(intent);
                    } else if (balanceOfExpenseAccount.isUntaggedNegativeSavings() && balanceOfSavingsAccount.isUntaggedPositiveSavings()) {
                        Intent intent = new Intent(CurrencyExchangeHistoryActivity.this, SavingsAccountCurrencyExchangeEditActivity.class);
                        intent.putExtra(Balance[].class.getName(), balances);
                        startActivityAnimated(intent);
                    }
                }
            }
        }));

        loadHistory();
    }

    /**
     * Runs on the main thread because it touches views. It reloads only when the adapter already
     * has rows and the posted balance is an untagged negative expense or savings entry. Otherwise
     * the screen stays as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBalanceEvent(Balance balance) {
        if (adapter != null && adapter.getItemCount() != 0 && (balance.isUntaggedNegativeExpense() || balance.isUntaggedNegativeSavings())) {
            setEmptyViewVisible(false);

            loadHistory();
        }
    }

    /**
     * setContentView must come before setupToolbar and ButterKnife.bind, because both look up
     * views in the inflated layout. Registering last means events arrive only after the views are
     * bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_currency_exchange_history);

        setupToolbar(R.id.currency_exchange_history_toolbar, true);

        ButterKnife.bind(this);

        EventBus.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so no Balance event reaches the activity while it is
        // being torn down.
        EventBus.getInstance().unregister(this);

        super.onDestroy();
    }
}

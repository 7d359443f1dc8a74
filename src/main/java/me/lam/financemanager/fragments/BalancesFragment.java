/*
 * Builds a balances screen with three parts: a total-assets block, a list of investment accounts,
 * and a non-investment block split into savings and expense groups. When there are no
 * non-investment rows, a prompt to enable balances is shown in their place. loadBalances chains
 * three DatabaseManager queries with an Rx aggregation step between them, and the final callback
 * fills the views through populateTotalAssets and updateBalanceText. Taps on rows open
 * bottom-sheet menus, whose choices reach the handle*MenuItem methods only after the sheet has
 * been dismissed. Renames, deletions and hides post a Balance on the event bus, and onBalanceEvent
 * then reloads the whole screen.
 */
package me.lam.financemanager.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.NestedScrollView;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.observables.GroupedObservable;
import rx.schedulers.Schedulers;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.trello.rxlifecycle.FragmentEvent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.WhereCondition;

import me.lam.financemanager.R;
import me.lam.financemanager.activities.DepositActivity;
import me.lam.financemanager.activities.ExpenseAccountCurrencyExchangeActivity;
import me.lam.financemanager.activities.MainActivity;
import me.lam.financemanager.activities.ResetBalancesActivity;
import me.lam.financemanager.activities.SavingsAccountCurrencyExchangeActivity;
import me.lam.financemanager.activities.TransferActivity;
import me.lam.financemanager.activities.UpdateTotalAccountValueActivity;
import me.lam.financemanager.activities.WithdrawalActivity;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.daos.BalanceDao;
import me.lam.financemanager.faces.FormattedAmount;
import me.lam.financemanager.utils.EventBus;
import me.lam.financemanager.utils.DatabaseManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The views are bound in onViewCreated and released in onDestroyView. Besides the views,
 * loadBalances writes two fields, bottomSheetLayout and lastBalanceDate. The bottom-sheet
 * listeners and menu handlers read both later. The query results themselves are not stored in
 * fields; they live in the closures that loadBalances creates.
 */
public class BalancesFragment extends BaseFragment {

    /**
     * Its visibility also records whether a load has happened. loadBalances makes it VISIBLE.
     * onViewReady and setUserVisibleHint load only while it is still GONE. refresh and
     * onBalanceEvent load whenever it is VISIBLE. After unbind it is null, which is why each of
     * those methods checks it before reading its visibility.
     */
    @Bind(R.id.balances_scroll_view)
    NestedScrollView mNestedScrollView;
    /**
     * Holds a text_1 title and a texts container. populateTotalAssets makes the block visible and
     * fills the container with one amount line per currency. The first query callback hides the
     * block when there are no untagged rows.
     */
    @Bind(R.id.total_assets_layout)
    View mTotalAssetsLayout;
    /**
     * Header of the investment section. Its text_1 gets the section title, and its text_2 gets the
     * per-currency total written by updateBalanceText. Tapping that total opens a selection dialog
     * when it shows more than one currency.
     */
    @Bind(R.id.investment_list_title_item)
    View mInvestmentListTitleItem;
    /**
     * Shown together with the header only when the investment query returns rows. It is hidden in
     * the opposite case.
     */
    @Bind(R.id.investment_list_layout)
    View mInvestmentListLayout;
    /**
     * Emptied on each load that finds investments, then refilled with one list_item_1 row per
     * investment account. A list_divider_1 view sits between consecutive rows.
     */
    @Bind(R.id.investment_list)
    LinearLayout mInvestmentList;
    /**
     * Header of the non-investment section, with the same text_1 title and text_2 total
     * arrangement as the investment header.
     */
    @Bind(R.id.non_investment_list_title_item)
    View mNonInvestmentListTitleItem;
    /**
     * Hidden in the first query callback when there are no untagged rows. It is shown again once a
     * later load finds them.
     */
    @Bind(R.id.non_investment_list_layout)
    View mNonInvestmentListLayout;
    /**
     * Rebuilt on every load that finds untagged rows, in this order: the savings group, a divider,
     * then the expense group.
     */
    @Bind(R.id.non_investment_list)
    LinearLayout mNonInvestmentList;
    /**
     * Receives HTML-styled text in which the newest non-investment date is shown underlined and in
     * bold.
     */
    @Bind(R.id.non_investment_tips)
    TextView mNonInvestmentTipsTextView;
    /**
     * Label of the prompt shown when there is no non-investment data. Tapping it opens
     * ResetBalancesActivity.
     */
    @Bind(R.id.enable_the_balances_function_text)
    TextView mEnableTheBalancesFunctionTextView;
    /**
     * Made visible with its tips text whenever the non-investment section cannot be shown, and
     * hidden otherwise.
     */
    @Bind(R.id.enable_the_balances_function_text_layout)
    View mEnableTheBalancesFunctionTextLayout;
    @Bind(R.id.enable_the_balances_function_tips_text)
    TextView mEnableTheBalancesFunctionTipsTextView;
    /**
     * Not part of this fragment's layout. loadBalances looks it up once in the host activity by
     * main_bottom_sheet. Every row and group listener then uses it to show sheets, check whether a
     * sheet is showing and dismiss it. Nothing resets it, so a recreated view keeps using the
     * first lookup.
     */
    BottomSheetLayout bottomSheetLayout;

    private final int maxItems = 3;
    /**
     * Set only in the non-investment branch of the final load callback, from the first row of the
     * first query. The transfer, exchange and deposit handlers pass it on under Date's class name.
     * Until that branch has run once it stays null, and it is then passed as null.
     */
    private Date lastBalanceDate;

    /**
     * Only inflates the layout; view binding waits for onViewCreated. attachToRoot is false
     * because the fragment framework attaches the returned view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_balances, container, false);
    }

    /**
     * Reload hook inherited from the base class. It reloads when the page is marked visible to the
     * user, or when content has already been shown once. Otherwise it does nothing, so a hidden
     * page that has never loaded stays unloaded until setUserVisibleHint or onViewReady loads it.
     */
    @Override
    public void refresh() {
        // The null check covers the time after onDestroyView, when unbinding has set
        // mNestedScrollView to null. With the hint false and no view, the condition is false and
        // nothing is loaded.
        if (getUserVisibleHint() ||
                (mNestedScrollView != null &&
                        mNestedScrollView.getVisibility() == View.VISIBLE)
                ) {
            loadBalances();
        }
    }

    /**
     * Registering here and unregistering in onDestroy keeps the bus subscription for the
     * fragment's whole life. That includes periods when its view has been destroyed, so
     * onBalanceEvent guards its reload with its own visibility test.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected callbacks are
        // not invoked.
        setHasOptionsMenu(true);
        EventBus.getInstance().register(this);
    }

    /**
     * ButterKnife.bind runs before the superclass call, so all annotated fields are already set
     * while the superclass's onViewCreated runs.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ButterKnife.bind(this, view);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Inflates the main activity menu resource into the options menu. The superclass is not called
     * here, so only these items come from this fragment.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_main_menu, menu);
    }

    /**
     * The settings and share actions go to the host only when it is a MainActivity; any other id
     * does nothing here. Whatever the superclass returns is returned in every case, including for
     * the two items handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                // The instanceof test keeps the cast from failing when the fragment is hosted by
                // another activity, and it also skips the call when getActivity() is null.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).openSettings();
                }
                break;
            case R.id.action_share:
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).shareApp();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads only on first display. Once loadBalances has made the scroll view VISIBLE, the GONE
     * test fails and later calls do nothing. The visibility hint must also be true, so a page that
     * is not yet visible waits for setUserVisibleHint.
     */
    @Override
    protected void onViewReady(View view, Bundle savedInstanceState) {
        if (getUserVisibleHint() &&
                (mNestedScrollView != null &&
                        mNestedScrollView.getVisibility() == View.GONE)
                ) {
            loadBalances();
        }
    }

    /**
     * Unbinding sets every view field to null. The four loading entry points therefore null-check
     * mNestedScrollView before reading its visibility.
     */
    @Override
    public void onDestroyView() {
        ButterKnife.unbind(this);
        super.onDestroyView();
    }

    /**
     * When the page becomes visible, this starts the first load if the view exists but nothing has
     * been shown yet. If the hint changes before the view is created, mNestedScrollView is null
     * here and onViewReady makes the first load instead. Hiding the page never triggers a load.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The superclass call goes first so that getUserVisibleHint below returns the value just
        // set.
        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint() &&
                (mNestedScrollView != null &&
                        mNestedScrollView.getVisibility() == View.GONE)
                ) {
            loadBalances();
        }
    }

    /**
     * Any posted Balance triggers a full reload; the argument's contents are never read.
     * ThreadMode.MAIN delivers the event on the main thread, where the visibility checks and
     * loadBalances can touch views. renameAccount, deleteBalance and hideBalance post such events.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBalanceEvent(final Balance balance) {
        // Same condition as refresh. A fragment that is neither marked visible nor showing content
        // ignores the event, and its first later display loads fresh data anyway.
        if (getUserVisibleHint() ||
                (mNestedScrollView != null &&
                        mNestedScrollView.getVisibility() == View.VISIBLE)
                ) {
            loadBalances();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate. After this the bus no longer calls
        // onBalanceEvent on this instance.
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs three queries in a chain. The first returns the untagged savings-and-expense rows. The
     * second returns later rows in the same currencies plus rows in other currencies. The third
     * returns the investment accounts shown in the list. Each stage starts inside the callback of
     * the stage before and captures its result. The first result (balances) and the per-currency
     * totals (totalAssets) therefore stay available to every later callback and bottom-sheet
     * listener built during this load.
     */
    private void loadBalances() {
        // 收集布局
        if (bottomSheetLayout == null) {
            // The sheet layout belongs to the activity, so it is looked up through getActivity()
            // rather than the fragment view. It is cached on the first load; the null test skips
            // the lookup on later loads.
            bottomSheetLayout = ButterKnife.
                    findById(getActivity(), R.id.main_bottom_sheet);
        }
        // Setting VISIBLE before the queries start is what stops onViewReady and
        // setUserVisibleHint from starting a second load while this one is still running.
        mNestedScrollView.setVisibility(View.VISIBLE);
        // 从数据库查询出“非投资账户”
        DatabaseManager.
                queryFromFragment(
                        BalancesFragment.this,
                        Balance.class,
                        new DatabaseManager.DaoFunction<
                                BalanceDao,
                                List<Balance>
                                >() {
                            // Sorting by Id after Date gives rows with the same date a fixed
                            // order, so the first and last elements are the same on every run over
                            // the same data.
                            @Override
                            public List<Balance> apply(BalanceDao dao) {
                                // Fetches the rows matching queryUntaggedSavingsAndExpense. The next query
                                // takes its date from the last element of this list, and
                                // lastBalanceDate comes from the first element. The order this
                                // query returns therefore matters to both.
                                return dao.queryBuilder().
                                        where(
                                            dao.queryUntaggedSavingsAndExpense(),
                                            new WhereCondition[0]
                                        ).
                                        orderDesc(
                                                BalanceDao.
                                                        Properties.
                                                        Date,
                                                BalanceDao.
                                                        Properties.
                                                        Id
                                        ).
                                        list();
                            }
                        },
                        new DatabaseManager.ResultCallback<List<Balance>>() {
                            // Receives the first query's rows, which may be null or empty, and
                            // starts the second query from here, so that query always sees the
                            // finished first result.
                            @Override
                            public void onResult(final List<Balance> balances) {
                                // Taken from the activity once and captured by all the nested
                                // callbacks. That means getActivity() must still be non-null when
                                // this callback runs.
                                final LayoutInflater layoutInflater =
                                        BalancesFragment.this.getActivity().
                                                getLayoutInflater();
                                // With no untagged rows, the total-assets block and the whole
                                // non-investment section are hidden now. The later stages leave
                                // them hidden, because their own show conditions also need a
                                // non-empty balances list.
                                if (balances == null || balances.isEmpty()) {
                                    mTotalAssetsLayout.setVisibility(View.GONE);
                                    mNonInvestmentListTitleItem.
                                            setVisibility(View.GONE);
                                    mNonInvestmentListLayout.
                                            setVisibility(View.GONE);
                                    mNonInvestmentTipsTextView.
                                            setVisibility(View.GONE);
                                }
                                // 从数据库查询“非投资账户”和“投资账户”当前生效的总余额
                                DatabaseManager.
                                        queryFromFragment(
                                                BalancesFragment.this,
                                                Balance.class,
                                                new DatabaseManager.
                                                        DaoFunction<
                                                                BalanceDao,
                                                                List<Balance>
                                                                >() {
                                                    // Builds the list of currency codes and a cutoff
                                                    // date from the first result. It then selects two
                                                    // kinds of rows, both limited to the nine listed row
                                                    // kinds: rows in those currencies dated on or after
                                                    // the cutoff, and rows in any other currency with no
                                                    // date limit. Results are ordered by date and id,
                                                    // newest first.
                                                    @Override
                                                    public List<Balance>
                                                    apply(BalanceDao dao) {
                                                        // Overwritten on every pass through the loop. The
                                                        // starting value, the current time, survives only
                                                        // when the list is empty, and in that case the
                                                        // method returns null before using it.
                                                        Date lastModificationDate
                                                                = new Date();
                                                        // Duplicates are kept. Two rows in the same currency
                                                        // add its code twice, which changes neither the IN
                                                        // nor the NOT IN condition.
                                                        List<String> currencyCodes = new ArrayList<>();
                                                        // When the first result is null or empty the loop is
                                                        // skipped. The empty code list then makes the method
                                                        // return null instead of querying.
                                                        if (balances != null &&
                                                                !balances.isEmpty()) {
                                                            for (Balance balance
                                                                    : balances) {
                                                                // “非投资账户”最后更新的日期
                                                                lastModificationDate = balance.getDate();
                                                                currencyCodes.add(balance.getCurrencyCode());
                                                            }
                                                        }
                                                        // 查询该日期之后同币种的记录以及其他币种的记录
                                                        return currencyCodes.isEmpty() ?
                                                                null :
                                                                dao.queryBuilder().
                                                                        whereOr(
                                                                                dao.
                                                                                        queryBuilder().
                                                                                        and(
                                                                                                BalanceDao.
                                                                                                        Properties.
                                                                                                        Date.
                                                                                                        ge(lastModificationDate),
                                                                                                BalanceDao.
                                                                                                        Properties.
                                                                                                        CurrencyCode.
                                                                                                        in(currencyCodes),
                                                                                                dao.
                                                                                                        queryBuilder().
                                                                                                        or(
                                                                                                                dao.
                                                                                                                        queryTaggedSavingsAndExpense(),
                                                                                                                dao.
                                                                                                                        queryTaggedNonPositiveExpense(),
                                                                                                                dao.
                                                                                                                        queryDeposits(),
                                                                                                                dao.
                                                                                                                        queryAccountedSavingsAndExpense(),
                                                                                                                dao.
                                                                                                                        queryTransfers(),
                                                                                                                dao.
                                                                                                                        queryUntaggedNegativeSavings(),
                                                                                                                dao.
                                                                                                                        queryUntaggedPositiveSavings(),
                                                                                                                dao.
                                                                                                                        queryUntaggedNegativeExpense(),
                                                                                                                dao.
                                                                                                                        queryUntaggedPositiveExpense()
                                                                                                        )
                                                                                        ),
                                                                                dao.
                                                                                        queryBuilder().
                                                                                        and(
                                                                                                BalanceDao.
                                                                                                        Properties.
                                                                                                        CurrencyCode.
                                                                                                        notIn(currencyCodes),
                                                                                                dao.
                                                                                                        queryBuilder().
                                                                                                        or(
                                                                                                                dao.
                                                                                                                        queryTaggedSavingsAndExpense(),
                                                                                                                dao.
                                                                                                                        queryTaggedNonPositiveExpense(),
                                                                                                                dao.
                                                                                                                        queryDeposits(),
                                                                                                                dao.
                                                                                                                        queryAccountedSavingsAndExpense(),
                                                                                                                dao.
                                                                                                                        queryTransfers(),
                                                                                                                dao.
                                                                                                                        queryUntaggedNegativeSavings(),
                                                                                                                dao.
                                                                                                                        queryUntaggedPositiveSavings(),
                                                                                                                dao.
                                                                                                                        queryUntaggedNegativeExpense(),
                                                                                                                dao.
                                                                                                                        queryUntaggedPositiveExpense()
                                                                                                        )
                                                                                        ),
                                                                                new WhereCondition[0]
                                                                        ).
                                                                        orderDesc(
                                                                                BalanceDao.
                                                                                        Properties.
                                                                                        Date,
                                                                                BalanceDao.
                                                                                        Properties.
                                                                                        Id
                                                                        ).
                                                                        list();
                                                    }
                                                },
                                                new DatabaseManager.
                                                        ResultCallback<
                                                                List<Balance>
                                                        >() {
                                                    // Merges both query results into one list, with the
                                                    // first query's rows ahead of the second's. The
                                                    // order matters because each per-currency total
                                                    // keeps the date of the first row it saw for that
                                                    // currency.
                                                    @Override
                                                    public void
                                                    onResult(
                                                            List<Balance>
                                                                    balancesSameCurrency
                                                    ) {
                                                        // 合并“非投资账户”和“投资账户”当前生效的总余额
                                                        final List<Balance> list = new ArrayList<>();
                                                        // A null or empty first result contributes nothing.
                                                        // The list can therefore end up empty, and the
                                                        // aggregation below reports that as a null result.
                                                        if (balances != null &&
                                                                !balances.isEmpty()) {
                                                            list.addAll(balances);
                                                        }
                                                        // The second result is null whenever the first one
                                                        // was empty, so in that case neither side adds rows.
                                                        if (balancesSameCurrency != null &&
                                                                !balancesSameCurrency.isEmpty()) {
                                                            list.addAll(balancesSameCurrency);
                                                        }
                                                        // 获取“非投资账户”和“投资账户”当前生效的总余额
                                                        // 处理可能存在的多个币种
                                                        Observable.
                                                                create(
                                                                        new Observable.
                                                                                OnSubscribe<
                                                                                List<Balance>
                                                                                >() {
                                                                            // Runs on the computation scheduler. It folds the
                                                                            // merged rows into one Balance per currency, sorts
                                                                            // them by combined amount and emits the list once.
                                                                            // The stream is bound with
                                                                            // bindUntilEvent(CREATE_VIEW), so it ends once that
                                                                            // lifecycle event next occurs.
                                                                            @Override
                                                                            public void
                                                                            call(
                                                                                    Subscriber<?
                                                                                            super
                                                                                            List<Balance>
                                                                                    > subscriber
                                                                            ) {
                                                                                // An empty merged list emits a single null, not an
                                                                                // empty list. The later callbacks treat a null
                                                                                // totalAssets as nothing to show.
                                                                                if (list.isEmpty()) {
                                                                                    subscriber.onNext(null);
                                                                                } else {
                                                                                    // Rows are grouped by the hash of their currency
                                                                                    // code, so all rows with the same code add into one
                                                                                    // entry.
                                                                                    final SparseArray<Balance> balancesArray = new SparseArray<>();
                                                                                    for (Balance balance : list) {
                                                                                        // A missing key returns null from SparseArray.get,
                                                                                        // which is how the first row of each currency is
                                                                                        // recognised.
                                                                                        Balance existingBalance = balancesArray.get(balance.getCurrencyCode().hashCode());
                                                                                        if (existingBalance == null) {
                                                                                            // The first row of a currency is copied into a new
                                                                                            // Balance instead of being stored, so the additions
                                                                                            // below change only the copy and never the queried
                                                                                            // entities. The copy keeps the currency code, both
                                                                                            // balances and the date. The id and the remaining
                                                                                            // four fields are null.
                                                                                            balancesArray.put(
                                                                                                    balance.getCurrencyCode().hashCode(),
                                                                                                    new Balance(
                                                                                                            null,
                                                                                                            balance.getCurrencyCode(),
                                                                                                            balance.getSavingsAccountBalance(),
                                                                                                            balance.getExpenseAccountBalance(),
                                                                                                            balance.getDate(),
                                                                                                            null,
                                                                                                            null,
                                                                                                            null,
                                                                                                            null
                                                                                                    )
                                                                                            );
                                                                                        } else {
                                                                                            // Adds the incoming savings balance to the running
                                                                                            // one through BigDecimal values built from the
                                                                                            // decimal strings of the doubles, with null counting
                                                                                            // as zero, then converts back to a double. For
                                                                                            // example, 0.1 and 0.2 give 0.3 here, whereas adding
                                                                                            // the two doubles directly gives
                                                                                            // 0.30000000000000004.
                                                                                            existingBalance.setSavingsAccountBalance(
                                                                                                    new BigDecimal(
                                                                                                            existingBalance.getSavingsAccountBalance() ==
                                                                                                                    null ?
                                                                                                                    "0" :
                                                                                                                    String.valueOf(existingBalance.getSavingsAccountBalance())
                                                                                                    ).
                                                                                                            add(
                                                                                                                    new BigDecimal(
                                                                                                                            balance.getSavingsAccountBalance() ==
                                                                                                                                    null ?
                                                                                                                                    "0" :
                                                                                                                                    String.valueOf(balance.getSavingsAccountBalance())
                                                                                                                    )
                                                                                                            ).
                                                                                                            doubleValue()
                                                                                            );
                                                                                            // The expense balance is summed the same way. A
                                                                                            // running value of 10.0 plus an incoming null gives
                                                                                            // 10.0, and a null running value plus 5.5 gives 5.5.
                                                                                            existingBalance.setExpenseAccountBalance(
                                                                                                    new BigDecimal(
                                                                                                            existingBalance.getExpenseAccountBalance() ==
                                                                                                                    null ?
                                                                                                                    "0" :
                                                                                                                    String.valueOf(existingBalance.getExpenseAccountBalance())
                                                                                                    ).
                                                                                                            add(
                                                                                                                    new BigDecimal(
                                                                                                                            balance.getExpenseAccountBalance() ==
                                                                                                                                    null ?
                                                                                                                                    "0" :
                                                                                                                                    String.valueOf(balance.getExpenseAccountBalance())
                                                                                                                    )
                                                                                                            ).
                                                                                                            doubleValue()
                                                                                            );
                                                                                        }
                                                                                    }
                                                                                    // SparseArray iterates in ascending key order, which
                                                                                    // here is the order of the hash values. The list is
                                                                                    // therefore in no meaningful order until it is
                                                                                    // sorted below.
                                                                                    final List<Balance> totalAssets = new ArrayList<>();
                                                                                    for (int i = 0, size = balancesArray.size();
                                                                                         i < size; i++) {
                                                                                        totalAssets.add(
                                                                                                balancesArray.get(
                                                                                                        balancesArray.keyAt(i)
                                                                                                )
                                                                                        );
                                                                                    }
                                                                                    // Sorts the totals by savings plus expense, largest
                                                                                    // first, with null amounts counting as zero. The
                                                                                    // order set here decides the order of the amount
                                                                                    // lines in the savings and expense groups.
                                                                                    Collections.
                                                                                            sort(
                                                                                                    totalAssets,
                                                                                                    new Comparator<Balance>() {
                                                                                                        @Override
                                                                                                        public int
                                                                                                        compare(
                                                                                                                Balance
                                                                                                                        lhs,
                                                                                                                Balance
                                                                                                                        rhs
                                                                                                        ) {
                                                                                                            // The leading minus reverses Double.compareTo to
                                                                                                            // give descending order. For example, combined
                                                                                                            // totals of 50 for one currency and 120 for another
                                                                                                            // put the 120 entry first, because comparing 50 with
                                                                                                            // 120 gives -1, which is negated to 1.
                                                                                                            return -Double.
                                                                                                                    valueOf(
                                                                                                                            new BigDecimal(
                                                                                                                                    lhs.getSavingsAccountBalance() ==
                                                                                                                                            null ?
                                                                                                                                            "0" :
                                                                                                                                            String.valueOf(lhs.getSavingsAccountBalance())
                                                                                                                            ).
                                                                                                                                    add(
                                                                                                                                            new BigDecimal(
                                                                                                                                                    lhs.getExpenseAccountBalance() ==
                                                                                                                                                            null ?
                                                                                                                                                            "0" :
                                                                                                                                                            String.valueOf(lhs.getExpenseAccountBalance())
                                                                                                                                            )
                                                                                                                                    ).
                                                                                                                                    doubleValue()
                                                                                                                    ).
                                                                                                                    compareTo(
                                                                                                                            new BigDecimal(
                                                                                                                                    rhs.getSavingsAccountBalance() ==
                                                                                                                                            null ?
                                                                                                                                            "0" :
                                                                                                                                            String.valueOf(rhs.getSavingsAccountBalance())
                                                                                                                            ).
                                                                                                                                    add(
                                                                                                                                            new BigDecimal(
                                                                                                                                                    rhs.getExpenseAccountBalance() ==
                                                                                                                                                            null ?
                                                                                                                                                            "0" :
                                                                                                                                                            String.valueOf(rhs.getExpenseAccountBalance())
                                                                                                                                            )
                                                                                                                                    ).
                                                                                                                                    doubleValue()
                                                                                                                    );
                                                                                                        }
                                                                                                    }
                                                                                            );
                                                                                    // Emits the sorted totals as one list. Both branches
                                                                                    // then reach onCompleted, so the stream always emits
                                                                                    // exactly one item.
                                                                                    subscriber.onNext(totalAssets);
                                                                                }
                                                                                subscriber.onCompleted();
                                                                            }
                                                                        }
                                                                ).
                                                                        subscribeOn(
                                                                                Schedulers.computation()
                                                                        ).
                                                                        observeOn(
                                                                                Schedulers.computation()
                                                                        ).
                                                                        compose(
                                                                                bindUntilEvent(
                                                                                        FragmentEvent.CREATE_VIEW
                                                                                )
                                                                        ).
                                                                        subscribe(
                                                                                new Action1<List<Balance>>() {
                                                                                    // Runs on a computation thread with the totals,
                                                                                    // which may be null, and starts the third query.
                                                                                    // From here on totalAssets is captured by every
                                                                                    // nested listener, including the bottom-sheet
                                                                                    // handlers. Those handlers therefore work with the
                                                                                    // totals of the load that built them, not with later
                                                                                    // data.
                                                                                    @Override
                                                                                    public void
                                                                                    call(
                                                                                            final List<Balance> totalAssets
                                                                                    ) {
                                                                                        // 从数据库查询出“投资账户”
                                                                                        DatabaseManager.
                                                                                                queryFromFragment(
                                                                                                        BalancesFragment.this,
                                                                                                        Balance.class,
                                                                                                        new DatabaseManager.
                                                                                                                DaoFunction<
                                                                                                                        BalanceDao,
                                                                                                                        List<Balance>
                                                                                                                        >() {
                                                                                                            // Sorting by ascending id fixes the order of the
                                                                                                            // investment rows on screen, with the row of lowest
                                                                                                            // id at the top.
                                                                                                            @Override
                                                                                                            public List<Balance>
                                                                                                            apply(
                                                                                                                    BalanceDao dao
                                                                                                            ) {
                                                                                                                // Only rows matching
                                                                                                                // queryUnhiddenSavingsWithAccount are fetched.
                                                                                                                // Each one becomes a row in the investment list
                                                                                                                // below.
                                                                                                                return dao.queryBuilder().
                                                                                                                        where(
                                                                                                                                dao.
                                                                                                                                        queryUnhiddenSavingsWithAccount(),
                                                                                                                                new WhereCondition[0]
                                                                                                                        ).
                                                                                                                        orderAsc(
                                                                                                                                new Property[]{
                                                                                                                                        BalanceDao.
                                                                                                                                                Properties.
                                                                                                                                                Id
                                                                                                                                }
                                                                                                                        ).
                                                                                                                        list();
                                                                                                            }
                                                                                                        },
                                                                                                        new DatabaseManager.
                                                                                                                ResultCallback<
                                                                                                                        List<Balance>
                                                                                                                        >() {
                                                                                                            // Fills the screen in three independent steps: first
                                                                                                            // the total-assets block and the investment section,
                                                                                                            // then the non-investment groups, then the enable
                                                                                                            // prompt. Each step checks its own inputs, so one
                                                                                                            // part can be shown while another is hidden.
                                                                                                            @Override
                                                                                                            public void
                                                                                                            onResult(
                                                                                                                    List<Balance> investments
                                                                                                            ) {
                                                                                                                // The two halves of this test always agree. A
                                                                                                                // non-empty balances list puts its rows into the
                                                                                                                // merged list, which then always produces a
                                                                                                                // non-empty totalAssets.
                                                                                                                if (
                                                                                                                        balances !=
                                                                                                                                null &&
                                                                                                                                !balances.
                                                                                                                                        isEmpty() &&
                                                                                                                                totalAssets !=
                                                                                                                                        null &&
                                                                                                                                        !totalAssets.
                                                                                                                                                isEmpty()) {
                                                                                                                    // The total-assets figure adds every investment row
                                                                                                                    // to the non-investment totals, so
                                                                                                                    // populateTotalAssets sums both into the same
                                                                                                                    // per-currency lines. Investment rows alone never
                                                                                                                    // reach it, because this branch needs non-investment
                                                                                                                    // rows.
                                                                                                                    final List<Balance> totalAccountValues = new ArrayList<>();
                                                                                                                    totalAccountValues.addAll(totalAssets);
                                                                                                                    if (investments !=
                                                                                                                            null &&
                                                                                                                            !investments.
                                                                                                                                    isEmpty()) {
                                                                                                                        totalAccountValues.addAll(investments);
                                                                                                                    }
                                                                                                                    populateTotalAssets(
                                                                                                                            layoutInflater,
                                                                                                                            totalAccountValues
                                                                                                                    );
                                                                                                                }
                                                                                                                // With no investments, the header and list are
                                                                                                                // hidden in the else branch, and the rows from an
                                                                                                                // earlier load stay in the list out of sight.
                                                                                                                // Otherwise the list is rebuilt from scratch.
                                                                                                                if (investments !=
                                                                                                                        null &&
                                                                                                                        !investments.
                                                                                                                                isEmpty()) {
                                                                                                                    // Both parts are made visible on every load with
                                                                                                                    // investments, which undoes any hiding done by an
                                                                                                                    // earlier load.
                                                                                                                    mInvestmentListTitleItem.
                                                                                                                            setVisibility(View.VISIBLE);
                                                                                                                    mInvestmentListLayout.
                                                                                                                            setVisibility(View.VISIBLE);
                                                                                                                    // Clearing first avoids duplicate rows when a reload
                                                                                                                    // runs over a list that is already filled.
                                                                                                                    mInvestmentList.
                                                                                                                            removeAllViews();
                                                                                                                    ((TextView) ButterKnife.
                                                                                                                            findById(
                                                                                                                                    mInvestmentListTitleItem,
                                                                                                                                    R.id.text_1
                                                                                                                            )).
                                                                                                                            setText(
                                                                                                                                    R.string.investment
                                                                                                                            );
                                                                                                                    // Final because the click action below reads it when
                                                                                                                    // building the selection dialog. By then
                                                                                                                    // updateBalanceText will have written its text.
                                                                                                                    final TextView
                                                                                                                            investmentTotalTextView =
                                                                                                                            ButterKnife.
                                                                                                                                    findById(
                                                                                                                                            mInvestmentListTitleItem,
                                                                                                                                            R.id.text_2
                                                                                                                                    );
                                                                                                                    // updateBalanceText writes this text asynchronously,
                                                                                                                    // one currency at a time, so right after this call
                                                                                                                    // the text may still be empty or only partly filled.
                                                                                                                    updateBalanceText(
                                                                                                                            investmentTotalTextView,
                                                                                                                            investments
                                                                                                                    );
                                                                                                                    // Tapping the header total lists its amounts in a
                                                                                                                    // dialog. showSelectionDialog shows nothing when the
                                                                                                                    // text holds a single currency.
                                                                                                                    setOnThrottledClick(
                                                                                                                            investmentTotalTextView,
                                                                                                                            new Action1<Void>() {
                                                                                                                                @Override
                                                                                                                                public void call(Void t) {
                                                                                                                                    showSelectionDialog(
                                                                                                                                            investmentTotalTextView,
                                                                                                                                            getString(
                                                                                                                                                    R.string.investment
                                                                                                                                            )
                                                                                                                                    );
                                                                                                                                }
                                                                                                                            }
                                                                                                                    );
                                                                                                                    // One row per investment, in the ascending-id order
                                                                                                                    // of the third query.
                                                                                                                    for (
                                                                                                                            int i = 0, size = investments.size();
                                                                                                                            i < size;
                                                                                                                            i++
                                                                                                                            ) {
                                                                                                                        // Inflated with the list as parent so it gets the
                                                                                                                        // list's layout parameters, but not attached. The
                                                                                                                        // addView call below attaches it, after its three
                                                                                                                        // texts are set.
                                                                                                                        final ViewGroup
                                                                                                                                itemView =
                                                                                                                                (ViewGroup) layoutInflater.
                                                                                                                                        inflate(
                                                                                                                                                R.layout.
                                                                                                                                                        list_item_1,
                                                                                                                                                mInvestmentList,
                                                                                                                                                false
                                                                                                                                        );
                                                                                                                        // Final because the bottom-sheet listener passes
                                                                                                                        // this row to handleInvestmentMenuItem. The amount
                                                                                                                        // column gets the absolute savings balance, so -25
                                                                                                                        // and 25 both reach FormattedAmount as 25. The date
                                                                                                                        // column passes the row date to formatRelativeDate
                                                                                                                        // as epoch milliseconds.
                                                                                                                        final Balance balance =
                                                                                                                                investments.
                                                                                                                                        get(
                                                                                                                                                i
                                                                                                                                        );
                                                                                                                        ((TextView) ButterKnife.
                                                                                                                                findById(
                                                                                                                                        itemView,
                                                                                                                                        R.id.text_1
                                                                                                                                )).
                                                                                                                                setText(
                                                                                                                                        balance.getAccount()
                                                                                                                                );
                                                                                                                        ((TextView) ButterKnife.
                                                                                                                                findById(
                                                                                                                                        itemView,
                                                                                                                                        R.id.text_2
                                                                                                                                )).
                                                                                                                                setText(
                                                                                                                                        formatRelativeDate(
                                                                                                                                                balance.getDate().
                                                                                                                                                        getTime()
                                                                                                                                        )
                                                                                                                                );
                                                                                                                        ((TextView) ButterKnife.
                                                                                                                                findById(
                                                                                                                                        itemView,
                                                                                                                                        R.id.text_3
                                                                                                                                )).
                                                                                                                                setText(
                                                                                                                                        new FormattedAmount(
                                                                                                                                                getContext(),
                                                                                                                                                balance.getCurrencyCode(),
                                                                                                                                                Math.
                                                                                                                                                        abs(
                                                                                                                                                                balance.getSavingsAccountBalance()
                                                                                                                                                        )
                                                                                                                                        )
                                                                                                                                );
                                                                                                                        // Attaching the row before the divider below keeps
                                                                                                                        // each divider after the row it follows.
                                                                                                                        mInvestmentList.
                                                                                                                                addView(
                                                                                                                                        itemView
                                                                                                                                );
                                                                                                                        // A divider follows every row except the last. With
                                                                                                                        // three investments, dividers go after the first and
                                                                                                                        // second rows only.
                                                                                                                        if (size >
                                                                                                                                1 &&
                                                                                                                                i <
                                                                                                                                        size -
                                                                                                                                                1) {
                                                                                                                            // With attachToRoot true, inflate adds the divider
                                                                                                                            // straight to mInvestmentList.
                                                                                                                            layoutInflater.
                                                                                                                                    inflate(
                                                                                                                                            R.layout.
                                                                                                                                                    list_divider_1,
                                                                                                                                            mInvestmentList,
                                                                                                                                            true
                                                                                                                                    );
                                                                                                                        }
                                                                                                                        // Copied into a final local so the click action can
                                                                                                                        // use it as the sheet title.
                                                                                                                        final String accountName = balance.getAccount();
                                                                                                                        // Makes the row respond to taps whatever its layout
                                                                                                                        // declares, before the click action is attached.
                                                                                                                        itemView.setClickable(true);
                                                                                                                        // Each tap builds a new MenuSheetView titled with
                                                                                                                        // the account name. It then fills it from the
                                                                                                                        // investment menu, tints its icons and shows it in
                                                                                                                        // the activity's bottom sheet.
                                                                                                                        setOnThrottledClick(
                                                                                                                                itemView,
                                                                                                                                new Action1<Void>() {
                                                                                                                                    @Override
                                                                                                                                    public void call(Void t) {
                                                                                                                                        MenuSheetView bottomSheet =
                                                                                                                                                new MenuSheetView(
                                                                                                                                                        getContext(),
                                                                                                                                                        MenuSheetView.MenuType.LIST,
                                                                                                                                                        accountName,
                                                                                                                                                        new MenuSheetView.OnMenuItemClickListener() {
                                                                                                                                                            // menuItem is final so the dismissal listener
                                                                                                                                                            // created below can still read it after this method
                                                                                                                                                            // has returned.
                                                                                                                                                            @Override
                                                                                                                                                            public boolean
                                                                                                                                                            onMenuItemClick(
                                                                                                                                                                    final MenuItem menuItem
                                                                                                                                                            ) {
                                                                                                                                                                // Work for the chosen item is moved into an
                                                                                                                                                                // OnSheetDismissedListener, so it runs from the
                                                                                                                                                                // dismissal callback rather than from the click.
                                                                                                                                                                // When the isSheetShowing() check is false the click does
                                                                                                                                                                // nothing. In both cases the method returns true.
                                                                                                                                                                if (bottomSheetLayout.isSheetShowing()) {
                                                                                                                                                                    // The listener is added before dismissSheet is
                                                                                                                                                                    // called, so it is already registered when the
                                                                                                                                                                    // dismissal callback runs.
                                                                                                                                                                    bottomSheetLayout.addOnSheetDismissedListener(
                                                                                                                                                                            new OnSheetDismissedListener() {
                                                                                                                                                                                @Override
                                                                                                                                                                                public void
                                                                                                                                                                                onDismissed(
                                                                                                                                                                                        BottomSheetLayout layout
                                                                                                                                                                                ) {
                                                                                                                                                                                    // Collects the totals whose aggregated savings
                                                                                                                                                                                    // balance is above zero. handleInvestmentMenuItem
                                                                                                                                                                                    // refuses a deposit when this list is empty. For
                                                                                                                                                                                    // example, totals with savings of USD 100 and EUR
                                                                                                                                                                                    // -20 keep only the USD entry.
                                                                                                                                                                                    List<Balance>
                                                                                                                                                                                            totalAccountValueBalances =
                                                                                                                                                                                            new ArrayList<>();
                                                                                                                                                                                    // totalAssets is null when the merged list was
                                                                                                                                                                                    // empty. The collected list then stays empty, and a
                                                                                                                                                                                    // deposit is refused.
                                                                                                                                                                                    if (
                                                                                                                                                                                            totalAssets !=
                                                                                                                                                                                                    null
                                                                                                                                                                                            ) {
                                                                                                                                                                                        for (
                                                                                                                                                                                                Balance
                                                                                                                                                                                                        totalAccountValueBalance
                                                                                                                                                                                                : totalAssets
                                                                                                                                                                                                ) {
                                                                                                                                                                                            if (
                                                                                                                                                                                                    totalAccountValueBalance.
                                                                                                                                                                                                            getSavingsAccountBalance() !=
                                                                                                                                                                                                            null &&
                                                                                                                                                                                                            totalAccountValueBalance.
                                                                                                                                                                                                                    getSavingsAccountBalance() >
                                                                                                                                                                                                                    0
                                                                                                                                                                                                    ) {
                                                                                                                                                                                                totalAccountValueBalances.
                                                                                                                                                                                                        add(
                                                                                                                                                                                                                totalAccountValueBalance
                                                                                                                                                                                                        );
                                                                                                                                                                                            }
                                                                                                                                                                                        }
                                                                                                                                                                                    }
                                                                                                                                                                                    // Passes the row, all the totals and the
                                                                                                                                                                                    // positive-savings subset. The handler needs both
                                                                                                                                                                                    // lists to tell no positive savings apart from no
                                                                                                                                                                                    // balances at all.
                                                                                                                                                                                    handleInvestmentMenuItem(
                                                                                                                                                                                            menuItem,
                                                                                                                                                                                            balance,
                                                                                                                                                                                            totalAssets,
                                                                                                                                                                                            totalAccountValueBalances
                                                                                                                                                                                    );
                                                                                                                                                                                    // After handling the item, the listener passes
                                                                                                                                                                                    // itself to removeOnSheetDismissedListener, so it runs once per selection.
                                                                                                                                                                                    bottomSheetLayout.
                                                                                                                                                                                            removeOnSheetDismissedListener(
                                                                                                                                                                                                    this
                                                                                                                                                                                            );
                                                                                                                                                                                }
                                                                                                                                                                            }
                                                                                                                                                                    );
                                                                                                                                                                    // Dismissing the sheet fires the listener registered
                                                                                                                                                                    // just above, which runs the chosen action.
                                                                                                                                                                    bottomSheetLayout.dismissSheet();
                                                                                                                                                                }
                                                                                                                                                                return true;
                                                                                                                                                            }
                                                                                                                                                        }
                                                                                                                                                );
                                                                                                                                        // Filled from the investment menu resource.
                                                                                                                                        // handleInvestmentMenuItem acts on the update,
                                                                                                                                        // deposit, withdrawal, rename and delete ids, and
                                                                                                                                        // any other id does nothing.
                                                                                                                                        bottomSheet.inflateMenu(
                                                                                                                                                R.menu.investment
                                                                                                                                        );
                                                                                                                                        // Tinting comes after inflateMenu, so the items just
                                                                                                                                        // added are the ones tinted with colorAccent.
                                                                                                                                        tintMenuIcons(
                                                                                                                                                getContext(),
                                                                                                                                                bottomSheet.
                                                                                                                                                        getMenu(),
                                                                                                                                                R.color.colorAccent
                                                                                                                                        );
                                                                                                                                        // The sheet is shown in the activity-level layout
                                                                                                                                        // found at the start of loadBalances, not inside
                                                                                                                                        // this fragment's view.
                                                                                                                                        bottomSheetLayout.
                                                                                                                                                showWithSheetView(
                                                                                                                                                        bottomSheet
                                                                                                                                                );
                                                                                                                                    }
                                                                                                                                }
                                                                                                                        );
                                                                                                                    }
                                                                                                                } else {
                                                                                                                    // With no investments both parts are hidden. The
                                                                                                                    // list is not cleared here.
                                                                                                                    mInvestmentListTitleItem.
                                                                                                                            setVisibility(View.GONE);
                                                                                                                    mInvestmentListLayout.
                                                                                                                            setVisibility(View.GONE);
                                                                                                                }
                                                                                                                // The non-investment section is shown only when the
                                                                                                                // first query found rows, which is the same
                                                                                                                // condition as for the total-assets block.
                                                                                                                if (
                                                                                                                        balances !=
                                                                                                                                null &&
                                                                                                                                !balances.
                                                                                                                                        isEmpty() &&
                                                                                                                                totalAssets !=
                                                                                                                                        null &&
                                                                                                                                        !totalAssets.
                                                                                                                                                isEmpty()) {
                                                                                                                    // All three parts become visible together, undoing
                                                                                                                    // the hiding done by an earlier load that found no
                                                                                                                    // rows.
                                                                                                                    mNonInvestmentListTitleItem.
                                                                                                                            setVisibility(
                                                                                                                                    View.VISIBLE
                                                                                                                            );
                                                                                                                    mNonInvestmentListLayout.
                                                                                                                            setVisibility(
                                                                                                                                    View.VISIBLE
                                                                                                                            );
                                                                                                                    mNonInvestmentTipsTextView.
                                                                                                                            setVisibility(
                                                                                                                                    View.VISIBLE
                                                                                                                            );
                                                                                                                    // Cleared so a reload replaces the two groups
                                                                                                                    // instead of adding a second set.
                                                                                                                    mNonInvestmentList.
                                                                                                                            removeAllViews();
                                                                                                                    ((TextView) ButterKnife.
                                                                                                                            findById(
                                                                                                                                    mNonInvestmentListTitleItem,
                                                                                                                                    R.id.text_1
                                                                                                                            )).
                                                                                                                            setText(
                                                                                                                                    R.string.non_investment
                                                                                                                            );
                                                                                                                    // Final for the same reason as the investment header
                                                                                                                    // total: the click action reads it after
                                                                                                                    // updateBalanceText has filled it.
                                                                                                                    final TextView
                                                                                                                            nonInvestmentTotalTextView =
                                                                                                                            ButterKnife.
                                                                                                                                    findById(
                                                                                                                                            mNonInvestmentListTitleItem,
                                                                                                                                            R.id.text_2
                                                                                                                                    );
                                                                                                                    // This header total is computed from totalAssets
                                                                                                                    // only, so investment rows are left out, unlike in
                                                                                                                    // the total-assets block.
                                                                                                                    updateBalanceText(
                                                                                                                            nonInvestmentTotalTextView,
                                                                                                                            totalAssets
                                                                                                                    );
                                                                                                                    // A tap lists the per-currency amounts in a dialog,
                                                                                                                    // but only when more than one currency is shown.
                                                                                                                    setOnThrottledClick(
                                                                                                                            nonInvestmentTotalTextView,
                                                                                                                            new Action1<Void>() {
                                                                                                                                @Override
                                                                                                                                public void call(Void t) {
                                                                                                                                    showSelectionDialog(
                                                                                                                                            nonInvestmentTotalTextView,
                                                                                                                                            getString(
                                                                                                                                                    R.string.non_investment
                                                                                                                                            )
                                                                                                                                    );
                                                                                                                                }
                                                                                                                            }
                                                                                                                    );
                                                                                                                    // Savings group row. It is inflated without being
                                                                                                                    // attached, filled with amount lines, then added to
                                                                                                                    // mNonInvestmentList after the loop.
                                                                                                                    final ViewGroup
                                                                                                                            savingsAccountGroupItem =
                                                                                                                            (ViewGroup) layoutInflater.
                                                                                                                                    inflate(
                                                                                                                                            R.layout.
                                                                                                                                                    list_item_5,
                                                                                                                                            mNonInvestmentList,
                                                                                                                                            false
                                                                                                                                    );
                                                                                                                    // Container for one amount line per currency. It is
                                                                                                                    // emptied first, so only the lines added below
                                                                                                                    // remain, whatever the layout places inside it.
                                                                                                                    ViewGroup
                                                                                                                            savingsAccountTextGroup =
                                                                                                                            ButterKnife.
                                                                                                                                    findById(
                                                                                                                                            savingsAccountGroupItem,
                                                                                                                                            R.id.texts
                                                                                                                                    );
                                                                                                                    savingsAccountTextGroup.
                                                                                                                            removeAllViews();
                                                                                                                    ((TextView) ButterKnife.
                                                                                                                            findById(
                                                                                                                                    savingsAccountGroupItem,
                                                                                                                                    R.id.text_1
                                                                                                                            )).
                                                                                                                            setText(
                                                                                                                                    R.string.savings_account
                                                                                                                            );
                                                                                                                    // Becomes true once any currency has a savings
                                                                                                                    // balance above zero. It decides both whether the
                                                                                                                    // group is clickable and whether its menu is
                                                                                                                    // attached.
                                                                                                                    boolean existsSavingsAccountPositiveBalance = false;
                                                                                                                    // Walks totalAssets in its sorted order, so the
                                                                                                                    // amount lines appear with the largest combined
                                                                                                                    // total first.
                                                                                                                    for (
                                                                                                                            int i = 0, size = totalAssets.size();
                                                                                                                            i < size;
                                                                                                                            i++
                                                                                                                            ) {
                                                                                                                        Balance balance =
                                                                                                                                totalAssets.
                                                                                                                                        get(
                                                                                                                                                i
                                                                                                                                        );
                                                                                                                        // Zero and null savings balances get no line.
                                                                                                                        // Negative balances get a line but do not make the
                                                                                                                        // group clickable.
                                                                                                                        if (
                                                                                                                                balance.getSavingsAccountBalance() !=
                                                                                                                                        null &&
                                                                                                                                        balance.getSavingsAccountBalance() !=
                                                                                                                                                0
                                                                                                                                ) {
                                                                                                                            // Inflated with the group row as parent for its
                                                                                                                            // layout parameters, but added to the inner
                                                                                                                            // container below.
                                                                                                                            TextView
                                                                                                                                    valueTextView =
                                                                                                                                    (TextView) layoutInflater.
                                                                                                                                            inflate(
                                                                                                                                                    R.layout.
                                                                                                                                                            list_item_6,
                                                                                                                                                    savingsAccountGroupItem,
                                                                                                                                                    false
                                                                                                                                            );
                                                                                                                            // The line shows the aggregated savings amount in
                                                                                                                            // its own currency through FormattedAmount, sign
                                                                                                                            // included.
                                                                                                                            valueTextView.
                                                                                                                                    setText(
                                                                                                                                            new FormattedAmount(
                                                                                                                                                    getContext(),
                                                                                                                                                    balance.getCurrencyCode(),
                                                                                                                                                    balance.getSavingsAccountBalance()
                                                                                                                                            )
                                                                                                                                    );
                                                                                                                            savingsAccountTextGroup.
                                                                                                                                    addView(
                                                                                                                                            valueTextView
                                                                                                                                    );
                                                                                                                            // Once true the flag stays true; the guard only
                                                                                                                            // stops a later non-positive value from overwriting
                                                                                                                            // it. For example, USD 50 followed by EUR -10 leaves
                                                                                                                            // it true.
                                                                                                                            if (
                                                                                                                                    !existsSavingsAccountPositiveBalance
                                                                                                                                    ) {
                                                                                                                                existsSavingsAccountPositiveBalance =
                                                                                                                                        balance.getSavingsAccountBalance() >
                                                                                                                                                0;
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                    // The group is attached after all its lines are
                                                                                                                    // added, so the list receives a complete row.
                                                                                                                    mNonInvestmentList.
                                                                                                                            addView(
                                                                                                                                    savingsAccountGroupItem
                                                                                                                            );
                                                                                                                    // A group whose savings are all negative or zero is
                                                                                                                    // not clickable, so the transfer and exchange
                                                                                                                    // actions cannot be started from it.
                                                                                                                    savingsAccountGroupItem.
                                                                                                                            setClickable(
                                                                                                                                    existsSavingsAccountPositiveBalance
                                                                                                                            );
                                                                                                                    if (
                                                                                                                            existsSavingsAccountPositiveBalance
                                                                                                                            ) {
                                                                                                                        // The click action opens the savings sheet. Its
                                                                                                                        // choices reach handleSavingsAccountMenuItem only
                                                                                                                        // through the dismissal listener set inside the
                                                                                                                        // sheet's item handler.
                                                                                                                        setOnThrottledClick(
                                                                                                                                savingsAccountGroupItem,
                                                                                                                                new Action1<Void>() {
                                                                                                                                    @Override
                                                                                                                                    public void call(Void t) {
                                                                                                                                        // The sheet is titled with the savings account
                                                                                                                                        // string instead of an account name, because the
                                                                                                                                        // group covers every currency.
                                                                                                                                        MenuSheetView bottomSheet =
                                                                                                                                                new MenuSheetView(
                                                                                                                                                        getContext(),
                                                                                                                                                        MenuSheetView.MenuType.LIST,
                                                                                                                                                        getString(
                                                                                                                                                                R.string.savings_account
                                                                                                                                                        ),
                                                                                                                                                        new MenuSheetView.OnMenuItemClickListener() {
                                                                                                                                                            // menuItem is final so the dismissal listener can
                                                                                                                                                            // read it once the sheet has closed.
                                                                                                                                                            @Override
                                                                                                                                                            public boolean
                                                                                                                                                            onMenuItemClick(
                                                                                                                                                                    final MenuItem menuItem
                                                                                                                                                            ) {
                                                                                                                                                                // As in the investment menu, the action is deferred
                                                                                                                                                                // into a dismissal listener. When the isSheetShowing() check is
                                                                                                                                                                // false, the click only returns true.
                                                                                                                                                                if (bottomSheetLayout.isSheetShowing()) {
                                                                                                                                                                    bottomSheetLayout.addOnSheetDismissedListener(
                                                                                                                                                                            new OnSheetDismissedListener() {
                                                                                                                                                                                @Override
                                                                                                                                                                                public void
                                                                                                                                                                                onDismissed(
                                                                                                                                                                                        BottomSheetLayout layout
                                                                                                                                                                                ) {
                                                                                                                                                                                    // Recomputed from the captured totalAssets when the
                                                                                                                                                                                    // sheet closes, keeping only currencies with
                                                                                                                                                                                    // positive savings. The group was clickable only
                                                                                                                                                                                    // because such a currency existed, so from here the
                                                                                                                                                                                    // list passed to the handler is never empty.
                                                                                                                                                                                    List<Balance>
                                                                                                                                                                                            savingsAccountBalances =
                                                                                                                                                                                            new ArrayList<>();
                                                                                                                                                                                    for (
                                                                                                                                                                                            Balance
                                                                                                                                                                                                    totalAccountValueBalance
                                                                                                                                                                                            : totalAssets
                                                                                                                                                                                            ) {
                                                                                                                                                                                        if (
                                                                                                                                                                                                totalAccountValueBalance.
                                                                                                                                                                                                        getSavingsAccountBalance() !=
                                                                                                                                                                                                        null &&
                                                                                                                                                                                                        totalAccountValueBalance.
                                                                                                                                                                                                                getSavingsAccountBalance() >
                                                                                                                                                                                                                0
                                                                                                                                                                                                ) {
                                                                                                                                                                                            savingsAccountBalances.
                                                                                                                                                                                                    add(
                                                                                                                                                                                                            totalAccountValueBalance
                                                                                                                                                                                                    );
                                                                                                                                                                                        }
                                                                                                                                                                                    }
                                                                                                                                                                                    // Passes only the positive savings totals.
                                                                                                                                                                                    // Currencies with negative or zero savings cannot be
                                                                                                                                                                                    // the source of a transfer or exchange.
                                                                                                                                                                                    handleSavingsAccountMenuItem(
                                                                                                                                                                                            menuItem,
                                                                                                                                                                                            savingsAccountBalances
                                                                                                                                                                                    );
                                                                                                                                                                                    // The listener passes itself to removeOnSheetDismissedListener after running, so
                                                                                                                                                                                    // it handles one selection.
                                                                                                                                                                                    bottomSheetLayout.
                                                                                                                                                                                            removeOnSheetDismissedListener(
                                                                                                                                                                                                    this
                                                                                                                                                                                            );
                                                                                                                                                                                }
                                                                                                                                                                            }
                                                                                                                                                                    );
                                                                                                                                                                    // Dismissing fires the listener just added, which
                                                                                                                                                                    // calls the savings handler once and then removes
                                                                                                                                                                    // itself.
                                                                                                                                                                    bottomSheetLayout.dismissSheet();
                                                                                                                                                                }
                                                                                                                                                                return true;
                                                                                                                                                            }
                                                                                                                                                        }
                                                                                                                                                );
                                                                                                                                        // handleSavingsAccountMenuItem acts on the transfer
                                                                                                                                        // and currency exchange ids; any other id in this
                                                                                                                                        // menu does nothing.
                                                                                                                                        bottomSheet.inflateMenu(
                                                                                                                                                R.menu.savings_account
                                                                                                                                        );
                                                                                                                                        // Tinted after inflation so the savings menu's items
                                                                                                                                        // exist when their icons are tinted.
                                                                                                                                        tintMenuIcons(
                                                                                                                                                getContext(),
                                                                                                                                                bottomSheet.
                                                                                                                                                        getMenu(),
                                                                                                                                                R.color.colorAccent
                                                                                                                                        );
                                                                                                                                        bottomSheetLayout.
                                                                                                                                                showWithSheetView(
                                                                                                                                                        bottomSheet
                                                                                                                                                );
                                                                                                                                    }
                                                                                                                                }
                                                                                                                        );
                                                                                                                    } else {
                                                                                                                        // When no currency has a non-zero savings balance, a
                                                                                                                        // single zero amount is shown instead of an empty
                                                                                                                        // group. If some negative lines were added, they
                                                                                                                        // stay and no zero line is added. For example, with
                                                                                                                        // only EUR -10 the group shows that one line and is
                                                                                                                        // not clickable.
                                                                                                                        if (
                                                                                                                                savingsAccountTextGroup.
                                                                                                                                        getChildCount() ==
                                                                                                                                        0
                                                                                                                                ) {
                                                                                                                            TextView
                                                                                                                                    valueTextView =
                                                                                                                                    (TextView) layoutInflater.
                                                                                                                                            inflate(
                                                                                                                                                    R.layout.
                                                                                                                                                            list_item_6,
                                                                                                                                                    savingsAccountGroupItem,
                                                                                                                                                    false
                                                                                                                                            );
                                                                                                                            // FormattedAmount here receives only the context and
                                                                                                                            // the string zero, with no currency code.
                                                                                                                            valueTextView.
                                                                                                                                    setText(
                                                                                                                                            new FormattedAmount(
                                                                                                                                                    getContext(),
                                                                                                                                                    "0"
                                                                                                                                            )
                                                                                                                                    );
                                                                                                                            savingsAccountTextGroup.
                                                                                                                                    addView(
                                                                                                                                            valueTextView
                                                                                                                                    );
                                                                                                                        }
                                                                                                                    }
                                                                                                                    // 分割线
                                                                                                                    layoutInflater.
                                                                                                                            inflate(
                                                                                                                                    R.layout.
                                                                                                                                            list_divider_1,
                                                                                                                                    mNonInvestmentList,
                                                                                                                                    true
                                                                                                                            );
                                                                                                                    // The expense group is built the same way as the
                                                                                                                    // savings group, except that it reads
                                                                                                                    // getExpenseAccountBalance.
                                                                                                                    final ViewGroup
                                                                                                                            expenseAccountGroupItem =
                                                                                                                            (ViewGroup) layoutInflater.
                                                                                                                                    inflate(
                                                                                                                                            R.layout.
                                                                                                                                                    list_item_5,
                                                                                                                                            mNonInvestmentList,
                                                                                                                                            false
                                                                                                                                    );
                                                                                                                    // Emptied before filling for the same reason as the
                                                                                                                    // savings container: only the lines added during
                                                                                                                    // this load should appear.
                                                                                                                    ViewGroup
                                                                                                                            expenseAccountTextGroup =
                                                                                                                            ButterKnife.
                                                                                                                                    findById(
                                                                                                                                            expenseAccountGroupItem,
                                                                                                                                            R.id.texts
                                                                                                                                    );
                                                                                                                    expenseAccountTextGroup.
                                                                                                                            removeAllViews();
                                                                                                                    ((TextView) ButterKnife.
                                                                                                                            findById(
                                                                                                                                    expenseAccountGroupItem,
                                                                                                                                    R.id.text_1
                                                                                                                            )).
                                                                                                                            setText(
                                                                                                                                    R.string.expense_account
                                                                                                                            );
                                                                                                                    // Same rule as for savings: true once any currency
                                                                                                                    // has an expense balance above zero.
                                                                                                                    boolean existsExpenseAccountPositiveBalance = false;
                                                                                                                    // Uses the same sorted order as the savings loop, so
                                                                                                                    // both groups list currencies in the same relative
                                                                                                                    // order.
                                                                                                                    for (
                                                                                                                            int i = 0, size = totalAssets.size();
                                                                                                                            i < size;
                                                                                                                            i++
                                                                                                                            ) {
                                                                                                                        Balance balance =
                                                                                                                                totalAssets.
                                                                                                                                        get(
                                                                                                                                                i
                                                                                                                                        );
                                                                                                                        // Only non-zero expense balances get a line. A null
                                                                                                                        // expense is treated as absent, not as zero.
                                                                                                                        if (
                                                                                                                                balance.getExpenseAccountBalance() !=
                                                                                                                                        null &&
                                                                                                                                        balance.getExpenseAccountBalance() !=
                                                                                                                                                0
                                                                                                                                ) {
                                                                                                                            TextView
                                                                                                                                    valueTextView =
                                                                                                                                    (TextView) layoutInflater.
                                                                                                                                            inflate(
                                                                                                                                                    R.layout.
                                                                                                                                                            list_item_6,
                                                                                                                                                    expenseAccountGroupItem,
                                                                                                                                                    false
                                                                                                                                            );
                                                                                                                            valueTextView.
                                                                                                                                    setText(
                                                                                                                                            new FormattedAmount(
                                                                                                                                                    getContext(),
                                                                                                                                                    balance.getCurrencyCode(),
                                                                                                                                                    balance.getExpenseAccountBalance()
                                                                                                                                            )
                                                                                                                                    );
                                                                                                                            expenseAccountTextGroup.
                                                                                                                                    addView(
                                                                                                                                            valueTextView
                                                                                                                                    );
                                                                                                                            if (
                                                                                                                                    !existsExpenseAccountPositiveBalance
                                                                                                                                    ) {
                                                                                                                                // Stays true once set. For example, EUR -3 followed
                                                                                                                                // by USD 7 sets it true, and a later negative value
                                                                                                                                // does not reset it.
                                                                                                                                existsExpenseAccountPositiveBalance =
                                                                                                                                        balance.getExpenseAccountBalance() >
                                                                                                                                                0;
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                    // Added after the divider, so the list reads savings
                                                                                                                    // group, divider, expense group.
                                                                                                                    mNonInvestmentList.
                                                                                                                            addView(
                                                                                                                                    expenseAccountGroupItem
                                                                                                                            );
                                                                                                                    // Clickable only when some currency has a positive
                                                                                                                    // expense total.
                                                                                                                    expenseAccountGroupItem.
                                                                                                                            setClickable(
                                                                                                                                    existsExpenseAccountPositiveBalance
                                                                                                                            );
                                                                                                                    // Only groups with a positive expense total get the
                                                                                                                    // sheet. Other groups keep their lines, or the zero
                                                                                                                    // placeholder, and do nothing when tapped.
                                                                                                                    if (
                                                                                                                            existsExpenseAccountPositiveBalance
                                                                                                                            ) {
                                                                                                                        // The expense sheet's choices go to
                                                                                                                        // handleExpenseAccountMenuItem, which acts on the
                                                                                                                        // currency exchange id only.
                                                                                                                        setOnThrottledClick(
                                                                                                                                expenseAccountGroupItem,
                                                                                                                                new Action1<Void>() {
                                                                                                                                    @Override
                                                                                                                                    public void call(Void t) {
                                                                                                                                        // Titled with the expense account string, since the
                                                                                                                                        // group covers every currency.
                                                                                                                                        MenuSheetView bottomSheet =
                                                                                                                                                new MenuSheetView(
                                                                                                                                                        getContext(),
                                                                                                                                                        MenuSheetView.MenuType.LIST,
                                                                                                                                                        getString(
                                                                                                                                                                R.string.expense_account
                                                                                                                                                        ),
                                                                                                                                                        new MenuSheetView.OnMenuItemClickListener() {
                                                                                                                                                            @Override
                                                                                                                                                            public boolean
                                                                                                                                                            onMenuItemClick(
                                                                                                                                                                    final MenuItem menuItem
                                                                                                                                                            ) {
                                                                                                                                                                // The action is deferred into a dismissal listener.
                                                                                                                                                                // When the isSheetShowing() check is false, the click only
                                                                                                                                                                // returns true.
                                                                                                                                                                if (bottomSheetLayout.isSheetShowing()) {
                                                                                                                                                                    bottomSheetLayout.addOnSheetDismissedListener(
                                                                                                                                                                            new OnSheetDismissedListener() {
                                                                                                                                                                                @Override
                                                                                                                                                                                public void
                                                                                                                                                                                onDismissed(
                                                                                                                                                                                        BottomSheetLayout layout
                                                                                                                                                                                ) {
                                                                                                                                                                                    // Keeps the totals with positive expense balances.
                                                                                                                                                                                    // The list is non-empty whenever the group was
                                                                                                                                                                                    // clickable, so the handler's empty-list exception
                                                                                                                                                                                    // is never reached from here.
                                                                                                                                                                                    List<Balance>
                                                                                                                                                                                            expenseAccountBalances =
                                                                                                                                                                                            new ArrayList<>();
                                                                                                                                                                                    for (
                                                                                                                                                                                            Balance
                                                                                                                                                                                                    totalAccountValueBalance
                                                                                                                                                                                            : totalAssets
                                                                                                                                                                                            ) {
                                                                                                                                                                                        if (
                                                                                                                                                                                                totalAccountValueBalance.
                                                                                                                                                                                                        getExpenseAccountBalance() !=
                                                                                                                                                                                                        null &&
                                                                                                                                                                                                        totalAccountValueBalance.
                                                                                                                                                                                                                getExpenseAccountBalance() >
                                                                                                                                                                                                                0
                                                                                                                                                                                                ) {
                                                                                                                                                                                            expenseAccountBalances.
                                                                                                                                                                                                    add(
                                                                                                                                                                                                            totalAccountValueBalance
                                                                                                                                                                                                    );
                                                                                                                                                                                        }
                                                                                                                                                                                    }
                                                                                                                                                                                    // Passes only the positive expense totals, together
                                                                                                                                                                                    // with the menu item that closed the sheet.
                                                                                                                                                                                    handleExpenseAccountMenuItem(
                                                                                                                                                                                            menuItem,
                                                                                                                                                                                            expenseAccountBalances
                                                                                                                                                                                    );
                                                                                                                                                                                    // The listener passes itself to removeOnSheetDismissedListener after running, so
                                                                                                                                                                                    // it handles one selection.
                                                                                                                                                                                    bottomSheetLayout.
                                                                                                                                                                                            removeOnSheetDismissedListener(
                                                                                                                                                                                                    this
                                                                                                                                                                                            );
                                                                                                                                                                                }
                                                                                                                                                                            }
                                                                                                                                                                    );
                                                                                                                                                                    // Dismissal runs the expense listener once, which
                                                                                                                                                                    // then removes itself.
                                                                                                                                                                    bottomSheetLayout.dismissSheet();
                                                                                                                                                                }
                                                                                                                                                                return true;
                                                                                                                                                            }
                                                                                                                                                        }
                                                                                                                                                );
                                                                                                                                        // handleExpenseAccountMenuItem acts only on the
                                                                                                                                        // currency exchange id; other ids in this menu do
                                                                                                                                        // nothing.
                                                                                                                                        bottomSheet.inflateMenu(
                                                                                                                                                R.menu.expense_account
                                                                                                                                        );
                                                                                                                                        tintMenuIcons(
                                                                                                                                                getContext(),
                                                                                                                                                bottomSheet.
                                                                                                                                                        getMenu(),
                                                                                                                                                R.color.colorAccent
                                                                                                                                        );
                                                                                                                                        bottomSheetLayout.
                                                                                                                                                showWithSheetView(
                                                                                                                                                        bottomSheet
                                                                                                                                                );
                                                                                                                                    }
                                                                                                                                }
                                                                                                                        );
                                                                                                                    } else {
                                                                                                                        // Zero placeholder used only when no expense lines
                                                                                                                        // were added. A group with only negative expense
                                                                                                                        // lines keeps them and gets no placeholder.
                                                                                                                        if (
                                                                                                                                expenseAccountTextGroup.
                                                                                                                                        getChildCount() ==
                                                                                                                                        0
                                                                                                                                ) {
                                                                                                                            TextView
                                                                                                                                    valueTextView =
                                                                                                                                    (TextView) layoutInflater.
                                                                                                                                            inflate(
                                                                                                                                                    R.layout.
                                                                                                                                                            list_item_6,
                                                                                                                                                    expenseAccountGroupItem,
                                                                                                                                                    false
                                                                                                                                            );
                                                                                                                            valueTextView.
                                                                                                                                    setText(
                                                                                                                                            new FormattedAmount(
                                                                                                                                                    getContext(),
                                                                                                                                                    "0"
                                                                                                                                            )
                                                                                                                                    );
                                                                                                                            expenseAccountTextGroup.
                                                                                                                                    addView(
                                                                                                                                            valueTextView
                                                                                                                                    );
                                                                                                                        }
                                                                                                                    }
                                                                                                                    // Reads the first row, which is the newest because
                                                                                                                    // the first query sorts by date descending. This is
                                                                                                                    // the date later passed to the transfer, exchange
                                                                                                                    // and deposit screens.
                                                                                                                    lastBalanceDate =
                                                                                                                            balances.
                                                                                                                                    get(
                                                                                                                                            0
                                                                                                                                    ).
                                                                                                                                    getDate();
                                                                                                                    // The same date is formatted in the default locale
                                                                                                                    // with a medium date style and a short time style.
                                                                                                                    // It is wrapped in underline and bold tags inside
                                                                                                                    // the non_investment_tips string, and Html.fromHtml
                                                                                                                    // turns those tags into styled text.
                                                                                                                    mNonInvestmentTipsTextView.
                                                                                                                            setText(
                                                                                                                                    Html.
                                                                                                                                            fromHtml(
                                                                                                                                                    getString(
                                                                                                                                                            R.string.non_investment_tips,
                                                                                                                                                            "<u><b>" +
                                                                                                                                                                    DateFormat.
                                                                                                                                                                            getDateTimeInstance(
                                                                                                                                                                                    DateFormat.
                                                                                                                                                                                            MEDIUM,
                                                                                                                                                                                    DateFormat.
                                                                                                                                                                                            SHORT
                                                                                                                                                                            ).
                                                                                                                                                                            format(
                                                                                                                                                                                    balances.
                                                                                                                                                                                            get(
                                                                                                                                                                                                    0
                                                                                                                                                                                            ).
                                                                                                                                                                                            getDate()
                                                                                                                                                                            ) +
                                                                                                                                                                    "</b></u>"
                                                                                                                                                    )
                                                                                                                                            )
                                                                                                                            );
                                                                                                                }
                                                                                                                // The prompt is shown in exactly the opposite case
                                                                                                                // to the non-investment section, so after a load one
                                                                                                                // of the two is always visible.
                                                                                                                if (
                                                                                                                        balances !=
                                                                                                                                null &&
                                                                                                                                !balances.
                                                                                                                                        isEmpty() &&
                                                                                                                                totalAssets !=
                                                                                                                                        null &&
                                                                                                                                        !totalAssets.
                                                                                                                                                isEmpty()) {
                                                                                                                    // With non-investment data present, the prompt and
                                                                                                                    // its tips are hidden, undoing an earlier load that
                                                                                                                    // showed them.
                                                                                                                    mEnableTheBalancesFunctionTextLayout.
                                                                                                                            setVisibility(
                                                                                                                                    View.GONE
                                                                                                                            );
                                                                                                                    mEnableTheBalancesFunctionTipsTextView.
                                                                                                                            setVisibility(
                                                                                                                                    View.GONE
                                                                                                                            );
                                                                                                                } else {
                                                                                                                    // No untagged rows: the prompt label and tips are
                                                                                                                    // shown and their texts are set again on each such
                                                                                                                    // load.
                                                                                                                    mEnableTheBalancesFunctionTextLayout.
                                                                                                                            setVisibility(
                                                                                                                                    View.VISIBLE
                                                                                                                            );
                                                                                                                    mEnableTheBalancesFunctionTipsTextView.
                                                                                                                            setVisibility(
                                                                                                                                    View.VISIBLE
                                                                                                                            );
                                                                                                                    mEnableTheBalancesFunctionTextView.
                                                                                                                            setText(
                                                                                                                                    R.string.enable_the_balances_function
                                                                                                                            );
                                                                                                                    mEnableTheBalancesFunctionTipsTextView.
                                                                                                                            setText(
                                                                                                                                    R.string.enable_the_balances_function_tips
                                                                                                                            );
                                                                                                                    // Passes ic_right and a secondary text color, both
                                                                                                                    // as resource ids, to setRightDrawable for the
                                                                                                                    // prompt label.
                                                                                                                    setRightDrawable(
                                                                                                                            mEnableTheBalancesFunctionTextView,
                                                                                                                            R.drawable.
                                                                                                                                    ic_right,
                                                                                                                            R.color.secondary_text_default_material_light
                                                                                                                    );
                                                                                                                    // The listener is set again on every load that
                                                                                                                    // reaches this branch. Each tap opens
                                                                                                                    // ResetBalancesActivity through
                                                                                                                    // startActivityWithSlide.
                                                                                                                    setOnThrottledClick(
                                                                                                                            mEnableTheBalancesFunctionTextView,
                                                                                                                            new Action1<Void>() {
                                                                                                                                @Override
                                                                                                                                public void call(Void t) {
                                                                                                                                    startActivityWithSlide(
                                                                                                                                            new Intent(
                                                                                                                                                    getActivity(),
                                                                                                                                                    ResetBalancesActivity.class
                                                                                                                                            )
                                                                                                                                    );
                                                                                                                                }
                                                                                                                            }
                                                                                                                    );
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                );
                                                                                    }
                                                                                }
                                                                        );
                                                    }
                                                }
                                        );
                            }
                        }
                );
    }

    /**
     * Tints every menu icon with a color. colorResId is a color resource id, not a color value; it is
     * passed together with context to ContextCompat. Items and icons that are null are filtered
     * out and left unchanged. Only the icons of the current menu are affected, so the menu must be
     * populated before this is called.
     */
    private void tintMenuIcons(final Context context,
                               final Menu menu,
                               final int colorResId) {
        // Emits the indices 0 to size - 1 once each. An empty menu emits nothing, so no tint is
        // applied. Subscription and observation both use the main thread, and
        // bindUntilEvent(CREATE_VIEW) ends the stream once that lifecycle event next occurs.
        Observable.
                range(
                        0,
                        menu.size()
                ).
                subscribeOn(
                        AndroidSchedulers.mainThread()
                ).
                observeOn(
                        AndroidSchedulers.mainThread()
                ).
                map(
                        new Func1<
                                Integer,
                                MenuItem
                                >() {
                            @Override
                            public MenuItem call(Integer index) {
                                // Items are fetched by position, so the indices must still be
                                // valid when they are read.
                                return menu.getItem(index);
                            }
                        }
                ).
                filter(
                        new Func1<
                                MenuItem,
                                Boolean
                                >() {
                            @Override
                            public Boolean call(MenuItem menuItem) {
                                return menuItem != null;
                            }
                        }
                ).
                map(
                        new Func1<
                                MenuItem,
                                Drawable
                                >() {
                            @Override
                            public Drawable call(MenuItem menuItem) {
                                // Items without an icon yield null here and are dropped by the
                                // next filter.
                                return menuItem.getIcon();
                            }
                        }
                ).
                filter(
                        new Func1<
                                Drawable,
                                Boolean
                                >() {
                            @Override
                            public Boolean call(Drawable drawable) {
                                return drawable != null;
                            }
                        }
                ).
                map(
                        new Func1<
                                Drawable,
                                Drawable
                                >() {
                            @Override
                            public Drawable call(Drawable drawable) {
                                // Tinting is applied to the object this wrap call returns, which
                                // is what reaches the subscriber below.
                                return DrawableCompat.wrap(
                                        drawable
                                );
                            }
                        }
                ).
                compose(
                        bindUntilEvent(
                                FragmentEvent.CREATE_VIEW
                        )
                ).
                subscribe(
                        new Action1<Drawable>() {
                            @Override
                            public void call(Drawable drawable) {
                                // The tint uses the color resolved from colorResId against the given
                                // context.
                                DrawableCompat.setTint(
                                        drawable,
                                        ContextCompat.getColor(
                                                context,
                                                colorResId
                                        )
                                );
                            }
                        }
                );
    }

    /**
     * Rebuilds the total-assets block. The container is cleared at once; then each currency group
     * of the given rows is summed on the computation scheduler and merged into the container on
     * the main thread. Each group's subscriber reads the lines earlier groups have already
     * written, so the block ends with one line per currency whose total is not zero.
     */
    private void populateTotalAssets(final LayoutInflater layoutInflater,
                                     List<Balance> balances) {
        // Made visible before any amount arrives. If every currency totals zero, the block stays
        // visible with an empty container.
        mTotalAssetsLayout.setVisibility(View.VISIBLE);
        ((TextView) ButterKnife.
                findById(
                        mTotalAssetsLayout,
                        R.id.text_1
                )).
                setText(
                        R.string.total_assets
                );
        // Final because every currency group's subscriber reads this container and adds to it.
        final LinearLayout textGroup =
                ButterKnife.
                        findById(
                                mTotalAssetsLayout,
                                R.id.texts
                        );
        // Clearing here, before the pipeline starts, means the first group's subscriber sees an
        // empty container and takes the path that uses its sum unchanged.
        textGroup.removeAllViews();
        // Emits the rows in list order. groupBy splits them by currency code, and each group is
        // subscribed separately.
        Observable.
                from(
                        balances
                ).
                subscribeOn(
                        Schedulers.computation()
                ).
                observeOn(
                        Schedulers.computation()
                ).
                groupBy(
                        new Func1<
                                Balance,
                                String
                                >() {
                            @Override
                            public String call(Balance balance) {
                                // Codes are compared as strings, so each distinct code becomes its
                                // own group.
                                return balance.getCurrencyCode();
                            }
                        }
                ).
                compose(
                        bindUntilEvent(
                                FragmentEvent.CREATE_VIEW
                        )
                ).
                subscribe(
                        new Action1<GroupedObservable<
                                String,
                                Balance
                                >>() {
                            // Called once per currency group, with a separate inner pipeline and
                            // subscription for each.
                            @Override
                            public void call(GroupedObservable<
                                    String,
                                    Balance
                                    > currencyGroup) {
                                // toList waits until the group has emitted all its rows. concatMap
                                // then turns that list into a single summed Balance.
                                currencyGroup.
                                        toList().
                                        concatMap(
                                                new Func1<
                                                        List<Balance>,
                                                        Observable<Balance>
                                                        >() {
                                                    @Override
                                                    public Observable<Balance>
                                                    call(
                                                            final List<Balance> balances
                                                    ) {
                                                        // A new Balance holds the sum, so the input rows
                                                        // stay unchanged.
                                                        final Balance totalAssets = new Balance();
                                                        BigDecimal savingsAccountDecimal = new BigDecimal(
                                                                "0"
                                                        );
                                                        BigDecimal expenseAccountDecimal = new BigDecimal(
                                                                "0"
                                                        );
                                                        // Savings and expense are summed separately through
                                                        // BigDecimal, with null counting as zero. For
                                                        // example, savings of 100.25 and 50 with expenses of
                                                        // null and 9.75 give savings 150.25 and expense
                                                        // 9.75.
                                                        for (Balance balance : balances) {
                                                            savingsAccountDecimal =
                                                                    savingsAccountDecimal.
                                                                            add(
                                                                                    new BigDecimal(
                                                                                            balance.getSavingsAccountBalance() ==
                                                                                                    null ?
                                                                                                    "0" :
                                                                                                    String.valueOf(balance.getSavingsAccountBalance())
                                                                                    )
                                                                            );
                                                            expenseAccountDecimal =
                                                                    expenseAccountDecimal.
                                                                            add(
                                                                                    new BigDecimal(
                                                                                            balance.getExpenseAccountBalance() ==
                                                                                                    null ?
                                                                                                    "0" :
                                                                                                    String.valueOf(balance.getExpenseAccountBalance())
                                                                                    )
                                                                            );
                                                            // Every row in the group has the same code, so the
                                                            // first row's code is used; the empty check stops
                                                            // later rows from writing it again.
                                                            if (TextUtils.isEmpty(totalAssets.getCurrencyCode())) {
                                                                totalAssets.setCurrencyCode(balance.getCurrencyCode());
                                                            }
                                                        }
                                                        // Both sums go back to doubles, so neither is null
                                                        // when the filter and format steps below read them.
                                                        totalAssets.setSavingsAccountBalance(savingsAccountDecimal.
                                                                doubleValue());
                                                        totalAssets.setExpenseAccountBalance(expenseAccountDecimal.
                                                                doubleValue());
                                                        return Observable.just(totalAssets);
                                                    }
                                                }
                                        ).
                                        filter(
                                                new Func1<
                                                        Balance,
                                                        Boolean
                                                        >() {
                                                    // Drops currencies whose savings plus expense is
                                                    // exactly zero, so a currency that nets to zero gets
                                                    // no line. For example, savings of 40 and expense of
                                                    // -40 are filtered out.
                                                    @Override
                                                    public Boolean call(Balance balance) {
                                                        return new BigDecimal(
                                                                String.valueOf(
                                                                        balance.getSavingsAccountBalance()
                                                                )
                                                        ).
                                                                add(
                                                                        new BigDecimal(
                                                                                String.valueOf(
                                                                                        balance.getExpenseAccountBalance()
                                                                                )
                                                                        )
                                                                ).
                                                                doubleValue() !=
                                                                0.0;
                                                    }
                                                }
                                        ).
                                        map(
                                                new Func1<
                                                        Balance,
                                                        String
                                                        >() {
                                                    @Override
                                                    public String call(Balance balance) {
                                                        // Formats the code followed by the combined total
                                                        // with two decimals and English grouping, plus a
                                                        // trailing space used as a separator. For example,
                                                        // USD with savings 1234.5 and expense 100 gives
                                                        // USD1,334.50 followed by a space. A negative total
                                                        // keeps its minus after the code, as in USD-12.50.
                                                        return balance.getCurrencyCode() +
                                                                String.format(
                                                                        Locale.
                                                                                ENGLISH,
                                                                        "%,.2f",
                                                                        new BigDecimal(
                                                                                String.valueOf(
                                                                                        balance.getSavingsAccountBalance()
                                                                                )
                                                                        ).
                                                                                add(
                                                                                        new BigDecimal(
                                                                                                String.valueOf(
                                                                                                        balance.getExpenseAccountBalance()
                                                                                                )
                                                                                        )
                                                                                ).
                                                                                doubleValue()
                                                                ) +
                                                                " ";
                                                    }
                                                }
                                        ).
                                        map(
                                                new Func1<
                                                        String,
                                                        String
                                                        >() {
                                                    @Override
                                                    public String call(String s) {
                                                        // Removes grouping commas so the sum can be compared
                                                        // with the comma-free text read from the container
                                                        // and parsed by Double.valueOf later. For example,
                                                        // USD1,334.50 becomes USD1334.50.
                                                        return s.replace(
                                                                ",",
                                                                ""
                                                        );
                                                    }
                                                }
                                        ).
                                        compose(
                                                bindUntilEvent(
                                                        FragmentEvent.CREATE_VIEW
                                                )
                                        ).
                                        observeOn(
                                                AndroidSchedulers.mainThread()
                                        ).
                                        subscribe(
                                                new Action1<String>() {
                                                    // Runs on the main thread, once per currency total.
                                                    // It merges the new total into the amounts already
                                                    // shown, sorts the result, and then updates or adds
                                                    // one TextView per entry.
                                                    @Override
                                                    public void call(String sum) {
                                                        // Collects the amounts currently shown as one
                                                        // space-separated string in the same shape as the
                                                        // formatted sums.
                                                        final StringBuilder stringBuilder = new StringBuilder();
                                                        for (
                                                                int i = 0,
                                                                        size = textGroup.
                                                                                getChildCount();
                                                                i < size;
                                                                i++
                                                                ) {
                                                            // Every child must be a TextView; any other view
                                                            // makes the subscriber throw a RuntimeException.
                                                            if (textGroup.
                                                                    getChildAt(i) instanceof TextView) {
                                                                String
                                                                        text =
                                                                        ((TextView) textGroup.
                                                                                getChildAt(i)).
                                                                                getText().
                                                                                toString();
                                                                // A text starting with a minus is rearranged so the
                                                                // minus follows the three characters after it. For
                                                                // example, -USD12.50 becomes USD-12.50, which is the
                                                                // shape of a formatted sum. In this case the text
                                                                // must have at least four characters.
                                                                if (
                                                                        text.
                                                                                startsWith(
                                                                                        "-"
                                                                                )
                                                                        ) {
                                                                    text =
                                                                            text.
                                                                                    substring(
                                                                                            1,
                                                                                            4
                                                                                    ) +
                                                                                    "-" +
                                                                                    text.
                                                                                            substring(
                                                                                                    4
                                                                                            );
                                                                }
                                                                stringBuilder.
                                                                        append(
                                                                                text
                                                                        );
                                                                stringBuilder.
                                                                        append(
                                                                                " "
                                                                        );
                                                            } else {
                                                                throw new RuntimeException();
                                                            }
                                                        }
                                                        String
                                                                amounts =
                                                                stringBuilder.
                                                                        toString();
                                                        // Removes commas from the collected text so an
                                                        // amount such as USD1,334.50 matches a sum written
                                                        // as USD1334.50.
                                                        amounts =
                                                                amounts.
                                                                        replace(
                                                                                ",",
                                                                                ""
                                                                        );
                                                        // 已显示的金额中没有这一合计时，合并后按金额降序重新显示
                                                        if (
                                                                TextUtils.
                                                                        isEmpty(
                                                                                amounts
                                                                        ) ||
                                                                        !amounts.
                                                                                contains(
                                                                                        sum
                                                                                )) {
                                                            // With an empty container the sum is used as it is;
                                                            // otherwise it is merged into the collected string.
                                                            if (
                                                                    !TextUtils.
                                                                            isEmpty(
                                                                                    amounts
                                                                            )) {
                                                            // The first three characters of the sum are treated
                                                            // as its currency code, the same rule used when
                                                            // reading the child texts.
                                                            String
                                                                    currencyCode =
                                                                    sum.
                                                                            substring(
                                                                                    0,
                                                                                    3
                                                                            );
                                                            // If the collected string already has an entry for
                                                            // this code, that entry is replaced; otherwise the
                                                            // new sum is appended.
                                                            if (
                                                                    amounts.
                                                                            contains(
                                                                                    currencyCode
                                                                            )
                                                                    ) {
                                                                // Cuts the collected string from the code's first
                                                                // occurrence onward, so the existing entry for this
                                                                // currency comes first.
                                                                String
                                                                        matchedAmount =
                                                                        amounts.
                                                                                substring(
                                                                                        amounts.
                                                                                                indexOf(
                                                                                                        currencyCode
                                                                                                )
                                                                                );
                                                                // Keeps everything up to the next space, which is
                                                                // that currency's entry alone. For example,
                                                                // EUR300.00 USD10.00 followed by a space, with code
                                                                // USD, gives USD10.00.
                                                                matchedAmount =
                                                                        matchedAmount.
                                                                                substring(
                                                                                        0,
                                                                                        matchedAmount.
                                                                                                indexOf(
                                                                                                        " "
                                                                                                )
                                                                                );
                                                                // The new amount without its code and trailing
                                                                // space. For example, USD25.00 followed by a space
                                                                // gives 25.00.
                                                                String
                                                                        newAmount =
                                                                        sum.
                                                                                substring(
                                                                                        3,
                                                                                        sum.
                                                                                                length()
                                                                                ).
                                                                                trim();
                                                                // sum now holds the whole merged string, not just
                                                                // the new total. In the example above it becomes
                                                                // EUR300.00 USD25.00 followed by a space.
                                                                sum =
                                                                        amounts.
                                                                                replace(
                                                                                        matchedAmount.
                                                                                                trim(),
                                                                                        currencyCode +
                                                                                                newAmount
                                                                                );
                                                            } else {
                                                                // A currency not yet shown is appended. For example,
                                                                // EUR300.00 plus USD25.00 gives EUR300.00 USD25.00
                                                                // with the trailing space of the new sum.
                                                                sum =
                                                                        amounts +
                                                                                sum;
                                                            }
                                                            }
                                                        // Splits on single spaces. String.split drops the
                                                        // empty token left by the final space, so each
                                                        // element is one entry.
                                                        final List<String>
                                                                totalAssetsList =
                                                                Arrays.
                                                                        asList(
                                                                                sum.
                                                                                        replace(
                                                                                                ",",
                                                                                                ""
                                                                                        ).
                                                                                        split(
                                                                                                " "
                                                                                        )
                                                                        );
                                                        // Sorts the entries by the number after the
                                                        // three-character code, largest first.
                                                        Collections.
                                                                sort(
                                                                        totalAssetsList,
                                                                        new Comparator<String>() {
                                                                            @Override
                                                                            public int compare(
                                                                                    String lhs,
                                                                                    String rhs
                                                                            ) {
                                                                                // The minus in front reverses Double.compareTo. For
                                                                                // example, USD25.00 and EUR300.00 end up with
                                                                                // EUR300.00 first.
                                                                                return -Double.
                                                                                        valueOf(
                                                                                                lhs.
                                                                                                        substring(
                                                                                                                3,
                                                                                                                lhs.
                                                                                                                        length()
                                                                                                        )
                                                                                        ).
                                                                                        compareTo(
                                                                                                Double.
                                                                                                        valueOf(
                                                                                                                rhs.
                                                                                                                        substring(
                                                                                                                                3,
                                                                                                                                rhs.
                                                                                                                                        length()
                                                                                                                        )
                                                                                                        )
                                                                                        );
                                                                            }
                                                                        }
                                                                );
                                                        // For each entry, finds the TextView already showing
                                                        // that currency or creates one, then writes the
                                                        // entry's amount into it.
                                                        for (
                                                                int i = 0,
                                                                        size = totalAssetsList.
                                                                                size();
                                                                i < size;
                                                                i++
                                                                ) {
                                                            TextView
                                                                    valueTextView =
                                                                    null;
                                                            // Scans the children for the entry's currency and
                                                            // stops at the first match. A child that is not a
                                                            // TextView makes it throw RuntimeException.
                                                            for (
                                                                    int j = 0,
                                                                            childCount = textGroup.
                                                                                    getChildCount();
                                                                    j < childCount;
                                                                    j++
                                                                    ) {
                                                                if (
                                                                        textGroup.
                                                                                getChildAt(
                                                                                        j
                                                                                ) instanceof TextView
                                                                        ) {
                                                                    valueTextView =
                                                                            (TextView) textGroup.
                                                                                    getChildAt(
                                                                                            j
                                                                                    );
                                                                    String
                                                                            childCurrencyCode =
                                                                            valueTextView.
                                                                                    getText().
                                                                                    toString().
                                                                                    replace(
                                                                                            ",",
                                                                                            ""
                                                                                    );
                                                                    // For a text starting with a minus, the code is the
                                                                    // three characters after the sign; otherwise it is
                                                                    // the first three characters.
                                                                    if (
                                                                            childCurrencyCode.
                                                                                    startsWith(
                                                                                            "-"
                                                                                    )
                                                                            ) {
                                                                        childCurrencyCode =
                                                                                childCurrencyCode.
                                                                                        substring(
                                                                                                1,
                                                                                                4
                                                                                        );
                                                                    } else {
                                                                        childCurrencyCode =
                                                                                childCurrencyCode.
                                                                                        substring(
                                                                                                0,
                                                                                                3
                                                                                        );
                                                                    }
                                                                    // A match keeps valueTextView pointing at that child
                                                                    // and ends the scan. A mismatch resets it to null,
                                                                    // so a scan with no match leaves it null.
                                                                    if (
                                                                            childCurrencyCode.
                                                                                    equals(
                                                                                            totalAssetsList.
                                                                                                    get(
                                                                                                            i
                                                                                                    ).
                                                                                                    substring(
                                                                                                            0,
                                                                                                            3
                                                                                                    )
                                                                                    )
                                                                            ) {
                                                                        break;
                                                                    } else {
                                                                        valueTextView =
                                                                                null;
                                                                    }
                                                                } else {
                                                                    throw new RuntimeException();
                                                                }
                                                            }
                                                            // No line for this currency yet: a new list_item_6
                                                            // is inflated and appended at the end. New
                                                            // currencies therefore go after the existing lines,
                                                            // whatever the sort order.
                                                            if (valueTextView == null) {
                                                                valueTextView =
                                                                        (TextView) layoutInflater.
                                                                                inflate(
                                                                                        R.layout.
                                                                                                list_item_6,
                                                                                        textGroup,
                                                                                        false
                                                                                );
                                                                textGroup.
                                                                        addView(
                                                                                valueTextView
                                                                        );
                                                            }
                                                            // Writes the code and the number parsed after it.
                                                            // Existing lines keep their position and only their
                                                            // text changes.
                                                            valueTextView.
                                                                    setText(
                                                                            new FormattedAmount(
                                                                                    getContext(),
                                                                                    totalAssetsList.
                                                                                            get(
                                                                                                    i
                                                                                            ).
                                                                                            substring(
                                                                                                    0,
                                                                                                    3
                                                                                            ),
                                                                                    Double.
                                                                                            parseDouble(
                                                                                                    totalAssetsList.
                                                                                                            get(
                                                                                                                    i
                                                                                                            ).
                                                                                                            substring(
                                                                                                                    3,
                                                                                                                    totalAssetsList.
                                                                                                                            get(
                                                                                                                                    i
                                                                                                                            ).
                                                                                                                            length()
                                                                                                            )
                                                                                            )
                                                                            )
                                                                    );
                                                        }
                                                        }
                                                    }
                                                }
                                        );
                            }
                        }
                );
    }

    /**
     * Starts the transfer screen or the savings currency exchange screen with the positive savings
     * totals and lastBalanceDate. Any other menu id does nothing.
     */
    private void handleSavingsAccountMenuItem(MenuItem menuItem,
                                              List<Balance> balances) {
        // A null or empty list throws RuntimeException before any screen starts. The savings sheet
        // can only be opened when a positive total exists, so calls from there always pass a
        // non-empty list.
        if (balances == null || balances.isEmpty()) {
            throw new RuntimeException();
        }
        // One bundle serves both actions, so the two screens receive the same extras.
        Bundle bundle = new Bundle();
        // Stored under List's class name and cast to Serializable. The caller passes an ArrayList,
        // so the cast succeeds.
        bundle.putSerializable(
                List.class.getName(),
                (Serializable) balances
        );
        // Stored under Date's class name. It is null if the non-investment branch of a load has
        // never run.
        bundle.putSerializable(
                Date.class.getName(),
                lastBalanceDate
        );
        Intent intent;
        // Each case builds its own Intent and attaches the shared extras before starting the
        // activity through startActivityWithSlide.
        switch (menuItem.getItemId()) {
            case R.id.action_transfer_to_expense_account:
                intent = new Intent(getActivity(), TransferActivity.class);
                intent.putExtras(bundle);
                startActivityWithSlide(intent);
                break;
            case R.id.action_currency_exchange:
                intent =
                        new Intent(
                                getActivity(),
                                SavingsAccountCurrencyExchangeActivity.class
                        );
                intent.putExtras(bundle);
                startActivityWithSlide(intent);
                break;
        }
    }

    /**
     * Acts only on the currency exchange id. The bundle is built inside that case, so other ids
     * create nothing.
     */
    private void handleExpenseAccountMenuItem(MenuItem menuItem,
                                              List<Balance> balances) {
        // Same rule as for savings: a null or empty list throws. The expense sheet opens only when
        // a positive expense total exists.
        if (balances == null || balances.isEmpty()) {
            throw new RuntimeException();
        }
        Bundle bundle;
        Intent intent;
        // A single case, so a menu item with any other id is ignored without error.
        switch (menuItem.getItemId()) {
            case R.id.action_currency_exchange:
                bundle = new Bundle();
                bundle.putSerializable(
                        List.class.getName(),
                        (Serializable) balances
                );
                bundle.putSerializable(
                        Date.class.getName(),
                        lastBalanceDate
                );
                intent =
                        new Intent(
                                getActivity(),
                                ExpenseAccountCurrencyExchangeActivity.class
                        );
                intent.putExtras(bundle);
                startActivityWithSlide(intent);
                break;
        }
    }

    /**
     * Handles the investment sheet's choices: update total value, deposit, withdrawal, rename and
     * delete. savingsAccounts holds the totals with positive aggregated savings; totalAssets holds
     * all the totals from the same load, or null.
     */
    private void handleInvestmentMenuItem(MenuItem menuItem,
                                          Balance balance,
                                          List<Balance> totalAssets,
                                          List<Balance> savingsAccounts) {
        // A row failing isUnhiddenSavingsWithAccount makes it throw RuntimeException before any
        // bundle or intent is built.
        if (balance.isUnhiddenSavingsWithAccount() == false) {
            throw new RuntimeException();
        }
        Bundle bundle;
        Intent intent;
        switch (menuItem.getItemId()) {
            // The update screen receives only the row, stored under Balance's class name.
            case R.id.action_update_total_account_value:
                bundle = new Bundle();
                bundle.putSerializable(
                        Balance.class.getName(),
                        balance
                );
                intent =
                        new Intent(
                                getActivity(),
                                UpdateTotalAccountValueActivity.class
                        );
                intent.putExtras(bundle);
                startActivityWithSlide(intent);
                break;
            case R.id.action_deposit:
                // A deposit needs at least one positive savings total. Without one, the message
                // depends on totalAssets: non-empty totals give the not-enough message, while null
                // or empty totals ask the user to enable balances first.
                if (savingsAccounts.isEmpty()) {
                    showMessageDialog(
                            new String[]{
                                    getString(R.string.title_deposit),
                                    getString(
                                            totalAssets != null &&
                                                    !totalAssets.isEmpty() ?
                                                    R.string.savings_account_balance_deposit_not_enough :
                                                    R.string.please_enable_the_balances_function_first
                                    )
                            }
                    );
                } else {
                    // Otherwise the row, the positive savings totals and lastBalanceDate go to
                    // DepositActivity.
                    bundle = new Bundle();
                    bundle.putSerializable(
                            Balance.class.getName(),
                            balance
                    );
                    bundle.putSerializable(
                            List.class.getName(),
                            (Serializable) savingsAccounts
                    );
                    bundle.putSerializable(
                            Date.class.getName(),
                            lastBalanceDate
                    );
                    intent = new Intent(getActivity(), DepositActivity.class);
                    intent.putExtras(bundle);
                    startActivityWithSlide(intent);
                }
                break;
            case R.id.action_withdrawal:
                // A withdrawal is refused only when there are neither positive savings nor any
                // totals. Any totals, even all negative ones, let it go ahead.
                if (savingsAccounts.isEmpty() &&
                        (totalAssets == null || totalAssets.isEmpty())) {
                    showMessageDialog(
                            new String[]{
                                    getString(R.string.title_withdrawal),
                                    getString(R.string.please_enable_the_balances_function_first)
                            }
                    );
                } else {
                    // The withdrawal screen receives only the row, without the totals or the date.
                    bundle = new Bundle();
                    bundle.putSerializable(
                            Balance.class.getName(),
                            balance
                    );
                    intent = new Intent(getActivity(), WithdrawalActivity.class);
                    intent.putExtras(bundle);
                    startActivityWithSlide(intent);
                }
                break;
            case R.id.action_rename:
                // Renaming goes through a dialog, so no change happens until the user submits a
                // name.
                showRenameDialog(balance);
                break;
            case R.id.action_delete:
                // Deletion first checks the row's history, then asks to delete or to hide
                // depending on what it finds.
                confirmDeleteBalance(balance);
                break;
        }
    }

    /**
     * Opens a list dialog with the amounts shown in a header total, one entry per space-separated
     * token. Nothing is shown unless there are at least two tokens.
     */
    private void showSelectionDialog(
            final TextView textView,
            final String title
    ) {
        // Observable.just reads the text on the calling thread when the call is made, so the
        // dialog reflects the text at the moment of the tap. The later steps run on the
        // computation scheduler.
        Observable.
                just(
                        textView.getText().toString()
                ).
                subscribeOn(
                        Schedulers.computation()
                ).
                observeOn(
                        Schedulers.computation()
                ).
                filter(
                        new Func1<
                                String,
                                Boolean
                                >() {
                            @Override
                            public Boolean call(String s) {
                                // A blank text emits nothing, so tapping an empty total shows no
                                // dialog.
                                return !TextUtils.isEmpty(
                                        s.trim()
                                );
                            }
                        }
                ).
                map(
                        new Func1<
                                String,
                                String[]
                                >() {
                            @Override
                            public String[] call(String s) {
                                // Splits on single spaces after trimming, so the trailing space
                                // updateBalanceText leaves does not produce an empty token.
                                return s.trim().split(
                                        " "
                                );
                            }
                        }
                ).
                filter(
                        new Func1<
                                String[],
                                Boolean
                                >() {
                            @Override
                            public Boolean call(String[] strings) {
                                // For example, EUR300.00 USD25.00 gives two tokens and a dialog,
                                // while USD25.00 alone gives one token and no dialog.
                                return strings.length > 1;
                            }
                        }
                ).
                map(
                        new Func1<
                                String[],
                                List<Map<String, String>>
                                >() {
                            @Override
                            public List<Map<String, String>> call(
                                    String[] strings
                            ) {
                                List<Map<String, String>>
                                        balanceList =
                                        new ArrayList<>();
                                for (String balance : strings) {
                                    // Each token becomes its own map with one entry keyed by
                                    // String's class name.
                                    final Map<String, String> map = new HashMap<>();
                                    map.put(
                                            String.class.getName(),
                                            balance
                                    );
                                    balanceList.add(
                                            map
                                    );
                                }
                                // The list of maps goes into the dialog's arguments under List's
                                // class name.
                                return balanceList;
                            }
                        }
                ).
                compose(
                        bindUntilEvent(
                                FragmentEvent.CREATE_VIEW
                        )
                ).
                observeOn(
                        AndroidSchedulers.mainThread()
                ).
                subscribe(
                        new Action1<List<Map<String, String>>>() {
                            @Override
                            public void call(
                                    List<Map<String, String>> balanceList
                            ) {
                                // The title goes under String's class name, next to the list, in
                                // one arguments bundle.
                                Bundle bundle = new Bundle();
                                bundle.putString(
                                        String.class.getName(),
                                        title
                                );
                                bundle.putSerializable(
                                        List.class.getName(),
                                        (Serializable) balanceList
                                );
                                // A new dialog is created on each tap and shown with its class
                                // name as the fragment tag.
                                ListDialogFragment dialogFragment =
                                        new ListDialogFragment();
                                dialogFragment.setArguments(
                                        bundle
                                );
                                dialogFragment.show(
                                        getFragmentManager(),
                                        ListDialogFragment.class.getName()
                                );
                            }
                        }
                );
    }

    /**
     * Writes a header total as space-separated amounts, one per currency whose sum is not zero.
     * Amounts are sorted largest first, negatives have a leading minus, and grouping commas are
     * used. Each currency group merges its sum into the current text on the main thread, so the
     * final text is complete only after every group has run.
     */
    private void updateBalanceText(
            final TextView textView,
            List<Balance> balances
    ) {
        // Clearing first lets the first group start from an empty string, and stops a reload from
        // merging into the previous load's text.
        textView.setText(null);
        // Summing, the zero filter and formatting work as in populateTotalAssets. The difference
        // is that the result goes into one TextView's text instead of separate lines.
        Observable.
                from(
                        balances
                ).
                subscribeOn(
                        Schedulers.computation()
                ).
                observeOn(
                        Schedulers.computation()
                ).
                groupBy(
                        new Func1<
                                Balance,
                                String
                                >() {
                            @Override
                            public String call(Balance balance) {
                                // Groups by the code string, giving one inner pipeline per
                                // currency.
                                return balance.getCurrencyCode();
                            }
                        }
                ).
                compose(
                        bindUntilEvent(
                                FragmentEvent.CREATE_VIEW
                        )
                ).
                subscribe(
                        new Action1<GroupedObservable<
                                String,
                                Balance
                                >>() {
                            @Override
                            public void call(GroupedObservable<
                                    String,
                                    Balance
                                    > currencyGroup) {
                                // toList collects the whole group before concatMap turns it into
                                // one summed Balance.
                                currencyGroup.
                                        toList().
                                        concatMap(
                                                new Func1<
                                                        List<Balance>,
                                                        Observable<Balance>
                                                        >() {
                                                    @Override
                                                    public Observable<Balance>
                                                    call(
                                                            final List<Balance> balances
                                                    ) {
                                                        // A new Balance holds the sum, so the input rows are
                                                        // not modified.
                                                        final Balance totalAssets = new Balance();
                                                        BigDecimal savingsAccountDecimal = new BigDecimal(
                                                                "0"
                                                        );
                                                        BigDecimal expenseAccountDecimal = new BigDecimal(
                                                                "0"
                                                        );
                                                        // For example, expenses of 20 and -5 with null
                                                        // savings give savings 0 and expense 15.
                                                        for (Balance balance : balances) {
                                                            savingsAccountDecimal =
                                                                    savingsAccountDecimal.
                                                                            add(
                                                                                    new BigDecimal(
                                                                                            balance.getSavingsAccountBalance() ==
                                                                                                    null ?
                                                                                                    "0" :
                                                                                                    String.valueOf(balance.getSavingsAccountBalance())
                                                                                    )
                                                                            );
                                                            expenseAccountDecimal =
                                                                    expenseAccountDecimal.
                                                                            add(
                                                                                    new BigDecimal(
                                                                                            balance.getExpenseAccountBalance() ==
                                                                                                    null ?
                                                                                                    "0" :
                                                                                                    String.valueOf(balance.getExpenseAccountBalance())
                                                                                    )
                                                                            );
                                                            // All rows in a group share a code; taking it from
                                                            // the first row is enough.
                                                            if (TextUtils.isEmpty(totalAssets.getCurrencyCode())) {
                                                                totalAssets.setCurrencyCode(balance.getCurrencyCode());
                                                            }
                                                        }
                                                        // Stored as doubles, so neither value is null when
                                                        // the filter and format steps read it.
                                                        totalAssets.setSavingsAccountBalance(savingsAccountDecimal.
                                                                doubleValue());
                                                        totalAssets.setExpenseAccountBalance(expenseAccountDecimal.
                                                                doubleValue());
                                                        return Observable.just(totalAssets);
                                                    }
                                                }
                                        ).
                                        filter(
                                                new Func1<
                                                        Balance,
                                                        Boolean
                                                        >() {
                                                    @Override
                                                    public Boolean call(Balance balance) {
                                                        // A currency whose savings plus expense is exactly
                                                        // zero is dropped and gets no amount in the text.
                                                        return new BigDecimal(
                                                                String.valueOf(
                                                                        balance.getSavingsAccountBalance()
                                                                )
                                                        ).
                                                                add(
                                                                        new BigDecimal(
                                                                                String.valueOf(
                                                                                        balance.getExpenseAccountBalance()
                                                                                )
                                                                        )
                                                                ).
                                                                doubleValue() !=
                                                                0.0;
                                                    }
                                                }
                                        ).
                                        map(
                                                new Func1<
                                                        Balance,
                                                        String
                                                        >() {
                                                    @Override
                                                    public String call(Balance balance) {
                                                        // Produces the code, the signed total with two
                                                        // decimals and English grouping, and a trailing
                                                        // space. For example, EUR with savings 2000 and
                                                        // expense -500 gives EUR1,500.00 followed by a
                                                        // space.
                                                        return balance.getCurrencyCode() +
                                                                String.format(
                                                                        Locale.
                                                                                ENGLISH,
                                                                        "%,.2f",
                                                                        new BigDecimal(
                                                                                String.valueOf(
                                                                                        balance.getSavingsAccountBalance()
                                                                                )
                                                                        ).
                                                                                add(
                                                                                        new BigDecimal(
                                                                                                String.valueOf(
                                                                                                        balance.getExpenseAccountBalance()
                                                                                                )
                                                                                        )
                                                                                ).
                                                                                doubleValue()
                                                                ) +
                                                                " ";
                                                    }
                                                }
                                        ).
                                        map(
                                                new Func1<
                                                        String,
                                                        String
                                                        >() {
                                                    @Override
                                                    public String call(String s) {
                                                        // Removes commas so the sum matches the comma-free
                                                        // tokens rebuilt from the current text.
                                                        return s.replace(
                                                                ",",
                                                                ""
                                                        );
                                                    }
                                                }
                                        ).
                                        compose(
                                                bindUntilEvent(
                                                        FragmentEvent.CREATE_VIEW
                                                )
                                        ).
                                        observeOn(
                                                AndroidSchedulers.mainThread()
                                        ).
                                        subscribe(
                                                new Action1<String>() {
                                                    // Reads the current text, converts it to the
                                                    // comma-free code-then-amount form, merges the new
                                                    // sum into it, then writes the sorted result back.
                                                    @Override
                                                    public void call(String sum) {
                                                        final StringBuilder stringBuilder = new StringBuilder();
                                                        // The text written by earlier groups of this same
                                                        // call, or empty for the first group.
                                                        String amountText =
                                                                textView.getText().
                                                                        toString();
                                                        // An empty text skips the conversion, and amounts
                                                        // below becomes the empty text.
                                                        if (!TextUtils.
                                                                isEmpty(amountText)) {
                                                            final List<String> amounts =
                                                                    Arrays.
                                                                            asList(
                                                                                    amountText.
                                                                                            replace(
                                                                                                    ",",
                                                                                                    ""
                                                                                            ).
                                                                                            split(
                                                                                                    " "
                                                                                            )
                                                                            );
                                                            // Each token is converted separately and then joined
                                                            // again with single spaces.
                                                            for (
                                                                    String
                                                                            amount :
                                                                    amounts
                                                                    ) {
                                                                // Negative amounts are shown as, for example,
                                                                // -USD12.50. Moving the sign gives USD-12.50, the
                                                                // shape of the formatted sum, so contains can match
                                                                // it. Positive tokens pass through unchanged.
                                                                if (
                                                                        amount.
                                                                                startsWith(
                                                                                        "-"
                                                                                )
                                                                        ) {
                                                                    amount =
                                                                            amount.
                                                                                    substring(
                                                                                            1,
                                                                                            4
                                                                                    ) +
                                                                                    "-" +
                                                                                    amount.
                                                                                            substring(
                                                                                                    4,
                                                                                                    amount.
                                                                                                            length()
                                                                                            );
                                                                }
                                                                stringBuilder.
                                                                        append(
                                                                                amount
                                                                        );
                                                                stringBuilder.
                                                                        append(
                                                                                " "
                                                                        );
                                                            }
                                                        }
                                                        // When the conversion produced nothing, the text
                                                        // itself without commas is used. Otherwise the
                                                        // rebuilt string is used.
                                                        String amounts =
                                                                stringBuilder.
                                                                        length() ==
                                                                        0 ?
                                                                        (!TextUtils.
                                                                                isEmpty(
                                                                                        amountText
                                                                                ) ?
                                                                                amountText.
                                                                                        replace(
                                                                                                ",",
                                                                                                ""
                                                                                        ) :
                                                                                        amountText) :
                                                                        stringBuilder.
                                                                                toString();
                                                        // 已显示的金额中没有这一合计时，合并后按金额降序重新显示
                                                        if (TextUtils.
                                                                isEmpty(
                                                                        amounts
                                                                ) ||
                                                                !amounts.
                                                                        contains(
                                                                                sum
                                                                        )) {
                                                            // With an empty text the sum is used as it is;
                                                            // otherwise it is merged into the existing amounts.
                                                            if (!TextUtils.
                                                                    isEmpty(
                                                                            amounts
                                                                    )) {
                                                            // The first three characters of the sum are treated
                                                            // as the currency code, the same rule used for the
                                                            // shown tokens.
                                                            final String
                                                                    currencyCode =
                                                                    sum.
                                                                            substring(
                                                                                    0,
                                                                                    3
                                                                            );
                                                            // An existing entry for this code is replaced; a new
                                                            // code is appended.
                                                            if (
                                                                    amounts.
                                                                            contains(
                                                                                    currencyCode
                                                                            )) {
                                                                // Starts at the first occurrence of the code, so the
                                                                // matching entry comes first.
                                                                String
                                                                        matchedAmount =
                                                                        amounts.
                                                                                substring(
                                                                                        amounts.
                                                                                                indexOf(
                                                                                                        currencyCode
                                                                                                )
                                                                                );
                                                                // Cuts at the next space. For example, USD10.00
                                                                // EUR5.00 followed by a space, with code EUR, gives
                                                                // EUR5.00.
                                                                matchedAmount =
                                                                        matchedAmount.
                                                                                substring(
                                                                                        0,
                                                                                        matchedAmount.
                                                                                                indexOf(
                                                                                                        " "
                                                                                                )
                                                                                );
                                                                // The new amount without code or trailing space. For
                                                                // example, EUR7.25 followed by a space gives 7.25.
                                                                final String
                                                                        newAmount =
                                                                        sum.
                                                                                substring(
                                                                                        3,
                                                                                        sum.
                                                                                                length()
                                                                                ).
                                                                                trim();
                                                                // sum becomes the whole merged string. In the
                                                                // example above that is USD10.00 EUR7.25 followed by
                                                                // a space.
                                                                sum =
                                                                        amounts.
                                                                                replace(
                                                                                        matchedAmount.
                                                                                                trim(),
                                                                                        currencyCode +
                                                                                                newAmount
                                                                                );
                                                            } else {
                                                                // A currency not yet shown is appended after the
                                                                // existing amounts.
                                                                sum =
                                                                        amounts +
                                                                                sum;
                                                            }
                                                            }
                                                        // Splits the merged string into entries; the empty
                                                        // token after the final space is dropped by split.
                                                        final List<String>
                                                                totalAssetsList =
                                                                Arrays.
                                                                        asList(
                                                                                sum.
                                                                                        replace(
                                                                                                ",",
                                                                                                ""
                                                                                        ).
                                                                                        split(
                                                                                                " "
                                                                                        )
                                                                        );
                                                        // Sorts by the number after the three-character
                                                        // code, largest first. For example, EUR7.25 and
                                                        // USD10.00 give USD10.00 first.
                                                        Collections.
                                                                sort(
                                                                        totalAssetsList,
                                                                        new Comparator<String>() {
                                                                            @Override
                                                                            public int compare(
                                                                                    String lhs,
                                                                                    String rhs
                                                                            ) {
                                                                                return -Double.
                                                                                        valueOf(
                                                                                                lhs.
                                                                                                        substring(
                                                                                                                3,
                                                                                                                lhs.
                                                                                                                        length()
                                                                                                        )
                                                                                        ).
                                                                                        compareTo(
                                                                                                Double.
                                                                                                        valueOf(
                                                                                                                rhs.
                                                                                                                        substring(
                                                                                                                                3,
                                                                                                                                rhs.
                                                                                                                                        length()
                                                                                                                        )
                                                                                                        )
                                                                                        );
                                                                            }
                                                                        }
                                                                );
                                                        // Rebuilds the display text from the sorted entries.
                                                        StringBuilder
                                                                totalAssetsSortedBuilder =
                                                                new StringBuilder();
                                                        for (
                                                                String
                                                                        totalAsset :
                                                                totalAssetsList
                                                                ) {
                                                            // Commas were already removed above, so this replace
                                                            // normally finds none.
                                                            totalAsset =
                                                                    totalAsset.
                                                                            replace(
                                                                                    ",",
                                                                                    ""
                                                                            );
                                                            // The number after the code, including any minus
                                                            // sign, decides how the entry is written.
                                                            final double
                                                                    value =
                                                                    Double.
                                                                            parseDouble(
                                                                                    totalAsset.
                                                                                            substring(
                                                                                                    3,
                                                                                                    totalAsset.
                                                                                                            length()
                                                                                            )
                                                                            );
                                                            // Negative values get the minus in front of the
                                                            // code, and the absolute value is written with
                                                            // grouping. For example, -1234.5 in USD becomes
                                                            // -USD1,234.50, and 300 in EUR becomes EUR300.00.
                                                            totalAssetsSortedBuilder.
                                                                    append(
                                                                            value <
                                                                                    0 ?
                                                                                    "-" +
                                                                                            totalAsset.
                                                                                                    substring(
                                                                                                            0,
                                                                                                            3
                                                                                                    ) +
                                                                                            String.
                                                                                                    format(
                                                                                                            Locale.
                                                                                                                    ENGLISH,
                                                                                                            "%,.2f",
                                                                                                            Math.
                                                                                                                    abs(
                                                                                                                            value
                                                                                                                    )
                                                                                                    ) :
                                                                                    totalAsset.
                                                                                            substring(
                                                                                                    0,
                                                                                                    3
                                                                                            ) +
                                                                                            String.
                                                                                                    format(
                                                                                                            Locale.
                                                                                                                    ENGLISH,
                                                                                                            "%,.2f",
                                                                                                            Math.
                                                                                                                    abs(
                                                                                                                            value
                                                                                                                    )
                                                                                                    )
                                                                    );
                                                            // Each entry is followed by a space, including the
                                                            // last, which is the separator every reader of this
                                                            // text splits on.
                                                            totalAssetsSortedBuilder.
                                                                    append(
                                                                            " "
                                                                    );
                                                        }
                                                        // The trailing space stays in the shown text.
                                                        // showSelectionDialog trims before splitting, and
                                                        // the next group's subscriber splits without
                                                        // trimming.
                                                        textView.setText(
                                                                totalAssetsSortedBuilder.
                                                                        toString()
                                                        );
                                                        }
                                                    }
                                                }
                                        );
                            }
                        }
                );
    }

    /**
     * Opens a text input dialog for the row's account name. Submitting a name calls renameAccount
     * with this row.
     */
    private void showRenameDialog(final Balance balance) {
        final Bundle bundle = new Bundle();
        // Five strings are passed in this order: the current name, the rename title, the tips text
        // with the name filled in, and the cancel and save labels.
        bundle.putStringArray(
                String[].class.getName(),
                new String[]{
                        balance.getAccount(),
                        getString(R.string.action_rename),
                        getString(R.string.rename_investment_account_tips, balance.getAccount()),
                        getString(R.string.action_cancel),
                        getString(R.string.action_save)
                }
        );
        // The current account name is also stored on its own under String's class name.
        bundle.putSerializable(
                String.class.getName(),
                balance.getAccount()
        );
        // The callback travels in the arguments bundle as a Serializable. It is an anonymous
        // class, so it holds this row and the enclosing fragment.
        bundle.putSerializable(
                EditTextDialogFragment.InputCallback.class.getName(),
                new EditTextDialogFragment.InputCallback() {
                    @Override
                    public void onInputSubmitted(String newName) {
                        renameAccount(balance, newName);
                    }
                }
        );
        // A new dialog is created each time and shown with its class name as the tag.
        EditTextDialogFragment editTextDialogFragment =
                new EditTextDialogFragment();
        editTextDialogFragment.setArguments(bundle);
        editTextDialogFragment.show(
                getFragmentManager(),
                EditTextDialogFragment.class.getName()
        );
    }

    /**
     * The check and the update run inside one DaoFunction. A non-zero count leaves every row as it
     * is and returns null, so nothing is posted and no message is shown. Otherwise every fetched
     * row gets the new name and is handed to dao.insertOrReplaceInTx. The first row is then posted on the bus, which
     * reloads this fragment through onBalanceEvent.
     */
    private void renameAccount(
            final Balance balance,
            final String newName
    ) {
        DatabaseManager.
                queryFromFragment(
                        BalancesFragment.this,
                        Balance.class,
                        new DatabaseManager.
                                DaoFunction<
                                        BalanceDao,
                                        List<Balance>
                                        >() {
                            @Override
                            public List<Balance> apply(
                                    BalanceDao dao
                            ) {
                                // The count combines the new name, this row's id and
                                // querySavingsWithAccount. The rename goes ahead only when it
                                // returns zero.
                                if (dao.queryBuilder().where(
                                        BalanceDao.Properties.Account.eq(
                                                newName
                                        ),
                                        new WhereCondition[]{
                                                BalanceDao.Properties.Id.notEq(
                                                        balance.getId()
                                                ),
                                                dao.querySavingsWithAccount()
                                        }
                                ).count() == 0L) {
                                    // Renames every row carrying the old account name, of any
                                    // kind, not just this one. If no row has that name, the list
                                    // is empty, nothing is written and nothing is posted.
                                    final List<Balance> balances =
                                            dao.queryBuilder().where(
                                                    BalanceDao.Properties.Account.eq(
                                                            balance.getAccount()
                                                    ),
                                                    new WhereCondition[0]
                                            ).
                                                    list();
                                    for (
                                            Balance updatedBalance :
                                            balances
                                            ) {
                                        // Each entity is changed in memory first and then handed
                                        // to dao.insertOrReplaceInTx all at once.
                                        updatedBalance.setAccount(
                                                newName
                                        );
                                    }
                                    // The in-memory changes reach the database only here, in one
                                    // transaction, replacing each row by its key.
                                    dao.insertOrReplaceInTx(
                                            balances
                                    );
                                    return balances;
                                } else {
                                    // A name already used by another savings row with an account
                                    // leaves all rows unchanged.
                                    return null;
                                }
                            }
                        },
                        new DatabaseManager.
                                ResultCallback<List<Balance>>() {
                            @Override
                            public void onResult(
                                    List<Balance> balances
                            ) {
                                // An empty or null result posts nothing, so the screen is not
                                // reloaded.
                                if (balances != null &&
                                        !balances.isEmpty()) {
                                    // Posts the first renamed row; onBalanceEvent ignores its
                                    // contents and reloads everything.
                                    EventBus.getInstance().post(balances.get(0));
                                }
                            }
                        }
                );
    }

    /**
     * Shows a message dialog built from the given strings, stored under String[]'s class name. The
     * callers here pass a title followed by a message.
     */
    private void showMessageDialog(String[] dialogStrings) {
        Bundle bundle = new Bundle();
        bundle.putStringArray(
                String[].class.getName(),
                dialogStrings
        );
        MessageDialogFragment dialogFragment =
                new MessageDialogFragment();
        dialogFragment.setArguments(bundle);
        dialogFragment.show(
                getFragmentManager(),
                MessageDialogFragment.class.getName()
        );
    }

    /**
     * Decides between deleting and hiding an investment account. Rows of the same account that are
     * deposits or accounted savings-and-expense entries lead to the hide dialog; if there are
     * none, the delete dialog is shown. Nothing changes until the user confirms.
     */
    private void confirmDeleteBalance(final Balance balance) {
        DatabaseManager.
                queryFromFragment(
                        BalancesFragment.this,
                        Balance.class,
                        new DatabaseManager.
                                DaoFunction<
                                        BalanceDao,
                                        Long
                                        >() {
                            @Override
                            public Long apply(BalanceDao dao) {
                                // Counts rows with this account name that match queryDeposits or
                                // queryAccountedSavingsAndExpense; other rows of the account do
                                // not count.
                                return dao.queryBuilder().
                                        where(
                                                BalanceDao.Properties.
                                                        Account.
                                                        eq(
                                                                balance.getAccount()
                                                        ),
                                                new WhereCondition[]{
                                                        dao.queryBuilder().
                                                                or(
                                                                        dao.queryDeposits(),
                                                                        dao.queryAccountedSavingsAndExpense()
                                                                )
                                                }
                                        ).
                                        count();
                            }
                        },
                        new DatabaseManager.ResultCallback<Long>() {
                            @Override
                            public void onResult(Long rowCount) {
                                // A null count throws RuntimeException instead of showing a
                                // dialog.
                                if (rowCount == null) {
                                    throw new RuntimeException();
                                }
                                Bundle bundle;
                                // A count of zero gives the delete confirmation, with the account
                                // name in its tips text.
                                if (rowCount == 0) {
                                    bundle = new Bundle();
                                    bundle.putStringArray(
                                            String[].class.getName(),
                                            new String[]{
                                                    getString(R.string.delete_investment_account_title),
                                                    getString(R.string.delete_investment_account_tips, balance.getAccount()),
                                                    getString(R.string.action_cancel),
                                                    getString(R.string.action_ok)
                                            }
                                    );
                                    // Confirming calls deleteBalance on this row only. The
                                    // callback is passed as a Serializable argument that holds the
                                    // row and the fragment.
                                    bundle.putSerializable(
                                            ConfirmDialogFragment.ConfirmCallback.class.getName(),
                                            new ConfirmDialogFragment.ConfirmCallback() {
                                                @Override
                                                public void onConfirm() {
                                                    deleteBalance(balance);
                                                }
                                            }
                                    );
                                    ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
                                    dialogFragment.setArguments(
                                            bundle
                                    );
                                    dialogFragment.show(
                                            getFragmentManager(),
                                            ConfirmDialogFragment.class.getName()
                                    );
                                } else if (rowCount > 0) {
                                    // A positive count gives the hide confirmation instead, so the
                                    // account's rows stay in the database.
                                    bundle = new Bundle();
                                    bundle.putStringArray(
                                            String[].class.getName(),
                                            new String[]{
                                                    getString(R.string.hide_investment_account_title),
                                                    getString(R.string.hide_investment_account_tips, balance.getAccount()),
                                                    getString(R.string.action_cancel),
                                                    getString(R.string.action_ok)
                                            }
                                    );
                                    // Confirming calls hideBalance, which sets the hidden flag on
                                    // this row and writes it back.
                                    bundle.putSerializable(
                                            ConfirmDialogFragment.ConfirmCallback.class.getName(),
                                            new ConfirmDialogFragment.ConfirmCallback() {
                                                @Override
                                                public void onConfirm() {
                                                    hideBalance(balance);
                                                }
                                            }
                                    );
                                    ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
                                    dialogFragment.setArguments(
                                            bundle
                                    );
                                    dialogFragment.show(
                                            getFragmentManager(),
                                            ConfirmDialogFragment.class.getName()
                                    );
                                }
                            }
                        }
                );
    }

    /**
     * Hands only this entity to dao.delete and returns the same object. The callback posts it on the
     * bus, which reloads this fragment through onBalanceEvent.
     */
    private void deleteBalance(final Balance balance) {
        DatabaseManager.
                queryFromFragment(
                        BalancesFragment.this,
                        Balance.class,
                        new DatabaseManager.
                                DaoFunction<
                                        BalanceDao,
                                        Balance
                                        >() {
                            @Override
                            public Balance apply(BalanceDao dao) {
                                // Only the given entity is deleted; other rows with the same
                                // account name remain.
                                dao.delete(
                                        balance
                                );
                                return balance;
                            }
                        },
                        new DatabaseManager.
                                ResultCallback<Balance>() {
                            // Posts the deleted entity. onBalanceEvent ignores its contents and
                            // reloads the screen.
                            @Override
                            public void onResult(Balance balance) {
                                if (balance == null) {
                                    throw new RuntimeException();
                                }
                                EventBus.getInstance().post(
                                        balance
                                );
                            }
                        }
                );
    }

    /**
     * The hidden flag is set on the entity before it is handed to dao.update, so the write carries it.
     * The same object is then posted on the bus to trigger a reload.
     */
    private void hideBalance(final Balance balance) {
        DatabaseManager.
                queryFromFragment(
                        BalancesFragment.this,
                        Balance.class,
                        new DatabaseManager.
                                DaoFunction<
                                        BalanceDao,
                                        Balance
                                        >() {
                            @Override
                            public Balance apply(BalanceDao dao) {
                                balance.setHide(
                                        true
                                );
                                // greenDAO's update writes the entity's current field values by
                                // its key. Any other unsaved change made to this object is written
                                // along with the flag.
                                dao.update(
                                        balance
                                );
                                return balance;
                            }
                        },
                        new DatabaseManager.
                                ResultCallback<Balance>() {
                            // Posting the updated object triggers the same full reload as a rename
                            // or deletion.
                            @Override
                            public void onResult(Balance balance) {
                                if (balance == null) {
                                    throw new RuntimeException();
                                }
                                EventBus.getInstance().post(
                                        balance
                                );
                            }
                        }
                );
    }
}

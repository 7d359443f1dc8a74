/*
 * Lets the user edit or undo an existing currency exchange, stored as a pair of Balance rows: the
 * first debits one currency and the second credits another. onCreate takes the pair from the
 * intent and finds the from and to child views. initViews then runs two chained database queries,
 * sums the rows per currency on a computation thread, and on the main thread fills the form,
 * records which currencies have a positive expense total, and binds every click and text listener.
 * The chosen day is kept as milliseconds in the date switcher's tag, written by showDay and read
 * by the day buttons, hasEnoughBalance and saveExchange. Saving updates both rows in one
 * transaction and undoing deletes both; either way the first row is posted on the EventBus and the
 * screen closes.
 */
package me.lam.financemanager.activities;


import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.Bind;
import butterknife.ButterKnife;

import rx.Subscriber;
import rx.schedulers.Schedulers;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.lam.financemanager.R;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.daos.BalanceDao;
import me.lam.financemanager.daos.Currency;
import me.lam.financemanager.fragments.ConfirmDialogFragment;
import me.lam.financemanager.fragments.MessageDialogFragment;
import me.lam.financemanager.utils.DatabaseManager;
import me.lam.financemanager.utils.EventBus;

/**
 * 支出账户货币兑换编辑
 */
public class ExpenseAccountCurrencyExchangeEditActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, ConfirmDialogFragment.ConfirmCallback {

    /**
     * item
     */
    @Bind(R.id.expense_account_currency_exchange_layout)
    View mExpenseAccountCurrencyExchangeItemView;
    /**
     * 第一个提示
     */
    @Bind(R.id.expense_account_currency_exchange_tips_text_1)
    TextView mTips1TextView;
    /**
     * 第二个提示
     */
    @Bind(R.id.expense_account_currency_exchange_tips_text_2)
    TextView mTips2TextView;
    /**
     * from layout
     */
    @Bind(R.id.expense_account_currency_exchange_from_layout)
    View mExpenseAccountCurrencyExchangeFromLayout;
    /**
     * 上一天
     */
    @Bind(R.id.expense_account_currency_exchange_previous_day_image_view)
    ImageView mPreviousDayImageView;
    /**
     * 下一天
     */
    @Bind(R.id.expense_account_currency_exchange_next_day_image_view)
    ImageView mNextDayImageView;
    /**
     * 日期
     */
    @Bind(R.id.expense_account_currency_exchange_day_text_view)
    TextSwitcher mExpenseAccountCurrencyExchangeDayTextView;
    /**
     * to layout
     */
    @Bind(R.id.expense_account_currency_exchange_to_layout)
    View mExpenseAccountCurrencyExchangeToLayout;
    /**
     * undo item
     */
    @Bind(R.id.expense_account_currency_exchange_undo_item)
    View mExpenseAccountCurrencyExchangeUndoItemView;
    /**
     * undo text
     */
    @Bind(R.id.expense_account_currency_exchange_undo_text_view)
    View mExpenseAccountCurrencyExchangeUndoTextView;

    /**
     * from / to balance
     */
    private Balance fromBalance, toBalance;
    /**
     * base balances, ordered by date
     */
    private List<Balance> allBalances;
    /**
     * 存款大于0的余额
     */
    private List<Balance> mBalances;
    /**
     * currency codes of mBalances
     */
    private String[] mCodes;
    /**
     * pending currency view
     */
    private TextView mPendingCurrencyView;
    /**
     * 开始时间
     */
    private Date mFirstDate;
    /**
     * from currency view
     */
    private TextView mFromCurrencyView;
    /**
     * from amount view
     */
    private EditText mFromAmountView;
    /**
     * to currency view
     */
    private TextView mToCurrencyView;
    /**
     * to amount view
     */
    private EditText mToAmountView;

    /**
     * Inflates the save action. Whether it is visible is decided afterwards in
     * onPrepareOptionsMenu, each time the menu is invalidated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // save menu
        {
            getMenuInflater().inflate(R.menu.save, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // save menu
        final MenuItem saveMenuItem = menu.findItem(R.id.action_save);
        {
            // Save shows only when both amounts parse to a number above zero and the to side no
            // longer shows the choose-currency placeholder. A lone "." is rejected before parsing
            // because Double.parseDouble cannot read it. The text-change listeners bound in
            // initViews invalidate the menu, so this check re-runs on every edit of either amount.
            saveMenuItem.setVisible(!TextUtils.isEmpty(mFromAmountView.getText()) && !".".equals(mFromAmountView.getText().toString()) && (Double.parseDouble(mFromAmountView.getText().toString()) > 0) && !TextUtils.isEmpty(mToAmountView.getText()) && !".".equals(mToAmountView.getText().toString()) && (Double.parseDouble(mToAmountView.getText().toString()) > 0) && !getString(R.string.title_choose_currency).equals(mToCurrencyView.getText().toString()));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * 相应menu item
     *
     * @param menuItem menu item
     */
    private void handleMenuItem(MenuItem menuItem) {
        // Only the save item is handled here; any other item id falls through with no effect.
        switch (menuItem.getItemId()) {
            case R.id.action_save: {
                final String fromCurrencyCode = mFromCurrencyView.getText().toString();
                final String toCurrencyCode = mToCurrencyView.getText().toString();
                final double fromAmount = TextUtils.isEmpty(mFromAmountView.getText()) ? 0 : Double.parseDouble(mFromAmountView.getText().toString());
                final double toAmount = TextUtils.isEmpty(mToAmountView.getText()) ? 0 : Double.parseDouble(mToAmountView.getText().toString());
                // The checks run in order: same currency on both sides, then both amounts nonzero,
                // then enough funds. Each failure shows its own message and nothing is written.
                // For example, 100 USD to 0 EUR passes the first check and stops at the
                // enter-amount message.
                if (fromCurrencyCode.equals(toCurrencyCode)) {
                    showMessageDialog(R.string.please_choose_the_currency);
                } else if ((fromAmount != 0) && (toAmount != 0)) {
                    if (hasEnoughBalance(fromCurrencyCode, fromAmount)) {
                        saveExchange();
                    } else {
                        // Focus goes back to the from amount so the user can lower it.
                        mFromAmountView.requestFocus();
                        showMessageDialog(R.string.balance_exchange_not_enough);
                    }
                } else {
                    showMessageDialog(R.string.please_enter_the_amount);
                }
                break;
            }
        }
    }

    /**
     * 响应view click
     *
     * @param view clicked
     */
    private void handleViewClick(final View view) {
        final Calendar calendar = Calendar.getInstance();
        switch (view.getId()) {
            // Both currency rows use the id R.id.text. The click bindings set mPendingCurrencyView
            // just before calling here, and that is what tells the two sides apart.
            case R.id.text: {
                final Intent intent = new Intent(getApplicationContext(), ChooseCurrencyActivity.class);
                if (mPendingCurrencyView == mFromCurrencyView) {
                    // The from side may only choose among currencies with a positive expense total
                    // (mCodes), minus the code the to side already shows. For example, mCodes
                    // {USD, EUR} with EUR on the to side offers only USD.
                    final List<String> availableCodes = new ArrayList<String>();
                    final String toCurrencyCode = mToCurrencyView.getText().toString();
                    for (String currencyCode : mCodes) {
                        if (!currencyCode.equals(toCurrencyCode)) {
                            availableCodes.add(currencyCode);
                        }
                    }
                    // With nothing to offer, the picker is not opened and the pending view is
                    // cleared, so no result comes back for this tap.
                    if (availableCodes.isEmpty()) {
                        mPendingCurrencyView = null;
                    } else {
                        // The allowed codes are passed as a String[] keyed by the array class
                        // name. Request code 0 is the one onActivityResult checks.
                        intent.putExtra(String[].class.getName(), availableCodes.toArray(new String[availableCodes.size()]));
                        startActivityForResultAnimated(intent, 0);
                    }
                } else if (mPendingCurrencyView == mToCurrencyView) {
                    // The to side opens the picker without a restricting code list.
                    startActivityForResultAnimated(intent, 0);
                } else {
                    // Reached only when no pending view was set before this call.
                    throw new RuntimeException();
                }
                break;
            }
            case R.id.expense_account_currency_exchange_undo_text_view: {
                // undo
                showUndoConfirmDialog();
                break;
            }
            // The day text and both arrow cases start from the millisecond tag written by showDay.
            // Before any day has been shown, they fall back to the from row's date.
            case R.id.expense_account_currency_exchange_day_text_view: {
                // date picker
                calendar.setTimeInMillis(mExpenseAccountCurrencyExchangeDayTextView.getTag() == null ? fromBalance.getDate().getTime() : Long.parseLong(mExpenseAccountCurrencyExchangeDayTextView.getTag().toString()));
                // The picker opens on that day and reports the user's choice back through
                // onDateSet.
                DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show(getFragmentManager(), DatePickerDialog.class.getName());
                break;
            }
            case R.id.expense_account_currency_exchange_next_day_image_view: {
                // next day
                calendar.setTimeInMillis(mExpenseAccountCurrencyExchangeDayTextView.getTag() == null ? fromBalance.getDate().getTime() : Long.parseLong(mExpenseAccountCurrencyExchangeDayTextView.getTag().toString()));
                // Adding to DAY_OF_YEAR rolls across month and year ends; for example, the last
                // day of a month plus one gives the first day of the next month.
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                showDay(calendar.getTimeInMillis());
                break;
            }
            case R.id.expense_account_currency_exchange_previous_day_image_view: {
                // previous day
                calendar.setTimeInMillis(mExpenseAccountCurrencyExchangeDayTextView.getTag() == null ? fromBalance.getDate().getTime() : Long.parseLong(mExpenseAccountCurrencyExchangeDayTextView.getTag().toString()));
                // Steps back one day, crossing month and year boundaries in the same way.
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                showDay(calendar.getTimeInMillis());
                break;
            }
        }
    }

    /**
     * 判断是否有足够的余额兑换货币
     *
     * @param fromCurrencyCode from currency code
     * @param fromAmount       from amount
     * @return has enough balance
     */
    private boolean hasEnoughBalance(final String fromCurrencyCode, double fromAmount) {
        // The chosen day is read from the tag, so showDay must already have run. initViews does
        // this before any click is bound.
        final Date date = new Date(Long.parseLong(mExpenseAccountCurrencyExchangeDayTextView.getTag().toString()));
        // mFirstDate is the newest date among the base rows loaded in initViews. If there were no
        // base rows, or the chosen day is before that date, the exchange is accepted without
        // checking funds.
        if ((mFirstDate == null) || (mFirstDate.compareTo(date) == 1)) {
            return true;
        } else if (Arrays.toString(mCodes).contains(fromCurrencyCode)) {
            // mBalances holds one total per currency, so the first matching code is the only total
            // for that currency.
            for (final Balance balance : mBalances) {
                if (balance.getCurrencyCode().equals(fromCurrencyCode)) {
                    // The expense field of the per-currency total is used as the available amount.
                    final double savings = balance.getExpense();
                    double delta = 0;
                    // The stored exchange has already debited its from currency, so that amount is
                    // added back when the same currency is spent again. For example, a total of
                    // 50, a stored debit of -30 and a request of 70 gives 50 + 30 = 80, which
                    // passes.
                    if (balance.getCurrencyCode().equals(fromBalance.getCurrencyCode())) {
                        delta = Math.abs(fromBalance.getExpense());
                    }
                    return (savings + delta) >= fromAmount;
                }
            }
        } else {
            if (!mBalances.isEmpty()) {
                // Here the chosen day is on or after mFirstDate, so compareTo >= 0 holds only when
                // the two dates are equal. A currency without a positive total therefore passes
                // only on exactly that date, and only if some other currency has a positive total.
                return mFirstDate.compareTo(date) >= 0;
            }
        }

        // Also reached when the code appears in the printed list but no total carries that exact
        // code.
        return false;
    }

    /**
     * show day
     *
     * @param millis millis
     */
    private void showDay(long millis) {
        // The previously shown day comes from the tag, or from the from row's date before any day
        // was shown.
        final long beforeMillis = mExpenseAccountCurrencyExchangeDayTextView.getTag() == null ? fromBalance.getDate().getTime() : Long.parseLong(mExpenseAccountCurrencyExchangeDayTextView.getTag().toString());
        // A later day slides in from the right, the same day fades in, and an earlier day slides
        // in from the left, so the motion follows the direction of the change.
        if (beforeMillis < millis) {
            mExpenseAccountCurrencyExchangeDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.m_slide_in_right));
            mExpenseAccountCurrencyExchangeDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.m_slide_out_left));
        } else if (beforeMillis == millis) {
            mExpenseAccountCurrencyExchangeDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            mExpenseAccountCurrencyExchangeDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));

        } else {
            mExpenseAccountCurrencyExchangeDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
            mExpenseAccountCurrencyExchangeDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
        }
        // The tag is stored as a Long and read back elsewhere with Long.parseLong(toString()). It
        // must be set before hasEnoughBalance or saveExchange runs.
        mExpenseAccountCurrencyExchangeDayTextView.setTag(millis);
        mExpenseAccountCurrencyExchangeDayTextView.setText(formatRelativeDate(millis));
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // The calendar starts at the current moment, so only year, month and day are replaced and
        // the time of day stays the current one. month goes straight into Calendar.MONTH, which
        // counts from zero.
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        showDay(calendar.getTimeInMillis());
    }

    /**
     * show message dialog
     *
     * @param message message
     */
    private void showMessageDialog(final int message) {
        // message dialog
        {
            // MessageDialogFragment receives its title and message as a two-entry String[] stored
            // under the array class name.
            final Bundle args = new Bundle();
            args.putSerializable(String[].class.getName(), new String[]{getString(R.string.title_expense_account_currency_exchange), getString(message)});
            final MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
            messageDialogFragment.setArguments(args);
            messageDialogFragment.show(getSupportFragmentManager(), MessageDialogFragment.class.getName());
        }
    }

    /**
     * 保存兑换
     */
    private void saveExchange() {
        // The values are read again from the views rather than passed in from handleMenuItem, so
        // both methods work from the same on-screen state.
        final String fromCurrencyCode = mFromCurrencyView.getText().toString();
        final String toCurrencyCode = mToCurrencyView.getText().toString();
        final double fromAmount = TextUtils.isEmpty(mFromAmountView.getText()) ? 0 : Double.parseDouble(mFromAmountView.getText().toString());
        final double toAmount = TextUtils.isEmpty(mToAmountView.getText()) ? 0 : Double.parseDouble(mToAmountView.getText().toString());
        final Date date = new Date(Long.parseLong(mExpenseAccountCurrencyExchangeDayTextView.getTag().toString()));
        // handleMenuItem has already checked these conditions, so the throw below is reached only
        // if saveExchange is called without them.
        if (!fromCurrencyCode.equals(toCurrencyCode) && fromAmount > 0 && toAmount > 0) {
            DatabaseManager.queryFromActivity(this, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, Balance[]>() {
                @Override
                public Balance[] apply(final BalanceDao balanceDao) {
                    {
                        // The stored rows are changed in place. The from row gets a negative
                        // expense and the to row a positive one, both dated on the chosen day. For
                        // example, 100 USD exchanged into 90 EUR gives -100 USD and +90 EUR.
                        fromBalance.setExpense(-fromAmount);
                        fromBalance.setCurrencyCode(fromCurrencyCode);
                        fromBalance.setDate(date);
                        toBalance.setExpense(toAmount);
                        toBalance.setCurrencyCode(toCurrencyCode);
                        toBalance.setDate(date);
                        // updateInTx writes both rows in a single transaction.
                        balanceDao.updateInTx(new Balance[]{fromBalance, toBalance});
                    }
                    return new Balance[]{fromBalance, toBalance};
                }
            }, new DatabaseManager.ResultCallback<Balance[]>() {
                @Override
                public void onResult(Balance[] exchangeBalances) {
                    // Only a full pair counts as success. Then the from row is posted to EventBus
                    // subscribers and the screen closes.
                    if (exchangeBalances != null && exchangeBalances.length == 2) {
                        EventBus.getInstance().post(exchangeBalances[0]);
                        onBackPressed();
                    }
                }
            });
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * show undo confirm dialog
     */
    private void showUndoConfirmDialog() {
        final Bundle args = new Bundle();
        // confirm dialog
        {
            final String title = getString(R.string.currency_exchange_undo);
            final String[] messages = new String[]{getString(R.string.currency_exchange_undo_confirm_message_1), getString(R.string.currency_exchange_undo_confirm_message_2), getString(R.string.currency_exchange_undo_confirm_message_3)};
            // messages[0] stays selected when initViews has not yet set both mFirstDate and
            // allBalances.
            String message = messages[0];
            if ((mFirstDate != null) && (allBalances != null)) {
                // If the newest base row is dated after the exchange, the base rows are scanned
                // for both currencies: finding both picks messages[1], otherwise messages[2]. An
                // exchange on or after that date always gets messages[2].
                if (mFirstDate.compareTo(fromBalance.getDate()) == 1) {
                    boolean hasFrom = false;
                    boolean hasTo = false;
                    for (final Balance balance : allBalances) {
                        // Because of the else-if, each row is counted for at most one side.
                        if (balance.getCurrencyCode().equals(fromBalance.getCurrencyCode())) {
                            hasFrom = true;
                        } else if (balance.getCurrencyCode().equals(toBalance.getCurrencyCode())) {
                            hasTo = true;
                        }
                    }
                    message = (hasFrom && hasTo) ? messages[1] : messages[2];
                } else {
                    message = messages[2];
                }
            }
            // ConfirmDialogFragment takes the title, message and two button labels in this order.
            // This activity is passed as the callback whose onConfirm deletes the exchange.
            args.putStringArray(String[].class.getName(), new String[]{title, message, getString(R.string.action_cancel), getString(R.string.action_delete)});
            args.putSerializable(ConfirmDialogFragment.ConfirmCallback.class.getName(), this);
            final ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
            confirmDialogFragment.setArguments(args);
            confirmDialogFragment.show(getSupportFragmentManager(), ConfirmDialogFragment.class.getName());
        }
    }

    /**
     * delete exchange
     */
    private void deleteExchange() {
        // Both rows of the exchange are deleted in a single transaction.
        DatabaseManager.queryFromActivity(this, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, Balance>() {
            @Override
            public Balance apply(final BalanceDao balanceDao) {
                {
                    // delete
                    balanceDao.deleteInTx(new Balance[]{fromBalance, toBalance});
                }
                // Returning fromBalance lets onResult post the deleted from row to EventBus
                // subscribers and close the screen.
                return fromBalance;
            }
        }, new DatabaseManager.ResultCallback<Balance>() {
            @Override
            public void onResult(Balance balance) {
                if (balance != null) {
                    EventBus.getInstance().post(balance);
                    onBackPressed();
                }
            }
        });
    }

    @Override
    public void initViews(Bundle bundle) {
        // The first query loads untagged savings-and-expense rows, newest first by date, then by
        // id.
        DatabaseManager.queryFromActivity(this, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, List<Balance>>() {
            @Override
            public List<Balance> apply(final BalanceDao balanceDao) {
                return balanceDao.queryBuilder().where(balanceDao.queryUntaggedSavingsAndExpense()).orderDesc(BalanceDao.Properties.Date, BalanceDao.Properties.Id).list();
            }
        }, new DatabaseManager.ResultCallback<List<Balance>>() {
            @Override
            public void onResult(final List<Balance> baseBalances) {
                // Kept for showUndoConfirmDialog, which scans these rows for the exchange's
                // currencies.
                allBalances = baseBalances;
                DatabaseManager.queryFromActivity(ExpenseAccountCurrencyExchangeEditActivity.this, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, List<Balance>>() {
                    @Override
                    public List<Balance> apply(final BalanceDao balanceDao) {
                        Date date = new Date();
                        final List<String> codes = new ArrayList<String>();
                        if ((baseBalances != null) && !baseBalances.isEmpty()) {
                            for (final Balance balance : baseBalances) {
                                // The list is newest first, so mFirstDate becomes the newest base
                                // date and is set only once. date ends as the oldest base date.
                                // For example, base rows dated the 10th, 5th and 1st give
                                // mFirstDate = 10th and date = 1st.
                                if (mFirstDate == null) {
                                    mFirstDate = balance.getDate();
                                }
                                date = balance.getDate();
                                codes.add(balance.getCurrencyCode());
                            }
                        }
                        // With no base rows, the query is skipped and null is returned. Otherwise
                        // rows of the listed kinds are fetched, newest first. For currencies that
                        // have base rows, only rows dated on or after the oldest base date are
                        // included; for every other currency, all such rows are included.
                        return codes.isEmpty() ? null : balanceDao.queryBuilder().whereOr(balanceDao.queryBuilder().and(BalanceDao.Properties.Date.ge(date), BalanceDao.Properties.CurrencyCode.in(codes), balanceDao.queryBuilder().or(balanceDao.queryTaggedNonPositiveExpense(), balanceDao.queryTaggedSavingsAndExpense(), balanceDao.queryDeposits(), balanceDao.queryAccountedSavingsAndExpense(), balanceDao.queryTransfers(), balanceDao.queryUntaggedNegativeSavings(), balanceDao.queryUntaggedPositiveSavings(), balanceDao.queryUntaggedNegativeExpense(), balanceDao.queryUntaggedPositiveExpense())), balanceDao.queryBuilder().and(BalanceDao.Properties.CurrencyCode.notIn(codes), balanceDao.queryBuilder().or(balanceDao.queryTaggedNonPositiveExpense(), balanceDao.queryTaggedSavingsAndExpense(), balanceDao.queryDeposits(), balanceDao.queryAccountedSavingsAndExpense(), balanceDao.queryTransfers(), balanceDao.queryUntaggedNegativeSavings(), balanceDao.queryUntaggedPositiveSavings(), balanceDao.queryUntaggedNegativeExpense(), balanceDao.queryUntaggedPositiveExpense())))
                                .orderDesc(BalanceDao.Properties.Date, BalanceDao.Properties.Id).list();
                    }
                }, new DatabaseManager.ResultCallback<List<Balance>>() {
                    @Override
                    public void onResult(List<Balance> accountBalances) {
                        // Base rows and the second query's rows are merged into one list before
                        // summing.
                        final List<Balance> mergedBalances = new ArrayList<Balance>();
                        if (baseBalances != null && !baseBalances.isEmpty()) {
                            mergedBalances.addAll(baseBalances);
                        }
                        if (accountBalances != null && !accountBalances.isEmpty()) {
                            mergedBalances.addAll(accountBalances);
                        }
                        rx.Observable.create(new rx.Observable.OnSubscribe<List<Balance>>() {
                            @Override
                            public void call(Subscriber<? super List<Balance>> subscriber) {
                                // An empty merge emits null, which leaves mBalances and mCodes
                                // with no entries.
                                if (mergedBalances.isEmpty()) {
                                    subscriber.onNext(null);
                                    subscriber.onCompleted();
                                } else {
                                    // sum up per currency code
                                    final SparseArray<Balance> codeBalances = new SparseArray<Balance>();
                                    for (final Balance tempBalance : mergedBalances) {
                                        // Per-currency totals are keyed by the hash of the
                                        // currency code.
                                        final int key = tempBalance.getCurrencyCode().hashCode();
                                        Balance balance = codeBalances.get(key);
                                        if (balance == null) {
                                            // The first row of each currency is copied into a new
                                            // Balance with a null id, so summing does not alter
                                            // the loaded rows.
                                            balance = new Balance(null, tempBalance.getCurrencyCode(), tempBalance.getSavings(), tempBalance.getExpense(), tempBalance.getDate(), null, null, null, null);
                                            codeBalances.put(key, balance);
                                        } else {
                                            // Sums go through BigDecimal built from decimal
                                            // strings to avoid binary drift; for example, 0.1 +
                                            // 0.2 gives 0.3 rather than 0.30000000000000004. A
                                            // null value counts as 0.
                                            balance.setSavings(new BigDecimal(balance.getSavings() == null ? "0" : String.valueOf(balance.getSavings())).add(new BigDecimal(tempBalance.getSavings() == null ? "0" : String.valueOf(tempBalance.getSavings()))).doubleValue());
                                            balance.setExpense(new BigDecimal(balance.getExpense() == null ? "0" : String.valueOf(balance.getExpense())).add(new BigDecimal(tempBalance.getExpense() == null ? "0" : String.valueOf(tempBalance.getExpense()))).doubleValue());
                                        }
                                    }
                                    final List<Balance> balances = new ArrayList<Balance>();
                                    for (int index = 0; index < codeBalances.size(); ++index) {
                                        balances.add(codeBalances.get(codeBalances.keyAt(index)));
                                    }
                                    // descending
                                    Collections.sort(balances, new Comparator<Balance>() {
                                        // Each side's savings is added to itself before comparing,
                                        // which does not change the order. The negated compare
                                        // puts the largest savings first, with null counted as 0.
                                        private int compareSavings(final Balance balance1, final Balance balance2) {
                                            final double value1 = new BigDecimal(balance1.getSavings() == null ? "0" : String.valueOf(balance1.getSavings())).add(new BigDecimal(balance1.getSavings() == null ? "0" : String.valueOf(balance1.getSavings()))).doubleValue();
                                            final double value2 = new BigDecimal(balance2.getSavings() == null ? "0" : String.valueOf(balance2.getSavings())).add(new BigDecimal(balance2.getSavings() == null ? "0" : String.valueOf(balance2.getSavings()))).doubleValue();
                                            return -Double.valueOf(value1).compareTo(value2);
                                        }

                                        @Override
                                        public int compare(Balance lhs, Balance rhs) {
                                            return compareSavings(lhs, rhs);
                                        }
                                    });
                                    subscriber.onNext(balances);
                                    subscriber.onCompleted();
                                }
                            }
                        }).subscribeOn(Schedulers.computation()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).compose(ExpenseAccountCurrencyExchangeEditActivity.this.bindUntilEvent(com.trello.rxlifecycle.ActivityEvent.DESTROY)).subscribe(new rx.functions.Action1<List<Balance>>() {
                            // Runs on the main thread, and the subscription ends when the activity
                            // is destroyed, because of the observeOn and bindUntilEvent calls
                            // above.
                            @Override
                            public void call(List<Balance> balances) {
                                // Only currency totals with a positive expense are kept, since
                                // only these can be spent from. mCodes below lists their codes in
                                // the same order.
                                mBalances = new ArrayList<Balance>();
                                if (balances != null) {
                                    for (final Balance tempBalance : balances) {
                                        if (tempBalance.getExpense() != null && tempBalance.getExpense() > 0) {
                                            mBalances.add(tempBalance);
                                        }
                                    }
                                }

                                final int size = mBalances.size();
                                mCodes = new String[size];
                                for (int index = 0; index < size; ++index) {
                                    mCodes[index] = mBalances.get(index).getCurrencyCode();
                                }
                                mFromCurrencyView.setText(fromBalance.getCurrencyCode());
                                mToCurrencyView.setText(toBalance.getCurrencyCode());
                                // Amounts are shown as absolute values with two decimals; for
                                // example, -100 becomes "100.00". Locale.ENGLISH keeps "." as the
                                // decimal mark, so Double.parseDouble can read the text back.
                                mFromAmountView.setText(String.format(Locale.ENGLISH, "%.2f", Math.abs(fromBalance.getExpense())));
                                // Moves the cursor after the last character.
                                mFromAmountView.setSelection(mFromAmountView.getText().length());
                                mToAmountView.setText(String.format(Locale.ENGLISH, "%.2f", Math.abs(toBalance.getExpense())));
                                mToAmountView.setSelection(mToAmountView.getText().length());
                                mTips1TextView.setText(R.string.currency_exchange_tips_1);
                                mTips2TextView.setText(R.string.currency_exchange_tips_2);
                                // The factory must be in place before showDay calls setText,
                                // because TextSwitcher displays text in the views this factory
                                // creates.
                                mExpenseAccountCurrencyExchangeDayTextView.setFactory(new ViewSwitcher.ViewFactory() {
                                    @Override
                                    public View makeView() {
                                        return getLayoutInflater().inflate(R.layout.text_view, mExpenseAccountCurrencyExchangeDayTextView, false);
                                    }
                                });
                                // With no tag yet, showDay compares the from date with itself, so
                                // the first day fades in. The tag is now set for later reads.
                                showDay(fromBalance.getDate().getTime());
                                // previous day
                                loadTintedImage(mPreviousDayImageView, R.drawable.ic_left, R.color.secondary_text_default_material_light, new Runnable() {
                                    @Override
                                    public void run() {
                                        bindClicks(mPreviousDayImageView, new rx.functions.Action1<Void>() {
                                            @Override
                                            public void call(Void aVoid) {
                                                handleViewClick(mPreviousDayImageView);
                                            }
                                        });
                                    }
                                });
                                // next day
                                loadTintedImage(mNextDayImageView, R.drawable.ic_right, R.color.secondary_text_default_material_light, new Runnable() {
                                    @Override
                                    public void run() {
                                        bindClicks(mNextDayImageView, new rx.functions.Action1<Void>() {
                                            @Override
                                            public void call(Void aVoid) {
                                                handleViewClick(mNextDayImageView);
                                            }
                                        });
                                    }
                                });
                                // from amount
                                bindTextChanges(mFromAmountView, new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {
                                    @Override
                                    public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent) {
                                        // Invalidating the menu re-runs onPrepareOptionsMenu,
                                        // which updates the save item's visibility.
                                        supportInvalidateOptionsMenu();
                                    }
                                });
                                // to amount
                                bindTextChanges(mToAmountView, new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {
                                    @Override
                                    public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent) {
                                        supportInvalidateOptionsMenu();
                                    }
                                });
                                // from currency code
                                bindThrottledClicks(mFromCurrencyView, new rx.functions.Action1<Void>() {
                                    @Override
                                    public void call(Void aVoid) {
                                        // The pending view must be set first, because
                                        // handleViewClick and onActivityResult both branch on it.
                                        mPendingCurrencyView = mFromCurrencyView;
                                        handleViewClick(mPendingCurrencyView);
                                    }
                                });
                                // to currency code
                                bindThrottledClicks(mToCurrencyView, new rx.functions.Action1<Void>() {
                                    @Override
                                    public void call(Void aVoid) {
                                        mPendingCurrencyView = mToCurrencyView;
                                        handleViewClick(mPendingCurrencyView);
                                    }
                                });
                                // day
                                bindThrottledClicks(mExpenseAccountCurrencyExchangeDayTextView, new rx.functions.Action1<Void>() {
                                    @Override
                                    public void call(Void aVoid) {
                                        handleViewClick(mExpenseAccountCurrencyExchangeDayTextView);
                                    }
                                });
                                // undo
                                bindThrottledClicks(mExpenseAccountCurrencyExchangeUndoTextView, new rx.functions.Action1<Void>() {
                                    @Override
                                    public void call(Void aVoid) {
                                        handleViewClick(mExpenseAccountCurrencyExchangeUndoTextView);
                                    }
                                });
                                // menu item
                                bindMenuItemClicks((Toolbar) ButterKnife.findById(ExpenseAccountCurrencyExchangeEditActivity.this, R.id.expense_account_currency_exchange_toolbar), new rx.functions.Action1<MenuItem>() {
                                    @Override
                                    public void call(MenuItem menuItem) {
                                        handleMenuItem(menuItem);
                                    }
                                });
                                // show views
                                mExpenseAccountCurrencyExchangeUndoItemView.setVisibility(View.VISIBLE);
                                mExpenseAccountCurrencyExchangeItemView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result for request code 0 (the currency picker) with RESULT_OK is handled.
        if ((requestCode == 0) && (resultCode == RESULT_OK)) {
            // The chosen currency arrives as a Serializable stored under the Currency class name.
            final Currency currency = (Currency) data.getSerializableExtra(Currency.class.getName());
            if (mPendingCurrencyView == mFromCurrencyView) {
                // A code equal to the other side's code is ignored, so the two sides never show
                // the same currency. Otherwise the text is set, focus moves to the matching amount
                // field and the menu is rechecked.
                if (!currency.getCode().equals(mToCurrencyView.getText().toString())) {
                    mPendingCurrencyView.setText(currency.getCode());
                    // from amount
                    mFromAmountView.requestFocus();
                    supportInvalidateOptionsMenu();
                }
            } else if (mPendingCurrencyView == mToCurrencyView) {
                if (!currency.getCode().equals(mFromCurrencyView.getText().toString())) {
                    mPendingCurrencyView.setText(currency.getCode());
                    // to amount
                    mToAmountView.requestFocus();
                    supportInvalidateOptionsMenu();
                }
            } else {
                throw new RuntimeException();
            }
            // The pending view is cleared after every handled result.
            mPendingCurrencyView = null;
        }
    }

    @Override
    public void onConfirm() {
        deleteExchange();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_account_currency_exchange);
        setupToolbar(R.id.expense_account_currency_exchange_toolbar, true);
        // view
        ButterKnife.bind(this);
        {
            // The intent must carry a Balance[] of exactly two rows: index 0 is the from side and
            // index 1 the to side. Anything else throws.
            final Balance[] exchangeBalances = (Balance[]) getIntent().getSerializableExtra(Balance[].class.getName());
            if ((exchangeBalances == null) || (exchangeBalances.length != 2)) {
                throw new RuntimeException();
            }
            fromBalance = exchangeBalances[0];
            toBalance = exchangeBalances[1];
            // from
            {
                // image
                {
                    // Both layouts use the same child ids (image, text, edit_text), so each child
                    // is looked up inside its own layout, and the image is hidden on both sides.
                    // This relies on ButterKnife.bind having already set the layout fields.
                    ButterKnife.findById(mExpenseAccountCurrencyExchangeFromLayout, R.id.image).setVisibility(View.GONE);
                }
                mFromCurrencyView = ButterKnife.findById(mExpenseAccountCurrencyExchangeFromLayout, R.id.text);
                {
                    mFromAmountView = ButterKnife.findById(mExpenseAccountCurrencyExchangeFromLayout, R.id.edit_text);
                }
            }
            // to
            {
                // image
                {
                    ButterKnife.findById(mExpenseAccountCurrencyExchangeToLayout, R.id.image).setVisibility(View.GONE);
                }
                // text
                {
                    mToCurrencyView = ButterKnife.findById(mExpenseAccountCurrencyExchangeToLayout, R.id.text);
                }
                // edit text
                {
                    mToAmountView = ButterKnife.findById(mExpenseAccountCurrencyExchangeToLayout, R.id.edit_text);
                }
            }
        }
    }
}

/*
 * Lets the user edit, undo or delete one transfer record passed in by intent, after working out
 * what savings each currency still holds. onCreate takes the transfer from the intent. initViews
 * then runs two chained database queries, merges their rows, sums savings and expense per currency
 * off the main thread, fills the per-currency lists on the main thread and picks either an
 * editable form or a read-only detail card. In edit mode the save item goes through
 * handleMenuItem, which checks the amount against those sums before saveTransfer updates the
 * record. The undo/delete text opens a confirm dialog whose onConfirm deletes it, and both writes
 * post the record on the EventBus and leave the screen.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.trello.rxlifecycle.ActivityEvent;

import de.greenrobot.dao.query.WhereCondition;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.lam.financemanager.R;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.daos.BalanceDao;
import me.lam.financemanager.daos.Currency;
import me.lam.financemanager.faces.FormattedAmount;
import me.lam.financemanager.fragments.ConfirmDialogFragment;
import me.lam.financemanager.fragments.MessageDialogFragment;
import me.lam.financemanager.utils.DatabaseManager;
import me.lam.financemanager.utils.EventBus;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Implements ConfirmCallback so the confirm dialog can call back into onConfirm. showConfirmDialog
 * puts the activity itself in the dialog arguments as that callback.
 */
public class EditTransferActivity extends BaseActivity implements ConfirmDialogFragment.ConfirmCallback {

    /**
     * Whole content layout, made visible only at the end of initViews' last callback, after the
     * mode has been chosen.
     */
    @Bind(R.id.edit_transfer_layout)
    View mEditTransferLayoutView;
    /**
     * Card shown only in edit mode. showMessageDialog and showConfirmDialog read its visibility to
     * choose the dialog title.
     */
    @Bind(R.id.edit_transfer_card)
    View mEditTransferCardView;
    /**
     * Read-only card shown instead of the edit card when the transfer is older than the newest
     * untagged row.
     */
    @Bind(R.id.transfer_detail_card)
    View mTransferDetailCardView;
    @Bind(R.id.transfer_undo_or_delete_item)
    View mTransferUndoOrDeleteItemView;
    @Bind(R.id.edit_transfer_tips_text)
    TextView mTipsTextView;
    /*
     * Edit transfer view
     */
    @Bind(R.id.text)
    TextView mCurrencyCodeTextView;
    /**
     * Amount input. Its text decides whether the save item is visible, and it is parsed again on
     * save.
     */
    @Bind(R.id.edit_text)
    EditText mMoneyEditText;
    /**
     * Always hidden at the end of initViews, in both modes.
     */
    @Bind(R.id.image)
    ImageView mCalculatorImageView;
    @Bind(R.id.edit_transfer_date_text)
    TextView mEditTransferDateTextView;
    /*
     * Transfer detail view
     */
    @Bind(R.id.transfer_detail_amount_text)
    TextView mTransferDetailAmountTextView;
    @Bind(R.id.transfer_detail_date_text)
    TextView mTransferDetailDateTextView;
    /*
     * Undo or delete view
     */
    @Bind(R.id.transfer_undo_or_delete_text_view)
    TextView mTransferUndoOrDeleteTextView;

    /**
     * The transfer being shown, read from the intent in onCreate. saveTransfer changes and updates
     * this same object, and deleteTransfer deletes it.
     */
    private Balance balance;
    /**
     * Untagged savings-and-expense rows from the first query, newest first. Later code only checks
     * whether it is null, both in mode selection and in the confirm message.
     */
    private List<Balance> allBalances;
    /**
     * Per-currency sums whose savings are above zero, ordered by savings plus expense with the
     * largest first. hasEnoughBalance searches it by currency code.
     */
    private List<Balance> currencyBalances;
    /**
     * Currency codes in the same order as currencyBalances, passed to the currency chooser and
     * checked in hasEnoughBalance. A local list of the same name inside initViews' second query
     * shadows this field.
     */
    private String[] currencyCodes;
    /**
     * Date of the newest untagged row, which is the first in the date-descending list. It stays
     * null when there are no such rows and is compared with the transfer's date to choose between
     * edit and detail mode.
     */
    private Date transferDate;

    /**
     * Dispatches the two clickable views bound in initViews. The currency code opens the chooser
     * with request code 0, which onActivityResult matches, and the undo/delete text asks for
     * confirmation.
     */
    private void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.text: {
                // Choose currency
                Intent intent = new Intent(getApplicationContext(), ChooseCurrencyActivity.class);
                // The chooser receives only the currencies found with positive savings.
                intent.putExtra(String[].class.getName(), currencyCodes);
                startActivityForResultAnimated(intent, 0);
                break;
            }
            case R.id.transfer_undo_or_delete_text_view: {
                showConfirmDialog();
                break;
            }
        }
    }

    /**
     * Handles only the save item. An empty field counts as zero and shows the enter-amount
     * message; otherwise hasEnoughBalance must pass before saveTransfer writes.
     */
    private void handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save: {
                String currencyCode = mCurrencyCodeTextView.getText().toString();
                // parseDouble would throw on text such as a lone '.', but the save item is made
                // visible only when onPrepareOptionsMenu has parsed the same text as a value above
                // zero.
                double money = TextUtils.isEmpty(mMoneyEditText.getText())
                        ? 0.0
                        : Double.parseDouble(mMoneyEditText.getText().toString());
                if (money == 0.0) {
                    showMessageDialog(R.string.please_enter_the_amount);
                } else if (!hasEnoughBalance(currencyCode, money)) {
                    showMessageDialog(R.string.savings_account_balance_transfer_not_enough);
                } else {
                    saveTransfer();
                }
                break;
            }
        }
    }

    /**
     * Builds the screen from two chained database queries and one Rx step, each started from the
     * callback of the step before. The fields are therefore filled in this order: allBalances and
     * transferDate first, then currencyBalances and currencyCodes, then the views.
     */
    @Override
    protected void initViews(Bundle savedInstanceState) {
        DatabaseManager.queryFromActivity(this, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, List<Balance>>() {
            @Override
            public List<Balance> apply(BalanceDao balanceDao) {
                // First query returns untagged savings-and-expense rows newest first, with id
                // breaking ties, so the first item is the latest such row.
                return balanceDao.queryBuilder()
                        .where(balanceDao.queryUntaggedSavingsAndExpense())
                        .orderDesc(BalanceDao.Properties.Date, BalanceDao.Properties.Id)
                        .list();
            }
        }, new DatabaseManager.ResultCallback<List<Balance>>() {
            @Override
            public void onResult(final List<Balance> balances) {
                allBalances = balances;
                DatabaseManager.queryFromActivity(EditTransferActivity.this, Balance.class,
                        new DatabaseManager.DaoFunction<BalanceDao, List<Balance>>() {
                            @Override
                            public List<Balance> apply(BalanceDao balanceDao) {
                                // lastTime ends as the date of the last, oldest row. With no rows
                                // the code list stays empty and null is returned before any query.
                                Date lastTime = new Date();
                                List<String> currencyCodes = new ArrayList<>();
                                if (balances != null && !balances.isEmpty()) {
                                    for (Balance item : balances) {
                                        // Only the first row, the newest, sets transferDate,
                                        // because the field is non-null from then on.
                                        if (transferDate == null) {
                                            transferDate = item.getDate();
                                        }
                                        lastTime = item.getDate();
                                    // Codes are added once per row, so a currency can repeat;
                                    // repeats make no difference to the in and notIn conditions
                                    // below.
                                    currencyCodes.add(item.getCurrencyCode());
                                }
                            }
                            if (currencyCodes.isEmpty()) {
                                return null;
                            }
                            // Rows of currencies already seen in the untagged list count only from
                            // the oldest untagged row's date onward, and only in the listed
                            // categories.
                            final WhereCondition knownCurrencyCondition = balanceDao.queryBuilder()
                                    .and(BalanceDao.Properties.Date.ge(lastTime),
                                            BalanceDao.Properties.CurrencyCode.in(currencyCodes),
                                            balanceDao.queryBuilder().or(
                                                    balanceDao.queryTaggedNonPositiveExpense(),
                                                    balanceDao.queryTaggedSavingsAndExpense(),
                                                    balanceDao.queryDeposits(),
                                                    balanceDao.queryAccountedSavingsAndExpense(),
                                                    balanceDao.queryTransfers(),
                                                    balanceDao.queryUntaggedNegativeSavings(),
                                                    balanceDao.queryUntaggedPositiveSavings(),
                                                    balanceDao.queryUntaggedNegativeExpense(),
                                                    balanceDao.queryUntaggedPositiveExpense()
                                            )
                                    );
                            // Rows of any other currency count at every date, limited to the same
                            // categories. The result is ordered newest first like the first query.
                            return balanceDao.queryBuilder()
                                    .whereOr(
                                            knownCurrencyCondition,
                                            balanceDao.queryBuilder().and(
                                            BalanceDao.Properties.CurrencyCode.notIn(currencyCodes),
                                            balanceDao.queryBuilder().or(
                                                    balanceDao.queryTaggedNonPositiveExpense(),
                                                    balanceDao.queryTaggedSavingsAndExpense(),
                                                    balanceDao.queryDeposits(),
                                                    balanceDao.queryAccountedSavingsAndExpense(),
                                                    balanceDao.queryTransfers(),
                                                    balanceDao.queryUntaggedNegativeSavings(),
                                                    balanceDao.queryUntaggedPositiveSavings(),
                                                    balanceDao.queryUntaggedNegativeExpense(),
                                                                    balanceDao.queryUntaggedPositiveExpense()
                                                            )
                                            )
                                    )
                                    .orderDesc(BalanceDao.Properties.Date, BalanceDao.Properties.Id)
                                    .list();
                        }
                    }, new DatabaseManager.ResultCallback<List<Balance>>() {
                        @Override
                        public void onResult(List<Balance> accountBalances) {
                            // The untagged rows and the second query's rows are concatenated
                            // before summing, so each currency's total covers both.
                            final List<Balance> mergedBalances = new ArrayList<>();
                            if (balances != null && !balances.isEmpty()) {
                                mergedBalances.addAll(balances);
                            }
                            if (accountBalances != null && !accountBalances.isEmpty()) {
                                mergedBalances.addAll(accountBalances);
                            }
                            // The grouping and sorting run on an io thread and the result is
                            // delivered on the main thread. The subscription is ended when the
                            // activity is destroyed, so the view updates below do not run after
                            // that.
                            Observable.create(new Observable.OnSubscribe<List<Balance>>() {
                                @Override
                                public void call(Subscriber<? super List<Balance>> subscriber) {
                                    if (mergedBalances.isEmpty()) {
                                        // An empty merge emits null, which the main-thread step
                                        // treats as no currencies at all.
                                        subscriber.onNext(null);
                                    } else {
                                        // Groups rows by the hash of the currency code. The first
                                        // row of each currency is copied into a fresh Balance, so
                                        // the summing below changes only the copies and never the
                                        // loaded rows.
                                        SparseArray<Balance> map = new SparseArray<>();
                                        for (Balance item : mergedBalances) {
                                            int key = item.getCurrencyCode().hashCode();
                                            Balance balance = map.get(key);
                                            if (balance == null) {
                                                map.put(key, new Balance(null, item.getCurrencyCode(),
                                                        item.getSavings(), item.getExpense(), item.getDate(), null,
                                                        null, null, null));
                                            } else {
                                                // Sums are built in BigDecimal from the decimal
                                                // strings, with null read as 0. For example, adding
                                                // 0.1 and 0.2 gives 0.3 rather than the
                                                // binary-double 0.30000000000000004.
                                                balance.setSavings(new BigDecimal(balance.getSavings() == null
                                                        ? "0" : String.valueOf(balance.getSavings())).add(
                                                        new BigDecimal(item.getSavings() == null
                                                                ? "0" : String.valueOf(item.getSavings())))
                                                        .doubleValue());
                                                balance.setExpense(new BigDecimal(balance.getExpense() == null
                                                        ? "0" : String.valueOf(balance.getExpense())).add(
                                                        new BigDecimal(item.getExpense() == null
                                                                ? "0" : String.valueOf(item.getExpense())))
                                                        .doubleValue());
                                            }
                                        }
                                        // SparseArray iterates in ascending key order, which is
                                        // hash order, so the sort below sets the final order.
                                        List<Balance> balances = new ArrayList<>();
                                        for (int i = 0, size = map.size(); i < size; i++) {
                                            balances.add(map.get(map.keyAt(i)));
                                        }
                                        Collections.sort(balances, new Comparator<Balance>() {

                                            /**
                                             * Compares by the total of savings and expense, larger totals first.
                                             *
                                             * @param lhs - Left value to compare.
                                             * @param rhs - Right value to compare.
                                             * @return A negative integer when lhs has the larger total, a positive one
                                             * when rhs has, otherwise zero.
                                             */
                                            public int compareByTotal(Balance lhs, Balance rhs) {
                                                BigDecimal lhsTotal = new BigDecimal(lhs.getSavings() == null
                                                        ? "0" : String.valueOf(lhs.getSavings()))
                                                        .add(new BigDecimal(lhs.getExpense() == null
                                                        ? "0" : String.valueOf(lhs.getExpense())));
                                                BigDecimal rhsTotal = new BigDecimal(rhs.getSavings() == null
                                                        ? "0" : String.valueOf(rhs.getSavings()))
                                                        .add(new BigDecimal(rhs.getExpense() == null
                                                        ? "0" : String.valueOf(rhs.getExpense())));
                                                // Negating the comparison puts larger totals first.
                                                // Totals 50 and 80 compare as negative, which is
                                                // negated to positive, so the entry with 80 sorts
                                                // ahead.
                                                return -Double.valueOf(lhsTotal.doubleValue()).compareTo(rhsTotal.doubleValue());
                                            }

                                            @Override
                                            public int compare(Balance lhs, Balance rhs) {
                                                return compareByTotal(lhs, rhs);
                                            }
                                        });
                                        subscriber.onNext(balances);
                                    }
                                    subscriber.onCompleted();
                                }
                            })
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .compose(bindUntilEvent(ActivityEvent.DESTROY))
                                    .subscribe(new Action1<List<Balance>>() {
                                        @Override
                                        public void call(List<Balance> balances) {
                                            // Keeps only currencies whose summed savings are above
                                            // zero. currencyCodes is then built in the same order,
                                            // so index i of both refers to one currency.
                                            currencyBalances = new ArrayList<>();
                                            if (balances != null) {
                                                for (Balance item : balances) {
                                                    if (item.getSavings() != null && item.getSavings() > 0) {
                                                        currencyBalances.add(item);
                                                    }
                                                }
                                            }
                                            int size = currencyBalances.size();
                                            currencyCodes = new String[size];
                                            for (int i = 0; i < size; i++) {
                                                currencyCodes[i] = currencyBalances.get(i).getCurrencyCode();
                                            }
                                            mTipsTextView.setText(R.string.transfer_tips_1);
                                            // Detail mode is chosen when there is no untagged row,
                                            // allBalances is null, or the newest untagged row is
                                            // later than this transfer (compareTo returns 1). A
                                            // transfer older than the latest untagged row can
                                            // therefore only be deleted; otherwise the form is
                                            // filled for editing.
                                            if (transferDate == null || allBalances == null || transferDate.compareTo(balance.getDate()) == 1) {
                                                setTitle(R.string.title_transfer);
                                                mTransferDetailAmountTextView.setText(new FormattedAmount(getApplicationContext(),
                                                        balance.getCurrencyCode(), Math.abs(balance.getSavings())));
                                                mTransferDetailDateTextView.setText(formatRelativeDate(balance.getDate().getTime()));
                                                mTransferUndoOrDeleteTextView.setText(R.string.transfer_delete);
                                                mTransferDetailCardView.setVisibility(View.VISIBLE);
                                            } else {
                                                setTitle(R.string.title_edit_transfer);
                                                mCurrencyCodeTextView.setText(balance.getCurrencyCode());
                                                // Locale.ENGLISH keeps a dot as the decimal
                                                // separator, which the parseDouble calls in
                                                // onPrepareOptionsMenu and handleMenuItem rely on.
                                                mMoneyEditText.setText(String.format(Locale.ENGLISH, "%.2f",
                                                        Math.abs(balance.getSavings())));
                                                mEditTransferDateTextView.setText(formatRelativeDate(balance.getDate().getTime()));
                                                mTransferUndoOrDeleteTextView.setText(R.string.transfer_undo);
                                                mEditTransferCardView.setVisibility(View.VISIBLE);
                                                bindThrottledClicks(mCurrencyCodeTextView, new Action1<Void>() {
                                                    @Override
                                                    public void call(Void aVoid) {
                                                        onViewClicked(mCurrencyCodeTextView);
                                                    }
                                                });
                                                // Every text change re-runs onPrepareOptionsMenu, so
                                                // the save item shows or hides as the amount
                                                // changes.
                                                bindTextChanges(mMoneyEditText, new Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {
                                                    @Override
                                                    public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent event) {
                                                        supportInvalidateOptionsMenu();
                                                    }
                                                });
                                            }
                                            // The toolbar menu and the undo/delete click are bound
                                            // in both modes.
                                            bindMenuItemClicks((Toolbar) ButterKnife.findById(EditTransferActivity.this, R.id.edit_transfer_toolbar),
                                                    new Action1<MenuItem>() {
                                                        @Override
                                                        public void call(MenuItem item) {
                                                            handleMenuItem(item);
                                                        }
                                                    });
                                            bindThrottledClicks(mTransferUndoOrDeleteTextView, new Action1<Void>() {
                                                @Override
                                                public void call(Void aVoid) {
                                                    onViewClicked(mTransferUndoOrDeleteTextView);
                                                }
                                            });
                                            mCalculatorImageView.setVisibility(View.GONE);
                                            mTransferUndoOrDeleteItemView.setVisibility(View.VISIBLE);
                                            mEditTransferLayoutView.setVisibility(View.VISIBLE);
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
        // Request code 0 is the one used when opening the currency chooser. The chosen Currency
        // comes back as a serializable extra stored under its class name.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Currency currency = (Currency) data.getSerializableExtra(Currency.class.getName());
            mCurrencyCodeTextView.setText(currency.getCode());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_transfer);
        setupToolbar(R.id.edit_transfer_toolbar, true);
        // Binding must follow setContentView, since ButterKnife looks the views up in the inflated
        // layout.
        ButterKnife.bind(this);
        Intent intent = getIntent();
        // The intent must carry a Balance that is a transfer. Otherwise the RuntimeException stops
        // the activity from starting.
        balance = (Balance) intent.getSerializableExtra(Balance.class.getName());
        if (balance == null || !balance.isTransfer()) {
            throw new RuntimeException();
        }
        // The title stays empty until initViews knows which mode applies.
        setTitle(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /*
     * Save is shown only for a positive amount.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem saveItem = menu.findItem(R.id.action_save);
        // The '.' check keeps parseDouble from throwing on a lone decimal point.
        saveItem.setVisible(!TextUtils.isEmpty(mMoneyEditText.getText())
                && !".".equals(mMoneyEditText.getText().toString())
                && Double.parseDouble(mMoneyEditText.getText().toString()) > 0.0);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true without checking when transferDate is null or the newest untagged row is later
     * than this transfer. Otherwise a listed currency must hold savings, plus this transfer's
     * current amount when it is the transfer's own currency, of at least money. With 100 available
     * and the transfer holding -30 in the same currency, amounts up to 130 pass.
     */
    private boolean hasEnoughBalance(String currencyCode, double money) {
        boolean result = true;
        Date balanceDate = new Date(balance.getDate().getTime());
        if (transferDate != null && transferDate.compareTo(balanceDate) != 1) {
            // Membership is tested against the joined string form of the array, such as "[EUR,
            // USD]".
            if (Arrays.toString(currencyCodes).contains(currencyCode)) {
                for (Balance item : currencyBalances) {
                    if (item.getCurrencyCode().equals(currencyCode)) {
                        double balanceSavings = item.getSavings();
                        double currentBalance = item.getCurrencyCode().equals(balance.getCurrencyCode())
                                ? Math.abs(balance.getSavings()) : 0;
                        balanceSavings += currentBalance;
                        return balanceSavings >= money;
                    }
                }
                // Reached only when the code appeared in the joined string but no currencyBalances
                // entry matched it exactly.
                result = false;
            } else if (!currencyBalances.isEmpty()) {
                // Here compareTo is already at most 0, so this is true only when transferDate
                // equals the transfer's date.
                result = transferDate.compareTo(balanceDate) >= 0;
            } else {
                // No currency has positive savings, so the transfer is refused.
                result = false;
            }
        }
        return result;
    }

    /**
     * Shows a one-message dialog whose title follows the visible card, edit or detail.
     */
    private void showMessageDialog(int messageResId) {
        Bundle args = new Bundle();
        args.putSerializable(String[].class.getName(),
                new String[]{
                        getString(mEditTransferCardView.getVisibility() == View.VISIBLE
                                ? R.string.title_edit_transfer : R.string.title_transfer),
                        getString(messageResId)
                });
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), MessageDialogFragment.class.getName());
    }

    /**
     * Re-reads the currency and amount from the views, then in the database function writes the
     * transfer as negative savings and positive expense in the chosen currency. For example, 25
     * becomes savings -25 and expense 25.
     */
    private void saveTransfer() {
        final String currencyCode = mCurrencyCodeTextView.getText().toString();
        final double money = TextUtils.isEmpty(mMoneyEditText.getText())
                ? 0
                : Double.parseDouble(mMoneyEditText.getText().toString());

        DatabaseManager.queryFromActivity(this, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, Balance>() {
            @Override
            public Balance apply(BalanceDao balanceDao) {
                balance.setSavings(-money);
                balance.setExpense(money);
                balance.setCurrencyCode(currencyCode);
                balanceDao.update(balance);
                return balance;
            }
        }, new DatabaseManager.ResultCallback<Balance>() {
            @Override
            public void onResult(Balance balance) {
                // On a non-null result the updated record is posted on the EventBus and the
                // activity closes.
                if (balance != null) {
                    EventBus.getInstance().post(balance);
                    onBackPressed();
                }
            }
        });
    }

    private void showConfirmDialog() {
        Bundle args = new Bundle();
        // The four dialog strings go in a fixed order: title, message, cancel label, confirm
        // label.
        String[] params = new String[4];
        params[0] = getString(mEditTransferCardView.getVisibility() == View.VISIBLE
                ? R.string.title_edit_transfer : R.string.title_transfer);
        // The message choice mirrors the mode test in initViews. A transfer older than the newest
        // untagged row gets the second delete message and an editable one gets the undo message.
        // The first delete message is used when transferDate or allBalances is null.
        if (transferDate != null && allBalances != null) {
            if (transferDate.compareTo(balance.getDate()) == 1) {
                params[1] = getString(R.string.transfer_delete_confirm_message_2);
            } else {
                params[1] = getString(R.string.transfer_undo_confirm_message);
            }
        } else {
            params[1] = getString(R.string.transfer_delete_confirm_message_1);
        }
        params[2] = getString(R.string.action_cancel);
        params[3] = getString(R.string.action_delete);
        args.putStringArray(String[].class.getName(), params);
        // The activity itself is passed as the callback, and the dialog calls its onConfirm.
        args.putSerializable(ConfirmDialogFragment.ConfirmCallback.class.getName(), this);
        ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), ConfirmDialogFragment.class.getName());
    }

    /**
     * Deletes the record loaded in onCreate, then posts it and leaves, the same way saveTransfer
     * finishes.
     */
    private void deleteTransfer() {
        DatabaseManager.queryFromActivity(this, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, Balance>() {
            @Override
            public Balance apply(BalanceDao balanceDao) {
                balanceDao.delete(balance);
                return balance;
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
    public void onConfirm() {
        deleteTransfer();
    }
}

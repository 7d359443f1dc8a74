/*
 * Lets the user split a balance's combined savings and expense amount between the two accounts,
 * then saves the split. onCreate reads the Balance from the intent and rejects one that is missing
 * or not untagged savings-and-expense. initViews fills the headers and both amount fields from it,
 * links the fields so that editing one refills the other, and routes toolbar clicks to
 * handleMenuItem. On save, the entered amounts are checked against the total and written through
 * the BalanceDao. The result is then posted on the EventBus and the screen closes.
 */
package me.lam.financemanager.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.math.BigDecimal;
import java.util.Locale;

import rx.functions.Action1;

import me.lam.financemanager.R;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.daos.BalanceDao;
import me.lam.financemanager.faces.FormattedAmount;
import me.lam.financemanager.utils.DatabaseManager;
import me.lam.financemanager.utils.EventBus;

public class AllocationAdjustmentActivity extends BaseActivity {
    @Bind(R.id.allocation_adjustment_layout) View mAllocationAdjustmentLayoutView;
    @Bind(R.id.allocation_adjustment_savings_account_money_item) View mSavingsAccountMoneyItem;
    @Bind(R.id.allocation_adjustment_expense_account_money_item) View mExpenseAccountMoneyItem;
    @Bind(R.id.allocation_adjustment_header_text_1) TextView mAllocationAdjustmentHeader1TextView;
    @Bind(R.id.allocation_adjustment_header_text_2) TextView mAllocationAdjustmentHeader2TextView;
    @Bind(R.id.allocation_adjustment_date_text) TextView mAllocationAdjustmentDateTextView;

    /**
     * The balance being adjusted. Everywhere in this class its total is taken as |savings| +
     * |expense|, summed through BigDecimal of their string forms.
     */
    private Balance balance;
    /**
     * Both edit texts are looked up inside the money item views in initViews, so the links and the
     * save handler rely on initViews having run first.
     */
    private EditText savingsEditText;
    private EditText expenseEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allocation_adjustment);
        setupToolbar(R.id.allocation_adjustment_toolbar, true);
        ButterKnife.bind(this);

        // A missing extra, or a balance failing isUntaggedSavingsAndExpense, stops the activity
        // with a RuntimeException, so later code can assume a suitable non-null balance.
        balance = (Balance) getIntent().getSerializableExtra(Balance.class.getName());
        if (balance == null || !balance.isUntaggedSavingsAndExpense())
            throw new RuntimeException();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only the save action is handled; other menu items fall through and do nothing.
     */
    private void handleMenuItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_save:
                String savingsAmountText = savingsEditText.getText().toString();
                String expenseAmountText = expenseEditText.getText().toString();

                // An empty field or a lone "." counts as zero, because Double.parseDouble would
                // throw on either. A field the links cleared after the other reached the total is
                // read this way.
                final double savingsAmount = !TextUtils.isEmpty(savingsAmountText) && !".".equals(savingsAmountText) ? Double.parseDouble(savingsAmountText) : 0d;
                final double expenseAmount = !TextUtils.isEmpty(expenseAmountText) && !".".equals(expenseAmountText) ? Double.parseDouble(expenseAmountText) : 0d;
                // The entered amounts must add up exactly to the balance total. For savings -30
                // and expense 70 the total is 100, so entering 40 and 60 passes, while 40 and 50
                // throws a RuntimeException.
                if (new BigDecimal(!TextUtils.isEmpty(savingsAmountText) && !(".".equals(savingsAmountText)) ? savingsAmountText : "0").add(new BigDecimal(!TextUtils.isEmpty(expenseAmountText) && !(".".equals(expenseAmountText)) ? expenseAmountText : "0")).doubleValue() !=
                        new BigDecimal(String.valueOf(Math.abs(balance.getSavings()))).add(new BigDecimal(String.valueOf(Math.abs(balance.getExpense())))).doubleValue())
                    throw new RuntimeException();

                // The balance is changed and saved inside apply, and the callback receives
                // whatever apply returned.
                DatabaseManager.queryFromActivity(this, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, Balance>() {
                    @Override
                    public Balance apply(BalanceDao dao) {
                        balance.setSavings(savingsAmount);
                        balance.setExpense(expenseAmount);
                        dao.update(balance);
                        return balance;
                    }
                }, new DatabaseManager.ResultCallback<Balance>() {
                    @Override
                    public void onResult(Balance result) {
                        // Only a non-null result is posted for other listeners and closes the
                        // screen; a null result leaves the screen open.
                        if (result != null) {
                            EventBus.getInstance().post(result);
                            onBackPressed();
                        }
                    }
                });
                break;
        }
    }

    // Keeps both fields summing to the total; a field's tag marks a change made by the other field so it is not echoed back
    private void linkAmountFields(final EditText savingsEditText, final EditText expenseEditText) {
        bindTextChanges(savingsEditText, new Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {
            @Override
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent event) {
                // A null tag means the expense handler did not make this change, so expense is
                // recomputed. Otherwise the tag is cleared and the event is ignored.
                if (savingsEditText.getTag() == null) {
                    String text = savingsEditText.getText().toString();
                    double max = new BigDecimal(String.valueOf(Math.abs(balance.getSavings()))).add(new BigDecimal(String.valueOf(Math.abs(balance.getExpense())))).doubleValue();
                    double value = Double.parseDouble(TextUtils.isEmpty(text) || text.equals(".") ? "0" : text);
                    // Input above the total is clamped: with a total of 100, typing 150 rewrites
                    // savings as "100.00" and clears expense.
                    if (value > max) {
                        savingsEditText.setText(String.format(Locale.ENGLISH, "%.2f", max));
                        expenseEditText.setText(null);
                    } else {
                        // Otherwise expense gets the remainder, e.g. 100 minus 30 gives "70.00". A
                        // remainder of zero leaves expense empty, which save reads as 0.
                        double remain = new BigDecimal(String.valueOf(max)).subtract(new BigDecimal(String.valueOf(value))).doubleValue();
                        expenseEditText.setText(remain == 0 ? null : String.format(Locale.ENGLISH, "%.2f", remain));
                    }
                    savingsEditText.setSelection(savingsEditText.getText().length());
                    expenseEditText.setSelection(expenseEditText.getText().length());
                    // Marks expense so that its handler skips its next event and clears the mark
                    // instead of recomputing savings.
                    expenseEditText.setTag(new Object());
                } else
                    savingsEditText.setTag(null);
            }
        });

        bindTextChanges(expenseEditText, new Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {
            @Override
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent event) {
                // Mirrors the savings handler with the roles swapped: expense is clamped to the
                // total, or savings gets the remainder, and savings is then marked to skip its
                // next event.
                if (expenseEditText.getTag() == null) {
                    String text = expenseEditText.getText().toString();
                    double max = new BigDecimal(String.valueOf(Math.abs(balance.getSavings()))).add(new BigDecimal(String.valueOf(Math.abs(balance.getExpense())))).doubleValue();
                    double value = Double.parseDouble(TextUtils.isEmpty(text) || text.equals(".") ? "0" : text);
                    if (value > max) {
                        expenseEditText.setText(String.format(Locale.ENGLISH, "%.2f", max));
                        savingsEditText.setText(null);
                    } else {
                        double remain = new BigDecimal(String.valueOf(max)).subtract(new BigDecimal(String.valueOf(value))).doubleValue();
                        savingsEditText.setText(remain == 0 ? null : String.format(Locale.ENGLISH, "%.2f", remain));
                    }
                    expenseEditText.setSelection(expenseEditText.getText().length());
                    savingsEditText.setSelection(savingsEditText.getText().length());
                    savingsEditText.setTag(new Object());
                } else
                    expenseEditText.setTag(null);
            }
        });
    }

    @Override
    protected void initViews(Bundle savedBundle) {
        mAllocationAdjustmentHeader1TextView.setText(getString(R.string.allocation_adjustment_non_investment_account, balance.getCurrencyCode()));
        // The second header is the start-balance string with an empty argument, followed by the
        // total formatted in the balance's currency.
        mAllocationAdjustmentHeader2TextView.setText(getString(R.string.allocation_adjustment_start_balance, ""));
        mAllocationAdjustmentHeader2TextView.append(
                new FormattedAmount(this, balance.getCurrencyCode(), new BigDecimal(String.valueOf(Math.abs(balance.getSavings()))).add(new BigDecimal(String.valueOf(Math.abs(balance.getExpense())))).doubleValue()));
        mAllocationAdjustmentDateTextView.setText(formatRelativeDate(balance.getDate().getTime()));

        ((TextView) ButterKnife.findById(mSavingsAccountMoneyItem, R.id.text)).setText(R.string.allocation_adjustment_to_savings_account);
        ((TextView) ButterKnife.findById(mExpenseAccountMoneyItem, R.id.text)).setText(R.string.allocation_adjustment_to_expense_account);

        savingsEditText = ButterKnife.findById(mSavingsAccountMoneyItem, R.id.edit_text);
        savingsEditText.setHint(R.string.hint_savings_account_money);
        expenseEditText = ButterKnife.findById(mExpenseAccountMoneyItem, R.id.edit_text);
        expenseEditText.setHint(R.string.hint_expense_account_money);

        // Values are prefilled as absolute amounts with two decimals in the English locale, so the
        // decimal mark is a period that parseDouble and BigDecimal accept. Expense is filled only
        // when the balance has one.
        savingsEditText.setText(String.format(Locale.ENGLISH, "%.2f", Math.abs(balance.getSavings())));
        if (balance.getExpense() != null) {
            expenseEditText.setText(String.format(Locale.ENGLISH, "%.2f", Math.abs(balance.getExpense())));
            expenseEditText.setSelection(expenseEditText.getText().length());
        }

        // Linking comes after the prefill, so those setText calls happen before the linking
        // handlers are attached.
        linkAmountFields(savingsEditText, expenseEditText);

        bindMenuItemClicks((Toolbar) ButterKnife.findById(this, R.id.allocation_adjustment_toolbar), new Action1<MenuItem>() {
            @Override
            public void call(MenuItem menuItem) {
                handleMenuItem(menuItem);
            }
        });

        // The layout is shown only after every view has been filled.
        mAllocationAdjustmentLayoutView.setVisibility(View.VISIBLE);
    }
}

/*
 * Lets the user set starting savings and expense amounts for one or more currencies and writes
 * them as balance records. initViews loads the stored untagged balances and builds a main currency
 * row plus one extra row for each further balance. Each row has a total field, and
 * bindAmountFields splits edits to it between that row's savings and expense fields. Currency and
 * calculator pickers return through onActivityResult, which finds the target row through the
 * pending fields set on tap. Saving reads every row back, inserts, replaces or deletes records on
 * a background thread, and leaves the screen once the last write reports back.
 */
package me.lam.financemanager.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import rx.schedulers.Schedulers;

import com.trello.rxlifecycle.ActivityEvent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.lam.financemanager.R;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.daos.BalanceDao;
import me.lam.financemanager.daos.Currency;
import me.lam.financemanager.utils.CurrencyHelper;
import me.lam.financemanager.utils.DatabaseManager;
import me.lam.financemanager.utils.EventBus;

/**
 * Row database IDs live in view tags: the main row's ID is on mCurrencyItemView and each extra
 * row's ID is on its inflated row view. The currency codes shown in the rows are mirrored in
 * currencyCodes.
 */
public class ResetBalancesActivity extends BaseActivity {
    @Bind(R.id.reset_balances_layout) View mResetBalancesItemView;
    @Bind(R.id.reset_balances_tips_text_1) TextView mTips1TextView;
    @Bind(R.id.reset_balances_tips_text_2) TextView mTips2TextView;
    @Bind(R.id.reset_balances_tips_text_3) TextView mTips3TextView;
    @Bind(R.id.add_new_currency_text) TextView mAddNewCurrencyTextView;
    @Bind(R.id.reset_balances_currency_item) View mCurrencyItemView;
    @Bind(R.id.reset_balances_savings_account_money_item) View mSavingsAccountItemView;
    @Bind(R.id.reset_balances_expense_account_money_item) View mExpenseAccountItemView;
    @Bind(R.id.reset_balances_extra_currency_layout) ViewGroup mExtraCurrencyLayoutView;
    /**
     * Codes of all rows in display order, main row first. Used to refuse a currency that already
     * has a row, and to find a row's slot when it is renamed.
     */
    private List<String> currencyCodes;
    /**
     * Currency label of the row whose name was tapped. When null, the next currency choice adds a
     * new row instead of renaming one.
     */
    private TextView pendingCurrencyView;
    /**
     * Amount field that receives the calculator result; it is cleared once filled.
     */
    private EditText pendingAmountField;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Balances are loaded through DatabaseManager and the rows are built in the result
        // callback. The save menu and the add-currency link are bound only in that callback, so
        // nothing can be saved or added before the rows exist.
        DatabaseManager.queryFromActivity(ResetBalancesActivity.this,
                Balance.class,
                new DatabaseManager.DaoFunction<BalanceDao, List<Balance>>() {
                    @Override
                    public List<Balance> apply(BalanceDao balanceDao) {
                        // Sorted oldest first by date, then by id for equal dates, so the same
                        // balance is chosen as the main row on each visit.
                        return balanceDao.queryBuilder()
                                .where(balanceDao.queryUntaggedSavingsAndExpense())
                                .orderAsc(BalanceDao.Properties.Date, BalanceDao.Properties.Id)
                                .list();
                    }
                },
                new DatabaseManager.ResultCallback<List<Balance>>() {
                    @Override
                    public void onResult(List<Balance> balances) {
                        // With no stored balances, the main row shows the app's current currency
                        // code and empty amounts. No ID tag is set, so saving it creates a new
                        // record.
                        if (balances == null || balances.isEmpty()) {
                            setupMainCurrencyRow(CurrencyHelper.getCurrencyCode(ResetBalancesActivity.this),
                                    null, null, null);
                        } else {
                            for (int i = 0, c = balances.size(); i < c; i++) {
                                Balance balance = balances.get(i);
                                // Example: three balances with codes A, B and C give a main row
                                // for A and extra rows B then C, so currencyCodes becomes [A, B,
                                // C].
                                if (i == 0) {
                                    setupMainCurrencyRow(balance.getCurrencyCode(), balance.getId(),
                                            balance.getSavings(), balance.getExpense());
                                } else {
                                    addExtraCurrencyRow(balance.getCurrencyCode(), balance.getId(),
                                            balance.getSavings(), balance.getExpense());
                                }
                            }
                        }
                        mTips1TextView.setText(R.string.reset_balances_tips_1);
                        mTips2TextView.setText(R.string.reset_balances_tips_2);
                        mTips3TextView.setText(R.string.reset_balances_tips_3);
                        mAddNewCurrencyTextView.setText(R.string.add_new_currency);
                        mAddNewCurrencyTextView.setClickable(true);
                        setRightDrawable(mAddNewCurrencyTextView, R.drawable.ic_right, R.color.secondary_text_default_material_light);
                        bindThrottledClicks(mAddNewCurrencyTextView, new rx.functions.Action1<Void>() {
                            @Override
                            public void call(Void aVoid) {
                                // A row tapped earlier and left without a pick is not the one to rename.
                                pendingCurrencyView = null;
                                // Request code 0 sends the result to the currency branch of
                                // onActivityResult, where a null pendingCurrencyView means a new
                                // row is added.
                                startActivityForResultAnimated(new Intent(getApplicationContext(), ChooseCurrencyActivity.class), 0);
                            }
                        });
                        // Every toolbar menu click goes to saveBalances, which acts only on
                        // action_save.
                        bindMenuItemClicks((Toolbar) ButterKnife.findById(ResetBalancesActivity.this, R.id.reset_balances_toolbar), new rx.functions.Action1<MenuItem>() {
                            @Override
                            public void call(MenuItem menuItem) {
                                saveBalances(menuItem);
                            }
                        });
                        // The layout is made visible only after its rows, texts and handlers are
                        // set.
                        mResetBalancesItemView.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            // result of choosing a currency from currency list
            if (resultCode == RESULT_OK) {
                // ChooseCurrencyActivity returns the chosen Currency as a serializable extra,
                // keyed by the Currency class name.
                Currency currency = (Currency) data.getSerializableExtra(Currency.class.getName());
                // No pending label means the choice came from the add link. A new empty row is
                // added unless that code already has one, so a duplicate pick is ignored.
                if (pendingCurrencyView == null) {
                    String pendingCurrencyCode = currency.getCode();
                    if (!currencyCodes.contains(pendingCurrencyCode)) {
                        addExtraCurrencyRow(currency.getCode(), null, null, null);
                    }
                } else {
                    // The old code is kept when the new one is already used by any row, including
                    // this row itself.
                    if (!currencyCodes.contains(currency.getCode())) {
                        // The row's position in currencyCodes is found by its current code, so the
                        // list and the label change together.
                        int pendingViewIndex = currencyCodes.indexOf(pendingCurrencyView.getText().toString());
                        currencyCodes.set(pendingViewIndex, currency.getCode());
                        pendingCurrencyView.setText(currency.getCode());
                    }
                    // Cleared in both cases so a later choice is not applied to this row.
                    pendingCurrencyView = null;
                }
            }
        } else if (requestCode == 1) {
            // result of choosing an amount of money from calculator
            if (resultCode == RESULT_OK && pendingAmountField != null) {
                // The calculator returns its result as text keyed by the String class name; the
                // cursor is then moved to the end of the field.
                String result = data.getStringExtra(String.class.getName());
                pendingAmountField.setText(result);
                pendingAmountField.setSelection(pendingAmountField.getText().toString().length());
                pendingAmountField = null;
            }
        }
    }

    /**
     * Builds one Balance per row from the on-screen fields, main row first, then the extra rows in
     * display order. Amounts that are empty or just "." count as 0. A row is kept only if it has a
     * stored ID or a non-zero amount, so a new untouched row writes nothing. Example: a main row
     * tagged 5 with empty savings and expense is kept with 0 and 0 and later deleted; an untagged
     * extra row with savings "20" is kept and inserted.
     */
    private void saveBalances(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                // The tag holds the stored balance ID set when the row was built; no tag means the
                // row is new.
                Long currencyId = mCurrencyItemView.getTag() == null ? null : Long.valueOf(mCurrencyItemView.getTag().toString());
                // The code is read from the row's label, so a rename made through the currency
                // picker is saved.
                String currencyCode = ((TextView) ButterKnife.findById(mCurrencyItemView, R.id.text)).getText().toString();
                String savingsText = ((EditText) ButterKnife.findById(mSavingsAccountItemView, R.id.edit_text)).getText().toString();
                String expenseText = ((EditText) ButterKnife.findById(mExpenseAccountItemView, R.id.edit_text)).getText().toString();
                Balance balance = new Balance();
                balance.setId(currencyId);
                balance.setCurrencyCode(currencyCode);
                // The ternary mixes a Double with the int 0, so both branches become a double
                // before being boxed again.
                balance.setSavings(Double.valueOf(!TextUtils.isEmpty(savingsText) && !".".equals(savingsText) ? Double.valueOf(savingsText) : 0));
                balance.setExpense(Double.valueOf(!TextUtils.isEmpty(expenseText) && !".".equals(expenseText) ? Double.valueOf(expenseText) : 0));
                // Every saved balance gets the current time as its date.
                balance.setDate(new Date());
                final List<Balance> balances = new ArrayList<>();
                if (balance.getId() != null || balance.getSavings() != 0 || balance.getExpense() != 0) {
                    balances.add(balance);
                }
                // Each extra row is an inflated list_item_11 layout whose item_1, item_2 and
                // item_3 children hold the currency, savings and expense items.
                for (int i = 0, c = mExtraCurrencyLayoutView.getChildCount(); i < c; i++) {
                    ViewGroup rowView = (ViewGroup) mExtraCurrencyLayoutView.getChildAt(i);
                    currencyId = rowView.getTag() == null ? null : Long.valueOf(rowView.getTag().toString());
                    currencyCode = ((TextView) ButterKnife.findById(ButterKnife.findById(rowView, R.id.item_1), R.id.text)).getText().toString();
                    savingsText = ((EditText) ButterKnife.findById(ButterKnife.findById(rowView, R.id.item_2), R.id.edit_text)).getText().toString();
                    expenseText = ((EditText) ButterKnife.findById(ButterKnife.findById(rowView, R.id.item_3), R.id.edit_text)).getText().toString();
                    balance = new Balance();
                    balance.setId(currencyId);
                    balance.setCurrencyCode(currencyCode);
                    balance.setSavings(Double.valueOf(!TextUtils.isEmpty(savingsText) && !".".equals(savingsText) ? Double.valueOf(savingsText) : 0));
                    balance.setExpense(Double.valueOf(!TextUtils.isEmpty(expenseText) && !".".equals(expenseText) ? Double.valueOf(expenseText) : 0));
                    balance.setDate(new Date());
                    if (balance.getId() != null || balance.getSavings() != 0 || balance.getExpense() != 0) {
                        balances.add(balance);
                    }
                }
                // With nothing to write, the screen closes at once.
                if (balances.isEmpty()) {
                    onBackPressed();
                } else {
                    // The copy tracks which writes are still pending. The callback removes each
                    // finished entry and closes the screen when the copy is empty.
                    final List<Balance> finalBalances = new ArrayList<>(balances);
                    // Each balance is emitted on a computation thread and handed to
                    // DatabaseManager; the subscription ends if the activity is destroyed first.
                    rx.Observable.from(balances).subscribeOn(Schedulers.computation())
                            .observeOn(Schedulers.computation())
                            .compose(bindUntilEvent(ActivityEvent.DESTROY))
                            .subscribe(new rx.functions.Action1<Balance>() {
                                @Override
                                public void call(final Balance entry) {
                                    DatabaseManager.queryFromActivity(ResetBalancesActivity.this,
                                            Balance.class,
                                            new DatabaseManager.DaoFunction<BalanceDao, Balance>() {
                                                @Override
                                                public Balance apply(BalanceDao entryDao) {
                                                    // Zero savings and zero expense mean this currency
                                                    // was cleared, so its record is removed. An entry
                                                    // only reaches here with both amounts zero if it has
                                                    // an ID, because untagged zero rows were filtered
                                                    // out above.
                                                    if (entry.getSavings() == 0 && entry.getExpense() == 0) {
                                                        entryDao.delete(entry);
                                                    } else {
                                                        // insertOrReplace returns the row ID. Setting it on
                                                        // the entry gives a newly inserted record its ID.
                                                        entry.setId(entryDao.insertOrReplace(entry));
                                                    }
                                                    return entry;
                                                }
                                            },
                                            new DatabaseManager.ResultCallback<Balance>() {
                                                @Override
                                                public void onResult(Balance entry) {
                                                    finalBalances.remove(entry);
                                                    // Only the write that finishes last posts its entry
                                                    // on the EventBus and closes the screen, so one save
                                                    // produces one event.
                                                    if (finalBalances.isEmpty()) {
                                                        EventBus.getInstance().post(entry);
                                                        onBackPressed();
                                                    }
                                                }
                                            });
                                }
                            });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills the fixed main row. The total field shows savings plus expense only when both are
     * known, and the savings and expense fields are each filled when present. With both values
     * null, as when no balance is stored, all three fields stay empty.
     */
    private void setupMainCurrencyRow(final String currencyCode, Long id, Double savings, Double expense) {
        // Must come before any extra row so the main row's code stays first in currencyCodes.
        currencyCodes.add(currencyCode);
        // A null id leaves the tag unset, which marks the row as new for saveBalances.
        if (id != null) {
            mCurrencyItemView.setTag(id);
        }
        final TextView nameView = ButterKnife.findById(mCurrencyItemView, R.id.text);
        final EditText amountView = ButterKnife.findById(mCurrencyItemView, R.id.edit_text);
        nameView.setText(currencyCode);
        amountView.requestFocus();
        if (savings != null && expense != null) {
            // Adding through BigDecimal values built from the decimal strings keeps the sum exact
            // to those strings. Example: 0.1 and 0.2 give 0.3, which is then formatted to two
            // places as "0.30".
            Double total = new BigDecimal(String.valueOf(savings)).add(new BigDecimal(String.valueOf(expense))).doubleValue();
            amountView.setText(String.format(Locale.ENGLISH, "%.2f", total));
            amountView.setSelection(amountView.getText().length());
        }
        // Tapping the currency name marks this label as pending, so the picker's result renames
        // this row.
        bindThrottledClicks(nameView, new rx.functions.Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                pendingCurrencyView = nameView;
                startActivityForResultAnimated(new Intent(getApplicationContext(), ChooseCurrencyActivity.class), 0);
            }
        });
        final ImageView calculatorImageView = ButterKnife.findById(mCurrencyItemView, R.id.image);
        // The calculator click is bound inside the Runnable passed to loadTintedImage, after the
        // tinted icon is requested.
        loadTintedImage(calculatorImageView,
                R.drawable.ic_calculator, R.color.secondary_text_default_material_light,
                new Runnable() {
                    @Override
                    public void run() {
                        bindThrottledClicks(calculatorImageView, new rx.functions.Action1<Void>() {
                            @Override
                            public void call(Void aVoid) {
                                pendingAmountField = amountView;
                                // Request code 1 routes the returned amount into this row's total
                                // field through pendingAmountField.
                                startActivityForResult(new Intent(ResetBalancesActivity.this, CalculatorActivity.class), 1);
                            }
                        });
                    }
                }
        );
        // setup savings item
        TextView savingsAccountNameView = ButterKnife.findById(mSavingsAccountItemView, R.id.text);
        EditText savingsAccountAmountView = ButterKnife.findById(mSavingsAccountItemView, R.id.edit_text);
        savingsAccountNameView.setText(R.string.reset_balances_to_savings_account);
        savingsAccountAmountView.setHint(R.string.hint_savings_account_money);
        if (savings != null) {
            // Locale.ENGLISH forces a dot as the decimal separator, which the parsing in
            // bindAmountFields and saveBalances expects.
            savingsAccountAmountView.setText(String.format(Locale.ENGLISH, "%.2f", savings));
            savingsAccountAmountView.setSelection(savingsAccountAmountView.getText().length());
        }
        // setup expense item
        TextView expenseAccountNameView = ButterKnife.findById(mExpenseAccountItemView, R.id.text);
        EditText expenseAccountAmountView = ButterKnife.findById(mExpenseAccountItemView, R.id.edit_text);
        expenseAccountNameView.setText(R.string.reset_balances_to_expense_account);
        expenseAccountAmountView.setHint(R.string.hint_expense_account_money);
        if (expense != null) {
            expenseAccountAmountView.setText(String.format(Locale.ENGLISH, "%.2f", expense));
            expenseAccountAmountView.setSelection(expenseAccountAmountView.getText().length());
        }
        // Links the three fields so later edits keep savings plus expense in step with the total.
        bindAmountFields(amountView, savingsAccountAmountView, expenseAccountAmountView);
    }

    /**
     * Builds a row like the main one from list_item_11, appends it to the extra container, and
     * appends its code to currencyCodes. A row with no amounts, as when added from the picker,
     * gets a simulated tap after the long animation time so its amount field takes focus.
     */
    private void addExtraCurrencyRow(String currencyCode, Long id, Double savings, Double expense) {
        currencyCodes.add(currencyCode);
        // With attachToRoot set to false, the row gets the container's layout params but is only
        // added by addView at the end, once it is fully set up.
        ViewGroup rowView = (ViewGroup) getLayoutInflater().inflate(R.layout.list_item_11,
                mExtraCurrencyLayoutView, false);
        if (id != null) {
            rowView.setTag(id);
        }
        final View currencyItemView = ButterKnife.findById(rowView, R.id.item_1);
        final TextView nameView = ButterKnife.findById(currencyItemView, R.id.text);
        final EditText amountView = ButterKnife.findById(currencyItemView, R.id.edit_text);
        nameView.setText(currencyCode);
        amountView.requestFocus();
        if (savings != null && expense != null) {
            // Same exact decimal sum as in the main row, formatted to two places.
            Double total = new BigDecimal(String.valueOf(savings)).add(new BigDecimal(String.valueOf(expense))).doubleValue();
            amountView.setText(String.format(Locale.ENGLISH, "%.2f", total));
            amountView.setSelection(amountView.getText().length());
        } else {
            // simulate a tap so the new amount field gets focus and the keyboard
            amountView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A DOWN event followed by an UP event at (0, 0) acts as a tap on the field.
                    amountView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    amountView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }
            }, getResources().getInteger(android.R.integer.config_longAnimTime));
        }
        bindThrottledClicks(nameView, new rx.functions.Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                // Marks this row's label as pending so the currency picker renames this row rather
                // than adding a new one.
                pendingCurrencyView = nameView;
                startActivityForResultAnimated(new Intent(getApplicationContext(), ChooseCurrencyActivity.class), 0);
            }
        });
        final ImageView calculatorImageView = ButterKnife.findById(currencyItemView, R.id.image);
        loadTintedImage(calculatorImageView,
                R.drawable.ic_calculator, R.color.secondary_text_default_material_light,
                new Runnable() {
                    @Override
                    public void run() {
                        bindThrottledClicks(calculatorImageView, new rx.functions.Action1<Void>() {
                            @Override
                            public void call(Void aVoid) {
                                pendingAmountField = amountView;
                                // Request code 1 routes the calculator result into this row's
                                // total field.
                                startActivityForResult(new Intent(ResetBalancesActivity.this, CalculatorActivity.class), 1);
                            }
                        });
                    }
                }
        );
        // setup savings item
        View savingsAccountItemView = ButterKnife.findById(rowView, R.id.item_2);
        TextView savingsAccountNameView = ButterKnife.findById(savingsAccountItemView, R.id.text);
        EditText savingsAccountAmountView = ButterKnife.findById(savingsAccountItemView, R.id.edit_text);
        savingsAccountNameView.setText(R.string.reset_balances_to_savings_account);
        savingsAccountAmountView.setHint(R.string.hint_savings_account_money);
        if (savings != null) {
            savingsAccountAmountView.setText(String.format(Locale.ENGLISH, "%.2f", savings));
            savingsAccountAmountView.setSelection(savingsAccountAmountView.getText().length());
        }
        // setup expense item
        View expenseAccountItemView = ButterKnife.findById(rowView, R.id.item_3);
        TextView expenseAccountNameView = ButterKnife.findById(expenseAccountItemView, R.id.text);
        EditText expenseAccountAmountView = ButterKnife.findById(expenseAccountItemView, R.id.edit_text);
        expenseAccountNameView.setText(R.string.reset_balances_to_expense_account);
        expenseAccountAmountView.setHint(R.string.hint_expense_account_money);
        if (expense != null) {
            expenseAccountAmountView.setText(String.format(Locale.ENGLISH, "%.2f", expense));
            expenseAccountAmountView.setSelection(expenseAccountAmountView.getText().length());
        }
        bindAmountFields(amountView, savingsAccountAmountView, expenseAccountAmountView);
        // Rows are appended, so the display order matches the order in which codes were added to
        // currencyCodes.
        mExtraCurrencyLayoutView.addView(rowView);
        mExtraCurrencyLayoutView.setVisibility(View.VISIBLE);
    }

    // Keeps savings + expense equal to the total amount; a tag marks a change made here, not by the user.
    private void bindAmountFields(final EditText amountView, final EditText savingsAccountAmountView, final EditText expenseAccountAmountView) {
        // When the total changes and is empty, both parts are cleared. Otherwise savings is
        // recomputed as total minus expense; if expense now exceeds the total, savings takes the
        // whole total text and expense is cleared. Example: total 100 and expense 30 give savings
        // "70.00"; total 20 and expense 30 give savings "20" and an empty expense.
        bindTextChanges(amountView, new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {
            @Override
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent) {
                String amountText = amountView.getText().toString();
                if (TextUtils.isEmpty(amountText)) {
                    savingsAccountAmountView.setText(null);
                    expenseAccountAmountView.setText(null);
                    // The tags make the savings and expense listeners skip the change made here
                    // instead of rebalancing again.
                    savingsAccountAmountView.setTag(new Object());
                    expenseAccountAmountView.setTag(new Object());
                } else {
                    String expenseText = expenseAccountAmountView.getText().toString();
                    // A lone "." typed so far is read as 0.
                    double totalAmount = Double.parseDouble(amountText.equals(".") ? "0" : amountText);
                    double expenseAmount = Double.parseDouble(TextUtils.isEmpty(expenseText) || expenseText.equals(".") ? "0" : expenseText);
                    if (expenseAmount > totalAmount) {
                        savingsAccountAmountView.setText(amountText);
                        expenseAccountAmountView.setText(null);
                        savingsAccountAmountView.setTag(new Object());
                        expenseAccountAmountView.setTag(new Object());
                    } else {
                        // Subtracting through BigDecimal avoids binary rounding in the remainder
                        // before it is formatted.
                        BigDecimal total = new BigDecimal(String.valueOf(totalAmount));
                        BigDecimal expense = new BigDecimal(String.valueOf(expenseAmount));
                        double remainder = total.subtract(expense).doubleValue();
                        savingsAccountAmountView.setText(String.format(Locale.ENGLISH, "%.2f", remainder));
                        savingsAccountAmountView.setTag(new Object());
                    }
                }
            }
        });
        // When the user changes savings (no tag), expense becomes total minus savings, and is left
        // empty when that is 0. Savings above the total is cut back to the total and expense is
        // cleared. Example: total 100 and savings 40 give expense "60.00"; savings 120 is reset to
        // "100.00".
        bindTextChanges(savingsAccountAmountView, new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {
            @Override
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent) {
                // A non-null tag marks a change made by another listener, so no rebalance is done
                // for it.
                if (savingsAccountAmountView.getTag() == null) {
                    String amountText = amountView.getText().toString();
                    if (TextUtils.isEmpty(amountText)) {
                        savingsAccountAmountView.setText(null);
                        expenseAccountAmountView.setText(null);
                        savingsAccountAmountView.setTag(new Object());
                        expenseAccountAmountView.setTag(new Object());
                    } else {
                        String savingsText = savingsAccountAmountView.getText().toString();
                        double totalAmount = Double.parseDouble(amountText.equals(".") ? "0" : amountText);
                        double savingsAmount = Double.parseDouble(TextUtils.isEmpty(savingsText) || savingsText.equals(".") ? "0" : savingsText);
                        if (savingsAmount > totalAmount) {
                            savingsAccountAmountView.setText(String.format(Locale.ENGLISH, "%.2f", totalAmount));
                            expenseAccountAmountView.setText(null);
                        } else {
                            BigDecimal total = new BigDecimal(String.valueOf(totalAmount));
                            BigDecimal savings = new BigDecimal(String.valueOf(savingsAmount));
                            double remainder = total.subtract(savings).doubleValue();
                            expenseAccountAmountView.setText(remainder == 0 ? null : String.format(Locale.ENGLISH, "%.2f", remainder));
                        }
                        // Both cursors are moved to the end so typing continues after the
                        // refreshed text.
                        expenseAccountAmountView.setSelection(expenseAccountAmountView.getText().length());
                        savingsAccountAmountView.setSelection(savingsAccountAmountView.getText().length());
                        // Expense is tagged so that its own listener skips the change made here.
                        expenseAccountAmountView.setTag(new Object());
                    }
                } else {
                    // Clearing the tag lets the next user edit through.
                    savingsAccountAmountView.setTag(null);
                }
            }
        });
        // Mirror of the savings listener with the roles swapped: savings becomes total minus
        // expense, and an expense above the total is cut back to the total. Example: total 50 and
        // expense 12.5 give savings "37.50".
        bindTextChanges(expenseAccountAmountView, new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {
            @Override
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent) {
                if (expenseAccountAmountView.getTag() == null) {
                    String amountText = amountView.getText().toString();
                    if (TextUtils.isEmpty(amountText)) {
                        savingsAccountAmountView.setText(null);
                        expenseAccountAmountView.setText(null);
                        savingsAccountAmountView.setTag(new Object());
                        expenseAccountAmountView.setTag(new Object());
                    } else {
                        String expenseText = expenseAccountAmountView.getText().toString();
                        double totalAmount = Double.parseDouble(amountText.equals(".") ? "0" : amountText);
                        double expenseAmount = Double.parseDouble(TextUtils.isEmpty(expenseText) || expenseText.equals(".") ? "0" : expenseText);
                        if (expenseAmount > totalAmount) {
                            expenseAccountAmountView.setText(String.format(Locale.ENGLISH, "%.2f", totalAmount));
                            savingsAccountAmountView.setText(null);
                        } else {
                            BigDecimal total = new BigDecimal(String.valueOf(totalAmount));
                            BigDecimal expense = new BigDecimal(String.valueOf(expenseAmount));
                            double remainder = total.subtract(expense).doubleValue();
                            savingsAccountAmountView.setText(remainder == 0 ? null : String.format(Locale.ENGLISH, "%.2f", remainder));
                        }
                        expenseAccountAmountView.setSelection(expenseAccountAmountView.getText().length());
                        savingsAccountAmountView.setSelection(savingsAccountAmountView.getText().length());
                        // Savings is tagged so that its listener skips the change made here.
                        savingsAccountAmountView.setTag(new Object());
                    }
                } else {
                    // The change came from another listener; clearing the tag lets the next user
                    // edit through.
                    expenseAccountAmountView.setTag(null);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_balances);
        setupToolbar(R.id.reset_balances_toolbar, true);
        // Binds the annotated fields before any row setup touches them.
        ButterKnife.bind(this);
        // Both row builders append to currencyCodes, so the list must exist before any row is set
        // up.
        currencyCodes = new ArrayList<>();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates R.menu.save; saveBalances acts only on action_save.
        getMenuInflater().inflate(R.menu.save, menu);
        return super.onCreateOptionsMenu(menu);
    }
}

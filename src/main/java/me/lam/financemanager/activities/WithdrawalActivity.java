/*
 * Records a withdrawal from an account: the user enters a total, picks a currency and a day, and
 * splits the total between savings and expense fields that keep each other in step, then Save
 * inserts a new Balance row and posts it on the event bus. onCreate requires a Balance in the
 * Intent, and initViews wires the views, click streams and text-change streams. The selected day
 * lives as epoch millis in the day switcher's tag, read by handleViewClick and saveWithdrawal and
 * written by updateDate. The three amount fields coordinate through view tags used as one-shot
 * flags that make a field's listener skip one event. saveWithdrawal checks the split before any
 * database call.
 */
package me.lam.financemanager.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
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

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import rx.functions.Action1;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import me.lam.financemanager.R;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.daos.BalanceDao;
import me.lam.financemanager.daos.Currency;
import me.lam.financemanager.fragments.MessageDialogFragment;
import me.lam.financemanager.utils.DatabaseManager;
import me.lam.financemanager.utils.EventBus;

/**
 * Implements the date picker callback so the dialog opened from handleViewClick reports the chosen
 * day to onDateSet.
 */
public class WithdrawalActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {

    @Bind(R.id.withdrawal_layout)
    View mWithdrawalItemView;

    @Bind(R.id.text)
    TextView mCurrencyCodeTextView;

    @Bind(R.id.edit_text)
    EditText mMoneyEditText;

    @Bind(R.id.image)
    ImageView mCalculatorImageView;

    @Bind(R.id.withdrawal_tips_text_1)
    TextView mTips1TextView;

    @Bind(R.id.withdrawal_tips_text_2)
    TextView mTips2TextView;

    @Bind(R.id.withdrawal_previous_day_image_view)
    ImageView mPreviousDayImageView;

    @Bind(R.id.withdrawal_next_day_image_view)
    ImageView mNextDayImageView;

    /**
     * Its tag holds the selected day as a Long of epoch millis set by updateDate; every reader
     * treats a null tag as the current time.
     */
    @Bind(R.id.withdrawal_day_text_view)
    TextSwitcher mWithdrawalDayTextView;

    @Bind(R.id.allocate_to_text)
    TextView mAllocateToTextView;

    /**
     * Included row whose inner R.id.text label and R.id.edit_text field are looked up in
     * initViews; the expense row below is handled the same way.
     */
    @Bind(R.id.allocate_income_savings_account_money_item)
    View mSavingsAccountMoneyItem;

    @Bind(R.id.allocate_income_expense_account_money_item)
    View mExpenseAccountMoneyItem;

    @Bind(R.id.withdrawal_tips_text_caption_layout)
    View mWithdrawalTipsTextCaptionLayoutView;


    /**
     * Account record passed in through the Intent; it seeds the currency and title, and its
     * account name is copied into the saved row.
     */
    private Balance balance;
    /**
     * Edit fields inside the two allocation rows, assigned in initViews; a non-null tag on either
     * makes its text listener skip the next event and clear the tag.
     */
    private EditText savingsEditText, expenseEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawal);
        setupToolbar(R.id.withdrawal_toolbar, true);
        // Binding has to follow setContentView so the annotated views already exist in the
        // hierarchy.
        ButterKnife.bind(this);

        // The extra is keyed by the Balance class name; a missing balance, or one failing
        // isUnhiddenSavingsWithAccount, ends creation with a RuntimeException.
        balance = (Balance) getIntent().getSerializableExtra(Balance.class.getName());
        if (balance == null || !balance.isUnhiddenSavingsWithAccount()) throw new RuntimeException();
        setTitle(balance.getAccount() + " " + getString(R.string.title_withdrawal));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //MenuItem 保存的视图状态
        menu.findItem(R.id.action_save).setVisible(
                !TextUtils.isEmpty(mMoneyEditText.getText()) &&
                        !".".equals(mMoneyEditText.getText().toString()) &&
                        Double.parseDouble(mMoneyEditText.getText().toString()) > 0);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        // Starts with the account's currency; choosing another currency replaces this text, and
        // saveWithdrawal reads whatever it shows.
        mCurrencyCodeTextView.setText(balance.getCurrencyCode());
        mMoneyEditText.requestFocus();
        mTips1TextView.setText(getString(R.string.withdrawal_tips_1, balance.getAccount()));
        mTips2TextView.setText(R.string.withdrawal_tips_2);

        // The factory must be set before updateDate's first setText, because TextSwitcher builds
        // its two child text views from it.
        mWithdrawalDayTextView.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                return getLayoutInflater().inflate(R.layout.text_view, mWithdrawalDayTextView, false);
            }
        });
        // With the tag still null, this stores the current time as the selected day.
        updateDate(System.currentTimeMillis());

        mCalculatorImageView.setVisibility(View.GONE);

        mAllocateToTextView.setText(R.string.allocate_to);

        ((TextView) ButterKnife.findById(mSavingsAccountMoneyItem, R.id.text)).setText(R.string.savings_account);
        ((TextView) ButterKnife.findById(mExpenseAccountMoneyItem, R.id.text)).setText(R.string.expense_account);

        // The rows reuse the ids R.id.text and R.id.edit_text, so the lookup is scoped to each row
        // view to avoid hitting the top-level fields with the same ids.
        savingsEditText = ButterKnife.findById(mSavingsAccountMoneyItem, R.id.edit_text);
        savingsEditText.setHint(R.string.hint_savings_account_money);
        expenseEditText = ButterKnife.findById(mExpenseAccountMoneyItem, R.id.edit_text);
        expenseEditText.setHint(R.string.hint_expense_account_money);

        // Runs after both row fields are found, since the listeners capture these three EditText
        // references.
        linkAmountFields(mMoneyEditText, savingsEditText, expenseEditText);

        // The arrow's click binding is made inside the Runnable handed to loadTintedImage rather
        // than directly here.
        loadTintedImage(mPreviousDayImageView, R.drawable.ic_left, R.color.secondary_text_default_material_light,
                new Runnable() {
                    @Override
                    public void run() {
                        bindClicks(mPreviousDayImageView, new Action1<Void>() {
                            @Override
                            public void call(Void input) {
                                handleViewClick(mPreviousDayImageView);
                            }
                        });
                    }
                }
        );
        loadTintedImage(mNextDayImageView, R.drawable.ic_right, R.color.secondary_text_default_material_light,
                new Runnable() {
                    @Override
                    public void run() {
                        bindClicks(mNextDayImageView, new Action1<Void>() {
                            @Override
                            public void call(Void input) {
                                handleViewClick(mNextDayImageView);
                            }
                        });
                    }
                }
        );

        // The currency view goes through handleViewClick too, which dispatches by view id.
        bindThrottledClicks(mCurrencyCodeTextView, new Action1<Void>() {
            @Override
            public void call(Void input) {
                handleViewClick(mCurrencyCodeTextView);
            }
        });

        // Throttled like the currency view, so rapid taps on the day open the picker once.
        bindThrottledClicks(mWithdrawalDayTextView, new Action1<Void>() {
            @Override
            public void call(Void input) {
                handleViewClick(mWithdrawalDayTextView);
            }
        });

        // Toolbar menu clicks go to handleMenuItem, which acts only on action_save.
        bindMenuItemClicks((Toolbar) ButterKnife.findById(this, R.id.withdrawal_toolbar), new Action1<MenuItem>() {
            @Override
            public void call(MenuItem item) {
                handleMenuItem(item);
            }
        });

        // This is a second listener on the total; linkAmountFields registers another one that
        // recomputes the split.
        bindTextChanges(mMoneyEditText, new Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {
            @Override
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent input) {
                supportInvalidateOptionsMenu();
            }
        });

        // The withdrawal sections are made visible only after all views and listeners are set up.
        mWithdrawalTipsTextCaptionLayoutView.setVisibility(View.VISIBLE);
        mWithdrawalItemView.setVisibility(View.VISIBLE);
    }

    /**
     * An empty total counts as 0 and brings up a prompt; any other total goes to saveWithdrawal,
     * which performs the full split and sign checks.
     */
    private void handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                double amount = TextUtils.isEmpty(mMoneyEditText.getText()) ? 0 : Double.parseDouble(mMoneyEditText.getText().toString());
                if (amount == 0) {
                    showMessageDialog(R.string.please_enter_the_amount);
                } else {
                    saveWithdrawal();
                }
                break;
        }
    }

    /**
     * Each date branch starts from the tagged day, or now if none. Example: Previous on January 1
     * gives December 31 of the prior year, because Calendar.add carries into the year field.
     */
    private void handleViewClick(View view) {
        Calendar calendar = Calendar.getInstance();
        switch (view.getId()) {
            case R.id.withdrawal_previous_day_image_view:
                calendar.setTimeInMillis(mWithdrawalDayTextView.getTag() == null
                        ? System.currentTimeMillis()
                        : Long.parseLong(mWithdrawalDayTextView.getTag().toString()));
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                updateDate(calendar.getTimeInMillis());
                break;
            case R.id.withdrawal_next_day_image_view:
                calendar.setTimeInMillis(mWithdrawalDayTextView.getTag() == null
                        ? System.currentTimeMillis()
                        : Long.parseLong(mWithdrawalDayTextView.getTag().toString()));
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                updateDate(calendar.getTimeInMillis());
                break;
            // Opens the picker on the current day; Calendar.MONTH is zero-based, matching the
            // month onDateSet receives back.
            case R.id.withdrawal_day_text_view:
                calendar.setTimeInMillis(mWithdrawalDayTextView.getTag() == null
                        ? System.currentTimeMillis()
                        : Long.parseLong(mWithdrawalDayTextView.getTag().toString()));
                //对话框，是可以选择年月日build好的
                DatePickerDialog
                        .newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                        .show(getFragmentManager(), DatePickerDialog.class.getName());
                break;
            // R.id.text is the currency code view; request code 0 is the one onActivityResult
            // checks for.
            case R.id.text:
                startActivityForResultAnimated(new Intent(getApplicationContext(), ChooseCurrencyActivity.class), 0);
                break;
        }
    }

    /**
     * Keeps total = savings + expense across three fields. A total edit recomputes savings from
     * the current expense, a savings edit recomputes expense, and an expense edit recomputes
     * savings. Results are formatted to two places with Locale.ENGLISH, so the decimal separator
     * stays "." and parseDouble can read them back (a German locale would write "60,00").
     */
    private void linkAmountFields(final EditText moneyEditText, final EditText savingsEditText,
                                  final EditText expenseEditText) {
        bindTextChanges(moneyEditText, new Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {
            @Override
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent) {
                String moneyValue = moneyEditText.getText().toString();
                // An empty total clears both parts and flags both fields so their listeners skip
                // the next event.
                if (TextUtils.isEmpty(moneyValue)) {
                    savingsEditText.setText(null);
                    expenseEditText.setText(null);
                    savingsEditText.setTag(new Object());
                    expenseEditText.setTag(new Object());
                } else {
                    String expenseValue = expenseEditText.getText().toString();

                    // A lone "." typed as the start of a number counts as 0 instead of failing
                    // parseDouble.
                    double moneyAmount = Double.parseDouble(moneyValue.equals(".") ? "0" : moneyValue);
                    double expenseAmount = Double.parseDouble(TextUtils.isEmpty(expenseValue) || expenseValue.equals(".")
                            ? "0" : expenseValue);
                    // Expense larger than the total, e.g. total 100 and expense 150: savings takes
                    // the total as typed ("100") and expense is cleared.
                    if (expenseAmount > moneyAmount) {
                        savingsEditText.setText(moneyValue);
                        expenseEditText.setText(null);
                        savingsEditText.setTag(new Object());
                        expenseEditText.setTag(new Object());
                    } else {
                        // Subtracting via BigDecimal of the double's string avoids binary error:
                        // 0.3 - 0.1 as doubles is 0.19999999999999998, but here it is exactly 0.2.
                        // Example: total 100, expense 40 gives savings "60.00".
                        BigDecimal moneyBigDecimal = new BigDecimal(String.valueOf(moneyAmount));
                        BigDecimal expenseBigDecimal = new BigDecimal(String.valueOf(expenseAmount));
                        double savingsAmount = moneyBigDecimal.subtract(expenseBigDecimal).doubleValue();

                        savingsEditText.setText(String.format(Locale.ENGLISH, "%.02f", savingsAmount));
                        savingsEditText.setTag(new Object());
                    }
                }
            }
        });

        bindTextChanges(savingsEditText, new Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {
            @Override
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent) {
                // Acts only when the flag is clear; a non-null tag means the event is skipped and
                // the flag is consumed in the else branch.
                if (savingsEditText.getTag() == null) {
                    String moneyValue = moneyEditText.getText().toString();
                    if (TextUtils.isEmpty(moneyValue)) {
                        savingsEditText.setText(null);
                        expenseEditText.setText(null);
                        savingsEditText.setTag(new Object());
                        expenseEditText.setTag(new Object());
                    } else {
                        String savingsValue = savingsEditText.getText().toString();
                        moneyValue = moneyValue.equals(".") ? "0" : moneyValue;

                        double moneyAmount = Double.parseDouble(moneyValue);
                        double savingsAmount = Double.parseDouble(TextUtils.isEmpty(savingsValue) || savingsValue.equals(".")
                                ? "0" : savingsValue);
                        // Example: total 50 and savings 80 set savings back to "50" and clear
                        // expense.
                        if (savingsAmount > moneyAmount) {
                            // Capped at the total as typed: rounded to two places it could exceed it.
                            savingsEditText.setText(moneyValue);
                            expenseEditText.setText(null);
                        } else {
                            BigDecimal moneyBigDecimal = new BigDecimal(String.valueOf(moneyAmount));
                            BigDecimal savingsBigDecimal = new BigDecimal(String.valueOf(savingsAmount));
                            double expenseAmount = moneyBigDecimal.subtract(savingsBigDecimal).doubleValue();

                            // A zero remainder leaves expense blank rather than "0.00"; e.g. total
                            // 100 and savings 100 empty the expense field.
                            expenseEditText.setText(expenseAmount == 0 ? null : String.format(Locale.ENGLISH, "%.02f", expenseAmount));
                        }
                        // Programmatic setText can move the caret, so both carets are put back at
                        // the end of their text.
                        expenseEditText.setSelection(expenseEditText.getText().length());
                        savingsEditText.setSelection(savingsEditText.getText().length());

                        // Flags expense so its listener skips the event caused by this write
                        // instead of recomputing savings in return.
                        expenseEditText.setTag(new Object());
                    }
                } else {
                    // Consumes the one-shot flag, so the following edit to this field is handled
                    // normally.
                    savingsEditText.setTag(null);
                }
            }
        });

        // Mirrors the savings listener with the roles swapped: expense edits drive savings, and
        // the flag on expense is checked and consumed.
        bindTextChanges(expenseEditText, new Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {
            @Override
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent) {
                if (expenseEditText.getTag() == null) {
                    String moneyValue = moneyEditText.getText().toString();
                    if (TextUtils.isEmpty(moneyValue)) {
                        savingsEditText.setText(null);
                        expenseEditText.setText(null);
                        savingsEditText.setTag(new Object());
                        expenseEditText.setTag(new Object());
                    } else {
                        String expenseValue = expenseEditText.getText().toString();
                        moneyValue = moneyValue.equals(".") ? "0" : moneyValue;

                        double moneyAmount = Double.parseDouble(moneyValue);
                        double expenseAmount = Double.parseDouble(TextUtils.isEmpty(expenseValue) || expenseValue.equals(".")
                                ? "0" : expenseValue);
                        // Example: total 20 and expense 25 set expense to "20" and clear savings.
                        if (expenseAmount > moneyAmount) {
                            expenseEditText.setText(moneyValue);
                            savingsEditText.setText(null);
                        } else {
                            BigDecimal moneyBigDecimal = new BigDecimal(String.valueOf(moneyAmount));
                            BigDecimal expenseBigDecimal = new BigDecimal(String.valueOf(expenseAmount));
                            double savingsAmount = moneyBigDecimal.subtract(expenseBigDecimal).doubleValue();

                            // Example: total 100 and expense 100 give a zero remainder, so savings
                            // is left blank.
                            savingsEditText.setText(savingsAmount == 0 ? null : String.format(Locale.ENGLISH, "%.02f", savingsAmount));
                        }
                        expenseEditText.setSelection(expenseEditText.getText().length());
                        savingsEditText.setSelection(savingsEditText.getText().length());

                        // Flags savings so the write above does not set off its listener's
                        // recalculation of expense.
                        savingsEditText.setTag(new Object());
                    }
                } else {
                    // Consumes the flag so the next user edit to expense is processed.
                    expenseEditText.setTag(null);
                }
            }
        });
    }

    /**
     * Only year, month and day are replaced, so the stored value keeps the current time of day;
     * the month arrives in the same zero-based form handleViewClick passed to newInstance.
     */
    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        updateDate(calendar.getTimeInMillis());
    }

    /**
     * Request code 0 comes from the currency click; on RESULT_OK, the returned Currency, keyed by
     * its class name, replaces the code shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Currency currency = (Currency) data.getSerializableExtra(Currency.class.getName());
            mCurrencyCodeTextView.setText(currency.getCode());
        }
    }

    /**
     * Chooses the slide direction by comparing the new day with the tagged one: later slides in
     * from the right, earlier from the left, and equal fades. The tag is then stored as a boxed
     * Long, whose toString round-trips through Long.parseLong in every reader.
     */
    private void updateDate(long newValue) {
        long oldValue = mWithdrawalDayTextView.getTag() == null
                ? System.currentTimeMillis()
                : Long.parseLong(mWithdrawalDayTextView.getTag().toString());

        if (oldValue < newValue) {
            mWithdrawalDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.m_slide_in_right));
            mWithdrawalDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.m_slide_out_left));
        } else if (oldValue == newValue) {
            mWithdrawalDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            mWithdrawalDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        } else {
            mWithdrawalDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
            mWithdrawalDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
        }

        // Any moment on today is replaced by the current time, so stepping forward a day and back
        // again stores the clock time, not the earlier millis.
        if (DateUtils.isToday(newValue)) {
            newValue = System.currentTimeMillis();
        }
        mWithdrawalDayTextView.setTag(newValue);
        mWithdrawalDayTextView.setText(formatRelativeDate(newValue));
    }

    /**
     * Packs the dialog title and the message into one String[] argument, keyed by the String[]
     * class name.
     */
    private void showMessageDialog(int messageId) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(String[].class.getName(),
                new String[]{getString(R.string.title_withdrawal), getString(messageId)});

        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setArguments(arguments);
        messageDialogFragment.show(getSupportFragmentManager(), MessageDialogFragment.class.getName());
    }

    /**
     * Reads the currency, both parts, the total and the day from the views; an empty or lone "."
     * part counts as 0. The date comes from the day switcher's tag, which updateDate sets.
     */
    private void saveWithdrawal() {
        final String currencyCode = mCurrencyCodeTextView.getText().toString();

        final String savingsText = savingsEditText.getText().toString();
        final String expenseText = expenseEditText.getText().toString();
        final double savingsAmount = !TextUtils.isEmpty(savingsText) && !".".equals(savingsText)
                ? Double.parseDouble(savingsText)
                : 0;
        final double expenseAmount = !TextUtils.isEmpty(expenseText) && !".".equals(expenseText)
                ? Double.parseDouble(expenseText)
                : 0;
        final double amount = !TextUtils.isEmpty(mMoneyEditText.getText()) && !".".equals(mMoneyEditText.getText().toString())
                ? Double.parseDouble(mMoneyEditText.getText().toString())
                : 0;
        final Date date = new Date(Long.parseLong(mWithdrawalDayTextView.getTag().toString()));

        // The allocated sum is built from the part texts themselves with BigDecimal, so values
        // such as "60.00" and "40" add exactly before the comparison.
        BigDecimal allocatedAmount = new BigDecimal(TextUtils.isEmpty(savingsText) || ".".equals(savingsText) ? "0" : savingsText)
                .add(new BigDecimal(TextUtils.isEmpty(expenseText) || ".".equals(expenseText) ? "0" : expenseText));
        // Invariant before saving: savings plus expense must equal the total exactly as doubles,
        // the total must be above 0, and both parts must be 0 or more. Otherwise it is asked again. For
        // example, 60.00 + 40 = 100.00 matches a total of 100. Because the checks use !(x > 0) and
        // !(x >= 0), NaN also fails them.
        if (allocatedAmount.doubleValue() != Math.abs(amount) || !(amount > 0) || !(savingsAmount >= 0) || !(expenseAmount >= 0)) {
            // On a failed check, nothing is written and the screen stays open for correction.
            showMessageDialog(R.string.split_must_add_up);
            return;
        }

        // The insert runs inside the DaoFunction given to DatabaseManager.queryFromActivity, and
        // its result arrives in the ResultCallback below.
        DatabaseManager.queryFromActivity(this, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, Balance>() {
            @Override
            public Balance apply(BalanceDao balanceDao) {
                //一条余额记录
                Balance balance = new Balance();
                // The local named balance shadows the field, so the account name is taken from the
                // field through WithdrawalActivity.this.
                balance.setAccount(WithdrawalActivity.this.balance.getAccount());
                balance.setSavings(savingsAmount);
                balance.setExpense(expenseAmount);
                balance.setCurrencyCode(currencyCode);
                balance.setDate(date);
                // The DAO insert returns the new row id, stored back so the object passed to the
                // callback carries it.
                balance.setId(balanceDao.insert(balance));
                return balance;
            }
        }, new DatabaseManager.ResultCallback<Balance>() {
            @Override
            public void onResult(Balance balance) {
                // Only a non-null result is posted on the event bus and closes the screen;
                // otherwise the user stays here.
                if (balance != null) {
                    //发布事件
                    EventBus.getInstance().post(balance);
                    onBackPressed();
                }
            }
        });
    }
}

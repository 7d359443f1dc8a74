/*
 * Edits one recorded withdrawal, a Balance passed in the intent whose amount is split between a
 * savings row and an expense row, or deletes it. When the query in initViews returns, the form is
 * filled from that balance and every listener is wired. The total and the two split rows then keep
 * each other consistent through text-change listeners that use view tags as markers. Save checks
 * that the rows add up to the total before it updates the balance. Undo asks for confirmation and
 * then deletes it. Both paths post the balance on the EventBus and leave the screen.
 */
package me.lam.financemanager.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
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

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.math.BigDecimal;
import java.util.Calendar;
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
 * Acts as its own date-picker listener and as the confirm callback for the undo dialog, so both
 * dialogs call straight back into this instance.
 */
public class EditWithdrawalActivity extends BaseActivity
        implements DatePickerDialog.OnDateSetListener, ConfirmDialogFragment.ConfirmCallback
{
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
    @Bind(R.id.withdrawal_previous_day_image_view)
    ImageView mPreviousDayImageView;
    @Bind(R.id.withdrawal_next_day_image_view)
    ImageView mNextDayImageView;
    /**
     * The switcher's tag holds the chosen day as epoch milliseconds. Until updateDay first runs it
     * is null, and the readers then fall back to the balance's own date.
     */
    @Bind(R.id.withdrawal_day_text_view)
    TextSwitcher mWithdrawalDayTextView;
    @Bind(R.id.allocate_to_text)
    TextView mAllocateToTextView;
    @Bind(R.id.allocate_income_savings_account_money_item)
    View mSavingsAccountMoneyItem;
    @Bind(R.id.allocate_income_expense_account_money_item)
    View mExpenseAccountMoneyItem;
    @Bind(R.id.withdrawal_undo_item)
    View mWithdrawalUndoItemView;
    @Bind(R.id.withdrawal_undo_text_view)
    View mWithdrawalUndoTextView;

    /**
     * The entry being edited, read from the intent in onCreate. saveWithdrawal changes it in place
     * before updating it, and undoWithdrawal deletes it.
     */
    private Balance balance;
    /**
     * Only tested for null when the undo message is chosen. It is assigned whatever the query
     * returned, including null.
     */
    private List<Balance> balances;

    /**
     * Edit fields found inside the two allocation items in initViews. They stay null until the
     * query result arrives, and saveWithdrawal reads them.
     */
    private EditText savingsAmountEditText;
    private EditText expenseAmountEditText;

    /**
     * Date of the first entry returned by the query in initViews. It stays null when the query
     * gives no rows, and it chooses the undo confirmation message.
     */
    private Date latestDate;

    @Override
    public void onCreate(Bundle instanceState)
    {
        super.onCreate(instanceState);
        setContentView(R.layout.activity_withdrawal);
        setupToolbar(R.id.withdrawal_toolbar, true);
        ButterKnife.bind(this);

        // The balance is stored under the Balance class name as its key.
        balance = (Balance) getIntent().getSerializableExtra(Balance.class.getName());

        // The screen cannot start without a balance whose savings and expense are both accounted.
        // Anything else ends in a RuntimeException.
        if (balance == null || !balance.isAccountedSavingsAndExpense())
        {
            throw new RuntimeException();
        }
    }

    @Override
    protected void initViews(Bundle instanceState)
    {
        // Loads entries from queryUntaggedSavingsAndExpense(), then fills and wires the form once
        // the result arrives. The form stays hidden until then.
        DatabaseManager.queryFromActivity(this, Balance.class,
        new DatabaseManager.DaoFunction<BalanceDao, List<Balance>>()
        {
            @Override
            public List<Balance> apply(BalanceDao balanceDao)
            {
                // Newest date first, with ties broken by the higher id first, so the first row is
                // the most recent matching entry.
                return balanceDao.queryBuilder().where(
                    balanceDao.queryUntaggedSavingsAndExpense())
                    .orderDesc(BalanceDao.Properties.Date, BalanceDao.Properties.Id).list();
            }
        },
        new DatabaseManager.ResultCallback<List<Balance>>()
        {
            @Override
            public void onResult(List<Balance> data)
            {
                // balances is assigned even when the result is null or empty, and latestDate then
                // stays null.
                if ((balances = data) != null && !balances.isEmpty())
                {
                    // The loop stops after the first element, so latestDate takes the date of the
                    // newest row in the order above.
                    for (Balance entry : data)
                    {
                        if (latestDate == null)
                        {
                            latestDate = entry.getDate();
                            break;
                        }
                    }
                }
                mCurrencyCodeTextView.setText(balance.getCurrencyCode());
                
                // 表示提取的金额以正数表示
                mMoneyEditText.setText(String.format(Locale.ENGLISH, "%.2f",
                    new BigDecimal(String.valueOf(Math.abs(balance.getSavings())))
                        .add(new BigDecimal(String.valueOf(Math.abs(balance.getExpense())))).doubleValue()));
                mTips1TextView.setText(getString(R.string.withdrawal_tips_1, balance.getAccount()));
                // The factory must be set before updateDay below calls setText. A TextSwitcher
                // needs the child views the factory creates.
                mWithdrawalDayTextView.setFactory(new ViewSwitcher.ViewFactory()
                {
                    @Override
                    public View makeView()
                    {
                        // The parent is passed only for layout parameters. attachToRoot is false
                        // because the switcher adds the view itself.
                        return getLayoutInflater().inflate(R.layout.text_view, mWithdrawalDayTextView, false);
                    }
                });
                
                // On this first call the tag is still null, so the previous time equals the new
                // one. The fade animation is chosen, and the tag is then set.
                updateDay(balance.getDate().getTime());

                mCalculatorImageView.setVisibility(View.GONE);
                mAllocateToTextView.setText(R.string.allocate_to);
                ((TextView) ButterKnife.findById(mSavingsAccountMoneyItem, R.id.text))
                    .setText(R.string.savings_account);
                ((TextView) ButterKnife.findById(mExpenseAccountMoneyItem, R.id.text))
                    .setText(R.string.expense_account);
                // Looked up inside the savings item, not in the whole activity, because the
                // expense item holds a view with the same id.
                savingsAmountEditText =
                    ButterKnife.findById(mSavingsAccountMoneyItem, R.id.edit_text);
                // Each row shows its absolute value to two places, matching the total above, which
                // adds the same absolute values through BigDecimal. A savings of -30.5 and an
                // expense of -69.5 show 30.50, 69.50 and 100.00.
                savingsAmountEditText.setText(String.format(Locale.ENGLISH, "%.2f",
                    Math.abs(balance.getSavings())));
                savingsAmountEditText.setHint(R.string.hint_savings_account_money);

                expenseAmountEditText =
                    ButterKnife.findById(mExpenseAccountMoneyItem, R.id.edit_text);
                expenseAmountEditText.setText(String.format(Locale.ENGLISH, "%.2f",
                    Math.abs(balance.getExpense())));
                expenseAmountEditText.setHint(R.string.hint_expense_account_money);
                
                // Links the total to the two rows only after all three hold their starting text.
                bindAmountFields(mMoneyEditText, savingsAmountEditText, expenseAmountEditText);
                
                // The click handler for the previous-day arrow is attached only inside the
                // Runnable given to loadTintedImage.
                loadTintedImage(mPreviousDayImageView, R.drawable.ic_left,
                    R.color.secondary_text_default_material_light,
                    new Runnable()
                {
                    @Override
                    public void run()
                    {
                        bindClicks(mPreviousDayImageView, new rx.functions.Action1<Void>()
                        {
                            @Override
                            public void call(Void aVoid)
                            {
                                handleClick(mPreviousDayImageView);
                            }
                        });
                    }
                });

                loadTintedImage(mNextDayImageView, R.drawable.ic_right,
                    R.color.secondary_text_default_material_light,
                    new Runnable()
                {
                    @Override
                    public void run()
                    {
                        bindClicks(mNextDayImageView, new rx.functions.Action1<Void>()
                        {
                            @Override
                            public void call(Void aVoid)
                            {
                                handleClick(mNextDayImageView);
                            }
                        });
                    }
                });
                
                // A tap on the currency code opens the currency chooser, whose answer arrives in
                // onActivityResult.
                bindThrottledClicks(mCurrencyCodeTextView, new rx.functions.Action1<Void>()
                {
                    @Override
                    public void call(Void aVoid)
                    {
                        handleClick(mCurrencyCodeTextView);
                    }
                });

                bindThrottledClicks(mWithdrawalDayTextView, new rx.functions.Action1<Void>()
                {
                    @Override
                    public void call(Void aVoid)
                    {
                        handleClick(mWithdrawalDayTextView);
                    }
                });

                bindThrottledClicks(mWithdrawalUndoTextView, new rx.functions.Action1<Void>()
                {
                    @Override
                    public void call(Void aVoid)
                    {
                        handleClick(mWithdrawalUndoTextView);
                    }
                });

                // Toolbar menu clicks, meaning the save action, go to handleMenuItem.
                bindMenuItemClicks((Toolbar) ButterKnife.findById(EditWithdrawalActivity.this,
                    R.id.withdrawal_toolbar), new rx.functions.Action1<MenuItem>()
                {
                    @Override
                    public void call(MenuItem menuItem)
                    {
                        handleMenuItem(menuItem);
                    }
                });

                // Each change to the total makes onPrepareOptionsMenu run again, so the save
                // action appears or hides as the text changes.
                bindTextChanges(mMoneyEditText, new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>()
                {
                    @Override
                    public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent)
                    {
                        supportInvalidateOptionsMenu();
                    }
                });
                
                // The undo row and then the whole form are shown last, after every field is filled
                // and every listener is attached.
                mWithdrawalUndoItemView.setVisibility(View.VISIBLE);
                
                mWithdrawalItemView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * year is the year, month the zero-based month, day the day of month. The time of day comes from the
     * current clock, not from the balance. Picking 5 March at 14:20 stores 5 March 14:20.
     */
    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day)
    {
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        // updateDay compares the new time with the day shown now to choose the slide direction.
        updateDay(calendar.getTimeInMillis());
    }

    @Override
    public void onConfirm()
    {
        // The only confirm dialog this screen opens is the undo dialog, so confirming it deletes
        // the withdrawal.
        undoWithdrawal();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 0 matches the currency chooser started in handleClick. Other results are
        // ignored.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK)
        {
            // The chosen currency comes back under the Currency class name, and only its code is
            // shown. The balance changes only on save.
            Currency currency = (Currency) intent.getSerializableExtra(
                Currency.class.getName());

            mCurrencyCodeTextView.setText(currency.getCode());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Only inflates the save action. Whether it shows is decided in onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.save, menu);
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem saveItem = menu.findItem(R.id.action_save);

        // Save shows only for a total that parses to more than zero. For example, empty, "." and
        // "0.00" hide it, while "12." shows it.
        saveItem.setVisible(!TextUtils.isEmpty(mMoneyEditText.getText()) &&
            !".".equals(mMoneyEditText.getText().toString()) &&
            Double.parseDouble(mMoneyEditText.getText().toString()) > 0.0);

        return super.onPrepareOptionsMenu(menu);
    }

    private void handleMenuItem(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_save:
            {
                // An empty total counts as zero and gets the enter-the-amount message instead of a
                // save.
                double money = TextUtils.isEmpty(mMoneyEditText.getText()) ? 0.0
                    : Double.parseDouble(mMoneyEditText.getText().toString());

                if (money == 0.0)
                {
                    showMessageDialog(R.string.please_enter_the_amount);
                }
                else
                {
                    saveWithdrawal();
                }

                break;
            }
        }
    }

    private void handleClick(View view)
    {
        // A fresh calendar per click. Each branch that needs a date resets it from the day shown.
        Calendar calendar = Calendar.getInstance();

        switch (view.getId())
        {
            // R.id.text is the currency code view bound by ButterKnife.
            case R.id.text:
            {
                Intent chooseCurrencyIntent = new Intent(getApplicationContext(), ChooseCurrencyActivity.class);

                startActivityForResultAnimated(chooseCurrencyIntent, 0);

                break;
            }
            case R.id.withdrawal_previous_day_image_view:
            {
                // Starts from the day shown, or the balance's date before any day is set.
                calendar.setTimeInMillis(mWithdrawalDayTextView.getTag() == null
                    ? balance.getDate().getTime()
                    : Long.parseLong(mWithdrawalDayTextView.getTag().toString()));
                // Calendar.add carries over month and year, so a step back from 1 January lands on
                // 31 December of the year before.
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                updateDay(calendar.getTimeInMillis());
                break;
            }
            case R.id.withdrawal_next_day_image_view:
            {
                calendar.setTimeInMillis(mWithdrawalDayTextView.getTag() == null
                    ? balance.getDate().getTime()
                    : Long.parseLong(mWithdrawalDayTextView.getTag().toString()));
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                updateDay(calendar.getTimeInMillis());
                break;
            }
            case R.id.withdrawal_day_text_view:
            {
                calendar.setTimeInMillis(mWithdrawalDayTextView.getTag() == null
                    ? balance.getDate().getTime()
                    : Long.parseLong(mWithdrawalDayTextView.getTag().toString()));
                
                // Calendar.DATE is the day of month. The month is passed zero-based, as onDateSet
                // receives it back.
                DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE))
                    .show(getFragmentManager(), DatePickerDialog.class.getName());

                break;
            }
            case R.id.withdrawal_undo_text_view:
            {
                // Deletion happens only through onConfirm, after the user accepts this dialog.
                showUndoConfirmDialog();
                
                break;
            }
        }
    }

    private void updateDay(long timeInMillis)
    {
        // The day shown before this call, read the same way as in handleClick.
        long previousTimeInMillis = mWithdrawalDayTextView.getTag() == null
            ? balance.getDate().getTime()
            : Long.parseLong(mWithdrawalDayTextView.getTag().toString());

        // A later day slides in from the right, the same day fades, and an earlier day slides in
        // from the left.
        if (previousTimeInMillis < timeInMillis)
        {
            mWithdrawalDayTextView.setInAnimation(AnimationUtils
                .loadAnimation(this, R.anim.m_slide_in_right));
            mWithdrawalDayTextView.setOutAnimation(AnimationUtils
                .loadAnimation(this, R.anim.m_slide_out_left));
        }
        else if (previousTimeInMillis == timeInMillis)
        {
            mWithdrawalDayTextView.setInAnimation(AnimationUtils
                .loadAnimation(this, android.R.anim.fade_in));
            mWithdrawalDayTextView.setOutAnimation(AnimationUtils
                .loadAnimation(this, android.R.anim.fade_out));
        }
        else
        {
            mWithdrawalDayTextView.setInAnimation(AnimationUtils
                .loadAnimation(this, android.R.anim.slide_in_left));
            mWithdrawalDayTextView.setOutAnimation(AnimationUtils
                .loadAnimation(this, android.R.anim.slide_out_right));
        }

        // The tag is stored as a boxed long and read back elsewhere through toString and
        // Long.parseLong.
        mWithdrawalDayTextView.setTag(timeInMillis);
        mWithdrawalDayTextView.setText(formatRelativeDate(timeInMillis));
    }

    private void bindAmountFields(final EditText moneyEditText,
                                  final EditText savingsAmountEditText,
                                  final EditText expenseAmountEditText)
    {

        // A non-null tag on a row marks its next change event as made by code. That row's listener
        // then only clears the tag instead of redistributing the total.
        bindTextChanges(moneyEditText, new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>()
        {
            @Override
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent)
            {
                String inputAmount = moneyEditText.getText().toString();

                // An empty total empties both rows and marks both, so neither row listener
                // recomputes.
                if (TextUtils.isEmpty(inputAmount))
                {
                    savingsAmountEditText.setText(null);
                    expenseAmountEditText.setText(null);

                    savingsAmountEditText.setTag(new Object());
                    expenseAmountEditText.setTag(new Object());
                }
                else
                {
                    String expenseAmount = expenseAmountEditText.getText().toString();

                    // A lone "." counts as zero in the total, and an empty or "." expense counts
                    // as zero too.
                    double inputAmountDouble = Double.parseDouble(
                        inputAmount.equals(".") ? "0" : inputAmount);
                    double expenseAmountDouble = Double.parseDouble(
                        TextUtils.isEmpty(expenseAmount) || expenseAmount.equals(".")
                            ? "0" : expenseAmount);
                    
                    // An expense above the new total is dropped and savings takes the total as
                    // typed. For example, total 50 with expense 70 leaves savings "50" and expense
                    // empty.
                    if (expenseAmountDouble > inputAmountDouble)
                    {
                        savingsAmountEditText.setText(inputAmount);
                        expenseAmountEditText.setText(null);
                        
                        savingsAmountEditText.setTag(new Object());
                        expenseAmountEditText.setTag(new Object());
                    }
                    else
                    {
                        // Otherwise expense stays as it is and savings takes the rest. For
                        // example, total 100 with expense 30.25 gives savings 69.75. Only savings
                        // is marked, because only savings was changed.
                        double savingsAmountDouble = new BigDecimal(String.valueOf(inputAmountDouble))
                            .subtract(new BigDecimal(String.valueOf(expenseAmountDouble))).doubleValue();

                        savingsAmountEditText.setText(String.format(Locale.ENGLISH, "%.2f", savingsAmountDouble));
                        savingsAmountEditText.setTag(new Object());
                    }
                }
            }
        });

        bindTextChanges(savingsAmountEditText, new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>()
        {
            @Override
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent)
            {
                // A null tag means the user typed in savings. A set tag means this event came from
                // code, and the tag is only cleared.
                if (savingsAmountEditText.getTag() == null)
                {
                    String inputAmount = moneyEditText.getText().toString();

                    if (TextUtils.isEmpty(inputAmount))
                    {
                        savingsAmountEditText.setText(null);
                        expenseAmountEditText.setText(null);

                        savingsAmountEditText.setTag(new Object());
                        expenseAmountEditText.setTag(new Object());
                    }
                    else
                    {
                        String savingsAmount = savingsAmountEditText.getText().toString();

                        double inputAmountDouble = Double.parseDouble(
                            inputAmount.equals(".") ? "0" : inputAmount);
                        double savingsAmountDouble = Double.parseDouble(
                            TextUtils.isEmpty(savingsAmount) || savingsAmount.equals(".")
                                ? "0" : savingsAmount);

                        // A savings amount above the total is cut back to the total and expense is
                        // emptied.
                        if (savingsAmountDouble > inputAmountDouble)
                        {
                            // Capped at the total as typed: rounded to two places it could exceed it.
                            savingsAmountEditText.setText(inputAmount);
                            expenseAmountEditText.setText(null);
                        }
                        else
                        {
                            // Expense takes the rest of the total. For example, total 100 with
                            // savings 40 gives "60.00", and exactly zero leaves the expense field
                            // empty.
                            double expenseAmountDouble = new BigDecimal(String.valueOf(inputAmountDouble))
                                .subtract(new BigDecimal(String.valueOf(savingsAmountDouble))).doubleValue();

                            expenseAmountEditText.setText(expenseAmountDouble == 0.0
                                ? null
                                : String.format(Locale.ENGLISH, "%.2f", expenseAmountDouble));
                        }

                        // setText does not keep the cursor where the user was typing, so both
                        // cursors are moved to the end of their text.
                        expenseAmountEditText.setSelection(
                            expenseAmountEditText.getText().length());
                        savingsAmountEditText.setSelection(
                            savingsAmountEditText.getText().length());

                        // Expense was changed here, so its next event is marked to stop its
                        // listener from rewriting savings in turn.
                        expenseAmountEditText.setTag(new Object());
                    }
                }
                else
                {
                    savingsAmountEditText.setTag(null);
                }
            }
        });

        bindTextChanges(expenseAmountEditText, new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>()
        {
            @Override
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent)
            {
                // Mirrors the savings listener with the two rows swapped: expense is capped at the
                // total and savings takes the rest.
                if (expenseAmountEditText.getTag() == null)
                {
                    String inputAmount = moneyEditText.getText().toString();

                    if (TextUtils.isEmpty(inputAmount))
                    {
                        savingsAmountEditText.setText(null);
                        expenseAmountEditText.setText(null);

                        savingsAmountEditText.setTag(new Object());
                        expenseAmountEditText.setTag(new Object());
                    }
                    else
                    {
                        String expenseAmount = expenseAmountEditText.getText().toString();

                        double inputAmountDouble = Double.parseDouble(
                            inputAmount.equals(".") ? "0" : inputAmount);
                        double expenseAmountDouble = Double.parseDouble(
                            TextUtils.isEmpty(expenseAmount) || expenseAmount.equals(".")
                                ? "0" : expenseAmount);

                        if (expenseAmountDouble > inputAmountDouble)
                        {
                            expenseAmountEditText.setText(inputAmount);
                            savingsAmountEditText.setText(null);
                        }
                        else
                        {
                            double savingsAmountDouble = new BigDecimal(String.valueOf(inputAmountDouble))
                                .subtract(new BigDecimal(String.valueOf(expenseAmountDouble))).doubleValue();
                            
                            // A savings of exactly zero is shown as an empty field, not "0.00".
                            savingsAmountEditText.setText(savingsAmountDouble == 0.0
                                ? null
                                : String.format(Locale.ENGLISH, "%.2f", savingsAmountDouble));
                        }

                        expenseAmountEditText.setSelection(
                            expenseAmountEditText.getText().length());
                        savingsAmountEditText.setSelection(
                            savingsAmountEditText.getText().length());

                        // Savings was changed here, so it is marked to keep its listener from
                        // redistributing again.
                        savingsAmountEditText.setTag(new Object());
                    }
                }
                else
                {
                    expenseAmountEditText.setTag(null);
                }
            }
        });
    }

    private void showMessageDialog(int messageId)
    {
        Bundle bundle = new Bundle();

        // The dialog receives a title and a message as a String array, under the String[] class
        // name.
        bundle.putSerializable(String[].class.getName(),
            new String[]{ getString(R.string.title_edit_withdrawal), getString(messageId) });

        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();

        messageDialogFragment.setArguments(bundle);
        messageDialogFragment.show(getSupportFragmentManager(), MessageDialogFragment.class.getName());
    }

    private void saveWithdrawal()
    {
        // The currency code is taken from the text view, so a choice made in the chooser is saved
        // with the rest.
        final String currencyCode = mCurrencyCodeTextView.getText().toString();
        final String savingsAmount = savingsAmountEditText.getText().toString();
        final String expenseAmount = expenseAmountEditText.getText().toString();

        // Empty or "." rows count as zero, as they do in the row listeners.
        final double savings = TextUtils.isEmpty(savingsAmount) || ".".equals(savingsAmount)
            ? 0.0 : Double.parseDouble(savingsAmount);
        final double expense = TextUtils.isEmpty(expenseAmount) || ".".equals(expenseAmount)
            ? 0.0 : Double.parseDouble(expenseAmount);

        double amount = TextUtils.isEmpty(mMoneyEditText.getText()) || ".".equals(mMoneyEditText.getText().toString())
            ? 0.0 : Double.parseDouble(mMoneyEditText.getText().toString());
        // The day tag is always set here, because initViews calls updateDay before the menu is
        // wired.
        final Date date = new Date(Long.parseLong(mWithdrawalDayTextView.getTag().toString()));

        // BigDecimal adds the row texts as written. For example, 0.1 and 0.2 give exactly 0.3 and
        // so match a typed total of 0.3, which plain double addition (0.30000000000000004) would
        // not.
        double savingsExpenseAmount = new BigDecimal(TextUtils.isEmpty(savingsAmount) || ".".equals(savingsAmount) ? "0" : savingsAmount)
            .add(new BigDecimal(TextUtils.isEmpty(expenseAmount) || ".".equals(expenseAmount) ? "0" : expenseAmount))
            .doubleValue();

        // The split must match the total exactly, the total must be positive and neither row may
        // be negative. Otherwise the split is asked for again, e.g. total 100 with rows 70 and 20.
        if (savingsExpenseAmount != Math.abs(amount) || !(amount > 0.0) || !(savings >= 0.0) || !(expense >= 0.0))
        {
            showMessageDialog(R.string.split_must_add_up);
            return;
        }

        DatabaseManager.queryFromActivity(this, Balance.class,
            new DatabaseManager.DaoFunction<BalanceDao, Balance>()
            {
                @Override
                public Balance apply(BalanceDao balanceDao)
                {
                    // The fields of the shared balance are set first, and update then writes that
                    // same object. Both rows are stored as the non-negative values checked above.
                    balance.setSavings(savings);
                    balance.setExpense(expense);
                    balance.setCurrencyCode(currencyCode);
                    balance.setDate(date);

                    balanceDao.update(balance);

                    return balance;
                }
            },
            new DatabaseManager.ResultCallback<Balance>()
            {
                @Override
                public void onResult(Balance balance)
                {
                    // Only a non-null result is announced on the EventBus and closes the screen.
                    if (balance != null)
                    {
                        EventBus.getInstance().post(balance);
                        onBackPressed();
                    }
                }
            });
    }

    private void showUndoConfirmDialog()
    {
        Bundle bundle = new Bundle();
        // The dialog takes its title, message, cancel label and delete label in this order, and
        // the message is filled in below.
        String[] messages = new String[]
        {
            getString(R.string.title_edit_withdrawal),
            null,
            getString(R.string.action_cancel),
            getString(R.string.action_delete)
        };

        if (latestDate != null && balances != null)
        {
            // Date.compareTo returns 1 only when the newest queried entry is later than this
            // balance's date. An equal or earlier date gives the third message, and a query with
            // no rows gives the first.
            if (latestDate.compareTo(balance.getDate()) == 1)
            {
                messages[1] = getString(R.string.withdrawal_undo_confirm_message_2);
            }
            else
            {
                messages[1] = getString(R.string.withdrawal_undo_confirm_message_3);
            }
        }
        else
        {
            messages[1] = getString(R.string.withdrawal_undo_confirm_message_1);
        }

        bundle.putStringArray(String[].class.getName(), messages);
        // Passes this activity as the callback, so accepting the dialog reaches onConfirm.
        bundle.putSerializable(ConfirmDialogFragment.ConfirmCallback.class.getName(), this);

        ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();

        confirmDialogFragment.setArguments(bundle);
        confirmDialogFragment.show(getSupportFragmentManager(), ConfirmDialogFragment.class.getName());
    }

    private void undoWithdrawal()
    {
        DatabaseManager.queryFromActivity(this, Balance.class,
            new DatabaseManager.DaoFunction<BalanceDao, Balance>()
            {
                @Override
                public Balance apply(BalanceDao balanceDao)
                {
                    // Deletes the balance that was passed in, and returns it so the callback can
                    // announce the deletion.
                    balanceDao.delete(balance);

                    return balance;
                }
            },
            new DatabaseManager.ResultCallback<Balance>()
            {
                @Override
                public void onResult(Balance balance)
                {
                    if (balance != null)
                    {
                        // The deleted balance is posted on the EventBus before the screen closes.
                        EventBus.getInstance().post(balance);
                        onBackPressed();
                    }
                }
            });
    }
}

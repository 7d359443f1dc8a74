/*
 * Records a conversion of an amount from one of the account's currencies into another on a chosen
 * day. onCreate reads the balances and the account date from the intent and derives the list of
 * currency codes, and initViews sets defaults and wires clicks, text changes and the toolbar menu.
 * The day switcher's tag holds the selected day in milliseconds; showDate writes it, and the day
 * buttons, the balance check and the save all read it back. pendingCurrencyView records which side
 * a currency pick was opened for, so onActivityResult can apply the returned code to that side.
 * Saving checks the input and funds, then stores a negative row for the source currency and a
 * positive row for the target currency, dated with that day.
 */
package me.lam.financemanager.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import rx.functions.Action1;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import me.lam.financemanager.R;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.daos.BalanceDao;
import me.lam.financemanager.daos.Currency;
import me.lam.financemanager.fragments.MessageDialogFragment;
import me.lam.financemanager.utils.CurrencyHelper;
import me.lam.financemanager.utils.DatabaseManager;
import me.lam.financemanager.utils.EventBus;

/**
 * An activity for exchanging an amount of one savings account currency into another.
 */
public class SavingsAccountCurrencyExchangeActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {
    /**
     * These views are assigned by ButterKnife.bind(this) in onCreate and are null until that call.
     */
    @Bind(R.id.savings_account_currency_exchange_layout)
    View mSavingsAccountCurrencyExchangeItemView;
    @Bind(R.id.savings_account_currency_exchange_from_layout)
    View mSavingsAccountCurrencyExchangeFromLayout;
    @Bind(R.id.savings_account_currency_exchange_to_layout)
    View mSavingsAccountCurrencyExchangeToLayout;
    @Bind(R.id.savings_account_currency_exchange_tips_text_1)
    TextView mTips1TextView;
    @Bind(R.id.savings_account_currency_exchange_tips_text_2)
    TextView mTips2TextView;
    @Bind(R.id.savings_account_currency_exchange_previous_day_image_view)
    ImageView mPreviousDayImageView;
    @Bind(R.id.savings_account_currency_exchange_next_day_image_view)
    ImageView mNextDayImageView;
    @Bind(R.id.savings_account_currency_exchange_day_text_view)
    TextSwitcher mSavingsAccountCurrencyExchangeDayTextView;

    /**
     * Per-currency balances handed in by the caller; they supply the currency codes and the
     * savings amounts that hasSufficientBalance checks against.
     */
    private List<Balance> balances;
    private TextView fromCurrencyView;
    private EditText fromAmountInput;
    private TextView toCurrencyView;
    private EditText toAmountInput;
    /**
     * Day the passed balances belong to; exchanges dated before it skip the balance check.
     */
    private Date accountDate;
    private String[] currencyCodes;
    /**
     * Side the open currency picker was started for: fromCurrencyView, toCurrencyView, or null
     * when no pick is pending.
     */
    private TextView pendingCurrencyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_savings_account_currency_exchange);
        setupToolbar(R.id.savings_account_currency_exchange_toolbar, true);
        // Binding must follow setContentView, because the views have to be in the hierarchy before
        // they can be found by id.
        ButterKnife.bind(this);

        // Both extras are keyed by class name, so the caller must store them under List and Date
        // class names.
        balances = (List<Balance>) getIntent().getSerializableExtra(List.class.getName());
        accountDate = (Date) getIntent().getSerializableExtra(Date.class.getName());
        // A missing or empty list, or a missing date, ends creation with an exception; later code
        // such as currencyCodes[0] relies on at least one balance.
        if (balances == null || balances.isEmpty() || accountDate == null) {
            throw new RuntimeException();
        }
        // currencyCodes matches balances index for index, so it always has at least one entry.
        currencyCodes = new String[balances.size()];
        for (int i = 0, length = currencyCodes.length; i < length; i++) {
            currencyCodes[i] = balances.get(i).getCurrencyCode();
        }

        //currency exchange from
        ButterKnife.findById(mSavingsAccountCurrencyExchangeFromLayout, R.id.image).setVisibility(View.GONE);
        //currency exchange to
        ButterKnife.findById(mSavingsAccountCurrencyExchangeToLayout, R.id.image).setVisibility(View.GONE);

        // Both side layouts reuse the same inner ids (text, edit_text, image), so each lookup is
        // scoped to its side's layout view.
        fromCurrencyView = ButterKnife.findById(mSavingsAccountCurrencyExchangeFromLayout, R.id.text);
        fromAmountInput = ButterKnife.findById(mSavingsAccountCurrencyExchangeFromLayout, R.id.edit_text);

        toCurrencyView = ButterKnife.findById(mSavingsAccountCurrencyExchangeToLayout, R.id.text);
        toAmountInput = ButterKnife.findById(mSavingsAccountCurrencyExchangeToLayout, R.id.edit_text);
        // A recreated screen still knows which side the open currency picker was started for.
        if (savedInstanceState != null && savedInstanceState.containsKey("pending-to")) {
            pendingCurrencyView = savedInstanceState.getBoolean("pending-to") ? toCurrencyView : fromCurrencyView;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // View references can't go into a Bundle, so only a boolean naming the side is stored, and
        // only while a pick is pending.
        if (pendingCurrencyView != null) {
            outState.putBoolean("pending-to", pendingCurrencyView == toCurrencyView);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem saveItem = menu.findItem(R.id.action_save);
        // Shown only when both amounts are non-empty, not a lone decimal point and above zero, and
        // a target currency is chosen. The "." check comes before Double.parseDouble, which would
        // throw on a lone point. For example, from "12.5" and to "100" with target USD shows Save,
        // while from "." hides it.
        saveItem.setVisible(!TextUtils.isEmpty(fromAmountInput.getText()) && !".".equals(fromAmountInput.getText().toString())
                && Double.parseDouble(fromAmountInput.getText().toString()) > 0
                && !TextUtils.isEmpty(toAmountInput.getText()) && !".".equals(toAmountInput.getText().toString())
                && Double.parseDouble(toAmountInput.getText().toString()) > 0
                && !getString(R.string.title_choose_currency).equals(toCurrencyView.getText().toString()));
        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        // Uses the app's currency code when the joined list text contains it, otherwise the first
        // balance's code; for example, codes {EUR, USD} with app code USD gives USD.
        fromCurrencyView.setText(Arrays.toString(currencyCodes).contains(CurrencyHelper.getCurrencyCode(this)) ? CurrencyHelper.getCurrencyCode(this) : currencyCodes[0]);
        toCurrencyView.setText(R.string.title_choose_currency);
        // The original background is stored in the tag so that onActivityResult can put it back
        // after a target currency is chosen.
        toCurrencyView.setTag(toCurrencyView.getBackground());
        // Until a target is chosen, the view shows a prompt with no background, in large, bold,
        // underlined accent-coloured text.
        setBackgroundCompat(toCurrencyView, null);
        setTextAppearanceCompat(toCurrencyView, R.style.TextAppearance_AppCompat_Large);
        toCurrencyView.setPaintFlags(toCurrencyView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        toCurrencyView.setTypeface(toCurrencyView.getTypeface(), Typeface.BOLD);

        fromAmountInput.requestFocus();

        mTips1TextView.setText(R.string.currency_exchange_tips_1);
        mTips2TextView.setText(R.string.currency_exchange_tips_2);

        // The factory supplies the views that the switcher swaps between, so it has to be set
        // before showDate calls setText below.
        mSavingsAccountCurrencyExchangeDayTextView.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                return getLayoutInflater().inflate(R.layout.text_view, mSavingsAccountCurrencyExchangeDayTextView, false);
            }
        });

        // Starts on today; with no tag yet, showDate compares against the current time.
        showDate(System.currentTimeMillis());
        // Each arrow's click handler is bound inside the callback passed to loadTintedImage, so
        // the arrow responds only once that callback has run.
        loadTintedImage(mPreviousDayImageView, R.drawable.ic_left, R.color.secondary_text_default_material_light, new Runnable() {
            @Override
            public void run() {
                bindClicks(mPreviousDayImageView, new Action1<Void>() {
                    public void call(Void aVoid) {
                        handleViewClick(mPreviousDayImageView);
                    }
                });
            }
        });
        loadTintedImage(mNextDayImageView, R.drawable.ic_right, R.color.secondary_text_default_material_light, new Runnable() {
            @Override
            public void run() {
                bindClicks(mNextDayImageView, new Action1<Void>() {
                    public void call(Void aVoid) {
                        handleViewClick(mNextDayImageView);
                    }
                });
            }
        });
        // Both currency views carry the same id (R.id.text), so handleViewClick can't tell them
        // apart by id; setting pendingCurrencyView first tells it which side was tapped.
        bindThrottledClicks(fromCurrencyView, new Action1<Void>() {
            public void call(Void aVoid) {
                pendingCurrencyView = fromCurrencyView;
                handleViewClick(pendingCurrencyView);
            }
        });
        bindThrottledClicks(toCurrencyView, new Action1<Void>() {
            public void call(Void aVoid) {
                pendingCurrencyView = toCurrencyView;
                handleViewClick(pendingCurrencyView);
            }
        });
        bindThrottledClicks(mSavingsAccountCurrencyExchangeDayTextView, new Action1<Void>() {
            public void call(Void aVoid) {
                handleViewClick(mSavingsAccountCurrencyExchangeDayTextView);
            }
        });
        bindMenuItemClicks((Toolbar) ButterKnife.findById(this, R.id.savings_account_currency_exchange_toolbar),
                new Action1<MenuItem>() {
                    public void call(MenuItem menuItem) {
                        handleMenuItem(menuItem);
                    }
                }
        );
        // Every edit re-runs onPrepareOptionsMenu, which shows or hides Save as the amounts
        // change.
        bindTextChanges(fromAmountInput, new Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent) {
                supportInvalidateOptionsMenu();
            }
        });
        bindTextChanges(toAmountInput, new Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent) {
                supportInvalidateOptionsMenu();
            }
        });

        // The form is made visible only after all defaults and listeners are in place.
        mSavingsAccountCurrencyExchangeItemView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        showDate(c.getTimeInMillis());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && Activity.RESULT_OK == resultCode) {
            Currency selectedCurrency = (Currency) data
                    .getSerializableExtra(Currency.class.getName());
            if (pendingCurrencyView == fromCurrencyView) {
                if (!selectedCurrency.getCode().equals(toCurrencyView.getText().toString())) {
                    pendingCurrencyView.setText(selectedCurrency.getCode());
                    fromAmountInput.requestFocus();
                    supportInvalidateOptionsMenu();
                }
            } else if (pendingCurrencyView == toCurrencyView) {
                if (!selectedCurrency.getCode().equals(fromCurrencyView.getText().toString())) {
                    //restore the regular look of the target currency view
                    setBackgroundCompat(pendingCurrencyView, (Drawable) pendingCurrencyView.getTag());
                    setTextAppearanceCompat(pendingCurrencyView, R.style.TextAppearance_AppCompat_Display1);
                    pendingCurrencyView.setPaintFlags(fromCurrencyView.getPaintFlags());
                    pendingCurrencyView.setTypeface(fromCurrencyView.getTypeface());
                    pendingCurrencyView.setText(selectedCurrency.getCode());
                    toAmountInput.requestFocus();
                    supportInvalidateOptionsMenu();
                }
            } else {
                // An OK result with no pending side ends in an exception.
                throw new RuntimeException();
            }
            pendingCurrencyView = null;
        }
    }

    private void handleMenuItem(MenuItem menuItem) {
        // Checks run in order: currencies first, then amounts, then funds; only when all pass does
        // saveExchange run.
        switch (menuItem.getItemId()) {
            case R.id.action_save:
                String fromCurrency = fromCurrencyView.getText().toString();
                String toCurrency = toCurrencyView.getText().toString();
                // An empty field counts as 0, so it falls through to the "enter the amount"
                // message instead of throwing.
                double fromAmount = TextUtils.isEmpty(fromAmountInput.getText()) ? 0 : Double.parseDouble(fromAmountInput.getText().toString());
                double toAmount = TextUtils.isEmpty(toAmountInput.getText()) ? 0 : Double.parseDouble(toAmountInput.getText().toString());
                if (fromCurrency.equals(toCurrency) || toCurrency.equals(getString(R.string.title_choose_currency))) {
                    showMessageDialog(R.string.please_choose_the_currency);
                } else if (fromAmount != 0 && toAmount != 0) {
                    if (!hasSufficientBalance(fromCurrency, fromAmount)) {
                        fromAmountInput.requestFocus();
                        showMessageDialog(R.string.balance_exchange_not_enough);
                    } else {
                        saveExchange();
                    }
                } else {
                    showMessageDialog(R.string.please_enter_the_amount);
                }
                break;
        }
    }

    /**
     * The arrows move the tag's day by one, the day text opens a date picker set to that day, and
     * a currency view opens ChooseCurrencyActivity with request code 0.
     */
    private void handleViewClick(View clickedView) {
        Intent intent;
        Calendar c = Calendar.getInstance();
        switch (clickedView.getId()) {
            case R.id.savings_account_currency_exchange_previous_day_image_view:
                // Falls back to the current time when no day has been shown yet.
                c.setTimeInMillis(mSavingsAccountCurrencyExchangeDayTextView.getTag() == null ? System.currentTimeMillis() : Long.parseLong(mSavingsAccountCurrencyExchangeDayTextView.getTag().toString()));
                // Calendar.add carries the change across month and year boundaries; for example,
                // Jan 1 minus one day gives Dec 31 of the previous year.
                c.add(Calendar.DAY_OF_YEAR, -1);
                showDate(c.getTimeInMillis());
                break;
            case R.id.savings_account_currency_exchange_day_text_view:
                c.setTimeInMillis(mSavingsAccountCurrencyExchangeDayTextView.getTag() == null ? System.currentTimeMillis() : Long.parseLong(mSavingsAccountCurrencyExchangeDayTextView.getTag().toString()));
                // This activity is the dialog's listener, so the chosen date comes back through
                // onDateSet.
                DatePickerDialog.newInstance(this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show(getFragmentManager(), DatePickerDialog.class.getName());
                break;
            case R.id.savings_account_currency_exchange_next_day_image_view:
                c.setTimeInMillis(mSavingsAccountCurrencyExchangeDayTextView.getTag() == null ? System.currentTimeMillis() : Long.parseLong(mSavingsAccountCurrencyExchangeDayTextView.getTag().toString()));
                c.add(Calendar.DAY_OF_YEAR, 1);
                showDate(c.getTimeInMillis());
                break;
            case R.id.text:
                intent = new Intent(getApplicationContext(), ChooseCurrencyActivity.class);
                // The source side may only choose from the account's own codes, minus the current
                // target. For example, codes {EUR, USD} with target USD offers {EUR}. If no code
                // is left, no picker opens and the pending side is cleared.
                if (pendingCurrencyView == fromCurrencyView) {
                    List<String> currencies = new ArrayList<String>();
                    String toCurrency = toCurrencyView.getText().toString();
                    for (String currencyCode : currencyCodes) {
                        if (!currencyCode.equals(toCurrency)) {
                            currencies.add(currencyCode);
                        }
                    }
                    if (currencies.isEmpty()) {
                        pendingCurrencyView = null;
                    } else {
                        intent.putExtra(String[].class.getName(), currencies.toArray(new String[currencies.size()]));
                        startActivityForResultAnimated(intent, 0);
                    }
                } else if (pendingCurrencyView == toCurrencyView) {
                    // For the target side no String[] extra is added, so this screen places no
                    // restriction on the list.
                    startActivityForResultAnimated(intent, 0);
                } else {
                    throw new RuntimeException();
                }
                break;
        }
    }

    /**
     * The setTextAppearance(int) overload exists from API 23; older versions use the overload that
     * takes a Context. The colour is then set to the accent colour, overriding the style's text
     * colour.
     */
    private void setTextAppearanceCompat(TextView textView, int tvResId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            textView.setTextAppearance(textView.getContext(), tvResId);
        } else {
            textView.setTextAppearance(tvResId);
        }
        textView.setTextColor(android.support.v4.content.ContextCompat.getColor(textView.getContext(), R.color.colorAccent));
    }

    @SuppressWarnings("deprecation")
    private void setBackgroundCompat(TextView textView, Drawable shape) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            textView.setBackgroundDrawable(shape);
        } else {
            textView.setBackground(shape);
        }
    }

    private boolean hasSufficientBalance(String currencyCode, double currencyAmount) {
        // Requires the day tag to be set, which showDate does during initViews.
        Date exchangeDate = new Date(Long.parseLong(mSavingsAccountCurrencyExchangeDayTextView.getTag().toString()));
        // balances are only checked when the exchange day is not before the account date
        if (accountDate != null && accountDate.compareTo(exchangeDate) != 1) {
            // Uses the first balance whose code matches; for example, savings 100 EUR with an
            // amount of 150 EUR returns false. A currency with no balance returns false.
            for (Balance balance : balances) {
                if (balance.getCurrencyCode().equals(currencyCode)) {
                    return balance.getSavings() >= currencyAmount;
                }
            }
            return false;
        }
        return true;
    }

    private void showDate(long dateInMillis) {
        // The new day is compared against the one shown before to pick the animation: later slides
        // in from the right, the same day fades, and earlier slides in from the left.
        long currentInMillis = mSavingsAccountCurrencyExchangeDayTextView.getTag() == null ? System.currentTimeMillis() : Long.parseLong(mSavingsAccountCurrencyExchangeDayTextView.getTag().toString());
        if (currentInMillis < dateInMillis) {
            mSavingsAccountCurrencyExchangeDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.m_slide_in_right));
            mSavingsAccountCurrencyExchangeDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.m_slide_out_left));
        } else if (currentInMillis == dateInMillis) {
            mSavingsAccountCurrencyExchangeDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            mSavingsAccountCurrencyExchangeDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        } else {
            mSavingsAccountCurrencyExchangeDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
            mSavingsAccountCurrencyExchangeDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
        }
        // Today is stored as the current time; any other day keeps the passed value, including its
        // time of day.
        mSavingsAccountCurrencyExchangeDayTextView.setTag(DateUtils.isToday(dateInMillis) ? System.currentTimeMillis() : dateInMillis);
        mSavingsAccountCurrencyExchangeDayTextView.setText(formatRelativeDate((long) mSavingsAccountCurrencyExchangeDayTextView.getTag()));
    }

    /**
     * The title and the message are passed together as a two-element String[] under the String[]
     * class-name key.
     */
    private void showMessageDialog(int tipsTextResId) {
        Bundle args = new Bundle();
        args.putSerializable(String[].class.getName(), new String[]{getString(R.string.title_savings_account_currency_exchange), getString(tipsTextResId)});
        MessageDialogFragment newFragment = new MessageDialogFragment();
        newFragment.setArguments(args);
        newFragment.show(getSupportFragmentManager(), MessageDialogFragment.class.getName());
    }

    private void saveExchange() {
        final String fromCurrency = fromCurrencyView.getText().toString();
        final double fromValue;
        if (TextUtils.isEmpty(fromAmountInput.getText())) {
            fromValue = 0;
        } else {
            fromValue = Double.parseDouble(fromAmountInput.getText().toString());
        }
        final String toCurrency = toCurrencyView.getText().toString();
        final double toValue;
        if (TextUtils.isEmpty(toAmountInput.getText())) {
            toValue = 0;
        } else {
            toValue = Double.parseDouble(toAmountInput.getText().toString());
        }
        final Date day = new Date(Long.parseLong(mSavingsAccountCurrencyExchangeDayTextView.getTag().toString()));
        // The same conditions are checked again here, so a call that skips handleMenuItem's checks
        // throws instead of writing rows.
        if (fromCurrency.equals(toCurrency) || toCurrency.equals(getString(R.string.title_choose_currency))
                || !(fromValue > 0) || !(toValue > 0)) {
            throw new RuntimeException();
        }
        // Both rows share the chosen day; for example, 100 EUR to 110 USD writes (EUR, -100) and
        // (USD, 110), inserted together by insertInTx.
        DatabaseManager.queryFromActivity(this, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, Balance[]>() {
            @Override
            public Balance[] apply(BalanceDao balanceDao) {
                Balance fromBalance = new Balance();
                fromBalance.setSavings(-fromValue);
                fromBalance.setCurrencyCode(fromCurrency);
                fromBalance.setDate(day);
                Balance toBalance = new Balance();
                toBalance.setSavings(toValue);
                toBalance.setCurrencyCode(toCurrency);
                toBalance.setDate(day);
                balanceDao.insertInTx(new Balance[]{fromBalance, toBalance});
                return new Balance[]{fromBalance, toBalance};
            }
        }, new DatabaseManager.ResultCallback<Balance[]>() {
            @Override
            public void onResult(Balance[] result) {
                // Only a full two-row result posts the source-currency row and closes the screen.
                if (result != null && result.length == 2) {
                    EventBus.getInstance().post(result[0]);
                    onBackPressed();
                }
            }
        });
    }

}

/*
 * Lets the user exchange an amount from one currency balance into another on a chosen day, and
 * records the exchange as a pair of balance entries. onCreate reads the balances and a date from
 * the launching intent and derives the currency codes; initViews fills the from and to rows and
 * the day switcher, then sets up the click and text bindings. Clicks go through handleViewClick,
 * which steps the day, opens a date picker or starts a currency picker whose answer arrives in
 * onActivityResult. The save menu item goes through handleMenuItem to saveExchange. The selected
 * day lives as epoch milliseconds in the day switcher's tag, and selectedCurrencyView remembers
 * which side a pending currency pick belongs to.
 */
package me.lam.financemanager.activities;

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

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.lam.financemanager.R;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.daos.BalanceDao;
import me.lam.financemanager.daos.Currency;
import me.lam.financemanager.fragments.MessageDialogFragment;
import me.lam.financemanager.utils.EventBus;
import me.lam.financemanager.utils.CurrencyHelper;
import me.lam.financemanager.utils.DatabaseManager;

/**
 * 货币兑换界面
 */
public class ExpenseAccountCurrencyExchangeActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {

    @Bind(R.id.expense_account_currency_exchange_layout)
    View mExpenseAccountCurrencyExchangeItemView;
    @Bind(R.id.expense_account_currency_exchange_from_layout)
    View mExpenseAccountCurrencyExchangeFromLayout;
    @Bind(R.id.expense_account_currency_exchange_to_layout)
    View mExpenseAccountCurrencyExchangeToLayout;
    @Bind(R.id.expense_account_currency_exchange_tips_text_1)
    TextView mTips1TextView;
    @Bind(R.id.expense_account_currency_exchange_tips_text_2)
    TextView mTips2TextView;

    @Bind(R.id.expense_account_currency_exchange_previous_day_image_view)
    ImageView mPreviousDayImageView;
    @Bind(R.id.expense_account_currency_exchange_next_day_image_view)
    ImageView mNextDayImageView;
    @Bind(R.id.expense_account_currency_exchange_day_text_view)
    TextSwitcher mExpenseAccountCurrencyExchangeDayTextView;

    /**
     * selectedCurrencyView is set just before a currency picker starts and cleared after its
     * result arrives; in between it is fromCurrencyText or toCurrencyText.
     */
    private TextView fromCurrencyText, toCurrencyText, selectedCurrencyView;
    private EditText fromAmountEdit, toAmountEdit;

    /**
     * balances and date come from the launching intent. hasEnoughBalance checks the amount against
     * each balance's expense value for a currency, and uses date to decide whether that check
     * applies at all.
     */
    private List<Balance> balances;
    private Date date;
    private String[] currencyCodes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_account_currency_exchange);
        setupToolbar(R.id.expense_account_currency_exchange_toolbar, true);

        ButterKnife.bind(this);

        // Both extras are keyed by class name, so the launcher must store them under
        // List.class.getName() and Date.class.getName().
        balances = (List<Balance>) getIntent().getSerializableExtra(List.class.getName());
        date = (Date) getIntent().getSerializableExtra(Date.class.getName());

        // An empty list would leave currencyCodes empty, and currencyCodes[0] in initViews would
        // then throw. Rejecting it here keeps that index valid. date is set only here, so after
        // this check it is never null.
        if (balances == null || balances.isEmpty() || date == null)
            throw new RuntimeException();

        // currencyCodes runs parallel to balances: index i holds the code of balances.get(i). The
        // from picker offers only these codes.
        int length = balances.size();
        currencyCodes = new String[length];
        for (int i = 0; i < length; i++)
            currencyCodes[i] = balances.get(i).getCurrencyCode();

        // Both rows share one inner layout with the ids image, text and edit_text; the icon is
        // hidden in each, and the same two ids are looked up per row below.
        ButterKnife.findById(mExpenseAccountCurrencyExchangeFromLayout, R.id.image).setVisibility(View.GONE);
        ButterKnife.findById(mExpenseAccountCurrencyExchangeToLayout, R.id.image).setVisibility(View.GONE);

        //获取文本
        fromCurrencyText = ButterKnife.findById(mExpenseAccountCurrencyExchangeFromLayout, R.id.text);
        fromAmountEdit = ButterKnife.findById(mExpenseAccountCurrencyExchangeFromLayout, R.id.edit_text);

        toCurrencyText = ButterKnife.findById(mExpenseAccountCurrencyExchangeToLayout, R.id.text);
        toAmountEdit = ButterKnife.findById(mExpenseAccountCurrencyExchangeToLayout, R.id.edit_text);
        // A recreated screen still knows which side the open currency picker was started for.
        if (savedInstanceState != null && savedInstanceState.containsKey("pending-to")) {
            selectedCurrencyView = savedInstanceState.getBoolean("pending-to") ? toCurrencyText : fromCurrencyText;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending pick is saved; when none is pending the key is absent, and onCreate
        // leaves selectedCurrencyView null.
        if (selectedCurrencyView != null) {
            outState.putBoolean("pending-to", selectedCurrencyView == toCurrencyText);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Save is shown only when each amount is non-empty, is not a lone decimal point and parses
        // to more than zero, and the to side no longer shows the choose-currency prompt. For
        // example, from "12.5" and to "0" hides Save, because the to amount is not above zero. The
        // text bindings in initViews call supportInvalidateOptionsMenu, so this check runs again
        // on each edit.
        menu.findItem(R.id.action_save).setVisible(!TextUtils.isEmpty(fromAmountEdit.getText()) && !".".equals(fromAmountEdit.getText().toString()) && Double.parseDouble(fromAmountEdit.getText().toString()) > 0 &&
                !TextUtils.isEmpty(toAmountEdit.getText()) && !".".equals(toAmountEdit.getText().toString()) && Double.parseDouble(toAmountEdit.getText().toString()) > 0 &&
                !getString(R.string.title_choose_currency).equals(toCurrencyText.getText().toString()));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        // Preselects the code from CurrencyHelper.getCurrencyCode when the joined code text, such
        // as "[USD, EUR]", contains it as a substring; otherwise it takes the first code, which
        // the check in onCreate guarantees exists.
        fromCurrencyText.setText(Arrays.toString(currencyCodes).contains(CurrencyHelper.getCurrencyCode(this)) ? CurrencyHelper.getCurrencyCode(this) : currencyCodes[0]);

        toCurrencyText.setText(R.string.title_choose_currency);
        // The original background is parked in the tag so onActivityResult can restore it once a
        // to currency is picked; until then the row is drawn as underlined bold text with no
        // background.
        toCurrencyText.setTag(toCurrencyText.getBackground());
        setBackgroundCompat(toCurrencyText, null);
        setTextStyle(toCurrencyText, R.style.TextAppearance_AppCompat_Large);
        toCurrencyText.setPaintFlags(toCurrencyText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        toCurrencyText.setTypeface(toCurrencyText.getTypeface(), Typeface.BOLD);

        fromAmountEdit.requestFocus();

        mTips1TextView.setText(R.string.currency_exchange_tips_1);
        mTips2TextView.setText(R.string.currency_exchange_tips_2);

        mExpenseAccountCurrencyExchangeDayTextView.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                return getLayoutInflater().inflate(R.layout.text_view, mExpenseAccountCurrencyExchangeDayTextView, false);
            }
        });
        // Seeds the tag with the current time; on this first call setSelectedDay finds no tag and
        // compares against the current time instead.
        setSelectedDay(System.currentTimeMillis());
        // Each arrow's click binding is made inside the Runnable handed to loadTintedImage, not
        // directly here.
        loadTintedImage(mPreviousDayImageView, R.drawable.ic_left, R.color.secondary_text_default_material_light, new Runnable() {
            @Override
            public void run() {
                ExpenseAccountCurrencyExchangeActivity.this.bindClicks(mPreviousDayImageView, new rx.functions.Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        ExpenseAccountCurrencyExchangeActivity.this.handleViewClick(mPreviousDayImageView);
                    }
                });
            }
        });
        loadTintedImage(mNextDayImageView, R.drawable.ic_right, R.color.secondary_text_default_material_light, new Runnable() {
            @Override
            public void run() {
                ExpenseAccountCurrencyExchangeActivity.this.bindClicks(mNextDayImageView, new rx.functions.Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        ExpenseAccountCurrencyExchangeActivity.this.handleViewClick(mNextDayImageView);
                    }
                });
            }
        });
        bindThrottledClicks(fromCurrencyText, new rx.functions.Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                // The side is recorded before handleViewClick runs, because its text-id case
                // compares against this field to pick the from or the to picker.
                selectedCurrencyView = fromCurrencyText;
                ExpenseAccountCurrencyExchangeActivity.this.handleViewClick(selectedCurrencyView);
            }
        });
        bindThrottledClicks(toCurrencyText, new rx.functions.Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                selectedCurrencyView = toCurrencyText;
                ExpenseAccountCurrencyExchangeActivity.this.handleViewClick(selectedCurrencyView);
            }
        });
        bindThrottledClicks(mExpenseAccountCurrencyExchangeDayTextView, new rx.functions.Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                ExpenseAccountCurrencyExchangeActivity.this.handleViewClick(mExpenseAccountCurrencyExchangeDayTextView);
            }
        });
        bindMenuItemClicks((Toolbar) ButterKnife.findById(this, R.id.expense_account_currency_exchange_toolbar), new rx.functions.Action1<MenuItem>() {
            @Override
            public void call(MenuItem menuItem) {
                ExpenseAccountCurrencyExchangeActivity.this.handleMenuItem(menuItem);
            }
        });
        // Each edit in either amount invalidates the menu, so onPrepareOptionsMenu re-checks
        // whether Save may show.
        bindTextChanges(fromAmountEdit, new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {
            @Override
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent) {
                ExpenseAccountCurrencyExchangeActivity.this.supportInvalidateOptionsMenu();
            }
        });
        bindTextChanges(toAmountEdit, new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {
            @Override
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent) {
                ExpenseAccountCurrencyExchangeActivity.this.supportInvalidateOptionsMenu();
            }
        });

        // The main layout is made visible only after all rows and bindings are set up.
        mExpenseAccountCurrencyExchangeItemView.setVisibility(View.VISIBLE);
    }

    /**
     * Validates in a fixed order and shows one message for the first failure: same or unchosen
     * currency, then a zero amount, then too little balance. saveExchange runs only when all three
     * pass. For example, USD 100 to USD 80 stops at the first check.
     */
    private void handleMenuItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_save:
                String fromCurrency = fromCurrencyText.getText().toString();
                String toCurrency = toCurrencyText.getText().toString();
                // An empty field counts as zero, which the second check then rejects.
                double fromAmount = TextUtils.isEmpty(fromAmountEdit.getText()) ? 0 : Double.parseDouble(fromAmountEdit.getText().toString());
                double toAmount = TextUtils.isEmpty(toAmountEdit.getText()) ? 0 : Double.parseDouble(toAmountEdit.getText().toString());
                if (fromCurrency.equals(toCurrency) || toCurrency.equals(getString(R.string.title_choose_currency))) {
                    showMessageDialog(R.string.please_choose_the_currency);
                } else if (fromAmount == 0 || toAmount == 0) {
                    showMessageDialog(R.string.please_enter_the_amount);
                } else if (!hasEnoughBalance(fromCurrency, fromAmount)) {
                    fromAmountEdit.requestFocus();
                    showMessageDialog(R.string.balance_exchange_not_enough);
                } else {
                    saveExchange();
                }
                break;
        }
    }

    /**
     * Rereads all fields itself instead of taking them from handleMenuItem, and throws if the
     * conditions handleMenuItem checked do not hold.
     */
    private void saveExchange() {
        final String fromCurrency = fromCurrencyText.getText().toString();
        final String toCurrency = toCurrencyText.getText().toString();
        final double fromAmount = TextUtils.isEmpty(fromAmountEdit.getText()) ? 0 : Double.parseDouble(fromAmountEdit.getText().toString());
        final double toAmount = TextUtils.isEmpty(toAmountEdit.getText()) ? 0 : Double.parseDouble(toAmountEdit.getText().toString());
        // The day is read from the switcher's tag, where setSelectedDay stores it as a Long of
        // epoch milliseconds.
        final Date exchangeDate = new Date(Long.parseLong(mExpenseAccountCurrencyExchangeDayTextView.getTag().toString()));
        if (fromCurrency.equals(toCurrency) || toCurrency.equals(getString(R.string.title_choose_currency)) || !(fromAmount > 0) || !(toAmount > 0))
            throw new RuntimeException();
        // The entries are built and inserted in the function passed to
        // DatabaseManager.queryFromActivity; both carry the same day and go into one insertInTx
        // call.
        DatabaseManager.queryFromActivity(ExpenseAccountCurrencyExchangeActivity.this, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, Balance[]>() {
            @Override
            public Balance[] apply(BalanceDao dao) {
                Balance fromBalance = new Balance();
                // The from side is stored as a negative expense and the to side as a positive one.
                // Exchanging 100 USD for 90 EUR writes -100 under USD and 90 under EUR.
                fromBalance.setExpense(-fromAmount);
                fromBalance.setCurrencyCode(fromCurrency);
                fromBalance.setDate(exchangeDate);

                Balance toBalance = new Balance();
                toBalance.setExpense(toAmount);
                toBalance.setCurrencyCode(toCurrency);
                toBalance.setDate(exchangeDate);

                dao.insertInTx(new Balance[]{fromBalance, toBalance});

                return new Balance[]{fromBalance, toBalance};
            }
        }, new DatabaseManager.ResultCallback<Balance[]>() {
            @Override
            public void onResult(Balance[] exchangeBalances) {
                // Only a two-entry result counts as saved. In that case the from entry is posted
                // on EventBus and the screen closes through onBackPressed; any other result leaves
                // the screen open.
                if (exchangeBalances != null && exchangeBalances.length == 2) {
                    EventBus.getInstance().post(exchangeBalances[0]);
                    ExpenseAccountCurrencyExchangeActivity.this.onBackPressed();
                }
            }
        });
    }

    private void handleViewClick(View view) {
        // Each date case below starts from the day in the switcher's tag, or from the current time
        // when no day is stored yet.
        Calendar calendar = Calendar.getInstance();
        switch (view.getId()) {
            case R.id.expense_account_currency_exchange_previous_day_image_view:
                calendar.setTimeInMillis(mExpenseAccountCurrencyExchangeDayTextView.getTag() == null ? System.currentTimeMillis() : Long.parseLong(mExpenseAccountCurrencyExchangeDayTextView.getTag().toString()));
                // Calendar.add rolls across month and year ends, so stepping back from 1 March
                // gives the last day of February.
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                setSelectedDay(calendar.getTimeInMillis());
                break;
            case R.id.expense_account_currency_exchange_next_day_image_view:
                calendar.setTimeInMillis(mExpenseAccountCurrencyExchangeDayTextView.getTag() == null ? System.currentTimeMillis() : Long.parseLong(mExpenseAccountCurrencyExchangeDayTextView.getTag().toString()));
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                setSelectedDay(calendar.getTimeInMillis());
                break;
            case R.id.expense_account_currency_exchange_day_text_view:
                calendar.setTimeInMillis(mExpenseAccountCurrencyExchangeDayTextView.getTag() == null ? System.currentTimeMillis() : Long.parseLong(mExpenseAccountCurrencyExchangeDayTextView.getTag().toString()));
                // The month is passed straight through from Calendar, and onDateSet feeds the
                // picker's values straight back into Calendar.set, so both ends use the same
                // numbering.
                DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show(getFragmentManager(), DatePickerDialog.class.getName());
                break;
            // Both currency rows use the id text, so the branch is chosen by selectedCurrencyView,
            // which the click bindings set just before this call.
            case R.id.text:
                Intent intent = new Intent(getApplicationContext(), ChooseCurrencyActivity.class);
                if (selectedCurrencyView == fromCurrencyText) {
                    // The from picker lists only codes that have balances, minus the one already
                    // on the to side. If that leaves nothing, for example a single EUR balance
                    // with EUR chosen as the to currency, the pending pick is cleared and no
                    // picker opens.
                    List<String> list = new ArrayList<>();
                    String toCurrency = toCurrencyText.getText().toString();
                    for (String currencyCode : currencyCodes)
                        if (!currencyCode.equals(toCurrency))
                            list.add(currencyCode);
                    if (list.isEmpty()) {
                        selectedCurrencyView = null;
                        return;
                    }
                    intent.putExtra(String[].class.getName(), list.toArray(new String[list.size()]));
                    startActivityForResultAnimated(intent, 0);
                } else if (selectedCurrencyView == toCurrencyText)
                    startActivityForResultAnimated(intent, 0);
                else
                    throw new RuntimeException();
                break;
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // Starts from the current moment and replaces only the year, month and day, so the time of
        // day stays the current time; setSelectedDay then picks the slide direction from the old
        // tag.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        setSelectedDay(calendar.getTimeInMillis());
    }

    /**
     * Chooses the switcher animation by comparing the new day with the stored one: a later day
     * slides in from the right, an earlier one from the left, and an equal one fades. The new
     * value is then stored in the tag, which handleViewClick, saveExchange and hasEnoughBalance
     * read back.
     */
    private void setSelectedDay(long day) {
        long oldDayLong = mExpenseAccountCurrencyExchangeDayTextView.getTag() == null ? System.currentTimeMillis() : Long.parseLong(mExpenseAccountCurrencyExchangeDayTextView.getTag().toString());
        if (oldDayLong < day) {
            mExpenseAccountCurrencyExchangeDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.m_slide_in_right));
            mExpenseAccountCurrencyExchangeDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.m_slide_out_left));
        } else if (oldDayLong == day) {
            mExpenseAccountCurrencyExchangeDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            mExpenseAccountCurrencyExchangeDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        } else {
            mExpenseAccountCurrencyExchangeDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
            mExpenseAccountCurrencyExchangeDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
        }
        // A day that falls on today is replaced by the current time, so choosing today through the
        // picker or the arrows records the present moment.
        if (DateUtils.isToday(day))
            day = System.currentTimeMillis();
        mExpenseAccountCurrencyExchangeDayTextView.setTag(day);
        mExpenseAccountCurrencyExchangeDayTextView.setText(formatRelativeDate(day));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one both currency pickers use. A pick equal to the other side's
        // code is ignored, which keeps the two sides different; either way the pending side is
        // cleared afterwards.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Currency currency = (Currency) data.getSerializableExtra(Currency.class.getName());
            if (selectedCurrencyView == fromCurrencyText) {
                if (!currency.getCode().equals(toCurrencyText.getText().toString())) {
                    selectedCurrencyView.setText(currency.getCode());
                    fromAmountEdit.requestFocus();
                    supportInvalidateOptionsMenu();
                }
            } else if (selectedCurrencyView == toCurrencyText) {
                if (!currency.getCode().equals(fromCurrencyText.getText().toString())) {
                    // Undoes the styling from initViews: the background saved in the tag comes
                    // back and the larger style applies. The paint flags and typeface are copied
                    // from the from side, so both rows match.
                    setBackgroundCompat(selectedCurrencyView, (Drawable) selectedCurrencyView.getTag());
                    setTextStyle(selectedCurrencyView, R.style.TextAppearance_AppCompat_Display1);
                    selectedCurrencyView.setPaintFlags(fromCurrencyText.getPaintFlags());
                    selectedCurrencyView.setTypeface(fromCurrencyText.getTypeface());
                    selectedCurrencyView.setText(currency.getCode());
                    toAmountEdit.requestFocus();
                    supportInvalidateOptionsMenu();
                }
            } else
                throw new RuntimeException();
            selectedCurrencyView = null;
        }
    }

    /**
     * Uses the context-taking setTextAppearance below API 23 and the single-argument form from 23
     * on. The colour is set afterwards, so the accent colour replaces whatever colour the style
     * sets.
     */
    private void setTextStyle(TextView textView, int resourceId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            textView.setTextAppearance(textView.getContext(), resourceId);
        else
            textView.setTextAppearance(resourceId);
        textView.setTextColor(android.support.v4.content.ContextCompat.getColor(textView.getContext(), R.color.colorAccent));
    }

    private void setBackgroundCompat(TextView textView, Drawable drawable) {
        // setBackground exists from API 16 on, and older devices use setBackgroundDrawable;
        // passing null removes the background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            textView.setBackgroundDrawable(drawable);
        else
            textView.setBackground(drawable);
    }

    /**
     * Returns true without checking when the intent's date is after the exchange day. Otherwise
     * the first balance with a matching code decides, and its expense must be at least the amount;
     * for example, 50 against 80 fails. A code with no balance gives false.
     */
    private boolean hasEnoughBalance(String currencyCode, double amount) {
        Date exchangeDate = new Date(Long.parseLong(mExpenseAccountCurrencyExchangeDayTextView.getTag().toString()));
        if (date == null || date.compareTo(exchangeDate) == 1)
            return true;
        for (Balance balance : balances)
            if (balance.getCurrencyCode().equals(currencyCode))
                return balance.getExpense() >= amount;
        return false;
    }

    private void showMessageDialog(int textId) {
        Bundle bundle = new Bundle();
        // The dialog receives a two-element String[] under the String[] class name, with the
        // screen title first and the message second.
        bundle.putSerializable(String[].class.getName(), new String[]{getString(R.string.title_expense_account_currency_exchange), getString(textId)});
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setArguments(bundle);
        fragment.show(getSupportFragmentManager(), MessageDialogFragment.class.getName());
    }
}

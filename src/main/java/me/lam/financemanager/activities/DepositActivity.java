/*
 * Records a deposit for one savings account on a chosen day in a chosen currency. onCreate reads
 * an account balance, a list of per-currency balances and a date from the launching intent, throws
 * if any is unusable, and derives the selectable currency codes. initViews then fills in and wires
 * the views. The chosen day is kept only as the millisecond tag of the day TextSwitcher:
 * setDisplayedDate writes it, and the arrows, picker, balance check and save read it back. Saving
 * validates the amount, inserts a Balance holding the negated amount as savings, posts it to the
 * EventBus and leaves the screen.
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

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.lam.financemanager.R;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.daos.BalanceDao;
import me.lam.financemanager.daos.Currency;
import me.lam.financemanager.fragments.MessageDialogFragment;
import me.lam.financemanager.utils.CurrencyHelper;
import me.lam.financemanager.utils.DatabaseManager;
import me.lam.financemanager.utils.EventBus;

public class DepositActivity extends BaseActivity
        implements DatePickerDialog.OnDateSetListener {
    @Bind(R.id.deposit_layout)
    View mDepositItemView;
    @Bind(R.id.text)
    TextView mCurrencyCodeTextView;
    @Bind(R.id.edit_text)
    EditText mMoneyEditText;
    @Bind(R.id.image)
    ImageView mCalculatorImageView;
    @Bind(R.id.deposit_tips_text_1)
    TextView mTips1TextView;
    @Bind(R.id.deposit_tips_text_2)
    TextView mTips2TextView;
    @Bind(R.id.deposit_tips_text_3)
    TextView mTips3TextView;
    @Bind(R.id.deposit_previous_day_image_view)
    ImageView mPreviousDayImageView;
    @Bind(R.id.deposit_next_day_image_view)
    ImageView mNextDayImageView;
    @Bind(R.id.deposit_day_text_view)
    TextSwitcher mDepositDayTextView;
    @Bind(R.id.deposit_tips_text_caption_layout)
    View mDepositTipsTextCaptionLayoutView;

    /**
     * Set in onCreate from the intent, which throws unless balance, balances and date are present,
     * so later code uses them without null checks. currencyCodes holds one code per entry of
     * balances.
     */
    private Balance balance;
    private List<Balance> balances;
    private Date date;
    private String[] currencyCodes;

    /**
     * Handles only the save action. An empty amount counts as 0 and triggers the enter-amount
     * message. Otherwise hasEnoughBalance chooses between the not-enough message and saveDeposit.
     */
    private void onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                final String savingsAccountBalanceCurrency = mCurrencyCodeTextView.getText().toString();
                final double savingsAccountBalanceAmountDeposit = TextUtils.isEmpty(mMoneyEditText.getText()) ? 0.0 : Double.parseDouble(mMoneyEditText.getText().toString());
                if (savingsAccountBalanceAmountDeposit == 0) {
                    showMessageDialog(R.string.please_enter_the_amount);
                } else if (!hasEnoughBalance(savingsAccountBalanceCurrency, savingsAccountBalanceAmountDeposit)) {
                    showMessageDialog(R.string.savings_account_balance_deposit_not_enough);
                } else {
                    saveDeposit();
                }
                break;
        }
    }

    /**
     * The local date is the selected day read from the tag, and it shadows the field. When the
     * field date is later than that day, Date.compareTo returns 1 and the deposit passes without a
     * check. Otherwise the first balance with the same currency decides: savings 100 with an
     * amount of 150 gives false. If no balance has that currency, the result is also false.
     */
    private boolean hasEnoughBalance(String savingsAccountBalanceCurrency, double savingsAccountBalanceAmountDeposit) {
        Date date = new Date(Long.parseLong(mDepositDayTextView.getTag().toString()));

        if (this.date == null || this.date.compareTo(date) == 1) {
            return true;
        } else {
            for (Balance balance : balances) {
                if (balance.getCurrencyCode().equals(savingsAccountBalanceCurrency)) {
                    return balance.getSavings() >= savingsAccountBalanceAmountDeposit;
                }
            }
            return false;
        }
    }

    /**
     * Picks the animation by comparing the new time with the tagged one, or with the current time
     * when there is no tag yet. A later time slides in from the right, an equal time fades, and an
     * earlier time slides in from the left. A day that is today is replaced by the current time,
     * so today's deposit records the present moment and not a carried-over time of day. The tag
     * holds a Long, and readers parse it back through toString.
     */
    private void setDisplayedDate(long date) {
        long displayedDate = mDepositDayTextView.getTag() == null ? System.currentTimeMillis() : Long.parseLong(mDepositDayTextView.getTag().toString());

        if (displayedDate < date) {
            mDepositDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.m_slide_in_right));
            mDepositDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.m_slide_out_left));
        } else if (displayedDate == date) {
            mDepositDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            mDepositDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        } else {
            mDepositDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
            mDepositDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
        }
        if (DateUtils.isToday(date)) {
            date = System.currentTimeMillis();
        }
        mDepositDayTextView.setTag(date);

        mDepositDayTextView.setText(formatRelativeDate(date));
    }

    /**
     * The arrows move the tagged time by one day with Calendar.add, which carries over month and
     * year ends, so 31 December plus one day becomes 1 January. The day text opens the date picker
     * preset to the tagged day. The currency text starts ChooseCurrencyActivity with the allowed
     * codes under request code 0.
     */
    private void onViewClicked(View view) {
        final Calendar calendar = Calendar.getInstance();
        switch (view.getId()) {
            case R.id.deposit_previous_day_image_view:
                calendar.setTimeInMillis(mDepositDayTextView.getTag() == null ? System.currentTimeMillis() : Long.parseLong(mDepositDayTextView.getTag().toString()));
                calendar.add(Calendar.DAY_OF_YEAR, -1);

                setDisplayedDate(calendar.getTimeInMillis());
                break;
            case R.id.deposit_next_day_image_view:
                calendar.setTimeInMillis(mDepositDayTextView.getTag() == null ? System.currentTimeMillis() : Long.parseLong(mDepositDayTextView.getTag().toString()));
                calendar.add(Calendar.DAY_OF_YEAR, 1);

                setDisplayedDate(calendar.getTimeInMillis());
                break;
            case R.id.deposit_day_text_view:
                calendar.setTimeInMillis(mDepositDayTextView.getTag() == null ? System.currentTimeMillis() : Long.parseLong(mDepositDayTextView.getTag().toString()));

                final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.show(getFragmentManager(), DatePickerDialog.class.getName());
                break;
            case R.id.text:
                final Intent chooseCurrencyIntent = new Intent(getApplicationContext(), ChooseCurrencyActivity.class);
                chooseCurrencyIntent.putExtra(String[].class.getName(), currencyCodes);
                startActivityForResultAnimated(chooseCurrencyIntent, 0);
                break;
        }
    }

    /**
     * The dialog gets its title and message as a two-element String[] argument stored under the
     * String[] class name, with the deposit title first.
     */
    private void showMessageDialog(int messageId) {
        Bundle args = new Bundle();
        args.putSerializable(String[].class.getName(), new String[]{getString(R.string.title_deposit), getString(messageId)});

        final MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setArguments(args);
        messageDialogFragment.show(getSupportFragmentManager(), MessageDialogFragment.class.getName());
    }

    /**
     * Reads currency, amount and day from the views again at save time. The new record takes its
     * account from the intent balance and stores the amount negated as savings with zero expense,
     * so depositing 50 stores savings -50.
     */
    private void saveDeposit() {
        final String savingsAccountBalanceCurrency = mCurrencyCodeTextView.getText().toString();
        final double savingsAccountBalanceAmountDeposit = TextUtils.isEmpty(mMoneyEditText.getText()) ? 0.0 : Double.parseDouble(mMoneyEditText.getText().toString());
        final Date depositDate = new Date(Long.parseLong(mDepositDayTextView.getTag().toString()));

        DatabaseManager.DaoFunction<BalanceDao, Balance> queryCall = new DatabaseManager.DaoFunction<BalanceDao, Balance>() {
            @Override
            public Balance apply(BalanceDao dao) {
                final Balance balance = new Balance();
                balance.setAccount(DepositActivity.this.balance.getAccount());
                balance.setSavings(-savingsAccountBalanceAmountDeposit);
                balance.setExpense(0.0);
                balance.setCurrencyCode(savingsAccountBalanceCurrency);
                balance.setDate(depositDate);
                // The value returned by dao.insert becomes the id before the record is posted.
                balance.setId(dao.insert(balance));
                return balance;
            }
        };
        // A null result does nothing and the screen stays open. Otherwise the new Balance is
        // posted to subscribers before the screen is left.
        DatabaseManager.ResultCallback<Balance> resultCallback = new DatabaseManager.ResultCallback<Balance>() {
            @Override
            public void onResult(Balance result) {
                if (result != null) {
                    EventBus.getInstance().post(result);

                    onBackPressed();
                }
            }
        };

        DatabaseManager.queryFromActivity(this, Balance.class, queryCall, resultCallback);
    }

    /**
     * The first currency shown is the intent balance's code if it appears in the joined text of
     * currencyCodes, otherwise the device currency from CurrencyHelper if it appears there,
     * otherwise the first code. For example, codes [USD, EUR] and a balance in EUR show EUR.
     * currencyCodes[0] exists because onCreate rejects an empty list.
     */
    @Override
    public void initViews(Bundle savedInstanceState) {
        mCurrencyCodeTextView.setText(Arrays.toString(currencyCodes).contains(balance.getCurrencyCode()) ? balance.getCurrencyCode()
                : Arrays.toString(currencyCodes).contains(CurrencyHelper.getCurrencyCode(this)) ? CurrencyHelper.getCurrencyCode(this) : currencyCodes[0]);

        mMoneyEditText.requestFocus();

        mTips1TextView.setText(getString(R.string.deposit_tips_1, balance.getAccount()));
        mTips2TextView.setText(R.string.deposit_tips_2);
        mTips3TextView.setText(R.string.deposit_tips_3);

        // The factory must be set before setDisplayedDate, since TextSwitcher builds the views it
        // switches between from it.
        mDepositDayTextView.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                return getLayoutInflater().inflate(R.layout.text_view, mDepositDayTextView, false);
            }
        });
        setDisplayedDate(System.currentTimeMillis());

        mCalculatorImageView.setVisibility(View.GONE);

        // The arrow click bindings are made in the callback given to loadTintedImage, not directly
        // here.
        loadTintedImage(mPreviousDayImageView, R.drawable.ic_left, R.color.secondary_text_default_material_light, new Runnable() {
            @Override
            public void run() {
                bindClicks(mPreviousDayImageView, new rx.functions.Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        onViewClicked(mPreviousDayImageView);
                    }
                });
            }
        });
        loadTintedImage(mNextDayImageView, R.drawable.ic_right, R.color.secondary_text_default_material_light, new Runnable() {
            @Override
            public void run() {
                bindClicks(mNextDayImageView, new rx.functions.Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        onViewClicked(mNextDayImageView);
                    }
                });
            }
        });
        bindThrottledClicks(mCurrencyCodeTextView, new rx.functions.Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                onViewClicked(mCurrencyCodeTextView);
            }
        });
        bindThrottledClicks(mDepositDayTextView, new rx.functions.Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                onViewClicked(mDepositDayTextView);
            }
        });

        Toolbar toolbar = ButterKnife.findById(this, R.id.deposit_toolbar);
        bindMenuItemClicks(toolbar, new rx.functions.Action1<MenuItem>() {
            @Override
            public void call(MenuItem menuItem) {
                onMenuItemSelected(menuItem);
            }
        });

        // Each text change re-runs onPrepareOptionsMenu, which shows or hides the save item for
        // the new amount.
        bindTextChanges(mMoneyEditText, new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {
            @Override
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent) {
                supportInvalidateOptionsMenu();
            }
        });

        mDepositTipsTextCaptionLayoutView.setVisibility(View.VISIBLE);
        mDepositItemView.setVisibility(View.VISIBLE);
    }

    /**
     * The calendar starts at the current time, so the picked day keeps the current time of day.
     * monthOfYear is used as Calendar's zero-based month, which matches how the picker was opened.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DATE, dayOfMonth);

        setDisplayedDate(calendar.getTimeInMillis());
    }

    /**
     * Request code 0 is the currency chooser. The chosen Currency comes back as an extra keyed by
     * its class name, and a cancelled result leaves the code unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0 && resultCode == RESULT_OK) {
            final Currency currency = (Currency) data.getSerializableExtra(Currency.class.getName());
            mCurrencyCodeTextView.setText(currency.getCode());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_deposit);

        setupToolbar(R.id.deposit_toolbar, true);

        ButterKnife.bind(this);

        balance = (Balance) getIntent().getSerializableExtra(Balance.class.getName());
        balances = (List<Balance>) getIntent().getSerializableExtra(List.class.getName());
        date = (Date) getIntent().getSerializableExtra(Date.class.getName());

        // The screen refuses to run, by throwing, if the balance is missing or fails
        // isUnhiddenSavingsWithAccount, if the list is null or empty, or if there is no date.
        if (balance == null || !balance.isUnhiddenSavingsWithAccount() || balances == null || balances.isEmpty() || date == null) {
            throw new RuntimeException();
        }

        final int size = balances.size();
        currencyCodes = new String[size];
        for (int i = 0; i < size; i++) {
            currencyCodes[i] = balances.get(i).getCurrencyCode();
        }

        setTitle(balance.getAccount() + " " + getString(R.string.title_deposit));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Save is shown only for a non-empty amount that is not a lone dot and parses above zero: 0.5
     * shows it, while 0 or . hides it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem save = menu.findItem(R.id.action_save);
        save.setVisible(!TextUtils.isEmpty(mMoneyEditText.getText()) && !".".equals(mMoneyEditText.getText().toString()) && Double.parseDouble(mMoneyEditText.getText().toString()) > 0);

        return super.onPrepareOptionsMenu(menu);
    }
}

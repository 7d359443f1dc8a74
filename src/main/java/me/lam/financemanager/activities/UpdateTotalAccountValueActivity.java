/*
 * Lets the user change the savings amount, currency and date of a Balance passed in the launching
 * intent, then writes that Balance back to the database. onCreate reads the Balance and rejects it
 * unless it is non-null and passes isUnhiddenSavingsWithAccount. initViews fills the views and
 * binds the clicks. The chosen day lives only as epoch millis in the tag of the day TextSwitcher:
 * setDay writes it, and the arrows, the date picker and the save read it. The save item's
 * visibility follows the amount text. A zero amount must pass a confirm dialog before
 * saveTotalAccountValue updates the row, posts the Balance on the EventBus and leaves the screen.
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

import java.util.Calendar;
import java.util.Date;

import rx.functions.Action1;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import me.lam.financemanager.R;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.daos.BalanceDao;
import me.lam.financemanager.daos.Currency;
import me.lam.financemanager.fragments.ConfirmDialogFragment;
import me.lam.financemanager.utils.DatabaseManager;
import me.lam.financemanager.utils.EventBus;

public class UpdateTotalAccountValueActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, ConfirmDialogFragment.ConfirmCallback {

    /**
     * These fields are filled by ButterKnife.bind in onCreate and are null before that call.
     * initViews makes this root view visible only as its last step.
     */
    @Bind(R.id.update_total_account_value_layout) View mUpdateTotalAccountValueItemView;

    @Bind(R.id.text) TextView mCurrencyCodeTextView;
    @Bind(R.id.edit_text) EditText mMoneyEditText;
    @Bind(R.id.image) ImageView mCalculatorImageView;

    @Bind(R.id.update_total_account_value_tips_text_1) TextView mTips1TextView;
    @Bind(R.id.update_total_account_value_tips_text_2) TextView mTips2TextView;
    @Bind(R.id.update_total_account_value_tips_text_3) TextView mTips3TextView;

    @Bind(R.id.update_total_account_value_previous_day_image_view) ImageView mPreviousDayImageView;
    @Bind(R.id.update_total_account_value_next_day_image_view) ImageView mNextDayImageView;
    /**
     * The tag holds the selected day as a Long in epoch millis. Every reader treats a null tag as
     * the current time.
     */
    @Bind(R.id.update_total_account_value_day_text_view) TextSwitcher mUpdateTotalAccountValueDayTextView;

    /**
     * The row being edited. It is read from the intent in onCreate and mutated in place by
     * saveTotalAccountValue.
     */
    private Balance balance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_total_account_value);

        setupToolbar(R.id.update_total_account_value_toolbar, true);

        // Binding must follow setContentView, because the ids are looked up in the layout it
        // inflates.
        ButterKnife.bind(this);

        // The extra is keyed by the Balance class name. A missing or failing balance ends the
        // activity with a RuntimeException on the next line.
        balance = (Balance) getIntent().getSerializableExtra(Balance.class.getName());
        if (balance == null || !balance.isUnhiddenSavingsWithAccount()) throw new RuntimeException();
        setTitle(balance.getAccount());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Save is shown only when the text is not a lone "." and parses to a value of zero or
        // more. An empty field counts as "0", so it shows Save. For example, "12.5" shows the item
        // and "." hides it.
        menu.findItem(R.id.action_save).setVisible(!".".equals(mMoneyEditText.getText().toString()) && Double.parseDouble(TextUtils.isEmpty(mMoneyEditText.getText()) ? "0" : mMoneyEditText.getText().toString()) >= 0);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the save item is handled. Any other id falls through the switch and does nothing.
     */
    private void handleMenuItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_save:
                // Zero, including an empty field, first goes through a confirm dialog, which
                // reaches the save through onConfirm. Any other amount saves straight away.
                double savings = TextUtils.isEmpty(mMoneyEditText.getText()) ? 0 : Double.parseDouble(mMoneyEditText.getText().toString());
                if (savings == 0)
                    showZeroConfirmDialog();
                else
                    saveTotalAccountValue();
                break;
        }
    }

    /**
     * Builds a fresh Calendar on each click. The day cases start it from the tag, or from now when
     * no tag is set yet.
     */
    private void handleViewClick(View view) {
        Calendar calendar = Calendar.getInstance();

        switch (view.getId()) {
            case R.id.text:
                // Request code 0 is the one onActivityResult checks before it reads the returned
                // Currency.
                startActivityForResultAnimated(new Intent(getApplicationContext(), ChooseCurrencyActivity.class), 0);
                break;
            case R.id.update_total_account_value_day_text_view:
                // The picker opens on the stored day. Calendar.MONTH is zero-based, and onDateSet
                // puts the month back into Calendar.MONTH unchanged, so both ends use the same
                // base.
                calendar.setTimeInMillis(mUpdateTotalAccountValueDayTextView.getTag() == null ? System.currentTimeMillis() : Long.parseLong(mUpdateTotalAccountValueDayTextView.getTag().toString()));
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                        UpdateTotalAccountValueActivity.this,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE)
                );
                datePickerDialog.show(getFragmentManager(), DatePickerDialog.class.getName());
                break;
            case R.id.update_total_account_value_previous_day_image_view:
                calendar.setTimeInMillis(mUpdateTotalAccountValueDayTextView.getTag() == null ? System.currentTimeMillis() : Long.parseLong(mUpdateTotalAccountValueDayTextView.getTag().toString()));
                // Calendar.add carries across month and year borders. For example, stepping back
                // from 1 January gives 31 December of the previous year, with the time of day
                // unchanged.
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                setDay(calendar.getTimeInMillis());
                break;
            case R.id.update_total_account_value_next_day_image_view:
                calendar.setTimeInMillis(mUpdateTotalAccountValueDayTextView.getTag() == null ? System.currentTimeMillis() : Long.parseLong(mUpdateTotalAccountValueDayTextView.getTag().toString()));
                // Steps one day forward. The same rollover holds, so 31 December goes to 1
                // January.
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                setDay(calendar.getTimeInMillis());
                break;
        }
    }

    /**
     * Shows a new day and picks the animation by direction against the stored day. A later day
     * slides in from the right, an earlier one from the left, and an equal one fades.
     */
    private void setDay(long timeInMillis) {
        // The old value is read here, before the setTag below replaces it, so the comparison is
        // old day against new day.
        long currentTimeInMillis = mUpdateTotalAccountValueDayTextView.getTag() == null ? System.currentTimeMillis() : Long.parseLong(mUpdateTotalAccountValueDayTextView.getTag().toString());

        // For example, with 15:00 today stored, the next arrow passes tomorrow at 15:00. That
        // value is larger, so the new text slides in from the right.
        if (currentTimeInMillis < timeInMillis) {
            mUpdateTotalAccountValueDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.m_slide_in_right));
            mUpdateTotalAccountValueDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.m_slide_out_left));
        } else if (currentTimeInMillis == timeInMillis) {
            mUpdateTotalAccountValueDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            mUpdateTotalAccountValueDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        } else {
            mUpdateTotalAccountValueDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
            mUpdateTotalAccountValueDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
        }

        // Today is stored with the current time of day
        if (DateUtils.isToday(timeInMillis)) timeInMillis = System.currentTimeMillis();
        // The tag is stored as a Long. Readers recover it through toString and Long.parseLong.
        mUpdateTotalAccountValueDayTextView.setTag(timeInMillis);

        mUpdateTotalAccountValueDayTextView.setText(formatRelativeDate(timeInMillis));
    }

    /**
     * Opens the zero-amount confirm dialog. The string array order is title, message, re-enter
     * label, submit label. This activity is passed as the callback, so confirming runs
     * onConfirm.
     */
    private void showZeroConfirmDialog() {
        Bundle bundle = new Bundle();
        bundle.putStringArray(String[].class.getName(), new String[] {getString(R.string.title_update_total_account_value), getString(R.string.update_total_account_value_zero_confirm_message), getString(R.string.update_total_account_value_zero_reenter), getString(R.string.update_total_account_value_zero_submit)});
        bundle.putSerializable(ConfirmDialogFragment.ConfirmCallback.class.getName(), this);

        ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
        dialogFragment.setArguments(bundle);
        // The dialog is tagged with its class name in the support fragment manager.
        dialogFragment.show(getSupportFragmentManager(), ConfirmDialogFragment.class.getName());
    }

    private void saveTotalAccountValue() {
        // The currency saved is whatever code the text view shows, either the balance's own or one
        // picked in ChooseCurrencyActivity.
        final String currencyCode = mCurrencyCodeTextView.getText().toString();
        // Uses the same parse as handleMenuItem, so an empty field saves as 0.
        final double savings = TextUtils.isEmpty(mMoneyEditText.getText()) ? 0 : Double.parseDouble(mMoneyEditText.getText().toString());
        // This relies on the tag already being set, which initViews does through setDay.
        final Date date = new Date(Long.parseLong(mUpdateTotalAccountValueDayTextView.getTag().toString()));
        // The values are captured as final locals first, because the anonymous DaoFunction can
        // only read final locals.
        DatabaseManager.queryFromActivity(this, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, Balance>() {
            @Override
            public Balance apply(final BalanceDao balanceDao) {
                // Mutates the activity's balance field, updates its row through the DAO, and
                // returns the same object as the result.
                balance.setCurrencyCode(currencyCode);
                balance.setSavings(savings);
                balance.setDate(date);
                balanceDao.update(balance);
                return balance;
            }
        }, new DatabaseManager.ResultCallback<Balance>() {
            @Override
            public void onResult(Balance balance) {
                // Only a non-null result is posted and closes the screen. On a null result the
                // user stays on the screen.
                if (balance != null) {
                    EventBus.getInstance().post(balance);
                    onBackPressed();
                }
            }
        });
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        // Starts from the balance's stored currency code.
        mCurrencyCodeTextView.setText(balance.getCurrencyCode());
        mMoneyEditText.requestFocus();

        mTips1TextView.setText(R.string.update_total_account_value_tips_1);
        mTips2TextView.setText(R.string.update_total_account_value_tips_2);
        mTips3TextView.setText(R.string.update_total_account_value_tips_3);

        // The factory must be set before setDay below, because TextSwitcher.setText writes into
        // the child views this factory creates.
        mUpdateTotalAccountValueDayTextView.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                return getLayoutInflater().inflate(R.layout.text_view, mUpdateTotalAccountValueDayTextView, false);
            }
        });
        // Starts on today, which also sets the tag that the save and the arrows read.
        setDay(System.currentTimeMillis());

        // The calculator icon from the shared item layout is hidden on this screen.
        mCalculatorImageView.setVisibility(View.GONE);

        // The arrow clicks are bound inside the Runnable handed to loadTintedImage. They use
        // bindClicks, unlike the currency and day views below, which use bindThrottledClicks.
        loadTintedImage(mPreviousDayImageView, R.drawable.ic_left, R.color.secondary_text_default_material_light, new Runnable() {
            @Override
            public void run() {
                bindClicks(mPreviousDayImageView, new Action1<Void>() {
                    @Override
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
                    @Override
                    public void call(Void aVoid) {
                        handleViewClick(mNextDayImageView);
                    }
                });
            }
        });

        // Tapping the currency code opens ChooseCurrencyActivity, and tapping the day opens the
        // date picker.
        bindThrottledClicks(mCurrencyCodeTextView, new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                handleViewClick(mCurrencyCodeTextView);
            }
        });
        bindThrottledClicks(mUpdateTotalAccountValueDayTextView, new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                handleViewClick(mUpdateTotalAccountValueDayTextView);
            }
        });
        // Clicks on toolbar menu items are routed to handleMenuItem, which acts only on save.
        bindMenuItemClicks((Toolbar) ButterKnife.findById(this, R.id.update_total_account_value_toolbar), new Action1<MenuItem>() {
            @Override
            public void call(MenuItem menuItem) {
                handleMenuItem(menuItem);
            }
        });
        // Each text change invalidates the menu, so onPrepareOptionsMenu re-runs and Save's
        // visibility follows the amount.
        bindTextChanges(mMoneyEditText, new Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {
            @Override
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent) {
                supportInvalidateOptionsMenu();
            }
        });

        mUpdateTotalAccountValueItemView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // getInstance keeps the current time of day, so only the date changes. Picking today
        // therefore gives a value that setDay's isToday check accepts.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        setDay(calendar.getTimeInMillis());
    }

    @Override
    public void onConfirm() {
        saveTotalAccountValue();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Currency comes back under its class name key, and only its code is kept. That code
        // is then read by saveTotalAccountValue.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Currency currency = (Currency) data.getSerializableExtra(Currency.class.getName());
            mCurrencyCodeTextView.setText(currency.getCode());
        }
    }
}

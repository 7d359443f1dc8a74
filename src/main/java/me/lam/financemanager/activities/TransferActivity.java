/*
 * Records a transfer out of the savings balance for one chosen currency. onCreate reads the
 * balances and a date from the Intent and builds the currency list. initViews fills the form and
 * wires the currency chooser, the toolbar save item and the amount field. Typing in the amount
 * field re-evaluates whether Save is shown. Pressing Save first checks the amount and the savings
 * balance. If both pass, it inserts a Balance row off the screen, posts the row on the event bus
 * and closes the activity.
 */
package me.lam.financemanager.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import rx.functions.Action1;

import com.jakewharton.rxbinding.widget.TextViewTextChangeEvent;

import me.lam.financemanager.R;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.daos.BalanceDao;
import me.lam.financemanager.daos.Currency;
import me.lam.financemanager.fragments.MessageDialogFragment;
import me.lam.financemanager.utils.CurrencyHelper;
import me.lam.financemanager.utils.DatabaseManager;
import me.lam.financemanager.utils.EventBus;

public class TransferActivity extends BaseActivity {
    @Bind(R.id.transfer_layout)
    View mTransferItemView;

    @Bind(R.id.text)
    TextView mCurrencyCodeTextView;

    @Bind(R.id.edit_text)
    EditText mMoneyEditText;

    @Bind(R.id.image)
    ImageView mCalculatorImageView;

    @Bind(R.id.transfer_tips_text_1)
    TextView mTips1TextView;

    @Bind(R.id.transfer_tips_text_2)
    TextView mTips2TextView;

    /**
     * This holds one code per entry of balances, in the same order. It is filled in onCreate and
     * read by initViews and the chooser, so it must be set before initViews runs.
     */
    private String[] currencyCodes;
    private List<Balance> balances;
    /**
     * This date comes from the Intent. It decides in hasEnoughBalance whether the balance check
     * applies at all.
     */
    private Date date;

    /**
     * The default currency test is a substring search on the joined array text. For {"USD","EUR"}
     * that text is "[USD, EUR]", so any code contained in it counts as present.
     */
    @Override
    public void initViews(Bundle savedInstanceState) {
        // Preselect the default currency if it is available, otherwise the first one
        mCurrencyCodeTextView.setText(Arrays.toString(currencyCodes).contains
                (CurrencyHelper.getCurrencyCode(this)) ? CurrencyHelper.getCurrencyCode(this) : currencyCodes[0]);

        // Focus the amount field
        mMoneyEditText.requestFocus();

        // Set tips text
        mTips1TextView.setText(
                R.string.transfer_tips_1);
        mTips2TextView.setText(
                R.string.transfer_tips_2);

        // Hide calculator image view
        mCalculatorImageView.setVisibility(View.GONE);

        // Register listeners
        bindThrottledClicks(mCurrencyCodeTextView, new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                openCurrencyChooser(mCurrencyCodeTextView);
            }
        });
        // Toolbar item clicks are routed to handleMenuItem, where only action_save does anything.
        bindMenuItemClicks((Toolbar) ButterKnife.findById(this, R.id.transfer_toolbar), new Action1<MenuItem>() {

            @Override
            public void call(MenuItem item) {
                handleMenuItem(item);
            }
        });
        bindTextChanges(mMoneyEditText, new Action1<TextViewTextChangeEvent>() {

            @Override
            public void call(TextViewTextChangeEvent textChangeEvent) {
                // Invalidating the menu makes Android call onPrepareOptionsMenu again, so Save
                // shows or hides as the amount is typed.
                supportInvalidateOptionsMenu();
            }
        });

        // This container becomes visible only after every listener and text is in place.
        mTransferItemView.setVisibility(View.VISIBLE);
    }

    /**
     * Handle click events in toolbar
     */
    private void handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                String currencyCode = mCurrencyCodeTextView.getText().toString();
                double amount;

                // An empty field is treated as 0, so it falls into the "please enter the amount"
                // branch below.
                if (TextUtils.isEmpty(mMoneyEditText.getText())) {
                    amount = 0;
                } else {
                    amount = Double.parseDouble(mMoneyEditText.getText().toString());
                }

                // The checks run in a fixed order: zero amount, then balance, then save. A
                // transfer with too little savings never reaches saveTransfer.
                if (amount == 0) {
                    showMessageDialog(R.string.please_enter_the_amount);
                } else if (!hasEnoughBalance(currencyCode, amount)) {
                    showMessageDialog(R.string.savings_account_balance_transfer_not_enough);
                } else {
                    saveTransfer();
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 matches the one passed in openCurrencyChooser. Other codes and cancelled
        // results leave the current currency unchanged.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // The chooser returns the picked Currency under its class name as the extra key.
            Currency currency = (Currency) data.getSerializableExtra(Currency.class.getName());
            mCurrencyCodeTextView.setText(currency.getCode());
        }
    }

    /**
     * Opens currency chooser
     */
    private void openCurrencyChooser(View view) {
        switch (view.getId()) {
            case R.id.text:
                Intent intent = new Intent(getApplicationContext(), ChooseCurrencyActivity.class);
                // The chooser receives exactly the codes from balances as its choices, keyed by
                // the String[] class name.
                intent.putExtra(String[].class.getName(), currencyCodes);
                startActivityForResultAnimated(intent, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Check whether there is enough savings account balance
     */
    private boolean hasEnoughBalance(String currencyCode, double amount) {
        Date today = new Date();
        // java.util.Date.compareTo returns 1 when date is later than now. A missing or future date
        // skips the check and allows the transfer.
        if (date == null || date.compareTo(today) == 1) {
            return true;
        }

        // Only the first balance whose code equals the selected code is compared, for example
        // savings 100 against amount 30 gives true.
        for (Balance balance : balances) {
            if (!balance.getCurrencyCode().equals(currencyCode)) {
                continue;
            }

            return balance.getSavings() >= amount;
        }

        // No balance in the selected currency means there is nothing to transfer from.
        return false;
    }

    /**
     * Shows message dialog
     */
    private void showMessageDialog(int resId) {
        Bundle args = new Bundle();
        // The dialog receives a two-element array: index 0 holds the transfer title and index 1
        // the message.
        args.putSerializable(String[].class.getName(), new String[]{
                getString(R.string.title_transfer), getString(resId)});
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), MessageDialogFragment.class.getName());
    }

    /**
     * Save transfer transaction
     */
    private void saveTransfer() {
        final String currencyCode = mCurrencyCodeTextView.getText().toString();
        final double amount;

        if (TextUtils.isEmpty(mMoneyEditText.getText())) {
            amount = 0;
        } else {
            // The amount is parsed again from the field rather than passed in from handleMenuItem.
            amount = Double.parseDouble(mMoneyEditText.getText().toString());
        }

        DatabaseManager.queryFromActivity(TransferActivity.this, Balance.class,
                new DatabaseManager.DaoFunction<BalanceDao, Balance>() {

                    @Override
                    public Balance apply(BalanceDao dao) {
                        Balance balance = new Balance();

                        // Decrease savings balance
                        balance.setSavings(-amount);
                        // A transfer of 50 becomes one row with savings -50 and expense 50 in the
                        // chosen currency.
                        balance.setExpense(amount);

                        balance.setCurrencyCode(currencyCode);
                        balance.setDate(new Date());
                        // The id returned by insert is stored on the same object, so the posted
                        // event carries the saved row's id.
                        balance.setId(dao.insert(balance));
                        return balance;
                    }
                },
                new DatabaseManager.ResultCallback<Balance>() {
                    @Override
                    public void onResult(Balance result) {
                        // The event is posted and the screen closed only when the query produced a
                        // row. A null result leaves the user on the form.
                        if (result != null) {
                            EventBus.getInstance().post(result);
                            // Go back
                            onBackPressed();
                        }
                    }
                });
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_transfer);

        // Set up the toolbar
        setupToolbar(R.id.transfer_toolbar, true);

        // Bind views
        ButterKnife.bind(this);

        // Get the balances and the date from the Intent extras
        Intent intent = getIntent();
        // The balances list is keyed by the List class name and the date by the Date class name.
        balances = (List<Balance>) intent.getSerializableExtra(List.class.getName());
        date = (Date) intent.getSerializableExtra(Date.class.getName());

        // Both extras are required. currencyCodes must also be non-empty, because initViews
        // falls back to its first entry.
        if (balances == null ||
                balances.isEmpty() ||
                date == null) {
            // Without these extras the activity stops at creation instead of showing a form it
            // cannot check or fill.
            throw new RuntimeException();
        }
        int size = balances.size();

        // Codes keep the order of balances and are handed to the chooser as its list of choices.
        currencyCodes = new String[size];
        for (int i = 0; i < size; ++i) {
            currencyCodes[i] = balances.get(i).getCurrencyCode();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The short-circuit order keeps parseDouble from seeing "" or ".". "0.5" shows Save, while
        // "0" or "." hide it.
        menu.findItem(R.id.action_save).setVisible(
                !TextUtils.isEmpty(mMoneyEditText.getText()) &&
                        !".".equals(mMoneyEditText.getText().toString()) &&
                        Double.parseDouble(mMoneyEditText.getText().toString()) > 0);
        return super.onPrepareOptionsMenu(menu);
    }


}

/*
 * Edits or removes one existing deposit record passed in through the launching intent. initViews
 * runs two chained database queries, sums their records per currency on a computation thread and
 * keeps the currencies with positive savings; only then does it fill the form and wire its clicks.
 * The chosen day is kept as milliseconds in the day switcher's tag: setDepositDay writes it, and
 * the click, balance and save paths read it back. Saving must pass hasEnoughBalance before the
 * record is updated, while deleting goes through a confirm dialog that calls back onConfirm. Both
 * paths post the record on EventBus and then leave the screen.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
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
 * 编辑存款.
 */
public class EditDepositActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener,
    ConfirmDialogFragment.ConfirmCallback {

  /**
   * These views are bound by ButterKnife.bind in onCreate. The deposit and undo item views are
   * made visible only after initViews has finished loading.
   */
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

  @Bind(R.id.deposit_previous_day_image_view)
  ImageView mPreviousDayImageView;

  @Bind(R.id.deposit_next_day_image_view)
  ImageView mNextDayImageView;

  /**
   * The tag on this switcher holds the selected day as epoch milliseconds. A null tag means no day
   * has been set yet, and callers then fall back to the record's own date.
   */
  @Bind(R.id.deposit_day_text_view)
  TextSwitcher mDepositDayTextView;

  @Bind(R.id.deposit_undo_item)
  View mDepositUndoItemView;

  @Bind(R.id.deposit_undo_text_view)
  View mDepositUndoTextView;

  /**
   * The record being edited, read from the intent in onCreate. saveDeposit changes it in place and
   * deleteDeposit removes it.
   */
  private Balance balance;
  /**
   * The date of the first record in the newest-first untagged list, which makes it the newest
   * date. It stays null when that list is empty, and hasEnoughBalance then accepts any amount.
   */
  private Date startDate;
  /**
   * Result of the first query in initViews. It is only checked for null when the undo message is
   * chosen.
   */
  private List<Balance> allBalances;
  /**
   * Merged per-currency totals whose summed savings are above zero, ordered by savings plus
   * expense, largest first.
   */
  private List<Balance> positiveBalances;
  /**
   * Currency codes of positiveBalances, in the same order. They are offered to the currency picker
   * and tested by hasEnoughBalance.
   */
  private String[] currencyCodes;

  /**
   * Reads the balance field, so it depends on onCreate having stored it. The first query fetches
   * untagged savings-and-expense records, newest first. Its result callback starts the second
   * query, and that query's callback merges both lists, so the form is filled only after both
   * queries have returned.
   */
  @Override protected void initViews(Bundle bundle) {
    DatabaseManager.queryFromActivity(this, Balance.class,
        new DatabaseManager.DaoFunction<BalanceDao, List<Balance>>() {

          @Override public List<Balance> apply(BalanceDao dao) {
            return dao.queryBuilder().where(dao.queryUntaggedSavingsAndExpense())
                .orderDesc(BalanceDao.Properties.Date, BalanceDao.Properties.Id)
                .list();
          }
        },
        new DatabaseManager.ResultCallback<List<Balance>>() {

          @Override public void onResult(final List<Balance> balances) {
            allBalances = balances;

            DatabaseManager.queryFromActivity(EditDepositActivity.this, Balance.class,
                new DatabaseManager.DaoFunction<BalanceDao, List<Balance>>() {

                  @Override public List<Balance> apply(BalanceDao dao) {

                    // Walking the newest-first list, startDate keeps the first date seen and date
                    // ends on the last one, the oldest. With no records, date stays at now, but
                    // the query is then skipped and null is returned.
                    Date date = new Date();
                    List<String> currencyCodes = new ArrayList<>();
                    if (balances != null && !balances.isEmpty()) {
                      for (Balance balance : balances) {
                        if (startDate == null) {
                          startDate = balance.getDate();
                        }
                        date = balance.getDate();
                        currencyCodes.add(balance.getCurrencyCode());
                      }
                    }

                    // 已出现币种按最后日期筛选，其余币种全部查询
                    return currencyCodes.isEmpty() ? null : dao.queryBuilder()
                        .whereOr(
                            dao.queryBuilder()
                                .and(
                                    BalanceDao.Properties.Date.ge(date),
                                    BalanceDao.Properties.CurrencyCode.in(currencyCodes),
                                    dao.queryBuilder()
                                        .or(dao.queryTaggedNonPositiveExpense(), dao.queryTaggedSavingsAndExpense(), dao.queryDeposits(), dao.queryAccountedSavingsAndExpense(), dao.queryTransfers(), dao.queryUntaggedNegativeSavings(),
                                            dao.queryUntaggedPositiveSavings(), dao.queryUntaggedNegativeExpense(), dao.queryUntaggedPositiveExpense())),
                            dao.queryBuilder()
                                .and(
                                    BalanceDao.Properties.CurrencyCode.notIn(currencyCodes),
                                    dao.queryBuilder()
                                        .or(dao.queryTaggedNonPositiveExpense(), dao.queryTaggedSavingsAndExpense(), dao.queryDeposits(), dao.queryAccountedSavingsAndExpense(), dao.queryTransfers(), dao.queryUntaggedNegativeSavings(),
                                            dao.queryUntaggedPositiveSavings(), dao.queryUntaggedNegativeExpense(), dao.queryUntaggedPositiveExpense())))
                        .orderDesc(BalanceDao.Properties.Date, BalanceDao.Properties.Id)
                        .list();
                  }
                },
                new DatabaseManager.ResultCallback<List<Balance>>() {

                  // Combines the first query's records with the second's. Either list may be null
                  // or empty, and the merged list is empty only when both are.
                  @Override public void onResult(final List<Balance> results) {
                    final List<Balance> merged = new ArrayList<>();
                    if (balances != null && !balances.isEmpty()) {
                      merged.addAll(balances);
                    }
                    if (results != null && !results.isEmpty()) {
                      merged.addAll(results);
                    }
                    // The merge and sort run on the computation scheduler and the result arrives
                    // on the main thread, where views can be touched. bindUntilEvent(DESTROY)
                    // drops the delivery if the activity is destroyed first.
                    rx.Observable.create(new rx.Observable.OnSubscribe<List<Balance>>() {

                      @Override public void call(rx.Subscriber<? super List<Balance>> subscriber) {
                        if (!merged.isEmpty()) {

                          // Records are grouped by the hash code of their currency code. The first
                          // record of a currency is copied into a new Balance with a null id, so
                          // the loaded records are not changed; later records of that currency add
                          // to the copy's totals.
                          SparseArray<Balance> balanceSparseArray = new SparseArray<>();
                          for (Balance balance : merged) {
                            int hashCode = balance.getCurrencyCode().hashCode();
                            Balance mergedBalance = balanceSparseArray.get(hashCode);
                            if (mergedBalance == null) {
                              balanceSparseArray.put(hashCode,
                                  new Balance(null,
                                      balance.getCurrencyCode(),
                                      balance.getSavings(),
                                      balance.getExpense(),
                                      balance.getDate(),
                                      null, null, null, null));
                            } else {
                              // Sums go through BigDecimal built from decimal strings, with null
                              // counted as zero. So 0.1 plus 0.2 gives 0.3 rather than the
                              // 0.30000000000000004 that a plain double sum gives.
                              mergedBalance.setSavings(
                                  new BigDecimal(
                                      mergedBalance.getSavings() == null ? "0" : String.valueOf(
                                          mergedBalance.getSavings()))
                                      .add(new BigDecimal(
                                          balance.getSavings() == null ? "0" : String.valueOf(
                                              balance.getSavings()))).doubleValue());
                              mergedBalance.setExpense(
                                  new BigDecimal(
                                      mergedBalance.getExpense() == null ? "0" : String.valueOf(
                                          mergedBalance.getExpense()))
                                      .add(new BigDecimal(
                                          balance.getExpense() == null ? "0" : String.valueOf(
                                              balance.getExpense()))).doubleValue());
                            }
                          }

                          // 按键值获得所有元素，根据余额大小由大到小排序
                          List<Balance> mergedBalances = new ArrayList<>();
                          int size = balanceSparseArray.size();
                          for (int i = 0; i < size; i++) {
                            mergedBalances.add(balanceSparseArray.get(balanceSparseArray.keyAt(i)));
                          }
                          // Sorts largest first by negating the ascending comparison of savings
                          // plus expense. For example, a USD total of 100 savings and -30 expense
                          // (70) goes ahead of a EUR total of 50.
                          Collections.sort(mergedBalances, new Comparator<Balance>() {

                            @Override
                            public int compare(Balance lhs, Balance rhs) {
                              return -Double.valueOf(
                                  new BigDecimal(
                                      lhs.getSavings() == null ? "0" : String.valueOf(
                                          lhs.getSavings())).add(new BigDecimal(
                                          lhs.getExpense() == null ? "0" : String.valueOf(
                                              lhs.getExpense()))).doubleValue()).compareTo(
                                  Double.valueOf(
                                      new BigDecimal(
                                          rhs.getSavings() == null ? "0" : String.valueOf(
                                              rhs.getSavings())).add(new BigDecimal(
                                          rhs.getExpense() == null ? "0" : String.valueOf(
                                              rhs.getExpense()))).doubleValue()));
                            }
                          });

                          // When nothing was merged, null is emitted instead, so the subscriber
                          // gets exactly one value before completion either way.
                          subscriber.onNext(mergedBalances);
                        } else {
                          subscriber.onNext(null);
                        }
                        subscriber.onCompleted();
                      }
                    })
                        .subscribeOn(rx.schedulers.Schedulers.computation())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .compose(EditDepositActivity.this.bindUntilEvent(com.trello.rxlifecycle.ActivityEvent.DESTROY))
                        .subscribe(new rx.functions.Action1<List<Balance>>() {

                          @Override
                          public void call(List<Balance> balances) {
                            // Keeps only totals whose savings alone are above zero, without adding
                            // expense. A null list leaves positiveBalances empty rather than null,
                            // which the loop in hasEnoughBalance relies on.
                            positiveBalances = new ArrayList<>();
                            if (balances != null) {
                              // 判断币种余额，加载正值列表
                              for (Balance balance : balances) {
                                if (balance.getSavings() != null && balance.getSavings() > 0D) {
                                  positiveBalances.add(balance);
                                }
                              }
                            }

                            int size = positiveBalances.size();
                            EditDepositActivity.this.currencyCodes = new String[size];
                            for (int i = 0; i < size; i++) {
                              EditDepositActivity.this.currencyCodes[i] =
                                  positiveBalances.get(i).getCurrencyCode();
                            }

                            mCurrencyCodeTextView.setText(balance.getCurrencyCode());
                            // The stored deposit amount is negative because saveDeposit writes
                            // -money, so its absolute value is shown: savings of -12.5 appears as
                            // 12.50. Locale.ENGLISH keeps the decimal separator a dot, which
                            // Double.parseDouble needs later.
                            mMoneyEditText.setText(String.format(Locale.ENGLISH, "%.2f",
                                Math.abs(balance.getSavings())));
                            mTips1TextView.setText(
                                getString(R.string.deposit_tips_1, balance.getAccount()));

                            // The factory has to be set before setDepositDay calls setText,
                            // because the switcher builds its text views from it.
                            mDepositDayTextView.setFactory(new ViewSwitcher.ViewFactory() {

                              @Override public View makeView() {
                                return getLayoutInflater().inflate(R.layout.text_view,
                                    mDepositDayTextView, false);
                              }
                            });
                            // The tag is still null at this point, so prevTime equals this time
                            // and the first day appears with the fade animation.
                            setDepositDay(balance.getDate().getTime());

                            mCalculatorImageView.setVisibility(View.GONE);

                            // 显示前一天，点击移动日期到前一天
                            loadTintedImage(
                                mPreviousDayImageView, R.drawable.ic_left,
                                R.color.secondary_text_default_material_light, new Runnable() {

                                  @Override public void run() {
                                    bindClicks(mPreviousDayImageView,
                                        new rx.functions.Action1<Void>() {

                                          @Override public void call(Void param) {
                                            onViewClicked(mPreviousDayImageView);
                                          }
                                        });
                                  }
                                });

                            // 显示后一天，点击移动日期到后一天
                            loadTintedImage(
                                mNextDayImageView, R.drawable.ic_right,
                                R.color.secondary_text_default_material_light, new Runnable() {

                                  @Override public void run() {
                                    bindClicks(mNextDayImageView, new rx.functions.Action1<Void>() {

                                      @Override public void call(Void param) {
                                        onViewClicked(mNextDayImageView);
                                      }
                                    });
                                  }
                                });

                            bindThrottledClicks(mCurrencyCodeTextView, new rx.functions.Action1<Void>() {

                              @Override public void call(Void param) {
                                onViewClicked(mCurrencyCodeTextView);
                              }
                            });

                            bindThrottledClicks(mDepositDayTextView, new rx.functions.Action1<Void>() {

                              @Override public void call(Void param) {
                                onViewClicked(mDepositDayTextView);
                              }
                            });

                            // 点击显示还原确认提示
                            bindThrottledClicks(mDepositUndoTextView, new rx.functions.Action1<Void>() {

                              @Override public void call(Void param) {
                                onViewClicked(mDepositUndoTextView);
                              }
                            });

                            // 点击保存
                            bindMenuItemClicks((Toolbar) ButterKnife.findById(EditDepositActivity.this,
                                R.id.deposit_toolbar),
                                new rx.functions.Action1<MenuItem>() {

                                  @Override public void call(MenuItem menuItem) {
                                    onMenuItemSelected(menuItem);
                                  }
                                });

                            // Each edit of the amount invalidates the options menu. That reruns
                            // onPrepareOptionsMenu, which shows or hides the save action as the
                            // text changes.
                            bindTextChanges(mMoneyEditText,
                                new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {

                              @Override public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent param) {
                                EditDepositActivity.this.supportInvalidateOptionsMenu();
                              }
                            });

                            // The content is revealed last, after every view has its value and
                            // listener.
                            mDepositUndoItemView.setVisibility(View.VISIBLE);
                            mDepositItemView.setVisibility(View.VISIBLE);
                          }
                        });
                  }
                });
          }
        });
  }

  /**
   * Calendar.getInstance starts at the current moment, and only year, month and day are replaced,
   * so the time of day stays at now. The month is zero-based, matching the value onViewClicked
   * passes to the picker.
   */
  @Override public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, month);
    calendar.set(Calendar.DAY_OF_MONTH, day);

    setDepositDay(calendar.getTimeInMillis());
  }

  /**
   * This activity is handed to the dialog from showUndoConfirmDialog as its callback. This is the
   * only path that reaches deleteDeposit.
   */
  @Override public void onConfirm() {
    deleteDeposit();
  }

  /**
   * Request code 0 is the one onViewClicked uses to open the currency picker. On success the
   * picked Currency's code replaces the shown code, while the amount and the loaded lists stay as
   * they are.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 0 && resultCode == RESULT_OK) {
      Currency currency =
          (Currency) data.getSerializableExtra(Currency.class.getName());
      mCurrencyCodeTextView.setText(currency.getCode());
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_deposit);
    setupToolbar(R.id.deposit_toolbar, true);

    ButterKnife.bind(this);

    balance = (Balance) getIntent().getSerializableExtra(Balance.class.getName());
    // Only records passing isDeposit can be edited here; any other start fails at
    // once.
    if (balance == null || !balance.isDeposit()) {
      throw new RuntimeException();
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.save, menu);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Save is shown only for a positive amount. The "." check comes before parsing because
   * Double.parseDouble(".") throws NumberFormatException. An entry of "0.00" parses to zero and
   * keeps save hidden.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    // 控制保存显示
    menu.findItem(R.id.action_save).setVisible(
        !TextUtils.isEmpty(mMoneyEditText.getText()) && !".".equals(
            mMoneyEditText.getText().toString()) && Double.parseDouble(
            mMoneyEditText.getText().toString()) > 0D);
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Checks run in order. An empty or zero amount shows one message and a shortfall shows another;
   * the record is saved only when both checks pass.
   */
  private void onMenuItemSelected(MenuItem menuItem) {
    double money;
    String currencyCode;
    switch (menuItem.getItemId()) {
      case R.id.action_save:
        currencyCode = mCurrencyCodeTextView.getText().toString();
        money = TextUtils.isEmpty(mMoneyEditText.getText()) ? 0D
            : Double.parseDouble(mMoneyEditText.getText().toString());

        if (money == 0D) {
          // 请输入存款数目
          showMessageDialog(R.string.please_enter_the_amount);
        } else if (!hasEnoughBalance(currencyCode, money)) {
          // 存款账户余额不足
          showMessageDialog(R.string.savings_account_balance_deposit_not_enough);
        } else {
          saveDeposit();
        }
        break;
    }
  }

  /**
   * 查看相应币种的余额是否足够存款金额.
   */
  private boolean hasEnoughBalance(String currencyCode, double money) {
    // The tag is set by the time this runs, because the save click is bound in initViews after
    // setDepositDay has stored the day.
    Date date = new Date(Long.parseLong(mDepositDayTextView.getTag().toString()));
    // Date.compareTo returns -1, 0 or 1, so this branch covers a chosen day on or after startDate.
    // A day before startDate, or a missing startDate, skips every check and returns true.
    if (startDate != null && startDate.compareTo(date) != 1) {
      if (Arrays.toString(currencyCodes).contains(currencyCode)) {
        // Example: a USD positive total of 80, an edited record of USD -20 and an amount of 100
        // give 80 + 20 = 100, which is enough. The same amount in a currency other than the
        // record's needs a total of 100 on its own.
        for (Balance balance : positiveBalances) {
          if (balance.getCurrencyCode().equals(currencyCode)) {
            // Enough when that currency's positive savings cover money. The edited record's own
            // amount is added when it shares the currency.
            return balance.getSavings() + (balance.getCurrencyCode()
                .equals(EditDepositActivity.this.balance.getCurrencyCode())
                ? Math.abs(
                EditDepositActivity.this.balance.getSavings()) : 0D) >= money;
          }
        }
      } else if (!positiveBalances.isEmpty() && startDate.compareTo(date) >= 0) {
        // A currency with no positive total passes only when some currency has one and the chosen
        // day equals startDate. The outer check has already ruled out later start dates.
        return true;
      }
      // Reached for a listed currency with no matching total, or for an unlisted currency on any
      // other day.
      return false;
    }
    return true;
  }

  /**
   * Dispatches on the clicked view's id. The day actions read the current day from the switcher's
   * tag and fall back to the record's date when the tag is unset.
   */
  private void onViewClicked(View view) {
    long time;
    Calendar calendar = Calendar.getInstance();
    switch (view.getId()) {
      case R.id.text:
        // currencyCodes limits the picker to currencies with positive savings. Request code 0 is
        // matched in onActivityResult.
        Intent intent = new Intent(getApplicationContext(), ChooseCurrencyActivity.class);
        intent.putExtra(String[].class.getName(), currencyCodes);
        startActivityForResultAnimated(intent, 0);
        break;
      case R.id.deposit_day_text_view:
        time = mDepositDayTextView.getTag() == null ? balance.getDate().getTime()
            : Long.parseLong(mDepositDayTextView.getTag().toString());
        calendar.setTimeInMillis(time);
        // 显示日期对话框
        DatePickerDialog datePickerDialog =
            DatePickerDialog.newInstance(EditDepositActivity.this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show(getFragmentManager(), DatePickerDialog.class.getName());
        break;
      case R.id.deposit_previous_day_image_view:
        time = mDepositDayTextView.getTag() == null ? balance.getDate().getTime()
            : Long.parseLong(mDepositDayTextView.getTag().toString());
        // Calendar.add rolls over month and year bounds, so one day before January 1 gives
        // December 31 of the previous year.
        calendar.setTimeInMillis(time);
        // - 1
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        setDepositDay(calendar.getTimeInMillis());
        break;
      case R.id.deposit_undo_text_view:
        showUndoConfirmDialog();
        break;
      case R.id.deposit_next_day_image_view:
        time = mDepositDayTextView.getTag() == null ? balance.getDate().getTime()
            : Long.parseLong(mDepositDayTextView.getTag().toString());
        calendar.setTimeInMillis(time);
        // + 1
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        setDepositDay(calendar.getTimeInMillis());
        break;
    }
  }

  /**
   * 设置存款日期并播放切换动画.
   */
  private void setDepositDay(long time) {
    // The old day is read before the tag is overwritten and decides the animation. A later day
    // slides in from the right, the same day fades, and an earlier day slides in from the left.
    long prevTime = mDepositDayTextView.getTag() == null ? balance.getDate().getTime()
        : Long.parseLong(mDepositDayTextView.getTag().toString());
    if (prevTime < time) {
      mDepositDayTextView.setInAnimation(
          AnimationUtils.loadAnimation(EditDepositActivity.this, R.anim.m_slide_in_right));
      mDepositDayTextView.setOutAnimation(
          AnimationUtils.loadAnimation(EditDepositActivity.this, R.anim.m_slide_out_left));
    } else if (prevTime == time) {
      mDepositDayTextView.setInAnimation(
          AnimationUtils.loadAnimation(EditDepositActivity.this, android.R.anim.fade_in));
      mDepositDayTextView.setOutAnimation(
          AnimationUtils.loadAnimation(EditDepositActivity.this, android.R.anim.fade_out));
    } else {
      mDepositDayTextView.setInAnimation(
          AnimationUtils.loadAnimation(EditDepositActivity.this, android.R.anim.slide_in_left));
      mDepositDayTextView.setOutAnimation(
          AnimationUtils.loadAnimation(EditDepositActivity.this, android.R.anim.slide_out_right));
    }
    // Stored as a Long; the other paths read it back through toString and Long.parseLong.
    mDepositDayTextView.setTag(time);
    mDepositDayTextView.setText(formatRelativeDate(time));
  }

  /**
   * The dialog's arguments are a two-item array holding the edit-deposit title and the given
   * message.
   */
  private void showMessageDialog(int resId) {
    // 显示提示
    Bundle bundle = new Bundle();
    bundle.putSerializable(String[].class.getName(), new String[] {
        getString(R.string.title_edit_deposit), getString(resId)
    });
    MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
    messageDialogFragment.setArguments(bundle);
    messageDialogFragment.show(getSupportFragmentManager(), MessageDialogFragment.class.getName());
  }

  /**
   * The shown code, amount and day are captured as final locals so that the database function can
   * write them into balance.
   */
  private void saveDeposit() {
    final String currencyCode = mCurrencyCodeTextView.getText().toString();
    final double money = TextUtils.isEmpty(mMoneyEditText.getText()) ? 0D
        : Double.parseDouble(mMoneyEditText.getText().toString());
    final Date depositDate =
        new Date(Long.parseLong(mDepositDayTextView.getTag().toString()));
    DatabaseManager.queryFromActivity(this, Balance.class,
        new DatabaseManager.DaoFunction<BalanceDao, Balance>() {

          @Override public Balance apply(BalanceDao dao) {
            // The deposit is stored as negative savings, the inverse of the absolute value
            // initViews shows: entering 12.50 stores -12.5.
            balance.setSavings(-money);
            balance.setCurrencyCode(currencyCode);
            balance.setDate(depositDate);

            // 保存数据库
            dao.update(balance);
            return balance;
          }
        },
        new DatabaseManager.ResultCallback<Balance>() {

          // On a non-null result, the updated record is posted on EventBus and the screen is
          // closed.
          @Override public void onResult(Balance balance) {
            if (balance != null) {
              // 发送变更事件
              EventBus.getInstance().post(balance);

              onBackPressed();
            }
          }
        });
  }

  /**
   * 显示还原账目的确认提示.
   */
  private void showUndoConfirmDialog() {
    // Builds the four strings the confirm dialog reads: title, body, cancel label and delete
    // label.
    Bundle bundle = new Bundle();
    String[] messages = new String[4];
    messages[0] = getString(R.string.title_edit_deposit);

    // Message 1 is used when startDate or allBalances is null. Message 2 is used when the newest
    // untagged record is later than this deposit, and message 3 otherwise.
    if (startDate != null && allBalances != null) {
      if (startDate.compareTo(balance.getDate()) == 1) {
        messages[1] = getString(R.string.deposit_undo_confirm_message_2);
      } else {
        messages[1] = getString(R.string.deposit_undo_confirm_message_3);
      }
    } else {
      messages[1] = getString(R.string.deposit_undo_confirm_message_1);
    }

    messages[2] = getString(R.string.action_cancel);
    messages[3] = getString(R.string.action_delete);
    bundle.putStringArray(String[].class.getName(), messages);
    // This activity is passed in as the ConfirmCallback, and its onConfirm runs deleteDeposit.
    bundle.putSerializable(ConfirmDialogFragment.ConfirmCallback.class.getName(), this);

    ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
    confirmDialogFragment.setArguments(bundle);
    confirmDialogFragment.show(getSupportFragmentManager(), ConfirmDialogFragment.class.getName());
  }

  /**
   * 还原账目.
   */
  private void deleteDeposit() {
    // Deletes the edited record, then posts the same object on EventBus and closes the screen, as
    // saveDeposit does after an update.
    DatabaseManager.queryFromActivity(EditDepositActivity.this, Balance.class,
        new DatabaseManager.DaoFunction<BalanceDao, Balance>() {

          @Override public Balance apply(BalanceDao dao) {
            dao.delete(balance);
            return balance;
          }
        },
        new DatabaseManager.ResultCallback<Balance>() {

          @Override public void onResult(Balance balance) {
            if (balance != null) {
              // 发送变更事件
              EventBus.getInstance().post(balance);

              onBackPressed();
            }
          }
        });
  }
}

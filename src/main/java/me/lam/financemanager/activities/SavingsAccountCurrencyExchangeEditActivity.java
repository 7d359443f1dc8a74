/*
 * Lets the user edit or undo a currency exchange between two savings balances, which arrive as a
 * two-element Balance array (from, then to) in the launching Intent. onCreate finds the amount and
 * currency widgets. initViews runs two chained database queries, totals the rows per currency on a
 * computation thread, and then on the main thread keeps the positive totals as choosable
 * currencies and wires every click and text watcher. Saving is validated by handleMenuItem and
 * hasEnoughBalance and then updates both balances in one transaction; undo, accepted through
 * ConfirmDialogFragment calling onConfirm, deletes both. Either path posts the from balance on the
 * EventBus and leaves the page, and the chosen day lives as a Long in the day TextSwitcher's tag.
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

import rx.Subscriber;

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
 * 储蓄账户币种兑换编辑页面.
 */
// 类型转换注解
@SuppressWarnings("unchecked")
public class SavingsAccountCurrencyExchangeEditActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, ConfirmDialogFragment.ConfirmCallback {

    /**
     * 项.
     */
    @Bind(R.id.savings_account_currency_exchange_layout)
    View mSavingsAccountCurrencyExchangeItemView;

    /**
     * 转出布局.
     */
    @Bind(R.id.savings_account_currency_exchange_from_layout)
    View mSavingsAccountCurrencyExchangeFromLayout;

    /**
     * 转入布局.
     */
    @Bind(R.id.savings_account_currency_exchange_to_layout)
    View mSavingsAccountCurrencyExchangeToLayout;

    /**
     * 提示文本 1.
     */
    @Bind(R.id.savings_account_currency_exchange_tips_text_1)
    TextView mTips1TextView;

    /**
     * 提示文本 2.
     */
    @Bind(R.id.savings_account_currency_exchange_tips_text_2)
    TextView mTips2TextView;

    /**
     * 上一天图像.
     */
    @Bind(R.id.savings_account_currency_exchange_previous_day_image_view)
    ImageView mPreviousDayImageView;

    /**
     * 下一天图像.
     */
    @Bind(R.id.savings_account_currency_exchange_next_day_image_view)
    ImageView mNextDayImageView;

    /**
     * 日文本.
     */
    @Bind(R.id.savings_account_currency_exchange_day_text_view)
    TextSwitcher mSavingsAccountCurrencyExchangeDayTextView;

    /**
     * 撤销项.
     */
    @Bind(R.id.savings_account_currency_exchange_undo_item)
    View mSavingsAccountCurrencyExchangeUndoItemView;

    /**
     * 撤销文本框.
     */
    @Bind(R.id.savings_account_currency_exchange_undo_text_view)
    View mSavingsAccountCurrencyExchangeUndoTextView;

    /**
     * 转出余额.
     */
    private Balance fromBalance;

    /**
     * 转入余额.
     */
    private Balance toBalance;

    /**
     * 可用余额集合.
     */
    private List<Balance> availableBalances;

    /**
     * 所有余额集合.
     */
    private List<Balance> allBalances;

    /**
     * 起始日期.
     */
    private Date startDate;

    /**
     * 币种代码数组.
     */
    private String[] currencyCodes;

    /**
     * 已选择币种视图.
     */
    private TextView selectedCurrencyView;

    /**
     * 转出币种文本框.
     */
    private TextView fromCurrencyTextView;

    /**
     * 转出金额编辑框.
     */
    private EditText fromAmountEditText;

    /**
     * 转入币种文本框.
     */
    private TextView toCurrencyTextView;

    /**
     * 转入金额编辑框.
     */
    private EditText toAmountEditText;

    /**
     * The activity passes itself as the confirm callback in showUndoConfirmDialog, so accepting that
     * dialog runs the undo.
     */
    @Override
    public void onConfirm() {
        undoExchange();
    }

    /**
     * Handles the currency chooser that handleClick starts with request code 0. The picked
     * Currency arrives as a Serializable extra keyed by the class name. It is applied only to the
     * side recorded in selectedCurrencyView, and only if it differs from the code the other side
     * shows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    Currency currency = (Currency) data.getSerializableExtra(Currency.class.getName());
                    if (selectedCurrencyView == fromCurrencyTextView) {
                        // For example, with the to side showing EUR, picking EUR for the from side
                        // changes nothing. Picking USD instead sets the text, moves focus to the
                        // from amount and refreshes the menu, so the save item's visibility is
                        // recomputed.
                        if (!currency.getCode().equals(toCurrencyTextView.getText().toString())) {
                            // 设置文本
                            selectedCurrencyView.setText(currency.getCode());
                            // 获得焦点
                            fromAmountEditText.requestFocus();
                            // 刷新菜单
                            supportInvalidateOptionsMenu();
                        }
                    } else if (selectedCurrencyView == toCurrencyTextView) {
                        if (!currency.getCode().equals(fromCurrencyTextView.getText().toString())) {
                            // 设置文本
                            selectedCurrencyView.setText(currency.getCode());
                            // 获得焦点
                            toAmountEditText.requestFocus();
                            // 刷新菜单
                            supportInvalidateOptionsMenu();
                        }
                    } else {
                        // selectedCurrencyView is set only by the two currency click handlers and
                        // is reset to null after each result and on an empty chooser list. A
                        // result that arrives without a preceding currency click therefore lands
                        // here.
                        throw new RuntimeException();
                    }
                    // 重置
                    selectedCurrencyView = null;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_savings_account_currency_exchange);
        // 初始化工具栏
        setupToolbar(R.id.savings_account_currency_exchange_toolbar, true);
        // 初始化控件
        ButterKnife.bind(this);
        // 获得转出和转入余额
        Balance[] balances = (Balance[]) getIntent().getSerializableExtra(Balance[].class.getName());
        // The exchange must arrive as exactly two balances. Index 0 is treated as the from side
        // and index 1 as the to side for the rest of the page's life.
        if ((balances == null) || (balances.length != 2)) {
            throw new RuntimeException();
        }
        fromBalance = balances[0];
        toBalance = balances[1];
        // 隐藏图像
        ButterKnife.findById(mSavingsAccountCurrencyExchangeFromLayout, R.id.image).setVisibility(View.GONE);
        ButterKnife.findById(mSavingsAccountCurrencyExchangeToLayout, R.id.image).setVisibility(View.GONE);
        // 初始化转出、转入文本框
        fromCurrencyTextView = ButterKnife.findById(mSavingsAccountCurrencyExchangeFromLayout, R.id.text);
        fromAmountEditText = ButterKnife.findById(mSavingsAccountCurrencyExchangeFromLayout, R.id.edit_text);
        // Both side layouts contain children with the same ids (image, text, edit_text), so each
        // lookup is scoped to its own layout to reach the right widget.
        toCurrencyTextView = ButterKnife.findById(mSavingsAccountCurrencyExchangeToLayout, R.id.text);
        toAmountEditText = ButterKnife.findById(mSavingsAccountCurrencyExchangeToLayout, R.id.edit_text);
    }

    /**
     * Loads the data the page needs and only then wires its widgets, so clicks, text watchers and
     * the visible item all appear after both queries and the per-currency totals finish. The first
     * query's rows are kept in allBalances, and they also supply the currency codes and the oldest
     * date that shape the second query; both results are merged before totalling.
     */
    @Override
    public void initViews(Bundle savedInstanceState) {
        // 获得所有储蓄账户余额
        DatabaseManager.queryFromActivity(this, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, List<Balance>>() {

            @Override
            public List<Balance> apply(BalanceDao dao) {
                // Rows matching queryUntaggedSavingsAndExpense, newest first, with id breaking
                // ties on equal dates. This order makes the first row the newest and the last row
                // the oldest, which the next query relies on.
                return dao.queryBuilder().where(dao.queryUntaggedSavingsAndExpense()).
                        // 排序
                        orderDesc(
                                // 日期
                                BalanceDao.Properties.Date,
                                // 主键
                                BalanceDao.Properties.Id).
                        // 最终结果
                        list();
            }

        }, new DatabaseManager.ResultCallback<List<Balance>>() {

            @Override
            public void onResult(final List<Balance> balances) {
                // 保存所有余额
                allBalances = balances;
                // 获得可用金额
                DatabaseManager.queryFromActivity(SavingsAccountCurrencyExchangeEditActivity.this, Balance.class,
                        new DatabaseManager.DaoFunction<BalanceDao, List<Balance>>() {

                            @Override
                            public List<Balance> apply(BalanceDao dao) {
                                // 币种
                                List currencyCodes = new ArrayList();
                                // This local is overwritten on every pass of the loop below, so it
                                // ends as the date of the last, oldest row. The activity's
                                // startDate field, in contrast, is taken only from the first,
                                // newest row, and it is not replaced if it is already set.
                                Date startDate = new Date();
                                // 遍历余额
                                if ((balances != null) && (!balances.isEmpty())) {
                                    for (Balance balance : balances) {
                                        if (SavingsAccountCurrencyExchangeEditActivity.this.startDate == null) {
                                            SavingsAccountCurrencyExchangeEditActivity.this.startDate = balance.getDate();
                                        }
                                        startDate = balance.getDate();
                                        currencyCodes.add(balance.getCurrencyCode());
                                    }
                                }
                                // With no rows from the first query there are no codes to filter
                                // on, so the function returns null instead of querying. The merge
                                // step below treats a null list as empty.
                                if (currencyCodes.isEmpty()) {
                                    return null;
                                }
                                // Selects rows of the listed record kinds that either share a
                                // currency with the first query and fall on or after its oldest
                                // date, or carry a currency the first query did not contain, at
                                // any date; newest first. Example: if the first query held only
                                // USD rows back to some day, this returns USD rows from that day
                                // on plus all EUR rows.
                                return dao.queryBuilder().whereOr(
                                        // 按日期和币种筛选
                                        dao.queryBuilder().and(BalanceDao.Properties.Date.ge(startDate),
                                                BalanceDao.Properties.CurrencyCode.in(currencyCodes),
                                                // 记录类型
                                                dao.queryBuilder().or(dao.queryTaggedNonPositiveExpense(), dao.queryTaggedSavingsAndExpense(),
                                                        dao.queryDeposits(), dao.queryAccountedSavingsAndExpense(), dao.queryTransfers(), dao.queryUntaggedNegativeSavings(), dao.queryUntaggedPositiveSavings(), dao.queryUntaggedNegativeExpense(), dao.queryUntaggedPositiveExpense())),
                                        // 按币种筛选
                                        dao.queryBuilder().and(BalanceDao.Properties.CurrencyCode.notIn(currencyCodes),
                                                // 记录类型
                                                dao.queryBuilder().or(dao.queryTaggedNonPositiveExpense(), dao.queryTaggedSavingsAndExpense(),
                                                        dao.queryDeposits(), dao.queryAccountedSavingsAndExpense(), dao.queryTransfers(), dao.queryUntaggedNegativeSavings(), dao.queryUntaggedPositiveSavings(), dao.queryUntaggedNegativeExpense(), dao.queryUntaggedPositiveExpense()))).
                                        // 排序
                                        orderDesc(
                                                // 日期
                                                BalanceDao.Properties.Date,
                                                // 主键
                                                BalanceDao.Properties.Id).
                                        // 最终结果
                                        list();
                            }

                        }, new DatabaseManager.ResultCallback<List<Balance>>() {

                            @Override
                            public void onResult(List<Balance> accountBalances) {
                                // Either list may be null or empty, and only non-empty ones are
                                // added. mergedBalances is therefore empty only when both queries
                                // found nothing.
                                final List<Balance> mergedBalances = new ArrayList();
                                // 合并第一次查询的余额
                                if ((balances != null) && (!balances.isEmpty())) {
                                    mergedBalances.addAll(balances);
                                }
                                // 合并第二次查询的余额
                                if ((accountBalances != null) && (!accountBalances.isEmpty())) {
                                    mergedBalances.addAll(accountBalances);
                                }
                                // 按币种汇总余额并排序
                                rx.Observable.create(new rx.Observable.OnSubscribe<List<Balance>>() {

                                    // Runs on the computation scheduler chosen below, and its
                                    // result is observed on the main thread.
                                    // bindUntilEvent(DESTROY) stops delivery once the activity is
                                    // destroyed, so the widget setup in the subscriber does not
                                    // run on a destroyed page.
                                    @Override
                                    public void call(Subscriber<? super List<Balance>> subscriber) {
                                        // An empty merge emits null rather than an empty list. The
                                        // subscriber below turns both cases into an empty
                                        // availableBalances.
                                        if (mergedBalances.isEmpty()) {
                                            subscriber.onNext(null);
                                        } else {
                                            List<Balance> result;
                                            // Holds one accumulated Balance per currency, keyed by
                                            // the hash of its code. SparseArray keeps its keys in
                                            // ascending order, but the sort below replaces that
                                            // order.
                                            SparseArray<Balance> balanceSparseArray = new SparseArray<Balance>();
                                            for (Balance balance : mergedBalances) {
                                                int hashCode = balance.getCurrencyCode().hashCode();
                                                Balance mergedBalance = balanceSparseArray.get(hashCode);
                                                if (mergedBalance == null) {
                                                    // The first row of a currency is copied into a fresh
                                                    // Balance with no id, so the additions below never
                                                    // change the rows loaded from the database.
                                                    balanceSparseArray.put(hashCode, new Balance(null, balance.getCurrencyCode(), balance.getSavings(), balance.getExpense(), balance.getDate(), null, null, null, null));
                                                } else {
                                                    // Sums go through BigDecimal built from each
                                                    // double's string form, which keeps decimal inputs
                                                    // exact: 0.1 plus 0.2 gives 0.3 here, where plain
                                                    // double addition gives 0.30000000000000004. Null
                                                    // savings or expense count as zero.
                                                    mergedBalance.setSavings(new BigDecimal(mergedBalance.getSavings() == null ? "0" : String.valueOf(mergedBalance.getSavings())).add(new BigDecimal(balance.getSavings() == null ? "0" : String.valueOf(balance.getSavings()))).doubleValue());
                                                    mergedBalance.setExpense(new BigDecimal(mergedBalance.getExpense() == null ? "0" : String.valueOf(mergedBalance.getExpense())).add(new BigDecimal(balance.getExpense() == null ? "0" : String.valueOf(balance.getExpense()))).doubleValue());
                                                }
                                            }
                                            result = new ArrayList();
                                            for (int i = 0; i < balanceSparseArray.size(); i++) {
                                                result.add(balanceSparseArray.get(balanceSparseArray.keyAt(i)));
                                            }
                                            // Orders currencies by savings plus expense, largest
                                            // first. The comparison is negated to reverse the
                                            // natural ascending order: totals 50 and 80 compare as
                                            // -1, which is negated to 1, so the 80 currency comes
                                            // first.
                                            Collections.sort(result, new Comparator<Balance>() {

                                                @Override
                                                public int compare(Balance lhs, Balance rhs) {
                                                    double d1 = new BigDecimal(lhs.getSavings() == null ? "0" : String.valueOf(lhs.getSavings())).add(new BigDecimal(lhs.getExpense() == null ? "0" : String.valueOf(lhs.getExpense()))).doubleValue();
                                                    double d2 = new BigDecimal(rhs.getSavings() == null ? "0" : String.valueOf(rhs.getSavings())).add(new BigDecimal(rhs.getExpense() == null ? "0" : String.valueOf(rhs.getExpense()))).doubleValue();
                                                    return -Double.valueOf(d1).compareTo(d2);
                                                }

                                            });
                                            subscriber.onNext(result);
                                        }
                                        subscriber.onCompleted();
                                    }

                                }).subscribeOn(rx.schedulers.Schedulers.computation())
                                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                                        .compose(bindUntilEvent(com.trello.rxlifecycle.ActivityEvent.DESTROY))
                                        .subscribe(new rx.functions.Action1<List<Balance>>() {

                                            @Override
                                            public void call(List<Balance> list) {
                                                // availableBalances and currencyCodes keep the same
                                                // order, largest total first. hasEnoughBalance and
                                                // the currency chooser both read them.
                                                availableBalances = new ArrayList();
                                                if (null != list) {
                                                    for (Balance balance : list) {
                                                        // Only currencies whose summed savings are above
                                                        // zero become choosable. A currency totalling
                                                        // -20.00, 0 or null savings is left out.
                                                        if ((balance.getSavings() != null) && (balance.getSavings() > 0)) {
                                                            availableBalances.add(balance);
                                                        }
                                                    }
                                                }
                                                // 币种数
                                                int size = availableBalances.size();
                                                // 币种代码
                                                currencyCodes = new String[size];
                                                for (int i = 0; i < size; i++) {
                                                    currencyCodes[i] = availableBalances.get(i).getCurrencyCode();
                                                }
                                                // 设置币种文本
                                                fromCurrencyTextView.setText(fromBalance.getCurrencyCode());
                                                toCurrencyTextView.setText(toBalance.getCurrencyCode());
                                                // 设置初始金额
                                                fromAmountEditText.setText(String.format(Locale.ENGLISH, "%.2f", Math.abs(fromBalance.getSavings())));
                                                // saveExchange stores the from side as a negative
                                                // saving, so Math.abs shows it as positive: -120.5
                                                // becomes 120.50. Moving the cursor to the end lets
                                                // the user edit from the last digit.
                                                fromAmountEditText.setSelection(fromAmountEditText.getText().length());
                                                toAmountEditText.setText(String.format(Locale.ENGLISH, "%.2f", Math.abs(toBalance.getSavings())));
                                                toAmountEditText.setSelection(toAmountEditText.getText().length());
                                                // 设置文本
                                                mTips1TextView.setText(R.string.currency_exchange_tips_1);
                                                mTips2TextView.setText(R.string.currency_exchange_tips_2);
                                                // 设定日文本的视图工厂
                                                mSavingsAccountCurrencyExchangeDayTextView.setFactory(new ViewSwitcher.ViewFactory() {

                                                    @Override
                                                    public View makeView() {
                                                        // Inflating with attachToRoot false lets the
                                                        // TextSwitcher add each view itself. It calls this
                                                        // factory for both of its child views.
                                                        return getLayoutInflater().inflate(R.layout.text_view, mSavingsAccountCurrencyExchangeDayTextView, false);
                                                    }

                                                });
                                                // 显示日期
                                                displayDate(fromBalance.getDate().getTime());
                                                // 设定上一天按钮
                                                loadTintedImage(mPreviousDayImageView, R.drawable.ic_left, R.color.secondary_text_default_material_light, new Runnable() {

                                                    // The arrow's click is bound only when
                                                    // loadTintedImage runs this Runnable, not right
                                                    // away.
                                                    @Override
                                                    public void run() {
                                                        // 绑定点击事件
                                                        bindClicks(mPreviousDayImageView, new rx.functions.Action1<Void>() {

                                                            @Override
                                                            public void call(Void aVoid) {
                                                                // Arrow taps only change the shown date. Nothing is
                                                                // written until the save item is used.
                                                                handleClick(mPreviousDayImageView);
                                                            }

                                                        });
                                                    }

                                                });
                                                // 设定下一天按钮
                                                loadTintedImage(mNextDayImageView, R.drawable.ic_right, R.color.secondary_text_default_material_light, new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        // 绑定点击事件
                                                        bindClicks(mNextDayImageView, new rx.functions.Action1<Void>() {

                                                            @Override
                                                            public void call(Void aVoid) {
                                                                handleClick(mNextDayImageView);
                                                            }

                                                        });
                                                    }

                                                });
                                                // 绑定点击事件
                                                bindThrottledClicks(fromCurrencyTextView, new rx.functions.Action1<Void>() {

                                                    @Override
                                                    public void call(Void ignored) {
                                                        // The view is recorded before handleClick is called
                                                        // because both currency views share the id
                                                        // R.id.text. handleClick and onActivityResult read
                                                        // selectedCurrencyView to know which side is being
                                                        // chosen.
                                                        selectedCurrencyView = fromCurrencyTextView;
                                                        handleClick(selectedCurrencyView);
                                                    }

                                                });
                                                bindThrottledClicks(toCurrencyTextView, new rx.functions.Action1<Void>() {

                                                    @Override
                                                    public void call(Void ignored) {
                                                        selectedCurrencyView = toCurrencyTextView;
                                                        handleClick(selectedCurrencyView);
                                                    }

                                                });
                                                bindThrottledClicks(mSavingsAccountCurrencyExchangeDayTextView, new rx.functions.Action1<Void>() {

                                                    @Override
                                                    public void call(Void ignored) {
                                                        handleClick(mSavingsAccountCurrencyExchangeDayTextView);
                                                    }

                                                });
                                                bindThrottledClicks(mSavingsAccountCurrencyExchangeUndoTextView, new rx.functions.Action1<Void>() {

                                                    @Override
                                                    public void call(Void ignored) {
                                                        handleClick(mSavingsAccountCurrencyExchangeUndoTextView);
                                                    }

                                                });
                                                // 菜单点击事件
                                                bindMenuItemClicks((Toolbar) ButterKnife.findById(SavingsAccountCurrencyExchangeEditActivity.this, R.id.savings_account_currency_exchange_toolbar), new rx.functions.Action1<MenuItem>() {

                                                    @Override
                                                    public void call(MenuItem menuItem) {
                                                        // Menu taps reach handleMenuItem through the toolbar
                                                        // binding, and only the save item is acted on there.
                                                        handleMenuItem(menuItem);
                                                    }

                                                });
                                                // 绑定文本改变
                                                bindTextChanges(fromAmountEditText, new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {

                                                    @Override
                                                    public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent) {
                                                        // Every change in either amount re-runs
                                                        // onPrepareOptionsMenu, which shows or hides the
                                                        // save item.
                                                        supportInvalidateOptionsMenu();
                                                    }

                                                });
                                                bindTextChanges(toAmountEditText, new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {

                                                    @Override
                                                    public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent) {
                                                        supportInvalidateOptionsMenu();
                                                    }

                                                });
                                                // 显示撤销项
                                                mSavingsAccountCurrencyExchangeUndoItemView.setVisibility(View.VISIBLE);
                                                // 显示项
                                                mSavingsAccountCurrencyExchangeItemView.setVisibility(View.VISIBLE);
                                            }

                                        });
                            }

                        });
            }

        });
    }

    /**
     * 处理菜单项.
     *
     * @param menuItem 菜单项
     */
    private void handleMenuItem(MenuItem menuItem) {
        // Checks run in a fixed order, and the first one that fails shows its message: same
        // currency, then a zero amount, then not enough balance. Only when all of them pass does
        // saveExchange run, and it repeats the first two checks and throws if they fail.
        switch (menuItem.getItemId()) {
            case R.id.action_save:
                String fromCurrencyCode = fromCurrencyTextView.getText().toString();
                String toCurrencyCode = toCurrencyTextView.getText().toString();
                // Empty text is read as 0. The save item is shown only when both fields hold
                // positive numbers, so this parses text that onPrepareOptionsMenu has already
                // parsed.
                double fromAmount = TextUtils.isEmpty(fromAmountEditText.getText()) ? 0 : Double.parseDouble(fromAmountEditText.getText().toString());
                double toAmount = TextUtils.isEmpty(toAmountEditText.getText()) ? 0 : Double.parseDouble(toAmountEditText.getText().toString());
                // 添加记录
                if (fromCurrencyCode.equals(toCurrencyCode)) {
                    showMessageDialog(R.string.please_choose_the_currency);
                } else if ((fromAmount == 0) || (toAmount == 0)) {
                    showMessageDialog(R.string.please_enter_the_amount);
                } else if (!hasEnoughBalance(fromCurrencyCode, fromAmount)) {
                    // Focus goes to the from amount so the user can lower it after dismissing the
                    // message.
                    fromAmountEditText.requestFocus();
                    showMessageDialog(R.string.balance_exchange_not_enough);
                } else {
                    saveExchange();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 处理点击事件.
     *
     * @param clickedView 已点击的视图
     */
    private void handleClick(View clickedView) {
        // 日历
        Calendar calendar = Calendar.getInstance();
        // 点击的视图
        switch (clickedView.getId()) {
            // Both arrow cases start from the date held in the day view's tag, falling back to the
            // from balance's date before anything has been shown, and step by one calendar day.
            // Calendar.add carries over into month and year, so stepping back from January 1 shows
            // December 31 of the prior year.
            case R.id.savings_account_currency_exchange_previous_day_image_view:
                // 获得时间
                calendar.setTimeInMillis(mSavingsAccountCurrencyExchangeDayTextView.getTag() == null ? fromBalance.getDate().getTime() : Long.parseLong(mSavingsAccountCurrencyExchangeDayTextView.getTag().toString()));
                // 减去一天
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                // 显示日期
                displayDate(calendar.getTimeInMillis());
                break;
            case R.id.savings_account_currency_exchange_next_day_image_view:
                // 获得时间
                calendar.setTimeInMillis(mSavingsAccountCurrencyExchangeDayTextView.getTag() == null ? fromBalance.getDate().getTime() : Long.parseLong(mSavingsAccountCurrencyExchangeDayTextView.getTag().toString()));
                // 加上一天
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                // 显示日期
                displayDate(calendar.getTimeInMillis());
                break;
            // The picker opens on the shown date. Calendar.MONTH is zero-based and is passed
            // through unchanged, which matches what onDateSet receives back.
            case R.id.savings_account_currency_exchange_day_text_view:
                // 获得时间
                calendar.setTimeInMillis(mSavingsAccountCurrencyExchangeDayTextView.getTag() == null ? fromBalance.getDate().getTime() : Long.parseLong(mSavingsAccountCurrencyExchangeDayTextView.getTag().toString()));
                // 弹出选择日期页面
                DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show(getFragmentManager(), DatePickerDialog.class.getName());
                break;
            // This case is reached for either currency view, since both carry R.id.text.
            // selectedCurrencyView, set by the click handler just before, decides the side.
            case R.id.text:
                // 获得可用币种
                Intent intent = new Intent(getApplicationContext(), ChooseCurrencyActivity.class);
                // For the from side, the chooser is given the available codes minus the to side's
                // current code: [USD, EUR, JPY] with the to side showing EUR passes [USD, JPY]. If
                // nothing is left, the selection is cleared and no chooser opens.
                if (selectedCurrencyView == fromCurrencyTextView) {
                    List<String> currencyCodes = new ArrayList();
                    String toCurrencyCode = toCurrencyTextView.getText().toString();
                    for (String currencyCode : SavingsAccountCurrencyExchangeEditActivity.this.currencyCodes) {
                        if (!currencyCode.equals(toCurrencyCode)) {
                            currencyCodes.add(currencyCode);
                        }
                    }
                    if (currencyCodes.isEmpty()) {
                        // 重置已选择视图
                        selectedCurrencyView = null;
                        return;
                    }
                    intent.putExtra(String[].class.getName(), currencyCodes.toArray(new String[currencyCodes.size()]));
                } else if (selectedCurrencyView == toCurrencyTextView) {
                    // 不处理
                } else {
                    throw new RuntimeException();
                }
                // For the to side, the chooser starts without a code list extra. Request code 0 is
                // what onActivityResult matches.
                startActivityForResultAnimated(intent, 0);
                break;
            case R.id.savings_account_currency_exchange_undo_text_view:
                showUndoConfirmDialog();
                break;
            default:
                break;
        }
    }

    /**
     * 有没有充足的余额.
     *
     * @param currencyCode 币种代码
     * @param amount       金额
     * @return true 有，否则 false
     */
    private boolean hasEnoughBalance(String currencyCode, double amount) {
        // 日期
        Date date = new Date(Long.parseLong(mSavingsAccountCurrencyExchangeDayTextView.getTag().toString()));
        // 没有起始日期或日期早于起始日期时视为足够
        if ((startDate == null) || (startDate.compareTo(date) == 1)) {
            // The selected date comes from the day view's tag. With startDate on the 10th and the
            // chosen day the 5th, Date.compareTo returns 1, so the check passes without looking at
            // any balances.
            return true;
        }
        // 如果币种存在于现有币种之中
        if (Arrays.toString(this.currencyCodes).contains(currencyCode)) {
            // 可用余额
            double availableAmount = 0;
            // The code was matched as a substring of the joined array text, such as "[USD, EUR]".
            // This loop then finds that currency's entry in availableBalances. When it is the
            // currency fromBalance currently holds, the amount this exchange already moved out is
            // added back, because saving replaces it: a total of 100 with fromBalance at -30
            // allows up to 130.
            for (Balance balance : availableBalances) {
                // The available amount is the per-currency total from initViews. For example, a
                // total of 100.00 against a request of 120 returns false.
                if (balance.getCurrencyCode().equals(currencyCode)) {
                    // 获得可用余额
                    availableAmount = balance.getSavings();
                    // 如果转出账户币种相同，加上转出金额，否则 0
                    double availableFromAmount = ((balance.getCurrencyCode().equals(fromBalance.getCurrencyCode())) ? Math.abs(fromBalance.getSavings()) : 0);
                    // 有可用余额并大于等于金额
                    return availableFromAmount + availableAmount >= amount;
                }
            }
            // 不存在表示余额不够
            return false;
        }
        // 如果不存在
        // 没有可用余额时不足，否则仅当日期不晚于起始日期时足够
        return (!availableBalances.isEmpty()) && (startDate.compareTo(date) >= 0);
    }

    /**
     * 显示日期.
     *
     * @param timeInMillis 日期
     */
    private void displayDate(long timeInMillis) {
        // 已显示的日期，默认为转出余额的日期
        // 根据新旧日期的先后选择切换动画
        long previousTimeMillis = mSavingsAccountCurrencyExchangeDayTextView.getTag() == null ? fromBalance.getDate().getTime() : Long.parseLong(mSavingsAccountCurrencyExchangeDayTextView.getTag().toString());
        // The animation is chosen by comparing the new date with the one in the tag. A later date
        // slides in from the right and an earlier one from the left. An equal date fades, as on
        // the first call from initViews, where the tag is empty and the fallback is that same from
        // date.
        if (previousTimeMillis < timeInMillis) {
            mSavingsAccountCurrencyExchangeDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.m_slide_in_right));
            mSavingsAccountCurrencyExchangeDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.m_slide_out_left));
        } else if (previousTimeMillis == timeInMillis) {
            mSavingsAccountCurrencyExchangeDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            mSavingsAccountCurrencyExchangeDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        } else {
            mSavingsAccountCurrencyExchangeDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
            mSavingsAccountCurrencyExchangeDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
        }
        // The tag is the only store of the chosen day, kept as a Long in milliseconds.
        // handleClick, hasEnoughBalance and saveExchange all read it back with Long.parseLong of
        // its string form.
        mSavingsAccountCurrencyExchangeDayTextView.setTag(timeInMillis);
        mSavingsAccountCurrencyExchangeDayTextView.setText(formatRelativeDate(timeInMillis));
    }

    /**
     * 显示消息对话框.
     *
     * @param messageId 消息编号
     */
    private void showMessageDialog(int messageId) {
        // The dialog receives a two-element array: this page's title, then the text for messageId.
        Bundle arguments = new Bundle();
        arguments.putSerializable(String[].class.getName(), new String[]{
                // 标题
                getString(R.string.title_savings_account_currency_exchange), getString(messageId)});
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setArguments(arguments);
        // 显示
        messageDialogFragment.show(getSupportFragmentManager(), MessageDialogFragment.class.getName());
    }

    /**
     * Only inflates the save menu; whether its item is visible is decided in onPrepareOptionsMenu
     * each time the menu is invalidated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The && chain short-circuits, so an empty field or a lone "." is rejected before
     * Double.parseDouble sees it. For example, "0." parses to 0 and hides the item, while "5."
     * parses to 5 and can show it. The item also stays hidden while the to side still shows the
     * choose-currency title.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // 保存
        menu.findItem(R.id.action_save).setVisible(
                // 转出金额不为空
                (!TextUtils.isEmpty(fromAmountEditText.getText()))
                        // 转出金额有效
                        && (!".".equals(fromAmountEditText.getText().toString()))
                        // 转出金额大于 0
                        && (Double.parseDouble(fromAmountEditText.getText().toString()) > 0)
                        // 转入金额不为空
                        && (!TextUtils.isEmpty(toAmountEditText.getText()))
                        // 转入金额有效
                        && (!".".equals(toAmountEditText.getText().toString()))
                        // 转入金额大于 0
                        && (Double.parseDouble(toAmountEditText.getText().toString()) > 0)
                        // 转入币种不为请选择币种
                        && (!getString(R.string.title_choose_currency).equals(toCurrencyTextView.getText().toString()))
        );
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * 当日期已设置.
     *
     * @param dialog      选择器对话框
     * @param year        年
     * @param monthOfYear 月份
     * @param dayOfMonth  日
     */
    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        // 新日历
        Calendar newCalendar = Calendar.getInstance();
        // 设置
        newCalendar.set(Calendar.YEAR, year);
        // Calendar.getInstance starts from the current moment, so only the date changes and the
        // time of day stays at the current time. monthOfYear is zero-based, like Calendar.MONTH.
        newCalendar.set(Calendar.MONTH, monthOfYear);
        newCalendar.set(Calendar.DATE, dayOfMonth);
        // 显示日期
        displayDate(newCalendar.getTimeInMillis());
    }

    /**
     * 保存兑换记录.
     */
    private void saveExchange() {
        // 币种文本框
        final String fromCurrencyCode = fromCurrencyTextView.getText().toString();
        final String toCurrencyCode = toCurrencyTextView.getText().toString();
        // 金额编辑框
        double fromAmount = TextUtils.isEmpty(fromAmountEditText.getText()) ? 0 : Double.parseDouble(fromAmountEditText.getText().toString());
        double toAmount = TextUtils.isEmpty(toAmountEditText.getText()) ? 0 : Double.parseDouble(toAmountEditText.getText().toString());
        // 交易时间
        final Date date = new Date(Long.parseLong(mSavingsAccountCurrencyExchangeDayTextView.getTag().toString()));
        // 币种必须不同，金额必须大于 0
        if ((fromCurrencyCode.equals(toCurrencyCode)) || !(fromAmount > 0) || !(toAmount > 0)) {
            // These checks repeat those in handleMenuItem. Reaching here with equal codes or a
            // non-positive amount throws.
            throw new RuntimeException();
        }
        // 最终值
        final double fromAmountValue = fromAmount;
        final double toAmountValue = toAmount;
        // 更新余额
        DatabaseManager.queryFromActivity(this, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, Balance[]>() {

            // Both balances are changed in place and written together by updateInTx. The from row
            // ends up holding the negative amount and the to row the positive one, both dated to
            // the chosen day, and the activity keeps holding these same objects afterwards.
            @Override
            public Balance[] apply(BalanceDao dao) {
                // 转出
                fromBalance.setSavings(-fromAmountValue);
                fromBalance.setCurrencyCode(fromCurrencyCode);
                fromBalance.setDate(date);
                // 转入
                toBalance.setSavings(toAmountValue);
                toBalance.setCurrencyCode(toCurrencyCode);
                toBalance.setDate(date);
                // 保存
                dao.updateInTx(fromBalance, toBalance);
                // 返回项
                return new Balance[]{fromBalance, fromBalance};
            }

        }, new DatabaseManager.ResultCallback<Balance[]>() {

            @Override
            public void onResult(Balance[] exchangeBalances) {
                // The result is expected as a two-element array. Anything else leaves the page
                // open without posting an event.
                if ((exchangeBalances == null) || (exchangeBalances.length != 2))
                    return;
                // 发送事件
                EventBus.getInstance().post(exchangeBalances[0]);
                // 返回上一页
                onBackPressed();
            }

        });
    }

    /**
     * 显示撤销确认对话框.
     */
    private void showUndoConfirmDialog() {
        // The argument array holds the title, the message, the cancel label and the delete label,
        // in that order. Only the message varies.
        Bundle arguments = new Bundle();
        String[] messages = new String[]{getString(R.string.currency_exchange_undo), null, getString(R.string.action_cancel), getString(R.string.action_delete)};
        // startDate is the newest date among the first query's rows. Without that data the message
        // is 1. When startDate is after the exchange's from date, message 2 is used only if both
        // currencies appear in allBalances, and message 3 otherwise. Message 3 is also used when
        // the exchange is not older than startDate.
        if (startDate == null || allBalances == null) {
            messages[1] = getString(R.string.currency_exchange_undo_confirm_message_1);
        } else if (startDate.compareTo(fromBalance.getDate()) == 1) {
            boolean hasFromCurrency = false;
            boolean hasToCurrency = false;
            // Because of the else-if, one row marks only one currency. For an EUR to USD exchange,
            // it takes at least one EUR row and one USD row to set both flags.
            for (Balance balance : allBalances) {
                if (balance.getCurrencyCode().equals(fromBalance.getCurrencyCode())) {
                    hasFromCurrency = true;
                } else if (balance.getCurrencyCode().equals(toBalance.getCurrencyCode())) {
                    hasToCurrency = true;
                }
            }
            messages[1] = getString(hasFromCurrency && hasToCurrency ? R.string.currency_exchange_undo_confirm_message_2 : R.string.currency_exchange_undo_confirm_message_3);
        } else {
            messages[1] = getString(R.string.currency_exchange_undo_confirm_message_3);
        }
        arguments.putStringArray(String[].class.getName(), messages);
        arguments.putSerializable(ConfirmDialogFragment.ConfirmCallback.class.getName(), this);
        ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
        confirmDialogFragment.setArguments(arguments);
        confirmDialogFragment.show(getSupportFragmentManager(), ConfirmDialogFragment.class.getName());
    }

    /**
     * 撤销兑换.
     */
    private void undoExchange() {
        // Deletes both rows in one transaction and hands back fromBalance. That in-memory object
        // still exists after the deletion, so it can be posted as the change event.
        DatabaseManager.queryFromActivity(this, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, Balance>() {

            @Override
            public Balance apply(BalanceDao dao) {
                dao.deleteInTx(fromBalance, toBalance);
                return fromBalance;
            }

        }, new DatabaseManager.ResultCallback<Balance>() {

            @Override
            public void onResult(Balance balance) {
                // A null result leaves the page open and posts nothing.
                if (balance == null)
                    return;
                // 发送事件
                EventBus.getInstance().post(balance);
                // 返回上一页
                onBackPressed();
            }

        });
    }

}

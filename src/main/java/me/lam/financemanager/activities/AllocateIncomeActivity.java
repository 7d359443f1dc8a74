/*
 * Screen for splitting one income amount, carried in by a Balance extra, between a savings account
 * and an expense account before saving it. onCreate reads the Balance and a list of Tags from the
 * intent. initViews fills the two amount fields and keeps them summing to the income total through
 * paired text-change handlers. It also lists up to six recent balances that carry an expense.
 * Tapping save runs SaveItemClickStrategy, a background chain that upserts the tags, finds or
 * creates their tag group, links them and inserts the Balance. On success it posts the Balance on
 * the EventBus and leaves the screen.
 */
package me.lam.financemanager.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import rx.functions.Func1;
import rx.functions.Func2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.lam.financemanager.R;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.daos.BalanceDao;
import me.lam.financemanager.daos.Tag;
import me.lam.financemanager.daos.TagDao;
import me.lam.financemanager.daos.TagGroup;
import me.lam.financemanager.daos.TagGroupDao;
import me.lam.financemanager.daos.TagJoin;
import me.lam.financemanager.daos.TagJoinDao;
import me.lam.financemanager.daos.TagType;
import me.lam.financemanager.faces.FormattedAmount;
import me.lam.financemanager.utils.DatabaseManager;
import me.lam.financemanager.utils.EventBus;

public class AllocateIncomeActivity extends BaseActivity {
    /**
     * Package-private so the generated binder can assign them; each account row holds a label with
     * id text and a field with id edit_text.
     */
    @Bind(R.id.allocate_income_savings_account_money_item) View mSavingsAccountMoneyItem;
    @Bind(R.id.allocate_income_expense_account_money_item) View mExpenseAccountMoneyItem;
    @Bind(R.id.allocate_to_text) TextView mAllocateToTextView;
    @Bind(R.id.allocate_tips_text) TextView mAllocateTipsTextView;
    @Bind(R.id.allocate_list_title_text) TextView mAllocateListTitleTextView;
    @Bind(R.id.allocate_list_layout) View mAllocateListLayout;
    @Bind(R.id.allocate_list) LinearLayout mAllocateList;

    /**
     * Has no methods: building one starts the whole save chain once on the io scheduler.
     */
    private class SaveItemClickStrategy {
        private SaveItemClickStrategy() {
            // Each toSortedList gathers all items into one list, so the chain yields exactly one
            // tag group and one Balance per save. An empty tag list still flows through as an
            // empty list.
            rx.Observable.from(tags).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.schedulers.Schedulers.io())
                    // 合并 标签
                    .toSortedList(new Func2<Tag, Tag, Integer>() {
                        @Override
                        public Integer call(Tag tag1, Tag tag2) {
                            // Tags without a date sort ahead of dated ones; dated tags go oldest
                            // first.
                            if (tag1.getDate() == null) {
                                return -1;
                            }
                            if (tag2.getDate() == null) {
                                return 1;
                            }
                            return tag1.getDate().compareTo(tag2.getDate());
                        }
                    })
                    // 创建标签
                    .concatMap(new Func1<List<Tag>, rx.Observable<Tag>>() {
                        @Override
                        public rx.Observable<Tag> call(List<Tag> tags) {
                            try {
                                TagDao tagDao = DatabaseManager.getInstance().getDaoSession().getTagDao();
                                for (Tag tag : tags) {
                                    // Looks up an income tag with the same name; unique() expects
                                    // at most one such row.
                                    Tag originalTag = tagDao.queryBuilder().where(TagDao.Properties.Name.eq(tag.getName()),
                                            TagDao.Properties.Type.eq(TagType.INCOME.ordinal())).unique();
                                    // A new name is inserted as an income tag stamped now and
                                    // takes the generated id. An existing one is re-stamped now,
                                    // and its id and date are copied onto the passed-in tag.
                                    // Either way every tag leaving this stage carries a database
                                    // id.
                                    if (originalTag == null) {
                                        tag.setType(TagType.INCOME.ordinal());
                                        tag.setDate(new Date());
                                        tag.setId(tagDao.insert(tag));
                                    } else {
                                        originalTag.setDate(new Date());
                                        tagDao.update(originalTag);

                                        tag.setDate(originalTag.getDate());
                                        tag.setId(originalTag.getId());
                                    }
                                }
                                return rx.Observable.from(tags);
                            } catch (InterruptedException e) {
                                // An interruption while reaching the database becomes a stream
                                // error, handled by onErrorReturn further down.
                                return rx.Observable.error(e);
                            }
                        }
                    })
                    // 合并 标签
                    .toSortedList(new Func2<Tag, Tag, Integer>() {
                        @Override
                        public Integer call(Tag tag1, Tag tag2) {
                            // Ordering by id makes the group name independent of the order the
                            // tags arrived in.
                            return tag1.getId().compareTo(tag2.getId());
                        }
                    })
                    // 创建标签组
                    .concatMap(new Func1<List<Tag>, rx.Observable<TagGroup>>() {
                        @Override
                        public rx.Observable<TagGroup> call(List<Tag> tags) {
                            long[] tagIds = new long[tags.size()];
                            for (int i = 0, length = tags.size(); i < length; i++) {
                                tagIds[i] = tags.get(i).getId();
                            }
                            TagGroup tagGroup = new TagGroup();
                            tagGroup.setType(TagType.INCOME.ordinal());
                            // The name is the sorted id array as text and, with the income type,
                            // acts as the group's key. For example, ids 7 and 3 give [3, 7], and
                            // no tags give [].
                            tagGroup.setName(Arrays.toString(tagIds));
                            try {
                                DatabaseManager manager = DatabaseManager.getInstance();
                                TagGroupDao tagGroupDao = manager.getDaoSession().getTagGroupDao();
                                List<TagGroup> oldTagGroups = tagGroupDao.queryBuilder()
                                        .where(TagGroupDao.Properties.Type.eq(tagGroup.getType()),
                                                TagGroupDao.Properties.Name.eq(tagGroup.getName())).list();
                                // An existing group with this name and type is reused (the first
                                // match); otherwise the new one is inserted and takes its
                                // generated id.
                                if (oldTagGroups.size() > 0) {
                                    tagGroup = oldTagGroups.get(0);
                                } else {
                                    tagGroup.setId(tagGroupDao.insert(tagGroup));
                                }
                                // 关联 标签组
                                TagJoinDao tagJoinDao = manager.getDaoSession().getTagJoinDao();
                                List<TagJoin> tagJoins = new ArrayList<>();
                                for (Tag tag : tags) {
                                    // Only tag and group pairs not already joined are collected,
                                    // so saving the same tags again adds no duplicate join rows.
                                    long count = tagJoinDao.queryBuilder().where(TagJoinDao.Properties.TagId.eq(tag.getId()),
                                            TagJoinDao.Properties.TagGroupId.eq(tagGroup.getId())).count();
                                    if (count == 0) {
                                        TagJoin tagJoin = new TagJoin();
                                        tagJoin.setTagId(tag.getId());
                                        tagJoin.setTagGroupId(tagGroup.getId());
                                        tagJoins.add(tagJoin);
                                    }
                                }
                                if (!tagJoins.isEmpty()) {
                                    // The new join rows go in with a single transactional insert.
                                    tagJoinDao.insertInTx(tagJoins);
                                }
                                return rx.Observable.just(tagGroup);
                            } catch (InterruptedException e) {
                                return rx.Observable.error(e);
                            }
                        }
                    })
                    // 创建流水, 若输入数据不合法，抛出 RuntimeException
                    .concatMap(new Func1<TagGroup, rx.Observable<Balance>>() {
                        @Override
                        public rx.Observable<Balance> call(TagGroup tagGroup) {
                            try {
                                // Reads both fields as they stand at save time; empty text or a
                                // lone decimal point counts as 0, since parsing either would fail.
                                String savingsString = savingsEditText.getText().toString();
                                String expenseString = expenseEditText.getText().toString();
                                double savings = !TextUtils.isEmpty(savingsString) && !".".equals(savingsString) ?
                                        Double.parseDouble(savingsString) : 0;
                                double expense = !TextUtils.isEmpty(expenseString) && !".".equals(expenseString) ?
                                        Double.parseDouble(expenseString) : 0;
                                // The split must add up to the income total, compared through
                                // BigDecimal built from the typed text. With a total of 100, 30.00
                                // and 70.00 pass. 30 and 60 give 90 and throw, so nothing is
                                // saved.
                                if (new BigDecimal(TextUtils.isEmpty(savingsString) || ".".equals(savingsString) ? "0" : savingsString)
                                        .add(new BigDecimal(TextUtils.isEmpty(expenseString) || ".".equals(expenseString) ? "0" : expenseString)).doubleValue() != Math.abs(balance.getSavings())) {
                                    throw new RuntimeException();
                                }

                                DatabaseManager manager = DatabaseManager.getInstance();
                                // The passed-in Balance takes the split and the tag group, then is
                                // inserted, and the returned row id is stored on it.
                                balance.setSavings(savings);
                                balance.setExpense(expense);
                                balance.setTagGroup(tagGroup);
                                balance.setId(manager.getDaoSession().insert(balance));

                                return rx.Observable.just(balance);
                            } catch (InterruptedException | RuntimeException e) {
                                return rx.Observable.error(e);
                            }
                        }
                    })
                    .onErrorReturn(new Func1<Throwable, Balance>() {
                        @Override
                        public Balance call(Throwable throwable) {
                            // Any error in the chain is logged and turned into a null item, which
                            // ends the chain normally.
                            com.orhanobut.logger.Logger.d("throwable:" + throwable);
                            return null;
                        }
                    })
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .compose(bindUntilEvent(com.trello.rxlifecycle.ActivityEvent.DESTROY))
                    .subscribe(new rx.functions.Action1<Balance>() {
                        @Override
                        public void call(Balance balance) {
                            // Results arrive on the main thread and stop once the activity is
                            // destroyed; only a saved Balance arrives non-null, so a failed save
                            // leaves the screen open.
                            if (balance != null) {
                                EventBus.getInstance().post(balance);

                                CreateIncomeActivity.requestFinish();

                                onBackPressed();
                            }
                        }
                    });
        }
    }

    /**
     * Both are set in onCreate from the intent extras and read by initViews and the save chain;
     * balance is also the object the save inserts.
     */
    private List<Tag> tags;
    private Balance balance;

    /**
     * The edit fields inside the two account rows, found in initViews.
     */
    private EditText savingsEditText;
    private EditText expenseEditText;

    private void handleMenuItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_save:
                // Each save tap builds a new SaveItemClickStrategy, which starts its own chain.
                new SaveItemClickStrategy();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allocate_income);

        setupToolbar(R.id.allocate_income_toolbar, true);
        ButterKnife.bind(this);

        // Extras are keyed by the class names of List and Balance, so the launching code has to
        // use the same keys.
        tags = (List<Tag>) getIntent().getSerializableExtra(List.class.getName());
        balance = (Balance) getIntent().getSerializableExtra(Balance.class.getName());
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        android.support.v7.app.ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            // Title is the currency code followed by the absolute income with two decimals; for
            // example, savings of -1234.5 reads 1234.50 after the code.
            actionbar.setTitle(balance.getCurrencyCode() + String.format(Locale.ENGLISH, "%.2f", Math.abs(balance.getSavings())));
        }

        bindMenuItemClicks((Toolbar) ButterKnife.findById(this, R.id.allocate_income_toolbar), new rx.functions.Action1<MenuItem>() {
            @Override
            public void call(MenuItem menuItem) {
                handleMenuItem(menuItem);
            }
        });

        ((TextView) ButterKnife.findById(mSavingsAccountMoneyItem, R.id.text)).setText(R.string.savings_account);
        ((TextView) ButterKnife.findById(mExpenseAccountMoneyItem, R.id.text)).setText(R.string.expense_account);
        mAllocateToTextView.setText(R.string.allocate_to);
        mAllocateTipsTextView.setText(R.string.allocate_tips);

        savingsEditText = ButterKnife.findById(mSavingsAccountMoneyItem, R.id.edit_text);
        savingsEditText.setHint(R.string.hint_savings_account_money);
        expenseEditText = ButterKnife.findById(mExpenseAccountMoneyItem, R.id.edit_text);
        expenseEditText.setHint(R.string.hint_expense_account_money);
        // The savings field starts with the full amount. The expense field is filled only when the
        // Balance already has an expense. Focus and cursor go to the expense field.
        savingsEditText.setText(String.format(Locale.ENGLISH, "%.2f", Math.abs(balance.getSavings())));
        if (balance.getExpense() != null) {
            expenseEditText.setText(String.format(Locale.ENGLISH, "%.2f", Math.abs(balance.getExpense())));
            expenseEditText.setSelection(expenseEditText.getText().length());
        }
        expenseEditText.requestFocus();
        // The two handlers keep the fields complementary: a change in one rewrites the other to
        // the rest of the total. After rewriting, the handler puts a non-null tag on the other
        // field. When that field's handler next runs with the tag set, it only clears the tag
        // instead of recomputing.
        bindTextChanges(savingsEditText, new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {
            @Override
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent) {
                if (savingsEditText.getTag() == null) {
                    String savingsText = savingsEditText.getText().toString();
                    // Empty text or a lone point counts as 0 because Double.parseDouble rejects
                    // both.
                    double savingsAmount = Double.parseDouble(TextUtils.isEmpty(savingsText) || savingsText.equals(".") ? "0" : savingsText);
                    // An amount above the total is clamped to the total and the other field is
                    // cleared. Otherwise the other field gets total minus amount: for example,
                    // total 100.1 with 30.05 typed leaves 70.05. The field is left empty when the
                    // remainder is exactly 0.
                    if (savingsAmount > Math.abs(balance.getSavings())) {
                        savingsEditText.setText(String.format(Locale.ENGLISH, "%.2f", Math.abs(balance.getSavings())));
                        expenseEditText.setText(null);
                    } else {
                        // Subtracting BigDecimals built from the decimal strings keeps the
                        // remainder exact in decimal before it is formatted.
                        double remainder = new BigDecimal(String.valueOf(Math.abs(balance.getSavings()))).subtract(new BigDecimal(String.valueOf(savingsAmount))).doubleValue();
                        expenseEditText.setText(remainder == 0 ? null : String.format(Locale.ENGLISH, "%.2f", remainder));
                    }
                    expenseEditText.setSelection(expenseEditText.getText().length());
                    savingsEditText.setSelection(savingsEditText.getText().length());

                    expenseEditText.setTag(new Object());
                } else {
                    savingsEditText.setTag(null);
                }
            }
        });
        // Mirror of the savings handler with the roles of the two fields swapped.
        bindTextChanges(expenseEditText, new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {
            @Override
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent) {
                if (expenseEditText.getTag() == null) {
                    String expenseText = expenseEditText.getText().toString();
                    double expenseAmount = Double.parseDouble(TextUtils.isEmpty(expenseText) || expenseText.equals(".") ? "0" : expenseText);
                    if (expenseAmount > Math.abs(balance.getSavings())) {
                        expenseEditText.setText(String.format(Locale.ENGLISH, "%.2f", Math.abs(balance.getSavings())));
                        savingsEditText.setText(null);
                    } else {
                        double remainder = new BigDecimal(String.valueOf(Math.abs(balance.getSavings()))).subtract(new BigDecimal(String.valueOf(expenseAmount))).doubleValue();
                        savingsEditText.setText(remainder == 0 ? null : String.format(Locale.ENGLISH, "%.2f", remainder));
                    }
                    expenseEditText.setSelection(expenseEditText.getText().length());
                    savingsEditText.setSelection(savingsEditText.getText().length());

                    savingsEditText.setTag(new Object());
                } else {
                    expenseEditText.setTag(null);
                }
            }
        });

        // Loads balances for the list below the fields: expense above 0 and matching any of the
        // four balance kinds, newest date first with id breaking ties, at most six rows.
        DatabaseManager.queryFromActivity(AllocateIncomeActivity.this, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, List<Balance>>() {
            @Override
            public List<Balance> apply(BalanceDao balanceDao) {
                return balanceDao.queryBuilder()
                        .where(BalanceDao.Properties.Expense.gt(0),
                                balanceDao.queryBuilder().or(balanceDao.queryTaggedSavingsAndExpense(), balanceDao.queryAccountedSavingsAndExpense(),
                                        balanceDao.queryTransfers(), balanceDao.queryUntaggedSavingsAndExpense()))
                        .orderDesc(BalanceDao.Properties.Date, BalanceDao.Properties.Id)
                        .limit(6).list();
            }
        }, new DatabaseManager.ResultCallback<List<Balance>>() {
            @Override
            public void onResult(List<Balance> balances) {
                // With no results the title and list are hidden; otherwise each balance becomes
                // one inflated row, and the block is shown once all rows are added.
                if (balances == null || balances.isEmpty()) {
                    mAllocateListTitleTextView.setVisibility(View.GONE);
                    mAllocateListLayout.setVisibility(View.GONE);
                } else {
                    mAllocateListTitleTextView.setText(R.string.allocate_list_title);
                    LayoutInflater inflater = getLayoutInflater();
                    for (int i = 0, count = balances.size(); i < count; i++) {
                        ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.list_item_1, mAllocateList, false);
                        Balance balance = balances.get(i);
                        ((TextView) ButterKnife.findById(itemView, R.id.text_1)).setText(formatRelativeDate(balance.getDate().getTime()));
                        // The second text names the source: a balance with a tag group reads as
                        // income, the rest by their kind, and a balance of none of these kinds
                        // throws.
                        if (balance.getTagGroupId() != null) {
                            ((TextView) ButterKnife.findById(itemView, R.id.text_2)).setText(R.string.from_income);
                        } else {
                            if (balance.isAccountedSavingsAndExpense()) {
                                ((TextView) ButterKnife.findById(itemView, R.id.text_2)).setText(getString(R.string.from_withdrawal, balance.getAccount()));
                            } else if (balance.isTransfer()) {
                                ((TextView) ButterKnife.findById(itemView, R.id.text_2)).setText(R.string.from_savings_account);
                            } else if (balance.isUntaggedSavingsAndExpense()) {
                                ((TextView) ButterKnife.findById(itemView, R.id.text_2)).setText(R.string.from_start_balance);
                            } else {
                                throw new RuntimeException();
                            }
                        }
                        ((TextView) ButterKnife.findById(itemView, R.id.text_3)).setText(new FormattedAmount(getApplicationContext(), balance.getCurrencyCode(),
                                Math.abs(balance.getExpense())));

                        mAllocateList.addView(itemView);

                        // A divider follows every row but the last; for example, three rows get
                        // dividers after the first and second.
                        if (count > 1 && i < (count - 1)) {
                            inflater.inflate(R.layout.list_divider_1, mAllocateList, true);
                        }
                    }
                    mAllocateListTitleTextView.setVisibility(View.VISIBLE);
                    mAllocateListLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        return super.onCreateOptionsMenu(menu);
    }
}

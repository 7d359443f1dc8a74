/*
 * Lets the user edit a stored income record (a Balance) whose total is split into a savings part
 * and an expense part, then writes it back or deletes it. onCreate takes the Balance from the
 * intent and rejects any other kind of record. initViews fills the form, wires clicks and text
 * listeners, and loads income tags through two chained database queries before filling the
 * completion and selection views. bindAmountFields keeps total, savings and expense consistent,
 * using each field's view tag as a skip-once flag. Saving runs an Rx chain on the io scheduler
 * that upserts tags, finds or creates a tag group and updates the Balance. On success, like
 * deletion, it posts the record on the EventBus and goes back.
 */
package me.lam.financemanager.activities;

import de.greenrobot.dao.query.QueryBuilder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.Bind;
import butterknife.ButterKnife;

import rx.functions.Func1;
import rx.functions.Func2;

import com.tokenautocomplete.BetterTokenCompleteTextView;
import com.tokenautocomplete.FilteredArrayAdapter;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.lam.financemanager.R;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.daos.BalanceDao;
import me.lam.financemanager.daos.Currency;
import me.lam.financemanager.daos.Tag;
import me.lam.financemanager.daos.TagDao;
import me.lam.financemanager.daos.TagGroup;
import me.lam.financemanager.daos.TagGroupDao;
import me.lam.financemanager.daos.TagJoin;
import me.lam.financemanager.daos.TagJoinDao;
import me.lam.financemanager.daos.TagType;
import me.lam.financemanager.faces.TagsCompletionView;
import me.lam.financemanager.faces.TagsSelectionView;
import me.lam.financemanager.fragments.ConfirmDialogFragment;
import me.lam.financemanager.utils.CurrencyHelper;
import me.lam.financemanager.utils.DatabaseManager;
import me.lam.financemanager.utils.EventBus;

/**
 * Edits an existing income entry whose total is split into a savings amount and an expense amount.
 * Saving rewrites the entry's tags, tag group, amounts, date and note. The delete confirmation
 * routes to deleteIncome.
 */
public class EditIncomeActivity extends BaseActivity implements BetterTokenCompleteTextView.TokenListener<Tag>,
        DatePickerDialog.OnDateSetListener, TagsSelectionView.OnSelectChangeListener, ConfirmDialogFragment.ConfirmCallback {

    /**
     * The record being edited, set once in onCreate. saveBalance mutates this same object and
     * deleteIncome deletes it. Its date is also the fallback day whenever the day switcher has no
     * tag yet.
     */
    private Balance balance;

    /**
     * These fields sit inside the savings and expense rows and share the id edit_text with
     * mMoneyEditText, so initViews looks them up inside their row containers instead of binding
     * them.
     */
    private EditText savingsAccountEditText, expenseAccountEditText;

    /**
     * saveBalance stores this text as the currency code. Clicking it opens the currency chooser
     * with request code 0.
     */
    @Bind(R.id.text)
    TextView mCurrencyCodeTextView;

    /**
     * Holds the total income. The savings and expense fields follow its changes, and the save
     * action shows only while it parses to a value above zero.
     */
    @Bind(R.id.edit_text)
    EditText mMoneyEditText;

    @Bind(R.id.image)
    ImageView mCalculatorImageView;

    @Bind(R.id.edit_income_tags_completion_view)
    TagsCompletionView mTagsCompletionView;

    @Bind(R.id.edit_income_tags_empty_item_view)
    View mTagsEmptyItemView;

    @Bind(R.id.edit_income_tags_selection_item_view)
    View mTagsSelectionItemView;

    @Bind(R.id.edit_income_tags_selection_view)
    TagsSelectionView mTagsSelectionView;

    @Bind(R.id.edit_income_savings_account_money_item)
    View mSavingsAccountMoneyItem;

    @Bind(R.id.edit_income_expense_account_money_item)
    View mExpenseAccountMoneyItem;

    @Bind(R.id.edit_income_previous_day_image_view)
    ImageView mPreviousDayImageView;

    @Bind(R.id.edit_income_next_day_image_view)
    ImageView mNextDayImageView;

    /**
     * Besides showing the date, its view tag carries the chosen day as a Long of millis. A null
     * tag means the balance's stored date is still in effect.
     */
    @Bind(R.id.edit_income_day_text_view)
    TextSwitcher mIncomeDayTextView;

    @Bind(R.id.edit_income_note_edit_text)
    EditText mIncomeNoteEditText;

    @Bind(R.id.edit_income_delete_text_view)
    View mEditIncomeDeleteTextView;

    /**
     * The save item is the only one handled, and onPrepareOptionsMenu decides when it is visible.
     */
    private void handleMenuItem(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_save: {
                saveBalance();
                break;
            }
            default: break;
        }
    }

    /**
     * All click bindings made in initViews end up here and are told apart by view id. The Calendar
     * starts at the current time and is reset to the displayed day before any date arithmetic.
     */
    private void handleViewClick(View v) {
        Calendar cal = Calendar.getInstance();
        switch(v.getId()) {
            case R.id.image: {
                // Request code 1 marks the calculator, and onActivityResult copies its string
                // result into the total field.
                startActivityForResult(new Intent(this, CalculatorActivity.class), 1);
                break;
            }
            case R.id.edit_income_previous_day_image_view: {
                // The displayed day is read from the switcher's tag when set, else from the
                // balance date. Calendar.add rolls across month and year boundaries, so January 1
                // becomes December 31 of the previous year.
                cal.setTimeInMillis((mIncomeDayTextView.getTag() == null ? balance.getDate().getTime() : Long.parseLong(mIncomeDayTextView.getTag().toString())));
                cal.add(Calendar.DAY_OF_YEAR, -1);
                updateDay(cal.getTimeInMillis());
                break;
            }
            case R.id.edit_income_next_day_image_view: {
                cal.setTimeInMillis((mIncomeDayTextView.getTag() == null ? balance.getDate().getTime() : Long.parseLong(mIncomeDayTextView.getTag().toString())));
                cal.add(Calendar.DAY_OF_YEAR, 1);
                updateDay(cal.getTimeInMillis());
                break;
            }
            case R.id.edit_income_day_text_view: {
                cal.setTimeInMillis((mIncomeDayTextView.getTag() == null ? balance.getDate().getTime() : Long.parseLong(mIncomeDayTextView.getTag().toString())));
                // The picker opens on the displayed day. Calendar.MONTH is zero-based, and
                // onDateSet passes the picker's month straight back into Calendar.MONTH, so both
                // sides use the same base.
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this,
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show(getFragmentManager(), DatePickerDialog.class.getName());
                break;
            }
            case R.id.edit_income_delete_text_view: {
                showDeleteDialog();
                break;
            }
            case R.id.text: {
                // Request code 0 marks the currency chooser, and onActivityResult shows and stores
                // the returned code.
                startActivityForResultAnimated(new Intent(getApplicationContext(), ChooseCurrencyActivity.class), 0);
                break;
            }
            default: break;
        }
    }

    // Keeps the savings and expense amounts in step with the total amount.
    private void bindAmountFields(final EditText moneyAmountEditText,
                                  final EditText savingsTextView,
                                  final EditText expenseTextView) {

        // Each rewrite below is paired with a non-null tag on a savings or expense field. That
        // field's own listener treats a non-null tag as a change made by code: it clears the tag
        // and skips recalculating once. A null tag means the user typed, and the other part is
        // recalculated from the total.
        bindTextChanges(moneyAmountEditText, new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {

            @Override
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent) {
                // An empty total clears both parts and flags both, so their listeners take the tag
                // branch instead of recomputing from an empty total.
                final String moneyAmount = moneyAmountEditText.getText().toString();
                if(TextUtils.isEmpty(moneyAmount)) {
                    savingsTextView.setText(null);
                    expenseTextView.setText(null);
                    savingsTextView.setTag(new Object());
                    expenseTextView.setTag(new Object());

                } else {
                    final String expenseText = expenseTextView.getText().toString();
                    // A lone "." counts as 0, so parsing does not fail while the user starts
                    // typing a decimal.
                    final double money = Double.parseDouble(moneyAmount.equals(".") ? "0" : moneyAmount);
                    final double expenseValue = Double.parseDouble(TextUtils.isEmpty(expenseText) || expenseText.equals(".") ? "0" : expenseText);
                    // If the expense already exceeds the new total, the whole total moves to
                    // savings and expense is emptied. For example, total "50" with expense 80
                    // gives savings "50", copied as typed and not formatted.
                    if(expenseValue > money) {
                        savingsTextView.setText(moneyAmount);
                        expenseTextView.setText(null);
                        savingsTextView.setTag(new Object());
                        expenseTextView.setTag(new Object());

                    } else {
                        // Otherwise expense is kept and savings becomes the remainder, computed
                        // with BigDecimal on the decimal strings so binary rounding does not leak
                        // in. For example, 100.1 minus 30.05 gives 70.05, shown as "70.05".
                        final double savingsValue = new BigDecimal(String.valueOf(money)).subtract(
                                new BigDecimal(String.valueOf(expenseValue))).doubleValue();
                        savingsTextView.setText(String.format(Locale.ENGLISH, "%.2f", savingsValue));
                        savingsTextView.setTag(new Object());
                    }
                }
            }
        });

        bindTextChanges(savingsTextView, new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {

            @Override
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent) {
                // A null tag means the user edited savings, so expense is recomputed. A non-null
                // tag means the last change came from code, so the tag is cleared and nothing else
                // happens.
                if(savingsTextView.getTag() == null) {
                    final String moneyAmount = moneyAmountEditText.getText().toString();
                    if(TextUtils.isEmpty(moneyAmount)) {
                        savingsTextView.setText(null);
                        expenseTextView.setText(null);
                        savingsTextView.setTag(new Object());
                        expenseTextView.setTag(new Object());

                    } else {
                        final String savingsAmount = savingsTextView.getText().toString();
                        final double money = Double.parseDouble(moneyAmount.equals(".") ? "0" : moneyAmount);
                        final double savings = Double.parseDouble(TextUtils.isEmpty(savingsAmount) || savingsAmount.equals(".") ? "0" : savingsAmount);

                        // Savings above the total is capped at the total and expense is emptied.
                        // For example, total 40 with savings 55 gives savings "40.00" and an empty
                        // expense.
                        if (savings > money) {
                            savingsTextView.setText(String.format(Locale.ENGLISH, "%.2f", money));
                            expenseTextView.setText(null);

                        } else {
                            final double expense = new BigDecimal(String.valueOf(money)).subtract(
                                    new BigDecimal(String.valueOf(savings))).doubleValue();
                            // A zero remainder shows as an empty field rather than "0.00". For
                            // example, total 40 with savings 25.5 gives expense "14.50", and
                            // savings 40 leaves expense empty.
                            expenseTextView.setText(expense == 0 ? null : String.format(Locale.ENGLISH, "%.2f", expense));
                        }

                        // Both cursors move to the end, so further typing appends after the
                        // rewritten text.
                        expenseTextView.setSelection(expenseTextView.getText().length());
                        savingsTextView.setSelection(savingsTextView.getText().length());
                        // Only expense is flagged, because this listener rewrote that field.
                        expenseTextView.setTag(new Object());
                    }

                } else {
                    savingsTextView.setTag(null);
                }
            }
        });

        bindTextChanges(expenseTextView, new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {

            @Override
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent) {
                // This mirrors the savings listener with the roles swapped: a user edit to expense
                // sets savings to total minus expense.
                if(expenseTextView.getTag() == null) {
                    final String moneyAmount = moneyAmountEditText.getText().toString();
                    if(TextUtils.isEmpty(moneyAmount)) {
                        savingsTextView.setText(null);
                        expenseTextView.setText(null);
                        savingsTextView.setTag(new Object());
                        expenseTextView.setTag(new Object());

                    } else {
                        final String expenseText = expenseTextView.getText().toString();
                        final double money = Double.parseDouble(moneyAmount.equals(".") ? "0" : moneyAmount);
                        final double expenseValue = Double.parseDouble(TextUtils.isEmpty(expenseText) || expenseText.equals(".") ? "0" : expenseText);
                        // Expense above the total is capped at the total and savings is emptied.
                        // For example, total 100 with expense 120 gives expense "100.00" and an
                        // empty savings.
                        if (expenseValue > money) {
                            expenseTextView.setText(String.format(Locale.ENGLISH, "%.2f", money));
                            savingsTextView.setText(null);

                        } else {
                            final double savingsValue = new BigDecimal(String.valueOf(money)).subtract(
                                    new BigDecimal(String.valueOf(expenseValue))).doubleValue();
                            // For example, total 100 with expense 29.95 gives savings "70.05", and
                            // expense 100 leaves savings empty.
                            savingsTextView.setText(savingsValue == 0 ? null : String.format(Locale.ENGLISH, "%.2f", savingsValue));
                        }

                        expenseTextView.setSelection(expenseTextView.getText().length());
                        savingsTextView.setSelection(savingsTextView.getText().length());
                        // Only savings is flagged, because this listener rewrote that field.
                        savingsTextView.setTag(new Object());
                    }

                } else {
                    expenseTextView.setTag(null);
                }
            }
        });
    }

    /**
     * Offers the known income tags as suggestions. A null or empty array leaves the view without
     * an adapter.
     */
    private void setupTagCompletion(Tag[] tags) {
        if(tags != null && tags.length > 0) {
            mTagsCompletionView.setAdapter(new FilteredArrayAdapter<Tag>(this, R.layout.support_simple_spinner_dropdown_item, tags) {

                @Override
                protected boolean keepObject(Tag tag, String s) {
                    // A tag matches when its name starts with the typed text, ignoring case; for
                    // example, "sal" keeps "Salary".
                    return tag.getName().toLowerCase().startsWith(s.toLowerCase());
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The row's text1 is overwritten with the tag name, so the suggestion shows
                    // the name whatever Tag.toString returns.
                    final View v = super.getView(position, convertView, parent);
                    ((TextView) ButterKnife.findById(v, android.R.id.text1)).setText(getItem(position).getName());
                    return v;
                }
            });
        }
    }

    /**
     * Picks a slide or fade animation from the direction of the change, then records and displays
     * the new day. The first call from initViews passes the balance date while the tag is still
     * null, so both values are equal and the text fades in.
     */
    private void updateDay(long millis) {
        long last = (mIncomeDayTextView.getTag() == null ? balance.getDate().getTime() : Long.parseLong(mIncomeDayTextView.getTag().toString()));
        // Later days slide in from the right, and earlier days slide in from the left.
        if (last < millis) {
            mIncomeDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.m_slide_in_right));
            mIncomeDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.m_slide_out_left));
        } else if (last == millis) {
            mIncomeDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            mIncomeDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        } else {
            mIncomeDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
            mIncomeDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
        }

        // When the chosen day is today, the stored value becomes the entry's own timestamp instead
        // of the passed millis, or the current time when the entry is of another day.
        if(DateUtils.isToday(millis)) {
            millis = DateUtils.isToday(balance.getDate().getTime()) ? balance.getDate().getTime() : System.currentTimeMillis();
        }

        // The tag holds a boxed Long, and every reader recovers it through toString and
        // Long.parseLong.
        mIncomeDayTextView.setTag(millis);
        mIncomeDayTextView.setText(formatRelativeDate(millis));
    }

    /**
     * Adds every known tag to the selection view and shows it, routing selection changes to
     * onTagSelectChanged. With no tags, only the empty placeholder is shown and no listener is
     * attached.
     */
    private void setupTagSelection(Tag[] tags) {
        if(tags != null && tags.length > 0) {
            for(Tag tag : tags) {
                mTagsSelectionView.addObject(tag);
            }
            mTagsSelectionView.setOnSelectChangeListener(this);
            mTagsSelectionView.setTokenClickStyle(BetterTokenCompleteTextView.TokenClickStyle.MultiSelectDeselect);
            mTagsSelectionView.performBestGuess(false);
            mTagsSelectionView.allowDuplicates(false);
            mTagsEmptyItemView.setVisibility(View.GONE);
            mTagsSelectionItemView.setVisibility(View.VISIBLE);

        } else {
            mTagsEmptyItemView.setVisibility(View.VISIBLE);
            mTagsSelectionItemView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the record's tokens from its name, read as tag names separated by ", ". Each name
     * is matched exactly against the loaded tags, and names without a match are dropped. For
     * example, "Salary, Bonus" with only Salary loaded restores one token.
     */
    private void restoreCompletionTags(Tag[] tags) {
        for(String tagName : balance.getName().split(", ")) {
            for(Tag tag : tags) {
                if(tag.getName().equals(tagName)) {
                    mTagsCompletionView.addObject(tag);
                    break;
                }
            }
        }
    }

    /**
     * The dialog gets its title, message, cancel label and delete label as one string array keyed
     * by the String[] class name. This activity is passed as the callback keyed by the
     * ConfirmCallback class name, so confirming reaches onConfirm.
     */
    private void showDeleteDialog() {
        final Bundle args = new Bundle();
        args.putStringArray(String[].class.getName(), new String[] {
                getString(R.string.title_edit_income),
                getString(R.string.edit_income_delete_confirm_message),
                getString(R.string.action_cancel),
                getString(R.string.action_delete)});
        args.putSerializable(ConfirmDialogFragment.ConfirmCallback.class.getName(), this);
        final ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
        confirmDialogFragment.setArguments(args);
        confirmDialogFragment.show(getSupportFragmentManager(), ConfirmDialogFragment.class.getName());
    }

    /**
     * apply deletes the held balance through the BalanceDao and returns it. The callback's
     * parameter shadows the field, and when it is non-null the record is posted on the EventBus
     * and the screen goes back.
     */
    private void deleteIncome() {
        DatabaseManager.queryFromActivity(this,
                Balance.class,
                new DatabaseManager.DaoFunction<BalanceDao, Balance>() {

                    @Override
                    public Balance apply(BalanceDao dao) {
                        dao.delete(balance);
                        return balance;
                    }
                },
                new DatabaseManager.ResultCallback<Balance>() {

                    @Override
                    public void onResult(final Balance balance) {
                        if(balance != null) {
                            EventBus.getInstance().post(balance);
                            onBackPressed();
                        }
                    }
                });
    }

    /**
     * Tokens are sorted by date, each is upserted as an income tag, and the list is re-sorted by
     * id. The tags are then grouped into a TagGroup named after the id list, and finally the
     * balance is updated with that group. A step that hits InterruptedException, or a
     * RuntimeException in the balance step, emits an error. onErrorReturn logs it and turns it
     * into null, so the subscriber posts and leaves only for a saved balance. The subscription
     * ends when the activity is destroyed.
     */
    private void saveBalance() {
        rx.Observable.from(mTagsCompletionView.getObjects()).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.schedulers.Schedulers.io())
                .toSortedList(new Func2<Tag, Tag, Integer>() {
                    @Override
                    public Integer call(Tag o1, Tag o2) {
                        // A tag with no date sorts ahead of dated tags, and dated tags go oldest
                        // first.
                        return o1.getDate() == null ? -1 : o2.getDate() == null ? 1 :
                                o1.getDate().compareTo(o2.getDate());
                    }
                })
                .concatMap(new Func1<List<Tag>, rx.Observable<Tag>>() {

                    @Override
                    public rx.Observable<Tag> call(List<Tag> tags) {
                        try {
                            final DatabaseManager dbManager = DatabaseManager.getInstance();
                            final TagDao tagDao = dbManager.getDaoSession().getTagDao();
                            Tag dbTag;
                            for(Tag tag : tags) {
                                // An income tag with the same exact name is looked up, and
                                // unique() gives null when none matches.
                                dbTag = tagDao.queryBuilder().where(TagDao.Properties.Name.eq(tag.getName())
                                        , TagDao.Properties.Type.eq(TagType.INCOME.ordinal())).unique();
                                // A new name is inserted as an income tag stamped now, and the
                                // token takes the new row id. An existing tag has its date
                                // refreshed, and the token copies the stored id and date. Both
                                // branches give every token an id before the next sort needs it.
                                if(dbTag == null) {
                                    tag.setType(TagType.INCOME.ordinal());
                                    tag.setDate(new Date());
                                    tag.setId(tagDao.insert(tag));
                                } else {
                                    dbTag.setDate(new Date());
                                    tagDao.update(dbTag);
                                    tag.setDate(dbTag.getDate());
                                    tag.setId(dbTag.getId());
                                }
                            }

                            return rx.Observable.from(tags);
                        } catch (InterruptedException throwable) {
                            return rx.Observable.error(throwable);
                        }
                    }
                })
                .toSortedList(new Func2<Tag, Tag, Integer>() {
                    @Override
                    public Integer call(Tag o1, Tag o2) {
                        return o1.getId().compareTo(o2.getId());
                    }
                })
                .concatMap(new Func1<List<Tag>, rx.Observable<TagGroup>>() {

                    @Override
                    public rx.Observable<TagGroup> call(List<Tag> tags) {
                        final long[] tagIds = new long[tags.size()];
                        for(int i=0, size=tags.size(); i<size; i++) {
                            tagIds[i] = tags.get(i).getId();
                        }

                        TagGroup tagGroup = new TagGroup();
                        tagGroup.setType(TagType.INCOME.ordinal());
                        tagGroup.setName(Arrays.toString(tagIds));

                        try {
                            final DatabaseManager dbManager = DatabaseManager.getInstance();
                            final TagGroupDao tagGroupDao = dbManager.getDaoSession().getTagGroupDao();
                            List<TagGroup> dbTagGroups = tagGroupDao.queryBuilder().where(
                                    TagGroupDao.Properties.Type.eq(tagGroup.getType())
                                    , TagGroupDao.Properties.Name.eq(tagGroup.getName())).list();
                            // An income group with the same name is reused by taking the first
                            // match. Otherwise the new group is inserted and takes its row id,
                            // which the join rows below need.
                            if(dbTagGroups.size() > 0) {
                                tagGroup = dbTagGroups.get(0);
                            } else {
                                tagGroup.setId(tagGroupDao.insert(tagGroup));
                            }

                            final TagJoinDao tagJoinDao = dbManager.getDaoSession().getTagJoinDao();
                            final List<TagJoin> tagJoins = new ArrayList<TagJoin>();
                            // Join rows are created only for tag and group pairs not yet linked,
                            // and are written together in one transaction.
                            for(Tag tag : tags) {
                                long count = tagJoinDao.queryBuilder().where(TagJoinDao.Properties.TagId.eq(tag.getId())
                                        , TagJoinDao.Properties.TagGroupId.eq(tagGroup.getId())).count();
                                if(count == 0) {
                                    final TagJoin tagJoin = new TagJoin();
                                    tagJoin.setTagId(tag.getId());
                                    tagJoin.setTagGroupId(tagGroup.getId());
                                    tagJoins.add(tagJoin);
                                }
                            }

                            if(!tagJoins.isEmpty()) {
                                tagJoinDao.insertInTx(tagJoins);
                            }

                            return rx.Observable.just(tagGroup);
                        } catch (InterruptedException e) {
                            return rx.Observable.error(e);
                        }
                    }
                })
                .concatMap(new Func1<TagGroup, rx.Observable<Balance>>() {

                    @Override
                    public rx.Observable<Balance> call(TagGroup tagGroup) {
                        try {
                            // The day switcher's tag is always set here, because initViews calls
                            // updateDay before the user can save.
                            final Date date = new Date(Long.parseLong(mIncomeDayTextView.getTag().toString()));
                            final String currencyCode = mCurrencyCodeTextView.getText().toString();
                            final String note = mIncomeNoteEditText.getText().toString();
                            final String moneyAmount = mMoneyEditText.getText().toString();
                            final String savingsAmount = savingsAccountEditText.getText().toString();
                            final String expenseAmount = expenseAccountEditText.getText().toString();
                            // An empty or "." amount counts as 0. The save goes ahead only if
                            // savings plus expense, added as BigDecimal from the typed strings,
                            // equals the total. For example, 70.05 + 29.95 gives 100.0 and passes
                            // against a total of 100. With expense 20 the sum is 90.05, and the
                            // thrown RuntimeException becomes an error and then null.
                            final double money = Double.parseDouble(TextUtils.isEmpty(moneyAmount) || moneyAmount.equals(".") ? "0" : moneyAmount);
                            final double savings = !TextUtils.isEmpty(savingsAmount) && !".".equals(savingsAmount) ? Double.parseDouble(savingsAmount) : 0;
                            final double expense = !TextUtils.isEmpty(expenseAmount) && !".".equals(expenseAmount) ? Double.parseDouble(expenseAmount) : 0;

                            final double total = new BigDecimal(TextUtils.isEmpty(savingsAmount)
                                    || ".".equals(savingsAmount) ? "0" : savingsAmount)
                                    .add(new BigDecimal(TextUtils.isEmpty(expenseAmount)
                                            || ".".equals(expenseAmount) ? "0" : expenseAmount)).doubleValue();

                            if(total != money) {
                                throw new RuntimeException();
                            }

                            // Every change lands on the balance object held by the activity and is
                            // written with one session update.
                            final DatabaseManager dbManager = DatabaseManager.getInstance();
                            balance.setCurrencyCode(currencyCode);
                            balance.setSavings(savings);
                            balance.setExpense(expense);
                            balance.setDate(date);
                            balance.setNote(note);
                            balance.setTagGroup(tagGroup);

                            dbManager.getDaoSession().update(balance);

                            return rx.Observable.just(balance);

                        } catch (InterruptedException | RuntimeException e) {
                            return rx.Observable.error(e);
                        }
                    }
                })
                .onErrorReturn(new Func1<Throwable, Balance>() {

                    @Override
                    public Balance call(Throwable throwable) {
                        // Every error reaching this point ends as a log line and a null item, so
                        // the stream completes normally and the screen stays open.
                        com.orhanobut.logger.Logger.d("throwable:" + throwable, new Object[0]);
                        return null;
                    }
                })
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .compose(bindUntilEvent(com.trello.rxlifecycle.ActivityEvent.DESTROY))
                .subscribe(new rx.functions.Action1<Balance>() {

                    @Override
                    public void call(final Balance balance) {
                       // A null here means the save failed. A saved balance is posted on the
                       // shared EventBus before back navigation closes the screen.
                       if (balance != null) {
                            EventBus.getInstance().post(balance);
                            onBackPressed();
                        }
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_income);
        setupToolbar(R.id.edit_income_toolbar, true);
        // initViews reads these bound fields and the balance below.
        ButterKnife.bind(this);

        balance = (Balance) getIntent().getSerializableExtra(Balance.class.getName());
        // Only a balance tagged as savings and expense is accepted. A missing extra, or any other
        // kind of record, stops the activity with a RuntimeException.
        if(balance == null || !balance.isTaggedSavingsAndExpense()) {
            throw new RuntimeException();
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        mCurrencyCodeTextView.setText(balance.getCurrencyCode());
        // The total is shown as |savings| + |expense| added as BigDecimal; for example, 70.05 and
        // 29.95 give "100.00".
        final BigDecimal savings = new BigDecimal(String.valueOf(Math.abs(balance.getSavings())));
        final BigDecimal expense = new BigDecimal(String.valueOf(Math.abs(balance.getExpense())));
        mMoneyEditText.setText(String.format(Locale.ENGLISH, "%.2f", savings.add(expense).doubleValue()));
        mMoneyEditText.setSelection(mMoneyEditText.getText().length());
        mMoneyEditText.requestFocus();

        mTagsCompletionView.setFocusable(true);
        mTagsCompletionView.setFocusableInTouchMode(true);
        mTagsCompletionView.setTokenListener(this);
        mTagsCompletionView.setTokenClickStyle(BetterTokenCompleteTextView.TokenClickStyle.Select);
        mTagsCompletionView.setSplitChar(SEPARATORS);
        mTagsCompletionView.performBestGuess(true);
        mTagsCompletionView.allowDuplicates(false);

        mIncomeDayTextView.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                return getLayoutInflater().inflate(R.layout.text_view, mIncomeDayTextView, false);
            }
        });

        ((TextView) ButterKnife.findById(mSavingsAccountMoneyItem, R.id.text))
                .setText(R.string.edit_income_to_savings_account);
        ((TextView) ButterKnife.findById(mExpenseAccountMoneyItem, R.id.text))
                .setText(R.string.edit_income_to_expense_account);

        savingsAccountEditText = ButterKnife.findById(mSavingsAccountMoneyItem, R.id.edit_text);
        savingsAccountEditText.setHint(R.string.hint_savings_account_money);
        expenseAccountEditText = ButterKnife.findById(mExpenseAccountMoneyItem, R.id.edit_text);
        expenseAccountEditText.setHint(R.string.hint_expense_account_money);

        // Savings is always filled, while expense is filled only when the record has one, leaving
        // the field empty otherwise.
        savingsAccountEditText.setText(String.format(Locale.ENGLISH, "%.2f", Math.abs(balance.getSavings())));
        if(balance.getExpense() != null) {
            expenseAccountEditText.setText(String.format(Locale.ENGLISH, "%.2f", Math.abs(balance.getExpense())));
        }

        // The listeners are attached only after all three fields hold the stored values, so any
        // recalculation starts from numbers where total equals savings plus expense.
        bindAmountFields(mMoneyEditText, savingsAccountEditText, expenseAccountEditText);

        // This shows the stored date and sets the switcher's tag, which the day buttons and the
        // picker then start from.
        updateDay(balance.getDate().getTime());

        mIncomeNoteEditText.setText(balance.getNote());


        // For each of the three icon buttons, the click binding is made inside the Runnable handed
        // to loadTintedImage, not directly here.
        loadTintedImage(mCalculatorImageView, R.drawable.ic_calculator,
                R.color.secondary_text_default_material_light, new Runnable() {

                    @Override
                    public void run() {
                        bindClicks(mCalculatorImageView, new rx.functions.Action1<Void>() {

                            @Override
                            public void call(Void aVoid) {
                                handleViewClick(mCalculatorImageView);
                            }
                        });
                    }
                });

        loadTintedImage(mPreviousDayImageView, R.drawable.ic_left,
                R.color.secondary_text_default_material_light, new Runnable() {

                    @Override
                    public void run() {
                        bindClicks(mPreviousDayImageView, new rx.functions.Action1<Void>() {

                            @Override
                            public void call(Void aVoid) {
                                handleViewClick(mPreviousDayImageView);
                            }
                        });
                    }
                });

        loadTintedImage(mNextDayImageView, R.drawable.ic_right,
                R.color.secondary_text_default_material_light, new Runnable() {

                    @Override
                    public void run() {
                        bindClicks(mNextDayImageView, new rx.functions.Action1<Void>() {

                            @Override
                            public void call(Void aVoid) {
                                handleViewClick(mNextDayImageView);
                            }
                        });
                    }
                });

        bindClicks(mCurrencyCodeTextView, new rx.functions.Action1<Void>() {

            @Override
            public void call(Void aVoid) {
                handleViewClick(mCurrencyCodeTextView);
            }
        });

        bindClicks(mIncomeDayTextView, new rx.functions.Action1<Void>() {

            @Override
            public void call(Void aVoid) {
                handleViewClick(mIncomeDayTextView);
            }
        });

        bindClicks(mEditIncomeDeleteTextView, new rx.functions.Action1<Void>() {

            @Override
            public void call(Void aVoid) {
                handleViewClick(mEditIncomeDeleteTextView);
            }
        });

        bindMenuItemClicks((Toolbar) ButterKnife.findById(this, R.id.edit_income_toolbar), new rx.functions.Action1<MenuItem>() {

            @Override
            public void call(MenuItem item) {
                handleMenuItem(item);
            }
        });

        // A second listener on the total refreshes the menu, so onPrepareOptionsMenu can show or
        // hide save as the amount changes.
        bindTextChanges(mMoneyEditText, new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {
            @Override
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent) {
                EditIncomeActivity.this.supportInvalidateOptionsMenu();
            }
        });


        // Two chained queries run here. The first collects the tag group ids of all savings and
        // expense balances. Its callback starts the second, which loads the income tags joined to
        // those groups, newest first, and then fills the tag views on the main thread.
        DatabaseManager.queryFromActivity(this,
                Balance.class,
                new DatabaseManager.DaoFunction<BalanceDao, List<Long>>() {

                    @Override
                    public List<Long> apply(BalanceDao balanceDao) {
                        final List<Balance> savingsAndExpenseList = balanceDao.queryBuilder().where(balanceDao.queryTaggedSavingsAndExpense()).list();
                        final List<Long> tagGroupIds = new ArrayList<Long>();
                        for(Balance entry : savingsAndExpenseList) {
                            // contains keeps each group id once, in order of first appearance.
                            if(!tagGroupIds.contains(entry.getTagGroupId())) {
                                tagGroupIds.add(entry.getTagGroupId());
                            }
                        }

                        return tagGroupIds;
                    }
                },
                new DatabaseManager.ResultCallback<List<Long>>() {

                    @Override
                    public void onResult(final List<Long> tagGroupIds) {
                        DatabaseManager.queryFromActivity(EditIncomeActivity.this,
                                Tag.class,
                                new DatabaseManager.DaoFunction<TagDao, List<Tag>>() {

                                    @Override
                                    public List<Tag> apply(TagDao tagDao) {
                                        // With no groups there can be no tags, so the join with an
                                        // empty IN list is never built.
                                        if(tagGroupIds == null || tagGroupIds.isEmpty()) {
                                            return new ArrayList<Tag>(0);
                                        } else {
                                            final QueryBuilder<Tag> qb = tagDao.queryBuilder();
                                            // A tag comes back once for each matching join row, so
                                            // the same tag can appear several times. The map step
                                            // below removes the repeats.
                                            qb.join(TagJoin.class, TagJoinDao.Properties.TagId)
                                                    .where(TagJoinDao.Properties.TagGroupId.in(tagGroupIds));
                                            return qb.where(TagDao.Properties.Type.eq(TagType.INCOME.ordinal()))
                                                    .orderDesc(TagDao.Properties.Date).list();
                                        }
                                    }
                                },
                                new DatabaseManager.ResultCallback<List<Tag>>() {

                                    @Override
                                    public void onResult(final List<Tag> tags) {
                                        rx.Observable.<List<Tag>>just(tags)
                                                .subscribeOn(rx.schedulers.Schedulers.computation()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                                                .map(new Func1<List<Tag>, Tag[]>() {

                                                    @Override
                                                    public Tag[] call(List<Tag> tags) {
                                                        Tag[] result;
                                                        if(tags == null || tags.isEmpty()) {
                                                            result = new Tag[0];
                                                        } else {
                                                            List<Tag> uniqueTags = new ArrayList<Tag>();
                                                            for(Tag t : tags) {
                                                                // Repeats are dropped with List.contains, which
                                                                // depends on Tag.equals. The first occurrence is
                                                                // kept, so the newest-first order survives.
                                                                if(!uniqueTags.contains(t)) {
                                                                    uniqueTags.add(t);
                                                                }
                                                            }

                                                            result = uniqueTags.toArray(new Tag[uniqueTags.size()]);
                                                        }

                                                        return result;
                                                    }
                                                })
                                                .compose(EditIncomeActivity.this.bindUntilEvent(com.trello.rxlifecycle.ActivityEvent.DESTROY))
                                                .subscribe(new rx.functions.Action1<Tag[]>() {

                                                    @Override
                                                    public void call(Tag[] tags) {
                                                        setupTagCompletion(tags);
                                                        setupTagSelection(tags);
                                                        // This runs after both views are filled, so every
                                                        // restored token has its counterpart in the
                                                        // selection view.
                                                        restoreCompletionTags(tags);
                                                    }
                                                });
                                    }
                                });
                    }
                });
    }

    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        // Only year, month and day are replaced, so the time of day comes from the current clock.
        // updateDay then swaps a today date for the record's own time, or for now.
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, monthOfYear);
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        updateDay(cal.getTimeInMillis());
    }

    /**
     * Names are compared ignoring case. For example, adding "salary" while "Salary" is already a
     * token removes the new one. The token is then marked in the selection view, and the menu is
     * refreshed because save depends on the token count.
     */
    @Override
    public void onTokenAdded(final Tag token) {
        final List<Tag> tags = mTagsCompletionView.getObjects();
        final int length = tags.size();
        int i=0;
        // The newly added token is last; drop it if an earlier token has the same name.
        while(i < length - 1) {
            if(tags.get(i).getName().equalsIgnoreCase(token.getName())) {
                mTagsCompletionView.removeObject(token);
                break;
            }
            i++;
        }

        mTagsSelectionView.setTokenSelected(token, true);
        supportInvalidateOptionsMenu();
    }

    /**
     * Keeps the completion tokens in step with taps in the selection view, adding the tag on
     * select and removing it on deselect.
     */
    @Override
    public void onTagSelectChanged(Tag tag, boolean selected) {
        if(selected) {
            mTagsCompletionView.addObject(tag);
        } else {
            mTagsCompletionView.removeObject(tag);
        }
    }

    /**
     * Unmarks the tag in the selection view. The menu refresh can hide save once the last token is
     * gone.
     */
    @Override
    public void onTokenRemoved(Tag token) {
        mTagsSelectionView.setTokenSelected(token, false);
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        // Save shows only when the total is non-empty, not a lone ".", and above zero, and at
        // least one tag token exists. For example, "0" or "." hides it.
        menu.findItem(R.id.action_save).setVisible(!TextUtils.isEmpty(mMoneyEditText.getText())
                && !".".equals(mMoneyEditText.getText().toString())
                && Double.parseDouble(mMoneyEditText.getText().toString()) > 0
                && mTagsCompletionView.getObjects().size() != 0);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request 0, the chosen currency code is shown and also stored through CurrencyHelper.
        if(requestCode == 0 && resultCode == RESULT_OK) {
            final Currency currency = (Currency) data.getSerializableExtra(Currency.class.getName());
            CurrencyHelper.setCurrencyCode(this, currency.getCode());
            mCurrencyCodeTextView.setText(currency.getCode());

        } else if(requestCode == 1 && resultCode == RESULT_OK) {
            // For request 1, the calculator's string result replaces the total. That change fires
            // the amount and menu listeners bound in initViews.
            mMoneyEditText.setText(data.getStringExtra(String.class.getName()));
            mMoneyEditText.setSelection(mMoneyEditText.getText().toString().length());
        }
    }

    /**
     * This is the confirm callback of the dialog shown by showDeleteDialog, and it leads to
     * deleteIncome.
     */
    @Override
    public void onConfirm() {
        deleteIncome();
    }
}

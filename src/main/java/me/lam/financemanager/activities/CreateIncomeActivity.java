/*
 * Lets the user enter an income (an amount in a chosen currency, one or more income tags, a day
 * and a note) and hands it to the allocation screen. initViews wires the click and text listeners
 * and runs two chained database queries whose result fills both the tag autocomplete field and the
 * tag selection list. The two tag views mirror each other through the token and select-change
 * callbacks. The chosen day lives as a millisecond Long in the day switcher's tag: setDay writes
 * it, and the day buttons, the date picker and the Next action read it. The currency and the
 * amount can also come back from child screens, matched by request code in onActivityResult, and a
 * static handler lets other code finish the live instance.
 */
package me.lam.financemanager.activities;

import de.greenrobot.dao.query.QueryBuilder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.tokenautocomplete.BetterTokenCompleteTextView;
import com.tokenautocomplete.FilteredArrayAdapter;
import com.trello.rxlifecycle.ActivityEvent;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.lam.financemanager.R;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.daos.BalanceDao;
import me.lam.financemanager.daos.Currency;
import me.lam.financemanager.daos.Tag;
import me.lam.financemanager.daos.TagDao;
import me.lam.financemanager.daos.TagJoin;
import me.lam.financemanager.daos.TagJoinDao;
import me.lam.financemanager.daos.TagType;
import me.lam.financemanager.faces.TagsCompletionView;
import me.lam.financemanager.faces.TagsSelectionView;
import me.lam.financemanager.utils.CurrencyHelper;
import me.lam.financemanager.utils.DatabaseManager;

public class CreateIncomeActivity extends BaseActivity
        implements
        BetterTokenCompleteTextView.TokenListener<Tag>,
        DatePickerDialog.OnDateSetListener,
        TagsSelectionView.OnSelectChangeListener {
    /**
     * Set in onCreate and cleared in onDestroy. It is static so that requestFinish can reach the
     * current instance without holding the activity itself.
     */
    private static ActivityHandler sHandler;
    @Bind(R.id.edit_text)
    EditText mMoneyEditText;
    @Bind(R.id.text)
    TextView mCurrencyCodeTextView;
    @Bind(R.id.image)
    ImageView mCalculatorImageView;
    @Bind(R.id.create_income_tags_empty_item_view)
    View mTagsEmptyItemView;
    @Bind(R.id.create_income_tags_completion_view)
    TagsCompletionView mTagsCompletionView;
    @Bind(R.id.create_income_tags_selection_item_view)
    View mTagsSelectionItemView;
    @Bind(R.id.create_income_tags_selection_view)
    TagsSelectionView mTagsSelectionView;
    @Bind(R.id.create_income_previous_day_image_view)
    ImageView mPreviousDayImageView;
    @Bind(R.id.create_income_next_day_image_view)
    ImageView mNextDayImageView;
    /**
     * Its view tag carries the selected day as epoch milliseconds (a Long), which is the only
     * record of the chosen date.
     */
    @Bind(R.id.create_income_day_text_view)
    TextSwitcher mIncomeDayTextView;
    @Bind(R.id.create_income_note_edit_text)
    EditText mIncomeNoteEditText;

    // Finishes the running instance, if any, through its handler.
    static void requestFinish() {
        if (sHandler != null) {
            sHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A later instance replaces this handler, so requestFinish only reaches the newest
        // activity.
        sHandler = new ActivityHandler(CreateIncomeActivity.this);
        setContentView(R.layout.activity_create_income);
        setupToolbar(R.id.create_income_toolbar, true);
        // Binding runs after setContentView because the lookups need the inflated layout. The
        // @Bind fields are null until this call.
        ButterKnife.bind(CreateIncomeActivity.this);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        mCurrencyCodeTextView.setText(CurrencyHelper.getCurrencyCode(CreateIncomeActivity.this));
        mMoneyEditText.requestFocus();
        mTagsCompletionView.setFocusable(true);
        mTagsCompletionView.setFocusableInTouchMode(true);
        mTagsCompletionView.setTokenListener(CreateIncomeActivity.this);
        mTagsCompletionView.setTokenClickStyle(BetterTokenCompleteTextView.TokenClickStyle.Select);
        mTagsCompletionView.setSplitChar(SEPARATORS);
        mTagsCompletionView.performBestGuess(true);
        // The widget refuses exact duplicates, and onTokenAdded also removes tokens whose names
        // match ignoring case.
        mTagsCompletionView.allowDuplicates(false);
        // A TextSwitcher needs a factory to create its two text views before setText can animate
        // between them.
        mIncomeDayTextView.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                return getLayoutInflater().
                        inflate(R.layout.text_view, mIncomeDayTextView, false);
            }
        });
        // Starts on today. The first call finds no tag yet and compares against the current time.
        setDay(System.currentTimeMillis());
        // Click handling for each image button is attached only in the callback that runs after
        // its tinted image has loaded.
        loadTintedImage(mCalculatorImageView, R.drawable.ic_calculator,
                R.color.secondary_text_default_material_light, new Runnable() {
                    @Override
                    public void run() {
                        bindClicks(mCalculatorImageView,
                                new rx.functions.Action1<Void>() {
                                    @Override
                                    public void call(Void v) {
                                        onViewClicked(mCalculatorImageView);
                                    }
                                });
                    }
                });
        loadTintedImage(mPreviousDayImageView, R.drawable.ic_left,
                R.color.secondary_text_default_material_light, new Runnable() {
                    @Override
                    public void run() {
                        bindClicks(mPreviousDayImageView,
                                new rx.functions.Action1<Void>() {
                                    @Override
                                    public void call(Void v) {
                                        onViewClicked(mPreviousDayImageView);
                                    }
                                });
                    }
                });
        loadTintedImage(mNextDayImageView, R.drawable.ic_right,
                R.color.secondary_text_default_material_light, new Runnable() {
                    @Override
                    public void run() {
                        bindClicks(mNextDayImageView,
                                new rx.functions.Action1<Void>() {
                                    @Override
                                    public void call(Void v) {
                                        onViewClicked(mNextDayImageView);
                                    }
                                });
                    }
                });
        bindClicks(mCurrencyCodeTextView, new rx.functions.Action1<Void>() {
            @Override
            public void call(Void v) {
                onViewClicked(mCurrencyCodeTextView);
            }
        });
        bindClicks(mIncomeDayTextView,
                new rx.functions.Action1<Void>() {
                    @Override
                    public void call(Void v) {
                        onViewClicked(mIncomeDayTextView);
                    }
                });
        bindMenuItemClicks((Toolbar) ButterKnife.findById(this, R.id.create_income_toolbar),
                new rx.functions.Action1<MenuItem>() {
                    @Override
                    public void call(MenuItem menuItem) {
                        handleMenuItem(menuItem);
                    }
                });
        // Every edit of the amount re-runs onPrepareOptionsMenu, so the Next action shows or hides
        // as the amount becomes valid or invalid.
        bindTextChanges(mMoneyEditText, new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {
            @Override
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent) {
                supportInvalidateOptionsMenu();
            }
        });
        // First query: the tag group ids of the balances matched by queryTaggedSavingsAndExpense.
        // The contains check keeps each id once, so the IN clause of the second query has no
        // repeats.
        DatabaseManager.queryFromActivity(CreateIncomeActivity.this, Balance.class,
                new DatabaseManager.DaoFunction<BalanceDao, List<Long>>() {
                    @Override
                    public List<Long> apply(BalanceDao balanceDao) {
                        List<Balance> balanceList = balanceDao.queryBuilder()
                                .where(balanceDao.queryTaggedSavingsAndExpense()).list();
                        List<Long> tagGroupIdList = new ArrayList<Long>();
                        for (final Balance balance : balanceList) {
                            if (!tagGroupIdList.contains(balance.getTagGroupId())) {
                                tagGroupIdList.add(balance.getTagGroupId());
                            }
                        }
                        return tagGroupIdList;
                    }
                }, new DatabaseManager.ResultCallback<List<Long>>() {
                    @Override
                    public void onResult(final List<Long> tagGroupIds) {
                        DatabaseManager.queryFromActivity(CreateIncomeActivity.this, Tag.class,
                                new DatabaseManager.DaoFunction<TagDao, List<Tag>>() {
                                    @Override
                                    public List<Tag> apply(TagDao tagDao) {
                                        List<Tag> tagList;
                                        // With no group ids the IN query is skipped and an empty
                                        // list is returned, which makes setupTagSelection show the
                                        // empty-state view.
                                        if (tagGroupIds != null && !tagGroupIds.isEmpty()) {
                                            QueryBuilder<Tag> queryBuilder = tagDao.queryBuilder();
                                            // The join keeps only tags linked to one of the
                                            // collected groups. A tag linked through several such
                                            // groups can come back more than once, hence the
                                            // de-duplication below.
                                            queryBuilder.join(TagJoin.class, TagJoinDao.Properties.TagId)
                                                    .where(TagJoinDao.Properties.TagGroupId.in(tagGroupIds));
                                            // Only income tags are kept, newest first by date, and
                                            // both tag views show them in that order.
                                            tagList = queryBuilder
                                                    .where(TagDao.Properties.Type.eq(TagType.INCOME.ordinal()))
                                                    .orderDesc(TagDao.Properties.Date).list();
                                        } else {
                                            tagList = new ArrayList<Tag>(0);
                                        }
                                        return tagList;
                                    }
                                }, new DatabaseManager.ResultCallback<List<Tag>>() {
                                    @Override
                                    public void onResult(List<Tag> tags) {
                                        // Only the emission from just runs on the computation
                                        // scheduler. The map comes after observeOn, so the
                                        // de-duplication and the subscriber both run on the main
                                        // thread.
                                        rx.Observable.just(tags)
                                                .subscribeOn(rx.schedulers.Schedulers.computation())
                                                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                                                .map(new Func1<List<Tag>, Tag[]>() {
                                                    @Override
                                                    public Tag[] call(List<Tag> tags) {
                                                        Tag[] descTags;
                                                        if (tags != null && !tags.isEmpty()) {
                                                            final List<Tag> descTagList = new ArrayList<Tag>();
                                                            for (final Tag tag : tags) {
                                                                // contains relies on Tag's equals and keeps the
                                                                // first, most recent occurrence. For example, rows
                                                                // A, B, A become [A, B].
                                                                if (!descTagList.contains(tag)) {
                                                                    descTagList.add(tag);
                                                                }
                                                            }
                                                            descTags = descTagList.toArray(new Tag[descTagList.size()]);
                                                        } else {
                                                            descTags = new Tag[0];
                                                        }
                                                        return descTags;
                                                    }
                                                })
                                                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                                                .subscribe(new rx.functions.Action1<Tag[]>() {
                                                    @Override
                                                    public void call(Tag[] tags) {
                                                        setupTagCompletion(tags);
                                                        setupTagSelection(tags);
                                                    }
                                                });
                                    }
                                });
                    }
                });
    }

    /**
     * Suggestions match by a case-insensitive prefix of the tag name, so typing "sa" offers
     * "Salary". When there are no tags, no adapter is set.
     */
    private void setupTagCompletion(Tag[] tags) {
        if (tags != null && tags.length > 0) {
            mTagsCompletionView.setAdapter(new FilteredArrayAdapter<Tag>
                    (
                            CreateIncomeActivity.this,
                            R.layout.support_simple_spinner_dropdown_item, tags) {
                        @Override
                        protected boolean keepObject(Tag object, String query) {
                            return object.getName().toLowerCase().
                                    startsWith(query.toLowerCase());
                        }

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // The row text is set explicitly to the tag name rather than to
                            // whatever the base adapter renders for the item.
                            View view = super.getView(position, convertView, parent);
                            TextView textView = ButterKnife.findById(view, android.R.id.text1);
                            textView.setText(getItem(position).getName());
                            return view;
                        }
                    });
        }
    }

    /**
     * Adds every tag to the selection list and switches between that list and the empty-state
     * view. The select listener and click style are set only when tags exist.
     */
    private void setupTagSelection(Tag[] tags) {
        if (tags != null && tags.length > 0) {
            for (final Tag tag : tags) {
                mTagsSelectionView.addObject(tag);
            }
            mTagsSelectionView.setOnSelectChangeListener(CreateIncomeActivity.this);
            mTagsSelectionView.setTokenClickStyle(BetterTokenCompleteTextView
                            .TokenClickStyle.MultiSelectDeselect);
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
     * Next is shown only when the amount is non-empty, is not a lone ".", parses as positive, and
     * at least one tag token exists. The "." test comes before parsing because
     * Double.parseDouble(".") throws, and && stops there. An amount of "0" parses to 0 and keeps
     * Next hidden, while "0.5" shows it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_next).setVisible
                (
                        (!TextUtils.isEmpty(mMoneyEditText.getText())) &&
                                (!".".equals(mMoneyEditText.getText().toString())) &&
                                (Double.parseDouble(mMoneyEditText.getText().toString()) > 0) &&
                                (mTagsCompletionView.getObjects().size() != 0)
                );
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.next, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Packs the input into a Balance, with the amount as savings, and passes it together with the
     * tag list to AllocateIncomeActivity. The extras are keyed by the class names of List and
     * Balance, which the receiving screen must use to read them.
     */
    private void handleMenuItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_next:
                final Intent intent = new Intent
                        (
                                getApplicationContext(),
                                AllocateIncomeActivity.class
                        );
                final List<Tag> tagList = mTagsCompletionView.getObjects();
                final Balance balance = new Balance();
                balance.setCurrencyCode(mCurrencyCodeTextView.getText().toString());
                balance.setSavings(Double.parseDouble(mMoneyEditText.getText().toString()));
                // The tag holds the Long set by setDay, which initViews calls, so it is never
                // null on this path.
                balance.setDate(new Date(Long.parseLong(mIncomeDayTextView.getTag().toString())));
                balance.setNote(mIncomeNoteEditText.getText().toString());
                // The cast is needed because putExtra takes a Serializable here. It relies on the
                // list returned by getObjects being serializable at runtime.
                intent.putExtra(List.class.getName(), (Serializable) tagList);
                intent.putExtra(Balance.class.getName(), balance);
                startActivityAnimated(intent);
                break;
        }
    }

    /**
     * Request code 1 marks the calculator and 0 marks the currency chooser. onActivityResult tells
     * their results apart by these codes.
     */
    private void onViewClicked(View view) {
        final Calendar calendar = Calendar.getInstance();
        switch (view.getId()) {
            case R.id.image:
                startActivityForResult(new Intent
                        (
                                CreateIncomeActivity.this,
                                CalculatorActivity.class
                        ), 1);
                break;
            case R.id.create_income_previous_day_image_view:
                // The day buttons move one calendar day from the stored day, or from now if
                // nothing is stored yet. For example, the 10th becomes the 9th, and on the first
                // day of a year Calendar.add rolls back into the previous year.
                calendar.setTimeInMillis(mIncomeDayTextView.getTag() == null ?
                        System.currentTimeMillis() :
                        Long.parseLong(mIncomeDayTextView.getTag().toString()));
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                setDay(calendar.getTimeInMillis());
                break;
            case R.id.create_income_day_text_view:
                calendar.setTimeInMillis(mIncomeDayTextView.getTag() == null ?
                        System.currentTimeMillis() :
                        Long.parseLong(mIncomeDayTextView.getTag().toString()));
                // The picker opens on the stored day. Its months are zero-based like
                // Calendar.MONTH, so the value passes through unchanged.
                final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance
                        (
                                CreateIncomeActivity.this,
                                calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH)
                        );
                datePickerDialog.show(getFragmentManager(), DatePickerDialog.class.getName());
                break;
            case R.id.create_income_next_day_image_view:
                calendar.setTimeInMillis(mIncomeDayTextView.getTag() == null ?
                        System.currentTimeMillis() :
                        Long.parseLong(mIncomeDayTextView.getTag().toString()));
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                setDay(calendar.getTimeInMillis());
                break;
            case R.id.text:
                startActivityForResultAnimated(new Intent
                        (
                                getApplicationContext(),
                                ChooseCurrencyActivity.class
                        ), 0);
                break;
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The Calendar starts at the current instant, so only the date fields change and the time
        // of day is taken from now.
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        setDay(calendar.getTimeInMillis());
    }

    // Slides the day label in the direction of the change; today is stored as the current time.
    private void setDay(long timeInMillis) {
        // With no tag yet the current time is the reference, so only a later value takes the
        // slide-from-right branch.
        final long previousTimeInMillis = mIncomeDayTextView.getTag() == null ?
                System.currentTimeMillis() :
                Long.parseLong(mIncomeDayTextView.getTag().toString());
        // A later day slides in from the right, an earlier day from the left, and an equal instant
        // fades. Pressing the next-day button gives a value one day after the stored one, so the
        // first branch runs.
        if (previousTimeInMillis < timeInMillis) {
            mIncomeDayTextView.setInAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.m_slide_in_right));
            mIncomeDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.m_slide_out_left));
        } else if (previousTimeInMillis == timeInMillis) {
            mIncomeDayTextView.setInAnimation(AnimationUtils.loadAnimation(this,
                    android.R.anim.fade_in));
            mIncomeDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this,
                    android.R.anim.fade_out));
        } else {
            mIncomeDayTextView.setInAnimation(AnimationUtils.loadAnimation(this,
                    android.R.anim.slide_in_left));
            mIncomeDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this,
                    android.R.anim.slide_out_right));
        }
        // For today the current time is stored instead of the given time of day, so the date
        // picker's or a day button's carried-over time is replaced by now.
        if (DateUtils.isToday(timeInMillis)) {
            timeInMillis = System.currentTimeMillis();
        }
        mIncomeDayTextView.setTag(timeInMillis);
        mIncomeDayTextView.setText(formatRelativeDate(timeInMillis));
    }

    // A new token whose name repeats an earlier one is removed again.
    @Override
    public void onTokenAdded(Tag tag) {
        // The loop stops before the last element, treating it as the new token, and compares names
        // ignoring case. For tokens [Salary, salary] the second is removed. The selection view is
        // marked selected for the tag in either case.
        final List<Tag> tagList = mTagsCompletionView.getObjects();
        final int size = tagList.size();
        for (int i = 0; i < size - 1; i++) {
            if (tagList.get(i).getName().equalsIgnoreCase(tag.getName())) {
                mTagsCompletionView.removeObject(tag);
                break;
            }
        }
        mTagsSelectionView.setTokenSelected(tag, true);
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onTokenRemoved(Tag tag) {
        // Keeps the selection list in step, and re-evaluates Next, which hides once the last token
        // is gone.
        mTagsSelectionView.setTokenSelected(tag, false);
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onTagSelectChanged(Tag tag, boolean isSelect) {
        // Selecting in the list adds or removes the matching token, so the completion field
        // follows the selection view.
        if (isSelect) {
            mTagsCompletionView.addObject(tag);
        } else {
            mTagsCompletionView.removeObject(tag);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For the currency chooser, the picked code is saved through CurrencyHelper, which
        // initViews reads on the next start, and is shown here.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            final Currency currency = (Currency) data
                    .getSerializableExtra(Currency.class.getName());
            CurrencyHelper.setCurrencyCode(CreateIncomeActivity.this, currency.getCode());
            mCurrencyCodeTextView.setText(currency.getCode());
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The calculator returns the amount as a string extra keyed by the String class name.
            mMoneyEditText.setText(data.getStringExtra(String.class.getName()));
            // Moves the cursor to the end of the inserted amount, so further typing appends to it.
            mMoneyEditText.setSelection(mMoneyEditText.getText().toString().length());
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared so that requestFinish does nothing once this instance is gone.
        sHandler = null;
        super.onDestroy();
    }

    // Finishes the referenced activity on any message.
    private static final class ActivityHandler extends Handler {
        /**
         * A weak reference, so neither the static field nor a queued message keeps a destroyed
         * activity alive.
         */
        private WeakReference<Activity> activityRef;

        public ActivityHandler(Activity activity) {
            super();
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final Activity activity = activityRef.get();
            if (activity != null) {
                activity.finish();
            }
        }
    }
}

/*
 * Screen for recording one expense: an amount, a currency, a set of expense tags, a day and a
 * note. initViews wires the views and sets the day to today. It also loads tag suggestions from
 * the groups of balances matched by queryTaggedNonPositiveExpense, and those suggestions feed both
 * the autocomplete field and a chip list. The two tag views are kept in step through the token and
 * select-change callbacks. The save item is shown only while the amount is empty or parses as
 * non-negative, and at least one tag is entered. Saving runs an Rx chain on the io scheduler that
 * upserts the tags, finds or creates the TagGroup for that exact set of tag ids, links the tags to
 * it and inserts a Balance, then posts the balance and leaves the screen.
 */
package me.lam.financemanager.activities;

import de.greenrobot.dao.query.QueryBuilder;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuInflater;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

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
import me.lam.financemanager.utils.CurrencyHelper;
import me.lam.financemanager.utils.DatabaseManager;
import me.lam.financemanager.utils.EventBus;

public class CreateExpenseActivity extends BaseActivity implements BetterTokenCompleteTextView.TokenListener<Tag>, DatePickerDialog.OnDateSetListener, TagsSelectionView.OnSelectChangeListener {
    @Bind(R.id.text) TextView mCurrencyCodeTextView;
    @Bind(R.id.edit_text) EditText mMoneyEditText;
    @Bind(R.id.image) ImageView mCalculatorImageView;
    @Bind(R.id.create_expense_tags_completion_view) TagsCompletionView mTagsCompletionView;
    /**
     * showSelectedTags makes one of this placeholder and mTagsSelectionItemView visible and hides
     * the other, depending on whether any suggestions loaded.
     */
    @Bind(R.id.create_expense_tags_empty_item_view) View mTagsEmptyItemView;
    @Bind(R.id.create_expense_tags_selection_item_view) View mTagsSelectionItemView;
    @Bind(R.id.create_expense_tags_selection_view) TagsSelectionView mTagsSelectionView;
    @Bind(R.id.create_expense_previous_day_image_view) ImageView mPreviousDayImageView;
    @Bind(R.id.create_expense_next_day_image_view) ImageView mNextDayImageView;
    /**
     * The switcher's tag holds the chosen day as a Long of epoch milliseconds. showExpenseDay
     * writes it, and the day arrows, the date picker and the save chain read it back with
     * Long.parseLong(getTag().toString()).
     */
    @Bind(R.id.create_expense_day_text_view) TextSwitcher mExpenseDayTextView;
    @Bind(R.id.create_expense_note_edit_text) EditText mExpenseNoteEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_expense);
        setupToolbar(R.id.create_expense_toolbar, true);
        // Binding has to follow setContentView, because every @Bind field is looked up by id among
        // the views that setContentView created.
        ButterKnife.bind(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Adds the save action. Whether it is visible is decided each time in
        // onPrepareOptionsMenu.
        menuInflater.inflate(R.menu.save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // supportInvalidateOptionsMenu is called on every amount edit and on every token add or
        // remove, so this check re-runs as the input changes.
        MenuItem saveMenuItem = menu.findItem(R.id.action_save);
        // Passes when the amount is empty (it is then saved as 0), or when it is not a lone "."
        // and parses to zero or more. For example, "" and "12.5" pass, while "." and "-3" fail.
        // The next line also requires at least one tag token.
        boolean visible = TextUtils.isEmpty(mMoneyEditText.getText()) || (!".".equals(mMoneyEditText.getText().toString()) && Double.parseDouble(mMoneyEditText.getText().toString()) >= 0);
        visible = visible && mTagsCompletionView.getObjects().size() != 0;
        saveMenuItem.setVisible(visible);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the save item triggers work; any other toolbar item falls through the switch. The save
     * is one Rx chain, so each stage below receives the previous stage's output.
     */
    private void handleSaveAction(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_save:
                Func2<Tag, Tag, Integer> tagComparator = new Func2<Tag, Tag, Integer>() {
                    @Override
                    public Integer call(Tag tag1, Tag tag2) {
                        // Orders tags by date, placing a tag with a null date first.
                        return tag1.getDate() == null ? -1 : tag2.getDate() == null ? 1 : tag1.getDate().compareTo(tag2.getDate());
                    }
                };

                // The work runs on the io scheduler. toSortedList waits for every token and emits
                // them as one list, so the database stage handles the full set at once.
                rx.Observable.from(mTagsCompletionView.getObjects())
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.schedulers.Schedulers.io())
                    .toSortedList(tagComparator)
                    .concatMap(new Func1<List<Tag>, rx.Observable<Tag>>() {
                        @Override
                        public rx.Observable<Tag> call(List<Tag> tags) {
                            // Each tag is matched by name within the EXPENSE type. A new tag gets
                            // the EXPENSE type, the current date and the row id returned by
                            // insert. An existing tag has its date refreshed, and its id and date
                            // are copied onto the token. Either way, every tag that leaves this
                            // stage carries a database id.
                            try {
                                DatabaseManager databaseManager = DatabaseManager.getInstance();
                                TagDao tagDao = databaseManager.getDaoSession().getTagDao();
                                for (Tag tag : tags) {
                                    Tag savedTag = tagDao.queryBuilder()
                                        .where(TagDao.Properties.Name.eq(tag.getName()),
                                            TagDao.Properties.Type.eq(TagType.EXPENSE.ordinal())
                                        )
                                        .unique();
                                    if (savedTag == null) {
                                        tag.setType(TagType.EXPENSE.ordinal());
                                        tag.setDate(new Date());
                                        tag.setId(tagDao.insert(tag));
                                    } else {
                                        savedTag.setDate(new Date());
                                        tagDao.update(savedTag);
                                        tag.setDate(savedTag.getDate());
                                        tag.setId(savedTag.getId());
                                    }
                                }
                                return rx.Observable.from(tags);
                            } catch (InterruptedException e) {
                                return rx.Observable.error(e);
                            }
                        }
                    })
                    .toSortedList(
                        new Func2<Tag, Tag, Integer>() {
                            @Override
                            public Integer call(Tag tag1, Tag tag2) {
                                // Sorting by id makes the group key independent of the order in
                                // which the tags were entered.
                                return tag1.getId().compareTo(tag2.getId());
                            }
                        }
                    )
                    .concatMap(new Func1<List<Tag>, rx.Observable<TagGroup>>() {
                        @Override
                        public rx.Observable<TagGroup> call(List<Tag> tags) {
                            long[] tagIds = new long[tags.size()];
                            int length = tags.size();
                            for (int i = 0; i < length; i++) {
                                tagIds[i] = tags.get(i).getId();
                            }
                            TagGroup tagGroup = new TagGroup();
                            tagGroup.setType(TagType.EXPENSE.ordinal());
                            // The group name is the sorted id list as rendered by Arrays.toString.
                            // For example, tags with ids 7 and 3 give the name "[3, 7]", so the
                            // same tag set always produces the same name.
                            tagGroup.setName(Arrays.toString(tagIds));
                            try {
                                DatabaseManager databaseManager = DatabaseManager.getInstance();
                                TagGroupDao tagGroupDao = databaseManager.getDaoSession().getTagGroupDao();
                                // A stored group with the same type and name is reused, taking the
                                // first if several match. Otherwise the new group is inserted and
                                // takes the returned row id.
                                List<TagGroup> savedTagGroups = tagGroupDao.queryBuilder().where(
                                    TagGroupDao.Properties.Type.eq(tagGroup.getType()),
                                    TagGroupDao.Properties.Name.eq(tagGroup.getName())
                                ).list();
                                if (savedTagGroups.size() > 0) {
                                    tagGroup = savedTagGroups.get(0);
                                } else {
                                    tagGroup.setId(tagGroupDao.insert(tagGroup));
                                }

                                TagJoinDao tagJoinDao = databaseManager.getDaoSession().getTagJoinDao();
                                List<TagJoin> newTagJoins = new ArrayList<>();
                                // Only tag-to-group links that are not already in TagJoin are
                                // collected, so saving again with a reused group adds no duplicate
                                // rows. The new links are written in a single transaction by
                                // insertInTx.
                                for (Tag tag : tags) {
                                    long tagJoinCount = tagJoinDao.queryBuilder()
                                        .where(
                                            TagJoinDao.Properties.TagId.eq(tag.getId()),
                                            TagJoinDao.Properties.TagGroupId.eq(tagGroup.getId())
                                        )
                                        .count();
                                    if (tagJoinCount == 0) {
                                        TagJoin tagJoin = new TagJoin();
                                        tagJoin.setTagId(tag.getId());
                                        tagJoin.setTagGroupId(tagGroup.getId());
                                        newTagJoins.add(tagJoin);
                                    }
                                }
                                if (!newTagJoins.isEmpty()) {
                                    tagJoinDao.insertInTx(newTagJoins);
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
                                DatabaseManager databaseManager = DatabaseManager.getInstance();
                                Balance balance = new Balance();
                                // The balance is built from the current view contents. The amount
                                // is stored negated as the expense, so "12.5" becomes -12.5 and an
                                // empty field becomes 0. The date is taken from the day switcher's
                                // tag.
                                balance.setCurrencyCode(mCurrencyCodeTextView.getText().toString());
                                balance.setExpense(TextUtils.isEmpty(mMoneyEditText.getText()) ? 0 : -Double.parseDouble(mMoneyEditText.getText().toString()));
                                balance.setDate(new Date(Long.parseLong(mExpenseDayTextView.getTag().toString())));
                                balance.setNote(mExpenseNoteEditText.getText().toString());
                                balance.setTagGroup(tagGroup);
                                // The session-level insert returns the new row id, which is copied
                                // onto the balance before it is emitted.
                                balance.setId(databaseManager.getDaoSession().insert(balance));
                                return rx.Observable.just(balance);
                            } catch (InterruptedException e) {
                                return rx.Observable.error(e);
                            }
                        }
                    })
                    .onErrorReturn(new Func1<Throwable, Balance>() {
                        @Override
                        public Balance call(Throwable throwable) {
                            // Any error in the chain is logged and replaced by a null Balance. The
                            // subscriber ignores null, so a failed save leaves the screen open.
                            com.orhanobut.logger.Logger.d("throwable:" + throwable, new Object[0]);
                            return null;
                        }
                    })
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .compose(this.<Balance>bindUntilEvent(com.trello.rxlifecycle.ActivityEvent.DESTROY))
                    .subscribe(new rx.functions.Action1<Balance>() {
                        @Override
                        public void call(Balance balance) {
                            // On success, the save time is written to the default shared
                            // preferences under "create-expense-time", the balance is posted on
                            // EventBus, and the screen is left through onBackPressed.
                            if (balance != null) {
                                PreferenceManager.getDefaultSharedPreferences(CreateExpenseActivity.this)
                                    .edit()
                                    .putLong("create-expense-time", System.currentTimeMillis())
                                    .apply();
                                EventBus.getInstance().post(balance);
                                CreateExpenseActivity.this.onBackPressed();
                            }
                        }
                    });
                break;
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // The currency label starts from CurrencyHelper, and focus goes to the amount field.
        mCurrencyCodeTextView.setText(CurrencyHelper.getCurrencyCode(this));

        mMoneyEditText.requestFocus();

        // Tokens are split on SEPARATORS and duplicates are disallowed. onTokenAdded adds a
        // case-insensitive name check on top of this.
        mTagsCompletionView.setFocusable(true);
        mTagsCompletionView.setFocusableInTouchMode(true);
        mTagsCompletionView.setTokenListener(this);
        mTagsCompletionView.setTokenClickStyle(BetterTokenCompleteTextView.TokenClickStyle.Select);
        mTagsCompletionView.setSplitChar(SEPARATORS);
        mTagsCompletionView.performBestGuess(true);
        mTagsCompletionView.allowDuplicates(false);

        // The factory inflates the TextViews that the switcher alternates between. It has to be
        // set before the first setText, which happens in showExpenseDay.
        mExpenseDayTextView.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                return getLayoutInflater().inflate(R.layout.text_view, mExpenseDayTextView, false);
            }
        });

        // Sets the day to now and writes the switcher's tag. The day arrows, the picker and the
        // save chain all rely on that tag being present.
        showExpenseDay(System.currentTimeMillis());

        // For each image, the click handler is attached inside the Runnable passed to
        // loadTintedImage, not directly here.
        loadTintedImage(mCalculatorImageView, R.drawable.ic_calculator, R.color.secondary_text_default_material_light, new Runnable() {
            @Override
            public void run() {
                bindThrottledClicks(mCalculatorImageView, new rx.functions.Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        onViewClicked(mCalculatorImageView);
                    }
                });
            }
        });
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

        bindThrottledClicks(mExpenseDayTextView, new rx.functions.Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                onViewClicked(mExpenseDayTextView);
            }
        });

        // Toolbar menu clicks go to handleSaveAction, which acts only on the save item.
        bindMenuItemClicks((Toolbar) ButterKnife.findById(this, R.id.create_expense_toolbar), new rx.functions.Action1<MenuItem>() {
            @Override
            public void call(MenuItem menuItem) {
                handleSaveAction(menuItem);
            }
        });

        // Each edit of the amount re-runs onPrepareOptionsMenu, so the save item appears or hides
        // as the text becomes valid or invalid.
        bindTextChanges(mMoneyEditText, new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {
            @Override
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent) {
                supportInvalidateOptionsMenu();
            }
        });

        // Suggestions load in two steps. The first collects the distinct TagGroup ids of the
        // balances matched by queryTaggedNonPositiveExpense. The second loads the expense tags joined to
        // those groups.
        DatabaseManager.queryFromActivity(
            this,
            Balance.class,
            new DatabaseManager.DaoFunction<BalanceDao, List<Long>>() {
                @Override
                public List<Long> apply(BalanceDao balanceDao) {
                    QueryBuilder<Balance> queryBuilder = balanceDao.queryBuilder();
                    // Keeps the distinct group ids in first-seen order. For example, balances with
                    // group ids 4, 4 and 9 give [4, 9].
                    List<Balance> balances = queryBuilder.where(balanceDao.queryTaggedNonPositiveExpense()).list();
                    List<Long> tagGroupIds = new ArrayList<>();
                    for (Balance balance : balances) {
                        if (!tagGroupIds.contains(balance.getTagGroupId())) {
                            tagGroupIds.add(balance.getTagGroupId());
                        }
                    }
                    return tagGroupIds;
                }
            },
            new DatabaseManager.ResultCallback<List<Long>>() {
                @Override
                public void onResult(final List<Long> tagGroupIds) {
                    DatabaseManager.queryFromActivity(
                        CreateExpenseActivity.this,
                        Tag.class,
                        new DatabaseManager.DaoFunction<TagDao, List<Tag>>() {
                            @Override
                            public List<Tag> apply(TagDao tagDao) {
                                List<Tag> queryTags;
                                // With no group ids the tag query is skipped and an empty list is
                                // returned, which later leads to the empty-tags placeholder being
                                // shown.
                                if (tagGroupIds == null || tagGroupIds.isEmpty()) {
                                    queryTags = new ArrayList<>(0);
                                } else {
                                    QueryBuilder<Tag> queryBuilder = tagDao.queryBuilder();
                                    // The join limits tags to those linked through TagJoin to one
                                    // of the groups. A tag linked to several groups comes back
                                    // once per link, and the dedup step further on removes the
                                    // repeats. Results are ordered newest tag date first.
                                    queryBuilder.join(TagJoin.class, TagJoinDao.Properties.TagId)
                                        .where(TagJoinDao.Properties.TagGroupId.in(tagGroupIds))
                                        ;
                                    queryTags = queryBuilder
                                        .where(TagDao.Properties.Type.eq(TagType.EXPENSE.ordinal()))
                                        .orderDesc(TagDao.Properties.Date)
                                        .list();
                                }
                                return queryTags;
                            }
                        },
                        new DatabaseManager.ResultCallback<List<Tag>>() {
                            @Override
                            public void onResult(List<Tag> tags) {
                                // Wrapping the list in an Observable lets the view update happen
                                // on the main thread and be dropped once the activity is
                                // destroyed.
                                rx.Observable.<List<Tag>>just(tags)
                                    .subscribeOn(rx.schedulers.Schedulers.computation())
                                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                                    .map(new Func1<List<Tag>, Tag[]>() {
                                        @Override
                                        public Tag[] call(List<Tag> tags) {
                                            Tag[] array;
                                            if (tags == null || tags.isEmpty()) {
                                                array = new Tag[0];
                                            } else {
                                                // Removes repeats by equals while keeping the
                                                // newest-first order, then converts the list to the
                                                // array that both views take.
                                                List<Tag> uniqueTags = new ArrayList<>();
                                                for (Tag tag : tags) {
                                                    if (!uniqueTags.contains(tag)) {
                                                        uniqueTags.add(tag);
                                                    }
                                                }
                                                array = uniqueTags.toArray(new Tag[uniqueTags.size()]);
                                            }
                                            return array;
                                        }
                                    })
                                    .compose(CreateExpenseActivity.this.<Tag[]>bindUntilEvent(com.trello.rxlifecycle.ActivityEvent.DESTROY))
                                    .subscribe(new rx.functions.Action1<Tag[]>() {
                                        @Override
                                        public void call(Tag[] tags) {
                                            // The same suggestion array backs the autocomplete
                                            // dropdown and the chip list.
                                            setTagAdapter(tags);
                                            showSelectedTags(tags);
                                        }
                                    });
                            }
                        }
                    );
                }
            }
        );
    }

    private void setTagAdapter(Tag[] tags) {
        if (tags != null && tags.length > 0) {
            mTagsCompletionView.setAdapter(new FilteredArrayAdapter<Tag>(this, R.layout.support_simple_spinner_dropdown_item, tags) {
                @Override
                protected boolean keepObject(Tag item, String filter) {
                    // Keeps a suggestion when its name starts with the typed text, ignoring case.
                    // For example, "fo" keeps "Food" but not "Tofu".
                    return item.getName().toLowerCase().startsWith(filter.toLowerCase());
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    // Replaces the row text with the tag name, instead of the Tag's toString()
                    // that ArrayAdapter shows by default.
                    TextView text1 = ButterKnife.findById(view, android.R.id.text1);
                    text1.setText(getItem(position).getName());

                    return view;
                }
            });
        }
    }

    private void showSelectedTags(Tag[] tags) {
        if (tags != null && tags.length > 0) {
            for (Tag tag : tags) {
                mTagsSelectionView.addObject(tag);
            }
            // The select-change listener is registered only after all suggestion chips have been
            // added.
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

    private void onViewClicked(View view) {
        // The Calendar starts at the current time. In the day cases it is overwritten from the
        // switcher's tag, and a null tag falls back to now.
        final Calendar expenseDay = Calendar.getInstance();
        switch (view.getId()) {
            case R.id.text:
                // Request codes 0 (currency) and 1 (calculator) are the ones matched in
                // onActivityResult.
                startActivityForResultAnimated(new Intent(getApplicationContext(), ChooseCurrencyActivity.class), 0);
                break;
            case R.id.image:
                startActivityForResult(new Intent(this, CalculatorActivity.class), 1);
                break;
            case R.id.create_expense_previous_day_image_view:
                // Steps the stored moment back one calendar day and keeps its time of day. For
                // example, 10 March 14:00 becomes 9 March 14:00. showExpenseDay then chooses the
                // slide direction.
                expenseDay.setTimeInMillis(
                    mExpenseDayTextView.getTag() == null ? System.currentTimeMillis() : Long.parseLong(mExpenseDayTextView.getTag().toString())
                );
                expenseDay.add(Calendar.DAY_OF_YEAR, -1);
                showExpenseDay(expenseDay.getTimeInMillis());
                break;
            case R.id.create_expense_next_day_image_view:
                expenseDay.setTimeInMillis(
                    mExpenseDayTextView.getTag() == null ? System.currentTimeMillis() : Long.parseLong(mExpenseDayTextView.getTag().toString())
                );
                expenseDay.add(Calendar.DAY_OF_YEAR, 1);
                showExpenseDay(expenseDay.getTimeInMillis());
                break;
            case R.id.create_expense_day_text_view:
                // Opens the date picker on the stored day. Calendar.MONTH is zero-based and is
                // passed as is. The user's choice comes back through onDateSet.
                expenseDay.setTimeInMillis(
                    mExpenseDayTextView.getTag() == null ? System.currentTimeMillis() : Long.parseLong(mExpenseDayTextView.getTag().toString())
                );
                // Date picker dialog
                DatePickerDialog
                    .newInstance(
                        this,
                        expenseDay.get(Calendar.YEAR),
                        expenseDay.get(Calendar.MONTH),
                        expenseDay.get(Calendar.DAY_OF_MONTH)
                    )
                    .show(getFragmentManager(), DatePickerDialog.class.getName());
                break;
        }
    }

    private void showExpenseDay(long dateInMillis) {
        // The old day is read before the tag is overwritten, and the comparison chooses the
        // animation. A later day slides in from the right, the same moment fades, and an earlier
        // day slides in from the left.
        long currentDateInMillis = mExpenseDayTextView.getTag() == null ? System.currentTimeMillis() : Long.parseLong(mExpenseDayTextView.getTag().toString());
        if (currentDateInMillis < dateInMillis) {
            // To right
            mExpenseDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.m_slide_in_right));
            mExpenseDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.m_slide_out_left));
        } else if (currentDateInMillis == dateInMillis) {
            // Fade
            mExpenseDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            mExpenseDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        } else {
            // To left
            mExpenseDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
            mExpenseDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
        }

        // A day that falls on today is stored as the current moment rather than the passed time.
        // So coming back to today with the arrows or the picker records now.
        if (DateUtils.isToday(dateInMillis)) {
            dateInMillis = System.currentTimeMillis();
        }

        mExpenseDayTextView.setTag(dateInMillis);
        // formatRelativeDate builds the label, and setText on the switcher animates to its other
        // child using the animations chosen above.
        mExpenseDayTextView.setText(formatRelativeDate(dateInMillis));
    }

    @Override
    public void onTokenAdded(Tag tag) {
        List<Tag> tagsInCompletionView = mTagsCompletionView.getObjects();

        // For example, with "Food" already entered, adding "food" matches index 0 and removeObject
        // is called with the new token.
        int len = tagsInCompletionView.size();
        // The loop compares names ignoring case against every entry except the last, and calls
        // removeObject(tag) once on the first match.
        for (int i = 0; i < len - 1; i++) {
            if (tagsInCompletionView.get(i).getName().equalsIgnoreCase(tag.getName())) {
                mTagsCompletionView.removeObject(tag);
                break;
            }
        }

        // The matching chip is then marked selected, and the save item is re-evaluated because the
        // tag count may have changed.
        mTagsSelectionView.setTokenSelected(tag, true);
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onTokenRemoved(Tag tag) {
        // Keeps the chip list in step with the completion field. The save item may hide once no
        // tags remain.
        mTagsSelectionView.setTokenSelected(tag, false);
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onTagSelectChanged(Tag tag, boolean selected) {
        // Chip toggles drive the completion field, the reverse of the direction handled by
        // onTokenAdded and onTokenRemoved.
        if (selected) {
            mTagsCompletionView.addObject(tag);
        } else {
            mTagsCompletionView.removeObject(tag);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result from ChooseCurrencyActivity. The Currency arrives as a Serializable extra keyed
        // by its class name, is stored through CurrencyHelper.setCurrencyCode, and is shown in the
        // label.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            final Currency currency = (Currency)data.getSerializableExtra(Currency.class.getName());
            CurrencyHelper.setCurrencyCode(this, currency.getCode());
            mCurrencyCodeTextView.setText(currency.getCode());
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            // Result from CalculatorActivity. The amount string, keyed by String's class name,
            // replaces the field, and the cursor moves to its end. This text change also refreshes
            // the save item.
            String result = data.getStringExtra(String.class.getName());
            mMoneyEditText.setText(result);
            mMoneyEditText.setSelection(mMoneyEditText.getText().toString().length());
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // Starting from getInstance keeps the current time of day. Only the year, the month
        // (zero-based, as the picker supplies it) and the day are replaced, and showExpenseDay
        // then animates to the new day and stores it.
        final Calendar expenseDay = Calendar.getInstance();
        expenseDay.set(Calendar.YEAR, year);
        expenseDay.set(Calendar.MONTH, month);
        expenseDay.set(Calendar.DAY_OF_MONTH, day);
        showExpenseDay(expenseDay.getTimeInMillis());
    }
}

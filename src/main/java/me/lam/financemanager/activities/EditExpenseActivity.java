/*
 * Edits one stored expense entry passed in through the launching intent: its amount, currency,
 * day, note and set of expense tags, with options to save or delete it. On start it loads the
 * expense tags linked to the balances matched by queryTaggedNonPositiveExpense. It offers them
 * both as autocomplete suggestions and as a selectable list, and restores the entry's current tags
 * from its comma-separated name. The two tag views mirror each other through the token and
 * selection callbacks, and the chosen day lives in the day switcher's view tag, which
 * setExpenseDay keeps current. Saving runs an Rx chain on the io scheduler that upserts the tags,
 * finds or creates the tag group for that exact tag set, links the tags to it and updates the
 * entry; save and delete both post the result on the EventBus and close the screen.
 */
package me.lam.financemanager.activities;

import de.greenrobot.dao.query.QueryBuilder;

import android.app.Activity;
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
import com.trello.rxlifecycle.ActivityEvent;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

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
 * Acts as the listener for the completion view's tokens, the date picker, the selection view and
 * the delete confirmation dialog. These callbacks keep the two tag views in step and route into
 * setExpenseDay and deleteExpense.
 */
public class EditExpenseActivity extends BaseActivity implements
        BetterTokenCompleteTextView.TokenListener<Tag>,
        DatePickerDialog.OnDateSetListener,
        TagsSelectionView.OnSelectChangeListener,
        ConfirmDialogFragment.ConfirmCallback
{


    /**
     * The entry being edited, read from the intent in onCreate. Save mutates and updates this same
     * object, and delete removes it.
     */
    private Balance balance;
    @Bind(R.id.text)
    TextView mCurrencyCodeTextView;
    @Bind(R.id.edit_text)
    EditText mMoneyEditText;
    @Bind(R.id.image)
    ImageView mCalculatorImageView;
    /**
     * Holds the tags currently chosen for the entry; its token count decides whether the save
     * action is shown, and saveExpense reads its objects.
     */
    @Bind(R.id.edit_expense_tags_completion_view)
    TagsCompletionView mTagsCompletionView;
    /**
     * Shown instead of the selection row when no expense tags were loaded; populateSelectionView
     * toggles these two views as a pair.
     */
    @Bind(R.id.edit_expense_tags_empty_item_view)
    View mTagsEmptyItemView;
    @Bind(R.id.edit_expense_tags_selection_item_view)
    View mTagsSelectionItemView;
    @Bind(R.id.edit_expense_tags_selection_view)
    TagsSelectionView mTagsSelectionView;
    @Bind(R.id.edit_expense_previous_day_image_view)
    ImageView mPreviousDayImageView;
    @Bind(R.id.edit_expense_next_day_image_view)
    ImageView mNextDayImageView;
    /**
     * Besides showing the day, its view tag stores the chosen day in milliseconds, which the day
     * buttons, the date picker and saveExpense all read back.
     */
    @Bind(R.id.edit_expense_day_text_view)
    TextSwitcher mExpenseDayTextView;
    @Bind(R.id.edit_expense_note_edit_text)
    EditText mExpenseNoteEditText;
    @Bind(R.id.edit_expense_delete_text_view)
    View mEditExpenseDeleteTextView;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_expense);
        setupToolbar(R.id.edit_expense_toolbar, true);
        ButterKnife.bind(this);

        // The entry arrives as a Serializable extra keyed by the Balance class name.
        balance = (Balance) getIntent().getSerializableExtra(Balance.class.getName());

        // Opening the screen without an entry, or with one that fails isTaggedNonPositiveExpense,
        // aborts with an exception instead of showing an editor the later code cannot handle.
        if (balance == null || !balance.isTaggedNonPositiveExpense()) throw new RuntimeException();
    }

    @Override
    protected void initViews(Bundle savedInstanceState)
    {
        mCurrencyCodeTextView.setText(balance.getCurrencyCode());
        // The stored expense is non-positive, so its absolute value is shown with two decimals in
        // English format. For example, -12.5 becomes "12.50" regardless of the device locale's
        // decimal separator.
        mMoneyEditText.setText(String.format(Locale.ENGLISH, "%.2f", Math.abs(balance.getExpense())));
        // Puts the cursor after the last character so typing continues the amount.
        mMoneyEditText.setSelection(mMoneyEditText.getText().length());
        mMoneyEditText.requestFocus();
        mTagsCompletionView.setFocusable(true);
        mTagsCompletionView.setFocusableInTouchMode(true);
        mTagsCompletionView.setTokenListener(this);
        mTagsCompletionView.setTokenClickStyle(BetterTokenCompleteTextView.TokenClickStyle.Select);
        mTagsCompletionView.setSplitChar(SEPARATORS);
        mTagsCompletionView.performBestGuess(true);
        // The completion view guesses a token from typed text and refuses exact duplicate objects;
        // onTokenAdded adds a case-insensitive name check on top of this.
        mTagsCompletionView.allowDuplicates(false);
        // The switcher creates its text views from this factory, so the factory must be set before
        // setExpenseDay calls setText below.
        mExpenseDayTextView.setFactory(new ViewSwitcher.ViewFactory()
        {
            @Override
            public View makeView()
            {
                return getLayoutInflater().inflate(R.layout.text_view, mExpenseDayTextView, false);
            }
        });
        // An entry with a zero amount starts on the current time, any other entry on its stored
        // date; the same fallback appears in setExpenseDay and onViewClicked.
        setExpenseDay(balance.getExpense() == 0.0 ? System.currentTimeMillis() : balance.getDate().getTime());
        mExpenseNoteEditText.setText(balance.getNote());

        // The click handler is attached inside the callback handed to loadTintedImage, so the
        // calculator reacts to taps only after that callback has run.
        loadTintedImage(mCalculatorImageView, R.drawable.ic_calculator, R.color.secondary_text_default_material_light, new Runnable()
        {
            @Override
            public void run()
            {
                bindThrottledClicks(mCalculatorImageView, new rx.functions.Action1<Void>()
                {
                    @Override
                    public void call(Void noValue)
                    {
                        onViewClicked(mCalculatorImageView);
                    }
                });
            }
        });
        // The day arrows use bindClicks rather than the bindThrottledClicks used for the other
        // views.
        loadTintedImage(mPreviousDayImageView, R.drawable.ic_left, R.color.secondary_text_default_material_light, new Runnable()
        {
            @Override
            public void run()
            {
                bindClicks(mPreviousDayImageView, new rx.functions.Action1<Void>()
                {
                    @Override
                    public void call(Void noValue)
                    {
                        onViewClicked(mPreviousDayImageView);
                    }
                });
            }
        });
        loadTintedImage(mNextDayImageView, R.drawable.ic_right, R.color.secondary_text_default_material_light, new Runnable()
        {
            @Override
            public void run()
            {
                bindClicks(mNextDayImageView, new rx.functions.Action1<Void>()
                {
                    @Override
                    public void call(Void noValue)
                    {
                        onViewClicked(mNextDayImageView);
                    }
                });
            }
        });

        bindThrottledClicks(mCurrencyCodeTextView, new rx.functions.Action1<Void>()
        {
            @Override
            public void call(Void noValue)
            {
                onViewClicked(mCurrencyCodeTextView);
            }
        });
        bindThrottledClicks(mExpenseDayTextView, new rx.functions.Action1<Void>()
        {
            @Override
            public void call(Void noValue)
            {
                onViewClicked(mExpenseDayTextView);
            }
        });
        bindThrottledClicks(mEditExpenseDeleteTextView, new rx.functions.Action1<Void>()
        {
            @Override
            public void call(Void noValue)
            {
                onViewClicked(mEditExpenseDeleteTextView);
            }
        });
        bindMenuItemClicks((Toolbar) ButterKnife.findById(this, R.id.edit_expense_toolbar), new rx.functions.Action1<MenuItem>()
        {
            @Override
            public void call(MenuItem menuItem)
            {
                handleToolbarItem(menuItem);
            }
        });
        // Every edit of the amount re-runs onPrepareOptionsMenu, so the save action's visibility
        // tracks whether the text is a valid non-negative amount.
        bindTextChanges(mMoneyEditText, new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>()
        {
            @Override
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent)
            {
                supportInvalidateOptionsMenu();
            }
        });

        // Collects the distinct tag group ids of the balances that queryTaggedNonPositiveExpense
        // selects. The expense tags offered in both tag views are loaded from those groups.
        DatabaseManager.queryFromActivity(this, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, List<Long>>()
        {
            @Override
            public List<Long> apply(BalanceDao dao)
            {
                // Loads the full balance rows, then keeps only their tag group ids.
                List<Balance> savingEntries = dao.queryBuilder().where(dao.queryTaggedNonPositiveExpense()).list();
                List<Long> tagGroupIds = new ArrayList<>();

                for (Balance savingEntry : savingEntries)
                {
                    // The contains check keeps each group id once, in the order first met. For
                    // example, groups 4, 2, 4 give [4, 2].
                    if (!tagGroupIds.contains(savingEntry.getTagGroupId())) tagGroupIds.add(savingEntry.getTagGroupId());
                }

                return tagGroupIds;
            }
        }, new DatabaseManager.ResultCallback<List<Long>>()
        {
            @Override
            public void onResult(final List<Long> tagGroupIds)
            {
                DatabaseManager.queryFromActivity(EditExpenseActivity.this, Tag.class, new DatabaseManager.DaoFunction<TagDao, List<Tag>>()
                {
                    @Override
                    public List<Tag> apply(TagDao dao)
                    {
                        List<Tag> tags;
                        // With no group ids the tag query is skipped and an empty list is
                        // returned, so the later steps see no tags.
                        if (tagGroupIds == null || tagGroupIds.isEmpty())
                        {
                            tags = new ArrayList<>(0);
                        }
                        else
                        {
                            QueryBuilder<Tag> qb = dao.queryBuilder();
                            // Joins each tag to its TagJoin rows and keeps tags joined to any of
                            // the collected groups. The next line narrows to EXPENSE tags, newest
                            // date first.
                            qb.join(TagJoin.class, TagJoinDao.Properties.TagId).where(TagJoinDao.Properties.TagGroupId.in(tagGroupIds));
                            tags = qb.where(TagDao.Properties.Type.eq(TagType.EXPENSE.ordinal())).orderDesc(TagDao.Properties.Date).list();
                        }

                        return tags;
                    }
                }, new DatabaseManager.ResultCallback<List<Tag>>()
                {
                    @Override
                    public void onResult(List<Tag> tags)
                    {
                        // emit the whole list as a single item
                        rx.Observable.<List<Tag>>just(tags)
                                .subscribeOn(rx.schedulers.Schedulers.computation())
                                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                                .map(new Func1<List<Tag>, Tag[]>()
                                {
                                    @Override
                                    public Tag[] call(List<Tag> tagList)
                                    {
                                        Tag[] tagArray;
                                        // A null or empty list becomes a zero-length array, which
                                        // the three setup methods below treat as "no tags".
                                        if (tagList == null || tagList.isEmpty())
                                        {
                                            tagArray = new Tag[0];
                                        }
                                        else
                                        {
                                            // Duplicates are expected: a tag joined to several of
                                            // the groups is returned once per matching join row.
                                            // The first occurrence is kept, so the newest-first
                                            // order survives.
                                            List<Tag> availableTags = new ArrayList<>();
                                            for (Tag tag : tagList) if (!availableTags.contains(tag)) availableTags.add(tag);// manually remove dupes
                                            tagArray = availableTags.toArray(new Tag[availableTags.size()]);
                                        }
                                        return tagArray;
                                    }
                                })
                                .compose(EditExpenseActivity.this.<Tag[]>bindUntilEvent(ActivityEvent.DESTROY))
                                .subscribe(new rx.functions.Action1<Tag[]>()
                                {
                                    @Override
                                    public void call(Tag[] tags)
                                    {
                                        // The subscription is dropped on DESTROY, so these view
                                        // updates run only while the activity is alive. The
                                        // selection view is filled before the entry's tags are
                                        // restored, so the selection view already holds the tags
                                        // when restoreCompletionTags adds them and onTokenAdded
                                        // marks them.
                                        setupCompletionAdapter(tags);
                                        populateSelectionView(tags);
                                        restoreCompletionTags(tags);
                                    }
                                });
                    }
                });
            }
        });
    }

    /**
     * Deletes the entry through DatabaseManager and, once the callback receives the deleted entry,
     * posts it on the EventBus and leaves the screen. A null result leaves the screen open.
     */
    private void deleteExpense()
    {
        DatabaseManager.queryFromActivity(this, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, Balance>()
        {
            @Override
            public Balance apply(BalanceDao dao)
            {
                dao.delete(balance);
                return balance;
            }
        }, new DatabaseManager.ResultCallback<Balance>()
        {
            @Override
            public void onResult(Balance deletedBalance)
            {
                if (deletedBalance != null)
                {
                    EventBus.getInstance().post(deletedBalance);
                    onBackPressed();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Save is visible only when at least one tag is chosen and the amount is empty or parses
        // to a non-negative number other than a lone ".". For example, "" with one tag shows it,
        // "." hides it, and "12.5" with no tags hides it.
        menu.findItem(R.id.action_save).setVisible((TextUtils.isEmpty(mMoneyEditText.getText()) || !".".equals(mMoneyEditText.getText().toString()) && Double.parseDouble(mMoneyEditText.getText().toString()) >= 0) && mTagsCompletionView.getObjects().size() != 0);

        return super.onPrepareOptionsMenu(menu);
    }

    private void setupCompletionAdapter(Tag[] tags)
    {
        // With no loaded tags no adapter is set, so typing offers no suggestions.
        if (tags != null && tags.length > 0)
        {
            mTagsCompletionView.setAdapter(new FilteredArrayAdapter<Tag>(this, R.layout.support_simple_spinner_dropdown_item, tags)
            {
                @Override
                protected boolean keepObject(Tag tag, String filter)
                {
                    // Suggestions match by case-insensitive prefix of the tag name. For example,
                    // typing "fo" keeps "Food" but not "Tofu".
                    return tag.getName().toLowerCase().startsWith(filter.toLowerCase());
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    View view = super.getView(position, convertView, parent);
                    TextView tagName = ButterKnife.findById(view, android.R.id.text1);
                    // Overrides the row text with the tag's name so the dropdown shows names
                    // rather than whatever the default item text would be.
                    tagName.setText(getItem(position).getName());
                    return view;
                }
            });
        }
    }

    private void populateSelectionView(Tag[] tags)
    {
        // Fills the multi-select list with the loaded tags and shows its row. With no tags it
        // shows the empty-state row instead and leaves the list unconfigured.
        if (tags != null && tags.length > 0)
        {
            for (Tag tag : tags) mTagsSelectionView.addObject(tag);
            mTagsSelectionView.setOnSelectChangeListener(this);
            mTagsSelectionView.setTokenClickStyle(BetterTokenCompleteTextView.TokenClickStyle.MultiSelectDeselect);
            mTagsSelectionView.performBestGuess(false);
            mTagsSelectionView.allowDuplicates(false);
            mTagsEmptyItemView.setVisibility(View.GONE);
            mTagsSelectionItemView.setVisibility(View.VISIBLE);
        }
        else
        {
            mTagsEmptyItemView.setVisibility(View.VISIBLE);
            mTagsSelectionItemView.setVisibility(View.GONE);
        }
    }


    private void restoreCompletionTags(Tag[] tags)
    {
        // Rebuilds the entry's tokens from its name, split on ", ". For example, the name "Food,
        // Taxi" adds the loaded tags named exactly "Food" and "Taxi". A name with no matching
        // loaded tag is skipped, and the inner break adds at most one tag per name.
        for (String tagName : balance.getName().split(", "))
        {
            for (Tag tag : tags)
            {
                if (tag.getName().equals(tagName))
                {
                    mTagsCompletionView.addObject(tag);
                    break;
                }
            }
        }
    }

    /**
     * Decides the switch animation by comparing the new day with the previously shown one, then
     * stores and displays the new day.
     */
    private void setExpenseDay(long newExpenseDay)
    {
        // The previous day is the stored tag if present, otherwise the same fallback initViews
        // uses. On the very first call from initViews the two are equal, so the fade animation is
        // chosen.
        long oldExpenseDay = mExpenseDayTextView.getTag() == null ? balance.getExpense() == 0.0 ? System.currentTimeMillis() : balance.getDate().getTime() : Long.parseLong(mExpenseDayTextView.getTag().toString());

        // A later day slides in from the right, the same day fades, and an earlier day slides in
        // from the left. For example, moving from Tuesday to Wednesday takes this first branch.
        if (oldExpenseDay < newExpenseDay)
        {
            mExpenseDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.m_slide_in_right));    // animation from right to left
            mExpenseDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.m_slide_out_left));
        }
        else if (oldExpenseDay == newExpenseDay)
        {
            mExpenseDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            mExpenseDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        }
        else
        {
            mExpenseDayTextView.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));   // animation from left to right
            mExpenseDayTextView.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
        }

        // A day falling on today is stored as the current time (zero amount or another day), and
        // otherwise as the balance's stored timestamp. The picked time of day is not kept.
        if (DateUtils.isToday(newExpenseDay)) newExpenseDay = balance.getExpense() == 0.0 || !DateUtils.isToday(balance.getDate().getTime()) ? System.currentTimeMillis() : balance.getDate().getTime();

        // The tag is always set here, and initViews calls this method, so the tag is non-null by
        // the time save reads it.
        mExpenseDayTextView.setTag(newExpenseDay);
        // formatRelativeDate turns the stored milliseconds into the text the switcher shows.
        mExpenseDayTextView.setText(formatRelativeDate(newExpenseDay));
    }

    /**
     * Only the save item is handled; any other toolbar item is ignored.
     */
    private void handleToolbarItem(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_save:
                saveExpense();
                break;
        }
    }

    /**
     * Dispatches taps by view id. The calculator uses request code 1 and the currency chooser
     * request code 0, matching the branches in onActivityResult.
     */
    private void onViewClicked(View view)
    {
        Calendar calendar = Calendar.getInstance();
        Intent intent;
        switch (view.getId())
        {
            case R.id.image:
                intent = new Intent(EditExpenseActivity.this, CalculatorActivity.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.edit_expense_previous_day_image_view:
                // Steps back one calendar day from the current tag value, keeping the time of day.
                // For example, 2nd March 10:00 becomes 1st March 10:00, with Calendar handling
                // month and year boundaries.
                calendar.setTimeInMillis(mExpenseDayTextView.getTag() == null ? balance.getExpense() == 0.0 ? System.currentTimeMillis() : balance.getDate().getTime() : Long.parseLong(mExpenseDayTextView.getTag().toString()));
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                setExpenseDay(calendar.getTimeInMillis());
                break;
            case R.id.edit_expense_day_text_view:
                calendar.setTimeInMillis(mExpenseDayTextView.getTag() == null ? balance.getExpense() == 0.0 ? System.currentTimeMillis() : balance.getDate().getTime() : Long.parseLong(mExpenseDayTextView.getTag().toString()));
                // Opens the picker on the currently chosen day; Calendar.MONTH is zero-based, as
                // the picker expects. The picked date comes back through onDateSet.
                DatePickerDialog.newInstance(EditExpenseActivity.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show(getFragmentManager(), DatePickerDialog.class.getName());
                break;
            case R.id.edit_expense_next_day_image_view:
                calendar.setTimeInMillis(mExpenseDayTextView.getTag() == null ? balance.getExpense() == 0.0 ? System.currentTimeMillis() : balance.getDate().getTime() : Long.parseLong(mExpenseDayTextView.getTag().toString()));
                calendar.add(Calendar.DAY_OF_YEAR, +1);
                setExpenseDay(calendar.getTimeInMillis());
                break;
            case R.id.edit_expense_delete_text_view:
                showDeleteDialog();
                break;
            case R.id.text:
                intent = new Intent(getApplicationContext(), ChooseCurrencyActivity.class);
                startActivityForResultAnimated(intent, 0);
                break;
        }
    }

    /**
     * Called when a token is added to the completion view. It drops the token if an earlier one
     * has the same name ignoring case, marks the tag in the selection view and refreshes the save
     * action.
     */
    @Override
    public void onTokenAdded(Tag tag)
    {
        List<Tag> selectedTags = mTagsCompletionView.getObjects();

        // manually remove dupes
        for (int i = 0, count = selectedTags.size(); i < count - 1; i++)
        {
            Tag selectedTag = selectedTags.get(i);
            if (selectedTag.getName().equalsIgnoreCase(tag.getName()))
            {
                mTagsCompletionView.removeObject(tag);
                break;
            }
        }

        mTagsSelectionView.setTokenSelected(tag, true);

        supportInvalidateOptionsMenu();
    }

    @Override
    public void onTokenRemoved(Tag tag)
    {
        // Unmarks the tag in the selection view and refreshes the save action, since removing the
        // last token hides it.
        mTagsSelectionView.setTokenSelected(tag, false);

        supportInvalidateOptionsMenu();
    }

    @Override
    public void onTagSelectChanged(Tag tag, boolean selected)
    {
        // Selecting or deselecting a tag in the list adds or removes the same Tag object in the
        // completion view, keeping both views in step.
        if (selected) mTagsCompletionView.addObject(tag);
        else mTagsCompletionView.removeObject(tag);
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day)
    {
        // Starts from the current time and replaces only the year, month and day, so the picked
        // date carries the current time of day into setExpenseDay.
        Calendar pickedDay = Calendar.getInstance();
        pickedDay.set(Calendar.YEAR, year);
        pickedDay.set(Calendar.MONTH, month);
        pickedDay.set(Calendar.DAY_OF_MONTH, day);

        setExpenseDay(pickedDay.getTimeInMillis());
    }

    private void showDeleteDialog()
    {
        Bundle bundle = new Bundle();
        // The dialog reads these four strings from one array in this order: title, message, cancel
        // label, confirm label.
        String[] messages = {
                getString(R.string.title_edit_expense),
                getString(R.string.edit_expense_delete_confirm_message),
                getString(R.string.action_cancel),
                getString(R.string.action_delete)
        };
        bundle.putStringArray(String[].class.getName(), messages);
        // The activity itself is passed as the Serializable callback, so confirming calls
        // onConfirm here.
        bundle.putSerializable(ConfirmDialogFragment.ConfirmCallback.class.getName(), this);
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), ConfirmDialogFragment.class.getName());
    }

    @Override
    public void onConfirm()
    {
        // Deletion happens only after the user confirms in the dialog.
        deleteExpense();
    }

    /**
     * Runs the save as one Rx chain on the io scheduler. It upserts the tags, then finds or
     * creates the tag group for that exact set of tag ids, inserts the missing links, and updates
     * the entry. Any error along the way becomes a null result, which leaves the screen open.
     */
    private void saveExpense()
    {
        rx.Observable.from(mTagsCompletionView.getObjects()).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.schedulers.Schedulers.io()).toSortedList(new Func2<Tag, Tag, Integer>() {
                    @Override
                    public Integer call(Tag tag1, Tag tag2)
                    {
                        // Orders the tokens by date ascending. A tag with a null date counts as
                        // smaller, and when the first tag has a date but the second does not, the
                        // first counts as larger.
                        return tag1.getDate() == null ? -1 : tag2.getDate() == null ? 1 : tag1.getDate().compareTo(tag2.getDate());
                    }
                })
                        .concatMap(new Func1<List<Tag>, rx.Observable<Tag>>()
                {
                    @Override
                    public rx.Observable<Tag> call(List<Tag> objects)
                    {
                        rx.Observable<Tag> observable;
                        try
                        {
                            TagDao tagDao = DatabaseManager.getInstance().getDaoSession().getTagDao();
                            for (Tag tag : objects)
                            {
                                // An expense tag counts as existing when its name matches exactly.
                                // A new one is inserted with EXPENSE type and the current date; an
                                // existing one gets its date bumped, which moves it to the front
                                // of the newest-first list the next time the screen loads.
                                Tag existingTag = tagDao.queryBuilder().where(TagDao.Properties.Name.eq(tag.getName()), TagDao.Properties.Type.eq(TagType.EXPENSE.ordinal())).unique();
                                if (existingTag == null)
                                {
                                    tag.setType(TagType.EXPENSE.ordinal());
                                    tag.setDate(new Date());
                                    Long id = tagDao.insert(tag);
                                    tag.setId(id);
                                }
                                else
                                {
                                    existingTag.setDate(new Date());
                                    tagDao.update(existingTag);
                                    tag.setDate(existingTag.getDate());// set updated date
                                    // The token object takes the stored id so the next steps can
                                    // build the group from database ids.
                                    tag.setId(existingTag.getId());// set tag id
                                }
                            }
                            observable = rx.Observable.from(objects);
                        } catch (InterruptedException e)
                        {
                            observable = rx.Observable.error(e);
                        }

                        return observable;
                    }
                })
                .toSortedList(new Func2<Tag, Tag, Integer>() {
                    @Override
                    public Integer call(Tag tag1, Tag tag2)
                    {
                        // Sorting by id makes the group name independent of the order the tags
                        // were chosen in. For example, tags with ids 7 and 3 give the same group
                        // in either order.
                        return tag1.getId().compareTo(tag2.getId());
                    }
                })// tag group name display ordered
                        .concatMap(new Func1<List<Tag>, rx.Observable<TagGroup>>()
                {
                    @Override
                    public rx.Observable<TagGroup> call(List<Tag> objects)
                    {
                        int tagCount = objects.size();
                        long[] tagIds = new long[tagCount];
                        for (int i = 0; i < tagCount; i++) tagIds[i] = objects.get(i).getId();
                        TagGroup tagGroup = new TagGroup();
                        tagGroup.setType(TagType.EXPENSE.ordinal());
                        // The group name is the bracketed id list. For example, ids 3 and 7
                        // produce "[3, 7]", which is how an identical tag set is found again
                        // below.
                        tagGroup.setName(Arrays.toString(tagIds));

                        rx.Observable<TagGroup> observable;
                        try
                        {
                            DatabaseManager databaseManager = DatabaseManager.getInstance();
                            TagGroupDao tagGroupDao = databaseManager.getDaoSession().getTagGroupDao();
                            List<TagGroup> existingTagGroups = tagGroupDao.queryBuilder().where(TagGroupDao.Properties.Type.eq(tagGroup.getType()), TagGroupDao.Properties.Name.eq(tagGroup.getName())).list();
                            // A group with the same type and name is reused (the first match is
                            // taken); otherwise a new group is inserted and its id recorded.
                            if (existingTagGroups.size() > 0)
                            {
                                tagGroup = existingTagGroups.get(0);
                            }
                            else
                            {
                                Long id = tagGroupDao.insert(tagGroup);
                                tagGroup.setId(id);
                            }
                            TagJoinDao tagJoinDao = databaseManager.getDaoSession().getTagJoinDao();
                            List<TagJoin> tagJoins = new ArrayList<>();
                            for (Tag tag : objects)
                            {
                                // A link is queued only when this tag and group pair is not
                                // already stored, so reusing a group adds no duplicate join rows.
                                if (tagJoinDao.queryBuilder().where(TagJoinDao.Properties.TagId.eq(tag.getId()), TagJoinDao.Properties.TagGroupId.eq(tagGroup.getId())).count() == 0)
                                {// avoid duplicates
                                    TagJoin tagJoin = new TagJoin();
                                    tagJoin.setTagId(tag.getId());
                                    tagJoin.setTagGroupId(tagGroup.getId());
                                    tagJoins.add(tagJoin);
                                }
                            }
                            if (!tagJoins.isEmpty()) tagJoinDao.insertInTx(tagJoins);// batch insert
                            observable = rx.Observable.just(tagGroup);
                        } catch (InterruptedException e)
                        {
                            observable = rx.Observable.error(e);
                        }

                        return observable;
                    }
                })
                .concatMap(new Func1<TagGroup, rx.Observable<Balance>>()
                {
                    @Override
                    public rx.Observable<Balance> call(TagGroup tagGroup)
                    {
                        rx.Observable<Balance> observable;
                        try
                        {
                            // The day comes from the switcher's tag, which setExpenseDay has
                            // always set by this point.
                            Date day = new Date(Long.parseLong(mExpenseDayTextView.getTag().toString()));
                            String currencyCode = mCurrencyCodeTextView.getText().toString();
                            String note = mExpenseNoteEditText.getText().toString();
                            String expense = mMoneyEditText.getText().toString();
                            // An empty amount or a lone "." is treated as 0.
                            if (TextUtils.isEmpty(expense) || expense.equals(".")) expense = "0";
                            double expenseAmount = Double.parseDouble(expense);
                            // A negative amount throws, which the catch below turns into an error
                            // item, so the entry is not updated.
                            if (expenseAmount >= 0)
                            {
                                DatabaseManager databaseManager = DatabaseManager.getInstance();
                                balance.setCurrencyCode(currencyCode);
                                // The amount is stored as a negative expense, so 12.5 becomes
                                // -12.5. Zero is kept as is rather than negated, which avoids
                                // storing -0.0 and keeps the zero-amount checks elsewhere working.
                                balance.setExpense(expenseAmount == 0.0 ? expenseAmount : -expenseAmount);
                                balance.setDate(day);
                                balance.setNote(note);
                                balance.setTagGroup(tagGroup);
                                databaseManager.getDaoSession().update(balance);
                                observable = rx.Observable.just(balance);
                            }
                            else throw new RuntimeException();
                        } catch (InterruptedException | RuntimeException e)
                        {
                            observable = rx.Observable.error(e);
                        }
                        return observable;
                    }
                })
                .onErrorReturn(new Func1<Throwable, Balance>()
                {
                    @Override
                    public Balance call(Throwable e)
                    {
                        // Errors from any step are logged and replaced with a single null item.
                        com.orhanobut.logger.Logger.d("throwable:" + e);
                        return null;
                    }
                })
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).compose(this.<Balance>bindUntilEvent(ActivityEvent.DESTROY)).subscribe(new rx.functions.Action1<Balance>()
                {
                    @Override
                    public void call(Balance savedBalance)
                    {
                        // Only a saved entry is posted and closes the screen; after a failure the
                        // user stays on the form.
                        if (savedBalance != null)
                        {
                            EventBus.getInstance().post(savedBalance);
                            onBackPressed();
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 is the currency chooser. The chosen code is passed to
        // CurrencyHelper.setCurrencyCode and shown in the currency label, which saveExpense later
        // reads.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK)
        {
            Currency currency = (Currency) data.getSerializableExtra(Currency.class.getName());
            CurrencyHelper.setCurrencyCode(this, currency.getCode());
            mCurrencyCodeTextView.setText(currency.getCode());
        }
        else if (requestCode == 1 && resultCode == Activity.RESULT_OK)
        {
            // Request 1 is the calculator, whose result text arrives under the String class name
            // key. It replaces the amount, and the cursor moves to the end.
            String money = data.getStringExtra(String.class.getName());
            mMoneyEditText.setText(money);
            mMoneyEditText.setSelection(mMoneyEditText.getText().toString().length());
        }
    }
}

/*
 * Keeps a list of balance records for a RecyclerView, works out each record's display texts and
 * amounts, and narrows the visible rows with a text filter. Callers add records through
 * addBalances, or through addBalance and the addBalanceBy methods. The latter copy the full list
 * on a computation thread, insert the record, sort the copy by amount, by period then amount, or
 * by total, and swap the copy in. Every change then passes through applyFilter, which binds the
 * records and rebuilds shownBalances, either as the whole list or through filter(). Each rebuild
 * pushes the adapter into a debounced subject, which clears labels and calls notifyDataSetChanged
 * on the main thread.
 */
package me.lam.financemanager.faces.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import me.lam.financemanager.R;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.daos.Tag;
import me.lam.financemanager.daos.TagDao;
import me.lam.financemanager.daos.TagJoin;
import me.lam.financemanager.daos.TagJoinDao;
import me.lam.financemanager.faces.FormattedAmount;
import me.lam.financemanager.fragments.BaseFragment;
import me.lam.financemanager.fragments.DailyExpensesFragment;
import me.lam.financemanager.fragments.ExpenseListFragment;
import me.lam.financemanager.fragments.IncomeDateFragment;
import me.lam.financemanager.fragments.IncomeTagsFragment;
import me.lam.financemanager.fragments.IncomesByMonthFragment;
import me.lam.financemanager.fragments.YearlyExpensesFragment;
import me.lam.financemanager.utils.DatabaseManager;

/**
 * Subclasses supply the view holders; bindBalance only knows how to fill BalanceListAdapter and
 * AccountBalanceAdapter, and throws for any other subclass.
 */
public abstract class BalanceAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected final int viewType = 3;

    /**
     * Every balance handed to the adapter, in the order of the last sort. The add methods replace
     * this reference with a sorted copy rather than sorting in place, so it is read and swapped
     * only while holding the "LOCK" monitor.
     */
    private ArrayList<Balance> allBalances = new ArrayList<>();

    /**
     * The rows the RecyclerView actually shows: the whole of allBalances when no filter text is
     * set, otherwise only the matches. getItemCount, getItem and getItemId all read from this
     * list.
     */
    private ArrayList<Balance> shownBalances = new ArrayList<>();

    protected BaseFragment fragment;
    /**
     * Text cache available to subclasses; it is emptied on every debounced refresh before
     * notifyDataSetChanged.
     */
    protected SparseArray<String> labels = new SparseArray<>();
    /**
     * Receives the adapter itself after each rebuild of shownBalances; the subscription set up in
     * the constructor turns those events into UI refreshes.
     */
    private rx.subjects.Subject<Object, Object> changeSubject;

    // [0] - filter type (extra key) or null for name filter; [1] - filter text
    private String[] filterArgs = new String[2];

    public BalanceAdapter(BaseFragment fragment) {
        this.fragment = fragment;

        setHasStableIds(true);

        // Wrapped in a SerializedSubject because onNext is called from computation threads, and
        // concurrent calls must be serialized before reaching the operators below.
        changeSubject = new rx.subjects.SerializedSubject<>(rx.subjects.PublishSubject.create());
        // Debouncing 300 ms means a burst of inserts, for example one addBalance call per loaded
        // record, yields a single refresh once 300 ms pass with no further change. The
        // subscription ends at the fragment's CREATE_VIEW event, and the final observeOn moves the
        // refresh to the main thread, where RecyclerView must be notified.
        changeSubject.subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.schedulers.Schedulers.io())
                .debounce(300L, TimeUnit.MILLISECONDS)
                .compose(this.fragment.bindUntilEvent(com.trello.rxlifecycle.FragmentEvent.CREATE_VIEW))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        // Only emissions that are a BalanceAdapter trigger a refresh; the labels
                        // are dropped before notifyDataSetChanged.
                        if(o instanceof BalanceAdapter){
                            labels.clear();
                            notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * Binds the balances in list order; callers invoke it while holding the "LOCK" monitor.
     */
    private void bindBalances(List<Balance> balances){
        for(Balance balance : balances){
            bindBalance(balance);
        }
    }

    /**
     * Writes the display values of one balance into its extras, keyed by view ids such as text_1
     * to text_5 and list_item. The extras chosen depend on the adapter subclass, the fragment type
     * and the kind of balance.
     */
    private void bindBalance(Balance balance){
        boolean isExpense;

        // Binding happens only while getExtrasText() is empty, so a balance that already has
        // extras keeps them. filter() calls this for every balance on each pass, and this check
        // makes repeat calls do nothing for bound records.
        isExpense = TextUtils.isEmpty(balance.getExtrasText());

        // An InterruptedException thrown anywhere in the block is printed and swallowed. The
        // balance then keeps whatever extras were set before the exception.
        try{
        if(isExpense){
            TagDao tagDao = DatabaseManager.getInstance().getDaoSession().getTagDao();
            if(this instanceof BalanceListAdapter){
                // Looks up every tag linked to the balance's tag group through the TagJoin table,
                // ordered by tag id, so the joined names come out in a stable order.
                de.greenrobot.dao.query.QueryBuilder<Tag> qb = tagDao.queryBuilder();
                qb.join(TagJoin.class, TagJoinDao.Properties.TagId)
                        .where(TagJoinDao.Properties.TagGroupId.eq(balance.getTagGroupId()));

                List<Tag> tags = qb.orderAsc(TagDao.Properties.Id).list();
                if(tags != null) {
                    // Joins the names with a comma and space, e.g. tags Food and Lunch give "Food,
                    // Lunch". An empty result gives an empty string.
                    StringBuilder stringBuilder = new StringBuilder();
                    int size = tags.size();
                    for (int i = 0; i < size; ++i) {
                        stringBuilder.append(tags.get(i).getName());
                        if (i < size - 1) {
                            stringBuilder.append(", ");
                        }
                    }
                    // The same tag text goes into text_1 and list_item.
                    balance.setExtra(R.id.text_1, stringBuilder.toString());
                    balance.setExtra(R.id.list_item, stringBuilder.toString());
                }

                // The note is shown only inside ExpenseListFragment, and only when it is
                // non-empty.
                if(fragment instanceof ExpenseListFragment && !TextUtils.isEmpty(balance.getNote())){
                    balance.setExtra(R.id.text_2, balance.getNote());
                }

                // An expense of exactly zero shows the buy_later string in the accent colour
                // instead of an amount. Any other expense is shown as its absolute value, e.g.
                // -12.5 is shown as 12.5.
                balance.setExtra(R.id.text_3, balance.getExpense() == 0d ?
                        new FormattedAmount(fragment.getContext(), fragment.getString(R.string.buy_later),
                                R.color.colorAccent) :
                        new FormattedAmount(fragment.getContext(), balance.getCurrencyCode(),
                                Math.abs(balance.getExpense())));

            }else if(this instanceof AccountBalanceAdapter){
                // A null tag group marks an account entry. The kinds are tested in a fixed order:
                // deposit, accounted savings and expense, transfer, then untagged savings and
                // expense. A balance matching several kinds takes the first, and one matching none
                // throws.
                if(balance.getTagGroupId() == null){ // account
                    if (balance.isDeposit()) {
                        balance.setExtra(R.id.text_1,
                                fragment.getString(R.string.deposit, balance.getAccount()));
                        balance.setExtra(R.id.text_4, new FormattedAmount(
                                fragment.getContext(), balance.getCurrencyCode(), balance.getSavings().doubleValue()));
                        balance.setExtra(R.id.list_item,
                                fragment.getString(R.string.deposit, balance.getAccount()));
                    }
                    else if (balance.isAccountedSavingsAndExpense()) {
                        balance.setExtra(R.id.text_1,
                                fragment.getString(R.string.withdrawal, balance.getAccount()));
                        balance.setExtra(R.id.text_3,
                                fragment.getString(R.string.to_expense_account));
                        // The amount is savings plus expense, added as BigDecimals, e.g. savings
                        // 100.0 and expense 20.5 give 120.5. Savings is parsed from its String
                        // form, while expense goes through the double constructor.
                        balance.setExtra(R.id.text_4, new FormattedAmount(
                                fragment.getContext(), balance.getCurrencyCode(),
                                new BigDecimal(String.valueOf(balance.getSavings()))
                                        .add(new BigDecimal(balance.getExpense())).doubleValue()));
                        // Currency code followed by the raw expense with English grouping and two
                        // decimals, e.g. an expense of 1234.5 becomes the code followed by
                        // "1,234.50". The sign is kept, so -1234.5 gives "-1,234.50".
                        balance.setExtra(R.id.text_5, balance.getCurrencyCode() +
                                String.format(Locale.ENGLISH, "%,.2f", balance.getExpense()));
                        balance.setExtra(R.id.list_item,
                                fragment.getString(R.string.withdrawal, balance.getAccount()));
                    }
                    else if (balance.isTransfer()) {
                        balance.setExtra(R.id.text_1,
                                fragment.getString(R.string.savings_account_to_expense_account));
                        // A transfer shows the absolute value of savings, so the direction of the
                        // transfer does not change the amount shown.
                        balance.setExtra(R.id.text_4, new FormattedAmount(
                                fragment.getContext(), balance.getCurrencyCode(),
                                Math.abs(balance.getSavings())));
                        balance.setExtra(R.id.list_item,
                                fragment.getString(R.string.savings_account_to_expense_account));
                    }
                    else if (balance.isUntaggedSavingsAndExpense()) {
                        // A starting balance labels itself with its currency code and uses the
                        // same savings-plus-expense total and expense line as a withdrawal.
                        balance.setExtra(R.id.text_1,
                                fragment.getString(R.string.start_balance, balance.getCurrencyCode()));
                        balance.setExtra(R.id.text_3,
                                fragment.getString(R.string.to_expense_account));
                        balance.setExtra(R.id.text_4, new FormattedAmount(
                                fragment.getContext(), balance.getCurrencyCode(),
                                new BigDecimal(String.valueOf(balance.getSavings()))
                                        .add(new BigDecimal(balance.getExpense())).doubleValue()));
                        balance.setExtra(R.id.text_5, balance.getCurrencyCode() +
                                String.format(Locale.ENGLISH, "%,.2f", balance.getExpense()));
                        balance.setExtra(R.id.list_item,
                                fragment.getString(R.string.start_balance, balance.getCurrencyCode()));
                    }
                    else {
                        // A balance with no tag group that matches none of the four kinds stops
                        // binding with an unchecked exception, which the InterruptedException
                        // handler does not catch.
                        throw new RuntimeException();
                    }
                }
                else { // tag
                    // A tagged balance is named by its tags, built exactly as in the
                    // BalanceListAdapter branch.
                    de.greenrobot.dao.query.QueryBuilder<Tag> qb = tagDao.queryBuilder();
                    qb.join(TagJoin.class, TagJoinDao.Properties.TagId)
                            .where(TagJoinDao.Properties.TagGroupId.eq(balance.getTagGroupId()));

                    List<Tag> tags = qb.orderAsc(TagDao.Properties.Id).list();
                    if(tags != null) {
                        StringBuilder stringBuilder = new StringBuilder();
                        int size = tags.size();
                        for (int i = 0; i < size; ++i) {
                            stringBuilder.append(tags.get(i).getName());
                            if (i < size - 1) {
                                stringBuilder.append(", ");
                            }
                        }
                        balance.setExtra(R.id.text_1, stringBuilder.toString());
                        balance.setExtra(R.id.list_item, stringBuilder.toString());
                    }

                    // Here the note appears only in IncomeTagsFragment.
                    if(fragment instanceof IncomeTagsFragment && !TextUtils.isEmpty(balance.getNote())) {
                        balance.setExtra(R.id.text_2, balance.getNote());
                    }

                    balance.setExtra(R.id.text_3,
                            fragment.getString(R.string.to_expense_account));
                    // A tagged balance always shows the to_expense_account label, the
                    // savings-plus-expense total and the currency-prefixed expense, whichever
                    // fragment hosts it.
                    balance.setExtra(R.id.text_4, new FormattedAmount(
                            fragment.getContext(), balance.getCurrencyCode(),
                            new BigDecimal(String.valueOf(balance.getSavings()))
                                    .add(new BigDecimal(balance.getExpense())).doubleValue()));
                    balance.setExtra(R.id.text_5, balance.getCurrencyCode() +
                            String.format(Locale.ENGLISH, "%,.2f", balance.getExpense()));
                }
            }
            else {
                // Any other subclass is rejected here, and that includes expense balances in any
                // adapter other than the two handled above.
                throw new RuntimeException();
            }
        }}catch (InterruptedException e){e.printStackTrace();}
    }

    /**
     * Rebuilds shownBalances after allBalances changes. With no filter text, or with no balances,
     * every balance is bound and shown. Otherwise the saved filter is replayed through filter().
     */
    private void applyFilter(){
        if(TextUtils.isEmpty(filterArgs[1]) || allBalances.isEmpty()){
                // Runs on a computation thread, so database lookups in bindBalance stay off the
                // main thread. The subscription ends when the fragment's view is destroyed.
                rx.Observable.just(void.class)
                        .subscribeOn(rx.schedulers.Schedulers.computation())
                        .observeOn(rx.schedulers.Schedulers.computation())
                        .compose(this.fragment.bindUntilEvent(com.trello.rxlifecycle.FragmentEvent.DESTROY_VIEW))
                        .subscribe(new rx.functions.Action1<Class<Void>>() {
                            @Override
                            public void call(Class<Void> aVoid) {
                                // "LOCK" is a string literal and so an interned instance. Every
                                // adapter instance therefore shares this one monitor, along with
                                // any other code that synchronizes on the same literal.
                                synchronized ("LOCK") {
                                    bindBalances(allBalances);
                                    shownBalances.clear();
                                    shownBalances.addAll(allBalances);

                                    // The emission goes through the debounce set up in the
                                    // constructor, so the refresh reaches the UI 300 ms later at
                                    // the earliest.
                                    changeSubject.onNext(BalanceAdapter.this);
                                }
                            }
                        });
        }else{
            // The filter type is stored as the decimal string of an extra key; it is parsed back
            // here. A null type means a match against the whole extras text.
            final Integer filterType = filterArgs[0] == null? null : Integer.valueOf(filterArgs[0]);
            final String filter = filterArgs[1];
            // Forgotten for a moment, so that filter() runs again over the changed balances.
            filterArgs[1] = null;
            filter(filterType, filter);
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from the filtered list, so it changes only after a rebuild. It can
        // briefly disagree with the last notifyDataSetChanged, because that call is debounced.
        return shownBalances.size();
    }

    /**
     * Applies a filter: a null filterType matches the text anywhere in the extras text, ignoring
     * case. A non-null filterType must equal getExtra(filterType) exactly. With no balances the
     * call returns early and the filter is not stored.
     */
    public void filter(final Integer filterType, final String filter) {
        if(allBalances.isEmpty()){
            return;
        }

        // Runs only when the text changes: it is cleared, set for the first time, or replaced by a
        // different text ignoring case. Going from "food" to "FOOD" does nothing, and so does
        // changing only filterType while the text stays the same.
        if(!TextUtils.isEmpty(filterArgs[1]) && TextUtils.isEmpty(filter) ||
                TextUtils.isEmpty(filterArgs[1]) && !TextUtils.isEmpty(filter) ||
                !TextUtils.isEmpty(filterArgs[1]) && !TextUtils.isEmpty(filter) &&
                        !filterArgs[1].equalsIgnoreCase(filter)) {

            // Stored before the background pass, so applyFilter can replay this filter after later
            // inserts.
            filterArgs[0] = filterType == null ? null : String.valueOf(filterType);
            filterArgs[1] = filter;

            // Clearing the text goes through applyFilter, which now sees empty text and shows
            // every balance.
            if(TextUtils.isEmpty(filter)){
                applyFilter();
            }
            else{
                rx.Observable.just(void.class)
                        .subscribeOn(rx.schedulers.Schedulers.computation())
                        .observeOn(rx.schedulers.Schedulers.computation())
                        .compose(this.fragment.bindUntilEvent(com.trello.rxlifecycle.FragmentEvent.DESTROY_VIEW))
                        .subscribe(new rx.functions.Action1<Class<Void>>() {
                            @Override
                            public void call(Class<Void> aClass) {
                                synchronized ("LOCK") {
                                    // The list is rebuilt from scratch on each pass rather than
                                    // narrowed from the previous result. Typing "lun" after "lu"
                                    // therefore rescans all balances.
                                    shownBalances.clear();

                                    if (filterType == null) {
                                        // Both sides are lowercased with the default locale, so
                                        // filter "Lun" matches an extras text holding "lunch".
                                        String lowerFilter = filter.toLowerCase();

                                        for (Balance balance : allBalances) {
                                            // Each balance is bound before it is tested, because
                                            // the match reads its extras.
                                            bindBalance(balance);
                                            // The contains check keeps a balance equal to one
                                            // already shown from appearing twice when allBalances
                                            // holds duplicates.
                                            if (balance.getExtrasText().toLowerCase().contains(lowerFilter) &&
                                                    !shownBalances.contains(balance)) {
                                                shownBalances.add(balance);
                                            }
                                        }

                                    } else {
                                        for (Balance balance : allBalances) {
                                            bindBalance(balance);
                                            // String.equals is false for any value that is not a
                                            // String, so a typed filter can only match extras
                                            // stored as strings, such as tag text or notes.
                                            if (filter.equals(balance.getExtra(filterType)) &&
                                                    !shownBalances.contains(balance)) {
                                                shownBalances.add(balance);
                                            }
                                        }
                                    }
                                    changeSubject.onNext(BalanceAdapter.this);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Appends the items unsorted and without a duplicate check, then rebuilds the visible list. A
     * null collection is ignored.
     */
    public void addBalances(Collection<? extends Balance> items) {
        if(items != null){
            synchronized ("LOCK") {
                allBalances.addAll(items);
            }

                // applyFilter does its own locking on the background thread, so it is called after
                // the monitor has been released.
                applyFilter();
        }
    }

    /**
     * Inserts one balance and keeps allBalances sorted by absolute expense, largest first. The
     * duplicate check happens now, but the insert and sort happen later on a computation thread,
     * and that subscription ends at the fragment's CREATE_VIEW event.
     */
    public void addBalance(Balance item) {
        synchronized ("LOCK") {
            if (!allBalances.contains(item)) {
                rx.Observable.just(item)
                        .subscribeOn(rx.schedulers.Schedulers.computation())
                        .observeOn(rx.schedulers.Schedulers.computation())
                        .compose(fragment.bindUntilEvent(com.trello.rxlifecycle.FragmentEvent.CREATE_VIEW))
                        .subscribe(new rx.functions.Action1<Balance>()
                        {
                            @Override
                            public void call(Balance item)
                            {
                                synchronized ("LOCK") {
                                    // Sorting a copy and then swapping the reference means
                                    // allBalances is never seen half-sorted.
                                    ArrayList<Balance> sortedBalances =
                                            new ArrayList<>(allBalances);
                                    sortedBalances.add(item);
                                    // Negating compareTo gives descending order: expenses -5, 20
                                    // and -30 become -30, 20, -5. Collections.sort is stable, so
                                    // equal amounts keep their earlier relative order.
                                    Collections.sort(sortedBalances, new Comparator() {
                                        @Override
                                        public int compare(Object o1, Object o2) {
                                            return -((Double) Math.abs(((Balance)o1).getExpense())).
                                                    compareTo((Math.abs(((Balance)o2).getExpense())));
                                        }
                                    });
                                    allBalances = sortedBalances;

                                    applyFilter();
                                }
                            }
                        });
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The constructor turns on stable ids, so RecyclerView uses this value to match rows
        // across notifyDataSetChanged. Each shown balance's id must therefore be unique.
        return getItem(position).getId();
    }

    /**
     * Inserts one balance and keeps allBalances ordered by period, newest first, with the larger
     * absolute expense first within a period. The period comes from the fragment type, and only
     * DailyExpensesFragment and YearlyExpensesFragment are accepted.
     */
    public void addBalanceByDate(Balance item) { // adds balance by date and amount
        synchronized ("LOCK") {
            if (!allBalances.contains(item)) {
                rx.Observable.just(item)
                        .subscribeOn(rx.schedulers.Schedulers.computation())
                        .observeOn(rx.schedulers.Schedulers.computation())
                        .compose(fragment.bindUntilEvent(com.trello.rxlifecycle.FragmentEvent.CREATE_VIEW))
                        .subscribe(new rx.functions.Action1<Balance>()
                        {
                            @Override
                            public void call(Balance item)
                            {
                                synchronized ("LOCK")
                                {
                                    ArrayList<Balance> sortedBalances =
                                            new ArrayList<>(allBalances);
                                    sortedBalances.add(item);

                                    // Two Calendar instances are reused for every comparison. This
                                    // is safe only because the sort runs in one thread inside the
                                    // monitor.
                                    final Calendar dateL = Calendar.getInstance();
                                    final Calendar dateR = Calendar.getInstance();

                                    Collections.sort(sortedBalances, new Comparator() {
                                        @Override
                                        public int compare(Object o1, Object o2) {
                                            dateL.setTime(((Balance) o1).getDate());
                                            dateR.setTime(((Balance) o2).getDate());

                                            // For this fragment each date is cut back to the first
                                            // of its month at midnight, in the default time zone.
                                            // So 3 March and 20 March compare as equal, and an
                                            // expense in February sorts after both.
                                            if(fragment instanceof DailyExpensesFragment) {
                                                dateL.set(Calendar.DAY_OF_MONTH,
                                                        dateL.getMinimum(Calendar.DAY_OF_MONTH));
                                                dateL.set(Calendar.HOUR_OF_DAY,
                                                        dateL.getMinimum(Calendar.HOUR_OF_DAY));
                                                dateL.set(Calendar.MINUTE,
                                                        dateL.getMinimum(Calendar.MINUTE));
                                                dateL.set(Calendar.SECOND,
                                                        dateL.getMinimum(Calendar.SECOND));
                                                dateL.set(Calendar.MILLISECOND,
                                                        dateL.getMinimum(Calendar.MILLISECOND));

                                                dateR.set(Calendar.DAY_OF_MONTH,
                                                        dateR.getMinimum(Calendar.DAY_OF_MONTH));
                                                dateR.set(Calendar.HOUR_OF_DAY,
                                                        dateR.getMinimum(Calendar.HOUR_OF_DAY));
                                                dateR.set(Calendar.MINUTE,
                                                        dateR.getMinimum(Calendar.MINUTE));
                                                dateR.set(Calendar.SECOND,
                                                        dateR.getMinimum(Calendar.SECOND));
                                                dateR.set(Calendar.MILLISECOND,
                                                        dateR.getMinimum(Calendar.MILLISECOND));
                                            }
                                            else if(fragment instanceof YearlyExpensesFragment) {
                                                dateL.set(Calendar.MONTH,
                                                        dateL.getMinimum(Calendar.MONTH));
                                                dateL.set(Calendar.DAY_OF_MONTH,
                                                        dateL.getMinimum(Calendar.DAY_OF_MONTH));
                                                dateL.set(Calendar.HOUR_OF_DAY,
                                                        dateL.getMinimum(Calendar.HOUR_OF_DAY));
                                                dateL.set(Calendar.MINUTE,
                                                        dateL.getMinimum(Calendar.MINUTE));
                                                dateL.set(Calendar.SECOND,
                                                        dateL.getMinimum(Calendar.SECOND));
                                                dateL.set(Calendar.MILLISECOND,
                                                        dateL.getMinimum(Calendar.MILLISECOND));

                                                dateR.set(Calendar.MONTH,
                                                        dateR.getMinimum(Calendar.MONTH));
                                                dateR.set(Calendar.DAY_OF_MONTH,
                                                        dateR.getMinimum(Calendar.DAY_OF_MONTH));
                                                dateR.set(Calendar.HOUR_OF_DAY,
                                                        dateR.getMinimum(Calendar.HOUR_OF_DAY));
                                                dateR.set(Calendar.MINUTE,
                                                        dateR.getMinimum(Calendar.MINUTE));
                                                dateR.set(Calendar.SECOND,
                                                        dateR.getMinimum(Calendar.SECOND));
                                                dateR.set(Calendar.MILLISECOND,
                                                        dateR.getMinimum(Calendar.MILLISECOND));
                                            }
                                            else{
                                                // Any other fragment makes the sort throw, and the
                                                // balance is never inserted.
                                                throw new RuntimeException();
                                            }

                                            // A later period sorts first: when o1's period is
                                            // earlier, o1 goes after o2.
                                            if(dateL.compareTo(dateR) < 0){
                                                return 1;
                                            }else if(dateL.compareTo(dateR) == 0){
                                                return -((Double) Math.abs(((Balance)o1).getExpense())).
                                                        compareTo((Math.abs(((Balance)o2).getExpense())));
                                            } else if(dateL.compareTo(dateR) > 0){
                                                return -1;
                                            }else {
                                                // compareTo always gives a negative, zero or
                                                // positive result, so this branch is not reached.
                                                throw new RuntimeException();
                                            }
                                        }
                                    });
                                    allBalances = sortedBalances;

                                    applyFilter();
                                }
                            }
                        });
            }
        }
    }

    /**
     * The position indexes the filtered list, not allBalances.
     */
    public Balance getItem(int position){
        return shownBalances.get(position);
    }

    /**
     * Inserts one balance and keeps allBalances ordered by savings plus expense, largest first.
     * For example, savings 100 with expense -30 gives 70, which sorts ahead of savings 50 with
     * expense 0.
     */
    public void addBalanceByTotal(Balance item) {
        synchronized ("LOCK") {
            if (!allBalances.contains(item)) {
                rx.Observable.just(item)
                        .subscribeOn(rx.schedulers.Schedulers.computation())
                        .observeOn(rx.schedulers.Schedulers.computation())
                        .compose(fragment.bindUntilEvent(com.trello.rxlifecycle.FragmentEvent.CREATE_VIEW))
                        .subscribe(new rx.functions.Action1<Balance>()
                        {
                            @Override
                            public void call(Balance item)
                            {
                                synchronized ("LOCK") {
                                    ArrayList<Balance> sortedBalances =
                                            new ArrayList<>(allBalances);
                                    sortedBalances.add(item);
                                    Collections.sort(sortedBalances, new Comparator() {
                                        @Override
                                        public int compare(Object o1, Object o2) {
                                            // Both terms are built from their String forms, so an
                                            // expense such as 0.1 adds as 0.1 exactly before the
                                            // sum is turned back into a double for comparison.
                                            return -((Double) new BigDecimal(String.valueOf(((Balance) o1).getSavings()))
                                                    .add(new BigDecimal(String.valueOf(((Balance) o1).getExpense()))).doubleValue())
                                                    .compareTo(
                                                            new BigDecimal(String.valueOf(((Balance) o2).getSavings()))
                                                                    .add(new BigDecimal(String.valueOf(((Balance) o2).getExpense()))).doubleValue());
                                        }
                                    });
                                    allBalances = sortedBalances;

                                    applyFilter();
                                }
                            }
                        });
            }
        }
    }

    /**
     * Inserts one balance and keeps allBalances ordered by period, newest first, then by
     * savings-plus-expense total, largest first. Only IncomeDateFragment and
     * IncomesByMonthFragment are accepted.
     */
    public void addBalanceByDateAndTotal(Balance item) {
        synchronized ("LOCK") {
            if (!allBalances.contains(item)) {
                rx.Observable.just(item)
                        .subscribeOn(rx.schedulers.Schedulers.computation())
                        .observeOn(rx.schedulers.Schedulers.computation())
                        .compose(fragment.bindUntilEvent(com.trello.rxlifecycle.FragmentEvent.CREATE_VIEW))
                        .subscribe(new rx.functions.Action1<Balance>()
                        {
                            @Override
                            public void call(Balance item)
                            {
                                synchronized ("LOCK") {
                                    ArrayList<Balance> sortedBalances =
                                            new ArrayList<>(allBalances);
                                    sortedBalances.add(item);

                                    final Calendar dateL = Calendar.getInstance();
                                    final Calendar dateR = Calendar.getInstance();

                                    Collections.sort(sortedBalances, new Comparator() {
                                        @Override
                                        public int compare(Object o1, Object o2) {
                                            dateL.setTime(((Balance) o1).getDate());
                                            dateR.setTime(((Balance) o2).getDate());

                                            // IncomeDateFragment groups by calendar month: day,
                                            // hour, minute, second and millisecond are reset to
                                            // their minimums.
                                            if(fragment instanceof IncomeDateFragment){
                                                dateL.set(Calendar.DAY_OF_MONTH,
                                                        dateL.getMinimum(Calendar.DAY_OF_MONTH));
                                                dateL.set(Calendar.HOUR_OF_DAY,
                                                        dateL.getMinimum(Calendar.HOUR_OF_DAY));
                                                dateL.set(Calendar.MINUTE,
                                                        dateL.getMinimum(Calendar.MINUTE));
                                                dateL.set(Calendar.SECOND,
                                                        dateL.getMinimum(Calendar.SECOND));
                                                dateL.set(Calendar.MILLISECOND,
                                                        dateL.getMinimum(Calendar.MILLISECOND));

                                                dateR.set(Calendar.DAY_OF_MONTH,
                                                        dateR.getMinimum(Calendar.DAY_OF_MONTH));
                                                dateR.set(Calendar.HOUR_OF_DAY,
                                                        dateR.getMinimum(Calendar.HOUR_OF_DAY));
                                                dateR.set(Calendar.MINUTE,
                                                        dateR.getMinimum(Calendar.MINUTE));
                                                dateR.set(Calendar.SECOND,
                                                        dateR.getMinimum(Calendar.SECOND));
                                                dateR.set(Calendar.MILLISECOND,
                                                        dateR.getMinimum(Calendar.MILLISECOND));
                                            }
                                            else if(fragment instanceof IncomesByMonthFragment){
                                                dateL.set(Calendar.MONTH,
                                                        dateL.getMinimum(Calendar.MONTH));
                                                dateL.set(Calendar.DAY_OF_MONTH,
                                                        dateL.getMinimum(Calendar.DAY_OF_MONTH));
                                                dateL.set(Calendar.HOUR_OF_DAY,
                                                        dateL.getMinimum(Calendar.HOUR_OF_DAY));
                                                dateL.set(Calendar.MINUTE,
                                                        dateL.getMinimum(Calendar.MINUTE));
                                                dateL.set(Calendar.SECOND,
                                                        dateL.getMinimum(Calendar.SECOND));
                                                dateL.set(Calendar.MILLISECOND,
                                                        dateL.getMinimum(Calendar.MILLISECOND));

                                                dateR.set(Calendar.MONTH,
                                                        dateR.getMinimum(Calendar.MONTH));
                                                dateR.set(Calendar.DAY_OF_MONTH,
                                                        dateR.getMinimum(Calendar.DAY_OF_MONTH));
                                                dateR.set(Calendar.HOUR_OF_DAY,
                                                        dateR.getMinimum(Calendar.HOUR_OF_DAY));
                                                dateR.set(Calendar.MINUTE,
                                                        dateR.getMinimum(Calendar.MINUTE));
                                                dateR.set(Calendar.SECOND,
                                                        dateR.getMinimum(Calendar.SECOND));
                                                dateR.set(Calendar.MILLISECOND,
                                                        dateR.getMinimum(Calendar.MILLISECOND));
                                            }
                                            else{
                                                throw new RuntimeException();
                                            }

                                            if(dateL.compareTo(dateR) < 0){
                                                return 1;
                                            }else if(dateL.compareTo(dateR) == 0){
                                                return -((Double) new BigDecimal(String.valueOf(((Balance) o1).getSavings()))
                                                        .add(new BigDecimal(String.valueOf(((Balance) o1).getExpense()))).doubleValue())
                                                        .compareTo(
                                                                new BigDecimal(String.valueOf(((Balance) o2).getSavings()))
                                                                        .add(new BigDecimal(String.valueOf(((Balance) o2).getExpense()))).doubleValue());
                                            } else if(dateL.compareTo(dateR) > 0){
                                                return -1;
                                            }else {
                                                throw new RuntimeException();
                                            }
                                        }
                                    });
                                    allBalances = sortedBalances;

                                    applyFilter();
                                }
                            }
                        });
            }
        }
    }

    /**
     * Drops the extras of every balance before forgetting it, then empties the list. The stored
     * filter text survives, so it applies again to balances added later.
     */
    public void clear(){
        synchronized ("LOCK") {
            for(Balance item : allBalances){
                item.clearExtras();
            }
            allBalances.clear();
        }
        // With allBalances empty, applyFilter takes its show-all branch. shownBalances becomes
        // empty, and the debounced refresh removes every row.
        applyFilter();
    }
}

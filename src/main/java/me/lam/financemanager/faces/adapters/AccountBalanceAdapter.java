/*
 * Binds balance rows under sticky headers, with one header per day, per month, per year or for all
 * time, chosen by which fragment hosts the adapter. Rows show values already prepared on each
 * Balance through getExtra, keyed by the id of the TextView that shows them. getHeaderId and
 * bindHeader truncate a balance's date the same way, so every item of a period gets one header id
 * and one header title. bindHeader then queries every balance of that period off the main thread
 * and totals it per currency. It merges the totals into the inherited labels store at that
 * position and calls notifyDataSetChanged, so the header note is rebound with the new text.
 */
package me.lam.financemanager.faces.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.trello.rxlifecycle.FragmentEvent;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import me.lam.financemanager.R;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.daos.BalanceDao;
import me.lam.financemanager.faces.FormattedAmount;
import me.lam.financemanager.fragments.BaseFragment;
import me.lam.financemanager.fragments.IncomeDateFragment;
import me.lam.financemanager.fragments.IncomesByMonthFragment;
import me.lam.financemanager.fragments.IncomesListFragment;
import me.lam.financemanager.fragments.IncomeTagsFragment;
import me.lam.financemanager.utils.DatabaseManager;

public class AccountBalanceAdapter extends BalanceAdapter<RecyclerView.ViewHolder> implements StickyRecyclerHeadersAdapter {
    /**
     * Each of the five text views is looked up once per inflated view, so binding does no view
     * lookups.
     */
    static final class BalanceViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView note;
        public final TextView detail;
        public final TextView amount;
        public final TextView total;

        public BalanceViewHolder(View view) {
            super(view);
            title = ButterKnife.findById(view, R.id.text_1);
            note = ButterKnife.findById(view, R.id.text_2);
            detail = ButterKnife.findById(view, R.id.text_3);
            amount = ButterKnife.findById(view, R.id.text_4);
            total = ButterKnife.findById(view, R.id.text_5);

        }
    }

    /**
     * The fragment kept by the base class decides grouping, titles and query bounds in every
     * method below through instanceof checks.
     */
    public AccountBalanceAdapter(BaseFragment fragment) {
        super(fragment);
    }

    /**
     * Headers reuse BalanceViewHolder on the list_header layout, and bindHeader sets only title
     * and note on them.
     */
    public BalanceViewHolder createHeaderViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header, parent, false);
        return new BalanceViewHolder(itemView);
    }

    /**
     * Every branch sets the visibility of note, detail and total because holders are recycled: a
     * view hidden for a deposit row would otherwise stay hidden when the holder is reused for a
     * tagged row. Title and amount are set in all branches.
     */
    public void bindBalance(BalanceViewHolder holder, int position) {
        Balance balance = getItem(position);

        // A null tag group means one of four untagged kinds. Deposits and transfers show just
        // title and amount, while both savings-and-expense kinds add detail and total.
        if (balance.getTagGroupId() == null) {
            if (balance.isDeposit()) {
                holder.title.setText(balance.getExtra(holder.title.getId()).toString());
                holder.note.setVisibility(View.GONE);
                holder.detail.setVisibility(View.GONE);
                holder.amount.setText((FormattedAmount) balance.getExtra(holder.amount.getId()));
                holder.total.setVisibility(View.GONE);
            } else if (balance.isAccountedSavingsAndExpense()) {
                holder.title.setText(balance.getExtra(holder.title.getId()).toString());
                holder.note.setVisibility(View.GONE);
                holder.detail.setText(balance.getExtra(holder.detail.getId()).toString());
                holder.detail.setVisibility(View.VISIBLE);
                holder.amount.setText((FormattedAmount) balance.getExtra(holder.amount.getId()));
                holder.total.setText(balance.getExtra(holder.total.getId()).toString());
                holder.total.setVisibility(View.VISIBLE);
            } else if (balance.isTransfer()) {
                holder.title.setText(balance.getExtra(holder.title.getId()).toString());
                holder.note.setVisibility(View.GONE);
                holder.detail.setVisibility(View.GONE);
                holder.amount.setText((FormattedAmount) balance.getExtra(holder.amount.getId()));
                holder.total.setVisibility(View.GONE);
            } else if (balance.isUntaggedSavingsAndExpense()) {
                holder.title.setText(balance.getExtra(holder.title.getId()).toString());
                holder.note.setVisibility(View.GONE);
                holder.detail.setText(balance.getExtra(holder.detail.getId()).toString());
                holder.detail.setVisibility(View.VISIBLE);
                holder.amount.setText((FormattedAmount) balance.getExtra(holder.amount.getId()));
                holder.total.setText(balance.getExtra(holder.total.getId()).toString());
                holder.total.setVisibility(View.VISIBLE);
            } else {
                // A balance that is none of the four kinds stops the bind with an exception
                // instead of showing a partly filled row.
                throw new RuntimeException();
            }
        } else {
            holder.title.setText(balance.getExtra(holder.title.getId()).toString());

            // The note line appears only in IncomeTagsFragment and only when the balance has a
            // note. Its text is the prepared extra, not getNote itself.
            if (fragment instanceof IncomeTagsFragment && !TextUtils.isEmpty(balance.getNote())) {
                holder.note.setText(balance.getExtra(holder.note.getId()).toString());
                holder.note.setVisibility(View.VISIBLE);
            } else {
                holder.note.setVisibility(View.GONE);
            }

            holder.detail.setText(balance.getExtra(holder.detail.getId()).toString());
            holder.detail.setVisibility(View.VISIBLE);
            holder.amount.setText((FormattedAmount) balance.getExtra(holder.amount.getId()));
            holder.total.setText(balance.getExtra(holder.total.getId()).toString());
            holder.total.setVisibility(View.VISIBLE);
        }
    }

    public BalanceViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_14, parent, false);
        return new BalanceViewHolder(itemView);
    }

    /**
     * The same four fragment types are handled here, in bindHeader and in the period query, so
     * changing one grouping means changing all three in step.
     */
    @Override
    public long getHeaderId(int position) {
        // Items of the same period share one header id; -1 for positions past the end.
        long headerId = -1L;

        if (position < getItemCount()) {
            Balance balance = getItem(position);

            // Calendar.getInstance uses the default time zone, so period boundaries follow local
            // time.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(balance.getDate());

            // Example: in IncomeDateFragment a balance on the 17th at 14:30 moves to the 1st at
            // 00:00:00.000 of its month, so every balance of that month yields the same
            // millisecond value. IncomeTagsFragment keeps the day, which gives one header per day.
            if (fragment instanceof IncomeTagsFragment) {
                calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
                calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
                calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));
            } else if (fragment instanceof IncomeDateFragment) {
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getMinimum(Calendar.DAY_OF_MONTH));
                calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
                calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
                calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));
            } else if (fragment instanceof IncomesByMonthFragment) {
                // getMinimum(MONTH) is January and getMinimum(DAY_OF_MONTH) is 1, so this branch
                // lands on the first instant of the year, giving one header per year.
                calendar.set(Calendar.MONTH, calendar.getMinimum(Calendar.MONTH));
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getMinimum(Calendar.DAY_OF_MONTH));
                calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
                calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
                calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));
            } else if (fragment instanceof IncomesListFragment) {
                // Every item gets header id 0, so the whole list sits under one header.
                calendar.setTimeInMillis(0);
            } else {
                // Any other host fragment type ends in an exception here, as it does in bindHeader
                // and in the query.
                throw new RuntimeException();
            }

            headerId = calendar.getTimeInMillis();
        }

        return headerId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return createHeaderViewHolder(parent);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * The casts in both bind callbacks hold because both create methods return a
     * BalanceViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindBalance((BalanceViewHolder) holder, position);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHeader((BalanceViewHolder) holder, position);
    }

    /**
     * Sets the title at once and shows whatever label is already stored for this position, then
     * starts the asynchronous total. The note shows the total only on a later bind, after the
     * result has been merged into labels.
     */
    public void bindHeader(final BalanceViewHolder holder, final int position) {
        final Balance balance = getItem(position);
        final Calendar calendar = Calendar.getInstance();
        // This calendar only feeds the title. The IncomesListFragment branch does not read it.
        calendar.setTime(balance.getDate());

        if (fragment instanceof IncomeTagsFragment) {
            // The day header passes the balance's own date to the fragment's formatRelativeDate.
            // The time part is not truncated here.
            holder.title.setText(fragment.formatRelativeDate(calendar.getTimeInMillis()));
        } else if (fragment instanceof IncomeDateFragment) {
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getMinimum(Calendar.DAY_OF_MONTH));
            calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));

            // FORMAT_NO_MONTH_DAY leaves month and year, matching the month grouping.
            holder.title.setText(DateUtils.formatDateTime(fragment.getContext(), calendar.getTimeInMillis(), DateUtils.FORMAT_NO_MONTH_DAY));
        } else if (fragment instanceof IncomesByMonthFragment) {
            calendar.set(Calendar.MONTH, calendar.getMinimum(Calendar.MONTH));
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getMinimum(Calendar.DAY_OF_MONTH));
            calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));

            Time time = new Time();
            time.set(calendar.getTimeInMillis());
            // %Y gives the year with century of the truncated calendar.
            holder.title.setText(time.format("%Y"));
        } else if (fragment instanceof IncomesListFragment) {
            holder.title.setText(R.string.lifetime);
        } else {
            throw new RuntimeException();
        }

        // This text stays as it was until the result callback below stores a new label and
        // rebinds.
        holder.note.setText(labels.get(position));

        // Sum the balances of the header's period per currency and merge the totals into the header label.
        DatabaseManager.queryFromFragment(fragment, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, List<Balance>>() {
            @Override
            public List<Balance> apply(BalanceDao dao) {
                // Fresh calendars are built from the date instead of reusing the title's calendar,
                // which the month and year branches have already truncated.
                Calendar periodStart = Calendar.getInstance();
                periodStart.setTime(balance.getDate());
                Calendar periodEnd = Calendar.getInstance();
                periodEnd.setTime(balance.getDate());

                // periodStart gets the same truncation as getHeaderId; periodEnd gets each field's
                // maximum instead. Both feed the Date conditions of the query.
                if (fragment instanceof IncomeTagsFragment) {
                    periodStart.set(Calendar.HOUR_OF_DAY, periodStart.getMinimum(Calendar.HOUR_OF_DAY));
                    periodStart.set(Calendar.MINUTE, periodStart.getMinimum(Calendar.MINUTE));
                    periodStart.set(Calendar.SECOND, periodStart.getMinimum(Calendar.SECOND));
                    periodStart.set(Calendar.MILLISECOND, periodStart.getMinimum(Calendar.MILLISECOND));
                    periodEnd.set(Calendar.HOUR_OF_DAY, periodEnd.getMaximum(Calendar.HOUR_OF_DAY));
                    periodEnd.set(Calendar.MINUTE, periodEnd.getMaximum(Calendar.MINUTE));
                    periodEnd.set(Calendar.SECOND, periodEnd.getMaximum(Calendar.SECOND));
                    periodEnd.set(Calendar.MILLISECOND, periodEnd.getMaximum(Calendar.MILLISECOND));
                } else if (fragment instanceof IncomeDateFragment) {
                    periodStart.set(Calendar.DAY_OF_MONTH, periodStart.getMinimum(Calendar.DAY_OF_MONTH));
                    periodStart.set(Calendar.HOUR_OF_DAY, periodStart.getMinimum(Calendar.HOUR_OF_DAY));
                    periodStart.set(Calendar.MINUTE, periodStart.getMinimum(Calendar.MINUTE));
                    periodStart.set(Calendar.SECOND, periodStart.getMinimum(Calendar.SECOND));
                    periodStart.set(Calendar.MILLISECOND, periodStart.getMinimum(Calendar.MILLISECOND));
                    // getActualMaximum gives this month's real length, for example 30. getMaximum
                    // would give 31, and day 31 in a 30-day month rolls the lenient calendar over
                    // to the next month's 1st.
                    periodEnd.set(Calendar.DAY_OF_MONTH, periodEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
                    periodEnd.set(Calendar.HOUR_OF_DAY, periodEnd.getMaximum(Calendar.HOUR_OF_DAY));
                    periodEnd.set(Calendar.MINUTE, periodEnd.getMaximum(Calendar.MINUTE));
                    periodEnd.set(Calendar.SECOND, periodEnd.getMaximum(Calendar.SECOND));
                    periodEnd.set(Calendar.MILLISECOND, periodEnd.getMaximum(Calendar.MILLISECOND));
                } else if (fragment instanceof IncomesByMonthFragment) {
                    periodStart.set(Calendar.MONTH, periodStart.getMinimum(Calendar.MONTH));
                    periodStart.set(Calendar.DAY_OF_MONTH, periodStart.getMinimum(Calendar.DAY_OF_MONTH));
                    periodStart.set(Calendar.HOUR_OF_DAY, periodStart.getMinimum(Calendar.HOUR_OF_DAY));
                    periodStart.set(Calendar.MINUTE, periodStart.getMinimum(Calendar.MINUTE));
                    periodStart.set(Calendar.SECOND, periodStart.getMinimum(Calendar.SECOND));
                    periodStart.set(Calendar.MILLISECOND, periodStart.getMinimum(Calendar.MILLISECOND));
                    // MONTH is set to December before DAY_OF_MONTH, so the fixed maximum of 31 is
                    // valid and the end is 23:59:59.999 on the last day of the year.
                    periodEnd.set(Calendar.MONTH, periodEnd.getMaximum(Calendar.MONTH));
                    periodEnd.set(Calendar.DAY_OF_MONTH, periodEnd.getMaximum(Calendar.DAY_OF_MONTH));
                    periodEnd.set(Calendar.HOUR_OF_DAY, periodEnd.getMaximum(Calendar.HOUR_OF_DAY));
                    periodEnd.set(Calendar.MINUTE, periodEnd.getMaximum(Calendar.MINUTE));
                    periodEnd.set(Calendar.SECOND, periodEnd.getMaximum(Calendar.SECOND));
                    periodEnd.set(Calendar.MILLISECOND, periodEnd.getMaximum(Calendar.MILLISECOND));
                } else if (fragment instanceof IncomesListFragment) {
                    periodStart.setTimeInMillis(0);
                    // Start 0 and end Long.MAX_VALUE let the date conditions match every balance
                    // dated from the epoch onward.
                    periodEnd.setTimeInMillis(Long.MAX_VALUE);
                } else {
                    throw new RuntimeException();
                }

                // Both date bounds are inclusive (ge and le). A balance must also match at least
                // one of the five DAO conditions joined by or.
                return dao.queryBuilder().where(BalanceDao.Properties.Date.ge(periodStart.getTime()),
                        BalanceDao.Properties.Date.le(periodEnd.getTime()),
                        dao.queryBuilder().or(dao.queryTaggedSavingsAndExpense(),
                                dao.queryDeposits(),
                                dao.queryAccountedSavingsAndExpense(),
                                dao.queryTransfers(),
                                dao.queryUntaggedSavingsAndExpense())).list();
            }
        }, new DatabaseManager.ResultCallback<List<Balance>>() {
            @Override
            public void onResult(List<Balance> result) {
                // A null result leaves the label unchanged.
                if (result != null) {
                    // Grouping by currency code runs on the computation scheduler, and each group
                    // reaches the main thread as one formatted entry. bindUntilEvent ends both
                    // subscriptions at the fragment's CREATE_VIEW event.
                    rx.Observable.from(result).subscribeOn(rx.schedulers.Schedulers.computation())
                            .observeOn(rx.schedulers.Schedulers.computation())
                            .groupBy(new rx.functions.Func1<Balance, String>() {
                                @Override
                                public String call(Balance balance) {
                                    return balance.getCurrencyCode();
                                }
                            })
                            .compose(fragment.bindUntilEvent(FragmentEvent.CREATE_VIEW))
                            .subscribe(new rx.functions.Action1<rx.observables.GroupedObservable<String, Balance>>() {
                                @Override
                                public void call(rx.observables.GroupedObservable<String, Balance> balanceGroupedObservable) {
                                    balanceGroupedObservable.toList()
                                            .concatMap(new rx.functions.Func1<List<Balance>, rx.Observable<Balance>>() {
                                                @Override
                                                public rx.Observable<Balance> call(List<Balance> balances) {
                                                    // Sums through BigDecimal built from String.valueOf
                                                    // rather than adding doubles: 0.1 plus 0.2 gives 0.3
                                                    // this way, against 0.30000000000000004 with plain
                                                    // double addition. The currency code comes from the
                                                    // first balance of the group, which shares the
                                                    // group's key.
                                                    final Balance balance = new Balance();
                                                    BigDecimal savings = new BigDecimal("0");
                                                    BigDecimal expense = new BigDecimal("0");
                                                    for (Balance groupBalance : balances) {
                                                        savings = savings.add(new BigDecimal(String.valueOf(groupBalance.getSavings())));
                                                        expense = expense.add(new BigDecimal(String.valueOf(groupBalance.getExpense())));

                                                        if (TextUtils.isEmpty(balance.getCurrencyCode())) {
                                                            balance.setCurrencyCode(groupBalance.getCurrencyCode());
                                                        }
                                                    }

                                                    balance.setSavings(savings.doubleValue());
                                                    balance.setExpense(expense.doubleValue());

                                                    return rx.Observable.just(balance);
                                                }
                                            })
                                            .filter(new rx.functions.Func1<Balance, Boolean>() {
                                                // A currency whose savings plus expense nets to
                                                // exactly zero produces no entry.
                                                @Override
                                                public Boolean call(Balance balance) {
                                                    return new BigDecimal(String.valueOf(balance.getSavings())).add(new BigDecimal(String.valueOf(balance.getExpense()))).doubleValue() != 0;
                                                }
                                            })
                                            .map(new rx.functions.Func1<Balance, String>() {
                                                // Example: a net of -1234.5 in USD becomes
                                                // "USD-1,234.50 ". The next map drops the grouping
                                                // comma, giving "USD-1234.50 ", the comma-free form
                                                // the merge compares against.
                                                @Override
                                                public String call(Balance balance) {
                                                    return balance.getCurrencyCode() + String.format(Locale.ENGLISH, "%,.2f", new BigDecimal(String.valueOf(balance.getSavings())).add(new BigDecimal(String.valueOf(balance.getExpense()))).doubleValue()) + " ";
                                                }
                                            })
                                            .map(new rx.functions.Func1<String, String>() {
                                                @Override
                                                public String call(String s) {
                                                    return s.replace(",", "");
                                                }
                                            })
                                            .compose(fragment.bindUntilEvent(FragmentEvent.CREATE_VIEW))
                                            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                                            .subscribe(new rx.functions.Action1<String>() {
                                                @Override
                                                public void call(String totalString) {

                                                    // Runs on the main thread, once per currency of the
                                                    // period, and each call merges into the label that
                                                    // the previous call stored.
                                                    String oldTotal = labels.get(position);
                                                    StringBuilder total = new StringBuilder();

                                                    // Turn "-USD12.00" entries back into "USD-12.00" so they can be parsed.
                                                    if (!TextUtils.isEmpty(oldTotal)) {
                                                        // String.split drops trailing empty strings, so the
                                                        // label's final space leaves no empty entry.
                                                        // substring(1, 4) takes the three-letter code that
                                                        // follows the minus sign.
                                                        List<String> totals = Arrays.asList(oldTotal.replace(",", "").split(" "));
                                                        for (String item : totals) {
                                                            if (item.startsWith("-")) {
                                                                item = item.substring(1, 4) + "-" + item.substring(4, item.length());
                                                            }
                                                            total.append(item).append(" ");
                                                        }
                                                    }

                                                    // With no old label nothing is normalised, so
                                                    // oldTotal keeps its earlier value, minus any
                                                    // commas.
                                                    if (total.length() == 0) {
                                                        if (!TextUtils.isEmpty(oldTotal)) {
                                                            oldTotal = oldTotal.replace(",", "");
                                                        }
                                                    } else {
                                                        oldTotal = total.toString();
                                                    }

                                                    // If the normalised label already contains this
                                                    // exact entry, nothing is stored or notified.
                                                    // Because notifyDataSetChanged rebinds the header
                                                    // and bindHeader queries again, this check is what
                                                    // lets an unchanged result end the cycle.
                                                    if (TextUtils.isEmpty(oldTotal) || !oldTotal.contains(totalString)) {
                                                        if (TextUtils.isEmpty(oldTotal)) {
                                                            total = new StringBuilder(totalString);
                                                        } else {
                                                            // Replace the amount of this currency, or append a new entry.
                                                            String prefix = totalString.substring(0, 3);
                                                            // Example: old "USD1234.50 EUR5.00 " and new
                                                            // "USD-20.00 " give oldEntry "USD1234.50", which
                                                            // becomes "USD-20.00 EUR5.00 ". Every entry is a
                                                            // three-letter code followed directly by its amount.
                                                            if (oldTotal.contains(prefix)) {
                                                                String rest = oldTotal.substring(oldTotal.indexOf(prefix));
                                                                String oldEntry = rest.substring(0, rest.indexOf(" "));
                                                                String newAmount = totalString.substring(3, totalString.length()).trim();
                                                                total = new StringBuilder(oldTotal.replace(oldEntry.trim(), prefix + newAmount));
                                                            } else {
                                                                // A currency not yet in the label is appended.
                                                                // totalString already ends with the separating
                                                                // space.
                                                                total = new StringBuilder(oldTotal + totalString);
                                                            }
                                                        }

                                                        // Largest amount first.
                                                        List<String> totals = Arrays.asList(total.toString().replace(",", "").split(" "));
                                                        // The comparator parses the amount after the
                                                        // three-letter code and negates compareTo, so
                                                        // "EUR5.00" sorts before "USD-20.00".
                                                        Collections.sort(totals, new Comparator<String>() {
                                                            @Override
                                                            public int compare(String lhs, String rhs) {
                                                                double left = Double.valueOf(lhs.substring(3, lhs.length()));
                                                                double right = Double.valueOf(rhs.substring(3, rhs.length()));
                                                                return -Double.valueOf(left).compareTo(right);
                                                            }
                                                        });
                                                        // Rebuilds the label in display form: grouping
                                                        // commas come back and a negative amount moves its
                                                        // sign before the code, so "USD-1234.50" becomes
                                                        // "-USD1,234.50". The start of this callback undoes
                                                        // that shape.
                                                        total = new StringBuilder();
                                                        for (String item : totals) {
                                                            item = item.replace(",", "");
                                                            double amount = Double.parseDouble(item.substring(3, item.length()));
                                                            total.append(amount < 0 ? "-" + item.substring(0, 3) + String.format(Locale.ENGLISH, "%,.2f", Math.abs(amount)) : item.substring(0, 3) + String.format(Locale.ENGLISH, "%,.2f", Math.abs(amount))).append(" ");
                                                        }

                                                        // Storing the label and notifying rebinds the
                                                        // headers, which shows the new note and queries
                                                        // again for each bound header.
                                                        labels.put(position, total.toString());
                                                        notifyDataSetChanged();
                                                    }
                                                }
                                            });
                                }
                            });
                }
            }
        });


    }

    /**
     * Returns the stored currency-total label for the position, the same text the header note
     * shows.
     */
    public String getSectionTitle(int position) {
        return labels.get(position);
    }

}

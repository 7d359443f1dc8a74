/*
 * Binds balance rows and sticky section headers for a RecyclerView whose grouping period depends
 * on the type of the hosting fragment. getHeaderId maps each row to the start of its period, so
 * rows in one period share a header. bindHeaderView writes the period title and then queries the
 * database for that period's balances. It sums the absolute expenses per currency on the
 * computation scheduler and merges each currency total into a per-position summary string kept in
 * labels. Each merge that changes a summary calls notifyDataSetChanged, so the header is rebound
 * with the newer text, while item rows only read values already attached to each Balance as extras
 * keyed by view id.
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
import me.lam.financemanager.fragments.AllExpensesFragment;
import me.lam.financemanager.fragments.BaseFragment;
import me.lam.financemanager.fragments.DailyExpensesFragment;
import me.lam.financemanager.fragments.ExpenseListFragment;
import me.lam.financemanager.fragments.YearlyExpensesFragment;
import me.lam.financemanager.utils.DatabaseManager;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.observables.GroupedObservable;
import rx.schedulers.Schedulers;

public class BalanceListAdapter extends BalanceAdapter<RecyclerView.ViewHolder> implements StickyRecyclerHeadersAdapter{

	public BalanceListAdapter(BaseFragment baseFragment) {
		super(baseFragment);
	}

	/**
	 * Rows in the same period get the same id, and positions at or past getItemCount get -1. For
	 * example, in a DailyExpensesFragment a balance dated 14 March 15:30 maps to 1 March 00:00
	 * local time, so every March row shares one header. An ExpenseListFragment truncates to
	 * midnight of the day instead, and a YearlyExpensesFragment to 1 January.
	 */
	@Override
	public long getHeaderId(int position) {
		if(position < getItemCount()){
			Balance balance = getItem(position);
			Calendar c = Calendar.getInstance();
			c.setTime(balance.getDate());
			// Truncate the date to the start of the fragment's grouping period
			if(fragment instanceof ExpenseListFragment){
				c.set(Calendar.HOUR_OF_DAY, c.getMinimum(Calendar.HOUR_OF_DAY));
				c.set(Calendar.MINUTE, c.getMinimum(Calendar.MINUTE));
				c.set(Calendar.SECOND, c.getMinimum(Calendar.SECOND));
				c.set(Calendar.MILLISECOND, c.getMinimum(Calendar.MILLISECOND));
			}else if(fragment instanceof DailyExpensesFragment){
				c.set(Calendar.DAY_OF_MONTH, c.getMinimum(Calendar.DAY_OF_MONTH));
				c.set(Calendar.HOUR_OF_DAY, c.getMinimum(Calendar.HOUR_OF_DAY));
				c.set(Calendar.MINUTE, c.getMinimum(Calendar.MINUTE));
				c.set(Calendar.SECOND, c.getMinimum(Calendar.SECOND));
				c.set(Calendar.MILLISECOND, c.getMinimum(Calendar.MILLISECOND));
			}else if(fragment instanceof YearlyExpensesFragment){
				c.set(Calendar.MONTH, c.getMinimum(Calendar.MONTH));
				c.set(Calendar.DAY_OF_MONTH, c.getMinimum(Calendar.DAY_OF_MONTH));
				c.set(Calendar.HOUR_OF_DAY, c.getMinimum(Calendar.HOUR_OF_DAY));
				c.set(Calendar.MINUTE, c.getMinimum(Calendar.MINUTE));
				c.set(Calendar.SECOND, c.getMinimum(Calendar.SECOND));
				c.set(Calendar.MILLISECOND, c.getMinimum(Calendar.MILLISECOND));
			}else if(fragment instanceof AllExpensesFragment){
				// Epoch zero for every row, so the whole list has a single header.
				c.setTimeInMillis(0);
			}else{
				// Any other host fragment type throws, as bindHeaderView and its query do.
				throw new RuntimeException();
			}
			return c.getTimeInMillis();
		}else{
			return -1;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
		return createHeaderViewHolder(parent);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because both create methods return this adapter's ViewHolder.
		bindItemView((ViewHolder) holder, position);
	}

	/**
	 * The texts come from extras stored on the Balance under each TextView's id rather than from
	 * its raw fields. The detail line appears only in an ExpenseListFragment when the note is
	 * non-empty; otherwise it is set to GONE so a recycled holder never keeps an earlier row's
	 * detail.
	 */
	public void bindItemView(ViewHolder viewHolder, int position){
		final Balance balance = getItem(position);
		viewHolder.label.setText(balance.getExtra(viewHolder.label.getId()).toString());
		if((fragment instanceof ExpenseListFragment) && !TextUtils.isEmpty(balance.getNote())){
			viewHolder.detail.setText(balance.getExtra(viewHolder.detail.getId()).toString());
			viewHolder.detail.setVisibility(View.VISIBLE);
		}else{
			viewHolder.detail.setVisibility(View.GONE);
		}
		// The extra stored under the amount view's id must be a FormattedAmount, or this cast
		// throws ClassCastException.
		viewHolder.amount.setText((FormattedAmount)balance.getExtra(viewHolder.amount.getId()));

	}


	@Override
	public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHeaderView((ViewHolder) holder, position);
	}

	public ViewHolder createHeaderViewHolder(ViewGroup parent){
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header, parent, false);
		return new ViewHolder(v);
	}

	/**
	 * The label gets the period title at once, and the detail first shows whatever summary is
	 * cached for this position; the database query below then refreshes that summary
	 * asynchronously.
	 */
	public void bindHeaderView(ViewHolder holder, final int position){
		final Balance balance = getItem(position);
		Calendar c = Calendar.getInstance();
		c.setTime(balance.getDate());
		if(fragment instanceof ExpenseListFragment){
			holder.label.setText(fragment.formatRelativeDate(c.getTimeInMillis()));
		}else if(fragment instanceof DailyExpensesFragment){
			c.set(Calendar.DAY_OF_MONTH, c.getMinimum(Calendar.DAY_OF_MONTH));
			c.set(Calendar.HOUR_OF_DAY, c.getMinimum(Calendar.HOUR_OF_DAY));
			c.set(Calendar.MINUTE, c.getMinimum(Calendar.MINUTE));
			c.set(Calendar.SECOND, c.getMinimum(Calendar.SECOND));
			c.set(Calendar.MILLISECOND, c.getMinimum(Calendar.MILLISECOND));
			// FORMAT_NO_MONTH_DAY leaves out the day, so the header shows month and year.
			holder.label.setText(DateUtils.formatDateTime(fragment.getContext(), c.getTimeInMillis(), DateUtils.FORMAT_NO_MONTH_DAY));
		}else if(fragment instanceof YearlyExpensesFragment){
			c.set(Calendar.MONTH, c.getMinimum(Calendar.MONTH));
			c.set(Calendar.DAY_OF_MONTH, c.getMinimum(Calendar.DAY_OF_MONTH));
			c.set(Calendar.HOUR_OF_DAY, c.getMinimum(Calendar.HOUR_OF_DAY));
			c.set(Calendar.MINUTE, c.getMinimum(Calendar.MINUTE));
			c.set(Calendar.SECOND, c.getMinimum(Calendar.SECOND));
			c.set(Calendar.MILLISECOND, c.getMinimum(Calendar.MILLISECOND));
			Time time = new Time();
			time.set(c.getTimeInMillis());
			// "%Y" renders the four-digit year of the period start.
			holder.label.setText(time.format("%Y"));
		}else if(fragment instanceof AllExpensesFragment){
			holder.label.setText(R.string.lifetime);
		}else{
			throw new RuntimeException();
		}
		// The cached summary may still be absent on the first bind, before any query has finished.
		holder.detail.setText(labels.get(position));
		// The bounds are rebuilt from the same balance date that produced the header id, so the
		// totals cover exactly the header's period.
		DatabaseManager.queryFromFragment(fragment, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, List<Balance>>() {
			@Override
			public List<Balance> apply(BalanceDao dao) {
				// Lower and upper bounds of the header's period
				Calendar periodStart = Calendar.getInstance();
				periodStart.setTime(balance.getDate());
				Calendar periodEnd = Calendar.getInstance();
				periodEnd.setTime(balance.getDate());
				if(fragment instanceof ExpenseListFragment){
					periodStart.set(Calendar.HOUR_OF_DAY, periodStart.getMinimum(Calendar.HOUR_OF_DAY));
					periodStart.set(Calendar.MINUTE, periodStart.getMinimum(Calendar.MINUTE));
					periodStart.set(Calendar.SECOND, periodStart.getMinimum(Calendar.SECOND));
					periodStart.set(Calendar.MILLISECOND, periodStart.getMinimum(Calendar.MILLISECOND));
					periodEnd.set(Calendar.HOUR_OF_DAY, periodEnd.getMaximum(Calendar.HOUR_OF_DAY));
					periodEnd.set(Calendar.MINUTE, periodEnd.getMaximum(Calendar.MINUTE));
					periodEnd.set(Calendar.SECOND, periodEnd.getMaximum(Calendar.SECOND));
					periodEnd.set(Calendar.MILLISECOND, periodEnd.getMaximum(Calendar.MILLISECOND));
				}else if(fragment instanceof DailyExpensesFragment){
					periodStart.set(Calendar.DAY_OF_MONTH, periodStart.getMinimum(Calendar.DAY_OF_MONTH));
					periodStart.set(Calendar.HOUR_OF_DAY, periodStart.getMinimum(Calendar.HOUR_OF_DAY));
					periodStart.set(Calendar.MINUTE, periodStart.getMinimum(Calendar.MINUTE));
					periodStart.set(Calendar.SECOND, periodStart.getMinimum(Calendar.SECOND));
					periodStart.set(Calendar.MILLISECOND, periodStart.getMinimum(Calendar.MILLISECOND));
					// getActualMaximum gives 28 or 29 for February instead of the calendar-wide
					// maximum of 31.
					periodEnd.set(Calendar.DAY_OF_MONTH, periodEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
					periodEnd.set(Calendar.HOUR_OF_DAY, periodEnd.getMaximum(Calendar.HOUR_OF_DAY));
					periodEnd.set(Calendar.MINUTE, periodEnd.getMaximum(Calendar.MINUTE));
					periodEnd.set(Calendar.SECOND, periodEnd.getMaximum(Calendar.SECOND));
					periodEnd.set(Calendar.MILLISECOND, periodEnd.getMaximum(Calendar.MILLISECOND));
				}else if(fragment instanceof YearlyExpensesFragment){
					periodStart.set(Calendar.MONTH, periodStart.getMinimum(Calendar.MONTH));
					periodStart.set(Calendar.DAY_OF_MONTH, periodStart.getMinimum(Calendar.DAY_OF_MONTH));
					periodStart.set(Calendar.HOUR_OF_DAY, periodStart.getMinimum(Calendar.HOUR_OF_DAY));
					periodStart.set(Calendar.MINUTE, periodStart.getMinimum(Calendar.MINUTE));
					periodStart.set(Calendar.SECOND, periodStart.getMinimum(Calendar.SECOND));
					periodStart.set(Calendar.MILLISECOND, periodStart.getMinimum(Calendar.MILLISECOND));
					periodEnd.set(Calendar.MONTH, periodEnd.getMaximum(Calendar.MONTH));
					// The month is set to December first, so the fixed maximum of 31 is always a
					// valid day, and the end becomes 31 December 23:59:59.999.
					periodEnd.set(Calendar.DAY_OF_MONTH, periodEnd.getMaximum(Calendar.DAY_OF_MONTH));
					periodEnd.set(Calendar.HOUR_OF_DAY, periodEnd.getMaximum(Calendar.HOUR_OF_DAY));
					periodEnd.set(Calendar.MINUTE, periodEnd.getMaximum(Calendar.MINUTE));
					periodEnd.set(Calendar.SECOND, periodEnd.getMaximum(Calendar.SECOND));
					periodEnd.set(Calendar.MILLISECOND, periodEnd.getMaximum(Calendar.MILLISECOND));
				}else if(fragment instanceof AllExpensesFragment){
					periodStart.setTimeInMillis(0);
					// The largest long timestamp serves as an upper bound that every stored date
					// satisfies.
					periodEnd.setTimeInMillis(Long.MAX_VALUE);
				}else{
					throw new RuntimeException();
				}
				// Both date bounds are inclusive, and the third condition is supplied by the DAO.
				return dao.queryBuilder().where(BalanceDao.Properties.Date.ge(periodStart.getTime()),
						BalanceDao.Properties.Date.le(periodEnd.getTime()),
						dao.queryTaggedNonPositiveExpense()).list();
			}
		}, new DatabaseManager.ResultCallback<List<Balance>>() {
			@Override
			public void onResult(List<Balance> balances) {
				// A null result leaves the header showing its cached summary.
				if (balances != null) {
					// Grouping by currency code yields one summary item per currency in the
					// period.
					Observable.from(balances)
							.subscribeOn(Schedulers.computation())
							.observeOn(Schedulers.computation())
							.groupBy(new Func1<Balance, String>() {
								@Override
								public String call(Balance balance) {
									return balance.getCurrencyCode();
								}
							})
							.compose(fragment.<GroupedObservable<String, Balance>>bindUntilEvent(FragmentEvent.CREATE_VIEW))
							.subscribe(new Action1<GroupedObservable<String, Balance>>() {
								@Override
								public void call(GroupedObservable<String, Balance> groupedObservable) {
									groupedObservable.toList().concatMap(new Func1<List<Balance>, Observable<Balance>>() {
										@Override
										public Observable<Balance> call(List<Balance> balances) {
											// Sum the absolute amounts of one currency
											Balance sum = new Balance();
											// Summing BigDecimals built from each value's string
											// form avoids binary rounding drift; for example, 0.1
											// plus 0.2 gives exactly 0.3 before the final
											// conversion back to double.
											BigDecimal total = new BigDecimal("0");
											for(Balance groupBalance : balances){
												total = total.add(new BigDecimal(String.valueOf(Math.abs(groupBalance.getExpense()))));
												// The sum takes its currency from the first element,
												// and every element of the group shares that code.
												if(TextUtils.isEmpty(sum.getCurrencyCode()))
													sum.setCurrencyCode(groupBalance.getCurrencyCode());
											}
											sum.setExpense(total.doubleValue());
											return Observable.just(sum);
										}
									}).filter(new Func1<Balance, Boolean>() {
										@Override
										public Boolean call(Balance sum) {
											// A zero total is dropped, so a currency whose amounts
											// all add to nothing gets no summary item.
											return sum.getExpense() != 0;
										}
									}).map(new Func1<Balance, String>() {
										@Override
										public String call(Balance sum) {
											// Produces items such as "USD1,234.50 ": the code, the
											// amount with grouping commas and two decimals, and a
											// trailing space. The merging below relies on this
											// shape and on three-letter codes.
											return sum.getCurrencyCode() + String.format(Locale.ENGLISH, "%,.2f", Math.abs(sum.getExpense())) + " ";
										}
									}).compose(fragment.<String>bindUntilEvent(FragmentEvent.CREATE_VIEW))
											.observeOn(AndroidSchedulers.mainThread())
											.subscribe(new Action1<String>() {
												@Override
												public void call(String summaryItem) {
													// Runs on the main thread because of the observeOn
													// above, so labels is read and written only there.
													StringBuilder builder = new StringBuilder();
													String oldSummary = labels.get(position);
													if(!TextUtils.isEmpty(oldSummary)){
														List<String> oldItems = Arrays.asList(oldSummary.split(" "));
														for(String oldItem : oldItems){
															// Move a leading minus sign behind the currency code
															if(oldItem.startsWith("-"))
																oldItem = oldItem.substring(1, 4) + "-" + oldItem.substring(4, oldItem.length());
															builder.append(oldItem).append(" ");
														}
													}
													if(builder.length() != 0)
														oldSummary = builder.toString();
													// An item already present leaves the summary
													// unchanged and skips notifyDataSetChanged. Without
													// this check, each rebind would rerun the query and
													// notify again without end.
													if(TextUtils.isEmpty(oldSummary) || !oldSummary.contains(summaryItem)){
														if(!TextUtils.isEmpty(oldSummary)){
															// Replace the existing amount of this currency or append a new one
															String currentCode = summaryItem.substring(0, 3);
															if(oldSummary.contains(currentCode)){
																// Find this currency's old item by its code and cut
																// it at the next space. For example, oldSummary "USD5.00
																// EUR3.00 " with summaryItem "USD7.50 " gives
																// "USD7.50 EUR3.00 ".
																String rest = oldSummary.substring(oldSummary.indexOf(currentCode));
																String oldItem = rest.substring(0, rest.indexOf(" "));
																String amount = summaryItem.substring(3, summaryItem.length());
																summaryItem = oldSummary.replace(oldItem.trim(), currentCode + amount.trim());
															}else{
																summaryItem = oldSummary + summaryItem;
															}
														}
														// Commas are removed so amounts like "1,234.50"
														// parse as doubles, and split drops the empty string
														// after the trailing space.
														List<String> items = Arrays.asList(summaryItem.replace(",", "").split(" "));
														// Largest amount first
														Collections.sort(items, new Comparator<String>() {
															@Override
															public int compare(String lhs, String rhs) {
																// The comparison is negated to sort in descending
																// order; for example, "USD7.50" sorts before
																// "EUR3.00", and "USD-5.00" sorts after both.
																return -Double.valueOf(lhs.substring(3, lhs.length()))
																		.compareTo(Double.valueOf(rhs.substring(3, rhs.length())));
															}
														});
														StringBuilder newSummary = new StringBuilder();
														for(String item : items){
															item = item.replace(",", "");
															double val = Double.parseDouble(item.substring(3, item.length()));
															// Negative values put the minus back in front of the
															// code, so "USD-5.00" is written as "-USD5.00", and
															// commas are added again by the format.
															newSummary.append(val < 0 ?
																	"-" + item.substring(0, 3) + String.format(Locale.ENGLISH, "%,.2f", Math.abs(val))
																	: item.substring(0, 3) + String.format(Locale.ENGLISH, "%,.2f", Math.abs(val)))
															.append(" ");
														}
														// The new summary is cached under this position, and
														// the whole list is refreshed so the header picks it
														// up on its next bind.
														labels.put(position, newSummary.toString());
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

	public ViewHolder createItemViewHolder(ViewGroup parent, int viewType){
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_13, parent, false);
		return new ViewHolder(v);
	}

	/**
	 * Returns the cached header summary, which is absent until some header query has finished for
	 * this position.
	 */
	public String getSummary(int position){
		return labels.get(position);
	}

	/**
	 * Header and item rows share this holder. Headers inflated from list_header use only label and
	 * detail, while item rows use all three views.
	 */
	static final class ViewHolder extends RecyclerView.ViewHolder{

		public final TextView label;
		public final TextView detail;
		public final TextView amount;

		public ViewHolder(View itemView) {
			super(itemView);
			label = ButterKnife.findById(itemView, R.id.text_1);
			detail = ButterKnife.findById(itemView, R.id.text_2);
			amount = ButterKnife.findById(itemView, R.id.text_3);
		}
	}
}

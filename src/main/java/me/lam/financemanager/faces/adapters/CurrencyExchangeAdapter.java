/*
 * Shows currency exchanges as list rows, each pairing an outgoing balance with the incoming
 * balance recorded at the same timestamp. addBalances appends the outgoing side to a positional
 * list and files the incoming side in a map keyed by the timestamp's int value. bindItem looks up
 * each row's counterpart by the same key and fills four text views with the converted amounts,
 * relative date, account and rate. clear empties both collections together.
 */
package me.lam.financemanager.faces.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.lam.financemanager.R;
import me.lam.financemanager.activities.BaseActivity;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.faces.FormattedAmount;

public class CurrencyExchangeAdapter extends RecyclerView.Adapter<CurrencyExchangeAdapter.BalanceViewHolder> {
    private BaseActivity activity;
    /**
     * Outgoing balances in display order; the list size is the row count and its index is the
     * adapter position.
     */
    private List<Balance> balances = new ArrayList<>();
    // Counterpart balances, keyed by the int value of their timestamp
    private SparseArray<Balance> balanceByTime = new SparseArray<>();

    public CurrencyExchangeAdapter(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return balances.size();
    }

    @Override
    public BalanceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return newViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(BalanceViewHolder balanceViewHolder, int position) {
        bindItem(balanceViewHolder, position);
    }

    /**
     * Either list may be null and is then skipped. Sources are appended with no duplicate check.
     * Each target's key must not already be present, counting keys from earlier calls until clear
     * runs, or a RuntimeException is thrown.
     */
    public void addBalances(List<Balance> sources, List<Balance> targets) {
        if (sources != null) {
            this.balances.addAll(sources);
        }

        if (targets != null) {
            for (Balance balance : targets) {
                // BigDecimal.intValue keeps only the low 32 bits of the millisecond time, so two
                // times that agree in those bits share one key.
                int key = new BigDecimal(balance.getDate().getTime()).intValue();
                if (!(balanceByTime.indexOfKey(key) >= 0)) {
                    balanceByTime.put(key, balance);
                } else {
                    throw new RuntimeException();
                }
            }
        }
    }

    /**
     * The counterpart is found with the same key that addBalances used, so a source and its target
     * pair up only when their dates give the same key.
     */
    public void bindItem(BalanceViewHolder viewHolder, int position) {
        Balance source = balances.get(position);
        Balance target = balanceByTime.get(new BigDecimal(source.getDate().getTime()).intValue());

        // With no counterpart, all four fields first show the error string. A negative expense or
        // savings source then overwrites them with its own amount, date and account, with the
        // error string on the missing side. Any other source throws.
        if (target == null) {
            viewHolder.conversionText.setText(R.string.error);
            viewHolder.dateText.setText(R.string.error);
            viewHolder.accountText.setText(R.string.error);
            viewHolder.rateText.setText(R.string.error);

            if (source.isUntaggedNegativeExpense()) {
                viewHolder.conversionText.setText(null);
                viewHolder.conversionText.append(
                        new FormattedAmount(activity, source.getCurrencyCode(), Math.abs(source.getExpense().doubleValue())));
                viewHolder.conversionText.append(
                        new FormattedAmount(activity, " → "));
                viewHolder.conversionText.append(
                        new FormattedAmount(activity, activity.getString(R.string.error)));

                viewHolder.dateText.setText(activity.formatRelativeDate(source.getDate().getTime()));

                viewHolder.accountText.setText(R.string.expense_account);

                viewHolder.rateText.setText(source.getCurrencyCode() + "1 = " + activity.getString(R.string.error));
            }
            else if (source.isUntaggedNegativeSavings()) {
                viewHolder.conversionText.setText(null);
                viewHolder.conversionText.append(
                        new FormattedAmount(activity, source.getCurrencyCode(), Math.abs(source.getSavings().doubleValue())));
                viewHolder.conversionText.append(
                        new FormattedAmount(activity, " → "));
                viewHolder.conversionText.append(
                        new FormattedAmount(activity, activity.getString(R.string.error)));

                viewHolder.dateText.setText(activity.formatRelativeDate(source.getDate().getTime()));

                viewHolder.accountText.setText(R.string.savings_account);

                viewHolder.rateText.setText(source.getCurrencyCode() + "1 = " + activity.getString(R.string.error));
            }
            else {
                throw new RuntimeException();
            }
        }
        else if (source.isUntaggedNegativeExpense() && target.isUntaggedPositiveExpense()) {
            viewHolder.conversionText.setText(null);
            viewHolder.conversionText.append(
                    new FormattedAmount(activity, source.getCurrencyCode(), Math.abs(source.getExpense().doubleValue())));
            viewHolder.conversionText.append(
                    new FormattedAmount(activity, " → "));
            viewHolder.conversionText.append(
                    new FormattedAmount(activity, target.getCurrencyCode(), Math.abs(target.getExpense().doubleValue())));

            viewHolder.dateText.setText(activity.formatRelativeDate(source.getDate().getTime()));

            viewHolder.accountText.setText(R.string.expense_account);

            // The rate is the target amount over the source amount, both made positive, divided at
            // scale 4 with half-even rounding and printed with grouping and four decimals. For
            // example, -100.00 USD into 92.35 EUR gives USD1 = EUR0.9235. Building each BigDecimal
            // from String.valueOf keeps the double's short decimal form, and a zero source amount
            // makes divide throw ArithmeticException.
            viewHolder.rateText.setText(
                    source.getCurrencyCode() + "1" + " = " + target.getCurrencyCode() +
                            String.format(Locale.ENGLISH, "%,.4f",
                                    (new BigDecimal(String.valueOf(Math.abs(target.getExpense().doubleValue())))).
                                            divide(new BigDecimal(String.valueOf(Math.abs(source.getExpense().doubleValue()))),
                                                    4, BigDecimal.ROUND_HALF_EVEN).
                                            doubleValue()));
        }
        else if (source.isUntaggedNegativeSavings() && target.isUntaggedPositiveSavings()) {
            viewHolder.conversionText.setText(null);
            viewHolder.conversionText.append(
                    new FormattedAmount(activity, source.getCurrencyCode(), Math.abs(source.getSavings().doubleValue())));
            viewHolder.conversionText.append(
                    new FormattedAmount(activity, " → "));
            viewHolder.conversionText.append(
                    new FormattedAmount(activity, target.getCurrencyCode(), Math.abs(target.getSavings().doubleValue())));

            viewHolder.dateText.setText(activity.formatRelativeDate(source.getDate().getTime()));

            viewHolder.accountText.setText(R.string.savings_account);

            viewHolder.rateText.setText(
                    source.getCurrencyCode() + "1" + " = " + target.getCurrencyCode() +
                            String.format(Locale.ENGLISH, "%,.4f",
                                    (new BigDecimal(String.valueOf(Math.abs(target.getSavings().doubleValue())))).
                                            divide(new BigDecimal(String.valueOf(Math.abs(source.getSavings().doubleValue()))),
                                                    4, BigDecimal.ROUND_HALF_EVEN).
                                            doubleValue()));
        }
        else {
            throw new RuntimeException();
        }
    }

    public Balance getBalance(int position) {
        return balances.get(position);
    }

    public BalanceViewHolder newViewHolder(ViewGroup viewGroup, int viewType) {
        final View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_12, viewGroup, false);

        return new BalanceViewHolder(itemView);
    }

    /**
     * Returns the counterpart of the row's source balance, or null when none was added under its
     * key.
     */
    public Balance getBalanceForPosition(int position) {
        return balanceByTime.get(new BigDecimal(balances.get(position).getDate().getTime()).intValue());
    }

    /**
     * Holds the four text views of one list_item_12 row, looked up once when the row is inflated.
     */
    static final class BalanceViewHolder extends RecyclerView.ViewHolder {
        private final TextView conversionText;

        private final TextView dateText;

        private final TextView accountText;

        private final TextView rateText;

        public BalanceViewHolder(View itemView) {
            super(itemView);

            this.conversionText = ButterKnife.findById(itemView, R.id.text_1);

            this.dateText = ButterKnife.findById(itemView, R.id.text_2);

            this.accountText = ButterKnife.findById(itemView, R.id.text_3);

            this.rateText = ButterKnife.findById(itemView, R.id.text_4);
        }
    }

    /**
     * Both collections are emptied together so no old target stays keyed for sources added later.
     */
    public void clear() {
        balances.clear();
        balanceByTime.clear();
    }
}

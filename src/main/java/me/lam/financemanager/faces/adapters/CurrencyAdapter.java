/*
 * Lists currencies for picking one: it shows a filtered copy of a deduplicated list and looks up
 * each row's full details by code in currencyMap. filter rebuilds the visible copy from the full
 * list by case-insensitive substring match, and resetFilter restores it. Both end with
 * notifyDataSetChanged. Rows show an icon loaded by Picasso, the code and name, and the country,
 * with a place icon beside the selected code. getCharacterForElement gives the scroll bar the
 * first letter of each visible code.
 */
package me.lam.financemanager.faces.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.lam.financemanager.R;
import me.lam.financemanager.daos.Currency;
import me.lam.financemanager.fragments.ChooseCurrencyFragment;
import me.lam.financemanager.utils.CurrencyHelper;

public class CurrencyAdapter extends RecyclerView.Adapter implements com.turingtechnologies.materialscrollbar.INameableAdapter {
    static final class CurrencyViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView title;
        public final TextView subtitle;

        public CurrencyViewHolder(View itemView) {
            super(itemView);
            icon = ButterKnife.findById(itemView, R.id.icon);
            title = ButterKnife.findById(itemView, R.id.text_1);
            subtitle = ButterKnife.findById(itemView, R.id.text_2);
        }
    }

    private final ChooseCurrencyFragment fragment;
    private final Context context;
    private final List<Currency> currencies;
    private final List<Currency> filteredCurrencies;
    private final Map<String, Currency> currencyMap;
    private final String selectedCode;

    public CurrencyAdapter(ChooseCurrencyFragment fragment, List<Currency> currencies, Map<String, Currency> currencyMap, String selectedCode) {
        super();

        // The stable ids come from getItemId, which returns the visible Currency's hashCode.
        setHasStableIds(true);

        this.fragment = fragment;
        this.context = fragment.getContext();
        // One row per code: the catalogue has an entry per country, and item ids are by code.
        currencies = new ArrayList<>(new java.util.LinkedHashSet<>(currencies));
        this.currencies = currencies;
        // This is a separate copy, so filter can clear and refill it while currencies keeps the
        // full set.
        this.filteredCurrencies = new ArrayList<>(currencies);
        this.currencyMap = currencyMap;
        this.selectedCode = selectedCode;
    }

    @Override
    public int getItemCount() {
        return filteredCurrencies.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCurrencyViewHolder(parent, viewType);
    }

    @Override
    public Character getCharacterForElement(int position) {
        // Out-of-range positions get '#' instead of throwing.
        if (position >= 0 && position < filteredCurrencies.size()) {
            return filteredCurrencies.get(position).getCode().charAt(0);
        }

        return '#';
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCurrency((CurrencyViewHolder) holder, position);
    }

    /**
     * Example: the query "Eur" is lowered to "eur" and keeps every currency whose map entry's
     * toString, lowered, contains it. Each listed code needs an entry in currencyMap, since the
     * lookup result is used directly.
     */
    public void filter(String query) {
        if (TextUtils.isEmpty(query)) {
            resetFilter();
        } else {
            filteredCurrencies.clear();
            String q = query.toLowerCase();
            for (Currency currency : currencies) {
                Currency c = currencyMap.get(currency.getCode());
                if (c.toString().toLowerCase().contains(q)) {
                    filteredCurrencies.add(currency);
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Text colours are set and the compound drawable is cleared on every bind because holders are
     * recycled. Otherwise a reused row could keep the selection icon.
     */
    public void bindCurrency(CurrencyViewHolder holder, int position) {
        String currencyCode = filteredCurrencies.get(position).getCode();
        Currency currency = currencyMap.get(currencyCode);
        if (currencyCode != null) {
            Picasso
                    .with(context)
                    .load(CurrencyHelper.getCurrencyIconId(context, currencyCode))
                    .fit()
                    .centerInside()
                    .into(holder.icon);

            holder.title.setText(currencyCode + " " + currency.getName());
            holder.title.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.primary_text_default_material_light));
            holder.subtitle.setText(currency.getCountryName());
            holder.subtitle.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.secondary_text_default_material_light));

            if (currencyCode.equals(selectedCode)) {
                fragment.setLeftDrawable(holder.subtitle, R.drawable.ic_place, holder.subtitle.getCurrentTextColor());
            } else {
                holder.subtitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        } else {
            throw new RuntimeException();
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 for out-of-range positions, and the entry's hashCode for positions in range.
        if (position >= 0 && position < filteredCurrencies.size()) {
            return filteredCurrencies.get(position).hashCode();
        }

        return -1L;
    }

    /**
     * Returns null instead of throwing for a position outside the visible list.
     */
    public Currency getCurrency(int position) {
        if (position >= 0 && position < filteredCurrencies.size()) {
            return filteredCurrencies.get(position);
        }

        return null;
    }

    public CurrencyViewHolder createCurrencyViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_3, parent, false);
        return new CurrencyViewHolder(itemView);
    }

    public void resetFilter() {
        filteredCurrencies.clear();
        filteredCurrencies.addAll(currencies);
        notifyDataSetChanged();
    }
}

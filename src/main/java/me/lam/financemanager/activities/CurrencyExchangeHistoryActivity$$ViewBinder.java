/*
 * Connects CurrencyExchangeHistoryActivity's RecyclerView field to the recycler_view view in the
 * given source, and clears that field again on unbind.
 */
package me.lam.financemanager.activities;

import butterknife.ButterKnife;

import me.lam.financemanager.R;

public class CurrencyExchangeHistoryActivity$$ViewBinder<T extends CurrencyExchangeHistoryActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        // If the source has no recycler_view view, the lookup fails and reports the quoted field
        // name.
        target.mRecyclerView = finder.castView(finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'"), R.id.recycler_view, "field 'mRecyclerView'");
    }

    @Override
    public void unbind(T target) {
        target.mRecyclerView = null;
    }
}

/*
 * Binds the fragment's RecyclerView from the inflated layout and clears it again on unbind.
 * findRequiredView fails when the layout lacks the view, and castView converts it to the field's
 * type.
 */
package me.lam.financemanager.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import me.lam.financemanager.R;

public class ChooseCurrencyFragment$$ViewBinder<T extends ChooseCurrencyFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recycler_view, "field 'mRecyclerView'");
  }

  @Override public void unbind(final T target) {
    target.mRecyclerView = null;
  }
}

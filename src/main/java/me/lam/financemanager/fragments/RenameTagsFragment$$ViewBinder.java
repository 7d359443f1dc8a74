/*
 * Binds the list view of a RenameTagsFragment layout to its field, and nulls it on unbind.
 */
package me.lam.financemanager.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import me.lam.financemanager.R;

public class RenameTagsFragment$$ViewBinder<T extends RenameTagsFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, T target, Object source) {
    View view;

    view = finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'");
    target.mRecyclerView = (RecyclerView) finder.castView(view, R.id.recycler_view, "field 'mRecyclerView'");
  }

  @Override
  public void unbind(T target) {
    // Clearing the field drops the fragment's reference to the destroyed view.
    target.mRecyclerView = null;
  }
}

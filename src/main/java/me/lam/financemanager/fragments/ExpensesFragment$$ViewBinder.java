/*
 * Assigns the tab strip and the view pager of the expenses layout to the fragment's fields and
 * nulls both on unbind. Both views are required, so bind fails if either id is missing from the
 * inflated view; the tab strip is looked up first.
 */
package me.lam.financemanager.fragments;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import me.lam.financemanager.R;

public class ExpensesFragment$$ViewBinder<T extends ExpensesFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.expenses_tabs, "field 'mTabLayout'");
    target.mTabLayout = finder.castView(view, R.id.expenses_tabs, "field 'mTabLayout'");
    view = finder.findRequiredView(source, R.id.expenses_view_pager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.expenses_view_pager, "field 'mViewPager'");
  }

  @Override public void unbind(final T target) {
    target.mTabLayout = null;
    target.mViewPager = null;
  }
}

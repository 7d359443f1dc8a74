/*
 * Binds the tab strip and pager of an IncomesFragment layout to its fields, and nulls them on
 * unbind.
 */
package me.lam.financemanager.fragments;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import me.lam.financemanager.R;

public class IncomesFragment$$ViewBinder<T extends IncomesFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, T target, Object source) {
    View view;

    // findRequiredView fails with the quoted field name if the id is absent, and castView reports
    // a wrong view type the same way.
    view = finder.findRequiredView(source, R.id.incomes_tabs, "field 'mTabLayout'");
    target.mTabLayout = (TabLayout) finder.castView(view, R.id.incomes_tabs, "field 'mTabLayout'");
    view = finder.findRequiredView(source, R.id.incomes_view_pager, "field 'mViewPager'");
    target.mViewPager = (ViewPager) finder.castView(view, R.id.incomes_view_pager, "field 'mViewPager'");
  }

  @Override
  public void unbind(T target) {
    target.mTabLayout = null;
    target.mViewPager = null;
  }
}

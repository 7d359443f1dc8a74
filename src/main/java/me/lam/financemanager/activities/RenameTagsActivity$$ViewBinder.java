/*
 * Binds the view pager and the tab strip of RenameTagsActivity into its fields by layout id,
 * failing when a required view is missing. unbind sets both fields back to null.
 */
package me.lam.financemanager.activities;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import me.lam.financemanager.R;

public class RenameTagsActivity$$ViewBinder<T extends RenameTagsActivity> implements ButterKnife.ViewBinder<T> {
    /**
     * Each view is found by id and then cast to the field's type. The quoted field name is used in
     * the error if either step fails.
     */
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.rename_tags_view_pager, "field 'mViewPager'");
        target.mViewPager = finder.castView(view, R.id.rename_tags_view_pager, "field 'mViewPager'");
        view = finder.findRequiredView(source, R.id.rename_tags_tabs, "field 'mTabLayout'");
        target.mTabLayout = finder.castView(view, R.id.rename_tags_tabs, "field 'mTabLayout'");
    }

    @Override public void unbind(T target) {
        target.mViewPager = null;
        target.mTabLayout = null;
    }
}

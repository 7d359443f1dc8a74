/*
 * Binds the five MainActivity views from the inflated layout into its annotated fields, and clears
 * them again. bind looks up each id through the ButterKnife finder, which fails with the quoted
 * field name when a required view is absent, and then casts the view to the field's type. unbind
 * sets the same five fields to null, so the activity no longer holds those views.
 */
package me.lam.financemanager.activities;

import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.flipboard.bottomsheet.BottomSheetLayout;

import me.lam.financemanager.R;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
    /**
     * Each pair of lines finds a view by id and assigns it, so the order is free. A missing id
     * stops binding at that field.
     */
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.main_toolbar, "field 'mToolbar'");
        target.mToolbar = finder.castView(view, R.id.main_toolbar, "field 'mToolbar'");
        view = finder.findRequiredView(source, R.id.main_nav_view, "field 'mBottomNavigationView'");
        target.mBottomNavigationView = finder.castView(view, R.id.main_nav_view, "field 'mBottomNavigationView'");
        view = finder.findRequiredView(source, R.id.main_bottom_sheet, "field 'mBottomSheetLayout'");
        target.mBottomSheetLayout = finder.castView(view, R.id.main_bottom_sheet, "field 'mBottomSheetLayout'");
        view = finder.findRequiredView(source, R.id.main_view_pager, "field 'mViewPager'");
        target.mViewPager = finder.castView(view, R.id.main_view_pager, "field 'mViewPager'");
        view = finder.findRequiredView(source, R.id.main_fab, "field 'mFloatingActionButton'");
        target.mFloatingActionButton = finder.castView(view, R.id.main_fab, "field 'mFloatingActionButton'");
    }

    /**
     * Only the references are dropped. The views themselves are left as they are.
     */
    @Override public void unbind(T target) {
        target.mToolbar = null;
        target.mBottomNavigationView = null;
        target.mBottomSheetLayout = null;
        target.mViewPager = null;
        target.mFloatingActionButton = null;
    }
}

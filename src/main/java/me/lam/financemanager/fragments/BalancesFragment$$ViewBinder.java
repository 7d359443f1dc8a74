/*
 * Connects BalancesFragment's view fields to the views of its inflated layout and releases them
 * again. bind looks up twelve views by resource id and stores each one in the matching field,
 * casting it when the field type is narrower than View. unbind sets the same twelve fields to
 * null. ButterKnife.bind and ButterKnife.unbind, called from the fragment's onViewCreated and
 * onDestroyView, run these two methods.
 */
package me.lam.financemanager.fragments;

import android.view.View;

import butterknife.ButterKnife;

import me.lam.financemanager.R;

public class BalancesFragment$$ViewBinder<T extends BalancesFragment> implements ButterKnife.ViewBinder<T> {
    /**
     * Every lookup uses findRequiredView, so a layout that lacks any of these ids stops binding
     * with an error that carries the quoted field description. Fields are assigned in order, so
     * when that happens the ones bound earlier already hold views.
     */
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // castView converts the found view to the field's declared type, here NestedScrollView. A
        // view of another type fails with the same field description in its message.
        target.mNestedScrollView = finder.castView((View) finder.findRequiredView(source, R.id.balances_scroll_view, "field 'mNestedScrollView'"), R.id.balances_scroll_view, "field 'mNestedScrollView'");
        target.mTotalAssetsLayout = (View) finder.findRequiredView(source, R.id.total_assets_layout, "field 'mTotalAssetsLayout'");
        target.mInvestmentListTitleItem = (View) finder.findRequiredView(source, R.id.investment_list_title_item, "field 'mInvestmentListTitleItem'");
        target.mInvestmentListLayout = (View) finder.findRequiredView(source, R.id.investment_list_layout, "field 'mInvestmentListLayout'");
        target.mInvestmentList = finder.castView((View) finder.findRequiredView(source, R.id.investment_list, "field 'mInvestmentList'"), R.id.investment_list, "field 'mInvestmentList'");
        target.mNonInvestmentListTitleItem = (View) finder.findRequiredView(source, R.id.non_investment_list_title_item, "field 'mNonInvestmentListTitleItem'");
        target.mNonInvestmentListLayout = (View) finder.findRequiredView(source, R.id.non_investment_list_layout, "field 'mNonInvestmentListLayout'");
        target.mNonInvestmentList = finder.castView((View) finder.findRequiredView(source, R.id.non_investment_list, "field 'mNonInvestmentList'"), R.id.non_investment_list, "field 'mNonInvestmentList'");
        target.mNonInvestmentTipsTextView = finder.castView((View) finder.findRequiredView(source, R.id.non_investment_tips, "field 'mNonInvestmentTipsTextView'"), R.id.non_investment_tips, "field 'mNonInvestmentTipsTextView'");
        target.mEnableTheBalancesFunctionTextView = finder.castView((View) finder.findRequiredView(source, R.id.enable_the_balances_function_text, "field 'mEnableTheBalancesFunctionTextView'"), R.id.enable_the_balances_function_text, "field 'mEnableTheBalancesFunctionTextView'");
        target.mEnableTheBalancesFunctionTextLayout = (View) finder.findRequiredView(source, R.id.enable_the_balances_function_text_layout, "field 'mEnableTheBalancesFunctionTextLayout'");
        target.mEnableTheBalancesFunctionTipsTextView = finder.castView((View) finder.findRequiredView(source, R.id.enable_the_balances_function_tips_text, "field 'mEnableTheBalancesFunctionTipsTextView'"), R.id.enable_the_balances_function_tips_text, "field 'mEnableTheBalancesFunctionTipsTextView'");
    }

    /**
     * Clearing all twelve fields means the fragment no longer holds views from a destroyed layout.
     * From then on the fragment's own null checks on mNestedScrollView keep later callbacks away
     * from the released views.
     */
    public void unbind(T target) {
        target.mNestedScrollView = null;
        target.mTotalAssetsLayout = null;
        target.mInvestmentListTitleItem = null;
        target.mInvestmentListLayout = null;
        target.mInvestmentList = null;
        target.mNonInvestmentListTitleItem = null;
        target.mNonInvestmentListLayout = null;
        target.mNonInvestmentList = null;
        target.mNonInvestmentTipsTextView = null;
        target.mEnableTheBalancesFunctionTextView = null;
        target.mEnableTheBalancesFunctionTextLayout = null;
        target.mEnableTheBalancesFunctionTipsTextView = null;
    }
}

/*
 * Connects the activity's nine annotated view fields to views in its layout and later releases
 * them. bind looks up each view by resource ID through the finder, casts those declared as
 * TextView or ViewGroup, and stores each on the target. unbind sets every one of those fields back
 * to null so the views are no longer held by the activity.
 */
package me.lam.financemanager.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import me.lam.financemanager.R;

public class ResetBalancesActivity$$ViewBinder<T extends ResetBalancesActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView is given a description of the field, so a missing view can be reported
        // by field name; plain View fields need no castView step.
        view = (View) finder.findRequiredView(source, R.id.reset_balances_layout, "field 'mResetBalancesItemView'");
        target.mResetBalancesItemView = view;
        // castView checks the found view against the field's declared type, and uses the same ID
        // and description for any error it raises.
        view = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.reset_balances_tips_text_1, "field 'mTips1TextView'"), R.id.reset_balances_tips_text_1, "field 'mTips1TextView'");
        target.mTips1TextView = (TextView) view;
        view = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.reset_balances_tips_text_2, "field 'mTips2TextView'"), R.id.reset_balances_tips_text_2, "field 'mTips2TextView'");
        target.mTips2TextView = (TextView) view;
        view = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.reset_balances_tips_text_3, "field 'mTips3TextView'"), R.id.reset_balances_tips_text_3, "field 'mTips3TextView'");
        target.mTips3TextView = (TextView) view;
        view = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.add_new_currency_text, "field 'mAddNewCurrencyTextView'"), R.id.add_new_currency_text, "field 'mAddNewCurrencyTextView'");
        target.mAddNewCurrencyTextView = (TextView) view;
        view = (View) finder.findRequiredView(source, R.id.reset_balances_currency_item, "field 'mCurrencyItemView'");
        target.mCurrencyItemView = view;
        view = (View) finder.findRequiredView(source, R.id.reset_balances_savings_account_money_item, "field 'mSavingsAccountItemView'");
        target.mSavingsAccountItemView = view;
        view = (View) finder.findRequiredView(source, R.id.reset_balances_expense_account_money_item, "field 'mExpenseAccountItemView'");
        target.mExpenseAccountItemView = view;
        // The extra-currency container is kept as a ViewGroup because the activity adds rows to it
        // at run time.
        view = (ViewGroup) finder.castView((View) finder.findRequiredView(source, R.id.reset_balances_extra_currency_layout, "field 'mExtraCurrencyLayoutView'"), R.id.reset_balances_extra_currency_layout, "field 'mExtraCurrencyLayoutView'");
        target.mExtraCurrencyLayoutView = (ViewGroup) view;
    }

    @Override
    public void unbind(T target) {
        // Clears the same nine fields that bind set, in the same order.
        target.mResetBalancesItemView = null;
        target.mTips1TextView = null;
        target.mTips2TextView = null;
        target.mTips3TextView = null;
        target.mAddNewCurrencyTextView = null;
        target.mCurrencyItemView = null;
        target.mSavingsAccountItemView = null;
        target.mExpenseAccountItemView = null;
        target.mExtraCurrencyLayoutView = null;
    }
}

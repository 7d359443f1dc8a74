/*
 * Connects the activity's eight view fields to views in a layout source. bind looks each view up
 * by resource id through the finder and requires it to exist. The text, image and switcher views
 * also go through castView so they match their field types. unbind sets the same eight fields back
 * to null. The string passed with each lookup names the field, so a missing or wrongly typed view
 * is reported against that field. bind must run before the activity reads these fields, and after
 * unbind they must not be used until bound again.
 */
package me.lam.financemanager.activities;

import butterknife.ButterKnife;

import me.lam.financemanager.R;

public class ExpenseAccountCurrencyExchangeActivity$$ViewBinder<T extends ExpenseAccountCurrencyExchangeActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        // The three layout fields are plain View, so they skip the castView step; the activity
        // later searches the from and to layouts for their own inner text, edit and image views.
        target.mExpenseAccountCurrencyExchangeItemView = finder.findRequiredView(source, R.id.expense_account_currency_exchange_layout, "field 'mExpenseAccountCurrencyExchangeItemView'");
        target.mExpenseAccountCurrencyExchangeFromLayout = finder.findRequiredView(source, R.id.expense_account_currency_exchange_from_layout, "field 'mExpenseAccountCurrencyExchangeFromLayout'");
        target.mExpenseAccountCurrencyExchangeToLayout = finder.findRequiredView(source, R.id.expense_account_currency_exchange_to_layout, "field 'mExpenseAccountCurrencyExchangeToLayout'");
        target.mTips1TextView = finder.castView(finder.findRequiredView(source, R.id.expense_account_currency_exchange_tips_text_1, "field 'mTips1TextView'"), R.id.expense_account_currency_exchange_tips_text_1, "field 'mTips1TextView'");
        target.mTips2TextView = finder.castView(finder.findRequiredView(source, R.id.expense_account_currency_exchange_tips_text_2, "field 'mTips2TextView'"), R.id.expense_account_currency_exchange_tips_text_2, "field 'mTips2TextView'");
        target.mPreviousDayImageView = finder.castView(finder.findRequiredView(source, R.id.expense_account_currency_exchange_previous_day_image_view, "field 'mPreviousDayImageView'"), R.id.expense_account_currency_exchange_previous_day_image_view, "field 'mPreviousDayImageView'");
        target.mNextDayImageView = finder.castView(finder.findRequiredView(source, R.id.expense_account_currency_exchange_next_day_image_view, "field 'mNextDayImageView'"), R.id.expense_account_currency_exchange_next_day_image_view, "field 'mNextDayImageView'");
        target.mExpenseAccountCurrencyExchangeDayTextView = finder.castView(finder.findRequiredView(source, R.id.expense_account_currency_exchange_day_text_view, "field 'mExpenseAccountCurrencyExchangeDayTextView'"), R.id.expense_account_currency_exchange_day_text_view, "field 'mExpenseAccountCurrencyExchangeDayTextView'");
    }

    @Override
    public void unbind(T target) {
        // Clears exactly the fields bind set, so the activity no longer holds any of these views
        // after unbinding.
        target.mExpenseAccountCurrencyExchangeItemView = null;
        target.mExpenseAccountCurrencyExchangeFromLayout = null;
        target.mExpenseAccountCurrencyExchangeToLayout = null;
        target.mTips1TextView = null;
        target.mTips2TextView = null;
        target.mPreviousDayImageView = null;
        target.mNextDayImageView = null;
        target.mExpenseAccountCurrencyExchangeDayTextView = null;
    }
}

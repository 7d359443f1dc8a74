/*
 * Connects the currency exchange edit activity's fields to views in its layout through
 * ButterKnife. bind looks up each view by resource id in the given source and stores it on the
 * target. unbind sets every bound field back to null. findRequiredView reports a missing view
 * using the field description passed with it, so every id listed here must exist in the layout.
 */
package me.lam.financemanager.activities;

import butterknife.ButterKnife;

import me.lam.financemanager.R;

public class ExpenseAccountCurrencyExchangeEditActivity$$ViewBinder<T extends ExpenseAccountCurrencyExchangeEditActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // Fields declared as plain View are assigned directly. Only fields with a narrower type go
        // through castView.
        target.mExpenseAccountCurrencyExchangeItemView = finder.findRequiredView(source, R.id.expense_account_currency_exchange_layout, "field 'mExpenseAccountCurrencyExchangeItemView'");
        target.mExpenseAccountCurrencyExchangeFromLayout = finder.findRequiredView(source, R.id.expense_account_currency_exchange_from_layout, "field 'mExpenseAccountCurrencyExchangeFromLayout'");
        target.mExpenseAccountCurrencyExchangeToLayout = finder.findRequiredView(source, R.id.expense_account_currency_exchange_to_layout, "field 'mExpenseAccountCurrencyExchangeToLayout'");
        // castView converts the found view to the field's declared type, here TextView, and
        // reports a type mismatch using the same id and description.
        target.mTips1TextView = finder.castView(finder.findRequiredView(source, R.id.expense_account_currency_exchange_tips_text_1, "field 'mTips1TextView'"), R.id.expense_account_currency_exchange_tips_text_1, "field 'mTips1TextView'");
        target.mTips2TextView = finder.castView(finder.findRequiredView(source, R.id.expense_account_currency_exchange_tips_text_2, "field 'mTips2TextView'"), R.id.expense_account_currency_exchange_tips_text_2, "field 'mTips2TextView'");
        target.mPreviousDayImageView = finder.castView(finder.findRequiredView(source, R.id.expense_account_currency_exchange_previous_day_image_view, "field 'mPreviousDayImageView'"), R.id.expense_account_currency_exchange_previous_day_image_view, "field 'mPreviousDayImageView'");
        target.mNextDayImageView = finder.castView(finder.findRequiredView(source, R.id.expense_account_currency_exchange_next_day_image_view, "field 'mNextDayImageView'"), R.id.expense_account_currency_exchange_next_day_image_view, "field 'mNextDayImageView'");
        // The day field is a TextSwitcher, so the found view is cast to that type.
        target.mExpenseAccountCurrencyExchangeDayTextView = finder.castView(finder.findRequiredView(source, R.id.expense_account_currency_exchange_day_text_view, "field 'mExpenseAccountCurrencyExchangeDayTextView'"), R.id.expense_account_currency_exchange_day_text_view, "field 'mExpenseAccountCurrencyExchangeDayTextView'");
        target.mExpenseAccountCurrencyExchangeUndoItemView = finder.findRequiredView(source, R.id.expense_account_currency_exchange_undo_item, "field 'mExpenseAccountCurrencyExchangeUndoItemView'");
        target.mExpenseAccountCurrencyExchangeUndoTextView = finder.findRequiredView(source, R.id.expense_account_currency_exchange_undo_text_view, "field 'mExpenseAccountCurrencyExchangeUndoTextView'");
    }
    @Override
    public void unbind(final T target) {
        // Nulling the fields drops the activity's references to the views. There is one null for
        // each assignment in bind.
        target.mExpenseAccountCurrencyExchangeItemView = null;
        target.mExpenseAccountCurrencyExchangeFromLayout = null;
        target.mExpenseAccountCurrencyExchangeToLayout = null;
        target.mTips1TextView = null;
        target.mTips2TextView = null;
        target.mPreviousDayImageView = null;
        target.mNextDayImageView = null;
        target.mExpenseAccountCurrencyExchangeDayTextView = null;
        target.mExpenseAccountCurrencyExchangeUndoItemView = null;
        target.mExpenseAccountCurrencyExchangeUndoTextView = null;
    }
}

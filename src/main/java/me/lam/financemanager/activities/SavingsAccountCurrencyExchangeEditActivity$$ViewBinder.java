/*
 * Copies the activity's ten layout views into its fields and clears them again. bind looks each
 * view up by resource id in the given source through the Finder, casting wherever the field is a
 * TextView, ImageView or TextSwitcher. unbind sets the same ten fields back to null. bind must run
 * after the activity's layout is set, because every lookup is required.
 */
package me.lam.financemanager.activities;

public class SavingsAccountCurrencyExchangeEditActivity$$ViewBinder<T extends SavingsAccountCurrencyExchangeEditActivity> implements butterknife.ButterKnife.ViewBinder<T> {

	/**
	 * Each findRequiredView call throws when the id is absent from source, so a layout missing any
	 * of these views stops binding at that field. The quoted string names the field in that
	 * failure message.
	 */
	@Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
		target.mSavingsAccountCurrencyExchangeItemView = finder.findRequiredView(source, me.lam.financemanager.R.id.savings_account_currency_exchange_layout, "field 'mSavingsAccountCurrencyExchangeItemView'");
		target.mSavingsAccountCurrencyExchangeFromLayout = finder.findRequiredView(source, me.lam.financemanager.R.id.savings_account_currency_exchange_from_layout, "field 'mSavingsAccountCurrencyExchangeFromLayout'");
		target.mSavingsAccountCurrencyExchangeToLayout = finder.findRequiredView(source, me.lam.financemanager.R.id.savings_account_currency_exchange_to_layout, "field 'mSavingsAccountCurrencyExchangeToLayout'");
		// castView casts the found view to the field's declared type, here TextView. The plain
		// View fields skip this step and are assigned directly.
		target.mTips1TextView = finder.castView(finder.findRequiredView(source, me.lam.financemanager.R.id.savings_account_currency_exchange_tips_text_1, "field 'mTips1TextView'"), me.lam.financemanager.R.id.savings_account_currency_exchange_tips_text_1, "field 'mTips1TextView'");
		target.mTips2TextView = finder.castView(finder.findRequiredView(source, me.lam.financemanager.R.id.savings_account_currency_exchange_tips_text_2, "field 'mTips2TextView'"), me.lam.financemanager.R.id.savings_account_currency_exchange_tips_text_2, "field 'mTips2TextView'");
		target.mPreviousDayImageView = finder.castView(finder.findRequiredView(source, me.lam.financemanager.R.id.savings_account_currency_exchange_previous_day_image_view, "field 'mPreviousDayImageView'"), me.lam.financemanager.R.id.savings_account_currency_exchange_previous_day_image_view, "field 'mPreviousDayImageView'");
		target.mNextDayImageView = finder.castView(finder.findRequiredView(source, me.lam.financemanager.R.id.savings_account_currency_exchange_next_day_image_view, "field 'mNextDayImageView'"), me.lam.financemanager.R.id.savings_account_currency_exchange_next_day_image_view, "field 'mNextDayImageView'");
		target.mSavingsAccountCurrencyExchangeDayTextView = finder.castView(finder.findRequiredView(source, me.lam.financemanager.R.id.savings_account_currency_exchange_day_text_view, "field 'mSavingsAccountCurrencyExchangeDayTextView'"), me.lam.financemanager.R.id.savings_account_currency_exchange_day_text_view, "field 'mSavingsAccountCurrencyExchangeDayTextView'");
		target.mSavingsAccountCurrencyExchangeUndoItemView = finder.findRequiredView(source, me.lam.financemanager.R.id.savings_account_currency_exchange_undo_item, "field 'mSavingsAccountCurrencyExchangeUndoItemView'");
		target.mSavingsAccountCurrencyExchangeUndoTextView = finder.findRequiredView(source, me.lam.financemanager.R.id.savings_account_currency_exchange_undo_text_view, "field 'mSavingsAccountCurrencyExchangeUndoTextView'");
	}

	/**
	 * Clearing every field drops the activity's references to its views, so any code that reads
	 * these fields afterwards sees null.
	 */
	@Override public void unbind(T target) {
		target.mSavingsAccountCurrencyExchangeItemView = null;
		target.mSavingsAccountCurrencyExchangeFromLayout = null;
		target.mSavingsAccountCurrencyExchangeToLayout = null;
		target.mTips1TextView = null;
		target.mTips2TextView = null;
		target.mPreviousDayImageView = null;
		target.mNextDayImageView = null;
		target.mSavingsAccountCurrencyExchangeDayTextView = null;
		target.mSavingsAccountCurrencyExchangeUndoItemView = null;
		target.mSavingsAccountCurrencyExchangeUndoTextView = null;
	}
}

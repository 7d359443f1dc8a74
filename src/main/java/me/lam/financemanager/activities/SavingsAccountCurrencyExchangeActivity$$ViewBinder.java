/*
 * Connects the exchange activity's view fields to the views with matching ids under the given
 * source, and clears them again. bind looks up each id with findRequiredView, which fails with the
 * quoted field description when that view is missing, so a layout lacking any of these ids breaks
 * binding. unbind sets every field that bind assigned back to null. Any code that reads these
 * fields needs bind to have run first and sees null once unbind has run.
 */
package me.lam.financemanager.activities;

import butterknife.ButterKnife;

import me.lam.financemanager.R;

public class SavingsAccountCurrencyExchangeActivity$$ViewBinder<T extends me.lam.financemanager.activities.SavingsAccountCurrencyExchangeActivity>
        implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // The three layout fields are declared as plain View, so they take the found view
        // directly, while the text, image and switcher fields below pass through castView to match
        // their declared types.
        target.mSavingsAccountCurrencyExchangeItemView = finder.findRequiredView(source, R.id.savings_account_currency_exchange_layout, "field 'mSavingsAccountCurrencyExchangeItemView'");
        target.mSavingsAccountCurrencyExchangeFromLayout = finder.findRequiredView(source, R.id.savings_account_currency_exchange_from_layout, "field 'mSavingsAccountCurrencyExchangeFromLayout'");
        target.mSavingsAccountCurrencyExchangeToLayout = finder.findRequiredView(source, R.id.savings_account_currency_exchange_to_layout, "field 'mSavingsAccountCurrencyExchangeToLayout'");
        target.mTips1TextView = finder.castView(finder.findRequiredView(source, R.id.savings_account_currency_exchange_tips_text_1, "field 'mTips1TextView'"), R.id.savings_account_currency_exchange_tips_text_1, "field 'mTips1TextView'");
        target.mTips2TextView = finder.castView(finder.findRequiredView(source, R.id.savings_account_currency_exchange_tips_text_2, "field 'mTips2TextView'"), R.id.savings_account_currency_exchange_tips_text_2, "field 'mTips2TextView'");
        target.mPreviousDayImageView = finder.castView(finder.findRequiredView(source, R.id.savings_account_currency_exchange_previous_day_image_view, "field 'mPreviousDayImageView'"), R.id.savings_account_currency_exchange_previous_day_image_view, "field 'mPreviousDayImageView'");
        target.mNextDayImageView = finder.castView(finder.findRequiredView(source, R.id.savings_account_currency_exchange_next_day_image_view, "field 'mNextDayImageView'"), R.id.savings_account_currency_exchange_next_day_image_view, "field 'mNextDayImageView'");
        target.mSavingsAccountCurrencyExchangeDayTextView = finder.castView(finder.findRequiredView(source, R.id.savings_account_currency_exchange_day_text_view, "field 'mSavingsAccountCurrencyExchangeDayTextView'"), R.id.savings_account_currency_exchange_day_text_view, "field 'mSavingsAccountCurrencyExchangeDayTextView'");
    }
    @Override
    public void unbind(T target) {
        // Each field assigned in bind is nulled here, in the same order, so the activity keeps no
        // references to these views after unbinding.
        target.mSavingsAccountCurrencyExchangeItemView = null;
        target.mSavingsAccountCurrencyExchangeFromLayout = null;
        target.mSavingsAccountCurrencyExchangeToLayout = null;
        target.mTips1TextView = null;
        target.mTips2TextView = null;
        target.mPreviousDayImageView = null;
        target.mNextDayImageView = null;
        target.mSavingsAccountCurrencyExchangeDayTextView = null;
    }
}

package me.lam.financemanager.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import butterknife.ButterKnife;

import me.lam.financemanager.R;

/**
 * The binder assigns the fields directly, so they must stay non-private and in this package.
 */
public class SavingsAccountCurrencyExchangeActivity$$ViewBinder<T extends me.lam.financemanager.activities.SavingsAccountCurrencyExchangeActivity>
        implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        target.mSavingsAccountCurrencyExchangeItemView = (View) finder.findRequiredView(source, R.id.savings_account_currency_exchange_layout, "field 'mSavingsAccountCurrencyExchangeItemView'");
        target.mSavingsAccountCurrencyExchangeFromLayout = (View) finder.findRequiredView(source, R.id.savings_account_currency_exchange_from_layout, "field 'mSavingsAccountCurrencyExchangeFromLayout'");
        target.mSavingsAccountCurrencyExchangeToLayout = (View) finder.findRequiredView(source, R.id.savings_account_currency_exchange_to_layout, "field 'mSavingsAccountCurrencyExchangeToLayout'");
        target.mTips1TextView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.savings_account_currency_exchange_tips_text_1, "field 'mTips1TextView'"), R.id.savings_account_currency_exchange_tips_text_1, "field 'mTips1TextView'");
        target.mTips2TextView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.savings_account_currency_exchange_tips_text_2, "field 'mTips2TextView'"), R.id.savings_account_currency_exchange_tips_text_2, "field 'mTips2TextView'");
        target.mPreviousDayImageView = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.savings_account_currency_exchange_previous_day_image_view, "field 'mPreviousDayImageView'"), R.id.savings_account_currency_exchange_previous_day_image_view, "field 'mPreviousDayImageView'");
        target.mNextDayImageView = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.savings_account_currency_exchange_next_day_image_view, "field 'mNextDayImageView'"), R.id.savings_account_currency_exchange_next_day_image_view, "field 'mNextDayImageView'");
        target.mSavingsAccountCurrencyExchangeDayTextView = (TextSwitcher) finder.castView((View) finder.findRequiredView(source, R.id.savings_account_currency_exchange_day_text_view, "field 'mSavingsAccountCurrencyExchangeDayTextView'"), R.id.savings_account_currency_exchange_day_text_view, "field 'mSavingsAccountCurrencyExchangeDayTextView'");
    }
    @Override
    public void unbind(T target) {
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

/*
 * Wires the views of an UpdateTotalAccountValueActivity layout into that activity's fields, and
 * later clears them. bind looks up each of the ten ids in the source through the finder. Every
 * lookup is required, and the quoted string names the field in any error it reports. unbind sets
 * the same ten fields back to null, so the activity holds no views after unbinding.
 */
package me.lam.financemanager.activities;

import butterknife.ButterKnife;

import me.lam.financemanager.R;

/**
 * T lets the same binder fill an UpdateTotalAccountValueActivity or any subclass of it.
 */
public class UpdateTotalAccountValueActivity$$ViewBinder<T extends UpdateTotalAccountValueActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // The root layout is stored as a plain View, so unlike the lines below this one needs no
    // castView.
    target.mUpdateTotalAccountValueItemView = finder.findRequiredView(source, R.id.update_total_account_value_layout, "field 'mUpdateTotalAccountValueItemView'");
    // The ids text, edit_text and image are generic names from the shared item layout. castView
    // converts each found view to the field's declared type: TextView, EditText or ImageView.
    target.mCurrencyCodeTextView = finder.castView(finder.findRequiredView(source, R.id.text, "field 'mCurrencyCodeTextView'"), R.id.text, "field 'mCurrencyCodeTextView'");
    target.mMoneyEditText = finder.castView(finder.findRequiredView(source, R.id.edit_text, "field 'mMoneyEditText'"), R.id.edit_text, "field 'mMoneyEditText'");
    target.mCalculatorImageView = finder.castView(finder.findRequiredView(source, R.id.image, "field 'mCalculatorImageView'"), R.id.image, "field 'mCalculatorImageView'");
    target.mTips1TextView = finder.castView(finder.findRequiredView(source, R.id.update_total_account_value_tips_text_1, "field 'mTips1TextView'"), R.id.update_total_account_value_tips_text_1, "field 'mTips1TextView'");
    target.mTips2TextView = finder.castView(finder.findRequiredView(source, R.id.update_total_account_value_tips_text_2, "field 'mTips2TextView'"), R.id.update_total_account_value_tips_text_2, "field 'mTips2TextView'");
    target.mTips3TextView = finder.castView(finder.findRequiredView(source, R.id.update_total_account_value_tips_text_3, "field 'mTips3TextView'"), R.id.update_total_account_value_tips_text_3, "field 'mTips3TextView'");
    target.mPreviousDayImageView = finder.castView(finder.findRequiredView(source, R.id.update_total_account_value_previous_day_image_view, "field 'mPreviousDayImageView'"), R.id.update_total_account_value_previous_day_image_view, "field 'mPreviousDayImageView'");
    target.mNextDayImageView = finder.castView(finder.findRequiredView(source, R.id.update_total_account_value_next_day_image_view, "field 'mNextDayImageView'"), R.id.update_total_account_value_next_day_image_view, "field 'mNextDayImageView'");
    // The day view is cast to TextSwitcher, which the activity needs for its setText and animation
    // calls.
    target.mUpdateTotalAccountValueDayTextView = finder.castView(finder.findRequiredView(source, R.id.update_total_account_value_day_text_view, "field 'mUpdateTotalAccountValueDayTextView'"), R.id.update_total_account_value_day_text_view, "field 'mUpdateTotalAccountValueDayTextView'");
  }

  @Override
  public void unbind(T target) {
    // Clears the fields in the same order bind set them.
    target.mUpdateTotalAccountValueItemView = null;
    target.mCurrencyCodeTextView = null;
    target.mMoneyEditText = null;
    target.mCalculatorImageView = null;
    target.mTips1TextView = null;
    target.mTips2TextView = null;
    target.mTips3TextView = null;
    target.mPreviousDayImageView = null;
    target.mNextDayImageView = null;
    target.mUpdateTotalAccountValueDayTextView = null;
  }
}

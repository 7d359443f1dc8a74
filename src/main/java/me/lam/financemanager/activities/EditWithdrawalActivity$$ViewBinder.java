/*
 * Copies the views of the edit-withdrawal screen into the matching fields of an
 * EditWithdrawalActivity, and clears them again. bind looks up each view by resource id in the
 * given source and casts it to the field's type where the field is typed. unbind sets the same
 * thirteen fields back to null, so it comes after bind, and the fields must not be used once it
 * has run.
 */
package me.lam.financemanager.activities;

import butterknife.ButterKnife;

import me.lam.financemanager.R;

/**
 * The bound T lets one binder write the package-visible fields of EditWithdrawalActivity or of any
 * subclass of it.
 */
public class EditWithdrawalActivity$$ViewBinder<T extends EditWithdrawalActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup is required. ButterKnife fails with the quoted field description when the id is
   * absent, and castView fails the same way when the view has another type.
   */
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    target.mWithdrawalItemView = finder.findRequiredView(source, R.id.withdrawal_layout, "field 'mWithdrawalItemView'");
    // R.id.text and R.id.edit_text also occur inside the savings and expense items, which the
    // activity reads with findById on those items. Here the field gets whichever view with that id
    // the search of the source reaches first.
    target.mCurrencyCodeTextView = finder.castView(finder.findRequiredView(source, R.id.text, "field 'mCurrencyCodeTextView'"), R.id.text, "field 'mCurrencyCodeTextView'");
    target.mMoneyEditText = finder.castView(finder.findRequiredView(source, R.id.edit_text, "field 'mMoneyEditText'"), R.id.edit_text, "field 'mMoneyEditText'");
    target.mCalculatorImageView = finder.castView(finder.findRequiredView(source, R.id.image, "field 'mCalculatorImageView'"), R.id.image, "field 'mCalculatorImageView'");
    target.mTips1TextView = finder.castView(finder.findRequiredView(source, R.id.withdrawal_tips_text_1, "field 'mTips1TextView'"), R.id.withdrawal_tips_text_1, "field 'mTips1TextView'");
    target.mPreviousDayImageView = finder.castView(finder.findRequiredView(source, R.id.withdrawal_previous_day_image_view, "field 'mPreviousDayImageView'"), R.id.withdrawal_previous_day_image_view, "field 'mPreviousDayImageView'");
    target.mNextDayImageView = finder.castView(finder.findRequiredView(source, R.id.withdrawal_next_day_image_view, "field 'mNextDayImageView'"), R.id.withdrawal_next_day_image_view, "field 'mNextDayImageView'");
    target.mWithdrawalDayTextView = finder.castView(finder.findRequiredView(source, R.id.withdrawal_day_text_view, "field 'mWithdrawalDayTextView'"), R.id.withdrawal_day_text_view, "field 'mWithdrawalDayTextView'");
    target.mAllocateToTextView = finder.castView(finder.findRequiredView(source, R.id.allocate_to_text, "field 'mAllocateToTextView'"), R.id.allocate_to_text, "field 'mAllocateToTextView'");
    // The two allocation items and both undo views stay plain View fields, as does the withdrawal
    // layout, so no cast is made for them.
    target.mSavingsAccountMoneyItem = finder.findRequiredView(source, R.id.allocate_income_savings_account_money_item, "field 'mSavingsAccountMoneyItem'");
    target.mExpenseAccountMoneyItem = finder.findRequiredView(source, R.id.allocate_income_expense_account_money_item, "field 'mExpenseAccountMoneyItem'");
    target.mWithdrawalUndoItemView = finder.findRequiredView(source, R.id.withdrawal_undo_item, "field 'mWithdrawalUndoItemView'");
    target.mWithdrawalUndoTextView = finder.findRequiredView(source, R.id.withdrawal_undo_text_view, "field 'mWithdrawalUndoTextView'");
  }

  /**
   * Drops every reference bind set, field for field, so the activity holds no views after
   * unbinding.
   */
  @Override public void unbind(T target) {
    target.mWithdrawalItemView = null;
    target.mCurrencyCodeTextView = null;
    target.mMoneyEditText = null;
    target.mCalculatorImageView = null;
    target.mTips1TextView = null;
    target.mPreviousDayImageView = null;
    target.mNextDayImageView = null;
    target.mWithdrawalDayTextView = null;
    target.mAllocateToTextView = null;
    target.mSavingsAccountMoneyItem = null;
    target.mExpenseAccountMoneyItem = null;
    target.mWithdrawalUndoItemView = null;
    target.mWithdrawalUndoTextView = null;
  }
}

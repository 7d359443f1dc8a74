/*
 * Binds fourteen views of an EditIncomeActivity to its package-visible fields, and unbinds them by
 * clearing those fields. bind looks up each id under source through the ButterKnife finder's
 * required lookup, which treats every id as mandatory and puts the quoted field description into
 * its error message. Typed fields go through castView to the field's declared type, while plain
 * View fields take the found view as is. unbind sets every field back to null.
 */
package me.lam.financemanager.activities;

import android.view.View;

import butterknife.ButterKnife;

import me.lam.financemanager.R;

/**
 * The type bound lets one binder fill the fields of EditIncomeActivity or of any subclass of it.
 */
public class EditIncomeActivity$$ViewBinder<T extends EditIncomeActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * EditIncomeActivity.onCreate reaches this method through ButterKnife.bind(this) right after
   * setContentView, so the lookups run against the activity's freshly inflated layout.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The ids text, edit_text and image also occur inside the savings and expense item rows, which
    // initViews searches by those ids, so the view found here depends on layout order.
    view = finder.findRequiredView(source, R.id.text, "field 'mCurrencyCodeTextView'");
    target.mCurrencyCodeTextView = finder.castView(view, R.id.text, "field 'mCurrencyCodeTextView'");
    view = finder.findRequiredView(source, R.id.edit_text, "field 'mMoneyEditText'");
    target.mMoneyEditText = finder.castView(view, R.id.edit_text, "field 'mMoneyEditText'");
    view = finder.findRequiredView(source, R.id.image, "field 'mCalculatorImageView'");
    target.mCalculatorImageView = finder.castView(view, R.id.image, "field 'mCalculatorImageView'");
    view = finder.findRequiredView(source, R.id.edit_income_tags_completion_view, "field 'mTagsCompletionView'");
    target.mTagsCompletionView = finder.castView(view, R.id.edit_income_tags_completion_view, "field 'mTagsCompletionView'");
    view = finder.findRequiredView(source, R.id.edit_income_tags_empty_item_view, "field 'mTagsEmptyItemView'");
    // The two tag holders stay untyped Views because the activity only switches their visibility
    // between the empty placeholder and the selection list.
    target.mTagsEmptyItemView = view;
    view = finder.findRequiredView(source, R.id.edit_income_tags_selection_item_view, "field 'mTagsSelectionItemView'");
    target.mTagsSelectionItemView = view;
    view = finder.findRequiredView(source, R.id.edit_income_tags_selection_view, "field 'mTagsSelectionView'");
    target.mTagsSelectionView = finder.castView(view, R.id.edit_income_tags_selection_view, "field 'mTagsSelectionView'");
    view = finder.findRequiredView(source, R.id.edit_income_savings_account_money_item, "field 'mSavingsAccountMoneyItem'");
    // The savings and expense rows are kept as plain containers because initViews searches inside
    // them for their own text and edit_text children.
    target.mSavingsAccountMoneyItem = view;
    view = finder.findRequiredView(source, R.id.edit_income_expense_account_money_item, "field 'mExpenseAccountMoneyItem'");
    target.mExpenseAccountMoneyItem = view;
    view = finder.findRequiredView(source, R.id.edit_income_previous_day_image_view, "field 'mPreviousDayImageView'");
    target.mPreviousDayImageView = finder.castView(view, R.id.edit_income_previous_day_image_view, "field 'mPreviousDayImageView'");
    view = finder.findRequiredView(source, R.id.edit_income_next_day_image_view, "field 'mNextDayImageView'");
    target.mNextDayImageView = finder.castView(view, R.id.edit_income_next_day_image_view, "field 'mNextDayImageView'");
    view = finder.findRequiredView(source, R.id.edit_income_day_text_view, "field 'mIncomeDayTextView'");
    target.mIncomeDayTextView = finder.castView(view, R.id.edit_income_day_text_view, "field 'mIncomeDayTextView'");
    view = finder.findRequiredView(source, R.id.edit_income_note_edit_text, "field 'mIncomeNoteEditText'");
    target.mIncomeNoteEditText = finder.castView(view, R.id.edit_income_note_edit_text, "field 'mIncomeNoteEditText'");
    view = finder.findRequiredView(source, R.id.edit_income_delete_text_view, "field 'mEditIncomeDeleteTextView'");
    // The delete entry only needs click handling, so it is stored without a cast.
    target.mEditIncomeDeleteTextView = view;
  }

  /**
   * Clears the same fourteen references that bind sets, so the target stops holding the views. It
   * does not touch the views themselves or any listeners attached to them.
   */
  @Override public void unbind(T target) {
    target.mCurrencyCodeTextView = null;
    target.mMoneyEditText = null;
    target.mCalculatorImageView = null;
    target.mTagsCompletionView = null;
    target.mTagsEmptyItemView = null;
    target.mTagsSelectionItemView = null;
    target.mTagsSelectionView = null;
    target.mSavingsAccountMoneyItem = null;
    target.mExpenseAccountMoneyItem = null;
    target.mPreviousDayImageView = null;
    target.mNextDayImageView = null;
    target.mIncomeDayTextView = null;
    target.mIncomeNoteEditText = null;
    target.mEditIncomeDeleteTextView = null;
  }
}

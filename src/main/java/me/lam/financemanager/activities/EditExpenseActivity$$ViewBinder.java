/*
 * Finds each view that EditExpenseActivity binds, looks it up by id in the given source and stores
 * it in the matching field. Where the field is narrower than View, it casts the view first; unbind
 * sets the same twelve fields back to null.
 */
package me.lam.financemanager.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import butterknife.ButterKnife;

import me.lam.financemanager.R;
import me.lam.financemanager.faces.TagsCompletionView;
import me.lam.financemanager.faces.TagsSelectionView;

// Generated code from Butter Knife. Do not modify!
public class EditExpenseActivity$$ViewBinder<T extends EditExpenseActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup goes through findRequiredView, which fails rather than returning null when the id
   * is absent. The quoted field name is only passed along as a description for that failure.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text, "field 'mCurrencyCodeTextView'");
    target.mCurrencyCodeTextView = finder.castView(view, R.id.text, "field 'mCurrencyCodeTextView'");
    view = finder.findRequiredView(source, R.id.edit_text, "field 'mMoneyEditText'");
    target.mMoneyEditText = finder.castView(view, R.id.edit_text, "field 'mMoneyEditText'");
    view = finder.findRequiredView(source, R.id.image, "field 'mCalculatorImageView'");
    target.mCalculatorImageView = finder.castView(view, R.id.image, "field 'mCalculatorImageView'");
    view = finder.findRequiredView(source, R.id.edit_expense_tags_completion_view, "field 'mTagsCompletionView'");
    target.mTagsCompletionView = finder.castView(view, R.id.edit_expense_tags_completion_view, "field 'mTagsCompletionView'");
    // This field and the delete view below are declared as plain View, so no cast is needed and
    // the found view is assigned directly.
    view = finder.findRequiredView(source, R.id.edit_expense_tags_empty_item_view, "field 'mTagsEmptyItemView'");
    target.mTagsEmptyItemView = view;
    view = finder.findRequiredView(source, R.id.edit_expense_tags_selection_item_view, "field 'mTagsSelectionItemView'");
    target.mTagsSelectionItemView = view;
    view = finder.findRequiredView(source, R.id.edit_expense_tags_selection_view, "field 'mTagsSelectionView'");
    target.mTagsSelectionView = finder.castView(view, R.id.edit_expense_tags_selection_view, "field 'mTagsSelectionView'");
    view = finder.findRequiredView(source, R.id.edit_expense_previous_day_image_view, "field 'mPreviousDayImageView'");
    target.mPreviousDayImageView = finder.castView(view, R.id.edit_expense_previous_day_image_view, "field 'mPreviousDayImageView'");
    view = finder.findRequiredView(source, R.id.edit_expense_next_day_image_view, "field 'mNextDayImageView'");
    target.mNextDayImageView = finder.castView(view, R.id.edit_expense_next_day_image_view, "field 'mNextDayImageView'");
    view = finder.findRequiredView(source, R.id.edit_expense_day_text_view, "field 'mExpenseDayTextView'");
    target.mExpenseDayTextView = finder.castView(view, R.id.edit_expense_day_text_view, "field 'mExpenseDayTextView'");
    view = finder.findRequiredView(source, R.id.edit_expense_note_edit_text, "field 'mExpenseNoteEditText'");
    target.mExpenseNoteEditText = finder.castView(view, R.id.edit_expense_note_edit_text, "field 'mExpenseNoteEditText'");
    view = finder.findRequiredView(source, R.id.edit_expense_delete_text_view, "field 'mEditExpenseDeleteTextView'");
    target.mEditExpenseDeleteTextView = view;
  }

  /**
   * Clears every field that bind filled, so the activity stops holding the view hierarchy once it
   * is unbound.
   */
  @Override public void unbind(T target) {
    target.mCurrencyCodeTextView = null;
    target.mMoneyEditText = null;
    target.mCalculatorImageView = null;
    target.mTagsCompletionView = null;
    target.mTagsEmptyItemView = null;
    target.mTagsSelectionItemView = null;
    target.mTagsSelectionView = null;
    target.mPreviousDayImageView = null;
    target.mNextDayImageView = null;
    target.mExpenseDayTextView = null;
    target.mExpenseNoteEditText = null;
    target.mEditExpenseDeleteTextView = null;
  }
}

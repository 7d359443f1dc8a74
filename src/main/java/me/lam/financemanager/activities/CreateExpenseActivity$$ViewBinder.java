/*
 * Copies views out of a layout into the matching fields of a CreateExpenseActivity, and later
 * clears them. bind looks up each required view by resource id and casts it to the field's
 * declared type. unbind sets the same eleven fields back to null.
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
public class CreateExpenseActivity$$ViewBinder<T extends me.lam.financemanager.activities.CreateExpenseActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each view is fetched with findRequiredView, and the description string names the target field
   * so a lookup failure reports that field. castView then converts the view to the field's type.
   * Generic ids such as R.id.text, R.id.edit_text and R.id.image are used, so these lookups depend
   * on the layout that source comes from.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text, "field 'mCurrencyCodeTextView'");
    target.mCurrencyCodeTextView = finder.castView(view, R.id.text, "field 'mCurrencyCodeTextView'");
    view = finder.findRequiredView(source, R.id.edit_text, "field 'mMoneyEditText'");
    target.mMoneyEditText = finder.castView(view, R.id.edit_text, "field 'mMoneyEditText'");
    view = finder.findRequiredView(source, R.id.image, "field 'mCalculatorImageView'");
    target.mCalculatorImageView = finder.castView(view, R.id.image, "field 'mCalculatorImageView'");
    view = finder.findRequiredView(source, R.id.create_expense_tags_completion_view, "field 'mTagsCompletionView'");
    target.mTagsCompletionView = finder.castView(view, R.id.create_expense_tags_completion_view, "field 'mTagsCompletionView'");
    view = finder.findRequiredView(source, R.id.create_expense_tags_empty_item_view, "field 'mTagsEmptyItemView'");
    // The two tag item containers are declared as plain View, so the found view is stored without
    // a cast.
    target.mTagsEmptyItemView = view;
    view = finder.findRequiredView(source, R.id.create_expense_tags_selection_item_view, "field 'mTagsSelectionItemView'");
    target.mTagsSelectionItemView = view;
    view = finder.findRequiredView(source, R.id.create_expense_tags_selection_view, "field 'mTagsSelectionView'");
    target.mTagsSelectionView = finder.castView(view, R.id.create_expense_tags_selection_view, "field 'mTagsSelectionView'");
    view = finder.findRequiredView(source, R.id.create_expense_previous_day_image_view, "field 'mPreviousDayImageView'");
    target.mPreviousDayImageView = finder.castView(view, R.id.create_expense_previous_day_image_view, "field 'mPreviousDayImageView'");
    view = finder.findRequiredView(source, R.id.create_expense_next_day_image_view, "field 'mNextDayImageView'");
    target.mNextDayImageView = finder.castView(view, R.id.create_expense_next_day_image_view, "field 'mNextDayImageView'");
    view = finder.findRequiredView(source, R.id.create_expense_day_text_view, "field 'mExpenseDayTextView'");
    target.mExpenseDayTextView = finder.castView(view, R.id.create_expense_day_text_view, "field 'mExpenseDayTextView'");
    view = finder.findRequiredView(source, R.id.create_expense_note_edit_text, "field 'mExpenseNoteEditText'");
    target.mExpenseNoteEditText = finder.castView(view, R.id.create_expense_note_edit_text, "field 'mExpenseNoteEditText'");
  }

  /**
   * Nulls the same fields that bind filled, in the same order, which drops the activity's
   * references to the views. Any field access after this sees null.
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
  }
}

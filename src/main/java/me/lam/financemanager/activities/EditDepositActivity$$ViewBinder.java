/*
 * Connects EditDepositActivity's view fields to its layout. bind looks up each id in source
 * through the finder and stores the view in the matching field of target. unbind clears those same
 * fields. bind has to run after the layout is set, because every lookup is required.
 */
package me.lam.financemanager.activities;

import android.view.View;

import butterknife.ButterKnife;

import me.lam.financemanager.R;

public class EditDepositActivity$$ViewBinder<T extends EditDepositActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * A missing id stops binding with an error that names the quoted field. castView narrows each
   * view to its field's declared type. The three fields typed as plain View (deposit layout, undo
   * item and undo text) take the view as found.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.deposit_layout, "field 'mDepositItemView'");
    target.mDepositItemView = view;
    view = finder.findRequiredView(source, R.id.text, "field 'mCurrencyCodeTextView'");
    target.mCurrencyCodeTextView = finder.castView(view, R.id.text, "field 'mCurrencyCodeTextView'");
    view = finder.findRequiredView(source, R.id.edit_text, "field 'mMoneyEditText'");
    target.mMoneyEditText = finder.castView(view, R.id.edit_text, "field 'mMoneyEditText'");
    view = finder.findRequiredView(source, R.id.image, "field 'mCalculatorImageView'");
    target.mCalculatorImageView = finder.castView(view, R.id.image, "field 'mCalculatorImageView'");
    view = finder.findRequiredView(source, R.id.deposit_tips_text_1, "field 'mTips1TextView'");
    target.mTips1TextView = finder.castView(view, R.id.deposit_tips_text_1, "field 'mTips1TextView'");
    view = finder.findRequiredView(source, R.id.deposit_previous_day_image_view, "field 'mPreviousDayImageView'");
    target.mPreviousDayImageView = finder.castView(view, R.id.deposit_previous_day_image_view, "field 'mPreviousDayImageView'");
    view = finder.findRequiredView(source, R.id.deposit_next_day_image_view, "field 'mNextDayImageView'");
    target.mNextDayImageView = finder.castView(view, R.id.deposit_next_day_image_view, "field 'mNextDayImageView'");
    view = finder.findRequiredView(source, R.id.deposit_day_text_view, "field 'mDepositDayTextView'");
    target.mDepositDayTextView = finder.castView(view, R.id.deposit_day_text_view, "field 'mDepositDayTextView'");
    view = finder.findRequiredView(source, R.id.deposit_undo_item, "field 'mDepositUndoItemView'");
    target.mDepositUndoItemView = view;
    view = finder.findRequiredView(source, R.id.deposit_undo_text_view, "field 'mDepositUndoTextView'");
    target.mDepositUndoTextView = view;
  }

  /**
   * Sets the ten bound fields back to null so the activity no longer holds its views. It mirrors
   * bind field for field, so a field added to one must be added to the other.
   */
  @Override public void unbind(T target) {
    target.mDepositItemView = null;
    target.mCurrencyCodeTextView = null;
    target.mMoneyEditText = null;
    target.mCalculatorImageView = null;
    target.mTips1TextView = null;
    target.mPreviousDayImageView = null;
    target.mNextDayImageView = null;
    target.mDepositDayTextView = null;
    target.mDepositUndoItemView = null;
    target.mDepositUndoTextView = null;
  }
}

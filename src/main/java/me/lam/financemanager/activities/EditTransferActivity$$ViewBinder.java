/*
 * Attaches the views of an EditTransferActivity layout to the activity's fields and detaches them
 * again. bind looks up each of the twelve views by id in source through the ButterKnife Finder and
 * casts the typed ones to their field type. unbind sets the same twelve fields back to null so the
 * activity no longer holds them.
 */
package me.lam.financemanager.activities;

import android.view.View;

import butterknife.ButterKnife;

import me.lam.financemanager.R;

/**
 * The type parameter lets the binder fill any EditTransferActivity subclass. The fields are
 * assigned directly, so they cannot be private in the activity.
 */
public class EditTransferActivity$$ViewBinder<T extends EditTransferActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when no view with the id exists, and the quoted field name only goes
    // into that error message. The first four fields are plain View, so no cast follows them.
    view = finder.findRequiredView(source, R.id.edit_transfer_layout, "field 'mEditTransferLayoutView'");
    target.mEditTransferLayoutView = view;
    view = finder.findRequiredView(source, R.id.edit_transfer_card, "field 'mEditTransferCardView'");
    target.mEditTransferCardView = view;
    view = finder.findRequiredView(source, R.id.transfer_detail_card, "field 'mTransferDetailCardView'");
    target.mTransferDetailCardView = view;
    view = finder.findRequiredView(source, R.id.transfer_undo_or_delete_item, "field 'mTransferUndoOrDeleteItemView'");
    target.mTransferUndoOrDeleteItemView = view;
    view = finder.findRequiredView(source, R.id.edit_transfer_tips_text, "field 'mTipsTextView'");
    // castView converts the found view to the field's declared type, here TextView, and reports
    // the same field name if the view is of another type.
    target.mTipsTextView = finder.castView(view, R.id.edit_transfer_tips_text, "field 'mTipsTextView'");
    view = finder.findRequiredView(source, R.id.text, "field 'mCurrencyCodeTextView'");
    target.mCurrencyCodeTextView = finder.castView(view, R.id.text, "field 'mCurrencyCodeTextView'");
    view = finder.findRequiredView(source, R.id.edit_text, "field 'mMoneyEditText'");
    target.mMoneyEditText = finder.castView(view, R.id.edit_text, "field 'mMoneyEditText'");
    view = finder.findRequiredView(source, R.id.image, "field 'mCalculatorImageView'");
    target.mCalculatorImageView = finder.castView(view, R.id.image, "field 'mCalculatorImageView'");
    view = finder.findRequiredView(source, R.id.edit_transfer_date_text, "field 'mEditTransferDateTextView'");
    target.mEditTransferDateTextView = finder.castView(view, R.id.edit_transfer_date_text, "field 'mEditTransferDateTextView'");
    view = finder.findRequiredView(source, R.id.transfer_detail_amount_text, "field 'mTransferDetailAmountTextView'");
    target.mTransferDetailAmountTextView = finder.castView(view, R.id.transfer_detail_amount_text, "field 'mTransferDetailAmountTextView'");
    view = finder.findRequiredView(source, R.id.transfer_detail_date_text, "field 'mTransferDetailDateTextView'");
    target.mTransferDetailDateTextView = finder.castView(view, R.id.transfer_detail_date_text, "field 'mTransferDetailDateTextView'");
    view = finder.findRequiredView(source, R.id.transfer_undo_or_delete_text_view, "field 'mTransferUndoOrDeleteTextView'");
    target.mTransferUndoOrDeleteTextView = finder.castView(view, R.id.transfer_undo_or_delete_text_view, "field 'mTransferUndoOrDeleteTextView'");
  }

  @Override public void unbind(T target) {
    // This clears the same set of fields that bind fills. A field added to bind without a matching
    // line here keeps its view referenced after unbind.
    target.mEditTransferLayoutView = null;
    target.mEditTransferCardView = null;
    target.mTransferDetailCardView = null;
    target.mTransferUndoOrDeleteItemView = null;
    target.mTipsTextView = null;
    target.mCurrencyCodeTextView = null;
    target.mMoneyEditText = null;
    target.mCalculatorImageView = null;
    target.mEditTransferDateTextView = null;
    target.mTransferDetailAmountTextView = null;
    target.mTransferDetailDateTextView = null;
    target.mTransferUndoOrDeleteTextView = null;
  }
}

/*
 * Connects the withdrawal screen's layout views to the matching fields of a WithdrawalActivity.
 * bind looks up each view by id inside source and assigns it to its field, casting it when the
 * field has a narrower type than View. unbind sets the same thirteen fields back to null, so calls
 * are expected in bind-then-unbind order.
 */
package me.lam.financemanager.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import butterknife.ButterKnife;

import me.lam.financemanager.R;

/**
 * Declared generic over any WithdrawalActivity subtype, so the same binder fills the
 * package-visible fields whether the target is that class or a subclass.
 */
public class WithdrawalActivity$$ViewBinder<T extends me.lam.financemanager.activities.WithdrawalActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // A single local is reused for every lookup; each found view is written to its field before
    // the next lookup replaces it.
    View view;
    // findRequiredView throws when the id is missing, using the quoted field description in its
    // message, so every id listed here must exist in source's view hierarchy.
    view = finder.findRequiredView(source, R.id.withdrawal_layout, "field 'mWithdrawalItemView'");
    // Fields typed as plain View take the found view directly; typed fields go through castView,
    // which reports the same description if the view has the wrong class.
    target.mWithdrawalItemView = view;
    view = finder.findRequiredView(source, R.id.text, "field 'mCurrencyCodeTextView'");
    target.mCurrencyCodeTextView = finder.castView(view, R.id.text, "field 'mCurrencyCodeTextView'");
    view = finder.findRequiredView(source, R.id.edit_text, "field 'mMoneyEditText'");
    target.mMoneyEditText = finder.castView(view, R.id.edit_text, "field 'mMoneyEditText'");
    view = finder.findRequiredView(source, R.id.image, "field 'mCalculatorImageView'");
    target.mCalculatorImageView = finder.castView(view, R.id.image, "field 'mCalculatorImageView'");
    view = finder.findRequiredView(source, R.id.withdrawal_tips_text_1, "field 'mTips1TextView'");
    target.mTips1TextView = finder.castView(view, R.id.withdrawal_tips_text_1, "field 'mTips1TextView'");
    view = finder.findRequiredView(source, R.id.withdrawal_tips_text_2, "field 'mTips2TextView'");
    target.mTips2TextView = finder.castView(view, R.id.withdrawal_tips_text_2, "field 'mTips2TextView'");
    view = finder.findRequiredView(source, R.id.withdrawal_previous_day_image_view, "field 'mPreviousDayImageView'");
    target.mPreviousDayImageView = finder.castView(view, R.id.withdrawal_previous_day_image_view, "field 'mPreviousDayImageView'");
    view = finder.findRequiredView(source, R.id.withdrawal_next_day_image_view, "field 'mNextDayImageView'");
    target.mNextDayImageView = finder.castView(view, R.id.withdrawal_next_day_image_view, "field 'mNextDayImageView'");
    // The field is a TextSwitcher even though the id reads like a text view, so castView only
    // succeeds when that layout element is a TextSwitcher.
    view = finder.findRequiredView(source, R.id.withdrawal_day_text_view, "field 'mWithdrawalDayTextView'");
    target.mWithdrawalDayTextView = finder.castView(view, R.id.withdrawal_day_text_view, "field 'mWithdrawalDayTextView'");
    view = finder.findRequiredView(source, R.id.allocate_to_text, "field 'mAllocateToTextView'");
    target.mAllocateToTextView = finder.castView(view, R.id.allocate_to_text, "field 'mAllocateToTextView'");
    // These two ids name whole included rows; the label and edit field inside each row are looked
    // up later by the activity, not here.
    view = finder.findRequiredView(source, R.id.allocate_income_savings_account_money_item, "field 'mSavingsAccountMoneyItem'");
    target.mSavingsAccountMoneyItem = view;
    view = finder.findRequiredView(source, R.id.allocate_income_expense_account_money_item, "field 'mExpenseAccountMoneyItem'");
    target.mExpenseAccountMoneyItem = view;
    view = finder.findRequiredView(source, R.id.withdrawal_tips_text_caption_layout, "field 'mWithdrawalTipsTextCaptionLayoutView'");
    target.mWithdrawalTipsTextCaptionLayoutView = view;
  }

  @Override
  public void unbind(T target) {
    // Clearing in the same order as bind releases every view reference the target held.
    target.mWithdrawalItemView = null;
    target.mCurrencyCodeTextView = null;
    target.mMoneyEditText = null;
    target.mCalculatorImageView = null;
    target.mTips1TextView = null;
    target.mTips2TextView = null;
    target.mPreviousDayImageView = null;
    target.mNextDayImageView = null;
    target.mWithdrawalDayTextView = null;
    target.mAllocateToTextView = null;
    target.mSavingsAccountMoneyItem = null;
    target.mExpenseAccountMoneyItem = null;
    target.mWithdrawalTipsTextCaptionLayoutView = null;
  }
}

/*
 * Wires the eleven DepositActivity fields to their views in the given source and sets them back to
 * null on unbind. bind has to run before the activity reads any of these fields, and after unbind
 * none of them can be used.
 */
package me.lam.financemanager.activities;

import butterknife.ButterKnife;

import me.lam.financemanager.R;

public class DepositActivity$$ViewBinder<T extends DepositActivity> implements ButterKnife.ViewBinder<T> {
    /**
     * Each lookup goes through findRequiredView, which fails and reports the quoted field name
     * when the id is missing from the source. castView converts the found view to the field's
     * declared type. The deposit_layout and deposit_tips_text_caption_layout fields are declared
     * as plain View, so they are assigned without a cast.
     */
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        target.mDepositItemView = finder.findRequiredView(source, R.id.deposit_layout, "field 'mDepositItemView'");
        target.mCurrencyCodeTextView = finder.castView(finder.findRequiredView(source, R.id.text, "field 'mCurrencyCodeTextView'"), R.id.text, "field 'mCurrencyCodeTextView'");
        target.mMoneyEditText = finder.castView(finder.findRequiredView(source, R.id.edit_text, "field 'mMoneyEditText'"), R.id.edit_text, "field 'mMoneyEditText'");
        target.mCalculatorImageView = finder.castView(finder.findRequiredView(source, R.id.image, "field 'mCalculatorImageView'"), R.id.image, "field 'mCalculatorImageView'");
        target.mTips1TextView = finder.castView(finder.findRequiredView(source, R.id.deposit_tips_text_1, "field 'mTips1TextView'"), R.id.deposit_tips_text_1, "field 'mTips1TextView'");
        target.mTips2TextView = finder.castView(finder.findRequiredView(source, R.id.deposit_tips_text_2, "field 'mTips2TextView'"), R.id.deposit_tips_text_2, "field 'mTips2TextView'");
        target.mTips3TextView = finder.castView(finder.findRequiredView(source, R.id.deposit_tips_text_3, "field 'mTips3TextView'"), R.id.deposit_tips_text_3, "field 'mTips3TextView'");
        target.mPreviousDayImageView = finder.castView(finder.findRequiredView(source, R.id.deposit_previous_day_image_view, "field 'mPreviousDayImageView'"), R.id.deposit_previous_day_image_view, "field 'mPreviousDayImageView'");
        target.mNextDayImageView = finder.castView(finder.findRequiredView(source, R.id.deposit_next_day_image_view, "field 'mNextDayImageView'"), R.id.deposit_next_day_image_view, "field 'mNextDayImageView'");
        target.mDepositDayTextView = finder.castView(finder.findRequiredView(source, R.id.deposit_day_text_view, "field 'mDepositDayTextView'"), R.id.deposit_day_text_view, "field 'mDepositDayTextView'");
        target.mDepositTipsTextCaptionLayoutView = finder.findRequiredView(source, R.id.deposit_tips_text_caption_layout, "field 'mDepositTipsTextCaptionLayoutView'");
    }

    /**
     * Nulls each of the eleven fields that bind assigned, one for one, so the activity keeps no
     * view references afterwards.
     */
    @Override
    public void unbind(T target) {
        target.mDepositItemView = null;
        target.mCurrencyCodeTextView = null;
        target.mMoneyEditText = null;
        target.mCalculatorImageView = null;
        target.mTips1TextView = null;
        target.mTips2TextView = null;
        target.mTips3TextView = null;
        target.mPreviousDayImageView = null;
        target.mNextDayImageView = null;
        target.mDepositDayTextView = null;
        target.mDepositTipsTextCaptionLayoutView = null;
    }
}

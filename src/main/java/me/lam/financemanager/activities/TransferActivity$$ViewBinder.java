/*
 * Copies six views out of an inflated layout into the matching fields of a TransferActivity, and
 * clears them again. bind runs one find-and-cast step per field against the given source. unbind
 * drops each reference so the activity no longer holds those views.
 */
package me.lam.financemanager.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import me.lam.financemanager.R;

public class TransferActivity$$ViewBinder<T extends TransferActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The container is kept as a plain View. Every later field is cast to its declared widget
        // type, and the quoted string names that field in the error raised when the id is missing
        // or of the wrong type.
        view = finder.findRequiredView(source, R.id.transfer_layout, "field 'mTransferItemView'");
        target.mTransferItemView = view;
        view = finder.findRequiredView(source, R.id.text, "field 'mCurrencyCodeTextView'");
        target.mCurrencyCodeTextView = finder.castView(view, R.id.text, "field 'mCurrencyCodeTextView'");
        view = finder.findRequiredView(source, R.id.edit_text, "field 'mMoneyEditText'");
        target.mMoneyEditText = finder.castView(view, R.id.edit_text, "field 'mMoneyEditText'");
        view = finder.findRequiredView(source, R.id.image, "field 'mCalculatorImageView'");
        target.mCalculatorImageView = finder.castView(view, R.id.image, "field 'mCalculatorImageView'");
        view = finder.findRequiredView(source, R.id.transfer_tips_text_1, "field 'mTips1TextView'");
        target.mTips1TextView = finder.castView(view, R.id.transfer_tips_text_1, "field 'mTips1TextView'");
        view = finder.findRequiredView(source, R.id.transfer_tips_text_2, "field 'mTips2TextView'");
        target.mTips2TextView = finder.castView(view, R.id.transfer_tips_text_2, "field 'mTips2TextView'");
    }
    @Override public void unbind(T target) {
        // These are the same six fields that bind sets, so after this call none of the views are
        // reachable through the target.
        target.mTransferItemView = null;
        target.mCurrencyCodeTextView = null;
        target.mMoneyEditText = null;
        target.mCalculatorImageView = null;
        target.mTips1TextView = null;
        target.mTips2TextView = null;
    }
}

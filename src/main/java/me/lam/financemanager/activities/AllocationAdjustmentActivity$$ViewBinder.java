/*
 * Binds the allocation adjustment screen's views into the activity's fields and releases them
 * again. bind looks up each of the six views by id from the source through the finder and casts
 * the header and date views to TextView. unbind nulls the same six fields.
 */
package me.lam.financemanager.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import me.lam.financemanager.R;

public class AllocationAdjustmentActivity$$ViewBinder<T extends me.lam.financemanager.activities.AllocationAdjustmentActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup is required, so findRequiredView fails with the quoted field description when an
   * id is absent, and the layout must contain all six ids. castView is used only where the target
   * field is a TextView; the three plain View fields take the lookup result directly.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.allocation_adjustment_layout, "field 'mAllocationAdjustmentLayoutView'");
    target.mAllocationAdjustmentLayoutView = view;
    view = finder.findRequiredView(source, R.id.allocation_adjustment_savings_account_money_item, "field 'mSavingsAccountMoneyItem'");
    target.mSavingsAccountMoneyItem = view;
    view = finder.findRequiredView(source, R.id.allocation_adjustment_expense_account_money_item, "field 'mExpenseAccountMoneyItem'");
    target.mExpenseAccountMoneyItem = view;
    view = finder.findRequiredView(source, R.id.allocation_adjustment_header_text_1, "field 'mAllocationAdjustmentHeader1TextView'");
    target.mAllocationAdjustmentHeader1TextView = finder.castView(view, R.id.allocation_adjustment_header_text_1, "field 'mAllocationAdjustmentHeader1TextView'");
    view = finder.findRequiredView(source, R.id.allocation_adjustment_header_text_2, "field 'mAllocationAdjustmentHeader2TextView'");
    target.mAllocationAdjustmentHeader2TextView = finder.castView(view, R.id.allocation_adjustment_header_text_2, "field 'mAllocationAdjustmentHeader2TextView'");
    view = finder.findRequiredView(source, R.id.allocation_adjustment_date_text, "field 'mAllocationAdjustmentDateTextView'");
    target.mAllocationAdjustmentDateTextView = finder.castView(view, R.id.allocation_adjustment_date_text, "field 'mAllocationAdjustmentDateTextView'");
  }

  /**
   * Clears each field that bind set, so the target stops holding the views after unbinding.
   */
  @Override public void unbind(T target) {
    target.mAllocationAdjustmentLayoutView = null;
    target.mSavingsAccountMoneyItem = null;
    target.mExpenseAccountMoneyItem = null;
    target.mAllocationAdjustmentHeader1TextView = null;
    target.mAllocationAdjustmentHeader2TextView = null;
    target.mAllocationAdjustmentDateTextView = null;
  }
}

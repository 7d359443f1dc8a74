/*
 * ButterKnife binder that fills AllocateIncomeActivity's @Bind fields from its inflated layout and
 * clears them again. bind looks up each id through the Finder and assigns the field directly,
 * which is why those fields are package-private rather than private. unbind resets all seven to
 * null.
 */
package me.lam.financemanager.activities;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import me.lam.financemanager.R;

public class AllocateIncomeActivity$$ViewBinder<T extends AllocateIncomeActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from the layout; the quoted text names the
    // field in that error.
    view = finder.findRequiredView(source, R.id.allocate_income_savings_account_money_item, "field 'mSavingsAccountMoneyItem'");
    // The two account rows stay plain View; the activity looks up their label and edit field
    // children itself.
    target.mSavingsAccountMoneyItem = view;
    view = finder.findRequiredView(source, R.id.allocate_income_expense_account_money_item, "field 'mExpenseAccountMoneyItem'");
    target.mExpenseAccountMoneyItem = view;
    view = finder.findRequiredView(source, R.id.allocate_to_text, "field 'mAllocateToTextView'");
    // castView checks that the found view is a TextView before the field takes it.
    target.mAllocateToTextView = finder.<TextView>castView(view, R.id.allocate_to_text, "field 'mAllocateToTextView'");
    view = finder.findRequiredView(source, R.id.allocate_tips_text, "field 'mAllocateTipsTextView'");
    target.mAllocateTipsTextView = finder.<TextView>castView(view, R.id.allocate_tips_text, "field 'mAllocateTipsTextView'");
    view = finder.findRequiredView(source, R.id.allocate_list_title_text, "field 'mAllocateListTitleTextView'");
    target.mAllocateListTitleTextView = finder.<TextView>castView(view, R.id.allocate_list_title_text, "field 'mAllocateListTitleTextView'");
    view = finder.findRequiredView(source, R.id.allocate_list_layout, "field 'mAllocateListLayout'");
    target.mAllocateListLayout = view;
    view = finder.findRequiredView(source, R.id.allocate_list, "field 'mAllocateList'");
    target.mAllocateList = finder.<LinearLayout>castView(view, R.id.allocate_list, "field 'mAllocateList'");
  }

  /**
   * Nulling the fields drops the activity's references to its views once unbound.
   */
  @Override public void unbind(T target) {
    target.mSavingsAccountMoneyItem = null;
    target.mExpenseAccountMoneyItem = null;
    target.mAllocateToTextView = null;
    target.mAllocateTipsTextView = null;
    target.mAllocateListTitleTextView = null;
    target.mAllocateListLayout = null;
    target.mAllocateList = null;
  }
}

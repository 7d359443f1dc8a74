/*
 * Wires the settings screen's layout views into the fields of a SettingsActivity and clears them
 * again. bind looks up each view by its resource id inside source and casts it to the field's
 * declared type wherever that type is narrower than View. A missing view makes binding fail, and
 * the error names the field. unbind nulls the same fourteen fields that bind assigns, so the two
 * lists must be kept in step whenever a bound field is added or removed.
 */
package me.lam.financemanager.activities;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import me.lam.financemanager.R;

public class SettingsActivity$$ViewBinder<T extends SettingsActivity> implements ViewBinder<T> {
    /**
     * The quoted description passed with each id is used only in the error raised when that view
     * is absent, so it should name the field being assigned.
     */
    @Override
    public void bind(final Finder finder, final T target, Object source) {
        target.mBottomSheetLayout = finder.castView(finder.findRequiredView(source, R.id.settings_bottom_sheet, "field 'mBottomSheetLayout'"), R.id.settings_bottom_sheet, "field 'mBottomSheetLayout'");
        // The group containers, the divider and the reminder row are declared as plain View, so
        // they skip castView; only fields of a narrower type go through the cast.
        target.mGroup1 = finder.findRequiredView(source, R.id.group_1, "field 'mGroup1'");
        target.mLockPatternItem = finder.castView(finder.findRequiredView(source, R.id.lock_pattern_item, "field 'mLockPatternItem'"), R.id.lock_pattern_item, "field 'mLockPatternItem'");
        target.mGroup2 = finder.findRequiredView(source, R.id.group_2, "field 'mGroup2'");
        target.mAddInvestmentAccountItem = finder.castView(finder.findRequiredView(source, R.id.add_investment_account_item, "field 'mAddInvestmentAccountItem'"), R.id.add_investment_account_item, "field 'mAddInvestmentAccountItem'");
        target.mShowAllInvestmentAccountsDivider = finder.findRequiredView(source, R.id.show_all_investment_accounts_divider, "field 'mShowAllInvestmentAccountsDivider'");
        target.mShowAllInvestmentAccountsItem = finder.castView(finder.findRequiredView(source, R.id.show_all_investment_accounts_item, "field 'mShowAllInvestmentAccountsItem'"), R.id.show_all_investment_accounts_item, "field 'mShowAllInvestmentAccountsItem'");
        target.mCurrencyExchangeHistoryItem = finder.castView(finder.findRequiredView(source, R.id.currency_exchange_history_item, "field 'mCurrencyExchangeHistoryItem'"), R.id.currency_exchange_history_item, "field 'mCurrencyExchangeHistoryItem'");
        target.mRenameTagsItem = finder.castView(finder.findRequiredView(source, R.id.rename_tags_item, "field 'mRenameTagsItem'"), R.id.rename_tags_item, "field 'mRenameTagsItem'");
        target.mResetBalancesItem = finder.castView(finder.findRequiredView(source, R.id.reset_balances_item, "field 'mResetBalancesItem'"), R.id.reset_balances_item, "field 'mResetBalancesItem'");
        target.mGroup3 = finder.findRequiredView(source, R.id.group_3, "field 'mGroup3'");
        target.mBackupViaEmailItem = finder.castView(finder.findRequiredView(source, R.id.backup_via_email_item, "field 'mBackupViaEmailItem'"), R.id.backup_via_email_item, "field 'mBackupViaEmailItem'");
        target.mRestoreFromSDCardItem = finder.castView(finder.findRequiredView(source, R.id.restore_from_sd_card_item, "field 'mRestoreFromSDCardItem'"), R.id.restore_from_sd_card_item, "field 'mRestoreFromSDCardItem'");
        // Only the reminder row container is bound here; the activity finds the two text views
        // inside it later by id.
        target.mDailyReminderItem = finder.findRequiredView(source, R.id.daily_reminder_item, "field 'mDailyReminderItem'");
    }

    /**
     * Nulling every field drops the references to the old layout's views, so the activity no
     * longer holds them after unbinding.
     */
    @Override
    public void unbind(T target) {
        target.mBottomSheetLayout = null;
        target.mGroup1 = null;
        target.mLockPatternItem = null;
        target.mGroup2 = null;
        target.mAddInvestmentAccountItem = null;
        target.mShowAllInvestmentAccountsDivider = null;
        target.mShowAllInvestmentAccountsItem = null;
        target.mCurrencyExchangeHistoryItem = null;
        target.mRenameTagsItem = null;
        target.mResetBalancesItem = null;
        target.mGroup3 = null;
        target.mBackupViaEmailItem = null;
        target.mRestoreFromSDCardItem = null;
        target.mDailyReminderItem = null;
    }
}

/*
 * Drives investment accounts through their screens and checks the stored rows through
 * AccountScreens.rows, which shows currency, one amount, a second amount or null, the account
 * name, and "hidden" when an account is hidden. The rows with null are the accounts themselves,
 * carrying their total value. Deposit and withdrawal rows split an amount between the savings and
 * expense accounts, and these two accounts begin at a start balance. Deposits and withdrawals need
 * a start balance first, and a deposit may not take more than savings holds.
 */
package me.lam.financemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: investment accounts (add, value, deposit, withdrawal, edit/undo, rename, delete or hide, show again). */
@RunWith(RobolectricTestRunner.class)
public class InvestmentAccountTest {

    @Test
    public void addAnAccountInSettingsAndUpdateItsValue() throws Exception {
        me.lam.financemanager.activities.MainActivity main = TestApp.startMain();
        android.app.Activity settings = AccountScreens.openSettings(main);
        AccountScreens.tapText(settings, "Add investment account");
        AccountScreens.submitDialogText("Stocks");
        assertTrue(settings.isFinishing());
        // The new account starts at value 0 in USD.
        assertEquals(Arrays.asList("USD 0.0 null Stocks"), AccountScreens.rows());

        AccountScreens.openBalances(main);
        android.app.Activity update = AccountScreens.openFromSheet(main, "Stocks", "Update total account value");
        AccountScreens.retype(update, R.id.edit_text, "500");
        AccountScreens.save(update, R.id.update_total_account_value_toolbar);
        assertEquals(Arrays.asList("USD 500.0 null Stocks"), AccountScreens.rows());
        // The balances list shows the new value two texts after the account name.
        assertTrue(AccountScreens.textsAfter(main, "Stocks", 2).endsWith("USD500.00"));

        // A zero value is saved only once confirmed.
        update = AccountScreens.openFromSheet(main, "Stocks", "Update total account value");
        AccountScreens.retype(update, R.id.edit_text, "0");
        AccountScreens.save(update, R.id.update_total_account_value_toolbar);
        // A zero value opens a confirmation dialog instead of being saved, and the row keeps 500
        // until the user confirms.
        assertEquals(main.getString(R.string.update_total_account_value_zero_confirm_message), AccountScreens.dialogMessage());
        assertEquals(Arrays.asList("USD 500.0 null Stocks"), AccountScreens.rows());
        TestApp.saveState(update); // the app goes to the background while it asks
        AccountScreens.confirmDialog();
        assertEquals(Arrays.asList("USD 0.0 null Stocks"), AccountScreens.rows());
    }

    @Test
    public void depositAndWithdrawFromTheAccountSheet() throws Exception {
        me.lam.financemanager.activities.MainActivity main = TestApp.startMain();
        // The final argument 1 marks the account row. The rows inserted with 0 in the other tests
        // are the deposit and withdrawal rows.
        AccountScreens.insert("USD", 500.0, null, "Stocks", 1);
        // The start balance puts 100 in savings and 20 in expenses, and it shows up as the row
        // "USD 100.0 20.0".
        AccountScreens.startBalance("USD", 100, 20);
        AccountScreens.openBalances(main);

        android.app.Activity deposit = AccountScreens.openFromSheet(main, "Stocks", "Deposit");
        AccountScreens.retype(deposit, R.id.edit_text, "40");
        AccountScreens.save(deposit, R.id.deposit_toolbar);
        android.app.Activity withdrawal = AccountScreens.openFromSheet(main, "Stocks", "Withdrawal");
        AccountScreens.retype(withdrawal, R.id.edit_text, "30");
        // Savings above the total are capped at it, and the expense row is cleared.
        AccountScreens.retypeIn(withdrawal, R.id.allocate_income_savings_account_money_item, R.id.edit_text, "99");
        // The split reads as savings|expense, and 99 is cut down to the total of 30.
        assertEquals("30.00|", AccountScreens.split(withdrawal));
        // Typing 10 for expenses makes the saved savings part 20, as the final rows show: it is
        // the total minus the expense part.
        AccountScreens.retypeIn(withdrawal, R.id.allocate_income_expense_account_money_item, R.id.edit_text, "10");
        AccountScreens.save(withdrawal, R.id.withdrawal_toolbar);

        // The deposit is stored as -40 from savings, and the withdrawal as 20 to savings plus 10
        // to expenses. The account value of 500 does not change.
        assertEquals(Arrays.asList("USD 500.0 null Stocks", "USD 100.0 20.0", "USD -40.0 0.0 Stocks", "USD 20.0 10.0 Stocks"),
                AccountScreens.rows());
        // Savings come to 100 - 40 + 20 = 80, and expenses to 20 + 0 + 10 = 30.
        assertEquals("USD80.00", AccountScreens.textsAfter(main, "Savings account", 1));
        assertEquals("USD30.00", AccountScreens.textsAfter(main, "Expense account", 1));
    }

    @Test
    public void editADepositAndUndoAWithdrawalFromTheirRows() throws Exception {
        me.lam.financemanager.activities.MainActivity main = TestApp.startMain();
        AccountScreens.insert("USD", 500.0, null, "Stocks", 1);
        AccountScreens.startBalance("USD", 100, 20);
        // These two rows are the same deposit and withdrawal that the previous test creates
        // through the screens.
        AccountScreens.insert("USD", -40.0, 0.0, "Stocks", 0);
        AccountScreens.insert("USD", 20.0, 10.0, "Stocks", 0);
        AccountScreens.openIncomes(main);

        android.app.Activity edit = AccountScreens.openRow(main, "Deposit to Stocks");
        AccountScreens.retype(edit, R.id.edit_text, "90"); // 60 left in savings, plus its own 40
        AccountScreens.save(edit, R.id.deposit_toolbar);
        edit = AccountScreens.openRow(main, "Withdrawal from Stocks");
        AccountScreens.retypeIn(edit, R.id.allocate_income_savings_account_money_item, R.id.edit_text, "99");
        // The withdrawal opens with its stored total of 30, so the savings part is capped at that
        // amount.
        assertEquals("30.00|", AccountScreens.split(edit));
        // A total with a third decimal leaves rows that do not add up to it: asked again, not saved.
        AccountScreens.retype(edit, R.id.edit_text, "30.005");
        AccountScreens.retypeIn(edit, R.id.allocate_income_savings_account_money_item, R.id.edit_text, "10");
        AccountScreens.save(edit, R.id.withdrawal_toolbar);
        // The split check refuses the save and shows a dialog. This is why the withdrawal row is
        // still present for the Undo that follows.
        assertEquals(main.getString(R.string.split_must_add_up), AccountScreens.dialogMessage());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        AccountScreens.tapText(edit, "Undo");
        // Undoing a withdrawal asks for confirmation with its own message.
        assertEquals(main.getString(R.string.withdrawal_undo_confirm_message_3), AccountScreens.dialogMessage());
        AccountScreens.confirmDialog();

        // The deposit now holds the edited 90, and the withdrawal row is gone.
        assertEquals(Arrays.asList("USD 500.0 null Stocks", "USD 100.0 20.0", "USD -90.0 0.0 Stocks"), AccountScreens.rows());

        // The deposit's undo still runs after the app went to the background while it asked.
        edit = AccountScreens.openRow(main, "Deposit to Stocks");
        AccountScreens.tapText(edit, "Undo");
        TestApp.saveState(edit);
        AccountScreens.confirmDialog();
        // Undoing the deposit removes its row as well, which leaves only the account and the start
        // balance.
        assertEquals(Arrays.asList("USD 500.0 null Stocks", "USD 100.0 20.0"), AccountScreens.rows());
    }

    @Test
    public void renameHideShowAgainAndDeleteAccounts() throws Exception {
        me.lam.financemanager.activities.MainActivity main = TestApp.startMain();
        AccountScreens.insert("USD", 500.0, null, "Stocks", 1);
        AccountScreens.insert("USD", -40.0, 0.0, "Stocks", 0);
        AccountScreens.insert("USD", 0.0, null, "Gold", 0);
        AccountScreens.openBalances(main);

        AccountScreens.tapSheetItem(main, "Stocks", "Rename");
        // Gold is already an account name, so this rename is refused and the account keeps its
        // name.
        AccountScreens.submitDialogText("Gold");
        assertEquals("USD 500.0 null Stocks", AccountScreens.rows().get(0));
        AccountScreens.tapSheetItem(main, "Stocks", "Rename");
        // A rename to Funds also relabels the deposit row, as the rows checked below show.
        AccountScreens.submitDialogText("Funds");
        // With a deposit, deleting only hides the account.
        AccountScreens.tapSheetItem(main, "Funds", "Delete");
        assertEquals(main.getString(R.string.hide_investment_account_tips, "Funds"), AccountScreens.dialogMessage());
        AccountScreens.confirmDialog();
        // Gold has no deposit or withdrawal rows, so it gets the delete message and its row is
        // removed.
        AccountScreens.tapSheetItem(main, "Gold", "Delete");
        assertEquals(main.getString(R.string.delete_investment_account_tips, "Gold"), AccountScreens.dialogMessage());
        AccountScreens.confirmDialog();
        assertEquals(Arrays.asList("USD 500.0 null Funds hidden", "USD -40.0 0.0 Funds"), AccountScreens.rows());
        // A hidden account is no longer listed on the main screen.
        assertFalse(AccountScreens.shows(main, "Funds"));

        android.app.Activity settings = AccountScreens.openSettings(main);
        AccountScreens.tapText(settings, "Show all investment accounts");
        // Show all clears the hidden mark from every account, and the account comes back on the
        // main screen.
        assertEquals(Arrays.asList("USD 500.0 null Funds", "USD -40.0 0.0 Funds"), AccountScreens.rows());
        assertTrue(AccountScreens.shows(main, "Funds"));
    }

    @Test
    public void depositsNeedBalancesAndEnoughSavingsUntilTheStartBalance() throws Exception {
        me.lam.financemanager.activities.MainActivity main = TestApp.startMain();
        // No start balance exists yet, so the balances function is still off.
        AccountScreens.insert("USD", 0.0, null, "Stocks", 1);
        AccountScreens.openBalances(main);
        String enableFirst = main.getString(R.string.please_enable_the_balances_function_first);
        String notEnough = main.getString(R.string.savings_account_balance_deposit_not_enough);

        AccountScreens.tapSheetItem(main, "Stocks", "Deposit");
        // Deposit and withdrawal are both blocked with the same message until a start balance
        // exists.
        assertEquals(enableFirst, AccountScreens.dialogMessage());
        AccountScreens.confirmDialog();
        AccountScreens.tapSheetItem(main, "Stocks", "Withdrawal");
        assertEquals(enableFirst, AccountScreens.dialogMessage());

        // This balance holds 0 in savings and 50 in expenses, so a deposit finds no savings to
        // take from.
        AccountScreens.startBalance("USD", 0, 50);
        // Main is started again so that it reads the new start balance.
        main = TestApp.startMain();
        AccountScreens.tapSheetItem(main, "Stocks", "Deposit");
        assertEquals(notEnough, AccountScreens.dialogMessage());

        // This newer start balance has 100 in savings, and 100.01 is 0.01 over it.
        AccountScreens.startBalance("EUR", 100, 0);
        main = TestApp.startMain();
        android.app.Activity deposit = AccountScreens.openFromSheet(main, "Stocks", "Deposit");
        AccountScreens.retype(deposit, R.id.edit_text, "100.01");
        AccountScreens.save(deposit, R.id.deposit_toolbar);
        assertEquals(notEnough, AccountScreens.dialogMessage());
        AccountScreens.confirmDialog();
        // Dated before the start balance, the deposit is not checked.
        AccountScreens.goBackDays(deposit, R.id.deposit_previous_day_image_view, 2);
        AccountScreens.save(deposit, R.id.deposit_toolbar);
        // The saved deposit takes 100.01, more than the 100 in savings, and it is stored in EUR
        // like the latest start balance.
        assertEquals(Arrays.asList("USD 0.0 null Stocks", "USD 0.0 50.0", "EUR 100.0 0.0", "EUR -100.01 0.0 Stocks"),
                AccountScreens.rows());
    }
}

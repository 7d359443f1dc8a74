/*
 * Checks moving money from the savings account to the expense account through the app's screens,
 * and then changing, undoing and deleting such transfers from the income list. Each test restarts
 * the app with a fresh database via TestApp.startMain and writes a start balance of 100 savings
 * and 20 expense. It then reads the stored rows back through AccountScreens.rows, where each row
 * reads as currency, savings and expense. A transfer of x is stored as its own row of -x savings
 * and +x expense, so the balance cards show the sums over all rows.
 */
package me.lam.financemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: transfer from the savings to the expense account; edit, undo and delete a transfer. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    @Test
    public void transferFromTheSavingsCard() throws Exception {
        me.lam.financemanager.activities.MainActivity main = TestApp.startMain();
        AccountScreens.startBalance("USD", 100, 20);
        AccountScreens.openBalances(main);

        // The transfer screen is opened from the savings card's sheet, and saving 30 closes it.
        android.app.Activity transfer = AccountScreens.openFromSheet(main, "Savings account", "Transfer to expense account");
        AccountScreens.retype(transfer, R.id.edit_text, "30");
        AccountScreens.save(transfer, R.id.transfer_toolbar);

        assertTrue(transfer.isFinishing());
        // 100 - 30 = 70 is left on the savings card and 20 + 30 = 50 on the expense card. The next
        // two asserts read these from the text that follows each card's title.
        assertEquals(Arrays.asList("USD 100.0 20.0", "USD -30.0 30.0"), AccountScreens.rows());
        assertEquals("USD70.00", AccountScreens.textsAfter(main, "Savings account", 1));
        assertEquals("USD50.00", AccountScreens.textsAfter(main, "Expense account", 1));
    }

    @Test
    public void editUndoAndDeleteTransfersFromTheirRows() throws Exception {
        me.lam.financemanager.activities.MainActivity main = TestApp.startMain();
        AccountScreens.startBalance("USD", 100, 20);
        // These rows are written directly, not through the screens. The -30/30 row is later found
        // in the list by its amount "USD30.00" and sits at index 1, right after the start balance.
        AccountScreens.insert("USD", -30.0, 30.0, null, 0);
        AccountScreens.insert("USD", -5.0, 5.0, null, 2);
        AccountScreens.openIncomes(main);

        android.app.Activity edit = AccountScreens.openRow(main, "USD30.00");
        AccountScreens.retype(edit, R.id.edit_text, "50");
        AccountScreens.save(edit, R.id.edit_transfer_toolbar);
        assertEquals("USD -50.0 50.0", AccountScreens.rows().get(1));

        // The transfer's own 50 counts back: 50 left + 50 is enough for 90.
        edit = AccountScreens.openRow(main, "USD50.00");
        AccountScreens.retype(edit, R.id.edit_text, "90");
        AccountScreens.save(edit, R.id.edit_transfer_toolbar);
        assertEquals("USD -90.0 90.0", AccountScreens.rows().get(1));

        edit = AccountScreens.openRow(main, "USD90.00");
        AccountScreens.tapText(edit, "Undo transfer");
        assertEquals(main.getString(R.string.transfer_undo_confirm_message), AccountScreens.dialogMessage());
        // Writing the saved state to a Parcel while the confirmation shows checks that the
        // screen's state can be kept; the confirm afterwards must still work.
        TestApp.saveState(edit); // the app goes to the background while the dialog shows
        AccountScreens.confirmDialog();

        // A transfer older than the start balance can only be deleted.
        edit = AccountScreens.openRow(main, "USD5.00");
        // The editor of this older transfer offers no Save, only Delete.
        assertFalse(AccountScreens.shows(edit, "Save"));
        AccountScreens.tapText(edit, "Delete transfer");
        assertEquals(main.getString(R.string.transfer_delete_confirm_message_2), AccountScreens.dialogMessage());
        AccountScreens.confirmDialog();

        // After the undo and the delete, only the start balance is left.
        assertEquals(Arrays.asList("USD 100.0 20.0"), AccountScreens.rows());
    }

    @Test
    public void transfersNeedEnoughSavings() throws Exception {
        me.lam.financemanager.activities.MainActivity main = TestApp.startMain();
        AccountScreens.startBalance("USD", 100, 20);
        AccountScreens.openBalances(main);
        String notEnough = main.getString(R.string.savings_account_balance_transfer_not_enough);

        android.app.Activity transfer = AccountScreens.openFromSheet(main, "Savings account", "Transfer to expense account");
        // 100.01 is one cent more than the 100 of savings, so the app shows the not-enough message
        // and stays on the screen. After the dialog is closed, exactly 100 is accepted.
        AccountScreens.retype(transfer, R.id.edit_text, "100.01");
        AccountScreens.save(transfer, R.id.transfer_toolbar);
        assertEquals(notEnough, AccountScreens.dialogMessage());
        AccountScreens.confirmDialog();
        AccountScreens.retype(transfer, R.id.edit_text, "100");
        AccountScreens.save(transfer, R.id.transfer_toolbar);
        assertEquals(Arrays.asList("USD 100.0 20.0", "USD -100.0 100.0"), AccountScreens.rows());

        // No savings left: the savings card offers nothing, and a bigger transfer is refused.
        assertFalse(AccountScreens.cardClickable(main, "Savings account"));
        AccountScreens.openIncomes(main);
        // Editing the 100 transfer to 150: the transfer's own 100 counts back but nothing else is
        // left, so 0 + 100 < 150 is refused and row 1 stays unchanged.
        android.app.Activity edit = AccountScreens.openRow(main, "USD100.00");
        AccountScreens.retype(edit, R.id.edit_text, "150");
        AccountScreens.save(edit, R.id.edit_transfer_toolbar);
        assertEquals(notEnough, AccountScreens.dialogMessage());
        assertEquals("USD -100.0 100.0", AccountScreens.rows().get(1));
    }
}

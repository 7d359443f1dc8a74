/*
 * Edits a stored Food expense from its daily row and then deletes it after the confirmation
 * dialog. It then moves a stored expense of yesterday one day on and checks that it is stored at
 * the current time.
 */
package me.lam.financemanager;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: edit an expense from its row on the daily tab, and delete it after the confirmation. */
@RunWith(RobolectricTestRunner.class)
public class ExpenseEditTest {

    @Test
    public void editsThenDeletesAnExpenseFromItsRow() throws Exception {
        TestApp.startMain();
        ExpenseScreens.store("Food", "USD", null, 12.5, "2025-03-10 12:00");
        me.lam.financemanager.activities.MainActivity main = ExpenseScreens.reopenMain();
        ExpenseScreens.tapRow(main.getWindow().getDecorView(), "Food");
        android.app.Activity edit = TestApp.startNext(main);
        // The edit screen shows the stored -12.5 as a positive 12.50.
        assertEquals("12.50", ExpenseScreens.text(edit, R.id.edit_text));
        assertEquals("USD", ExpenseScreens.text(edit, R.id.text));

        ((android.widget.EditText) edit.findViewById(R.id.edit_text)).setText("");
        ExpenseScreens.type(edit, R.id.edit_text, "20");
        ExpenseScreens.tapToolbarItem(edit, R.id.edit_expense_toolbar, R.id.action_save);
        TestApp.waitFor(edit::isFinishing);
        List<me.lam.financemanager.daos.Balance> rows = ExpenseScreens.rows();
        assertEquals(1, rows.size());
        assertEquals(-20, rows.get(0).getExpense(), 0);
        // Changing the amount keeps the stored date and time.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2025-03-10 12:00"), rows.get(0).getDate());
        assertEquals(Arrays.asList("[Mar 10, 2025 | USD20.00]", "Food | USD20.00"),
                ExpenseScreens.listTexts(ExpenseScreens.showExpensesTab(main, 0)));

        ExpenseScreens.tapRow(main.getWindow().getDecorView(), "Food");
        edit = TestApp.startNext(main);
        edit.findViewById(R.id.edit_expense_delete_text_view).performClick();
        TestApp.run();
        assertEquals(Arrays.asList("Edit expense", "Delete this expense?", "Cancel", "Delete"), ExpenseScreens.waitForDialog());
        ExpenseScreens.confirmLastDialog();
        TestApp.waitFor(edit::isFinishing);
        // After the positive button is pressed, the row is gone from the store.
        assertEquals(0, ExpenseScreens.rows().size());
        ExpenseScreens.waitForText(main, "No expenses");

        // An expense of yesterday moved on to today is stored at the current time.
        SettingsJobs.setClockToNow();
        // Subtracting 24 * 60 * 60 * 1000 ms dates the expense exactly one day before now.
        ExpenseScreens.store("Taxi", "USD", null, 3, new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm")
                .format(System.currentTimeMillis() - 24 * 60 * 60 * 1000L));
        main = ExpenseScreens.reopenMain();
        ExpenseScreens.tapRow(main.getWindow().getDecorView(), "Taxi");
        edit = TestApp.startNext(main);
        // One day on from yesterday is today.
        edit.findViewById(R.id.edit_expense_next_day_image_view).performClick();
        ExpenseScreens.tapToolbarItem(edit, R.id.edit_expense_toolbar, R.id.action_save);
        TestApp.waitFor(edit::isFinishing);
        // A delta of 60000 ms allows one minute between the save and this check.
        assertEquals(System.currentTimeMillis(), ExpenseScreens.rows().get(0).getDate().getTime(), 60000);
    }
}

/*
 * Adds expenses through the create screen opened from the FAB, then checks the stored Balance rows
 * and the daily tab. The first test sets an amount, a currency from a chooser screen, a typed tag,
 * a day and a note. The second test starts from a stored Food expense, so a recent-tag chip can be
 * tapped while the amount stays empty.
 */
package me.lam.financemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: add an expense from the FAB on the expenses page. */
@RunWith(RobolectricTestRunner.class)
public class ExpenseAddTest {

    @Test
    public void addsAnExpenseWithChosenCurrencyTypedTagEarlierDayAndNote() throws Exception {
        me.lam.financemanager.activities.MainActivity main = TestApp.startMain();
        android.app.Activity create = ExpenseScreens.openCreateExpense(main);
        assertEquals("CreateExpenseActivity", create.getClass().getSimpleName());

        ExpenseScreens.type(create, R.id.edit_text, "12.5");
        // Tapping the currency text opens the chooser; the chooser is started, and its pick is
        // handed back to the create screen.
        create.findViewById(R.id.text).performClick();
        TestApp.run();
        android.app.Activity chooser = TestApp.startNext(create);
        ExpenseScreens.tapRow(chooser.getWindow().getDecorView(), "EUR Euro");
        TestApp.deliverResult(create, chooser);
        assertEquals("EUR", ExpenseScreens.text(create, R.id.text));
        // With an amount and a currency but no tag yet, save is still hidden.
        assertFalse(ExpenseScreens.shows(create, R.id.create_expense_toolbar, R.id.action_save));
        // The trailing comma closes the token, which makes Food a tag.
        ExpenseScreens.type(create, R.id.create_expense_tags_completion_view, "Food,");
        // Two days back and one forward leave the date at yesterday.
        create.findViewById(R.id.create_expense_previous_day_image_view).performClick();
        create.findViewById(R.id.create_expense_previous_day_image_view).performClick();
        create.findViewById(R.id.create_expense_next_day_image_view).performClick();
        ExpenseScreens.type(create, R.id.create_expense_note_edit_text, "lunch");
        ExpenseScreens.tapToolbarItem(create, R.id.create_expense_toolbar, R.id.action_save);

        TestApp.waitFor(create::isFinishing);
        List<me.lam.financemanager.daos.Balance> rows = ExpenseScreens.rows();
        assertEquals(1, rows.size());
        assertEquals("EUR", rows.get(0).getCurrencyCode());
        // Expenses are stored as negative amounts.
        assertEquals(-12.5, rows.get(0).getExpense(), 0);
        assertEquals("lunch", rows.get(0).getNote());
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Calendar saved = Calendar.getInstance();
        saved.setTime(rows.get(0).getDate());
        // Only the day and the year are compared, since the time of day the row is stored with is
        // not fixed here.
        assertEquals(yesterday.get(Calendar.DAY_OF_YEAR), saved.get(Calendar.DAY_OF_YEAR));
        assertEquals(yesterday.get(Calendar.YEAR), saved.get(Calendar.YEAR));
        // Index 0 is the day header, so the expense row is at index 1.
        assertEquals("Food | lunch | EUR12.50", ExpenseScreens.listTexts(ExpenseScreens.showExpensesTab(main, 0)).get(1));
    }

    /** The code saves an empty (or zero) amount as 0: a "buy later" item. */
    @Test
    public void emptyAmountWithASuggestedTagIsSavedAsBuyLater() throws Exception {
        TestApp.startMain();
        // A past Food expense of USD5 gives the screen a recent tag to offer.
        ExpenseScreens.store("Food", "USD", null, 5, "2025-03-10 12:00");
        me.lam.financemanager.activities.MainActivity main = ExpenseScreens.reopenMain();
        android.app.Activity create = ExpenseScreens.openCreateExpense(main);
        ExpenseScreens.waitForText(create, "Recent tags");
        assertFalse(ExpenseScreens.shows(create, R.id.create_expense_toolbar, R.id.action_save));

        ExpenseScreens.tapFirstChip(create, R.id.create_expense_tags_selection_view);
        // A tag alone makes save shown, even with the amount still empty.
        assertTrue(ExpenseScreens.shows(create, R.id.create_expense_toolbar, R.id.action_save));
        ExpenseScreens.tapToolbarItem(create, R.id.create_expense_toolbar, R.id.action_save);

        TestApp.waitFor(create::isFinishing);
        List<me.lam.financemanager.daos.Balance> rows = ExpenseScreens.rows();
        assertEquals(2, rows.size());
        assertEquals(0, rows.get(1).getExpense(), 0);
        // The new row joins the stored expense's tag group, since both carry only the Food tag.
        assertEquals(rows.get(0).getTagGroupId(), rows.get(1).getTagGroupId());
        assertEquals("Food | Buy later", ExpenseScreens.listTexts(ExpenseScreens.showExpensesTab(main, 0)).get(1));
    }
}

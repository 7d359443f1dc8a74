/*
 * Checks the income editor opened from a row of the income list. It changes the total, note and
 * day and saves, then moves the day back to today, then deletes the income after a confirmation.
 * Each change is read back from the database once the editor has finished.
 */
package me.lam.financemanager.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import me.lam.financemanager.R;
import me.lam.financemanager.SettingsJobs;
import me.lam.financemanager.TestApp;
import me.lam.financemanager.daos.Balance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IncomeEditTest {

    @Test
    public void incomeRowOpensTheEditorToSaveAndToDelete() throws Exception {
        MainActivity main = TestApp.startMain();
        IncomeScreens.addIncome(main, "100", "Salary,", "40");

        IncomeScreens.tapRow(main, "Salary");
        EditIncomeActivity edit = TestApp.startNext(main);
        assertEquals("100.00", IncomeScreens.text(edit, 0, R.id.edit_text));
        IncomeScreens.type(edit, 0, R.id.edit_text, "200");
        // The expense part of 40 is kept, so a total of 200 leaves 200 - 40 = 160 for savings.
        assertEquals("160.00", IncomeScreens.text(edit, R.id.edit_income_savings_account_money_item, R.id.edit_text));
        IncomeScreens.type(edit, 0, R.id.edit_income_note_edit_text, "May");
        IncomeScreens.click(edit, R.id.edit_income_previous_day_image_view);
        IncomeScreens.clickMenu(edit, R.id.edit_income_toolbar, R.id.action_save);
        TestApp.waitFor(edit::isFinishing);
        Balance saved = TestApp.db(s -> s.getBalanceDao().loadAll()).get(0);
        assertEquals(160.0, saved.getSavings(), 0);
        assertEquals(40.0, saved.getExpense(), 0);
        assertEquals("May", saved.getNote());
        IncomeScreens.awaitTexts(main, "USD200.00");

        // Moved on from yesterday to today, the income is stored at the current time.
        SettingsJobs.setClockToNow();
        IncomeScreens.tapRow(main, "Salary");
        edit = TestApp.startNext(main);
        IncomeScreens.click(edit, R.id.edit_income_next_day_image_view);
        IncomeScreens.clickMenu(edit, R.id.edit_income_toolbar, R.id.action_save);
        TestApp.waitFor(edit::isFinishing);
        // The stored time must be within 60000 ms, one minute, of the test's own clock.
        assertEquals(System.currentTimeMillis(), TestApp.db(s -> s.getBalanceDao().loadAll()).get(0).getDate().getTime(), 60000);

        IncomeScreens.tapRow(main, "Salary");
        EditIncomeActivity again = TestApp.startNext(main);
        IncomeScreens.click(again, R.id.edit_income_delete_text_view);
        // Delete asks for confirmation first; only after confirming does the editor finish and the
        // list show "No incomes".
        IncomeScreens.confirm();
        TestApp.waitFor(again::isFinishing);
        List<Balance> left = TestApp.db(s -> s.getBalanceDao().loadAll());
        assertTrue(left.isEmpty());
        IncomeScreens.awaitTexts(main, "No incomes");
    }
}

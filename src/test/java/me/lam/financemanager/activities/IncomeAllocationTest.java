/*
 * Checks how a new income is split between the savings and the expense account. The create form
 * offers Next only for an amount above zero with at least one tag. The allocation screen keeps
 * savings plus expense equal to the income, and the income editor does the same for a changed
 * total. What is saved is read back from the database.
 */
package me.lam.financemanager.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import me.lam.financemanager.R;
import me.lam.financemanager.TestApp;
import me.lam.financemanager.daos.Balance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IncomeAllocationTest {
    private static final int SAVINGS = R.id.allocate_income_savings_account_money_item;
    private static final int EXPENSE = R.id.allocate_income_expense_account_money_item;
    private static final int EDIT_SAVINGS = R.id.edit_income_savings_account_money_item;
    private static final int EDIT_EXPENSE = R.id.edit_income_expense_account_money_item;

    @Test
    public void nextIsOfferedOnlyForAPositiveAmountWithATag() throws Exception {
        MainActivity main = TestApp.startMain();
        IncomeScreens.click(main, R.id.nav_incomes);
        IncomeScreens.click(main, R.id.main_fab);
        CreateIncomeActivity create = TestApp.startNext(main);
        // With 5 but no tag, Next stays hidden; typing "Salary," completes the tag token and Next
        // appears.
        IncomeScreens.type(create, 0, R.id.edit_text, "5");
        assertFalse(IncomeScreens.menuShown(create, R.id.create_income_toolbar, R.id.action_next));
        IncomeScreens.type(create, 0, R.id.create_income_tags_completion_view, "Salary,");
        assertTrue(IncomeScreens.menuShown(create, R.id.create_income_toolbar, R.id.action_next));
        // "0" and a bare "." are not positive amounts, while "0.5" is.
        IncomeScreens.type(create, 0, R.id.edit_text, "0");
        assertFalse(IncomeScreens.menuShown(create, R.id.create_income_toolbar, R.id.action_next));
        IncomeScreens.type(create, 0, R.id.edit_text, ".");
        assertFalse(IncomeScreens.menuShown(create, R.id.create_income_toolbar, R.id.action_next));
        IncomeScreens.type(create, 0, R.id.edit_text, "0.5");
        assertTrue(IncomeScreens.menuShown(create, R.id.create_income_toolbar, R.id.action_next));
    }

    @Test
    public void splitKeepsThePartsSummingToTheIncome() throws Exception {
        MainActivity main = TestApp.startMain();
        AllocateIncomeActivity allocate = (AllocateIncomeActivity) IncomeScreens.openAllocation(main, "100", "Salary,");
        // At first the whole income of 100 sits in savings.
        assertEquals("100.00", IncomeScreens.text(allocate, SAVINGS, R.id.edit_text));
        // 33.3 in savings leaves 100 - 33.3 = 66.70 for expense.
        IncomeScreens.type(allocate, SAVINGS, R.id.edit_text, "33.3");
        assertEquals("66.70", IncomeScreens.text(allocate, EXPENSE, R.id.edit_text));
        IncomeScreens.type(allocate, EXPENSE, R.id.edit_text, "150");          // capped at the income
        // The expense part becomes 100.00 and savings is left blank, which is stored as 0.
        assertEquals("100.00", IncomeScreens.text(allocate, EXPENSE, R.id.edit_text));
        assertEquals("", IncomeScreens.text(allocate, SAVINGS, R.id.edit_text));
        IncomeScreens.saveAllocation(allocate);
        Balance income = TestApp.db(s -> s.getBalanceDao().loadAll()).get(0);
        assertEquals(0.0, income.getSavings(), 0);
        assertEquals(100.0, income.getExpense(), 0);

        // In the editor a new total goes to savings; an expense part then splits it again.
        IncomeScreens.tapRow(main, "Salary");
        EditIncomeActivity edit = TestApp.startNext(main);
        // A new total of 50 clears the expense part, and an expense of 20 then leaves 50 - 20 = 30
        // for savings.
        IncomeScreens.type(edit, 0, R.id.edit_text, "50");
        assertEquals("", IncomeScreens.text(edit, EDIT_EXPENSE, R.id.edit_text));
        IncomeScreens.type(edit, EDIT_EXPENSE, R.id.edit_text, "20");
        assertEquals("30.00", IncomeScreens.text(edit, EDIT_SAVINGS, R.id.edit_text));
        IncomeScreens.clickMenu(edit, R.id.edit_income_toolbar, R.id.action_save);
        // The database is read only after the editor has finished, and polling is used because
        // finishing may take more than one pass of the looper.
        TestApp.waitFor(edit::isFinishing);
        income = TestApp.db(s -> s.getBalanceDao().loadAll()).get(0);
        assertEquals(30.0, income.getSavings(), 0);
        assertEquals(20.0, income.getExpense(), 0);
    }
}

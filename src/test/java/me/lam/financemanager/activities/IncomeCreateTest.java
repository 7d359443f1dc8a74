/*
 * Checks that an income of 100 tagged "Salary" with 40 given to expense is stored as one balance
 * with savings 100 - 40 = 60 and expense 40. It also checks that the tag is stored without the
 * comma that closed it, and that the income list shows the tag, the total and the expense part.
 */
package me.lam.financemanager.activities;

import static org.junit.Assert.assertEquals;

import java.util.List;

import me.lam.financemanager.TestApp;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.daos.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IncomeCreateTest {

    @Test
    public void incomeFromTheFabIsAllocatedAndListed() throws Exception {
        MainActivity main = TestApp.startMain();
        IncomeScreens.addIncome(main, "100", "Salary,", "40");

        List<Balance> balances = TestApp.db(s -> s.getBalanceDao().loadAll());
        assertEquals(1, balances.size());
        assertEquals(60.0, balances.get(0).getSavings(), 0);
        assertEquals(40.0, balances.get(0).getExpense(), 0);
        List<Tag> tags = TestApp.db(s -> s.getTagDao().loadAll());
        assertEquals("Salary", tags.get(0).getName());
        IncomeScreens.awaitTexts(main, "Salary", "USD100.00", "USD40.00");
    }
}

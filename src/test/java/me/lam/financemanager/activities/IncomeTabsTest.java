/*
 * Checks the four incomes tabs (by day, month, year and lifetime) and checks that a tap on a
 * grouped row filters the daily tab. Incomes are stored through ExpenseScreens, each with an
 * amount and an expense-account part. A transfer and an EUR start balance go straight into the
 * database. A new main screen then renders each tab, and the tab's header and row texts are
 * compared in order.
 */
package me.lam.financemanager.activities;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import me.lam.financemanager.ExpenseScreens;
import me.lam.financemanager.R;
import me.lam.financemanager.TestApp;
import me.lam.financemanager.daos.Balance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IncomeTabsTest {

    @Test
    public void fourTabsListIncomesAndAccountMovementsByPeriod() throws Exception {
        TestApp.startMain();
        // Each income shows as its two parts added: 60 + 40 gives the USD100.00 row with USD40.00
        // to the expense account, and 4 + 1 gives USD5.00 with USD1.00.
        ExpenseScreens.store("Salary", "USD", 60.0, 40, "2015-05-01 09:00");
        ExpenseScreens.store("Salary", "USD", 30.0, 0, "2015-05-20 09:00");
        ExpenseScreens.store("Salary", "USD", 4.0, 1, "2015-02-10 09:00");
        ExpenseScreens.store("Salary", "USD", 20.0, 0, "2014-01-15 09:00");
        // Parsed with the same pattern as the store dates, so the transfer falls an hour after the
        // 2015-05-20 income and the start balance falls before the 2014 income.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date transfer = day.parse("2015-05-20 10:00");
        Date start = day.parse("2014-01-01 00:00");
        TestApp.db(s -> {
            // The (-50, 50) pair shows as a USD50.00 transfer row; the start balance shows 500 +
            // 200 = EUR700.00, with EUR200.00 to the expense account.
            s.getBalanceDao().insert(new Balance(null, "USD", -50.0, 50.0, transfer, null, null, null, null));
            return s.getBalanceDao().insert(new Balance(null, "EUR", 500.0, 200.0, start, null, null, null, null));
        });
        // A new main screen, so that the tabs read the rows inserted directly.
        MainActivity main = TestApp.startMain();
        IncomeScreens.click(main, R.id.nav_incomes);
        // Daily tab, newest day first. Day headers sum only the incomes: May 20 reads USD30.00 and
        // leaves out the USD50.00 transfer listed under it.
        assertEquals(Arrays.asList("[May 20, 2015 | USD30.00]", "Savings account to expense account | USD50.00",
                "Salary | To expense account | USD30.00 | USD0.00", "[May 1, 2015 | USD100.00]",
                "Salary | To expense account | USD100.00 | USD40.00", "[Feb 10, 2015 | USD5.00]",
                "Salary | To expense account | USD5.00 | USD1.00", "[Jan 15, 2014 | USD20.00]",
                "Salary | To expense account | USD20.00 | USD0.00", "[Jan 1, 2014 | EUR700.00]",
                "Start balance (EUR) | To expense account | EUR700.00 | EUR200.00"),
                ExpenseScreens.listTexts(IncomeScreens.incomesTab(main, 0)));
        // Monthly, yearly and lifetime rows sum one tag set (or kind) and currency; every row
        // stays, also when the ids of one row's members add up to another row's id (1 + 2 = 3).
        assertEquals(Arrays.asList("[May 2015 | USD130.00]", "Salary | To expense account | USD130.00 | USD40.00",
                "Savings account to expense account | USD50.00", "[February 2015 | USD5.00]",
                "Salary | To expense account | USD5.00 | USD1.00", "[January 2014 | EUR700.00 USD20.00]",
                "Start balance (EUR) | To expense account | EUR700.00 | EUR200.00",
                "Salary | To expense account | USD20.00 | USD0.00"),
                ExpenseScreens.listTexts(IncomeScreens.incomesTab(main, 1)));
        // Yearly: 2015 adds 100 + 30 + 5 = USD135.00, with 40 + 0 + 1 = USD41.00 to the expense
        // account; the transfer stays a row of its own and out of the header.
        assertEquals(Arrays.asList("[2015 | USD135.00]", "Salary | To expense account | USD135.00 | USD41.00",
                "Savings account to expense account | USD50.00", "[2014 | EUR700.00 USD20.00]",
                "Start balance (EUR) | To expense account | EUR700.00 | EUR200.00",
                "Salary | To expense account | USD20.00 | USD0.00"),
                ExpenseScreens.listTexts(IncomeScreens.incomesTab(main, 2)));
        // Lifetime adds 2014's 20 to reach USD155.00; currencies stay apart, so EUR700.00 keeps
        // its own row and its own header amount.
        assertEquals(Arrays.asList("[Lifetime | EUR700.00 USD155.00]",
                "Start balance (EUR) | To expense account | EUR700.00 | EUR200.00",
                "Salary | To expense account | USD155.00 | USD41.00", "Savings account to expense account | USD50.00"),
                ExpenseScreens.listTexts(IncomeScreens.incomesTab(main, 3)));
    }

    /** Job: a tap on a row of a grouped tab searches its labels on the Daily tab. */
    @Test
    public void aTapOnAMonthlyRowSearchesItsLabelsOnTheDailyTab() throws Exception {
        // Both incomes fall in May 2015, so they share the monthly group the tap starts from;
        // Bonus would show as 180 + 70 on the daily tab if it were not filtered out.
        TestApp.startMain();
        ExpenseScreens.store("Bonus", "USD", 180.0, 70, "2015-05-01 09:00");
        ExpenseScreens.store("Freelance, Web", "EUR", 1200.0, 0, "2015-05-03 09:00");
        MainActivity main = TestApp.startMain();
        IncomeScreens.click(main, R.id.nav_incomes);
        ExpenseScreens.tapRow(IncomeScreens.incomesTab(main, 1), "Freelance, Web");
        // The tapped row's labels go into the search field, and the pager moves back to the first
        // tab.
        assertEquals("Freelance, Web", ExpenseScreens.text(main, R.id.search_src_text));
        assertEquals(0, ((android.support.v4.view.ViewPager) main.findViewById(R.id.incomes_view_pager)).getCurrentItem());
        // The daily list then holds only the matching day and row: 1200 + 0 shows as EUR1,200.00,
        // and the Bonus income of May 1 is gone.
        assertEquals(Arrays.asList("[May 3, 2015 | EUR1,200.00]", "Freelance, Web | To expense account | EUR1,200.00 | EUR0.00"),
                ExpenseScreens.listTexts(IncomeScreens.incomesTab(main, 0)));
    }
}

/*
 * Stores four expenses over three days, two months and two years, then checks the four tabs in
 * turn: day, month, year and lifetime, each with headers that total every currency. It then opens
 * the totals dialog from a day header.
 */
package me.lam.financemanager;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: browse expenses on the four tabs, and open a header's totals per currency. */
@RunWith(RobolectricTestRunner.class)
public class ExpenseBrowseTest {

    @Test
    public void fourTabsShowPeriodsWithTotalsPerCurrency() throws Exception {
        TestApp.startMain();
        ExpenseScreens.store("Food", "USD", null, 12.5, "2025-03-10 12:00");
        ExpenseScreens.store("Food", "EUR", null, 3, "2025-03-10 13:00");
        ExpenseScreens.store("Taxi", "USD", null, 7, "2025-03-02 09:00");
        ExpenseScreens.store("Food", "USD", null, 1, "2024-07-01 10:00");
        me.lam.financemanager.activities.MainActivity main = ExpenseScreens.reopenMain();

        assertEquals(Arrays.asList("[Mar 10, 2025 | USD12.50 EUR3.00]", "Food | EUR3.00", "Food | USD12.50",
                "[Mar 2, 2025 | USD7.00]", "Taxi | USD7.00", "[Jul 1, 2024 | USD1.00]", "Food | USD1.00"),
                ExpenseScreens.listTexts(ExpenseScreens.showExpensesTab(main, 0)));
        // March 2025 adds USD12.50 and USD7.00 to make USD19.50.
        assertEquals(Arrays.asList("[March 2025 | USD19.50 EUR3.00]", "Food | USD12.50", "Taxi | USD7.00",
                "Food | EUR3.00", "[July 2024 | USD1.00]", "Food | USD1.00"),
                ExpenseScreens.listTexts(ExpenseScreens.showExpensesTab(main, 1)));
        assertEquals(Arrays.asList("[2025 | USD19.50 EUR3.00]", "Food | USD12.50", "Taxi | USD7.00",
                "Food | EUR3.00", "[2024 | USD1.00]", "Food | USD1.00"),
                ExpenseScreens.listTexts(ExpenseScreens.showExpensesTab(main, 2)));
        // Lifetime sums all USD, 12.50 + 7 + 1 = 20.50, and merges the two Food USD rows into
        // USD13.50.
        assertEquals(Arrays.asList("[Lifetime | USD20.50 EUR3.00]", "Food | USD13.50", "Taxi | USD7.00", "Food | EUR3.00"),
                ExpenseScreens.listTexts(ExpenseScreens.showExpensesTab(main, 3)));

        android.support.v7.widget.RecyclerView daily = ExpenseScreens.showExpensesTab(main, 0);
        // Reading the list first lets the rows and totals settle and leaves the list scrolled to
        // the top, as tapHeader needs.
        ExpenseScreens.listTexts(daily);
        ExpenseScreens.tapHeader(daily, 0);
        assertEquals(Arrays.asList("Mar 10, 2025", "USD12.50", "EUR3.00", "OK"), ExpenseScreens.waitForDialog());
        ExpenseScreens.dismissLastDialog();
        ExpenseScreens.tapHeader(daily, 2);
        // Tapping the header drawn for position 2 leaves no dialog showing, so lastDialog returns
        // an empty list.
        assertEquals(Arrays.asList(), ExpenseScreens.lastDialog());
    }
}

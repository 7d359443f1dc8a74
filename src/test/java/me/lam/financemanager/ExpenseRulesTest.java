package me.lam.financemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the expense jobs rest on: tag groups by tag set, the expense sign, periods and totals. */
@RunWith(RobolectricTestRunner.class)
public class ExpenseRulesTest {

    /** One group per set of tags, whatever the order typed; a name typed twice (any case) counts once. */
    @Test
    public void expensesWithTheSameTagSetShareOneGroup() throws Exception {
        me.lam.financemanager.activities.MainActivity main = TestApp.startMain();
        for (String tags : new String[] {"Taxi,Food,", "Food,Taxi,", "Food,food,"}) {
            android.app.Activity create = ExpenseScreens.openCreateExpense(main);
            ExpenseScreens.type(create, R.id.edit_text, "2");
            ExpenseScreens.type(create, R.id.create_expense_tags_completion_view, tags);
            ExpenseScreens.tapToolbarItem(create, R.id.create_expense_toolbar, R.id.action_save);
            TestApp.waitFor(create::isFinishing);
        }
        List<me.lam.financemanager.daos.Balance> rows = ExpenseScreens.rows();
        assertEquals(3, rows.size());
        assertEquals(rows.get(0).getTagGroupId(), rows.get(1).getTagGroupId());
        assertNotEquals(rows.get(0).getTagGroupId(), rows.get(2).getTagGroupId());
        assertEquals("2 tags, 2 groups, 3 joins", ExpenseScreens.tagCounts());
    }

    /**
     * Only tagged entries of zero or less are expenses (an income's part is not); the tabs bucket
     * them by day, month (a month ends on its last day), year and lifetime, each row one tag set
     * and currency, and the headers total each currency, largest first.
     */
    @Test
    public void periodsBucketExpensesAndHeadersTotalEachCurrency() throws Exception {
        TestApp.startMain();
        ExpenseScreens.store("Food", "USD", null, 0.1, "2025-04-30 23:59");
        ExpenseScreens.store("Food", "USD", null, 0.2, "2025-05-01 00:00");
        ExpenseScreens.store("Food", "EUR", null, 4, "2025-05-01 08:00");
        ExpenseScreens.store("Taxi", "USD", null, 2, "2024-12-31 23:59");
        ExpenseScreens.store("Taxi", "USD", null, 5, "2025-01-01 00:00");
        ExpenseScreens.store("Salary", "USD", 80.0, 20, "2025-05-01 09:00");
        me.lam.financemanager.activities.MainActivity main = ExpenseScreens.reopenMain();

        assertEquals(Arrays.asList("[May 1, 2025 | EUR4.00 USD0.20]", "Food | EUR4.00", "Food | USD0.20",
                "[Apr 30, 2025 | USD0.10]", "Food | USD0.10", "[Jan 1, 2025 | USD5.00]", "Taxi | USD5.00",
                "[Dec 31, 2024 | USD2.00]", "Taxi | USD2.00"),
                ExpenseScreens.listTexts(ExpenseScreens.showExpensesTab(main, 0)));
        assertEquals(Arrays.asList("[May 2025 | EUR4.00 USD0.20]", "Food | EUR4.00", "Food | USD0.20",
                "[April 2025 | USD0.10]", "Food | USD0.10", "[January 2025 | USD5.00]", "Taxi | USD5.00",
                "[December 2024 | USD2.00]", "Taxi | USD2.00"),
                ExpenseScreens.listTexts(ExpenseScreens.showExpensesTab(main, 1)));
        assertEquals(Arrays.asList("[2025 | USD5.30 EUR4.00]", "Taxi | USD5.00", "Food | EUR4.00", "Food | USD0.30",
                "[2024 | USD2.00]", "Taxi | USD2.00"),
                ExpenseScreens.listTexts(ExpenseScreens.showExpensesTab(main, 2)));
        assertEquals(Arrays.asList("[Lifetime | USD7.30 EUR4.00]", "Taxi | USD7.00", "Food | EUR4.00", "Food | USD0.30"),
                ExpenseScreens.listTexts(ExpenseScreens.showExpensesTab(main, 3)));

        // Adjacent tag groups whose codes hash one apart ("CHE" is "CHF" less one) keep their own rows.
        ExpenseScreens.store("Wine", "CHF", null, 1, "2023-06-01 12:00");
        ExpenseScreens.store("Gift", "CHE", null, 2, "2023-06-01 13:00");
        main = ExpenseScreens.reopenMain();
        List<String> yearly = ExpenseScreens.listTexts(ExpenseScreens.showExpensesTab(main, 2));
        assertEquals(Arrays.asList("[2023 | CHE2.00 CHF1.00]", "Gift | CHE2.00", "Wine | CHF1.00"), yearly.subList(6, yearly.size()));
        assertEquals(Arrays.asList("[Lifetime | USD7.30 EUR4.00 CHE2.00 CHF1.00]", "Taxi | USD7.00", "Food | EUR4.00", "Gift | CHE2.00",
                "Wine | CHF1.00", "Food | USD0.30"), ExpenseScreens.listTexts(ExpenseScreens.showExpensesTab(main, 3)));
    }
}

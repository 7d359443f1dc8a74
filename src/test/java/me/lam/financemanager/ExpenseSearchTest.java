/*
 * Checks toolbar search and label taps on the expense list against three stored expenses: two on
 * Mar 10 in USD and one on Mar 2 in EUR. The same MainActivity is used for searching, for
 * switching between pager tabs 0 and 1, and for tapping a row whose label then fills the search
 * field.
 */
package me.lam.financemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: search expenses from the toolbar, and tap a label in a row to filter the daily tab by it. */
@RunWith(RobolectricTestRunner.class)
public class ExpenseSearchTest {

    @Test
    public void searchFiltersByWordsAndALabelFiltersTheDailyTab() throws Exception {
        // With nothing stored, the search action is not offered.
        me.lam.financemanager.activities.MainActivity empty = TestApp.startMain();
        assertFalse(ExpenseScreens.shows(empty, R.id.main_toolbar, R.id.action_search));
        ExpenseScreens.store("Food", "USD", null, 12.5, "2025-03-10 12:00");
        ExpenseScreens.store("Taxi", "USD", null, 7, "2025-03-10 13:00");
        ExpenseScreens.store("Seafood, Taxi", "EUR", null, 3, "2025-03-02 09:00");
        // Main is opened again after the rows are stored so that it loads them, and the wait
        // covers the search action appearing later.
        me.lam.financemanager.activities.MainActivity main = ExpenseScreens.reopenMain();
        ExpenseScreens.waitUntilShown(main, R.id.main_toolbar, R.id.action_search);

        main.findViewById(R.id.search_button).performClick();
        TestApp.run();
        ExpenseScreens.type(main, R.id.search_src_text, "food");
        // The match ignores case and finds "food" inside "Seafood". The Mar 10 header keeps the
        // day total 12.50 + 7.00 = 19.50 although only the Food row is listed, and the stored
        // labels "Seafood, Taxi" are shown in a different order.
        assertEquals(Arrays.asList("[Mar 10, 2025 | USD19.50]", "Food | USD12.50", "[Mar 2, 2025 | EUR3.00]", "Taxi, Seafood | EUR3.00"),
                ExpenseScreens.listTexts(ExpenseScreens.showExpensesTab(main, 0)));

        // The tap is made on tab 1, but it switches the pager back to tab 0 and puts the label
        // into the search field.
        ExpenseScreens.tapRow(ExpenseScreens.showExpensesTab(main, 1), "Taxi");
        assertEquals("Taxi", ExpenseScreens.text(main, R.id.search_src_text));
        assertEquals(0, ((android.support.v4.view.ViewPager) main.findViewById(R.id.expenses_view_pager)).getCurrentItem());
        assertEquals(Arrays.asList("[Mar 10, 2025 | USD19.50]", "Taxi | USD7.00"),
                ExpenseScreens.listTexts(ExpenseScreens.showExpensesTab(main, 0)));
    }
}

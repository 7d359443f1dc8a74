/*
 * Walks the bottom navigation of the main screen: each item selects its page in the main pager and
 * sets the title. The FAB shows on Expenses and Incomes but not on Balances. A second start of the
 * main screen opens on the page that was shown last.
 */
package me.lam.financemanager.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import me.lam.financemanager.R;
import me.lam.financemanager.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void bottomNavigationWalksThePagesAndTheLastPageIsRestored() throws Exception {
        MainActivity main = TestApp.startMain();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) main.findViewById(R.id.main_view_pager);
        android.view.View fab = main.findViewById(R.id.main_fab);
        // A fresh start opens on Expenses, page 0.
        assertEquals("Expenses", main.getTitle().toString());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(fab.isShown());

        main.findViewById(R.id.nav_incomes).performClick();
        TestApp.run();
        assertEquals("Incomes", main.getTitle().toString());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(fab.isShown());

        main.findViewById(R.id.nav_balances).performClick();
        TestApp.run();
        assertEquals("Balances", main.getTitle().toString());
        assertEquals(2, pager.getCurrentItem());
        assertFalse(fab.isShown());

        // Back on the Balances page does not finish the activity.
        main.onBackPressed();
        assertFalse(main.isFinishing());

        // The new activity must reopen page 2 with its title, so the last selected page outlives
        // the first activity.
        MainActivity again = TestApp.startMain();
        assertEquals(2, ((android.support.v4.view.ViewPager) again.findViewById(R.id.main_view_pager)).getCurrentItem());
        assertEquals("Balances", again.getTitle().toString());
    }
}

/*
 * Checks how the balances page adds up stored rows: each currency starts from its start balance,
 * later rows move money between savings, expense and investment accounts, and the totals include
 * visible investments.
 */
package me.lam.financemanager;

import static org.junit.Assert.assertEquals;

import me.lam.financemanager.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BalancesRulesTest {

    @Test
    public void currentBalancesAreTheStartBalancesPlusTheMovementsSincePerCurrencyAndAccount() throws Exception {
        TestApp.startMain();
        BalanceScreens.startBalance("USD", 100, 50, 2);
        BalanceScreens.expense("USD", 999, 3);                       // before the start balance: not counted
        // Also dated before the start balance, so neither part counts.
        BalanceScreens.income("USD", 500, 500, 3);
        BalanceScreens.expense("USD", 20, 1);                        // expense account 30
        BalanceScreens.income("USD", 10, 5, 1);                      // savings 110, expense 35
        BalanceScreens.row("USD", -30d, 30d, 1, null, null, null);     // transfer: savings 80, expense 65
        BalanceScreens.row("USD", -40d, 0d, 1, "Broker", null, null);  // deposit: savings 40
        BalanceScreens.row("USD", 5d, 5d, 1, "Broker", null, null);    // withdrawal: savings 45, expense 70
        // This exchange and the next leave USD savings 35 and expense 65, and EUR savings 8 and
        // expense 4.
        BalanceScreens.row("USD", -10d, null, 1, null, null, null);    // savings exchange USD -> EUR
        BalanceScreens.row("EUR", 8d, null, 1, null, null, null);
        BalanceScreens.row("USD", null, -5d, 1, null, null, null);     // expense exchange USD -> EUR
        BalanceScreens.row("EUR", null, 4d, 1, null, null, null);
        BalanceScreens.expense("GBP", 27, 3);                        // no GBP start balance: all GBP counted
        BalanceScreens.income("GBP", 20, 0, 3);
        // Broker stays listed at its stored 500; the deposit and withdrawal rows only change the
        // savings and expense accounts.
        BalanceScreens.investment("Broker", "USD", 500, false);
        BalanceScreens.investment("Old", "USD", 1000, true);        // hidden: neither listed nor counted

        MainActivity main = TestApp.startMain();
        BalanceScreens.showBalances(main);
        // USD total: 35 + 65 + 500 = 600; GBP: 20 - 27 = -7. Totals are sorted as text, so the
        // minus sign puts GBP first.
        String expected = "total [-GBP7.00, EUR12.00, USD600.00] investments Broker USD500.00"
                + " non-investment USD100.00 EUR12.00 -GBP7.00"
                + " savings [USD35.00, EUR8.00, GBP20.00] expense [USD65.00, EUR4.00, -GBP27.00]";
        assertEquals(expected, BalanceScreens.page(main, expected));
    }
}

/*
 * Checks the balances page before and after start balances exist: with only an investment account
 * it shows that account and the prompt, and once start balances are stored it shows per-currency
 * totals, accounts and a currency list dialog.
 */
package me.lam.financemanager;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import me.lam.financemanager.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BalancesPageTest {

    @Test
    public void pageShowsThePromptUntilStartBalancesAreSetThenTotalsInvestmentsAndAccountsPerCurrency() throws Exception {
        TestApp.startMain();
        BalanceScreens.investment("Broker", "USD", 500, false);
        MainActivity main = TestApp.startMain();
        BalanceScreens.showBalances(main);
        String expected = "investments Broker USD500.00 prompt";
        assertEquals(expected, BalanceScreens.page(main, expected));

        BalanceScreens.startBalance("USD", 60, 40, 1);
        BalanceScreens.startBalance("EUR", 10, 0, 1);
        main = TestApp.startMain();
        // USD total is 60 + 40 + 500 from Broker = 600; EUR's zero expense is left out of the
        // expense list.
        expected = "total [EUR10.00, USD600.00] investments Broker USD500.00 non-investment USD100.00 EUR10.00"
                + " savings [USD60.00, EUR10.00] expense [USD40.00]";
        assertEquals(expected, BalanceScreens.page(main, expected));

        BalanceScreens.click(BalanceScreens.nonInvestmentTotal(main));
        assertEquals(Arrays.asList("Non-investment", "USD100.00", "EUR10.00", "OK"), BalanceScreens.dialogTexts());
    }
}

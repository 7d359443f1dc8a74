/*
 * Robolectric tests drive the reset-balances screen through BalanceScreens steps, then check the
 * start balances stored in the database and the text of the balances page. The first test reaches
 * the screen from the balances page's enable text and starts with an empty database. The second
 * seeds start balances and expenses, then reaches the screen from settings. Each test types
 * amounts, picks currencies, saves from the toolbar and waits for the screen to finish before it
 * reads any results.
 */
package me.lam.financemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import android.app.Activity;

import me.lam.financemanager.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResetBalancesTest {

    @Test
    public void startBalancesAreSetFromThePromptPerCurrencyWithTheCalculatorAndANewCurrency() throws Exception {
        MainActivity main = TestApp.startMain();
        BalanceScreens.showBalances(main);
        BalanceScreens.click(main.findViewById(R.id.enable_the_balances_function_text));
        Activity reset = TestApp.startNext(main);
        BalanceScreens.awaitShown(reset, R.id.reset_balances_layout);
        android.view.View usd = reset.findViewById(R.id.reset_balances_currency_item);
        assertEquals("USD", BalanceScreens.label(usd));

        // The calculator evaluates 12+8, and the USD row's amount field shows the result, 20.
        BalanceScreens.calculate(reset, usd, "12+8");
        assertEquals("20", BalanceScreens.text(usd));
        // The savings field follows the expense field: 20 total minus 5 expense shows 15.00
        // savings.
        BalanceScreens.type(reset.findViewById(R.id.reset_balances_expense_account_money_item), "5");
        assertEquals("15.00", BalanceScreens.text(reset.findViewById(R.id.reset_balances_savings_account_money_item)));

        BalanceScreens.click(usd.findViewById(R.id.text));           // the row's picker, left without a pick
        BalanceScreens.cancelChooser(reset);
        BalanceScreens.click(reset.findViewById(R.id.add_new_currency_text));
        BalanceScreens.chooseCurrency(reset, "EUR");
        assertEquals("USD", BalanceScreens.label(usd));
        assertEquals("EUR", BalanceScreens.label(BalanceScreens.extraRow(reset, 0, R.id.item_1)));
        BalanceScreens.type(BalanceScreens.extraRow(reset, 0, R.id.item_1), "30");
        BalanceScreens.save(reset, R.id.reset_balances_toolbar);
        BalanceScreens.awaitFinish(reset);

        // Each stored row reads "code savings/expense id n". The ids depend on insert order, so
        // they are cut off here.
        assertEquals(Arrays.asList("EUR 30.0/0.0", "USD 15.0/5.0"), withoutIds(BalanceScreens.startBalances()));
        // The USD total of 20.00 is its 15.00 savings plus its 5.00 expense.
        String expected = "total [EUR30.00, USD20.00] non-investment EUR30.00 USD20.00 savings [EUR30.00, USD15.00] expense [USD5.00]";
        assertEquals(expected, BalanceScreens.page(main, expected));
    }

    @Test
    public void resetFromSettingsReplacesStartBalancesInPlaceDeletesZeroedOnesAndDropsEarlierMovements() throws Exception {
        TestApp.startMain();
        // Seeds three start balances and two expenses before the main screen is started again, so
        // the reset screen opens prefilled.
        BalanceScreens.startBalance("USD", 100, 0, 2);
        BalanceScreens.startBalance("EUR", 30, 0, 2);
        BalanceScreens.startBalance("JPY", 1000, 0, 2);
        BalanceScreens.expense("USD", 20, 1);
        BalanceScreens.expense("EUR", 5, 1);
        long before = BalanceScreens.startBalanceTime("USD");
        MainActivity main = TestApp.startMain();
        BalanceScreens.showBalances(main);

        Activity reset = BalanceScreens.resetFromSettings(main);
        BalanceScreens.awaitShown(reset, R.id.reset_balances_layout);
        android.view.View usd = reset.findViewById(R.id.reset_balances_currency_item);
        android.view.View usdSavings = reset.findViewById(R.id.reset_balances_savings_account_money_item);
        android.view.View usdExpense = reset.findViewById(R.id.reset_balances_expense_account_money_item);
        android.view.View eur = BalanceScreens.extraRow(reset, 0, R.id.item_1);
        android.view.View jpy = BalanceScreens.extraRow(reset, 1, R.id.item_1);
        // The base row is USD, and its savings equals its 100.00 total. The extra rows follow in
        // the order EUR, then JPY.
        assertEquals("USD 100.00 100.00 EUR 30.00 JPY 1000.00", BalanceScreens.label(usd) + " " + BalanceScreens.text(usd)
                + " " + BalanceScreens.text(usdSavings) + " " + BalanceScreens.label(eur) + " " + BalanceScreens.text(eur)
                + " " + BalanceScreens.label(jpy) + " " + BalanceScreens.text(jpy));

        // A savings amount of 150 is above the 100 total: savings stays at 100.00 and the expense
        // field stays empty.
        BalanceScreens.type(usdSavings, "150");
        assertEquals("100.00|", BalanceScreens.text(usdSavings) + "|" + BalanceScreens.text(usdExpense));
        // An expense of 25 lowers savings to 100 - 25 = 75.00.
        BalanceScreens.type(usdExpense, "25");
        assertEquals("75.00", BalanceScreens.text(usdSavings));
        BalanceScreens.click(eur.findViewById(R.id.text));
        BalanceScreens.chooseCurrency(reset, "GBP");
        assertEquals("GBP", BalanceScreens.label(eur));
        BalanceScreens.click(reset.findViewById(R.id.add_new_currency_text));
        BalanceScreens.chooseCurrency(reset, "GBP");                  // already listed: no second GBP row
        // The extra layout still holds two rows, GBP and JPY, so a duplicate pick adds nothing.
        assertEquals(2, ((android.view.ViewGroup) reset.findViewById(R.id.reset_balances_extra_currency_layout)).getChildCount());
        // An emptied amount marks the JPY start balance for deletion on save.
        BalanceScreens.type(jpy, "");
        BalanceScreens.save(reset, R.id.reset_balances_toolbar);
        BalanceScreens.awaitFinish(reset);

        // GBP keeps id 2, the former EUR row, so it replaced that row in place. USD keeps id 1.
        // JPY is gone.
        assertEquals(Arrays.asList("GBP 30.0/0.0 id 2", "USD 75.0/25.0 id 1"), BalanceScreens.startBalances());
        assertTrue(BalanceScreens.startBalanceTime("USD") > before);
        // USD totals 75 + 25 = 100, so the earlier 20 USD expense no longer counts. The 5 EUR
        // expense still shows as -EUR5.00.
        String expected = "total [-EUR5.00, GBP30.00, USD100.00] non-investment USD100.00 GBP30.00 -EUR5.00"
                + " savings [USD75.00, GBP30.00] expense [USD25.00, -EUR5.00]";
        assertEquals(expected, BalanceScreens.page(main, expected));
    }

    /**
     * Every row must contain " id ". Otherwise indexOf returns -1 and substring throws
     * StringIndexOutOfBoundsException.
     */
    private static java.util.List<String> withoutIds(java.util.List<String> rows) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String row : rows) out.add(row.substring(0, row.indexOf(" id ")));
        return out;
    }
}

/*
 * Checks that a currency's start balance is re-split between savings and expense from its row on
 * the incomes daily tab: the two amount fields react to typed values, and saving updates the
 * stored row and the balances page.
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
public class AllocationAdjustmentTest {

    @Test
    public void startBalanceIsResplitFromItsRowOnTheDailyIncomesTab() throws Exception {
        TestApp.startMain();
        BalanceScreens.startBalance("USD", 100, 0, 1);
        long date = BalanceScreens.startBalanceTime("USD");
        MainActivity main = TestApp.startMain();

        BalanceScreens.tapDailyIncomeRow(main, "Start balance (USD)");
        Activity adjust = TestApp.startNext(main);
        assertTrue(BalanceScreens.texts(adjust).containsAll(Arrays.asList("Start balance", "Start balance: USD100.00")));
        android.view.View savings = adjust.findViewById(R.id.allocation_adjustment_savings_account_money_item);
        android.view.View expense = adjust.findViewById(R.id.allocation_adjustment_expense_account_money_item);
        assertEquals("100.00|", BalanceScreens.text(savings) + "|" + BalanceScreens.text(expense));
        BalanceScreens.type(expense, "150");
        // 150 is more than the 100 total, so the expense field is held to 100.00 and savings is
        // cleared.
        assertEquals("|100.00", BalanceScreens.text(savings) + "|" + BalanceScreens.text(expense));
        BalanceScreens.type(savings, "70");
        // Savings keeps the typed 70 and expense gets the rest, 100 - 70 = 30.00.
        assertEquals("70|30.00", BalanceScreens.text(savings) + "|" + BalanceScreens.text(expense));
        BalanceScreens.save(adjust, R.id.allocation_adjustment_toolbar);
        BalanceScreens.awaitFinish(adjust);

        // Still one row with id 1 and the same date: saving changes the existing start balance
        // instead of adding one.
        assertEquals(Arrays.asList("USD 70.0/30.0 id 1"), BalanceScreens.startBalances());
        assertEquals(date, BalanceScreens.startBalanceTime("USD"));
        BalanceScreens.showBalances(main);
        String expected = "total [USD100.00] non-investment USD100.00 savings [USD70.00] expense [USD30.00]";
        assertEquals(expected, BalanceScreens.page(main, expected));
    }
}

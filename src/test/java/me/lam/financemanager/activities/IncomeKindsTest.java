/*
 * Checks that the incomes page lists only income-like balances and that a tap on each row opens
 * the editor for that kind. An income is added through the screens, then seven balances are
 * written straight to the database with different patterns of signs and nulls in their amount
 * fields. A fresh main screen reads them all, the first incomes tab must show five rows, and each
 * tap is checked by the screen it asks to start.
 */
package me.lam.financemanager.activities;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import me.lam.financemanager.R;
import me.lam.financemanager.TestApp;
import me.lam.financemanager.daos.Balance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IncomeKindsTest {

    @Test
    public void incomesPageListsIncomesAndMovementsByTheirSignsAndOpensEachKindsEditor() throws Exception {
        MainActivity main = TestApp.startMain();
        // Adds a Salary income of 100, with 40 of it allocated to the expense account, through the
        // same form and allocation screens a user goes through.
        IncomeScreens.addIncome(main, "100", "Salary,", "40");
        TestApp.db(s -> {
            // One clock reading fixes the rows' times relative to each other: the deposit,
            // withdrawal and transfer are one, two and three seconds earlier, and the start
            // balance is at time 0.
            long now = System.currentTimeMillis();
            s.getBalanceDao().insert(new Balance(null, "USD", null, -12.5, new Date(now), null, null, null, 99L));   // expense
            s.getBalanceDao().insert(new Balance(null, "USD", 1000.0, null, new Date(now), null, "Fund", null, null)); // account value
            s.getBalanceDao().insert(new Balance(null, "USD", -20.0, null, new Date(now), null, null, null, null));  // exchange leg
            s.getBalanceDao().insert(new Balance(null, "USD", -30.0, 0.0, new Date(now - 1000), null, "Fund", null, null)); // deposit
            s.getBalanceDao().insert(new Balance(null, "USD", 10.0, 5.0, new Date(now - 2000), null, "Fund", null, null));  // withdrawal
            s.getBalanceDao().insert(new Balance(null, "USD", -50.0, 50.0, new Date(now - 3000), null, null, null, null));  // transfer
            return s.getBalanceDao().insert(new Balance(null, "EUR", 500.0, 200.0, new Date(0), null, null, null, null)); // start balance
        });
        // A new main screen is started so that the incomes page is built after the direct inserts.
        main = TestApp.startMain();
        IncomeScreens.click(main, R.id.nav_incomes);
        // Tab 0 must show both the income added through the screens and the start balance before
        // its rows are counted.
        IncomeScreens.showTab(main, R.id.incomes_tabs, R.id.incomes_view_pager, 0, "Salary", "Start balance (EUR)");
        assertEquals(5, IncomeScreens.rowCount(main, R.id.incomes_view_pager, 0));   // no expense, account value or exchange
        String[][] rows = {{"Salary", "EditIncomeActivity"}, {"Deposit to Fund", "EditDepositActivity"},
                {"Withdrawal from Fund", "EditWithdrawalActivity"}, {"Savings account to expense account", "EditTransferActivity"},
                {"Start balance (EUR)", "AllocationAdjustmentActivity"}};
        // The row text is also the assertion message, so a failure names the row; nextScreen reads
        // the intent each tap asked for and reduces it to the class name.
        for (String[] row : rows) {
            IncomeScreens.tapRow(main, row[0]);
            assertEquals(row[0], row[1], IncomeScreens.nextScreen(main));
        }
    }
}

/*
 * Drives the currency-exchange screens of the savings and the expense account from a start balance
 * of USD100 savings and USD20 in the expense account. It then checks the stored rows, the balances
 * page and the history screen reached through settings. New exchanges are opened from the balances
 * sheet; edits and undos are opened from history rows. The third test pins the balance check: an
 * exchange may not sell more than its account holds, where the edited exchange's own amount counts
 * as held, unless the exchange is dated before the start balance.
 */
package me.lam.financemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: currency exchange in the savings and the expense account; the history; edit and undo. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyExchangeTest {

    @Test
    public void exchangeInBothAccountsAndSeeTheHistory() throws Exception {
        me.lam.financemanager.activities.MainActivity main = TestApp.startMain();
        AccountScreens.startBalance("USD", 100, 20);
        AccountScreens.openBalances(main);

        android.app.Activity exchange = AccountScreens.openFromSheet(main, "Savings account", "Currency exchange");
        // Sells USD50 from savings for EUR45, a rate of 45 / 50 = 0.9 that the history shows as
        // USD1 = EUR0.9000.
        AccountScreens.fillExchange(exchange, R.id.savings_account_currency_exchange_from_layout, "50",
                R.id.savings_account_currency_exchange_to_layout, "EUR Euro", "45");
        AccountScreens.save(exchange, R.id.savings_account_currency_exchange_toolbar);
        // The sheet is opened again, now for the expense account, and the same variable holds this
        // second screen.
        exchange = AccountScreens.openFromSheet(main, "Expense account", "Currency exchange");
        AccountScreens.fillExchange(exchange, R.id.expense_account_currency_exchange_from_layout, "10",
                R.id.expense_account_currency_exchange_to_layout, "EUR Euro", "9");
        AccountScreens.save(exchange, R.id.expense_account_currency_exchange_toolbar);

        // Rows read currency, savings part, expense part; each exchange stores two rows, the sold
        // currency negative and the bought one positive, filled only in its own account's column.
        assertEquals(Arrays.asList("USD 100.0 20.0", "USD -50.0 null", "EUR 45.0 null", "USD null -10.0", "EUR null 9.0"),
                AccountScreens.rows());
        // Savings now hold 100 - 50 = USD50.00 and EUR45.00, and the expense account holds 20 - 10
        // = USD10.00 and EUR9.00.
        assertEquals("USD50.00 EUR45.00", AccountScreens.textsAfter(main, "Savings account", 2));
        assertEquals("USD10.00 EUR9.00", AccountScreens.textsAfter(main, "Expense account", 2));

        android.app.Activity settings = AccountScreens.openSettings(main);
        AccountScreens.tapText(settings, "Currency exchange history");
        android.app.Activity history = TestApp.startNext(settings);
        assertTrue(AccountScreens.textsAfter(history, "USD50.00 → EUR45.00", 3).endsWith("Savings account USD1 = EUR0.9000"));
        // The expense exchange has the same rate, 9 / 10 = 0.9, so both entries end with USD1 =
        // EUR0.9000.
        assertTrue(AccountScreens.textsAfter(history, "USD10.00 → EUR9.00", 3).endsWith("Expense account USD1 = EUR0.9000"));
        // Recreated (rotated) while the currency picker is open, the screen still takes the pick.
        assertTrue(AccountScreens.shows(AccountScreens.pickAfterRecreate(main, "Savings account"), "EUR"));
        assertTrue(AccountScreens.shows(AccountScreens.pickAfterRecreate(main, "Expense account"), "EUR"));
    }

    @Test
    public void editAndUndoExchangesFromTheHistory() throws Exception {
        me.lam.financemanager.activities.MainActivity main = TestApp.startMain();
        AccountScreens.startBalance("USD", 100, 20);
        // The boolean picks the account: false gives the savings exchange and true the expense
        // one, as the screen ids used on these entries show.
        AccountScreens.exchangeRows("USD", 50, "EUR", 45, false);
        AccountScreens.exchangeRows("USD", 10, "EUR", 9, true);
        android.app.Activity settings = AccountScreens.openSettings(main);
        AccountScreens.tapText(settings, "Currency exchange history");
        android.app.Activity history = TestApp.startNext(settings);

        // Opening a history row starts its edit screen; only the bought amount changes here, from
        // 45 to 40.
        android.app.Activity edit = AccountScreens.openRow(history, "USD50.00 → EUR45.00");
        AccountScreens.retypeIn(edit, R.id.savings_account_currency_exchange_to_layout, R.id.edit_text, "40");
        AccountScreens.save(edit, R.id.savings_account_currency_exchange_toolbar);

        edit = AccountScreens.openRow(history, "USD10.00 → EUR9.00");
        AccountScreens.tapText(edit, "Undo");
        // The undo asks for confirmation, and the rows are checked only after the dialog's
        // confirm.
        assertEquals(main.getString(R.string.currency_exchange_undo_confirm_message_3), AccountScreens.dialogMessage());
        AccountScreens.confirmDialog();

        // After the edit and the undo, only the start row and the edited savings exchange remain,
        // with its EUR row now at 40.
        assertEquals(Arrays.asList("USD 100.0 20.0", "USD -50.0 null", "EUR 40.0 null"), AccountScreens.rows());
        assertTrue(AccountScreens.shows(history, "USD50.00 → EUR40.00"));
        assertFalse(AccountScreens.shows(history, "USD10.00 → EUR9.00"));
        // The edited exchange's own USD50.00 is available again: USD50.00 + 50.00 covers USD90.00.
        edit = AccountScreens.openRow(history, "USD50.00 → EUR40.00");
        AccountScreens.retypeIn(edit, R.id.savings_account_currency_exchange_from_layout, R.id.edit_text, "90");
        AccountScreens.save(edit, R.id.savings_account_currency_exchange_toolbar);
        // Row 1 is still the savings exchange's sold-USD row, so the edit changes it in place
        // rather than adding a row.
        assertEquals("USD -90.0 null", AccountScreens.rows().get(1));
    }

    @Test
    public void exchangesNeedEnoughBalanceFromTheStartBalanceOn() throws Exception {
        me.lam.financemanager.activities.MainActivity main = TestApp.startMain();
        AccountScreens.startBalance("USD", 100, 20);
        // The expense account sells USD10 of its 20, leaving USD10.00.
        AccountScreens.exchangeRows("USD", 10, "EUR", 9, true);
        AccountScreens.openBalances(main);
        String notEnough = main.getString(R.string.balance_exchange_not_enough);

        android.app.Activity exchange = AccountScreens.openFromSheet(main, "Savings account", "Currency exchange");
        // USD150 is more than the USD100 in savings, so saving brings up the not-enough dialog.
        AccountScreens.fillExchange(exchange, R.id.savings_account_currency_exchange_from_layout, "150",
                R.id.savings_account_currency_exchange_to_layout, "EUR Euro", "140");
        AccountScreens.save(exchange, R.id.savings_account_currency_exchange_toolbar);
        assertEquals(notEnough, AccountScreens.dialogMessage());
        AccountScreens.confirmDialog();
        // Nothing was stored: only the start row and the two expense-exchange rows remain.
        assertEquals(3, AccountScreens.rows().size());
        // Dated before the start balance, the exchange is not checked.
        AccountScreens.goBackDays(exchange, R.id.savings_account_currency_exchange_previous_day_image_view, 2);
        AccountScreens.save(exchange, R.id.savings_account_currency_exchange_toolbar);
        // Once accepted, the exchange's two rows follow the first three.
        assertEquals(Arrays.asList("USD -150.0 null", "EUR 140.0 null"), AccountScreens.rows().subList(3, 5));

        // The expense account holds USD10.00 after the first exchange: selling more is refused.
        android.app.Activity settings = AccountScreens.openSettings(main);
        AccountScreens.tapText(settings, "Currency exchange history");
        android.app.Activity history = TestApp.startNext(settings);
        android.app.Activity edit = AccountScreens.openRow(history, "USD10.00 → EUR9.00");
        // The account holds USD10 left plus the exchange's own USD10, which is 20, and USD25
        // exceeds that.
        AccountScreens.retypeIn(edit, R.id.expense_account_currency_exchange_from_layout, R.id.edit_text, "25");
        AccountScreens.save(edit, R.id.expense_account_currency_exchange_toolbar);
        assertEquals(notEnough, AccountScreens.dialogMessage());
        AccountScreens.confirmDialog();
        // The edit screen stays open after the refusal, so the amount is retyped on the same
        // screen.
        AccountScreens.retypeIn(edit, R.id.expense_account_currency_exchange_from_layout, R.id.edit_text, "5");
        AccountScreens.save(edit, R.id.expense_account_currency_exchange_toolbar);
        // The edited exchange keeps rows 1 and 2, now selling USD5, so the account holds 20 - 5 =
        // USD15.
        assertEquals(Arrays.asList("USD null -5.0", "EUR null 9.0"), AccountScreens.rows().subList(1, 3));
        // The edited exchange's own USD5.00 is available again: USD15.00 + 5.00 covers USD20.00.
        edit = AccountScreens.openRow(history, "USD5.00 → EUR9.00");
        AccountScreens.retypeIn(edit, R.id.expense_account_currency_exchange_from_layout, R.id.edit_text, "20");
        AccountScreens.save(edit, R.id.expense_account_currency_exchange_toolbar);
        // Selling exactly the USD20 available is accepted, so an equal amount passes the check.
        assertEquals("USD null -20.0", AccountScreens.rows().get(1));
    }
}

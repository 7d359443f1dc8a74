/*
 * Checks the currency chooser opened from a form's currency field. With no balances yet it shows
 * two tabs: the supported currencies first, then all of them with a search in the toolbar. A
 * tapped row closes the chooser, goes back to the form and becomes the currency that new forms
 * start with. When the app already holds balances in several currencies, the transfer editor's
 * chooser shows one page of just those codes and no tabs.
 */
package me.lam.financemanager.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import me.lam.financemanager.R;
import me.lam.financemanager.TestApp;
import me.lam.financemanager.daos.Balance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChooseCurrencyActivityTest {
    private static final int TABS = R.id.choose_currency_tabs;
    private static final int PAGER = R.id.choose_currency_view_pager;
    private static final int TOOLBAR = R.id.choose_currency_toolbar;

    @Test
    public void chosenCurrencyLandsInTheIncomeFormAndBecomesTheDefault() throws Exception {
        MainActivity main = TestApp.startMain();
        IncomeScreens.click(main, R.id.nav_incomes);
        IncomeScreens.click(main, R.id.main_fab);
        CreateIncomeActivity form = TestApp.startNext(main);
        assertEquals("USD", IncomeScreens.text(form, 0, R.id.text));
        IncomeScreens.click(form, R.id.text);
        ChooseCurrencyActivity chooser = TestApp.startNext(form);

        // The first tab starts with the supported currencies in their fixed order and has no
        // search action.
        assertEquals(Arrays.asList("USD US Dollar", "EUR Euro", "GBP British Pound", "JPY Japanese Yen"),
                IncomeScreens.codeRows(IncomeScreens.showTab(chooser, TABS, PAGER, 0, "USD US Dollar")).subList(0, 4));
        assertFalse(IncomeScreens.menuShown(chooser, TOOLBAR, R.id.action_search));
        IncomeScreens.showTab(chooser, TABS, PAGER, 1, "AED United Arab Emirates Dirham");
        // Searching "yen" on the second tab leaves two rows.
        IncomeScreens.search(chooser, TOOLBAR, "yen");
        assertEquals(Arrays.asList("JPY Japanese Yen", "NOK Norwegian Krone"),     // NOK: "Jan Mayen"
                IncomeScreens.codeRows(IncomeScreens.showTab(chooser, TABS, PAGER, 1, "JPY Japanese Yen")));
        IncomeScreens.tapRow(chooser, "JPY Japanese Yen");
        assertTrue(chooser.isFinishing());
        TestApp.deliverResult(form, chooser);
        assertEquals("JPY", IncomeScreens.text(form, 0, R.id.text));

        // A new expense form starting with JPY shows that the choice was kept as the default, not
        // only filled into the one income form.
        form.onBackPressed();
        TestApp.run();
        IncomeScreens.click(main, R.id.nav_expenses);
        IncomeScreens.click(main, R.id.main_fab);
        CreateExpenseActivity expense = TestApp.startNext(main);
        assertEquals("JPY", IncomeScreens.text(expense, 0, R.id.text));
    }

    @Test
    public void withCodesTheChooserShowsOnePageOfJustThose() throws Exception {
        TestApp.startMain();
        // Two start balances in USD and EUR dated at the epoch, and a USD transfer of 50 dated
        // now, are written straight into the database.
        TestApp.db(s -> {
            s.getBalanceDao().insert(new Balance(null, "USD", 300.0, 0.0, new Date(0), null, null, null, null));
            s.getBalanceDao().insert(new Balance(null, "EUR", 500.0, 200.0, new Date(0), null, null, null, null));
            return s.getBalanceDao().insert(new Balance(null, "USD", -50.0, 50.0, new Date(), null, null, null, null));
        });
        // The second startMain resets the app's static state and closes the database, so the
        // restarted app opens it again and reads the rows just written.
        MainActivity main = TestApp.startMain();
        IncomeScreens.click(main, R.id.nav_incomes);
        IncomeScreens.tapRow(main, "Savings account to expense account");
        EditTransferActivity form = TestApp.startNext(main);
        IncomeScreens.click(form, R.id.text);
        ChooseCurrencyActivity chooser = TestApp.startNext(form);
        // Only EUR and USD, the codes of the stored balances, are listed, on a single page with
        // the tabs hidden.
        List<String> rows = IncomeScreens.showPage(chooser, PAGER, "EUR Euro");
        assertEquals(Arrays.asList("EUR Euro", "USD US Dollar"), IncomeScreens.codeRows(rows));
        assertFalse(IncomeScreens.isShown(chooser, TABS));
        IncomeScreens.tapRow(chooser, "EUR Euro");
        TestApp.deliverResult(form, chooser);
        assertEquals("EUR", IncomeScreens.text(form, 0, R.id.text));
    }
}

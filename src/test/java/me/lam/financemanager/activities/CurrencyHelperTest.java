/*
 * Checks the app's currency catalogue: known symbols and names, the nine supported currencies in
 * order, sorting by code, country names, and names in the language of a Chinese locale.
 * forgetCurrencies drops the catalogue the app built, so the next read parses it again under the
 * current locale.
 */
package me.lam.financemanager.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import me.lam.financemanager.TestApp;
import me.lam.financemanager.daos.Currency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CurrencyHelperTest {

    @Test
    public void catalogueHasUsdEurJpyWithSymbolsAndNamesAndTheNineSupportedInOrder() throws Exception {
        MainActivity main = TestApp.startMain();
        List<Currency> all = IncomeScreens.currencies(main, false);
        // Each lookup finds an entry by indexOf with a Currency that holds only the code, so it
        // relies on Currency equality matching by code.
        Currency usd = all.get(all.indexOf(new Currency("USD", null, null, null, null)));
        Currency eur = all.get(all.indexOf(new Currency("EUR", null, null, null, null)));
        Currency jpy = all.get(all.indexOf(new Currency("JPY", null, null, null, null)));
        assertEquals(Arrays.asList("$", "US Dollar"), Arrays.asList(usd.getSymbol(), usd.getName()));
        assertEquals(Arrays.asList("€", "Euro"), Arrays.asList(eur.getSymbol(), eur.getName()));
        assertEquals(Arrays.asList("¥", "Japanese Yen"), Arrays.asList(jpy.getSymbol(), jpy.getName()));

        List<String> supported = new ArrayList<>();
        for (Currency currency : IncomeScreens.currencies(main, true)) supported.add(currency.getCode());
        // currencies(main, true) gives only the supported ones, in this fixed order rather than
        // sorted by code.
        assertEquals(Arrays.asList("USD", "EUR", "GBP", "JPY", "CNY", "CAD", "AUD", "CHF", "HKD"), supported);
    }

    @Test
    public void parsingSortsByCodeKeepsCountryNamesAndReadsChineseNamesInChineseLocales() throws Exception {
        MainActivity main = TestApp.startMain();
        IncomeScreens.forgetCurrencies();
        List<Currency> all = IncomeScreens.currencies(main, false);
        // The empty string compares below any code, so the first entry always passes the order
        // check.
        String previous = "";
        for (Currency currency : all) {
            assertTrue(currency.isValid() && previous.compareTo(currency.getCode()) <= 0);
            previous = currency.getCode();
            if (currency.getCountryCode().equals("JP")) {
                assertEquals("Japan", currency.getCountryName());      // the country, not "Japanese Yen"
            }
        }

        try {
            // This is Traditional Chinese for Taiwan; the expected texts come from the JDK's own
            // display names for that locale.
            RuntimeEnvironment.setQualifiers("zh-rTW");
            main = TestApp.startMain();
            IncomeScreens.forgetCurrencies();
            all = IncomeScreens.currencies(main, false);
            Currency jpy = all.get(all.indexOf(new Currency("JPY", null, null, null, null)));
            assertEquals(java.util.Currency.getInstance("JPY").getDisplayName(Locale.TRADITIONAL_CHINESE), jpy.getName());
            assertEquals(Locale.JAPAN.getDisplayCountry(Locale.TRADITIONAL_CHINESE), jpy.getCountryName());
        } finally {
            // Forgetting again in finally keeps the Chinese names out of later tests even when an
            // assert fails.
            IncomeScreens.forgetCurrencies();
        }
    }
}

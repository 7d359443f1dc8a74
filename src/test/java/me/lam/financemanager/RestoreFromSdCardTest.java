/*
 * Backs up a database that holds "Pension fund", replaces its accounts with "Brokerage", restores
 * the backup through the SD-card file picker, and checks the database and the balances page.
 */
package me.lam.financemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestoreFromSdCardTest {

    @Test
    public void pickingTheBackupReplacesTheDatabaseAndThePagesShowTheRestoredData() throws Exception {
        me.lam.financemanager.activities.MainActivity main = TestApp.startMain();
        SettingsJobs.click(main, R.id.nav_balances);
        SettingsJobs.addAccount("Pension fund");
        android.app.Activity settings = SettingsJobs.openSettings(main);
        SettingsJobs.backup(settings);
        SettingsJobs.replaceAccounts("Brokerage");

        // The picker opens the app's folder first, then picks the encrypted backup inside it.
        SettingsJobs.restore(settings, ".me.lam.financemanager/", "database.encrypted");
        assertEquals("Restored", SettingsJobs.waitForText(settings, "Restored", "Unable to restore"));
        assertEquals("Pension fund", SettingsJobs.accounts());

        settings.onBackPressed();
        TestApp.run();
        assertTrue(settings.isFinishing());
        // The page keeps the old data until the settings screen's result is delivered to the main
        // screen.
        assertFalse(SettingsJobs.balancesPage(main).contains("Pension fund"));
        TestApp.deliverResult(main, settings);
        assertTrue(SettingsJobs.balancesPage(main).contains("Pension fund"));
        assertFalse(SettingsJobs.balancesPage(main).contains("Brokerage"));
    }
}

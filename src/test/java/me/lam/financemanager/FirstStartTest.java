/*
 * Covers the storage permission request on first start, which asks for write and then read access
 * to external storage. A full grant sets up the database file and a currency taken from the
 * locale's country. Any other answer shows a toast and finishes MainActivity. Each test begins
 * from SettingsScreens.firstStart and hands the answers to SettingsScreens.answerPermissions.
 */
package me.lam.financemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.io.File;
import java.util.Arrays;

import me.lam.financemanager.activities.MainActivity;
import me.lam.financemanager.utils.CurrencyHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Test
    public void grantedStorageSetsUpTheDatabaseAndTheCountrysCurrency() throws Exception {
        // The en-GB locale gives country GB, so the currency expected further down is GBP.
        RuntimeEnvironment.setQualifiers("en-rGB");
        MainActivity main = SettingsScreens.firstStart();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        // Nothing is set up before the user answers.
        assertFalse(TestApp.isDatabaseReady());

        SettingsScreens.answerPermissions(main, true, true);
        // The setup finishes after the answer callback returns, so this polls until both the
        // database and the currency are ready.
        TestApp.waitFor(() -> TestApp.isDatabaseReady() && "GBP".equals(CurrencyHelper.getCurrencyCode(RuntimeEnvironment.getApplication())));
        // The database sits in a hidden folder at the root of external storage, which is mounted
        // by default in this test.
        File root = new File(android.os.Environment.getExternalStorageDirectory(), ".me.lam.financemanager");
        assertTrue(new File(root, "database.db").isFile());
        // A new database starts with no balance rows.
        assertTrue(TestApp.db(session -> session.getBalanceDao().loadAll()).isEmpty());
        assertFalse(main.isFinishing());
    }

    @Test
    public void deniedStorageSaysSoAndCloses() throws Exception {
        MainActivity main = SettingsScreens.firstStart();
        SettingsScreens.answerPermissions(main, false, false);
        // A denial ends the app rather than running it without storage.
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertFalse(TestApp.isDatabaseReady());
    }

    @Test
    public void onlyAFullGrantCountsAndAStoredCurrencyIsKept() throws Exception {
        // A cancelled request (no answers) and a half grant count as denied.
        MainActivity main = SettingsScreens.firstStart();
        // Passing no answers stands for a cancelled request.
        SettingsScreens.answerPermissions(main);
        assertTrue(main.isFinishing());
        main = SettingsScreens.firstStart();
        SettingsScreens.answerPermissions(main, true, false);
        assertTrue(main.isFinishing());
        // Neither partial answer set the database up.
        assertFalse(TestApp.isDatabaseReady());

        // Once granted, later starts ask nothing; a currency already chosen stays. Storage not mounted
        // at the grant keeps the database inside the app, and the later start (mounted) opens it still.
        main = SettingsScreens.firstStart();
        // The currency is stored before the grant, so the grant must not overwrite it with the
        // locale's one.
        CurrencyHelper.setCurrencyCode(main, "EUR");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);
        SettingsScreens.answerPermissions(main, true, true);
        TestApp.waitFor(() -> TestApp.isDatabaseReady());
        main = TestApp.startMain();
        // The first grant is remembered, so this later start requests nothing.
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertEquals("EUR", CurrencyHelper.getCurrencyCode(main));
    }
}

/*
 * Checks that a second backup overwrites the backup file and that restoring either backup brings
 * back the accounts that existed when it was made.
 */
package me.lam.financemanager;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupRoundTripTest {

    @Test
    public void aNewerBackupReplacesTheFileAndEachRestoreBringsBackItsOwnData() throws Exception {
        me.lam.financemanager.activities.MainActivity main = TestApp.startMain();
        SettingsJobs.addAccount("Pension fund");
        android.app.Activity settings = SettingsJobs.openSettings(main);
        File backup = SettingsJobs.backup(settings);
        // The next backup replaces this file, so a copy is kept on the SD card to restore the
        // first state later.
        Files.copy(backup.toPath(), SettingsJobs.sdCard("first.encrypted").toPath());
        SettingsJobs.addAccount("Brokerage");
        SettingsJobs.backup(settings);

        SettingsJobs.restore(settings, "first.encrypted");
        assertEquals("Restored", SettingsJobs.waitForText(settings, "Restored", "Unable to restore"));
        assertEquals("Pension fund", SettingsJobs.accounts());

        // Restoring the file from the second backup also brings back the account added after the
        // first.
        SettingsJobs.restore(settings, ".me.lam.financemanager/", "database.encrypted");
        assertEquals("Restored", SettingsJobs.waitForText(settings, "Restored", "Unable to restore"));
        assertEquals("Pension fund,Brokerage", SettingsJobs.accounts());
    }
}

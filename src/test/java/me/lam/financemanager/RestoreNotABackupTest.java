/*
 * Puts two files on the SD card that are not this app's backups: plain text, and an encrypted
 * zip4j archive made with another password. Restoring either must show "Unable to restore" and
 * leave the stored "Pension fund" account in place. Both restores run on the same settings screen.
 */
package me.lam.financemanager;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestoreNotABackupTest {

    @Test
    public void aFileThatIsNotABackupOfThisAppIsRefusedAndTheDataStays() throws Exception {
        me.lam.financemanager.activities.MainActivity main = TestApp.startMain();
        SettingsJobs.addAccount("Pension fund");
        Files.write(SettingsJobs.sdCard("notes.encrypted").toPath(), "not a zip".getBytes("UTF-8"));
        File database = SettingsJobs.sdCard("database.db");
        // The archived entry starts like an SQLite file, so the file name and content alone do not
        // mark it as foreign.
        Files.write(database.toPath(), "SQLite format 3".getBytes("UTF-8"));
        net.lingala.zip4j.model.ZipParameters parameters = new net.lingala.zip4j.model.ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(99);
        parameters.setAesKeyStrength(3);
        parameters.setPassword("another app's password");
        new net.lingala.zip4j.core.ZipFile(SettingsJobs.sdCard("other.encrypted")).addFile(database, parameters);

        android.app.Activity settings = SettingsJobs.openSettings(main);
        for (String name : new String[]{"notes.encrypted", "other.encrypted"}) {
            SettingsJobs.restore(settings, name);
            // The file name is the assertion message, so a failure shows which file was accepted.
            assertEquals(name, "Unable to restore", SettingsJobs.waitForText(settings, "Restored", "Unable to restore"));
            assertEquals(name, "Pension fund", SettingsJobs.accounts());
        }
    }
}

/*
 * Checks that a backup is a password-protected zip holding the app's SQLite database, and that
 * choosing the mail app in the settings bottom sheet sends that file by ACTION_SEND and closes the
 * sheet.
 */
package me.lam.financemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupViaEmailTest {

    @Test
    public void backupWritesTheEncryptedDatabaseAndTheSheetSendsItWithTheChosenApp() throws Exception {
        // The sheet below offers this app as "Mail", and the send intent targets its package.
        SettingsJobs.installMailApp();
        me.lam.financemanager.activities.MainActivity main = TestApp.startMain();
        android.app.Activity settings = SettingsJobs.openSettings(main);

        File backup = SettingsJobs.backup(settings);
        net.lingala.zip4j.core.ZipFile zip = new net.lingala.zip4j.core.ZipFile(backup);
        assertTrue(zip.isEncrypted());
        // The app's own password opens the zip; with the check above, this shows the backup is
        // encrypted with it.
        zip.setPassword(FinanceManagerApplication.getPassword(settings));
        File out = Files.createTempDirectory("backup").toFile();
        zip.extractFile("database.db", out.getPath());
        // ISO-8859-1 maps each byte to one char, so the binary file's first bytes can be compared
        // with the standard SQLite header text.
        assertTrue(new String(Files.readAllBytes(new File(out, "database.db").toPath()), "ISO-8859-1").startsWith("SQLite format 3"));

        android.view.View sheet = SettingsJobs.sheet(settings, R.id.settings_bottom_sheet);
        assertEquals("[Send via, Mail]", TestApp.texts(sheet).toString());
        SettingsJobs.tapText(sheet, "Mail");
        android.content.Intent sent = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsJobs.MAIL_APP, sent.getComponent().getPackageName());
        assertEquals(android.content.Intent.ACTION_SEND, sent.getAction());
        assertEquals("file://" + backup.getPath(), sent.getParcelableExtra(android.content.Intent.EXTRA_STREAM).toString());
        assertEquals("Backup via email", sent.getStringExtra(android.content.Intent.EXTRA_SUBJECT));
        assertEquals(null, SettingsJobs.sheet(settings, R.id.settings_bottom_sheet));
    }
}

/*
 * Checks that a database change is copied from the database file on external storage to a mirror
 * in the app's files directory. It also checks that starting the app after that file is deleted
 * brings the file back with the stored tag.
 */
package me.lam.financemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;

import me.lam.financemanager.daos.Tag;
import me.lam.financemanager.daos.TagType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseMirrorTest {

    @Test
    public void aChangeIsMirroredAndAMissingDatabaseIsRestoredFromTheMirror() throws Exception {
        TestApp.startMain();
        File database = new File(android.os.Environment.getExternalStorageDirectory(), ".me.lam.financemanager/database.db");
        File mirror = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".me.lam.financemanager/database.db");
        TestApp.db(session -> session.getTagDao().insert(new Tag(null, TagType.EXPENSE.ordinal(), "Lunch", new Date())));
        // Waits until the mirror has caught up, with the same length and a time no older than the
        // database file's.
        TestApp.waitFor(() -> mirror.length() == database.length() && mirror.lastModified() >= database.lastModified());

        TestApp.reset();
        assertTrue(database.delete());
        TestApp.startMain();
        // The recreated file must hold the tag inserted before the deletion.
        assertTrue(database.isFile());
        assertEquals("Lunch", TestApp.db(session -> session.getTagDao().loadAll()).get(0).getName());
    }
}

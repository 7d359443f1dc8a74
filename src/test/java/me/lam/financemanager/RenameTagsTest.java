/*
 * Checks the rename-tags screen, which has one list of fields for expense tags (index 0) and one
 * for income tags (index 1). An edit is written to the tag table as it is typed, with no save
 * step, and the new name shows on the main screens. Invalid names and names already used by
 * another tag of the same type get an error instead. The tests read back the stored names through
 * tagNames.
 */
package me.lam.financemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import me.lam.financemanager.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenameTagsTest {

    /**
     * Returns every tag name ordered by id, which is creation order, so expected lists follow the
     * order the entries were added.
     */
    private static List<String> tagNames() throws Exception {
        return TestApp.db(session -> {
            List<String> names = new ArrayList<>();
            for (me.lam.financemanager.daos.Tag tag : session.getTagDao().queryBuilder()
                    .orderAsc(me.lam.financemanager.daos.TagDao.Properties.Id).list()) {
                names.add(tag.getName());
            }
            return names;
        });
    }

    @Test
    public void renamedExpenseAndIncomeTagsAreSavedAndShownEverywhere() throws Exception {
        TestApp.startMain();
        // The boolean selects an income entry (true) or an expense entry (false).
        SettingsScreens.addTaggedEntry("Lunch", false);
        SettingsScreens.addTaggedEntry("Salary", true);
        MainActivity main = TestApp.startMain();
        SettingsScreens.waitForText(main, "Lunch");

        android.app.Activity renameTags = SettingsScreens.openRenameTags(main);
        android.widget.EditText expenseTag = SettingsScreens.tagFields(renameTags, 0).get(0);
        assertEquals("Lunch", expenseTag.getText().toString());
        expenseTag.setText("Meals");
        android.widget.EditText incomeTag = SettingsScreens.tagFields(renameTags, 1).get(0);
        assertEquals("Salary", incomeTag.getText().toString());
        incomeTag.setText("Wages");
        // Each edit is stored as typed, so the test polls the database rather than pressing a save
        // action.
        TestApp.waitFor(() -> tagNames().equals(java.util.Arrays.asList("Meals", "Wages")));
        SettingsScreens.waitForText(main, "Meals");
        // The old name no longer appears anywhere in main's view tree.
        assertFalse(TestApp.texts(main.getWindow().getDecorView()).contains("Lunch"));
        main.findViewById(R.id.nav_incomes).performClick();
        SettingsScreens.waitForText(main, "Wages");
    }

    @Test
    public void tooShortSeparatorAndExistingNamesAreRefused() throws Exception {
        TestApp.startMain();
        SettingsScreens.addTaggedEntry("Lunch", false);
        SettingsScreens.addTaggedEntry("Dinner", false);
        SettingsScreens.addTaggedEntry("Salary", true);
        android.app.Activity renameTags = SettingsScreens.openRenameTags(TestApp.startMain());
        List<android.widget.EditText> fields = SettingsScreens.tagFields(renameTags, 0);
        // The order of the two expense fields is not fixed, so the Lunch field is picked by its
        // text.
        android.widget.EditText lunch = fields.get(0).getText().toString().equals("Lunch") ? fields.get(0) : fields.get(1);

        lunch.setText("L");
        // A one-letter name is rejected.
        SettingsScreens.waitForError(lunch, "Invalid tag name");
        lunch.setText("Dinner");
        SettingsScreens.waitForError(lunch, "This tag already exists");
        // Neither refused edit reached the database.
        assertEquals(java.util.Arrays.asList("Lunch", "Dinner", "Salary"), tagNames());

        // Separators typed into a name are dropped.
        lunch.setText("Lunch");
        // The error is cleared so that the null check below shows the separators raised no new
        // one.
        lunch.setError(null);
        // A comma, a semicolon and a space are each typed at the end, one character at a time.
        for (char c : ",; ".toCharArray()) {
            lunch.getText().insert(lunch.getText().length(), String.valueOf(c));
        }
        TestApp.run();
        assertEquals("Lunch", lunch.getText().toString());
        assertNull(lunch.getError());
        lunch.getText().replace(0, lunch.getText().length(), "Fo,od");   // a paste holding a separator is dropped whole
        TestApp.run();
        // The field ends up empty.
        assertEquals("", lunch.getText().toString());

        // Names are unique per type only: an income tag may take an expense tag's name.
        android.widget.EditText salary = SettingsScreens.tagFields(renameTags, 1).get(0);
        salary.setText("Dinner");
        // The income tag's name is stored as Dinner, next to the expense tag of the same name, and
        // no error is shown.
        TestApp.waitFor(() -> tagNames().equals(java.util.Arrays.asList("Lunch", "Dinner", "Dinner")));
        assertNull(salary.getError());
    }
}

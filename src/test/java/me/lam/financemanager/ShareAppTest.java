/*
 * Checks two main-screen actions. The toolbar share opens a bottom sheet that lists the installed
 * send targets and sends the app's store link to the picked one, and settings can still be opened
 * afterwards. The floating add button opens the create screen of the page that is shown.
 */
package me.lam.financemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareAppTest {

    @Test
    public void toolbarShareSendsTheAppLinkWithThePickedAppAndSettingsOpens() throws Exception {
        // The mail app is registered before the main screen starts, so the share sheet can list it
        // as a target.
        SettingsJobs.installMailApp();
        me.lam.financemanager.activities.MainActivity main = TestApp.startMain();
        SettingsJobs.toolbarItem(main, R.id.action_share);
        android.view.View sheet = SettingsJobs.sheet(main, R.id.main_bottom_sheet);
        // The sheet holds only its title and the one installed target.
        assertEquals("[Share via, Mail]", TestApp.texts(sheet).toString());
        SettingsJobs.tapText(sheet, "Mail");
        // Picking a target closes the sheet and starts that app directly with a plain-text intent.
        assertNull(SettingsJobs.sheet(main, R.id.main_bottom_sheet));
        android.content.Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsJobs.MAIL_APP, sent.getComponent().getPackageName());
        assertEquals("text/plain", sent.getType());
        assertEquals("Try Finance Manager: https://play.google.com/store/apps/details?id=me.lam.financemanager",
                sent.getStringExtra(android.content.Intent.EXTRA_TEXT));

        android.app.Activity settings = SettingsJobs.openSettings(main);
        assertEquals(me.lam.financemanager.activities.SettingsActivity.class, settings.getClass());
    }

    @Test
    public void theAddButtonOpensTheCreateScreenOfThePageWhenNoAdCanLoad() throws Exception {
        me.lam.financemanager.activities.MainActivity main = TestApp.startMain();
        // The create-expense screen opens at once, and it stays open instead of finishing.
        SettingsJobs.click(main, R.id.main_fab);
        android.app.Activity create = TestApp.startNext(main);
        assertEquals(me.lam.financemanager.activities.CreateExpenseActivity.class, create.getClass());
        assertFalse(create.isFinishing());

        // SettingsJobs.click spaces taps more than a second apart, so the throttled add button
        // responds to this second tap on the incomes page.
        SettingsJobs.click(main, R.id.nav_incomes);
        SettingsJobs.click(main, R.id.main_fab);
        assertEquals(me.lam.financemanager.activities.CreateIncomeActivity.class, TestApp.startNext(main).getClass());
    }
}

/*
 * Checks the reminder service's rule for each run: it notifies only when neither the last reminder
 * nor the last new expense falls on today. The service keeps both as times in preferences,
 * "notify-time" and "create-expense-time", and the test moves those times back by one day to set
 * up each case.
 */
package me.lam.financemanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReminderOnceADayTest {
    /**
     * Milliseconds in one day, used to move a stored time back to yesterday.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void remindsOnceADayAndOnlyOnDaysWithoutAnExpense() throws Exception {
        SettingsJobs.setClockToNow();
        SettingsJobs.startReminderService(SettingsJobs.reminderIntent());
        assertEquals(1, SettingsJobs.notifications().size());
        // The first run stores the time of its reminder, and that time serves as today from here
        // on.
        long today = SettingsJobs.preferences().getLong("notify-time", 0);

        SettingsJobs.clearNotifications();
        SettingsJobs.startReminderService(SettingsJobs.reminderIntent());
        assertEquals("reminded already today", 0, SettingsJobs.notifications().size());

        // The reminder is moved to yesterday, but an expense time of today is enough to hold back
        // the next one.
        SettingsJobs.preferences().edit().putLong("notify-time", today - DAY).putLong("create-expense-time", today).commit();
        SettingsJobs.startReminderService(SettingsJobs.reminderIntent());
        assertEquals("an expense was added today", 0, SettingsJobs.notifications().size());

        SettingsJobs.preferences().edit().putLong("create-expense-time", today - DAY).commit();
        SettingsJobs.startReminderService(SettingsJobs.reminderIntent());
        // With both times a day back, the service notifies again.
        assertEquals("last expense and reminder were yesterday", 1, SettingsJobs.notifications().size());
    }
}

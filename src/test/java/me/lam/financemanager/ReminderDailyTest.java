/*
 * Checks that choosing a reminder time in Settings schedules one repeating alarm through
 * AlarmManager. The alarm fires at that time every day and posts one notification, and removing
 * the reminder cancels it. Alarms and notifications are read through the shadows returned by
 * SettingsJobs.
 */
package me.lam.financemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReminderDailyTest {

    @Test
    public void thePickedTimeSetsADailyAlarmThatRemindsOnceAndRemoveTakesItAway() throws Exception {
        // The clock is set first so that the trigger time checked below can be compared against
        // the current time.
        SettingsJobs.setClockToNow();
        me.lam.financemanager.activities.MainActivity main = TestApp.startMain();
        android.app.Activity settings = SettingsJobs.openSettings(main);
        // The time is picked in 24-hour form, where 20:30 is shown as 8:30 PM.
        SettingsJobs.pickReminderTime(settings, 20, 30);
        assertEquals("8:30 PM", SettingsJobs.reminderText(settings));
        assertEquals(1, SettingsJobs.alarms().getScheduledAlarms().size());
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = SettingsJobs.alarms().peekNextScheduledAlarm();
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(20, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, start.get(Calendar.MINUTE));
        // The alarm repeats once per day rather than firing a single time.
        assertEquals(android.app.AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The first reminder is the next 8:30 PM, not one long past that would fire at once.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        // The trigger falls within the next 24 hours: today at 8:30 PM if that is still ahead,
        // otherwise tomorrow.
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + android.app.AlarmManager.INTERVAL_DAY);

        SettingsJobs.fireReminder();
        assertEquals("[Record today's expenses and incomes.]", SettingsJobs.notifications().toString());
        SettingsJobs.openNotification();
        // Opening the notification removes it.
        assertTrue(SettingsJobs.notifications().isEmpty());

        SettingsJobs.removeReminder(settings);
        assertEquals("Off", SettingsJobs.reminderText(settings));
        // Removing the reminder also cancels the scheduled alarm, and the text reads "Off".
        assertTrue(SettingsJobs.alarms().getScheduledAlarms().isEmpty());
    }
}

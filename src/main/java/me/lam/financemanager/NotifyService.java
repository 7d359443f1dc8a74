/*
 * One-shot service that posts a daily reminder notification and then stops itself. It reads two
 * timestamps from the default shared preferences: the last expense creation time and the last
 * reminder time. It writes the reminder time itself after notifying. Tapping the notification
 * opens MainActivity.
 */
package me.lam.financemanager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import me.lam.financemanager.activities.MainActivity;

public class NotifyService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
        // A missing key reads as 0, the epoch, which isToday rejects, so with no stored times the
        // reminder counts as due.
        long lastCreateExpenseTime = preferences.getLong("create-expense-time", 0);
        long lastNotifyTime = preferences.getLong("notify-time", 0);
        // Remind at most once a day, and only if no expense was recorded today.
        if (!DateUtils.isToday(lastCreateExpenseTime) && !DateUtils.isToday(lastNotifyTime)) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplication())
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), getApplicationInfo().icon))
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.daily_reminder_message))
                    .setAutoCancel(true);

            Intent mainIntent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new
            // one on top.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The id is fixed, derived from the class name, so a new reminder replaces an earlier
            // one still showing.
            manager.notify(NotifyService.class.getName().hashCode(), builder.build());

            preferences.edit().putLong("notify-time", System.currentTimeMillis()).apply();
        }

        // Stops after each start whether or not it notified, so the service does not stay running
        // between triggers.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }
}

package me.lam.financemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Date;
import java.util.List;

import me.lam.financemanager.activities.MainActivity;
import me.lam.financemanager.daos.Balance;

import org.robolectric.RuntimeEnvironment;

/**
 * Android-typed steps of the Backup*, Restore*, Reminder* and Share* tests (test classes may not
 * carry Android types in their signatures).
 */
public final class SettingsJobs {
    public static final String MAIL_APP = "com.example.mail";

    private SettingsJobs() {
    }

    /** A mail app on the phone that takes any ACTION_SEND, as a real one declares in its manifest. */
    public static void installMailApp() {
        ComponentName compose = new ComponentName(MAIL_APP, MAIL_APP + ".ComposeActivity");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(compose).nonLocalizedLabel = "Mail";
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException(e);
        }
        pm.addIntentFilterForActivity(compose, filter);
    }

    /** Taps an item of the main screen's toolbar menu. */
    public static void toolbarItem(MainActivity main, int id) {
        ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(id, 0);
        TestApp.run();
    }

    /** Toolbar menu -> Settings; returns the settings screen once its items are shown. */
    public static Activity openSettings(MainActivity main) throws Exception {
        toolbarItem(main, R.id.action_settings);
        final Activity settings = TestApp.startNext(main);
        TestApp.waitFor(() -> settings.findViewById(R.id.group_3).isShown());
        return settings;
    }

    private static long lastClick;

    /**
     * Taps a view. RxView clicks are throttled by 1 s of real time (RxJava's clock is not the test
     * clock), so a tap waits until a second has passed since the previous one.
     */
    public static void click(Activity activity, int id) {
        TestApp.sleep(Math.max(0, lastClick + 1100 - System.nanoTime() / 1000000));
        activity.findViewById(id).performClick();
        lastClick = System.nanoTime() / 1000000;
        TestApp.run();
    }

    /** The view that a bottom sheet layout shows as its sheet, or null when none shows. */
    public static View sheet(Activity activity, int sheetLayoutId) {
        com.flipboard.bottomsheet.BottomSheetLayout layout = (com.flipboard.bottomsheet.BottomSheetLayout) activity.findViewById(sheetLayoutId);
        return layout.isSheetShowing() ? layout.getChildAt(layout.getChildCount() - 1) : null;
    }

    /** Taps the shown view under root whose text is the given one. */
    public static void tapText(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" in " + TestApp.texts(root));
        view.performClick();
        TestApp.run();
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Settings -> Backup via email; returns the encrypted file once the send sheet shows. */
    public static File backup(final Activity settings) throws Exception {
        if (sheet(settings, R.id.settings_bottom_sheet) != null) {
            // A tap on the dimmed cover above the sheet closes it.
            ViewGroup layout = (ViewGroup) settings.findViewById(R.id.settings_bottom_sheet);
            layout.getChildAt(layout.getChildCount() - 2).performClick();
            TestApp.run();
        }
        click(settings, R.id.backup_via_email_item);
        TestApp.waitFor(() -> sheet(settings, R.id.settings_bottom_sheet) != null);
        TestApp.run();
        return new File(new File(preferences().getString("database-path", null)).getParentFile(), "database.encrypted");
    }

    /** Settings -> Restore from SD card; in the file picker opens each folder, then picks the file. */
    public static void restore(final Activity settings, String... path) throws Exception {
        TestApp.waitFor(() -> settings.findViewById(R.id.snackbar_text) == null);
        click(settings, R.id.restore_from_sd_card_item);
        Activity explorer = TestApp.startNext(settings);
        if (!TestApp.texts(explorer.getWindow().getDecorView()).contains("Restore from SD card")) throw new AssertionError("no title");
        for (String name : path) {
            ListView list = (ListView) explorer.findViewById(android.R.id.list);
            int position = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (name.equals(list.getAdapter().getItem(i))) position = i;
            }
            if (position < 0) throw new AssertionError("no " + name + " in the file picker");
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            TestApp.run();
        }
        TestApp.deliverResult(settings, explorer);
    }

    /** Waits until the screen shows one of the given snackbar texts; returns the shown one. */
    public static String waitForText(final Activity activity, final String... texts) throws Exception {
        final String[] shown = new String[1];
        TestApp.waitFor(() -> {
            List<String> all = TestApp.texts(activity.getWindow().getDecorView());
            for (String text : texts) {
                if (all.contains(text)) shown[0] = text;
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    /** A file in the top folder of the SD card. */
    public static File sdCard(String name) {
        return new File(android.os.Environment.getExternalStorageDirectory(), name);
    }

    public static List<String> balancesPage(MainActivity main) {
        return TestApp.texts(main.findViewById(R.id.balances_scroll_view));
    }

    /** Adds an investment account row as Settings' "Add investment account" stores it. */
    public static void addAccount(final String name) throws Exception {
        TestApp.db(session -> {
            Balance balance = new Balance();
            balance.setSavings(0D);
            balance.setAccount(name);
            balance.setCurrencyCode("USD");
            balance.setDate(new Date());
            return session.getBalanceDao().insert(balance);
        });
    }

    /** Deletes every row, then adds one account. */
    public static void replaceAccounts(String name) throws Exception {
        TestApp.db(session -> {
            session.getBalanceDao().deleteAll();
            return null;
        });
        addAccount(name);
    }

    /** The investment account names in the database, in insert order. */
    public static String accounts() throws Exception {
        StringBuilder names = new StringBuilder();
        for (Balance balance : TestApp.db(session -> session.getBalanceDao().loadAll())) {
            if (balance.getAccount() != null) names.append(names.length() == 0 ? "" : ",").append(balance.getAccount());
        }
        return names.toString();
    }

    /** Settings -> Daily reminder; sets the clock of the time picker and taps its OK button. */
    public static void pickReminderTime(Activity settings, int hourOfDay, int minute) throws Exception {
        View picker = reminderPicker(settings);
        ((com.wdullaer.materialdatetimepicker.time.RadialPickerLayout) picker.findViewById(R.id.time_picker))
                .setTime(new com.wdullaer.materialdatetimepicker.time.Timepoint(hourOfDay, minute));
        picker.findViewById(R.id.ok).performClick();
        TestApp.run();
    }

    /** Settings -> Daily reminder -> Remove. */
    public static void removeReminder(Activity settings) throws Exception {
        reminderPicker(settings).findViewById(R.id.cancel).performClick();
        TestApp.run();
    }

    private static View reminderPicker(Activity settings) throws Exception {
        click(settings, R.id.daily_reminder_item);
        android.app.DialogFragment dialog = (android.app.DialogFragment) settings.getFragmentManager()
                .findFragmentByTag(com.wdullaer.materialdatetimepicker.time.TimePickerDialog.class.getName());
        return dialog.getDialog().getWindow().getDecorView();
    }

    /** The reminder item's time (with plain spaces, as the locale data may use a narrow one). */
    public static String reminderText(Activity settings) {
        return ((TextView) settings.findViewById(R.id.daily_reminder_item).findViewById(R.id.text_2)).getText().toString()
                .replace('\u202f', ' ');
    }

    public static org.robolectric.shadows.ShadowAlarmManager alarms() {
        return shadowOf((android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE));
    }

    /** Sets the phone's clock to this day and time (the test clock starts on 1 January 1970). */
    public static void setClockToNow() {
        android.os.SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
    }

    /** The system starts the reminder service with the given Intent. */
    public static void startReminderService(Intent intent) {
        org.robolectric.Robolectric.buildService(NotifyService.class, intent).create().startCommand(0, 1);
        TestApp.run();
    }

    public static Intent reminderIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), NotifyService.class);
    }

    public static android.content.SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The user swipes the notifications away. */
    public static void clearNotifications() {
        ((android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /** The alarm goes off: the system starts the service its PendingIntent names, with that Intent. */
    public static void fireReminder() {
        Intent intent = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        if (!NotifyService.class.getName().equals(intent.getComponent().getClassName())) throw new AssertionError(intent);
        startReminderService(intent);
    }

    /** The texts of the notifications the app shows. */
    public static List<String> notifications() {
        List<String> texts = new java.util.ArrayList<>();
        for (android.app.Notification notification : notificationManager().getAllNotifications()) {
            texts.add(String.valueOf(notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    /** Taps the (first) notification: starts the screen its content intent names. */
    public static Activity openNotification() throws Exception {
        Intent intent = shadowOf(notificationManager().getAllNotifications().get(0).contentIntent).getSavedIntent();
        return TestApp.start(MainActivity.class, intent);
    }

    private static org.robolectric.shadows.ShadowNotificationManager notificationManager() {
        return shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE));
    }
}

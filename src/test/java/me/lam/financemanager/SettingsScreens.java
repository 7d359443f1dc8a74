package me.lam.financemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.lam.financemanager.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Android-typed steps of the settings, lock pattern and first-start tests (test classes may not
 * carry Android types in their signatures).
 */
public final class SettingsScreens {
    private SettingsScreens() {
    }

    /** Starts the app as the launcher does, keeping the controller to send it to the background. */
    public static ActivityController<MainActivity> launch() throws Exception {
        TestApp.reset();
        TestApp.grantStorage();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        TestApp.waitFor(() -> TestApp.isDatabaseReady());
        TestApp.run();
        return controller;
    }

    /** Home key, then back to the app from the launcher; the main screen must ask while away. */
    public static void leaveAndReturn(ActivityController<MainActivity> app) {
        while (shadowOf(app.get()).getNextStartedActivityForResult() != null) {
            // forget the screens started before
        }
        app.pause().stop();
        TestApp.run();
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(app.get()).peekNextStartedActivityForResult();
        if (asked == null || asked.requestCode != 90) throw new AssertionError("nothing asked on leaving");
        app.restart().resume();
        TestApp.run();
    }

    /** Opens the screen the main screen started (the unlock prompt); the main screen stops. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> openPrompt(ActivityController<MainActivity> app) throws Exception {
        android.content.Intent intent = shadowOf(app.get()).getNextStartedActivity();
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<Activity> prompt = Robolectric.buildActivity(type, intent).setup();
        prompt.windowFocusChanged(true);
        app.pause().stop();
        TestApp.run();
        return prompt;
    }

    /** After the prompt finished: its result goes back, the main screen returns, the prompt goes. */
    public static void closePrompt(ActivityController<Activity> prompt, ActivityController<MainActivity> app) {
        TestApp.deliverResult(app.get(), prompt.get());
        if (!app.get().isFinishing()) app.restart().resume();
        prompt.pause().stop().destroy();
        TestApp.run();
    }

    /** Toolbar menu -> Settings; returns the settings screen once its items are shown. */
    public static Activity openSettings(MainActivity main) throws Exception {
        ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        TestApp.run();
        final Activity settings = TestApp.startNext(main);
        TestApp.waitFor(() -> settings.findViewById(R.id.group_1).isShown());
        return settings;
    }

    /** Taps the dots of a pattern (indexes 0-8, row by row), then Continue. */
    public static void drawPattern(Activity lockScreen, int... dots) {
        ViewGroup grid = (ViewGroup) lockScreen.findViewById(R.id.lock_pattern_grid);
        for (int dot : dots) {
            grid.getChildAt(dot).performClick();
        }
        lockScreen.findViewById(R.id.lock_pattern_continue).performClick();
        TestApp.run();
    }

    public static String message(Activity lockScreen) {
        return ((TextView) lockScreen.findViewById(R.id.lock_pattern_message)).getText().toString();
    }

    /** Taps a tab of the rename screen; returns its tag name fields once its list has loaded. */
    public static List<EditText> tagFields(Activity renameTags, final int tab) throws Exception {
        final android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) renameTags.findViewById(R.id.rename_tags_view_pager);
        ((android.support.design.widget.TabLayout) renameTags.findViewById(R.id.rename_tags_tabs)).getTabAt(tab).select();
        TestApp.run();
        final List<EditText> fields = new ArrayList<>();
        TestApp.waitFor(() -> {
            fields.clear();
            android.view.View page = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView();
            RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler_view);
            for (int i = 0; list.getAdapter() != null && i < list.getChildCount(); i++) {
                if (list.getChildAt(i) instanceof EditText) fields.add((EditText) list.getChildAt(i));
            }
            return !fields.isEmpty();
        });
        return fields;
    }

    /** Whether the screen has asked for the unlock pattern since the last call. */
    public static boolean askedForPattern(Activity activity) {
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        return request != null && request.requestCode == 90
                && request.intent.getComponent().getClassName().endsWith(".ConfirmLockPatternActivity");
    }

    /**
     * A fresh install's first start: nothing granted or stored yet, a fresh process (CurrencyHelper's
     * once-per-process setup not yet done). Returns the main screen after its permission request.
     */
    public static MainActivity firstStart() throws Exception {
        TestApp.reset();
        for (String name : new String[] {"mainHandler", "currencyCache"}) {
            java.lang.reflect.Field field = me.lam.financemanager.utils.CurrencyHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        return TestApp.start(MainActivity.class, null);
    }

    /** The user's answer to the app's last permission request: each permission granted or not. */
    public static void answerPermissions(Activity activity, boolean... granted) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[granted.length];
        for (int i = 0; i < granted.length; i++) {
            results[i] = granted[i] ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED;
            if (granted[i]) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions[i]);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        TestApp.run();
    }

    /**
     * Stores an expense (income: false) or income of 10 under one new tag, as the create screens
     * write them: the tag, its one-tag group, the join and the entry.
     */
    public static void addTaggedEntry(final String tagName, final boolean income) throws Exception {
        TestApp.db(session -> {
            int type = (income ? me.lam.financemanager.daos.TagType.INCOME : me.lam.financemanager.daos.TagType.EXPENSE).ordinal();
            java.util.Date now = new java.util.Date();
            long tagId = session.getTagDao().insert(new me.lam.financemanager.daos.Tag(null, type, tagName, now));
            long groupId = session.getTagGroupDao().insert(new me.lam.financemanager.daos.TagGroup(null, type, "[" + tagId + "]"));
            session.getTagJoinDao().insert(new me.lam.financemanager.daos.TagJoin(null, tagId, groupId));
            return session.getBalanceDao().insert(new me.lam.financemanager.daos.Balance(null, "USD",
                    income ? 6D : null, income ? 4D : -10D, now, null, null, null, groupId));
        });
    }

    /** Settings -> Rename tags. */
    public static Activity openRenameTags(MainActivity main) throws Exception {
        Activity settings = openSettings(main);
        settings.findViewById(R.id.rename_tags_item).performClick();
        TestApp.run();
        return TestApp.startNext(settings);
    }

    /** Waits for the field to show this error (the checks behind it read the database). */
    public static void waitForError(final TextView field, final String error) throws Exception {
        TestApp.waitFor(() -> field.getError() != null && error.equals(field.getError().toString()));
    }

    /** Waits until the screen shows this text (pages reload in the background). */
    public static void waitForText(final Activity activity, final String text) throws Exception {
        TestApp.waitFor(() -> TestApp.texts(activity.getWindow().getDecorView()).contains(text));
    }
}

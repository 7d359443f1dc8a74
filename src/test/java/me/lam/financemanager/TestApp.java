package me.lam.financemanager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.lam.financemanager.activities.MainActivity;
import me.lam.financemanager.daos.DaoSession;
import me.lam.financemanager.utils.DatabaseManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app for the tests as a user and the host would: grants the storage permissions,
 * starts screens with the Intents the app itself sends, lets the main looper and the app's
 * background threads run, and reads the database through the app's DatabaseManager. It is not a
 * test class, so it may use Android types in its signatures (test classes may not: outside the
 * sandbox only the API stubs are on the class path, see pom.xml).
 */
public final class TestApp {
    private static final ExecutorService DB_THREAD = Executors.newSingleThreadExecutor();

    private TestApp() {
    }

    /** Forgets the state that one run of the app leaves in static fields. */
    public static void reset() throws Exception {
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object manager = instance.get(null);
        if (manager != null) {
            Field subscription = DatabaseManager.class.getDeclaredField("subscription");
            subscription.setAccessible(true);
            Object watcher = subscription.get(null);
            if (watcher != null) ((rx.Subscription) watcher).unsubscribe();
            subscription.set(null, null);
            db(session -> {
                session.getDatabase().close();
                return null;
            });
        }
        instance.set(null, null);
        Field reinitializing = DatabaseManager.class.getDeclaredField("reinitializing");
        reinitializing.setAccessible(true);
        reinitializing.set(null, false);
        Field stack = me.lam.financemanager.activities.BaseActivity.class.getDeclaredField("activityStack");
        stack.setAccessible(true);
        ((List<?>) stack.get(null)).clear();
        Field firstRun = MainActivity.class.getDeclaredField("firstRun");
        firstRun.setAccessible(true);
        firstRun.set(null, true);
        Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // The app's own EventBus keeps the bus it met first: hand it the fresh one, or the screens of
        // earlier runs stay subscribed and react to this run's events.
        Field appBus = me.lam.financemanager.utils.EventBus.class.getDeclaredField("bus");
        appBus.setAccessible(true);
        appBus.set(me.lam.financemanager.utils.EventBus.getInstance(), org.greenrobot.eventbus.EventBus.getDefault());
    }

    /** A phone with its external storage mounted, and the app granted access to it. */
    public static void grantStorage() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts the app as the launcher does, with storage granted, and waits for its database. */
    public static MainActivity startMain() throws Exception {
        reset();
        grantStorage();
        MainActivity main = start(MainActivity.class, null);
        waitFor(() -> isDatabaseReady());
        run();
        return main;
    }

    public static boolean isDatabaseReady() throws Exception {
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return instance.get(null) != null;
    }

    /** Creates, shows and focuses an activity, as the system does for a started Intent. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = intent == null
                ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        controller.setup();
        controller.windowFocusChanged(true);
        run();
        return controller.get();
    }

    /** Starts the activity that `from` last started (for result or not), with that Intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no activity was started");
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    public static void deliverResult(Activity caller, Activity finished) {
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(finished);
        shadowOf(caller).receiveResult(new Intent(caller, finished.getClass()), shadow.getResultCode(),
                shadow.getResultIntent());
        run();
    }

    /**
     * The screen goes to the background: its state is saved and written to a Parcel, as the system
     * does to keep it (a value that cannot be written throws here as it does on a phone).
     */
    public static void saveState(Activity activity) {
        android.os.Bundle state = new android.os.Bundle();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        android.os.Parcel parcel = android.os.Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.recycle();
    }

    /** Lets the main looper and the app's background work run for a while. */
    public static void run() {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(20);
        }
    }

    /** Runs the looper and background work until the condition holds (at most 10 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            if (condition.call()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }

    /** Runs a query against the app's database on a background thread, as the app does. */
    public static <T> T db(DatabaseManager.DaoFunction<DaoSession, T> query) throws Exception {
        return DB_THREAD.submit(() -> query.apply(DatabaseManager.getInstance().getDaoSession())).get();
    }

    /** The texts of the TextViews shown under a view. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}

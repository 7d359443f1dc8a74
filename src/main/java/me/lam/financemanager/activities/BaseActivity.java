/*
 * Shared base for the app's screens, keeping every created instance in a static list so the newest
 * can be found and all can be finished. It wires edge swipe-to-close, slide transitions, Rx-bound
 * click, menu and text streams, and off-main-thread loading of tinted images. After onPostCreate,
 * swipe setup and then the subclass's initViews run once the first layout pass is done. Each time
 * the window gains focus, storage permissions are checked or requested, and the database and
 * default currency are initialised once they are held. Main, lock-pattern and calculator screens
 * get neither slide transitions nor swipe-back.
 */
package me.lam.financemanager.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.jakewharton.rxbinding.support.v7.widget.RxToolbar;
import com.jakewharton.rxbinding.view.RxView;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeListener;
import com.trello.rxlifecycle.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import me.lam.financemanager.ForegroundListener;
import me.lam.financemanager.FinanceManagerApplication;
import me.lam.financemanager.R;
import me.lam.financemanager.utils.CurrencyHelper;
import me.lam.financemanager.utils.DatabaseManager;
import me.lam.financemanager.utils.LockSettings;

/**
 * Base abstract activity.
 */
public abstract class BaseActivity extends RxAppCompatActivity implements ForegroundListener {

    public static final char[] SEPARATORS = new char[] { ',', ';', ' ' };

    // Storage Permissions
    private static final int REQUEST_PERMISSIONS = 91;

    // Storage Permissions
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * List of created activities.
     */
    private static final ArrayList<Activity> activityStack = new ArrayList<>();

    /**
     * Set by the first onResume so that only later resumes register with the application; the
     * first registration happens in onCreate instead.
     */
    private boolean resumedOnce;
    /**
     * Recomputed on every startActivity or startActivityForResult call, and cleared on each resume
     * after the first.
     */
    private boolean fromSamePackage;
    /**
     * Becomes true only when the delayed swipe setup runs; until then a back press on a swipeable
     * screen does nothing.
     */
    private boolean swipeEnabled;


    /**
     * Performed as soon as the activity was created, but after swipe UI was created.
     */
    protected abstract void initViews(Bundle savedInstanceState);

    /**
     * Performed some actions as soon as the activity was created.
     */
    private void initDeferred(final Bundle savedInstanceState) {
        // Deferred so swipe setup and initViews see the finished first layout; initViews therefore
        // runs after onPostCreate has returned, not during onCreate.
        runAfterLayout(new Runnable() {
            @Override
            public void run() {
                setupSwipeBack();
                initViews(savedInstanceState);
            }
        });
    }

    /**
     * Check if new intent is from the same package.
     */
    private void checkSamePackage(Intent intent) {
        ComponentName cn = intent.getComponent();
        // Reset first so the outcome for an earlier intent does not carry over.
        fromSamePackage = false;
        // Matches an explicit component in this package or the package-name extra; both callers
        // put this app's package name in that extra just before calling, so the second test holds
        // for every intent they send.
        if ((cn != null && cn.getPackageName() != null
                && cn.getPackageName().equals(getPackageName()))
                || getPackageName().equals(intent.getStringExtra("package-name"))) {
            fromSamePackage = true;
        }
    }

    /**
     * Request runtime permissions needed.
     */
    private void requestPermissionsIfNeeded() {
        // Runtime permissions exist only from Android M; on older versions they are granted at
        // install, so initialisation goes ahead directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Check for read/write permissions
            boolean hasPermission = (PERMISSIONS.length != 0);
            // AND-folds every grant check; since the flag starts from length != 0, an empty
            // permission list would count as not granted.
            for (String permission : PERMISSIONS) {
                hasPermission &= ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
            }

            // This runs on each focus gain, so while both permissions are held the database and
            // currency initialisation repeats every time the window regains focus.
            if (hasPermission) {
                // Initialize database and default currency
                DatabaseManager.init(getApplication());
                CurrencyHelper.initDefaultCurrency(this);
            } else {
                // The user's answer arrives in onRequestPermissionsResult under
                // REQUEST_PERMISSIONS.
                ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSIONS);
            }
        } else {
            // Initialize database and default currency
            DatabaseManager.init(getApplication());
            CurrencyHelper.initDefaultCurrency(this);
        }
    }

    /**
     * Play push out envelope animation
     */
    private void playPushOutAnimation() {
        // Slides the current content out to the left 50 ms after the next screen is started,
        // alongside the transition given to overridePendingTransition.
        final View view = ButterKnife.findById(this, android.R.id.content);

        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Animation pushOutAnimation = AnimationUtils.loadAnimation(BaseActivity.this, R.anim.push_out_left);
                view.startAnimation(pushOutAnimation);
            }
        }, 50);
    }


    /**
     * Setup and configure SwipeUI back helper library.
     */
    private void setupSwipeBack() {
        // Swipe-back starts disabled and is switched on only by the delayed runnable below; the
        // edge zone is 20% of the width, closing needs half the width, and the related offset is a
        // quarter of the screen width, e.g. 270 px on a 1080 px display.
        SwipeBackHelper.getCurrentPage(this)
                .setSwipeBackEnable(false)
                .setSwipeEdgePercent(0.2f)
                .setSwipeSensitivity(0.5f)
                .setClosePercent(0.5f)
                .setSwipeRelateEnable(true)
                .setSwipeRelateOffset(getResources().getDisplayMetrics().widthPixels / 4)
                .addListener(new SwipeListener() {
                    @Override
                    public void onEdgeTouch() {
                    }

                    @Override
                    public void onScroll(float fractionAnchor, int fractionScreen) {
                    }

                    @Override
                    public void onScrollToClose() {
                    }
                });

        View decor = ButterKnife.findById(this, android.R.id.content);
        // Enabling is delayed until 50 ms before the push-out animation ends, e.g. a 300 ms
        // animation gives a 250 ms delay.
        decor.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set before the enable call, so even if that call throws, swipeEnabled stays
                    // true.
                    swipeEnabled = true;
                    // Main, both lock-pattern screens and the calculator keep swipe-back off;
                    // every other subclass gets it.
                    SwipeBackHelper.getCurrentPage(BaseActivity.this).setSwipeBackEnable(!(BaseActivity.this instanceof MainActivity) && !(BaseActivity.this instanceof ChooseLockPatternActivity) && !(BaseActivity.this instanceof ConfirmLockPatternActivity) && !(BaseActivity.this instanceof CalculatorActivity));
                } catch (Exception ex) {
                    com.orhanobut.logger.Logger.d(ex.getMessage(), new Object[0]);
                }
            }
        }, AnimationUtils.loadAnimation(this, R.anim.push_out_left).getDuration() - 50);
    }

    /**
     * Format date value into text.
     */
    public String formatRelativeDate(long date) {
        String dateValue;
        // Tested in order today, tomorrow, yesterday: moving the date back a day and asking
        // isToday catches tomorrow, moving it forward catches yesterday.
        if (DateUtils.isToday(date)) {
            dateValue = getString(R.string.today);
        } else if (DateUtils.isToday(date - DateUtils.DAY_IN_MILLIS)) {
            dateValue = getString(R.string.tomorrow);
        } else if (DateUtils.isToday(date + DateUtils.DAY_IN_MILLIS)) {
            dateValue = getString(R.string.yesterday);
        } else {
            Calendar today = Calendar.getInstance();
            Calendar dateFrom = Calendar.getInstance();
            dateFrom.setTimeInMillis(date);
            // Other dates in the same year and week of the default Calendar show the weekday name;
            // all the rest use the default locale's date format.
            if (today.get(Calendar.YEAR) == dateFrom.get(Calendar.YEAR)
                    && today.get(Calendar.WEEK_OF_YEAR) == dateFrom.get(Calendar.WEEK_OF_YEAR)) {
                dateValue = DateUtils.formatDateTime(this, date, DateUtils.FORMAT_SHOW_WEEKDAY); // as weekday
            } else {
                dateValue = DateFormat.getDateInstance().format(date);
            }
        }
        return dateValue;
    }

    /**
     * Setup toolbar with back arrow button.
     */
    public void setupToolbar(int toolbarViewId, boolean addBackArrow) {
        Toolbar toolbar = ButterKnife.findById(this, toolbarViewId);
        // A missing toolbar id ends in a RuntimeException with no message, so callers must pass an
        // id present in the current layout.
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            if (addBackArrow) {
                // Add arrow back button
                ActionBar supportActionBar = getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.setDisplayHomeAsUpEnabled(true);

                    // The up arrow goes through the throttled navigation stream to onBackPressed,
                    // so on swipeable screens it closes by the swipe animation rather than by
                    // finish.
                    bindNavigationClicks(toolbar, new rx.functions.Action1<Void>() {
                        @Override
                        public void call(Void aVoid) {
                            onBackPressed();
                        }
                    });
                }
            }
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Start activity for result with animation
     */
    public void startActivityForResultAnimated(Intent intent, int requestCode) {
        // Goes through the overridden startActivityForResult, so the package-name extra and
        // fromSamePackage are set as well.
        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

        playPushOutAnimation();
    }

    public void bindMenuItemClicks(Toolbar toolbar, rx.functions.Action1<MenuItem> onNext) {
        // Only the first menu click in each second passes, and the subscription ends on destroy,
        // so no callback reaches a destroyed screen.
        RxToolbar.itemClicks(toolbar)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(onNext);
    }

    /**
     * Throttle multiple clicks on view.
     */
    public void bindThrottledClicks(View view, rx.functions.Action1<Void> onNext) {
        // Unlike bindClicks, drops any click within one second of an accepted one, so a quick
        // double tap triggers onNext once.
        RxView.clicks(view)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(onNext);
    }


    /**
     * Load tinted image on a background thread.
     */
    public void loadTintedImage(final ImageView imageView, final int logoDrawableId, final int tintColorId, final Runnable postRunnable) {
        // The subscription starts on the computation scheduler, but observeOn(io) moves map onto
        // an io thread, so loading and tinting run there; the result is delivered on the main
        // thread and the subscription is cut on destroy.
        rx.Observable.just(logoDrawableId)
                .subscribeOn(rx.schedulers.Schedulers.computation())
                .observeOn(rx.schedulers.Schedulers.io())
                .map(new rx.functions.Func1<Integer, Drawable>() {
                    @Override
                    public Drawable call(Integer logoResId) {
                        Drawable logoDrawable = ContextCompat.getDrawable(imageView.getContext(), logoResId);
                        if (logoDrawable != null) {
                            // SRC_IN keeps the drawable's shape and alpha and fills every visible
                            // pixel with the tint colour.
                            logoDrawable.setColorFilter(ContextCompat.getColor(imageView.getContext(), tintColorId), PorterDuff.Mode.SRC_IN);
                        }
                        // A missing drawable goes on as null and clears the image view.
                        return logoDrawable;
                    }
                })
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<Drawable>() {
                    @Override
                    public void call(Drawable logoDrawable) {
                        imageView.setImageDrawable(logoDrawable);
                        imageView.startAnimation(AnimationUtils.loadAnimation(imageView.getContext(), android.R.anim.fade_in));
                        // postRunnable must be non-null; it runs after the image is set and the
                        // fade-in has started.
                        postRunnable.run();
                    }
                });
    }

    /**
     * Load tinted image on a background thread.
     */
    public void setRightDrawable(final TextView textView, final int logoDrawableId, final int tintColorId) {
        // Same load-and-tint pipeline as loadTintedImage, but the result becomes the text view's
        // right compound drawable at its intrinsic size, with no animation or callback.
        rx.Observable.just(logoDrawableId)
                .subscribeOn(rx.schedulers.Schedulers.computation())
                .observeOn(rx.schedulers.Schedulers.io())
                .map(new rx.functions.Func1<Integer, Drawable>() {
                    @Override
                    public Drawable call(Integer logoResId) {
                        Drawable logoDrawable = ContextCompat.getDrawable(textView.getContext(), logoResId);
                        if (logoDrawable != null) {
                            logoDrawable.setColorFilter(ContextCompat.getColor(textView.getContext(), tintColorId), PorterDuff.Mode.SRC_IN);
                        }
                        return logoDrawable;
                    }
                })
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<Drawable>() {
                    @Override
                    public void call(Drawable rightDrawable) {
                        // Passing null for the other three slots removes any left, top or bottom
                        // drawable the view had.
                        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
                    }
                });
    }

    /**
     * Bind text changes in text box.
     */
    public void bindTextChanges(TextView textView, rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent> onNext) {
        // Not throttled: every text change event reaches onNext on the main thread until destroy.
        RxTextView.textChangeEvents(textView)
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(onNext);
    }

    /**
     * Runs the given runnable after the pending layout pass.
     */
    public void runAfterLayout(final Runnable runnable) {
        // Posting to the decor view queues behind the pending layout traversal; the inner Handler
        // post pushes the runnable one message later, after that pass has run.
        getWindow().getDecorView().post(new Runnable() {
            public void run() {
                // Layout is done, now we're able to run the Runnable
                new Handler().post(runnable);
            }
        });
    }

    @Override
    public void onBackground() {
        // Leaving the foreground, as reported through ForegroundListener, asks for the unlock
        // screen.
        requireUnlock();
    }

    /**
     * Bind navigation buttons clicks.
     */
    public void bindNavigationClicks(Toolbar toolbar, rx.functions.Action1<Void> onNext) {
        // Navigation-icon clicks are throttled to the first in each second and end on destroy.
        RxToolbar.navigationClicks(toolbar)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(onNext);
    }

    /**
     * Perform binding clicks on button controls.
     */
    public void bindClicks(View view, rx.functions.Action1<Void> onNext) {
        // Every click passes, with no throttling.
        RxView.clicks(view)
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(onNext);
    }

    /**
     * Starts given activity with envelope push-in animation.
     */
    public void startActivityAnimated(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

        playPushOutAnimation();
    }

    @Override
    public void finish() {
        super.finish();

        // overridePendingTransition must follow super.finish to apply to this close; the four
        // exempt screen types keep the default transition.
        if (!(BaseActivity.this instanceof MainActivity) && !(BaseActivity.this instanceof ChooseLockPatternActivity)
                && !(BaseActivity.this instanceof ConfirmLockPatternActivity) && !(BaseActivity.this instanceof CalculatorActivity)) {
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }
    }

    @Override
    public void onForeground() {
    }

    /**
     * Check if authentication is required to navigate to the next screen.
     */
    public void requireUnlock() {
        LockSettings lockSettings = new LockSettings(getApplicationContext());
        // Skips when the newest tracked activity is already a lock screen or the calculator, so
        // unlock screens do not pile up.
        if (lockSettings.isEnabled() && !(getCurrentActivity() instanceof ChooseLockPatternActivity) && !(getCurrentActivity() instanceof ConfirmLockPatternActivity)
                && !(getCurrentActivity() instanceof CalculatorActivity)) {
            Intent lockIntent = new Intent(getApplicationContext(), ConfirmLockPatternActivity.class);
            // Request code 90 is matched in onActivityResult, where any result other than
            // RESULT_OK finishes every tracked activity.
            startActivityForResult(lockIntent, 90);
        }
    }

    /**
     * Get current visible activity.
     */
    public Activity getCurrentActivity() {
        // Returns the newest tracked instance not yet destroyed, or null when none are tracked.
        return activityStack.size() == 0 ? null : activityStack.get(activityStack.size() - 1);
    }

    /**
     * Finish all opened activities.
     */
    public void finishAll() {
        // Only finish is called; instances leave activityStack later in onDestroy, so the list is
        // not changed while this loop runs.
        for (Activity activity : activityStack) {
            if (activity != null) {
                activity.finish();
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Tags every outgoing intent with this app's package name before checkSamePackage reads
        // it.
        intent.putExtra("package-name", getPackageName());
        checkSamePackage(intent);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Same tagging as startActivity, so both launch paths leave fromSamePackage set to true
        // for intents they send.
        intent.putExtra("package-name", getPackageName());
        checkSamePackage(intent);
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Reports the value from the latest launch until this activity's next resume clears it.
     */
    public boolean isFromSamePackage() {
        return fromSamePackage;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Result of the unlock screen
            case 90:
                // Failing or leaving the unlock screen without RESULT_OK closes the whole tracked
                // stack.
                if (resultCode != RESULT_OK) {
                    finishAll();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Swipeable screens close only through the swipe helper's finishing scroll, and only once
        // swipe is enabled; the four exempt screens finish directly, and super is never called.
        if (!(BaseActivity.this instanceof MainActivity) && !(BaseActivity.this instanceof ChooseLockPatternActivity)
                && !(BaseActivity.this instanceof ConfirmLockPatternActivity) && !(BaseActivity.this instanceof CalculatorActivity)) {
            if (swipeEnabled) {
                SwipeBackHelper.getCurrentPage(this).scrollToFinishActivity();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracking begins before super.onCreate; onDestroy removes the instance again.
        activityStack.add(this);

        super.onCreate(savedInstanceState);

        if (!(BaseActivity.this instanceof MainActivity) && !(BaseActivity.this instanceof ChooseLockPatternActivity)
                && !(BaseActivity.this instanceof ConfirmLockPatternActivity) && !(BaseActivity.this instanceof CalculatorActivity)) {
            // Entering slide, mirrored by pull_in_left and push_out_right when a screen is started
            // or closed.
            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        }

        // Register current activity for detecting background action
        ((FinanceManagerApplication) getApplication()).onActivityResumed(this);
        // SwipeBackHelper needs its onCreate, onPostCreate and onDestroy hooks called in step with
        // the activity's own.
        SwipeBackHelper.onCreate(this);
    }

    @Override
    protected void onDestroy() {
        activityStack.remove(this);

        SwipeBackHelper.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // A finishing activity is not reported to the application as paused.
        if (!isFinishing()) {
            ((FinanceManagerApplication) getApplication()).onActivityPaused(this);
        }
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The helper's post-create hook runs before the deferred setup that configures its current
        // page.
        SwipeBackHelper.onPostCreate(this);
        initDeferred(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
                //Check for read/write permissions
                boolean hasPermission = (grantResults.length != 0);
                // An empty grantResults, as when the request is interrupted, counts as denied, so
                // the screen shows a toast and finishes.
                for (int grantResult : grantResults) {
                    hasPermission &= grantResult == PackageManager.PERMISSION_GRANTED;
                }

                if (hasPermission) {
                    // Initialize database and default currency
                    DatabaseManager.init(getApplication());
                    CurrencyHelper.initDefaultCurrency(this);

                } else {
                    Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                // Other request codes go to the superclass unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume is skipped because onCreate already registered with the application;
        // later resumes register again and clear fromSamePackage.
        if (resumedOnce) {
            ((FinanceManagerApplication) getApplication()).onActivityResumed(this);
            fromSamePackage = false;
        } else {
            resumedOnce = true;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Runs on every focus gain, so the check repeats after any dialog closes, including
            // the permission dialog itself.
            requestPermissionsIfNeeded();
        }
    }

}

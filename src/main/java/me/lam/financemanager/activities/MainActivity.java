/*
 * Runs the main screen: a three-page pager of expenses, incomes and balances, switched by a bottom
 * navigation bar. A floating button opens a create screen for the current page, sometimes after an
 * interstitial ad, and the activity also offers a share sheet and a settings screen. The chosen
 * page index is kept in default shared preferences. Because this activity listens to every
 * preference change, each such write also runs scheduleNotifications, which sets or cancels a
 * daily reminder alarm from the "hour-of-day" and "minute" keys. A static flag limits the unlock
 * request to the first instance until finish is called.
 */
package me.lam.financemanager.activities;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;
import java.util.Comparator;

import me.lam.financemanager.FinanceManagerApplication;
import me.lam.financemanager.NotifyService;
import me.lam.financemanager.R;
import me.lam.financemanager.faces.adapters.TabPagerAdapter;
import me.lam.financemanager.fragments.BalancesFragment;
import me.lam.financemanager.fragments.BaseFragment;
import me.lam.financemanager.fragments.ExpensesFragment;
import me.lam.financemanager.fragments.IncomesFragment;
import me.lam.financemanager.utils.DatabaseManager;

public class MainActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * The flag is static, so it outlives one instance: an activity recreated without finish, for
     * example after rotation, does not ask for the unlock again. Only finish sets it back to true.
     */
    private static boolean firstRun = true;

    @Bind(R.id.main_toolbar) Toolbar mToolbar;
    @Bind(R.id.main_nav_view) BottomNavigationView mBottomNavigationView;
    @Bind(R.id.main_bottom_sheet) BottomSheetLayout mBottomSheetLayout;
    @Bind(R.id.main_view_pager) ViewPager mViewPager;
    @Bind(R.id.main_fab) FloatingActionButton mFloatingActionButton;
    private SharedPreferences preferences;
    private InterstitialAd interstitialAd;

    private TabPagerAdapter pagerAdapter;

    @Override
    public void finish() {
        firstRun = true;
        super.finish();
    }

    // Keep the task alive in the background instead of closing the main screen.
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);

        // Every create sets or cancels the alarm from the stored time, even when no preference has
        // changed.
        scheduleNotifications();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setupToolbar(R.id.main_toolbar, false);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setIcon(getApplicationInfo().icon);
        }

        // A tap on the FAB goes to onFabClicked, then showInterstitialThenOpen, then
        // openCreateScreen for the current page.
        bindThrottledClicks(mFloatingActionButton, new rx.functions.Action1<Void>() {
            @Override
            public void call(Void result) {
                onFabClicked(mFloatingActionButton);
            }
        });

        mBottomNavigationView.setOnNavigationItemSelectedListener(this);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), mViewPager);
        pagerAdapter.addFragment(Fragment.instantiate(this, ExpensesFragment.class.getName(), null), getString(R.string.title_expenses));
        pagerAdapter.addFragment(Fragment.instantiate(this, IncomesFragment.class.getName(), null), getString(R.string.title_incomes));
        pagerAdapter.addFragment(Fragment.instantiate(this, BalancesFragment.class.getName(), null), getString(R.string.title_balances));

        // The limit equals the page count of three, so every page stays attached while swiping and
        // none is destroyed and rebuilt.
        mViewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A share sheet left open by shareApp is closed whenever the page changes.
                if (mBottomSheetLayout != null && mBottomSheetLayout.isSheetShowing()) {
                    mBottomSheetLayout.dismissSheet();
                }
            }
        });

        // Restores the page last stored by selectNavItem or showPage. With no stored value the
        // screen starts on expenses (0).
        int lastViewPagerIndex = PreferenceManager.getDefaultSharedPreferences(this).getInt("MAIN_ACTIVITY_VIEW_PAGER_INDEX", 0);
        selectNavItem(lastViewPagerIndex);

        loadInterstitialAd();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only the first instance since process start, or since the last finish, reaches
        // onFirstLaunch.
        if (firstRun) {
            firstRun = false;
            onFirstLaunch();
        }
    }

    private void onFirstLaunch() {
        // Later returns from the background then ask for the unlock pattern through onBackground.
        ((FinanceManagerApplication) getApplication()).setListener(this);
        requireUnlock();
    }

    /**
     * Clicking the item's view makes the bar select it and call onNavigationItemSelected, which
     * reaches showPage, so the index is written twice. An index outside 0 to 2 is stored, but
     * nothing is clicked.
     */
    private void selectNavItem(int index) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("MAIN_ACTIVITY_VIEW_PAGER_INDEX", index).apply();
        switch (index) {
            case 0:
                mBottomNavigationView.findViewById(R.id.nav_expenses).performClick();
                break;
            case 1:
                mBottomNavigationView.findViewById(R.id.nav_incomes).performClick();
                break;
            case 2:
                mBottomNavigationView.findViewById(R.id.nav_balances).performClick();
                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_expenses:
                showPage(0);
                break;
            case R.id.nav_incomes:
                showPage(1);
                break;
            case R.id.nav_balances:
                showPage(2);
                break;
        }
        return true;
    }

    /**
     * Writing the index fires onSharedPreferenceChanged, so each page switch also re-runs
     * scheduleNotifications. Pages are set without smooth scrolling. The FAB is hidden on balances
     * (2), the page that openCreateScreen has no case for.
     */
    private void showPage(int index) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("MAIN_ACTIVITY_VIEW_PAGER_INDEX", index).apply();
        switch (index) {
            case 0:
                mViewPager.setCurrentItem(index, false);
                mFloatingActionButton.show();
                break;
            case 1:
                mViewPager.setCurrentItem(index, false);
                mFloatingActionButton.show();
                break;
            case 2:
                mViewPager.setCurrentItem(index, false);
                mFloatingActionButton.hide();
                break;
        }
        // The title is read back from the pager, so for an index outside 0 to 2 it stays the
        // current page's title.
        setTitle(mViewPager.getAdapter().getPageTitle(mViewPager.getCurrentItem()));
    }

    private void onFabClicked(View view) {
        // Only the FAB's own id is handled. Any other view does nothing.
        switch (view.getId()) {
            case R.id.main_fab:
                showInterstitialThenOpen();
                break;
        }
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    private void openCreateScreen() {
        // Page 2 opens nothing, and showPage hides the FAB there.
        switch (mViewPager.getCurrentItem()) {
            case 0:
                startActivityAnimated(new Intent(getApplicationContext(), CreateExpenseActivity.class));
                break;
            case 1:
                startActivityAnimated(new Intent(getApplicationContext(), CreateIncomeActivity.class));
                break;
        }
    }

    public void shareApp() {
        // A plain-text ACTION_SEND whose body is R.string.share_text_format filled in with this
        // package name.
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text_format, getPackageName()));
        com.flipboard.bottomsheet.commons.IntentPickerSheetView intentSheet = new com.flipboard.bottomsheet.commons.IntentPickerSheetView(this, shareIntent, R.string.share_via, new com.flipboard.bottomsheet.commons.IntentPickerSheetView.OnIntentPickedListener() {
            @Override
            public void onIntentPicked(com.flipboard.bottomsheet.commons.IntentPickerSheetView.ActivityInfo appInfo) {
                // The sheet is dismissed first. getConcreteIntent then turns the share intent into
                // one for the picked app.
                mBottomSheetLayout.dismissSheet();
                MainActivity.this.startActivity(appInfo.getConcreteIntent(shareIntent));
            }
        });
        intentSheet.setSortMethod(new Comparator<com.flipboard.bottomsheet.commons.IntentPickerSheetView.ActivityInfo>() {
            @Override
            public int compare(com.flipboard.bottomsheet.commons.IntentPickerSheetView.ActivityInfo v1, com.flipboard.bottomsheet.commons.IntentPickerSheetView.ActivityInfo v2) {
                // Arguments are swapped, so the list is in reverse order of field label.
                return v2.label.compareTo(v1.label);
            }
        });
        mBottomSheetLayout.showWithSheetView(intentSheet);
    }

    public void openSettings() {
        // onActivityResult matches on request code 1.
        startActivityForResultAnimated(new Intent(this, SettingsActivity.class), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After settings return RESULT_OK, each page that is a BaseFragment and is currently added
        // gets refreshed. Pages not added are skipped.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            for (int i = 0, count = pagerAdapter.getCount(); i < count; i++) {
                if (pagerAdapter.getItem(i) instanceof BaseFragment) {
                    BaseFragment page = (BaseFragment) pagerAdapter.getItem(i);
                    if (page.isAdded()) {
                        page.refresh();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        DatabaseManager.notifyWaiters();
        // Unregistering means a destroyed activity no longer reschedules alarms when preferences
        // change.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    private void scheduleNotifications() {
        // The request code, target and flag are the same on every call, so this PendingIntent
        // matches the one already registered and cancel removes the earlier alarm.
        PendingIntent notifyIntent = PendingIntent.getService(this, 0, new Intent(this, NotifyService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // Both keys must exist. If either is missing, the reminder is turned off.
        if (preferences.contains("hour-of-day") && preferences.contains("minute")) {
            alarmManager.cancel(notifyIntent);

            int hourOfDay = preferences.getInt("hour-of-day", 21);
            int minutes = preferences.getInt("minute", 0);

            // Start at the next chosen time of day, so no reminder fires at once on a reschedule.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minutes);
            calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));
            // Example: a stored 21:00 with the time now 22:30 gives today at 21:00, which has
            // passed, so the start moves to 21:00 tomorrow. At 20:00 it stays today.
            if (calendar.getTimeInMillis() <= System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_YEAR, 1);

            // From that start, the time of day and the one-day
            // interval decide when it fires. Being inexact, the time may drift.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, notifyIntent);
        } else {
            alarmManager.cancel(notifyIntent);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        scheduleNotifications();
    }

    @Override
    protected void onResume() {
        // Clears every notification this app has posted, so reminders disappear once the main
        // screen is shown.
        super.onResume();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
    }

    private void loadInterstitialAd() {
        // A new ad is loaded only when the field is null. In this class the method is called only
        // from initViews, so once a show has nulled the field, later FAB taps skip the ad.
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(FinanceManagerApplication.getInterstitialAdUnitId(this));
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            // For an ad that was shown, closing it is what opens the create screen.
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdClosed() {
                    openCreateScreen();
                }
            });
        }
    }

    private void showInterstitialThenOpen() {
        try {
            // If an ad is loaded, the screen opens later from onAdClosed; if not, it opens now. An
            // exception while showing also falls back to opening the screen directly.
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                interstitialAd = null;
            } else {
                openCreateScreen();
            }
        } catch (Exception ignored) {
            openCreateScreen();
        }
    }
}

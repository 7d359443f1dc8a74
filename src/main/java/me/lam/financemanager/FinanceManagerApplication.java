/*
 * Loads the native library and silences the logger when the class loads, exposes native lookups
 * for a password and two ad unit ids, and relays foreground and background changes to one
 * ForegroundListener. Activities report resume and pause through onActivityResumed and
 * onActivityPaused. Only activities not from the same package reach the listener, and nothing is
 * reported before setListener is called.
 */
package me.lam.financemanager;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.orhanobut.logger.LogLevel;
import com.orhanobut.logger.Logger;

import me.lam.financemanager.activities.BaseActivity;

public class FinanceManagerApplication extends Application {
    static {
        System.loadLibrary("native");
        // LogLevel.NONE turns off Logger output, so the debug lines in onCreate print nothing.
        Logger.init(FinanceManagerApplication.class.getSimpleName()).logLevel(LogLevel.NONE);
    }

    private boolean resumed;
    private ForegroundListener listener;

    /**
     * Matches only when this device's ANDROID_ID equals the fixed id below; a null id never
     * matches.
     */
    public static boolean isTestDevice(Context context) {
        return TextUtils.equals(
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
                "6c4c14789c3aca05");
    }

    public static native String getPassword(Context context);

    public static native String getBannerAdUnitId(Context context);

    public static native String getInterstitialAdUnitId(Context context);

    public void setListener(ForegroundListener listener) {
        this.listener = listener;
    }

    public void onActivityResumed(BaseActivity activity) {
        if (!activity.isFromSamePackage() && listener != null) {
            resumed = true;
            listener.onForeground();
        }
    }

    public void onActivityPaused(BaseActivity activity) {
        if (!activity.isFromSamePackage() && listener != null) {
            resumed = false;
            listener.onBackground();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d((Object) getBannerAdUnitId(this));
        Logger.d((Object) getInterstitialAdUnitId(this));
    }
}

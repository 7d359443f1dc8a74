package me.lam.financemanager.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps the unlock pattern (the tapped dot indexes, e.g. "0125") in the default preferences. The
 * lock is on while a pattern is stored.
 */
public class LockSettings {
    private final SharedPreferences preferences;

    public LockSettings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isEnabled() {
        return preferences.contains("lock-pattern");
    }

    public void setPattern(String pattern) {
        preferences.edit().putString("lock-pattern", pattern).apply();
    }

    public boolean checkPattern(String pattern) {
        return pattern.equals(preferences.getString("lock-pattern", null));
    }

    public void disable() {
        preferences.edit().remove("lock-pattern").apply();
    }
}

package de.melverel.diagnostics.utils.io;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * String values kept in the app's default shared preferences.
 */
public class PreferenceUtils {

    public static void writeToPrefs(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    /** The stored value, or "" when none is stored. */
    public static String getPrefs(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }
}

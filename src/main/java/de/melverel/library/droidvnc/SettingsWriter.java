/*
 * Reads and writes integer values in the system settings table, logging failures and falling back
 * instead of throwing.
 */
package de.melverel.library.droidvnc;

import android.content.Context;
import android.provider.Settings;

import timber.log.Timber;

class SettingsWriter {

    public static final String ACCELEROMETER_ROTATION = "accelerometer_rotation";

    public static final String HIDE_ROTATION_LOCK_TOGGLE_FOR_ACCESSIBILITY = "hide_rotation_lock_toggle_for_accessibility";

    //==============================================================================

    public static boolean writeIntSetting(Context context, String key, int value) {
        try {
            // putInt can throw, for example SecurityException without permission to write system
            // settings; that is caught and reported as false.
            return Settings.System.putInt(context.getContentResolver(), key, value);

        } catch (Exception e) {
            Timber.w(e, "Could not write to setting \"%s\"", key);
            return false;
        }
    }

    public static int getIntSetting(Context context, String key, int defValue) {
        try {
            // Returns defValue when the key is absent, and also when reading throws.
            return Settings.System.getInt(context.getContentResolver(), key, defValue);

        } catch (Exception e) {
            Timber.w(e, "Could not read setting \"%s\"", key);
            return defValue;
        }
    }
}

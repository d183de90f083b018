/*
 * Locks screen rotation when the boolean resource vnc_config_disable_landscape_mode is true.
 * initialize saves the current auto-rotate setting, turns auto-rotation off and hides the
 * rotation-lock toggle; restore writes the saved value back and shows the toggle again. One
 * instance is kept for the process, and initialize must run before restore so that restore has a
 * real value to put back.
 */
package de.melverel.library.droidvnc;

import android.content.Context;

import timber.log.Timber;

class DeviceConfiguration {

    private final Context context;
    private final boolean DISABLE_LANDSCAPE_MODE;

    /**
     * Auto-rotate value read by initialize; it stays 0 until then, so a restore without a prior
     * initialize writes 0.
     */
    public int screenRotationMode;

    //==============================================================================

    private static DeviceConfiguration sInstance;

    private DeviceConfiguration(Context context) {
        this.context = context;

        DISABLE_LANDSCAPE_MODE = context.getResources().getBoolean(R.bool.vnc_config_disable_landscape_mode);
    }

    /**
     * Builds the instance from the first context passed; contexts passed in later calls are
     * ignored.
     */
    public static DeviceConfiguration get(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceConfiguration(context);
        }
        return sInstance;
    }

    //==============================================================================

    public void initialize() {
        if (!DISABLE_LANDSCAPE_MODE) {
            return;
        }

        screenRotationMode = SettingsWriter.getIntSetting(context, SettingsWriter.ACCELEROMETER_ROTATION, 0);
        logGettingValue(SettingsWriter.ACCELEROMETER_ROTATION, screenRotationMode);

        // Writing 0 after saving the old value turns auto-rotation off; the saved value, e.g. 1,
        // is what restore puts back.
        SettingsWriter.writeIntSetting(context, SettingsWriter.ACCELEROMETER_ROTATION, 0);
        logSettingValue(SettingsWriter.ACCELEROMETER_ROTATION, 0);

        SettingsWriter.writeIntSetting(context, SettingsWriter.HIDE_ROTATION_LOCK_TOGGLE_FOR_ACCESSIBILITY, 1);
        logSettingValue(SettingsWriter.HIDE_ROTATION_LOCK_TOGGLE_FOR_ACCESSIBILITY, 1);
    }

    public void restore() {
        if (DISABLE_LANDSCAPE_MODE) {
            SettingsWriter.writeIntSetting(context, SettingsWriter.ACCELEROMETER_ROTATION, screenRotationMode);
            logRestoreValue(SettingsWriter.ACCELEROMETER_ROTATION, screenRotationMode);

            // The toggle is set to 0 here rather than to a value saved earlier.
            SettingsWriter.writeIntSetting(context, SettingsWriter.HIDE_ROTATION_LOCK_TOGGLE_FOR_ACCESSIBILITY, 0);
            logSettingValue(SettingsWriter.HIDE_ROTATION_LOCK_TOGGLE_FOR_ACCESSIBILITY, 0);
        }
    }

    //==============================================================================

    private static void logGettingValue(String key, Object value) {
        Timber.d("Got value \"%s\" from \"%s\"", value, key);
    }

    private static void logSettingValue(String key, Object value) {
        Timber.d("Set \"%s\" to \"%s\"", key, value);
    }

    private static void logRestoreValue(String key, Object value) {
        Timber.d("Restored \"%s\" to \"%s\"", key, value);
    }
}

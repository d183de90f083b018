/*
 * Watches free space on the data partition from the GodService handler. A ping records the
 * partition size and rereads two preferences: the polling interval shared with the CPU module, and
 * the disk on/off flag, which starts or stops a self-reposting runnable. Each pass computes the
 * free share in whole percent. Below a fixed 20 percent, it sends a DISK_LOW native event when
 * started without preferences, or posts a problem notification otherwise. Start and stop also
 * follow the CPU monitoring actions and the auto-diagnostics actions.
 */
package de.melverel.diagnostics.services.modules;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;

import androidx.preference.PreferenceManager;

import de.melverel.diagnostics.OurNotificationManager;
import de.melverel.diagnostics.services.GodService;
import de.melverel.diagnostics.services.ServiceModule;
import de.melverel.diagnostics.unified.R;
import de.melverel.diagnostics.utils.io.Logger;

import java.util.concurrent.TimeUnit;

import wtg.common.EngineExport;
import wtg.common.EngineImport;

// TODO: refactor & clean
public class DiskServiceModule extends ServiceModule {
    public final static String KEY_PREF_DISK_MONITORING = "pref_diskMonitoring";
    public final static String KEY_PREF_DISK_THRESHOLD = "pref_diskThreshold";

    /**
     * Used as a delay in milliseconds as it stands until the polling-interval preference replaces
     * it with minutes converted to milliseconds.
     */
    private long monitorInterval = 5;
    /**
     * Zero until a ping sets it. performMonitoring divides by it and a zero long divisor throws
     * ArithmeticException, so a ping must come before the first pass.
     */
    private long totalDiskSpace;
    /**
     * Fixed percentage of free space below which an alert is raised.
     */
    private static final int monitorThreshold = 20;

    /**
     * Same loop as in the CPU module: it reposts after monitorInterval while auto diagnostics is
     * on.
     */
    private final Runnable monitorRunnable = new Runnable() {
        @Override
        public void run() {
            performMonitoring();
            if (EngineImport.isAutoDiagnosticsOn())
                GodService.getHandler().postDelayed(monitorRunnable, monitorInterval);
        }
    };

    public DiskServiceModule(final Context aContext) {
        super(aContext);
    }

    /**
     * Constructor method
     * @param aContext context of this
     * @param ignoredPrefs set to {@code true}, if monitoring should be activated without enabled settings
     */
    public DiskServiceModule(final Context aContext, boolean ignoredPrefs) {
        super(aContext, ignoredPrefs);
    }

    @Override
    public void processAction(String aAction, Bundle aExtras) {
        // Actions without a case are ignored.
        switch (aAction) {
            case "de.melverel.diagnostics.ACTION_START_AUTO_DIAG":
                startMonitoring();
                break;
            // The CPU monitoring start and stop actions drive this module too.
            case "de.melverel.diagnostics.ACTION_MONITORING_CPU_START":
                startMonitoring();
                break;
            case "de.melverel.diagnostics.ACTION_MONITORING_CPU_STOP":
                stopMonitoring();
                break;
            case "de.melverel.diagnostics.ACTION_STOP_AUTO_DIAG":
                stopMonitoring();
                break;
            case "de.melverel.diagnostics.ACTION_PREFERENCES_CHANGED":
                if (aExtras != null) {
                    String key = aExtras.getString("key");
                    updatePreferences(key);
                }
                break;
            case "de.melverel.diagnostics.ACTION_PING":
                // The size is set before the on/off flag is applied, since that flag can post a
                // pass at once and the pass needs the divisor.
                totalDiskSpace = getTotalInternalMemorySizeInLong();

                // The CPU threshold key matches no case in updatePreferences here. The interval is
                // applied before the on/off flag so the first repost uses the new delay.
                updatePreferences(CPUServiceModule.KEY_PREF_CPU_THRESHOLD);
                updatePreferences(CPUServiceModule.KEY_PREF_CPU_POLLING_INTERVAL);
                updatePreferences(KEY_PREF_DISK_MONITORING);
                break;
        }
    }

    /**
     * Starts the Disk monitoring
     */
    private void startMonitoring() {
        // Removing queued runs first keeps a repeated start from adding a second chain.
        GodService.getHandler().removeCallbacks(monitorRunnable);
        Logger.dbg("Starting Disk monitoring!");
        GodService.getHandler().post(monitorRunnable);
    }

    /**
     * Stops the Disk monitoring
     */
    private void stopMonitoring() {
        Logger.dbg("Stopping Disk monitoring!");
        GodService.getHandler().removeCallbacks(monitorRunnable);
    }

    /**
     * This method is here to update the monitoring values when changing
     * the related preferences while the service is running.
     * @param prefKey name of the preference that has been changed
     * */
    private void updatePreferences(String prefKey) {
        SharedPreferences defaultSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(mContext);

        switch (prefKey) {
            case KEY_PREF_DISK_MONITORING:
                boolean enabled = defaultSharedPreferences.getBoolean(prefKey, false);

                // startWithoutPrefsEnabled forces monitoring on, whatever the preference says.
                if (enabled || startWithoutPrefsEnabled) {
                    startMonitoring();
                } else {
                    stopMonitoring();
                }
                break;
            // Shares the CPU polling interval, given in minutes: "5" becomes 300000 ms. An unset
            // value reads as the resource's minute count; an unparsable one keeps the interval.
            case CPUServiceModule.KEY_PREF_CPU_POLLING_INTERVAL:
                String interval = defaultSharedPreferences.getString(prefKey,
                        String.valueOf(mContext.getResources().getInteger(R.integer.monitor_interval)));
                long longIntervalValue;

                try {
                    //Milliseconds are a bit long and we are left with no other option but to change
                    //it to minutes
                    longIntervalValue = TimeUnit.MINUTES.toMillis(Integer.valueOf(interval));
                } catch (NumberFormatException nfe) {
                    // Unparsable text keeps the current interval.
                    longIntervalValue = monitorInterval;
                }
                Logger.dbg("Updating interval, old: %s, new: %s", monitorInterval, longIntervalValue);
                // Applies from the next repost on.
                monitorInterval = longIntervalValue;
                break;
            default:
                break;
        }
    }

    /** Implementation of monitoring */
    private void performMonitoring() {
        long diskSpaceAvailable = getAvailableInternalMemorySizeInLong(); // giving free disk space
        // Integer division truncates: 3 units free of 16 gives 300 / 16 = 18, which is below 20,
        // so an alert follows.
        long availablePercentOfToal = (diskSpaceAvailable * 100) / totalDiskSpace;
        Logger.dbg("DService", "performDiskMonitoring() diskSpaceAvailable(%):" + availablePercentOfToal);
        // Strictly below: exactly 20 percent free raises nothing.
        if (availablePercentOfToal < monitorThreshold) {
            Logger.dbg("performDiskMonitoring() Low Disk Space:" + availablePercentOfToal);
            if(startWithoutPrefsEnabled) {
                // Without preferences the event goes to the native engine; otherwise a
                // notification is posted with id 10003, apart from the CPU alert's 10001.
                EngineExport.on_native_event((short) MastermindServiceModule.NativeEventState.DISK_LOW.intVal);
            } else {
                final String msgTxt = mContext.getString(R.string.diag_agent_disk_notification_title);
                PendingIntent pendingIntent = createNotificationPendingIntent("2");
                OurNotificationManager.createNotification(mContext, msgTxt, msgTxt, pendingIntent, OurNotificationManager.Type.PROBLEM, 10003);
            }
        }
    }

    /**
     * Bytes available to apps on the data partition: available blocks times block size.
     */
    private static long getAvailableInternalMemorySizeInLong() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();

        return availableBlocks * blockSize;
    }

    /**
     * Full size of the data partition in bytes, used as the divisor for the free percentage.
     */
    private static long getTotalInternalMemorySizeInLong() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();

        return totalBlocks * blockSize;
    }
}

/*
 * Samples CPU load on the GodService handler and flags high usage. Each pass runs top once and
 * reads a system stat snapshot. Once a previous snapshot exists, it stores the overall usage
 * derived from the pair in preferences. It then sums the per-process percentages from top's output
 * and records non-system packages in a static map. A sum above the threshold leads to a native
 * engine event when the module was started without preferences, otherwise to a problem
 * notification. processAction starts or stops the self-reposting runnable, reloads threshold,
 * interval and on/off state from default shared preferences, or runs a single pass on a new
 * thread, and the static getters read what the last pass left behind.
 */
package de.melverel.diagnostics.services.modules;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import de.melverel.diagnostics.OurNotificationManager;
import de.melverel.diagnostics.services.GodService;
import de.melverel.diagnostics.services.ServiceModule;
import de.melverel.diagnostics.unified.R;
import de.melverel.diagnostics.utils.OSUtils;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.io.PreferenceUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wtg.common.EngineExport;
import wtg.common.EngineImport;
import wtg.common.ThreadCPU;

public class CPUServiceModule extends ServiceModule {
    public final static String PREFS_KEY_CURRENT_CPU_LOAD = "prefs_key_current_cpu_load";
    public final static String KEY_PREF_CPU_MONITORING = "pref_cpuMonitoring";
    public final static String KEY_PREF_CPU_THRESHOLD = "pref_cpuThreshold";
    public final static String KEY_PREF_CPU_POLLING_INTERVAL = "pref_cpuPollingInterval";

    /**
     * Shared by all instances and read by the static getters; each full pass clears and refills
     * it, so it holds only the packages listed in the latest top output, with their whole-number
     * load percentages.
     */
    private static final HashMap<String, Long> pNameToCPULoadMap = new HashMap<String, Long>();
    /**
     * Null until the first pass, which only stores its snapshot here and returns, so usage and
     * per-app load need at least two passes.
     */
    private String prevStat;
    /**
     * Field initializers run after the superclass constructor, so mContext must be set by then.
     * The resource value is used as the delay in milliseconds as it stands until the
     * polling-interval preference is applied in minutes.
     */
    private long monitorInterval = mContext.getResources().getInteger(R.integer.monitor_interval);
    /**
     * Incremented once per pass that gets past the baseline, so the first such pass brings it to
     * 0.
     */
    private long monitorCount = -1;
    private int nCount = 4; //max number of stat rereading in case of unavailability
    /**
     * Default and fallback threshold, compared against the summed percentages of all counted top
     * rows.
     */
    private int monitorThreshold = 10;

    /**
     * Reposts itself after monitorInterval only while auto diagnostics is on; once that is off,
     * the chain ends after the current pass.
     */
    private final Runnable monitorRunnable = new Runnable() {
        @Override
        public void run() {
            performMonitoring();
            if(EngineImport.isAutoDiagnosticsOn())
                GodService.getHandler().postDelayed(monitorRunnable, monitorInterval);
        }
    };

    private boolean forceAppsScan = false;

    public CPUServiceModule(final Context aContext) {
        super(aContext);
    }

    /**
     * Constructor method
     * @param aContext context of this
     * @param ignorePrefs set to {@code true}, if monitoring should be activated without enabled settings
     */
    public CPUServiceModule(final Context aContext, boolean ignorePrefs) {
        super(aContext, ignorePrefs);
    }

    @Override
    public void processAction(String aAction, Bundle extras) {
        switch (aAction) {
            case "de.melverel.diagnostics.ACTION_PREFERENCES_CHANGED":
                if (extras != null) {
                    String key = extras.getString("key");
                    updatePreferences(key);
                }
                break;
            case "de.melverel.diagnostics.ACTION_MONITORING_CPU_START":
            case "de.melverel.diagnostics.ACTION_START_AUTO_DIAG":
                startMonitoring();
                break;
            case "de.melverel.diagnostics.ACTION_MONITORING_CPU_STOP":
            case "de.melverel.diagnostics.ACTION_STOP_AUTO_DIAG":
                stopMonitoring();
                break;
            case "de.melverel.diagnostics.ACTION_PING":
                // Threshold and interval are read before the on/off flag, because that flag may
                // start the loop at once and the first repost should already use the new interval.
                updatePreferences(KEY_PREF_CPU_THRESHOLD);
                updatePreferences(KEY_PREF_CPU_POLLING_INTERVAL);
                updatePreferences(KEY_PREF_CPU_MONITORING);

                // Runs an extra pass on the calling thread; synchronization keeps it from
                // overlapping a handler pass.
                performMonitoring();
                break;
            case "action_get_current_cpu_value":
                // One-off pass on a new thread registered with ThreadCPU, independent of the
                // handler loop.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ThreadCPU.RegisterThread("Platform-CPUUsageThread");
                        forceAppsScan = true;
                        performMonitoring();
                    }
                }).start();
                break;
            default:
                break;
        }
    }

    /**
     * Starts the CPU monitoring
     */
    private void startMonitoring() {
        // Removing any queued run first keeps repeated start actions from creating a second
        // self-reposting chain.
        stopMonitoring();
        Logger.dbg("Starting CPU monitoring!");
        GodService.getHandler().post(monitorRunnable);
    }

    /**
     * Stops the CPU monitoring
     */
    private void stopMonitoring() {
        Logger.dbg("Stopping CPU monitoring!");
        // Only queued posts are removed; a pass already executing runs to its end.
        GodService.getHandler().removeCallbacks(monitorRunnable);
    }

    /**
     * This method is here to update the monitoring values when changing
     * the related preferences while the service is running.
     * @param prefKey name of the preference that has been changed
     */
    private void updatePreferences(String prefKey) {
        SharedPreferences defaultSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(mContext);

        switch (prefKey) {
            case KEY_PREF_CPU_MONITORING:
                boolean enabled = defaultSharedPreferences.getBoolean(prefKey, false);

                // startWithoutPrefsEnabled, from the superclass, starts monitoring even when the
                // preference is off or unset.
                if (enabled || startWithoutPrefsEnabled) {
                    startMonitoring();
                } else {
                    stopMonitoring();
                }
                break;
            case KEY_PREF_CPU_THRESHOLD:
                // Stored as a string: a missing value keeps the current threshold, "25" becomes
                // 25, and unparsable text also keeps the current threshold.
                String threshold = defaultSharedPreferences.getString(prefKey, String.valueOf(monitorThreshold));
                int intThresholdValue;

                try {
                    intThresholdValue = Integer.valueOf(threshold);
                } catch (NumberFormatException nfe) {
                    intThresholdValue = monitorThreshold;
                    Logger.warn("nfe", "Could not convert value!");
                }
                Logger.dbg("Updating threshold, old: %s, new: %s", monitorThreshold, intThresholdValue);
                monitorThreshold = intThresholdValue;
                break;
            case KEY_PREF_CPU_POLLING_INTERVAL:
                // The preference is in minutes, so its default is the minute count of the
                // resource, not the current delay in milliseconds.
                String interval = defaultSharedPreferences.getString(prefKey,
                        String.valueOf(mContext.getResources().getInteger(R.integer.monitor_interval)));
                Logger.dbg("CPU prefs new value: " + interval);
                long longIntervalValue;

                try {
                    //Milliseconds are a bit long and we are left with no other option but to change
                    //it to minutes
                    longIntervalValue = TimeUnit.MINUTES.toMillis(Integer.valueOf(interval));
                } catch (NumberFormatException nfe) {
                    longIntervalValue = monitorInterval;
                    Logger.warn("nfe", "Could not convert value!");
                }
                Logger.dbg("Updating interval, old: %s, new: %s", monitorInterval, longIntervalValue);
                // Takes effect at the next repost; a run already queued keeps the delay it was
                // posted with.
                monitorInterval = longIntervalValue;
                break;
            default:
                break;
        }
    }

    // Synchronized because the current-value action runs a pass on its own thread while the
    // handler loop may be running one; both clear and fill the map and the baseline.
    private synchronized void performMonitoring() {
        // The same core count goes to both the stat read and the usage calculation.
        int cpuCount = OSUtils.readcpuCount();
        String load = "";
        Process p = null;
        Scanner s;
        try {
            // One iteration of top, capped at 80 entries; its output is only parsed after the stat
            // snapshots have been compared.
            p = Runtime.getRuntime().exec("top -m 80 -d 1 -n 1");

            // Get the CPU load from top and process
            s = new Scanner(p.getInputStream());
            int count = 0;
            // count runs from 0 to nCount, so there are up to five reads; if all are empty, load
            // keeps the last result, which may be null or empty.
            while (count <= nCount) {
                load = OSUtils.readSystemStat(cpuCount);
                if (load != null && !load.isEmpty()) {
                    load = load.trim();

                    if (!load.isEmpty()) {
                        break;
                    }
                }
                count++;
            }

            // A null or empty baseline counts as missing, so the pass stores the new snapshot and
            // returns before top is parsed or the threshold is checked.
            if (prevStat != null  && !prevStat.isEmpty()) {
                float value = OSUtils.getSystemCpuUsage(prevStat, load, mContext, cpuCount);
                // A result of -1 means no value, and the previously stored load is left in place.
                if(value != -1) {
                    // Written as text; getTotalCPUUsage parses it back with Float.valueOf.
                    PreferenceUtils.writeToPrefs(mContext, PREFS_KEY_CURRENT_CPU_LOAD, ""+value);
                }
            } else {
                prevStat = load;
                return;
            }
            // Each pass measures usage since the previous one, so the baseline moves forward every
            // time.
            prevStat = load;

            monitorCount++;
            pNameToCPULoadMap.clear();
            long totalCPULoad = 0;
            while (s.hasNextLine()) {
                String logLine = s.nextLine();
                logLine = logLine.trim();
                if (logLine.contains("%") && logLine.contains("System")) {
                    Logger.dbg("%%%%%%%% cpu stats line: " + logLine);
                }
                String[] arrayString = logLine.split("\\s+");
                String pName = null;
                //not exactly reliable as application versions can also contain dots
                for(String _pName: arrayString) {
                    String[] stringSlice = _pName.split("\\.");
                    if (stringSlice.length > 2) {
                        pName = _pName;
                    }
                }
                List<String> log = Arrays.asList(arrayString);
                // Only rows carrying a bg or fg token count as process rows; headers and other
                // lines are skipped.
                if (log.contains("bg") || log.contains("fg")) {
                    long value = 0;
                    try {
                        String sValue = "";
                        // The percentage is taken from the third token, or else from the fifth,
                        // whichever holds a "%".
                        if (arrayString[2].contains("%")) {
                            sValue = arrayString[2];
                        } else if (arrayString[4].contains("%")) {
                            sValue = arrayString[4];
                        }
                        if(!sValue.equals("")) {
                            // "12%" becomes 12; a decimal such as "1.5%" throws and is counted as
                            // 0.
                            value = Integer.valueOf(sValue.trim().replace("%", "").trim());
                        }
                    } catch (NumberFormatException nfe) {
                        value = 0;
                    }
                    // Zero-load rows are ignored. Rows without a package-like name, or from system
                    // apps, still add to the total but are not stored. A repeated name overwrites
                    // its entry while both loads are summed.
                    if (value > 0) {
                        if (pName != null && !pName.equals("null") && !OSUtils.isAppSystemApp(pName)) {
                            pNameToCPULoadMap.put(pName, value);
                        }
                        totalCPULoad += value;
                    }
                }
            }

            Logger.dbg("CPU Info current load: %s , threshold: %s", totalCPULoad, monitorThreshold);

            // Strictly greater: a total of 10 with a threshold of 10 raises nothing.
            if (totalCPULoad > monitorThreshold) { // something in cpu is not good
                Logger.dbg("CPU load exceeded threshold!");
                if(startWithoutPrefsEnabled) {
                    EngineExport.on_native_event((short)MastermindServiceModule.NativeEventState.CPU_LOW.intVal);
                } else {
                    final String msgTxt = mContext.getString(R.string.diag_agent_cpu_notification_title);
                    PendingIntent pendingIntent = createNotificationPendingIntent("2");
                    // Notification id 10001 keeps this alert apart from the disk alert, which uses
                    // 10003.
                    OurNotificationManager.createNotification(mContext, msgTxt, msgTxt, pendingIntent, OurNotificationManager.Type.PROBLEM, 10001);
                }
            }
        }  catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(p != null) {
                // The top process is destroyed whether or not its output was fully read.
                p.destroy();
            }
        }
    }


    /**
     * Builds one object per entry of the latest map: "id" is the package, "cpu" its load, and "n"
     * the app name, left out when the lookup returns an empty string. The array is empty until a
     * pass has parsed top.
     */
    public static JSONArray getHighCPUConsumingAppsList(final Context aContext) {
        JSONArray outputArray = new JSONArray();

        for (HashMap.Entry<String, Long> entry : pNameToCPULoadMap.entrySet()) {
            JSONObject jsonObject = new JSONObject();

            try {
                String appName = OSUtils.getAppNameByPackageName(aContext, entry.getKey());
                if (!appName.equals("")) {
                    jsonObject.put("n", appName);
                }

                jsonObject.put("id", entry.getKey());
                jsonObject.put("cpu", entry.getValue());

                outputArray.put(jsonObject);
            } catch (JSONException e) {
                // A JSON failure drops only that entry.
                Logger.dbg("%%%%%%%%%%%%% cpu json array exception" + e);
            }
        }

        Logger.dbg("%%%%%%%%%%%%% cpu load json array:" + outputArray);
        return outputArray;
    }

    /**
     * Returns the load from the latest parsed top output.
     */
    public static double getCPULoadForApp(String pName) {
        // A package missing from the last top output had no load listed, so it counts as 0.
        Long load = pNameToCPULoadMap.get(pName);
        return load != null ? load : 0;
    }

    /**
     * Returns the last stored total CPU usage.
     *
     * @throws NumberFormatException if the stored value is not a number
     */
    public static Float getTotalCPUUsage() throws NumberFormatException {
        // Parses the text that the last successful pass wrote under PREFS_KEY_CURRENT_CPU_LOAD,
        // read through the context from wtg.Context.
        return Float.valueOf(PreferenceUtils.getPrefs(wtg.Context.get(), PREFS_KEY_CURRENT_CPU_LOAD));
    }
}

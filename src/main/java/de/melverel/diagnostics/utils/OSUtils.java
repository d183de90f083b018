/*
 * Static helpers for an Android diagnostics app: device identifiers, CPU load from /proc/stat,
 * lists of recently used apps from usage statistics, runtime permission requests, storage paths,
 * log saving, media scanning and a screen wake lock. CPU load needs two readSystemStat samples
 * taken with the same core count, which getSystemCpuUsage compares through getTotalTicks and
 * getIdleTicks while keeping a running tick maximum in shared preferences. runningServices and
 * retrieveUsageStats build JSON from getDeviceUsageStatistics or UsageStatsManager and getAppName,
 * so they need usage access, which isAppUsagePermissionGranted reports. checkPermission drives
 * askForPermission and hasPermission and shares the static timer and latch with its polling task.
 * Many helpers take their context from wtg.Context.get() rather than a parameter.
 */
package de.melverel.diagnostics.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import de.melverel.diagnostics.transfer.Constants;
import de.melverel.diagnostics.transfer.MediaScannerWrapper;
import de.melverel.diagnostics.unified.R;
import de.melverel.diagnostics.utils.io.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

import wtg.common.ThreadCPU;

@SuppressLint("HardwareIds")
public class OSUtils {
    /**
     * Request code sent with the storage-permission request in checkAndRequestPermission, so the
     * requesting Activity's result callback can tell this request apart.
     */
    public static final int REQUEST_CODE_FOR_SAVE_FOLDER = 250;
    public static final long TIMESTAMP = 1529582493036L;
    /**
     * Token positions in a /proc/stat line split on single whitespace characters. The aggregate
     * line starts with "cpu" and two spaces, so token 1 is empty and the counters begin at token
     * 2: user 2, nice 3, system 4, idle 5, iowait 6.
     */
    private static final int IDLE_SYS_CPU_COLUMN_INDEX = 5;
    private static final int IOWAIT_SYS_CPU_COLUMN_INDEX = 6;
    /**
     * The one wake lock used by preventSleep; null until the first call and set back to null after
     * each release.
     */
    static PowerManager.WakeLock wakeLock;
    private static final int FIRST_SYS_CPU_COLUMN_INDEX = 2;
    /**
     * Polling timer created by checkPermission and cancelled by its own task once the permission
     * is granted.
     */
    static Timer timer;
    /**
     * Counted down by the checkPermission task to wake the waiting caller. A CountDownLatch cannot
     * be reset, so checkPermission replaces it on each call, and only one checkPermission wait
     * should be active at a time.
     */
    private static CountDownLatch latch = new CountDownLatch(1);

//----------------------------------------------------------------------------------------------

    public static String getIMEI(Context context) {
        // Device id first. ANDROID_ID and then Build.SERIAL are used when the id is null or empty,
        // or when the lookup throws (e.g. a SecurityException without the permission).
        try {
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if (imei != null && !imei.isEmpty()) {
                return imei;
            }
        } catch (Exception e) {
            // fall through to ANDROID_ID and Build.SERIAL
        }
        String android_id = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (android_id != null && !android_id.isEmpty()) {
            return android_id;
        }

        return Build.SERIAL;
    }

    /**
     * Returns "" for a null context and ANDROID_ID otherwise, which can be null when the setting
     * is absent. Build.SERIAL is used only when the lookup throws.
     */
    public static String getDeviceName(Context c) {
        String android_id;
        if (c == null) {
            return "";
        }
        try {
            android_id = Settings.Secure.getString(c.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            android_id = Build.SERIAL;
        }

        return android_id;
    }

    /**
     * Returns the aggregate first line of /proc/stat only if the next core_count lines contain
     * "cpu0", "cpu1" and so on, in that order. For example, with core_count 4, lines two to five
     * must name cpu0 to cpu3; if any one does not, the count falls short and "" is returned. null
     * is returned when the file cannot be read. The result feeds getSystemCpuUsage.
     */
    public static String readSystemStat(int core_count) {
        String res = null;
        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile("/proc/stat", "r"); //$NON-NLS-1$
            String load = reader.readLine();
            int count = 0;
            for (int i = 0; i < core_count; i++) {
                if (reader.readLine().contains("cpu" + i)) count++;
            }

            res = count == core_count ? load : "";
        } catch (IOException ex) {
            Logger.error(ex, "Could not read system stat");
        } finally {
            IOUtils.closeQuietly(reader);
        }
        return res;
    }

    /**
     * Counts /proc/cpuinfo lines whose key contains "processor" and whose value contains a digit,
     * such as "processor : 3". The match is case-sensitive. If reading fails partway, the count
     * reached so far is returned.
     */
    public static int readcpuCount() {
        int res = 0;
        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile("/proc/cpuinfo", "r"); //$NON-NLS-1$
            String load = null;
            while ((load = reader.readLine()) != null) {
                String[] arr = load.split(":");
                // The key test runs first, so lines without a colon, such as blank separators,
                // never reach arr[1].
                if (arr[0].contains("processor") && arr[1].matches(".*\\d+.*")) res++;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            IOUtils.closeQuietly(reader);
        }
        return res;
    }

    /**
     * Computes CPU load in percent between two aggregate /proc/stat lines: ss is the earlier
     * sample and s the later one. Returns -1 when either sample is null, or when the tick delta is
     * above the resource limit for the core count. That limit is checked only for 2, 4 or 8 cores.
     */
    public static float getSystemCpuUsage(String ss, String s, Context context, int core_count) {
        if (ss == null) {
            return -1;
        }
        if (s == null) {
            return -1;
        }
        String[] tokens_s = ss.split("\\s");
        long Total_prev = getTotalTicks(tokens_s);
        long Idle_prev = getIdleTicks(tokens_s);

        String[] tokens_n = s.split("\\s");
        long Total = getTotalTicks(tokens_n);
        long Idle = getIdleTicks(tokens_n);

        float Total_new = Total - Total_prev;
        // busy ticks now minus busy ticks before
        long cpu_usage = (Total - Idle) - (Total_prev - Idle_prev);

        // The divisor is the larger of this delta and the stored max_ticks, and that larger value
        // is written back, so the stored value only grows. Example: earlier total 1000 and idle
        // 600, later total 1200 and idle 700, give a delta of 200 and 100 busy ticks. With
        // max_ticks 250 the result is 100/250*100 = 40; with max_ticks 0 it is 50, and 200 is
        // stored.
        float max_ticks = PreferenceManager.getDefaultSharedPreferences(context).getFloat("max_ticks", 0);

        // This check runs before the preference write, so a rejected oversized delta never raises
        // max_ticks.
        if (core_count == 2 && Total_new > context.getResources().getInteger(R.integer.two_cores)
                || core_count == 4 && Total_new > context.getResources().getInteger(R.integer.four_cores)
                || core_count == 8 && Total_new > (context.getResources().getInteger(R.integer.eight_cores))) {
            return -1;
        }

        if (max_ticks > Total_new) {
            Total_new = max_ticks;
        }

        // commit() writes synchronously on the calling thread before the result is returned.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat("max_ticks", Total_new).commit();

        // If both samples are equal and nothing is stored yet, the float division is 0/0 and gives
        // NaN rather than throwing.
        return cpu_usage / Total_new * 100;

    }

    /**
     * Sums every token from index 2 to the end of the line, and returns -1 if any token is not a
     * number. The start index suits the aggregate line's double space; a per-core line such as
     * "cpu0 10 ..." has its first counter at token 1.
     */
    public static long getTotalTicks(String[] core_tokens) {
        long Total = 0;
        for (int token_indx = FIRST_SYS_CPU_COLUMN_INDEX; token_indx < core_tokens.length; token_indx++) {
            try {
                Total += Long.parseLong(core_tokens[token_indx]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }
        }
        return Total;
    }

    /**
     * Idle plus iowait ticks, both counted as not busy. A non-numeric token gives -1, and a line
     * with fewer than seven tokens throws ArrayIndexOutOfBoundsException, which is not caught
     * here.
     */
    public static long getIdleTicks(String[] core_tokens) {
        long Idle;
        try {
            Idle = Long.parseLong(core_tokens[IDLE_SYS_CPU_COLUMN_INDEX]);
            Idle += Long.parseLong(core_tokens[IOWAIT_SYS_CPU_COLUMN_INDEX]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
        return Idle;
    }


    /**
     * Prefers the "device_name" system setting, then the Bluetooth adapter's name, and gives ""
     * when there is no adapter. The adapter's getName can itself return null.
     */
    public static String getDeviceDisplayName(Context context) {
        String deviceName = Settings.System.getString(context.getContentResolver(), "device_name");

        if (deviceName == null) {
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                deviceName = BluetoothAdapter.getDefaultAdapter().getName();
            } else {
                deviceName = "";
            }
        }
        return deviceName;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static JSONObject runningServices(Context context) {
        JSONObject mainObject = new JSONObject();
        // Usage stats for the last hour (0 days, 1 hour), already reduced to one entry per
        // installed package.
        List<UsageStats> usageStats = getDeviceUsageStatistics(context, 0, 1);
        // With no stats, the returned object has neither an "apps" key nor an "fg" key, so callers
        // must allow for both to be missing.
        if (usageStats.isEmpty()) {
            return mainObject;
        }

        // Keys are last-used times in descending order, so firstKey is the most recent package,
        // which is treated as foreground. Two packages with the same last-used time share a key,
        // and the one put later replaces the other.
        SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>(Collections.reverseOrder());
        JSONObject secondObject = new JSONObject();

        for (UsageStats usageStat : usageStats) {
            mySortedMap.put(usageStat.getLastTimeUsed(), usageStat);
        }
        String fgPackageName = mySortedMap.get(mySortedMap.firstKey()).getPackageName();
        int i = 0;
        int j = 0;
        // Walks from newest to oldest. The foreground package and any package used within the last
        // 60000 ms become rows numbered from "1". The first older entry ends the walk, because
        // every later entry is older still. Example result:
        // {"apps":{"1":{"appid":"pkg.one","name":"One"},"2":{...}},"fg":"1"}.
        for (Map.Entry<Long, UsageStats> entry : mySortedMap.entrySet()) {
            UsageStats lastUsedUsageStat = entry.getValue();
            JSONObject jSONObject = new JSONObject();

            if (lastUsedUsageStat.getPackageName().equals(fgPackageName) || lastUsedUsageStat.getLastTimeUsed() >= System.currentTimeMillis() - 60000) {
                try {
                    jSONObject.put("appid", lastUsedUsageStat.getPackageName());
                    jSONObject.put("name", getAppName(context, lastUsedUsageStat.getPackageName()));

                    // j is raised only after both puts succeed, so a failed row leaves no gap in
                    // the numbering.
                    ++j;
                    if (fgPackageName.equals(lastUsedUsageStat.getPackageName()))
                        // fg : the row number of the current foreground app in the JSON list of apps/services
                        i = j;

                    secondObject.put(String.valueOf(j), jSONObject);
                } catch (Exception e) {
                    Log.d("runningServices", "Exception   - " + e);
                }
                continue;
            }
            break;
        }
        try {
            mainObject.put("apps", secondObject);
            // fg: latest foreground app : row number of JSON list
            mainObject.put("fg", String.valueOf(i));
        } catch (Exception e) {
            Logger.dbg("runningServices", "JSONAppsException - " + e);
        }
        Logger.dbg("running_services", "returning: " + mainObject.toString());

        return mainObject;
    }

    /**
     * Returns the installed package's label, or "(unknown)" when the package manager does not know
     * the name.
     */
    public static String getAppName(Context context, String packageName) {
        PackageManager pm = context.getApplicationContext().getPackageManager();

        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            ai = null;
        }
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
    }

    /**
     * Aggregates usage per package over the last 60 seconds and passes it on. If the query throws,
     * stats stays empty and jsonAppArray comes back unchanged.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static JSONArray retrieveUsageStats(Context context, JSONArray jsonAppArray) {
        List<UsageStats> stats = new ArrayList<UsageStats>();
        try {
            stats.addAll(((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE)).queryAndAggregateUsageStats(System.currentTimeMillis() - 60000L, System.currentTimeMillis()).values());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(e, "@@@@@@@@@@@@ stats exception - retrieveUsageStats Exception");
        }
        return buildUsageStatsWrapper(stats, context, jsonAppArray);
    }

    /**
     * Appends one {package: label} object per qualifying app to json_app_array and returns that
     * same array. This app, system apps and apps last used more than 60000 ms ago are skipped.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static JSONArray buildUsageStatsWrapper(List<UsageStats> list, Context context, JSONArray json_app_array) {
        try {
            String my_package_name = context.getPackageName();
            for (UsageStats s : list) {

                if (my_package_name.equals(s.getPackageName()))
                    continue;
                // system app
                if (isAppSystemApp(s.getPackageName()))
                    continue;
                // Example: an app last used 45 s ago is added; one last used 61 s ago is not.
                if (System.currentTimeMillis() - s.getLastTimeUsed() <= 60000) {

                    try {
                        JSONObject json_app = new JSONObject();
                        json_app.put(s.getPackageName(), getAppName(context, s.getPackageName()));
                        json_app_array.put(json_app);
                    } catch (Exception e) {
                        Log.d("running_apps", "lastusedappname - Exception   - " + e);
                    }
                }
            }

        } catch (Exception e) {
            Log.d("running_apps", "buildUsageStatsWrapper Exception   - " + e);
        }

        return json_app_array;
    }

    /**
     * An app counts as system when FLAG_SYSTEM is set or when its APK lies outside /data/app/,
     * even without the flag. Unknown packages throw NameNotFoundException to the caller.
     */
    public static boolean isAppSystemApp(String packageName) throws PackageManager.NameNotFoundException {
        ApplicationInfo ai = wtg.Context.get().getPackageManager().getApplicationInfo(packageName, 0);
        return (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                || !ai.sourceDir.startsWith("/data/app/");
    }

    /**
     * Uses the default locale and the device time zone; the pattern gives date, 24-hour time and a
     * zone abbreviation.
     */
    public static String convertTimeBuild(long b_timestamp) {

        Date date = new Date(b_timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

        return sdf.format(date);
    }

    /**
     * Starts from today's local midnight. Only a positive diff is added, so 0 or a negative value
     * returns today's midnight. Example: (Calendar.DAY_OF_MONTH, 7) gives midnight seven days
     * ahead.
     */
    public static Date getTodayPlus(int field, int diff) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (diff > 0) {
            cal.add(field, diff);
        }
        return cal.getTime();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static List<UsageStats> getDeviceUsageStatistics(Context context, int interval_days, int interval_hours) {
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        Calendar cal = Calendar.getInstance();

        cal.add(Calendar.DAY_OF_MONTH, interval_days * -1);
        cal.add(Calendar.HOUR_OF_DAY, interval_hours * -1);

        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, cal.getTimeInMillis(), System.currentTimeMillis());
        Log.d("running_apps", "queryUsageStats returned " + stats.size() + " apps");


        List<UsageStats> statsUniq = new ArrayList<UsageStats>();
        boolean found;

        // keep only the most recent entry per package
        for (UsageStats stat : stats) {
            found = true;
            // Looks for an earlier kept entry of the same package. If the new entry has a later
            // getLastTimeStamp, the old one is removed; an equal or earlier one is dropped.
            // Packages no longer installed are not added. The nested search costs O(n²) in the
            // number of entries.
            for (UsageStats stat_uniq : statsUniq) {
                if (stat.getPackageName().equals(stat_uniq.getPackageName())) {

                    if (stat.getLastTimeStamp() > stat_uniq.getLastTimeStamp()) {
                        // break follows the remove at once, so the for-each iterator is not
                        // advanced over the changed list.
                        statsUniq.remove(stat_uniq);
                        found = true;
                    } else
                        found = false;
                    break;
                }

            }
            if (found) {
                if (isAppInstalled(context, stat.getPackageName()))
                    statsUniq.add(stat);
            }
        }
        Log.d("running_apps", "returning " + statsUniq.size() + " apps after removing duplicates");
        return statsUniq;
    }

    /**
     * Returns the package's uid, or 0 when the package is not found.
     */
    public static int getUid(String pkg_name) {
        PackageManager pm = wtg.Context.get().getPackageManager();
        int uid = 0;
        try {
            uid = pm.getApplicationInfo(pkg_name, PackageManager.GET_META_DATA).uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return uid;
    }

    /**
     * Scans all installed applications for pkg_name and returns the first match's label, or ""
     * when nothing matches. A failure to load one label is logged, and the scan goes on.
     */
    public static String getAppNameByPackageName(Context ctx, String pkg_name) {
        PackageManager pm = ctx.getPackageManager();
        final Map<String, String> installed_list = new HashMap<String, String>();
        if (installed_list.containsKey(pkg_name)) {
            return installed_list.get(pkg_name);
        }

        final List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        for (ApplicationInfo a : apps) {
            try {
                if (a.packageName.equals(pkg_name)) {
                    String appname = String.valueOf(a.loadLabel(pm));

                    installed_list.put(pkg_name, appname);

                    return appname;
                }

            } catch (Exception e) {
                Logger.dbg("%%%%%%%%%%%%% app name exception in getAppName -" + e);
            }
        }

        return "";
    }

    /**
     * From API 23 on, asks for WRITE_EXTERNAL_STORAGE when it is missing. The request is
     * asynchronous, so this returns before the user answers. If the shared context is not an
     * Activity, the cast throws and the exception is only printed.
     */
    public static void checkAndRequestPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(wtg.Context.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((Activity) wtg.Context.get(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_CODE_FOR_SAVE_FOLDER);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes log_file_path as the text of a new file log_YYYYMMDDhhmmss.txt in a folder named by
     * the brand string under external storage. logcat output is then directed at the same file,
     * and the file's path is returned.
     */
    public static String saveLogFile(String log_file_path) {

        checkAndRequestPermission();

        String downloads_dir = Environment.getExternalStorageDirectory() + File.separator + wtg.Context.get().getResources().getString(R.string.unified_xui_brand);

        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, hence the +1. The %02d padding turns, for example, 9
        // seconds into "09", so names sort in time order.
        String log_file_name = String.format(Locale.US, "log_%04d%02d%02d%02d%02d%02d.txt", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        File file = new File(downloads_dir, log_file_name);

        // mkdir creates only the last folder level; the external storage root must already exist.
        File directory = new File(downloads_dir);
        if (!directory.exists())
            directory.mkdir();

        writeToFile(file, log_file_path);

        //Save logcat
        final String cmd = String.format(Locale.US, "logcat -d -f %s", file);
        // logcat -d dumps the current log buffer and exits, and -f sends it to the file. exec does
        // not wait, so logcat may still be writing when the path is returned.
        try {
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return downloads_dir + File.separator + log_file_name;
    }

    /**
     * Replaces any existing content of the file using the platform default charset; an IOException
     * is only logged.
     */
    public static void writeToFile(File log_file_name, String log) {
        try {

            FileOutputStream fOut = new FileOutputStream(log_file_name);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

            myOutWriter.append(log);

            myOutWriter.close();

        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isAppUsagePermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        AppOpsManager appOps = (AppOpsManager)
                context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = 0;
        if (appOps != null) {
            mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), context.getPackageName());
        }
        Logger.dbg("ForegroundAppService", "Mode - : " + mode);
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Returns the shared public folder for directory_type, for example
     * Environment.DIRECTORY_DOWNLOADS, and creates its last level if it is missing. The path is
     * returned even if mkdir fails.
     */
    public static String getDirectoryPath(String directory_type) {
        File desired_save_path = new File(
                Environment.getExternalStoragePublicDirectory(directory_type)
                        .getAbsolutePath());
        if (!desired_save_path.exists()) {
            desired_save_path.mkdir();
        }
        return desired_save_path.toString();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns false only when UsageStatsManager reports the package as inactive (app standby). An
     * empty name, an API level below 23 and any exception all count as active.
     */
    public static boolean isAppActive(Context context, String packageName) {

        if (packageName.isEmpty()) return true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true; // API below 23 doesn't support isAppInactive
        }

        try {
            UsageStatsManager
                    usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            return !usm.isAppInactive(packageName);
        } catch (Exception e) {
            Log.e("Exception", "Error from isAppInactive: " + e.toString());
            return true;
        }
    }

    /**
     * True only on API 23 and above while the device is in Doze idle mode.
     */
    public static boolean isDeviceInIdleMode() {

        PowerManager powerManager = (PowerManager) wtg.Context.get().getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (powerManager.isDeviceIdleMode()) {
                return true;
            }
        return false;
    }

    /**
     * Returns null for a class name that cannot be loaded. A null name gives an Intent whose
     * target class is null. Both branches below build the same explicit Intent.
     */
    public static Intent getIntentFromStringName(Context context, final String class_name) {
        Class<?> c = null;
        if (class_name != null) {
            try {
                c = Class.forName(class_name);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        Intent notificationIntent = new Intent(context, c);
        if (context instanceof Activity) {
            notificationIntent = new Intent(context, c);
        }
        return notificationIntent;
    }

    /**
     * Looks for a removable storage location, in this order: an app-specific directory outside
     * primary storage, then environment variables, then a list of known mount points. Returns ""
     * when the only candidate is the primary storage itself.
     */
    public static String getExternalStoragePath() {
        File[] files = null;
        if (isKikat()) {
            files = wtg.Context.get().getExternalFilesDirs(null);
        }
        // Possible extSdCard folder locations.
        String[] PossibleExtStorage = new String[]{
                "/storage/sdcard1/"
                , "/mnt/ext_card/"
                , "/mnt/extSdCard/"
                , "/storage/extsdcard/"
                , "/mnt/extsdcard/"
                , "/storage/extSdCard/"
                , "/mnt/external_sd/"
                , "/storage/MicroSD/"
                , "/storage/external_SD/"
                , "/storage/ext_sd/"
                , "/storage/removable/sdcard1/"
                , "/mnt/sdcard/external_sd/"
                , "/storage/ext_sd/"
                , "/mnt/emmc/"
                , "/data/sdext/"
                , "/sdcard/sd/"
        };

        String EXTERNAL_STORAGE = "";
        String SECONDARY_STORAGE = "";

        // An app-specific dir outside the primary external storage is taken as the removable card
        if (files != null) {
            for (File file : files) {
                if (file != null)
                    Logger.dbg("WTGOSUtils", "£££ path: " + file.getAbsolutePath() + " default ext. storage: " + Environment.getExternalStorageDirectory().getAbsolutePath());
                // Example: with primary storage at /storage/emulated/0, an entry like
                // /storage/XXXX-XXXX/Android/data/<package>/files is returned as is. That is the
                // app's own folder on the card, not the card root.
                if (file != null && (!file.getAbsolutePath().contains(Environment.getExternalStorageDirectory().getAbsolutePath()))) {
                    return file.getAbsolutePath();
                }
            }
        }

        // The legacy alias is mapped to /storage/emulated/0. EXTERNAL_STORAGE is used below only
        // for the "mnt" fallback.
        if (System.getenv("EXTERNAL_STORAGE") != null) {
            EXTERNAL_STORAGE = System.getenv("EXTERNAL_STORAGE");
            if (EXTERNAL_STORAGE.equals("/storage/emulated/legacy"))
                EXTERNAL_STORAGE = "/storage/emulated/0";
        } else {
            EXTERNAL_STORAGE = "";
        }

        // SECONDARY_STORAGE may hold a colon-separated list of paths; the first one is used
        if (System.getenv("EXTERNAL_STORAGE2") != null) {
            SECONDARY_STORAGE = System.getenv("EXTERNAL_STORAGE2");
        } else if (System.getenv("SECONDARY_STORAGE") != null) {
            SECONDARY_STORAGE = System.getenv("SECONDARY_STORAGE").split(":")[0];
        } else {
            SECONDARY_STORAGE = "";
            // Candidates are tried in list order, and the first one that exists wins.
            for (String PossibleStorage : PossibleExtStorage) {
                File file = new File(PossibleStorage);
                if (file.exists()){
                    SECONDARY_STORAGE = PossibleStorage;
                    break;
                }
            }
        }

        // With no secondary found and a primary path containing "mnt", the primary path becomes
        // the candidate; the check below then compares it with Environment's primary directory.
        if (SECONDARY_STORAGE.equals("") && EXTERNAL_STORAGE.contains("mnt")) {
            SECONDARY_STORAGE = EXTERNAL_STORAGE;
        }

        //return the external storage location
        if (Environment.getExternalStorageDirectory().getAbsolutePath().equals(SECONDARY_STORAGE))
            return "";
        else
            return SECONDARY_STORAGE;
    }

    public static boolean isKikat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Debug.MemoryInfo reports private dirty memory in kilobytes, so it is multiplied by 1024; for
     * example, 2048 gives 2,097,152 bytes.
     */
    public static long getRAMUsedByAppInBytes(int pid) throws Exception {
        Context context = wtg.Context.get();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] memoryInfo = am.getProcessMemoryInfo(new int[]{pid});
        return memoryInfo[0].getTotalPrivateDirty() * 1024L;
    }

    public static List<PSProcessInfo> getPSProcesses() {
        List<PSProcessInfo> psresult = new ArrayList<>();
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("ps");
            Scanner scanner = new Scanner(process.getInputStream());
            scanner.nextLine(); // throw away header
                   /*
            USER       PID  PPID  VSIZE  RSS   WCHAN    PC         NAME
            root      10     2     0      0     c0004590 00000000 S ksoftirqd/0
            root      18     2     0      0     c00af09c 00000000 S khelper
            */
            while (scanner.hasNextLine()) {
                // Example row "root 10 2 0 0 c0004590 00000000 S ksoftirqd/0" gives user root, pid
                // 10, ppid 2, wchan c0004590, pc 0, stat S and name ksoftirqd/0.
                String[] psparts = scanner.nextLine().trim().split("\\s+"); // split on one or more whitespace
                PSProcessInfo psinfo = new PSProcessInfo();
                psinfo.user = psparts[0];
                psinfo.pid = Integer.parseInt(psparts[1]);
                psinfo.ppid = Integer.parseInt(psparts[2]);
                psinfo.vsize = Long.parseLong(psparts[3]);
                psinfo.rss = Long.parseLong(psparts[4]);
                psinfo.wchan = psparts[5];
                // PC is parsed only when all its characters are digits; any other value is stored
                // as 0.
                psinfo.pc = TextUtils.isDigitsOnly(psparts[6]) ? Long.parseLong(psparts[6]) : 0;
                psinfo.stat = psparts[7];
                // Only the ninth token is kept as the name, so anything after it is dropped.
                psinfo.name = psparts.length >= 9 ? psparts[8] : "";
                psresult.add(psinfo);
            }
        } catch (IOException ex) {
            Log.e("psinfo", "ps failed", ex);
        } catch (NumberFormatException ex) {
            Log.e("psinfo", "ps number parse failed", ex);
        } finally {
            // destroy also closes the process's streams
            if (process != null)
                process.destroy();
        }
        return psresult;
    }

    /**
     * Resolves a resource id. It first reads a static int field named variableName from c, such as
     * an R inner class. If that fails, it calls getIdentifier with c's simple name as the resource
     * type, so a class named drawable searches type "drawable". 0 means not found and is logged.
     */
    public static int getResId(String variableName, Class<?> c) {
        int i;
        try {
            Field idField = c.getDeclaredField(variableName);
            // For a static field, the object passed to getInt is ignored.
            i = idField.getInt(idField);
        } catch (Exception e) {
            i = wtg.Context.get().getResources().getIdentifier(variableName,
                    c.getSimpleName(), wtg.Context.get().getPackageName());
            if (i <= 0)
                Logger.error(e.toString(), "No resource found with name " + variableName);
        }
        return i;
    }

    /**
     * Bytes this app may use on the data partition, which can be less than the partition's total
     * free space.
     */
    public static long getAvailableInternalMemoryBytes() {
        return Environment.getDataDirectory().getUsableSpace();
    }

    /**
     * Formats the build timestamp as a UTC date string.
     */
    public static String buildVersion() {
        // kk counts hours 1 to 24, so the midnight hour prints as 24. The input is a fixed
        // millisecond value, so each call returns the same string.
        SimpleDateFormat dateGMTFormat = new SimpleDateFormat("yyyyMMddkkmmss");
        dateGMTFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return dateGMTFormat.format(1607092518349L);
    }
    /**
     * Makes sure the backup folder exists (mkdirs also creates missing parents) and returns the
     * path for name. The file itself is not created.
     */
    public static String createBackupFile(String name) {
        String filePath = Constants.BACKUP_FILES_FOLDER_PATH;
        if (!new File(filePath).exists()) {
            new File(filePath).mkdirs();
        }
        filePath += File.separator + name;
        return filePath;
    }

    /**
     * camid both decides whether CAMERA is added (only when it is 1) and serves as the request
     * code after the cast to int. On API 23 and above, the shared context must be an Activity.
     */
    public static void askPermissions(String permission, long camid) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (camid == 1)
                permissions.add(android.Manifest.permission.CAMERA);

            permissions.add(permission);

            int count = permissions.size();
            if (count > 0 && permissions != null) {
                ((Activity) wtg.Context.get()).requestPermissions(
                        permissions.toArray(new String[count]), (int) camid);
            }
        }
    }

    /**
     * True means the permission still has to be requested (API 23 or above and not granted). Below
     * API 23 it is false.
     */
    public static boolean checkOSVersionAndPermissions(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(wtg.Context.get(), permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;

    }

    /**
     * Blocks the caller until the permission is granted. askForPermission posts the request to the
     * main thread, then the timer task polls every 500 ms and, once the permission is granted,
     * cancels itself and the timer and counts down the latch. There is no timeout; only an
     * interrupt ends the wait without a grant. The request needs the main thread while this thread
     * waits, so this must not be called on it. Nothing waits if the context is not an Activity or
     * the permission is already held.
     */
    public static void checkPermission(final String permission) {
        latch = new CountDownLatch(1);
        TimerTask task = new TimerTask() {//Timer class to perform some operation over some time
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || wtg.Context.get().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
                {
                    cancelTimer();
                    latch.countDown();
                }
            }

            private void cancelTimer() {
                cancel();
                try {
                    timer.cancel();
                } catch (IllegalStateException e) {
                }// in case the tasks was already cancelled, we will get an exception
            }
        };

        if(wtg.Context.get() instanceof Activity && !askForPermission((Activity)wtg.Context.get(), permission, 22)) {
            timer = new Timer();//This will initialize the timer
            timer.schedule(task,0,500);
            try {
                latch.await();
            } catch (InterruptedException e) {
                Log.d("Permission", "Permission - InterruptedException " + e);
            }
        }
    }

    /**
     * Returns true at once if the permission is held. Otherwise, on API 23 and above, it posts
     * requestPermissions to the main looper and returns false without waiting. The answer later
     * reaches the activity's onRequestPermissionsResult with requestCode.
     */
    public static boolean askForPermission(final Activity activity, final String permissionToAskFor, final int requestCode) {
        if (hasPermission(activity, permissionToAskFor))
            return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    activity.requestPermissions(new String[]{permissionToAskFor}, requestCode);
                }
            });
        }
        return false;
    }

    /**
     * Below API 23, permissions are granted at install time, so the answer is true.
     */
    public static boolean hasPermission(Context context, String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }



    /**
     * true acquires the lock without a timeout, so it stays held until preventSleep(false); false
     * releases it and drops it, so the next enable builds a fresh one. The isHeld check keeps
     * repeated enables from stacking on the reference-counted lock. SCREEN_DIM_WAKE_LOCK keeps the
     * screen on but dimmed.
     */
    public static void preventSleep(boolean enable) {
        if(wakeLock == null)
            wakeLock = ((PowerManager)wtg.Context.get().getSystemService(Context.POWER_SERVICE)).
                    newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "transfer: wakelock");

        if(enable) {
            if (!wakeLock.isHeld())
                wakeLock.acquire();
        } else {
            if (wakeLock.isHeld())
                wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * For a directory, the children are scanned on a new thread, and each nested directory starts
     * its own thread the same way, so the call returns before subdirectories finish. The file or
     * directory itself is then announced twice: by the scan broadcast and through
     * MediaScannerWrapper.
     */
    public static void syncMedia(File file)
    {
        if(file.isDirectory()) {
            File[] fileList = file.listFiles();
            if(fileList != null && fileList.length > 0) {
                new Thread(new Runnable() { public void run() {
                    ThreadCPU.RegisterThread("Platform-syncMedia");
                    for (File fl : fileList) {
                        syncMedia(fl);
                    }
                }}).start();

            }
        }

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        wtg.Context.get().sendBroadcast(mediaScanIntent);
        MediaScannerWrapper mw = new MediaScannerWrapper(file.getPath(), getMimeType(file));
        mw.scan();
    }

    /**
     * Example: "Photo.JPG" becomes ".jpg", the dot is removed, and MimeTypeMap gives "image/jpeg".
     * A name without a dot gives "application/octet-stream", and an unknown extension gives null
     * from MimeTypeMap.
     */
    public static String getMimeType(File file) {
        String extension = getExtension(file.getName().toLowerCase());
        return (extension.length() > 0) ?
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1)) :
                "application/octet-stream";
    }
    /**
     * Returns everything from the last dot on, dot included: "a.tar.gz" gives ".gz". With no dot
     * the result is "", and null stays null. The whole string is searched, so a dot in a folder
     * name counts when no later dot exists.
     */
    public static String getExtension(String uri) {
        if (uri == null) {
            return null;
        }
        int dot = uri.lastIndexOf(".");
        return dot >= 0 ? uri.substring(dot) : "";
    }

    /**
     * Unchecked exception base whose subclasses supply a numeric error code.
     */
    public static abstract class LocationException extends RuntimeException {
        public abstract int getErrorCode();
    }

    /**
     * One row of ps output, filled by getPSProcesses. ppid, rss, vsize and wchan are
     * package-private, so only code in this package can read them.
     */
    public static class PSProcessInfo {
        int ppid;
        long rss;
        long vsize;
        String wchan;

        public String name;
        public int pid;
        public String stat;
        public long pc;
        public String user;
    }
}

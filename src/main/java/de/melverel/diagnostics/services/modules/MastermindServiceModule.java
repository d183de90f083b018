/*
 * Forwards Android system broadcasts and app actions to a native engine as numeric event codes.
 * processAction handles actions in two passes: the first needs no extras and keeps the last Wi-Fi,
 * mobile and BSSID state so that it reports only changes; the second reads the bundle for app-open
 * state, account data for an interact login, Wi-Fi scan results and foreground-app changes. Engine
 * start is deferred: the first ping action schedules initEngine once, one second later, on the
 * main looper. The constructor stores the API URL in prefs and in engine storage, and registers a
 * data-saver receiver that routes back into processAction.
 */
package de.melverel.diagnostics.services.modules;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import de.melverel.diagnostics.BroadcastManager;
import de.melverel.diagnostics.services.GodService;
import de.melverel.diagnostics.services.ServiceModule;
import de.melverel.diagnostics.unified.AppCallback;
import de.melverel.diagnostics.unified.R;
import de.melverel.diagnostics.utils.BatteryUtils;
import de.melverel.diagnostics.utils.IOUtils;
import de.melverel.diagnostics.utils.LocationUtils;
import de.melverel.diagnostics.utils.OSUtils;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.io.PreferenceUtils;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.network.WifiInfoObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wtg.common.EngineExport;
import wtg.common.EngineImport;
import wtg.common.NativeHandle;
import wtg.common.Storage;
import wtg.common.ThreadCPU;

///MastermindServiceModule handles all the service module functionalities on android platform.
public class MastermindServiceModule extends ServiceModule {

    /*wifi values*/
    private boolean bPrefWifiOn;
    /**
     * Last seen mobile-data state, paired with bPrefWifiOn; initEngine seeds both, and each
     * connectivity action compares against them before overwriting them.
     */
    private boolean bPrevMobileOn;
    /**
     * Starts empty rather than null, so the user-id branch only looks up the name again after
     * createInteractAccount has stored a null result.
     */
    private String dName = "";
    private CPUServiceModule cpuModule;
    /**
     * Static and replaced with a new instance on every initMonitoringModules call.
     */
    public static NetworkUsageServiceModule networkUsageModule;
    /**
     * BSSID seen on the previous connectivity check; it is an empty string while Wi-Fi is down, so
     * two Wi-Fi-off checks in a row compare equal.
     */
    private String prevBSSID;
    /**
     * Set just before each login attempt; user-id actions arriving within 2000 ms of it are
     * dropped.
     */
    private long lastAttemptedLoginTimestamp = 0;
    /**
     * Flips once, on the first ping, so initEngine is scheduled at most once; the app-open branch
     * also waits for it.
     */
    private AtomicBoolean started = new AtomicBoolean();

    /**
     * Code passed to report_software_use when this app's own package comes to the foreground.
     */
    private static final int TRACKING_EVENT_APP_FOREGROUND = 0x29;
    public static long activeNetworkSince;
    public static int nActiveNetwork = -1;

    /**
     * Holds "true" or "false" for the last reported app-open state, so a repeated open report does
     * not trigger account creation again.
     */
    public static final String PREFS_KEY_MASTERMIND_XUI_OPEN_KEY = "appOpen";
    public static final String PREFS_KEY_MASTERMIND_MOBILE_DATA = "mobileData";

    /**
     * Only intVal reaches the engine, cast to short by onNativeEvent; ordinals are never used, so
     * reordering constants changes nothing, but editing a number changes the event the engine
     * receives.
     */
    public enum NativeEventState {
        CONNECTIVITY_CHANGE(1),
        BATTERY_LOW(2),
        RAM_LOW(3),
        CPU_LOW(5),
        DISK_LOW(6),
        ENGINE_STOP(10),
        MOBILE_CONNECTIVITY_CHANGE(12),
        WIFI_NETWORK_CHANGE(13),
        LOCATION_CHANGE(14),
        WIFI_CONNECTED(15),
        WIFI_DISCONNECTED(16),
        SCREEN_ON(17),
        SCREEN_OFF(18),
        ENGINE_START(21),
        VPN_CONNECTED(22),
        VPN_DISCONNECTED(23),
        POWER_SAVE_MODE_CHANGE(24),
        AIRPLANE_MODE_CHANGE(25),
        FOREGROUND_APP_CHANGE(27),
        WIFI_SCAN_RESULTS_CHANGED(28),
        DATA_SAVER_MODE_CHANGED(29),
        WAKE_DEVICE(31),
        GEOFENCE_ENTER(32),
        GEOFENCE_EXIT(33);
        public int intVal;

        NativeEventState(int intVal) {
            this.intVal = intVal;
        }
    }

    /**
     * setProxy runs first and is empty here. The receiver is registered only on API levels above
     * M, i.e. N and later, where ACTION_RESTRICT_BACKGROUND_CHANGED exists.
     */
    public MastermindServiceModule(final Context context) {
        super(context);

        setProxy(context);

        storeDynamicAPIURLIFConfigured();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
            DataSaverReceiver dataSaverReceiver = new DataSaverReceiver();
            BroadcastManager.getInstance(context).registerReceiver(dataSaverReceiver, intentFilter);
        }
    }

    /**
     * Writes the URL to the "fallback_api_url" pref, which createInteractAccount reads, and to the
     * engine's persistent brand-settings table. A null or empty URL returns early and keeps the
     * earlier values.
     */
    public static void storeDynamicAPIURL(Context context, String url) {
        if (url==null || url.isEmpty()) {
            Logger.error("storeDynamicAPIURL", "url is null");
            return;
        }
        // This static method can run before initEngine, so it sets the engine context here when
        // none is set yet, before the storage calls below.
        if(wtg.Context.get() == null){
            wtg.Context.set(context.getApplicationContext());
        }
          /*store the API URL to prefs*/
        PreferenceUtils.writeToPrefs(context, "fallback_api_url", url);
          /*store API URL to engine*/
        NativeHandle.GlobalStorage storage = Storage.Storage_Create();

        String tableName = context.getString(R.string.brandSettingsTableName);

        Storage.Storage_Set_String(Storage.Storage_Table_Create(Storage.Storage_Table_GetPersistent(storage), tableName),
                context.getString(R.string.dynamicAPIURLKey), url);
        if (storage != null) {
            Storage.Storage_Clear(storage);
        }
    }

    /**
     * Runs only when the brand table name resource is non-empty. The default path is stored at
     * once, so prefs and storage hold a value before the asynchronous callback; the callback then
     * overwrites it with the response, or stores the default again when the response is null or
     * empty.
     */
    private void storeDynamicAPIURLIFConfigured() {
        if (!mContext.getString(R.string.brandSettingsTableName).isEmpty()) {
            storeDynamicAPIURL(mContext,  "/hnd/accountinfo");
              /*get the dynamic API URL from odin service*/
            EngineImport.proxy.getBaseUrl(new AppCallback() {
                @Override
                public void onResponse(int code, String response) {
                      /*parse the response to know DynamicURL */
                    Logger.dbg("odin url response: " + response);
                    if (response != null && !response.isEmpty()) {
                        storeDynamicAPIURL(mContext, response);
                    } else {
                        storeDynamicAPIURL(mContext, "/hnd/accountinfo");
                    }
                }
            });

        }
    }

    @Override
    public void processAction(final String action, Bundle bundle) {
        boolean isConnected;
        boolean isMobileConnected = false;
        String bssid = "";

        switch (action) {
            case "de.melverel.diagnostics.ACTION_PING":
                // compareAndSet lets only the first ping schedule the engine; later pings fall
                // through. The Handler on the main looper makes initEngine run on the main thread
                // after 1000 ms.
                if (started.compareAndSet(false, true)) {
                    Handler handler = new Handler(mContext.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initEngine();
                        }
                    }, 1000);
                }
                break;

            case "WIFI_NETWORK_STATE":
                onNativeEvent(NativeEventState.WIFI_NETWORK_CHANGE.intVal);
                break;

            case "WIFI_CONNECTED":
                onNativeEvent(NativeEventState.WIFI_CONNECTED.intVal);
                break;

            case "WIFI_DISCONNECTED":
                onNativeEvent(NativeEventState.WIFI_DISCONNECTED.intVal);
                break;

            case "VPN_CONNECTED":
                onNativeEvent(NativeEventState.VPN_CONNECTED.intVal);
                break;

            case "VPN_DISCONNECTED":
                onNativeEvent(NativeEventState.VPN_DISCONNECTED.intVal);
                break;

            case PowerManager.ACTION_POWER_SAVE_MODE_CHANGED:
                onNativeEvent(NativeEventState.POWER_SAVE_MODE_CHANGE.intVal);
                break;

            case ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED:
                onNativeEvent(NativeEventState.DATA_SAVER_MODE_CHANGED.intVal);
                break;

            case Intent.ACTION_SCREEN_ON:
                onNativeEvent(NativeEventState.SCREEN_ON.intVal);
                // Screen on and off are also relayed as a UI event broadcast, named "screen_on" or
                // "screen_off".
                Intent screenOnIntent = new Intent("de.melverel.diagnostics.ACTION_UI_EVENT");
                screenOnIntent.putExtra("key_ui_event_name", "screen_on");
                BroadcastManager.getInstance(mContext).sendBroadcast(screenOnIntent);
                break;

            case Intent.ACTION_SCREEN_OFF:
                onNativeEvent(NativeEventState.SCREEN_OFF.intVal);
                Intent screenOffIntent = new Intent("de.melverel.diagnostics.ACTION_UI_EVENT");
                screenOffIntent.putExtra("key_ui_event_name", "screen_off");
                BroadcastManager.getInstance(mContext).sendBroadcast(screenOffIntent);
                break;

            case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                onNativeEvent(NativeEventState.AIRPLANE_MODE_CHANGE.intVal);
                break;

            case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                onNativeEvent(NativeEventState.WIFI_SCAN_RESULTS_CHANGED.intVal);
                break;

            // ON and OFF share one path because the fresh Wi-Fi and mobile readings, not the
            // action name, decide which events fire.
            case "de.melverel.diagnostics.ACTION_CONNECTIVITY_OFF":
            case "de.melverel.diagnostics.ACTION_CONNECTIVITY_ON":
                isConnected = NetworkUtils.isWifiConnected(mContext);
                isMobileConnected = NetworkUtils.isMobileDataConnected(mContext);
                if (isConnected) {
                    bssid = NetworkUtils.getCurrentBSSID(mContext);
                }
                // Fires when Wi-Fi state flips or the BSSID differs. Example: previously on Wi-Fi
                // with BSSID A, now on Wi-Fi with BSSID B; isConnected equals bPrefWifiOn, but "B"
                // is not "A", so WIFI_CONNECTED is broadcast and CONNECTIVITY_CHANGE is sent. A
                // null BSSID skips the BSSID test.
                if (isConnected != bPrefWifiOn || (bssid != null && !bssid.equals(prevBSSID))) {

                    if (isConnected) {
                        Logger.dbg("@%%%%%%%% WIFI CONNECTED ");
                        // The blocking broadcasts use the same action names handled by the
                        // WIFI_CONNECTED and WIFI_DISCONNECTED cases above.
                        BroadcastManager.getInstance(mContext).sendBroadcastBlocking("WIFI_CONNECTED");
                        createInteractAccount();
                    } else {
                        Logger.dbg("@%%%%%%%% WIFI DISCONNECTED ");
                        BroadcastManager.getInstance(mContext).sendBroadcastBlocking("WIFI_DISCONNECTED");
                    }
                    onNativeEvent(NativeEventState.CONNECTIVITY_CHANGE.intVal);

                } else if (action.equals("de.melverel.diagnostics.ACTION_CONNECTIVITY_ON")) {

                    // For an ON action with no Wi-Fi change, Wi-Fi off and unchanged mobile state,
                    // WIFI_CONNECTED and a connectivity change are still sent.
                    if (!isConnected && bPrevMobileOn == isMobileConnected) {
                        BroadcastManager.getInstance(mContext).sendBroadcastBlocking("WIFI_CONNECTED");
                        onNativeEvent(NativeEventState.CONNECTIVITY_CHANGE.intVal);
                    }
                }
                // Checked apart from the Wi-Fi branch, so one call can send both a connectivity
                // and a mobile change. An account is created only when mobile data becomes
                // connected.
                if (isMobileConnected != bPrevMobileOn) {
                    onNativeEvent(NativeEventState.MOBILE_CONNECTIVITY_CHANGE.intVal);
                    if (isMobileConnected) {
                        createInteractAccount();
                    }
                }
                // Saved after all comparisons so that the next call compares against this reading.
                bPrefWifiOn = isConnected;
                bPrevMobileOn = isMobileConnected;
                prevBSSID = bssid;
                break;
            case LocationManager.PROVIDERS_CHANGED_ACTION:
                onNativeEvent(NativeEventState.LOCATION_CHANGE.intVal);
                break;

            case "de.melverel.diagnostics.ACTION_MOBILE_DATA_CHANGE":
                onNativeEvent(NativeEventState.MOBILE_CONNECTIVITY_CHANGE.intVal);
                /* a mobile data change is also reported as a connectivity change */
                onNativeEvent(NativeEventState.CONNECTIVITY_CHANGE.intVal);
                break;

            default:
                break;
        }

        // Actions from the first switch have already been handled; everything below needs extras.
        if (bundle == null) {
            Logger.dbg("Bundle is null, can not continue");
            return;
        }

        switch (action) {
            case "de.melverel.diagnostics.ACTION_APP_OPEN_STATE":
                boolean state = bundle.getBoolean("key_app_open_state");
                String storedValue = PreferenceUtils.getPrefs(mContext, PREFS_KEY_MASTERMIND_XUI_OPEN_KEY);
                // Account creation is scheduled only after the engine has started and only on a
                // move from closed (stored empty or "false") to open. The new state is written
                // either way.
                if (started.get() && state && (storedValue.isEmpty() || storedValue.equals("false"))) {
                    Handler handler = new Handler(mContext.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            createInteractAccount();
                        }
                    }, 1000);
                }
                PreferenceUtils.writeToPrefs(mContext, PREFS_KEY_MASTERMIND_XUI_OPEN_KEY, state ? "true" : "false");
                break;

            case "de.melverel.diagnostics.ACTION_TDC_USERID":

                // Throttle: a second user-id action within 2000 ms of the last attempt is dropped.
                if (System.currentTimeMillis() - lastAttemptedLoginTimestamp < 2000) {
                    Logger.warn(MastermindServiceModule.class.getSimpleName(), "Already attempting interact login");
                    break;
                }
                String accountNumbers = "";
                // Expects JSON with userId and a subscriptions array whose objects each hold their
                // own subscriptions array of accountNumber entries. A missing key or a null string
                // throws, is caught below, and skips the login without moving the timestamp.
                String resp = bundle.getString("extra_key_http_request_params");
                try {
                    JSONObject responseJSON = new JSONObject(resp);
                    String   userID = responseJSON.getString("userId");

                    JSONArray subscriptions = responseJSON.getJSONArray("subscriptions");

                    for(int i = 0; i < subscriptions.length(); i++){
                        JSONObject subObj = subscriptions.getJSONObject(i);
                        JSONArray array  = subObj.getJSONArray("subscriptions");

                        for(int j = 0; j < array.length(); j++){
                            JSONObject jObject = array.getJSONObject(j);
                            String accountNumber = jObject.getString("accountNumber");
                            // Wrapping both sides in commas matches whole entries only. With
                            // accountNumbers "11,22", "2" is not found in ",11,22," and is
                            // appended, while "22" is found and skipped.
                            if(!("," + accountNumbers + ",").contains("," + accountNumber + ",")){
                                accountNumbers = accountNumbers.isEmpty() ? accountNumber : accountNumbers + "," + accountNumber;
                            }
                        }
                    }
                    Logger.dbg("TDC_ODIN","AppCallback-UserId-----"+userID +" account number ---"+accountNumbers);

                    NativeHandle.GlobalStorage storage =
                            Storage.Storage_Create();
                    // The comma-joined list goes to the interact/device/user_account_ids entry in
                    // persistent storage; it is an empty string when no accounts were found.
                    Storage.Storage_Set_String(Storage.Storage_Table_Create(Storage.Storage_Table_Create(
                            Storage.Storage_Table_GetPersistent(storage), "interact"), "device"),
                            "user_account_ids", accountNumbers);
                    Storage.Storage_Clear(storage);

                    // Stamped before the login call, so the 2000 ms throttle applies even if the
                    // call throws.
                    lastAttemptedLoginTimestamp = System.currentTimeMillis();
                    if (dName == null) {
                        dName = OSUtils.getDeviceName(mContext);
                    }
                    short proto = 2;
                    String passwrd = "INTERACT_PASSWORD_PLACEHOLDER";
                    EngineExport.attempt_interact_login(userID, passwrd, dName, Build.MODEL, proto,  OSUtils.getIMEI(mContext), OSUtils.getDeviceDisplayName(mContext),true);

                }catch (Exception e){
                    Log.e("TDC_ODIN","AppCallback-makeHttpRequest---Exception-----"+e);
                }
                break;
            case "de.melverel.diagnostics.ACTION_SSID_RESULTS":
                // Scan results are always stored in the static EngineImport field. The engine is
                // told only when a positive request id came with them; the default of -1 means
                // none did.
                int reqId = bundle.getInt("key_reqid", -1);
                EngineImport.wifiScanResults = getWifiScanListFromBundle(bundle);

                if (reqId > 0) {
                    Logger.dbg("key_ssid_results: " + EngineImport.wifiScanResults);
                    EngineExport.on_result_available(reqId);
                }
                break;

            case "de.melverel.diagnostics.ACTION_FG_APP_CHANGE":
                try {
                    // The JSON must hold "pkgid". The id is saved to prefs and the full JSON goes
                    // to the engine. Software use is reported only for this app's own package, and
                    // other packages, except names containing packageinstaller or
                    // com.google.android.gms, raise a "fg_app_change" UI event.
                    JSONObject fgApp = new JSONObject(bundle.getString("key_fg_app"));
                    String fgAppId = fgApp.getString("pkgid");
                    PreferenceUtils.writeToPrefs(mContext, "fg_app_id", fgAppId);
                    onNativeEventWithStrData(NativeEventState.FOREGROUND_APP_CHANGE.intVal, fgApp.toString());
                    if(fgAppId.equals(mContext.getPackageName())) {
                        EngineExport.report_software_use(TRACKING_EVENT_APP_FOREGROUND,fgAppId);
                    }
                    Logger.dbg("Foreground app", "ACTION_FG_APP_CHANGE - appid - " + fgAppId);

                    if (!fgAppId.equals(mContext.getPackageName()) && !fgAppId.contains("packageinstaller") && !fgAppId.contains("com.google.android.gms")) {
                        Intent fgAppChangeIntent = new Intent("de.melverel.diagnostics.ACTION_UI_EVENT");
                        fgAppChangeIntent.putExtra("key_ui_event_payload", fgAppId);
                        fgAppChangeIntent.putExtra("key_ui_event_name", "fg_app_change");
                        BroadcastManager.getInstance(mContext).sendBroadcast(fgAppChangeIntent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }


    /**
     * Builds {"wifi_list", "error", "errorMessage"}. On M and later the bundle's error is
     * replaced: 3 without fine-location permission, 4 with permission but neither GPS nor network
     * location on, 6 without permission when the stored permissions_shown flag is true, else 0.
     * Example: permission denied with the flag true gives 6; with the flag false it gives 3.
     */
    private String getWifiScanListFromBundle(Bundle bundle) {
        JSONArray wifiListJSONArray;
        JSONObject wifiListJSONObject = new JSONObject();
        int error = bundle.getInt("extra_key_ssid_error_code", 0);
        String message = bundle.getString("extra_key_ssid_error_msg", "");
        Serializable wifiSSIDList = bundle.getSerializable("key_ssid_results");

        ArrayList<WifiInfoObject> wifiInfoObjectList = new ArrayList<>();
        if (wifiSSIDList != null) {
            // A missing extra leaves the list empty; a present extra is cast to an ArrayList of
            // WifiInfoObject.
            wifiInfoObjectList.addAll((ArrayList<WifiInfoObject>) wifiSSIDList);
        }
        wifiListJSONArray = new JSONArray();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean locationPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;

                /* on these versions the location state replaces the error code from the bundle */
                int locationError = 0;
                if (!locationPermission) {
                    locationError = 3;
                } else {
                    boolean locationEnabled = BatteryUtils.isGPSEnabled() || BatteryUtils.isNetlocationEnabled();
                    if (!locationEnabled) {
                        locationError = 4;
                    }
                }
                error = !locationPermission && is_reading_permissions_status() ? 6 : locationError;
            }

            if (!wifiInfoObjectList.isEmpty()) {
                for (WifiInfoObject wifiInfoObjects : wifiInfoObjectList) {
                    // Each entry's toJSON string is parsed again. A parse failure jumps to the
                    // catch before wifi_list and error are put, so the result is then "{}".
                    wifiListJSONArray.put(new JSONObject(wifiInfoObjects.toJSON()));
                }
            }
            wifiListJSONObject.put("wifi_list", wifiListJSONArray);
            wifiListJSONObject.put("error", error);
            wifiListJSONObject.put("errorMessage", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wifiListJSONObject.toString();
    }

    /**
     * Connectivity fields are seeded before the engine starts, so the first connectivity action
     * compares against real state. The config is copied and the engine context set before
     * init_engine, and the monitoring modules are registered before it too.
     */
    void initEngine() {
        Context context = mContext.getApplicationContext();

        bPrefWifiOn = NetworkUtils.isWifiConnected(context);
        bPrevMobileOn = NetworkUtils.isMobileDataConnected(context);

        checkAndCopyConfig(mContext);

        wtg.Context.set(context);
        initMonitoringModules(context);
        EngineExport.init_engine();
        prevBSSID = bPrefWifiOn ? NetworkUtils.getCurrentBSSID(context) : "";
    }

    /**
     * Overridable hook; the default delegates to IOUtils.
     */
    protected void checkAndCopyConfig(Context context) {
        IOUtils.checkAndCopyConfig(context);
    }

    /**
     * Registers fresh CPU and network-usage modules with GodService, then sends a ping. Below O it
     * creates the account right away; on O and later only the connectivity, mobile and app-open
     * paths call createInteractAccount.
     */
    protected void initMonitoringModules(Context context) {
        cpuModule = new CPUServiceModule(context, true);
        networkUsageModule = new NetworkUsageServiceModule(context, true);
        GodService.addServiceModule(cpuModule);
        GodService.addServiceModule(networkUsageModule);

        BroadcastManager.getInstance(context).sendPing();
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            createInteractAccount();
        }
    }

    /**
     * Reads the app/permissions_shown flag from persistent engine storage and releases the handle
     * before returning.
     */
    private static boolean is_reading_permissions_status() {
        NativeHandle.GlobalStorage storage = Storage.Storage_Create();

        boolean ret = Storage.Storage_Get_Bool(Storage.Storage_Table_Create(Storage.Storage_Table_GetPersistent(storage), "app"),
                "permissions_shown");
        Storage.Storage_Clear(storage);
        return ret;
    }

    /**
     * Returns at once; each call starts a new thread registered with ThreadCPU, which runs the
     * location lookup for that request id.
     */
    public static void getCoordinates(int reqid ,boolean withBestAccuracy) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ThreadCPU.RegisterThread("Platform-Location");
                LocationUtils locationUtils = new LocationUtils();
                locationUtils.getLocation(reqid,withBestAccuracy);

            }
        }).start();
    }

    /**
     * Called from the constructor, so a subclass override runs before the subclass's own fields
     * are initialised.
     */
    public void setProxy(final Context context) {
    }

    void uninitEngine() {
        EngineExport.uninit_engine();
    }

    /**
     * The cast to short keeps every NativeEventState value unchanged.
     */
    void onNativeEvent(int ev) {
        Logger.dbg("@%%%%%%%% EVENT: " + ev);
        EngineExport.on_native_event((short) ev);
    }

    /**
     * Same path as onNativeEvent, plus a string payload such as the foreground-app JSON.
     */
    void onNativeEventWithStrData(int ev, String data) {
        Logger.dbg("@%%%%%%%% EVENT: " + ev + ", DATA: " + data);
        EngineExport.WTG_E_engine_event_with_str_data((short) ev, data);
    }

    /**
     * Sends a GET to the stored fallback_api_url only when the device is online, a device name is
     * found and the tdc_login resource is true; otherwise it does nothing beyond refreshing dName.
     */
    private void createInteractAccount() {
        if (NetworkUtils.isOnline(mContext)) {
            dName = OSUtils.getDeviceName(mContext);
            if (dName != null) {
                if (mContext.getResources().getBoolean(R.bool.tdc_login)) {
                    String url =  PreferenceUtils.getPrefs(mContext, "fallback_api_url");
                    EngineImport.http_request(url, "GET", "" , 0);
                }
            }
        }
    }

    /**
     * Non-static, so it can feed data-saver broadcasts into the enclosing processAction; null
     * extras mean only the first switch runs.
     */
    public class DataSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            processAction(action, intent.getExtras());
        }
    }
}

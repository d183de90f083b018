/*
 * Wraps the process's LocalBroadcastManager in a singleton that also keeps its own list of every
 * receiver registered through it, so unregisterAllReceivers can drop them all in one call.
 * getInstance binds to the application context on its first call, and the Context passed on later
 * calls is ignored. Broadcasts either go out queued for the main thread (sendBroadcast) or run
 * every matching receiver on the calling thread (sendBroadcastBlocking). MASTER_FILTER is built
 * once at class load from a fixed action list, so receivers registered with it hear all of these
 * actions.
 */
package de.melverel.diagnostics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * In-process broadcasts between the engine bridge, the background service and the UI. Hands on
 * to LocalBroadcastManager and remembers its receivers so they can all be dropped at shutdown.
 */
public class BroadcastManager {

    /**
     * The action sent by sendPing; it is also the first entry of MASTER_FILTER.
     */
    public static final String ACTION_PING = "de.melverel.diagnostics.ACTION_PING";

    /**
     * Every local action that GodServiceIntentReceiver passes on and the service modules handle.
     */
    public static final IntentFilter MASTER_FILTER = new IntentFilter();

    static {
        // Matching is by exact string, so entries without the package prefix, such as
        // "result_test" or "WIFI_CONNECTED", must be sent exactly as written here.
        String[] actions = {
                ACTION_PING,
                "de.melverel.diagnostics.ACTION_APP_OPEN_STATE",
                "de.melverel.diagnostics.ACTION_PREFERENCES_CHANGED",
                "de.melverel.diagnostics.ACTION_SCAN_SSID",
                "de.melverel.diagnostics.ACTION_GET_FG_APP",
                "de.melverel.diagnostics.ACTION_SSID_RESULTS",
                "result_test",
                "diag_device_movement",
                "android.net.wifi.WIFI_STATE_CHANGED",
                "de.melverel.diagnostics.ACTION_MASTERMIND_ASK_ROUTER_CREDENTIALS",
                "de.melverel.diagnostics.ACTION_TDC_USERID",
                "de.melverel.diagnostics.ACTION_MASTERMIND_WTG_TICK",
                "de.melverel.diagnostics.ACTION_ENG_TO_UI",
                "de.melverel.diagnostics.ACTION_FG_APP_CHANGE",
                "de.melverel.diagnostics.ACTION_ADD_GEOFENCE",
                "de.melverel.diagnostics.ACTION_REMOVE_GEOFENCE",
                "de.melverel.CONNECTIVITY_ACTION_LOLLIPOP",
                "android.net.conn.CONNECTIVITY_CHANGE",
                "de.melverel.diagnostics.ACTION_MONITORING_CPU_START",
                "de.melverel.diagnostics.ACTION_MONITORING_CPU_STOP",
                "de.melverel.diagnostics.ACTION_START_AUTO_DIAG",
                "de.melverel.diagnostics.ACTION_STOP_AUTO_DIAG",
                "action_get_current_cpu_value",
                "WIFI_NETWORK_STATE",
                "WIFI_CONNECTED",
                "WIFI_DISCONNECTED",
                "VPN_CONNECTED",
                "VPN_DISCONNECTED",
                "de.melverel.diagnostics.ACTION_CONNECTIVITY_ON",
                "de.melverel.diagnostics.ACTION_CONNECTIVITY_OFF",
                "de.melverel.diagnostics.ACTION_MOBILE_DATA_CHANGE",
        };
        // Runs in the static initializer, so the filter is complete before any caller can obtain
        // it.
        for (String action : actions) {
            MASTER_FILTER.addAction(action);
        }
    }

    /**
     * Created lazily by getInstance under the class lock and never reset, so it lives as long as
     * the process.
     */
    private static BroadcastManager instance;

    /**
     * Obtained from the application context, so the singleton keeps no reference to an activity or
     * service.
     */
    private final LocalBroadcastManager localBroadcastManager;
    /**
     * Guarded by its own monitor, because registrations can come from any thread; a receiver
     * registered twice appears here once for each call.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    private BroadcastManager(Context context) {
        localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    /**
     * synchronized makes sure the first concurrent callers still share one instance.
     */
    public static synchronized BroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new BroadcastManager(context);
        }
        return instance;
    }

    /**
     * Only the list update is under the lock; the registration with LocalBroadcastManager happens
     * after the lock is released.
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            receivers.add(receiver);
        }
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            receivers.remove(receiver);
        }
        localBroadcastManager.unregisterReceiver(receiver);
    }

    /**
     * The list is copied and cleared inside the lock and the receivers are unregistered outside
     * it, so the lock is not held while LocalBroadcastManager runs, and receivers registered
     * meanwhile start a fresh list.
     */
    public void unregisterAllReceivers() {
        List<BroadcastReceiver> all;
        synchronized (receivers) {
            all = new ArrayList<>(receivers);
            receivers.clear();
        }
        for (BroadcastReceiver receiver : all) {
            localBroadcastManager.unregisterReceiver(receiver);
        }
    }

    /** Delivered later on the main thread. */
    public boolean sendBroadcast(Intent intent) {
        // The result is true only if at least one registered receiver matched the intent; false
        // means nobody will get it.
        return localBroadcastManager.sendBroadcast(intent);
    }

    public boolean sendBroadcast(String action) {
        return sendBroadcast(new Intent(action));
    }

    /** Delivered to every receiver before this returns, on the calling thread. */
    public void sendBroadcastBlocking(Intent intent) {
        // The matching receivers run right here on the caller's thread, so slow work inside them
        // holds up the sender.
        localBroadcastManager.sendBroadcastSync(intent);
    }

    public void sendBroadcastBlocking(String action) {
        sendBroadcastBlocking(new Intent(action));
    }

    /** Every active receiver of the service answers the ping. */
    public void sendPing() {
        // Asynchronous, so the ping reaches receivers such as the service modules that check for
        // ACTION_PING on the main thread, after this call has returned.
        sendBroadcast(ACTION_PING);
    }
}

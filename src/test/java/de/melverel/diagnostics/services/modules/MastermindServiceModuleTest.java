/*
 * Checks that platform broadcasts, BroadcastManager messages and result intents reach the engine,
 * as recorded by EngineLog, once GodService has been created. setUp creates the service and idles
 * the main looper before clearing the log, so start-up calls are not counted, and keeps the
 * BroadcastManager used for app-internal messages. Each test queues its intents, idles the looper
 * so the receivers run, and only then asserts. tearDown hands the application to GodServiceReset.
 */
package de.melverel.diagnostics.services.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;


import de.melverel.diagnostics.BroadcastManager;
import de.melverel.diagnostics.services.GodService;
import de.melverel.diagnostics.services.GodServiceReset;
import de.melverel.diagnostics.utils.io.PreferenceUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wtg.common.EngineImport;
import wtg.common.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class MastermindServiceModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BroadcastManager broadcasts;

    @Before
    public void setUp() throws Exception {
        Robolectric.buildService(GodService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        EngineLog.clear();
        broadcasts = BroadcastManager.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        GodServiceReset.reset(app);
    }

    @Test
    public void systemAndNetworkEventsReachTheEngine() throws Exception {
        // Platform actions go through the Application's sendBroadcast and app-internal ones
        // through BroadcastManager; both paths must reach the engine.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        app.sendBroadcast(new Intent(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        broadcasts.sendBroadcast("WIFI_NETWORK_STATE");
        broadcasts.sendBroadcast("WIFI_CONNECTED");
        broadcasts.sendBroadcast("VPN_CONNECTED");
        broadcasts.sendBroadcast("VPN_DISCONNECTED");
        broadcasts.sendBroadcast("de.melverel.diagnostics.ACTION_MOBILE_DATA_CHANGE");
        // One idle delivers every broadcast queued above.
        shadowOf(Looper.getMainLooper()).idle();

        // The loop checks only that each id is present, not their order. The message names the id
        // that failed.
        for (int id : new int[]{17, 25, 24, 14, 29, 28, 13, 15, 22, 23, 12, 1}) {
            assertTrue("event " + id, EngineLog.has("on_native_event", id));
        }
    }

    @Test
    public void foregroundAppScanResultsAndAppOpenStateReachTheEngine() throws Exception {
        // A minimal payload: the raw string must reach the engine unchanged, and its pkgid must be
        // stored under fg_app_id.
        String fgApp = "{\"pkgid\":\"com.example.mail\"}";
        broadcasts.sendBroadcast(new Intent("de.melverel.diagnostics.ACTION_FG_APP_CHANGE").putExtra("key_fg_app", fgApp));
        // Request id 7 must come back in on_result_available, which ties the scan result to its
        // request.
        broadcasts.sendBroadcast(new Intent("de.melverel.diagnostics.ACTION_SSID_RESULTS").putExtra("key_reqid", 7));
        broadcasts.sendBroadcast(new Intent("de.melverel.diagnostics.ACTION_APP_OPEN_STATE").putExtra("key_app_open_state", true));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(EngineLog.has("WTG_E_engine_event_with_str_data", 27, fgApp));
        assertEquals("com.example.mail", PreferenceUtils.getPrefs(app, "fg_app_id"));
        assertTrue(EngineLog.has("on_result_available", 7));
        // no location permission and the permission screen never shown: error 3
        JSONObject scan = new JSONObject(EngineImport.wifiScanResults);
        assertEquals(0, scan.getJSONArray("wifi_list").length());
        assertEquals(3, scan.getInt("error"));
        // The boolean extra is stored as the string "true" under appOpen.
        assertEquals("true", PreferenceUtils.getPrefs(app, "appOpen"));
    }

    @Test
    public void userIdLoginSkipsBadJsonAndThrottlesRepeats() throws Exception {
        // There are two outer subscription groups and A1 appears in both. The expected "A1,B2"
        // therefore shows repeats dropped and first-seen order kept.
        String login = "{\"userId\":\"u-1\",\"subscriptions\":[{\"subscriptions\":[{\"accountNumber\":\"A1\"},"
                + "{\"accountNumber\":\"B2\"}]},{\"subscriptions\":[{\"accountNumber\":\"A1\"}]}]}";
        // This response has a userId but no subscriptions. Parsing it fails, so no login attempt
        // may follow.
        broadcasts.sendBroadcast(userId("{\"userId\":\"u-1\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(EngineLog.called("attempt_interact_login"));

        // a failed parse does not hold back the next request, a repeat within 2 s is dropped
        broadcasts.sendBroadcast(userId(login));
        // It is sent back to back with the previous one, well inside the window.
        broadcasts.sendBroadcast(userId(login));
        shadowOf(Looper.getMainLooper()).idle();

        // Log lines are tab-separated with the function name first, so this prefix counts only
        // login attempts for u-1.
        long logins = EngineLog.lines().stream().filter(l -> l.startsWith("attempt_interact_login\tu-1\t")).count();
        assertEquals(1, logins);
        // Some logged call must end with the key user_account_ids and the value A1,B2.
        assertTrue(EngineLog.lines().stream().anyMatch(l -> l.endsWith("\tuser_account_ids\tA1,B2")));
    }

    /**
     * The response JSON travels in the HTTP-params extra of the user-id action.
     */
    private static Intent userId(String response) {
        return new Intent("de.melverel.diagnostics.ACTION_TDC_USERID").putExtra("extra_key_http_request_params", response);
    }
}

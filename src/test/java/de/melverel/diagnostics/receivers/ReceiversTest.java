/*
 * Robolectric tests of two manifest receivers. Each test sends system broadcasts through the
 * application and then idles the main looper so that delivery runs. One test listens on the app's
 * local BroadcastManager for the actions that a legacy receiver forwards for Wi-Fi state and
 * connectivity changes. The other sends Play Services geofence transitions and checks through
 * EngineLog which triggered ids reach the engine. EngineLog is cleared before each test and local
 * receivers are unregistered after it, so nothing leaks between tests.
 */
package de.melverel.diagnostics.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;


import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;

import de.melverel.diagnostics.BroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import wtg.common.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        EngineLog.clear();
    }

    @After
    public void tearDown() {
        BroadcastManager.getInstance(app).unregisterAllReceivers();
    }

    @Test
    public void legacyReceiverForwardsWifiStateConnectivityAndVpn() {
        final List<String> forwarded = new ArrayList<>();
        IntentFilter filter = new IntentFilter("WIFI_NETWORK_STATE");
        filter.addAction("VPN_CONNECTED");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Records forwarded actions in arrival order, and the assertion compares that order
        // exactly.
        BroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                forwarded.add(intent.getAction());
            }
        }, filter);

        // Two Wi-Fi state changes and two connectivity changes are queued before the looper runs,
        // so all four are delivered in a single idle.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLING));
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        app.sendBroadcast(connectivity(ConnectivityManager.TYPE_MOBILE_DUN, "MOBILE_DUN"));
        app.sendBroadcast(connectivity(ConnectivityManager.TYPE_WIFI, "WIFI"));
        // Delivery happens only when the main looper is idled; without this step the list would
        // stay empty.
        shadowOf(Looper.getMainLooper()).idle();

        String conn = ConnectivityManager.CONNECTIVITY_ACTION;
        // a connected Wi-Fi or mobile network is forwarded a second time
        assertEquals(Arrays.asList("WIFI_NETWORK_STATE", conn, "VPN_CONNECTED", conn, conn), forwarded);
    }

    private static Intent connectivity(int type, String typeName) {
        // Builds a connected NetworkInfo of the given type as the EXTRA_NETWORK_INFO payload.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        // the receiver reads the state from the info's text, which the shadow leaves empty
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        // The state fields are also written by reflection, so the info reports CONNECTED
        // regardless of what the shadow stored.
        ReflectionHelpers.setField(info, "mState", NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mDetailedState", NetworkInfo.DetailedState.CONNECTED);
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
    }

    @Test
    public void geofenceTransitionsSendTheTriggeredIds() throws Exception {
        // The DWELL with two ids and the EXIT with one id should each produce one engine event
        // carrying the ids as a JSON array. The ENTER carries gms_error_code and should produce
        // none.
        app.sendBroadcast(geofence(Geofence.GEOFENCE_TRANSITION_DWELL, "home", "work"));
        app.sendBroadcast(geofence(Geofence.GEOFENCE_TRANSITION_EXIT, "home"));
        app.sendBroadcast(geofence(Geofence.GEOFENCE_TRANSITION_ENTER, "shop").putExtra("gms_error_code", 1000));
        shadowOf(Looper.getMainLooper()).idle();

        // Event 32 is expected for the dwell and event 33 for the exit, each with the ids in the
        // order they were sent.
        assertTrue(EngineLog.has("WTG_E_engine_event_with_str_data", 32, "[\"home\",\"work\"]"));
        assertTrue(EngineLog.has("WTG_E_engine_event_with_str_data", 33, "[\"home\"]"));
        // Scans every log line, so the errored intent must not reach the engine in any form.
        assertFalse(EngineLog.lines().stream().anyMatch(l -> l.contains("shop")));
    }

    private Intent geofence(int transition, String... ids) {
        // The geofences travel in this extra as a list of serialized SafeParcelable bytes, one
        // entry per fence.
        ArrayList<byte[]> list = new ArrayList<>();
        for (String id : ids) {
            // The builder needs a region, an expiry and transition types, but only the request id
            // matters to the assertions.
            Geofence fence = new Geofence.Builder().setRequestId(id).setCircularRegion(52.5, 13.4, 100)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build();
            list.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) fence));
        }
        // Targets GeofenceBroadcastReceiver explicitly and puts the transition and fence list
        // under the location service's extra keys.
        return new Intent(app, GeofenceBroadcastReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list);
    }
}

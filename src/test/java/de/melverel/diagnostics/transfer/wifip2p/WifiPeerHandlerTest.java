/*
 * Feeds Wi-Fi Direct system broadcasts to the app after UnifiedMainActivity is created, and checks
 * through EngineLog which engine functions were called and with what arguments. The order matters:
 * reset the app, create the activity that registers the handler, clear the log, then send events.
 * The helper send delivers each event and idles the looper before the assertion. The helper lines
 * counts how many times one function was logged, which the last step uses to show that only a
 * single handler is active.
 */
package de.melverel.diagnostics.transfer.wifip2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.os.Parcelable;

import de.melverel.diagnosticsdemo.UnifiedMainActivity;
import de.melverel.diagnosticsdemo.UnifiedMainReset;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wtg.common.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class WifiPeerHandlerTest {
    /**
     * Broadcasts app-wide without a package, so any receiver that is registered dynamically gets
     * it. Idling the main looper runs it before send returns.
     */
    private static void send(String action, String extra, Parcelable value) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(extra, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first tab-separated field is the function name; adding "\t" keeps a name from matching
     * longer names that start with it.
     */
    private static long lines(String function) throws Exception {
        return EngineLog.lines().stream().filter(line -> line.startsWith(function + "\t")).count();
    }

    @Test
    public void wifiDirectEventsReachTheEngine() throws Exception {
        UnifiedMainReset.reset(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(UnifiedMainActivity.class).create();
        // Cleared after activity creation so that calls made during startup are not counted.
        EngineLog.clear();
        WifiP2pDevice self = new WifiP2pDevice();
        self.deviceAddress = "02:00:00:00:00:01";
        self.status = WifiP2pDevice.AVAILABLE;
        send(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION, WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, self);
        // AVAILABLE reaches the engine as "Available", followed by this device's MAC.
        assertTrue(EngineLog.has("WTG_E_wd_on_listen", "Available", "02:00:00:00:00:01"));

        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceName = "Tablet";
        peer.deviceAddress = "02:00:00:00:00:02";
        peer.status = WifiP2pDevice.INVITED;
        send(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION, WifiP2pManager.EXTRA_P2P_DEVICE_LIST,
                new WifiP2pDeviceList(new ArrayList<>(Collections.singletonList(peer))));
        // Yields "" when no discover line exists, so the assertion message below shows the actual
        // line, or nothing.
        String discovered = EngineLog.lines().stream().filter(l -> l.startsWith("WTG_E_wd_on_discover")).findFirst().orElse("");
        assertTrue(discovered, discovered.contains("{\"name\":\"Tablet\",\"mac\":\"02:00:00:00:00:02\",\"status\":\"Invited\"}"));

        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        send(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION, WifiP2pManager.EXTRA_WIFI_P2P_INFO, info);
        // The owner address becomes its dotted form; isGroupOwner is left at its default false,
        // matching the final argument.
        assertTrue(EngineLog.has("WTG_E_wd_on_connect", "127.0.0.1", false));
        // A fresh WifiP2pInfo has groupFormed false, which counts as a disconnect.
        send(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION, WifiP2pManager.EXTRA_WIFI_P2P_INFO, new WifiP2pInfo());
        assertTrue(EngineLog.called("WTG_E_wd_on_disconnect"));

        // A new activity cleans up the old handler, so each event still reaches the engine once.
        Robolectric.buildActivity(UnifiedMainActivity.class).create();
        // Cleared after the second activity; if the first handler were still registered, the
        // listen line would appear twice and the count would be 2.
        EngineLog.clear();
        send(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION, WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, self);
        assertEquals(1, lines("WTG_E_wd_on_listen"));
    }
}

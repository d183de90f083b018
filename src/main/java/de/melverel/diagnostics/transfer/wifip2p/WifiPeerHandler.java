/*
 * Listens for three system Wi-Fi Direct broadcasts through a receiver that the constructor
 * registers on the application context, and turns each one into a call on the activity. The
 * activity must implement WifiP2PCallbacks, or the constructor throws ClassCastException. A
 * this-device change gives the status text and MAC address, a peer change gives one JSON string
 * per peer, and a connection change gives either the group owner's address or a disconnect.
 * cleanup has to be called when the handler is done, because the application context outlives the
 * activity that the receiver calls into.
 */
package de.melverel.diagnostics.transfer.wifip2p;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import de.melverel.diagnosticsdemo.UnifiedMainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Follows Wi-Fi Direct through WifiP2pManager's broadcasts and hands this device's state, the
 * discovered peers, a formed group and its end to the activity's callbacks.
 */
public class WifiPeerHandler {
    /**
     * The callbacks run on the main thread, which is where the application context delivers these
     * broadcasts.
     */
    public interface WifiP2PCallbacks {
        void onSelfDeviceInfo(String status, String deviceMac);

        /** One JSON object a peer with its "name", "mac" and "status". */
        void onDiscoverInfo(String[] deviceInfo);

        void onConnectionInfo(String groupOwnerIp, boolean isGroupOwner);

        void onDisconnect();
    }

    private final WifiP2PCallbacks callbacks;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                // The status code becomes text through UnifiedMainActivity.getDeviceStatus, the
                // same conversion used for the peers below.
                callbacks.onSelfDeviceInfo(UnifiedMainActivity.getDeviceStatus(device.status), device.deviceAddress);
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                WifiP2pDeviceList peers = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
                ArrayList<String> deviceInfo = new ArrayList<String>();
                // Each broadcast carries the full current peer list, so onDiscoverInfo always gets
                // the whole set, and an empty list gives an empty array.
                for (WifiP2pDevice device : peers.getDeviceList()) {
                    try {
                        deviceInfo.add(new JSONObject().put("name", device.deviceName)
                                .put("mac", device.deviceAddress).put("status", UnifiedMainActivity.getDeviceStatus(device.status)).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.onDiscoverInfo(deviceInfo.toArray(new String[0]));
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                // A missing info extra and a group that is not formed both count as disconnected,
                // so onDisconnect can come without any earlier onConnectionInfo.
                if (info != null && info.groupFormed) {
                    // getHostAddress gives the owner's IP address in text form.
                    callbacks.onConnectionInfo(info.groupOwnerAddress.getHostAddress(), info.isGroupOwner);
                } else {
                    callbacks.onDisconnect();
                }
            }
        }
    };

    /**
     * @param activity the activity that takes the callbacks
     */
    public WifiPeerHandler(Activity activity) {
        callbacks = (WifiP2PCallbacks) activity;
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // Registered on the application context, so cleanup unregisters through that same context;
        // each new handler adds a registration of its own.
        activity.getApplicationContext().registerReceiver(receiver, filter);
    }

    /**
     * @usage: stops the broadcasts; the receiver was registered with the application context
     */
    public void cleanup(Context context) {
        // Unregistering a receiver that is not registered, for example by calling this twice,
        // throws IllegalArgumentException.
        context.getApplicationContext().unregisterReceiver(receiver);
    }
}

package de.melverel.diagnostics.utils.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import de.melverel.diagnostics.utils.io.Logger;

/**
 * Network state and Wi-Fi connections the way Android Q and later allow them.
 */
@TargetApi(Build.VERSION_CODES.Q)
public class NetworkManager {

    public enum NetworkState {
        STATE_CONNECTED_WIFI,
        STATE_CONNECTED_CELLULAR,
        STATE_CONNECTED_OTHER,
        STATE_DISCONNECTED
    }

    /** Used when the engine's context is not set (it may be null itself). */
    private final Context context;

    public NetworkManager(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    private ConnectivityManager getConnectivityManager() {
        Context ctx = wtg.Context.get() != null ? wtg.Context.get() : context;
        return (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** The active network's transport, or STATE_DISCONNECTED when there is none. */
    public NetworkState getNetworkState() {
        ConnectivityManager manager = getConnectivityManager();
        if (manager == null) {
            return NetworkState.STATE_DISCONNECTED;
        }
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        if (capabilities == null) {
            return NetworkState.STATE_DISCONNECTED;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return NetworkState.STATE_CONNECTED_WIFI;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NetworkState.STATE_CONNECTED_CELLULAR;
        }
        return NetworkState.STATE_CONNECTED_OTHER;
    }

    /**
     * Asks the system for the Wi-Fi network with this SSID (and BSSID, when given) and binds the
     * app to it once it is available.
     */
    public void connectWiFiNetwork(String ssid, String bssid) {
        final ConnectivityManager manager = getConnectivityManager();
        WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder().setSsid(ssid);
        if (bssid != null && !bssid.isEmpty()) {
            specifier.setBssid(MacAddress.fromString(bssid));
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(specifier.build())
                .build();
        manager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                manager.bindProcessToNetwork(network);
            }

            @Override
            public void onUnavailable() {
                Logger.warn("NetworkManager", "Wi-Fi network not available: " + ssid);
            }
        });
    }
}

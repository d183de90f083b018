package de.melverel.diagnostics.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;

import de.melverel.diagnostics.BroadcastManager;
import de.melverel.diagnostics.utils.io.Logger;

/**
 * NetworkChange Receiver for legacy SDKs.
 * It is NEEDED to listen all changes on the networks
 *
 */
public class InternetLegacyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            return;
        }

        if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // Only the settled DISABLED and ENABLED states are forwarded. Transitional states and
            // the -1 default for a missing extra are ignored.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);

            if (wifiState == WifiManager.WIFI_STATE_DISABLED ||
                    wifiState == WifiManager.WIFI_STATE_ENABLED) {
                BroadcastManager.getInstance(context).sendBroadcastBlocking("WIFI_NETWORK_STATE");
            }
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            BroadcastManager brdcManager = BroadcastManager.getInstance(context);
            // The raw connectivity intent is forwarded here unconditionally. Below, it is
            // forwarded a second time when a mobile or Wi-Fi network is connected.
            brdcManager.sendBroadcast(intent);

            boolean noConnectivity =
                    intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            NetworkInfo currentNetworkInfo =
                    intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // The compared type depends on the SDK: TYPE_MOBILE_DUN above Android P, TYPE_VPN up
            // to P.
            if (currentNetworkInfo.getType() ==
                    (Build.VERSION.SDK_INT > Build.VERSION_CODES.P ?
                            ConnectivityManager.TYPE_MOBILE_DUN : ConnectivityManager.TYPE_VPN)) {
                // Differentiate between normal cellular and VPN

                // Get the extra data included in the Intent
                if (intent == null) return;

                final Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // Each extra is stringified and scanned from "state". The text between
                    // "state:" and the first "/" is the connection state. For example, "state:
                    // CONNECTED/x" gives "CONNECTED". An extra lacking either is skipped.
                    for (final String key : bundle.keySet()) {
                        final StringBuilder stringBuilder = new StringBuilder();

                        stringBuilder.append(bundle.get(key));

                        int stateIndex = stringBuilder.indexOf("state");
                        if (stateIndex != -1) {
                            String datastateShort = stringBuilder.substring(stateIndex);

                            int strIndexStart = datastateShort.indexOf("state:");
                            int strIndexEnd = datastateShort.indexOf("/");
                            if (strIndexStart == -1 || strIndexEnd < strIndexStart) continue;

                            String sConnectionState =
                                    datastateShort.substring(strIndexStart, strIndexEnd)
                                            .replace("state:", "")
                                            .trim();

                            Logger.dbg("VPN ----- ACTION_VPN_CONNECTION_STATE_CHANGED ------- sConnectionState -  " + sConnectionState);

                            // DISCONNECTED must be tested first because that string also contains
                            // "CONNECTED".
                            if (sConnectionState.contains("DISCONNECTED")) {
                                brdcManager.sendBroadcast("VPN_DISCONNECTED");
                            } else if (sConnectionState.contains("CONNECTED")) {
                                brdcManager.sendBroadcast("VPN_CONNECTED");
                            }
                        }
                    }
                }
            }

            if (noConnectivity == false &&
                    (currentNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE ||
                            currentNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                brdcManager.sendBroadcast(intent);
            }
        }
    }

}

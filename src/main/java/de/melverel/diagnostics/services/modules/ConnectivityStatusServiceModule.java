/*
 * Turns network changes into app broadcasts. On a ping it re-registers a network callback on
 * Lollipop and later. It also compares the mobile-data state with the value saved in the
 * "mobileData" preferences and broadcasts ACTION_MOBILE_DATA_CHANGE when they differ. The callback
 * relays each availability or loss as a private intent carrying a "noConnectivity" extra, which
 * comes back through processAction; below Lollipop, the system CONNECTIVITY_ACTION plays that
 * role. processAction then broadcasts CONNECTIVITY_ON or CONNECTIVITY_OFF based on the extra, the
 * previous extra and an isOnline check.
 */
package de.melverel.diagnostics.services.modules;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import de.melverel.diagnostics.BroadcastManager;
import de.melverel.diagnostics.services.ServiceModule;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.network.NetworkUtils;

public class ConnectivityStatusServiceModule extends ServiceModule {
    /**
     * The last "noConnectivity" extra handled.
     */
    private boolean bPrevConnected = false;
    /**
     * On Lollipop and later, the first matching action only sets this flag, so it neither
     * broadcasts nor updates bPrevConnected.
     */
    private boolean bAfterInit = false;
    SharedPreferences prefs = mContext.getSharedPreferences("mobileData", Context.MODE_PRIVATE);

    public ConnectivityStatusServiceModule(Context context) {
        super(context);
    }

    @Override
    public void processAction(final String action, final Bundle extras) {
        if(action.equals("de.melverel.diagnostics.ACTION_PING")) {
            registerConnectivityActionLollipop();

            boolean mobile_data_enabled = NetworkUtils.isMobileDataEnabled(mContext);
            // Defaults to true, so with nothing stored, a device with mobile data on writes and
            // broadcasts nothing, while one with it off stores false and broadcasts.
            if(prefs.getBoolean("mobileData", true) != mobile_data_enabled) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("mobileData", mobile_data_enabled);
                editor.apply();

                BroadcastManager.getInstance(mContext).sendBroadcast("de.melverel.diagnostics.ACTION_MOBILE_DATA_CHANGE");
            }
        }

        boolean oldAndroid = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
        // && binds tighter than ||: the system action counts only below Lollipop, and the relayed
        // action only from Lollipop on.
        if(oldAndroid && TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)
                || !oldAndroid && TextUtils.equals(action, "de.melverel.CONNECTIVITY_ACTION_LOLLIPOP")) {
            if (extras != null & (bAfterInit | oldAndroid)) {
                boolean bCurrentConnected = extras.getBoolean("noConnectivity");
                boolean isOnline = NetworkUtils.isOnline(mContext);
                // Reads as (old and online) or (new and changed and online), so on newer versions
                // a repeat of the same extra sends nothing.
                if (oldAndroid & isOnline | !oldAndroid & bPrevConnected != bCurrentConnected & isOnline) {
                    BroadcastManager.getInstance(mContext).sendBroadcast("de.melverel.diagnostics.ACTION_CONNECTIVITY_ON");
                }
                else if (!isOnline & bPrevConnected != bCurrentConnected) {
                    BroadcastManager.getInstance(mContext).sendBroadcast("de.melverel.diagnostics.ACTION_CONNECTIVITY_OFF");
                }
                // Updated whenever extras are present past init, even if nothing was broadcast.
                bPrevConnected = bCurrentConnected;
            }
            bAfterInit = true;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            Intent intent = new Intent("de.melverel.CONNECTIVITY_ACTION_LOLLIPOP");
            intent.putExtra("noConnectivity",true);
            BroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        @Override
        public void onLost(Network network) {
            Intent intent = new Intent("de.melverel.CONNECTIVITY_ACTION_LOLLIPOP");
            intent.putExtra("noConnectivity",false);
            BroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    };

    /**
     * Unregistering before registering keeps a single registration across repeated pings; the
     * first unregister, before any registration, can throw and is only logged.
     */
    private void registerConnectivityActionLollipop() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                Logger.error(e, "Could not unregister network callback");
            }
        }
        NetworkRequest.Builder builder = new NetworkRequest.Builder();

        if(connectivityManager != null) {
            try {
                connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
            } catch (Exception e) {
                Logger.error("registerNetworkCallback error", e.getMessage());
                e.printStackTrace();
            }
        }
    }
}

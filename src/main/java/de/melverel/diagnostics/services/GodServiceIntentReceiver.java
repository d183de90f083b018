package de.melverel.diagnostics.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import de.melverel.diagnostics.utils.io.Logger;

public class GodServiceIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            Logger.warn(GodServiceIntentReceiver.class.getSimpleName(), "intent null");
            return;
        }

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            Logger.warn(GodServiceIntentReceiver.class.getSimpleName(), "action empty");
            return;
        }

        // Only the actions listed below get their extras passed to modules. Every other action,
        // including the ping, is still dispatched, but with null extras.
        Bundle extras = null;
        switch (action) {
            // Answers the sendPing issued at the end of GodService.startUp.
            case "de.melverel.diagnostics.ACTION_PING":
                Logger.dbg("Pong!");
                break;
            /*
             * Fall-through cases. These action items should pass their extra data along to the next classes.
             */
            case "de.melverel.diagnostics.ACTION_APP_OPEN_STATE":
            case "de.melverel.diagnostics.ACTION_PREFERENCES_CHANGED":
            case "de.melverel.diagnostics.ACTION_SCAN_SSID":
            case "de.melverel.diagnostics.ACTION_GET_FG_APP":
            case "de.melverel.diagnostics.ACTION_SSID_RESULTS":
            // The empty case labels fall through to the shared getExtras assignment.
            case "result_test":

            case "diag_device_movement":
            case "android.net.wifi.WIFI_STATE_CHANGED":
            case "de.melverel.diagnostics.ACTION_MASTERMIND_ASK_ROUTER_CREDENTIALS":
            case "de.melverel.diagnostics.ACTION_TDC_USERID":
            case "de.melverel.diagnostics.ACTION_MASTERMIND_WTG_TICK":
            case "de.melverel.diagnostics.ACTION_ENG_TO_UI":
            case "de.melverel.diagnostics.ACTION_FG_APP_CHANGE":
            case "de.melverel.diagnostics.ACTION_ADD_GEOFENCE":
            case "de.melverel.diagnostics.ACTION_REMOVE_GEOFENCE":

            case "de.melverel.CONNECTIVITY_ACTION_LOLLIPOP":
            case "android.net.conn.CONNECTIVITY_CHANGE":

                extras = intent.getExtras();
                break;
            default:
                // We don't care about actions/extras that dont have a case above
                break;
        }

        // Movement actions are left out of the debug log but are still dispatched.
        if (!action.equals("diag_device_movement")) {
            Logger.dbg("%%%%%%%% PROCESS ACTION: " + action);
        }
        GodService.processServiceModuleActions(action, extras);
    }

}

/*
 * Handles license status broadcasts and passes the outcome to the engine's interact interface.
 * Each of the two handled actions reads an integer error code from the intent; 0 means success,
 * and a missing extra ends processing. On success it shows a toast and stores "true" in
 * preferences; it also removes this app's active device admin. Any other code stores "false". The
 * first action falls through into the second, so its intent is also checked for the second code.
 */
package de.melverel.diagnosticsdemo.utils.security;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.io.PreferenceUtils;
import de.melverel.diagnosticsdemo.R;

import timber.log.Timber;

import wtg.common.EngineImport;

public class KnoxElmReceiver extends BroadcastReceiver {

    /**
     * Sentinel returned by getIntExtra when the extra is missing; in each branch it ends
     * processing with a return.
     */
    private static final int DEFAULT_ERROR_CODE = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Remote", "Knox license receiver");
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        switch (action) {
            case "com.samsung.android.knox.intent.action.LICENSE_STATUS":
                // Without the engine interface the outcome cannot be reported, so the whole
                // broadcast is skipped; break also prevents the fall-through below.
                if (EngineImport.interactInterface == null) {
                    Logger.error(KnoxElmReceiver.class.getSimpleName(),
                            "interactInterface == null");
                    break;
                }

                int statusErrorLegacy = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", DEFAULT_ERROR_CODE);
                // A return here, not a break, so a missing legacy code also skips the second
                // action's checks.
                if (statusErrorLegacy == DEFAULT_ERROR_CODE) {
                    return;
                }
                if (statusErrorLegacy == 0) {
                    Toast.makeText(context, context.getResources().getText(R.string.KNOX_ACTIVATION_SUCCESS), Toast.LENGTH_LONG).show();
                    EngineImport.interactInterface.knoxActivated(true);
                    PreferenceUtils.writeToPrefs(context, "KNOX_ACTIVATED", "true");

                    // Revoke the device admin rights.

                    ComponentName adminComponent = new ComponentName(context, DeviceAdmin.class);
                    DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    if (devicePolicyManager.isAdminActive(adminComponent)) {
                        devicePolicyManager.removeActiveAdmin(adminComponent);
                    }

                } else {
                    // Any non-zero code counts as failure, for example 301 reports false and
                    // stores "false".
                    EngineImport.interactInterface.knoxActivated(false);
                    PreferenceUtils.writeToPrefs(context, "KNOX_ACTIVATED", "false");
                }

                Logger.dbg("Got license activation result: %s",
                        intent.getStringExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS"));

                // fall through: also evaluate the KNOX license extras
            case "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS":
                if (EngineImport.interactInterface == null) {
                    Logger.error(KnoxElmReceiver.class.getSimpleName(),
                            "interactInterface == null");
                    break;
                }

                int statusErrorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", DEFAULT_ERROR_CODE);
                // When this code is missing the method returns, so the debug log below is skipped.
                if (statusErrorCode == DEFAULT_ERROR_CODE) {
                    return;
                } else {
                    if (statusErrorCode == 0) {
                        Toast.makeText(context, context.getResources().getText(R.string.KNOX_ACTIVATION_SUCCESS), Toast.LENGTH_LONG).show();
                        EngineImport.interactInterface.knoxActivated(true);
                        PreferenceUtils.writeToPrefs(context, "KNOX_ACTIVATED", "true");

                        // check current device admin status

                        ComponentName adminComponent = new ComponentName(context, DeviceAdmin.class);
                        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                        if (devicePolicyManager.isAdminActive(adminComponent)) {
                            devicePolicyManager.removeActiveAdmin(adminComponent);
                        }

                    } else {
                        EngineImport.interactInterface.knoxActivated(false);
                        PreferenceUtils.writeToPrefs(context, "KNOX_ACTIVATED", "false");
                    }
                }

                String statusString = intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
                // Logs the numeric code together with the status string, which may be null if the
                // extra is absent.
                Timber.d("Got KNOX license activation result: %s - %s", statusErrorCode, statusString);

                break;
        }

    }

}

package de.melverel.diagnostics.utils.network;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SIMUtils {

    /** True when a SIM card is in the device (its state is neither absent nor unknown). */
    public static boolean isSimDetected(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return false;
        }
        int state = manager.getSimState();
        return state != TelephonyManager.SIM_STATE_ABSENT && state != TelephonyManager.SIM_STATE_UNKNOWN;
    }
}

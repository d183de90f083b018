/*
 * Stand-in for the Samsung Knox library. Knox is not here: the device is never Knox-capable, and
 * every licence activation is refused, answered like the real licence manager with the
 * licence-status broadcast to this app, carrying a non-zero error code.
 */
package de.melverel.library.knox;

import android.content.Context;
import android.content.Intent;

public class KnoxImpl {

    public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.LICENSE_STATUS";
    public static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE";
    public static final String EXTRA_LICENSE_STATUS = "com.samsung.android.knox.intent.extra.LICENSE_STATUS";

    /** Error code of a refused activation: no licence service is available. */
    public static final int ERROR_LICENSE_SERVICE_UNAVAILABLE = 1;

    public static class Permissions {
        public static final String[] ALL = {
                "com.samsung.android.knox.permission.KNOX_REMOTE_CONTROL",
                "com.samsung.android.knox.permission.KNOX_SCREEN_CAPTURE",
                "com.samsung.android.knox.permission.KNOX_HW_CONTROL",
        };
    }

    public static boolean isKnoxSupported(Context context) {
        return false;
    }

    /** Asks for the licence; the answer always refuses it. */
    public static void activateLicense(Context context) {
        Intent intent = new Intent(ACTION_LICENSE_STATUS);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_LICENSE_ERROR_CODE, ERROR_LICENSE_SERVICE_UNAVAILABLE);
        intent.putExtra(EXTRA_LICENSE_STATUS, "fail");
        context.sendBroadcast(intent);
    }
}

/*
 * Stand-in for the input injection library, which injects key and pointer events into the device.
 * No device is here to take them: each event is only logged.
 */
package de.melverel.libs.injector;

import android.content.Context;

import timber.log.Timber;

public class NativeBridge {

    public NativeBridge(Context context) {
    }

    public void injectKeyEvent(boolean down, String upperUnicodeMsg) {
        Timber.d("injectKeyEvent(%s, %s) not injected: no device", down, upperUnicodeMsg);
    }

    public void injectPointerEvent(int relX, int relY, int pressure, int metaState) {
        Timber.d("injectPointerEvent(%s, %s, %s, %s) not injected: no device", relX, relY, pressure, metaState);
    }
}

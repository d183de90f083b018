package de.melverel.diagnostics.utils;

import android.content.Context;
import android.location.LocationManager;

/**
 * Location providers' state (they cost battery), read through the engine's context.
 */
public class BatteryUtils {

    public static boolean isGPSEnabled() {
        return isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetlocationEnabled() {
        return isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private static boolean isProviderEnabled(String provider) {
        LocationManager manager = (LocationManager) wtg.Context.get().getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(provider);
    }
}

package de.melverel.diagnostics.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import de.melverel.diagnostics.utils.io.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import wtg.common.EngineImport;

/**
 * The device's last known position, handed to the engine as the result of its request.
 */
public class LocationUtils {

    /**
     * Answers reqid with {"latitude","longitude","accuracy","altitude","time","provider"} from the
     * enabled providers' last fixes: with best accuracy the most accurate fix, otherwise the
     * newest. The answer is "" when there is no fix or no permission.
     */
    public void getLocation(int reqid, boolean best) {
        String result = "";
        try {
            LocationManager manager = (LocationManager) wtg.Context.get().getSystemService(Context.LOCATION_SERVICE);
            Location chosen = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location == null) {
                    continue;
                }
                if (chosen == null
                        || (best && location.getAccuracy() < chosen.getAccuracy())
                        || (!best && location.getTime() > chosen.getTime())) {
                    chosen = location;
                }
            }
            if (chosen != null) {
                result = new JSONObject()
                        .put("latitude", chosen.getLatitude())
                        .put("longitude", chosen.getLongitude())
                        .put("accuracy", chosen.getAccuracy())
                        .put("altitude", chosen.getAltitude())
                        .put("time", chosen.getTime())
                        .put("provider", chosen.getProvider())
                        .toString();
            }
        } catch (SecurityException | JSONException e) {
            Logger.error("getLocation", e.toString());
        }
        EngineImport.putResultAndNotify(reqid, result);
    }
}

package de.melverel.diagnostics.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import de.melverel.diagnostics.services.modules.MastermindServiceModule;

import java.util.List;

import org.json.JSONArray;

import wtg.common.EngineExport;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "geofencing";

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        // An errored event carries no usable transition and is dropped without logging.
        if (event.hasError()) {
            return;
        }

        int geofenceTransition = event.getGeofenceTransition();
        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {

            // Get the geofences that were triggered. A single event can trigger multiple geofences.
            List<Geofence> triggeredGeofences = event.getTriggeringGeofences();

            // Request ids go to the engine as a JSON array string. For example, two triggered
            // geofences "a" and "b" give ["a","b"].
            JSONArray networksToRequestIds = new JSONArray();
            for (Geofence geofence : triggeredGeofences) {
                networksToRequestIds.put(geofence.getRequestId());
            }

            // Pass the triggered request ids to the engine as string data
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                    geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {

                // DWELL is reported with the same GEOFENCE_ENTER code as an enter. The enum value
                // is narrowed to short for the engine call.
                short eventId = (short)MastermindServiceModule.NativeEventState.GEOFENCE_ENTER.intVal;

                EngineExport.WTG_E_engine_event_with_str_data(eventId, networksToRequestIds.toString());

                Log.i(TAG, "GEOFENCE_ENTER/DWELL network(s) - " + networksToRequestIds.toString());
            } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

                // An exit sends the same id array payload, but with the GEOFENCE_EXIT code.
                short eventId = (short)MastermindServiceModule.NativeEventState.GEOFENCE_EXIT.intVal;

                EngineExport.WTG_E_engine_event_with_str_data(eventId, networksToRequestIds.toString());

                Log.i(TAG, "GEOFENCE_EXIT network(s) - " + networksToRequestIds.toString());
            }
        }
    }

}

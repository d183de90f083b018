package de.melverel.diagnostics.utils.network;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One Wi-Fi network of a scan, as handed between the service and the engine.
 */
public class WifiInfoObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String ssid;
    private final String bssid;
    private final int level;
    private final int frequency;
    private final String capabilities;

    public WifiInfoObject(String ssid, String bssid, int level, int frequency, String capabilities) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.level = level;
        this.frequency = frequency;
        this.capabilities = capabilities;
    }

    public String toJSON() {
        try {
            return new JSONObject()
                    .put("ssid", ssid)
                    .put("bssid", bssid)
                    .put("level", level)
                    .put("frequency", frequency)
                    .put("capabilities", capabilities)
                    .toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}

/*
 * A service module that, on each ping action, logs the device-wide totals of bytes received and
 * sent from TrafficStats at debug level and ignores every other action.
 */
package de.melverel.diagnostics.services.modules;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Bundle;

import de.melverel.diagnostics.services.ServiceModule;
import de.melverel.diagnostics.utils.io.Logger;

/**
 * Reports the device's network usage (bytes received and sent since boot) on every ping.
 */
public class NetworkUsageServiceModule extends ServiceModule {

    public NetworkUsageServiceModule(final Context aContext, boolean ignorePrefs) {
        super(aContext, ignorePrefs);
    }

    @Override
    public void processAction(String aAction, Bundle extras) {
        if ("de.melverel.diagnostics.ACTION_PING".equals(aAction)) {
            // The totals cover all interfaces since boot; TrafficStats returns UNSUPPORTED (-1) on
            // devices that do not keep these statistics.
            Logger.dbg("Network usage rx: %s, tx: %s", TrafficStats.getTotalRxBytes(), TrafficStats.getTotalTxBytes());
        }
    }
}

/*
 * Robolectric test of how ConnectivityStatusServiceModule turns network callbacks into local
 * broadcasts. The test fakes an online Wi-Fi network and starts GodService. It then finds the
 * module's own NetworkCallback among the registered callbacks by class-name prefix and invokes it
 * directly. The ON, OFF and MOBILE actions are collected in order on the local BroadcastManager
 * and compared after each step.
 */
package de.melverel.diagnostics.services.modules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;


import de.melverel.diagnostics.BroadcastManager;
import de.melverel.diagnostics.services.GodService;
import de.melverel.diagnostics.services.GodServiceReset;
import de.melverel.diagnostics.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityStatusServiceModuleTest {
    private static final String ON = "de.melverel.diagnostics.ACTION_CONNECTIVITY_ON";
    private static final String OFF = "de.melverel.diagnostics.ACTION_CONNECTIVITY_OFF";
    private static final String MOBILE = "de.melverel.diagnostics.ACTION_MOBILE_DATA_CHANGE";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final ShadowConnectivityManager network = shadowOf(cm);

    @After
    public void tearDown() throws Exception {
        GodServiceReset.reset(app);
    }

    @Test
    public void networkChangesBecomeConnectivityOnOffAndMobileDataChange() {
        final List<String> sent = new ArrayList<>();
        IntentFilter filter = new IntentFilter(ON);
        filter.addAction(OFF);
        filter.addAction(MOBILE);
        BroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, filter);
        online(true);
        // the stored mobile-data state differs from the device's, so the ping reports a change
        app.getSharedPreferences("mobileData", Context.MODE_PRIVATE).edit()
                .putBoolean("mobileData", !NetworkUtils.isMobileDataEnabled(app)).commit();

        Robolectric.buildService(GodService.class).create();
        idle();
        ConnectivityManager.NetworkCallback callback = null;
        for (ConnectivityManager.NetworkCallback c : network.getNetworkCallbacks()) {
            // The prefix match catches the module's nested callback classes, whose names start
            // with the outer class name followed by $.
            if (c.getClass().getName().startsWith(ConnectivityStatusServiceModule.class.getName())) callback = c;
        }
        // This is the active network set by online(true), and it is handed to every callback call.
        Network net = cm.getActiveNetwork();

        callback.onAvailable(net);  // the first event after start only arms the module
        idle();
        // After arming, only the mobile-data change caused by the mismatched preference has been
        // sent.
        assertEquals(Arrays.asList(MOBILE), sent);

        // The second onAvailable sends ON, and going offline followed by onLost sends OFF, so the
        // list grows to three.
        callback.onAvailable(net);
        idle();
        // The active info is cleared before onLost, so the module sees no active network when it
        // handles the loss.
        online(false);
        callback.onLost(net);
        idle();
        assertEquals(Arrays.asList(MOBILE, ON, OFF), sent);
    }

    private void online(boolean connected) {
        // Offline is modelled only by a null active NetworkInfo, and the capabilities are left as
        // they were.
        if (!connected) {
            network.setActiveNetworkInfo(null);
            return;
        }
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Attaches capabilities with TRANSPORT_WIFI to the active network, so that capability
        // checks see it as Wi-Fi.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        network.setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    private static void idle() {
        // Runs all queued main-looper work, including broadcast delivery and tasks the module
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

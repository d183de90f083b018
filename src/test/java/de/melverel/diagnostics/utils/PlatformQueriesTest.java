/*
 * Checks that the utility queries the engine relies on answer from device state that Robolectric
 * shadows control. The areas covered are network state, Wi-Fi details, memory, location providers,
 * SIM state, device ids, day boundaries and coordinates. activeTransport swaps the active network
 * between tests steps. coordinates calls getCoordinates and waits for its asynchronous answer in
 * EngineImport.results. setUp points the engine context at the application and clears the log,
 * because both are shared across tests.
 */
package de.melverel.diagnostics.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import de.melverel.diagnostics.services.modules.MastermindServiceModule;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.network.NetworkWifiUtils;

import java.net.InetAddress;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import wtg.common.EngineImport;
import wtg.common.EngineLog;

/** The platform queries the engine makes answer from the device's state. */
@RunWith(RobolectricTestRunner.class)
public class PlatformQueriesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        wtg.Context.set(app);
        EngineLog.clear();
    }

    /**
     * Null removes the active network altogether. Any other value attaches capabilities with that
     * single transport to whatever network is currently active.
     */
    private void activeTransport(Integer transport) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (transport == null) {
            shadowOf(cm).setActiveNetworkInfo(null);
            return;
        }
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test
    public void networkStateFollowsTheActiveNetwork() {
        // Before any change, the active network is mobile, so Wi-Fi is neither connected nor
        // connecting.
        assertFalse("mobile data only", NetworkUtils.isWifiConnectedOrConnecting(app));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi NetworkInfo in CONNECTING state is enough for connected-or-connecting.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(NetworkUtils.isWifiConnectedOrConnecting(app));

        activeTransport(NetworkCapabilities.TRANSPORT_WIFI);
        assertTrue(NetworkUtils.isWifiConnected(app));
        assertFalse(NetworkUtils.isMobileDataConnected(app));
        assertTrue(NetworkUtils.isOnline(app));

        activeTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        assertFalse(NetworkUtils.isWifiConnected(app));
        assertTrue(NetworkUtils.isMobileDataConnected(app));

        activeTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        assertTrue("other transports are online too", NetworkUtils.isOnline(app));
        // Ethernet counts as online but as neither Wi-Fi nor mobile.
        assertFalse(NetworkUtils.isWifiConnected(app) || NetworkUtils.isMobileDataConnected(app));

        activeTransport(null);
        assertFalse(NetworkUtils.isOnline(app));
    }

    @Test
    public void wifiDetailsComeFromTheConnection() throws Exception {
        activeTransport(NetworkCapabilities.TRANSPORT_WIFI);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is set quoted, as the platform reports it; the expected value has the quotes
        // stripped.
        shadowOf(info).setSSID("\"home\"");
        shadowOf(info).setBSSID("aa:bb:cc:00:11:22");
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.0.5"));
        shadowOf(info).setRssi(-61);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo holds the first octet in the low byte, so this gateway reads as 192.168.0.1.
        // The mask has 20 set bits, which matches the expected CIDR of 20.
        dhcp.gateway = 0x0100A8C0;
        dhcp.netmask = 0x00F0FFFF;
        shadowOf(wifi).setDhcpInfo(dhcp);

        JSONObject details = new JSONObject(NetworkUtils.getWifiInfo(app));
        assertEquals("home", details.getString("ssid"));
        assertEquals("aa:bb:cc:00:11:22", details.getString("bssid"));
        assertEquals("192.168.0.5", details.getString("ip"));
        assertEquals(-61, details.getInt("rssi"));
        assertEquals("aa:bb:cc:00:11:22", NetworkUtils.getCurrentBSSID(app));
        assertEquals("192.168.0.1", NetworkUtils.getWifiRouterIP(app));
        assertEquals(20, NetworkWifiUtils.getCidr(app));
        assertEquals(-61, NetworkWifiUtils.getWifiSignalStrengthIndBm(app));
    }

    @Test
    public void deviceFiguresComeFromTheSystem() {
        String stat = OSUtils.readSystemStat(OSUtils.readcpuCount());
        // The aggregate line starts with "cpu " followed by a space, unlike the per-core "cpu0"
        // lines.
        assertTrue("aggregate line of /proc/stat: " + stat, stat.startsWith("cpu "));

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4L << 30 is 4,294,967,296 bytes (4 GiB); the available amount is 1 GiB.
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(4L << 30, MemoryUtils.getTotalRAMBytes());
        assertEquals(1L << 30, MemoryUtils.getAvailableRAMBytes());

        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertFalse(BatteryUtils.isGPSEnabled());
        assertTrue(BatteryUtils.isNetlocationEnabled());

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(de.melverel.diagnostics.utils.network.SIMUtils.isSimDetected(app));
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        assertTrue(de.melverel.diagnostics.utils.network.SIMUtils.isSimDetected(app));

        // ANDROID_ID doubles as the device name and as the IMEI answer when the phone-state
        // permission is refused.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", OSUtils.getDeviceName(app));
        shadowOf(phone).setReadPhoneStatePermission(false);
        assertEquals("device id refused, ANDROID_ID", "a1b2c3", OSUtils.getIMEI(app));
    }

    @Test
    public void todayStartsAtMidnightInTheAfternoon() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // an offset that makes the local time now about 14:00
            TimeZone.setDefault(new SimpleTimeZone((int) (14 * 3600000L - System.currentTimeMillis() % 86400000L), "pm"));
            Calendar day = Calendar.getInstance();
            day.setTime(OSUtils.getTodayPlus(Calendar.DATE, 1));
            // The day boundary must be midnight of tomorrow, not 24 hours from now.
            assertEquals(0, day.get(Calendar.HOUR_OF_DAY));
        } finally {
            // The default zone is global JVM state, so it is restored even when the assertion
            // fails.
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Longitude is fixed at 13.4; only provider, latitude, accuracy and time vary between fixes.
     */
    private Location fix(String provider, double lat, float accuracy, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(13.4);
        l.setAccuracy(accuracy);
        l.setTime(time);
        return l;
    }

    private JSONObject coordinates(int reqid, boolean best) throws Exception {
        // An earlier result under this id would end the wait at once, so it is removed first.
        EngineImport.results.remove(reqid);
        MastermindServiceModule.getCoordinates(reqid, best);
        // Waits up to 100 × 50 ms without idling the looper, so the answer must arrive off the
        // main looper. An empty string result means no fix and becomes null.
        for (int i = 0; i < 100 && !EngineImport.results.containsKey(reqid); i++) {
            Thread.sleep(50);
        }
        assertTrue(EngineLog.has("on_result_available", reqid));
        String result = (String) EngineImport.results.get(reqid);
        return result.isEmpty() ? null : new JSONObject(result);
    }

    @Test
    public void coordinatesGoToTheEngine() throws Exception {
        // Without location permissions the engine is answered with an empty string.
        assertEquals("no permission, no fix", null, coordinates(31, true));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        long now = System.currentTimeMillis();
        // GPS is more accurate (5 m) but a minute older; network is less accurate (40 m) and
        // newer.
        shadowOf(location).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 52.5, 5, now - 60000));
        shadowOf(location).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix("network", 48.1, 40, now));

        // best=true picks the smaller accuracy, the GPS fix at 52.5; best=false picks the newest,
        // the network fix at 48.1.
        assertEquals("most accurate", 52.5, coordinates(32, true).getDouble("latitude"), 1e-9);
        JSONObject newest = coordinates(33, false);
        assertEquals("newest", 48.1, newest.getDouble("latitude"), 1e-9);
        assertEquals(13.4, newest.getDouble("longitude"), 1e-9);
        assertEquals("network", newest.getString("provider"));
    }
}

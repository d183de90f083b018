/*
 * Robolectric tests of NetworkingNative. The tests put DHCP and connection data into the shadowed
 * WifiManager and then check, through EngineLog, which engine calls the WLAN lookup makes and with
 * what arguments. A further test covers the case with no WLAN address, where nothing is created. A
 * ping to the loopback address checks the hop and the time it reports.
 */
package wtg.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkingNativeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        wtg.Context.set(app);
        EngineLog.clear();
    }

    @Test
    public void wlanInfoGoesToTheEngine() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo stores the address with its first octet in the lowest byte: C0, A8, 00 and 05
        // give 192.168.0.5.
        dhcp.ipAddress = 0x0500A8C0;   // 192.168.0.5
        // Read lowest byte first, the mask is FF.FF.F0.00: 8+8+4 set bits give the prefix length
        // 20 that is expected at the Create call.
        dhcp.netmask = 0x00F0FFFF;     // 255.255.240.0
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Given in upper case, but expected in lower case below, so the lookup must convert the
        // BSSID.
        shadowOf(info).setBSSID("AA:BB:CC:00:11:22");
        shadowOf(info).setMacAddress("02:00:00:00:00:07");
        shadowOf(wifi).setConnectionInfo(info);

        NativeHandle.NetworkInterfaceInfo handle = NetworkingNative.Networking_GetWLANInterfaceInfo();

        // The setters must log the handle as its pointer in lowercase hex without a prefix, which
        // is the form built here.
        String pointer = Long.toHexString(handle.pointer);
        assertTrue(EngineLog.has("Networking_NetworkInfo_Create", "192.168.0.5", 20));
        assertTrue(EngineLog.has("Networking_NetworkInfo_SetBSSID", pointer, "aa:bb:cc:00:11:22"));
        assertTrue(EngineLog.has("Networking_NetworkInfo_SetMACAddress", pointer, "02:00:00:00:00:07"));
    }

    @Test
    public void noWlanGivesAnEmptyHandle() throws Exception {
        // An empty DhcpInfo has address 0. That counts as no WLAN: the lookup returns a default
        // handle, compared by its text, and never calls Create.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        assertEquals(new NativeHandle.NetworkInterfaceInfo().toString(),
                NetworkingNative.Networking_GetWLANInterfaceInfo().toString());
        assertFalse(EngineLog.called("Networking_NetworkInfo_Create"));
    }

    @Test
    public void pingAnswersWithTheHopAndItsTime() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // The loopback address answers the ping itself. The time is checked as seconds: it must be
        // at least 0 and under 2.
        Pair<InetAddress, Float> answer = NetworkingNative.Networking_UnicastPing(loopback, 2000, 0);
        assertEquals(loopback, answer.first);
        assertTrue("seconds: " + answer.second, answer.second >= 0 && answer.second < 2);
    }
}

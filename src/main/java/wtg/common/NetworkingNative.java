/*
 * Gathers network data from Java APIs for the native side. One method runs a NetBench trace route
 * and returns the first reply as an address and a time. The other reads WLAN DHCP and connection
 * data through the Android context stored in wtg.Context. It passes that data to NetworkingCpp
 * natives to build a NetworkInterfaceInfo handle, and returns an empty handle on any failure.
 */
package wtg.common;

import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import de.melverel.diagnostics.utils.network.NetBench;
import de.melverel.diagnostics.utils.network.NetworkWifiUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import wtg.Context;

public class NetworkingNative
{
    static Pair<InetAddress, Float> Networking_UnicastPing(InetAddress host, float timeout_milliseconds, int ttl)
    {
        // A time of -1 means no reply. It stays in place whenever the trace route gives nothing
        // usable.
        Pair<InetAddress, Float> result = new Pair<InetAddress, Float>(null, -1.0f);

        try {
            // Unreachable address.
            result.first = InetAddress.getByAddress(new byte[]{0, 0, 0, 0});

            // A TTL of 0 means the maximum hop count.
            if (ttl == 0) {
                ttl = 255;
            }

            // Use trace route implementation to obtain first hop.
            String trace_router = NetBench.newTraceRoute(host.getHostAddress(), timeout_milliseconds, ttl);
            if (trace_router != null) {
                String[] components = trace_router.split(",", 3);
                if (components.length >= 2) {
                    result.first = InetAddress.getByName(components[1]);
                    result.second = Float.parseFloat(components[0]) / 1000;
                }
            }
        } catch (UnknownHostException e) {}

        return result;
    }

    /**
     * Tries to obtain information about the currently existing
     * or active WLAN connection.
     * @return The interface information, or an empty handle if none could be obtained.
     */
    static NativeHandle.NetworkInterfaceInfo Networking_GetWLANInterfaceInfo()
    {
        try {
            // If wtg.Context was never set, this throws NullPointerException, which the catch
            // below turns into an empty handle.
            WifiManager manager = (WifiManager) Context.get().getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
            if (manager != null) {
                DhcpInfo dhcp = manager.getDhcpInfo();
                // An ipAddress of 0 means no address is assigned, and no handle is built.
                if (dhcp != null && dhcp.ipAddress != 0) {
                    byte[] ip = new byte[4];
                    // DhcpInfo keeps the first octet in the low byte, so the bytes are reversed.
                    // For example, 0x0100A8C0 becomes 192.168.0.1.
                    ip[3] = (byte) ((dhcp.ipAddress >> 24) & 0xFF);
                    ip[2] = (byte) ((dhcp.ipAddress >> 16) & 0xFF);
                    ip[1] = (byte) ((dhcp.ipAddress >> 8) & 0xFF);
                    ip[0] = (byte) (dhcp.ipAddress & 0xFF);

                    // Both branches below overwrite this value.
                    short subnet_prefix = 32;

                    if (dhcp.netmask != 0) {
                        // Prefix length is the number of set bits.
                        subnet_prefix = (short) Integer.bitCount(dhcp.netmask);
                    } else {
                        subnet_prefix = NetworkWifiUtils.getPrefixLength(manager);
                    }

                    NativeHandle.NetworkInterfaceInfo result = NetworkingCpp.Networking_NetworkInfo_Create(InetAddress.getByAddress(ip), subnet_prefix);
                    WifiInfo connection = manager.getConnectionInfo();
                    // BSSID and MAC are set only when reported, so a returned handle may carry
                    // neither.
                    if (connection != null) {
                        String temp;

                        temp = connection.getBSSID();
                        if (temp != null) {
                            NetworkingCpp.Networking_NetworkInfo_SetBSSID(result, NetworkingCpp.Networking_CreateMACAddress(temp));
                        }

                        temp = connection.getMacAddress();
                        if (temp != null) {
                            NetworkingCpp.Networking_NetworkInfo_SetMACAddress(result, NetworkingCpp.Networking_CreateMACAddress(temp));
                        }
                    }

                    return result;
                }
            }
        }
        catch (Exception e) {}

        // Its pointer is 0, which native code can check to see that no WLAN data was found.
        return new NativeHandle.NetworkInterfaceInfo();
    }
}

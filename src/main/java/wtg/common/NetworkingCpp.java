/*
 * Declares native helpers that create a NetworkInterfaceInfo handle from an address and prefix
 * length, parse a MAC string into bytes, and set BSSID or MAC bytes on a handle.
 */
package wtg.common;

import java.net.InetAddress;

public class NetworkingCpp
{
    public static native byte[] Networking_CreateMACAddress(String mac_address);
    public static native NativeHandle.NetworkInterfaceInfo Networking_NetworkInfo_Create(InetAddress ip_address, short subnet_length);
    public static native void Networking_NetworkInfo_SetBSSID(NativeHandle.NetworkInterfaceInfo handle, byte[] mac_address);
    public static native void Networking_NetworkInfo_SetMACAddress(NativeHandle.NetworkInterfaceInfo handle, byte[] mac_address);

    static {
        NativeUtils.loadLibrary("wtg-common");
    }
}

/*
 * Converts IPv4 addresses between three forms: the low-byte-first ints used by WifiManager and
 * DhcpInfo, high-byte-first unsigned longs, and dotted strings. It also derives the Wi-Fi prefix
 * length, netmask and CIDR, reads the Wi-Fi MAC, RSSI, link speed and per-UID TCP counters, and
 * maps frequencies and ScanResult width codes to channels and MHz. It relies on NetworkUtils for
 * the Wi-Fi IP, the connection state and the SSID, and keeps no state between calls.
 */
package de.melverel.diagnostics.utils.network;

import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;

import wtg.Context;

public class NetworkWifiUtils {

    public final static ExecutorService executor = null;

    private static String intToIp(int i) {
        return  (i & 0xFF) + "." +
                ((i >> 8 ) & 0xFF) + "." + ((i >> 16 ) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    /**
     * Builds the four address bytes in the same low-byte-first order as intToIp.
     */
    public static InetAddress intToInetAddress(int hostAddress) {
        byte[] addressBytes = { (byte)(0xff & hostAddress),
                (byte)(0xff & (hostAddress >> 8)),
                (byte)(0xff & (hostAddress >> 16)),
                (byte)(0xff & (hostAddress >> 24)) };

        try {
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * First looks for an interface address equal to getWifiIp and returns its prefix length.
     * Otherwise it resolves the interface holding the DHCP IP and returns the prefix of that
     * interface's first address. The default is 32 when nothing matches.
     */
    public static short getPrefixLength(WifiManager wifiManager)
    {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (InterfaceAddress interfaceAddress : intf.getInterfaceAddresses()) {
                    // A null getWifiIp throws NullPointerException here; it is caught below, and
                    // the DHCP path is tried next.
                    if (NetworkUtils.getWifiIp(Context.get()).equals(interfaceAddress.getAddress().getHostAddress())) {
                        return interfaceAddress.getNetworkPrefixLength();
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        try {
            InetAddress inetAddress = intToInetAddress(dhcpInfo.ipAddress);
            if(inetAddress == null)
                return 32;
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(inetAddress);
            if(networkInterface == null)
                return 32;
            List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
            for (InterfaceAddress interfaceAddress : interfaceAddresses) {
                // The check applies to the whole interface, so a loopback interface skips every
                // address and the method ends with 32.
                if (networkInterface.isLoopback())
                    continue;
                return interfaceAddress.getNetworkPrefixLength();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 32;
    }

    /**
     * Formats the DHCP gateway low byte first, as intToIp does.
     */
    public static String getWifiGateWay(android.content.Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        return intToIp(wifiManager.getDhcpInfo().gateway);
    }

    public static String getWiFiNetMask(android.content.Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        int netmask = wifiManager.getDhcpInfo().netmask;
        return getIpFromIntSigned(netmask);
    }

    public static String getIpFromIntSigned(int ip) {

        String netmask = "";
        for (int k = 0; k < 4; k++) {

            // Shifts by 0, 8, 16 and 24, so the lowest byte becomes the first octet.
            netmask += ((ip >> k * 8) & 0xFF) + ".";
        }

        // Drops the trailing dot left by the loop.
        netmask = netmask.substring(0, netmask.length() - 1);
        return netmask;
    }


    public static int getCidr(android.content.Context context)
    {
        String netmask=getWiFiNetMask(context);
        int cidr=0;
        if(!netmask.equals("255.255.255.255"))//netmask 255.255.255.255 is treated as invalid and gives 0
            cidr= IpToCidr(netmask);
        else
            Log.d("getCidr", "netmask is " + netmask);
        return cidr;
    }

    public static String getIpFromLongUnsigned(long ip) {

        String ipu = "";
        for (int k = 3; k > -1; k--) {
            ipu += ((ip >> k * 8) & 0xFF) + ".";
        }

        ipu = ipu.substring(0, ipu.length() - 1);
        return ipu;
    }

    public static long getUnsignedLongFromIp(String ip) {

        String[] ips = ip.split("\\.");
        return Integer.parseInt(ips[0]) * 16777216L + Integer.parseInt(ips[1]) * 65536L
                + Integer.parseInt(ips[2]) * 256L + Integer.parseInt(ips[3]);
    }

    //Converts a netmask in the format of 255.255.240.0 to a short cidr prefix length (example: 20)
    public static int IpToCidr(String netmask)
    {
        String[] netmaskDigits=netmask.split("\\.");
        int cidr=0;
        for(String digit:netmaskDigits)//for every .XXX in the string
        {
            cidr+=Integer.bitCount((int)Double.parseDouble(digit) & 0xFF);//count the set bits of the octet
        }
        return cidr;
    }
    /**
     * Looks only at the wlan0 interface. It returns "" if that interface has no hardware address,
     * and the fixed fallback string if there is no wlan0 or any exception occurs.
     */
    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;//only interested in WiFi MAC address

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }
                StringBuilder macAddress = new StringBuilder();
                for (byte b : macBytes) {
                    // A Byte formatted with %X prints as unsigned, so the byte -1 becomes "FF".
                    macAddress.append(String.format("%02X:", b));
                }

                if (macAddress.length() > 0) {
                    macAddress.deleteCharAt(macAddress.length() - 1);
                }
                return macAddress.toString();
            }
        } catch (Exception ex) {
        }
        return "02:00:00:00:00:00";
    }

    /**
     * Returns the RSSI in dBm while Wi-Fi is connected, and -1 otherwise.
     */
    public static int getWifiSignalStrengthIndBm(android.content.Context context){
        if(NetworkUtils.isWifiConnected(context))
        {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
            return wifiManager.getConnectionInfo().getRssi();
        }
        return -1;
     }

    public static long getWifiBandwidth(android.content.Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        // WifiInfo reports the link speed in Mbps, and the int is widened to long.
        return wifiManager.getConnectionInfo().getLinkSpeed();
    }


    /**
     * try-with-resources closes the Scanner. InputMismatchException from non-numeric content is a
     * NoSuchElementException, so it also gives 0.
     */
    private static long readFileLong(File proc_file) {
        try (Scanner s = new Scanner(proc_file)) {
            return s.nextLong();
        } catch (FileNotFoundException | NoSuchElementException | IllegalStateException fe) {
            // unreadable value, fall back to 0
            return 0;
        }
    }

    public static long getTcpSnd(int uid) {
        // Reads the per-UID TCP sent counter; a missing file gives 0.
        return readFileLong(new File("/proc/uid_stat/" + uid + "/tcp_snd"));
    }

    public static long getTcpRcv(int uid) {
        // Reads the per-UID TCP received counter, with the same 0 fallback.
        return readFileLong(new File("/proc/uid_stat/" + uid + "/tcp_rcv"));
    }


    public static boolean isConnected(android.content.Context context, String ssid) {
        // Strips the double quotes from the current SSID, then compares it case-sensitively with
        // ssid.
        String current_ssid = NetworkUtils.getCurrentSSID(context).replaceAll("\"", "");
        return current_ssid.equals(ssid);
    }

    /**
     * 2.4 GHz counts from channel 1 at 2412 and 5 GHz from channel 34 at 5170, in 5 MHz steps:
     * 2437 gives 6 and 5180 gives 36. 2484 is channel 14, off that grid. Anything outside both
     * ranges gives -1.
     */
    public static int convertFrequencyToChannel(int freq)
    {
        int channelNumber = -1;
        if (freq >= 2412 && freq < 2484) {
            // Integer division rounds down any frequency between grid points: 2414 gives 0 / 5 + 1
            // = 1.
            channelNumber = (freq - 2412) / 5 + 1;
        } else if (freq == 2484) {
            channelNumber = 14;
        } else if (freq >= 5170 && freq <= 5825) {
            channelNumber = (freq - 5170) / 5 + 34;
        } else {
            channelNumber = -1;
        }
        return channelNumber;
    }

    /**
     * Maps a ScanResult width code to MHz. The 80+80 code counts as 160, and any other code gives
     * 0.
     */
    public static int convertToChannelBandWidth(int channelBandwidthCode){
        int channelBandwidth = 0;
        switch (channelBandwidthCode){
            case ScanResult.CHANNEL_WIDTH_20MHZ:
                channelBandwidth = 20;
                break;
            case ScanResult.CHANNEL_WIDTH_40MHZ:
                channelBandwidth = 40;
                break;
            case ScanResult.CHANNEL_WIDTH_80MHZ:
                channelBandwidth = 80;
                break;
            case ScanResult.CHANNEL_WIDTH_160MHZ:
            case ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ:
                channelBandwidth = 160;
                break;
        }
        return channelBandwidth;
    }


}

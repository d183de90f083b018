/*
 * Reports the device's connectivity state and Wi-Fi details, and changes some of them, using
 * Android's ConnectivityManager, WifiManager, PowerManager, system settings, network interfaces
 * and the output of the `ip route` shell command. Many methods pick their path by SDK level. Above
 * P, the connection checks and Wi-Fi connecting use the shared static networkManager; below Q they
 * use the older NetworkInfo and WifiConfiguration calls. Some platform methods are reached by
 * reflection, and failures fall back to another source or to a fixed default. Several checks build
 * on each other: getWifiIp feeds isWifiConnected, which feeds getWifiConfiguration and then the
 * encryption queries.
 */
package de.melverel.diagnostics.utils.network;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;

import de.melverel.diagnostics.utils.io.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

import wtg.Context;

/**
 * Has no instance state; every member is static, and the only shared field is networkManager.
 */
@SuppressWarnings("unchecked")
public class NetworkUtils {

    /**
     * Security levels that getSecurity derives from a WifiConfiguration and that getWifiEncType
     * returns.
     */
    private static final int SECURITY_NONE = 0;
    private static final int SECURITY_WEP = 1;
    private static final int SECURITY_PSK = 2;
    private static final int SECURITY_EAP = 3;
    /**
     * Built when the class is first used, so Context.get() must already be usable by then. It is
     * null below Q. Every read is guarded by SDK > P or SDK >= Q, which are the same levels
     * because Q directly follows P.
     */
    private static NetworkManager networkManager = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ?
            null : new NetworkManager(Context.get());

    /**
     * Maps a capability name to whether this SDK level supports it; a name not listed returns
     * false. For example, "connect_wifi" is true below Q and false from Q up. A null name throws
     * NullPointerException from the string switch.
     */
    public static boolean haveCapability(String name) {

        switch (name)
        {
            case "open_wifi_settings":
            case "location_info":
            case "running_apps":
            case "arp_hwaddr":
            case "geofencing":
                return true;

            case "turn_on_wifi":
            case "connect_wifi":
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;

            case "is_power_saver_mode":
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

            case "foreground_service":
                // Above N_MR1 means O and later.
                return Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1;
        }

        return false;

    }

    /**
     * Opens a settings screen for mobile data: the data-roaming screen below Lollipop, otherwise
     * an explicit activity inside the Settings app. If either launch throws, the wireless settings
     * screen is opened instead.
     */
    public static void toggleMobileDataConnection(Activity activity){
        try
        {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                activity.startActivityForResult(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS), 0);
            else
            {
                final Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
                activity.startActivityForResult(intent, 0);
            }
        }
        catch (Exception e){
            // A null activity makes the first launch throw NullPointerException inside the try, so
            // this check ends the call quietly instead of throwing again.
            if(activity == null) return;
            activity.startActivityForResult(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), 0);
        }
    }


    /**
     * Collects the names of all interfaces that are up and returns true if tun0 or ppp0 is among
     * them. If enumeration fails partway, only the names gathered so far are checked.
     */
    public static boolean isVPNConnected()
    {
        List<String> networks = new ArrayList<>();
        try
        {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                if (networkInterface.isUp()) networks.add(networkInterface.getName());
            }
        }
        catch (Exception ex)
        {
            Logger.dbg("isVPNConnected Network List didn't received");
        }

        return (networks.contains("tun0") || networks.contains("ppp0"));
    }


    /**
     * Returns null when no WifiManager is available; otherwise it returns whatever the manager
     * returns.
     */
    public static List<WifiConfiguration> getConfiguredNetworks(android.content.Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        if (wifiManager == null)
            return null;
        return wifiManager.getConfiguredNetworks();
    }

    /**
     * Only callable from Lollipop, the same level haveCapability reports for
     * "is_power_saver_mode". Returns false when no PowerManager is available.
     */
    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    public static boolean isPowerSaveMode(android.content.Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(android.content.Context.POWER_SERVICE);
        if (powerManager == null)
            return false;

        return powerManager.isPowerSaveMode();
    }

    /**
     * Below N there is no restrict-background status, so the result is false. Only the ENABLED
     * status counts; a whitelisted app or a disabled saver both give false.
     */
    public static boolean isDataSaverMode(android.content.Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;

        return connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    /**
     * A missing setting reads as the default 0, so only a stored value of 1 gives true.
     */
    public static boolean isAirplaneModeOn() {
        return Settings.System.getInt(Context.get().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }

    /**
     * The result is true only when the active network itself is cellular. Below Q, a Wi-Fi active
     * network gives false even if cellular is also up, and connecting counts as well as connected.
     */
    public static boolean isMobileDataConnected(android.content.Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
            return networkManager.getNetworkState() == NetworkManager.NetworkState.STATE_CONNECTED_CELLULAR;

        ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE));
        if (connectivityManager == null)
            return false;

        NetworkInfo mobileInfo = connectivityManager.getActiveNetworkInfo();
        return (mobileInfo != null && mobileInfo.isConnectedOrConnecting() && mobileInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    public static String getMCC() {
        // The code comes from the resource configuration and is returned without padding.
        return (Context.get().getResources().getConfiguration().mcc + "");
    }

    /**
     * Pads a one-digit MNC to two digits: mnc 1 gives "01", and 410 stays "410".
     */
    public static String getMNC() {
        String tmp = (Context.get().getResources().getConfiguration().mnc + "");
        return (tmp.length() < 2) ? "0" + Context.get().getResources().getConfiguration().mnc + "" : tmp;
    }

    /**
     * Returns "" only when there is no WifiManager; otherwise it returns the connection's BSSID as
     * reported.
     */
    public static String getCurrentBSSID(android.content.Context context){
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        if (wifiManager == null) return "";
        return wifiManager.getConnectionInfo().getBSSID();
    }

    @SuppressLint("LogNotTimber")
    public static boolean isOnline(android.content.Context context) {
        // Above P, any state other than disconnected (Wi-Fi or cellular) counts as online, and the
        // result is logged at error level.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            final boolean isConnected = networkManager.getNetworkState() != NetworkManager.NetworkState.STATE_DISCONNECTED;
            Log.e("NetworkUtils", "isOnline - " + isConnected);
            return isConnected;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // On older levels the active network must be fully connected; connecting is not enough.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Reads the hidden getMobileDataEnabled by reflection. If that method is missing on Lollipop
     * or later, the global "mobile_data" setting is returned directly, skipping the SIM check.
     * Otherwise the result is true when a SIM is detected and the flag is true, or whenever mobile
     * data is currently connected.
     */
    public static boolean isMobileDataEnabled(android.content.Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        Boolean mobileDataEnabled = false;

        try {

            if (cm == null)
                throw new RuntimeException("ConnectivityManager is null");

            // getDeclaredMethod searches only this runtime class, not its superclasses; a method
            // declared higher up raises NoSuchMethodException.
            Class cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            mobileDataEnabled = (Boolean) method.invoke(cm);

        } catch (NoSuchMethodException e) {
            // Below Lollipop, a missing method leaves mobileDataEnabled false, so only
            // isMobileDataConnected can make the result true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return Settings.Global.getInt(context.getContentResolver(), "mobile_data", 0) == 1;
            }
        } catch (NoClassDefFoundError | Exception e) {
            e.printStackTrace();
            // null makes the SIM-and-flag half of the final expression false.
            mobileDataEnabled = null;
        }

        return (SIMUtils.isSimDetected(context)
                && mobileDataEnabled != null && mobileDataEnabled) || NetworkUtils.isMobileDataConnected(context);
    }

    /**
     * Reports whether the Wi-Fi radio is on, not whether it is connected.
     */
    public static boolean isWifiEnabled(android.content.Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        return (wifiManager != null) && wifiManager.isWifiEnabled();
    }

    /**
     * Picks one of three ways by SDK level. Above P it asks networkManager. From M through P it
     * requires the radio on and a non-null getWifiIp, and since getWifiIp returns a fixed address
     * while tethering, tethering counts as connected. Below M it reads the TYPE_WIFI NetworkInfo.
     */
    public static boolean isWifiConnected(android.content.Context context) {

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
            return networkManager.getNetworkState() == NetworkManager.NetworkState.STATE_CONNECTED_WIFI;
        }
        else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
            if (wifiManager == null || !wifiManager.isWifiEnabled())
                return false;
            return getWifiIp(context) != null;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;

        NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo != null && wifiNetworkInfo.isConnected();
    }

    /**
     * Returns false whenever there is no active network at all, even if Wi-Fi information exists.
     * Otherwise it returns true when the TYPE_WIFI NetworkInfo is connected or connecting.
     */
    public static boolean isWifiConnectedOrConnecting (android.content.Context context) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        if (conn == null)
            return false;

        android.net.NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        if (networkInfo == null)
            return false;
        android.net.NetworkInfo wifiInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE &&
                wifiInfo != null && wifiInfo.isConnectedOrConnecting());
    }

    /**
     * Does nothing without a WifiManager, and the manager's boolean result is dropped.
     */
    public static void setWifiEnabled(boolean enable, android.content.Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiManager.setWifiEnabled(enable);
        }
    }

    public static String getMobileDataIp() {
        String ipAddress = "";
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("ip route");
            Scanner sc = new Scanner(p.getInputStream());
            String keyword = "src";
            int firstIndex = -1;

            String s = sc.nextLine().trim();
            firstIndex = s.indexOf(keyword);
            if (firstIndex >= 0)
                ipAddress = s.substring(firstIndex + keyword.length()).trim();

            if (sc.hasNextLine()) {
                s = sc.nextLine().trim();
                if (s.contains("rmnet0") || s.contains("rmnet_data0")) {
                    firstIndex = s.indexOf(keyword);
                    if (firstIndex >= 0)
                        ipAddress = s.substring(firstIndex + keyword.length()).trim();
                }
            }
        } catch (Exception e) {
            Logger.error("getMobileDataIp", "adb command ip route exception - " + e);
        } finally {
            // destroy also closes the process's streams
            if (p != null)
                p.destroy();
        }

        if (ipAddress.isEmpty())
            return getCurrentIP();

        return ipAddress;
    }

    /**
     * Returns the first non-loopback address of any interface, in enumeration order, which may be
     * IPv4 or IPv6. Returns "" when none is found or enumeration fails.
     */
    private static String getCurrentIP() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error("IP Address", ex.toString());
        }
        return "";
    }

    @SuppressLint("LogNotTimber")
    public static String getWifiIp(android.content.Context context) {
        // While tethering is reported on, this fixed address is returned without looking at
        // WifiInfo.
        if(NetworkUtils.isTetheringOn(context)) return "192.168.43.1";

        String ipString = null;
        WifiInfo wifiInfo = null;
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
            if (wifiManager == null)
                return ipString;
            wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                // WifiInfo holds the IPv4 address as an int with the low byte first, and Formatter
                // turns it into dotted form. The value 0 means no address, so the method returns
                // null.
                int ip = wifiInfo.getIpAddress();
                if (ip == 0) return null;
                ipString = Formatter.formatIpAddress(ip);
            }
        } catch (NullPointerException ex) {
            Log.e("getWifiIp", ex.toString());
        }
        return ipString;
    }

    /**
     * The SSID is returned as reported; isConnected and getWifiInfo strip its double quotes before
     * using it.
     */
    public static String getCurrentSSID(android.content.Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        if (wifiManager == null) return "";
        return wifiManager.getConnectionInfo().getSSID();
    }

    public static String getWifiRouterIP(android.content.Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        if (wifiManager == null) return "";
        // The DHCP gateway int uses the same low-byte-first order as the IP address.
        return Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
    }

    /**
     * Returns false when no ConnectivityManager is available.
     */
    public static boolean isActiveConnectionMetered(android.content.Context context) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        if (conn == null) return false;
        return conn.isActiveNetworkMetered();
    }

    /**
     * Returns SECURITY_NONE for a null context or when there is no current configuration, which
     * includes not being connected to Wi-Fi.
     */
    public static int getWifiEncType(android.content.Context context) {
        if (context == null)
            return SECURITY_NONE;

        WifiConfiguration c = getWifiConfiguration(context);

        int encType = SECURITY_NONE;
        if (c != null)
            encType = getSecurity(c);
        return encType;
    }

    /**
     * Checks in order of precedence: PSK, then EAP or 802.1X, then a set WEP key 0, then none. A
     * configuration that allows both WPA_PSK and WPA_EAP therefore gives SECURITY_PSK.
     */
    private static int getSecurity(WifiConfiguration config) {
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
            return SECURITY_PSK;
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ||
                config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))
            return SECURITY_EAP;
        return (config.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
    }

    /**
     * Returns true when not connected to Wi-Fi. When connected, it is true only if a current
     * configuration is found and its security is not NONE; a connected network with no CURRENT
     * entry gives false.
     */
    public static boolean getEncription(android.content.Context context) {
        WifiConfiguration wifiC = getWifiConfiguration(context);
        return !isWifiConnected(context) || (wifiC != null && getSecurity(wifiC) != SECURITY_NONE);
    }

    /**
     * Returns the first configured network whose status is CURRENT. Returns null when Wi-Fi is not
     * connected, no manager exists, the list is null, or no entry is CURRENT.
     */
    private static WifiConfiguration getWifiConfiguration(android.content.Context context) {
        if (!isWifiConnected(context))
            return null;

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        if (wifiManager == null)
            return null;

        List<WifiConfiguration> wifiConfigs = wifiManager.getConfiguredNetworks();
        if (wifiConfigs == null)
            return null;

        WifiConfiguration finalWifiConfiguration = null;
        for (WifiConfiguration w : wifiConfigs) {
            if (w.status == WifiConfiguration.Status.CURRENT) {
                finalWifiConfiguration = w;
                break;
            }
        }
        return finalWifiConfiguration;
    }

    /**
     * Converts a GSM signal code linearly: 10 gives -113 + 20 = -93 dBm, and 31 gives -51. Code 99
     * is returned unchanged as 99, so callers must test for 99 rather than expecting a negative
     * value.
     */
    public static int gsmSignalStrengthToDbm(int signalStrength) {
        if (99 == signalStrength) {
            Logger.warn("SignalStrength","Can't convert GSM code 99 to DbM: signal strength is unknown");
            return 99;
        }

        return -113 + (2 * signalStrength);
    }

    public static void openWifiSettings(Activity activity){
        // activity must not be null; there is no fallback here.
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * From Q on, the request goes to networkManager with both ssid and bssid. Below Q, the bssid
     * is only logged and configured networks are matched by SSID. On the first match the method
     * disconnects, enables that network with the other networks disabled (the true argument), and
     * reconnects.
     */
    public static void connectToWifiHotspot(String ssid, String bssid) {
        Log.d("NetworkUtils", "connectToWifiHotspot ssid: " + ssid + ", bssid: " + bssid);
        WifiManager wifiManager = (WifiManager) Context.get().getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            networkManager.connectWiFiNetwork(ssid, bssid);
        } else {
            List<WifiConfiguration> conf_nets = wifiManager.getConfiguredNetworks();
            // null while Wi-Fi is off: there is no configured network to connect to
            if (conf_nets == null)
                return;

            for (WifiConfiguration conf_net : conf_nets) {

                // Configured SSIDs are stored quoted, so the stored "\"Home\"" matches an ssid of
                // "Home".
                if (conf_net.SSID != null && conf_net.SSID.replace("\"", "").equals(ssid)) {

                    try {
                        wifiManager.disconnect();
                        wifiManager.enableNetwork(conf_net.networkId, true);
                        wifiManager.reconnect();
                    } catch (Exception e) {
                        Log.d("NetworkUtils", "error: " + e.getMessage());
                        e.printStackTrace();
                        // Moves on to the next configured network with the same SSID, if one
                        // exists; a successful attempt breaks out of the loop instead.
                        continue;
                    }

                    break;
                }
            }
        }
    }

    public static String getWifiInfo(android.content.Context context) {
        JSONObject jsonObject = new JSONObject();

        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
            if (wifiManager == null) {
                jsonObject.put("error", 1);
                jsonObject.put("error_message", "failed to get WifiManager");
                return jsonObject.toString();
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                jsonObject.put("ssid", wifiInfo.getSSID().replace("\"", ""));
                jsonObject.put("bssid", wifiInfo.getBSSID());
                jsonObject.put("ip", Formatter.formatIpAddress(wifiInfo.getIpAddress()));
                jsonObject.put("link_speed", wifiInfo.getLinkSpeed());
                jsonObject.put("rssi", wifiInfo.getRssi());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    jsonObject.put("frequency", wifiInfo.getFrequency());
                }
                if (wifiInfo.getHiddenSSID()) {
                    jsonObject.put("hidden", true);
                }
            } else {
                jsonObject.put("error", 1);
                jsonObject.put("error_message", "failed to get WifiInfo");
                return jsonObject.toString();
            }

            // Marks the connection as metered only when the active network is metered and is not
            // cellular.
            if (!isMobileDataConnected(context) && isActiveConnectionMetered(context)) {
                jsonObject.put("metered", true);
            }

            return jsonObject.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "{}";
    }

    /**
     * Finds isWifiApEnabled among the manager's declared methods and returns its result. If the
     * method is absent or the invocation fails, the result is false. A null result makes the
     * unboxing throw NullPointerException, which is caught, so that also gives false.
     */
    public static boolean isTetheringOn(android.content.Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        if (wifiManager == null) return false;

        for (Method method : wifiManager.getClass().getDeclaredMethods()) {
            if (method.getName().equals("isWifiApEnabled")) {
                try {
                    return (Boolean) method.invoke(wifiManager);
                } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Leaves Wi-Fi alone while tethering is on, and otherwise turns the radio on only if it is
     * off.
     */
    public static void enableWiFI(android.content.Context context) {
        if (!isTetheringOn(context)) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
            if (wifiManager != null && !wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
        }
    }

    /**
     * Turns the radio off only if a manager exists and Wi-Fi is currently enabled.
     */
    public static void disableWiFI(android.content.Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
    }

    /**
     * Returns false below Lollipop or when no WifiManager is available.
     */
    public static boolean is5GHzBandSupported(android.content.Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return false;

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.is5GHzBandSupported();
    }

}

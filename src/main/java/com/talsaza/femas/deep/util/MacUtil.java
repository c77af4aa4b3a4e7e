/*
 * Finds a device MAC address by trying sources in a fixed order and returning the first that
 * passes normalizeMac: the WifiManager connection info below Android M, the interface named wlan0,
 * the sysfs wlan0 address file, the interface holding a preferred IP, then the first non-loopback,
 * non-virtual, up interface. One pass over the network interfaces fills all three interface
 * candidates at once, keeping the first hit of each. Every returned MAC is 12 lowercase hex digits
 * with no separators, and "" means no source succeeded. Callers may pass a map that records what
 * each tried source produced.
 */
package com.talsaza.femas.deep.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;

import org.syvarel.deepsupervise.IpAddressUtil;

/**
 * 获取mac地址
 */
public class MacUtil {
    private static final String logTag = "MacUtil";

    /**
     * Holds the first normalized MAC found for each rule during one interface scan; a field stays
     * null when no interface matched its rule.
     */
    private static final class MacCandidates {
        private String wlan0Mac;
        private String ipMatchMac;
        private String availableMac;
    }

    /**
     * An empty preferredIp falls back to the device IP. The zone suffix after '%' is stripped, so
     * "fe80::1%wlan0" compares as "fe80::1", the same way hasAddress strips host addresses.
     */
    private static MacCandidates collectCandidates(Context context, String preferredIp) {
        MacCandidates candidates = new MacCandidates();
        String ipFilter = preferredIp;
        if (TextUtils.isEmpty(ipFilter) && context != null) {
            ipFilter = IpAddressUtil.getLocalIpAddress(context);
        }
        if (!TextUtils.isEmpty(ipFilter)) {
            ipFilter = ipFilter.trim();
            int index = ipFilter.indexOf('%');
            if (index >= 0) {
                ipFilter = ipFilter.substring(0, index);
            }
        }
        try {
            // A SocketException ends the scan early, but candidates already found are still
            // returned.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return candidates;
            }
            while (interfaces.hasMoreElements()) {
                NetworkInterface intf = interfaces.nextElement();
                if (intf == null) {
                    continue;
                }
                // Interfaces with no hardware address, or one that fails normalization, are
                // skipped for all three rules at once.
                String interfaceMac = normalizeMac(getHardwareAddressMac(intf));
                if (interfaceMac == null) {
                    continue;
                }
                if (candidates.wlan0Mac == null && "wlan0".equalsIgnoreCase(intf.getName())) {
                    candidates.wlan0Mac = interfaceMac;
                }
                // The three checks are independent, so one interface can fill several candidates
                // in the same pass.
                if (candidates.ipMatchMac == null && hasAddress(intf, ipFilter)) {
                    candidates.ipMatchMac = interfaceMac;
                }
                if (candidates.availableMac == null && isUsableInterface(intf)) {
                    candidates.availableMac = interfaceMac;
                }
            }
        } catch (SocketException e) {
            Log.d(logTag, "Unable to enumerate network interfaces", e);
        }
        return candidates;
    }

    private static String readWlan0MacFromSysfs() {
        File wlan0AddressFile = new File("/sys/class/net/wlan0/address");
        try (BufferedReader reader = new BufferedReader(new FileReader(wlan0AddressFile))) {
            // Only the first line is used; a missing or unreadable file or an invalid value yields
            // null.
            return normalizeMac(reader.readLine());
        } catch (IOException e) {
            Log.d(logTag, "Unable to read wlan0 MAC from sysfs", e);
        }
        return null;
    }


    @SuppressLint("HardwareIds")
    private static String getWifiInfoMac(Context context) {
        // Runs only below API 23; on newer releases this returns null and the interface scan
        // decides.
        if (context != null && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            Context appContext = context.getApplicationContext();
            WifiManager wifi = (WifiManager) (appContext != null ? appContext : context).getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) {
                return null;
            }
            WifiInfo wifiInfo = wifi.getConnectionInfo();
            if (wifiInfo != null) {
                return wifiInfo.getMacAddress();
            }
        }
        return null;
    }

    /**
     * Accepts colon-separated, dash-separated or bare forms, so "AA:BB:CC:DD:EE:FF" becomes
     * "aabbccddeeff". Anything that is not exactly 12 hex digits once separators are removed
     * returns null, and so do the three fixed values listed below.
     */
    static String normalizeMac(String mac) {
        if (mac == null || mac.trim().isEmpty()) {
            return null;
        }
        String macTmp = mac.trim().replace(":", "").replace("-", "");
        if (macTmp.length() != 12) {
            return null;
        }
        for (int i = 0; i < macTmp.length(); i++) {
            if (!isHexDigit(macTmp.charAt(i))) {
                return null;
            }
        }
        String normalized = macTmp.toLowerCase(Locale.US);
        if ("020000000000".equals(normalized)
                || "000000000000".equals(normalized)
                || "580203040506".equals(normalized)) {
            return null;
        }
        return normalized;
    }

    private static String logResolved(String source, String mac) {
        Log.d(logTag, source + " resolved");
        return mac;
    }

    private static String getHardwareAddressMac(NetworkInterface iFace) {
        try {
            byte[] addr = iFace.getHardwareAddress();
            return addr == null ? null : bytesToHex(addr);
        } catch (SocketException ignored) {
            return null;
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first, so 0x0A gives "0a" and (byte)
     * 0xF3 gives "f3"; masking with 0xff keeps negative bytes from sign-extending into the shift.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            int value = b & 0xff;
            builder.append(Character.forDigit((value >>> 4) & 0x0f, 16));
            builder.append(Character.forDigit(value & 0x0f, 16));
        }
        return builder.toString();
    }

    public static String getMacAddress(Context context) {
        return getMacAddress(context, null);
    }

    /**
     * 返回mac地址
     *
     * @param context
     * @param preferredIp 用于匹配网卡的IP地址，为空时取本机IP
     */
    public static String getMacAddress(Context context, String preferredIp) {

        return getMacAddress(context, preferredIp, null);

    }

    /**
     * A null info is replaced by a throwaway map. Keys are written only for sources actually
     * tried, in order, so a missing key means an earlier source already succeeded.
     */
    public static String getMacAddress(Context context, String preferredIp, HashMap<String, Object> info) {
        if (null == info) {
            info = new HashMap<String, Object>();
        }

        // This is for <= 5.1 version.
        String value = getWifiInfoMac(context);
        info.put("getWifiMac", value);
        // The raw Wi-Fi value is recorded before normalization, so info can show a value that was
        // then rejected.
        String normalizedValue = normalizeMac(value);
        if (normalizedValue != null) {
            return logResolved("getWifiMac", normalizedValue);
        }
        // The interface scan happens only after the Wi-Fi service fails, and its result serves the
        // wlan0, IP-match and fallback steps below.
        MacCandidates candidates = collectCandidates(context, preferredIp);
        value = candidates.wlan0Mac;
        info.put("getWlan0Mac", value);
        if (candidates.wlan0Mac != null) {
            return logResolved("getWlan0Mac", candidates.wlan0Mac);
        }

        // The sysfs result is recorded under two keys with the same value, and it is tried before
        // the IP match.
        value = readWlan0MacFromSysfs();
        info.put("getMacFromCommand", value);
        info.put("getMacFromSysfs", value);
        if (value != null) {
            return logResolved("getMacFromSysfs", value);
        }
        value = candidates.ipMatchMac;
        info.put("getMacByIp", value);
        if (candidates.ipMatchMac != null) {
            return logResolved("getMacByIp", candidates.ipMatchMac);
        }

        value = candidates.availableMac;
        info.put("getAvailableMac", value);
        if (candidates.availableMac != null) {
            return logResolved("getAvailableMac", candidates.availableMac);
        }
        return "";

    }

    private static boolean isHexDigit(char value) {
        return (value >= '0' && value <= '9')
                || (value >= 'a' && value <= 'f')
                || (value >= 'A' && value <= 'F');
    }

    private static boolean hasAddress(NetworkInterface intf, String preferredIp) {
        if (TextUtils.isEmpty(preferredIp) || "0.0.0.0".equals(preferredIp)) {
            return false;
        }
        try {
            Enumeration<InetAddress> ips = intf.getInetAddresses();
            while (ips.hasMoreElements()) {
                InetAddress inetAddress = ips.nextElement();
                if (inetAddress == null) {
                    continue;
                }
                String address = inetAddress.getHostAddress();
                int index = address.indexOf('%');
                if (index >= 0) {
                    address = address.substring(0, index);
                }
                if (preferredIp.equalsIgnoreCase(address)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.d(logTag, "Unable to inspect network interface addresses", e);
        }
        return false;
    }

    /**
     * Any SocketException from these checks counts the interface as unusable.
     */
    private static boolean isUsableInterface(NetworkInterface intf) {
        try {
            return !intf.isLoopback()
                    && !intf.isVirtual()
                    && intf.isUp();
        } catch (SocketException ignored) {
            return false;
        }
    }
}

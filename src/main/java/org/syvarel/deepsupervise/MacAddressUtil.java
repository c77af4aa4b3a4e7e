/*
 * Resolves a device MAC address as a 12-character upper-case hex string with no separators, or ""
 * when no source yields a valid one. getMacAddress first settles which local IP to match: the
 * caller's value, or else one from IpAddressUtil. scanInterfaces then walks the system's network
 * interfaces once and records up to three candidates. getMacAddress picks among those candidates
 * and the WifiManager and sysfs readings in a fixed priority order. Every source passes through
 * normalizeMac, so malformed, all-zero, all-FF and the other listed fixed values count as absent
 * and fall through to the next source.
 */
package org.syvarel.deepsupervise;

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
import java.util.Locale;

class MacAddressUtil {
    private static final String TAG = "MacUtil";
    private static final String WLAN0_MAC_PATH = "/sys/class/net/wlan0/address";

    /**
     * Results of one interface scan; each field holds the first normalized MAC that met its test,
     * or null if no interface did.
     */
    private static final class MacCandidates {
        private String wlan0Mac;
        private String byIpMac;
        private String availableMac;
    }

    /**
     * Reads only the first line of the file; a missing or unreadable file gives null through the
     * IOException branch, and content that normalizeMac rejects also gives null.
     */
    private static String readSysfsMac() {
        File file = new File(WLAN0_MAC_PATH);
        try(BufferedReader br = new BufferedReader(new FileReader(file))) {
            return normalizeMac(br.readLine());
        } catch (IOException e) {
            Log.d(TAG, "Unable to read wlan0 MAC from sysfs", e);
            return null;
        }
    }

    /**
     * 仅在 Android 6.0 (API 23) 以下通过 WifiManager 读取 MAC。
     */
    private static String getWifiMac(Context context) {
        // From API 23 on, the method returns null without touching WifiManager, so this source
        // only ever contributes on older releases.
        if (context == null) {
            return null;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return null;
        } else {
            // The application context is preferred for the service lookup, with the given context
            // used when it is null.
            Context appContext = context.getApplicationContext();
            WifiManager wifiManager = (WifiManager) (appContext == null ? context : appContext).
                getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return null;
            }
            WifiInfo info = wifiManager.getConnectionInfo();
            return info == null ? null : info.getMacAddress();
        }
    }

    /**
     * localAddress不空（或能从context取得本机IP），则返回该IP所对应网卡的MAC，找不到则返回空串。
     * 否则依次尝试：WifiManager的MAC、wlan0的MAC、从sysfs读取的wlan0的MAC、某一个有效网卡的MAC。
     * 都没有则返回空串。
     */
    public static String getMacAddress(Context context, String localAddress) {
        // Scope suffixes such as "%wlan0" are removed here and in hasIpAddress so both sides
        // compare as bare addresses; empty or blank input becomes null.
        String safeAddress = stripScopeId(localAddress);
        if (TextUtils.isEmpty(safeAddress) && context != null) {
            safeAddress = stripScopeId(IpAddressUtil.getLocalIpAddress(context));
        }
        // The scan runs even when safeAddress is null; hasIpAddress then never matches, so byIpMac
        // stays null and only wlan0Mac and availableMac can be filled.
        MacCandidates candidates = scanInterfaces(safeAddress);
        if (candidates.byIpMac != null) {
            return logResolved("getMacByIp", candidates.byIpMac);
        }

        // Once an IP is known but no interface carries it, the result is "" and none of the
        // fallbacks below are tried; they run only when no IP could be determined.
        if (!TextUtils.isEmpty(safeAddress)) {
            return "";
        }

        // Priority from here: the WifiManager MAC (below API 23 only), wlan0 found in the scan,
        // wlan0 read from sysfs, then the first up, non-loopback, non-virtual interface.
        String wifiMac = normalizeMac(getWifiMac(context));
        if (wifiMac != null) {
            return logResolved("getWifiMac", wifiMac);
        }

        if (candidates.wlan0Mac != null) {
            return logResolved("getWlan0Mac", candidates.wlan0Mac);
        }

        String wlan0Mac = readSysfsMac();
        if (wlan0Mac != null) {
            return logResolved("getMacFromSysfs", wlan0Mac);
        }

        if (candidates.availableMac != null) {
            return logResolved("getAvailableMac", candidates.availableMac);
        }

        return "";
    }

    /**
     * Returns the MAC unchanged and logs only the source name, not the address.
     */
    private static String logResolved(String source, String mac) {
        Log.d(TAG, source + " resolved");
        return mac;
    }

    /**
     * A null hardware address or a SocketException both yield null, so scanInterfaces skips that
     * interface.
     */
    private static String getMacString(NetworkInterface nif) {
        try {
            byte[] hardwareBytes = nif.getHardwareAddress();
            return hardwareBytes == null ? null : toHex(hardwareBytes);
        } catch (SocketException e) {
            return null;
        }
    }

    /**
     * Writes two lower-case hex digits per byte with no separator; the masks and unsigned shift
     * keep sign extension out of the nibbles. For example {0x0A, (byte) 0xF3} gives "0af3". A
     * 6-byte address yields the 12 characters normalizeMac accepts, and any other length is
     * rejected there.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for(int i=0; i<bytes.length; i++) {
            sb.append(Character.forDigit((bytes[i] & 0xf0) >>> 4, 16));
            sb.append(Character.forDigit((bytes[i] & 0x0f), 16));
        }
        return sb.toString();
    }

    private static MacCandidates scanInterfaces(String localAddress) {
        MacCandidates candidates = new MacCandidates();
        try {
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            if (nifs == null) {
                return candidates;
            }

            while (nifs.hasMoreElements()) {
                NetworkInterface nif = nifs.nextElement();
                if (nif == null) {
                    continue;
                }

                String mac = normalizeMac(getMacString(nif));
                if (mac == null) {
                    continue;
                }

                // The null guards make the earliest interface in enumeration order win each field,
                // and one interface may fill more than one field.
                if (candidates.wlan0Mac == null && "wlan0".equalsIgnoreCase(nif.getName())) {
                    candidates.wlan0Mac = mac;
                }

                if (candidates.byIpMac == null && hasIpAddress(nif, localAddress)) {
                    candidates.byIpMac = mac;
                }

                if (candidates.availableMac == null && isUsableInterface(nif)) {
                    candidates.availableMac = mac;
                }
            }
        } catch (SocketException e) {
            Log.d(TAG, "Unable to enumerate network interfaces", e);
        }
        return candidates;
    }

    private static boolean isHexDigit(char c) {
        return c >= '0' && c <= '9'
            || c >= 'a' && c <= 'f'
            || c >= 'A' && c <= 'F';
    }

    private static boolean hasIpAddress(NetworkInterface nif, String localAddress) {
        if (TextUtils.isEmpty(localAddress) || "0.0.0.0".equals(localAddress)) {
            return false;
        }

        try {
            Enumeration<InetAddress> addresses = nif.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                if (address == null) {
                    continue;
                }

                String hostAddress = address.getHostAddress();
                if (hostAddress == null) {
                    continue;
                }

                // Host addresses can carry a "%scope" suffix; cutting it lets them match the
                // already stripped localAddress. The case-insensitive compare tolerates hex
                // letters in IPv6 addresses differing only in case.
                int scopeStart = hostAddress.indexOf('%');
                if (scopeStart >= 0) {
                    hostAddress = hostAddress.substring(0, scopeStart);
                }

                if (localAddress.equalsIgnoreCase(hostAddress)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Unable to inspect network interface addresses", e);
        }

        return false;
    }

    private static String stripScopeId(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return null;
        }

        // The trim happens before the '%' cut, so " fe80::1%wlan0 " becomes "fe80::1", while a
        // string that is only a scope, such as "%wlan0", becomes null.
        String safeIp = ip.trim();
        int scopeStart = safeIp.indexOf('%');
        if (scopeStart >= 0) {
            safeIp = safeIp.substring(0, scopeStart);
        }

        return safeIp.isEmpty() ? null : safeIp;
    }

    private static boolean isUsableInterface(NetworkInterface nif) {
        try {
            // A SocketException from any of the three checks counts as unusable.
            return !nif.isLoopback() && !nif.isVirtual() && nif.isUp();
        } catch (SocketException e) {
            return false;
        }
    }

    /**
     * Accepts two forms: 17 characters with one consistent ':' or '-' after every pair, or exactly
     * 12 bare hex digits. Anything else returns null, and the output is the 12 digits upper-cased.
     */
    static String normalizeMac(String mac) {
        if (mac == null) {
            return null;
        }

        String safeMac = mac.trim();
        if (safeMac.isEmpty()) {
            return null;
        }

        StringBuilder normalized = new StringBuilder(12);
        if (safeMac.indexOf(':') >= 0 || safeMac.indexOf('-') >= 0) {
            if (safeMac.length() != 17) {
                return null;
            }
            // The separator is taken from index 2, and every position with i % 3 == 2 (2, 5, 8,
            // 11, 14) must repeat it, so mixing ':' and '-' fails. For example "aa:bb:cc:dd:ee:0f"
            // keeps the 12 hex characters and returns "AABBCCDDEE0F".
            char separator = safeMac.charAt(2);
            if (separator != ':' && separator != '-') {
                return null;
            }
            for (int i = 0; i < safeMac.length(); i++) {
                if (i % 3 == 2) {
                    if (safeMac.charAt(i) != separator) {
                        return null;
                    }
                } else {
                    if (!isHexDigit(safeMac.charAt(i))) {
                        return null;
                    }
                    normalized.append(safeMac.charAt(i));
                }
            }
        } else {
            if (safeMac.length() != 12) {
                return null;
            }
            for (int i = 0; i < safeMac.length(); i++) {
                char c = safeMac.charAt(i);
                if (!isHexDigit(c)) {
                    return null;
                }
                normalized.append(c);
            }
        }

        // Locale.US keeps upper-casing independent of the device locale. The fixed values and the
        // prefix below are rejected like malformed input, so callers move on to their next source.
        String upper = normalized.toString().toUpperCase(Locale.US);
        if ("000000000000".equals(upper)
            || "020000000000".equals(upper)
            || "FFFFFFFFFFFF".equals(upper)
            || upper.startsWith("5802030405")) {
            return null;
        }
        return upper;
    }
}

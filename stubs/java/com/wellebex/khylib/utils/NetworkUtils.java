package com.wellebex.khylib.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Stand-in for the account-opening SDK's NetworkUtils (not served by any registry): the device's
 * addresses, other than loopback, joined by commas.
 */
public class NetworkUtils {
    public static String getAllLocalIp() {
        StringBuilder ips = new StringBuilder();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address.isLoopbackAddress()) continue;
                    String ip = address.getHostAddress();
                    int zone = ip.indexOf('%');
                    if (ips.length() > 0) ips.append(',');
                    ips.append(zone > 0 ? ip.substring(0, zone) : ip);
                }
            }
        } catch (Exception e) {
            WriteLogFile.witeLog("getAllLocalIp: " + e);
        }
        return ips.toString();
    }
}

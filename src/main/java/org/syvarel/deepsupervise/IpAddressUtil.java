/*
 * Finds an IP address string for the device's current connection. getLocalIpAddress first reads
 * the link properties of the active network on API 23 and up. If that yields nothing, it scans
 * every connected network of the same type as the active one. Each address list goes through
 * getIpFromLinkProperties and then pickIpAddress, which drops wildcard, loopback, link-local and
 * multicast addresses and prefers IPv4. The result is null when there is no context, no
 * connectivity service, no usable address, or a SecurityException.
 */
package org.syvarel.deepsupervise;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class IpAddressUtil {
    public static String getLocalIpAddress(Context context) {
        if (context == null) {
            return null;
        }

        Context applicationContext = context.getApplicationContext();
        ConnectivityManager connectivityManager =
                (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return null;
        }

        try {
            // getActiveNetwork exists only from API 23, so older devices go straight to the scan
            // below, which also runs when the active network gives no usable address.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String candidate = getIpFromLinkProperties(
                        connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork()));
                if (candidate != null) {
                    return candidate;
                }
            }

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                // Only connected networks of the active network's type are tried, so with Wi-Fi
                // active a connected mobile network is skipped; the first match with a usable
                // address wins, in getAllNetworks order.
                for (Network network : connectivityManager.getAllNetworks()) {
                    NetworkInfo candidateInfo = connectivityManager.getNetworkInfo(network);
                    if (candidateInfo == null || !candidateInfo.isConnected()
                            || candidateInfo.getType() != networkInfo.getType()) {
                        continue;
                    }
                    String candidate = getIpFromLinkProperties(connectivityManager.getLinkProperties(network));
                    if (candidate != null) {
                        return candidate;
                    }
                }
            }
        } catch (SecurityException exception) {
            // A refused permission ends the whole search, and the method falls through to return
            // null instead of throwing.
            Log.w("IPUtil", "Unable to inspect active network", exception);
        }

        return null;
    }

    private static String getIpFromLinkProperties(LinkProperties linkProperties) {
        if (linkProperties == null) {
            return null;
        }

        // Null entries and entries without an address are dropped, so pickIpAddress sees only real
        // addresses.
        List<InetAddress> addresses = new ArrayList<>();
        for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
            if (linkAddress != null && linkAddress.getAddress() != null) {
                addresses.add(linkAddress.getAddress());
            }
        }
        return pickIpAddress(addresses);
    }

    // prefers an IPv4 address, otherwise the first usable one
    private static String pickIpAddress(Iterable<InetAddress> addresses) {
        if (addresses == null) {
            return null;
        }

        String fallback = null;
        for (InetAddress address : addresses) {
            String ip = getUsableHostAddress(address);
            if (ip == null) {
                continue;
            }
            if (address instanceof Inet4Address) {
                return ip;
            }
            if (fallback == null) {
                fallback = ip;
            }
        }
        return fallback;
    }

    private static String getUsableHostAddress(InetAddress address) {
        if (address == null || address.isAnyLocalAddress() || address.isLoopbackAddress()
                || address.isLinkLocalAddress() || address.isMulticastAddress()) {
            return null;
        }
        String hostAddress = address.getHostAddress();
        // Thirty-nine characters fit a fully written IPv6 address, eight groups of four hex digits
        // plus seven colons; longer text, such as an address carrying a scope suffix, is rejected
        // rather than cut.
        if (hostAddress == null || hostAddress.length() > 39) {
            return null;
        }
        return hostAddress;
    }
}

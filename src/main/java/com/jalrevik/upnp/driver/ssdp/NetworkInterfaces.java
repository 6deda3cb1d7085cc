/*
 * Chooses the local IPv4 addresses that SSDP sockets run on, and maps an address string back to
 * its InetAddress. getInterfaces returns the single address from NetworkUtil's property when it is
 * set. Otherwise it scans every interface, dropping IPv6 addresses, loopback addresses and any
 * address named in the basedriver.ignoreNetworkInterfaces property; getIgnoreInterfaces parses
 * that property and isIgnored matches against it. getInetAddress scans the interfaces a second
 * time and returns null when no address matches.
 */
package com.jalrevik.upnp.driver.ssdp;

import com.jalrevik.upnp.driver.common.Logger;
import com.jalrevik.upnp.util.NetworkUtil;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public abstract class NetworkInterfaces {

    /**
     * System property holding a comma-separated list of IP addresses to skip.
     */
    public static final String BASEDRIVER_IGNORE_INTERFACES = "basedriver.ignoreNetworkInterfaces";

    /**
     * Returns the local IPv4 addresses that are not loopback and not on the ignore list. The
     * control point opens one sender, and optionally one receiver, per address. When the driver's
     * address is set (NetworkUtil's com.jalrevik.upnp.ifaddress), only that address is used.
     */
    public static List<String> getInterfaces() {
        List<String> interfaces;
        interfaces = new ArrayList<String>();
        String ifAddress = System.getProperty(NetworkUtil.DEFAULT_IF_ADDRESS);
        // An explicit address bypasses both the scan and the ignore list, so it is returned even
        // when no interface owns it.
        if (ifAddress != null) {
            interfaces.add(ifAddress);
            return interfaces;
        }
        try {

            List<String> ignoreInterfaces = getIgnoreInterfaces();

            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface netint : Collections.list(nets)) {
                Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
                for (InetAddress inetAddress : Collections.list(inetAddresses)) {
                    String ip = inetAddress.getHostAddress();
                    // A colon in the text form marks an IPv6 address, so only IPv4 addresses pass.
                    if (!ip.contains(":") && !inetAddress.isLoopbackAddress() && !isIgnored(ignoreInterfaces, ip)) {
                        Logger.info("network interface - ip: " + inetAddress.getHostAddress() +
                                " name: " +inetAddress.getHostName() +
                                " isLinkLocal: " +inetAddress.isLinkLocalAddress() +
                                " isLoopback: " +inetAddress.isLoopbackAddress()
                        );
                        interfaces.add(ip);
                    }
                }
            }
        } catch (SocketException e) {
            // A failure to list interfaces is logged, and whatever addresses were collected up to
            // that point are returned, possibly none.
            Logger.error("Exception - " + e.getMessage(), e);
        }
        return interfaces;
    }

    protected static boolean isIgnored(List<String> ignoreList, String ip) {
        boolean isIgnored = false;
        if (ignoreList != null && ignoreList.size()>0) {
            for (String ignore : ignoreList) {
                // This is an exact, case-sensitive string comparison, so a partial prefix such as
                // 192.168.1 matches no address.
                if (ignore.equals(ip)) {
                    isIgnored = true;
                    break;
                }
            }
        }
        return isIgnored;
    }

    protected static List<String> getIgnoreInterfaces() {
        List<String> ignoreInterfaces = new ArrayList<String>();
        String ignore = System.getProperty(BASEDRIVER_IGNORE_INTERFACES);
        if (ignore != null) {
            String[] interfaces = ignore.trim().split(",");
            if (interfaces!=null) {
                for (int i=0; i<interfaces.length; i++) {
                    String theInterface = interfaces[i].trim();
                    if (theInterface.length()>0) {
                        ignoreInterfaces.add(theInterface);

                    }
                }
            }
        }
        return ignoreInterfaces;
    }

    public static InetAddress getInetAddress(String findIp) {
        try {
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface netint : Collections.list(nets)) {
                Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
                for (InetAddress inetAddress : Collections.list(inetAddresses)) {
                    String ip = inetAddress.getHostAddress();
                    // Unlike getInterfaces, this scan also considers IPv6 and loopback addresses,
                    // and the first match wins.
                    if (ip.equals(findIp)) {
                        return inetAddress;
                    }
                }
            }
        } catch (SocketException e) {
            Logger.error("Exception - " + e.getMessage(), e);
        }
        return null;
    }
}

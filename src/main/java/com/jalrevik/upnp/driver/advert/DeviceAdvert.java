/*
 * Builds the SSDP messages that one local root device sends: alive and byebye NOTIFYs for each
 * search target, and 200 OK answers to M-SEARCH requests. The constructor fixes the target list
 * once. createMessages must be called before getAliveMessages or getByeByeMessages return anything
 * but null. Responses are built fresh for each search and addressed to the searcher's host and
 * port. They share the USN rule with the NOTIFYs, so parseUdn recovers the same UDN from both.
 */
package com.jalrevik.upnp.driver.advert;

import com.jalrevik.upnp.driver.ssdp.message.SsdpAlive;
import com.jalrevik.upnp.driver.ssdp.message.SsdpByeBye;
import com.jalrevik.upnp.driver.ssdp.message.SsdpDiscover;
import com.jalrevik.upnp.driver.ssdp.message.SsdpDiscoverResponse;
import com.jalrevik.upnp.driver.ssdp.message.SsdpMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * What SSDP says about one local root device: its UDN, device type, service types, the LOCATION
 * of its description and its max-age. A device is announced under each of its search targets:
 * upnp:rootdevice, its UDN, its device type and each service type.
 */
public class DeviceAdvert {

    public static final String ROOT_DEVICE = "upnp:rootdevice";
    /**
     * Separates the UDN from the target inside a USN; parseUdn splits on its first occurrence.
     */
    private static final String USN_SEPARATOR = "::";

    private String udn;
    private String deviceType;
    private String location;
    private int cacheControl;
    private String server;
    private List<String> targets;
    private SsdpMessage[] aliveMessages;
    private SsdpMessage[] byeByeMessages;

    public DeviceAdvert(String udn, String deviceType, String[] serviceTypes, String location,
            int cacheControl, String server) {
        this.udn = udn;
        this.deviceType = deviceType;
        this.location = location;
        this.cacheControl = cacheControl;
        this.server = server;
        // The LinkedHashSet drops duplicates, such as a service type listed twice or a device type
        // equal to the UDN. It keeps the order root device, UDN, device type, then service types,
        // which is the order in which messages are built.
        Set<String> all = new LinkedHashSet<String>();
        all.add(ROOT_DEVICE);
        all.add(udn);
        all.add(deviceType);
        // With null serviceTypes the device has just the three base targets.
        if (serviceTypes != null) {
            for (String serviceType : serviceTypes) {
                all.add(serviceType);
            }
        }
        this.targets = new ArrayList<String>(all);
    }

    /**
     * "uuid:1::upnp:rootdevice" and "uuid:1::urn:...:MediaServer:1" give "uuid:1"; a USN without
     * "::" is the UDN itself.
     */
    public static String parseUdn(String usn) {
        if (usn == null) {
            return null;
        }
        // Only the first "::" splits, so "uuid:1::a::b" gives "uuid:1".
        int idx = usn.indexOf(USN_SEPARATOR);
        return idx == -1 ? usn : usn.substring(0, idx);
    }

    public String getUdn() {
        return udn;
    }

    public int getCacheControl() {
        return cacheControl;
    }

    /**
     * Builds the alive and byebye NOTIFYs, one for each search target.
     */
    public void createMessages() {
        // Both arrays are sized to the targets, so index i of the alive and byebye arrays speaks
        // of the same target. Calling this again replaces both arrays.
        aliveMessages = new SsdpMessage[targets.size()];
        byeByeMessages = new SsdpMessage[targets.size()];
        for (int i = 0; i < targets.size(); i++) {
            String target = targets.get(i);
            Map<String, String> alive = notifyHeaders(target, SsdpAlive.NTS_ALIVE);
            // Only the alive NOTIFY carries CACHE-CONTROL, LOCATION and SERVER. The byebye keeps
            // just HOST, NT, NTS and USN, which matches the headers SsdpByeBye requires.
            alive.put("CACHE-CONTROL", "max-age=" + cacheControl);
            alive.put("LOCATION", location);
            alive.put("SERVER", server);
            aliveMessages[i] = new SsdpAlive(alive);
            byeByeMessages[i] = new SsdpByeBye(notifyHeaders(target, SsdpByeBye.NTS_BYEBYE));
        }
    }

    private Map<String, String> notifyHeaders(String target, String nts) {
        Map<String, String> headers = new TreeMap<String, String>();
        headers.put("HOST", SsdpMessage.getSsdpAddress() + ":" + SsdpMessage.getSsdpPort());
        headers.put("NT", target);
        headers.put("NTS", nts);
        headers.put("USN", getUsn(target));
        return headers;
    }

    private String getUsn(String target) {
        // The UDN target is announced with a USN of the UDN alone, while every other target gets
        // UDN::target. For example, UDN "uuid:1" with target upnp:rootdevice gives
        // "uuid:1::upnp:rootdevice".
        return target.equals(udn) ? udn : udn + USN_SEPARATOR + target;
    }

    public SsdpMessage[] getAliveMessages() {
        return aliveMessages;
    }

    public SsdpMessage[] getByeByeMessages() {
        return byeByeMessages;
    }

    /**
     * The answer to a search for one of this device's targets, sent back to the searcher; null
     * when the search target is not one of them.
     */
    public SsdpDiscoverResponse createDiscoverResponse(SsdpDiscover discover, String server) {
        String st = discover.getSt();
        // The match is exact and case-sensitive through List.contains. ssdp:all is never a target,
        // so it gives null here and must go to createAllDiscoverResponses instead.
        return targets.contains(st) ? createResponse(discover, st, server) : null;
    }

    /**
     * The answers to an ssdp:all search: one for each target.
     */
    public SsdpDiscoverResponse[] createAllDiscoverResponses(SsdpDiscover discover, String server) {
        // One response per target, for example five for a device with two service types.
        SsdpDiscoverResponse[] responses = new SsdpDiscoverResponse[targets.size()];
        for (int i = 0; i < responses.length; i++) {
            responses[i] = createResponse(discover, targets.get(i), server);
        }
        return responses;
    }

    private SsdpDiscoverResponse createResponse(SsdpDiscover discover, String st, String server) {
        Map<String, String> headers = new TreeMap<String, String>();
        headers.put("CACHE-CONTROL", "max-age=" + cacheControl);
        // A new formatter is made for each response because SimpleDateFormat is not thread-safe.
        // Locale.US and GMT give the HTTP date form with English day and month names.
        SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        rfc1123.setTimeZone(TimeZone.getTimeZone("GMT"));
        headers.put("DATE", rfc1123.format(new Date()));
        // EXT is sent with an empty value; its presence alone is what the header conveys.
        headers.put("EXT", "");
        headers.put("LOCATION", location);
        headers.put("SERVER", server);
        headers.put("ST", st);
        headers.put("USN", getUsn(st));
        SsdpDiscoverResponse response = new SsdpDiscoverResponse(headers);
        // The answer goes back to the address and port the search came from, not to the multicast
        // group.
        response.setHost(discover.getHost());
        response.setPort(discover.getPort());
        return response;
    }

    public String getSummary() {
        return "[DeviceAdvert udn: " + udn + " type: " + deviceType + " location: " + location
                + " max-age: " + cacheControl + " targets: " + targets + "]";
    }

    @Override
    public String toString() {
        return getSummary();
    }
}

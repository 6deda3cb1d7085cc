package com.jalrevik.upnp.driver;

import com.jalrevik.upnp.driver.common.TimeHelper;

/**
 * A root device as SSDP knows it: its UDN (urn), the LOCATION of its description, the local
 * address it was discovered on and how long its last announcement stays valid (max-age).
 */
public class Device {

    private String urn;
    private String location;
    private String discoveryIp;
    private String server;
    private String data;
    private DeviceStatus status;
    private long created;
    private long lastSeen;
    private int timeout;

    public Device(String urn, String location, String discoveryIp) {
        this.urn = urn;
        this.location = location;
        this.discoveryIp = discoveryIp;
        this.created = TimeHelper.getNow();
        this.lastSeen = created;
    }

    public String getUrn() {
        return urn;
    }

    public String getLocation() {
        return location;
    }

    public String getDiscoveryIp() {
        return discoveryIp;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    /**
     * The raw SSDP packet last heard from the device, or a note on why it was dropped.
     */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public DeviceStatus getStatus() {
        return status;
    }

    public void setStatus(DeviceStatus status) {
        this.status = status;
    }

    /**
     * Max-age in seconds of the last announcement.
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * The device has been heard from now: its announcement of the given kind is valid for
     * timeout seconds.
     */
    public void setTimeout(DeviceStatus status, int timeout) {
        this.status = status;
        this.timeout = timeout;
        this.lastSeen = TimeHelper.getNow();
    }

    /**
     * True once max-age seconds have passed since the device was last heard from.
     */
    public boolean hasExpired() {
        return TimeHelper.getNow() > getExpiry();
    }

    /**
     * True if the device was heard from at or after the given time.
     */
    public boolean hasBeenSeenSince(long time) {
        return lastSeen >= time;
    }

    public long getExpiry() {
        return lastSeen + timeout * 1000L;
    }

    public String getCreatedAsString() {
        return TimeHelper.toString(created);
    }

    public String getLastSeenAsString() {
        return TimeHelper.toString(lastSeen);
    }

    /**
     * The time the device expires unless heard from again.
     */
    public String getTimeoutAsString() {
        return TimeHelper.toString(getExpiry());
    }

    /**
     * Devices are the same when their UDNs are.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Device && urn != null && urn.equals(((Device) o).urn);
    }

    @Override
    public int hashCode() {
        return urn == null ? 0 : urn.hashCode();
    }

    @Override
    public String toString() {
        return "[Device urn: " + urn + " location: " + location + " discoveryIp: " + discoveryIp
                + " status: " + status + " server: " + server + " lastSeen: " + getLastSeenAsString()
                + " expires: " + getTimeoutAsString() + "]";
    }
}

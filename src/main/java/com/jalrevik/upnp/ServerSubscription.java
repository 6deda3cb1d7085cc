package com.jalrevik.upnp;

/**
 * A control point's GENA subscription to a service of a hosted device: where its events go and
 * until when. Each event sent takes the next SEQ, starting at 0 for the initial event.
 */
public class ServerSubscription {

    private String deviceId;
    private String serviceId;
    private String host;
    private String[] callbacks;
    private long expiry;
    private long eventKey;

    /**
     * @param callbacks the URLs of the CALLBACK header, tried in order
     * @param timeout milliseconds until the subscription expires unless renewed
     */
    public ServerSubscription(String deviceId, String serviceId, String host, String[] callbacks, long timeout) {
        this.deviceId = deviceId;
        this.serviceId = serviceId;
        this.host = host;
        this.callbacks = callbacks;
        setSubscribeTime(timeout);
    }

    /**
     * Renews the subscription: it now lasts timeout milliseconds from now.
     */
    public void setSubscribeTime(long timeout) {
        this.expiry = System.currentTimeMillis() + timeout;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > expiry;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getHost() {
        return host;
    }

    public String[] getCallbacks() {
        return callbacks;
    }

    /**
     * The SEQ of the next event: 0, 1, ... wrapping after 4294967295 to 1.
     */
    public synchronized long nextEventKey() {
        long key = eventKey;
        eventKey = eventKey == 4294967295L ? 1 : eventKey + 1;
        return key;
    }

    @Override
    public String toString() {
        return "[ServerSubscription device: " + deviceId + " service: " + serviceId + " host: " + host + "]";
    }
}

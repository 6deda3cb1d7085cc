package com.jalrevik.upnp;

import java.util.Map;

import org.osgi.service.upnp.UPnPEventListener;

/**
 * GENA subscriptions to the events of devices on the network. The events of each subscribed
 * service are handed to every UPnPEventListener added here, with the device's UDN and the
 * service's id.
 */
public interface UPnPClientEventHandler {

    void addUPnPEventListener(UPnPEventListener listener);

    void removeUPnPEventListener(UPnPEventListener listener);

    /**
     * Subscribes to (or renews the subscription to) the named services of the device.
     *
     * @param uuid the device's UDN
     * @param serviceIds the services; null for all that send events
     * @return the subscription id (SID) of each service id subscribed to
     * @throws ClientSubscriptionException when the device is not known or a subscription fails
     */
    Map<String, String> subscribeToDeviceEvents(String uuid, String[] serviceIds) throws ClientSubscriptionException;

    /**
     * Ends the subscriptions to the named services (null: all) of the device; failures are logged.
     */
    void unsubscribeToDeviceEvents(String uuid, String[] serviceIds);
}

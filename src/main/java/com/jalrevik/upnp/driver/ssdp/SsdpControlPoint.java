package com.jalrevik.upnp.driver.ssdp;

import com.jalrevik.upnp.driver.ssdp.message.SsdpMessage;
import com.jalrevik.upnp.driver.ssdp.message.SsdpSendMessageException;

/**
 * Sends SSDP messages and hands received ones to its listeners.
 */
public interface SsdpControlPoint {

    void addListener(SsdpListener listener);

    void removeListener(SsdpListener listener);

    void sendMessage(SsdpMessage message) throws SsdpSendMessageException;
}

package com.jalrevik.upnp.driver.ssdp;

import com.jalrevik.upnp.driver.ssdp.message.SsdpMessage;

/**
 * Receives the SSDP messages (and receive or parse failures) of a control point.
 */
public interface SsdpListener {

    void onMessage(SsdpMessage message);

    void onException(Exception exception);
}

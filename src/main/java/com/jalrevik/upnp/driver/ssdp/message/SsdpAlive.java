/*
 * A NOTIFY carrying ssdp:alive, received or built. validate rejects one that lacks a required
 * SsdpAliveHeader or whose NTS is anything else, and get reads a header by its enum constant.
 */
package com.jalrevik.upnp.driver.ssdp.message;

import java.util.Map;

/**
 * NOTIFY * with NTS ssdp:alive: a device announces itself, its LOCATION and its max-age.
 */
public class SsdpAlive extends SsdpMessage {

    public static final String NTS_ALIVE = "ssdp:alive";

    public SsdpAlive(Map<String, String> headers) {
        super(headers);
    }

    @Override
    public String getHeader() {
        return "NOTIFY * HTTP/1.1";
    }

    public String get(SsdpAliveHeader header) {
        return getHeaderValue(header.getName());
    }

    @Override
    void validate() throws SsdpInvalidMessageException {
        // Presence is checked before the NTS value, so a message with no NTS fails with the
        // missing-header text rather than the wrong-value text.
        for (SsdpAliveHeader header : SsdpAliveHeader.values()) {
            if (header.isRequired() && !containsHeader(header.getName())) {
                throw new SsdpInvalidMessageException("SsdpAlive without " + header.getName() + ": " + this);
            }
        }
        if (!isHeaderEqual(SsdpAliveHeader.NTS.getName(), NTS_ALIVE)) {
            throw new SsdpInvalidMessageException("SsdpAlive with NTS other than " + NTS_ALIVE + ": " + this);
        }
    }
}

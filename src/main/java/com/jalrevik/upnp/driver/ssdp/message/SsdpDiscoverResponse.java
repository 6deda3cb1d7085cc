/*
 * A search answer: a fixed status line plus headers. validate requires only LOCATION, ST and USN,
 * so answers without CACHE-CONTROL, DATE, EXT or SERVER are accepted.
 */
package com.jalrevik.upnp.driver.ssdp.message;

import java.util.Map;

/**
 * HTTP/1.1 200 OK sent by a device to the address and port an M-SEARCH came from.
 */
public class SsdpDiscoverResponse extends SsdpMessage {

    public SsdpDiscoverResponse(Map<String, String> headers) {
        super(headers);
    }

    @Override
    public String getHeader() {
        return "HTTP/1.1 200 OK";
    }

    public String get(SsdpDiscoverResponseHeader header) {
        return getHeaderValue(header.getName());
    }

    @Override
    void validate() throws SsdpInvalidMessageException {
        // Unlike the NOTIFY types, no header value is checked here: any ST and any LOCATION text
        // pass.
        for (SsdpDiscoverResponseHeader header : SsdpDiscoverResponseHeader.values()) {
            if (header.isRequired() && !containsHeader(header.getName())) {
                throw new SsdpInvalidMessageException("SsdpDiscoverResponse without " + header.getName() + ": " + this);
            }
        }
    }
}

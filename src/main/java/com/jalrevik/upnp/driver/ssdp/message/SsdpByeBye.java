/*
 * A byebye NOTIFY shares its request line with an alive. Only NT, NTS and USN are required, so it
 * carries no LOCATION or max-age. validate tells it apart from an alive solely by the NTS value.
 */
package com.jalrevik.upnp.driver.ssdp.message;

import java.util.Map;

/**
 * NOTIFY * with NTS ssdp:byebye: a device leaves the network.
 */
public class SsdpByeBye extends SsdpMessage {

    public static final String NTS_BYEBYE = "ssdp:byebye";

    public SsdpByeBye(Map<String, String> headers) {
        super(headers);
    }

    @Override
    public String getHeader() {
        return "NOTIFY * HTTP/1.1";
    }

    public String get(SsdpByeByeHeader header) {
        return getHeaderValue(header.getName());
    }

    @Override
    void validate() throws SsdpInvalidMessageException {
        // A missing header is reported before a wrong NTS value, so a message without NTS fails
        // with the missing-header text.
        for (SsdpByeByeHeader header : SsdpByeByeHeader.values()) {
            if (header.isRequired() && !containsHeader(header.getName())) {
                throw new SsdpInvalidMessageException("SsdpByeBye without " + header.getName() + ": " + this);
            }
        }
        if (!isHeaderEqual(SsdpByeByeHeader.NTS.getName(), NTS_BYEBYE)) {
            throw new SsdpInvalidMessageException("SsdpByeBye with NTS other than " + NTS_BYEBYE + ": " + this);
        }
    }
}

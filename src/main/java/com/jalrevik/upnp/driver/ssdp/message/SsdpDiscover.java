package com.jalrevik.upnp.driver.ssdp.message;

import java.util.Map;
import java.util.TreeMap;

/**
 * M-SEARCH * HTTP/1.1: a search for devices matching ST, each answering within MX seconds.
 */
public class SsdpDiscover extends SsdpMessage {

    public static final String REQUEST_LINE = "M-SEARCH * HTTP/1.1";
    public static final String HOST = "HOST";
    public static final String MAN = "MAN";
    public static final String MX = "MX";
    public static final String ST = "ST";
    public static final String MAN_DISCOVER = "\"ssdp:discover\"";

    private String requestLine;

    /**
     * A received search, with the request line of its packet.
     */
    public SsdpDiscover(String requestLine, Map<String, String> headers) {
        super(headers);
        this.requestLine = requestLine;
    }

    /**
     * A search to send to the SSDP group for the search target st.
     */
    public SsdpDiscover(String st, int mx) {
        super(new TreeMap<String, String>());
        this.requestLine = REQUEST_LINE;
        setHeaderValue(HOST, getSsdpAddress() + ":" + getSsdpPort());
        setHeaderValue(MAN, MAN_DISCOVER);
        setHeaderValue(MX, Integer.toString(mx));
        setHeaderValue(ST, st);
    }

    @Override
    public String getHeader() {
        return requestLine;
    }

    public String getSt() {
        return getHeaderValue(ST);
    }

    public int getMx() {
        return getInt(MX);
    }

    /**
     * MAN must be "ssdp:discover" (quotes included), ST present and MX a number.
     */
    @Override
    void validate() throws SsdpInvalidMessageException {
        if (requestLine == null || !requestLine.trim().startsWith("M-SEARCH")) {
            throw new SsdpInvalidMessageException("SsdpDiscover with request line: " + requestLine);
        }
        if (!isHeaderEqual(MAN, MAN_DISCOVER)) {
            throw new SsdpInvalidMessageException("SsdpDiscover with MAN other than " + MAN_DISCOVER + ": " + this);
        }
        if (!containsHeader(ST)) {
            throw new SsdpInvalidMessageException("SsdpDiscover without ST: " + this);
        }
        try {
            getMx();
        } catch (NumberFormatException e) {
            throw new SsdpInvalidMessageException("SsdpDiscover without a numeric MX: " + this, e);
        }
    }
}

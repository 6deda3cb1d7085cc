package com.jalrevik.upnp.driver.ssdp.message;

/**
 * Headers of the unicast answer to an M-SEARCH.
 */
public enum SsdpDiscoverResponseHeader {

    CACHE_CONTROL("CACHE-CONTROL", SsdpMessage.OPTIONAL),
    DATE("DATE", SsdpMessage.OPTIONAL),
    EXT("EXT", SsdpMessage.OPTIONAL),
    LOCATION("LOCATION", SsdpMessage.REQUIRED),
    SERVER("SERVER", SsdpMessage.OPTIONAL),
    ST("ST", SsdpMessage.REQUIRED),
    USN("USN", SsdpMessage.REQUIRED);

    private final String name;
    private final boolean required;

    private SsdpDiscoverResponseHeader(String name, boolean required) {
        this.name = name;
        this.required = required;
    }

    /**
     * The header as it stands in the packet (and as the parsed map's key).
     */
    public String getName() {
        return name;
    }

    public boolean isRequired() {
        return required;
    }
}

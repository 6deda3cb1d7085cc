package com.jalrevik.upnp.driver.ssdp.message;

/**
 * Headers of a NOTIFY ssdp:alive. HOST, CACHE-CONTROL and SERVER are optional so that lax
 * devices are still found; a missing max-age gives the default cache time.
 */
public enum SsdpAliveHeader {

    HOST("HOST", SsdpMessage.OPTIONAL),
    CACHE_CONTROL("CACHE-CONTROL", SsdpMessage.OPTIONAL),
    LOCATION("LOCATION", SsdpMessage.REQUIRED),
    NT("NT", SsdpMessage.REQUIRED),
    NTS("NTS", SsdpMessage.REQUIRED),
    SERVER("SERVER", SsdpMessage.OPTIONAL),
    USN("USN", SsdpMessage.REQUIRED);

    private final String name;
    private final boolean required;

    private SsdpAliveHeader(String name, boolean required) {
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

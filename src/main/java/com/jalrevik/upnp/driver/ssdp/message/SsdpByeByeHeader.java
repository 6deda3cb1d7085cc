package com.jalrevik.upnp.driver.ssdp.message;

/**
 * Headers of a NOTIFY ssdp:byebye.
 */
public enum SsdpByeByeHeader {

    HOST("HOST", SsdpMessage.OPTIONAL),
    NT("NT", SsdpMessage.REQUIRED),
    NTS("NTS", SsdpMessage.REQUIRED),
    USN("USN", SsdpMessage.REQUIRED);

    private final String name;
    private final boolean required;

    private SsdpByeByeHeader(String name, boolean required) {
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

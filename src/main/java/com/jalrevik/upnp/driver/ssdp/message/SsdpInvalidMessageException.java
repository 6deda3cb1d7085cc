package com.jalrevik.upnp.driver.ssdp.message;

/**
 * A packet that is no SSDP message this driver understands, or a message that is refused.
 */
public class SsdpInvalidMessageException extends Exception {

    private static final long serialVersionUID = 1L;

    public SsdpInvalidMessageException(String message) {
        super(message);
    }

    public SsdpInvalidMessageException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * A well-formed message that is refused for the device uuid.
     */
    public SsdpInvalidMessageException(String message, SsdpMessage ssdpMessage, String uuid) {
        super(message + " uuid: " + uuid + " message: " + ssdpMessage);
    }
}

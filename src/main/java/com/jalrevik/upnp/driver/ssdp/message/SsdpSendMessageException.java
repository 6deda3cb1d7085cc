/*
 * A checked exception for a failed send. The second constructor puts both the message and the
 * cause text into its message and keeps the cause.
 */
package com.jalrevik.upnp.driver.ssdp.message;

public class SsdpSendMessageException extends Exception {

    private static final long serialVersionUID = 1L;

    public SsdpSendMessageException(String message) {
        super(message);
    }

    public SsdpSendMessageException(SsdpMessage ssdpMessage, Exception cause) {
        super("Unable to send " + ssdpMessage + ": " + cause, cause);
    }
}

package com.jalrevik.upnp;

/**
 * A GENA subscription to a device's events could not be made or renewed.
 */
public class ClientSubscriptionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ClientSubscriptionException(String message) {
        super(message);
    }

    public ClientSubscriptionException(String message, Throwable cause) {
        super(message, cause);
    }
}

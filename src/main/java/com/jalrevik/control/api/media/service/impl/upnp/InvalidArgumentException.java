package com.jalrevik.control.api.media.service.impl.upnp;

/**
 * An argument of a call names no fitting device or service.
 */
public class InvalidArgumentException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidArgumentException(String message) {
        super(message);
    }
}

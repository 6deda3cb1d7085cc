package com.jalrevik.upnp.servlethandlers;

/**
 * UPnP control (SOAP) error codes and the SOAP fault code, as sent in a fault's UPnPError.
 */
public interface ControlConstants {

    public static final String FAULT_CODE_CLIENT = "Client";
    public static final int INVALID_ACTION = 401;
    public static final int INVALID_ARGS = 402;
    public static final int ACTION_FAILED = 501;
}

/*
 * A checked exception that carries only a message and no cause.
 */
package com.jalrevik.upnp.driver.advert;

public class UpnpDeviceAdvertiserException extends Exception {

    private static final long serialVersionUID = 1L;

    public UpnpDeviceAdvertiserException(String message) {
        super(message);
    }
}

package com.jalrevik.upnp.driver;

/**
 * Told of each SSDP message sent or handled (as an Action) and of each failure.
 */
public interface UpnpEventListener {

    void action(Action action);

    void onException(Exception exception);
}

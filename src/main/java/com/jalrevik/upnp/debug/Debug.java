package com.jalrevik.upnp.debug;

import com.jalrevik.upnp.driver.common.Logger;

/**
 * Debug trace of the driver's shutdown steps; it goes to the driver's debug log.
 */
public abstract class Debug {

    public static void dprint(String message) {
        Logger.log("DEBUG|" + message);
    }
}

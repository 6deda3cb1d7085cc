package com.jalrevik.upnp.driver.common;

import java.net.MulticastSocket;

public abstract class CloseHelper {

    /**
     * Null-safe; closing also ends a receive() blocked on the socket.
     */
    public static void closeMulticastSocket(MulticastSocket socket) {
        if (socket != null && !socket.isClosed()) {
            socket.close();
        }
    }
}

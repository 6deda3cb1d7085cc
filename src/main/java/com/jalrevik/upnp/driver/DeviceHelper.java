/*
 * Helpers that describe a device for logs and probe its description document over HTTP. All are
 * static and keep no state, so each probe opens and closes its own connection and callers may use
 * them from any thread.
 */
package com.jalrevik.upnp.driver;

import com.jalrevik.upnp.driver.common.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class DeviceHelper {

    private static final int TIMEOUT_MILLIS = 5000;

    /**
     * What the device says it is (its SERVER header), else where it lives.
     */
    public static String getIdentity(Device device) {
        String server = device.getServer();
        return server == null || server.length() == 0 ? device.getLocation() : server;
    }

    public static String getSummary(Device device) {
        return "[" + getIdentity(device) + " location: " + device.getLocation() + " status: "
                + device.getStatus() + " lastSeen: " + device.getLastSeenAsString() + "]";
    }

    /**
     * Whether the description at the device's LOCATION answers 200 within 5 seconds. With
     * readBody the document is also read and must hold a root element.
     */
    public static boolean isDescriptionXmlAvailable(Device device, boolean readBody) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(device.getLocation()).openConnection();
            // Both timeouts are needed: the connect timeout bounds reaching the host and the read
            // timeout bounds waiting for the status line and body. Without them a silent device
            // could block the caller indefinitely.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            if (!readBody) {
                return true;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    // Any line containing "<root" counts as the root element, and the rest of the
                    // body is left unread.
                    if (line.contains("<root")) {
                        return true;
                    }
                }
                return false;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A malformed URL, a refused connection and a timeout are all IOExceptions, so each
            // ends here: it is logged and reported as unavailable rather than thrown.
            Logger.log("UPNP|DESCRIPTION_UNAVAILABLE|" + device.getLocation() + " " + e);
            return false;
        } finally {
            // This runs on every return path, including the early ones after the status check.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

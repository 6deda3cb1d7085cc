/*
 * Gives wall-clock time in epoch milliseconds and its local-time text form.
 */
package com.jalrevik.upnp.driver.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class TimeHelper {

    public static long getNow() {
        return System.currentTimeMillis();
    }

    /**
     * Local time with milliseconds, e.g. "2024-05-01 12:30:05.123".
     */
    public static String toString(long time) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time));
    }
}

package com.jalrevik.upnp.driver.common;

public abstract class StringHelper {

    /**
     * A missing value reads as the empty string.
     */
    public static String getNullSafeValue(String value) {
        return value == null ? "" : value;
    }
}

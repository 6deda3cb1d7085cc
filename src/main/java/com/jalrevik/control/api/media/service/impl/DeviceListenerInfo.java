package com.jalrevik.control.api.media.service.impl;

import java.net.URL;

/**
 * A listener of devices that come and go: its callback URL and the credentials it registered with. Two listeners
 * are the same when their URLs are.
 */
public class DeviceListenerInfo {

    private String username;
    private String password;
    private URL url;

    public DeviceListenerInfo(String username, String password, URL url) {
        this.username = username;
        this.password = password;
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public URL getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DeviceListenerInfo
                && url.toExternalForm().equals(((DeviceListenerInfo) obj).url.toExternalForm());
    }

    @Override
    public int hashCode() {
        return url.toExternalForm().hashCode();
    }

    @Override
    public String toString() {
        return "DeviceListenerInfo [username=" + username + ", url=" + url + "]";
    }
}

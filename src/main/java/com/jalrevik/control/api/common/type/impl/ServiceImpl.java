/*
 * Names a device service by its type and control URL; both are fixed once constructed, and the
 * no-argument constructor leaves both null.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.Service;

public class ServiceImpl implements Service {

    private static final long serialVersionUID = 1L;

    private String type;
    private String controlURL;

    public ServiceImpl() {
    }

    /**
     * Either argument may be null; no check is made.
     */
    public ServiceImpl(String type, String controlURL) {
        this.type = type;
        this.controlURL = controlURL;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getControlURL() {
        return controlURL;
    }

    @Override
    public String toString() {
        return "ServiceImpl [type=" + type + ", controlURL=" + controlURL + "]";
    }
}

/*
 * A reply that carries a list of devices along with the inherited errors.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.DeviceResponse;

import java.util.ArrayList;
import java.util.List;

public class DeviceResponseImpl extends APIResponseImpl implements DeviceResponse {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty, but setDevices stores the given list as it is, null included.
     */
    private List<Device> devices = new ArrayList<Device>();

    @Override
    public List<Device> getDevices() {
        return devices;
    }

    @Override
    public void setDevices(List<Device> devices) {
        // Unlike setErrors, this neither copies the list nor replaces null, so setDevices(null)
        // makes getDevices return null.
        this.devices = devices;
    }

    @Override
    public String toString() {
        // Reads the errors through getErrors, since the errors field is private to
        // APIResponseImpl.
        return "DeviceResponseImpl [devices=" + devices + ", errors=" + getErrors() + "]";
    }
}

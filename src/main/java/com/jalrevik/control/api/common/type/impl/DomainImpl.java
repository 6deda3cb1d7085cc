/*
 * A domain: its id, name, whether it is alive and the devices active in it.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.Domain;

import java.util.ArrayList;
import java.util.List;

public class DomainImpl implements Domain {

    private static final long serialVersionUID = 1L;

    private String domainId;
    private String domainName;
    private boolean alive;
    /**
     * Starts empty, and the getter returns this live list, so callers add devices by changing what
     * it returns; the other fields have no setter and keep their defaults.
     */
    private List<Device> activeDevices = new ArrayList<Device>();

    @Override
    public String getDomainId() {
        return domainId;
    }

    @Override
    public String getDomainName() {
        return domainName;
    }

    @Override
    public boolean isAlive() {
        return alive;
    }

    @Override
    public List<Device> getActiveDevices() {
        return activeDevices;
    }
}

/*
 * One current shift: a device, known by name and UUID, and the source and target domains it is
 * shifted between.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.CurrentShift;

public class CurrentShiftImpl implements CurrentShift {

    private static final long serialVersionUID = 1L;

    private String deviceName;
    private String deviceUUID;
    /**
     * Only the device UUID and the two domain ids have setters; the device and domain names have
     * none.
     */
    private String sourceDomainId;
    private String sourceDomainName;
    private String targetDomainId;
    private String targetDomainName;

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String getDeviceUUID() {
        return deviceUUID;
    }

    @Override
    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    @Override
    public String getSourceDomainId() {
        return sourceDomainId;
    }

    @Override
    public void setSourceDomainId(String sourceDomainId) {
        this.sourceDomainId = sourceDomainId;
    }

    @Override
    public String getSourceDomainName() {
        return sourceDomainName;
    }

    @Override
    public String getTargetDomainId() {
        return targetDomainId;
    }

    @Override
    public void setTargetDomainId(String targetDomainId) {
        this.targetDomainId = targetDomainId;
    }

    @Override
    public String getTargetDomainName() {
        return targetDomainName;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity rests on the device UUID alone, and any CurrentShift implementation may match,
        // not only this class. When deviceUUID is null the object equals no object, itself
        // included.
        return obj instanceof CurrentShift && deviceUUID != null
                && deviceUUID.equals(((CurrentShift) obj).getDeviceUUID());
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal UUIDs give the same hash, and null gives 0. Because both
        // depend on deviceUUID, calling setDeviceUUID while the object sits in a hash set or map
        // leaves it under the wrong hash.
        return deviceUUID == null ? 0 : deviceUUID.hashCode();
    }

    @Override
    public String toString() {
        // Leaves out the domain names, so two shifts that differ only there print the same.
        return "CurrentShiftImpl [deviceName=" + deviceName + ", deviceUUID=" + deviceUUID + ", sourceDomainId="
                + sourceDomainId + ", targetDomainId=" + targetDomainId + "]";
    }
}

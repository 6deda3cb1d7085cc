/*
 * The description of a device: UUID, friendly name, type, make and model, serial number, base URI,
 * icons and services. It also holds flags and ids for sharing, channels and shifting, plus a free
 * map of extra properties. Equality and hashing rest on the UUID alone, as in CurrentShiftImpl.
 * The setters store the given references without copying, so a caller that keeps and changes a
 * passed array, list or map changes this device.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.Icon;
import com.jalrevik.control.api.common.type.Service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceImpl implements Device {

    private static final long serialVersionUID = 1L;

    /**
     * The field is named UUID in upper case, while getUUID and setUUID read and write it.
     */
    private String UUID;
    private String friendlyName;
    private String deviceType;
    private String manufacturer;
    private String modelName;
    private String modelNumber;
    private String modelDescription;
    private String serialNumber;
    private String baseURI;
    /**
     * Icons, services and properties start empty rather than null, so a device that was never
     * filled in can still be looped over.
     */
    private Icon[] icons = new Icon[0];
    private List<Service> services = new ArrayList<Service>();
    private String capabilityRating;
    private String versionPlatform;
    private boolean shared;
    private boolean channel;
    private String channelId;
    private String channelUsername;
    private boolean usedAsShiftSource;
    private String sharedTo;
    private Map<String, String> properties = new HashMap<String, String>();

    @Override
    public String getUUID() {
        return UUID;
    }

    @Override
    public void setUUID(String uuid) {
        this.UUID = uuid;
    }

    @Override
    public String getFriendlyName() {
        return friendlyName;
    }

    @Override
    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    @Override
    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public String getManufacturer() {
        return manufacturer;
    }

    @Override
    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    @Override
    public String getModelName() {
        return modelName;
    }

    @Override
    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    @Override
    public String getModelNumber() {
        return modelNumber;
    }

    @Override
    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    @Override
    public String getModelDescription() {
        return modelDescription;
    }

    @Override
    public void setModelDescription(String modelDescription) {
        this.modelDescription = modelDescription;
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public String getBaseURI() {
        return baseURI;
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    @Override
    public Icon[] getIcons() {
        return icons;
    }

    @Override
    public void setIcons(Icon[] icons) {
        // Stores the given array itself, so null here makes getIcons return null, unlike the empty
        // default.
        this.icons = icons;
    }

    @Override
    public List<Service> getServices() {
        // Returns the live list, so callers can add services to it directly.
        return services;
    }

    public void setServices(List<Service> services) {
        // Stores the given list itself, so null makes getServices return null.
        this.services = services;
    }

    @Override
    public String getCapabilityRating() {
        return capabilityRating;
    }

    public void setCapabilityRating(String capabilityRating) {
        this.capabilityRating = capabilityRating;
    }

    @Override
    public String getVersionPlatform() {
        return versionPlatform;
    }

    public void setVersionPlatform(String versionPlatform) {
        this.versionPlatform = versionPlatform;
    }

    @Override
    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    @Override
    public boolean isChannel() {
        return channel;
    }

    public void setChannel(boolean channel) {
        this.channel = channel;
    }

    @Override
    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    @Override
    public String getChannelUsername() {
        return channelUsername;
    }

    public void setChannelUsername(String channelUsername) {
        this.channelUsername = channelUsername;
    }

    /**
     * usedAsShiftSource and sharedTo have getters only, so within this class they stay false and
     * null.
     */
    @Override
    public boolean isUsedAsShiftSource() {
        return usedAsShiftSource;
    }

    @Override
    public String getSharedTo() {
        return sharedTo;
    }

    @Override
    public Map<String, String> getProperties() {
        // Returns the live map, and getProperty reads the same map.
        return properties;
    }

    @Override
    public String getProperty(String name) {
        // Returns null both when the name is absent and when it maps to null, and the two cases
        // cannot be told apart here.
        return properties.get(name);
    }

    @Override
    public boolean equals(Object obj) {
        // Any Device implementation with an equal UUID matches, and a device with a null UUID
        // equals no object, itself included. Because hashCode also uses UUID, calling setUUID
        // while the device sits in a hash set or map leaves it under the wrong hash.
        return obj instanceof Device && UUID != null && UUID.equals(((Device) obj).getUUID());
    }

    @Override
    public int hashCode() {
        return UUID == null ? 0 : UUID.hashCode();
    }

    @Override
    public String toString() {
        // Prints only the UUID, name and type, not the services or properties.
        return "DeviceImpl [UUID=" + UUID + ", friendlyName=" + friendlyName + ", deviceType=" + deviceType + "]";
    }
}

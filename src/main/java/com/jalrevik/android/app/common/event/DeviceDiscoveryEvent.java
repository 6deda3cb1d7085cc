/*
 * Immutable carrier for one device's friendly name, serial number, manufacturer, model name, model
 * number, model description and a millisecond timestamp, layered on the row id and domain kept by
 * GenericEvent. The short constructor delegates to the full one with row id -1, and the full
 * constructor lets a caller supply any row id. Getters return the stored values unchanged, and
 * toString prints them after the base fields.
 */
package com.jalrevik.android.app.common.event;

/**
 * Record of one discovered device, stored in the database by JalrevikEventManager and later sent and
 * deleted by EventTransmitter. There are no setters, so values are fixed at construction.
 */
public final class DeviceDiscoveryEvent
    extends GenericEvent {

    private String friendlyName;
    
    private String serialNumber;
    
    private String manufacturer;
    
    private String modelName;
    
    private String modelNumber;
    
    private String modelDescription;
    
    /**
     * System.currentTimeMillis() taken in registerDeviceDiscovery when the event is built, so it
     * records discovery time, not send time.
     */
    private long timestamp;
    
    public DeviceDiscoveryEvent(final String jalrevikDomain, final String friendlyName, final String serialNumber,
        final String manufacturer, final String modelName, final String modelNumber,
        final String modelDescription, final long timestamp) {
        // JalrevikEventManager.registerDeviceDiscovery builds events through this form, so they
        // carry row id -1 unless rebuilt through the full constructor with another id.
        this(-1, jalrevikDomain, friendlyName, serialNumber, manufacturer,
            modelName, modelNumber, modelDescription, timestamp);
    }
    
    public DeviceDiscoveryEvent(final long rowId, final String jalrevikDomain, final String friendlyName,
        final String serialNumber, final String manufacturer, final String modelName, final String modelNumber,
        final String modelDescription, final long timestamp) {
        // The base constructor must run first in Java, so row id and domain are set before the
        // device fields.
        super(rowId, jalrevikDomain);

        this.friendlyName = friendlyName;
        this.serialNumber = serialNumber;
        this.manufacturer = manufacturer;
        this.modelName = modelName;
        this.modelNumber = modelNumber;
        this.modelDescription = modelDescription;
        this.timestamp = timestamp;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
    
    public String getSerialNumber() {
        return serialNumber;
    }
    
    public String getManufacturer() {
        return manufacturer;
    }
    
    public String getModelName() {
        return modelName;
    }
    
    public String getModelNumber() {
        return modelNumber;
    }
    
    public String getModelDescription() {
        return modelDescription;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    @Override
    public String toString() {
        // Nests the base string, e.g.
        // "[[rowId=-1,jalrevikDomain=d],friendlyName=...,timestamp=...]". Null fields print as
        // "null".
        final StringBuilder result = new StringBuilder();
        result.append("[");
        result.append(super.toString());
        result.append(",friendlyName="); result.append(friendlyName);
        result.append(",serialNumber="); result.append(serialNumber);
        result.append(",manufacturer="); result.append(manufacturer);
        result.append(",modelName="); result.append(modelName);
        result.append(",modelNumber="); result.append(modelNumber);
        result.append(",modelDescription="); result.append(modelDescription);
        result.append(",timestamp="); result.append(timestamp);
        result.append("]");
        return result.toString();
    }
    
}

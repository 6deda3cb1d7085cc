/*
 * Immutable record of one play: the reporting domain and row id from GenericEvent, this device's
 * id and build customer, identity fields of the source and player devices, the played item as XML,
 * and a creation timestamp. JalrevikEventManager.registerPlayEvent fills it through the short
 * constructor and inserts it into the database; EventTransmitter reads batches back, sends each
 * through the network manager and then deletes it. The full constructor accepts an explicit row
 * id, and every getter returns its stored value unchanged.
 */
package com.jalrevik.android.app.common.event;

public final class PlayEvent
    extends GenericEvent {

    /**
     * The Android device id, or a generated UUID when none was available.
     */
    private String uniqueDeviceId;
    
    /**
     * Build customer read through ConfigUtils when the manager was constructed.
     */
    private String customer;
    
    /**
     * Together with mediaTargetDomain, JalrevikEventManager sets this according to whether the
     * source is embedded, shared or neither.
     */
    private String mediaSourceDomain;
    
    /**
     * This and the next three fields are copied from the play item's media source Device.
     */
    private String mediaSourceUUID;
    
    private String mediaSourceFriendlyName;
    
    private String mediaSourceManufacturer;
    
    private String mediaSourceModelName;
    
    /**
     * Either one of the two "Not Shifted" labels or, for a shared source, the reporting domain.
     */
    private String mediaTargetDomain;
    
    /**
     * This and the next three fields are copied from the play item's media player Device.
     */
    private String mediaPlayerUUID;
    
    private String mediaPlayerFriendlyName;
    
    private String mediaPlayerManufacturer;
    
    private String mediaPlayerModelName;
    
    /**
     * DIDL generated from the play item's node; it is printed whole by toString, which is logged
     * on registration and on sending.
     */
    private String itemXML;
    
    /**
     * System.currentTimeMillis() at registration, so queued events keep their play time, not their
     * send time.
     */
    private long timestamp;
    
    public PlayEvent(final String jalrevikDomain, final String uniqueDeviceId, final String customer,
        final String mediaSourceDomain, final String mediaSourceUUID,
        final String mediaSourceFriendlyName, final String mediaSourceManufacturer,
        final String mediaSourceModelName, final String mediaTargetDomain,
        final String mediaPlayerUUID, final String mediaPlayerFriendlyName,
        final String mediaPlayerManufacturer, final String mediaPlayerModelName,
        final String itemXML, final long timestamp) {
        // Delegates with row id -1, the value every event from registerPlayEvent carries.
        this(-1, jalrevikDomain, uniqueDeviceId, customer,
            mediaSourceDomain, mediaSourceUUID, mediaSourceFriendlyName,
            mediaSourceManufacturer, mediaSourceModelName, mediaTargetDomain,
            mediaPlayerUUID, mediaPlayerFriendlyName, mediaPlayerManufacturer,
            mediaPlayerModelName, itemXML, timestamp);
    }
    
    public PlayEvent(final long rowId, final String jalrevikDomain, final String uniqueDeviceId, final String customer,
        final String mediaSourceDomain, final String mediaSourceUUID,
        final String mediaSourceFriendlyName, final String mediaSourceManufacturer,
        final String mediaSourceModelName, final String mediaTargetDomain,
        final String mediaPlayerUUID, final String mediaPlayerFriendlyName,
        final String mediaPlayerManufacturer, final String mediaPlayerModelName,
        final String itemXML, final long timestamp) {
        
        // The base constructor must run first in Java, so row id and domain are set before the
        // play fields.
        super(rowId, jalrevikDomain);

        this.uniqueDeviceId = uniqueDeviceId;
        this.customer = customer;
        this.mediaSourceDomain = mediaSourceDomain;
        this.mediaSourceUUID = mediaSourceUUID;
        this.mediaSourceFriendlyName = mediaSourceFriendlyName;
        this.mediaSourceManufacturer = mediaSourceManufacturer;
        this.mediaSourceModelName = mediaSourceModelName;
        this.mediaTargetDomain = mediaTargetDomain;
        this.mediaPlayerUUID = mediaPlayerUUID;
        this.mediaPlayerFriendlyName = mediaPlayerFriendlyName;
        this.mediaPlayerManufacturer = mediaPlayerManufacturer;
        this.mediaPlayerModelName = mediaPlayerModelName;
        this.itemXML = itemXML;
        this.timestamp = timestamp;
    }
    
    public String getUniqueDeviceId() {
        return uniqueDeviceId;
    }
    
    public String getCustomer() {
        return customer;
    }
    
    public String getMediaSourceDomain() {
        return mediaSourceDomain;
    }
    
    public String getMediaSourceUUID() {
        return mediaSourceUUID;
    }
    
    public String getMediaSourceFriendlyName() {
        return mediaSourceFriendlyName;
    }
    
    public String getMediaSourceManufacturer() {
        return mediaSourceManufacturer;
    }
    
    public String getMediaSourceModelName() {
        return mediaSourceModelName;
    }
    
    public String getMediaTargetDomain() {
        return mediaTargetDomain;
    }
    
    public String getMediaPlayerUUID() {
        return mediaPlayerUUID;
    }
    
    public String getMediaPlayerFriendlyName() {
        return mediaPlayerFriendlyName;
    }
    
    public String getMediaPlayerManufacturer() {
        return mediaPlayerManufacturer;
    }
    
    public String getMediaPlayerModelName() {
        return mediaPlayerModelName;
    }
    
    public String getItemXML() {
        return itemXML;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    /**
     * Nests the base string, e.g. "[[rowId=-1,jalrevikDomain=d],uniqueDeviceId=...]". Unlike the
     * field order, itemXML is printed last, after timestamp.
     */
    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append("[");
        result.append(super.toString());
        result.append(",uniqueDeviceId="); result.append(uniqueDeviceId);
        result.append(",customer="); result.append(customer);
        result.append(",mediaSourceDomain="); result.append(mediaSourceDomain);
        result.append(",mediaSourceUUID="); result.append(mediaSourceUUID);
        result.append(",mediaSourceFriendlyName="); result.append(mediaSourceFriendlyName);
        result.append(",mediaSourceManufacturer="); result.append(mediaSourceManufacturer);
        result.append(",mediaSourceModelName="); result.append(mediaSourceModelName);
        result.append(",mediaTargetDomain="); result.append(mediaTargetDomain);
        result.append(",mediaPlayerUUID="); result.append(mediaPlayerUUID);
        result.append(",mediaPlayerFriendlyName="); result.append(mediaPlayerFriendlyName);
        result.append(",mediaPlayerManufacturer="); result.append(mediaPlayerManufacturer);
        result.append(",mediaPlayerModelName="); result.append(mediaPlayerModelName);
        result.append(",timestamp="); result.append(timestamp);
        result.append(",itemXML="); result.append(itemXML);
        result.append("]");
        return result.toString();
    }
    
}

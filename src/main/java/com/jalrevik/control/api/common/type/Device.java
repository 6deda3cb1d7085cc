package com.jalrevik.control.api.common.type;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A UPnP device (media server, renderer, master) as the control API and its REST form describe it, with the
 * account's flags: shared (shifted to another place), channel, and the place it is shared to. Two devices are
 * equal when their UUIDs are.
 */
public interface Device extends Serializable {

    /** Device type prefix of media servers (a device's type starts with it, whatever its version). */
    String MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer";

    /** Device type prefix of media renderers (players). */
    String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer";

    String getUUID();

    void setUUID(String uuid);

    String getFriendlyName();

    void setFriendlyName(String friendlyName);

    String getDeviceType();

    String getManufacturer();

    void setManufacturer(String manufacturer);

    String getModelName();

    void setModelName(String modelName);

    String getModelNumber();

    void setModelNumber(String modelNumber);

    String getModelDescription();

    void setModelDescription(String modelDescription);

    String getSerialNumber();

    /**
     * @return the base of the device's URLs, e.g. http://host:port/ (a master serves its REST API there)
     */
    String getBaseURI();

    Icon[] getIcons();

    void setIcons(Icon[] icons);

    List<Service> getServices();

    /**
     * @return the capability rating of a Jalrevik device, a number as text
     */
    String getCapabilityRating();

    String getVersionPlatform();

    boolean isShared();

    boolean isChannel();

    String getChannelId();

    /**
     * @return the user owning the channel
     */
    String getChannelUsername();

    /**
     * @return whether the device is the source of a shift (to {@link #getSharedTo()})
     */
    boolean isUsedAsShiftSource();

    /**
     * @return the user the device is shifted to
     */
    String getSharedTo();

    /**
     * @return the device's free properties; the map is the device's own, changes to it stay
     */
    Map<String, String> getProperties();

    String getProperty(String name);
}

package com.jalrevik.control.api.common.type;

import java.io.Serializable;

/**
 * A shift (connection): a media source of a source place made available in a target place. Two shifts are equal
 * when their device UUIDs are.
 */
public interface CurrentShift extends Serializable {

    String getDeviceName();

    String getDeviceUUID();

    void setDeviceUUID(String deviceUUID);

    String getSourceDomainId();

    void setSourceDomainId(String sourceDomainId);

    String getSourceDomainName();

    String getTargetDomainId();

    void setTargetDomainId(String targetDomainId);

    String getTargetDomainName();
}

package com.jalrevik.control.api.common.type;

/**
 * The mime types a device accepts (a player's sink protocol info).
 */
public interface DeviceCapabilities extends APIResponse {

    String[] getSupportedMimeTypes();

    void setSupportedMimeTypes(String[] supportedMimeTypes);
}

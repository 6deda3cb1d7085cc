/*
 * A reply that lists the mime types a device supports.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.DeviceCapabilities;

public class DeviceCapabilitiesImpl extends APIResponseImpl implements DeviceCapabilities {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty array, not null.
     */
    private String[] supportedMimeTypes = new String[0];

    @Override
    public String[] getSupportedMimeTypes() {
        return supportedMimeTypes;
    }

    @Override
    public void setSupportedMimeTypes(String[] supportedMimeTypes) {
        // Stores the given array itself, null included, so a caller that later changes the array
        // changes this reply.
        this.supportedMimeTypes = supportedMimeTypes;
    }
}

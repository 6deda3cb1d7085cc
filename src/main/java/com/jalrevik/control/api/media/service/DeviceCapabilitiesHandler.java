/*
 * Declares one method that takes device, session and user ids and returns DeviceCapabilities.
 */
package com.jalrevik.control.api.media.service;

import com.jalrevik.control.api.common.type.DeviceCapabilities;

public interface DeviceCapabilitiesHandler {
	public DeviceCapabilities getDeviceCapabilities(String deviceId, String sessionId, String userId);
}

/*
 * Declares one lookup that takes a device type, session id and user id and returns a
 * DeviceResponse.
 */
package com.jalrevik.control.api.media.service;

import com.jalrevik.control.api.common.type.DeviceResponse;

public interface DeviceHandler {
	public DeviceResponse getDevicesByType(String deviceType, String sessionId, String userId);
}

/*
 * Declares one call that passes an Integer volume for a device, session and user and returns an
 * APIResponse.
 */
package com.jalrevik.control.api.media.service;

import com.jalrevik.control.api.common.type.APIResponse;

public interface VolumeHandler {
	public APIResponse setVolume(String deviceId, String sessionId, String userId, Integer volume);
}

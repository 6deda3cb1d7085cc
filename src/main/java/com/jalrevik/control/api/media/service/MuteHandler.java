/*
 * Declares one call that passes a Boolean mute flag for a device, session and user and returns an
 * APIResponse.
 */
package com.jalrevik.control.api.media.service;

import com.jalrevik.control.api.common.type.APIResponse;

public interface MuteHandler {
	public APIResponse setMute(String deviceId, String sessionId, String userId, Boolean mute);
}

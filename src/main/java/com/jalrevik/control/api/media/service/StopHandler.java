/*
 * Declares one call on device, session and user ids that returns an APIResponse.
 */
package com.jalrevik.control.api.media.service;

import com.jalrevik.control.api.common.type.APIResponse;

public interface StopHandler {
	public APIResponse stop(String deviceId, String sessionId, String userId);
}

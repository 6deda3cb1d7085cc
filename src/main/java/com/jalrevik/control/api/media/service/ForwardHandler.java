/*
 * Declares one call taking device, session and user ids plus a Long seconds value, returning an
 * APIResponse.
 */
package com.jalrevik.control.api.media.service;

import com.jalrevik.control.api.common.type.APIResponse;

public interface ForwardHandler {
	public APIResponse forward(String deviceId, String sessionId, String userId, Long seconds);
}

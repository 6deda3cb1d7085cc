/*
 * Declares one call taking device, session and user ids plus node and media ids, returning an
 * APIResponse.
 */
package com.jalrevik.control.api.media.service;

import com.jalrevik.control.api.common.type.APIResponse;

public interface PlayHandler {
	public APIResponse play(String deviceId, String sessionId, String userId, String nodeId, String mediaId);
}

/*
 * Declares one query on device, session and user ids that returns a PlayingResponse.
 */
package com.jalrevik.control.api.media.service;

import com.jalrevik.control.api.common.type.PlayingResponse;

public interface PlayingHandler {
	public PlayingResponse isPlaying(String deviceId, String sessionId, String userId);
}

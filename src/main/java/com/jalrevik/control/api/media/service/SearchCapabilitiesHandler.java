/*
 * Declares one query on device, session and user ids that returns SearchCapabilities.
 */
package com.jalrevik.control.api.media.service;

import com.jalrevik.control.api.common.type.SearchCapabilities;

public interface SearchCapabilitiesHandler {
	public SearchCapabilities getSearchCapabilities(String deviceId, String sessionId, String userId);
}

/*
 * Declares one query on device, session and user ids that returns SortCapabilities.
 */
package com.jalrevik.control.api.media.service;

import com.jalrevik.control.api.common.type.SortCapabilities;

public interface SortCapabilitiesHandler {
	public SortCapabilities getSortCapabilities(String deviceId, String sessionId, String userId);
}

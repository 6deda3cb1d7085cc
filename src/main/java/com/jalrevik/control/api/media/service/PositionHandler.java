/*
 * Declares one query on device, session and user ids that returns PositionInfo, the same signature
 * MediaServiceUtil also declares.
 */
package com.jalrevik.control.api.media.service;

import com.jalrevik.control.api.common.type.PositionInfo;

public interface PositionHandler {
	public PositionInfo getPositionInfo(String deviceId, String sessionId, String userId);
}

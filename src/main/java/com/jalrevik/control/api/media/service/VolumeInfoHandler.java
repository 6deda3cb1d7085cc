/*
 * Declares one query returning VolumeInfo, the same signature MediaServiceUtil also declares.
 */
package com.jalrevik.control.api.media.service;

import com.jalrevik.control.api.common.type.VolumeInfo;

public interface VolumeInfoHandler {
	public VolumeInfo getVolumeInfo(String deviceId, String sessionId, String userId);
}

/*
 * Declares a handler that receives its MediaServiceUtil through a setter, which HandlerFactory
 * calls on a shared instance before handing it out. It then adds or removes a callback URL for a
 * device and session.
 */
package com.jalrevik.control.api.media.service;

import com.jalrevik.control.api.common.type.APIResponse;

public interface DeviceListenerHandler {
	public void setResourceHandler(MediaServiceUtil controlAPI);

	public APIResponse addDeviceListener(String deviceId, String sessionId, String callbackUrl);

	public APIResponse removeDeviceListener(String deviceId, String sessionId, String callbackUrl);
}

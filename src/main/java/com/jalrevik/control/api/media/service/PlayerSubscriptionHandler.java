/*
 * Declares a handler whose MediaServiceUtil is injected by setter, which HandlerFactory calls on
 * its single shared instance for each request. The handler then subscribes or unsubscribes a
 * callback for an array of event types on a device.
 */
package com.jalrevik.control.api.media.service;

import com.jalrevik.control.api.common.type.APIResponse;

public interface PlayerSubscriptionHandler {
	public void setResourceHandler(MediaServiceUtil controlAPI);
	
	public APIResponse subscribeToPlayerEvents(String deviceId, String sessionId, String userId, String[] eventTypes, String callback);
	public APIResponse unsubscribeToPlayerEvents(String deviceId, String sessionId, String userId, String[] eventTypes, String callback);
}

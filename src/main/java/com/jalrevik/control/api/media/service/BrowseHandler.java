package com.jalrevik.control.api.media.service;

import com.jalrevik.control.api.common.type.NodeResponse;

/**
 * Exposes the node tree of a device; HandlerFactory builds a fresh instance on every lookup.
 */
public interface BrowseHandler {

	void setResourceHandler(MediaServiceUtil controlAPI);
	
	public NodeResponse browse(String deviceId, String sessionId, String nodeId, String userId);

	/**
	 * Adds sort order, offset and limit paging, and a callback.
	 */
	public NodeResponse browse(String deviceId, String sessionId, String nodeId, String userId, String sort, Long offset, Long limit, String callback);
}

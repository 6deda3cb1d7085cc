/*
 * Declares one search taking device, session, parent and user ids, a query, a sort, a Long offset
 * and limit, and a callback, returning a NodeResponse.
 */
package com.jalrevik.control.api.media.service;

import com.jalrevik.control.api.common.type.NodeResponse;

public interface SearchHandler {
	public NodeResponse search(String deviceId, String sessionId, String parentId, String userId, String query, String sort, Long offset, Long limit, String callback);
}

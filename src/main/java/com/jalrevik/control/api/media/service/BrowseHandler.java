package com.jalrevik.control.api.media.service;

import com.jalrevik.control.api.common.type.NodeResponse;

/**
 * Exposes the node tree of a device; HandlerFactory builds a fresh instance on every lookup.
 */
public interface BrowseHandler {

	void setResourceHandler(MediaServiceUtil controlAPI);
	
	public NodeResponse browse(String username, String password, String mediaServerUUID, String nodeId);

	/**
	 * Adds the result filter, paging by starting index and requested count, and the sort criteria.
	 */
	public NodeResponse browse(String username, String password, String mediaServerUUID, String objectId, String filter, Long startIndex, Long requestedCount, String sortCriteria);
}

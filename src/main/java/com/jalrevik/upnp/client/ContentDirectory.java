package com.jalrevik.upnp.client;

import com.jalrevik.android.remote.upnp.GenericService;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.upnp.UPnPService;

/**
 * Wrapper for a media server's ContentDirectory:1 service. The Dictionary forms take the action's
 * arguments as they are; the others build them from typed values. All return the action's out
 * arguments, e.g. Result (DIDL-Lite), NumberReturned, TotalMatches and UpdateID.
 */
@SuppressWarnings("unchecked")
public class ContentDirectory extends GenericService {

	public static final String BROWSE = "Browse";
	public static final String SEARCH = "Search";
	public static final String GET_SEARCH_CAPABILITIES = "GetSearchCapabilities";
	public static final String GET_SORT_CAPABILITIES = "GetSortCapabilities";

	public ContentDirectory(UPnPService service) {
		super(service);
	}

	public Dictionary<String, Object> browse(Dictionary<String, Object> args) throws Exception {
		return doAction(BROWSE, args);
	}

	/**
	 * @param browseFlag "BrowseMetadata" or "BrowseDirectChildren"
	 * @param requestedCount 0 asks for all children
	 */
	public Dictionary<String, Object> browse(String objectId, String browseFlag, String filter, Long startingIndex,
			Long requestedCount, String sortCriteria) throws Exception {
		Dictionary<String, Object> args = new Hashtable<String, Object>();
		args.put("ObjectID", objectId);
		args.put("BrowseFlag", browseFlag);
		args.put("Filter", filter);
		args.put("StartingIndex", startingIndex);
		args.put("RequestedCount", requestedCount);
		args.put("SortCriteria", sortCriteria);
		return browse(args);
	}

	public Dictionary<String, Object> search(Dictionary<String, Object> args) throws Exception {
		return doAction(SEARCH, args);
	}

	public Dictionary<String, Object> search(String containerId, String searchCriteria, String filter,
			Long startingIndex, Long requestedCount, String sortCriteria) throws Exception {
		Dictionary<String, Object> args = new Hashtable<String, Object>();
		args.put("ContainerID", containerId);
		args.put("SearchCriteria", searchCriteria);
		args.put("Filter", filter);
		args.put("StartingIndex", startingIndex);
		args.put("RequestedCount", requestedCount);
		args.put("SortCriteria", sortCriteria);
		return search(args);
	}

	/**
	 * The properties the server can search on, under "SearchCaps".
	 */
	public Dictionary<String, Object> getSearchCapabilities() throws Exception {
		return doAction(GET_SEARCH_CAPABILITIES, new Hashtable<String, Object>());
	}

	/**
	 * The properties the server can sort on, under "SortCaps".
	 */
	public Dictionary<String, Object> getSortCapabilities() throws Exception {
		return doAction(GET_SORT_CAPABILITIES, new Hashtable<String, Object>());
	}
}

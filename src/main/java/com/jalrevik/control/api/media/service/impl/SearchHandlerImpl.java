/*
 * Runs a media search on a media server and returns the matching items as a NodeResponse.
 * validateInputParams collects any input errors first, and only an error-free response goes on.
 * Then getMethodArgumentsAsDictionary packs the inputs under fixed keys and sends them as a Search
 * call through the control API's invokeMethodOnMasterIfFound. When that call returns null, the
 * search runs locally if the local capability rating allows Search, and otherwise a
 * capability-rating error is returned. The MediaServiceUtil field supplies the control API and the
 * UPnP utility on every path.
 */
package com.jalrevik.control.api.media.service.impl;

import com.jalrevik.control.api.common.type.Error;
import com.jalrevik.control.api.common.type.ErrorCode;
import com.jalrevik.control.api.common.type.NodeResponse;
import com.jalrevik.control.api.common.type.TypeFactory;
import com.jalrevik.control.api.common.util.APIUtil;
import com.jalrevik.control.api.common.util.PermissionsUtil;
import com.jalrevik.control.api.media.service.MediaServiceUtil;
import com.jalrevik.control.api.media.service.SearchHandler;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.upnp.UPnPService;

public class SearchHandlerImpl implements SearchHandler {


	/**
	 * Read on every path of search and passed to HandlerUtil for user validation and service
	 * lookup, so it must be set before search runs; setResourceHandler can swap it after
	 * construction.
	 */
	private MediaServiceUtil resourceHandler;

	public SearchHandlerImpl(MediaServiceUtil resourceHandler) {
		this.resourceHandler = resourceHandler;
	}

	@Override
	public NodeResponse search(String username, String password, String mediaServerUUID,
							   String containerId, String searchCriteria, String filter,
							   Long startingIndex, Long requestedCount, String sortCriteria) {

		//validate
		NodeResponse resp = validateInputParams(username, password,
				mediaServerUUID, containerId, searchCriteria,
				filter, startingIndex, requestedCount, sortCriteria);

		// A response with validation errors is returned as it is, so no remote or local call is
		// made for bad input.
		if (!resp.hasError()) {
			Dictionary<String, Object> args = getMethodArgumentsAsDictionary(username, password,
					mediaServerUUID, containerId, searchCriteria,
					filter, startingIndex, requestedCount, sortCriteria);

			// A non-null result is returned unchanged; only a null result leads into the local
			// branches below.
			resp = resourceHandler.getControlAPI().invokeMethodOnMasterIfFound("urn:com-jalrevik:serviceId:Media", "Search", args, NodeResponse.class,
					ErrorCode.MEDIA_SERVICE_SEARCH_ERROR);
			
			// The local fallback needs both a null remote result and a local capability rating
			// that permits Search.
			if (resp == null && PermissionsUtil.methodSupported(resourceHandler.getControlAPI().getLocalCapabilityRating(), 
					"Search")){
				
				resp = TypeFactory.getInstance(NodeResponse.class);
				// The media server must expose the ContentDirectory service; the lookup gets the
				// caller's credentials as well as the server UUID.
				UPnPService service = HandlerUtil.getUPnPService(resourceHandler, username, password, "urn:upnp-org:serviceId:ContentDirectory", mediaServerUUID);
				if (service != null) {
					// The UPnP utility's result replaces the empty response made above, so that
					// response is only returned when the service lookup fails.
					resp = resourceHandler.getUpnpUtil().search(mediaServerUUID, containerId, searchCriteria, filter, startingIndex, requestedCount, sortCriteria);
				}
				else {
					resp.addError(APIUtil.getInvalidArgumentError("The submitted media server "+mediaServerUUID+" could not be found. Is the server still alive?"));
				}
			}
			else if (resp == null){
				resp = TypeFactory.getInstance(NodeResponse.class);
				Error error = new Error(ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorCode(), ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorDescription(), "Local Device capability rating insufficient for the method requested [Search]");
				resp.addError(error);
			}
		}
		return resp;
	}

	/**
	 * Builds the arguments under the key names the remote Search method reads. When
	 * APIUtil.hasValue(filter) is false, "*" is sent as Filter, and a sortCriteria without a value
	 * is sent as an empty string. A Hashtable throws on null values; these defaults keep Filter
	 * and SortCriteria non-null, and validation has already rejected a null startingIndex or
	 * requestedCount.
	 */
	private Dictionary<String, Object> getMethodArgumentsAsDictionary(String username, String password, String mediaServerUUID, String containerId, String searchCriteria, String filter, Long startingIndex, Long requestedCount, String sortCriteria) {
		Dictionary<String, Object> args = new Hashtable<String, Object>();
		HandlerUtil.addUsernameAndPassword(args, username, password);
		args.put("MediaServerUUID", mediaServerUUID);
		args.put("ContainerID", containerId);
		args.put("SearchCriteria", searchCriteria);
		args.put("Filter", (!APIUtil.hasValue(filter) ? "*" : filter));
		args.put("StartingIndex", startingIndex);
		args.put("RequestedCount", requestedCount);
		args.put("SortCriteria", (!APIUtil.hasValue(sortCriteria) ? "" : sortCriteria));
		return args;
	}

	/**
	 * Gathers every problem instead of stopping at the first. For example, a call with no
	 * mediaServerUUID and a null requestedCount returns one response holding two errors. User
	 * validation runs before the argument checks, and filter and sortCriteria are optional.
	 */
	private NodeResponse validateInputParams(String username, String password, String mediaServerUUID,
											 String containerId, String searchCriteria, String filter,
											 Long startingIndex, Long requestedCount, String sortCriteria) {
		NodeResponse resp = TypeFactory.getInstance(NodeResponse.class);
		HandlerUtil.validateUser(resourceHandler, username, password, resp);

		if (!APIUtil.hasValue(mediaServerUUID)) {
			resp.addError(APIUtil.getInvalidArgumentError("You must submit a mediaServerUUID"));
		}

		if (!APIUtil.hasValue(containerId)) {
			resp.addError(APIUtil.getInvalidArgumentError("You must submit a containerId"));
		}

		if (!APIUtil.hasValue(searchCriteria)){
			resp.addError(APIUtil.getInvalidArgumentError("You must submit searchCriteria"));
		}

		if (startingIndex == null) {
			resp.addError(APIUtil.getInvalidArgumentError("You must submit a startingIndex"));
		}

		if (requestedCount == null) {
			resp.addError(APIUtil.getInvalidArgumentError("You must submit how many items you want. requestedCount was null"));
		}


		return resp;
	}

	public void setResourceHandler(MediaServiceUtil resourceHandler) {
		this.resourceHandler = resourceHandler;
	}
}

/*
 * Returns the sort capabilities of a media server. validateInputParams first refuses the call in
 * cloud mode and then checks the user and the server UUID. An error-free request is sent as
 * GetSortCapabilities through the control API. If that call returns null, the local UPnP utility
 * answers when the local capability rating allows it, and otherwise the SortCapabilities carries a
 * capability-rating error.
 */
package com.jalrevik.control.api.media.service.impl;

import com.jalrevik.control.api.common.type.Error;
import com.jalrevik.control.api.common.type.ErrorCode;
import com.jalrevik.control.api.common.type.SortCapabilities;
import com.jalrevik.control.api.common.type.TypeFactory;
import com.jalrevik.control.api.common.util.APIUtil;
import com.jalrevik.control.api.common.util.PermissionsUtil;
import com.jalrevik.control.api.media.service.MediaServiceUtil;
import com.jalrevik.control.api.media.service.SortCapabilitiesHandler;

import java.util.Dictionary;
import java.util.Hashtable;

public class SortCapabilitiesHandlerImpl implements SortCapabilitiesHandler {

	/**
	 * Provides the control API and UPnP utility used by getSortCapabilities and is passed to
	 * HandlerUtil for user validation.
	 */
	private MediaServiceUtil resourceHandler;

	public SortCapabilitiesHandlerImpl(MediaServiceUtil resourceHandler) {
		this.resourceHandler = resourceHandler;
	}

	@Override
	public SortCapabilities getSortCapabilities(String username, String password, String mediaServerUUID) {

		SortCapabilities resp = validateInputParams(username,
				password,
				mediaServerUUID);

		if (!resp.hasError()) {
			Dictionary<String, Object> args = getMethodArgumentsAsDictionary(username, password,
					mediaServerUUID);
			
			// A non-null result is returned as it stands; null selects one of the two branches
			// below.
			resp = resourceHandler.getControlAPI().invokeMethodOnMasterIfFound("urn:com-jalrevik:serviceId:Media", "GetSortCapabilities", args, SortCapabilities.class,
					ErrorCode.MEDIA_SERVICE_GET_SORT_CAPABILITIES_ERROR);
			
			// With a null remote result and a permitting local rating, the UUID goes straight to
			// the UPnP utility, and no service lookup is made first.
			if (resp == null && PermissionsUtil.methodSupported(resourceHandler.getControlAPI().getLocalCapabilityRating(), 
					"GetSortCapabilities")){
				resp = resourceHandler.getUpnpUtil().getSortCapabilities(mediaServerUUID);
			}
			else if (resp == null){
				resp = TypeFactory.getInstance(SortCapabilities.class);
				Error error = new Error(ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorCode(), ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorDescription(), "Local Device capability rating insufficient for the method requested [GetSortCapabilities]");
				resp.addError(error);
			}
		}

		return resp;
	}

	private Dictionary<String, Object> getMethodArgumentsAsDictionary(String username, String password, String mediaServerUUID) {
		Dictionary<String, Object> args = new Hashtable<String, Object>();
		HandlerUtil.addUsernameAndPassword(args, username, password);
		args.put("MediaServerUUID", mediaServerUUID);
		return args;
	}

	/**
	 * The cloud-mode check gates the rest. If it adds an error, neither the user nor the UUID is
	 * checked, so the response holds only that one error.
	 */
	private SortCapabilities validateInputParams(String username, String password, String mediaServerUUID) {
		SortCapabilities resp = TypeFactory.getInstance(SortCapabilities.class);
		HandlerUtil.addErrorIfRunningInCloudMode(resp, "GetSortCapabilities");
		if (!resp.hasError()) {
			HandlerUtil.validateUser(resourceHandler, username, password, resp);
			if (!APIUtil.hasValue(mediaServerUUID)) {
				resp.addError(APIUtil.getInvalidArgumentError("You must submit a media server UUID"));
			}
		}
		return resp;
	}
}

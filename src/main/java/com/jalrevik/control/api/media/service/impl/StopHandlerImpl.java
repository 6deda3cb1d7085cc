/*
 * Sends a Stop request for the player identified by playerUUID and returns an APIResponse that
 * carries any errors. Input is checked first, and cloud mode rules the call out before the user
 * and UUID are checked. Valid input is forwarded as a Stop call through the control API. If that
 * call returns null, the local UPnP utility stops the player when the local capability rating
 * allows Stop, and otherwise the response holds a capability-rating error.
 */
package com.jalrevik.control.api.media.service.impl;

import com.jalrevik.control.api.common.type.APIResponse;
import com.jalrevik.control.api.common.type.Error;
import com.jalrevik.control.api.common.type.ErrorCode;
import com.jalrevik.control.api.common.type.TypeFactory;
import com.jalrevik.control.api.common.util.APIUtil;
import com.jalrevik.control.api.common.util.PermissionsUtil;
import com.jalrevik.control.api.media.service.MediaServiceUtil;
import com.jalrevik.control.api.media.service.StopHandler;

import java.util.Dictionary;
import java.util.Hashtable;

public class StopHandlerImpl implements StopHandler {


	/**
	 * Source of the control API and UPnP utility for stop; setResourceHandler may replace it after
	 * construction.
	 */
	private MediaServiceUtil resourceHandler;

	public StopHandlerImpl(MediaServiceUtil resourceHandler) {
		this.resourceHandler = resourceHandler;
	}

	@Override
	public APIResponse stop(String username, String password, String playerUUID) {
		//validate
		APIResponse resp = validateInputParams(username, password, playerUUID);

		// Only error-free validation reaches the remote and local calls; otherwise the validation
		// response is returned.
		if (!resp.hasError()){
			Dictionary<String, Object> args = getMethodArgumentsAsDictionary(username, password, playerUUID);
			// A non-null result ends the method unchanged, and null falls through to the local
			// checks.
			resp = resourceHandler.getControlAPI().invokeMethodOnMasterIfFound("urn:com-jalrevik:serviceId:Media", "Stop", args, APIResponse.class,
					ErrorCode.MEDIA_SERVICE_STOP_ERROR);
			
			if (resp == null && PermissionsUtil.methodSupported(resourceHandler.getControlAPI().getLocalCapabilityRating(), 
					"Stop")){
				resp = resourceHandler.getUpnpUtil().stop(playerUUID);
			}
			else if (resp == null){
				resp = TypeFactory.getInstance(APIResponse.class);
				Error error = new Error(ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorCode(), ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorDescription(), "Local Device capability rating insufficient for the method requested [Stop]");
				resp.addError(error);
			}
		}
		return resp;
	}

	private Dictionary<String, Object> getMethodArgumentsAsDictionary(String username, String password, String playerUUID) {
		Dictionary<String, Object> args = new Hashtable<String, Object>();
		HandlerUtil.addUsernameAndPassword(args, username, password);
		args.put("PlayerUUID", playerUUID);

		return args;
	}

	/**
	 * If HandlerUtil adds a cloud-mode error, the user and playerUUID checks are skipped, so that
	 * error is the only one reported.
	 */
	private APIResponse validateInputParams(String username, String password, String playerUUID) {
		APIResponse resp = TypeFactory.getInstance(APIResponse.class);
		HandlerUtil.addErrorIfRunningInCloudMode(resp, "Stop");
		if (!resp.hasError()) {
			HandlerUtil.validateUser(resourceHandler, username, password, resp);
			if (!APIUtil.hasValue(playerUUID)) {
				resp.addError(APIUtil.getInvalidArgumentError("You must submit a player UUID"));
			}
		}
		return resp;
	}

	public void setResourceHandler(MediaServiceUtil resourceHandler) {
		this.resourceHandler = resourceHandler;
	}
}

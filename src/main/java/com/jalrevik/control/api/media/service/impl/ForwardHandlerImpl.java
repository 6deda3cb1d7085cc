/*
 * Handles a Forward request on a media player. It first validates the inputs, then tries the
 * master cloud controller through the control API. If that yields null, it forwards on the local
 * player through the UPnP helper when the local capability rating allows Forward, and otherwise
 * reports an insufficient-rating error. The resource handler supplies the control API, the UPnP
 * helper and the log, and is set at construction or through the setter.
 */
package com.jalrevik.control.api.media.service.impl;

import com.jalrevik.control.api.common.type.APIResponse;
import com.jalrevik.control.api.common.type.ErrorCode;
import com.jalrevik.control.api.common.type.TypeFactory;
import com.jalrevik.control.api.common.util.APIUtil;
import com.jalrevik.control.api.common.util.LogUtil;
import com.jalrevik.control.api.common.util.PermissionsUtil;
import com.jalrevik.control.api.media.service.ForwardHandler;
import com.jalrevik.control.api.media.service.MediaServiceUtil;

import java.util.Dictionary;
import java.util.Hashtable;

public class ForwardHandlerImpl implements ForwardHandler {

	/**
	 * Supplies the control API, the UPnP helper and the log used by every step; replacing it
	 * through the setter affects all later calls.
	 */
	private MediaServiceUtil resourceHandler;

	public ForwardHandlerImpl(MediaServiceUtil resourceHandler) {
		this.resourceHandler = resourceHandler;
	}
	
	@Override
	public APIResponse forward(String username, String password,
			String playerUUID, Long secondsToForward) {
		
		// Any validation error skips everything below, so neither the master nor the local player
		// is contacted and the validation response is returned as is.
		APIResponse resp = validateInputParams(username, password, playerUUID, secondsToForward);
		if(!resp.hasError()) {
			//check invoking a remote one on the master cloud controller
			Dictionary<String, Object> args = getMethodArgumentsAsDictionary(username, password, playerUUID, secondsToForward);	
			//invoke on remote
			resp = resourceHandler.getControlAPI().invokeMethodOnMasterIfFound(
					"urn:com-jalrevik:serviceId:Media", "Forward", args, APIResponse.class, ErrorCode.MEDIA_SERVICE_FORWARD_ERROR);
			// A null result means the master call gave no answer; any non-null result, with or
			// without errors, is returned without a local attempt.
			if(resp == null && PermissionsUtil.methodSupported(resourceHandler.getControlAPI().getLocalCapabilityRating(), "Forward")) {				
				//invoke on local
				resp = resourceHandler.getUpnpUtil().forward(playerUUID, secondsToForward);
			} else if(resp == null){
				// Neither the master nor the local path can serve the call, so a fresh response
				// carrying the capability error is built instead of returning null.
				resp = TypeFactory.getInstance(APIResponse.class);
				com.jalrevik.control.api.common.type.Error error =
					new com.jalrevik.control.api.common.type.Error(
							ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorCode(),
							ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorDescription(),
							"Local Device capability rating insufficient for the method requested [Forward]");
				resp.addError(error);
			}
		}
		
		return resp;
	}
	
	/**
	 * Builds the remote argument map under the key names the remote Forward method receives;
	 * secondsToForward is non-null here because validation rejects null, which matters since a
	 * Hashtable refuses null values.
	 */
	private Dictionary<String, Object> getMethodArgumentsAsDictionary(String username, String password, String playerUUID, Long secondsToForward) {
		Dictionary<String, Object> args = new Hashtable<String, Object>();
		HandlerUtil.addUsernameAndPassword(args, username, password);
		args.put("PlayerUUID", playerUUID);
		args.put("SecondsToForward", secondsToForward);
		return args;
	}
	
	/**
	 * Collects every problem into one response rather than stopping at the first: cloud mode adds
	 * an error and skips the rest, otherwise the user, UUID and seconds are each checked, so an
	 * empty UUID with 0 seconds yields two errors.
	 */
	private APIResponse validateInputParams(String username, String password, String playerUUID, Long secondsToForward) {
		APIResponse resp = TypeFactory.getInstance(APIResponse.class);
		LogUtil.logDebug(resourceHandler.getLog(), "username; " + username + ", playerUUID: "
				+ playerUUID + ", secondsToForward: " + secondsToForward);
		
		//check that running in device mode
		HandlerUtil.addErrorIfRunningInCloudMode(resp, "Forward");
	
		if(!resp.hasError()) {
			//check user
			HandlerUtil.validateUser(resourceHandler, username, password, resp);
			
			if(!APIUtil.hasValue(playerUUID)) {
				resp.addError(APIUtil.getInvalidArgumentError("You must submit a player UUID"));
			}
			// The null check must come first so the Long is never unboxed when null; 0 and -5
			// fail, 1 passes.
			if(secondsToForward == null || secondsToForward < 1) {
				resp.addError(APIUtil.getInvalidArgumentError("The number of seconds to forward most be a positive number"));
			}
		}
		return resp;
	}
	
	public void setResourceHandler(MediaServiceUtil resourceHandler) {
		this.resourceHandler = resourceHandler;
	}


}

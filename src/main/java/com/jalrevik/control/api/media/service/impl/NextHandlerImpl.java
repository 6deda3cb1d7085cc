/*
 * Skips a player to the next track. The user and player UUID are checked, and calls in cloud mode
 * are rejected. The "Next" command is then offered to a master through the control API. A null
 * reply falls back to the local UPnPUtil only if the local capability rating supports Next;
 * otherwise the caller gets a capability error.
 */
package com.jalrevik.control.api.media.service.impl;

import com.jalrevik.control.api.common.type.APIResponse;
import com.jalrevik.control.api.common.type.Error;
import com.jalrevik.control.api.common.type.ErrorCode;
import com.jalrevik.control.api.common.type.TypeFactory;
import com.jalrevik.control.api.common.util.APIUtil;
import com.jalrevik.control.api.common.util.PermissionsUtil;
import com.jalrevik.control.api.media.service.MediaServiceUtil;
import com.jalrevik.control.api.media.service.NextHandler;

import java.util.Dictionary;
import java.util.Hashtable;

public class NextHandlerImpl implements NextHandler {

	private MediaServiceUtil resourceHandler;
	
	public NextHandlerImpl(MediaServiceUtil resourceHandler){
		this.resourceHandler = resourceHandler;
	}

	@Override
	public APIResponse next(String userKey, String password, String playerUUID){

		APIResponse resp = validateInputParams(userKey, password, playerUUID);

		if(!resp.hasError()){
			Dictionary<String,Object> args = getMethodArgumentsAsDictionary(userKey, password, playerUUID);
			
			// Credentials travel with the arguments so the master can authenticate the request
			// itself; a non-null reply ends the method here.
			resp = resourceHandler.getControlAPI().invokeMethodOnMasterIfFound("urn:com-jalrevik:serviceId:Media",
																  			   "Next", 
																  			   args,
																  			   APIResponse.class,
																  			   ErrorCode.MEDIA_SERVICE_NEXT_ERROR);
				
			// The local path is taken only after the master attempt yields null, so when a master
			// answers, the local player is never driven directly.
			if ( resp == null && PermissionsUtil.methodSupported(resourceHandler.getControlAPI().getLocalCapabilityRating(), "Next")){
				
				resp = resourceHandler.getUpnpUtil().next(playerUUID);
				
			} else if (resp == null){

				// Covers the remaining case, a null reply with an insufficient local rating, so
				// the method never returns null on a request that passed validation.
				resp = TypeFactory.getInstance(APIResponse.class);
				Error error = new Error(ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorCode(), 
										ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorDescription(), 
										"Local Device capability rating insufficient for the method requested [Next]");
				resp.addError(error);

			}
		}
		
		return resp;
	}

	private Dictionary<String, Object> getMethodArgumentsAsDictionary(String userKey, String password, String playerUUID) {
		Dictionary<String, Object> args = new Hashtable<String, Object>();
		HandlerUtil.addUsernameAndPassword(args, userKey, password);
		args.put("PlayerUUID", playerUUID);
		return args;
	}

	private APIResponse validateInputParams(String userKey, String password, String playerUUID) {

		APIResponse resp = TypeFactory.getInstance(APIResponse.class);

		// The cloud-mode check comes first, and user and UUID checks run only if it passed, so a
		// cloud-mode call reports just that one error.
		HandlerUtil.addErrorIfRunningInCloudMode(resp, "Next");
		if(!resp.hasError()){
			HandlerUtil.validateUser(resourceHandler, userKey, password, resp);
			if (!APIUtil.hasValue(playerUUID)){
				resp.addError(APIUtil.getInvalidArgumentError("You must submit a player UUID"));
			}
		}

		return resp;
	}
	
	
}

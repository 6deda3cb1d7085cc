/*
 * Mutes or unmutes a player. The request is checked first: cloud mode, user credentials, a player
 * UUID, a non-null isMute, and, via the media service's getVolumeInfo, that the player reports it
 * can mute. The command is then offered to a master through the control API as "SetMute". If that
 * returns null, it runs locally through UPnPUtil when the local capability rating allows SetMute;
 * otherwise it fails with a capability error.
 */
package com.jalrevik.control.api.media.service.impl;

import com.jalrevik.control.api.common.type.APIResponse;
import com.jalrevik.control.api.common.type.Error;
import com.jalrevik.control.api.common.type.ErrorCode;
import com.jalrevik.control.api.common.type.TypeFactory;
import com.jalrevik.control.api.common.type.VolumeInfo;
import com.jalrevik.control.api.common.util.APIUtil;
import com.jalrevik.control.api.common.util.PermissionsUtil;
import com.jalrevik.control.api.media.service.MediaServiceUtil;
import com.jalrevik.control.api.media.service.MuteHandler;

import java.util.Dictionary;
import java.util.Hashtable;

public class MuteHandlerImpl implements MuteHandler {

	private MediaServiceUtil resourceHandler;
	
	public MuteHandlerImpl(MediaServiceUtil resourceHandler){
		this.resourceHandler = resourceHandler;
	}

	@Override
	public APIResponse setMute(String userKey, String password, String playerUUID, Boolean isMute){
		APIResponse resp = validateInputParams(userKey, password, playerUUID, isMute);

		if(!resp.hasError()){
			Dictionary<String,Object> args = getMethodArgumentsAsDictionary(userKey,
																		   password,
																		   playerUUID,
																		   isMute);
			
			// A non-null result, including one that carries errors, is returned as is; only a null
			// result leads to the local fallback below.
			resp = resourceHandler.getControlAPI().invokeMethodOnMasterIfFound("urn:com-jalrevik:serviceId:Media",
																  			   "SetMute", 
																  			   args,
																  			   APIResponse.class,
																  			   ErrorCode.MEDIA_SERVICE_SET_MUTE_ERROR);

			if ( resp == null && PermissionsUtil.methodSupported(resourceHandler.getControlAPI().getLocalCapabilityRating(), "SetMute")){
				
				resp = resourceHandler.getUpnpUtil().setMute(playerUUID, isMute);
				
			} else if (resp == null){

				// Reached when no response came back and the local rating does not permit SetMute,
				// so the caller gets an explicit error rather than null.
				resp = TypeFactory.getInstance(APIResponse.class);
				Error error = new Error(ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorCode(), 
										ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorDescription(), 
										"Local Device capability rating insufficient for the method requested [SetMute]");
				resp.addError(error);

			}
		}
		
		return resp;
	}

	private Dictionary<String, Object> getMethodArgumentsAsDictionary(String userKey,
																	  String password,
																	  String playerUUID,
																	  Boolean isMute) {
		// isMute is known to be non-null here because validation rejects null; that matters
		// because Hashtable.put throws on a null value.
		Dictionary<String, Object> args = new Hashtable<String, Object>();
		HandlerUtil.addUsernameAndPassword(args, userKey, password);
		args.put("PlayerUUID", playerUUID);
		args.put("IsMute", isMute);
		return args;
	}

	private APIResponse validateInputParams(String userKey, String password, String playerUUID, Boolean isMute) {

		APIResponse resp = TypeFactory.getInstance(APIResponse.class);

		HandlerUtil.addErrorIfRunningInCloudMode(resp, "SetMute");
		if(!resp.hasError()){
			HandlerUtil.validateUser(resourceHandler, userKey, password, resp);
			if (!APIUtil.hasValue(playerUUID)){
				resp.addError(APIUtil.getInvalidArgumentError("You must submit a player UUID"));
			}

			if (isMute == null){
				resp.addError(APIUtil.getInvalidArgumentError("You must submit a value for isMute"));
			}

			//lets get the volume info and check that this player can be muted
			if(!resp.hasError()) {
				// Makes a full getVolumeInfo round trip through the media service, with its own
				// handler and checks. That call's errors replace this response's error list, which
				// is still empty at this point; otherwise, if muting is unsupported, a single
				// argument error is added.
				VolumeInfo volumeInfo = resourceHandler.getVolumeInfo(userKey, password, playerUUID);
				if (volumeInfo.hasError()) {
					resp.setErrors(volumeInfo.getErrors());
				} else if (!volumeInfo.isCanMute()) {
					resp.addError(APIUtil.getInvalidArgumentError("The player " + playerUUID + " does not support muting or unmuting."));
				}
			}
		}
		return resp;
	}

}

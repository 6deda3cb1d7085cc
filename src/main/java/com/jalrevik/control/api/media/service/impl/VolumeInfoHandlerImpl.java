/*
 * Fetches volume information for the player identified by playerUUID. Input validation refuses the
 * call in cloud mode and then checks the user and UUID. Valid input goes to the control API as
 * GetVolumeInfo. When that call returns null, the local UPnP utility supplies the VolumeInfo if
 * the local capability rating allows GetVolumeInfo, and otherwise the response carries a
 * capability-rating error.
 */
package com.jalrevik.control.api.media.service.impl;

import com.jalrevik.control.api.common.type.Error;
import com.jalrevik.control.api.common.type.ErrorCode;
import com.jalrevik.control.api.common.type.TypeFactory;
import com.jalrevik.control.api.common.type.VolumeInfo;
import com.jalrevik.control.api.common.util.APIUtil;
import com.jalrevik.control.api.common.util.PermissionsUtil;
import com.jalrevik.control.api.media.service.MediaServiceUtil;
import com.jalrevik.control.api.media.service.VolumeInfoHandler;

import java.util.Dictionary;
import java.util.Hashtable;

public class VolumeInfoHandlerImpl implements VolumeInfoHandler {


	/**
	 * Provides the control API and UPnP utility for getVolumeInfo and is passed to HandlerUtil for
	 * user validation.
	 */
	private MediaServiceUtil resourceHandler;

	public VolumeInfoHandlerImpl(MediaServiceUtil resourceHandler) {
		this.resourceHandler = resourceHandler;
	}

	@Override
	public VolumeInfo getVolumeInfo(String username, String password, String playerUUID) {
		//validate
		VolumeInfo resp = validateInputParams(username, password, playerUUID);

		// A response with validation errors goes back to the caller untouched, with no remote or
		// local call.
		if (!resp.hasError()){
			Dictionary<String, Object> args = getMethodArgumentsAsDictionary(username, password, playerUUID);
			// A non-null result is returned as is; null selects the local fallback or the rating
			// error.
			resp = resourceHandler.getControlAPI().invokeMethodOnMasterIfFound("urn:com-jalrevik:serviceId:Media", "GetVolumeInfo", args, VolumeInfo.class,
					ErrorCode.MEDIA_SERVICE_VOLUME_INFO_ERROR);
			
			if (resp == null && PermissionsUtil.methodSupported(resourceHandler.getControlAPI().getLocalCapabilityRating(), 
					"GetVolumeInfo")){
				resp = resourceHandler.getUpnpUtil().getVolumeInfo(playerUUID);
			}
			else if (resp == null){
				resp = TypeFactory.getInstance(VolumeInfo.class);
				Error error = new Error(ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorCode(), ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorDescription(), "Local Device capability rating insufficient for the method requested [GetVolumeInfo]");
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
	 * A cloud-mode error added by HandlerUtil skips the user and UUID checks, so the response then
	 * holds only that error.
	 */
	private VolumeInfo validateInputParams(String username, String password, String playerUUID) {
		VolumeInfo resp = TypeFactory.getInstance(VolumeInfo.class);
		HandlerUtil.addErrorIfRunningInCloudMode(resp, "GetVolumeInfo");
		if (!resp.hasError()) {
			HandlerUtil.validateUser(resourceHandler, username, password, resp);
			if (!APIUtil.hasValue(playerUUID)) {
				resp.addError(APIUtil.getInvalidArgumentError("You must submit a player UUID"));
			}
		}

		return resp;
	}
}

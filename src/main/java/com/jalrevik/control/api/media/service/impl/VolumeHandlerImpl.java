/*
 * Sets a player's volume after checking that the requested level lies within the player's own
 * minimum and maximum. Validation refuses the call in cloud mode, checks the user, playerUUID and
 * volume, and then reads the player's volume info through the MediaServiceUtil to check the range.
 * Valid requests go to the control API as SetVolume. A null result is handled by the local UPnP
 * utility if the local capability rating allows SetVolume, or else answered with a
 * capability-rating error.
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
import com.jalrevik.control.api.media.service.VolumeHandler;

import java.util.Dictionary;
import java.util.Hashtable;

public class VolumeHandlerImpl implements VolumeHandler {


	/**
	 * Supplies the control API, the UPnP utility and the volume-info lookup used during
	 * validation.
	 */
	private MediaServiceUtil resourceHandler;

	public VolumeHandlerImpl(MediaServiceUtil resourceHandler) {
		this.resourceHandler = resourceHandler;
	}

	@Override
	public APIResponse setVolume(String username, String password, String playerUUID, Integer volume) {

		APIResponse resp = validateInputParams(username, password, playerUUID, volume);


		if (!resp.hasError()){
			Dictionary<String, Object> args = getMethodArgumentsAsDictionary(username, password, playerUUID, volume);
			
			// Any non-null result is returned unchanged; null leads to the local branches.
			resp = resourceHandler.getControlAPI().invokeMethodOnMasterIfFound("urn:com-jalrevik:serviceId:Media", "SetVolume", args, APIResponse.class,
					ErrorCode.MEDIA_SERVICE_SET_VOLUME_ERROR);
			
			if (resp == null && PermissionsUtil.methodSupported(resourceHandler.getControlAPI().getLocalCapabilityRating(), 
					"SetVolume")){
				resp = resourceHandler.getUpnpUtil().setVolume(playerUUID, volume);
			}
			else if (resp == null){
				resp = TypeFactory.getInstance(APIResponse.class);
				Error error = new Error(ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorCode(), ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorDescription(), "Local Device capability rating insufficient for the method requested [SetVolume]");
				resp.addError(error);
			}
		}

		return resp;
	}

	private Dictionary<String, Object> getMethodArgumentsAsDictionary(String username, String password, String playerUUID, Integer volume) {
		Dictionary<String, Object> args = new Hashtable<String, Object>();
		HandlerUtil.addUsernameAndPassword(args, username, password);
		args.put("PlayerUUID", playerUUID);
		args.put("Volume", volume);
		return args;
	}

	/**
	 * The checks run in order and the later ones are skipped after an error. A cloud-mode error
	 * stops all others, and the range check runs only once the user, playerUUID and volume have
	 * passed. This means volume is never null when its intValue is read below.
	 */
	private APIResponse validateInputParams(String username, String password, String playerUUID, Integer volume) {
		APIResponse resp = TypeFactory.getInstance(APIResponse.class);
		HandlerUtil.addErrorIfRunningInCloudMode(resp, "SetVolume");
		if (!resp.hasError()) {
			HandlerUtil.validateUser(resourceHandler, username, password, resp);
			if (!APIUtil.hasValue(playerUUID)) {
				resp.addError(APIUtil.getInvalidArgumentError("You must submit a player UUID"));
			}
			if (volume == null) {
				resp.addError(APIUtil.getInvalidArgumentError("The volume cannot be null"));
			}
			// Reading the volume info is a further request, made only when every earlier check
			// passed.
			if (!resp.hasError()) {
				VolumeInfo volumeInfo = resourceHandler.getVolumeInfo(username, password, playerUUID);
				// A failed lookup hands its own errors over as the response's error list, and no
				// range check is made.
				if (volumeInfo.hasError()) {
					resp.setErrors(volumeInfo.getErrors());
				}
				else if (volume.intValue() < volumeInfo.getMinVolume().intValue() || volume.intValue() > volumeInfo.getMaxVolume().intValue()) {
					resp.addError(APIUtil.getInvalidArgumentError("The volume must be within the min and max values for the player. Min value for " +
							playerUUID +" is "+volumeInfo.getMinVolume()+
							" and max value is "+volumeInfo.getMaxVolume()+
							". The submitted value was "+volume));
				}
			}
		}
		return resp;
	}
}

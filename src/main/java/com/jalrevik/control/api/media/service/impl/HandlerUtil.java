/*
 * Static helpers shared by the media operation handlers. They reject cloud mode, copy user-service
 * or shifting-service errors into a caller's response, and work out which tracked devices a user
 * may reach, either as channel owner or through current shifts. They also filter a device service
 * lookup by that set in cloud mode and fill credential arguments for remote calls. Methods that
 * take a response mutate and return that same object, so callers may ignore the return value.
 */
package com.jalrevik.control.api.media.service.impl;

import com.jalrevik.control.api.common.services.ShiftingService;
import com.jalrevik.control.api.common.services.UserService;
import com.jalrevik.control.api.common.type.APIResponse;
import com.jalrevik.control.api.common.type.CurrentShift;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.DeviceResponse;
import com.jalrevik.control.api.common.type.ErrorCode;
import com.jalrevik.control.api.common.type.ShiftingResponse;
import com.jalrevik.control.api.common.type.TypeFactory;
import com.jalrevik.control.api.common.type.UserDomainResponse;
import com.jalrevik.control.api.common.util.APIUtil;
import com.jalrevik.control.api.common.util.Constants;
import com.jalrevik.control.api.common.util.LogUtil;
import com.jalrevik.control.api.media.service.MediaServiceUtil;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.osgi.service.upnp.UPnPService;

/**
 * Util class to provide shared functionality for the various operation handler implementations.
 */
public class HandlerUtil {		

	/**
	 * Credentials are checked only in cloud mode, through the user service; outside cloud mode the
	 * response comes back untouched. A missing user service becomes a system error, and credential
	 * errors are appended to the caller's response rather than replacing it.
	 */
	static APIResponse validateUser(MediaServiceUtil mediaServiceUtil, String username, String password, APIResponse returnResp) {
		// The response is filled in place, so a null one is rejected up front.
		if(returnResp == null) {
			throw new IllegalArgumentException("The returnResp cannot be null!");
		}
		if(Constants.IS_CLOUD_MODE) {	
			UserService userService = mediaServiceUtil.getControlAPI().getUserService();
			if(userService == null) {
				returnResp.addError(new com.jalrevik.control.api.common.type.Error(ErrorCode.SYSTEM_ERROR.getErrorCode(), 
						ErrorCode.SYSTEM_ERROR.getErrorDescription(),
						"The user service was not found. Is it deployed?"));
			} else {
				UserDomainResponse userResponse = userService.checkCredentials(username, password);
				if(userResponse.hasError()) {
					//add errors to the local response
					for(com.jalrevik.control.api.common.type.Error error : userResponse.getErrors()) {
						returnResp.addError(error);
					}
				}
			}
		}
		return returnResp;
	}	
	
	/**
	 * Adds an error to the response if running in cloud mode, as the method is not supported there.
	 */
	static APIResponse addErrorIfRunningInCloudMode(APIResponse returnResp, String methodName) {
		// Same in-place rule as validateUser: a null response cannot collect the error.
		if(returnResp == null) {
			throw new IllegalArgumentException("The returnResp cannot be null!");
		}
		if(Constants.IS_CLOUD_MODE) {	
			//means this is not supported in cloud mode
			returnResp.addError(new com.jalrevik.control.api.common.type.Error(ErrorCode.MEDIA_SERVICE_METHOD_NOT_SUPPORTED_IN_CLOUD_MODE.getErrorCode(), 
					ErrorCode.MEDIA_SERVICE_METHOD_NOT_SUPPORTED_IN_CLOUD_MODE.getErrorDescription(),
					"The " + methodName + " method is not supported when the client is running in cloud mode"));	
		}
		return returnResp;
	}
	
	/**
	 * Returns the local devices that belong to the user, either as the user's channel
	 * or through the user's current shifts.
	 */
	static DeviceResponse getUserDevices(MediaServiceUtil mediaServiceUtil, String deviceType, String username, String password) {
		// A device is kept when it is a channel whose channel username equals the user name
		// ignoring case, or a non-channel device whose UUID matches a current shift's device UUID.
		// A channel owned by someone else is never added through a shift, since the shift check is
		// only in the non-channel branch. Example: shifts on UUID A, local devices A (non-channel)
		// and channel B owned by the user gives [A, B].
		DeviceResponse resp = TypeFactory.getInstance(DeviceResponse.class);
		ShiftingService shiftingService = mediaServiceUtil.getControlAPI().getShiftingService();
		if(shiftingService != null) {
			ShiftingResponse shiftingResponse = shiftingService.getCurrentShifts(username, password);
			if(!shiftingResponse.hasError()) {
				CurrentShift[] shifts = shiftingResponse.getShifting().getCurrentShifts();
				// With no shifts, non-channel devices are never matched and only the user's
				// channels can be returned.
				boolean hasShifts = false;
				if(shifts != null && shifts.length > 0) {
					hasShifts = true;
				}
				List<Device> userDevices = new ArrayList<Device>();
				List<Device> localDevices = mediaServiceUtil.getDeviceTracker().getDevices(deviceType);
				for(Device localDevice : localDevices) {
					if(localDevice.isChannel() && localDevice.getChannelUsername() != null 
							&& localDevice.getChannelUsername().equalsIgnoreCase(username)) {
						userDevices.add(localDevice);
					} else if(!localDevice.isChannel() && hasShifts) {
						//need to check if the current shifts are for the given device
						for(CurrentShift shift : shifts) {
							if(shift.getDeviceUUID().equals(localDevice.getUUID())) {
								//add device
								userDevices.add(localDevice);
								// Stops at the first matching shift so a device with several
								// shifts is added once.
								break;
							}
						}
					}
				}
				resp.setDevices(userDevices);
			} else {
				// On a shifting error no device list is set; only the errors are carried over.
				setResponseErrors(shiftingResponse, resp);
			}
		} else {
			LogUtil.logWarn(mediaServiceUtil.getLog(), "Error no shifting service found. Is it deployed?");
			resp.addError(new com.jalrevik.control.api.common.type.Error(ErrorCode.SHIFTING_SERVICE_NOT_FOUND.getErrorCode(), 
					ErrorCode.SHIFTING_SERVICE_NOT_FOUND.getErrorDescription(),
					"Error could not find the shifting service. Is it deployed?"));
		}
		return resp;
	}
	
	/**
	 * Appends the errors, keeping any already on the destination response.
	 */
	static void setResponseErrors(APIResponse srcResponse, APIResponse destResponse) {
		for(com.jalrevik.control.api.common.type.Error error : srcResponse.getErrors()) {
			destResponse.addError(error);
		}
	}
	
	/**
	 * Keeps each local device whose UUID equals some user device's UUID, and any channel device,
	 * but both tests run inside the loop over user devices, so an empty user list yields an empty
	 * result. The set removes repeats by Device equality, and the output order follows the
	 * HashSet, not the input.
	 */
	static List<Device> getAllowedUserDevices(List<Device> userDevices, List<Device> localDevices) {		
		//get the user devices that are part of the local device list
		Set<Device> devices = new HashSet<Device>();
		//check if device in the user's list is allowed
		for(Device localDevice : localDevices) {
			for(Device userDevice : userDevices) {
				//need to check by UUID
				if(localDevice.getUUID().equals(userDevice.getUUID()) || localDevice.isChannel()) {
					devices.add(localDevice);
					// Leaves the inner loop once a local device is accepted, so it is added at
					// most once per pass.
					break;
				}
			}
		}
		return new ArrayList<Device>(devices);
	}
	
	/**
	 * Outside cloud mode the tracker's service is returned unchanged; in cloud mode it is returned
	 * only if deviceUUID is among the user's devices, and null otherwise.
	 */
	static UPnPService getUPnPService(MediaServiceUtil mediaServiceUtil, String username, String password, String serviceID, String deviceUUID) {
		UPnPService service = mediaServiceUtil.getDeviceTracker().getDeviceService(serviceID, deviceUUID);
		if(service != null && Constants.IS_CLOUD_MODE) {
			//check behalf of user
			
			DeviceResponse userResp = getUserDevices(mediaServiceUtil, null, username, password);
			if(!userResp.hasError()) {
				UPnPService responseService = null;
				for(Device device : userResp.getDevices()) {
					if(device.getUUID().equals(deviceUUID)) {
						responseService = service;
						break;
					}
				}
				if(responseService == null) {
					service = null;
					LogUtil.logInfo(mediaServiceUtil.getLog(), "The deviceUUID is not part of " + username + " domains hence we are returning null.");
				}
			} else {
				//error cannot find shifts so don't allow access
				LogUtil.logError(mediaServiceUtil.getLog(), "Error calling get user devices for: " + username
						+ ". Returning null as we cannot verify if " + deviceUUID + " belong to the users domain.");
				for(com.jalrevik.control.api.common.type.Error err : userResp.getErrors()) {
					LogUtil.logError(mediaServiceUtil.getLog(), err.toString());
				}
				// When ownership cannot be checked, access is denied by returning null instead of
				// the found service.
				service = null;
			}
		}
		return service;
	}
	
	/**
	 * Missing values become empty strings because a Hashtable rejects null values, so the remote
	 * side always receives both keys.
	 */
	static void addUsernameAndPassword(Dictionary<String, Object> args, String username, String password) {
		args.put("Username", !APIUtil.hasValue(username) ? "" : username);
		args.put("Password", !APIUtil.hasValue(password) ? "" : password);
	}
	
}

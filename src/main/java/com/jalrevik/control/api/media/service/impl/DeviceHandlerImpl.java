/*
 * Lists known devices of a requested type. The request is forwarded to a master node first. A null
 * reply means this node answers itself, provided its capability rating allows GetDevices. The
 * local answer comes from a per-user device lookup in cloud mode and from the device tracker
 * otherwise. Only the credentials are validated; the device type may be null or empty.
 */
package com.jalrevik.control.api.media.service.impl;

import com.jalrevik.control.api.common.type.DeviceResponse;
import com.jalrevik.control.api.common.type.ErrorCode;
import com.jalrevik.control.api.common.type.TypeFactory;
import com.jalrevik.control.api.common.util.Constants;
import com.jalrevik.control.api.common.util.LogUtil;
import com.jalrevik.control.api.common.util.PermissionsUtil;
import com.jalrevik.control.api.media.service.DeviceHandler;
import com.jalrevik.control.api.media.service.MediaServiceUtil;

import java.util.Dictionary;
import java.util.Hashtable;

public class DeviceHandlerImpl implements DeviceHandler{

	private MediaServiceUtil mediaServiceUtil;

	public DeviceHandlerImpl(MediaServiceUtil mediaServiceUtil) {
		this.mediaServiceUtil = mediaServiceUtil;
	}
	
	@Override
	public DeviceResponse getDevicesByType(String username, String password, String deviceType) {
		LogUtil.logDebug(mediaServiceUtil.getLog(),"Getting devices by type: "+deviceType);
        DeviceResponse resp = validateInput(username, password);
        if (!resp.hasError()) {
            Dictionary<String ,Object> args = new Hashtable<String, Object>();
            HandlerUtil.addUsernameAndPassword(args, username, password);
            // A null type is sent as an empty string because a Hashtable rejects null values. The
            // local paths below still receive the type as given.
            args.put("DeviceType",deviceType==null ? "" : deviceType);
            resp = mediaServiceUtil.getControlAPI()
                            .invokeMethodOnMasterIfFound("urn:com-jalrevik:serviceId:Media", "GetDevices", args, DeviceResponse.class, ErrorCode.MEDIA_SERVICE_GET_DEVICES_ERROR);
            if(resp==null && PermissionsUtil.methodSupported(this.mediaServiceUtil.getControlAPI()
					.getLocalCapabilityRating()
					, "GetDevices")){
            	LogUtil.logDebug(mediaServiceUtil.getLog(),"I am the master device so getting devices. ");
            	//we are the master node so get results
            	if(Constants.IS_CLOUD_MODE){
            		resp = HandlerUtil.getUserDevices(mediaServiceUtil,deviceType, username, password);
				}else{
					resp = TypeFactory.getInstance(DeviceResponse.class);
					resp.setDevices(this.mediaServiceUtil.getDeviceTracker().getDevices(deviceType));
				}
            }
            else if ( resp == null){
				// A null reply without local permission ends in an insufficient-rating error.
				resp = TypeFactory.getInstance(DeviceResponse.class);
				com.jalrevik.control.api.common.type.Error error = new com.jalrevik.control.api.common.type.Error(ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorCode(),ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorDescription(), 
						"Local Device capability rating insufficient for the method requested [GetDevices]");					
				resp.addError(error);
            }
        }
        LogUtil.logDebug(mediaServiceUtil.getLog(),"Returning "+resp);
        return resp;
    }
	
	 /**
	  * Returns a new response carrying only the errors added by the user check.
	  */
	 private DeviceResponse validateInput(String username, String password) {
		 	DeviceResponse resp = TypeFactory.getInstance(DeviceResponse.class);
	        HandlerUtil.validateUser(mediaServiceUtil, username, password, resp);
	        return resp;
	    }

}

/*
 * Answers GetDeviceCapabilities for one device. After validation the request is forwarded to a
 * master node through the control API, and only a null reply leads to local handling. Locally, the
 * UPnP helper supplies the capabilities when the local capability rating permits the method;
 * otherwise the response carries an insufficient-rating error. Problems are reported as errors on
 * the returned DeviceCapabilities.
 */
package com.jalrevik.control.api.media.service.impl;

import com.jalrevik.control.api.common.type.DeviceCapabilities;
import com.jalrevik.control.api.common.type.ErrorCode;
import com.jalrevik.control.api.common.type.TypeFactory;
import com.jalrevik.control.api.common.util.APIUtil;
import com.jalrevik.control.api.common.util.PermissionsUtil;
import com.jalrevik.control.api.media.service.DeviceCapabilitiesHandler;
import com.jalrevik.control.api.media.service.MediaServiceUtil;

import java.util.Dictionary;
import java.util.Hashtable;

public class DeviceCapabilitiesHandlerImpl implements DeviceCapabilitiesHandler{

	private MediaServiceUtil mediaServiceUtil;

	public DeviceCapabilitiesHandlerImpl(MediaServiceUtil mediaServiceUtil) {
		this.mediaServiceUtil = mediaServiceUtil;
	}
	
	@Override
	public DeviceCapabilities getDeviceCapabilities(String username, String password, String deviceUUID) {
        DeviceCapabilities resp = validateInputParams(username, password, deviceUUID);
        if (!resp.hasError()) {
            Dictionary<String, Object> args = getMethodArgumentsAsDictionary(username,
                                                                             password,
                                                                             deviceUUID);
            // Non-null replies, including error replies, are returned as they are.
            resp = mediaServiceUtil.getControlAPI()
                            .invokeMethodOnMasterIfFound("urn:com-jalrevik:serviceId:Media",
                                                         "GetDeviceCapabilities", args,
                                                         DeviceCapabilities.class,
                                                         ErrorCode.MEDIA_SERVICE_GET_DEVICE_CAPABILITIES_ERROR);
            if(resp==null && PermissionsUtil.methodSupported(this.mediaServiceUtil.getControlAPI().getLocalCapabilityRating()
					, "GetDeviceCapabilities")){
            	//I am the master
            	resp = this.mediaServiceUtil.getUpnpUtil().getDeviceCapabilities(deviceUUID);
            }
            else if ( resp == null){
				// Reached only when the master call returned null and the local rating does not
				// allow the method.
				resp = TypeFactory.getInstance(DeviceCapabilities.class);
				com.jalrevik.control.api.common.type.Error error = new com.jalrevik.control.api.common.type.Error(
						ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT
								.getErrorCode(),
						ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT
								.getErrorDescription(),
						"Local Device capability rating insufficient for the method requested [GetDeviceCapabilities]");
				resp.addError(error);
            }
        }
        return resp;
    }

	/**
	 * Keys match the remote method's argument names. deviceUUID is already known to be non-blank
	 * here, which matters because a Hashtable refuses null values.
	 */
	private Dictionary<String, Object> getMethodArgumentsAsDictionary(
			String username, String password, String deviceUUID) {
		Dictionary<String ,Object> args = new Hashtable<String, Object>();
		HandlerUtil.addUsernameAndPassword(args, username, password);
		args.put("DeviceUUID", deviceUUID);
		return args;
	}

	/**
	 * The cloud-mode check runs first. When it adds an error, the user and UUID checks are
	 * skipped, so a cloud-mode call returns no credential or UUID errors.
	 */
	private DeviceCapabilities validateInputParams(String username, String password, String deviceUUID) {
        DeviceCapabilities resp = TypeFactory.getInstance(DeviceCapabilities.class);
        //fail fast if running in cloud mode
        HandlerUtil.addErrorIfRunningInCloudMode(resp,"GetDeviceCapabilities");
        
        if(!resp.hasError()){
	        HandlerUtil.validateUser(mediaServiceUtil, username, password, resp);
	        if(!APIUtil.hasValue(deviceUUID)){
	            resp.addError(APIUtil.getInvalidArgumentError("You must submit a device UUID"));
	        }
        }
        	
        return resp;
    }

}

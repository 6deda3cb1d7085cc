package com.jalrevik.control.api.media.service;

import com.jalrevik.control.api.common.services.DeviceTracker;
import com.jalrevik.control.api.common.type.PositionInfo;
import com.jalrevik.control.api.common.type.VolumeInfo;
import com.jalrevik.control.api.media.service.impl.upnp.UPnPUtil;
import com.jalrevik.control.api.v1.ControlAPIv1;
import com.jalrevik.upnp.UPnPClientEventHandler;

import org.osgi.service.log.LogService;

/**
 * Resource bundle given to every handler, which reaches the device tracker, UPnP helpers, logging
 * and the v1 control API through it.
 */
public interface MediaServiceUtil {

	//Getters needed as we use multiple instances of the Handler classes behind the scenes and need to ensure everything is setup correctly
	DeviceTracker getDeviceTracker();
	UPnPUtil getUpnpUtil();
	UPnPClientEventHandler getUpnpClientEventHandler();
	ControlAPIv1 getControlAPI();
	LogService getLog();
	
	/**
	 * Handlers can read a device's position and volume state here.
	 */
	public PositionInfo getPositionInfo(String deviceId, String sessionId, String userId);
	public VolumeInfo getVolumeInfo(String deviceId, String sessionId, String userId);
	
}

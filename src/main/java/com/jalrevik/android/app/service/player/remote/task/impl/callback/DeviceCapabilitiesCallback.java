package com.jalrevik.android.app.service.player.remote.task.impl.callback;

import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.DeviceCapabilities;

/**
 * Receives the result of a DeviceCapabilitiesTask: the capabilities of the media player, or the failure.
 */
public interface DeviceCapabilitiesCallback {

	void handleDeviceCapabilities(DeviceCapabilities deviceCapabilities, Device mediaPlayer);

	void onError(Exception e, Device mediaPlayer);

}

/*
 * Callbacks for discovery and loss of media players and media sources, each passing the Device
 * concerned.
 */
package com.jalrevik.android.app.common.net;

import com.jalrevik.control.api.common.type.Device;

public interface MediaDeviceEventListener {

	public void onMediaPlayerDiscovered(Device mediaPlayerDevice);
	
	public void onMediaPlayerLost(Device mediaPlayerDevice);
	
	public void onMediaSourceDiscovered(Device mediaSourceDevice);
	
	public void onMediaSourceLost(Device mediaSourceDevice);
	
}

/*
 * Builds the two fixed Device entries the app shows next to discovered players: the phone's own
 * media player and an indirect player. Each one gets a constant UUID, a display name and a bundled
 * icon.
 */
package com.jalrevik.android.app.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.jalrevik.android.app.R;
import com.jalrevik.android.rpc.upnp.Device;

public final class DeviceUtils {
	private DeviceUtils() {
		
	}

	
	public static Device generateAndroidMediaPlayerDevice(final Context context) {
		String friendlyName = null;

		// get user name from preferences
		if (null == friendlyName) {
			friendlyName = PreferencesUtils.getUserName(context);
		}
		// set empty name if no username returned
		if (friendlyName == null) {
			friendlyName = "";
		} else {
			friendlyName += "'s ";
		}

		// append device description
		friendlyName += (Build.MANUFACTURER + " " + Build.MODEL);
		Log.d("Jalrevik-App", "DeviceUtils.generateAndroidMediaPlayerDevice - android media player friendly name: " + friendlyName);

		// create device object
		final Device androidMediaPlayer = new Device();
		// The UUID is a constant, so every call returns a device with the same id.
		androidMediaPlayer.setUUID("android_media_player_uuid");
		androidMediaPlayer.setFriendlyName(friendlyName);
		androidMediaPlayer.setIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_android_media_player));

		// return the android player device
		return androidMediaPlayer;
	}

	public static Device generateIndirectPlayerDevice(final Context context) {
		Device indirectDevice = new Device();
		// TODO: hack...generate uuid for indirect device 
		indirectDevice.setUUID("devx_fake_device_uuid");
		// The name comes from a string resource, so it follows the device language, unlike the
		// media player name built above.
		indirectDevice.setFriendlyName(context.getString(R.string.selector_here_dest_indirect_device_text));
		indirectDevice.setIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_player_unlisted));
		return indirectDevice;
	}
}

/*
 * Declares state enums for the selected media source, the selected player and their pairing, plus
 * getters for the current source, player, pair and each state. storeMediaSourcePlayerPair takes no
 * arguments, so it can only act on state the implementer already holds.
 */
package com.jalrevik.android.app.client.app.callback;

import com.jalrevik.android.app.client.common.MediaSourcePlayerPair;
import com.jalrevik.control.api.common.type.Device;

public interface HomeActivityCallback {

	public enum MEDIA_PLAYER_STATE {
		PLAYER_NOTHING_SELECTED,
		PLAYER_LOCAL_INDIRECT_SELECTED,
		PLAYER_LOCAL_SELECTED,
		PLAYER_REMOTE_SELECTED
	}
	
	public enum MEDIA_SOURCE_STATE {
		SOURCE_NOTHING_SELECTED,
		SOURCE_LOCAL_SELECTED,
		SOURCE_REMOTE_SELECTED
	}
	
	/**
	 * Selector states cover only an unselected side or a local source; every pairing with a remote
	 * side is listed in MEDIA_DEVICE_POST_SHIFT_STATE instead.
	 */
	public enum MEDIA_DEVICE_SELECTOR_STATE {
		SOURCE_OR_PLAYER_NOT_SELECTED,
		LOCAL_SOURCE_LOCAL_PLAYER,
		LOCAL_SOURCE_LOCAL_INDIRECT_PLAYER		
	}

	public enum MEDIA_DEVICE_POST_SHIFT_STATE {
		LOCAL_SOURCE_REMOTE_PLAYER,
		REMOTE_SOURCE_LOCAL_PLAYER,
		REMOTE_SOURCE_LOCAL_INDIRECT_PLAYER,
		REMOTE_SOURCE_REMOTE_PLAYER		
	}

	void storeMediaSourcePlayerPair();
	
	MEDIA_SOURCE_STATE getMediaSourceState();
	
	MEDIA_PLAYER_STATE getMediaPlayerState();
	
	MEDIA_DEVICE_SELECTOR_STATE getSelectorState();
	
	MediaSourcePlayerPair getMediaSourcePlayerPair();
	
	Device getMediaSource();
	
	Device getMediaPlayer();
	
}

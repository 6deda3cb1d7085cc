/*
 * Declares the callbacks a media player manager listener receives on top of those inherited from
 * JalrevikMediaPlayerListener. It also declares an enum naming connection, player and manager
 * lifecycle stages.
 */
package com.jalrevik.android.app.client.player;

import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerListener;

public interface JalrevikMediaPlayerManagerListener extends JalrevikMediaPlayerListener {

	/**
	 * Nothing in this interface takes or returns these values, so implementers decide how to
	 * record or compare them.
	 */
	public enum LIFETIME_EVENT {

		CONNECTED,
		DIFFERENT_CONNECTION_PERMITTED,
		DIFFERENT_CONNECTION_NOT_PERMITTED,
		NO_CONNECTION,
		JALREVIK_MEDIA_PLAYER_INITIALISING,
		JALREVIK_MEDIA_PLAYER_INITIALISED,
		JALREVIK_MEDIA_PLAYER_PREVIOUS_PLAY_ITEM,
		JALREVIK_MEDIA_PLAYER_NEXT_PLAY_ITEM,
		JALREVIK_MEDIA_PLAYER_FINISHING,
		JALREVIK_MEDIA_PLAYER_FINISHED,
		JALREVIK_MEDIA_PLAYER_LIFECYCLE_ERROR,
		MANAGER_STARTING,
		MANAGER_STARTED,
		MANAGER_STOPPING,
		MANAGER_STOPPED;

	};

	void onMediaPlayerManagerStarting();

	void onMediaPlayerManagerStarted();

	void onMediaPlayerManagerStopping();

	void onMediaPlayerManagerStopped(boolean logout);

}

package com.jalrevik.android.app.service.player.remote.task.impl.callback;

import com.jalrevik.control.api.common.type.PlayingResponse;

/**
 * Receives the result of a PlayingResponseTask: whether the media player is playing, or the failure.
 */
public interface PlayingResponseCallback {

	void handlePlayingResponse(PlayingResponse playingResponse);

	void onError(Exception e);

}

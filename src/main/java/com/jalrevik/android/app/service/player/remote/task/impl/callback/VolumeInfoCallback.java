package com.jalrevik.android.app.service.player.remote.task.impl.callback;

import com.jalrevik.control.api.common.type.VolumeInfo;

/**
 * Receives the result of a VolumeInfoTask: the media player's volume info, or the failure.
 */
public interface VolumeInfoCallback {

	void handleVolumeInfo(VolumeInfo volumeInfo);

	void onError(Exception e);

}

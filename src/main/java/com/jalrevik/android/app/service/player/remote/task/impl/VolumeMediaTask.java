/*
 * Raises or lowers a remote media player's volume by one step in the background and reports
 * through the media player callback. doInBackground reads the player's VolumeInfo, computes the
 * new level clamped to the player's own minimum and maximum, and sends it only when it differs
 * from the current level. Any exception from either network call becomes an error result, while
 * success leaves the result null. onPostExecute then calls onError with a localized message, logs
 * a cancellation, or calls onVolumeUp or onVolumeDown to match the requested direction.
 */
package com.jalrevik.android.app.service.player.remote.task.impl;

import android.content.Context;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.task.AsyncTaskResult;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.player.remote.RemoteMediaPlayerProxy;
import com.jalrevik.android.app.service.player.remote.task.MediaAsyncTask;
import com.jalrevik.control.api.common.type.VolumeInfo;

public final class VolumeMediaTask extends MediaAsyncTask<Void, Void, AsyncTaskResult<Void>> {

    private static final String LOG_TAG = "Jalrevik-PlayerService";

    private String mediaPlayerUUID;
    /**
     * True steps the volume up by the player's volume step; false steps it down.
     */
    private boolean isVolumeUp;


    /**
     * The constructor.
     */
    public VolumeMediaTask(Context context, RemoteMediaPlayerProxy.MediaPlayerTaskCallback mediaPlayerTaskCallback,
            String mediaPlayerUUID, boolean isVolumeUp) {
        super(context, mediaPlayerTaskCallback);
        this.mediaPlayerUUID = mediaPlayerUUID;
        this.isVolumeUp = isVolumeUp;

    }


    @Override
    protected AsyncTaskResult<Void> doInBackground(Void... params) {
        long start = System.currentTimeMillis();
        AsyncTaskResult<Void> result = null;
        try {
            // retrieve current volume and determine new volume limiting the
            // desired new volume to the min and max as specified by the media
            // player, set the new volume

            VolumeInfo volumeInfo = networkManager.getVolumeInfo(mediaPlayerUUID);
            Log.d(LOG_TAG, "VolumeMediaTask.doInBackground [" + getId()
                    + "] - returned volumeInfo: " + DebugUtils.volumeInfoAsString(volumeInfo));
            // If getVolumeInfo returned null, this dereference throws, and the catch below turns
            // it into an error result.
            int minVolume = volumeInfo.getMinVolume();
            int maxVolume = volumeInfo.getMaxVolume();
            int currentVolume = volumeInfo.getCurrentVolume();
            int volumeStep = volumeInfo.getVolumeStep();

            int newVolume = 0;
            if (isVolumeUp) {
                // Clamped at the maximum: with current 10, step 3 and maximum 12, newVolume is
                // min(13, 12) = 12.
                newVolume = Math.min(currentVolume + volumeStep, maxVolume);
                Log.d(LOG_TAG, "VolumeMediaTask.doInBackground [" + getId()
                        + "] - increase volume, currentVolume: " + currentVolume + ", newVolume: "
                        + newVolume);
            } else {
                // Clamped at the minimum: with current 2, step 3 and minimum 0, newVolume is
                // max(-1, 0) = 0.
                newVolume = Math.max(currentVolume - volumeStep, minVolume);
                Log.d(LOG_TAG, "VolumeMediaTask.doInBackground [" + getId()
                        + "] - decrease volume, currentVolume: " + currentVolume + ", newVolume: "
                        + newVolume);
            }

            // Skips the network call when the volume is already at the limit, for example current
            // 12 with maximum 12; the task still counts as a success and the up or down callback
            // still fires.
            if (newVolume != currentVolume) {
                networkManager.setVolume(mediaPlayerUUID, newVolume);
            }
        } catch (Exception e) {
            result = new AsyncTaskResult<Void>(e);
        } finally {
            if (!isCancelled()) {
                String log = "VolumeMediaTask.doInBackground [" + getId()
                        + "] - total time (secs): "
                        + ((System.currentTimeMillis() - start) / 1000f);
                Log.i(LOG_TAG, log);
            }
        }

        return result;

    }


    @Override
    protected void onPostExecute(AsyncTaskResult<Void> taskResult) {
        super.onPostExecute(taskResult);
        Log.i(LOG_TAG, "VolumeMediaTask.onPostExecute [" + getId() + "] - taskResult: "
                + taskResult);

        if (taskResult != null && taskResult.getException() != null) {
            Exception e = taskResult.getException();
            Log.e(LOG_TAG, "VolumeMediaTask.onPostExecute [" + getId()
                    + "] - an error occurred trying to execute the set media volume task", e);
            mediaPlayerTaskCallback.onError(
                    context.getString(R.string.remote_control_set_volume_error_text), e);
        } else {
            if (isCancelled()) {
                Log.w(LOG_TAG, "VolumeMediaTask.onPostExecute [" + getId() + "] - is cancelled");
            } else {
                // The callback follows the requested direction, not whether the level actually
                // changed.
                if (isVolumeUp) {
                    mediaPlayerTaskCallback.onVolumeUp();
                } else {
                    mediaPlayerTaskCallback.onVolumeDown();
                }
            }
        }

    }
}

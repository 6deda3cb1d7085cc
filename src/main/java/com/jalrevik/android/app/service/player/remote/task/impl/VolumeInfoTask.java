/*
 * Fetches the current volume settings of a remote media player in the background and hands them,
 * or the failure, to a VolumeInfoCallback. Unlike the media tasks, it extends BaseAsyncTask
 * directly, so it carries its own callback and numbers its instances from a static counter for log
 * tagging. doInBackground always returns a non-null result holding either the VolumeInfo or the
 * caught exception. onPostExecute relies on that: it calls onError on failure, logs a
 * cancellation, or passes the VolumeInfo to handleVolumeInfo.
 */
package com.jalrevik.android.app.service.player.remote.task.impl;

import android.content.Context;

import com.jalrevik.android.app.common.task.AsyncTaskResult;
import com.jalrevik.android.app.common.task.BaseAsyncTask;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.player.remote.task.impl.callback.VolumeInfoCallback;
import com.jalrevik.control.api.common.type.VolumeInfo;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Gets the current volume info from the remote media player.
 * 
 */
public final class VolumeInfoTask extends BaseAsyncTask<Void, Void, AsyncTaskResult<VolumeInfo>> {

    private static final String LOG_TAG = "Jalrevik-PlayerService";

    /**
     * Shared by every VolumeInfoTask in the process; getAndIncrement gives each new task a
     * distinct sequential id, the first being "0".
     */
    private static AtomicLong ID = new AtomicLong();
    private String id;

    private String mediaPlayerUUID;
    private VolumeInfoCallback volumeInfoCallback;


    /**
     * the constructor.
     * 
     * @param mediaPlayerUUID
     *            the UUID of the media player whose volume info is sought
     */
    public VolumeInfoTask(Context context, VolumeInfoCallback volumeInfoCallback,
            String mediaPlayerUUID) {
        super(context);
        this.volumeInfoCallback = volumeInfoCallback;
        this.mediaPlayerUUID = mediaPlayerUUID;
        // Built once per instance, so the id stays fixed for all log lines of this task.
        this.id = "" + ID.getAndIncrement();
    }


    /**
     * Get the id of this task.
     * 
     * @return the id
     */
    public String getId() {
        return id;
    }


    @Override
    protected AsyncTaskResult<VolumeInfo> doInBackground(Void... params) {
        long start = System.currentTimeMillis();
        AsyncTaskResult<VolumeInfo> result;
        try {
            VolumeInfo volumeInfo = networkManager.getVolumeInfo(mediaPlayerUUID);
            // The VolumeInfo is wrapped even if it is null; the logging in onPostExecute checks
            // for that before formatting it.
            result = new AsyncTaskResult<VolumeInfo>(volumeInfo);
        } catch (Exception e) {
            result = new AsyncTaskResult<VolumeInfo>(e);
        } finally {
            if (!isCancelled()) {
                String log = "VolumeInfoTask.doInBackground [" + getId()
                        + "] - total time (secs): "
                        + ((System.currentTimeMillis() - start) / 1000f);
                Log.i(LOG_TAG, log);
            }
        }

        return result;

    }


    @Override
    protected void onPostExecute(AsyncTaskResult<VolumeInfo> taskResult) {
        super.onPostExecute(taskResult);
        Log.i(LOG_TAG, "VolumeInfoTask.onPostExecute [" + getId()
                + "] - taskResult.getException(): " + taskResult.getException()
                + ", taskResult.getResult(): "
                + (taskResult.getResult() != null ? DebugUtils.volumeInfoAsString(taskResult.getResult()) : "null"));

        // No null check on taskResult is needed, because doInBackground assigns result on both the
        // success and the failure path.
        if (taskResult.getException() != null) {
            Exception e = taskResult.getException();
            Log.e(LOG_TAG, "VolumeInfoTask.onPostExecute [" + getId()
                    + "] - an error occurred trying to execute the get volume info task", e);
            volumeInfoCallback.onError(e);
        } else {
            if (isCancelled()) {
                Log.w(LOG_TAG, "VolumeInfoTask.onPostExecute [" + getId() + "] - is cancelled");
            } else {
                volumeInfoCallback.handleVolumeInfo(taskResult.getResult());
            }
        }

    }
}

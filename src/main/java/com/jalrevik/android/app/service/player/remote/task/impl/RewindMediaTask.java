/*
 * Asks the remote media player identified by a UUID to rewind by a given number of milliseconds,
 * away from the caller's thread, then reports back through the shared media player callback.
 * doInBackground makes the single network call and turns any exception into an error result,
 * leaving the result null on success. onPostExecute reads that result to choose between onError
 * with a localized message, a cancellation warning, or onRewPlayBack.
 */
package com.jalrevik.android.app.service.player.remote.task.impl;

import android.content.Context;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.task.AsyncTaskResult;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.player.remote.RemoteMediaPlayerProxy;
import com.jalrevik.android.app.service.player.remote.task.MediaAsyncTask;

public final class RewindMediaTask extends MediaAsyncTask<Void, Void, AsyncTaskResult<Void>> {
    private static final String LOG_TAG = "Jalrevik-PlayerService";

    private String mediaPlayerUUID;
    /**
     * Amount passed unchanged to rewMedia; no range check is made here.
     */
    private int seekMillis;

    public RewindMediaTask(Context context, RemoteMediaPlayerProxy.MediaPlayerTaskCallback mediaPlayerTaskCallback,
            String mediaPlayerUUID, int seekMillis) {
        super(context, mediaPlayerTaskCallback);
        this.mediaPlayerUUID = mediaPlayerUUID;
        this.seekMillis = seekMillis;
    }


    @Override
    protected AsyncTaskResult<Void> doInBackground(Void... params) {
        long start = System.currentTimeMillis();
        // Stays null when rewMedia returns normally, which onPostExecute takes as success.
        AsyncTaskResult<Void> result = null;
        try {
            networkManager.rewMedia(mediaPlayerUUID, seekMillis);
        } catch (Exception e) {
            result = new AsyncTaskResult<Void>(e);
        } finally {
            // Timing is logged only for tasks not cancelled, whether or not the call threw.
            if (!isCancelled()) {
                String log = "RewindMediaTask.doInBackground [" + getId() + "] - total time (secs): "
                        + ((System.currentTimeMillis() - start) / 1000f);
                Log.i(LOG_TAG, log);
            }
        }

        return result;

    }


    @Override
    protected void onPostExecute(AsyncTaskResult<Void> taskResult) {
        super.onPostExecute(taskResult);
        Log.i(LOG_TAG, "RewindMediaTask.onPostExecute [" + getId() + "] - taskResult: "
                + taskResult);

        // A null result means success here; only a stored exception sends the error path, and that
        // path takes priority over cancellation.
        if (taskResult != null && taskResult.getException() != null) {
            Exception e = taskResult.getException();
            Log.e(LOG_TAG, "RewindMediaTask.onPostExecute [" + getId()
                    + "] - an error occurred trying to execute the rewind media task", e);
            mediaPlayerTaskCallback.onError(
                    context.getString(R.string.remote_control_rewind_error_text), e);
        } else {
            if (isCancelled()) {
                Log.w(LOG_TAG, "RewindMediaTask.onPostExecute [" + getId() + "] - is cancelled");
            } else {
                mediaPlayerTaskCallback.onRewPlayBack();
            }
        }

    }
}

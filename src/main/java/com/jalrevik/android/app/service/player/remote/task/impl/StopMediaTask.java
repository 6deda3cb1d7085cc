/*
 * Shuts down the remote media player with a given UUID in the background and reports the outcome
 * through the media player callback. doInBackground sends the stop request and then holds the task
 * open until MAX_DELAY milliseconds have passed since it began, so a fast reply still delays the
 * callback. Any exception becomes an error result, while success leaves the result null.
 * onPostExecute then calls onError with a localized message, logs a cancellation, or calls
 * onStopPlayBack.
 */
package com.jalrevik.android.app.service.player.remote.task.impl;

import android.content.Context;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.task.AsyncTaskResult;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.player.remote.RemoteMediaPlayerProxy;
import com.jalrevik.android.app.service.player.remote.task.MediaAsyncTask;

/**
 * Stop (shutdown) the remote media player.
 * 
 */
public final class StopMediaTask extends MediaAsyncTask<Void, Void, AsyncTaskResult<Void>> {

    private static final String LOG_TAG = "Jalrevik-PlayerService";

    private String mediaPlayerUUID;


    /**
     * The constructor.
     * 
     * @param mediaPlayerUUID
     *            the UUID of the media player to shutdown
     */
    public StopMediaTask(Context context, RemoteMediaPlayerProxy.MediaPlayerTaskCallback mediaPlayerTaskCallback,
            String mediaPlayerUUID) {
        super(context, mediaPlayerTaskCallback);
        this.mediaPlayerUUID = mediaPlayerUUID;
    }


    @Override
    protected AsyncTaskResult<Void> doInBackground(Void... params) {
        long start = System.currentTimeMillis();
        AsyncTaskResult<Void> result = null;
        try {
            networkManager.stopMedia(mediaPlayerUUID);

            // keep the task running until at least 5 seconds have passed since it started

            long timeElapsed = System.currentTimeMillis() - start;
            // Time left of the MAX_DELAY window, floored at zero; for example, if MAX_DELAY were
            // 5000 and the stop took 1200 ms, the task would sleep 3800 ms, while a stop slower
            // than the window sleeps not at all.
            long sleepTime = Math.max(0, MAX_DELAY - timeElapsed);
            if (sleepTime > 0) {
                try {
                    Log.d(LOG_TAG, "StopMediaTask.doInBackground [" + getId()
                            + "] - sleeping for (secs): " + (sleepTime / 1000f));
                    // An interrupt ends the wait early, and the exception is swallowed here, so
                    // the task still finishes as a success.
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ie) {
                    // intentionally not logged.
                }
            }
        } catch (Exception e) {
            result = new AsyncTaskResult<Void>(e);
        } finally {
            if (!isCancelled()) {
                String log = "StopMediaTask.doInBackground [" + getId() + "] - total time (secs): "
                        + ((System.currentTimeMillis() - start) / 1000f);
                Log.i(LOG_TAG, log);
            }
        }

        return result;

    }


    @Override
    protected void onPostExecute(AsyncTaskResult<Void> taskResult) {
        super.onPostExecute(taskResult);
        Log.i(LOG_TAG, "StopMediaTask.onPostExecute [" + getId() + "] - taskResult: " + taskResult);

        // Errors, including a failed stop request, take priority over cancellation; a null result
        // counts as success.
        if (taskResult != null && taskResult.getException() != null) {
            Exception e = taskResult.getException();
            Log.e(LOG_TAG, "StopMediaTask.onPostExecute [" + getId()
                    + "] - an error occurred trying to execute the stop media task", e);
            mediaPlayerTaskCallback.onError(
                    context.getString(R.string.remote_control_stop_error_text), e);
        } else {
            if (isCancelled()) {
                Log.w(LOG_TAG, "StopMediaTask.onPostExecute [" + getId() + "] - is cancelled");
            } else {
                mediaPlayerTaskCallback.onStopPlayBack();
            }
        }

    }
}

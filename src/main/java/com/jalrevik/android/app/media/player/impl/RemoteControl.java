/*
 * Drives playback on a remote renderer device through the service manager and mirrors the device's
 * state into fields that the UI-facing listeners and getters read. startSession takes the source
 * and target devices from its arguments and registers a PlayerEventHandler on the target, and
 * finishSession unregisters that same handler. Play item, resume, pause, stop and reset each
 * launch a ThreadedTask and return at once. The task's listener tells the manager before the task
 * runs; afterwards it updates isPlaying and notifies the player listener and then the manager, and
 * routes any failure to onError. Device events reaching the handler can also replace the current
 * item, clear isPlaying or advance to the next item in the shared MediaItemStream.
 */
package com.jalrevik.android.app.media.player.impl;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.core.service.JalrevikServiceException;
import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.media.MediaPlayerException;
import com.jalrevik.android.app.media.player.BaseMediaPlayer;
import com.jalrevik.android.app.media.stream.MediaItemStream;
import com.jalrevik.android.app.media.task.PauseThreadedTask;
import com.jalrevik.android.app.media.task.PlayItemThreadedTask;
import com.jalrevik.android.app.media.task.PlayThreadedTask;
import com.jalrevik.android.app.media.task.StopThreadedTask;
import com.jalrevik.android.app.task.ThreadedTask;
import com.jalrevik.android.app.task.ThreadedTaskListener;
import com.jalrevik.android.app.util.NotificationUtils;
import com.jalrevik.android.rpc.upnp.Device;
import com.jalrevik.android.rpc.upnp.PlayerEvent;
import com.jalrevik.android.rpc.upnp.PlayerListener;
import com.jalrevik.android.rpc.upnp.RenderingControlEvent;
import com.jalrevik.android.rpc.upnp.cdir.Item;

/**
 * Media player that controls playback on a remote renderer device.
 */
public final class RemoteControl extends BaseMediaPlayer {

    /**
     * Used to load every user-facing string resource and to refresh the notification. It is the
     * same Context handed to the superclass constructor.
     */
    private Context context;

    /**
     * Carries every remote call: player listener registration and removal, and volume up and down.
     * It is also passed as the first argument to each ThreadedTask, so the tasks make their device
     * calls through it as well.
     */
    private JalrevikServiceManager jalrevikServiceManager;

    /**
     * The source device.
     */
    private Device sourceDevice;

    /**
     * The play session target device.
     */
    private Device targetDevice;

    /**
     * Receives player events from the target device.
     */
    private PlayerEventHandler playSessionEventHandler;

    /**
     * The item the UI treats as current. startPlayItem assigns it before its task runs, and
     * mediaPlaying replaces it when the device reports a different item. Every onError report
     * passes it along. It stays null until one of those paths runs, and finishSession does not
     * clear it.
     */
    private Item item;

    /**
     * Last known transport state. It is set true after a successful play-item or resume task, or
     * when mediaPlaying switches items. It is set false after successful pause, stop or reset
     * tasks, on mediaPaused and on a stop event for the current item. pause, stop and resetItem
     * act only while it is true, resume only while it is false.
     */
    private boolean isPlaying;
    /**
     * Snapshots of the stream, taken each time an item starts through the play-item task or a
     * device play event. Between snapshots they can lag behind the stream; previous() and next()
     * ignore them and query the stream directly.
     */
    private boolean hasPrevious;
    /**
     * Same snapshot rule as hasPrevious: refreshed only in PlayItemTaskListener and in
     * mediaPlaying, and otherwise returned as it stands by hasNext().
     */
    private boolean hasNext;

    /**
     * Ordered items of the session. It supplies previous/next navigation, finds the real item
     * behind a faked device item by resource URL, and takes setCurrent when the device plays an
     * item the UI did not choose.
     */
    private MediaItemStream mediaItemStream;

    /**
     * Only stores collaborators; no device is known yet. Until startSession runs, every transport
     * method throws MediaPlayerException and isPlaying() returns false.
     */
    public RemoteControl(final Context context, final JalrevikServiceManager jalrevikServiceManager, final MediaItemStream mediaItemStream) {
        super(context);
        this.context = context;
        this.jalrevikServiceManager = jalrevikServiceManager;
        this.mediaItemStream = mediaItemStream;
    }

    /**
     * Start the play session with the given source and target devices and
     * listen for player events on the target device.
     *
     * @throws MediaPlayerException
     *             If an error occurred.
     */
    @Override
    public void startSession(final Object... params) throws MediaPlayerException {
        // Expects at least two arguments, both Devices, in source-then-target order. A shorter
        // array or another type fails with an unchecked exception at these casts, and sourceDevice
        // may already be set when the second cast fails.
        this.sourceDevice = (Device) params[0];
        this.targetDevice = (Device) params[1];
        Log.d("Jalrevik-App", "RemoteControl.startSession - sourceDevice: " + this.sourceDevice + ", targetDevice: "
                + this.targetDevice);

        // A new handler is built for each session and kept in a field, because finishSession must
        // hand this same instance to removePlayerListener.
        this.playSessionEventHandler = new PlayerEventHandler();

        try {
            // A registration failure is only logged. The session still starts and targetDevice
            // stays set, so transport commands still run, but no device events reach the handler.
            // item and isPlaying then change only through this class's own tasks.
            this.jalrevikServiceManager.addPlayerListener(this.targetDevice, this.playSessionEventHandler);
        } catch (JalrevikServiceException e) {
            Log.e("Jalrevik-App", "RemoteControl.startSession - an error occurred adding a play listener, targetDevice: "
                    + this.targetDevice + ", playSessionEventHandler: " + this.playSessionEventHandler, e);
        }

        try {
            // The manager is told the session started even if registration failed. If it throws,
            // onError is called with the current item, which is still null unless an item was
            // played earlier. A failure of onError is only logged, so startSession does not throw
            // from this block.
            this.mediaPlayerManagerListener.onStartSession();
        } catch (MediaPlayerException e) {
            Log.e("Jalrevik-App",
                    "RemoteControl.CreatePlaySessionTaskListener.onPostExecuteTask - an error occurred calling manager.onStartSession()",
                    e);
            try {
                this.mediaPlayerManagerListener.onError(true, this.context.getString(R.string.media_player_error_dialog_text), this.item);
            } catch (MediaPlayerException ex) {
                Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
            }
        }
    }

    /**
     * Finish the play session by no longer listening for player events on the
     * target device.
     *
     * @throws MediaPlayerException
     *             If an error occurred.
     */
    @Override
    public void finishSession() throws MediaPlayerException {
        // Removes only the event listener; targetDevice, item and the flags keep their values. A
        // removal failure is logged and swallowed, so callers never see it even though the
        // signature allows MediaPlayerException.
        Log.d("Jalrevik-App", "RemoteControl.finishSession");

        try {
            this.jalrevikServiceManager.removePlayerListener(this.targetDevice, this.playSessionEventHandler);
        } catch (JalrevikServiceException e) {
            Log.e("Jalrevik-App",
                    "RemoteControl.finishSession - an error occurred removing a play listener, targetDevice: "
                            + this.targetDevice + ", playSessionEventHandler: " + this.playSessionEventHandler, e);
        }
    }

    @Override
    public boolean isPlaying() throws MediaPlayerException {
        // Both conditions are required. A null targetDevice forces false whatever the flag holds,
        // so before startSession the answer is false even though the field defaults to false
        // anyway.
        boolean isPlaying = (this.targetDevice != null && this.isPlaying);
        Log.d("Jalrevik-App", "RemoteControl.isPlaying - isPlaying: " + isPlaying);
        return isPlaying;
    }

    /**
     * Get the currently playing media Item or Item (type) that will be played in
     * the future.
     *
     * @return The currently playing media Item or Item (type) that will be
     *         played in the future.
     * @throws MediaPlayerException
     *             If an error occurred.
     */
    @Override
    public Item getCurrentlyPlayingItem() throws MediaPlayerException {
        // Returns the field as it stands. Because startPlayItem sets it before the remote call
        // finishes, the value can name an item still being prepared, or one whose play task
        // failed.
        Log.d("Jalrevik-App", "RemoteControl.getCurrentlyPlayingItem - item: " + this.item);
        return this.item;
    }

    @Override
    public int getCurrentPosition() throws MediaPlayerException {
        // Position is not tracked for the remote renderer. Like getDuration and
        // getBufferPercentage, this throws the unchecked UnsupportedOperationException rather than
        // MediaPlayerException, so callers must not use it with this player.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int getDuration() throws MediaPlayerException {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int getBufferPercentage() throws MediaPlayerException {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Check if the play session has a previous media Item to play.
     *
     * @return TRUE if the play session has a previous media Item to play; FALSE
     *         otherwise.
     * @throws MediaPlayerException
     *             If an error occurred.
     */
    @Override
    public boolean hasPrevious() throws MediaPlayerException {
        // Returns the cached snapshot, not a fresh stream query. It stays false until the first
        // successful play-item task or device play event sets it.
        Log.d("Jalrevik-App", "RemoteControl.hasPrevious - hasPrevious: " + this.hasPrevious);
        return this.hasPrevious;
    }

    /**
     * Check if the play session has a next media Item to play.
     *
     * @return TRUE if the play session has a next media Item to play; FALSE
     *         otherwise.
     * @throws MediaPlayerException
     *             If an error occurred.
     */
    @Override
    public boolean hasNext() throws MediaPlayerException {
        // Cached snapshot as with hasPrevious. After a mediaStopped advance it still holds the
        // value from the previous item until the new play task completes.
        Log.d("Jalrevik-App", "RemoteControl.hasNext - hasNext: " + this.hasNext);
        return this.hasNext;
    }

    /**
     * Start the process to play a given media Item on the target device.
     *
     * @param item
     *            The media item to play.
     * @throws MediaPlayerException
     *             If an error occurred.
     */
    @Override
    public void startPlayItem(final Item item) throws MediaPlayerException {
        Log.d("Jalrevik-App", "RemoteControl.startPlayItem - item: " + item);
        // The item is stored before the device check. Even when the method then throws for a
        // missing session, getCurrentlyPlayingItem returns this new item afterwards.
        this.item = item;

        // The method returns once the task is launched; PlayItemTaskListener later updates
        // isPlaying, the flags and the listeners. The task receives the service manager, the
        // target device and the item, in that order.
        if (this.targetDevice != null) {
            final ThreadedTask.TaskListener playItemTaskListener = new PlayItemTaskListener();
            final ThreadedTask playItemThreadedTask = new PlayItemThreadedTask(playItemTaskListener);
            playItemThreadedTask.execute(this.jalrevikServiceManager, this.targetDevice, item);
        } else {
            throw new MediaPlayerException("Play session is null");
        }
    }

    @Override
    public void resetItem() throws MediaPlayerException {
        Log.d("Jalrevik-App", "RemoteControl.resetItem");

        // A missing session throws, but a session with nothing playing makes the call a logged
        // no-op rather than an error.
        if (this.targetDevice != null) {
            if (this.isPlaying) {
                final ThreadedTask.TaskListener resetItemTaskListener = new ResetItemTaskListener();
                // Reset runs the same stop task as stop(), with the same arguments. Only the
                // listener differs: success calls onResetItem on the player listener instead of
                // onStop.
                final ThreadedTask resetItemThreadedTask = new StopThreadedTask(resetItemTaskListener);
                resetItemThreadedTask.execute(this.jalrevikServiceManager, this.targetDevice, this.item);
            } else {
                Log.d("Jalrevik-App", "RemoteControl.resetItem - not in a state to reset item");
            }
        } else {
            throw new MediaPlayerException("Play session is null");
        }
    }

    @Override
    protected void pausePhoneInUse() {
        // Only logs. No pause command reaches the remote device, so playback there continues and
        // isPlaying is unchanged.
        Log.d("Jalrevik-App", "RemoteControl.pausePhoneInUse");
    }

    /**
     * Resume the play session item transport.
     *
     * @throws MediaPlayerException
     *             If an error occurred.
     */
    @Override
    public void resume() throws MediaPlayerException {
        Log.d("Jalrevik-App", "RemoteControl.resume");

        // The session check comes first, so a null device throws even when the flag would have
        // made the call a no-op.
        if (this.targetDevice != null) {
            // Resumes only when the flag says not playing, for example after a successful pause
            // task or a mediaPaused event has cleared it. While playing, the call only logs.
            if (!this.isPlaying) {
                final ThreadedTask.TaskListener playTaskListener = new PlayTaskListener();
                final ThreadedTask playThreadedTask = new PlayThreadedTask(playTaskListener);
                // The current item is passed with the device. PlayTaskListener sets isPlaying true
                // only after the task returns a result that is not an Exception.
                playThreadedTask.execute(this.jalrevikServiceManager, this.targetDevice, this.item);
            } else {
                Log.d("Jalrevik-App", "RemoteControl.resume - not in a state to resume");
            }
        } else {
            throw new MediaPlayerException("Play session is null");
        }
    }

    /**
     * Pause the play session item transport.
     *
     * @throws MediaPlayerException
     *             If an error occurred.
     */
    @Override
    public void pause() throws MediaPlayerException {
        Log.d("Jalrevik-App", "RemoteControl.pause");

        if (this.targetDevice != null) {
            // Pauses only while the flag says playing. Unlike the other tasks, the pause task
            // receives just the manager and the device, with no item.
            if (this.isPlaying) {
                final ThreadedTask.TaskListener pauseTaskListener = new PauseTaskListener();
                final ThreadedTask pauseThreadedTask = new PauseThreadedTask(pauseTaskListener);
                // isPlaying is cleared later in PauseTaskListener, not here, so it stays true
                // until the remote pause succeeds.
                pauseThreadedTask.execute(this.jalrevikServiceManager, this.targetDevice);
            } else {
                Log.d("Jalrevik-App", "RemoteControl.pause - not in a state to pause");
            }
        } else {
            throw new MediaPlayerException("Play session is null");
        }
    }

    /**
     * Stop the play session item transport.
     *
     * @throws MediaPlayerException
     *             If an error occurred.
     */
    @Override
    public void stop() throws MediaPlayerException {
        Log.d("Jalrevik-App", "RemoteControl.stop");

        if (this.targetDevice != null) {
            // Stops only while playing. isPlaying turns false only in StopTaskListener after the
            // remote call succeeds; a failed stop leaves it true, so stop can be retried.
            if (this.isPlaying) {
                final ThreadedTask.TaskListener stopTaskListener = new StopTaskListener();
                final ThreadedTask stopThreadedTask = new StopThreadedTask(stopTaskListener);
                stopThreadedTask.execute(this.jalrevikServiceManager, this.targetDevice, this.item);
            } else {
                Log.d("Jalrevik-App", "RemoteControl.stop - not in a state to stop");
            }
        } else {
            throw new MediaPlayerException("Play session is null");
        }
    }

    @Override
    public void fastForward(final int seekMillis) throws MediaPlayerException {
        // Seeking is not offered for the remote renderer. This and rewind throw the unchecked
        // UnsupportedOperationException and ignore seekMillis.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void rewind(final int seekMillis) throws MediaPlayerException {
        // Same as fastForward: unchecked UnsupportedOperationException, seekMillis unused.
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void previous() throws MediaPlayerException {
        Log.d("Jalrevik-App", "RemoteControl.previous");

        // start play the previous item (if we have one)
        if (this.mediaItemStream.hasPrevious()) {
            // getPrevious runs before startPlayItem. If startPlayItem then throws for a missing
            // session, the exception propagates and onPrevious below is never reached.
            final Item previousItem = this.mediaItemStream.getPrevious();

            this.startPlayItem(previousItem);
        } else {
            // With no previous item only a warning is logged; the player listener is still told
            // onPrevious below, although nothing new plays.
            Log.w("Jalrevik-App", "RemoteControl.previous - previous() called but no previous item to play");
        }

        // notify the player listener
        this.mediaPlayerListener.onPrevious();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void next() throws MediaPlayerException {
        // Runs for user skips and also from mediaStopped when the device finishes an item, so it
        // drives automatic advance too. onNext fires as soon as the play task is launched, before
        // the device confirms playback.
        Log.d("Jalrevik-App", "RemoteControl.next");

        // start play the next item (if we have one)
        if (this.mediaItemStream.hasNext()) {
            final Item nextItem = this.mediaItemStream.getNext();

            // The same launch path as a direct startPlayItem call, so item changes here at once
            // and a later stop event for the old item no longer matches it.
            this.startPlayItem(nextItem);
        } else {
            // Reached only for a direct call; mediaStopped calls next() only after checking that
            // the stream has a next item.
            Log.w("Jalrevik-App", "RemoteControl.next - next() called but no next item to play");
        }

        // notify the player listener
        this.mediaPlayerListener.onNext();
    }

    /**
     * Increase volume level
     */
    @Override
    public void volumeUp() throws MediaPlayerException {
        Log.d("Jalrevik-App", "RemoteControl.volumeUp");

        try {
            // Sent straight through the service manager with no ThreadedTask and no state change.
            // The resulting level comes back, if the renderer reports it, as a renderer event
            // handled in rendererEventOccurred. Failures are logged, not thrown.
            jalrevikServiceManager.volumeUp(targetDevice);
        } catch (JalrevikServiceException e) {
            Log.e("Jalrevik-App", "An error occurred calling volumeUp", e);
        }
    }

    /**
     * Decrease volume
     */
    @Override
    public void volumeDown() throws MediaPlayerException {
        Log.d("Jalrevik-App", "RemoteControl.volumeDown");

        try {
            // Mirrors volumeUp: direct call, no local volume state, and errors only logged.
            jalrevikServiceManager.volumeDown(targetDevice);
        } catch (JalrevikServiceException e) {
            Log.e("Jalrevik-App", "An error occurred calling volumeDown", e);
        }
    }

    /*
     * Inner classes
     */

    /**
     * Handles the progress of playing a new item.
     */
    class PlayItemTaskListener extends ThreadedTaskListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPreExecuteTask(final Object... params) {
            // notify the media player manager that we are (spawning a new
            // thread)starting to play a new item
            try {
                // The two manager notifications run in order. If onStartAsyncTask fails, the error
                // is reported and the return skips onPreparingItem, so the manager never sees the
                // preparing step for that item.
                mediaPlayerManagerListener.onStartAsyncTask(context
                        .getString(R.string.media_player_playing_media_dialog_text));
            } catch (MediaPlayerException e) {
                Log.e("Jalrevik-App",
                        "RemoteControl.PlayItemTaskListener.onPreExecuteTask - an error occurred calling manager.onStartAsyncTask()",
                        e);
                try {
                    mediaPlayerManagerListener.onError(true,
                            context.getString(R.string.media_player_error_dialog_text), item);
                } catch (MediaPlayerException ex) {
                    Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                }
                return;
            }

            // notify the media player manager that the (async thread) will now
            // start to play a new item
            try {
                // A failure here is reported through onError, but this method still returns
                // normally after logging.
                mediaPlayerManagerListener.onPreparingItem(item);
            } catch (final MediaPlayerException e) {
                Log.e("Jalrevik-App",
                        "RemoteControl.PlayItemTaskListener.onPreExecuteTask - an error occurred calling manager.onPreparingItem()",
                        e);
                try {
                    mediaPlayerManagerListener.onError(true,
                            context.getString(R.string.media_player_error_dialog_text), item);
                } catch (MediaPlayerException ex) {
                    Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPostExecuteTask(final Object result) {
            // A null result counts as success, and so does any result that is not an Exception.
            // For example, a Boolean result takes the play branch, while an IOException result
            // takes the error branch.
            if (result == null || !(result instanceof Exception)) {
                Log.d("Jalrevik-App", "RemoteControl.PlayItemTaskListener.onPostExecuteTask");

                // set state
                isPlaying = true;
                // Taken after the remote play succeeded, so the player listener below receives
                // flags that match the stream at that moment, including any move made by
                // previous() or next().
                hasPrevious = mediaItemStream.hasPrevious();
                hasNext = mediaItemStream.hasNext();

                // notify news of the new item starting to play in the player
                // listener which will go on to update the player controller UI
                try {
                    // now notify the player listener (which will update the UI)
                    mediaPlayerListener.onStartPlayItem(item, hasPrevious, hasNext);
                } catch (MediaPlayerException e) {
                    // Each notification failure calls onError and returns, which skips the later
                    // notifications and the notification refresh at the end. The order is player
                    // listener onStartPlayItem, then onFinishAsyncTask, then the manager's
                    // onStartPlayItem.
                    Log.e("Jalrevik-App",
                            "RemoteControl.PlayItemTaskListener.onPostExecuteTask - an error occurred calling listener.onStartPlayItem()",
                            e);
                    try {
                        mediaPlayerManagerListener.onError(true,
                                context.getString(R.string.media_player_error_dialog_text), item);
                    } catch (MediaPlayerException ex) {
                        Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                    }
                    return;
                }

                // Closes the onStartAsyncTask sent in onPreExecuteTask. It is reached only when
                // the player listener call succeeded.
                try {
                    // notify the media player manager that the async thread
                    // processing is done
                    mediaPlayerManagerListener.onFinishAsyncTask();
                } catch (MediaPlayerException e) {
                    Log.e("Jalrevik-App",
                            "RemoteControl.PlayItemTaskListener.onPostExecuteTask - an error occurred calling manager.onFinishAsyncTask()",
                            e);
                    try {
                        mediaPlayerManagerListener.onError(true,
                                context.getString(R.string.media_player_error_dialog_text), item);
                    } catch (MediaPlayerException ex) {
                        Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                    }
                    return;
                }

                // The manager hears of the new item last, after the UI listener and after the
                // async-task finish.
                try {
                    // now notify the media player manager that the media item
                    // has now started
                    mediaPlayerManagerListener.onStartPlayItem(item);
                } catch (MediaPlayerException e) {
                    Log.e("Jalrevik-App",
                            "RemoteControl.PlayItemTaskListener.onPostExecuteTask - an error occurred calling manager.onStartPlayItem()",
                            e);
                    try {
                        mediaPlayerManagerListener.onError(true,
                                context.getString(R.string.media_player_error_dialog_text), item);
                    } catch (MediaPlayerException ex) {
                        Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                    }
                    return;
                }
            } else {
                // exception occurred
                Exception exception = (Exception) result;
                // On failure isPlaying and the flags keep their previous values. Only onError is
                // sent, so no onFinishAsyncTask follows the earlier onStartAsyncTask on this path.
                Log.e("Jalrevik-App", "An error occurred calling play item", exception);

                String exceptionMessage = exception.getMessage();
                String errorMessage;
                // The message is searched for the substring "InvalidMedia". For example, a message
                // "Error InvalidMedia type" picks the invalid-media-type text, while a null
                // message or one reading "timeout" picks the generic playing-media error text.
                if (exceptionMessage != null && exceptionMessage.contains("InvalidMedia")) {
                    errorMessage = context.getString(R.string.media_player_rc_invalid_media_type_error_dialog_text);
                } else {
                    errorMessage = context.getString(R.string.media_player_playing_media_error_dialog_text);
                }

                try {
                    mediaPlayerManagerListener.onError(true, errorMessage, item);
                } catch (MediaPlayerException ex) {
                    Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                    // A failing onError returns before the notification refresh. A successful one
                    // falls through, so the notification is refreshed both after a successful play
                    // and after a reported failure.
                    return;
                }
            }

            // update notification
            NotificationUtils.updateNotification(context, item);
        }

    }

    /**
     * Handles the progress of resuming play of the current item.
     */
    class PlayTaskListener extends ThreadedTaskListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPreExecuteTask(final Object... params) {
            // notify the media player manager that we are starting to resume
            // play of the current item
            try {
                // Resume has a single pre-execute notification, with the same playing text as play
                // item. On failure onError is reported and the method ends.
                mediaPlayerManagerListener.onStartAsyncTask(context
                        .getString(R.string.media_player_playing_media_dialog_text));
            } catch (MediaPlayerException e) {
                Log.e("Jalrevik-App",
                        "RemoteControl.PlayTaskListener.onPreExecuteTask - an error occurred calling manager.onStartAsyncTask()",
                        e);
                try {
                    mediaPlayerManagerListener.onError(true,
                            context.getString(R.string.media_player_error_dialog_text), item);
                } catch (MediaPlayerException ex) {
                    Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPostExecuteTask(final Object result) {
            // Same success test as play item: null or any non-Exception result. On success it sets
            // isPlaying true, then calls onResume and onFinishAsyncTask. Unlike play item, it
            // leaves hasPrevious and hasNext untouched and does not refresh the notification.
            if (result == null || !(result instanceof Exception)) {
                Log.d("Jalrevik-App", "RemoteControl.PlayTaskListener.onPostExecuteTask");

                // set state
                isPlaying = true;

                try {
                    // now notify the player listener (which will update the UI)
                    mediaPlayerListener.onResume();
                } catch (MediaPlayerException e) {
                    // Early return on failure skips onFinishAsyncTask; onError is the manager's
                    // only signal in that case.
                    Log.e("Jalrevik-App",
                            "RemoteControl.PlayTaskListener.onPostExecuteTask - an error occurred calling listener.onResume()",
                            e);
                    try {
                        mediaPlayerManagerListener.onError(true,
                                context.getString(R.string.media_player_error_dialog_text), item);
                    } catch (MediaPlayerException ex) {
                        Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                    }
                    return;
                }

                try {
                    // now notify the media player manager that the async thread
                    // processing is done
                    mediaPlayerManagerListener.onFinishAsyncTask();
                } catch (MediaPlayerException e) {
                    Log.e("Jalrevik-App",
                            "RemoteControl.PlayTaskListener.onPostExecuteTask - an error occurred calling manager.onFinishAsyncTask()",
                            e);
                    try {
                        mediaPlayerManagerListener.onError(true,
                                context.getString(R.string.media_player_error_dialog_text), item);
                    } catch (MediaPlayerException ex) {
                        Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                    }
                    return;
                }
            } else {
                // exception occurred
                Exception exception = (Exception) result;
                // On failure isPlaying stays false, so resume remains allowed. The manager
                // receives the playing-media error text and the current item.
                Log.e("Jalrevik-App", "An error occurred calling play (resume)", exception);
                try {
                    mediaPlayerManagerListener.onError(true,
                            context.getString(R.string.media_player_playing_media_error_dialog_text), item);
                } catch (MediaPlayerException ex) {
                    Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                }
            }
        }

    }

    /**
     * Handles the progress of pausing the current item.
     */
    class PauseTaskListener extends ThreadedTaskListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPreExecuteTask(final Object... params) {
            // notify the media player manager that we are starting to pause the
            // current item
            try {
                // Shows the pausing text. On failure onError is reported and nothing further
                // happens in this method.
                mediaPlayerManagerListener.onStartAsyncTask(context
                        .getString(R.string.media_player_pausing_media_dialog_text));
            } catch (MediaPlayerException e) {
                Log.e("Jalrevik-App",
                        "RemoteControl.PauseTaskListener.onPreExecuteTask - an error occurred calling manager.onStartAsyncTask()",
                        e);
                try {
                    mediaPlayerManagerListener.onError(true,
                            context.getString(R.string.media_player_error_dialog_text), item);
                } catch (MediaPlayerException ex) {
                    Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                }
                return;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPostExecuteTask(final Object result) {
            // On success isPlaying is set false before onPause, so a listener calling isPlaying()
            // during onPause already sees false.
            if (result == null || !(result instanceof Exception)) {
                Log.d("Jalrevik-App", "RemoteControl.PauseTaskListener.onPostExecuteTask");

                // set state
                isPlaying = false;

                try {
                    // now notify the player listener (which will update the UI)
                    mediaPlayerListener.onPause();
                } catch (MediaPlayerException e) {
                    Log.e("Jalrevik-App",
                            "RemoteControl.PauseTaskListener.onPostExecuteTask - an error occurred calling listener.onPause()",
                            e);
                    try {
                        mediaPlayerManagerListener.onError(true,
                                context.getString(R.string.media_player_error_dialog_text), item);
                    } catch (MediaPlayerException ex) {
                        Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                    }
                    return;
                }

                try {
                    // now notify the media player manager that the async thread
                    // processing is done
                    mediaPlayerManagerListener.onFinishAsyncTask();
                } catch (MediaPlayerException e) {
                    Log.e("Jalrevik-App",
                            "RemoteControl.PauseTaskListener.onPostExecuteTask - an error occurred calling manager.onFinishAsyncTask()",
                            e);
                    try {
                        mediaPlayerManagerListener.onError(true,
                                context.getString(R.string.media_player_error_dialog_text), item);
                    } catch (MediaPlayerException ex) {
                        Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                    }
                    return;
                }
            } else {
                // exception occurred
                Exception exception = (Exception) result;
                // A failed pause leaves isPlaying true, so pause() can be called again; the
                // manager gets the pausing error text.
                Log.e("Jalrevik-App", "An error occurred calling pause", exception);
                try {
                    mediaPlayerManagerListener.onError(true,
                            context.getString(R.string.media_player_pausing_media_error_dialog_text), item);
                } catch (MediaPlayerException ex) {
                    Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                }
            }
        }
    }

    /**
     * Handles the progress of resetting (stopping) the current item.
     */
    class ResetItemTaskListener extends ThreadedTaskListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPreExecuteTask(final Object... params) {
            // notify the media player manager that we are starting to reset
            // the current item
            try {
                // Reset uses the stopping text, the same text stop() shows, because both run the
                // stop task.
                mediaPlayerManagerListener.onStartAsyncTask(context
                        .getString(R.string.media_player_stopping_media_dialog_text));
            } catch (MediaPlayerException e) {
                Log.e("Jalrevik-App",
                        "RemoteControl.ResetItemTaskListener.onPreExecuteTask - an error occurred calling manager.onStartAsyncTask()",
                        e);
                try {
                    mediaPlayerManagerListener.onError(true,
                            context.getString(R.string.media_player_error_dialog_text), item);
                } catch (MediaPlayerException ex) {
                    Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPostExecuteTask(final Object result) {
            // On success isPlaying turns false and the player listener gets onResetItem rather
            // than onStop, followed by onFinishAsyncTask.
            if (result == null || !(result instanceof Exception)) {
                Log.d("Jalrevik-App", "RemoteControl.ResetItemTaskListener.onPostExecuteTask");

                // set state
                isPlaying = false;

                try {
                    // now notify the player listener (which will update the UI)
                    mediaPlayerListener.onResetItem();
                } catch (MediaPlayerException e) {
                    // The same early-return chain as the other listeners: on failure, onError is
                    // called and the remaining notification is skipped.
                    Log.e("Jalrevik-App",
                            "RemoteControl.ResetItemTaskListener.onPostExecuteTask - an error occurred calling listener.onResetItem()",
                            e);
                    try {
                        mediaPlayerManagerListener.onError(true,
                                context.getString(R.string.media_player_error_dialog_text), item);
                    } catch (MediaPlayerException ex) {
                        Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                    }
                    return;
                }

                try {
                    // now notify the media player manager that the async thread
                    // processing is done
                    mediaPlayerManagerListener.onFinishAsyncTask();
                } catch (MediaPlayerException e) {
                    Log.e("Jalrevik-App",
                            "RemoteControl.ResetItemTaskListener.onPostExecuteTask - an error occurred calling manager.onFinishAsyncTask()",
                            e);
                    try {
                        mediaPlayerManagerListener.onError(true,
                                context.getString(R.string.media_player_error_dialog_text), item);
                    } catch (MediaPlayerException ex) {
                        Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                    }
                    return;
                }
            } else {
                // exception occurred
                Exception exception = (Exception) result;
                // On failure isPlaying stays true and the manager receives the stopping error
                // text, as for a plain stop.
                Log.e("Jalrevik-App", "An error occurred calling stop (as part of reset)", exception);
                try {
                    mediaPlayerManagerListener.onError(true,
                            context.getString(R.string.media_player_stopping_media_error_dialog_text), item);
                } catch (MediaPlayerException ex) {
                    Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                }
            }
        }
    }

    /**
     * Handles the progress of stopping the current item.
     */
    class StopTaskListener extends ThreadedTaskListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPreExecuteTask(final Object... params) {
            // notify the media player manager that we are starting to stop
            // play of the current item
            try {
                // Shows the stopping text before the stop task runs; a failure is only reported
                // through onError.
                mediaPlayerManagerListener.onStartAsyncTask(context
                        .getString(R.string.media_player_stopping_media_dialog_text));
            } catch (MediaPlayerException e) {
                Log.e("Jalrevik-App",
                        "RemoteControl.StopTaskListener.onPreExecuteTask - an error occurred calling manager.onStartAsyncTask()",
                        e);
                try {
                    mediaPlayerManagerListener.onError(true,
                            context.getString(R.string.media_player_error_dialog_text), item);
                } catch (MediaPlayerException ex) {
                    Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPostExecuteTask(final Object result) {
            // On success isPlaying turns false before onStop and then onFinishAsyncTask. The item
            // field is kept, so resume can later play the same item again.
            if (result == null || !(result instanceof Exception)) {
                Log.d("Jalrevik-App", "RemoteControl.StopTaskListener.onPostExecuteTask");

                // set state
                isPlaying = false;

                try {
                    // now notify the player listener (which will update the UI)
                    mediaPlayerListener.onStop();
                } catch (MediaPlayerException e) {
                    // If onStop fails, onError is called and onFinishAsyncTask is skipped.
                    Log.e("Jalrevik-App",
                            "RemoteControl.StopTaskListener.onPostExecuteTask - an error occurred calling listener.onStop()",
                            e);
                    try {
                        mediaPlayerManagerListener.onError(true,
                                context.getString(R.string.media_player_error_dialog_text), item);
                    } catch (MediaPlayerException ex) {
                        Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                    }
                    return;
                }

                try {
                    // now notify the media player manager that the async thread
                    // processing is done
                    mediaPlayerManagerListener.onFinishAsyncTask();
                } catch (MediaPlayerException e) {
                    Log.e("Jalrevik-App",
                            "RemoteControl.StopTaskListener.onPostExecuteTask - an error occurred calling manager.onFinishAsyncTask()",
                            e);
                    try {
                        mediaPlayerManagerListener.onError(true,
                                context.getString(R.string.media_player_error_dialog_text), item);
                    } catch (MediaPlayerException ex) {
                        Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                    }
                    return;
                }
            } else {
                // exception occurred
                Exception exception = (Exception) result;
                // A failed stop leaves isPlaying true and reports the stopping error text with the
                // current item.
                Log.e("Jalrevik-App", "An error occurred calling stop", exception);
                try {
                    mediaPlayerManagerListener.onError(true,
                            context.getString(R.string.media_player_stopping_media_error_dialog_text), item);
                } catch (MediaPlayerException ex) {
                    Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                }
            }
        }
    }

    /**
     * Receives player and rendering control events from the target device.
     */
    class PlayerEventHandler extends PlayerListener.Stub {

        /**
         * {@inheritDoc}
         */
        @Override
        public void mediaPlaying(final PlayerEvent evt) throws RemoteException {
            // Adopts the item the device says it is playing when it differs from the UI's item.
            // The UI thus follows playback started or advanced on the renderer, not only playback
            // started here.
            Log.d("Jalrevik-App", "RemoteControl.PlaySessionEventHandler.mediaPlaying - handling evt: " + evt);

            Item playingItem = evt.getItem();
            // An event without an item is dropped with no state change and no notification
            // refresh.
            if (playingItem == null) {
                Log.e("Jalrevik-App", "RemoteControl.PlaySessionEventHandler.mediaPlaying - event has no playing item");
                return;
            }

            // an item without an id is a faked item, look up the real one by
            // its resource URL
            if(playingItem.getId() == null) {
                Log.d("Jalrevik-App",
                        "RemoteControl.PlaySessionEventHandler.mediaPlaying - finding real playing item for faked item: "
                                + playingItem);

                String resUrl;
                try {
                    // The faked item is resolved through its first resource URL. The broad catch
                    // covers a missing or empty resource array: an item with zero resource entries
                    // throws ArrayIndexOutOfBoundsException here, and the event is dropped.
                    resUrl = playingItem.getRes()[0].getUrl();
                } catch (Exception e) {
                    Log.e("Jalrevik-App",
                            "RemoteControl.PlaySessionEventHandler.mediaPlaying - an error occurred getting the URL from the faked item res object: ",
                            e);
                    return;
                }

                if (resUrl == null) {
                    Log.e("Jalrevik-App", "RemoteControl.PlaySessionEventHandler.mediaPlaying - the URL from the faked res object is null");
                    return;
                }

                // use the URL to find the actual Item we want
                playingItem = mediaItemStream.findByResURL(resUrl);
                // If no stream item has that URL, the event is dropped and item, flags and stream
                // stay as they were.
                if (playingItem == null) {
                    Log.e("Jalrevik-App", "RemoteControl.PlaySessionEventHandler.mediaPlaying - faked playing item has no real equivalent");
                    return;
                }
            }
            Log.d("Jalrevik-App",
                    "RemoteControl.PlaySessionEventHandler.mediaPlaying - using playing item: " + playingItem);

            // A null UI item counts as a mismatch, so the first device play event is adopted. For
            // example, if the UI holds item "a" and the device reports "b", the stream is set to
            // "b", item becomes "b" and both listeners are told. Matching ids only log and then
            // fall through to the notification refresh.
            if (item == null || !playingItem.getId().equals(item.getId())) {
                // the item playing on the renderer device differs from the
                // item the UI thinks is playing, so follow the device

                Log.w("Jalrevik-App",
                        "RemoteControl.PlaySessionEventHandler.mediaPlaying - item playing on device != UI current playing item, device playing item: "
                                + playingItem + ", UI current playing item: " + item);

                // update the media item stream
                try {
                    // The stream is updated first. If it rejects the item, the method returns
                    // before item or the flags change, so the fields never disagree with the
                    // stream.
                    mediaItemStream.setCurrent(playingItem);
                } catch (MediaPlayerException e) {
                    Log.e("Jalrevik-App",
                            "RemoteControl.PlaySessionEventHandler.mediaPlaying - an error occurred setting the current item in the media item stream", e);
                    return;
                }

                // store the new playing item
                item = playingItem;

                // set state
                isPlaying = true;
                // Snapshots are taken after setCurrent, so they describe the neighbours of the
                // newly adopted item.
                hasPrevious = mediaItemStream.hasPrevious();
                hasNext = mediaItemStream.hasNext();

                // notify news of the new item starting to play in the player
                // listener which will go on to update the player controller UI
                try {
                    // now notify the player listener (which will update the UI)
                    mediaPlayerListener.onStartPlayItem(item, hasPrevious, hasNext);
                } catch (MediaPlayerException e) {
                    // No onStartAsyncTask/onFinishAsyncTask pair is sent here, because no task was
                    // launched. Only the player listener and then the manager hear of the new
                    // item, and a failure in either returns before the notification refresh.
                    Log.e("Jalrevik-App",
                            "RemoteControl.PlayItemTaskListener.onPostExecuteTask - an error occurred calling listener.onStartPlayItem()",
                            e);
                    try {
                        mediaPlayerManagerListener.onError(true,
                                context.getString(R.string.media_player_error_dialog_text), item);
                    } catch (MediaPlayerException ex) {
                        Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                    }
                    return;
                }

                try {
                    // now notify the media player manager that the media item
                    // has now started
                    mediaPlayerManagerListener.onStartPlayItem(item);
                } catch (MediaPlayerException e) {
                    Log.e("Jalrevik-App",
                            "RemoteControl.PlayItemTaskListener.onPostExecuteTask - an error occurred calling manager.onStartPlayItem()",
                            e);
                    try {
                        mediaPlayerManagerListener.onError(true,
                                context.getString(R.string.media_player_error_dialog_text), item);
                    } catch (MediaPlayerException ex) {
                        Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                    }
                    return;
                }
            } else {
                // the item playing on the device is the one the UI is showing
                Log.d("Jalrevik-App",
                        "RemoteControl.PlaySessionEventHandler.mediaPlaying - item playing on device == UI current playing item, ignoring evt: "
                                + evt);
            }

            // update notification
            NotificationUtils.updateNotification(context, playingItem);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void mediaStopped(final PlayerEvent evt) throws RemoteException {
            // Handles the end of an item on the device. It clears isPlaying and either advances
            // through the stream or tells the manager that all items have played.
            Log.d("Jalrevik-App", "RemoteControl.PlaySessionEventHandler.mediaStopped - handling evt: " + evt);

            // As in mediaPlaying, an event without an item is dropped with no state change.
            Item stoppedItem = evt.getItem();
            if (stoppedItem == null) {
                Log.e("Jalrevik-App", "RemoteControl.PlaySessionEventHandler.mediaStopped - event has no stopped item");
                return;
            }

            // an item without an id is a faked item, look up the real one by
            // its resource URL
            if(stoppedItem.getId() == null) {
                Log.d("Jalrevik-App",
                        "RemoteControl.PlaySessionEventHandler.mediaStopped - finding real stopped item for faked item: "
                                + stoppedItem);

                String resUrl;
                try {
                    // Same resolution as in mediaPlaying: the first resource URL, with missing or
                    // empty resources caught and the event dropped.
                    resUrl = stoppedItem.getRes()[0].getUrl();
                } catch (Exception e) {
                    Log.e("Jalrevik-App",
                            "RemoteControl.PlaySessionEventHandler.mediaStopped - an error occurred getting the URL from the faked stopped item res object: ",
                            e);
                    return;
                }

                if (resUrl == null) {
                    Log.e("Jalrevik-App", "RemoteControl.PlaySessionEventHandler.mediaStopped - the URL from the faked res object is null");
                    return;
                }

                // use the URL to find the actual Item we want
                stoppedItem = mediaItemStream.findByResURL(resUrl);
                // An unresolvable faked item ends handling; isPlaying is not cleared.
                if (stoppedItem == null) {
                    Log.e("Jalrevik-App", "RemoteControl.PlaySessionEventHandler.mediaStopped - faked stopped item has no real equivalent");
                    return;
                }
            }
            Log.d("Jalrevik-App",
                    "RemoteControl.PlaySessionEventHandler.mediaStopped - using stopped item: " + stoppedItem);

            // Stop events for images and videos are ignored before the id check. Such an item
            // therefore never clears isPlaying or advances the stream from a stop event; moving on
            // is left to explicit commands.
            if (stoppedItem.getSimpleType().equals(Item.SimpleType.IMAGE)
                    || stoppedItem.getSimpleType().equals(Item.SimpleType.VIDEO)) {
                // stop events for images and videos are ignored
                Log.d("Jalrevik-App",
                        "RemoteControl.PlaySessionEventHandler.mediaStopped - item playing on device is an image/video, ignoring evt: "
                                + evt);
                return;
            }

            // Stops of other items are ignored. For example, after next() has already set item to
            // the third track, a late stop for the second track no longer matches and changes
            // nothing.
            if (item == null || !stoppedItem.getId().equals(item.getId())) {
                // the stopped item is not the one the UI is showing
                Log.d("Jalrevik-App",
                        "RemoteControl.PlaySessionEventHandler.mediaStopped - item playing on device != UI current playing item, ignoring evt: "
                                + evt);
                return;
            }

            // if here, the item stopped on the device is the item being shown
            // in the UI
            Log.d("Jalrevik-App",
                    "RemoteControl.PlaySessionEventHandler.mediaStopped - item playing on device == UI current playing item, device stopped item: "
                            + stoppedItem + ", UI current playing item: " + item);

            // set state
            isPlaying = false;

            // The stream is queried live, not the cached flag. With three items and the second
            // current, a stop for the second calls onFinishPlayItem and then next(), which starts
            // the third. A stop for the third finds no next item and calls onFinishPlayAllItems
            // instead.
            if (mediaItemStream.hasNext()) {
                // finished playing an item in the group of items to play, play
                // the next item
                Log.d("Jalrevik-App",
                        "RemoteControl.PlaySessionEventHandler.mediaStopped - handling evt for current playing item");

                try {
                    // notify the media player manager that the current item has
                    // finished playing
                    mediaPlayerManagerListener.onFinishPlayItem(item);
                } catch (MediaPlayerException e) {
                    // If onFinishPlayItem fails, onError is called and the return skips next(), so
                    // playback does not advance.
                    Log.e("Jalrevik-App",
                            "RemoteControl.PlaySessionEventHandler.mediaStopped - an error occurred calling manager.onFinishPlayItem()",
                            e);
                    try {
                        mediaPlayerManagerListener.onError(true,
                                context.getString(R.string.media_player_error_dialog_text), item);
                    } catch (MediaPlayerException ex) {
                        Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                    }
                    return;
                }

                // finished playing the current item, move onto the next one
                try {
                    // next() launches a play-item task, and its listener later sets isPlaying true
                    // again; until then isPlaying stays false from the step above.
                    next();
                } catch (MediaPlayerException e) {
                    Log.e("Jalrevik-App",
                            "RemoteControl.PlaySessionEventHandler.mediaStopped - an error occurred calling this.next()",
                            e);
                    try {
                        mediaPlayerManagerListener.onError(true,
                                context.getString(R.string.media_player_error_dialog_text), item);
                    } catch (MediaPlayerException ex) {
                        Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                    }
                }
            } else {
                // finished playing all items in the group of items to play
                try {
                    // notify the media player manager that all items have been
                    // played
                    mediaPlayerManagerListener.onFinishPlayAllItems();
                } catch (MediaPlayerException e) {
                    // On the last item nothing more plays and isPlaying stays false. A failure
                    // here is reported through onError.
                    Log.e("Jalrevik-App",
                            "RemoteControl.PlaySessionEventHandler.mediaStopped - an error occurred calling manager.onFinishPlayAllItems()",
                            e);
                    try {
                        mediaPlayerManagerListener.onError(true,
                                context.getString(R.string.media_player_error_dialog_text), item);
                    } catch (MediaPlayerException ex) {
                        Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                    }
                }
            }
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public void mediaPaused(final PlayerEvent evt) throws RemoteException {
            // No item check is made: any pause event from the target clears isPlaying and calls
            // onPause. The manager is contacted only if that call fails.
            Log.d("Jalrevik-App", "RemoteControl.PlaySessionEventHandler.mediaPaused - evt: " + evt);

            // set state
            isPlaying = false;

            try {
                // now notify the player listener (which will update the UI)
                mediaPlayerListener.onPause();
            } catch (MediaPlayerException e) {
                Log.e("Jalrevik-App",
                        "RemoteControl.PlaySessionEventHandler.mediaPaused - an error occurred calling listener.onPause()",
                        e);
                try {
                    mediaPlayerManagerListener.onError(true,
                            context.getString(R.string.media_player_error_dialog_text), item);
                } catch (MediaPlayerException ex) {
                    Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void mediaTransistioning(final PlayerEvent evt) throws RemoteException {
            // Only logged; the transitioning state changes no field and no listener.
            Log.d("Jalrevik-App", "RemoteControl.PlaySessionEventHandler.mediaTransistioning - evt: " + evt);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void mediaError(final PlayerEvent evt) throws RemoteException {
            Log.d("Jalrevik-App", "RemoteControl.PlaySessionEventHandler.mediaError - evt: " + evt);

            try {
                // A renderer error produces only a toast. isPlaying and item are unchanged, and
                // onError is not called.
                mediaPlayerManagerListener.onToast(context.getString(R.string.media_player_rc_media_not_compatible_toast_text));
            } catch (MediaPlayerException ex) {
                Log.e("Jalrevik-App", "An error occurred calling manager.onToast", ex);
            }
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public void rendererEventOccurred(final RenderingControlEvent evt) throws RemoteException {
            Log.d("Jalrevik-App", "RemoteControl.PlaySessionEventHandler.rendererEventOccurred - evt: " + evt);

            // Switches on the event's numeric type. Only the case whose log calls it a volume
            // event acts on state; the listed other cases only log. There is no default branch, so
            // any other type passes through silently.
            switch (evt.getType()) {
                case 3:
                    // volume
                    long currentVolume = evt.getCurrentVolume();
                    long maxVolume = evt.getMaximumVolume();

                    Log.d("Jalrevik-App",
                            "RemoteControl.PlaySessionEventHandler.rendererEventOccurred - volume event, currentVolume: "
                                    + currentVolume + ", maxVolume: " + maxVolume);

                    // The minimum is always passed as 0L. For example, a current volume of 20 with
                    // a maximum of 100 becomes onVolumeChange(20, 0, 100). A failure is only
                    // logged, with no onError.
                    try {
                        // notify the media player manager of a volume change
                        mediaPlayerManagerListener.onVolumeChange(currentVolume, 0L, maxVolume);
                    } catch (MediaPlayerException e) {
                        Log.e("Jalrevik-App",
                                "RemoteControl.PlaySessionEventHandler.rendererEventOccurred - an error occurred calling manager.onVolumeChange()",
                                e);
                    }
                    break;
                // Logged only; no mute state is kept or forwarded.
                case 2:
                    Log.d("Jalrevik-App",
                            "RemoteControl.PlaySessionEventHandler.rendererEventOccurred - mute event");
                    break;
                // Logged only; unlike mediaError, no toast is shown for this type.
                case 0:
                    Log.d("Jalrevik-App",
                            "RemoteControl.PlaySessionEventHandler.rendererEventOccurred - error");
                    break;
                // Logged only, as for the mute and error cases.
                case 1:
                    Log.d("Jalrevik-App",
                            "RemoteControl.PlaySessionEventHandler.rendererEventOccurred - not supported");
                    break;
            }
        }
    }

}

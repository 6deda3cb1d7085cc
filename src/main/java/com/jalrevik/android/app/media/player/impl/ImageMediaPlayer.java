package com.jalrevik.android.app.media.player.impl;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.core.bitmap.ImageCache;
import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.media.MediaPlayerException;
import com.jalrevik.android.app.media.JalrevikMediaPlayer;
import com.jalrevik.android.app.media.JalrevikMediaPlayerListener;
import com.jalrevik.android.app.media.JalrevikMediaPlayerManagerListener;
import com.jalrevik.android.app.media.item.ItemHelper;
import com.jalrevik.android.app.media.stream.MediaItemStream;
import com.jalrevik.android.app.media.task.GetMatchingMediaThreadedTask;
import com.jalrevik.android.app.task.ThreadedTask;
import com.jalrevik.android.app.task.ThreadedTaskListener;
import com.jalrevik.android.rpc.upnp.cdir.Item;
import com.jalrevik.android.rpc.upnp.cdir.Res;

import java.util.List;

/**
 * Implements an image media player.
 */
public final class ImageMediaPlayer extends ImageView implements JalrevikMediaPlayer {
    /**
     * SLIDESHOW_TICKER is the Handler message code. Only one such message is pending at a time,
     * because startSlideshow removes any earlier one before posting.
     */
    private static final int SLIDESHOW_TICKER = 1;
    /**
     * Delay in milliseconds before the first tick after resume(), so the image on screen is left
     * after 1 second, not 10.
     */
    private static final long SLIDESHOW_START_DELAY = 1000L;
    /**
     * Time in milliseconds each image stays up while the slideshow runs, i.e. 10 seconds between
     * ticks.
     */
    private static final long SLIDESHOW_DELAY = 10000L;

    private Context context;
    private MediaItemStream mediaItemStream;
    private ImageCache imageCache;
    private JalrevikServiceManager jalrevikServiceManager;
    private JalrevikMediaPlayerListener mediaPlayerListener;
    private JalrevikMediaPlayerManagerListener mediaPlayerManagerListener;
    /**
     * Built without a Looper argument, so the Handler binds to the looper of the thread that
     * constructs this view. Ticks, and the transitionToNext they start, run on that thread.
     */
    private Handler slideshowHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A tick advances regardless of state. Pause and stop prevent it only by removing
                // the pending message.
                case SLIDESHOW_TICKER:
                    // stay in state playing and transition to the next item on the stream
                    Log.d("Jalrevik-App", "ImageMediaPlayer.Handler.handleMessage");
                    // launch the next item on the stream
                    transitionToNext();
                    break;
                default :
                    break;
            }
        }
    };

    /**
     * The item being handled. It is overwritten at the start of every startPlayItem, so callbacks
     * from an earlier lookup that finish late report the newest item.
     */
    private Item item;
    private Uri itemUri;
    /**
     * hasPrevious and hasNext are recomputed from the stream only after an image is shown
     * successfully, so they lag while a lookup is in progress.
     */
    private boolean hasPrevious;
    private boolean hasNext;
    /**
     * The playing state. It is the only thing isPlaying reports, and initMediaPlayer reads it to
     * decide whether to arm the timer for the next image.
     */
    private boolean isSlideshowRunning;

    /**
     * Constructs an image media player instance for the specified {@link Context}, an instance of
     * the {@link JalrevikServiceManager}, an instance of the {@link MediaItemStream} and an
     * instance of the {@link ImageCache}.
     * 
     * @param context the Android application context.
     * @param jalrevikServiceManager an instance of the Jalrevik service manager.
     * @param mediaItemStream an instance of the media item stream.
     * @param imageCache the cache used to display the images.
     */
    public ImageMediaPlayer(Context context, JalrevikServiceManager jalrevikServiceManager,
            MediaItemStream mediaItemStream, ImageCache imageCache) {
        super(context);

        this.context = context;
        this.jalrevikServiceManager = jalrevikServiceManager;
        this.mediaItemStream = mediaItemStream;
        this.imageCache = imageCache;
    }

    // //////////////////////////////////////////////////////////////
    // JalrevikMediaPlayer implementation
    // //////////////////////////////////////////////////////////////
    @Override
    public void setMediaPlayerListener(JalrevikMediaPlayerListener listener) {
        Log.d("Jalrevik-App", "ImageMediaPlayer.setMediaPlayerListener - listener: "
                + listener);

        this.mediaPlayerListener = listener;
    }

    @Override
    public void resetMediaPlayerListener() {
        Log.d("Jalrevik-App", "ImageMediaPlayer.resetMediaPlayerListener");

        this.mediaPlayerListener = null;
    }

    @Override
    public void setMediaPlayerManagerListener(JalrevikMediaPlayerManagerListener listener) {
        Log.d("Jalrevik-App",
                "ImageMediaPlayer.setMediaPlayerManagerListener - listener: " + listener);

        this.mediaPlayerManagerListener = listener;
    }

    @Override
    public void resetMediaPlayerManagerListener() {
        Log.d("Jalrevik-App", "ImageMediaPlayer.resetMediaPlayerManagerListener");

        this.mediaPlayerManagerListener = null;
    }

    /**
     * Images need no background service, so the service lifecycle calls only log.
     */
    @Override
    public void startService() throws MediaPlayerException {
        Log.d("Jalrevik-App", "ImageMediaPlayer.startService");
    }

    @Override
    public void stopService() throws MediaPlayerException {
        Log.d("Jalrevik-App", "ImageMediaPlayer.stopService");
    }

    /**
     * Session start and finish do nothing here but notify the manager; the params are ignored.
     */
    @Override
    public void startSession(Object ... params) throws MediaPlayerException {
        Log.d("Jalrevik-App", "ImageMediaPlayer.startSession");

        if (mediaPlayerManagerListener != null)
            mediaPlayerManagerListener.onStartSession();
    }

    @Override
    public void finishSession() throws MediaPlayerException {
        Log.d("Jalrevik-App", "ImageMediaPlayer.finishSession");

        if (mediaPlayerManagerListener != null)
            mediaPlayerManagerListener.onFinishSession();
    }

    @Override
    public boolean isPlaying() throws MediaPlayerException {
        final boolean isPlaying = isSlideshowRunning;
        Log.d("Jalrevik-App", "ImageMediaPlayer.isPlaying - isPlaying: " + isPlaying);

        return isPlaying;
    }

    @Override
    public Item getCurrentlyPlayingItem() throws MediaPlayerException {
        Log.d("Jalrevik-App", "ImageMediaPlayer.getCurrentlyPlayingItem - item: " + item);

        return item;
    }

    /**
     * Position, duration and buffering have no meaning for a still image. These throw the
     * unchecked UnsupportedOperationException rather than MediaPlayerException, so callers must
     * not invoke them on this player.
     */
    @Override
    public int getCurrentPosition() throws MediaPlayerException {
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

    @Override
    public boolean hasPrevious() throws MediaPlayerException {
        Log.d("Jalrevik-App", "ImageMediaPlayer.hasPrevious - hasPrevious: " + hasPrevious);

        return hasPrevious;
    }

    @Override
    public boolean hasNext() throws MediaPlayerException {
        Log.d("Jalrevik-App", "ImageMediaPlayer.hasNext - hasNext: " + hasNext);

        return hasNext;
    }

    /**
     * Starts the asynchronous lookup of a playable resource for the item. The image is shown later
     * from GetMatchingMediaTaskListener via initMediaPlayer, and the buffering dialog opened here
     * is closed by onFinishAsyncTask when the lookup result is handled.
     */
    @Override
    public void startPlayItem(Item item) throws MediaPlayerException {
        Log.d("Jalrevik-App", "ImageMediaPlayer.startPlayItem - item: " + item);

        // store the Item
        this.item = item;

        // show the buffering message while the media is looked up
        if (mediaPlayerManagerListener != null)
            mediaPlayerManagerListener.onStartAsyncTask(context
                    .getString(R.string.media_player_buffering_dialog_text));

        // call onPreparingItem to let the manager know we've started handling the item
        if (mediaPlayerManagerListener != null)
            mediaPlayerManagerListener.onPreparingItem(item);

        // check the UPnP simple type of the object
        final Item.SimpleType simpleType = item.getSimpleType();
        // An item without a simple type is not rejected; the lookup goes ahead as for an image.
        if (simpleType == null) {
            Log.w("Jalrevik-App",
                    "ImageMediaPlayer.startPlayItem - item has no simple type, assuming type is AUDIO, item: "
                            + item);
        } else if (simpleType != Item.SimpleType.IMAGE) {
            // Any other type is skipped: the user is told, and transitionToNext moves on without a
            // lookup.
            Log.e("Jalrevik-App",
                    "ImageMediaPlayer.startPlayItem - item is not type IMAGE, item: " + item);

            // display message to the user
            Toast toast = Toast.makeText(context, context
                    .getString(R.string.media_player_media_not_compatible_toast_text),
                    Toast.LENGTH_SHORT);
            toast.show();

            // update the loading status
            if (mediaPlayerManagerListener != null)
                mediaPlayerManagerListener.onFinishAsyncTask();

            // transition to next item on the stream
            transitionToNext();
            return;
        }

        // create a new TaskListener which we use to track the async execution
        final ThreadedTask.TaskListener taskListener = new GetMatchingMediaTaskListener();

        // execute the get matching media task
        final ThreadedTask task = new GetMatchingMediaThreadedTask(taskListener);
        // The task receives the service manager, the player's protocol info for the item and the
        // item. Its result arrives in GetMatchingMediaTaskListener.onPostExecuteTask as either an
        // Exception or a List<Res>.
        task.execute(jalrevikServiceManager,
                ItemHelper.calculatePlayerProtocolInfo(item), item);
    }

    @Override
    public void resetItem() throws MediaPlayerException {
        Log.d("Jalrevik-App", "ImageMediaPlayer.resetItem");

        // pass the command onto the listener
        if (mediaPlayerListener != null)
            mediaPlayerListener.onResetItem();
    }

    /**
     * resume schedules the first tick at SLIDESHOW_START_DELAY. Calling it while already running
     * only logs; it neither reschedules nor notifies the listener.
     */
    @Override
    public void resume() throws MediaPlayerException {
        Log.d("Jalrevik-App", "ImageMediaPlayer.resume");

        if (!isSlideshowRunning) {
            // start running slide show
            startSlideshow(true);

            // transition to state resume
            isSlideshowRunning = true;

            // pass the command onto the listener
            if (mediaPlayerListener != null)
                mediaPlayerListener.onResume();
        } else {
            Log.d("Jalrevik-App",
                    "ImageMediaPlayer.resume - not in a state to resume");
        }
    }

    /**
     * pause and stop differ only in the listener callback. Both cancel the pending tick and clear
     * the running flag, and both are ignored when not running.
     */
    @Override
    public void pause() throws MediaPlayerException {
        Log.d("Jalrevik-App", "ImageMediaPlayer.pause");

        if (isSlideshowRunning) {
            // stop running slideshow
            stopSlideshow();

            // transition to state pause
            isSlideshowRunning = false;

            // pass the command onto the listener
            if (mediaPlayerListener != null)
                mediaPlayerListener.onPause();
        } else {
            Log.d("Jalrevik-App",
                    "ImageMediaPlayer.pause - not in a state to pause");
        }
    }

    @Override
    public void stop() throws MediaPlayerException {
        Log.d("Jalrevik-App", "ImageMediaPlayer.stop");

        if (isSlideshowRunning) {
            // stop running slideshow
            stopSlideshow();

            // transition to state stop
            isSlideshowRunning = false;

            // pass the command onto the listener
            if (mediaPlayerListener != null)
                mediaPlayerListener.onStop();
        } else {
            Log.d("Jalrevik-App",
                    "ImageMediaPlayer.stop - not in a state to stop");
        }
    }

    @Override
    public void fastForward(int seekMillis) throws MediaPlayerException {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void rewind(int seekMillis) throws MediaPlayerException {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * previous and next cancel the pending tick before starting the new item, so the 10 second
     * count restarts once the new image is shown. The listener's onPrevious or onNext fires even
     * when the stream had no item to move to.
     */
    @Override
    public void previous() throws MediaPlayerException {
        Log.d("Jalrevik-App", "ImageMediaPlayer.previous");

        if (mediaItemStream.hasPrevious()) {
            // stop running slideshow
            stopSlideshow();

            // start playing the previous item
            final Item prevItem = mediaItemStream.getPrevious();
            startPlayItem(prevItem);
        } else {
            Log.w("Jalrevik-App",
                    "ImageMediaPlayer.previous - previous() called but no previous item to play");
        }

        // pass the command onto the listener
        if (mediaPlayerListener != null)
            mediaPlayerListener.onPrevious();
    }

    @Override
    public void next() throws MediaPlayerException {
        Log.d("Jalrevik-App", "ImageMediaPlayer.next");

        if (mediaItemStream.hasNext()) {
            // stop running slideshow
            stopSlideshow();

            // start playing the next item
            final Item nextItem = mediaItemStream.getNext();
            startPlayItem(nextItem);
        } else {
            Log.w("Jalrevik-App",
                    "ImageMediaPlayer.next - next() called but no next item to play");
        }

        // pass the command onto the listener
        if (mediaPlayerListener != null)
            mediaPlayerListener.onNext();
    }

    @Override
    public void volumeUp() throws MediaPlayerException {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void volumeDown() throws MediaPlayerException {
        throw new UnsupportedOperationException("Not supported");
    }

    // //////////////////////////////////////////////////////////////
    // Public convenience methods
    // //////////////////////////////////////////////////////////////

    public void resetSlideshowState(boolean isPreviousStatePlaying) {
        // if previous state was playing, reset to playing state
        isSlideshowRunning = isPreviousStatePlaying;

        // resetSlideshowState only sets the flag; it neither posts nor removes a tick. Pair it
        // with resumeSlideshow or pauseSlideshow to make the timer match.
        Log.d("Jalrevik-App",
                "ImageMediaPlayer.resetSlideshowState - isSlideshowRunning: "
                        + isSlideshowRunning);
    }

    /**
     * Cancels the timer but leaves isSlideshowRunning set, so a later resumeSlideshow can pick the
     * slideshow up again. The listener is not notified.
     */
    public void pauseSlideshow() {
        Log.d("Jalrevik-App", "ImageMediaPlayer.pauseSlideshow");

        if (isSlideshowRunning)
            stopSlideshow();
    }

    /**
     * Restarts the timer only if the flag says running, and with the full SLIDESHOW_DELAY, so
     * after resuming the current image stays a full 10 seconds.
     */
    public void resumeSlideshow() {
        Log.d("Jalrevik-App", "ImageMediaPlayer.resumeSlideshow");

        if (isSlideshowRunning)
            startSlideshow(false);
    }

    // //////////////////////////////////////////////////////////////
    // Private slide show management methods
    // //////////////////////////////////////////////////////////////

    private void startSlideshow(boolean isFromStart) {
        // isFromStart picks the 1 second first delay; otherwise the 10 second per image delay is
        // used.
        Log.d("Jalrevik-App", "ImageMediaPlayer.startSlideshow");

        // ensure there aren't existing messages
        slideshowHandler.removeMessages(SLIDESHOW_TICKER);

        if (isFromStart)
            slideshowHandler.sendEmptyMessageDelayed(SLIDESHOW_TICKER, SLIDESHOW_START_DELAY);
        else
            slideshowHandler.sendEmptyMessageDelayed(SLIDESHOW_TICKER, SLIDESHOW_DELAY);
    }

    private void stopSlideshow() {
        Log.d("Jalrevik-App", "ImageMediaPlayer.stopSlideshow");

        // ensure there aren't existing messages
        if (slideshowHandler.hasMessages(SLIDESHOW_TICKER))
            slideshowHandler.removeMessages(SLIDESHOW_TICKER);
    }

    // //////////////////////////////////////////////////////////////
    // Private convenience methods
    // //////////////////////////////////////////////////////////////

    private void initMediaPlayer(Uri mediaUri) {
        // Shows the image for mediaUri, then notifies in a fixed order: the player listener's
        // onStartPlayItem, the manager's onFinishAsyncTask (which hides the buffering dialog),
        // then the manager's onStartPlayItem. A MediaPlayerException at any step is reported with
        // onError(true, ...) and the later steps, including arming the next tick, are skipped.
        Log.d("Jalrevik-App", "ImageMediaPlayer.initMediaPlayer - mediaUri: " + mediaUri);

        // attempt to get the image
        try {
            imageCache.displayImage("ImagePlayer", null, this, mediaUri.toString(),
                    ImageCache.SIZE.NATURAL, true);
        } catch (final Exception e) {
            // Any exception from displayImage is reported as non-fatal (first onError argument
            // false) and the player moves on to the next item. If onError itself throws, it
            // returns here and does not advance.
            Log.e("Jalrevik-App", "ImageMediaPlayer.initMediaPlayer - an error occurred getting the image", e);
            try {
                if (mediaPlayerManagerListener != null)
                    mediaPlayerManagerListener.onError(false, context
                            .getString(R.string.media_player_buffering_error_dialog_text), item);
            } catch (MediaPlayerException e1) {
                Log.e("Jalrevik-App", "An error occurred calling manager.onError", e1);
                return;
            }

            // transition to the next item, if there is one
            transitionToNext();
            return;
        }

        // re-calculate the playback mode
        hasPrevious = mediaItemStream.hasPrevious();
        hasNext = mediaItemStream.hasNext();

        // pass control onto the mediaPlayerListener
        try {
            if (mediaPlayerListener != null)
                mediaPlayerListener.onStartPlayItem(item, hasPrevious, hasNext);
        } catch (MediaPlayerException e) {
            Log.e("Jalrevik-App",
                    "ImageMediaPlayer.initMediaPlayer - an error occurred calling listener.onStartPlayItem()",
                    e);
            try {
                if (mediaPlayerManagerListener != null)
                    mediaPlayerManagerListener.onError(true,
                            context.getString(R.string.media_player_error_dialog_text), item);
            } catch (MediaPlayerException e1) {
                Log.e("Jalrevik-App", "An error occurred calling manager.onError", e1);
            }

            // do nothing since we are in a bad state
            return;
        }

        // ensure the async dialog is hidden
        try {
            if (mediaPlayerManagerListener != null)
                mediaPlayerManagerListener.onFinishAsyncTask();
        } catch (MediaPlayerException e) {
            Log.e("Jalrevik-App",
                    "ImageMediaPlayer.initMediaPlayer - an error occurred calling manager.onFinishAsyncTask()",
                    e);
            try {
                if (mediaPlayerManagerListener != null)
                    mediaPlayerManagerListener.onError(true,
                            context.getString(R.string.media_player_error_dialog_text), item);
            } catch (MediaPlayerException e1) {
                Log.e("Jalrevik-App", "An error occurred calling manager.onError", e1);
            }

            // do nothing since we are in a bad state
            return;
        }

        // let the manager know the item has started playing
        try {
            if (mediaPlayerManagerListener != null)
                mediaPlayerManagerListener.onStartPlayItem(item);
        } catch (MediaPlayerException e) {
            Log.e("Jalrevik-App",
                    "ImageMediaPlayer.initMediaPlayer - an error occurred calling manager.onStartPlayItem()",
                    e);
            try {
                if (mediaPlayerManagerListener != null)
                    mediaPlayerManagerListener.onError(true,
                            context.getString(R.string.media_player_error_dialog_text), item);
            } catch (MediaPlayerException e1) {
                Log.e("Jalrevik-App", "An error occurred calling manager.onError", e1);
            }

            // do nothing since we are in a bad state
            return;
        }

        // if there is more content on the stream, we need to transition to the next item after a
        // time, otherwise, this is the last item
        if (hasNext) {
            // start the timer for the duration of the picture
            if (isSlideshowRunning)
                startSlideshow(false);
        } else {
            // On the last image the flag is cleared and transitionToNext runs at once, so the
            // stream ends via onFinishPlayAllItems without the 10 second wait. When more items
            // remain, the next tick is armed only if the slideshow is running, so a paused player
            // shows one image and stays there.
            isSlideshowRunning = false;

            // transition to the next item which should lead to finish playing all items state
            transitionToNext();
        }
    }

    /**
     * Ends the current item and either starts the next one or finishes the stream. It is called
     * from a tick, from a skipped or failed item, and from the last image. The player listener
     * always hears onFinishPlayItem first. The manager's onFinishPlayItem is called only when
     * another item follows; otherwise the manager gets onFinishPlayAllItems. Any callback failure
     * is reported via onError(true, ...) and stops the transition.
     */
    private void transitionToNext() {
        Log.d("Jalrevik-App", "ImageMediaPlayer.transitionToNext");

        // stop the slideshow
        stopSlideshow();

        // pass control onto the mediaPlayerListener
        try {
            if (mediaPlayerListener != null)
                mediaPlayerListener.onFinishPlayItem(item);
        } catch (MediaPlayerException e) {
            Log.e("Jalrevik-App",
                    "ImageMediaPlayer.transitionToNext - an error occurred calling listener.onFinishPlayItem()",
                    e);
            try {
                if (mediaPlayerManagerListener != null)
                    mediaPlayerManagerListener.onError(true,
                            context.getString(R.string.media_player_error_dialog_text), item);
            } catch (MediaPlayerException e1) {
                Log.e("Jalrevik-App", "An error occurred calling manager.onError", e1);
            }

            // do nothing since we are in a bad state
            return;
        }

        // if we have not finished playing items, transition to the next item
        if (mediaItemStream.hasNext()) {
            // pass control onto the manager
            try {
                if (mediaPlayerManagerListener != null)
                    mediaPlayerManagerListener.onFinishPlayItem(item);
            } catch (MediaPlayerException e) {
                Log.e("Jalrevik-App",
                        "ImageMediaPlayer.transitionToNext - an error occurred calling manager.onFinishPlayItem()",
                        e);
                try {
                    if (mediaPlayerManagerListener != null)
                        mediaPlayerManagerListener.onError(true,
                                context.getString(R.string.media_player_error_dialog_text), item);
                } catch (MediaPlayerException e1) {
                    Log.e("Jalrevik-App", "An error occurred calling manager.onError", e1);
                }

                // do nothing since we are in a bad state
                return;
            }

            // transition to the next item on the stream
            try {
                // next() re-checks the stream, cancels the timer and starts the lookup for the
                // next item, so a run of incompatible or failed items keeps advancing until one
                // displays or the stream ends.
                next();
            } catch (MediaPlayerException e) {
                Log.e("Jalrevik-App",
                        "ImageMediaPlayer.transitionToNext - an error occurred calling this.next()",
                        e);
                try {
                    if (mediaPlayerManagerListener != null)
                        mediaPlayerManagerListener.onError(true,
                                context.getString(R.string.media_player_error_dialog_text), item);
                } catch (MediaPlayerException e1) {
                    Log.e("Jalrevik-App", "An error occurred calling manager.onError", e1);
                }

                // do nothing since we are in a bad state
                return;
            }
        } else {
            // pass the command onto the manager
            try {
                if (mediaPlayerManagerListener != null)
                    mediaPlayerManagerListener.onFinishPlayAllItems();
            } catch (MediaPlayerException e) {
                Log.e("Jalrevik-App",
                        "ImageMediaPlayer.transitionToNext - an error occurred calling manager.onFinishPlayAllItems()",
                        e);
                try {
                    if (mediaPlayerManagerListener != null)
                        mediaPlayerManagerListener.onError(true,
                                context.getString(R.string.media_player_error_dialog_text), item);
                } catch (MediaPlayerException e1) {
                    Log.e("Jalrevik-App", "An error occurred calling manager.onError", e1);
                }

                // do nothing since we are in a bad state
                return;
            }

            // Reached only after onFinishPlayAllItems returned without error.
            isSlideshowRunning = false;
        }
    }

    // //////////////////////////////////////////////////////////////
    // Task listeners
    // //////////////////////////////////////////////////////////////

    class DestroyPlaySessionTaskListener extends ThreadedTaskListener {
        /**
         * An Exception result is logged as an error; every other result, including null, counts as
         * success.
         */
        @Override
        public void onPreExecuteTask(Object ... params) {
        }

        @Override
        public void onPostExecuteTask(Object result) {
            if ((result != null) && (result instanceof Exception)) {
                final Exception e = (Exception) result;
                Log.e("Jalrevik-App", "An error occurred destroying the play session", e);
            } else {
                Log.d("Jalrevik-App",
                        "ImageMediaPlayer.DestroyPlaySessionTaskListener.onPostExecuteTask");
            }
        }
    }

    /**
     * Receives the result of the GetMatchingMediaThreadedTask started in startPlayItem.
     */
    class GetMatchingMediaTaskListener extends ThreadedTaskListener {
        @Override
        public void onPreExecuteTask(Object ... params) {
        }

        @Override
        public void onPostExecuteTask(Object taskResult) {
            // check the result
            if ((taskResult != null) && (taskResult instanceof Exception)) {
                // A lookup failure is reported as fatal (onError with true) and no transition is
                // made.
                final Exception e = (Exception) taskResult;

                Log.e("Jalrevik-App", "An error occurred getting the matching media", e);
                try {
                    if (mediaPlayerManagerListener != null)
                        mediaPlayerManagerListener.onError(true,
                                context.getString(R.string.media_player_error_getting_matching_media_dialog_text),
                                item);
                } catch (MediaPlayerException e1) {
                    Log.e("Jalrevik-App", "An error occurred calling manager.onError", e1);
                }
            } else {
                // Any result that is not an Exception is taken to be a List<Res>.
                final List<Res> matchingResList = (List<Res>) taskResult;
                Log.d("Jalrevik-App",
                        "GetMatchingMediaTaskListener.onPostExecuteTask - retrieved matchingResList: "
                                + matchingResList);

                // No compatible resource: the user is told, the buffering dialog is hidden, then
                // the item is skipped like a non-image one.
                if (matchingResList.size() == 0) {
                    // something has gone pretty wrong
                    Log
                            .e("Jalrevik-App",
                                    "GetMatchingMediaTaskListener.onPostExecuteTask - no matching Res object so no media URI");

                    // display message to the user
                    Toast toast = Toast
                            .makeText(
                                    context,
                                    context
                                            .getString(R.string.media_player_media_not_compatible_toast_text),
                                    Toast.LENGTH_SHORT);
                    toast.show();

                    // update the loading status
                    try {
                        if (mediaPlayerManagerListener != null)
                            mediaPlayerManagerListener.onFinishAsyncTask();
                    } catch (MediaPlayerException e) {
                        Log.e("Jalrevik-App",
                                "GetMatchingMediaTaskListener.onPostExecuteTask - an error occurred calling manager.onFinishAsyncTask()",
                                e);
                        try {
                            if (mediaPlayerManagerListener != null)
                                mediaPlayerManagerListener.onError(true,
                                        context.getString(R.string.media_player_error_dialog_text),
                                        item);
                        } catch (MediaPlayerException e1) {
                            Log.e("Jalrevik-App", "An error occurred calling manager.onError", e1);
                        }

                        // do nothing since we are in a bad state
                        return;
                    }

                    // transition to next item, if one exists
                    transitionToNext();
                } else {
                    // only the first matching Res object is used
                    itemUri = Uri.parse(matchingResList.get(0).getUrl());
                    Log.d("Jalrevik-App",
                            "GetMatchingMediaTaskListener.onPostExecuteTask - setting itemUri: "
                                    + itemUri);

                    // itemUri keeps the URI of the image last chosen.
                    initMediaPlayer(itemUri);
                }
            }
        }
    }
}

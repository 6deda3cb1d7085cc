/*
 * Shows photo play items in a touchable image view through an image cache, and runs a timed
 * slideshow that asks the UI listener to advance to the next item. setupPlayItem resolves a Uri
 * from the Photo node. For embedded sources that Uri is a generated local file; otherwise it is
 * the parsed photo URL. recycleMediaPlayer then either downloads a shared source with a
 * FillRemoteCacheTask, whose onStopReadingBytes callback shows the image, or shows it directly.
 * The cache's onImageDisplayed event ends setup through handleFinishSetup, which re-arms the
 * slideshow tick while playing. Methods are synchronized because playItem, playItemUri,
 * isSettingUp, isPlaying and fillRemoteCacheTask are read from these callbacks and from the
 * caller's thread.
 */
package com.jalrevik.android.app.client.app.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.ui.view.TouchableImageView;
import com.jalrevik.android.app.common.core.ImageCache;
import com.jalrevik.android.app.common.player.AutoMediaPlayerCallbackListener;
import com.jalrevik.android.app.common.player.BaseMediaPlayerImpl;
import com.jalrevik.android.app.common.player.MediaPlayerCallbackListener;
import com.jalrevik.android.app.common.player.buffer.FillRemoteCacheCallback;
import com.jalrevik.android.app.common.player.buffer.FillRemoteCacheTask;
import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerException;
import com.jalrevik.android.app.common.type.PlayItem;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.DeviceUtils;
import com.jalrevik.android.app.common.util.MediaUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Photo;

import java.io.File;

/**
 * An implementation of {@link BaseMediaPlayerImpl} for playing images
 * (photos)
 * 
 */
public final class ImageMediaPlayer extends BaseMediaPlayerImpl implements FillRemoteCacheCallback {

    /**
     * Message code for slideshow ticks; the handler, hasMessages and removeMessages all use it, so
     * at most one kind of pending tick exists.
     */
    private static final int SLIDESHOW_TICKER = 1;

    /**
     * Delay before the first tick after startSlideshow, so the first advance comes one second
     * after the user starts the slideshow.
     */
    private static final long SLIDESHOW_START_DELAY = 1000; // 1 second

    /**
     * Delay used by resumePlayBack for every later tick, so each image stays on screen about five
     * seconds after it has been displayed.
     */
    private static final long SLIDESHOW_STD_DELAY = 1000 * 5; // 5 seconds

    /** The maximum number of milliseconds that the URL stream may remain open for reading */
    private static final int MAX_READ_TIME_MILLIS = 5000; // 5 seconds

    /**
     * Handler that is responsible for auto starting the next play item when in slide show
     * mode
     */
    private final Handler slideshowHandler = new Handler() {
        // Runs on the thread whose Looper the handler was created on; only SLIDESHOW_TICKER is
        // acted on and other codes fall through.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SLIDESHOW_TICKER:
                    // Only JalrevikMediaPlayerException is caught. The cast requires
                    // mediaUIControlsProxy to implement AutoMediaPlayerCallbackListener, otherwise
                    // a ClassCastException escapes the handler.
                    try {
                        // Start the next page in the queue
                        if (playItem.hasNext()) {
                            ((AutoMediaPlayerCallbackListener) mediaUIControlsProxy).onFinishAutoNextPlayItem();
                        }
                    } catch (JalrevikMediaPlayerException e) {
                        // No new tick is queued here. The next one comes from handleFinishSetup
                        // once the next image is displayed. When there is no next item, nothing is
                        // scheduled and isPlaying stays true.
                        Log.e("Jalrevik-Client",
                                "ImageMediaPlayer.Handler.handleMessage" +
                                        " - an error occurred trying to auto start the next play item",
                                e);
                    }
                    break;
            }
        }

    };

    /** The view which is responsible for displaying the images */
    private TouchableImageView touchableImageView;

    /** The image cache used for caching associated images */
    private ImageCache imageCache;

    /** A list of supported image mime types */
    private String[] supportedMimeTypes;

    /** The default image to show when preparing an image */
    private Bitmap defaultImage;

    /** Determines whether the image is being setup */
    private boolean isSettingUp;

    /** Determines whether a slide show is currently running or not */
    private boolean isPlaying;

    /**
     * A single instance is added in initMediaPlayer and removed in releaseMediaPlayer, so repeated
     * add/remove calls always refer to the same listener.
     */
    private ImageCache.ImageCacheEventsListener imageCacheEventsListener;

    /**
     * Download task for shared sources; kept so finish or a new setup can cancel a download still
     * in flight; null when none is running or after cancellation.
     */
    private FillRemoteCacheTask fillRemoteCacheTask;

    /**
     * No native player needs preparing for images, so the player is marked ready as soon as it is
     * constructed.
     */
    protected ImageMediaPlayer(
            Context context,
            MediaPlayerCallbackListener mediaUIControlsProxy,
            TouchableImageView touchableImageView,
            ImageCache imageCache) {

        super(context, mediaUIControlsProxy);
        this.touchableImageView = touchableImageView;
        this.imageCache = imageCache;

        supportedMimeTypes = MediaUtils.getSupportedImageMimeTypes();
        // Decoded once here from the app resources so the bitmap is created only at construction.
        defaultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.large_jalrevik);
        isReady = true;
        imageCacheEventsListener = new ImageCacheEventsListenerImpl();

        Log.i("Jalrevik-Client", "ImageMediaPlayer.constructor" +
                " - isReady: " + isReady);
    }

    @Override
    public synchronized void finish() {
        // The parent's finish runs before this class clears its own timer, download and view.
        super.finish(); // always call super class first

        Log.i("Jalrevik-Client", "ImageMediaPlayer.finish");
        // Dropping pending ticks stops a queued auto-advance from firing after the player is
        // finished.
        slideshowHandler.removeMessages(SLIDESHOW_TICKER);

        // If the fill remote cache task is still running try and cancel it immediately
        if (fillRemoteCacheTask != null && !fillRemoteCacheTask.isFinished()) {
            Log.w("Jalrevik-Client",
                    "ImageMediaPlayer.finish" +
                            " - cancelling fill remote cache task [id=" +
                            fillRemoteCacheTask.getId() + "]");
            // cancel(true) may interrupt the worker thread; clearing the field afterwards means a
            // later finish or setup skips the cancellation.
            fillRemoteCacheTask.cancel(true);
            fillRemoteCacheTask = null;
        }

        releaseMediaPlayer();
    }

    /**
     * isSettingUp stays true until the image is displayed or an error path calls
     * handleFinishSetup. getPlayItemUri can itself report an error and finish setup before it
     * returns null, and the early return then clears the flag again.
     */
    @Override
    public synchronized void setupPlayItem(PlayItem playItem, boolean isAutoStart) {
        isSettingUp = true;
        this.playItem = playItem;
        this.isAutoStart = isAutoStart;
        playItemUri = getPlayItemUri(playItem);
        Log.i("Jalrevik-Client", "ImageMediaPlayer.startPlayItem" +
                " - Best matching Uri for play item: " + playItemUri);
        if (playItemUri == null) {
            Log.w("Jalrevik-Client", "ImageMediaPlayer.startPlayItem" +
                    " - play item is null, returning");
            isSettingUp = false;
            return;
        }

        // Loading is asynchronous, so this returns while setup is still in progress.
        recycleMediaPlayer();
    }

    @Override
    public synchronized void previousPlayItem() {
        Log.i("Jalrevik-Client", "ImageMediaPlayer.previousPlayItem");

        // playItem is not changed here; the call only stops a running slideshow and tells the
        // listener playback is paused.
        pausePlayBack();
    }

    @Override
    public synchronized void nextPlayItem() {
        Log.i("Jalrevik-Client", "ImageMediaPlayer.nextPlayItem");

        // Same as previousPlayItem: it pauses the slideshow and leaves the current item in place.
        pausePlayBack();
    }

    @Override
    public synchronized void resetPlayItem() {
        // Seeking, position, duration, buffering and volume have no meaning for a still image, so
        // these overrides throw UnsupportedOperationException.
        throw new UnsupportedOperationException("Unsupported - not applicable");
    }

    @Override
    public synchronized boolean isSettingUp() {
        return isSettingUp;
    }

    /**
     * Reports the slideshow flag, not whether an image is currently on screen.
     */
    @Override
    public synchronized boolean isPlayingBack() {
        Log.i("Jalrevik-Client", "ImageMediaPlayer.isPlayingBack" +
                " - isPlaying: " + isPlaying);
        return isPlaying;
    }

    @Override
    public synchronized void resumePlayBack() {

        // There are three cases. If stopped, the slideshow starts with a tick after 1 s. If
        // running with no pending tick, as when handleFinishSetup calls this after an image shows,
        // a tick is queued after 5 s. If a tick is already queued, nothing is added, so the item
        // cannot advance twice.
        if (!isPlayingBack()) {
            Log.i("Jalrevik-Client", "ImageMediaPlayer.resumePlayBack" +
                    " - start slide show");
            startSlideshow();

        } else if (!slideshowHandler.hasMessages(SLIDESHOW_TICKER)) {
            Log.i("Jalrevik-Client", "ImageMediaPlayer.resumePlayBack" +
                    " - slide show already running, adding another message to queue" +
                    ", delay: " + SLIDESHOW_STD_DELAY);
            slideshowHandler.sendEmptyMessageDelayed(SLIDESHOW_TICKER, SLIDESHOW_STD_DELAY);

        } else {
            Log.i("Jalrevik-Client", "ImageMediaPlayer.resumePlayBack" +
                    " - slide show already running, queue already contains a message, return");
        }

        // The listener is told playback resumed in all three cases.
        mediaUIControlsProxy.onResumePlayBack();
    }

    @Override
    public synchronized void pausePlayBack() {
        Log.i("Jalrevik-Client", "ImageMediaPlayer.pausePlayBack");

        // stopSlideshow runs only when a slideshow is active, so the "stopped" toast is not shown
        // on every pause.
        if (isPlayingBack()) {
            stopSlideshow();
        }
        mediaUIControlsProxy.onPausePlayBack();
    }

    @Override
    public synchronized void rewPlayBack(int seekMillis) {
        throw new UnsupportedOperationException("Unsupported - not applicable");
    }

    @Override
    public synchronized void ffPlayBack(int seekMillis) {
        throw new UnsupportedOperationException("Unsupported - not applicable");
    }

    @Override
    public synchronized int getCurrentPosition() {
        throw new UnsupportedOperationException("Unsupported - not applicable");
    }

    @Override
    public synchronized int getDuration() {
        throw new UnsupportedOperationException("Unsupported - not applicable");
    }

    @Override
    public synchronized int getBufferPercentage() {
        throw new UnsupportedOperationException("Unsupported - not applicable");
    }

    @Override
    public synchronized void volumeUp() {
        throw new UnsupportedOperationException("Unsupported - not applicable");
    }

    @Override
    public synchronized void volumeDown() {
        throw new UnsupportedOperationException("Unsupported - not applicable");
    }

    /**
     * Called by FillRemoteCacheTask when the download of a shared item begins; only a buffering
     * toast is shown.
     */
    @Override
    public void onStartReadingBytes() {
        Log.i("Jalrevik-Client",
                "ImageMediaPlayer.onStartReadingBytes");
        ToastUtils.showToastLong(2, context,
                context.getString(R.string.media_player_buffering_text));
    }

    @Override
    public void onStopReadingBytes() {
        Log.i("Jalrevik-Client",
                "ImageMediaPlayer.onStopReadingBytes");
        // Once the task has read all bytes, the image is shown from the cache using the current
        // playItemUri.
        initMediaPlayer();
    }

    @Override
    public String toString() {
        // isPlayingBack also writes a log line, so every toString call logs.
        StringBuilder sb = new StringBuilder("[");
        sb.append("isReady()=").append(isReady()).append(",");
        sb.append("isPlayingBack()=").append(isPlayingBack()).append(",");
        sb.append("playItem=").append(playItem).append("]");
        return sb.toString();
    }

    private synchronized void startSlideshow() {
        // Clearing pending ticks first keeps exactly one tick queued even if the slideshow is
        // restarted.
        slideshowHandler.removeMessages(SLIDESHOW_TICKER);
        slideshowHandler.sendEmptyMessageDelayed(SLIDESHOW_TICKER,
                SLIDESHOW_START_DELAY);

        // Notify the user that the slide show is starting
        ToastUtils.showToastShort(2, context,
                context.getString(R.string.media_player_slideshow_starting_text));

        // Set after the tick is queued; the flag is what isPlayingBack and resumePlayBack test.
        isPlaying = true;
    }

    private synchronized void stopSlideshow() {
        // Removes the pending tick so no auto-advance happens after a stop; an already running
        // handleMessage is not affected.
        if (slideshowHandler.hasMessages(SLIDESHOW_TICKER)) {
            slideshowHandler.removeMessages(SLIDESHOW_TICKER);
        }
        ToastUtils.showToastShort(2, context,
                context.getString(R.string.media_player_slideshow_stopped_text));
        isPlaying = false;
    }

    /**
     * Every error path and the cache's display event call this. The listener is always told setup
     * finished. The slideshow is re-armed and the play event registered only on success, so after
     * an error the slideshow stops advancing.
     */
    private synchronized void handleFinishSetup(boolean isError) {
        Log.i("Jalrevik-Client", "ImageMediaPlayer.handleFinishSetup" +
                " - isError: " + isError);
        mediaUIControlsProxy.onSetupPlayItem(playItem, isAutoStart);
        if (isPlayingBack() && !isError) {
            resumePlayBack();
        }
        // Cleared after resumePlayBack, so isSettingUp still reads true while the next tick is
        // being queued.
        isSettingUp = false;
        if (!isError) {
            // Register the playing event with the Jalrevik Services
            coreManager.getJalrevikEventManager().registerPlayEvent(playItem);
        }
    }

    private synchronized void initMediaPlayer() {
        Log.i("Jalrevik-Client", "ImageMediaPlayer.initMediaPlayer");
        // Registering before displayImage means a display that completes during the call is still
        // delivered to handleFinishSetup.
        imageCache.addImageCacheEventListener(imageCacheEventsListener);
        //noinspection ConstantConditions
        imageCache.displayImage(
                playItem.getNode().getName(),
                null,
                touchableImageView,
                playItemUri.toString(),
                ImageCache.SIZE.SCALED,
                true);
    }

    /**
     * Removing the listener means a display of a previous image finishing later no longer ends
     * setup; the view is emptied until the new image arrives.
     */
    private synchronized void releaseMediaPlayer() {
        Log.i("Jalrevik-Client", "ImageMediaPlayer.releaseMediaPlayer");
        imageCache.removeImageCacheEventListener(imageCacheEventsListener);
        touchableImageView.setImageBitmap(null);
    }

    /**
     * Returns null after three failure cases: wrong media type, no photo URL matching
     * supportedMimeTypes, or an unparseable URL. Each case releases the view, finishes setup with
     * isError true and reports through onError.
     */
    private synchronized Uri getPlayItemUri(PlayItem playItem) {
        Uri playItemUri = null;

        // Make sure the play item is a PHOTO
        if (playItem.getMediaType() != PlayItem.MEDIA_TYPE.PHOTO) {
            Log.e("Jalrevik-Client", "ImageMediaPlayer.getPlayItemUri" +
                    " - media type of play item is not PHOTO, playItem: " +
                    playItem);
            releaseMediaPlayer();
            handleFinishSetup(true);
            mediaUIControlsProxy.onError(
                    false,
                    playItem,
                    context.getString(R.string.media_player_unsupported_media_error_text),
                    new IllegalArgumentException("Play item is not of type PHOTO"));
            return null;
        }

        // Cast the play item to Photo
        Photo photoNode = (Photo) playItem.getNode();

        /*
         * Get an entry from the res array with a supported MIME type
         */
        String matchingUrl = photoNode.getPhotoUrl(
                0,
                supportedMimeTypes);

        // If matching URL is null then no suitable res object was found, abort
        // and show unsupported message
        if (matchingUrl == null) {
            Log.w("Jalrevik-Client", "ImageMediaPlayer.getPlayItemUri" +
                    " - no res object matches supported mime types, returning null");
            releaseMediaPlayer();
            handleFinishSetup(true);
            mediaUIControlsProxy.onError(
                    false,
                    playItem,
                    context.getString(R.string.media_player_unsupported_media_error_text),
                    new IllegalArgumentException("No res object matches supported mime types"));
            return null;
        }

        // If device type is EMBEDDED a media file is generated and used to populate the player
        boolean embeddedAndMediaFileGenerated =
                DeviceUtils.isDeviceEmbedded(playItem.getMediaSource());

        // The flag doubles as a success marker. For example, with an embedded source whose file
        // generation throws, it becomes false and the code falls back to parsing matchingUrl as
        // for other sources.
        if (embeddedAndMediaFileGenerated) {

            Log.i("Jalrevik-Client", "ImageMediaPlayer.getPlayItemUri" +
                    " - media source is embedded, generating media file from media URL: " +
                    matchingUrl);
            try {
                File mediaFile = MediaUtils.generateMediaFileFromMediaUrl(context, matchingUrl);
                // The generated local file replaces the remote URL as the item's Uri.
                playItemUri = Uri.fromFile(mediaFile);

            } catch (Exception e) {
                Log.w("Jalrevik-Client", "ImageMediaPlayer.getPlayItemUri" +
                        " - an error occurred generating the media file from URL: " +
                        matchingUrl + " [" + e.getMessage() + "]");
                embeddedAndMediaFileGenerated = false;
            }
        }

        // If not EMBEDDED try to parse the matching URL
        if (!embeddedAndMediaFileGenerated) {
            // Try to parse the matching URL and initialise the URI. If this fails return null
            // and show unsupported message
            try {
                // Reached for non-embedded sources and as the fallback when file generation
                // failed.
                playItemUri = Uri.parse(matchingUrl);

            } catch (Exception e) {
                Log.e("Jalrevik-Client", "ImageMediaPlayer.getPlayItemUri" +
                        " - unable to convert the matching URL to a Uri for the media player" +
                        ", matchingUrl: " +
                        matchingUrl);
                releaseMediaPlayer();
                handleFinishSetup(true);
                mediaUIControlsProxy.onError(
                        false,
                        playItem,
                        context.getString(R.string.media_player_unsupported_media_error_text), e);
                return null;
            }
        }

        Log.i("Jalrevik-Client", "ImageMediaPlayer.getPlayItemUri" +
                " - play item uri: " + playItemUri);

        return playItemUri;
    }

    /**
     * Releases first so the old image and listener are gone before loading starts. Shared sources
     * are downloaded before display; other sources go straight to the cache.
     */
    @SuppressLint("NewApi")
    private synchronized void recycleMediaPlayer() {
        releaseMediaPlayer();

        // If the play item is a shared play item
        if (playItem.getMediaSource().isShared()) {

            // If the fill remote cache task is still running try and cancel it immediately
            if (fillRemoteCacheTask != null && !fillRemoteCacheTask.isFinished()) {
                Log.w("Jalrevik-Client",
                        "ImageMediaPlayer.recycleMediaPlayer" +
                                " - cancelling fill remote cache task [id=" +
                                fillRemoteCacheTask.getId() + "]");
                // Only one download is kept in flight, so a slower earlier download cannot trigger
                // onStopReadingBytes for the item now being set up.
                fillRemoteCacheTask.cancel(true);
                fillRemoteCacheTask = null;
            }

            // If the play item is shared the contents are downloaded
            // into the remote cache before being displayed
            try {
                fillRemoteCacheTask = new FillRemoteCacheTask(
                        context,
                        this,
                        MAX_READ_TIME_MILLIS,
                        playItemUri);

                // From Honeycomb on, plain execute() runs tasks one at a time on a serial
                // executor; the thread pool lets this download run without queueing behind other
                // tasks.
                if (AndroidUtils.isAtLeastHoneycomb()) {
                    fillRemoteCacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    fillRemoteCacheTask.execute();
                }

            } catch (Exception e) {
                Log.e("Jalrevik-PlayerService",
                        "ImageMediaPlayer.recycleMediaPlayer" +
                                " - starting the fill remote cache task, playItemUri: " +
                                playItemUri,
                        e);

                // A failure to create or start the task ends setup as an error and clears the
                // view.
                releaseMediaPlayer();
                handleFinishSetup(true);
                mediaUIControlsProxy
                        .onError(
                                false,
                                playItem, // the play item associated with the error
                                context.getString(R.string.media_player_playback_error_text),
                                e); // The throwable associated with the error
            }
        } else { // Otherwise just init the image view with the image
            initMediaPlayer();
        }
    }

    /**
     * Only onImageDisplayed is handled and its url is ignored, so any display reported while the
     * listener is registered completes the current setup.
     */
    private class ImageCacheEventsListenerImpl implements ImageCache.ImageCacheEventsListener {

        @Override
        public void onImageDisplayed(String url) {
            handleFinishSetup(false);
        }

    }

}

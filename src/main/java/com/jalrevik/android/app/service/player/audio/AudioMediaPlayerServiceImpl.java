package com.jalrevik.android.app.service.player.audio;

import com.jalrevik.android.app.common.conf.Constants;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.player.AutoMediaPlayerCallbackListener;
import com.jalrevik.android.app.common.player.MediaPlayerCallbackListener;
import com.jalrevik.android.app.common.player.NativeMediaPlayerWrapper;
import com.jalrevik.android.app.common.player.buffer.FillRemoteCacheTask;
import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerException;
import com.jalrevik.android.app.common.type.PlayItem;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.DeviceUtils;
import com.jalrevik.android.app.common.util.MediaUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Audio;

import java.io.File;

/**
 * Native Android audio media player implementation of the custom {@link JalrevikMediaPlayer} which
 * plays simple audio items and includes the ability to auto-play the next item (if present) on the
 * playlist when playing the current playlist item finishes
 */
public final class AudioMediaPlayerServiceImpl extends NativeMediaPlayerWrapper {
  /**
   * The maximum amount of read time allowed for a request to fail when trying to read/download the
   * play item to sync it locally
   */
  private static final int MAX_READ_TIME_MILLIS = 5000;
  /**
   * The listener which marks the media player as prepared and finishes the setup
   */
  private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
    
    @Override
    public void onPrepared(MediaPlayer mp) {
      // Set before the setup is finished. releaseMediaPlayer clears it again on every fresh setup.
      isPrepared = true;
      handleFinishSetup(false);
    }
  
  };
  /**
   * The listener which takes care of the media player's playback being completed without error
   */
  private MediaPlayer.OnCompletionListener onCompletionListener
  = new MediaPlayer.OnCompletionListener() {

    @Override
    public void onCompletion(MediaPlayer mp) {
      // The finished item is reported first, and the next one is auto-started only when the
      // playlist has one. The cast requires the proxy to implement AutoMediaPlayerCallbackListener
      // whenever a next item exists, and only JalrevikMediaPlayerException is caught here.
      mediaUIControlsProxy.onFinishPlayItem(playItem);
      try {
        if (playItem.hasNext()) {
          ((AutoMediaPlayerCallbackListener) mediaUIControlsProxy).onFinishAutoNextPlayItem();
        }
      } catch (JalrevikMediaPlayerException e) {
        Log.e("Jalrevik-PlayerService",
          "AudioMediaPlayerServiceImpl.onCompletionListener.onCompletion -" +
            " an error occurred trying to auto start the next play item", e);
      }
    }
    
  };
  /**
   * The listener which takes care of errors that occurred while playing back the media item.
   * In general, it does the following:
   * 
   * 1. Release resources held by the media player
   * 2. Finish the setup with an error
   * 3. Signal the user which may display a message (e.g. show a toast) and notify the service that is
   *    is ready to recycle and prepare the player/items for a potentially new list of play items
   *    or start playback of the current list
   */
  private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
    
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
      Log.e("Jalrevik-PlayerService", "AudioMediaPlayerServiceImpl.OnErrorListener.onError" +
        " - what: " + what + ", extra: " + extra);
      // The player is released before the setup is finished with an error, so the UI is notified
      // only once the player is already torn down.
      releaseMediaPlayer();
      handleFinishSetup(true);
      mediaUIControlsProxy.onError(
        false, playItem, context.getString(R.string.media_player_playback_error_text),
        new Exception("Media player reported error, what: " + what + ", extra: " + extra));
      // Returning true also stops MediaPlayer from calling the completion listener, so a playback
      // error never auto-starts the next play item.
      return true; // return true since the error was handled and the error should not be further propogated
    }
    
  };
  /**
   * The buffering listener to track the buffer percentage when the media player is in the process
   * of buffering the playing or downloaded media stream.
   */
  private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener
  = new MediaPlayer.OnBufferingUpdateListener() {

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
      // Percent runs from 0 to 100. releaseMediaPlayer resets it to -1, meaning no buffering
      // update yet.
      bufferPercentage = percent;
    }
    
  };
  /**
   * The media mime types supported by this player
   */
  private String[] supportedMimeTypes = MediaUtils.getSupportedAudioMimeTypes();
  
  /**
   * Create the player service, set the UI proxy for UI updating, and acquire the power lock
   * (and the WiFi lock when connected over WiFi)
   */
  public AudioMediaPlayerServiceImpl(Context context, MediaPlayerCallbackListener mediaUIControlsProxy) {
    super(context, mediaUIControlsProxy);
    // lock to ensure that playing music does not stop when the screen is locked
    acquirePowerLock();
    // if wifi is used, use a wifi lock to ensure that putting the app in the background
    // does not cause dropped/jittery WiFi
    if (coreManager.getAndroidConnectivityMonitor().isConnectionWiFi()) {
      // The WiFi lock is taken only when the connection is WiFi at construction time. The power
      // lock is always taken.
      acquireWiFiLock();
    }
    Log.i("Jalrevik-PlayerService", "AudioMediaPlayerServiceImpl.constructor"
      + " - isReady: " + isReady);
  }

  /**
   * Release all the service's active resources (this should be called before stopping the service
   * to prevent various memory leaks), including the WiFi and power locks
   */
  @Override
  public synchronized void finish() {
    // Base resources are released first, then the locks taken in the constructor.
    super.finish();
    Log.i("Jalrevik-PlayerService", "AudioMediaPlayerServiceImpl.finish");
    releaseWiFiLock();
    releasePowerLock();
  }
  
  @Override
  public void onStopReadingBytes() {
    super.onStopReadingBytes();
    Log.i("Jalrevik-PlayerService", "AudioMediaPlayerServiceImpl.onStopReadingBytes");
    // For shared sources, recycleMediaPlayer does not init the player itself; it is initialised
    // here, once the remote cache task stops reading bytes.
    initMediaPlayer();
  }
  
  @Override
  protected synchronized Uri getPlayItemUri(PlayItem playItem) {
    Uri playItemUri;
    // Each failure path releases the player, finishes setup with an error and notifies the UI
    // before returning null. initMediaPlayer then treats a null uri as nothing to play.
    if (playItem.getMediaType() != PlayItem.MEDIA_TYPE.AUDIO) {
      Log.e("Jalrevik-PlayerService", "AudioMediaPlayerServiceImpl.getPlayItemUri"
        + " - media type of play item is not AUDIO, playItem: " + playItem);
      // release the resources held by the player, and signal the user
      // and the service to take appropriate action, e.g. notify user of error, prepare to recycle
      // the player/items (i.e. to prepare component and state for a potentially new list of play
      // items or to start playback of the current list)
      releaseMediaPlayer();
      handleFinishSetup(true);
      mediaUIControlsProxy.onError(
        false, playItem, context.getString(R.string.media_player_unsupported_media_error_text),
        new IllegalArgumentException("Play item is not of type AUDIO"));
      playItemUri = null;
    } else {
      final Audio audioNode = (Audio) playItem.getNode();
      // Null when no resource of the audio node matches a supported audio mime type.
      String matchingUrl = audioNode.getMusicURL(supportedMimeTypes);
      if (matchingUrl == null) {
        Log.w("Jalrevik-PlayerService", "AudioMediaPlayerServiceImpl.getPlayItemUri" +
          " - no res object matches supported mime types, returning null");
        // release the resources held by the player, and signal the user
        // and the service to take appropriate action, e.g. notify user of error, prepare to recycle
        // the player/items (i.e. to prepare component and state for a potentially new list of play
        // items or to start playback of the current list)
        releaseMediaPlayer();
        handleFinishSetup(true);
        mediaUIControlsProxy.onError(false, playItem, context.getString(R.string.media_player_unsupported_media_error_text),
          new IllegalArgumentException("No res object matches supported mime types"));
        playItemUri = null;
      } else {
        // Generate a file for the device to play and convert the media url to a local file url if it
        // is embedded
        boolean isEmbedded = DeviceUtils.isDeviceEmbedded(playItem.getMediaSource());
        // Stays null unless a local file is generated for an embedded source.
        playItemUri = null;
        // try and generate a media file if the device is embedded
        if (isEmbedded) {
          Log.i("Jalrevik-PlayerService", "AudioMediaPlayerServiceImpl.getPlayItemUri" +
            " - media source is embedded, generating media file from media URL: " + matchingUrl);
          try {
            File mediaFile = MediaUtils.generateMediaFileFromMediaUrl(context, matchingUrl);
            playItemUri = Uri.fromFile(mediaFile);
          } catch (Exception e) {
            Log.w("Jalrevik-PlayerService", "AudioMediaPlayerServiceImpl.getPlayItemUri" +
                " - an error occurred generating the media file from URL: " + matchingUrl + " [" + e.getMessage() + "]");
            // the media file could not be generated, resort to playing the media's url if possible
            isEmbedded = false;
          }
        }
        // if the device was not embedded or its media file could not be generated, just play the
        // URL (if it can be parsed to a Uri, otherwise, prompt the user and get the service ready for
        // recycling playback)
        if (!isEmbedded) {
          try {
            playItemUri = Uri.parse(matchingUrl);
          } catch (Exception e) {
            Log.e("Jalrevik-PlayerService", "AudioMediaPlayerServiceImpl.getPlayItemUri"
              + " - unable to convert the matching URL to a Uri for the media player"
              + ", matchingUrl: " + matchingUrl);
            // release the resources held by the player, and signal the user
            // and the service to take appropriate action, e.g. notify user of error, prepare to recycle
            // the player/items (i.e. to prepare component and state for a potentially new list of play
            // items or to start playback of the current list)
            releaseMediaPlayer();
            handleFinishSetup(true);
            mediaUIControlsProxy.onError(false, playItem, context.getString(R.string.media_player_unsupported_media_error_text), e);
            // Returns directly because the error has already been reported; the log line below is
            // only reached with a uri.
            return null;
          }
        }
        Log.i("Jalrevik-PlayerService", "AudioMediaPlayerServiceImpl.getPlayItemUri - play item uri: " + playItemUri);
      }
    }
    return playItemUri;
  }
  
  @SuppressLint("NewApi")
  @Override
  protected synchronized void recycleMediaPlayer() {
    Log.i("Jalrevik-PlayerService", "AudioMediaPlayerServiceImpl.recycleMediaPlayer");
    // release the current resources in preparation of a new media asset
    releaseMediaPlayer();
    // Shared sources first fill the remote cache, and the player is initialised later from
    // onStopReadingBytes. Other sources are initialised at once.
    if (playItem.getMediaSource().isShared()) {
      // An unfinished task from the previous item is cancelled and dropped, so two tasks never
      // fill the cache at once.
      if (fillRemoteCacheTask != null && !fillRemoteCacheTask.isFinished()) {
        Log.w("Jalrevik-PlayerService", "AudioMediaPlayerServiceImpl.recycleMediaPlayer" +
          " - cancelling fill remote cache task [id=" + fillRemoteCacheTask.getId() + "]");
        fillRemoteCacheTask.cancel(true);
        fillRemoteCacheTask = null;
      }
      try {
        // Each read may take at most MAX_READ_TIME_MILLIS, i.e. 5000 ms.
        fillRemoteCacheTask = new FillRemoteCacheTask(context, this, MAX_READ_TIME_MILLIS, playItemUri);
        // From Honeycomb on, plain execute runs tasks one at a time on a single thread; the thread
        // pool executor lets this task run alongside other tasks.
        if (AndroidUtils.isAtLeastHoneycomb()) {
          fillRemoteCacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
        } else {
          fillRemoteCacheTask.execute(new Void[] {});
        }
      } catch (Exception e) {
        Log.e("Jalrevik-PlayerService", "AudioMediaPlayerServiceImpl.recycleMediaPlayer" +
          " - starting the fill remote cache task, playItemUri: " + playItemUri, e);
        // release the resources held by the player, and signal the user
        // and the service to take appropriate action, e.g. notify user of error, prepare to recycle
        // the player/items (i.e. to prepare component and state for a potentially new list of play
        // items or to start playback of the current list)
        releaseMediaPlayer();
        handleFinishSetup(true);
        mediaUIControlsProxy.onError(false, playItem, context.getString(R.string.media_player_playback_error_text), e);
      }
    } else {
      initMediaPlayer();
    }
  }
  
  @Override
  protected synchronized void initMediaPlayer() {
    // Base initialisation runs first, even when there is no uri to play.
    super.initMediaPlayer();
    Log.i("Jalrevik-PlayerService", "AudioMediaPlayerServiceImpl.initMediaPlayer" +
      " - playItemUri: " + playItemUri);
    if (playItemUri == null) {
      Log.w("Jalrevik-PlayerService", "AudioMediaPlayerServiceImpl.initMediaPlayer - no play item uri, returning");
    } else {
      try {
        // All listeners are attached before setDataSource and prepareAsync, so no prepared, error
        // or buffering callback is missed. prepareAsync returns at once, and setup continues in
        // onPrepared or onError.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(onPreparedListener);
        mediaPlayer.setOnCompletionListener(onCompletionListener);
        mediaPlayer.setOnErrorListener(onErrorListener);
        mediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
        mediaPlayer.setDataSource(context, playItemUri);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.prepareAsync();
      } catch (Exception e) {
        Log.e("Jalrevik-PlayerService", "AudioMediaPlayerServiceImpl.initMediaPlayer" +
          " - an error occurred initing the media player, playItemUri: " + playItemUri, e);
        // release the resources held by the player, and signal the user
        // and the service to take appropriate action, e.g. notify user of error, prepare to recycle
        // the player/items (i.e. to prepare component and state for a potentially new list of play
        // items or to start playback of the current list)
        releaseMediaPlayer();
        handleFinishSetup(true);
        mediaUIControlsProxy.onError(false, playItem, context.getString(R.string.media_player_playback_error_text), e);
      }
    }
  }
  
  @Override
  protected synchronized void releaseMediaPlayer() {
    super.releaseMediaPlayer();
    Log.i("Jalrevik-PlayerService", "AudioMediaPlayerServiceImpl.releaseMediaPlayer" +
      " - mediaPlayer: " + mediaPlayer);
    if (mediaPlayer != null) {
      // Stop only while playing, then reset and release. Nulling the field makes later calls skip
      // this block.
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.stop();
      }
      mediaPlayer.reset();
      mediaPlayer.release();
      mediaPlayer = null;
    }
    // reset the buffer percentage on every fresh setup
    bufferPercentage = -1;
    // -1 marks the duration as unknown until the next item is prepared.
    duration = -1;
    isPrepared = false;
  }
  
  /**
   * The value is in milliseconds: 15 * 1000 = 15000.
   */
  @Override
  protected int getDefaultSeekMillis() {
    // 15 seconds default audio seek
    return Constants.DEFAULT_AUDIO_SEEK_MILLIS;
  }
  
}

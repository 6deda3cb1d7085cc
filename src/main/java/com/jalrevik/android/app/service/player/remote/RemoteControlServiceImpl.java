package com.jalrevik.android.app.service.player.remote;

import com.jalrevik.android.app.common.conf.Constants;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.player.BaseMediaPlayerImpl;
import com.jalrevik.android.app.common.player.MediaPlayerCallbackListener;
import com.jalrevik.android.app.common.player.buffer.FillRemoteCacheCallback;
import com.jalrevik.android.app.common.player.buffer.FillRemoteCacheTask;
import com.jalrevik.android.app.common.type.PlayItem;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.EscapeUtils;
import com.jalrevik.android.app.common.util.MediaUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.player.remote.task.impl.DeviceCapabilitiesTask;
import com.jalrevik.android.app.service.player.remote.task.impl.callback.DeviceCapabilitiesCallback;
import com.jalrevik.control.api.common.type.Audio;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.DeviceCapabilities;
import com.jalrevik.control.api.common.type.Photo;
import com.jalrevik.control.api.common.type.Resource;
import com.jalrevik.control.api.common.type.Video;

import java.util.ArrayList;
import java.util.List;

/**
 * Jalrevik remote control implementation.
 * 
 */
public final class RemoteControlServiceImpl extends BaseMediaPlayerImpl implements
		FillRemoteCacheCallback {

	/**
	 * Maximum read time handed to each FillRemoteCacheTask, in milliseconds (5000 ms = 5 s).
	 */
	private static final int MAX_READ_TIME_MILLIS = 5000;

	/**
	 * Jalrevik media player proxy.
	 */
	private RemoteMediaPlayerProxy remoteMediaPlayer;

	/**
	 * The media player whose capabilities are currently known.
	 */
	private Device currentMediaPlayer;

	/**
	 * The task used to fill the remote cache for shared media sources.
	 */
	private FillRemoteCacheTask fillRemoteCacheTask;

	/**
	 * The escaped DIDL metadata of the current play item.
	 */
	private String metadata;

	/**
	 * Callback receiving the device capabilities of the media player.
	 */
	private DeviceCapabilitiesCallback deviceCapabilitiesCallback;

	/**
	 * Flag indicates that we are setting up.
	 */
	private boolean isSettingUp;
	/**
	 * Flag indicates that we have a setup error.
	 */
	private boolean isSetupError;

	/**
	 * The audio mime types supported by the current media player.
	 */
	private String[] supportedAudioMimeTypes;
	/**
	 * The video mime types supported by the current media player.
	 */
	private String[] supportedVideoMimeTypes;
	/**
	 * The image mime types supported by the current media player.
	 */
	private String[] supportedImageMimeTypes;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The context impl
	 * @param mediaUIControlsProxy
	 *            The media ui controls
	 */
	public RemoteControlServiceImpl(final Context context,
			final MediaPlayerCallbackListener mediaUIControlsProxy) {
		super(context, mediaUIControlsProxy);

		this.remoteMediaPlayer = new RemoteMediaPlayerProxy(context,
				mediaUIControlsProxy);

		// acquire the power lock
		acquirePowerLock();
		
		// acquire the wifi lock if we are connected through WiFi
		if (this.coreManager.getAndroidConnectivityMonitor().isConnectionWiFi()) {
			// The WiFi lock is taken only when connected through WiFi at construction time, while
			// finish always calls releaseWiFiLock.
			acquireWiFiLock();
		}

		// One callback instance is shared by every DeviceCapabilitiesTask this service starts.
		this.deviceCapabilitiesCallback = new DeviceCapabilitiesCallbackImpl();

		/*
		 * NOTE: We have everything we need here, we set the remote control service to ready.
		 */
		this.isReady = true;
		Log.i("Jalrevik-PlayerService",
				"RemoteControlServiceImpl.constructor - isReady: "
						+ this.isReady);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void finish() {
		// The fill cache task is cancelled and dropped before the locks are released and the proxy
		// is reset.
		super.finish();

		Log.i("Jalrevik-PlayerService", "RemoteControlServiceImpl.finish");

		// cancel the fill remote cache task if it is running
		if (this.fillRemoteCacheTask != null && !this.fillRemoteCacheTask.isFinished()) {
			Log.w("Jalrevik-PlayerService",
					"RemoteControlServiceImpl.finish - cancelling fill remote cache task [id="
							+ this.fillRemoteCacheTask.getId() + "]");
			this.fillRemoteCacheTask.cancel(true);
			// Nulling the field keeps later isFinished checks off a cancelled task.
			this.fillRemoteCacheTask = null;
		}

		releaseWiFiLock();
		releasePowerLock();

		// release the remote control media player...
		if (this.remoteMediaPlayer != null) {
			this.remoteMediaPlayer.reset(true);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStartReadingBytes() {
		// Called through FillRemoteCacheCallback when the fill cache task begins reading a shared
		// source.
		Log.i("Jalrevik-PlayerService", "RemoteControlServiceImpl.onStartReadingBytes");

		// display a toast notifying the user that we are buffering...
		ToastUtils.showToastLong(2, this.context,
				this.context.getString(R.string.media_player_buffering_text));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStopReadingBytes() {
		// For shared sources, remote setup is deferred until the fill cache task reports it has
		// stopped reading. It relies on playItemUri and metadata already having been stored by
		// handleFinishSetup.
		Log.i("Jalrevik-PlayerService", "RemoteControlServiceImpl.onStopReadingBytes");

		// set up the play item for playback...
		this.remoteMediaPlayer.setupPlayItem(this.playItem,
				this.playItem.getMediaPlayer().getUUID(), this.playItemUri.toString(),
				this.metadata, this.isAutoStart);

		// store appropriate state
		this.isSettingUp = false;
		// Clears the flags the same way the local-source path does once setup has been handed to
		// the proxy.
		this.isSetupError = false;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressLint("NewApi")
	@Override
	public synchronized void setupPlayItem(final PlayItem playItem, final boolean isAutoStart) {
		Log.d("Jalrevik-PlayerService",
				"RemoteControlServiceImpl.startPlayItem - playItem: " + playItem + ", isAutoStart: "
						+ isAutoStart);

		// Both flags are set before the possibly asynchronous capabilities task. isSettingUp stays
		// true until handleFinishSetup, onStopReadingBytes or handleFinishSetupError clears it.
		this.isSettingUp = true;
		this.isSetupError = false;
		this.playItem = playItem;
		this.isAutoStart = isAutoStart;

		// test to see if we are setting up the same media player as the one we are currently using,
		// if yes, then we skip setting up the device capabilities....
		final Device mediaPlayer = playItem.getMediaPlayer();
		// Reuses the MIME type arrays from the last successful capabilities query. This relies on
		// Device.equals identifying the same renderer.
		if (this.currentMediaPlayer != null && this.currentMediaPlayer.equals(mediaPlayer)) {
			// set up the play item for playback...
			handleFinishSetup();
		} else {
			// get the device capabilities for the specified media player...
			final DeviceCapabilitiesTask deviceCapabilitiesTask = new DeviceCapabilitiesTask(
					this.context, this.deviceCapabilitiesCallback, mediaPlayer);

			// execute the task (on parallel, if possible)...
			if (AndroidUtils.isAtLeastHoneycomb()) {
				// The thread pool executor is used so the task does not wait behind other
				// AsyncTasks on the default serial executor. executeOnExecutor exists only from
				// Honeycomb.
				deviceCapabilitiesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// Releases before Honeycomb only offer execute().
				deviceCapabilitiesTask.execute();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void previousPlayItem() {
		// Track changes are not done here, and callers must not route them to this class.
		throw new UnsupportedOperationException("Unsupported - handled by the service");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void nextPlayItem() {
		throw new UnsupportedOperationException("Unsupported - handled by the service");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void resetPlayItem() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized boolean isSettingUp() {
		Log.d("Jalrevik-PlayerService", "RemoteControlServiceImpl.isSettingUp - isSettingUp: "
				+ this.isSettingUp);
		return this.isSettingUp;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized boolean isPlayingBack() {
		return this.remoteMediaPlayer.isPlayingBack();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void resumePlayBack() {
		// In the setup error state the request goes to the UI as an error and is never forwarded
		// to the proxy.
		if (this.isSetupError) {
			Log.w("Jalrevik-PlayerService",
					"RemoteControlServiceImpl.resumePlayBack - not in a state to resume playback (setup error)");
			this.mediaUIControlsProxy
					.onError(
							false,
							this.playItem,
							this.context.getString(R.string.remote_control_play_error_text),
							new IllegalStateException("Not in a state to resume playback (setup error)"));
		} else if (!this.remoteMediaPlayer.isPlayingBack()) {
			// Resume is forwarded only when the proxy reports it is not playing back. Otherwise it
			// is only logged.
			this.remoteMediaPlayer.resumePlayBack();
		} else {
			Log.w("Jalrevik-PlayerService",
					"RemoteControlServiceImpl.resumePlayBack - not in a state to resume playback");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void pausePlayBack() {
		if (this.isSetupError) {
			Log.w("Jalrevik-PlayerService",
					"RemoteControlServiceImpl.pausePlayBack - not in a state to pause playback (setup error)");
			this.mediaUIControlsProxy
					.onError(
							false,
							this.playItem,
							this.context.getString(R.string.remote_control_pause_error_text),
							new IllegalStateException("Not in a state to pause playback (setup error)"));
		} else if (this.remoteMediaPlayer.isPlayingBack()) {
			// Pause is forwarded only while the proxy reports playback.
			this.remoteMediaPlayer.pausePlayBack();
		} else {
			Log.w("Jalrevik-PlayerService",
					"RemoteControlServiceImpl.pausePlayBack - not in a state to pause playback");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void rewPlayBack(int msec) {
		// -1 selects the default step: 60 * 1000 = 60000 ms for video and 15 * 1000 = 15000 ms for
		// every other media type. Any other value is passed on unchanged.
		if (msec == -1) {
			final PlayItem.MEDIA_TYPE mediaType = this.playItem.getMediaType();
			switch (mediaType) {
				case VIDEO: {
					msec = Constants.DEFAULT_VIDEO_SEEK_MILLIS;
					break;
				}
				default: {
					msec = Constants.DEFAULT_AUDIO_SEEK_MILLIS;
					break;
				}
			}
		}

		if (this.isSetupError) {
			Log.w("Jalrevik-PlayerService",
					"RemoteControlServiceImpl.rewPlayBack - not in a state to rew playback (setup error)");
			this.mediaUIControlsProxy
					.onError(
							false,
							this.playItem,
							this.context.getString(R.string.remote_control_rewind_error_text),
							new IllegalStateException("Not in a state to rew playback (setup error)"));
		} else {
			this.remoteMediaPlayer.rewPlayBack(msec);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void ffPlayBack(int msec) {
		// -1 selects the same defaults as rewind: 60000 ms for video, 15000 ms otherwise.
		if (msec == -1) {
			final PlayItem.MEDIA_TYPE mediaType = this.playItem.getMediaType();
			switch (mediaType) {
				case VIDEO: {
					msec = Constants.DEFAULT_VIDEO_SEEK_MILLIS;
					break;
				}
				default: {
					msec = Constants.DEFAULT_AUDIO_SEEK_MILLIS;
					break;
				}
			}
		}

		if (this.isSetupError) {
			Log.w("Jalrevik-PlayerService",
					"RemoteControlServiceImpl.ffPlayBack - not in a state to ff playback (setup error)");
			this.mediaUIControlsProxy
					.onError(
							false,
							this.playItem,
							this.context.getString(R.string.remote_control_fast_forward_error_text),
							new IllegalStateException("Not in a state to ff playback (setup error)"));
		} else {
			this.remoteMediaPlayer.ffPlayBack(msec);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized int getCurrentPosition() {
		// Position, duration and buffer percentage are not available from this player, and calls
		// throw.
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized int getDuration() {
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized int getBufferPercentage() {
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void volumeUp() {
		Log.i("Jalrevik-PlayerService", "RemoteControlServiceImpl.volumeUp");

		if (this.isSetupError) {
			Log.w("Jalrevik-PlayerService",
					"RemoteControlServiceImpl.volumeUp - not in a state to set the volume (setup error)");
			this.mediaUIControlsProxy
					.onError(
							false,
							this.playItem,
							this.context
									.getString(R.string.remote_control_set_volume_error_text),
							new IllegalStateException(
									"Not in a state to set the volume (setup error)"));
		} else {
			this.remoteMediaPlayer.volumeUp();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void volumeDown() {
		Log.i("Jalrevik-PlayerService", "RemoteControlServiceImpl.volumeDown");

		if (this.isSetupError) {
			Log.w("Jalrevik-PlayerService",
					"RemoteControlServiceImpl.volumeDown - not in a state to set the volume (setup error)");
			this.mediaUIControlsProxy
					.onError(
							false,
							this.playItem,
							this.context
									.getString(R.string.remote_control_set_volume_error_text),
							new IllegalStateException(
									"Not in a state to set the volume (setup error)"));
		} else {
			this.remoteMediaPlayer.volumeDown();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "[isReady()=" + isReady() + ",playItem=" + this.playItem + ",remoteMediaPlayer="
				+ this.remoteMediaPlayer + "]";
	}

	/**
	 * Handle the finish media player setup error.
	 */
	private void handleFinishSetupError() {
		// report the setup of the play item to the ui controls
		this.mediaUIControlsProxy.onSetupPlayItem(this.playItem, this.isAutoStart);

		// onSetupPlayItem is reported even on failure, so the UI leaves its setup state.
		// isSetupError then makes the playback and volume controls report errors instead of
		// reaching the proxy, until the next setupPlayItem.
		this.isSettingUp = false;
		this.isSetupError = true;
	}

	/**
	 * Handle the finish setup of the media player.
	 */
	@SuppressLint("NewApi")
	private void handleFinishSetup() {
		Log.d("Jalrevik-PlayerService", "RemoteControlServiceImpl.handleFinishSetup");
		// find the best matching uri for the play item...
		this.playItemUri = getPlayItemUri(this.playItem);
		Log.i("Jalrevik-PlayerService",
				"RemoteControlServiceImpl.handleFinishSetup - Best matching Uri for play item: "
						+ this.playItemUri);

		// detect error...
		if (this.playItemUri == null) {
			// getPlayItemUri has already reported the cause. Clearing isAutoStart makes the
			// onSetupPlayItem report in handleFinishSetupError carry false.
			Log.w("Jalrevik-PlayerService",
					"RemoteControlServiceImpl.handleFinishSetup - play item is null, returning");

			// flag to skip if this is the case...
			this.isAutoStart = false;

			handleFinishSetupError();
		} else {
			// generate the DIDL metadata for the play item
			this.metadata = MediaUtils.generateDIDLFromNode(this.playItem.getNode());
			// The DIDL string is XML itself, so it is escaped to be carried as text inside another
			// XML message. The field keeps only the escaped form.
			Log.d("Jalrevik-PlayerService",
					"RemoteControlServiceImpl.handleFinishSetup - raw metadata: " + this.metadata);

			// escape the metadata
			this.metadata = EscapeUtils.forXML(this.metadata);
			Log.d("Jalrevik-PlayerService",
					"RemoteControlServiceImpl.handleFinishSetup - escaped metadata: "
							+ this.metadata);

			// determine if we are dealing with a local or a shared media source,
			// if it is a shared source then we fill the cache...
			if (this.playItem.getMediaSource().isShared()) {
				// cancel any previous task running...
				if (this.fillRemoteCacheTask != null && !this.fillRemoteCacheTask.isFinished()) {
					// Only the newest fill task is held in the field, so an unfinished one for an
					// earlier item is cancelled first.
					Log.w("Jalrevik-PlayerService",
							"RemoteControlServiceImpl.handleFinishSetup - cancelling fill remote cache task [id="
									+ this.fillRemoteCacheTask.getId() + "]");
					this.fillRemoteCacheTask.cancel(true);
					this.fillRemoteCacheTask = null;
				}

				// If creating or starting the task throws, the user gets a general error and the
				// setup is marked as failed. The UI then receives both onError and
				// onSetupPlayItem.
				try {
					// create the task used to fill the remote cache...
					this.fillRemoteCacheTask = new FillRemoteCacheTask(this.context, this,
							MAX_READ_TIME_MILLIS, this.playItemUri);
					// execute the task (on parallel, if possible)...
					if (AndroidUtils.isAtLeastHoneycomb()) {
						this.fillRemoteCacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						this.fillRemoteCacheTask.execute();
					}
				} catch (final Exception e) {
					Log.e("Jalrevik-PlayerService",
							"RemoteControlServiceImpl.handleFinishSetup - starting the fill remote cache task, playItemUri: "
									+ this.playItemUri, e);

					this.mediaUIControlsProxy.onError(false, this.playItem,
							this.context.getString(R.string.remote_control_general_error_text), e);

					handleFinishSetupError();
				}
			} else {
				// set up the play item for playback...
				this.remoteMediaPlayer.setupPlayItem(this.playItem,
						this.playItem.getMediaPlayer().getUUID(), this.playItemUri.toString(),
						this.metadata, this.isAutoStart);

				// store appropriate state
				this.isSettingUp = false;
				// Local sources skip the cache fill and go straight to the proxy.
				this.isSetupError = false;
			}
		}
	}

	/**
	 * Get the play item URI.
	 * 
	 * @param playItem
	 * @return the play item URI
	 */
	private synchronized Uri getPlayItemUri(final PlayItem playItem) {
		// we want to find the best matching MIME type with respect to the source, if not possible we
		// just attempt to use the first appropriate res object...
		String matchingUrl = null;
		// Finds the URL to send to the renderer. It first asks the node for a resource matching
		// the device's supported MIME types, then falls back to scanning all resources by media
		// kind. Every null return has already been reported through onError, so callers only need
		// to treat null as a setup failure.
		final PlayItem.MEDIA_TYPE mediaType = playItem.getMediaType();
		// A media type with no case here leaves matchingUrl null, and the fallback switch has no
		// case for it either, so it ends in the "no res object matches" error.
		switch (mediaType) {
			case VIDEO: {
				// A null or empty supported list returns null at once and never reaches the
				// fallback scan. A renderer that reports no video types therefore cannot be given
				// video at all.
				if (this.supportedVideoMimeTypes != null && this.supportedVideoMimeTypes.length != 0) {
					matchingUrl = ((Video) playItem.getNode())
							.getVideoURL(this.supportedVideoMimeTypes);
				} else {
					Log.w("Jalrevik-PlayerService",
							"RemoteControlServiceImpl.getPlayItemUri - no supported video mime types - doesn't play video?, returning null");
					this.mediaUIControlsProxy
							.onError(
									false,
									playItem,
									this.context.getString(R.string.remote_control_unsupported_media_error_text),
									new IllegalArgumentException(
											"No supported video mime types - doesn't play video?"));
					return null;
				}
				break;
			}
			case AUDIO: {
				if (this.supportedAudioMimeTypes != null
						&& this.supportedAudioMimeTypes.length != 0) {
					matchingUrl = ((Audio) playItem.getNode())
							.getMusicURL(this.supportedAudioMimeTypes);
				} else {
					Log.w("Jalrevik-PlayerService",
							"RemoteControlServiceImpl.getPlayItemUri - no supported audio mime types - doesn't play audio?, returning null");
					this.mediaUIControlsProxy
							.onError(
									false,
									playItem,
									this.context.getString(R.string.remote_control_unsupported_media_error_text),
									new IllegalArgumentException(
											"No supported audio mime types - doesn't play audio?"));
					return null;
				}
				break;
			}
			case PHOTO: {
				if (this.supportedImageMimeTypes != null
						&& this.supportedImageMimeTypes.length != 0) {
					// An exception from Uri.parse is reported as unsupported media and null is
					// returned.
					matchingUrl = ((Photo) playItem.getNode()).getPhotoUrl(0,
							this.supportedImageMimeTypes);
				} else {
					Log.w("Jalrevik-PlayerService",
							"RemoteControlServiceImpl.getPlayItemUri - no supported image mime types - doesn't play images?, returning null");
					this.mediaUIControlsProxy
							.onError(
									false,
									playItem,
									this.context.getString(R.string.remote_control_unsupported_media_error_text),
									new IllegalArgumentException(
											"No supported image mime types - doesn't play images?"));
					return null;
				}
				break;
			}
		}

		// attempt to use the first appropriate res object...
		if (matchingUrl == null) {
			Log.w("Jalrevik-PlayerService",
					"RemoteControlServiceImpl.getPlayItemUri - no res object matches supported mime types, attempting to use first appropriate resource");

			// The loop does not stop at a match, so when several resources fit, the last matching
			// one in the list is used.
			for (final Resource resource : playItem.getNode().getResources()) {
				final String protocolInfoStr = resource.getProtocolInfo();
				// Resources without protocol info are skipped because their MIME type cannot be
				// derived.
				if (protocolInfoStr != null) {
					final String mimeType = MediaUtils.getMimeTypeFromProtocolInfo(protocolInfoStr);

					switch (mediaType) {
						case VIDEO: {
							if (MediaUtils.isVideoMimeType(mimeType)) {
								matchingUrl = resource.getUrl();
							}
							break;
						}
						case AUDIO: {
							if (MediaUtils.isAudioMimeType(mimeType)) {
								matchingUrl = resource.getUrl();
							}
							break;
						}
						case PHOTO: {
							if (MediaUtils.isImageMimeType(mimeType)) {
								matchingUrl = resource.getUrl();
							}
							break;
						}
					}
				}
			}

			if (matchingUrl == null) {
				Log.w("Jalrevik-PlayerService",
						"RemoteControlServiceImpl.getPlayItemUri - no res object matches at all, returning null");
				this.mediaUIControlsProxy
						.onError(false, playItem, this.context
								.getString(R.string.remote_control_unsupported_media_error_text),
								new IllegalArgumentException(
										"No res object matches supported mime types"));
				return null;
			}
		}

		Uri uri = null;
		try {
			uri = Uri.parse(matchingUrl);
		} catch (final Exception e) {
			Log.e("Jalrevik-PlayerService",
					"RemoteControlServiceImpl.getPlayItemUri - unable to convert the matching URL to a Uri for the media player, matchingUrl: "
							+ matchingUrl);
			this.mediaUIControlsProxy
					.onError(
							false,
							playItem,
							this.context
									.getString(R.string.remote_control_unsupported_media_error_text),
							e);
			uri = null;
		}

		return uri;
	}

	/**
	 * Callback for the device capabilities task, used to determine the supported mime types of
	 * the media player.
	 * 
	 * 
	 */
	public class DeviceCapabilitiesCallbackImpl implements DeviceCapabilitiesCallback {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onError(final Exception e, final Device mediaPlayer) {
			// The capabilities query failed, so the item is reported with the capabilities error
			// text and the setup is marked as failed.
			Log.e("Jalrevik-PlayerService",
					"RemoteControlServiceImpl.DeviceCapabilitiesCallbackImpl.handleDeviceCapabilities"
							+ " - an error occurred getting the device capabilities for the media player: "
							+ DebugUtils.deviceAsString(mediaPlayer), e);
			RemoteControlServiceImpl.this.mediaUIControlsProxy
					.onError(
							false,
							RemoteControlServiceImpl.this.playItem,
							RemoteControlServiceImpl.this.context
									.getString(R.string.remote_control_device_capabilities_error_text),
							e);
			handleFinishSetupError();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void handleDeviceCapabilities(final DeviceCapabilities deviceCapabilities,
				final Device mediaPlayer) {
			// The three checks are independent ifs, so one device MIME type can land in more than
			// one list.
			final List<String> audioList = new ArrayList<String>();
			final List<String> imageList = new ArrayList<String>();
			final List<String> videoList = new ArrayList<String>();

			final String[] deviceMimeTypes = deviceCapabilities.getSupportedMimeTypes();
			// A null or empty capability list is treated as an error. currentMediaPlayer is then
			// left unchanged, so the next setupPlayItem queries the device again.
			if (deviceMimeTypes != null && deviceMimeTypes.length != 0) {
				// split the mime types of the current media player into audio, video and image
				for (final String deviceMimeType : deviceMimeTypes) {
					if (MediaUtils.isAudioMimeType(deviceMimeType)) {
						audioList.add(deviceMimeType);
					}
					if (MediaUtils.isVideoMimeType(deviceMimeType)) {
						videoList.add(deviceMimeType);
					}
					if (MediaUtils.isImageMimeType(deviceMimeType)) {
						imageList.add(deviceMimeType);
					}
				}

				Log.i("Jalrevik-PlayerService",
						"RemoteControlServiceImpl.DeviceCapabilitiesCallbackImpl.handleDeviceCapabilities"
								+ " - media player: " + DebugUtils.deviceAsString(mediaPlayer));
				Log.i("Jalrevik-PlayerService",
						"RemoteControlServiceImpl.DeviceCapabilitiesCallbackImpl.handleDeviceCapabilities"
								+ " - audio capabilities: " + audioList);
				Log.i("Jalrevik-PlayerService",
						"RemoteControlServiceImpl.DeviceCapabilitiesCallbackImpl.handleDeviceCapabilities"
								+ " - video capabilities: " + videoList);
				Log.i("Jalrevik-PlayerService",
						"RemoteControlServiceImpl.DeviceCapabilitiesCallbackImpl.handleDeviceCapabilities"
								+ " - image capabilities: " + imageList);

				// The new arrays replace any kept from a previous device. currentMediaPlayer is
				// set only on this success path, and that is what lets setupPlayItem skip the
				// query for the same device next time.
				RemoteControlServiceImpl.this.supportedAudioMimeTypes = audioList
						.toArray(new String[audioList.size()]);
				RemoteControlServiceImpl.this.supportedVideoMimeTypes = videoList
						.toArray(new String[videoList.size()]);
				RemoteControlServiceImpl.this.supportedImageMimeTypes = imageList
						.toArray(new String[imageList.size()]);

				// save the relevant details...
				RemoteControlServiceImpl.this.currentMediaPlayer = mediaPlayer;

				// set up the play item for playback...
				handleFinishSetup();
			} else {
				Log.e("Jalrevik-PlayerService",
						"RemoteControlServiceImpl.DeviceCapabilitiesCallbackImpl.handleDeviceCapabilities"
								+ " - no device capabilities returned");
				RemoteControlServiceImpl.this.mediaUIControlsProxy
						.onError(
								false,
								RemoteControlServiceImpl.this.playItem,
								RemoteControlServiceImpl.this.context
										.getString(R.string.remote_control_device_capabilities_error_text),
								new Exception("No device capabilities returned"));
				handleFinishSetupError();
			}
		}
	}

} // end class

package com.jalrevik.android.app.client.app.player;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.base.player.ClientMediaPlayerFragment;
import com.jalrevik.android.app.client.ui.view.TouchableImageView;
import com.jalrevik.android.app.common.player.AutoMediaPlayerCallbackListener;
import com.jalrevik.android.app.common.player.MediaPlayerCallbackListener;
import com.jalrevik.android.app.common.player.MediaPlayerControlsListener;
import com.jalrevik.android.app.common.player.external.ExternalMediaPlayerCallbackListener;
import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerException;
import com.jalrevik.android.app.common.type.PlayItem;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;

/**
 * Media player for presenting images.
 */
public final class ImageMediaPlayerFragment extends ClientMediaPlayerFragment {

	public static final String TAG = "ImageMediaPlayerFragment";

	/**
	 * Arguments go in a Bundle so they survive when the system re-creates the fragment.
	 * putSerializable() requires PlayItem to be Serializable, and the keys must match whatever
	 * reads them back.
	 */
	public static ImageMediaPlayerFragment newInstance(final PlayItem aCurrentPlayItem, final boolean aIsNewPlayItem) {

		Log.i("Jalrevik-Client", TAG + ".newInstance - currentPlayItem: " + aCurrentPlayItem + ", isNewPlayItem: "
				+ aIsNewPlayItem);

		final ImageMediaPlayerFragment slideFragment = new ImageMediaPlayerFragment();

		final Bundle args = new Bundle();

		args.putSerializable("playItem", aCurrentPlayItem);

		args.putBoolean("isNewPlayItem", aIsNewPlayItem);

		slideFragment.setArguments(args);

		return slideFragment;

	}

	@Override
	public View onCreateView(final LayoutInflater aInflater, final ViewGroup aContainer, final Bundle aSavedInstanceState) {

		final View slideFragment = super.onCreateView(aInflater, aContainer, aSavedInstanceState);

		// The view returned by super must contain media_image_player_view; otherwise
		// findViewById() returns null and the next line throws.
		final TouchableImageView imagePlayerView = (TouchableImageView) slideFragment
				.findViewById(R.id.media_image_player_view);

		final View.OnClickListener mediaScreenOnClickListener = new MediaScreenOnClickListener();

		imagePlayerView.setOnClickListener(mediaScreenOnClickListener);

		final TouchableImageView.ImageEventsListener touchableImageViewListener = new TouchableImageViewListener();

		imagePlayerView.setImageEventsListener(touchableImageViewListener);

		return slideFragment;

	}

	@Override
	public void onPause() {

		// Pausing stops the slideshow from moving on while the fragment is hidden. A failure is
		// only logged and shown as a toast, so the lifecycle still completes.
		super.onPause();

		/* Pause the image slideshow */
		try {
			mediaPlayer.pausePlayBack();
		} catch (final JalrevikMediaPlayerException e) {
			Log.e("Jalrevik-Client", TAG + ".onPause - an error occurred trying to pause play back, play item: "
					+ currentPlayItem, e);
			ToastUtils.showToastShort(4, getActivity(),
					getString(R.string.media_player_controls_error_text));
		}

	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();

		// getView() can be null when no view was created; then there is nothing to unbind.
		final View slideFragment = getView();
		if (slideFragment != null) {
			unbindDrawables(slideFragment);
		}

		// This only asks for a collection; the recycled bitmaps and detached drawables are
		// eligible as soon as nothing else references them.
		System.gc();

	}

	@Override
	protected int getMediaPlayerView() {

		return R.layout.fragment_media_image_player;

	}

	@Override
	protected MediaPlayerControlsListener getMediaPlayer() {

		// getView() must be non-null here, so this may only be called after onCreateView() has
		// returned.
		final TouchableImageView imagePlayerView = (TouchableImageView) getView().findViewById(
				R.id.media_image_player_view);

		final MediaPlayerControlsListener mediaPlayer = new ImageMediaPlayer(getActivity(), mediaUIControlsProxy,
				imagePlayerView, imageCache);

		return mediaPlayer;

	}

	@Override
	protected MediaPlayerControlsListener getMediaPlayerProxy() {

		return new MediaPlayerProxy();

	}

	@Override
	protected MediaPlayerCallbackListener getMediaUIControlsProxy() {

		return new MediaUIControlsProxy();

	}

	@Override
	protected MediaUIControls getMediaUIControls() {

		final boolean showSingleTapTop = true;

		final boolean showSingleTapBottom = true;

		final boolean showDoubleTapTop = false;

		final boolean showDoubleTapBottom = false;

		// The flags are passed by position: single tap top, single tap bottom, double tap top,
		// double tap bottom. Reordering them would silently change which panels appear.
		return new MediaUIControls(getActivity(), mediaPlayerProxy, showSingleTapTop, showSingleTapBottom,
				showDoubleTapTop, showDoubleTapBottom);

	}

	/**
	 * Recursively recycles the bitmaps of all image views, detaches the background drawables and removes the child
	 * views of the given view hierarchy
	 * 
	 * @param aView
	 */
	private void unbindDrawables(final View aView) {

		// A recycled bitmap can never be drawn again, so this must run only once the view is
		// leaving the screen, and no other view may still be showing the same bitmap.
		if (aView instanceof ImageView) {

			final Drawable drawable = ((ImageView) aView).getDrawable();

			if (drawable instanceof BitmapDrawable) {

				final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

				if (bitmap != null) {

					bitmap.recycle();

				}

			}

		}

		// Clearing the callback stops the background drawable from keeping a reference to this
		// view, and through it the activity context.
		if (aView.getBackground() != null) {

			aView.getBackground().setCallback(null);

		}

		if (aView instanceof ViewGroup) {

			// The count is read once, before any child is removed, so the indexes stay valid
			// through the loop.
			final int childCount = ((ViewGroup) aView).getChildCount();

			for (int i = 0; i < childCount; i++) {

				final View childView = ((ViewGroup) aView).getChildAt(i);

				unbindDrawables(childView);

			}

			// Children are removed only after they have been unbound, because getChildAt() can no
			// longer reach them once they are removed.
			try {
				((ViewGroup) aView).removeAllViews();
			} catch (final UnsupportedOperationException e) {
				// this can occur when the view is an AdapterView and does not
				// support this method
			}

		}

	}

	/**
	 * Proxy for control calls from the UI to the media player
	 */
	private class MediaPlayerProxy implements MediaPlayerControlsListener {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setupPlayItem(final PlayItem aPlayItem, final boolean aIsAutoStart) throws JalrevikMediaPlayerException {

			// Progress is shown before the player call and stays up until onSetupPlayItem() hides
			// it. The player is set up before the manager, so if the player throws, the manager is
			// left unchanged.
			Log.i("Jalrevik-Client", TAG + ".MediaPlayerProxy.setupPlayItem - playItem: " + aPlayItem + ", isAutoStart: "
					+ aIsAutoStart);

			parseCurrentPlayItem(aPlayItem);

			// 1/ Display the loading progress (UI)
			showProgress();

			// 2/ Play the item
			mediaPlayer.setupPlayItem(aPlayItem, aIsAutoStart);

			// 3/ Set up the item with the media player manager
			mediaPlayerManager.setupPlayItem(aPlayItem, aIsAutoStart);

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void previousPlayItem() throws JalrevikMediaPlayerException {

			// 1/ Disable the media player controls
			mediaUIControls.setEnabled(false);

			// 2/ Display the loading progress (UI)
			showProgress();

			// 3/ Move the player to the previous item
			mediaPlayer.previousPlayItem();

			// 4/ Move the play session to the previous item
			mediaPlayerManager.previousPlayItem();

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void nextPlayItem() throws JalrevikMediaPlayerException {

			// 1/ Disable the media player controls
			mediaUIControls.setEnabled(false);

			// 2/ Display the loading progress (UI)
			showProgress();

			// 3/ Move the player to the next item
			mediaPlayer.nextPlayItem();

			// 4/ Move the play session to the next item
			mediaPlayerManager.nextPlayItem();

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void resetPlayItem() throws JalrevikMediaPlayerException {

			// Not implemented

			throw new UnsupportedOperationException("Unsupported - not applicable");

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isSettingUp() throws JalrevikMediaPlayerException {

			// Only isSettingUp(), isPlayingBack() and the navigation calls are forwarded to the
			// player. Seek, position, duration, buffer, reset and volume throw
			// UnsupportedOperationException, an unchecked exception, so callers must not use them
			// for images.
			return mediaPlayer.isSettingUp();

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isPlayingBack() throws JalrevikMediaPlayerException {

			return mediaPlayer.isPlayingBack();

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void resumePlayBack() throws JalrevikMediaPlayerException {

			// 1/ Display the loading progress (UI)
			showProgress();

			// 2/ Resume the item
			mediaPlayer.resumePlayBack();

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void pausePlayBack() throws JalrevikMediaPlayerException {

			// 1/ Display the loading progress (UI)
			showProgress();

			// 2/ Pause the item
			mediaPlayer.pausePlayBack();

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void rewPlayBack(final int aSeekMillis) throws JalrevikMediaPlayerException {

			// Not implemented

			throw new UnsupportedOperationException("Unsupported - not applicable");

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void ffPlayBack(final int aSeekMillis) throws JalrevikMediaPlayerException {

			// Not implemented

			throw new UnsupportedOperationException("Unsupported - not applicable");

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getCurrentPosition() throws JalrevikMediaPlayerException {

			// Not implemented

			throw new UnsupportedOperationException("Unsupported - not applicable");

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getDuration() throws JalrevikMediaPlayerException {

			// Not implemented

			throw new UnsupportedOperationException("Unsupported - not applicable");

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getBufferPercentage() throws JalrevikMediaPlayerException {

			// Not implemented

			throw new UnsupportedOperationException("Unsupported - not applicable");

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void volumeUp() throws JalrevikMediaPlayerException {

			// Not implemented

			throw new UnsupportedOperationException("Unsupported - handled by the activity");

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void volumeDown() throws JalrevikMediaPlayerException {

			// Not implemented

			throw new UnsupportedOperationException("Unsupported - handled by the activity");

		}

	}

	/**
	 * Proxy for media player callbacks to the UI
	 */
	private class MediaUIControlsProxy implements MediaPlayerCallbackListener, AutoMediaPlayerCallbackListener,
			ExternalMediaPlayerCallbackListener {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onSetupPlayItem(final PlayItem aPlayItem, final boolean aIsAutoStart) {

			// currentPlayItem is replaced by the item the player reports and then parsed again.
			// The UI controls and the notification then reflect that item rather than the one that
			// was requested.
			Log.i("Jalrevik-Client", TAG + ".MediaUIControlsProxy.onSetupPlayItem - playItem: " + aPlayItem
					+ ", isAutoStart: " + aIsAutoStart);

			// 1/ Hide the progress UI
			hideProgress();

			// 2/ Update the current play item
			currentPlayItem = aPlayItem;

			// 3/ Parse the updated current play item
			parseCurrentPlayItem(currentPlayItem);

			// 4/ Set up the UI for the new item
			mediaUIControls.onSetupPlayItem(currentPlayItem, aIsAutoStart);

			// 5/ Update the notifications panel
			notificationHandler.updateJalrevikMediaPlayerNotification(aPlayItem);

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onFinishPlayItem(final PlayItem aPlayItem) {

			// Not implemented

			throw new UnsupportedOperationException("Unsupported - not applicable");

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onPreviousPlayItem() {

			// Not implemented - handled by the service

			throw new UnsupportedOperationException("Unsupported - handled by the service");

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onNextPlayItem() {

			// Not implemented - handled by the service

			throw new UnsupportedOperationException("Unsupported - handled by the service");

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onResetPlayItem() {

			// Not implemented

			throw new UnsupportedOperationException("Unsupported - handled by the service");

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onResumePlayBack() {

			// 1/ Hide the progress UI
			hideProgress();

			// 2/ Hide the media player panels if shown
			if (isPanelsShowing) {
				hideMediaPlayerPanel();
			}

			// 3/ Notify the UI controls
			mediaUIControls.onResumePlayBack();

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onPausePlayBack() {

			// 1/ Hide the progress UI
			hideProgress();

			// 2/ Notify the UI controls
			mediaUIControls.onPausePlayBack();

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onRewPlayBack(final int aSeekMillis) {

			// Not implemented

			throw new UnsupportedOperationException("Unsupported - not applicable");

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onFfPlayBack(final int aSeekMillis) {

			// Not implemented

			throw new UnsupportedOperationException("Unsupported - not applicable");

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onVolumeUp() {

			// Not implemented

			throw new UnsupportedOperationException("Unsupported - handled by the activity");

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onVolumeDown() {

			// Not implemented

			throw new UnsupportedOperationException("Unsupported - handled by the activity");

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onError(final boolean aIsFatal, final PlayItem aPlayItem, final String aMessage, final Exception aE) {

			/* Error trace */
			Log.w("Jalrevik-Client", TAG + ".MediaUIControlsProxy.onError - isFatal: " + aIsFatal + ", playItem: " + aPlayItem
					+ ", message: " + aMessage + ", e: " + aE);

			// 1/ Hide the progress UI
			hideProgress();

			// 2/ Notify the UI controls
			mediaUIControls.onError(aIsFatal, aPlayItem, aMessage, aE);

			// 3/ Show the panels if not showing
			if (!isPanelsShowing) {
				// The panel is forced visible so the user can act after an error. The toast reads
				// aPlayItem.getNode(), so aPlayItem and its node must be non-null.
				showMediaPlayerPanel();
			}

			// 4/ Send the error message as a toast
			ToastUtils.showToastShort(4, getActivity(), aPlayItem.getNode().getName() + ": " + aMessage);

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onFinishAutoNextPlayItem() {

			// If there is a next play item
			if (currentPlayItem.hasNext()) {

				// Request for it to be played
				try {
					// Auto-advance calls the manager directly rather than going through
					// mediaPlayerProxy, so no progress is shown and the controls stay enabled.
					// Nothing happens on the last item.
					mediaPlayerManager.nextPlayItem();
				} catch (final JalrevikMediaPlayerException e) {
					Log.e("Jalrevik-Client", TAG
							+ ".MediaUIControlsProxy.onFinishAutoNextPlayItem - an error occurred trying to play the next play item",
							e);
					ToastUtils.showToastShort(4, getActivity(),
							getString(R.string.media_player_controls_error_text));
				}

			}

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onExternalResumePlayBack() {

			Log.i("Jalrevik-Client", TAG + ".MediaUIControlsProxy.onExternalResumePlayBack");

			// 1/ Resume the playback through the player proxy
			try {
				// Going through the proxy shows progress first; onResumePlayBack() hides it again.
				mediaPlayerProxy.resumePlayBack();
			} catch (final JalrevikMediaPlayerException e) {
				Log.e("Jalrevik-Client", TAG
						+ ".MediaUIControlsProxy.onExternalResumePlayBack - an error occurred trying to resume play back", e);
				ToastUtils.showToastShort(4, getActivity(),
						getString(R.string.media_player_controls_error_text));
				// Returning here leaves the panel as it was when the resume failed.
				return;
			}

			// 2/ Hide the media player panel if showing
			if (isPanelsShowing) {
				hideMediaPlayerPanel();
			}

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onExternalPausePlayBack() {

			Log.i("Jalrevik-Client", TAG + ".MediaUIControlsProxy.onExternalPausePlayBack");

			// 1/ Pause the playback through the player proxy
			try {
				mediaPlayerProxy.pausePlayBack();
			} catch (final JalrevikMediaPlayerException e) {
				Log.e("Jalrevik-Client", TAG
						+ ".MediaUIControlsProxy.onExternalPausePlayBack - an error occurred trying to pause play back", e);
				ToastUtils.showToastShort(4, getActivity(),
						getString(R.string.media_player_controls_error_text));
				// Returning here leaves the panel as it was when the pause failed.
				return;
			}

			// 2/ Show the media player panel if it is not showing
			if (!isPanelsShowing) {
				showMediaPlayerPanel();
			}

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onExternalPreviousPlayItem() {

			// Progress messages are paused even when there is no previous item and nothing else
			// happens.
			Log.i("Jalrevik-Client", TAG + ".MediaUIControlsProxy.onExternalPreviousPlayItem");

			// 1/ Pause the progress message UI
			mediaUIControls.pauseProgressMessages();

			// 2/ If there is a previous play item
			if (currentPlayItem.hasPrevious()) {

				// Play it through the player proxy
				try {
					// On the first item this is never reached, so an external "previous" there is
					// ignored.
					mediaPlayerProxy.previousPlayItem();
				} catch (final JalrevikMediaPlayerException e) {
					hideProgress();
					mediaUIControls.setEnabled(true);
					Log.e("Jalrevik-Client", TAG
							+ ".MediaUIControlsProxy.onExternalPreviousPlayItem - an error occurred trying to play the previous play item",
							e);
					ToastUtils.showToastShort(4, getActivity(),
							getString(R.string.media_player_controls_error_text));
				}

			}

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onExternalNextPlayItem() {

			Log.i("Jalrevik-Client", TAG + ".MediaUIControlsProxy.onExternalNextPlayItem");

			// 1/ Pause the progress message UI
			mediaUIControls.pauseProgressMessages();

			// 2/ If there is a next play item available
			if (currentPlayItem.hasNext()) {

				// Play it through the player proxy
				try {
					// On the last item this is never reached, so an external "next" there is
					// ignored.
					mediaPlayerProxy.nextPlayItem();
				} catch (final JalrevikMediaPlayerException e) {
					hideProgress();
					mediaUIControls.setEnabled(true);
					Log.e("Jalrevik-Client", TAG
							+ ".MediaUIControlsProxy.onExternalNextPlayItem - an error occurred trying to play the next play item",
							e);
					ToastUtils.showToastShort(4, getActivity(),
							getString(R.string.media_player_controls_error_text));
				}

			}

		}

	}

	/**
	 * Any zoom or pan pauses the slideshow so the image does not change while the user is
	 * inspecting it.
	 */
	private class TouchableImageViewListener implements TouchableImageView.ImageEventsListener {

		@Override
		public void onImageScaled() {

			try {
				// This calls the player directly, bypassing the proxy, so no progress is shown. It
				// can fire many times during one gesture, and each call pauses again.
				mediaPlayer.pausePlayBack();
			} catch (final JalrevikMediaPlayerException e) {
				Log.e("Jalrevik-Client", TAG
						+ ".TouchableImageViewListener.onImageScaled - an error occurred trying to pause play back, play item: "
						+ currentPlayItem, e);
				ToastUtils.showToastShort(4, getActivity(),
						getString(R.string.media_player_controls_error_text));
			}

		}

		@Override
		public void onImageMoved() {

			try {
				mediaPlayer.pausePlayBack();
			} catch (final JalrevikMediaPlayerException e) {
				Log.e("Jalrevik-Client", TAG
						+ ".TouchableImageViewListener.onImageMoved - an error occurred trying to pause play back, play item: "
						+ currentPlayItem, e);
				ToastUtils.showToastShort(4, getActivity(),
						getString(R.string.media_player_controls_error_text));
			}

		}
	}

}

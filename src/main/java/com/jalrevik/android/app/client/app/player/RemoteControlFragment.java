/*
 * Shows details of a play item that is played on a remote player, and relays user playback actions
 * to that player. User actions enter MediaPlayerProxy, which usually updates the screen or shows a
 * progress indicator, then forwards the request to the inherited mediaPlayerManager. Results come
 * back through MediaUIControlsProxy, which moves each callback onto the UI thread, hides the
 * progress indicator, refreshes the details if the item changed and passes the event to
 * mediaUIControls. The classes share the inherited fields currentPlayItem, mediaUIControls,
 * mediaPlayerProxy, imageCache and defaultImage. A fragment made by newInstance must keep its
 * "playItem" argument, because getMediaUIControls reads it back.
 */
package com.jalrevik.android.app.client.app.player;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.base.player.ServiceMediaPlayerFragment;
import com.jalrevik.android.app.common.core.ImageCache;
import com.jalrevik.android.app.common.player.MediaPlayerCallbackListener;
import com.jalrevik.android.app.common.player.MediaPlayerControlsListener;
import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerException;
import com.jalrevik.android.app.common.type.PlayItem;
import com.jalrevik.android.app.common.util.MediaUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Audio;
import com.jalrevik.control.api.common.type.Photo;
import com.jalrevik.control.api.common.type.Video;

/**
 * Media player fragment for controlling a remote player. No actual playback
 * occurs on this device, through interaction with this device, playback can be
 * controlled on the remote player.
 * 
 */
public final class RemoteControlFragment extends ServiceMediaPlayerFragment {
    /**
     * Logcat tag.
     */
    public static final String TAG = "RemoteControlFragment";

    // *********************************************************************************************
    // Constructors and Initialization
    // *********************************************************************************************

    /**
     * Factory method to create a new RemoteControlFragment instance.
     * 
     * @param currentPlayItem
     *            The current play item.
     * @param isNewPlayItem
     *            If the play item is new.
     */
    public static RemoteControlFragment newInstance(final PlayItem currentPlayItem,
            final boolean isNewPlayItem) {
        // Logs the arguments before they go into the Bundle, so the requested item shows up in
        // logcat even if later setup fails.
        Log.i("Jalrevik-Client", "RemoteControlFragment.newInstance - currentPlayItem: "
                + currentPlayItem + ", isNewPlayItem: " + isNewPlayItem);

        // The item is passed through setArguments instead of a constructor parameter, so the
        // values survive when Android recreates the fragment. The keys "playItem" and
        // "isNewPlayItem" must match the keys the reading side uses, as getMediaUIControls does
        // with "playItem". putSerializable only compiles because PlayItem is Serializable.
        final RemoteControlFragment remoteControlFragment = new RemoteControlFragment();
        final Bundle args = new Bundle();
        args.putSerializable("playItem", currentPlayItem);
        args.putBoolean("isNewPlayItem", isNewPlayItem);
        remoteControlFragment.setArguments(args);
        return remoteControlFragment;
    }

    // *********************************************************************************************
    // Lifecycle Methods
    // *********************************************************************************************

    /**
     * {@inheritDoc}
     */
    @Override
    protected MediaPlayerControlsListener getMediaPlayerProxy() {
        // Each call creates a new proxy. The proxy holds no state of its own and reaches the outer
        // fragment's inherited fields.
        return new MediaPlayerProxy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected MediaPlayerCallbackListener getMediaUIControlsProxy() {
        // Creates the callback side. It receives events from the player service and applies them
        // to this fragment's views and controls on the UI thread.
        return new MediaUIControlsProxy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected MediaUIControls getMediaUIControls() {
        // Reads the play item stored by newInstance. Its media type picks the control flags below.
        PlayItem playItem = null;
        final Bundle args = getArguments();
        if (args != null) {
            playItem = (PlayItem) args.getSerializable("playItem");
        }

        MediaUIControls mediaUIControls;
        // Audio and video get the same flag set, (false, true, true, false). Photo and any other
        // media type get all four flags false. To add a type that needs different controls, add
        // its own case here.
        switch (playItem.getMediaType()) {
            case AUDIO:
                mediaUIControls = new MediaUIControls(getActivity(), mediaPlayerProxy, false, true,
                        true, false);
                break;

            case VIDEO:
                mediaUIControls = new MediaUIControls(getActivity(), mediaPlayerProxy, false, true,
                        true, false);
                break;

            case PHOTO:
                mediaUIControls = new MediaUIControls(getActivity(), mediaPlayerProxy, false,
                        false, false, false);
                break;

            default:
                mediaUIControls = new MediaUIControls(getActivity(), mediaPlayerProxy, false,
                        false, false, false);
        }

        return mediaUIControls;
    }

    // *********************************************************************************************
    // Operations
    // *********************************************************************************************

    /**
     * {@inheritDoc}
     */
    @Override
    protected void parseCurrentPlayItem(final PlayItem currentPlayItem) {
        // Picks a detail layout by media type. Each parse method casts the node to Audio, Video or
        // Photo, so the node's class must match getMediaType.
        Log.i("Jalrevik-Client", "RemoteControlFragment.parseCurrentPlayItem - currentPlayItem: "
                + currentPlayItem);

        // getView() is null before the view is created or after it is destroyed. In that case
        // nothing is updated and no exception is thrown. The switch has no default, so any other
        // media type leaves the current details on screen.
        final View view = getView();
        if (view != null) {
            switch (currentPlayItem.getMediaType()) {
                case AUDIO:
                    parseAudioNode(view, (Audio) currentPlayItem.getNode());
                    break;
                case VIDEO:
                    parseVideoNode(view, (Video) currentPlayItem.getNode());
                    break;
                case PHOTO:
                    parsePhotoNode(view, (Photo) currentPlayItem.getNode());
                    break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void volumeUp() {
        try {
            // Unlike the proxy methods, which pass JalrevikMediaPlayerException up, a volume failure
            // is caught here. It is logged and shown as a short toast, so a key press never ends
            // in an exception.
            mediaPlayerProxy.volumeUp();
        } catch (final JalrevikMediaPlayerException e) {
            Log.e("Jalrevik-Client",
                    "RemoteControlFragment.volumeUp - an error occurred trying to increase the volume",
                    e);

            ToastUtils.showToastShort(4, getActivity(),
                    getString(R.string.media_player_controls_error_text));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void volumeDown() {
        try {
            // Uses the same handling as volumeUp. A failure is logged and shown as a short toast
            // instead of being thrown to the caller.
            mediaPlayerProxy.volumeDown();
        } catch (final JalrevikMediaPlayerException e) {
            Log.e("Jalrevik-Client",
                    "RemoteControlFragment.volumeDown - an error occurred trying to decrease the volume",
                    e);

            ToastUtils.showToastShort(4, getActivity(),
                    getString(R.string.media_player_controls_error_text));
        }
    }

    // *********************************************************************************************
    // Methods
    // *********************************************************************************************

    /**
     * Parse an audio node into the current fragment.
     * 
     * @param fragmentView
     *            The fragment view.
     * @param audioNode
     *            The audio node to parse.
     */
    private void parseAudioNode(final View fragmentView, final Audio audioNode) {
        // Audio is the only type that fills all five label/value rows, adding song, artist and
        // album after source and player.
        Log.i("Jalrevik-Client", "RemoteControlFragment.parseAudioNode - audioNode: "
                + audioNode.getName());

        // set audio thumbnail
        final ImageView thumbnailView = (ImageView) fragmentView
                .findViewById(R.id.media_player_details_thumbnail);
        // When the node has an image URL, generateMediaFileFromMediaUrl may turn it into another
        // string. That string replaces the URL only when it is non-null; otherwise the original
        // URL is used.
        String audioThumbnailUrl = audioNode.getImageUrl();
        if (audioThumbnailUrl != null) {
            final String mediaFileStr = generateMediaFileFromMediaUrl(audioThumbnailUrl);
            if (mediaFileStr != null) {
                audioThumbnailUrl = mediaFileStr;
            }

            // The image load is skipped when the thumbnail's tag already equals the resolved
            // string. For example, showing the same song twice requests the image once.
            if (!audioThumbnailUrl.equals(thumbnailView.getTag())) {
                imageCache.displayImage(audioNode.getName(), defaultImage, thumbnailView,
                        audioThumbnailUrl, ImageCache.SIZE.SCALED);
            }
        } else {
            // With no URL, the image cache's queue for this view is cleared and the default image
            // is set directly.
            imageCache.clearQueue(thumbnailView);
            thumbnailView.setImageBitmap(defaultImage);
        }

        // set "Media Source" details
        final TextView mediaSourceDetailsLabelView = (TextView) fragmentView
                .findViewById(R.id.media_player_details_label1);
        // The labels are set again on every parse because video and photo blank rows 4 and 5 and
        // reuse row 3 with a different label.
        mediaSourceDetailsLabelView.setText(getString(R.string.media_play_item_media_source_text));
        final TextView mediaSourceDetailsValueView = (TextView) fragmentView
                .findViewById(R.id.media_player_details_value1);
        // Source and player names come from the currentPlayItem field, not from the audioNode
        // argument. The fragment's field therefore decides these two rows.
        mediaSourceDetailsValueView.setText(currentPlayItem.getMediaSource().getFriendlyName());
        // setSelected(true) is called on every value view. A TextView that uses marquee
        // ellipsizing only scrolls its text while it is selected.
        mediaSourceDetailsValueView.setSelected(true);

        // set "Media Player" details
        final TextView mediaPlayerDetailsLabelView = (TextView) fragmentView
                .findViewById(R.id.media_player_details_label2);
        mediaPlayerDetailsLabelView.setText(getString(R.string.media_play_item_media_player_text));
        final TextView mediaPlayerDetailsValueView = (TextView) fragmentView
                .findViewById(R.id.media_player_details_value2);
        mediaPlayerDetailsValueView.setText(currentPlayItem.getMediaPlayer().getFriendlyName());
        mediaPlayerDetailsValueView.setSelected(true);

        // set "Song" details
        final TextView songDetailsLabelView = (TextView) fragmentView
                .findViewById(R.id.media_player_details_label3);
        songDetailsLabelView.setText(getString(R.string.media_play_item_song_text));
        final TextView songDetailsValueView = (TextView) fragmentView
                .findViewById(R.id.media_player_details_value3);
        songDetailsValueView.setText(audioNode.getName());
        songDetailsValueView.setSelected(true);

        // set "Artist" details
        final TextView artistDetailsLabelView = (TextView) fragmentView
                .findViewById(R.id.media_player_details_label4);
        artistDetailsLabelView.setText(getString(R.string.media_play_item_artist_text));
        final TextView artistDetailsValueView = (TextView) fragmentView
                .findViewById(R.id.media_player_details_value4);
        artistDetailsValueView.setText(audioNode.getArtist());
        artistDetailsValueView.setSelected(true);

        // set "Album" details
        final TextView albumDetailsLabelView = (TextView) fragmentView
                .findViewById(R.id.media_player_details_label5);
        albumDetailsLabelView.setText(getString(R.string.media_play_item_album_text));
        final TextView albumDetailsValueView = (TextView) fragmentView
                .findViewById(R.id.media_player_details_value5);
        albumDetailsValueView.setText(audioNode.getAlbum());
        albumDetailsValueView.setSelected(true);
    }

    /**
     * Parse an video node into the current fragment.
     * 
     * @param fragmentView
     *            The fragment view.
     * @param videoNode
     *            The video node to parse.
     */
    private void parseVideoNode(final View fragmentView, final Video videoNode) {
        // Video fills three rows: source, player and title. The thumbnail handling is the same as
        // for audio.
        Log.i("Jalrevik-Client", "RemoteControlFragment.parseVideoNode - videoNode: "
                + videoNode.getName());

        // set video thumbnail
        final ImageView thumbnailView = (ImageView) fragmentView
                .findViewById(R.id.media_player_details_thumbnail);
        String videoThumbnailUrl = videoNode.getImageUrl();
        if (videoThumbnailUrl != null) {
            final String mediaFileStr = generateMediaFileFromMediaUrl(videoThumbnailUrl);
            if (mediaFileStr != null) {
                videoThumbnailUrl = mediaFileStr;
            }

            // As with audio, an unchanged resolved string causes no new image request for the
            // thumbnail view.
            if (!videoThumbnailUrl.equals(thumbnailView.getTag())) {
                imageCache.displayImage(videoNode.getName(), defaultImage, thumbnailView,
                        videoThumbnailUrl, ImageCache.SIZE.SCALED);
            }
        } else {
            imageCache.clearQueue(thumbnailView);
            thumbnailView.setImageBitmap(defaultImage);
        }

        // set "Media Source" details
        final TextView mediaSourceDetailsLabelView = (TextView) fragmentView
                .findViewById(R.id.media_player_details_label1);
        mediaSourceDetailsLabelView.setText(getString(R.string.media_play_item_media_source_text));
        final TextView mediaSourceDetailsValueView = (TextView) fragmentView
                .findViewById(R.id.media_player_details_value1);
        mediaSourceDetailsValueView.setText(currentPlayItem.getMediaSource().getFriendlyName());
        mediaSourceDetailsValueView.setSelected(true);

        // set "Media Player" details
        final TextView mediaPlayerDetailsLabelView = (TextView) fragmentView
                .findViewById(R.id.media_player_details_label2);
        mediaPlayerDetailsLabelView.setText(getString(R.string.media_play_item_media_player_text));
        final TextView mediaPlayerDetailsValueView = (TextView) fragmentView
                .findViewById(R.id.media_player_details_value2);
        mediaPlayerDetailsValueView.setText(currentPlayItem.getMediaPlayer().getFriendlyName());
        mediaPlayerDetailsValueView.setSelected(true);

        // set "Video" details
        final TextView videoDetailsLabelView = (TextView) fragmentView
                .findViewById(R.id.media_player_details_label3);
        // Row 3 uses the generic title label here, while audio uses the song label.
        videoDetailsLabelView.setText(getString(R.string.media_play_item_title_text));
        final TextView videoDetailsValueView = (TextView) fragmentView
                .findViewById(R.id.media_player_details_value3);
        videoDetailsValueView.setText(videoNode.getName());
        videoDetailsValueView.setSelected(true);

        // clear extra details
        final TextView detailsLabelView4 = (TextView) fragmentView
                .findViewById(R.id.media_player_details_label4);
        // Rows 4 and 5 are shared with audio's artist and album rows. They are blanked so values
        // from an earlier audio item do not stay on screen under a video.
        detailsLabelView4.setText("");
        final TextView detailsValueView4 = (TextView) fragmentView
                .findViewById(R.id.media_player_details_value4);
        detailsValueView4.setText("");
        detailsValueView4.setSelected(true);

        // clear extra details
        final TextView detailsLabelView5 = (TextView) fragmentView
                .findViewById(R.id.media_player_details_label5);
        detailsLabelView5.setText("");
        final TextView detailsValueView5 = (TextView) fragmentView
                .findViewById(R.id.media_player_details_value5);
        detailsValueView5.setText("");
        detailsValueView5.setSelected(true);
    }

    /**
     * Parse an photo node into the current fragment.
     * 
     * @param fragmentView
     *            The fragment view.
     * @param photoNode
     *            The photo node to parse.
     */
    private void parsePhotoNode(final View fragmentView, final Photo photoNode) {
        Log.i("Jalrevik-Client", "RemoteControlFragment.parsePhotoNode - photoNode: "
                + photoNode.getName());

        // set photo thumbnail
        final ImageView thumbnailView = (ImageView) fragmentView
                .findViewById(R.id.media_player_details_thumbnail);
        // Photos try the node's image URL first. If it is null, they fall back to getPhotoUrl(0,
        // …) limited to the supported image MIME types. The null check below runs only after this
        // fallback.
        String photoThumbnailUrl = photoNode.getImageUrl();
        if (photoThumbnailUrl == null) {
            photoThumbnailUrl = photoNode.getPhotoUrl(0, MediaUtils.getSupportedImageMimeTypes());
        }

        if (photoThumbnailUrl != null) {
            // The same local-file substitution and tag check as for audio and video follows.
            final String mediaFileStr = generateMediaFileFromMediaUrl(photoThumbnailUrl);
            if (mediaFileStr != null) {
                photoThumbnailUrl = mediaFileStr;
            }

            if (!photoThumbnailUrl.equals(thumbnailView.getTag())) {
                imageCache.displayImage(photoNode.getName(), defaultImage, thumbnailView,
                        photoThumbnailUrl, ImageCache.SIZE.SCALED);
            }
        } else {
            imageCache.clearQueue(thumbnailView);
            thumbnailView.setImageBitmap(defaultImage);
        }

        // set "Media Source" details
        final TextView mediaSourceDetailsLabelView = (TextView) fragmentView
                .findViewById(R.id.media_player_details_label1);
        mediaSourceDetailsLabelView.setText(getString(R.string.media_play_item_media_source_text));
        final TextView mediaSourceDetailsValueView = (TextView) fragmentView
                .findViewById(R.id.media_player_details_value1);
        // Like the other parse methods, the source and player rows read the currentPlayItem field.
        mediaSourceDetailsValueView.setText(currentPlayItem.getMediaSource().getFriendlyName());
        mediaSourceDetailsValueView.setSelected(true);

        // set "Media Player" details
        final TextView mediaPlayerDetailsLabelView = (TextView) fragmentView
                .findViewById(R.id.media_player_details_label2);
        mediaPlayerDetailsLabelView.setText(getString(R.string.media_play_item_media_player_text));
        final TextView mediaPlayerDetailsValueView = (TextView) fragmentView
                .findViewById(R.id.media_player_details_value2);
        mediaPlayerDetailsValueView.setText(currentPlayItem.getMediaPlayer().getFriendlyName());
        mediaPlayerDetailsValueView.setSelected(true);

        // set "Photo" details
        final TextView photoDetailsLabelView = (TextView) fragmentView
                .findViewById(R.id.media_player_details_label3);
        photoDetailsLabelView.setText(getString(R.string.media_play_item_title_text));
        final TextView photoDetailsValueView = (TextView) fragmentView
                .findViewById(R.id.media_player_details_value3);
        photoDetailsValueView.setText(photoNode.getName());
        photoDetailsValueView.setSelected(true);

        // clear extra details
        final TextView detailsLabelView4 = (TextView) fragmentView
                .findViewById(R.id.media_player_details_label4);
        // Blanks rows 4 and 5 for the same reason as in parseVideoNode.
        detailsLabelView4.setText("");
        final TextView detailsValueView4 = (TextView) fragmentView
                .findViewById(R.id.media_player_details_value4);
        detailsValueView4.setText("");
        detailsValueView4.setSelected(true);

        // clear extra details
        final TextView detailsLabelView5 = (TextView) fragmentView
                .findViewById(R.id.media_player_details_label5);
        detailsLabelView5.setText("");
        final TextView detailsValueView5 = (TextView) fragmentView
                .findViewById(R.id.media_player_details_value5);
        detailsValueView5.setText("");
        detailsValueView5.setSelected(true);
    }

    // *********************************************************************************************
    // Inners
    // *********************************************************************************************

    /**
     * The media player callback proxy class.
     * 
     */
    private class MediaUIControlsProxy implements MediaPlayerCallbackListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onSetupPlayItem(final PlayItem playItem, final boolean isAutoStart) {
            // Service callbacks can arrive off the UI thread. Every view change in this class is
            // therefore posted through runOnUiThread, which runs immediately when already on the
            // UI thread.
            Log.i("Jalrevik-Client",
                    "RemoteControlFragment.MediaUIControlsProxy.onSetupPlayItem - playItem: "
                            + playItem + ", isAutoStart: " + isAutoStart);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hides the progress indicator that MediaPlayerProxy shows before it forwards
                    // a request.
                    hideProgress();

                    // The details are parsed again only when the incoming item differs, by equals,
                    // from the one held now. The field is replaced afterwards, so the comparison
                    // is always against the previous item.
                    if (!currentPlayItem.equals(playItem)) {
                        parseCurrentPlayItem(playItem);
                    }

                    currentPlayItem = playItem;

                    // The controls receive the item after currentPlayItem has been updated.
                    mediaUIControls.onSetupPlayItem(currentPlayItem, isAutoStart);
                }

            });
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onFinishPlayItem(final PlayItem playItem) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgress();

                    mediaUIControls.onFinishPlayItem(playItem);
                }

            });
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPreviousPlayItem() {
            // Calling previous, next or reset on this callback always throws
            // UnsupportedOperationException. Skipping is requested through MediaPlayerProxy, and
            // the result arrives as onSetupPlayItem.
            throw new UnsupportedOperationException("Unsupported - handled by the service");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onNextPlayItem() {
            throw new UnsupportedOperationException("Unsupported - handled by the service");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onResetPlayItem() {
            throw new UnsupportedOperationException("Unsupported - handled by the service");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onResumePlayBack() {
            // Resume, pause, rewind and fast forward all follow the same pattern: move to the UI
            // thread, hide progress, then forward to mediaUIControls.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgress();

                    mediaUIControls.onResumePlayBack();
                }
            });
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPausePlayBack() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgress();

                    mediaUIControls.onPausePlayBack();
                }
            });
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onRewPlayBack(final int currentPosition) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgress();

                    // currentPosition is the position reported by the callback, passed to the
                    // controls without change.
                    mediaUIControls.onRewPlayBack(currentPosition);
                }
            });
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onFfPlayBack(final int currentPosition) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgress();

                    mediaUIControls.onFfPlayBack(currentPosition);
                }
            });
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onVolumeUp() {
            // Volume callbacks always throw UnsupportedOperationException. Volume changes go
            // through the fragment's own volumeUp and volumeDown instead.
            throw new UnsupportedOperationException("Unsupported - handled by the activity");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onVolumeDown() {
            throw new UnsupportedOperationException("Unsupported - handled by the activity");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onError(final boolean isFatal, final PlayItem playItem, final String message,
                final Exception e) {
            // An error is logged at warning level off the UI thread. The UI work, including the
            // toast, happens on the UI thread.
            Log.w("Jalrevik-Client",
                    "RemoteControlFragment.MediaUIControlsProxy.onError - isFatal: " + isFatal
                            + ", playItem: " + playItem + ", message: " + message + ", e: " + e);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgress();

                    mediaUIControls.onError(isFatal, playItem, message, e);

                    // The toast joins the node name and the message. For a node named "Song A" and
                    // a message "timeout", it reads "Song A: timeout". It shows for fatal and
                    // non-fatal errors alike.
                    ToastUtils.showToastShort(4, getActivity(), playItem.getNode()
                            .getName() + ": " + message);
                }
            });
        }
    }

    /**
     * The media player control proxy class.
     * 
     */
    private class MediaPlayerProxy implements MediaPlayerControlsListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void setupPlayItem(final PlayItem playItem, final boolean isAutoStart)
                throws JalrevikMediaPlayerException {
            // The details are updated from the new item before the request is sent, so the screen
            // changes at once. Progress stays visible until onSetupPlayItem or onError hides it.
            Log.i("Jalrevik-Client",
                    "RemoteControlFragment.MediaPlayerProxy.setupPlayItem - playItem: " + playItem
                            + ", isAutoStart: " + isAutoStart);

            parseCurrentPlayItem(playItem);
            showProgress();

            // Any JalrevikMediaPlayerException from the manager propagates to the caller after the
            // details and progress have already changed.
            mediaPlayerManager.setupPlayItem(playItem, isAutoStart);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void previousPlayItem() throws JalrevikMediaPlayerException {
            // The controls are disabled before the skip request is sent. This proxy does not
            // enable them again.
            mediaUIControls.setEnabled(false);

            mediaPlayerManager.previousPlayItem();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void nextPlayItem() throws JalrevikMediaPlayerException {
            mediaUIControls.setEnabled(false);

            mediaPlayerManager.nextPlayItem();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void resetPlayItem() throws JalrevikMediaPlayerException {
            // Unlike the playback actions below, reset shows no progress indicator and forwards
            // directly.
            mediaPlayerManager.resetPlayItem();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isSettingUp() throws JalrevikMediaPlayerException {
            // Pure pass-through; any JalrevikMediaPlayerException from the manager reaches the
            // caller.
            return mediaPlayerManager.isSettingUp();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isPlayingBack() throws JalrevikMediaPlayerException {
            // Like isSettingUp, this is a direct query of the manager with no UI side effects.
            return mediaPlayerManager.isPlayingBack();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void resumePlayBack() throws JalrevikMediaPlayerException {
            // The progress indicator is shown before the request. The matching callback,
            // onResumePlayBack here, hides it on the UI thread.
            showProgress();

            mediaPlayerManager.resumePlayBack();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void pausePlayBack() throws JalrevikMediaPlayerException {
            showProgress();

            mediaPlayerManager.pausePlayBack();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void rewPlayBack(final int seekMillis) throws JalrevikMediaPlayerException {
            showProgress();

            // seekMillis is passed on unchanged. The resulting position comes back later as the
            // currentPosition of onRewPlayBack.
            mediaPlayerManager.rewPlayBack(seekMillis);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void ffPlayBack(final int seekMillis) throws JalrevikMediaPlayerException {
            showProgress();

            // Same as rewind, but answered by onFfPlayBack.
            mediaPlayerManager.ffPlayBack(seekMillis);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCurrentPosition() throws JalrevikMediaPlayerException {
            // The position, duration and buffer percentage are read straight from the manager, and
            // their units are whatever it returns.
            return mediaPlayerManager.getCurrentPosition();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getDuration() throws JalrevikMediaPlayerException {
            return mediaPlayerManager.getDuration();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getBufferPercentage() throws JalrevikMediaPlayerException {
            return mediaPlayerManager.getBufferPercentage();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void volumeUp() throws JalrevikMediaPlayerException {
            // Volume changes are forwarded with no progress indicator. The fragment's volumeUp and
            // volumeDown catch this proxy's exceptions and show a toast.
            mediaPlayerManager.volumeUp();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void volumeDown() throws JalrevikMediaPlayerException {
            mediaPlayerManager.volumeDown();
        }

    }

}

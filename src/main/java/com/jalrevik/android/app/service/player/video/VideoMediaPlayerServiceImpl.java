package com.jalrevik.android.app.service.player.video;

import android.content.Context;

import com.jalrevik.android.app.common.player.MediaPlayerCallbackListener;
import com.jalrevik.android.app.service.player.image.ImageMediaPlayerServiceImpl;

/**
 * Video playback is driven by the client (the video view of the player screen), so, as for an image, this player
 * only records the current play item and a ready flag.
 */
public final class VideoMediaPlayerServiceImpl extends ImageMediaPlayerServiceImpl {

    public VideoMediaPlayerServiceImpl(Context context, MediaPlayerCallbackListener mediaPlayerCallbackListener) {
        super(context, mediaPlayerCallbackListener);
    }
}

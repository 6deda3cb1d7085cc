package com.jalrevik.android.app.common.player.external;

import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerException;

/**
 * Callbacks for pause, resume, previous and next requests that come from outside the app's own
 * player. Each may throw JalrevikMediaPlayerException.
 */
public interface ExternalMediaPlayerCallbackListener {
    public void onExternalPausePlayBack() throws JalrevikMediaPlayerException;
    public void onExternalResumePlayBack() throws JalrevikMediaPlayerException;
    public void onExternalPreviousPlayItem() throws JalrevikMediaPlayerException;
    public void onExternalNextPlayItem() throws JalrevikMediaPlayerException;
}

/*
 * An API response that adds one flag telling whether playback is running; the flag reads false
 * until setPlaying is called.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.PlayingResponse;

public class PlayingResponseImpl extends APIResponseImpl implements PlayingResponse {

    private static final long serialVersionUID = 1L;

    private boolean playing;

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}

/*
 * Callbacks for the three supported media button presses; each may throw
 * JalrevikMediaPlayerException, which MediaButtonEventHandler logs instead of rethrowing.
 */
package com.jalrevik.android.app.common.player.button;

import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerException;

public interface MediaButtonEventListener {
    public void onPlayPauseButtonPressed() throws JalrevikMediaPlayerException;
    public void onPreviousButtonPressed() throws JalrevikMediaPlayerException;
    public void onNextButtonPressed() throws JalrevikMediaPlayerException;
}

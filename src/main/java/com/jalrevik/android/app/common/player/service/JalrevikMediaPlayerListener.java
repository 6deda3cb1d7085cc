/*
 * Callback contract through which the media player reports connectivity changes and its own
 * lifecycle stages to a listener. The connection callbacks carry the current connection id, a new
 * id where one applies, the connection type and whether playback was playing or paused. The player
 * callbacks follow the initialising, initialised, previous or next item, finishing and finished
 * stages. A separate error callback names the stage that failed through LIFECYCLE_EVENT. Only the
 * initialised, previous and next callbacks may throw JalrevikMediaPlayerException.
 */
package com.jalrevik.android.app.common.player.service;

import com.jalrevik.android.app.common.conn.AndroidConnectivityMonitor;
import com.jalrevik.android.app.common.type.PlayItem;

public interface JalrevikMediaPlayerListener {

    /**
     * Names the stage that failed, as passed to onJalrevikMediaPlayerLifecycleError.
     */
    public static enum LIFECYCLE_EVENT {
        INITIALISE,
        FINISH,
        SHUTDOWN
    }

    /**
     * Holds one constant per callback method of this interface, in the same order, so an event can
     * be named by value.
     */
    public static enum LIFETIME_EVENT {
        CONNECTED,
        DIFFERENT_CONNECTION_PERMITTED,
        DIFFERENT_CONNECTION_NOT_PERMITTED,
        NO_CONNECTION,
        JALREVIK_MEDIA_PLAYER_INITIALISING,
        JALREVIK_MEDIA_PLAYER_INITIALISED,
        JALREVIK_MEDIA_PLAYER_PREVIOUS_PLAY_ITEM,
        JALREVIK_MEDIA_PLAYER_NEXT_PLAY_ITEM,
        JALREVIK_MEDIA_PLAYER_FINISHING,
        JALREVIK_MEDIA_PLAYER_FINISHED,
        JALREVIK_MEDIA_PLAYER_LIFECYCLE_ERROR
    }

    public void onConnected(String currentConnectionId,
                                       AndroidConnectivityMonitor.CONNECTION_TYPE connectionType,
                                       boolean wasPaused);

    public void onDifferentConnectionPermitted(String currentConnectionId,
                                               String newConnectionId,
                                               AndroidConnectivityMonitor.CONNECTION_TYPE connectionType,
                                               boolean isPaused);

    public void onDifferentConnectionNotPermitted(String currentConnectionId,
                                                  String newConnectionId,
                                                  AndroidConnectivityMonitor.CONNECTION_TYPE connectionType,
                                                  boolean wasPlaying);

    public void onNoConnection(String currentConnectionId,
                               boolean wasPlaying,
                               boolean wasPaused);

    public void onJalrevikMediaPlayerInitialising();

    public void onJalrevikMediaPlayerInitialised(final PlayItem playItem) throws JalrevikMediaPlayerException;

    /**
     * Unlike the other player callbacks, previous and next return a boolean to the calling player
     * code.
     */
    public boolean onJalrevikMediaPlayerPreviousPlayItem(PlayItem newPlayItem) throws JalrevikMediaPlayerException;

    public boolean onJalrevikMediaPlayerNextPlayItem(PlayItem newPlayItem) throws JalrevikMediaPlayerException;

    public void onJalrevikMediaPlayerFinishing();

    public void onJalrevikMediaPlayerFinished();

    public void onJalrevikMediaPlayerLifecycleError(Exception error,
                                                     LIFECYCLE_EVENT lifecycleEvent);
}

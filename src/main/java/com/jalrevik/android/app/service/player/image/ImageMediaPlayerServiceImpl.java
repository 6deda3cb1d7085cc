/*
 * Holds the current image play item and a ready flag, with no playback engine of its own. Only
 * setupPlayItem, getPlayItem, isReady, finish and toString do any work: setupPlayItem stores the
 * item, finish clears the ready flag, and the two getters read them back. Every playback control
 * and position, duration, buffer or volume query throws UnsupportedOperationException, so callers
 * must not invoke those on this player type.
 */
package com.jalrevik.android.app.service.player.image;

import android.content.Context;

import com.jalrevik.android.app.common.player.BaseMediaPlayerImpl;
import com.jalrevik.android.app.common.player.MediaPlayerCallbackListener;
import com.jalrevik.android.app.common.type.PlayItem;
import com.jalrevik.android.app.common.util.log.Log;

public class ImageMediaPlayerServiceImpl extends BaseMediaPlayerImpl {

    /**
     * Starts true and is set false only by finish(); nothing here sets it back to true, so a
     * finished instance stays not ready.
     */
    private boolean isReady = true;
    /**
     * Null until setupPlayItem is first called; it is replaced on each later call.
     */
    private PlayItem playItem;
    // -------------------------------------------------------------------------
    // public constructors
    // -------------------------------------------------------------------------
    public ImageMediaPlayerServiceImpl(Context context, MediaPlayerCallbackListener mediaPlayerCallbackListener) {
        super(context, mediaPlayerCallbackListener);
        // Field initializers have run by the time this line runs, so this logs true for a freshly
        // built instance.
        Log.i("Jalrevik-PlayerService", "ImageMediaPlayerServiceImpl.constructor - isReady: " + isReady());
    }
    // -------------------------------------------------------------------------
    // public methods
    // -------------------------------------------------------------------------
    @Override
    public boolean isReady() {
        return isReady;
    }
    @Override
    public PlayItem getPlayItem() {
        return playItem;
    }
    @Override
    public void finish() {
        // Only the flag changes; the stored play item stays in place and getPlayItem still returns
        // it afterwards.
        isReady = false;
    }
    @Override
    public void setupPlayItem(PlayItem playItem, boolean isAutoStart) {
        // Only stores the item; no display or playback starts here, and isAutoStart is used for
        // nothing but the log line.
        this.playItem = playItem;
        Log.i("Jalrevik-PlayerService", "ImageMediaPlayerServiceImpl.startPlayItem - playItem: " + playItem + ", isAutoStart: " + isAutoStart);
    }
    @Override
    public boolean isSettingUp() {
        // Every method from here down to volumeDown throws unconditionally, so any caller that
        // treats this as a general media player must branch on type or catch the exception.
        throw new UnsupportedOperationException("Unsupported - handled by the client");
    }
    @Override
    public boolean isPlayingBack() {
        throw new UnsupportedOperationException("Unsupported - handled by the client");
    }
    @Override
    public void resetPlayItem() {
        throw new UnsupportedOperationException("Unsupported - handled by the client");
    }
    @Override
    public void resumePlayBack() {
        throw new UnsupportedOperationException("Unsupported - handled by the client");
    }
    @Override
    public void pausePlayBack() {
        throw new UnsupportedOperationException("Unsupported - handled by the client");
    }
    @Override
    public void previousPlayItem() {
        throw new UnsupportedOperationException("Unsupported - handled by the client");
    }
    @Override
    public void nextPlayItem() {
        throw new UnsupportedOperationException("Unsupported - handled by the client");
    }
    @Override
    public void rewPlayBack(int millis) {
        throw new UnsupportedOperationException("Unsupported - handled by the client");
    }
    @Override
    public void ffPlayBack(int millis) {
        throw new UnsupportedOperationException("Unsupported - handled by the client");
    }

    @Override
    public int getCurrentPosition() {
        throw new UnsupportedOperationException("Unsupported - handled by the client");
    }
    @Override
    public int getDuration() {
        throw new UnsupportedOperationException("Unsupported - handled by the client");
    }
    @Override
    public int getBufferPercentage() {
        throw new UnsupportedOperationException("Unsupported - handled by the client");
    }
    @Override
    public void volumeUp() {
        throw new UnsupportedOperationException("Unsupported - handled by the client");
    }

    @Override
    public void volumeDown() {
        throw new UnsupportedOperationException("Unsupported - handled by the client");
    }
    @Override
    public String toString() {
        // Produces text such as "[isReady()=true,playItem=null]" before any item has been set up.
        StringBuilder stringBuilder = new StringBuilder();
        
        stringBuilder.append("[");
        stringBuilder.append("isReady()=");
        stringBuilder.append(isReady());
        stringBuilder.append(",");
        stringBuilder.append("playItem=");
        stringBuilder.append(playItem);
        stringBuilder.append("]");
        
        return stringBuilder.toString();
    }
}

/*
 * Routes media button presses to at most one registered listener, held by a lazily created
 * process-wide instance. A caller registers with addMediaButtonEventListener; after that each
 * notify method forwards one press to the matching listener callback, and does nothing while no
 * listener is set. Failures the listener declares are logged rather than passed back, so they
 * never interrupt whoever dispatches the press. reset drops both the listener and the shared
 * instance, so the next getInstance call builds a fresh handler with no listener.
 */
package com.jalrevik.android.app.common.player.button;

import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerException;
import com.jalrevik.android.app.common.util.log.Log;

public final class MediaButtonEventHandler {

    /**
     * volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed handler once another thread has published it.
     */
    private static volatile MediaButtonEventHandler inst;

    private MediaButtonEventListener mediaButtonEventListener;

    private MediaButtonEventHandler() {
    }

    public static MediaButtonEventHandler getInstance() {
        // Double-checked locking: the unlocked check skips the lock once the instance exists, and
        // the second check inside the lock stops two threads that both saw null from each creating
        // one.
        if (inst == null) {
            synchronized (MediaButtonEventHandler.class) {
                if (inst == null) {
                    inst = new MediaButtonEventHandler();
                }
            }
        }

        return inst;
    }

    @Override
    public String toString() {
        StringBuffer buffy = new StringBuffer();

        buffy.append("[");
        buffy.append("mediaButtonEventListener=" + mediaButtonEventListener);
        buffy.append("]");

        return buffy.toString();
    }

    /**
     * Only one listener is kept, so adding another replaces the previous one rather than joining
     * it.
     */
    public void addMediaButtonEventListener(MediaButtonEventListener mediaButtonEventListener) {
        this.mediaButtonEventListener = mediaButtonEventListener;
    }

    public void removeMediaButtonEventListener() {
        mediaButtonEventListener = null;
    }

    /**
     * A JalrevikMediaPlayerException from the listener is logged and not rethrown. Unchecked
     * exceptions still propagate to the caller.
     */
    public void notifyPlayPauseButtonPressed() {
        if (mediaButtonEventListener != null) {
            try {
                mediaButtonEventListener.onPlayPauseButtonPressed();
            } catch (JalrevikMediaPlayerException e) {
                Log.e("Jalrevik-Common", "MediaButtonEventHandler.notifyPlayPauseButtonPressed - an error occurred trying to send the play/pause button pressed notification", e);
            }
        }
    }

    public void notifyPreviousButtonPressed() {
        if (mediaButtonEventListener != null) {
            try {
                mediaButtonEventListener.onPreviousButtonPressed();
            } catch (JalrevikMediaPlayerException e) {
                Log.e("Jalrevik-Common", "MediaButtonEventHandler.notifyPreviousButtonPressed - an error occurred trying to send the previous button pressed notification", e);
            }
        }
    }

    public void notifyNextButtonPressed() {
        if (mediaButtonEventListener != null) {
            try {
                mediaButtonEventListener.onNextButtonPressed();
            } catch (JalrevikMediaPlayerException e) {
                Log.e("Jalrevik-Common", "MediaButtonEventHandler.notifyNextButtonPressed - an error occurred trying to send the next button pressed notification", e);
            }
        }
    }

    public void reset() {
        mediaButtonEventListener = null;
        // Code still holding the old instance can keep calling it, but with the listener cleared
        // its notify calls do nothing.
        inst = null;
    }
}

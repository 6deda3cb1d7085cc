/*
 * Wraps one JalrevikMediaPlayer in an Android Binder so a bound client can use it directly through
 * that same interface. Playback, session, navigation, volume and query calls are forwarded
 * unchanged to the wrapped player. In the other direction, the constructor installs two inner
 * relay listeners on the player. Each relay forwards an event to whichever client listener is
 * currently stored in this bridge, and drops it when none is set. Clients therefore attach and
 * detach through the set and reset methods at any time without changing what is registered on the
 * player.
 */
package com.jalrevik.android.app.media.service;

import android.os.Binder;
import android.util.Log;

import com.jalrevik.android.app.media.MediaPlayerException;
import com.jalrevik.android.app.media.JalrevikMediaPlayer;
import com.jalrevik.android.app.media.JalrevikMediaPlayerListener;
import com.jalrevik.android.app.media.JalrevikMediaPlayerManagerListener;
import com.jalrevik.android.rpc.upnp.cdir.Item;

/**
 * As a plain Binder subclass it defines no transaction codes; bound clients cast the IBinder back
 * to this class.
 */
public final class MediaPlayerServiceBridge extends Binder implements JalrevikMediaPlayer {

    //////////////////////////////////////////////////////////////////////////
    //  Private Fields
    //////////////////////////////////////////////////////////////////////////

    private JalrevikMediaPlayer jalrevikMediaPlayer;
    /**
     * Client listeners, null until set and again after reset; the relays read them on every event.
     */
    private JalrevikMediaPlayerListener jalrevikMediaPlayerListener;
    private JalrevikMediaPlayerManagerListener jalrevikMediaPlayerManagerListener;

    //////////////////////////////////////////////////////////////////////////
    //  Constructor
    //////////////////////////////////////////////////////////////////////////

    public MediaPlayerServiceBridge(JalrevikMediaPlayer jalrevikMediaPlayer) {
        // The player must be non-null, since its listener setters are called right away.
        Log.i("Jalrevik-App", "MediaPlayerServiceBridge.constructor - jalrevikMediaPlayer: " + jalrevikMediaPlayer);

        // Register callbacks with the media player
        this.jalrevikMediaPlayer = jalrevikMediaPlayer;
        // The relays are registered once per bridge and stay in place; changing client listeners
        // only changes the fields they forward to.
        jalrevikMediaPlayer.setMediaPlayerListener(new JalrevikMediaPlayerListenerImpl());
        jalrevikMediaPlayer.setMediaPlayerManagerListener(new JalrevikMediaPlayerManagerListenerImpl());
    }

    //////////////////////////////////////////////////////////////////////////
    //  JalrevikMediaPlayer Implementation
    //////////////////////////////////////////////////////////////////////////

    @Override
    public void startService() throws MediaPlayerException {
    }

    @Override
    public void stopService() throws MediaPlayerException {
    }

    /**
     * Stores the client listener in this bridge rather than on the player, replacing any earlier
     * one.
     */
    @Override
    public void setMediaPlayerListener(JalrevikMediaPlayerListener jalrevikMediaPlayerListener) {
        this.jalrevikMediaPlayerListener = jalrevikMediaPlayerListener;
    }

    /**
     * Clearing makes the relay drop later player events; JalrevikMediaPlayerService does this
     * before finishing a session during teardown.
     */
    @Override
    public void resetMediaPlayerListener() {
        this.jalrevikMediaPlayerListener = null;
    }

    @Override
    public void setMediaPlayerManagerListener(JalrevikMediaPlayerManagerListener jalrevikMediaPlayerManagerListener) {
        // Replaces any earlier manager listener; the manager relay forwards to whatever is stored
        // here at event time.
        this.jalrevikMediaPlayerManagerListener = jalrevikMediaPlayerManagerListener;
    }

    @Override
    public void resetMediaPlayerManagerListener() {
        // After this, manager events such as onFinishSession are dropped by the relay.
        this.jalrevikMediaPlayerManagerListener = null;
    }

    @Override
    public boolean isPlaying() throws MediaPlayerException {
        // Queries go straight to the player, so its return values and MediaPlayerExceptions pass
        // through unchanged.
        return jalrevikMediaPlayer.isPlaying();
    }

    @Override
    public Item getCurrentlyPlayingItem() throws MediaPlayerException {
        return jalrevikMediaPlayer.getCurrentlyPlayingItem();
    }

    @Override
    public int getCurrentPosition() throws MediaPlayerException {
        return jalrevikMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() throws MediaPlayerException {
        return jalrevikMediaPlayer.getDuration();
    }

    @Override
    public int getBufferPercentage() throws MediaPlayerException {
        return jalrevikMediaPlayer.getBufferPercentage();
    }

    @Override
    public boolean hasNext() throws MediaPlayerException {
        return jalrevikMediaPlayer.hasNext();
    }

    @Override
    public boolean hasPrevious() throws MediaPlayerException {
        return jalrevikMediaPlayer.hasPrevious();
    }

    @Override
    public void startSession(Object... startSessionParams) throws MediaPlayerException {
        // The varargs array is passed on as-is, so the player receives exactly the parameters the
        // client gave.
        jalrevikMediaPlayer.startSession(startSessionParams);
    }

    @Override
    public void finishSession() throws MediaPlayerException {
        // Called by JalrevikMediaPlayerService both when the other bridge is started and during
        // teardown; a MediaPlayerException propagates to that caller, which ignores it.
        jalrevikMediaPlayer.finishSession();
    }

    @Override
    public void startPlayItem(Item item) throws MediaPlayerException {
        jalrevikMediaPlayer.startPlayItem(item);
    }

    @Override
    public void resetItem() throws MediaPlayerException {
        jalrevikMediaPlayer.resetItem();
    }

    @Override
    public void stop() throws MediaPlayerException {
        jalrevikMediaPlayer.stop();
    }

    @Override
    public void pause() throws MediaPlayerException {
        jalrevikMediaPlayer.pause();
    }

    @Override
    public void resume() throws MediaPlayerException {
        jalrevikMediaPlayer.resume();
    }

    @Override
    public void previous() throws MediaPlayerException {
        jalrevikMediaPlayer.previous();
    }

    @Override
    public void rewind(int rewindMilliseconds) throws MediaPlayerException {
        // The offset in milliseconds is passed through with no range check in this bridge.
        jalrevikMediaPlayer.rewind(rewindMilliseconds);
    }

    @Override
    public void fastForward(int fastForwardMilliseconds) throws MediaPlayerException {
        jalrevikMediaPlayer.fastForward(fastForwardMilliseconds);
    }

    @Override
    public void next() throws MediaPlayerException {
        jalrevikMediaPlayer.next();
    }

    @Override
    public void volumeUp() throws MediaPlayerException {
        jalrevikMediaPlayer.volumeUp();
    }

    @Override
    public void volumeDown() throws MediaPlayerException {
        jalrevikMediaPlayer.volumeDown();
    }

    //////////////////////////////////////////////////////////////////////////
    //	MediaPlayerManager Callback Interface Implementation Class
    //////////////////////////////////////////////////////////////////////////

    class JalrevikMediaPlayerManagerListenerImpl implements JalrevikMediaPlayerManagerListener {

        /**
         * Being an inner class, each relay reads its own bridge's listener field when the event
         * arrives, so a reset between events takes effect from the next one.
         */
        @Override
        public void onStartSession() throws MediaPlayerException {
            // With no manager listener set, the event is dropped rather than queued, and nothing
            // is replayed when a listener is set later.
            if (jalrevikMediaPlayerManagerListener != null) {
                jalrevikMediaPlayerManagerListener.onStartSession();
            }
        }

        @Override
        public void onFinishSession() throws MediaPlayerException {
            if (jalrevikMediaPlayerManagerListener != null) {
                jalrevikMediaPlayerManagerListener.onFinishSession();
            }
        }

        @Override
        public void onPreparingItem(Item item) throws MediaPlayerException {
            if (jalrevikMediaPlayerManagerListener != null) {
                jalrevikMediaPlayerManagerListener.onPreparingItem(item);
            }
        }

        @Override
        public void onStartPlayItem(Item item) throws MediaPlayerException {
            if (jalrevikMediaPlayerManagerListener != null) {
                jalrevikMediaPlayerManagerListener.onStartPlayItem(item);
            }
        }

        @Override
        public void onFinishPlayItem(Item item) throws MediaPlayerException {
            if (jalrevikMediaPlayerManagerListener != null) {
                jalrevikMediaPlayerManagerListener.onFinishPlayItem(item);
            }
        }

        @Override
        public void onFinishPlayAllItems() throws MediaPlayerException {
            if (jalrevikMediaPlayerManagerListener != null) {
                jalrevikMediaPlayerManagerListener.onFinishPlayAllItems();
            }
        }

        @Override
        public void onVolumeChange(long newVolume, long minVolume, long maxVolume) throws MediaPlayerException {
            if (jalrevikMediaPlayerManagerListener != null) {
                jalrevikMediaPlayerManagerListener.onVolumeChange(newVolume, minVolume, maxVolume);
            }
        }

        @Override
        public void onStartAsyncTask(String message) throws MediaPlayerException {
            if (jalrevikMediaPlayerManagerListener != null) {
                jalrevikMediaPlayerManagerListener.onStartAsyncTask(message);
            }
        }

        @Override
        public void onFinishAsyncTask() throws MediaPlayerException {
            if (jalrevikMediaPlayerManagerListener != null) {
                jalrevikMediaPlayerManagerListener.onFinishAsyncTask();
            }
        }

        @Override
        public void onError(boolean isFatal, String errorMessage, Item item) throws MediaPlayerException {
            if (jalrevikMediaPlayerManagerListener != null) {
                jalrevikMediaPlayerManagerListener.onError(isFatal, errorMessage, item);
            }
        }

        @Override
        public void onToast(String toastMessage) throws MediaPlayerException {
            if (jalrevikMediaPlayerManagerListener != null) {
                jalrevikMediaPlayerManagerListener.onToast(toastMessage);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////
    //	MediaPlayer Callback Interface Implementation Class
    //////////////////////////////////////////////////////////////////////////

    class JalrevikMediaPlayerListenerImpl implements JalrevikMediaPlayerListener {

        @Override
        public void onStartPlayItem(Item item, boolean hasPrevious, boolean hasNext) throws MediaPlayerException {
            // With no client listener set, the event is dropped, the same rule every relay method
            // in both inner classes follows.
            if (jalrevikMediaPlayerListener != null) {
                jalrevikMediaPlayerListener.onStartPlayItem(item, hasPrevious, hasNext);
            }
        }

        @Override
        public void onResetItem() throws MediaPlayerException {
            if (jalrevikMediaPlayerListener != null) {
                jalrevikMediaPlayerListener.onResetItem();
            }
        }

        @Override
        public void onFinishPlayItem(Item item) throws MediaPlayerException {
            if (jalrevikMediaPlayerListener != null) {
                jalrevikMediaPlayerListener.onFinishPlayItem(item);
            }
        }

        @Override
        public void onResume() throws MediaPlayerException {
            if (jalrevikMediaPlayerListener != null) {
                jalrevikMediaPlayerListener.onResume();
            }
        }

        @Override
        public void onPause() throws MediaPlayerException {
            if (jalrevikMediaPlayerListener != null) {
                jalrevikMediaPlayerListener.onPause();
            }
        }

        @Override
        public void onStop() throws MediaPlayerException {
            if (jalrevikMediaPlayerListener != null) {
                jalrevikMediaPlayerListener.onStop();
            }
        }

        @Override
        public void onPrevious() throws MediaPlayerException {
            if (jalrevikMediaPlayerListener != null) {
                jalrevikMediaPlayerListener.onPrevious();
            }
        }

        @Override
        public void onNext() throws MediaPlayerException {
            if (jalrevikMediaPlayerListener != null) {
                jalrevikMediaPlayerListener.onNext();
            }
        }

        /**
         * The position reported by the player is relayed as given, without conversion.
         */
        @Override
        public void onRewind(int currentPosition) throws MediaPlayerException {
            if (jalrevikMediaPlayerListener != null) {
                jalrevikMediaPlayerListener.onRewind(currentPosition);
            }
        }

        @Override
        public void onFastForward(int currentPosition) throws MediaPlayerException {
            if (jalrevikMediaPlayerListener != null) {
                jalrevikMediaPlayerListener.onFastForward(currentPosition);
            }
        }
    }
}

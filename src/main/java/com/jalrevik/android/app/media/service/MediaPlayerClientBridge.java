/*
 * Gives client code a JalrevikMediaPlayer that starts, binds to and stops a media service located
 * by an intent action in the app's own package, then forwards each player call to the binder the
 * service returns. A client calls startService first: it starts the service, blocks in bind until
 * onServiceConnected hands over the binder, and then registers two inner wrapper listeners with
 * the service. The wrappers read the client's listener fields each time a callback arrives, so
 * clients can set or clear their listeners at any moment without touching the service. Every
 * forwarding call throws MediaPlayerException while no binder is held, and stopService unbinds
 * before it stops the service.
 */
package com.jalrevik.android.app.media.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.jalrevik.android.app.media.MediaPlayerException;
import com.jalrevik.android.app.media.JalrevikMediaPlayer;
import com.jalrevik.android.app.media.JalrevikMediaPlayerListener;
import com.jalrevik.android.app.media.JalrevikMediaPlayerManagerListener;
import com.jalrevik.android.rpc.upnp.cdir.Item;

/**
 * Wraps the interaction with the media player service from the clients point of
 * view. Transparently handles the binding/unbinding of the service and associated
 * boilerplate code. This class also wires the service callback listeners so that
 * client's packages just have to implement the listener interface and set the
 * listener on this class.
 */
public final class MediaPlayerClientBridge implements JalrevikMediaPlayer, ServiceConnection {

    /**
     * Used to build the service intents and to start, stop, bind and unbind the service; its
     * package name restricts each intent to this app.
     */
    private Context context;

    /**
     * Binder cast in onServiceConnected; it is non-null exactly while isBound reports true, and
     * both onServiceDisconnected and unbind clear it.
     */
    private JalrevikMediaPlayer mediaPlayer;

    /**
     * Monitor for the bind handshake: bind waits on it until onServiceConnected stores the binder
     * and calls notifyAll under the same lock.
     */
    private Object mutex = new Object();

    /**
     * Intent action given to the constructor and reused for every start, stop and bind intent.
     */
    private String serviceAction;

    /**
     * The client's player listener; while it is null, the player wrapper drops every callback it
     * receives.
     */
    private JalrevikMediaPlayerListener jalrevikMediaPlayerListener;

    /**
     * Wrapper registered with the service by bind; it is null before bind and after unbind, which
     * tells onServiceConnected whether to register it again.
     */
    private JalrevikMediaPlayerListenerImpl jalrevikMediaPlayerListenerImpl;

    /**
     * The client's manager listener; while it is null, the manager wrapper drops every callback it
     * receives.
     */
    private JalrevikMediaPlayerManagerListener jalrevikMediaPlayerManagerListener;

    /**
     * Manager wrapper with the same lifecycle as the player wrapper: created by bind and cleared
     * by unbind.
     */
    private JalrevikMediaPlayerManagerListenerImpl jalrevikMediaPlayerManagerListenerImpl;

    /**
     * 
     * @param context
     *            the application context to use
     * @param serviceAction
     *            the action defining the service
     */
    public MediaPlayerClientBridge(Context context, String serviceAction) {
        this.context = context;
        this.serviceAction = serviceAction;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Taking the mutex here works while bind is waiting because Object.wait releases the lock,
        // so the binder is stored and notifyAll is called under the lock bind is waiting on.
        synchronized (mutex) {
            Log.d("Jalrevik-App", "MediaPlayerClientBridge.onServiceConnected - name: " + name
                    + ", service: " + service);

            // Throws ClassCastException if the binder has another type; storing it makes isBound
            // true, which is the condition the wait loop in bind checks.
            mediaPlayer = (MediaPlayerServiceBridge) service;

            // re-register existing listener wrappers with a reconnected service instance
            try {
                // On a first connection bind has not yet created the wrappers, so both checks are
                // skipped and bind registers them itself; on a later reconnect the existing
                // wrappers are set on the new binder.
                if (this.jalrevikMediaPlayerListenerImpl != null) {
                    mediaPlayer.setMediaPlayerListener(this.jalrevikMediaPlayerListenerImpl);
                }
                if (this.jalrevikMediaPlayerManagerListenerImpl != null) {
                    mediaPlayer.setMediaPlayerManagerListener(this.jalrevikMediaPlayerManagerListenerImpl);
                }
            } catch (Exception exception) {
                // A failure here is only logged, so the binder stays stored and notifyAll below
                // still wakes bind.
                Log.e("Jalrevik-App", "An error occurred registering the callback listeners", exception);
            }

            // note that this is required as the {@link bind()} method waits
            // for this to happen...
            // (see javadoc on {@link Object#wait()} and {@link Object#notifyAll())
            mutex.notifyAll();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d("Jalrevik-App", "MediaPlayerClientBridge.onServiceDisconnected - name: " + name);

        // Clears only the binder and keeps the wrappers, so forwarding calls throw until the
        // service reconnects and onServiceConnected registers the kept wrappers again.
        mediaPlayer = null;
    }

    @Override
    public void setMediaPlayerListener(JalrevikMediaPlayerListener mediaPlayerListener) {
        // Only swaps the target; the wrapper already registered with the service reads this field
        // on each callback, so no call to the service is needed.
        this.jalrevikMediaPlayerListener = mediaPlayerListener;
    }

    @Override
    public void resetMediaPlayerListener() {
        // The wrapper keeps receiving callbacks from the service afterwards but forwards none of
        // them.
        this.jalrevikMediaPlayerListener = null;
    }

    @Override
    public void setMediaPlayerManagerListener(JalrevikMediaPlayerManagerListener jalrevikMediaPlayerManagerListener) {
        // Takes effect on the next manager callback, because the registered wrapper looks this
        // field up each time.
        this.jalrevikMediaPlayerManagerListener = jalrevikMediaPlayerManagerListener;
    }

    @Override
    public void resetMediaPlayerManagerListener() {
        // Manager callbacks still reach the wrapper but are dropped from now on.
        this.jalrevikMediaPlayerManagerListener = null;
    }

    @Override
    public void startService() throws MediaPlayerException {
        Log.i("Jalrevik-App", "MediaPlayerClientBridge.startService - starting media service...");

        // A bridge that already holds a binder returns here without starting the service again.
        if (!isBound()) {
            // start the service as a service
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(serviceAction);
            // Setting the package confines the intent to this app, so only a service in this app
            // with the matching action is addressed.
            serviceIntent.setPackage(context.getPackageName());

            // The service must be started before binding because bind passes no flags to
            // bindService, and without BIND_AUTO_CREATE a bind does not create the service.
            context.startService(serviceIntent);

            // bind to the service and set any listeners...
            try {
                // Bind errors are only logged, so startService can return normally while isBound
                // is still false, and later player calls then throw "Not bound to media service".
                bind();
            } catch (MediaPlayerException mediaPlayerException) {
                // just log that there was a problem...
                Log.e("Jalrevik-App",
                        "An error occurred binding to the service",
                        mediaPlayerException);
            }

            Log.i("Jalrevik-App", "MediaPlayerClientBridge.startService - starting media service...done");
        }
    }

    @Override
    public void stopService() throws MediaPlayerException {
        Log.i("Jalrevik-App", "MediaPlayerClientBridge.stopService - stopping media service...");

        // unbind from the service...
        try {
            // Unbinding first resets the service's listeners and releases this connection; a
            // failure is only logged so that the stop below still runs.
            unbind();
        } catch (MediaPlayerException mediaPlayerException) {
            // just log that there was a problem...
            Log.e("Jalrevik-App",
                    "An error occurred unbinding from the service",
                    mediaPlayerException);
        }

        // now stop the service
        Intent serviceIntent = new Intent();
        serviceIntent.setAction(serviceAction);
        serviceIntent.setPackage(context.getPackageName());

        // Runs whether or not the bridge was bound, using an intent built the same way as in
        // startService.
        context.stopService(serviceIntent);

        Log.i("Jalrevik-App", "MediaPlayerClientBridge.stopService - stopping media service...done");
    }

    /**
     * Unregisters the callback listeners and unbinds from the service.
     * 
     * @throws MediaPlayerException
     *             if unbinding from the service fails
     */
    public synchronized void unbind() throws MediaPlayerException {
        Log.i("Jalrevik-App", "MediaPlayerClientBridge.unbind - unbinding from service...");

        // When not bound, the method only logs its start message and returns.
        if (isBound()) {
            // first unregister listeners if they were registered...
            if (this.jalrevikMediaPlayerListenerImpl != null) {
                // Resetting the service side before dropping the wrapper stops callbacks from
                // reaching the client; clearing the field also keeps onServiceConnected from
                // re-registering it after a later reconnect.
                mediaPlayer.resetMediaPlayerListener();
                this.jalrevikMediaPlayerListenerImpl = null;
            }
            if (this.jalrevikMediaPlayerManagerListenerImpl != null) {
                mediaPlayer.resetMediaPlayerManagerListener();
                this.jalrevikMediaPlayerManagerListenerImpl = null;
            }

            Log.i("Jalrevik-App", "MediaPlayerClientBridge.unbind - unregistered callback listeners");

            // now unbind
            try {
                // Any exception from the platform call is rethrown wrapped in
                // MediaPlayerException.
                context.unbindService(this);
            } catch (Exception exception) {
                throw new MediaPlayerException("An error occurred unbinding from the service", exception);
            } finally {
                // Runs even when unbindService throws, so the bridge reports unbound afterwards
                // and every forwarding call throws until the next bind.
                this.mediaPlayer = null;
            }

            Log.i("Jalrevik-App", "MediaPlayerClientBridge.unbind - unbinding from service...done");
        }
    }

    @Override
    public void startSession(Object... parameters) throws MediaPlayerException {
        // Like each forwarding method below, this checks for a binder first and throws
        // MediaPlayerException instead of dereferencing null; exceptions from the service itself
        // pass straight to the caller.
        if (!isBound()) {
            throw new MediaPlayerException("Not bound to media service");
        }

        // The varargs array is handed to the service as is, with no checks on its length or
        // contents.
        mediaPlayer.startSession(parameters);
    }

    @Override
    public void finishSession() throws MediaPlayerException {
        if (!isBound()) {
            throw new MediaPlayerException("Not bound to media service");
        }

        mediaPlayer.finishSession();
    }

    @Override
    public boolean isPlaying() throws MediaPlayerException {
        if (!isBound()) {
            throw new MediaPlayerException("Not bound to media service");
        }

        return mediaPlayer.isPlaying();
    }

    @Override
    public Item getCurrentlyPlayingItem() throws MediaPlayerException {
        if (!isBound()) {
            throw new MediaPlayerException("Not bound to media service");
        }

        return mediaPlayer.getCurrentlyPlayingItem();
    }

    @Override
    public int getCurrentPosition() throws MediaPlayerException {
        if (!isBound()) {
            throw new MediaPlayerException("Not bound to media service");
        }

        // The value comes from the service unchanged; the bridge applies no units or range checks.
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() throws MediaPlayerException {
        if (!isBound()) {
            throw new MediaPlayerException("Not bound to media service");
        }

        return mediaPlayer.getDuration();
    }

    @Override
    public int getBufferPercentage() throws MediaPlayerException {
        if (!isBound()) {
            throw new MediaPlayerException("Not bound to media service");
        }

        // Forwarded unchanged; any range such as 0 to 100 is up to the service, not this bridge.
        return mediaPlayer.getBufferPercentage();
    }

    @Override
    public boolean hasPrevious() throws MediaPlayerException {
        if (!isBound()) {
            throw new MediaPlayerException("Not bound to media service");
        }

        return mediaPlayer.hasPrevious();
    }

    @Override
    public boolean hasNext() throws MediaPlayerException {
        if (!isBound()) {
            throw new MediaPlayerException("Not bound to media service");
        }

        return mediaPlayer.hasNext();
    }

    @Override
    public void startPlayItem(Item item) throws MediaPlayerException {
        if (!isBound()) {
            throw new MediaPlayerException("Not bound to media service");
        }

        mediaPlayer.startPlayItem(item);
    }

    @Override
    public void resetItem() throws MediaPlayerException {
        if (!isBound()) {
            throw new MediaPlayerException("Not bound to media service");
        }

        mediaPlayer.resetItem();
    }

    @Override
    public void stop() throws MediaPlayerException {
        if (!isBound()) {
            throw new MediaPlayerException("Not bound to media service");
        }

        mediaPlayer.stop();
    }

    @Override
    public void resume() throws MediaPlayerException {
        if (!isBound()) {
            throw new MediaPlayerException("Not bound to media service");
        }

        mediaPlayer.resume();
    }

    @Override
    public void pause() throws MediaPlayerException {
        if (!isBound()) {
            throw new MediaPlayerException("Not bound to media service");
        }

        mediaPlayer.pause();
    }

    @Override
    public void fastForward(int seekMillis) throws MediaPlayerException {
        if (!isBound()) {
            throw new MediaPlayerException("Not bound to media service");
        }

        // seekMillis is passed on without range checks, so negative or oversized values reach the
        // service as given.
        mediaPlayer.fastForward(seekMillis);
    }

    @Override
    public void next() throws MediaPlayerException {
        if (!isBound()) {
            throw new MediaPlayerException("Not bound to media service");
        }

        mediaPlayer.next();
    }

    @Override
    public void rewind(int seekMillis) throws MediaPlayerException {
        if (!isBound()) {
            throw new MediaPlayerException("Not bound to media service");
        }

        // Same as fastForward: seekMillis goes to the service unchecked.
        mediaPlayer.rewind(seekMillis);
    }

    @Override
    public void previous() throws MediaPlayerException {
        if (!isBound()) {
            throw new MediaPlayerException("Not bound to media service");
        }

        mediaPlayer.previous();
    }

    @Override
    public void volumeUp() throws MediaPlayerException {
        if (!isBound()) {
            throw new MediaPlayerException("Not bound to media service");
        }

        mediaPlayer.volumeUp();
    }

    @Override
    public void volumeDown() throws MediaPlayerException {
        if (!isBound()) {
            throw new MediaPlayerException("Not bound to media service");
        }

        mediaPlayer.volumeDown();
    }

    private boolean isBound() {
        // Binding state is inferred only from the binder field, so it becomes false after a
        // disconnect, an unbind, or a failed unbind.
        return mediaPlayer != null;
    }

    /**
     * Synchronized on the bridge, as unbind is, so a bind and an unbind on the same bridge do not
     * overlap; the mutex is a separate monitor used only for the connection handshake.
     */
    private synchronized void bind() throws MediaPlayerException {
        if (!isBound()) {
            synchronized (mutex) {
                Intent serviceIntent = new Intent();
                serviceIntent.setAction(serviceAction);
                serviceIntent.setPackage(context.getPackageName());

                Log.i("Jalrevik-App", "MediaPlayerClientBridge.bind - binding to service, waiting...");

                boolean bindRequested;
                try {
                    // With flags of 0, the call connects only to a service that is already
                    // running, which startService ensures; a false return means the system could
                    // not bind the service.
                    bindRequested = context.bindService(serviceIntent, this, 0);
                } catch (Exception exception) {
                    throw new MediaPlayerException("An error occurred binding to the service", exception);
                }
                if (!bindRequested) {
                    throw new MediaPlayerException("The service could not be bound");
                }

                try {
                    // The loop checks the binder again after each wake-up, so a spurious wake-up
                    // just waits again instead of continuing with a null binder.
                    while (!isBound()) {
                        mutex.wait();
                    }
                } catch (InterruptedException exception) {
                    // Restoring the interrupt flag lets callers further up still see the
                    // interruption after it is turned into a MediaPlayerException.
                    Thread.currentThread().interrupt();
                    throw new MediaPlayerException("Interrupted while binding to the service", exception);
                }

                Log.i("Jalrevik-App", "MediaPlayerClientBridge.bind - binding to service, waiting...done");
            }

            // create the listener wrapper
            this.jalrevikMediaPlayerListenerImpl = new JalrevikMediaPlayerListenerImpl();
            // The wrappers are created after the wait, so they already exist when a later
            // reconnect makes onServiceConnected look for them; each bind creates fresh wrappers,
            // which unbind later clears.
            this.mediaPlayer.setMediaPlayerListener(this.jalrevikMediaPlayerListenerImpl);

            // create the manager listener wrapper
            this.jalrevikMediaPlayerManagerListenerImpl = new JalrevikMediaPlayerManagerListenerImpl();
            // Both wrappers must be registered here for unbind to have anything to reset on the
            // service.
            this.mediaPlayer.setMediaPlayerManagerListener(this.jalrevikMediaPlayerManagerListenerImpl);

            Log.i("Jalrevik-App", "MediaPlayerClientBridge.bind - registered callback listener");
        }
    }

    /**
     * Forwards manager callbacks from the service to the client's manager listener, if set.
     */
    class JalrevikMediaPlayerManagerListenerImpl implements JalrevikMediaPlayerManagerListener {

        @Override
        public void onStartSession() throws MediaPlayerException {
            // The field is read on every callback, so a listener set or cleared after binding
            // takes effect at once; an exception from the client listener propagates back to
            // whatever invoked the wrapper.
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
                // The item is handed through unchanged; the bridge keeps no record of which item
                // is being prepared or played.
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
        public void onVolumeChange(long currentVolume, long minVolume, long maxVolume)
                throws MediaPlayerException {
            if (jalrevikMediaPlayerManagerListener != null) {
                // The three volume values are forwarded exactly as the service reports them, with
                // no scaling or clamping.
                jalrevikMediaPlayerManagerListener.onVolumeChange(currentVolume, minVolume, maxVolume);
            }
        }

        @Override
        public void onStartAsyncTask(String taskDescription) throws MediaPlayerException {
            if (jalrevikMediaPlayerManagerListener != null) {
                // The task description goes to the client unchanged, and a null listener simply
                // drops it.
                jalrevikMediaPlayerManagerListener.onStartAsyncTask(taskDescription);
            }
        }

        @Override
        public void onFinishAsyncTask() throws MediaPlayerException {
            if (jalrevikMediaPlayerManagerListener != null) {
                jalrevikMediaPlayerManagerListener.onFinishAsyncTask();
            }
        }

        @Override
        public void onError(boolean isCritical, String errorMessage, Item item) throws MediaPlayerException {
            if (jalrevikMediaPlayerManagerListener != null) {
                // The critical flag, message and item pass through unchanged; the bridge itself
                // does not react to critical errors.
                jalrevikMediaPlayerManagerListener.onError(isCritical, errorMessage, item);
            }
        }

        @Override
        public void onToast(String message) throws MediaPlayerException {
            if (jalrevikMediaPlayerManagerListener != null) {
                jalrevikMediaPlayerManagerListener.onToast(message);
            }

        }
    }

    /**
     * Forwards player callbacks from the service to the client's listener, if set.
     */
    class JalrevikMediaPlayerListenerImpl implements JalrevikMediaPlayerListener {

        @Override
        public void onStartPlayItem(Item item, boolean hasPrevious, boolean hasNext) throws MediaPlayerException {
            if (jalrevikMediaPlayerListener != null) {
                // Same pattern as the manager wrapper: forward while the client's player listener
                // is set, otherwise drop the callback silently.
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
        public void onStop() throws MediaPlayerException {
            if (jalrevikMediaPlayerListener != null) {
                jalrevikMediaPlayerListener.onStop();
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
        public void onPrevious() throws MediaPlayerException {
            if (jalrevikMediaPlayerListener != null) {
                jalrevikMediaPlayerListener.onPrevious();
            }
        }

        @Override
        public void onRewind(int currentPosition) throws MediaPlayerException {
            if (jalrevikMediaPlayerListener != null) {
                // currentPosition arrives from the service and is forwarded without conversion.
                jalrevikMediaPlayerListener.onRewind(currentPosition);
            }
        }

        @Override
        public void onFastForward(int currentPosition) throws MediaPlayerException {
            if (jalrevikMediaPlayerListener != null) {
                jalrevikMediaPlayerListener.onFastForward(currentPosition);
            }
        }

        @Override
        public void onNext() throws MediaPlayerException {
            if (jalrevikMediaPlayerListener != null) {
                // Like every callback in this wrapper, this has no effect after unbind, because
                // the service listener is reset and the wrapper is discarded.
                jalrevikMediaPlayerListener.onNext();
            }
        }

    }

}

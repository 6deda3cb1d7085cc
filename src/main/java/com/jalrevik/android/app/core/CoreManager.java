/*
 * Serves as the Application object, holding one instance each of the network, service, media
 * fetcher, media stream and image cache managers, each created lazily on the first call to its
 * getter. The getters use double-checked locking on a single mutex, and the volatile fields let a
 * caller that skips the lock still see a fully built reference. onCreate registers a
 * shared-preference listener, close stops the fetcher and image cache without discarding them, and
 * onTerminate unregisters the network receiver.
 */
package com.jalrevik.android.app.core;

import android.app.Application;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalrevik.android.app.Version;
import com.jalrevik.android.app.conf.Constants;
import com.jalrevik.android.app.core.bitmap.ImageCache;
import com.jalrevik.android.app.core.conn.NetworkConnectionManager;
import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.media.stream.MediaItemFetcher;
import com.jalrevik.android.app.media.stream.MediaItemStream;
import com.jalrevik.android.app.prefs.PreferenceListener;
import com.jalrevik.android.app.util.NotificationUtils;

public final class CoreManager extends Application {
    
    /* Application wide manager interfaces */
    
    private volatile NetworkConnectionManager networkConnectionManager;
    /**
     * Because these fields are volatile, the unlocked null check in each getter never sees a
     * reference to a half-built object.
     */
    private volatile JalrevikServiceManager jalrevikServiceManager;
    private volatile MediaItemFetcher mediaItemFetcher;
    private volatile MediaItemStream mediaItemStream;
    private volatile ImageCache imageCache;
    
    /* Lock for synchronised object transactions */
    
    private Object mutex = new Object();
    
    /* Shared preference listener */
    
    private PreferenceListener prefListener;

    @Override
    public void onCreate() {
        Log.d(Constants.TAG, "CoreManager.onCreate - app version: "+Version.getVersion());
        // Clears any notification left from an earlier run before the application starts.
        NotificationUtils.removeNotification(this);

        super.onCreate();
        
        /* Add the shared preference listener */
        
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The listener is kept in a field because SharedPreferences holds its listeners only
        // weakly, so without a strong reference it could be garbage-collected and stop receiving
        // changes.
        prefListener = new PreferenceListener(this);
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
        
    }
    
    /* Globally available manager interfaces */
    
    public NetworkConnectionManager getNetworkConnectionManager() {
        if (networkConnectionManager == null) {
            // The second null check inside the lock stops two threads that both saw null from
            // creating two managers.
            synchronized (mutex) {
                if (networkConnectionManager == null) {
                    // Creation also registers the manager as a broadcast receiver for connectivity
                    // changes, which onTerminate later undoes.
                    registerNetworkConnectionManager();
                }
            }
        }
        return networkConnectionManager;
    }
    
    public JalrevikServiceManager getJalrevikServiceManager() {
        if (jalrevikServiceManager == null) {
            synchronized (mutex) {
                if (jalrevikServiceManager == null) {
                    jalrevikServiceManager = JalrevikServiceManager.getInstance(this);
                }    
            }
        }
        return jalrevikServiceManager;
    }
    
    public MediaItemFetcher getMediaItemFetcher() {
        if (mediaItemFetcher == null) {
            synchronized (mutex) {
                if (mediaItemFetcher == null) {
                	// Both getters called here take the same mutex again; Java monitors are
                	// reentrant, so this thread does not deadlock on a lock it already holds.
                	mediaItemFetcher = MediaItemFetcher.getInstance(getJalrevikServiceManager(), getMediaItemStream());
                }
            }
        }
        return mediaItemFetcher;
    }

    public MediaItemStream getMediaItemStream() {
        if (mediaItemStream == null) {
            synchronized (mutex) {
                if (mediaItemStream == null) {
                	mediaItemStream = MediaItemStream.getInstance();
                }
            }
        }
        return mediaItemStream;
    }

    public ImageCache getImageCache() {
        if (imageCache == null) {
            synchronized (mutex) {
                if (imageCache == null) {
                    imageCache = ImageCache.getInstance(this);
                }
                // The purge runs inside the first-use branch only, when a caller saw the cache as
                // null, not on every later call.
                imageCache.purge();
            }
        }
        // This check runs on every call, outside the lock, so a cache stopped by close is started
        // again the next time it is requested.
        if (!imageCache.isRunning()) {
            imageCache.start();
        }
        return imageCache;
    }

    /**
     * close keeps the references, so later getter calls return the same stopped objects; only
     * getImageCache restarts its object, and the fetcher stays stopped.
     */
    public void close() {
        synchronized (mutex) {
            if (mediaItemFetcher != null) {
            	mediaItemFetcher.stop();
            }

            if (imageCache != null) {
                imageCache.stop();
                imageCache.removePending();
            }
        }
    }
        
    /*
     * Internal manager controls
     */
    
    private void registerNetworkConnectionManager() {
        networkConnectionManager = new NetworkConnectionManager(this);
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkConnectionManager, filter);
    }
    
    private void unregisterNetworkConnectionManager() {
        try {
            // unregisterReceiver throws if the receiver was never registered, for example when
            // getNetworkConnectionManager was never called, so the exception is logged rather than
            // allowed to propagate.
            unregisterReceiver(networkConnectionManager);
        } catch (final Exception e) {
            Log.w(Constants.TAG,"CoreManager.unregisterNetworkConnectionManager - an error occurred unregistering the network connection manager: "+e.getMessage());
        }
    }

    @Override
    public void onLowMemory() {
        Log.w(Constants.TAG,"CoreManager.onLowMemory");
        super.onLowMemory();
    }
   
    @Override
    public void onTerminate() {
        Log.d(Constants.TAG,"CoreManager.onTerminate");
        super.onTerminate();
        // Clears the notification and unregisters the network receiver after the framework's own
        // termination step.
        NotificationUtils.removeNotification(this);
        unregisterNetworkConnectionManager();
    }
}

/*
 * Holds the app's shared managers, creates each one lazily on first request, and shuts them down
 * when the app is no longer in use. onCreate builds the logging handler, image cache, media cache
 * and database manager up front, removes legacy external-storage directories and empties the
 * export directory. Activities report when they enter and leave the foreground, and the player
 * reports when playback starts and stops; from these the class stops, starts, suspends or resumes
 * a SelfDestructMechanism timer. When the timer fires, onSelfDestruct records the shutdown in
 * preferences and runs the player and main-activity shutdown paths. Both paths end in
 * shutdownCommon, which tears down the shared managers only once neither kind of client is still
 * registered.
 */
package com.jalrevik.android.app.common.core;

import android.app.Application;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.net.JalrevikNetworkManager;
import com.jalrevik.android.app.client.player.JalrevikMediaPlayerManager;
import com.jalrevik.android.app.common.conn.AndroidConnectivityMonitor;
import com.jalrevik.android.app.common.conn.JalrevikConnectivityManager;
import com.jalrevik.android.app.common.db.DBManager;
import com.jalrevik.android.app.common.db.DatabaseException;
import com.jalrevik.android.app.common.event.JalrevikEventManager;
import com.jalrevik.android.app.common.player.button.MediaButtonEventHandler;
import com.jalrevik.android.app.common.type.BrowseSnapshot;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.FileUtils;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.common.util.log.LoggingHandler;
import com.jalrevik.android.app.service.net.cache.CacheException;
import com.jalrevik.android.app.service.net.cache.CacheManager;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Application object that lazily creates the shared managers and shuts them
 * down again once both the main activities and the media player have gone
 * or the self-destruct timer fires.
 */
public final class CoreManager extends Application implements SelfDestructMechanism.SelfDestructListener {

    /**
     * The lazy getters read these volatile fields without holding the lock, and volatile makes a
     * reference assigned inside synchronized (mutex) visible to those reads; the shutdown methods
     * set most of them back to null so the next getter call builds a new instance.
     */
    private volatile JalrevikConnectivityManager jalrevikConnectivityManager;
    private volatile AndroidConnectivityMonitor androidConnectivityMonitor;
    /**
     * Unlike the other managers, shutdownCommon never sets this field to null; it only stops the
     * cache, and getImageCache starts the same instance again on its next call.
     */
    private volatile ImageCache imageCache;
    private volatile NotificationHandler notificationHandler;
    private volatile DBManager dbManager;
    private volatile LoggingHandler loggingHandler;
    /**
     * Holds the names of activities currently in the foreground; an empty set is the only state in
     * which the self-destruct timer may be started, and the set is created in onCreate, so it is
     * null before that.
     */
    private Set<String> foregroundActivitySet;
    private SelfDestructMechanism selfDestructMechanism;
    /**
     * This flag and the next record which kinds of client have registered since the last shutdown;
     * onSelfDestruct uses them to choose the shutdown paths, and shutdownCommon acts only when
     * both are false.
     */
    private boolean hasMainActivityClientExisted;
    private boolean hasMediaPlayerClientExisted;
    /**
     * While true, unregistering the last foreground activity does not start the timer; it is
     * cleared by resumeSelfDestructAfterPlaying and by the media player shutdown.
     */
    private boolean isSelfDestructSuspendedDueToPlaying;
    private volatile JalrevikEventManager jalrevikEventManager;
    /**
     * UUIDs added here are remembered only until shutdownCommon clears the set.
     */
    private Set<String> ignoreUnregisteredJalrevikDeviceUUIDSet;
    /**
     * Starts true and is only stored and returned here; this class never reads it to make a
     * decision.
     */
    private boolean isFirstBackButtonPress = true;
    private boolean isStartupFinished;

    private volatile JalrevikMediaPlayerManager mediaPlayerManager;
    private volatile MediaButtonEventHandler mediaButtonEventHandler;

    private volatile JalrevikNetworkManager networkManager;

    // synchronization
    private Object mutex = new Object();
    
    // one-shot holder, cleared when read
    private BrowseSnapshot _browseSnapshot;
    
    /**
     * Each startup step sits in its own try block, so a failure is logged and the remaining steps
     * still run; the activity set, the device set and the self-destruct mechanism are created
     * after the managers, so the lifecycle methods below depend on onCreate having finished.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        try {
            getLoggingHandler();
        } catch (Exception e) {
            Log.e("Jalrevik-Common", "CoreManager.onCreate - an error occurred creating the logging handler", e);
        }

        Log.i("Jalrevik-Common", "CoreManager.onCreate - version info: " + AndroidUtils.getVersionInfo(this));

        // Passing false means the defaults from R.xml.preferences are applied only if they have
        // never been applied before, so values the user has already changed are not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        try {
            // On first creation getImageCache also purges the cache and starts it, so the cache is
            // running once startup is done.
            getImageCache();
        } catch (Exception e) {
            Log.e("Jalrevik-Common", "CoreManager.onCreate - an error occurred creating the image cache ["
                    + e.getMessage() + "]");
        }

        try {
            // The returned instance is discarded; the call only makes sure the media cache manager
            // exists at startup.
            CacheManager.getInstance(this);
        } catch (CacheException e) {
            Log.e("Jalrevik-Common", "CoreManager.onCreate - an error occurred creating the media cache manager", e);
        }

        try {
            getDBManager();
        } catch (DatabaseException e) {
            Log.e("Jalrevik-Common", "CoreManager.onCreate - an error occurred creating the db manager", e);
        }

        // Both sets are wrapped for synchronized access, and the LinkedHashSet keeps activities in
        // registration order, which is the order the debug logs print them in.
        foregroundActivitySet = Collections.synchronizedSet(new LinkedHashSet<String>());
        ignoreUnregisteredJalrevikDeviceUUIDSet = Collections.synchronizedSet(new HashSet<String>());

        // Every self-destruct method below dereferences this object, so none of them may be called
        // before onCreate has reached this point.
        selfDestructMechanism = new SelfDestructMechanism(this);

        // The v1.0.x directory is removed only while the pre-1.5.0 conversion is still pending.
        // The jalrevik-qca directory below is checked on every start.
        if (!PreferencesUtils.isPreV150ConversionDone(this)) {

            PreferencesUtils.convertPreV150Prefs(this);

            // pre-v1.5.0 upgrade: delete the v1.0.x legacy directory

            try {

                // When external storage is not mounted the legacy directory is left in place and
                // nothing is logged.
                if (AndroidUtils.isExternalStorageMounted()) {

                    File legacyDir = new File(Environment.getExternalStorageDirectory(), "jalrevik");
                    if (legacyDir.exists()) {
                        Log.i("Jalrevik-Common", "CoreManager.onCreate - deleting v1.0.x legacy dir: " + legacyDir);
                        FileUtils.delete(legacyDir);
                    }
                }

            } catch (Exception e) {
                Log.e("Jalrevik-Common", "CoreManager.onCreate - an error occurred deleting the v1.0.x legacy dir ["
                        + e.getMessage() + "]");
            }
        }

        // delete the legacy jalrevik-qca directory

        try {
            if (AndroidUtils.isExternalStorageMounted()) {
                File legacyDir = new File(Environment.getExternalStorageDirectory(), "jalrevik-qca");
                if (legacyDir.exists()) {
                    Log.i("Jalrevik-Common", "CoreManager.onCreate - deleting v1.0.x - v1.55.xx legacy dir: " + legacyDir);
                    FileUtils.delete(legacyDir);
                }
            }
        } catch (Exception e) {
            Log.e("Jalrevik-Common", "CoreManager.onCreate - an error occurred deleting the v1.0.x - v1.55.xx "
                    + "legacy dir [" + e.getMessage() + "]");
        }

        // clear the contents of the export directory at startup

        try {
            // This runs after the jalrevik-qca deletion above. Clearing failures are only logged, so
            // startup goes on without an empty export directory.
            File rootExportDir = AndroidUtils.createExternalStorageDirectory(this, "jalrevik-qca"
                    + File.separator + "export");
            FileUtils.deleteDirContents(rootExportDir);
        } catch (Exception e) {
            Log.e("Jalrevik-Common", "CoreManager.onCreate - an error occurred deleting the contents of the export "
                    + "dir [" + e.getMessage() + "]");
        }

        // onSelfDestruct is what sets this flag to true; nothing in this class sets it back to
        // false.
        Log.i("Jalrevik-Common", "CoreManager.onCreate - is app shutdown: " + PreferencesUtils.isAppShutdown(this));
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();

        Log.w("Jalrevik-Common", "CoreManager.onLowMemory");
    }

    /**
     * Each call re-arms the main-activity shutdown path in onSelfDestruct and holds off
     * shutdownCommon until shutdownFromJalrevikMainActivities clears the flag again.
     */
    public synchronized void registerMainActivityClient() {
        hasMainActivityClientExisted = true;
    }

    public synchronized void registerMediaPlayerClient() {
        hasMediaPlayerClientExisted = true;
    }

    /**
     * The flag stops unregisterForegroundActivity from starting a new timer, and suspend pauses
     * any timer that is already running.
     */
    public synchronized void suspendSelfDestructDueToPlaying() {

        Log.d("Jalrevik-Common", "CoreManager.suspendSelfDestructDueToPlaying - suspend...");

        isSelfDestructSuspendedDueToPlaying = true;
        selfDestructMechanism.suspend();
    }

    /**
     * Three cases: if no timer is running and no activity is in the foreground, a new one is
     * started; if no timer is running but, say, one activity is in the foreground, nothing happens
     * and that activity's unregister will start it later; if a timer is running, it is resumed.
     */
    public synchronized void resumeSelfDestructAfterPlaying() {

        isSelfDestructSuspendedDueToPlaying = false;
        if (!selfDestructMechanism.isRunning()) {
            if (foregroundActivitySet.size() == 0) {
                Log.d("Jalrevik-Common", "CoreManager.resumeSelfDestructAfterPlaying - self destruct not running, start...");
                selfDestructMechanism.start(this);
            } else {
                Log.d("Jalrevik-Common", "CoreManager.resumeSelfDestructAfterPlaying - self destruct not running, do nothing (in foreground)");
            }
        } else {
            selfDestructMechanism.resume();
            Log.d("Jalrevik-Common", "CoreManager.resumeSelfDestructAfterPlaying - self destruct running, resume...");
        }
    }

    /**
     * The from argument is used only in the log message.
     */
    public synchronized void resetSelfDestruct(final String from) {

        Log.d("Jalrevik-Common", "CoreManager.resetSelfDestruct - reset from " + from + "...");

        selfDestructMechanism.reset();
    }

    /**
     * Once the name is added the set holds at least that entry, so the timer is stopped on every
     * registration; registering the same name twice keeps a single entry, so one unregister call
     * removes it.
     */
    public synchronized void registerForegroundActivity(final String activityName) {

        foregroundActivitySet.add(activityName);
        if (foregroundActivitySet.size() > 0) {
            Log.d("Jalrevik-Common", "CoreManager.registerForegroundActivity [" + activityName
                    + "] - foregroundActivitySet: " + foregroundActivitySet + ", stop self destruct (in foreground)...");
            selfDestructMechanism.stop();
        } else {
            Log.d("Jalrevik-Common", "CoreManager.registerForegroundActivity [" + activityName
                    + "] - foregroundActivitySet: " + foregroundActivitySet);
        }
    }

    /**
     * Example: with {A, B} registered, unregistering A leaves {B} and does nothing; unregistering
     * B empties the set and starts the timer, unless playback has suspended it. An unknown name
     * only logs a warning and leaves the timer untouched.
     */
    public synchronized void unregisterForegroundActivity(final String activityName) {

        if (!foregroundActivitySet.contains(activityName)) {
            Log.w("Jalrevik-Common", "CoreManager.unregisterForegroundActivity - no entry for activity: " + activityName
                    + ", foregroundActivitySet: " + foregroundActivitySet);
        } else {
            foregroundActivitySet.remove(activityName);
            if (foregroundActivitySet.size() == 0 && !isSelfDestructSuspendedDueToPlaying) {
                Log.d("Jalrevik-Common", "CoreManager.unregisterForegroundActivity [" + activityName
                        + "] - foregroundActivitySet: " + foregroundActivitySet + ", start self destruct (in background and not suspended)...");
                selfDestructMechanism.start(this);
            } else {
                Log.d("Jalrevik-Common", "CoreManager.unregisterForegroundActivity [" + activityName
                        + "] - foregroundActivitySet: " + foregroundActivitySet + ", do nothing (either in foreground or suspended)");
            }
        }
    }

    /**
     * Every lazy getter follows this pattern: the unlocked null check skips locking once the
     * instance exists, and the second check inside mutex stops two threads from both creating one;
     * all the getters share one mutex, so creations run one at a time.
     */
    public JalrevikNetworkManager getNetworkManager() {

        if (networkManager == null) {
            synchronized (mutex) {
                if (networkManager == null) {
                    networkManager = JalrevikNetworkManager.getInstance(this);
                }
            }
        }
        return networkManager;
    }

    public AndroidConnectivityMonitor getAndroidConnectivityMonitor() {

        if (androidConnectivityMonitor == null) {
            synchronized (mutex) {
                if (androidConnectivityMonitor == null) {
                    androidConnectivityMonitor = AndroidConnectivityMonitor.getInstance(this);
                }
            }
        }
        return androidConnectivityMonitor;
    }

    /**
     * getAndroidConnectivityMonitor is called while mutex is already held; Java monitors are
     * re-entrant, so the nested lock succeeds and the monitor is created first if it is missing.
     */
    public JalrevikConnectivityManager getJalrevikConnectivityManager() {

        if (jalrevikConnectivityManager == null) {
            synchronized (mutex) {
                if (jalrevikConnectivityManager == null) {
                    jalrevikConnectivityManager = new JalrevikConnectivityManager(this, getAndroidConnectivityMonitor());
                }
            }
        }
        return jalrevikConnectivityManager;
    }

    /**
     * purge runs inside the lock whenever the unlocked check saw null, even if another thread
     * created the cache in the meantime; the isRunning check runs on every call, so a cache
     * stopped by shutdownCommon is restarted here. Exceptions from creating, purging or starting
     * the cache propagate to the caller.
     */
    public ImageCache getImageCache() throws Exception {

        if (imageCache == null) {
            synchronized (mutex) {
                if (imageCache == null) {
                    imageCache = ImageCache.getInstance(this);
                }
                imageCache.purge();
            }
        }
        if (!imageCache.isRunning()) {
            imageCache.start();
        }
        return imageCache;
    }

    public JalrevikMediaPlayerManager getMediaPlayerManager() {

        if (mediaPlayerManager == null) {
            synchronized (mutex) {
                if (mediaPlayerManager == null) {
                    mediaPlayerManager = JalrevikMediaPlayerManager.getInstance(this);
                }
            }
        }
        return mediaPlayerManager;
    }

    public MediaButtonEventHandler getMediaButtonEventHandler() {

        if (mediaButtonEventHandler == null) {
            synchronized (mutex) {
                if (mediaButtonEventHandler == null) {
                    mediaButtonEventHandler = MediaButtonEventHandler.getInstance();
                }
            }
        }
        return mediaButtonEventHandler;
    }

    public NotificationHandler getNotificationHandler() {

        if (notificationHandler == null) {
            synchronized (mutex) {
                if (notificationHandler == null) {
                    notificationHandler = NotificationHandler.getInstance(this);
                }
            }
        }
        return notificationHandler;
    }

    /**
     * If DBManager.getInstance throws, the field stays null and the next call tries again.
     */
    public DBManager getDBManager() throws DatabaseException {

        if (dbManager == null) {
            synchronized (mutex) {
                if (dbManager == null) {
                    dbManager = DBManager.getInstance(this);
                }
            }
        }
        return dbManager;
    }

    public LoggingHandler getLoggingHandler() throws Exception {

        if (loggingHandler == null) {
            synchronized (mutex) {
                if (loggingHandler == null) {
                    loggingHandler = LoggingHandler.getInstance(this);
                }
            }
        }
        return loggingHandler;
    }

    public JalrevikEventManager getJalrevikEventManager() {

        if (jalrevikEventManager == null) {
            synchronized (mutex) {
                if (jalrevikEventManager == null) {
                    jalrevikEventManager = JalrevikEventManager.getInstance(this);
                }
            }
        }
        return jalrevikEventManager;
    }

    public boolean isFirstBackButtonPress() {
        return isFirstBackButtonPress;
    }

    public void setFirstBackButtonPress(final boolean isFirstBackButtonPress) {
        this.isFirstBackButtonPress = isFirstBackButtonPress;
    }

    /**
     * Stored and returned only; nothing in this class uses the value to decide anything.
     */
    public void setStartupFinished(boolean isStartupFinished) {
        this.isStartupFinished = isStartupFinished;
    }

    public boolean isStartupFinished() {
        return isStartupFinished;
    }

    /**
     * The set is synchronized, so this method and the lookup below need no lock of their own.
     */
    public void addIgnoreUnregisteredJalrevikDevice(final String uuid) {
        ignoreUnregisteredJalrevikDeviceUUIDSet.add(uuid);
    }

    public boolean isIgnoreUnregisteredJalrevikDevice(final String uuid) {
        return ignoreUnregisteredJalrevikDeviceUUIDSet.contains(uuid);
    }

    /**
     * Whatever is stored here is handed out once: the next read returns it and clears the field,
     * and any later read returns null until another snapshot is stored.
     */
    public void _storeBrowseSnapshot(final BrowseSnapshot _browseSnapshot) {
        this._browseSnapshot = _browseSnapshot;
    }
    
    public BrowseSnapshot _getBrowseSnapshotAndReset() {
        BrowseSnapshot _tmp = _browseSnapshot;
        _browseSnapshot = null;
        return _tmp;
    }

    /**
     * The shutdown flag is written before any teardown starts. Example with both clients
     * registered: the player path clears its flag and shutdownCommon returns because the main flag
     * is still set; the main path then clears that flag and shutdownCommon tears everything down.
     * If neither client has registered, only the preference is written.
     */
    @Override
    public synchronized void onSelfDestruct() {

        Log.w("Jalrevik-Common", "CoreManager.onSelfDestruct - starting self-destruct...");

        PreferencesUtils.setAppShutdown(this, true);
        Log.w("Jalrevik-Common", "CoreManager.onSelfDestruct - verify isAppShutdown: " + PreferencesUtils.isAppShutdown(this));

        if (hasMediaPlayerClientExisted) {
            shutdownFromJalrevikMediaPlayerActivity();
        }
        if (hasMainActivityClientExisted) {
            shutdownFromJalrevikMainActivities();
        }

        Log.w("Jalrevik-Common", "CoreManager.onSelfDestruct - starting self-destruct...done, isAppShutdown: "
                + PreferencesUtils.isAppShutdown(this));
    }

    /**
     * Each manager is stopped and then nulled, so the next getter call creates a new one; a
     * failure in one step is logged and the later steps still run. Clearing the suspend flag lets
     * a later unregisterForegroundActivity start the timer again.
     */
    public synchronized void shutdownFromJalrevikMediaPlayerActivity() {

        Log.i("Jalrevik-Common", "CoreManager.shutdownFromJalrevikMediaPlayerActivity, start...");

        try {
            if (mediaPlayerManager != null) {
                mediaPlayerManager.stopManager();
                mediaPlayerManager = null;
            }
        } catch (Exception e) {
            Log.e("Jalrevik-Common", "CoreManager.shutdownFromJalrevikMediaPlayerActivity - an error occurred stopping "
                    + "the Jalrevik media player manager", e);
        }

        try {
            if (mediaButtonEventHandler != null) {
                mediaButtonEventHandler.reset();
                mediaButtonEventHandler = null;
            }
        } catch (Exception e) {
            Log.e("Jalrevik-Common", "CoreManager.shutdownFromJalrevikMediaPlayerActivity - an error occurred resetting "
                    + "the media button event handler", e);
        }

        hasMediaPlayerClientExisted = false;
        isSelfDestructSuspendedDueToPlaying = false;
        shutdownCommon();

        Log.i("Jalrevik-Common", "CoreManager.shutdownFromJalrevikMediaPlayerActivity, done");
    }

    /**
     * If the media player client is still registered, shutdownCommon returns without tearing
     * anything down, and the shared managers stay up until the player path runs.
     */
    public synchronized void shutdownFromJalrevikMainActivities() {

        Log.i("Jalrevik-Common", "CoreManager.shutdownFromJalrevikMainActivities, start...");

        hasMainActivityClientExisted = false;
        shutdownCommon();

        Log.i("Jalrevik-Common", "CoreManager.shutdownFromJalrevikMainActivities, done");
    }

    /**
     * It is reached only from the synchronized shutdown methods, so it runs while holding this
     * object's lock. Each manager is stopped in its own try block, and its field is set to null
     * only if its shutdown call did not throw.
     */
    private void shutdownCommon() {

        if (!hasMainActivityClientExisted && !hasMediaPlayerClientExisted) {

            Log.i("Jalrevik-Common", "CoreManager.shutdownCommon - main activity services and media player service "
                    + "have been shutdown, start... [hasMainActivityClientExisted: " + hasMainActivityClientExisted
                    + ", hasMediaPlayerClientExisted: " + hasMediaPlayerClientExisted + "]");

            try {
                if (networkManager != null) {
                    networkManager.stopManager();
                    networkManager = null;
                }
            } catch (Exception e) {
                Log.e("Jalrevik-Common", "CoreManager.shutdownCommon - an error occurred stopping the Jalrevik network manager", e);
            }

            try {
                if (jalrevikEventManager != null) {
                    jalrevikEventManager.shutdown();
                    jalrevikEventManager = null;
                }
            } catch (Exception e) {
                Log.e("Jalrevik-Common", "CoreManager.shutdownCommon - an error occurred shutting down the Jalrevik event "
                        + "manager", e);
            }

            try {
                if (dbManager != null) {
                    dbManager.shutdown();
                    dbManager = null;
                }
            } catch (Exception e) {
                Log.e("Jalrevik-Common", "CoreManager.shutdownCommon - an error occurred shutting down the db manager", e);
            }

            try {
                if (notificationHandler != null) {
                    notificationHandler.shutdown();
                    notificationHandler = null;
                }
            } catch (Exception e) {
                Log.e("Jalrevik-Common", "CoreManager.shutdownCommon - an error occurred shutting down the notification handler", e);
            }

            // The connectivity manager is shut down before the monitor it was constructed with in
            // getJalrevikConnectivityManager.
            try {
                // The connectivity manager is shut down before the monitor it was constructed with
                // in getJalrevikConnectivityManager.
                if (jalrevikConnectivityManager != null) {
                    jalrevikConnectivityManager.shutdown();
                    jalrevikConnectivityManager = null;
                }
            } catch (Exception e) {
                Log.e("Jalrevik-Common", "CoreManager.shutdownCommon - an error occurred shutting down the generic "
                        + "connectivity manager", e);
            }

            try {
                if (androidConnectivityMonitor != null) {
                    androidConnectivityMonitor.shutdown();
                    androidConnectivityMonitor = null;
                }
            } catch (Exception e) {
                Log.e("Jalrevik-Common", "CoreManager.shutdownCommon - an error occurred shutting down the connectivity "
                        + "monitor", e);
            }

            // The cache is stopped and its pending work removed, but the instance is kept for
            // getImageCache to restart.
            try {
                if (imageCache != null) {
                    imageCache.stop();
                    imageCache.removePending();
                }
            } catch (Exception e) {
                Log.e("Jalrevik-Common", "CoreManager.shutdownCommon - an error occurred stopping the image cache", e);
            }

            // cancel is used here, whereas a foreground activity only calls stop on the timer.
            if (selfDestructMechanism != null) {
                selfDestructMechanism.cancel();
            }

            try {
                if (loggingHandler != null) {
                    loggingHandler.shutdown();
                    loggingHandler = null;
                }
            } catch (Exception e) {
                Log.e("Jalrevik-Common", "CoreManager.shutdownCommon - an error occurred shutting down the logging handler", e);
            }

            // Clearing the set means devices marked as ignored are reported again after the next
            // startup of the managers.
            ignoreUnregisteredJalrevikDeviceUUIDSet.clear();

            Log.i("Jalrevik-Common", "CoreManager.shutdownCommon - done");
        } else {
            Log.i("Jalrevik-Common", "CoreManager.shutdownCommon - either the main activity services or media player "
                    + "services have yet to be shutdown, returning [hasMainActivityClientExisted: "
                    + hasMainActivityClientExisted + ", hasMediaPlayerClientExisted: " + hasMediaPlayerClientExisted);
        }
    }
}

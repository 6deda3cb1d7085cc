/*
 * Acts as a shared client that starts and binds to the media player service, forwards playback
 * controls to it, and passes service events on to registered manager listeners. startManager
 * starts the service and binds to it, and the manager stays STARTING until onServiceConnected
 * hands over the service object and registers the inner listener. After that, each control call
 * passes verifyManager and then delegates to the service. Service callbacks reach the inner
 * listener, which turns each one into a LIFETIME_EVENT and dispatches it to every registered
 * listener under the same reentrant lock that guards the state flags. stopManager shuts the
 * service down, unbinds, stops it and clears the shared instance, so the next getInstance builds a
 * fresh manager.
 */
package com.jalrevik.android.app.client.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.jalrevik.android.app.client.player.JalrevikMediaPlayerManagerListener.LIFETIME_EVENT;
import com.jalrevik.android.app.common.conf.Constants.STATE;
import com.jalrevik.android.app.common.conn.AndroidConnectivityMonitor.CONNECTION_TYPE;
import com.jalrevik.android.app.common.player.MediaPlayerCallbackListener;
import com.jalrevik.android.app.common.player.MediaPlayerControlsListener;
import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerException;
import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerListener;
import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerListener.LIFECYCLE_EVENT;
import com.jalrevik.android.app.common.type.BrowseSnapshot;
import com.jalrevik.android.app.common.type.PlayItem;
import com.jalrevik.android.app.common.type.PlayList;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.player.JalrevikMediaPlayerService;
import com.jalrevik.android.app.service.player.JalrevikMediaPlayerServiceException;
import com.jalrevik.android.app.service.player.JalrevikMediaPlayerServiceStateException;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class JalrevikMediaPlayerManager implements ServiceConnection, MediaPlayerControlsListener {

	/**
	 * Created lazily by getInstance and cleared by stopManager; volatile so the unsynchronized
	 * read in getInstance sees a fully built object.
	 */
	private static volatile JalrevikMediaPlayerManager inst;

	/**
	 * Set once bindService returns without throwing, and cleared by unbind or
	 * onServiceDisconnected; true together with a null service means the bind is still waiting for
	 * onServiceConnected.
	 */
	private volatile boolean isBound;
	/**
	 * True only while startManager runs its start sequence, and reset in its finally block; after
	 * that, the bound-but-unconnected check in isManagerStarting keeps the state at STARTING.
	 */
	private volatile boolean isManagerStarting;
	/**
	 * True only during stopManager's shutdown sequence; startManager checks it and refuses to
	 * start while a stop is in progress.
	 */
	private volatile boolean isManagerStopping;
	/**
	 * Taken from the first getInstance call that creates the instance; contexts passed to later
	 * calls are not used.
	 */
	private Context context;
	/**
	 * Service object taken from the binder; null before the connection arrives and after a stop or
	 * disconnect, and the control methods rely on verifyManager so they do not reach it while
	 * null.
	 */
	private JalrevikMediaPlayerService jalrevikMediaPlayerService;
	private JalrevikMediaPlayerListener jalrevikMediaPlayerListener;
	/**
	 * Insertion-ordered, so listeners receive events in the order they were added, and adding the
	 * same listener twice has no effect.
	 */
	private Set<JalrevikMediaPlayerManagerListener> jalrevikMediaPlayerManagerListeners;
	/**
	 * Reentrant, so locked methods such as isManagerRunning can call other locked methods like
	 * isManagerStarting on the same thread without deadlocking.
	 */
	private Lock lock;

	private JalrevikMediaPlayerManager(Context context) {
		this.context = context;
		jalrevikMediaPlayerListener = new JalrevikMediaPlayerListenerImpl();
		jalrevikMediaPlayerManagerListeners = new LinkedHashSet<JalrevikMediaPlayerManagerListener>();
		lock = new ReentrantLock();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Runs on the platform callback after bindService completes and casts the binder to the
		// service's LocalBinder. Registering the inner listener here is what routes service events
		// into dispatchEvent. Listener failures during MANAGER_STARTED are swallowed, so the
		// connection still completes.
		try {
			lock();
			Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerManager.onServiceConnected"
					+ " - name: " + name
					+ ", service: " + service);
			jalrevikMediaPlayerService = ((JalrevikMediaPlayerService.LocalBinder) service).getService();
			jalrevikMediaPlayerService.addJalrevikMediaPlayerListener(jalrevikMediaPlayerListener);
			try {
				dispatchEvent(LIFETIME_EVENT.MANAGER_STARTED);
			} catch (Exception e) {
				// ignore
			}
			Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerManager.onServiceConnected - connected, media player manager is started");
		} finally {
			unlock();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Called when the platform reports the connection lost, not from stopManager. It clears
		// both isBound and the service so the state drops to NOT_RUNNING, and it reports
		// MANAGER_STOPPED with false, whereas stopManager passes true.
		try {
			lock();
			Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerManager.onServiceDisconnected"
					+ " - name: " + name);
			isBound = false;
			jalrevikMediaPlayerService = null;
			try {
				dispatchEvent(LIFETIME_EVENT.MANAGER_STOPPED, false);
			} catch (Exception e) {
				// ignore
			}
			Log.w("Jalrevik-PlayerService", "JalrevikMediaPlayerManager.onServiceDisconnected - media player manager is stopped");
		} finally {
			unlock();
		}
	}

	public static JalrevikMediaPlayerManager getInstance(Context context) {
		// Double-checked locking: the outer read skips the monitor once the instance exists, and
		// the inner check stops two threads that both saw null from each creating one.
		if (inst == null) {
			synchronized (JalrevikMediaPlayerManager.class) {
				if (inst == null) {
					inst = new JalrevikMediaPlayerManager(context);
				}
			}
		}
		return inst;
	}

	@Override
	public String toString() {
		return new StringBuilder()
				.append("[jalrevikMediaPlayerService=").append(jalrevikMediaPlayerService)
				.append(",isBound()=").append(isBound())
				.append(",isManagerRunning()=").append(isManagerRunning())
				.append(",isManagerStarting()=").append(isManagerStarting())
				.append(",isManagerStopping()=").append(isManagerStopping())
				.append("]").toString();
	}

	// ===========================================================================
	// Private methods
	// ===========================================================================
	private void startService() {
		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerManager.startService - starting service...");
		// Starting the service explicitly, apart from binding, keeps it running after unbinding,
		// which is why stopManager calls stopService after unbind.
		Intent serviceIntent = new Intent(context, JalrevikMediaPlayerService.class);
		context.startService(serviceIntent);
		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerManager.startService - starting service...done");
	}

	private void stopService() {
		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerManager.stopService - stopping service...");
		Intent serviceIntent = new Intent(context, JalrevikMediaPlayerService.class);
		context.stopService(serviceIntent);
		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerManager.stopService - stopping service...done");
	}

	private void bind() throws JalrevikMediaPlayerManagerException {
		if (isBound()) {
			Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerManager.bind - already bound to service, returning");
			return;
		}
		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerManager.bind - binding to service...");
		Intent serviceIntent = new Intent(context, JalrevikMediaPlayerService.class);
		try {
			// BIND_AUTO_CREATE creates the service if needed, but the service object arrives later
			// through onServiceConnected, so returning from here does not make the manager usable
			// yet.
			context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			throw new JalrevikMediaPlayerManagerException("An error occurred binding to the service", e);
		}
		isBound = true;
		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerManager.bind - binding to service...done");
	}

	private void unbind() throws JalrevikMediaPlayerManagerException {
		if (!isBound()) {
			Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerManager.unbind - already unbound from service, returning");
			return;
		}
		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerManager.unbind - unbinding from service...");
		try {
			context.unbindService(this);
		} catch (Exception e) {
			throw new JalrevikMediaPlayerManagerException("An error occurred unbinding from the service", e);
		} finally {
			// Cleared even when unbindService throws, so a failed unbind still leaves the manager
			// treated as unbound.
			isBound = false;
		}
		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerManager.unbind - unbinding from service...done");
	}

	private boolean isBound() {
		return isBound;
	}

	private boolean isConnected() {
		// isBound is set as soon as bind returns, before the service arrives, so the service
		// reference must also be non-null to count as connected.
		return isBound() && jalrevikMediaPlayerService != null;
	}

	private boolean isManagerStarting() {
		try {
			lock();
			// bound but not yet connected also counts as starting
			return isManagerStarting || isBound && jalrevikMediaPlayerService == null;
		} finally {
			unlock();
		}
	}

	private boolean isManagerStopping() {
		try {
			lock();
			return isManagerStopping;
		} finally {
			unlock();
		}
	}

	private boolean isManagerRunning() {
		try {
			lock();
			// Running means connected with neither transition under way. For example, bound with a
			// null service gives isConnected false, so the result is false; connected while
			// stopManager holds isManagerStopping true is also false.
			return !isConnected() || isManagerStarting() || isManagerStopping() ? false : true;
		} finally {
			unlock();
		}
	}

	private void verifyManager() throws JalrevikMediaPlayerManagerStateException {
		// Every control and callback-listener method below calls this first, so they throw
		// JalrevikMediaPlayerManagerStateException in any state other than RUNNING, including the
		// window between bind and onServiceConnected.
		if (!isManagerRunning()) {
			throw new JalrevikMediaPlayerManagerStateException("Jalrevik media player manager is not bound or connected to the service");
		}
	}

	/**
	 * Sends one event to each manager listener. It returns true when at least one listener was
	 * registered and false when the event was dropped; the result does not show whether a listener
	 * acted on it. Params are positional and cast per event, so callers must pass them in the
	 * order the matching listener method takes them. A wrong count or type raises
	 * ArrayIndexOutOfBoundsException or ClassCastException.
	 */
	private boolean dispatchEvent(LIFETIME_EVENT lifecycleEventType, Object... params) throws JalrevikMediaPlayerException {
		boolean isDispatched = false;
		if (jalrevikMediaPlayerManagerListeners.size() == 0) {
			Log.w("Jalrevik-PlayerService", "JalrevikMediaPlayerManager.dispatchEvent - no listeners, dropping event"
					+ " [lifecycleEventType: " + lifecycleEventType
					+ ", params: " + params + "]");
		} else {
			try {
				// The lock is held across all listener calls, so a listener calling back into the
				// manager on the same thread gets in by reentrancy, while other threads wait until
				// dispatch ends.
				lock();
				for (JalrevikMediaPlayerManagerListener listener : jalrevikMediaPlayerManagerListeners) {
					switch (lifecycleEventType) {
						case CONNECTED:
							listener.onConnected(
									(String) params[0],
									(CONNECTION_TYPE) params[1],
									(Boolean) params[2]);
							break;
						case DIFFERENT_CONNECTION_PERMITTED:
							listener.onDifferentConnectionPermitted(
									(String) params[0],
									(String) params[1],
									(CONNECTION_TYPE) params[2],
									(Boolean) params[3]);
							break;
						case DIFFERENT_CONNECTION_NOT_PERMITTED:
							listener.onDifferentConnectionNotPermitted(
									(String) params[0],
									(String) params[1],
									(CONNECTION_TYPE) params[2],
									(Boolean) params[3]);
							break;
						case NO_CONNECTION:
							listener.onNoConnection(
									(String) params[0],
									(Boolean) params[1],
									(Boolean) params[2]);
							break;
						case JALREVIK_MEDIA_PLAYER_INITIALISING:
							listener.onJalrevikMediaPlayerInitialising();
							break;
						case JALREVIK_MEDIA_PLAYER_INITIALISED:
							listener.onJalrevikMediaPlayerInitialised(
									(PlayItem) params[0]);
							break;
						case JALREVIK_MEDIA_PLAYER_PREVIOUS_PLAY_ITEM: {
							listener.onJalrevikMediaPlayerPreviousPlayItem((PlayItem) params[0]);
							break;
						}
						case JALREVIK_MEDIA_PLAYER_NEXT_PLAY_ITEM: {
							listener.onJalrevikMediaPlayerNextPlayItem((PlayItem) params[0]);
							break;
						}
						case JALREVIK_MEDIA_PLAYER_FINISHING:
							listener.onJalrevikMediaPlayerFinishing();
							break;
						case JALREVIK_MEDIA_PLAYER_FINISHED:
							listener.onJalrevikMediaPlayerFinished();
							break;
						case JALREVIK_MEDIA_PLAYER_LIFECYCLE_ERROR:
							listener.onJalrevikMediaPlayerLifecycleError(
									(Exception) params[0],
									(LIFECYCLE_EVENT) params[1]);
							break;
						case MANAGER_STARTING:
							listener.onMediaPlayerManagerStarting();
							break;
						case MANAGER_STARTED:
							listener.onMediaPlayerManagerStarted();
							break;
						case MANAGER_STOPPING:
							listener.onMediaPlayerManagerStopping();
							break;
						case MANAGER_STOPPED:
							// true when stopManager ended the manager, false when
							// onServiceDisconnected reported the loss.
							listener.onMediaPlayerManagerStopped((Boolean) params[0]);
							break;
						// Any other event value is passed over without effect for every listener.
						default:
							break;
					}
				}
			} finally {
				unlock();
			}
			isDispatched = true;
		}
		return isDispatched;
	}

	// ===========================================================================
	// Public methods
	// ===========================================================================
	public void addJalrevikMediaPlayerManagerListener(JalrevikMediaPlayerManagerListener jalrevikMediaPlayerManagerListener) {
		try {
			lock();
			jalrevikMediaPlayerManagerListeners.add(jalrevikMediaPlayerManagerListener);
		} finally {
			unlock();
		}
	}

	public void removeJalrevikMediaPlayerManagerListener(JalrevikMediaPlayerManagerListener jalrevikMediaPlayerManagerListener) {
		try {
			lock();
			jalrevikMediaPlayerManagerListeners.remove(jalrevikMediaPlayerManagerListener);
		} finally {
			unlock();
		}
	}

	/**
	 * Checks run in priority order, so exactly one state is reported. For example, after
	 * startManager returns but before onServiceConnected, isManagerRunning is false and
	 * isManagerStarting is true (bound, null service), which gives STARTING.
	 */
	public STATE getMediaPlayerManagerState() {
		try {
			lock();
			if (isManagerRunning()) {
				return STATE.RUNNING;
			} else if (isManagerStarting()) {
				return STATE.STARTING;
			} else if (isManagerStopping()) {
				return STATE.STOPPING;
			} else {
				return STATE.NOT_RUNNING;
			}
		} finally {
			unlock();
		}
	}

	/**
	 * Returns at once while running or starting, and refuses to start during a stop. It only
	 * starts the service and binds, then returns before the connection exists, so MANAGER_STARTED
	 * comes later from onServiceConnected. A bind failure propagates after MANAGER_STARTING has
	 * already been dispatched.
	 */
	public void startManager() throws JalrevikMediaPlayerManagerException {
		try {
			lock();
			Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerManager.startManager");
			if (isManagerRunning() || isManagerStarting()) {
				Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerManager.startManager - media player manager is already running or starting, returning");
				return;
			}
			if (isManagerStopping()) {
				throw new JalrevikMediaPlayerManagerException("Unable to start media player manager as the manager is currently stopping");
			}
			try {
				isManagerStarting = true;
				try {
					dispatchEvent(LIFETIME_EVENT.MANAGER_STARTING);
				} catch (Exception e) {
					// ignore
				}
				startService();
				bind();
				Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerManager.startManager - media player manager is bound, awaiting connection...");
			} finally {
				// Clearing the flag does not end STARTING, because isBound with a null service
				// keeps isManagerStarting true until the connection arrives.
				isManagerStarting = false;
			}
		} finally {
			unlock();
		}
	}

	/**
	 * Returns quietly unless the manager is RUNNING, which includes the STARTING window before the
	 * connection arrives. The stop sequence shuts the service down, detaches the inner listener,
	 * unbinds, drops the service reference and stops the service, then reports MANAGER_STOPPED
	 * with true.
	 */
	public void stopManager() throws JalrevikMediaPlayerManagerException {
		try {
			lock();
			Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerManager.stopManager");
			if (!isManagerRunning() || isManagerStopping()) {
				Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerManager.stopManager - media player manager is already stopped or stopping, returning");
				return;
			}
			if (isManagerStarting()) {
				throw new JalrevikMediaPlayerManagerException("Unable to stop media player manager as the manager is currently starting");
			}
			try {
				isManagerStopping = true;
				try {
					dispatchEvent(LIFETIME_EVENT.MANAGER_STOPPING);
				} catch (Exception e) {
					// ignore
				}
				jalrevikMediaPlayerService.shutdown();
				if (jalrevikMediaPlayerService != null) {
					jalrevikMediaPlayerService.removeJalrevikMediaPlayerListener();
				}
				unbind();
				jalrevikMediaPlayerService = null;
				stopService();
				isManagerStopping = false;
				try {
					dispatchEvent(LIFETIME_EVENT.MANAGER_STOPPED, true);
				} catch (Exception e) {
					// ignore
				}
				// The next getInstance builds a new manager with an empty listener set, so
				// listeners registered on this instance are not carried over.
				inst = null;
				Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerManager.stopManager - media player manager is stopped");
			} finally {
				// Reset here as well, so a throwing shutdown or unbind still leaves the stopping
				// flag cleared.
				isManagerStopping = false;
			}
		} finally {
			unlock();
		}
	}


	/**
	 * Public so callers can hold the manager's lock across several calls; each lock must be paired
	 * with an unlock on the same thread, since ReentrantLock counts holds.
	 */
	public void lock() {
		lock.lock();
	}

	public void unlock() {
		lock.unlock();
	}

	// ===========================================================================
	// Media player callback methods
	// ===========================================================================
	public void addMediaPlayerCallbackListener(MediaPlayerCallbackListener mediaPlayerCallbackListener)
			throws JalrevikMediaPlayerManagerStateException {
		verifyManager();
		// Unlike manager listeners, these are registered with the service itself, so they need a
		// running manager.
		jalrevikMediaPlayerService.addMediaPlayerCallbackListener(mediaPlayerCallbackListener);
	}

	public void removeMediaPlayerCallbackListener(MediaPlayerCallbackListener mediaPlayerCallbackListener)
			throws JalrevikMediaPlayerManagerStateException {
		verifyManager();
		jalrevikMediaPlayerService.removeMediaPlayerCallbackListener(mediaPlayerCallbackListener);
	}

	// ===========================================================================
	// Media player controls methods
	// ===========================================================================
	public void initNewPlay(BrowseSnapshot browseSnapshot)
			throws JalrevikMediaPlayerManagerStateException, JalrevikMediaPlayerServiceException {
		verifyManager();
		jalrevikMediaPlayerService.initNewPlay(browseSnapshot);
	}

	public void initNewPlay(PlayList playList)
			throws JalrevikMediaPlayerManagerStateException, JalrevikMediaPlayerServiceException {
		verifyManager();
		jalrevikMediaPlayerService.initNewPlay(playList);
	}

	public PlayItem getCurrentPlayItem()
			throws JalrevikMediaPlayerManagerStateException,
			JalrevikMediaPlayerServiceStateException {
		verifyManager();
		return jalrevikMediaPlayerService.getCurrentPlayItem();
	}

	@Override
	public void setupPlayItem(PlayItem playItem, boolean isAutoStart)
			throws JalrevikMediaPlayerException {
		// Each control follows the same pattern: verify the manager is running, then delegate
		// unchanged to the service, whose exceptions reach the caller.
		verifyManager();
		jalrevikMediaPlayerService.setupPlayItem(playItem, isAutoStart);
	}

	@Override
	public void previousPlayItem() throws JalrevikMediaPlayerException {
		verifyManager();
		jalrevikMediaPlayerService.previousPlayItem();
	}

	@Override
	public void nextPlayItem() throws JalrevikMediaPlayerException {
		verifyManager();
		jalrevikMediaPlayerService.nextPlayItem();
	}

	@Override
	public void resetPlayItem() throws JalrevikMediaPlayerException {
		verifyManager();
		jalrevikMediaPlayerService.resetPlayItem();
	}

	@Override
	public boolean isSettingUp() throws JalrevikMediaPlayerException {
		verifyManager();
		return jalrevikMediaPlayerService.isSettingUp();
	}

	@Override
	public boolean isPlayingBack() throws JalrevikMediaPlayerException {
		verifyManager();
		return jalrevikMediaPlayerService.isPlayingBack();
	}

	@Override
	public void resumePlayBack() throws JalrevikMediaPlayerException {
		verifyManager();
		jalrevikMediaPlayerService.resumePlayBack();
	}

	@Override
	public void pausePlayBack() throws JalrevikMediaPlayerException {
		verifyManager();
		jalrevikMediaPlayerService.pausePlayBack();
	}

	@Override
	public void rewPlayBack(int seekMillis) throws JalrevikMediaPlayerException {
		verifyManager();
		// seekMillis is passed through as given; the manager applies no range check of its own.
		jalrevikMediaPlayerService.rewPlayBack(seekMillis);
	}

	@Override
	public void ffPlayBack(int seekMillis) throws JalrevikMediaPlayerException {
		verifyManager();
		jalrevikMediaPlayerService.ffPlayBack(seekMillis);
	}

	@Override
	public int getCurrentPosition() throws JalrevikMediaPlayerException {
		verifyManager();
		return jalrevikMediaPlayerService.getCurrentPosition();
	}

	@Override
	public int getDuration() throws JalrevikMediaPlayerException {
		verifyManager();
		return jalrevikMediaPlayerService.getDuration();
	}

	@Override
	public int getBufferPercentage() throws JalrevikMediaPlayerException {
		verifyManager();
		return jalrevikMediaPlayerService.getBufferPercentage();
	}

	@Override
	public void volumeUp() throws JalrevikMediaPlayerException {
		verifyManager();
		jalrevikMediaPlayerService.volumeUp();
	}

	@Override
	public void volumeDown() throws JalrevikMediaPlayerException {
		verifyManager();
		jalrevikMediaPlayerService.volumeDown();
	}

	// ===========================================================================
	// Private subclasses
	// ===========================================================================
	private class JalrevikMediaPlayerListenerImpl implements JalrevikMediaPlayerListener {

		/**
		 * Registered with the service in onServiceConnected. Each callback maps to one
		 * LIFETIME_EVENT, with its arguments passed in the order dispatchEvent casts them. Most
		 * callbacks swallow dispatch failures so the service's callback is not interrupted.
		 */
		@Override
		public void onConnected(String currentConnID, CONNECTION_TYPE connectionType, boolean isConnectionMobile) {
			try {
				dispatchEvent(JalrevikMediaPlayerManagerListener.LIFETIME_EVENT.CONNECTED,
						currentConnID,
						connectionType,
						isConnectionMobile);
			} catch (Exception e) {
				// ignore
			}
		}

		@Override
		public void onDifferentConnectionPermitted(String lastConnID, String currentConnID, CONNECTION_TYPE connectionType, boolean isConnectionMobile) {
			try {
				dispatchEvent(JalrevikMediaPlayerManagerListener.LIFETIME_EVENT.DIFFERENT_CONNECTION_PERMITTED,
						lastConnID,
						currentConnID,
						connectionType,
						isConnectionMobile);
			} catch (Exception e) {
				// ignore
			}
		}

		@Override
		public void onDifferentConnectionNotPermitted(String lastConnID, String currentConnID, CONNECTION_TYPE connectionType, boolean isConnectionMobile) {
			try {
				dispatchEvent(JalrevikMediaPlayerManagerListener.LIFETIME_EVENT.DIFFERENT_CONNECTION_NOT_PERMITTED,
						lastConnID,
						currentConnID,
						connectionType,
						isConnectionMobile);
			} catch (Exception e) {
				// ignore
			}
		}

		@Override
		public void onNoConnection(String lastConnID, boolean isWiFiEnabled, boolean hasAvailableMobileConnection) {
			try {
				dispatchEvent(JalrevikMediaPlayerManagerListener.LIFETIME_EVENT.NO_CONNECTION,
						lastConnID,
						isWiFiEnabled,
						hasAvailableMobileConnection);
			} catch (Exception e) {
				// ignore
			}
		}

		@Override
		public void onJalrevikMediaPlayerInitialising() {
			try {
				dispatchEvent(JalrevikMediaPlayerManagerListener.LIFETIME_EVENT.JALREVIK_MEDIA_PLAYER_INITIALISING);
			} catch (Exception e) {
				// ignore
			}
		}

		@Override
		public void onJalrevikMediaPlayerInitialised(PlayItem currentPlayItem) throws JalrevikMediaPlayerException {
			// Unlike most callbacks here, this one and the two play-item callbacks let dispatch
			// exceptions reach the service.
			dispatchEvent(JalrevikMediaPlayerManagerListener.LIFETIME_EVENT.JALREVIK_MEDIA_PLAYER_INITIALISED, currentPlayItem);
		}

		@Override
		public boolean onJalrevikMediaPlayerPreviousPlayItem(final PlayItem previousPlayItem) throws JalrevikMediaPlayerException {
			// Returns dispatchEvent's result, so the service sees false when no manager listener
			// is registered and the event was dropped.
			return dispatchEvent(JalrevikMediaPlayerManagerListener.LIFETIME_EVENT.JALREVIK_MEDIA_PLAYER_PREVIOUS_PLAY_ITEM, previousPlayItem);
		}

		@Override
		public boolean onJalrevikMediaPlayerNextPlayItem(final PlayItem nextPlayItem) throws JalrevikMediaPlayerException {
			return dispatchEvent(JalrevikMediaPlayerManagerListener.LIFETIME_EVENT.JALREVIK_MEDIA_PLAYER_NEXT_PLAY_ITEM, nextPlayItem);
		}

		@Override
		public void onJalrevikMediaPlayerFinishing() {
			try {
				dispatchEvent(JalrevikMediaPlayerManagerListener.LIFETIME_EVENT.JALREVIK_MEDIA_PLAYER_FINISHING);
			} catch (Exception e) {
				// ignore
			}
		}

		@Override
		public void onJalrevikMediaPlayerFinished() {
			try {
				dispatchEvent(JalrevikMediaPlayerManagerListener.LIFETIME_EVENT.JALREVIK_MEDIA_PLAYER_FINISHED);
			} catch (Exception e) {
				// ignore
			}
		}

		@Override
		public void onJalrevikMediaPlayerLifecycleError(Exception e, LIFECYCLE_EVENT lifecycleEvent) {
			try {
				// Named e1 because e is the error being forwarded to listeners.
				dispatchEvent(JalrevikMediaPlayerManagerListener.LIFETIME_EVENT.JALREVIK_MEDIA_PLAYER_LIFECYCLE_ERROR, e, lifecycleEvent);
			} catch (Exception e1) {
				// ignore
			}
		}

	}

}

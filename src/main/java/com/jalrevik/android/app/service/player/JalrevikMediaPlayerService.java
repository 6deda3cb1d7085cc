/*
 * Runs playback as a bound, foreground Android service that owns one media player at a time and
 * exposes its controls through LocalBinder. A new play starts a PlayListManager from a browse
 * snapshot or a play list. When its listener reports the first item, the service builds a local
 * audio, video or image player, or a remote control, and later control calls are delegated to that
 * player after verifyService. Lifecycle work (initialise, finish, connectivity and play-list
 * callbacks) is serialised on lifecycleMutex, with volatile flags marking initialising, finishing
 * and shutdown. Lifecycle and connectivity events go to a single manager listener through
 * dispatchEvent. Playback callbacks from the player are fanned out to a synchronised set of
 * listeners and also suspend or resume the core manager's self-destruct.
 */
package com.jalrevik.android.app.service.player;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.player.JalrevikMediaPlayerManagerListener.LIFETIME_EVENT;
import com.jalrevik.android.app.common.conf.Constants.JALREVIK_MEDIA_PLAYER_STATE;
import com.jalrevik.android.app.common.conn.AndroidConnectivityMonitor.CONNECTION_TYPE;
import com.jalrevik.android.app.common.conn.JalrevikConnectivityListener;
import com.jalrevik.android.app.common.conn.JalrevikConnectivityManager;
import com.jalrevik.android.app.common.core.NotificationHandler;
import com.jalrevik.android.app.common.player.AutoMediaPlayerCallbackListener;
import com.jalrevik.android.app.common.player.MediaPlayerCallbackListener;
import com.jalrevik.android.app.common.player.MediaPlayerControlsListener;
import com.jalrevik.android.app.common.player.external.ExternalMediaPlayerCallbackListener;
import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerException;
import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerListener;
import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerListener.LIFECYCLE_EVENT;
import com.jalrevik.android.app.common.type.BrowseSnapshot;
import com.jalrevik.android.app.common.type.PlayItem;
import com.jalrevik.android.app.common.type.PlayItem.MEDIA_TYPE;
import com.jalrevik.android.app.common.type.PlayList;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.base.BaseService;
import com.jalrevik.android.app.service.player.audio.AudioMediaPlayerServiceImpl;
import com.jalrevik.android.app.service.player.image.ImageMediaPlayerServiceImpl;
import com.jalrevik.android.app.service.player.playlist.PlayListManager;
import com.jalrevik.android.app.service.player.playlist.PlayListManagerListener;
import com.jalrevik.android.app.service.player.remote.RemoteControlServiceImpl;
import com.jalrevik.android.app.service.player.video.VideoMediaPlayerServiceImpl;
import com.jalrevik.control.api.common.type.Audio;
import com.jalrevik.control.api.common.type.Photo;
import com.jalrevik.control.api.common.type.Video;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Controls the lifecycle of a {@link JalrevikMediaPlayer} and provides an interface for interacting with it.
 */
public final class JalrevikMediaPlayerService extends BaseService implements MediaPlayerControlsListener
{
	// ---------------------------------------------------------------------
	// ---- CONSTANTS ----
	// ---------------------------------------------------------------------
	public enum CONNECTION_STATE
	{
		/**
		 * Set in onCreate from the connectivity manager's snapshot and afterwards by the
		 * connectivity listener; a different connection that is not permitted is recorded as
		 * NO_CONNECTION.
		 */
		CONNECTED,
		NO_CONNECTION
	}

	// ---------------------------------------------------------------------
	// ---- FIELDS ----
	// ---------------------------------------------------------------------
	/** Used for binding, once bound calls are passed through this reference. */
	private final IBinder binder = new LocalBinder();

	/** The core manager notification handler. */
	private NotificationHandler notificationHandler;

	/** The core manager Jalrevik connectivity manager. */
	private JalrevikConnectivityManager connectivityManager;

	/** Listens to connectivity changes for the Jalrevik server. */
	private JalrevikConnectivityListener connectivityListener;

	/** The current connection state. */
	private CONNECTION_STATE connectionState;

	/** The current connection type. */
	private CONNECTION_TYPE connectionType;

	/** Flag indicating if the current connection technology is mobile data. */
	private boolean isConnectionMobile;

	/**
	 * The Jalrevik media player creates and manages the state of the actual media players.
	 */
	private JalrevikMediaPlayer jalrevikMediaPlayer;

	/**
	 * Used to fetch more items, traverse at any point in the list and also allows hasNext() and hasPrevious() to be
	 * called to determine if other items are available.
	 */
	private PlayListManager playListManager;

	/** Listens to the play list manager for the first play item, no items or errors. */
	private PlayListManagerListener playListManagerListener;

	/** The callback listener from the Jalrevik manager service. */
	private JalrevikMediaPlayerListener managerServiceStateCallbackListener;

	/**
	 * A set of listeners interested in callbacks from the playback listener, for example, the media player activity or
	 * service notifications, such as updating the play status.
	 */
	private Set<MediaPlayerCallbackListener> mediaPlayerCallbackListeners;

	/** The internal listener the service uses to listen to callbacks from the Jalrevik media player. */
	private MediaPlayerCallbackListener internalMediaPlayerCallbackListener;

	/**
	 * Used for synchronisation of the initialise and finish lifecycle.
	 */
	private Object lifecycleMutex;

	/**
	 * Flag indicating that the Jalrevik media player is currently initialising.
	 */
	private volatile boolean isJalrevikMediaPlayerInitialising;

	/**
	 * Flag indicating that the Jalrevik media player is finishing.
	 * 
	 * <br/>
	 * This flag is used to prevent requests being received whilst the Jalrevik media player is finishing as the player
	 * maybe null at any point.
	 */
	private volatile boolean isJalrevikMediaPlayerFinishing;

	/**
	 * Flag indicating that the Jalrevik media player service is in the process of shutting down.
	 * 
	 * <br/>
	 * This is set at {@link #onDestroy()} and prevents the Jalrevik media player from being initialised again.
	 */
	private volatile boolean isShuttingDown;

	// ---------------------------------------------------------------------
	// ---- CLASSES ----
	// ---------------------------------------------------------------------
	public class LocalBinder extends Binder
	{
		/**
		 * Returns the enclosing service instance itself, so a bound client holds a direct
		 * reference and calls the public methods below on it.
		 */
		public JalrevikMediaPlayerService getService()
		{
			return JalrevikMediaPlayerService.this;
		}
	}

	// ---------------------------------------------------------------------
	// ---- CONSTRUCTORS ----
	// ---------------------------------------------------------------------
	public JalrevikMediaPlayerService()
	{
		// Created in the constructor, so it exists before onCreate or any callback synchronises on
		// it; nothing else assigns this field.
		lifecycleMutex = new Object();
	}

	// ---------------------------------------------------------------------
	// ---- OVERRIDES ----
	// ---------------------------------------------------------------------
	@Override
	public void onCreate()
	{
		super.onCreate();

		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.onCreate");

		// Both are looked up once and used for the service's whole life: the notification handler
		// by onStartCommand and the setup callback, and the connectivity manager again in
		// onDestroy to unregister the listener.
		notificationHandler = coreManager.getNotificationHandler();
		connectivityManager = coreManager.getJalrevikConnectivityManager();
		// Insertion-ordered, so callbacks reach listeners in registration order. The synchronized
		// wrapper guards add and remove, and every loop below also locks the set itself, as
		// iteration over Collections.synchronizedSet requires.
		mediaPlayerCallbackListeners = Collections.synchronizedSet(new LinkedHashSet<MediaPlayerCallbackListener>());

		try
		{
			// The connection snapshot and the listener registration both happen while the
			// manager's lock is held; the finally releases it even if either step throws.
			connectivityManager.lock();

			if (connectivityManager.hasConnection())
			{
				this.connectionState = CONNECTION_STATE.CONNECTED;
				this.connectionType = connectivityManager.getConnectionType();
				this.isConnectionMobile = connectivityManager.isConnectionMobile();
			}
			else
			{
				// Without a connection only the state is set; connectionType stays null and
				// isConnectionMobile stays false from the field defaults.
				this.connectionState = CONNECTION_STATE.NO_CONNECTION;
			}

			connectivityListener = new JalrevikConnectivityListenerImpl();
			connectivityManager.addConnectivityManagerListener(connectivityListener);
		}
		finally
		{
			connectivityManager.unlock();
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.onStartCommand - intent: " + intent
				+ ", flags: " + flags + ", startId: " + startId);

		// The start mode from the base class is returned unchanged; this override only adds the
		// foreground notification.
		int startCommand = super.onStartCommand(intent, flags, startId);

		// show the notification
		startForeground(R.layout.activity_media_player, notificationHandler.getJalrevikMediaPlayerNotification());

		return startCommand;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.onDestroy - service is shutting down...");

		// make sure no more requests get serviced
		isShuttingDown = true;

		// Both the connectivity listener and the manager listener are dropped before the player is
		// finished. FINISHING and FINISHED are therefore only logged by dispatchEvent and never
		// delivered. isShuttingDown, set above, keeps initialiseJalrevikMediaPlayer from starting a
		// new player after this point.
		connectivityManager.removeConnectivityManagerListener(connectivityListener);
		// After this, playback callbacks that the player sends during the teardown below reach no
		// registered listener.
		mediaPlayerCallbackListeners.clear();

		managerServiceStateCallbackListener = null;

		try
		{
			synchronized (lifecycleMutex)
			{
				// Finish runs if a player is ready, is initialising, or a play list manager is
				// still waiting for its first item. Example: after initNewPlay but before the
				// first item arrives, jalrevikMediaPlayer is null and playListManager is set, so
				// the third term alone triggers finish.
				if (isJalrevikMediaPlayerReady() || isJalrevikMediaPlayerInitialising() || playListManager != null)
				{
					finishJalrevikMediaPlayer();
				}
			}
		}
		catch (JalrevikMediaPlayerServiceException e)
		{
			// Only the refusal while initialising reaches this catch, since
			// finishJalrevikMediaPlayer catches its own teardown errors; it is logged so
			// stopForeground still runs.
			Log.e("Jalrevik-PlayerService", "JalrevikMediaPlayerService.onDestroy - an error occurred finishing "
					+ "the jalrevik media player", e);
		}

		// Passing true removes the notification when the service leaves the foreground.
		stopForeground(true);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.onBind - intent: " + intent);

		// Every bind receives the same LocalBinder instance.
		return binder;
	}

	@Override
	public String toString()
	{
		// Used in log lines; reports the connection fields, the player reference and the shutdown
		// flag, but not the initialising or finishing flags or the listeners.
		StringBuilder sb = new StringBuilder();

		sb.append("[connectionState=" + connectionState);
		sb.append(",connectionType=" + connectionType);
		sb.append(",isConnectionMobile=" + isConnectionMobile);
		sb.append(",jalrevikMediaPlayer=" + jalrevikMediaPlayer);
		sb.append(",isShuttingDown=" + isShuttingDown);
		sb.append("]");

		return sb.toString();
	}

	// ---------------------------------------------------------------------
	// ---- UTILTY METHODS ----
	// ---------------------------------------------------------------------
	private boolean dispatchEvent(LIFETIME_EVENT lifecycleEventType, Object... params) throws JalrevikMediaPlayerException
	{
		// Stays false for every event except the previous and next item events, whose listener
		// methods return whether the item was taken. With no listener every event is dropped and
		// false is returned, which callers of those two events treat as not received.
		boolean isReceived = false;

		if (managerServiceStateCallbackListener == null)
		{
			Log.w("Jalrevik-PlayerService", "JalrevikMediaPlayerService.dispatchEvent - no listener, dropping event"
					+ " [lifecycleEventType: " + lifecycleEventType + ", params: " + params + "]");
		}
		else
		{
			// params are positional and cast per event, so callers must pass exactly this shape.
			// Example: CONNECTED expects (String connection id, CONNECTION_TYPE, Boolean), and the
			// boolean argument is boxed by the varargs call. A wrong type or too few values throws
			// ClassCastException or ArrayIndexOutOfBoundsException out of this method.
			switch (lifecycleEventType)
			{
			case CONNECTED:
				managerServiceStateCallbackListener.onConnected((String) params[0],
						(CONNECTION_TYPE) params[1], (Boolean) params[2]);
				break;
			case NO_CONNECTION:
				// Takes the last connection id and two flags, in the order onConnectionLost passes
				// them: Wi-Fi enabled, then mobile connection available.
				managerServiceStateCallbackListener.onNoConnection((String) params[0], (Boolean) params[1],
						(Boolean) params[2]);
				break;
			case DIFFERENT_CONNECTION_PERMITTED:
				// Both different-connection events take the last id, the current id, the type and
				// the mobile flag, in that order.
				managerServiceStateCallbackListener.onDifferentConnectionPermitted((String) params[0],
						(String) params[1], (CONNECTION_TYPE) params[2], (Boolean) params[3]);
				break;
			case DIFFERENT_CONNECTION_NOT_PERMITTED:
				managerServiceStateCallbackListener.onDifferentConnectionNotPermitted((String) params[0],
						(String) params[1], (CONNECTION_TYPE) params[2], (Boolean) params[3]);
				break;
			case JALREVIK_MEDIA_PLAYER_INITIALISING:
				// Sent before the play list manager is created, so the listener hears of
				// initialising even when initialisation then fails.
				managerServiceStateCallbackListener.onJalrevikMediaPlayerInitialising();
				break;
			case JALREVIK_MEDIA_PLAYER_INITIALISED:
				managerServiceStateCallbackListener.onJalrevikMediaPlayerInitialised((PlayItem) params[0]);
				break;
			case JALREVIK_MEDIA_PLAYER_PREVIOUS_PLAY_ITEM:
				// Only these two events produce a return value; the listener's answer decides
				// whether callers fall back to playing the item themselves.
				isReceived = managerServiceStateCallbackListener.onJalrevikMediaPlayerPreviousPlayItem((PlayItem) params[0]);
				break;
			case JALREVIK_MEDIA_PLAYER_NEXT_PLAY_ITEM:
				isReceived = managerServiceStateCallbackListener.onJalrevikMediaPlayerNextPlayItem((PlayItem) params[0]);
				break;
			case JALREVIK_MEDIA_PLAYER_FINISHING:
				managerServiceStateCallbackListener.onJalrevikMediaPlayerFinishing();
				break;
			case JALREVIK_MEDIA_PLAYER_FINISHED:
				managerServiceStateCallbackListener.onJalrevikMediaPlayerFinished();
				break;
			case JALREVIK_MEDIA_PLAYER_LIFECYCLE_ERROR:
				// params[1] names the lifecycle phase that failed, which in this class is
				// INITIALISE or FINISH.
				managerServiceStateCallbackListener.onJalrevikMediaPlayerLifecycleError((Exception) params[0],
						(LIFECYCLE_EVENT) params[1]);
				break;
			}
		}

		return isReceived;
	}

	private boolean isJalrevikMediaPlayerInitialising()
	{
		return isJalrevikMediaPlayerInitialising;
	}

	private boolean isJalrevikMediaPlayerFinishing()
	{
		return isJalrevikMediaPlayerFinishing;
	}

	private boolean isJalrevikMediaPlayerReady()
	{
		// Ready needs all four: a player object, the player's own readiness, and neither lifecycle
		// flag set. A player in the middle of finishing therefore reads as not ready even while
		// jalrevikMediaPlayer is still non-null.
		return jalrevikMediaPlayer != null && jalrevikMediaPlayer.isReady() && !isJalrevikMediaPlayerInitialising()
				&& !isJalrevikMediaPlayerFinishing();
	}

	/**
	 * Initialises the Jalrevik media player. If the player is ready, then this no ops.
	 * 
	 * <br/>
	 * 
	 * <b>NOTE</b>: this method only starts the play list manager, the Jalrevik media player itself is created once the
	 * first play item available callback is received.
	 * 
	 * <br/>
	 * <b>NOTE</b>: errors during initialisation are not thrown but sent to the listener as a lifecycle error.
	 */
	private void initialiseJalrevikMediaPlayer(final BrowseSnapshot browseSnapshot, final PlayList playList)
			throws JalrevikMediaPlayerServiceException
	{
		synchronized (lifecycleMutex)
		{
			Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.initialiseJalrevikMediaPlayer - browseSnapshot: "
					+ browseSnapshot + ", playList: " + playList);

			// Order of checks: an existing or starting player wins over shutdown, shutdown is a
			// silent no-op, and only finishing throws to the caller. Example: an initNewPlay that
			// reaches here after onDestroy set isShuttingDown simply returns.
			if (isJalrevikMediaPlayerReady() || isJalrevikMediaPlayerInitialising())
			{
				Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.initialiseJalrevikMediaPlayer - "
						+ "jalrevik media player is already ready or initialising, returning");
			}
			else if (isShuttingDown)
			{
				Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.initialiseJalrevikMediaPlayer - "
						+ "service is shutting down, returning");
			}
			else if (isJalrevikMediaPlayerFinishing())
			{
				throw new JalrevikMediaPlayerServiceException("Unable to initialise jalrevik media player as "
						+ "the player is currently finishing");
			}
			else
			{
				try
				{
					// Cleared again in the finally below before the lock is released, so after
					// this method returns the state reads NOT_READY until the first-item callback
					// assigns a player.
					isJalrevikMediaPlayerInitialising = true;

					dispatchEvent(LIFETIME_EVENT.JALREVIK_MEDIA_PLAYER_INITIALISING);

					// start the play list manager, the first item arrives through the listener
					playListManagerListener = new PlayListManagerListenerImpl();
					// The manager is given this service and the listener; the listener's callbacks
					// take lifecycleMutex, so on another thread they wait until this block
					// releases it.
					playListManager = new PlayListManager(JalrevikMediaPlayerService.this, playListManagerListener);
					// Created before init because the first-item callback passes it to the
					// constructor of the player it builds.
					internalMediaPlayerCallbackListener = new MediaPlayerCallbackListenerImpl();

					// A browse snapshot takes precedence when both are given; each initNewPlay
					// overload supplies only one of them.
					if (browseSnapshot != null)
					{
						Log.d("Jalrevik-PlayerService", "JalrevikMediaPlayerService.initialiseJalrevikMediaPlayer - "
								+ "starting play list manager with browse snapshot: " + browseSnapshot);
						playListManager.init(browseSnapshot);
					}
					else if (playList != null)
					{
						Log.d("Jalrevik-PlayerService", "JalrevikMediaPlayerService.initialiseJalrevikMediaPlayer - "
								+ "starting play list manager with play list: " + playList);
						playListManager.init(playList);
					}
					else
					{
						// Caught below like any other exception: it is reported as a lifecycle
						// error, not thrown to the caller. The play list manager created above
						// stays assigned, so a later finish or new play still closes it.
						throw new JalrevikMediaPlayerServiceException("Both the play node and play list are null - "
								+ "nothing to play");
					}

					Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.initialiseJalrevikMediaPlayer - "
							+ "jalrevik media player is partially initialised, awaiting first play item "
							+ "available callback");
				}
				catch (Exception e)
				{
					Log.e("Jalrevik-PlayerService", "JalrevikMediaPlayerService.initialiseJalrevikMediaPlayer - "
							+ "an error occurred initialising the jalrevik media player", e);

					// attempt to notify
					try
					{
						// The failing phase is tagged INITIALISE; a failure while delivering the
						// error itself is swallowed.
						dispatchEvent(LIFETIME_EVENT.JALREVIK_MEDIA_PLAYER_LIFECYCLE_ERROR, e,
								LIFECYCLE_EVENT.INITIALISE);
					}
					catch (Exception e1)
					{
						// ignore
					}
				}
				finally
				{
					isJalrevikMediaPlayerInitialising = false;
				}
			}
		}
	}

	/**
	 * Finishes the Jalrevik media player. If the player has already finished or is finishing then this no ops.
	 * 
	 * <br/>
	 * 
	 * <b>NOTE</b>: the {@link #isJalrevikMediaPlayerFinishing} flag is used to prevent the player from being
	 * initialised.
	 */
	private void finishJalrevikMediaPlayer() throws JalrevikMediaPlayerServiceException
	{
		synchronized (lifecycleMutex)
		{
			Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.finishJalrevikMediaPlayer");

			// A player that is not ready and has no play list manager still waiting for its first
			// item is treated as already finished.
			if ((!isJalrevikMediaPlayerReady() && playListManager == null) || isJalrevikMediaPlayerFinishing())
			{
				Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.finishJalrevikMediaPlayer - "
						+ "jalrevik media player is already finished or finishing, returning");
			}
			else if (isJalrevikMediaPlayerInitialising())
			{
				// Refuses instead of waiting while initialising; initNewPlay lets this exception
				// propagate, while shutdown and onDestroy log it.
				throw new JalrevikMediaPlayerServiceException("Unable to finish jalrevik media player as "
						+ "the player is currently initialising");
			}
			else
			{
				try
				{
					// Setting this flag makes isJalrevikMediaPlayerReady false for the whole
					// teardown, so control calls are refused while fields are being nulled.
					isJalrevikMediaPlayerFinishing = true;

					// Dispatched while the old player and manager are still in place.
					dispatchEvent(LIFETIME_EVENT.JALREVIK_MEDIA_PLAYER_FINISHING);

					// Marking the listener redundant first makes any play-list callback that later
					// obtains lifecycleMutex do nothing, so it cannot build a player after
					// teardown. The cast holds because this field is only ever assigned a
					// PlayListManagerListenerImpl.
					if (playListManagerListener != null)
					{
						((PlayListManagerListenerImpl) playListManagerListener).isRedundant = true;
					}

					if (playListManager != null)
					{
						// The manager is closed before the player is finished, and each field is
						// nulled only after its close or finish call returns; if one call throws,
						// the fields after it keep their values.
						playListManager.close();
						playListManager = null;
					}

					if (jalrevikMediaPlayer != null)
					{
						jalrevikMediaPlayer.finish();
						jalrevikMediaPlayer = null;
					}

					// Only the callback listener is dropped; playListManagerListener stays
					// assigned and marked redundant until the next initialise replaces it.
					internalMediaPlayerCallbackListener = null;

					// Cleared before FINISHED is dispatched, so a listener reacting to that event
					// sees NOT_READY rather than FINISHING.
					isJalrevikMediaPlayerFinishing = false;

					dispatchEvent(LIFETIME_EVENT.JALREVIK_MEDIA_PLAYER_FINISHED);

					Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.finishJalrevikMediaPlayer - "
							+ "jalrevik media player is finished");
				}
				catch (Exception e)
				{
					Log.e("Jalrevik-PlayerService", "JalrevikMediaPlayerService.finishJalrevikMediaPlayer - "
							+ "an error occurred finishing the jalrevik media player", e);

					// attempt to notify
					try
					{
						// Tagged FINISH; the finally still clears the finishing flag, so a later
						// finish or initialise is not blocked by it.
						dispatchEvent(LIFETIME_EVENT.JALREVIK_MEDIA_PLAYER_LIFECYCLE_ERROR, e,
								LIFECYCLE_EVENT.FINISH);
					}
					catch (Exception e1)
					{
						// ignore
					}
				}
				finally
				{
					isJalrevikMediaPlayerFinishing = false;
				}
			}
		}
	}

	/**
	 * Verifies that the service is in a state of which it can be used.
	 * 
	 * @throws JalrevikMediaPlayerServiceStateException
	 */
	private void verifyService() throws JalrevikMediaPlayerServiceStateException
	{
		// Every public control call goes through this first, so jalrevikMediaPlayer is non-null in
		// those calls.
		if (!isJalrevikMediaPlayerReady())
		{
			// Covers a null player, a player not yet ready, and both lifecycle phases, for example
			// the gap after initNewPlay before the first item arrives.
			throw new JalrevikMediaPlayerServiceStateException("Unable to use Jalrevik media player service: "
					+ "jalrevik media player client is not ready (or is initialising/finishing)");
		}
	}

	// ---------------------------------------------------------------------
	// ---- PUBLIC METHODS ----
	// ---------------------------------------------------------------------
	public void addJalrevikMediaPlayerListener(JalrevikMediaPlayerListener jalrevikMediaPlayerListener)
	{
		// A single slot: a second add replaces the first listener, and the latest one receives
		// every lifecycle and connectivity event from then on.
		this.managerServiceStateCallbackListener = jalrevikMediaPlayerListener;
	}

	public void removeJalrevikMediaPlayerListener()
	{
		// Takes no argument and clears whichever listener is set; later events are logged and
		// dropped by dispatchEvent.
		this.managerServiceStateCallbackListener = null;
	}

	public void addMediaPlayerCallbackListener(MediaPlayerCallbackListener mediaPlayerCallbackListener)
	{
		// A listener already present is not added twice, because the backing set is a
		// LinkedHashSet.
		this.mediaPlayerCallbackListeners.add(mediaPlayerCallbackListener);
	}

	public void removeMediaPlayerCallbackListener(MediaPlayerCallbackListener mediaPlayerCallbackListener)
	{
		this.mediaPlayerCallbackListeners.remove(mediaPlayerCallbackListener);
	}

	public JALREVIK_MEDIA_PLAYER_STATE getJalrevikMediaPlayerState()
	{
		JALREVIK_MEDIA_PLAYER_STATE state;

		synchronized (lifecycleMutex)
		{
			// Checked in this order, so READY wins. After initNewPlay returns and before the first
			// item arrives none of the first three hold, and the result is NOT_READY.
			if (isJalrevikMediaPlayerReady())
			{
				state = JALREVIK_MEDIA_PLAYER_STATE.READY;
			}
			else if (isJalrevikMediaPlayerInitialising())
			{
				state = JALREVIK_MEDIA_PLAYER_STATE.INITIALISING;
			}
			else if (isJalrevikMediaPlayerFinishing())
			{
				state = JALREVIK_MEDIA_PLAYER_STATE.FINISHING;
			}
			else
			{
				state = JALREVIK_MEDIA_PLAYER_STATE.NOT_READY;
			}
		}

		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.getJalrevikMediaPlayerState - response, "
				+ "state: " + state);

		return state;
	}

	public void shutdown()
	{
		try
		{
			// Unlike onDestroy, this leaves isShuttingDown, both listener registrations and the
			// connectivity listener in place, so a new play can be started afterwards.
			synchronized (lifecycleMutex)
			{
				if (isJalrevikMediaPlayerReady() || isJalrevikMediaPlayerInitialising() || playListManager != null)
				{
					finishJalrevikMediaPlayer();
				}
			}
		}
		catch (JalrevikMediaPlayerServiceException e)
		{
			// Only the refusal while initialising reaches this catch; it is logged and not
			// rethrown.
			Log.e("Jalrevik-PlayerService", "JalrevikMediaPlayerService.shutdown - an error occurred finishing "
					+ "the jalrevik media player", e);
		}

		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.shutdown - response");
	}

	public void initNewPlay(BrowseSnapshot browseSnapshot) throws JalrevikMediaPlayerServiceException
	{
		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.initNewPlay - browseSnapshot: "
				+ browseSnapshot);

		// Finish and re-initialise run under one hold of lifecycleMutex. Java monitors are
		// reentrant, so the nested synchronized blocks in the two helpers do not deadlock, and no
		// callback from another thread can run between the two steps.
		synchronized (lifecycleMutex)
		{
			if (isJalrevikMediaPlayerReady() || isJalrevikMediaPlayerInitialising() || playListManager != null)
			{
				// If finishing is refused because a player is initialising, the exception
				// propagates and no new play is started.
				finishJalrevikMediaPlayer();
			}

			initialiseJalrevikMediaPlayer(browseSnapshot, null);
		}

		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.initNewPlay - response");
	}

	public void initNewPlay(PlayList playList) throws JalrevikMediaPlayerServiceException
	{
		// Same sequence as the browse-snapshot overload, with the play list as the source.
		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.initNewPlay - playList: " + playList);

		synchronized (lifecycleMutex)
		{
			if (isJalrevikMediaPlayerReady() || isJalrevikMediaPlayerInitialising() || playListManager != null)
			{
				finishJalrevikMediaPlayer();
			}

			initialiseJalrevikMediaPlayer(null, playList);
		}

		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.initNewPlay - response");
	}

	public PlayItem getCurrentPlayItem() throws JalrevikMediaPlayerServiceStateException
	{
		// Returns whatever item the player currently holds; throws the state exception when no
		// player is ready.
		verifyService();

		PlayItem currentPlayItem = jalrevikMediaPlayer.getPlayItem();

		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.getCurrentPlayItem - response, "
				+ "currentPlayItem: " + currentPlayItem);

		return currentPlayItem;
	}

	@Override
	public void setupPlayItem(PlayItem playItem, boolean isAutoStart) throws JalrevikMediaPlayerException
	{
		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.setupPlayItem - playItem: " + playItem
				+ ", isAutoStart: " + isAutoStart);

		// The item goes straight to the player; unlike the first-item path, no check of its media
		// type or node class is made here.
		verifyService();

		((MediaPlayerControlsListener) jalrevikMediaPlayer).setupPlayItem(playItem, isAutoStart);

		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.setupPlayItem - response");
	}

	@Override
	public void previousPlayItem() throws JalrevikMediaPlayerException
	{
		verifyService();

		// Checked first so getPrevious is only called when a previous item exists; otherwise the
		// call is just logged.
		if (playListManager.hasPrevious())
		{
			boolean isReceived;
			try
			{
				// The cursor moves back while the argument is evaluated, before the listener sees
				// the item.
				isReceived = dispatchEvent(LIFETIME_EVENT.JALREVIK_MEDIA_PLAYER_PREVIOUS_PLAY_ITEM,
						playListManager.getPrevious());
			}
			catch (JalrevikMediaPlayerException e)
			{
				// Only a JalrevikMediaPlayerException restores the cursor. Other exceptions leave it
				// moved.
				playListManager.getNext();
				throw new JalrevikMediaPlayerException("JalrevikMediaPlayerService.previousPlayItem - an error occurred "
						+ "handling the previous play item", e);
			}

			// Unlike handlePreviousPlayItem, an item the listener did not take is only logged
			// here: nothing is set up on the player and the cursor stays moved.
			if (!isReceived)
			{
				Log.w("Jalrevik-PlayerService", "JalrevikMediaPlayerService.previousPlayItem - media player activity "
						+ "never received previous item event");
			}
		}
		else
		{
			Log.w("Jalrevik-PlayerService", "JalrevikMediaPlayerService.previousPlayItem - previous called but no "
					+ "previous item to play");
		}

		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.previousPlayItem - response");
	}

	@Override
	public void nextPlayItem() throws JalrevikMediaPlayerException
	{
		verifyService();

		// Mirror of previousPlayItem with the directions swapped.
		if (playListManager.hasNext())
		{
			boolean isReceived;

			try
			{
				isReceived = dispatchEvent(LIFETIME_EVENT.JALREVIK_MEDIA_PLAYER_NEXT_PLAY_ITEM,
						playListManager.getNext());
			}
			catch (JalrevikMediaPlayerException e)
			{
				// Steps the cursor back before rethrowing; as in previousPlayItem, exception types
				// other than JalrevikMediaPlayerException leave it advanced.
				playListManager.getPrevious();
				throw new JalrevikMediaPlayerException("JalrevikMediaPlayerService.nextPlayItem - an error occurred "
						+ "handling the next play item", e);
			}

			// False means no listener is set or the listener declined. The item stays unplayed but
			// the cursor stays advanced, unlike handleNextPlayItem, which falls back to playing
			// it.
			if (!isReceived)
			{
				Log.w("Jalrevik-PlayerService", "JalrevikMediaPlayerService.nextPlayItem - media player activity "
						+ "never received next item event");
			}
		}
		else
		{
			Log.w("Jalrevik-PlayerService", "JalrevikMediaPlayerService.nextPlayItem - next called but no "
					+ "next item to play");
		}

		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.nextPlayItem - response");
	}

	@Override
	public void resetPlayItem() throws JalrevikMediaPlayerException
	{
		// Delegated after the readiness check; this service keeps no state of its own for the
		// reset.
		verifyService();

		((MediaPlayerControlsListener) jalrevikMediaPlayer).resetPlayItem();

		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.resetPlayItem - response");
	}

	@Override
	public boolean isSettingUp() throws JalrevikMediaPlayerException
	{
		verifyService();

		boolean isSettingUp = ((MediaPlayerControlsListener) jalrevikMediaPlayer).isSettingUp();

		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.isSettingUp - response, "
				+ "isSettingUp: " + isSettingUp);

		return isSettingUp;
	}

	@Override
	public boolean isPlayingBack() throws JalrevikMediaPlayerException
	{
		// Answered by the player alone; the service tracks no play state of its own.
		verifyService();

		boolean isPlaying = ((MediaPlayerControlsListener) jalrevikMediaPlayer).isPlayingBack();

		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.isPlayingBack - response, isPlaying: "
				+ isPlaying);

		return isPlaying;
	}

	@Override
	public void resumePlayBack() throws JalrevikMediaPlayerException
	{
		// If the player reports the resume through its callback listener, onResumePlayBack then
		// suspends the core manager's self-destruct.
		verifyService();

		((MediaPlayerControlsListener) jalrevikMediaPlayer).resumePlayBack();

		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.resumePlayBack - response");
	}

	@Override
	public void pausePlayBack() throws JalrevikMediaPlayerException
	{
		verifyService();

		((MediaPlayerControlsListener) jalrevikMediaPlayer).pausePlayBack();

		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.pausePlayBack - response");
	}

	@Override
	public void rewPlayBack(int seekMillis) throws JalrevikMediaPlayerException
	{
		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.rewPlayBack - seekMillis: " + seekMillis);

		// seekMillis is forwarded unchanged; no range or sign check is made here.
		verifyService();

		((MediaPlayerControlsListener) jalrevikMediaPlayer).rewPlayBack(seekMillis);

		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.rewPlayBack - response");
	}

	@Override
	public void ffPlayBack(int seekMillis) throws JalrevikMediaPlayerException
	{
		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.ffPlayBack - seekMillis: " + seekMillis);

		verifyService();

		((MediaPlayerControlsListener) jalrevikMediaPlayer).ffPlayBack(seekMillis);

		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.ffPlayBack - response");
	}

	@Override
	public int getCurrentPosition() throws JalrevikMediaPlayerException
	{
		// These three getters skip logging, unlike the other controls, and otherwise only
		// delegate.
		verifyService();

		int currentPosition = ((MediaPlayerControlsListener) jalrevikMediaPlayer).getCurrentPosition();

		// do not log

		return currentPosition;
	}

	@Override
	public int getDuration() throws JalrevikMediaPlayerException
	{
		verifyService();

		int duration = ((MediaPlayerControlsListener) jalrevikMediaPlayer).getDuration();

		// do not log

		return duration;
	}

	@Override
	public int getBufferPercentage() throws JalrevikMediaPlayerException
	{
		verifyService();

		int bufferPerc = ((MediaPlayerControlsListener) jalrevikMediaPlayer).getBufferPercentage();

		// do not log

		return bufferPerc;
	}

	@Override
	public void volumeUp() throws JalrevikMediaPlayerException
	{
		// Volume changes pass through; the matching callbacks below do not touch self-destruct.
		verifyService();

		((MediaPlayerControlsListener) jalrevikMediaPlayer).volumeUp();

		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.volumeUp - response");
	}

	@Override
	public void volumeDown() throws JalrevikMediaPlayerException
	{
		verifyService();

		((MediaPlayerControlsListener) jalrevikMediaPlayer).volumeDown();

		Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.volumeDown - response");
	}

	// ---------------------------------------------------------------------
	// ---- INNER CLASSES ----
	// ---------------------------------------------------------------------
	private class JalrevikConnectivityListenerImpl implements JalrevikConnectivityListener
	{
		@Override
		public void onConnectionEstablished(String currentConnID, CONNECTION_TYPE connectionType,
				boolean isConnectionMobile)
		{
			// Each connectivity callback takes lifecycleMutex, so the connection fields and the
			// event change together with respect to lifecycle steps. Any exception from the
			// listener is swallowed, so it never propagates into the connectivity manager.
			synchronized (lifecycleMutex)
			{
				Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.JalrevikConnectivityListenerImpl"
						+ ".onConnectionEstablished - currentConnID: " + currentConnID
						+ ", connectionType: " + connectionType + ", isConnectionMobile: " + isConnectionMobile);

				JalrevikMediaPlayerService.this.connectionState = CONNECTION_STATE.CONNECTED;
				JalrevikMediaPlayerService.this.connectionType = connectionType;
				JalrevikMediaPlayerService.this.isConnectionMobile = isConnectionMobile;

				try
				{
					JalrevikMediaPlayerService.this.dispatchEvent(LIFETIME_EVENT.CONNECTED, currentConnID,
							connectionType, isConnectionMobile);
				}
				catch (Exception e)
				{
					// ignore
				}
			}
		}

		@Override
		public void onConnectionReestablished(String currentConnID, CONNECTION_TYPE connectionType,
				boolean isConnectionMobile)
		{
			synchronized (lifecycleMutex)
			{
				Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.JalrevikConnectivityListenerImpl"
						+ ".onConnectionReestablished - currentConnID: " + currentConnID + ", connectionType: "
						+ connectionType + ", isConnectionMobile: " + isConnectionMobile);

				JalrevikMediaPlayerService.this.connectionState = CONNECTION_STATE.CONNECTED;
				JalrevikMediaPlayerService.this.connectionType = connectionType;
				JalrevikMediaPlayerService.this.isConnectionMobile = isConnectionMobile;

				try
				{
					// A re-established connection is reported to the listener as the same
					// CONNECTED event as a new one.
					JalrevikMediaPlayerService.this.dispatchEvent(LIFETIME_EVENT.CONNECTED, currentConnID,
							connectionType, isConnectionMobile);
				}
				catch (Exception e)
				{
					// ignore
				}
			}
		}

		@Override
		public void onDifferentConnectionEstablishedPermitted(String lastConnID, String currentConnID,
				CONNECTION_TYPE connectionType, boolean isConnectionMobile)
		{
			synchronized (lifecycleMutex)
			{
				Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.JalrevikConnectivityListenerImpl"
						+ ".onDifferentConnectionEstablishedPermitted - lastConnID: " + lastConnID
						+ ", currentConnID: " + currentConnID + ", connectionType: " + connectionType
						+ ", isConnectionMobile: " + isConnectionMobile);

				JalrevikMediaPlayerService.this.connectionState = CONNECTION_STATE.CONNECTED;
				JalrevikMediaPlayerService.this.connectionType = connectionType;
				JalrevikMediaPlayerService.this.isConnectionMobile = isConnectionMobile;

				try
				{
					JalrevikMediaPlayerService.this.dispatchEvent(LIFETIME_EVENT.DIFFERENT_CONNECTION_PERMITTED,
							lastConnID, currentConnID, connectionType, isConnectionMobile);
				}
				catch (Exception e)
				{
					// ignore
				}
			}
		}

		@Override
		public void onDifferentConnectionEstablishedNotPermitted(String lastConnID, String currentConnID,
				CONNECTION_TYPE connectionType, boolean isConnectionMobile)
		{
			synchronized (lifecycleMutex)
			{
				Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.JalrevikConnectivityListenerImpl"
						+ ".onDifferentConnectionEstablishedNotPermitted - lastConnID: " + lastConnID
						+ ", currentConnID: " + currentConnID + ", connectionType: " + connectionType
						+ ", isConnectionMobile: " + isConnectionMobile);

				// A connection that is not permitted counts as no connection, yet its type and
				// mobile flag are still recorded.
				JalrevikMediaPlayerService.this.connectionState = CONNECTION_STATE.NO_CONNECTION;
				JalrevikMediaPlayerService.this.connectionType = connectionType;
				JalrevikMediaPlayerService.this.isConnectionMobile = isConnectionMobile;

				try
				{
					JalrevikMediaPlayerService.this.dispatchEvent(LIFETIME_EVENT.DIFFERENT_CONNECTION_NOT_PERMITTED,
							lastConnID, currentConnID, connectionType, isConnectionMobile);
				}
				catch (Exception e)
				{
					// ignore
				}

				Log.w("Jalrevik-PlayerService", "JalrevikMediaPlayerService.JalrevikConnectivityListenerImpl"
						+ ".onDifferentConnectionEstablishedNotPermitted - roaming not permitted");
			}
		}

		@Override
		public void onConnectionLost(String lastConnID, boolean isWiFiEnabled, boolean hasAvailableMobileConnection)
		{
			synchronized (lifecycleMutex)
			{
				Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.JalrevikConnectivityListenerImpl"
						+ ".onConnectionLost - lastConnID: " + lastConnID + ", isWiFiEnabled: " + isWiFiEnabled
						+ ", hasAvailableMobileConnection: " + hasAvailableMobileConnection);

				JalrevikMediaPlayerService.this.connectionState = CONNECTION_STATE.NO_CONNECTION;
				// A lost connection clears the type to null and the mobile flag to false, the same
				// values onCreate leaves when there is no connection.
				JalrevikMediaPlayerService.this.connectionType = null;
				JalrevikMediaPlayerService.this.isConnectionMobile = false;

				try
				{
					// Arguments follow the NO_CONNECTION shape in dispatchEvent: id, Wi-Fi flag,
					// mobile-available flag.
					JalrevikMediaPlayerService.this.dispatchEvent(LIFETIME_EVENT.NO_CONNECTION, lastConnID, isWiFiEnabled,
							hasAvailableMobileConnection);
				}
				catch (Exception e)
				{
					// ignore
				}
			}
		}

		/**
		 * No state change and no event for an available mobile connection.
		 */
		@Override
		public void onMobileConnectionAvailable(String currentConnID, CONNECTION_TYPE connectionType)
		{
			// ignore
		}
	}

	/**
	 * Listens to the play list manager and creates the Jalrevik media player once the first play item is available.
	 */
	private class PlayListManagerListenerImpl implements PlayListManagerListener
	{
		/**
		 * This is read and written only under lifecycleMutex, both here and in
		 * finishJalrevikMediaPlayer.
		 */
		private boolean isRedundant;

		@Override
		public void onFirstPlayItemAvailable(PlayItem playItem)
		{
			synchronized (lifecycleMutex)
			{
				// A listener left over from a finished play is redundant; its late callbacks stop
				// here without creating a player.
				if (!isRedundant)
				{
					// A folder as first item gets a toast and no player. playListManager stays
					// set, so the state reads NOT_READY and the next finish still closes the
					// manager.
					if (playItem.getMediaType() == MEDIA_TYPE.FOLDER)
					{
						Log.w("Jalrevik-PlayerService", "JalrevikMediaPlayerService.PlayListManagerListenerImpl"
								+ ".onFirstPlayItemAvailable - first item is a folder");

						ToastUtils.showToastShort(4, JalrevikMediaPlayerService.this,
								getString(R.string.media_player_no_items_available_error_text));
					}
					else
					{
						boolean isAutoStart = false;

						// embedded playback: create a local media player for the media type
						if (playItem.isMediaPlayerEmbedded())
						{
							// Audio starts at once; video and photo players are created without
							// auto start. A media type with no case here assigns no player and
							// leaves isAutoStart false.
							switch (playItem.getMediaType())
							{
							case AUDIO:
								// Each player is given this service and
								// internalMediaPlayerCallbackListener, whose callbacks fan out to
								// mediaPlayerCallbackListeners.
								jalrevikMediaPlayer = new AudioMediaPlayerServiceImpl(JalrevikMediaPlayerService.this,
										internalMediaPlayerCallbackListener);
								isAutoStart = true;
								break;
							case VIDEO:
								jalrevikMediaPlayer = new VideoMediaPlayerServiceImpl(JalrevikMediaPlayerService.this,
										internalMediaPlayerCallbackListener);
								isAutoStart = false;
								break;
							case PHOTO:
								jalrevikMediaPlayer = new ImageMediaPlayerServiceImpl(JalrevikMediaPlayerService.this,
										internalMediaPlayerCallbackListener);
								isAutoStart = false;
								break;
							}
						}
						// otherwise create a remote control
						else
						{
							// Non-embedded items of any media type are driven through a remote
							// control, and it is always auto-started.
							jalrevikMediaPlayer = new RemoteControlServiceImpl(JalrevikMediaPlayerService.this,
									internalMediaPlayerCallbackListener);

							// autoplay with a remote control
							isAutoStart = true;
						}

						Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.PlayListManagerListenerImpl"
								+ ".onFirstPlayItemAvailable - mediaPlayer: " + jalrevikMediaPlayer + ", isAutoStart: "
								+ isAutoStart);

						// this signals that the underlying jalrevik media player is initialised and ready to be used
						try
						{
							// INITIALISED is sent before any setup call, so the listener learns of
							// the player first; for video and photo no setup call follows in this
							// method.
							JalrevikMediaPlayerService.this.dispatchEvent(
									LIFETIME_EVENT.JALREVIK_MEDIA_PLAYER_INITIALISED, playItem);
						}
						catch (JalrevikMediaPlayerException e)
						{
							// the player is already set up, so the error is only logged
							Log.e("Jalrevik-PlayerService", "JalrevikMediaPlayerService.PlayListManagerListenerImpl"
									+ ".onFirstPlayItemAvailable - an error occurred handling the jalrevik meida player "
									+ "initialised callback, jalrevikMediaPlayer: " + jalrevikMediaPlayer + ", playItem: "
									+ playItem, e);
						}

						if (isAutoStart)
						{
							Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.PlayListManagerListenerImpl"
									+ ".onFirstPlayItemAvailable - autostarting first play item, playItem: "
									+ playItem);

							try
							{
								// Auto start also requires the node to be an Audio, Photo or
								// Video; any other node class is only logged and left unplayed,
								// though the player already exists.
								if (playItem.getMediaType() == MEDIA_TYPE.FOLDER
										|| (!(playItem.getNode() instanceof Audio)
												&& !(playItem.getNode() instanceof Photo) && !(playItem
												.getNode() instanceof Video)))
								{
									Log.e("Jalrevik-PlayerService", "JalrevikMediaPlayerService.PlayListManagerListenerImpl"
											+ ".onFirstPlayItemAvailable - unable to handle play item of type "
											+ "Folder or unplayable class type, playItem: " + playItem);
								}
								else
								{
									((MediaPlayerControlsListener) jalrevikMediaPlayer).setupPlayItem(playItem,
											isAutoStart);
								}
							}
							catch (JalrevikMediaPlayerException e)
							{
								Log.e("Jalrevik-PlayerService", "JalrevikMediaPlayerService.PlayListManagerListenerImpl"
										+ ".onFirstPlayItemAvailable - an error occurred auto starting the first play "
										+ "item, jalrevikMediaPlayer: " + jalrevikMediaPlayer + ", playItem: " + playItem, e);
							}
						}
					}
				}
			}
		}

		@Override
		public void onNoPlayItemsAvailable()
		{
			synchronized (lifecycleMutex)
			{
				// Only a toast; no player is created, and the play list manager stays assigned
				// until the next finish.
				if (!isRedundant)
				{
					Log.w("Jalrevik-PlayerService", "JalrevikMediaPlayerService.PlayListManagerListenerImpl"
							+ ".onNoPlayItemsAvailable");

					ToastUtils.showToastShort(4, JalrevikMediaPlayerService.this,
							getString(R.string.media_player_no_items_available_error_text));
				}
			}
		}

		@Override
		public void onError(Exception exception)
		{
			synchronized (lifecycleMutex)
			{
				// Fetch errors from the play list manager are logged and shown as a toast; they
				// are not sent to the lifecycle listener.
				if (!isRedundant)
				{
					Log.e("Jalrevik-PlayerService", "JalrevikMediaPlayerService.PlayListManagerListenerImpl"
							+ ".onError - an error occurred fetching play items for the play list manager", exception);

					ToastUtils.showToastShort(4, JalrevikMediaPlayerService.this,
							getString(R.string.media_player_fetching_items_error_text));
				}
			}
		}
	}

	/**
	 * The Jalrevik media player service callback listener.
	 * 
	 * <br/>
	 * This receives callbacks from the Jalrevik media player and forwards them onto other listeners.
	 */
	public class MediaPlayerCallbackListenerImpl implements MediaPlayerCallbackListener,
			AutoMediaPlayerCallbackListener, ExternalMediaPlayerCallbackListener
	{
		@Override
		public void onSetupPlayItem(PlayItem playItem, boolean isAutoStart)
		{
			// The notification is updated before the listeners are called, even when the set is
			// empty.
			notificationHandler.updateJalrevikMediaPlayerNotification(playItem);

			// The set stays locked for the whole loop. A listener must not add or remove listeners
			// from inside its callback, because that changes the set mid-iteration and throws
			// ConcurrentModificationException.
			synchronized (mediaPlayerCallbackListeners)
			{
				for (MediaPlayerCallbackListener mediaPlayerCallbackListener : mediaPlayerCallbackListeners)
				{
					mediaPlayerCallbackListener.onSetupPlayItem(playItem, isAutoStart);
				}
			}

			// Self-destruct is suspended only for an auto-started item; an item set up without
			// auto start resumes it. The callbacks below follow the same rule: resume, rewind and
			// fast forward suspend, finish and pause resume, volume leaves it alone.
			if (isAutoStart)
			{
				coreManager.suspendSelfDestructDueToPlaying();
			}
			else
			{
				coreManager.resumeSelfDestructAfterPlaying();
			}
		}

		@Override
		public void onFinishPlayItem(PlayItem playItem)
		{
			synchronized (mediaPlayerCallbackListeners)
			{
				for (MediaPlayerCallbackListener mediaPlayerCallbackListener : mediaPlayerCallbackListeners)
				{
					mediaPlayerCallbackListener.onFinishPlayItem(playItem);
				}
			}

			// Finishing an item always resumes self-destruct, whatever comes next.
			coreManager.resumeSelfDestructAfterPlaying();
		}

		@Override
		public void onPreviousPlayItem()
		{
			// These three throw to whichever caller invokes them; navigation runs through the auto
			// and external callbacks and the service's own methods instead.
			throw new UnsupportedOperationException("Unsupported - no callback needed");
		}

		@Override
		public void onNextPlayItem()
		{
			throw new UnsupportedOperationException("Unsupported - no callback needed");
		}

		@Override
		public void onResetPlayItem()
		{
			throw new UnsupportedOperationException("Unsupported - no callback needed");
		}

		@Override
		public void onResumePlayBack()
		{
			synchronized (mediaPlayerCallbackListeners)
			{
				for (MediaPlayerCallbackListener mediaPlayerCallbackListener : mediaPlayerCallbackListeners)
				{
					mediaPlayerCallbackListener.onResumePlayBack();
				}
			}

			coreManager.suspendSelfDestructDueToPlaying();
		}

		@Override
		public void onPausePlayBack()
		{
			synchronized (mediaPlayerCallbackListeners)
			{
				for (MediaPlayerCallbackListener mediaPlayerCallbackListener : mediaPlayerCallbackListeners)
				{
					mediaPlayerCallbackListener.onPausePlayBack();
				}
			}

			coreManager.resumeSelfDestructAfterPlaying();
		}

		@Override
		public void onRewPlayBack(int currentPosition)
		{
			synchronized (mediaPlayerCallbackListeners)
			{
				for (MediaPlayerCallbackListener mediaPlayerCallbackListener : mediaPlayerCallbackListeners)
				{
					mediaPlayerCallbackListener.onRewPlayBack(currentPosition);
				}
			}

			coreManager.suspendSelfDestructDueToPlaying();
		}

		@Override
		public void onFfPlayBack(int currentPosition)
		{
			synchronized (mediaPlayerCallbackListeners)
			{
				for (MediaPlayerCallbackListener mediaPlayerCallbackListener : mediaPlayerCallbackListeners)
				{
					mediaPlayerCallbackListener.onFfPlayBack(currentPosition);
				}
			}

			coreManager.suspendSelfDestructDueToPlaying();
		}

		@Override
		public void onVolumeUp()
		{
			synchronized (mediaPlayerCallbackListeners)
			{
				for (MediaPlayerCallbackListener mediaPlayerCallbackListener : mediaPlayerCallbackListeners)
				{
					mediaPlayerCallbackListener.onVolumeUp();
				}
			}
		}

		@Override
		public void onVolumeDown()
		{
			synchronized (mediaPlayerCallbackListeners)
			{
				for (MediaPlayerCallbackListener mediaPlayerCallbackListener : mediaPlayerCallbackListeners)
				{
					mediaPlayerCallbackListener.onVolumeDown();
				}
			}
		}

		@Override
		public void onError(boolean isFatal, PlayItem playItem, String errorMessage, Exception e)
		{
			synchronized (mediaPlayerCallbackListeners)
			{
				// With no registered listener the error is shown as a toast built from the node
				// name, so playItem and its node must be non-null on that branch.
				if (!mediaPlayerCallbackListeners.isEmpty())
				{
					for (MediaPlayerCallbackListener mediaPlayerCallbackListener : mediaPlayerCallbackListeners)
					{
						mediaPlayerCallbackListener.onError(isFatal, playItem, errorMessage, e);
					}
				}
				else
				{
					ToastUtils.showToastShort(4, JalrevikMediaPlayerService.this,
							playItem.getNode().getName() + ": " + errorMessage);
				}
			}
		}

		/**
		 * AUTO MEDIA PLAYER CALLBACKS.
		 */
		@Override
		public void onFinishAutoNextPlayItem() throws JalrevikMediaPlayerException
		{
			Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.MediaPlayerCallbackListenerImpl"
					+ ".onFinishAutoNextPlayItem");

			// An auto-advance at the end of an item takes the same path as an external next
			// command.
			handleNextPlayItem();
		}

		/**
		 * EXTERNAL MEDIA PLAYER CALLBACKS.
		 */
		@Override
		public void onExternalResumePlayBack() throws JalrevikMediaPlayerException
		{
			Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.MediaPlayerCallbackListenerImpl"
					+ ".onExternalResumePlayBack");

			// External resume and pause bypass verifyService and lifecycleMutex and call the
			// player directly; their errors are only logged, never thrown.
			try
			{
				((MediaPlayerControlsListener) jalrevikMediaPlayer).resumePlayBack();
			}
			catch (JalrevikMediaPlayerException e)
			{
				// this exception isn't propagated
				Log.e("Jalrevik-PlayerService", "JalrevikMediaPlayerService.MediaPlayerCallbackListenerImpl"
						+ ".onExternalResumePlayBack - an error occurred trying resume play back", e);
			}
		}

		@Override
		public void onExternalPausePlayBack() throws JalrevikMediaPlayerException
		{
			Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.MediaPlayerCallbackListenerImpl"
					+ ".onExternalPausePlayBack");

			try
			{
				((MediaPlayerControlsListener) jalrevikMediaPlayer).pausePlayBack();
			}
			catch (JalrevikMediaPlayerException e)
			{
				// this exception isn't propagated
				Log.e("Jalrevik-PlayerService", "JalrevikMediaPlayerService.MediaPlayerCallbackListenerImpl"
						+ ".onExternalPausePlayBack - an error occurred trying pause play back", e);
			}
		}

		@Override
		public void onExternalPreviousPlayItem() throws JalrevikMediaPlayerException
		{
			Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.MediaPlayerCallbackListenerImpl"
					+ ".onExternalPreviousPlayItem");

			// External navigation uses the fallback handlers, which play the item themselves if no
			// listener takes it.
			handlePreviousPlayItem();
		}

		@Override
		public void onExternalNextPlayItem() throws JalrevikMediaPlayerException
		{
			Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.MediaPlayerCallbackListenerImpl"
					+ ".onExternalNextPlayItem");

			handleNextPlayItem();
		}

		private void handleNextPlayItem() throws JalrevikMediaPlayerException
		{
			// Needs playListManager and jalrevikMediaPlayer to be set, that is, a play that has
			// not been finished. The cursor advances; if the listener declines, the item is set up
			// with auto start, and the cursor is stepped back only if that setup fails. An
			// exception from dispatchEvent itself propagates with the cursor still advanced.
			if (playListManager.hasNext())
			{
				PlayItem nextPlayItem = playListManager.getNext();

				boolean isReceived = dispatchEvent(LIFETIME_EVENT.JALREVIK_MEDIA_PLAYER_NEXT_PLAY_ITEM,
						nextPlayItem);

				if (!isReceived)
				{
					Log.w("Jalrevik-PlayerService", "JalrevikMediaPlayerService.MediaPlayerCallbackListenerImpl"
							+ ".handleNextPlayItem - media player activity never received next item event");

					try
					{
						// this serves as a default implementation for handling a situation where the next item
						// event isn't received, simple just auto play the next play item
						((MediaPlayerControlsListener) jalrevikMediaPlayer).setupPlayItem(nextPlayItem, true);
					}
					catch (JalrevikMediaPlayerException e)
					{
						Log.e("Jalrevik-PlayerService", "JalrevikMediaPlayerService.MediaPlayerCallbackListenerImpl"
								+ ".handleNextPlayItem - an error occurred trying auto play the next play item", e);

						// Steps back so the cursor points at the item that was still playing.
						playListManager.getPrevious();
					}
				}
			}
			else
			{
				Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.MediaPlayerCallbackListenerImpl"
						+ ".handleNextPlayItem - no next item to play");
			}
		}

		private void handlePreviousPlayItem() throws JalrevikMediaPlayerException
		{
			// Mirror of handleNextPlayItem with the directions swapped: getPrevious to move, and
			// getNext to restore after a failed setup.
			if (playListManager.hasPrevious())
			{
				PlayItem previousPlayItem = playListManager.getPrevious();

				boolean isReceived = dispatchEvent(LIFETIME_EVENT.JALREVIK_MEDIA_PLAYER_PREVIOUS_PLAY_ITEM,
						previousPlayItem);

				if (!isReceived)
				{
					Log.w("Jalrevik-PlayerService", "JalrevikMediaPlayerService.MediaPlayerCallbackListenerImpl"
							+ ".handlePreviousPlayItem - media player activity never received previous item event");

					try
					{
						// this serves as a default implementation for handling a situation where the previous item
						// event isn't received, simple just auto play the previous play item
						((MediaPlayerControlsListener) jalrevikMediaPlayer).setupPlayItem(previousPlayItem, true);
					}
					catch (JalrevikMediaPlayerException e)
					{
						Log.e("Jalrevik-PlayerService", "JalrevikMediaPlayerService.MediaPlayerCallbackListenerImpl"
								+ ".handlePreviousPlayItem - an error occurred trying auto play the previous "
								+ "play item", e);

						// Steps forward again so the cursor is back on the item that was playing.
						playListManager.getNext();
					}
				}
			}
			else
			{
				Log.i("Jalrevik-PlayerService", "JalrevikMediaPlayerService.MediaPlayerCallbackListenerImpl"
						+ ".handlePreviousPlayItem - no previous item to play");
			}
		}
	}

}

/*
 * Tracks the user's chosen media source and player, each either local or remote, and keeps a
 * remembered source/player pair for the current connection. Each setter records the device, sets a
 * per-side state, copies the name and UUID into the pair, and then calls recalculateState. That
 * method combines the two states into the selector state. When a remote source meets a local
 * player, it starts a background connection-create task instead. When startup has finished and the
 * network client runs, onStart and the network-manager callbacks run the same sequence: reconcile
 * the stored pair with discovered devices, register the device event listener, fetch unregistered
 * master devices, and show any pending share dialog. Pending sharing blocks the
 * unregistered-master prompts, and only one claim dialog is open at a time.
 */
package com.jalrevik.android.app.client.app;

import com.jalrevik.android.app.common.conf.Constants;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.app.callback.HandleButtonPressCallback;
import com.jalrevik.android.app.client.app.callback.HandleUnregisteredJalrevikMasterCallback;
import com.jalrevik.android.app.client.app.callback.HomeActivityCallback;
import com.jalrevik.android.app.client.app.callback.HomeFragmentCallback;
import com.jalrevik.android.app.client.app.callback.SelectorActivityCallback;
import com.jalrevik.android.app.client.base.NetworkManagerListenerImpl;
import com.jalrevik.android.app.client.base.JalrevikAppFragmentActivity;
import com.jalrevik.android.app.client.common.MediaSourcePlayerPair;
import com.jalrevik.android.app.client.net.JalrevikNetworkManager;
import com.jalrevik.android.app.client.net.JalrevikNetworkManagerException;
import com.jalrevik.android.app.client.net.JalrevikNetworkManagerListener;
import com.jalrevik.android.app.client.task.impl.ConnectionCreateTask;
import com.jalrevik.android.app.client.task.impl.UnregisteredJalrevikMasterDevicesFetchTask;
import com.jalrevik.android.app.client.task.impl.callback.ConnectionCreateCallback;
import com.jalrevik.android.app.client.task.impl.callback.UnregisteredJalrevikMasterDevicesFetchCallback;
import com.jalrevik.android.app.client.ui.DialogUtils;
import com.jalrevik.android.app.common.conn.JalrevikConnectivityManager;
import com.jalrevik.android.app.common.db.DatabaseException;
import com.jalrevik.android.app.common.net.MediaDeviceEventListener;
import com.jalrevik.android.app.common.net.JalrevikNetworkException;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.ConfigUtils;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.MediaUtils;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.custom.DefaultSourcePlayerUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.Domain;
import com.jalrevik.control.api.common.type.Node;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Home screen of the client. It holds the selected media source and player, local or remote, and
 * folds the two into a selector state. It starts a shift when a remote source meets a local
 * player. It also shows the share-to dialog for incoming SEND intents and prompts the user to
 * claim unregistered Jalrevik master devices.
 */
public final class HomeActivity extends JalrevikAppFragmentActivity implements HomeActivityCallback, SelectorActivityCallback, ConnectionCreateCallback, UnregisteredJalrevikMasterDevicesFetchCallback, HandleUnregisteredJalrevikMasterCallback
{
	/**
	 * Remembered pair keyed by connection id and access point id. It is loaded from the database
	 * in updateSourcePlayerState, created lazily by the local setters, and persisted by
	 * storeMediaSourcePlayerPair. resetState sets it back to null.
	 */
	private MediaSourcePlayerPair currentSourcePlayerPair;
	
	/**
	 * Set only for a remote source; setRemoteMediaSource rejects a null domain.
	 */
	private Domain sourceDomain;
	/**
	 * Holds either a local source or the selected remote source device; sourceState says which.
	 */
	private Device mediaSource;
	
	/**
	 * Set together with playerUsername by setRemoteMediaPlayerPlace, which rejects null for
	 * either.
	 */
	private Domain playerDomain;
	/**
	 * Only ever holds a local player device; a remote player is described by playerUsername and
	 * playerDomain instead.
	 */
	private Device mediaPlayer;
	private String playerUsername;
	
	/**
	 * Derived value, rewritten from sourceState and playerState by recalculateState and otherwise
	 * only reset or restored from the saved bundle.
	 */
	private MEDIA_DEVICE_SELECTOR_STATE selectorState;
	private MEDIA_SOURCE_STATE sourceState;
	private MEDIA_PLAYER_STATE playerState;
	/**
	 * Records which kind of shift recalculateState chose. It is passed to the connection-create
	 * task and saved across recreation.
	 */
	private MEDIA_DEVICE_POST_SHIFT_STATE postShiftState;
	
	/**
	 * Kept so a second shift is not started while this task is still running.
	 */
	private ConnectionCreateTask connectionCreateTask;
	
	/**
	 * True from a successfully parsed SEND intent until handleShareTo shows the dialog. While
	 * true, unregistered master prompts and fetches are skipped.
	 */
	private boolean isSharing;
	private Node shareNode;
	
	/**
	 * Exit options set just before finish, then read in onDestroy and passed to shutdown.
	 */
	private boolean isNotifyUserOnExit;
	private boolean isCompleteExit;
	
    /**
     * True while a claim dialog is on screen; cleared only by the complete or abort registration
     * callbacks.
     */
    private boolean isHandlingUnregisteredJalrevikDevice;    
    private UnregisteredJalrevikMasterDevicesFetchTask unregisteredJalrevikMasterDevicesFetchTask;
	
	/**
	 * Created in onCreate, added whenever the network client is found running, and removed in
	 * onStop.
	 */
	private MediaDeviceEventListener mediaDeviceEventListener;
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        Log.i("Jalrevik-Client", "HomeActivity.onCreate");
        setContentView(R.layout.activity_home);
        
        // Restoring from the bundle throws when a required state key is absent. In that case the
        // activity falls back to a fresh init, as if there were no bundle.
        boolean isStateInited = false;
        if (savedInstanceState != null) {
	        try {
	        	reInitState(savedInstanceState);
	        	isStateInited = true;
	        } catch (Exception e) {
	        	Log.w("Jalrevik-Client", "HomeActivity.onCreate - unable to re-init state", e);
	        }
        }
        
        // The home fragment is added only on a fresh init. On recreation the fragment manager
        // restores it.
        if (!isStateInited) {
	        try {
	        	initState();
	        } catch (Exception e) {
	        	Log.e("Jalrevik-Client", "HomeActivity.onCreate - an error occurred trying to init the activity state", e);
				// Ends the activity before the action bar and listener are set up, so
				// mediaDeviceEventListener stays null; onStop checks for that.
				ToastUtils.showToastShort(4, this, getString(R.string.default_error_text));
				setResult(Activity.RESULT_CANCELED);
				finish();
				return;
	        }
	        
	        // Add the Jalrevik home fragment allowing selection of media sources/players.
	        Fragment fragment = HomeFragment.newInstance();
	        FragmentManager manager = getSupportFragmentManager();
	        FragmentTransaction trans = manager.beginTransaction();
	        // Uses replace so a fresh init never stacks a second home fragment in the same
	        // container; refreshUI later finds it by this container id.
	        trans.replace(R.id.home_frag, fragment, "JalrevikHomeFragment");
	        trans.commit();
        }
        
		
		// If not a tablet in landscape mode, remove any/all previous remaining secondary fragments.
		if (!AndroidUtils.isTabletLandscapeOrientation(this)) {
			FragmentManager manager = getSupportFragmentManager();
	        Fragment existingSecFragment = manager.findFragmentById(R.id.home_sec_frag);
	        if (existingSecFragment != null) {
	        	Log.i("Jalrevik-Client", "HomeActivity.onCreate - device not a tablet/not in landscape orientation, removing existing secondary fragment: " + existingSecFragment);
		        FragmentTransaction trans = manager.beginTransaction();
		        trans.remove(existingSecFragment);
		        trans.commit();
		        // Runs the removal at once so later setup and lookups of home_sec_frag no longer
		        // see the fragment.
		        manager.executePendingTransactions();
			}
		}
		
		actionBarHelper.setup();
		actionBarHelper.setForHome();
		
		// Created on every onCreate that gets this far. Registration only happens later, once the
		// network client is running.
		mediaDeviceEventListener = new MediaDeviceEventListenerImpl();
		
		Log.i("Jalrevik-Client", "HomeActivity.onCreate - *** build version: " + AndroidUtils.getVersionInfo(this));
		Log.i("Jalrevik-Client", "HomeActivity.onCreate - *** device info: " + AndroidUtils.getDeviceInfo(this));
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Takes exactly one of three paths: app shut down (nothing to do), startup not finished
		// (gate through storage, terms and splash), or network client running (reconcile and
		// prompt).
		boolean isStartupFinished = coreManager.isStartupFinished();
        Log.i("Jalrevik-Client", "HomeActivity.onStart - isStartupFinished: " + isStartupFinished);

        // Nothing is started here because onDestroy clears this flag and relaunches the app.
        if (PreferencesUtils.isAppShutdown(this)) {
        	Log.w("Jalrevik-Client", "HomeActivity.onStart - app is shutdown, exit...");
        } else if (!isStartupFinished) {
        	if (!AndroidUtils.isExternalStorageMounted()) {
            	Log.w("Jalrevik-Client", "HomeActivity.onStart - external storage not mounted, exit...");
	        	DialogUtils.showFatalErrorMessageDialog(this, getString(R.string.home_external_storage_not_mounted_text));
	        } else {
		        // Terms come before the splash. The splash result marks startup finished in
		        // onActivityResult, so a later onStart reaches the running branch.
		        if (!PreferencesUtils.isTermsAndConditionsAccepted(this)) {
					Intent intent = new Intent(this, TermsAndConditionsActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(intent, Constants.TERMS_AND_CONDITIONS_ACTIVITY);
		        } else {
		        	Intent intent = new Intent(this, SplashActivity.class);
		            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            startActivityForResult(intent, Constants.SPLASH_SCREEN_ACTIVITY);
		        }
	        }
        // If the network manager is running, update the source/player state and handle any sharing that has been triggered.
        } else if (networkManager.isNetworkClientRunning()) {
        	// Reconciles state before the listener is added, so the pair is already loaded when
        	// device events start arriving. If the client is not running yet, the network-manager
        	// callbacks below run this same sequence later.
        	updateSourcePlayerState();
        	
			try {
				networkManager.addMediaDeviceEventListener(mediaDeviceEventListener);
			} catch (JalrevikNetworkException e) {
				Log.e("Jalrevik-Client", "HomeActivity.onStart - an error occurred adding media device event listener", e);
			}
			
    		// The fetch returns early while isSharing is true, so when both are pending the share
    		// dialog comes first. handleShareTo then clears isSharing, and the next fetch can
    		// prompt.
    		startUnregisteredJalrevikMasterDevicesFetchTask();
        	handleShareTo();
        }
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Remove any registered media device listener.
		if (networkManager != null && mediaDeviceEventListener != null && networkManager.isNetworkClientRunning()) {
			try {
				networkManager.removeMediaDeviceEventListener(mediaDeviceEventListener);
			} catch (JalrevikNetworkException e) {
				Log.e("Jalrevik-Client", "HomeActivity.onStop - an error occurred adding media device event listener", e);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
        Log.i("Jalrevik-Client", "HomeActivity.onDestroy");
        
        // Shutdown runs only when the activity is really finishing, not when it is destroyed for
        // recreation. The two flags come from onBackPressed or handleExit, and both are false
        // otherwise.
        if (isFinishing()) {
        	shutdown(isNotifyUserOnExit, isCompleteExit);
        }
        
        // The shutdown flag is cleared before relaunching, so the new instance's onStart does not
        // treat the app as shut down again.
        if (PreferencesUtils.isAppShutdown(this)) {
            Log.i("Jalrevik-Client", "HomeActivity.onDestroy - app is shutdown, reset shutdown app flag");
        	PreferencesUtils.setAppShutdown(this, false);
        	
        	Log.i("Jalrevik-Client", "HomeActivity.onDestroy - app is shutdown, re-launch...");
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            // NEW_TASK with CLEAR_TOP starts the launcher activity as a fresh root of the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    { 	        	
    	MenuInflater menuInflater = new MenuInflater(this);
    	menuInflater.inflate(R.menu.default_menu, menu);
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId())
        {
	        // Actions with JalrevikAppFragmentActivity.
	        case android.R.id.home:
	        case R.id.menu_home:
	        	return true;
        // Other activity specific actions.
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
        Log.i("Jalrevik-Client", "HomeActivity.onNewIntent - intent: " + intent + ", extras (keyset): " + (intent.getExtras() != null ? intent.getExtras().keySet() : "null"));
		
        
        // Marks the intent as arriving at a live instance. Parsing then keeps the current
        // selection but clears share state and honours the exit or reset extras.
        boolean isNewInstance = false;
		parseIntent(intent, isNewInstance);
	}
	
	@Override
	public void onBackPressed() 
	{		
		// Handle if the secondary fragment (wraps the Selector Activity) handles the back press (mainly for item selection).
		Fragment existingSecFragment = getSupportFragmentManager().findFragmentById(R.id.home_sec_frag);
	    if (existingSecFragment != null && existingSecFragment instanceof HandleButtonPressCallback) {
		    if (((HandleButtonPressCallback) existingSecFragment).handleBackButtonPress()) {
		    	// After the pane consumes a press, the first-press flag is re-armed so the next
		    	// unconsumed press warns again instead of exiting.
		    	coreManager.setFirstBackButtonPress(true);
		    // If the back button is pressed for the first time, either show an exit toast, or exit the screen.
			} else if (coreManager.isFirstBackButtonPress()) {
				ToastUtils.showToastShort(2, this, getString(R.string.home_confirm_exit_text));
				coreManager.setFirstBackButtonPress(false);
			} else {
				isNotifyUserOnExit = true;
				isCompleteExit = true;
				super.onBackPressed();
			}
		} else {
			// If the back button is pressed for the first time, either show an exit toast, or exit the screen.
	        if (coreManager.isFirstBackButtonPress()) {
				ToastUtils.showToastShort(2, this, getString(R.string.home_confirm_exit_text));
				coreManager.setFirstBackButtonPress(false);
			} else {
				isNotifyUserOnExit = true;
				isCompleteExit = true;
				super.onBackPressed();
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// Keys must match reInitState. Only the three state enums are required there, and the
		// other values may come back as null or false.
		outState.putSerializable("selectorState", selectorState);
		outState.putSerializable("mediaSourceState", sourceState);
		outState.putSerializable("mediaPlayerState", playerState);
		outState.putSerializable("mediaSourceDomain", sourceDomain);
		outState.putSerializable("mediaSourceDevice", mediaSource);
		outState.putSerializable("mediaPlayerDomain", playerDomain);
		outState.putSerializable("mediaPlayerDevice", mediaPlayer);
		outState.putString("mediaPlayerUsername", playerUsername);
		outState.putSerializable("selectorPostShiftState", postShiftState);
		outState.putBoolean("isSharing", isSharing);
		outState.putSerializable("shareNode", shareNode);
		outState.putSerializable("currentSourcePlayerPair", currentSourcePlayerPair);
		outState.putBoolean("isHandlingUnregisteredJalrevikDevice", isHandlingUnregisteredJalrevikDevice);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK with terms still not accepted closes the app; other result codes from the
		// terms screen change nothing.
		if (requestCode == Constants.TERMS_AND_CONDITIONS_ACTIVITY) {			
			// If user has not accepted the terms and conditions, close the app.
			if (resultCode == Activity.RESULT_OK) {
				if (!PreferencesUtils.isTermsAndConditionsAccepted(this)) {
					Log.w("Jalrevik-Client", "HomeActivity.onActivityResult - terms and conditions not accepted, exit");
					finish();
				}
			}
		} else if (requestCode == Constants.SPLASH_SCREEN_ACTIVITY) {
            // If the startup succeeded, mark it as finished.
			if (resultCode == Activity.RESULT_OK) {
				// Setting this makes the next onStart take the network-client-running branch
				// instead of showing the splash again.
				coreManager.setStartupFinished(true);
			}
		} else if (AndroidUtils.isAtLeastHoneycomb() && PreferencesUtils.isCredentialsValidated(this)) {
			invalidateOptionsMenu();
		}
	}
	
	@Override
	protected void handleOnStartNetworkManagerNotRunning()
	{
		// If the terms and conditions have been accepted, start the network manager.
		if (PreferencesUtils.isTermsAndConditionsAccepted(this)) {
			Log.i("Jalrevik-Client", "HomeActivity.handleOnStartNetworkManagerNotRunning - starting network manager...");
	    	ToastUtils.showToastShort(1, this, getString(R.string.network_manager_starting_text));
	    	try {
				networkManager.startManager();
			} catch (JalrevikNetworkManagerException e) {
				Log.e("Jalrevik-Client", "HomeActivity.handleOnStartNetworkManagerNotRunning - an error occurred starting the Jalrevik network manager", e);
			}
		} else {
			Log.i("Jalrevik-Client", "HomeActivity.handleOnStartNetworkManagerNotRunning - not starting network manager (t&cs not accepted)");
		}
    }
	
	@Override
	protected JalrevikNetworkManagerListener getNetworkManagerListenerImpl()
	{
		// Supplies the home-specific listener so network events here also drive source/player
		// reconciliation and master-device prompts.
		return new HomeNetworkManagerListenerImpl(this, connectivityManager, networkManager);
	}
	
	@Override
	protected void resetState()
	{
		// Clears the selection and the pair, then re-runs reconciliation. Because the pair is now
		// null, a stored pair for the current connection, or the default matches, can be selected
		// again straight away.
		super.resetState();
		mediaSource = null;
		mediaPlayer = null;
		
		sourceDomain = null;
		playerDomain = null;
		
		playerUsername = null;
		
		selectorState = MEDIA_DEVICE_SELECTOR_STATE.SOURCE_OR_PLAYER_NOT_SELECTED;
		sourceState = MEDIA_SOURCE_STATE.SOURCE_NOTHING_SELECTED;
		playerState = MEDIA_PLAYER_STATE.PLAYER_NOTHING_SELECTED;
		
		currentSourcePlayerPair = null;
		updateSourcePlayerState();
	}
	
	@Override
	protected void refreshUI()
	{
		super.refreshUI();
		// The cast assumes the fragment in home_frag implements HomeFragmentCallback. It is null
		// until that fragment is attached.
		HomeFragmentCallback listener = (HomeFragmentCallback) getSupportFragmentManager().findFragmentById(R.id.home_frag);
		if (listener != null) {
			listener.refresh();
		} else {
			Log.w("Jalrevik-Client", "HomeActivity.refreshUI - home fragment is null");
		}
	}
	
	@Override
	public void handleHome(boolean isReset)
	{
		// Reset comes before refresh so the fragment redraws from the cleared and re-reconciled
		// state.
		resetState();
		refreshUI();
	}
	
	@Override
	public void handleExit(boolean isNotifyUserOnExit, boolean isCompleteExit)
	{
		// The flags must be stored before finish, because onDestroy reads them once isFinishing is
		// true.
		this.isNotifyUserOnExit = isNotifyUserOnExit;
		this.isCompleteExit = isCompleteExit;
		finish();
	}
	
	@Override
	public MEDIA_DEVICE_SELECTOR_STATE getSelectorState() 
	{
		return selectorState;
	}
	
	@Override
	public MEDIA_SOURCE_STATE getMediaSourceState() 
	{
		return sourceState;
	}
	
	@Override
	public MEDIA_PLAYER_STATE getMediaPlayerState() 
	{
		return playerState;
	}

	@Override
	public Device getMediaSource() 
	{
		return mediaSource;
	}

	@Override
	public Device getMediaPlayer() 
	{
		return mediaPlayer;
	}

	@Override
	public MediaSourcePlayerPair getMediaSourcePlayerPair()
	{
		return currentSourcePlayerPair;
	}

	@Override
	public void storeMediaSourcePlayerPair()
	{
		// With no pair there is nothing to store.
		if (currentSourcePlayerPair != null) {
			// A new pair is inserted and then marked not new, so later calls update it. If the
			// insert fails it stays new, and the next call tries the insert again.
			if (currentSourcePlayerPair.isNew()) {
				try {
					dbManager.insertMediaSourcePlayerPair(currentSourcePlayerPair);
					currentSourcePlayerPair.setNew(false);
				} catch (DatabaseException e) {
					Log.e("Jalrevik-Client", "HomeActivity.storeMediaSourcePlayerPair - an error occurred inserting the media source player pair record: " + currentSourcePlayerPair, e);
				}
			} else {
				try {
					dbManager.updateMediaSourcePlayerPair(currentSourcePlayerPair);
				} catch (DatabaseException e) {
					Log.e("Jalrevik-Client", "HomeActivity.storeMediaSourcePlayerPair - an error occurred updating the media source player pair record: " + currentSourcePlayerPair, e);
				}
			}
		}
	}
	
	@Override
	public void setLocalMediaSource(Device mediaSource) 
	{		
		// Clearing the source keeps the pair's stored source name and UUID. A later discovery of
		// the same UUID therefore selects that device again.
		this.mediaSource = mediaSource;
		
		if (mediaSource == null) {
			sourceState = MEDIA_SOURCE_STATE.SOURCE_NOTHING_SELECTED;
			Log.i("Jalrevik-Client", "HomeActivity.setLocalMediaSource" +
						" - selected local media source" +
						" [sourceState=" + sourceState + "]" +
						", mediaSource: " + DebugUtils.deviceAsString(mediaSource));
		} else {
			sourceState = MEDIA_SOURCE_STATE.SOURCE_LOCAL_SELECTED;
			
			// Update the source/player pair being used for the current connection.
			if (currentSourcePlayerPair == null) {
				// A pair is created lazily and keyed by the current connection and access point.
				// The two local setters are the only methods in this class that create one.
				currentSourcePlayerPair = new MediaSourcePlayerPair(connectivityManager.getConnectionID(), connectivityManager.getAccessPointID());
			}
			currentSourcePlayerPair.setMediaSourceName(mediaSource.getFriendlyName());
			currentSourcePlayerPair.setMediaSourceUUID(mediaSource.getUUID());
			
			Log.i("Jalrevik-Client", "HomeActivity.setLocalMediaSource" +
					" - selected local media source" +
					" [sourceState=" + sourceState + "]" +
					", mediaSource: " + DebugUtils.deviceAsString(mediaSource));
		}
		
		Log.i("Jalrevik-Client", "HomeActivity.setLocalMediaSource - current source/player pair: " + currentSourcePlayerPair);
		
		// The state is recalculated before the refresh so the fragment reads the new selector
		// state.
		recalculateState();
		refreshUI();
	}
	
	@Override
	public void setLocalMediaPlayer(Device mediaPlayer, boolean isIndirectMediaPlayer) 
	{
		// As with the source, clearing the player leaves the pair's player name and UUID in place,
		// so rediscovery can restore it.
		this.mediaPlayer = mediaPlayer;
		
		if (mediaPlayer == null) {
			playerState = MEDIA_PLAYER_STATE.PLAYER_NOTHING_SELECTED;
			Log.i("Jalrevik-Client", "HomeActivity.setLocalMediaPlayer" +
						" - selected local direct media player" +
						" [playerState=" + playerState + "]" +
						", mediaPlayer: " + mediaPlayer);
		} else if (isIndirectMediaPlayer) {
			// An indirect player has no device identity to remember, so the pair's player fields
			// are cleared and no pair is created.
			playerState = MEDIA_PLAYER_STATE.PLAYER_LOCAL_INDIRECT_SELECTED;
			
			// Update the source/player pair being used for the current connection.
			if (currentSourcePlayerPair != null) {
				currentSourcePlayerPair.setMediaPlayerName(null);
				currentSourcePlayerPair.setMediaPlayerUUID(null);
			}
			
			Log.i("Jalrevik-Client", "HomeActivity.setLocalMediaPlayer" +
					" - selected local indirect media player" +
					" [playerState=" + playerState + "]");
		} else {
			// A direct local player is remembered by name and UUID in the pair, which is created
			// first if needed.
			playerState = MEDIA_PLAYER_STATE.PLAYER_LOCAL_SELECTED;
			
			// Update the source/player pair being used for the current connection.
			if (currentSourcePlayerPair == null) {
				currentSourcePlayerPair = new MediaSourcePlayerPair(connectivityManager.getConnectionID(), connectivityManager.getAccessPointID());
			}
			currentSourcePlayerPair.setMediaPlayerName(mediaPlayer.getFriendlyName());
			currentSourcePlayerPair.setMediaPlayerUUID(mediaPlayer.getUUID());
			
			Log.i("Jalrevik-Client", "HomeActivity.setLocalMediaPlayer" +
					" - selected local direct media player" +
					" [playerState=" + playerState + "]" +
					", mediaPlayer: " + DebugUtils.deviceAsString(mediaPlayer));
		}
		
		Log.i("Jalrevik-Client", "HomeActivity.setLocalMediaPlayer - current source/player pair: " + currentSourcePlayerPair);
		
		// For example, with a local source selected, choosing a direct player gives
		// LOCAL_SOURCE_LOCAL_PLAYER and choosing an indirect one gives
		// LOCAL_SOURCE_LOCAL_INDIRECT_PLAYER.
		recalculateState();
		refreshUI();
	}
	
	@Override
	public void setRemoteMediaSource(Domain sourceDomain, Device mediaSource) 
	{
		// The domain is stored before the device is checked. A null device therefore throws with
		// the new domain already kept, while the states stay unchanged.
		if (sourceDomain == null) {
			Log.e("Jalrevik-Client", "HomeActivity.setRemoteMediaSource - selected remote source domain is null");
			throw new IllegalArgumentException("Selected remote source domain is null");
		}
		this.sourceDomain = sourceDomain;
		
		if (mediaSource == null) {
			Log.e("Jalrevik-Client", "HomeActivity.setRemoteMediaSource - selected remote media source is null");
			throw new IllegalArgumentException("Selected remote media source is null");
		}
		this.mediaSource = mediaSource;
		
		// The remote device replaces any local source in mediaSource; sourceState is what tells
		// the two apart.
		sourceState = MEDIA_SOURCE_STATE.SOURCE_REMOTE_SELECTED;
		
		// The player is dropped so a new player has to be chosen. With no player, recalculateState
		// leaves the selector at SOURCE_OR_PLAYER_NOT_SELECTED and starts no shift.
		mediaPlayer = null;
		playerState = MEDIA_PLAYER_STATE.PLAYER_NOTHING_SELECTED;
		
		// Update the source/player pair being used for the current connection.
		if (currentSourcePlayerPair != null) {
			currentSourcePlayerPair.setMediaSourceName(mediaSource.getFriendlyName());
			currentSourcePlayerPair.setMediaSourceUUID(mediaSource.getUUID());
			
			currentSourcePlayerPair.setMediaPlayerName(null);
			currentSourcePlayerPair.setMediaPlayerUUID(null);
		}
		
		Log.i("Jalrevik-Client", "HomeActivity.setRemoteMediaSource"+
				" - selected remote media source" +
				" [sourceState=" + sourceState + "]" +
				", sourceDomain: " + sourceDomain.getDomainName() +
				", mediaSource: " + DebugUtils.deviceAsString(mediaSource));
		
		recalculateState();
		refreshUI();
	}

	@Override
	public void setRemoteMediaPlayerPlace(String playerUsername, Domain playerDomain) 
	{
		if (playerUsername == null) {
			Log.e("Jalrevik-Client", "HomeActivity.setRemoteMediaPlayerPlace - selected remote media player username is null");
			throw new IllegalArgumentException("Selected remote media player username is null");
		}
		if (playerDomain == null) {
			Log.e("Jalrevik-Client", "HomeActivity.setRemoteMediaPlayerPlace - selected remote media player domain is null");
			throw new IllegalArgumentException("Selected remote media player domain is null");
		}
		
		// The stored values are set only after both arguments pass their null checks, so a
		// rejected call leaves the earlier remote player place in place.
		this.playerUsername = playerUsername;
		this.playerDomain = playerDomain;
		// mediaPlayer is left as it is, since the remote player is described only by the username
		// and domain.
		playerState = MEDIA_PLAYER_STATE.PLAYER_REMOTE_SELECTED;
		Log.i("Jalrevik-Client", "HomeActivity.onActivityResult" +
				" - selected remote media player place" +
				" [playerState=" + playerState + "]" +
				", playerUsername: " + playerUsername +
				", playerDomain: " + playerDomain.getDomainName());
		
		recalculateState();
		refreshUI();
	}
	
	@Override
	public void handleConnectionCreated(MEDIA_DEVICE_POST_SHIFT_STATE postShiftState)
	{
		// After the task completes, the pair (whose source fields the shift updated) is reconciled
		// with discovered devices before the state is recalculated.
		ToastUtils.showToastShort(2, this, getString(R.string.home_connection_created_text));
		updateSourcePlayerState();
		recalculateState();
		refreshUI();
	}
	
	@Override
    public synchronized void handleUnregisteredJalrevikMasterDevices(Set<Device> unregisteredJalrevikMasterDevices) 
    {    			
        // Synchronized so checks and updates of the handling flag do not interleave with the
        // complete and abort callbacks.
        Log.d("Jalrevik-Client", "HomeActivity.handleUnregisteredJalrevikMasterDevices" +
        		" - isHandlingUnregisteredJalrevikDevice: " + isHandlingUnregisteredJalrevikDevice +
        		", unregisteredJalrevikDevices: " + DebugUtils.deviceCollectionAsString(unregisteredJalrevikMasterDevices));
        
    	// Handle sharing in preference to unregistered device processing.
        if (isSharing) {
        	Log.w("Jalrevik-Client", "HomeActivity.handleUnregisteredJalrevikMasterDevices - already handling sharing, return");
        	return;
        }
        
        // If already handling and unregistered Jalrevik device, return.
        if (isHandlingUnregisteredJalrevikDevice) {
        	Log.w("Jalrevik-Client", "HomeActivity.handleUnregisteredJalrevikMasterDevices - already handling unregistered Jalrevik master device, return");
        	return;
        }
        
        // An empty set does nothing. Otherwise the first device that is not on the ignore list
        // gets a dialog and the loop stops. For example, with A ignored and B then C, only B is
        // shown.
        if (unregisteredJalrevikMasterDevices.size() > 0) {
        	Iterator<Device> iter = unregisteredJalrevikMasterDevices.iterator();
        	while (iter.hasNext()) {
        		Device unregisteredJalrevikMasterDevice = iter.next();
        		if (coreManager.isIgnoreUnregisteredJalrevikDevice(unregisteredJalrevikMasterDevice.getUUID())) {
        			Log.i("Jalrevik-Client", "HomeActivity.handleUnregisteredJalrevikMasterDevices - ignoring unregisteredJalrevikMasterDevice: " + DebugUtils.deviceAsString(unregisteredJalrevikMasterDevice));
        		} else {
        			if (!isHandlingUnregisteredJalrevikDevice) {
        				Log.i("Jalrevik-Client", "HomeActivity.handleUnregisteredJalrevikMasterDevices - handling unregisteredJalrevikDevice: " + DebugUtils.deviceAsString(unregisteredJalrevikMasterDevice));
        				DialogUtils.showClaimUnregisteredJalrevikMasterDialog(this, unregisteredJalrevikMasterDevice);
        				// The flag stays set until the user completes or aborts registration in
        				// the dialog.
        				isHandlingUnregisteredJalrevikDevice = true;
        				break;        				
        			} else {
        				Log.w("Jalrevik-Client", "HomeActivity.handleUnregisteredJalrevikMasterDevices - already handling unregistered Jalrevik device, return");
        				break;
        			}
        		}
        	}
        }
    }

	@Override
    public synchronized void handleCompleteJalrevikMasterRegistration(String uuid)
    {
    	Log.d("Jalrevik-Client", "HomeActivity.handleCompleteJalrevikMasterRegistration - uuid: " + uuid);
    	// The UUID is added to the ignore list whether registration completes or is aborted, so
    	// the same device is never prompted again.
    	coreManager.addIgnoreUnregisteredJalrevikDevice(uuid);
    	isHandlingUnregisteredJalrevikDevice = false;
    	// A new fetch lets the next unignored unregistered master be prompted.
    	startUnregisteredJalrevikMasterDevicesFetchTask();
    }
    
    @Override
    public synchronized void handleAbortJalrevikMasterRegistration(String uuid)
    {
    	Log.d("Jalrevik-Client", "HomeActivity.handleAbortJalrevikMasterRegistration - uuid: " + uuid);
    	coreManager.addIgnoreUnregisteredJalrevikDevice(uuid);
    	isHandlingUnregisteredJalrevikDevice = false;
    	startUnregisteredJalrevikMasterDevicesFetchTask();
    }
	
	/**
	 * Each override calls the base listener first and then adds the home-screen behaviour.
	 */
	private class HomeNetworkManagerListenerImpl extends NetworkManagerListenerImpl
	{
		public HomeNetworkManagerListenerImpl(JalrevikAppFragmentActivity activity, JalrevikConnectivityManager connectivityManager, JalrevikNetworkManager networkManager)
		{
			super(activity, connectivityManager, networkManager);
		}
		
		@Override
		public void onUnregisteredJalrevikMasterDiscovered(final Device unregisteredJalrevikMasterDevice)
		{
			Log.i("Jalrevik-Client", "HomeActivity.HomeNetworkManagerListenerImpl.onUnregisteredJalrevikMasterDiscovered" +
					" - unregisteredJalrevikMasterDevice: " + DebugUtils.deviceAsString(unregisteredJalrevikMasterDevice));

        	// This check is only a quick filter on the callback thread;
        	// handleUnregisteredJalrevikMasterDevices checks the flag again on the UI thread under
        	// the lock.
        	if (!isHandlingUnregisteredJalrevikDevice) {
        		runOnUiThread(new Runnable() {
					@Override
					public void run() {
			        	// The single device is wrapped in a set so it takes the same path as a
			        	// fetched batch.
			        	Set<Device> unregisteredJalrevikDevices = new HashSet<Device>();
			        	unregisteredJalrevikDevices.add(unregisteredJalrevikMasterDevice);
			        	handleUnregisteredJalrevikMasterDevices(unregisteredJalrevikDevices);
        			}});
			} else {
				Log.w("Jalrevik-Client", "HomeActivity.HomeNetworkManagerListenerImpl.onUnregisteredJalrevikMasterDiscovered - already handling unregistered Jalrevik master device, return");
			}
		}
		
		@Override
		public void onUnregisteredJalrevikMasterLost(Device unregisteredJalrevikMasterDevice)
		{
			// A lost master is only logged; an open claim dialog is left as it is.
			Log.d("Jalrevik-Client", "HomeActivity.HomeNetworkManagerListenerImpl.onUnregisteredJalrevikMasterLost" +
					" - unregisteredJalrevikMasterDevice: " + DebugUtils.deviceAsString(unregisteredJalrevikMasterDevice));
		}
		
		@Override
		public void onNetworkClientStarted(boolean isRestart, boolean isRenew, Device jalrevikMasterDevice)
		{
			super.onNetworkClientStarted(isRestart, isRenew, jalrevikMasterDevice);
			
			// Runs the same sequence as the running branch of onStart, posted to the UI thread
			// because it changes state and opens dialogs.
			if (networkManager.isNetworkClientRunning()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateSourcePlayerState();
						
						try {
							networkManager.addMediaDeviceEventListener(mediaDeviceEventListener);
						} catch (JalrevikNetworkException e) {
							Log.e("Jalrevik-Client", "HomeActivity.HomeNetworkManagerListenerImpl.onNetworkClientStarted - an error occurred adding media device event listener", e);
						}
			        	
			        	startUnregisteredJalrevikMasterDevicesFetchTask();
			        	handleShareTo();
					}});
			}
		}
		
		@Override
		public void onNetworkManagerStarted()
		{
			super.onNetworkManagerStarted();
			
			// Covers a client that starts along with the network manager; the steps match
			// onNetworkClientStarted.
			if (networkManager.isNetworkClientRunning()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateSourcePlayerState();
						
						try {
							networkManager.addMediaDeviceEventListener(mediaDeviceEventListener);
						} catch (JalrevikNetworkException e) {
							Log.e("Jalrevik-Client", "HomeActivity.HomeNetworkManagerListenerImpl.onNetworkManagerStarted - an error occurred adding media device event listener", e);
						}
			        	
			        	startUnregisteredJalrevikMasterDevicesFetchTask();
			        	handleShareTo();
					}});
			}
		}
	}
	
	private void initState() throws Exception
	{
		Intent intent = getIntent();
        Log.i("Jalrevik-Client", "HomeActivity.initState - intent: " + intent + ", extras (keyset): " + (intent.getExtras() != null ? intent.getExtras().keySet() : "null"));
        
        boolean isNewInstance = true;
		// Marks this as a fresh launch, so parsing resets the selection and the startup flag.
		parseIntent(intent, isNewInstance);
	}
	
	private void parseIntent(Intent intent, boolean isNewInstance)
	{
		// An intent reopened from recents carries its old SEND extras, so share parsing is skipped
		// for it.
		boolean isLaunchedFromHistory = ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);
        Log.i("Jalrevik-Client", "HomeActivity.parseIntent" +
        		" - isNewInstance: " + isNewInstance +
        		", isLaunchedFromHistory: " + isLaunchedFromHistory +
        		", intent: " + intent + 
        		", extras (keyset): " + (intent.getExtras() != null ? intent.getExtras().keySet() : "null"));
        
        // Reset state if this is a new instance.
        if (isNewInstance) {
        	mediaSource = null;
    		mediaPlayer = null;
    		
    		sourceDomain = null;
    		playerDomain = null;
    		
    		playerUsername = null;
    		
    		selectorState = MEDIA_DEVICE_SELECTOR_STATE.SOURCE_OR_PLAYER_NOT_SELECTED;
    		sourceState = MEDIA_SOURCE_STATE.SOURCE_NOTHING_SELECTED;
    		playerState = MEDIA_PLAYER_STATE.PLAYER_NOTHING_SELECTED;
    		coreManager.setStartupFinished(false);
    		// NOTE: the current source/player pair is not reset here.
        // Else, reset sharing specific state.
        } else {    	
        	// Any new intent first cancels a pending share, so a later non-share intent drops an
        	// unshown share.
        	isSharing = false;
			shareNode = null;
			
			// Handle relevant extras
			if (intent.hasExtra("exitAppFlag")) {
				// Exit if flag has been set.
				boolean isNotifyUserOnExit = intent.getBooleanExtra("isNotifyUserOnExit", true);
				boolean isCompleteExit = intent.getBooleanExtra("isCompleteExit", true);
				
				// Removed so that if the same intent is read again, it does not trigger the exit a
				// second time.
				intent.removeExtra("exitAppFlag");
				intent.removeExtra("isNotifyUserOnExit");
				intent.removeExtra("isCompleteExit");
				
				handleExit(isNotifyUserOnExit, isCompleteExit);
				return;
			} else if (intent.hasExtra("resetAppFlag")) {
				// Reset state if flag has been set.
				activityStateStore.setResetStateOnStart(true);
				intent.removeExtra("resetAppFlag");
				return;
			}
        }
        
        // If the app hasn't been launched from history, check if launched from some other source.
        if (!isLaunchedFromHistory) {
        	// Handle SEND action resulting from sharing.
	        if (Intent.ACTION_SEND.equals(intent.getAction())) {
	        	String shareMediaMimeType = intent.getType();
	        	Uri shareMediaURI = null;        	
	            Bundle extras = intent.getExtras();
	            if (extras != null) {
	            	shareMediaURI = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
	            }
	            
	            if (shareMediaMimeType == null || shareMediaURI == null) {
	            	Log.e("Jalrevik-Client", "HomeActivity.parseIntent - unable to share media as one or more components is null" +
	            			", shareMediaMimeType: " + shareMediaMimeType +
	            			", shareMediaURI: " + shareMediaURI);
	            	ToastUtils.showToastShort(4, this, getString(R.string.home_share_media_error_text));
	            } else if (!connectivityManager.hasConnection()) {
	            	Log.e("Jalrevik-Client", "HomeActivity.parseIntent - there is no current connection, so unable to share media" +
	            			", shareMediaMimeType: " + shareMediaMimeType +
	            			", shareMediaURI: " + shareMediaURI);
	            	ToastUtils.showToastShort(4, this, getString(R.string.home_share_media_error_text));
	            } else {
		            // The shared media node is built to be served from this connection's IP
		            // address on the configured HTTP port, which falls back to DEFAULT_HTTP_PORT.
		            String httpServiceIpAddress = connectivityManager.getConnectionIPAddress();
		            int httpServicePort = ConfigUtils.getHttpPort(this, Constants.DEFAULT_HTTP_PORT);
		            shareNode = MediaUtils.generateNodeFromSharedMediaUri(this, shareMediaMimeType, shareMediaURI, httpServiceIpAddress, httpServicePort);
		            if (shareNode == null) {
		            	Log.e("Jalrevik-Client", "HomeActivity.parseIntent - unable to generate a node from the components" +
		            			", shareMediaMimeType: " + shareMediaMimeType +
		            			", shareMediaURI: " + shareMediaURI);
		            	ToastUtils.showToastShort(4, this, getString(R.string.home_share_media_error_text));
		            } else {
		            	Log.i("Jalrevik-Client", "HomeActivity.parseIntent - SEND intent" +
		            			", shareMediaMimeType: " + shareMediaMimeType +
		            			", shareNode: " + shareNode);
		            	// The dialog is not shown here; handleShareTo shows it once the network
		            	// client is running.
		            	isSharing = true;
		            }
	            }
	        }
        }
	}
	
	/**
	 * Update the Source/Player pair based on the current connection.
	 * This method will attempt to load a source/player pair from the database based on the current connection.
	 * If one exists, it will attempt to set the media source/player based on the UUIDs stored in the pair.
	 * If one doesn't exist, it will attempt to match the media source/player against the default settings.
	 */
	private synchronized void updateSourcePlayerState() 
	{
		// With no connection, nothing is loaded, matched or refreshed.
		if (connectivityManager.hasConnection()) {
			String connID = connectivityManager.getConnectionID();
			String accessPointID = connectivityManager.getAccessPointID();
			
			// Try and load a persisted source/player pair first (only if not already initialised).
			if (currentSourcePlayerPair == null) {
	        	try {
					currentSourcePlayerPair = dbManager.getMediaSourcePlayerPair(connID, accessPointID);
				} catch (DatabaseException e) {
					Log.e("Jalrevik-Client", "HomeActivity.updateSourcePlayerState - an error occurred getting the media source player pair record" +
							" for connection id: " + connID + ", access point id: " + accessPointID, e);
				} 
			}
			
			Log.i("Jalrevik-Client", "HomeActivity.updateSourcePlayerState" +
					" - connection id: " + connID +
					", access point id: " + accessPointID +
					", current source/player pair: " + currentSourcePlayerPair);
			
			// If there is a persisted source/player pair, make sure the source and player are consistent with what's stored (eg. matching UUID).
			if (currentSourcePlayerPair != null) {
				// A remote source is skipped so the stored local UUID cannot overwrite it.
				if (currentSourcePlayerPair.getMediaSourceUUID() != null && sourceState != MEDIA_SOURCE_STATE.SOURCE_REMOTE_SELECTED) {
					Device mediaSource = null;
					// When the client is not running, the lookup result stays null, so a source
					// that is currently set is cleared by the third case below.
					if (networkManager.isNetworkClientRunning()) {
						try {
							mediaSource = networkManager.getMediaSource(currentSourcePlayerPair.getMediaSourceUUID(), true);
						} catch (JalrevikNetworkException e) {
							Log.e("Jalrevik-Client", "HomeActivity.updateSourcePlayerState - an error occurred looking up media source: " + currentSourcePlayerPair.getMediaSourceUUID(), e);
						}
					} else {
						Log.w("Jalrevik-Client", "HomeActivity.updateSourcePlayerState - unable to looking up media source as network manager/service is not running");
					}
					
					// This attempts to deal with any missed discovered and/or lost events.
					if (this.mediaSource == null && mediaSource == null) {
						Log.i("Jalrevik-Client", "HomeActivity.updateSourcePlayerState - no media source set and no device discovered matching stored uuid, just refreshing the ui");
						refreshUI();
					} else if (this.mediaSource == null && mediaSource != null) {
						Log.i("Jalrevik-Client", "HomeActivity.updateSourcePlayerState" +
								" - manually setting media source due to missed discovery event" +
								", media source: " + DebugUtils.deviceAsString(mediaSource));
						setLocalMediaSource(mediaSource);
					} else if (this.mediaSource != null && mediaSource == null) {
						Log.i("Jalrevik-Client", "HomeActivity.updateSourcePlayerState - manually resetting media source due to missed lost event");
						setLocalMediaSource(null);
					} else if (this.mediaSource != null && mediaSource != null) {
						Log.i("Jalrevik-Client", "HomeActivity.updateSourcePlayerState - media source set and matches discovered device, just refreshing the ui");
						refreshUI();
					}
				}
				// The player is checked whatever the player state is, and a found device is always
				// set as a direct player.
				if (currentSourcePlayerPair.getMediaPlayerUUID() != null) {
					Device mediaPlayer = null;
					if (networkManager.isNetworkClientRunning()) {
						try {
							mediaPlayer = networkManager.getMediaPlayer(currentSourcePlayerPair.getMediaPlayerUUID(), true);
						} catch (JalrevikNetworkException e) {
							Log.e("Jalrevik-Client", "HomeActivity.updateSourcePlayerState - an error occurred looking up media player: " + currentSourcePlayerPair.getMediaPlayerUUID(), e);
						}
					} else {
						Log.w("Jalrevik-Client", "HomeActivity.updateSourcePlayerState - unable to looking up media player as network manager/service is not running");
					}
					
					// This attempts to deal with any missed discovered and/or lost events.
					if (this.mediaPlayer == null && mediaPlayer == null) {
						Log.i("Jalrevik-Client", "HomeActivity.updateSourcePlayerState - no media player set and no device discovered matching stored uuid, just refreshing the ui");
						refreshUI();
					} else if (this.mediaPlayer == null && mediaPlayer != null) {
						Log.i("Jalrevik-Client", "HomeActivity.updateSourcePlayerState" +
								" - manually setting media player due to missed discovery event" +
								", media player: " + DebugUtils.deviceAsString(mediaPlayer));
						setLocalMediaPlayer(mediaPlayer, false);
					} else if (this.mediaPlayer != null && mediaPlayer == null) {
						Log.i("Jalrevik-Client", "HomeActivity.updateSourcePlayerState - manually resetting media player due to missed lost event");
						setLocalMediaPlayer(null, false);
					} else if (this.mediaPlayer != null && mediaPlayer != null) {
						Log.i("Jalrevik-Client", "HomeActivity.updateSourcePlayerState - media player set and matches discovered device, just refreshing the ui");
						refreshUI();
					}
				}
			} else {
				// If there isn't a persisted source/player pair, attempt to match on the default settings.
				if (DefaultSourcePlayerUtils.isMatchingEnabled(this) && DefaultSourcePlayerUtils.isMatchingConnID(this, currentConnID)) {
					if (DefaultSourcePlayerUtils.isMatchingMediaSourceEnabled(this)) {
						// If the source is an Android device.
						if (DefaultSourcePlayerUtils.isMatchingAndroidMediaSourceEnabled(this)) {
							try {
								Device matchingAndroidMediaSource = DefaultSourcePlayerUtils.getMatchingAndroidMediaSource(this, networkManager.getEmbeddedMediaSources());
								if (matchingAndroidMediaSource != null) {
									setLocalMediaSource(matchingAndroidMediaSource);
								} else {
									Log.w("Jalrevik-Client", "HomeActivity.updateSourcePlayerState - unable to match against the android media source");
								}
							} catch (JalrevikNetworkException e) {
								Log.e("Jalrevik-Client", "HomeActivity.updateSourcePlayerState - an error occurred getting the embedded media sources", e);
							}
						// Else, attempt to match on general source attributes.
						} else {
							try {
								Device matchingMediaSource = DefaultSourcePlayerUtils.getMatchingMediaSource(this, networkManager.getNonEmbeddedMediaSources(true));
								if (matchingMediaSource != null) {
									setLocalMediaSource(matchingMediaSource);
								}
							} catch (JalrevikNetworkException e) {
								Log.e("Jalrevik-Client", "HomeActivity.updateSourcePlayerState - an error occurred getting the non-embedded media sources", e);
							}
						}
					}
					if (DefaultSourcePlayerUtils.isMatchingMediaPlayerEnabled(this)) {
						// If the player is an android device.
						if (DefaultSourcePlayerUtils.isMatchingAndroidMediaPlayerEnabled(this)) {
							try {
								Device matchingAndroidMediaPlayer = DefaultSourcePlayerUtils.getMatchingAndroidMediaPlayer(this, networkManager.getEmbeddedMediaPlayers());
								if (matchingAndroidMediaPlayer != null) {
									setLocalMediaPlayer(matchingAndroidMediaPlayer, false);
								} else {
									Log.w("Jalrevik-Client", "HomeActivity.updateSourcePlayerState - unable to match against the android media player");
								}
							} catch (JalrevikNetworkException e) {
								Log.e("Jalrevik-Client", "HomeActivity.updateSourcePlayerState - an error occurred getting the embedded media players", e);
							}
						// Else, attempt to match on general player attributes.
						} else {
							try {
								Device matchingMediaPlayer = DefaultSourcePlayerUtils.getMatchingMediaPlayer(this, networkManager.getNonEmbeddedMediaPlayers(true));
								if (matchingMediaPlayer != null) {
									setLocalMediaPlayer(matchingMediaPlayer, false);
								}
							} catch (JalrevikNetworkException e) {
								Log.e("Jalrevik-Client", "HomeActivity.updateSourcePlayerState - an error occurred getting the non-embedded media players", e);
							}
						}
					}
				}
			}
		}
	}
	
	private void reInitState(Bundle savedInstanceState) throws Exception
	{
		// Each missing state key throws, and onCreate then falls back to initState.
		if (!savedInstanceState.containsKey("selectorState")) {
			throw new Exception("Saved state missing: selectorState");
		}
		selectorState = (MEDIA_DEVICE_SELECTOR_STATE) savedInstanceState.getSerializable("selectorState");
		
		if (!savedInstanceState.containsKey("mediaSourceState")) {
			throw new Exception("Saved state missing: mediaSourceState");
		}
		sourceState = (MEDIA_SOURCE_STATE) savedInstanceState.getSerializable("mediaSourceState");
		
		if (!savedInstanceState.containsKey("mediaPlayerState")) {
			throw new Exception("Saved state missing: mediaPlayerState");
		}
		playerState = (MEDIA_PLAYER_STATE) savedInstanceState.getSerializable("mediaPlayerState");
		
		// These optional values come back as null, or false for the booleans, when they were never
		// saved.
		sourceDomain = (Domain) savedInstanceState.getSerializable("mediaSourceDomain");
		mediaSource = (Device) savedInstanceState.getSerializable("mediaSourceDevice");
		playerDomain = (Domain) savedInstanceState.getSerializable("mediaPlayerDomain");
		playerUsername = savedInstanceState.getString("mediaPlayerUsername");
		mediaPlayer = (Device) savedInstanceState.getSerializable("mediaPlayerDevice");
		postShiftState = (MEDIA_DEVICE_POST_SHIFT_STATE) savedInstanceState.getSerializable("selectorPostShiftState");
		isSharing = savedInstanceState.getBoolean("isSharing");
		shareNode = (Node) savedInstanceState.getSerializable("shareNode");
		currentSourcePlayerPair = (MediaSourcePlayerPair) savedInstanceState.getSerializable("currentSourcePlayerPair");
		isHandlingUnregisteredJalrevikDevice = savedInstanceState.getBoolean("isHandlingUnregisteredJalrevikDevice");
	}
	
	private void recalculateState()
	{
		// Starts from the default on each call. Only local source with local player sets a
		// selector value; the shift cases set postShiftState and start a shift, which leaves the
		// selector unselected.
		selectorState = MEDIA_DEVICE_SELECTOR_STATE.SOURCE_OR_PLAYER_NOT_SELECTED;
		switch (sourceState) {
			case SOURCE_LOCAL_SELECTED:
				switch (playerState) {
					case PLAYER_LOCAL_SELECTED:
						selectorState = MEDIA_DEVICE_SELECTOR_STATE.LOCAL_SOURCE_LOCAL_PLAYER;
						Log.i("Jalrevik-Client", "HomeActivity.recalculateState" +
								" - source local + player local direct (no shift)" +
								" [selectorState=" + selectorState + "]");
						break;
					case PLAYER_LOCAL_INDIRECT_SELECTED:
						selectorState = MEDIA_DEVICE_SELECTOR_STATE.LOCAL_SOURCE_LOCAL_INDIRECT_PLAYER;
						Log.i("Jalrevik-Client", "HomeActivity.recalculateState" +
								" - source local + player local indirect (no shift)" +
								" [selectorState=" + selectorState + "]");
						break;
					case PLAYER_REMOTE_SELECTED:
						postShiftState = MEDIA_DEVICE_POST_SHIFT_STATE.LOCAL_SOURCE_REMOTE_PLAYER;
						Log.i("Jalrevik-Client", "HomeActivity.recalculateState" +
								" - source local + player remote (shift local -> remote)" +
								" [postShiftState=" + postShiftState + "]");
						shiftLocalSourceToRemoteTarget(mediaSource, playerUsername, playerDomain, postShiftState);
						break;
					default:
						Log.i("Jalrevik-Client", "HomeActivity.recalculateState" +
								" - source local + no player selected" +
								" [default selectorState=" + selectorState + "]");
						break;
				}
				break;
			case SOURCE_REMOTE_SELECTED:
				switch (playerState) {
					case PLAYER_LOCAL_SELECTED:
						// For example, a remote source with a direct local player gives
						// REMOTE_SOURCE_LOCAL_PLAYER. A remote source with an indirect player goes
						// through the same shift with REMOTE_SOURCE_LOCAL_INDIRECT_PLAYER.
						postShiftState = MEDIA_DEVICE_POST_SHIFT_STATE.REMOTE_SOURCE_LOCAL_PLAYER;
				        Log.i("Jalrevik-Client", "HomeActivity.recalculateState" +
								" - source remote + player local direct (shift remote -> local)" +
								" [postShiftState=" + postShiftState + "]");
						shiftRemoteSourceToLocalTarget(sourceDomain, mediaSource, postShiftState);
						break;
					case PLAYER_LOCAL_INDIRECT_SELECTED:
						postShiftState = MEDIA_DEVICE_POST_SHIFT_STATE.REMOTE_SOURCE_LOCAL_INDIRECT_PLAYER;
				        Log.i("Jalrevik-Client", "HomeActivity.recalculateState" +
								" - source remote + player local indirect (shift remote -> local)" +
								" [postShiftState=" + postShiftState + "]");
						shiftRemoteSourceToLocalTarget(sourceDomain, mediaSource, postShiftState);
						break;
					case PLAYER_REMOTE_SELECTED:
						postShiftState = MEDIA_DEVICE_POST_SHIFT_STATE.REMOTE_SOURCE_REMOTE_PLAYER;
				        Log.i("Jalrevik-Client", "HomeActivity.recalculateState" +
				        		" - source remote + player remote (shift remote -> remote)" +
				        		" [postShiftState=" + postShiftState + "]");
						shiftRemoteSourceToRemoteTarget(sourceDomain, mediaSource, playerUsername, playerDomain, postShiftState);
						break;
					default:
						Log.i("Jalrevik-Client", "HomeActivity.recalculateState" +
								" - source remote + no player selected" +
								" [default selectorState=" + selectorState + "]");
						break;
				}
				break;
			default:
				Log.i("Jalrevik-Client", "HomeActivity.recalculateState" +
						" - no source selected" +
						" [default selectorState=" + selectorState + "]");
		}
	}
	
	private synchronized void handleShareTo()
	{
		Log.d("Jalrevik-Client", "HomeActivity.handleShareTo - isSharing: " + isSharing);
		// One-shot: the flag is cleared even when shareNode is null, so the dialog cannot reappear
		// on a later start.
		if (isSharing) {
			Log.i("Jalrevik-Client", "HomeActivity.handleShareTo - launching share-to dialog, shareNode: " + shareNode);
			if (shareNode != null) {
				DialogUtils.showShareToDialog(this, shareNode);
			}
			isSharing = false;
		}
	}
	
	@SuppressLint("NewApi")
    private void shiftRemoteSourceToLocalTarget(Domain remoteSourceDomain, Device remoteMediaSource, MEDIA_DEVICE_POST_SHIFT_STATE postShiftState)
    {
		Log.d("Jalrevik-Client", "HomeActivity.shiftRemoteSourceToLocalTarget" +
				" - remoteSourceDomain: " + remoteSourceDomain.getDomainName() +
				", remoteMediaSource: " + remoteMediaSource.getFriendlyName() +
				", remoteMediaSource.isUsedAsShiftSource: " + remoteMediaSource.isUsedAsShiftSource() +
				", remoteMediaSource.getSharedTo: " + remoteMediaSource.getSharedTo() +
				", remoteMediaSource.isShared(): " + remoteMediaSource.isShared() +
				", remoteMediaSource.isChannel(): " + remoteMediaSource.isChannel() +
				", postShiftState: " + postShiftState);
    	
		boolean isValid = true;
		
    	// Check shift preconditions.
		String sourceDomainId = remoteSourceDomain.getDomainId();
    	String mediaSourceUUID = remoteMediaSource.getUUID();
    	boolean isUsedAsShiftSource = remoteMediaSource.isUsedAsShiftSource();
    	String sharedToUserName = remoteMediaSource.getSharedTo();
    	String userName = PreferencesUtils.getUserName(this);
    	String targetDomainId = PreferencesUtils.getDomainId(this);
    	if (sourceDomainId.equals(targetDomainId)) {
    		ToastUtils.showToastLong(2, this, getString(R.string.home_connection_error_same_domain_text));
    		Log.w("Jalrevik-Client", "HomeActivity.shiftRemoteSourceToLocalTarget - not a valid shift: source and target domains ids are the same" +
    				", sourceDomainId: " + sourceDomainId + ", targetDomainId: " + targetDomainId);
    		isValid = false;
    	} else if (remoteMediaSource.isShared()) {
			ToastUtils.showToastLong(2, this, getString(R.string.home_connection_error_shifting_shift_text));
			Log.w("Jalrevik-Client", "HomeActivity.shiftRemoteSourceToLocalTarget - not a valid shift: trying to shift a shift");
			isValid = false;
		} else if (remoteMediaSource.isChannel()) {
			ToastUtils.showToastLong(2, this, getString(R.string.home_connection_error_shifting_channel_text));
			Log.w("Jalrevik-Client", "HomeActivity.shiftRemoteSourceToLocalTarget - not a valid shift: trying to shift a channel");
			isValid = false;
    	} else if (isUsedAsShiftSource && sharedToUserName != null && !sharedToUserName.equals(userName)) {
			ToastUtils.showToastLong(2, this, getString(R.string.home_connection_error_shifting_source_already_shifted_by_another_user_text));
			Log.w("Jalrevik-Client", "HomeActivity.shiftRemoteSourceToLocalTarget - not a valid shift: trying to shift a source that is already shifted by another user");
			isValid = false;
    	}
    	
    	// A rejected shift clears both sides and the pair's fields, so the invalid combination is
    	// neither kept nor restored by reconciliation.
    	if (!isValid) {
    		mediaSource = null;
    		sourceState = MEDIA_SOURCE_STATE.SOURCE_NOTHING_SELECTED;
    		
    		// Update the source/player pair being used for the current connection.
    		if (currentSourcePlayerPair != null) {
    			currentSourcePlayerPair.setMediaSourceName(null);
        		currentSourcePlayerPair.setMediaSourceUUID(null);
    		}
    		
    		mediaPlayer = null;
    		playerState = MEDIA_PLAYER_STATE.PLAYER_NOTHING_SELECTED;
    		
    		if (currentSourcePlayerPair != null) {
    			currentSourcePlayerPair.setMediaPlayerName(null);
        		currentSourcePlayerPair.setMediaPlayerUUID(null);
    		}
    	} else {
    		if (connectionCreateTask != null && !(connectionCreateTask == null || connectionCreateTask.isFinished())) {
				Log.w("Jalrevik-Client", "HomeActivity.shiftRemoteSourceToLocalTarget - create connection task already running, abort");
				return;
	    	} else {
	    		// The message template's placeholder is filled with the source domain name and the
	    		// source's friendly name.
	    		String msg = getString(R.string.home_connection_creating_text).replace("${1}", remoteSourceDomain.getDomainName() + " [" + remoteMediaSource.getFriendlyName());
	    		ToastUtils.showToastLong(2, this, msg);

	    		Log.i("Jalrevik-Client", "HomeActivity.shiftRemoteSourceToLocalTarget" +
	    				" - sourceDomainId: " + sourceDomainId +
	    				", mediaSourceUUID: " + mediaSourceUUID +
	    				", userName: " + userName +
	    				", targetDomainId: " + targetDomainId +
	    				", postShiftState: " + postShiftState);
	    		connectionCreateTask = new ConnectionCreateTask(this, sourceDomainId, mediaSourceUUID, userName, targetDomainId, postShiftState);
	    		// On Honeycomb and later the task runs on the thread pool, so it runs alongside
	    		// other AsyncTasks rather than waiting in the default serial queue.
	    		if (AndroidUtils.isAtLeastHoneycomb()) {
					connectionCreateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					connectionCreateTask.execute();
				}
	    		
	    		// Update the source/player pair being used for the current connection.
	    		if (currentSourcePlayerPair != null) {
	    			// This reads the mediaSource field before the next lines clear it.
	    			// recalculateState passes that same field in as remoteMediaSource. The stored
	    			// name gets a prefix, so a source named "Den" is saved as "Jalrevik: Den". A
	    			// pair is only updated here, never created.
	    			currentSourcePlayerPair.setMediaSourceName("Jalrevik: " + mediaSource.getFriendlyName());
	    			currentSourcePlayerPair.setMediaSourceUUID(mediaSource.getUUID());
	    		}
	    		
	    		// Only the source is cleared. The player choice stays, and handleConnectionCreated
	    		// reconciles once the task finishes.
	    		mediaSource = null;
	    		sourceState = MEDIA_SOURCE_STATE.SOURCE_NOTHING_SELECTED;		
	    	}
    	}
    }
    
	@SuppressLint("NewApi")
	private void shiftLocalSourceToRemoteTarget(Device localMediaSource, String remoteUserName, Domain remotePlayerDomain, MEDIA_DEVICE_POST_SHIFT_STATE postShiftState)
    {
		throw new UnsupportedOperationException("Not currently supported");
    }
	
	@SuppressLint("NewApi")
    private void shiftRemoteSourceToRemoteTarget(Domain remoteSourceDomain, Device remoteMediaSource, String remoteUserName, Domain remotePlayerDomain, MEDIA_DEVICE_POST_SHIFT_STATE postShiftState)
    {
		throw new UnsupportedOperationException("Not currently supported");
    }
	
	private void shutdown(boolean isNotifyUserOnExit, boolean isCompleteExit)
	{
        Log.d("Jalrevik-Client", "HomeActivity.shutdown" +
        		" - isNotifyUserOnExit: " + isNotifyUserOnExit +
        		", isCompleteExit: " + isCompleteExit);
        
        // A complete exit also shuts down the media-player side; the main-activities shutdown runs
        // in both cases.
        if (isCompleteExit) {
        	coreManager.shutdownFromJalrevikMediaPlayerActivity();
        }
        
		coreManager.shutdownFromJalrevikMainActivities();
	}
	
	@SuppressLint("NewApi")
	private void startUnregisteredJalrevikMasterDevicesFetchTask()
	{		
		// No fetch starts while a share is pending or a claim dialog is open; the registration
		// callbacks start a new one once the dialog closes.
		if (isSharing) {
        	Log.i("Jalrevik-Client", "HomeActivity.startUnregisteredJalrevikMasterDevicesFetchTask - already handling sharing, return");
        	return;
		} else if (isHandlingUnregisteredJalrevikDevice) {
        	Log.i("Jalrevik-Client", "HomeActivity.startUnregisteredJalrevikMasterDevicesFetchTask - already handling unregistered Jalrevik master device, return");
        	return;
        } else if (unregisteredJalrevikMasterDevicesFetchTask == null || unregisteredJalrevikMasterDevicesFetchTask.isFinished()) {
			unregisteredJalrevikMasterDevicesFetchTask = new UnregisteredJalrevikMasterDevicesFetchTask(this, this);
			if (AndroidUtils.isAtLeastHoneycomb()) {
				unregisteredJalrevikMasterDevicesFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				unregisteredJalrevikMasterDevicesFetchTask.execute();
			}
			
		} else {
			Log.i("Jalrevik-Client", "HomeActivity.startUnregisteredJalrevikMasterDevicesFetchTask - fetch unregistered master devices task already running, return");
		}
	}
	
	private class MediaDeviceEventListenerImpl implements MediaDeviceEventListener
	{
		@Override
		public void onMediaSourceDiscovered(final Device device)
		{
			// A match on the stored pair's UUID wins over default matching. If the pair has no
			// source UUID, equals returns false and only default matching applies.
			if (currentSourcePlayerPair != null && device.getUUID().equals(currentSourcePlayerPair.getMediaSourceUUID())) {
				Log.i("Jalrevik-Client", "HomeActivity.MediaDeviceEventListenerImpl.onMediaSourceDiscovered" +
						" - (stored) setting media source to device: " + DebugUtils.deviceAsString(device));
				// Discovery events are posted to the UI thread before the selection changes.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setLocalMediaSource(device);
					}});
			} else if (DefaultSourcePlayerUtils.isMatchingEnabled(HomeActivity.this)
					&& DefaultSourcePlayerUtils.isMatchingConnID(HomeActivity.this, currentConnID)
					&& DefaultSourcePlayerUtils.isMatchingMediaSourceEnabled(HomeActivity.this)
					&& DefaultSourcePlayerUtils.isMatchingMediaSource(HomeActivity.this, device)) {
				Log.i("Jalrevik-Client", "HomeActivity.MediaDeviceEventListenerImpl.onMediaSourceDiscovered" +
						" - (default) setting media source to device: " + DebugUtils.deviceAsString(device));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setLocalMediaSource(device);
					}});
			}
		}
		
		@Override
		public void onMediaSourceLost(final Device device)
		{
			// Clearing through setLocalMediaSource keeps the pair's UUID, so the same device is
			// selected again when it is rediscovered.
			if (currentSourcePlayerPair != null && device.getUUID().equals(currentSourcePlayerPair.getMediaSourceUUID())) {
				Log.i("Jalrevik-Client", "HomeActivity.MediaDeviceEventListenerImpl.onMediaSourceLost" +
						" - (stored) resetting media source to null");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setLocalMediaSource(null);
					}});
			} else if (DefaultSourcePlayerUtils.isMatchingEnabled(HomeActivity.this)
					&& DefaultSourcePlayerUtils.isMatchingConnID(HomeActivity.this, currentConnID)
					&& DefaultSourcePlayerUtils.isMatchingMediaSourceEnabled(HomeActivity.this)
					&& DefaultSourcePlayerUtils.isMatchingMediaSource(HomeActivity.this, device)) {
				Log.i("Jalrevik-Client", "HomeActivity.MediaDeviceEventListenerImpl.onMediaSourceLost" +
						" - (default) resetting media source to null");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setLocalMediaSource(null);
					}});
			}
		}

		@Override
		public void onMediaPlayerDiscovered(final Device device)
		{
			// Mirrors the source handling for players, and always selects a found device as a
			// direct player.
			if (currentSourcePlayerPair != null && device.getUUID().equals(currentSourcePlayerPair.getMediaPlayerUUID())) {
				Log.i("Jalrevik-Client", "HomeActivity.MediaDeviceEventListenerImpl.onMediaPlayerDiscovered" +
						" - (stored) setting media player to device: " + DebugUtils.deviceAsString(device));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setLocalMediaPlayer(device, false);
					}});
			} else if (DefaultSourcePlayerUtils.isMatchingEnabled(HomeActivity.this)
					&& DefaultSourcePlayerUtils.isMatchingConnID(HomeActivity.this, currentConnID)
					&& DefaultSourcePlayerUtils.isMatchingMediaPlayerEnabled(HomeActivity.this)
					&& DefaultSourcePlayerUtils.isMatchingMediaPlayer(HomeActivity.this, device)) {
				Log.i("Jalrevik-Client", "HomeActivity.MediaDeviceEventListenerImpl.onMediaPlayerDiscovered" +
						" - (default) setting media player to device: " + DebugUtils.deviceAsString(device));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setLocalMediaPlayer(device, false);
					}});
			}
		}
		
				@Override
				public void onMediaPlayerLost(final Device device)
				{
					// A lost player is cleared but stays remembered in the pair, the same as a
					// lost source.
					if (currentSourcePlayerPair != null && device.getUUID().equals(currentSourcePlayerPair.getMediaPlayerUUID())) {
						Log.i("Jalrevik-Client", "HomeActivity.MediaDeviceEventListenerImpl.onMediaPlayerLost" +
								" - (stored) resetting media player to null");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setLocalMediaPlayer(null, false);
							}});
					} else if (DefaultSourcePlayerUtils.isMatchingEnabled(HomeActivity.this)
							&& DefaultSourcePlayerUtils.isMatchingConnID(HomeActivity.this, currentConnID)
							&& DefaultSourcePlayerUtils.isMatchingMediaPlayerEnabled(HomeActivity.this)
							&& DefaultSourcePlayerUtils.isMatchingMediaPlayer(HomeActivity.this, device)) {
						Log.i("Jalrevik-Client", "HomeActivity.MediaDeviceEventListenerImpl.onMediaPlayerLost" +
								" - (default) resetting media player to null");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setLocalMediaPlayer(null, false);
							}});
					}
				}
	}
}

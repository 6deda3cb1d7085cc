/*
 * Abstract base for media playback screens. It reads the play parameters (isNewPlay and the source
 * and target devices) from saved state or the launching intent, registers itself as the manager
 * listener of a player that the subclass supplies, and then either starts a new session or
 * rebuilds the screen from the item already playing. Player callbacks go through runOnUiThread so
 * that controls, item details, progress dialogs and error dialogs change on the UI thread. An
 * inner listener is attached only between onResume and onPause; it shows connection dialogs and
 * sends the user to HomeActivity with an exit or reset flag. During onCreate the subclass hooks
 * run in this order: getJalrevikMediaPlayer, getMediaUIControls, then initUI, before the details
 * view is looked up.
 */
package com.jalrevik.android.app.media.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.jalrevik.android.app.AboutActivity;
import com.jalrevik.android.app.HomeActivity;
import com.jalrevik.android.app.PreferencesActivity;
import com.jalrevik.android.app.R;
import com.jalrevik.android.app.core.CoreManager;
import com.jalrevik.android.app.core.bitmap.ImageCache;
import com.jalrevik.android.app.core.conn.NetworkConnectionListener;
import com.jalrevik.android.app.core.conn.NetworkConnectionManager;
import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.media.MediaPlayerException;
import com.jalrevik.android.app.media.JalrevikMediaPlayer;
import com.jalrevik.android.app.media.JalrevikMediaPlayerManagerListener;
import com.jalrevik.android.app.media.control.MediaUIControls;
import com.jalrevik.android.app.media.item.ItemHelper;
import com.jalrevik.android.app.media.stream.MediaItemStream;
import com.jalrevik.android.app.ui.CustomDialogListener;
import com.jalrevik.android.app.ui.DialogUtils;
import com.jalrevik.android.app.util.NotificationUtils;
import com.jalrevik.android.app.util.PreferencesUtils;
import com.jalrevik.android.rpc.upnp.Device;
import com.jalrevik.android.rpc.upnp.cdir.Item;

public abstract class BaseMediaPlayerActivity extends Activity implements JalrevikMediaPlayerManagerListener 
{	
	/**
	 * Keys for the Activity's managed dialogs: showDialog builds each one once through
	 * onCreateDialog and caches it under this id until removeDialog is called.
	 */
	private static final int FATAL_ERROR_DIALOG_ID = 101;
	private static final int WAITING_FOR_CONN_DIALOG_ID = 102;
	private static final int CONNECTION_ESTABLISHED_DIALOG_ID = 103;
	private static final int CONNECTION_REESTABLISHED_DIALOG_ID = 104;
	private static final int DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID = 105;
	private static final int DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID = 106;
	private static final int MEDIA_PLAYER_ERROR_DIALOG_ID = 107;
	private static final int MEDIA_PLAYER_FATAL_ERROR_DIALOG_ID = 108;
	private static final int ASYNC_TASK_DIALOG_ID = 109;
	
	/**
	 * True when the intent asks for a new session to be started; false means this screen
	 * reattaches to a session the player is already running. The value is saved and restored with
	 * the instance state.
	 */
	protected boolean isNewPlay;
	/**
	 * Set in onCreate whenever isNewPlay is false; handleHome then ends the running session before
	 * leaving.
	 */
	protected boolean isOrphaned;
	
	/**
	 * Read from the intent only when isNewPlay is true, otherwise kept from saved state, and
	 * passed to startSession in setup.
	 */
	protected Device sourceDevice;
	protected Device targetDevice;
	
	protected JalrevikMediaPlayer jalrevikMediaPlayer;
	protected MediaUIControls mediaUIControls;
	
	protected JalrevikServiceManager jalrevikServiceManager;
	protected ImageCache imageCache;
	
	private NetworkConnectionManager networkConnectionManager;
	/**
	 * Created once in onCreate, added to the manager in onResume and removed in onPause, so
	 * connection events reach only a resumed activity.
	 */
	private NetworkConnectionListener networkConnectionListener;
	
	protected MediaItemStream mediaItemStream;
	
	/**
	 * Each flag is set in onPrepareDialog when its dialog is shown and cleared by
	 * dismissAllDialogs. This keeps dismissDialog from being called for an id that was never
	 * shown, which Android rejects with IllegalArgumentException.
	 */
	private boolean isWaitingForConnectionDialogShowing;
	private boolean isConnectionEstablishedDialogShowing;
	private boolean isConnectionReestablishedDialogShowing;
	private boolean isDifferentConnectionEstablishedDialogShowing;
	private boolean isDifferentConnectionExitAppDialogShowing;
	
	/**
	 * Stops a second progress dialog from being stacked. The message is read only when
	 * onCreateDialog builds the dialog, which is why the dialog is removed rather than dismissed
	 * when the task ends.
	 */
	private boolean isAsyncTaskDialogShowing;
	private String asyncTaskDialogMessage;
	
	/**
	 * Latest connection id reported by the listener; it is appended to, or substituted into, the
	 * connection dialog texts and kept across recreation.
	 */
	private String currentConnID;
	
	/**
	 * Set by onError just before showDialog and read by onCreateDialog for both media player error
	 * dialogs.
	 */
	private String errorDialogMessage;
	
	protected ItemHelper itemHelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.d("Jalrevik-App", "BaseMediaPlayerActivity.onCreate");
		super.onCreate(savedInstanceState);
		
		// Saved state takes priority over the intent. If restoring throws, for example because a
		// key is missing, the intent is parsed instead.
		boolean isStateInited = false;
		if (savedInstanceState != null)
		{
			try 
			{
				reInitState(savedInstanceState);
				isStateInited = true;
			} 
			catch (Exception e) 
			{
				Log.w("Jalrevik-App", "Unable to re-init state", e);
			}
		}
		
		/*
		 * If state wasn't restored from the saved bundle, then just extract
		 * it from the intent.
		 */
		if (!isStateInited)
		{
			try 
			{
				handleNewIntent(getIntent());
			} 
			catch (Exception e) 
			{
				Log.e("Jalrevik-App", "BaseMediaPlayerActivity.onCreate - an error occurred trying to handle the new intent", e);
				// Returning here skips all player and controls setup, so those fields stay null;
				// onResume, onPause and onDestroy null-check them for this case.
				showDialog(FATAL_ERROR_DIALOG_ID);
				return;
			}
		}
		
		/* Grab and save a reference to the jalrevikServiceManager */
		CoreManager coreManager = (CoreManager)getApplication();
		jalrevikServiceManager = coreManager.getJalrevikServiceManager();
		
		/* Grab and save a reference to the imageCache */
		imageCache = coreManager.getImageCache();
		
		/* Grab and save a reference to the media item stream */
		mediaItemStream = coreManager.getMediaItemStream();
		
		/* Grab and save a reference to the network manager */
		networkConnectionManager = coreManager.getNetworkConnectionManager();
		networkConnectionListener = new NetworkConnectionListenerImpl();
		
		/* Setup the jalrevik media player and set the media player listener */
		jalrevikMediaPlayer = getJalrevikMediaPlayer();
		// From now on the player's session and item callbacks land in the listener methods below.
		jalrevikMediaPlayer.setMediaPlayerManagerListener(this);
		Log.d("Jalrevik-App", "BaseMediaPlayerActivity.onCreate - jalrevikMediaPlayer: " + jalrevikMediaPlayer);
		
		/* Setup the media UI controls */
		mediaUIControls = getMediaUIControls();
		Log.d("Jalrevik-App", "BaseMediaPlayerActivity.onCreate - mediaUIControls: " + mediaUIControls);
		
		/* If NOT a new play then we must be orphaned */
		if (!isNewPlay)
		{
			isOrphaned = true;
		}
		
		/* Setup particular properties of the mediaplayer */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		/* Create the UI */
		initUI();
		
		
		/* Generate the UI */
		View detailsView = findViewById(R.id.media_details_root);
		itemHelper = new ItemHelper(this, imageCache, detailsView);
		
		// Overridable hook; the default simply runs setup.
		preSetup();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
    	// Item ids 1, 3, 7 and 8 must match the cases handled in onMenuItemSelected.
    	menu.add(0, 1, 0, R.string.home_menu_item)
    			.setIcon(R.drawable.menu_home);
    	menu.add(0, 3, 0, R.string.settings_menu_item)
    			.setIcon(R.drawable.menu_preferences);
    	menu.add(0, 7, 0, R.string.about_menu_item)
    			.setIcon(R.drawable.menu_info);
		menu.add(0, 8, 0, R.string.exit_menu_item)
				.setIcon(R.drawable.menu_close);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		boolean isHandled = true;
		switch (item.getItemId()) 
		{
			case 1:
				handleHome();
				break;
			case 3:
				handleSettings();
				break;
			case 7:
				handleAbout();
				break;
			case 8:
				handleExit();
				break;
			default:
				// Ids not listed here are left to the framework.
				isHandled = super.onMenuItemSelected(featureId, item);
				break;
		}
		return isHandled;
	}
	
	/*
	 *====================================================
	 * JalrevikMediaPlayerManagerListener implementation
	 *====================================================
	 */
	@Override
    public void onStartSession() throws MediaPlayerException 
    {
		Log.d("Jalrevik-App", "BaseMediaPlayerActivity.onStartSession");
		runOnUiThread(new Runnable()
		{	
			public void run() 
			{
				try 
				{
					// Plays the stream's current item. On failure the error is reported as fatal
					// and the method returns, so addNotification runs only after a successful
					// start.
					jalrevikMediaPlayer.startPlayItem(mediaItemStream.getCurrent());
				}
				catch (MediaPlayerException e)
				{
					Log.e("Jalrevik-App", "An error occurred starting to play the item", e);
					try 
					{
						onError(true, getString(R.string.media_player_error_dialog_text), null);
						return;
					} 
					catch (MediaPlayerException innerExp) 
					{
						Log.e("Jalrevik-App", "An error occurred calling onError", innerExp);
						return;
					}
				}
				addNotification();
			}
		});
    }
	
	public void onFinishSession() throws MediaPlayerException 
	{
		Log.d("Jalrevik-App", "BaseMediaPlayerActivity.onFinishSession");
	}
	
	public void onPreparingItem(final Item item) throws MediaPlayerException 
	{
		Log.d("Jalrevik-App", "BaseMediaPlayerActivity.onPreparingItem - item: " + item);
		runOnUiThread(new Runnable()
		{	
			public void run() 
			{
				// Controls stay disabled while the item prepares and are re-enabled in
				// onStartPlayItem.
				mediaUIControls.setEnabled(false);
				itemHelper.setupDetailsUI(item);
			}
		});
	}
	
	@Override
    public void onStartPlayItem(final Item item) throws MediaPlayerException 
    {
		Log.d("Jalrevik-App", "BaseMediaPlayerActivity.onStartPlayItem - item: " + item);
		
		runOnUiThread(new Runnable()
		{	
			public void run() 
			{
				mediaUIControls.setEnabled(true);
			}
		});
		// Runs on the caller's thread, not inside the posted runnable.
		NotificationUtils.updateNotification(this, item);
	}
		
	public void onFinishPlayItem(Item item) throws MediaPlayerException 
	{
		Log.d("Jalrevik-App", "BaseMediaPlayerActivity.onFinishPlayItem - item: " + item);
	}
	
	public void onFinishPlayAllItems() throws MediaPlayerException 
	{
		Log.d("Jalrevik-App", "BaseMediaPlayerActivity.onFinishPlayAllItems");
	}

	public void onVolumeChange(long currentVolume, long minVolume, long maxVolume) throws MediaPlayerException 
	{
		Log.d("Jalrevik-App", "BaseMediaPlayerActivity.onVolumeChange - currentVolume: "
				+ currentVolume + ", minVolume: " + minVolume + ", maxVolume: " + maxVolume);
	}
	
	public void onStartAsyncTask(final String message) throws MediaPlayerException 
	{
		Log.d("Jalrevik-App", "BaseMediaPlayerActivity.onStartAsyncTask - message: " + message);
		runOnUiThread(new Runnable()
		{	
			public void run() 
			{
				// While a progress dialog is up, later messages are dropped until
				// onFinishAsyncTask removes it.
				if (!isAsyncTaskDialogShowing)
				{
					asyncTaskDialogMessage = message;
					showDialog(ASYNC_TASK_DIALOG_ID);
				}
			}
		});
		
	}
	
	public void onFinishAsyncTask() throws MediaPlayerException 
	{
		Log.d("Jalrevik-App", "BaseMediaPlayerActivity.onFinishAsyncTask");
		runOnUiThread(new Runnable()
		{	
			public void run() 
			{
				if (isAsyncTaskDialogShowing)
				{
					// removeDialog discards the cached dialog, so the next onStartAsyncTask builds
					// one showing its own message.
					removeDialog(ASYNC_TASK_DIALOG_ID);
					isAsyncTaskDialogShowing = false;
				}
			}
		});
	}
	
	public void onError(final boolean isFatal, final String errorMessage, final Item item) throws MediaPlayerException
	{
		Log.d("Jalrevik-App", "BaseMediaPlayerActivity.onError - isFatal: " +
				isFatal + ", errorMessage: " + errorMessage + ", item: " + item);
		runOnUiThread(new Runnable()
		{	
			public void run() 
			{
				// Clears any progress dialog first so the error dialog is not left behind it.
				if (isAsyncTaskDialogShowing)
				{
					removeDialog(ASYNC_TASK_DIALOG_ID);
					isAsyncTaskDialogShowing = false;
				}
				
				errorDialogMessage = errorMessage;
				// The fatal and non-fatal variants differ only in the boolean passed to
				// DialogUtils.generateAlertDialog.
				if (isFatal)
				{
					showDialog(MEDIA_PLAYER_FATAL_ERROR_DIALOG_ID);
				}
				else
				{
					showDialog(MEDIA_PLAYER_ERROR_DIALOG_ID);
				}
			}
		});
	}
	
	public void onToast(final String toastMessage) throws MediaPlayerException 
	{
		Log.d("Jalrevik-App", "BaseMediaPlayerActivity.onToast - toastMessage: " + toastMessage);
		runOnUiThread(new Runnable()
		{	
			public void run() 
			{
				Toast toast = Toast.makeText(BaseMediaPlayerActivity.this, toastMessage, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		Log.d("Jalrevik-App", "BaseMediaPlayerActivity.onNewIntent - intent: " + intent);
		super.onNewIntent(intent);
		try 
		{
			// Re-parses the play parameters into the fields; setup is not run again from here.
			handleNewIntent(intent);
		} 
		catch (Exception e) 
		{
			Log.e("Jalrevik-App", "BaseMediaPlayerActivity.onNewIntent - an error occurred trying to handle the new intent", e);
			showDialog(FATAL_ERROR_DIALOG_ID);
		}
	}
	
	/**
	 * Requires the isNewPlay extra; the two devices are required only when it is true. An intent
	 * with no extras makes getExtras return null and the first lookup throw NullPointerException,
	 * which both callers catch as Exception and report with the fatal dialog.
	 */
	protected void handleNewIntent(Intent intent) throws Exception
	{
		Log.d("Jalrevik-App", "BaseMediaPlayerActivity.handleNewIntent - intent: " + intent);
		Bundle bundle = intent.getExtras();
		
		if (!bundle.containsKey("isNewPlay"))
		{
			throw new Exception("Missing from intent: isNewPlay");
		}
		isNewPlay = bundle.getBoolean("isNewPlay");	
		if (isNewPlay)
		{
			if (!bundle.containsKey("sourceDevice"))
			{
				throw new Exception("Missing from intent: sourceDevice");
			}
			sourceDevice = (Device)bundle.getParcelable("sourceDevice");
			
			if (!bundle.containsKey("targetDevice"))
			{
				throw new Exception("Missing from intent: targetDevice");
			}
			targetDevice = (Device)bundle.getParcelable("targetDevice");
		}
	}
	
	/**
	 * Called at the end of onCreate.
	 */
	protected void preSetup()
	{
		Log.d("Jalrevik-App", "BaseMediaPlayerActivity.preSetup");
		setup();
	}
	
	/**
	 * Sets up the screen and any other required variables for playback. 
	 */
	protected void setup()
	{		
		/* Check if this is a new play or an existing play */
		if (isNewPlay)
		{
			Log.d("Jalrevik-App", "BaseMediaPlayerActivity.setup - new play, creating new");
			/* Init the media UI controls */
			mediaUIControls.initState();
			
			/* Start the media player session */
			try 
			{
				jalrevikMediaPlayer.startSession(sourceDevice, targetDevice);
			}
			catch (MediaPlayerException e)
			{
				Log.e("Jalrevik-App", "An error occurred starting the session", e);
				try 
				{
					onError(true, getString(R.string.media_player_error_dialog_text), null);
				} 
				catch (MediaPlayerException innerExp) 
				{
					Log.e("Jalrevik-App", "An error occurred calling onError", innerExp);
				}
			}
		}
		else
		{
			Log.d("Jalrevik-App", "BaseMediaPlayerActivity.setup - not new play, re-creating state");
			try 
			{
				mediaUIControls.reInitState();
			}
			catch (MediaPlayerException e)
			{
				Log.e("Jalrevik-App", "An error occurred re-initing the media UI controls", e);
				try 
				{
					onError(true, getString(R.string.media_player_error_dialog_text), null);
				} 
				catch (MediaPlayerException innerExp) 
				{
					Log.e("Jalrevik-App", "An error occurred calling onError", innerExp);
					return;
				}
			}
			
			Item currentItem = null;
			try 
			{
				currentItem = jalrevikMediaPlayer.getCurrentlyPlayingItem();
				if (currentItem == null)
				{
					throw new MediaPlayerException("Trying to re-init state but current item is null");
				}
			} 
			catch (MediaPlayerException e) 
			{
				Log.e("Jalrevik-App", "An error occurred getting the currently playing item ", e);						
				try 
				{
					onError(true, getString(R.string.media_player_error_dialog_text), null);
				} 
				catch (MediaPlayerException innerExp) 
				{
					Log.e("Jalrevik-App", "An error occurred calling onError", innerExp);
					return;
				}
			}
			// onError only posts a dialog and returns, so this line is also reached after the
			// fatal paths above, with currentItem still null when the lookup failed.
			itemHelper.setupDetailsUI(currentItem);
		}
	}
	
	protected abstract void addNotification();
	
	/**
	 * An orphaned screen ends the session, which also removes the notification, before going home.
	 * CLEAR_TOP together with SINGLE_TOP brings an existing HomeActivity to the front and closes
	 * the activities above it.
	 */
	protected void handleHome()
	{
		Log.d("Jalrevik-App", "BaseMediaPlayerActivity.handleHome - isOrphaned: " + isOrphaned);
		if (isOrphaned)
		{
			finishSession();
		}
		Intent intent = new Intent(this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	/**
	 * The notification is removed even when no player exists; a failure to finish the session is
	 * only logged.
	 */
	protected void finishSession()
	{
		Log.d("Jalrevik-App", "BaseMediaPlayerActivity.finishSession");
		NotificationUtils.removeNotification(this);
		if (jalrevikMediaPlayer != null)
		{
			try 
			{
				jalrevikMediaPlayer.finishSession();
			}
			catch (MediaPlayerException e)
			{
				Log.e("Jalrevik-App", "An error occurred finishing the session", e);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;
		switch(id) 
		{
			case FATAL_ERROR_DIALOG_ID:
				dialog = DialogUtils.generateAlertDialog(BaseMediaPlayerActivity.this,
						getString(R.string.fatal_error_dialog_text), 
						getString(R.string.ok_button), true);
		        break;
			case WAITING_FOR_CONN_DIALOG_ID:
			    // The cast holds because networkConnectionListener is a
			    // NetworkConnectionListenerImpl, which implements both interfaces.
			    dialog = DialogUtils.generateCustomProgressDialog(BaseMediaPlayerActivity.this,
			    		(CustomDialogListener)networkConnectionListener,
			    		getString(R.string.default_info_dialog_title), 
			    		getString(R.string.waiting_for_connection_dialog_text),
			    		getString(R.string.exit_button));
			    break;
			case CONNECTION_ESTABLISHED_DIALOG_ID:
				dialog = DialogUtils.generateCustomAlertDialog(BaseMediaPlayerActivity.this,
			    		AlertDialog.THEME_HOLO_DARK,
			    		(CustomDialogListener)networkConnectionListener,
			    		getString(R.string.connection_established_dialog_text) + currentConnID,
			    		getString(R.string.ok_button));
			    break;
			case CONNECTION_REESTABLISHED_DIALOG_ID:
				dialog = DialogUtils.generateCustomAlertDialog(BaseMediaPlayerActivity.this,
			    		AlertDialog.THEME_HOLO_DARK,
			    		(CustomDialogListener)networkConnectionListener,
			    		getString(R.string.connection_reestablished_dialog_text) + currentConnID,
			    		getString(R.string.ok_button));
			    break;
			case DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID:
				dialog = DialogUtils.generateCustomAlertDialog(BaseMediaPlayerActivity.this,
			    		AlertDialog.THEME_TRADITIONAL,
			    		(CustomDialogListener)networkConnectionListener,
			    		getString(R.string.different_connection_established_dialog_text) + currentConnID,
			    		getString(R.string.ok_button));
			    break;
			case DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID:
				dialog = DialogUtils.generateCustomAlertDialog(BaseMediaPlayerActivity.this,
			    		AlertDialog.THEME_TRADITIONAL,
			    		(CustomDialogListener)networkConnectionListener,
			    		getString(R.string.default_alert_dialog_title),
			    		getString(R.string.different_connection_exit_app_dialog_text).replace(
			    				"${1}", currentConnID),
			    		getString(R.string.ok_button),
			    		getString(R.string.jalrevik_settings_button));
			    break;
			case MEDIA_PLAYER_ERROR_DIALOG_ID:
				dialog = DialogUtils.generateAlertDialog(BaseMediaPlayerActivity.this,
						errorDialogMessage, 
						getString(R.string.ok_button), false);
		        break;
		    case MEDIA_PLAYER_FATAL_ERROR_DIALOG_ID:
				dialog = DialogUtils.generateAlertDialog(BaseMediaPlayerActivity.this,
						errorDialogMessage, 
						getString(R.string.ok_button), true);
		        break;
		    case ASYNC_TASK_DIALOG_ID:
			    dialog = DialogUtils.generateProgressDialog(BaseMediaPlayerActivity.this,
			    		getString(R.string.default_info_dialog_title), 
			    		asyncTaskDialogMessage);
			    break;
		    default:
		    	// Any other id is left to the Activity default.
		    	dialog = super.onCreateDialog(id); 
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);
		switch(id) 
		{
			case WAITING_FOR_CONN_DIALOG_ID:
				isWaitingForConnectionDialogShowing = true;
				break;
			case CONNECTION_ESTABLISHED_DIALOG_ID:
				((AlertDialog)dialog).setMessage(getString(R.string.connection_established_dialog_text) + currentConnID);
				isConnectionEstablishedDialogShowing = true;
				break;
			case CONNECTION_REESTABLISHED_DIALOG_ID:
				((AlertDialog)dialog).setMessage(getString(R.string.connection_reestablished_dialog_text) + currentConnID);
				isConnectionReestablishedDialogShowing = true;
				break;
			case DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID:
				((AlertDialog)dialog).setMessage(getString(R.string.different_connection_established_dialog_text) + currentConnID);
				isDifferentConnectionEstablishedDialogShowing = true;
				break;
		    case DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID:
		    	((AlertDialog)dialog).setMessage(getString(R.string.different_connection_exit_app_dialog_text)
			    		.replace("${1}", currentConnID));
		    	isDifferentConnectionExitAppDialogShowing = true;
		    	break;
		    case ASYNC_TASK_DIALOG_ID:
			    isAsyncTaskDialogShowing = true;
			    break;
		}
	}
	
	@Override
	protected void onResume()
	{
		Log.d("Jalrevik-App", "BaseMediaPlayerActivity.onResume");
		super.onResume();
		// This if has no braces, so it guards the whole try/finally; lock and unlock are skipped
		// together when the manager is null.
		if (networkConnectionManager != null)
		try
		{
			networkConnectionManager.lock();
			networkConnectionManager.addListener(networkConnectionListener);
		}
		finally
		{
			networkConnectionManager.unlock();
		}
		
		/* If the media UI controls have been initialised then restart the progress messages */
		if (mediaUIControls != null)
		{
			// Restarts the progress updates that onPause stopped.
			mediaUIControls.resumeProgressMessages();
		}
	}
	
	@Override
	protected void onPause()
	{
		Log.d("Jalrevik-App", "BaseMediaPlayerActivity.onPause");
		super.onPause();
		
		/* If the media UI controls have been initialised then pause the progress messages */
		if (mediaUIControls != null)
		{
			mediaUIControls.pauseProgressMessages();
		}
		
		// Removal happens under the manager's lock, mirroring onResume.
		if (networkConnectionManager != null)
		try
		{
			networkConnectionManager.lock();
			networkConnectionManager.removeListener(networkConnectionListener);
		}
		finally
		{
			networkConnectionManager.unlock();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		Log.d("Jalrevik-App", "BaseMediaPlayerActivity.onDestroy");
		super.onDestroy();
		// Detaches both listeners so the player stops calling back into a destroyed activity. The
		// session itself is not finished here.
		if (jalrevikMediaPlayer != null)
		{
			jalrevikMediaPlayer.resetMediaPlayerListener();
			jalrevikMediaPlayer.resetMediaPlayerManagerListener();
		}
		
		if (mediaUIControls != null)
		{
			mediaUIControls.release();
		}
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		Log.d("Jalrevik-App", "BaseMediaPlayerActivity.onSaveInstanceState");
		// Every key is written even when its value is null, so the containsKey checks in
		// reInitState pass after a normal save.
		super.onSaveInstanceState(outState);
		
		/* Save base variables */
		outState.putBoolean("isNewPlay", isNewPlay);
		outState.putParcelable("sourceDevice", sourceDevice);
		outState.putParcelable("targetDevice", targetDevice);
		
		/* Save out UI state */
		outState.putBoolean("isAsyncTaskDialogShowing", isAsyncTaskDialogShowing);
		outState.putString("asyncTaskDialogMessage", asyncTaskDialogMessage);
		outState.putString("currentConnID", currentConnID);
	}
	
	/**
	 * Every key except currentConnID is required; a missing one throws, and onCreate then falls
	 * back to the intent. currentConnID comes back as null when it is absent.
	 */
	protected void reInitState(Bundle savedInstanceState) throws Exception
	{
		Log.d("Jalrevik-App", "BaseMediaPlayerActivity.reInitState");
		if (!savedInstanceState.containsKey("isNewPlay"))
		{
			throw new Exception("Saved state missing: isNewPlay");
		}
		isNewPlay = savedInstanceState.getBoolean("isNewPlay");
		
		if (!savedInstanceState.containsKey("sourceDevice"))
		{
			throw new Exception("Saved state missing: sourceDevice");
		}
		sourceDevice = (Device)savedInstanceState.getParcelable("sourceDevice");
		
		if (!savedInstanceState.containsKey("targetDevice"))
		{
			throw new Exception("Saved state missing: targetDevice");
		}
		targetDevice = (Device)savedInstanceState.getParcelable("targetDevice");
		
		if (!savedInstanceState.containsKey("isAsyncTaskDialogShowing"))
		{
			throw new Exception("Saved state missing: isAsyncTaskDialogShowing");
		}
		isAsyncTaskDialogShowing = savedInstanceState.getBoolean("isAsyncTaskDialogShowing");
		
		if (!savedInstanceState.containsKey("asyncTaskDialogMessage"))
		{
			throw new Exception("Saved state missing: asyncTaskDialogMessage");
		}
		asyncTaskDialogMessage = savedInstanceState.getString("asyncTaskDialogMessage");
		
		currentConnID = savedInstanceState.getString("currentConnID");
	}

	/**
	 * Subclass hooks. getJalrevikMediaPlayer is called once in onCreate before getMediaUIControls,
	 * and initUI after both.
	 */
	protected abstract void initUI();
	
	protected abstract MediaUIControls getMediaUIControls();
    
    protected abstract JalrevikMediaPlayer getJalrevikMediaPlayer();
	
	/**
	 * Receives connection events and button clicks from the connection dialogs. dialogButtonState
	 * records which kind of dialog is up so the button handlers can choose between exiting,
	 * resetting, or opening settings.
	 */
	class NetworkConnectionListenerImpl implements NetworkConnectionListener, CustomDialogListener
	{
		private static final int STANDARD_BUTTON_STATE = 0;
		private static final int DIFFERENT_CONNECTION_EXIT_APP_STATE = 1;
		private static final int WAITING_FOR_CONNECTION_STATE = 2;
		
		private int dialogButtonState;
		
		/**
		 * Sends the user home with resetAppFlag and closes this screen.
		 */
		public void isFirstRegisteredListener()
		{
			Log.w("Jalrevik-App", "BaseMediaPlayerActivity.NetworkConnectionListenerImpl." +
					"isFirstRegisteredListener - first registered listener, resetting");
			Intent intent = new Intent(BaseMediaPlayerActivity.this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("resetAppFlag", true);
			startActivity(intent);
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		
		/**
		 * None of the connection handlers read isPastEvent. Each one clears the dialogs already
		 * showing before it shows its own.
		 */
		public void connectionEstablished(boolean isPastEvent, String currentConnID)
		{
			BaseMediaPlayerActivity.this.currentConnID = currentConnID;
			dialogButtonState = STANDARD_BUTTON_STATE;
			dismissAllDialogs();
			showDialog(CONNECTION_ESTABLISHED_DIALOG_ID);
		}
		
		public void connectionReestablished(boolean isPastEvent, String currentConnID)
		{
			BaseMediaPlayerActivity.this.currentConnID = currentConnID;
			dialogButtonState = STANDARD_BUTTON_STATE;
			dismissAllDialogs();
			showDialog(CONNECTION_REESTABLISHED_DIALOG_ID);
		}
		
		/**
		 * currentConnID is left unchanged and lastConnID is not read.
		 */
		public void connectionLost(boolean isPastEvent, String lastConnID)
		{
			dialogButtonState = WAITING_FOR_CONNECTION_STATE;
			dismissAllDialogs();
			showDialog(WAITING_FOR_CONN_DIALOG_ID);
		}
		
		public void differentConnectionEstablished(boolean isPastEvent, String lastConnID, String currentConnID)
		{
			BaseMediaPlayerActivity.this.currentConnID = currentConnID;
			
			// The roaming preference chooses between the exit-app dialog, which also offers a
			// settings button, and a plain notice.
			boolean isStopJalrevikRoaming = PreferencesUtils.isStopJalrevikRoaming(BaseMediaPlayerActivity.this);
			
			dismissAllDialogs();
			if (isStopJalrevikRoaming)
			{
				dialogButtonState = DIFFERENT_CONNECTION_EXIT_APP_STATE;
				showDialog(DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID);
			}
			else
			{
				dialogButtonState = STANDARD_BUTTON_STATE;
				showDialog(DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID);
			}
		}
		
		/**
		 * Sends the user home with exitAppFlag.
		 */
		public void waitingForConnectionTimeout()
		{
			Intent intent = new Intent(BaseMediaPlayerActivity.this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("exitAppFlag", true);
			startActivity(intent);
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		
		/**
		 * The exit-app and waiting states send exitAppFlag, and every other state sends
		 * resetAppFlag. For example, after connectionLost the state is
		 * WAITING_FOR_CONNECTION_STATE, so pressing OK exits the app.
		 */
		public void onOkButtonClick()
		{
			dismissAllDialogs();
			
			Intent intent = new Intent(BaseMediaPlayerActivity.this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			switch (dialogButtonState)
			{
				case DIFFERENT_CONNECTION_EXIT_APP_STATE:
					intent.putExtra("exitAppFlag", true);
					break;
				case WAITING_FOR_CONNECTION_STATE:
					intent.putExtra("exitAppFlag", true);
					break;
				case STANDARD_BUTTON_STATE:
				default:
					intent.putExtra("resetAppFlag", true);
					break;
			}
			startActivity(intent);
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		
		/**
		 * Only the exit-app state acts here, by opening preferences while this screen stays open;
		 * every other state just closes the dialogs.
		 */
		public void onCancelButtonClick()
		{
			dismissAllDialogs();
			switch (dialogButtonState)
			{
				case DIFFERENT_CONNECTION_EXIT_APP_STATE:
					handleSettings();
					break;
				case WAITING_FOR_CONNECTION_STATE:
					break;
				case STANDARD_BUTTON_STATE:
				default:
					break;
			}
		}
		
		/**
		 * Whatever the state, cancelling sends the user home with resetAppFlag.
		 */
		public void onCancel()
		{
			dismissAllDialogs();
			
			Intent intent = new Intent(BaseMediaPlayerActivity.this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			switch (dialogButtonState)
			{
				case DIFFERENT_CONNECTION_EXIT_APP_STATE:
				case WAITING_FOR_CONNECTION_STATE:	
					break;
				case STANDARD_BUTTON_STATE:
				default:
					break;
			}
			intent.putExtra("resetAppFlag", true);
			startActivity(intent);
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		
		/**
		 * The waiting dialog is removed, so it is rebuilt when next shown, while the other dialogs
		 * are only dismissed and stay cached with their text refreshed in onPrepareDialog.
		 */
		private void dismissAllDialogs()
		{
			if (isWaitingForConnectionDialogShowing)
			{
				removeDialog(WAITING_FOR_CONN_DIALOG_ID);
				isWaitingForConnectionDialogShowing = false;
			}
			
			if (isConnectionEstablishedDialogShowing)
			{
				dismissDialog(CONNECTION_ESTABLISHED_DIALOG_ID);
				isConnectionEstablishedDialogShowing = false;
			}
			
			if (isConnectionReestablishedDialogShowing)
			{
				dismissDialog(CONNECTION_REESTABLISHED_DIALOG_ID);
				isConnectionReestablishedDialogShowing = false;
			}
			
			if (isDifferentConnectionEstablishedDialogShowing)
			{
				dismissDialog(DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID);
				isDifferentConnectionEstablishedDialogShowing = false;
			}
			
			if (isDifferentConnectionExitAppDialogShowing)
			{
				dismissDialog(DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID);
				isDifferentConnectionExitAppDialogShowing = false;
			}
		}
	}
	
	/*
	 *====================================================
	 * Options Menu functions
	 *====================================================
	 */
	private void handleSettings()
	{
		Intent intent = new Intent(this, PreferencesActivity.class);
		startActivityForResult(intent, 1);
	}
	
	private void handleAbout()
	{
		Intent intent = new Intent(this, AboutActivity.class);
		startActivityForResult(intent, 10);
	}
	
	/**
	 * Unlike handleHome, this always ends the session. EXCLUDE_FROM_RECENTS keeps the home screen
	 * it opens out of the recent tasks list.
	 */
	private void handleExit()
	{
		finishSession();
		Intent intent = new Intent(this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.putExtra("exitAppFlag", true);
		startActivity(intent);
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * These lifecycle overrides only log before deferring to the framework.
	 */
	@Override
	protected void onRestart()
	{
		Log.d("Jalrevik-App", "BaseMediaPlayerActivity.onRestart");
		super.onRestart();
	}
	
	@Override
    protected void onStart()
    {
		Log.d("Jalrevik-App", "BaseMediaPlayerActivity.onStart");
        super.onStart();
    }
    
    @Override
    protected void onStop()
    {
    	Log.d("Jalrevik-App", "BaseMediaPlayerActivity.onStop");
    	super.onStop();
    }
}

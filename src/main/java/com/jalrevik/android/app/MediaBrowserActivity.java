/*
 * Lists the contents of a UPnP media source device and lets the user walk into containers or play
 * items. Browsing runs on a background task: handleBrowse pushes the container id onto
 * browseHierarchyIdStack, and BrowseMediaSourceTaskListener fills the adapter and restores the
 * saved scroll position for that id; Back pops the stack to go up. Playing resets the app-wide
 * MediaItemFetcher and MediaItemStream and starts a fetch, and the fetcher callbacks then pick an
 * in-app player, RemoteControlActivity or an external ACTION_VIEW app. Browse state survives
 * rotation through onSaveInstanceState and reInitState, and an unfinished browse task is handed
 * over through onRetainNonConfigurationInstance. Between onResume and onPause a connection
 * listener shows network dialogs and can send the user back to HomeActivity with a reset or exit
 * flag.
 */
package com.jalrevik.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevik.android.app.core.CoreManager;
import com.jalrevik.android.app.core.bitmap.ImageCache;
import com.jalrevik.android.app.core.conn.NetworkConnectionListener;
import com.jalrevik.android.app.core.conn.NetworkConnectionManager;
import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.media.MediaPlayerException;
import com.jalrevik.android.app.media.item.ItemHelper;
import com.jalrevik.android.app.media.stream.MediaItemFetcher;
import com.jalrevik.android.app.media.stream.MediaItemFetcherListener;
import com.jalrevik.android.app.media.stream.MediaItemStream;
import com.jalrevik.android.app.media.task.StopMediaServiceThreadedTask;
import com.jalrevik.android.app.task.ThreadedTask;
import com.jalrevik.android.app.task.ThreadedTaskListener;
import com.jalrevik.android.app.task.impl.BrowseMediaSourceThreadedTask;
import com.jalrevik.android.app.task.impl.StopAllPlayersThreadedTask;
import com.jalrevik.android.app.ui.CustomDialogListener;
import com.jalrevik.android.app.ui.DialogUtils;
import com.jalrevik.android.app.ui.impl.UPnPObjectArrayAdapter;
import com.jalrevik.android.app.util.NotificationUtils;
import com.jalrevik.android.app.util.PreferencesUtils;
import com.jalrevik.android.remote.upnp.ProtocolInfo;
import com.jalrevik.android.rpc.upnp.Device;
import com.jalrevik.android.rpc.upnp.cdir.Container;
import com.jalrevik.android.rpc.upnp.cdir.DIDLObject;
import com.jalrevik.android.rpc.upnp.cdir.Item;
import com.jalrevik.android.rpc.upnp.cdir.Res;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * The fetcher callbacks below wrap their dialog and toast work in runOnUiThread, so that work
 * reaches the UI thread whichever thread the callback runs on.
 */
public final class MediaBrowserActivity extends ListActivity implements MediaItemFetcherListener {

	private static final boolean IS_SUPPORT_SEND_MULTIPLE = false;
	private static final boolean IS_IMAGE_CONTENT_USING_JALREVIK_PLAYER = true;
	private static final boolean IS_VIDEO_CONTENT_USING_JALREVIK_PLAYER = false;
	private static final boolean IS_UNSUPPORTED_AUDIO_CONTENT_USE_EXTERNAL_PLAYER = true;
		
	/**
	 * onStart browses this id on the first start, so it becomes the bottom entry of
	 * browseHierarchyIdStack.
	 */
	private static final String ROOT_ID = "0"; // default starting place for browse
	
	// fatal error
	
	private static final int FATAL_ERROR_DIALOG_ID = 1;
	
	//for connection
	
	private static final int WAITING_FOR_CONNECTION_DIALOG_ID = 2;
	/**
	 * Each dialog id is a key shared by showDialog, onCreateDialog, onPrepareDialog and
	 * removeDialog or dismissDialog, so the values must stay distinct.
	 */
	private static final int CONNECTION_ESTABLISHED_DIALOG_ID = 3;
	private static final int CONNECTION_REESTABLISHED_DIALOG_ID = 4;
	private static final int DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID = 5;
	private static final int DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID = 6;
	
	// for browse
	
	private static final int BROWSE_MEDIA_SOURCE_DIALOG_ID = 7;
	private static final int BROWSE_MEDIA_SOURCE_ERROR_DIALOG_ID = 8;
	
	// for play
	
	private static final int FETCHING_MEDIA_ITEMS_DIALOG_ID = 14;
	private static final int NO_MEDIA_ITEMS_ERROR_DIALOG_ID = 15;
	private static final int UNSUPPORTED_MEDIA_TYPE_ERROR_DIALOG_ID = 16;
	
	/**
	 * Passed as the first argument to the browse and stop-all-players tasks.
	 */
	private JalrevikServiceManager jalrevikServiceManager;
	
	/**
	 * Cleared after the root browse in onStart, by reInitState, and on a fatal init, so a
	 * recreated or failed instance does not browse the root again.
	 */
	private boolean isFirstStart = true;
	
	// browse hierarchy
	
	private Device sourceDevice;
	private Device targetDevice;
	/**
	 * True only when the target device's UUID is the literal "android_media_player_uuid"; it
	 * chooses between the local player activities and RemoteControlActivity in
	 * onFirstMediaItemAvailable.
	 */
	private boolean isUsingDeviceMediaPlayer;
	
	/**
	 * The same list is handed to the adapter in initListAdapter and to the fetcher in handlePlay,
	 * and it is saved into the bundle on rotation.
	 */
	private ArrayList<DIDLObject> listData; // items displayed in media list
	private UPnPObjectArrayAdapter listAdapter;
	/**
	 * The top entry is the container on screen, and it is the key used to save and restore scroll
	 * positions.
	 */
	private Stack<String> browseHierarchyIdStack; // current position in the navigation hierarchy as a stack of string IDs
	
	/**
	 * Set by handleBrowse and restored from the bundle; onKeyDown pops the current entry before
	 * the previous one only when this is true.
	 */
	private boolean isLastActionBrowse;
	
	// current task
	
	private ThreadedTask currentThreadedTask;
	/**
	 * Recreated in onCreate after rotation, because onRetainNonConfigurationInstance detached the
	 * old listener from the task.
	 */
	private ThreadedTaskListener currentTaskListener;
	
	// play back
	
	private MediaItemFetcher mediaItemFetcher;
	/**
	 * Taken from CoreManager rather than created here, so a fetch and its items outlive the
	 * activity across rotation.
	 */
	private MediaItemStream mediaItemStream;
	
	/**
	 * Set in onFirstMediaItemAvailable and read in onAllMediaItemsAvailable: false means the
	 * second callback must launch an external viewer. It is saved across rotation.
	 */
	private boolean isUsingJalrevikMediaPlayerOrRemoteControl;
	
	// image cache
	
	private ImageCache imageCache;
	
	// connection
	
	private NetworkConnectionManager networkConnectionManager;
	private NetworkConnectionListener networkConnectionListener;
	
	/**
	 * These flags are set in onPrepareDialog and cleared in dismissAllDialogs, so that only
	 * dialogs known to be shown are dismissed; Activity.dismissDialog throws
	 * IllegalArgumentException for an id that was never shown.
	 */
	private boolean isWaitingForConnectionDialogShowing;
	private boolean isConnectionEstablishedDialogShowing;
	private boolean isConnectionReestablishedDialogShowing;
	private boolean isDifferentConnectionEstablishedDialogShowing;
	private boolean isDifferentConnectionExitAppDialogShowing;
	
	/**
	 * Appended to the connection dialog messages in onCreateDialog and onPrepareDialog.
	 */
	private String currentConnID; // keep track of current connection so it is retained on screen rotation
	
	// scrolling
	
	private Map<String, ListScrollPosition> scrollPositionMap;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d("Jalrevik-App", "MediaBrowserActivity.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_browser);
        
        // get reference to currently running task if exists
    	Object retainedObject = getLastNonConfigurationInstance();
    	// A non-null value is an unfinished task whose listener was removed by the previous
    	// instance. A new listener is attached and marked visible, because the managed progress
    	// dialog is shown again after the change and has to be removed when the task finishes.
    	if (retainedObject != null) {
    		if (retainedObject instanceof ThreadedTask) {
    			currentThreadedTask = (ThreadedTask) retainedObject;
	            
	            // recreate listener
		        if (currentThreadedTask instanceof BrowseMediaSourceThreadedTask) {
		        	currentTaskListener = new BrowseMediaSourceTaskListener();
		        }
		        
		        currentTaskListener.setDialogVisible(true);
		        currentThreadedTask.setListener(currentTaskListener);
    		}
    	}
        
        // init state
        
        boolean isStateInited = false;
        // Saved state is tried first. A missing key throws inside reInitState, and initState then
        // rebuilds the fields from the intent extras.
        if (savedInstanceState != null) {

        	try {
        		reInitState(savedInstanceState);
        		isStateInited = true;
        	} catch (Exception e) {
        		Log.w("Jalrevik-App", "Unable to re-init state", e);
	    	}
        }
        
        // If the intent extras are unusable too, the fatal dialog is shown and onCreate returns
        // before the managers are fetched, which is why onResume, onPause and onDestroy check them
        // for null.
        if (!isStateInited) {
        	try {
	    		initState();
	    	} catch (Exception e) {
	    		Log.e("Jalrevik-App", "An error occurred trying to init the activity state", e);
	    		showDialog(FATAL_ERROR_DIALOG_ID);
	    		isFirstStart = false;
	    		return;
	    	}
        }
        
        // utility classes
        
        CoreManager application = (CoreManager) getApplication();
        
        jalrevikServiceManager = application.getJalrevikServiceManager();
        
        mediaItemFetcher = application.getMediaItemFetcher();
    	// The fetcher and stream are shared app-wide, so handlePlay resets them before each new
    	// play.
    	mediaItemStream = application.getMediaItemStream();
    	
    	// A play that was still fetching when the screen was rotated reports to this instance,
    	// since onDestroy took the listener from the last one.
    	if (savedInstanceState != null && mediaItemFetcher.isRunning()) {
    		mediaItemFetcher.setMediaItemFetcherListener(this);
    	}
        
        imageCache = application.getImageCache();
        
        networkConnectionManager = application.getNetworkConnectionManager();
		// Built here but registered only in onResume and removed in onPause.
		networkConnectionListener = new NetworkConnectionListenerImpl();
        
		// initialise UI
		
		initListAdapter();
		// The adapter needs imageCache and listData, so this must run after both are assigned.
		initUI();
		
		// setup long press context menu
		
		registerForContextMenu(getListView());
    }
    
    @Override
    public void onStart() {
    	Log.d("Jalrevik-App", "MediaBrowserActivity.onStart");
    	
    	super.onStart();
    	
    	// The root browse pushes ROOT_ID and shows the first listing; a rotated instance skips it
    	// and keeps the restored list.
    	if (isFirstStart) {
    		handleBrowse(ROOT_ID);
    		
    		isFirstStart = false;
    	}    
    }
    
    // Option menu functions
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Item ids are offsets from Menu.FIRST and must match the cases in onMenuItemSelected.
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.home_menu_item)
			.setIcon(R.drawable.menu_home);
		menu.add(Menu.NONE, Menu.FIRST + 2, Menu.NONE, R.string.settings_menu_item)
			.setIcon(R.drawable.menu_preferences);
		menu.add(Menu.NONE, Menu.FIRST + 6, Menu.NONE, R.string.about_menu_item)
			.setIcon(R.drawable.menu_info);
		menu.add(Menu.NONE, Menu.FIRST + 7, Menu.NONE, R.string.exit_menu_item)
		.setIcon(R.drawable.menu_close);
		
		return true;
	}
    
    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case Menu.FIRST:
			handleHome();
			break;
		case Menu.FIRST + 2:
			handleSettings();
			break;
		case Menu.FIRST + 6:
			handleAbout();
			break;
		case Menu.FIRST + 7:
			handleExit();
			break;
		default:
			handled = super.onMenuItemSelected(featureId, item);
			break;
		}
		return handled;
	}
    
    /**
     * Only an unfinished task is handed over. Its listener is cleared so that results do not reach
     * this instance after it is destroyed; the next instance attaches a fresh listener in
     * onCreate.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// retain reference to current task
    	if ((currentThreadedTask != null) && (!currentThreadedTask.isCompleted())) {
	        // remove task listener
	        currentThreadedTask.setListener(null);
	        
	        return currentThreadedTask;
	    } else {
	    	return null;
	    }
	}
    
    /**
     * Back walks up the hierarchy. With the stack [0, A, B] showing B after a browse, B and then A
     * are popped, leaving [0], and handleBrowse(A) pushes A again to give [0, A]. At [0], popping
     * leaves the stack empty and the key falls through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  { 
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Log.d("Jalrevik-App", "MediaBrowserActivity.onKeyDown - browseHierarchyIdStack: " + browseHierarchyIdStack);
        	
        	if (!browseHierarchyIdStack.empty()) {
        		// remove current position from stack
        		if (isLastActionBrowse) {
        			browseHierarchyIdStack.pop();
        		}
        		
        		// if stack not empty, pop previous position and browse
        		if (!browseHierarchyIdStack.empty()) {
        			// Popped rather than peeked, because handleBrowse pushes the id again.
        			String previousId = browseHierarchyIdStack.pop();
	        		Log.d("Jalrevik-App", "MediaBrowserActivity.onKeyDown - moving up to id: " + previousId);
	        		
	            	handleBrowse(previousId);
	            	return true;
        		}
        	}
        }
        
        return super.onKeyDown(keyCode, event);
    }
        
    /**
     * Chooses how to play from the first fetched item. With a local target, AUDIO opens
     * AudioMediaPlayerActivity when its format is listed in ItemHelper.PROTOCOL_INFO_AUDIO and is
     * otherwise left to an external app, IMAGE opens ImageMediaPlayerActivity, and VIDEO is left
     * to an external app. With a remote target, all three types open RemoteControlActivity, and
     * any other type shows the unsupported dialog.
     */
    public void onFirstMediaItemAvailable() {
    	Log.d("Jalrevik-App", "MediaBrowserActivity.onFirstMediaItemAvailable");
    	
    	runOnUiThread(new Runnable() {
			public void run() {
				// dismiss dialog
		    	removeDialog(FETCHING_MEDIA_ITEMS_DIALOG_ID);
			}
		});
    	
    	Item firstItem = null;
		try {
			// getCurrent throws MediaPlayerException when the stream holds no item.
			firstItem = mediaItemStream.getCurrent();
		} catch (MediaPlayerException e) {
			// The stream was emptied, by a new play that reports its own items: nothing to play
			return;
		}
		
		Log.d("Jalrevik-App", "MediaBrowserActivity.onFirstMediaItemAvailable - first item: " + firstItem);
		
		Item.SimpleType simpleType = firstItem.getSimpleType();
		// A null type is treated as OTHER, which leads to the unsupported dialog.
		if (simpleType == null) {
			simpleType = Item.SimpleType.OTHER;
		}
		
    	Intent intent = null;
    	// Assumed true and cleared by the external-player branches; onAllMediaItemsAvailable reads
    	// it later.
    	isUsingJalrevikMediaPlayerOrRemoteControl = true;
    	boolean isUsingRemoteControl = false;
    	
    	switch (simpleType) {
		case AUDIO:
			if (isUsingDeviceMediaPlayer) {
				boolean isSupported = false;
				
				String contentFormat = null;
				Res[] resArray = firstItem.getRes();
				// Only the first resource is checked, and its format is lowercased before the
				// lookup. With no resources contentFormat stays null, so the audio counts as
				// unsupported and goes to an external player.
				if ((resArray != null) && (resArray.length > 0)) {
					Res res = resArray[0];
					String protocolInfoStr = res.getProtocolInfo();
					contentFormat = new ProtocolInfo(protocolInfoStr).getContentFormat().toLowerCase();
					
					if (ItemHelper.PROTOCOL_INFO_AUDIO.contains(contentFormat)) {
						isSupported = true;
					}
				}
				
				Log.d("Jalrevik-App", "MediaBrowserActivity.onFirstMediaItemAvailable - audio mime type [" + contentFormat + "] supported: " + isSupported);
				
				if (isSupported) {
					intent = new Intent(MediaBrowserActivity.this, AudioMediaPlayerActivity.class);
					Log.d("Jalrevik-App", "MediaBrowserActivity.onFirstMediaItemAvailable - Supported audio type [" + contentFormat + "], using Jalrevik audio player");
				} else {
					isUsingJalrevikMediaPlayerOrRemoteControl = false;
					Log.d("Jalrevik-App", "MediaBrowserActivity.onFirstMediaItemAvailable - Unsupported audio type [" + contentFormat + "], using external audio player");
				}
			} else {
				intent = new Intent(MediaBrowserActivity.this, RemoteControlActivity.class);
				isUsingRemoteControl = true;
				Log.d("Jalrevik-App", "MediaBrowserActivity.onFirstMediaItemAvailable - Using Jalrevik remote control for audio item");
			}
			break;
		case IMAGE:
			if (isUsingDeviceMediaPlayer) {
				intent = new Intent(MediaBrowserActivity.this, ImageMediaPlayerActivity.class);
				Log.d("Jalrevik-App", "MediaBrowserActivity.onFirstMediaItemAvailable - Using Jalrevik image player");
			} else {
				intent = new Intent(MediaBrowserActivity.this, RemoteControlActivity.class);
				isUsingRemoteControl = true;
				Log.d("Jalrevik-App", "MediaBrowserActivity.onFirstMediaItemAvailable - Using Jalrevik remote control for image item");
			}
			break;
		case VIDEO:
			if (isUsingDeviceMediaPlayer) {
				isUsingJalrevikMediaPlayerOrRemoteControl = false;
				Log.d("Jalrevik-App", "MediaBrowserActivity.onFirstMediaItemAvailable - Using external video player");
			} else {
				intent = new Intent(MediaBrowserActivity.this, RemoteControlActivity.class);
				isUsingRemoteControl = true;
				Log.d("Jalrevik-App", "MediaBrowserActivity.onFirstMediaItemAvailable - Using Jalrevik remote control for video item");
			}
			break;
		default:
			Log.w("Jalrevik-App", "MediaBrowserActivity.onFirstMediaItemAvailable - unsupported media type \"OTHER\"");

			runOnUiThread(new Runnable() {
				public void run() {
					// dismiss dialog
			    	removeDialog(FETCHING_MEDIA_ITEMS_DIALOG_ID);
			    	
			    	// show alert dialog
			    	showDialog(UNSUPPORTED_MEDIA_TYPE_ERROR_DIALOG_ID);
				}
			});
			
			return;
		}
    	
    	// start Jalrevik player/remote control activity if using one
    	if (isUsingJalrevikMediaPlayerOrRemoteControl) {
    		Log.d("Jalrevik-App", "MediaBrowserActivity.onFirstMediaItemAvailable - Using Jalrevik player/remote control starting activity with intent");
    		
    		// The same flags are used for the external ACTION_VIEW intent in
    		// onAllMediaItemsAvailable.
    		intent.setFlags(
    				Intent.FLAG_ACTIVITY_NO_HISTORY
    				| Intent.FLAG_ACTIVITY_CLEAR_TOP
    				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
    				| Intent.FLAG_GRANT_READ_URI_PERMISSION);
    		// Devices are cast to Parcelable for the extras, and isNewPlay tells the started
    		// activity that the play comes from this browser.
    		intent.putExtra("sourceDevice", (Parcelable) sourceDevice);
        	intent.putExtra("targetDevice", (Parcelable) targetDevice);
        	intent.putExtra("isNewPlay", true);
        	
        	try {
        		startActivity(intent);
        	} catch (ActivityNotFoundException e) {
        		Log.e("Jalrevik-App", "Unable to start activity: no clients found: " + e.getMessage());
        		
        		// warn user that action could not be completed
    	    	runOnUiThread(new Runnable() {
    				public void run() {
    					Toast toast = Toast.makeText(MediaBrowserActivity.this, getString(R.string.media_player_no_compatible_media_player_for_intent_toast_text), Toast.LENGTH_SHORT);
    			    	toast.show();
    				}
    			});
        	}
        	
        	// stop all players except if using the remote control
        	if (!isUsingRemoteControl) {
        		// stop all players
    	    	ThreadedTask.TaskListener taskListener = new StopAllPlayersTaskListener();
    	    	// Runs only for the in-app players; the stop runs on a background task that only
    	    	// logs its outcome.
    	    	ThreadedTask threadedTask = new StopAllPlayersThreadedTask(taskListener);
    	    	threadedTask.execute(jalrevikServiceManager);
        	}
    	} else {
    		Log.d("Jalrevik-App", "MediaBrowserActivity.onFirstMediaItemAvailable - Using external media player...");
    	}
    }
    
	/**
	 * Acts only when onFirstMediaItemAvailable chose an external player. It stops the media
	 * service and all players, removes the notification, and then opens the first item alone with
	 * ACTION_VIEW. Every path except the early returns ends by removing the fetching dialog.
	 */
	public void onAllMediaItemsAvailable() {
    	Log.d("Jalrevik-App", "MediaBrowserActivity.onAllMediaItemsAvailable");
    	
    	if (!isUsingJalrevikMediaPlayerOrRemoteControl) {
    		
    		Log.d("Jalrevik-App", "MediaBrowserActivity.onAllMediaItemsAvailable - handling intent to third party player on device...");
    		
    		String genericMimeType = null;
    		
    		// guess generic mime type from first item
			Item firstItem = null;
    		try {
    			firstItem = mediaItemStream.getCurrent();
    		} catch (MediaPlayerException e) {
    			// The stream was emptied, by a new play that reports its own items: nothing to play
    			return;
    		}
    		
    		Log.d("Jalrevik-App", "MediaBrowserActivity.onAllMediaItemsAvailable - first item: " + firstItem);
    		
    		Item.SimpleType simpleType = firstItem.getSimpleType();
			if (simpleType == null) {
				simpleType = Item.SimpleType.OTHER;
			}
    		
			switch (simpleType) {
    		case AUDIO:
				genericMimeType = "audio/*";
    			break;
    		case IMAGE:
    			genericMimeType = "image/*";
    			break;
    		case VIDEO:
    			genericMimeType = "video/*";
    			break;
    		default:
    			Log.w("Jalrevik-App", "MediaBrowserActivity.onAllMediaItemsAvailable - unsupported media type \"OTHER\"");
    			
    			runOnUiThread(new Runnable() {
    				public void run() {
    					// dismiss dialog
    			    	removeDialog(FETCHING_MEDIA_ITEMS_DIALOG_ID);
    			    	
    			    	// show alert dialog
    			    	showDialog(UNSUPPORTED_MEDIA_TYPE_ERROR_DIALOG_ID);
    				}
    			});
    			
    			return;
    		}
    		
    		Log.d("Jalrevik-App", "MediaBrowserActivity.onAllMediaItemsAvailable - generic mimeType: " + genericMimeType);
    		
    		// stop media service
    		
    		Log.d("Jalrevik-App", "MediaBrowserActivity.onAllMediaItemsAvailable - StopMediaService...");
    		
			ThreadedTask.TaskListener listener = new StopMediaServiceTaskListener();
			ThreadedTask threadedTask = new StopMediaServiceThreadedTask(listener);
			// Unlike the stop-all-players task, this task is given the activity as its argument.
			threadedTask.execute(this);
    		
    		// stop all players
    		
    		Log.d("Jalrevik-App", "MediaBrowserActivity.onAllMediaItemsAvailable - StopAllPlayers...");
    		
    		ThreadedTask.TaskListener taskListener = new StopAllPlayersTaskListener();
    		ThreadedTask stopAllPlayersThreadedTask = new StopAllPlayersThreadedTask(taskListener);
    		stopAllPlayersThreadedTask.execute(jalrevikServiceManager);
    		
    		// remove pending notification
			NotificationUtils.removeNotification(this);
    		
    		Log.w("Jalrevik-App", "MediaBrowserActivity.onAllMediaItemsAvailable - Creating an intent with multiple URIs not supported, defaulting to first item only");
    		
    		Log.d("Jalrevik-App", "MediaBrowserActivity.onAllMediaItemsAvailable - Creating ACTION_VIEW intent...");
    		
    		// create intent for first media item, keeping the generic mime type if no resource is present
			String mimeType = genericMimeType;
			Uri uri = null;
			
			Res[] resArray = firstItem.getRes();
			if ((resArray != null) && (resArray.length > 0)) {
				Res res = resArray[0];
				String protocolInfoStr = res.getProtocolInfo();
				mimeType = new ProtocolInfo(protocolInfoStr).getContentFormat();
				uri = Uri.parse(res.getUrl());
			}
			
			Log.d("Jalrevik-App", "MediaBrowserActivity.onAllMediaItemsAvailable - specific mimeType: " + mimeType + ", uri: " + uri);
			
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			// The uri is set both as EXTRA_STREAM and as the intent data.
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setDataAndType(uri, mimeType);
			intent.setFlags(
					Intent.FLAG_ACTIVITY_NO_HISTORY
				    | Intent.FLAG_ACTIVITY_CLEAR_TOP
				    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
				    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			try {
				Log.d("Jalrevik-App", "MediaBrowserActivity.onAllMediaItemsAvailable - sending intent: " + intent);
				
	    		startActivity(intent);
	    	} catch (ActivityNotFoundException e) {
	    		Log.e("Jalrevik-App", "Unable to start activity: no clients found: " + e.getMessage());
	    		
	    		// warn user that action could not be completed
		    	runOnUiThread(new Runnable() {
					public void run() {
						Toast toast = Toast.makeText(MediaBrowserActivity.this, getString(R.string.media_player_no_compatible_media_player_for_intent_toast_text), Toast.LENGTH_SHORT);
				    	toast.show();
					}
				});
	    	}
    	} else {
    		Log.d("Jalrevik-App", "MediaBrowserActivity.onAllMediaItemsAvailable - ignoring, no action");
    	}  	
    	
    	// Also runs on the in-app path, where onFirstMediaItemAvailable has already removed the
    	// dialog.
    	runOnUiThread(new Runnable() {
			public void run() {
				// dismiss dialog
		    	removeDialog(FETCHING_MEDIA_ITEMS_DIALOG_ID);
			}
		});
    }

	/**
	 * Only the dialogs change here; the browse list and stack stay as they are.
	 */
	public void onNoMediaItemsAvailable() {
    	Log.d("Jalrevik-App", "MediaBrowserActivity.onNoMediaItemsAvailable");
    	
    	runOnUiThread(new Runnable() {
			public void run() {
				// dismiss dialog
		    	removeDialog(FETCHING_MEDIA_ITEMS_DIALOG_ID);
		    	
		    	// show alert dialog
		    	showDialog(NO_MEDIA_ITEMS_ERROR_DIALOG_ID);
			}
		});
    }
        
    /**
     * Called once per id until that dialog is removed. The connection id text is fixed at
     * creation, so onPrepareDialog sets the message again before each showing.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case FATAL_ERROR_DIALOG_ID:
			dialog = DialogUtils.generateAlertDialog(this, getString(R.string.fatal_error_dialog_text), getString(R.string.ok_button), true);
			break;
		case WAITING_FOR_CONNECTION_DIALOG_ID:
			dialog = DialogUtils.generateCustomProgressDialog(
				this, (CustomDialogListener) networkConnectionListener, getString(R.string.default_info_dialog_title), getString(R.string.waiting_for_connection_dialog_text), getString(R.string.exit_button));
			break;
		case CONNECTION_ESTABLISHED_DIALOG_ID:
			dialog = DialogUtils.generateCustomAlertDialog(this, 2, (CustomDialogListener) networkConnectionListener, getString(R.string.connection_established_dialog_text) + currentConnID, getString(R.string.ok_button));
			break;
		case CONNECTION_REESTABLISHED_DIALOG_ID:
			dialog = DialogUtils.generateCustomAlertDialog(this, 2, (CustomDialogListener) networkConnectionListener, getString(R.string.connection_reestablished_dialog_text) + currentConnID, getString(R.string.ok_button));
			break;
		case DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID:
			dialog = DialogUtils.generateCustomAlertDialog(this, 1, (CustomDialogListener) networkConnectionListener, getString(R.string.different_connection_established_dialog_text) + currentConnID, getString(R.string.ok_button));
			break;
		case DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID:
			// The ${1} placeholder in the exit-app text is replaced with the current connection
			// id; the second button opens the settings through onCancelButtonClick.
			dialog = DialogUtils.generateCustomAlertDialog(
					this, 1, (CustomDialogListener) networkConnectionListener,
					getString(R.string.default_alert_dialog_title),
					getString(R.string.different_connection_exit_app_dialog_text).replace("${1}", currentConnID), 
					getString(R.string.ok_button),
					getString(R.string.jalrevik_settings_button));
			break;
		case BROWSE_MEDIA_SOURCE_DIALOG_ID:
			dialog = DialogUtils.generateProgressDialog(this, getString(R.string.default_info_dialog_title), getString(R.string.browsing_source_dialog_text));
			break;
		case BROWSE_MEDIA_SOURCE_ERROR_DIALOG_ID:
			dialog = DialogUtils.generateAlertDialog(
					this, getString(R.string.browsing_source_error_dialog_text), getString(R.string.ok_button), false);
			break;
		case FETCHING_MEDIA_ITEMS_DIALOG_ID:
			dialog = DialogUtils.generateProgressDialog(
					this, getString(R.string.default_info_dialog_title), getString(R.string.media_player_launcher_launching_player_dialog_text));
			break;
		case NO_MEDIA_ITEMS_ERROR_DIALOG_ID:
			dialog = DialogUtils.generateAlertDialog(this, getString(R.string.media_player_no_media_items_to_play_dialog_text), getString(R.string.ok_button), true);
			break;
		case UNSUPPORTED_MEDIA_TYPE_ERROR_DIALOG_ID:
			dialog = DialogUtils.generateAlertDialog(this, getString(R.string.media_player_media_not_compatible_error_dialog_text), getString(R.string.ok_button), true);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
    
    /**
     * Runs before every showing. It records which connection dialogs are up for dismissAllDialogs
     * and refreshes their messages, since currentConnID may have changed since the dialog was
     * created.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case WAITING_FOR_CONNECTION_DIALOG_ID:
			isWaitingForConnectionDialogShowing = true;
			break;
		case CONNECTION_ESTABLISHED_DIALOG_ID:
			((AlertDialog) dialog).setMessage(getString(R.string.connection_established_dialog_text) + currentConnID);
			isConnectionEstablishedDialogShowing = true;
			break;
		case CONNECTION_REESTABLISHED_DIALOG_ID:
			((AlertDialog) dialog).setMessage(getString(R.string.connection_reestablished_dialog_text) + currentConnID);
			isConnectionReestablishedDialogShowing = true;
			break;
		case DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID:
			((AlertDialog) dialog).setMessage(getString(R.string.different_connection_established_dialog_text) + currentConnID);
			isDifferentConnectionEstablishedDialogShowing = true;
			break;
		case DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID:
			((AlertDialog) dialog).setMessage(getString(R.string.different_connection_exit_app_dialog_text).replace("${1}", currentConnID));
			isDifferentConnectionExitAppDialogShowing = true;
			break;
		// After rotation the framework shows the progress dialog again, so the listener is marked
		// visible and onPostExecuteTask will remove it.
		case BROWSE_MEDIA_SOURCE_DIALOG_ID:
			// restore visibility flag
			if (currentTaskListener != null) {
				currentTaskListener.setDialogVisible(true);
			}
			break;
		default:
			break;
		}
	}
    
    // Long press context menu item functions
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		int adapterPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		
		DIDLObject obj = listAdapter.getItem(adapterPosition);
		
		// Items get no entries, so a long press on an item shows no menu.
		if (obj instanceof Container) {
			menu.add(Menu.NONE, 101, Menu.NONE, R.string.browse_context_menu_item);
			menu.add(Menu.NONE, 102, Menu.NONE, R.string.play_context_menu_item);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;

		// The cast to Container relies on onCreateContextMenu adding entries only for containers.
		int adapterPosition = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		
		Container container = ((Container) listAdapter.getItem(adapterPosition));
		
		switch (item.getItemId()) {
		case 101:
			// browse menu item
			
			// save scroll position state for restore at later time
			ListView listView = getListView();
			// The first visible position and the pixel offset of its row are saved under the
			// current container id before descending. For example, index 12 with top -30 is
			// restored later by setSelectionFromTop(12, -30).
			View topView = listView.getChildAt(0);
			int index = listView.getFirstVisiblePosition();
			int top = 0;
			if (topView != null) {
				top = topView.getTop();
			}
			
			try {
				// The stack can be empty if no browse has pushed an id yet; the position is then
				// not saved and the browse still goes ahead.
				scrollPositionMap.put(browseHierarchyIdStack.peek(), new ListScrollPosition(index, top));
			} catch (EmptyStackException e) {
				Log.w("Jalrevik-App", "MediaBrowserActivity.onContextItemSelected - browseHierarchyIdStack is empty");
			}
			
			handleBrowse(container.getId());
			break;
		case 102:
			// play menu item
			handlePlay(adapterPosition);
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}
    
    // List item functions
    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.d("Jalrevik-App", "MediaBrowserActivity.onListItemClick");
		
		super.onListItemClick(l, v, position, id);
		
		DIDLObject obj = listAdapter.getItem(position);
		
		// A container is browsed after saving the scroll position, the same way as the context
		// menu's browse entry; anything else is played from its position.
		if (obj instanceof Container) {
			// save scroll position state for restore at later time
			View topView = l.getChildAt(0);
			int index = l.getFirstVisiblePosition();
			int top = 0;
			if (topView != null) {
				top = topView.getTop();
			}
			
			try {
				scrollPositionMap.put(browseHierarchyIdStack.peek(), new ListScrollPosition(index, top));
			} catch (EmptyStackException e) {
				Log.w("Jalrevik-App", "MediaBrowserActivity.onListItemClick - browseHierarchyIdStack is empty");
			}
			
			handleBrowse(obj.getId());
		} else {
			handlePlay(position);
		}
	}
    
    @Override
	protected void onResume() {
		Log.d("Jalrevik-App", "MediaBrowserActivity.onResume");
		
		super.onResume();
		
		// Null only when onCreate returned early after a fatal init error.
		if (networkConnectionManager == null) {
			return;
		}
		
		try {
			// Adding the listener happens under the manager's lock, with unlock in finally so that
			// an exception still releases it.
			networkConnectionManager.lock();
			
			networkConnectionManager.addListener(networkConnectionListener);
		} finally {
			networkConnectionManager.unlock();
		}
	}
    
    @Override
    protected void onPause() {
    	Log.d("Jalrevik-App", "MediaBrowserActivity.onPause");
    	
    	super.onPause();
    	
    	if (networkConnectionManager == null) {
    		return;
    	}
    	
    	try {
			networkConnectionManager.lock();
			
			// Paired with the add in onResume, so connection events reach only the activity in the
			// foreground.
			networkConnectionManager.removeListener(networkConnectionListener);
		} finally {
			networkConnectionManager.unlock();
		}
    }
    
    @Override
	protected void onStop() {
    	Log.d("Jalrevik-App", "MediaBrowserActivity.onStop");
    	
		super.onStop();
    }
	
	@Override
	protected void onDestroy() {
		Log.d("Jalrevik-App", "MediaBrowserActivity.onDestroy");
		
		super.onDestroy();
		
		if (mediaItemFetcher != null) {
			// Detaches this instance from a fetch that may still be running; after rotation the
			// new instance attaches itself in onCreate.
			mediaItemFetcher.resetMediaItemFetcherListener();
		}
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);

    	// These keys must match those read in reInitState; a missing required key makes the next
    	// instance fall back to initState.
    	outState.putParcelable("sourceDevice", sourceDevice);
    	outState.putParcelable("targetDevice", targetDevice);
    	
    	outState.putSerializable("listData", listData);
        outState.putSerializable("browseHierarchyIdStack", browseHierarchyIdStack);
        outState.putBoolean("isLastActionBrowse", isLastActionBrowse);
        
        // The cast holds because both initState and the bundle restore give this field a HashMap.
        outState.putSerializable("scrollPositionMap", (HashMap<String, ListScrollPosition>) scrollPositionMap);
        
        outState.putString("currentConnID", currentConnID);
        outState.putBoolean("isUsingJalrevikMediaPlayerOrRemoteControl", isUsingJalrevikMediaPlayerOrRemoteControl);
    }
    
    // Private functions
    
    private void handleHome() {
    	// Clears the activities above HomeActivity and finishes this one.
    	Intent intent = new Intent(this, HomeActivity.class);
		intent.setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		
		setResult(RESULT_CANCELED);
    	finish();
    }

    /**
     * Starts a browse of the given container and records it as the current position.
     */
    private void handleBrowse(String id) {    	
		// browse media source
    	currentTaskListener = new BrowseMediaSourceTaskListener();
		// The new listener replaces currentTaskListener, which onPostExecuteTask and
		// onPrepareDialog use to track the progress dialog.
		currentThreadedTask = new BrowseMediaSourceThreadedTask(currentTaskListener, 1);
		currentThreadedTask.execute(jalrevikServiceManager, sourceDevice, id);
		
		// maintain browse hierarchy
		browseHierarchyIdStack.push(id);
		
		// set last action as browse
		isLastActionBrowse = true;
		
		Log.d("Jalrevik-App", "MediaBrowserActivity.handleBrowse - browseHierarchyIdStack: " + browseHierarchyIdStack);
    }
    
    /**
     * Both shared objects are reset before the listener is attached and the fetch starts, so items
     * from an earlier play are not reported. The fetch starts at selectedIndex in listData.
     */
    private void handlePlay(int selectedIndex) {
    	
    	Log.d("Jalrevik-App", "MediaBrowserActivity.handlePlay - selectedIndex: " + selectedIndex);
    	
    	// show fetching media items dialog
    	
    	showDialog(FETCHING_MEDIA_ITEMS_DIALOG_ID);
    	
    	// start fetching items from the selected index
    	
    	mediaItemFetcher.reset();
        mediaItemStream.reset();
    		
    	mediaItemFetcher.setMediaItemFetcherListener(this);
    	mediaItemFetcher.start(sourceDevice, listData, selectedIndex);
	}
    
    private void handleSettings() {
    	Intent intent = new Intent(this, PreferencesActivity.class);
    	startActivityForResult(intent, 1);
    }
    
    private void handleAbout() {
    	Intent intent = new Intent(this, AboutActivity.class);
    	startActivityForResult(intent, 10);
    }
    
    /**
     * exitAppFlag asks HomeActivity to exit, unlike handleHome, which sets no flag.
     */
    private void handleExit() {
    	Intent intent = new Intent(this, HomeActivity.class);
		intent.setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.putExtra("exitAppFlag", true);
		startActivity(intent);
		
		setResult(RESULT_CANCELED);
    	finish();
    }
	
	/**
	 * Builds fresh state from the intent extras. A missing device key throws, and onCreate then
	 * shows the fatal dialog.
	 */
	private void initState() throws Exception {
		Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        
        if (!extras.containsKey("sourceDevice")) {
        	throw new Exception("Missing from intent: sourceDevice");
        }
        sourceDevice = extras.getParcelable("sourceDevice");
        
        if (!extras.containsKey("targetDevice")) {
        	throw new Exception("Missing from intent: targetDevice");
        }
        targetDevice = extras.getParcelable("targetDevice");
        
        // The same UUID test is repeated in reInitState, because isUsingDeviceMediaPlayer is not
        // saved in the bundle.
        String targetUuid = targetDevice.getUUID();
    	if ((targetUuid != null) && (targetUuid.equals("android_media_player_uuid"))) {
    		isUsingDeviceMediaPlayer = true;
    	} else {
    		isUsingDeviceMediaPlayer = false;
    	}
        
    	// previous browse hierarchy
    	
        listData = new ArrayList<DIDLObject>();
        browseHierarchyIdStack = new Stack<String>();
        
        scrollPositionMap = new HashMap<String, ListScrollPosition>();
	}
	
	/**
	 * Every key except currentConnID and the two flags is required, and any missing key throws.
	 * onCreate then falls back to initState, which starts with an empty stack and no scroll
	 * positions.
	 */
	@SuppressWarnings("unchecked")
	private void reInitState(Bundle savedInstanceState) throws Exception {
		if (!savedInstanceState.containsKey("sourceDevice")) {
        	throw new Exception("Saved state missing: sourceDevice");
        }
        sourceDevice = savedInstanceState.getParcelable("sourceDevice");
        
        if (!savedInstanceState.containsKey("targetDevice")) {
        	throw new Exception("Saved state missing: targetDevice");
        }
        targetDevice = savedInstanceState.getParcelable("targetDevice");
        
        if (!savedInstanceState.containsKey("listData")) {
        	throw new Exception("Saved state missing: listData");
        }
        listData = (ArrayList<DIDLObject>) savedInstanceState.getSerializable("listData");
        
        if (!savedInstanceState.containsKey("browseHierarchyIdStack")) {
        	throw new Exception("Saved state missing: browseHierarchyIdStack");
        }
        browseHierarchyIdStack = (Stack<String>) savedInstanceState.getSerializable("browseHierarchyIdStack");
        // A missing flag reads as false, so Back would then pop only once.
        isLastActionBrowse = savedInstanceState.getBoolean("isLastActionBrowse");
        
        if (!savedInstanceState.containsKey("scrollPositionMap")) {
        	throw new Exception("Saved state missing: scrollPositionMap");
        }
        scrollPositionMap = (Map<String, ListScrollPosition>) savedInstanceState.getSerializable("scrollPositionMap");
        
        // currentConnID may be null when no connection event arrived before the save.
        currentConnID = savedInstanceState.getString("currentConnID");
        isUsingJalrevikMediaPlayerOrRemoteControl = savedInstanceState.getBoolean("isUsingJalrevikMediaPlayerOrRemoteControl");
        
        String targetUuid = targetDevice.getUUID();
    	if ((targetUuid != null) && (targetUuid.equals("android_media_player_uuid"))) {
    		isUsingDeviceMediaPlayer = true;
    	} else {
    		isUsingDeviceMediaPlayer = false;
    	}
    	
    	// Stops onStart from browsing the root again and pushing a second entry onto the restored
    	// stack.
    	isFirstStart = false;
	}
	
	private void initListAdapter() {
        // The adapter is given the shared imageCache, which must be assigned before this call.
        listAdapter = new UPnPObjectArrayAdapter(this, imageCache, listData);
        
        setListAdapter(listAdapter);
	}
	
	private void initUI() {
		// set header text
        TextView header = (TextView) findViewById(R.id.media_browser_header);
        header.setText(getString(R.string.browse_media_header_text));
        
        // The logo acts like the Home menu item.
        View mediaServerIcon = findViewById(R.id.media_browser_logo);
        mediaServerIcon.setClickable(true);
        mediaServerIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// create home screen
            	Intent intent = new Intent(MediaBrowserActivity.this, HomeActivity.class);
        		intent.setFlags(
        				Intent.FLAG_ACTIVITY_CLEAR_TOP
        				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
        		startActivity(intent);
        		
        		setResult(RESULT_CANCELED);
            	finish();
            }
        });
	}
    
    @Override
	protected void onRestart() {
    	Log.d("Jalrevik-App", "MediaBrowserActivity.onRestart");
		
    	super.onRestart();
	}
	
	// Inner classes
	
	class BrowseMediaSourceTaskListener extends ThreadedTaskListener {
		@Override
		public void onPreExecuteTask(Object... args) {
			showDialog(BROWSE_MEDIA_SOURCE_DIALOG_ID);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onPostExecuteTask(Object result) {
			// Uses currentTaskListener rather than this; after rotation both refer to the listener
			// created in onCreate. The flag stops removeDialog from running twice.
			if (currentTaskListener.isDialogVisible()) {
				removeDialog(BROWSE_MEDIA_SOURCE_DIALOG_ID);
				currentTaskListener.setDialogVisible(false);
			}
			
			// The task's result is an Exception on failure, and otherwise an ArrayList of
			// DIDLObject or null.
			if ((result != null) && (result instanceof Exception)) {
				Exception e = (Exception) result;
				Log.e("Jalrevik-App", "An error occurred browsing the media source", e);
				
				// show error dialog to user
				showDialog(BROWSE_MEDIA_SOURCE_ERROR_DIALOG_ID);
			} else {
				// show media source content
				
				// update title
				TextView header = (TextView) findViewById(R.id.media_browser_header);
				header.setText(getString(R.string.browse_media_header_text));
				
				ArrayList<DIDLObject> resultObjects = (ArrayList<DIDLObject>) result;
				
				// The old listing is cleared even when the result is null, which leaves an empty
				// list.
				listAdapter.clear();
				if (resultObjects != null) {
					Log.i("Jalrevik-App", "BrowseMediaSourceTaskListener.onPostExecuteTask - browse returned UPnP objects: " + resultObjects.size());
					for (DIDLObject obj : resultObjects) {
						listAdapter.add(obj);
					}
				} else {
					Log.i("Jalrevik-App", "BrowseMediaSourceTaskListener.onPostExecuteTask - no UPnP objects returned");
				}
				
				// notify adapter of data change 
				listAdapter.notifyDataSetChanged();
				
				// restore scroll position
				try {
					String peekedId = browseHierarchyIdStack.peek();
					// The entry is removed, so a saved position is restored only once, when
					// returning to that container.
					ListScrollPosition listScrollPosition = scrollPositionMap.remove(peekedId);
					if (listScrollPosition != null) {
						Log.d("Jalrevik-App", "BrowseMediaSourceTaskListener.onPostExecuteTask - retrieved containerId: " + peekedId + ", listScrollPosition: " + listScrollPosition);
						ListView listView = getListView();
						listView.setSelectionFromTop(listScrollPosition.index, listScrollPosition.top);
					} else {
						Log.d("Jalrevik-App", "BrowseMediaSourceTaskListener.onPostExecuteTask - no listScrollPosition for containerId: " + peekedId);
					}
				} catch (EmptyStackException e) {
					Log.w("Jalrevik-App", "BrowseMediaSourceTaskListener.onPostExecuteTask - browseHierarchyIdStack is empty");
				}
			}
		}
	}
	
	/**
	 * Serializable so that scrollPositionMap can be stored in the bundle. index is the first
	 * visible adapter position and top is that row's pixel offset.
	 */
	private static class ListScrollPosition implements Serializable {
		
		private static final long serialVersionUID = 1L;

		private int index;
		private int top;
		
		private ListScrollPosition(int index, int top) {
			this.index = index;
			this.top = top;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			
			builder.append("[index=");
			builder.append(index);
			builder.append(",top=");
			builder.append(top);
			builder.append("]");
			
			return builder.toString();
		}
	}
	
	/**
	 * Only logs the result of stopping the media service; nothing else depends on it.
	 */
	class StopMediaServiceTaskListener extends ThreadedTaskListener {
		@Override
		public void onPreExecuteTask(Object... args) {
		}

		@Override
		public void onPostExecuteTask(Object result) {
			if ((result != null) && (result instanceof Exception)) {
				Exception e = (Exception) result;
				Log.e("Jalrevik-App", "An error occurred stopping the Jalrevik media service", e);
			} else {
				Log.i("Jalrevik-App", "MediaBrowserActivity.StopMediaServiceTaskListener.onPostExecuteTask - media service stopped");
			}
		}
	}
	
	/**
	 * Only logs whether stopping all players succeeded.
	 */
	class StopAllPlayersTaskListener extends ThreadedTaskListener {
		@Override
		public void onPreExecuteTask(Object... args) {
		}

		@Override
		public void onPostExecuteTask(Object result) {
			if ((result != null) && (result instanceof Exception)) {
				Exception e = (Exception) result;
				Log.e("Jalrevik-App", "An error occurred stopping all players", e);
			} else {
				Log.i("Jalrevik-App", "MediaBrowserActivity.StopAllPlayersTaskListener.onPostExecuteTask - stopped all players");
			}
		}
	}
	
	/**
	 * Also serves as the CustomDialogListener of the connection dialogs, so their button clicks
	 * return here. dialogButtonState records which kind of dialog was shown last, and the OK
	 * handler uses it to decide what HomeActivity should do.
	 */
	class NetworkConnectionListenerImpl implements NetworkConnectionListener, CustomDialogListener {
		
		private static final int STANDARD_BUTTON_STATE = 0;
		private static final int DIFFERENT_CONNECTION_EXIT_APP_STATE = 1;
		private static final int WAITING_FOR_CONNECTION_STATE = 2;
		
		private int dialogButtonState;
		
		/**
		 * Sends the user to HomeActivity with resetAppFlag and finishes this activity.
		 */
		public void isFirstRegisteredListener() {
			Log.w("Jalrevik-App", "MediaBrowserActivity.NetworkConnectionListenerImpl.isFirstRegisteredListener - first registered listener, resetting");
			
        	// create home screen
        	Intent intent = new Intent(MediaBrowserActivity.this, HomeActivity.class);
    		intent.setFlags(
    				Intent.FLAG_ACTIVITY_CLEAR_TOP
    				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		intent.putExtra("resetAppFlag", true);
    		startActivity(intent);
    		
    		setResult(RESULT_CANCELED);
        	finish();
		}
		
		public void connectionEstablished(boolean isPastEvent, String currentConnID) {
			// Stored before the dialog is shown, because onCreateDialog and onPrepareDialog build
			// the message from the field.
			MediaBrowserActivity.this.currentConnID = currentConnID;
			
			dialogButtonState = STANDARD_BUTTON_STATE;
			
			// Every connection event first closes the dialog already shown, so that at most one
			// connection dialog is open.
			dismissAllDialogs();
			
			showDialog(CONNECTION_ESTABLISHED_DIALOG_ID);
		}
		
		public void connectionReestablished(boolean isPastEvent, String currentConnID) {
			MediaBrowserActivity.this.currentConnID = currentConnID;
			
			dialogButtonState = STANDARD_BUTTON_STATE;
			
			dismissAllDialogs();
			
			showDialog(CONNECTION_REESTABLISHED_DIALOG_ID);
		}
		
		public void connectionLost(boolean isPastEvent, String lastConnID) {
			// OK in the waiting dialog then exits the app, but a cancel resets it.
			dialogButtonState = WAITING_FOR_CONNECTION_STATE;
			
			dismissAllDialogs();
			
			showDialog(WAITING_FOR_CONNECTION_DIALOG_ID);
		}
		
		public void differentConnectionEstablished(boolean isPastEvent, String lastConnID, String currentConnID) {
			
			MediaBrowserActivity.this.currentConnID = currentConnID;
			
			// The user preference decides whether a new network shows the exit-app dialog or only
			// an informational one.
			boolean isStopJalrevikRoaming = PreferencesUtils.isStopJalrevikRoaming(MediaBrowserActivity.this);
			
			dismissAllDialogs();
			
			if (isStopJalrevikRoaming) {
				dialogButtonState = DIFFERENT_CONNECTION_EXIT_APP_STATE;
				
				showDialog(DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID);
			} else {
				dialogButtonState = STANDARD_BUTTON_STATE;
				
				showDialog(DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID);
			}
		}
		
		/**
		 * Runs when no connection arrives in time; it exits through HomeActivity without showing a
		 * dialog.
		 */
		public void waitingForConnectionTimeout() {
        	// create home screen
        	Intent intent = new Intent(MediaBrowserActivity.this, HomeActivity.class);
    		intent.setFlags(
    				Intent.FLAG_ACTIVITY_CLEAR_TOP
    				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		intent.putExtra("exitAppFlag", true);
    		startActivity(intent);
    		
    		setResult(RESULT_CANCELED);
        	finish();
		}
		
		// Custom dialog listener functions
		
		public void onOkButtonClick() {
			// OK in a standard dialog resets the app, while OK in the waiting or exit-app dialog
			// exits it; an unknown state resets.
			dismissAllDialogs();
			
			Intent intent = new Intent(MediaBrowserActivity.this, HomeActivity.class);
    		intent.setFlags(
    				Intent.FLAG_ACTIVITY_CLEAR_TOP
    				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

    		// modify home screen behaviour based on previous dialog state
    		
			switch(dialogButtonState) {
			case STANDARD_BUTTON_STATE:
				// reset app
				intent.putExtra("resetAppFlag", true);
				break;
			case WAITING_FOR_CONNECTION_STATE:
				intent.putExtra("exitAppFlag", true);
				break;
			case DIFFERENT_CONNECTION_EXIT_APP_STATE:
				intent.putExtra("exitAppFlag", true);
				break;
			default:
				intent.putExtra("resetAppFlag", true);
			}
			
    		startActivity(intent);
    		
    		setResult(RESULT_CANCELED);
        	finish();
		}

		/**
		 * Only the exit-app dialog has a second button, and it opens the settings screen; in other
		 * states the dialogs close and the activity stays.
		 */
		public void onCancelButtonClick() {
			dismissAllDialogs();
			
			// modify home screen behaviour based on previous dialog state
			
			switch (dialogButtonState) {
			case DIFFERENT_CONNECTION_EXIT_APP_STATE:
				MediaBrowserActivity.this.handleSettings();
				
				break;
			}
		}
		
		/**
		 * Unlike OK, cancelling resets the app in every state.
		 */
		public void onCancel() {
			dismissAllDialogs();
			
			Intent intent = new Intent(MediaBrowserActivity.this, HomeActivity.class);
    		intent.setFlags(
    				Intent.FLAG_ACTIVITY_CLEAR_TOP
    				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		
    		// modify home screen behaviour based on previous dialog state
    		
			switch(dialogButtonState) {
			case STANDARD_BUTTON_STATE:
				// reset app
				intent.putExtra("resetAppFlag", true);
				break;
			case WAITING_FOR_CONNECTION_STATE:
				intent.putExtra("resetAppFlag", true);
				break;
			case DIFFERENT_CONNECTION_EXIT_APP_STATE:
				intent.putExtra("resetAppFlag", true);
				break;
			default:
				intent.putExtra("resetAppFlag", true);
			}
			
    		startActivity(intent);
    		
    		setResult(RESULT_CANCELED);
        	finish();
		}

		/**
		 * The waiting dialog is removed, so onCreateDialog builds it again next time, while the
		 * others are only dismissed and kept, with their messages refreshed in onPrepareDialog.
		 */
		private void dismissAllDialogs() {
			if (isWaitingForConnectionDialogShowing) {
				removeDialog(WAITING_FOR_CONNECTION_DIALOG_ID);
				isWaitingForConnectionDialogShowing = false;
			}
			
			if (isConnectionEstablishedDialogShowing) {
				dismissDialog(CONNECTION_ESTABLISHED_DIALOG_ID);
				isConnectionEstablishedDialogShowing = false;
			}
			
			if (isConnectionReestablishedDialogShowing) {
				dismissDialog(CONNECTION_REESTABLISHED_DIALOG_ID);
				isConnectionReestablishedDialogShowing = false;
			}
			
			if (isDifferentConnectionEstablishedDialogShowing) {
				dismissDialog(DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID);
				isDifferentConnectionEstablishedDialogShowing = false;
			}
			
			if (isDifferentConnectionExitAppDialogShowing) {
				dismissDialog(DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID);
				isDifferentConnectionExitAppDialogShowing = false;
			}
		}
	}
}

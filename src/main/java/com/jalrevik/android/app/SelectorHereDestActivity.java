/*
 * Shows a pickable list of playback targets and returns the chosen one to the caller. The list
 * always starts with a built-in Android media player entry, then the local media players fetched
 * by a background task, and ends with an indirect-player entry; UPnP discovery callbacks then add
 * or remove media renderers between those ends. Three background tasks (fetch players, register
 * for device events, unregister) each pair a ThreadedTask with a listener inner class, and only
 * the latest pair is kept in currentThreadedTask/currentTaskListener. On first start a refresh
 * runs, its success starts event registration, and destroy or exit unregisters again.
 */
package com.jalrevik.android.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.jalrevik.android.app.conf.I18N;
import com.jalrevik.android.app.core.CoreManager;
import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.task.ThreadedTask;
import com.jalrevik.android.app.task.ThreadedTaskListener;
import com.jalrevik.android.app.task.impl.LocalMediaPlayersThreadedTask;
import com.jalrevik.android.app.task.impl.RegisterDeviceEventsThreadedTask;
import com.jalrevik.android.app.task.impl.UnregisterDeviceEventsThreadedTask;
import com.jalrevik.android.app.ui.DialogUtils;
import com.jalrevik.android.app.ui.impl.DeviceArrayAdapter;
import com.jalrevik.android.app.ui.impl.MediaPlayerArrayAdapter;
import com.jalrevik.android.app.util.DeviceUtils;
import com.jalrevik.android.app.util.PreferencesUtils;
import com.jalrevik.android.rpc.upnp.Device;
import com.jalrevik.android.rpc.upnp.UPnPDeviceListener;

import java.util.ArrayList;

public final class SelectorHereDestActivity extends ListActivity {

	// stuff we need
	private CoreManager coreManager;
	/**
	 * Passed as the first argument to every task this activity executes.
	 */
	private JalrevikServiceManager jalrevikServiceManager;
	
	// threaded task support
	private ThreadedTask currentThreadedTask;
	/**
	 * Only the most recently started task is tracked; each handleXxx method overwrites both
	 * references, so an earlier task keeps running unreferenced.
	 */
	private ThreadedTaskListener currentTaskListener;

	// some constants
	private static final int FATAL_ERROR_DIALOG_ID = 1;
	private static final int FETCH_LOCAL_MEDIA_PLAYERS_DIALOG_ID = 2;
	/**
	 * Dialog ids are handed to showDialog/removeDialog and resolved in onCreateDialog.
	 */
	private static final int FETCH_LOCAL_MEDIA_PLAYERS_ERROR_DIALOG_ID = 3;
	
	// some state
	private boolean isFirstStart = true;
	/**
	 * Set only by the register and unregister listeners on success; checked before starting either
	 * task so each runs only when needed.
	 */
	private boolean isRegistered;
	private DeviceArrayAdapter listAdapter;
	/**
	 * Backing list for the adapter; it is what onSaveInstanceState stores and reInitState
	 * restores.
	 */
	private ArrayList<Device> listData;
	private Device androidMediaPlayer;
	private Device indirectDevice;
	/**
	 * Binder callback object given to the register and unregister tasks, so the same instance must
	 * be used for both.
	 */
	private UPnPDeviceEventHandler upnpDeviceEventHandler;
	
	// ui
	private ViewFlipper viewFlipper;

	// view indexes
	private static final int MAIN_VIEW_INDEX = 0;
	/**
	 * Child positions inside the ViewFlipper: the device list and the web info page.
	 */
	private static final int INFO_VIEW_INDEX = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// set our content view
		setContentView(R.layout.selector_here_dest);
		
		// reattach a task retained across a configuration change
		Object lastObj = getLastNonConfigurationInstance();
		// A retained object exists only if the previous instance returned an unfinished task from
		// onRetainNonConfigurationInstance, which also cleared its listener; a fresh listener of
		// the matching type is attached here.
		if((lastObj != null) && (lastObj instanceof ThreadedTask)) {
			currentThreadedTask = (ThreadedTask) lastObj;
			if(currentThreadedTask instanceof LocalMediaPlayersThreadedTask)
				currentTaskListener = new LocalMediaPlayersTaskListener();
			else if(currentThreadedTask instanceof RegisterDeviceEventsThreadedTask)
				currentTaskListener = new RegisterDeviceEventsTaskListener();
			else if(currentThreadedTask instanceof UnregisterDeviceEventsThreadedTask)
				currentTaskListener = new UnregisterDeviceEventsTaskListener();
			// Flagging the dialog as visible lets the reattached listener remove the progress
			// dialog that the framework restores along with the activity.
			currentTaskListener.setDialogVisible(true);
			currentThreadedTask.setListener(currentTaskListener);
		}
		
		// check for a bundeled state
		boolean didReInitState = false;
		// reInitState throws when the bundle lacks listData; the failure is logged and control
		// falls back to initState.
		if(savedInstanceState != null) {
			try {
				reInitState(savedInstanceState);
				didReInitState = true;
			}
			catch (Exception e) {
				// no can do
				Log.w("Jalrevik-App", "Unable to re-init state", e);
			}
		}
		
		// init our state if we dont have one already
		if(!didReInitState) {
			try {
				initState(); 
			}
			catch(Exception e) {
				Log.e("Jalrevik-App", "An error occurred trying to init the activity state", e);
				// Returning here skips the handler, adapter and UI setup, leaving only the fatal
				// error dialog.
				showDialog(FATAL_ERROR_DIALOG_ID);
				return;
			}
		}
		
		// get what we need
		coreManager = (CoreManager) getApplication();
		// The application object must be a CoreManager or this cast fails.
		jalrevikServiceManager = coreManager.getJalrevikServiceManager();
		
		// set up our handler
		upnpDeviceEventHandler = new UPnPDeviceEventHandler();
		
		// wire up our view
		initListAdapter();
		// The adapter is set before the UI so the list view has data when the flipper is wired.
		initUI();
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// do a refresh on first start
		if(isFirstStart) {
			
			// A refresh also leads to registration, since its success path calls
			// handleRegisterForEvents; restored instances skip it because reInitState cleared
			// isFirstStart, and they keep the saved list and only register.
			handleRefresh();
			isFirstStart = false;
			
		}
		else if(!isRegistered && (currentThreadedTask == null)) {
			
			// restored without a retained task, so register this instance for device events
			handleRegisterForEvents();
			
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);
		
		// add all our menu items
		menu.add(Menu.NONE, 1, Menu.NONE, 
			R.string.home_menu_item).setIcon(R.drawable.menu_home);
		// Menu item ids 1, 2, 6, 3, 7 and 8 are the cases in onMenuItemSelected; their add order
		// sets display order.
		menu.add(Menu.NONE, 2, Menu.NONE, 
			R.string.refresh_menu_item).setIcon(R.drawable.menu_refresh);
		
		// only show connections menu if user validated credentials
		if(PreferencesUtils.isCredentialsValidated(this)) {
			// The connections entry appears only once credentials are validated, so id 6 can be
			// selected only then.
			menu.add(Menu.NONE, 6, Menu.NONE, 
				R.string.connections_menu_item).setIcon(R.drawable.menu_connections);
		}
		
		menu.add(Menu.NONE, 3, Menu.NONE, 
				R.string.settings_menu_item).setIcon(R.drawable.menu_preferences);
		menu.add(Menu.NONE, 7, Menu.NONE, 
				R.string.about_menu_item).setIcon(R.drawable.menu_info);
		menu.add(Menu.NONE, 8, Menu.NONE, 
				R.string.exit_menu_item).setIcon(R.drawable.menu_close);
		
		return true;
		
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		boolean didHandle = true;
		
		switch (item.getItemId()) {
		
			case 1:
				handleHome();
				break;
				
			case 2:
				handleRefresh();
				break;
				
			case 6:
				handleConnections();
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
				didHandle = super.onMenuItemSelected(featureId, item);
				break;
		}
		
		return didHandle;
		
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		
		ThreadedTask threadedTask = null;
		
		// Only an unfinished task is handed across the configuration change; detaching its
		// listener stops callbacks into this dying instance until onCreate attaches a new one.
		if((currentThreadedTask != null) && !currentThreadedTask.isCompleted()) {
			currentThreadedTask.setListener(null);
			threadedTask = currentThreadedTask;
		}
		
		return threadedTask;
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean didHandle = true;

		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back on the info page returns to the list instead of leaving the activity.
			if(viewFlipper.getDisplayedChild() == INFO_VIEW_INDEX) {
				viewFlipper.setDisplayedChild(MAIN_VIEW_INDEX);
			}
			else {
				// when on main view, let back key do the default
				didHandle = super.onKeyDown(keyCode, event);
			}
		}
		else {
			didHandle = super.onKeyDown(keyCode, event);
		}

		return didHandle;

	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog;
		
		switch (id) {
		
			case FATAL_ERROR_DIALOG_ID:
				dialog = DialogUtils.generateAlertDialog(this, 
						getString(R.string.fatal_error_dialog_text), getString(R.string.ok_button), true);
				break;
		
			case FETCH_LOCAL_MEDIA_PLAYERS_DIALOG_ID:
				dialog = DialogUtils.generateProgressDialog(this, 
						getString(R.string.default_info_dialog_title), 
						getString(R.string.fetch_local_media_players_dialog_text));
				break;
			
			case FETCH_LOCAL_MEDIA_PLAYERS_ERROR_DIALOG_ID:
				dialog = DialogUtils.generateAlertDialog(this, 
						getString(R.string.fetch_local_media_players_error_dialog_text), 
							getString(R.string.ok_button), false);
				break;
		
			default:
				dialog = super.onCreateDialog(id);
				break;	
		}
		
		return dialog;
		
	}
	
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
        	
        	case FETCH_LOCAL_MEDIA_PLAYERS_DIALOG_ID:
        		// Runs each time the progress dialog is shown, so the listener knows to remove it
        		// when the task ends.
        		if(currentTaskListener != null)
        			currentTaskListener.setDialogVisible(true);
        		break;
        
            default:
                break;
        }

    }
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// If registration is still in flight, isRegistered is false here;
		// RegisterDeviceEventsTaskListener handles that case by checking isFinishing.
		super.onDestroy();
		
		// unregister for device events
		if(isRegistered)
			handleUnregisterForEvents();
		
	}
	
	// save state
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so a recreated instance can rebuild the list without fetching again.
		outState.putSerializable("listData", listData);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		super.onListItemClick(l, v, position, id);
		
		Device selectedDevice = listAdapter.getItem(position);
		
		// the last item is the indirect device
		boolean isIndirectDevice = false;
		// The indirect entry is last because refresh appends it last and discovery inserts before
		// it; with four items, position 3 is the indirect one.
		if(position == (listAdapter.getCount() - 1))
			isIndirectDevice = true;
		
		// hand the selection back
		Intent myIntent = new Intent();
		myIntent.putExtra("selectedTargetType", 1);
		// Device must implement Parcelable for this cast to succeed.
		myIntent.putExtra("targetDevice", (Parcelable) selectedDevice);
		myIntent.putExtra("isIndirectDevice", isIndirectDevice);
		
		// When hosted inside a parent activity, the result is set on the parent so it reaches the
		// parent's caller.
		Activity parent = getParent();
		if(parent != null)
			parent.setResult(RESULT_OK, myIntent);
		else
			setResult(RESULT_OK, myIntent);
		
		// finish us
		this.finish(); // terminate
		
	}
	
	private void handleHome() {
		
		// fire up home
		Intent homeIntent = new Intent(this, HomeActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing home instance and drops activities above
		// it.
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(homeIntent);
		
		// cancel and finish us
		setResult(RESULT_CANCELED);
		this.finish(); // terminate
		
	}
	
	private void handleConnections() {
		
		// fire up connections
		Intent connectionsIntent = new Intent(this, ConnectionsActivity.class);
		// Each launched screen uses its own request code: 2 here, 1 for settings, 10 for about.
		startActivityForResult(connectionsIntent, 2);
		
	}
	
	private void handleRefresh() {
		
		currentTaskListener = new LocalMediaPlayersTaskListener();
		// Creating the task does not start it; execute passes the service manager to the
		// background work.
		currentThreadedTask = new LocalMediaPlayersThreadedTask(currentTaskListener, 1);
		currentThreadedTask.execute(jalrevikServiceManager);
		
	}
	
	private void handleRegisterForEvents() {
		
		currentTaskListener = new RegisterDeviceEventsTaskListener();
		currentThreadedTask = new RegisterDeviceEventsThreadedTask(currentTaskListener, 1);
		// The handler is passed so the service can call deviceDiscovered and deviceLost on it.
		currentThreadedTask.execute(jalrevikServiceManager, upnpDeviceEventHandler);
		
	}
	
	private void handleUnregisterForEvents() {
		
		currentTaskListener = new UnregisterDeviceEventsTaskListener();
		// Unregistration uses the same handler instance that was registered.
		currentThreadedTask = new UnregisterDeviceEventsThreadedTask(currentTaskListener, 1);
		currentThreadedTask.execute(jalrevikServiceManager, upnpDeviceEventHandler);
		
	}
	
	private void handleSettings() {
		
		// fire up preferences
		Intent preferencesIntent = new Intent(this, PreferencesActivity.class);
		startActivityForResult(preferencesIntent, 1);
		
	}
	
	private void handleAbout() {
		
		// fire up about
		Intent aboutIntent = new Intent(this, AboutActivity.class);
		startActivityForResult(aboutIntent, 10);
		
	}
	
	private void handleExit() {
		
		// unregister for device events
		if(isRegistered)
			handleUnregisterForEvents();
	
		// fire up home
		Intent homeIntent = new Intent(this, HomeActivity.class);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
				Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The home activity receives exitAppFlag set to true together with the flags that clear
		// the stack and keep it out of recents.
		homeIntent.putExtra("exitAppFlag", true);
		startActivity(homeIntent);
		
		// cancel and finish us
		setResult(RESULT_CANCELED);
		this.finish(); // terminate
		
	}
	
	private void initState() throws Exception {
		
		listData = new ArrayList<Device>();

	}
	
	private void reInitState(Bundle savedInstanceState) throws Exception {
		
		// The missing-key check makes onCreate fall back to an empty list rather than proceed with
		// null.
		if(!savedInstanceState.containsKey("listData"))
			throw new Exception("Saved state missing: listData");

		// Unchecked cast; the bundle entry is whatever onSaveInstanceState stored under listData.
		listData = (ArrayList<Device>) savedInstanceState.getSerializable("listData");
		
		// Prevents onStart from refetching the player list over the restored one.
		isFirstStart = false;

	}
	
	private void initListAdapter() {
		
		// The two fixed entries are built here but only added to the list by
		// LocalMediaPlayersTaskListener after a fetch.
		androidMediaPlayer = DeviceUtils.generateAndroidMediaPlayerDevice(this);
		indirectDevice = DeviceUtils.generateIndirectPlayerDevice(this);
		// The adapter is created on listData, so the saved state comes from this same list.
		listAdapter = new MediaPlayerArrayAdapter(this, listData);
		setListAdapter(listAdapter);
		
	}
	
	private void initUI() {
		
		// cast our view flipper
		viewFlipper = (ViewFlipper) findViewById(R.id.selector_here_dest_switcher);

		View mySingleItem;

		// add more info link
		mySingleItem = (View) findViewById(R.id.selector_here_dest_info);
		mySingleItem.setClickable(true);
		mySingleItem.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				// Tapping the info link flips to the web page; the back key flips back.
				viewFlipper.setDisplayedChild(INFO_VIEW_INDEX);
			}});

		// webview
		WebView mySingleWebView;
		mySingleWebView = (WebView) findViewById(R.id.selector_here_dest_webview);
		mySingleWebView.setBackgroundColor(Color.BLACK);
		// The info page URL is taken from the I18N token table.
		mySingleWebView.loadUrl(I18N.get(I18N.Tokens.selector_here_dest_info_url));

	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	class LocalMediaPlayersTaskListener extends ThreadedTaskListener {

		public void onPreExecuteTask(Object... params) {
			// Showing the dialog triggers onPrepareDialog, which marks the listener's dialog as
			// visible.
			showDialog(FETCH_LOCAL_MEDIA_PLAYERS_DIALOG_ID);
		}

		public void onPostExecuteTask(Object result) {

			// dismiss the dialog
			if(currentTaskListener.isDialogVisible()) {
				removeDialog(FETCH_LOCAL_MEDIA_PLAYERS_DIALOG_ID);
				currentTaskListener.setDialogVisible(false);
			}
			
			if((result == null) || !(result instanceof Exception)) {

				// Any result that is not an Exception, null included, counts as success; the list
				// is rebuilt from scratch, so two fetched players give Android player, player 1,
				// player 2, indirect, and registration then starts unless already registered.
				ArrayList<Device> localMediaPlayers = (ArrayList<Device>) result;
				
				// clear out the list
				listAdapter.clear();

				// add the android media player
				listAdapter.add(androidMediaPlayer);
				
				// add what ever we got back
				if(localMediaPlayers != null) {
					for(Device dev : localMediaPlayers)
						listAdapter.add(dev);
				}
				else {
					Log.i("Jalrevik-App", "LocalMediaPlayersTaskListener.onPostExecuteTask - no devices returned");
				}
				
				// add the indirect device virtual device
				listAdapter.add(indirectDevice);
				
				// register for device events
				if(!isRegistered)
					handleRegisterForEvents();
				
			}
			else {
				
				// log it out
				Exception exception = (Exception) result;
				Log.e("Jalrevik-App", 
						"An error occurred getting the local media players", exception);
				
				// On failure the list is left unchanged and no registration is attempted.
				showDialog(FETCH_LOCAL_MEDIA_PLAYERS_ERROR_DIALOG_ID);
				
			}
			
		}

	}
	
	class RegisterDeviceEventsTaskListener extends ThreadedTaskListener {

		public void onPreExecuteTask(Object... params) {
		}

		public void onPostExecuteTask(Object result) {

			if((result == null) || !(result instanceof Exception)) {
				
				// If the activity finished while registering, onDestroy saw isRegistered false and
				// skipped unregistering, so it is started here instead.
				isRegistered = true;
				Log.d("Jalrevik-App", "RegisterDeviceEventsTaskListener.onPostExecuteTask - registered for device events");
				// the activity was left while registering - unregister now
				if(isFinishing())
					handleUnregisterForEvents();
				
			}
			else {
				
				// log it out
				Exception exception = (Exception) result;
				Log.e("Jalrevik-App", 
						"An error occurred registering for device events", exception);
								
			}
			
		}

	}
	
	class UnregisterDeviceEventsTaskListener extends ThreadedTaskListener {

		public void onPreExecuteTask(Object... params) {
		}

		public void onPostExecuteTask(Object result) {
			
			if((result == null) || !(result instanceof Exception)) {
				
				// Clearing the flag lets a later registration run again.
				isRegistered = false;
				Log.d("Jalrevik-App", "UnregisterDeviceEventsTaskListener.onPostExecuteTask - unregistered for device events");
				
			}
			else {
				
				// log it out
				Exception exception = (Exception) result;
				Log.e("Jalrevik-App", 
						"An error occurred unregistering for device events", exception);
								
			}
			
		}

	}

	/**
	 * Binder callbacks can arrive off the UI thread, so every adapter change is posted with
	 * runOnUiThread.
	 */
	class UPnPDeviceEventHandler extends UPnPDeviceListener.Stub {

		public void deviceDiscovered(final Device device) throws RemoteException {

			// Only devices whose type starts with the MediaRenderer URN are considered; everything
			// else is logged and dropped.
			if(device.getDeviceType().startsWith("urn:schemas-upnp-org:device:MediaRenderer")) {

				runOnUiThread(new Runnable() {

					public void run() {

						boolean isListed = false;
						// Count is read on the UI thread just before the scan, so it matches the
						// adapter at that moment.
						int count = listAdapter.getCount();
						for(int i = 0 ; i < count; i++) {

							Device myDev = listAdapter.getItem(i);

							// Devices are matched by UUID, so a second discovery of the same
							// renderer is ignored.
							if(myDev.getUUID().equals(device.getUUID())) {
								isListed = true;
								break;
							}
						}

						// Inserting at count minus one keeps the indirect entry last; with four
						// items the new device goes to index 3 and the indirect entry moves to
						// index 4.
						if(!isListed) {

							// add the device just before the last item (indirect output)
							listAdapter.insert(device, (count - 1));

							Log.d("Jalrevik-App", "UPnPDeviceEventHandler.deviceDiscovered - adding new media renderer, device: " + device);
							listAdapter.notifyDataSetChanged();

						}
						else {
							
							Log.d("Jalrevik-App", "UPnPDeviceEventHandler.deviceDiscovered - media renderer already in list - ignoring, device: " + device);
							
						}

					}

				});

			}
			else {

				Log.d("Jalrevik-App", "UPnPDeviceEventHandler.deviceDiscovered - not media renderer - ignoring, device: " + device);

			}

		}

		public void deviceLost(final Device device) throws RemoteException {

			// Only media renderers can be in the list, so other types are ignored without a
			// search.
			if(device.getDeviceType().startsWith("urn:schemas-upnp-org:device:MediaRenderer")) {

				runOnUiThread(new Runnable() {

					public void run() {

						boolean isListed = false;
						int count = listAdapter.getCount();
						for(int i = 0 ; i < count; i++) {

							Device myDev = listAdapter.getItem(i);

							// Only the first UUID match is removed, and the loop breaks
							// immediately so it never indexes past the shrunken list.
							if(myDev.getUUID().equals(device.getUUID())) {
								listAdapter.remove(myDev);
								Log.d("Jalrevik-App", "UPnPDeviceEventHandler.deviceLost - removed listed media renderer, device: " + device);
								listAdapter.notifyDataSetChanged();
								isListed = true;
								break;
							}
						}

						if(!isListed) {

							Log.d("Jalrevik-App", "UPnPDeviceEventHandler.deviceLost - media renderer not in list - ignoring, device: " + device);

						}

					}

				});

			}
			else {

				Log.d("Jalrevik-App", "UPnPDeviceEventHandler.deviceLost - not media renderer - ignoring, device: " + device);

			}

		}

	}
	
}

/*
 * Lists UPnP media servers and lets the user pick one as the source, returning it to the caller as
 * this activity's result. On first start a background task fetches the server list into the
 * adapter, and once that succeeds a second task registers a binder listener so that servers
 * discovered or lost later are added to or removed from the list on the UI thread. One task and
 * its listener are tracked at a time in shared fields; a task that is still running is handed to
 * the next instance across a configuration change and gets a new listener there. Registration
 * state is tracked in isRegistered and destroyed, so the events are unregistered on exit or
 * destroy, even when registration finishes after the activity is gone.
 */
package com.jalrevik.android.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.jalrevik.android.app.conf.I18N;
import com.jalrevik.android.app.core.CoreManager;
import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.task.ThreadedTask;
import com.jalrevik.android.app.task.ThreadedTaskListener;
import com.jalrevik.android.app.task.impl.LocalMediaSourcesThreadedTask;
import com.jalrevik.android.app.task.impl.RegisterDeviceEventsThreadedTask;
import com.jalrevik.android.app.task.impl.UnregisterDeviceEventsThreadedTask;
import com.jalrevik.android.app.task.impl.UnshiftThreadedTask;
import com.jalrevik.android.app.ui.DialogUtils;
import com.jalrevik.android.app.ui.impl.DeviceArrayAdapter;
import com.jalrevik.android.app.ui.impl.MediaSourceArrayAdapter;
import com.jalrevik.android.app.util.PreferencesUtils;
import com.jalrevik.android.rpc.jalrevik.Shift;
import com.jalrevik.android.rpc.upnp.Device;
import com.jalrevik.android.rpc.upnp.UPnPDeviceListener;

import java.util.ArrayList;

public final class SelectorHereSourceActivity extends ListActivity
{
	/**
	 * Child indexes in the ViewFlipper: the list page and the info page. The info view's click
	 * listener and onKeyDown switch between them.
	 */
	private static final int MAIN_VIEW_INDEX = 0;
	private static final int INFO_VIEW_INDEX = 1;

	/**
	 * Ids passed to showDialog and built in onCreateDialog. The two progress ids also mark the
	 * current listener's dialog as visible in onPrepareDialog.
	 */
	private static final int FATAL_ERROR_DIALOG_ID = 1;
	private static final int FETCH_LOCAL_MEDIA_SOURCES_DIALOG_ID = 2;
	private static final int FETCH_LOCAL_MEDIA_SOURCES_ERROR_DIALOG_ID = 3;
	private static final int REMOVING_CONNECTION_DIALOG_ID = 4;
	private static final int REMOVING_CONNECTION_ERROR_DIALOG_ID = 5;
	
	// member variables
	private CoreManager coreManager;
	/**
	 * Passed as the first argument to every threaded task's execute call.
	 */
	private JalrevikServiceManager jalrevikServiceManager;
	private ViewFlipper viewFlipper;
	/**
	 * The same handler instance is passed to both the register and the unregister tasks.
	 */
	private UPnPDeviceEventHandler upnpDeviceEventHandler;
	/**
	 * Stays true until onStart runs its first refresh. reInitState clears it, so a restored
	 * activity keeps its saved list instead of fetching again.
	 */
	private boolean isFirstStart = true;
	/**
	 * Changed only by the register and unregister listeners on success. onDestroy, handleExit and
	 * the refresh listener read it to decide whether to register or unregister.
	 */
	private boolean isRegistered;
	/**
	 * Set in onDestroy so that a registration still in flight can undo itself when it completes.
	 */
	private boolean destroyed;

	// store "current" threaded task listener to use when the activity is recreated or onPrepareDialog is called - otherwise lose reference
	private ThreadedTaskListener currentTaskListener;
	/**
	 * The most recently started task. onRetainNonConfigurationInstance passes it to the next
	 * instance if it has not completed.
	 */
	private ThreadedTask currentThreadedTask;
	
	//ListView adapters and data
	private DeviceArrayAdapter listAdapter;
	/**
	 * Data behind the list adapter, saved as a Serializable under "listData" and read back by
	 * reInitState.
	 */
	private ArrayList<Device> listData;
	
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // The order matters: reattach any retained task, then restore or create listData, then
        // build the adapter and UI on top of that list.
        super.onCreate(savedInstanceState);
        
        // set the view
        setContentView(R.layout.selector_here_source);
        
        // check if a threaded task is still running
        Object lastNonConfigurationInstance = this.getLastNonConfigurationInstance();
        
        // A task retained across a configuration change arrives here with its listener cleared, so
        // a listener of the matching kind is bound to this instance.
        if (lastNonConfigurationInstance != null && lastNonConfigurationInstance instanceof ThreadedTask)
        {
        	this.currentThreadedTask = (ThreadedTask)lastNonConfigurationInstance;
        	
        	// reattach a listener to the running threaded task
        	if (this.currentThreadedTask instanceof LocalMediaSourcesThreadedTask)
        	{
        		this.currentTaskListener = this.new LocalMediaSourcesTaskListener();
        	}
        	else if (this.currentThreadedTask instanceof RegisterDeviceEventsThreadedTask)
        	{
        		this.currentTaskListener = this.new RegisterDeviceEventsTaskListener();
        	}
        	else if (this.currentThreadedTask instanceof UnregisterDeviceEventsThreadedTask)
        	{
        		this.currentTaskListener = this.new UnregisterDeviceEventsTaskListener();
        	}
        	else if (this.currentThreadedTask instanceof UnshiftThreadedTask)
        	{
        		this.currentTaskListener = this.new RemovingConnectionTaskListener();
        	}

        	// Dialogs opened with showDialog are restored by the framework with the new activity,
        	// so the new listener is marked as having a visible dialog and will remove it when the
        	// task completes.
        	this.currentTaskListener.setDialogVisible(true);
        	this.currentThreadedTask.setListener(this.currentTaskListener);
        }
        
        // init the activity state
		boolean stateInited = false;
        // If "listData" is missing or restoring it throws, the code falls through to a fresh empty
        // list instead of failing.
        if (savedInstanceState != null)
        {
        	try
        	{
        		this.reInitState(savedInstanceState);
        		stateInited = true;
        	}
        	catch (Exception e)
        	{
        		Log.w("Jalrevik-App", "Unable to re-init state", e);
        	}
        }
        
        // A failure here is fatal: the error dialog is shown and onCreate returns before the
        // managers, adapter and UI are set up.
        if (!stateInited)
        {
	    	try
	    	{
	    		this.initState();
	    	}
	    	catch (Exception e)
	    	{
	    		Log.e("Jalrevik-App", "An error occurred trying to init the activity state", e);
				this.showDialog(FATAL_ERROR_DIALOG_ID);
	    		return;
	    	}
        }
    	
    	//Get Core Manager and JalrevikServiceManager
    	this.coreManager = (CoreManager)this.getApplication();
    	// The application object is cast to CoreManager, and its service manager is reused for
    	// every task this activity starts.
    	this.jalrevikServiceManager = this.coreManager.getJalrevikServiceManager();
    	
    	// create the UPnP device event handler
    	this.upnpDeviceEventHandler = this.new UPnPDeviceEventHandler();
    	
    	// init the UI
    	this.initListAdapter();
    	// initUI runs after the adapter is set, since it only wires the flipper, the info view and
    	// the web view.
    	this.initUI();
    	// A long press on a row opens the menu built in onCreateContextMenu.
    	this.registerForContextMenu(this.getListView());
    	
    	// restored state skips the refresh, so register for device events here
    	if (stateInited && this.currentThreadedTask == null)
    	{
    		// When a task was retained, this step is skipped. A retained fetch task's listener
    		// registers once the fetch completes.
    		this.handleRegisterForEvents();
    	}
    }

	@Override
	public void onStart()
	{
		// Runs on every start, but the refresh fires only once per instance. The menu refresh and
		// a successful Connections result trigger it later.
		super.onStart();
		
        // perform refresh if the first time the activity is started
        if (this.isFirstStart)
        {
        	this.handleRefresh();
        	this.isFirstStart = false;
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, R.id.HOME, Menu.NONE, R.string.home_menu_item).setIcon(R.drawable.menu_home);
        menu.add(Menu.NONE, R.id.REFRESH, Menu.NONE, R.string.refresh_menu_item).setIcon(R.drawable.menu_refresh);
        // Credentials are checked when the menu is built, so the Connections entry reflects the
        // preference as it was at that moment.
        if (PreferencesUtils.isCredentialsValidated(this))
		{
        	menu.add(Menu.NONE, R.id.CONNECTIONS, Menu.NONE, R.string.connections_menu_item).setIcon(R.drawable.menu_connections);
		}
        menu.add(Menu.NONE, R.id.SETTINGS, Menu.NONE, R.string.settings_menu_item).setIcon(R.drawable.menu_preferences);
        menu.add(Menu.NONE, R.id.ABOUT, Menu.NONE, R.string.about_menu_item).setIcon(R.drawable.menu_info);
        menu.add(Menu.NONE, R.id.EXIT, Menu.NONE, R.string.exit_menu_item).setIcon(R.drawable.menu_close);
		return true;
	}
	
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        // Ids not matched fall through to the superclass, and its return value is passed back.
        boolean handled = true;
        switch (item.getItemId())
        {
        case R.id.HOME:
        	this.handleHome();
        	break;
        case R.id.REFRESH:
        	this.handleRefresh();
        	break;
        case R.id.CONNECTIONS:
        	this.handleConnections();
        	break;
        case R.id.SETTINGS:
        	this.handleSettings();
    		break;
        case R.id.ABOUT:
        	this.handleAbout();
    		break;
        case R.id.EXIT:
        	this.handleExit();
    		break;
        default:
            handled = super.onMenuItemSelected(featureId, item);
            break;
        }
        return handled;
    }
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// only return the threaded task if it hasn't completed since remove the listener (as it has a reference to this Activity)
		ThreadedTask returnThreadedTask = null;
		// A completed task is dropped, so the next instance receives null and starts normally. The
		// listener is cleared so the running task no longer calls back into this instance.
		if (this.currentThreadedTask != null && !this.currentThreadedTask.isCompleted())
		{
			this.currentThreadedTask.setListener(null);
			returnThreadedTask = this.currentThreadedTask;
		}
		return returnThreadedTask;
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = true;
        // Back on the info page flips to the list and consumes the key. Any other key, or Back on
        // the list, gets default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.viewFlipper.getDisplayedChild() == INFO_VIEW_INDEX)
        {
        	this.viewFlipper.setDisplayedChild(MAIN_VIEW_INDEX);
        }
        else
        {
        	handled = super.onKeyDown(keyCode, event);
        }
    	return handled;
    }
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		// The framework builds each id once and reuses it until removeDialog is called. The
		// progress dialogs are removed after each task, so they are rebuilt fresh the next time.
		switch (id)
		{
			case FATAL_ERROR_DIALOG_ID:
				dialog = DialogUtils.generateAlertDialog(this, this.getString(R.string.fatal_error_dialog_text), this.getString(R.string.ok_button), true);
				break;
			case FETCH_LOCAL_MEDIA_SOURCES_DIALOG_ID:
				dialog = DialogUtils.generateProgressDialog(this, this.getString(R.string.default_info_dialog_title), this.getString(R.string.fetch_local_media_sources_dialog_text));
				break;
			case FETCH_LOCAL_MEDIA_SOURCES_ERROR_DIALOG_ID:
				dialog = DialogUtils.generateAlertDialog(this, this.getString(R.string.fetch_local_media_sources_error_dialog_text), this.getString(R.string.ok_button), false);
				break;
			case REMOVING_CONNECTION_DIALOG_ID:
				dialog = DialogUtils.generateProgressDialog(this, this.getString(R.string.default_info_dialog_title), this.getString(R.string.connections_removing_connection_dialog_text));
				break;
			case REMOVING_CONNECTION_ERROR_DIALOG_ID:
				dialog = DialogUtils.generateAlertDialog(this, this.getString(R.string.connections_removing_connection_error_dialog_text), this.getString(R.string.ok_button), false);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case FETCH_LOCAL_MEDIA_SOURCES_DIALOG_ID:
			case REMOVING_CONNECTION_DIALOG_ID:
				// onPreExecuteTask calls showDialog, which leads here. The flag lands on the
				// listener already stored in currentTaskListener, which is why each handler
				// assigns that field before executing the task.
				this.currentTaskListener.setDialogVisible(true);
				break;
		}
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only shared devices get the Select and Unshift entries. For other devices the menu has
		// no items.
		int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
        Device device = this.listAdapter.getItem(position);
        Log.d("Jalrevik-App", "SelectorHereSourceActivity.onCreateContextMenu - device: " + device);
        if (device.isShared())
	    {
        	menu.add(Menu.NONE, R.id.SELECT, Menu.NONE, R.string.select_context_menu_item);
            menu.add(Menu.NONE, R.id.UNSHIFT, Menu.NONE, R.string.unshift_context_menu_item);
	    }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	// The position from the menu info indexes directly into the adapter.
    	int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
        Device device = this.listAdapter.getItem(position);
        Log.d("Jalrevik-App", "SelectorHereSourceActivity.onContextItemSelected - device: " + device);
        boolean handled;
        switch (item.getItemId())
        {
        case R.id.SELECT:
        	Intent resultIntent = new Intent();
        	// Builds the same result as onListItemClick. When this activity is embedded in a
        	// parent activity, the result is set on the parent instead.
        	resultIntent.putExtra("selectedSourceType", 1);
        	resultIntent.putExtra("sourceDevice", (Parcelable)device);
        	Activity parentActivity = this.getParent();
        	if (parentActivity != null)
        	{
        		parentActivity.setResult(Activity.RESULT_OK, resultIntent);
        	}
        	else
        	{
        		this.setResult(Activity.RESULT_OK, resultIntent);
        	}
    		this.finish();
    		handled = true;
        	break;
        case R.id.UNSHIFT:
        	// Unshift does not finish the activity. The removal listener sets RESULT_OK on
        	// success.
        	this.handleUnshift(device);
        	handled = true;
        	break;
        default:
            handled = super.onContextItemSelected(item);
            break;
        }
        return handled;
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("Jalrevik-App", "SelectorHereSourceActivity.onActivityResult - requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
		// request code 2 is the Connections activity
		if (requestCode == 2 && resultCode == Activity.RESULT_OK)
		{
        	// Refetches the list after connections change. The refresh listener skips registration
        	// if already registered.
        	this.handleRefresh();
		}
	}

    @Override
	protected void onStop()
	{
    	super.onStop();
	}
    
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Set before unregistering so that a registration still completing will unregister itself.
		this.destroyed = true;
		if (this.isRegistered)
		{
			// The unregister task outlives the activity. Its listener only clears isRegistered.
			this.handleUnregisterForEvents();
		}
	}   

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// save the list data to the Bundle
        outState.putSerializable("listData", this.listData);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		
		// get the device
        Device sourceDevice = this.listAdapter.getItem(position);
        
        // setup result Intent
		Intent resultIntent = new Intent();
		resultIntent.putExtra("selectedSourceType", 1);
		resultIntent.putExtra("sourceDevice", (Parcelable)sourceDevice);
		Activity parentActivity = this.getParent();
		if (parentActivity != null)
		{
			parentActivity.setResult(Activity.RESULT_OK, resultIntent);
		}
		else
		{
			this.setResult(Activity.RESULT_OK, resultIntent);
		}
		this.finish();
	}

    private void handleHome()
    {
		Intent intent = new Intent(this, HomeActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity to the front and finishes the
		// activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.startActivity(intent);
		
		// finish the activity
		this.setResult(Activity.RESULT_CANCELED);
		this.finish();
    }
	
	private void handleConnections()
	{
		Intent intent = new Intent(this, ConnectionsActivity.class);
		// Request code 2 is what onActivityResult matches to trigger a refresh.
		this.startActivityForResult(intent, 2);
	}
	
    private void handleRefresh()
    {	
    	// create the listener - automatically shows progress dialog
    	this.currentTaskListener = this.new LocalMediaSourcesTaskListener();
    	
    	// create and execute threaded task
    	this.currentThreadedTask = new LocalMediaSourcesThreadedTask(this.currentTaskListener, 1);
    	// The fetch result reaches LocalMediaSourcesTaskListener.onPostExecuteTask, which fills
    	// the adapter and then registers for events.
    	this.currentThreadedTask.execute(this.jalrevikServiceManager);
    }
    
    private void handleUnshift(Device device)
    {
    	Log.d("Jalrevik-App", "SelectorHereSourceActivity.handleUnshift - device: " + device);

        // create shift instance to hold data for unshift
        Shift shift = new Shift();
        // Only the device UUID is filled in on the Shift passed to the task.
        shift.setDeviceUUID(device.getUUID());
        
    	// create the listener - automatically shows progress dialog
    	this.currentTaskListener = this.new RemovingConnectionTaskListener();
    	
    	// create and execute threaded task
    	this.currentThreadedTask = new UnshiftThreadedTask(this.currentTaskListener, 1);
    	this.currentThreadedTask.execute(this.jalrevikServiceManager, shift);
    	
    }
    
    private void handleRegisterForEvents()
    {
    	// create the listener
    	this.currentTaskListener = this.new RegisterDeviceEventsTaskListener();
    	
    	// create and execute threaded task
    	this.currentThreadedTask = new RegisterDeviceEventsThreadedTask(this.currentTaskListener, 1);
    	// Success sets isRegistered in RegisterDeviceEventsTaskListener. A failure leaves it
    	// false, so the next successful refresh tries again.
    	this.currentThreadedTask.execute(this.jalrevikServiceManager, this.upnpDeviceEventHandler);
    }
    
    private void handleUnregisterForEvents()
    {
    	// create the listener
    	this.currentTaskListener = this.new UnregisterDeviceEventsTaskListener();
    	
    	// create and execute threaded task
    	this.currentThreadedTask = new UnregisterDeviceEventsThreadedTask(this.currentTaskListener, 1);
    	// The task gets the same handler instance that was registered.
    	this.currentThreadedTask.execute(this.jalrevikServiceManager, this.upnpDeviceEventHandler);
    }

    private void handleSettings()
	{
		Intent intent = new Intent(this, PreferencesActivity.class);
		this.startActivityForResult(intent, 1);
	}
	
	private void handleAbout()
	{
		Intent intent = new Intent(this, AboutActivity.class);
		this.startActivityForResult(intent, 10);
	}
	
	private void handleExit()
	{
		// Unregisters before leaving, then asks HomeActivity to handle the exit through the
		// "exitAppFlag" extra.
		if (this.isRegistered)
		{
			this.handleUnregisterForEvents();
		}

		Intent intent = new Intent(this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.putExtra("exitAppFlag", true);
		this.startActivity(intent);
		
		// finish the activity
		this.setResult(Activity.RESULT_CANCELED);
		this.finish();
	}
	
    private void initState() throws Exception
    {
    	// Starts empty. The refresh on first start fills it through the adapter.
    	this.listData = new ArrayList<Device>();
    }

    private void reInitState(Bundle savedInstanceState) throws Exception
    {
		// Throwing here makes onCreate fall back to initState.
		if (!savedInstanceState.containsKey("listData"))
		{
			throw new Exception("Saved state missing: listData");
		}
		// Unchecked cast of whatever onSaveInstanceState stored under "listData".
		this.listData = (ArrayList<Device>)savedInstanceState.getSerializable("listData");
		
		// restored state - skip the refresh on start
    	this.isFirstStart = false;
    }
    
    private void initListAdapter()
    {
    	// The adapter is built on listData, and the list listeners and the event handler change it
    	// through the adapter.
    	this.listAdapter = new MediaSourceArrayAdapter(this, this.listData);
    	this.setListAdapter(this.listAdapter);
    }
    
    private void initUI()
    {
    	// get ViewFlipper and set clickable listener for info view
    	this.viewFlipper = (ViewFlipper)this.findViewById(R.id.selector_here_source_switcher);
    	// Tapping the info view flips to the info page. The Back key in onKeyDown returns to the
    	// list.
    	View infoView = this.findViewById(R.id.selector_here_source_info);
    	infoView.setClickable(true);
    	infoView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				viewFlipper.setDisplayedChild(INFO_VIEW_INDEX);
			}
		});
    	
    	// setup the webview for the info view
    	WebView webView = (WebView)this.findViewById(R.id.selector_here_source_webview);
    	webView.setBackgroundColor(0xFF000000);
    	// The info page URL comes from the I18N tokens and is loaded once per onCreate.
    	webView.loadUrl(I18N.get(I18N.Tokens.selector_here_source_info_url));
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    }    
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    }

    @Override
    protected void onRestart()
    {
    	super.onRestart();
    }
    
	// inner class - Local Media Sources Task Listener
	class LocalMediaSourcesTaskListener extends ThreadedTaskListener
	{
		@Override
		public void onPreExecuteTask(Object... args)
		{
			// Opening the dialog leads to onPrepareDialog, which marks this listener's dialog as
			// visible.
			showDialog(FETCH_LOCAL_MEDIA_SOURCES_DIALOG_ID);
		}
		
		@Override
		public void onPostExecuteTask(Object result)
		{
			// The dialog is removed only if it was marked visible, either by onPrepareDialog or by
			// onCreate after recreation, and the flag is then reset.
			if (currentTaskListener.isDialogVisible())
			{
				removeDialog(FETCH_LOCAL_MEDIA_SOURCES_DIALOG_ID);
				currentTaskListener.setDialogVisible(false);
			}
			
			// The task result is either an Exception or the device list. A null result counts as
			// success and leaves an empty list.
			if (result != null && result instanceof Exception)
			{
				Exception e = (Exception)result;
				Log.e("Jalrevik-App", "An error occurred getting the local media sources", e);
				showDialog(FETCH_LOCAL_MEDIA_SOURCES_ERROR_DIALOG_ID);
			}
			else
			{
				@SuppressWarnings("unchecked")
				ArrayList<Device> devices = (ArrayList<Device>)result;
				// Clear the old devices list
				listAdapter.clear();
				
				if (devices != null)
				{
	        		for (Device device : devices)
	        		{
	        			listAdapter.add(device);
	        		}
				}
				else
				{
					Log.i("Jalrevik-App", "LocalMediaSourcesTaskListener.onPostExecuteTask - no devices returned");
				}

            	// if not already registered - register now
            	if (!isRegistered)
            	{
            		// Only a successful fetch starts registration. A failed fetch shows the error
            		// dialog and leaves events unregistered.
            		handleRegisterForEvents();
            	}
			}
		}
	}
	
	// inner class - Register Device Events Task Listener
	class RegisterDeviceEventsTaskListener extends ThreadedTaskListener
	{
		@Override
		public void onPreExecuteTask(Object... args)
		{
		}
		
		@Override
		public void onPostExecuteTask(Object result)
		{
			// A failure is only logged. isRegistered stays false, so a later successful refresh
			// registers again.
			if (result != null && result instanceof Exception)
			{
				Exception e = (Exception)result;
				Log.e("Jalrevik-App", "An error occurred registering for device events", e);
			}
			else
			{
				// tell the activity it's now registered
				isRegistered = true;
				Log.d("Jalrevik-App", "SelectorHereSourceActivity.RegisterDeviceEventsTaskListener.onPostExecuteTask - registered for device events");
				// the activity was destroyed while registering - unregister now
				if (destroyed)
				{
					handleUnregisterForEvents();
				}
			}
		}
	}
	
	// inner class - Unregister Device Events Task Listener
	class UnregisterDeviceEventsTaskListener extends ThreadedTaskListener
	{
		@Override
		public void onPreExecuteTask(Object... args)
		{
		}
		
		@Override
		public void onPostExecuteTask(Object result)
		{
			// A failure leaves isRegistered true.
			if (result != null && result instanceof Exception)
			{
				Exception e = (Exception)result;
				Log.e("Jalrevik-App", "An error occurred unregistering for device events", e);
			}
			else
			{
				// tell the activity it's now unregistered
				isRegistered = false;
				Log.d("Jalrevik-App", "SelectorHereSourceActivity.UnregisterDeviceEventsTaskListener.onPostExecuteTask - unregistered for device events");
			}
		}
	}
	
	// inner class - Removing Connection Task Listener
	class RemovingConnectionTaskListener extends ThreadedTaskListener
	{
		@Override
		public void onPreExecuteTask(Object... args)
		{
			// show the progress dialog
			showDialog(REMOVING_CONNECTION_DIALOG_ID);
		}
		
		@Override
		public void onPostExecuteTask(Object result)
		{
			// hide the progress dialog
			if (currentTaskListener.isDialogVisible())
			{
				// Removing the dialog makes onCreateDialog build a fresh one for the next removal.
				removeDialog(REMOVING_CONNECTION_DIALOG_ID);
				currentTaskListener.setDialogVisible(false);
			}
			
			if (result != null && result instanceof Exception)
			{
				Exception e = (Exception)result;
				Log.e("Jalrevik-App", "An error occurred removing the connection", e);
				showDialog(REMOVING_CONNECTION_ERROR_DIALOG_ID);
			}
			else
			{
				// tell the user
				Toast successToast = Toast.makeText(SelectorHereSourceActivity.this, getString(R.string.connections_removing_connection_success_toast), Toast.LENGTH_SHORT);
				// The list is not refreshed after a removal. Only the toast and the result change.
				successToast.show();
				
				// report a successful result
				setResult(Activity.RESULT_OK);
			}
		}
	}
	
	// inner class - UPnPDeviceEventHandler
	class UPnPDeviceEventHandler extends UPnPDeviceListener.Stub
	{
		@Override
		public void deviceDiscovered(final Device device) throws RemoteException
		{
        	// The prefix match accepts a MediaServer type with any version suffix, for example
        	// ending in ":1". Binder callbacks arrive off the UI thread, so adapter changes are
        	// posted with runOnUiThread.
        	if (device.getDeviceType().startsWith("urn:schemas-upnp-org:device:MediaServer"))
        	{
        		// device discovered is a media server
        		
        		// get access to the UI thread
        		runOnUiThread(new Runnable()
        		{
					public void run()
					{
						// check to see if device already in list
			    		boolean deviceInList = false;
		        		// Duplicates are detected by UUID. If the same server is announced twice,
		        		// the second event finds a match and is ignored.
		        		for (int i = 0, ii = listAdapter.getCount(); i < ii; i++)
		        		{
		        			if (listAdapter.getItem(i).getUUID().equals(device.getUUID()))
		        			{
		        				deviceInList = true;
		        				break;
		        			}
		        		}
		        		
		        		// if the device not in list - add to list
		        		if (!deviceInList)
		        		{
		        			listAdapter.add(device);
		        			Log.d("Jalrevik-App", "SelectorHereSourceActivity.UPnPDeviceEventHandler.deviceDiscovered - adding new media server, device: " + device);
		        			
		        			// notify the list of data change
		        			listAdapter.notifyDataSetChanged();
		        		}
		        		else
		        		{
		        			Log.d("Jalrevik-App", "SelectorHereSourceActivity.UPnPDeviceEventHandler.deviceDiscovered - media server already in list - ignoring, device: " + device);
		        		}
					}
				});
        	}
        	else
        	{
        		// device discovered is not a media server - ignore
        		Log.d("Jalrevik-App", "SelectorHereSourceActivity.UPnPDeviceEventHandler.deviceDiscovered - not media server - ignoring, device: " + device);
        	}
		}

		@Override
		public void deviceLost(final Device device) throws RemoteException
		{
        	// The same MediaServer prefix filter as deviceDiscovered. Other device types are only
        	// logged.
        	if (device.getDeviceType().startsWith("urn:schemas-upnp-org:device:MediaServer"))
        	{
        		// device lost is media server
        		
        		// get access to the UI thread
        		runOnUiThread(new Runnable()
        		{
					public void run()
					{
			     		boolean deviceInList = false;
		        		// Removes the first entry whose UUID matches and stops. A lost server that
		        		// was never listed is only logged.
		        		for (int i = 0, ii = listAdapter.getCount(); i < ii; i++)
		        		{
		        			Device listDevice = listAdapter.getItem(i);
		        			if (listDevice.getUUID().equals(device.getUUID()))
		        			{
		        				// found the the device to remove - remove the device from the list
		        				deviceInList = true;
		        				listAdapter.remove(listDevice);
		        				Log.d("Jalrevik-App", "SelectorHereSourceActivity.UPnPDeviceEventHandler.deviceLost - removed listed media server, device: " + device);
		        				
		        				// notify the list of data change
		        				listAdapter.notifyDataSetChanged();

		        				// jump out of the loop
		        				break;
		        			}
		        		}
		        		if (!deviceInList)
		        		{
		        			Log.d("Jalrevik-App", "SelectorHereSourceActivity.UPnPDeviceEventHandler.deviceLost - media server not in list - ignoring, device: " + device);
		        		}
					}
				});
        	}
        	else
        	{
        		// device lost not a media server - ignore
        		Log.d("Jalrevik-App", "SelectorHereSourceActivity.UPnPDeviceEventHandler.deviceLost - not media server - ignoring, device: " + device);
        	}
		}
	}
}

package com.jalrevik.android.app.client.base;

import com.jalrevik.android.app.common.conf.Constants;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.app.HomeActivity;
import com.jalrevik.android.app.client.app.PreferencesActivity;
import com.jalrevik.android.app.client.ui.DialogUtils;
import com.jalrevik.android.app.common.core.CoreManager;
import com.jalrevik.android.app.common.util.I18NUtils;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.android.app.common.util.log.Log;

/**
 * Base Fragment activity for all Jalrevik app activities.
 * <br/><br/>
 * 
 * {@link #onStart()} and {@link #onStop()} are used to register and unregister this activity as a foreground
 * activity with the CoreManager.
 * <br/><br/>
 * 
 * {@link #onStart()} checks to see if the app has been shut down and if so it finishes this activity.
 * 
 */
public abstract class BaseFragmentActivity extends FragmentActivity 
{
	/**
	 * Key under which this activity registers with CoreManager; onStart and onStop pass the same
	 * value, so every registration has a matching unregistration. Instances of the same class
	 * share one key.
	 */
	protected String simpleClassName = this.getClass().getSimpleName();
	
	protected CoreManager coreManager;
	protected ActionBarHelper actionBarHelper;
	
	/**
	 * Sets up CoreManager and ActionBarHelper.
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Assumes the application object is a CoreManager; any other application class fails here
		// with ClassCastException.
		coreManager = (CoreManager)getApplication(); 
		actionBarHelper = new ActionBarHelper(this);
	}
	
	/**
	 * Increment foreground activities so the CoreManager knows there is an activity on the foreground.
	 */
	@Override
	public void onStart() 
	{
		super.onStart();
		
		// check for app shutdown
		if (PreferencesUtils.isAppShutdown(this) == true) 
		{
			// Finishes without registering, so onStop's matching shutdown check must also skip the
			// unregister to keep CoreManager's count balanced.
			Log.w("Jalrevik-Client", "BaseFragmentActivity.onStart [" + simpleClassName + "] - app is shutdown, exit...");
			
			// finish this activity
			finish();
			
		} else 
		{
			Log.d("Jalrevik-Client", "BaseFragmentActivity.onStart [" + simpleClassName + "] - increment foreground count");
			
			// Runs on every visible start, including after onRestart, and is paired only with
			// onStop.
			coreManager.registerForegroundActivity(simpleClassName);		
		}
	}
	
	@Override
	protected void onRestart() 
	{
		super.onRestart();
	
		// DO NOT decrement foreground activity count here - done in onStart and onStop cycle
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Each resume sets CoreManager's first-back-press flag back to true.
		coreManager.setFirstBackButtonPress(true);
	}

	@Override 
	protected void onPause() 
	{
		super.onPause();
		
		// DO NOT decrement foreground activity count here - done in onStart and onStop cycle
	}

	/**
	 * Decrement foreground activities so the CoreManager knows there is no longer an activity on the foreground.
	 */
	@Override
	protected void onStop() 
	{
		super.onStop();
		
		Log.d("Jalrevik-Client", "BaseFragmentActivity.onStop [" + simpleClassName + "] - decrement foreground count");
		
		// only unregister while the app is not shut down
		if (PreferencesUtils.isAppShutdown(this) == false)
		{
			// Skipped while shut down, mirroring the skipped registration in onStart.
			coreManager.unregisterForegroundActivity(simpleClassName);
		}
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Defaults to consumed; only ids not listed below fall through to the superclass and
		// return its result.
		boolean consumedFlag = true;
 
		switch (item.getItemId()) 
		{
			// app icon in Action Bar clicked; go home
			case android.R.id.home:
			case R.id.menu_home:
				handleHome(false);
				break;
			case R.id.menu_connections:
				handleConnections();
				break;
			case R.id.menu_settings:
				handleSettings();
				break;
			case R.id.menu_about:
				handleAbout();
				break;
			case R.id.menu_exit:
				// Menu exit both notifies the user and asks for a complete exit.
				handleExit(true, true);
				break;
			default:
				consumedFlag = super.onOptionsItemSelected(item);
				break;
		}
 
		return consumedFlag;
	}
		
	public ActionBarHelper getActionBarHelper() 
	{
		return actionBarHelper;
	}
	
	public void handleHome(boolean isReset) 
	{
		// go back to home Activity
		Intent intent = new Intent(this, HomeActivity.class);
		// CLEAR_TOP with SINGLE_TOP finishes everything above an existing HomeActivity and hands
		// it this intent through onNewIntent instead of creating a new instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (isReset == true) 
		{
			// The extra is only added when resetting, so HomeActivity must treat its absence as
			// false.
			intent.putExtra("resetAppFlag", true);
		}
		startActivity(intent);
		
		// finish the current activity
		setResult(RESULT_CANCELED);
		finish();
	}
	
	public void handleConnections() 
	{
		// view connections
		DialogUtils.showConnectionsDialog(BaseFragmentActivity.this);
	}
	
	public void handleSettings() 
	{
		// go to Settings activity
		Intent intent = new Intent(BaseFragmentActivity.this, PreferencesActivity.class);
		// Request code 3 identifies this launch in onActivityResult.
		startActivityForResult(intent, Constants.SETTINGS_ACTIVITY);
	}
	
	public void handleWiFiSettings() 
	{
		// go to Wi-Fi Settings
		Intent wifiSettingsIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
		// Request code 4 identifies this launch in onActivityResult.
		startActivityForResult(wifiSettingsIntent, Constants.WIFI_SETTINGS_ACTIVITY);
	}
	
	public void handleAbout() 
	{
		// view about page
		DialogUtils.showInfoWebViewDialog(BaseFragmentActivity.this, 
										  getString(R.string.about_jalrevik_header_text), 
										  I18NUtils.getInstance(this).getAssetUrl(I18NUtils.I18N_ASSET.about_page_url));	
	}
	
	public void handleExit(boolean isNotifyUserOnExit, boolean isCompleteExit) 
	{
		// go back to Home Activity with an exit indicator
		Intent intent = new Intent(this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// These three extras are what HomeActivity receives to carry out the exit.
		intent.putExtra("exitAppFlag", true);
		intent.putExtra("isNotifyUserOnExit", isNotifyUserOnExit);
		intent.putExtra("isCompleteExit", isCompleteExit);
		startActivity(intent);

		setResult(RESULT_CANCELED);
		finish();
	}
}

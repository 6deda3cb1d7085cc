/*
 * Shows the app preferences and, when the screen closes, asks the connectivity monitor to resend
 * its connectivity change event if the roaming or mobile-network permission really changed.
 * onCreate snapshots both permissions, or restores the snapshot and the dirty flag from saved
 * state. A shared-preference listener sets the dirty flag when either key is written, and onPause
 * compares the snapshot with the current values once the activity is finishing. The listener is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.jalrevik.android.app.client.app;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.conn.AndroidConnectivityMonitor;
import com.jalrevik.android.app.common.core.CoreManager;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.common.util.log.LoggingUtils;

public final class PreferencesActivity extends PreferenceActivity {

	// preference state
	private boolean hasChanged;
	private boolean isJalrevikRoamingPermitted;
	private boolean isJalrevikUseMobileNetworkPermitted;

	// preference fields
	private SharedPreferences sharedPreferences;
	/**
	 * Held in a field because SharedPreferences keeps its listeners only weakly referenced, so a
	 * listener with no other reference could be collected and stop firing.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener;

	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		// Tapping the sendLogs entry sends the logs and returns true to mark the click as handled.
		Preference sendLogsPref = findPreference("sendLogs");
		sendLogsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				LoggingUtils.sendLogs(PreferencesActivity.this);
				return true;
			}

		});

		if (AndroidUtils.isAtLeastHoneycomb())
			getActionBar().setDisplayHomeAsUpEnabled(true);

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPreferenceChangeListener = new SharedPreferenceChangeListenerImpl();
		sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

		// On recreation, such as a rotation, the snapshot from the first creation is restored
		// rather than re-read, because the preferences may already hold edited values by then.
		if (savedInstanceState != null) {
			hasChanged = savedInstanceState.getBoolean("hasChanged");
			isJalrevikRoamingPermitted = savedInstanceState.getBoolean("isJalrevikRoamingPermitted");
			isJalrevikUseMobileNetworkPermitted = savedInstanceState.getBoolean("isJalrevikUseMobileNetworkPermitted");
		}
		else {
			hasChanged = false;
			isJalrevikRoamingPermitted = PreferencesUtils.isJalrevikRoamingPermitted(this);
			isJalrevikUseMobileNetworkPermitted = PreferencesUtils.isJalrevikUseMobileNetworkPermitted(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Only a finishing activity is checked, so a rotation or a switch to another app does not
		// trigger a resend. Example: roaming starts false and the user turns it on, then off;
		// hasChanged is true, but both values equal the snapshot, so nothing is resent.
		if (isFinishing() && hasChanged) {
			if (PreferencesUtils.isJalrevikRoamingPermitted(this) != isJalrevikRoamingPermitted ||
				PreferencesUtils.isJalrevikUseMobileNetworkPermitted(this) != isJalrevikUseMobileNetworkPermitted) {
					
				Log.i("Jalrevik-Client", "PreferencesActivity.onPause - jalrevik roaming / use mobile network preferences have changed, reprocessing network state...");
				
				AndroidConnectivityMonitor androidConnectivityMonitor =
					((CoreManager) getApplication()).getAndroidConnectivityMonitor();
				androidConnectivityMonitor.resendConnectivityChangeEvent();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case android.R.id.home:
				// The up arrow is enabled on Honeycomb and later; pressing it finishes here, so
				// the following onPause sees isFinishing as true.
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override 
	protected void onSaveInstanceState(Bundle outData) {
		super.onSaveInstanceState(outData); 

		outData.putBoolean("hasChanged", hasChanged);
		outData.putBoolean("isJalrevikRoamingPermitted", isJalrevikRoamingPermitted);
		outData.putBoolean("isJalrevikUseMobileNetworkPermitted", isJalrevikUseMobileNetworkPermitted);
	}

	@SuppressWarnings("deprecation")
	private class SharedPreferenceChangeListenerImpl implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// All other keys are ignored, so changes to any other preference never mark the screen
			// as changed.
			if (key.equals("isJalrevikRoamingPermitted") ||	key.equals("isJalrevikUseMobileNetworkPermitted"))
				hasChanged = true;
		}

	}
}

/*
 * Lets the user pick a media source or media player, of the kind given by the selectorType intent
 * extra, inside a tab fragment, and returns the choice to the launching activity as a RESULT_OK
 * intent. onCreate restores selectorType from saved state or reads it from the intent, and creates
 * the fragment for it only on a fresh start. A failure shows an error toast and finishes with
 * RESULT_CANCELED. The fragment reports the choice through the SelectorActivityCallback methods.
 * Each of these writes selectorType and deviceType extras plus the chosen device or place, then
 * finishes.
 */
package com.jalrevik.android.app.client.app;

import com.jalrevik.android.app.common.conf.Constants;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.app.callback.HandleButtonPressCallback;
import com.jalrevik.android.app.client.app.callback.SelectorActivityCallback;
import com.jalrevik.android.app.client.app.selector.SelectorTabsFragment;
import com.jalrevik.android.app.client.base.JalrevikAppFragmentActivity;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.Domain;

public final class SelectorTabsActivity extends JalrevikAppFragmentActivity implements SelectorActivityCallback {

	// data fields
	private int selectorType = -1;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("Jalrevik-Client", "SelectorTabsActivity.onCreate");
		
		// In tablet landscape the activity finishes at once without setting a result.
		if (AndroidUtils.isTabletLandscapeOrientation(this)) {
			finish();
		
		} else {
			setContentView(R.layout.activity_selector_tabs);
	
			boolean isStateInited = false;
			if (savedInstanceState != null) {
				try {
					reInitState(savedInstanceState);
					isStateInited = true;
				}
				catch (Exception ex) {
					Log.w("Jalrevik-Client", "SelectorTabsActivity.onCreate - unable to re-init state", ex);
				}
			}
	
			// After a successful restore the fragment manager brings back the tab fragment
			// committed earlier, so a new one is built only when the state came from the intent.
			if (!isStateInited) {
				try {
					initState();
				}
				catch (Exception ex) {
					Log.e("Jalrevik-Client", "SelectorTabsActivity.onCreate - an error occurred trying to init the activity state", ex);
					ToastUtils.showToastShort(
						4,
						this,
						getString(R.string.default_error_text));
					setResult(RESULT_CANCELED);
					finish();
	
					return;
				}

				Fragment fragment = SelectorTabsFragment.newInstance(selectorType);

				FragmentManager fragMan = getSupportFragmentManager();
				FragmentTransaction fragTrans = fragMan.beginTransaction();
				fragTrans.replace(R.id.selector_tabs_frag, fragment, "JalrevikSelectorTabsFragment");
				fragTrans.commit();
			}

			// Runs on both the fresh and the restored paths, after the content view is set.
			actionBarHelper.setup();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.default_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onSaveInstanceState(Bundle outData) {
		super.onSaveInstanceState(outData);

		outData.putInt("selectorType", selectorType);
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = getSupportFragmentManager().
			findFragmentById(R.id.selector_tabs_frag);
		// The tab fragment gets first chance at back; the activity handles it only when the
		// fragment is absent, lacks the callback, or returns false.
		if (fragment == null || !(fragment instanceof HandleButtonPressCallback) ||
			!((HandleButtonPressCallback) fragment).handleBackButtonPress()) {
			super.onBackPressed();
		}
	}

	@Override
	public void setLocalMediaSource(Device mediaSource) {

		// selector type 1 = media source, device type 1 = local
		Intent resultIntent = new Intent();
		// The result's selectorType comes from Constants for the chosen kind, not from the
		// selectorType field that launched this screen.
		resultIntent.putExtra("selectorType", Constants.MEDIA_SOURCE);
		resultIntent.putExtra("deviceType", Constants.LOCAL_DEVICE);
		resultIntent.putExtra("mediaSourceDevice", mediaSource);

		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public void setLocalMediaPlayer(Device mediaPlayer, boolean isIndirectMediaPlayer) {

		// selector type 2 = media player, device type 1 = local
		Intent resultIntent = new Intent();
		resultIntent.putExtra("selectorType", Constants.MEDIA_PLAYER);
		resultIntent.putExtra("deviceType", Constants.LOCAL_DEVICE);
		resultIntent.putExtra("mediaPlayerDevice", mediaPlayer);
		// Of the four results, only the local player result carries the isIndirectMediaPlayer
		// flag.
		resultIntent.putExtra("isIndirectMediaPlayer", isIndirectMediaPlayer);

		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public void setRemoteMediaSource(Domain sourceDomain, Device mediaSource) {

		// selector type 1 = media source, device type 2 = remote
		Intent resultIntent = new Intent();
		resultIntent.putExtra("selectorType", Constants.MEDIA_SOURCE);
		resultIntent.putExtra("deviceType", Constants.REMOTE_DEVICE);
		// A remote source is returned as a domain plus a device, whereas a local source carries
		// only the device.
		resultIntent.putExtra("mediaSourceDomain", sourceDomain);
		resultIntent.putExtra("mediaSourceDevice", mediaSource);

		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public void setRemoteMediaPlayerPlace(String playerUsername, Domain playerDomain) {

		// selector type 2 = media player, device type 2 = remote
		Intent resultIntent = new Intent();
		resultIntent.putExtra("selectorType", Constants.MEDIA_PLAYER);
		resultIntent.putExtra("deviceType", Constants.REMOTE_DEVICE);
		// A remote player is identified by a username and a domain rather than a Device, so this
		// result has no mediaPlayerDevice extra.
		resultIntent.putExtra("mediaPlayerUsername", playerUsername);
		resultIntent.putExtra("mediaPlayerDomain", playerDomain);

		setResult(RESULT_OK, resultIntent);
		finish();
	}

	private void initState() throws Exception {

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// The containsKey check matters because getInt would quietly return 0 for a missing key. A
		// missing extras bundle instead throws on the null, and both cases reach onCreate's error
		// path.
		if (!extras.containsKey("selectorType"))
			throw new Exception("Missing from intent: selectorType");
		selectorType = extras.getInt("selectorType");
	}

	private void reInitState(Bundle savedInstanceState) throws Exception {

		// An exception here is caught in onCreate, which then falls back to the intent.
		if (!savedInstanceState.containsKey("selectorType"))
			throw new Exception("Saved state missing: selectorType");
		selectorType = savedInstanceState.getInt("selectorType");
	}
}

/*
 * Hosts one media browser fragment built from a chosen media source device and media player
 * device, unless AndroidUtils reports tablet landscape orientation, in which case it finishes at
 * once. onCreate takes both devices from saved state if present, else from the launching intent,
 * and creates the fragment only on a fresh start. onSaveInstanceState writes the devices back
 * under the same keys that reInitState reads. Back presses go to the fragment first.
 */
package com.jalrevik.android.app.client.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.app.callback.HandleButtonPressCallback;
import com.jalrevik.android.app.client.base.JalrevikAppFragmentActivity;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Device;

public final class MediaBrowserActivity extends JalrevikAppFragmentActivity {

	// data fields
	private Device mediaSource;
	private Device mediaPlayer;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("Jalrevik-Client", "MediaBrowserActivity.onCreate");

		// In tablet landscape the activity finishes before any layout is set or any result is set.
		if (AndroidUtils.isTabletLandscapeOrientation(this)) {
			finish();
		
		} else {
			setContentView(R.layout.activity_media_browser);

			boolean isStateInited = false;
			if (savedInstanceState != null) {
				try {
					reInitState(savedInstanceState);
					isStateInited = true;
				}
				catch (Exception ex) {
					Log.w("Jalrevik-Client", "MediaBrowserActivity.onCreate - unable to re-init state", ex);
				}
			}

			// A successful restore skips fragment creation because the fragment manager brings
			// back the fragment committed before recreation. If restoring failed, the intent is
			// read instead and a new fragment replaces whatever is in the container.
			if (!isStateInited) {
				try {
					initState();
				}
				catch (Exception ex) {
					// A missing key ends up here, as does an intent with no extras at all, because
					// getExtras returns null and containsKey then throws. The user sees an error
					// toast and the caller gets RESULT_CANCELED.
					Log.e("Jalrevik-Client", "MediaBrowserActivity.onCreate - an error occurred trying to init the activity state", ex);
					ToastUtils.showToastShort(
							4,
							this,
							getString(R.string.default_error_text));
					setResult(RESULT_CANCELED);
					finish();

					return;
				}

				Fragment fragment = MediaBrowserFragment.newInstance(mediaSource, mediaPlayer);

				FragmentManager fragMan = getSupportFragmentManager();
				FragmentTransaction fragTrans = fragMan.beginTransaction();
				fragTrans.replace(R.id.media_browser_frag, fragment, "JalrevikMediaBrowserFragment");
				fragTrans.commit();
			}

			// Runs on both the fresh and the restored paths, after setContentView.
			actionBarHelper.setup();
		}
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = getSupportFragmentManager().
			findFragmentById(R.id.media_browser_frag);
		// The fragment gets first say; default back handling runs only when the fragment is
		// absent, does not implement the callback, or returns false.
		if (fragment == null || !(fragment instanceof HandleButtonPressCallback) ||
			!((HandleButtonPressCallback) fragment).handleBackButtonPress()) {
			super.onBackPressed();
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

		outData.putSerializable("mediaSourceDevice", mediaSource);
		outData.putSerializable("mediaPlayerDevice", mediaPlayer);
	}

	private void initState() throws Exception {

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// use the intent
		if (!extras.containsKey("mediaSourceDevice"))
			throw new Exception("Missing from intent: mediaSourceDevice");
		mediaSource = (Device) extras.getSerializable("mediaSourceDevice");

		if (!extras.containsKey("mediaPlayerDevice"))
			throw new Exception("Missing from intent: mediaPlayerDevice");
		mediaPlayer = (Device) extras.getSerializable("mediaPlayerDevice");
	}

	private void reInitState(Bundle savedInstanceState) throws Exception {

		// An exception here is caught in onCreate, which then falls back to reading the intent.
		if (!savedInstanceState.containsKey("mediaSourceDevice"))
			throw new Exception("Saved state missing: mediaSourceDevice");
		mediaSource = (Device) savedInstanceState.getSerializable("mediaSourceDevice");

		if (!savedInstanceState.containsKey("mediaPlayerDevice"))
			throw new Exception("Saved state missing: mediaPlayerDevice");
		mediaPlayer = (Device) savedInstanceState.getSerializable("mediaPlayerDevice");
	}
}

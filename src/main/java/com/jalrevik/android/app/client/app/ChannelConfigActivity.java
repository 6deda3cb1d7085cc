/*
 * Runs the configuration flow for one channel. The channel metadata, configuration URL and
 * callback URL come from the launching intent, or from saved state when the activity is
 * re-created. The activity then places a ChannelConfigFragment that shows the configuration URL
 * and waits for that fragment to call handleChannelConfigFinish. On finish it fires a background
 * GET to the callback URL and at once returns the metadata to the caller with RESULT_OK. If the
 * values cannot be read, it finishes with RESULT_CANCELED. onSaveInstanceState writes the three
 * fields back under the same keys that reInitState expects.
 */
package com.jalrevik.android.app.client.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.app.callback.ChannelConfigActivityCallback;
import com.jalrevik.android.app.client.base.JalrevikAppFragmentActivity;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.HttpUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import com.jalrevik.control.api.common.type.ChannelMetadata;

public final class ChannelConfigActivity extends JalrevikAppFragmentActivity implements ChannelConfigActivityCallback {

	// --- ATTRIBUTES

	private ChannelMetadata channelMetadata;

	private String configurationURL;

	private String callbackURL;

	// --- BUSINESS METHODS

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("Jalrevik-Client", "ChannelConfigActivity.onCreate");

		// set the content view
		setContentView(R.layout.activity_channel_config);

		// Saved state is tried first. If any of its keys is missing, reInitState throws and the
		// flag stays false, so the intent extras are used instead.
		boolean isStateInited = false;

		if (savedInstanceState != null) {
			try {
				this.reInitState(savedInstanceState);
				isStateInited = true;
			} catch (Exception e) {
				Log.w("Jalrevik-Client", "ChannelConfigActivity.onCreate - unable to re-init state", e);
				isStateInited = false;
			}
		}

		// The fragment is only created when state came from the intent. When valid saved state was
		// found, the framework restores the fragment that was added earlier, so none is built
		// here.
		if (!isStateInited) {
			try {
				this.initState();
			} catch (Exception e) {
				Log.e("Jalrevik-Client",
						"ChannelConfigActivity.onCreate - an error occurred trying to init the activity state", e);
				// On failure the caller receives RESULT_CANCELED with no data, and the return
				// skips the action bar setup.
				ToastUtils.showToastShort(4, this, this.getString(R.string.default_error_text));
				this.setResult(RESULT_CANCELED);
				this.finish();
				return;
			}

			// create the fragment and add it to this activity
			Fragment channelConfigFragment = ChannelConfigFragment.newInstance(channelMetadata, configurationURL);
			// add this fragment to the activity
			FragmentManager fm = this.getSupportFragmentManager();
			FragmentTransaction trans = fm.beginTransaction();
			trans.replace(R.id.channel_config_frag, channelConfigFragment, ChannelConfigFragment.TAG);
			trans.commit();
		}

		// set up the action bar
		actionBarHelper.setup();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys must match the ones reInitState checks. If one is dropped, a later
		// re-creation falls back to the intent extras.
		outState.putSerializable("channelMetadata", channelMetadata);
		outState.putString("channelConfigurationURL", configurationURL);
		outState.putString("channelCallbackURL", callbackURL);
	}

	@Override
	public void handleChannelConfigFinish() {
		Log.i("Jalrevik-Client", "ChannelConfigActivity.handleChannelConfigFinish - channelMetadata: "
				+ channelMetadata.getBoosterName());

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				HttpClient callbackHttpClient = null;
				HttpGet callbackHttpGet = null;
				try {
					// A new client is built for each callback and shut down in the finally block,
					// so no connection outlives this one request.
					callbackHttpClient = HttpUtils.getDefaultSingleConnectionHttpClient(ChannelConfigActivity.this,
							false, 10 * 1000, 10 * 1000, 4096);

					// create the request object and execute it
					callbackHttpGet = new HttpGet(callbackURL);
					Log.i("Jalrevik-Client", "ChannelConfigActivity.handleChannelConfigFinish ["
							+ channelMetadata.getBoosterName() + "] - executing channel callback URL request"
							+ ", request: " + DebugUtils.httpRequestAsString(callbackHttpGet));

					// execute the request on calling thread
					long startTime = System.currentTimeMillis();
					HttpResponse response = callbackHttpClient.execute(callbackHttpGet);
					int statusCode = response.getStatusLine().getStatusCode();

					Log.i("Jalrevik-Client", "ChannelConfigActivity.handleChannelConfigFinish ["
							+ channelMetadata.getBoosterName() + "] - response status code: " + statusCode
							+ ", callbackURL: " + callbackURL + ", total time (secs): "
							+ (System.currentTimeMillis() - startTime) / 1000.0f);
					// Only exactly 200 counts as success. Any other status, including other 2xx
					// codes, is logged as an error, and the request is not retried.
					if (statusCode != 200) {
						Log.e("Jalrevik-Client", "ChannelConfigActivity.handleChannelConfigFinish ["
								+ channelMetadata.getBoosterName()
								+ "] - response from calling the channel callback URL != OK: " + statusCode
								+ ", callbackURL: " + callbackURL);
						return;
					}

					Log.i("Jalrevik-Client", "ChannelConfigActivity.handleChannelConfigFinish ["
							+ channelMetadata.getBoosterName()
							+ "] - successfully called the channel callback URL, callbackURL: " + callbackURL);

				} catch (Exception e) {
					Log.e("Jalrevik-Client",
							"ChannelConfigActivity.handleChannelConfigFinish ["
									+ channelMetadata.getBoosterName()
									+ "] - an error occurred calling the channel callback URL, callbackURL: "
									+ callbackURL, e);
				} finally {
					// The finally block runs on success, on the early return for a non-200 status,
					// and on an exception. The null checks cover a failure before the request or
					// client was created.
					if (callbackHttpGet != null) {
						callbackHttpGet.abort();
					}

					if (callbackHttpClient != null) {
						callbackHttpClient.getConnectionManager().shutdown();
					}
				}
			}
		};

		// start the callback thread running
		(new Thread(runnable)).start();

		// return the result to the calling activity
		Intent data = new Intent();
		// RESULT_OK is set no matter how the callback request ends, because the thread has only
		// just started at this point.
		data.putExtra("channelMetadata", channelMetadata);
		setResult(RESULT_OK, data);
		this.finish();
	}

	/**
	 * All three keys are required, and the first one missing throws. If the intent has no extras
	 * at all, containsKey throws a NullPointerException, which onCreate handles the same way as a
	 * missing key.
	 */
	private void initState() throws Exception {
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();

		if (bundle.containsKey("channelMetadata")) {
			channelMetadata = (ChannelMetadata) bundle.getSerializable("channelMetadata");
		} else {
			throw new Exception("Missing from intent: channelMetadata");
		}
		if (bundle.containsKey("channelConfigurationURL")) {
			configurationURL = bundle.getString("channelConfigurationURL");
		} else {
			throw new Exception("Missing from intent: channelConfigurationURL");
		}
		if (bundle.containsKey("channelCallbackURL")) {
			callbackURL = bundle.getString("channelCallbackURL");
		} else {
			throw new Exception("Missing from intent: channelCallbackURL");
		}
	}

	/**
	 * Reads the same three keys that onSaveInstanceState writes. A key that is present but holds
	 * null is accepted here, not rejected.
	 */
	private void reInitState(Bundle savedInstanceState) throws Exception {
		if (savedInstanceState.containsKey("channelMetadata")) {
			channelMetadata = (ChannelMetadata) savedInstanceState.getSerializable("channelMetadata");
		} else {
			throw new Exception("Saved state missing: channelMetadata");
		}
		if (savedInstanceState.containsKey("channelConfigurationURL")) {
			configurationURL = savedInstanceState.getString("channelConfigurationURL");
		} else {
			throw new Exception("Saved state missing: channelConfigurationURL");
		}
		if (savedInstanceState.containsKey("channelCallbackURL")) {
			callbackURL = savedInstanceState.getString("channelCallbackURL");
		} else {
			throw new Exception("Saved state missing: channelCallbackURL");
		}
	}	

}

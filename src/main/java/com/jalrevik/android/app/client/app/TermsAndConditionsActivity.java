package com.jalrevik.android.app.client.app;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.base.BaseFragmentActivity;
import com.jalrevik.android.app.common.util.I18NUtils;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;

/**
 * The terms and conditions for using the service are displayed with a link, and accept / decline buttons
 * 
 * Finish with a result of RESULT_OK on accept or decline
 */
public final class TermsAndConditionsActivity extends BaseFragmentActivity {
	
	/*
	 * Activity lifecycle methods
	 */
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.i("Jalrevik-Client", "TermsAndConditionsActivity.onCreate");
		
		setContentView(R.layout.activity_terms_and_conditions);
		
		// The views from the layout set above must exist before initUI looks them up.
		initUI();
	}
	
	/**
	 * Back exits the app instead of returning to the previous screen.
	 */
	@Override
    public void onBackPressed() {
		// * Exit without warning *
		handleExit(true, true);
    }
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		/*
		 * Inflate the menu; this adds items to the action bar if it is present.
		 */
		final MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.exit_only_menu, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	    boolean result;
		switch (item.getItemId()) {
			// Home/Up is consumed and does nothing, so the user must accept, decline or exit.
			case android.R.id.home:
				result = true;
				break;
			default:
			    // Invoke super
			    result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	/*
	 * Private methods
	 */
	
	private void initUI() {
		// Set up link to viewing the terms and conditions
		final TextView textView = (TextView) findViewById(R.id.terms_and_conditions_text);
		// Set up the link color to be green
		textView.setLinkTextColor(Color.GREEN);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The URL comes from I18NUtils and is opened by whichever app handles ACTION_VIEW.
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(I18NUtils.getInstance(TermsAndConditionsActivity.this).getAssetUrl(I18NUtils.I18N_ASSET.terms_and_conditions_url)));
				startActivity(intent);
			}
		});
		
		// Set up accept button to set termsAndConditionsAccepted to true and finish
		final Button acceptButton = (Button) findViewById(R.id.terms_and_conditions_accept_button);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The preference is written before finishing so the caller can read it on return.
				PreferencesUtils.setTermsAndConditionsAccepted(TermsAndConditionsActivity.this, true);
				setResult(RESULT_OK);
				finish();
			}
		});
		
		// Set up decline button to show a decline message and finish
		final Button declineButton = (Button) findViewById(R.id.terms_and_conditions_decline_button);
		declineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				ToastUtils.showToastShort(3, TermsAndConditionsActivity.this, getString(R.string.terms_and_conditions_decline_text));
				// Decline also returns RESULT_OK. The caller can only tell accept from decline by
				// the preference, which decline leaves unchanged.
				setResult(RESULT_OK);
				finish();
			}
		});
	}
	
}

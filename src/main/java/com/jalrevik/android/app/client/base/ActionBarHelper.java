/*
 * Sets up and toggles an activity's action bar in two ways, chosen by platform level. From
 * Honeycomb on it drives the native ActionBar with a custom view; below that it inflates a stub
 * layout that plays the bar's part. setup() must be called before the other methods, because
 * pre-Honeycomb the logo, bar, text and progress views only exist after the stub is inflated. The
 * text and progress methods look views up by id and do nothing when they are absent. The play item
 * setup switches between a visible bar and full screen playback.
 */
package com.jalrevik.android.app.client.base;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.util.AndroidUtils;

public final class ActionBarHelper {

	private BaseFragmentActivity fragmentActivity;

	public ActionBarHelper(final BaseFragmentActivity fragmentActivity) {
		this.fragmentActivity = fragmentActivity;
	}

	/**
	 * Sets up the action bar
	 */
	public void setup() {
		if (AndroidUtils.isAtLeastHoneycomb())
			setupPostHoneycomb();
		else
			setupPreHoneycomb();
	}
	
	/**
	 * Removes the back button on the action bar when showing Home.
	 */
	@SuppressLint("NewApi")
	public void setForHome() {
		if (AndroidUtils.isAtLeastHoneycomb()) {
			final ActionBar actionBar = fragmentActivity.getActionBar();
			// Removes the up arrow that setupPostHoneycomb turned on.
			actionBar.setDisplayHomeAsUpEnabled(false);
		} else {
			// Instead, make the jalrevik icon not respond to any clicks.
			final View view = fragmentActivity.findViewById(R.id.action_bar_logo);
			// Overrides the setClickable(true) from setupPreHoneycomb, so tapping the logo no
			// longer reaches handleHome.
			view.setClickable(false);
		}
	}
	
	/**
	 * Hide the action bar
	 */
	@SuppressLint("NewApi")
	public void hide() {
		if (AndroidUtils.isAtLeastHoneycomb()) {
			final ActionBar actionBar = fragmentActivity.getActionBar();
			actionBar.hide();
			
			// Requires the activity's layout to contain media_player_activity_root, since
			// findViewById returns null for an id it cannot find.
			final View rootView = fragmentActivity.findViewById(R.id.media_player_activity_root);
			rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} else {
			final View view = fragmentActivity.findViewById(R.id.action_bar);
			// GONE rather than INVISIBLE, so the bar also gives up its layout space.
			view.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Show the action bar
	 */
	@SuppressLint("NewApi")
	public void show() {
		if (AndroidUtils.isAtLeastHoneycomb()) {
			final ActionBar actionBar = fragmentActivity.getActionBar();
			actionBar.show();
			
			final View rootView = fragmentActivity.findViewById(R.id.media_player_activity_root);
			rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} else {
			final View view = fragmentActivity.findViewById(R.id.action_bar);
			view.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Setup the action bar for on-demand and achieve full screen playback when the action bar is not required.
	 * 
	 * @param isAlwaysVisible whether the action bar stays visible during playback
	 * @param title the text shown in the action bar when it is not always visible
	 */
	public void setupForPlayItem(final boolean isAlwaysVisible, final String title) {
		if (AndroidUtils.isAtLeastHoneycomb()) {
			setupForPlayItemPostHoneycomb(isAlwaysVisible, title);
		}
		else {
			setupForPlayItemPreHoneycomb(isAlwaysVisible, title);
		}
	}
	
	/**
	 * Show the action bar text with a string
	 * @param title
	 */
	public void showText(final String title) {
		final TextView text = (TextView) fragmentActivity.findViewById(R.id.action_bar_text);
        // Returns silently when the current layout has no action_bar_text view.
        if (text != null) {
        	text.setText(title == null ? "" : title);
            text.setSelected(true);
            text.setVisibility(View.VISIBLE);
        }
	}
	
	/**
	 * Hides the text set inside the action bar
	 */
	public void hideText() {
		final TextView text = (TextView) fragmentActivity.findViewById(R.id.action_bar_text);
		if (text != null) {
			text.setText("");
			text.setSelected(true);
			text.setVisibility(View.GONE);
		}
	}

	/**
	 * Show the action bar progress bar 
	 */
	public void showProgress() {
		final ProgressBar progress = (ProgressBar) fragmentActivity.findViewById(R.id.action_bar_progress);
		if (progress != null)
			progress.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hide the action bar progress bar that is visible.
	 */
	public void hideProgress() { 
		final ProgressBar progress = (ProgressBar) fragmentActivity.findViewById(R.id.action_bar_progress);
		if (progress != null)
			progress.setVisibility(View.GONE);
	}

	
	private void setupPreHoneycomb() {
		final ViewStub actionBarStub = (ViewStub) fragmentActivity.findViewById(R.id.stub_action_bar);
        // The stub must be inflated first, because the logo looked up below and the bar, text and
        // progress views used by the other methods only exist after this.
        actionBarStub.inflate();
        
        final View logo = fragmentActivity.findViewById(R.id.action_bar_logo);
        logo.setClickable(true);
        // Tapping the logo takes the place of the native bar's home button until setForHome makes
        // it unclickable.
        logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				fragmentActivity.handleHome(false);
			}
        });
        
        // Text and progress both start hidden until showText or showProgress is called.
        hideText();
        hideProgress();
	}
	
	@SuppressLint("NewApi")
    private void setupPostHoneycomb() {
		
		final LayoutInflater inflater = fragmentActivity.getLayoutInflater();
        // Inflated with no parent; setCustomView attaches it to the ActionBar.
        final View customNav = inflater.inflate(R.layout.action_bar_custom_view, null);
 
        final ActionBar actionBar = fragmentActivity.getActionBar();
        actionBar.setCustomView(customNav);
        actionBar.setDisplayShowCustomEnabled(true);
        // setForHome turns this up arrow off again for the home screen.
        actionBar.setDisplayHomeAsUpEnabled(true);
                
        hideText();
        hideProgress();
	}
	
	private void setupForPlayItemPreHoneycomb(final boolean isAlwaysVisible, final String title) {
		// A visible bar goes with a normal window, and a hidden bar with FLAG_FULLSCREEN.
		if (isAlwaysVisible) {
        	fragmentActivity.findViewById(R.id.action_bar).setVisibility(View.VISIBLE);
        	fragmentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
        	fragmentActivity.findViewById(R.id.action_bar).setVisibility(View.GONE);
        	fragmentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
	}
	
	@SuppressLint("NewApi")
	private void setupForPlayItemPostHoneycomb(final boolean isAlwaysVisible, final String title) {
		if (isAlwaysVisible) {
        	
        	final ActionBar actionBar = fragmentActivity.getActionBar();
    		// Restores the header background that the other branch replaces with the panel colour.
    		actionBar.setBackgroundDrawable(fragmentActivity.getResources().getDrawable(R.drawable.header));
    		actionBar.show();
        	 final View rootView = fragmentActivity.findViewById(R.id.media_player_activity_root); 
        	rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        	fragmentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
        	
        	//Switch the action bar to the panel background and hide immediately
        	final ActionBar actionBar = fragmentActivity.getActionBar();
        	actionBar.hide();
            actionBar.setBackgroundDrawable(new ColorDrawable(fragmentActivity.getResources().getColor(R.color.panel_bg)));
            // The title goes into the hidden bar's custom view, so it appears whenever show()
            // brings the bar back.
            showText(title);
            final View rootView = fragmentActivity.findViewById(R.id.media_player_activity_root); 
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            // The full screen window flag together with the low profile system UI gives the full
            // screen playback named in setupForPlayItem.
            fragmentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
	}
}

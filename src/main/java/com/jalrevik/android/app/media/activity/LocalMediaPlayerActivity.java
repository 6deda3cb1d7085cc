/*
 * Abstract player activity that shows the player in-process and stops any running media service
 * when it is created. initUI puts the player, cast to a View, into a vertical root layout. It
 * overlays a details panel and a controls panel, both starting hidden. Tapping the root layout
 * slides both panels in or out, and onAnimationEnd keeps isPanelsShowing and panel visibility in
 * step. onSaveInstanceState saves the playing, notification and panel flags, and reInitState reads
 * them back. onDestroy removes the notification only when the activity is finishing, then finishes
 * the player session.
 */
package com.jalrevik.android.app.media.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.media.MediaPlayerException;
import com.jalrevik.android.app.media.service.JalrevikMediaPlayerService;
import com.jalrevik.android.app.media.task.StopMediaServiceThreadedTask;
import com.jalrevik.android.app.task.ThreadedTask;
import com.jalrevik.android.app.task.ThreadedTask.TaskListener;
import com.jalrevik.android.app.task.ThreadedTaskListener;
import com.jalrevik.android.app.util.NotificationUtils;

public abstract class LocalMediaPlayerActivity extends BaseMediaPlayerActivity implements
		AnimationListener {

	/**
	 * Restored from the saved "isPlaying" entry; it is not the live playing state.
	 */
	protected boolean isPreviousStatePlaying;

	protected boolean isNotificationSet;

	protected ViewOnClickListener viewOnClickListener;

	protected Animation detailsShowAnim;

	protected Animation detailsHideAnim;

	protected Animation controlsShowAnim;

	protected Animation controlsHideAnim;

	protected LinearLayout rootLayout;

	/**
	 * Becomes true only when a show animation ends and false only when a hide animation ends. It
	 * is not flipped when a tap starts an animation.
	 */
	protected boolean isPanelsShowing;

	/**
	 * Set by reInitState from the saved "isPanelsShowing" entry; onCreate uses it to re-open the
	 * panels after recreation.
	 */
	protected boolean isPreviousStatePanelsShowing;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("Jalrevik-App",
				"LocalMediaPlayerActivity.onCreate");

		super.onCreate(savedInstanceState);
		
		// The check reads a static flag on the service class, so no binding is needed to see if
		// the service is up.
		if (JalrevikMediaPlayerService.isRunning) {
			Log.d(
					"Jalrevik-App",
					"LocalMediaPlayerActivity.onCreate - media service is running, stopping it");
			
			stopMediaService();
		}

		// This runs after super.onCreate, so the player and the listener must already exist here;
		// the click handler dereferences both.
		if (isPreviousStatePanelsShowing) {
			isPanelsShowing = false;// to cause the toggle below to display the
									// panels

			viewOnClickListener.onClick((View) jalrevikMediaPlayer);// to display
																	// the
																	// panels
		}
	}

	protected void onDestroy() {
		Log.d("Jalrevik-App",
				"LocalMediaPlayerActivity.onDestroy - isFinishing(): "
						+ isFinishing());

		super.onDestroy();

		// isFinishing is false when the activity is destroyed only to be recreated (for example on
		// rotation). In that case the notification stays, and only its flag travels through the
		// saved state.
		if (isFinishing()) {
			NotificationUtils.removeNotification(this);
			isNotificationSet = false;
		}

		if (jalrevikMediaPlayer != null) {
			try {
				// The session is finished on every destroy, recreation included; a failure is only
				// logged because the session may already be finished.
				jalrevikMediaPlayer.finishSession();
			} catch (MediaPlayerException e) {
				Log.w(
						"Jalrevik-App",
						"LocalMediaPlayerActivity.onDestroy - an error occurred finishing the session (already finished?): "
								+ e.getMessage());
			}
		}
	}

	protected void finishSession() {
		Log.d("Jalrevik-App",
				"LocalMediaPlayerActivity.finishSession");

		super.finishSession();

		// Clears the flag after the base class has finished the session.
		isNotificationSet = false;
	}
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d("Jalrevik-App",
				"LocalMediaPlayerActivity.onSaveInstanceState");

		super.onSaveInstanceState(outState);

		// store playing status so it can be used when re-building state
		boolean isPlaying = false;
		// If the player query throws, false is saved, so a restored activity treats playback as
		// stopped.
		try {
			isPlaying = jalrevikMediaPlayer.isPlaying();
		} catch (MediaPlayerException e) {
			Log.w(
					"Jalrevik-App",
					"LocalMediaPlayerActivity.onSaveInstanceState - an error occurred calling isPlaying(): "
							+ e.getMessage());
		}
		// These keys must match the ones read in reInitState.
		outState.putBoolean("isPlaying", isPlaying);
		outState.putBoolean("isNotificationSet", isNotificationSet);
		outState.putBoolean("isPanelsShowing", isPanelsShowing);
	}

	@Override
	protected void reInitState(Bundle savedInstanceState) throws Exception {
		Log.d("Jalrevik-App",
				"LocalMediaPlayerActivity.reInitState");

		super.reInitState(savedInstanceState);

		// Each key is checked first, so a bundle without it leaves the field at its default
		// (false).
		if (savedInstanceState.containsKey("isPlaying")) {
			isPreviousStatePlaying = savedInstanceState
					.getBoolean("isPlaying");
		}

		if (savedInstanceState.containsKey("isNotificationSet")) {
			isNotificationSet = savedInstanceState
					.getBoolean("isNotificationSet");
		}

		if (savedInstanceState.containsKey("isPanelsShowing")) {
			isPreviousStatePanelsShowing = savedInstanceState
					.getBoolean("isPanelsShowing");
		}
	}

	protected void initUI() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// init animations
		initAnimations();

		// layout
		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		setContentView(rootLayout);

		// image
		LayoutParams imageLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageLayoutParams.gravity = Gravity.CENTER;
		// Weight 1 gives the player all vertical space left over in the root layout.
		imageLayoutParams.weight = 1;
		((View) jalrevikMediaPlayer).setPadding(5, 5, 5, 5);

		rootLayout.addView((View) jalrevikMediaPlayer, imageLayoutParams);

		viewOnClickListener = new ViewOnClickListener();
		// Taps are handled on the root layout rather than on the player view; onClick ignores its
		// argument, which lets onCreate call it directly.
		rootLayout.setOnClickListener(viewOnClickListener);

		// details panel
		View detailsPanel = inflater.inflate(R.layout.media_player_details_panel,
			(ViewGroup) findViewById(R.id.media_player_details_root));

		// addContentView overlays the panel on the window content instead of adding it to the root
		// layout.
		getWindow().addContentView(detailsPanel,
				new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
		ViewGroup detailsPanelGroup = (ViewGroup) findViewById(R.id.media_player_details_group);
		// Both panels start GONE, matching the initial false of isPanelsShowing, so the first tap
		// shows them.
		detailsPanelGroup.setVisibility(View.GONE);

		getWindow().addContentView(mediaUIControls,
				new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
		ViewGroup controlsPanelGroup = (ViewGroup) findViewById(R.id.media_player_controls_group);
		controlsPanelGroup.setVisibility(View.GONE);
	}

	private void initAnimations() {
		// The details panel slides down from one parent height above (Y from -1.0 to 0.0). Its
		// hide animation reverses this.
		detailsShowAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f);
		detailsShowAnim.setDuration(500);
		// ZORDER_TOP keeps the sliding panel drawn above the other content while it moves.
		detailsShowAnim.setZAdjustment(Animation.ZORDER_TOP);
		detailsShowAnim.setInterpolator(new LinearInterpolator());
		// The activity listens to all four animations and tells them apart in onAnimationEnd.
		detailsShowAnim.setAnimationListener(this);

		detailsHideAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				-1.0f);
		detailsHideAnim.setDuration(500);
		detailsHideAnim.setZAdjustment(Animation.ZORDER_TOP);
		detailsHideAnim.setInterpolator(new LinearInterpolator());
		detailsHideAnim.setAnimationListener(this);

		// The controls panel slides up from one parent height below (Y from 1.0 to 0.0) and hides
		// by moving back down.
		controlsShowAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f);
		controlsShowAnim.setDuration(500);
		controlsShowAnim.setZAdjustment(Animation.ZORDER_TOP);
		controlsShowAnim.setInterpolator(new LinearInterpolator());
		controlsShowAnim.setAnimationListener(this);

		controlsHideAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				1.0f);
		controlsHideAnim.setDuration(500);
		controlsHideAnim.setZAdjustment(Animation.ZORDER_TOP);
		controlsHideAnim.setInterpolator(new LinearInterpolator());
		controlsHideAnim.setAnimationListener(this);
	}

	private void stopMediaService() {
		Log.d(
				"Jalrevik-App",
				"LocalMediaPlayerActivity.stopMediaService");

		TaskListener currentTaskListener = new StopMediaServiceTaskListener();
		ThreadedTask currentThreadedTask = new StopMediaServiceThreadedTask(
				currentTaskListener);
		// The task receives the activity itself as its parameter.
		currentThreadedTask.execute(this);
	}

	class StopMediaServiceTaskListener extends
			ThreadedTaskListener {
		@Override
		public void onPreExecuteTask(Object... params) {

		}

		@Override
		public void onPostExecuteTask(Object result) {
			// The task reports failure by returning an Exception as its result; any other result
			// counts as success.
			if (result != null && result instanceof Exception) {
				Exception e = (Exception) result;
				Log.e(
						"Jalrevik-App",
						"An error occurred stopping the Jalrevik media service",
						e);

				try {
					// true marks playback as stopped; no item is involved in a service failure.
					onError(true,
							getString(R.string.media_player_error_dialog_text),
							null);
				} catch (MediaPlayerException ex) {
					Log.e("Jalrevik-App",
							"An error occurred calling onError",
							ex);
				}
			} else {
				Log.i(
						"Jalrevik-App",
						"LocalMediaPlayerActivity.StopMediaServiceTaskListener.onPostExecuteTask - media service stopped");
			}
		}
	}

	protected class ViewOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// The hide branch only starts the animations; the panels become GONE in
			// onAnimationEnd. Because isPanelsShowing changes only when an animation ends, a
			// second tap during a show animation takes the else branch again and restarts the
			// show.
			if (isPanelsShowing) {
				ViewGroup uiControlsPanelGroup = (ViewGroup) findViewById(R.id.media_player_controls_group);
				uiControlsPanelGroup.startAnimation(controlsHideAnim);

				ViewGroup detailsPanelGroup = (ViewGroup) findViewById(R.id.media_player_details_group);
				detailsPanelGroup.startAnimation(detailsHideAnim);
			} else {
				ViewGroup uiControlsPanelGroup = (ViewGroup) findViewById(R.id.media_player_controls_group);
				// Visibility must be set before the show animation starts, or the panel would stay
				// GONE while it animates.
				uiControlsPanelGroup.setVisibility(View.VISIBLE);
				uiControlsPanelGroup.startAnimation(controlsShowAnim);

				ViewGroup detailsPanelGroup = (ViewGroup) findViewById(R.id.media_player_details_group);
				detailsPanelGroup.setVisibility(View.VISIBLE);
				detailsPanelGroup.startAnimation(detailsShowAnim);
			}
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// Empty
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The ended animation is matched against the four stored instances. Both animations of a
		// pair have the same 500 ms duration, so either one ending updates the state.
		if (animation.equals(controlsShowAnim)
				|| animation.equals(detailsShowAnim)) {
			isPanelsShowing = true;
		} else if (animation.equals(controlsHideAnim)
				|| animation.equals(detailsHideAnim)) {
			// Both groups are hidden together, so the first hide animation to end hides both
			// panels.
			ViewGroup uiControlsPanelGroup = (ViewGroup) findViewById(R.id.media_player_controls_group);
			uiControlsPanelGroup.setVisibility(View.GONE);

			ViewGroup detailsPanelGroup = (ViewGroup) findViewById(R.id.media_player_details_group);
			detailsPanelGroup.setVisibility(View.GONE);

			isPanelsShowing = false;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// Empty
	}
}

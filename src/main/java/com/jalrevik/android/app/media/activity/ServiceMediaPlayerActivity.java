/*
 * Abstract player activity whose player is a MediaPlayerClientBridge to a background media
 * service. preSetup starts the service in a threaded task, and setup runs only after that task
 * succeeds. When the session finishes, the onFinishSession callback stops the service on the UI
 * thread. onDestroy unbinds the bridge. A failure to start or stop the service is reported through
 * onError as a stopped state.
 */
package com.jalrevik.android.app.media.activity;

import android.os.Bundle;
import android.util.Log;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.media.MediaPlayerException;
import com.jalrevik.android.app.media.service.MediaPlayerClientBridge;
import com.jalrevik.android.app.media.task.StartMediaServiceThreadedTask;
import com.jalrevik.android.app.media.task.StopMediaServiceThreadedTask;
import com.jalrevik.android.app.task.ThreadedTask;
import com.jalrevik.android.app.task.ThreadedTask.TaskListener;
import com.jalrevik.android.app.task.ThreadedTaskListener;

public abstract class ServiceMediaPlayerActivity extends BaseMediaPlayerActivity {

	public void onCreate(Bundle savedInstanceState) {
		Log.d("Jalrevik-App",
				"ServiceMediaPlayerActivity.onCreate");

		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onFinishSession() throws MediaPlayerException {
		Log.d("Jalrevik-App",
				"ServiceMediaPlayerActivity.onFinishSession");
		
		// runOnUiThread makes the stop task start on the UI thread, whichever thread delivers the
		// callback.
		runOnUiThread(new Runnable() {

			public void run() {
				stopMediaService();
			}

		});
	}
	
	protected void preSetup() {
		Log.d("Jalrevik-App",
				"ServiceMediaPlayerActivity.preSetup");
		
		startMediaService();
	}

	protected void onDestroy() {
		Log.d("Jalrevik-App",
				"ServiceMediaPlayerActivity.onDestroy");
		
		super.onDestroy();

		if (jalrevikMediaPlayer != null) {
			try {
				// This cast assumes the player is always the client bridge in this activity; a
				// different player type would raise ClassCastException here.
				MediaPlayerClientBridge mediaPlayerClientBridge = 
					(MediaPlayerClientBridge)jalrevikMediaPlayer;
				
				// Only the binding is released here; stopping the service happens in
				// stopMediaService.
				mediaPlayerClientBridge.unbind();
			} catch (MediaPlayerException e) {
				Log.w(
						"Jalrevik-App",
						"ServiceMediaPlayerActivity.onDestroy - an error occurred unbinding from the service (session already finished?): "
								+ e.getMessage());
			}
		}
	}
	
	protected void startMediaService() {
		Log.d("Jalrevik-App",
				"ServiceMediaPlayerActivity.startMediaService");
		
		TaskListener currentTaskListener = new StartMediaServiceTaskListener();
		ThreadedTask currentThreadedTask = new StartMediaServiceThreadedTask(
				currentTaskListener);
		// Unlike the local activity, the task receives the player, not the activity, as its
		// parameter.
		currentThreadedTask.execute(jalrevikMediaPlayer);
	}
	
	protected void stopMediaService() {
		Log.d("Jalrevik-App",
				"ServiceMediaPlayerActivity.stopMediaService");
		
		TaskListener currentTaskListener = new StopMediaServiceTaskListener();
		ThreadedTask currentThreadedTask = new StopMediaServiceThreadedTask(
				currentTaskListener);
		currentThreadedTask.execute(jalrevikMediaPlayer);
	}
	
	class StartMediaServiceTaskListener extends
	ThreadedTaskListener {
		@Override
		public void onPreExecuteTask(Object... params) {

		}

		@Override
		public void onPostExecuteTask(Object result) {
			// An Exception result means the start failed; setup is then skipped and an error is
			// shown instead.
			if (result != null && result instanceof Exception) {
				Exception e = (Exception) result;
				Log.e(
						"Jalrevik-App",
						"An error occurred starting the Jalrevik media service",
						e);

				try {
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
						"ServiceMediaPlayerActivity.StopMediaServiceTaskListener.onPostExecuteTask - media service started");
				
				// setup is called only once the service has started, so UI setup never runs
				// against a service that is not running.
				setup();
			}
		}
	}

	class StopMediaServiceTaskListener extends
			ThreadedTaskListener {
		@Override
		public void onPreExecuteTask(Object... params) {

		}

		@Override
		public void onPostExecuteTask(Object result) {
			// The stop task follows the same convention: a returned Exception means failure and
			// leads to onError with stopped set to true.
			if (result != null && result instanceof Exception) {
				Exception e = (Exception) result;
				Log.e(
						"Jalrevik-App",
						"An error occurred stopping the Jalrevik media service",
						e);

				try {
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
						"ServiceMediaPlayerActivity.StopMediaServiceTaskListener.onPostExecuteTask - media service stopped");
			}
		}
	}

}

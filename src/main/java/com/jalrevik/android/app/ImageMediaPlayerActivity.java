/*
 * Full-screen image slideshow screen built on LocalMediaPlayerActivity, which supplies an
 * ImageMediaPlayer, its UI controls and a status notification. The slideshow pauses in onPause and
 * resumes in onResume. When the screen is destroyed, the bitmaps in its view tree are recycled and
 * its views are detached.
 */
package com.jalrevik.android.app;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.jalrevik.android.app.media.JalrevikMediaPlayer;
import com.jalrevik.android.app.media.activity.LocalMediaPlayerActivity;
import com.jalrevik.android.app.media.control.MediaUIControls;
import com.jalrevik.android.app.media.player.impl.ImageMediaPlayer;
import com.jalrevik.android.app.util.NotificationUtils;

public final class ImageMediaPlayerActivity extends LocalMediaPlayerActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		Log.d("Jalrevik-App", "ImageMediaPlayerActivity.onCreate");

		super.onCreate(savedInstanceState);

		// setting full screen profile
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Restores a slideshow that was playing in the previous state of the activity.
		if (isPreviousStatePlaying) {
			((ImageMediaPlayer) jalrevikMediaPlayer).resetSlideshowState(isPreviousStatePlaying);
		}

	}

	@Override
	protected void addNotification() {
		// isNotificationSet makes repeated calls add only one notification for each instance.
		if (!isNotificationSet) {
			NotificationUtils.addNotification(
					this,
					targetDevice.getFriendlyName(),
					ImageMediaPlayerActivity.class);
			isNotificationSet = true;
		}
	}

	@Override
	protected JalrevikMediaPlayer getJalrevikMediaPlayer() {
		// Built from the service manager, media item stream and image cache held by the base
		// class.
		return new ImageMediaPlayer(
				this,
				jalrevikServiceManager,
				mediaItemStream,
				imageCache);
	}

	@Override
	protected void onResume() {

		Log.d("Jalrevik-App", "ImageMediaPlayerActivity.onResume");

		super.onResume();

		// The null checks here and in onPause cover the case where no player has been created yet.
		if (jalrevikMediaPlayer != null) {

			((ImageMediaPlayer) jalrevikMediaPlayer).resumeSlideshow();

		}

	}

	@Override
	protected void onPause() {

		Log.d("Jalrevik-App", "ImageMediaPlayerActivity.onPause");

		super.onPause();

		if (jalrevikMediaPlayer != null) {

			((ImageMediaPlayer) jalrevikMediaPlayer).pauseSlideshow();

		}

	}

	@Override
	protected void onDestroy() {

		Log.d("Jalrevik-App", "ImageMediaPlayerActivity.onDestroy");

		super.onDestroy();

		// Runs after the base class teardown; a null rootLayout skips the unbinding.
		if (rootLayout != null) {

			unbindDrawables(rootLayout);

		}

		System.gc();

	}

	@Override
	protected MediaUIControls getMediaUIControls() {
		return new MediaUIControls(	this, true, this, jalrevikMediaPlayer, false, true, true);
	}

	@Override
    protected void onSaveInstanceState(final Bundle outState) {

        Log.d("Jalrevik-App", "ImageMediaPlayerActivity.onSaveInstanceState");

        super.onSaveInstanceState(outState);

        outState.putBoolean("isNewPlay", true);
        
    }

	/**
	 * Walks the tree depth first: it recycles each ImageView bitmap, detaches background callbacks
	 * so drawables no longer refer to their views, and recurses into children before removing
	 * them. Children are removed only after the loop, so the indices stay valid while the loop
	 * runs.
	 */
	private void unbindDrawables(final View view) {

		Log.d("Jalrevik-App", "ImageMediaPlayerActivity.unbindDrawables - unbinding drawables for view: " + view);

		if (view instanceof ImageView) {

			final Drawable drawable = ((ImageView) view).getDrawable();
			if (drawable instanceof BitmapDrawable) {

				final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				if (bitmap != null) {
					bitmap.recycle();
					Log.d("Jalrevik-App", "ImageMediaPlayerActivity.unbindDrawables - recycling bitmap: " + bitmap);
				}

			}

		}

		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}

		if (view instanceof ViewGroup) {

			for (int i = 0, count = ((ViewGroup) view).getChildCount(); i < count; i++) {

				final View childView = ((ViewGroup) view).getChildAt(i);

				unbindDrawables(childView);

			}

			// Some ViewGroup subclasses, such as AdapterView, reject removeAllViews with
			// UnsupportedOperationException; this is logged and the walk goes on.
			try {

				((ViewGroup) view).removeAllViews();

			} catch (final UnsupportedOperationException exception) {

				Log.d("Jalrevik-App", "ImageMediaPlayerActivity.unbindDrawables - unable to remove all child views for view: " + view);

			}

		}

	}

}

package com.jalrevik.android.app.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * Utility class to aid in re-profiling various resource within the
 * application into different configurations and densities in order to meet
 * various device size constraints. This provides useful functions to get the
 * configuration and display metrics of the device, map them to readable terms
 * and provide a particular profile that should be used by the application.
 */
public final class ProfileUtils {
	/** BEGIN: Constants */
	public enum ACTIVITY_ORIENTATION {
		PORTRAIT, LANDSCAPE, SQUARE, UNDEFINED, UNKNOWN
	}

	public enum SCREEN_LAYOUT_SIZE {
		SMALL, NORMAL, LARGE, X_LARGE, UNDEFINED, UNKNOWN
	}

	public enum SCREEN_LAYOUT_LONG {
		YES, NO, UNDEFINED, UNKNOWN
	}

	public enum SCREEN_DENSITY {
		LOW, MEDIUM, HIGH, UNKNOWN;
	}

	/** END: Constants */

	/**
	 * Prevents instantiation of ProfileUtils.
	 */
	private ProfileUtils() {
		super();
	}

	/**
	 * Maps the orientation of the current device configuration to a human
	 * readable term.
	 * 
	 * @param config
	 * @return orientation of the current device configuration
	 */
	public static ACTIVITY_ORIENTATION getActivityOrientation(final Configuration config) {
		ACTIVITY_ORIENTATION activityOrientation;

		switch (config.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			activityOrientation = ACTIVITY_ORIENTATION.LANDSCAPE;
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			activityOrientation = ACTIVITY_ORIENTATION.PORTRAIT;
			break;
		case Configuration.ORIENTATION_SQUARE:
			activityOrientation = ACTIVITY_ORIENTATION.SQUARE;
			break;
		case Configuration.ORIENTATION_UNDEFINED:
			activityOrientation = ACTIVITY_ORIENTATION.UNDEFINED;
			break;
		default:
			activityOrientation = ACTIVITY_ORIENTATION.UNKNOWN;
		}

		return activityOrientation;
	}

	/**
	 * Maps the screen layout size of the current device configuration to a
	 * human readable term.
	 * 
	 * @param config
	 * @return screen layout size of the current device configuration
	 */
	public static SCREEN_LAYOUT_SIZE getScreenLayoutSize(final Configuration config) {
		SCREEN_LAYOUT_SIZE screenLayoutSize;

		switch (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			screenLayoutSize = SCREEN_LAYOUT_SIZE.SMALL;
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			screenLayoutSize = SCREEN_LAYOUT_SIZE.NORMAL;
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			screenLayoutSize = SCREEN_LAYOUT_SIZE.LARGE;
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			screenLayoutSize = SCREEN_LAYOUT_SIZE.X_LARGE;
			break;
		case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
			screenLayoutSize = SCREEN_LAYOUT_SIZE.UNDEFINED;
			break;
		default:
			screenLayoutSize = SCREEN_LAYOUT_SIZE.UNKNOWN;
		}

		return screenLayoutSize;
	}

	/**
	 * Maps the screen layout "longness" of the current device configuration to
	 * a human readable term.
	 * 
	 * @param config
	 * @return screen layout "longness" of the current device configuration
	 */
	public static SCREEN_LAYOUT_LONG getScreenLayoutLong(final Configuration config) {
		SCREEN_LAYOUT_LONG screenLayoutLong;

		switch (config.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) {
		case Configuration.SCREENLAYOUT_LONG_YES:
			screenLayoutLong = SCREEN_LAYOUT_LONG.YES;
			break;
		case Configuration.SCREENLAYOUT_LONG_NO:
			screenLayoutLong = SCREEN_LAYOUT_LONG.NO;
			break;
		case Configuration.SCREENLAYOUT_LONG_UNDEFINED:
			screenLayoutLong = SCREEN_LAYOUT_LONG.UNDEFINED;
			break;
		default:
			screenLayoutLong = SCREEN_LAYOUT_LONG.UNKNOWN;
		}

		return screenLayoutLong;
	}

	/**
	 * Maps the screen density of the current display metrics to a human
	 * readable term.
	 * 
	 * @param metrics
	 * @return screen density of the current device display metrics
	 */
	public static SCREEN_DENSITY getScreenDensity(final DisplayMetrics metrics) {
		SCREEN_DENSITY screenDensity;

		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			screenDensity = SCREEN_DENSITY.LOW;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			screenDensity = SCREEN_DENSITY.MEDIUM;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			screenDensity = SCREEN_DENSITY.HIGH;
			break;
		default:
			screenDensity = SCREEN_DENSITY.UNKNOWN;
		}

		return screenDensity;
	}

	/**
	 * Determines whether the current resources should be reloaded under a
	 * portrait orientation.
	 * 
	 * @param activity
	 * @return value of whether the current resources should be reloaded under a
	 *         portrait orientation
	 */
	public static boolean isForcePortaitRequired(final Activity activity) {
		boolean isForcePortrait = true;
		final Configuration config = activity.getResources().getConfiguration();
		final ACTIVITY_ORIENTATION activityOrient = ProfileUtils.getActivityOrientation(config);
		SCREEN_DENSITY screenDensity;
		SCREEN_LAYOUT_SIZE screenLayoutSize;

		Log.d("Jalrevik-App", "ProfileUtils.isForcePortaitRequired - activityOrient: " + activityOrient);

		/*
		 * If NOT PORTRAIT then we may need to make some changes...
		 */
		if (activityOrient != ACTIVITY_ORIENTATION.PORTRAIT) {
			final DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			screenDensity = ProfileUtils.getScreenDensity(metrics);
			screenLayoutSize = ProfileUtils.getScreenLayoutSize(config);

			Log.d("Jalrevik-App", "ProfileUtils.isForcePortaitRequired - screenDensity: " + screenDensity
					+ ", screenLayoutSize: " + screenLayoutSize);

			/*
			 * Only LARGE or XLARGE screens may stay in landscape...
			 */
			if (screenLayoutSize == SCREEN_LAYOUT_SIZE.LARGE || screenLayoutSize == SCREEN_LAYOUT_SIZE.X_LARGE) {
				/*
				 * ...unless the screen is LARGE with a LOW density.
				 */
				if (screenLayoutSize == SCREEN_LAYOUT_SIZE.LARGE && screenDensity == SCREEN_DENSITY.LOW) {
					Log.i("Jalrevik-App",
							"ProfileUtils.isForcePortaitRequired - CHANGE REQUIRED - screen size LARGE but screen density LOW");
				} else {
					Log.i("Jalrevik-App",
							"ProfileUtils.isForcePortaitRequired - NO CHANGE - screen size LARGE/XLARGE and screen density MEDIUM/HIGH");
					isForcePortrait = false;
				}
			} else {
				Log.i("Jalrevik-App",
						"ProfileUtils.isForcePortaitRequired - CHANGE REQUIRED - screen size not LARGE/XLARGE");
			}
		} else {
			Log.i("Jalrevik-App", "ProfileUtils.isForcePortaitRequired - NO CHANGE - already portrait");
			isForcePortrait = false;
		}

		return isForcePortrait;
	}

	/**
	 * Returns a String representation of the current profile.
	 * 
	 * @param activity
	 * @return a String representation of the current profile
	 */
	public static String getProfileString(final Activity activity) {
		final StringBuffer buffy = new StringBuffer();
		final Configuration config = activity.getResources().getConfiguration();
		final ACTIVITY_ORIENTATION activityOrient = ProfileUtils.getActivityOrientation(config);
		final SCREEN_LAYOUT_SIZE screenLayoutSize = ProfileUtils.getScreenLayoutSize(config);
		final SCREEN_LAYOUT_LONG screenLayoutLong = ProfileUtils.getScreenLayoutLong(config);
		SCREEN_DENSITY screenDensity;
		final DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenDensity = ProfileUtils.getScreenDensity(metrics);

		buffy.append("[Activity orientation: " + activityOrient + ", ");
		buffy.append("Screen layout size: " + screenLayoutSize + ", ");
		buffy.append("Screen layout long: " + screenLayoutLong + ", ");
		buffy.append("Screen density: " + screenDensity + "]");

		return buffy.toString();
	}
}

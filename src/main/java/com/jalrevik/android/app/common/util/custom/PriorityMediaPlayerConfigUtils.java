/*
 * Reads two strings from the application's own manifest meta-data: the device property to match
 * media players on, and the comma-separated values to match. Each falls back to a caller-supplied
 * default when its key is absent. Both methods take the same steps and differ only in the key they
 * read.
 */
package com.jalrevik.android.app.common.util.custom;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.jalrevik.android.app.common.util.log.Log;

public final class PriorityMediaPlayerConfigUtils {

	private static final String MATCH_MEDIA_PLAYER_PROPERTY = "custom.priorityMediaPlayer.matchMediaPlayerProperty";
	private static final String MATCH_MEDIA_PLAYER_VALUE = "custom.priorityMediaPlayer.matchMediaPlayerValue";

	private PriorityMediaPlayerConfigUtils() {

	}

	public static String getMatchMediaPlayerProperty(final Context context, final String defaultValue) {
		String matchMediaPlayerProperty = null;

		try {
			// get the meta data
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// read the key we're after
			Bundle bundle = applicationInfo.metaData;
			// The bundle is null when the manifest declares no meta-data. getString gives null
			// when the key is missing or holds a non-string value, and both cases fall through to
			// defaultValue.
			if (bundle != null) {
				matchMediaPlayerProperty = bundle.getString(MATCH_MEDIA_PLAYER_PROPERTY);
			}

			// if is unset use the default
			if (matchMediaPlayerProperty == null) {
				matchMediaPlayerProperty = defaultValue;
			}
		}
		catch (Exception e) {
			// An exception thrown before the default is applied, such as the package lookup
			// failing, leaves the result null rather than defaultValue.
			Log.e("Jalrevik-Common", "PriorityMediaPlayerConfigUtils.getMatchMediaPlayerProperty - an error occurred trying to determine the meta data param: " + MATCH_MEDIA_PLAYER_PROPERTY, e);
		}

		Log.i("Jalrevik-Common", "PriorityMediaPlayerConfigUtils.getMatchMediaPlayerProperty - matchMediaPlayerProperty: " + matchMediaPlayerProperty);

		return matchMediaPlayerProperty;
	}

	public static String getMatchMediaPlayerValue(final Context context, final String defaultValue) {
		String matchMediaPlayerValue = null;

		try {
			// get the meta data
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// read the key we're after
			Bundle bundle = applicationInfo.metaData;
			if (bundle != null) {
				matchMediaPlayerValue = bundle.getString(MATCH_MEDIA_PLAYER_VALUE);
			}

			// if is unset use the default
			if (matchMediaPlayerValue == null) {
				matchMediaPlayerValue = defaultValue;
			}
		}
		catch (Exception e) {
			Log.e("Jalrevik-Common", "PriorityMediaPlayerConfigUtils.getMatchMediaPlayerValue - an error occurred trying to determine the meta data param: " + MATCH_MEDIA_PLAYER_VALUE, e);
		}

		Log.i("Jalrevik-Common", "PriorityMediaPlayerConfigUtils.getMatchMediaPlayerValue - matchMediaPlayerValue: " + matchMediaPlayerValue);

		return matchMediaPlayerValue;
	}
}

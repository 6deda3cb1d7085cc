package com.jalrevik.android.app.common.util.custom;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.jalrevik.android.app.common.util.log.Log;

/**
 * Reads the default source/player match settings from the application's manifest meta-data. Every
 * getter follows the same rules as getMatchConnID and differs only in the key it reads.
 */
public final class DefaultSourcePlayerConfigUtils {
	
	////////////////////////////////////////////////////////////////////////////
	
	private static final String MATCH_CONN_ID = "custom.defaultSourcePlayer.matchConnID";
	
	/**
	 * Property entries name which device attribute is compared. DefaultSourcePlayerUtils
	 * recognises only "friendlyName" and "manufacturer", ignoring case.
	 */
	private static final String MATCH_MEDIA_SOURCE_PROPERTY = "custom.defaultSourcePlayer.matchMediaSourceProperty";
	/**
	 * Value entries are turned into match lists by MatchingUtils.createMatchList in
	 * DefaultSourcePlayerUtils.
	 */
	private static final String MATCH_MEDIA_SOURCE_VALUE = "custom.defaultSourcePlayer.matchMediaSourceValue";
	
	private static final String MATCH_MEDIA_PLAYER_PROPERTY = "custom.defaultSourcePlayer.matchMediaPlayerProperty";
	private static final String MATCH_MEDIA_PLAYER_VALUE = "custom.defaultSourcePlayer.matchMediaPlayerValue";
	
	////////////////////////////////////////////////////////////////////////////
	
	private DefaultSourcePlayerConfigUtils() { /* do nothing */ }
	
	/**
	 * Note: This method is not cached (e.g. it will dynamically retrieve the config of connID to match against every time it is called).
	 * Make sure to minimise calls to this method in performance / timing critical situations.
	 */
	public static String getMatchConnID(Context context, String defaultValue) {
		
		String matchConnID = null;
		
		try {
			
			// GET_META_DATA is required; without it ApplicationInfo.metaData stays null and every
			// key reads as absent.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			// metaData is null when the manifest declares no meta-data for the application.
			if (bundle != null) {
				// Bundle.getString also yields null when the entry exists but is not a string, for
				// example an integer meta-data value, so such entries fall back to defaultValue.
				matchConnID = bundle.getString(MATCH_CONN_ID);
			}
			// Only null falls back; an entry declared as an empty string is returned as "" rather
			// than replaced.
			if (matchConnID == null) {
				matchConnID = defaultValue;
			}
			
		} catch (Exception e) {
			// If the lookup throws, defaultValue is never applied and null is returned, so callers
			// must handle null even when they pass a non-null default.
			Log.e("Jalrevik-Common", DefaultSourcePlayerConfigUtils.class.getSimpleName() + ".getMatchConnID - an error occurred trying to determine the meta data param: " + MATCH_CONN_ID, e);
		}
		
		Log.i("Jalrevik-Common", DefaultSourcePlayerConfigUtils.class.getSimpleName() + ".getMatchConnID - matchConnID: " + matchConnID);
		
		return matchConnID;
		
	}
	
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Note: This method is not cached (e.g. it will dynamically retrieve the config of mediaSourceProperty to match against every time it is called).
	 * Make sure to minimise calls to this method in performance / timing critical situations.
	 */
	public static String getMatchMediaSourceProperty(Context context, String defaultValue) {
		
		// Same lookup, fallback and null-on-failure rules as getMatchConnID, here for
		// MATCH_MEDIA_SOURCE_PROPERTY.
		String matchMediaSourceProperty = null;
		
		try {
			
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			if (bundle != null) {
				matchMediaSourceProperty = bundle.getString(MATCH_MEDIA_SOURCE_PROPERTY);
			}
			if (matchMediaSourceProperty == null) {
				matchMediaSourceProperty = defaultValue;
			}
			
		} catch (Exception e) {
			Log.e("Jalrevik-Common", DefaultSourcePlayerConfigUtils.class.getSimpleName() + ".getMatchMediaSourceProperty - an error occurred trying to determine the meta data param: " + MATCH_MEDIA_SOURCE_PROPERTY, e);
		}
		
		Log.i("Jalrevik-Common", DefaultSourcePlayerConfigUtils.class.getSimpleName() + ".getMatchMediaSourceProperty - matchMediaSourceProperty: " + matchMediaSourceProperty);
		
		return matchMediaSourceProperty;
		
	}
	
	/**
	 * Note: This method is not cached (e.g. it will dynamically retrieve the config of mediaSourceValues to match against every time it is called).
	 * Make sure to minimise calls to this method in performance / timing critical situations.
	 */
	public static String getMatchMediaSourceValue(Context context, String defaultValue) {
		
		String matchMediaSourceValue = null;
		
		try {
			
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			if (bundle != null) {
				matchMediaSourceValue = bundle.getString(MATCH_MEDIA_SOURCE_VALUE);
			}
			if (matchMediaSourceValue == null) {
				matchMediaSourceValue = defaultValue;
			}
			
		} catch (Exception e) {
			Log.e("Jalrevik-Common", DefaultSourcePlayerConfigUtils.class.getSimpleName() + ".getMatchMediaSourceValue - an error occurred trying to determine the meta data param: " + MATCH_MEDIA_SOURCE_VALUE, e);
		}
		
		Log.i("Jalrevik-Common", DefaultSourcePlayerConfigUtils.class.getSimpleName() + ".getMatchMediaSourceValue - matchMediaSourceValue: " + matchMediaSourceValue);
		
		return matchMediaSourceValue;
		
	}
	
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Note: This method is not cached (e.g. it will dynamically retrieve the config of mediaPlayerProperty to match against every time it is called).
	 * Make sure to minimise calls to this method in performance / timing critical situations.
	 */
	public static String getMatchMediaPlayerProperty(Context context, String defaultValue) {
		
		String matchMediaPlayerProperty = null;
		
		try {
			
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			if (bundle != null) {
				matchMediaPlayerProperty = bundle.getString(MATCH_MEDIA_PLAYER_PROPERTY);
			}
			if (matchMediaPlayerProperty == null) {
				matchMediaPlayerProperty = defaultValue;
			}
			
		} catch (Exception e) {
			Log.e("Jalrevik-Common", DefaultSourcePlayerConfigUtils.class.getSimpleName() + ".getMatchMediaPlayerProperty - an error occurred trying to determine the meta data param: " + MATCH_MEDIA_PLAYER_PROPERTY, e);
		}
		
		Log.i("Jalrevik-Common", DefaultSourcePlayerConfigUtils.class.getSimpleName() + ".getMatchMediaPlayerProperty - matchMediaPlayerProperty: " + matchMediaPlayerProperty);
		
		return matchMediaPlayerProperty;
		
	}
	
	/**
	 * Note: This method is not cached (e.g. it will dynamically retrieve the config of mediaPlayerValues to match against every time it is called).
	 * Make sure to minimise calls to this method in performance / timing critical situations.
	 */
	public static String getMatchMediaPlayerValue(Context context, String defaultValue) {
		
		String matchMediaPlayerValue = null;
		
		try {
			
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			if (bundle != null) {
				matchMediaPlayerValue = bundle.getString(MATCH_MEDIA_PLAYER_VALUE);
			}
			if (matchMediaPlayerValue == null) {
				matchMediaPlayerValue = defaultValue;
			}
			
		} catch (Exception e) {
			Log.e("Jalrevik-Common", DefaultSourcePlayerConfigUtils.class.getSimpleName() + ".getMatchMediaPlayerValue - an error occurred trying to determine the meta data param: " + MATCH_MEDIA_PLAYER_VALUE, e);
		}
		
		Log.i("Jalrevik-Common", DefaultSourcePlayerConfigUtils.class.getSimpleName() + ".getMatchMediaPlayerValue - matchMediaPlayerValue: " + matchMediaPlayerValue);
		
		return matchMediaPlayerValue;
		
	}
	
	////////////////////////////////////////////////////////////////////////////
	
}

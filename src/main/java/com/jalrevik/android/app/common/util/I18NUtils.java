/*
 * Lazily loaded, process-wide lookup of localized URLs from the asset file i18n.properties.
 * getInstance builds the single instance once, from the Context of its first call. getAssetUrl
 * then resolves an enum constant's name against the language of the current default locale,
 * falling back to the unsuffixed key.
 */
package com.jalrevik.android.app.common.util;

import android.content.Context;

import com.jalrevik.android.app.common.util.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

public final class I18NUtils {

	public static enum I18N_ASSET {
		about_page_url,
		selector_local_sources_info_url,
		selector_local_players_info_url,
		selector_remote_sources_pre_login_info_url,
		selector_remote_sources_post_login_info_url,
		selector_channel_sources_pre_login_info_url,
		selector_channel_sources_post_login_info_url,
		play_on_unlisted_dlna_device_ins_url,
		terms_and_conditions_url,
		privacy_policy_url;
	}
	
	/**
	 * Volatile so that the double-checked locking in getInstance never publishes a partly
	 * constructed instance to another thread.
	 */
	private static volatile I18NUtils inst;
	
	private final Properties assetMap;
	/**
	 * Captured at construction and only logged. getAssetUrl reads the locale anew on each call.
	 */
	private final String lang;
	
	private I18NUtils(final Context context) {
		this.assetMap = new Properties();
		
		InputStream inStream = null;
		try {
			inStream = context.getAssets().open("i18n.properties");
			this.assetMap.load(inStream);
		} catch (final IOException ioe) {
			// A missing or unreadable file becomes an unchecked exception, which surfaces from the
			// getInstance call.
			throw new IllegalStateException(
				"An error occurred reading the i18n.properties file to generate the asset map", ioe);
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (final IOException ioe) {
					// Ignore
				}
			}
		}
		
		this.lang = Locale.getDefault().getLanguage();
		Log.i("Jalrevik-Common",
			"I18NUtils.constructor - default lang: " + this.lang + " ("
				+ Locale.getDefault().toString() + ")");
	}
	
	/**
	 * With language "de", about_page_url first looks up "about_page_url.de", then
	 * "about_page_url". The result is null when neither key exists.
	 */
	public String getAssetUrl(final I18N_ASSET i18nAsset) {
		// Language-specific entry, falling back to the default entry
		final String key = i18nAsset.name() + "." + Locale.getDefault().getLanguage();
		final String url = this.assetMap.getProperty(key,
			this.assetMap.getProperty(i18nAsset.name()));
		return url;
	}
	
	/**
	 * Later calls ignore their context argument once the instance exists.
	 */
	public static I18NUtils getInstance(final Context context) {
		
		if (inst == null) {
			synchronized (I18NUtils.class) {
				if (inst == null) {
					inst = new I18NUtils(context);
				}
			}
		}
		
		return inst;
	}
	
}

package com.jalrevik.android.app.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalrevik.android.app.common.util.legacy.PreV150PreferencesUtils;
import com.jalrevik.android.app.common.util.log.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates access to shared preferences.
 *
 */
public final class PreferencesUtils
{
	/**
	 * Key for whether logs are to be sent.
	 */
	public static final String SEND_LOGS_KEY = "sendLogs";
	
	/**
	 * Whether Jalrevik is to roam data if mobile roaming is enabled.
	 */
	public static final String IS_JALREVIK_ROAMING_PERMITTED_KEY = "isJalrevikRoamingPermitted";
	
	/**
	 * Whether Jalrevik is to access data via the mobile network if enabled.
	 */
	public static final String IS_JALREVIK_USE_MOBILE_NETWORK_PERMITTED_KEY = "isJalrevikUseMobileNetworkPermitted";
	
	/**
	 * Whether movies should be opened in an external movie player or the internal one.
	 */
	public static final String IS_USE_EXTERNAL_MOVIE_PLAYER_KEY = "isUseExternalMoviePlayer";
	
	/**
	 * Key for whether music is shared.
	 */
	private static final String IS_SHARING_MUSIC_PERMITTED_KEY = "isSharingMusicPermitted";
	
	/**
	 * Key for whether photos are shared.
	 */
	private static final String IS_SHARING_PHOTOS_PERMITTED_KEY = "isSharingPhotosPermitted";
	
	/**
	 * Key for whether videos are shared.
	 */
	private static final String IS_SHARING_VIDEOS_PERMITTED_KEY = "isSharingVideosPermitted";
	
	/**
	 * Key for whether the terms and conditions have been accepted.
	 */
	private static final String IS_TERMS_AND_CONDITIONS_ACCEPTED = "isTermsAndConditionsAccepted";
	
	/**
	 * Key for whether credentials have been validated.
	 */
	private static final String IS_CREDENTIALS_VALIDATED_KEY = "isCredentialsValidated";
	
	/**
	 * Key for the username.
	 */
	private static final String USER_NAME_KEY = "userName";
	
	/**
	 * Key for the first name.
	 */
	private static final String FIRST_NAME_KEY = "firstName";
	
	/**
	 * Key for the last name.
	 */
	private static final String LAST_NAME_KEY = "lastName";
	
	/**
	 * Key for the password.
	 */
	private static final String PASSWORD_KEY = "password";
	
	/**
	 * Key for the email address.
	 */
	private static final String EMAIL_ADDRESS_KEY = "emailAddress";
	
	/**
	 * Key for a third-party unique identifier.
	 */
	private static final String DOMAIN_ID_KEY = "domainId";
	
	/**
	 * Key for place name.
	 */
	private static final String PLACE_NAME_KEY = "placeName";
	
	/**
	 * Key for whether the app has been shut down.
	 */
	private static final String IS_APP_SHUTDOWN_KEY = "isAppShutdown";
	
	/**
	 * Key for whether pre-v1.50 prefs have been converted.
	 */
	private static final String IS_PRE_V150_CONVERSION_DONE = "isPreV150ConversionDone";
	
	/**
	 * Private constructor.
	 */
	private PreferencesUtils()
	{
	}
	
	/**
	 * Get the preference indicating whether Jalrevik is allowed to access data via the mobile network.
	 * 
	 * @param context
	 *            the invoking context.
	 * @return <code>true</code> if Jalrevik is allowed to access data via the mobile network.
	 */
	public static boolean isJalrevikUseMobileNetworkPermitted(final Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(IS_JALREVIK_USE_MOBILE_NETWORK_PERMITTED_KEY, /* defaultValue= */false);
	}
	
	/**
	 * Applies the preference indicating whether Jalrevik is allowed to access data via the mobile network.
	 * 
	 * @param context
	 *            the invoking context.
	 * @param isJalrevikUseMobileNetworkPermitted
	 *            the flag to apply.
	 */
	public static void setJalrevikUseMobileNetworkPermitted(final Context context, boolean isJalrevikUseMobileNetworkPermitted)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(IS_JALREVIK_USE_MOBILE_NETWORK_PERMITTED_KEY, isJalrevikUseMobileNetworkPermitted);
		edit.commit();
	}
	
	/**
	 * Get the preference indicating whether Jalrevik is allowed to roam data if mobile roaming is enabled.
	 * 
	 * @param context
	 *            the invoking context.
	 * @return <code>true</code> if Jalrevik is allowed to roam.
	 */
	public static boolean isJalrevikRoamingPermitted(final Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(IS_JALREVIK_ROAMING_PERMITTED_KEY, /* defaultValue= */false);
	}
	
	/**
	 * Applies the preference indicating whether Jalrevik is allowed to roam data if mobile roaming is enabled.
	 * 
	 * @param context
	 *            the invoking context.
	 * @param isJalrevikRoamingPermitted
	 *            the flag to apply.
	 */
	public static void setJalrevikRoamingPermitted(final Context context, boolean isJalrevikRoamingPermitted)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(IS_JALREVIK_ROAMING_PERMITTED_KEY, isJalrevikRoamingPermitted);
		edit.commit();
	}
	
	/**
	 * Get the preference indicating whether movies should be opened in an external movie player.
	 * 
	 * @param context
	 *            the invoking context.
	 * @return <code>true</code> if an external movie player is to be used.
	 */
	public static boolean isUseExternalMoviePlayer(final Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(IS_USE_EXTERNAL_MOVIE_PLAYER_KEY, /* defaultValue= */true);
	}
	
	/**
	 * Applies the flag indicating whether movies should be opened in an external movie player.
	 * 
	 * @param context
	 *            the invoking context.
	 * @param isUseExternalMoviePlayer
	 *            the flag to apply.
	 */
	public static void setUseExternalMoviePlayer(final Context context, boolean isUseExternalMoviePlayer)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(IS_USE_EXTERNAL_MOVIE_PLAYER_KEY, isUseExternalMoviePlayer);
		edit.commit();
	}
	
	/**
	 * Get the flag indicating whether music is being shared.
	 * 
	 * @param context
	 *            the invoking context.
	 * @return <code>true</code> if music is being shared.
	 */
	public static boolean isSharingMusicPermitted(final Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(IS_SHARING_MUSIC_PERMITTED_KEY, /* defaultValue= */true);
	}
	
	/**
	 * Applies the flag indicating whether music is being shared.
	 * 
	 * @param context
	 *            the invoking context.
	 * @param isSharingMusicPermitted
	 *            the flag indicating whether music is being shared.
	 */
	public static void setSharingMusicPermitted(final Context context, boolean isSharingMusicPermitted)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(IS_SHARING_MUSIC_PERMITTED_KEY, isSharingMusicPermitted);
		edit.commit();
	}
	
	/**
	 * Get the flag indicating whether photos are being shared.
	 * 
	 * @param context
	 *            the invoking context.
	 * @return <code>true</code> if photos are being shared.
	 */
	public static boolean isSharingPhotosPermitted(final Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(IS_SHARING_PHOTOS_PERMITTED_KEY, /* defaultValue= */true);
	}
	
	/**
	 * Applies the flag indicating whether photos are being shared.
	 * 
	 * @param context
	 *            the invoking context.
	 * @param isSharingPhotosPermitted
	 *            the flag indicating whether photos are being shared.
	 */
	public static void setSharingPhotosPermitted(final Context context, boolean isSharingPhotosPermitted)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(IS_SHARING_PHOTOS_PERMITTED_KEY, isSharingPhotosPermitted);
		edit.commit();
	}
	
	/**
	 * Get the flag indicating whether videos are being shared.
	 * 
	 * @param context
	 *            the invoking context.
	 * @return <code>true</code> if videos are being shared.
	 */
	public static boolean isSharingVideosPermitted(final Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(IS_SHARING_VIDEOS_PERMITTED_KEY, /* defaultValue= */true);
	}
	
	/**
	 * Applies the flag indicating whether videos are being shared.
	 * 
	 * @param context
	 *            the invoking context.
	 * @param isSharingVideosPermitted
	 *            the flag indicating whether videos are being shared.
	 */
	public static void setSharingVideosPermitted(final Context context, boolean isSharingVideosPermitted)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(IS_SHARING_VIDEOS_PERMITTED_KEY, isSharingVideosPermitted);
		edit.commit();
	}
	
	/**
	 * Get the flag indicating whether the terms and conditions have been accepted.
	 * 
	 * @param context
	 *            the invoking context.
	 * @return <code>true</code> if the terms and conditions have been accepted.
	 */
	public static boolean isTermsAndConditionsAccepted(final Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(IS_TERMS_AND_CONDITIONS_ACCEPTED, /* defaultValue= */false);
	}
	
	/**
	 * Applies the flag indicating whether the terms and conditions have been accepted.
	 * 
	 * @param context
	 *            the invoking context.
	 * @param isTermsAndConditionsAccepted
	 *            the flag indicating whether the terms and conditions have been accepted.
	 */
	public static void setTermsAndConditionsAccepted(final Context context, boolean isTermsAndConditionsAccepted)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(IS_TERMS_AND_CONDITIONS_ACCEPTED, isTermsAndConditionsAccepted);
		edit.commit();
	}
	
	/**
	 * Get the preference indicating whether credentials have been validated.
	 * 
	 * @param context
	 *            the invoking context.
	 * @return <code>true</code> if credentials are valid.
	 */
	public static boolean isCredentialsValidated(final Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(IS_CREDENTIALS_VALIDATED_KEY, /* defaultValue= */false);
	}
	
	/**
	 * Applies the preference indicating whether credentials have been validated.
	 * 
	 * @param context
	 *            the invoking context.
	 * @param isCredentialsValidated
	 *            the flag to apply.
	 */
	public static void setCredentialsValidated(final Context context, boolean isCredentialsValidated)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(IS_CREDENTIALS_VALIDATED_KEY, isCredentialsValidated);
		edit.commit();
	}
	
	/**
	 * Get the user name.
	 * 
	 * @param context
	 *            the invoking context.
	 * @return the user name or <code>null</code> if not set.
	 */
	public static String getUserName(final Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(USER_NAME_KEY, null);
	}
	
	/**
	 * Applies the user name.
	 * 
	 * @param context
	 *            the invoking context.
	 * @param userName
	 *            the user name.
	 */
	public static void setUserName(final Context context, final String userName)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(USER_NAME_KEY, userName);
		edit.commit();
	}
	
	/**
	 * Get the user's first name.
	 * 
	 * @param context
	 *            the invoking context.
	 * @return the user's first name or <code>null</code> if not set.
	 */
	public static String getFirstName(final Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(FIRST_NAME_KEY, null);
	}
	
	/**
	 * Applies the user's first name.
	 * 
	 * @param context
	 *            the invoking context.
	 * @param firstName
	 *            the user's first name.
	 */
	public static void setFirstName(final Context context, final String firstName)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(FIRST_NAME_KEY, firstName);
		edit.commit();
	}
	
	/**
	 * Get the user's last name.
	 * 
	 * @param context
	 *            the invoking context.
	 * @return the user's last name or <code>null</code> if not set.
	 */
	public static String getLastName(final Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(LAST_NAME_KEY, null);
	}
	
	/**
	 * Applies the user's last name.
	 * 
	 * @param context
	 *            the invoking context.
	 * @param lastName
	 *            the user's last name.
	 */
	public static void setLastName(final Context context, final String lastName)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(LAST_NAME_KEY, lastName);
		edit.commit();
	}
	
	/**
	 * Get the user's password.
	 * 
	 * @param context
	 *            the invoking context.
	 * @return the user's password or <code>null</code> if not set.
	 */
	public static String getPassword(final Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(PASSWORD_KEY, null);
	}
	
	/**
	 * Applies the user's password.
	 * 
	 * @param context
	 *            the invoking context.
	 * @param password
	 *            the user's password.
	 */
	public static void setPassword(final Context context, final String password)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(PASSWORD_KEY, password);
		edit.commit();
	}
	
	/**
	 * Get the user's email address.
	 * 
	 * @param context
	 *            the invoking context.
	 * @return the user's email address or <code>null</code> if not set.
	 */
	public static String getEmailAddress(final Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(EMAIL_ADDRESS_KEY, null);
	}
	
	/**
	 * Applies the user's email address.
	 * 
	 * @param context
	 *            the invoking context.
	 * @param emailAddress
	 *            the user's email address.
	 */
	public static void setEmailAddress(final Context context, final String emailAddress)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(EMAIL_ADDRESS_KEY, emailAddress);
		edit.commit();
	}
	
	/**
	 * Get the user's place name.
	 * 
	 * @param context
	 *            the invoking context.
	 * @return the user's place name or <code>null</code> if not set.
	 */
	public static String getPlaceName(final Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(PLACE_NAME_KEY, null);
	}
	
	/**
	 * Applies the user's place name.
	 * 
	 * @param context
	 *            the invoking context.
	 * @param placeName
	 *            the user's place name.
	 */
	public static void setPlaceName(final Context context, final String placeName)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(PLACE_NAME_KEY, placeName);
		edit.commit();
	}
	
	/**
	 * Get a third-party unique identifier.
	 * 
	 * @param context
	 *            the invoking context.
	 * @return the unique identifier or <code>null</code> if not set.
	 */
	public static String getDomainId(final Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(DOMAIN_ID_KEY, null);
	}
	
	/**
	 * Applies a third-party unique identifier.
	 * 
	 * @param context
	 *            the invoking context.
	 * @param domainId
	 *            the unique identifier.
	 */
	public static void setDomainId(final Context context, final String domainId)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(DOMAIN_ID_KEY, domainId);
		edit.commit();
	}
	
	/**
	 * Checks whether the app has been shutdown.
	 * 
	 * @param context
	 *            the invoking context.
	 * @return <code>true</code> if the app has been shutdown, <code>false</code> otherwise.
	 */
	public static boolean isAppShutdown(final Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(IS_APP_SHUTDOWN_KEY, /* defaultValue= */false);
	}
	
	/**
	 * Sets the app to have been shutdown if applicable.
	 * 
	 * @param context
	 *            the invoking context.
	 * @param isAppShutdown
	 *            <code>true</code> if the app has been shutdown, <code>false</code> otherwise.
	 */
	public static void setAppShutdown(final Context context, boolean isAppShutdown)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(IS_APP_SHUTDOWN_KEY, isAppShutdown);
		edit.commit();
		Log.d("Jalrevik-Common", "PreferencesUtils.setAppShutdown - isAppShutdown: " + isAppShutdown);
	}
	
	/**
	 * Checks whether pre-v1.50 prefs conversion has been done.
	 * 
	 * @param context
	 *            the invoking context.
	 * @return <code>true</code> if the conversion done indicator is set, <code>false</code> otherwise.
	 */
	public static boolean isPreV150ConversionDone(final Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(IS_PRE_V150_CONVERSION_DONE, /* defaultValue= */false);
	}
	
	/**
	 * Sets the pre-v1.50 prefs conversion done indicator if applicable.
	 * 
	 * @param context
	 *            the invoking context.
	 * @param isPreV150ConversionDone
	 *            <code>true</code> if the conversion is done, <code>false</code> otherwise.
	 */
	public static void setPreV150ConversionDone(final Context context, boolean isPreV150ConversionDone)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(IS_PRE_V150_CONVERSION_DONE, isPreV150ConversionDone);
		edit.commit();
	}
	
	/**
	 * Converts pre-v1.50 prefs into the current prefs.
	 * 
	 * @param context
	 *            the invoking context.
	 */
	public static void convertPreV150Prefs(final Context context)
	{
		try
		{
			// Dump all the prefs into the logs for later diagnosis
			Log.d("Jalrevik-Common", "PreferencesUtils.convertPreV150Prefs - before process, all prefs: " + getLoggablePrefs(context));
			
			final boolean isEndUserAgreementAccepted = PreV150PreferencesUtils.isEndUserAgreementAccepted(context);
			if (isEndUserAgreementAccepted)
			{
				Log.i("Jalrevik-Common", "PreferencesUtils.convertPreV150Prefs - converting prefs...");
				
				// Is end users agreement accepted?
				Log.i("Jalrevik-Common", "PreferencesUtils.convertPreV150Prefs - converting isEndUserAgreementAccepted [" + isEndUserAgreementAccepted + "] -> isTermsAndConditionsAccepted [" + isEndUserAgreementAccepted + "]");
				PreferencesUtils.setTermsAndConditionsAccepted(context, isEndUserAgreementAccepted);
				
				// Is stop Jalrevik roaming?
				boolean isStopJalrevikRoaming = PreV150PreferencesUtils.isStopJalrevikRoaming(context);
				Log.i("Jalrevik-Common", "PreferencesUtils.convertPreV150Prefs - converting isStopJalrevikRoaming [" + isStopJalrevikRoaming + "] -> isJalrevikRoamingPermitted [" + !isStopJalrevikRoaming + "]");
				PreferencesUtils.setJalrevikRoamingPermitted(context, !isStopJalrevikRoaming);
				
				// Is mobile network enabled?
				final boolean isMobileNetworkEnabled = PreV150PreferencesUtils.isMobileNetworkEnabled(context);
				Log.i("Jalrevik-Common", "PreferencesUtils.convertPreV150Prefs - converting isMobileNetworkEnabled [" + isMobileNetworkEnabled + "] -> isJalrevikUseMobileNetworkPermitted [" + isMobileNetworkEnabled + "]");
				setJalrevikUseMobileNetworkPermitted(context, isMobileNetworkEnabled);
				
				// Is music shared?
				final boolean isSharingMusicPermitted = PreV150PreferencesUtils.isSharingMusicPermitted(context);
				Log.i("Jalrevik-Common", "PreferencesUtils.convertPreV150Prefs - converting isSharingMusicPermitted [" + isSharingMusicPermitted + "] -> isSharingMusicPermitted [" + isSharingMusicPermitted + "]");
				PreferencesUtils.setSharingMusicPermitted(context, isSharingMusicPermitted);
				
				// Are photos shared?
				final boolean isSharingPhotosPermitted = PreV150PreferencesUtils.isSharingPhotosPermitted(context);
				Log.i("Jalrevik-Common", "PreferencesUtils.convertPreV150Prefs - converting isSharingPhotosPermitted [" + isSharingPhotosPermitted + "] -> isSharingPhotosPermitted [" + isSharingPhotosPermitted + "]");
				PreferencesUtils.setSharingPhotosPermitted(context, isSharingPhotosPermitted);
				
				// Are videos shared?
				final boolean isSharingVideosPermitted = PreV150PreferencesUtils.isSharingVideosPermitted(context);
				Log.i("Jalrevik-Common", "PreferencesUtils.convertPreV150Prefs - converting isSharingVideosPermitted [" + isSharingVideosPermitted + "] -> isSharingVideosPermitted [" + isSharingVideosPermitted + "]");
				PreferencesUtils.setSharingVideosPermitted(context, isSharingVideosPermitted);
				
				Log.i("Jalrevik-Common", "PreferencesUtils.convertPreV150Prefs - removing redundant items...");
				
				// The pre-v1.50 prefs are redundant once converted
				PreV150PreferencesUtils.removeRedundantItems(context);
			}
			else
			{
				Log.i("Jalrevik-Common", "PreferencesUtils.convertPreV150Prefs - no prefs to convert");
			}
		}
		catch (Exception e)
		{
			Log.w("Jalrevik-Common", "PreferencesUtils.convertPreV150Prefs - an error occurred trying to convert the pre v1.50 prefs", e);
		}
		finally
		{
			// Only attempt this conversion once, even if it failed
			setPreV150ConversionDone(context, true);
			
			// Dump all the prefs into the logs for later diagnosis
			Log.d("Jalrevik-Common", "PreferencesUtils.convertPreV150Prefs - after process, all prefs: " + getLoggablePrefs(context));
		}
	}
	
	/**
	 * Get all default prefs for logging, without the stored password.
	 * 
	 * @param context
	 *            the invoking context.
	 * @return a copy of all prefs, minus the password.
	 */
	private static Map<String, ?> getLoggablePrefs(final Context context)
	{
		Map<String, Object> prefs = new HashMap<String, Object>(PreferenceManager.getDefaultSharedPreferences(context).getAll());
		prefs.remove(PASSWORD_KEY);
		return prefs;
	}
}

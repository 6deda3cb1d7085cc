package com.jalrevik.android.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class that provides static functions to get/set User's preferences.
 */
public final class PreferencesUtils {
	/** BEGIN: Constants */
	private static final String SOURCE_PLAYER_PAIRS_MAP_FILE = "sourcePlayerPairsMap.ser";

	public static final String IS_STOP_JALREVIK_ROAMING_KEY = "isStopJalrevikRoaming";
	public static final String IS_MOBILE_NETWORK_ENABLED = "isMobileNetworkEnabled";
	public static final String USER_NAME_KEY = "userName";
	public static final String FIRST_NAME_KEY = "firstName";
	public static final String LAST_NAME_KEY = "lastName";
	public static final String PASSWORD_KEY = "password";
	public static final String EMAIL_ADDRESS_KEY = "emailAddress";
	public static final String IS_CREDENTIALS_VALIDATED_KEY = "isCredentialsValidated";
	public static final String IS_END_USER_AGREEMENT_ACCEPTED_KEY = "isEndUserAgreementAccepted";
	public static final String IS_SEARCH_RESULTS_LIMITED_KEY = "isSearchResultsLimited";
	public static final String IS_SHOW_REMOTE_PLAYER_VOLUME_KEY = "isShowRemotePlayerVolume";
	public static final String SOURCE_PLAYER_PAIRS = "sourcePlayerPairs";

	private static Map<String, SourcePlayerPair> sourcePlayerPairMap;
	/** END: Constants */

	/**
	 * Prevents instantiation of PreferencesUtils.
	 */
	private PreferencesUtils() {
		super();
	}

	/**
	 * Returns the User's preference for whether to stop Jalrevik application data
	 * roaming.
	 * 
	 * @param context
	 * @return value of the User's preference to stop Jalrevik application data
	 *         roaming
	 */
	public static boolean isStopJalrevikRoaming(final Context context) {
		boolean isStopJalrevikRoaming;

		final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		isStopJalrevikRoaming = appPrefs.getBoolean(PreferencesUtils.IS_STOP_JALREVIK_ROAMING_KEY, true);

		return isStopJalrevikRoaming;
	}

	/**
	 * Sets the User's preference for whether to stop Jalrevik application data
	 * roaming.
	 * 
	 * @param context
	 * @param isStopJalrevikRoaming
	 */
	public static void setStopJalrevikRoaming(final Context context, final boolean isStopJalrevikRoaming) {
		final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor;

		prefsEditor = appPrefs.edit();
		prefsEditor.putBoolean(PreferencesUtils.IS_STOP_JALREVIK_ROAMING_KEY, isStopJalrevikRoaming);
		prefsEditor.commit();
	}

	/**
	 * Returns the User's preference for whether to enable the mobile network.
	 * 
	 * @param context
	 * @return value of the User's preference to enable the mobile network
	 */
	public static boolean isMobileNetworkEnabled(final Context context) {
		boolean isMobileNetworkEnabled;

		final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		isMobileNetworkEnabled = appPrefs.getBoolean(PreferencesUtils.IS_MOBILE_NETWORK_ENABLED, false);

		return isMobileNetworkEnabled;
	}

	/**
	 * Sets the User's preference for whether to enable the mobile network.
	 * 
	 * @param context
	 * @param isMobileNetworkEnabled
	 */
	public static void setMobileNetworkEnabled(final Context context, final boolean isMobileNetworkEnabled) {
		final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor;

		prefsEditor = appPrefs.edit();
		prefsEditor.putBoolean(PreferencesUtils.IS_MOBILE_NETWORK_ENABLED, isMobileNetworkEnabled);
		prefsEditor.commit();
	}

	/**
	 * Returns the User's preference for username.
	 * 
	 * @param context
	 * @return value of the User's preference for username
	 */
	public static String getUserName(final Context context) {
		String userName;

		final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		userName = appPrefs.getString(PreferencesUtils.USER_NAME_KEY, null);

		return userName;
	}

	/**
	 * Sets the User's preference for username.
	 * 
	 * @param context
	 * @param userName
	 */
	public static void setUserName(final Context context, final String userName) {
		final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor;

		prefsEditor = appPrefs.edit();
		prefsEditor.putString(PreferencesUtils.USER_NAME_KEY, userName);
		prefsEditor.commit();
	}

	/**
	 * Returns the User's preference for first name.
	 * 
	 * @param context
	 * @return value of the User's preference for first name
	 */
	public static String getFirstName(final Context context) {
		String firstName;

		final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		firstName = appPrefs.getString(PreferencesUtils.FIRST_NAME_KEY, null);

		return firstName;
	}

	/**
	 * Sets the User's preference for first name.
	 * 
	 * @param context
	 * @param firstName
	 */
	public static void setFirstName(final Context context, final String firstName) {
		final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor;

		prefsEditor = appPrefs.edit();
		prefsEditor.putString(PreferencesUtils.FIRST_NAME_KEY, firstName);
		prefsEditor.commit();
	}

	/**
	 * Returns the User's preference for last name.
	 * 
	 * @param context
	 * @return value of the User's preference for last name
	 */
	public static String getLastName(final Context context) {
		String lastName;

		final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		lastName = appPrefs.getString(PreferencesUtils.LAST_NAME_KEY, null);

		return lastName;
	}

	/**
	 * Sets the User's preference for last name.
	 * 
	 * @param context
	 * @param lastName
	 */
	public static void setLastName(final Context context, final String lastName) {
		final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor;

		prefsEditor = appPrefs.edit();
		prefsEditor.putString(PreferencesUtils.LAST_NAME_KEY, lastName);
		prefsEditor.commit();
	}

	/**
	 * Returns the User's preference for password.
	 * 
	 * @param context
	 * @return value of the User's preference for password
	 */
	public static String getPassword(final Context context) {
		String password;

		final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		password = appPrefs.getString(PreferencesUtils.PASSWORD_KEY, null);

		return password;
	}

	/**
	 * Sets the User's preference for password.
	 * 
	 * @param context
	 * @param password
	 */
	public static void setPassword(final Context context, final String password) {
		final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor;

		prefsEditor = appPrefs.edit();
		prefsEditor.putString(PreferencesUtils.PASSWORD_KEY, password);
		prefsEditor.commit();
	}

	/**
	 * Returns the User's preference for email address.
	 * 
	 * @param context
	 * @return value of the User's preference for email address
	 */
	public static String getEmailAddress(final Context context) {
		String emailAddress;

		final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		emailAddress = appPrefs.getString(PreferencesUtils.EMAIL_ADDRESS_KEY, null);

		return emailAddress;
	}

	/**
	 * Sets the User's preference for email address.
	 * 
	 * @param context
	 * @param emailAddress
	 */
	public static void setEmailAddress(final Context context, final String emailAddress) {
		final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor;

		prefsEditor = appPrefs.edit();
		prefsEditor.putString(PreferencesUtils.EMAIL_ADDRESS_KEY, emailAddress);
		prefsEditor.commit();
	}

	/**
	 * Returns the User's preference for whether the credentials (username and
	 * password) are validated. If NO is returned this implies the credentials
	 * are simply "known" to the device. If YES is returned then the the
	 * credentials have been validated against the remote services.
	 * 
	 * @param context
	 * @return value of the User's preference for whether the credentials are
	 *         validated
	 */
	public static boolean isCredentialsValidated(final Context context) {
		boolean isCredentialsValidated;

		final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		isCredentialsValidated = appPrefs.getBoolean(PreferencesUtils.IS_CREDENTIALS_VALIDATED_KEY, false);

		return isCredentialsValidated;
	}

	/**
	 * Sets the User's preference for whether the credentials (username and
	 * password) are validated. Passing a value of false implies the credentials
	 * are simply "known" to the device. Passing a value of true implies the
	 * credentials have been validated against the remote services.
	 * 
	 * @param context
	 * @param isCredentialsValidated
	 */
	public static void setCredentialsValidated(final Context context, final boolean isCredentialsValidated) {
		final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor;

		prefsEditor = appPrefs.edit();
		prefsEditor.putBoolean(PreferencesUtils.IS_CREDENTIALS_VALIDATED_KEY, isCredentialsValidated);
		prefsEditor.commit();
	}

	/**
	 * Returns the User's preference for whether the end user agreement has been
	 * accepted.
	 * 
	 * @param context
	 * @return value of the User's preference for whether the end user agreement
	 *         has been accepted
	 */
	public static boolean isEndUserAgreementAccepted(final Context context) {
		boolean isEndUserAgreementAccepted;

		final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		isEndUserAgreementAccepted = appPrefs.getBoolean(PreferencesUtils.IS_END_USER_AGREEMENT_ACCEPTED_KEY, false);

		return isEndUserAgreementAccepted;
	}

	/**
	 * Sets the User's preference for whether the end user agreement has been
	 * accepted.
	 * 
	 * @param context
	 * @param isEndUserAgreementAccepted
	 */
	public static void setEndUserAgreementAccepted(final Context context, final boolean isEndUserAgreementAccepted) {
		final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor;

		prefsEditor = appPrefs.edit();
		prefsEditor.putBoolean(PreferencesUtils.IS_END_USER_AGREEMENT_ACCEPTED_KEY, isEndUserAgreementAccepted);
		prefsEditor.commit();
	}

	/**
	 * Returns the User's preference for search results returned.
	 * 
	 * @param context
	 * @return value of the User's preference for search results returned
	 */
	public static boolean isSearchResultsLimited(final Context context) {
		boolean isSearchResultsLimited;

		final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		isSearchResultsLimited = appPrefs.getBoolean(PreferencesUtils.IS_SEARCH_RESULTS_LIMITED_KEY, true);

		return isSearchResultsLimited;
	}

	/**
	 * Returns the User's preference for whether to "show" or "hide" the remote
	 * player's volume within the UI.
	 * 
	 * @param context
	 * @returns the User's preference for whether to "show" or "hide" the remote
	 *          player's volume within the UI
	 */
	public static boolean isShowRemotePlayerVolume(final Context context) {
		boolean isShowRemotePlayerVolume;

		final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		isShowRemotePlayerVolume = appPrefs.getBoolean(PreferencesUtils.IS_SHOW_REMOTE_PLAYER_VOLUME_KEY, false);

		return isShowRemotePlayerVolume;
	}

	/**
	 * Gets a SourcePlayerPair from the cache
	 * 
	 * @param context
	 * @param ssid
	 */
	public static SourcePlayerPair getSourcePlayerPair(final Context context, final String ssid) {
		sourcePlayerPairMap = PreferencesUtils.getSourcePlayerPairMap(context);
		return sourcePlayerPairMap.get(ssid);
	}

	/**
	 * Adds a SourcePlayerPair to the cache
	 * 
	 * @param context
	 * @param ssid
	 * @param sourcePlayerPair
	 */
	public static void addSourcePlayerPair(final Context context, final String ssid,
			final SourcePlayerPair sourcePlayerPair) {
		sourcePlayerPairMap = PreferencesUtils.getSourcePlayerPairMap(context);
		sourcePlayerPairMap.put(ssid, sourcePlayerPair);

		try {
			PreferencesUtils.writeSourcePlayerPairMap(context);
		} catch (Exception e) {
			Log.e("Jalrevik-App",
					"An error occured writing the source player pairs map to the cache: " + e.getMessage(), e);
		}
	}

	/**
	 * Gets the map of Source/Player pairs, indexed by SSID. A new Map will be
	 * created, written to the cache and returned if necessary.
	 * 
	 * @return Map of Source/Player pairs, indexed by SSID.
	 */
	private static Map<String, SourcePlayerPair> getSourcePlayerPairMap(final Context context) {
		File sourcePlayerPairMapFile;

		if (sourcePlayerPairMap == null) {
			try {
				sourcePlayerPairMapFile = new File(context.getCacheDir(), PreferencesUtils.SOURCE_PLAYER_PAIRS_MAP_FILE);
				if (sourcePlayerPairMapFile.exists()) {
					sourcePlayerPairMap = PreferencesUtils.readSourcePlayerPairMap(context);
				}
			} catch (Exception e) {
				Log.e("Jalrevik-App", "An error occured reading the source player pairs map from the cache: "
						+ e.getMessage(), e);
			}

			if (sourcePlayerPairMap == null) {
				sourcePlayerPairMap = new HashMap<String, SourcePlayerPair>();
				Log.w("Jalrevik-App",
						"PreferencesUtils.getSourcePlayerPairMap - source player pairs map doesn't exist, creating new...");

				try {
					PreferencesUtils.writeSourcePlayerPairMap(context);
				} catch (Exception e) {
					Log.e("Jalrevik-App",
							"An error occured writing the source player pairs map to the cache: " + e.getMessage(), e);
				}
			}
		}

		return sourcePlayerPairMap;
	}

	/**
	 * Reads the "Source/Player pairs map" from the cache and returns it.
	 * 
	 * @return Map of Source/Player pairs, indexed by SSID.
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, SourcePlayerPair> readSourcePlayerPairMap(final Context context) throws Exception {
		FileInputStream fis;
		ObjectInputStream ois;
		File sourcePlayerPairMapFile;

		sourcePlayerPairMapFile = new File(context.getCacheDir(), PreferencesUtils.SOURCE_PLAYER_PAIRS_MAP_FILE);

		fis = new FileInputStream(sourcePlayerPairMapFile);
		final Map<String, SourcePlayerPair> map;
		try {
			ois = new ObjectInputStream(fis);

			map = (HashMap<String, SourcePlayerPair>) ois.readObject();
			ois.close();
		} finally {
			fis.close();
		}
		Log.d("Jalrevik-App",
				"PreferencesUtils.readSourcePlayerPairMap - read source player pairs map from the cache, map: " + map);

		return map;
	}

	/**
	 * Stores the current "Source/Player pairs map", sourcePlayerPairMap, to the
	 * cache.
	 * 
	 * @throws Exception
	 */
	private static void writeSourcePlayerPairMap(final Context context) throws Exception {
		FileOutputStream fos;
		ObjectOutputStream oos;
		File sourcePlayerPairMapFile;

		sourcePlayerPairMapFile = new File(context.getCacheDir(), PreferencesUtils.SOURCE_PLAYER_PAIRS_MAP_FILE);

		fos = new FileOutputStream(sourcePlayerPairMapFile);
		try {
			oos = new ObjectOutputStream(fos);

			oos.writeObject(sourcePlayerPairMap);
			oos.close();
		} catch (Exception e) {
			fos.close();
			sourcePlayerPairMapFile.delete();
			throw e;
		} finally {
			fos.close();
		}
		Log.d("Jalrevik-App",
				"PreferencesUtils.writeSourcePlayerPairMap - written source player pairs map to the cache, sourcePlayerPairMap: "
						+ sourcePlayerPairMap);
	}
}

/*
 * Reads values from fixed keys in the default shared preferences and from two files, and can
 * delete them all. The boolean getters return fixed fallbacks when a key is absent.
 * getDomainIdFromZoomBootstrap decodes a properties file in the files directory, and
 * getSourcePlayerPairMap deserializes a map from the cache directory, mapping a stored class name
 * onto Prev150SourcePlayerPair. removeRedundantItems deletes the keys and the map file, so any
 * reads must come before it.
 */
package com.jalrevik.android.app.common.util.legacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalrevik.android.app.common.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

/**
 * Reads and removes preferences and files left behind by older versions of the app.
 */
public final class PreV150PreferencesUtils {

	/**
	 * This key and the two below are only removed in removeRedundantItems; no getter here reads
	 * them.
	 */
	private static final String JALREVIK_INSTALL_TYPE = "com.jalrevik.installtype";

	private static final String JALREVIK_BOOSTER_EXAMPLE_WEB_ENABLE = "com.jalrevik.booster.example.web.enable";
	private static final String JALREVIK_BOOSTER_EXAMPLE_WEB_FOOBAR = "com.jalrevik.booster.example.web.foobar";

	// application preferences
	private static final String IS_STOP_JALREVIK_ROAMING_KEY = "isStopJalrevikRoaming";
	private static final String IS_MOBILE_NETWORK_ENABLED = "isMobileNetworkEnabled";
	private static final String IS_SHARING_PHOTOS_PERMITTED_KEY = "com.jalrevik.booster.cdir.mediasource.android.photo";
	private static final String IS_SHARING_VIDEOS_PERMITTED_KEY = "com.jalrevik.booster.cdir.mediasource.android.video";
	private static final String IS_SHARING_MUSIC_PERMITTED_KEY = "com.jalrevik.booster.cdir.mediasource.android.audio";
	private static final String IS_END_USER_AGREEMENT_ACCEPTED_KEY = "isEndUserAgreementAccepted";

	/**
	 * Like the credential keys below, including DOMAIN_ID_KEY, this key is only removed here,
	 * never read.
	 */
	private static final String IS_CREDENTIALS_VALIDATED_KEY = "isCredentialsValidated";

	// credential related fields
	private static final String USER_NAME_KEY = "userName";
	private static final String FIRST_NAME_KEY = "firstName";
	private static final String LAST_NAME_KEY = "lastName";
	private static final String PASSWORD_KEY = "password";
	private static final String EMAIL_ADDRESS_KEY = "emailAddress";
	private static final String DOMAIN_ID_KEY = "domainId";
	private static final String PLACE_NAME_KEY = "placeName";

	/**
	 * Lives in the cache directory; getSourcePlayerPairMap reads it and removeRedundantItems
	 * deletes it.
	 */
	private static final String SOURCE_PLAYER_PAIRS_MAP_FILE = "sourcePlayerPairsMap.ser";

	private PreV150PreferencesUtils() {

	}

	/**
	 * Each boolean getter returns its fallback when the key is absent: true here and for the three
	 * sharing keys, false for the mobile network and agreement keys.
	 */
	public static boolean isStopJalrevikRoaming(final Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean(IS_STOP_JALREVIK_ROAMING_KEY, true);
	}

	public static boolean isMobileNetworkEnabled(final Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean(IS_MOBILE_NETWORK_ENABLED, false);
	}

	public static boolean isSharingPhotosPermitted(final Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean(IS_SHARING_PHOTOS_PERMITTED_KEY, true);
	}

	public static boolean isSharingVideosPermitted(final Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean(IS_SHARING_VIDEOS_PERMITTED_KEY, true);
	}

	public static boolean isSharingMusicPermitted(final Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean(IS_SHARING_MUSIC_PERMITTED_KEY, true);
	}

	public static boolean isEndUserAgreementAccepted(final Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean(IS_END_USER_AGREEMENT_ACCEPTED_KEY, false);
	}

	/**
	 * Returns the "domain.id" property of zoom.bootstrap in the files directory. It returns null
	 * when the file is missing, the property is absent, or reading or decoding throws; the failure
	 * is logged, not rethrown.
	 */
	public static String getDomainIdFromZoomBootstrap(final Context context) {
		String domainId = null;

		File zoomBootstrapFile = new File(context.getFilesDir(), "zoom.bootstrap");
		Log.d("Jalrevik-Common", "PreV150PreferencesUtils.getDomainId - zoomBootstrapFile: " + zoomBootstrapFile);

		if (zoomBootstrapFile.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(zoomBootstrapFile);
				// getProperties closes fis itself, and the finally block closes it again, which
				// FileInputStream allows.
				Properties props = getProperties(fis);
				domainId = props.getProperty("domain.id");
			}
			catch (Exception e) {
				Log.w("Jalrevik-Common", "PreV150PreferencesUtils.getDomainId - an error occurred trying to get the domain id from the zoom.bootstrap", e);
			}
			finally {
				if (fis != null) {
					try {
						fis.close();
					}
					catch (IOException ioe) {}
				}
			}
		}
		else {
			Log.w("Jalrevik-Common", "PreV150PreferencesUtils.getDomainId - zoom.bootstrap doesn't exist, file: " + zoomBootstrapFile);
		}

		Log.d("Jalrevik-Common", "PreV150PreferencesUtils.getDomainId - domainId: " + domainId);

		return domainId;
	}

	/**
	 * Returns null when the file is absent or reading fails. A stored object that is not a HashMap
	 * also gives null, through a ClassCastException caught here.
	 */
	public static Map<String, Prev150SourcePlayerPair> getSourcePlayerPairMap(final Context context) {
		Map<String, Prev150SourcePlayerPair> sourcePlayerPairMap = null;

		try {
			File sourcePlayerPairsMapFile = new File(context.getCacheDir(), SOURCE_PLAYER_PAIRS_MAP_FILE);
			if (sourcePlayerPairsMapFile.exists()) {
				sourcePlayerPairMap = readSourcePlayerPairMap(context);
			}
		}
		catch (Exception e) {
			Log.w("Jalrevik-Common", "PreV150PreferencesUtils.getSourcePlayerPairMap - an error occured reading the source/player pairs map file: " + e.getMessage(), e);
		}

		return sourcePlayerPairMap;
	}

	/**
	 * Preference removal and file deletion sit in separate try blocks, so a failure in the first
	 * still lets the second run.
	 */
	public static void removeRedundantItems(Context context) {
		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove(IS_STOP_JALREVIK_ROAMING_KEY);
			editor.remove(IS_MOBILE_NETWORK_ENABLED);
			editor.remove(IS_END_USER_AGREEMENT_ACCEPTED_KEY);

			editor.remove(IS_SHARING_MUSIC_PERMITTED_KEY);
			editor.remove(IS_SHARING_PHOTOS_PERMITTED_KEY);
			editor.remove(IS_SHARING_VIDEOS_PERMITTED_KEY);

			editor.remove(JALREVIK_INSTALL_TYPE);
			editor.remove(JALREVIK_BOOSTER_EXAMPLE_WEB_FOOBAR);
			editor.remove(JALREVIK_BOOSTER_EXAMPLE_WEB_ENABLE);

			editor.remove(IS_CREDENTIALS_VALIDATED_KEY);
			editor.remove(USER_NAME_KEY);
			editor.remove(FIRST_NAME_KEY);
			editor.remove(LAST_NAME_KEY);
			editor.remove(PASSWORD_KEY);
			editor.remove(EMAIL_ADDRESS_KEY);
			editor.remove(PLACE_NAME_KEY);

			editor.remove(DOMAIN_ID_KEY);
			// commit writes every removal above at once and synchronously; afterwards each getter
			// returns its fallback.
			editor.commit();
		}
		catch (Exception e) {
			Log.w("Jalrevik-Common", "PreV150PreferencesUtils.removeRedundantItems - an error occured removing the redundant prefs", e);
		}

		try {
			File sourcePlayerPairsMapFile = new File(context.getCacheDir(), SOURCE_PLAYER_PAIRS_MAP_FILE);

			if (sourcePlayerPairsMapFile.exists()) {
				sourcePlayerPairsMapFile.delete();
			}
		}
		catch (Exception e) {
			Log.w("Jalrevik-Common", "PreV150PreferencesUtils.removeRedundantItems - an error occured removing the media source/players pairs map file", e);
		}
	}

	/**
	 * The cast checks only that the object is a HashMap; its key and value types are not checked
	 * at runtime.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Prev150SourcePlayerPair> readSourcePlayerPairMap(final Context context) throws Exception {
		Map<String, Prev150SourcePlayerPair> sourcePlayerPairMap;

		File sourcePlayerPairsMapFile = new File(context.getCacheDir(), SOURCE_PLAYER_PAIRS_MAP_FILE);
		FileInputStream fis = new FileInputStream(sourcePlayerPairsMapFile);
		try {
			ObjectInputStream ois = new LegacyObjectInputStream(fis);
			sourcePlayerPairMap = (HashMap<String, Prev150SourcePlayerPair>)ois.readObject();
			// Closing ois also closes fis. The finally block still closes fis so it is released
			// when readObject throws.
			ois.close();
		}
		finally {
			fis.close();
		}

		Log.d("Jalrevik-Common", "PreV150PreferencesUtils.readSourcePlayerPairMap - read source player pairs map from the cache, map: " + sourcePlayerPairMap);

		return sourcePlayerPairMap;
	}

	/**
	 * Reads the whole stream into memory in 1024-byte chunks, decodes the bytes with hashData, and
	 * parses the result as a properties file. It closes the stream it was given, on success or
	 * failure.
	 */
	private static Properties getProperties(InputStream is) throws Exception {
		Properties props = new Properties();
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();

			byte[] buff = new byte[1024];
			int read;
			while ((read = is.read(buff, 0, buff.length)) != -1) {
				bos.write(buff, 0, read);
			}
			bos.flush();

			// toByteArray returns a fresh copy, so hashData's in-place change leaves bos
			// untouched.
			byte[] hashedBytes = hashData(bos.toByteArray());
			ByteArrayInputStream bis = new ByteArrayInputStream(hashedBytes);
			props.load(bis);
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (Exception e) {
				}
			}
			if (bos != null) {
				try {
					bos.close();
				}
				catch (Exception e) {
				}
			}
		}
		return props;
	}

	/**
	 * XORs each byte with a pseudo-random byte from java.util.Random seeded with the data length,
	 * so the key bytes depend only on length. A 10-byte input always uses the first 10 bytes from
	 * Random(10). Applying it twice to the same bytes restores them. The input array is changed in
	 * place and returned.
	 */
	private static byte[] hashData(byte[] data) {
		// create a hash for our data so it isn't so open and readable
		long seed = data.length;
		Random random = new Random(seed);

		byte[] hash = new byte[data.length];
		random.nextBytes(hash);

		for (int x = 0; x < data.length; x++) {

			// doesn't actually defeat much since hash is so unprotected
			data[x] = (byte)(data[x] ^ hash[x]);
		}
		return data;
	}

	/**
	 * Deserializes while renaming one stored class to Prev150SourcePlayerPair, so a stream written
	 * under that class name loads into this package's class.
	 */
	private static class LegacyObjectInputStream extends ObjectInputStream {

		public LegacyObjectInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
			// read the class description
			ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();

			// Only this exact class name is replaced; every other descriptor, such as HashMap's,
			// passes through unchanged.
			if (resultClassDescriptor.getName().equals("com.jalrevik.android.app.util.SourcePlayerPair")) {
				// replace with the legacy version
				resultClassDescriptor = ObjectStreamClass.lookup(Prev150SourcePlayerPair.class);
			}

			return resultClassDescriptor;
		}
	}
}

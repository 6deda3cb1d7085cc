/*
 * Picks which discovered media source and media player should be treated as the default by
 * comparing devices against match lists built by MatchingUtils from the app's manifest meta-data,
 * read through DefaultSourcePlayerConfigUtils. The connection-ID list acts as a master gate: every
 * source and player check first goes through isMatchingEnabled, and the source and player settings
 * are loaded only once that list is non-empty. All five settings are cached in static fields on
 * first use under the class lock and are not reloaded afterwards. Non-embedded devices are matched
 * on a configured property (friendly name or manufacturer), while embedded Android devices are
 * picked by UUID once the value list matches "android".
 */
package com.jalrevik.android.app.common.util.custom;

import android.content.Context;

import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.DeviceUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.impl.DeviceImpl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility for determining the default media-source / media-player, based on the configured match criteria.
 */
public final class DefaultSourcePlayerUtils {
	
	////////////////////////////////////////////////////////////////////////////
	
	private static List<String> matchConnIDs = null;
	
	/**
	 * Name of the Device attribute compared for sources; filled on first use and set to
	 * "friendlyName" when the meta-data has no entry. Only "friendlyName" and "manufacturer" (in
	 * any case) can ever produce a match.
	 */
	private static String matchMediaSourceProperty = null;
	/**
	 * Values a source attribute is matched against; a non-empty list is what turns source matching
	 * on.
	 */
	private static List<String> matchMediaSourceValues = null;
	
	/**
	 * Player counterpart of matchMediaSourceProperty, with the same "friendlyName" default and the
	 * same two supported names.
	 */
	private static String matchMediaPlayerProperty = null;
	/**
	 * Values a player attribute is matched against; a non-empty list is what turns player matching
	 * on.
	 */
	private static List<String> matchMediaPlayerValues = null;
	
	////////////////////////////////////////////////////////////////////////////
	
	private DefaultSourcePlayerUtils() { /* do nothing */ }
	
	////////////////////////////////////////////////////////////////////////////
	
	public static boolean isMatchingEnabled(Context context) {
		
		// The class lock makes concurrent first calls build the list only once; the same lock
		// guards the lazy loading of the source and player fields below.
		synchronized (DefaultSourcePlayerUtils.class) {
			
			// Once built, the list is kept for the life of the process, so only the first call
			// pays for the PackageManager meta-data lookup that DefaultSourcePlayerConfigUtils
			// repeats on every call.
			if (matchConnIDs == null) {
				// An empty string is passed as the default, so a manifest without this key still
				// hands createMatchList a non-null string.
				matchConnIDs = MatchingUtils.createMatchList(context, DefaultSourcePlayerConfigUtils.getMatchConnID(context, ""));
				Log.d("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".isMatchingEnabled - matchConnIDs: " + matchConnIDs);
			}
			
		}
		
		Log.i("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".isMatchingEnabled = " + !matchConnIDs.isEmpty());
		
		// An empty list disables the whole feature: every other check in this class then returns
		// false or null.
		return !matchConnIDs.isEmpty();
		
	}
	
	/**
	 * Returns false without consulting the list when matching is disabled or connID is null.
	 */
	public static boolean isMatchingConnID(Context context, String connID) {
		
		boolean isMatchingConnID = false;
		
		if (isMatchingEnabled(context)) {
			if (connID != null) {
				// Only whether the result is non-null is used; the matched entry itself is
				// discarded.
				String matchConnID = MatchingUtils.match(matchConnIDs, connID, false);
				if (matchConnID != null) {
					isMatchingConnID = true;
					Log.i("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".isMatchingConnID - connID: " + connID + " = true");
				} else {
					Log.i("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".isMatchingConnID - connID: " + connID + " = false");
				}
			}
		}
		
		return isMatchingConnID;
		
	}
	
	////////////////////////////////////////////////////////////////////////////
	
	public static boolean isMatchingMediaSourceEnabled(Context context) {
		
		boolean isMatchingMediaSourceEnabled = false;
		
		// Source settings are read only after the connection-ID gate passes, so with no connection
		// IDs configured they are never loaded.
		if (isMatchingEnabled(context)) {
			
			synchronized (DefaultSourcePlayerUtils.class) {
				
				// Each field is loaded independently, so one that is still null is retried on the
				// next call while one already set is kept.
				if (matchMediaSourceProperty == null) {
					matchMediaSourceProperty = DefaultSourcePlayerConfigUtils.getMatchMediaSourceProperty(context, "friendlyName");
					Log.d("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".isMatchingMediaSourceEnabled - matchMediaSourceProperty: " + matchMediaSourceProperty);
				}
				if (matchMediaSourceValues == null) {
					matchMediaSourceValues = MatchingUtils.createMatchList(context, DefaultSourcePlayerConfigUtils.getMatchMediaSourceValue(context, ""));
					Log.d("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".isMatchingMediaSourceEnabled - matchMediaSourceValues: " + matchMediaSourceValues);
				}
				
			}
			
			Log.i("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".isMatchingMediaSourceEnabled = " + !matchMediaSourceValues.isEmpty());
			
			// A non-empty value list is the only extra condition; the property alone does not
			// enable source matching.
			isMatchingMediaSourceEnabled = !matchMediaSourceValues.isEmpty();
			
		}
		
		return isMatchingMediaSourceEnabled;
		
	}
	
	public static boolean isMatchingMediaSource(Context context, Device mediaSource) {
		
		boolean isMatchingMediaSource = false;
		
		// When source matching is disabled the method returns false for any device, including
		// null.
		if (isMatchingMediaSourceEnabled(context)) {
			
			// A null device counts as no match, which also lets getMatchingMediaSource skip null
			// set entries safely.
			if (mediaSource == null) {
				return isMatchingMediaSource;
			}
			
			String mediaSourceMatch = null;
			
			// The property name is compared ignoring case, so "Manufacturer" selects
			// getManufacturer; any other name makes every device fail.
			if (matchMediaSourceProperty.equalsIgnoreCase("friendlyName")) {
				mediaSourceMatch = mediaSource.getFriendlyName();
			} else if (matchMediaSourceProperty.equalsIgnoreCase("manufacturer")) {
				mediaSourceMatch = mediaSource.getManufacturer();
			} else {
				return isMatchingMediaSource;
			}
			
			// Devices whose chosen attribute is null or empty are rejected before the list lookup.
			if ((mediaSourceMatch == null) || (mediaSourceMatch.length() == 0)) {
				return isMatchingMediaSource;
			}
			
			// Unlike the Android checks, false is passed here as the third argument.
			String matchMediaSourceValue = MatchingUtils.match(matchMediaSourceValues, mediaSourceMatch, false);
			if (matchMediaSourceValue != null) {
				isMatchingMediaSource = true;
				Log.i("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".isMatchingMediaSource - mediaSource: " + DebugUtils.deviceAsString(mediaSource) + " = true");
			} else {
				Log.i("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".isMatchingMediaSource - mediaSource: " + DebugUtils.deviceAsString(mediaSource) + " = false");
			}
			
		}
		
		return isMatchingMediaSource;
		
	}
	
	/**
	 * Returns the first device in the set's iteration order that passes isMatchingMediaSource;
	 * when several match, which one comes back depends on the Set implementation. A null set or
	 * disabled matching gives null.
	 */
	public static Device getMatchingMediaSource(Context context, Set<Device> nonEmbeddedMediaSources) {
		
		if (isMatchingMediaSourceEnabled(context)) {
			
			if (nonEmbeddedMediaSources != null) {
				// Each call re-enters isMatchingMediaSourceEnabled, but after the first pass only
				// cached fields are read.
				for (Device mediaSource : nonEmbeddedMediaSources) {
					if (isMatchingMediaSource(context, mediaSource)) {
						Log.i("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".getMatchingMediaSource - nonEmbeddedMediaSources: " + DebugUtils.deviceCollectionAsString(nonEmbeddedMediaSources) + ", matching, return mediaSource: " + DebugUtils.deviceAsString(mediaSource));
						return mediaSource;
					}
				}
				
				Log.i("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".getMatchingMediaSource - nonEmbeddedMediaSources: " + DebugUtils.deviceCollectionAsString(nonEmbeddedMediaSources) + ", no matching, return null");
			}
			
		}
		
		return null;
		
	}
	
	////////////////////////////////////////////////////////////////////////////
	
	public static boolean isMatchingAndroidMediaSourceEnabled(Context context) {
		
		boolean isMatchingAndroidMediaSourceEnabled = false;
		
		// Android source matching needs source matching enabled, which in turn needs the
		// connection-ID gate.
		if (isMatchingMediaSourceEnabled(context)) {
			
			// match media source values
			String matchMediaSourceValue = MatchingUtils.match(matchMediaSourceValues, "android", true);
			// The value list must match the literal "android" with true as the third argument;
			// this decides whether embedded sources are considered at all.
			if (matchMediaSourceValue != null) {
				Log.i("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".isMatchingAndroidMediaSourceEnabled = true");
				isMatchingAndroidMediaSourceEnabled = true;
			} else {
				Log.i("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".isMatchingAndroidMediaSourceEnabled = false");
			}
			
		}
		
		return isMatchingAndroidMediaSourceEnabled;
		
	}
	
	/**
	 * Picks from embedded sources only, by UUID rather than by the configured property.
	 */
	public static Device getMatchingAndroidMediaSource(Context context, Set<Device> embeddedMediaSources) {
		
		if (isMatchingAndroidMediaSourceEnabled(context)) {
			
			if (embeddedMediaSources != null) {
				// The device-specific UUID is generated once before the loop and reused for every
				// comparison.
				String androidMediaSourceUUID = DeviceUtils.generateDeviceSpecificAndroidMediaSourceUUID(context);
				for (Device mediaSource : embeddedMediaSources) {
					String magicUUID = mediaSource.getUUID();
					// Source UUIDs are compared exactly (case-sensitive), whereas the player
					// lookup compares a fixed literal ignoring case.
					if ((magicUUID != null) && magicUUID.equals(androidMediaSourceUUID)) {
						Log.i("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".getMatchingAndroidMediaSource - embeddedMediaSources: " + DebugUtils.deviceCollectionAsString(embeddedMediaSources) + ", matching, return mediaSource: " + DebugUtils.deviceAsString(mediaSource));
						return mediaSource;
					}
				}
				
				Log.i("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".getMatchingAndroidMediaSource - embeddedMediaSources: " + DebugUtils.deviceCollectionAsString(embeddedMediaSources) + ", no matching, return null");
			}
			
		}
		
		return null;
		
	}
	
	////////////////////////////////////////////////////////////////////////////
	
	public static boolean isMatchingMediaPlayerEnabled(Context context) {
		
		boolean isMatchingMediaPlayerEnabled = false;
		
		// Player settings follow the same gate as sources: nothing is loaded unless connection-ID
		// matching is enabled.
		if (isMatchingEnabled(context)) {
			
			synchronized (DefaultSourcePlayerUtils.class) {
				
				if (matchMediaPlayerProperty == null) {
					// Defaults to "friendlyName" like the source property when the meta-data has
					// no entry.
					matchMediaPlayerProperty = DefaultSourcePlayerConfigUtils.getMatchMediaPlayerProperty(context, "friendlyName");
					Log.d("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".isMatchingMediaSourceEnabled - matchMediaPlayerProperty: " + matchMediaPlayerProperty);
				}
				if (matchMediaPlayerValues == null) {
					matchMediaPlayerValues = MatchingUtils.createMatchList(context, DefaultSourcePlayerConfigUtils.getMatchMediaPlayerValue(context, ""));
					Log.d("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".isMatchingMediaPlayerEnabled - matchMediaPlayerValues: " + matchMediaPlayerValues);
				}
				
			}
			
			Log.i("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".isMatchingMediaPlayerEnabled = " + !matchMediaPlayerValues.isEmpty());
			
			// As with sources, a non-empty value list alone decides whether player matching is on.
			isMatchingMediaPlayerEnabled = !matchMediaPlayerValues.isEmpty();
			
		}
		
		return isMatchingMediaPlayerEnabled;
		
	}
	
	public static boolean isMatchingMediaPlayer(Context context, Device mediaPlayer) {
		
		boolean isMatchingMediaPlayer = false;
		
		// When player matching is disabled the method returns false for any device, including
		// null.
		if (isMatchingMediaPlayerEnabled(context)) {
			
			if (mediaPlayer == null) {
				return isMatchingMediaPlayer;
			}
			
			String mediaPlayerMatch = null;
			
			// Same case-insensitive choice of attribute as for sources; any other configured name
			// rejects every player.
			if (matchMediaPlayerProperty.equalsIgnoreCase("friendlyName")) {
				mediaPlayerMatch = mediaPlayer.getFriendlyName();
			} else if (matchMediaPlayerProperty.equalsIgnoreCase("manufacturer")) {
				mediaPlayerMatch = mediaPlayer.getManufacturer();
			} else {
				return isMatchingMediaPlayer;
			}
			
			// A player with a null or empty attribute is never matched.
			if ((mediaPlayerMatch == null) || (mediaPlayerMatch.length() == 0)) {
				return isMatchingMediaPlayer;
			}
			
			String matchMediaPlayerValue = MatchingUtils.match(matchMediaPlayerValues, mediaPlayerMatch, false);
			if (matchMediaPlayerValue != null) {
				isMatchingMediaPlayer = true;
				Log.i("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".isMatchingMediaPlayer - mediaPlayer: " + DebugUtils.deviceAsString(mediaPlayer) + " = true");
			} else {
				Log.i("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".isMatchingMediaPlayer - mediaPlayer: " + DebugUtils.deviceAsString(mediaPlayer) + " = false");
			}
			
		}
		
		return isMatchingMediaPlayer;
		
	}
	
	/**
	 * Returns the first matching player in the set's iteration order, or null when none matches,
	 * the set is null or matching is disabled.
	 */
	public static Device getMatchingMediaPlayer(Context context, Set<Device> nonEmbeddedMediaPlayers) {
		
		if (isMatchingMediaPlayerEnabled(context)) {
			
			if (nonEmbeddedMediaPlayers != null) {
				for (Device mediaPlayer : nonEmbeddedMediaPlayers) {
					if (isMatchingMediaPlayer(context, mediaPlayer)) {
						Log.i("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".getMatchingMediaPlayer - nonEmbeddedMediaPlayers: " + DebugUtils.deviceCollectionAsString(nonEmbeddedMediaPlayers) + ", matching, return mediaPlayer: " + DebugUtils.deviceAsString(mediaPlayer));
						return mediaPlayer;
					}
				}
				
				Log.i("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".getMatchingMediaPlayer - nonEmbeddedMediaPlayers: " + DebugUtils.deviceCollectionAsString(nonEmbeddedMediaPlayers) + ", no matching, return null");
			}
			
		}
		
		return null;
		
	}
	
	////////////////////////////////////////////////////////////////////////////
	
	public static boolean isMatchingAndroidMediaPlayerEnabled(Context context) {
		
		boolean isMatchingAndroidMediaPlayerEnabled = false;
		
		// Requires player matching enabled, so the connection-ID gate applies here too.
		if (isMatchingMediaPlayerEnabled(context)) {
			
			// match media player values
			String matchMediaPlayerValue = MatchingUtils.match(matchMediaPlayerValues, "android", true);
			// Embedded players are considered only when the player value list matches "android".
			if (matchMediaPlayerValue != null) {
				Log.i("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".isMatchingAndroidMediaPlayerEnabled = true");
				isMatchingAndroidMediaPlayerEnabled = true;
			} else {
				Log.i("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".isMatchingAndroidMediaPlayerEnabled = false");
			}
			
		}
		
		return isMatchingAndroidMediaPlayerEnabled;
		
	}
	
	/**
	 * Scans embedded players for the fixed UUID literal; no device-specific UUID is generated
	 * here, unlike the source lookup.
	 */
	public static Device getMatchingAndroidMediaPlayer(Context context, Set<Device> embeddedMediaPlayers) {
		
		if (isMatchingAndroidMediaPlayerEnabled(context)) {
			
			if (embeddedMediaPlayers != null) {
				for (Device mediaPlayer : embeddedMediaPlayers) {
					String mediaPlayerUUID = mediaPlayer.getUUID();
					// The null check comes first so a player without a UUID is skipped instead of
					// failing in equalsIgnoreCase.
					if ((mediaPlayerUUID != null) && mediaPlayerUUID.equalsIgnoreCase("jalrevik_android_media_player_uuid")) {
						Log.i("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".getMatchingAndroidMediaPlayer - embeddedMediaPlayers: " + DebugUtils.deviceCollectionAsString(embeddedMediaPlayers) + ", matching, return mediaPlayer: " + DebugUtils.deviceAsString(mediaPlayer));
						return mediaPlayer;
					}
				}
				
				Log.i("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".getMatchingAndroidMediaPlayer - embeddedMediaPlayers: " + DebugUtils.deviceCollectionAsString(embeddedMediaPlayers) + ", no matching, return null");
			}
			
		}
		
		return null;
		
	}
	
	////////////////////////////////////////////////////////////////////////////
	
	public static void test(Context context) {
		
		// Calling the checks here also fills the static caches as a side effect; results are
		// logged at warn level.
		Log.w("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".test - isMatchingEnabled(): " + isMatchingEnabled(context));
		// Shows whether this sample connection ID passes the configured list.
		Log.w("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".test - isMatchingConnID(): " + isMatchingConnID(context, "mcsunw"));
		
		// Sample sources cover friendly-name matching and the Android UUID case in a single set.
		Set<Device> mediaSources = new HashSet<Device>();
		Device mediaSource = new DeviceImpl();
		mediaSource.setFriendlyName("twonky");
		mediaSources.add(mediaSource);
		mediaSource = new DeviceImpl();
		mediaSource.setFriendlyName("xbmc");
		mediaSources.add(mediaSource);
		mediaSource = new DeviceImpl();
		mediaSource.setFriendlyName("netgear");
		mediaSources.add(mediaSource);
		// This source has only the generated device-specific UUID, giving
		// getMatchingAndroidMediaSource an entry it can find.
		mediaSource = new DeviceImpl();
		mediaSource.setUUID(DeviceUtils.generateDeviceSpecificAndroidMediaSourceUUID(context));
		mediaSources.add(mediaSource);
		// A separate instance kept outside the set, used for the single-device
		// isMatchingMediaSource check.
		Device netGearMediaSource = new DeviceImpl();
		netGearMediaSource.setFriendlyName("netgear");
		
		Log.w("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".test - isMatchingMediaSourceEnabled(): " + isMatchingMediaSourceEnabled(context));
		Log.w("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".test - isMatchingMediaSource(): " + isMatchingMediaSource(context, netGearMediaSource));
		// The set is a HashSet, so if several samples match, which one is logged depends on its
		// iteration order.
		Log.w("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".test - getMatchingMediaSource(): " + getMatchingMediaSource(context, mediaSources));
		
		Log.w("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".test - isMatchingAndroidMediaSourceEnabled(): " + isMatchingAndroidMediaSourceEnabled(context));
		// Succeeds only if the configured source values match "android"; otherwise null is logged.
		Log.w("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".test - getMatchingAndroidMediaSource(): " + getMatchingAndroidMediaSource(context, mediaSources));

		// Sample players mirror the source samples, using the fixed player UUID literal instead of
		// a generated one.
		Set<Device> mediaPlayers = new HashSet<Device>();
		Device mediaPlayer = new DeviceImpl();
		mediaPlayer.setFriendlyName("denon");
		mediaPlayers.add(mediaPlayer);
		mediaPlayer = new DeviceImpl();
		mediaPlayer.setFriendlyName("xbmc");
		mediaPlayers.add(mediaPlayer);
		mediaPlayer = new DeviceImpl();
		mediaPlayer.setFriendlyName("samsung");
		mediaPlayers.add(mediaPlayer);
		// Carries exactly the literal that getMatchingAndroidMediaPlayer looks for.
		mediaPlayer = new DeviceImpl();
		mediaPlayer.setUUID("jalrevik_android_media_player_uuid");
		mediaPlayers.add(mediaPlayer);
		// Kept outside the set for the single-device isMatchingMediaPlayer check.
		Device samsungMediaPlayer = new DeviceImpl();
		samsungMediaPlayer.setFriendlyName("samsung");
		
		Log.w("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".test - isMatchingMediaPlayerEnabled(): " + isMatchingMediaPlayerEnabled(context));
		Log.w("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".test - isMatchingMediaPlayer(): " + isMatchingMediaPlayer(context, samsungMediaPlayer));
		// As with sources, the result reflects HashSet iteration order when more than one sample
		// matches.
		Log.w("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".test - getMatchingMediaPlayer(): " + getMatchingMediaPlayer(context, mediaPlayers));
		
		Log.w("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".test - isMatchingAndroidMediaPlayerEnabled(): " + isMatchingAndroidMediaPlayerEnabled(context));
		// Returns the UUID-tagged sample only when the player values match "android".
		Log.w("Jalrevik-Common", DefaultSourcePlayerUtils.class.getSimpleName() + ".test - getMatchingAndroidMediaPlayer(): " + getMatchingAndroidMediaPlayer(context, mediaPlayers));
		
	}
	
	////////////////////////////////////////////////////////////////////////////
	
}

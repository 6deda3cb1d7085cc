package com.jalrevik.android.app.common.util.custom;

import android.content.Context;

import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.impl.DeviceImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Puts media players that match the manifest-configured criteria ahead of the others. The settings
 * are loaded once per process and then cached in the static fields.
 */
public final class PriorityMediaPlayerUtils {

	private static String matchMediaPlayerProperty = null;
	private static List<String> matchMediaPlayerValues;

	private PriorityMediaPlayerUtils() {

	}

	/**
	 * Returns true if priority matching is configured for media players i.e. if match values are set
	 */
	public static boolean isMatchingMediaPlayerEnabled(final Context context) {
		boolean isMatchingMediaPlayerEnabled = true;

		// The lock stops two threads from loading the settings concurrently. After the first call
		// the cached values are reused.
		synchronized (PriorityMediaPlayerUtils.class) {
			if (matchMediaPlayerProperty == null) {
				// If nothing is configured, matching is done on the friendly name.
				matchMediaPlayerProperty = PriorityMediaPlayerConfigUtils.getMatchMediaPlayerProperty(context, "friendlyName");
				Log.d("Jalrevik-Common", "PriorityMediaPlayerUtils.isMatchingMediaPlayerEnabled - matchMediaPlayerProperty: " + matchMediaPlayerProperty);
			}

			if (matchMediaPlayerValues == null) {
				// If no values are configured, the default "" produces an empty list, which
				// disables matching.
				matchMediaPlayerValues = MatchingUtils.createMatchList(context, PriorityMediaPlayerConfigUtils.getMatchMediaPlayerValue(context, ""));
				Log.d("Jalrevik-Common", "PriorityMediaPlayerUtils.isMatchingMediaPlayerEnabled - matchMediaPlayerValues: " + matchMediaPlayerValues);
			}
		}

		// This is a list of at least one non-blank entry, e.g. "samsung,lg". A value made only of
		// commas or spaces also counts as disabled.
		isMatchingMediaPlayerEnabled = !matchMediaPlayerValues.isEmpty();

		Log.i("Jalrevik-Common", "PriorityMediaPlayerUtils.isMatchingMediaPlayerEnabled = " + isMatchingMediaPlayerEnabled);

		return isMatchingMediaPlayerEnabled;
	}

	/**
	 * Returns true if the media player matches the configured criteria
	 */
	public static boolean isMatchingMediaPlayer(final Context context, final Device mediaPlayer) {
		boolean isMatchingMediaPlayer = false;

		// if matching enabled
		if (isMatchingMediaPlayerEnabled(context) && mediaPlayer != null) {

			String target;
			// The property name is compared case-insensitively. Only friendlyName and manufacturer
			// are supported.
			if (matchMediaPlayerProperty.equalsIgnoreCase("friendlyName")) {
				target = mediaPlayer.getFriendlyName();
			}
			else if (matchMediaPlayerProperty.equalsIgnoreCase("manufacturer")) {
				target = mediaPlayer.getManufacturer();
			}
			else {
				// unknown property, nothing to match on
				return isMatchingMediaPlayer;
			}

			// if there is a value to match on
			if (target != null && target.length() != 0) {
				// This is a substring match, so "samsung" matches the manufacturer "Samsung
				// Electronics".
				String matchingTarget = MatchingUtils.match(matchMediaPlayerValues, target, false);
				if (matchingTarget != null) {
					isMatchingMediaPlayer = true;
					Log.i("Jalrevik-Common", "PriorityMediaPlayerUtils.isMatchingMediaPlayer - mediaPlayer: " + DebugUtils.deviceAsString(mediaPlayer) + " = true");
				}
				else {
					Log.i("Jalrevik-Common", "PriorityMediaPlayerUtils.isMatchingMediaPlayer - mediaPlayer: " + DebugUtils.deviceAsString(mediaPlayer) + " = false");
				}
			}
		}

		return isMatchingMediaPlayer;
	}

	/**
	 * Sorts the non-embedded players based on a match criteria if applicable i.e. matching players appear first in the list
	 */
	public static Set<Device> sortMediaPlayers(final Context context, final Set<Device> nonEmbeddedMediaPlayers) {
		// The result is null when matching is disabled or the input is null, so callers must
		// handle null rather than expect the input back.
		LinkedHashSet<Device> sortedNonEmbeddedMediaPlayers = null;

		// if matching enabled, sort the players
		if (isMatchingMediaPlayerEnabled(context) && nonEmbeddedMediaPlayers != null) {
			// re-order the player list ensuring that matching ones appear first

			// create the tmp list of players
			List<Device> tmpList = new ArrayList<Device>();

			// if player name contains one of the names supplied via the meta data then add it to the start of the list
			for (Device mediaPlayer : nonEmbeddedMediaPlayers) {
				if (isMatchingMediaPlayer(context, mediaPlayer)) {
					// if the player is a matching one then add it to the start of the tmp list
					Log.i("Jalrevik-Common", "PriorityMediaPlayerUtils.sortMediaPlayers - nonEmbeddedMediaPlayers: " + DebugUtils.deviceCollectionAsString(nonEmbeddedMediaPlayers)
							+ ", matching, adding to front, mediaPlayer: " + DebugUtils.deviceAsString(mediaPlayer));
					// Each match is inserted at the front, so matches come out in reverse
					// iteration order. Non-matches keep their order. For example, iterating
					// A(match), B, C(match) gives C, A, B.
					tmpList.add(0, mediaPlayer);
				}
				else {
					// otherwise add to the back
					tmpList.add(mediaPlayer);
				}
			}

			// re-create the set of non-embedded players
			sortedNonEmbeddedMediaPlayers = new LinkedHashSet<Device>(tmpList);

			Log.i("Jalrevik-Common", "PriorityMediaPlayerUtils.sortMediaPlayers - sortedNonEmbeddedMediaPlayers: " + DebugUtils.deviceCollectionAsString(sortedNonEmbeddedMediaPlayers));
		}

		return sortedNonEmbeddedMediaPlayers;
	}

	public static void test(final Context context) {
		// test enabled
		matchMediaPlayerProperty = "manufacturer";
		matchMediaPlayerValues = new ArrayList<String>();
		matchMediaPlayerValues.add("samsung");

		// matching
		Set<Device> mediaPlayers = new HashSet<Device>();
		Device mediaPlayer = new DeviceImpl();
		mediaPlayer.setFriendlyName("xbmc");
		mediaPlayer.setManufacturer("xbmc");
		mediaPlayers.add(mediaPlayer);

		mediaPlayer = new DeviceImpl();
		mediaPlayer.setFriendlyName("samsung");
		mediaPlayer.setManufacturer("samsung");
		mediaPlayers.add(mediaPlayer);

		mediaPlayer = new DeviceImpl();
		mediaPlayer.setFriendlyName("denon");
		mediaPlayer.setManufacturer("denon");
		mediaPlayers.add(mediaPlayer);

		// matching
		mediaPlayer = new DeviceImpl();
		mediaPlayer.setFriendlyName("samsung");
		mediaPlayer.setManufacturer("samsung");

		Log.w("Jalrevik-Common", "PriorityMediaPlayerUtils.test - isMatchingMediaPlayerEnabled(): " + isMatchingMediaPlayerEnabled(context));

		Log.w("Jalrevik-Common", "PriorityMediaPlayerUtils.test - isMatchingMediaPlayer(): " + isMatchingMediaPlayer(context, mediaPlayer));

		Log.w("Jalrevik-Common", "PriorityMediaPlayerUtils.test - sortMediaPlayers(): " + sortMediaPlayers(context, mediaPlayers));
	}
}

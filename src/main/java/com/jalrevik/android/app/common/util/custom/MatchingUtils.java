/*
 * Turns a comma-separated setting into a list of lowercase match terms, then tests a target string
 * against that list. A term can match by exact equality or by substring, and "*" matches anything.
 * The matcher compares the trimmed, lowercased target against the terms as stored, so it needs
 * lowercase terms, which createMatchList supplies.
 */
package com.jalrevik.android.app.common.util.custom;

import android.content.Context;

import com.jalrevik.android.app.common.util.log.Log;

import java.util.ArrayList;
import java.util.List;

final class MatchingUtils {

	private static final String MATCH_ALL = "*";

	private MatchingUtils() {

	}

	/**
	 * Splits on commas, trims and lowercases each piece, and drops empty ones; for example "
	 * Samsung, ,LG " gives [samsung, lg].
	 */
	static List<String> createMatchList(final Context context, final String matchStr) {
		final List<String> tmpList = new ArrayList<String>();

		String[] parts = matchStr.split(",");
		String _part;

		for (String part : parts) {
			_part = part.trim().toLowerCase();
			if (_part.length() > 0) {
				tmpList.add(_part);
			}
		}

		return tmpList;
	}

	/**
	 * On the first candidate that matches, returns the target exactly as passed in, not its
	 * lowercased form. Returns null when nothing matches or either argument is null. A "*"
	 * anywhere in the list matches any target. With isExact false, "Living Room TV" matches
	 * candidate "tv".
	 */
	static String match(final List<String> candidates, final String target, final boolean isExact) {
		Log.d("Jalrevik-Common", "MatchingUtils.match - candidates: " + candidates + ", target: " + target
				+ ", isExact: " + isExact);

		String tmpTarget = null;

		if (candidates != null && target != null) {
			String _target = target.trim().toLowerCase();
			for (String candidate : candidates) {
				if (candidate.equals(MATCH_ALL)) {
					tmpTarget = target;
					Log.d("Jalrevik-Common", "MatchingUtils.match - candidate [" + candidate
							+ "] match all targets, returning target: " + tmpTarget);
					break;
				}
				else if (isExact) {
					if (_target.equals(candidate)) {
						tmpTarget = target;
						Log.d("Jalrevik-Common", "MatchingUtils.match - target [" + _target + "] matched candidate ["
								+ candidate + "], returning target: " + tmpTarget);
						break;
					}
				}
				else if (_target.contains(candidate)) {
					tmpTarget = target;
					Log.d("Jalrevik-Common", "MatchingUtils.match - target [" + _target + "] contains candidate ["
							+ candidate + "], returning target: " + tmpTarget);
					break;
				}
			}

			if (tmpTarget == null) {
				Log.d("Jalrevik-Common", "MatchingUtils.match - target [" + _target + "] no matches, returning null");
			}
		}

		return tmpTarget;
	}
}

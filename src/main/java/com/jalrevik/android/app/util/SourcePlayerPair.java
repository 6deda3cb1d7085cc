/*
 * Holds a source name and UUID with a player name and UUID, readable only through getters. It is
 * Serializable so that PreferencesUtils can write it, as values of its SSID-keyed HashMap, to the
 * cache file with object streams.
 */
package com.jalrevik.android.app.util;

import java.io.Serializable;

/**
 * Represents a Source/Player pair.
 */
public class SourcePlayerPair implements Serializable {
	/** BEGIN: Constants */
	private static final long serialVersionUID = 1;
	/** END: Constants */

	/** BEGIN: Instance Variables */
	private String sourceName;
	private String sourceUUID;
	private String playerName;
	private String playerUUID;
	/** END: Instance Variables */

	public SourcePlayerPair(final String sourceName, final String sourceUUID, final String playerName,
			final String playerUUID) {
		// Arguments are stored as given, with no checks, so any of them may be null.
		this.sourceName = sourceName;
		this.sourceUUID = sourceUUID;
		this.playerName = playerName;
		this.playerUUID = playerUUID;
	}

	/**
	 * BEGIN: getters
	 */
	public String getSourceName() {
		return sourceName;
	}

	public String getSourceUUID() {
		return sourceUUID;
	}

	public String getPlayerName() {
		return playerName;
	}

	public String getPlayerUUID() {
		return playerUUID;
	}

	/**
	 * END: getters
	 */
	@Override
	public String toString() {
		// The map's debug log messages in PreferencesUtils print each pair through this method.
		return ("[sourceName=" + sourceName + ",sourceUUID=" + sourceUUID + ",playerName=" + playerName + ",playerUUID=" + playerUUID + "]");
	}
}

/*
 * Holds one source-player pairing, with a name and UUID for each side, as read back from the cache
 * file by PreV150PreferencesUtils. Its values are set in the constructor or by deserialization and
 * read through getters.
 */
package com.jalrevik.android.app.common.util.legacy;

import java.io.Serializable;

public final class Prev150SourcePlayerPair implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Java serialization fills fields by name from the stream, so renaming any of these four would
	 * leave it null when the stored map is read.
	 */
	private String sourceName;
	private String sourceUUID;
	private String playerName;
	private String playerUUID;

	public Prev150SourcePlayerPair(String sourceName, String sourceUUID, String playerName, String playerUUID) {
		super();
		this.sourceName = sourceName;
		this.sourceUUID = sourceUUID;
		this.playerName = playerName;
		this.playerUUID = playerUUID;
	}

	/**
	 * @return the sourceName
	 */
	public String getSourceName() {
		return sourceName;
	}

	/**
	 * @return the sourceUUID
	 */
	public String getSourceUUID() {
		return sourceUUID;
	}

	/**
	 * @return the playerName
	 */
	public String getPlayerName() {
		return playerName;
	}

	/**
	 * @return the playerUUID
	 */
	public String getPlayerUUID() {
		return playerUUID;
	}

	@Override
	public String toString() {
		return "[sourceName=" + sourceName + ",sourceUUID=" + sourceUUID + ",playerName=" + playerName + ",playerUUID=" + playerUUID + "]";
	}
}

/*
 * Holds one serializable record that ties a connection id and an access point id to a media source
 * and a media player, each with a name and a UUID. The six-argument constructor fills every field
 * and leaves isNew false. The two-argument constructor leaves the four name and UUID fields null
 * and sets isNew true, so callers fill them later through the setters. Connection and access point
 * ids have no setters and stay fixed after construction.
 */
package com.jalrevik.android.app.client.common;

import java.io.Serializable;

/**
 * Container class associating a Jalrevik connection and access point id with source and player IDs and names
 *
 */
public final class MediaSourcePlayerPair implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Defaults to false; only the two-argument constructor sets it true, and setNew can change it
	 * afterwards.
	 */
	private boolean isNew;
	private String connId;
	private String accessPointId;
	private String mediaSourceName;
	private String mediaSourceUUID;
	private String mediaPlayerName;
	private String mediaPlayerUUID;
	
	public MediaSourcePlayerPair(String connId, String accessPointId, String mediaSourceName, String mediaSourceUUID, String mediaPlayerName, String mediaPlayerUUID) {
		this.connId = connId;
		this.accessPointId = accessPointId;
		this.mediaSourceName = mediaSourceName;
		this.mediaSourceUUID = mediaSourceUUID;
		this.mediaPlayerName = mediaPlayerName;
		this.mediaPlayerUUID = mediaPlayerUUID;
	}
	
	/**
	 * The source and player names and UUIDs remain null here until their setters are called.
	 */
	public MediaSourcePlayerPair(String connId, String accessPointId) {
		this.connId = connId;
		this.accessPointId = accessPointId;
		this.isNew = true;
	}
	
	public boolean isNew() {
		return isNew;
	}
	
	public void setNew(boolean isNew){
		this.isNew = isNew;
	}
	
	public String getConnectionID() {
		return this.connId;
	}
	
	public String getAccessPointID() {
		return this.accessPointId;
	}
	
	public String getMediaSourceName() {
		return this.mediaSourceName;
	}

	public void setMediaSourceName(String mediaSourceName) {
		this.mediaSourceName = mediaSourceName;
	}
	
	public String getMediaSourceUUID() {
		return this.mediaSourceUUID;
	}
	
	public void setMediaSourceUUID(String mediaSourceUUID){
		this.mediaSourceUUID = mediaSourceUUID;
	}
	
	public String getMediaPlayerName() {
		return this.mediaPlayerName;
	}

	public void setMediaPlayerName(String mediaPlayerName) {
		this.mediaPlayerName = mediaPlayerName;
	}
	
	public String getMediaPlayerUUID() {
		return this.mediaPlayerUUID;
	}
	
	public void setMediaPlayerUUID(String mediaPlayerUUID){
		this.mediaPlayerUUID = mediaPlayerUUID;
	}
	
	@Override
	public String toString() {
		// The isNew flag is left out of this text, and fields that were never set print as "null".
		return "["+"connId="+this.connId+",accessPointId="+this.accessPointId+",mediaSourceName="+this.mediaSourceName+",mediaSourceUUID="+this.mediaSourceUUID+",mediaPlayerName="+this.mediaPlayerName+",mediaPlayerUUID="+this.mediaPlayerUUID+"]";
	}
}

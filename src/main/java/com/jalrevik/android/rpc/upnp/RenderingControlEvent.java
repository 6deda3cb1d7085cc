/*
 * Describes one rendering-control change reported for a device: a mute change, a volume change, an
 * unsupported-feature notice or an error with a message. The type code chosen at construction
 * decides which of the other fields mean anything. Fields that do not apply keep their defaults.
 * Instances move between processes as parcels, written and read in one fixed field order.
 */
package com.jalrevik.android.rpc.upnp;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

@SuppressWarnings("serial")
public class RenderingControlEvent implements Parcelable, Serializable {

	/**
	 * Type codes stored in eventType. ERROR is set only by the message constructor or by an
	 * explicit setType.
	 */
	public static final int NOT_SUPPORTED = 1;
	public static final int MUTE_EVENT = 2;
	public static final int VOLUME_EVENT = 3;
	public static final int ERROR = 0;

	Device source;
	int eventType;

	boolean muteState;

	long currentVolume;
	long maximumVolume;
	String errorMessage;

	public RenderingControlEvent() {
	}

	public RenderingControlEvent(Device source, int eventType) {
		this.source = source;
		this.eventType = eventType;
	}

	/**
	 * Error events get type ERROR here, so callers pass only the message.
	 */
	public RenderingControlEvent(Device source, String message) {
		this.source = source;
		this.eventType = ERROR;
		this.errorMessage = message;
	}

	private RenderingControlEvent(Parcel in) {
		// Device's class loader lets the nested parcelable be found when unmarshalling in another
		// process.
		this.source = in.readParcelable(Device.class.getClassLoader());
		this.eventType = in.readInt();
		// The mute flag is sent as the text "true" or "false". parseBoolean reads any text other
		// than "true" (ignoring case) as false.
		this.muteState = Boolean.parseBoolean(in.readString());
		this.currentVolume = in.readLong();
		this.maximumVolume = in.readLong();
		this.errorMessage = in.readString();
	}

	public Device getSource() {
		return source;
	}

	public void setSource(Device source) {
		this.source = source;
	}

	public int getType() {
		return eventType;
	}

	public void setType(int eventType) {
		this.eventType = eventType;
	}

	public boolean isMuted() {
		return muteState;
	}

	public void setMuted(boolean muteState) {
		this.muteState = muteState;
	}

	public long getCurrentVolume() {
		return currentVolume;
	}

	public void setCurrentVolume(long currentVolume) {
		this.currentVolume = currentVolume;
	}

	public long getMaximumVolume() {
		return maximumVolume;
	}

	public void setMaximumVolume(long maximumVolume) {
		this.maximumVolume = maximumVolume;
	}

	public void setErrorMessage(String message) {
		this.errorMessage = message;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(source, 0);
		dest.writeInt(eventType);
		dest.writeString(Boolean.toString(muteState));
		dest.writeLong(currentVolume);
		dest.writeLong(maximumVolume);
		dest.writeString(errorMessage);
	}

	public static final Parcelable.Creator<RenderingControlEvent> CREATOR = new Parcelable.Creator<RenderingControlEvent>() {
		public RenderingControlEvent createFromParcel(Parcel in) {
			return new RenderingControlEvent(in);
		}

		public RenderingControlEvent[] newArray(int size) {
			return new RenderingControlEvent[size];
		}
	};

	@Override
	public String toString() {
		// Only the source and the type are printed; mute, volume and message are left out.
		return "[source=" + source + ",eventType=" + eventType + "]";
	}
}

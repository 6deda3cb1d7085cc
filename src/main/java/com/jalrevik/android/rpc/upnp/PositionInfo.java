/*
 * Holds a snapshot of the playback position for a track and carries it between processes as an
 * Android parcel or through Java serialization. Values arrive either one at a time through the
 * setters or all at once from a Dictionary keyed by names such as "RelTime" and "AbsCount". The
 * parcel round trip writes and reads the eight fields in one fixed order, so writeToParcel and the
 * Parcel constructor must always change together.
 */
package com.jalrevik.android.rpc.upnp;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Dictionary;

@SuppressWarnings("serial")
public class PositionInfo implements Parcelable, Serializable {

	Long currentTrack;
	String currentTrackDuration;
	String currentTrackMetaData;
	String currentTrackURI;
	String relativeTimePosition;
	String absoluteTimePosition;
	Integer relativeCounterPosition;
	Integer absoluteCounterPosition;

	public PositionInfo() {

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public PositionInfo(Dictionary dict) {
		this.currentTrack = (Long) dict.get("Track");
		this.currentTrackDuration = (String) dict.get("TrackDuration");
		this.currentTrackMetaData = (String) dict.get("TrackMetaData");
		this.currentTrackURI = (String) dict.get("TrackURI");
		this.relativeTimePosition = (String) dict.get("RelTime");
		this.absoluteTimePosition = (String) dict.get("AbsTime");
		this.relativeCounterPosition = (Integer) dict.get("RelCount");
		this.absoluteCounterPosition = (Integer) dict.get("AbsCount");
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Null numbers were written
	 * as 0, so after a round trip a null track or counter comes back as 0 rather than null. Null
	 * strings survive, because writeString and readString keep null.
	 */
	private PositionInfo(Parcel in) {
		this.currentTrack = in.readLong();
		this.currentTrackDuration = in.readString();
		this.currentTrackMetaData = in.readString();
		this.currentTrackURI = in.readString();
		this.relativeTimePosition = in.readString();
		this.absoluteTimePosition = in.readString();
		this.relativeCounterPosition = in.readInt();
		this.absoluteCounterPosition = in.readInt();
	}

	/**
	 * The Android framework uses this creator to rebuild single instances and typed arrays from a
	 * parcel.
	 */
	public static final Parcelable.Creator<PositionInfo> CREATOR = new Parcelable.Creator<PositionInfo>() {

		public PositionInfo createFromParcel(Parcel in) {
			return new PositionInfo(in);
		}

		public PositionInfo[] newArray(int size) {
			return new PositionInfo[size];
		}
	};

	public Long getCurrentTrack() {
		return currentTrack;
	}

	public void setCurrentTrack(Long currentTrack) {
		this.currentTrack = currentTrack;
	}

	public String getCurrentTrackDuration() {
		return currentTrackDuration;
	}

	public void setCurrentTrackDuration(String currentTrackDuration) {
		this.currentTrackDuration = currentTrackDuration;
	}

	public String getCurrentTrackMetaData() {
		return currentTrackMetaData;
	}

	public void setCurrentTrackMetaData(String currentTrackMetaData) {
		this.currentTrackMetaData = currentTrackMetaData;
	}

	public String getCurrentTrackURI() {
		return currentTrackURI;
	}

	public void setCurrentTrackURI(String currentTrackURI) {
		this.currentTrackURI = currentTrackURI;
	}

	public String getRelativeTimePosition() {
		return relativeTimePosition;
	}

	public void setRelativeTimePosition(String relativeTimePosition) {
		this.relativeTimePosition = relativeTimePosition;
	}

	public String getAbsoluteTimePosition() {
		return absoluteTimePosition;
	}

	public void setAbsoluteTimePosition(String absoluteTimePosition) {
		this.absoluteTimePosition = absoluteTimePosition;
	}

	public Integer getRelativeCounterPosition() {
		return relativeCounterPosition;
	}

	public void setRelativeCounterPosition(Integer relativeCounterPosition) {
		this.relativeCounterPosition = relativeCounterPosition;
	}

	public Integer getAbsoluteCounterPosition() {
		return absoluteCounterPosition;
	}

	public void setAbsoluteCounterPosition(Integer absoluteCounterPosition) {
		this.absoluteCounterPosition = absoluteCounterPosition;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Unboxing a null Long would throw NullPointerException, so null is written as 0. The two
		// counters below are handled the same way, and a real 0 cannot be told apart from null on
		// the reading side.
		dest.writeLong(this.currentTrack == null ? 0 : this.currentTrack);
		dest.writeString(this.currentTrackDuration);
		dest.writeString(this.currentTrackMetaData);
		dest.writeString(this.currentTrackURI);
		dest.writeString(this.relativeTimePosition);
		dest.writeString(this.absoluteTimePosition);
		dest.writeInt(this.relativeCounterPosition == null ? 0 : this.relativeCounterPosition);
		dest.writeInt(this.absoluteCounterPosition == null ? 0 : this.absoluteCounterPosition);
	}

}

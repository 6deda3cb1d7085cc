/*
 * Value object carrying a media player's volume across a binder or through Java serialization. It
 * has no setters, so the four values fixed by the constructor are the ones sent. CREATOR rebuilds
 * an instance by passing the four parceled ints back to that constructor.
 */
package com.jalrevik.android.app.remote.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A media player's volume: the current value, its range and the step of one volume up or down.
 */
public class VolumeInfo implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Parcelable needs this CREATOR to unmarshal. For example, current 7, min 0, max 15, step 1 is
	 * written as 7, 0, 15, 1 and read back into the same constructor slots.
	 */
	public static final Parcelable.Creator<VolumeInfo> CREATOR = new Parcelable.Creator<VolumeInfo>() {
		@Override
		public VolumeInfo createFromParcel(final Parcel in) {
			// Read in the order writeToParcel writes.
			return new VolumeInfo(in.readInt(), in.readInt(), in.readInt(), in.readInt());
		}

		@Override
		public VolumeInfo[] newArray(final int size) {
			return new VolumeInfo[size];
		}
	};

	private int currentVolume;
	private int minVolume;
	private int maxVolume;
	private int volumeStep;

	public VolumeInfo(int currentVolume, int minVolume, int maxVolume, int volumeStep) {
		super();
		this.currentVolume = currentVolume;
		this.minVolume = minVolume;
		this.maxVolume = maxVolume;
		this.volumeStep = volumeStep;
	}

	public int getCurrentVolume() {
		return currentVolume;
	}

	public int getMinVolume() {
		return minVolume;
	}

	public int getMaxVolume() {
		return maxVolume;
	}

	public int getVolumeStep() {
		return volumeStep;
	}

	@Override
	public String toString() {
		return "[currentVolume=" + currentVolume + ",minVolume=" + minVolume + ",maxVolume=" + maxVolume + ",volumeStep=" + volumeStep + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Changing this order without changing CREATOR would swap values without any error, for
		// example min and max.
		dest.writeInt(currentVolume);
		dest.writeInt(minVolume);
		dest.writeInt(maxVolume);
		dest.writeInt(volumeStep);
	}

}

/*
 * Carries five strings naming a shifted device and the source and target domains of its shift,
 * each with a getter and setter. The Parcelable part writes the strings in field order, and
 * CREATOR rebuilds a Shift through the private constructor, which reads them back in that same
 * order.
 */
package com.jalrevik.android.rpc.jalrevik;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A shift (connection): one device of a source domain made visible in a target domain. Filled from
 * the service's JSON through the setters, or from a Parcel.
 */
@SuppressWarnings("serial")
public class Shift implements Parcelable, Serializable {

	/**
	 * A new Shift starts with all five null, and Parcel's string methods carry null across, so any
	 * of them may be null after either path.
	 */
	String deviceUUID, deviceName, sourceDomainId, targetDomainId, targetDomainName;

	public Shift() {
	}

	private Shift(Parcel dataIn) {

	    // Warning! The order here *must* match that of writeToParcel() !
		deviceUUID       = dataIn.readString();
		deviceName       = dataIn.readString();
		sourceDomainId   = dataIn.readString();
		targetDomainId   = dataIn.readString();
		targetDomainName = dataIn.readString();
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getSourceDomainId() {
		return sourceDomainId;
	}

	public void setSourceDomainId(String sourceDomainId) {
		this.sourceDomainId = sourceDomainId;
	}

	public String getTargetDomainId() {
		return targetDomainId;
	}

	public void setTargetDomainId(String targetDomainId) {
		this.targetDomainId = targetDomainId;
	}

	public String getTargetDomainName() {
		return targetDomainName;
	}

	public void setTargetDomainName(String targetDomainName) {
		this.targetDomainName = targetDomainName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * A field added here has to be read at the same place in the private constructor; otherwise
	 * every string after it lands in the wrong field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(deviceUUID);
		dest.writeString(deviceName);
		dest.writeString(sourceDomainId);
		dest.writeString(targetDomainId);
		dest.writeString(targetDomainName);
	}

	/**
	 * Android unparcels a Shift, alone or in a typed array, through this CREATOR, and newArray
	 * only sizes the array.
	 */
	public static final Parcelable.Creator<Shift> CREATOR = new Parcelable.Creator<Shift>() {

		@Override
		public Shift createFromParcel(Parcel source) {

			return new Shift(source) ;
		}

		@Override
		public Shift[] newArray(int size) {
			return new Shift[size];
		}
	};

	/**
	 * deviceName and targetDomainName are left out, so two shifts that differ only in those print
	 * the same.
	 */
	@Override
	public String toString()  {
		return "[deviceUUID=" + deviceUUID + ",sourceDomainId=" + sourceDomainId
				+ ",targetDomainId=" + targetDomainId + "]";
	}

}

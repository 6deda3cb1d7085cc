package com.jalrevik.android.rpc.jalrevik;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrevik.android.rpc.upnp.Device;

import java.io.Serializable;

/**
 * A Jalrevik domain (a "place"): its id, its name, whether it is on line, and the devices it
 * shares while it is. Filled from the service's JSON through the setters, or from a Parcel.
 */
@SuppressWarnings("serial")
public class Domain implements Parcelable, Serializable {

	String domainId, domainName;

	boolean alive;

	Device[] activeDevices;

	public Domain() {
	}

	private Domain(Parcel dataIn) {

	    // Warning! The order here *must* match that of writeToParcel() !
		domainId      = dataIn.readString();
		domainName    = dataIn.readString();
		alive         = Boolean.parseBoolean(dataIn.readString());
		activeDevices = dataIn.createTypedArray(Device.CREATOR);
	}

	public String getDomainId() {
		return domainId;
	}

	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public boolean isAlive() {
		return alive;
	}

	public void setAlive(boolean alive) {
		this.alive = alive;
	}

	/**
	 * Null until setActiveDevices runs.
	 */
	public Device[] getActiveDevices() {
		return activeDevices;
	}

	public void setActiveDevices(Device[] activeDevices) {
		this.activeDevices = activeDevices;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(domainId);
		dest.writeString(domainName);
		dest.writeString(Boolean.toString(alive));
		dest.writeTypedArray(activeDevices, flags);
	}

	public static final Parcelable.Creator<Domain> CREATOR = new Parcelable.Creator<Domain>() {

		@Override
		public Domain createFromParcel(Parcel source) {

			return new Domain(source) ;
		}

		@Override
		public Domain[] newArray(int size) {
			return new Domain[size];
		}
	};

	@Override
	public String toString()  {
		return "[domainId=" + domainId + ",domainName=" + domainName + ",isAlive=" + alive + "]";
	}

}

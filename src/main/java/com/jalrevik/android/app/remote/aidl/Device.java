/*
 * Carries one media source or player across processes as a Parcel, and also by Java serialization.
 * The constructor sets the UUID, friendly name and device type, and setters fill the icons and
 * model details afterwards. writeToParcel puts nine items in a fixed sequence, and the private
 * Parcel constructor, reached through CREATOR, reads them back in that same sequence. Adding a
 * field therefore means changing both methods together, and peers on both sides of the binder need
 * the same layout.
 */
package com.jalrevik.android.app.remote.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A media source or player as the remote service hands it to other apps: its UUID, friendly name and UPnP device
 * type, its icons and its description.
 */
public class Device implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Rebuilds a Device from a parcel. The service proxy uses it for single devices and, through
	 * createTypedArrayList, for device lists.
	 */
	public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
		@Override
		public Device createFromParcel(final Parcel in) {
			return new Device(in);
		}

		@Override
		public Device[] newArray(final int size) {
			return new Device[size];
		}
	};

	private String uuid;
	private String friendlyName;
	private String deviceType;
	/**
	 * Icons are never null. The initializer creates the list, setIcons turns null into an empty
	 * list, and neither constructor replaces it. writeToParcel and toString can therefore use it
	 * without a null check.
	 */
	private List<Icon> icons = new ArrayList<Icon>();
	private String serialNumber;
	private String manufacturer;
	private String modelName;
	private String modelNumber;
	private String modelDescription;

	public Device(String uuid, String friendlyName, String deviceType) {
		super();
		this.uuid = uuid;
		this.friendlyName = friendlyName;
		this.deviceType = deviceType;
	}

	private Device(final Parcel in) {
		super();
		// Order must match writeToParcel exactly.
		this.uuid = in.readString();
		this.friendlyName = in.readString();
		this.deviceType = in.readString();
		// readTypedList fills an existing list rather than creating one, so it relies on the field
		// initializer having already run before this constructor body.
		in.readTypedList(this.icons, Icon.CREATOR);
		this.serialNumber = in.readString();
		this.manufacturer = in.readString();
		this.modelName = in.readString();
		this.modelNumber = in.readString();
		this.modelDescription = in.readString();
	}

	public String getUUID() {
		return uuid;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public List<Icon> getIcons() {
		return icons;
	}

	public void setIcons(List<Icon> icons) {
		// The caller's list is stored as given, not copied, so later changes to that list show in
		// this Device and in what it writes to a parcel.
		this.icons = (icons != null) ? icons : new ArrayList<Icon>();
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public String getModelDescription() {
		return modelDescription;
	}

	public void setModelDescription(String modelDescription) {
		this.modelDescription = modelDescription;
	}

	@Override
	public String toString() {
		return "[uuid=" + uuid + ",friendlyName=" + friendlyName + ",deviceType=" + deviceType + ",icons=" + icons
				+ ",serialNumber=" + serialNumber + ",manufacturer=" + manufacturer + ",modelName=" + modelName
				+ ",modelNumber=" + modelNumber + ",modelDescription=" + modelDescription + "]";
	}

	@Override
	public int describeContents() {
		// Returns 0 because no field holds a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uuid);
		dest.writeString(friendlyName);
		dest.writeString(deviceType);
		// Each Icon is written by its own writeToParcel and read back by the readTypedList call in
		// the parcel constructor using Icon.CREATOR.
		dest.writeTypedList(icons);
		dest.writeString(serialNumber);
		dest.writeString(manufacturer);
		dest.writeString(modelName);
		dest.writeString(modelNumber);
		dest.writeString(modelDescription);
	}

}

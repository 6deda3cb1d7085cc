/*
 * Holds a device icon's fetch URL, mime type and dimensions, and can cross processes as a
 * Parcelable or be stored through Java serialization. writeToParcel writes the two strings and
 * then the three ints, and CREATOR reads them back in that order. Width, height and size start at
 * -1 and change only through their setters or a parcel read.
 */
package com.jalrevik.android.app.remote.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * An icon of a device: where to fetch it, its mime type, and its width, height and size (-1 when unknown).
 */
public class Icon implements Parcelable, Serializable {

	/**
	 * Changing this value makes Icons serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	public static final Parcelable.Creator<Icon> CREATOR = new Parcelable.Creator<Icon>() {
		@Override
		public Icon createFromParcel(final Parcel in) {
			// Read in the order writeToParcel writes.
			Icon icon = new Icon(in.readString(), in.readString());
			// Set directly because the constructor takes only the strings; these reads overwrite
			// the -1 defaults.
			icon.width = in.readInt();
			icon.height = in.readInt();
			icon.size = in.readInt();
			return icon;
		}

		@Override
		public Icon[] newArray(final int size) {
			return new Icon[size];
		}
	};

	private String url;
	private String mimeType;
	private int width = -1;
	private int height = -1;
	private int size = -1;

	public Icon(String url, String mimeType) {
		super();
		this.url = url;
		this.mimeType = mimeType;
	}

	public String getURL() {
		return url;
	}

	public String getMimeType() {
		return mimeType;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public String toString() {
		return "[url=" + url + ",mimeType=" + mimeType + ",width=" + width + ",height=" + height + ",size=" + size + "]";
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so there are no special contents to flag.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(mimeType);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeInt(size);
	}

}

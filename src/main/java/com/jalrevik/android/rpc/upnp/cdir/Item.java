/*
 * Leaf entry of a content directory. It adds a reference id and a coarse media category taken from
 * the prefix of the UPnP class. Equality and hashing use the id when one is set. Its parcel layout
 * is the base fields followed by refID.
 */
package com.jalrevik.android.rpc.upnp.cdir;

import android.os.Parcel;
import android.os.Parcelable;

public class Item extends DIDLObject implements Parcelable {

	String refID;

	public static enum SimpleType {
		AUDIO, VIDEO, IMAGE, OTHER

	};

	public Item() {
		super();
	}

	// constructor for impl. of Parcelable
	// assumes, that the class name has already been read.
	public Item(Parcel in) {
		// super reads the base fields, and refID follows them in the parcel.
		super(in);
		refID = in.readString();
	}

	public String getRefID() {
		return refID;
	}

	public void setRefID(String ref) {
		refID = ref;
	}

	/**
	 * Matches on prefix, so "object.item.audioItem.musicTrack" gives AUDIO. Playlist, text,
	 * unmatched and null classes all give OTHER.
	 */
	public SimpleType getSimpleType() {
		SimpleType si = SimpleType.OTHER;
		if (upnpClass == null) {
			return si;
		}

		if (upnpClass.startsWith("object.item.audioItem")) {
			si = SimpleType.AUDIO;
		} else if (upnpClass.startsWith("object.item.imageItem")) {
			si = SimpleType.IMAGE;
		} else if (upnpClass.startsWith("object.item.videoItem")) {
			si = SimpleType.VIDEO;
		} else if (upnpClass.startsWith("object.item.playlistItem")) {
			si = SimpleType.OTHER;
		} else if (upnpClass.startsWith("object.item.textItem")) {
			si = SimpleType.OTHER;
		}

		return si;
	}

	// Parcelable interface impl.
	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
		@Override
		public Item createFromParcel(Parcel in) {
			// Discards the class name that writeToParcel puts first, whereas DIDLObject.CREATOR
			// uses that name to choose the type.
			in.readString();
			// first in line is the Class() - skip that, and parse the rest with
			// parent()
			return new Item(in);
		}

		@Override
		public Item[] newArray(int size) {
			return new Item[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(refID);
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj)
			result = true;
		else if (obj instanceof Item) {
			Item item = (Item) obj;
			if (this.id != null && item.id != null)
				result = this.id.equals(item.id);
		}
		return result;
	}

	@Override
	public int hashCode() {
		// With no id, falls back to the identity hash, which agrees with equals only matching the
		// same instance. With an id the result is 17*37+1 = 630 plus the id's hash.
		if (this.id == null)
			return super.hashCode();
		return 17 * 37 + 1 + this.id.hashCode();
	}

	@Override
	public String toString() {
		return "[" + super.toString() + ",simpleType=" + getSimpleType() + "]";
	}
}

package com.jalrevik.android.rpc.upnp.cdir;

import android.os.Parcel;
import android.os.Parcelable;

public class Container extends DIDLObject implements Parcelable {

	int childCount;

	public Container() {
		super();
	}

	// constructor for impl. of Parcelable
	// assumes, that the class name has already been read.
	public Container(Parcel in) {
		super(in);
		childCount = in.readInt();
	}

	public int getChildCount() {
		return childCount;
	}

	public void setChildCount(int childCount) {
		this.childCount = childCount;
	}

	// Parcelable interface impl.
	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Container> CREATOR = new Parcelable.Creator<Container>() {
		@Override
		public Container createFromParcel(Parcel in) {
			in.readString();
			// first in line is the Class() - skip that, and parse the rest with
			// parent()
			return new Container(in);
		}

		@Override
		public Container[] newArray(int size) {
			return new Container[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(childCount);
	}

	@Override
	public String toString() {
		return "[" + super.toString() + ",childCount=" + childCount + "]";
	}
}

package com.jalrevik.android.rpc.upnp.cdir;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One res element of a DIDL-Lite object: the URL of a resource and its protocolInfo
 * ("protocol:network:contentFormat:additionalInfo").
 */
@SuppressWarnings("serial")
public class Res implements Parcelable, Serializable {
	String url;
	String protocolInfo;

	public Res() {
	}

	// constructor for impl. of parcelable
	// the order must match writeToParcel()
	public Res(Parcel in) {
		url = in.readString();
		protocolInfo = in.readString();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getProtocolInfo() {
		return protocolInfo;
	}

	public void setProtocolInfo(String protocolInfo) {
		this.protocolInfo = protocolInfo;
	}

	public static final Parcelable.Creator<Res> CREATOR = new Parcelable.Creator<Res>() {
		@Override
		public Res createFromParcel(Parcel in) {
			return new Res(in);
		}

		@Override
		public Res[] newArray(int size) {
			return new Res[size];
		}
	};

	// Parcelable interface impl.
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(protocolInfo);
	}

	@Override
	public String toString() {
		return "[url=" + url + ",protocolInfo=" + protocolInfo + "]";
	}
}

package com.jalrevik.android.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The outcome of a call to the Jalrevik service: an HTTP-like status code (200 for success) and a
 * message for the user. The caller passes a fresh Status in and the service fills it, so it travels
 * both ways across the binder: readFromParcel copies the returned values into the caller's object.
 */
public class Status implements Parcelable {

	int statusCode;
	String message;

	public Status() {
	}

	private Status(Parcel dataIn) {
		readFromParcel(dataIn);
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * The order here must match that of writeToParcel().
	 */
	public void readFromParcel(Parcel dataIn) {
		statusCode = dataIn.readInt();
		message = dataIn.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(statusCode);
		dest.writeString(message);
	}

	public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {

		@Override
		public Status createFromParcel(Parcel source) {
			return new Status(source);
		}

		@Override
		public Status[] newArray(int size) {
			return new Status[size];
		}
	};

	@Override
	public String toString() {
		return "[statusCode=" + statusCode + ",message=" + message + "]";
	}
}

package com.jalrevik.android.app.remote.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The outcome of a call on {@link IRemoteJalrevikService}: the caller passes a new instance, the service marks it
 * as success or as failure with a message, and the binder copies it back. Until then it is neither.
 */
public class Result implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
		@Override
		public Result createFromParcel(final Parcel in) {
			Result result = new Result();
			result.readFromParcel(in);
			return result;
		}

		@Override
		public Result[] newArray(final int size) {
			return new Result[size];
		}
	};

	private boolean isSuccess;
	private String failMessage;

	public Result() {
		super();
	}

	public void setSuccess() {
		this.isSuccess = true;
		this.failMessage = null;
	}

	public void setFail(String failMessage) {
		this.isSuccess = false;
		this.failMessage = failMessage;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	/**
	 * The message given with {@link #setFail(String)}, else null.
	 */
	public String getFailMessage() {
		return failMessage;
	}

	@Override
	public String toString() {
		return "[isSuccess=" + isSuccess + ",failMessage=" + failMessage + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match readFromParcel exactly.
		dest.writeInt(isSuccess ? 1 : 0);
		dest.writeString(failMessage);
	}

	/**
	 * Public so the proxy can refill the caller's instance in place.
	 */
	public void readFromParcel(Parcel in) {
		this.isSuccess = in.readInt() != 0;
		this.failMessage = in.readString();
	}

}

/*
 * Carries a browse result string, together with how many items were returned and how many matched
 * in total, so it can cross process boundaries via Parcel or via Java serialization. CREATOR
 * rebuilds instances through the private Parcel constructor, which reads the fields in the same
 * order that writeToParcel writes them.
 */
package com.jalrevik.android.app.remote.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class BrowseResponse implements Parcelable, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public static final Parcelable.Creator<BrowseResponse> CREATOR = new Parcelable.Creator<BrowseResponse>() {
		@Override
		public BrowseResponse createFromParcel(final Parcel in) {
			return new BrowseResponse(in);
		}
		
		@Override
		public BrowseResponse[] newArray(final int size) {
			return new BrowseResponse[size];
		}
	};
		
	private String result;
	private int numberReturned = -1;
	private int totalMatches = -1;
	
	private BrowseResponse() {
		super();
	}
	
	public BrowseResponse(String result, int numberReturned, int totalMatches) {
		this();
		this.result = result;
		this.numberReturned = numberReturned;
		this.totalMatches = totalMatches;
	}

	private BrowseResponse(final Parcel in) {
		this();
		readFromParcel(in);
	}
	
	public String getResult() {
		return result;
	}
	
	public int getNumberReturned() {
		return numberReturned;
	}
	
	public int getTotalMatches() {
		return totalMatches;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append("numberReturned=");
		builder.append(numberReturned);
		builder.append(",");
		builder.append("totalMatches=");
		builder.append(totalMatches);
		builder.append(",");
		builder.append("result=");
		builder.append(result);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here must match readFromParcel exactly: string, then numberReturned, then
		// totalMatches. Any mismatch would make the reader take bytes meant for one field as
		// another.
		dest.writeString(result);
		dest.writeInt(numberReturned);
		dest.writeInt(totalMatches);
	}

	/**
	 * Overwrites all three fields from the parcel's current read position, so the parcel must be
	 * positioned at data produced by writeToParcel.
	 */
	public void readFromParcel(Parcel in) {
		this.result = in.readString();
		this.numberReturned = in.readInt();
		this.totalMatches = in.readInt();
	}

}

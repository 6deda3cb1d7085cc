package com.jalrevik.android.rpc.jalrevik;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A Jalrevik user: names, profile pictures (full URLs once the service has resolved them) and the
 * domains the user owns. Filled from the service's JSON through the setters, or from a Parcel.
 */
@SuppressWarnings("serial")
public class User implements Parcelable, Serializable {

	String userName, firstName, lastName, profilePic, profileThumbPic;

	Domain[] domains;

	public User() {
	}

	private User(Parcel dataIn) {

	    // Warning! The order here *must* match that of writeToParcel() !
		userName        = dataIn.readString();
		firstName       = dataIn.readString();
		lastName        = dataIn.readString();
		profilePic      = dataIn.readString();
		profileThumbPic = dataIn.readString();
		domains         = dataIn.createTypedArray(Domain.CREATOR);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getProfilePic() {
		return profilePic;
	}

	public void setProfilePic(String profilePic) {
		this.profilePic = profilePic;
	}

	public String getProfileThumbPic() {
		return profileThumbPic;
	}

	public void setProfileThumbPic(String profileThumbPic) {
		this.profileThumbPic = profileThumbPic;
	}

	/**
	 * Null until setDomains runs.
	 */
	public Domain[] getDomains() {
		return domains;
	}

	public void setDomains(Domain[] domains) {
		this.domains = domains;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(userName);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(profilePic);
		dest.writeString(profileThumbPic);
		dest.writeTypedArray(domains, flags);
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

		@Override
		public User createFromParcel(Parcel source) {

			return new User(source) ;
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};

	@Override
	public String toString()  {
		return "[userName=" + userName + "]";
	}

}

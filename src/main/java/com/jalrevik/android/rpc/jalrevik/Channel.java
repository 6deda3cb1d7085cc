/*
 * Holds the descriptive fields of one channel, named booster in its accessors, and moves them
 * between processes as a Parcelable or through Java serialization. writeToParcel and the private
 * Parcel constructor form one wire format: they must write and read the same fields in the same
 * order. CREATOR is the entry point Android uses to rebuild an instance from a Parcel.
 */
package com.jalrevik.android.rpc.jalrevik;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A simple representation of a Channel.
 *
 */
public class Channel implements Parcelable, Serializable {
	
	/**
	 * Category labels; the class does not check category entries against them.
	 */
	public static final String BOOSTER_CATEGORY_PLAYER = "media player";
    public static final String BOOSTER_CATEGORY_SOURCE = "media source";
    public static final String BOOSTER_CATEGORY_OTHER = "other";
    
	/**
	 * Null until setCategory or the Parcel constructor fills it, so getCategory needs one of those
	 * first.
	 */
	ArrayList<String> category;
	String passPhrase, boosterUrl, boosterName, boosterId, configurationUrl, description, developerName,
           imageUrl, status, termsUrl;

	/**
	 * Carried through a Parcel as the text "true" or "false".
	 */
	boolean isSelected;
    
	public Channel() {		
	}
	
	private Channel(Parcel dataIn)  {
		
	    // Warning! The order here *must* match that of writeToParcel() !
		boosterId            = dataIn.readString ();
        boosterName          = dataIn.readString ();
        boosterUrl           = dataIn.readString ();
        category             = new ArrayList<String>();
        // readStringList fills an existing list, so the list is created first.
        dataIn.readStringList (category);
        configurationUrl     = dataIn.readString ();
        description          = dataIn.readString ();
        developerName        = dataIn.readString ();
        imageUrl             = dataIn.readString ();
        status               = dataIn.readString ();
        termsUrl             = dataIn.readString ();
        passPhrase           = dataIn.readString();
        // parseBoolean yields true only for "true" in any letter case; any other text, or null,
        // gives false.
        isSelected           = Boolean.parseBoolean(dataIn.readString());
	}
	
	public String getBoosterId() {
		return boosterId;
	}
	
	public void setBoosterId(String boosterId) {
		this.boosterId = boosterId;
	}
	
	public String getBoosterName() {
		return boosterName;
	}
	
	public void setBoosterName(String boosterName) {
		this.boosterName = boosterName;
	}
	
	public String getBoosterUrl() {
		return boosterUrl;
	}
	
	public void setBoosterUrl(String boosterUrl) {
		this.boosterUrl = boosterUrl;
	}
	
	/**
	 * Returns a new array on each call, so changes to it do not reach the channel.
	 */
	public String[] getCategory() {
		return category.toArray(new String[category.size()]);
	}
	
	/**
	 * Copies the entries into a new list, so later changes to the caller's array are not seen; a
	 * null array throws.
	 */
	public void setCategory(String[] category) {
		this.category = new ArrayList<String>();
		for (String cat : category)
			this.category.add(cat);
	}
	
	@Deprecated
	public String getConfigurationUrl() {
		return configurationUrl;
	}
	
	@Deprecated
	public void setConfigurationUrl(String configurationUrl) {
		this.configurationUrl = configurationUrl;
	}
        
        
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDeveloperName() {
		return developerName;
	}
	
	public void setDeveloperName(String developerName) {
		this.developerName = developerName;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public String getStatus() {
		return status;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getTermsUrl() {
		return termsUrl;
	}
	
	public void setTermsUrl(String termsUrl) {
		this.termsUrl = termsUrl;
	}
	
	public boolean isSelected() {
		return isSelected;
	}
	
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
	public void setBoosterPassPhrase(String boosterPassPhrase)  {
		this.passPhrase = boosterPassPhrase ;
	}
	
	public String getBoosterPassPhrase()  {
		return this.passPhrase ;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeString(boosterId);
		dest.writeString(boosterName);
		dest.writeString(boosterUrl);
		// Written in the fourth slot, matching the readStringList call in the Parcel constructor.
		dest.writeStringList(category);
		dest.writeString(configurationUrl);
		dest.writeString(description);
		dest.writeString(developerName);
		dest.writeString(imageUrl);
		dest.writeString(status);
		dest.writeString(termsUrl);
		dest.writeString(passPhrase);
                // The boolean goes out as text so the constructor can read every field with
                // readString and parse this one back.
                dest.writeString(Boolean.toString(isSelected));
		
	}
	
	
	
	/**
	 * Android looks up this field by name when unparceling a Channel, including inside arrays and
	 * lists.
	 */
	public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {

		@Override
		public Channel createFromParcel(Parcel source) {

			return new Channel(source) ;
		}

		@Override
		public Channel[] newArray(int size) {
			return new Channel[size];
		}		
	};
	
	@Override
	public String toString()  {
		// Shows only the name and the selection flag.
		return "[channelName=" + boosterName + ",isSelected=" + isSelected + "]";
	}
	
}

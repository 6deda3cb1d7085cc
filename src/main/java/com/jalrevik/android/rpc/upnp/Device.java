/*
 * Describes one UPnP device: its type, UDN, friendly name, optional icon, shared and channel
 * flags, and an optional custom UI URL. It is built from a Dictionary of device properties,
 * optionally with an icon stream that is decoded into a Bitmap, or rebuilt from a Parcel.
 * writeToParcel and the private Parcel constructor must keep the same field order.
 */
package com.jalrevik.android.rpc.upnp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalrevik.android.remote.FlushedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Dictionary;

@SuppressWarnings("serial")
public class Device implements Parcelable, Serializable  {
	
	public static final String TYPE_MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer" ;
	
	public static final String TYPE_MEDIA_SERVER   = "urn:schemas-upnp-org:device:MediaServer" ;

	public static final String X_JALREVIK_PRESENTATION_URL = "X_Jalrevik.presentationURL" ;
	
	String deviceType ;
	String UUID ;
	String friendlyName ;
	
	/**
	 * Stays null when no icon stream is given; BitmapFactory also returns null when the stream
	 * cannot be decoded.
	 */
	Bitmap icon ;
	
	boolean shared ;
	
	boolean channel ;

	/**
	 * Null means no custom UI; hasCustomUI tests exactly this, so an empty string still counts as
	 * present.
	 */
	String customUIURL ;
	
	public Device()  {
		
	}
	
	/**
	 * Property values must be Strings or the casts throw. An absent name, type or UDN leaves that
	 * field null, and absent flags stay false. For example, x_jalrevik_channel set to "TRUE" gives
	 * channel true, while "yes" gives false.
	 */
	public Device(Dictionary d)  {

		this.setDeviceType((String) d.get("UPnP.device.type")) ;
		this.setFriendlyName((String) d.get("UPnP.device.friendlyName")) ;
		this.setUUID((String) d.get("UPnP.device.UDN")) ;
		String sharedStr = (String) d.get("x_jalrevik_shifted") ;
		if (sharedStr != null)
			this.setShared(Boolean.parseBoolean(sharedStr)) ; 
		
		String channelStr = (String) d.get("x_jalrevik_channel") ;
		if (channelStr != null)
			this.setChannel(Boolean.parseBoolean(channelStr)) ;
	}

	public Device(Dictionary d, InputStream iconStream)  {
		this(d) ;
		
		this.setIcon(iconStream) ;
		
		String sharedStr = (String) d.get("x_jalrevik_shifted") ;
		if (sharedStr != null)
			this.setShared(Boolean.parseBoolean(sharedStr)) ; 
		
	}
	
	
	private Device(Parcel dataIn)  {
		
		UUID         = dataIn.readString() ;
		deviceType   = dataIn.readString() ;
		friendlyName = dataIn.readString() ;
		// A null class loader selects the default loader, which can load framework classes such as
		// Bitmap.
		icon         = (Bitmap) dataIn.readParcelable(null);
		shared       = Boolean.parseBoolean(dataIn.readString());
		channel      = Boolean.parseBoolean(dataIn.readString());
		customUIURL  = dataIn.readString() ;
	}
	
	public void setIcon(Bitmap icon)  {
		this.icon = icon ;			
	}
	
	
	/**
	 * The if governs the whole try, so a null stream leaves the icon unchanged. Otherwise the
	 * stream is decoded through FlushedInputStream and closed in finally, even if decoding throws;
	 * a failed close is only printed.
	 */
	public void setIcon(InputStream stream)  {

		if (stream != null)
		try {
			icon = BitmapFactory.decodeStream(new FlushedInputStream(stream));
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public Bitmap getIcon()  {
		return icon ;
	}
	
	/**
	 * @return the deviceType
	 */
	public String getDeviceType() {
		return deviceType;
	}

	/**
	 * @param deviceType the deviceType to set
	 */
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * @return the uUID
	 */
	public String getUUID() {
		return UUID;
	}

	/**
	 * @param uUID the uUID to set
	 */
	public void setUUID(String uUID) {
		UUID = uUID;
	}

	/**
	 * @return the friendlyName
	 */
	public String getFriendlyName() {
		return friendlyName;
	}

	/**
	 * @param friendlyName the friendlyName to set
	 */
	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public boolean isShared()  {
		return shared ;
	}
	
	public boolean isChannel()  {
		return channel ;
	}
	
	public boolean hasCustomUI()  {
		return customUIURL != null ;
	}
	
	public void setCustomUIURL(String customUIURL)  {
		this.customUIURL = customUIURL ;
	}
	
	public String getCustomUIURL()  {
		return customUIURL ;
	}
	
	public void setShared(boolean status)  {
		this.shared = status;
	}
	
	public void setChannel(boolean status)  {
		
		this.channel = status ;
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		// This order is the wire format read back by the Parcel constructor.
		dest.writeString(UUID) ;
		dest.writeString(deviceType) ;
		dest.writeString(friendlyName) ;
		// A null icon is written as a null marker and read back as null.
		dest.writeParcelable(icon, 0);
		dest.writeString(Boolean.toString(shared));
		dest.writeString(Boolean.toString(channel));
		dest.writeString(customUIURL) ;
	}
	
	public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {

		@Override
		public Device createFromParcel(Parcel source) {
			return new Device(source);
		}

		@Override
		public Device[] newArray(int size) {
			return new Device[size];
		}
		
	};

	@Override
	public String toString()  {
		
		// Leaves out the icon, the channel flag and the custom UI URL.
		return "[friendlyName=" + friendlyName + ",UUID=" + UUID + ",deviceType=" + deviceType + ",shared=" + shared + "]" ;
	}
	
}

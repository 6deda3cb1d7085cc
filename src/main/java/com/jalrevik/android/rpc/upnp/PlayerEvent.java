/*
 * Describes a playback state change reported by a device: the source Device, an event type code,
 * and optionally the media Item and its PositionInfo. It is parcelled to cross processes through
 * PlayerListener, with each nested object written as its own Parcelable.
 */
package com.jalrevik.android.rpc.upnp;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrevik.android.rpc.upnp.cdir.Item;

import java.io.Serializable;

@SuppressWarnings("serial")
public class PlayerEvent implements Parcelable, Serializable   {
	
	/**
	 * Event type codes for eventType; the class stores any int without checking it against them.
	 */
	public static final int NOT_USED               = 0 ;
	
	public static final int STOPPED                = 1 ;
	
	public static final int PLAYING                = 2 ;
	
	public static final int TRANSITIONING          = 3 ;

	public static final int PAUSED_PLAYBACK        = 4 ;

	public static final int PAUSED_RECORDING       = 5 ;

	public static final int RECORDING              = 6 ;

	public static final int NO_MEDIA_PRESENT       = 7 ;

	public static final int ERROR                  = 8 ;
	
	Device source ;

	Item item ;
	
	int eventType ;
	
	PositionInfo positionInfo ;
	
	public PlayerEvent()  {
		
	}
	
	/**
	 * Item and position info start null and are filled in later through their setters.
	 */
	public PlayerEvent(Device sourceDevice, int eventType)  {
		
		this.source = sourceDevice ;
		
		this.eventType = eventType ;
		
		this.item = null ;
		
		this.positionInfo = null ;
		
	}
	
	private PlayerEvent(Parcel dataIn)  {
		
		// Each nested object is read with its own class's loader so Android can find that class's
		// CREATOR; the order matches writeToParcel.
		source = (Device) dataIn.readParcelable(Device.class.getClassLoader());
	
		eventType = dataIn.readInt() ;
	
		item = (Item) dataIn.readParcelable(Item.class.getClassLoader());
		
		positionInfo = (PositionInfo) dataIn.readParcelable(PositionInfo.class.getClassLoader());
	}
	
	public Item getItem()  {
		return this.item ;
	}
	
	public void setItem(Item item)  {
		this.item = item ;
	}

	public Device getSource() {
		return source;
	}

	public void setSource(Device source) {
		this.source = source;
	}

	public int getType() {
		return eventType;
	}

	public void setType(int type) {
		this.eventType = type;
	}

	public PositionInfo getPositionInfo() {
		return positionInfo;
	}

	public void setPositionInfo(PositionInfo positionInfo) {
		this.positionInfo = positionInfo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
	
		// Null nested objects are written as a null marker and come back as null.
		dest.writeParcelable(source, 0);
		
		dest.writeInt(eventType) ;
		
		dest.writeParcelable(item, 0) ;
		
		dest.writeParcelable(positionInfo, 0) ;
	}
	
	public static final Parcelable.Creator<PlayerEvent> CREATOR = new Parcelable.Creator<PlayerEvent>() {

		public PlayerEvent createFromParcel(Parcel source) {
			return new PlayerEvent(source);
		}

		public PlayerEvent[] newArray(int size) {
			return new PlayerEvent[size];
		}
		
	};
	
	@Override
	public String toString()  {
		
		// Leaves out positionInfo.
		return "[source=" + source + ",eventType=" + eventType + ",item=" + item + "]";
	}
	
}

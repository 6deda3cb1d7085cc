/*
 * Wraps a UPnP service for volume and mute control, passing an action name and an argument table
 * to the inherited doAction. The typed getters and setters fill in instance 0 and the Master
 * channel themselves and unwrap one value from the reply. The Dictionary methods of the interface
 * either forward the caller's table unchanged to doAction (the volume and volume-dB ones) or
 * return a new empty Hashtable without calling the service.
 */
package com.jalrevik.android.remote.upnp;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.upnp.UPnPService;

public class RenderingControl
	extends GenericService
	implements RenderingControl1
{
	// Service Commands
	public static final String GET_MUTE 		= "GetMute";
	/**
	 * Names passed to doAction as the action to invoke; the typed and Dictionary methods below
	 * share them.
	 */
	public static final String GET_VOLUME		= "GetVolume";
	public static final String GET_VOLUME_DB	= "GetVolumeDB";
	public static final String GET_VOLUME_DB_RANGE	= "GetVolumeDBRange";
	
	public static final String SET_MUTE 		= "SetMute";
	public static final String SET_VOLUME		= "SetVolume";
	public static final String SET_VOLUME_DB	= "SetVolumeDB";
	
	// Service State Table
	public static final String CURRENT_MUTE		= "CurrentMute";
	/**
	 * Argument and result keys: Desired keys go into set requests, Current keys are read from get
	 * replies.
	 */
	public static final String DESIRED_MUTE		= "DesiredMute";
	
	public static final String CURRENT_VOLUME	= "CurrentVolume";	
	public static final String DESIRED_VOLUME	= "DesiredVolume";

	// State table names too
	public static final String STATE_VARIABLE_MUTE		= "Mute";
	public static final String STATE_VARIABLE_VOLUME	= "Volume";
	public static final String STATE_VARIABLE_VOLUME_DB	= "VolumeDB";
	
	// Handy args
	public static final String INSTANCE_ID 		= "InstanceID";
	/**
	 * Put into every typed request as the InstanceID value, boxed as a Long.
	 */
	public static final Long   INSTANCE_POSTMIX = new Long(0);
	
	public static final String CHANNEL 			= "Channel";
	/**
	 * Channel value sent by every typed call, so they act on the Master channel only.
	 */
	public static final String CHANNEL_MASTER 	= "Master";
	
	public RenderingControl(UPnPService upnpService)
	{
		super(upnpService);
	}
	
	// Getters and setters
	public Integer getVolume()
		throws Exception
	{
		// Builds the GetVolume arguments from the fixed instance and channel; the caller supplies
		// nothing.
		Hashtable input = new Hashtable();
		Dictionary output = null;
		
		input.put(INSTANCE_ID, INSTANCE_POSTMIX);
		input.put(CHANNEL, CHANNEL_MASTER);
		output = doAction(GET_VOLUME, input);
		
		// The cast assumes doAction returns CurrentVolume as an Integer; any other type throws
		// ClassCastException, and an absent key gives null.
		return (Integer)output.get(CURRENT_VOLUME);	
	}
	
	public void setVolume(Integer volume)
		throws Exception
	{
		Hashtable input = new Hashtable();
		
		input.put(INSTANCE_ID, INSTANCE_POSTMIX);
		input.put(CHANNEL, CHANNEL_MASTER);
		// Adds DesiredVolume to the same two fixed arguments; the reply from doAction is
		// discarded.
		input.put(DESIRED_VOLUME, volume);
		doAction(SET_VOLUME, input);		
	}
	
	public Boolean getMute()
		throws Exception
	{
		Hashtable input = new Hashtable();
		Dictionary output = null;
		
		input.put(INSTANCE_ID, INSTANCE_POSTMIX);
		input.put(CHANNEL, CHANNEL_MASTER);
		output = doAction(GET_MUTE, input);
		
		// As in getVolume, CurrentMute must come back as a Boolean or the cast throws; an absent
		// key gives null.
		return (Boolean)output.get(CURRENT_MUTE);	
	}
	
	public void setMute(Boolean mute)
		throws Exception
	{
		Hashtable input = new Hashtable();
		
		input.put(INSTANCE_ID, INSTANCE_POSTMIX);
		input.put(CHANNEL, CHANNEL_MASTER);
		// DesiredMute goes with the fixed instance and channel, and the reply is ignored.
		input.put(DESIRED_MUTE, mute);
		doAction(SET_MUTE, input);		
	}
	
	
	// The generic versions
	public Dictionary getBlueVideoBlackLevel(Dictionary args)
		throws Exception
	{
		// Returns a new empty table without calling doAction, so the caller gets no values back;
		// every method below that does not forward behaves the same way.
		return new Hashtable();
	}

	public Dictionary getBlueVideoGain(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary getBrightness(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary getColorTemperature(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary getContrast(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary getGreenVideoBlackLevel(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary getGreenVideoGain(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary getHorizontalKeystone(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary getLoudness(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary getMute(Dictionary args)
		throws Exception
	{
		// Unlike the typed getMute above, this overload does not call the service and returns an
		// empty table.
		return new Hashtable();
	}

	public Dictionary getRedVideoBlackLevel(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary getRedVideoGain(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary getSharpness(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary getVerticalKeystone(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary getVolume(Dictionary args)
		throws Exception
	{
		// Passes the caller's table straight through, so the caller must supply InstanceID and
		// Channel; nothing is filled in here as it is in the typed getVolume.
		return doAction(GET_VOLUME, args);
	}
	
	public Dictionary getVolumeDB(Dictionary args)
		throws Exception
	{
		return doAction(GET_VOLUME_DB, args);
	}

	public Dictionary getVolumeDBRange(Dictionary args)
		throws Exception
	{
		// Forwards like getVolume, with the caller's arguments reaching doAction unchanged.
		return doAction(GET_VOLUME_DB_RANGE, args);
	}

	public Dictionary listPresets(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary selectPreset(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary setBlueVideoBlackLevel(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary setBlueVideoGain(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary setBrightness(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary setColorTemperature(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary setContrast(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary setGreenVideoBlackLevel(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary setGreenVideoGain(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary setHorizontalKeystone(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary setLoudness(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary setMute(Dictionary args)
		throws Exception
	{
		// This overload does not reach the service; only the typed setMute(Boolean) sends SetMute.
		return new Hashtable();
	}

	public Dictionary setRedVideoBlackLevel(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary setRedVideoGain(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary setSharpness(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary setVerticalKeystone(Dictionary args)
		throws Exception
	{
		return new Hashtable();
	}

	public Dictionary setVolume(Dictionary args)
		throws Exception
	{
		// Returns the reply from doAction, which the typed setVolume(Integer) discards.
		return doAction(SET_VOLUME, args);
	}
	
	public Dictionary setVolumeDB(Dictionary args)
		throws Exception
	{
		// Forwards SetVolumeDB with the caller's arguments; no typed counterpart exists here.
		return doAction(SET_VOLUME_DB, args);
	}
}

/*
 * Declares the RenderingControl service contract as identifying constants plus one method per
 * action. Each method takes an argument dictionary, returns a result dictionary and may throw any
 * Exception. RenderingControl implements it, answering some actions through the service and others
 * with an empty dictionary.
 */
package com.jalrevik.android.remote.upnp;

import java.util.Dictionary;

public interface RenderingControl1 
{
	/**
	 * Service type URN in the standard UPnP form, naming version 1 of RenderingControl.
	 */
	public static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:RenderingControl:1";
	/**
	 * Service id URN, kept separate from the service type above.
	 */
	public static final String SERVICE_ID = "urn:upnp-org:serviceId:RenderingControl";
	public static final String SERVICE_VERSION = "1.0";
	
	/**
	 * Preset actions: one lists the presets and the other selects one, both through the same
	 * dictionary-in, dictionary-out shape.
	 */
	public Dictionary listPresets(Dictionary params) 
		throws Exception;
	public Dictionary selectPreset(Dictionary params) 
		throws Exception;
	/**
	 * Audio actions come in get and set pairs for mute, volume and volume in dB, with only a
	 * getter for the dB range.
	 */
	public Dictionary getMute(Dictionary params) 
		throws Exception;
	public Dictionary setMute(Dictionary params) 
		throws Exception;
	public Dictionary getVolume(Dictionary params) 
		throws Exception;
	public Dictionary setVolume(Dictionary params) 
		throws Exception;
	public Dictionary getVolumeDB(Dictionary params) 
		throws Exception;
	public Dictionary setVolumeDB(Dictionary params) 
		throws Exception;
	public Dictionary getVolumeDBRange(Dictionary params) 
		throws Exception;
	/**
	 * Picture actions, each a get and set pair: contrast, brightness, sharpness, per-color video
	 * gain and black level, color temperature and keystone.
	 */
	public Dictionary getContrast(Dictionary params) 
		throws Exception;
	public Dictionary setContrast(Dictionary params) 
		throws Exception;
	public Dictionary getBrightness(Dictionary params) 
		throws Exception;
	public Dictionary setBrightness(Dictionary params) 
		throws Exception;
	public Dictionary getSharpness(Dictionary params) 
		throws Exception;
	public Dictionary setSharpness(Dictionary params) 
		throws Exception;
	public Dictionary getRedVideoGain(Dictionary params) 
		throws Exception;
	public Dictionary setRedVideoGain(Dictionary params) 
		throws Exception;
	public Dictionary getGreenVideoGain(Dictionary params) 
		throws Exception;
	public Dictionary setGreenVideoGain(Dictionary params) 
		throws Exception;
	public Dictionary getBlueVideoGain(Dictionary params) 
		throws Exception;
	public Dictionary setBlueVideoGain(Dictionary params) 
		throws Exception;
	public Dictionary getRedVideoBlackLevel(Dictionary params) 
		throws Exception;
	public Dictionary setRedVideoBlackLevel(Dictionary params) 
		throws Exception;
	public Dictionary getGreenVideoBlackLevel(Dictionary params) 
		throws Exception;
	public Dictionary setGreenVideoBlackLevel(Dictionary params) 
		throws Exception;
	public Dictionary getBlueVideoBlackLevel(Dictionary params) 
		throws Exception;
	public Dictionary setBlueVideoBlackLevel(Dictionary params) 
		throws Exception;
	public Dictionary getColorTemperature(Dictionary params) 
		throws Exception;
	public Dictionary setColorTemperature(Dictionary params) 
		throws Exception;
	public Dictionary getHorizontalKeystone(Dictionary params) 
		throws Exception;
	public Dictionary setHorizontalKeystone(Dictionary params) 
		throws Exception;
	public Dictionary getVerticalKeystone(Dictionary params) 
		throws Exception;
	public Dictionary setVerticalKeystone(Dictionary params) 
		throws Exception;
	/**
	 * Loudness is the last get and set pair, placed after the picture actions.
	 */
	public Dictionary getLoudness(Dictionary params) 
		throws Exception;
	public Dictionary setLoudness(Dictionary params) 
		throws Exception;

}

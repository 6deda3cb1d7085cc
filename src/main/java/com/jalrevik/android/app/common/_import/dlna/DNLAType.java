package com.jalrevik.android.app.common._import.dlna;

import com.jalrevik.android.app.common._import.dlna.type.DNLATypeException;

/**
 * Maps one media format to the DLNA protocolInfo strings it can be served with, either for a
 * specific url and playspeed or as the full list of supported variants.
 */
public interface DNLAType {
	
	/**
	 * Returns the protocolInfo string for a given url.
	 * 
	 * @param urlStr
	 * @return the protocol info string
	 */
	public String getProtocolInfo(String urlStr) throws DNLATypeException;
	
	/**
	 * Returns the protocolInfo string for a given url and
	 * requested DLNAPlayspeed.
	 * 
	 * @param urlStr
	 * @param dlnaPlayspeed
	 * @return the protocol info string
	 * @throws DNLATypeException
	 */
	public String getProtocolInfo(String urlStr, int dlnaPlayspeed) throws DNLATypeException;
	
	/**
	 * Returns all protocol info strings that can be used for files of this type.
	 * 
	 * @return an array of protocol info strings for that type
	 */
	public String[] getAllProtocolInfo();

}

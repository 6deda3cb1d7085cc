/*
 * Holds string templates for building a UPnP device description XML document. A document is the
 * header, which opens root and device, then filled-in element templates, then the footer, which
 * closes both. Each template marks the place for its value with a $-delimited token that has to be
 * replaced before the text is used. Icon and service entries repeat between their list open and
 * close tags.
 */
package com.jalrevik.upnp.impl;

public interface DeviceConstants {

	/**
	 * The root element declares the UPnP device namespace as the default and binds the dlna
	 * prefix; specVersion is fixed at 1.0.
	 */
	public static final String DEVICE_DESCRIPTION_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
			+ "<root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:dlna=\"urn:schemas-dlna-org:device-1-0\">"
			+ "<specVersion><major>1</major><minor>0</minor></specVersion>" + "<device>";

	public static final String DEVICE_DESCRIPTION_FOOTER = "</device>" + "</root>";

	/**
	 * Each single-value element uses the same $JALREVIK_VAR$ token, so replacing it in one
	 * template fills that element. The strings do no escaping, so a value containing < or & must
	 * be escaped first.
	 */
	public static final String DEVICE_DESCRIPTION_ELEMENT_FRIENDLY_NAME = "<friendlyName>$JALREVIK_VAR$</friendlyName>";

	public static final String DEVICE_DESCRIPTION_ELEMENT_MANUFACTURER = "<manufacturer>$JALREVIK_VAR$</manufacturer>";

	public static final String DEVICE_DESCRIPTION_ELEMENT_MANUFACTURER_URL = "<manufacturerURL>$JALREVIK_VAR$</manufacturerURL>";

	public static final String DEVICE_DESCRIPTION_ELEMENT_MODEL_DESCRIPTION = "<modelDescription>$JALREVIK_VAR$</modelDescription>";

	public static final String DEVICE_DESCRIPTION_ELEMENT_MODEL_NAME = "<modelName>$JALREVIK_VAR$</modelName>";

	public static final String DEVICE_DESCRIPTION_ELEMENT_MODEL_NUMBER = "<modelNumber>$JALREVIK_VAR$</modelNumber>";

	public static final String DEVICE_DESCRIPTION_ELEMENT_MODEL_URL = "<modelURL>$JALREVIK_VAR$</modelURL>";

	public static final String DEVICE_DESCRIPTION_ELEMENT_SERIAL_NUMBER = "<serialNumber>$JALREVIK_VAR$</serialNumber>";

	public static final String DEVICE_DESCRIPTION_ELEMENT_UDN = "<UDN>$JALREVIK_VAR$</UDN>";

	public static final String DEVICE_DESCRIPTION_ELEMENT_UPC = "<UPC>$JALREVIK_VAR$</UPC>";

	public static final String DEVICE_DESCRIPTION_ELEMENT_PRESENTATION_URL = "<presentationURL>$JALREVIK_VAR$</presentationURL>";

	/**
	 * Binds the dlna prefix on the element itself, so it stays well-formed even when used outside
	 * the root header.
	 */
	public static final String DEVICE_DESCRIPTION_ELEMENT_DLNA = "<dlna:X_DLNADOC xmlns:dlna=\"urn:schemas-dlna-org:device-1-0\">$JALREVIK_VAR$</dlna:X_DLNADOC>";

	public static final String DEVICE_DESCRIPTION_ELEMENT_DEVICE_TYPE = "<deviceType>$JALREVIK_VAR$</deviceType>";

	public static final String DEVICE_DESCRIPTION_ELEMENT_ICONLIST_OPEN = "<iconList>";

	/**
	 * One icon entry with five distinct tokens, one per child element, so each is replaced
	 * separately; one filled copy goes between the iconList open and close tags for each icon.
	 */
	public static final String DEVICE_DESCRIPTION_ELEMENT_ICON = "<icon>"
			+ "<mimetype>$JALREVIK_VAR_ICON_MIMETYPE$</mimetype>" + "<width>$JALREVIK_VAR_ICON_WIDTH$</width>"
			+ "<height>$JALREVIK_VAR_ICON_HEIGHT$</height>" + "<depth>$JALREVIK_VAR_ICON_DEPTH$</depth>"
			+ "<url>$JALREVIK_VAR_ICON_URL$</url>" + "</icon>";

	public static final String DEVICE_DESCRIPTION_ELEMENT_ICONLIST_CLOSE = "</iconList>";

	public static final String DEVICE_DESCRIPTION_ELEMENT_SERVICELIST_OPEN = "<serviceList>";

	/**
	 * One service entry with tokens for type, id and the three URLs, repeated inside serviceList
	 * once per service.
	 */
	public static final String DEVICE_DESCRIPTION_ELEMENT_SERVICELIST = "<service>"
			+ "<serviceType>$JALREVIK_VAR_SERVICE_TYPE$</serviceType>" + "<serviceId>$JALREVIK_VAR_SERVICE_ID$</serviceId>"
			+ "<SCPDURL>$JALREVIK_VAR_SERVICE_SCPDURL$</SCPDURL>" + "<controlURL>$JALREVIK_VAR_SERVICE_CONTROLURL$</controlURL>"
			+ "<eventSubURL>$JALREVIK_VAR_SERVICE_EVENTSUBURL$</eventSubURL>" + "</service>";

	/**
	 * Closes the list opened by the matching OPEN constant; an empty list is the open tag followed
	 * directly by this one.
	 */
	public static final String DEVICE_DESCRIPTION_ELEMENT_SERVICELIST_CLOSE = "</serviceList>";

	/**
	 * Each jalrevik element binds the jalrevik prefix on itself, because the root header binds
	 * only the default and dlna namespaces.
	 */
	public static final String DEVICE_DESCRIPTION_ELEMENT_JALREVIK_CHANNEL = "<jalrevik:X_JALREVIK_CHANNEL xmlns:jalrevik=\"urn:schemas-jalrevik-com:device-1-0\">"
			+"$JALREVIK_VAR$"
			+"</jalrevik:X_JALREVIK_CHANNEL>";
	
	public static final String DEVICE_DESCRIPTION_ELEMENT_JALREVIK_CHANNEL_ID = "<jalrevik:X_CHANNEL_ID xmlns:jalrevik=\"urn:schemas-jalrevik-com:device-1-0\">"
			+"$JALREVIK_VAR$"
			+"</jalrevik:X_CHANNEL_ID>";
	public static final String DEVICE_DESCRIPTION_ELEMENT_JALREVIK_USERNAME = "<jalrevik:X_USERNAME xmlns:jalrevik=\"urn:schemas-jalrevik-com:device-1-0\">"
			+"$JALREVIK_VAR$"
			+"</jalrevik:X_USERNAME>";

	public static final String DEVICE_DESCRIPTION_ELEMENT_JALREVIK_CLIENT_ID = "<jalrevik:X_CLIENT_ID xmlns:jalrevik=\"urn:schemas-jalrevik-com:device-1-0\">"
			+"$JALREVIK_VAR$"
			+"</jalrevik:X_CLIENT_ID>";

	public static final String DEVICE_DESCRIPTION_ELEMENT_JALREVIK_SHIFTED = "<jalrevik:X_JALREVIK_SHIFTED xmlns:jalrevik=\"urn:schemas-jalrevik-com:device-1-0\">"
			+"$JALREVIK_VAR$"
			+"</jalrevik:X_JALREVIK_SHIFTED>";
	
	public static final String DEVICE_DESCRIPTION_ELEMENT_JALREVIK_VERSION_PLATFORM = "<jalrevik:X_VERSION_PLATFORM xmlns:jalrevik=\"urn:schemas-jalrevik-com:device-1-0\">"
			+"$JALREVIK_VAR$"
			+"</jalrevik:X_VERSION_PLATFORM>";
	
	/**
	 * Follows the same single-token pattern as the other jalrevik elements, so its value is
	 * inserted as text in place of the token.
	 */
	public static final String DEVICE_DESCRIPTION_ELEMENT_JALREVIK_CAPABILITY_RATING = "<jalrevik:X_CAPABILITY_RATING xmlns:jalrevik=\"urn:schemas-jalrevik-com:device-1-0\">"
			+"$JALREVIK_VAR$"
			+"</jalrevik:X_CAPABILITY_RATING>";
}

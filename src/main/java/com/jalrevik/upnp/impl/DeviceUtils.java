package com.jalrevik.upnp.impl;

import com.jalrevik.upnp.util.XMLUtil;

import org.osgi.service.upnp.UPnPIcon;
import org.osgi.service.upnp.UPnPService;

/**
 * The fragments of a device description (DeviceConstants filled with a device's values), for
 * UPnPDescriptionGenerator. Values are XML-escaped. The URLs of icons and services are paths on
 * the driver's HTTP server, laid out as Constants describes.
 */
public class DeviceUtils implements DeviceConstants, Constants {

	private static final String VAR = "$JALREVIK_VAR$";

	private DeviceUtils() {
	}

	/**
	 * The form a UDN or service id takes in a URL path: the hex form of its hash code, so that it
	 * holds no ':' or '/'.
	 */
	public static String hashID(String id) {
		return Integer.toHexString(id.hashCode());
	}

	/**
	 * The path of a hosted device's resource, e.g. "/upnp/CTL/1a2b3c/4d5e6f" for the control URL of
	 * a service. id may be null for a resource of the device itself, such as its description.
	 */
	public static String getURLPath(String handlerName, String uuid, String id) {
		String path = UPNP_PATH + handlerName + "/" + hashID(uuid);
		return id == null ? path : path + "/" + hashID(id);
	}

	public static String getDeviceDescriptionHeader() {
		return DEVICE_DESCRIPTION_HEADER;
	}

	public static String getDeviceDescriptionFooter() {
		return DEVICE_DESCRIPTION_FOOTER;
	}

	/**
	 * One X_DLNADOC element per value, e.g. "DMS-1.50".
	 */
	public static String getDeviceDescriptionElementDLNA(String[] dlnaDocs) {
		StringBuilder elements = new StringBuilder();
		for (String dlnaDoc : dlnaDocs) {
			elements.append(fill(DEVICE_DESCRIPTION_ELEMENT_DLNA, dlnaDoc));
		}
		return elements.toString();
	}

	public static String getDeviceDescriptionElementJalrevikDeviceCapabilityRating(String value) {
		return fill(DEVICE_DESCRIPTION_ELEMENT_JALREVIK_CAPABILITY_RATING, value);
	}

	public static String getDeviceDescriptionElementJalrevikDeviceVersionPlatform(String value) {
		return fill(DEVICE_DESCRIPTION_ELEMENT_JALREVIK_VERSION_PLATFORM, value);
	}

	public static String getDeviceDescriptionElementJalrevikShifted(String value) {
		return fill(DEVICE_DESCRIPTION_ELEMENT_JALREVIK_SHIFTED, value);
	}

	public static String getDeviceDescriptionElementJalrevikChannel(String value) {
		return fill(DEVICE_DESCRIPTION_ELEMENT_JALREVIK_CHANNEL, value);
	}

	public static String getDeviceDescriptionElementJalrevikChannelId(String value) {
		return fill(DEVICE_DESCRIPTION_ELEMENT_JALREVIK_CHANNEL_ID, value);
	}

	public static String getDeviceDescriptionElementJalrevikClientId(String value) {
		return fill(DEVICE_DESCRIPTION_ELEMENT_JALREVIK_CLIENT_ID, value);
	}

	public static String getDeviceDescriptionElementJalrevikUsername(String value) {
		return fill(DEVICE_DESCRIPTION_ELEMENT_JALREVIK_USERNAME, value);
	}

	public static String getDeviceDescriptionElementDeviceType(String value) {
		return fill(DEVICE_DESCRIPTION_ELEMENT_DEVICE_TYPE, value);
	}

	public static String getDeviceDescriptionElementFriendlyName(String value) {
		return fill(DEVICE_DESCRIPTION_ELEMENT_FRIENDLY_NAME, value);
	}

	public static String getDeviceDescriptionElementManufacturer(String value) {
		return fill(DEVICE_DESCRIPTION_ELEMENT_MANUFACTURER, value);
	}

	public static String getDeviceDescriptionElementManufacturerURL(String value) {
		return fill(DEVICE_DESCRIPTION_ELEMENT_MANUFACTURER_URL, value);
	}

	public static String getDeviceDescriptionElementModelDescription(String value) {
		return fill(DEVICE_DESCRIPTION_ELEMENT_MODEL_DESCRIPTION, value);
	}

	public static String getDeviceDescriptionElementModelName(String value) {
		return fill(DEVICE_DESCRIPTION_ELEMENT_MODEL_NAME, value);
	}

	public static String getDeviceDescriptionElementModelNumber(String value) {
		return fill(DEVICE_DESCRIPTION_ELEMENT_MODEL_NUMBER, value);
	}

	public static String getDeviceDescriptionElementModelURL(String value) {
		return fill(DEVICE_DESCRIPTION_ELEMENT_MODEL_URL, value);
	}

	public static String getDeviceDescriptionElementSerialNumber(String value) {
		return fill(DEVICE_DESCRIPTION_ELEMENT_SERIAL_NUMBER, value);
	}

	public static String getDeviceDescriptionElementUDN(String value) {
		return fill(DEVICE_DESCRIPTION_ELEMENT_UDN, value);
	}

	public static String getDeviceDescriptionElementUPC(String value) {
		return fill(DEVICE_DESCRIPTION_ELEMENT_UPC, value);
	}

	public static String getDeviceDescriptionElementPresentationURL(String value) {
		return fill(DEVICE_DESCRIPTION_ELEMENT_PRESENTATION_URL, value);
	}

	/**
	 * The iconList; each icon's URL is its index in the array under the ICON handler.
	 */
	public static String getDeviceDescriptionElementIcons(UPnPIcon[] icons, String uuid) {
		StringBuilder elements = new StringBuilder(DEVICE_DESCRIPTION_ELEMENT_ICONLIST_OPEN);
		for (int i = 0; i < icons.length; i++) {
			elements.append(DEVICE_DESCRIPTION_ELEMENT_ICON
					.replace("$JALREVIK_VAR_ICON_MIMETYPE$", escape(icons[i].getMimeType()))
					.replace("$JALREVIK_VAR_ICON_WIDTH$", String.valueOf(icons[i].getWidth()))
					.replace("$JALREVIK_VAR_ICON_HEIGHT$", String.valueOf(icons[i].getHeight()))
					.replace("$JALREVIK_VAR_ICON_DEPTH$", String.valueOf(icons[i].getDepth()))
					.replace("$JALREVIK_VAR_ICON_URL$", getURLPath(ICON_HANDLER, uuid, null) + "/" + i));
		}
		return elements.append(DEVICE_DESCRIPTION_ELEMENT_ICONLIST_CLOSE).toString();
	}

	/**
	 * The serviceList, with the SCPD, control and event URLs of each service.
	 */
	public static String getDeviceDescriptionElementServices(UPnPService[] services, String uuid) {
		StringBuilder elements = new StringBuilder(DEVICE_DESCRIPTION_ELEMENT_SERVICELIST_OPEN);
		for (UPnPService service : services) {
			String id = service.getId();
			elements.append(DEVICE_DESCRIPTION_ELEMENT_SERVICELIST
					.replace("$JALREVIK_VAR_SERVICE_TYPE$", escape(service.getType()))
					.replace("$JALREVIK_VAR_SERVICE_ID$", escape(id))
					.replace("$JALREVIK_VAR_SERVICE_SCPDURL$", getURLPath(SERVICE_DESCRIPTION_HANDLER, uuid, id))
					.replace("$JALREVIK_VAR_SERVICE_CONTROLURL$", getURLPath(CONTROL_HANDLER, uuid, id))
					.replace("$JALREVIK_VAR_SERVICE_EVENTSUBURL$", getURLPath(EVENT_HANDLER, uuid, id)));
		}
		return elements.append(DEVICE_DESCRIPTION_ELEMENT_SERVICELIST_CLOSE).toString();
	}

	private static String fill(String fragment, String value) {
		return fragment.replace(VAR, escape(value));
	}

	private static String escape(String value) {
		return value == null ? "" : XMLUtil.entityReplacedString(value);
	}
}

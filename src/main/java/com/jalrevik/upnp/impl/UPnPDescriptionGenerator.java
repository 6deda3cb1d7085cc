/*
 * Builds a UPnP device description XML document for one device as a single string, in two
 * variants. Both methods fetch the device's description dictionary and append, in order, a header,
 * an optional DLNA block, optional custom X_ elements, the standard device elements, icons,
 * services and a footer, with each fragment rendered by DeviceUtils. generateDeviceDescription
 * takes every standard value from the dictionary. generateMicrosoftDeviceDescription instead
 * writes the class constants for manufacturer, model, serial and presentation values, and adds a
 * suffix to the friendly name. In both, the UDN is read first and reused for its own element and
 * for the icon and service fragments.
 */
package com.jalrevik.upnp.impl;

import java.util.Dictionary;

import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPIcon;
import org.osgi.service.upnp.UPnPService;

public class UPnPDescriptionGenerator
{
	/**
	 * Fixed values that generateMicrosoftDeviceDescription writes in place of what the device
	 * dictionary holds; the friendly-name constant is appended to the device's own name rather
	 * than replacing it.
	 */
	private static final String MICROSOFT_MANUFACTURER = "Microsoft Corporation",
								MICROSOFT_MANUFACTURER_URL = "http://www.microsoft.com/",
								MICROSOFT_MODEL_NAME = "Windows Media Connect",
								MICROSOFT_MODEL_NUMBER = "1.5",
								MICROSOFT_MODEL_DESCRIPTION = "Jalrevik Media Server",
								MICROSOFT_MODEL_URL = "http://www.microsoft.com/",
								MICROSOFT_SERIAL_NUMBER = "{34b1a1e6-4107-407e-b1c7-8945fb91ddf0}",
								MICROSOFT_PRESENTATION_URL = "http://www.microsoft.com/",
								MICROSOFT_FRIENDLY_NAME_APPEND = ": Jalrevik";
	
	public static String generateDeviceDescription(UPnPDevice upnpDevice)
	{
		// The dictionary is fetched once and reused for most lookups, and each later fragment is
		// appended in the order it must appear in the output, so moving a block reorders the XML.
		Dictionary deviceDescriptions = upnpDevice.getDescriptions(null);

		// uuid holds the UDN and is read before anything else because the same value feeds the UDN
		// element and is also passed to the icon and service builders.
		String temp, // temp variable for reuse
			   uuid = (String) deviceDescriptions.get(UPnPDevice.UDN);

		String[] dlnaDescription;

		UPnPService[] services;
		UPnPIcon[] icons;

		StringBuilder bob = new StringBuilder();

		bob.append(DeviceUtils.getDeviceDescriptionHeader());

		// The DLNA entry is a String array, not a String, and is written only when present and
		// non-empty, so an empty array produces no element.
		dlnaDescription = (String[]) deviceDescriptions.get("DLNA.device.description");

		if(dlnaDescription != null && dlnaDescription.length > 0)
		{
			bob.append(DeviceUtils.getDeviceDescriptionElementDLNA(dlnaDescription));
		}

		// Each custom X_ value below is optional: a missing key makes get return null, and that
		// element is skipped.
		temp = (String) deviceDescriptions.get("UPnP.device.X_CAPABILITY_RATING");
		if(temp != null)
		{
			bob.append(DeviceUtils.getDeviceDescriptionElementJalrevikDeviceCapabilityRating(temp));
		}

		temp = (String) deviceDescriptions.get("UPnP.device.X_VERSION_PLATFORM");
		if(temp != null)
		{
			bob.append(DeviceUtils.getDeviceDescriptionElementJalrevikDeviceVersionPlatform(temp));
		}

		temp = (String) deviceDescriptions.get("x_jalrevik_shifted");
		if(temp != null)
		{
            bob.append(DeviceUtils.getDeviceDescriptionElementJalrevikShifted(temp));
		}

		temp = (String) deviceDescriptions.get("UPnP.device.X_JALREVIK_CHANNEL");
		if(temp != null)
		{
            bob.append(DeviceUtils.getDeviceDescriptionElementJalrevikChannel(temp));
		}

		temp = (String) deviceDescriptions.get("UPnP.device.X_CHANNEL_ID");
		if(temp != null)
		{
            bob.append(DeviceUtils.getDeviceDescriptionElementJalrevikChannelId(temp));
		}

		temp = (String) deviceDescriptions.get("UPnP.device.X_CLIENT_ID");
		if(temp != null)
		{
			bob.append(DeviceUtils.getDeviceDescriptionElementJalrevikClientId(temp));
		}

		temp = (String) deviceDescriptions.get("UPnP.device.X_USERNAME");
		if(temp != null)
		{
            bob.append(DeviceUtils.getDeviceDescriptionElementJalrevikUsername(temp));
		}

		// Device type, friendly name and manufacturer have no null check, unlike the optional
		// fields around them, so their fragments are always emitted with whatever get returns.
		temp = upnpDevice.getDescriptions(null).get(UPnPDevice.TYPE);
		bob.append(DeviceUtils.getDeviceDescriptionElementDeviceType(temp));

		temp = upnpDevice.getDescriptions(null).get(UPnPDevice.FRIENDLY_NAME);
		bob.append(DeviceUtils.getDeviceDescriptionElementFriendlyName(temp));

		temp = upnpDevice.getDescriptions(null).get(UPnPDevice.MANUFACTURER);
		bob.append(DeviceUtils.getDeviceDescriptionElementManufacturer(temp));

		temp = upnpDevice.getDescriptions(null).get(UPnPDevice.MANUFACTURER_URL);
		if(temp != null)
		{
            bob.append(DeviceUtils.getDeviceDescriptionElementManufacturerURL(temp));
		}

		temp = (String) deviceDescriptions.get(UPnPDevice.MODEL_DESCRIPTION);
		if(temp != null)
		{
            bob.append(DeviceUtils.getDeviceDescriptionElementModelDescription(temp));
		}

		// Model name is likewise always appended, while model number, model URL, serial number and
		// UPC are written only when present.
		temp = (String) deviceDescriptions.get(UPnPDevice.MODEL_NAME);
		bob.append(DeviceUtils.getDeviceDescriptionElementModelName(temp));

		temp = (String) deviceDescriptions.get(UPnPDevice.MODEL_NUMBER);
		if(temp != null)
		{
            bob.append(DeviceUtils.getDeviceDescriptionElementModelNumber(temp));
		}

		temp = (String) deviceDescriptions.get(UPnPDevice.MODEL_URL);
		if(temp != null)
		{
            bob.append(DeviceUtils.getDeviceDescriptionElementModelURL(temp));
		}

		temp = (String) deviceDescriptions.get(UPnPDevice.SERIAL_NUMBER);
		if(temp != null)
		{
            bob.append(DeviceUtils.getDeviceDescriptionElementSerialNumber(temp));
		}

		// The UDN element sits between serial number and UPC and uses the uuid read at the start.
		bob.append(DeviceUtils.getDeviceDescriptionElementUDN(uuid));

		temp = (String) deviceDescriptions.get(UPnPDevice.UPC);
		if(temp != null)
		{
            bob.append(DeviceUtils.getDeviceDescriptionElementUPC(temp));
		}

		temp = (String) deviceDescriptions.get(UPnPDevice.PRESENTATION_URL);
		if(temp != null)
		{
            bob.append(DeviceUtils.getDeviceDescriptionElementPresentationURL(temp));
		}

		// Icons and services are appended only for non-null, non-empty arrays, and each builder
		// also receives uuid.
		icons = upnpDevice.getIcons(null);
        if(icons != null && icons.length > 0)
        {
            bob.append(DeviceUtils.getDeviceDescriptionElementIcons(icons, uuid));
        }

		services = upnpDevice.getServices();
		if(services != null && services.length > 0)
		{
			bob.append(DeviceUtils.getDeviceDescriptionElementServices(services, uuid));
		}

		bob.append(DeviceUtils.getDeviceDescriptionFooter());

		return bob.toString();
	}

	/**
	 * Follows the same sequence as generateDeviceDescription up to the friendly name; after that,
	 * the manufacturer, model, serial and presentation values come from the constants and are
	 * always emitted, and UPC is never written.
	 */
	public static String generateMicrosoftDeviceDescription(UPnPDevice upnpDevice)
	{
		Dictionary deviceDescriptions = upnpDevice.getDescriptions(null);

		String temp, // temp variable for reuse
			   uuid = (String) deviceDescriptions.get(UPnPDevice.UDN);
        String[] dlnaDescription;

		UPnPService[] services;
		UPnPIcon[] icons;

		StringBuilder bob = new StringBuilder();

		bob.append(DeviceUtils.getDeviceDescriptionHeader());

		dlnaDescription = (String[]) deviceDescriptions.get("DLNA.device.description");
		if(dlnaDescription != null && dlnaDescription.length > 0)
		{
			bob.append(DeviceUtils.getDeviceDescriptionElementDLNA(dlnaDescription));
		}

		temp = (String) deviceDescriptions.get("UPnP.device.X_CAPABILITY_RATING");
		if(temp != null)
		{
			bob.append(DeviceUtils.getDeviceDescriptionElementJalrevikDeviceCapabilityRating(temp));
		}

		temp = (String) deviceDescriptions.get("UPnP.device.X_VERSION_PLATFORM");
		if(temp != null)
		{
			bob.append(DeviceUtils.getDeviceDescriptionElementJalrevikDeviceVersionPlatform(temp));
		}

		temp = (String) deviceDescriptions.get("x_jalrevik_shifted");
		if(temp != null)
		{
            bob.append(DeviceUtils.getDeviceDescriptionElementJalrevikShifted(temp));
		}

		temp = (String) deviceDescriptions.get("UPnP.device.X_JALREVIK_CHANNEL");
		if(temp != null)
		{
            bob.append(DeviceUtils.getDeviceDescriptionElementJalrevikChannel(temp));
		}

		temp = (String) deviceDescriptions.get("UPnP.device.X_CHANNEL_ID");
		if(temp != null)
		{
            bob.append(DeviceUtils.getDeviceDescriptionElementJalrevikChannelId(temp));
		}

		temp = (String) deviceDescriptions.get("UPnP.device.X_CLIENT_ID");
		if(temp != null)
		{
			bob.append(DeviceUtils.getDeviceDescriptionElementJalrevikClientId(temp));
		}

		temp = (String) deviceDescriptions.get("UPnP.device.X_USERNAME");
		if(temp != null)
		{
            bob.append(DeviceUtils.getDeviceDescriptionElementJalrevikUsername(temp));
		}

		temp = upnpDevice.getDescriptions(null).get(UPnPDevice.TYPE);
		bob.append(DeviceUtils.getDeviceDescriptionElementDeviceType(temp));

		temp = upnpDevice.getDescriptions(null).get(UPnPDevice.FRIENDLY_NAME);
		// String concatenation joins the device's name and the suffix constant, so a name of "Den"
		// becomes "Den" followed by the suffix text; a missing name yields the literal text null
		// before the suffix.
		bob.append(DeviceUtils.getDeviceDescriptionElementFriendlyName(temp + MICROSOFT_FRIENDLY_NAME_APPEND));

		bob.append(DeviceUtils.getDeviceDescriptionElementManufacturer(MICROSOFT_MANUFACTURER));
		bob.append(DeviceUtils.getDeviceDescriptionElementManufacturerURL(MICROSOFT_MANUFACTURER_URL));
		bob.append(DeviceUtils.getDeviceDescriptionElementModelDescription(MICROSOFT_MODEL_DESCRIPTION));
		bob.append(DeviceUtils.getDeviceDescriptionElementModelName(MICROSOFT_MODEL_NAME));
		bob.append(DeviceUtils.getDeviceDescriptionElementModelNumber(MICROSOFT_MODEL_NUMBER));
		bob.append(DeviceUtils.getDeviceDescriptionElementModelURL(MICROSOFT_MODEL_URL));
		bob.append(DeviceUtils.getDeviceDescriptionElementSerialNumber(MICROSOFT_SERIAL_NUMBER));
		// The UDN is the one identity value still taken from the device, so both variants report
		// the same uuid.
		bob.append(DeviceUtils.getDeviceDescriptionElementUDN(uuid));

		bob.append(DeviceUtils.getDeviceDescriptionElementPresentationURL(MICROSOFT_PRESENTATION_URL));

		icons = upnpDevice.getIcons(null);
        if(icons != null && icons.length > 0)
        {
            bob.append(DeviceUtils.getDeviceDescriptionElementIcons(icons, uuid));
        }

		services = upnpDevice.getServices();
		if(services != null && services.length > 0)
		{
			bob.append(DeviceUtils.getDeviceDescriptionElementServices(services, uuid));
		}

		bob.append(DeviceUtils.getDeviceDescriptionFooter());

		return bob.toString();
	}
}

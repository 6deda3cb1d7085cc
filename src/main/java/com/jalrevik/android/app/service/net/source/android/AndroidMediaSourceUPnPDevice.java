package com.jalrevik.android.app.service.net.source.android;

import android.content.Context;

import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.DeviceUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.upnp.impl.UPnPIconImpl;
import com.jalrevik.upnp.impl.UPnPServiceFactory;

import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPIcon;
import org.osgi.service.upnp.UPnPService;

/**
 * Implementation of UPnPDevice that wraps the ContentDirectory, ConnectionManager and
 * X_MS_MediaReceiverRegistrar services to expose the Android Media content of this phone as a UPnP
 * Device.
 */
public final class AndroidMediaSourceUPnPDevice implements UPnPDevice {

	private UPnPService services[];
	private Dictionary<String, Object> descriptions;
	private Context context;
	
	// The actual provider of UPnP services over this device
	private AndroidContentDirectory androidContentHandler;

	/**
	 * Creates the default services, all backed by an {@link AndroidContentDirectory}.
	 * 
	 * @param context
	 *            the {@link Context} for this application
	 * @param httpServiceIPAddress
	 *            the IP address of the HTTP service
	 * @param httpServicePort
	 *            the port of the HTTP service
	 */
	public AndroidMediaSourceUPnPDevice(Context context, final String httpServiceIPAddress, final int httpServicePort) {
		super();
		
		Log.i("Jalrevik-ContentDir", "AndroidMediaSourceUPnPDevice.constructor" + " - context: " + context + ", httpServiceIPAddress: " + httpServiceIPAddress + ", httpServicePort: " + httpServicePort);
		
		this.context = context;
		// createDescriptions reads the context field, so this.context must be assigned before this
		// call.
		this.descriptions = createDescriptions();
		// All three services below share this one handler, so it must exist before any of them is
		// created.
		this.androidContentHandler = new AndroidContentDirectory(context, httpServiceIPAddress, httpServicePort);

		// ContentDirectory v:1 service
		URL url = this.getClass().getResource("/com/jalrevik/upnp/templates/ContentDirectory1.xml");
		UPnPService contentDirectory = UPnPServiceFactory.createService(				
				this,
				"urn:upnp-org:serviceId:ContentDirectory",
				"urn:schemas-upnp-org:service:ContentDirectory:1",
				"1.0",
				url,
				androidContentHandler);

		url = this.getClass().getResource("/com/jalrevik/upnp/templates/ConnectionManager1.xml");
		UPnPService connectionManager = UPnPServiceFactory.createService(
				this,
				"urn:upnp-org:serviceId:ConnectionManager",
				"urn:schemas-upnp-org:service:ConnectionManager:1",
				"1.0",
				url,
				androidContentHandler);

		url = this.getClass().getResource("/com/jalrevik/upnp/templates/X_MS_MediaReceiverRegistrar1.xml");
		UPnPService xMSMediaReceiverRegistrar = UPnPServiceFactory.createService(
				this,
				"urn:microsoft.com:serviceId:X_MS_MediaReceiverRegistrar",
				"urn:microsoft.com:service:X_MS_MediaReceiverRegistrar:1",
				"1.0",
				url,
				androidContentHandler);
		
		// Order here is the order getServices reports and the order getService searches.
		services = new UPnPService[] { contentDirectory, connectionManager, xMSMediaReceiverRegistrar };
	}
	
	/**
	 * Start the UPnP Device so that it can respond to UPnP requests on the LAN.
	 */
	public synchronized void start() {
		// Synchronized on this device so start and stop never run on the handler at the same time.
		androidContentHandler.start();
	}
	
	/**
	 * Stop the UPnP Device so that it no longer responds to any UPnP requests.
	 */
	public synchronized void stop() {
		androidContentHandler.stop();
	}
	
	/** {@inheritDoc} */
	@Override
	public UPnPService getService(final String serviceId) {

		UPnPService matchingService = null;
		for (UPnPService service : services) {
			// A null or unknown serviceId matches nothing, and the method returns null.
			if (service.getId().equals(serviceId)) {
				matchingService = service;
				break;
			}
		}

		return matchingService;
	}

	/** {@inheritDoc} */
	@Override
	public UPnPService[] getServices() {
		// Returns the internal array itself, so a caller that replaces an element also changes
		// what getService finds.
		return services;
	}
	
	/** {@inheritDoc} */
	@Override
	public UPnPIcon[] getIcons(final String locale) {
		// The locale is ignored, and new icon objects are built on every call. Each size is
		// offered as both PNG and JPEG at a colour depth of 24, with the large icons 120x120 and
		// the medium ones 48x48.
		final UPnPIconImpl largePNG = new UPnPIconImpl(24, 120, 120, "image/png", getClass().getResource("/com/jalrevik/android/app/service/net/source/android/res/android_media_source_lg.png"));
		final UPnPIconImpl largeJPG = new UPnPIconImpl(24, 120, 120, "image/jpeg", getClass().getResource("/com/jalrevik/android/app/service/net/source/android/res/android_media_source_lg.jpg"));
		final UPnPIconImpl medPNG = new UPnPIconImpl(24, 48, 48, "image/png", getClass().getResource("/com/jalrevik/android/app/service/net/source/android/res/android_media_source_med.png"));
		final UPnPIconImpl medJPG = new UPnPIconImpl(24, 48, 48, "image/jpeg", getClass().getResource("/com/jalrevik/android/app/service/net/source/android/res/android_media_source_med.jpg"));

		UPnPIcon[] icons = { largePNG, largeJPG, medPNG, medJPG };

		return icons;
	}
	
	/**
	 * Returns the {@link Dictionary} of device descriptions created at construction time.
	 * 
	 * @return the device descriptions
	 */
	@Override
	public Dictionary getDescriptions(String locale) {
		// The locale is ignored, and every call returns the same dictionary built at construction.
		return descriptions;
	}
	
	private Dictionary<String, Object> createDescriptions() {

		// Hashtable rejects null keys and values, so a null UDN or friendly name from DeviceUtils
		// throws NullPointerException here and fails the constructor.
		final Dictionary<String, Object> descriptions = new Hashtable<String, Object>();

		/* DLNA descriptions */
		descriptions.put("DLNA.device.description", new String[] { "DMS-1.50" });
		
		/* UPnP required descriptions */
		descriptions.put("UPnP.export", "");
		descriptions.put("DEVICE_CATEGORY", new String[] { "UPnP" });

		// The UDN depends on the context, which is why the field is set before this method runs.
		descriptions.put("UPnP.device.UDN", DeviceUtils.generateDeviceSpecificAndroidMediaSourceUUID(context));
		descriptions.put("UPnP.device.type", "urn:schemas-upnp-org:device:MediaServer:1");
		descriptions.put("UPnP.device.friendlyName", DeviceUtils.generateAndroidMediaSourceFriendlyName(context));
		descriptions.put("UPnP.device.modelName", "Mediacast: Android Media Server");

		/* UPnP recommended descriptions */
		descriptions.put("UPnP.device.manufacturer", "Mediacast");
		descriptions.put("UPnP.device.manufacturerURL", "http://www.vendor.example");
		descriptions.put("UPnP.device.modelDescription", "Mediacast: Android Media Server");
		descriptions.put("UPnP.device.modelNumber", "1.5");
		descriptions.put("UPnP.device.modelURL", "http://www.vendor.example");
		descriptions.put("UPnP.device.serialNumber", "24b1a1e6-4107-407e-b1c7-8945fb91fff0");
		
		Log.d("Jalrevik-ContentDir", "AndroidMediaSourceUPnPDevice.createDescriptions - debug descriptions: " + DebugUtils.dictionaryAsString(descriptions));

		return descriptions;
	}
	
}

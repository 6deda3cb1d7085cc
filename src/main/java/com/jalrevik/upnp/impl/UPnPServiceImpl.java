/*
 * Abstract base for a UPnP service that keeps its actions and state variables in name-keyed maps,
 * along with its type, version, id, control, service and event-subscription URLs, and its XML
 * service description. setServiceDescription gzips the XML into memory and getServiceDescription
 * inflates it again, falling back to a plain string when compression fails.
 */
package com.jalrevik.upnp.impl;

import com.jalrevik.upnp.BaseDriver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.osgi.framework.BundleContext;
import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPService;
import org.osgi.service.upnp.UPnPStateVariable;

public abstract class UPnPServiceImpl implements UPnPService, Constants
{
	/**
	 * Both maps are keyed by name: getAction and getStateVariable return null for an unknown name,
	 * and the array getters copy the values in HashMap iteration order, which is unspecified.
	 */
	HashMap<String, UPnPStateVariableImpl> stateVariables;
	HashMap<String, UPnPActionImpl> actions;
	URL controlUrl, serviceUrl, eventSubUrl;
	String type, version, id;
	// the service description is kept in memory either compressed or,
	// if compression failed, as a plain string
	byte[] serviceDescription = null;
	/**
	 * After setServiceDescription returns, exactly one of serviceDescription and
	 * serviceDescriptionAsString is non-null, and getServiceDescription checks the string first.
	 */
	String serviceDescriptionAsString = null;
	Object serviceImpl;
	BundleContext context;
	UPnPDevice device;
	
	static final String SERVICE_ID_PREFIX = "urn:upnp-org:serviceId:";

	@Override
	public UPnPAction getAction(String name) {
		return actions.get(name);
	}

	@Override
	public UPnPAction[] getActions() {
		return actions.values().toArray(new UPnPAction[actions.size()]);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public UPnPStateVariable getStateVariable(String name) {
		return stateVariables.get(name);
	}

	@Override
	public UPnPStateVariable[] getStateVariables() {
		return stateVariables.values().toArray(
				new UPnPStateVariable[stateVariables.size()]);
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getVersion() {
		return version;
	}

	public String getServiceDescription() {
		String toReturn = null;
		// if saved uncompressed xml
		if (serviceDescriptionAsString != null) {
			toReturn = serviceDescriptionAsString;
		} else // saved compressed xml
		{
			GZIPInputStream gZipIn = null;
			try {
				ByteArrayInputStream in = new ByteArrayInputStream(
						serviceDescription);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				gZipIn = new GZIPInputStream(in);
				int data;
				// read in the decompressed chunks
				while ((data = gZipIn.read()) > -1) {
					out.write(data);
				}
				// convert back to string
				toReturn = new String(out.toByteArray(), "UTF-8");
			} catch (IOException e) {
				BaseDriver.log(1, "Unable to decompress service description: "
						+ e.getMessage(), e);
			} finally {
				try {
					if (gZipIn != null)
						gZipIn.close();
				} catch (IOException ioe) {
					BaseDriver.log(1, "Unable to decompress service description: "
							+ ioe.getMessage(), ioe);
				}
			}
		}
		return toReturn;

	}

	public UPnPDevice getUPnPDevice() {
		return device;
	}

	public URL getEventSubscriptionUrl() {
		return eventSubUrl;
	}

	public void setEventSubscriptionUrl(URL url) {
		eventSubUrl = url;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	public void setVersion(String version)
	{
		this.version = version;
	}
	
	public URL getControlUrl()
	{
		return controlUrl;
	}
	
	public void setControlUrl(URL controlUrl)
	{
		this.controlUrl = controlUrl;
	}
	
	public URL getServiceUrl()
	{
		return serviceUrl;
	}
	
	public void setServiceUrl(URL serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}
	
	public void setServiceDescription(String serviceDescription)
	{
		// compress the service description and keep it in memory
		GZIPOutputStream compressor = null;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			compressor = new GZIPOutputStream(buffer);
			// The text is encoded as UTF-8 before compression, and finish writes the gzip trailer,
			// so buffer.toByteArray holds a complete stream.
			compressor.write(serviceDescription.getBytes("UTF-8"));
			compressor.finish();
			// Clearing the string copy after storing the bytes stops getServiceDescription from
			// returning text left by an earlier fallback.
			this.serviceDescription = buffer.toByteArray();
			// set the string version to null
			this.serviceDescriptionAsString = null;
		} catch (UnsupportedEncodingException uee) {
			BaseDriver.log(2, "unable to compress service description: "
					+ uee.getMessage(), uee);
			// save in uncompressed format
			this.serviceDescription = null;
			this.serviceDescriptionAsString = serviceDescription;
		} catch (IOException ioe) {
			BaseDriver.log(2, "unable to compress service description: "
					+ ioe.getMessage(), ioe);
			// save in uncompressed format
			this.serviceDescription = null;
			this.serviceDescriptionAsString = serviceDescription;
		} finally {
			try {
				if (compressor != null)
					compressor.close();
			} catch (IOException ioe) {
				// A failure while closing also discards the compressed bytes already stored and
				// keeps the plain string, so the one-non-null-field rule still holds.
				BaseDriver.log(2, "unable to compress service description: "
						+ ioe.getMessage(), ioe);
				// save in uncompressed format
				this.serviceDescription = null;
				this.serviceDescriptionAsString = serviceDescription;
			}
		}
	}

}

package com.jalrevik.upnp.impl;

import com.jalrevik.upnp.util.XMLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPService;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Builds the services of a hosted device from their service descriptions (SCPD XML, see the
 * templates package). The actions and state variables are those the description declares; the
 * actions call the given implementation.
 */
public class UPnPServiceFactory {

	private UPnPServiceFactory() {
	}

	/**
	 * @param owner the device the service belongs to
	 * @param scpdXml where to read the service description, e.g. a class-path resource
	 * @param serviceImpl the object whose methods carry out the actions, e.g. an implementation or
	 *            proxy of a templates interface
	 * @throws IllegalArgumentException when the description cannot be read or parsed
	 */
	public static UPnPService createService(UPnPDevice owner, String serviceId, String serviceType, String version,
			URL scpdXml, Object serviceImpl) {
		if (scpdXml == null) {
			throw new IllegalArgumentException("No service description for the service " + serviceId);
		}
		UPnPServiceImpl service = new UPnPServiceImpl() {
		};
		service.device = owner;
		service.serviceImpl = serviceImpl;
		service.setId(serviceId);
		service.setType(serviceType);
		service.setVersion(version);
		service.stateVariables = new HashMap<String, UPnPStateVariableImpl>();
		service.actions = new HashMap<String, UPnPActionImpl>();
		try {
			String description = read(scpdXml);
			service.setServiceDescription(description);
			DocumentBuilderFactory factory = XMLUtil.newDocumentBuilderFactory();
			Document scpd = factory.newDocumentBuilder()
					.parse(new InputSource(new StringReader(description)));

			NodeList variables = scpd.getElementsByTagName("stateVariable");
			for (int i = 0; i < variables.getLength(); i++) {
				Element variable = (Element) variables.item(i);
				String name = text(variable, "name");
				String[] allowedValues = null;
				NodeList allowed = variable.getElementsByTagName("allowedValue");
				if (allowed.getLength() > 0) {
					allowedValues = new String[allowed.getLength()];
					for (int j = 0; j < allowedValues.length; j++) {
						allowedValues[j] = allowed.item(j).getTextContent().trim();
					}
				}
				// sendEvents defaults to "yes" when the attribute is absent.
				boolean sendsEvents = !"no".equalsIgnoreCase(variable.getAttribute("sendEvents"));
				service.stateVariables.put(name, new UPnPStateVariableImpl(name, text(variable, "dataType"),
						text(variable, "defaultValue"), allowedValues, text(variable, "minimum"),
						text(variable, "maximum"), text(variable, "step"), sendsEvents));
			}

			NodeList actions = scpd.getElementsByTagName("action");
			for (int i = 0; i < actions.getLength(); i++) {
				Element action = (Element) actions.item(i);
				String name = text(action, "name");
				List<String> in = new ArrayList<String>();
				List<String> out = new ArrayList<String>();
				String returnArgument = null;
				Map<String, String> related = new HashMap<String, String>();
				NodeList arguments = action.getElementsByTagName("argument");
				for (int j = 0; j < arguments.getLength(); j++) {
					Element argument = (Element) arguments.item(j);
					String argumentName = text(argument, "name");
					related.put(argumentName, text(argument, "relatedStateVariable"));
					if ("in".equalsIgnoreCase(text(argument, "direction"))) {
						in.add(argumentName);
					} else {
						out.add(argumentName);
						if (argument.getElementsByTagName("retval").getLength() > 0) {
							returnArgument = argumentName;
						}
					}
				}
				service.actions.put(name, new UPnPActionImpl(service, name, in, out, returnArgument, related));
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to read the service description " + scpdXml + " of the service "
					+ serviceId, e);
		}
		return service;
	}

	/**
	 * The trimmed text of the first child element of that name, or null if there is none.
	 */
	private static String text(Element parent, String childName) {
		NodeList children = parent.getElementsByTagName(childName);
		return children.getLength() > 0 ? children.item(0).getTextContent().trim() : null;
	}

	private static String read(URL url) throws IOException {
		InputStream in = url.openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}
}

package com.jalrevik.upnp.impl;

import com.jalrevik.upnp.util.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPException;
import org.osgi.service.upnp.UPnPStateVariable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Calls the actions of one service of a device on the network: each call is a SOAP request to the
 * service's control URL. The arguments are written and read in the types of the action's state
 * variables.
 */
public class SOAPInvoker {

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	private String serviceType;
	private URL controlUrl;

	public SOAPInvoker(String serviceType, URL controlUrl) {
		this.serviceType = serviceType;
		this.controlUrl = controlUrl;
	}

	/**
	 * Sends the action with the input arguments in the order the action declares them (a missing
	 * one is sent empty) and returns the output arguments the device answers with.
	 *
	 * @throws UPnPException with the device's error code and description when it answers with a
	 *             SOAP fault
	 * @throws IOException when the device cannot be reached or answers otherwise
	 */
	public Dictionary<String, Object> invoke(UPnPAction action, Dictionary<String, Object> args) throws Exception {
		String name = action.getName();
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>");
		body.append("<u:").append(name).append(" xmlns:u=\"").append(serviceType).append("\">");
		String[] inputs = action.getInputArgumentNames();
		if (inputs != null) {
			for (String input : inputs) {
				Object value = args != null ? args.get(input) : null;
				UPnPStateVariable variable = action.getStateVariable(input);
				String text = value == null ? ""
						: TypeMap.getStringFromJavaObject(value, variable != null ? variable.getUPnPDataType() : null);
				body.append('<').append(input).append('>').append(XMLUtil.entityReplacedString(text))
						.append("</").append(input).append('>');
			}
		}
		body.append("</u:").append(name).append("></s:Body></s:Envelope>");

		HttpURLConnection connection = (HttpURLConnection) controlUrl.openConnection();
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			connection.setRequestProperty("SOAPACTION", "\"" + serviceType + "#" + name + "\"");
			byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
			connection.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = connection.getOutputStream();
			out.write(bytes);
			out.close();

			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null) {
				throw new IOException("HTTP " + status + " without a body from " + controlUrl + " for " + name);
			}
			Document reply;
			try {
				DocumentBuilderFactory factory = XMLUtil.newDocumentBuilderFactory();
				factory.setNamespaceAware(true);
				factory.setXIncludeAware(false);
				factory.setExpandEntityReferences(false);
				reply = factory.newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
			if (status != HttpURLConnection.HTTP_OK) {
				String code = firstText(reply, "errorCode");
				if (code == null) {
					throw new IOException("HTTP " + status + " from " + controlUrl + " for " + name);
				}
				throw new UPnPException(Integer.parseInt(code), firstText(reply, "errorDescription"));
			}
			NodeList responses = reply.getElementsByTagNameNS("*", name + "Response");
			if (responses.getLength() == 0) {
				throw new IOException("No " + name + "Response in the answer from " + controlUrl);
			}
			Dictionary<String, Object> result = new Hashtable<String, Object>();
			for (Node child = responses.item(0).getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element) {
					String argument = child.getLocalName();
					String text = child.getTextContent();
					UPnPStateVariable variable = action.getStateVariable(argument);
					Object value = variable != null
							? TypeMap.getJavaObjectFromClassAndString(variable.getJavaDataType(), text, variable.getUPnPDataType()) : null;
					// a value that does not convert is handed on as its text
					result.put(argument, value != null ? value : text);
				}
			}
			return result;
		} finally {
			connection.disconnect();
		}
	}

	private static String firstText(Document document, String localName) {
		NodeList nodes = document.getElementsByTagNameNS("*", localName);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
	}
}

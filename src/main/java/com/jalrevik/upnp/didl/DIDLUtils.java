package com.jalrevik.upnp.didl;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.SAXNotRecognizedException;

/**
 * Reads DIDL-Lite documents into Container and Item objects and writes such objects back as
 * DIDL-Lite.
 */
public class DIDLUtils {

	static final String DIDL_HEADER = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
			+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
			+ " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
			+ " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">";
	static final String DIDL_FOOTER = "</DIDL-Lite>";

	/**
	 * An ampersand that starts no entity or character reference, e.g. in "Rock & Roll".
	 */
	private static final Pattern STRAY_AMPERSAND = Pattern.compile("&(?!#?\\w+;)");

	/**
	 * Parses a DIDL-Lite document into its containers and items, in document order, each with its
	 * title, class, dc: and upnp: elements and its res elements. Some servers send a bare '&' in
	 * their text, so such ampersands are escaped before parsing. Values are returned unescaped.
	 */
	public static List<DIDLObject> parse(String didl) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXNotRecognizedException e) {
			// Android's own parser knows no such feature; it reads no external entities either.
		}
		// Without namespace processing the element names keep their prefix, e.g. "dc:title".
		factory.setNamespaceAware(false);
		DIDLHandler handler = new DIDLHandler();
		String clean = STRAY_AMPERSAND.matcher(didl).replaceAll("&amp;");
		factory.newSAXParser().parse(new InputSource(new StringReader(clean)), handler);
		return handler.objects;
	}

	/**
	 * Writes the objects as one DIDL-Lite document: attributes, dc:title, upnp:class, the other
	 * properties in the order they were set, then the res elements. Null values are left out.
	 */
	public static String toXML(List<DIDLObject> objects) {
		StringBuilder xml = new StringBuilder(DIDL_HEADER);
		for (DIDLObject object : objects) {
			String tag = (object instanceof Container) ? "container" : "item";
			xml.append('<').append(tag);
			appendAttribute(xml, "id", object.getId());
			appendAttribute(xml, "parentID", object.getParentId());
			if (object instanceof Container) {
				appendAttribute(xml, "childCount", String.valueOf(((Container) object).getChildCount()));
			}
			appendAttribute(xml, "restricted", object.isRestricted() ? "1" : "0");
			xml.append('>');
			appendElement(xml, "dc:title", object.getTitle());
			appendElement(xml, "upnp:class", object.getUpnpClass());
			for (String name : object.getPropertyNames()) {
				appendElement(xml, name, object.getProperty(name));
			}
			for (Res res : object.getRes()) {
				xml.append("<res");
				appendAttribute(xml, "protocolInfo", res.getProtocolInfo());
				appendAttribute(xml, "size", res.getSize());
				for (String name : res.getPropertyNames()) {
					appendAttribute(xml, name, res.getProperty(name));
				}
				xml.append('>');
				if (res.getUrl() != null) {
					xml.append(escape(res.getUrl()));
				}
				xml.append("</res>");
			}
			xml.append("</").append(tag).append('>');
		}
		xml.append(DIDL_FOOTER);
		return xml.toString();
	}

	private static void appendAttribute(StringBuilder xml, String name, String value) {
		if (value != null) {
			xml.append(' ').append(name).append("=\"").append(escape(value)).append('"');
		}
	}

	private static void appendElement(StringBuilder xml, String name, String value) {
		if (value != null) {
			xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
		}
	}

	/**
	 * Escapes the markup characters of a value. Entity and character references already in it are
	 * kept, so a value escaped by its builder ("Tom &amp; Jerry") is not escaped twice.
	 */
	static String escape(String value) {
		return STRAY_AMPERSAND.matcher(value).replaceAll("&amp;")
				.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Collects the containers and items of a document. Elements nested deeper than the children of
	 * an object add their text to the enclosing child.
	 */
	private static class DIDLHandler extends DefaultHandler {

		List<DIDLObject> objects = new ArrayList<DIDLObject>();
		private DIDLObject current;
		private Res currentRes;
		private StringBuilder text;
		private int depth;
		private int objectDepth;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			depth++;
			if (current == null && (qName.equals("item") || qName.equals("container"))) {
				if (qName.equals("container")) {
					Container container = new Container();
					String childCount = atts.getValue("childCount");
					if (childCount != null && childCount.length() > 0) {
						container.setChildCount(Integer.parseInt(childCount.trim()));
					}
					current = container;
				} else {
					current = new Item();
				}
				current.setId(atts.getValue("id"));
				current.setParentId(atts.getValue("parentID"));
				String restricted = atts.getValue("restricted");
				current.setRestricted("1".equals(restricted) || "true".equalsIgnoreCase(restricted));
				objectDepth = depth;
			} else if (current != null && depth == objectDepth + 1) {
				text = new StringBuilder();
				if (qName.equals("res")) {
					currentRes = new Res();
					for (int i = 0; i < atts.getLength(); i++) {
						String name = atts.getQName(i);
						if (name.equals("protocolInfo")) {
							currentRes.setProtocolInfo(atts.getValue(i));
						} else if (name.equals("size")) {
							currentRes.setSize(atts.getValue(i));
						} else {
							currentRes.setProperty(name, atts.getValue(i));
						}
					}
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (text != null) {
				text.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (current != null && depth == objectDepth) {
				objects.add(current);
				current = null;
			} else if (current != null && depth == objectDepth + 1 && text != null) {
				String value = text.toString().trim();
				if (qName.equals("res")) {
					currentRes.setUrl(value);
					current.getRes().add(currentRes);
					currentRes = null;
				} else if (qName.equals("dc:title")) {
					current.setTitle(value);
				} else if (qName.equals("upnp:class")) {
					current.setUpnpClass(value);
				} else if (qName.startsWith("dc:") || qName.startsWith("upnp:")) {
					current.setProperty(qName, value);
				}
				text = null;
			}
			depth--;
		}
	}
}

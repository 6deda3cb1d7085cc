package com.jalrevik.upnp.util;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class XMLUtil {
	/**
	 * These two maps must stay mirror images. Keys are character codes for the quote, ampersand,
	 * apostrophe, less-than and greater-than characters.
	 */
	private static Map<Integer, String> charEntityMap = new HashMap<Integer, String>();
	private static Map<String, Integer> entityCharMap = new HashMap<String, Integer>();
	
	static {
		charEntityMap.put(34, "&quot;");
		charEntityMap.put(38, "&amp;");
		charEntityMap.put(39, "&apos;");
		charEntityMap.put(60, "&lt;");
		charEntityMap.put(62, "&gt;");
		
		entityCharMap.put("&quot;", 34);
		entityCharMap.put("&amp;", 38);
		entityCharMap.put("&apos;", 39);
		entityCharMap.put("&lt;", 60);
		entityCharMap.put("&gt;", 62);
	}
	
	/**
	 * A DOM parser factory that refuses a DOCTYPE where the platform's parser takes that feature, so
	 * XML from another host can name no external entity and declare no entity to expand.
	 */
	public static DocumentBuilderFactory newDocumentBuilderFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// Android's own parser knows no such feature; it reads no external entities either.
		}
		return factory;
	}
	
	/**
	 * The five XML special characters become named entities. Every char above 127 becomes a
	 * decimal reference, e.g. U+221A becomes "&#8730;". This works per UTF-16 char, so a surrogate
	 * pair yields two references. Other ASCII characters, including control characters, pass
	 * through unchanged.
	 */
	public static String entityReplacedString(String dirtyString) {
		if (dirtyString == null) {
			return null;
		} else {
			StringWriter writer = new StringWriter();
			for (int i = 0; i < dirtyString.length(); i++) {
				int dsChar = dirtyString.charAt(i);
				
				if (charEntityMap.containsKey(dsChar)) {
					writer.write(charEntityMap.get(dsChar));
				} else if (dsChar > 127) {
					writer.write("&#");
					writer.write(Integer.toString(dsChar));
					writer.write(';');
				} else {
					writer.write(dsChar);
				}
			}
			
			return writer.toString();
		}
	}
	
	/**
	 * Numeric references are read as decimal, or as hexadecimal after an 'x', and cast to char; a
	 * numeric reference that cannot be parsed, or a name not in the map, is kept as text.
	 */
	public static String unEscapeString(String source) {
		if (source == null) {
			return null;
		} else {
			StringWriter writer = new StringWriter();
			char dChar;
			for (int i = 0; i < source.length(); i++) {
				dChar = source.charAt(i);
				if (dChar == '&') {
					// The next ';' anywhere after the '&' closes the entity, so in "a & b; c" the
					// text "& b;" is looked up as one entity, and kept as text as it names none.
					int semIdx = source.indexOf(';', i);
					
					if (semIdx == -1) {
						//It's a corrupt escaped char, just add it.
						writer.write(dChar);
					} else {
						String escapedValue = source.substring(i, semIdx + 1);
						if (escapedValue.charAt(1) == '#') {
							String ref = escapedValue.substring(2, escapedValue.length() - 1);
							try {
								if (ref.startsWith("x") || ref.startsWith("X")) {
									writer.write((char)Integer.parseInt(ref.substring(1), 16));
								} else {
									writer.write((char)Integer.parseInt(ref));
								}
							} catch (NumberFormatException e) {
								writer.write(dChar);
								continue;
							}
						} else {
							if (entityCharMap.containsKey(escapedValue)) {
								writer.write((char)entityCharMap.get(escapedValue).intValue());
							} else {
								writer.write(dChar);
								continue;
							}
						}
						
						// The loop's i++ then moves to the character after the ';'.
						i = semIdx;
					}
				} else {
					writer.write(dChar);
				}
			}
			
			return writer.toString();
		}
	}
	
	/**
	 * Unescaping first keeps already-escaped input from being escaped twice, so "&amp;" stays
	 * "&amp;" rather than becoming "&amp;amp;".
	 */
	public static String safeEscapeValue(String valueToEscape) {
		String unEscapedValue = unEscapeString(valueToEscape);
		return entityReplacedString(unEscapedValue);
	}
	
	public static void main(String[] args) {
		String dirtyString = "hello from me & > my < eloquent keyboard. Let's also add some qoutes \" with an char value higher than 127 \u221A\u2202 # ; &#;";
		String escapedString = XMLUtil.entityReplacedString(dirtyString);
		System.out.println("Dirty string: " + dirtyString + ", escaped: " + escapedString);
		String unescapedString = XMLUtil.unEscapeString(escapedString);
		System.out.println("Unescaped string: " + unescapedString);
	}
}

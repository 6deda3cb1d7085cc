package com.jalrevik.upnp.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps UPnP data types to the Java classes of the OSGi UPnP specification, and values between
 * their text form in XML and their Java form.
 */
public class TypeMap {

	private static final Map<String, Class<?>> UPNP_TO_JAVA = new HashMap<String, Class<?>>();

	static {
		for (String t : new String[] { "ui1", "ui2", "i1", "i2", "i4", "int" }) {
			UPNP_TO_JAVA.put(t, Integer.class);
		}
		for (String t : new String[] { "ui4", "time", "time.tz" }) {
			UPNP_TO_JAVA.put(t, Long.class);
		}
		for (String t : new String[] { "r4", "float" }) {
			UPNP_TO_JAVA.put(t, Float.class);
		}
		for (String t : new String[] { "r8", "number", "fixed.14.4" }) {
			UPNP_TO_JAVA.put(t, Double.class);
		}
		for (String t : new String[] { "date", "dateTime", "dateTime.tz" }) {
			UPNP_TO_JAVA.put(t, Date.class);
		}
		for (String t : new String[] { "bin.base64", "bin.hex" }) {
			UPNP_TO_JAVA.put(t, byte[].class);
		}
		UPNP_TO_JAVA.put("char", Character.class);
		UPNP_TO_JAVA.put("boolean", Boolean.class);
	}

	/**
	 * The date patterns tried for a Date, longest first.
	 */
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" };

	/**
	 * string, uri, uuid and any type not known here map to String.
	 */
	public static Class<?> getJavaClassFromUPnPType(String upnpType) {
		Class<?> javaClass = UPNP_TO_JAVA.get(upnpType);
		return javaClass != null ? javaClass : String.class;
	}

	/**
	 * Converts the text of a value to the given class. Returns null when the text is not a value
	 * of that class, e.g. "abc" for an Integer. byte[] is read as base64 (bin.hex: see below).
	 */
	public static Object getJavaObjectFromClassAndString(Class<?> javaClass, String value) {
		if (value == null) {
			return null;
		}
		String v = value.trim();
		try {
			if (javaClass == Integer.class) {
				return Integer.valueOf(v);
			} else if (javaClass == Long.class) {
				return Long.valueOf(v);
			} else if (javaClass == Float.class) {
				return Float.valueOf(v);
			} else if (javaClass == Double.class) {
				return Double.valueOf(v);
			} else if (javaClass == Boolean.class) {
				if (v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes")) {
					return Boolean.TRUE;
				}
				if (v.equals("0") || v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no")) {
					return Boolean.FALSE;
				}
				return null;
			} else if (javaClass == Character.class) {
				return value.length() > 0 ? Character.valueOf(value.charAt(0)) : null;
			} else if (javaClass == Date.class) {
				for (String pattern : DATE_PATTERNS) {
					try {
						return new SimpleDateFormat(pattern).parse(v);
					} catch (ParseException e) {
						// try the next, shorter pattern
					}
				}
				return null;
			} else if (javaClass == byte[].class) {
				return Base64.getDecoder().decode(v);
			}
		} catch (IllegalArgumentException e) {
			// NumberFormatException included: not a value of that class
			return null;
		}
		return value;
	}

	/**
	 * As above, for a value of the given UPnP type: bin.hex text is read as hex, e.g. "0aff".
	 */
	public static Object getJavaObjectFromClassAndString(Class<?> javaClass, String value, String upnpType) {
		if (!"bin.hex".equals(upnpType) || value == null) {
			return getJavaObjectFromClassAndString(javaClass, value);
		}
		String v = value.trim();
		if (v.length() % 2 != 0) {
			return null;
		}
		byte[] bytes = new byte[v.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(v.charAt(2 * i), 16);
			int low = Character.digit(v.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				return null;
			}
			bytes[i] = (byte) (high << 4 | low);
		}
		return bytes;
	}

	/**
	 * The text form of a value of the given UPnP type, as it goes into XML (not yet escaped):
	 * booleans as 1 or 0, dates in the type's ISO 8601 form, binary as hex for bin.hex, else base64.
	 */
	public static String getStringFromJavaObject(Object value, String upnpType) {
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? "1" : "0";
		} else if (value instanceof Date) {
			String pattern = "date".equals(upnpType) ? DATE_PATTERNS[2]
					: "dateTime.tz".equals(upnpType) ? DATE_PATTERNS[0] : DATE_PATTERNS[1];
			return new SimpleDateFormat(pattern).format((Date) value);
		} else if (value instanceof byte[]) {
			if ("bin.hex".equals(upnpType)) {
				StringBuilder hex = new StringBuilder();
				for (byte b : (byte[]) value) {
					hex.append(String.format("%02x", b));
				}
				return hex.toString();
			}
			return Base64.getEncoder().encodeToString((byte[]) value);
		}
		return String.valueOf(value);
	}
}

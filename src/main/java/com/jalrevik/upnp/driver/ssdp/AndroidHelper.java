/*
 * Detects an Android runtime by looking for "android" in the java.vendor system property, and then
 * in java.vendor.url.
 */
package com.jalrevik.upnp.driver.ssdp;

import com.jalrevik.upnp.driver.common.Logger;

public abstract class AndroidHelper {

	public static boolean isAndroid() {
		boolean impl = systemPropertyContains("java.vendor", "android");
		if (!impl) {
			impl = systemPropertyContains("java.vendor.url", "android");
		}
		Logger.log("SSDP|AndroidHelper.isAndroid() "+impl);
		return impl;
	}
	
	public static boolean systemPropertyContains(String sysPropertyName, String text) {
		boolean contains = false;
		String value = System.getProperty(sysPropertyName);
		if (value != null) {
			// Only the property value is lowercased, not text, so text must already be lowercase
			// to match; a missing property gives false.
			value = value.toLowerCase();
			if (value.contains(text)) {
				contains=true;
			}
		}
		Logger.log("SSDP|AndroidHelper.systemPropertyContains() sysProperty: "+sysPropertyName+" value: "+value+" contains '"+text+"': "+contains);
		return contains;
	}
}

/*
 * Wraps one java.util.logging logger named com.jalrevik.upnp.driver and prefixes every message
 * with "SSDP: ". The log() overloads write at FINEST only when DEBUG is set, while info, warning
 * and error always log.
 */
package com.jalrevik.upnp.driver.common;

import java.util.logging.Level;

public class Logger {
	
	/**
	 * Because this is false, both log() overloads do nothing at all.
	 */
	static final boolean DEBUG = false;
	
	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("com.jalrevik.upnp.driver");
	
	public static final void log(String message) {
		if (DEBUG) {
			logger.log(Level.FINEST, "SSDP: "+message);
		}
	}

	public static final void log(String message, Throwable t) {
		if (DEBUG) {
			logger.log(Level.FINEST, "SSDP: "+message, t);
		}
	}
	
	public static final void info(String message) {
		logger.log(Level.INFO, "SSDP: "+message);
	}
	
	public static final void warning(String message) {
		logger.log(Level.WARNING, "SSDP: "+message);
	}
	
	public static final void error(String message, Throwable t) {
		logger.log(Level.SEVERE, "SSDP: "+message, t);
	}
}

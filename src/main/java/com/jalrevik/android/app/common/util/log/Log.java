package com.jalrevik.android.app.common.util.log;

/**
 * The application's log: each line goes to android's log (logcat) and, while a {@link LoggingHandler} is attached,
 * also to that handler (and so to the log file).
 */
public final class Log {

	// the attached logging handler, null when none
	private static volatile LoggingHandler loggingHandler;

	/**
	 * Instantiates a new log.
	 */
	private Log() {
		// nothing to do here
	}

	/**
	 * Attaches the logging handler that receives every following log line.
	 *
	 * @param handler LoggingHandler the handler
	 */
	static void setLoggingHandler(LoggingHandler handler) {
		loggingHandler = handler;
	}

	/**
	 * Detaches the logging handler, later log lines go to android's log only.
	 */
	static void resetLoggingHandler() {
		loggingHandler = null;
	}

	/**
	 * Logs a debug message.
	 *
	 * @param tag String tag
	 * @param msg String msg
	 */
	public static void d(String tag, String msg) {
		d(tag, msg, null);
	}

	/**
	 * Logs a debug message with a throwable.
	 *
	 * @param tag String tag
	 * @param msg String msg
	 * @param t Throwable t
	 */
	public static void d(String tag, String msg, Throwable t) {
		android.util.Log.d(tag, msg, t);
		toHandler(android.util.Log.DEBUG, tag, msg, t);
	}

	/**
	 * Logs an info message.
	 *
	 * @param tag String tag
	 * @param msg String msg
	 */
	public static void i(String tag, String msg) {
		i(tag, msg, null);
	}

	/**
	 * Logs an info message with a throwable.
	 *
	 * @param tag String tag
	 * @param msg String msg
	 * @param t Throwable t
	 */
	public static void i(String tag, String msg, Throwable t) {
		android.util.Log.i(tag, msg, t);
		toHandler(android.util.Log.INFO, tag, msg, t);
	}

	/**
	 * Logs a warning message.
	 *
	 * @param tag String tag
	 * @param msg String msg
	 */
	public static void w(String tag, String msg) {
		w(tag, msg, null);
	}

	/**
	 * Logs a warning message with a throwable.
	 *
	 * @param tag String tag
	 * @param msg String msg
	 * @param t Throwable t
	 */
	public static void w(String tag, String msg, Throwable t) {
		android.util.Log.w(tag, msg, t);
		toHandler(android.util.Log.WARN, tag, msg, t);
	}

	/**
	 * Logs an error message.
	 *
	 * @param tag String tag
	 * @param msg String msg
	 */
	public static void e(String tag, String msg) {
		e(tag, msg, null);
	}

	/**
	 * Logs an error message with a throwable.
	 *
	 * @param tag String tag
	 * @param msg String msg
	 * @param t Throwable t
	 */
	public static void e(String tag, String msg, Throwable t) {
		android.util.Log.e(tag, msg, t);
		toHandler(android.util.Log.ERROR, tag, msg, t);
	}

	/**
	 * Hands the line to the attached logging handler, if any.
	 */
	private static void toHandler(int priority, String tag, String msg, Throwable t) {
		LoggingHandler handler = loggingHandler;
		if (handler != null) {
			handler.println(priority, tag, msg, t);
		}
	}
}

/*
 * Flattens a throwable and its whole cause chain into newline-separated toString() lines,
 * outermost first.
 */
package com.jalrevik.android.app.util;

public final class ExceptionUtils {
	private ExceptionUtils() {
		
	}
	public static String foldException(Throwable ex) {
		final StringBuilder buffy = new StringBuilder(ex.toString());
		while (ex.getCause() != null) {
			ex = ex.getCause();
			buffy.append("\n" + ex.toString());
		}
		return buffy.toString();
	}
}

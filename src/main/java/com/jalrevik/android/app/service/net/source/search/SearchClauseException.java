/*
 * Checked exception thrown by the clause constructors when an operator, clause operator or operand
 * cannot be parsed.
 */
package com.jalrevik.android.app.service.net.source.search;

public final class SearchClauseException extends Exception {
	
	private static final long serialVersionUID = 7526472295622776147L;

	public SearchClauseException() {
		super();
	}

	public SearchClauseException(String msg) {
		super(msg);
	}

	public SearchClauseException(Throwable cause) {
		super(cause);
	}

	public SearchClauseException(String msg, Throwable cause) {
		super(msg, cause);
	}

}

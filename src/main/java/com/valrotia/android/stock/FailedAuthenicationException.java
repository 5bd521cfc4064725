package com.valrotia.android.stock;

/**
 * A server refused the session or access key the app sent (expired or unknown); the caller logs in again or ends the
 * session.
 */
public class FailedAuthenicationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The server refused the key without a text of its own. */
	public FailedAuthenicationException() {
		super("ERROR_1040-Session key expired or unknown. Please log in again.");
	}

	public FailedAuthenicationException(String message) {
		super(message);
	}
}

package com.valrotia.android.stock;

/**
 * The server refused the password the user typed; its message is shown as it is.
 */
public class InvalidPasswordException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidPasswordException(String message) {
		super(message);
	}
}

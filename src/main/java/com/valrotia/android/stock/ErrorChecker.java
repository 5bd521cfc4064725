package com.valrotia.android.stock;

import java.util.regex.Pattern;

/**
 * Reads the servers' replies and the exceptions' messages. An error reply carries an app error code "ERROR_nnnn"
 * (the code and its text, e.g. "ERROR_1026-Access key expired."). It is an authentication error when its text speaks
 * of a key or session that is expired, invalid or unknown: the quote server answers so for an access key it no
 * longer knows, and the app then logs in again.
 */
public class ErrorChecker {

	private static final Pattern ERROR_CODE = Pattern.compile("ERROR_\\d{4}");
	private static final Pattern KEY = Pattern.compile("(?i)\\b(key|session)\\b");
	private static final Pattern REFUSED = Pattern.compile("(?i)\\b(expired|invalid|unknown)\\b");
	private static final Pattern NETWORK = Pattern.compile(
			"(?i)unable to resolve host|connection refused|failed to connect|timed out|timeout|network is unreachable|"
			+ "connection reset|no route to host");

	/** True when the reply is an error reply. */
	public static boolean isErrorResponse(String response) {
		return response != null && ERROR_CODE.matcher(response).find();
	}

	/** True when the reply refuses the access key or session. */
	public static boolean isAuthError(String response) {
		return isErrorResponse(response) && KEY.matcher(response).find() && REFUSED.matcher(response).find();
	}

	/** True when a transport failure's message says the server could not be reached. */
	public static boolean isNetworkError(String message) {
		return message != null && NETWORK.matcher(message).find();
	}

	/** True when the message is one of the app's own error texts, which the user is shown as they are. */
	public static boolean shouldRethrow(String message) {
		return isErrorResponse(message);
	}
}

package com.valrotia.android.stock.util;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.FailedAuthenicationException;
import com.valrotia.android.stock.InvalidPasswordException;
import com.valrotia.android.stock.ResponseParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * The calls to the trading server "ATP": each posts its fields as a form to
 * http://AppConfig.host:AppConfig.port/atp/&lt;Command&gt; and hands back the reply (format: see ResponseParser).
 * A call returns null when the server could not be reached (AppConfig.networkErrorCount counts these) or did not
 * serve the session (AppConfig.sessionErrorCount), and throws FailedAuthenicationException when the server refuses
 * the session or login key as unknown or expired.
 */
public class ApiClient {

	private static final int TIMEOUT_MS = 15000;

	private static final Map<String, Object> NO_FIELDS = new HashMap<String, Object>();

	/** Posts the fields (byte arrays as their ISO-8859-1 text) and returns the reply text. */
	static String post(String command, Map<String, ?> fields) throws FailedAuthenicationException {
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, ?> field : fields.entrySet()) {
				Object value = field.getValue();
				if (value == null) {
					continue;
				}
				String text = value instanceof byte[] ? new String((byte[]) value, "ISO-8859-1") : value.toString();
				form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(text, "UTF-8"));
			}
			conn = (HttpURLConnection) new URL("http", AppConfig.host, AppConfig.port, "/atp/" + command).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("ISO-8859-1"));
			out.close();
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new FailedAuthenicationException("ATP " + command + ": " + read(conn.getErrorStream()));
			}
			if (status != HttpURLConnection.HTTP_OK) {
				AppLogger.log("ATP " + command + ": HTTP " + status);
				AppConfig.sessionErrorCount++;
				return null;
			}
			return read(conn.getInputStream());
		} catch (IOException e) {
			AppLogger.log("ATP " + command + ": " + e);
			AppConfig.networkErrorCount++;
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			in.close();
		}
		return body.toString("ISO-8859-1");
	}

	/** A data reply, or null when the server refused the call. */
	private static String fetch(String command, Map<String, ?> fields) throws FailedAuthenicationException {
		String reply = post(command, fields);
		if (reply != null && ResponseParser.getErrorMessage(reply) != null) {
			AppLogger.log("ATP " + command + " refused: " + ResponseParser.getErrorMessage(reply));
			return null;
		}
		return reply;
	}

	/** A reply, or a refusal as "ERROR_<code>-<text>" as the screens show errors. */
	private static String fetchOrError(String command, Map<String, ?> fields) throws FailedAuthenicationException {
		String reply = post(command, fields);
		String error = reply == null ? null : ResponseParser.getErrorMessage(reply);
		return error == null ? reply : ResponseParser.getStatus(reply) + "-" + error;
	}

	/** True when the server carried the call out. */
	private static boolean succeeded(String command, Map<String, ?> fields) throws FailedAuthenicationException {
		String reply = post(command, fields);
		return reply != null && ResponseParser.getErrorMessage(reply) == null;
	}

	// ---- handshake and keys ------------------------------------------------------------------------------------------

	/** The E2E handshake: the server's RSA key and a random number for the password (rows read by the caller). */
	public static String requestHandshake() throws FailedAuthenicationException, InvalidPasswordException {
		return fetch("Handshake", NO_FIELDS);
	}

	public static PublicKey fetchPublicKey() throws FailedAuthenicationException {
		return publicKey(false);
	}

	public static PublicKey fetchLegacyPublicKey() throws FailedAuthenicationException {
		return publicKey(true);
	}

	private static PublicKey publicKey(boolean legacy) throws FailedAuthenicationException {
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("PADDING", legacy ? "PKCS1" : "OAEP");
		String reply = fetch("PublicKey", fields);
		if (reply == null) {
			return null;
		}
		String[] key = ResponseParser.parseRows(reply).get(0);
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(key[0], 16), new BigInteger(key[1], 16)));
		} catch (GeneralSecurityException e) {
			AppLogger.log("ATP public key: " + e);
			return null;
		}
	}

	/**
	 * Sends a fresh secret under the server's key; returns the key id, its expiry and the secret (Base64), in that
	 * order. The newer exchange pads with OAEP (SHA-256), the legacy one with PKCS#1.
	 */
	public static String[] fetchServerKeys(PublicKey publicKey) throws FailedAuthenicationException {
		return sendSecret(publicKey, false);
	}

	public static String[] fetchLegacyKeys(PublicKey publicKey) throws FailedAuthenicationException {
		return sendSecret(publicKey, true);
	}

	private static String[] sendSecret(PublicKey publicKey, boolean legacy) throws FailedAuthenicationException {
		byte[] secret = new byte[16];
		new SecureRandom().nextBytes(secret);
		Map<String, Object> fields = new HashMap<String, Object>();
		try {
			Cipher rsa;
			if (legacy) {
				rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				rsa.init(Cipher.ENCRYPT_MODE, publicKey);
			} else {
				rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
				rsa.init(Cipher.ENCRYPT_MODE, publicKey,
						new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
			}
			fields.put("SECRET", Base64.encodeToString(rsa.doFinal(secret), Base64.NO_WRAP));
		} catch (GeneralSecurityException e) {
			AppLogger.log("ATP key exchange: " + e);
			return null;
		}
		fields.put("PADDING", legacy ? "PKCS1" : "OAEP");
		String reply = fetch("ExchangeKey", fields);
		if (reply == null) {
			return null;
		}
		String[] key = ResponseParser.parseRows(reply).get(0);
		return new String[] { key[0], key[1], Base64.encodeToString(secret, Base64.NO_WRAP) };
	}

	/** The login key for the key id of keyData[0], sent encrypted with the secret of keyData[2]. */
	public static byte[] fetchUserKey(String[] keyData) throws FailedAuthenicationException {
		return userKey(keyData, false);
	}

	public static byte[] fetchLegacyUserKey(String[] keyData) throws FailedAuthenicationException {
		return userKey(keyData, true);
	}

	private static byte[] userKey(String[] keyData, boolean legacy) throws FailedAuthenicationException {
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("KEY_ID", keyData[0]);
		fields.put("CIPHER", legacy ? "ECB" : "GCM");
		String reply = fetch("UserKey", fields);
		if (reply == null) {
			return null;
		}
		byte[] sealed = Base64.decode(ResponseParser.parseKeyValues(reply).get("UserKey"), Base64.NO_WRAP);
		SecretKeySpec secret = new SecretKeySpec(Base64.decode(keyData[2], Base64.NO_WRAP), "AES");
		try {
			Cipher aes;
			if (legacy) {
				aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
				aes.init(Cipher.DECRYPT_MODE, secret);
				return aes.doFinal(sealed);
			}
			// GCM: the first 12 bytes are the nonce
			aes = Cipher.getInstance("AES/GCM/NoPadding");
			aes.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(128, sealed, 0, 12));
			return aes.doFinal(sealed, 12, sealed.length - 12);
		} catch (GeneralSecurityException e) {
			AppLogger.log("ATP user key: " + e);
			return null;
		}
	}

	/** The login key of the text protocol. */
	public static String fetchSessionKey() throws FailedAuthenicationException {
		String reply = fetch("SessionKey", NO_FIELDS);
		return reply == null ? null : ResponseParser.parseKeyValues(reply).get("SessionKey");
	}

	// ---- login and session -------------------------------------------------------------------------------------------

	/**
	 * Logs in; returns the session's user param, leaves the login reply in body and its param string in paramString,
	 * and keeps the user param's bytes in AppConfig.userParamBytes. A refused login throws InvalidPasswordException
	 * with the server's text.
	 */
	public static String loginAtp(Map<String, Object> fields, StringBuffer body, StringBuffer paramString)
			throws FailedAuthenicationException, InvalidPasswordException {
		String reply = post("Login", fields);
		if (reply == null) {
			return null;
		}
		String error = ResponseParser.getErrorMessage(reply);
		if (error != null) {
			throw new InvalidPasswordException(error);
		}
		Map<String, String> values = ResponseParser.parseKeyValues(reply);
		body.append(reply);
		paramString.append(values.get("ParamString"));
		String userParam = values.get("UserParam");
		try {
			AppConfig.userParamBytes = userParam.getBytes("ISO-8859-1");
		} catch (IOException e) {
			AppLogger.log("ATP login: " + e);
		}
		return userParam;
	}

	/** Registers the device for fingerprint login; the reply carries PRE_LOGIN_TOKEN, STATUS_CODE and STATUS_MSG. */
	public static String preLogin(Map<String, Object> fields) throws FailedAuthenicationException {
		return post("PreLogin", fields);
	}

	public static void logout(Map<String, String> fields) throws FailedAuthenicationException {
		post("Logout", fields);
	}

	/** Checks the trade password; the caller reads the summary row (status 200 when right). */
	public static String submitPassword(Map<String, Object> fields) throws FailedAuthenicationException {
		return post("TradePassword", fields);
	}

	/** Requests an SMS OTP (IS_TRIGGER_SMS=Y) or checks one; the caller reads the summary row (status 0 when done). */
	public static String sendOtpRequest(Map<String, Object> fields) throws FailedAuthenicationException {
		return post("Otp", fields);
	}

	/** Changes the password (type 0) or the PIN (type 1); returns the server's text (1710 / 1803 when done). */
	public static String changePassword(Map<String, Object> fields, int passwordType) throws FailedAuthenicationException {
		Map<String, Object> request = new HashMap<String, Object>(fields);
		request.put("PASSWORD_TYPE", passwordType);
		String reply = post("ChangePassword", request);
		return reply == null ? null : ResponseParser.getMessage(reply);
	}

	/** The hint question and mail address of the user, for a forgotten PIN. */
	public static String retrieveAccountInfo(Map<String, Object> fields) throws FailedAuthenicationException {
		return fetchOrError("AccountInfo", fields);
	}

	/** Resets the PIN (type 1) when the hint answer matches. */
	public static String requestForgetPin(Map<String, Object> fields, int forgetType) throws FailedAuthenicationException {
		Map<String, Object> request = new HashMap<String, Object>(fields);
		request.put("FORGET_TYPE", forgetType);
		return fetchOrError("ForgetPin", request);
	}

	// ---- accounts, orders and holdings -------------------------------------------------------------------------------

	public static String fetchTradeClient(Map<String, Object> fields) throws FailedAuthenicationException {
		return fetch("TradeClient", fields);
	}

	public static String fetchTradeLimit(Map<String, Object> fields) throws FailedAuthenicationException {
		return fetch("TradeLimit", fields);
	}

	/** The account's orders; with a TIME_STAMP, only those changed after it. */
	public static String fetchTradeStatus(Map<String, Object> fields) throws FailedAuthenicationException {
		return fetch("TradeStatus", fields);
	}

	/** The account's orders placed from DATE_FROM to DATE_TO (yyyyMMdd). */
	public static String fetchTradeHistory(Map<String, Object> fields) throws FailedAuthenicationException {
		return fetch("TradeHistory", fields);
	}

	public static String fetchHoldings(Map<String, Object> fields) throws FailedAuthenicationException {
		return fetch("Holdings", fields);
	}

	public static String fetchDerivativeHoldings(Map<String, Object> fields) throws FailedAuthenicationException {
		return fetch("DerivativeHoldings", fields);
	}

	public static String fetchDerivativeSummary(Map<String, Object> fields) throws FailedAuthenicationException {
		return fetch("DerivativeSummary", fields);
	}

	/** The derivative positions of one stock (STOCK_CODE), overnight (MODE 1) or of the day (MODE 2). */
	public static String request(Map<String, Object> fields) throws FailedAuthenicationException {
		return fetch("DerivativePositions", fields);
	}

	// ---- watchlists --------------------------------------------------------------------------------------------------

	public static String getWatchlists(Map<String, Object> fields) throws FailedAuthenicationException {
		return fetch("Watchlists", fields);
	}

	/** The symbols (CODE.EXCHANGE) of the watchlist FAVORATE_ID. */
	public static String getWatchlistDetails(Map<String, Object> fields) throws FailedAuthenicationException {
		return fetch("WatchlistDetails", fields);
	}

	/** Creates the watchlist FAVORATE_ID named FAVORATE_NAME, or renames it when it exists. */
	public static boolean updateWatchlist(Map<String, Object> fields) throws FailedAuthenicationException {
		return succeeded("SaveWatchlist", fields);
	}

	public static boolean addStockToWatchlist(Map<String, Object> fields) throws FailedAuthenicationException {
		return succeeded("AddToWatchlist", fields);
	}

	/** Removes the watchlist FAVORATE_ID. */
	public static boolean deleteWatchlist(Map<String, Object> fields) throws FailedAuthenicationException {
		return succeeded("DeleteWatchlist", fields);
	}
}

package com.valrotia.android.stock.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.util.HttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Push notification and stock alert registration with the broker's push server, at AppConfig.settings.getPushUrl():
 * <ul>
 * <li>GET publickey?bh=&lt;broker&gt; answers {"kid":"&lt;key id&gt;","key":"&lt;X.509 RSA public key, Base64&gt;"};</li>
 * <li>POST device?bh=&lt;broker&gt; with a token as body answers status 200 when the token's "action" (register,
 * unregister or status) succeeded: 404 for an unregister or status of a device not registered (for that user),
 * 401 for a token that does not open or has expired.</li>
 * </ul>
 * A token is a compact JWE: header {"alg":"RSA-OAEP","enc":"A128GCM","kid":..}, a random AES key sealed with the
 * server's key, and the claims (the JSON of build*Json plus "iss", "iat", "exp") sealed with AES-GCM. The stock
 * alert page takes the same token. The device's registration is kept in the "GCM_INFO" preferences.
 */
public class JwtHelper {

	/** Seconds a token stays valid. */
	private static final int TOKEN_LIFETIME = 300;

	public interface RegistrationCallback {
		void onRegistrationResult(String registrationId, Exception error);
	}

	/** Asks Firebase for this device's registration id and hands it (or the failure) to the callback. */
	public static void requestRegistrationId(RegistrationCallback callback) throws IOException {
		String registrationId = FirebaseInstanceId.getInstance().getToken();
		if (registrationId == null || registrationId.length() == 0) {
			callback.onRegistrationResult(null, new IOException("No registration id from Firebase yet."));
		} else {
			callback.onRegistrationResult(registrationId, null);
		}
	}

	private static SharedPreferences gcmInfo(Context context) {
		return context.getSharedPreferences("GCM_INFO", Context.MODE_PRIVATE);
	}

	/** Keeps the registration id with the user it was made for and the app and OS versions it was made on. */
	public static void saveRegistration(Context context, String userName, String registrationId) {
		gcmInfo(context).edit()
				.putString("GCM_USERNAME", userName)
				.putString("GCM_REG_ID", registrationId)
				.putString("GCM_REG_APP_VERSION", DeviceUtil.getAppVersion(context))
				.putString("GCM_REG_OS_VERSION", DeviceUtil.getOsVersion())
				.commit();
	}

	public static String getStoredRegistrationId(Context context) {
		return gcmInfo(context).getString("GCM_REG_ID", "");
	}

	/** Remembers that the user was asked once about push notifications. */
	public static void markPromptShown(Context context) {
		context.getSharedPreferences("APP_DATA", Context.MODE_PRIVATE).edit().putBoolean("DO_NOT_ASK_PUSH_NOTI", true).commit();
	}

	public static void saveDeviceRegistered(Context context) {
		gcmInfo(context).edit().putBoolean("HAS_DEVICE_REGISTERED", true).commit();
	}

	/** Forgets the registration id and whom and on what versions it was made. */
	public static void clearGcmInfo(Context context) {
		gcmInfo(context).edit().remove("GCM_REG_ID").remove("GCM_USERNAME").remove("GCM_REG_APP_VERSION")
				.remove("GCM_REG_OS_VERSION").commit();
	}

	/** Forgets that the server has this device registered. */
	public static void clearDeviceRegistration(Context context) {
		gcmInfo(context).edit().putBoolean("HAS_DEVICE_REGISTERED", false).commit();
	}

	/** The push server's public key for the broker, or null when the server does not give one. */
	public static AlertPublicKey fetchPublicKey(String brokerCode) {
		try {
			JSONObject reply = new JSONObject(new HttpHelper().get(AppConfig.settings.getPushUrl() + "publickey?bh=" + brokerCode));
			byte[] encoded = Base64.decode(reply.getString("key"), Base64.DEFAULT);
			return new AlertPublicKey(reply.getString("kid"),
					KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded)));
		} catch (IOException | JSONException | GeneralSecurityException e) {
			AppLogger.log("[JwtHelper][fetchPublicKey] " + e.getMessage());
			return null;
		}
	}

	private static JSONObject claims(String action, Context context, String senderCode, String brokerCode,
			String userName, String deviceId) throws JSONException {
		JSONObject claims = new JSONObject();
		claims.put("action", action);
		claims.put("senderCode", senderCode);
		claims.put("brokerCode", brokerCode);
		claims.put("userName", userName);
		claims.put("deviceId", deviceId);
		claims.put("registrationId", getStoredRegistrationId(context));
		claims.put("platform", "A");
		return claims;
	}

	/** Claims that register this device for the user now logged in (also the stock alert page's claims). */
	public static JSONObject buildRegisterJson(Context context, String senderCode, String brokerCode, String deviceId)
			throws JSONException {
		String userName = context.getSharedPreferences("APP_DATA", Context.MODE_PRIVATE).getString("USER_NAME", "");
		return claims("register", context, senderCode, brokerCode, userName, deviceId)
				.put("appVersion", DeviceUtil.getAppVersion(context)).put("osVersion", DeviceUtil.getOsVersion());
	}

	public static JSONObject buildUnregisterJson(Context context, String brokerCode, String senderCode, String userName,
			String deviceId) throws JSONException {
		return claims("unregister", context, senderCode, brokerCode, userName, deviceId);
	}

	/** Claims that ask whether this device is registered for that user. */
	public static JSONObject buildStatusJson(Context context, String brokerCode, String senderCode, String userName,
			String deviceId) throws JSONException {
		return claims("status", context, senderCode, brokerCode, userName, deviceId);
	}

	private static String base64Url(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	/** The claims, stamped with issuer and lifetime, sealed for the server into a compact JWE. */
	public static String generateJwtToken(AlertPublicKey publicKey, Context context, String brokerCode, JSONObject claims)
			throws JSONException, GeneralSecurityException {
		long now = System.currentTimeMillis() / 1000;
		claims.put("iss", context.getPackageName()).put("aud", brokerCode).put("iat", now).put("exp", now + TOKEN_LIFETIME);
		JSONObject header = new JSONObject().put("alg", "RSA-OAEP").put("enc", "A128GCM").put("kid", publicKey.getKeyId());
		String protectedHeader = base64Url(header.toString().getBytes(StandardCharsets.UTF_8));

		SecureRandom random = new SecureRandom();
		byte[] contentKey = new byte[16];
		byte[] iv = new byte[12];
		random.nextBytes(contentKey);
		random.nextBytes(iv);
		Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, publicKey.getKey());
		byte[] sealedKey = rsa.doFinal(contentKey);
		Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"), new GCMParameterSpec(128, iv));
		aes.updateAAD(protectedHeader.getBytes(StandardCharsets.US_ASCII));
		byte[] sealed = aes.doFinal(claims.toString().getBytes(StandardCharsets.UTF_8));
		byte[] cipherText = new byte[sealed.length - 16];
		byte[] tag = new byte[16];
		System.arraycopy(sealed, 0, cipherText, 0, cipherText.length);
		System.arraycopy(sealed, cipherText.length, tag, 0, 16);
		return protectedHeader + "." + base64Url(sealedKey) + "." + base64Url(iv) + "." + base64Url(cipherText) + "." + base64Url(tag);
	}

	/** Sends a token to the push server and gives its HTTP status ("200" when the action succeeded). */
	public static String sendRequest(String jwtToken, String brokerCode) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.settings.getPushUrl() + "device?bh=" + brokerCode).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(8000);
			connection.setReadTimeout(8000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/jwt");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(jwtToken.getBytes(StandardCharsets.US_ASCII));
			}
			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in != null) in.close();
			AppLogger.log("[JwtHelper][sendRequest] status: " + status);
			return String.valueOf(status);
		} finally {
			connection.disconnect();
		}
	}
}

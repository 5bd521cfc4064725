/*
 * Fetches a URL over HTTP GET and returns the body as a string decoded with a caller-chosen
 * charset. doGet stores the charset in a field first, so buildQueryString URL-encodes each
 * parameter value with it while building the query string. readString then drains the response
 * through readBytes. A status of 400 or above is read from the error stream instead of raising, so
 * callers get the server's error body as an ordinary result.
 */
package com.valrotia.android.stock.util;

import android.util.Log;

import com.valrotia.android.stock.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpHelper {
	
	private String contentType;
	private String charset;
	
	/**
	 * Sends no query parameters and decodes the body as UTF-8.
	 */
	public String get(String urlpath) throws IOException {
		return doGet(urlpath, null, "UTF-8");
	}
	
	// full support, GET url with params, encoding
	public String doGet(String urlpath, Map<String, String> params, String enc) throws IOException {// encoding:UTF-8, GBK 
		HttpURLConnection conn = null;
		URL url;
		String resp = null;

		try {
			// Must be set before buildQueryString, which reads this field to choose how values are
			// encoded.
			this.charset = enc;
			String param = buildQueryString(params);
			if (param != null && param.trim().length() > 0)
				urlpath += "?" + param;
			AppLogger.log("HttpHelper doGet:" + urlpath);
			url = new URL(urlpath);
			conn = (HttpURLConnection) url.openConnection();
			if (this.contentType != null)
				conn.setRequestProperty("Content-Type", contentType);
			conn.setRequestMethod("GET");
			// Both limits are 8000 ms; when one runs out, the connect or the read throws an
			// IOException.
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(8000);
			conn.connect();
			
			InputStream in = null;
			int responseCode = conn.getResponseCode();
			if (responseCode >= 400) {
				Log.d("HttpHelper", "Error code: " + responseCode);
				in = conn.getErrorStream();
			} else {
				in = conn.getInputStream();
			}
			// The error stream can be null when the server sent no body, which yields an empty
			// response instead of an exception.
			if (in == null) {
				resp = "";
			} else {
				resp = this.readString(in, enc);
				in.close();
			}
		} finally {
			// Runs on success and on any exception, so the connection is released before an
			// IOException reaches the caller.
			if (conn != null)
				conn.disconnect();
		}

		AppLogger.log("HttpHelper doGet response:" + resp);
		return resp;
	}
	
	/**
	 * build GET method params
	 */
	public String buildQueryString(Map<String, String> param) throws UnsupportedEncodingException {
		String paramStr = null;
		// Returns null, not an empty string, for a null or empty map or when every value is null,
		// and doGet then appends no "?". Keys are not encoded. Example with charset UTF-8: {q: "a
		// b", x: null} gives "q=a+b".
		if (param != null && param.size() != 0) {
			for (String key : param.keySet()) {
				Object objval = param.get(key);
				if (objval != null) {
					String val = objval.toString();
					if (this.charset != null) { // encode
						val = URLEncoder.encode(val, charset);
					}
					paramStr =				
						(paramStr == null ? "" : (paramStr + "&"))	
						+ key + "=" + val;
				}
			}
		}
		
		return paramStr;
	}
	
	public byte[] readBytes(InputStream in)  {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte buf[] = new byte[1024]; // 1k each
			int size = 0;
			// Stops on -1 at end of stream, and also on a zero-length read.
			while((size = in.read(buf)) > 0) {
				out.write(buf, 0, size);
			}		
			return out.toByteArray();
			
		} catch(Exception e) {
			// Any read failure is logged and turned into null, which readString converts into an
			// IOException.
			Log.e("HttpHelper", e.getMessage(), e);
			return null;
		} finally {
			// The input stream is closed here as well, so the caller's stream is closed once this
			// returns.
			try {
				out.close();
				in.close();
			} catch (IOException e) {
				Log.e("HttpHelper", e.getMessage(), e);
			}
		}
	}
	
	public String readString(InputStream in, String encoding) throws IOException {
		byte[] buf = this.readBytes(in);	
		if (buf == null)
			throw new IOException("HttpHelper read failed");
		return new String(buf, encoding);
	}
}

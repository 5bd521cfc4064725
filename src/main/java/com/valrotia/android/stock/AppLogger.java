package com.valrotia.android.stock;

import android.util.Log;

/**
 * The app's log.
 */
public class AppLogger {

	private static final String TAG = "UTrade";

	public static void log(String message) {
		Log.d(TAG, message);
	}
}

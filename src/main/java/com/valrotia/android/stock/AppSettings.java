package com.valrotia.android.stock;

import com.valrotia.android.stock.custom.MainActivity;

/**
 * The session manager of the logged-in user (StockApplication.getSessionManager()): it exists from login to logout
 * and hands the result of an OTP check back to the screen that asked for it. Not the config settings
 * (model.AppSettings).
 */
public class AppSettings {

	/** Told whether the OTP the user entered was accepted. */
	public interface AuthListener {
		void onOtpResult(boolean success, String message);
	}

	private AuthListener listener;

	/** The screen that opens the OTP dialog receives the result. */
	public void attachActivity(MainActivity activity) {
		listener = activity;
	}

	public AuthListener getListener() {
		return listener;
	}
}

package com.valrotia.android.stock;

import com.valrotia.android.stock.custom.MainActivity;

/**
 * Hands the result of a trading password check (MainActivity's trade password dialog) back to the screen that
 * registered it (StockApplication.setPasswordValidator) and attached itself.
 */
public class TradePasswordValidator {

	/** Told whether the server accepted the trading password. */
	public interface ValidationListener {
		void onValidationResult(boolean valid, String message);
	}

	private ValidationListener listener;

	public void attachActivity(MainActivity activity) {
		listener = activity;
	}

	public ValidationListener getListener() {
		return listener;
	}
}

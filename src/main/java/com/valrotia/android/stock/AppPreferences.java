package com.valrotia.android.stock;

/**
 * Flags the stock screens leave for each other while the app runs.
 */
public class AppPreferences {

	/** Cleared when the user turns the phone to open the landscape chart. */
	public static boolean chartInitialized;

	/** Cleared when the user leaves the stock screen through one of its rows. */
	public static boolean resumeFlag;
}

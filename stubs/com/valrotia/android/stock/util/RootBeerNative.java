/*
 * Stand-in for the native root-check library's Java side. The native library is not built for this host, so a()
 * reports that it could not be loaded, and the native methods throw UnsatisfiedLinkError when called, as they do on a
 * device where the library failed to load.
 */
package com.valrotia.android.stock.util;

public class RootBeerNative {

	/** Whether the native library was loaded: never on this host. */
	public boolean a() {
		return false;
	}

	public native int checkForRoot(Object[] paths);

	public native int setLogDebugMessages(boolean logDebugMessages);
}

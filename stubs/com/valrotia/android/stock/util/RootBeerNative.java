/*
 * Stand-in for the native root-check library and its Java side. The native library is not built for this host, so
 * this class does the library's check in Java: checkForRoot counts the paths handed to it (the su binaries) that
 * exist.
 */
package com.valrotia.android.stock.util;

import java.io.File;

public class RootBeerNative {

	private boolean logDebugMessages;

	/** Whether the library is there to call: always, the check being done here in Java. */
	public boolean wasNativeLibraryLoaded() {
		return true;
	}

	/** How many of the paths exist; each one found is logged when debug messages are on. */
	public int checkForRoot(Object[] paths) {
		int found = 0;
		for (Object path : paths) {
			if (new File(String.valueOf(path)).exists()) {
				found++;
				if (logDebugMessages) android.util.Log.d("RootBeerNative", "found " + path);
			}
		}
		return found;
	}

	public int setLogDebugMessages(boolean logDebugMessages) {
		this.logDebugMessages = logDebugMessages;
		return 0;
	}
}

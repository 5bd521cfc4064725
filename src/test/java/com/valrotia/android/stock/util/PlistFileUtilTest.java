/*
 * Checks how PlistFileUtil.getLoginMode picks a login mode from the local config plist and the app
 * version. Each write replaces the whole file, so a case sees only its own entries. A local file
 * with no Version entry, or no file at all, is replaced from the app's assets before the mode is
 * read.
 */
package com.valrotia.android.stock.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlistFileUtilTest {

	private static final String NAME = PlistFileUtil.configFileName("ph.com.utrade.stock");

	private Context context;
	private File dir;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		dir = new File(context.getFilesDir(), "plist");
		dir.mkdirs();
	}

	private void writeLocal(String entries) throws IOException {
		try (FileWriter out = new FileWriter(new File(dir, NAME))) {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n" + entries
					+ "</dict>\n</plist>\n");
		}
	}

	private String loginMode(String appVersion) {
		// Every check reads the same file, NAME in the plist directory under the app's files
		// directory.
		return PlistFileUtil.getLoginMode(context, dir.getPath(), NAME, appVersion);
	}

	@Test
	public void loginModeFollowsTheLocalPlist() throws IOException {
		writeLocal("<key>Version</key><string>3</string>\n");
		// With only a Version entry the mode is single login.
		assertEquals("SINGLE_LOGIN", loginMode("1.0"));

		writeLocal("<key>Version</key><string>3</string>\n<key>BrokerList</key><array><dict/></array>\n");
		// A BrokerList array, even with one empty dict, switches the mode to multi login.
		assertEquals("MULTI_LOGIN", loginMode("1.0"));

		writeLocal("<key>Version</key><string>3</string>\n<key>MinVersion</key><string>1.2</string>\n");
		assertEquals("MIN_VER_NOT_MET", loginMode("1.1"));
		// A version equal to MinVersion meets it.
		assertEquals("SINGLE_LOGIN", loginMode("1.2"));

		writeLocal("<key>Version</key><string>3</string>\n<key>MinVersion</key><string>1.2.1</string>\n");
		// 1.2 falls short of 1.2.1, so a missing third part counts as lower.
		assertEquals("MIN_VER_NOT_MET", loginMode("1.2"));
		assertEquals("SINGLE_LOGIN", loginMode("1.2.1"));

		writeLocal("<key>Version</key><string>3</string>\n<key>MinVersion</key><string>1.9</string>\n");
		// Parts compare as numbers, so 1.10 meets 1.9.
		assertEquals("SINGLE_LOGIN", loginMode("1.10"));
	}

	@Test
	public void missingOrVersionlessPlistIsReplacedFromTheAssets() throws IOException {
		writeLocal("<key>BrokerList</key><array><dict/></array>\n");
		// The file lacks Version, so it is replaced from the assets. Its BrokerList goes with it,
		// and the mode is single login.
		assertEquals("SINGLE_LOGIN", loginMode("1.0"));
		assertEquals(true, PlistFileUtil.readPlist(dir.getPath(), NAME).containsKey("Version"));

		new File(dir, NAME).delete();
		assertEquals("SINGLE_LOGIN", loginMode("1.0"));
		// After deleting the file, reading the mode writes it back.
		assertEquals(true, new File(dir, NAME).exists());
	}
}

/*
 * Checks that a quote request made through QcHttpConnectUtil after the session key expired on
 * StandInServer returns null once, logs in again, and succeeds on the next call. Every test first
 * resets the shared static AppConfig fields and the key lifetime, so no state carries over from
 * another test.
 */
package com.valrotia.android.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.valrotia.android.stock.model.AppSettings;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.QcFamily;
import standin.StandInServer;
import start.AppStart;

/** Quote server calls through QcHttpConnectUtil against the stand-in server, read by QuoteParser. */
@RunWith(RobolectricTestRunner.class)
public class QuoteParserTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start(StandInServer.PORT);
	}

	@AfterClass
	public static void stopServer() {
		StandInServer.stop();
	}

	@Before
	public void setUp() {
		AppStart.stopBackgroundWork();
		AppConfig.settings = new AppSettings();
		AppConfig.host = "127.0.0.1";
		AppConfig.port = StandInServer.PORT;
		AppConfig.qcSession = null;
		QcFamily.keyTtlMillis = 120000;
	}

	@Test
	public void expiredKeyLogsInAgain() throws Exception {
		// The 600 ms sleep below is twice this 300 ms lifetime, so the key has surely expired by
		// the second call.
		QcFamily.keyTtlMillis = 300;
		assertEquals(1, QuoteParser.parseQuotes(QcHttpConnectUtil.getImageQuote(new String[] { "S63.SG" }, 0)).size());
		String oldKey = AppConfig.qcSession.getAccessKey();
		Thread.sleep(600);

		// The call made with the expired key returns null, yet it leaves a new access key in
		// AppConfig.qcSession.
		assertNull(QcHttpConnectUtil.getImageQuote(new String[] { "S63.SG" }, 0));
		assertNotEquals(oldKey, AppConfig.qcSession.getAccessKey());
		assertEquals(1, QuoteParser.parseQuotes(QcHttpConnectUtil.getImageQuote(new String[] { "S63.SG" }, 0)).size());
		// Restores the long lifetime so later tests in the class are not hit by expiries.
		QcFamily.keyTtlMillis = 120000;
	}
}

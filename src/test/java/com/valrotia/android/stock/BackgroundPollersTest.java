/*
 * Checks three background loops against StandInServer, which is started once for the class on a
 * fixed port: QuoteRefresher2 handing quote lists to a listener, QuoteStream handing session
 * status rows to a listener, and LoadingIndicator keeping AppConfig.qcSession logged in. Each
 * listener feeds a LinkedBlockingQueue, so the test thread can wait for a delivery with a timeout.
 * A null from poll means nothing arrived in that time. Every test first resets the static
 * AppConfig and QcFamily fields, because those fields are shared by all tests in the JVM.
 */
package com.valrotia.android.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.valrotia.android.stock.model.AppSettings;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.util.ApiClient;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.Market;
import standin.QcFamily;
import standin.StandInServer;
import start.AppStart;

/** The quote refresher, the session stream and the keep-alive poller against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPollersTest {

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
		AppConfig.pollInterval = 1;
		// A key lifetime of 120000 ms keeps a session key valid through a whole test, unless the
		// test lowers it itself, as the keep-alive test does.
		QcFamily.keyTtlMillis = 120000;
	}

	@Test
	public void refresherHandsOnTheServersQuotesUntilStopped() throws Exception {
		BlockingQueue<List<StockQuote2>> heard = new LinkedBlockingQueue<List<StockQuote2>>();
		QuoteRefresher2 refresher = new QuoteRefresher2("qc", new String[] { "1021.KL" }, 1);
		// heard::add serves as the listener, so each delivered list lands in the queue that the
		// polls below read.
		refresher.setListener(heard::add);
		refresher.start();

		// Waits up to five seconds for the first delivery; if nothing comes, the null makes get(0)
		// fail.
		List<StockQuote2> quotes = heard.poll(5, TimeUnit.SECONDS);
		assertEquals("1021.KL", quotes.get(0).getSymbolCode());
		assertEquals(Market.lastPrice("1021.KL"), quotes.get(0).getLastPrice(), 0.001);
		refresher.stop();
		// Clearing drops any delivery that raced with stop, so the 1.5 s poll below can only see a
		// delivery made after stop returned.
		heard.clear();
		assertNull(heard.poll(1500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void streamTellsTheSessionStatusAndStopsWhenTheServerEndsIt() throws Exception {
		Map<String, Object> login = new HashMap<String, Object>();
		// The login map needs a session key fetched fresh from the server, plus the test user's
		// name and password.
		login.put("USERPARAM_KEY", ApiClient.fetchSessionKey());
		login.put("USERNAME", "alice");
		login.put("PASSWORD", "alice123");
		String userParam = ApiClient.loginAtp(login, new StringBuffer(), new StringBuffer());
		BlockingQueue<List<String>> heard = new LinkedBlockingQueue<List<String>>();
		QuoteStream stream = new QuoteStream("alice", userParam);
		stream.setListener(heard::add);
		stream.start();

		// The first row carries "0" in its third field while the session is live.
		assertEquals("0", heard.poll(5, TimeUnit.SECONDS).get(2));
		ApiClient.logout(Collections.singletonMap("USERPARAM", userParam));
		List<String> status = heard.poll(5, TimeUnit.SECONDS);
		// Rows queued before the logout still carry "0", so they are skipped until the first row
		// with another value arrives.
		while ("0".equals(status.get(2))) {
			status = heard.poll(5, TimeUnit.SECONDS);
		}
		assertEquals("alice", status.get(0));
		// No row for 1.5 s after that shows the stream stopped by itself once the server ended the
		// session.
		assertNull(heard.poll(1500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void keepAlivePollerLogsInAgainOnlyWhenTheKeyExpired() throws Exception {
		AppConfig.qcSession = QcHttpConnectUtil.loginDefault();
		String key = AppConfig.qcSession.getAccessKey();
		LoadingIndicator poller = new LoadingIndicator(AppConfig.qcSession.getServer(), 1);
		poller.start();
		// With the 120 s lifetime, 1.5 s of polling must leave the key unchanged, so the poller
		// did not log in again while the key was still valid.
		Thread.sleep(1500);
		assertEquals(key, AppConfig.qcSession.getAccessKey());

		// A 300 ms lifetime expires the current key. The loop then waits up to 30 × 100 ms = 3 s
		// for the poller to replace it, and leaves early once the key differs.
		QcFamily.keyTtlMillis = 300;
		for (int i = 0; i < 30 && key.equals(AppConfig.qcSession.getAccessKey()); i++) {
			Thread.sleep(100);
		}
		poller.stop();
		assertNotEquals(key, AppConfig.qcSession.getAccessKey());
	}
}

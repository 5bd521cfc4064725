/*
 * Fetches a user's subscribed exchanges from StandInServer, which runs once for the whole class.
 * It checks the parsed exchange list and the rank map, then the error text for a user with no
 * subscription. The payload must pass through storeResponse before getSubscribedExchanges reads
 * the stored list.
 */
package com.valrotia.android.stock.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.StandInServer;

/** The exchanges of a user's accounts, from the stand-in subscription server. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionFetcherTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start(StandInServer.PORT);
	}

	@AfterClass
	public static void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void listsTheExchangesOfTheUsersAccounts() {
		SubscriptionFetcher fetcher = new SubscriptionFetcher("127.0.0.1", StandInServer.PORT, "/subscription/exchanges");
		// The fetch returns the raw payload; validating and storing it are separate calls.
		String payload = fetcher.fetch("12/bob", false);
		assertTrue(fetcher.isResponseOk(payload));
		fetcher.storeResponse(payload);

		List<SubscribedExchange> exchanges = fetcher.getSubscribedExchanges();
		assertEquals(2, exchanges.size());
		assertEquals("MY", exchanges.get(0).getName());
		assertEquals("01", exchanges.get(0).getType());
		// parseRanks reads the same payload into a map, here giving rank 2 for the key MD.
		assertEquals(Integer.valueOf(2), fetcher.parseRanks(payload).get("MD"));

		// For an unknown user the response check fails, and the server's message is then readable
		// through getErrorMessage.
		assertFalse(fetcher.isResponseOk(fetcher.fetch("nobody", false)));
		assertEquals("User nobody has no market data subscription.", fetcher.getErrorMessage());
	}
}

package com.valrotia.android.stock.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.FailedAuthenicationException;
import com.valrotia.android.stock.InvalidPasswordException;
import com.valrotia.android.stock.ResponseParser;
import com.valrotia.android.stock.model.PortfolioHolding;
import com.valrotia.android.stock.model.TradeAccount;
import com.valrotia.android.stock.model.TradeOrder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start(StandInServer.PORT);
	}

	@AfterClass
	public static void stopServer() {
		StandInServer.stop();
	}

	/** Logs in over the key exchange of the binary protocol. */
	private static String login(String user, String password, StringBuffer body) throws Exception {
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("USERPARAM_KEY", ApiClient.fetchUserKey(ApiClient.fetchServerKeys(ApiClient.fetchPublicKey())));
		fields.put("USERNAME", user);
		fields.put("PASSWORD", password);
		return ApiClient.loginAtp(fields, body, new StringBuffer());
	}

	private static Map<String, Object> account(String userParam, String accountNo) {
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("USERPARAM", userParam);
		fields.put("ACCOUNT_NO", accountNo);
		return fields;
	}

	@Test
	public void logsInOverTheKeyExchangeAndReadsTheAccounts() throws Exception {
		StringBuffer body = new StringBuffer();
		String userParam = login("bob", "bob45678", body);

		assertArrayEquals(userParam.getBytes("ISO-8859-1"), AppConfig.userParamBytes);
		Properties login = new Properties();
		login.load(new ByteArrayInputStream(body.toString().getBytes("ISO-8859-1")));
		assertEquals("S1002", login.getProperty("[SenderCode]"));
		assertFalse(ResponseParser.parseBoolFlags(body.toString())[0]);
		List<TradeAccount> accounts = ResponseParser.parseTradeAccounts(ApiClient.fetchTradeClient(account(userParam, null)));
		assertEquals("2000456", accounts.get(0).getAccountNo());
		assertEquals("S1002", accounts.get(0).getSenderCode());
	}

	@Test
	public void refusesAWrongPasswordAndUnknownOrExpiredKeys() throws Exception {
		try {
			login("alice", "wrong", new StringBuffer());
			fail();
		} catch (InvalidPasswordException e) {
			assertTrue(e.getMessage().contains("1109 ATP"));
		}
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("USERPARAM_KEY", "NOT-ISSUED");
		try {
			ApiClient.loginAtp(fields, new StringBuffer(), new StringBuffer());
			fail();
		} catch (FailedAuthenicationException expected) {
		}
		String userParam = login("alice", "alice123", new StringBuffer());
		Map<String, String> logout = new HashMap<String, String>();
		logout.put("USERPARAM", userParam);
		ApiClient.logout(logout);
		try {
			ApiClient.fetchHoldings(account(userParam, "1000123"));
			fail();
		} catch (FailedAuthenicationException expected) {
		}
	}

	@Test
	public void ordersFillAgainstTheLastPriceAndTheBrokerRefusesWhatItMust() throws Exception {
		String userParam = login("alice", "alice123", new StringBuffer());
		Map<String, Object> order = account(userParam, "1000124");
		String ticket = UUID.randomUUID().toString();
		order.put("TICKET_NO", ticket);
		order.put("ACTION_CODE", "Buy");
		order.put("SYMBOL_CODE", "D05.SG");
		order.put("ORDER_PRICE", "15.6");
		order.put("ORDER_QUANTITY", "100");
		order.put("ORDER_TYPE", "Limit");
		order.put("ORDER_VALIDITY", "Day");
		String reply = ApiClient.post("Order", order);
		assertTrue(reply.contains(ticket));
		assertNull(ResponseParser.getErrorMessage(reply));

		List<TradeOrder> orders = ResponseParser.parseTradeOrders(ApiClient.fetchTradeStatus(account(userParam, "1000124")));
		TradeOrder filled = orders.get(orders.size() - 1);
		assertEquals("2", filled.getStatusCode());
		assertEquals(15.5f, filled.getMatchedPrice(), 0.001f);
		List<PortfolioHolding> holdings = ResponseParser.parseHoldings(ApiClient.fetchHoldings(account(userParam, "1000124")));
		assertEquals(400, holdings.get(0).getQtyOnHand());
		assertEquals("6450.00", ResponseParser.parseTradeLimitValue(ApiClient.fetchTradeLimit(account(userParam, "1000124"))));

		Map<String, Object> cancel = account(userParam, "1000124");
		cancel.put("ACTION_CODE", "Cancel");
		cancel.put("ORDER_NO", filled.getOrderNo());
		assertTrue(ApiClient.post("Order", cancel).startsWith(")=ERROR_511||"));
		order.put("ORDER_QUANTITY", "100000");
		reply = ApiClient.post("Order", order);
		assertTrue(reply.contains("ERROR") && reply.contains("513"));
		assertTrue(reply.split("\\|\\|")[1].startsWith("Order value 1,560,000.00 exceeds the trading limit 6,450.00."));
	}

	@Test
	public void watchlistsAreCreatedFilledAndRead() throws Exception {
		String userParam = login("bob", "bob45678", new StringBuffer());
		Map<String, Object> watchlist = account(userParam, null);
		watchlist.put("FAVORATE_ID", "1");
		watchlist.put("FAVORATE_NAME", "Banks");
		assertTrue(ApiClient.updateWatchlist(watchlist));
		watchlist.put("SYMBOL_CODE", "1050");
		watchlist.put("EXCHANGE_CODE", "KL");
		assertTrue(ApiClient.addStockToWatchlist(watchlist));
		assertFalse(ApiClient.addStockToWatchlist(watchlist));

		assertEquals("Banks", ResponseParser.parseWatchlists(ApiClient.getWatchlists(account(userParam, null))).get(0).getName());
		assertArrayEquals(new String[] { "1050.KL" }, ResponseParser.parseWatchlistDetails(ApiClient.getWatchlistDetails(watchlist)));
	}
}

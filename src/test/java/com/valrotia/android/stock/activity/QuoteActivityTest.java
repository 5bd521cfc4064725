/*
 * Drives the quote list screen under Robolectric after a real login against the local test server,
 * and checks its rows against the server's Market.STOCKS data. Helpers read the symbol table row
 * by row and build the expected order by sorting Market.STOCKS on a key. The screen loads
 * asynchronously, so each check waits with AppStart.await until it matches and then asserts. Tests
 * that change shared state (extra stocks, a stopped server, a changed price) undo it in finally
 * blocks. After each test, stopPollers halts the refresher, the quote stream and the login polling
 * thread.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.custom.MenuItem;
import com.valrotia.android.stock.custom.TryRefreshableView;
import com.valrotia.android.stock.model.Exchange;
import com.valrotia.android.stock.util.ApiClient;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ph.com.utrade.stock.R;
import standin.Market;
import standin.StandInServer;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class QuoteActivityTest {

	/**
	 * Row is a zero-based index into the table's children; an index past the last row gives a null
	 * row, so findViewById throws NullPointerException.
	 */
	static TextView cell(Activity quotes, int row, int id) {
		return ((TableLayout) quotes.findViewById(R.id.symbolTable)).getChildAt(row).findViewById(id);
	}

	/**
	 * Reads the name label of every row from top to bottom, so comparisons check both the order
	 * and the number of rows shown; an empty table gives an empty list.
	 */
	static List<String> names(Activity quotes) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < ((TableLayout) quotes.findViewById(R.id.symbolTable)).getChildCount(); i++) {
			names.add(cell(quotes, i, R.id.nameLabel).getText().toString());
		}
		return names;
	}

	/** The names of the server's stocks of that exchange (and sector, unless null), by descending key. */
	static List<String> expected(String exchange, String sector, ToDoubleFunction<Market.Stock> key) {
		// The sort is stable, so stocks with equal keys keep Market.STOCKS iteration order.
		// Example for the loser key ref / last: ref 2 with last 1.5 gives 1.33, which ranks above
		// ref 2 with last 1.9 at 1.05, so the largest percentage fall comes first.
		return Market.STOCKS.values().stream().filter(s -> s.exchange.equals(exchange) && (sector == null || s.sector.equals(sector)))
				.sorted(Comparator.comparingDouble(key).reversed()).map(s -> s.name).collect(Collectors.toList());
	}

	static Activity loggedIn() throws Exception {
		// The first list load is asynchronous; without this wait a caller reading rows right after
		// login would see an empty table.
		Activity quotes = AppStart.login("alice", "alice123");
		assertTrue(AppStart.await(() -> names(quotes).size() > 0));
		return quotes;
	}

	static void awaitList(Activity quotes, List<String> names) throws Exception {
		// The await result is ignored so that, on a timeout, assertEquals reports both lists
		// instead of a bare false.
		AppStart.await(() -> names(quotes).equals(names));
		assertEquals(names, names(quotes));
	}

	static boolean shows(Activity quotes, String text) throws Exception {
		// Returns whether the text appeared before the wait gave up; callers assert on the result.
		return AppStart.await(() -> AppStart.screenText(quotes).contains(text));
	}

	/** Opens the popup of the button, taps the row of that name and Done. */
	static void choose(Activity quotes, int button, int table, String name, int done) throws Exception {
		quotes.findViewById(button).performClick();
		// Runs the work the click posted, so the popup exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		TableLayout rows = popup.findViewById(table);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Checks the first cell of every row. Each match is clicked, so a name listed twice is
			// clicked twice, and an unknown name clicks nothing before Done.
			if (((TextView) ((TableRow) rows.getChildAt(i)).getChildAt(0)).getText().equals(name)) rows.getChildAt(i).performClick();
		}
		popup.findViewById(done).performClick();
	}

	/** Drags the list past its bottom (dy < 0) or top (dy > 0). */
	static void pull(Activity quotes, int dy) {
		TryRefreshableView view = quotes.findViewById(R.id.trymyRV);
		// Starts at the edge being dragged past. 100000 exceeds the content height and scrollTo
		// clamps it to the bottom.
		view.scrollView.scrollTo(0, dy < 0 ? 100000 : 0);
		int y = view.scrollView.getTop() + view.scrollView.getHeight() / 2;
		// Down at the middle, two moves, then up at the final offset. For dy = -600 the touch goes
		// to y-150, then y-600, and lifts at y-600.
		int[][] moves = { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, dy / 4 }, { MotionEvent.ACTION_MOVE, dy }, { MotionEvent.ACTION_UP, dy } };
		// Events go straight to the refreshable view with x 10, zero times and no meta state.
		for (int[] e : moves) view.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, y + e[1], 0));
	}

	/**
	 * Pause, optional new intent, then resume, in the order Android uses when a singleTop activity
	 * receives an intent. With null, only the pause and resume handling runs again.
	 */
	static void resume(Activity quotes, Intent intent) {
		Instrumentation host = InstrumentationRegistry.getInstrumentation();
		host.callActivityOnPause(quotes);
		if (intent != null) host.callActivityOnNewIntent(quotes, intent);
		host.callActivityOnResume(quotes);
	}

	/** The session's pollers outlive the test's application; they stop with it. */
	@After
	public void stopPollers() {
		// Each stop is guarded because a test can end before login has created that poller.
		StockApplication app = (StockApplication) RuntimeEnvironment.getApplication();
		if (app.getQuoteRefresher() != null) app.getQuoteRefresher().stop();
		if (app.getQuoteStream() != null) app.getQuoteStream().stop();
		if (LoginActivity.pollingThread != null) LoginActivity.pollingThread.stop();
	}

	@Test
	public void listFillsAfterLoginMostTradedFirstAndATapOpensThatStock() throws Exception {
		Activity quotes = loggedIn();
		awaitList(quotes, expected("KL", null, s -> s.volume));
		assertTrue(shows(quotes, "Total:14"));
		// Row 1, not row 0, shows that the tap opens the tapped row's stock rather than the first
		// one.
		cell(quotes, 1, R.id.priceLabel).performClick();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(StockActivity.class.getName(), opened.getComponent().getClassName());
		// The started intent carries the stock code in SYMBOL_CODE; Market.find maps it back to
		// the name to compare with the row.
		assertEquals(names(quotes).get(1), Market.find(opened.getStringExtra("SYMBOL_CODE")).name);
	}

	@Test
	public void tabsSortTheList() throws Exception {
		Activity quotes = loggedIn();
		quotes.findViewById(R.id.gainerLayout).performClick();
		// The gainer tab orders by absolute change, last minus ref, largest first.
		awaitList(quotes, expected("KL", null, s -> s.last - s.ref));
		quotes.findViewById(R.id.loserPercentLayout).performClick();
		awaitList(quotes, expected("KL", null, s -> s.ref / s.last));
		// The top loser must show a minus sign, digits and a percent sign.
		assertTrue(cell(quotes, 0, R.id.changeButton).getText().toString().matches("-[0-9.]+%"));
	}

	@Test
	public void pullingPastTheEndsPagesThroughTheList() throws Exception {
		// Seven extra KL stocks with volumes 100 to 106 raise the total from 14 to 21, more than
		// one page of 20 rows.
		for (int i = 0; i < 7; i++) {
			Market.Stock s = new Market.Stock();
			s.code = "990" + i + ".KL"; s.exchange = "KL"; s.name = s.company = "EXTRA" + i; s.sector = "2"; s.board = "MAIN";
			s.lot = 100; s.ref = s.open = s.high = s.low = s.last = 1; s.volume = 100 + i; s.trades = 1;
			Market.STOCKS.put(s.code, s);
		}
		try {
			Activity quotes = loggedIn();
			assertTrue(shows(quotes, "Total:21"));
			pull(quotes, -600);
			// Paging down leaves only the 21st stock. EXTRA0, with the lowest volume of 100, must
			// be that one.
			awaitList(quotes, Collections.singletonList("EXTRA0"));
			// The bracket shows the range of rows on screen, here the 21st to the 21st.
			assertTrue(shows(quotes, "[21-21]Total:21"));
			pull(quotes, 600);
			// Pulling past the top goes back to the first 20 by volume.
			awaitList(quotes, expected("KL", null, s -> s.volume).subList(0, 20));
		} finally {
			// Market.STOCKS is shared static data that later tests compare against, so the extras
			// go even when an assertion fails.
			Market.STOCKS.keySet().removeIf(code -> code.startsWith("990"));
		}
	}

	@Test
	public void aListTheServerCannotGiveShowsTheFailure() throws Exception {
		Activity quotes = loggedIn();
		// With the server down, the sorted list request fails and its error text must appear.
		// Restarting in finally keeps later tests working.
		StandInServer.stop();
		try {
			quotes.findViewById(R.id.gainerLayout).performClick();
			assertTrue(shows(quotes, "ERROR_1033-Fail To Get Sorted Details."));
		} finally {
			StandInServer.start(StandInServer.PORT);
		}
	}

	@Test
	public void sectorOrMarketChoiceNarrowsTheList() throws Exception {
		Activity quotes = loggedIn();
		choose(quotes, R.id.sectorButton, R.id.parentTable, "Plantation", R.id.doneButton);
		// The expected list filters on sector code "6" while the popup row reads Plantation.
		awaitList(quotes, expected("KL", "6", s -> s.volume));
		assertEquals("Plantation", ((TextView) quotes.findViewById(R.id.sectorButton)).getText());
		assertTrue(shows(quotes, "Total:2"));
		// Choosing a sector leaves the market filter at ALL MARKETS.
		assertEquals("ALL MARKETS", ((TextView) quotes.findViewById(R.id.marketButton)).getText());
		choose(quotes, R.id.marketButton, R.id.marketTypeFilterTable, "ACE", R.id.marketTypeFilterDoneButton);
		// Non-ACE stocks get key -1, so ACE stocks sort first by volume; the screen must show
		// exactly those three.
		awaitList(quotes, expected("KL", null, s -> s.board.equals("ACE") ? s.volume : -1).subList(0, 3));
		// Choosing a market resets the sector choice.
		assertEquals("ALL STOCKS", ((TextView) quotes.findViewById(R.id.sectorButton)).getText());
	}

	@Test
	public void anotherExchangeFromTheMenuReloadsTheList() throws Exception {
		Activity quotes = loggedIn();
		MenuItem item = new MenuItem();
		// The test expects the item with id 8 to start the exchange list screen.
		item.setId(8);
		((MainActivity) quotes).onItemClick2(item);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ExchangeActivity exchanges = Robolectric.buildActivity(ExchangeActivity.class, next).setup().get();
		List<Exchange> all = ((StockApplication) exchanges.getApplication()).getExchanges();
		int sg = 0;
		while (!all.get(sg).getExchangeCode().equals("SG")) sg++;
		shadowOf((ListView) exchanges.findViewById(R.id.exchangeList)).performItemClick(sg);
		// The intent the exchange list starts is handed back to the running quote screen as a new
		// intent.
		resume(quotes, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		awaitList(quotes, expected("SG", null, s -> s.volume));
	}

	@Test
	public void homeFromAnotherScreenReturnsToTheRunningList() throws Exception {
		// Menu entry 2 leads to the search screen, and entry 1 there leads back to the list.
		AppMenu.tap(loggedIn(), 2);
		AppMenu.tap(AppStart.follow(null, SearchActivity.class), 1);
		Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(QuoteActivity.class.getName(), home.getComponent().getClassName());
		// The list is singleTop: cleared to the top, the running one takes the intent.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void sessionEndedOnTheServerShowsSessionExpired() throws Exception {
		Activity quotes = loggedIn();
		// Ends the session on the server directly, with the user parameter stored at login; the
		// app is not told.
		ApiClient.logout(Collections.singletonMap("USERPARAM", quotes.getSharedPreferences("APP_DATA", 0).getString("ATP_USER_PARAM", null)));
		// The expired session must show up once the screen resumes.
		resume(quotes, null);
		assertTrue(shows(quotes, "Session Expired"));
	}

	static Intent link(String data) throws Exception {
		// A VIEW intent aimed at the splash screen, which is how these links enter the app.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(data)).setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
	}

	@Test
	public void orderLinksOpenTheOrderPadForThatStock() throws Exception {
		// At a cold start the link opens the login first.
		String ib = Base64.encodeToString(TheScreenerActivity.encryptAes(AppConfig.deepLinkKey, "iBillionaire/buy:D05:SG"), Base64.NO_WRAP);
		// URL-encoding keeps Base64's +, / and = intact inside the URI. With no session, the login
		// screen comes first and leads on to the order pad.
		Activity login = AppStart.launch(link("app://" + URLEncoder.encode(ib, "ISO-8859-1")), LoginActivity.class);
		Intent order = AppStart.login(login, "alice", "alice123", TradeActivity.class).getIntent();
		// The decrypted text must give symbol D05.SG and order source IB.
		assertEquals("D05.SG IB", order.getStringExtra("SYMBOL_CODE") + " " + order.getStringExtra("EXTERNAL_ORDER_SOURCE"));
		// While logged in, this link goes straight to the order pad. The stock code gets the .SG
		// suffix, and action, price and quantity pass through as strings.
		order = AppStart.follow(link("sgx://sgxtrademobile/buysell?action=S&price=9.8&quantity=300&stockcode=O39"), TradeActivity.class).getIntent();
		assertEquals("O39.SG S 9.8 300", order.getStringExtra("SYMBOL_CODE") + " " + order.getStringExtra("ACTION_CODE") + " "
				+ order.getStringExtra("BID_ASK_PRICE") + " " + order.getStringExtra("ORDER_QUANTITY"));
	}

	@Test
	public void pricesRefreshWhileShownAlsoAfterAStockScreen() throws Exception {
		Activity quotes = loggedIn();
		cell(quotes, 0, R.id.priceLabel).performClick();
		Activity stock = AppStart.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), StockActivity.class);
		// Pausing the stock screen and resuming the list is what returning to the list does.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(stock);
		resume(quotes, null);
		// Finds the server stock behind the top row by its name.
		Market.Stock top = Market.STOCKS.values().stream().filter(s -> s.name.equals(names(quotes).get(0))).findFirst().get();
		double was = top.last;
		try {
			top.last = was + 0.5;
			// The raised price must reach the row with two decimals, so 1.00 becomes 1.50.
			assertTrue(AppStart.await(() -> cell(quotes, 0, R.id.priceLabel).getText().toString().equals(String.format("%.2f", was + 0.5))));
		} finally {
			// Restores the shared price for later tests.
			top.last = was;
		}
	}
}

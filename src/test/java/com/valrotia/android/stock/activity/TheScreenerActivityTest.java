/*
 * Tests of the screener WebView screen, reached from menu item 14 or from the screener badge on a
 * stock screen. The first test loads the indices page. It then checks that when the WebView can go
 * back, the back key steps back in the page instead of finishing the activity. The second test
 * takes the watchlist link out of the stock's page and hands it to the WebView client as a tap,
 * then waits for the toast. Afterwards it finds the watchlist named after the screener title on
 * the server and deletes it, so later tests start without it.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.valrotia.android.stock.ResponseParser;
import com.valrotia.android.stock.model.Watchlist;
import com.valrotia.android.stock.util.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ph.com.utrade.stock.R;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class TheScreenerActivityTest {

	@Test
	public void menuScreenerShowsTheIndices() throws Exception {
		AppMenu.tap(AppStart.login("alice", "alice123"), 14);
		Activity screen = AppStart.follow(null, TheScreenerActivity.class);
		assertTrue(AnnouncementActivityTest.page(screen, R.id.webview_the_screener).contains("FBM KLCI"));

		WebView web = screen.findViewById(R.id.webview_the_screener);
		shadowOf(web).setCanGoBack(true); // a link within the page was followed
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Exactly one goBack and no finishing: the key press is used up by the page history.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void theStockScreensBadgeOpensTheStocksPageWhoseWatchlistLinkAddsTheStock() throws Exception {
		Activity stock = StockActivityTest.open("4001.KL");
		stock.findViewById(R.id.screenerLayout).performClick();
		Activity screen = AppStart.follow(null, TheScreenerActivity.class);
		WebView web = screen.findViewById(R.id.webview_the_screener);
		// The code 4001.KL is sent split in two, as symbol=4001 and market=KL, with region MY.
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("?region=MY&market=KL&symbol=4001&"));
		// The group captures the whole href value, custom scheme included, which is what the
		// WebView client intercepts.
		Matcher link = Pattern.compile("href=\"(itradecimbwatchlistbuttonclicked:[^\"]+)\"")
				.matcher(AnnouncementActivityTest.page(screen, R.id.webview_the_screener));
		assertTrue(link.find()); // symbol:4001/exchange:MY
		// Calling the client directly stands for the user tapping the link in the page.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
		String title = screen.getString(R.string.screener_module_title);
		// The new watchlist is named after the screener module title, as the toast shows.
		assertTrue(AppStart.await(() -> ("Added to " + title + " watchlist: 4001").equals(ShadowToast.getTextOfLatestToast())));

		SharedPreferences prefs = screen.getSharedPreferences("APP_DATA", 0);
		Map<String, Object> user = new HashMap<>();
		user.put("USERPARAM", prefs.getString("ATP_USER_PARAM", null));
		user.put("SENDER_CODE", prefs.getString("SENDER_CODE", null));
		// Looks up the id of that watchlist by name. If no name matched, FAVORATE_ID stays unset
		// and the delete below decides the outcome.
		for (Watchlist w : ResponseParser.parseWatchlists(ApiClient.getWatchlists(user))) {
			if (w.getName().equals(title)) user.put("FAVORATE_ID", w.getId());
		}
		assertTrue(ApiClient.deleteWatchlist(user));
	}
}

/*
 * Checks the market summary for the KL exchange. It covers the caption beside the total value and
 * the index's last price. It also covers up and down counts recomputed from Market.STOCKS, the
 * chart bitmap, and the poller picking up a changed index price. A second test picks SG in the
 * exchange list and checks that the summary follows that exchange.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ph.com.utrade.stock.R;

import standin.Market;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class MarketSummaryActivityTest {

	private static int count(Activity screen, int id) {
		// Reads a label as an integer; a blank or grouped count such as 1,234 would throw
		// NumberFormatException.
		return Integer.parseInt(((TextView) screen.findViewById(id)).getText().toString());
	}

	@Test
	public void marketSummaryShowsTheIndexTheBreadthOfTheMarketAndItsChart() throws Exception {
		AppMenu.tap(AppStart.login("alice", "alice123"), 4);
		Activity summary = AppStart.follow(null, MarketSummaryActivity.class);
		assertTrue(AppStart.await(() -> AppStart.screenText(summary).contains("FBM KLCI")));
		String text = AppStart.screenText(summary);
		// The caption stands beside the value it names.
		assertTrue(text, text.contains("Total Value (Bursa Malaysia (MY))\n" + ((TextView) summary.findViewById(R.id.valueLabel)).getText() + "\n"));
		assertTrue(text, text.contains(String.format("%,.2f", Market.INDICES.get("020000000.KL").last)));

		int up = 0, down = 0, listed = 0;
		for (Market.Stock s : Market.STOCKS.values()) {
			if (!s.exchange.equals("KL")) continue;
			listed++;
			// A stock is up when last exceeds the reference price and down when below. Equal ones
			// fall to unchanged or untraded, which the screen splits, so only the sum of all four
			// is checked.
			if (s.last > s.ref) up++;
			if (s.last < s.ref) down++;
		}
		assertEquals(up, count(summary, R.id.upLabel));
		assertEquals(down, count(summary, R.id.downLabel));
		assertEquals(listed, up + down + count(summary, R.id.unchangedLabel) + count(summary, R.id.untradedLabel));

		ImageView chart = summary.findViewById(R.id.chartImageView);
		assertTrue(AppStart.await(() -> chart.getDrawable() instanceof BitmapDrawable));
		assertNotNull(((BitmapDrawable) chart.getDrawable()).getBitmap());

		// the screen's poller shows the index's next last done
		Market.Stock index = Market.INDICES.get("020000000.KL");
		// The shared index is changed in place and restored in finally, so a failed wait does not
		// leak the raised price into other tests.
		double last = index.last;
		try {
			index.last = last + 10;
			assertTrue(AppStart.await(() -> AppStart.screenText(summary).contains(String.format("%,.2f", last + 10))));
		} finally {
			index.last = last;
		}
	}

	@Test
	public void afterSwitchingTheExchangeTheSummaryShowsThatExchange() throws Exception {
		AppMenu.tap(AppStart.login("alice", "alice123"), 8);
		ListView exchanges = AppStart.follow(null, ExchangeActivity.class).findViewById(R.id.exchangeList);
		int sg = 0;
		while (!exchanges.getItemAtPosition(sg).toString().endsWith("(SG)")) sg++;
		shadowOf(exchanges).performItemClick(sg);
		AppMenu.tap(AppStart.follow(null, QuoteActivity.class), 4);
		Activity summary = AppStart.follow(null, MarketSummaryActivity.class);
		assertTrue(AppStart.await(() -> AppStart.screenText(summary).contains("STRAITS TIMES INDEX")));
		assertTrue(AppStart.screenText(summary).contains("Total Value (Singapore Exchange (SG))"));
	}
}

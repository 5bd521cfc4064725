/*
 * Tests that the account picked on the trade preference screen becomes the account the order book
 * shows. pick opens TradePreferenceActivity, has the shadow ListView build its rows and clicks
 * one. The test picks the second account, checks the toast and the order book, then picks the
 * first account and reads the exchange code that was stored.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ph.com.utrade.stock.R;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class TradePreferenceActivityTest {

	/** Opens the trade preference screen and picks the account of the row. */
	private static Activity pick(int row) throws Exception {
		Activity preference = AppStart.follow(new Intent(RuntimeEnvironment.getApplication(), TradePreferenceActivity.class), TradePreferenceActivity.class);
		ListView accounts = preference.findViewById(R.id.accountList);
		// Builds the adapter's rows so that performItemClick has a row to click.
		shadowOf(accounts).populateItems();
		shadowOf(accounts).performItemClick(row);
		return preference;
	}

	@Test
	public void preferredAccountIsTheOrderBooksAccount() throws Exception {
		AppStart.login("alice", "alice123");
		pick(1);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("1000124"));
		Activity book = AppStart.follow(new Intent(RuntimeEnvironment.getApplication(), OrderBookActivity.class), OrderBookActivity.class);
		// The order book fills in after it opens, so the account text is polled.
		assertTrue(AppStart.await(() -> AppStart.screenText(book).contains("01 - 1000124")));
		// the KL account's exchange is kept as the login names it (MY), for the next login to select
		assertEquals("MY", pick(0).getSharedPreferences("APP_DATA", 0).getString("EXCHANGE_CODE", null));
	}
}

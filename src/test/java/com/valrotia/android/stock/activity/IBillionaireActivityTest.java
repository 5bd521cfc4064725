/*
 * Opens the listing screen from the menu and checks that its page table holds five rows. It then
 * hands the trade link of the first KL row to the WebView's client, as a tap would. Finally it
 * checks that the order pad opens for that symbol and loads.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ph.com.utrade.stock.R;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class IBillionaireActivityTest {

	@Test
	public void menuIBillionaireShowsTheLargestCompaniesAndATradeLinkOpensTheOrderPadForOne() throws Exception {
		AppMenu.tap(AppStart.login("alice", "alice123"), 16);
		Activity screen = AppStart.follow(null, IBillionaireActivity.class);
		String page = AnnouncementActivityTest.page(screen, R.id.wv_ibillionaire);
		// Splitting on the row opener yields one more piece than there are rows, so five rows give
		// six pieces, hence the minus one.
		assertEquals(5, page.split("<tr><td>").length - 1);

		// the user taps the trade link of the first Malaysian company (symbol:<code>/exchange:MY): the order pad opens for it
		Matcher first = Pattern.compile("<tr><td>([^<]+\\.KL)<.*?href=\"([^\"]+)\">Trade<").matcher(page);
		assertTrue(first.find());
		WebView web = screen.findViewById(R.id.wv_ibillionaire);
		// Calls the client's URL hook directly, the route by which a tapped link reaches the app's
		// navigation.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, first.group(2));
		TradeActivity pad = (TradeActivity) AppStart.follow(null, TradeActivity.class);
		assertEquals(first.group(1), pad.getIntent().getStringExtra("SYMBOL_CODE"));
		assertTrue(TradeActivityTest.loaded(pad));
	}
}

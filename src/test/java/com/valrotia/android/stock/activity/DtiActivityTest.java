/*
 * Drives the trade-idea flow end to end under Robolectric. A logged-in user taps the menu entry,
 * agrees on the terms screen, and waits for the ideas list to fill. The test then opens the first
 * idea quoted on KL and follows its trade button to the order pad. The @After hook clears the
 * static terms-accepted flag so the next test meets the terms screen again.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.model.DtiResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ph.com.utrade.stock.R;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class DtiActivityTest {

	@Test
	public void ideasListTheMovedStocksAndOpenTheIdeaPage() throws Exception {
		AppMenu.tap(AppStart.login("alice", "alice123"), 15);
		AppStart.follow(null, DtiTermsActivity.class).findViewById(R.id.btn_agree_dti_terms).performClick();
		Activity ideas = AppStart.follow(null, DtiActivity.class);
		ListView list = ideas.findViewById(R.id.lv_dti);
		assertTrue(AppStart.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		// Scans for the first row whose exchange symbol is KL; the loop assumes at least one such
		// row is listed.
		int kl = 0;
		while (!((DtiResult) list.getAdapter().getItem(kl)).getExchangeSymbol().equals("KL")) kl++;
		DtiResult first = (DtiResult) list.getAdapter().getItem(kl);
		assertTrue(AppStart.screenText(ideas).contains(first.getSymbolCommon() + " (" + first.getExchangeSymbol() + ")"));
		shadowOf(list).performItemClick(kl);
		Activity idea = AppStart.follow(null, DtiDetailsActivity.class);
		assertTrue(AnnouncementActivityTest.page(idea, R.id.web_view_dti_details).contains(first.getSymbolCommon() + "."));
		// Trade on a Malaysian idea: alice's account trades on MY, whose stocks the quote server knows as .KL
		idea.findViewById(R.id.btn_trade_now).performClick();
		// The order pad must receive the idea's common symbol with the .KL suffix appended.
		assertEquals(first.getSymbolCommon() + ".KL", AppStart.follow(null, TradeActivity.class).getIntent().getStringExtra("SYMBOL_CODE"));
	}

	@After
	public void termsUnread() {
		AppConfig.dtiTermsAccepted = false;
	}
}

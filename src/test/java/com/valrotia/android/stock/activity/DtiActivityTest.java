package com.valrotia.android.stock.activity;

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
		DtiResult first = (DtiResult) list.getAdapter().getItem(0);
		assertTrue(AppStart.screenText(ideas).contains(first.getSymbolCommon() + " (" + first.getExchangeSymbol() + ")"));
		shadowOf(list).performItemClick(0);
		Activity idea = AppStart.follow(null, DtiDetailsActivity.class);
		assertTrue(AnnouncementActivityTest.page(idea, R.id.web_view_dti_details).contains(first.getSymbolCommon() + "."));
	}

	@After
	public void termsUnread() {
		AppConfig.dtiTermsAccepted = false;
	}
}

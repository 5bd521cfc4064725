package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ph.com.utrade.stock.R;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class IBillionaireActivityTest {

	@Test
	public void menuIBillionaireShowsTheLargestCompanies() throws Exception {
		AppMenu.tap(AppStart.login("alice", "alice123"), 16);
		Activity screen = AppStart.follow(null, IBillionaireActivity.class);
		String page = AnnouncementActivityTest.page(screen, R.id.wv_ibillionaire);
		assertEquals(5, page.split("<tr><td>").length - 1);
	}
}

package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ph.com.utrade.stock.R;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class TheScreenerActivityTest {

	@Test
	public void menuScreenerShowsTheIndices() throws Exception {
		AppMenu.tap(AppStart.login("alice", "alice123"), 14);
		Activity screen = AppStart.follow(null, TheScreenerActivity.class);
		assertTrue(AnnouncementActivityTest.page(screen, R.id.webview_the_screener).contains("FBM KLCI"));
	}
}

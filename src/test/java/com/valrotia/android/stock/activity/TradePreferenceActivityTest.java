package com.valrotia.android.stock.activity;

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

	@Test
	public void preferredAccountIsTheOrderBooksAccount() throws Exception {
		AppStart.login("alice", "alice123");
		Activity preference = AppStart.follow(new Intent(RuntimeEnvironment.getApplication(), TradePreferenceActivity.class), TradePreferenceActivity.class);
		ListView accounts = preference.findViewById(R.id.accountList);
		shadowOf(accounts).populateItems();
		shadowOf(accounts).performItemClick(1);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("1000124"));
		Activity book = AppStart.follow(new Intent(RuntimeEnvironment.getApplication(), OrderBookActivity.class), OrderBookActivity.class);
		assertTrue(AppStart.await(() -> AppStart.screenText(book).contains("01 - 1000124")));
	}
}

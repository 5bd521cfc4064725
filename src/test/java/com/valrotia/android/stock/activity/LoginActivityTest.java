package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void loginWithThePasswordOpensTheQuoteScreen() throws Exception {
		assertEquals(QuoteActivity.class, AppStart.login("alice", "alice123").getClass());
	}
}

/*
 * Logs in through the shared start helper. A valid password reaches the quote screen. A user
 * blocked from trading gets no screen and an alert carrying the blocked message from the broker
 * config.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.valrotia.android.stock.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void loginWithThePasswordOpensTheQuoteScreen() throws Exception {
		assertEquals(QuoteActivity.class, AppStart.login("alice", "alice123").getClass());
	}

	@Test
	public void aUserBlockedFromTradingIsRefusedWithTheBrokersMessage() throws Exception {
		assertNull(AppStart.login("dave", "dave2468"));
		// The alert text must equal the configured message, not a fixed string.
		assertEquals(AppConfig.brokerConfig.getBlockedMessage(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}

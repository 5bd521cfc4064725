/*
 * Logging in as carol stops at DMAActivity, the direct market access terms, instead of the quote
 * screen. Agreeing to the terms goes on to QuoteActivity, and pressing back logs out to
 * LoginActivity.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ph.com.utrade.stock.R;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class DMAActivityTest {

	/** Logs in as carol, who has direct market access terms; returns the terms screen. */
	private static Activity terms() throws Exception {
		// The last argument names the screen this login is expected to land on, here the terms
		// screen.
		return AppStart.login(AppStart.follow(LoginActivity.class), "carol", "carol789", DMAActivity.class);
	}

	@Test
	public void aDirectMarketAccessUserAgreesToTheTermsBeforeTheQuoteScreen() throws Exception {
		Activity dma = terms();
		assertEquals(DMAActivity.class, dma.getClass());
		dma.findViewById(R.id.dmaAgreeButton).performClick();
		assertEquals(QuoteActivity.class, AppStart.follow(null, QuoteActivity.class).getClass());
	}

	@Test
	public void backOnTheTermsLogsOut() throws Exception {
		// Back on the terms screen ends the login, and the next screen is LoginActivity.
		terms().onBackPressed();
		assertEquals(LoginActivity.class, AppStart.follow(null, LoginActivity.class).getClass());
	}
}

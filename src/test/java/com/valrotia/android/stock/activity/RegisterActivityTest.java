/*
 * Checks that the register link on the login screen opens the sign-up web page, whose loaded
 * content is read through AnnouncementActivityTest.page.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ph.com.utrade.stock.R;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

	@Test
	public void registerLinkOnTheLoginScreenShowsTheSignUpPage() throws Exception {
		AppStart.follow(LoginActivity.class).findViewById(R.id.registerLabel).performClick();
		String page = AnnouncementActivityTest.page(AppStart.follow(null, RegisterActivity.class), R.id.registerWebView);
		assertTrue(page.contains("Open an Account"));
	}
}

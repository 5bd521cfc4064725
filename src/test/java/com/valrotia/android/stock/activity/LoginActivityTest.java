package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ph.com.utrade.stock.R;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void loginWithThePasswordOpensTheQuoteScreen() throws Exception {
		Activity login = AppStart.follow(LoginActivity.class);
		((EditText) login.findViewById(R.id.nameField)).setText("alice");
		((EditText) login.findViewById(R.id.passwordField)).setText("alice123");
		login.findViewById(R.id.loginButton).performClick();

		Activity next = AppStart.follow(null, QuoteActivity.class);
		assertEquals(QuoteActivity.class, next.getClass());
	}
}

/*
 * Runs a login against StandInServer with a wrong password. The user key needs three calls in a
 * row: public key, then server keys, then user key. It checks that the refusal surfaces as
 * InvalidPasswordException carrying the server's text.
 */
package com.valrotia.android.stock.util;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valrotia.android.stock.InvalidPasswordException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start(StandInServer.PORT);
	}

	@AfterClass
	public static void stopServer() {
		StandInServer.stop();
	}

	/** A login refused by the server is thrown with the server's text, which the login screen shows. */
	@Test
	public void refusesAWrongPassword() throws Exception {
		Map<String, Object> fields = new HashMap<String, Object>();
		// Each call takes the previous call's result, so this order cannot change.
		fields.put("USERPARAM_KEY", ApiClient.fetchUserKey(ApiClient.fetchServerKeys(ApiClient.fetchPublicKey())));
		fields.put("USERNAME", "alice");
		fields.put("PASSWORD", "wrong");
		try {
			// Both buffers start empty.
			ApiClient.loginAtp(fields, new StringBuffer(), new StringBuffer());
			// Reaching this line means the login was accepted, which fails the test.
			fail();
		} catch (InvalidPasswordException e) {
			assertTrue(e.getMessage().contains("1109 ATP"));
		}
	}
}

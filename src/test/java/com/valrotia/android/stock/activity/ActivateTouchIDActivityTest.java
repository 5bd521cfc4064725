/*
 * Walks the fingerprint activation and login screens on a simulated phone. setUp turns on the
 * fingerprint feature, marks the keyguard secure and enrolls one finger. It keeps the
 * ShadowFingerprintManager so tests can make scans succeed or fail. activate goes from the login
 * screen through the terms to the activation form and submits the credentials. Tests wait for the
 * fragment tagged "myFragment" before driving the sensor, so no scan is simulated before that
 * dialog exists. Afterwards AppConfig.touchIdLogin is set back to false, because it is static and
 * shared by all tests.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import com.valrotia.android.stock.AppConfig;

import java.security.KeyStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import ph.com.utrade.stock.R;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class ActivateTouchIDActivityTest {

	private ShadowFingerprintManager sensor;

	@Before
	public void phoneWithFingerprint() {
		Context app = RuntimeEnvironment.getApplication();
		// All three settings together make the default a phone able to use fingerprints; the third
		// test later drops the enrolled count to zero to reach the other path.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
		sensor = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
	}

	private Activity activate(String user, String password) throws Exception {
		Activity login = AppStart.follow(LoginActivity.class);
		login.findViewById(R.id.btnActivateTouchID).performClick();
		Activity terms = AppStart.follow(null, TermsActivity.class);
		terms.findViewById(R.id.btnAgreeTerms).performClick();
		Activity activate = AppStart.follow(null, ActivateTouchIDActivity.class);
		((EditText) activate.findViewById(R.id.nameField)).setText(user);
		((EditText) activate.findViewById(R.id.passwordField)).setText(password);
		activate.findViewById(R.id.btnActivateTouchID).performClick();
		return activate;
	}

	@Test
	public void activatedFingerprintLogsIn() throws Exception {
		Activity activate = activate("alice", "alice123");
		assertTrue(AppStart.await(() -> activate.getFragmentManager().findFragmentByTag("myFragment") != null));
		// A successful scan finishes activation, and the success layout turning visible confirms
		// it.
		sensor.authenticationSucceeds();
		assertTrue(AppStart.await(() -> activate.findViewById(R.id.layout_success).getVisibility() == View.VISIBLE));

		Activity login = AppStart.follow(LoginActivity.class);
		// Once activation is done, the login screen's fingerprint button opens the same dialog,
		// and a good scan leads on to QuoteActivity.
		login.findViewById(R.id.btn_fingerprint).performClick();
		assertTrue(AppStart.await(() -> login.getFragmentManager().findFragmentByTag("myFragment") != null));
		sensor.authenticationSucceeds();
		assertEquals(QuoteActivity.class, AppStart.follow(null, QuoteActivity.class).getClass());
	}

	@Test
	public void wrongPasswordIsRefusedAndNothingIsStored() throws Exception {
		Activity activate = activate("alice", "wrong");
		assertTrue(AppStart.await(() -> AppStart.screenText(activate).contains("Invalid user name or password")));
		// isPreLoginValidated in APP_DATA reads false, and false is also the default when the key
		// is absent, so the refused password stored nothing.
		assertFalse(activate.getSharedPreferences("APP_DATA", 0).getBoolean("isPreLoginValidated", false));
	}

	@Test
	public void anUnknownFingerIsRefusedAndAPhoneWithoutFingersIsSentToSettings() throws Exception {
		Activity activate = activate("alice", "alice123");
		assertTrue(AppStart.await(() -> activate.getFragmentManager().findFragmentByTag("myFragment") != null));
		// A failed scan shows the not-recognized text and leaves the success layout GONE.
		sensor.authenticationFails();
		assertTrue(AppStart.await(() -> AppStart.screenText(activate).contains(activate.getString(R.string.fingerprint_not_recognized))));
		assertEquals(View.GONE, activate.findViewById(R.id.layout_success).getVisibility());

		// With no enrolled fingers, the activate button on the login screen shows a message asking
		// to register one in Settings.
		sensor.setDefaultFingerprints(0);
		Activity login = AppStart.follow(LoginActivity.class);
		login.findViewById(R.id.btnActivateTouchID).performClick();
		assertTrue(AppStart.screenText(login).contains("Register at least one fingerprint in Settings"));
	}

	@Test
	public void aKeyGoneFromTheKeystoreAsksToReactivate() throws Exception {
		Activity activate = activate("alice", "alice123");
		assertTrue(AppStart.await(() -> activate.getFragmentManager().findFragmentByTag("myFragment") != null));
		sensor.authenticationSucceeds();
		KeyStore store = KeyStore.getInstance("AndroidKeyStore");
		// A KeyStore must be loaded before its entries can be deleted; load(null) does this for
		// AndroidKeyStore.
		store.load(null);
		// Removing the entry under this alias after activation leaves the fingerprint login
		// without its key, and it then asks the user to reactivate.
		store.deleteEntry("com.valrotia.android.stock");

		Activity login = AppStart.follow(LoginActivity.class);
		login.findViewById(R.id.btn_fingerprint).performClick();
		assertTrue(AppStart.screenText(login).contains("Registered fingerprints have been changed"));
	}

	@After
	public void passwordLoginAgain() {
		// Restores the shared flag so the next test starts with password login.
		AppConfig.touchIdLogin = false;
	}
}

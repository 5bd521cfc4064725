/*
 * Tests of the stock alert menu entry, item 13 of AppMenu, with and without push registration.
 * registerDevice takes the user, broker and sender that login stored in APP_DATA, so it has to run
 * after AppStart.login. Without registration, the entry shows a dialog asking for push and leads
 * to SettingsActivity. With it, the entry opens the disclaimer, and agreeing opens
 * StockAlertActivity. The URL its WebView loads is then fetched over HTTP to check the page the
 * server returns.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.valrotia.android.stock.push.JwtHelper;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.util.HttpHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ph.com.utrade.stock.R;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class StockAlertActivityTest {

	/**
	 * What the app does once a phone with Play services hands it a registration id (QuoteActivity's register
	 * tasks): the device is registered with the push server for the user logged in, and that is kept.
	 */
	static void registerDevice(Context context) throws Exception {
		// Missing keys fall back to empty strings, and SENDER_CODE to null, so the registration is
		// only meaningful once login has filled APP_DATA.
		SharedPreferences prefs = context.getSharedPreferences("APP_DATA", 0);
		String broker = prefs.getString("BROKER_CODE", "");
		JwtHelper.saveRegistration(context, prefs.getString("USER_NAME", ""), "reg-1");
		JSONObject claims = JwtHelper.buildRegisterJson(context, prefs.getString("SENDER_CODE", null), broker, DeviceUtil.getDeviceId(context));
		// The claims are signed into a token with the broker's public key, and sendRequest has to
		// return "200" before anything is recorded.
		assertEquals("200", JwtHelper.sendRequest(JwtHelper.generateJwtToken(JwtHelper.fetchPublicKey(broker), context, broker, claims), broker));
		// The local registered flag is saved only after the server has accepted, so the app and
		// the push server agree.
		JwtHelper.saveDeviceRegistered(context);
	}

	@Test
	public void theAlertsAskForPushNotificationsUntilTheDeviceIsRegistered() throws Exception {
		Activity quotes = AppStart.login("alice", "alice123");
		// Taken before the tap, so that answer can tell the dialog the tap opens from any dialog
		// left over from login.
		android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		AppMenu.tap(quotes, 13);
		assertTrue(SettingsActivityTest.answer(quotes, before).contains(quotes.getString(R.string.alert_msg_enable_push_noti)));
		Activity settings = AppStart.follow(null, SettingsActivity.class);
		assertTrue(AppStart.screenText(settings).contains(settings.getString(R.string.settings_push_noti_register_title)));
	}

	@Test
	public void aRegisteredUserAgreesToTheDisclaimerAndGetsTheAlertPageOfTheServer() throws Exception {
		Activity quotes = AppStart.login("alice", "alice123");
		registerDevice(quotes);
		AppMenu.tap(quotes, 13);
		Activity disclaimer = AppStart.follow(null, StockAlertDisclaimerActivity.class);
		disclaimer.findViewById(R.id.btnAgreeStkAlertDisclaimer).performClick();
		Activity alerts = AppStart.follow(null, StockAlertActivity.class);
		WebView page = alerts.findViewById(R.id.web_views);
		AppStart.await(() -> shadowOf(page).getLastLoadedUrl() != null);
		String url = shadowOf(page).getLastLoadedUrl();
		// The URL must carry the bh and appId parameters; fetching it again checks the page served
		// to a user with no alerts.
		assertTrue(url, url.contains("&bh=001&appId=MA"));
		assertTrue(new HttpHelper().get(url).contains("No alerts set."));
	}
}

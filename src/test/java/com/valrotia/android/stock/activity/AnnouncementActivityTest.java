/*
 * Checks that the announcement screen's web view loads the broker's page, whether reached through
 * the in-app menu after login or from the login screen. Under Robolectric a WebView only records
 * the URL it was given. So page fetches that last loaded URL again with HttpURLConnection and
 * returns the body, and the tests look in it for "maintenance".
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.valrotia.android.stock.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ph.com.utrade.stock.R;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementActivityTest {

	/** The page the web view of {@code screen} loaded, as the stand-in server serves it; fails unless it is found. */
	static String page(Activity screen, int webView) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(shadowOf((WebView) screen.findViewById(webView)).getLastLoadedUrl()).openConnection();
		// Any status other than 200 fails here, before the body is read.
		assertEquals(200, http.getResponseCode());
		try (InputStream in = http.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void menuAnnouncementShowsTheBrokersPage() throws Exception {
		// Menu item id 10 is the entry that leads to AnnouncementActivity.
		AppMenu.tap(AppStart.login("alice", "alice123"), 10);
		Activity screen = AppStart.follow(null, AnnouncementActivity.class);
		// The loaded URL must be exactly the announcement URL from settings, not just a page that
		// happens to contain the word.
		assertEquals(AppConfig.settings.getAnnouncementUrl(), shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
		assertTrue(page(screen, R.id.webview).contains("maintenance"));
	}

	@Test
	public void fromTheLoginScreenTheMenuIsLocked() throws Exception {
		AppStart.follow(LoginActivity.class).findViewById(R.id.announcementButton).performClick();
		Activity screen = AppStart.follow(null, AnnouncementActivity.class);
		assertTrue(page(screen, R.id.webview).contains("maintenance"));
		// When the screen is opened from the login screen, its menu button is INVISIBLE, so the
		// menu cannot be used before login.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.menuButton).getVisibility());
	}
}

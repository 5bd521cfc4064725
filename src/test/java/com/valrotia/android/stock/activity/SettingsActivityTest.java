/*
 * Tests the settings screen and the session lifecycle after a real login. The refresh rate and
 * quantity view choices persist in the APP_DATA shared preferences, and the information rows open
 * the broker's pages. Logout from the menu stops all background work, and an idle session asks and
 * then logs out. Helpers open settings from menu entry 11 and answer dialogs.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.util.HttpHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDrawable;

import java.time.Duration;

import ph.com.utrade.stock.R;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/** Waits for a dialog other than {@code before} and no progress dialog; returns the screen's text with it, after pressing OK. */
	static String answer(Activity screen, AlertDialog before) throws Exception {
		// Comparing with before by reference skips a dialog that was already showing.
		// ProgressDialog is an AlertDialog, so it is excluded to wait for the real answer.
		AppStart.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// The text is read before OK, while the dialog is still showing.
		String text = AppStart.screenText(screen);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return text;
	}

	/** Logs in and opens the settings screen from the menu. */
	static Activity settings(String user, String password) throws Exception {
		AppMenu.tap(AppStart.login(user, password), 11);
		return AppStart.follow(null, SettingsActivity.class);
	}

	@Test
	public void theRefreshRateAndTheQuantityViewChosenAreKept() throws Exception {
		Activity settings = settings("alice", "alice123");
		ListView refresh = settings.findViewById(R.id.refreshList);
		// The first row opens the refresh-rate choices; item 0 must be the one that stops
		// refreshing.
		refresh.performItemClick(refresh.getChildAt(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		QuoteRefresher2 quotes = ((StockApplication) settings.getApplication()).getQuoteRefresher();
		assertTrue(AppStart.await(() -> quotes.getState() == Thread.State.WAITING)); // no refresh: waits for no time-out
		refresh.performItemClick(refresh.getChildAt(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		SharedPreferences prefs = settings.getSharedPreferences("APP_DATA", 0);
		// Item 2 must store 30; the 5 is only the fallback if nothing was stored.
		assertEquals(30, prefs.getInt("REFRESH_RATE", 5));
		ImageView icon = refresh.getChildAt(0).findViewById(R.id.iconImage);
		// The row's icon must still come from icon_refresh_rate after the change.
		assertEquals(R.drawable.icon_refresh_rate, ((ShadowDrawable) Shadow.extract(icon.getDrawable())).getCreatedFromResId());

		ListView view = settings.findViewById(R.id.viewPreferenceList);
		view.performItemClick(view.getChildAt(0), 0, 0);
		ActivityController<ViewPreferenceActivity> preferences = Robolectric.buildActivity(ViewPreferenceActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup();
		preferences.get().findViewById(R.id.rbViewQtyInLot).performClick();
		assertTrue(AppStart.screenText(preferences.get()).contains(settings.getString(R.string.view_qty_in_lot_desc)));
		// The choice is saved on pause, as "1" for quantities in lots.
		preferences.pause();
		assertEquals("1", prefs.getString("VIEW_QUANTITY_MEASUREMENT", null));
		// Resets the shared setting so later tests see quantities as before.
		AppConfig.settings.setViewQuantityMeasurement(0);
	}

	@Test
	public void theInformationRowsOpenTheBrokersPages() throws Exception {
		Activity settings = settings("alice", "alice123");
		ListView info = settings.findViewById(R.id.infoList);
		info.performItemClick(info.getChildAt(0), 0, 0);
		// Row 0 starts an activity whose data is the about URL.
		assertEquals(AppConfig.settings.getAboutUrl(), shadowOf(settings).getNextStartedActivity().getDataString());
		info.performItemClick(info.getChildAt(4), 4, 4);
		Activity services = AppStart.follow(null, ShowInfoActivity.class);
		String url = shadowOf((WebView) services.findViewById(R.id.webSubscriptionService)).getLastLoadedUrl();
		// The subscription URL must carry identifier=alice as its first query parameter, followed
		// by more.
		assertTrue(url, url.startsWith(AppConfig.settings.getSubscriptionServicesUrl() + "?identifier=alice&"));
		// Fetches the same URL directly to check the page the server serves.
		assertTrue(new HttpHelper().get(url).contains("Market data packages"));
	}

	@Test
	public void logoutFromTheMenuEndsTheBackgroundWorkAndAnotherUserLogsInAgain() throws Exception {
		AppStart.login("bob", "bob45678");
		Activity book = AppStart.follow(new Intent(RuntimeEnvironment.getApplication(), OrderBookActivity.class), OrderBookActivity.class);
		// The order book starts the trade refresh thread; the wait makes sure logout has it to
		// stop.
		assertTrue(AppStart.await(() -> ((StockApplication) book.getApplication()).getTradeRefreshThread() != null));
		// Menu entry 12 logs out.
		AppMenu.tap(book, 12);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(book); // the login screen covers it
		Activity login = AppStart.follow(null, LoginActivity.class);
		assertTrue(login.getIntent().getBooleanExtra("REVERT_LOGIN", false));
		assertNull(MainActivity.sessionTimer);
		assertTrue(AppStart.await(() -> AppStart.backgroundWork().isEmpty()));
		// Login must still work afterwards, here for a different user than the one logged out.
		assertEquals(QuoteActivity.class, AppStart.login(login, "alice", "alice123", QuoteActivity.class).getClass());
	}

	@Test
	public void anIdleSessionAsksAndLogsOutWhenNotAnsweredIn30Seconds() throws Exception {
		// Clears the timer first so login creates one counting on this test's looper.
		MainActivity.sessionTimer = null; // one left by an earlier test lost its count with that test's looper
		Activity quotes = AppStart.login("alice", "alice123");
		// Fifteen minutes of main-looper time lets the session timer raise the idle prompt.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
		AppStart.await(() -> MainActivity.sessionIdle);
		assertTrue(AppStart.screenText(quotes).contains("idle for more than 15 minutes"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Answering restarts the count, so another 15 minutes brings the prompt back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
		AppStart.await(() -> MainActivity.sessionIdle);
		// Leaving it unanswered for 30 seconds must log out to the login screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(LoginActivity.class, AppStart.follow(null, LoginActivity.class).getClass());
	}
}

/*
 * Tests the portfolio screen, reached through the menu's SMS OTP and the disclaimer. window
 * searches the window list from the top. requestOtp captures System.out to read the printed OTP,
 * enterOtp submits it, and openPortfolio chains both and waits for text. after and rowOf read
 * screen lines and rows so tests can compare figures with Market prices. @After clears the static
 * disclaimer flag so every test meets the disclaimer.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.StockApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ph.com.utrade.stock.R;

import standin.Market;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class PortfolioActivityTest {

	@After
	public void forgetTheDisclaimer() {
		AppConfig.portfolioDisclaimerAccepted = false;
	}

	/** The view {@code id} in the topmost window (menus and dialogs are windows of their own) that has one. */
	static View window(int id) {
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		// Walks from the last-added window down, so a dialog or menu over the activity wins;
		// returns null when no window holds the id.
		for (int i = windows.size() - 1; i >= 0; i--) {
			if (windows.get(i).findViewById(id) != null) return windows.get(i).findViewById(id);
		}
		return null;
	}

	/** Taps Portfolio in the app's menu and asks for an OTP by "SMS"; returns the OTP the server sent. */
	static String requestOtp(Activity screen) throws Exception {
		screen.findViewById(R.id.menuButton).performClick();
		ViewGroup menu = (ViewGroup) window(R.id.customMenuLayout);
		for (int i = 0; i < menu.getChildCount(); i++) {
			ImageView icon = menu.getChildAt(i).findViewById(R.id.menuItemIcon);
			// Items are matched by the resource their icon drawable came from, so menu order does
			// not matter.
			if (shadowOf(icon.getDrawable().getCurrent()).getCreatedFromResId() == R.drawable.selector_menu_portfolio) icon.performClick();
		}
		// Takes the OTP dialog's root so later lookups stay inside that dialog.
		View otp = window(R.id.btn_request_otp).getRootView();
		PrintStream out = System.out;
		ByteArrayOutputStream sms = new ByteArrayOutputStream();
		// The OTP appears only in printed output, so standard output is swapped for a buffer
		// during the request and restored in finally even if the wait throws.
		System.setOut(new PrintStream(sms, true));
		try {
			otp.findViewById(R.id.btn_request_otp).performClick();
			AppStart.await(() -> ((TextView) otp.findViewById(R.id.et_challenge_code)).length() > 0);
		} finally {
			System.setOut(out);
		}
		// Takes the first digits after "OTP ", so output reading "OTP 482913" gives 482913.
		Matcher code = Pattern.compile("OTP (\\d+)").matcher(sms.toString());
		assertTrue(code.find());
		return code.group(1);
	}

	static void enterOtp(String code) {
		View otp = window(R.id.btn_request_otp).getRootView();
		((TextView) otp.findViewById(R.id.et_sms_otp_code)).setText(code);
		otp.findViewById(R.id.btn_ok_sms).performClick();
	}

	/** Opens the portfolio from {@code screen} through the OTP and the disclaimer; returns it once loaded. */
	static Activity openPortfolio(Activity screen, String expect) throws Exception {
		enterOtp(requestOtp(screen));
		Activity disclaimer = AppStart.follow(null, PortfolioDisclaimerActivity.class);
		assertTrue(AppStart.screenText(disclaimer).contains("Portfolio Disclaimer"));
		disclaimer.findViewById(R.id.btnAgreeStkAlertDisclaimer).performClick();
		Activity portfolio = AppStart.follow(null, PortfolioActivity.class);
		assertTrue(AppStart.await(() -> AppStart.screenText(portfolio).contains(expect)));
		return portfolio;
	}

	/** The visible lines of the screen after the last line {@code line}. */
	static List<String> after(Activity screen, String line) {
		List<String> lines = Arrays.asList(AppStart.screenText(screen).split("\n"));
		// lastIndexOf returns -1 when the line is absent, so the sublist then starts at 0 and
		// holds the whole screen.
		return lines.subList(lines.lastIndexOf(line) + 1, lines.size());
	}

	/** The table row of the label {@code id} showing {@code text}. */
	static View rowOf(View root, int id, String text) {
		if (root.getId() == id && text.equals(((TextView) root).getText().toString())) {
			while (!(root instanceof TableRow)) root = (View) root.getParent();
			return root;
		}
		// Depth-first search; a view that is not a group ends the loop at once.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View row = rowOf(((ViewGroup) root).getChildAt(i), id, text);
			if (row != null) return row;
		}
		return null;
	}

	static String money(double value) {
		// The US locale gives comma grouping and dot decimals, so 100000 becomes 100,000.00, as on
		// screen.
		return String.format(Locale.US, "%,.2f", value);
	}

	@Test
	public void theHoldingsShowTheirValueAndGainAtTheQuotePricesAndTradeFromTheDetail() throws Exception {
		double last = Market.lastPrice("1021.KL");
		Activity portfolio = openPortfolio(AppStart.login("alice", "alice123"), "1021");
		String screen = AppStart.screenText(portfolio);
		assertTrue(screen, screen.contains("(TL: MYR 50,000.00, Net Cash: MYR 20,000.00)"));
		// The first line after the symbol is the market value of 2000 shares at the quote's last
		// price.
		assertEquals(money(2000 * last), after(portfolio, "1021").get(0));
		portfolio.findViewById(R.id.portfolioNameLayout).performClick(); // by name, now descending
		// Positions count lines after the Mkt Value heading, not rows.
		assertTrue(AppStart.await(() -> after(portfolio, "Mkt Value").indexOf("4001") == 1));
		assertEquals(7, after(portfolio, "Mkt Value").indexOf("0118"));

		View row = rowOf(portfolio.getWindow().getDecorView(), R.id.nameLabel, "1021");
		// G/L percent is measured against a cost of 8.75, so a last price of 9.10 gives 0.35 * 100
		// / 8.75 = 4.00%.
		assertEquals(String.format(Locale.US, "%.2f%%", (last - 8.75) * 100 / 8.75), after(portfolio, "1021").get(1)); // G/L %
		row.findViewById(R.id.quantityButton).performClick();
		// The quantity button switches the line to the money gain, (last - 8.75) * 2000, which is
		// 700.00 at 9.10.
		assertEquals(money((last - 8.75) * 2000), after(portfolio, "1021").get(1));
		row.performClick();
		assertTrue(AppStart.screenText(portfolio).contains("2,000"));

		row.findViewById(R.id.priceLabel).performClick();
		AppStart.follow(null, OrderDetailActivity.class).findViewById(R.id.submitButton).performClick();
		Activity trade = AppStart.follow(null, TradeActivity.class);
		assertEquals("1021.KL", trade.getIntent().getStringExtra("SYMBOL_CODE"));
		assertEquals(2, trade.getIntent().getIntExtra("ORDER_DETAIL_TYPE", 0));
		assertEquals("100", trade.getIntent().getStringExtra("LOT_SIZE"));
	}

	@Test
	public void aWrongOtpKeepsThePortfolioClosed() throws Exception {
		Activity quotes = AppStart.login("alice", "alice123");
		String code = requestOtp(quotes);
		// Picks a code sure to differ from the one sent.
		enterOtp(code.equals("000000") ? "000001" : "000000");
		assertTrue(AppStart.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
				&& d.isShowing() && "Invalid OTP.".equals(((TextView) d.findViewById(android.R.id.message)).getText().toString()))));
		// No activity may start after the rejected OTP.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aDerivativesAccountShowsTheVirtualPlAndThePositionsOfAContract() throws Exception {
		Activity portfolio = openPortfolio(AppStart.login("bob", "bob45678"), "Mkt Value");
		portfolio.findViewById(R.id.detailViewImage).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(portfolio).getNextStartedActivityForResult();
		// Builds the account picker from the captured intent, since the portfolio started it for a
		// result.
		SelectAccountActivity select = Robolectric.buildActivity(SelectAccountActivity.class, pick.intent).setup().get();
		((ListView) select.findViewById(R.id.accountList)).performItemClick(null, 1, 1); // 2000457, derivatives
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(portfolio);
		// Delivers RESULT_OK with the picker's data between pause and resume, as on a return from
		// the picker.
		shadowOf(portfolio).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(portfolio);
		assertTrue(AppStart.await(() -> AppStart.screenText(portfolio).contains("Total Virtual P/L")));
		assertTrue(AppStart.await(() -> after(portfolio, "Net position").contains("1021")));
		List<String> contract = after(portfolio, "1021");
		assertEquals("6", contract.get(0));
		assertEquals(String.format(Locale.US, "%.2f", Market.lastPrice("1021.KL")), contract.get(1));
		// positions.txt: 1021 bought 10 at 9.30 and sold 4 at 9.60 (6 open, 4 realised); 4001 sold 5 at 21.90 and bought 2
		// at 21.50 (3 open, 2 realised)
		double last = Market.lastPrice("1021.KL"), pl = (last - 9.30) * 6, other = Market.lastPrice("4001.KL");
		View row = rowOf(portfolio.getWindow().getDecorView(), R.id.labelSymbol, "1021");
		row.performClick();
		// Unrealised P/L for 1021 is (last - 9.30) * 6, so a last price of 9.50 gives 1.20.
		assertEquals(money(pl), ((TextView) row.findViewById(R.id.valueUnrealisedPL)).getText().toString());
		View totals = portfolio.findViewById(R.id.valueTable);
		// The short 4001 position gains as the price falls, adding (21.90 - last) * 3.
		assertEquals(money(pl + (21.90 - other) * 3), ((TextView) totals.findViewWithTag(3)).getText().toString()); // Total Unrealised G/L
		// Net adds the realised gains 4 * 0.30 = 1.20 and 2 * 0.40 = 0.80 to the unrealised total.
		assertEquals(money(pl + (21.90 - other) * 3 + 4 * 0.30 + 2 * 0.40), ((TextView) totals.findViewWithTag(13)).getText().toString()); // Total Net

		row.findViewById(R.id.labelNettPosition).performClick();
		Activity detail = AppStart.follow(shadowOf(portfolio).getNextStartedActivityForResult().intent, DerivativeDetailActivity.class);
		assertTrue(AppStart.await(() -> AppStart.screenText(detail).contains("9.600"))); // the day's average sell
		assertTrue(AppStart.screenText(detail).contains("9.300")); // the overnight average buy
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(portfolio); // back from the detail, the contracts load again
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(portfolio);
		// Waits until the shared quote refresher runs again after the simulated leave.
		assertTrue(AppStart.await(() -> !((StockApplication) portfolio.getApplication()).getQuoteRefresher().isPaused()));

		portfolio.findViewById(R.id.detailViewImage).performClick(); // back to the shares account
		pick = shadowOf(portfolio).getNextStartedActivityForResult();
		select = Robolectric.buildActivity(SelectAccountActivity.class, pick.intent).setup().get();
		((ListView) select.findViewById(R.id.accountList)).performItemClick(null, 0, 0);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(portfolio);
		shadowOf(portfolio).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(portfolio);
		assertTrue(AppStart.await(() -> AppStart.screenText(portfolio).contains("5011")));
		assertEquals(View.VISIBLE, portfolio.findViewById(R.id.btnPaymentType).getVisibility());
	}

	@Test
	public void aSaleFromAHoldingShowsItsGainInTheRealisedView() throws Exception { // sells 100 of bob's 200 5011.KL
		Activity portfolio = openPortfolio(AppStart.login("bob", "bob45678"), "5011");
		rowOf(portfolio.getWindow().getDecorView(), R.id.nameLabel, "5011").findViewById(R.id.priceLabel).performClick();
		AppStart.follow(null, OrderDetailActivity.class).findViewById(R.id.submitButton).performClick();
		Activity pad = AppStart.follow(null, TradeActivity.class);
		// A filled validity spinner marks the pad as loaded before the order is entered.
		assertTrue(AppStart.await(() -> ((Spinner) pad.findViewById(R.id.spinnerValidity)).getSelectedItem() != null));
		((TextView) pad.findViewById(R.id.priceField)).setText("28.00");
		((TextView) pad.findViewById(R.id.quantityField)).setText("100");
		pad.findViewById(R.id.sellButton).performClick();
		((TextView) window(R.id.tradePinField)).setText("135790");
		window(R.id.tradePinField).getRootView().findViewById(R.id.okButton).performClick();
		Activity confirm = AppStart.follow(null, OrderDetailActivity.class);
		confirm.findViewById(R.id.submitButton).performClick();
		// The confirmation's result is handed to the pad so the submission completes.
		shadowOf(pad).receiveResult(confirm.getIntent(), shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
		assertTrue(AppStart.await(() -> AppStart.screenText(pad).contains("Your order has been submitted.")));

		InstrumentationRegistry.getInstrumentation().callActivityOnResume(portfolio);
		portfolio.findViewById(R.id.rightLayout).performClick();
		assertTrue(AppStart.await(() -> after(portfolio, "G/L %").contains("5011")));
		// The realised gain is computed at the quote's last price, not the 28.00 order price,
		// against a cost of 26.40, so a last price of 27.00 gives 60.00.
		assertEquals(money((Market.lastPrice("5011.KL") - 26.40) * 100), after(portfolio, "5011").get(0));
	}
}

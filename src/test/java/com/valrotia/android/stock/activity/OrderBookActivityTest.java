/*
 * Tests the order book against Broker. bookWithOrder logs in, places a 200-share buy at 2.90 and
 * opens the book. The helpers drive the filter popups, the history date picker and account
 * selection as a user would. Tests cover the status, payment type and exchange filters, lot
 * display, history date ranges, the selected account's trading limit, and the OTP gate on the
 * menu. @After drops the orders of account 1000123 so each test starts from an empty book.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.valrotia.android.stock.AppConfig;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ph.com.utrade.stock.R;
import standin.Broker;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class OrderBookActivityTest {

	@After
	public void dropOrders() {
		Broker.dropOrders("1000123");
	}

	/** Logs in, places a buy order on the order pad and opens the order book. */
	static Activity bookWithOrder() throws Exception {
		AppStart.login("alice", "alice123");
		TradeActivityTest.buy(TradeActivityTest.orderPad(), "2.90", "200", "246810");
		Activity book = AppStart.follow(new Intent(RuntimeEnvironment.getApplication(), OrderBookActivity.class), OrderBookActivity.class);
		// The book counts as loaded once the new order's symbol name appears.
		assertTrue(AppStart.await(() -> AppStart.screenText(book).contains("TERASBK")));
		return book;
	}

	/** Picks the label in the filter popup of the button (its table and done button), as a user does. */
	static void filter(Activity book, int button, int rows, int done, String label) {
		book.findViewById(button).performClick();
		// Runs pending main-looper work so the popup window exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		View window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ViewGroup table = window.findViewById(rows);
		for (int i = 0; i < table.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) table.getChildAt(i);
			// Clicks every row whose first cell matches, not just the first; the done button then
			// applies the choice.
			if (((TextView) row.getChildAt(0)).getText().toString().equals(label)) row.performClick();
		}
		window.findViewById(done).performClick();
	}

	static void filter(Activity book, String status) {
		filter(book, R.id.orderButton, R.id.orderfilterTable, R.id.filterdoneButton, status);
	}

	@Test
	public void statusAndExchangeFiltersShowOnlyTheirOrders() throws Exception {
		Activity book = bookWithOrder();
		filter(book, "Inactive");
		assertFalse(AppStart.screenText(book).contains("TERASBK"));
		filter(book, "Open");
		assertTrue(AppStart.screenText(book).contains("TERASBK"));
		filter(book, R.id.btnPaymentType, R.id.payTypeFilterTable, R.id.payTypeFilterDoneButton, "CUT");
		assertFalse(AppStart.screenText(book).contains("TERASBK"));
		filter(book, R.id.btnPaymentType, R.id.payTypeFilterTable, R.id.payTypeFilterDoneButton, "All Payment Types");
		assertTrue(AppStart.screenText(book).contains("TERASBK"));
		book.findViewById(R.id.btnExchangeType).performClick();
		SearchActivityTest.pick(R.id.exchangeListTable, 1);
		// Picks the second exchange row, then expects the exchange caption on its own line with
		// the order still listed.
		assertTrue(AppStart.screenText(book).contains("Bursa Malaysia (MY)\n") && AppStart.screenText(book).contains("TERASBK"));
		book.findViewById(R.id.priceLabel).performClick();
		String details = AppStart.screenText(AppStart.follow(null, OrderDetailActivity.class));
		assertTrue(details, details.contains("\n100\nMobile\n")); // lot size and order source
	}

	@Test
	public void quantitiesAreShownInLotsWhenTheSettingAsks() throws Exception {
		Activity book = bookWithOrder();
		assertEquals("200", ((TextView) book.findViewById(R.id.changeButton)).getText().toString());
		// Setting 1 shows quantities in lots; finally puts back 0 so the shared settings do not
		// affect later tests.
		AppConfig.settings.setViewQuantityMeasurement(1);
		try {
			// Applying a filter again makes the book redraw with the new setting.
			filter(book, "Open");
			assertEquals("2", ((TextView) book.findViewById(R.id.changeButton)).getText().toString()); // 200 in lots of 100
		} finally {
			AppConfig.settings.setViewQuantityMeasurement(0);
		}
	}

	/** Picks the dates of the order history, days before today, and returns to the order book with them (the picker
	 * keeps a from date after the to date). */
	static void history(Activity book, int fromDaysAgo, int toDaysAgo) throws Exception {
		book.findViewById(R.id.imgBtnOrderHistory).performClick();
		Activity picker = AppStart.follow(null, OrderHistoryDatePickerActivity.class);
		setDate(picker.findViewById(R.id.historyFromPicker), fromDaysAgo);
		setDate(picker.findViewById(R.id.historyToPicker), toDaysAgo);
		picker.findViewById(R.id.historyOkButton).performClick();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(book);
		// Hands the picker's result to the book between pause and resume, so the book sees a
		// return from the picker.
		shadowOf(book).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(book);
	}

	static void setDate(DatePicker picker, int daysAgo) {
		Calendar day = Calendar.getInstance();
		// Calendar rolls across months, so one day ago on the 1st gives the last day of the
		// previous month.
		day.add(Calendar.DAY_OF_MONTH, -daysAgo);
		// Calendar months are zero-based, as updateDate expects.
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void orderHistoryListsTheOrdersPlacedBetweenThePickedDates() throws Exception {
		Activity book = bookWithOrder();
		history(book, 0, 1);
		assertTrue(AppStart.screenText(book).contains("2.90"));
		// Two days ago to yesterday leaves out today's order, so the history heading shows without
		// its price.
		history(book, 2, 1);
		assertTrue(AppStart.await(() -> AppStart.screenText(book).contains("Order history:") && !AppStart.screenText(book).contains("2.90")));
		// Yesterday to today takes the order in again.
		history(book, 1, 0);
		assertTrue(AppStart.await(() -> AppStart.screenText(book).contains("2.90")));
	}

	@Test
	public void pickedAccountIsShownWithItsTradingLimit() throws Exception {
		AppStart.login("alice", "alice123");
		Activity book = AppStart.follow(new Intent(RuntimeEnvironment.getApplication(), OrderBookActivity.class), OrderBookActivity.class);
		assertTrue(AppStart.await(() -> AppStart.screenText(book).contains("MYR 50,000.00")));
		book.findViewById(R.id.detailViewImage).performClick();
		Activity select = AppStart.follow(null, SelectAccountActivity.class);
		ListView accounts = select.findViewById(R.id.accountList);
		shadowOf(accounts).populateItems();
		assertEquals(2, accounts.getCount());
		((RadioGroup) select.findViewById(R.id.accountSearchMode)).check(R.id.accountSearchByNumber);
		((EditText) select.findViewById(R.id.accountSearchField)).setText("1000124");
		// Searching by number narrows the adapter to one account before the views are populated
		// again.
		assertEquals(1, accounts.getCount()); // as the filter told the list
		shadowOf(accounts).populateItems();
		shadowOf(accounts).performItemClick(0);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(book);
		shadowOf(book).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(book);
		// The chosen account's line replaces the earlier limit figure.
		assertTrue(AppStart.await(() -> AppStart.screenText(book).contains("01 - 1000124") && !AppStart.screenText(book).contains("50,000.00")));
	}

	@Test
	public void orderBookOpensFromTheMenuAfterTheSmsOtp() throws Exception {
		AppMenu.tap(AppStart.login("alice", "alice123"), 5);
		Dialog otp = ShadowDialog.getLatestDialog();
		otp.findViewById(R.id.rd_sms).performClick();
		otp.findViewById(R.id.btn_request_otp).performClick();
		EditText challenge = otp.findViewById(R.id.et_challenge_code);
		// A filled challenge code marks the OTP request as done, so the sent code can be read from
		// Broker.
		assertTrue(AppStart.await(() -> challenge.length() > 0));
		((EditText) otp.findViewById(R.id.et_sms_otp_code)).setText(Broker.sentOtp("alice"));
		otp.findViewById(R.id.btn_ok_sms).performClick();
		assertEquals(OrderBookActivity.class, AppStart.follow(null, OrderBookActivity.class).getClass());
	}
}

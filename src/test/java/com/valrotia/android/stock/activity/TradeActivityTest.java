/*
 * Tests of the order pad, TradeActivity, placing, revising, cancelling and refusing orders for
 * account 1000123. orderPad builds the intent the stock screen's trade button sends, then loaded
 * waits until the account and the depth are on screen. buy, details and submit chain the steps of
 * one order. Each presses a button and types the PIN into the PIN dialog. On OrderDetailActivity,
 * submit is pressed and the result is passed back to the pad by hand. Orders are checked through
 * Broker.orderRows, whose last row is the newest. dropOrders clears them after each test, so
 * counts and last rows do not carry over.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ph.com.utrade.stock.R;
import standin.Broker;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class TradeActivityTest {

	@After
	public void dropOrders() {
		// Runs after every test, failed ones included, so an order from one test never becomes the
		// last row of the next.
		Broker.dropOrders("1000123");
	}

	/** Opens the order pad as the stock screen's trade button does, and waits for the stock's quote. */
	static TradeActivity orderPad() throws Exception {
		return orderPad("1050.KL");
	}

	/**
	 * LOT_SIZE 100 gives the Quantity(x100) label checked below. The other extras stay fixed for
	 * an equity order on any symbol passed in.
	 */
	static TradeActivity orderPad(String symbol) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TradeActivity.class);
		intent.putExtra("SYMBOL_CODE", symbol);
		intent.putExtra("LOT_SIZE", "100");
		intent.putExtra("INSTRUMENT", "EQ");
		intent.putExtra("IS_PAYABLE_WITH_CPF", false);
		intent.putExtra("ORDER_PAD_TYPE", 0);
		intent.putExtra("ORDER_DETAIL_TYPE", 1);
		TradeActivity pad = (TradeActivity) AppStart.follow(intent, TradeActivity.class);
		assertTrue(loaded(pad));
		return pad;
	}

	/** Waits until the order pad shows the account and the stock's depth. */
	static boolean loaded(TradeActivity pad) throws Exception {
		// The account line comes from the login data and the ask size row from the stock's depth,
		// so fields are filled only once the pad has its quote.
		return AppStart.await(() -> AppStart.screenText(pad).contains("Account:") && AppStart.screenText(pad).contains("Ask size\n1\n"));
	}

	static void fill(TradeActivity pad, String price, String quantity) {
		((EditText) pad.findViewById(R.id.priceField)).setText(price);
		((EditText) pad.findViewById(R.id.quantityField)).setText(quantity);
	}

	/** Fills price and quantity, presses Buy, enters the PIN, confirms on the order details and waits for the reply. */
	static String buy(TradeActivity pad, String price, String quantity, String pin) throws Exception {
		fill(pad, price, quantity);
		return submit(pad, R.id.buyButton, pin);
	}

	/** Presses the button, enters the PIN and returns the order details shown for confirmation. */
	static Activity details(TradeActivity pad, int button, String pin) throws Exception {
		pad.findViewById(button).performClick();
		// Read right after the click, while the PIN dialog is the latest one shown.
		Dialog pinDialog = ShadowDialog.getLatestDialog();
		((EditText) pinDialog.findViewById(R.id.tradePinField)).setText(pin);
		pinDialog.findViewById(R.id.okButton).performClick();
		// Confirming the PIN opens the order details for confirmation, and follow waits for that
		// screen.
		return AppStart.follow(null, OrderDetailActivity.class);
	}

	/** Presses the button, enters the PIN, confirms on the order details and waits for the reply. */
	static String submit(TradeActivity pad, int button, String pin) throws Exception {
		Activity details = details(pad, button, pin);
		// Kept so that the wait below can tell the reply dialog from the PIN dialog.
		Dialog pinDialog = ShadowDialog.getLatestDialog();
		details.findViewById(R.id.submitButton).performClick();
		// The details screen's result is handed to the pad explicitly, with the request intent,
		// the result code and the result intent, so the pad goes on to send the order.
		shadowOf(pad).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		// The reply is a newly shown dialog other than the PIN dialog, read once "Submitting" has
		// left the screen.
		AppStart.await(() -> ShadowDialog.getLatestDialog() != pinDialog && ShadowDialog.getLatestDialog().isShowing()
				&& !AppStart.screenText(pad).contains("Submitting"));
		// The whole screen text, dialogs included, is returned, so callers can match either a
		// success or a refusal message.
		return AppStart.screenText(pad);
	}

	@Test
	public void buyOrderIsPlacedWithTheBroker() throws Exception {
		AppStart.login("alice", "alice123");
		TradeActivity pad = orderPad();
		assertEquals("Quantity(x100)", ((TextView) pad.findViewById(R.id.tvQuantityLabel)).getText().toString());
		assertEquals("Limit", ((Spinner) pad.findViewById(R.id.spinnerOrdType)).getSelectedItem());
		assertTrue(buy(pad, "2.90", "200", "246810").contains("Your order has been submitted."));
		List<String> orders = Broker.orderRows("1000123");
		// The newest row ends with symbol, side, price, quantity and one more field; the price
		// typed as 2.90 is stored as 2.9.
		assertTrue(orders.get(orders.size() - 1).endsWith("|1050.KL|Buy|2.9|200|0"));
		pad = orderPad("D05.SG");
		assertEquals("CASH", ((Spinner) pad.findViewById(R.id.spinnerPayment)).getSelectedItem());
		// An SG buy on the MYR account converts its value at the buy rate that the confirmation's rate row shows.
		fill(pad, "15.20", "300");
		String details = AppStart.screenText(details(pad, R.id.buyButton, "246810"));
		// 15.20 × 300 = 4,560.00 SGD, and 4,560.00 × 3.2800 = 14,956.80 MYR.
		assertTrue(details, details.contains("1 SGD : 3.2800 MYR") && details.contains("MYR 14,956.80"));
	}

	/** Opens the newest order from the order book, and the order pad from its details. */
	static TradeActivity openOrder() throws Exception {
		// The order book shows the newest order first, so the first priceLabel found opens it.
		Activity book = AppStart.follow(new Intent(RuntimeEnvironment.getApplication(), OrderBookActivity.class), OrderBookActivity.class);
		assertTrue(AppStart.await(() -> book.findViewById(R.id.priceLabel) != null));
		book.findViewById(R.id.priceLabel).performClick();
		Activity details = AppStart.follow(null, OrderDetailActivity.class);
		assertTrue(AppStart.await(() -> !AppStart.screenText(details).contains("Loading..."))); // the stock's quote
		// On an order opened from the book, the submit button leads to the order pad for that
		// order instead of sending anything.
		details.findViewById(R.id.submitButton).performClick();
		TradeActivity pad = (TradeActivity) AppStart.follow(null, TradeActivity.class);
		assertTrue(loaded(pad));
		return pad;
	}

	@Test
	public void orderIsRevisedAndCancelledFromTheOrderBook() throws Exception {
		AppStart.login("alice", "alice123");
		buy(orderPad(), "2.90", "200", "246810");
		TradeActivity pad = openOrder();
		((EditText) pad.findViewById(R.id.priceField)).setText("2.85");
		// Buy on a pad opened from an existing order sends a revision: the newest row shows 2.85
		// and ends in 5 instead of the 0 of a new order.
		assertTrue(submit(pad, R.id.buyButton, "246810").contains("Your order has been submitted."));
		List<String> orders = Broker.orderRows("1000123");
		assertTrue(orders.get(orders.size() - 1).endsWith("|1050.KL|Buy|2.85|200|5"));
		// Sell on a pad opened from the book cancels the order rather than selling: the newest row
		// still says Buy at 2.85 but now ends in 4.
		submit(openOrder(), R.id.sellButton, "246810");
		orders = Broker.orderRows("1000123");
		assertTrue(orders.get(orders.size() - 1).endsWith("|1050.KL|Buy|2.85|200|4"));
	}

	@Test
	public void sellOrderIsHeldToTheQuantityOnHand() throws Exception {
		AppStart.login("alice", "alice123");
		TradeActivity pad = orderPad("1021.KL");
		fill(pad, "9.90", "3000");
		// 3000 is refused and 2000 below is accepted, so the quantity held of 1021.KL lies between
		// the two.
		assertTrue(submit(pad, R.id.sellButton, "246810").contains("Sell quantity exceeds the quantity available"));
		// Dismissed so that the refusal is not on screen when the next order's reply is read.
		ShadowDialog.getLatestDialog().dismiss();
		fill(pad, "9.90", "2000");
		assertTrue(submit(pad, R.id.sellButton, "246810").contains("Your order has been submitted."));
		List<String> orders = Broker.orderRows("1000123");
		assertTrue(orders.get(orders.size() - 1).endsWith("|1021.KL|Sell|9.9|2000|0"));
	}

	@Test
	public void wrongPinAndOrderOverTheTradingLimitAreRefused() throws Exception {
		AppStart.login("alice", "alice123");
		TradeActivity pad = orderPad();
		List<String> before = Broker.orderRows("1000123");
		// A wrong PIN is reported in the dialog that ends the screen text.
		assertTrue(buy(pad, "2.90", "200", "000000").endsWith("-- dialog\nInvalid PIN\nInvalid trading PIN.\nOK\n"));
		ShadowDialog.getLatestDialog().dismiss();
		// 2.90 × 20000 = 58,000.00 is over the limit, while 2.90 × 200 = 580.00 is refused only
		// for its PIN.
		assertTrue(buy(pad, "2.90", "20000", "246810").contains("Order value 58,000.00 exceeds the trading limit"));
		// Neither refusal adds a row at the broker.
		assertEquals(before, Broker.orderRows("1000123"));
	}
}

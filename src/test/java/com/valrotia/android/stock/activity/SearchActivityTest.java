/*
 * Logs in, opens the search screen from menu entry 2 and checks the results table: the no-match
 * dialog, matches by code or name, opening a stock from a result row, and narrowing by exchange
 * and sector through the exchange popup.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ph.com.utrade.stock.R;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	/**
	 * Results arrive asynchronously, so callers wait on the table or the dialog afterwards.
	 */
	static void search(Activity search, String text) {
		((EditText) search.findViewById(R.id.searchField)).setText(text);
		search.findViewById(R.id.searchButton).performClick();
	}

	@Test
	public void aSearchByCodeOrNameListsTheMatchesAndATapOpensTheStock() throws Exception {
		AppMenu.tap(AppStart.login("alice", "alice123"), 2);
		Activity search = AppStart.follow(null, SearchActivity.class);
		TableLayout table = (TableLayout) search.findViewById(R.id.searchTable);

		search(search, "zzz");
		assertTrue(AppStart.await(() -> "No matching stock found.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));

		search(search, "1050");
		assertTrue(AppStart.await(() -> table.getChildCount() == 1));
		// Each result row shows the name and then the code on separate lines.
		assertTrue(AppStart.screenText(search).contains("TERASBK\n1050.KL"));

		search(search, "bank");
		assertTrue(AppStart.await(() -> table.getChildCount() == 4));
		assertTrue(AppStart.screenText(search).contains("ANGKASA\n1021.KL\nTERASBK\n1050.KL\nLIONBK\nD05.SG\nSTRAITBK\nO39.SG"));
		// Row 2 of the four is LIONBK, so the stock screen must receive D05.SG.
		table.getChildAt(2).performClick();
		StockActivity stock = (StockActivity) AppStart.follow(null, StockActivity.class);
		assertEquals("D05.SG", stock.getIntent().getStringExtra("SYMBOL_CODE"));
	}

	/** Clicks the row of the exchange popup's table {@code tableId}. */
	static void pick(int tableId, int row) {
		// Reads whichever popup opened last, so callers must open the right popup first.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((TableLayout) popup.findViewById(tableId)).getChildAt(row).performClick();
	}

	@Test
	public void anExchangeOrAnExchangesSectorNarrowsTheSearch() throws Exception {
		AppMenu.tap(AppStart.login("alice", "alice123"), 2);
		Activity search = AppStart.follow(null, SearchActivity.class);
		((EditText) search.findViewById(R.id.searchField)).setText("bank");
		Button exchange = search.findViewById(R.id.btnExchangeType);

		exchange.performClick();
		// Row 2, the SG exchange, runs the search at once with the typed text.
		pick(R.id.exchangeListTable, 2);
		assertTrue(AppStart.await(() -> AppStart.screenText(search).endsWith("Singapore Exchange (SG)\nLIONBK\nD05.SG\nSTRAITBK\nO39.SG\n")));

		// Bursa Malaysia first offers its sectors; the search runs once one is chosen
		exchange.performClick();
		pick(R.id.exchangeListTable, 1);
		// Sector row 1 is Finance, as the heading in the assertion shows.
		pick(R.id.exchangeSectorListTable, 1);
		assertTrue(AppStart.await(() -> AppStart.screenText(search).endsWith("Bursa Malaysia (MY)-Finance\nANGKASA\n1021.KL\nTERASBK\n1050.KL\n")));
	}
}

/*
 * Opens ChartActivity for 1021.KL with CHART_DURATION 1 and checks the URL its web view loads. It
 * then taps the one-year label and checks that the range and URL change.
 * StockActivity.chartDuration is static, so the test sets it back to 0 at the end.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ph.com.utrade.stock.R;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class ChartActivityTest {

	@Test
	public void theLandscapeChartDrawsTheChosenRangeAndSwitchesRange() throws Exception {
		Activity quotes = AppStart.login("alice", "alice123");
		Intent intent = new Intent(quotes, ChartActivity.class).putExtra("CHART_DURATION", 1).putExtra("SYMBOL_CODE", "1021.KL");
		Activity chart = AppStart.follow(intent, ChartActivity.class);
		// The configured chart server (MODULUS) draws the chart as a web page.
		WebView web = chart.findViewById(R.id.stockChartWebView);
		// The symbol 1021.KL is split into code=1021 and exchg=KL, and duration 1 yields
		// amount=22; await retries until the page load is recorded.
		assertTrue(AppStart.await(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("code=1021&exchg=KL&color=w&view=m&mode=h&amount=22")));
		assertEquals(1, StockActivity.chartDuration);

		chart.findViewById(R.id.oneYearWinLabel).performClick();
		// The one-year label switches the shared duration to 4 and the URL amount to 264.
		assertEquals(4, StockActivity.chartDuration);
		assertTrue(AppStart.await(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("&mode=h&amount=264")));
		// Resets the static field so other chart tests start from 0.
		StockActivity.chartDuration = 0;
	}
}

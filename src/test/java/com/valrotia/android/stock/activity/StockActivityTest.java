package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.util.ApiClient;
import com.valrotia.android.stock.util.HttpHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import ph.com.utrade.stock.R;
import start.AppStart;
import standin.Market;

@RunWith(RobolectricTestRunner.class)
public class StockActivityTest {

	static Activity open(String symbol) throws Exception {
		Activity quotes = AppStart.login("alice", "alice123");
		// The user opens a stock from the loaded quote list (or a search).
		assertTrue(AppStart.await(() -> quotes.findViewById(R.id.priceLabel) != null));
		Intent intent = new Intent(quotes, StockActivity.class).putExtra("SYMBOL_CODE", symbol).putExtra("RESTART_ACTIVITY", true);
		Activity stock = AppStart.follow(intent, StockActivity.class);
		assertTrue(AppStart.await(() -> ((TextView) stock.findViewById(R.id.bidPriceLabel)) != null));
		return stock;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Whether the view is laid out with a height and shown whole on the screen. */
	private static boolean seenWhole(View view) {
		Rect seen = new Rect();
		return view.getHeight() > 0 && view.getGlobalVisibleRect(seen) && seen.height() == view.getHeight();
	}

	private static Intent started(View clicked) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		while (app.getNextStartedActivity() != null) { }
		clicked.performClick();
		return app.getNextStartedActivity();
	}

	@Test
	public void theStockScreenShowsTheQuoteDetailAndDepthAndOpensOrders() throws Exception {
		Activity stock = open("1021.KL");
		assertEquals("9.50", text(stock, R.id.lastDoneLabel));
		assertEquals("ANGKASA Angkasa Bank Bhd", text(stock, R.id.stockNameLabel) + " " + text(stock, R.id.companyNameLabel));
		assertTrue(text(stock, R.id.valueInfoLabel), text(stock, R.id.valueInfoLabel).startsWith("MYR "));
		assertEquals("9.98", text(stock, R.id.openInfoLabel));
		assertEquals("Finance", text(stock, R.id.sectorLabel));
		assertEquals("9.49", text(stock, R.id.bidPriceLabel));
		// Below the reference price (9.92): the down colour, readable on the white row.
		assertEquals(stock.getColor(R.color.DownStatus_BgColor), ((TextView) stock.findViewById(R.id.bidPriceLabel)).getCurrentTextColor());
		// The stock's detail: its status, its 52-week range and the dynamic limits around the last done.
		assertTrue(AppStart.await(() -> text(stock, R.id.labelDynamicLo).length() > 0));
		assertEquals("Traded", text(stock, R.id.statusLabel));
		assertEquals("12.99 6.58 10.46 8.55", text(stock, R.id.label52WeekHi) + " " + text(stock, R.id.label52WeekLo) + " "
				+ text(stock, R.id.labelDynamicHi) + " " + text(stock, R.id.labelDynamicLo));

		// Tapping a bid orders that price for the volume bid at it or better (3,700 + 800).
		View secondLevel = ((ViewGroup) stock.findViewById(R.id.bidAskTable)).getChildAt(1);
		Intent order = started(secondLevel.findViewById(R.id.bidPriceLabel));
		assertEquals(TradeActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("9.48", order.getStringExtra("BID_ASK_PRICE"));
		assertEquals("4500", order.getStringExtra("BID_ASK_QTY"));

		Intent trade = started(stock.findViewById(R.id.tradeButton));
		assertEquals("1021.KL", trade.getStringExtra("SYMBOL_CODE"));
		assertEquals("100", trade.getStringExtra("LOT_SIZE"));

		// A trade on the server reaches the header through the quote refresher.
		Market.Stock listed = Market.find("1021.KL");
		double last = listed.last;
		try {
			listed.last = 9.6;
			assertTrue(AppStart.await(() -> text(stock, R.id.lastDoneLabel).equals("9.60")));
			assertEquals("-0.320", text(stock, R.id.priceChangeLabel));
		} finally {
			listed.last = last;
		}
	}

	@Test
	public void thePagesLoadTimeAndSalesBusinessDoneNewsAndTheChart() throws Exception {
		Activity stock = open("1021.KL");
		ViewPager pager = stock.findViewById(R.id.mypager);
		// The header (the company name on its own line) leaves the pages room: a depth row and a trade row are in sight.
		pager.setCurrentItem(2, false);
		assertTrue(AppStart.await(() -> seenWhole(stock.findViewById(R.id.companyNameLabel))
				&& seenWhole(((ViewGroup) stock.findViewById(R.id.bidAskTable)).getChildAt(0))));
		pager.setCurrentItem(4, false);
		assertTrue(AppStart.await(() -> ((ViewGroup) stock.findViewById(R.id.timeSalesTable)).getChildCount() > 0
				&& seenWhole(((ViewGroup) stock.findViewById(R.id.timeSalesTable)).getChildAt(0))));
		// Pulling the end of the list up loads the hundred trades before the oldest shown.
		ViewGroup trades = stock.findViewById(R.id.timeSalesTable);
		int shown = trades.getChildCount();
		ScrollView scroll = (ScrollView) trades.getParent();
		scroll.scrollTo(0, trades.getHeight());
		View list = stock.findViewById(R.id.timeSalesRefresh);
		int y = list.getHeight() / 2;
		for (int[] touch : new int[][] { { MotionEvent.ACTION_DOWN, y }, { MotionEvent.ACTION_MOVE, y - 30 }, { MotionEvent.ACTION_MOVE, y - 270 }, { MotionEvent.ACTION_UP, y - 270 } }) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], 100, touch[1], 0));
		}
		assertTrue(AppStart.await(() -> trades.getChildCount() == shown + 100));
		// Newest first, the older page below the oldest shown.
		List<String> times = new ArrayList<>(), newestFirst = new ArrayList<>();
		for (int i = 0; i < trades.getChildCount(); i++) times.add(((TextView) ((ViewGroup) trades.getChildAt(i)).getChildAt(0)).getText().toString());
		for (Market.Trade t : Market.trades(Market.find("1021.KL"))) newestFirst.add(0, t.time);
		assertEquals(newestFirst.subList(0, times.size()), times);
		pager.setCurrentItem(5);
		assertTrue(AppStart.await(() -> ((ViewGroup) stock.findViewById(R.id.doneTable)).getChildCount() > 0));
		pager.setCurrentItem(6);
		assertTrue(AppStart.await(() -> AppStart.screenText(stock).contains("Angkasa Bank posts higher quarterly profit")));
		ListView news = stock.findViewById(R.id.lv_elastic_news);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
		news.performItemClick(news.getChildAt(0), 0, 0);
		Intent article = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ElasticNewsDetailsActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("N1002", article.getStringExtra("NEWS_ID"));
		pager.setCurrentItem(3);
		assertTrue(AppStart.await(() -> ((ImageView) stock.findViewById(R.id.chartImageView)).getDrawable() != null));

		// Without a watchlist, adding the stock asks for the name of a new one.
		stock.findViewById(R.id.watchButton).performClick();
		assertTrue(AppStart.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof EditText));
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("Banks");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		try {
			assertTrue(AppStart.await(() -> "Added to watchlist Banks".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
		} finally {
			// The stand-in server outlives the test: the watchlist (created under id 1) goes again.
			Map<String, Object> fields = new HashMap<String, Object>();
			fields.put("USERPARAM", new String(AppConfig.userParamBytes, "ISO-8859-1"));
			fields.put("FAVORATE_ID", "1");
			ApiClient.deleteWatchlist(fields);
		}
	}

	@Test
	public void theFundamentalsTabOpensTheStocksFundamentalsPage() throws Exception {
		Activity stock = open("1021.KL");
		// The login reply lets alice open every fundamentals package on KL: the pager gets the fundamentals tab.
		ViewPager pager = stock.findViewById(R.id.mypager);
		pager.setCurrentItem(7);
		assertTrue(AppStart.await(() -> stock.findViewById(R.id.btnAnnouncement) != null && stock.findViewById(R.id.btnAnnouncement).hasOnClickListeners()));
		stock.findViewById(R.id.btnAnnouncement).performClick();
		Activity page = AppStart.follow(null, FundamentalCapitalIQActivity.class);
		String url = shadowOf((WebView) page.findViewById(R.id.wvFundamentalCapitalIQ)).getLastLoadedUrl();
		assertTrue(url, url.contains("PACKAGE_ID=3&STOCK_CODE=1021.KL"));
		assertTrue(new HttpHelper().get(url).contains("Angkasa Bank Bhd (1021.KL)"));
	}
}

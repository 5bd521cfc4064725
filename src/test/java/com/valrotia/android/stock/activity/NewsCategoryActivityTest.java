/*
 * Exercises the classic news screens by turning the search-backed news flag off through
 * reflection, only for the menu tap. row finds a category row by its label, and open clicks it and
 * waits for the news list. The test checks that the corporate category shows exactly the COR items
 * whose symbol is unknown or on KL. It also checks that all news hides other exchanges' items and
 * that an article opens with its id in the URL.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.model.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import ph.com.utrade.stock.R;

import standin.Market;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class NewsCategoryActivityTest {

	private static View row(ViewGroup table, String name) {
		for (int i = 0; i < table.getChildCount(); i++) {
			if (((TextView) table.getChildAt(i).findViewById(R.id.nameLabel)).getText().toString().equals(name)) return table.getChildAt(i);
		}
		// Fails with the missing category's name instead of returning null.
		throw new AssertionError("no category " + name);
	}

	private static Activity open(ViewGroup table, String name) throws Exception {
		row(table, name).performClick();
		Activity items = AppStart.follow(null, NewsItemActivity.class);
		ListView list = items.findViewById(R.id.newsItemList);
		// The wait is not asserted, so an empty list carries on and later assertions decide.
		AppStart.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return items;
	}

	@Test
	public void classicNewsListsCategoriesTheirNewsAndOpensAnArticle() throws Exception {
		Activity quotes = AppStart.login("alice", "alice123");
		Field elastic = AppSettings.class.getDeclaredField("elasticNewsEnabled");
		elastic.setAccessible(true);
		// The field is private, so reflection writes it on the live settings; finally sets it back
		// to true so other tests still get the search-backed screen.
		elastic.setBoolean(AppConfig.settings, false);
		try {
			AppMenu.tap(quotes, 9);
		} finally {
			elastic.setBoolean(AppConfig.settings, true);
		}
		Activity categories = AppStart.follow(null, NewsCategoryActivity.class);
		ViewGroup table = categories.findViewById(R.id.categoryTable);
		assertTrue(AppStart.await(() -> table.getChildCount() > 0));
		assertEquals("All News", ((TextView) table.getChildAt(0).findViewById(R.id.nameLabel)).getText().toString());

		String corporate = AppStart.screenText(open(table, "Corporate News"));
		for (Market.News n : Market.NEWS) {
			Market.Stock s = Market.find(n.symbol);
			// An item with no matching stock counts as shown, while a COR item for a non-KL stock
			// must be absent.
			boolean shown = n.category.equals("COR") && (s == null || s.exchange.equals("KL"));
			assertEquals(n.headline, shown, corporate.contains(n.headline));
		}

		Activity all = open(table, "All News");
		String archive = AppStart.screenText(all);
		for (Market.News n : Market.NEWS) {
			Market.Stock s = Market.find(n.symbol);
			assertTrue(archive, s == null || s.exchange.equals("KL") || !archive.contains(n.headline));
		}
		ListView list = all.findViewById(R.id.newsItemList);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity article = AppStart.follow(null, NewsActivity.class);
		String id = ((com.valrotia.android.stock.model.NewsItem) list.getAdapter().getItem(0)).getNewsId();
		// The URL must end with the news id followed by EN.
		assertTrue(shadowOf((WebView) article.findViewById(R.id.newsWebView)).getLastLoadedUrl().endsWith("id=" + id + "EN"));
	}
}

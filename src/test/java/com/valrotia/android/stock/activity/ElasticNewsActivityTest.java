/*
 * Tests the news section backed by search. newsScreen logs in and waits for the category list.
 * results follows to the search result screen and waits for its adapter. headline and tap reach
 * rows through views the adapter builds. One test checks a research category's report count
 * against Market.NEWS, then the PDF download and the pruning of old files. The other searches a
 * keyword and checks the URL of the opened article.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import ph.com.utrade.stock.R;

import standin.Market;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class ElasticNewsActivityTest {

	private static Activity newsScreen() throws Exception {
		AppMenu.tap(AppStart.login("alice", "alice123"), 9);
		Activity news = AppStart.follow(null, ElasticNewsActivity.class);
		// the News section lists the config's news category beside the research ones
		assertTrue(AppStart.await(() -> ((ListView) news.findViewById(R.id.lv_news_categories)).getAdapter() != null));
		return news;
	}

	/** The headline shown in row position of a news list. */
	private static String headline(ListView list, int position) {
		// Builds a fresh row view from the adapter rather than reading laid-out children, so rows
		// off screen can be read too.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.newsTitleLabel)).getText().toString();
	}

	private static void tap(ListView list, int position) {
		// Passes the position as the row id as well, so listeners that read the id see the
		// position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static ListView results() throws Exception {
		Activity results = AppStart.follow(null, ElasticNewsSearchActivity.class);
		ListView list = results.findViewById(R.id.lv_elastic_news);
		assertTrue(AppStart.await(() -> list.getAdapter() != null));
		return list;
	}

	@Test
	public void aResearchCategoryListsItsReportsAndAReportOpensAsADownloadedPdf() throws Exception {
		ListView research = newsScreen().findViewById(R.id.lv_research_reports_categories);
		tap(research, 0);
		ListView reports = results();
		Calendar monthAgo = Calendar.getInstance();
		// A report counts only with source RR, category EQR and a date after now minus 31 days;
		// one dated 30 days ago counts, one dated 32 days ago does not.
		monthAgo.add(Calendar.DATE, -31);
		int expected = 0;
		for (Market.News n : Market.NEWS) {
			if (n.source.equals("RR") && n.category.equals("EQR") && n.date.after(monthAgo.getTime())) expected++;
		}
		assertEquals(expected, reports.getAdapter().getCount());

		// The storage permission is granted before the tap that saves the report.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File users = RuntimeEnvironment.getApplication().getDir("users", 0);
		// Eleven PDFs already in the directory exceed the limit of ten, so the assertion below
		// expects only the new file to remain after the save.
		for (int i = 0; i < 11; i++) new File(users, "old" + i + ".pdf").createNewFile();
		tap(reports, 0);
		Activity details = AppStart.follow(null, ElasticNewsDetailsActivity.class);
		// The viewer intent may not be started at once, so the test waits for it before taking it
		// off the queue.
		AppStart.await(() -> shadowOf(details).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(details).getNextStartedActivity();
		assertEquals("application/pdf", viewer.getType());
		// more than ten kept reports are cleared before a new one is saved
		assertEquals(viewer.getData().getLastPathSegment(), String.join(",", users.list()));
		// ISO-8859-1 maps each byte to one char, so the headline can be found as a parenthesised
		// PDF string literal.
		assertTrue(new String(Files.readAllBytes(new File(users, users.list()[0]).toPath()), "ISO-8859-1").contains("(" + headline(reports, 0) + ")"));
	}

	@Test
	public void aKeywordSearchListsTheMatchingNewsWhichOpenInTheNewsPage() throws Exception {
		newsScreen().findViewById(R.id.btn_popup_search).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) dialog.findViewById(R.id.et_search_keyword)).setText("bank");
		dialog.findViewById(R.id.btn_search).performClick();
		ListView found = results();
		assertTrue(found.getAdapter().getCount() > 0);
		for (int i = 0; i < found.getAdapter().getCount(); i++) {
			// Each result headline must contain the keyword regardless of case, so "Bank" passes
			// as BANK.
			assertTrue(headline(found, i), headline(found, i).toUpperCase().contains("BANK"));
		}
		Market.News first = null;
		for (Market.News n : Market.NEWS) {
			// If headlines repeat, the last matching item is kept.
			if (n.headline.equals(headline(found, 0))) first = n;
		}
		tap(found, 0);
		Activity details = AppStart.follow(null, ElasticNewsDetailsActivity.class);
		String url = shadowOf((WebView) details.findViewById(R.id.newsWebView)).getLastLoadedUrl();
		// The loaded URL must carry the item's id and source as the nid and ns parameters.
		assertTrue(url, url.contains("nid=" + first.id + "&ns=" + first.source));
	}
}

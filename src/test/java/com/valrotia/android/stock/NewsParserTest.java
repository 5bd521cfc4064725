/*
 * Reads news from StandInServer in two ways. The quote server's V2NEWS search and its category
 * list go through QcHttpConnectUtil and are read by QuoteParser and NewsParser; the news archive
 * goes through NewsApi. Setup runs once for the class: it writes a plist into the app's files
 * directory that points ServerHost at the local port. It then loads AppSettings from that plist,
 * so URLs taken from settings reach the same server as AppConfig.host and port.
 */
package com.valrotia.android.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valrotia.android.stock.model.AppSettings;
import com.valrotia.android.stock.model.NewsItem;
import com.valrotia.android.stock.util.NewsApi;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import standin.StandInServer;

/** News from the stand-in server: the quote server's V2NEWS and categories, and the news archive API. */
@RunWith(RobolectricTestRunner.class)
public class NewsParserTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start(StandInServer.PORT);
		Context context = RuntimeEnvironment.getApplication();
		File dir = new File(context.getFilesDir(), "plist");
		// mkdirs creates the plist folder on a fresh run, when it does not exist yet; the file
		// name carries the same "standin" that the load call below uses.
		dir.mkdirs();
		try (FileWriter out = new FileWriter(new File(dir, "config_standin.plist"))) {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict><key>ServerHost</key>"
					+ "<string>127.0.0.1:" + StandInServer.PORT + "</string></dict></plist>\n");
		}
		AppConfig.settings = new AppSettings();
		AppConfig.settings.load("standin", context);
		AppConfig.host = "127.0.0.1";
		AppConfig.port = StandInServer.PORT;
		AppConfig.qcSession = null;
	}

	@AfterClass
	public static void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void v2newsPagesTheMatchesOfASearch() throws Exception {
		// The last two arguments, 2 and 1, pick a page of the RR matches. The total count still
		// reports all 4 matches, while the page holds only 2 items.
		String research = QcHttpConnectUtil.getV2News("", "3", "", "", "RR", "", "", 2, 1);
		List<NewsItem> page = QuoteParser.parseNews(research);

		assertEquals(4, NewsParser.parseTotalCount(research));
		assertEquals(2, page.size());
		assertEquals("RR", page.get(0).getNewsSource());
		// Items come newest first, so the first date is after the second.
		assertTrue(page.get(0).getDate().after(page.get(1).getDate()));

		// A keyword search for "steel" with 0 and 0 as the last two arguments; the first match is
		// item N2002.
		List<NewsItem> steel = QuoteParser.parseNews(QcHttpConnectUtil.getV2News("steel", "2", "", "", "", "", "", 0, 0));
		assertEquals("N2002", steel.get(0).getNewsId());
		assertEquals(7, QuoteParser.parseCategories(QcHttpConnectUtil.getNewsCategory()).size());
	}

	@Test
	public void archiveGivesOneMarketsNewsOfTheDays() {
		// An empty symbol with market SG, over the range from NewsApi's start date to its end
		// date.
		List<NewsItem> items = NewsApi.parseNews(NewsApi.fetchArchive("", "SG", NewsApi.getStartDate(), NewsApi.getEndDate()));

		assertEquals(6, items.size());
		for (NewsItem item : items) {
			// Each item either names no symbol or names one ending in .SG, so no other market
			// leaks into the result.
			assertTrue(item.getSymbolCode().isEmpty() || item.getSymbolCode().endsWith(".SG"));
		}
		// Here the dates go end first and start second, the reverse of the archive call above; one
		// item for 0700 still comes back.
		assertEquals(1, NewsApi.parseNews(NewsApi.fetchNews("0700", "B1", NewsApi.getEndDate(), NewsApi.getStartDate())).size());
	}
}

package com.valrotia.android.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valrotia.android.stock.model.AppSettings;
import com.valrotia.android.stock.model.DepthLevel;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Market;
import standin.QcFamily;
import standin.StandInServer;
import start.AppStart;

/** Quote server calls through QcHttpConnectUtil against the stand-in server, read by QuoteParser. */
@RunWith(RobolectricTestRunner.class)
public class QuoteParserTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start(StandInServer.PORT);
	}

	@AfterClass
	public static void stopServer() {
		StandInServer.stop();
	}

	@Before
	public void setUp() {
		AppStart.stopBackgroundWork();
		AppConfig.settings = new AppSettings();
		AppConfig.host = "127.0.0.1";
		AppConfig.port = StandInServer.PORT;
		AppConfig.qcSession = null;
		QcFamily.keyTtlMillis = 120000;
	}

	private static Map<String, String> args(String sector, String exchange) {
		Map<String, String> args = new HashMap<String, String>();
		args.put("SECTOR_CODE", sector);
		args.put("EXCHANGE_CODE", exchange);
		args.put("SEARCH_TEXT", "bank");
		return args;
	}

	@Test
	public void quotesOfKnownSymbolsOnly() {
		List<StockQuote2> quotes = QuoteParser.parseQuotes(QcHttpConnectUtil.getImageQuote(new String[] { "1021.KL", "9999.KL" }, 0));

		assertEquals(1, quotes.size());
		assertEquals("1021.KL", quotes.get(0).getSymbolCode());
		assertEquals(Market.lastPrice("1021.KL"), quotes.get(0).getLastPrice(), 0.001);
		assertEquals(Market.find("1021.KL").ref, quotes.get(0).getPrevClose(), 0.001);
	}

	@Test
	public void searchSortAndCountFollowTheRequest() {
		List<StockQuote2> found = QuoteParser.parseQuotes(QcHttpConnectUtil.searchImageBySector(args("10", "KL,SG")));
		assertEquals(4, found.size());
		List<StockQuote2> finance = QuoteParser.parseQuotes(QcHttpConnectUtil.searchImageBySector(args("2", "SG")));
		assertEquals(2, finance.size());

		ListState.pageIndex = 0;
		List<StockQuote2> gainers = QuoteParser.parseQuotes(QcHttpConnectUtil.getImageSort(args("10", "KL"), 1, false));
		assertEquals(14, gainers.size());
		for (int i = 1; i < gainers.size(); i++) {
			assertTrue(gainers.get(i - 1).getChange() >= gainers.get(i).getChange());
		}
		assertEquals("3", QcHttpConnectUtil.getImageCount(args("2", "KL")));
	}

	@Test
	public void depthLevelsStepAwayFromTheLastPrice() throws Exception {
		List<DepthLevel> depth = QuoteParser.parseImageDepth(QcHttpConnectUtil.getImageDepth("1050.KL", 3));

		assertEquals(3, depth.size());
		assertTrue(depth.get(0).getBidPrice() < Market.lastPrice("1050.KL") && depth.get(0).getAskPrice() > Market.lastPrice("1050.KL"));
		assertTrue(depth.get(1).getBidPrice() < depth.get(0).getBidPrice());
		assertEquals(2, QuoteParser.parseDepthFromQuote(QcHttpConnectUtil.getImageQuote(new String[] { "1050.KL" }, 2), 2).size());
	}

	@Test
	public void expiredKeyLogsInAgain() throws Exception {
		QcFamily.keyTtlMillis = 300;
		assertEquals(1, QuoteParser.parseQuotes(QcHttpConnectUtil.getImageQuote(new String[] { "S63.SG" }, 0)).size());
		String oldKey = AppConfig.qcSession.getAccessKey();
		Thread.sleep(600);

		assertNull(QcHttpConnectUtil.getImageQuote(new String[] { "S63.SG" }, 0));
		assertNotEquals(oldKey, AppConfig.qcSession.getAccessKey());
		assertEquals(1, QuoteParser.parseQuotes(QcHttpConnectUtil.getImageQuote(new String[] { "S63.SG" }, 0)).size());
		QcFamily.keyTtlMillis = 120000;
	}
}

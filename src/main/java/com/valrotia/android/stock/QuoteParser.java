package com.valrotia.android.stock;

import com.valrotia.android.stock.model.BusinessDeal;
import com.valrotia.android.stock.model.DepthLevel;
import com.valrotia.android.stock.model.Exchange;
import com.valrotia.android.stock.model.MarketData;
import com.valrotia.android.stock.model.MarketItem;
import com.valrotia.android.stock.model.NewsCategory;
import com.valrotia.android.stock.model.NewsItem;
import com.valrotia.android.stock.model.Sector;
import com.valrotia.android.stock.model.StockInfo;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.model.TimeSale;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the bodies of the quote server ("QC") replies. QcHttpConnectUtil takes the body out of its frame
 * "Command[]\r\n" + body + "\r\n[END]"; the Login2, GetNewKey, FSEARCH, BusinessDone and TRANSACT replies reach this
 * class whole, frame included. A body is CRLF-separated rows; a data row is "id=value" fields joined by "|", in the
 * order of the request's [FIELD] list, a field the server has no value for left out. Field ids:
 * <ul>
 * <li>quotes: 33 symbol code (CODE.EXCH), 38 short name, 39 company name, 40 change %, 50 reference price (previous
 * close), 51 change, 55 open, 56 high, 57 low, 98 last done, 101 volume, 102 value traded, 132 trades done (also the
 * last tick), 134 lot size, 135 currency, 136 marginable Y/N, 137 instrument, 138 payable with CPF Y/N, 139 sector
 * name, 141 ceiling, 142 floor, 143 bought volume, 144 sold volume, 145 par value, 146 EPS, 147 PE ratio, 148 NTA,
 * 149 shares issued, 150 market capitalisation, 152 status (Traded, Untraded), 153 and 191 foreign ownership limit,
 * 154 buy trades, 155 sell trades, 156 total short sold volume, 157 corporate action Y/N, 231 IDSS volume, 232 IDSS
 * value; depth level n (1..10): 300+n bid price, 310+n bid size, 320+n ask price, 330+n ask size;</li>
 * <li>a stock's detail (Image6, read by parseStockInfo with the code): 56 52-week high, 57 52-week low, 101 dynamic
 * high, 102 dynamic low (the price limits around the last done), 191, 231 and 232 as above;</li>
 * <li>exchange summary ([SUMMARY]): 70 up, 71 down, 72 unchanged, 73 untraded, 74 listed, 75 trades, 76 volume,
 * 77 value, 78 update sequence;</li>
 * <li>sectors ([SECTOR]): 80 code ("10" = all stocks), 81 name, 82 number of stocks, 83 the code of the sector of a
 * sub-sector (after its sector);</li>
 * <li>time and sales (TRANSACT, oldest first): 90 trade id, 91 time, 92 price, 93 quantity, 94 side B/S;
 * business done (BusinessDone, by price): 92 price, 101 volume, 96 bought, 97 sold, 102 value;</li>
 * <li>news (News, V2NEWS): 1 news id, 2 source, 3 category, 4 date "yyyy-MM-dd HH:mm:ss", 5 symbol code, 6 symbol
 * name, 7 headline; V2NEWS starts with a row "9=total matches"; categories (NEWSCATEGORY): 2 source, 3 category,
 * 8 name.</li>
 * </ul>
 * Other rows are "[Name]=value" lines: Image?[COUNT] answers "[COUNT]=n"; GetNewKey "[Key]=key"; Login2
 * "[UserParams]=..", "[AliveTimeOut]=seconds" and one "[Exchange]=code|trade code|group|label|sectors|markets[|index]"
 * per exchange, the sectors "code:name" joined by ",", all stocks (code 10) first, a sub-sector "code:name:code of its
 * sector" after its sector, the markets (boards) "code:name" joined by ",", all markets first, then the symbol code of
 * the exchange's main index, when it has one.
 * Requests: Image?[LSQUOTE]=c1,c2 quotes; [BIDASK]=c&[LEVEL]=n depth; [SORT]=page,sort field,descending 1/0,sector,
 * board,0,exchange,count[,symbol] a sorted page; [SEARCH]=0,2,0,sector,max,0,text,exchanges and [MSEARCH]=text with
 * [EXCHANGE] a search by code or name; [SECTOR]=exchange the sectors; [COUNT]=sector,exchange the number of stocks;
 * FSEARCH?[F]=getstkmap(exchange,code or name) the listed code.
 */
public class QuoteParser {

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** The body's data rows as id to value maps. */
	private static List<Map<Integer, String>> rows(String body) {
		List<Map<Integer, String>> rows = new ArrayList<Map<Integer, String>>();
		if (body == null) return rows;
		for (String line : body.split("\r\n")) {
			if (!line.matches("\\d+=.*")) continue;
			Map<Integer, String> row = new HashMap<Integer, String>();
			for (String field : line.split("\\|")) {
				int eq = field.indexOf('=');
				if (eq > 0 && field.substring(0, eq).matches("\\d+")) {
					row.put(Integer.valueOf(field.substring(0, eq)), field.substring(eq + 1));
				}
			}
			rows.add(row);
		}
		return rows;
	}

	/** The value after "[name]=" up to the line end, or null. */
	private static String property(String response, String name) {
		if (response == null) return null;
		for (String line : response.split("\r\n")) {
			if (line.startsWith("[" + name + "]=")) return line.substring(name.length() + 3);
		}
		return null;
	}

	private static float toFloat(Map<Integer, String> row, int id) {
		String v = row.get(id);
		return (v == null || v.length() == 0) ? 0f : Float.parseFloat(v);
	}

	private static long toLong(Map<Integer, String> row, int id) {
		String v = row.get(id);
		return (v == null || v.length() == 0) ? 0L : Math.round(Double.parseDouble(v));
	}

	public static String parseNewKey(String response) {
		return property(response, "Key");
	}

	/** The listed code an FSEARCH reply maps to, or "" when it maps to none. */
	public static String parseSymbolCode(String response) {
		List<Map<Integer, String>> rows = rows(response);
		return (rows.isEmpty() || rows.get(0).get(33) == null) ? "" : rows.get(0).get(33);
	}

	/** Field {@code index} of a row as its "code:name[:parent]" pairs (joined by ","), each split; none when absent. */
	private static List<String[]> pairs(String[] fields, int index) {
		List<String[]> pairs = new ArrayList<String[]>();
		for (String pair : fields.length > index ? fields[index].split(",") : new String[0]) {
			pairs.add(pair.split(":", 3));
		}
		return pairs;
	}

	/** The Login2 reply's exchanges under exchange code and trade code, with group, label, sectors, markets and index. */
	public static Map<String, Exchange> parseExchangeMap(String response) {
		Map<String, Exchange> map = new HashMap<String, Exchange>();
		if (response == null) return map;
		for (String line : response.split("\r\n")) {
			if (!line.startsWith("[Exchange]=")) continue;
			String[] f = line.substring(11).split("\\|", -1);
			if (f.length < 4) continue;
			Exchange exchange = new Exchange();
			exchange.setExchangeCode(f[0]);
			exchange.setTradeExchangeCode(f[1]);
			exchange.setGroupName(f[2]);
			exchange.setLabel(f[3]);
			List<Sector> sectors = new ArrayList<Sector>();
			for (String[] pair : pairs(f, 4)) {
				Sector sector = new Sector();
				sector.setCode(pair[0]);
				sector.setName(pair[1]);
				addSector(sectors, sector, pair.length > 2 ? pair[2] : null);
			}
			exchange.setSectors(sectors);
			List<MarketItem> markets = new ArrayList<MarketItem>();
			for (String[] pair : pairs(f, 5)) {
				MarketItem market = new MarketItem();
				market.setCode(pair[0]);
				market.setName(pair[1]);
				markets.add(market);
			}
			exchange.setMarketItems(markets);
			exchange.setSymbolCode(f.length > 6 ? f[6] : null);
			map.put(f[0], exchange);
			map.put(f[1], exchange);
		}
		return map;
	}

	private static StockQuote2 toQuote(Map<Integer, String> row) {
		StockQuote2 quote = new StockQuote2();
		quote.setSymbolCode(row.get(33));
		quote.setStockName(row.get(38));
		quote.setCompanyName(row.get(39));
		quote.setSector(row.get(139));
		quote.setInstrument(row.get(137));
		quote.setCode(row.get(135));
		quote.setLotSize((int) toLong(row, 134));
		quote.setLastPrice(toFloat(row, 98));
		quote.setPrevClose(toFloat(row, 50));
		quote.setOpen(toFloat(row, 55));
		quote.setHighPrice(toFloat(row, 56));
		quote.setLowPrice(toFloat(row, 57));
		quote.setVolume(toLong(row, 101));
		quote.setTurnover(toLong(row, 102));
		quote.setTotalTrades(toLong(row, 132));
		quote.setLastTick(toLong(row, 132));
		quote.setMarginable("Y".equals(row.get(136)));
		quote.setBidPrice1(toFloat(row, 301));
		quote.setBidPrice2(toFloat(row, 302));
		quote.setBidSize1(toLong(row, 311));
		quote.setBidSize2(toLong(row, 312));
		quote.setAskPrice1(toFloat(row, 321));
		quote.setAskPrice2(toFloat(row, 322));
		quote.setAskSize1(toLong(row, 331));
		quote.setAskSize2(toLong(row, 332));
		return quote;
	}

	/** The quotes of a quote, sort, search or indices reply, in the server's order. */
	public static List<StockQuote2> parseQuotes(String response) {
		List<StockQuote2> quotes = new ArrayList<StockQuote2>();
		for (Map<Integer, String> row : rows(response)) {
			if (row.containsKey(33)) quotes.add(toQuote(row));
		}
		return quotes;
	}

	/** The first quote of a reply; a quote without symbol code when the server knew none of the codes. */
	public static StockQuote2 parseQuote(String response) {
		List<StockQuote2> quotes = parseQuotes(response);
		return quotes.isEmpty() ? new StockQuote2() : quotes.get(0);
	}

	/** The detail of the first stock of a quote reply; a detail without symbol code when there is none. */
	public static StockInfo parseStockInfo(String response) {
		return parseStockInfo(response, null);
	}

	/** The stock of that code in a stock's-detail (Image6) reply; with a null code, the first stock of a quote reply. */
	public static StockInfo parseStockInfo(String response, String symbolCode) {
		StockInfo info = new StockInfo();
		info.setSymbolCode("");
		for (Map<Integer, String> row : rows(response)) {
			String code = row.get(33);
			if (code == null || (symbolCode != null && !symbolCode.equals(code))) continue;
			info.setSymbolCode(code);
			info.setExchangeCode(code);
			info.setStockName(row.get(38));
			info.setCompanyName(row.get(39));
			info.setInstrument(row.get(137));
			info.setSectorName(row.get(139));
			info.setCurrency(row.get(135));
			info.setForeignLimit(row.get(153));
			info.setForeignOwnershipLimit(row.get(191));
			info.setLotSize((int) toLong(row, 134));
			info.setPayableWithCpf("Y".equals(row.get(138)));
			info.setReferencePrice(toFloat(row, 50));
			info.setPrevClose(toFloat(row, 50));
			info.setOpenPrice(toFloat(row, 55));
			info.setLastPrice(toFloat(row, 98));
			info.setHighPrice(toFloat(row, 56));
			info.setLowPrice(toFloat(row, 57));
			info.setVolume(toLong(row, 101));
			info.setTurnover(toLong(row, 102));
			info.setLastTick(toLong(row, 132));
			info.setTradeCount(toLong(row, 132));
			info.setLastTradeId((int) toLong(row, 132) - 1);
			info.setTotalTrans(toLong(row, 132));
			info.setTotalBuyTrans(toLong(row, 154));
			info.setTotalSellTrans(toLong(row, 155));
			info.setBuyVolume(0, toLong(row, 143));
			info.setSellVolume(0, toLong(row, 144));
			info.setCeiling(toFloat(row, 141));
			info.setFloor(toFloat(row, 142));
			info.setParValue(toFloat(row, 145));
			info.setEps(toFloat(row, 146));
			info.setPeRatio(toFloat(row, 147));
			info.setNta(toFloat(row, 148));
			info.setShareIssued(toLong(row, 149));
			info.setMarketCap(toLong(row, 150));
			info.setStatus(row.get(152));
			if (symbolCode != null) {
				info.set52WeekHigh(row.get(56));
				info.set52WeekLow(row.get(57));
				info.setDynamicHigh(row.get(101));
				info.setDynamicLow(row.get(102));
			}
			info.setTotalShortSellVolume(toLong(row, 156));
			info.setCorporateAction("Y".equals(row.get(157)));
			info.setIdssVolume(toLong(row, 231));
			info.setIdssValue(toLong(row, 232));
			info.setDepthLevels(depth(row, 10));
			break;
		}
		return info;
	}

	private static List<DepthLevel> depth(Map<Integer, String> row, int levels) {
		List<DepthLevel> list = new ArrayList<DepthLevel>();
		for (int n = 1; n <= levels && (row.containsKey(300 + n) || row.containsKey(320 + n)); n++) {
			DepthLevel level = new DepthLevel();
			level.setBidPrice(toFloat(row, 300 + n));
			level.setBidSize(toLong(row, 310 + n));
			level.setAskPrice(toFloat(row, 320 + n));
			level.setAskSize(toLong(row, 330 + n));
			list.add(level);
		}
		return list;
	}

	/** The depth levels, best first, of an Image?[BIDASK] reply. */
	public static List<DepthLevel> parseImageDepth(String response) {
		List<Map<Integer, String>> rows = rows(response);
		return rows.isEmpty() ? new ArrayList<DepthLevel>() : depth(rows.get(0), 10);
	}

	/** The first levels levels of the depth carried in a quote reply (quote type 2). */
	public static List<DepthLevel> parseDepthFromQuote(String response, int levels) {
		List<Map<Integer, String>> rows = rows(response);
		return rows.isEmpty() ? new ArrayList<DepthLevel>() : depth(rows.get(0), levels);
	}

	/** The sectors of an exchange; the first is "all stocks" (code 10). */
	public static List<Sector> parseSectors(String response) {
		List<Sector> sectors = new ArrayList<Sector>();
		for (Map<Integer, String> row : rows(response)) {
			if (!row.containsKey(80)) continue;
			Sector sector = new Sector();
			sector.setCode(row.get(80));
			sector.setName(row.get(81));
			sector.setStockCount((int) toLong(row, 82));
			addSector(sectors, sector, row.get(83));
		}
		return sectors;
	}

	/** Adds the sector to the list; a sub-sector (of the sector of code parentCode) to its sector's sub-sectors. */
	private static void addSector(List<Sector> sectors, Sector sector, String parentCode) {
		for (Sector parent : sectors) {
			if (parent.getCode().equals(parentCode)) sector.setParent(parent);
		}
		if (sector.getParent() == null) sectors.add(sector);
		else sector.getParent().getSubSectors().add(sector);
	}

	/** The index row and the exchange summary of a market summary reply. */
	public static MarketData parseMarketData(String response) {
		MarketData data = new MarketData();
		for (Map<Integer, String> row : rows(response)) {
			if (row.containsKey(33)) {
				data.setSymbolCode(row.get(33));
				data.setStockName(row.get(38));
				data.setLastDone(toFloat(row, 98));
				data.setPriceChange(toFloat(row, 51));
				data.setPercentChange(toFloat(row, 40));
			} else if (row.containsKey(70)) {
				data.setUpCount((int) toLong(row, 70));
				data.setDownCount((int) toLong(row, 71));
				data.setUnchangedCount((int) toLong(row, 72));
				data.setUntradedCount((int) toLong(row, 73));
				data.setTrades(toLong(row, 75));
				data.setVolume(toLong(row, 76));
				data.setValue(toLong(row, 77));
				data.setUpdateSequence(toLong(row, 78));
			}
		}
		return data;
	}

	/** Strips the frame of a reply that QcHttpConnectUtil hands on whole. */
	private static String body(String response) {
		if (response == null) return null;
		int start = response.indexOf("[]");
		int end = response.indexOf("[END]");
		return response.substring(start < 0 ? 0 : start + 2, end < 0 ? response.length() : end);
	}

	/** The trades of a TRANSACT reply, oldest first. */
	public static List<TimeSale> parseTimeSales(String response) {
		List<TimeSale> sales = new ArrayList<TimeSale>();
		for (Map<Integer, String> row : rows(body(response))) {
			if (!row.containsKey(90)) continue;
			TimeSale sale = new TimeSale();
			sale.setId((int) toLong(row, 90));
			sale.setTime(row.get(91));
			sale.setPrice(toFloat(row, 92));
			sale.setVolume(toLong(row, 93));
			sale.setType(row.get(94));
			sales.add(sale);
		}
		return sales;
	}

	/** The volume done at each price of a BusinessDone reply, highest price first. */
	public static List<BusinessDeal> parseBusinessDone(String response) {
		List<BusinessDeal> deals = new ArrayList<BusinessDeal>();
		for (Map<Integer, String> row : rows(body(response))) {
			if (!row.containsKey(92)) continue;
			BusinessDeal deal = new BusinessDeal();
			deal.setPrice(toFloat(row, 92));
			deal.setBuyVolume(toLong(row, 96));
			deal.setSellVolume(toLong(row, 97));
			deal.setTotalValue(toLong(row, 102));
			deals.add(deal);
		}
		return deals;
	}

	/** The news items of a News or V2NEWS reply (none for a null reply). */
	public static ArrayList<NewsItem> parseNews(String response) {
		ArrayList<NewsItem> items = new ArrayList<NewsItem>();
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		for (Map<Integer, String> row : rows(response)) {
			if (!row.containsKey(1)) continue;
			NewsItem item = new NewsItem();
			item.setNewsId(row.get(1));
			item.setNewsSource(row.get(2));
			item.setCategoryCode(row.get(3));
			try {
				item.setDate(row.get(4) == null ? null : format.parse(row.get(4)));
			} catch (ParseException e) {
				AppLogger.log("[QuoteParser][parseNews] date: " + row.get(4));
			}
			item.setSymbolCode(row.get(5));
			item.setSymbolName(row.get(6) == null || row.get(6).length() == 0 ? null : row.get(6));
			item.setHeadline(row.get(7));
			items.add(item);
		}
		return items;
	}

	/** The news categories of a NEWSCATEGORY reply. */
	public static List<NewsCategory> parseCategories(String response) {
		List<NewsCategory> categories = new ArrayList<NewsCategory>();
		for (Map<Integer, String> row : rows(response)) {
			if (!row.containsKey(3)) continue;
			NewsCategory category = new NewsCategory();
			category.setSource(row.get(2));
			category.setCategory(row.get(3));
			category.setName(row.get(8));
			categories.add(category);
		}
		return categories;
	}

}

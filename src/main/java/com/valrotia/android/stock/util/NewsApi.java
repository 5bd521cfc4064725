package com.valrotia.android.stock.util;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.model.NewsItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The news server's archive API, at "http://" + AppConfig.settings.getServerHost() + "/news/". Dates are "yyyy-MM-dd",
 * both ends included.
 * <ul>
 * <li>GET archive?market=&lt;exchange&gt;&amp;from=&amp;to=&amp;q=&lt;keyword in the headline&gt;: a market's news;</li>
 * <li>GET stock?symbol=&lt;code without exchange&gt;&amp;broker=&amp;from=&amp;to=: the news of one stock.</li>
 * </ul>
 * Both answer {"total":n,"items":[{"id","source","category","date":"yyyy-MM-dd HH:mm:ss","symbol","symbolName",
 * "headline"}, ...]}, newest first.
 */
public class NewsApi {

	private static final String DAY = "yyyy-MM-dd";

	private static String format(Calendar day) {
		return new SimpleDateFormat(DAY, Locale.US).format(day.getTime());
	}

	/** The latest trading day (today, or the Friday before a weekend): the day the archive opens on. */
	public static String getArchiveFrom() {
		return format(tradingDay(Calendar.getInstance()));
	}

	/** The trading day before the one getArchiveFrom gives. */
	public static String getArchiveYesterday() {
		Calendar day = tradingDay(Calendar.getInstance());
		day.add(Calendar.DATE, -1);
		return format(tradingDay(day));
	}

	private static Calendar tradingDay(Calendar day) {
		while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			day.add(Calendar.DATE, -1);
		}
		return day;
	}

	/** Today: the end of a stock's news window. */
	public static String getEndDate() {
		return format(Calendar.getInstance());
	}

	/** 30 days before today: the start of a stock's news window. */
	public static String getStartDate() {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -30);
		return format(day);
	}

	/** A market's news of the days from..to, with the keyword in the headline when it is not empty; null on failure. */
	public static String fetchArchive(String keyword, String market, String from, String to) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("market", market);
		params.put("from", from);
		params.put("to", to);
		params.put("q", keyword);
		return request("archive", params);
	}

	/** The news of one stock (its code without exchange) between startDate and endDate; null on failure. */
	public static String fetchNews(String symbol, String brokerCode, String endDate, String startDate) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("symbol", symbol);
		params.put("broker", brokerCode);
		params.put("from", startDate);
		params.put("to", endDate);
		return request("stock", params);
	}

	private static String request(String call, Map<String, String> params) {
		try {
			return new HttpHelper().doGet("http://" + AppConfig.settings.getServerHost() + "/news/" + call, params, "UTF-8");
		} catch (IOException e) {
			AppLogger.log("[NewsApi][" + call + "] " + e.getMessage());
			return null;
		}
	}

	/** The items of an archive or stock news reply; none when the reply is not one. */
	public static List<NewsItem> parseNews(String response) {
		List<NewsItem> items = new ArrayList<NewsItem>();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		try {
			JSONArray array = new JSONObject(response).getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				NewsItem item = new NewsItem();
				item.setNewsId(o.getString("id"));
				item.setNewsSource(o.optString("source"));
				item.setCategoryCode(o.optString("category"));
				item.setHeadline(o.optString("headline"));
				item.setSymbolCode(o.optString("symbol"));
				item.setSymbolName(o.optString("symbolName").length() == 0 ? null : o.optString("symbolName"));
				item.setDate(format.parse(o.getString("date")));
				items.add(item);
			}
		} catch (JSONException | ParseException e) {
			AppLogger.log("[NewsApi][parseNews] " + e.getMessage());
		}
		return items;
	}
}

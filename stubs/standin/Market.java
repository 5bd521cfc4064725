/*
 * Stand-in server: the market data of the broker's quote server (exchanges, sectors, stocks, indices, news), loaded from
 * the files under stubs/standin/data. Trades, depth and history are worked out from each stock's day figures. Not part
 * of the app.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Market {

	public static class Stock {
		public String code, exchange, name, company, sector, board, instrument, currency, marginable, cpf;
		public int lot, trades, foreignLimit;
		public double ref, open, high, low, last, par, eps, nta, high52, low52;
		public long volume, shares;
		public boolean index;
	}

	public static class Trade {
		public int id;
		public String time, side;
		public double price;
		public long quantity;
	}

	public static class News {
		public String id, source, category, symbol, headline, body;
		/** The sources that publish the item: its own (source) first, then the feeds that carry it too. */
		public List<String> sources;
		public Date date;
	}

	/** code|tradeName|group|description|alias|currency|type|rank rows of exchanges.txt. */
	public static final List<String[]> EXCHANGES = new ArrayList<>();
	/** exchange|code|name[|parent|stocks] rows of sectors.txt (a sub-sector names its sector and lists its stocks). */
	public static final List<String[]> SECTORS = new ArrayList<>();
	/** source|category|name rows of categories.txt. */
	public static final List<String[]> CATEGORIES = new ArrayList<>();
	public static final Map<String, Stock> STOCKS = new LinkedHashMap<>();
	public static final Map<String, Stock> INDICES = new LinkedHashMap<>();
	public static final List<News> NEWS = new ArrayList<>();

	static {
		try {
			EXCHANGES.addAll(rows("exchanges.txt"));
			SECTORS.addAll(rows("sectors.txt"));
			CATEGORIES.addAll(rows("categories.txt"));
			for (String[] r : rows("stocks.txt")) {
				Stock s = new Stock();
				s.code = r[0]; s.exchange = r[0].substring(r[0].lastIndexOf('.') + 1);
				s.name = r[1]; s.company = r[2]; s.sector = r[3]; s.board = r[4]; s.instrument = r[5]; s.currency = r[6];
				s.lot = Integer.parseInt(r[7]); s.ref = d(r[8]); s.open = d(r[9]); s.high = d(r[10]); s.low = d(r[11]);
				s.last = d(r[12]); s.volume = Long.parseLong(r[13]); s.trades = Integer.parseInt(r[14]);
				s.marginable = r[15]; s.cpf = r[16]; s.par = d(r[17]); s.eps = d(r[18]); s.nta = d(r[19]);
				s.shares = Long.parseLong(r[20]); s.high52 = d(r[21]); s.low52 = d(r[22]); s.foreignLimit = Integer.parseInt(r[23]);
				STOCKS.put(s.code, s);
			}
			for (String[] r : rows("indices.txt")) {
				Stock s = new Stock();
				s.code = r[0]; s.exchange = r[1]; s.name = r[2]; s.company = r[2]; s.sector = ""; s.board = "";
				s.instrument = "IDX"; s.currency = ""; s.marginable = "N"; s.cpf = "N"; s.lot = 1; s.index = true;
				s.ref = d(r[3]); s.open = d(r[4]); s.high = d(r[5]); s.low = d(r[6]); s.last = d(r[7]);
				s.volume = Long.parseLong(r[8]); s.trades = Integer.parseInt(r[9]);
				INDICES.put(s.code, s);
			}
			for (String[] r : rows("news.txt")) {
				News n = new News();
				n.id = r[0]; n.sources = Arrays.asList(r[1].split(",")); n.source = n.sources.get(0);
				n.category = r[2]; n.symbol = r[5]; n.headline = r[6]; n.body = r[7];
				Calendar c = Calendar.getInstance();
				c.add(Calendar.DATE, -Integer.parseInt(r[3]));
				String[] t = r[4].split(":");
				c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t[0]));
				c.set(Calendar.MINUTE, Integer.parseInt(t[1]));
				c.set(Calendar.SECOND, Integer.parseInt(t[2]));
				c.set(Calendar.MILLISECOND, 0);
				n.date = c.getTime();
				NEWS.add(n);
			}
			Collections.sort(NEWS, (a, b) -> b.date.compareTo(a.date));
		} catch (IOException e) {
			throw new IllegalStateException("stand-in market data not readable under " + StandInServer.DATA_DIR, e);
		}
	}

	private static List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(StandInServer.DATA_DIR, file), StandardCharsets.UTF_8)) {
			if (line.trim().length() > 0 && !line.startsWith("#")) rows.add(line.split("\\|", -1));
		}
		return rows;
	}

	private static double d(String s) {
		return Double.parseDouble(s);
	}

	/** The last done price of a listed stock or index, or null for an unknown symbol. */
	public static Double lastPrice(String symbol) {
		Stock s = find(symbol);
		return s == null ? null : s.last;
	}

	/** The stock or index of that code; a trailing "D" on the exchange (delayed feed) names the same exchange. */
	public static Stock find(String symbol) {
		if (symbol == null) return null;
		Stock s = STOCKS.containsKey(symbol) ? STOCKS.get(symbol) : INDICES.get(symbol);
		if (s == null && symbol.endsWith("D")) return find(symbol.substring(0, symbol.length() - 1));
		return s;
	}

	/** An exchange code as the app writes it ("MY" or a delayed "KLD") turned into the listing code ("KL"). */
	public static String exchange(String code) {
		if (code == null) return "";
		code = code.trim().toUpperCase(Locale.US);
		for (String[] e : EXCHANGES) {
			if (e[0].equals(code) || e[1].equals(code)) return e[0];
		}
		if (code.length() == 3 && code.endsWith("D")) return exchange(code.substring(0, 2));
		return code;
	}

	public static double tick(double price) {
		return price < 1 ? 0.005 : price < 10 ? 0.01 : price < 100 ? 0.02 : 0.1;
	}

	static double round(double price) {
		double t = tick(price);
		return Math.round(Math.round(price / t) * t * 1000) / 1000.0;
	}

	/** The day's trades, worked out from open, high, low, last, volume and trade count; the last one is at the last price. */
	public static List<Trade> trades(Stock s) {
		List<Trade> list = new ArrayList<>();
		long lots = Math.max(1, s.volume / s.lot);
		int n = (int) Math.max(1, Math.min(s.trades, lots));
		double band = s.high - s.low;
		for (int k = 1; k <= n; k++) {
			Trade t = new Trade();
			t.id = k;
			double p = s.open + (s.last - s.open) * k / n + band * 0.4 * Math.sin(k * 1.7 + s.code.hashCode() % 7);
			t.price = k == n ? s.last : round(Math.max(s.low, Math.min(s.high, p)));
			t.quantity = (lots / n + (k <= lots % n ? 1 : 0)) * s.lot;
			t.side = ((k + s.code.length()) % 3 == 0) ? "S" : "B";
			int minutes = 9 * 60 + (int) ((long) k * 7 * 60 / (n + 1));
			t.time = String.format(Locale.US, "%02d:%02d:%02d", minutes / 60, minutes % 60, (k * 13) % 60);
			list.add(t);
		}
		return list;
	}

	/** Depth level (1 = best): bid price, bid size, ask price, ask size, in ticks away from the last price. */
	public static double[] depth(Stock s, int level) {
		double t = tick(s.last);
		long seed = Math.abs((long) (s.code.hashCode() * 31 + level * 17));
		return new double[] { round(s.last - level * t), (seed % 50 + 1) * s.lot * level,
				round(s.last + level * t), (seed % 37 + 3) * s.lot * level };
	}

	/** Closing prices of the last days, oldest first, ending at the previous close and walking back from it. */
	public static double[] history(Stock s, int days) {
		double[] closes = new double[Math.max(2, days)];
		double p = s.ref;
		for (int i = closes.length - 1; i >= 0; i--) {
			closes[i] = p;
			p = p * (1 + 0.015 * Math.sin(i * 0.9 + s.code.hashCode() % 11));
		}
		return closes;
	}
}

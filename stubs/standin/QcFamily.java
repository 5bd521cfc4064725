/*
 * Stand-in server: the broker's quote server "QC" (access keys, login, keep-alive, quotes, search, sort and count,
 * sectors, depth, indices, market summary, news, time and sales, business done) and its chart image server. Replies
 * are framed as the app's QcHttpConnectUtil reads them; the bodies are the rows that the app's QuoteParser describes.
 * Not part of the app.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class QcFamily implements StandInServer.Family {

	/** How long an access key stays valid without being used (the app keeps it alive with Alive calls). */
	public static long keyTtlMillis = 120000;
	/** Seconds the app is told it may stay silent; it polls Alive at three quarters of it. */
	static final int ALIVE_TIMEOUT = 60;
	/** The reply to a call with an access key that was never issued, has expired, or has not logged in. */
	static final String KEY_ERROR = "ERROR_1109-Invalid or expired access key.";
	static final String COMMAND_ERROR = "ERROR_1100-Unknown request.";

	private final Map<String, Long> keys = new ConcurrentHashMap<>();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final SecureRandom random = new SecureRandom();

	@Override
	public boolean handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		String target = path + (query == null ? "" : "?" + query);
		if (target.startsWith("/chart/")) {
			chart(exchange, path.substring("/chart/".length()), params(query == null ? "" : query));
			return true;
		}
		if (target.startsWith("/GetKey")) {
			send(exchange, newKey());
			return true;
		}
		if (target.startsWith("/GetNewKey")) {
			send(exchange, frame("GetNewKey", "[Key]=" + newKey()));
			return true;
		}
		if (!target.startsWith("/[") || target.indexOf(']') < 0) return false;

		String key = target.substring(2, target.indexOf(']'));
		String rest = target.substring(target.indexOf(']') + 1);
		String command = rest.contains("?") ? rest.substring(0, rest.indexOf('?')) : rest;
		String args = rest.contains("?") ? rest.substring(rest.indexOf('?') + 1) : "";
		if (command.endsWith("|||")) command = command.substring(0, command.length() - 3);
		args = args.replace("|||", "").replace("&[COMPRESS]=0", "").replace("&[COMPRESS]=1", "").replace("[COMPRESS]=0", "");
		if (args.endsWith("&")) args = args.substring(0, args.length() - 1);

		long now = System.currentTimeMillis();
		Long used = keys.get(key);
		if (used == null || now - used > keyTtlMillis) {
			keys.remove(key);
			sessions.remove(key);
			send(exchange, KEY_ERROR);
			return true;
		}
		keys.put(key, now);
		if (command.equals("Login2")) {
			sessions.add(key);
			send(exchange, frame("Login2", login(key)));
			return true;
		}
		if (!sessions.contains(key)) {
			send(exchange, KEY_ERROR);
			return true;
		}
		Map<String, String> p = params(args);
		String body;
		switch (command) {
			case "Alive": body = "[Alive]=" + ALIVE_TIMEOUT; break;
			case "Image": body = image(p); break;
			case "Image6": body = detail(p); break;
			case "Indices": body = indices(p); break;
			case "News": body = news(args); break;
			case "NEWSCATEGORY": body = categories(p.get("SOURCE")); break;
			case "V2NEWS": body = v2news(p); break;
			case "FSEARCH": body = stockMap(p.get("F")); break;
			case "BusinessDone": body = businessDone(args.split(",")[2]); break;
			case "TRANSACT": body = timeSales(p.get("T").split(",")); break;
			default:
				send(exchange, COMMAND_ERROR);
				return true;
		}
		send(exchange, frame(command, body));
		return true;
	}

	private String newKey() {
		String key = Long.toHexString(random.nextLong() & Long.MAX_VALUE).toUpperCase(Locale.US);
		keys.put(key, System.currentTimeMillis());
		return key;
	}

	private static String frame(String command, String body) {
		return command + "[]\r\n" + body + "\r\n[END]";
	}

	private static void send(HttpExchange exchange, String text) throws IOException {
		StandInServer.reply(exchange, 200, "text/plain; charset=ISO-8859-1", text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** "[A]=1&[B]=x,y" (or a bare leading value such as "KL&[FIELD]=..") as a map; the bare value is under "". */
	static Map<String, String> params(String args) {
		Map<String, String> map = new LinkedHashMap<>();
		for (String part : args.split("&")) {
			int eq = part.indexOf('=');
			if (part.startsWith("[") && part.indexOf(']') > 0 && eq == part.indexOf(']') + 1) {
				map.put(part.substring(1, part.indexOf(']')), part.substring(eq + 1));
			} else if (eq > 0) {
				map.put(part.substring(0, eq), part.substring(eq + 1));
			} else if (!map.containsKey("")) {
				map.put("", part);
			}
		}
		return map;
	}

	private String login(String key) {
		StringBuilder body = new StringBuilder("[UserParams]=Q" + key + "\r\n[AliveTimeOut]=" + ALIVE_TIMEOUT);
		for (String[] e : Market.EXCHANGES) {
			body.append("\r\n[Exchange]=").append(e[0]).append('|').append(e[1]).append('|').append(e[2]).append('|').append(e[3])
					.append("|10:ALL STOCKS");
			for (String[] r : Market.SECTORS) {
				if (r[0].equals(e[0])) body.append(',').append(r[1]).append(':').append(r[2]).append(r.length > 3 ? ":" + r[3] : "");
			}
			Set<String> boards = new java.util.LinkedHashSet<>();
			for (Market.Stock s : Market.STOCKS.values()) if (s.exchange.equals(e[0])) boards.add(s.board);
			body.append("|ALL:ALL MARKETS");
			for (String board : boards) body.append(',').append(board).append(':').append(board);
			// The exchange's main index, when it has one: its first in indices.txt.
			Market.INDICES.values().stream().filter(i -> i.exchange.equals(e[0])).findFirst()
					.ifPresent(i -> body.append('|').append(i.code));
		}
		return body.toString();
	}

	// ---- quotes --------------------------------------------------------------------------------------------------

	private static int[] fields(Map<String, String> p, String fallback) {
		String list = p.containsKey("FIELD") ? p.get("FIELD") : fallback;
		if (p.containsKey("FIELD17")) list = list + "," + p.get("FIELD17");
		return Arrays.stream(list.split(",")).filter(s -> s.trim().matches("\\d+")).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
	}

	private static String num(double v) {
		if (v == Math.rint(v) && Math.abs(v) < 1e15) return Long.toString((long) v);
		return String.format(Locale.US, "%.3f", v).replaceAll("0+$", "");
	}

	static String value(Market.Stock s, int id) {
		double change = s.last - s.ref;
		switch (id) {
			case 33: return s.code;
			case 38: return s.name;
			case 39: return s.company;
			case 40: return String.format(Locale.US, "%.2f", s.ref == 0 ? 0 : change * 100 / s.ref);
			case 50: return num(s.ref);
			case 51: return num(Math.round(change * 1000) / 1000.0);
			case 55: return num(s.open);
			case 56: return num(s.high);
			case 57: return num(s.low);
			case 98: return num(s.last);
			case 101: return Long.toString(s.volume);
			case 102: return num(Math.round(traded(s, null)));
			case 132: return Integer.toString(s.index ? s.trades : Market.trades(s).size());
			case 134: return Integer.toString(s.lot);
			case 135: return s.currency;
			case 136: return s.marginable;
			case 137: return s.instrument;
			case 138: return s.cpf;
			case 139: return sectorName(s.exchange, s.sector);
			case 141: return num(Market.round(s.ref * 1.3));
			case 142: return num(Market.round(s.ref * 0.7));
			case 143: return num(traded(s, "B"));
			case 144: return num(traded(s, "S"));
			case 145: return num(s.par);
			case 146: return num(s.eps);
			case 147: return s.eps == 0 ? "" : String.format(Locale.US, "%.2f", s.last / s.eps);
			case 148: return num(s.nta);
			case 149: return Long.toString(s.shares);
			case 150: return num(Math.round(s.shares * s.last));
			case 152: return s.volume == 0 ? "Untraded" : "Traded";
			case 153:
			case 191: return Integer.toString(s.foreignLimit);
			case 154: return Long.toString(count(s, "B"));
			case 155: return Long.toString(count(s, "S"));
			case 156: return num(shortSold(s, false, 5));
			case 157: return Market.NEWS.stream().anyMatch(n -> "DIV".equals(n.category) && s.code.equals(n.symbol)) ? "Y" : "N";
			case 231: return num(shortSold(s, false, 10));
			case 232: return num(Math.round(shortSold(s, true, 10)));
			default:
				if (id > 300 && id <= 340 && !s.index) {
					double[] level = Market.depth(s, (id - 1) % 10 + 1);
					return num(level[(id - 301) / 10]);
				}
				return null;
		}
	}

	/** Value traded (side null) or volume traded on one side ("B" or "S"). */
	private static double traded(Market.Stock s, String side) {
		if (s.index) return side == null ? s.volume * s.last : 0;
		double sum = 0;
		for (Market.Trade t : Market.trades(s)) {
			if (side == null) sum += t.price * t.quantity;
			else if (side.equals(t.side)) sum += t.quantity;
		}
		return sum;
	}

	private static long count(Market.Stock s, String side) {
		return s.index ? 0 : Market.trades(s).stream().filter(t -> t.side.equals(side)).count();
	}

	/** Short selling, as volume or as value: the sells of every fifth trade, those of every tenth intraday (IDSS). */
	private static double shortSold(Market.Stock s, boolean value, int every) {
		double sum = 0;
		for (Market.Trade t : s.index ? new ArrayList<Market.Trade>() : Market.trades(s)) {
			if (t.side.equals("S") && t.id % every == 0) sum += value ? t.price * t.quantity : t.quantity;
		}
		return sum;
	}

	private static String sectorName(String exchange, String code) {
		for (String[] r : Market.SECTORS) {
			if (r[0].equals(exchange) && r[1].equals(code)) return r[2];
		}
		return "";
	}

	/** Image6, a stock's detail: 56 and 57 the 52-week high and low, 101 and 102 the dynamic price limits (the last done
	 * +/-10%), other ids as in Image. */
	private static String detail(Map<String, String> p) {
		Market.Stock s = Market.find(p.getOrDefault("LSQUOTE", ""));
		if (s == null) return "";
		StringBuilder row = new StringBuilder();
		for (int id : fields(p, "33")) {
			String v = id == 56 ? num(s.high52) : id == 57 ? num(s.low52) : id == 101 ? num(Market.round(s.last * 1.1))
					: id == 102 ? num(Market.round(s.last * 0.9)) : value(s, id);
			if (v != null) row.append(row.length() > 0 ? "|" : "").append(id).append('=').append(v);
		}
		return row.toString();
	}

	static String row(Market.Stock s, int[] fields) {
		StringBuilder row = new StringBuilder();
		for (int id : fields) {
			String v = value(s, id);
			if (v == null) continue;
			if (row.length() > 0) row.append('|');
			row.append(id).append('=').append(v);
		}
		return row.toString();
	}

	private static String rows(List<Market.Stock> stocks, int[] fields) {
		StringBuilder body = new StringBuilder();
		for (Market.Stock s : stocks) {
			if (body.length() > 0) body.append("\r\n");
			body.append(row(s, fields));
		}
		return body.toString();
	}

	private String image(Map<String, String> p) {
		if (p.containsKey("LSQUOTE")) {
			List<Market.Stock> list = new ArrayList<>();
			for (String code : p.get("LSQUOTE").split(",")) {
				Market.Stock s = Market.find(code.trim());
				if (s != null) list.add(s);
			}
			return rows(list, fields(p, "33,38,98"));
		}
		if (p.containsKey("BIDASK")) {
			Market.Stock s = Market.find(p.get("BIDASK"));
			if (s == null || s.index) return "";
			int levels = Math.max(1, Math.min(10, Integer.parseInt(p.getOrDefault("LEVEL", "5").trim())));
			StringBuilder ids = new StringBuilder("33,98");
			for (int base = 300; base <= 330; base += 10) {
				for (int l = 1; l <= levels; l++) ids.append(',').append(base + l);
			}
			return row(s, fields(Map.of("FIELD", ids.toString()), ""));
		}
		if (p.containsKey("COUNT")) {
			String[] a = p.get("COUNT").split(",");
			return "[COUNT]=" + listed(Market.exchange(a.length > 1 ? a[1] : ""), a[0], null).size();
		}
		if (p.containsKey("SECTOR")) return sectors(Market.exchange(p.get("SECTOR")));
		if (p.containsKey("MSEARCH")) {
			return rows(search(p.get("MSEARCH"), p.getOrDefault("EXCHANGE", ""), "10", p.get("MARKET"), 30), fields(p, "33,38"));
		}
		if (p.containsKey("SEARCH")) {
			String[] a = p.get("SEARCH").split(",", 8);
			return rows(search(a[6], a.length > 7 ? a[7] : "", a[3], null, Integer.parseInt(a[4].trim())), fields(p, "33,38"));
		}
		if (p.containsKey("SORT")) return sort(p);
		return "";
	}

	/** Stocks of an exchange, in one sector ("10" or "10000" = all) and on one board (market) when it names one. */
	private static List<Market.Stock> listed(String exchange, String sector, String market) {
		boolean boardKnown = false;
		for (Market.Stock s : Market.STOCKS.values()) {
			if (s.exchange.equals(exchange) && s.board.equalsIgnoreCase(market)) boardKnown = true;
		}
		List<Market.Stock> list = new ArrayList<>();
		for (Market.Stock s : Market.STOCKS.values()) {
			if (!s.exchange.equals(exchange)) continue;
			if (sector != null && !sector.equals("10") && !sector.equals("10000") && !sector.equals(s.sector) && !inSubSector(s, sector)) continue;
			if (boardKnown && !s.board.equalsIgnoreCase(market)) continue;
			list.add(s);
		}
		return list;
	}

	/** Whether sectors.txt lists the stock in the sub-sector of that code. */
	private static boolean inSubSector(Market.Stock s, String code) {
		for (String[] r : Market.SECTORS) {
			if (r[0].equals(s.exchange) && r[1].equals(code) && r.length > 4 && Arrays.asList(r[4].split(",")).contains(s.code)) return true;
		}
		return false;
	}

	private static List<Market.Stock> search(String text, String exchanges, String sector, String market, int max) {
		String t = text.trim().toUpperCase(Locale.US);
		List<Market.Stock> found = new ArrayList<>();
		for (String ex : exchanges.split(",")) {
			for (Market.Stock s : listed(Market.exchange(ex), sector, market)) {
				String base = s.code.substring(0, s.code.lastIndexOf('.'));
				if (found.size() < max && (base.startsWith(t) || s.name.contains(t) || s.company.toUpperCase(Locale.US).contains(t))) found.add(s);
			}
		}
		return found;
	}

	private static String sectors(String exchange) {
		StringBuilder body = new StringBuilder("80=10|81=ALL STOCKS|82=" + listed(exchange, "10", null).size());
		for (String[] r : Market.SECTORS) {
			if (r[0].equals(exchange)) {
				body.append("\r\n80=").append(r[1]).append("|81=").append(r[2]).append("|82=").append(listed(exchange, r[1], null).size())
						.append(r.length > 3 ? "|83=" + r[3] : "");
			}
		}
		return body.toString();
	}

	/** [SORT]=page,sortField,descending,sector,board,reserved,exchange,count[,symbol], with [MARKET] and [SUMMARY]. */
	private String sort(Map<String, String> p) {
		String[] a = p.get("SORT").split(",");
		int page = Integer.parseInt(a[0].trim());
		final int field = Integer.parseInt(a[1].trim());
		boolean descending = a[2].trim().equals("1");
		String exchange = Market.exchange(a[6]);
		int count = Integer.parseInt(a[7].trim());
		List<Market.Stock> list;
		if (a.length > 8 && Market.find(a[8].trim()) != null) {
			list = new ArrayList<>(List.of(Market.find(a[8].trim())));
		} else {
			list = listed(exchange, a[3].trim(), p.get("MARKET"));
		}
		Comparator<Market.Stock> order = (x, y) -> {
			String vx = value(x, field), vy = value(y, field);
			if (vx == null || vy == null || !vx.matches("-?[0-9.]+") || !vy.matches("-?[0-9.]+")) {
				return String.valueOf(vx == null ? x.code : vx).compareTo(String.valueOf(vy == null ? y.code : vy));
			}
			return Double.compare(Double.parseDouble(vx), Double.parseDouble(vy));
		};
		list.sort(descending ? order.reversed() : order);
		int from = Math.min(list.size(), page * count);
		String body = rows(list.subList(from, Math.min(list.size(), from + count)), fields(p, "33,38,98"));
		if (p.containsKey("SUMMARY")) body = body + "\r\n" + summary(Market.exchange(p.get("SUMMARY")));
		return body;
	}

	/** Exchange totals: 70 up, 71 down, 72 unchanged, 73 untraded, 74 listed, 75 trades, 76 volume, 77 value, 78 sequence. */
	private static String summary(String exchange) {
		int up = 0, down = 0, same = 0, untraded = 0, trades = 0;
		long volume = 0;
		double value = 0;
		List<Market.Stock> list = listed(exchange, "10", null);
		for (Market.Stock s : list) {
			if (s.volume == 0) untraded++;
			else if (s.last > s.ref) up++;
			else if (s.last < s.ref) down++;
			else same++;
			trades += Market.trades(s).size();
			volume += s.volume;
			value += traded(s, null);
		}
		return "70=" + up + "|71=" + down + "|72=" + same + "|73=" + untraded + "|74=" + list.size() + "|75=" + trades
				+ "|76=" + volume + "|77=" + Math.round(value) + "|78=" + System.currentTimeMillis();
	}

	private static String indices(Map<String, String> p) {
		String exchange = Market.exchange(p.containsKey("FAST") ? p.get("FAST") : p.getOrDefault("", ""));
		List<Market.Stock> list = new ArrayList<>();
		for (Market.Stock s : Market.INDICES.values()) {
			if (s.exchange.equals(exchange)) list.add(s);
		}
		return rows(list, fields(p, "33,38,98"));
	}

	/** getstkmap(exchange,symbol): the listed code of a stock given by its number or name on that exchange. */
	private static String stockMap(String f) {
		if (f == null || !f.startsWith("getstkmap(") || !f.endsWith(")")) return "";
		String[] a = f.substring(10, f.length() - 1).split(",");
		if (a.length < 2) return "";
		for (int i = 0; i < 2; i++) {
			String exchange = Market.exchange(a[i]), name = a[1 - i].trim().toUpperCase(Locale.US);
			for (Market.Stock s : Market.STOCKS.values()) {
				if (s.exchange.equals(exchange) && (s.code.startsWith(name + ".") || s.name.equals(name))) {
					return row(s, new int[] { 33, 38 });
				}
			}
		}
		return "";
	}

	/** Time and sales, oldest first: 90 trade id, 91 time, 92 price, 93 quantity, 94 side. [T]=sym,0,0,0,from,to */
	private static String timeSales(String[] a) {
		Market.Stock s = Market.find(a[0]);
		if (s == null || s.index) return "";
		int from = Integer.parseInt(a[4].trim()), to = Integer.parseInt(a[5].trim());
		StringBuilder body = new StringBuilder();
		for (Market.Trade t : Market.trades(s)) {
			if (t.id - 1 < from || t.id - 1 > to) continue;
			if (body.length() > 0) body.append("\r\n");
			body.append("90=").append(t.id - 1).append("|91=").append(t.time).append("|92=").append(num(t.price))
					.append("|93=").append(t.quantity).append("|94=").append(t.side);
		}
		return body.toString();
	}

	/** Business done by price, highest first: 92 price, 101 volume, 96 bought, 97 sold, 102 value. */
	private static String businessDone(String symbol) {
		Market.Stock s = Market.find(symbol);
		if (s == null || s.index) return "";
		TreeMap<Double, long[]> byPrice = new TreeMap<>(Comparator.reverseOrder());
		for (Market.Trade t : Market.trades(s)) {
			long[] v = byPrice.computeIfAbsent(t.price, k -> new long[2]);
			v[t.side.equals("B") ? 0 : 1] += t.quantity;
		}
		StringBuilder body = new StringBuilder();
		for (Map.Entry<Double, long[]> e : byPrice.entrySet()) {
			long total = e.getValue()[0] + e.getValue()[1];
			if (body.length() > 0) body.append("\r\n");
			body.append("92=").append(num(e.getKey())).append("|101=").append(total).append("|96=").append(e.getValue()[0])
					.append("|97=").append(e.getValue()[1]).append("|102=").append(num(Math.round(total * e.getKey())));
		}
		return body.toString();
	}

	// ---- news ----------------------------------------------------------------------------------------------------

	static String newsRow(Market.News n) {
		Market.Stock s = Market.find(n.symbol);
		return "1=" + n.id + "|2=" + n.source + "|3=" + n.category + "|4="
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(n.date) + "|5=" + n.symbol
				+ "|6=" + (s == null ? "" : s.name) + "|7=" + n.headline;
	}

	/** News?<country> gives the news of that market; News?,<symbol> the news of one stock. */
	private static String news(String args) {
		StringBuilder body = new StringBuilder();
		for (Market.News n : Market.NEWS) {
			boolean match;
			if (args.startsWith(",")) {
				String symbol = args.substring(1).trim();
				match = n.symbol.equals(symbol) || (n.symbol.length() > 0 && n.symbol.startsWith(symbol + "."));
			} else {
				Market.Stock s = Market.find(n.symbol);
				match = s == null || s.exchange.equals(Market.exchange(args));
			}
			if (!match) continue;
			if (body.length() > 0) body.append("\r\n");
			body.append(newsRow(n));
		}
		return body.toString();
	}

	/** Categories of one source (999 = every source): 2 source, 3 category, 8 name. */
	private static String categories(String source) {
		StringBuilder body = new StringBuilder();
		for (String[] c : Market.CATEGORIES) {
			if (source != null && !source.equals("999") && !source.equalsIgnoreCase(c[0])) continue;
			if (body.length() > 0) body.append("\r\n");
			body.append("2=").append(c[0]).append("|3=").append(c[1]).append("|8=").append(c[2]);
		}
		return body.toString();
	}

	/** A first row "9=<total matches>", then one page ([FROM] offset, [SIZE] rows, all when empty) of matching news. */
	private static String v2news(Map<String, String> p) {
		String keyword = p.getOrDefault("KWORD", "").trim().toUpperCase(Locale.US);
		String target = p.getOrDefault("TARGET", "3");
		String from = p.getOrDefault("FRDT", ""), to = p.getOrDefault("TODT", "");
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		List<Market.News> found = new ArrayList<>();
		for (Market.News n : Market.NEWS) {
			String date = day.format(n.date);
			if (!p.getOrDefault("SOURCE", "").isEmpty() && !n.sources.contains(p.get("SOURCE").toUpperCase(Locale.US))) continue;
			if (!p.getOrDefault("CAT", "").isEmpty() && !p.get("CAT").equalsIgnoreCase(n.category)) continue;
			if (!p.getOrDefault("GUID", "").isEmpty() && !p.get("GUID").equals(n.id)) continue;
			if (!from.isEmpty() && date.compareTo(from) < 0) continue;
			if (!to.isEmpty() && date.compareTo(to) > 0) continue;
			if (!keyword.isEmpty()) {
				boolean inHeadline = n.headline.toUpperCase(Locale.US).contains(keyword);
				boolean inArticle = n.body.toUpperCase(Locale.US).contains(keyword);
				boolean bySymbol = n.symbol.equalsIgnoreCase(keyword) || n.symbol.toUpperCase(Locale.US).startsWith(keyword + ".");
				boolean text = target.equals("1") ? inArticle : target.equals("2") ? inHeadline : inHeadline || inArticle;
				if (!text && !bySymbol) continue;
			}
			found.add(n);
		}
		int offset = Math.min(found.size(), Integer.parseInt(p.getOrDefault("FROM", "0").trim().isEmpty() ? "0" : p.get("FROM").trim()));
		String size = p.getOrDefault("SIZE", "").trim();
		int end = size.isEmpty() ? found.size() : Math.min(found.size(), offset + Integer.parseInt(size));
		StringBuilder body = new StringBuilder("9=" + found.size());
		for (Market.News n : found.subList(offset, end)) body.append("\r\n").append(newsRow(n));
		return body.toString();
	}

	// ---- charts --------------------------------------------------------------------------------------------------

	/**
	 * chart/line or chart/history?w=&h=&c=<symbol>[&d=<days>] answers "[CHART_URL]=<image url>[/CHART_URL]" (twelve
	 * characters each side, as QcHttpConnectUtil.getChartImage cuts them); chart/png draws that image.
	 */
	private static void chart(HttpExchange exchange, String kind, Map<String, String> p) throws IOException {
		Market.Stock s = Market.find(p.get("c"));
		if (kind.equals("png")) {
			if (s == null) {
				StandInServer.reply(exchange, 404, "text/plain", "unknown symbol".getBytes(StandardCharsets.UTF_8));
				return;
			}
			StandInServer.reply(exchange, 200, "image/png", png(s, p));
			return;
		}
		String url = "";
		if (s != null) {
			url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/chart/png?k=" + kind + "&w=" + p.getOrDefault("w", "320")
					+ "&h=" + p.getOrDefault("h", "160") + "&c=" + s.code + (p.containsKey("d") ? "&d=" + p.get("d") : "");
		}
		send(exchange, "[CHART_URL]=" + url + "[/CHART_URL]");
	}

	private static byte[] png(Market.Stock s, Map<String, String> p) throws IOException {
		int w = Integer.parseInt(p.getOrDefault("w", "320")), h = Integer.parseInt(p.getOrDefault("h", "160"));
		double[] prices;
		if ("history".equals(p.get("k"))) {
			prices = Market.history(s, Integer.parseInt(p.getOrDefault("d", "22")));
		} else if (s.index) {
			prices = new double[] { s.ref, s.open, s.high, s.low, s.last };
		} else {
			List<Market.Trade> trades = Market.trades(s);
			prices = new double[trades.size() + 1];
			prices[0] = s.open;
			for (int i = 0; i < trades.size(); i++) prices[i + 1] = trades.get(i).price;
		}
		double min = Arrays.stream(prices).min().getAsDouble(), max = Arrays.stream(prices).max().getAsDouble();
		if (max == min) max = min + 1;
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.setColor(s.last >= s.ref ? new Color(0, 140, 60) : new Color(200, 30, 30));
		g.setStroke(new BasicStroke(2f));
		for (int i = 1; i < prices.length; i++) {
			int x0 = (i - 1) * (w - 1) / (prices.length - 1), x1 = i * (w - 1) / (prices.length - 1);
			int y0 = (int) ((max - prices[i - 1]) / (max - min) * (h - 10)) + 5, y1 = (int) ((max - prices[i]) / (max - min) * (h - 10)) + 5;
			g.drawLine(x0, y0, x1, y1);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}

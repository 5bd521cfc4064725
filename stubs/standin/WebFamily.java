/*
 * Stand-in server: the broker's web side - the news API (/news/...), the news article pages (/ebcNews/...), push and
 * stock-alert registration (/push/...), the web pages, stock-alert page and research PDF (/web/...), and the exchange
 * subscription list (/subscription/...). Not part of the app.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WebFamily implements StandInServer.Family {

	private final KeyPair pushKeys;
	private final String keyId;
	/** Registered devices: "<broker>|<deviceId>" to the claims they registered with. */
	private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
	/** Price alerts per "<broker>|<senderCode>": "symbol|price" entries. */
	private final Map<String, List<String>> alerts = new ConcurrentHashMap<>();

	public WebFamily() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			pushKeys = generator.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		keyId = Integer.toHexString(pushKeys.getPublic().hashCode());
	}

	@Override
	public boolean handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		if (path.equals("/news/archive") || path.equals("/news/stock")) {
			json(exchange, 200, newsJson(path.endsWith("archive") ? q.get("market") : null, q.get("symbol"), q.get("from"), q.get("to"), q.get("q")));
		} else if (path.startsWith("/ebcNews/")) {
			String id = q.getOrDefault("id", "");
			article(exchange, id.endsWith("EN") ? id.substring(0, id.length() - 2) : id);
		} else if (path.equals("/push/publickey")) {
			json(exchange, 200, "{\"kid\":\"" + keyId + "\",\"key\":\""
					+ Base64.getEncoder().encodeToString(pushKeys.getPublic().getEncoded()) + "\"}");
		} else if (path.equals("/push/device")) {
			push(exchange, q.getOrDefault("bh", ""));
		} else if (path.equals("/web/news")) {
			article(exchange, q.getOrDefault("nid", ""));
		} else if (path.equals("/web/research")) {
			research(exchange, q.getOrDefault("id", ""));
		} else if (path.startsWith("/web/stockalert")) {
			stockAlert(exchange, path, q);
		} else if (path.startsWith("/web/screener/") || path.startsWith("/web/ibillionaire/") || path.equals("/web/dti")) {
			stockPage(exchange, path, q);
		} else if (path.startsWith("/web/fundamental") && (q.containsKey("STOCK_CODE") || q.containsKey("SYMBOL_CODE"))) {
			fundamentals(exchange, q);
		} else if (path.equals("/web/chart") && q.containsKey("code")) {
			// The interactive chart page (ChartBaseUrl, server type MODULUS): mode d the day's line, mode h the history of amount days.
			String symbol = q.get("code") + "." + q.getOrDefault("exchg", "");
			html(exchange, 200, symbol, "<img src=\"/chart/png?k=" + ("d".equals(q.get("mode")) ? "line" : "history") + "&amp;w=640&amp;h=320&amp;c="
					+ esc(symbol) + (q.containsKey("amount") ? "&amp;d=" + esc(q.get("amount")) : "") + "\" width=\"100%\">");
		} else if (path.equals("/web/dti_ideas")) {
			json(exchange, 200, ideas());
		} else if (path.startsWith("/web/")) {
			Path page = Paths.get(StandInServer.DATA_DIR, "web", path.substring(5).replaceAll("[^A-Za-z0-9_-]", "") + ".html");
			if (!Files.exists(page)) return false;
			StandInServer.reply(exchange, 200, "text/html; charset=UTF-8", Files.readAllBytes(page));
		} else if (path.equals("/subscription/exchanges")) {
			subscription(exchange, q.getOrDefault("user", ""));
		} else {
			return false;
		}
		return true;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> map = new LinkedHashMap<>();
		if (raw == null) return map;
		for (String part : raw.split("&")) {
			int eq = part.indexOf('=');
			if (eq <= 0) continue;
			try {
				map.put(java.net.URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), java.net.URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				map.put(part.substring(0, eq), part.substring(eq + 1));
			}
		}
		return map;
	}

	private static void json(HttpExchange exchange, int status, String body) throws IOException {
		StandInServer.reply(exchange, status, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void html(HttpExchange exchange, int status, String title, String content) throws IOException {
		String page = "<html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + content + "</body></html>";
		StandInServer.reply(exchange, status, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String jsonString(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	// ---- news ----------------------------------------------------------------------------------------------------

	/**
	 * {"total":n,"items":[{"id","source","category","date":"yyyy-MM-dd HH:mm:ss","symbol","symbolName","headline"}]}:
	 * the news of one market (archive, with the keyword in the headline) or of one stock, dated from..to (yyyy-MM-dd,
	 * inclusive), newest first.
	 */
	private static String newsJson(String market, String symbol, String from, String to, String keyword) {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		StringBuilder items = new StringBuilder();
		int total = 0;
		for (Market.News n : Market.NEWS) {
			Market.Stock s = Market.find(n.symbol);
			if (market != null && s != null && !s.exchange.equals(Market.exchange(market))) continue;
			if (symbol != null && (s == null || !(s.code.equalsIgnoreCase(symbol) || s.code.toUpperCase(Locale.US).startsWith(symbol.toUpperCase(Locale.US) + ".")))) continue;
			String date = day.format(n.date);
			if (from != null && !from.isEmpty() && date.compareTo(from) < 0) continue;
			if (to != null && !to.isEmpty() && date.compareTo(to) > 0) continue;
			if (keyword != null && !n.headline.toUpperCase(Locale.US).contains(keyword.toUpperCase(Locale.US))) continue;
			if (total++ > 0) items.append(',');
			items.append("{\"id\":").append(jsonString(n.id)).append(",\"source\":").append(jsonString(n.source))
					.append(",\"category\":").append(jsonString(n.category)).append(",\"date\":").append(jsonString(time.format(n.date)))
					.append(",\"symbol\":").append(jsonString(n.symbol)).append(",\"symbolName\":").append(jsonString(s == null ? "" : s.name))
					.append(",\"headline\":").append(jsonString(n.headline)).append('}');
		}
		return "{\"total\":" + total + ",\"items\":[" + items + "]}";
	}

	private static Market.News news(String id) {
		for (Market.News n : Market.NEWS) {
			if (n.id.equals(id)) return n;
		}
		return null;
	}

	private static void article(HttpExchange exchange, String id) throws IOException {
		Market.News n = news(id);
		if (n == null) {
			html(exchange, 404, "News not found", "<p>No article " + esc(id) + ".</p>");
			return;
		}
		html(exchange, 200, n.headline, "<p><i>" + esc(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(n.date))
				+ (n.symbol.isEmpty() ? "" : " &middot; " + esc(n.symbol)) + "</i></p><p>" + esc(n.body) + "</p>");
	}

	/** A research report (a news item of a research source, RR) as the research PDF; other ids are not found. */
	private static void research(HttpExchange exchange, String id) throws IOException {
		Market.News n = news(id);
		if (n == null || !n.source.equals("RR")) {
			StandInServer.reply(exchange, 404, "text/plain", ("no research report " + id).getBytes(StandardCharsets.UTF_8));
			return;
		}
		exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + n.id + ".pdf\"");
		StandInServer.reply(exchange, 200, "application/pdf", pdf(n));
	}

	/** A one-page PDF of the report: its headline as the title, its date and symbol, and its text wrapped to the page. */
	private static byte[] pdf(Market.News n) {
		String lines = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(n.date) + " " + n.symbol + "\n"
				+ n.body.replaceAll("(.{1,90})(\\s+|$)", "$1\n");
		StringBuilder text = new StringBuilder("BT /F1 14 Tf 40 800 Td (").append(pdfText(n.headline)).append(") Tj /F1 10 Tf");
		for (String line : lines.split("\n")) text.append(" 0 -16 Td (").append(pdfText(line)).append(") Tj");
		text.append(" ET");
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String pdfText(String s) {
		return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
	}

	// ---- screener, billionaire holdings and trading ideas -------------------------------------------------------

	/**
	 * The trading ideas: a JSON array with one idea per listed stock that moved 2% or more from its reference price,
	 * a buy idea ("B") on a rise, a sell idea ("S") on a fall, biggest move first.
	 */
	private static String ideas() {
		List<Market.Stock> moved = new ArrayList<>();
		for (Market.Stock s : Market.STOCKS.values()) {
			if (s.ref > 0 && Math.abs(s.last - s.ref) / s.ref >= 0.02) moved.add(s);
		}
		moved.sort((a, b) -> Double.compare(Math.abs(b.last - b.ref) / b.ref, Math.abs(a.last - a.ref) / a.ref));
		StringBuilder items = new StringBuilder();
		for (Market.Stock s : moved) {
			String code = s.code.contains(".") ? s.code.substring(0, s.code.indexOf('.')) : s.code;
			items.append(items.length() == 0 ? "" : ",").append("{\"id\":").append(jsonString(s.code))
					.append(",\"symbol\":").append(jsonString(code)).append(",\"exchange\":").append(jsonString(s.exchange))
					.append(",\"isin\":").append(jsonString("")).append(",\"tradeType\":\"").append(s.last > s.ref ? 'B' : 'S')
					.append("\",\"title\":").append(jsonString(s.name + (s.last > s.ref ? " breaks out upwards" : " breaks down")))
					.append(",\"volume\":\"").append(s.volume).append("\"}");
		}
		return "[" + items + "]";
	}

	/**
	 * The screener, billionaire-holdings and trading-idea pages: one stock's figures when the request names one
	 * (symbol with market or exchange, or ".../stock/<code>:<exchange>"), else the indices (screener) or the five
	 * largest companies by market value. A stock's row on the screener and billionaire pages links to trading it (and
	 * on the screener to adding it to a watchlist) as "itradecimb...buttonclicked:/symbol:<code>/exchange:<trade code>"
	 * (the billionaire pages with "://").
	 */
	private static void stockPage(HttpExchange exchange, String path, Map<String, String> q) throws IOException {
		String title = path.startsWith("/web/screener/") ? "Screener" : path.equals("/web/dti") ? "Trading idea" : "Billionaire holdings";
		String symbol = q.get("symbol"), market = q.getOrDefault("market", q.get("exchange"));
		int at = path.indexOf("/stock/");
		if (at >= 0) {
			String[] part = path.substring(at + 7).split(":");
			symbol = part[0];
			market = part.length > 1 ? part[1] : null;
		}
		List<Market.Stock> shown = new ArrayList<>();
		if (symbol != null) {
			Market.Stock s = Market.find(symbol) != null ? Market.find(symbol) : Market.find(symbol + "." + Market.exchange(market));
			if (s == null) {
				html(exchange, 404, title, "<p>No stock " + esc(symbol) + ".</p>");
				return;
			}
			shown.add(s);
		} else if (title.equals("Screener")) {
			shown.addAll(Market.INDICES.values());
		} else {
			shown.addAll(Market.STOCKS.values());
			shown.sort((a, b) -> Double.compare(b.last * b.shares, a.last * a.shares));
			shown = shown.subList(0, Math.min(5, shown.size()));
		}
		StringBuilder rows = new StringBuilder("<table><tr><th>Code</th><th>Name</th><th>Last</th><th>Change</th><th>Volume</th></tr>");
		for (Market.Stock s : shown) {
			rows.append("<tr><td>").append(esc(s.code)).append("</td><td>").append(esc(s.name)).append("</td><td>").append(s.last)
					.append("</td><td>").append(String.format(Locale.US, "%+.2f%%", s.ref > 0 ? (s.last - s.ref) * 100 / s.ref : 0))
					.append("</td><td>").append(s.volume);
			if (!s.index && !title.equals("Trading idea")) {
				String link = "/symbol:" + s.code.substring(0, s.code.indexOf('.')) + "/exchange:" + AtpFamily.tradeCode(s.exchange);
				rows.append("</td><td><a href=\"itradecimbtradebuttonclicked:").append(title.equals("Screener") ? link : "/" + link)
						.append("\">Trade</a>");
				if (title.equals("Screener")) {
					rows.append(" <a href=\"itradecimbwatchlistbuttonclicked:").append(link).append("\">Watchlist</a>");
				}
			}
			rows.append("</td></tr>");
		}
		html(exchange, 200, title, rows.append("</table>").toString());
	}

	/**
	 * The fundamentals of one stock (STOCK_CODE, or SYMBOL_CODE on EXCHANGE_CODE): company, sector, board, par value,
	 * earnings and net tangible assets per share, shares issued, market value and the 52-week range.
	 */
	private static void fundamentals(HttpExchange exchange, Map<String, String> q) throws IOException {
		String code = q.getOrDefault("STOCK_CODE", q.get("SYMBOL_CODE"));
		Market.Stock s = Market.find(code) != null ? Market.find(code) : Market.find(code + "." + Market.exchange(q.get("EXCHANGE_CODE")));
		if (s == null || s.index) {
			html(exchange, 404, "Fundamentals", "<p>No fundamentals for " + esc(code) + ".</p>");
			return;
		}
		html(exchange, 200, s.company + " (" + s.code + ")", String.format(Locale.US, "<table><tr><td>Sector</td><td>%s</td></tr>"
				+ "<tr><td>Board</td><td>%s</td></tr><tr><td>Par value</td><td>%.2f</td></tr><tr><td>EPS</td><td>%.3f</td></tr>"
				+ "<tr><td>NTA</td><td>%.2f</td></tr><tr><td>P/E</td><td>%.2f</td></tr><tr><td>Shares issued</td><td>%,d</td></tr>"
				+ "<tr><td>Market value</td><td>%,.0f</td></tr><tr><td>52-week range</td><td>%.3f - %.3f</td></tr></table>",
				esc(s.sector), esc(s.board), s.par, s.eps, s.nta, s.eps == 0 ? 0 : s.last / s.eps, s.shares, s.last * s.shares, s.low52, s.high52));
	}

	// ---- push and stock alerts -----------------------------------------------------------------------------------

	/**
	 * The claims of a token made by the app's JwtHelper: compact JWE, RSA-OAEP key wrap of an A128GCM content key with
	 * this server's push key, or null when it does not decrypt, names another key or has expired.
	 */
	Map<String, String> claims(String token) {
		try {
			String[] part = token.split("\\.");
			Base64.Decoder b64 = Base64.getUrlDecoder();
			String header = new String(b64.decode(part[0]), StandardCharsets.UTF_8);
			if (!header.contains("\"kid\":\"" + keyId + "\"")) return null;
			Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
			rsa.init(Cipher.DECRYPT_MODE, (PrivateKey) pushKeys.getPrivate());
			byte[] cek = rsa.doFinal(b64.decode(part[1]));
			Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
			aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek, "AES"), new GCMParameterSpec(128, b64.decode(part[2])));
			aes.updateAAD(part[0].getBytes(StandardCharsets.US_ASCII));
			ByteArrayOutputStream sealed = new ByteArrayOutputStream();
			sealed.write(b64.decode(part[3]));
			sealed.write(b64.decode(part[4]));
			String json = new String(aes.doFinal(sealed.toByteArray()), StandardCharsets.UTF_8);
			Map<String, String> claims = new LinkedHashMap<>();
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]+)\":(\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[0-9]+))").matcher(json);
			while (m.find()) claims.put(m.group(1), m.group(3) != null ? m.group(3).replace("\\\"", "\"").replace("\\/", "/") : m.group(4));
			if (claims.containsKey("exp") && Long.parseLong(claims.get("exp")) * 1000 < System.currentTimeMillis()) return null;
			return claims;
		} catch (Exception e) {
			return null;
		}
	}

	/** POST /push/device?bh=<broker> with a token body; the claim "action" is register, unregister or status. */
	private void push(HttpExchange exchange, String broker) throws IOException {
		String token;
		try (InputStream in = exchange.getRequestBody()) {
			token = new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim();
		}
		Map<String, String> c = claims(token);
		if (c == null || !broker.equals(c.get("brokerCode"))) {
			json(exchange, 401, "{\"status\":401,\"message\":\"invalid token\"}");
			return;
		}
		String device = broker + "|" + c.get("deviceId");
		Map<String, String> registered = devices.get(device);
		int status;
		switch (String.valueOf(c.get("action"))) {
			case "register":
				devices.put(device, c);
				status = 200;
				break;
			case "unregister":
				status = registered != null && devices.remove(device) != null ? 200 : 404;
				break;
			case "status":
				status = registered != null && String.valueOf(registered.get("userName")).equals(String.valueOf(c.get("userName"))) ? 200 : 404;
				break;
			default:
				status = 400;
		}
		json(exchange, status, "{\"status\":" + status + "}");
	}

	/** The stock alert page of the token's user: the alerts set, a form to add one, links to delete. */
	private void stockAlert(HttpExchange exchange, String path, Map<String, String> q) throws IOException {
		Map<String, String> c = claims(q.getOrDefault("jwt", ""));
		if (c == null) {
			html(exchange, 401, "Stock Alerts", "<p>Your session for stock alerts has expired. Please reopen this page.</p>");
			return;
		}
		List<String> list = alerts.computeIfAbsent(c.get("brokerCode") + "|" + c.get("senderCode"), k -> new ArrayList<>());
		String message = "";
		if (path.endsWith("/add")) {
			Market.Stock s = Market.find(q.getOrDefault("symbol", "").trim().toUpperCase(Locale.US));
			if (s == null || !q.getOrDefault("price", "").matches("[0-9]+(\\.[0-9]+)?")) {
				message = "<p>Unknown symbol or price.</p>";
			} else {
				list.add(s.code + "|" + q.get("price"));
			}
		} else if (path.endsWith("/delete")) {
			list.remove(q.getOrDefault("alert", ""));
		}
		String jwt = java.net.URLEncoder.encode(q.get("jwt"), StandardCharsets.UTF_8);
		String base = "/web/stockalert";
		StringBuilder content = new StringBuilder(message).append("<ul>");
		for (String alert : list) {
			String[] a = alert.split("\\|");
			Market.Stock s = Market.find(a[0]);
			content.append("<li>").append(esc(s.name)).append(" (").append(esc(a[0])).append(") at ").append(esc(a[1]))
					.append(", last ").append(s.last).append(" <a href=\"").append(base).append("/delete?jwt=").append(jwt)
					.append("&alert=").append(java.net.URLEncoder.encode(alert, StandardCharsets.UTF_8)).append("\">delete</a></li>");
		}
		if (list.isEmpty()) content.append("<li>No alerts set.</li>");
		content.append("</ul><form action=\"").append(base).append("/add\"><input type=\"hidden\" name=\"jwt\" value=\"")
				.append(esc(q.get("jwt"))).append("\">Symbol <input name=\"symbol\"> Price <input name=\"price\"> <input type=\"submit\" value=\"Add\"></form>");
		html(exchange, 200, "Stock Alerts", content.toString());
	}

	// ---- subscriptions -------------------------------------------------------------------------------------------

	/**
	 * The exchanges a user subscribes to ("broker id/user" or "user"), those of the user's trading accounts:
	 * "[STATUS]=0|OK", an "[EXCHANGE]=code|name|group|description|alias (the trade code)|rank|currency|type" row each (type "01" for the
	 * first account's exchange, "02" for the others) and "[RANK]=name|place in the user's account list" rows;
	 * "[STATUS]=1|message" for an unknown user.
	 */
	private static void subscription(HttpExchange exchange, String user) throws IOException {
		Broker.User u = Broker.user(user.contains("/") ? user.substring(user.indexOf('/') + 1) : user);
		StringBuilder body = new StringBuilder();
		if (u == null) {
			body.append("[STATUS]=1|User ").append(user).append(" has no market data subscription.");
		} else {
			body.append("[STATUS]=0|OK");
			List<String> codes = new ArrayList<>();
			for (Broker.Account a : u.accounts) {
				if (!codes.contains(a.exchangeCode)) codes.add(a.exchangeCode);
			}
			StringBuilder ranks = new StringBuilder();
			for (String[] e : Market.EXCHANGES) {
				if (!codes.contains(e[0])) continue;
				body.append("\r\n[EXCHANGE]=").append(e[0]).append('|').append(e[1]).append('|').append(e[2]).append('|').append(e[3])
						.append('|').append(e[1]).append('|').append(e[7]).append('|').append(e[5]).append('|')
						.append(codes.indexOf(e[0]) == 0 ? "01" : "02");
				ranks.append("\r\n[RANK]=").append(e[1]).append('|').append(codes.indexOf(e[0]) + 1);
			}
			body.append(ranks);
		}
		StandInServer.reply(exchange, 200, "text/plain; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}
}

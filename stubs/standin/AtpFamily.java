/*
 * Stand-in for the broker's trading server "ATP" (paths /atp/<Command>) and its config server (/config/check), for
 * the start and the tests. The wire format is described in the app's ResponseParser class comment. Not part of the app.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import standin.Broker.Account;
import standin.Broker.Holding;
import standin.Broker.Order;
import standin.Broker.Position;
import standin.Broker.User;
import standin.Broker.Watchlist;

public class AtpFamily implements StandInServer.Family {

	static final String CRLF = "\r\n";

	/** A refusal of the call: the summary row carries the code and the text. */
	static class Refusal extends Exception {
		final String code;

		Refusal(String code, String text) {
			super(text);
			this.code = code;
		}
	}

	/** The session key (USERPARAM) or login key (USERPARAM_KEY) is unknown or has expired: HTTP 401. */
	static class KeyExpired extends Exception {
		KeyExpired(String text) {
			super(text);
		}
	}

	@Override
	public boolean handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/config/check")) {
			checkConfig(exchange);
			return true;
		}
		if (!path.startsWith("/atp/")) return false;
		Map<String, String> p = params(exchange);
		String body;
		try {
			body = answer(path.substring(5), p);
		} catch (KeyExpired e) {
			StandInServer.reply(exchange, 401, "text/plain", e.getMessage().getBytes(StandardCharsets.ISO_8859_1));
			return true;
		} catch (Refusal e) {
			body = ")=ERROR_" + e.code + "|" + e.getMessage() + "||" + CRLF;
		} catch (GeneralSecurityException e) {
			body = ")=ERROR_1042|" + e.getMessage() + "||" + CRLF;
		}
		StandInServer.reply(exchange, 200, "text/plain; charset=ISO-8859-1", body.getBytes(StandardCharsets.ISO_8859_1));
		return true;
	}

	/** Query and form fields of the request. */
	static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		ByteArrayOutputStream form = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) form.write(buf, 0, n);
		}
		for (String part : ((query == null ? "" : query) + "&" + form.toString("ISO-8859-1")).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
			}
		}
		return p;
	}

	/** Serves the shipped config plist when its Version is newer than ver; 304 when not, 404 for an unknown id. */
	static void checkConfig(HttpExchange exchange) throws IOException {
		Map<String, String> p = params(exchange);
		Path plist = Paths.get("src/main/assets/plist", "config_" + p.get("id") + ".plist");
		if (p.get("id") == null || !Files.isRegularFile(plist)) {
			StandInServer.reply(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		byte[] body = Files.readAllBytes(plist);
		Matcher m = Pattern.compile("<key>Version</key>\\s*<string>([^<]*)</string>").matcher(new String(body, StandardCharsets.UTF_8));
		if (m.find() && newer(m.group(1).trim(), p.get("ver") == null ? "0" : p.get("ver"))) {
			StandInServer.reply(exchange, 200, "application/xml", body);
		} else {
			StandInServer.reply(exchange, 304, "text/plain", new byte[0]);
		}
	}

	/** Dotted versions compared part by part as numbers. */
	static boolean newer(String version, String than) {
		String[] a = version.split("\\."), b = than.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			long x = i < a.length ? Long.parseLong(a[i]) : 0, y = i < b.length ? Long.parseLong(b[i]) : 0;
			if (x != y) return x > y;
		}
		return false;
	}

	/** A trading rule of tradecfg.txt, as a list. */
	static List<String> rule(String key) {
		for (String[] r : data("tradecfg.txt")) {
			if (r[0].equals(key)) return java.util.Arrays.asList(r[1].split(","));
		}
		return java.util.Collections.emptyList();
	}

	static List<String[]> data(String file) {
		try {
			return Broker.rows(file);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The trade code of an exchange (exchanges.txt: code|tradeName|...). */
	static String tradeCode(String exchangeCode) {
		for (String[] r : data("exchanges.txt")) {
			if (r[0].equals(exchangeCode)) return r[1];
		}
		return exchangeCode;
	}

	/** A quote symbol "CODE.EXCHANGE" in the trade form "CODE.TRADECODE" that orders and holdings take. */
	static String tradeSymbol(String symbol) {
		int dot = symbol.lastIndexOf('.');
		return symbol.substring(0, dot + 1) + tradeCode(symbol.substring(dot + 1));
	}

	/** A number of tradecfg.txt (a charge or a rate). */
	static double charge(String key) {
		return Double.parseDouble(rule(key).get(0));
	}

	/** Units of the home currency (that of the first exchange of exchanges.txt) for one unit of the currency (rates.txt). */
	static double homeRate(String currency) {
		for (String[] r : data("rates.txt")) {
			if (r[0].equals(currency) && r[1].equals(data("exchanges.txt").get(0)[5])) return Double.parseDouble(r[2]);
		}
		return 1;
	}

	/** An order's symbol "CODE.TRADECODE" (the trade code of exchanges.txt) as the quote symbol "CODE.EXCHANGE". */
	static String quoteSymbol(String symbol) {
		int dot = symbol == null ? -1 : symbol.lastIndexOf('.');
		if (dot < 0) return symbol;
		for (String[] r : data("exchanges.txt")) {
			if (r[1].equals(symbol.substring(dot + 1))) return symbol.substring(0, dot + 1) + r[0];
		}
		return symbol;
	}

	static String ok(String message) {
		return ")=0|" + message + "||" + CRLF;
	}

	static String prop(String key, Object value) {
		return "[" + key + "]=" + value + CRLF;
	}

	/** A header row naming the fields, then numbered data rows. */
	static String table(String header, List<String> rows) {
		StringBuilder s = new StringBuilder("(=").append(header).append(CRLF);
		for (int i = 0; i < rows.size(); i++) s.append(i + 1).append(")=").append(rows.get(i)).append(CRLF);
		return s.toString();
	}

	static String row(Object... fields) {
		StringBuilder s = new StringBuilder();
		for (Object f : fields) s.append(f == null ? "" : f).append('|');
		return s.toString();
	}

	static String hex(BigInteger n) {
		return n.toString(16).toUpperCase();
	}

	/** The key's id: the first bytes of the SHA-256 of its modulus. */
	static String keyId(RSAPublicKey key) throws GeneralSecurityException {
		byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(key.getModulus().toByteArray());
		return hex(new BigInteger(1, java.util.Arrays.copyOf(digest, 8)));
	}

	static String money(double v) {
		return String.format(java.util.Locale.ROOT, "%.2f", v);
	}

	static String stamp(Date d) {
		return new SimpleDateFormat("yyyyMMddHHmmss.SSS").format(d);
	}

	/** The user of the session named by USERPARAM (or USERPARAMINBYTE). */
	static User sessionUser(Map<String, String> p) throws KeyExpired {
		String userParam = p.containsKey("USERPARAMINBYTE") ? p.get("USERPARAMINBYTE") : p.get("USERPARAM");
		User u = Broker.session(userParam);
		if (u == null) throw new KeyExpired("Session key unknown or expired.");
		return u;
	}

	static Account account(User u, Map<String, String> p) throws Refusal {
		Account a = Broker.account(u, p.get("ACCOUNT_NO"));
		if (a == null) throw new Refusal("1030", "Unknown trading account " + p.get("ACCOUNT_NO") + ".");
		return a;
	}

	/** The login key of USERPARAM_KEY; refuses an unknown or expired one. */
	static void checkLoginKey(Map<String, String> p) throws KeyExpired {
		if (!Broker.loginKeyValid(p.get("USERPARAM_KEY"))) throw new KeyExpired("Login key unknown or expired.");
	}

	/** Checks the password, plain or, with E2EERANDOMNUM, RSA-encrypted in RSAPASSWORD. */
	static User checkPassword(Map<String, String> p) throws Refusal, GeneralSecurityException {
		User u = Broker.user(p.get("USERNAME"));
		String password = p.get("PASSWORD");
		if (p.get("E2EERANDOMNUM") != null && p.get("RSAPASSWORD") != null) {
			if (!Broker.loginKeyValid(p.get("E2EERANDOMNUM"))) throw new Refusal("1037", "Handshake unknown or expired.");
			password = rsaDecrypt(p.get("RSAPASSWORD"), "PKCS1");
		}
		if (u == null || !u.password.equals(password)) throw new Refusal("1109", "1109 ATP Invalid user name or password.");
		return u;
	}

	static String rsaDecrypt(String base64, String padding) throws GeneralSecurityException {
		Cipher cipher;
		if ("OAEP".equals(padding)) {
			cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
			cipher.init(Cipher.DECRYPT_MODE, Broker.serverKeys.getPrivate(),
					new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
		} else {
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, Broker.serverKeys.getPrivate());
		}
		return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.ISO_8859_1);
	}

	static Date parseDate(String text, String pattern) throws Refusal {
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			throw new Refusal("1031", "Invalid date " + text + ".");
		}
	}

	String answer(String command, Map<String, String> p) throws KeyExpired, Refusal, GeneralSecurityException {
		RSAPublicKey key = (RSAPublicKey) Broker.serverKeys.getPublic();
		switch (command) {
		case "Handshake": {
			String randomNum = Broker.issueLoginKey();
			return table(row("Modulus", "Exponent", "RandomNum", "KeyId"),
					java.util.Collections.singletonList(row(hex(key.getModulus()), hex(key.getPublicExponent()), randomNum, keyId(key))))
					+ ok("Handshake");
		}
		case "PublicKey":
			return table(row("Modulus", "Exponent"),
					java.util.Collections.singletonList(row(hex(key.getModulus()), hex(key.getPublicExponent())))) + ok("Public key");
		case "ExchangeKey": {
			byte[] secret = rsaDecrypt(p.get("SECRET"), p.get("PADDING")).getBytes(StandardCharsets.ISO_8859_1);
			String keyId = Broker.issueLoginKey();
			synchronized (Broker.class) {
				Broker.exchangeSecrets.put(keyId, secret);
			}
			return table(row("KeyId", "Expiry"), java.util.Collections.singletonList(
					row(keyId, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + Broker.KEY_LIFETIME_MS)))))
					+ ok("Key exchanged");
		}
		case "UserKey": {
			if (!Broker.loginKeyValid(p.get("KEY_ID"))) throw new KeyExpired("Key id unknown or expired.");
			byte[] secret;
			synchronized (Broker.class) {
				secret = Broker.exchangeSecrets.get(p.get("KEY_ID"));
			}
			byte[] loginKey = Broker.issueLoginKey().getBytes(StandardCharsets.ISO_8859_1);
			byte[] sealed;
			if ("ECB".equals(p.get("CIPHER"))) {
				Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
				aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"));
				sealed = aes.doFinal(loginKey);
			} else {
				// GCM: a fresh 12-byte nonce, then the sealed key
				byte[] nonce = new byte[12];
				Broker.random.nextBytes(nonce);
				Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
				aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, nonce));
				byte[] body = aes.doFinal(loginKey);
				sealed = java.util.Arrays.copyOf(nonce, 12 + body.length);
				System.arraycopy(body, 0, sealed, 12, body.length);
			}
			return prop("UserKey", Base64.getEncoder().encodeToString(sealed)) + ok("User key");
		}
		case "SessionKey":
			return prop("SessionKey", Broker.issueLoginKey()) + ok("Session key");
		case "Login":
			checkLoginKey(p);
			return login(checkPassword(p));
		case "PreLogin": {
			checkLoginKey(p);
			User u;
			try {
				u = checkPassword(p);
			} catch (Refusal r) {
				return prop("STATUS_CODE", r.code) + prop("STATUS_MSG", r.getMessage()) + ok("Pre-login");
			}
			if (!u.senderCode.equals(p.get("SENDER_CODE"))) {
				return prop("STATUS_CODE", "1110") + prop("STATUS_MSG", "Sender code does not match the user.") + ok("Pre-login");
			}
			String token = Broker.token(16);
			synchronized (Broker.class) {
				if (!u.devices.contains(p.get("DEVICEID"))) u.devices.add(p.get("DEVICEID"));
				Broker.preLoginTokens.put(token, u.name);
			}
			return prop("PRE_LOGIN_TOKEN", token) + prop("STATUS_CODE", "0") + prop("STATUS_MSG", "Device registered.") + ok("Pre-login");
		}
		case "Logout":
			Broker.closeSession(p.get("USERPARAM"));
			return ok("Logged out");
		case "AccountInfo": {
			User u = Broker.user(p.get("USERNAME"));
			if (u == null) throw new Refusal("1008", "Unknown user " + p.get("USERNAME") + ".");
			return prop("9", u.hintQuestion) + prop("P", u.email) + ok("Account information");
		}
		case "ForgetPin": {
			User u = Broker.user(p.get("USERNAME"));
			if (u == null) throw new Refusal("1012", "Unknown user " + p.get("USERNAME") + ".");
			boolean password = "0".equals(p.get("FORGET_TYPE"));
			String pin = password ? Broker.resetPassword(u, p.get("HINT_ANSWER")) : Broker.resetPin(u, p.get("HINT_ANSWER"));
			return prop("/", pin == null ? "0" : pin) + ok(pin == null ? "Hint answer does not match" : (password ? "Password" : "PIN") + " reset, sent to " + u.email);
		}
		default:
			return sessionCommand(command, sessionUser(p), p);
		}
	}

	static String login(User u) {
		String userParam = Broker.openSession(u);
		StringBuilder s = new StringBuilder();
		s.append(prop("UserParam", userParam)).append(prop("ParamString", u.name + "|" + u.senderCode));
		s.append(prop("SenderCode", u.senderCode)).append(prop("BrokerCode", u.accounts.get(0).brokerCode));
		s.append(prop("ClientCode", u.accounts.get(0).clientCode)).append(prop("ClientName", u.clientName));
		s.append(prop("ChangePassword", u.forcePassword ? "Y" : "N")).append(prop("ChangePin", u.forcePin ? "Y" : "N"));
		s.append(prop("TradeBlocked", flag(u, "TradeBlocked"))).append(prop("PasswordExpired", u.forcePassword ? "Y" : "N"));
		s.append(prop("DMAFlag", u.dma ? "Y" : "N"));
		java.util.List<String> exchanges = new java.util.ArrayList<>();
		java.util.Set<String> seen = new java.util.HashSet<>();
		StringBuilder payment = new StringBuilder();
		for (Account a : u.accounts) {
			s.append(prop("AccountType_" + a.accountType, "B".equals(a.accountType) ? "Cash upfront" : "M".equals(a.accountType) ? "Margin" : "F".equals(a.accountType) ? "Derivatives" : "Cash"));
			if (seen.add(a.exchangeCode)) {
				exchanges.add(row(tradeCode(a.exchangeCode), a.currency, tradeCode(a.exchangeCode)));
				payment.append(prop("PaymentCfg_Payment", row(tradeCode(a.exchangeCode), "B".equals(a.accountType) ? "B" : "Def", "CASH,CUT", a.currency)));
				for (String[] pay : data("payments.txt")) {
					if (pay[0].equals(a.exchangeCode)) payment.append(prop("PaymentCfg_Holding", row(tradeCode(pay[0]), pay[1], pay[2], pay[3])));
				}
			}
		}
		s.append(prop("MapPaymentCode", "CASH,CUT"));
		for (String[] rule : data("tradecfg.txt")) s.append(prop("TradeCfg_" + rule[0], rule[1]));
		for (String[] rule : data("ordertypes.txt")) s.append(prop("OrderRule", row((Object[]) rule)));
		java.util.Set<String> currencies = new java.util.HashSet<>();
		for (Account a : u.accounts) {
			currencies.add(a.currency);
			// The fundamentals packages (synopsis, company info, announcement, key person, shareholding, financial report):
			// all of them where the exchange lists stocks, none on a derivatives exchange.
			boolean listed = Market.STOCKS.values().stream().anyMatch(st -> st.exchange.equals(a.exchangeCode));
			s.append(prop("QuoteCfg_" + a.exchangeCode, listed ? "111111" : "000000"));
		}
		for (String[] rate : data("rates.txt")) {
			if (currencies.contains(rate[0]) && currencies.contains(rate[1])) s.append(prop("CurrencyRate", row((Object[]) rate)));
		}
		s.append(prop("Auth_Locked", flag(u, "Auth_Locked"))).append(prop("Auth_PendingLink", "N")).append(prop("Auth_OneKey", flag(u, "Auth_OneKey")));
		s.append(prop("Auth_Mobile", u.mobile)).append(prop("Auth_Devices", String.join(",", u.devices)));
		s.append(prop("Auth_TradeAccount", u.accounts.isEmpty() ? "N" : "Y"));
		s.append(prop("OneKey_Enabled", flag(u, "OneKey_Enabled"))).append(prop("OneKey_Bypassed", flag(u, "OneKey_Bypassed")))
				.append(prop("OneKey_TokenRequired", flag(u, "OneKey_TokenRequired")));
		s.append(table(row("ExchangeCode", "Currency", "TradeExchangeCode"), exchanges));
		s.append(payment);
		return s + ok("Login successful");
	}

	/** Y when the user's data (users.txt) sets the login reply's flag, else N. */
	static String flag(User u, String name) {
		return u.flags.contains(name) ? "Y" : "N";
	}

	static String sessionCommand(String command, User u, Map<String, String> p) throws Refusal, GeneralSecurityException {
		List<String> rows = new java.util.ArrayList<>();
		switch (command) {
		case "TradeClient":
			for (Account a : u.accounts) {
				rows.add(row(a.accountNo, a.branchCode, a.brokerCode, a.clientCode, u.clientName, u.senderCode, a.exchangeCode,
						a.accountType, a.currency, tradeCode(a.exchangeCode), a.credit > 0 ? "Y" : "N"));
			}
			return table(row("AccountNo", "BranchCode", "BrokerCode", "ClientCode", "ClientName", "SenderCode", "ExchangeCode",
					"AccountType", "Currency", "TradeExchangeCodes", "TradingLimit"), rows) + ok("Trade clients");
		case "TradeLimit": {
			Account a = account(u, p);
			double sellLimit = 0;
			for (Holding h : a.holdings.values()) {
				Double last = Market.lastPrice(h.symbol);
				sellLimit += Broker.availableQuantity(a, h.symbol, null) * (last == null ? h.avgPrice : last);
			}
			double limit = Broker.tradingLimit(a);
			return prop("Trading Limit", money(limit)) + prop("Buy Limit", money(limit)) + prop("Sell Limit", money(sellLimit))
					+ prop("Cash", money(a.cash)) + ok("Trade limit");
		}
		case "TradeStatus": {
			String since = p.get("TIME_STAMP") == null ? "" : p.get("TIME_STAMP").replaceAll("\\D", "");
			Date from = since.isEmpty() ? null : parseDate((since + "00000000000000000").substring(0, 17), "yyyyMMddHHmmssSSS");
			return orders(Broker.orders(account(u, p), from));
		}
		case "TradeHistory": {
			Date from = parseDate(p.get("DATE_FROM"), "yyyyMMdd");
			Date to = new Date(parseDate(p.get("DATE_TO"), "yyyyMMdd").getTime() + 24 * 3600 * 1000L);
			List<Order> list = new java.util.ArrayList<>();
			for (Order o : Broker.orders(account(u, p), null)) {
				if (!o.placed.before(from) && o.placed.before(to)) list.add(o);
			}
			return orders(list);
		}
		case "Holdings": {
			// VIEW_MODE 1 (unrealised): the stocks on hand; 0 (realised): the stocks sold, from the filled sells; symbols
			// in the trade form CODE.TRADECODE, as orders take them
			Account a = account(u, p);
			String mode = "0".equals(p.get("VIEW_MODE")) ? "0" : "1";
			Map<String, double[]> sold = new java.util.LinkedHashMap<>();
			Map<String, String> paidBy = new HashMap<>();
			for (Order o : Broker.orders(a, null)) {
				if (Broker.FILLED.equals(o.status) && "Sell".equalsIgnoreCase(o.action)) {
					// quantity sold, its sale value, its cost
					double[] s = sold.computeIfAbsent(o.symbol, k -> new double[3]);
					s[0] += o.matched;
					s[1] += o.matchedPrice * o.matched;
					s[2] += o.costPrice * o.matched;
					paidBy.put(o.symbol, o.paymentType);
				}
			}
			for (String symbol : "1".equals(mode) ? a.holdings.keySet() : sold.keySet()) {
				Holding h = a.holdings.get(symbol);
				double[] s = sold.getOrDefault(symbol, new double[3]);
				rows.add(row(tradeSymbol(symbol), h == null ? 0 : h.quantity,
						Broker.availableQuantity(a, symbol, null), h == null ? 0 : h.avgPrice, a.currency, mode, (long) s[0], money(s[0] == 0 ? 0 : s[2] / s[0]), money(s[0] == 0 ? 0 : s[1] / s[0]),
						money(s[1] - s[2]), s[2] == 0 ? 0 : (s[1] - s[2]) * 100 / s[2], Market.STOCKS.get(symbol).lot,
						h == null ? paidBy.get(symbol) : h.portfolio, money(s[2] * charge("BuyCharge") + s[1] * charge("SellCharge"))));
			}
			return table(row("SymbolCode", "Quantity", "Available", "AvgPrice", "Currency", "ViewMode", "QtySold", "AggrBuyPrice",
					"AggrSellPrice", "RealisedGl", "RealisedGlPercent", "LotSize", "InvestmentPortfolio", "Brokerage"), rows) + ok("Holdings");
		}
		case "DerivativeHoldings":
			return derivativeHoldings(account(u, p));
		case "DerivativeSummary":
			return derivativeSummary(account(u, p));
		case "DerivativePositions": {
			double[] t = new double[5]; // buy quantity and value, sell quantity and value, unrealised
			for (Position pos : account(u, p).positions) {
				if (pos.symbol.equals(p.get("STOCK_CODE")) && pos.mode.equals(p.get("MODE"))) {
					Double last = Market.lastPrice(pos.symbol);
					double unrealised = last == null ? 0 : (last - pos.price) * pos.quantity * ("B".equals(pos.side) ? 1 : -1);
					rows.add(row(pos.symbol, pos.side, pos.quantity, pos.price, money(unrealised)));
					t["B".equals(pos.side) ? 0 : 2] += pos.quantity;
					t["B".equals(pos.side) ? 1 : 3] += pos.price * pos.quantity;
					t[4] += unrealised;
				}
			}
			return table(row("Symbol", "Side", "Quantity", "Price", "Unrealised"), rows) + prop("AvgBuyPrice", t[0] == 0 ? 0 : t[1] / t[0])
					+ prop("AvgSellPrice", t[2] == 0 ? 0 : t[3] / t[2]) + prop("TotalBuyQty", (long) t[0]) + prop("TotalSellQty", (long) t[2])
					+ prop("TotalUnrealised", money(t[4])) + ok("Positions");
		}
		case "Watchlists":
			synchronized (Broker.class) {
				for (Watchlist w : u.watchlists.values()) rows.add(row(w.id, w.name));
			}
			return table(row("Id", "Name"), rows) + ok("Watchlists");
		case "WatchlistDetails": {
			Watchlist w = Broker.watchlist(u, p.get("FAVORATE_ID"));
			if (w == null) throw new Refusal("1021", "Unknown watchlist " + p.get("FAVORATE_ID") + ".");
			synchronized (Broker.class) {
				for (String symbol : w.symbols) rows.add(row(symbol));
			}
			return table(row("SymbolCode"), rows) + ok(w.name);
		}
		case "SaveWatchlist": {
			String name = p.get("FAVORATE_NAME");
			if (name == null || name.trim().isEmpty()) throw new Refusal("1019", "Watchlist name is empty.");
			return ok("Watchlist " + Broker.saveWatchlist(u, p.get("FAVORATE_ID"), name.trim()).name + " saved");
		}
		case "DeleteWatchlist":
			synchronized (Broker.class) {
				if (u.watchlists.remove(p.get("FAVORATE_ID")) == null) throw new Refusal("1019", "Unknown watchlist " + p.get("FAVORATE_ID") + ".");
			}
			return ok("Watchlist deleted");
		case "AddToWatchlist": {
			Watchlist w = Broker.watchlist(u, p.get("FAVORATE_ID"));
			String symbol = p.get("SYMBOL_CODE") + "." + Market.exchange(p.get("EXCHANGE_CODE"));
			if (w == null) throw new Refusal("1020", "Unknown watchlist " + p.get("FAVORATE_ID") + ".");
			if (Market.lastPrice(symbol) == null) throw new Refusal("1020", "Unknown stock code " + symbol + ".");
			synchronized (Broker.class) {
				if (w.symbols.contains(symbol)) throw new Refusal("1020", symbol + " is already in " + w.name + ".");
				w.symbols.add(symbol);
			}
			return ok(symbol + " added to " + w.name);
		}
		case "ChangePassword":
			return changePassword(u, p);
		case "TradePassword": {
			String password = p.get("RSAPASSWORD") != null ? rsaDecrypt(p.get("RSAPASSWORD"), "PKCS1") : p.get("PASSWORD");
			if (!u.tradePassword.equals(password)) return ")=1109|Invalid trade password.||" + CRLF;
			return ")=200|Trade password accepted.||" + CRLF;
		}
		case "Otp":
			if ("Y".equals(p.get("IS_TRIGGER_SMS"))) {
				String challenge = Broker.sendOtp(u);
				return ")=0|OTP sent to " + u.mobile.replaceAll(".(?=.{4})", "*") + "|" + challenge + "|" + CRLF;
			}
			return Broker.checkOtp(u, p.get("CHALLENGE_CODE_2FA"), p.get("OTPVALUE")) ? ok("OTP verified") : ")=1|Invalid OTP.||" + CRLF;
		case "Order":
			return order(u, p);
		default:
			throw new Refusal("9999", "Unknown command " + command + ".");
		}
	}

	static String orders(List<Order> list) {
		List<String> rows = new java.util.ArrayList<>();
		for (Order o : list) {
			String status = Broker.FILLED.equals(o.status) ? "Filled" : Broker.CANCELLED.equals(o.status) ? "Cancelled"
					: Broker.REPLACED.equals(o.status) ? "Replaced" : "Queued";
			Market.Stock stock = Market.find(o.symbol);
			rows.add(row(o.ticketNo, o.orderNo, o.account.accountNo, tradeSymbol(o.symbol), o.action, o.orderType, o.validity, o.status, status,
					o.price, o.quantity, o.matched, o.quantity - o.matched, o.matchedPrice, o.paymentType, o.currency,
					stamp(o.placed), stamp(o.updated), stock.name, stock.lot, o.source, o.remarks, o.triggerType, o.triggerDirection,
					o.triggerStep));
		}
		return table(row("TicketNo", "OrderNo", "AccountNo", "SymbolCode", "Action", "OrderType", "Validity", "StatusCode",
				"StatusText", "Price", "Quantity", "Matched", "Unmatched", "MatchedPrice", "PaymentType", "Currency", "OrderDate",
				"LastUpdated", "StockName", "LotSize", "OrderSource", "Remarks", "TriggerPriceType", "TriggerPriceDirection",
				"TriggerStep"), rows) + ok("Orders");
	}

	/** The account's contracts: per symbol the bf buy, bf sell, day buy and day sell quantities, the buy and the sell value. */
	static Map<String, double[]> contracts(Account a) {
		Map<String, double[]> bySymbol = new java.util.LinkedHashMap<>();
		for (Position pos : a.positions) {
			double[] c = bySymbol.computeIfAbsent(pos.symbol, k -> new double[6]);
			c[("1".equals(pos.mode) ? 0 : 2) + ("B".equals(pos.side) ? 0 : 1)] += pos.quantity;
			c["B".equals(pos.side) ? 4 : 5] += pos.price * pos.quantity;
		}
		return bySymbol;
	}

	/**
	 * A contract's nett position, the average price of its open side, its unrealised P/L at the last done and the
	 * realised P/L of the quantity bought and sold against each other (at the average sell less the average buy).
	 */
	static double[] pl(String symbol, double[] c) {
		double buy = c[0] + c[2], sell = c[1] + c[3], nett = buy - sell;
		double avgBuy = buy == 0 ? 0 : c[4] / buy, avgSell = sell == 0 ? 0 : c[5] / sell, avg = nett > 0 ? avgBuy : nett < 0 ? avgSell : 0;
		Double last = Market.lastPrice(symbol);
		return new double[] { nett, avg, last == null ? 0 : (last - avg) * nett, Math.min(buy, sell) * (avgSell - avgBuy) };
	}

	static String derivativeHoldings(Account a) {
		List<String> rows = new java.util.ArrayList<>();
		for (Map.Entry<String, double[]> e : contracts(a).entrySet()) {
			double[] c = e.getValue(), pl = pl(e.getKey(), c);
			rows.add(row(e.getKey(), (long) (c[0] + c[2]), (long) (c[1] + c[3]), (long) c[0], (long) c[1], (long) c[2], (long) c[3],
					(long) pl[0], pl[1], money(pl[2]), a.currency, money(pl[3]), homeRate(a.currency)));
		}
		return table(row("SymbolCode", "GrossBuy", "GrossSell", "BfBuy", "BfSell", "DayBuy", "DaySell", "Nett", "AvgPrice",
				"UnrealisedPl", "Currency", "RealisedPl", "CurrencyRate"), rows) + ok("Derivative holdings");
	}

	static String derivativeSummary(Account a) {
		double buy = 0, sell = 0, marketValue = 0, unrealised = 0, realised = 0, traded = 0;
		for (Map.Entry<String, double[]> e : contracts(a).entrySet()) {
			double[] c = e.getValue(), pl = pl(e.getKey(), c);
			Double last = Market.lastPrice(e.getKey());
			buy += c[4];
			sell += c[5];
			marketValue += (last == null ? pl[1] : last) * pl[0];
			unrealised += pl[2];
			realised += pl[3];
			traded += c[0] + c[1] + c[2] + c[3];
		}
		double cost = buy - sell, brokerage = buy * charge("BuyCharge") + sell * charge("SellCharge"), fees = traded * charge("ClearingFee");
		double tax = (brokerage + fees) * charge("TaxRate");
		return prop("TotalBuyValue", money(buy)) + prop("TotalSellValue", money(sell)) + prop("TotalMarketValue", money(marketValue))
				+ prop("TotalCost", money(cost)) + prop("TotalUnrealisedGl", money(unrealised))
				+ prop("TotalGlPercent", money(cost == 0 ? 0 : (unrealised + realised) * 100 / Math.abs(cost))) + prop("CashBalance", money(a.cash))
				+ prop("TotalVirtualPl", money(unrealised + realised)) + prop("TotalBrokerage", money(brokerage)) + prop("TotalFees", money(fees))
				+ prop("TotalTax", money(tax)) + prop("TotalVirtualGl", money(unrealised + realised - brokerage - fees - tax))
				+ prop("TotalRate", homeRate(a.currency)) + prop("TotalAvg", money(traded == 0 ? 0 : (buy + sell) / traded))
				+ ok("Derivative summary");
	}

	static String changePassword(User u, Map<String, String> p) throws Refusal {
		boolean pin = "1".equals(p.get("PASSWORD_TYPE"));
		String newPassword = p.get("NEW_PASSWORD");
		synchronized (Broker.class) {
			if (!(pin ? u.pin : u.password).equals(p.get("OLD_PASSWORD"))) {
				throw new Refusal(pin ? "1804" : "1711", pin ? "1804 Old PIN is incorrect." : "1711 Old password is incorrect.");
			}
			if (newPassword == null || newPassword.length() < 6 || newPassword.equals(p.get("OLD_PASSWORD"))) {
				throw new Refusal(pin ? "1805" : "1712", "The new " + (pin ? "PIN" : "password") + " must have 6 characters or more and differ from the old one.");
			}
			if (pin) {
				u.pin = newPassword;
				u.forcePin = false;
			} else {
				u.password = newPassword;
				u.forcePassword = false;
			}
		}
		return ok(pin ? "1803 PIN changed successfully." : "1710 Password changed successfully.");
	}

	static String order(User u, Map<String, String> p) throws Refusal {
		Account a = account(u, p);
		String action = p.get("ACTION_CODE");
		if (p.get("TRADING_PIN") != null && !p.get("TRADING_PIN").isEmpty() && !p.get("TRADING_PIN").equals(u.pin)) {
			return ")=ERROR_1520||Invalid trading PIN." + CRLF;
		}
		String ticket = p.get("TICKET_NO");
		Order o;
		synchronized (Broker.class) {
			if ("Buy".equalsIgnoreCase(action) || "Sell".equalsIgnoreCase(action)) {
				if (!rule("OrderTypes").contains(p.get("ORDER_TYPE")) || !rule("Validity").contains(p.get("ORDER_VALIDITY"))) {
					return orderRefusal("517|Order type " + p.get("ORDER_TYPE") + " / validity " + p.get("ORDER_VALIDITY") + " is not taken.");
				}
				double price = Double.parseDouble(p.get("ORDER_PRICE"));
				long quantity = Long.parseLong(p.get("ORDER_QUANTITY"));
				String symbol = quoteSymbol(p.get("SYMBOL_CODE"));
				String refusal = Broker.refusal(a, symbol, action, price, quantity, null);
				if (refusal != null) return orderRefusal(refusal);
				o = Broker.place(a, ticket, symbol, "Buy".equalsIgnoreCase(action) ? "Buy" : "Sell", p.get("ORDER_TYPE"),
						p.get("ORDER_VALIDITY"), p.get("PAYMENT_TYPE"), p.get("CURRENCY"), price, quantity);
				o.source = p.get("ORDER_SOURCE");
				o.triggerType = p.get("TRIGGER_PRICE_TYPE");
				o.triggerDirection = p.get("TRIGGER_PRICE_DIRECTION");
				o.triggerStep = p.getOrDefault("ORDER_TRIGGER_STEP", "").isEmpty() ? 0 : Double.parseDouble(p.get("ORDER_TRIGGER_STEP"));
			} else {
				o = Broker.order(a, p.get("ORDER_NO"));
				if (o == null) return orderRefusal("512|Unknown order " + p.get("ORDER_NO") + ".");
				if (!Broker.isOpen(o)) {
					return orderRefusal("511|Order " + o.orderNo + " is " + (Broker.FILLED.equals(o.status) ? "already filled" : "closed") + ".");
				}
				if ("Cancel".equalsIgnoreCase(action)) {
					Broker.cancel(o);
				} else {
					double price = Double.parseDouble(p.get("ORDER_PRICE"));
					long quantity = Long.parseLong(p.get("ORDER_QUANTITY"));
					String refusal = Broker.refusal(a, o.symbol, o.action, price, quantity - o.matched, o);
					if (refusal != null) return orderRefusal(refusal);
					Broker.revise(o, price, quantity);
				}
			}
		}
		return table(row("TicketNo", "OrderNo", "StatusCode"), java.util.Collections.singletonList(row(ticket, o.orderNo, o.status)))
				+ ok(action + " order " + o.orderNo + " accepted");
	}

	/** The order screen shows the text after "||" up to the line's end. */
	static String orderRefusal(String codeAndText) {
		int bar = codeAndText.indexOf('|');
		return ")=ERROR_" + codeAndText.substring(0, bar) + "||" + codeAndText.substring(bar + 1) + CRLF;
	}
}

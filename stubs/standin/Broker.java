/*
 * Stand-in for the broker's trading back office behind the trading server "ATP": users with their passwords, PINs,
 * trade passwords and OTPs, trading accounts with cash and holdings, orders, watchlists and the keys and sessions of
 * the ATP handshake. Read from the data files beside it; kept in memory while the stand-in server runs. Not part of
 * the app.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Broker {

	/** A login key (handshake) lives this long; a session this long after its last call. */
	static final long KEY_LIFETIME_MS = 5 * 60 * 1000L;
	static final long SESSION_IDLE_MS = 30 * 60 * 1000L;

	static class User {
		String name, password, pin, tradePassword, senderCode, clientName, mobile, email, hintQuestion, hintAnswer;
		boolean forcePassword, forcePin, dma;
		List<String> flags;
		final List<Account> accounts = new ArrayList<>();
		final Map<String, Watchlist> watchlists = new LinkedHashMap<>();
		final List<String> devices = new ArrayList<>();
		String lastOtp, lastChallenge;
	}

	static class Account {
		User user;
		String accountNo, branchCode, brokerCode, clientCode, exchangeCode, accountType, currency;
		double cash, credit;
		boolean derivative;
		final Map<String, Holding> holdings = new LinkedHashMap<>();
		final List<Position> positions = new ArrayList<>();
	}

	static class Holding {
		String symbol, portfolio;
		long quantity;
		double avgPrice;
	}

	/** A derivative position; mode "1" overnight (brought forward), "2" opened today. */
	static class Position {
		String symbol, side, mode;
		long quantity;
		double price;
	}

	static class Watchlist {
		String id, name;
		final List<String> symbols = new ArrayList<>();
	}

	static class Order {
		String ticketNo, orderNo, symbol, action, orderType, validity, paymentType, currency, status, remarks;
		String source, triggerType, triggerDirection;
		Account account;
		double price, matchedPrice, costPrice, triggerStep;
		long quantity, matched;
		Date placed, updated;
	}

	static class Session {
		User user;
		long lastUsed;
	}

	/** Order status codes (FIX OrdStatus), as the order book filters them. */
	static final String NEW = "0", FILLED = "2", CANCELLED = "4", REPLACED = "5", REJECTED = "8", EXPIRED = "C";

	static final Map<String, User> users = new LinkedHashMap<>();
	static final Map<String, Account> accounts = new HashMap<>();
	static final List<Order> orders = new ArrayList<>();
	static final Map<String, Long> loginKeys = new HashMap<>();
	static final Map<String, byte[]> exchangeSecrets = new HashMap<>();
	static final Map<String, Session> sessions = new HashMap<>();
	static final Map<String, String> preLoginTokens = new HashMap<>();
	static final SecureRandom random = new SecureRandom();
	static final KeyPair serverKeys;

	static {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			serverKeys = generator.generateKeyPair();
			load();
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(StandInServer.DATA_DIR, file), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) rows.add(line.split("\\|", -1));
		}
		return rows;
	}

	private static void load() throws IOException {
		for (String[] r : rows("users.txt")) {
			User u = new User();
			u.name = r[0]; u.password = r[1]; u.pin = r[2]; u.tradePassword = r[3]; u.senderCode = r[4];
			u.clientName = r[5]; u.mobile = r[6]; u.email = r[7]; u.hintQuestion = r[8]; u.hintAnswer = r[9];
			u.forcePassword = "Y".equals(r[10]); u.forcePin = "Y".equals(r[11]); u.dma = "Y".equals(r[12]);
			u.flags = java.util.Arrays.asList(r[13].split(","));
			users.put(u.name.toLowerCase(), u);
		}
		for (String[] r : rows("accounts.txt")) {
			Account a = new Account();
			a.user = users.get(r[0]);
			a.accountNo = r[1]; a.branchCode = r[2]; a.brokerCode = r[3]; a.clientCode = r[4]; a.exchangeCode = r[5];
			a.accountType = r[6]; a.currency = r[7]; a.cash = Double.parseDouble(r[8]); a.credit = Double.parseDouble(r[9]);
			a.derivative = "Y".equals(r[10]);
			a.user.accounts.add(a);
			accounts.put(a.accountNo, a);
		}
		for (String[] r : rows("holdings.txt")) {
			Holding h = new Holding();
			h.symbol = r[1]; h.quantity = Long.parseLong(r[2]); h.avgPrice = Double.parseDouble(r[3]); h.portfolio = r[4];
			accounts.get(r[0]).holdings.put(h.symbol, h);
		}
		for (String[] r : rows("positions.txt")) {
			Position p = new Position();
			p.symbol = r[1]; p.side = r[2]; p.quantity = Long.parseLong(r[3]); p.price = Double.parseDouble(r[4]); p.mode = r[5];
			accounts.get(r[0]).positions.add(p);
		}
	}

	static String token(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02X", x));
		return s.toString();
	}

	static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** For the quote server's login: true when the user exists and the password is his. */
	public static synchronized boolean checkPassword(String user, String password) {
		User u = user == null ? null : users.get(user.toLowerCase());
		return u != null && u.password.equals(password);
	}

	static synchronized User user(String name) {
		return name == null ? null : users.get(name.toLowerCase());
	}

	// ---- keys and sessions ---------------------------------------------------------------------------------------

	static synchronized String issueLoginKey() {
		String key = token(16);
		loginKeys.put(key, System.currentTimeMillis() + KEY_LIFETIME_MS);
		return key;
	}

	/** True when the key was issued by a handshake and has not expired. */
	static synchronized boolean loginKeyValid(String key) {
		Long expiry = key == null ? null : loginKeys.get(key);
		if (expiry == null) return false;
		if (expiry < System.currentTimeMillis()) {
			loginKeys.remove(key);
			return false;
		}
		return true;
	}

	static synchronized String openSession(User u) {
		Session s = new Session();
		s.user = u;
		s.lastUsed = System.currentTimeMillis();
		String userParam = token(20);
		sessions.put(userParam, s);
		return userParam;
	}

	/** The user of a live session, or null for an unknown or expired one. */
	static synchronized User session(String userParam) {
		Session s = userParam == null ? null : sessions.get(userParam);
		if (s == null) return null;
		long now = System.currentTimeMillis();
		if (now - s.lastUsed > SESSION_IDLE_MS) {
			sessions.remove(userParam);
			return null;
		}
		s.lastUsed = now;
		return s.user;
	}

	static synchronized void closeSession(String userParam) {
		sessions.remove(userParam);
	}

	// ---- trading -------------------------------------------------------------------------------------------------

	static synchronized Account account(User u, String accountNo) {
		Account a = accounts.get(accountNo);
		return a != null && a.user == u ? a : null;
	}

	static boolean isOpen(Order o) {
		return NEW.equals(o.status) || REPLACED.equals(o.status) || "1".equals(o.status);
	}

	/** Cash plus credit, less what open buy orders hold back. */
	static synchronized double tradingLimit(Account a) {
		double limit = a.cash + a.credit;
		for (Order o : orders) {
			if (o.account == a && isOpen(o) && "Buy".equalsIgnoreCase(o.action)) limit -= o.price * (o.quantity - o.matched);
		}
		return limit;
	}

	/** Quantity held less what open sell orders hold back. */
	static synchronized long availableQuantity(Account a, String symbol, Order except) {
		Holding h = a.holdings.get(symbol);
		long qty = h == null ? 0 : h.quantity;
		for (Order o : orders) {
			if (o != except && o.account == a && isOpen(o) && "Sell".equalsIgnoreCase(o.action) && o.symbol.equals(symbol)) {
				qty -= o.quantity - o.matched;
			}
		}
		return qty;
	}

	/**
	 * Checks an order against the rules; returns the refusal as "code|text", or null when it may stand. A market
	 * order is valued at the last price.
	 */
	static String refusal(Account a, String symbol, String action, double price, long quantity, Order revised) {
		Double last = Market.lastPrice(symbol);
		if (last == null) return "515|Unknown stock code " + symbol + ".";
		if (quantity <= 0) return "516|Invalid order quantity.";
		if ("Buy".equalsIgnoreCase(action)) {
			double held = revised == null ? 0 : revised.price * (revised.quantity - revised.matched);
			double value = (price > 0 ? price : last) * quantity;
			double limit = tradingLimit(a) + held;
			if (value > limit) {
				return String.format(java.util.Locale.ROOT, "513|Order value %,.2f exceeds the trading limit %,.2f.", value, limit);
			}
		} else if (quantity > availableQuantity(a, symbol, revised)) {
			return "510|Sell quantity exceeds the quantity available " + availableQuantity(a, symbol, revised) + ".";
		}
		return null;
	}

	static synchronized Order place(Account a, String ticketNo, String symbol, String action, String orderType,
			String validity, String paymentType, String currency, double price, long quantity) {
		Order o = new Order();
		o.ticketNo = "{" + ticketNo + "}";
		o.orderNo = String.format("%08d", orders.size() + 1);
		o.account = a;
		o.symbol = symbol; o.action = action; o.orderType = orderType; o.validity = validity;
		o.paymentType = paymentType; o.currency = currency; o.price = price; o.quantity = quantity;
		o.status = NEW;
		o.remarks = "Queued until the last done reaches the order price";
		o.placed = o.updated = new Date();
		orders.add(o);
		match(o);
		return o;
	}

	static synchronized Order order(Account a, String orderNo) {
		for (Order o : orders) {
			if (o.account == a && o.orderNo.equals(orderNo)) return o;
		}
		return null;
	}

	static synchronized void revise(Order o, double price, long quantity) {
		o.price = price;
		o.quantity = quantity;
		o.status = REPLACED;
		o.remarks = "Revised to " + quantity + " at " + price;
		o.updated = new Date();
		match(o);
	}

	static synchronized void cancel(Order o) {
		o.status = CANCELLED;
		o.remarks = "Cancelled at the client's request";
		o.updated = new Date();
	}

	/**
	 * The plain fill rule: an open buy at or above the last price (or a market order) fills whole at the last price,
	 * and so does an open sell at or below it. Cash and holdings follow.
	 */
	static synchronized void match(Order o) {
		Double last = Market.lastPrice(o.symbol);
		if (last == null || !isOpen(o)) return;
		boolean buy = "Buy".equalsIgnoreCase(o.action);
		boolean market = o.price <= 0 || o.orderType.toLowerCase().startsWith("market");
		if (!market && (buy ? o.price < last : o.price > last)) return;
		long qty = o.quantity - o.matched;
		Account a = o.account;
		Holding h = a.holdings.get(o.symbol);
		if (buy) {
			if (h == null) {
				h = new Holding();
				h.symbol = o.symbol;
				h.portfolio = o.paymentType;
				a.holdings.put(o.symbol, h);
			}
			h.avgPrice = (h.avgPrice * h.quantity + last * qty) / (h.quantity + qty);
			h.quantity += qty;
			a.cash -= last * qty;
		} else {
			o.costPrice = h.avgPrice;
			h.quantity -= qty;
			if (h.quantity == 0) a.holdings.remove(o.symbol);
			a.cash += last * qty;
		}
		o.matchedPrice = last;
		o.matched = o.quantity;
		o.status = FILLED;
		o.remarks = "Matched at the last done " + last;
		o.updated = new Date();
	}

	/** Orders of an account, each first matched again against the market; with since, only those updated after it. */
	static synchronized List<Order> orders(Account a, Date since) {
		List<Order> list = new ArrayList<>();
		for (Order o : orders) {
			if (o.account != a) continue;
			match(o);
			if (since == null || o.updated.after(since)) list.add(o);
		}
		return list;
	}

	/** The orders of an account as "orderNo|symbol|action|price|quantity|status" rows, for the tests' checks. */
	public static synchronized List<String> orderRows(String accountNo) {
		List<String> rows = new ArrayList<>();
		for (Order o : orders) {
			if (o.account.accountNo.equals(accountNo)) rows.add(o.orderNo + "|" + o.symbol + "|" + o.action + "|" + o.price + "|" + o.quantity + "|" + o.status);
		}
		return rows;
	}

	/** Drops the orders of an account, for the tests' clean-up. */
	public static synchronized void dropOrders(String accountNo) {
		orders.removeIf(o -> o.account.accountNo.equals(accountNo));
	}

	// ---- user settings -------------------------------------------------------------------------------------------

	static synchronized Watchlist watchlist(User u, String id) {
		return u.watchlists.get(id);
	}

	/** Creates the watchlist under the given id, or renames the one that has it. */
	static synchronized Watchlist saveWatchlist(User u, String id, String name) {
		Watchlist w = u.watchlists.get(id);
		if (w == null) {
			w = new Watchlist();
			w.id = id;
			u.watchlists.put(id, w);
		}
		w.name = name;
		return w;
	}

	/** Issues a new OTP and its challenge code; the "SMS" goes to the server's console. */
	static synchronized String sendOtp(User u) {
		u.lastChallenge = token(3);
		u.lastOtp = String.format("%06d", random.nextInt(1000000));
		System.out.println("SMS to " + u.mobile + ": OTP " + u.lastOtp + " for challenge " + u.lastChallenge);
		return u.lastChallenge;
	}

	/** The OTP last sent to the user's phone and not yet used, as the user reads it there; for the tests. */
	public static synchronized String sentOtp(String name) {
		return user(name).lastOtp;
	}

	static synchronized boolean checkOtp(User u, String challenge, String otp) {
		boolean ok = u.lastOtp != null && u.lastOtp.equals(otp) && (challenge == null || challenge.equals(u.lastChallenge));
		if (ok) u.lastOtp = null;
		return ok;
	}

	/** Resets the PIN to a new random one when the hint answer matches; returns it, or null. */
	static synchronized String resetPin(User u, String answer) {
		if (answer == null || !u.hintAnswer.equalsIgnoreCase(answer.trim())) return null;
		u.pin = String.format("%06d", random.nextInt(1000000));
		System.out.println("Mail to " + u.email + ": new PIN " + u.pin);
		return u.pin;
	}

	/** Sets a new random password when the hint answer matches (a forgotten password); returns it, or null. */
	static synchronized String resetPassword(User u, String answer) {
		if (answer == null || !u.hintAnswer.equalsIgnoreCase(answer.trim())) return null;
		u.password = token(4).toLowerCase();
		System.out.println("Mail to " + u.email + ": new password " + u.password);
		return u.password;
	}

	/** The user's PIN and password as the user knows them (after a reset, the ones mailed); for the tests. */
	public static synchronized String pinOf(String name) {
		return user(name).pin;
	}

	public static synchronized String passwordOf(String name) {
		return user(name).password;
	}
}

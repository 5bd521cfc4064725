package com.valrotia.android.stock.subscription;

import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.util.HttpHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gets the exchanges a user subscribes to from the broker's subscription server: GET http://host:port/path?user=
 * &lt;user or broker id/user&gt;&amp;retry=&lt;true|false&gt;. The reply is CRLF-separated rows:
 * "[STATUS]=0|OK" (or "[STATUS]=1|&lt;message&gt;" when refused), then one
 * "[EXCHANGE]=code|name|group|description|alias|rank|currency|type" row per exchange and one "[RANK]=name|rank" row
 * per exchange with its place in the user's list.
 */
public class SubscriptionFetcher {

	private final String host;
	private final int port;
	private final String path;
	private String errorMessage;
	private String storedResponse;

	public SubscriptionFetcher(String host, int port, String path) {
		this.host = host;
		this.port = port;
		this.path = path;
	}

	/** The reply for the user, or null when the server could not be reached (getErrorMessage says why). */
	public String fetch(String user, Boolean retry) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("user", user);
		params.put("retry", String.valueOf(retry));
		try {
			return new HttpHelper().doGet("http://" + host + ":" + port + path, params, "UTF-8");
		} catch (IOException e) {
			AppLogger.log("[SubscriptionFetcher][fetch] " + e.getMessage());
			errorMessage = String.valueOf(e.getMessage());
			return null;
		}
	}

	private static List<String> rows(String response, String name) {
		List<String> rows = new ArrayList<String>();
		if (response == null) return rows;
		for (String line : response.split("\r\n")) {
			if (line.startsWith("[" + name + "]=")) rows.add(line.substring(name.length() + 3));
		}
		return rows;
	}

	/** True when the reply says OK; otherwise getErrorMessage gives the server's message. */
	public boolean isResponseOk(String response) {
		List<String> status = rows(response, "STATUS");
		if (status.isEmpty()) {
			if (response != null) errorMessage = response.trim();
			return false;
		}
		String[] f = status.get(0).split("\\|", 2);
		errorMessage = f.length > 1 ? f[1] : "";
		return f[0].equals("0");
	}

	/** Keeps an accepted reply; getSubscribedExchanges reads it. */
	public void storeResponse(String response) {
		storedResponse = response;
	}

	/** The display rank the user set per exchange name. */
	public HashMap<String, Integer> parseRanks(String response) {
		HashMap<String, Integer> ranks = new HashMap<String, Integer>();
		for (String row : rows(response, "RANK")) {
			String[] f = row.split("\\|");
			if (f.length == 2 && f[1].matches("-?\\d+")) ranks.put(f[0], Integer.valueOf(f[1]));
		}
		return ranks;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/** The exchanges of the stored reply; none before a reply was stored. */
	public List<SubscribedExchange> getSubscribedExchanges() {
		List<SubscribedExchange> exchanges = new ArrayList<SubscribedExchange>();
		for (String row : rows(storedResponse, "EXCHANGE")) {
			String[] f = row.split("\\|", -1);
			if (f.length < 8) continue;
			exchanges.add(new SubscribedExchange(f[0], f[1], f[2], f[3], f[4], f[5].matches("-?\\d+") ? Integer.parseInt(f[5]) : 0, f[6], f[7]));
		}
		return exchanges;
	}
}

package com.valrotia.android.stock;

import android.util.Log;

import com.valrotia.android.stock.model.TradeOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's log, and the tables of the logged-in user that the screens share: the subscribed exchanges (filled by
 * LoginActivity's exchange list step), the news categories, the order book's orders and the order status and source
 * names (filled from the login reply). clear() empties them when the session ends.
 */
public class AppLogger {

	private static final String TAG = "UTrade";

	/** The order book's orders, kept between visits; null until the first full load. */
	public static List<TradeOrder> tradeOrders;

	/** News category names; getCategoryMap() maps a category code to its index here ("-1" is all news). */
	public static String[] categoryNames = new String[0];

	/** Exchange names ("SG", "MY") in the order the user subscribed them. */
	private static List<String> visibleExchanges = new ArrayList<String>();
	/** Trade exchange codes, at the same index as visibleExchanges; the screens show them as the exchange's name. */
	private static List<String> exchangeNames = new ArrayList<String>();
	/** Exchange name to its label, "Description (name)". */
	private static final Map<String, String> exchangeNameMap = new HashMap<String, String>();
	/** Exchange name to its quote server code. */
	private static final Map<String, String> exchangeAliases = new HashMap<String, String>();
	/** Exchange name to the drawable shown beside it. */
	private static final Map<String, Integer> exchangeImageIds = new HashMap<String, Integer>();
	private static final Map<String, Integer> categoryMap = new HashMap<String, Integer>();
	/** Order book filter label to the order status codes it shows. */
	private static final Map<String, List<String>> filterStatusCodes = new HashMap<String, List<String>>();
	/** Order status code to its name. */
	private static final Map<String, String> orderStatusNames = new HashMap<String, String>();
	/** Order source code to its name. */
	private static final Map<String, String> orderSourceNames = new HashMap<String, String>();

	public static void log(String message) {
		Log.d(TAG, message);
	}

	/**
	 * Forgets the logged-in user's tables; called when the session ends (logout, expiry).
	 */
	public static void clear() {
		tradeOrders = null;
		categoryNames = new String[0];
		visibleExchanges.clear();
		exchangeNames.clear();
		exchangeNameMap.clear();
		exchangeAliases.clear();
		exchangeImageIds.clear();
		categoryMap.clear();
		filterStatusCodes.clear();
		orderStatusNames.clear();
		orderSourceNames.clear();
		log("[AppLogger] session tables cleared");
	}

	public static List<String> getVisibleExchanges() {
		return visibleExchanges;
	}

	public static void setVisibleExchanges(List<String> exchanges) {
		visibleExchanges = exchanges;
	}

	public static void addExchangeCode(String name) {
		visibleExchanges.add(name);
	}

	public static List<String> getExchangeNames() {
		return exchangeNames;
	}

	public static void setExchangeNames(List<String> names) {
		exchangeNames = names;
	}

	public static void addExchangeTag(String tradeCode) {
		exchangeNames.add(tradeCode);
	}

	public static Map<String, String> getExchangeNameMap() {
		return exchangeNameMap;
	}

	public static void putExchangeName(String name, String label) {
		exchangeNameMap.put(name, label);
	}

	public static Map<String, String> getExchangeAliases() {
		return exchangeAliases;
	}

	public static void putExchangeCode(String name, String code) {
		exchangeAliases.put(name, code);
	}

	public static Map<String, Integer> getExchangeImageIds() {
		return exchangeImageIds;
	}

	public static Map<String, Integer> getCategoryMap() {
		return categoryMap;
	}

	public static Map<String, List<String>> filterStatusCodes() {
		return filterStatusCodes;
	}

	public static Map<String, String> orderStatusNames() {
		return orderStatusNames;
	}

	public static Map<String, String> orderSourceNames() {
		return orderSourceNames;
	}
}

package com.valrotia.android.stock;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrotia.android.stock.model.AppSettings;
import com.valrotia.android.stock.model.BrokerConfig;
import com.valrotia.android.stock.model.BrokerInfo;
import com.valrotia.android.stock.model.DerivativeSummary;
import com.valrotia.android.stock.model.RiskDisclosureInfo;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.model.TradeAccount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ph.com.utrade.stock.R;

/**
 * App-wide state: the settings loaded from the config plist, the server addresses, the keys and flags of the login,
 * the current account and exchange, and the preferences the screens save. The quote server address defaults to this
 * machine until AppSettings.load reads the plist.
 * <p>
 * The login reply's [TradeCfg_&lt;key&gt;] rows (tradeConfig) carry the trading rules read here: SpecialPriceMarkets,
 * MarketFilter, OutboundExchanges (comma-separated lists), LimitType_&lt;market&gt; (a number), DepthLevels_&lt;market&gt;
 * (a number), BuyCharge and SellCharge (fractions of the value, read by DeviceUtil), the risk disclosure's
 * RdsRequired and RdsBlock (Y/N), RdsExemptedMarkets, RdsVersion and RdsUrl.
 */
public class AppConfig {

	/** Preferences file of the app's saved values. */
	public static final String PREFS_NAME = "APP_DATA";

	/** Price the quote server sends for a market order in the depth. */
	public static final float MARKET_PRICE = -1f;

	/** Highest price an order may carry. */
	public static final float MAX_PRICE = 9999999f;

	// ---- settings and servers ------------------------------------------------------------------------------------------

	public static AppSettings settings;
	public static BrokerConfig brokerConfig;

	public static String host = "127.0.0.1";
	public static int port = 8580;
	public static String configCheckUrl = "http://127.0.0.1:8580/config/check";
	public static boolean compress;
	public static String market;

	/** AES key of the partner links out: the broker's login key. */
	public static byte[] aesKey;
	/** AES key of the app:// links that open the app, known from its start. */
	public static final byte[] deepLinkKey = "UTradeAppLinkKey".getBytes();
	public static Map<String, String> appSchemes = new HashMap<String, String>();
	public static Map<String, String> storePackages = new HashMap<String, String>();
	public static Map<String, String> regionByPackage = new HashMap<String, String>();

	public static boolean isMultiLogin;
	public static String selectedPackageName;
	public static String defaultPackage;
	public static List<String> timeouts = new ArrayList<String>();

	// ---- login ---------------------------------------------------------------------------------------------------------

	public static String pendingBrokerCode = "";
	public static String pendingBrokerParam = "";
	public static String serverKeyId;
	public static byte[] userParamBytes;
	public static boolean touchIdLogin;
	public static String handshakeKey;
	public static QcSession qcSession;
	public static int pollInterval;
	public static Map<String, String> accountTypes = new HashMap<String, String>();
	public static Map<String, String> tradeConfig = new HashMap<String, String>();
	public static Object cachedAccounts;
	public static String dmaFlag;
	public static boolean tutorialSeen;
	public static String displayName;
	public static String userId;
	public static SessionAuth sessionAuth = new SessionAuth();
	public static OneKeyConfig oneKeyConfig = new OneKeyConfig();
	private static boolean forceChangePassword;
	private static boolean forceChangePin;

	/** Extra attempts after a failed server call. */
	public static int maxRetries = 3;
	public static int networkErrorCount;
	public static int sessionErrorCount;

	/** Set when the session ends; screens then close instead of starting new server work. */
	public static boolean appExiting;

	// ---- accounts and exchanges ----------------------------------------------------------------------------------------

	public static TradeAccount currentAccount;
	public static boolean noTradingAccount;
	public static boolean hasPrimaryAccount;
	public static String currentExchange;
	public static String defaultExchange;
	public static String defaultExchangeCode;
	public static int defaultRank;
	public static Map<String, String> exchangeCodes = new HashMap<String, String>();
	public static Map<String, Integer> exchangeRanks = new HashMap<String, Integer>();
	public static Map<String, String> exchangeCurrencies = new HashMap<String, String>();
	public static Map<String, String> exchangeGroups = new HashMap<String, String>();
	public static Map<String, String> exchangeLabels = new HashMap<String, String>();
	public static String currentMarket;
	public static String marketCodeFilter;
	public static String defaultMarketCode;
	public static String defaultMarketName;
	public static String selectedSector;
	public static DerivativeSummary selectedDerivative;
	public static Map<String, String> stockPermissionMap = new HashMap<String, String>();
	public static String privateOrderExchangeCode;
	public static String tradeTypeCode;
	public static String reportType;
	public static String defaultReportType;
	public static String defaultSourceCode;

	// ---- screens -------------------------------------------------------------------------------------------------------

	public static boolean orderBookHidden;
	public static boolean stockAlertHidden;
	public static boolean marketSummaryEnabled = true;
	public static boolean menuEnabled = true;
	public static boolean customTitleBar;
	public static boolean portfolioDisclaimerAccepted;
	public static boolean stockAlertDisclaimerAccepted;
	public static boolean externalAppWarningAccepted;
	public static boolean tradeAuthorized;
	public static boolean alertShown;
	public static boolean portfolioLoaded;
	public static boolean watchlistLoaded;
	public static boolean quoteLoaded;
	public static boolean orderBookLoaded;
	public static boolean ordersLoaded;
	public static boolean quoteScreenLoaded;
	public static boolean loggedIn;
	public static boolean dtiShown;
	public static boolean dtiTermsAccepted;
	public static boolean pushChecked;
	public static boolean pushSetupDone;
	public static boolean pushRegistered;
	public static boolean deviceRegistered;
	public static boolean isPushEnabled;
	public static boolean isPushNotiDisabled;
	public static boolean isGuestMode;
	public static boolean isCorporate;
	public static boolean isReadOnlyMode;
	public static boolean tradeBlocked;
	public static boolean idssEnabled;
	public static boolean isStockInfoActive;
	public static boolean sessionExpired;
	public static boolean appReady;
	public static boolean inSettings;
	public static boolean inForeground;
	public static boolean activityVisible;
	public static boolean infoScreenShown;
	public static boolean hideAboutBranding;
	public static boolean viewPreferenceEnabled = true;
	public static boolean showExchangeSector;
	public static boolean showOrdSubType;
	public static boolean firstLoad;
	public static boolean shortSellEnabled;
	public static boolean shortSellBuyAllowed;
	public static boolean shortSellSellAllowed;
	public static String pendingDeviceId;
	public static String pendingOtp;
	public static String pendingTradeValue;
	public static Map<String, String> newsCache;
	public static long latestUpdateSequence;
	public static long updateSequenceLimit;
	public static int defaultLastCount;
	public static int firstLoadedId;
	public static int latestLoadedId;

	// ---- preferences ---------------------------------------------------------------------------------------------------

	/** A saved value, or null when none was saved. */
	public static String getPref(Context context, SharedPreferences prefs, String key) {
		return prefs.getString(key, null);
	}

	/** Saves the values; a null value removes its key. */
	public static void saveSettings(Context context, SharedPreferences prefs, Map<String, String> values) {
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (entry.getValue() == null) {
				editor.remove(entry.getKey());
			} else {
				editor.putString(entry.getKey(), entry.getValue());
			}
		}
		editor.commit();
	}

	/** A value saved by saveUserPrefs, or null. */
	public static String getStoredValue(Context context, String key) {
		return getPref(context, context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), key);
	}

	public static void saveUserPrefs(Context context, Map<String, String> values) {
		saveSettings(context, context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), values);
	}

	/**
	 * Points the screen at the current exchange: the given one, saved for the next start, or else the saved one.
	 */
	public static void setupConfig(Context context, SharedPreferences prefs, String exchange) {
		if (exchange != null) {
			saveSettings(context, prefs, Collections.singletonMap("EXCHANGE_CODE", exchange));
		}
		String saved = getPref(context, prefs, "EXCHANGE_CODE");
		if (saved != null) {
			currentExchange = saved;
		}
	}

	/** Saves the exchange the order pad trades on; initTradeSettings reads it at the next login. */
	public static void saveTradeExchange(Context context, SharedPreferences prefs, String exchange) {
		saveSettings(context, prefs, Collections.singletonMap("TRADE_EXCHANGE_CODE", exchange));
	}

	/** Reads the saved trade exchange after login and after a switch of exchange. */
	public static void initTradeSettings(Context context, SharedPreferences prefs) {
		String tradeExchange = getPref(context, prefs, "TRADE_EXCHANGE_CODE");
		defaultExchangeCode = tradeExchange != null ? tradeExchange : currentExchange;
	}

	/** Remembers the symbol the user last dealt with. */
	public static void recordActivity(Context context, SharedPreferences prefs, String symbol) {
		saveSettings(context, prefs, Collections.singletonMap("LAST_SYMBOL", symbol));
	}

	// ---- login state ---------------------------------------------------------------------------------------------------

	public static void setServerKeyId(String keyId) {
		serverKeyId = keyId;
	}

	public static void setLoginKey(String key) {
		aesKey = (key == null || key.length() == 0) ? null : key.getBytes();
	}

	public static void setForceChangePassword(boolean force) {
		forceChangePassword = force;
	}

	public static void setForceChangePin(boolean force) {
		forceChangePin = force;
	}

	public static boolean isForceChangePassword() {
		return forceChangePassword;
	}

	public static boolean isForceChangePin() {
		return forceChangePin;
	}

	/** The login reply's quote settings per exchange: the fundamentals packages the user may open there (hasPermission). */
	public static void setQuoteSettings(Map<String, String> settingsByExchange) {
		stockPermissionMap = settingsByExchange;
	}

	/** The exchanges whose quotes come with the user's session (the login reply's quote settings). */
	public static Collection<String> userSessionCodes() {
		return stockPermissionMap.keySet();
	}

	public static void setCurrentExchange(String exchange) {
		currentExchange = exchange;
	}

	public static void setExchangeRank(String exchange, int rank) {
		exchangeRanks.put(exchange, rank);
	}

	public static void setExchangeCurrency(String exchange, String currency) {
		exchangeCurrencies.put(exchange, currency);
	}

	public static void setExchangeGroup(String exchange, String group) {
		exchangeGroups.put(exchange, group);
	}

	public static void setExchangeLabel(String exchange, String label) {
		exchangeLabels.put(exchange, label);
	}

	/** The currency of the current account (the first one until one is picked), which its limits and cash are kept in. */
	public static String getBaseCurrency() {
		return (currentAccount != null ? currentAccount : StockApplication.getTradeAccounts().get(0)).getCurrency();
	}

	public static boolean isMenuButtonHidden() {
		return !menuEnabled;
	}

	/** Forgets the logged-in user's state (logout). */
	public static void resetSession() {
		qcSession = null;
		userParamBytes = null;
		serverKeyId = null;
		handshakeKey = null;
		currentAccount = null;
		selectedDerivative = null;
		sessionAuth = new SessionAuth();
		oneKeyConfig = new OneKeyConfig();
		forceChangePassword = false;
		forceChangePin = false;
		tradeConfig = new HashMap<String, String>();
		stockPermissionMap = new HashMap<String, String>();
		exchangeRanks.clear();
		exchangeCurrencies.clear();
		exchangeGroups.clear();
		exchangeLabels.clear();
		networkErrorCount = 0;
		sessionErrorCount = 0;
		loggedIn = false;
	}

	// ---- trading rules -------------------------------------------------------------------------------------------------

	private static List<String> tradeList(String key) {
		String value = tradeConfig.get(key);
		List<String> list = new ArrayList<String>();
		if (value != null && value.trim().length() > 0) {
			list.addAll(Arrays.asList(value.trim().split("\\s*,\\s*")));
		}
		return list;
	}

	private static int tradeNumber(String key) {
		String value = tradeConfig.get(key);
		return value == null || value.trim().length() == 0 ? 0 : Integer.parseInt(value.trim());
	}

	public static Collection<String> getSpecialPriceMarkets() {
		return tradeList("SpecialPriceMarkets");
	}

	public static Collection<String> getMarketFilter() {
		return tradeList("MarketFilter");
	}

	public static int getTradeLimitType(String market) {
		return tradeNumber("LimitType_" + market);
	}

	/** Depth levels the quote server gives for the symbol's market ("CODE.MARKET"). */
	public static int getMarketCode(String symbolCode) {
		return tradeNumber("DepthLevels_" + symbolCode.substring(symbolCode.lastIndexOf('.') + 1));
	}

	public static OutboundRestriction outboundRestriction() {
		return new OutboundRestriction(tradeList("OutboundExchanges"));
	}

	/** The risk disclosure statement rule (RdsRequired, RdsExemptedMarkets, RdsVersion, RdsUrl, RdsBlock). */
	public static RiskDisclosureInfo getRiskDisclosureInfo() {
		RiskDisclosureInfo info = new RiskDisclosureInfo();
		info.setRequired("Y".equals(tradeConfig.get("RdsRequired")));
		info.setExemptedMarkets(tradeList("RdsExemptedMarkets"));
		info.setVersionNo(tradeConfig.get("RdsVersion"));
		info.setUrlTag(tradeConfig.get("RdsUrl"));
		info.setBlockByTag("Y".equals(tradeConfig.get("RdsBlock")));
		return info;
	}

	// ---- currencies ----------------------------------------------------------------------------------------------------

	/** The rate from one currency to another among the login's rates, or null. */
	public static BrokerInfo findExchangeRate(String from, String to, List<BrokerInfo> rates) {
		if (rates != null) {
			for (BrokerInfo rate : rates) {
				if (rate.getFromCurrency().equals(from) && rate.getToCurrency().equals(to)) {
					return rate;
				}
			}
		}
		return null;
	}

	/** The amount at the rate's buy (action "Buy") or sell rate; unchanged without a rate. */
	public static double convertByRate(double amount, String action, BrokerInfo rate) {
		if (rate == null) {
			return amount;
		}
		return amount * ("Buy".equalsIgnoreCase(action) ? rate.getBuyRate() : rate.getSellRate());
	}

	/** The amount in another currency, for a buy ("Buy") or a sell. */
	public static double convertCurrency(double amount, String from, String to, String action, List<BrokerInfo> rates) {
		if (from == null || from.equals(to)) {
			return amount;
		}
		return convertByRate(amount, action, findExchangeRate(from, to, rates));
	}

	// ---- prices --------------------------------------------------------------------------------------------------------

	public static boolean isEmptyPrice(float price) {
		return price == 0f;
	}

	public static boolean isMarketPrice(float price) {
		return price == MARKET_PRICE;
	}

	public static boolean isInvalidPrice(float price) {
		return Float.isNaN(price) || Float.isInfinite(price) || (price < 0f && price != MARKET_PRICE);
	}

	public static boolean isOutOfRange(float price) {
		return price > MAX_PRICE;
	}

	/** Colour of a price against its reference (previous close). */
	public static int getPriceColor(Context context, float price, float reference) {
		int id = price > reference ? R.color.UpStatus_BgColor : price < reference ? R.color.DownStatus_BgColor : R.color.NoStatus_FgColor;
		return context.getResources().getColor(id);
	}

	/** Background flashed when a price changes: up or down, none when unchanged. */
	public static int getPriceChangeBgColor(Context context, float oldPrice, float newPrice) {
		int id = newPrice > oldPrice ? R.color.UpStatus_BgColor : newPrice < oldPrice ? R.color.DownStatus_BgColor : R.color.NoStatus_BgColor;
		return context.getResources().getColor(id);
	}

	/** Text colour for a changed price; the current colour when unchanged. */
	public static int getPriceChangeFgColor(Context context, float oldPrice, float newPrice, int current) {
		if (newPrice == oldPrice) {
			return current;
		}
		return context.getResources().getColor(newPrice > oldPrice ? R.color.UpStatus_FgColor : R.color.DownStatus_FgColor);
	}

	public static int getSizeChangeBgColor(Context context, long oldSize, long newSize) {
		return context.getResources().getColor(oldSize != newSize ? R.color.DiffTtlStatus_BgColor : R.color.NoStatus_BgColor);
	}

	public static int getSizeChangeFgColor(Context context, long oldSize, long newSize) {
		return context.getResources().getColor(oldSize != newSize ? R.color.DiffTtlStatus_FgColor : R.color.NoStatus_FgColor);
	}

	/**
	 * Orders quotes locally for the exchanges the server does not sort, by the quote list modes of QcParams.sortPaths:
	 * 0 volume, 1 change and 3 change % descending, 2 change and 4 change % ascending, 5 value, 6 name, 7 code.
	 */
	public static void sortStocks(List<StockQuote2> stocks, final int mode) {
		Collections.sort(stocks, new Comparator<StockQuote2>() {
			@Override
			public int compare(StockQuote2 a, StockQuote2 b) {
				switch (mode) {
				case 0:
					return Long.compare(b.getVolume(), a.getVolume());
				case 1:
					return Float.compare(b.getChange(), a.getChange());
				case 2:
					return Float.compare(a.getChange(), b.getChange());
				case 3:
					return Float.compare(b.getChangePercent(), a.getChangePercent());
				case 4:
					return Float.compare(a.getChangePercent(), b.getChangePercent());
				case 5:
					return Double.compare(b.getTurnover(), a.getTurnover());
				case 6:
					return String.valueOf(a.getDisplayName(false)).compareToIgnoreCase(String.valueOf(b.getDisplayName(false)));
				default:
					return String.valueOf(a.getSymbolCode()).compareToIgnoreCase(String.valueOf(b.getSymbolCode()));
				}
			}
		});
	}

	// ---- holders -------------------------------------------------------------------------------------------------------

	/** The user's second-factor state from the login reply; authenticated once an OTP passed. */
	public static class SessionAuth {
		private boolean locked;
		private boolean tradeAccount;
		private boolean pendingLink;
		private boolean oneKeyRegistered;
		private boolean authenticated;
		private String mobileNumber;
		private List<String> deviceList = new ArrayList<String>();

		public boolean isLocked() {
			return locked;
		}

		public void setLocked(boolean locked) {
			this.locked = locked;
		}

		public boolean hasTradeAccount() {
			return tradeAccount;
		}

		public void setTradeAccount(boolean tradeAccount) {
			this.tradeAccount = tradeAccount;
		}

		public boolean isPendingLink() {
			return pendingLink;
		}

		public void setPendingLink(boolean pendingLink) {
			this.pendingLink = pendingLink;
		}

		public boolean isOneKeyRegistered() {
			return oneKeyRegistered;
		}

		public void setOneKeyRegistered(boolean oneKeyRegistered) {
			this.oneKeyRegistered = oneKeyRegistered;
		}

		public boolean isAuthenticated() {
			return authenticated;
		}

		public void setAuthenticated(boolean authenticated) {
			this.authenticated = authenticated;
		}

		public String getMobileNumber() {
			return mobileNumber;
		}

		public void setMobileNumber(String mobileNumber) {
			this.mobileNumber = mobileNumber;
		}

		public List<String> getDeviceList() {
			return deviceList;
		}

		public void setDeviceList(List<String> deviceList) {
			this.deviceList = deviceList;
		}
	}

	/** The OneKey token rules from the login reply. */
	public static class OneKeyConfig {
		private boolean enabled;
		private boolean bypassed;
		private boolean tokenRequired;

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public boolean isBypassed() {
			return bypassed;
		}

		public void setBypassed(boolean bypassed) {
			this.bypassed = bypassed;
		}

		public boolean isTokenRequired() {
			return tokenRequired;
		}

		public void setTokenRequired(boolean tokenRequired) {
			this.tokenRequired = tokenRequired;
		}
	}

	/** Exchanges to which orders from a holding may go; no restriction when none are named. */
	public static class OutboundRestriction {
		private final List<String> allowedExchanges;

		OutboundRestriction(List<String> allowedExchanges) {
			this.allowedExchanges = allowedExchanges;
		}

		public boolean isEnabled() {
			return !allowedExchanges.isEmpty();
		}

		public Collection<String> getAllowedExchanges() {
			return allowedExchanges;
		}
	}
}

/*
 * Holds what the logged-in screens share: plain fields read and written through getters and
 * setters, with no checks between them. The session manager, password validator and trade account
 * list are static, so their static getters work without the Application instance, though writing
 * them still needs one. Setters for background workers stop the worker they replace, and the timer
 * setter pauses its old timer. The trading PIN is kept only while remembering is switched on, so
 * setRememberPin must come before setTradePin.
 */
package com.valrotia.android.stock;

import android.app.Application;
import android.os.Handler;

import com.valrotia.android.stock.model.BrokerInfo;
import com.valrotia.android.stock.model.Exchange;
import com.valrotia.android.stock.model.NewsCategory;
import com.valrotia.android.stock.model.NewsItem;
import com.valrotia.android.stock.model.TradeAccount;

import java.util.List;

/**
 * The application: holds what the screens share while the user is logged in. The session manager exists from login
 * to logout; the quote stream, the quote refresher, the keep-alive poller and the order refresher run in the
 * background and are shared by every screen, and a stream, refresher or poller set in the place of another stops it
 * (logout sets null); the trade accounts, exchanges, currency rates and payment types come from the login. The deep
 * link that started the app waits here for the quote screen.
 */
public class StockApplication extends Application {

	/**
	 * Null until setSessionManager, setPasswordValidator or setTradeAccounts runs, and null again
	 * once a null is set; every instance writes the same static slot.
	 */
	private static AppSettings sessionManager;
	private static TradePasswordValidator passwordValidator;
	private static List<TradeAccount> tradeAccounts;

	/**
	 * Change these only through their setters, since the setters stop the worker being replaced
	 * and a direct assignment would leave it running unseen.
	 */
	private QuoteStream quoteStream;
	private QuoteRefresher2 quoteRefresher;
	private LoadingIndicator loadingIndicator;
	private TradeRefreshThread tradeRefreshThread;
	private SessionTimer sessionTimer;

	/**
	 * exchanges, exchange and exchangeCode are set separately; setting one does not update the
	 * others, and nothing checks that exchange is in exchanges.
	 */
	private List<Exchange> exchanges;
	private Exchange exchange;
	private String exchangeCode;
	private TradeAccount tradeAccount;
	private List<BrokerInfo> brokers;
	private List<String> paymentConfigs;
	private String externalIntentUri;
	private List<NewsItem> newsList;
	private List<NewsCategory> newsCategories;

	/**
	 * Booleans default to false until a screen sets them.
	 */
	private boolean loading;
	private boolean ready;
	private boolean pinChangeRequired;
	private boolean sessionActive;
	private boolean refreshPaused;
	private boolean watchlistLoaded;
	private boolean skipConfirm;
	private boolean rememberPin;
	private String tradePin;

	/**
	 * Object-typed slots, so readers must cast to the type that was stored.
	 */
	private Object quoteCache;
	private Object priceCache;
	private Object marketCache;
	private Object watchlistCache;
	private Object loginResponse;
	private Object pendingAction;
	private Object pendingPayload;
	private Handler refreshHandler;
	private Object selectedStock;
	private Object watchlistItems;
	private Object marketSummary;
	private Object portfolio;
	private Object orderBook;
	private Object orderHistory;
	private Object sectorList;
	private Object userProfile;

	// ---- session -------------------------------------------------------------------------------------------------------

	/** The logged-in user's session manager; null when nobody is logged in. */
	public static AppSettings getSessionManager() {
		return sessionManager;
	}

	public void setSessionManager(AppSettings manager) {
		sessionManager = manager;
	}

	public static TradePasswordValidator getPasswordValidator() {
		return passwordValidator;
	}

	public void setPasswordValidator(TradePasswordValidator validator) {
		passwordValidator = validator;
	}

	public void setSessionTimer(SessionTimer timer) {
		// Compares by identity: setting the same timer again leaves it counting, while setting
		// null pauses the old timer and leaves the field null. The old timer is paused rather than
		// discarded, so a caller holding it can still call resume().
		if (sessionTimer != null && sessionTimer != timer) {
			sessionTimer.pause();
		}
		sessionTimer = timer;
	}

	public void setSessionActive(boolean active) {
		sessionActive = active;
	}

	public void setPinChangeRequired(boolean required) {
		pinChangeRequired = required;
	}

	/**
	 * Reading does not clear the URI; it stays until setExternalIntentUri is called again, for
	 * example with null once the quote screen has handled it.
	 */
	public String getExternalIntentUri() {
		return externalIntentUri;
	}

	public void setExternalIntentUri(String uri) {
		externalIntentUri = uri;
	}

	// ---- background work -----------------------------------------------------------------------------------------------

	public QuoteStream getQuoteStream() {
		return quoteStream;
	}

	public void setQuoteStream(QuoteStream stream) {
		// Setting the stream already held is a no-op, so it keeps running; setting null stops the
		// old one and leaves none.
		if (quoteStream != null && quoteStream != stream) {
			quoteStream.stop();
		}
		quoteStream = stream;
	}

	public QuoteRefresher2 getQuoteRefresher() {
		return quoteRefresher;
	}

	public void setQuoteRefresher(QuoteRefresher2 refresher) {
		// Same rule as the quote stream: only a different refresher, or null, stops the one held.
		if (quoteRefresher != null && quoteRefresher != refresher) {
			quoteRefresher.stop();
		}
		quoteRefresher = refresher;
	}

	public void setLoadingIndicator(LoadingIndicator indicator) {
		// The indicator follows the same rule, though it has no getter here.
		if (loadingIndicator != null && loadingIndicator != indicator) {
			loadingIndicator.stop();
		}
		loadingIndicator = indicator;
	}

	public TradeRefreshThread getTradeRefreshThread() {
		return tradeRefreshThread;
	}

	public void setTradeRefreshThread(TradeRefreshThread thread) {
		// Stopping happens before the field is overwritten, so for a moment neither the old nor
		// the new thread is held as running.
		if (tradeRefreshThread != null && tradeRefreshThread != thread) {
			tradeRefreshThread.stop();
		}
		tradeRefreshThread = thread;
	}

	public void setRefreshPaused(boolean paused) {
		refreshPaused = paused;
	}

	public void setRefreshHandler(Handler handler) {
		refreshHandler = handler;
	}

	// ---- accounts and exchanges ----------------------------------------------------------------------------------------

	/** The logged-in user's trade accounts. */
	public static List<TradeAccount> getTradeAccounts() {
		return tradeAccounts;
	}

	public void setTradeAccounts(List<TradeAccount> accounts) {
		tradeAccounts = accounts;
	}

	public TradeAccount getTradeAccount() {
		return tradeAccount;
	}

	/**
	 * Not checked against the login's trade accounts; any account, or null, is accepted.
	 */
	public void setTradeAccount(TradeAccount account) {
		tradeAccount = account;
	}

	public List<Exchange> getExchanges() {
		return exchanges;
	}

	public void setExchanges(List<Exchange> list) {
		exchanges = list;
	}

	public Exchange getExchange() {
		return exchange;
	}

	public void setExchange(Exchange current) {
		exchange = current;
	}

	public String getExchangeCode() {
		return exchangeCode;
	}

	public void setExchangeCode(String code) {
		exchangeCode = code;
	}

	/** The currency rates of the login. */
	public List<BrokerInfo> getBrokerInfoList() {
		return brokers;
	}

	/**
	 * Stores the list that getBrokerInfoList returns.
	 */
	public void setBrokers(List<BrokerInfo> rates) {
		brokers = rates;
	}

	/** The payment types the user may choose. */
	public List<String> getPaymentConfigs() {
		return paymentConfigs;
	}

	public void setPaymentConfigs(List<String> types) {
		paymentConfigs = types;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	// ---- trading pad ---------------------------------------------------------------------------------------------------

	public boolean isSkipConfirm() {
		return skipConfirm;
	}

	public void setSkipConfirm(boolean skip) {
		skipConfirm = skip;
	}

	/** Whether the trading PIN is kept for the rest of the session. */
	public void setRememberPin(boolean remember) {
		rememberPin = remember;
		// Turning remembering off drops any kept PIN at once, so isTradePinSaved is false straight
		// after.
		if (!remember) {
			tradePin = null;
		}
	}

	public void setTradePin(String pin) {
		// A PIN set while remembering is off is stored as null and is not restored later. For
		// example, setTradePin("1234") followed by setRememberPin(true) leaves isTradePinSaved
		// false, while the reverse order keeps "1234".
		tradePin = rememberPin ? pin : null;
	}

	public boolean isTradePinSaved() {
		// Only a null PIN counts as not saved.
		return tradePin != null;
	}

	/** The kept trading PIN, or null. */
	public String getTradeToken() {
		// Returns the same field setTradePin writes; it is null whenever remembering was off at
		// the last setTradePin call or has been switched off since.
		return tradePin;
	}

	// ---- news ----------------------------------------------------------------------------------------------------------

	public List<NewsItem> getNewsList() {
		return newsList;
	}

	public void setNewsList(List<NewsItem> list) {
		// Stores the list as given, so a change the caller later makes to that list shows here
		// too.
		newsList = list;
	}

	public List<NewsCategory> getNewsCategories() {
		return newsCategories;
	}

	public void setNewsCategories(List<NewsCategory> list) {
		newsCategories = list;
	}

	// ---- data cached for the session, dropped at logout ----------------------------------------------------------------

	public void setQuoteCache(Object cache) {
		// Each cache setter replaces the reference, and passing null drops it.
		quoteCache = cache;
	}

	public void setPriceCache(Object cache) {
		priceCache = cache;
	}

	public void setMarketCache(Object cache) {
		marketCache = cache;
	}

	public void setWatchlistCache(Object cache) {
		watchlistCache = cache;
	}

	public void setLoginResponse(Object response) {
		loginResponse = response;
	}

	public void setPendingAction(Object action) {
		pendingAction = action;
	}

	public void setPendingPayload(Object payload) {
		pendingPayload = payload;
	}

	public void setSelectedStock(Object stock) {
		selectedStock = stock;
	}

	public void setWatchlistItems(Object items) {
		watchlistItems = items;
	}

	public void setWatchlistLoaded(boolean loaded) {
		watchlistLoaded = loaded;
	}

	public void setMarketSummary(Object summary) {
		marketSummary = summary;
	}

	public void setPortfolio(Object holdings) {
		portfolio = holdings;
	}

	public void setOrderBook(Object orders) {
		orderBook = orders;
	}

	public void setOrderHistory(Object orders) {
		orderHistory = orders;
	}

	public void setSectorList(Object sectors) {
		sectorList = sectors;
	}

	public void setUserProfile(Object profile) {
		userProfile = profile;
	}
}

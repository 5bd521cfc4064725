package com.valrotia.android.stock;

import com.valrotia.android.stock.model.MarketData;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The market summary's poller: every refresh rate seconds it asks the quote server for the market of one symbol
 * (an index, on the default exchange) and hands it to the screen that listens.
 */
public class QuoteRefresher extends Poller {

	/** Told the market data the server sent. */
	public interface RefreshListener {
		void onMarketUpdate(MarketData marketData);
	}

	private volatile String symbolCode;
	private final int refreshRate;
	private volatile RefreshListener listener;

	/** refreshRate in seconds. */
	public QuoteRefresher(String symbolCode, int refreshRate) {
		super("QuoteRefresher");
		this.symbolCode = symbolCode;
		this.refreshRate = refreshRate;
	}

	public void setListener(RefreshListener listener) {
		this.listener = listener;
	}

	public synchronized void setSymbolCode(String code) {
		symbolCode = code;
		notifyAll();
	}

	@Override
	protected int interval() {
		return refreshRate;
	}

	@Override
	protected void poll() {
		RefreshListener current = listener;
		if (current == null) {
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("SYMBOL_CODE", symbolCode);
		params.put("EXCHANGE_CODE", AppConfig.defaultExchangeCode);
		String response = QcHttpConnectUtil.getImageMarket(params);
		if (response != null && !paused && !stopped) {
			current.onMarketUpdate(QuoteParser.parseMarketData(response));
		}
	}
}

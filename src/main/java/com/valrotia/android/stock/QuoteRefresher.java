package com.valrotia.android.stock;

import com.valrotia.android.stock.model.MarketData;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The market summary's poller: every refresh rate seconds it asks the quote server for the market of one symbol
 * (an index, on the default exchange) and hands it to the screen that listens.
 */
public class QuoteRefresher implements Runnable {

	/** Told the market data the server sent. */
	public interface RefreshListener {
		void onMarketUpdate(MarketData marketData);
	}

	private volatile String symbolCode;
	private final int refreshRate;
	private volatile RefreshListener listener;
	private volatile boolean paused;
	private volatile boolean stopped;

	/** refreshRate in seconds. */
	public QuoteRefresher(String symbolCode, int refreshRate) {
		this.symbolCode = symbolCode;
		this.refreshRate = refreshRate;
	}

	public void start() {
		Thread worker = new Thread(this, "QuoteRefresher");
		worker.setDaemon(true);
		worker.start();
	}

	public void setListener(RefreshListener listener) {
		this.listener = listener;
	}

	public synchronized void setSymbolCode(String code) {
		symbolCode = code;
		notifyAll();
	}

	public synchronized void pause() {
		paused = true;
	}

	public synchronized void resume() {
		paused = false;
		notifyAll();
	}

	public synchronized void stop() {
		stopped = true;
		notifyAll();
	}

	@Override
	public void run() {
		while (!stopped) {
			if (!paused) {
				refresh();
			}
			synchronized (this) {
				try {
					if (!stopped) {
						wait(Math.max(refreshRate, 1) * 1000L);
					}
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private void refresh() {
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

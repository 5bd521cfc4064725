package com.valrotia.android.stock;

import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import java.util.List;

/**
 * The shared poller of the listed quotes: every refresh rate seconds (the rate the settings screen stores) it asks
 * the quote server for the quotes of the stock codes the current screen set and hands them to the screen that
 * listens. While paused it neither asks nor tells; resume() and refreshNow() ask at once.
 */
public class QuoteRefresher2 extends Poller {

	/** Told the quotes the server sent for the listed codes. */
	public interface QuoteListener {
		void onQuotesReceived(List<StockQuote2> quotes);
	}

	private final String server;
	private volatile String[] stockCodes;
	private volatile int refreshRate;
	private volatile QuoteListener listener;

	/** server: the quote server of the session; refreshRate in seconds. */
	public QuoteRefresher2(String server, String[] stockCodes, int refreshRate) {
		super("QuoteRefresher2");
		this.server = server;
		this.stockCodes = stockCodes;
		this.refreshRate = refreshRate;
	}

	public void setListener(QuoteListener listener) {
		this.listener = listener;
	}

	public void setStockCodes(String[] codes) {
		stockCodes = codes;
	}

	public synchronized void setRefreshRate(int seconds) {
		refreshRate = seconds;
		notifyAll();
	}

	public synchronized void refreshNow() {
		notifyAll();
	}

	@Override
	protected int interval() {
		return refreshRate;
	}

	@Override
	protected void poll() {
		String[] codes = stockCodes;
		QuoteListener current = listener;
		if (codes == null || codes.length == 0 || current == null) {
			return;
		}
		try {
			String response = QcHttpConnectUtil.getImageQuote(codes, 0);
			List<StockQuote2> quotes = response == null ? null : QuoteParser.parseQuotes(response);
			if (quotes != null && !paused && !stopped) {
				current.onQuotesReceived(quotes);
			}
		} catch (Exception e) {
			AppLogger.log("[QuoteRefresher2] refresh from " + server + " failed: " + e);
		}
	}
}

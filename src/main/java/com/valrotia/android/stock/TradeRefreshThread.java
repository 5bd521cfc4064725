/*
 * Polls the trading server on a daemon worker for the orders of one account that changed, and
 * passes each non-empty batch to a listener. run() sleeps in a timed wait on the object's own
 * monitor, so resume() and stop() can wake it early, and after each wake it refreshes unless
 * paused or stopped. refresh() sends the newest order stamp seen so far, then moves that stamp
 * forward under the same lock setAccount() uses. A reply is dropped if the account changed or
 * polling paused while it was in flight. A refused session ends the loop.
 */
package com.valrotia.android.stock;

import com.valrotia.android.stock.model.TradeAccount;
import com.valrotia.android.stock.model.TradeOrder;
import com.valrotia.android.stock.util.ApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The order book's poller: every refresh rate seconds it asks the trading server for the account's orders that
 * changed since the newest one it has seen and hands them to the order book. While paused it neither asks nor tells.
 */
public class TradeRefreshThread implements Runnable {

	/** Told the orders that changed. */
	public interface TradeRefreshListener {
		void onTradeRefresh(List<TradeOrder> orders);
	}

	private final String userParam;
	private final int refreshRate;
	private final String senderCode;
	private volatile TradeAccount account;
	private volatile TradeRefreshListener listener;
	private volatile boolean paused;
	private volatile boolean stopped;
	/**
	 * Newest order stamp seen for the current account, sent as TIME_STAMP; it is read and advanced
	 * under the object's lock, and is empty until a first order arrives.
	 */
	private String lastUpdated = "";

	/** refreshRate in seconds. */
	public TradeRefreshThread(String userParam, int refreshRate, TradeAccount account, String senderCode) {
		this.userParam = userParam;
		this.refreshRate = refreshRate;
		this.account = account;
		this.senderCode = senderCode;
	}

	/**
	 * A daemon thread, so polling alone does not keep the process alive.
	 */
	public void start() {
		Thread worker = new Thread(this, "TradeRefreshThread");
		worker.setDaemon(true);
		worker.start();
	}

	/** Another account: its orders are followed from its newest one on. */
	public synchronized void setAccount(TradeAccount account) {
		// Compared by reference: passing the same account object keeps the stamp, any other object
		// starts it over from empty.
		if (this.account != account) {
			lastUpdated = "";
		}
		this.account = account;
	}

	public void setListener(TradeRefreshListener listener) {
		this.listener = listener;
	}

	public synchronized void pause() {
		paused = true;
	}

	public synchronized void resume() {
		paused = false;
		notifyAll();
	}

	public boolean isPaused() {
		return paused;
	}

	public synchronized void stop() {
		stopped = true;
		notifyAll();
	}

	@Override
	public void run() {
		while (!stopped) {
			synchronized (this) {
				try {
					// A refresh rate of 0 or less still waits one second; notifyAll from resume()
					// or stop() ends the wait before the timeout.
					wait(Math.max(refreshRate, 1) * 1000L);
				} catch (InterruptedException e) {
					// An interrupt ends the thread without setting stopped.
					return;
				}
			}
			if (!paused && !stopped) {
				refresh();
			}
		}
	}

	private void refresh() {
		// One snapshot, so the request and the later staleness check refer to the same account.
		TradeAccount current = account;
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("TIME_STAMP", lastUpdated);
		// The byte form of the user parameter, when set, is sent instead of the string form.
		if (AppConfig.userParamBytes != null) {
			fields.put("USERPARAMINBYTE", AppConfig.userParamBytes);
		} else {
			fields.put("USERPARAM", userParam);
		}
		fields.put("SENDER_CODE", senderCode);
		fields.put("ACCOUNT_NO", current == null ? "" : current.getAccountNo());
		fields.put("BRANCH_CODE", current == null ? "" : current.getBranchCode());
		if (current != null) {
			fields.put("BROKER_CODE", current.getBrokerCode());
		}
		try {
			String reply = ApiClient.fetchTradeStatus(fields);
			List<TradeOrder> orders = reply == null ? null : ResponseParser.parseTradeOrders(reply);
			if (orders == null || orders.isEmpty()) {
				return;
			}
			synchronized (this) {
				// Stale reply: a batch fetched for a previous account, or one that arrives after
				// pause(), changes neither the stamp nor the listener.
				if (paused || account != current) {
					return;
				}
				for (TradeOrder order : orders) {
					// Stamps compare as strings, so the largest one in the batch wins; orders with
					// no stamp are skipped.
					if (order.getLastUpdated() != null && order.getLastUpdated().compareTo(lastUpdated) > 0) {
						lastUpdated = order.getLastUpdated();
					}
				}
			}
			// Read once outside the lock; the listener runs on this worker thread, not on the UI
			// thread.
			TradeRefreshListener target = listener;
			if (target != null) {
				target.onTradeRefresh(orders);
			}
		} catch (FailedAuthenicationException e) {
			AppLogger.log("[TradeRefreshThread] session refused, stopping: " + e.getMessage());
			// Makes the while loop in run() exit after this pass.
			stopped = true;
		}
	}
}

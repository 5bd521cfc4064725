package com.valrotia.android.stock;

import com.valrotia.android.stock.util.QcHttpConnectUtil;

/**
 * The quote server's keep-alive poller (LoginActivity.pollingThread): every interval seconds (75% of the session's
 * alive timeout) it tells the quote server that the session's access key is still in use. When the server answers
 * that the key has expired, it logs in again and the new session replaces AppConfig.qcSession. The listener hears
 * when the server stops or starts answering.
 */
public class LoadingIndicator implements Runnable {

	/** Told whether the quote server answers the keep-alive. */
	public interface DrawerListener {
		void onConnectionStatusChanged(boolean connected);
	}

	private final String server;
	private final int interval;
	private volatile DrawerListener listener;
	private volatile boolean stopped;
	private boolean connected = true;

	/** interval in seconds; 0 when the server forgets no idle key, and then nothing is polled. */
	public LoadingIndicator(String server, int interval) {
		this.server = server;
		this.interval = interval;
	}

	public void start() {
		Thread worker = new Thread(this, "LoadingIndicator");
		worker.setDaemon(true);
		worker.start();
	}

	public void setListener(DrawerListener listener) {
		this.listener = listener;
	}

	public synchronized void stop() {
		stopped = true;
		notifyAll();
	}

	@Override
	public void run() {
		while (!stopped && interval > 0) {
			synchronized (this) {
				try {
					wait(interval * 1000L);
				} catch (InterruptedException e) {
					return;
				}
			}
			if (!stopped) {
				keepAlive();
			}
		}
	}

	private void keepAlive() {
		QcSession session = AppConfig.qcSession;
		String reply = session == null ? null : QcHttpConnectUtil.keepAlive(session.getAccessKey());
		if (reply != null && ErrorChecker.isAuthError(reply)) {
			AppLogger.log("[LoadingIndicator] access key expired on " + server + ", logging in again");
			AppConfig.qcSession = QcHttpConnectUtil.loginDefault();
		}
		boolean answered = reply != null;
		DrawerListener current = listener;
		if (answered != connected) {
			connected = answered;
			if (current != null) {
				current.onConnectionStatusChanged(answered);
			}
		}
	}
}

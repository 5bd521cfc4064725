package com.valrotia.android.stock;

import android.os.Handler;
import android.os.Looper;

/**
 * The idle timeout of the logged-in session. Once started it counts from the user's last action; when the broker's
 * idle time (settings' idle timeout; none when 0) passes without one, it tells the listener on the main thread and counts as
 * expired until resumed. reset() starts the count again after a user action; pause() stops it (while the idle
 * dialog waits for an answer, or when the timer is dropped); resume() clears the expiry and counts from now.
 */
public class SessionTimer {

	/** Told on the main thread when the session has been idle too long. */
	public interface IdleTimeoutListener {
		void onIdleTimeout(boolean expired);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private IdleTimeoutListener listener;
	private boolean started;
	private boolean paused;
	private boolean expired;

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			expired = true;
			AppLogger.log("[SessionTimer] idle timeout");
			if (listener != null) {
				listener.onIdleTimeout(true);
			}
		}
	};

	public void setListener(IdleTimeoutListener listener) {
		this.listener = listener;
	}

	public void start() {
		started = true;
		schedule();
	}

	/** A user action: the idle time counts from now. */
	public void reset() {
		if (!paused) {
			schedule();
		}
	}

	public void pause() {
		paused = true;
		handler.removeCallbacks(timeout);
	}

	public void resume() {
		paused = false;
		expired = false;
		schedule();
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isExpired() {
		return expired;
	}

	private void schedule() {
		handler.removeCallbacks(timeout);
		int idleMillis = AppConfig.settings.getIdleTimeoutMillis();
		if (started && idleMillis > 0) {
			handler.postDelayed(timeout, idleMillis);
		}
	}
}

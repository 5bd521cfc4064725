package com.valrotia.android.stock;

/**
 * A background daemon thread that polls, then waits its interval, until stopped. While paused it skips the polls;
 * resume and stop wake it at once. The quote stream and the quote refreshers poll through it.
 */
public abstract class Poller implements Runnable {

	protected volatile boolean paused;
	protected volatile boolean stopped;
	private final String name;
	private Thread worker;

	/** name: the name of the poller's thread. */
	protected Poller(String name) {
		this.name = name;
	}

	/** One poll, on the poller's thread. */
	protected abstract void poll();

	/** Seconds to wait after a poll; at least one second is waited. */
	protected abstract int interval();

	public synchronized void start() {
		worker = new Thread(this, name);
		worker.setDaemon(true);
		worker.start();
	}

	public synchronized void pause() {
		paused = true;
	}

	/** Resumes and polls at once. */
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

	public Thread.State getState() {
		return worker == null ? Thread.State.NEW : worker.getState();
	}

	@Override
	public void run() {
		while (!stopped) {
			if (!paused) {
				poll();
			}
			synchronized (this) {
				try {
					if (!stopped) {
						wait(Math.max(interval(), 1) * 1000L);
					}
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}

package com.valrotia.android.stock;

/**
 * A background daemon thread that polls, then waits its interval, until stopped. While paused it skips the polls;
 * resume and stop wake it at once. A stopped poller counts as paused, and resume or start runs it again. The quote
 * stream and the quote refreshers poll through it.
 */
public abstract class Poller implements Runnable {

	protected volatile boolean paused;
	protected volatile boolean stopped;
	private final String name;
	private volatile Thread worker;

	/** name: the name of the poller's thread. */
	protected Poller(String name) {
		this.name = name;
	}

	/** One poll, on the poller's thread. */
	protected abstract void poll();

	/** Seconds to wait after a poll; 0 waits until woken. */
	protected abstract int interval();

	public synchronized void start() {
		stopped = false;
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
		if (stopped) {
			start();
		}
		notifyAll();
	}

	public boolean isPaused() {
		return paused;
	}

	public synchronized void stop() {
		stopped = true;
		paused = true;
		notifyAll();
	}

	public Thread.State getState() {
		return worker == null ? Thread.State.NEW : worker.getState();
	}

	/** Whether this thread is the poller's worker and the poller is not stopped. */
	private boolean running() {
		return !stopped && worker == Thread.currentThread();
	}

	@Override
	public void run() {
		while (running()) {
			if (!paused) {
				poll();
			}
			synchronized (this) {
				try {
					if (running()) {
						wait(interval() * 1000L);
					}
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}

/*
 * Drives SessionTimer on Robolectric's paused main looper. setUp forces a 1000 ms idle timeout,
 * counts expiries in timeouts and starts the timer. idle advances the looper clock, so posted
 * callbacks run without any real waiting.
 */
package com.valrotia.android.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valrotia.android.stock.model.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SessionTimerTest {

	private int timeouts;
	private SessionTimer timer;

	@Before
	public void setUp() {
		AppConfig.settings = new AppSettings() {
			@Override
			public int getIdleTimeoutMillis() {
				return 1000;
			}
		};
		timer = new SessionTimer();
		timer.setListener(expired -> timeouts++);
		timer.start();
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void firesOnceTheIdleTimePassed() {
		// 999 ms stays just short of the 1000 ms timeout, and 2 more cross it, giving exactly one
		// expiry.
		idle(999);
		assertEquals(0, timeouts);
		idle(2);
		assertEquals(1, timeouts);
		assertTrue(timer.isExpired());
	}

	@Test
	public void aUserActionStartsTheCountAgainAndPauseStopsIt() {
		idle(600);
		// Reset at 600 ms restarts the count: after 600 more, 1200 ms have passed since start but
		// only 600 since the reset, so nothing fires.
		timer.reset();
		idle(600);
		assertEquals(0, timeouts);
		timer.pause();
		// While paused, 5000 ms, far past the timeout, bring no expiry.
		idle(5000);
		assertEquals(0, timeouts);
		timer.resume();
		// After resume, 1001 ms are enough to fire once.
		idle(1001);
		assertEquals(1, timeouts);
	}
}

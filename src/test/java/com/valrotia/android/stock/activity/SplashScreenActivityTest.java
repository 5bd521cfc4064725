/*
 * Launches the app and follows its screens to LoginActivity, then checks that the config file
 * named from the package is in SplashScreenActivity.dataDir, which shows that the fetch ran on the
 * way.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valrotia.android.stock.util.PlistFileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

	@Test
	public void launcherReachesLoginThroughTheConfigFetch() throws Exception {
		Activity last = AppStart.follow(LoginActivity.class);

		assertEquals(LoginActivity.class, last.getClass());
		File config = new File(SplashScreenActivity.dataDir, PlistFileUtil.configFileName(last.getPackageName()));
		assertTrue(config.exists());
	}
}

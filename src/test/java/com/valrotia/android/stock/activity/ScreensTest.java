/*
 * Tests two screens that need no login. The tutorial's skip button leads to the broker list or the
 * login screen depending on the LOGIN_TYPE extra, and it sets flags in AppConfig. The order
 * history date picker returns its range only when the from date is not after the to date.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.DatePicker;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.model.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ph.com.utrade.stock.R;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Starts a fresh tutorial for each login type and returns the intent that skipping starts; the
	 * skip must also finish the tutorial.
	 */
	private Intent leaveTutorial(String loginType) {
		Intent start = new Intent().putExtra("LOGIN_TYPE", loginType);
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, start).setup().get();
		tutorial.findViewById(R.id.tutorialSkipButton).performClick();
		assertTrue(tutorial.isFinishing());
		return shadowOf(tutorial).getNextStartedActivity();
	}

	@Test
	public void theTutorialLeadsToTheBrokerListOrTheLoginScreenByLoginType() {
		AppConfig.selectedPackageName = null;
		Intent multi = leaveTutorial("MULTI_LOGIN");
		assertEquals(SelectBrokerHouseActivity.class.getName(), multi.getComponent().getClassName());
		assertTrue(AppConfig.isMultiLogin);
		Intent single = leaveTutorial("SINGLE_LOGIN");
		assertEquals(LoginActivity.class.getName(), single.getComponent().getClassName());
		// The single-login route must supply the package name itself, since the selected package
		// was cleared.
		assertEquals("ph.com.utrade.stock", single.getStringExtra("PARAM_PACKAGE_NAME"));
		assertTrue(AppConfig.tutorialSeen);
	}

	@Test
	public void theOrderHistoryRangeIsReturnedAsYyyyMMddUnlessFromIsAfterTo() {
		// Fresh settings, so the picker does not depend on what earlier tests left in
		// AppConfig.settings.
		AppConfig.settings = new AppSettings();
		OrderHistoryDatePickerActivity picker = Robolectric.buildActivity(OrderHistoryDatePickerActivity.class).setup().get();
		((DatePicker) picker.findViewById(R.id.historyFromPicker)).updateDate(2026, 2, 10);
		((DatePicker) picker.findViewById(R.id.historyToPicker)).updateDate(2026, 1, 28);
		// Months are zero-based, so the from month 2 comes after the to month 1; OK must keep the
		// picker open.
		picker.findViewById(R.id.historyOkButton).performClick();
		assertFalse(picker.isFinishing());

		((DatePicker) picker.findViewById(R.id.historyToPicker)).updateDate(2026, 2, 12);
		// Both dates now fall in month 2, the third month, and come back as yyyyMMdd: 20260310 and
		// 20260312.
		picker.findViewById(R.id.historyOkButton).performClick();
		ShadowActivity shadow = shadowOf(picker);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals("20260310", shadow.getResultIntent().getStringExtra("DATE_FROM"));
		assertEquals("20260312", shadow.getResultIntent().getStringExtra("DATE_TO"));
	}
}

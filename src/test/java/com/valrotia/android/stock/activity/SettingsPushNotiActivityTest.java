/*
 * Robolectric tests of the push notification settings screen, driven the way a user reaches it
 * from the settings list. pushSettings logs in and taps the first row of lv_push_notification to
 * open SettingsPushNotiActivity. flip clicks the toggle, confirms the question and returns the
 * reply. The test flips twice, first to turn push on and then off. Between the two flips the
 * screen is finished and opened again, so the checked state comes from a new screen rather than
 * from the earlier click. The off flip is then checked in the GCM_INFO preferences.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.ToggleButton;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ph.com.utrade.stock.R;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class SettingsPushNotiActivityTest {

	/**
	 * The tap on the first row starts SettingsPushNotiActivity itself, so follow is given no
	 * intent of its own.
	 */
	private static Activity pushSettings() throws Exception {
		Activity settings = SettingsActivityTest.settings("alice", "alice123");
		ListView rows = settings.findViewById(R.id.lv_push_notification);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		return AppStart.follow(null, SettingsPushNotiActivity.class);
	}

	/** Taps the switch and says Yes to the question it asks; returns the text of the answer that follows. */
	private static String flip(Activity screen) throws Exception {
		screen.findViewById(R.id.toggle_notification).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		// Only Yes is pressed, and answer is handed the question so that it returns the dialog
		// shown after it, not the question itself.
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return SettingsActivityTest.answer(screen, question);
	}

	@Test
	public void turningPushOnRegistersTheDeviceWithThePushServerAndOffUnregistersIt() throws Exception {
		Activity push = pushSettings();
		assertFalse(((ToggleButton) push.findViewById(R.id.toggle_notification)).isChecked());
		// Granted after the unchecked start state is checked and before the first flip, which
		// registers the device with the push server.
		shadowOf(push.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		assertTrue(flip(push).contains(push.getString(R.string.stock_alert_enabled_msg)));
		push.finish();
		// the screen shows push on only when the push server answers that it knows this device
		push = AppStart.follow(new android.content.Intent(push, SettingsPushNotiActivity.class), SettingsPushNotiActivity.class);
		ToggleButton toggle = push.findViewById(R.id.toggle_notification);
		// The server's answer comes after the screen is created, so the checked state is polled
		// rather than read once.
		assertTrue(AppStart.await(toggle::isChecked));

		assertTrue(flip(push).contains(push.getString(R.string.stock_alert_deactivated_msg)));
		SharedPreferences gcm = push.getSharedPreferences("GCM_INFO", 0);
		// The default of true means a missing key also fails here, so the flag must be stored and
		// set to false.
		assertFalse(gcm.getBoolean("HAS_DEVICE_REGISTERED", true));
		assertFalse(gcm.contains("GCM_USERNAME"));
	}
}

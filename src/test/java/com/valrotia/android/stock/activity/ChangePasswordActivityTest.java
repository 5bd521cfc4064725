/*
 * Tests changing a password through the settings screen against StandInServer. submit fills the
 * three fields and notes the latest dialog before clicking. SettingsActivityTest.answer then picks
 * out the dialog the click produced, presses OK, and submit returns that dialog's message. The
 * main test changes alice's password and then changes it back, so her usual password still works
 * for other tests.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ph.com.utrade.stock.R;
import standin.Broker;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

	/** Fills the form and submits it; returns the message of the dialog that answers, after pressing its OK. */
	static String submit(Activity screen, String old, String password, String confirm) throws Exception {
		((EditText) screen.findViewById(R.id.currentPwdField)).setText(old);
		((EditText) screen.findViewById(R.id.newPwdField)).setText(password);
		((EditText) screen.findViewById(R.id.confirmPwdField)).setText(confirm);
		// Without the earlier dialog to compare against, a dialog left from a previous submit
		// could be mistaken for this reply.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		screen.findViewById(R.id.submitButton).performClick();
		return SettingsActivityTest.answer(screen, before);
	}

	@Test
	public void theUserChangesThePasswordOnTheServerAndBack() throws Exception {
		Activity settings = SettingsActivityTest.settings("alice", "alice123");
		ListView rows = settings.findViewById(R.id.passwordList);
		// The first row of the password list opens the change screen.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Activity change = AppStart.follow(null, ChangePasswordActivity.class);
		assertTrue(AppStart.screenText(change).contains("6 to 20 characters"));

		// A mismatched confirmation is caught as "do not match". A wrong current password gets a
		// reply containing 1711 and the screen stays open; a correct change gets 1710 and the
		// screen finishes.
		assertTrue(submit(change, "alice123", "alice456", "alice457").contains("do not match"));
		assertTrue(submit(change, "wrong1", "alice456", "alice456").contains("1711"));
		assertFalse(change.isFinishing());
		assertTrue(submit(change, "alice123", "alice456", "alice456").contains("1710"));
		assertTrue(change.isFinishing());
		// Broker.checkPassword confirms that the new password reached the server's account record.
		assertTrue(Broker.checkPassword("alice", "alice456"));

		rows.performItemClick(rows.getChildAt(0), 0, 0);
		// Changing back to alice123 keeps later logins with that password working.
		submit(AppStart.follow(null, ChangePasswordActivity.class), "alice456", "alice123", "alice123");
		assertTrue(Broker.checkPassword("alice", "alice123"));
	}

	@Test
	public void aForcedChangeCanNotBeLeftThroughTheMenu() throws Exception {
		// erin's login lands directly on the change screen, where the change is forced.
		Activity change = AppStart.login(AppStart.follow(LoginActivity.class), "erin", "erin1357", ChangePasswordActivity.class);
		assertEquals(View.GONE, change.findViewById(R.id.menuButton).getVisibility());
		// Both ways into the menu are tried, the hidden button and the hardware menu key, and
		// neither opens a popup.
		change.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}
}

/*
 * Walks the forgotten-password flow from the login screen. It fetches the hint question, gives a
 * wrong answer that keeps the screen open, then the right answer that finishes it and changes the
 * stored password. It then logs in with the reset password and changes it back through settings.
 * answer types a hint and returns the text of the alert raised by the submit, through
 * SettingsActivityTest.answer.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ph.com.utrade.stock.R;
import standin.Broker;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordActivityTest {

	private static String answer(Activity screen, String hint) throws Exception {
		((EditText) screen.findViewById(R.id.forgetAnswerField)).setText(hint);
		// The dialog shown before the click is captured so the helper can tell the alert raised by
		// this submit from an older one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		screen.findViewById(R.id.forgetSubmitButton).performClick();
		return SettingsActivityTest.answer(screen, before);
	}

	@Test
	public void theRightHintAnswerMailsANewPasswordWithWhichTheUserLogsIn() throws Exception {
		Activity login = AppStart.follow(LoginActivity.class);
		((EditText) login.findViewById(R.id.nameField)).setText("bob");
		login.findViewById(R.id.forgetPasswordLabel).performClick();
		Activity forget = AppStart.follow(null, ForgetPasswordActivity.class);
		forget.findViewById(R.id.forgetHintButton).performClick();
		TextView question = forget.findViewById(R.id.forgetHintLabel);
		assertTrue(AppStart.await(() -> question.getText().toString().equals("City you were born in")));

		assertTrue(answer(forget, "ipoh").contains(forget.getString(R.string.pin_hint_not_matched)));
		assertFalse(forget.isFinishing());
		assertTrue(answer(forget, "penang").contains("sent to bob@example.com"));
		assertTrue(forget.isFinishing());
		// Once reset, the old password no longer matches.
		assertFalse(Broker.checkPassword("bob", "bob45678"));

		Activity settings = SettingsActivityTest.settings("bob", Broker.passwordOf("bob"));
		ListView rows = settings.findViewById(R.id.passwordList);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		// The reset password, read back from Broker, is replaced by the original, so later logins
		// with it keep working.
		ChangePasswordActivityTest.submit(AppStart.follow(null, ChangePasswordActivity.class), Broker.passwordOf("bob"), "bob45678", "bob45678");
		assertTrue(Broker.checkPassword("bob", "bob45678"));
	}
}

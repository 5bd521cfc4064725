/*
 * Resets the trading PIN through the forgotten-PIN screen reached from settings row 2. It checks
 * the empty, wrong and right hint answers by their alert texts. It then changes the reset PIN back
 * through settings row 1 and the change screen.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
public class ForgetPinActivityTest {

	private static String answer(Activity screen, String hint) throws Exception {
		((EditText) screen.findViewById(R.id.hintField)).setText(hint);
		android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		screen.findViewById(R.id.submitButton).performClick();
		return SettingsActivityTest.answer(screen, before);
	}

	@Test
	public void theRightHintAnswerResetsThePinWhichTheUserThenChanges() throws Exception {
		Activity settings = SettingsActivityTest.settings("bob", "bob45678");
		ListView rows = settings.findViewById(R.id.passwordList);
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		Activity forget = AppStart.follow(null, ForgetPinActivity.class);
		TextView question = forget.findViewById(R.id.hintLabel);
		// Waits for the question to arrive, then asserts the full text, so a partial update cannot
		// pass.
		AppStart.await(() -> question.getText().toString().startsWith("City"));
		assertEquals("City you were born in?", question.getText().toString());

		// An empty answer is refused with the key-in prompt, a message distinct from the mismatch
		// message.
		assertTrue(answer(forget, "").contains(forget.getString(R.string.keyin_hint_answer)));
		assertTrue(answer(forget, "ipoh").contains(forget.getString(R.string.pin_hint_not_matched)));
		assertTrue(answer(forget, "Penang").contains(forget.getString(R.string.pin_reset_success_msg)));
		// After success the PIN differs from the original, which the rest of the test restores.
		assertFalse(Broker.pinOf("bob").equals("135790"));

		ListView back = AppStart.follow(null, SettingsActivity.class).findViewById(R.id.passwordList);
		back.performItemClick(back.getChildAt(1), 1, 1);
		Activity change = AppStart.follow(null, ChangePasswordActivity.class);
		assertTrue(ChangePasswordActivityTest.submit(change, Broker.pinOf("bob"), "135790", "135790").contains("1803"));
		assertTrue(change.isFinishing());
		// Restoring the original PIN keeps other tests that enter it working.
		assertEquals("135790", Broker.pinOf("bob"));
	}
}

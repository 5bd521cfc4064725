/*
 * Starts WidgetDialogActivity with a title and a message extra and expects both on screen as one
 * text joined by a space. It then expects the activity to finish once the dialog's negative button
 * is clicked.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class WidgetDialogActivityTest {

	@Test
	public void aNotificationIsShownAndClosingItLeavesTheDialog() throws Exception {
		Intent notice = new Intent().putExtra("title", "Order 12 for AAA").putExtra("message", "was rejected by the exchange.");
		WidgetDialogActivity dialog = Robolectric.buildActivity(WidgetDialogActivity.class, notice).setup().get();
		assertTrue(AppStart.screenText(dialog).contains("Order 12 for AAA was rejected by the exchange."));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// AppStart.await idles the main looper every 100 ms until the activity reports finishing
		// or 15 seconds pass, so work the click posts gets to run.
		AppStart.await(dialog::isFinishing);
		assertTrue(dialog.isFinishing());
	}
}

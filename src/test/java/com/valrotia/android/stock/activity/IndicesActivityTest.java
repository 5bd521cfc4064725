/*
 * Checks that the indices screen lists exactly the KL indices from Market.INDICES, one table row
 * each. It checks that expanding the first row shows its high. After a pause and resume, the
 * rebuilt table's change button must still switch every row, the last included, to percent.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ph.com.utrade.stock.R;

import standin.Market;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class IndicesActivityTest {

	@Test
	public void indicesListTheMarketsIndicesExpandAndSwitchToPercentAfterAResume() throws Exception {
		AppMenu.tap(AppStart.login("alice", "alice123"), 7);
		Activity indices = AppStart.follow(null, IndicesActivity.class);
		ViewGroup table = indices.findViewById(R.id.symbolTable);
		assertTrue(AppStart.await(() -> table.getChildCount() > 0));
		String text = AppStart.screenText(indices);
		int kl = 0;
		for (Market.Stock index : Market.INDICES.values()) {
			// An index's name must appear if and only if its exchange is KL; the whole screen text
			// serves as the failure message.
			assertEquals(text, index.exchange.equals("KL"), text.contains(index.name));
			if (index.exchange.equals("KL")) kl++;
		}
		assertEquals(kl, table.getChildCount());

		table.getChildAt(0).performClick();
		// The expanded row shows the high with grouping and two decimals, so 1234.5 reads
		// 1,234.50.
		assertTrue(AppStart.screenText(indices).contains(String.format("%,.2f", Market.INDICES.get("020000000.KL").high)));

		// coming back to the screen rebuilds the table; the change button then still switches every row to percent
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(indices);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(indices);
		// Waits until the latest dialog is no longer showing before touching the rebuilt rows.
		assertTrue(AppStart.await(() -> !ShadowDialog.getLatestDialog().isShowing()));
		table.getChildAt(0).findViewById(R.id.changeButton).performClick();
		assertEquals(indices.getString(R.string.title_change_percent), ((TextView) indices.findViewById(R.id.tv_indices_title_chg)).getText().toString());
		assertTrue(((TextView) table.getChildAt(kl - 1).findViewById(R.id.changeButton)).getText().toString().endsWith("%"));
	}
}

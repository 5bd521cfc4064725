/*
 * Drives three custom views directly, outside any app screen. A PieView is drawn into a bitmap and
 * its pixels are read back. A CustomIconMenu is shown as a popup and tapped. A
 * TryRefreshableView's pull checks are read against the static ListState.pageIndex.
 */
package com.valrotia.android.stock.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;

import com.valrotia.android.stock.ListState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import ph.com.utrade.stock.R;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pieSlicesArePaintedInTheColourOfTheirIdClockwiseFromTheTop() {
		PieView pie = new PieView(RuntimeEnvironment.getApplication());
		ArrayList<PieSlice> slices = new ArrayList<PieSlice>();
		slices.add(new PieSlice(50, Color.RED));
		slices.add(new PieSlice(50, Color.BLUE));
		pie.setData(slices);
		// The view gets the same 100 by 100 bounds as the bitmap it is drawn into.
		pie.layout(0, 0, 100, 100);
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		pie.draw(new Canvas(bitmap));

		// With two equal slices each takes half the circle around the centre (50, 50). The test
		// expects the first slice, red, on the right of the centre, at x 70, and the second, blue,
		// on the left, at x 30.
		assertEquals(Color.RED, bitmap.getPixel(70, 80));
		assertEquals(Color.BLUE, bitmap.getPixel(30, 20));
	}

	@Test
	public void tappingAMenuIconReportsItsItemAndClosesTheMenu() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A one-element array lets the anonymous listener hand the clicked item back, since a
		// captured local cannot be reassigned.
		final MenuItem[] clicked = new MenuItem[1];
		CustomIconMenu menu = new CustomIconMenu(activity, new CustomIconMenu.ItemClickListener() {
			public void onItemClick2(MenuItem item) {
				clicked[0] = item;
			}
		}, LayoutInflater.from(activity));
		menu.setDismissOnClick(true);
		MenuItem item = new MenuItem();
		item.setId(5);
		item.setIcon(android.R.drawable.star_off);
		item.setSelectedIcon(android.R.drawable.star_on);
		ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		items.add(item);
		menu.setItems(items);

		menu.show(activity.getWindow().getDecorView());
		// The popup is found as the latest one the application shadow recorded, and the click goes
		// to the icon view inside its content.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.menuItemIcon).performClick();

		assertEquals(5, clicked[0].getId());
		assertFalse(menu.isShowing());
	}

	@Test
	public void theListPullsNeitherBeforeTheFirstPageNorPastTheLast() {
		TryRefreshableView view = new TryRefreshableView(RuntimeEnvironment.getApplication());
		// With 45 items the test treats page index 2 as the last page and index 0 as the first.
		view.total = 45;
		// ListState.pageIndex is static, so its value is shared with every other user of ListState
		// in this process and stays at 2 after this test.
		ListState.pageIndex = 0;
		assertFalse(view.canPullTop());
		assertTrue(view.canPullBottom());
		ListState.pageIndex = 2;
		assertTrue(view.canPullTop());
		assertFalse(view.canPullBottom());
	}
}

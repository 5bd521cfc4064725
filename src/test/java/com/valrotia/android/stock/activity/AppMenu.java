package com.valrotia.android.stock.activity;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.valrotia.android.stock.custom.CustomIconMenu;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.custom.MenuItem;

import java.lang.reflect.Field;
import java.util.List;

import ph.com.utrade.stock.R;

/** Taps an item of the app's own menu (MainActivity's menu button and the CustomIconMenu popup it opens). */
final class AppMenu {

	/** Opens the menu of screen and taps the item whose menu id is id (the case of MainActivity.onItemClick2). */
	static void tap(Activity screen, int id) throws Exception {
		screen.findViewById(R.id.menuButton).performClick();
		CustomIconMenu menu = (CustomIconMenu) field(MainActivity.class, "menuController").get(screen);
		List<?> items = (List<?>) field(CustomIconMenu.class, "items").get(menu);
		ViewGroup icons = ((PopupWindow) field(CustomIconMenu.class, "popupWindow").get(menu)).getContentView()
				.findViewById(R.id.customMenuLayout);
		for (int i = 0; i < items.size(); i++) {
			if (((MenuItem) items.get(i)).getId() == id) {
				icons.getChildAt(i).findViewById(R.id.menuItemIcon).performClick();
				return;
			}
		}
		throw new AssertionError("no menu item " + id);
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}

/*
 * Tests of WatchlistActivity, opened as menu item 3: creating, renaming and deleting watchlists,
 * and adding stocks to them. With no watchlist, the watchlist button opens the name dialog
 * straight away. Otherwise it opens a popup whose table rows select a watchlist on click and offer
 * rename or delete on long press, and whose new button opens the name dialog. After the name
 * dialog's OK the main looper is idled, so its result is on screen before the next step. Each test
 * deletes what it creates, so the next test starts with no watchlists.
 */
package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ph.com.utrade.stock.R;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class WatchlistActivityTest {

	static Activity open(Activity from) throws Exception {
		AppMenu.tap(from, 3);
		return AppStart.follow(null, WatchlistActivity.class);
	}

	/** Types the name into the open name dialog and confirms it. */
	static void name(String name) {
		// The name dialog is the latest one shown, an AlertDialog whose custom view is the text
		// field.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main-thread work queued by OK before the caller checks the outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View menuRow(int row) {
		return ((TableLayout) popup().findViewById(R.id.watchlistTable)).getChildAt(row);
	}

	static View popup() {
		// Returns the latest popup of the application, so the watchlist button has to be clicked
		// first.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Opens the name dialog through the watchlist menu's new button. */
	static void newWatchlist(Activity watchlists) {
		watchlists.findViewById(R.id.watchlistButton).performClick();
		popup().findViewById(R.id.newButton).performClick();
	}

	/** Long-presses a watchlist in the watchlist menu and picks rename (0) or delete (1). */
	static void longPress(Activity watchlists, int row, int action) {
		watchlists.findViewById(R.id.watchlistButton).performClick();
		menuRow(row).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(action);
	}

	static boolean shows(Activity watchlists, String text) throws Exception {
		Button button = watchlists.findViewById(R.id.watchlistButton);
		// The button names the selected watchlist, or says that none exists.
		return AppStart.await(() -> button.getText().toString().equals(text));
	}

	@Test
	public void aWatchlistIsCreatedRenamedAndDeletedThroughTheMenu() throws Exception {
		Activity watchlists = open(AppStart.login("alice", "alice123"));
		assertTrue(shows(watchlists, "No watchlist found."));
		watchlists.findViewById(R.id.watchlistButton).performClick();
		name("Tech");
		assertTrue(shows(watchlists, "Tech"));
		newWatchlist(watchlists);
		name("Value");
		assertTrue(shows(watchlists, "Value"));
		watchlists.findViewById(R.id.watchlistButton).performClick();
		// Row 0 is Tech, the first one created; selecting it puts its name back on the button.
		menuRow(0).performClick();
		assertTrue(shows(watchlists, "Tech"));
		longPress(watchlists, 0, 0);
		name("Growth");
		assertTrue(shows(watchlists, "Growth"));
		// Deleting Growth, the selected list, selects Value, the one left.
		longPress(watchlists, 0, 1);
		assertTrue(shows(watchlists, "Value"));
		longPress(watchlists, 0, 1);
		assertTrue(shows(watchlists, "No watchlist found."));
	}

	/** Long-presses the first stock of the quote list, picks "Add to Watchlist" and then the first watchlist. */
	static void addFirstStock(Activity quotes) throws Exception {
		((TableLayout) quotes.findViewById(R.id.symbolTable)).getChildAt(0).performLongClick();
		// Item 2 of the stock's long-press list adds it to a watchlist. The chooser is awaited by
		// its title before its first watchlist, the only one here, is picked.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		AppStart.await(() -> "Add to Watchlist".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
	}

	@Test
	public void aStockLongPressedInTheQuoteListIsAddedToTheChosenWatchlist() throws Exception {
		Activity quotes = QuoteActivityTest.loggedIn();
		Activity watchlists = open(quotes);
		watchlists.findViewById(R.id.watchlistButton).performClick();
		name("Mine");
		assertTrue(shows(watchlists, "Mine"));

		addFirstStock(quotes);
		assertTrue(AppStart.await(() -> "Added to watchlist Mine".equals(ShadowToast.getTextOfLatestToast())));
		watchlists = open(quotes);
		ListView symbols = watchlists.findViewById(R.id.watchlistSymbolList);
		// Opened again so the screen loads the list with the stock in it; a count of one shows it
		// was added once.
		assertTrue(AppStart.await(() -> symbols.getAdapter() != null && symbols.getAdapter().getCount() == 1));

		// adding it again is refused before the request
		addFirstStock(quotes);
		assertTrue(AppStart.await(() -> "This stock is already in the watchlist.".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
		// Deleting the only watchlist leaves none for the next test.
		longPress(watchlists, 0, 1);
		assertTrue(shows(watchlists, "No watchlist found."));
	}

	/** The message of the alert the name dialog's OK shows for the typed name. */
	static String refusal(String name) {
		name(name);
		// The message is read before OK closes the alert.
		String message = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	@Test
	public void namesMustBeNonBlankShortPlainAndNewAndTheNumberOfWatchlistsIsCapped() throws Exception {
		Activity watchlists = open(AppStart.login("alice", "alice123"));
		watchlists.findViewById(R.id.watchlistButton).performClick();
		name("My_List");
		assertTrue(shows(watchlists, "My_List"));
		assertEquals("Please make sure that you did not leave the name blank.", refusal("  "));
		// The name has 21 characters, one more than the 20 allowed.
		assertEquals("Please make sure the name that you type does not exceed 20 characters.", refusal("A name of twenty-one!"));
		assertEquals("Please use only letters (a-z or A-Z), numbers (0-9) and symbol (space-_) in this field.", refusal("a/b"));
		// My_List exists and "my list" is refused as the same name, so the comparison ignores case
		// and treats _ and a space alike.
		assertEquals("Watchlist with the name \"my list\" already exist", refusal("my list"));
		name("List 2");
		assertTrue(shows(watchlists, "List 2"));
		// With My_List and List 2, lists 3 to 5 make five. The next press of the new button shows
		// the maximum title instead of the name dialog, so the cap is five.
		for (int i = 3; i <= 5; i++) {
			newWatchlist(watchlists);
			name("List " + i);
			assertTrue(shows(watchlists, "List " + i));
		}
		newWatchlist(watchlists);
		assertEquals("Reach Maximum Number of Watchlist", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// deleting the selected watchlist selects the first one left
		longPress(watchlists, 4, 1);
		// Row 4 was List 5, the selected one. After that, each first row is deleted in turn, and
		// the button shows the next first list.
		for (String next : new String[] {"My_List", "List 2", "List 3", "List 4"}) {
			assertTrue(shows(watchlists, next));
			longPress(watchlists, 0, 1);
		}
		assertTrue(shows(watchlists, "No watchlist found."));
	}
}

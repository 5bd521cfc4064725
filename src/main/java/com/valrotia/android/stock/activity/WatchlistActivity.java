/*
 * Loads the user's watchlists from the server, shows the stocks of one of them, and lets the user
 * create, rename, delete and switch watchlists through the WatchlistMenu. Every server call runs
 * in a fresh WatchlistTask. onCreate starts the list load, and the menu callbacks start DETAILS,
 * SAVE or DELETE tasks. A finished SAVE or DELETE starts another list load, whose showWatchlists
 * picks a selection and calls onWatchlistSelected, which starts a DETAILS load. The fields
 * watchlists and selectedWatchlist are shared between the click listeners, the menu callbacks and
 * the task results.
 */
package com.valrotia.android.stock.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.FailedAuthenicationException;
import com.valrotia.android.stock.ResponseParser;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.custom.WatchlistMenu;
import com.valrotia.android.stock.model.Watchlist;
import com.valrotia.android.stock.util.ApiClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ph.com.utrade.stock.R;

/**
 * The user's watchlists: the watchlist button opens the WatchlistMenu, which selects a watchlist to list its stocks
 * ("CODE.EXCHANGE"), creates, renames or deletes one; tap a stock to open its quote screen.
 */
public class WatchlistActivity extends MainActivity implements WatchlistMenu.WatchlistMenuListener {

	/**
	 * Message shown when a SAVE or DELETE fails; a failed list or DETAILS load uses the
	 * watchlist_load_failed string instead.
	 */
	private static final String UPDATE_FAILED = "ERROR_1019-Fail To Update Selected Watchlist.\nPlease try again later.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.";

	private Button watchlistButton;
	private ListView symbolList;
	private WatchlistMenu watchlistMenu;
	/**
	 * Starts empty, so until the first list load finishes the button opens the new-watchlist
	 * dialog; each list load replaces it as a whole.
	 */
	private List<Watchlist> watchlists = new ArrayList<Watchlist>();
	/**
	 * Kept across reloads and matched by id in showWatchlists; null when no watchlist exists.
	 */
	private Watchlist selectedWatchlist;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watchlist);
		titleView.setText(getResources().getString(R.string.watchlist_title));
		iconView.setImageResource(AppConfig.settings.getIconResource());

		watchlistButton = (Button) findViewById(R.id.watchlistButton);
		symbolList = (ListView) findViewById(R.id.watchlistSymbolList);
		symbolList.setEmptyView(findViewById(R.id.watchlistEmptyLabel));
		watchlistMenu = new WatchlistMenu(this, this, getLayoutInflater());
		watchlistMenu.setDismissOnSelect(true);

		watchlistButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (sessionTimer != null && !sessionIdle) {
					sessionTimer.reset();
				}
				// With no watchlist the menu shows nothing, so the name dialog for a first one opens instead.
				if (watchlists.isEmpty()) {
					// Id "0" is the placeholder a new watchlist carries until onWatchlistNamed
					// assigns the next free id.
					watchlistMenu.showNewWatchlistDialog("0", true);
				} else if (watchlistMenu.isDisplayed()) {
					watchlistMenu.dismissMenu();
				} else {
					watchlistMenu.showMenu(watchlistButton, selectedWatchlist);
				}
			}
		});
		symbolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (sessionTimer != null && !sessionIdle) {
					sessionTimer.resume();
				}
				Intent intent = new Intent();
				// The row items are the "CODE.EXCHANGE" strings from the DETAILS load, passed on
				// as the stock's symbol code.
				intent.putExtra("SYMBOL_CODE", (String) parent.getItemAtPosition(position));
				intent.putExtra("RESTART_ACTIVITY", true);
				intent.setClass(WatchlistActivity.this, StockActivity.class);
				startActivity(intent);
			}
		});

		// No arguments means a list load; its result selects a watchlist and so triggers the first
		// DETAILS load.
		new WatchlistTask().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		appContext = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the popup so it is not left attached to the window while the activity is away.
		watchlistMenu.dismissMenu();
	}

	public void onNewWatchlist() {
	}

	public void onRenameCancelled(EditText editText) {
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	public void onDeleteWatchlist(String watchlistId) {
		// The list is reloaded once the delete succeeds; if the deleted watchlist was selected,
		// its id no longer matches and the first remaining one takes over.
		new WatchlistTask().execute("DELETE", watchlistId);
	}

	/** A new watchlist (id "0") takes the highest id in use plus one. */
	public void onWatchlistNamed(String watchlistName, String watchlistId, boolean isNew) {
		// Example: ids in use 1, 2 and 5 give 6; with no watchlists maxId stays 0 and the new id
		// is 1. Every id must parse as an int, or parseInt throws NumberFormatException.
		if (isNew) {
			int maxId = 0;
			for (Watchlist watchlist : watchlists) {
				maxId = Math.max(maxId, Integer.parseInt(watchlist.getId()));
			}
			watchlistId = String.valueOf(maxId + 1);
		}
		// A rename keeps the id it came with; a create and a rename both reach the server as the
		// same SAVE.
		new WatchlistTask().execute("SAVE", watchlistId, watchlistName);
	}

	public void onWatchlistSelected(Watchlist watchlist) {
		selectedWatchlist = watchlist;
		// The button shows the name at once, before the stocks arrive.
		watchlistButton.setText(watchlist.getName());
		new WatchlistTask().execute("DETAILS", watchlist.getId());
	}

	/**
	 * Without parameters it loads the list of watchlists; DETAILS id loads that watchlist's stocks; SAVE id name creates
	 * or renames a watchlist and DELETE id removes one, both then reloading the list.
	 */
	private class WatchlistTask extends AsyncTask<String, Void, Exception> {
		/**
		 * Stays LIST when execute gets no parameters, which is how onPostExecute tells a list load
		 * apart.
		 */
		private String action = "LIST";
		private String watchlistId;
		private List<Watchlist> loadedWatchlists;
		/**
		 * Set only by a DETAILS load.
		 */
		private String[] symbols;

		@Override
		protected Exception doInBackground(String... params) {
			Map<String, Object> args = new HashMap<String, Object>();
			// The user parameter goes either as bytes or as the stored string, depending on the
			// config switch; the sender code goes with every call.
			if (AppConfig.settings.isUserParamInBytes()) {
				args.put("USERPARAMINBYTE", AppConfig.userParamBytes);
			} else {
				args.put("USERPARAM", prefs.getString("ATP_USER_PARAM", null));
			}
			args.put("SENDER_CODE", prefs.getString("SENDER_CODE", null));
			try {
				// The list load needs no watchlist id, so it returns before params[1] is read.
				if (params.length == 0) {
					String data = ApiClient.getWatchlists(args);
					if (data == null) {
						throw new Exception(getResources().getString(R.string.watchlist_load_failed));
					}
					loadedWatchlists = ResponseParser.parseWatchlists(data);
					return null;
				}
				action = params[0];
				// Every call with parameters passes an id second; SAVE also needs the name third.
				watchlistId = params[1];
				args.put("FAVORATE_ID", watchlistId);
				if (action.equals("DETAILS")) {
					String data = ApiClient.getWatchlistDetails(args);
					if (data == null) {
						throw new Exception(getResources().getString(R.string.watchlist_load_failed));
					}
					symbols = ResponseParser.parseWatchlistDetails(data);
				} else if (action.equals("SAVE")) {
					args.put("FAVORATE_NAME", params[2]);
					args.put("PARAM_STRING", prefs.getString("ATP_PARAM_STRING", null));
					if (!ApiClient.updateWatchlist(args)) {
						throw new Exception(UPDATE_FAILED);
					}
				} else if (!ApiClient.deleteWatchlist(args)) {
					throw new Exception(UPDATE_FAILED);
				}
			} catch (Exception e) {
				// Errors are returned instead of thrown, so that onPostExecute, which runs on the
				// UI thread, can report them.
				return e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Exception error) {
			// An authentication failure gets its own screen; any other error is shown as a toast
			// with its message, and nothing is reloaded.
			if (error instanceof FailedAuthenicationException) {
				showEncryptionKeyExpired();
			} else if (error != null) {
				Toast.makeText(WatchlistActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
			} else if (action.equals("LIST")) {
				showWatchlists();
			} else if (action.equals("DETAILS")) {
				symbolList.setAdapter(new ArrayAdapter<String>(WatchlistActivity.this, android.R.layout.simple_list_item_1,
						new ArrayList<String>(Arrays.asList(symbols))));
			} else {
				// A saved watchlist becomes the selection; a deleted one gives way to the first left (showWatchlists).
				if (action.equals("SAVE")) {
					// Only the id is needed, because showWatchlists matches by id and then swaps
					// in the full entry from the fresh list.
					selectedWatchlist = new Watchlist();
					selectedWatchlist.setId(watchlistId);
				}
				new WatchlistTask().execute();
			}
		}

		/** Hands the loaded list to the menu and shows the selected watchlist, kept by id, else the first. */
		private void showWatchlists() {
			watchlists = loadedWatchlists;
			watchlistMenu.dismissMenu();
			try {
				// A failure while handing the list to the menu is printed and does not stop the
				// selection below.
				watchlistMenu.setWatchlists(watchlists);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Example: with selected id "3" and loaded ids 1, 3 and 4, the loop picks 3; if 3 is
			// gone, the first entry, 1, stays; if several entries share the id, the last one wins
			// because the loop never stops early.
			Watchlist selection = watchlists.isEmpty() ? null : watchlists.get(0);
			for (Watchlist watchlist : watchlists) {
				if (selectedWatchlist != null && watchlist.getId().equals(selectedWatchlist.getId())) {
					selection = watchlist;
				}
			}
			if (selection == null) {
				selectedWatchlist = null;
				watchlistButton.setText(getResources().getString(R.string.no_watchlist_found));
				symbolList.setAdapter(null);
			} else {
				// This starts a DETAILS task, so every successful list load with at least one
				// watchlist ends by reloading the selected watchlist's stocks.
				onWatchlistSelected(selection);
			}
		}
	}
}

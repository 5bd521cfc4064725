package com.valrotia.android.stock.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.FailedAuthenicationException;
import com.valrotia.android.stock.ResponseParser;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.model.Watchlist;
import com.valrotia.android.stock.util.ApiClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ph.com.utrade.stock.R;

/**
 * The user's watchlists: choose one to list its stocks ("CODE.EXCHANGE"), tap a stock to open
 * its quote screen.
 */
public class WatchlistActivity extends MainActivity {

	private Spinner watchlistSpinner;
	private ListView symbolList;
	private List<Watchlist> watchlists = new ArrayList<Watchlist>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watchlist);
		titleView.setText(getResources().getString(R.string.watchlist_title));
		iconView.setImageResource(AppConfig.settings.getIconResource());

		watchlistSpinner = (Spinner) findViewById(R.id.watchlistSpinner);
		symbolList = (ListView) findViewById(R.id.watchlistSymbolList);
		symbolList.setEmptyView(findViewById(R.id.watchlistEmptyLabel));

		watchlistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				new WatchlistTask().execute(watchlists.get(position).getId());
			}

			public void onNothingSelected(AdapterView<?> parent) {
				symbolList.setAdapter(null);
			}
		});
		symbolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (sessionTimer != null && !sessionIdle) {
					sessionTimer.resume();
				}
				Intent intent = new Intent();
				intent.putExtra("SYMBOL_CODE", (String) parent.getItemAtPosition(position));
				intent.putExtra("RESTART_ACTIVITY", true);
				intent.setClass(WatchlistActivity.this, StockActivity.class);
				startActivity(intent);
			}
		});

		new WatchlistTask().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		appContext = this;
	}

	/**
	 * Without a watchlist id it loads the list of watchlists, with one that watchlist's stocks.
	 */
	private class WatchlistTask extends AsyncTask<String, Void, Exception> {
		private String watchlistId;
		private List<Watchlist> loadedWatchlists;
		private String[] symbols;

		@Override
		protected Exception doInBackground(String... params) {
			Map<String, Object> args = new HashMap<String, Object>();
			if (AppConfig.settings.isUserParamInBytes()) {
				args.put("USERPARAMINBYTE", AppConfig.userParamBytes);
			} else {
				args.put("USERPARAM", prefs.getString("ATP_USER_PARAM", null));
			}
			args.put("SENDER_CODE", prefs.getString("SENDER_CODE", null));
			try {
				if (params.length == 0) {
					String data = ApiClient.getWatchlists(args);
					if (data == null) {
						throw new Exception(getResources().getString(R.string.watchlist_load_failed));
					}
					loadedWatchlists = ResponseParser.parseWatchlists(data);
				} else {
					watchlistId = params[0];
					args.put("FAVORATE_ID", watchlistId);
					String data = ApiClient.getWatchlistDetails(args);
					if (data == null) {
						throw new Exception(getResources().getString(R.string.watchlist_load_failed));
					}
					symbols = ResponseParser.parseWatchlistDetails(data);
				}
			} catch (Exception e) {
				return e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Exception error) {
			if (error instanceof FailedAuthenicationException) {
				showEncryptionKeyExpired();
			} else if (error != null) {
				Toast.makeText(WatchlistActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
			} else if (watchlistId == null) {
				watchlists = loadedWatchlists;
				List<String> names = new ArrayList<String>();
				for (Watchlist watchlist : watchlists) {
					names.add(watchlist.getName());
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(WatchlistActivity.this, android.R.layout.simple_spinner_item, names);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				watchlistSpinner.setAdapter(adapter);
			} else {
				symbolList.setAdapter(new ArrayAdapter<String>(WatchlistActivity.this, android.R.layout.simple_list_item_1,
						new ArrayList<String>(Arrays.asList(symbols))));
			}
		}
	}
}

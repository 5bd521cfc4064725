/*
 * Shows the news categories that have at least one item in the current country's news feed, and
 * opens a filtered list when a row is tapped. A background task first builds the shared category
 * name table and index map once, then takes the feed from the shared news cache or the server and
 * parses it into allNews; when it finishes, the table is rebuilt. A tapped row copies its matching
 * items into selectedNews, hands that list to the application object and starts NewsItemActivity.
 * onResume keeps the shared quote stream running and listening here, and status callbacks end the
 * session when it has expired.
 */
package com.valrotia.android.stock.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.model.NewsCategory;
import com.valrotia.android.stock.model.NewsItem;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.QuoteParser;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ph.com.utrade.stock.R;

public class NewsCategoryActivity extends MainActivity implements QuoteStream.QuoteListener, QuoteRefresher2.QuoteListener {

	/**
	 * Row id of the last tapped category, which is also its index into AppLogger.categoryNames and
	 * the value stored for its code in the category map.
	 */
	private int selectedIndex;
	private QuoteStream session;
	/**
	 * True only from onCreate until the first onResume, so that resume skips a rebuild the load
	 * task already performs when it completes.
	 */
	private boolean firstResume;
	private String newsData;
	/**
	 * Items of the tapped category; emptied and refilled on every row tap before being handed to
	 * the application object.
	 */
	private List<NewsItem> selectedNews = new ArrayList<NewsItem>();
	/**
	 * Parsed feed for the country; it stays null until a fetch returns data and that data is
	 * parsed.
	 */
	private List<NewsItem> allNews = null;
	private TableLayout categoryTable;
	private ProgressDialog progressDialog = null;
	/**
	 * Nothing resets this after the refresh button sets it, so every later load bypasses the cache
	 * and shows the refreshing message.
	 */
	private boolean refreshRequested = false;

	/**
	 * Fetches and parses the feed off the main thread, then dismisses the progress dialog and
	 * rebuilds the category rows on the main thread.
	 */
	private class LoadNewsTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPostExecute(String result) {
			try {
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				// populate table
				populateCategories();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				if (progressDialog != null) {
					if (!progressDialog.isShowing()) {
						String msg = null;
						if (refreshRequested) {
							msg = getResources().getString(R.string.dialog_progress_refreshing);
						} else {
							msg = getResources().getString(R.string.dialog_progress_loading);
						}
						progressDialog.setMessage(msg);
						if (!isFinishing()) {
							progressDialog.show();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			// The returned value is unused; the results are left in newsData and allNews for
			// onPostExecute to read.
			fetchNewsData(refreshRequested);
			return null;
		}

	}

	/**
	 * Marks which category indexes to show, then adds one clickable row per marked index in
	 * categoryNames order. The "-1" key (All News) is marked whenever it has a map value; any
	 * other key is marked only if some item in allNews carries that category code. Example: map
	 * {"-1"→0, "A"→1, "B"→2} with items coded only "B" shows rows 0 and 2.
	 */
	private void populateCategories() {
		// Clearing first keeps repeated calls, after a load and on each later resume, from adding
		// the same rows twice.
		categoryTable.removeAllViews();
		boolean[] shouldInclude = new boolean[AppLogger.getCategoryMap().size()];
		for (String key : AppLogger.getCategoryMap().keySet()) {
			// Keys with a null index are skipped before unboxing, which would otherwise throw.
			if (AppLogger.getCategoryMap().get(key) == null)
				continue;
			
			int idxPos = AppLogger.getCategoryMap().get(key);

			if (key.equals("-1")) {
				shouldInclude[idxPos] = true;
				continue;
			}
			if (allNews != null) {
				for (NewsItem item : allNews) {
					if (item.getCategoryCode() != null) {
						if (key.equals(item.getCategoryCode())) {
							shouldInclude[idxPos] = true;
							break;
						}
					}
				}
			}
		}
		for (int i = 0; i < AppLogger.categoryNames.length; i++) {
			if (shouldInclude[i]) {
				final String text = AppLogger.categoryNames[i];
				final TableRow row = new TableRow(this);
				// The row id carries the category index so the click handler can recover it from
				// the row itself.
				row.setId(i);
				row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
				row.setWeightSum(1);
				View view = this.getLayoutInflater().inflate(R.layout.search_row, null);
				TextView nameLabel = (TextView) view.findViewById(R.id.nameLabel);
				nameLabel.setText(text);
				TextView codeLabel = (TextView) view.findViewById(R.id.codeLabel);
				codeLabel.setText("");
				LinearLayout rowLayout = (LinearLayout) view.findViewById(R.id.rowLayout);
				row.addView(view);
				row.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (sessionTimer != null) {
							if (!sessionIdle) {
								sessionTimer.reset();
							}
						}

						// Drops the previous tap's items so the new category's list does not
						// include them.
						if (selectedNews.size() != 0) {
							selectedNews.clear();
						}

						Intent intent = new Intent();

						// we then look for the clicked row
						selectedIndex = row.getId();

						intent.putExtra("CATEGORY_NAME", AppLogger.categoryNames[selectedIndex]);

						// filter out the news based on category
						if (allNews == null) {
							// With no feed loaded, an empty list makes the loop below run zero
							// times, so the next screen still receives a list, just an empty one.
							allNews = new ArrayList<NewsItem>();
						}
						for (NewsItem newsItem : allNews) {

							// The All News index takes every item; any other index takes only
							// items whose code maps to it, and items with unmapped codes are
							// skipped.
							if (AppLogger.getCategoryMap().get("-1").intValue() == selectedIndex) {
								selectedNews.add(newsItem);
							} else {
								if (AppLogger.getCategoryMap().get(newsItem.getCategoryCode()) == null)
									continue;
								if (AppLogger.getCategoryMap().get(newsItem.getCategoryCode()).intValue() == selectedIndex) {
									selectedNews.add(newsItem);
								}
							}

						}
						List<NewsItem> currNewsList = selectedNews;

						StockApplication application = (StockApplication) getApplication();
						application.setNewsList(currNewsList);

						intent.setClass(NewsCategoryActivity.this, NewsItemActivity.class);
						// start the relevant activity
						startActivity(intent);
					}
				});

				categoryTable.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

			}
		}
	}

	/**
	 * Starts a load unless the session timer reports expiry; with no timer the load always runs.
	 */
	private void loadNews() {
		boolean sessionExpired = false;
		if (sessionTimer != null) {
			sessionExpired = sessionTimer.isExpired();
		}

		if (sessionExpired) {
			// do nothing
		} else {
			LoadNewsTask task = new LoadNewsTask();
			task.execute();

		}
	}

	/** Fills the category table that populateCategories reads from the quote server's news categories, once per session. */
	private void loadCategoryNames() throws Exception {
		// A non-empty table means it was already built, so the server is not asked again.
		if (AppLogger.categoryNames.length != 0) {
			return;
		}
		String reply = QcHttpConnectUtil.getNewsCategory();
		if (reply == null) {
			// A null reply leaves the table empty, so the next load tries again.
			return;
		}
		List<NewsCategory> categories = QuoteParser.parseCategories(reply);
		// Slot 0 is reserved for All News, so server category i lands at index i+1, matching its
		// map value; for example two server categories give a three-name array with their codes
		// mapped to 1 and 2.
		String[] names = new String[categories.size() + 1];
		names[0] = "All News";
		AppLogger.getCategoryMap().put("-1", 0);
		for (int i = 0; i < categories.size(); i++) {
			names[i + 1] = categories.get(i).getName();
			AppLogger.getCategoryMap().put(categories.get(i).getCategory(), i + 1);
		}
		AppLogger.categoryNames = names;
	}

	/**
	 * Ensures the category table exists, then sets newsData and allNews. Without a refresh, a
	 * cached reply for the country is reused; otherwise the server is asked and the cache is
	 * replaced. Any exception is logged and swallowed, so a failed fetch leaves allNews as it was.
	 */
	private void fetchNewsData(boolean isRefreshRequest) {
		try {
			loadCategoryNames();
			String tmpCountry = AppConfig.settings.getCountryCode();
			// "MY" is requested as "KL"; every other code is used unchanged.
			tmpCountry = tmpCountry.equalsIgnoreCase("MY") ? "KL" : tmpCountry;
			if (!isRefreshRequest) {
				if (AppConfig.newsCache != null && AppConfig.newsCache.get(tmpCountry) != null) {
					newsData = AppConfig.newsCache.get(tmpCountry);
				} else {
					newsData = QcHttpConnectUtil.getNewsAll(tmpCountry);
					Map<String, String> newsMap = new HashMap<String, String>();
					newsMap.put(tmpCountry, newsData);
					// The new map replaces the whole cache, so it then holds only this country's
					// reply.
					AppConfig.newsCache = newsMap;
				}
				if (newsData != null) {
					allNews = QuoteParser.parseNews(newsData);
				}
			} else {
				newsData = QcHttpConnectUtil.getNewsAll(tmpCountry);
				Map<String, String> newsMap = new HashMap<String, String>();
				newsMap.put(tmpCountry, newsData);
				AppConfig.newsCache = newsMap;
				if (newsData != null) {
					allNews = QuoteParser.parseNews(newsData);
				}
			}
			if (newsData == null) {
				// do nothing
				return;
			}
		} catch (Exception ex) {
			Log.v("NEWS", "error", ex);
		}

	}

	/**
	 * Handles status callbacks on the thread that created the handler, here the activity's main
	 * thread, because it touches dialogs and menus.
	 */
	final Handler messageHandler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message message) {
			List<String> response = (List<String>) message.obj;
			if (response != null) {
				/* A third item other than "0" marks an expired session; the second item holds the message */
				if (response.size() > 2) {
					/* If session is expired */
					if (!response.get(2).equals("0")) {
						if (menuController.isShowing()) {
							menuController.dismiss();
						}

						if (session != null) {
							session.stop();
						}

						AppLogger.clear();

						if (!isFinishing()) {
							showSessionExpired(response.get(1));
						}
					}
				}
			}

		}

	};

	@Override
	public void onStatusReceived(List<String> response) {
		// Forwarding through the handler moves the status handling onto that handler's thread.
		Message message = messageHandler.obtainMessage();
		message.obj = response;
		messageHandler.sendMessage(message);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {

			super.onCreate(savedInstanceState);
			setContentView(R.layout.news_category);

			/* Set the news module title */
			titleView.setText(getResources().getString(R.string.news_module_title));
			iconView.setImageResource(AppConfig.settings.getIconResource());

			// Created before loadNews so the task's onPreExecute has a dialog to show.
			progressDialog = new ProgressDialog(this);

			categoryTable = (TableLayout) findViewById(R.id.categoryTable);

			loadNews();

			ImageButton refreshButton = (ImageButton) findViewById(R.id.refreshButton);
			refreshButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (sessionTimer != null) {
						if (!sessionIdle) {
							sessionTimer.reset();
						}
					}
					// Makes this and later loads skip the cache.
					refreshRequested = true;
					loadNews();
				}
			});

			firstResume = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {

		try {
			/* Suspend the session */
			super.onPause();
			if (session != null)
				session.pause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {

		try {
			super.onResume();

			appContext = this;
			if (sessionTimer != null) {
				if (sessionTimer.isPaused()) {
					sessionTimer.resume();
				}
			}

			AppConfig.setupConfig(this, prefs, null);
			StockApplication application = (StockApplication) getApplication();
			// Reuses the application-wide stream so all screens share one connection.
			session = application.getQuoteStream();

			/* Restart session if necessary, and if application is terminated */
			if (session == null) {

				if (AppConfig.appExiting) {
					finish();
					return;
				} else {

					// With no stream and the app not exiting, a new one is built from the stored
					// user name and parameter, started, and stored back on the application object.
					session = new QuoteStream(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));

					if (AppConfig.settings.isUserParamInBytes()) {
						session.setUserParamBytes(AppConfig.userParamBytes);
					}

					session.start();
					StockApplication application2 = (StockApplication) getApplication();
					application2.setQuoteStream(session);
				}

			} else if (session.isPaused()) {
				// reconnect
				session.setListener(this);
				session.resume();
			}

			// The listener is set on every resume, whether the stream is new, resumed or already
			// running.
			session.setListener(this);

			AppConfig.appReady = true;

			// The first resume is skipped because the load task will populate; later resumes
			// rebuild rows from the current allNews.
			if (firstResume) {
				firstResume = false;
			} else {
				populateCategories();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// Closes a still-visible progress dialog before the activity's window goes away.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Quote updates are not used on this screen; only status callbacks matter.
	 */
	@Override
	public void onQuotesReceived(List<StockQuote2> quotes) {

	}

}

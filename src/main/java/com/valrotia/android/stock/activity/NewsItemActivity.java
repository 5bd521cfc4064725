/*
 * Lists news items for one category and opens a tapped item's detail screen. The list comes from
 * one of three sources: the items NewsCategoryActivity stored on the application object, an
 * archive fetch for All News when archive news is enabled, or, when started without extras, a
 * direct fetch of the country's whole feed during onCreate. The archive task runs from onResume
 * and, if its first day yields no items, runs once more with the yesterday date before showing the
 * no-results view. The shared quote stream is started or resumed and listens here, and status
 * callbacks end the session on expiry.
 */
package com.valrotia.android.stock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.model.NewsItem;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.QuoteParser;
import com.valrotia.android.stock.util.NewsApi;
import com.valrotia.android.stock.util.NumberFormatter;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import java.util.List;

import ph.com.utrade.stock.R;

public class NewsItemActivity extends MainActivity implements QuoteStream.QuoteListener, QuoteRefresher2.QuoteListener {

	private ListView newsListView;
	private String categoryName;
	private List<NewsItem> newsList;
	
	/**
	 * Counts extra fetch attempts in the no-extras path; set back to zero once the loop ends.
	 */
	private int retryCount = 0;
	private QuoteStream session;
	private TextView noResultsView;
	private AlertDialog errorDialog ;
	
	/**
	 * False makes the archive request use getArchiveFrom; after an empty parse it becomes true so
	 * the second request uses yesterday, and another empty result shows the no-results view
	 * instead of retrying again.
	 */
	private boolean showYesterday = false;
	private ProgressDialog progressDialog = null;
	
	/**
	 * Set in onCreate for All News with archive enabled; onResume clears it after starting the
	 * task, so later resumes reuse the loaded list.
	 */
	private boolean showAllNews = false;
	
	/**
	 * Fetches archive news in the background, then parses and binds it on the main thread.
	 */
	private class ArchiveNewsTask extends AsyncTask<String, Void , String> {
		/**
		 * Country code used as the archive category; computed in onPreExecute on the main thread
		 * before the fetch.
		 */
		String category;

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			// A non-empty reply is parsed; an empty item list leads to the yesterday retry below.
			if (result != null && result.length() > 0) {
				newsList = NewsApi.parseNews(result);

				if (newsList.size() > 0) {

					NewsItemAdapter adapter = new NewsItemAdapter(NewsItemActivity.this, newsList);
					newsListView.setAdapter(adapter);
					newsListView.setDivider(null);
					newsListView.setDividerHeight(0);
					newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView arg0, View arg1, int position, long arg3) {

							NewsItem newsItem = newsList.get(position);
							
							Intent intent = new Intent();
							intent.putExtra("NEWS_ID", newsItem.getNewsId());
							intent.setClass(NewsItemActivity.this, NewsActivity.class);
							// start the relevant activity
							startActivity(intent);

						}
					});
				} else {
					if (!showYesterday) {
						showYesterday = true;
						// A fresh task is needed because an AsyncTask instance executes only once;
						// showYesterday is already true, so its fetch uses the yesterday date.
						ArchiveNewsTask task = new ArchiveNewsTask();
						task.execute();
					} else {
						noResultsView.setVisibility(View.VISIBLE);
					}
				}
				
			} else {
				// A null or empty reply shows the no-results view unless an earlier list still has
				// items.
				noResultsView.setVisibility((newsList != null && newsList.size() != 0) ? View.GONE : View.VISIBLE);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			String tmpCountry = AppConfig.settings.getCountryCode();
			// For example "MY" becomes "KL", and a code ending in "D" then loses that last letter,
			// so "XD" becomes "X".
			tmpCountry = tmpCountry.equalsIgnoreCase("MY") ? "KL" : tmpCountry;
			this.category = tmpCountry;
			if (category.endsWith("D")) {
				category = category.substring(0, category.length() - 1);
			}

			try {
				if (progressDialog != null) {
					if (!progressDialog.isShowing()) {
						String msg = null;
						msg = "Loading";
						progressDialog.setMessage(msg + "..");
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
		protected String doInBackground(String... params) {

			String fromDate = null;
			System.out.println("GetArchiveNews: isDisplayYesterday="+showYesterday);
			if (!showYesterday) {
				fromDate = NewsApi.getArchiveFrom();
			} else {
				fromDate = NewsApi.getArchiveYesterday();
			}
			// The chosen date is passed in both date positions, so one date bounds the request.
			String newsData = NewsApi.fetchArchive("", category, fromDate, fromDate);

			return newsData;

		}

	}

	/**
	 * Same expiry handling as the category screen, run on the thread that created the handler so
	 * it can touch dialogs.
	 */
	final Handler messageHandler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message message) {
			List<String> response = (List<String>) message.obj;
			if (response != null  && response.size() > 2) {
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
			setContentView(R.layout.news_items);

			// get the singleton
			StockApplication application = (StockApplication) getApplication();
			// Reuses the application-wide stream, or builds, starts and stores a new one from the
			// stored user name and parameter.
			session = application.getQuoteStream();
			if (session == null) {
				if (AppConfig.appExiting) {
					// finish() does not stop this method; the rest of onCreate still runs with
					// session null, so no listener is set.
					finish();
				} else {
					session = new QuoteStream(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));

					if (AppConfig.settings.isUserParamInBytes()) {
						session.setUserParamBytes(AppConfig.userParamBytes);
					}

					session.start();
					StockApplication application2 = (StockApplication) getApplication();
					application2.setQuoteStream(session);
				}
			}

			if (session != null)
				session.setListener(this);

			// Built up front so the fetch-failure path below only has to set its message and show
			// it.
			errorDialog = new AlertDialog.Builder(this).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}).create();
			noResultsView = (TextView) findViewById(R.id.noResultsFoundView);

			progressDialog = new ProgressDialog(this);

			Bundle extras = getIntent().getExtras();

			if (extras != null) {
				categoryName = extras.getString("CATEGORY_NAME");
				// All News with archive enabled defers loading to onResume's archive task; any
				// other category uses the list the category screen stored.
				if (categoryName.equalsIgnoreCase("All News") && AppConfig.settings.isArchiveNewsEnabled()) {
					showAllNews = true;
				} else {
					newsList = ((StockApplication) getApplication()).getNewsList();
					noResultsView.setVisibility((newsList != null && newsList.size() != 0) ? View.GONE : View.VISIBLE);
				}
			} else {
				// Without extras the feed is fetched right here, retried while it returns null;
				// with maxRetries 3 at most four requests are made.
				categoryName = "News Anouncements";
				try {
					String newsData = QcHttpConnectUtil.getNewsAll(AppConfig.settings.getCountryCode());

					while ((retryCount < AppConfig.maxRetries) && (newsData == null)) {
						newsData = QcHttpConnectUtil.getNewsAll(AppConfig.settings.getCountryCode());
						retryCount++;
					}

					// reset counter
					retryCount = 0;

					if (newsData == null) {
						// The exception message becomes the dialog text in the catch block below.
						throw new Exception("ERROR_1031-Fail To Get News.\nPlease try again later." + "\nThanks.");
					}

					newsList = QuoteParser.parseNews(newsData);

				} catch (Exception ex) {
					Log.v("NEWS", "error", ex);
					errorDialog.setMessage(ex.getMessage());
					// Sets the OK button's listener to one that only dismisses the dialog.
					errorDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								dialog.dismiss();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
					if (!isFinishing()) {
						errorDialog.show();
					}
				}

			}

			/* Show the category name as title */
			titleView.setText(categoryName);
			iconView.setImageResource(AppConfig.settings.getIconResource());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back resets the session timer when not idle, closes the menu if it is showing and
		// otherwise finishes; the key is consumed either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (sessionTimer != null) {
				if (!sessionIdle) {
					sessionTimer.reset();
				}
			}

			// hide menu first
			if (menuController.isShowing()) {
				menuController.dismiss();

			} else {
				finish();
			}

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onPause() {

		try {
			/* Suspend the session */
			super.onPause();
			if (session != null) {
				session.pause();
			}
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
			
			// Only a paused stream is resumed; a running one is left alone.
			if (session != null && session.isPaused()) {
				session.setListener(this);
				session.resume();
			}
			
			newsListView = (ListView) findViewById(R.id.newsItemList);
			
			if (showAllNews) {
				// All News
				ArchiveNewsTask task = new ArchiveNewsTask();
				task.execute(new String[]{});
				// Cleared so returning to this screen reuses the loaded list instead of fetching
				// again.
				showAllNews = false;
			} else {
				// The adapter is rebuilt on each resume from the current newsList; a null list
				// gives zero rows through getCount.
				NewsItemAdapter adapter = new NewsItemAdapter(NewsItemActivity.this,  newsList);
				newsListView.setAdapter(adapter);
				newsListView.setDivider(null);
				newsListView.setDividerHeight(0);
				newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView arg0, View arg1, int position, long arg3) {
						if (sessionTimer != null) {
							if (!sessionIdle) {
								sessionTimer.reset();
							}
						}

						// Guards taps when no list has been loaded.
						if (newsList != null) {
							NewsItem newsItem = newsList.get(position);
							
							Intent intent = new Intent();
							intent.putExtra("NEWS_ID", newsItem.getNewsId());
							intent.setClass(NewsItemActivity.this, NewsActivity.class);
							// start the relevant activity
							startActivity(intent);

						}
					}
				});
				
				
			}
			

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onQuotesReceived(List<StockQuote2> quotes) {

	}

	/************************************ Adapter class ********************************************/
	private class NewsItemAdapter extends ArrayAdapter<NewsItem> {

		private Activity activity;
		private List<NewsItem> items;

		public NewsItemAdapter(Activity activity, List<NewsItem> items) {
			super(activity, R.layout.news_update_row, items);
			this.activity = activity;
			this.items = items;

		}

		@Override
		public int getCount() {
			// Counts from the activity's newsList field, returning zero when it is null.
			return newsList == null ? 0 : newsList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// A new row is inflated and its labels looked up once; recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.news_update_row, null, true);
				// The News ViewHolder class
				holder = new ViewHolder();
				holder.titleLabel = (TextView)convertView.findViewById(R.id.newsTitleLabel);
				holder.symbolLabel = (TextView)convertView.findViewById(R.id.newsSymbolLabel);
				holder.dateLabel = (TextView)convertView.findViewById(R.id.newsDateLabel);
				LinearLayout rowLayout = (LinearLayout)convertView.findViewById(R.id.newsUpdateLayout);
				
				// hold the holder reference for future use
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			NewsItem newsData = items.get(position);
			// Set the fields here
			String header = newsData.getHeadline();
			// Headlines containing "</origin>" have every tag stripped, so "<origin>X</origin>
			// Title" becomes "X Title".
			if(header.contains("</origin>")) {
				header = header.replaceAll("<[^>]*>", "");
			}
			holder.titleLabel.setText(header);
			// Prefers the symbol name and falls back to the symbol code when the name is null.
			holder.symbolLabel.setText(newsData.getSymbolName() == null ? newsData.getSymbolCode() : newsData.getSymbolName());

			// With no date, the date text is cleared so a recycled row shows none.
			if (newsData.getDate() != null) {
				holder.dateLabel.setText(NumberFormatter.formatDate(newsData.getDate(), "yyyy-MM-dd HH:mm:ss"));
			} else {
				holder.dateLabel.setText("");
			}

			return convertView;
		}
		
		private class ViewHolder {
			public TextView titleLabel;
			public TextView symbolLabel;
			public TextView dateLabel;
		}

	}

}

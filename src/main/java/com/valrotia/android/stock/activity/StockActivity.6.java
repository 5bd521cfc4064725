package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.QuoteParser;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.custom.WatchlistMenu;
import com.valrotia.android.stock.model.StockInfo;
import com.valrotia.android.stock.model.NewsItem;
import com.valrotia.android.stock.model.TimeSale;
import com.valrotia.android.stock.util.NewsApi;
import com.valrotia.android.stock.util.NumberFormatter;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ph.com.utrade.stock.R;

public class StockActivity extends MainActivity implements View.OnTouchListener, QuoteRefresher2.QuoteListener, QuoteStream.QuoteListener, WatchlistMenu.WatchlistMenuListener {

	public static int selectedTabIndex;
	public static boolean hasExtraTab;
	private String stockCode;
	private ImageView chartImageView;
	private int currentPage;
	private View emptyView = null;
	private View chartView = null;
	private View keyPersonView = null;
	private View chartTabView = null;
	private View chartView2 = null;
	private View financialView = null;
	private ImageView imgTrendA;
	private boolean autoRotate = false;
	private AlertDialog errorDialog;
	private int chartPeriod;
	private String baseSymbol;
	private String brokerCode;
	private int retryCount = 0;
	private TextView bidLabel;
	private TextView askSizeSummary;
	private List<View> pageViews;
	private List<TextView> priceViews;
	private List<TextView> highLowTexts;
	private TextView noNewsLabel;
	private int newsIndex;
	private ScrollView newsScrollView;
	private ScrollView detailScrollView;
	private StockPagerAdapter newsPagerAdapter;
	private ViewPager contentPager;
	private ProgressBar chartProgressBar;
	private ArrayList<TimeSale> quoteItems = new ArrayList<TimeSale>();
	private LinearLayout loadingLayout;
	private int lastNewsRefresh;
	private int depthRefreshInterval;
	private ImageView bottomBarDot1;
	private ImageView bottomBarDot2;
	private LinearLayout bidAskContainer;
	private ImageView bottomBarDot4;
	private ImageView bottomBarDot5;
	private ImageView bottomBarDot6;
	private ImageView bottomBarDot7;
	private ProgressDialog progressDialog2;
	private OrientationEventListener orientationListener;
	private QuoteRefresher2 quoteFeed;
	private QuoteStream quoteStreamer;
	private StockInfo stock;
	private StockInfo previousStock;
	private TextView lastPriceView;
	private TextView noChartView;
	
	/**
	 * Launches the fundamentals screen for the tapped button. Extras are built off the UI thread,
	 * and the activity is started in onPostExecute on the UI thread.
	 */
	private class FundamentalsLaunchTask extends AsyncTask<String, Void, Boolean> {
		private View anchorView = null;
		private Intent intent = new Intent();
		private Context context;
		private int selectedId;
		
		public FundamentalsLaunchTask(StockActivity stockActivity, View anchorView) {
			this.context = stockActivity;
			this.anchorView = anchorView;
		}
		
		@Override
		protected void onPreExecute() {
			// Keep reference to selected button
			selectedId = anchorView.getId();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// Build parameters into intent
			intent.putExtra("PARAM_FC_SELECTED_VIEW", 1);
			
			// A button id that matches no case still launches, with view 1 and no
			// PARAM_FC_CATEGORY extra.
			switch (selectedId) {
				case R.id.btnAnnouncement:
					intent.putExtra("PARAM_FC_CATEGORY", "Announcement");
					break;
				case R.id.btnCompanyInfo:
					intent.putExtra("PARAM_FC_CATEGORY", "Info");
					break;
				case R.id.btnFinancialReport:
					// Replaces the default of 1 set above, because putExtra with the same key
					// overwrites the earlier value.
					intent.putExtra("PARAM_FC_SELECTED_VIEW", 2);
					intent.putExtra("PARAM_FC_RPT_TYPE", AppConfig.reportType);
					intent.putExtra("PARAM_FC_RPT_PERIOD", AppConfig.brokerConfig.getReportPeriod());
					break;
				case R.id.btnKeyPerson:
					intent.putExtra("PARAM_FC_CATEGORY", "KeyPerson");
					break;
				case R.id.btnShareholdingSummary:
					intent.putExtra("PARAM_FC_CATEGORY", "ShareHolders");
					break;
				case R.id.btnSynopsis:
					intent.putExtra("PARAM_FC_CATEGORY", "Synopsis");
					break;
				default:
					break;
			}
			return true;
		}
		
		/**
		 * doInBackground always returns true, so the launch always happens here; exchange and
		 * symbol are read now rather than when the task was created.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				StockApplication app = ((StockApplication) getApplication());
				intent.putExtra("EXCHANGE_CODE", app.getCurrentExchange().getExchangeCode());
				intent.putExtra("SYMBOL_CODE", stock.getSymbolCode());
				intent.setClass(StockActivity.this, FundamentalCapitalIQActivity.class);
				intent.putExtra("PARAM_FC_SRC_CD", AppConfig.brokerConfig.getSourceCode());
				context.startActivity(intent);
			}
		}
		
	}
	
	public enum DataFreshness {
		NEW, OLD
	}
	
	/**
	 * Fetches a chart URL for the given parameters and chartPeriod, then loads it as a bitmap. Any
	 * failure ends with the chart hidden and the "no chart" view shown.
	 */
	private class ChartLoadTask extends AsyncTask<Map<String, Object>, Void, Bitmap> {
		private Exception error = null;
		
		@Override
		protected void onPreExecute() {
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected Bitmap doInBackground(final Map<String, Object>... params) {
			Bitmap bitmap = null;
			try {
				String chartUrl = QcHttpConnectUtil.getChartImage(params[0], chartPeriod);
				// A null URL raises an exception whose message is shown as is in errorDialog, so
				// the text is user-facing.
				if (chartUrl == null) {
					throw new Exception("ERROR_1030-Fail To Get Line Chart Details.\nPlease try again later.\nThanks.");
				}
				else {
					while (retryCount < AppConfig.retryLimit && chartUrl == null) {
						chartUrl = QcHttpConnectUtil.getChartImage(params[0], chartPeriod);
						retryCount++;
					}
					retryCount = 0;
				}
				// A blank URL skips loading and returns a null bitmap, which shows the "no chart"
				// view without an error dialog.
				if (chartUrl.trim().length() > 0) {
					try {
						bitmap = QcHttpConnectUtil.loadBitmap(chartUrl);
					}
					catch (Exception e) {
						// A bitmap load failure is only logged; the null bitmap still takes the
						// "no chart" branch below.
						e.printStackTrace();
					}
				}
			}
			catch (Exception e) {
				error = e;
			}
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			try {
				chartProgressBar.setVisibility(View.GONE);
				if (error != null) {
					errorDialog.setMessage(error.getMessage());
					errorDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					if (!isFinishing()) {
						errorDialog.show();
					}
					// Cleared so a later run of this task instance does not show the same error
					// again.
					error = null;
				}
				if (bitmap!=null) {
					chartImageView.setVisibility(View.VISIBLE);
					chartImageView.setScaleType(ImageView.ScaleType.FIT_XY);
					// Clears any previous resource image before the new bitmap is set.
					chartImageView.setImageResource(0);
					chartImageView.setImageBitmap(bitmap);
				}
				else {
					chartImageView.setVisibility(View.GONE);
					noChartView.setVisibility(View.VISIBLE);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// Aysnctask to load article via API
	private class NewsLoadTask extends AsyncTask<View, Void, String> {
		
		View view;
		
		/**
		 * The view is captured on the worker thread but only used in onPostExecute.
		 */
		@Override
		protected String doInBackground(View... params) {
			view = params[0];
			String endDate = NewsApi.getEndDate();
			String startDate = NewsApi.getStartDate();
			return NewsApi.fetchNews(baseSymbol, brokerCode, endDate, startDate);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loadingLayout.setVisibility(View.GONE);
			
			newsScrollView = ((ScrollView) view.findViewById(R.id.newsScrollView));
			// The "no results" label always comes from page 6 of pageViews, whatever view was
			// passed in.
			noNewsLabel = (TextView) pageViews.get(6).findViewById(R.id.noResultsFoundView);
			// Both a null or empty response and a response that parses to no items show the "no
			// results" label.
			if (result != null && result.length() > 0) {
				final List<NewsItem> items = new ArrayList<NewsItem>();
				items.addAll(NewsApi.parseNews(result));
				if (items.size() > 0) {
					noNewsLabel.setVisibility(View.GONE);
					// Rebuild view to update with new data
					TableLayout table = (TableLayout) view.findViewById(R.id.newsTable);
					table.removeAllViews();
					for (newsIndex = 0; newsIndex < items.size(); newsIndex++) {
						LayoutInflater lInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View newsArticle = lInflater.inflate(R.layout.news_archive, null);
						TextView title = ((TextView) newsArticle.findViewById(R.id.tv_news_title));
						String temp = items.get(newsIndex).getTitle();
						// Titles holding an Origin tag have all tags stripped and are upper-cased,
						// e.g. "<Origin>abc</Origin> x" becomes "ABC X".
						if (temp.contains("</Origin>") || temp.contains("</origin>")) {
							temp = temp.replaceAll("<[^>]*>", "").toUpperCase();
						}
						title.setText(temp);
						((TextView) newsArticle.findViewById(R.id.tv_date)).setText(NumberFormatter.formatDate(items.get(newsIndex).getDate(),"yyyy-MM-dd HH:mm:ss"));
						// onClickListener to launch new NewsActivity with specific articleId
						LinearLayout articleLayout = (LinearLayout) newsArticle.findViewById(R.id.linear_main);
						articleLayout.setOnClickListener(new View.OnClickListener() {
							// If set to newsIndex, newsIndex will always be last article's index
							int index = newsIndex;
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.putExtra("NEWS_ID", items.get(index).getNewsId());
								intent.setClass(StockActivity.this, NewsActivity.class);
								StockActivity.this.startActivity(intent);
							}
						});
						table.addView(newsArticle);
					}
				}
				else {
					noNewsLabel.setVisibility(View.VISIBLE);
				}
			}
			else {
				noNewsLabel.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Fetches the quote for stockCode, parses it into stock, then wires the refresher, stream and
	 * pager to this activity.
	 */
	private class QuoteLoadTask extends AsyncTask<View, Void, String[]> {
		
		private Exception error = null;
		/**
		 * True only when this task showed progressDialog2 itself, so the task never dismisses a
		 * dialog that another caller showed.
		 */
		private boolean dialogShowing = false;
		
		@Override
		protected void onProgressUpdate(Void... values) {
			try {
				if(!progressDialog2.isShowing()) {
					progressDialog2.setMessage(getResources().getString(R.string.refreshing_stock_details));
					if(!isFinishing()) {
						progressDialog2.show();
						dialogShowing = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				if(!progressDialog2.isShowing()) {
					progressDialog2.setMessage(getResources().getString(R.string.refreshing_stock_details));
					if(!isFinishing()) {
						progressDialog2.show();
						dialogShowing = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected String[] doInBackground(View... params) {
			String[] stockCodes = new String[] { stockCode };
			String resultString = null;
			try {
				resultString = QcHttpConnectUtil.getImageQuote(stockCodes, 1);
				// retryCount is an activity field shared with ChartLoadTask and is reset to 0
				// after each retry loop.
				while(retryCount < AppConfig.retryLimit && resultString == null) {
					resultString = QcHttpConnectUtil.getImageQuote(stockCodes, 1);
					retryCount++;
				}
				retryCount = 0;
				if (resultString == null) {
					throw new Exception("ERROR_1035-Fail To Get Quote Details.\nPlease try again later.\nThanks.");
				}
			}
			catch (Exception e) {
				error = e;
			}
			// stock is replaced only when a response arrived, so on error the previous stock value
			// is kept.
			if (resultString != null) {
				stock = QuoteParser.parseStockInfo(resultString);
			}
			return stockCodes;
		}
		
		@Override
		protected void onPostExecute(String[] stockCodes) {
			super.onPostExecute(stockCodes);
			try {
				if (error != null) {
					if (progressDialog2 != null && progressDialog2.isShowing() && dialogShowing) {
						progressDialog2.dismiss();
						dialogShowing = false;
					}
					errorDialog.setMessage(error.getMessage());
					// Pressing OK on a quote error also closes this activity.
					errorDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
					if (!isFinishing()) {
						errorDialog.show();
					}
					error = null;
				}
				else {
					// The suffix is the text after the last dot, e.g. "1234.XX" gives "XX"; with
					// no dot, lastIndexOf returns -1 and the whole code is used.
					String suffix = stock.getSymbolCode().substring(
						stock.getSymbolCode().lastIndexOf(".")+1, stock.getSymbolCode().length());
					// Stays null when no exchange suffix matches, and null is then passed to
					// applyExchange.
					String index = null;
					for(int ctr=0; ctr < AppLogger.getExchangeSuffixes().size(); ctr++) {
						if(suffix.equals(AppLogger.getExchangeSuffixes().get(ctr))) {
							index = AppLogger.getExchangeNames().get(ctr);
							break;
						}
					}
					AppConfig.applyExchange(StockActivity.this, prefs, index);
					updateQuoteViews();
					// The refresher and the stream are kept in the application and reused across
					// screens; a new one is created only when none exists and the session has not
					// expired.
					quoteFeed = ((StockApplication) getApplication()).getQuoteRefresher();
					if(quoteFeed == null) {
						if (AppConfig.sessionExpired) {
							StockActivity.this.finish();
						}
						else {
							// Defaults to 5 when no refresh rate is stored.
							int refreshRate = prefs.getInt("REFRESH_RATE", 5);
							quoteFeed = new QuoteRefresher2(AppConfig.quoteServer.getUrl(), stockCodes, refreshRate);
							quoteFeed.start();
							((StockApplication) getApplication()).setQuoteRefresher(quoteFeed);
						}
					}
					quoteFeed.setQuoteListener(StockActivity.this);
					// A reused refresher is pointed at this screen's symbol, and resumed if it had
					// been paused.
					quoteFeed.setSymbols(stockCodes);
					if (quoteFeed.isPaused()) {
						quoteFeed.resumeRefresh();
					}
					
					quoteStreamer = ((StockApplication) getApplication()).getQuoteStream();
					if (quoteStreamer == null) {
						if (AppConfig.sessionExpired) {
							StockActivity.this.finish();
						} 
						else {
							quoteStreamer = new QuoteStream(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));
							if (AppConfig.brokerConfig.hasAtpServer()) {
								quoteStreamer.setServer(AppConfig.atpServer);
							}
							quoteStreamer.start();
							((StockApplication) getApplication()).setQuoteStream(quoteStreamer);
						}
					}
					quoteStreamer.setStreamListener(StockActivity.this);
					bindScreenerClicks(stock);
					// The pager is rebuilt on every successful quote load and reopens at
					// currentPage.
					newsPagerAdapter = new StockPagerAdapter();
					contentPager = (ViewPager) findViewById(R.id.mypager);
					contentPager.setAdapter(newsPagerAdapter);
					contentPager.setCurrentItem(currentPage, true);
					contentPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						
						@Override
						public void onPageScrollStateChanged(int arg0) {
						}
						
						@Override
						public void onPageScrolled(int arg0, float arg1, int arg2) {
						}
						
						@SuppressWarnings("deprecation")
						@Override
						public void onPageSelected(int position) {
							System.out.println("debug: onpageSelected, position=" + position);
							boolean reset = true;
							switch (position) {
								// Page 0 is never shown; selecting it moves on to page 1.
								case 0:
									contentPager.setCurrentItem(position + 1, true);
									break;
								
								case 1:
									selectBottomTab(bottomBarDot1, 1);
									orientationListener.disable();
									autoRotate = false;
									break;
								
								case 2:
									selectBottomTab(bottomBarDot2, 2);
									orientationListener.disable();
									autoRotate = true;
									break;
								
								case 3:
									selectBottomTab(imgTrendA, 3);
									
									// Only page 3 listens to orientation changes; every other
									// known page disables the listener.
									orientationListener.enable();
									autoRotate = false;
									break;
								case 4:
									selectBottomTab(bottomBarDot4, 4);
									orientationListener.disable();
									// Page 4 loads on first view, and afterwards only when the
									// broker data version differs from lastNewsRefresh.
									if (quoteItems.size() == 0) {
										loadingLayout = (LinearLayout) pageViews.get(position).findViewById(R.id.linearProgressBar);
										loadingLayout.setVisibility(View.VISIBLE);
										TabContentLoader tabContentLoader = new TabContentLoader(DataFreshness.NEW);
										tabContentLoader.execute(pageViews.get(position));
									}
									else {
										if (lastNewsRefresh != AppConfig.brokerConfig.getDataVersion()) {
											TabContentLoader tabContentLoader = new TabContentLoader(DataFreshness.NEW);
											tabContentLoader.execute(pageViews.get(position));
										}
									}
									break;
								
								case 5:
									selectBottomTab(bottomBarDot5, 5);
									orientationListener.disable();
									
									autoRotate = false;
									// Depth reloads only when the broker data version differs from
									// depthRefreshInterval.
									if (depthRefreshInterval != AppConfig.brokerConfig.getDataVersion()) {
										DepthLoadTask depthLoadTask = new DepthLoadTask();
										depthLoadTask.execute(pageViews.get(position));
									}
									break;
								case 6:
									selectBottomTab(bottomBarDot6, 6);
									orientationListener.disable();
									autoRotate = false;
									break;
								// Without the extra tab, page 7 is not a real tab and selecting it
								// steps back to page 6; with the extra tab, page 8 steps back to
								// page 7.
								case 7:
									if (hasExtraTab) {
										selectBottomTab(bottomBarDot7, 7);
										orientationListener.disable();
										autoRotate = false;
									}
									else {
										contentPager.setCurrentItem(position - 1, true);
									}
									break;
								case 8:
									if (hasExtraTab) {
										contentPager.setCurrentItem(position - 1, true);
									}
									break;
								
								// Positions beyond 8 do not restart the session timer.
								default:
									reset = false;
									break;
							}
							// Restart the idle session timer when a known page is selected
							if (reset && sessionTimer != null && !sessionIdle) {
								sessionTimer.reset();
							}
						}
					});
					if (progressDialog2.isShowing() && dialogShowing) {
						progressDialog2.dismiss();
						dialogShowing = false;
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * doInBackground returns the view unchanged, so the menu setup runs in onPostExecute on the UI
	 * thread after queued work.
	 */
	private class ScrollTask extends AsyncTask<View, Void, View> {

		@Override
		protected View doInBackground(View... views) {
			return views[0];
		}

		@Override
		protected void onPostExecute(View view) {
			super.onPostExecute(view);
			// A non-empty Capital IQ id selects the Capital IQ fundamentals menu instead of the
			// standard one.
			if (AppConfig.brokerConfig.getCapitalIqId().length() > 0) {
				setupFundamentalCapitalIqMenu(view);
			} else {
				setupFundamentalMenu(view);
			}
		}
	}
}

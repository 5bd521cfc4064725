package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.custom.WatchlistMenu;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.android.stock.model.Exchange;
import com.valrotia.android.stock.model.MarketItem;
import com.valrotia.android.stock.model.DepthLevel;
import com.valrotia.android.stock.model.StockInfo;
import com.valrotia.android.stock.model.NewsItem;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.model.TimeSale;
import com.valrotia.android.stock.LoadingIndicator;
import com.valrotia.android.stock.QuoteParser;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.AppPreferences;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ph.com.utrade.stock.R;

/**
 * Stock detail screen: a paged set of quote, depth, chart, trade and news views for one symbol,
 * fed by a streamer and a quote feed.
 */
public class StockActivity extends MainActivity implements View.OnTouchListener, QuoteRefresher2.QuoteListener, QuoteStream.QuoteListener, WatchlistMenu.WatchlistMenuListener {

	/**
	 * Shared by all instances and passed to the chart screen as CHART_DURATION.
	 */
	public static int chartDuration;

	private StockApplication app;
	private ImageView imgTrendJ;	// Risk rating
	private ImageView imgTrendK;	// Star rating
	private TextView betaLabel;
	private TextView dividendLabel;
	private TextView changeLabel;
	private TextView changeLabel2;
	private TextView changeText;
	private TextView changePercentText;
	private TextView changePercentLabel;
	private TextView lotSizeLabel;
	private TextView ibillionaireValueText;
	private TextView openLabel;
	private TextView volumeLabel;
	private TextView epsLabel;
	private TextView closeText;
	private ImageView arrowImage;
	private ImageView iBillionaireImage;
	private ImageView bottomBarDot1;
	private ImageView bottomBarDot2;
	private ImageView imgTrendA;
	private ImageView bottomBarDot4;
	private ImageView bottomBarDot5;
	private ImageView bottomBarDot6;
	private ImageView bottomBarDot7;
	private ImageView bottomBarDot8;
	private LinearLayout buttonLayout;
	private LinearLayout errorLayout;
	private LinearLayout emptyLayout;
	private LinearLayout iBillionaireLayout;

	private LinearLayout loadingLayout;
	private LinearLayout chartRow;
	private LinearLayout newsTitleRow;

	private LayoutInflater detailInflater;
	private AlertDialog errorDialog;
	private ViewPager contentPager;
	private List<View> pageViews;
	private OrientationEventListener orientationListener;
	private Button btnRefresh;
	private QuoteStream quoteStreamer;
	private QuoteRefresher2 quoteFeed;
	private Exchange marketInfo;
	public String currentSymbol;
	private String lastTradeTime;
	private int screenWidth;
	private int screenHeight;
	private int currentPage;
	private int pagerId;
	private View emptyView = null;
	private View chartView = null;
	private View keyPersonView = null;
	private View chartTabView = null;
	private View chartView2 = null;
	private View businessDoneView = null;
	private View detailTabView = null;
	private View financialView = null;
	private View lastEmptyView = null;
	private StockInfo stock;
	private String stockCode;
	private boolean isResearchLoaded = false;
	private boolean isChartReady;
    private boolean isRefreshing = false;
	private List<DepthLevel> bidAskList;
	private List<StockQuote> quoteList;
	private TextView noNewsLabel;

	private int lastNewsRefresh;
	private int depthRefreshInterval;

	private ArrayList<TimeSale> quoteItems = new ArrayList<TimeSale>();
	private TextView ratingLabel;
	private TextView bidLabel;
	private TextView askSizeSummary;
	private TextView bidSizeSummary;

	private boolean isDataLoaded = false;
	private boolean canRefreshDown = false;

	private boolean hasPagerId = false;
	public static boolean hasExtraTab = false;

	private List<TextView> highLowTexts;

	private ScrollView scrollView;

	private String exchangeCode = "TRKD";

	private ProgressDialog progressDialog2;

	/**
	 * The handler is created with the activity on the main thread, so quotes posted from feed
	 * callbacks are applied to views there.
	 */
	final Handler dataHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			List<StockQuote2> quoteData = (List<StockQuote2>) msg.obj;
			updateQuote(quoteData);
		}
	};
	private String brokerCode;
	private ImageView bannerImage;

	@Override
	protected void onNewIntent(Intent intent) {
		try {
			super.onNewIntent(intent);
			// Only an intent flagged RESTART_ACTIVITY rebuilds the screen, using the new intent
			// rather than the one that started the activity.
			if(intent.getBooleanExtra("RESTART_ACTIVITY", false)){
				setupScreen(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	};

    public void setupScreen(Intent intent) {
    	try {
			List<String> existingList = AppLogger.getTradableCodes();
			
			Bundle receivedIntent = intent.getExtras();
			if(receivedIntent != null) {
				stockCode = receivedIntent.getString("SYMBOL_CODE");
				if(receivedIntent.containsKey("STOCK_PAGER_ID")) {
					hasPagerId = true;
					pagerId = receivedIntent.getInt("STOCK_PAGER_ID");
				}				
			}

			bidAskList = null;

			bottomBarDot1 = (ImageView)findViewById(R.id.pagerDot1);
			bottomBarDot2 = (ImageView)findViewById(R.id.pagerDot2);
			imgTrendA = (ImageView)findViewById(R.id.pagerDot3);
			bottomBarDot4 = (ImageView)findViewById(R.id.pagerDot4);
			bottomBarDot5 = (ImageView)findViewById(R.id.pagerDot5);
			bottomBarDot6 = (ImageView)findViewById(R.id.pagerDot6);
			bottomBarDot7 = (ImageView)findViewById(R.id.pagerDot7);
			bottomBarDot8 = (ImageView)findViewById(R.id.imgStkRefresh);
			bannerImage = (ImageView)findViewById(R.id.imgOrientation);
			
			quoteItems.clear();

			// Keeps the text after the last '.', so "ABC.PSE" gives "PSE"; a code without a '.' is
			// kept whole, and a null code throws and is rethrown below.
			currentSymbol = stockCode.substring(stockCode.lastIndexOf(".") + 1, stockCode.length());
			brokerCode = currentSymbol;

			// Stays null unless an exchange matches the symbol's code
			Exchange exchangeInfo = null;

			List<Exchange> exchangeList = ((StockApplication)getApplication()).getExchangeList();
			for(Iterator<Exchange> i = exchangeList.iterator(); i.hasNext();) {
				Exchange candidate = i.next();
				// First match wins, and only exchanges with a trade code count; brokerCode is
				// replaced by that trade code so later lookups use it.
				if(candidate.getTradeCode() != null && (brokerCode.equals(candidate.getCode()) || brokerCode.equals(candidate.getTradeCode()))) {
					brokerCode = candidate.getTradeCode();
					exchangeInfo = candidate;
					break;
				}
			}

			// hasExtraTab is static, so the last screen set up decides it for every instance.
			hasExtraTab = hasPermission(AppConfig.stockPermissionMap, currentSymbol);

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			screenHeight = metrics.heightPixels;
			screenWidth = metrics.widthPixels;
			
			detailInflater = getLayoutInflater();
			
			// Only pager ids 3 and 6 also highlight a bottom tab; without an id the pager starts
			// at page 1, the first page after the leading empty view.
			if(hasPagerId) {
				currentPage = pagerId;
				switch(pagerId) {
					default:
						break;
					case 3:
						selectBottomTab(imgTrendA, 3);
						break;
					case 6:
						selectBottomTab(bottomBarDot6, 6);
						break;
				}
			} else {
				currentPage = 1;
			}
			
			btnRefresh = (Button)findViewById(R.id.tradeButton);
			pageViews = new ArrayList<View>();
			emptyView = detailInflater.inflate(R.layout.empty_view, null);
			chartView = detailInflater.inflate(R.layout.stock_detail, null);
			keyPersonView = detailInflater.inflate(R.layout.market_depth, null);
			chartTabView = detailInflater.inflate(R.layout.stock_chart, null);

			chartView2 = detailInflater.inflate(R.layout.time_sales, null);
			businessDoneView = detailInflater.inflate(R.layout.business_done, null);
			detailTabView = detailInflater.inflate(R.layout.news_update, null);

			// financialView is inflated only with the extra tab; otherwise it stays null and its
			// dot is hidden.
			if(hasExtraTab) {
				financialView = detailInflater.inflate(R.layout.fundamental_capital_icq_menu, null);
			}

			lastEmptyView = detailInflater.inflate(R.layout.empty_view, null);
			// The page order sets the pager indexes: empty 0, detail 1, depth 2, chart 3, time and
			// sales 4, business done 5, news 6, then the optional extra tab, then a trailing empty
			// view.
			pageViews.add(emptyView);
			pageViews.add(chartView);
			pageViews.add(keyPersonView);
			pageViews.add(chartTabView);
			pageViews.add(chartView2);
			pageViews.add(businessDoneView);
			pageViews.add(detailTabView);
			if(hasExtraTab) {
				pageViews.add(financialView);
			}

			pageViews.add(lastEmptyView);
					
			if(!hasExtraTab) {
				bottomBarDot7.setVisibility(View.GONE);
			}
			
			errorDialog = new AlertDialog.Builder(this).setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}).create();
			
			
			// The trade button shows only outside read-only mode, with trading enabled, when
			// brokerCode is tradable and an exchange matched above.
			if(!AppConfig.isReadOnlyMode && AppConfig.brokerSettings.isTradingEnabled()) {
				if(existingList.contains(brokerCode) && (exchangeInfo != null)) {
					btnRefresh.setVisibility(View.VISIBLE);
					isResearchLoaded = true;
				} else {
					btnRefresh.setVisibility(View.INVISIBLE);
					isResearchLoaded = false;
				}
			} else {
				isResearchLoaded = false;
				btnRefresh.setVisibility(View.INVISIBLE);
			}

			btnRefresh.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// In a no-trading sector the dialog names the sector from marketInfo, which
					// onResume sets; if no item matches, the name stays empty.
					if(AppConfig.brokerSettings.getNoTradingSectors().contains(AppConfig.selectedSector)) {

						String sectorName = "";
						for(Iterator<MarketItem> i = marketInfo.getMarketItems().iterator(); i.hasNext();) {
							MarketItem marketItem = i.next();
							if(marketItem.getCode().equalsIgnoreCase(AppConfig.selectedSector)) {
								sectorName = marketItem.getName();
								break;
							}
						}

						errorDialog.setMessage(getResources().getString(R.string.sector_no_trading_msg) + " " + sectorName + ".");
						errorDialog.show();

					} else {
						try {
							if(sessionTimer != null && !sessionIdle) {
								sessionTimer.reset();
							}

							// While the risk disclosure blocks this code, that screen opens with
							// request code 2 instead of the order pad.
							if(AppConfig.getRdsSettings().isBlockedByRds() && !AppConfig.getRdsSettings().getAcceptedCodes().contains(brokerCode)) {

								Intent rdsIntent = new Intent();
								rdsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								rdsIntent.putExtra("RDS_URL_TAG", AppConfig.getRdsSettings().getRdsUrl());
								rdsIntent.putExtra("IS_BLOCK_BY_RDS_TAG", AppConfig.getRdsSettings().isBlockedByRds());
								rdsIntent.setClass(StockActivity.this, RiskDisclosureStatementActivity.class);

								startActivityForResult(rdsIntent, 2);

							} else {

								List<StockInfo> validStockList = new ArrayList<StockInfo>();
								validStockList.add(stock);

								Intent tradeIntent = new Intent();
								tradeIntent.putExtra("SYMBOL_CODE", stockCode);
								tradeIntent.putExtra("LOT_SIZE", Integer.toString(stock.getLotSize()));
								tradeIntent.putExtra("INSTRUMENT", stock.getInstrument());
								tradeIntent.putExtra("IS_PAYABLE_WITH_CPF", stock.isPayableWithCpf());
								tradeIntent.putExtra("ORDER_PAD_TYPE", 0);
								tradeIntent.putExtra("ORDER_DETAIL_TYPE", 1);
								tradeIntent.setClass(StockActivity.this, TradeActivity.class);
								startActivity(tradeIntent);
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			});

			findViewById(R.id.watchButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (sessionTimer != null && !sessionIdle) {
						sessionTimer.reset();
					}

					new WatchlistAddTask().execute(new Void[0]);

				}
			});

			((LinearLayout)findViewById(R.id.containerLayout)).setOnTouchListener(this);

			// Turning the device to landscape opens the full-screen chart
			orientationListener = new OrientationEventListener(StockActivity.this, SensorManager.SENSOR_DELAY_UI) {
				@Override
				public void onOrientationChanged(int orientation) {
					// Readings strictly between 70 and 290 degrees count as turned; isChartReady
					// makes this open the chart once per turn, and any other reading, including
					// the unknown -1, rearms it.
					if(orientation > 70 && orientation < 290) {
						if(!isChartReady) {
							isChartReady = true;
							AppPreferences.chartInitialized = false;
							Intent chartIntent = new Intent();
							chartIntent.putExtra("CHART_DURATION", chartDuration);
							chartIntent.putExtra("SYMBOL_CODE", stockCode);
							chartIntent.setClass(StockActivity.this, ChartActivity.class);
							startActivity(chartIntent);
						}
					} else {
						isChartReady = false;
					}
				}
			};
			// The listener starts disabled, and onStop disables it again, so the sensor never runs
			// in the background.
			orientationListener.disable();

			quoteList = new ArrayList<StockQuote>();
			// News and depth refresh both start from the broker's refresh interval.
			lastNewsRefresh = AppConfig.brokerSettings.getRefreshInterval();
			depthRefreshInterval = AppConfig.brokerSettings.getRefreshInterval();

		} catch(Exception e) {
			// The error is rethrown so onCreate's handler closes the screen.
			e.printStackTrace();
			throw e;
		}
    }


	/**
	 * The symbol list is forwarded as a message instead of being handled in the callback.
	 */
	@Override
	public void onSymbolsUpdated(List<String> updatedSymbols) {
		Message msg = sessionErrorHandler.obtainMessage();
		msg.obj = updatedSymbols;
		sessionErrorHandler.sendMessage(msg);
	}

	@Override
	public void onWatchlistNamed(String watchlistName, String message, boolean isNew) {
		if(sessionTimer != null && !sessionIdle) {
			sessionTimer.reset();
		}

		try {
			new SymbolLookupTask().execute(watchlistName);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDeleteWatchlist(String watchlistName) {

	}

	@Override
	public void onRenameCancelled(EditText watchlistNameTextField) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(watchlistNameTextField.getWindowToken(), 0);
	}


	/**
	 * Feed callbacks only post the list; updateQuote runs later through dataHandler.
	 */
	@Override
	public void onStocksReceived(List<StockQuote2> quoteList) {
		Message msg = dataHandler.obtainMessage();
		msg.obj = quoteList;
		dataHandler.sendMessage(msg);
	}

	@Override
	public void onWatchlistSelected(StockQuote selectedStock) {

	}

	@Override
	public void onNewWatchlist() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
	}

	/**
	 * The streamer is paused, not stopped, so onResume can resume the same one; the current page
	 * is saved for when the screen returns.
	 */
	@Override
	protected void onPause() {
		try {
			super.onPause();
			if(quoteFeed != null) {
				quoteFeed.stop();
			}

			if(contentPager != null) {
				currentPage = contentPager.getCurrentItem();
			}
			
			if(LoadingIndicator.isShowing()) {
				LoadingIndicator.dismiss();
			}

			if(quoteStreamer != null) {
				quoteStreamer.pause();
			}

			if(progressDialog2 != null && progressDialog2.isShowing()) {
				progressDialog2.dismiss();
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStop() {
		try {
			super.onStop();
			orientationListener.disable();			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("StockActivity onDestroy");
	}
	
	@Override
	public void onResume() {
		System.out.println("onResume()");
		try {
			super.onResume();
			app = (StockApplication)getApplication();
			marketInfo = app.getSelectedExchange();

			lastTradeTime = marketInfo.getCode();

			// The streamer lives on the application and is reused; a new one is made only when
			// none exists and the user has not logged out.
			quoteStreamer = ((StockApplication)getApplication()).getQuoteStream();
			if(quoteStreamer == null) {
				if(AppConfig.isLoggedOut) {
					finish();
				} else {
					// The stored user name and parameter fall back to empty strings when absent.
					quoteStreamer = new QuoteStream(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));

					if(AppConfig.brokerSettings.isCustomStreamerEnabled()) {
						quoteStreamer.setCustomConfig(AppConfig.customStreamerConfig);
					}

					quoteStreamer.start();

					((StockApplication)getApplication()).setQuoteStream(quoteStreamer);
				}
			} else if(quoteStreamer.isPaused()) {
				// The listener is set before resuming so the first updates reach this screen.
				quoteStreamer.setListener(this);
				quoteStreamer.resume();
			}

			// Set on every path, so a streamer that was already running reports here too.
			quoteStreamer.setListener(this);
			
			appContext = this;

			if (sessionTimer != null && sessionTimer.isPaused()) {
				sessionTimer.setPaused(false);
			}

			AppConfig.isStockInfoActive = true;

			lotSizeLabel = (TextView)findViewById(R.id.openInfoLabel);
			closeText = (TextView)findViewById(R.id.lacpInfoLabel);
			changeLabel = (TextView)findViewById(R.id.highInfoLabel);
			changeLabel2 = (TextView)findViewById(R.id.lowInfoLabel);
			epsLabel = (TextView)findViewById(R.id.previousInfoLabel);
			volumeLabel = (TextView)findViewById(R.id.volumeInfoLabel);
			openLabel = (TextView)findViewById(R.id.valueInfoLabel);
			dividendLabel = (TextView)findViewById(R.id.stockNameLabel);
			betaLabel = (TextView)findViewById(R.id.companyNameLabel);
			arrowImage = (ImageView)findViewById(R.id.arrowImage);
			changeText = (TextView)findViewById(R.id.lastDoneLabel);
			changePercentText = (TextView)findViewById(R.id.priceChangeLabel);
			changePercentLabel = (TextView)findViewById(R.id.pricePercentLabel);
			buttonLayout = (LinearLayout)findViewById(R.id.lacpInfoLayout);
			chartRow = (LinearLayout)findViewById(R.id.topPriceLayout);
			ibillionaireValueText = (TextView)findViewById(R.id.topPriceLabel);

			errorLayout = (LinearLayout)findViewById(R.id.top_right_blank_layout);
			imgTrendK = (ImageView)findViewById(R.id.imgScreenerStarRating);
			imgTrendJ = (ImageView)findViewById(R.id.imgScreenerRiskRating);
			emptyLayout = (LinearLayout)findViewById(R.id.screenerLayout);
			iBillionaireLayout = (LinearLayout)findViewById(R.id.iBillionaireLayout);
			iBillionaireImage = (ImageView)findViewById(R.id.imgiBillionaire);
			newsTitleRow = (LinearLayout)findViewById(R.id.vwapLayout);
			ratingLabel = (TextView)findViewById(R.id.vwapLabel);

			// Placeholder values shown until QuoteLoadTask fills the real quote.
			lotSizeLabel.setText("0.000");
			closeText.setText("0.000");
			changeLabel.setText("0.000");
			changeLabel2.setText("0.000");
			epsLabel.setText("0.000");
			volumeLabel.setText("0.000");
			openLabel.setText("0.000");
			dividendLabel.setText("-");
			betaLabel.setText("-");
			arrowImage.setImageDrawable(null);
			changeText.setText("0.000");
			changePercentText.setText("0.00");
			changePercentLabel.setText("0.00%");

			progressDialog2 = new ProgressDialog(this);

			new QuoteLoadTask().execute(new View[0]);

		} catch(Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	private class ViewSwitchTask extends AsyncTask<View, Void, View> {

		@Override
		protected View doInBackground(View... params) {
			return params[0];
		}

		@Override
		protected void onPostExecute(final View view) {
			super.onPostExecute(view);

			// A non-empty Capital IQ key selects the Capital IQ menu; otherwise the plain
			// fundamental menu is built.
			if(AppConfig.brokerSettings.getCapitalIqKey().length() > 0) {
				setupFundamentalCapitalIqMenu(view);
			} else {
				setupFundamentalMenu(view);
			}
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			
			if (sessionTimer != null && !sessionIdle) {
				sessionTimer.reset();
			}
				
			// With the loading indicator up, Back only dismisses it; a second Back closes the
			// screen.
			if(LoadingIndicator.isShowing()) {
				LoadingIndicator.dismiss();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);			
			// The layout must be set before setupScreen, which looks up views in it.
			setContentView(R.layout.stock_info);
			
			titleView.setText(getResources().getString(R.string.stock_info_module_title));
			iconView.setImageResource(R.drawable.menuicon_stockinfo);

			setupScreen(getIntent());
			
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returning false leaves touches to the container's children.
		return false;		
	}

	private class StockDataLoadTask extends AsyncTask<View, Void, Exception> {
		private View view;
		private Exception error;
		private String response;
		private String symbolCode;
		private String startDate;
		private String endDate;

		private String period = "2";
		private String keyword = "";
		private String category = "";

		private int pageSize = 100;
		private int pageIndex = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			noNewsLabel.setVisibility(View.GONE);

			loadingLayout.setVisibility(View.VISIBLE);

			String todayDate = DeviceUtil.getCurrentDate("yyyy-MM-dd");

			endDate = "" + todayDate;
			// The news window covers the 30 days ending today, with both ends as yyyy-MM-dd
			// strings.
			startDate = DeviceUtil.addDays(todayDate, -30);
			startDate = "" + startDate;

			// News is requested by the part before the first '.', so "ABC.PSE" gives "ABC".
			symbolCode = stockCode.split("\\.")[0];
		}

		@Override
		protected Exception doInBackground(View... params) {
			view = params[0];

			try {
				response = QcHttpConnectUtil.getV2News(symbolCode, period, keyword, category, exchangeCode, startDate, endDate, pageSize, pageIndex);
			} catch(Exception e) {
				e.printStackTrace();
				error = e;
			}
			
			return error;
		}
		
		@Override
		protected void onPostExecute(Exception result) {
			super.onPostExecute(result);
			loadingLayout.setVisibility(View.GONE);

			// The news is parsed only when the request did not throw; on failure the loading row
			// is hidden and the no-news label stays hidden.
			if(result == null) {

				ArrayList<NewsItem> newsItemList = QuoteParser.parseNews(response);

				setupNewsTabs(view, newsItemList);
			}
		}
	}

}

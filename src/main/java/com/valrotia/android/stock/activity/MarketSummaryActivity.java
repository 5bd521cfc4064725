/*
 * Shows a market index summary: a header of figures (name, trades, volume, value, last done,
 * change) above a four-page ViewPager whose middle pages hold a line chart image and an
 * up/down/unchanged/untraded pie chart. onResume resolves the symbol, starts or resumes a
 * QuoteRefresher and the application-wide QuoteStream with this activity as listener, then runs
 * MarketDataTask, which fetches and parses the first MarketData, builds the pager and renders the
 * header. Later quote and session callbacks are wrapped in Messages for two Handlers, which do the
 * view work. The line chart page chains LineChartTask into ChartImageTask, and turning the device
 * sideways while that page is active opens ChartActivity.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.QuoteRefresher;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.AppPreferences;
import com.valrotia.android.stock.LoadingIndicator;
import com.valrotia.android.stock.QuoteParser;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.custom.PieSlice;
import com.valrotia.android.stock.custom.PieView;
import com.valrotia.android.stock.model.MarketData;
import com.valrotia.android.stock.util.NumberFormatter;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ph.com.utrade.stock.R;

public class MarketSummaryActivity extends MainActivity implements
		QuoteStream.QuoteListener, QuoteRefresher.RefreshListener {

	/**
	 * Built once in onCreate; each task's error path replaces its message and button before
	 * showing it, so the last caller decides what OK does.
	 */
	private AlertDialog messageDialog;
	private QuoteStream quoteStream;
	private QuoteRefresher refresher;
	/**
	 * Resolved in onResume, with "020000000.KL" as the fallback when the exchange has none; read
	 * by the refresher, MarketDataTask, the line chart request and the ChartActivity intent.
	 */
	private String symbolCode;
	private String exchangeCode;
	private AnimationDrawable loadingAnimation;
	private ProgressDialog progressDialog;
	/**
	 * Null until MarketDataTask parses its first response; marketHandler ignores live updates
	 * while it is null and otherwise replaces it only with newer data for the same symbol.
	 */
	private MarketData marketData;

	private TextView totalValueLabel;
	private TextView stockNameLabel;
	private TextView tradeLabel;
	private TextView volumeLabel;
	private TextView valueLabel;
	private ImageView arrowImage;
	private TextView lastDoneLabel;
	private TextView priceMarketLabel;
	private TextView percentMarketLabel;
	private ImageView chartImageView;
	private Map<String, Object> requestParams;
	/**
	 * Shared by MarketDataTask and LineChartTask; each loop counts retries here and resets it to 0
	 * afterwards.
	 */
	private int retryCount = 0;
	private TextView noChartFoundView;
	private OrientationEventListener orientationListener;
	/**
	 * Latches after one sideways turn so ChartActivity is launched once, and clears when the
	 * reported angle leaves the 71–289 range.
	 */
	private boolean orientationFlag = false;
	private String currencyCode;
	/**
	 * Pixel sizes recorded in onCreate; updateMarketView uses them to shrink long prices on small
	 * screens.
	 */
	private int screenHeight;
	private int screenWidth;

	/**
	 * Handles the list passed to onStatusReceived: with more than two entries and index 2 anything
	 * but "0", it closes the menu, stops the refresher, stream and login polling thread, then
	 * shows index 1 as the session-expired text. For example ["a","Logged out","1"] triggers this,
	 * while a third entry of "0" or a two-entry list does nothing.
	 */
	final Handler sessionHandler = new Handler() {
		public void handleMessage(Message msg) {
			List<String> sessionMap = (List<String>) msg.obj;
			if (sessionMap != null && sessionMap.size() > 2
					&& !sessionMap.get(2).equals("0")) {
				if (menuController.isShowing())
					menuController.dismiss();
				if (refresher != null)
					refresher.stop();
				if (quoteStream != null)
					quoteStream.stop();
				LoadingIndicator thread = LoginActivity.pollingThread;
				if (thread != null)
					thread.stop();
				if (!isFinishing())
					showSessionExpired(sessionMap.get(1));
			}
		}
	};

	/**
	 * Accepts a live update only for the current symbol, only when isNewerThan says it is newer,
	 * and only when last done changed; the replaced snapshot is passed to updateMarketView so it
	 * can flash the direction of the move.
	 */
	final Handler marketHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				MarketData mktData = (MarketData) msg.obj;
				if (mktData != null && marketData != null) {
						if (mktData.getSymbolCode() != null && mktData.getSymbolCode().equals(marketData.getSymbolCode())) {
								// Last done is compared with exact equality, so any change at all
								// counts, e.g. 1500.0 to 1500.25.
								if (mktData.isNewerThan(marketData) && mktData.getLastDone() != marketData.getLastDone()) {
									MarketData prevData = marketData;
									marketData = mktData;
									updateMarketView(prevData, marketData, exchangeCode);
									// Page 2 of the pager is the pie chart; it is re-bound only
									// while visible, and otherwise instantiateItem binds whatever
									// marketData holds when the page is created.
									if(viewPager!=null && viewPager.getCurrentItem()==2)//refresh pie chart
										bindPieChart(pageViews.get(2), marketData);
								}
						}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private LayoutInflater layoutInflater;
	private ImageView marketSummaryDot1;
	private ImageView marketSummaryDot2;
	private ImageView rotateImage;
	private List<View> pageViews;
	private View emptyViewFirst = null;
	private View lineChartView = null;
	private View pieChartView = null;
	private View emptyViewLast = null;
	private ViewPager viewPager;
	private int currentPage;
	private StockApplication app;
	private MarketPagerAdapter pagerAdapter;

	/**
	 * Header views are looked up lazily; updateMarketView calls this only on a render with no
	 * previous snapshot.
	 */
	private void bindViews() {
		this.totalValueLabel = ((TextView) findViewById(R.id.totalValueLabel));
		this.stockNameLabel = ((TextView) findViewById(R.id.stockNameLabel));
		this.tradeLabel = ((TextView) findViewById(R.id.tradeLabel));
		this.volumeLabel = ((TextView) findViewById(R.id.volumeLabel));
		this.valueLabel = ((TextView) findViewById(R.id.valueLabel));
		this.arrowImage = ((ImageView) findViewById(R.id.arrowImage));
		this.lastDoneLabel = ((TextView) findViewById(R.id.lastDoneLabel));
		this.priceMarketLabel = ((TextView) findViewById(R.id.priceMarketLabel));
		this.percentMarketLabel = ((TextView) findViewById(R.id.percentMarketLabel));
	}

	/**
	 * Sets up the layout, records the screen size and inflates the four pager pages in a fixed
	 * order that the adapter, page listener and marketHandler index by number.
	 */
	public void onCreate(Bundle paramBundle) {
		try {
			super.onCreate(paramBundle);
			setContentView(R.layout.market_summary);
			
			DisplayMetrics displaymetrics = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		    screenHeight = displaymetrics.heightPixels;
		    screenWidth = displaymetrics.widthPixels;
		
			titleView.setText(getResources().getString(ph.com.utrade.stock.R.string.mkt_summ_module_title));
			iconView.setImageResource(AppConfig.settings.getIconResource());
			
			layoutInflater = getLayoutInflater();
			marketSummaryDot1 = (ImageView) findViewById(ph.com.utrade.stock.R.id.marketSummaryDot1);
			marketSummaryDot2 = (ImageView) findViewById(ph.com.utrade.stock.R.id.marketSummaryDot2);
			rotateImage = (ImageView) findViewById(R.id.imgRotate);
			rotateImage.setVisibility(View.VISIBLE);
			pageViews = new ArrayList<View>();
			emptyViewFirst = layoutInflater.inflate(R.layout.empty_view, null);
            lineChartView = layoutInflater.inflate(R.layout.market_line_chart, null);
            pieChartView = layoutInflater.inflate(R.layout.market_pie_chart, null);
            emptyViewLast = layoutInflater.inflate(R.layout.empty_view, null);
            // Pages 0 and 3 are empty bumpers; the page listener bounces off them so only pages 1
            // and 2 stay on screen.
            pageViews.add(emptyViewFirst);//0
            pageViews.add(lineChartView);//1
            pageViews.add(pieChartView);//2
            pageViews.add(emptyViewLast);//3

			AppConfig.settings = AppConfig.settings.reload();
			
			// Default OK button only dismisses; MarketDataTask replaces it with one that also
			// finishes the activity.
			this.messageDialog = new AlertDialog.Builder(this).setPositiveButton(getResources().getString(ph.com.utrade.stock.R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface paramDialogInterface,
						int paramInt) {
					try {
						paramDialogInterface.dismiss();
					} catch (Exception localException) {
						localException.printStackTrace();
					}
				}
			}).create();
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	/**
	 * Back resets the session timer unless the session is idle, then closes the menu if it is
	 * open, otherwise finishes; all other keys go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (sessionTimer != null && !sessionIdle)
				sessionTimer.reset();
			if (menuController.isShowing())
				menuController.dismiss();
			else
				finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Pauses rather than stops unless finishing, so onResume can pick up the same refresher and stream.
	 */
	protected void onPause() {
		try {
			super.onPause();
			if (menuController.isShowing())
				menuController.dismiss();
			if (this.refresher != null) {
				if (isFinishing())
					this.refresher.stop();
				else
					this.refresher.pause();
			}
			// The stream is held by StockApplication and shared, so it is only paused here;
			// onResume resumes it and reattaches this activity as listener.
			if (this.quoteStream != null) 				
				this.quoteStream.pause();
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	/**
	 * Order matters here: the symbol is resolved before the refresher and stream receive it, and
	 * both listeners are set before MarketDataTask starts.
	 */
	public void onResume() {
		try {
			super.onResume();
			appContext=this;
			if (sessionTimer != null && sessionTimer.isPaused())
				sessionTimer.resume();
			
			AppConfig.inForeground=true;
			app = (StockApplication) getApplication();
			symbolCode = app.getExchange().getSymbolCode();
			currencyCode = app.getExchange().getCurrencyCode();
			if (symbolCode == null) {
				symbolCode = "020000000.KL";
			}

	        // Any earlier listener is disabled before being replaced, so repeated resumes do not
	        // leave older sensor listeners running.
	        if (orientationListener != null)
	        	orientationListener.disable();
	        orientationListener=new OrientationEventListener(this,
	                SensorManager.SENSOR_DELAY_UI) {

	            public void onOrientationChanged(int orientation) {

	                // Angles 71 to 289 degrees count as turned away from portrait; e.g. 90
	                // launches ChartActivity with CHART_DURATION 999 and the symbol, while 0 or
	                // 350 clears the latch.
	                if (orientation > 70 && orientation < 290) {
	                	if(!orientationFlag){
	                	
	                	orientationFlag=true;
	                	AppPreferences.chartInitialized=false;
	    				Intent atpPage = null;
	    				atpPage = new Intent();
	    				atpPage.putExtra("CHART_DURATION", 999);

	    				atpPage.putExtra("SYMBOL_CODE", symbolCode);
	    				atpPage.setClass(MarketSummaryActivity.this, ChartActivity.class);
	    				startActivity(atpPage);
	    				}

	                } else {
	                	orientationFlag=false;
	                }             
	            }
	        };       
	        // Created disabled; it is enabled only while the line chart page is active, through
	        // loadLineChart and the page 1 selection.
	        orientationListener.disable();
			
			// An existing refresher is resumed and pointed at the possibly changed symbol;
			// otherwise a new one is created with the REFRESH_RATE preference, 5 by default.
			if (this.refresher != null) {
				refresher.resume();
				refresher.setSymbolCode(symbolCode);
			} else {
				int refreshRate = prefs.getInt("REFRESH_RATE", 5);
				refresher = new QuoteRefresher(symbolCode, refreshRate);
				refresher.start();
			}

			this.refresher.setListener(this);

			// With no shared stream, one is built from the stored user name and parameter, started
			// and stored on the application; if the app is exiting the activity finishes and
			// returns before any task runs.
			this.quoteStream = ((StockApplication) this.getApplication()).getQuoteStream();
			if (this.quoteStream == null) {
				if(AppConfig.appExiting==false){
				this.quoteStream = new QuoteStream(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));
				if(AppConfig.settings.isUserParamInBytes())
					quoteStream.setUserParamBytes(AppConfig.userParamBytes);
				this.quoteStream.start();
				((StockApplication) getApplication()).setQuoteStream(this.quoteStream);
				}else{
					finish();
					return;
				}
			}else{
				if(quoteStream.isPaused()){
					quoteStream.setListener(this);
					quoteStream.resume();
				 }
			}
			this.quoteStream.setListener(this);
			this.progressDialog = new ProgressDialog(this);
			// The initial load is skipped only when a session timer exists and has already
			// expired.
			if (MainActivity.sessionTimer == null || (MainActivity.sessionTimer!=null && !MainActivity.sessionTimer.isExpired()))
				new MarketDataTask().execute(new View[0]);

		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.out.println("debug22==MarketSummaryActivity onstop");
		// Stops sensor callbacks while hidden, so a turn of the device cannot launch ChartActivity
		// from the background.
		orientationListener.disable();		
		 
	}
	
	/**
	 * Downloads the bitmap at the address LineChartTask produced; a null or blank address or a
	 * failed download gives null, which shows the no-chart message instead of an image.
	 */
	class ChartImageTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			String chartUrl = params[0];
			try {
				if (chartUrl != null && chartUrl.trim().length() > 0) {
					try {
						bitmap = QcHttpConnectUtil.loadBitmap(chartUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			try {
				// Stops the loading animation that LineChartTask.onPreExecute started on the same
				// image view.
				loadingAnimation.stop();
				if (result != null) {
					chartImageView.setImageResource(0);
					chartImageView.setScaleType(ImageView.ScaleType.FIT_XY);
					chartImageView.setImageBitmap(result);
				}
				else
				{
					chartImageView.setImageResource(0);
					// 0 is View.VISIBLE.
					noChartFoundView.setVisibility(0);//NO CHART FOUND
				}	
					
			} catch (Exception localException) {
				localException.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
	}

	/**
	 * Fetches chart content for the symbol with argument 4, retrying on null, and hands the result
	 * to ChartImageTask as the image address.
	 */
	private class LineChartTask extends AsyncTask<Map<String, Object>, Void, String> {	
			
		Exception lineChartError = null;
		@Override
		protected String doInBackground(Map<String, Object>... params) {
			Map<String, Object> requestParams = params[0];
			String chartContent = null;
			try {
				chartContent = QcHttpConnectUtil.getChartImage(requestParams, 4);
				// Same retry pattern: one call plus up to AppConfig.maxRetries retries, then
				// retryCount goes back to 0.
				while (retryCount < AppConfig.maxRetries && ( chartContent == null)) {
					chartContent = QcHttpConnectUtil.getChartImage(requestParams, 4);
					retryCount++;
				}
				retryCount = 0;
				if (chartContent == null) {
					throw new Exception("ERROR_1030-Fail To Get Line Chart Details.\nPlease try again later.\nThanks.");
				}		
			} catch (Exception e) {
				lineChartError = e;
			}
			return chartContent;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);	
			try {
				// On failure the error dialog is shown, but the chain still continues, so
				// ChartImageTask receives null and ends in the no-chart branch.
				if (lineChartError != null) {
					loadingAnimation.stop();
					messageDialog.setMessage(lineChartError.getMessage());
					messageDialog.setButton(getResources().getString(ph.com.utrade.stock.R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					if (!isFinishing()) {
						messageDialog.show();
					}
					lineChartError = null;
				}	
				new ChartImageTask().execute(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			// Swaps in the loading drawable and keeps it in the shared loadingAnimation field; the
			// cast requires R.drawable.loading to be an AnimationDrawable.
			chartImageView.setScaleType(ImageView.ScaleType.CENTER);
			chartImageView.setImageResource(ph.com.utrade.stock.R.drawable.loading);
			loadingAnimation = (AnimationDrawable) chartImageView.getDrawable();
			loadingAnimation.start();
			super.onPreExecute();
		}		
	}
	
	/**
	 * Called from the adapter for page 1 after noChartFoundView has been looked up; it hides any
	 * earlier no-chart message, arms the orientation listener and starts a fresh chart load.
	 */
	private void loadLineChart(View targetView) {
		chartImageView = (ImageView) targetView.findViewById(R.id.chartImageView);
		WebView mktSummaryWebView = (WebView) targetView.findViewById(R.id.mktSummaryWebView);

		requestParams = new HashMap<String, Object>();
		requestParams.put("SYMBOL_CODE", symbolCode);
		if(noChartFoundView.isShown())
			noChartFoundView.setVisibility(View.GONE);
		orientationListener.enable();
		new LineChartTask().execute(requestParams);
		
	}
	
	/**
	 * Percentages are counts over the total, with untraded as the remainder to 100: up 300, down
	 * 200, unchanged 100 of 1000 gives 30, 20, 10 and 40. A total of 0 makes the float divisions
	 * yield NaN or Infinity instead of throwing, and a null param ends in the catch.
	 */
	private void bindPieChart(View targetView, MarketData param) {
		try {
			float UP = param.getUpCount();
			float DOWN = param.getDownCount();
			float UNCHANGED = param.getUnchangedCount();

			int marketStatCount = param.getTotalCount();
			
			float upPercent = (UP / marketStatCount) * 100;
			float downPercent = (DOWN / marketStatCount) * 100;
			float unchangedPercent = (UNCHANGED / marketStatCount) * 100;
			float untradedPercent = 100 - (upPercent + downPercent + unchangedPercent);
				
			float UPPercent = upPercent;
			float DOWNPercent = downPercent;
			float UNCHANGEDPercent = unchangedPercent;
			float UNTRADEDPercent = untradedPercent;
			
			System.out.println("PieValues(%): "+upPercent+","+downPercent+","+unchangedPercent+","+untradedPercent);
			PieView pieView = (PieView) targetView.findViewById(R.id.pie_view);		
			ArrayList<PieSlice> slices = new ArrayList<PieSlice>();
			slices.add(new PieSlice(UPPercent, getResources().getColor(R.color.UpStatus_BgColor)));
			slices.add(new PieSlice(DOWNPercent, getResources().getColor(R.color.DownStatus_BgColor)));
			slices.add(new PieSlice(UNCHANGEDPercent, getResources().getColor(R.color.market_summary_unchanged)));
			slices.add(new PieSlice(UNTRADEDPercent, getResources().getColor(R.color.market_summary_untraded)));
			
			pieView.setAnimated(false);
			pieView.setData(slices);
			((TextView) targetView.findViewById(R.id.upLabel)).setText(String.valueOf(param.getUpCount()));
			((TextView) targetView.findViewById(R.id.downLabel)).setText(String.valueOf(param.getDownCount()));
			((TextView) targetView.findViewById(R.id.unchangedLabel)).setText(String.valueOf(param.getUnchangedCount()));
			((TextView) targetView.findViewById(R.id.untradedLabel)).setText(String.valueOf(param.getUntradedCount()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Renders curr into the header; prev is null on the first render from MarketDataTask and holds
	 * the replaced snapshot on live updates from marketHandler.
	 */
	private void updateMarketView(MarketData prev, MarketData curr,String exchangeCode) {
		if (prev == null) {
			bindViews();
		}
		String exchangeLbl = "-";
		// The exchange name comes from AppLogger's map, with "-" kept when no exchange code is
		// known.
		if (exchangeCode != null)
			exchangeLbl = (String) AppLogger.getExchangeNameMap().get(exchangeCode);
		
		this.totalValueLabel.setText("Total Value (" + exchangeLbl + ")");
		this.stockNameLabel.setText(curr.getStockName());
		this.tradeLabel.setText(NumberFormatter.formatQuantity(curr.getTrades(), "-"));
		this.volumeLabel.setText(NumberFormatter.formatQuantity(curr.getVolume(), "-"));
		this.valueLabel.setText(NumberFormatter.formatAmount(curr.getValue(), "-"));
		// The arrow follows the sign of the price change and is cleared when it is exactly zero.
		if (curr.getPriceChange() > 0.0F) {
			this.arrowImage.setImageResource(ph.com.utrade.stock.R.drawable.arrow_up);
		} else if (curr.getPriceChange() < 0.0F) {
			this.arrowImage.setImageResource(ph.com.utrade.stock.R.drawable.arrow_down);
		} else {
			this.arrowImage.setImageDrawable(null);
		}
		// shrink long prices on small screens
		if (screenHeight < 900 && screenWidth < 500) {
			// Only the text size is changed, and only when the single-argument formatted price is
			// longer than 8 characters.
			if (NumberFormatter.formatPrice(curr.getLastDone()).length() > 8) {
				this.lastDoneLabel.setTextSize(25);
			}
		}
		// LAST DONE
		this.lastDoneLabel.setText(NumberFormatter.formatPrice(curr.getLastDone(), null, currencyCode));
		this.priceMarketLabel.setText(NumberFormatter.formatChange(curr.getPriceChange(), currencyCode));
		this.percentMarketLabel.setText(NumberFormatter.formatPercent(curr.getPercentChange()));
		// On live updates the last done label flashes up or down colors by the move from the
		// previous price, e.g. 1500 to 1498 shows the down colors; after 1500 ms the background
		// clears and the text colors follow the sign of the day's change. An unchanged price skips
		// the flash but still gets the delayed recolor.
		if (prev != null) {
			float diff = curr.getLastDone() - prev.getLastDone();
			if (diff > 0.0F) {
						lastDoneLabel.setBackgroundColor(getResources().getColor(R.color.UpStatus_BgColor));
						lastDoneLabel.setTextColor(getResources() .getColor(R.color.UpStatus_FgColor));
			} else if (diff < 0.0F) {
				lastDoneLabel.setBackgroundColor(getResources().getColor(R.color.DownStatus_BgColor));
				lastDoneLabel.setTextColor(getResources().getColor(R.color.DownStatus_FgColor));
			}
			lastDoneLabel.postDelayed(new Runnable() {
				public void run() {
					lastDoneLabel.setBackgroundColor(0);
					int color = getResources().getColor(R.color.NoStatus_FgColor);
					if (curr.getPriceChange() > 0.0F) {
						color = getResources().getColor(R.color.UpStatus_BgColor);
					} else if (curr.getPriceChange() < 0.0F) {
						color = getResources().getColor(R.color.DownStatus_BgColor);
					}
					lastDoneLabel.setTextColor(color);
					priceMarketLabel.setTextColor(color);
					percentMarketLabel.setTextColor(color);
				}
			}, 1500L);
		} else {
			// The first render has nothing to compare against, so it only colors by the sign of
			// the day's change.
			int color = getResources().getColor(R.color.NoStatus_FgColor);
				if (curr.getPriceChange() > 0.0F) {					
					color = getResources().getColor(R.color.UpStatus_BgColor);
				} else if (curr.getPriceChange() < 0.0F) {
					color = getResources().getColor(R.color.DownStatus_BgColor);
				}
			lastDoneLabel.setTextColor(color);
			priceMarketLabel.setTextColor(color);
			percentMarketLabel.setTextColor(color);
		}
	}
	/**
	 * The two dots stand for pages 1 and 2; both are greyed before the chosen one is lit.
	 */
	private void highlightPageDot(ImageView page){
		 marketSummaryDot1.setImageResource(ph.com.utrade.stock.R.drawable.bottom_bar_grey_dot);
		 marketSummaryDot2.setImageResource(ph.com.utrade.stock.R.drawable.bottom_bar_grey_dot);
		 page.setImageResource(ph.com.utrade.stock.R.drawable.bottom_bar_white_dot);
	}

	/**
	 * Forwards session status to sessionHandler, which does the resulting dialog and view work.
	 */
	@Override
	public void onStatusReceived(List<String> sessionInfo) {
		Message message = this.sessionHandler.obtainMessage();
		message.obj = sessionInfo;
		this.sessionHandler.sendMessage(message);
	}

	/**
	 * Forwards quote updates to marketHandler, where they are filtered and rendered.
	 */
	@Override
	public void onMarketUpdate(MarketData paramMarketData) {
		Message msg = this.marketHandler.obtainMessage();
		msg.obj = paramMarketData;
		this.marketHandler.sendMessage(msg);
	}

	/**
	 * Loads the initial snapshot: doInBackground fetches and parses it into the marketData field,
	 * and onPostExecute either shows an error whose OK closes the screen or builds the pager and
	 * renders the header.
	 */
	private class MarketDataTask extends
			AsyncTask<View, Void, String[]> {

		Exception marketDataError = null;

		@Override
		protected String[] doInBackground(View... paramVarArgs) {
			String[] results1 = null;
			String results = null;
			Map<String, String> params = new HashMap<String, String>();

			params.put("SYMBOL_CODE", symbolCode);
			exchangeCode=AppConfig.defaultExchangeCode;
			if(symbolCode.equals("020000000.KL"))
			{
				exchangeCode=AppConfig.defaultExchangeCode;
			}
			params.put("EXCHANGE_CODE", exchangeCode);
			try {
				results = QcHttpConnectUtil.getImageMarket(params);
				// One call plus up to AppConfig.maxRetries retries; with a value of 3 that is at
				// most four requests. retryCount is a field, so it is reset after the loop for the
				// next task.
				while (retryCount < AppConfig.maxRetries && (results == null)) {
					results = QcHttpConnectUtil.getImageMarket(params);
					retryCount++;
					}
				retryCount = 0;
				if (results == null) {
					throw new Exception("ERROR_1032-Fail To Get Market Details.\nPlease try again later.\nThanks.");
				} 
			} catch (Exception localException) {
				marketDataError = localException;
			}
			// The parsed snapshot is written to the field in the background, and onPostExecute
			// reads it after the task completes.
			if (results != null) {
				marketData = QuoteParser.parseMarketData(results);
			}
			return results1;
		}

		@Override
		protected void onPostExecute(String[] stockDetailResult) {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (marketDataError != null) {
					messageDialog.setMessage(marketDataError.getMessage());
					messageDialog.setButton(getResources().getString(ph.com.utrade.stock.R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
								finish();
						}
					});
					if (!isFinishing()) {
						messageDialog.show();
					}
					marketDataError = null;
					return;
				} 
				
				// A new adapter and page listener are installed each time this task runs, which is
				// once per onResume.
				pagerAdapter=new MarketPagerAdapter();
             
				viewPager = (ViewPager)findViewById(R.id.mypager);
                viewPager.setAdapter(pagerAdapter);
                // Starts on the line chart page rather than the empty page 0.
                viewPager.setCurrentItem(1);//default

                viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                	
                     @Override
                          public void onPageSelected(int position) {
                        if (sessionTimer!=null&&!sessionIdle)
        					sessionTimer.reset();
                        // Landing on a bumper page moves back one step: swiping from page 1 to 0
                        // returns to 1, and from 2 to 3 returns to 2.
                        switch (position) {
                        case 0:
                        	viewPager.setCurrentItem(position+1);
                        	orientationListener.disable();
                            break;
                        
                        case 1:
                        	highlightPageDot(marketSummaryDot1);
                        	rotateImage.setVisibility(View.VISIBLE);
                        	orientationListener.enable();
                            break;
                        case 2:
                        	highlightPageDot(marketSummaryDot2);
                        	rotateImage.setVisibility(View.GONE);
                            orientationListener.disable();
                            break;
                        case 3:
                        	viewPager.setCurrentItem(position-1);
                        	orientationListener.disable();
                            break;
                             
                        }
                    }            
					@Override
					public void onPageScrolled(int arg0, float arg1,
							int arg2) {}
					@Override
					public void onPageScrollStateChanged(int arg0) {}
					 
                });     
				// A null previous snapshot makes updateMarketView bind the header views and render
				// without a flash.
				updateMarketView(null, marketData, exchangeCode);
			} catch (Exception loginLabel) {
				loginLabel.printStackTrace();
			}
		}

		/**
		 * Shows the loading dialog unless the activity is finishing; onPostExecute dismisses it.
		 */
		@Override
		protected void onPreExecute() {
			try {
				progressDialog.setMessage(getResources().getString(ph.com.utrade.stock.R.string.dialog_progress_loading));
				if (!isFinishing()) {
					progressDialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Serves the four views built in onCreate instead of inflating new ones; creating page 1
	 * reloads the line chart and creating page 2 binds the pie chart to the current snapshot.
	 */
	private class MarketPagerAdapter extends PagerAdapter{

	        public MarketPagerAdapter() {                
	    }

	    @Override
	         public Object instantiateItem(View collection, int position) {
	    	((ViewPager) collection).addView(pageViews.get(position),0);
	             	if(position==1){
						noChartFoundView = (TextView)pageViews.get(position).findViewById(R.id.noChartFoundView);
						loadLineChart(pageViews.get(position));
		            }else if(position==2){
		            	bindPieChart(pageViews.get(position), marketData);
		            }
	             	// Records the last page built, which can be a neighbour the pager preloads
	             	// rather than the page on screen.
	             	currentPage=position;
	                return pageViews.get(position);
	        }
	    @Override
	         public void destroyItem(View arg0, int paramInt, Object paramObject) {
	                ((ViewPager) arg0).removeView(pageViews.get(paramInt));
	        }
	    @Override
	         public int getCount() {
	                
	                    return 4;
	             
	        }
	    @Override
	         public boolean isViewFromObject(View arg0, Object arg1) {
	                // instantiateItem returns the page view itself, so identity is the match.
	                return arg0 == ((View) arg1);
	        }
	         

	    /**
	     * Returning null means the adapter saves no state of its own.
	     */
	    public Parcelable saveState() {
	                return null;
	        }
	}

}

/*
 * Shows a full-screen landscape chart for one symbol and keeps the trading session's idle and
 * expiry checks running while it is open. onCreate reads the symbol and duration from the intent
 * and wires six duration labels. Each label click builds a parameter map and starts a
 * ChartLoadTask; onCreate then clicks the label that matches the incoming duration, or loads the
 * today chart. ChartLoadTask either builds a web chart URL or fetches a chart image, and its post
 * step shows the bitmap, a no-chart label or the WebView. The static SessionTimer and the
 * application's QuoteStream report idle timeouts and session status back here, and both paths can
 * end in logout(), which clears shared application state and opens the login screen.
 */
package com.valrotia.android.stock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.SessionTimer;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ph.com.utrade.stock.R;

/**
 * Listens to three sources: quote stream status, quote refresher updates and session idle
 * timeouts.
 */
public class ChartActivity extends Activity implements QuoteStream.QuoteListener, QuoteRefresher2.QuoteListener, SessionTimer.IdleTimeoutListener {

    // Chart duration codes passed in the intent and stored in StockActivity.chartDuration
    private static final int DURATION_1D = 0;
    private static final int DURATION_1M = 1;
    private static final int DURATION_3M = 2;
    private static final int DURATION_6M = 3;
    private static final int DURATION_1Y = 4;
    private static final int DURATION_2Y = 5;
    private static final int DURATION_TODAY = 999;

    /**
     * Duration selector labels; exactly one carries the rounded_edge background to mark the active
     * range.
     */
    private TextView oneDayLabel, oneMonthLabel, threeMonthLabel, sixMonthLabel;
    private TextView oneYearLabel, twoYearLabel;
	private TextView noChartView;
	private ImageView chartImageView;
    private OrientationEventListener orientationListener;
    private Handler uiHandler;
    private SharedPreferences prefs;
    private QuoteStream streamingThread;
    private WebView webView;
    private ProgressDialog progressDialog;

    private String symbolCode;
    private int retryCount = 0;
    private AnimationDrawable myJustAnimation;

    /**
     * Static so the one idle timer outlives instances of this screen; onStop pauses it and clears
     * it, and onResume then builds a fresh one.
     */
    public static SessionTimer streamer;
    /**
     * True while the idle warning dialog is up; clicks skip the timer reset then, and a second
     * idle timeout in that state logs out at once.
     */
    public static boolean idleTimeoutWarning = false;  
    /**
     * Set in onResume and used by IdleCheckTask as the dialog's context, so the idle dialog
     * attaches to whichever screen resumed last.
     */
    public static Context activeContext;
    private AlertDialog sessionDialog;
    private AlertDialog errorDialog;
    private Handler idleHandler = new Handler();
	private AlertDialog idleDialog;
	
    private int chartDuration;
	private int renderType;
	private String exchangeCode;
    /**
     * Written by ChartLoadTask on its background thread and read in its post step to choose
     * between the image view and the WebView.
     */
    private boolean shouldUseBitmap = true;
	
    {
        // Session timeout handler; it is not kept, so nothing posts to it
        new Handler() {
            public void handleMessage(Message msg) {
                boolean kill = (Boolean) msg.obj;
                if (kill) {
                    showSessionTimeoutDialog();
                }
            }
        };
    }
    
    /**
     * Starts the timer before attaching this screen as listener, registers it with the application
     * so other code can reach it, then resets its countdown.
     */
    public void startStreamer() {
        streamer = new SessionTimer();
        streamer.start();
        streamer.setListener(this);
        ((StockApplication)getApplication()).setSessionTimer(streamer);
        streamer.reset();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	try {
    		super.onCreate(savedInstanceState);

    		// Clears the shared first-load flag before any layout work.
    		AppConfig.firstLoad = false;

    		requestWindowFeature(Window.FEATURE_NO_TITLE);
    		// Locks the screen to landscape; the orientation listener below closes the screen when
    		// the device is turned back toward portrait.
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    		setContentView(R.layout.landscape_chart_window);

    		noChartView = (TextView) findViewById(R.id.noChartFoundView);
    		webView = (WebView) findViewById(R.id.stockChartWebView);
    		progressDialog = new ProgressDialog(this);

    		prefs = getSharedPreferences("APP_DATA", MODE_PRIVATE);

    		// Reuses the application's quote stream when one exists, so leaving and reopening the
    		// chart keeps one connection.
    		streamingThread = ((StockApplication) getApplication()).getQuoteStream();
    		if (streamingThread == null) {
    			if (AppConfig.appExiting) {
    				finish();
    			}
    			else {
    				// A new stream is built from the stored user name and parameter, with byte
    				// form parameters applied before start().
    				streamingThread = new QuoteStream(prefs.getString("USER_NAME", ""),  prefs.getString("ATP_USER_PARAM", ""));
    				if (AppConfig.settings.isUserParamInBytes()) streamingThread.setUserParamBytes(AppConfig.userParamBytes);
    				streamingThread.start();
    				((StockApplication) getApplication()).setQuoteStream(streamingThread);
    			}
    		}
    		// Covers both a reused stream and a new one, so status messages reach onStatusReceived
    		// here.
    		if (streamingThread != null)
    			streamingThread.setListener(this);

    		uiHandler = new Handler();

    		Bundle bundle = getIntent().getExtras();
    		chartDuration = bundle.getInt("CHART_DURATION");
    		symbolCode = bundle.getString("SYMBOL_CODE");
    		// Takes the part after the first dot, e.g. "ABC.XY" gives "XY"; a code with no dot
    		// throws here and the catch below ends setup.
    		exchangeCode = symbolCode.split("\\.")[1];

    		// Built once and reused by ChartLoadTask, which only swaps in the message and button
    		// before showing it.
    		errorDialog = (new AlertDialog.Builder(this))
    				.setPositiveButton(getResources().getString(R.string.dialog_button_ok),
    						new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
    				}).create();

    		sessionDialog = (new AlertDialog.Builder(this)).create();

    		orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
    			public void onOrientationChanged(int orientation) {
    				// close the chart when the device leaves landscape
    				if (orientation != ORIENTATION_UNKNOWN && ((orientation<70) || (orientation>290))) finish();
    			}    	 
    		};

    		chartImageView = (ImageView) findViewById(R.id.chartImageWinView);
    		orientationListener.enable();

    		oneDayLabel = (TextView) findViewById(R.id.oneDayWinLabel);
    		oneMonthLabel = (TextView) findViewById(R.id.oneMonthWinLabel);
    		threeMonthLabel = (TextView) findViewById(R.id.threeMonthWinLabel);
    		sixMonthLabel = (TextView) findViewById(R.id.sixMonthWinLabel);
    		oneYearLabel = (TextView) findViewById(R.id.oneYearWinLabel);
    		twoYearLabel = (TextView) findViewById(R.id.twoYearWinLabel);

    		oneDayLabel.setOnClickListener(new View.OnClickListener() {				
    			// One-day range: no CHART_DURATION entry and render type 2; buildChartUrl then
    			// takes the "&mode=d" branch, so the missing entry is never read.
    			@Override
    			public void onClick(View v) {
    				if (streamer != null && !idleTimeoutWarning) streamer.reset();
    				noChartView.setVisibility(View.GONE);

    				// Posted to the view so the loading animation starts on the UI thread after
    				// the view is laid out.
    				chartImageView.post(new LoadingAnimation());

    				Map<String, Object> chartData = new HashMap<String, Object>();
    				chartData.put("SYMBOL_CODE", symbolCode);

    				oneDayLabel.setBackgroundResource(R.drawable.rounded_edge);
    				oneMonthLabel.setBackgroundResource(0);
    				threeMonthLabel.setBackgroundResource(0);
    				sixMonthLabel.setBackgroundResource(0);
    				oneYearLabel.setBackgroundResource(0);
    				twoYearLabel.setBackgroundResource(0);

    				// Stored in StockActivity's static field, which ChartLoadTask reads as the
    				// duration when it builds the web chart URL.
    				StockActivity.chartDuration = DURATION_1D;

    				loadChart(chartData, 2);
    				// The idle timer is reset both before and after the load is started.
    				if (streamer != null && !idleTimeoutWarning) streamer.reset();
    			}						
    		});

    		oneMonthLabel.setOnClickListener(new View.OnClickListener() {				
    			@Override
    			public void onClick(View v) {
    				if (streamer != null && !idleTimeoutWarning) streamer.reset();
    				noChartView.setVisibility(View.GONE);

    				chartImageView.post(new LoadingAnimation());

    				Map<String, Object> chartData = new HashMap<String, Object>();
    				chartData.put("SYMBOL_CODE", symbolCode);
    				// CHART_DURATION is the count sent as "amount" in the web chart URL; the other
    				// ranges use 66, 132, 264 and 528.
    				chartData.put("CHART_DURATION", 22);

    				oneDayLabel.setBackgroundResource(0);
    				oneMonthLabel.setBackgroundResource(R.drawable.rounded_edge);
    				threeMonthLabel.setBackgroundResource(0);
    				sixMonthLabel.setBackgroundResource(0);
    				oneYearLabel.setBackgroundResource(0);
    				twoYearLabel.setBackgroundResource(0);

    				StockActivity.chartDuration = DURATION_1M;

    				// Ranges longer than a day use render type 3 for the image request.
    				loadChart(chartData, 3);
    			}
    		});

    		threeMonthLabel.setOnClickListener(new View.OnClickListener() {				
    			@Override
    			public void onClick(View v) {
    				if (streamer != null && !idleTimeoutWarning) streamer.reset();
    				noChartView.setVisibility(View.GONE);

    				chartImageView.post(new LoadingAnimation());

    				Map<String, Object> chartData = new HashMap<String, Object>();
    				chartData.put("SYMBOL_CODE", symbolCode);
    				chartData.put("CHART_DURATION", 66);

    				oneDayLabel.setBackgroundResource(0);
    				oneMonthLabel.setBackgroundResource(0);
    				threeMonthLabel.setBackgroundResource(R.drawable.rounded_edge);
    				sixMonthLabel.setBackgroundResource(0);
    				oneYearLabel.setBackgroundResource(0);
    				twoYearLabel.setBackgroundResource(0);

    				StockActivity.chartDuration = DURATION_3M;

    				loadChart(chartData, 3);
    			}						
    		});

    		sixMonthLabel.setOnClickListener(new View.OnClickListener() {				
    			@Override
    			public void onClick(View v) {
    				if (streamer != null && !idleTimeoutWarning) streamer.reset();
    				noChartView.setVisibility(View.GONE);

    				chartImageView.post(new LoadingAnimation());

    				Map<String, Object> chartData = new HashMap<String, Object>();
    				chartData.put("SYMBOL_CODE", symbolCode);
    				chartData.put("CHART_DURATION", 132);

    				oneDayLabel.setBackgroundResource(0);
    				oneMonthLabel.setBackgroundResource(0);
    				threeMonthLabel.setBackgroundResource(0);
    				sixMonthLabel.setBackgroundResource(R.drawable.rounded_edge);
    				oneYearLabel.setBackgroundResource(0);
    				twoYearLabel.setBackgroundResource(0);

    				StockActivity.chartDuration = DURATION_6M;

    				loadChart(chartData, 3);
    			}						
    		});

    		oneYearLabel.setOnClickListener(new View.OnClickListener() {				
    			@Override
    			public void onClick(View v) {
    				if (streamer != null && !idleTimeoutWarning) streamer.reset();
    				noChartView.setVisibility(View.GONE);

    				chartImageView.post(new LoadingAnimation());

    				Map<String, Object> chartData = new HashMap<String, Object>();
    				chartData.put("SYMBOL_CODE", symbolCode);
    				chartData.put("CHART_DURATION", 264);

    				oneDayLabel.setBackgroundResource(0);
    				oneMonthLabel.setBackgroundResource(0);
    				threeMonthLabel.setBackgroundResource(0);
    				sixMonthLabel.setBackgroundResource(0);
    				oneYearLabel.setBackgroundResource(R.drawable.rounded_edge);
    				twoYearLabel.setBackgroundResource(0);

    				StockActivity.chartDuration = DURATION_1Y;

    				loadChart(chartData, 3);
    			}						
    		});

    		twoYearLabel.setOnClickListener(new View.OnClickListener() {				
    			@Override
    			public void onClick(View v) {
    				if (streamer != null && !idleTimeoutWarning) streamer.reset();
    				noChartView.setVisibility(View.GONE);

    				chartImageView.post(new LoadingAnimation());

    				Map<String, Object> chartData = new HashMap<String, Object>();
    				chartData.put("SYMBOL_CODE", symbolCode);
    				chartData.put("CHART_DURATION", 528);

    				oneDayLabel.setBackgroundResource(0);
    				oneMonthLabel.setBackgroundResource(0);
    				threeMonthLabel.setBackgroundResource(0);
    				sixMonthLabel.setBackgroundResource(0);
    				oneYearLabel.setBackgroundResource(0);
    				twoYearLabel.setBackgroundResource(R.drawable.rounded_edge);

    				StockActivity.chartDuration = DURATION_2Y;

    				loadChart(chartData, 3);
    			}						
    		}); 

    		// Any value not listed leaves the screen with no chart request at all.
    		switch (chartDuration) {
    		case DURATION_1D: oneDayLabel.performClick(); break;
    		case DURATION_1M: oneMonthLabel.performClick(); break;
    		case DURATION_3M: threeMonthLabel.performClick(); break;
    		case DURATION_6M: sixMonthLabel.performClick(); break;
    		case DURATION_1Y: oneYearLabel.performClick(); break;
    		case DURATION_2Y: twoYearLabel.performClick(); break;
    		// The today code hides the duration selector and loads a chart with no duration entry.
    		case DURATION_TODAY: loadDefaultChart(); break;
    		}

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    @Override
    public void onPause() {
    	try {
    		super.onPause();

    		// Pauses quote delivery while hidden; onResume resumes it only if it reports paused.
    		if (streamingThread != null) streamingThread.pause();
    		// Dismissed here because the WebView's progress callbacks could leave it showing over
    		// a paused screen.
    		if (progressDialog.isShowing()) progressDialog.dismiss();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    @Override
    public void onResume() {
    	try {
    		super.onResume();

    		activeContext = this;

    		// A null timer means onStop or logout cleared it, so a new one is started rather than
    		// resumed.
    		if (streamer == null) startStreamer();
    		else {
    			if (streamer.isPaused()) streamer.resume();
    		}

    		if (streamingThread != null && streamingThread.isPaused()) {
    			// Listener is set again before resume because another screen may have taken the
    			// stream while this one was hidden.
    			streamingThread.setListener(this);
    			streamingThread.resume();
    		}

    		orientationListener.enable();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    @Override
    public void onStop() {
    	try {
    		super.onStop();

    		orientationListener.disable();
    		if (streamer != null) streamer.pause();
    		// Clearing the static field makes the next onResume on any instance start a fresh
    		// timer.
    		streamer = null;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    private void loadChart(Map<String, Object> data, int chartType) {
    	// Stored in a field because ChartLoadTask reads it on its background thread instead of
    	// taking it as a parameter.
    	renderType = chartType;
    	new ChartLoadTask().execute(data);
    }

	private void loadDefaultChart() {
		noChartView.setVisibility(View.GONE);

		chartImageView.post(new LoadingAnimation());

		((LinearLayout) findViewById(R.id.layoutChartTitleChoice)).setVisibility(View.GONE);

		Map<String, Object> chartData = new HashMap<String, Object>();
		chartData.put("SYMBOL_CODE", symbolCode);

		loadChart(chartData, 2);
	}
	
	/**
	 * Ends the session: flags the app as exiting, stops streaming, clears each cached application
	 * object and the static timer state, records IsAppExit, reloads settings and opens
	 * LoginActivity with REVERT_LOGIN set.
	 */
	public void logout() {
		AppConfig.appExiting = true;

		if (streamingThread != null) streamingThread.stop();
		AppLogger.clear();

		((StockApplication)getApplication()).setSelectedStock(null);
		((StockApplication)getApplication()).setWatchlistItems(null);
		((StockApplication)getApplication()).setQuoteStream(null);

		((StockApplication)getApplication()).setTradeAccount(null);
		((StockApplication)getApplication()).setTradeAccounts(null);
		((StockApplication)getApplication()).setExchanges(null);

		((StockApplication)getApplication()).setMarketSummary(null);
		((StockApplication)getApplication()).setPortfolio(null);

		((StockApplication)getApplication()).setSessionActive(false);
		((StockApplication)getApplication()).setWatchlistLoaded(false);

		((StockApplication)getApplication()).setOrderBook(null);
		((StockApplication)getApplication()).setOrderHistory(null);
		((StockApplication)getApplication()).setNewsList(null);
		((StockApplication)getApplication()).setSectorList(null);
		((StockApplication)getApplication()).setUserProfile(null);
		
		// Cleared together with the warning flag so the next screen starts with a new timer and no
		// pending idle state.
		streamer = null;
		idleTimeoutWarning = false;

		SharedPreferences.Editor editor = prefs.edit();	        
		editor.putBoolean("IsAppExit", true);
		editor.commit();

		AppConfig.resetSession();

		// Settings are replaced by a reloaded copy so the next login reads fresh values.
		AppConfig.settings = AppConfig.settings.reload();

		Intent relogin = new Intent();
		relogin.putExtra("REVERT_LOGIN", true);
		relogin.setClass(this, LoginActivity.class);
		this.startActivity(relogin);
	}
	
    /**
     * Posted 30 seconds after the idle warning appears; if the user has not answered by then it
     * closes the dialog and logs out.
     */
    Runnable idleTimeoutRunnable = new Runnable() {
        public void run() {
        	try {
        		if (idleDialog != null && idleDialog.isShowing()) idleDialog.dismiss();
        		idleHandler.removeCallbacks(idleTimeoutRunnable);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	logout();
        }
    };
    
    /**
     * Posted 5 seconds after the session-expired dialog appears; it logs out even if the user
     * never presses OK.
     */
    Runnable logoutRunnable = new Runnable() {
        public void run() {
        	try {
        		if (sessionDialog != null && sessionDialog.isShowing()) sessionDialog.dismiss();
        		uiHandler.removeCallbacks(logoutRunnable);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	logout();
        }
    };
    
    /**
     * Informational only: OK just closes the dialog and no logout follows.
     */
    public void showSessionTimeoutDialog() {
        try {    
        	AlertDialog dialog = (new AlertDialog.Builder(this))
        	.setTitle(getResources().getString(R.string.session_timeout_title))
        	.setMessage(getResources().getString(R.string.session_timeout_msg))
        	.setPositiveButton(getResources().getString(R.string.dialog_button_ok),
        			new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			dialog.dismiss();
        		}
        	}).create();
        	if (!isFinishing())  dialog.show();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Carries no background work; it is used so that its pre and post steps run on the main
     * thread, where the idle dialog is built and shown.
     */
    private class IdleCheckTask extends AsyncTask<String, Void, String> {

    	@Override
    	protected String doInBackground(String... args) {
    		return null;
    	}

    	@Override
    	protected void onPostExecute(String result) {
    		super.onPostExecute(result);
    		try {			
    			// A second timeout while the warning is already showing logs out without asking
    			// again.
    			if (idleTimeoutWarning) {
    				idleHandler.removeCallbacks(idleTimeoutRunnable);
    				logout();
    			} else {
    				// Schedules the forced logout first, so an unanswered dialog still ends the
    				// session after 30 seconds.
    				idleHandler.postDelayed(idleTimeoutRunnable, 30000L);
    				Time today = new Time();
    				today.setToNow();
    				idleDialog = (new AlertDialog.Builder(activeContext))
    				.setTitle(getResources().getString(R.string.session_idle_title))
    				.setMessage(getResources().getString(R.string.session_idle_msg) + " " + today.format("%H:%M:%S"))
    				.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						dialog.dismiss();
    						idleTimeoutWarning = false;
    						idleHandler.removeCallbacks(idleTimeoutRunnable);
    						// OK cancels the pending logout and resumes the timer paused in
    						// onPreExecute.
    						streamer.resume();
    					}
    				})
    				.setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						dialog.dismiss();
    						idleTimeoutWarning = false;
    						idleHandler.removeCallbacks(idleTimeoutRunnable);
    						// Cancel logs out at once instead of waiting for the 30-second
    						// runnable.
    						logout();
    					}
    				}).create();

    				// The flag is set only when a new dialog is shown, so it marks that a warning
    				// is pending.
    				if (idleDialog != null && !idleDialog.isShowing()) {
    					if (!((Activity)activeContext).isFinishing()) idleDialog.show();
    					idleTimeoutWarning = true;
    				}					
    			} 
    		} catch(Exception ex) {
    			ex.printStackTrace();
    		} 
    	}

    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		// Pauses the idle timer while the warning is being decided.
    		if (streamer != null) streamer.pause();
    	}
    }
        
    /**
     * Builds the web chart address from "SYMBOL.EXCHANGE" parameters. Example for MODULUS with
     * "ABC.XYD" and the one-month range: the trailing D is dropped, giving base +
     * "code=ABC&exchg=XY&color=w&view=m&mode=h&amount=22". Any other server type returns an empty
     * string.
     */
    private String buildChartUrl(String chartServerType, Map<String, Object> params, int pastDuration) {
		String symbolCode = params.get("SYMBOL_CODE").toString();
		String symbol = symbolCode.split("\\.")[0];
		String exchg = symbolCode.split("\\.")[1];

		AppLogger.log("getInteractiveChartURL: chartServerType=" + chartServerType + ", mChartDuration=" + pastDuration + ", symbolCode=" + symbolCode);
        String chartUrl = "";
        // Only one trailing D is removed, e.g. "XYD" becomes "XY".
        if (exchg.endsWith("D")) exchg = exchg.substring(0, exchg.length() - 1);
        if (chartServerType.equalsIgnoreCase("MODULUS")) {
        	chartUrl = AppConfig.settings.getChartBaseUrl() + "code=" + symbol + "&exchg=" + exchg + "&color=w&view=m";
            // The activity's intent duration picks the today layout; otherwise pastDuration,
            // passed in from StockActivity, picks daily or history mode.
            if (chartDuration == DURATION_TODAY) {
            	chartUrl += "&isstock=N&mode=h";
            } else {
	            if (pastDuration == DURATION_1D) chartUrl += "&mode=d";
	            else chartUrl += "&mode=h&amount=" + ((Integer) params.get("CHART_DURATION")).intValue();
            }
        } else if (chartServerType.equalsIgnoreCase("TELETRADER")) {
            // no interactive chart URL for TeleTrader
        }
        return chartUrl;
    }
    
    /**
     * Swaps in the loading drawable and keeps its animation so ChartLoadTask can stop it when the
     * chart arrives.
     */
    class LoadingAnimation implements Runnable {
        public void run() {
        	chartImageView.setScaleType(ScaleType.CENTER);           
        	chartImageView.setImageResource(R.drawable.loading);         
        	// The cast requires R.drawable.loading to be an animation drawable.
        	myJustAnimation = (AnimationDrawable) chartImageView.getDrawable();
        	myJustAnimation.start();         
        }
    }
    
	private class ChartLoadTask extends AsyncTask<Map<String, Object>, Void, Bitmap> {

		/**
		 * Holds a background failure so the post step can show its message on the UI thread.
		 */
		Exception ex = null;
		String chartServerType;
		String chartUrl = "";

		@Override
		protected Bitmap doInBackground(Map<String, Object>... param) {
			Bitmap bitmap = null;
			try {
				// From API 19 on, non-image chart servers are shown as a live chart page in the WebView
				if (Build.VERSION.SDK_INT >= 19 && !chartServerType.equalsIgnoreCase("IMAGE") && DeviceUtil.supportsWebChart(exchangeCode)) {
					shouldUseBitmap = false;
					// On the web path no network call happens here; the URL is only built, and the
					// WebView loads it in the post step.
					chartUrl = buildChartUrl(chartServerType, param[0], StockActivity.chartDuration);
				} else {
					shouldUseBitmap = true;
					retryCount = 0;
					String chartImageUrl = QcHttpConnectUtil.getChartImage(param[0], renderType);
					
					// One first attempt plus up to maxRetries more; with maxRetries 3,
					// getChartImage is called at most four times.
					while (retryCount < AppConfig.maxRetries && chartImageUrl == null) {
						retryCount++;
						chartImageUrl = QcHttpConnectUtil.getChartImage(param[0], renderType);
					}
					retryCount = 0;
					// This message is what the error dialog shows.
					if (chartImageUrl == null) throw new Exception("ERROR_1030-Fail To Get Line Chart Details.\nPlease try again later.\nThanks.");
		
					try {
						// A bitmap load failure is only logged, so the result stays null and the
						// post step shows the no-chart label.
						bitmap = QcHttpConnectUtil.loadBitmap(chartImageUrl);
					} catch (Exception e) { e.printStackTrace(); }
				}
			} catch (Exception e) {
				ex = e;
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			try {
				if (myJustAnimation != null) myJustAnimation.stop();

				// The error dialog is shown first, then the display step below still runs; a
				// failed image fetch therefore also shows the no-chart label.
				if (ex != null) {        
					errorDialog.setMessage(ex.getMessage());
					errorDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();							
						}
					});

					if (!isFinishing()) errorDialog.show();
					// Cleared so a reused task instance would not show the same error twice.
					ex = null;
				}
				if (shouldUseBitmap) {
					if (result != null) {
						chartImageView.setScaleType(ScaleType.FIT_XY);
						// Clears the loading animation drawable before the bitmap replaces it.
						chartImageView.setImageResource(0);
						chartImageView.setImageBitmap(result);
					} else {
						chartImageView.setImageResource(0);
						noChartView.setVisibility(View.VISIBLE);
					}
				} else {
					// Hides the image view so the WebView takes its place for this and any later
					// loads.
					webView.setVisibility(View.VISIBLE);
					chartImageView.setVisibility(View.GONE);
					
					webView.getSettings().setJavaScriptEnabled(true);
			        webView.setWebViewClient(new WebViewClient() {
			            @Override
			            public boolean shouldOverrideUrlLoading(WebView view, String url) {
			                // Keeps link navigation inside this WebView instead of opening another
			                // app.
			                view.loadUrl(url);
			                return true;
			            }
			        });
			        webView.setWebChromeClient(new WebChromeClient() {
			            @Override
			            public void onProgressChanged(WebView view, int progress) {
			                // Display progress dialog until the page has loaded
			                if (!isFinishing() && !progressDialog.isShowing()) {
			                    progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
			                    progressDialog.show();
			                }
			                // The dialog is shown on the first progress callback and closed only
			                // when progress reaches 100.
			                if (progress == 100 && !isFinishing() && progressDialog.isShowing()) progressDialog.dismiss();
			            }
			        });
		        	webView.loadUrl(chartUrl);
				}
			} catch (Exception e) { e.printStackTrace(); }
		}

		@Override
		protected void onPreExecute() { chartServerType = AppConfig.settings.getChartServerType(); }
	}

	@Override
	public void onStatusReceived(List<String> rbsHeader) {
		Message msg = sessionExpiryHandler.obtainMessage();
        msg.obj = rbsHeader;
        sessionExpiryHandler.sendMessage(msg);
	}

	@Override
	public void onIdleTimeout(boolean shouldCheckDuplicateSession) {
		// Each idle timeout starts a new IdleCheckTask, whose post step decides between warning
		// and logout.
		new IdleCheckTask().execute();
	}

    final Handler sessionExpiryHandler = new Handler() {
        public void handleMessage(Message msg) {
            List<String> rbsHeader = (List<String>) msg.obj;
            // a status other than "0" means the session has ended
            if (rbsHeader != null && rbsHeader.size() > 2 && !rbsHeader.get(2).equals("0")) {
                if (streamingThread != null) streamingThread.stop();
                AppLogger.clear();
                if (!isFinishing()) showSessionExpiredDialog(rbsHeader.get(1));
            }
        }
    };
    
    @Override
    public void onQuotesReceived(List<StockQuote2> quote) {
    }
    
    private void showSessionExpiredDialog(String msg) {
        try {    
            // The forced logout is scheduled before the dialog is built, so it fires after 5
            // seconds even if showing the dialog fails.
            uiHandler.postDelayed(logoutRunnable, 5000);
            
            sessionDialog = (new AlertDialog.Builder(this))
                .setTitle(getResources().getString(R.string.session_expired_title))
                .setMessage(msg)
                .setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	try {
                    		dialog.dismiss();
                    		// OK cancels the pending runnable so logout runs only once, right
                    		// here.
                    		uiHandler.removeCallbacks(logoutRunnable);
                    	} catch (Exception e) {
                    		e.printStackTrace();
                    	}
                		logout();
                    }
                }).create();
            if (!isFinishing()) sessionDialog.show();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
}

package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.FailedAuthenicationException;
import com.valrotia.android.stock.QuoteParser;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.ResponseParser;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.custom.WatchlistMenu;
import com.valrotia.android.stock.model.BusinessDeal;
import com.valrotia.android.stock.model.NewsItem;
import com.valrotia.android.stock.model.StockInfo;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.android.stock.model.TimeSale;
import com.valrotia.android.stock.util.ApiClient;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ph.com.utrade.stock.R;

public class StockActivity extends MainActivity implements View.OnTouchListener, 
                                                           QuoteRefresher2.QuoteListener, QuoteStream.QuoteListener,
                                                           WatchlistMenu.WatchlistMenuListener{

	private ScrollView scrollView;
	private LinearLayout loadingLayout;
	private LinearLayout contentLayout;
	private LinearLayout buttonLayout;
	private LinearLayout bidAskContainer;
	private ImageView bottomBarDot7;
	
	private TextView lotSizeLabel;
	private TextView askSizeSummary;
	private List<TextView> highLowTexts;
	private TextView changeLabel, changeLabel2, priceLabel, bidLabel;
	private List<TextView> priceViews;
	private List<NewsItem> newsItems;
	private int depthRefreshInterval;
	private int lastNewsRefresh;

	private ProgressDialog progressDialog2;
	private View emptyView = null;
	private boolean authFailed = false;
	private String stockCode;
	private AlertDialog errorDialog;
	private List<StockQuote> quoteList;
	private StockInfo previousQuote, stock;
	private boolean isAutoRefresh;
	private QuoteRefresher2 quoteFeed;
	private QuoteStream quoteStreamer;
	private StockQuote currentStock;
	private int retryCount=0;
	private OrientationEventListener orientationListener;

	private ArrayList<TimeSale> quoteItems = new ArrayList<TimeSale>();
	private boolean isDataLoaded = false;
	public static int chartDuration;

	// Keeps the session alive, then runs the click task for the tapped view
	private View.OnClickListener clickActionListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (sessionTimer != null && !sessionIdle) {
				sessionTimer.resetTimer();
			}
			clickActionTask = new ClickActionTask(StockActivity.this, view);
			clickActionTask.execute(new String[0]);
		}
	};

	private class QuoteRefreshTask extends AsyncTask<View, Void, String[]>{

		private View v;
	    private Exception e = null;
	    private boolean progressShowing = false;
	    
	    @Override
		protected String[] doInBackground(View... params) {
	    	v = params[0];
	    	String xmlResult = null;

			try {
				xmlResult = QcHttpConnectUtil.getImageQuote6(stockCode);
				// retryCount is an activity field shared with the other retry loops. It is reset
				// to 0 after each loop so the next loop gets its own budget. At most
				// AppConfig.maxRetries calls follow the first one, and only while the result is
				// null.
				while (retryCount < AppConfig.maxRetries && xmlResult == null) {
					retryCount++;
					xmlResult = QcHttpConnectUtil.getImageQuote6(stockCode);
				}
				retryCount = 0;
				// A null result after all retries becomes an error. onPostExecute then shows it,
				// and pressing OK closes the activity because there is no quote to bind.
				if (xmlResult == null)
					throw new Exception("ERROR_1035-Fail To Get Quote Details.\nPlease try again later.\nThanks.");
			} catch (Exception ex) {
				e = ex;
			}
			
			if (xmlResult != null) 
				previousQuote = QuoteParser.parseStockInfo(xmlResult, stockCode);
	    	
			return null;
		}

		@Override
	    protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			if (!isFinishing()) {
				if(progressDialog2 != null){
					// The dialog is dismissed only if this task showed it, so a dialog opened by
					// another task stays up.
					if (progressDialog2.isShowing() && progressShowing) {
						progressDialog2.dismiss();
						progressShowing = false;
					}
		        }
			}
			
        	if(this.e != null){
        		errorDialog.setMessage(this.e.getMessage());
    			errorDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					dialog.dismiss();
    					finish();
    				}
    			});
    			if (!isFinishing()) {
    				errorDialog.show();
    			}
			    this.e = null;
        	}else{
        		// The view is bound only when no error occurred and the task was given a view.
        		if(v != null){
					bindStockDetail(v);
        		}
        	}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			System.out.println("StockRefreshImage6Task()");
	        try {
	        	if (!progressDialog2.isShowing()) {
	        		progressDialog2.setMessage(getResources().getString(R.string.fetching_stock_info_msg));
	        		if (!isFinishing()) {
	        			progressDialog2.show();
	        			this.progressShowing = true;
	        		}
	        	}
	        }
	        catch (Exception ex) {
	        	ex.printStackTrace();
	        }
		}
	}
	
	private class TabContentLoader extends AsyncTask<View, Void, View>{
		
		private Exception e = null;
		private DataFreshness fetchDirection = DataFreshness.NEW;
		private List<TimeSale> fetchedItems = new ArrayList<TimeSale>();		
		String[] strSplit = null;
		
		TabContentLoader(DataFreshness fetchDirection) {
			this.fetchDirection = fetchDirection;
		}
		
	    @Override
		protected View doInBackground(View... params) {
	    	try {
     			String quoteResult = "";
     			int index1 = 0;
     			int index2 = 0;
     			// Both flags are cleared before the fetch. isAutoRefresh is set again only for
     			// exchanges whose suffix matches AppConfig.tradeTypeCode.
     			isDataLoaded = false;
     			isAutoRefresh = false;
     			// The exchange code is expected as "x.y". Without a dot, strSplit[1] throws, and
     			// the load reports an error instead of data.
     			strSplit = stock.getExchangeCode().split("\\.");
		
				if ( quoteItems.size() > 0 ) {
				
					// quoteItems keeps the highest id at index 0, so the newer page starts just
					// past it. For example, newest id 250 requests 251 to 350.
					if (fetchDirection == DataFreshness.NEW) {
						index1 = quoteItems.get(0).getId() + 1;
						index2 = index1 + 99;
					}
					else if (fetchDirection == DataFreshness.OLD){
						// Up to 100 ids before the oldest one loaded
						index2 = quoteItems.get(quoteItems.size() - 1).getId() - 1;
						
						// Oldest id 250 gives 150 to 249. Oldest id 0 gives index2 -1, which fails
						// the index2 >= index1 check, so nothing is fetched.
						if (index2 <= 99) index1 = 0; else index1 = index2 - 99;
					} 

				} else {
					
					// On first load the range ends at the larger of the last trade id and
					// AppConfig.defaultLastCount.
					if(stock.getLastTradeId() > AppConfig.defaultLastCount){
						index2 = stock.getLastTradeId();
					}else{
						index2 = AppConfig.defaultLastCount; // Falls back to the configured count when the last trade id is lower
					}
					
					// An end of -1 falls back to tradeCount - 1. If that is also -1, it falls back
					// to 99, so the first page becomes 0 to 99.
					if ( index2 == -1 ) {
						index2 =  (int) (stock.getTradeCount() - 1);
						
						Log.d("SoniaInvestigate: -1", String.valueOf(index2));
						
						if ( index2 == -1 )
							index2 = 99;
					}
					
					// This keeps the page at 100 ids without going below 0. For example, an end of
					// 1234 gives 1135 to 1234, and an end of 60 gives 0 to 60.
					if (index2 <= 99) {
						index1 = 0;
					}
					else {
						index1 = index2 - 99;
					}
				}
				// An empty or inverted range skips the request and leaves isDataLoaded false.
				if(index2 >= index1){
					quoteResult = QcHttpConnectUtil
							.getTransactionTimeSales(stockCode, index1, index2);
					if(strSplit[1].equals(AppConfig.tradeTypeCode)){
						fetchedItems = QuoteParser
								.parseTradeTypeTimeSales(quoteResult);
						isAutoRefresh = true;
						
					}else{
						fetchedItems = QuoteParser
								.parseTimeSales(quoteResult);
					}
					
					if ( fetchedItems.size() > 0 ) {
						if(quoteItems.size() > 0){
							
							// The id is taken before the reverse, so it is the first id as
							// delivered by the parser.
							AppConfig.firstLoadedId = fetchedItems.get(0).getId();
							
							// both these values are INT;
							int firstLoadedOnHAND = quoteItems.get(0).getId();
							int fetchedFirstLoaded = fetchedItems.get(0).getId();
							// The batch is reversed so that it runs highest id first, like
							// quoteItems. The NEW and OLD range calculations rely on that order.
							Collections.reverse(fetchedItems);
							// fetchedFirstLoaded is the batch's lowest id. If the newest id on
							// hand is below it, the batch is newer and goes in front; otherwise it
							// is older and goes at the end.
							if(firstLoadedOnHAND < fetchedFirstLoaded ) 
								quoteItems.addAll(0, fetchedItems);
							else
								quoteItems.addAll(fetchedItems);
							
						}else{
							AppConfig.firstLoadedId = fetchedItems.get(0).getId();
							Collections.reverse(fetchedItems);
							quoteItems.addAll(fetchedItems);
						}
					
					}	
					// This is set even when the batch was empty, because the requested range was
					// still read.
					isDataLoaded = true;
				}
				// This is 0 when nothing has been loaded yet.
				AppConfig.latestLoadedId = quoteItems.size() > 0 ? quoteItems.get(0).getId() : 0;
			}
			catch (Exception ex) {
				e = ex;
			}
			
			// The view passed in is handed back so onPostExecute renders into the same tab.
			return params[0];
	    }
	    
	    @Override
	    protected void onPostExecute(View result) {
			super.onPostExecute(result);
			// The loading view is hidden on both success and error.
			loadingLayout.setVisibility(View.GONE);
	        if(this.e != null){
        		errorDialog.setMessage(this.e.getMessage());
    			errorDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					dialog.dismiss();
    				}
    			});
    			if (!isFinishing()) 
    				errorDialog.show();
			    this.e = null;
        	}else{
        		showTimeSales(result, quoteItems);
        		isDataLoaded = true;
        	}
		}
		
		@Override
		protected void onPreExecute() {
			System.out.println("debug: timesales");
			lastNewsRefresh = AppConfig.config.getRefreshInterval();
		}
	}	
	
	// Paging direction for time-and-sales data
	public enum DataFreshness {
		NEW, OLD
	}
	
	private class DepthLoadTask extends AsyncTask<View, Void, View>{
		
		private Exception e = null;
		private List<BusinessDeal> quotes = new ArrayList<BusinessDeal>();
		
		@Override
		protected View doInBackground(View... params) {
	    	try {
				String queryResult = QcHttpConnectUtil.getBusinessDoneFeed(stockCode);
				quotes = QuoteParser.parseBusinessDone(queryResult);
			}
			catch (Exception ex) {
				e = ex;
			}
			return params[0];
	    }
	    
	    @Override
	    protected void onPostExecute(View result) {
			super.onPostExecute(result);
	        if(this.e != null){
        		errorDialog.setMessage(this.e.getMessage());
    			errorDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					dialog.dismiss();
    				}
    			});
    			if (!isFinishing()) errorDialog.show();
			    this.e = null;
        	}else{
        		populateBusinessDoneTable(result, quotes);
    		}
		}
		
		@Override
		protected void onPreExecute() {
			// The depth refresh interval is reloaded from config each time depth is fetched.
			depthRefreshInterval = AppConfig.config.getRefreshInterval();
		}
	}
	
	private class ChartLoadTask2 extends AsyncTask<View, Void, View>{
		
		private Exception e = null;
		
		@Override
		protected View doInBackground(View... params) {
			String xmlResult = null;
    		try {
    			xmlResult = QcHttpConnectUtil.getNewsUpdate(stockCode);
        		while (retryCount < AppConfig.maxRetries && xmlResult == null) {
					retryCount++;
					xmlResult = QcHttpConnectUtil.getNewsUpdate(stockCode);
				}
				retryCount = 0;
    		}
    		catch(Exception ex) {
    			this.e = ex;
    		}
			// This is cleared first so a failed fetch leaves newsItems null rather than showing
			// the previous stock's news.
			newsItems = null;
			if (xmlResult != null) newsItems = QuoteParser.parseNews(xmlResult);
			return params[0];
		}

		@Override
		protected void onPostExecute(View result) {
			super.onPostExecute(result);
	        try {
	        	loadingLayout.setVisibility(View.GONE);
	        	if (this.e != null) {
	        		errorDialog.setMessage(this.e.getMessage());
	    			errorDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
	    		        public void onClick(DialogInterface dialog, int which) {
	    					dialog.dismiss();
	    				}
	    			});
	    			if (!isFinishing()) errorDialog.show();
				    this.e = null;
	        	}
	        	// populateNews also runs after an error, with newsItems possibly null.
	        	populateNews(result);
	        }
	        catch (Exception ex) {
	        	ex.printStackTrace();
	        }
		}

		@Override
		protected void onPreExecute() {
		}
	}
	
	private class WatchlistAddTask  extends AsyncTask<Void, Void, Exception> {
		
		String userParam = null;
		String senderCode = null;
		private boolean progressShowing = false;
		
		@Override
		protected Exception doInBackground(Void... nothing) {
			String userProfileResult = null;
			Map<String, Object> queryMap = new HashMap<String, Object>();
			
			// The user parameter is sent either as bytes or as the stored string, depending on
			// config. SENDER_CODE is always added.
			if (AppConfig.config.usesByteUserParam()) {
				queryMap.put("USERPARAMINBYTE", AppConfig.userParamBytes);
			}
			else {
				queryMap.put("USERPARAM", this.userParam);
			}
			queryMap.put("SENDER_CODE", this.senderCode);
			
			try {
				userProfileResult = ApiClient.searchImage(queryMap);
				while (retryCount < AppConfig.maxRetries && userProfileResult == null) {
					retryCount++;
					userProfileResult = ApiClient.searchImage(queryMap);
				}
				retryCount = 0;
				if(userProfileResult != null){
					quoteList = ResponseParser
					.parseWatchlist(userProfileResult);
				}else{
					throw new Exception("ERROR_1022-Fail To Retrieve Watchlist.\nPlease try again later." +
							"\nIf problem persist, kindly relogin. If further assistance needed, may contact our support." +
							"\nThanks.");
				}
			} catch (FailedAuthenicationException e) {
				e.printStackTrace();
				return e;
			} catch (Exception ex) {
				ex.printStackTrace();
				return ex;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Exception result) {
			super.onPostExecute(result);
			int count = 0;
			try {
				if(result != null){
					if (progressDialog2 != null) {

						if (progressDialog2.isShowing() && progressShowing) {
							progressDialog2.dismiss();
							progressShowing = false;

						}
					}
					// The quote refresher, the stream and the login polling thread are stopped
					// before session expiry is handled, so none of them keeps polling with a dead
					// session.
					if (result instanceof FailedAuthenicationException) {
						if (quoteFeed != null)
							quoteFeed.stop();
						if (quoteStreamer != null)
							quoteStreamer.disconnect();
						if (LoginActivity.pollingThread != null)
							LoginActivity.pollingThread.stop();

						handleSessionExpired();
					} else {
						errorDialog.setMessage(result.getMessage());
						errorDialog.setButton(getResources().getString(
								R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Pressing OK closes the activity after a watchlist retrieval
								// error.
								finish();
							}
						});
						if (!isFinishing())
							errorDialog.show();
					}
				}else{
					if (!isFinishing()) {

						if(progressDialog2 != null){
							if (progressDialog2.isShowing() && progressShowing) {
								progressDialog2.dismiss();
								progressShowing = false;
							}
				        }
						
					}
					// With no watchlists, the user is offered a new watchlist dialog instead of a
					// picker.
					if(quoteList.isEmpty()){
						WatchlistMenu watchlistMenu = new WatchlistMenu(StockActivity.this ,StockActivity.this, getLayoutInflater());
						watchlistMenu.setDismissOnSelect(true);
						try {
							watchlistMenu.setWatchlists(quoteList);
						} catch (Exception e) {
							e.printStackTrace();
						}
						watchlistMenu.showNewWatchlistDialog("0", true);
					}else {
						// The names are kept in quoteList order, so a picked index maps back to
						// the same StockQuote.
						String[] watchlistArr = new String[quoteList.size()];
						for (StockQuote q : quoteList) {
							watchlistArr[count] = q.getDisplayName();
							count++;
						}
						showWatchlistDialog(watchlistArr);
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			try {
				if (!progressDialog2.isShowing()) {
					progressDialog2.setMessage(getResources().getString(
							R.string.retrieving_watchlist_msg));
					if (!StockActivity.this.isFinishing()) {
						progressDialog2.show();
						this.progressShowing = true;
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			try {
				userParam = prefs.getString("ATP_USER_PARAM", null);
				senderCode = prefs.getString("SENDER_CODE", null);
				if (!progressDialog2.isShowing()) {
					progressDialog2.setMessage(getResources().getString(
							R.string.retrieving_watchlist_msg));
					if (!StockActivity.this.isFinishing()) {
						progressDialog2.show();
						this.progressShowing = true;
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
	}
	
	private class AddToWatchlistTask extends AsyncTask<String, Void, String> {
		private Exception e = null;
		
		@Override
		protected String doInBackground(String... params) {
			try {
				// params holds, in order: the watchlist code, the sender code and the stock code.
				// All three are required.
				addToWatchlist(params[0], params[1], params[2]);
	    	}
			catch (Exception ex) {
				e = ex;
			}
			return params[1];
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
	        try {
	        	// The authFailed check comes first, so a session expiry suppresses both the error
	        	// and the success toast.
	        	if (authFailed) {
	        		handleSessionExpired();
	        		return;
				}
	        	if (e != null) {
	        		errorDialog.setMessage(e.getMessage());
	    			if (!isFinishing()) errorDialog.show();
	        	}
	        	else {
	        		Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_watchlist) + " " + result, Toast.LENGTH_SHORT).show();
	        	}

	        }
	        catch (Exception ex) {
	        	ex.printStackTrace();
	        }
		}
	}
	
	private class AddStockTask extends AsyncTask<List<String[]>, Void, String[]> {
		private Exception e = null;
		private String senderCode;
		private String[] extraResult;
		
		@Override
		protected String[] doInBackground(List<String[]>... params) {
			// The list's element 0 is the watchlist name array, which is passed through for
			// re-display. Element 1's first entry is the sender code.
			this.senderCode = params[0].get(1)[0];

			try {
				this.extraResult = fetchWatchlistDetails(currentStock.getCode());
			} catch (Exception ex) {
				e = ex;
			}
			
			return params[0].get(0);
		}
    	
		@Override
		protected void onPostExecute(final String[] watchlistArr) {
			super.onPostExecute(watchlistArr);
			try {
				if (authFailed) {
					handleSessionExpired();
					return;
				}
				if (e != null) {
					errorDialog.setMessage(e.getMessage());
					if (!isFinishing()) errorDialog.show();
				}
				else if (AppConfig.config.isWatchlistLimited() & (this.extraResult.length >= AppConfig.config.getWatchlistLimit())) {
					AlertDialog defaultDialog = new AlertDialog.Builder(StockActivity.this)
							.setTitle(getResources().getString(R.string.max_stock_per_watchlist_title))
							.setMessage(getResources().getString(R.string.max_stock_per_watchlist_msg) + " :" + AppConfig.config.getWatchlistLimit())
							.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
					        }).create();
					if (!isFinishing()) 
						defaultDialog.show();
				}
				else {
					boolean isDuplicate = false;
					for (int i=0; i<this.extraResult.length; i++) {
						// A duplicate is detected by exact code match against this activity's
						// stockCode.
						if (this.extraResult[i].equals(stockCode)) {
							isDuplicate = true;
							break;
						}
					}
					if (isDuplicate) {
						AlertDialog defaultDialog = new AlertDialog.Builder(StockActivity.this)
								.setTitle(getResources().getString(R.string.watchlist_duplicate_title))
								.setMessage(getResources().getString(R.string.watchlist_duplicate_msg))
								.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// After the duplicate notice, the watchlist picker is
										// shown again so another list can be chosen.
										showWatchlistDialog(watchlistArr);
									}
						        }).create();
						if (!isFinishing()) 
							defaultDialog.show();
					}
					else {
						// The order matches the params AddToWatchlistTask reads: watchlist code,
						// sender code, stock code.
						String[] strParams = {currentStock.getCode(), this.senderCode, stockCode};
						new AddToWatchlistTask().execute(strParams);
					}
				}	
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}

package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.QuoteParser;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.custom.WatchlistMenu;
import com.valrotia.android.stock.model.DepthLevel;
import com.valrotia.android.stock.model.StockInfo;
import com.valrotia.android.stock.util.ApiClient;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import ph.com.utrade.stock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockActivity extends MainActivity implements View.OnTouchListener,
		QuoteStream.QuoteListener, QuoteRefresher2.QuoteListener, WatchlistMenu.WatchlistMenuListener {

	/**
	 * Static, so it is shared by every instance. ChartTask reads it as an index from 0 to 5.
	 */
	public static int chartDuration = 0;
	/**
	 * When true, the pager shows nine pages instead of eight, and page 7 loads its content.
	 */
	public static boolean hasExtraTab = false;
	
	private TextView headerText;
	private ProgressDialog progressDialog2;
	public String currentSymbol;
	private StockInfo stock;

	private StockInfo previousQuote;
	
	private ImageView chartImageView;
	private WebView chartWebView;
	private ProgressBar chartProgressBar;
	private TextView noChartView;

	private List<View> pageViews;

	private List<TextView> priceLabels;
	private List<TextView> priceViews;
	private List<TextView> buyVolumeLabels;
	private List<TextView> highLowTexts;
	private List<DepthLevel> bidAskList;
	private TextView bidLabel;
	private ScrollView scrollView;
	private String baseSymbol;
	private TextView noNewsLabel;
	private LinearLayout loadingLayout;

	private View emptyView = null;
	private View chartTabView = null;
	private View chartView2 = null;
	private View businessDoneView = null;
	private View detailTabView = null;
	private View financialView = null;
	private AlertDialog errorDialog;

	private boolean authFailed = false;
	private int retryCount = 0;
	private boolean isRefreshing = false;
	private boolean canRefreshDown = false;

	public enum DataFreshness {
		NEW, OLD;
	}

	private ImageView bottomBarDot2;
	private String stockCode;
	
	private class QuoteDetailsTask extends AsyncTask<View, Void, View> {
		private Exception error = null;

		private List<DepthLevel> quotes = new ArrayList<DepthLevel>();

		@Override
		protected View doInBackground(View... view) {
			String[] codes = { stockCode };
			String response = null;
			try {
				if (AppConfig.settings.isImageDepthMode()) {
					response = QcHttpConnectUtil.getImageDepth(stockCode, AppConfig.getMarketCode(currentSymbol));
					// The first call is not counted, so the fetch can run up to maxRetries + 1
					// times; with maxRetries 3 that is four calls. retryCount is reset afterwards
					// so the next fetch starts from zero.
					while (retryCount < AppConfig.maxRetries && response == null) {
						retryCount++;
						response = QcHttpConnectUtil.getImageDepth(stockCode,AppConfig.getMarketCode(currentSymbol));
					}
					retryCount = 0;

					if (response != null) {
						bidAskList = QuoteParser.parseDepth(response);
					} else
						throw new Exception("ERROR_1035-Fail To Get Quote Details.\nPlease try again later.\nThanks.");
				} else {
					response = QcHttpConnectUtil.getImageQuote(codes, 2);
					while (retryCount < AppConfig.maxRetries && response == null) {
						retryCount++;
						response = QcHttpConnectUtil.getImageQuote(codes, 2);
					}
					retryCount = 0;

					if (response != null) {
						bidAskList = QuoteParser.parseDepthFromQuote(response, AppConfig.getMarketCode(currentSymbol));
					} else
						throw new Exception("ERROR_1035-Fail To Get Quote Details.\nPlease try again later.\nThanks.");
				}
				
			} catch (Exception e) {
				error = e;
			}

			// The view is returned even on failure; onPostExecute decides between the table and
			// the error dialog.
			return view[0];
		}

		@Override
		protected void onPostExecute(View view) {
			super.onPostExecute(view);
			
			try {
				if (error == null) {
					stock.setDepthLevels(bidAskList);
					updateBidAskTable(view, quotes, bidAskList);
				} else {
					errorDialog.setMessage(error.getMessage());
					errorDialog.setButton(
							getResources().getString(
									R.string.dialog_button_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					if (!StockActivity.this.isFinishing())
						errorDialog.show();
					// The error is cleared so a later run of this same task object does not show a
					// stale message.
					error = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			// Keep the previous depth so the table can be compared with the new one
			if (bidAskList != null) {
				for (DepthLevel depth : bidAskList) {
					quotes.add(depth);
				}
			}
		}
	}

	private class ChartTask extends AsyncTask<View, Void, View> {

		@Override
		protected View doInBackground(View... view) {
			Map<String, Object> requestParams = new HashMap<String, Object>();
			requestParams.put("SYMBOL_CODE", stockCode);

			System.out.println("StockChartTask chartDuration:"+ chartDuration);
			// Duration 0 is fetched without a CHART_DURATION value
			switch (chartDuration) {
			case 0:
				startFetch(requestParams, 0);
				break;
			case 1:
				// Each duration index maps to a CHART_DURATION value: 1→22, 2→66, 3→132, 4→264,
				// 5→528. From 2 on, each value doubles the one before.
				requestParams.put("CHART_DURATION", 22);
				startFetch(requestParams, 1);
				break;
			case 2:
				requestParams.put("CHART_DURATION", 66);
				startFetch(requestParams, 1);
				break;
			case 3:
				requestParams.put("CHART_DURATION", 132);
				startFetch(requestParams, 1);
				break;
			case 4:
				requestParams.put("CHART_DURATION", 264);
				startFetch(requestParams, 1);
				break;
			case 5:
				requestParams.put("CHART_DURATION", 528);
				startFetch(requestParams, 1);
				break;
			}
			// A chartDuration outside 0–5 fetches nothing, but bindChartDurations still runs.
			return view[0];
		}

		@Override
		protected void onPostExecute(View view) {
			super.onPostExecute(view);
			bindChartDurations(view);
		}

		@Override
		protected void onPreExecute() {
		}
	}

	private class SymbolLookupTask extends AsyncTask<String, Void, String> {

		String favoriteId;
		Exception error = null;

		SymbolLookupTask() {
			// Every lookup from this task writes to favorite id 1, which is also passed on to
			// AddToWatchlistTask.
			this.favoriteId = "1";
		}

		@Override
		protected String doInBackground(String... favMsA) {

			String favoriteName = favMsA[0];

			boolean status = false;
			String userParam = prefs.getString("ATP_USER_PARAM", null);
			String senderCode = prefs.getString("SENDER_CODE", null);
			String paramString = prefs.getString("ATP_PARAM_STRING", null);

			Map<String, Object> requestParams = new HashMap<String, Object>();
			requestParams.put("FAVORATE_ID", this.favoriteId);
			// Only one form of the user parameter is sent, chosen by the isUserParamInByte
			// setting.
			if (AppConfig.settings.isUserParamInByte()) {
				requestParams.put("USERPARAMINBYTE", AppConfig.userParamBytes);
			} else {
				requestParams.put("USERPARAM", userParam);
			}
			requestParams.put("SENDER_CODE", senderCode);

			requestParams.put("FAVORATE_NAME", favoriteName);
			requestParams.put("PARAM_STRING", paramString);

			try {
				status = ApiClient.updateWatchlist(requestParams);
				while (retryCount < AppConfig.maxRetries && status == false) {
					retryCount++;
					status = ApiClient.updateWatchlist(requestParams);
				}
				retryCount = 0;
				if (status) {
					return favoriteName;
				} else
					throw new Exception(
							"ERROR_1019-Fail To Update Selected Watchlist."
									+ "\nPlease try again later."
									+ "\nIf problem persist, kindly relogin. If further assistance needed, may contact our support."
									+ "\nThanks.");
			} catch (Exception e) {
				e.printStackTrace();
				error = e;
				// Returning null marks failure. onPostExecute checks error rather than this value.
				return null;
			}
		}

		@Override
		protected void onPostExecute(String favoriteName) {
			try {
				if (progressDialog2 != null && progressDialog2.isShowing())
					progressDialog2.dismiss();

				if (error == null) {
					// Adding the stock only starts after the watchlist update has succeeded.
					new AddToWatchlistTask().execute(new String[] {this.favoriteId, favoriteName, stockCode });
				} else {
					errorDialog.setMessage(error.getMessage());
					if (!StockActivity.this.isFinishing())
						errorDialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// If progressDialog2 is null, this throws, and the catch below only logs it.
				if (!progressDialog2.isShowing()) {
					progressDialog2.setMessage(getResources().getString(
							R.string.dialog_progress_loading));
					if (!StockActivity.this.isFinishing())
						progressDialog2.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	private class ViewSwitchTask extends AsyncTask<View, Void, View> {

		@Override
		protected View doInBackground(View... view) {
			// This does no background work. It only defers menu setup to onPostExecute on the UI
			// thread.
			return view[0];
		}

		@Override
		protected void onPostExecute(View view) {
			super.onPostExecute(view);
			
			// A non-empty fundamental URL selects the Capital IQ menu; an empty one selects the
			// plain fundamental menu.
			if (AppConfig.settings.getFundamentalUrl().length() > 0)
				setupFundamentalCapitalIqMenu(view);
			else
				setupFundamentalMenu(view);
		}
	}

	private class StockPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) pageViews.get(position));
		}

		@Override
		public int getCount() {
			// pageViews must hold at least this many views, or get(position) fails.
			return hasExtraTab ? 9 : 8;
		}
		
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView((View) pageViews.get(position), 0);
			switch (position)
			{
				case 1:
					new QuoteRefreshTask().execute(new View[] { (View) pageViews.get(position) });
					break;
				case 2:
					new QuoteDetailsTask().execute(new View[] { (View) pageViews.get(position) });
					break;
				case 3:
					// These fields are set before ChartTask runs so the chart result has views to
					// fill.
					chartWebView = (WebView) pageViews.get(position).findViewById(R.id.stockChartWebView);
					chartImageView = (ImageView) pageViews.get(position).findViewById(R.id.chartImageView);
					noChartView = (TextView) pageViews.get(position).findViewById(R.id.noChartFoundView);
					chartProgressBar = (ProgressBar) pageViews.get(position).findViewById(R.id.chartProgressBar);
	
					chartImageView.setVisibility(View.GONE);
					chartProgressBar.setVisibility(View.VISIBLE);
					
					new ChartTask().execute(new View[] { pageViews.get(position) });
					break;
				case 5:
					new TradeTabTask().execute(new View[] { pageViews.get(position) });
					break;
				case 6:
					noNewsLabel = (TextView) pageViews.get(position).findViewById(R.id.noResultsFoundView);
					loadingLayout = (LinearLayout) pageViews.get(position).findViewById(R.id.linearProgressBar);

					loadingLayout.setVisibility(View.VISIBLE);
					noNewsLabel.setVisibility(View.GONE);
					
					// The news feed takes priority over stock news. When neither is enabled, the
					// page loads a chart instead.
					if (AppConfig.settings.isNewsFeedEnabled())
						new NewsFeedTask().execute(new View[] { pageViews.get(position) });
					else if (AppConfig.settings.isStockNewsEnabled()) {
						// baseSymbol is the code before the first dot; "ABC.PS" gives "ABC", and a
						// code with no dot is used whole.
						String[] codes = stockCode.split("\\.");
						baseSymbol = codes[0];
						
						new NewsLoadTask().execute(new View[] { pageViews.get(position) });
					} else
						new ChartLoadTask2().execute(new View[] { pageViews.get(position) });
					break;
				case 7:
					if(hasExtraTab)
					{
						new ViewSwitchTask().execute(new View[] {(View) pageViews.get(position)});
					}
					break;
			}

			// The page view itself is the key object, which is why isViewFromObject compares
			// identity.
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View) object;
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved, so pages are rebuilt from pageViews on restore.
			return null;
		}

	}

}

package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppPreferences;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.custom.WatchlistMenu;
import com.valrotia.android.stock.model.NewsItem;
import com.valrotia.android.stock.model.StockInfo;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.util.NumberFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ph.com.utrade.stock.R;

public class StockActivity extends MainActivity implements View.OnTouchListener, QuoteStream.QuoteListener, QuoteRefresher2.QuoteListener2, WatchlistMenu.WatchlistMenuListener {

	private LayoutInflater detailInflater;
	private int screenWidth, screenHeight;
	public static int chartDuration;
	private int currentPage;
	private ViewPager contentPager;
	private List<View> pageViews;
	
	private View detailTabView = null;
	private View financialView = null;
	private View newsTabView = null;
	private ImageView bottomBarDot6;
	private LinearLayout loadingLayout;

	private boolean isChartReady;

	private String stockCode, lastTradeTime;

	private ImageView chartImageView;
	private ProgressBar chartProgressBar;
	private TextView noChartView;

	private QuoteStream quoteStreamer;
	private QuoteRefresher2 quoteFeed;

	private ScrollView scrollView;
	private FundamentalsLaunchTask quoteTask;
	private int  chartPeriod;
	private StockInfo stock;
	private StockQuote currentStock;
	private ProgressDialog progressDialog2;
	private boolean isRefreshing = false;
	private int depthRefreshInterval;
	private boolean canRefreshDown = false;

	private Button actionButton;

	/**
	 * news
	 */
	private ScrollView newsScrollView;
	private TextView noNewsLabel;
	private List<NewsItem> newsItems;
	private List<StockQuote> quoteList;

	private StockPagerAdapter newsPagerAdapter;

	private List<TextView> highLowTexts;
	private TextView askSizeSummary;
	private TextView volumeLabel;

	private List<TextView> bidSizeLabels;
	private List<TextView> countLabels;
	private TextView changeLabel;

	private StockInfo previousQuote;

	public enum DataFreshness {

		NEW, OLD
	};

	/**
	 * Fills the news tab from newsItems. A null rootView does nothing. A null or empty list only
	 * shows noNewsLabel, and the table keeps whatever rows it already had.
	 */
	private void populateNews(View rootView) {

		if (rootView == null) {
			return;
		}
		if (newsItems != null && newsItems.size() > 0) {
			this.noNewsLabel.setVisibility(View.GONE);

			this.newsScrollView = (ScrollView) rootView.findViewById(R.id.newsScrollView);
			this.newsScrollView.setOnTouchListener(this);

			TableLayout newsTable = (TableLayout) rootView.findViewById(R.id.newsTable);
			// Cleared first so that rebuilding the tab replaces the rows instead of appending a
			// second copy.
			newsTable.removeAllViews();

			int rowCount = 0;

			// The two branches build the same rows. The only difference is that this one forces
			// multi-line titles ending in an ellipsis, while the plain branch keeps the layout's
			// own title settings.
			if (!AppConfig.instance.isPlainNewsTitle()){
				for (final NewsItem item : newsItems) {

					TableRow row = new TableRow(this);
					// rowCount is incremented only further down, so row ids are zero-based
					// positions: 0, 1, 2 and so on.
					row.setId(rowCount);
					row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
					row.setWeightSum(1);

					View updateView = getLayoutInflater().inflate(R.layout.news_update_row, null);

					TextView newsTitleLabel = (TextView) updateView.findViewById(R.id.newsTitleLabel);
					newsTitleLabel.setSingleLine(false);
					newsTitleLabel.setEllipsize(TextUtils.TruncateAt.END);
					String content =item.getTitle();
					// All tags are stripped only when an origin closing tag is present. Other
					// titles are shown exactly as received. A null title throws here.
					if(content.contains("</origin>") || content.contains("</Origin>")){
						content= content.replaceAll("<[^>]*>", "");
					}
					newsTitleLabel.setText(content);

					TextView newsSymbolLabel = (TextView) updateView.findViewById(R.id.newsSymbolLabel);

					// Falls back to the symbol code when the item has no symbol name.
					newsSymbolLabel.setText(item.getSymbolName() == null ?
						item.getSymbolCode() :
						item.getSymbolName());

					TextView newsDateLabel = (TextView) updateView.findViewById(R.id.newsDateLabel);
					// With no date, the label keeps the text from the inflated layout.
					if (item.getDate() != null) {

						newsDateLabel.setText(NumberFormatter.formatDate(item.getDate(), "yyyy-MM-dd HH:mm:ss"));
					}

					row.addView(updateView);

					row.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// A tap on a row counts as user activity for the monitor unless
							// monitoring is suspended.
							if (activityMonitor != null && !monitorSuspended) {
								activityMonitor.onUserAction();
							}

							AppPreferences.resumeFlag = false;

							Intent intent = new Intent();
							// Each listener captures its own item, so the opened news id matches
							// the tapped row.
							intent.putExtra("NEWS_ID", item.getNewsId());
							intent.setClass(StockActivity.this, NewsActivity.class);
							startActivity(intent);
						}
					});

					LinearLayout newsUpdateLayout = (LinearLayout) updateView.findViewById(R.id.newsUpdateLayout);

					if (++rowCount % 2 == 0) {
						newsUpdateLayout.setBackgroundResource(R.drawable.selector_table_row);
					} else {

						newsUpdateLayout.setBackgroundResource(R.drawable.selector_table_row);
					}

					// Add row to TableLayout.
					newsTable.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
					
				}

			}

			else{
					// Reset so that ids in this branch also start at 0.
					rowCount = 0;

					for (final NewsItem item : newsItems) {

						TableRow row = new TableRow(this);
						row.setId(rowCount);
						row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
						row.setWeightSum(1);

						View updateView = getLayoutInflater().inflate(R.layout.news_update_row, null);

						TextView newsTitleLabel = (TextView) updateView.findViewById(R.id.newsTitleLabel);
						String content =item.getTitle();
						if(content.contains("</origin>") || content.contains("</Origin>")){
							content= content.replaceAll("<[^>]*>", "");
						}

						newsTitleLabel.setText(content);

						TextView newsSymbolLabel = (TextView) updateView.findViewById(R.id.newsSymbolLabel);

						newsSymbolLabel.setText(item.getSymbolName() == null ?
							item.getSymbolCode() :
							item.getSymbolName());

						TextView newsDateLabel = (TextView) updateView.findViewById(R.id.newsDateLabel);
						if (item.getDate() != null) {

							newsDateLabel.setText(NumberFormatter.formatDate(item.getDate(), "yyyy-MM-dd HH:mm:ss"));
						}

						row.addView(updateView);

						row.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								if (activityMonitor != null && !monitorSuspended) {
									activityMonitor.onUserAction();
								}

								AppPreferences.resumeFlag = false;

								Intent intent = new Intent();
								intent.putExtra("NEWS_ID", item.getNewsId());
								intent.setClass(StockActivity.this, NewsActivity.class);
								startActivity(intent);
							}
						});

						LinearLayout newsUpdateLayout = (LinearLayout) updateView.findViewById(R.id.newsUpdateLayout);

						if (++rowCount % 2 == 0) {
							newsUpdateLayout.setBackgroundResource(R.drawable.selector_table_row);
						} else {

							newsUpdateLayout.setBackgroundResource(R.drawable.selector_table_row);
						}

						// Add row to TableLayout.
						newsTable.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
						
					}
			}	
		} else {

			this.noNewsLabel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Highlights the label for the current chartDuration and wires each label to fetch its chart.
	 * chartDuration is the label index from 0 to 5. Any other value leaves every label
	 * unhighlighted.
	 */
	private void bindChartDurations(View rootView) {

		if (rootView == null) {
			return;
		}

		LinearLayout buttonLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout2);
		TextView oneDayLabel = (TextView) rootView.findViewById(R.id.oneDayLabel);
		TextView oneMonthLabel = (TextView) rootView.findViewById(R.id.oneMonthLabel);
		TextView threeMonthLabel = (TextView) rootView.findViewById(R.id.threeMonthLabel);
		TextView sixMonthLabel = (TextView) rootView.findViewById(R.id.sixMonthLabel);
		TextView oneYearLabel = (TextView) rootView.findViewById(R.id.oneYearLabel);
		TextView twoYearLabel = (TextView) rootView.findViewById(R.id.twoYearLabel);

		// All highlights are cleared first, so exactly one label is marked after the switch.
		oneDayLabel.setBackgroundResource(0);
		oneMonthLabel.setBackgroundResource(0);
		threeMonthLabel.setBackgroundResource(0);
		sixMonthLabel.setBackgroundResource(0);
		oneYearLabel.setBackgroundResource(0);
		twoYearLabel.setBackgroundResource(0);

		switch (chartDuration) {
			case 0:
				oneDayLabel.setBackgroundResource(R.drawable.rounded_edge);
				break;

			case 1:
				oneMonthLabel.setBackgroundResource(R.drawable.rounded_edge);
				break;

			case 2:
				threeMonthLabel.setBackgroundResource(R.drawable.rounded_edge);
				break;

			case 3:
				sixMonthLabel.setBackgroundResource(R.drawable.rounded_edge);
				break;

			case 4:
				oneYearLabel.setBackgroundResource(R.drawable.rounded_edge);
				break;

			case 5:
				twoYearLabel.setBackgroundResource(R.drawable.rounded_edge);
				break;
		}


		oneDayLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (activityMonitor != null && !monitorSuspended) {
					activityMonitor.onUserAction();
				}

				// The old chart and the no-chart notice are hidden, and the progress bar is shown
				// before the fetch starts. This keeps a stale chart off the screen while the new
				// one loads.
				if (noChartView.isShown()) {
					noChartView.setVisibility(View.GONE);
				}

				chartImageView.setVisibility(View.GONE);
				chartProgressBar.setVisibility(View.VISIBLE);

				Map<String, Object> values = new HashMap<String, Object>();
				values.put("SYMBOL_CODE", stockCode);
				// Three values are set per label. CHART_DURATION is the value sent with the
				// request, chartDuration is the label index, and chartPeriod goes to startFetch.
				// Only the one-day label uses period 0. The other five labels use 1, with request
				// values 22, 66, 132, 264 and 528.
				values.put("CHART_DURATION", 0);
				chartPeriod =0;
				// chartDuration is static, so the selected range carries over to the next instance
				// of this screen and is highlighted there by the switch above.
				chartDuration = 0;
				startFetch(values, chartPeriod);

				((TextView) v).setBackgroundResource(R.drawable.rounded_edge);

				// The highlight is updated by hand here to match what the switch would produce for
				// chartDuration 0. Each listener below clears the five labels that are not its
				// own.
				oneMonthLabel.setBackgroundResource(0);
				threeMonthLabel.setBackgroundResource(0);
				sixMonthLabel.setBackgroundResource(0);
				oneYearLabel.setBackgroundResource(0);
				twoYearLabel.setBackgroundResource(0);
			}
		});

		oneMonthLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (activityMonitor != null && !monitorSuspended) {
					activityMonitor.onUserAction();
				}

				if (noChartView.isShown()) {

					noChartView.setVisibility(View.GONE);
				}

				chartImageView.setVisibility(View.GONE);
				chartProgressBar.setVisibility(View.VISIBLE);

				Map<String, Object> values = new HashMap<String, Object>();
				values.put("SYMBOL_CODE", stockCode);
				values.put("CHART_DURATION", 22);
				chartPeriod =1;
				chartDuration = 1;
				startFetch(values, chartPeriod);

				oneDayLabel.setBackgroundResource(0);
				((TextView) v).setBackgroundResource(R.drawable.rounded_edge);
				threeMonthLabel.setBackgroundResource(0);
				sixMonthLabel.setBackgroundResource(0);
				oneYearLabel.setBackgroundResource(0);
				twoYearLabel.setBackgroundResource(0);
			}
		});

		threeMonthLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (activityMonitor != null && !monitorSuspended) {
					activityMonitor.onUserAction();
				}

				if (noChartView.isShown()) {

					noChartView.setVisibility(View.GONE);
				}

				chartImageView.setVisibility(View.GONE);
				chartProgressBar.setVisibility(View.VISIBLE);

				Map<String, Object> values = new HashMap<String, Object>();
				values.put("SYMBOL_CODE", stockCode);
				values.put("CHART_DURATION", 66);
				chartPeriod =1;
				chartDuration = 2;
				startFetch(values, chartPeriod);

				oneDayLabel.setBackgroundResource(0);
				oneMonthLabel.setBackgroundResource(0);
				((TextView) v).setBackgroundResource(R.drawable.rounded_edge);
				sixMonthLabel.setBackgroundResource(0);
				oneYearLabel.setBackgroundResource(0);
				twoYearLabel.setBackgroundResource(0);
			}
		});

		sixMonthLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (activityMonitor != null && !monitorSuspended) {
					activityMonitor.onUserAction();
				}

				if (noChartView.isShown()) {

					noChartView.setVisibility(View.GONE);
				}

				chartImageView.setVisibility(View.GONE);
				chartProgressBar.setVisibility(View.VISIBLE);

				Map<String, Object> values = new HashMap<String, Object>();
				values.put("SYMBOL_CODE", stockCode);
				values.put("CHART_DURATION", 132);
				chartPeriod =1;
				chartDuration = 3;
				startFetch(values, chartPeriod);

				oneDayLabel.setBackgroundResource(0);
				oneMonthLabel.setBackgroundResource(0);
				threeMonthLabel.setBackgroundResource(0);
				((TextView) v).setBackgroundResource(R.drawable.rounded_edge);
				oneYearLabel.setBackgroundResource(0);
				twoYearLabel.setBackgroundResource(0);
			}
		});

		oneYearLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (activityMonitor != null && !monitorSuspended) {
					activityMonitor.onUserAction();
				}

				if (noChartView.isShown()) {

					noChartView.setVisibility(View.GONE);
				}

				chartImageView.setVisibility(View.GONE);
				chartProgressBar.setVisibility(View.VISIBLE);

				Map<String, Object> values = new HashMap<String, Object>();
				values.put("SYMBOL_CODE", stockCode);
				values.put("CHART_DURATION", 264);
				chartPeriod =1;
				chartDuration = 4;
				startFetch(values, chartPeriod);

				oneDayLabel.setBackgroundResource(0);
				oneMonthLabel.setBackgroundResource(0);
				threeMonthLabel.setBackgroundResource(0);
				sixMonthLabel.setBackgroundResource(0);
				((TextView) v).setBackgroundResource(R.drawable.rounded_edge);
				twoYearLabel.setBackgroundResource(0);
			}
		});

		twoYearLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (activityMonitor != null && !monitorSuspended) {
					activityMonitor.onUserAction();
				}

				if (noChartView.isShown()) {

					noChartView.setVisibility(View.GONE);
				}

				chartImageView.setVisibility(View.GONE);
				chartProgressBar.setVisibility(View.VISIBLE);

				Map<String, Object> values = new HashMap<String, Object>();
				values.put("SYMBOL_CODE", stockCode);
				values.put("CHART_DURATION", 528);
				chartPeriod =1;
				chartDuration = 5;
				startFetch(values, chartPeriod);

				oneDayLabel.setBackgroundResource(0);
				oneMonthLabel.setBackgroundResource(0);
				threeMonthLabel.setBackgroundResource(0);
				sixMonthLabel.setBackgroundResource(0);
				oneYearLabel.setBackgroundResource(0);
				((TextView) v).setBackgroundResource(R.drawable.rounded_edge);

			}
		});
	}

	/**
	 * Fills the detail tab from stock and previousQuote. It requires stock and its symbol code to
	 * be non-null. A null rootView does nothing.
	 */
	private void bindStockDetail(View rootView) {
		
		if(rootView == null) {
			
			return;
		}
		
		// Takes the text after the last dot in the symbol code, for example "ABC.XY" gives "XY".
		// With no dot, lastIndexOf gives -1, so the whole code is used. This suffix is passed to
		// formatPrice below.
		String symbol = this.stock.getSymbolCode().substring(this.stock.getSymbolCode().lastIndexOf(".") + 1, this.stock.getSymbolCode().length());
		LinearLayout detailLayout = (LinearLayout) rootView.findViewById(R.id.linearStockDetail);

		TextView sectorLabel = (TextView) detailLayout.findViewById(R.id.sectorLabel);
		// Sector names longer than 24 characters get text size 13, in scaled pixels, so they fit.
		// Null or shorter names keep the current size.
		if(this.stock.getSectorName() != null && this.stock.getSectorName().length() > 24){
			sectorLabel.setTextSize(13);
		}
		sectorLabel.setText(this.stock.getSectorName());

		TextView symbolCodeLabel = (TextView) detailLayout.findViewById(R.id.symbolCodeLabel);
		symbolCodeLabel.setText(this.stock.getSymbolCode());
		TextView statusLabel = (TextView) detailLayout.findViewById(R.id.statusLabel);
		statusLabel.setText(this.stock.getStatus());

		TextView BVolLabel = (TextView) detailLayout.findViewById(R.id.BVolLabel);
		// The configured trade type decides which buy and sell volume figures are shown.
		int tradeType = AppConfig.instance.getTradeType();
		BVolLabel.setText(
			NumberFormatter.formatQuantity(
				this.stock.getBuyVolume(tradeType),
				"-"));

		TextView SVolLabel = (TextView) detailLayout.findViewById(R.id.SVolLabel);
		SVolLabel.setText(
			NumberFormatter.formatQuantity(
				this.stock.getSellVolume(tradeType),
				"-"));

		TextView totalBTransLabel = (TextView) detailLayout.findViewById(R.id.totalBTransLabel);
		totalBTransLabel.setText(
			NumberFormatter.formatQuantity(
				this.stock.getTotalBuyTrans(),
				"-"));

		TextView totalSTransLabel = (TextView) detailLayout.findViewById(R.id.totalSTransLabel);
		totalSTransLabel.setText(
			NumberFormatter.formatQuantity(
				this.stock.getTotalSellTrans(),
				"-"));

		TextView totalTransLabel = (TextView) detailLayout.findViewById(R.id.totalTransLabel);
		totalTransLabel.setText(
			NumberFormatter.formatQuantity(
				this.stock.getTotalTrans(),
				"-"));

		TextView marketCapLabel = (TextView) detailLayout.findViewById(R.id.marketCapLabel);
		marketCapLabel.setText(
			NumberFormatter.formatLargeNumber(
				Double.valueOf(this.stock.getMarketCap()).longValue(), true, "-"));

		TextView shareIssueLabel = (TextView) detailLayout.findViewById(R.id.shareIssueLabel);
		shareIssueLabel.setText(
			NumberFormatter.formatLargeNumber(
				this.stock.getShareIssued(), true, "-"));

		TextView ceilingLabel = (TextView) detailLayout.findViewById(R.id.ceilingLabel);
		TextView floorLabel = (TextView) detailLayout.findViewById(R.id.floorLabel);
		ceilingLabel.setText(
			NumberFormatter.formatPrice(this.stock.getCeiling(), "-", symbol));
		floorLabel.setText(
			NumberFormatter.formatPrice(this.stock.getFloor(), "-", symbol));

		TextView parValueLabel = (TextView) detailLayout.findViewById(R.id.parValueLabel);
		parValueLabel.setText(
			NumberFormatter.formatPrice(this.stock.getParValue(), "-", symbol));

		TextView lotSizeLabel = (TextView) detailLayout.findViewById(R.id.lotSizeLabel);
		lotSizeLabel.setText(
				NumberFormatter.formatLotSize(this.stock.getLotSize(), "-"));

		TextView peRatioLabel = (TextView) detailLayout.findViewById(R.id.peRatioLabel);
		peRatioLabel.setText(
			NumberFormatter.formatRatio(this.stock.getPeRatio(), "-"));

		TextView epsLabel = (TextView) detailLayout.findViewById(R.id.epsLabel);
		epsLabel.setText(
			NumberFormatter.formatDecimal(this.stock.getEps(), "-"));

		TextView ntaLabel = (TextView) detailLayout.findViewById(R.id.ntaLabel);
		ntaLabel.setText(
			NumberFormatter.formatDecimal(this.stock.getNta(), "-"));


		TextView totalShortSellVolLabel = (TextView) detailLayout.findViewById(R.id.totalShortSellVolLabel);
		totalShortSellVolLabel.setText(
			NumberFormatter.formatQuantity(this.stock.getTotalShortSellVolume(), "-"));

		TextView marketCodeLabel = (TextView) detailLayout.findViewById(R.id.currencyLabel);
		marketCodeLabel.setText(this.stock.getCurrency());

		// Show the corporate action notice only once
		if(this.stock.hasCorporateAction() && !this.isRefreshing){
			// The flag is set before the dialog is built. So the notice is offered at most once
			// per instance, even if isFinishing stops it from being shown.
			isRefreshing = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.str_corporate_action_msg_title);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setMessage(R.string.str_corporate_action_msg);
			builder.setPositiveButton(R.string.str_corporate_action_msg_btn1, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The first button jumps to page 6 and marks the matching bottom-bar dot, so
					// the pager and the indicator stay in step.
					contentPager.setCurrentItem(6,true);
					selectBottomTab(bottomBarDot6, 6);
				}
			});
			builder.setNegativeButton(R.string.str_corporate_action_msg_btn2, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			// No dialog is shown on an activity that is already finishing, because its window may
			// be gone.
			if (!isFinishing()){
				builder.show();
			}
		}

		TextView foreignLimitLabel = (TextView) detailLayout.findViewById(R.id.foreignLimitLabel);
		TextView foreignOwnershipLabel = (TextView) detailLayout.findViewById(R.id.foreignOwnershipLimitLabel);
		TextView label52WeekHiLabel = (TextView) detailLayout.findViewById(R.id.label52WeekHi);
		TextView label52WeekLoLabel = (TextView) detailLayout.findViewById(R.id.label52WeekLo);
		TextView labelDynamicHiLabel = (TextView) detailLayout.findViewById(R.id.labelDynamicHi);
		TextView labelDynamicLoLabel = (TextView) detailLayout.findViewById(R.id.labelDynamicLo);

		foreignLimitLabel.setText(this.stock.getForeignLimit());
		// Without a previous quote, these five labels keep their earlier text.
		if (previousQuote != null) {
			foreignOwnershipLabel.setText(previousQuote.getForeignOwnershipLimit());
			label52WeekHiLabel.setText(previousQuote.get52WeekHigh());
			label52WeekLoLabel.setText(previousQuote.get52WeekLow());
			labelDynamicHiLabel.setText(previousQuote.getDynamicHigh());
			labelDynamicLoLabel.setText(previousQuote.getDynamicLow());
		}
		// IDSS type, volume and value
		LinearLayout ll_idss = (LinearLayout) detailLayout.findViewById(R.id.ll_idss);
		// The IDSS row appears only when the feature is enabled and a last trade time is known.
		// Otherwise it is hidden entirely.
		if(AppConfig.idssEnabled && !DeviceUtil.isEmpty(this.lastTradeTime)) {
			ll_idss.setVisibility(View.VISIBLE);
			TextView tv_type = (TextView) detailLayout.findViewById(R.id.tv_type);
			TextView tv_idss_vol = (TextView) detailLayout.findViewById(R.id.tv_idss_vol);
			TextView tv_idss_val = (TextView) detailLayout.findViewById(R.id.tv_idss_val);
			tv_type.setText(this.stock.getType());
			// Zero volume or value leaves the label's existing text unchanged instead of showing
			// 0.
			if(previousQuote.getIdssVolume() != 0L)
				tv_idss_vol.setText(NumberFormatter.formatAmount(previousQuote.getIdssVolume()));
			if(previousQuote.getIdssValue() != 0L)
				tv_idss_val.setText(NumberFormatter.formatAmount(previousQuote.getIdssValue()));
		}
		else {
			ll_idss.setVisibility(View.GONE);
		}
	}
}

/*
 * Shows one stock on a paged screen: a header of live prices, plus pages for details, market
 * depth, chart, time and sales, business done, news and, when the stock's permissions allow, a
 * fundamentals menu. onCreate and onNewIntent call setupScreen, which reads SYMBOL_CODE, inflates
 * the page views and wires the trade and watchlist buttons. onResume starts QuoteLoadTask, which
 * loads the quote into stock, fills the header, attaches the shared QuoteRefresher2 and
 * QuoteStream, and builds the ViewPager. Most pages load their content through an AsyncTask that
 * StockPagerAdapter starts when it instantiates the page, and the tasks leave results in fields
 * that the populate and update methods read on the main thread. Quotes and status lists from the
 * feeds pass through handlers created with the activity, and the retry loops share one retryCount.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.AppPreferences;
import com.valrotia.android.stock.FailedAuthenicationException;
import com.valrotia.android.stock.LoadingIndicator;
import com.valrotia.android.stock.QuoteParser;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.ResponseParser;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.custom.NewsAdapter;
import com.valrotia.android.stock.custom.TimeSalesPullToRefresh;
import com.valrotia.android.stock.custom.WatchlistMenu;
import com.valrotia.android.stock.model.BusinessDeal;
import com.valrotia.android.stock.model.DepthLevel;
import com.valrotia.android.stock.model.Exchange;
import com.valrotia.android.stock.model.MarketItem;
import com.valrotia.android.stock.model.NewsItem;
import com.valrotia.android.stock.model.StockInfo;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.model.Watchlist;
import com.valrotia.android.stock.model.TimeSale;
import com.valrotia.android.stock.util.ApiClient;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.util.NewsApi;
import com.valrotia.android.stock.util.NumberFormatter;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ph.com.utrade.stock.R;

public class StockActivity extends MainActivity implements View.OnTouchListener, QuoteRefresher2.QuoteListener, QuoteStream.QuoteListener, WatchlistMenu.WatchlistMenuListener {

	/**
	 * Selected chart range index, 0 to 5, static and so shared by every instance.
	 * bindChartDurations highlights the matching label, ChartTask turns it into request values,
	 * and the landscape chart opened by the orientation listener receives it as CHART_DURATION.
	 */
	public static int chartDuration = 0;
	/**
	 * True when the stock's permission entry enables any of its first six flags (see
	 * hasPermission). It adds the fundamentals page at pager index 7, makes the adapter report 9
	 * pages instead of 8, and keeps the seventh dot visible.
	 */
	public static boolean hasExtraTab = false;
    private Button btnRefresh;
    private ImageView bottomBarDot3;
    private StockPagerAdapter pagerAdapter;
    private ImageView bottomBarDot4;
    private ViewPager contentPager;
    private ImageView bottomBarDot5;
    private LayoutInflater inflater;
    private ImageView bottomBarDot6;
    private ProgressBar chartProgressBar;
    private ImageView bottomBarDot7;
    private OrientationEventListener orientationListener;
    private ImageView bottomBarDot8;
    /**
     * Polling quote source kept on StockApplication, so it outlives this screen. onPause stops it,
     * and QuoteLoadTask reattaches it and sets this stock's code on it.
     */
    private QuoteRefresher2 quoteFeed;
    private ImageView bottomBarDot9;
    /**
     * Streaming quote source, also kept on StockApplication. onPause only pauses it; onResume
     * resumes it and sets this activity as its listener again.
     */
    private QuoteStream quoteStreamer;
    private WebView chartWebView;
    private Watchlist currentQuote;
    /**
     * Set in onResume to the current exchange's code, not a time. bindStockDetail shows the IDSS
     * block only when this is non-empty.
     */
    private String lastTradeTime;
    private FundamentalsLaunchTask quoteTask;
    /**
     * 0 for the intraday chart and 1 for every longer range. startFetch stores it and
     * ChartLoadTask passes it to getChartImage.
     */
    private int chartPeriod;
    /**
     * Full stock code from the SYMBOL_CODE extra. Requests send it whole. The text after its last
     * dot becomes currentSymbol, and the text before its first dot serves as the base symbol for
     * news.
     */
    private String stockCode;
    /**
     * Pager index to open: 1 by default, STOCK_PAGER_ID when the intent has it, and the pager's
     * current item saved in onPause, so the pager rebuilt by QuoteLoadTask reopens on the same
     * page.
     */
    private int currentPage;
    private String baseSymbol;
    private int screenHeight;
    private StockApplication app;
    /**
     * Exchange suffix of stockCode, the text after its last dot. Stock permissions and the market
     * code are looked up by it.
     */
    public String currentSymbol;
    private int newsIndex;
    private Exchange marketInfo;
    /**
     * Quote parsed by QuoteLoadTask. Most methods read it, and updateQuote writes the live last
     * price, tick, volume, turnover, high and low back into it.
     */
    private StockInfo stock;
    private int pageCount;
    /**
     * Starts as currentSymbol and is replaced in setupScreen by the matching exchange's trade
     * exchange code. It decides whether trading is shown and whether the exchange is exempt from
     * the risk disclosure, and NewsLoadTask sends it.
     */
    private String brokerCode;
    /**
     * Extended quote parsed by QuoteRefreshTask. bindStockDetail reads foreign ownership, 52-week
     * values, dynamic limits and IDSS figures from it; the other detail fields come from stock.
     */
    private StockInfo previousQuote;
    /**
     * True only while the depth page (index 2) is selected. While it is set, each live tick
     * handled by updateQuote reloads the depth table.
     */
    private boolean autoRotate;
    private int screenWidth;
    private TextView lotSizeLabel;
    /**
     * Page views in pager order: 0 empty, 1 details, 2 depth, 3 chart, 4 time and sales, 5
     * business done, 6 news, 7 fundamentals when hasExtraTab, then a trailing empty page.
     */
    private List<View> pageViews;
	private ImageView imgTrendJ;	// Risk rating
    private TextView openLabel;
    private List<Watchlist> quotes;
	private ImageView imgTrendK;	// Star rating
    private TextView epsLabel;
    /**
     * The depth cell lists are built on a first build in updateBidAskTable and reused on later
     * calls, so each refresh can rewrite and flash the same cells in place.
     */
    private List<TextView> bidSizeLabels;
    private LinearLayout elasticContentLayout;
    private TextView ratingLabel;
    private List<TextView> bidPriceLabels;
    private LinearLayout iBillionaireLayout;
    private TextView bidSizeSummary;
    private List<TextView> askPriceLabels;
    private LinearLayout errorLayout;
    private TextView askSizeSummary;
    private List<TextView> askSizeLabels;
    private ImageView iBillionaireImage;
    private TextView bidPriceSummary;
    private List<TextView> countLabels;
    private String ibillionaireStockCode;
    private TextView askPriceSummary;
    private List<NewsItem> newsItems;
    private LinearLayout chartBottomBar;
    private TextView changeLabel;
    /**
     * Latest depth levels. setupScreen sets it to null so the next QuoteDetailsTask copies no
     * previous levels, and the table is then built from scratch.
     */
    private List<DepthLevel> bidAskList;
    private TextView iBillionaireText;
    private TextView changePercentLabel;
    private TextView changeLabel2;
    private TextView askText;
    private TextView changePercentLabel2;
    private TextView changeText;
    private LinearLayout bidAskContainer;
    private TextView changePercentText;
    private AlertDialog errorDialog;
    private LinearLayout contentLayout;
    private TextView closeText;
    private LinearLayout elasticLayout;
    private LinearLayout newsTitleRow;
    private TextView bidLabel;
    private LinearLayout chartRow;
    private TextView askLabel;
    private TextView bidVolumeLabel;
    private ListView newsListView;
    private TextView askVolumeLabel;
    private TimeSalesPullToRefresh refreshLayout;
    private TextView bidSizeLabel;
    private ScrollView stockDataContainer;
    private TextView bidPriceLabel;
    private LayoutInflater layoutInflater;
    private TextView noNewsLabel;
    private TextView askPriceLabel;
    private ImageView bannerImage;
    private ImageView mxReqImage;
    private boolean isMobile;
    private ScrollView newsScrollView;
    private List<TextView> priceLabels;
    private List<TextView> buyVolumeLabels;
    private List<TextView> buyVolumePercentLabels;
    private List<TextView> sellVolumeLabels;
    private List<TextView> sellVolumePercentLabels;
    private List<TextView> totalVolumeLabels;
    private List<TextView> totalValueLabels;
    private int lastOrientation;
    private int selectedTab;
    String chartUrl;
    private LinearLayout buttonLayout;
    private ImageView bottomBarDot1;
    private ProgressDialog loadingDialog;
    private ImageView bottomBarDot2;
    private View infoView = null;
    private View marketDepthView = null;
    private View timeSalesView = null;
    private View businessDoneView = null;
    private View brokerView = null;
    private View chartView = null;
    private View researchView = null;
    private View newsView = null;
    private View fundamentalView = null;
    private boolean isDataLoaded = false;
    private boolean isDataLoaded2 = false;
    private boolean authFailed = false;
    /**
     * One retry counter shared by all the retry loops in this class; each loop sets it back to 0
     * when it ends.
     */
    private int retryCount = 0;
    /**
     * Set once the corporate action notice has been shown. Only bindStockDetail sets it, so later
     * detail refreshes in this activity do not show the notice again.
     */
    private boolean isRefreshing = false;
	/**
	 * Set by updateQuote when the latest update sequence passes AppConfig.updateSequenceLimit;
	 * nothing in this class sets it back to false.
	 */
	private boolean canRefreshDown = false;
    private TextView lastPriceLabel;
    private ScrollView scrollView;
    private List<TextView> highLowTexts;
	private LayoutInflater detailInflater;
	private View detailTabView = null;
	private View financialView = null;
	private View newsTabView = null;
	private LinearLayout loadingLayout;
	private ImageView chartImageView;
	private TextView noChartView;
	/**
	 * Watchlist picked in showWatchlistDialog; AddStockTask fetches its contents by id, and
	 * AddToWatchlistTask adds the stock to it.
	 */
	private Watchlist currentStock;
	/**
	 * Watchlists fetched by WatchlistAddTask, in the same order as the names the picker shows, so
	 * a picked index selects the matching entry.
	 */
	private List<Watchlist> quoteList;
	private ProgressDialog progressDialog;
	/**
	 * Refresh interval in effect when time and sales last loaded. onPageSelected reloads that page
	 * when the setting no longer matches this value.
	 */
	private int lastNewsRefresh;
	/**
	 * Refresh interval in effect when business done last loaded; compared in onPageSelected the
	 * same way as lastNewsRefresh.
	 */
	private int depthRefreshInterval;
	private Button actionButton;
	private StockPagerAdapter newsPagerAdapter;
	private TextView lastLabel;
	private TextView askSizeLabel;
	private TextView volumeLabel;
	private TextView pbvLabel;
	private ImageView arrowImage;
	private TextView companyNameLabel;
	private List<TextView> tabLabels;
	private View chartTabView = null;
	private View chartView2 = null;
	private View keyPersonView = null;
	private View emptyView = null;
	private ImageView imgTrendA;
	/**
	 * Currency of the loaded stock, set in updateQuoteViews and used to format the header's prices
	 * and turnover.
	 */
	String currencyCode;
	private TextView betaLabel;
	private TextView dividendLabel;
	private TextView ibillionaireValueText;
	private LinearLayout emptyLayout;
	private int pagerId;
	private View lastEmptyView = null;
	private boolean hasPagerId = false;
	public static int selectedTabIndex;
	private List<TextView> priceViews;
	private ScrollView detailScrollView;
	private StockInfo previousStock;
	private TextView lastPriceView;
	private TextView priceLabel;
	private boolean isAutoRefresh;
	private TextView headerText;

    /**
     * Used by setupFundamentalMenu for the buttons the permission string enables.
     * FundamentalsLaunchTask maps the tapped button's id to a category.
     */
    private View.OnClickListener onTabClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // The session timer is reset only while the session is not idle. quoteTask keeps
            // only the task started most recently.
            if (sessionTimer!=null) {
                if (!sessionIdle) sessionTimer.reset();
            }
            quoteTask = new FundamentalsLaunchTask(StockActivity.this, v);
            quoteTask.execute();
        }
    };

    /**
     * Used by setupFundamentalCapitalIqMenu for all six buttons. It opens
     * FundamentalCapitalIQActivity with a package id chosen by button: key person 1, shareholding
     * 2, announcement 3, financial report 4, and 0 for synopsis, company info or any other id.
     */
    private View.OnClickListener fundamentalMenuListener= new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            String brokerCode = prefs.getString("BROKER_CODE", "");
            String userName = prefs.getString("USER_NAME", "");
            Intent i = null;
            String packageId = "0";
            switch(id){
            case R.id.btnKeyPerson:
                packageId = "1";
                break;
            case R.id.btnShareholdingSummary:
                packageId = "2";
                break;
            case R.id.btnAnnouncement:
                packageId = "3";
                break;
            case R.id.btnFinancialReport:
                packageId = "4";
                break;
            }

            i = new Intent();
            i.setClass(StockActivity.this, FundamentalCapitalIQActivity.class);
            i.putExtra("STOCK_CODE", stockCode);
            i.putExtra("BROKER_CODE", brokerCode);
            i.putExtra("USERNAME", userName);
            i.putExtra("PACKAGE_ID", Integer.toString(Integer.parseInt(packageId)));
            startActivity(i);
        }
    };

    /**
     * Trades loaded so far for time and sales. TabContentLoader reads index 0 as the newest id and
     * the last index as the oldest when it asks for the next page.
     */
    private ArrayList<TimeSale> quoteItems = new ArrayList<TimeSale>();
    /**
     * True only when setupScreen finds trading available for this stock's exchange. It matches the
     * trade button's visibility, and depth price taps open the order screen only while it is set.
     */
    private boolean isResearchLoaded = false;
    private boolean brokersheetLoaded = false;
    /**
     * True while the device stays turned after the chart was opened, so one turn opens
     * ChartActivity once; a reading back outside the range sets it to false again.
     */
    private boolean isChartReady = false;

	/**
	 * Created with the activity, so quotes posted by onQuotesReceived are applied by updateQuote
	 * on the main thread that owns the header views.
	 */
	final Handler dataHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			List<StockQuote2> quoteData = (List<StockQuote2>) msg.obj;
			updateQuote(quoteData);
		}
	};

    // Element 2 is the session status ("0" = valid), element 1 the message to show.
    final Handler sessionExpiredHandler =  new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // A list with fewer than three elements is ignored. Any status other than "0" closes
            // the open menu, stops both quote sources and the login polling thread, and shows the
            // message unless the activity is finishing.
            List<String> vals=(List<String>)msg.obj;
            if ((vals!=null) && (vals.size()>2)) {
                if (!vals.get(2).equals("0")) {
                    if (menuController.isShowing())
                        menuController.dismiss();
                    if (quoteFeed!=null)
                        quoteFeed.stop();

                    if (quoteStreamer!=null)
                        quoteStreamer.stop();

                    if (LoginActivity.pollingThread != null) {
                        LoginActivity.pollingThread.stop();
                    }
                    if (!StockActivity.this.isFinishing()) {
                        showSessionExpired(vals.get(1));
                    }
                }
            }
        }
    };

    /**
     * News source for StockDataLoadTask: "TRKD" for the news tab, or the configured research
     * source for the research tab. setupNewsTabs switches it.
     */
    private String exchangeCode = "TRKD";

    /**
     * Fetches the stock codes in one watchlist for AddStockTask's limit and duplicate checks. The
     * user parameter is sent as bytes or as a string, by setting. A failed authentication sets
     * authFailed, stops both quote sources and login polling, and rethrows; every error, including
     * the ERROR_1021 one after exhausted retries, leaves through sneakyThrow unchanged.
     */
    private String[] retrieveWatchlistDetails(String favoriteId) {
        try {
            String userParam = prefs.getString("ATP_USER_PARAM", null);
            String senderCode = prefs.getString("SENDER_CODE", null);
            Map<String, Object> params = new HashMap<String, Object>();
            if (AppConfig.settings.isUserParamInBytes()) {
                params.put("USERPARAMINBYTE", AppConfig.userParamBytes);
            } else {
                params.put("USERPARAM", userParam);
            }
            params.put("SENDER_CODE", senderCode);
            params.put("FAVORATE_ID", favoriteId);
            String response;
            try {
                // Retry until a response arrives or the retry limit is reached.
                response = ApiClient.getWatchlistDetails(params);
                // The first call is not counted, so up to 1 + AppConfig.maxRetries calls are made;
                // with maxRetries 3 that is at most four requests. The loop ends early as soon as a
                // non-null response arrives.
                while (retryCount < AppConfig.maxRetries && response == null) {
                    retryCount++;
                    response = ApiClient.getWatchlistDetails(params);
                }
                retryCount = 0;
                if (response == null) {
                    throw new Exception("ERROR_1021-Fail To Retrieve Watchlist Details.\nPlease try again later.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
                }
            } catch (FailedAuthenicationException e) {
                authFailed = true;
                if (quoteFeed != null) {
                    quoteFeed.stop();
                }
                if (quoteStreamer != null) {
                    quoteStreamer.stop();
                }
                if (LoginActivity.pollingThread != null) {
                    LoginActivity.pollingThread.stop();
                }
                throw e;
            }
            return ResponseParser.parseWatchlistDetails(response);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Hides the top right blank area and shows the partner badge in its place, unless charts are
     * disabled in settings.
     */
    private void hideErrorPanel() {
        errorLayout.setVisibility(View.GONE);
        if (!AppConfig.settings.isChartDisabled()) {
            iBillionaireLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when the named entry exists and DeviceUtil.isEnabledAt reports any of positions
     * 0 to 5 enabled. A missing entry, or an exception from the check, gives false.
     */
    private boolean hasPermission(Map<String, String> props, String propName) {
        try {
            String propValue = props.get(propName);
            if (propValue!=null) {
                for (int i = 0; i < 6;i++)
                    if (DeviceUtil.isEnabledAt(propValue, i)) return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Rebuilds the business done table from scratch with one row per deal. Prices are coloured
     * against the reference price: red below, green above, a fixed colour when equal. Volumes use
     * the configured quantity unit and the lot size, and each side's share of the row's total
     * volume is shown as a percentage. The seven label lists are recreated on every call and
     * filled only here.
     */
    private void populateBusinessDone(View view, List<BusinessDeal> deals) {
        if (view == null) {
            return;
        }
        TableLayout doneTable = null;
        try {
            LinearLayout noRecordsLayout = (LinearLayout)view.findViewById(R.id.noRecords);
            doneTable = (TableLayout)view.findViewById(R.id.doneTable);
            doneTable.removeAllViews();
            priceLabels = new ArrayList<TextView>();
            buyVolumeLabels = new ArrayList<TextView>();
            buyVolumePercentLabels = new ArrayList<TextView>();
            sellVolumeLabels = new ArrayList<TextView>();
            sellVolumePercentLabels = new ArrayList<TextView>();
            totalVolumeLabels = new ArrayList<TextView>();
            totalValueLabels = new ArrayList<TextView>();
            int rowId = 0;
            for (BusinessDeal deal : deals) {
                TableRow row = new TableRow(this);
                row.setId(rowId);
                row.setLayoutParams(new TableLayout.LayoutParams(-1, -2));
                row.setWeightSum(1.0f);
                View rowView = getLayoutInflater().inflate(R.layout.businessdone_row, null);

                TextView priceLabel = (TextView)rowView.findViewById(R.id.priceLabel);
                priceLabel.setText(NumberFormatter.formatPrice(deal.getPrice()));
                if (deal.getPrice() < stock.getReferencePrice()) {
                    priceLabel.setTextColor(getResources().getColor(R.color.timeSales_Red));
                } else if (deal.getPrice() > stock.getReferencePrice()) {
                    priceLabel.setTextColor(getResources().getColor(R.color.timeSales_Green));
                } else {
                    priceLabel.setTextColor(-16777216);
                }
                priceLabels.add(priceLabel);

                TextView buyVolumeLabel = (TextView)rowView.findViewById(R.id.bVolLabel);
                long buyVolume = deal.getBuyVolume(AppConfig.settings.getViewQuantityMeasurement(), stock.getLotSize());
                buyVolumeLabel.setText(NumberFormatter.formatVolume(buyVolume));
                buyVolumeLabels.add(buyVolumeLabel);

                TextView buyPercentLabel = (TextView)rowView.findViewById(R.id.bVolPercentLabel);
                long totalVolume = deal.getTotalVolume(AppConfig.settings.getViewQuantityMeasurement(), stock.getLotSize());
                // Worked example: a buy volume of 300 out of a total of 1000 gives 30.0. The sell
                // share below is taken over the same total.
                buyPercentLabel.setText(NumberFormatter.formatPercent((double) buyVolume / (double) totalVolume * 100.0));
                buyVolumePercentLabels.add(buyPercentLabel);

                TextView sellVolumeLabel = (TextView)rowView.findViewById(R.id.sVolLabel);
                long sellVolume = deal.getSellVolume(AppConfig.settings.getViewQuantityMeasurement(), stock.getLotSize());
                sellVolumeLabel.setText(NumberFormatter.formatVolume(sellVolume));
                sellVolumeLabels.add(sellVolumeLabel);

                TextView sellPercentLabel = (TextView)rowView.findViewById(R.id.sVolPercentLabel);
                sellPercentLabel.setText(NumberFormatter.formatPercent((double) sellVolume / (double) totalVolume * 100.0));
                sellVolumePercentLabels.add(sellPercentLabel);

                TextView totalVolumeLabel = (TextView)rowView.findViewById(R.id.totalVolumeLabel);
                totalVolumeLabel.setText(NumberFormatter.formatVolume(totalVolume));
                totalVolumeLabels.add(totalVolumeLabel);

                TextView totalValueLabel = (TextView)rowView.findViewById(R.id.totalValueLabel);
                totalValueLabel.setText(NumberFormatter.formatVolume(deal.getTotalValue()));
                totalValueLabels.add(totalValueLabel);

                row.addView(rowView);
                doneTable.addView(row, new TableLayout.LayoutParams(-1, -2));
                rowId++;
            }
            // The no-records panel is only made visible here; a call that has deals leaves its
            // visibility as it was.
            if (deals.isEmpty()) {
                noRecordsLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when building a row throws, after the rows already added.
            if (doneTable != null) {
                doneTable.destroyDrawingCache();
            }
        }
    }

    /**
     * Lists the trades, newest first, as rows of time, price and volume. The price is coloured
     * against the reference price as in business done, and the volume is in lots when the volume
     * unit is 1. Pulling the list down at the top loads newer trades, pulling it up at the end
     * loads older ones.
     */
    private void showTimeSales(final View view, List<TimeSale> timeSales) {
        if (view == null) {
            return;
        }
        TableLayout timeSalesTable = (TableLayout)view.findViewById(R.id.timeSalesTable);
        timeSalesTable.removeAllViews();
        // Volumes are divided by the lot size only when the quantity unit setting is 1. For
        // example, 5000 shares with a lot of 100 show as 50, and a zero lot size shows 0 instead
        // of dividing.
        int lotSize = 1;
        if (AppConfig.settings.getViewQuantityMeasurement() == 1) {
            lotSize = stock.getLotSize();
        }
        // 4 dp converted to pixels, for example 8 px at density 2.0.
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        for (TimeSale sale : timeSales) {
            String[] texts = { sale.getTime(), NumberFormatter.formatPrice(sale.getPrice(), "-", currencyCode),
                    NumberFormatter.formatVolume(lotSize == 0 ? 0L : (sale.getVolume() / lotSize)) };
            TableRow row = new TableRow(this);
            for (int i = 0; i < texts.length; i++) {
                TextView cell = new TextView(this);
                cell.setText(texts[i]);
                cell.setPadding(padding, padding, padding, padding);
                // The time column is left aligned, price and volume are right aligned, and all
                // three columns get equal weight.
                cell.setGravity(i == 0 ? Gravity.LEFT : Gravity.RIGHT);
                row.addView(cell, new TableRow.LayoutParams(0, -2, 1.0f));
            }
            TextView priceLabel = (TextView)row.getChildAt(1);
            if (sale.getPrice() < stock.getReferencePrice()) {
                priceLabel.setTextColor(getResources().getColor(R.color.timeSales_Red));
            } else if (sale.getPrice() > stock.getReferencePrice()) {
                priceLabel.setTextColor(getResources().getColor(R.color.timeSales_Green));
            } else {
                priceLabel.setTextColor(-16777216);
            }
            timeSalesTable.addView(row, new TableLayout.LayoutParams(-1, -2));
        }

        // The listener is set again on every rebuild, and it reads refreshLayout's top state when
        // the pull is released.
        refreshLayout = (TimeSalesPullToRefresh)view.findViewById(R.id.timeSalesRefresh);
        refreshLayout.setRefreshListener(new TimeSalesPullToRefresh.RefreshListener() {
            @Override
            public void onRefresh() {
                if (sessionTimer != null && !sessionIdle) {
                    sessionTimer.reset();
                }
                // A pull released at the top end asks for newer trades, at the bottom end for
                // older ones.
                DataFreshness direction = (refreshLayout.topState == TimeSalesPullToRefresh.RELEASE_TO_REFRESH) ? DataFreshness.NEW : DataFreshness.OLD;
                loadingLayout = (LinearLayout)view.findViewById(R.id.linearProgressBar);
                loadingLayout.setVisibility(View.VISIBLE);
                new TabContentLoader(direction).execute(view);
                // resetState runs right after the load starts, not when it finishes; loadingLayout
                // shows the progress until TabContentLoader hides it.
                refreshLayout.resetState();
            }
        });
    }

    /**
     * Shows the elastic news list for the news or research tab and wires the two tab labels.
     * Tapping a tab moves the highlight, sets exchangeCode to that source and starts
     * StockDataLoadTask on the same view; its result comes back to this method, and the list stays
     * hidden until then. Tapping an item opens ElasticNewsDetailsActivity with the item's source
     * and id.
     */
    private void setupNewsTabs(View view, final ArrayList<NewsItem> newsList) {

            bidLabel = (TextView)view.findViewById(R.id.tv_news_tab);
            askLabel = (TextView)view.findViewById(R.id.tv_research_reports_tab);

            newsListView = (ListView)view.findViewById(R.id.lv_elastic_news);

            newsScrollView = (ScrollView)view.findViewById(R.id.newsScrollView);

            bidAskContainer = (LinearLayout)view.findViewById(R.id.ll_news_title);
            contentLayout = (LinearLayout)view.findViewById(R.id.ll_elastic_news_title);
            elasticLayout = (LinearLayout)view.findViewById(R.id.ll_elastic);

            bidAskContainer.setVisibility(View.GONE);

            contentLayout.setVisibility(View.VISIBLE);
            newsScrollView.setVisibility(View.GONE);
            elasticLayout.setVisibility(View.VISIBLE);

            // An empty result shows the no-news or the no-research text, depending on which source
            // exchangeCode holds.
            if (newsList.size() > 0) {
                noNewsLabel.setVisibility(View.GONE);

                NewsAdapter newsAdapter = new NewsAdapter(this, newsList);

                newsListView.setAdapter(newsAdapter);
                newsListView.setVisibility(View.VISIBLE);
            } else {
                newsListView.setVisibility(View.GONE);
                noNewsLabel.setVisibility(View.VISIBLE);
                if(exchangeCode.equalsIgnoreCase("TRKD"))
                    noNewsLabel.setText(getResources().getString(R.string.stock_no_news));
                else
                    noNewsLabel.setText(getResources().getString(R.string.stock_no_research));
            }

            // The listener reads the newsList passed to this call, so positions match the adapter
            // set just above.
            newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    NewsItem item = newsList.get(position);

                    Intent intent = new Intent();
                    intent.setClass(StockActivity.this, ElasticNewsDetailsActivity.class);
                    intent.putExtra("NEWS_SOURCE", item.getNewsSource());
                    intent.putExtra("NEWS_ID", item.getNewsId());
                    startActivity(intent);
                }
            });

            bidLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bidLabel.setBackgroundResource(R.drawable.rounded_edge);
                    askLabel.setBackgroundResource(0);

                    exchangeCode = "TRKD";
                    newsListView.setVisibility(View.GONE);
                    new StockDataLoadTask().execute(new View[]{view});
                }
            });

            askLabel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    bidLabel.setBackgroundResource(0);
                    askLabel.setBackgroundResource(R.drawable.rounded_edge);

                    exchangeCode = AppConfig.settings.getResearchSource();
                    newsListView.setVisibility(View.GONE);
                    new StockDataLoadTask().execute(new View[]{view});
                }
            });
        }

    /**
     * Binds the six fundamentals buttons to their labels by position and enables each from the
     * stock's permission string: position i of the string governs the i-th button in the order
     * listed. A disabled button and its label are dimmed to alpha 80 of 255 and get no listener;
     * an enabled button opens the fundamentals screen through onTabClickListener.
     */
    private void setupFundamentalMenu(View view) {
        List<ImageButton> mainbtnlist = new ArrayList<ImageButton>();
        List<TextView> txtviewlist = new ArrayList<TextView>();
        if (view==null) {
            mainbtnlist.clear();
            txtviewlist.clear();
            return;
        }

        try {
            ImageButton mainbtn = (ImageButton)view.findViewById(R.id.btnSynopsis);
            mainbtnlist.add(mainbtn);

            mainbtn = (ImageButton)view.findViewById(R.id.btnCompanyInfo);
            mainbtnlist.add(mainbtn);

            mainbtn = (ImageButton)view.findViewById(R.id.btnAnnouncement);
            mainbtnlist.add(mainbtn);

            mainbtn = (ImageButton)view.findViewById(R.id.btnKeyPerson);
            mainbtnlist.add(mainbtn);

            mainbtn = (ImageButton)view.findViewById(R.id.btnShareholdingSummary);
            mainbtnlist.add(mainbtn);

            mainbtn = (ImageButton)view.findViewById(R.id.btnFinancialReport);
            mainbtnlist.add(mainbtn);

            TextView txtview = (TextView)view.findViewById(R.id.tvSynopsis);
            txtviewlist.add(txtview);

            txtview = (TextView)view.findViewById(R.id.tvCompInfo);
            txtviewlist.add(txtview);

            txtview = (TextView)view.findViewById(R.id.tvAnnouncement);
            txtviewlist.add(txtview);

            txtview = (TextView)view.findViewById(R.id.tvKeyPerson);
            txtviewlist.add(txtview);

            txtview = (TextView)view.findViewById(R.id.tvShareHolding);
            txtviewlist.add(txtview);

            txtview = (TextView)view.findViewById(R.id.tvFinancialReport);
            txtviewlist.add(txtview);

            String permission = "";
            permission = AppConfig.stockPermissionMap.get(currentSymbol);

            for (int i = 0; i < mainbtnlist.size(); i++) {
                mainbtn=mainbtnlist.get(i);
                txtview=txtviewlist.get(i);
                if (!DeviceUtil.isEnabledAt(permission, i)) {
                    mainbtn.setEnabled(false);
                    ((ImageButton)mainbtn).getBackground().setAlpha(80);

                    txtview.setTextColor(txtview.getTextColors().withAlpha(80));

                } else {
                    mainbtn.setOnClickListener(onTabClickListener);
                }
            }

            // This label is looked up in the activity's content view, not in the page view passed
            // in.
            askText = (TextView)findViewById(R.id.txtFundamentalNewsLabel);
            askText.setText(AppConfig.settings.getFundamentalNewsLabel());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mainbtnlist.clear();
            txtviewlist.clear();
        }
    }

    /**
     * Wires all six buttons to fundamentalMenuListener with no permission check. When the news
     * source setting is "TRKD" it hides the second menu row and tl2, and it sets the research
     * label.
     */
    private void setupFundamentalCapitalIqMenu(View view) {
        List<ImageButton> mainbtnlist = new ArrayList<ImageButton>();
        mainbtnlist.add((ImageButton)view.findViewById(R.id.btnSynopsis));
        mainbtnlist.add((ImageButton)view.findViewById(R.id.btnCompanyInfo));
        mainbtnlist.add((ImageButton)view.findViewById(R.id.btnAnnouncement));
        mainbtnlist.add((ImageButton)view.findViewById(R.id.btnKeyPerson));
        mainbtnlist.add((ImageButton)view.findViewById(R.id.btnShareholdingSummary));
        mainbtnlist.add((ImageButton)view.findViewById(R.id.btnFinancialReport));

        for (int i=0; i < mainbtnlist.size(); i++) {
            ((ImageButton)mainbtnlist.get(i)).setOnClickListener(fundamentalMenuListener);
        }

        if (AppConfig.settings.getNewsSource().equals("TRKD")) {
            LinearLayout tl2 = (LinearLayout)view.findViewById(R.id.tlFundamentalCapitalIQMenuRow2);
            tl2.setVisibility(View.GONE);
            tl2 = (LinearLayout)view.findViewById(R.id.tl2);
            tl2.setVisibility(View.GONE);
        }

        askText = (TextView)view.findViewById(R.id.txtFundamentalNewsLabel);
        askText.setText(AppConfig.settings.getResearchLabel());
    }


    /**
     * Renders market depth from two snapshots: bidAskList holds the previous levels and
     * bidAskList2 the new ones. An empty previous snapshot builds the depth rows, the summary row
     * and the totals row; otherwise the existing cells are updated in place and flashed for 1.5
     * seconds in change colours. The summary row shows total size and size-weighted average price
     * per side. Tapping a non-zero price opens TradeActivity with that price and the size summed
     * up to it.
     */
    private void updateBidAskTable(View parentView, List<DepthLevel> bidAskList, List<DepthLevel> bidAskList2)
    {
        if (parentView == null) return;

        TableLayout bidAskTable = null ;
        TableLayout bidAskSummaryTable= null;

        try
        {
            // Part of the stock code after the last '.'
            String symbolCode = stock.getSymbolCode().substring(stock.getSymbolCode().lastIndexOf(".") + 1, stock.getSymbolCode().length());
            // An empty previous snapshot marks a first build. Only then is the summary table looked
            // up and the label lists recreated. Later calls depend on the lists kept from that build.
            // The depth table is looked up on every call, as rows past the old depth are added to it.
            bidAskTable = (TableLayout) parentView.findViewById(R.id.bidAskTable);
            if (bidAskList.size() == 0)
            {
                bidAskSummaryTable = (TableLayout) parentView.findViewById(R.id.bidAskSummaryTable);

                bidAskTable.removeAllViews();

                bidSizeLabels  =  new ArrayList<TextView>();
                bidPriceLabels = new ArrayList<TextView>();
                askPriceLabels = new ArrayList<TextView>();
                askSizeLabels  = new ArrayList<TextView>();
                countLabels = new ArrayList<TextView>();
            }

            int LOT_SIZE=1; // Need to assign default lotsize into 1
            // Sizes are shown in lots only when the quantity unit setting is 1. For example, a bid
            // size of 5000 with a lot of 100 shows 50, and a zero lot size shows 0.
            if (AppConfig.settings.getViewQuantityMeasurement() == 1)
            {
                LOT_SIZE = stock.getLotSize();
            }

            long summaryBidVol = 0;
            long summaryAskVol = 0;

            double summary2BidVal = 0.0d;
            double summary2AskVal = 0.0d;

            int index= 0;
            // index walks the new levels. A level that has a counterpart at the same index in the
            // previous snapshot reuses that row's cells, and a level past the old depth gets a new
            // row appended. Only a first build clears the table.
            for (DepthLevel newDepth: bidAskList2)
            {
                DepthLevel oldDepth = null;
                if (bidAskList.size() > index)
                {
                    oldDepth = bidAskList.get(index);
                }

                TableRow bidAskLayoutRow = null;
                View bidAskLayout = null;
                if (oldDepth == null){
                    bidAskLayoutRow = new TableRow(this);
                    bidAskLayoutRow.setId(index);
                    bidAskLayoutRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
                            TableLayout.LayoutParams.WRAP_CONTENT));
                    bidAskLayoutRow.setWeightSum(1f);
                    bidAskLayout = getLayoutInflater().inflate(R.layout.bid_ask_row, null);

                }

                TextView countText = null;

                if (oldDepth != null)
                    countText =  countLabels.get(index);
                else
                    countText = (TextView) bidAskLayout.findViewById(R.id.countLabel);

                // Row numbers are shown starting from 1.
                countText.setText(String.valueOf(index+1));

                if (oldDepth == null)
                    countLabels.add(countText);
                //Bid Size
                TextView bidSizeLabel = null;

                if (oldDepth != null)
                    bidSizeLabel =  bidSizeLabels.get(index);
                else
                    bidSizeLabel = (TextView) bidAskLayout.findViewById(R.id.bidSizeLabel);

                bidSizeLabel.setText(NumberFormatter.formatVolume(LOT_SIZE == 0 ? 0 : (newDepth.getBidSize() / LOT_SIZE)));

                if (oldDepth != null)
                {
                    // The flash colours come from the old and new sizes at this level, and the
                    // delayed runnable restores the neutral colours after 1500 ms.
                    bidSizeLabel.setBackgroundColor(AppConfig.getSizeChangeBgColor(this, oldDepth.getBidSize(), newDepth.getBidSize()));
                    bidSizeLabel.setTextColor(AppConfig.getSizeChangeFgColor(this, oldDepth.getBidSize(), newDepth.getBidSize()));

                    final TextView finalBidSizeLabel = bidSizeLabel;
                    finalBidSizeLabel.postDelayed(new Runnable() {
                        public void run() {
                            finalBidSizeLabel.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
                            finalBidSizeLabel.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
                        }
                    },1500);

                }
                else
                    bidSizeLabels.add(bidSizeLabel);


                //Bid Price
                final TextView bidPriceLabel;

                if (oldDepth != null)
                    bidPriceLabel =  bidPriceLabels.get(index);
                else
                    bidPriceLabel = (TextView) bidAskLayout.findViewById(R.id.bidPriceLabel);

                bidPriceLabel.setText(NumberFormatter.formatPrice(newDepth.getBidPrice(), null, symbolCode));
                if (oldDepth != null){
                    // Price cells flash the change colours, then settle on the colour of the new
                    // price compared with the reference price.
                    bidPriceLabel.setBackgroundColor(AppConfig.getPriceChangeBgColor(this, oldDepth.getBidPrice(), newDepth.getBidPrice()));
                    bidPriceLabel.setTextColor(AppConfig.getPriceChangeFgColor(this, oldDepth.getBidPrice(), newDepth.getBidPrice(),bidPriceLabel.getCurrentTextColor()));

                    bidPriceLabel.postDelayed(new Runnable() {
                        public void run() {
                            try
                            {
                                bidPriceLabel.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
                                bidPriceLabel.setTextColor(AppConfig.getPriceColor(StockActivity.this, newDepth.getBidPrice(), stock.getReferencePrice()));

                            }
                            catch(Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    },1500);
                }
                else
                {
                    bidPriceLabel.setTextColor(AppConfig.getPriceColor(StockActivity.this, newDepth.getBidPrice(), stock.getReferencePrice()));
                }

                // A new listener is set on every refresh. It reads the cell's text at tap time and
                // the bidAskList2 of this call.
                bidPriceLabel.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View view)
                    {
                        if (MainActivity.sessionTimer != null && !MainActivity.sessionIdle)
                            MainActivity.sessionTimer.reset();

                        if (!AppConfig.tradeBlocked)
                        {
                            if(AppConfig.settings.isTradingEnabled())
                            {
                                List<StockInfo> quoteList = new ArrayList<StockInfo>();
                                quoteList.add(stock);

                                String bidPrice = bidPriceLabel.getText().toString().trim();

                                // Zero or placeholder prices, and stocks without trading
                                // (isResearchLoaded false), open nothing. BID_ASK_QTY comes from
                                // sumVolume on the bid side, so tapping the second bid sums the
                                // first two bid sizes.
                                if (bidPrice.equals("0.000") || bidPrice.equals("0") || bidPrice.equals("-") || !isResearchLoaded) {return;}
                                    Intent intent = new Intent();
                                    intent.putExtra("BID_ASK_PRICE", bidPrice);
                                    intent.putExtra("BID_ASK_QTY", sumVolume(bidAskList2, bidPrice, 0));

                                    intent.putExtra("SYMBOL_CODE", stockCode);
                                    intent.putExtra("LOT_SIZE", Integer.toString(stock.getLotSize()));
                                    intent.putExtra("INSTRUMENT", stock.getInstrument());
                                    intent.putExtra("IS_PAYABLE_WITH_CPF", stock.isPayableWithCpf());
                                    intent.putExtra("ORDER_PAD_TYPE", 0);
                                    intent.putExtra("ORDER_DETAIL_TYPE", 1);
                                    intent.setClass(StockActivity.this, TradeActivity.class);
                                    startActivity(intent);
                            }
                        }
                    }});

                if (oldDepth == null)
                    bidPriceLabels.add(bidPriceLabel);

                //Ask Size
                TextView askSizeLabel = null;
                if (oldDepth != null)
                    askSizeLabel = askSizeLabels.get(index);
                else
                    askSizeLabel = (TextView) bidAskLayout.findViewById(R.id.askSizeLabel);

                askSizeLabel.setText(NumberFormatter.formatVolume(LOT_SIZE == 0 ? 0 : (newDepth.getAskSize() / LOT_SIZE)));
                if (oldDepth != null)
                {
                    askSizeLabel.setBackgroundColor(AppConfig.getSizeChangeBgColor(this, oldDepth.getAskSize(), newDepth.getAskSize()));
                    askSizeLabel.setTextColor(AppConfig.getSizeChangeFgColor(this, oldDepth.getAskSize(), newDepth.getAskSize()));

                    final TextView finalAskSizeLabel = askSizeLabel;
                    finalAskSizeLabel.postDelayed(new Runnable() {
                        public void run() {
                            finalAskSizeLabel.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
                            finalAskSizeLabel.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
                        }
                    },1500);

                }
                else
                    askSizeLabels.add(askSizeLabel);

                //Ask Price
                final TextView askPriceLabel;

                if (oldDepth != null)
                    askPriceLabel = askPriceLabels.get(index);
                else
                    askPriceLabel = (TextView) bidAskLayout.findViewById(R.id.askPriceLabel);

                askPriceLabel.setText(NumberFormatter.formatPrice(newDepth.getAskPrice(), null, symbolCode));
                if (oldDepth != null)
                {
                    askPriceLabel.setBackgroundColor(AppConfig.getPriceChangeBgColor(this, oldDepth.getAskPrice(), newDepth.getAskPrice()));
                    askPriceLabel.setTextColor(AppConfig.getPriceChangeFgColor(this, oldDepth.getAskPrice(), newDepth.getAskPrice(),askPriceLabel.getCurrentTextColor()));

                    askPriceLabel.postDelayed(new Runnable() {
                        public void run() {
                            try
                            {
                                askPriceLabel.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
                                askPriceLabel.setTextColor(AppConfig.getPriceColor(StockActivity.this, newDepth.getAskPrice(), stock.getReferencePrice()));
                            }
                            catch(Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    },1500);
                }
                else
                {
                    askPriceLabel.setTextColor(AppConfig.getPriceColor(StockActivity.this, newDepth.getAskPrice(), stock.getReferencePrice()));
                }

                askPriceLabel.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View view)
                    {
                        if (MainActivity.sessionTimer != null && !MainActivity.sessionIdle)
                            MainActivity.sessionTimer.reset();

                        if (!AppConfig.tradeBlocked)
                        {
                            List<StockInfo> quoteList = new ArrayList<StockInfo>();
                            quoteList.add(stock);

                            String askPrice = askPriceLabel.getText().toString().trim();

                            if (askPrice.equals("0.000") || askPrice.equals("0") || askPrice.equals("-") || !isResearchLoaded) return;
                            Intent intent = new Intent();
                            intent.putExtra("BID_ASK_PRICE", askPrice);
                            intent.putExtra("BID_ASK_QTY", sumVolume(bidAskList2, askPrice, 1));

                            intent.putExtra("SYMBOL_CODE", stockCode);

                            intent.putExtra("INSTRUMENT", stock.getInstrument());
                            intent.putExtra("LOT_SIZE", Integer.toString(stock.getLotSize()));
                            intent.putExtra("IS_PAYABLE_WITH_CPF", stock.isPayableWithCpf());
                            intent.putExtra("ORDER_PAD_TYPE", 0);
                            intent.putExtra("ORDER_DETAIL_TYPE", 1);

                            intent.setClass(StockActivity.this, TradeActivity.class);

                            startActivity(intent);

                        }
                    }});

                if (oldDepth == null)
                    askPriceLabels.add(askPriceLabel);

                if (oldDepth == null)
                {
                    bidAskLayoutRow.addView(bidAskLayout);
                    bidAskTable.addView(bidAskLayoutRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                }

                // Levels with an invalid or empty price are left out of both totals. Worked
                // example: bids of 1.00 x 1000 and 0.99 x 2000 give a size of 3000 and a value of
                // 2980, so the average shown is about 0.9933.
                if (!AppConfig.isInvalidPrice(newDepth.getBidPrice())&& !AppConfig.isEmptyPrice(newDepth.getBidPrice())){
                    summaryBidVol = summaryBidVol + newDepth.getBidSize();
                    summary2BidVal = summary2BidVal + ((newDepth.getBidSize() * newDepth.getBidPrice()));
                }
                if (!AppConfig.isInvalidPrice(newDepth.getAskPrice()) && !AppConfig.isEmptyPrice(newDepth.getAskPrice())){
                    summaryAskVol = summaryAskVol + newDepth.getAskSize();
                    summary2AskVal = summary2AskVal + ((newDepth.getAskSize() * newDepth.getAskPrice()));
                }
                index++;
            }

            TableRow bidAskSummaryRow = null;
            View bidAskSummaryLayout = null;

            if(bidAskList.size() == 0)
            {
                bidAskSummaryRow = new TableRow(this);
                bidAskSummaryRow.setId(index);
                bidAskSummaryRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT));
                bidAskSummaryRow.setWeightSum(1f);

                bidAskSummaryLayout= getLayoutInflater().inflate(R.layout.bid_ask_row, null);
                ((TextView) bidAskSummaryLayout.findViewById(R.id.countLabel)).setText("");
            }

            // The summary cells are kept in fields from the first build, so later calls only
            // rewrite their text.
            if (bidAskList.size() == 0)
                bidSizeSummary = (TextView) bidAskSummaryLayout.findViewById(R.id.bidSizeLabel);

            bidSizeSummary.setText(NumberFormatter.formatVolume(LOT_SIZE == 0 ? 0 : (summaryBidVol / LOT_SIZE)));
            if (bidAskList.size() == 0)
            {
                bidPriceSummary = (TextView) bidAskSummaryLayout.findViewById(R.id.bidPriceLabel);
                bidPriceSummary.setTextColor(Color.BLACK);
            }

            float bidAvePrice = 0.0f;
            // The average stays 0.0 when either sum is zero, which avoids dividing by a zero size.
            if (summary2BidVal != 0 && summaryBidVol != 0){
                bidAvePrice = (float) summary2BidVal / summaryBidVol;
            }

            bidPriceSummary.setText(NumberFormatter.formatPrice(bidAvePrice, "-", symbolCode));
            if (bidAskList.size() == 0)
                askSizeSummary = (TextView) bidAskSummaryLayout.findViewById(R.id.askSizeLabel);

            askSizeSummary.setText(NumberFormatter.formatVolume(LOT_SIZE == 0 ? 0 : (summaryAskVol / LOT_SIZE)));
            if (bidAskList.size() == 0)
            {
                askPriceLabel = (TextView) bidAskSummaryLayout.findViewById(R.id.askPriceLabel);
                askPriceLabel.setTextColor(Color.BLACK);
            }

            float askAvePrice = 0.0f;
            if (summary2AskVal != 0 && summaryAskVol != 0)
                askAvePrice = (float) summary2AskVal / summaryAskVol;

            // The ask average goes into the askPriceLabel field, which from the first build on
            // holds the summary row's ask price cell.
            askPriceLabel.setText(NumberFormatter.formatPrice(askAvePrice, "-", symbolCode));
            if (bidAskList.size() == 0)
            {
                LinearLayout bidAskSummaryLayoutTable = (LinearLayout) bidAskSummaryLayout.findViewById(R.id.bidAskLayout);
                bidAskSummaryLayoutTable.setBackgroundResource(R.drawable.selector_table_row);
                bidAskSummaryRow.addView(bidAskSummaryLayout);
                bidAskSummaryTable.addView(bidAskSummaryRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));

                TableRow sumDepthTableRow = new TableRow(this);
                sumDepthTableRow.setId(index++);
                sumDepthTableRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
                        TableLayout.LayoutParams.FILL_PARENT));
                sumDepthTableRow.setWeightSum(1f);

                View sumDepthLayout = getLayoutInflater().inflate(R.layout.sum_depth_row, null);
                bidVolumeLabel = (TextView) sumDepthLayout.findViewById(R.id.totalBidLabel);
                askVolumeLabel = (TextView) sumDepthLayout.findViewById(R.id.totalAskLabel);
                TextView totalBidValueLabel = (TextView) sumDepthLayout.findViewById(R.id.totalBid);
                TextView totalAskValLabel = (TextView) sumDepthLayout.findViewById(R.id.totalAsk);
                // Markets in the configured market filter hide both value totals and their
                // captions.
                if (AppConfig.getMarketFilter().contains(AppConfig.currentMarket))
                {
                    bidVolumeLabel.setVisibility(View.GONE);
                    askVolumeLabel.setVisibility(View.GONE);
                    totalBidValueLabel.setVisibility(View.GONE);
                    totalAskValLabel.setVisibility(View.GONE);
                }
                else
                {
                    bidVolumeLabel.setVisibility(View.VISIBLE);
                    askVolumeLabel.setVisibility(View.VISIBLE);
                    totalBidValueLabel.setVisibility(View.VISIBLE);
                    totalAskValLabel.setVisibility(View.VISIBLE);
                }
                LinearLayout sumDepthLayoutTable = (LinearLayout) sumDepthLayout.findViewById(R.id.sumDepthLayout);
                sumDepthLayoutTable.setBackgroundResource(R.drawable.selector_table_row);

                sumDepthTableRow.addView(sumDepthLayout);
                bidAskSummaryTable.addView(sumDepthTableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT));

                // Blank row to fill the bottom of a short table on large screens
                if (screenWidth > 400 && screenHeight > 800 && bidAskList2.size() < 6 )
                {
                    TableRow lastPaddingRow = new TableRow(this);
                    lastPaddingRow.setId(index++);
                    lastPaddingRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
                            TableLayout.LayoutParams.WRAP_CONTENT));
                    lastPaddingRow.setWeightSum(1f);

                    View lastPadding = getLayoutInflater().inflate(R.layout.bid_ask_row2, null);
                    lastPadding.setBackgroundColor(Color.WHITE);

                    TextView countLabel = (TextView) lastPadding.findViewById(R.id.countLabel);
                    countLabel.setText("");

                    TextView bidSizeLabel = (TextView) lastPadding.findViewById(R.id.bidSizeLabel);
                    bidSizeLabel.setText("");

                    TextView bidPriceLabel = (TextView) lastPadding.findViewById(R.id.bidPriceLabel);
                    bidPriceLabel.setText("");

                    TextView askSizeLabel = (TextView) lastPadding.findViewById(R.id.askSizeLabel);
                    askSizeLabel.setText("");

                    TextView askPriceLabel = (TextView) lastPadding.findViewById(R.id.askPriceLabel);
                    askPriceLabel.setText("");

                    lastPaddingRow.addView(lastPadding);

                    bidAskSummaryTable.addView(lastPaddingRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
                            TableLayout.LayoutParams.WRAP_CONTENT));

                }
            }


//	       	==================== SUMMARY DETAILS ==========================

            bidVolumeLabel.setText(NumberFormatter.formatVolume(Double.valueOf(summary2BidVal).longValue()));
            // Like the bid total on the line above, the ask total is the summed price times size,
            // cut to a whole number; for example 2980.5 shows as 2980.
            askVolumeLabel.setText(NumberFormatter.formatVolume(Double.valueOf(summary2AskVal).longValue()));

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // The drawing caches are dropped even when an update throws part way through.
            if (bidAskTable != null) bidAskTable.destroyDrawingCache();
            if (bidAskSummaryTable != null) bidAskSummaryTable.destroyDrawingCache();
        }
    }

	/**
	 * Rebuilds the news table from newsItems, which ChartLoadTask2 sets; null or an empty list
	 * shows the no-news label. Headlines that contain an origin closing tag have every tag
	 * stripped. Each row clears AppPreferences.resumeFlag and opens NewsActivity with its news id.
	 * The two branches differ only in that the non-plain one lets titles wrap and end with an
	 * ellipsis.
	 */
	private void populateNews(View rootView) {

		if (rootView == null) {
			return;
		}
		if (newsItems != null && newsItems.size() > 0) {
			this.noNewsLabel.setVisibility(View.GONE);

			this.newsScrollView = (ScrollView) rootView.findViewById(R.id.newsScrollView);
			// The activity's onTouch returns false, so touches still reach the scroll view.
			this.newsScrollView.setOnTouchListener(this);

			TableLayout newsTable = (TableLayout) rootView.findViewById(R.id.newsTable);
			newsTable.removeAllViews();

			int rowCount = 0;

			if (!AppConfig.settings.isPlainNewsTitle()){
				for (final NewsItem item : newsItems) {

					TableRow row = new TableRow(this);
					row.setId(rowCount);
					row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
					row.setWeightSum(1);

					View updateView = getLayoutInflater().inflate(R.layout.news_update_row, null);

					TextView newsTitleLabel = (TextView) updateView.findViewById(R.id.newsTitleLabel);
					newsTitleLabel.setSingleLine(false);
					newsTitleLabel.setEllipsize(TextUtils.TruncateAt.END);
					String content =item.getHeadline();
					if(content.contains("</origin>") || content.contains("</Origin>")){
						// Removes every <...> tag, for example "<origin>X</origin> Rise" becomes
						// "X Rise".
						content= content.replaceAll("<[^>]*>", "");
					}
					newsTitleLabel.setText(content);

					TextView newsSymbolLabel = (TextView) updateView.findViewById(R.id.newsSymbolLabel);

					// Falls back to the symbol code when the item has no symbol name.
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

							// A tap on a row counts as user activity for the session timer unless
							// the session is idle.
							if (sessionTimer != null && !sessionIdle) {
								sessionTimer.reset();
							}

							AppPreferences.resumeFlag = false;

							Intent intent = new Intent();
							intent.putExtra("NEWS_ID", item.getNewsId());
							intent.setClass(StockActivity.this, NewsActivity.class);
							startActivity(intent);
						}
					});

					LinearLayout newsUpdateLayout = (LinearLayout) updateView.findViewById(R.id.newsUpdateLayout);

					// rowCount goes up on both paths, and both parities get the same background.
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
					rowCount = 0;

					for (final NewsItem item : newsItems) {

						TableRow row = new TableRow(this);
						row.setId(rowCount);
						row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
						row.setWeightSum(1);

						View updateView = getLayoutInflater().inflate(R.layout.news_update_row, null);

						TextView newsTitleLabel = (TextView) updateView.findViewById(R.id.newsTitleLabel);
						String content =item.getHeadline();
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

								if (sessionTimer != null && !sessionIdle) {
									sessionTimer.reset();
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
	 * Highlights the label for the static chartDuration and wires the six range labels. Each tap
	 * hides the chart and the no-chart text, shows the spinner, stores the range and calls
	 * startFetch, then moves the highlight to the tapped label. Range index maps to CHART_DURATION
	 * as 0 to 0 with period 0, then 1 to 22, 2 to 66, 3 to 132, 4 to 264 and 5 to 528, all with
	 * period 1.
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

				if (sessionTimer != null && !sessionIdle) {
					sessionTimer.reset();
				}

				if (noChartView.isShown()) {
					noChartView.setVisibility(View.GONE);
				}

				chartImageView.setVisibility(View.GONE);
				chartProgressBar.setVisibility(View.VISIBLE);

				Map<String, Object> values = new HashMap<String, Object>();
				values.put("SYMBOL_CODE", stockCode);
				values.put("CHART_DURATION", 0);
				chartPeriod =0;
				chartDuration = 0;
				startFetch(values, chartPeriod);

				((TextView) v).setBackgroundResource(R.drawable.rounded_edge);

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

				if (sessionTimer != null && !sessionIdle) {
					sessionTimer.reset();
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

				if (sessionTimer != null && !sessionIdle) {
					sessionTimer.reset();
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

				if (sessionTimer != null && !sessionIdle) {
					sessionTimer.reset();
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

				if (sessionTimer != null && !sessionIdle) {
					sessionTimer.reset();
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

				if (sessionTimer != null && !sessionIdle) {
					sessionTimer.reset();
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
	 * Fills the details page from stock, plus foreign ownership, 52-week values, dynamic limits
	 * and IDSS figures from previousQuote when QuoteRefreshTask has set it. Prices are formatted
	 * with the exchange suffix of the symbol code, and counts and amounts fall back to "-". A
	 * corporate action shows a notice whose first button jumps the pager to the news page.
	 */
	private void bindStockDetail(View rootView) {
		
		if(rootView == null) {
			
			return;
		}
		
		String symbol = this.stock.getSymbolCode().substring(this.stock.getSymbolCode().lastIndexOf(".") + 1, this.stock.getSymbolCode().length());
		LinearLayout detailLayout = (LinearLayout) rootView.findViewById(R.id.linearStockDetail);

		TextView sectorLabel = (TextView) detailLayout.findViewById(R.id.sectorLabel);
		// Sector names longer than 24 characters drop to 13sp text.
		if(this.stock.getSectorName() != null && this.stock.getSectorName().length() > 24){
			sectorLabel.setTextSize(13);
		}
		sectorLabel.setText(this.stock.getSectorName());

		TextView symbolCodeLabel = (TextView) detailLayout.findViewById(R.id.symbolCodeLabel);
		symbolCodeLabel.setText(this.stock.getSymbolCode());
		TextView statusLabel = (TextView) detailLayout.findViewById(R.id.statusLabel);
		statusLabel.setText(this.stock.getStatus());

		TextView BVolLabel = (TextView) detailLayout.findViewById(R.id.BVolLabel);
		// Buy and sell volumes are read for the configured trade type.
		int tradeType = AppConfig.settings.getTradeType();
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
		// Market cap is cut to a whole number before large-number formatting.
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
			isRefreshing = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.str_corporate_action_msg_title);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setMessage(R.string.str_corporate_action_msg);
			builder.setPositiveButton(R.string.str_corporate_action_msg_btn1, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Page 6 is the news page in pageViews; the bottom dot is set to match it.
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

			// No dialog is shown once the activity is finishing.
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
		if (previousQuote != null) {
			foreignOwnershipLabel.setText(previousQuote.getForeignOwnershipLimit());
			label52WeekHiLabel.setText(previousQuote.get52WeekHigh());
			label52WeekLoLabel.setText(previousQuote.get52WeekLow());
			labelDynamicHiLabel.setText(previousQuote.getDynamicHigh());
			labelDynamicLoLabel.setText(previousQuote.getDynamicLow());
		}
		// IDSS type, volume and value
		LinearLayout ll_idss = (LinearLayout) detailLayout.findViewById(R.id.ll_idss);
		// lastTradeTime holds the exchange code set in onResume, so the block shows whenever IDSS
		// is enabled and that code is non-empty. A zero IDSS volume or value leaves its label as
		// it was.
		if(AppConfig.idssEnabled && !DeviceUtil.isNullOrEmpty(this.lastTradeTime)) {
			ll_idss.setVisibility(View.VISIBLE);
			TextView tv_type = (TextView) detailLayout.findViewById(R.id.tv_type);
			TextView tv_idss_vol = (TextView) detailLayout.findViewById(R.id.tv_idss_vol);
			TextView tv_idss_val = (TextView) detailLayout.findViewById(R.id.tv_idss_val);
			tv_type.setText(this.stock.getType());
			if(previousQuote.getIdssVolume() != 0L)
				tv_idss_vol.setText(NumberFormatter.formatAmount(previousQuote.getIdssVolume()));
			if(previousQuote.getIdssValue() != 0L)
				tv_idss_val.setText(NumberFormatter.formatAmount(previousQuote.getIdssValue()));
		}
		else {
			ll_idss.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the header labels that onResume looked up from the stock just loaded. The stock's
	 * currency becomes currencyCode, which updateQuote also uses for the live ticks.
	 */
	private void updateQuoteViews() {
		currencyCode = stock.getCurrency();

		// The field names do not match the header cells; the ids looked up in onResume decide what
		// each cell shows: dividendLabel is the stock name, betaLabel the company name, changeText
		// the last price, changePercentText the change and changePercentLabel the percent change.
		dividendLabel.setText(stock.getStockName());
		betaLabel.setText(stock.getCompanyName() == null ? "" : stock.getCompanyName());
		changeText.setText(NumberFormatter.formatPrice(stock.getLastPrice(), null, currencyCode));
		changePercentText.setText(NumberFormatter.formatChange(stock.getChange(), currencyCode));
		changePercentLabel.setText(NumberFormatter.formatPercent(stock.getChangePercent()));

		// Same colours and arrow as updateQuote leaves after a tick.
		int textColor = getResources().getColor(R.color.NoStatus_FgColor);
		if (stock.getChange() > 0) {
			textColor = getResources().getColor(R.color.UpStatus_BgColor);
			arrowImage.setImageResource(R.drawable.arrow_up);
		}
		else if (stock.getChange() < 0) {
			textColor = getResources().getColor(R.color.DownStatus_BgColor);
			arrowImage.setImageResource(R.drawable.arrow_down);
		}
		else {
			arrowImage.setImageDrawable(null);
		}
		changeText.setTextColor(textColor);
		changePercentText.setTextColor(textColor);
		changePercentLabel.setTextColor(textColor);

		// lotSizeLabel is the open price cell; below, changeLabel is the high, changeLabel2 the
		// low and epsLabel the previous close.
		lotSizeLabel.setText(NumberFormatter.formatPrice(stock.getOpenPrice(), "-", currencyCode));
		// LACP is the reference price that the change is measured against.
		closeText.setText(NumberFormatter.formatPrice(stock.getReferencePrice(), "-", currencyCode));
		changeLabel.setText(NumberFormatter.formatPrice(stock.getHighPrice(), "-", currencyCode));
		changeLabel2.setText(NumberFormatter.formatPrice(stock.getLowPrice(), "-", currencyCode));
		epsLabel.setText(NumberFormatter.formatPrice(stock.getPrevClose(), "-", currencyCode));

		int lotSize = 1;
		if( AppConfig.settings.getViewQuantityMeasurement() == 1 ) {
			lotSize = stock.getLotSize();
		}
		volumeLabel.setText(NumberFormatter.formatVolume(((lotSize == 0) ? 0L:(stock.getVolume()/lotSize)), "-"));
		// openLabel is the value cell and shows the turnover.
		openLabel.setText(NumberFormatter.formatTurnover(stock.getTurnover(),null,currencyCode));

		// VWAP is turnover over volume, shown only when ratings are enabled.
		if ( AppConfig.settings.isRatingEnabled() ) {
			newsTitleRow.setVisibility(View.VISIBLE);
			// Worked example: a turnover of 150000 over a volume of 100000 shows 1.5. A zero
			// volume leaves the label as it was.
			if (stock.getVolume() != 0) {
				ratingLabel.setText(NumberFormatter.formatPrice((float) stock.getTurnover() / (float) stock.getVolume(),"-",currencyCode));
			}
		}
		else {
			newsTitleRow.setVisibility(View.GONE);
		}
	}

	/**
	 * Applies a live quote to the header when it is for this stock. Each changed field is written
	 * back into stock before its label is redrawn, so the next quote is compared with what is
	 * shown. It also reloads depth while autoRotate is set and records the update sequence; any
	 * exception is only logged.
	 */
	private void updateQuote(List<StockQuote2> quoteList) {

		try {

			// Only the first quote in the list is used.
			final StockQuote2 quote = quoteList.get ( 0 );

			if( quote.getSymbolCode().equals(stock.getSymbolCode()))
			{
				if(quote.hasChangesFrom(stock))
				{
					// last and change only for now
					if (quote.getLastPrice() != stock.getLastPrice() || quote.getLastTick() != stock.getLastTick())
					{
						// Worked example: a last price moving from 1.20 to 1.21 gives +0.01 and
						// the up colours, and 1.21 to 1.20 gives the down colours. A zero
						// difference means only the tick changed, and the third colour is used
						// only when the volume also changed.
						final float lastChange = quote.getLastPrice() - stock.getLastPrice();
						stock.setLastPrice(quote.getLastPrice());
						stock.setLastTick(quote.getLastTick());
						changeText.setText(NumberFormatter.formatPrice(stock.getLastPrice(),null,currencyCode));
						changePercentText.setText(NumberFormatter.formatChange(stock.getChange(),currencyCode));
						changePercentLabel.setText(NumberFormatter.formatPercent(stock.getChangePercent()));
						if (lastChange > 0) {
							changeText.setBackgroundColor(getResources().getColor(R.color.UpStatus_BgColor));
							changeText.setTextColor(getResources().getColor(R.color.UpStatus_FgColor));
						}
						else if (lastChange < 0) {
							changeText.setBackgroundColor(getResources().getColor(R.color.DownStatus_BgColor));
							changeText.setTextColor(getResources().getColor(R.color.DownStatus_FgColor));
						}
						else if (lastChange == 0 && quote.getVolume() != stock.getVolume())
						{
							// Only the total volume changed
							changeText.setBackgroundColor(getResources().getColor(R.color.DiffTtlStatus_BgColor));
							changeText.setTextColor(getResources().getColor(R.color.DiffTtlStatus_FgColor));
						}

						// Clear the highlight after a short delay.
						changeText.postDelayed(new Runnable() {
							@Override
							public void run() {
								changeText.setBackgroundColor(0);
								int textColor = getResources().getColor(R.color.NoStatus_FgColor);
								// The settled colour follows this quote's change from the
								// reference price, not the direction of the last tick.
								if (quote.getChange() > 0) {
									textColor = getResources().getColor(R.color.UpStatus_BgColor);
								}
								else if (quote.getChange() < 0)
								{
									textColor = getResources().getColor(R.color.DownStatus_BgColor);
								}
								changeText.setTextColor(textColor);
								changePercentText.setTextColor(textColor);
								changePercentLabel.setTextColor(textColor);
							}
						}, 1500);

						if (stock.getChange() > 0) {
							arrowImage.setImageResource(R.drawable.arrow_up);
						}
						else if (stock.getChange() < 0) {
							arrowImage.setImageResource(R.drawable.arrow_down);
						}
						else {
							arrowImage.setImageDrawable(null);
						}

					}

					// Computed before stock is updated, because the volume and turnover blocks
					// below overwrite stock's values that it compares against.
					final boolean volumeOrTurnoverChanged = (quote.getVolume() != stock.getVolume()) || (quote.getTurnover() != stock.getTurnover());
					// volume
					if (quote.getVolume() != stock.getVolume())
					{
						stock.setVolume(quote.getVolume());
						int lotSize = 1;
						if( AppConfig.settings.getViewQuantityMeasurement() == 1 ) {
							lotSize = stock.getLotSize();
						}
						volumeLabel.setText(NumberFormatter.formatVolume(((lotSize == 0) ? 0L:(stock.getVolume()/lotSize)), "-"));
					}

					if (quote.getTurnover() != stock.getTurnover())
					{
						stock.setTurnover(quote.getTurnover());
						openLabel.setText(NumberFormatter.formatTurnover(stock.getTurnover(),null,currencyCode));
					}

					if ( AppConfig.settings.isRatingEnabled() )
					{
						if (volumeOrTurnoverChanged && quote.getVolume() != 0)
						{
							// VWAP from this quote, for example a turnover of 300000 over a volume
							// of 200000 gives 1.5.
							float rating = (float) quote.getTurnover() / (float) quote.getVolume();
							ratingLabel.setText(NumberFormatter.formatPrice(rating,"-",currencyCode));
						}
					}
					if (quote.getHighPrice() != stock.getHighPrice())
					{
						stock.setHighPrice ( quote.getHighPrice() );
						changeLabel.setText(NumberFormatter.formatPrice(stock.getHighPrice(),"-",currencyCode));
					}
					if (quote.getLowPrice() != stock.getLowPrice())
					{
						stock.setLowPrice (quote.getLowPrice());
						changeLabel2.setText(NumberFormatter.formatPrice(stock.getLowPrice(),"-",currencyCode));
					}
				}

				// autoRotate is true only while the depth page is selected.
				if (autoRotate)
				{
					new QuoteDetailsTask().execute(pageViews.get(2));
				}

				// Recorded for every quote for this stock, even when nothing changed.
				AppConfig.latestUpdateSequence = quote.getUpdateSequence();
				if ( AppConfig.latestUpdateSequence > AppConfig.updateSequenceLimit )
				{
					canRefreshDown = true;
				}
			}
		}
		catch (Exception e){e.printStackTrace();}
	}

	/**
	 * Marks the dot for the selected page and shows page-specific controls. Every dot is reset to
	 * red first and the chosen dot turned white. The refresh image appears only on pages 5 and 6,
	 * where a tap reloads business done or the news; the orientation hint appears only on page 3.
	 */
	private void selectBottomTab(ImageView dot, int page) {

		bottomBarDot1.setImageResource(R.drawable.bottom_bar_red_dot);
		bottomBarDot2.setImageResource(R.drawable.bottom_bar_red_dot);
		// imgTrendA is the third page dot, found by the pagerDot3 id.
		imgTrendA.setImageResource(R.drawable.bottom_bar_red_dot);
		bottomBarDot4.setImageResource(R.drawable.bottom_bar_red_dot);
		bottomBarDot5.setImageResource(R.drawable.bottom_bar_red_dot);
        bottomBarDot6.setImageResource(R.drawable.bottom_bar_red_dot);
		bottomBarDot8.setVisibility(View.GONE);
		bannerImage.setVisibility(View.GONE);
        // The seventh dot is made visible again whenever the stock has the fundamentals page.
        if(hasExtraTab) {
            bottomBarDot7.setVisibility(View.VISIBLE);
            bottomBarDot7.setImageResource(R.drawable.bottom_bar_red_dot);
        }
		dot.setImageResource(R.drawable.bottom_bar_white_dot);

		if(page == 5) {
			bottomBarDot8.setVisibility(View.VISIBLE);

			bottomBarDot8.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					new DepthLoadTask().execute(pageViews.get(5));
				}
			});

		} else if(page == 6) {
			bottomBarDot8.setVisibility(View.VISIBLE);

			bottomBarDot8.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// The base symbol is the part of stockCode before its first dot; NewsLoadTask
					// reads it from the field.
					if(AppConfig.settings.useBaseSymbol()){
						String[] tempArray = stockCode.split("\\.");
						baseSymbol = tempArray[0];

						new NewsLoadTask().execute(pageViews.get(6));
					}
					else
						new ChartLoadTask2().execute(pageViews.get(6));
				}
			});

		} else if (page == 3) {
			bannerImage.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * While AppConfig.externalAppWarningAccepted is false, asks for consent before leaving the
	 * app. OK sets the flag and launches, after which calls go straight to launchExternalUri;
	 * Cancel leaves the flag unset, so the next tap asks again.
	 */
	private void openExternalApp(final String stockParam) {
		if ( !AppConfig.externalAppWarningAccepted ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage( getResources().getString( R.string.open_external_app_warning ) );
			builder.setPositiveButton( getResources().getString( R.string.dialog_button_ok ),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							AppConfig.externalAppWarningAccepted = true;
							launchExternalUri (stockParam );
						}
					}
			);
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			builder.show();
		} else {
			launchExternalUri (stockParam );
		}
	}

	/**
	 * Lists the watchlist names for the user to pick one. The picked index selects the same entry
	 * in quoteList. AddStockTask gets a list whose first element is the full name array, kept to
	 * reopen this dialog after a duplicate, and whose second element holds the picked name.
	 */
	private void showWatchlistDialog(final String[] watchListArray) {
		try {
			final String[] items = watchListArray;
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle(getResources().getString(
					R.string.longclick_add_watchlist));
			builder2.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					//check if the user is inactive or not.
					if( sessionTimer != null  ) {
						if( !sessionIdle ) {
							sessionTimer.reset();
						}
					}
					currentStock = quoteList.get(which);
					String[] string = {items[which]};
					List<String[]> watchList = new ArrayList<String[]>();
					watchList.add(watchListArray);
					watchList.add(string);
					new AddStockTask().execute(watchList);
					dialog.dismiss();
				}
			});

			AlertDialog alertDialog2 = builder2.create();

			if (!this.isFinishing()) {
				alertDialog2.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a VIEW intent for "<scheme>://stock/<param>", the scheme looked up by this app's
	 * package name. When no app handles it, startActivity throws and a toast shows the
	 * not-available text followed by the scheme.
	 */
	private void launchExternalUri(final String stockParam) {
		final String scheme = AppConfig.appSchemes.get(getApplicationContext().getPackageName());
		try {
			final Intent intent = new Intent( "android.intent.action.VIEW", Uri.parse  ( scheme + "://stock/" + stockParam ) );

			startActivity( intent );
		} catch (final Exception ex) {
			ex.printStackTrace();

			Toast.makeText( this, getResources().getString( R.string.feature_not_available  ) + scheme, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Opens TheScreenerActivity for this stock. The exchange suffix after the last dot is mapped
	 * through DeviceUtil.mapExchangeCode, and the stock's symbol code is sent as both SYMBOL_CODE
	 * and STOCK_CODE.
	 */
	private void openScreener(final StockInfo stockInfo)
	{
		String individualExchangeCode = stockCode.substring(stockCode.lastIndexOf(".") + 1, stockCode.length());
		individualExchangeCode = DeviceUtil.mapExchangeCode(individualExchangeCode);
		Intent i = new Intent(this, TheScreenerActivity.class);
		i.putExtra("INFO_TYPE","INDIVIDUAL");
		i.putExtra("EXCHANGE_CODE", individualExchangeCode);
		i.putExtra("SYMBOL_CODE", stockInfo.getSymbolCode());
		i.putExtra("STOCK_CODE",stockInfo.getSymbolCode());
		i.putExtra("LOT_SIZE",stockInfo.getLotSize());
        i.putExtra("INSTRUMENT",stockInfo.getInstrument() );
		i.putExtra("IS_PAYABLE_WITH_CPF", stockInfo.isPayableWithCpf());

		startActivity(i);
	}

	/**
	 * Shows the header badges the settings enable. The screener badge opens this stock in the
	 * screener. The iBillionaire badge opens it in the app's own page, or in the partner app when
	 * that is installed, and otherwise offers to install it.
	 */
	private void bindScreenerClicks(final StockInfo stockInfo) {
		if (AppConfig.settings.isIScreenerEnabled()) {
			emptyLayout.setVisibility(View.VISIBLE);
			emptyLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (sessionTimer != null && !sessionIdle) {
						sessionTimer.reset();
					}
					openScreener(stockInfo);
				}
			});
		}

		if (AppConfig.settings.isIBillionaireEnabled()) {
			// hideErrorPanel is what makes the partner badge visible.
			hideErrorPanel();
			iBillionaireLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (sessionTimer != null && !sessionIdle) {
						sessionTimer.reset();
					}
					String symbolCode = stockInfo.getSymbolCode();
					int dotPos = symbolCode.lastIndexOf(".");
					if (AppConfig.settings.isIBillionaireInApp()) {
						Intent i = new Intent(StockActivity.this, IBillionaireActivity.class);
						i.putExtra("INFO_TYPE", "INDIVIDUAL");
						i.putExtra("EXCHANGE_CODE", symbolCode.substring(dotPos + 1));
						i.putExtra("SYMBOL_CODE", symbolCode);
						i.putExtra("LOT_SIZE", stockInfo.getLotSize());
						i.putExtra("INSTRUMENT", stockInfo.getInstrument());
						i.putExtra("IS_PAYABLE_WITH_CPF", stockInfo.isPayableWithCpf());
						startActivity(i);
						return;
					}
					// The partner app takes the stock as "<code>:<exchange>", e.g. "1234.SG" as
					// "1234:SG".
					ibillionaireStockCode = symbolCode.substring(0, dotPos) + ":" + symbolCode.substring(dotPos + 1);
					String storeAppID = AppConfig.storePackages.get(getApplicationContext().getPackageName());
					try {
						// Check whether the app is installed on the device
						getPackageManager().getApplicationInfo(storeAppID, 0);
					} catch (Exception e) {
						// getApplicationInfo throws when the package is not installed, which is
						// how this branch is reached.
						promptInstallApp(storeAppID);
						return;
					}
					openExternalApp(ibillionaireStockCode);
				}
			});
		}
	}

	/**
	 * Offers to open the store page of the given package. The market scheme is tried first, and if
	 * no activity handles it the web store page is opened instead.
	 */
	private void promptInstallApp(final String packageName) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_install_app);
		builder.setMessage(R.string.app_not_installed);
		builder.setPositiveButton(getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				try {
					StockActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
				} catch (final ActivityNotFoundException e) {
					StockActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
				}
			}
		});

		builder.setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.show();
	}

	/**
	 * Adds symbolCode to the watchlist with id watchListId. The retry and failure handling follow
	 * retrieveWatchlistDetails, ending in an ERROR_1020 exception when every try reports failure.
	 */
	private void addToWatchlist(final String watchListId, final String watchlistName, final String symbolCode) {
		try {
			String userParam = prefs.getString("ATP_USER_PARAM", null);
			String senderCode = prefs.getString("SENDER_CODE", null);
			Map<String, Object> parameters = new HashMap<String, Object>();
			if( AppConfig.settings.isUserParamInBytes()) {
				parameters.put("USERPARAMINBYTE", AppConfig.userParamBytes);
			}else{
				parameters.put("USERPARAM", userParam);
			}
			parameters.put("SENDER_CODE", senderCode);
			parameters.put("FAVORATE_ID", watchListId);

			String exchangeCode = ((StockApplication) getApplication()).getExchange().getExchangeCode();
			// The symbol is split at its last dot into code and exchange; a symbol without a dot
			// keeps the current exchange's code.
			int dotPos = symbolCode.lastIndexOf(".");
			if (dotPos != -1) {
				parameters.put("SYMBOL_CODE", symbolCode.substring(0, dotPos));
				exchangeCode = symbolCode.substring(dotPos + 1, symbolCode.length());
			}else{
				parameters.put("SYMBOL_CODE", symbolCode);
			}
			// An exchange code longer than one character loses a trailing D or d; for example
			// "ABC.KLD" is sent as code "ABC" and exchange "KL".
			if(exchangeCode.length() > 1){
				if (exchangeCode.toUpperCase().endsWith("D")) {
					exchangeCode = exchangeCode.substring(0, exchangeCode.length() - 1);
				}
			}
			parameters.put("EXCHANGE_CODE", exchangeCode);

			boolean transactionSuccess = false;

			try{
				transactionSuccess = ApiClient.addStockToWatchlist(parameters);
				// Retries up to AppConfig.maxRetries more times while the call reports failure.
				while(retryCount < AppConfig.maxRetries && !transactionSuccess) {
					retryCount ++;
					transactionSuccess = ApiClient.addStockToWatchlist(parameters);
				}
				retryCount = 0;
			}catch (FailedAuthenicationException e)
			{
				authFailed = true;
				if(quoteFeed != null)
					quoteFeed.stop();
				if(quoteStreamer != null)
					quoteStreamer.stop();
				if(LoginActivity.pollingThread != null)
					LoginActivity.pollingThread.stop();
				// authFailed makes AddToWatchlistTask show the key-expired screen instead of an
				// error.
				throw e;
			}
			catch (Exception e) {
				throw e;
			}

			if (!transactionSuccess) {
				throw new Exception("ERROR_1020-Fail To Add Selected Stock Into Watchlist.\n"
						+ "Please try again later.\nIf problem persist, kindly "
						+ "relogin. If further assistance needed, may contact "
						+ "our support.\nThanks.");
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * Starts a chart image load with the given request values and period. ChartTask calls this
	 * from its background thread, so the spinner is switched on through runOnUiThread. The
	 * parameter shadows the static chartDuration and sets chartPeriod, which ChartLoadTask reads.
	 */
	private void startFetch(Map<String, Object> conds, int chartDuration) {

		chartPeriod =  chartDuration;
		runOnUiThread (new Runnable () {
			@Override
			public void run() {
				chartImageView.setVisibility(View.GONE);
				chartProgressBar.setVisibility(View.VISIBLE);
			}
		});
		new ChartLoadTask ().execute(conds);
	}

	/**
	 * Totals the size a depth tap would fill: walking levels from the top, it adds each level's
	 * size while that level is at or better than the chosen price, and stops at the first that is
	 * not. Side 0 reads bids and side 1 asks, and market price levels always count. Worked example
	 * on bids 1.20 x 100, 1.19 x 200, 1.18 x 300: choosing "1.19" gives "300". A null or
	 * unparsable price gives "0".
	 */
	private String sumVolume(final List<DepthLevel> levelList, final String priceString, int side) {

		String sum = "0";

		if (priceString == null)
			return sum;

		try {
			long volume = 0;
			float selectedPrice = 0;
			final List<DepthLevel> wholeLevelList = levelList;
			// Thousands separators are removed first, so "1,234.50" parses as 1234.5.
			String selectedPriceString = priceString.replaceAll(",", "").trim();

			boolean isMarketorder = false;
			if (selectedPriceString.equalsIgnoreCase("MP")
					|| (selectedPriceString.equalsIgnoreCase("MO")))
				isMarketorder = true;
			else
				selectedPrice = Float.parseFloat(selectedPriceString);

			for (DepthLevel depthLevel : wholeLevelList) {
				final float price = (side == 0 ? depthLevel.getBidPrice()
						: depthLevel.getAskPrice());
				final long aggregate = (side == 0 ? depthLevel.getBidSize()
						: depthLevel.getAskSize());

				if (isMarketorder) {
					// A market order only takes the first level's volume.
					volume = aggregate;
					break;
				}

				// Side 0 sums levels priced at or above the selected price, side 1 at or below it.
				boolean withinPrice = side == 1 && (price <= selectedPrice || AppConfig.isMarketPrice(price))
						|| side == 0 && (price >= selectedPrice || AppConfig.isMarketPrice(price));
				if (!withinPrice)
					break;

				volume += aggregate;
			}

			sum = String.valueOf(volume);
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return sum;
	}

	/**
	 * With the RESTART_ACTIVITY extra, the screen is set up again for the new intent's
	 * SYMBOL_CODE; other new intents change nothing. The page content is then reloaded by the
	 * QuoteLoadTask that onResume starts.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		try {
			super.onNewIntent(intent);
			if(intent.getBooleanExtra("RESTART_ACTIVITY", false)){
				setupScreen(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	};

    /**
     * Prepares the screen for the stock in the intent. It reads SYMBOL_CODE and an optional
     * STOCK_PAGER_ID, resolves the exchange, decides whether the fundamentals page and trading are
     * available, inflates the page views, and wires the trade button, watchlist button and
     * orientation listener. No data is loaded here; QuoteLoadTask, started from onResume, does
     * that. Any exception is logged and rethrown.
     */
    public void setupScreen(Intent intent) {
    	try {
			List<String> existingList = AppLogger.getExchangeNames();
			
			Bundle receivedIntent = intent.getExtras();
			if(receivedIntent != null) {
				stockCode = receivedIntent.getString("SYMBOL_CODE");
				if(receivedIntent.containsKey("STOCK_PAGER_ID")) {
					hasPagerId = true;
					pagerId = receivedIntent.getInt("STOCK_PAGER_ID");
				}				
			}

			// Null makes the next depth load a first build, as updateBidAskTable then sees an
			// empty previous snapshot.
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
			
			// Cleared so time and sales never pages from trades of a previous stock.
			quoteItems.clear();

			// For example "ABC.XX" gives "XX"; a code without a dot gives the whole code.
			currentSymbol = stockCode.substring(stockCode.lastIndexOf(".") + 1, stockCode.length());
			brokerCode = currentSymbol;

			// Stays null unless an exchange matches the symbol's code
			Exchange exchangeInfo = null;

			List<Exchange> exchangeList = ((StockApplication)getApplication()).getExchanges();
			for(Iterator<Exchange> i = exchangeList.iterator(); i.hasNext();) {
				Exchange candidate = i.next();
				// Only exchanges with a trade exchange code can match. A match on either the
				// mapped exchange code or the trade exchange code wins, and the first match ends
				// the search.
				if(candidate.getTradeExchangeCode() != null && (brokerCode.equals(DeviceUtil.mapExchangeCode(candidate.getExchangeCode())) || brokerCode.equals(candidate.getTradeExchangeCode()))) {
					brokerCode = candidate.getTradeExchangeCode();
					exchangeInfo = candidate;
					break;
				}
			}

			// Decided before the pages are inflated, since it adds the fundamentals page and the
			// adapter's count follows it.
			hasExtraTab = hasPermission(AppConfig.stockPermissionMap, currentSymbol);

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			screenHeight = metrics.heightPixels;
			screenWidth = metrics.widthPixels;
			
			detailInflater = getLayoutInflater();
			
			if(hasPagerId) {
				currentPage = pagerId;
				// Only pager ids 3 and 6 mark their dot here.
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

			if(hasExtraTab) {
				financialView = detailInflater.inflate(R.layout.fundamental_capital_icq_menu, null);
			}

			lastEmptyView = detailInflater.inflate(R.layout.empty_view, null);
			// The order matters: StockPagerAdapter, onPageSelected and selectBottomTab all address
			// pages by these positions.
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
			
			
			// Trading needs write mode, the trading setting, and an exchange that is both listed
			// by AppLogger and matched above. isResearchLoaded follows the button's visibility and
			// also gates depth price taps.
			if(!AppConfig.isReadOnlyMode && AppConfig.settings.isTradingEnabled()) {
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

					// A selected sector listed as non-trading shows its name in an error instead
					// of opening the order pad; the name is looked up among marketInfo's items and
					// stays empty if none matches.
					if(AppConfig.settings.getNoTradingSectors().contains(AppConfig.selectedSector)) {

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

							// When risk disclosure blocks by tag and this exchange is not exempt,
							// the disclosure screen opens for a result with request code 2 instead
							// of the order pad.
							if(AppConfig.getRiskDisclosureInfo().isBlockByTag() && !AppConfig.getRiskDisclosureInfo().getExemptedMarkets().contains(brokerCode)) {

								Intent rdsIntent = new Intent();
								rdsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								rdsIntent.putExtra("RDS_URL_TAG", AppConfig.getRiskDisclosureInfo().getUrlTag());
								rdsIntent.putExtra("IS_BLOCK_BY_RDS_TAG", AppConfig.getRiskDisclosureInfo().isBlockByTag());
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
					// Readings strictly between 70 and 290 degrees count as turned away from
					// upright. The chart opens on the first such reading, and a reading outside
					// that range allows it to open again.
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
			// Created disabled; onPageSelected enables it only on the chart page, and onStop
			// disables it.
			orientationListener.disable();

			quoteList = new ArrayList<Watchlist>();
			// Both start at the current setting, so the time and sales and business done pages
			// reload on a later selection only after the interval setting changes.
			lastNewsRefresh = AppConfig.settings.getRefreshInterval();
			depthRefreshInterval = AppConfig.settings.getRefreshInterval();

		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
    }


	/**
	 * Posts the status values to sessionExpiredHandler so the expiry handling runs on the main
	 * thread.
	 */
	@Override
	public void onStatusReceived(List<String> updatedSymbols) {
		Message msg = sessionExpiredHandler.obtainMessage();
		msg.obj = updatedSymbols;
		sessionExpiredHandler.sendMessage(msg);
	}

	/**
	 * After a new watchlist is named in WatchlistMenu, SymbolLookupTask saves the name under
	 * watchlist id "1" and then adds this stock to it.
	 */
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
	 * Posts the quotes to dataHandler so updateQuote runs on the main thread.
	 */
	@Override
	public void onQuotesReceived(List<StockQuote2> quoteList) {
		Message msg = dataHandler.obtainMessage();
		msg.obj = quoteList;
		dataHandler.sendMessage(msg);
	}

	@Override
	public void onWatchlistSelected(Watchlist selectedStock) {

	}

	/**
	 * Forces the soft keyboard open for the new watchlist's name field.
	 */
	@Override
	public void onNewWatchlist() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
	}

	/**
	 * Stops the polling feed but only pauses the stream, saves the current page so the pager
	 * rebuilt on resume returns to it, and closes the menu and the progress dialog.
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
			
			if(menuController.isShowing()) {
				menuController.dismiss();
			}

			if(quoteStreamer != null) {
				quoteStreamer.pause();
			}

			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops orientation tracking so the chart does not open while the screen is hidden.
	 */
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
	
	/**
	 * Reattaches the stream, resumes the session timer, looks up the header cells, resets them to
	 * placeholders and starts QuoteLoadTask, which fills them and rebuilds the pager. Any
	 * exception finishes the activity.
	 */
	@Override
	public void onResume() {
		System.out.println("onResume()");
		try {
			super.onResume();
			app = (StockApplication)getApplication();
			marketInfo = app.getExchange();

			lastTradeTime = marketInfo.getExchangeCode();

			quoteStreamer = ((StockApplication)getApplication()).getQuoteStream();
			if(quoteStreamer == null) {
				// With no stream while the app is exiting, the screen closes instead of starting a
				// new stream.
				if(AppConfig.appExiting) {
					finish();
					return;
				} else {
					quoteStreamer = new QuoteStream(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));

					// Byte user parameters are passed here only when the custom streamer setting
					// is on.
					if(AppConfig.settings.isCustomStreamerEnabled()) {
						quoteStreamer.setUserParamBytes(AppConfig.userParamBytes);
					}

					quoteStreamer.start();

					((StockApplication)getApplication()).setQuoteStream(quoteStreamer);
				}
			} else if(quoteStreamer.isPaused()) {
				quoteStreamer.setListener(this);
				quoteStreamer.resume();
			}

			// Set on every path that goes on, so a streamer that was already running reports here too.
			quoteStreamer.setListener(this);
			
			appContext = this;

			if (sessionTimer != null && sessionTimer.isPaused()) {
				sessionTimer.resume();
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

			// Placeholder text until QuoteLoadTask finishes.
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

			progressDialog = new ProgressDialog(this);

			new QuoteLoadTask().execute(new View[0]);

		} catch(Exception e) {
			e.printStackTrace();
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			
			if (sessionTimer != null && !sessionIdle) {
				sessionTimer.reset();
			}
				
			// With the menu up, Back only dismisses it; a second Back closes the
			// screen.
			if(menuController.isShowing()) {
				menuController.dismiss();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sets the layout and title, then calls setupScreen; data loading waits for onResume. A
	 * failure finishes the activity.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);			
			setContentView(R.layout.stock_info);
			
			titleView.setText(getResources().getString(R.string.stock_info_module_title));
			iconView.setImageResource(R.drawable.menuicon_stockinfo);

			setupScreen(getIntent());
			
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * Returning false leaves each touch to the view's own handling; this listener is registered on
	 * the container layout and the news scroll view.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return false;		
	}

	/**
	 * Loads news or research for the elastic news list: up to 100 items from the last 30 days, for
	 * the part of stockCode before its first dot, from the source in exchangeCode. onPostExecute
	 * hands the parsed list to setupNewsTabs only when the request did not throw.
	 */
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
			startDate = DeviceUtil.addDays(todayDate, -30);
			startDate = "" + startDate;

			// For example "ABC.XX" becomes "ABC".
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

			if(result == null) {

				ArrayList<NewsItem> newsItemList = QuoteParser.parseNews(response);

				setupNewsTabs(view, newsItemList);
			}
		}
	}

	/**
	 * Builds the intent for FundamentalCapitalIQActivity from the tapped button: the button id
	 * picks a category, or, for the financial report, view 2 with the report type and period. The
	 * background step does no network work. onPostExecute adds the exchange, the loaded stock's
	 * symbol code and the source code, then starts the activity.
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
			
			switch (selectedId) {
				case R.id.btnAnnouncement:
					intent.putExtra("PARAM_FC_CATEGORY", "Announcement");
					break;
				case R.id.btnCompanyInfo:
					intent.putExtra("PARAM_FC_CATEGORY", "Info");
					break;
				case R.id.btnFinancialReport:
					intent.putExtra("PARAM_FC_SELECTED_VIEW", 2);
					intent.putExtra("PARAM_FC_RPT_TYPE", AppConfig.reportType);
					intent.putExtra("PARAM_FC_RPT_PERIOD", AppConfig.settings.getDefaultReportPeriod());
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
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				StockApplication app = ((StockApplication) getApplication());
				intent.putExtra("EXCHANGE_CODE", app.getExchange().getExchangeCode());
				intent.putExtra("SYMBOL_CODE", stock.getSymbolCode());
				intent.setClass(StockActivity.this, FundamentalCapitalIQActivity.class);
				intent.putExtra("PARAM_FC_SRC_CD", AppConfig.settings.getSourceCode());
				context.startActivity(intent);
			}
		}
		
	}
	/**
	 * Fetches a chart image URL for the request values and chartPeriod, retrying on null, then
	 * downloads the bitmap. An error shows errorDialog. An empty URL or a failed download leaves
	 * the bitmap null, which shows the no-chart text.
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
				while (retryCount < AppConfig.maxRetries && chartUrl == null) {
					chartUrl = QcHttpConnectUtil.getChartImage(params[0], chartPeriod);
					retryCount++;
				}
				retryCount = 0;
				if (chartUrl == null) {
					throw new Exception("ERROR_1030-Fail To Get Line Chart Details.\nPlease try again later.\nThanks.");
				}
				if (chartUrl.trim().length() > 0) {
					try {
						bitmap = QcHttpConnectUtil.loadBitmap(chartUrl);
					}
					catch (Exception e) {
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
					error = null;
				}
				if (bitmap!=null) {
					chartImageView.setVisibility(View.VISIBLE);
					chartImageView.setScaleType(ImageView.ScaleType.FIT_XY);
					// Clearing the resource first drops the previous chart before the new bitmap
					// is set.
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
		
		/**
		 * Page view passed to execute and kept for onPostExecute. The task fetches articles for
		 * baseSymbol and brokerCode over NewsApi's date range and rebuilds the news table; a null
		 * or empty result, or one that parses to no items, shows the no-news label.
		 */
		View view;
		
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
			noNewsLabel = (TextView) pageViews.get(6).findViewById(R.id.noResultsFoundView);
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
						String temp = items.get(newsIndex).getHeadline();
						if (temp.contains("</Origin>") || temp.contains("</origin>")) {
							// Tagged headlines are stripped and upper-cased; other headlines keep
							// their case.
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
	 * Loads the stock's quote, then sets up everything that depends on it. The background step
	 * requests quote type 1 with retries and parses it into stock. On error, the dialog's OK
	 * closes the screen. On success it applies market config, fills the header, attaches both
	 * quote sources to this stock, binds the header badges and builds the pager at currentPage.
	 */
	private class QuoteLoadTask extends AsyncTask<View, Void, String[]> {
		
		private Exception error = null;
		/**
		 * True only when this task showed progressDialog itself, so the task never dismisses a
		 * dialog that another caller showed.
		 */
		private boolean dialogShowing = false;
		
		@Override
		protected void onProgressUpdate(Void... values) {
			try {
				if(!progressDialog.isShowing()) {
					progressDialog.setMessage(getResources().getString(R.string.refreshing_stock_details));
					if(!isFinishing()) {
						progressDialog.show();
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
				if(!progressDialog.isShowing()) {
					progressDialog.setMessage(getResources().getString(R.string.refreshing_stock_details));
					if(!isFinishing()) {
						progressDialog.show();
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
				while(retryCount < AppConfig.maxRetries && resultString == null) {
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
			// stock is replaced only when a response arrived; after an error it keeps its previous
			// value.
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
					if (progressDialog != null && progressDialog.isShowing() && dialogShowing) {
						progressDialog.dismiss();
						dialogShowing = false;
					}
					errorDialog.setMessage(error.getMessage());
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
					String suffix = stock.getSymbolCode().substring(
						stock.getSymbolCode().lastIndexOf(".")+1, stock.getSymbolCode().length());
					// Stays null when no exchange suffix matches, and null is then passed to
					// setupConfig.
					String index = null;
					// Visible exchanges and exchange names are parallel lists: the name at the
					// position of the matching suffix is passed to setupConfig.
					for(int ctr=0; ctr < AppLogger.getVisibleExchanges().size(); ctr++) {
						if(suffix.equals(AppLogger.getVisibleExchanges().get(ctr))) {
							index = AppLogger.getExchangeNames().get(ctr);
							break;
						}
					}
					AppConfig.setupConfig(StockActivity.this, prefs, index);
					updateQuoteViews();
					quoteFeed = ((StockApplication) getApplication()).getQuoteRefresher();
					if(quoteFeed == null) {
						if (AppConfig.sessionExpired) {
							StockActivity.this.finish();
						}
						else {
							// A refresher kept on StockApplication is reused; a new one polls at
							// the REFRESH_RATE preference, 5 when unset.
							int refreshRate = prefs.getInt("REFRESH_RATE", 5);
							quoteFeed = new QuoteRefresher2(AppConfig.qcSession.getServer(), stockCodes, refreshRate);
							quoteFeed.start();
							((StockApplication) getApplication()).setQuoteRefresher(quoteFeed);
						}
					}
					quoteFeed.setListener(StockActivity.this);
					// Codes are set on every load so a reused refresher polls this stock.
					quoteFeed.setStockCodes(stockCodes);
					if (quoteFeed.isPaused()) {
						quoteFeed.resume();
					}
					
					quoteStreamer = ((StockApplication) getApplication()).getQuoteStream();
					if (quoteStreamer == null) {
						if (AppConfig.sessionExpired) {
							StockActivity.this.finish();
						} 
						else {
							quoteStreamer = new QuoteStream(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));
							// Here the byte parameters depend on hasAtpServer, while onResume
							// checks isCustomStreamerEnabled.
							if (AppConfig.settings.hasAtpServer()) {
								quoteStreamer.setUserParamBytes(AppConfig.userParamBytes);
							}
							quoteStreamer.start();
							((StockApplication) getApplication()).setQuoteStream(quoteStreamer);
						}
					}
					quoteStreamer.setListener(StockActivity.this);
					bindScreenerClicks(stock);
					// A new adapter makes the pager instantiate its pages again, which restarts
					// their loaders.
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
								case 0:
									// Page 0 is an empty padding page; landing on it moves on to
									// page 1.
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
									// autoRotate makes live ticks reload the depth table while
									// this page is shown.
									autoRotate = true;
									break;
								
								case 3:
									selectBottomTab(imgTrendA, 3);
									
									// Only the chart page listens for the device turning.
									orientationListener.enable();
									autoRotate = false;
									break;
								case 4:
									selectBottomTab(bottomBarDot4, 4);
									orientationListener.disable();
									// Time and sales loads the latest trades when nothing is held
									// yet, and loads newer trades when the interval setting has
									// changed since the last load.
									if (quoteItems.size() == 0) {
										loadingLayout = (LinearLayout) pageViews.get(position).findViewById(R.id.linearProgressBar);
										loadingLayout.setVisibility(View.VISIBLE);
										TabContentLoader tabContentLoader = new TabContentLoader(DataFreshness.NEW);
										tabContentLoader.execute(pageViews.get(position));
									}
									else {
										if (lastNewsRefresh != AppConfig.settings.getRefreshInterval()) {
											TabContentLoader tabContentLoader = new TabContentLoader(DataFreshness.NEW);
											tabContentLoader.execute(pageViews.get(position));
										}
									}
									break;
								
								case 5:
									selectBottomTab(bottomBarDot5, 5);
									orientationListener.disable();
									
									autoRotate = false;
									if (depthRefreshInterval != AppConfig.settings.getRefreshInterval()) {
										DepthLoadTask depthLoadTask = new DepthLoadTask();
										depthLoadTask.execute(pageViews.get(position));
									}
									break;
								case 6:
									selectBottomTab(bottomBarDot6, 6);
									orientationListener.disable();
									autoRotate = false;
									break;
								case 7:
									// Without the fundamentals page, index 7 is the trailing empty
									// page and moves back to 6; with it, index 8 is the trailing
									// page and moves back to 7.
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
					// Only a dialog this task showed is dismissed.
					if (progressDialog.isShowing() && dialogShowing) {
						progressDialog.dismiss();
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
	 * Loads the extended quote into previousQuote with retries, then fills the details page
	 * through bindStockDetail. On error, the dialog's OK closes the screen.
	 */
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
				while (retryCount < AppConfig.maxRetries && xmlResult == null) {
					retryCount++;
					xmlResult = QcHttpConnectUtil.getImageQuote6(stockCode);
				}
				retryCount = 0;
				if (xmlResult == null)
					throw new Exception("ERROR_1035-Fail To Get Quote Details.\nPlease try again later.\nThanks.");
			} catch (Exception ex) {
				e = ex;
			}
			
			// previousQuote keeps its old value when no response arrives.
			if (xmlResult != null) 
				previousQuote = QuoteParser.parseStockInfo(xmlResult, stockCode);
	    	
			return null;
		}

		@Override
	    protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			if (!isFinishing()) {
				if(progressDialog != null){
					if (progressDialog.isShowing() && progressShowing) {
						progressDialog.dismiss();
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
	        	if (!progressDialog.isShowing()) {
	        		progressDialog.setMessage(getResources().getString(R.string.fetching_stock_info_msg));
	        		if (!isFinishing()) {
	        			progressDialog.show();
	        			this.progressShowing = true;
	        		}
	        	}
	        }
	        catch (Exception ex) {
	        	ex.printStackTrace();
	        }
		}
	}
	
	/**
	 * Loads up to 100 trades per call for the time and sales page and merges them into quoteItems.
	 * NEW asks for ids above the newest one held and OLD for ids below the oldest one held. With
	 * nothing held, it asks for the 100 ids ending at the larger of the stock's last trade id and
	 * AppConfig.defaultLastCount. onPostExecute redraws the whole table from quoteItems through
	 * showTimeSales.
	 */
	private class TabContentLoader extends AsyncTask<View, Void, View>{
		
		private Exception e = null;
		private DataFreshness fetchDirection = DataFreshness.NEW;
		private List<TimeSale> fetchedItems = new ArrayList<TimeSale>();		
		/**
		 * Parts of the stock's exchange code split at dots; the second part is compared with
		 * AppConfig.tradeTypeCode.
		 */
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
     			isDataLoaded = false;
     			isAutoRefresh = false;
     			strSplit = stock.getExchangeCode().split("\\.");
		
				if ( quoteItems.size() > 0 ) {
				
					// Worked example: with newest held id 500, this asks for ids 501 to 600.
					if (fetchDirection == DataFreshness.NEW) {
						index1 = quoteItems.get(0).getId() + 1;
						index2 = index1 + 99;
					}
					else if (fetchDirection == DataFreshness.OLD){
						// Up to 100 ids before the oldest one loaded
						index2 = quoteItems.get(quoteItems.size() - 1).getId() - 1;
						
						// Worked example: oldest held id 400 asks for 300 to 399, and oldest held
						// id 50 asks for 0 to 49.
						if (index2 <= 99) index1 = 0; else index1 = index2 - 99;
					} 

				} else {
					
					// Worked example with nothing held: a last trade id of 1234 above the default
					// count asks for 1135 to 1234; a lower last trade id uses the default count
					// instead.
					if(stock.getLastTradeId() > AppConfig.defaultLastCount){
						index2 = stock.getLastTradeId();
					}else{
						index2 = AppConfig.defaultLastCount; // Falls back to the configured count when the last trade id is lower
					}
					
					// The -1 case takes the trade count less one, and 99 when that is also -1.
					if ( index2 == -1 ) {
						index2 =  (int) (stock.getTradeCount() - 1);
						
						Log.d("SoniaInvestigate: -1", String.valueOf(index2));
						
						if ( index2 == -1 )
							index2 = 99;
					}
					
					if (index2 <= 99) {
						index1 = 0;
					}
					else {
						index1 = index2 - 99;
					}
				}
				// When index2 is below index1, for example an older page below oldest id 0 (0 to
				// -1), no request is made and isDataLoaded stays false.
				if(index2 >= index1){
					quoteResult = QcHttpConnectUtil
							.getTransactionTimeSales(stockCode, index1, index2);
					// Both branches parse the same way; the match only sets isAutoRefresh.
					if(strSplit[1].equals(AppConfig.tradeTypeCode)){
						fetchedItems = QuoteParser
								.parseTimeSales(quoteResult);
						isAutoRefresh = true;
						
					}else{
						fetchedItems = QuoteParser
								.parseTimeSales(quoteResult);
					}
					
					if ( fetchedItems.size() > 0 ) {
						if(quoteItems.size() > 0){
							
							// AppConfig.firstLoadedId records the batch's first id before the
							// batch is reversed.
							AppConfig.firstLoadedId = fetchedItems.get(0).getId();
							
							// both these values are INT;
							int firstLoadedOnHAND = quoteItems.get(0).getId();
							int fetchedFirstLoaded = fetchedItems.get(0).getId();
							Collections.reverse(fetchedItems);
							// The batch goes in front when its first id is above the newest one
							// held, and behind otherwise; the paging above reads index 0 as the
							// newest and the last index as the oldest.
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
					isDataLoaded = true;
				}
				// 0 when nothing is held.
				AppConfig.latestLoadedId = quoteItems.size() > 0 ? quoteItems.get(0).getId() : 0;
			}
			catch (Exception ex) {
				e = ex;
			}
			
			return params[0];
	    }
	    
	    @Override
	    protected void onPostExecute(View result) {
			super.onPostExecute(result);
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
			// Records the interval this load used, which onPageSelected compares against.
			lastNewsRefresh = AppConfig.settings.getRefreshInterval();
		}
	}	
	
	// Paging direction for time-and-sales data
	public enum DataFreshness {
		NEW, OLD
	}
	
	/**
	 * Loads business done deals for stockCode in one request without retries and passes them to
	 * populateBusinessDone; an error shows errorDialog instead. onPreExecute records the interval
	 * this load used, for onPageSelected.
	 */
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
        		populateBusinessDone(result, quotes);
    		}
		}
		
		@Override
		protected void onPreExecute() {
			depthRefreshInterval = AppConfig.settings.getRefreshInterval();
		}
	}
	
	/**
	 * Loads the stock's news update feed with retries and calls populateNews.
	 */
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
			// newsItems is cleared before parsing, so an error both shows errorDialog and leaves
			// the no-news label shown.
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
	
	/**
	 * Fetches the user's watchlists into quoteList so the stock can be added to one. onPreExecute
	 * reads the user parameter and sender code from preferences and shows the progress dialog. A
	 * failed authentication stops both quote sources and login polling and shows the key-expired
	 * screen; other errors show errorDialog, whose OK closes the screen.
	 */
	private class WatchlistAddTask  extends AsyncTask<Void, Void, Exception> {
		
		String userParam = null;
		String senderCode = null;
		private boolean progressShowing = false;
		
		@Override
		protected Exception doInBackground(Void... nothing) {
			String userProfileResult = null;
			Map<String, Object> queryMap = new HashMap<String, Object>();
			
			if (AppConfig.settings.isUserParamInBytes()) {
				queryMap.put("USERPARAMINBYTE", AppConfig.userParamBytes);
			}
			else {
				queryMap.put("USERPARAM", this.userParam);
			}
			queryMap.put("SENDER_CODE", this.senderCode);
			
			try {
				userProfileResult = ApiClient.getWatchlists(queryMap);
				while (retryCount < AppConfig.maxRetries && userProfileResult == null) {
					retryCount++;
					userProfileResult = ApiClient.getWatchlists(queryMap);
				}
				retryCount = 0;
				if(userProfileResult != null){
					quoteList = ResponseParser
					.parseWatchlists(userProfileResult);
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
					if (progressDialog != null) {

						// Dismisses only a dialog this task showed.
						if (progressDialog.isShowing() && progressShowing) {
							progressDialog.dismiss();
							progressShowing = false;

						}
					}
					if (result instanceof FailedAuthenicationException) {
						if (quoteFeed != null)
							quoteFeed.stop();
						if (quoteStreamer != null)
							quoteStreamer.stop();
						if (LoginActivity.pollingThread != null)
							LoginActivity.pollingThread.stop();

						showEncryptionKeyExpired();
					} else {
						errorDialog.setMessage(result.getMessage());
						errorDialog.setButton(getResources().getString(
								R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						});
						if (!isFinishing())
							errorDialog.show();
					}
				}else{
					if (!isFinishing()) {

						if(progressDialog != null){
							if (progressDialog.isShowing() && progressShowing) {
								progressDialog.dismiss();
								progressShowing = false;
							}
				        }
						
					}
					// With no watchlist yet, WatchlistMenu's new-watchlist dialog opens with id
					// "0"; otherwise the names go to the picker.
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
						// the same Watchlist.
						String[] watchlistArr = new String[quoteList.size()];
						for (Watchlist q : quoteList) {
							watchlistArr[count] = q.getName();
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
				if (!progressDialog.isShowing()) {
					progressDialog.setMessage(getResources().getString(
							R.string.retrieving_watchlist_msg));
					if (!StockActivity.this.isFinishing()) {
						progressDialog.show();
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
				if (!progressDialog.isShowing()) {
					progressDialog.setMessage(getResources().getString(
							R.string.retrieving_watchlist_msg));
					if (!StockActivity.this.isFinishing()) {
						progressDialog.show();
						this.progressShowing = true;
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Runs addToWatchlist with the watchlist id, the watchlist name and the stock code, and
	 * returns the name for the confirmation toast. authFailed, set when authentication fails,
	 * takes priority over any other error and shows the key-expired screen.
	 */
	private class AddToWatchlistTask extends AsyncTask<String, Void, String> {
		private Exception e = null;
		
		@Override
		protected String doInBackground(String... params) {
			try {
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
	        	if (authFailed) {
	        		showEncryptionKeyExpired();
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
	
	/**
	 * Checks the chosen watchlist before adding to it: it fetches that list's stock codes through
	 * retrieveWatchlistDetails by currentStock's id. A full list, when limits are on, shows the
	 * limit dialog; a list that already holds stockCode shows the duplicate dialog, whose OK
	 * reopens the picker; otherwise AddToWatchlistTask adds the stock.
	 */
	private class AddStockTask extends AsyncTask<List<String[]>, Void, String[]> {
		private Exception e = null;
		private String senderCode;
		private String[] extraResult;
		
		@Override
		protected String[] doInBackground(List<String[]>... params) {
			// senderCode here holds the picked watchlist name from showWatchlistDialog and is
			// passed on as AddToWatchlistTask's name parameter.
			this.senderCode = params[0].get(1)[0];

			try {
				this.extraResult = retrieveWatchlistDetails(currentStock.getId());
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
					showEncryptionKeyExpired();
					return;
				}
				if (e != null) {
					errorDialog.setMessage(e.getMessage());
					if (!isFinishing()) errorDialog.show();
				}
				else if (AppConfig.settings.isWatchlistLimited() & (this.extraResult.length >= AppConfig.settings.getMaxStocksPerWatchlist())) {
					AlertDialog defaultDialog = new AlertDialog.Builder(StockActivity.this)
							.setTitle(getResources().getString(R.string.max_stock_per_watchlist_title))
							.setMessage(getResources().getString(R.string.max_stock_per_watchlist_msg) + " :" + AppConfig.settings.getMaxStocksPerWatchlist())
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
					// A duplicate is an exact match with the full stockCode.
					for (int i=0; i<this.extraResult.length; i++) {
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
										showWatchlistDialog(watchlistArr);
									}
						        }).create();
						if (!isFinishing()) 
							defaultDialog.show();
					}
					else {
						String[] strParams = {currentStock.getId(), this.senderCode, stockCode};
						new AddToWatchlistTask().execute(strParams);
					}
				}	
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Loads market depth and renders it with updateBidAskTable. onPreExecute copies the current
	 * levels as the previous snapshot. The background step replaces bidAskList with levels from
	 * the image depth feed or from a type 2 quote, by setting, retrying on null. On success the
	 * levels are also stored on stock.
	 */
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
					while (retryCount < AppConfig.maxRetries && response == null) {
						retryCount++;
						response = QcHttpConnectUtil.getImageDepth(stockCode,AppConfig.getMarketCode(currentSymbol));
					}
					retryCount = 0;

					if (response != null) {
						bidAskList = QuoteParser.parseImageDepth(response);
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

	/**
	 * Turns the static chartDuration into chart request values and calls startFetch from the
	 * background thread, then wires the range labels on the main thread. A chartDuration outside 0
	 * to 5 starts no load.
	 */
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

	/**
	 * Saves a watchlist name under the fixed watchlist id "1", retrying while the call reports
	 * failure, then adds the stock to that watchlist through AddToWatchlistTask. Any failure,
	 * including exhausted retries, shows errorDialog.
	 */
	private class SymbolLookupTask extends AsyncTask<String, Void, String> {

		String favoriteId;
		Exception error = null;

		SymbolLookupTask() {
			this.favoriteId = "1";
		}

		@Override
		protected String doInBackground(String... favMsA) {

			String favoriteName = favMsA[0];

			boolean status = false;
			String userParam = prefs.getString("ATP_USER_PARAM", null);
			String senderCode = prefs.getString("SENDER_CODE", null);
			// ATP_PARAM_STRING is sent unchanged as PARAM_STRING.
			String paramString = prefs.getString("ATP_PARAM_STRING", null);

			Map<String, Object> requestParams = new HashMap<String, Object>();
			requestParams.put("FAVORATE_ID", this.favoriteId);
			// Only one form of the user parameter is sent, chosen by the isUserParamInBytes
			// setting.
			if (AppConfig.settings.isUserParamInBytes()) {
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
				return null;
			}
		}

		@Override
		protected void onPostExecute(String favoriteName) {
			try {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();

				if (error == null) {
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
				// If progressDialog is null, this throws, and the catch below only logs it.
				if (!progressDialog.isShowing()) {
					progressDialog.setMessage(getResources().getString(
							R.string.dialog_progress_loading));
					if (!StockActivity.this.isFinishing())
						progressDialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Does no background work; it only defers the fundamentals menu setup to a later turn of the
	 * main thread. A non-empty fundamentals URL setting selects setupFundamentalCapitalIqMenu, and
	 * otherwise the permission-based setupFundamentalMenu is used.
	 */
	private class ViewSwitchTask extends AsyncTask<View, Void, View> {

		@Override
		protected View doInBackground(View... view) {
			return view[0];
		}

		@Override
		protected void onPostExecute(View view) {
			super.onPostExecute(view);
			
			if (AppConfig.settings.getFundamentalUrl().length() > 0)
				setupFundamentalCapitalIqMenu(view);
			else
				setupFundamentalMenu(view);
		}
	}

	/**
	 * Serves the pre-inflated pageViews by position and starts each page's loader when the page is
	 * instantiated: details, depth, chart, business done, news from the first enabled source, and
	 * the fundamentals menu. Pages 0 and 4 and the trailing page start nothing here; time and
	 * sales loads from onPageSelected. Pages are instantiated again whenever the pager brings them
	 * back into range, so their loads repeat then.
	 */
	private class StockPagerAdapter extends PagerAdapter {

		/**
		 * Page views are reused, so each one is removed here before instantiateItem adds it again.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) pageViews.get(position));
		}

		@Override
		public int getCount() {
			// Must match the size of pageViews: 9 with the fundamentals page, 8 without.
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
					// The chart cells are looked up here because ChartTask, ChartLoadTask and
					// bindChartDurations read these fields.
					chartWebView = (WebView) pageViews.get(position).findViewById(R.id.stockChartWebView);
					chartImageView = (ImageView) pageViews.get(position).findViewById(R.id.chartImageView);
					noChartView = (TextView) pageViews.get(position).findViewById(R.id.noChartFoundView);
					chartProgressBar = (ProgressBar) pageViews.get(position).findViewById(R.id.chartProgressBar);
	
					chartImageView.setVisibility(View.GONE);
					chartProgressBar.setVisibility(View.VISIBLE);
					
					new ChartTask().execute(new View[] { pageViews.get(position) });
					break;
				case 5:
					new DepthLoadTask().execute(new View[] { pageViews.get(position) });
					break;
				case 6:
					noNewsLabel = (TextView) pageViews.get(position).findViewById(R.id.noResultsFoundView);
					loadingLayout = (LinearLayout) pageViews.get(position).findViewById(R.id.linearProgressBar);

					loadingLayout.setVisibility(View.VISIBLE);
					noNewsLabel.setVisibility(View.GONE);
					
					// News source order: the news feed setting first, then stock news by base
					// symbol, and otherwise the news update feed.
					if (AppConfig.settings.isNewsFeedEnabled())
						new StockDataLoadTask().execute(new View[] { pageViews.get(position) });
					else if (AppConfig.settings.isStockNewsEnabled()) {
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

			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View) object;
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

	}

	// rethrows any exception unchanged from methods that do not declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Type erasure makes this cast unchecked, so the exception leaves untouched; the
		// RuntimeException return type only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}

}

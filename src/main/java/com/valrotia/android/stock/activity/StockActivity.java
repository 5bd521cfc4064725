package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.FailedAuthenicationException;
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
import com.valrotia.android.stock.model.NewsItem;
import com.valrotia.android.stock.model.StockInfo;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.model.TimeSale;
import com.valrotia.android.stock.util.ApiClient;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.util.NumberFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ph.com.utrade.stock.R;

public class StockActivity extends MainActivity implements View.OnTouchListener, QuoteRefresher2.QuoteListener, QuoteStream.QuoteListener, WatchlistMenu.WatchlistMenuListener {

    public enum RecordState {
        NEW,
        OLD
    }

    public static int chartDuration;
    public static boolean hasExtraTab;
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
    private QuoteRefresher2 quoteFeed;
    private ImageView bottomBarDot9;
    private QuoteStream quoteStreamer;
    private WebView chartWebView;
    private StockQuote currentQuote;
    private String lastTradeTime;
    private FundamentalsLaunchTask quoteTask;
    private int chartPeriod;
    private String stockCode;
    private int currentPage;
    private String baseSymbol;
    private int screenHeight;
    private StockApplication app;
    public String currentSymbol;
    private int newsIndex;
    private Exchange marketInfo;
    private StockInfo stock;
    private int pageCount;
    private String brokerCode;
    private StockInfo previousQuote;
    private boolean autoRotate;
    private int screenWidth;
    private TextView lotSizeLabel;
    private List<View> pageViews;
    private ImageView imgTrendJ;
    private TextView openLabel;
    private List<StockQuote> quotes;
    private ImageView imgTrendK;
    private TextView epsLabel;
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
    private ProgressDialog progressDialog;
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
    private int retryCount = 0;
    private boolean isRefreshing = false;

    private View.OnClickListener onTabClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // The session timer is cancelled only while the session is not idle. quoteTask keeps
            // only the task started most recently.
            if (sessionTimer!=null) {
                if (!sessionIdle) sessionTimer.cancel();
            }
            quoteTask = new FundamentalsLaunchTask(StockActivity.this, v);
            quoteTask.execute();
        }
    };

    private View.OnClickListener fundamentalMenuListener= new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            // This broker code is read from the preferences and shadows the brokerCode field.
            String brokerCode = prefs.getString("BROKER_CODE", "");
            String userName = prefs.getString("USER_NAME", "");
            Intent i = null;
            // Key person, shareholding, announcement and financial report map to packages 1 to 4.
            // Every other button, such as synopsis or company info, sends "0".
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

    private ArrayList<TimeSale> quoteItems = new ArrayList<TimeSale>();
    private boolean isResearchLoaded = false;
    private boolean brokersheetLoaded = false;
    private boolean isChartReady = false;

    final Handler quoteHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // msg.obj must be a List<StockQuote2>; the unchecked cast fails on any other payload.
            List<StockQuote2> vals=(List<StockQuote2>)msg.obj;
            updateQuote(vals);
        }
    };

    // Element 2 is the session status ("0" = valid), element 1 the message to show.
    final Handler sessionExpiredHandler =  new Handler(){
        @Override
        public void handleMessage(Message msg) {
            List<String> vals=(List<String>)msg.obj;
            if ((vals!=null) && (vals.size()>2)) {
                if (!vals.get(2).equals("0")) {
                    // The feeds and the polling thread are shut down before the dialog, so no
                    // updates arrive behind it. The dialog is skipped if the activity is already
                    // finishing.
                    if (menuController.isShowing())
                        menuController.hide();
                    if (quoteFeed!=null)
                        quoteFeed.stop();

                    if (quoteStreamer!=null)
                        quoteStreamer.close();

                    if (LoginActivity.pollingThread != null) {
                        LoginActivity.pollingThread.close();
                    }
                    if (!StockActivity.this.isFinishing()) {
                        showSessionExpired(vals.get(1));
                    }
                }
            }
        }
    };

    /**
     * Holds either "TRKD" for news or the configured research source. The news tabs switch it, and
     * both the empty-list message and the next StockDataLoadTask depend on it.
     */
    private String exchangeCode = "TRKD";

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
                // The first call is not counted, so up to 1 + AppConfig.maxRetry calls are made;
                // with maxRetry 3 that is at most four requests. The loop ends early as soon as a
                // non-null response arrives.
                while (retryCount < AppConfig.maxRetry && response == null) {
                    retryCount++;
                    response = ApiClient.getWatchlistDetails(params);
                }
                // retryCount is a field, so it is reset here, before the next watchlist request
                // starts counting again.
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
                    quoteStreamer.close();
                }
                if (LoginActivity.pollingThread != null) {
                    LoginActivity.pollingThread.close();
                }
                throw e;
            }
            return ResponseParser.parseWatchlistDetails(response);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private void hideErrorPanel() {
        errorLayout.setVisibility(View.GONE);
        // The iBillionaire panel is shown again only when charts are enabled; otherwise it stays
        // as it was.
        if (!AppConfig.settings.isChartDisabled()) {
            iBillionaireLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when any of the first six positions of the property is enabled. A missing
     * property, or an error while reading it, yields false.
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

    private void populateBusinessDone(View view, List<BusinessDeal> deals) {
        if (view == null) {
            return;
        }
        TableLayout doneTable = null;
        try {
            LinearLayout noRecordsLayout = (LinearLayout)view.findViewById(R.id.noRecords);
            doneTable = (TableLayout)view.findViewById(R.id.doneTable);
            doneTable.removeAllViews();
            // The label lists are rebuilt on each call, so they hold only the rows of the latest
            // deal list.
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
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: each row is full width and as tall
                // as its content.
                row.setLayoutParams(new TableLayout.LayoutParams(-1, -2));
                row.setWeightSum(1.0f);
                View rowView = getLayoutInflater().inflate(R.layout.businessdone_row, null);

                TextView priceLabel = (TextView)rowView.findViewById(R.id.priceLabel);
                priceLabel.setText(NumberFormatter.formatPrice(deal.getPrice()));
                // The colour compares the price with the reference price: red below, green above,
                // and opaque black (0xFF000000) when equal.
                if (deal.getPrice() < stock.getReferencePrice()) {
                    priceLabel.setTextColor(getResources().getColor(R.color.timeSales_Red));
                } else if (deal.getPrice() > stock.getReferencePrice()) {
                    priceLabel.setTextColor(getResources().getColor(R.color.timeSales_Green));
                } else {
                    priceLabel.setTextColor(-16777216);
                }
                priceLabels.add(priceLabel);

                TextView buyVolumeLabel = (TextView)rowView.findViewById(R.id.bVolLabel);
                // Volumes are converted with the configured volume unit and the stock's lot size.
                // Total, buy and sell must use the same conversion so their percentages stay
                // consistent.
                long buyVolume = deal.getBuyVolume(AppConfig.settings.getVolumeUnit(), stock.getLotSize());
                buyVolumeLabel.setText(NumberFormatter.formatVolume(buyVolume));
                buyVolumeLabels.add(buyVolumeLabel);

                TextView buyPercentLabel = (TextView)rowView.findViewById(R.id.bVolPercentLabel);
                long totalVolume = deal.getTotalVolume(AppConfig.settings.getVolumeUnit(), stock.getLotSize());
                // The percentages are computed in double, so a zero totalVolume gives NaN or
                // Infinity instead of throwing. For example, buy 300 of total 1200 gives 25.0.
                buyPercentLabel.setText(NumberFormatter.formatPercent((double) buyVolume / (double) totalVolume * 100.0));
                buyVolumePercentLabels.add(buyPercentLabel);

                TextView sellVolumeLabel = (TextView)rowView.findViewById(R.id.sVolLabel);
                long sellVolume = deal.getSellVolume(AppConfig.settings.getVolumeUnit(), stock.getLotSize());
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
            if (deals.isEmpty()) {
                noRecordsLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (doneTable != null) {
                doneTable.destroyDrawingCache();
            }
        }
    }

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

            // noNewsLabel is not looked up here; it must already be assigned before this runs.
            if (newsList.size() > 0) {
                noNewsLabel.setVisibility(View.GONE);

                NewsAdapter newsAdapter = new NewsAdapter(this, newsList);

                newsListView.setAdapter(newsAdapter);
                newsListView.setVisibility(View.VISIBLE);
            } else {
                newsListView.setVisibility(View.GONE);
                noNewsLabel.setVisibility(View.VISIBLE);
                // Which empty message is shown depends on whether the news or the research source
                // was selected last.
                if(exchangeCode.equalsIgnoreCase("TRKD"))
                    noNewsLabel.setText(getResources().getString(R.string.stock_no_news));
                else
                    noNewsLabel.setText(getResources().getString(R.string.stock_no_research));
            }

            newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    // position indexes newsList, which is the same list the adapter was built
                    // from.
                    NewsItem item = newsList.get(position);

                    Intent intent = new Intent();
                    intent.setClass(StockActivity.this, ElasticNewsDetailsActivity.class);
                    intent.putExtra("NEWS_SOURCE", item.getSource());
                    intent.putExtra("NEWS_ID", item.getId());
                    startActivity(intent);
                }
            });

            // Selecting a tab highlights it, clears the other tab, hides the list, and reloads the
            // data for the same view with the new source.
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
            permission = AppConfig.stockPermissions.get(currentSymbol);

            // Index i ties three things together: the button, its caption, and permission position
            // i. The add order above (synopsis, company info, announcement, key person,
            // shareholding, financial report) must therefore match the permission string's
            // positions 0 to 5.
            for (int i = 0; i < mainbtnlist.size(); i++) {
                mainbtn=mainbtnlist.get(i);
                txtview=txtviewlist.get(i);
                if (!DeviceUtil.isEnabledAt(permission, i)) {
                    // A denied entry is dimmed to alpha 80 of 255 and gets no click listener. Only
                    // permitted entries start FundamentalsLaunchTask.
                    mainbtn.setEnabled(false);
                    ((ImageButton)mainbtn).getBackground().setAlpha(80);

                    txtview.setTextColor(txtview.getTextColors().withAlpha(80));

                } else {
                    mainbtn.setOnClickListener(onTabClickListener);
                }
            }

            askText = (TextView)findViewById(R.id.txtFundamentalNewsLabel);
            askText.setText(AppConfig.settings.getFundamentalNewsLabel());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mainbtnlist.clear();
            txtviewlist.clear();
        }
    }

    private void setupFundamentalCapitalIqMenu(View view) {
        List<ImageButton> mainbtnlist = new ArrayList<ImageButton>();
        mainbtnlist.add((ImageButton)view.findViewById(R.id.btnSynopsis));
        mainbtnlist.add((ImageButton)view.findViewById(R.id.btnCompanyInfo));
        mainbtnlist.add((ImageButton)view.findViewById(R.id.btnAnnouncement));
        mainbtnlist.add((ImageButton)view.findViewById(R.id.btnKeyPerson));
        mainbtnlist.add((ImageButton)view.findViewById(R.id.btnShareholdingSummary));
        mainbtnlist.add((ImageButton)view.findViewById(R.id.btnFinancialReport));

        // Unlike setupFundamentalMenu, every button here gets the listener, with no permission
        // check. view must not be null.
        for (int i=0; i < mainbtnlist.size(); i++) {
            ((ImageButton)mainbtnlist.get(i)).setOnClickListener(fundamentalMenuListener);
        }

        // With the TRKD news source, both the second menu row and tl2 are hidden.
        if (AppConfig.settings.getNewsSource().equals("TRKD")) {
            LinearLayout tl2 = (LinearLayout)view.findViewById(R.id.tlFundamentalCapitalIQMenuRow2);
            tl2.setVisibility(View.GONE);
            tl2 = (LinearLayout)view.findViewById(R.id.tl2);
            tl2.setVisibility(View.GONE);
        }

        askText = (TextView)view.findViewById(R.id.txtFundamentalNewsLabel);
        askText.setText(AppConfig.settings.getResearchLabel());
    }

}

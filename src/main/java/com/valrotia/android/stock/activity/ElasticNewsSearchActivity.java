/*
 * Lists news or research items for a source and category, either as a browse of recent items or as
 * a keyword search whose parameters come from the intent. onCreate reads the extras, fills in the
 * date window and page size for browse mode, sets the heading and starts NewsSearchTask. The task
 * fetches the raw response off the main thread and, in onPostExecute, parses it into the list, or
 * shows the empty view or an error. Tapping an item opens ElasticNewsDetailsActivity with that
 * item's source and id. onResume attaches this activity to the quote stream, and messageHandler
 * ends the session when a status other than "0" arrives.
 */
package com.valrotia.android.stock.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.NewsParser;
import com.valrotia.android.stock.QuoteParser;
import com.valrotia.android.stock.LoadingIndicator;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.SessionTimer;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.custom.NewsAdapter;
import com.valrotia.android.stock.model.NewsItem;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import java.util.ArrayList;
import java.util.List;

import ph.com.utrade.stock.R;

public class ElasticNewsSearchActivity extends MainActivity implements QuoteStream.QuoteListener{

    private ArrayList<NewsItem> newsItems;
    private ListView newsListView;
    private TextView resultsTitleView;
    private TextView noResultView;
    private ProgressDialog progressDialog;
    private QuoteStream newsManager;

    private String newsSource;
    private String newsCategory;
    private String fromDate;
    private String toDate;
    private String keyword;
    private String sortOrder = "";
    private String titleText;
    private String categoryName;

    /**
     * Shared with NewsSearchTask and reset after each fetch. It counts retries only, not the first
     * call.
     */
    private int retryCount = 0;
    private int resultCount;
    /**
     * Changed only in browse mode. offset stays 0 in this class, so only the first page of up to
     * pageSize items is requested.
     */
    private int pageSize = 100;
    private int offset = 0;

    /**
     * Used as given only when there is no extras bundle. With extras, it is replaced by
     * NEWS_TARGET in search mode or by an empty string in browse mode.
     */
    private String target = "3";

    private boolean isSearch = false;

    /**
     * A reply with three or more entries whose entry 2 is not "0" stops the stream and the polling
     * loop, closes the menu and shows entry 1 as the session-expired message.
     */
    final Handler messageHandler = new Handler() {

        public void handleMessage(Message msg) {

            List<String> response = (List<String>) msg.obj;
            if (response != null) {
                if (response.size() > 2) {
                    if (!response.get(2).equals("0")) {
                        if (newsManager != null) {
                            newsManager.stop();
                        }

                        LoadingIndicator pollingThread = LoginActivity.pollingThread;
                        if (pollingThread != null) {
                            pollingThread.stop();
                        }

                        if (menuController.isShowing()) {
                            menuController.dismiss();
                        }

                        if (!isFinishing()) {
                            showSessionExpired(response.get(1));
                        }
                    }
                }
            }
        }
    };

    /**
     * Passes the reply to messageHandler, so it is processed on the handler's thread.
     */
    @Override
    public void onStatusReceived(List<String> response) {

        Message msgObj = messageHandler.obtainMessage();
        msgObj.obj = response;
        messageHandler.sendMessage(msgObj);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (AppConfig.settings.isResearchModule()) {
            titleView.setText(getResources().getString(R.string.research_module_title));
        } else {
            titleView.setText(getResources().getString(R.string.news_module_title));
        }

        iconView.setImageResource(R.drawable.selector_back_button);
        iconView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                finish();
            }
        });
        menuButton.setVisibility(View.INVISIBLE);

        setContentView(R.layout.activity_elastic_news_search);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // Missing keys leave these fields unchanged, which means null for a new activity, and
            // they are passed to the request that way.
            if (extras.containsKey("NEWS_SOURCE")) {
                newsSource = extras.getString("NEWS_SOURCE");
            }
            if (extras.containsKey("NEWS_CATEGORY")) {
                newsCategory = extras.getString("NEWS_CATEGORY");
            }
            if (extras.containsKey("NEWS_CATEGORY_NAME")) {
                categoryName = extras.getString("NEWS_CATEGORY_NAME");
            }

            // getBoolean gives false when the key is absent, so a bundle without NEWS_IS_SEARCH
            // means browse mode and clears the search fields.
            isSearch = extras.getBoolean("NEWS_IS_SEARCH");
            if (isSearch) {
                keyword = extras.getString("NEWS_KEYWORD");
                target = extras.getString("NEWS_TARGET");
                fromDate = extras.getString("NEWS_FROM_DATE");
                toDate = extras.getString("NEWS_TO_DATE");
            } else {
                keyword = "";
                target = "";
                fromDate = "";
                toDate = "";
            }
        }

        newsListView = (ListView) findViewById(R.id.lv_elastic_news);
        resultsTitleView = (TextView) findViewById(R.id.tv_search_results_title);
        noResultView = (TextView) findViewById(R.id.tv_news_noresult);
        progressDialog = new ProgressDialog(this);
        newsItems = new ArrayList<NewsItem>();

        // Browse mode reads newsSource here, so callers need to supply NEWS_SOURCE. The window
        // always ends today. Research sources look back 30 days and ask for up to 100 items; other
        // sources look back 1 day and ask for up to 500. Dates use the yyyy-MM-dd form.
        if (!isSearch) {
            String today = DeviceUtil.getCurrentDate("yyyy-MM-dd");
            toDate = today;

            if (newsSource.equalsIgnoreCase(AppConfig.settings.getResearchSource())) {
                fromDate = DeviceUtil.addDays(today, -30);
                pageSize = 100;
                titleText = "Research Reports: " + categoryName;
            } else {
                fromDate = DeviceUtil.addDays(today, -1);
                pageSize = 500;
                titleText = categoryName;
            }

        } else {
            // In search mode the dates come from the extras, and pageSize keeps its default of
            // 100.
            titleText = "Search Results";
        }

        resultsTitleView.setText(titleText);

        // This is the only place in the class where a fetch is started.
        new NewsSearchTask().execute();

    }

    /**
     * Pauses the stream while the screen is hidden; onResume resumes it and sets this listener
     * again.
     */
    @Override
    public void onPause() {

        try {
            super.onPause();

            if (newsManager != null) {
                newsManager.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes the session timer and the stream only when they are paused, fetching the stream from
     * the application each time.
     */
    @Override
    protected void onResume() {

        super.onResume();

        SessionTimer sessionTimer = MainActivity.sessionTimer;
        if (sessionTimer != null) {
            if (sessionTimer.isPaused()) {
                sessionTimer.resume();
            }
        }

        StockApplication app = (StockApplication) getApplication();
        newsManager = app.getQuoteStream();
        if (newsManager != null && newsManager.isPaused()) {
            newsManager.setListener(this);
            newsManager.resume();
        }
    }

    /**
     * Makes one call, then retries while the response is null, up to AppConfig.maxRetries. A limit
     * of 3 allows at most 4 calls. An exception ends the retries at once and skips the counter
     * reset.
     */
    private class NewsSearchTask extends AsyncTask<Void, Void, Exception> {

        private Exception error;
        private String response;

        @Override
        protected Exception doInBackground(Void... params) {

            try {
                /** Getting Search Query Response **/
                response = QcHttpConnectUtil.getV2News(keyword, target, sortOrder, newsCategory, newsSource, fromDate, toDate, pageSize, offset);

                // Retry while no response, up to the configured limit
                while (response == null && retryCount < AppConfig.maxRetries) {
                    response = QcHttpConnectUtil.getV2News(keyword, target, sortOrder, newsCategory, newsSource, fromDate, toDate, pageSize, offset);
                    retryCount++;
                }

                // Reset on the normal path, so the next task gets the full retry budget again.
                retryCount = 0;

            } catch (Exception e) {
                error = e;
                e.printStackTrace();
            }

            return error;
        }

        @Override
        protected void onPostExecute(Exception result) {

            super.onPostExecute(result);

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // An exception is shown in an error dialog. When every attempt returned null, the
            // empty-result view is shown and the list is hidden.
            if (result == null && response != null) {
                // Both parsers read the same raw string. The total count is kept in resultCount,
                // and the parsed items replace the empty list created in onCreate.
                resultCount = NewsParser.parseTotalCount(response);

                newsItems = QuoteParser.parseNews(response);

                if (newsItems.size() > 0) {

                    noResultView.setVisibility(View.GONE);
                    newsListView.setVisibility(View.VISIBLE);

                    NewsAdapter adapter = new NewsAdapter(ElasticNewsSearchActivity.this, newsItems);
                    newsListView.setAdapter(adapter);

                    // The listener reads newsItems when an item is tapped, so the position indexes
                    // the same list that was handed to the adapter.
                    newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            NewsItem newsItem = newsItems.get(position);

                            // Passes the item's source and id, the two extras the details screen
                            // reads to choose between a web page and a PDF.
                            Intent intent = new Intent();
                            intent.setClass(ElasticNewsSearchActivity.this, ElasticNewsDetailsActivity.class);
                            intent.putExtra("NEWS_SOURCE", newsItem.getNewsSource());
                            intent.putExtra("NEWS_ID", newsItem.getNewsId());
                            startActivity(intent);
                        }
                    });

                } else {
                    noResultView.setVisibility(View.VISIBLE);
                    newsListView.setVisibility(View.GONE);
                }

            } else if (result != null) {
                DeviceUtil.showError(result, ElasticNewsSearchActivity.this);
            } else {
                noResultView.setVisibility(View.VISIBLE);
                newsListView.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            if (progressDialog != null) {
                if (!ElasticNewsSearchActivity.this.isFinishing()) {
                    progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
                    progressDialog.show();
                }

            }

            // Logs the query parameters after onCreate has filled in the browse-mode defaults.
            AppLogger.log("debugElastic==source=" + newsSource + ", category=" + newsCategory + ", keyword=" + keyword
                    + ", target=" + target + ", fromDate=" + fromDate + ", toDate=" + toDate);
        }
    }

}

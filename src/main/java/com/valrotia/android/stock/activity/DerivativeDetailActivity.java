/*
 * Loads the overnight and day positions of AppConfig.selectedDerivative in a background task and
 * draws totals and one row per entry into two pager pages, while passing quote-stream status
 * messages to a Handler. onCreate reuses or starts the application-wide QuoteStream, registers
 * this activity as its listener, and builds a two-page pager whose arrow indicators follow the
 * selected page. onResume reads the credentials and stock code, then starts LoadPortfolioTask; the
 * refresh button starts the same task. The task sends the same parameter map with MODE "1" and
 * then MODE "2" and stores the parsed lists in activity fields, which onPostExecute walks to build
 * table rows. A status message whose third field is not "0" stops the streaming and polling
 * threads and shows the session-expired message.
 */
package com.valrotia.android.stock.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.FailedAuthenicationException;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.ResponseParser;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.model.DerivativePortfolio;
import com.valrotia.android.stock.model.PositionEntry;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.model.TradeAccount;
import com.valrotia.android.stock.util.ApiClient;
import com.valrotia.android.stock.util.NumberFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ph.com.utrade.stock.R;

/**
 * Shows the day and overnight derivative positions for AppConfig.selectedDerivative on two pager pages.
 * It also listens to the quote stream so it can react when the server reports the session as
 * ended.
 */
public class DerivativeDetailActivity extends MainActivity implements QuoteStream.QuoteListener, QuoteRefresher2.QuoteListener{
    
    /**
     * Created again in every onResume; LoadPortfolioTask shows it before loading and dismisses it
     * in onPostExecute.
     */
    private ProgressDialog          progressDialog;
    /**
     * Shared through StockApplication, so other screens that read it from the application get this
     * same stream.
     */
    private QuoteStream             streamThread;
    private ViewPager               pager;
    private ImageButton             refreshButton;
    private ImageView               leftImage = null;
    private ImageView               rightImage = null;
    /**
     * Set in onResume on the main thread and read later by LoadPortfolioTask.doInBackground when
     * it builds the request map.
     */
    private String                  userParam, senderCode, stockCode;
    
    /**
     * Shared by both retry loops in the task; it is reset to 0 before and after each loop, so each
     * request gets its own retry budget.
     */
    private int                     retryCount = 0;
    
    /**
     * Written by doInBackground and iterated by onPostExecute; the same list objects are also
     * placed into the DerivativePortfolio result.
     */
    private ArrayList<PositionEntry> overnightPositions;
    private ArrayList<PositionEntry> dayPositions;
    
    /**
     * The Handler is bound to the looper of the thread that constructs the activity, so the dialog
     * and stop calls below run there, whichever thread delivered the status.
     */
    final Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            List<String> response = (List<String>) msg.obj;
            
            // Only lists with at least three fields are checked: index 2 is the status code and
            // index 1 is the text shown. For example, ["x", "Session ended", "1"] triggers the
            // shutdown, while a code of "0" is ignored.
            if (response != null && response.size() > 2){
                if (!response.get(2).equals("0")){
                    // The menu is closed first so the session-expired dialog is not left under it.
                    if (menuController.isShowing())
                        menuController.dismiss();
                    
                    if (LoginActivity.quoteStreamer != null)
                        LoginActivity.quoteStreamer.stop();
                    if (streamThread != null)
                        streamThread.stop();
                    
                    if (LoginActivity.pollingThread != null)
                        LoginActivity.pollingThread.stop();
                    
                    // Skipped while the activity is finishing, so no dialog is attached to a
                    // window that is going away.
                    if (!isFinishing())
                        showSessionExpired(response.get(1));
                }
            }
        }
    };
    
    @Override
    public void onStatusReceived(List<String> data)
    {
        // Only wraps the list in a Message; all handling is deferred to messageHandler.
        Message message = messageHandler.obtainMessage();
        message.obj = data;
        messageHandler.sendMessage(message);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Returning before setContentView when the app is exiting means none of the views or
        // listeners below are set up.
        streamThread = ((StockApplication) getApplication()).getQuoteStream();
        if (streamThread == null){
            if (AppConfig.appExiting){
                this.finish();
                return;
            }
            else {
                // A missing user name or user param becomes an empty string; the byte form of the
                // user param must be set before start() so the stream can use it.
                streamThread = new QuoteStream(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));
                if (AppConfig.settings.isUserParamInBytes()){
                    streamThread.setUserParamBytes(AppConfig.userParamBytes);
                }
                streamThread.start();
                ((StockApplication) getApplication()).setQuoteStream(streamThread);
            }
        }
        else if (streamThread.isPaused()){
            // The listener is attached before resume so status from the resumed stream reaches
            // this activity.
            streamThread.setListener(this);
            streamThread.resume();
        }
        // Runs on every path that reaches here, so a new stream, a resumed stream and an already
        // running stream all report to this activity.
        streamThread.setListener(this);
        
        appContext = this;
        // Restarts the inherited session timer if an earlier screen paused it.
        if (sessionTimer != null && sessionTimer.isPaused())
            sessionTimer.resume();
        setContentView(R.layout.derivative_detail_view);
        titleView.setText(getResources().getString(R.string.derivative_detail_module_title));
        
        refreshButton = (ImageButton) findViewById(R.id.btnRefresh);
        refreshButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // A reload is allowed when there is no timer or it has not expired; an expired
                // session makes the button do nothing.
                if (sessionTimer == null || (sessionTimer != null && !sessionTimer.isExpired())){
                    new LoadPortfolioTask().execute();
                }
            }
        });
        
        this.pager = (ViewPager) findViewById(R.id.pager); 
        // Page 0 holds the day layout and page 1 the overnight layout. onPostExecute reads them
        // back as pager children 0 and 1 and casts them to LinearLayout, as isViewFromObject does,
        // so both layout roots must be LinearLayouts.
        this.pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }
            
            @Override
            public Object instantiateItem(ViewGroup container, int position){
                View view = null;
                if (position == 0) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.derivative_detail_day_view, container, false);
                }
                else if (position == 1) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.derivative_detail_overnight_view, container, false);
                }
                
                ((ViewPager) container).addView(view);
                return view;
            }
            
            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == ((LinearLayout) arg1);
            }
        });
        
        // Position 0 puts the arrow on the left indicator; every other position puts it on the
        // right, matching the two-page adapter.
        this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    leftImage.setImageResource(R.drawable.indicator_arrow);
                    rightImage.setImageDrawable(null);
                }
                else {
                    leftImage.setImageDrawable(null);
                    rightImage.setImageResource(R.drawable.indicator_arrow);
                }
            }
        });
        
        // These views are looked up after the page listener is registered; the listener reads them
        // only when a page is selected, which happens after onCreate has assigned them.
        leftImage = (ImageView) findViewById(R.id.leftImage);
        rightImage = (ImageView) findViewById(R.id.rightImage);
        LinearLayout leftLayout = (LinearLayout) findViewById(R.id.leftLayout);
        LinearLayout rightLayout = (LinearLayout) findViewById(R.id.rightLayout);
        
        leftLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                leftImage.setImageResource(R.drawable.indicator_arrow);
                rightImage.setImageDrawable(null);
                pager.setCurrentItem(0);
            }
        });
        
        rightLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                leftImage.setImageDrawable(null);
                rightImage.setImageResource(R.drawable.indicator_arrow);
                pager.setCurrentItem(1);
            }
        });
        
        // Simulates a tap on the left tab, so the screen opens on the day page with the left arrow
        // shown.
        leftLayout.performClick();
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        
        // userParam, senderCode and stockCode are re-read on every resume, so each load uses the
        // values current at that time. AppConfig.selectedDerivative must be non-null here.
        progressDialog = new ProgressDialog(this);
        // Missing preferences give null here; a null value is then put into the request map as it
        // is.
        userParam = prefs.getString("ATP_USER_PARAM", null);
        senderCode = prefs.getString("SENDER_CODE", null);
        stockCode = AppConfig.selectedDerivative.getStockCode();
        
        if (sessionTimer == null || (sessionTimer != null && !sessionTimer.isExpired())){
            new LoadPortfolioTask().execute();
        }
    }
    
    @Override
    public void onQuotesReceived(List<StockQuote2> quotes){}
    
    /**
     * A null result means nothing was loaded. errorMessage is set only by the generic exception
     * branch, so a missing account or a failed authentication gives a null result with no toast.
     */
    private class LoadPortfolioTask extends AsyncTask<Void, Void, DerivativePortfolio> {
        private String errorMessage;
        
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            
            // Any failure while showing the dialog is only printed, and the load still runs.
            try {
                progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
                if (!isFinishing())
                    progressDialog.show();
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
        
        @Override
        protected DerivativePortfolio doInBackground(Void... args){
            Map<String, Object> params = new HashMap<String, Object>();
            DerivativePortfolio result = null;
            String response = null;
            
            TradeAccount account = AppConfig.currentAccount;
            // With no current account no request is sent, and null is returned.
            if (account != null){          
                // The user param goes either as raw bytes under USERPARAMINBYTE or as a string
                // under USERPARAM, following the same setting that onCreate uses for the stream.
                if (AppConfig.settings.isUserParamInBytes()) {
                    params.put("USERPARAMINBYTE", AppConfig.userParamBytes);
                }
                else {
                    params.put("USERPARAM", userParam);
                }
                
                params.put("SENDER_CODE", senderCode);
                params.put("ACCOUNT_NO", account.getAccountNo());
                params.put("BROKER_CODE", account.getBrokerCode());
                params.put("BRANCH_CODE", account.getBranchCode());
                params.put("EXCHANGE_CODE", account.getExchangeCode());
                params.put("STOCK_CODE", stockCode);
                params.put("MODE", "1");       // Overnight positions

                try {
                    // One request plus up to maxRetries more while the response is null. With
                    // maxRetries 3 there are at most 4 calls, and the loop stops at the first
                    // non-null response; with 0 there is a single call.
                    retryCount = 0;
                    response = ApiClient.request(params);

                    while( retryCount < AppConfig.maxRetries){
                        if (response == null) {
                            retryCount++;
                            response = ApiClient.request(params);
                        }
                        else
                            break;
                    }
                    retryCount = 0;

                    // Caught by the generic catch below, which keeps the message for onPostExecute.
                    // The result stays null.
                    if (response == null)
                        throw new Exception("ERROR_1023-Fail To Retrieve Portfolio.\nPlease try again later.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");

                    overnightPositions = ResponseParser.parsePositions(response);
                    // The raw overnight response is kept because response is reused for the day
                    // request, and parsePositionTotals needs both raw strings.
                    String overnight = response;
                    // Only MODE is overwritten, so the day request carries exactly the same
                    // account, stock and credential values as the overnight one.
                    params.put("MODE", "2");       // Day positions
                    
                    response = ApiClient.request(params);

                    while( retryCount < AppConfig.maxRetries){
                        if (response == null) {
                            retryCount++;
                            response = ApiClient.request(params);
                        }
                        else
                            break;
                    }
                    retryCount = 0;

                    if (response == null)
                        throw new Exception("ERROR_1023-Fail To Retrieve Portfolio.\nPlease try again later.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");

                    dayPositions = ResponseParser.parsePositions(response);
                    
                    // Built only after both requests succeed, so the result is never partly
                    // filled.
                    result = new DerivativePortfolio();
                    result.setDayPositions(dayPositions);
                    result.setOvernightPositions(overnightPositions);
                    result.setCurrentStock(AppConfig.selectedDerivative);
                    ResponseParser.parsePositionTotals(overnight, response, result);
                }
                catch (FailedAuthenicationException e) {
                    // Both shared threads are stopped. The result stays null and errorMessage
                    // stays unset, so onPostExecute only closes the dialog.
                    if (LoginActivity.pollingThread != null)
                        LoginActivity.pollingThread.stop();
                    
                    if (LoginActivity.quoteStreamer != null)
                        LoginActivity.quoteStreamer.stop();
                }
                catch (Exception e) {
                    // Falls back to toString() when the exception has no message, so the toast is
                    // never empty.
                    errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
                }
            }
            
            return result;
        }

        @Override
        protected void onPostExecute(DerivativePortfolio result)
        {
            super.onPostExecute(result);
            
            // On failure the progress dialog is closed and any error message is shown. Both pages
            // keep whatever they showed before.
            if (result == null){
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (errorMessage != null && !isFinishing())
                    Toast.makeText(DerivativeDetailActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                return;
            }
            
            // An empty day list leaves the day page as it was, including rows from an earlier
            // load. The column title uses the symbol of the first entry.
            if (result.getDayPositions().size() != 0){
                LinearLayout dayLayout = (LinearLayout) pager.getChildAt(0);
                
                ((TextView)dayLayout.findViewById(R.id.avgBuyPrice)).setText(NumberFormatter.formatWithPattern(result.getDayAvgBuyPrice(), "0.000"));
                ((TextView)dayLayout.findViewById(R.id.avgSellPrice)).setText(NumberFormatter.formatWithPattern(result.getDayAvgSellPrice(), "0.000"));
                ((TextView)dayLayout.findViewById(R.id.totalBuyQty)).setText(String.valueOf(result.getDayTotalBuyQty()));
                ((TextView)dayLayout.findViewById(R.id.totalSellQty)).setText(String.valueOf(result.getDayTotalSellQty()));
                
                ((TextView)dayLayout.findViewById(R.id.titlePrice)).setText(getString(R.string.derivative_price) + "("+ result.getDayPositions().get(0).getSymbol() +")");
                
                // row for each derivative day position
                TableLayout table = (TableLayout) dayLayout.findViewById(R.id.derivativeDayTable);
                // Clearing the table first keeps a refresh from adding duplicate rows.
                table.removeAllViews();
                
                // This walks the dayPositions field, which is the same list that was placed into
                // result.
                for (PositionEntry entry : dayPositions) {
                    TableRow tableRow = new TableRow(DerivativeDetailActivity.this);
                    tableRow.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    View row = getLayoutInflater().inflate(R.layout.derivative_detail_day_row, null);
                    
                    TextView buy, sell, price;

                    buy = (TextView) row.findViewById(R.id.buyLabel);
                    sell = (TextView) row.findViewById(R.id.sellLabel);
                    price = (TextView) row.findViewById(R.id.priceLabel);
                    
                    price.setText(NumberFormatter.formatAmount(entry.getPrice()));
                    // A side of "S" (any case) fills the sell column and "B" fills the buy column;
                    // any other side leaves both empty and shows only the price.
                    if (entry.getSide().equalsIgnoreCase("S"))
                        sell.setText(String.valueOf(entry.getQuantity()));
                    else if (entry.getSide().equalsIgnoreCase("B"))
                        buy.setText(String.valueOf(entry.getQuantity()));
                                        
                    tableRow.addView(row);
                    table.addView(tableRow, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }            
            }
            
            // The overnight page follows the same steps as the day page and also shows the total
            // unrealised value and a per-row unrealised value.
            if (result.getOvernightPositions().size() != 0){
                LinearLayout nightLayout = (LinearLayout) pager.getChildAt(1);
                
                ((TextView)nightLayout.findViewById(R.id.avgBuyPrice)).setText(NumberFormatter.formatWithPattern(result.getOvernightAvgBuyPrice(), "0.000"));
                ((TextView)nightLayout.findViewById(R.id.avgSellPrice)).setText(NumberFormatter.formatWithPattern(result.getOvernightAvgSellPrice(), "0.000"));
                ((TextView)nightLayout.findViewById(R.id.totalBuyQty)).setText(String.valueOf(result.getOvernightTotalBuyQty()));
                ((TextView)nightLayout.findViewById(R.id.totalSellQty)).setText(String.valueOf(result.getOvernightTotalSellQty()));
                ((TextView)nightLayout.findViewById(R.id.totalUnrealised)).setText(NumberFormatter.formatAmount(result.getOvernightTotalUnrealised()));
                
                ((TextView)nightLayout.findViewById(R.id.titlePrice)).setText(getString(R.string.derivative_price) + "("+ result.getOvernightPositions().get(0).getSymbol() +")");
                
                // row for each derivative overnight position
                TableLayout table = (TableLayout) nightLayout.findViewById(R.id.derivativeOvernightTable);
                table.removeAllViews();
                
                for (PositionEntry entry : overnightPositions) {
                    TableRow tableRow = new TableRow(DerivativeDetailActivity.this);
                    tableRow.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    View row = getLayoutInflater().inflate(R.layout.derivative_detail_overnight_row, null);
                    
                    TextView buy, sell, price, unrealised;

                    buy = (TextView) row.findViewById(R.id.buyLabel);
                    sell = (TextView) row.findViewById(R.id.sellLabel);
                    price = (TextView) row.findViewById(R.id.priceLabel);
                    unrealised = (TextView) row.findViewById(R.id.unrealisedLabel);
                    
                    price.setText(NumberFormatter.formatAmount(entry.getPrice()));
                    unrealised.setText(NumberFormatter.formatAmount(entry.getUnrealised()));
                    if (entry.getSide().equalsIgnoreCase("S"))
                        sell.setText(String.valueOf(entry.getQuantity()));
                    else if (entry.getSide().equalsIgnoreCase("B"))
                        buy.setText(String.valueOf(entry.getQuantity()));
                                        
                    tableRow.addView(row);
                    table.addView(tableRow, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }            
            }
            
            // The dialog is closed only after both pages are updated, so it covers the whole
            // redraw.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }
}

/*
 * Shows an iBillionaire web page in a WebView and turns trade-button clicks on that page into
 * launches of TradeActivity. onCreate reads the launch extras, and onResume builds the URL from
 * them and loads it. BillionaireWebViewClient intercepts navigation: parseTradeKey turns a
 * trade-button URL into a symbol, which is traded at once if it matches the launch symbol, or else
 * looked up by QuoteFetchTask before openTradeScreen runs. Fields such as tradeSymbol, stockInfo
 * and retryCount carry state between these steps. Quote-stream status goes through
 * onStatusReceived to messageHandler, which shows the session-expired screen on a non-zero status.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.QuoteParser;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.model.StockInfo;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import java.util.List;

import ph.com.utrade.stock.R;

/**
 * Implements QuoteStream.QuoteListener so that the shared quote stream can report session status
 * to this screen once onResume has registered it.
 */
public class IBillionaireActivity extends MainActivity implements QuoteStream.QuoteListener {
    private String mainUrl;
    /**
     * "INDIVIDUAL" selects a per-stock page built from the launch extras; any other value loads
     * the base iBillionaire URL.
     */
    private String infoType;
    /**
     * Holds the value of the first "/"-separated segment of a trade-button URL, which
     * parseTradeKey puts before the dot.
     */
    private String urlExchange;
    private String urlSymbol;
    /**
     * Set by parseTradeKey from the second segment through DeviceUtil.mapExchangeCode; null or
     * empty makes shouldOverrideUrlLoading refuse the trade.
     */
    private String tradeSymbol;

    private StockInfo stockInfo;
    private QuoteStream priceStreamer;

    private WebView webView;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    /**
     * Shared with QuoteFetchTask's background thread, which counts its retries here.
     */
    private int retryCount;
    /**
     * These launch values are reused for the trade screen when the clicked symbol equals
     * symbolCode, so no quote fetch is needed.
     */
    private String exchangeCode;
    private String symbolCode;
    private String stockCode;
    private int lotSize;
    private String instrument;
    private boolean payableWithCpf;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleView.setText(getResources().getString(R.string.ib_module_title));
        iconView.setImageResource(R.drawable.menuicon_ibillionaire);
        setContentView(R.layout.activity_ibillionaire);

        // Initialize WebView and ProgressDialog
        webView = (WebView)findViewById(R.id.wv_ibillionaire);
        progressDialog = new ProgressDialog(this);

        //  Get param from Bundle
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            infoType = bundle.getString("INFO_TYPE");
            // When extras are present, INFO_TYPE must be present too, because equals is called on
            // it directly.
            if (infoType.equals("INDIVIDUAL")) {
                exchangeCode = bundle.getString("EXCHANGE_CODE");
                symbolCode = bundle.getString("SYMBOL_CODE");
                lotSize = bundle.getInt("LOT_SIZE");
                instrument = bundle.getString("INSTRUMENT");
                payableWithCpf = bundle.getBoolean("IS_PAYABLE_WITH_CPF");
                // Keeps the part before the last dot, so "1021.KL" gives "1021". A symbol without
                // a dot makes substring throw.
                stockCode = symbolCode.substring(0, symbolCode.lastIndexOf("."));
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with WebView history steps back in the page and consumes the key; back without
        // history closes the screen.
        if ((webView.canGoBack()) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            // Reset activity session timer
            if (sessionTimer != null && !sessionIdle) {
                sessionTimer.reset();
            }

            if(menuController.isShowing()) {
                menuController.dismiss();
            }

            webView.goBack();
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Reset activity session timer
            if (sessionTimer != null && !sessionIdle) {
                sessionTimer.reset();
            }

            // After finish the key still goes on to super.onKeyDown.
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        try {
            // Stopping the shared stream while paused means onResume must resume it; any exception
            // is only printed.
            super.onPause();

            if (priceStreamer != null)
                priceStreamer.stop();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restart the session timer if it is stopped
        if (sessionTimer != null && sessionTimer.isPaused()) {
            sessionTimer.resume();
        }

        // Initialize and connect price stream
        priceStreamer = ((StockApplication) getApplication()).getQuoteStream();
        // The listener is set only when the stream is paused, which is also when it gets resumed
        // here.
        if (priceStreamer != null && priceStreamer.isPaused()) {
            priceStreamer.setListener(this);
            priceStreamer.resume();
        }

        // The URL is rebuilt and reloaded on every resume, so returning from TradeActivity reloads
        // the page from the start.
        mainUrl = buildUrl();

        System.out.println("iBMainUrl:" + mainUrl);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new BillionaireWebViewClient());
        // API 19 and above render the WebView with a hardware layer; older versions use a software
        // layer.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int progress) {

                // Runs on each progress step, so show is called again and again until the step
                // reaches 100, which dismisses the dialog.
                if (!isFinishing()) {
                    progressDialog.setMessage("Loading");
                    progressDialog.show();
                }
                if (progress == 100){
                    if (!isFinishing() && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            }
        });
        webView.loadUrl(mainUrl);
    }

    private String buildUrl() {
        String mainUrl;
        if (infoType.equals("INDIVIDUAL")) {
            // With stockCode "1021" and exchangeCode "KL" this gives the base URL followed by
            // "stock/1021:KL".
            mainUrl = AppConfig.settings.getIBillionaireUrl() + "stock/" + stockCode + ":" + exchangeCode;
        } else {
            mainUrl = AppConfig.settings.getIBillionaireUrl();
        }
        return mainUrl;
    }

    public class BillionaireWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error opens a dialog whose OK button also closes this activity.
            showMessageDialog(getResources().getString(R.string.ib_not_available), true);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AppLogger.log("iBillionaire url:" + url);

            // Reset activity session timer
            if (sessionTimer != null && !sessionIdle) {
                sessionTimer.reset();
            }

            if (url.startsWith("itradecimbtradebuttonclicked:")) {
                // parseTradeKey also sets tradeSymbol, which the checks below read, so it must run
                // first.
                String symbolCode = parseTradeKey(url);
                if (AppConfig.noTradingAccount) {
                    showMessageDialog("You do not have a trading account", false);
                } else if (tradeSymbol == null || tradeSymbol.isEmpty()) {
                    showMessageDialog(getResources().getString(R.string.stock_not_found_screener_trade), false);
                } else {
                    // A case-insensitive match with the launch symbol trades with the lot size,
                    // instrument and CPF flag from the launch extras; any other symbol is looked
                    // up first.
                    if (IBillionaireActivity.this.symbolCode != null && IBillionaireActivity.this.symbolCode.equalsIgnoreCase(symbolCode)) {
                        openTradeScreen(symbolCode, Integer.toString(lotSize), instrument, payableWithCpf);
                    } else {
                        new QuoteFetchTask().execute(symbolCode);
                    }
                }
                return true;
            } else if(url.startsWith("tel:")){
                // Phone links open the dialer, and the page is reloaded rather than navigating to
                // the tel: URL.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                view.reload();
                return true;
            } else{
                // Other URLs are loaded into the same WebView instead of an external browser.
                view.loadUrl(url);
                return false;
            }
        }
    }

    // Async task for fetching stock info based on event
    private class QuoteFetchTask extends AsyncTask<String, Void, String[]> {
        private Exception lastError = null;

        @Override
        protected String[] doInBackground(String...value) {
            // The input array goes back unchanged to onPostExecute; the fetched quote travels
            // through the stockInfo field instead.
            String[] stockCodeExchangeCodeList = {value[0]};
            String imageQuote = null;
            try {
                // Makes one first attempt plus up to AppConfig.maxRetries retries. With a limit
                // of 3 that is at most 4 calls. retryCount is an activity field and is zeroed
                // before and after.
                retryCount = 0;
                imageQuote = QcHttpConnectUtil.getImageQuote(stockCodeExchangeCodeList, 1);
                while(retryCount < AppConfig.maxRetries && imageQuote == null) {
                    retryCount++;
                    imageQuote = QcHttpConnectUtil.getImageQuote(stockCodeExchangeCodeList, 1);
                }
                retryCount = 0;

                if(imageQuote == null) {
                    throw new Exception("ERROR_1035-" + "Fail To Get Quote Details.\nPlease try again later.\nThanks.");
                }
            } catch (Exception e) {
                lastError = e;
            }

            // stockInfo is replaced only when a quote arrived; otherwise lastError is set and
            // onPostExecute shows its message.
            if(imageQuote != null)
                stockInfo = QuoteParser.parseStockInfo(imageQuote);
            return stockCodeExchangeCodeList;
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            if(lastError != null) {
                if (!isFinishing())
                    showMessageDialog(lastError.getMessage(), false);
            }
            else {
                // Reads the stockInfo filled by doInBackground; an empty symbol code counts as an
                // unknown stock.
                String stockCode = stockInfo.getSymbolCode();

                if(stockCode == null || stockCode.isEmpty()) {
                    showMessageDialog(getResources().getString(R.string.stock_not_found_screener_trade), false);
                }
                else {
                    openTradeScreen(stockInfo.getSymbolCode(), Integer.toString(stockInfo.getLotSize()), stockInfo.getInstrument(), stockInfo.isPayableWithCpf());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isFinishing()) {
                progressDialog.setMessage("fetching StockInfo");
                progressDialog.show();
            }
        }
    }

    private void showMessageDialog(String message, final boolean finish) {
        alertDialog = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finish)
                            finish();
                    }
                }).create();
        // Skipping show while finishing avoids showing a dialog on a window that is closing.
        if (!this.isFinishing())
            alertDialog.show();
    }

    /**
     * Created when the activity is constructed on the main thread, so handleMessage runs on the UI
     * thread whatever thread delivered the status.
     */
    final Handler messageHandler = new Handler() {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            List<String> updatedQuoteList = (List<String>)msg.obj;
            String statusCode;

            // Check the response code to determine whether to proceed with the results
            if (updatedQuoteList != null && updatedQuoteList.size() > 2) {
                statusCode = updatedQuoteList.get(2);
                // Any status other than "0" means a stale session
                if (!statusCode.equals("0")) {
                    if (priceStreamer != null ) {
                        priceStreamer.stop();
                    }

                    if (LoginActivity.pollingThread != null) {
                        LoginActivity.pollingThread.stop();
                    }

                    if (menuController.isShowing()) {
                        menuController.dismiss();
                    }

                    if (!isFinishing())
                        showSessionExpired(updatedQuoteList.get(1));
                }
            }
        }
    };

    @Override
    public void onStatusReceived(List<String> updatedQuoteList) {
        // Passes the list to messageHandler, so dialogs and views are touched only on the UI
        // thread.
        Message msg = messageHandler.obtainMessage();
        msg.obj = updatedQuoteList;
        messageHandler.sendMessage(msg);
    }

    private void openTradeScreen(String symbolCode, String lotSize, String instrument, boolean isCpfPayable){
        Intent tradeIntent = new Intent();
        tradeIntent.putExtra("SYMBOL_CODE", symbolCode);
        // The lot size is sent as a String, so callers convert the int with Integer.toString.
        tradeIntent.putExtra("LOT_SIZE", lotSize);
        tradeIntent.putExtra("INSTRUMENT", instrument);
        tradeIntent.putExtra("IS_PAYABLE_WITH_CPF", isCpfPayable);
        tradeIntent.putExtra("ORDER_PAD_TYPE", 0);
        tradeIntent.putExtra("ORDER_DETAIL_TYPE", 1);
        tradeIntent.putExtra("EXTERNAL_ORDER_SOURCE", "IB");
        tradeIntent.setClass(this,  TradeActivity.class);
        startActivity(tradeIntent);
    }

    private String parseTradeKey(String symbolKey){
        String symbolCode = symbolKey.substring(symbolKey.indexOf("://") + 3, symbolKey.length());
        String[] arraySplitSymbolCode = symbolCode.split("/");
        urlExchange = arraySplitSymbolCode[0].split(":")[1];
        urlSymbol = arraySplitSymbolCode[1].split(":")[1];
        tradeSymbol = DeviceUtil.mapExchangeCode(urlSymbol);

        // The page sends the symbol first and the exchange's name second (as the screener's pages
        // do), so "symbol:1021/exchange:MY" gives "1021.KL" with the looked-up quote exchange code.
        if(tradeSymbol == null || tradeSymbol.isEmpty()) {
            // This unmapped form is returned when the lookup fails, but the caller then shows the
            // stock-not-found dialog because tradeSymbol is empty.
            return urlExchange + "." + urlSymbol;
        }
        else {
            return urlExchange + "." + tradeSymbol;
        }
    }
}

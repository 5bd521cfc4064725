/*
 * Shows a web stock-screener page in a WebView and routes its trade and watchlist buttons back
 * into native screens. onCreate reads the intent extras, and onResume builds a time-stamped
 * encrypted token and the screener URL from them, then loads the page. ScreenerWebViewClient
 * catches custom-scheme links: a trade click opens TradeActivity, after a quote fetch by
 * FetchStockInfoTask unless the stock is the one this screen was opened for. A watchlist click
 * chains FetchStockInfoTask, FetchWatchlistTask, then CreateWatchlistTask or AddToWatchlistIdTask,
 * and ends in AddStockToWatchlistTask. These tasks share activity fields (the values parseTradeUrl
 * sets, stockInfo, retryCount and both dialogs), and quote-stream status updates reach a
 * main-thread Handler that can end the session.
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
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.FailedAuthenicationException;
import com.valrotia.android.stock.QuoteParser;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.ResponseParser;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.model.StockInfo;
import com.valrotia.android.stock.model.Watchlist;
import com.valrotia.android.stock.util.ApiClient;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.util.NumberFormatter;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import ph.com.utrade.stock.R;

/**
 * Registers as a QuoteStream listener in onResume, so stream status arrives through
 * onStatusReceived.
 */
public class TheScreenerActivity extends MainActivity implements QuoteStream.QuoteListener {

    /**
     * Fixed 16-byte key passed to encryptAes by createToken; a 16-byte key selects AES-128.
     */
    private final static byte[] aesKey = {(byte) 0x2f, (byte) 0x10, (byte) 0x46, (byte) 0x2D, (byte) 0x71, (byte) 0x13, (byte) 0x6D, (byte) 0x0C, (byte) 0x49, (byte) 0x4E,
            (byte) 0x55, (byte) 0x66, (byte) 0x41, (byte) 0x58, (byte) 0x76, (byte) 0x21};
    private WebView webView;
    /**
     * Rebuilt on every onResume from the current token.
     */
    private String screenerUrl = "";
    private QuoteStream quoteStream;
    /**
     * Set by the watchlist tasks when the server rejects authentication; AddStockToWatchlistTask's
     * onPostExecute checks it before its error dialog.
     */
    private boolean authFailed = false;
    /**
     * Written by FetchStockInfoTask on its background thread and read back in its onPostExecute.
     */
    private StockInfo stockInfo;
    private ProgressDialog progressDialog;
    /**
     * One counter shared by all tasks; each task sets it back to 0 after its retry loop, and the
     * later loops rely on that reset.
     */
    private int retryCount = 0;
    private List<Watchlist> watchlist;
    private AlertDialog alertDialog;
    /**
     * senderCode comes from preferences in onCreate and goes into the URL as id; symbolCode is the
     * full intent code with its exchange suffix.
     */
    private String senderCode = "", symbolCode;
    private String exchangeCode;
    /**
     * Both prefixes end in '?', so buildScreenerUrl appends its parameters directly.
     */
    private final String globalIndicesUrl = AppConfig.settings.getScreenerBaseUrl() + "GlobalIndices.html?";
    private final String individualDetailUrl = AppConfig.settings.getScreenerBaseUrl() + "IndividualStockDetail.html?";

    private String infoType;
    private String symbol;
    private int lotSize;
    private String instrument;
    private boolean payableWithCpf;
    /**
     * stockSymbol, exchange and mappedExchange are filled in by parseTradeUrl on each button click
     * and read later by the watchlist tasks.
     */
    private String stockSymbol;
    private String exchange;

	private String mappedExchange;

    /**
     * Reverses encryptAes: it Base64-decodes without line wraps and decrypts with the provider's
     * default mode and padding for plain "AES". The plaintext bytes become a String in the
     * platform default charset.
     */
    public static String decryptAes(byte[] key, String data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKeySpec sks = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, sks);
        byte[] original = cipher.doFinal(Base64.decode(data, Base64.NO_WRAP));
        String result = new String(original);
        return result;
    }

    /**
     * Returns raw ciphertext; the caller Base64-encodes it. The input is turned into bytes in the
     * platform default charset.
     */
    public static byte[] encryptAes(byte[] key, String input) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKeySpec sks = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, sks);
        byte[] encrypted = cipher.doFinal(input.getBytes());
        return encrypted;
    }

    /**
     * Chooses the individual-stock page when infoType is "INDIVIDUAL", otherwise the
     * global-indices page. For example, market "X" and symbol "ABC" give individualDetailUrl +
     * "region=<region>&market=X&symbol=ABC&id=<senderCode>&lang=en&token=<encoded>". Requires
     * infoType and token to be set first, which onCreate and onResume do.
     */
    private String buildScreenerUrl() {

        String url = "";
        try {
            if (infoType.equals("INDIVIDUAL")) {
                // URL-encoding the token turns Base64 '+', '/' and '=' into %2B, %2F and %3D so
                // they survive as a query value.
                url = individualDetailUrl + "region=" + AppConfig.regionByPackage.get(getApplicationContext().getPackageName()) + "&market=" + exchangeCode + "&symbol=" + symbol + "&id="
                        + senderCode + "&lang=en" + "&token=" + URLEncoder.encode(token, "ISO-8859-1");
            } else {
                url = globalIndicesUrl + "region=" + AppConfig.regionByPackage.get(getApplicationContext().getPackageName()) + "&id=" + senderCode + "&lang=en" + "&token="
                        + URLEncoder.encode(token, "ISO-8859-1");
            }

            // The token is left out of the log
            AppLogger.log("theScreenerURL: " + url.substring(0, url.indexOf("&token=")));

        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the assignment never finishes and an empty string is returned.
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Written by createToken in onResume just before buildScreenerUrl reads it, so that order must
     * hold.
     */
    private String token;

    // Token is the AES-encrypted "BANK|timestamp" text, Base64-encoded
    private String createToken() {
        // The timestamp makes the plaintext, and so the token, differ from one resume to the next.
        String timeStamp = NumberFormatter.formatDate(new Date(), "yyyyMMddhhmmss");
        String token = "";
        try {
            token = Base64.encodeToString(encryptAes(aesKey, "BANK" + "|" + timeStamp), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            // Any encryption failure gives null rather than a partial token.
            return null;
        }

        return token;
    }

    /**
     * Intercepts page navigation so the screener's custom-scheme buttons, tel: links and ordinary
     * links are handled natively.
     */
    public class ScreenerWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error shows a dialog whose OK also closes the activity.
            showMessageDialog(getResources().getString(R.string.screener_not_available), true);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url.startsWith("itradecimbtradebuttonclicked:")) {
                // parseTradeUrl also stores stockSymbol, exchange and mappedExchange, which the
                // checks below and the watchlist tasks depend on.
                String stockCode = parseTradeUrl(url);
                if(AppConfig.noTradingAccount)
                {
                    showMessageDialog("You do not have a trading account",false);
                }
                else
                {
                    // An exchange that DeviceUtil cannot map cannot be traded, so the user is told
                    // and nothing is fetched.
                    if (mappedExchange == null || mappedExchange.isEmpty()) {
                        showMessageDialog(getResources().getString(R.string.stock_not_found_screener_trade), false);
                    } else {
                        Log.d("TheScreenerActivity", "TradeButton= " + url);
                        // If the clicked code matches the code this screen was opened with,
                        // ignoring case (for example both "ABC.X"), the lot size, instrument and
                        // CPF flag from the intent are reused without a quote fetch.
                        if (symbolCode != null && symbolCode.equalsIgnoreCase(stockCode)) {
                            openTradeScreen(stockCode, Integer.toString(lotSize), instrument, payableWithCpf);
                        } else {
                            // 9001 tells FetchStockInfoTask.onPostExecute to take the trade path.
                            new FetchStockInfoTask().execute(stockCode, Integer.toString(9001));
                        }
                    }
                }
            }
            else if(url.startsWith("itradecimbwatchlistbuttonclicked:"))
            {
                // A watchlist click counts as activity, so the idle-session timer restarts, as it
                // does on the back key.
                if (MainActivity.sessionTimer != null && !MainActivity.sessionIdle)
                    MainActivity.sessionTimer.reset();
                String stockCode = parseTradeUrl(url);
                Log.d("TheScreenerActivity", "WatchlistButton= " + url);
				if (mappedExchange == null || mappedExchange.isEmpty()) {
                    showMessageDialog(getResources().getString(R.string.stock_not_found_screener_watch), false);
                }
                else
                {
                // 9002 tells FetchStockInfoTask.onPostExecute to take the watchlist path.
                if(stockCode != null)
                    new FetchStockInfoTask().execute(stockCode, Integer.toString(9002));
                }
            }
            else if (url.startsWith("tel:")) {
                // Phone links open the dialer, and the page is reloaded so the WebView stays on
                // the screener content.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                view.reload();
                return true;
            } else {
                // Other links load in this same WebView rather than an outside browser.
                view.loadUrl(url);
                return false; // Allow to be load normally
            }
            // Returning true for both button schemes stops the WebView from trying to load them as
            // pages.
            return true;
        }

    }

    /**
     * Takes {stock code, request type} and fetches one quote. The request type chosen by the
     * caller decides whether onPostExecute opens the trade screen or continues to the watchlist
     * lookup.
     */
    private class FetchStockInfoTask extends AsyncTask<String, Void, String[]> {

        private Exception error = null;
        private int requestType;

        @Override
        protected String[] doInBackground(String... params) {
            String[] symbolCodes = new String[]{params[0]};
			requestType = Integer.parseInt(params[1]);
            String xmlQuoteResponse = null;

            try {
                retryCount = 0;
                // One first call plus up to AppConfig.maxRetries retries while the response is
                // null; with maxRetries 3 that is at most 4 calls.
                xmlQuoteResponse = QcHttpConnectUtil.getImageQuote(symbolCodes, 1);

                while (retryCount < AppConfig.maxRetries && xmlQuoteResponse == null) {
                    retryCount++;
                    xmlQuoteResponse = QcHttpConnectUtil.getImageQuote(symbolCodes, 1);
                }

                retryCount = 0;

                // Still null after all retries, so an error is recorded for onPostExecute to show.
                if (xmlQuoteResponse == null)
                    throw new Exception("ERROR_1035-Fail To Get Quote Details.\nPlease try again later.\nThanks.");
            } catch (Exception e) {
                error = e;
            }

            // stockInfo is replaced only when a response arrived, so after a failure it keeps any
            // earlier value, but onPostExecute returns on error anyway.
            if (xmlQuoteResponse != null)
                stockInfo = QuoteParser.parseStockInfo(xmlQuoteResponse);

            return symbolCodes;
        }

        @Override
        protected void onPostExecute(String[] params) {
            super.onPostExecute(params);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // alertDialog is whichever dialog was built last: the one from onCreate only
            // dismisses, but one from showMessageDialog(…, true) also closes the activity.
            if (error != null) {
                alertDialog.setMessage(error.getMessage());
                if (!isFinishing())
                    alertDialog.show();
                return;
            }

            switch (requestType) {
                case 9001:
                    // A parsed quote without a symbol code means the stock is unknown to the quote
                    // server.
                    if (stockInfo.getSymbolCode() != null && !stockInfo.getSymbolCode().isEmpty()) {
                        openTradeScreen(stockInfo.getSymbolCode(), Integer.toString(stockInfo.getLotSize()), stockInfo.getInstrument(), stockInfo.isPayableWithCpf());
                    } else {
                        showMessageDialog(getResources().getString(R.string.stock_not_found_screener_trade), false);
                    }
                    break;
                case 9002:
                    if (stockInfo.getSymbolCode() != null && !stockInfo.getSymbolCode().isEmpty()) {
                        // The watchlist chain continues; the stock actually added is stockSymbol
                        // from parseTradeUrl, not this code.
                        new FetchWatchlistTask().execute(stockInfo.getSymbolCode());

                    } else {
                        showMessageDialog(getResources().getString(R.string.stock_not_found_screener_watch), false);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            Log.i("TheScreenerActivity", "FetchStockInfo Task");
            super.onPreExecute();
            // progressDialog is created in onResume, so these tasks must only start after the
            // activity has resumed.
            if (!isFinishing()) {
                progressDialog.setMessage("fetching StockInfo");
                progressDialog.show();
            }
        }
    }

    /**
     * Creates a watchlist from {id, name} and then chains AddStockToWatchlistTask with the same
     * id. The request keys, with their "FAVORATE" spelling, are sent exactly as written.
     */
    private class CreateWatchlistTask extends AsyncTask<String, Void, String> {

        Exception error = null;

        String favouriteId, favouriteName;


        @Override
        protected String doInBackground(String... params) {

            favouriteId = params[0];
            favouriteName = params[1];
            String userParam = prefs.getString("ATP_USER_PARAM", null);
            String senderCode = prefs.getString("SENDER_CODE", null);
            String paramString = prefs.getString("ATP_PARAM_STRING", null);
            Map userParamDict = new HashMap();
            userParamDict.put("FAVORATE_ID", favouriteId);
            // Settings decide whether the user parameter is sent as stored bytes or as the
            // preference string; only one of the two keys is put.
            if(AppConfig.settings.isUserParamInBytes())
            {
                userParamDict.put("USERPARAMINBYTE", AppConfig.userParamBytes);
            }
            else
                userParamDict.put("USERPARAM", userParam);
            userParamDict.put("SENDER_CODE", senderCode);
            userParamDict.put("FAVORATE_NAME", favouriteName);
            userParamDict.put("PARAM_STRING", paramString);
            try {
                boolean isSuccess = ApiClient.updateWatchlist(userParamDict);
                // Retries while the call reports failure, counting from the 0 that the previous
                // task left in retryCount.
                while (retryCount < AppConfig.maxRetries && isSuccess == false) {
                    retryCount++;
                    isSuccess = ApiClient.updateWatchlist(userParamDict);
                }
                retryCount = 0;
                if (isSuccess == false) {
                    throw new Exception("ERROR_1019-Fail To Update Selected Watchlist.\nPlease try again later.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
                return null;
            }
            return favouriteName;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (error != null) {
                    alertDialog.setMessage(error.getMessage());
                    if (!isFinishing())
                        alertDialog.show();
                    return;
                }
                // The new watchlist exists now, so the stock is added to it by id.
                new AddStockToWatchlistTask().execute(favouriteId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Reuses a dialog already showing from an earlier task instead of showing it
                // twice.
                if (!progressDialog.isShowing()) {
                    progressDialog.setMessage("creating watchlist...");
                    if (!isFinishing())
                        progressDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the last clicked stock to the watchlist whose id is the single parameter. The symbol
     * and exchange come from the parseTradeUrl fields, not from the task arguments.
     */
    private class AddStockToWatchlistTask extends AsyncTask<String, Void, String>{

        private Exception error = null;
        String watchlistId;

        @Override
        protected String doInBackground(String... params) {
            watchlistId = params[0];
            try {
                String userParam = prefs.getString("ATP_USER_PARAM", null);
                String senderCode = prefs.getString("SENDER_CODE", null);
                Map userParamDict = new HashMap();
                if(AppConfig.settings.isUserParamInBytes())
                {
                    userParamDict.put("USERPARAMINBYTE", AppConfig.userParamBytes);
                }
                else
                    userParamDict.put("USERPARAM", userParam);
                userParamDict.put("SENDER_CODE", senderCode);
                userParamDict.put("FAVORATE_ID", watchlistId);
                userParamDict.put("SYMBOL_CODE", stockSymbol);
                // Strips one trailing 'D', ignoring case, from the exchange code: "XD" becomes
                // "X", while a lone "D" stays because the length must exceed 1. The field itself
                // is rewritten, so later reads see the trimmed value.
                exchange = exchange.length() > 1 && exchange.toUpperCase().endsWith("D") ? exchange.substring(0, exchange.length() - 1) : exchange;
                userParamDict.put("EXCHANGE_CODE", exchange);
                try {
                    boolean isSuccess = ApiClient.addStockToWatchlist(userParamDict);
                    while (retryCount < AppConfig.maxRetries && isSuccess == false) {
                        retryCount++;
                        isSuccess = ApiClient.addStockToWatchlist(userParamDict);
                    }
                    retryCount = 0;
                    if (isSuccess == false) {
                        throw new Exception("ERROR_1020-Fail To Add Selected Stock Into Watchlist.\nPlease try again later.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
                    }
                } catch (FailedAuthenicationException e) {
                    authFailed = true;

                    if (quoteStream != null)
                        quoteStream.stop();
                    if (LoginActivity.pollingThread != null)
                        LoginActivity.pollingThread.stop();
                    throw e;
                } catch (Exception e) {
                    throw e;
                }
            } catch (Exception e) {
                error = e;
            }

            // The symbol is returned for the confirmation toast.
            return stockSymbol;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Checked before error because an authentication failure also sets error, and it
                // needs the expired-key screen rather than a plain message.
                if (authFailed) {
                    showEncryptionKeyExpired();
                    return;
                }
                if (error != null) {
                    alertDialog.setMessage(error.getMessage());
                    if (!isFinishing())
                        alertDialog.show();
                    return;
                }
                // For example: "Added to <screener title> watchlist: ABC".
                Toast toast = Toast.makeText(getApplicationContext(), "Added to " + getResources().getString(R.string.screener_module_title) + " watchlist: " + result, Toast.LENGTH_SHORT);
                toast.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Used when the screener watchlist already exists: it runs
	 * QuoteActivity.validateWatchlistAddition for the clicked stock and that watchlist id.
	 * onPostExecute continues to AddStockToWatchlistTask whenever no exception was recorded,
	 * whatever the returned flag.
	 */
	private class AddToWatchlistIdTask extends AsyncTask<String,Void,Boolean> {

        private String watchlistId;
        private Exception error;
        boolean added = false;

        @Override
        protected Boolean doInBackground(String... args) {
            watchlistId = args[0];

            String userParam = prefs.getString("ATP_USER_PARAM", null);
            String senderCode = prefs.getString("SENDER_CODE", null);

            try {
                // An authentication failure stops streaming and polling here as well, but
                // onPostExecute reports it through showMessageDialog like any other error.
                added = QuoteActivity.validateWatchlistAddition(mappedExchange,stockSymbol,watchlistId,userParam,senderCode,TheScreenerActivity.this);
            } catch (FailedAuthenicationException e) {
                authFailed = true;
                if (quoteStream != null)
                    quoteStream.stop();
                if (LoginActivity.pollingThread != null)
                    LoginActivity.pollingThread.stop();
                error = e;
            } catch (Exception e) {
                error = e;
            }

            return added;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if(error != null)
            {
                showMessageDialog(error.getMessage(),false);
                return;
            }
            new AddStockToWatchlistTask().execute(watchlistId);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }
    }

    /**
     * Downloads the user's watchlists into the shared watchlist field and returns any exception
     * instead of throwing it. onPostExecute then either adds the stock to the existing
     * screener-titled list or creates that list first.
     */
    private class FetchWatchlistTask extends AsyncTask<String, Void, Exception> {

        String userParam = null;
        String senderCode = null;
        private boolean progressShown = false;
        private String symbol = null;

        @Override
        protected Exception doInBackground(String... params) {
            // symbol is used only in the log line of onPostExecute.
            symbol = params[0];

            Map userParamDict = new HashMap();
            if (AppConfig.settings.isUserParamInBytes()) {
                userParamDict.put("USERPARAMINBYTE", AppConfig.userParamBytes);
            } else
                userParamDict.put("USERPARAM", userParam);
            userParamDict.put("SENDER_CODE", senderCode);
            try {
                String strWatchlistId = ApiClient.getWatchlists(userParamDict);

                while (retryCount < AppConfig.maxRetries && strWatchlistId == null) {
                    retryCount++;
                    strWatchlistId = ApiClient.getWatchlists(userParamDict);
                }

                retryCount = 0;
                if (strWatchlistId == null) {
                    throw new Exception("ERROR_1022-Fail To Retrieve Watchlist.\nPlease try again later.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
                }
                // Reached only with a non-null response, so watchlist is replaced only on success.
                watchlist = ResponseParser.parseWatchlists(strWatchlistId);
            } catch (FailedAuthenicationException e) {
                e.printStackTrace();
                return e;
            } catch (Exception e) {
                e.printStackTrace();
                return e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Exception error) {
            super.onPostExecute(error);
            try {
                if (error != null) {

                    if (progressDialog != null && progressDialog.isShowing() && progressShown) {
                        progressDialog.dismiss();
                        progressShown = false;
                    }

                    // An authentication failure stops streaming and polling and shows the
                    // expired-key screen; any other error's dialog OK closes the activity.
                    if (error instanceof FailedAuthenicationException) {
                        if (quoteStream != null)
                            quoteStream.stop();
                        if (LoginActivity.pollingThread != null)
                            LoginActivity.pollingThread.stop();
                        showEncryptionKeyExpired();
                    } else {
                        alertDialog.setMessage(error.getMessage());
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                                finish();
                            }
                        });

                        if (!isFinishing())
                            alertDialog.show();
                    }
                    return;
                }
                if (progressDialog != null && progressDialog.isShowing() && progressShown) {
                    progressDialog.dismiss();
                    progressShown = false;
                }
                Watchlist screenerWatchlist = null;

                // Looks for a list named like the screener module title, ignoring case; the first
                // match wins.
                for (Watchlist watchlistEntry : watchlist) {
                    if (watchlistEntry.getName().equalsIgnoreCase(getResources().getString(R.string.screener_module_title))) {
                        screenerWatchlist = watchlistEntry;
                        break;
                    }
                }

                // A new list takes the largest existing numeric id plus one: ids "1", "3" and "2"
                // give "4", and no lists at all give "1". A non-numeric id makes parseInt throw,
                // the catch below prints it, and the chain stops.
                String watchlistId = "1";
                if (watchlist.isEmpty() || screenerWatchlist == null) {
                    if (!watchlist.isEmpty()) {
                        int maxWatchlistId = 0;
                        for (Watchlist watchlistEntry : watchlist) {
                            int watchlistEntryId = Integer.parseInt(watchlistEntry.getId());
                            if (watchlistEntryId > maxWatchlistId) {
                                maxWatchlistId = watchlistEntryId;
                            }
                        }
                        watchlistId = String.valueOf(maxWatchlistId + 1);
                    }
                    new CreateWatchlistTask().execute(watchlistId, getResources().getString(R.string.screener_module_title));
                } else {
                    Log.i("TheScreenerActivity", "Adding " + symbol + " to watchlist id=" + screenerWatchlist.getId() + " name=" + screenerWatchlist.getName());
					new AddToWatchlistIdTask().execute(screenerWatchlist.getId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            try {
                if (!progressDialog.isShowing()) {
                    progressDialog.setMessage("Retrieving Watchlist...");
                    if (!isFinishing()) {
                        progressDialog.show();
                        progressShown = true;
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
                // Preferences are read here on the main thread before doInBackground uses them,
                // and watchlist is emptied so stale entries from an earlier run cannot be scanned.
                userParam = prefs.getString("ATP_USER_PARAM", null);
                senderCode = prefs.getString("SENDER_CODE", null);
                watchlist = new ArrayList<Watchlist>();

                if (!progressDialog.isShowing()) {
                    progressDialog.setMessage("Retrieving Watchlist...");
                    if (!isFinishing()) {
                        progressDialog.show();
                        progressShown = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Splits the button URL on '/' and takes the text after the first ':' of segments 1 and 2 as
     * symbol and exchange. For example, segments "s:ABC" and "e:XD" give "ABC" and "XD". A segment
     * without a colon throws ArrayIndexOutOfBoundsException. The exchange is mapped through
     * DeviceUtil, and the result is SYMBOL.MAPPED, or SYMBOL.EXCHANGE when no mapping exists.
     */
    private String parseTradeUrl(String url) {

        String[] parts = url.split("/");
        stockSymbol = parts[1].split("\\:")[1];
        exchange = parts[2].split("\\:")[1];
		mappedExchange = DeviceUtil.mapExchangeCode(exchange);

        if(mappedExchange == null || mappedExchange.isEmpty()) {
            return stockSymbol + "." + exchange;
        }
        else {
            return stockSymbol + "." + mappedExchange;
        }
    }

    /**
     * Replaces the shared alertDialog, so later task errors reuse this dialog and its OK
     * behaviour, including closing the activity when finish is true.
     */
    private void showMessageDialog(String message, final boolean finish) {

        alertDialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(finish)
                    finish();
            }
        }).create();

        if (!isFinishing())
            alertDialog.show();
    }

    /**
     * Opens TradeActivity with the chosen stock; the lot size travels as a string extra.
     */
    private void openTradeScreen(String stockCode, String lot, String instrument, boolean isPayableWithCpf) {

        Intent intent = new Intent();
        intent.putExtra("SYMBOL_CODE", stockCode);
        intent.putExtra("LOT_SIZE", lot);
        intent.putExtra("INSTRUMENT", instrument);
        intent.putExtra("IS_PAYABLE_WITH_CPF", isPayableWithCpf);
        intent.putExtra("ORDER_PAD_TYPE", 0);
        intent.putExtra("ORDER_DETAIL_TYPE", 1);
        intent.putExtra("EXTERNAL_ORDER_SOURCE", "IS");
        intent.setClass(TheScreenerActivity.this, TradeActivity.class);
        startActivity(intent);
    }

    /**
     * Hands the update to messageHandler so the dialog and menu work runs on the main thread,
     * where the handler was created with the activity.
     */
    @Override
    public void onStatusReceived(List<String> quoteUpdate) {

        Message message = messageHandler.obtainMessage();
        message.obj = quoteUpdate;
        messageHandler.sendMessage(message);
    }

    final Handler messageHandler = new Handler() {

        public void handleMessage(Message message) {
            List<String> quoteUpdate = (List<String>) message.obj;

            // Needs at least three elements; element 2 equal to "0" is ignored, and any other
            // value stops quotes and polling and shows the session-expired screen with element 1.
            if (quoteUpdate != null && quoteUpdate.size() > 2) {
                if (quoteUpdate.get(2).equals("0")) {
                    return;
                }
                if (quoteStream != null) {
                    quoteStream.stop();
                }
                if (LoginActivity.pollingThread != null)
                    LoginActivity.pollingThread.stop();

                // The menu is closed first so the session-expired screen is not shown behind it.
                if (menuController.isShowing())
                    menuController.dismiss();

                if (!isFinishing()) {
                    showSessionExpired(quoteUpdate.get(1));
                }

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        titleView.setText(getResources().getString(R.string.screener_module_title));
        iconView.setImageResource(R.drawable.menuicon_thescreener);

        setContentView(R.layout.the_screener_activity);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            infoType = extras.getString("INFO_TYPE");

            // INFO_TYPE must be present when extras exist, since equals is called on it directly.
            if(infoType.equals("INDIVIDUAL"))
            {
                exchangeCode = extras.getString("EXCHANGE_CODE");
                symbolCode = extras.getString("SYMBOL_CODE");
                lotSize = extras.getInt("LOT_SIZE");
                instrument = extras.getString("INSTRUMENT");
                payableWithCpf = extras.getBoolean("IS_PAYABLE_WITH_CPF");
                // Drops the last dot and what follows: "ABC.X" gives "ABC", the symbol the page
                // expects. SYMBOL_CODE must contain a dot.
                symbol = symbolCode.substring(0,symbolCode.lastIndexOf("."));
            }
        }

        senderCode = prefs.getString("SENDER_CODE", null);

        // Default dialog whose message the tasks set before showing; OK only dismisses it.
        alertDialog = new AlertDialog.Builder(this).setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back moves through the page's own history first and leaves the activity only when there
        // is none.
        if (webView.canGoBack() == true && keyCode == KeyEvent.KEYCODE_BACK) {

            if (MainActivity.sessionTimer != null && !MainActivity.sessionIdle) {
                MainActivity.sessionTimer.reset();
            }
            if (menuController.isShowing()) {
                menuController.dismiss();
            }

            webView.goBack();
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (MainActivity.sessionTimer != null && !MainActivity.sessionIdle) {
                MainActivity.sessionTimer.reset();
            }

            // After finish, the key still goes to super, which handles back as well.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        try
        {
            super.onPause();
            // The stream is paused, not stopped, and onResume resumes it and registers this
            // activity as its listener again.
            if(quoteStream != null)
                quoteStream.pause();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (MainActivity.sessionTimer != null && MainActivity.sessionTimer.isPaused()) {
            MainActivity.sessionTimer.resume();
        }

        // The stream belongs to the application, so the same instance is shared across screens.
        quoteStream = ((StockApplication) getApplication()).getQuoteStream();

        if (quoteStream != null && quoteStream.isPaused()) {
            quoteStream.setListener(this);
            quoteStream.resume();
        }

        // A fresh token is made on every resume, before the URL that embeds it.
        token = createToken();
        screenerUrl = buildScreenerUrl();
        // Created here rather than in onCreate, so every task's dialog access depends on onResume
        // having run.
        progressDialog = new ProgressDialog(this);
        webView = (WebView) findViewById(R.id.webview_the_screener);
        // JavaScript is enabled so the screener page's scripts can run.
        webView.getSettings().setJavaScriptEnabled(true);
        // Hardware layers are used from API 19 upward and software rendering below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        webView.loadUrl(screenerUrl);
        webView.setWebViewClient(new ScreenerWebViewClient());
    }
}

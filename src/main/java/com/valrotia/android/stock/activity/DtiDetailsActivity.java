/*
 * Shows a stock event page in a WebView and lets the user go from that page into an order. On each
 * resume it either sends the user to the terms screen or builds the page URL from the intent
 * extras read in onCreate, loads it, wires both trade buttons and starts a usage log request. A
 * trade request passes account checks and then runs FetchQuoteTask, which resolves the symbol and
 * fetches a quote in the background; its onPostExecute opens TradeActivity or shows a dialog.
 * Quote stream status lists go through onStatusReceived into handler, and a non-zero status stops
 * streaming and shows the session-expired message.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.QuoteParser;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.QuoteStream.QuoteListener;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.model.StockInfo;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.util.HttpHelper;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import java.io.IOException;
import java.util.List;

import ph.com.utrade.stock.R;

public class DtiDetailsActivity 	extends MainActivity implements QuoteListener {


	/**
	 * Written by FetchQuoteTask on its background thread and read in its onPostExecute; it keeps
	 * the last parsed quote even when a later fetch fails.
	 */
	private StockInfo	mStockInfo;
	private String url;
	private String stockID;
	private String symbolCOMMON;
	private String exchanngeSymbol;
	private String ISIN;
	private char trade_type;
	/**
	 * Shared with FetchQuoteTask, which sets it to zero before and after each retry loop.
	 */
	private int retryCount 		= 0;
	private QuoteStream 		stockManager;
	private ProgressDialog 		progressDialog;
	private WebView 			webView;
	private AlertDialog 		alertDialog;
	private Button 				tradeButton;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		titleView.setText(getResources().getString(R.string.dti_module_title));
		setContentView(R.layout.activity_dti_details);

		// Without extras every field stays null and trade_type stays '\0', and string
		// concatenation later writes the null fields into the URL as the text "null".
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			stockID = bundle.getString("id");
			symbolCOMMON = bundle.getString("symbol_COMMON");
			exchanngeSymbol = bundle.getString("exchange_symbol");
			ISIN = bundle.getString("isin");
			trade_type = bundle.getChar("trade_type");
		}

		iconView.setImageResource(R.drawable.selector_back_button);
		iconView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	/**
	 * The back key first steps back through the page history and closes the screen only when no
	 * history is left. Either path resets the session timer unless the session is idle, and every
	 * other key goes to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((webView.canGoBack()) && keyCode == KeyEvent.KEYCODE_BACK) {
			if (sessionTimer != null && !sessionIdle) {
				sessionTimer.reset();
			}

			if (menuController.isShowing())
				menuController.dismiss();

			webView.goBack();
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (sessionTimer != null && !sessionIdle) {
				sessionTimer.reset();
			}
			finish();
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
	public void onPause() 
	{
		try {
			super.onPause();
			if(null!=stockManager)
				stockManager.pause();
		} catch (Exception e) 
		{
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		if(sessionTimer != null && sessionTimer.isPaused()){
			sessionTimer.resume();
		}

		// The stream is fetched from the application on every resume, but it is only given this
		// listener and resumed when it is paused.
		stockManager = ((StockApplication) getApplication()).getQuoteStream();

		if (stockManager != null && stockManager.isPaused()) {
			stockManager.setListener(this);
			stockManager.resume();
		}

		// This check runs on every resume, so coming back from the terms screen after agreeing
		// reaches the else branch and loads the page.
		if(!AppConfig.dtiTermsAccepted){
			Intent intent = new Intent();
			intent.putExtra("IS_FROM_DTI", true);
			intent.setClass(this, DtiTermsActivity.class);
			startActivity(intent);


		}else{

			// For example, id 7, symbol ABC, exchange XS, ISIN I1 and trade type B append
			// "page=event&name=stocks&eid=7&symbol=ABC&exchange=XS&isin=I1&trade_type=B&lang=en&delivery=mobile"
			// to the base URL.
			url = AppConfig.settings.getBaseUrl() + "page=event&name=stocks&eid=" + stockID + "&symbol=" + symbolCOMMON + "&exchange=" + exchanngeSymbol + "&isin=" + ISIN + "&trade_type=" + trade_type + "&lang=en&delivery=mobile";
			AppLogger.log("DtiDetailsActivity Url: " + url);

			progressDialog =  new ProgressDialog(this);

			webView = (WebView) findViewById(R.id.web_view_dti_details);

			tradeButton	= (Button) findViewById(R.id.btn_trade_now);
			webView.getSettings().setJavaScriptEnabled(true);

			if (Build.VERSION.SDK_INT >= 19) {
				webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
			}
			else {
				webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			}

			webView.loadUrl(url);
			// Each progress callback shows the loading dialog again while the activity is alive,
			// and the dialog is dismissed only when progress reaches 100.
			webView.setWebChromeClient(new WebChromeClient()
			{

				@Override
				public void onProgressChanged(WebView view, int newProgress) 
				{
					if (!isFinishing()) {
						progressDialog.setMessage("Loading");
						progressDialog.show();
					}
					if(newProgress==100 && progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
				}
			});

			webView.setWebViewClient(new DtiWebViewClient());

			menuButton.setVisibility(View.GONE);
			registerButton.setVisibility(View.VISIBLE);
			registerButton.setText(getResources().getString(R.string.dti_trade_button));

			registerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startTrade();
				}
			});

			tradeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startTrade();
				}
			});

			// The response is not read, and a failed request is only printed.
			LogUsageTask logUsageTask = new LogUsageTask();
			logUsageTask.execute();
		}
	}

	/**
	 * The checks run in this order: no trading account, then no cross-border account for the
	 * exchange. Otherwise the quote is fetched for "symbol.quote exchange code", e.g. "ABC" and "XD" give
	 * "ABC.XD".
	 */
	public void startTrade() {
		if(AppConfig.noTradingAccount){
			showMessageDialog("You do not have a trading account", false);
		}else{
			String cbAccCode = DeviceUtil.findCrossBorderAccount(exchanngeSymbol);
			if(cbAccCode==null){
				showMessageDialog(getResources().getString(R.string.dti_activate_cross_border_account), false);
			}else{
				String symbolCode = symbolCOMMON + "." + cbAccCode;
				new FetchQuoteTask().execute(symbolCode);
			}
		}
	}

	/**
	 * Builds the log URL in onPreExecute on the main thread, which includes the current user id,
	 * and then sends a GET request in the background.
	 */
	private class LogUsageTask extends AsyncTask<Void, Void, Void> {
		private String logUrl;

		@Override
		protected Void doInBackground(Void... unused) {
			HttpHelper httpHelper = new HttpHelper();

			try{
				httpHelper.get(logUrl);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}

			return null;
		}

		protected void onPreExecute() {
			super.onPreExecute();

			logUrl = "https://api.recognia.com/api/logusage?cid=YOUR_CLIENT_ID&uid=YOUR_USER_ID&pwd=YOUR_PASSWORD&tuid=" + AppConfig.userId
					+ "&page=dti_detail_mobile";
		}
	}

	/**
	 * Starts TradeActivity with the quote's code, lot size, instrument and CPF flag, with order
	 * pad type 0, detail type 1 and "DTI" as the external order source.
	 */
	private void openTradeActivity(String securityCode, String lotSize, String instrument, boolean payableWithCpf){

		Intent intent = new Intent();
		// Set values

		intent.putExtra("SYMBOL_CODE", securityCode);
		intent.putExtra("LOT_SIZE", lotSize);
		intent.putExtra("INSTRUMENT", instrument);
		intent.putExtra("IS_PAYABLE_WITH_CPF", payableWithCpf);
		intent.putExtra("ORDER_PAD_TYPE", 0);
		intent.putExtra("ORDER_DETAIL_TYPE", 1);
		intent.putExtra("EXTERNAL_ORDER_SOURCE", "DTI");

		// Go to Trade Activity
		intent.setClass(this, TradeActivity.class);
		startActivity(intent);
	}

	private class FetchQuoteTask extends AsyncTask<String, Void, String[]> {

		/**
		 * Holds any failure from doInBackground so that onPostExecute can report it on the main
		 * thread.
		 */
		private Exception error = null;
		private String symbolCode = null;

		protected String[] doInBackground(String... symbols) {

			String[] symbolsCodes = {symbols[0]};
			String rawStockInfo = null;
			try {
				symbolCode = symbols[0];
				// "ABC.XD" splits into stock code "ABC" and exchange code "XD". A code with no dot
				// throws here, and the catch stores that as error.
				String tempStr[] 		= symbols[0].split("\\.");
				String stockCode 		= tempStr[0];
				String exchangeCode 	= tempStr[1];
				// A trailing D, checked without regard to case, is removed for the search. "XD"
				// becomes "X", while "XS" stays as it is.
				String defaultExchange 	= exchangeCode.toUpperCase().endsWith("D")? exchangeCode.substring(0, exchangeCode.length() - 1):exchangeCode;
				String resp = QcHttpConnectUtil.searchSymbol(stockCode, defaultExchange);
				// Only the part of the search reply before its first dot is kept, and it is joined
				// to the exchange code that still has its D. A reply of "ABC1.X" gives "ABC1.XD".
				if(resp!=null && resp.length()>0)
				{
					String tempStr1[] 		= resp.split("\\.");
					symbolCode 				= tempStr1[0]+ "." + exchangeCode;
				}

				String[] quoteCodes = new String[] { symbolCode };
				retryCount = 0;
				rawStockInfo = QcHttpConnectUtil.getImageQuote(quoteCodes, 1);

				// Retry the quote request up to the configured limit
				while (retryCount<AppConfig.maxRetries&&rawStockInfo == null) {
					retryCount++;
					rawStockInfo = QcHttpConnectUtil.getImageQuote(quoteCodes, 1);
				}
				retryCount = 0;
				if (rawStockInfo == null){
					throw new Exception("ERROR_1035-" + "Fail To Get Quote Details.\nPlease try again later.\nThanks.");
				}

			} catch (Exception e) {
				error = e;
			}

			// The returned array only repeats the input code. onPostExecute reads the result from
			// mStockInfo instead.
			if(rawStockInfo!=null)
			{
				mStockInfo = QuoteParser.parseStockInfo(rawStockInfo);
			}
			return symbolsCodes;
		}

		@Override
		protected void onPostExecute(String[] symbolCode) {
			super.onPostExecute(symbolCode);

			if (null != progressDialog && progressDialog.isShowing()){
				progressDialog.dismiss();
			}

			// If no dialog has been built yet, a new one is shown. Otherwise the last dialog built
			// by this screen is reused with the error text.
			if (error != null) {
				if (alertDialog == null) {
					if (!isFinishing()) {
						showMessageDialog(error.getMessage(), false);
					}
					return;
				}
				alertDialog.setMessage(error.getMessage());

				if (!isFinishing()) {
					alertDialog.show();
				}
				return;
			}
			// A quote with no symbol code, or an empty one, shows the stock-not-found dialog
			// instead of opening the order screen.
			String symbolCodeStr = mStockInfo.getSymbolCode();
			if (null != symbolCodeStr	&& !symbolCodeStr.isEmpty()) {
				openTradeActivity(mStockInfo.getSymbolCode(), Integer.toString(mStockInfo.getLotSize()), mStockInfo.getInstrument(), mStockInfo.isPayableWithCpf());
			}else{
				showStockNotFoundDialog();
			}
		}

		protected void onPreExecute() {
			Log.i("DtiDetailsActivity", "FetchStockInfo Task");
			super.onPreExecute();
			if (!isFinishing()) {
				progressDialog.setMessage("fetching StockInfo");
				progressDialog.show();
			}
		}
	}

	/**
	 * The dialog is stored in alertDialog so FetchQuoteTask can reuse it for later errors. When
	 * isFinishingOnOkPressed is true, pressing OK also closes this screen.
	 */
	private void showMessageDialog(String msg, final boolean isFinishingOnOkPressed) {
		alertDialog = new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(getResources().getString(R.string.dialog_button_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								if(isFinishingOnOkPressed){
									finish();
								}

							}
						}).create();
		alertDialog.show();
	}

	private void showStockNotFoundDialog() {
		alertDialog = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.stock_not_found_dti_title))
				.setMessage(getResources().getString(R.string.stock_not_found_dti))
				.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

					}
				}).create();
		alertDialog.show();
	}

	public class DtiWebViewClient extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showMessageDialog(getResources().getString(R.string.dti_not_available), true);

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			System.out.println("[DtiDetailsActivity] ShouldOverrideUrlLoading:" + url);
			// The page's custom-scheme link runs the same checks and quote fetch as startTrade.
			if (url.startsWith("itradecimbdti:")){
				if(AppConfig.noTradingAccount){
					showMessageDialog("You do not have a trading account", false);
				}else{
					String cbAccCode = DeviceUtil.findCrossBorderAccount(exchanngeSymbol);
					if(cbAccCode==null){
						showMessageDialog(getResources().getString(R.string.dti_activate_cross_border_account), false);
					}else{
						String symbolCode = symbolCOMMON + "." + cbAccCode;
						new FetchQuoteTask().execute(symbolCode);
					}

				}

				return true;
			}
			else if (url.startsWith("tel:")){
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				startActivity(intent);
				view.reload();
				return true;
			}else{
				// Every other link is loaded into the same WebView here, and false is then
				// returned.
				view.loadUrl(url);
			}

			return false;
		}
	}

	@Override
	public void onStatusReceived(List<String> data) {
		// Passes the list to handler, which was built when the activity was constructed, so the
		// list is handled on the main thread.
		Message msg = handler.obtainMessage();
		msg.obj = data;
		handler.sendMessage(msg);
	}

	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			List<String> data = (List<String>) msg.obj;

			// The list needs at least three items. Item 2 is the status, where "0" means no
			// action, and item 1 is the message shown when the session expires.
			if(data != null && data.size() > 2){
				String status = data.get(2);

				if(!status.equals("0")){

					if (null != stockManager) {
						stockManager.stop();
					}

					if (null != LoginActivity.pollingThread) {
						LoginActivity.pollingThread.stop();
					}

					if(menuController.isShowing()){
						menuController.dismiss();
					}

					if (!DtiDetailsActivity.this.isFinishing()) {
						showSessionExpired(data.get(1));
					}
				}

			}
		}
	};
}

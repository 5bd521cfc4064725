/*
 * Shows the stock alert web page in a WebView, signed in with a JWT that is built in the
 * background each time the screen resumes. onResume makes this screen the listener of the
 * application's quote stream and starts FetchJwtTask. The task reads the sender and broker codes
 * from the APP_DATA preferences, fetches a public key and builds the token off the main thread,
 * then loads the alert URL with that token. Status lists from the stream go through a Handler,
 * which stops the stream and polling and shows a session-expired notice when the third entry is
 * not "0". Back presses step back through web history and reset the session timer.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.push.AlertPublicKey;
import com.valrotia.android.stock.push.JwtHelper;

import java.util.List;

import org.json.JSONObject;

import ph.com.utrade.stock.R;

public class StockAlertActivity extends MainActivity implements QuoteStream.QuoteListener {
private SharedPreferences prefs;
private ProgressDialog progressDialog;

private WebView webView;
private String jwtToken;

// Alert Service specific variables
private QuoteStream alertService;

/**
 * Resets the inherited session timer unless the session is already idle; AlertWebViewClient calls
 * this for stockalert: links, so activity inside the page keeps the session alive.
 */
private void releaseSession() {
	if (sessionTimer != null && !sessionIdle) {
		sessionTimer.reset();
	}
}

@Override
public void onStatusReceived(List<String> alertMessage) {
	// Posting to the handler moves the list onto the thread that created the activity, where the
	// menu and dialogs can safely be touched.
	Message msg = handler.obtainMessage();
	msg.obj = alertMessage;
	handler.sendMessage(msg);
	
}

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.stockalert_page);

	titleView.setText(getResources().getString(R.string.stock_alert_module_title));
	iconView.setImageResource(R.drawable.menuicon_stock_alert);

	// Mode 0 is MODE_PRIVATE; FetchJwtTask reads SENDER_CODE and BROKER_CODE from this store, so
	// it must be assigned here before onResume starts the task.
	prefs = getSharedPreferences("APP_DATA", 0);
	
	webView = (WebView)findViewById(R.id.web_views);

}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	// With web history, back navigates inside the page and is consumed by returning true; without
	// it the activity finishes and the key is still passed to super. Both branches reset the
	// session timer unless the session is idle.
	if (webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
		// Reset the session timer
		if (sessionTimer != null && !sessionIdle) {
			sessionTimer.reset();	
		}

		if (menuController.isShowing()) {
			menuController.dismiss();
		}

		webView.goBack();
		return true;
	} else if (keyCode == KeyEvent.KEYCODE_BACK) { 
		if (sessionTimer != null && !sessionIdle) {
			sessionTimer.reset();	
		}

		finish();
	}

	return super.onKeyDown(keyCode, event);
}

@Override
public void onPause() {
	try {
		super.onPause();
		// alertService stays null until the first onResume reads it from the application, so a
		// pause before that does nothing.
		if (alertService != null) {
			alertService.pause();
		}

	} catch (Exception e) {
		e.printStackTrace();
	}

}

@Override
public void onResume() {
	super.onResume();
	
	appContext = this;
	
	// Resume the session timer
	if (sessionTimer != null && sessionTimer.isPaused()) {
		sessionTimer.resume();
	}

	// Reconnect to service if it is terminated
    StockApplication app = (StockApplication) getApplication();
    // The stream is reattached only if it was paused, as onPause does; this activity is registered
    // as listener before resume so the first status updates arrive here.
    alertService = app.getQuoteStream();
	if (alertService != null && alertService.isPaused()) {
		alertService.setListener(this);
		alertService.resume();
	}
	
	// Get JWT Token
	new FetchJwtTask().execute();
	
}


final Handler handler = new Handler() {
	@Override
	public void handleMessage(Message message) {
		// Index 1 holds the text for showSessionExpired and index 2 a status flag where anything
		// but "0" means expired; a three-entry list whose third entry is "1" stops the stream and
		// polling, closes the menu and shows the second entry. Lists with fewer than three entries
		// are ignored.
		List<String> list = (List<String>)message.obj;

		if (list != null && list.size() > 2) {
			// Check if session is expired
			if (!((String)list.get(2)).equals("0")) {
				// Close service
				if (alertService != null) {
					alertService.stop();
				}

				if (LoginActivity.pollingThread != null) {
					LoginActivity.pollingThread.stop();
				}

				if (menuController.isShowing()) {
					menuController.dismiss();
				}

				// The notice is skipped while the activity is finishing, since a dialog cannot be
				// shown on a closing window.
				if (!isFinishing()) {
					showSessionExpired((String)list.get(1));
				}
			}
		}
	}
};

/**
 * The codes and device id are filled in onPreExecute on the main thread and then read in
 * doInBackground; the token is stored on the outer activity so onPostExecute can build the URL
 * from it.
 */
private class FetchJwtTask extends AsyncTask<Void, Void, Exception> {
	String brokerCode;
	String senderCode;
	String deviceId;
	AlertPublicKey publicKey;
	
	@Override
	protected Exception doInBackground(Void... params) {
		try {
			
			// get public key
			publicKey = JwtHelper.fetchPublicKey(brokerCode);
			// Each failure is thrown into the catch, which returns the exception; onPostExecute
			// then logs it and does not load the page.
			if (publicKey == null) {
				throw new Exception("Error getting public key for stock alert.");
			}
			
			// get claims
			JSONObject claims = JwtHelper.buildRegisterJson(StockAlertActivity.this, senderCode, brokerCode, deviceId);
			
			// generate JWT token
			jwtToken = JwtHelper.generateJwtToken(publicKey, StockAlertActivity.this, brokerCode, claims);
			if (jwtToken == null) {
				throw new Exception("Failed to generate JWT Token");
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
			return e;
		} 
		return null;
	}

	@Override
	protected void onPostExecute(Exception e) {
		super.onPostExecute(e);

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// This runs after the token was generated, so a non-empty configured broker code only
		// changes the bh parameter, while the token claims used the preference value.
		String bCode = AppConfig.settings.getStockAlertBrokerCode();
		if (bCode != null && bCode.length() > 0)
			brokerCode = bCode;

		if (e != null) {
			AppLogger.log("GetPublicKeyTask, Exception:" + 
					e.getMessage());
		} else {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setAllowFileAccess(true);
			
			// Parameters are appended directly, so the configured base must already end in "?" or
			// "&"; a base ending in "?" gives "...?jwt=<token>&bh=<code>&appId=MA".
			String url = AppConfig.settings.getStockAlertUrl()
					+ "jwt=" + jwtToken
					+ "&bh=" + brokerCode
					+ "&appId=" + "MA";
			
			// KitKat and later draw the page on a hardware layer, older versions on a software
			// layer.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
			} else {
				webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			}

			webView.loadUrl(url);
			webView.setWebViewClient(new AlertWebViewClient());

			webView.setWebChromeClient(new WebChromeClient());
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// A new dialog is created on each run, so each resume shows its own loading message;
		// onPostExecute dismisses it when the token work ends.
		progressDialog  = new ProgressDialog(StockAlertActivity.this);

		senderCode = prefs.getString("SENDER_CODE", null);
		// A missing sender code stays null, while a missing broker code becomes an empty string.
		brokerCode = prefs.getString("BROKER_CODE", "");
		deviceId = DeviceUtil.getDeviceId(StockAlertActivity.this);
		
		if(progressDialog!=null){
			progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
		}


		if(!progressDialog.isShowing())
			progressDialog.show();

	}
}

public class AlertWebViewClient extends WebViewClient {

	@Override  
	public void onPageFinished(WebView view, String url) {
		System.out.println("onPageFinished:" + url);

		if (!isFinishing()) {
			if(progressDialog.isShowing())
				progressDialog.dismiss();
		}

	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Toast.makeText(StockAlertActivity.this, "Error:" + description, Toast.LENGTH_SHORT).show();

	}

	/* 	 
	 * Logic to handle incorrect SSL Certificate
	 */
	@Override
	public void onReceivedSslError(WebView view, final SslErrorHandler sslHandler, SslError error) {

		super.onReceivedSslError(view, sslHandler, error);

	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Links with the stockalert: scheme are never loaded; they only reset the session timer
		// and are reported as handled.
		if (url.startsWith("stockalert:")) {
			releaseSession();
			return true;
		}

		view.loadUrl(url);  
		return false;
	}

}

}

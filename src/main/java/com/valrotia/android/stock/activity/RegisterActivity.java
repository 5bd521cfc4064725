package com.valrotia.android.stock.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.valrotia.android.stock.AppConfig;

import ph.com.utrade.stock.R;

/**
 * The broker's sign-up page (its open-account address) inside the app; Close returns to the login
 * screen.
 */
public class RegisterActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		WebView webView = (WebView) findViewById(R.id.registerWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links of the sign-up form stay in this screen.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(AppConfig.brokerConfig.getOpenAccountUrl());

		((Button) findViewById(R.id.registerCloseButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}

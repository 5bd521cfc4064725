/*
 * Loads the page named by the RDS_URL_TAG extra into a WebView. It returns the user's accept or
 * decline to the caller as the activity result.
 */
package com.valrotia.android.stock.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.custom.MainActivity;

import ph.com.utrade.stock.R;

/**
 * Shows the risk disclosure statement page (RDS_URL_TAG) before an order. Accepting returns
 * RESULT_OK, so the order goes on; declining returns RESULT_CANCELED.
 */
public class RiskDisclosureStatementActivity extends MainActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_risk_disclosure_statement);
		titleView.setText(getResources().getString(R.string.rds_title));
		iconView.setImageResource(AppConfig.settings.getIconResource());

		WebView webView = (WebView) findViewById(R.id.rdsWebView);
		// Links followed on the page load inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("RDS_URL_TAG"));

		findViewById(R.id.rdsAcceptButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The caller checks for RESULT_OK before going on with the order.
				setResult(RESULT_OK);
				finish();
			}
		});
		findViewById(R.id.rdsDeclineButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Points the shared appContext at this screen each time it comes to the front.
		appContext = this;
	}
}

package com.valrotia.android.stock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valrotia.android.stock.AppConfig;

import ph.com.utrade.stock.R;

/**
 * The stock-alert disclaimer screen, for the portfolio: its own title and text, and agreeing
 * opens the portfolio. The agreement lasts until logout.
 */
public class PortfolioDisclaimerActivity extends StockAlertDisclaimerActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleView.setText(getResources().getString(R.string.portfolio_disclaimer_title));
		((TextView) findViewById(R.id.txtStkAlertDisclaimer)).setText(R.string.portfolio_disclaimer_text);
		findViewById(R.id.btnAgreeStkAlertDisclaimer).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppConfig.portfolioDisclaimerAccepted = true;
				Intent intent = new Intent();
				intent.setClass(PortfolioDisclaimerActivity.this, PortfolioActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
}

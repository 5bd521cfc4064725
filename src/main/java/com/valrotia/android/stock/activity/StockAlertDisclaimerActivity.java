/*
 * Shows the configured stock alert disclaimer text. When the user taps agree, it sets the shared
 * AppConfig acceptance flag, opens StockAlertActivity and finishes itself.
 */
package com.valrotia.android.stock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.custom.MainActivity;

import ph.com.utrade.stock.R;

/**
 * Display Stock Alert disclaimer
 */
public class StockAlertDisclaimerActivity extends MainActivity {
	private TextView disclaimerText;
	private Button agreeButton;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stock_alert_disclaimer);
		
		//Set header module title and icon
		titleView.setText(getResources().getString(R.string.stock_alert_disclaimer_module_title));
		iconView.setImageResource(R.drawable.disclaimer);
		
		disclaimerText = (TextView) findViewById(R.id.txtStkAlertDisclaimer);
		agreeButton = (Button) findViewById(R.id.btnAgreeStkAlertDisclaimer);
		
		// Set the string from the configuration
		disclaimerText.setText(AppConfig.settings.getStockAlertDisclaimer());
		
		// Set the button clicks
		agreeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag is set before the alert screen starts, so code checking it sees the
				// disclaimer as accepted; finishing afterwards removes the disclaimer from the
				// back stack, so back does not return to it.
				AppConfig.stockAlertDisclaimerAccepted = true;
				
				Intent intent = new Intent();
				intent.setClass(StockAlertDisclaimerActivity.this, StockAlertActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
}

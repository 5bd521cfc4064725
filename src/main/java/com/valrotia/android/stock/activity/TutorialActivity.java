package com.valrotia.android.stock.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valrotia.android.stock.AppConfig;

import ph.com.utrade.stock.R;

/**
 * Shows the tutorial pages one at a time. Skip, or Next on the last page, leads on the way the
 * splash screen would for the LOGIN_TYPE it was given: the broker list for MULTI_LOGIN, the login
 * screen otherwise.
 */
public class TutorialActivity extends Activity {

	private String[] pages;
	private int page;
	private TextView pageText;
	private TextView pageCount;
	private Button nextButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);

		pages = getResources().getStringArray(R.array.tutorial_pages);
		pageText = (TextView) findViewById(R.id.tutorialPageText);
		pageCount = (TextView) findViewById(R.id.tutorialPageCount);
		nextButton = (Button) findViewById(R.id.tutorialNextButton);

		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (page < pages.length - 1) {
					page++;
					showPage();
				} else {
					proceed();
				}
			}
		});
		((Button) findViewById(R.id.tutorialSkipButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				proceed();
			}
		});
		showPage();
	}

	private void showPage() {
		pageText.setText(pages[page]);
		pageCount.setText((page + 1) + " / " + pages.length);
		nextButton.setText(page < pages.length - 1 ? R.string.tutorial_next : R.string.tutorial_start);
	}

	void proceed() {
		AppConfig.tutorialSeen = true;
		String appPackage = getApplicationContext().getPackageName();
		Intent intent = new Intent();
		if ("MULTI_LOGIN".equals(getIntent().getStringExtra("LOGIN_TYPE"))) {
			AppConfig.isMultiLogin = true;
			SharedPreferences.Editor editor = getSharedPreferences("APP_DATA", 0).edit();
			editor.putBoolean("HAS_MULTI_LOGIN", true);
			editor.commit();
			intent.putExtra("PARAM_PACKAGE_NAME", appPackage);
			intent.setClass(this, SelectBrokerHouseActivity.class);
		} else {
			// From the login screen a broker may already be chosen; its config key is kept.
			if (AppConfig.selectedPackageName == null) {
				AppConfig.selectedPackageName = appPackage;
			}
			intent.putExtra("PARAM_PACKAGE_NAME", AppConfig.selectedPackageName);
			intent.setClass(this, LoginActivity.class);
		}
		startActivity(intent);
		finish();
	}
}

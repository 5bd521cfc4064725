/*
 * Shows the terms and conditions in a WebView, built from a configured list of lines or else
 * loaded from a configured URL, with a loading dialog driven by page progress. Intent extras
 * decide whether the menu button is hidden, when the screen is opened from login, and whether
 * agreeing opens ActivateTouchIDActivity or just closes the screen. The dialog is closed at full
 * progress and again when the activity is destroyed.
 */
package com.valrotia.android.stock.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.custom.MainActivity;

import ph.com.utrade.stock.R;

public class TermsActivity extends MainActivity {

	private ProgressDialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_webview);
		// set header and icon
		titleView.setText(getResources().getString(R.string.terms_n_conditions_title));
		iconView.setImageResource(R.drawable.menuicon_acc_setting);

		// Initialise loading dialog
		loadingDialog = new ProgressDialog(this);

		Bundle extras = getIntent().getExtras();

		boolean fromLogin = extras.getBoolean(
				"FROM_LOGIN", false);

		// Opened from login, the menu button is hidden; from anywhere else it is shown.
		if (fromLogin)
			menuButton.setVisibility(View.GONE);
		else
			menuButton.setVisibility(View.VISIBLE);

		final boolean isProceedTouchId = extras.getBoolean(
				"IS_PROCEED_TOUCHID", false);

		Button btnAgreeTerms = (Button) findViewById(R.id.btnAgreeTerms);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setVisibility(View.GONE);

		WebView webView = (WebView) findViewById(R.id.lvTermsNConditions);
		webView.getSettings().setDefaultFontSize((int) getResources().getDimension(R.dimen.text_webview));
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Every progress callback shows the dialog, even at 100, where it is then
				// dismissed at once; the isFinishing checks keep a closing activity from touching
				// its dialog.
				if (!isFinishing()) {
					loadingDialog.setMessage("Loading");
					loadingDialog.show();
				}

				if (progress == 100) {
					if (!isFinishing()) {
						if (loadingDialog.isShowing())
							loadingDialog.dismiss();
					}				}
			}
		});

		// The inline list wins over the URL, and if neither is set the view stays empty. Lines are
		// joined with <br/>, so ["Rule one","Rule two"] becomes "Rule one<br/>Rule two<br/>"
		// inside a justified paragraph.
		if (AppConfig.settings.getTermsOfService() != null && AppConfig.settings.getTermsOfService().size() > 0) {
			String text = "";
			for (int i = 0; i < AppConfig.settings.getTermsOfService().size(); i++) {
				text += AppConfig.settings.getTermsOfService().get(i) + "<br/>";
			}

			Log.e("TermsActivity", "text: " + text);

			webView.loadData("<p style=\"text-align: justify;\">" + text + "</p>", "text/html", "utf-8");
		} else if (AppConfig.settings.getTermsUrl() != null && AppConfig.settings.getTermsUrl().length() > 0) {
			webView.loadUrl(AppConfig.settings.getTermsUrl());
		}

		btnAgreeTerms.setVisibility(View.VISIBLE);

		btnAgreeTerms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// proceed to touch ID activation if requested, otherwise close
				if (isProceedTouchId) {
					// On the touch ID path this screen stays open beneath ActivateTouchIDActivity;
					// on the other path agreeing only closes it.
					Intent intent = new Intent();
					intent.setClass(TermsActivity.this,
							ActivateTouchIDActivity.class);
					startActivity(intent);
				} else {
					finish();
				}
			}
		});

	}

	@Override
	public void onDestroy() {
		// The dialog is dismissed before super.onDestroy so its window does not outlive the
		// activity.
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
		super.onDestroy();
	}

}

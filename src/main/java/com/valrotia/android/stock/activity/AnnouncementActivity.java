/*
 * Shows the announcement page in a WebView, with a progress dialog shown while it loads and closed
 * when loading reaches 100. When started with the FROM_LOGIN extra set to true, the menu button is
 * hidden and the menu is locked. The dialog is dismissed in onDestroy so it is not left open after
 * the activity goes away.
 */
package com.valrotia.android.stock.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.custom.MainActivity;

import ph.com.utrade.stock.R;

public class AnnouncementActivity extends MainActivity {

	WebView webView;
	ProgressDialog progressDialog;

	@Override
	public void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.announcement);
			
		
		this.titleView.setText(getResources().getString(R.string.announcement_module_title));
		this.iconView.setImageResource(AppConfig.settings.getAnnouncementIcon());
		
		if (this.getIntent() != null) {
			// The extra defaults to false, so the menu stays usable unless the caller asks
			// otherwise.
			menuLocked = this.getIntent().getExtras().getBoolean("FROM_LOGIN", false);
			if (menuLocked) menuButton.setVisibility(View.INVISIBLE);
		}		
		
		webView = (WebView)this.findViewById(R.id.webview);

		progressDialog = new ProgressDialog(AnnouncementActivity.this);
		webView.setWebChromeClient(new WebChromeClient() {
			   @Override
			   public void onProgressChanged(WebView view, int progress) {
				   // This callback runs on each progress update, so show is called again on every
				   // step until progress hits 100 and the dialog is dismissed.
				   progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
				   if (!isFinishing()) progressDialog.show();
				   if (progress==100 && progressDialog.isShowing())
					   progressDialog.dismiss();
			   }
		});
		this.webView.loadUrl(AppConfig.settings.getAnnouncementUrl());
		
	}
}

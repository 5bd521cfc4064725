/*
 * Shows one of seven information screens chosen by the INFO_TYPE extra, then keeps the
 * application's shared quote stream alive while it is open. Type 0 builds an About page from
 * AppConfig.settings. Types 1 to 4 list lines of text in a ListView. Types 5 and 6 load a
 * subscription web page. Status lists from the stream arrive in onStatusReceived and go through
 * messageHandler, which ends the session on a non-zero code. onPause and onResume pause and resume
 * the same stream and session timer.
 */
package com.valrotia.android.stock.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.model.StockQuote2;

import java.util.List;

import ph.com.utrade.stock.R;

public class ShowInfoActivity extends MainActivity implements
		QuoteStream.QuoteListener, QuoteRefresher2.QuoteListener{

	private TextView versionText;
	private TextView requirementText;
	private TableLayout keyFeaturesTable;
	private ArrayAdapter<String> termsAdapter;
	/**
	 * Stream shared through StockApplication; set at the end of onCreate and then used by the
	 * lifecycle methods and the handler.
	 */
	private QuoteStream connection;

	/**
	 * A Handler made with no looper argument binds to the thread that builds the activity, the
	 * main thread, so handleMessage may touch the menu and show dialogs. Index 2 of the status
	 * list is a code, and index 1 is the text shown to the user. For example, ["a","Logged in
	 * elsewhere","3"] stops the stream and shows "Logged in elsewhere". A code of "0", or a list
	 * of three entries or fewer, is ignored.
	 */
	final Handler messageHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	List<String> list = (List<String>) msg.obj;

	    	if ( list != null && list.size() > 2 ) {
		    	String code = list.get(2);
		    	if ( !code.equals("0") ) {

		    		if (menuController.isShowing()) menuController.dismiss();

		    		// The shared stream is stopped and the log cleared before the expiry prompt
		    		// appears.
		    		if (connection != null) connection.stop();
		    		AppLogger.clear();

					// The prompt is skipped while the activity is finishing, since it would have
					// no live window to attach to.
					if (!isFinishing()) {
		    			showSessionExpired(list.get(1));
					}
		    	}
	    	}
	    }
	};

	/**
	 * The stream may call this off the main thread, so the list is passed unchanged through
	 * messageHandler instead of being handled here.
	 */
	@Override
  	public void onStatusReceived(final List<String> list) {
		Message msg = messageHandler.obtainMessage();
        msg.obj = list;
		messageHandler.sendMessage(msg);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		try {
	        super.onCreate(savedInstanceState);

			// The extras bundle must be present; if it is null the next line throws into the outer
			// catch and the screen gets no content. A missing INFO_TYPE reads as 0, the About
			// page.
			Bundle extras = getIntent().getExtras();  
			int infoType = extras.getInt("INFO_TYPE");
			boolean fromLogin = extras.getBoolean("FROM_LOGIN", false); 
			// Opened from the login flow, the menu button is hidden.
			if(fromLogin)
				menuButton.setVisibility(View.GONE);
			else
				menuButton.setVisibility(View.VISIBLE);
			
			AppConfig.infoScreenShown = true;

			// About page: the version tag, intro, conclusion, key features, requirements and
			// optional branding are all taken from AppConfig.settings.
			if (infoType == 0) {
				titleView.setText(getResources().getString(R.string.settings_info_about));
				setContentView(R.layout.about);
				
				versionText = (TextView) findViewById(R.id.Version);
				versionText.setText(R.string.version_tag);

				TextView tv = (TextView) findViewById(R.id.app_intro);

				String appIntro = AppConfig.settings.getAppIntro();
				
				// For a null or blank intro, the view's XML layout params are replaced with
				// zero-margin ones so the empty view adds no spacing.
				if(appIntro == null || (appIntro != null && (appIntro.trim().length() == 0))){
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					layoutParams.setMargins(0, 0, 0, 0);
					
					tv.setLayoutParams(layoutParams);
				}
				tv.setText(appIntro);
				
				tv = (TextView) findViewById(R.id.app_conclude);
				tv.setText(AppConfig.settings.getAppConclusion());

				tv = (TextView) findViewById(R.id.keyFeatures);
				tv.setText(AppConfig.settings.getKeyFeaturesTitle());
				
				keyFeaturesTable = (TableLayout) findViewById(R.id.listKeyFeatures);
				// Cleared first so the table holds exactly one row per key feature, taken in list
				// order.
				keyFeaturesTable.removeAllViews();

				for(int i=0; i < AppConfig.settings.getKeyFeatures().size(); i++) {
					TableRow row = new TableRow(this);
					// Each row's id is its index in the key-feature list.
					row.setId(i);
					TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					row.setLayoutParams(tableRowParams);
					row.setWeightSum(1);

					LayoutInflater inf = getLayoutInflater();
					// Inflated with no parent, so the item's own root layout params are not
					// applied; the row supplies fill-width, wrap-height params instead.
					final View v2 = inf.inflate(R.layout.list_item_1, null);
					TextView tv2 = (TextView) v2.findViewById(R.id.tvItem);
					if (tv2 != null) {
						tv2.setText(AppConfig.settings.getKeyFeatures().get(i));
					}
					row.addView(v2);
					keyFeaturesTable.addView(row, new TableLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				requirementText = (TextView) findViewById(R.id.textrequirement);
				requirementText.setText(AppConfig.settings.getRequirements());
				
				// The background and the "powered by" line are set only when branding is not
				// hidden; whether the line shows comes from isPoweredByShown.
				if(!AppConfig.hideAboutBranding){

					TextView tvAboutPoweredBy = (TextView)findViewById(R.id.tvAboutPoweredBy);
					LinearLayout lyAbout = (LinearLayout)findViewById(R.id.ll_about);
					lyAbout.setBackgroundResource(AppConfig.settings.getAboutBackground());
					
					int visibility = View.VISIBLE;
					if (!AppConfig.settings.isPoweredByShown()) {
						visibility = View.GONE;
					}
					tvAboutPoweredBy.setVisibility(visibility);
				}
			} else if (infoType == 1) {
				// Types 1 to 4 share the terms_conditions layout and fill the same ListView, each
				// from a different settings list.
				setContentView(R.layout.terms_conditions);
				titleView.setText(getResources().getString(R.string.terms_module_title));

				TextView tv = (TextView) findViewById(R.id.tvTitle);
				tv.setVisibility(android.view.View.GONE);
				iconView.setImageResource(AppConfig.settings.getInfoIcon());

				// getView reuses convertView when one is given and inflates list_item_1 otherwise.
				// It reads each line again from the settings list by position, so that list must
				// keep the size the adapter was built with.
				termsAdapter = new ArrayAdapter<String>(this,
						R.layout.list_item_1, R.id.tvItem,
						AppConfig.settings.getTermsAndConditions()) {
					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						View v = convertView;
						if (v == null) {
							LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							v = vi.inflate(R.layout.list_item_1, null);
						}

						TextView tv = (TextView) v.findViewById(R.id.tvItem);
						if (tv != null) {
							tv.setText(AppConfig.settings.getTermsAndConditions().get(position));
						}
						return v;
					}
				};
				ListView lv = (ListView) findViewById(R.id.lvTermsNConditions);
				lv.setAdapter(termsAdapter);
			} else if (infoType == 2) {
				titleView.setText(getResources().getString(R.string.settings_info_privacy));
				setContentView(R.layout.terms_conditions);

				TextView tv = (TextView) findViewById(R.id.tvTitle);
				tv.setVisibility(android.view.View.GONE);
				iconView.setImageResource(AppConfig.settings.getInfoIcon());
				termsAdapter = new ArrayAdapter<String>(this,
						R.layout.list_item_1, R.id.tvItem,
						AppConfig.settings.getPrivacyPolicy()) {
					@Override
					public View getView(int position, View convertView,
										ViewGroup parent) {
						View v = convertView;
						if (v == null) {
							LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							v = vi.inflate(R.layout.list_item_1, null);
						}

						TextView tv = (TextView) v.findViewById(R.id.tvItem);
						if (tv != null) {
							tv.setText(AppConfig.settings.getPrivacyPolicy().get(position));
						}
						return v;
					}
				};
				ListView lv = (ListView) findViewById(R.id.lvTermsNConditions);
				lv.setAdapter(termsAdapter);

			} else if (infoType == 3) {
				titleView.setText(getResources().getString(R.string.settings_info_disclaimer));
				setContentView(R.layout.terms_conditions);
				iconView.setImageResource(AppConfig.settings.getInfoIcon());

				TextView tv = (TextView) findViewById(R.id.tvTitle);
				// Only the disclaimer screen keeps tvTitle visible, filled with the warranty
				// heading; types 1, 2 and 4 hide it.
				tv.setText(getResources().getString(R.string.further_warranty));
				
				termsAdapter = new ArrayAdapter<String>(this,
						R.layout.list_item_1, R.id.tvItem,
						AppConfig.settings.getDisclaimerList()) {
					@Override
					public View getView(int position, View convertView,
										ViewGroup parent) {
						View v = convertView;
						if (v == null) {
							LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							v = vi.inflate(R.layout.list_item_1, null);
						}

						TextView tv = (TextView) v.findViewById(R.id.tvItem);
						if (tv != null) {
							tv.setText(AppConfig.settings.getDisclaimerList().get(position));
						}
						return v;
					}
				};
				ListView lv = (ListView) findViewById(R.id.lvTermsNConditions);
				lv.setAdapter(termsAdapter);

			} else if (infoType == 4) {
				titleView.setText(getResources().getString(R.string.settings_info_terms));
				setContentView(R.layout.terms_conditions);
				
				TextView tv = (TextView) findViewById(R.id.tvTitle);
				tv.setVisibility(android.view.View.GONE);
				iconView.setImageResource(AppConfig.settings.getInfoIcon());
				
				termsAdapter = new ArrayAdapter<String>(this,
						R.layout.list_item_1, R.id.tvItem,
						AppConfig.settings.getTermsOfService()) {
					@Override
					public View getView(int position, View convertView,
										ViewGroup parent) {
						View v = convertView;
						if (v == null) {
							LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							v = vi.inflate(R.layout.list_item_1, null);
						}

						TextView tv = (TextView) v.findViewById(R.id.tvItem);
						if (tv != null) {
							tv.setText(AppConfig.settings.getTermsOfService().get(position));
						}
						return v;
					}
				};
				ListView lv = (ListView) findViewById(R.id.lvTermsNConditions);
				lv.setAdapter(termsAdapter);

			} else if (infoType == 5) {
				titleView.setText(getResources().getString(R.string.settings_info_subcr_services));

				// Types 5 and 6 load a web page whose query holds the stored user name, sponsor
				// and product, plus showallsubsp=1. A missing USER_NAME appears as the text
				// "null", since concatenating a null String gives that.
				setContentView(R.layout.subscription_service_webview);

				WebView webView = (WebView) findViewById(R.id.webSubscriptionService);
				webView.loadUrl(AppConfig.settings.getSubscriptionServicesUrl()
						+ "?identifier=" + prefs.getString("USER_NAME", null)
						+ "&sponsor=" + AppConfig.settings.getSponsor()
						+ "&prod=" + AppConfig.settings.getProduct()
						+ "&showallsubsp=1");

				// Only on the subscription-services page, the menu button closes this screen and
				// opens LoginActivity.
				menuButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ShowInfoActivity.this.finish();

						Intent intent = new Intent();
						intent.setClass(ShowInfoActivity.this, LoginActivity.class);
						ShowInfoActivity.this.startActivity(intent);
					}
				});
			} else if (infoType == 6) {
				titleView.setText(getResources().getString(R.string.settings_info_subcr_status));

				setContentView(R.layout.subscription_service_webview);

				WebView webView = (WebView) findViewById(R.id.webSubscriptionService);
				webView.loadUrl(AppConfig.settings.getSubscriptionStatusUrl()
						+ "?identifier=" + prefs.getString("USER_NAME", null)
						+ "&sponsor=" + AppConfig.settings.getSponsor()
						+ "&prod=" + AppConfig.settings.getProduct()
						+ "&showallsubsp=1");
			}
			// Runs for every type and replaces the info icon set in the branches above.
			iconView.setImageResource(AppConfig.settings.getIconResource());
			// The stream is reused from the application if there is one. Otherwise it is created
			// from the stored user name and user parameter, given the byte form of the parameter
			// when settings require it, started, and stored back on the application for other
			// screens. While the app is exiting, no stream is made and the screen closes.
			connection = ((StockApplication)getApplication()).getQuoteStream();
			if (connection == null)
			{
				if ( AppConfig.appExiting )
				{
					finish();
				}
				else
				{
					connection = new QuoteStream(prefs.getString("USER_NAME",""), prefs.getString("ATP_USER_PARAM","") );

					if ( AppConfig.settings.isUserParamInBytes() ) connection.setUserParamBytes(AppConfig.userParamBytes);
					connection.start();

					((StockApplication)getApplication()).setQuoteStream(connection);
				}
			}
			// Registering here routes stream status lists to onStatusReceived.
			if (connection != null) connection.setListener(this);


		} catch (Exception e) {
			// Any setup failure is only printed, so the screen keeps whatever was set before the
			// exception.
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			// The menu is dismissed so its window does not outlive the destroyed activity.
			if ( menuController.isShowing() )
			{
				menuController.dismiss();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
    public void onPause() {
		try {
			super.onPause();

			if (connection != null) connection.pause();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }

    @Override
    public void onResume() {
		try {
			super.onResume();

			// Marks this activity as the current context for code shared through MainActivity.
			appContext = ShowInfoActivity.this;

			if ( sessionTimer != null ) {
				if ( sessionTimer.isPaused() ) sessionTimer.resume();
			}

			if ( connection != null ) {
				// The listener is set again before resume only when the stream is paused, so
				// status lists reach this screen after it returns.
				if ( connection.isPaused() ) {
					connection.setListener(this);
					connection.resume();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * Quote updates are ignored; this screen reacts only to status lists.
	 */
	@Override
	public void onQuotesReceived(List<StockQuote2> stockQuotes) {

	}

}

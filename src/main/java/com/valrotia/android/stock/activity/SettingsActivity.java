/*
 * Builds a settings screen from several short list sections: password/PIN, push registration, the
 * touchIdLayout section, quote refresh rate, info pages, and trade and view preferences. Each
 * section is shown or hidden from AppConfig flags and filled from string resources through a
 * SimpleAdapter. Every row click ends in openSetting with an integer code, which starts another
 * activity, opens a URL, or shows a dialog that writes SharedPreferences. onCreate also attaches
 * this activity to the application-wide QuoteStream, creating and starting one if none exists.
 * Status lists from that stream reach messageHandler, which ends the session when the third entry
 * is not "0", and onPause and onResume pause and resume the shared stream.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.util.DeviceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ph.com.utrade.stock.R;

public class SettingsActivity extends MainActivity implements QuoteStream.QuoteListener, QuoteRefresher2.QuoteListener {
	
	/**
	 * Index i of this array matches item i of the refresh-rate dialog in openSetting, so the
	 * dialog's "which" index is turned into the stored value by a plain array lookup; reordering
	 * either one breaks the mapping.
	 */
	public static final int[] refreshRateValues = { 0, 5, 30, 60 };							//60 is in seconds
	/**
	 * Each titles/subtitles pair is filled in onCreate with parallel entries, so index i of a
	 * subtitles array belongs to index i of its titles array.
	 */
	private String[] passwordTitles, passwordSubtitles;
    private String[] refreshTitles, refreshSubtitles;
    private String[] infoTitles, infoSubtitles;
    private String[] tradePreferenceTitles, tradePreferenceSubtitles;
	private String[] viewPreferenceTitles, viewPreferenceSubtitles;
	private String[] pushNotiTitles, pushNotiSubtitles;
	private String[] touchIdTitles, touchIdSubtitles;
	/**
	 * The shared stream held by StockApplication; it stays null only when onCreate finds none and
	 * the app is exiting, which is why every use below checks for null.
	 */
	private QuoteStream accountSync;
	/**
	 * Kept as a field so the deactivate dialog in openSetting can hide the section after clearing
	 * its preferences.
	 */
	private LinearLayout touchIdLayout;

	/**
	 * One row layout for every list; its titleLabel, subtitleLabel and iconImage views are the
	 * targets that listTo binds in onCreate.
	 */
	private int itemLayout = R.layout.settings_list_item;

	/**
	 * Dispatches on an action code chosen by the row click handlers in onCreate, not on a raw list
	 * position; codes that match no case do nothing. Any exception is only printed, so a failed
	 * action leaves the user on this screen.
	 */
	private void openSetting(int position) {
		Intent intent;
		try {
			intent = new Intent();
			switch(position) {
			// Cases 0 and 1 open the same activity and differ only in the PASSWORD_TYPE extra, 0
			// or 1.
			case 0:	// Change Password 
				intent.putExtra("PASSWORD_TYPE", 0);
				intent.setClass(SettingsActivity.this, ChangePasswordActivity.class);
				startActivity(intent);
				break;
			case 1:	// Change PIN 
				intent.putExtra("PASSWORD_TYPE", 1);
				intent.setClass(SettingsActivity.this, ChangePasswordActivity.class);
				startActivity(intent);
				break;
			case 2:	// Forget PIN 
				intent.setClass(SettingsActivity.this, ForgetPinActivity.class);
				startActivity(intent);
				break;
			case 3:	// Quote Refresh Interval
				String[] items = { getResources().getString(R.string.settings_refresh_rate_no),
						getResources().getString(R.string.settings_refresh_rate_5sec),
						getResources().getString(R.string.settings_refresh_rate_30sec),
						getResources().getString(R.string.settings_refresh_rate_60sec) };
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.settings_refresh_rate_dialog_title));
				// Stays -1 when the stored value is not in refreshRateValues, and the dialog then
				// opens with no item checked. For example, a stored 30 matches index 2, so the
				// third item is checked.
				int selectedIndex = -1;
				// A missing REFRESH_RATE is read as 5, so before any choice has been saved the
				// second item appears selected.
				int value = prefs.getInt("REFRESH_RATE", 5);						
				for (int i=0; i<refreshRateValues.length; i++) {
					if (value == refreshRateValues[i]) {
						selectedIndex = i;
						break;
					}
				}
				
				builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
						// Every click on an item counts as activity and restarts the session timer
						// unless the session is already idle.
						if (sessionTimer != null && !sessionIdle)
							sessionTimer.reset();

				    	SharedPreferences.Editor prefsEditor = prefs.edit();
				    	// Choosing index 3 stores refreshRateValues[3], which is 60. commit()
				    	// writes the value before the dialog closes.
				    	prefsEditor.putInt("REFRESH_RATE", refreshRateValues[which]);
				    	prefsEditor.commit();
				        dialog.dismiss();
				        
				        StockApplication app = (StockApplication)getApplication();
						// The new rate is pushed into the running refresher right away as well, so
						// it takes effect without waiting for the preference to be read again.
						QuoteRefresher2 q = app.getQuoteRefresher();
						if (q != null) {
							q.setRefreshRate(refreshRateValues[which]);
						}
				    }
				});
				
				AlertDialog alert = builder.create();
				// Showing a dialog while the activity is finishing would attach it to a window
				// that is going away, so the dialog is skipped in that case.
				if (!isFinishing())
					alert.show();
				
				break;
			case 4:	// About
				// Cases 4 to 7 share one pattern: a non-blank configured URL opens in a browser
				// through openUrl, and otherwise ShowInfoActivity shows the page chosen by
				// INFO_TYPE. The info list in onCreate hides the terms, privacy and disclaimer
				// rows when both sources are empty.
				if(AppConfig.settings.getAboutUrl()!=null && AppConfig.settings.getAboutUrl().trim().length() > 0){
			    	openUrl(AppConfig.settings.getAboutUrl());
				}else{
					intent.putExtra("INFO_TYPE", 0);
					intent.setClass(SettingsActivity.this, ShowInfoActivity.class);
					startActivity(intent);
				}
				break;
			case 5:	// Terms of Service 
				if(AppConfig.settings.getTermsUrl()!=null && AppConfig.settings.getTermsUrl().trim().length() > 0){
			    	openUrl(AppConfig.settings.getTermsUrl());
				}else{
					intent.putExtra("INFO_TYPE", 4);
					intent.setClass(SettingsActivity.this, ShowInfoActivity.class);
					startActivity(intent);
				}
				break;
			case 6:	// Privacy Policy 
				if(AppConfig.settings.getPrivacyUrl()!=null && AppConfig.settings.getPrivacyUrl().trim().length() > 0){
			    	openUrl(AppConfig.settings.getPrivacyUrl());
				}else{
					intent.putExtra("INFO_TYPE", 2);
					intent.setClass(SettingsActivity.this, ShowInfoActivity.class);
					startActivity(intent);
				}
				break;
			case 7:	// Disclaimer 
				if(AppConfig.settings.getDisclaimerUrl()!=null && AppConfig.settings.getDisclaimerUrl().trim().length() > 0){
			    	openUrl(AppConfig.settings.getDisclaimerUrl());
				}else{
					intent.putExtra("INFO_TYPE", 3);
					intent.setClass(SettingsActivity.this, ShowInfoActivity.class);
					startActivity(intent);
				}
				break;
			case 8:	// Trade Preferences
				intent.setClass(SettingsActivity.this, TradePreferenceActivity.class);
				startActivity(intent);
				break;
			case 9:	// View Preferences
				intent.setClass(SettingsActivity.this, ViewPreferenceActivity.class);
				startActivity(intent);
				break;
			case 10:	// Subscription Services
				// PreviousClass is passed only for subscription services, so the shown activity
				// can tell it was started from this screen.
				intent.putExtra("PreviousClass", "SettingsActivity");
				intent.putExtra("INFO_TYPE", 5);
				intent.setClass(SettingsActivity.this, ShowInfoActivity.class);
				startActivity(intent);
				break;
			case 11:	// Subscription Status
				intent.putExtra("INFO_TYPE", 6);
				intent.setClass(SettingsActivity.this, ShowInfoActivity.class);
				startActivity(intent);
				break;
			
			case 13:	// Push Notification registration
				// Uses a fresh Intent instead of the shared one; either works, because nothing has
				// been put on the shared one in this case.
				Intent i = new Intent();
				i.setClass(SettingsActivity.this, SettingsPushNotiActivity.class);
				startActivity(i);
				break;
			case 14:	// Deactivate Touch ID
				AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
				builder1.setMessage(getResources().getString(R.string.deactivate_touchid_confirmation))
						.setPositiveButton(getResources().getString(R.string.dialog_button_yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										SharedPreferences.Editor prefsEditor = prefs.edit();
										// Removes the four keys the pre-login path relies on. Once
										// isPreLoginValidated is gone, onCreate reads false and
										// keeps this section hidden on later visits.
										prefsEditor.remove("isPreLoginValidated");
										prefsEditor.remove("EncryptedPassword");
										prefsEditor.remove("EncryptedPasswordIV");
										prefsEditor.remove("TOUCHID_USERNAME");
										prefsEditor.commit();

										// Hides the section at once, because onCreate will not run
										// again for this instance.
										touchIdLayout.setVisibility(View.GONE);
										Toast.makeText(SettingsActivity.this,
												getResources().getString(R.string.deactivate_touchid_success_msg),
												Toast.LENGTH_LONG).show();
									}
								})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

				AlertDialog alert1 = builder1.create();
				if (!isFinishing())
					alert1.show();
				break;
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void openUrl(String url) {
		if ((!url.toLowerCase().startsWith("http://"))
				&& (!url.toLowerCase().startsWith("https://"))) {
			url = "http://" + url;
		}

		Intent webIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
		startActivity(webIntent);
	}
	
	/**
	 * A Handler built with no Looper argument uses the Looper of the thread that constructs this
	 * field, which is the thread creating the activity. UI work in handleMessage therefore runs
	 * there, whatever thread calls onStatusReceived.
	 */
	final Handler messageHandler = new Handler() {
        @SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
        	List<String> result = (List<String>)msg.obj;
        	// Lists of two or fewer entries are ignored. In a list such as ["a", "msg", "1"], the
        	// third entry is not "0", so the session is ended and "msg" becomes the
        	// session-expired text.
        	if (result != null && result.size() > 2) {
	        	if (!result.get(2).equals("0")) {
	        		if (menuController.isShowing())
	        			menuController.dismiss();
	        		
	        		// The stream is stopped and the log cleared before the expiry screen, so no
	        		// more status callbacks arrive after the session has ended.
	        		if (accountSync != null)
	        			accountSync.stop();
	        		AppLogger.clear();
	        		if (!isFinishing()) {
	        			showSessionExpired(result.get(1));
	        		}
	        	}
        	}
        }
    };
    
    @Override
	public void onStatusReceived(List<String> result) {
		// Wraps the list in a Message so the handling above is done by messageHandler rather than
		// in the caller's thread.
		Message msg = messageHandler.obtainMessage();
		msg.obj = result;
		messageHandler.sendMessage(msg);
	}

    /**
     * Implemented only to satisfy QuoteRefresher2.QuoteListener; quote updates have no use on this
     * screen.
     */
    @Override
    public void onQuotesReceived(List<StockQuote2> updates) {
    }

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// Set as soon as the base class has created the activity; other code reads this shared
			// flag.
			AppConfig.inSettings = true;

			// Every list below is sized to rows × this height instead of scrolling by itself. For
			// example, two visible password rows give a height of 116 dp converted to pixels.
			int pxRowHeight = Math.round(DeviceUtil.dpToPx(58.0F, this));
			setContentView(R.layout.account_settings_2);
			
			StockApplication app = (StockApplication)getApplication();
			accountSync = app.getQuoteStream();
			// One stream is shared through StockApplication. If none exists and the app is
			// exiting, finish() is called and accountSync stays null. Otherwise a new stream is
			// built from the saved user name and parameter, started, and stored back in the
			// application so later screens reuse it.
			if (accountSync == null) {
				if (AppConfig.appExiting) {
					finish();
				}
				else {
					accountSync = new QuoteStream(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));
					// The byte form of the user parameter is applied before start(), so the stream
					// begins with it already set.
					if (AppConfig.settings.isUserParamInBytes())
						accountSync.setUserParamBytes(AppConfig.userParamBytes);
					
					accountSync.start();
					app.setQuoteStream(accountSync);
				}
			}
			// Registering this activity is what routes status lists to onStatusReceived.
			if (accountSync != null)
				accountSync.setListener(this);
			
			this.titleView.setText(getResources().getString(R.string.settings_module_title));
			this.iconView.setImageResource(AppConfig.settings.getIconResource());
			
			passwordTitles = new String[] { 
				getResources().getString(R.string.settings_change_passwd_title),
				getResources().getString(R.string.settings_change_pin_title),
				getResources().getString(R.string.settings_forgot_pin_title)
			};

			passwordSubtitles = new String[] { 
				getResources().getString(R.string.settings_change_passwd_sub_title),
				getResources().getString(R.string.settings_change_pin_sub_title),
				getResources().getString(R.string.settings_forgot_pin_sub_title)
			};

            refreshTitles = new String[] {
    			getResources().getString(R.string.settings_refresh_rate_title)
    		};
        
            refreshSubtitles = new String[] {
        		getResources().getString(R.string.settings_refresh_rate_sub_title)
        	};
        
			infoTitles = new String[] {
				getResources().getString(R.string.settings_info_about),
				getResources().getString(R.string.settings_info_terms),
				getResources().getString(R.string.settings_info_privacy),
				getResources().getString(R.string.settings_info_disclaimer),
				getResources().getString(R.string.settings_info_subcr_services),
				getResources().getString(R.string.settings_info_subcr_status)
			};
			
			infoSubtitles = new String[] {
				getResources().getString(R.string.settings_info_about_sub),
				getResources().getString(R.string.settings_info_terms_sub),
				getResources().getString(R.string.settings_info_privacy_sub),
				getResources().getString(R.string.settings_info_disclaimer_sub),
				getResources().getString(R.string.settings_info_subcr_services_sub),
				getResources().getString(R.string.settings_info_subcr_status_sub)
			};
			
			tradePreferenceTitles = new String[] {
				getResources().getString(R.string.settings_trade_pref_title)
			};
			
			tradePreferenceSubtitles = new String[] {
				getResources().getString(R.string.settings_trade_pref_sub_title)
			};
			
			viewPreferenceTitles = new String[] {
					getResources().getString(R.string.settings_view_pref_title)
			};
			
			viewPreferenceSubtitles = new String[] {
					getResources().getString(R.string.settings_view_pref_sub_title)
			};

			pushNotiTitles = new String[] {
					getResources().getString(R.string.settings_push_noti_register_title)
			};

			pushNotiSubtitles = new String[] {
					getResources().getString(R.string.settings_push_noti_register_subtitle)
			};

			touchIdTitles = new String[] {
					getResources().getString(R.string.settings_deactivate_touchid_title)
			};

			touchIdSubtitles = new String[] {
					getResources().getString(R.string.settings_deactivate_touchid_sub_title)
			};

			String[] listFrom = { "title", "subtitle" };
			int[] listTo = { R.id.titleLabel, R.id.subtitleLabel };
			
			List<Map<String, String>> listData;
			Map<String, String> listMap;
			
			ListView passwordListView = (ListView) findViewById(R.id.passwordList);		
			listData = new ArrayList<Map<String, String>>();
            // Rows are filtered by their localized title ending. An upper-cased title ending in "
            // PASSWORD" is dropped when password change is not allowed. One ending in " PIN" is
            // dropped when PIN change is not allowed or the user is corporate. Any other title is
            // always kept.
            for (int i=0; i<passwordTitles.length; i++) {
            	listMap = new HashMap<String, String>();
            	String listItemTitle = passwordTitles[i];
            	boolean displayListItem = true;
            	if (listItemTitle.toUpperCase().endsWith(" PASSWORD")) {
            		if (!AppConfig.settings.canChangePassword())
            			displayListItem = false;
            	}
            	else if (listItemTitle.toUpperCase().endsWith(" PIN")) {
            		if (!AppConfig.settings.canChangePin() || AppConfig.isCorporate)
            			displayListItem = false;
            	}
            	
            	if (displayListItem) {
                	listMap.put("title", listItemTitle);
                	listMap.put("subtitle", passwordSubtitles[i]);
                	listData.add(listMap);
            	}
            }

			TextView tvPwdPinTitle = (TextView) findViewById(R.id.tvPwdPinTitle);
			// When every password row is filtered out, the section heading is hidden too, so the
			// screen shows no empty group.
			tvPwdPinTitle.setVisibility(listData.size() == 0 ? View.GONE : View.VISIBLE);

            passwordListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, listData.size() * pxRowHeight));
			passwordListView.setAdapter(new SimpleAdapter(SettingsActivity.this, listData, itemLayout, listFrom, listTo));
			passwordListView.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
					// Only the three known codes count as interaction, so a title missing from
					// passwordTitles (index -1) resets nothing.
					boolean userInteractionDetected = false;
					// The clicked row's title is matched against passwordTitles, and its index
					// there is the openSetting code, because hidden rows shift positions.
					switch(Arrays.asList(passwordTitles).indexOf(((Map<?, ?>) listView.getItemAtPosition(position)).get("title"))) {
					case 0:
						openSetting(0);
						userInteractionDetected = true;
						break;
					case 1:
						openSetting(1);
						userInteractionDetected = true;
						break;
					case 2:
						openSetting(2);
						userInteractionDetected = true;
						break;
					}
					
					if (userInteractionDetected) {
						if (sessionTimer != null && !sessionIdle)
							sessionTimer.reset();
					}
				}
			});

			LinearLayout llPushNotifications = (LinearLayout) findViewById(R.id.ll_push_notification);
			// The section shows only when push is not disabled at app level and the settings also
			// enable it; both flags must agree.
			if(!AppConfig.isPushNotiDisabled && AppConfig.settings.isPushNotiEnabled()){
				llPushNotifications.setVisibility(View.VISIBLE);

				ListView pushListView = (ListView) findViewById(R.id.lv_push_notification);
				listData = new ArrayList<Map<String, String>>();
				for (int i=0; i<pushNotiTitles.length; i++)
				{
					listMap = new HashMap<String, String>();
					listMap.put("title", pushNotiTitles[i]);
					listMap.put("subtitle", pushNotiSubtitles[i]);
					listData.add(listMap);
				}
				pushListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, listData.size() * pxRowHeight));
				pushListView.setAdapter(new SimpleAdapter(SettingsActivity.this, listData, itemLayout, listFrom, listTo));
				pushListView.setOnItemClickListener(new OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> listView, View v, int position, long id)
					{
						if (sessionTimer != null && !sessionIdle)
							sessionTimer.reset();

						// The list has one row, so position 0 is the only case; it maps to action
						// code 13.
						switch (position)
						{
							case 0:
								openSetting(13);
								break;
						}
					}
				});
			}
			else{
				llPushNotifications.setVisibility(View.GONE);
			}

			boolean preLoginValidated = prefs.getBoolean("isPreLoginValidated", false);
			touchIdLayout = (LinearLayout) findViewById(R.id.ll_touchid);
			// The section needs both the feature flag and a saved isPreLoginValidated of true; a
			// missing key reads as false and hides it.
			if(AppConfig.settings.isTouchIdEnabled() && preLoginValidated){
				ListView touchIdListView = (ListView) findViewById(R.id.lv_touchid);
				listData = new ArrayList<Map<String, String>>();
				for (int i=0; i<touchIdTitles.length; i++)
				{
					listMap = new HashMap<String, String>();
					listMap.put("title", touchIdTitles[i]);
					listMap.put("subtitle", touchIdSubtitles[i]);
					listData.add(listMap);
				}
				touchIdListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, listData.size() * pxRowHeight));
				touchIdListView.setAdapter(new SimpleAdapter(SettingsActivity.this, listData, itemLayout, listFrom, listTo));
				touchIdListView.setOnItemClickListener(new OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> listView, View v, int position, long id)
					{
						if (sessionTimer != null && !sessionIdle)
							sessionTimer.reset();

						// Single row again; position 0 maps to action code 14, the confirmation
						// dialog.
						switch (position)
						{
							case 0:
								openSetting(14);
								break;
						}
					}
				});
			}else{
				touchIdLayout.setVisibility(View.GONE);
			}

			/** Start of Refresh Quote Rate Interval **/
			listFrom = new String[] { "title", "subtitle", "iconImage" };
			// Unlike the other lists, this one binds a third key, iconImage, to the row's icon
			// view. Because of that its data maps hold Object values instead of String.
			listTo = new int[] { R.id.titleLabel, R.id.subtitleLabel, R.id.iconImage };
			ListView refreshListView = (ListView) findViewById(R.id.refreshList);		
			List<Map<String, Object>> refreshData = new ArrayList<Map<String, Object>>();
            for (int i=0; i<refreshTitles.length; i++) {
            	Map<String, Object> refreshMap = new HashMap<String, Object>();
            	refreshMap.put("title", refreshTitles[i]);
            	refreshMap.put("subtitle", refreshSubtitles[i]);
            	// icon drawable resource id
            	refreshMap.put("iconImage", 2131165354);
            	refreshData.add(refreshMap);
            }

			refreshListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, refreshData.size() * pxRowHeight));
			refreshListView.setAdapter(new SimpleAdapter(SettingsActivity.this, refreshData, itemLayout, listFrom, listTo));
			refreshListView.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
					if (sessionTimer != null && !sessionIdle)
						sessionTimer.reset();

					// Any row opens the refresh-rate dialog, since the list holds a single entry.
					openSetting(3);
				}
			});
			/** End of Refresh Quote Rate Interval **/

			listFrom = new String[] { "title", "subtitle" };
			// listFrom and listTo go back to the two-column binding, because the info and
			// preference lists below carry no icon.
			listTo = new int[] { R.id.titleLabel, R.id.subtitleLabel };
			ListView infoListView = (ListView) findViewById(R.id.infoList);

            final List<Map<String, String>> infoItems = new ArrayList<Map<String, String>>();
			
            for (int i=0; i<infoTitles.length; i++) {
            	listMap = new HashMap<String, String>();
            	boolean showItem = true;
            	// Row 0 is always shown. Rows 1 to 3 are hidden only when their configured content
            	// list is empty and their URL is null or blank. Rows 4 and 5 depend on their URL
            	// alone.
            	switch(i) {
					case 1: {
						if(AppConfig.settings.getTermsOfService().size()==0 && (AppConfig.settings.getTermsUrl()==null || (AppConfig.settings.getTermsUrl()!=null && AppConfig.settings.getTermsUrl().trim().length() == 0))){
							showItem = false;
						}
						break;
					}
					case 2: {
						if(AppConfig.settings.getPrivacyPolicy().size()==0 && (AppConfig.settings.getPrivacyUrl()==null || (AppConfig.settings.getPrivacyUrl()!=null && AppConfig.settings.getPrivacyUrl().trim().length() == 0))){
							showItem = false;
						}
						break;
					}
					case 3: {
						if(AppConfig.settings.getDisclaimerList().size()==0 && (AppConfig.settings.getDisclaimerUrl()==null || (AppConfig.settings.getDisclaimerUrl()!=null && AppConfig.settings.getDisclaimerUrl().trim().length() == 0))){
							showItem = false;
						}
						break;
					}
					case 4: {
						if(AppConfig.settings.getSubscriptionServicesUrl()==null || (AppConfig.settings.getSubscriptionServicesUrl()!=null && AppConfig.settings.getSubscriptionServicesUrl().trim().length() == 0)){
							showItem = false;
						}
						break;
					}
					case 5: {
						if(AppConfig.settings.getSubscriptionStatusUrl()==null || (AppConfig.settings.getSubscriptionStatusUrl()!=null && AppConfig.settings.getSubscriptionStatusUrl().trim().length() == 0)){
							showItem = false;
						}
						break;
					}
				}
				
				if (showItem) {
	            	listMap.put("title", infoTitles[i]);
	            	listMap.put("subtitle", infoSubtitles[i]);
	            	infoItems.add(listMap);
				}
            }
            
            SimpleAdapter infoAdapter = new SimpleAdapter(SettingsActivity.this, infoItems, itemLayout, listFrom, listTo);
            // infoList is a copy with the same rows in the same order as infoItems, so a click
            // position indexes the visible row.
            final List<Map<String, String>> infoList = new ArrayList<Map<String, String>>();
            infoList.addAll(infoItems);
			infoListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, infoItems.size() * pxRowHeight));
			infoListView.setAdapter(infoAdapter);
			infoListView.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					try {
						boolean userInteractionDetected = false;
						// Rows are identified by comparing their title with infoTitles, ignoring
						// case, because hidden rows shift positions. Matched index 0 to 5 turns
						// into action codes 4, 5, 6, 7, 10 and 11.
						if (infoTitles[0].equalsIgnoreCase(String.valueOf(infoList.get(position).get("title")))) {
							openSetting(4);
							userInteractionDetected = true;
						}
						else if (infoTitles[1].equalsIgnoreCase(String.valueOf(infoList.get(position).get("title")))) {
							openSetting(5);
							userInteractionDetected = true;
						}
						else if (infoTitles[2].equalsIgnoreCase(String.valueOf(infoList.get(position).get("title")))) {
							openSetting(6);
							userInteractionDetected = true;
						}
						else if (infoTitles[3].equalsIgnoreCase(String.valueOf(infoList.get(position).get("title")))) {
							openSetting(7);
							userInteractionDetected = true;
						}
						else if (infoTitles[4].equalsIgnoreCase(String.valueOf(infoList.get(position).get("title")))) {
							openSetting(10);
							userInteractionDetected = true;
						}
						else if (infoTitles[5].equalsIgnoreCase(String.valueOf(infoList.get(position).get("title")))) {
							openSetting(11);
							userInteractionDetected = true;
						}
						
						// The timer is reset only when a row matched, in the same way as the
						// password list.
						if (userInteractionDetected) {
							if (sessionTimer != null && !sessionIdle)
								sessionTimer.reset();
						}
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			
			/** Start of Trade Preferences **/
			LinearLayout llTradePreference = (LinearLayout) findViewById(R.id.ll_trade_preference);
			// Trade preferences are never shown to corporate users, whatever the settings flag
			// says.
			if(!AppConfig.isCorporate && AppConfig.settings.isTradePreferenceEnabled()){			
				llTradePreference.setVisibility(View.VISIBLE);
				ListView tradePreferenceListView = (ListView) findViewById(R.id.tradePreferenceList);		
				listData = new ArrayList<Map<String, String>>();
	            for (int i=0; i<tradePreferenceTitles.length; i++) {
	            	listMap = new HashMap<String, String>();
	            	listMap.put("title", tradePreferenceTitles[i]);
	            	listMap.put("subtitle", tradePreferenceSubtitles[i]);
	            	listData.add(listMap);
	            }
	            tradePreferenceListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, listData.size() * pxRowHeight));
	            tradePreferenceListView.setAdapter(new SimpleAdapter(SettingsActivity.this, listData, itemLayout, listFrom, listTo));
	            tradePreferenceListView.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
						if (sessionTimer != null && !sessionIdle)
							sessionTimer.reset();
				    	
						openSetting(8);
					}
				});
			}else{
				llTradePreference.setVisibility(View.GONE);
			}
			/** End of Trade Preferences **/
			
			/** Start of View Preferences **/
			if(AppConfig.viewPreferenceEnabled){			
				ListView viewViewListView = (ListView) findViewById(R.id.viewPreferenceList);		
				listData = new ArrayList<Map<String, String>>();
	            for (int i=0; i<viewPreferenceTitles.length; i++) {
	            	listMap = new HashMap<String, String>();
	            	listMap.put("title", viewPreferenceTitles[i]);
	            	listMap.put("subtitle", viewPreferenceSubtitles[i]);
	            	listData.add(listMap);
	            }
	            viewViewListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, listData.size() * pxRowHeight));
	            viewViewListView.setAdapter(new SimpleAdapter(SettingsActivity.this, listData, itemLayout, listFrom, listTo));
	            viewViewListView.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
						if (sessionTimer != null && !sessionIdle)
							sessionTimer.reset();
				    	
						openSetting(9);
					}
				});
			}else{
				LinearLayout llViewPreference = (LinearLayout) findViewById(R.id.ll_view_preference);
				llViewPreference.setVisibility(View.GONE);
			}
			/** End of View Preferences **/
			
		}catch(Exception ee){
			ee.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		try{
			super.onDestroy();
			// Closes an open menu so it does not outlive the activity window.
			if (menuController.isShowing())
        		menuController.dismiss();
		}catch(Exception ee){
			ee.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open menu, and a second press finishes the activity. Returning true
        // consumes the key, so the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (sessionTimer != null && !sessionIdle)
				sessionTimer.reset();

			if (menuController.isShowing())
        		menuController.dismiss();
        	else
				finish();
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onPause() {
		try {
			super.onPause();
			// The shared stream is paused, not stopped, so onResume can continue it; stopping is
			// left to session expiry.
			if (accountSync != null)
				accountSync.pause();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		try {
			super.onResume();
			// Set on every resume so the shared field refers to this visible instance.
			appContext = this;
			
			// A timer paused elsewhere is resumed here. A running timer is left as it is, so its
			// countdown is not restarted.
			if (sessionTimer != null) {
				if (sessionTimer.isPaused())
					sessionTimer.resume();
			}
			
			// Before resuming, this activity is registered again as listener, so status callbacks
			// come here even if the listener was changed while the stream was paused. A stream
			// that is not paused is left untouched.
			if (accountSync != null && accountSync.isPaused()) {
				accountSync.setListener(this);
				accountSync.resume();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}

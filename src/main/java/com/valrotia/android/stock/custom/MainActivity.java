/*
 * Base screen for the logged-in app: it sets up a custom title bar and a popup icon menu, turns
 * menu picks into activity launches, and puts Order Book and Portfolio behind a one-time password
 * step. The shared idle timer calls onIdleTimeout, which shows a resume-or-logout prompt with a
 * 30-second deadline, while the session and key expiry prompts log out after 5 seconds. A trade
 * password check is two chained AsyncTasks: a handshake, then an encrypted submit that ends in
 * onValidationResult. OTP calls go through RequestOtpTask, whose parsed status reaches onOtpResult
 * through the session manager's listener. Static fields hold the timer, the idle flag and the
 * dialog context shared by all instances.
 */
package com.valrotia.android.stock.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.format.Time;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.AppSettings;
import com.valrotia.android.stock.FailedAuthenicationException;
import com.valrotia.android.stock.InvalidPasswordException;
import com.valrotia.android.stock.ResponseParser;
import com.valrotia.android.stock.SessionTimer;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.TradePasswordValidator;
import com.valrotia.android.stock.activity.AnnouncementActivity;
import com.valrotia.android.stock.activity.DtiTermsActivity;
import com.valrotia.android.stock.activity.ElasticNewsActivity;
import com.valrotia.android.stock.activity.ExchangeActivity;
import com.valrotia.android.stock.activity.IBillionaireActivity;
import com.valrotia.android.stock.activity.IndicesActivity;
import com.valrotia.android.stock.activity.LoginActivity;
import com.valrotia.android.stock.activity.MarketSummaryActivity;
import com.valrotia.android.stock.activity.NewsCategoryActivity;
import com.valrotia.android.stock.activity.OrderBookActivity;
import com.valrotia.android.stock.activity.PortfolioActivity;
import com.valrotia.android.stock.activity.PortfolioDisclaimerActivity;
import com.valrotia.android.stock.activity.QuoteActivity;
import com.valrotia.android.stock.activity.SearchActivity;
import com.valrotia.android.stock.activity.SettingsActivity;
import com.valrotia.android.stock.activity.StockAlertActivity;
import com.valrotia.android.stock.activity.StockAlertDisclaimerActivity;
import com.valrotia.android.stock.activity.TheScreenerActivity;
import com.valrotia.android.stock.activity.WatchlistActivity;
import com.valrotia.android.stock.model.AtpResponse;
import com.valrotia.android.stock.util.ApiClient;
import com.valrotia.android.stock.util.NumberFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import ph.com.utrade.stock.R;

/**
 * Subclasses react to password and OTP outcomes by overriding onAuthSuccess and onAuthFailure; the
 * pending menu choice, the dialogs and the network tasks all live here.
 */
public class MainActivity extends Activity implements CustomIconMenu.ItemClickListener, AppSettings.AuthListener,
SessionTimer.IdleTimeoutListener, TradePasswordValidator.ValidationListener {

	protected TextView titleView;
	protected ImageView iconView;
	protected ImageButton menuButton;
	protected Button registerButton;
	protected SharedPreferences prefs;
	/**
	 * Context for the idle-session dialog; IdleSessionCheckTask casts it to Activity, so it must
	 * hold an Activity by the time the idle timeout fires.
	 */
	public static Context appContext;
	private AlertDialog encryptionKeyExpiredDialog;
	private AlertDialog sessionExpiredDialog;
	/**
	 * Each expiry prompt has its own handler, so its OK button can remove just its own pending
	 * auto-logout.
	 */
	private Handler encryptionKeyExpiryHandler = new Handler();
	private Handler sessionExpiryHandler = new Handler();
	public CustomIconMenu menuController;
	/**
	 * Id of the last picked menu item. onOtpResult reads it to decide where to go after a good
	 * OTP, and every cancel path resets it to 0, so a later success falls to onAuthFailure
	 * instead.
	 */
	private int selectedMenuId;
	private Dialog tradePasswordDialog;
	private Dialog noticeDialog;  
	private ProgressDialog progressDialog;
	private Dialog otpPinDialog = null;
	private TextView mobilePhoneView;
	private EditText challengeCodeField;
	private EditText smsOtpField;
	private Button cancelSmsButton;
	private Button okSmsButton;
	private Button requestOtpButton;
	private ImageButton instructionButton;
	private TextView otpCountdownView;
	private CountDownTimer otpCountdownTimer;
	/**
	 * True while the OTP resend countdown is ticking; the SMS OK and Cancel buttons check it
	 * before stopping the timer.
	 */
	private boolean countdownRunning;
	/**
	 * Outcome of the most recent OTP task, true when the reply's status field was 0;
	 * showOtpPinDialog returns it.
	 */
	private boolean otpResult = false;
	/**
	 * When true the hardware menu key does nothing; the on-screen menu button does not check it.
	 */
	protected boolean menuLocked = false;
	/**
	 * Set when the idle prompt is put up and cleared by its buttons or by logout. While set, user
	 * actions do not resume the timer, and a second idle callback logs out at once.
	 */
	public static boolean sessionIdle;
	private AlertDialog idleSessionDialog;
	private Handler idleHandler = new Handler();
	/**
	 * Shared idle timer; it is null before startSessionTimer runs and after logout, which is why
	 * every caller checks for null.
	 */
	public static SessionTimer sessionTimer;
	/** The order pad's connection to the trade server, dropped on an account switch unless kept. */
	public static TradeSocket tradeSocket;
	public static boolean keepTradeSocket;

	/**
	 * Minimal view of the trade connection, enough to test it and close it without knowing its
	 * type.
	 */
	public interface TradeSocket {
		boolean isConnected();
		void disconnect();
	}

	/**
	 * Creates the whole item list on each call, so changes to the feature flags show the next time
	 * the menu opens. Ids are fixed and do not follow display order; for example Ideas uses 15 but
	 * sits fourth. onItemClick2 switches on these ids, so an id changed here must change there
	 * too. Order Book and Portfolio appear or vanish together under one condition, as do Mkt
	 * Summary and Indices.
	 */
	private void buildMenu() {
		try {

			ArrayList<MenuItem> menuData = new ArrayList<MenuItem>();

			MenuItem item1 = new MenuItem();
			item1.setTitle("Home");
			item1.setSelectedIcon(R.drawable.drawable_menu_home_selected);
			item1.setIcon(R.drawable.selector_menu_home);
			item1.setId(1);
			menuData.add(item1);

			MenuItem item2 = new MenuItem();
			item2.setTitle("Search");
			item2.setSelectedIcon(R.drawable.drawable_menu_search_selected);
			item2.setIcon(R.drawable.selector_menu_search);
			item2.setId(2);
			menuData.add(item2);

			MenuItem item3 = new MenuItem();
			item3.setTitle("Watchlist");
			item3.setSelectedIcon(R.drawable.drawable_menu_watchlist_selected);
			item3.setIcon(R.drawable.selector_menu_watchlist);
			item3.setId(3);
			menuData.add(item3);

			if(AppConfig.settings.isIdeasEnabled()){
				MenuItem itemIdeas = new MenuItem();
				itemIdeas.setTitle("Ideas");
				itemIdeas.setSelectedIcon(R.drawable.drawable_menu_idea_selected);
				itemIdeas.setIcon(R.drawable.selector_menu_idea);
				itemIdeas.setId(15);
				menuData.add(itemIdeas);
			}

			if(AppConfig.settings.isIScreenerEnabled()) {
				MenuItem iscreener = new MenuItem();
				iscreener.setTitle("iScreener");
				iscreener.setSelectedIcon(R.drawable.drawable_menu_iscreener_selected);
				iscreener.setIcon(R.drawable.selector_menu_iscreener);
				iscreener.setId(14);
				menuData.add(iscreener);
			}

			if(AppConfig.settings.isIBillionaireEnabled()) {
				MenuItem iBillionaire = new MenuItem();
				iBillionaire.setTitle("iBillionaire");
				iBillionaire.setSelectedIcon(R.drawable.drawable_menu_ibillionaire_selected);
				iBillionaire.setIcon(R.drawable.selector_menu_ibillionaire);
				iBillionaire.setId(16);
				menuData.add(iBillionaire);
			}

			if(!AppConfig.orderBookHidden && AppConfig.settings.isOrderBookEnabled()){
				MenuItem item4 = new MenuItem();
				item4.setTitle("Order Book");
				item4.setSelectedIcon(R.drawable.drawable_menu_orderbook_selected);
				item4.setIcon(R.drawable.selector_menu_orderbook);
				item4.setId(5);
				menuData.add(item4);

				MenuItem item5 = new MenuItem();
				item5.setTitle("Portfolio");
				item5.setSelectedIcon(R.drawable.drawable_menu_portfolio_selected);
				item5.setIcon(R.drawable.selector_menu_portfolio);
				item5.setId(6);
				menuData.add(item5);
			}

			if(AppConfig.marketSummaryEnabled){
				MenuItem item6 = new MenuItem();
				item6.setTitle("Mkt Summary");
				item6.setSelectedIcon(R.drawable.drawable_menu_market_selected);
				item6.setIcon(R.drawable.selector_menu_market);
				item6.setId(4);
				menuData.add(item6);

				MenuItem item7 = new MenuItem();
				item7.setTitle("Indices");
				item7.setSelectedIcon(R.drawable.drawable_menu_indices_selected);
				item7.setIcon(R.drawable.selector_menu_indices);
				item7.setId(7);
				menuData.add(item7);
			}

			MenuItem item8 = new MenuItem();
			item8.setTitle("Exchange");
			item8.setSelectedIcon(R.drawable.drawable_menu_exchange_selected);
			item8.setIcon(R.drawable.selector_menu_exchange);
			item8.setId(8);
			menuData.add(item8);

			if(!AppConfig.stockAlertHidden && AppConfig.settings.isStockAlertEnabled()){
				MenuItem item13 = new MenuItem();
				item13.setTitle("S.Alert");
				item13.setSelectedIcon(R.drawable.drawable_menu_stockalert_selected);
				item13.setIcon(R.drawable.selector_menu_stockalert);
				item13.setId(13);
				menuData.add(item13);
			}

			MenuItem item9 = new MenuItem();
			item9.setTitle("News");
			item9.setSelectedIcon(R.drawable.drawable_menu_news_selected);
			item9.setIcon(R.drawable.selector_menu_news);
			item9.setId(9);
			menuData.add(item9);
			if(AppConfig.settings.getAnnouncementFlag()!=0){
				MenuItem item10 = new MenuItem();
				item10.setTitle("Announcement");
				item10.setSelectedIcon(R.drawable.drawable_menu_announcement_selected);
				item10.setIcon(R.drawable.selector_menu_announcement);
				item10.setId(10);
				menuData.add(item10);
			}

			MenuItem item11 = new MenuItem();
			item11.setTitle("Settings");
			item11.setSelectedIcon(R.drawable.drawable_menu_settings_selected);
			item11.setIcon(R.drawable.selector_menu_settings);
			item11.setId(11);
			menuData.add(item11);

			MenuItem item12 = new MenuItem();
			item12.setTitle("Logout");
			item12.setSelectedIcon(R.drawable.drawable_menu_logout_selected);
			item12.setIcon(R.drawable.selector_menu_exit);
			item12.setId(12);
			menuData.add(item12);

			// initialize the menu
			if (menuController.isShowing()) {
				menuController.dismiss();
			}

			try {
				menuController.setItems(menuData);
			} catch (Exception e) {
				// failed to init menu component
				AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
				errorDialog.setTitle("No Menu!");
				errorDialog.setMessage(e.getMessage());
				if (!this.isFinishing()) {
					errorDialog.show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the form for one OTP call and hands it to RequestOtpTask. choice tells that task what
	 * to do with the reply: 1 is a token OTP check, 2 an SMS OTP check and 3 a request to send an
	 * SMS. triggerSms and challenge are only added when non-null, so the token path sends neither
	 * key.
	 */
	private void submitOtp(String deviceId, String otp, String deviceType, String triggerSms, String challenge, int choice) {
		final int opType = choice;
		Map<String, Object> postData = new HashMap<String, Object>();
		// The user parameter goes either as stored bytes or as the saved string, chosen by a
		// settings flag; ValidatePasswordTask makes the same choice.
		if (AppConfig.settings.isUserParamInBytes()){
			postData.put("USERPARAMINBYTE", AppConfig.userParamBytes);
		}else{
			postData.put("USERPARAM", prefs.getString("ATP_USER_PARAM", null));
		}
		postData.put("CLIENT_CODE", ((StockApplication)this.getApplication()).getTradeAccount().getClientCode());
		postData.put("SENDER_CODE", prefs.getString("SENDER_CODE", null));
		postData.put("DEVICEID", deviceId);
		postData.put("OTPVALUE", otp);
		postData.put("DEVICE_TYPE_2FA", deviceType);

		if (triggerSms != null) {
			postData.put("IS_TRIGGER_SMS", triggerSms);
		}
		if(challenge!=null){
			postData.put("CHALLENGE_CODE_2FA", challenge);
		}
		// The device and OTP are kept in AppConfig before the call; onOtpResult blanks both when
		// the check fails.
		AppConfig.pendingDeviceId = deviceId;
		AppConfig.pendingOtp = otp;
		new RequestOtpTask(opType).execute(postData);
	}

	/**
	 * Shown when stock alerts are picked but this device is not registered for push under the
	 * current user; OK takes the user to Settings.
	 */
	private void showEnablePushNotification() {
		DialogInterface.OnClickListener oltDone = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent i = new Intent();
				i.setClass(MainActivity.this, SettingsActivity.class);
				startActivity(i);
			}
		};

		AlertDialog builder = new AlertDialog.Builder(this)
		.setMessage(getResources().getString(R.string.alert_msg_enable_push_noti))
		.setPositiveButton(getResources().getString(R.string.dialog_button_ok), oltDone)
		.create();
		builder.show();	
	}

	/**
	 * Offers to open the store page for the package. The market scheme needs a store app, so when
	 * no activity handles it the web store link is opened instead.
	 */
	private void promptInstallApp(final String packageName){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_install_app);
		builder.setMessage(R.string.app_not_installed);
		builder.setPositiveButton(getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName)));
				} catch (android.content.ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+packageName)));
				}
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.show();
	}

	/**
	 * The external-app warning is shown until accepted; accepting sets a flag that logout clears,
	 * so the warning returns after the next login.
	 */
	private void confirmExternalApp(){
		if(!AppConfig.externalAppWarningAccepted){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.open_external_app_warning));
			builder.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					AppConfig.externalAppWarningAccepted = true;
					launchExternalApp();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			builder.show();
		}else{
			launchExternalApp();
		}
	}

	/**
	 * Runs a 15-second countdown in 1-second ticks, showing whole seconds left; a tick at 9500 ms
	 * shows 9. When it ends, the Request OTP button, disabled on click, becomes usable again. Both
	 * successful and failed SMS requests start it.
	 */
	private void startOtpCountdown(){
		otpCountdownTimer = new CountDownTimer(15000,1000){
			public void onTick(long millisUntilFinished){
				countdownRunning = true;
				otpCountdownView.setVisibility(View.VISIBLE);
				otpCountdownView.setText("If you do not receive your OTP via SMS, please try again in: "+(millisUntilFinished/1000)+" second(s).");
			}

			public void onFinish(){
				countdownRunning = false;
				otpCountdownView.setVisibility(View.INVISIBLE);
				requestOtpButton.setEnabled(true);
			}
		}.start();
	}

	private void launchExternalApp(){
		String scheme = AppConfig.appSchemes.get(getApplicationContext().getPackageName());
		Uri uri = Uri.parse(scheme+"://");
		try{
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(this, getResources().getString(R.string.feature_not_available) + scheme, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets up the custom title, the popup menu and its button, and the three prompt dialogs. Every
	 * step sits in one try, so a failure at any step is printed and the remaining setup is
	 * skipped.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			// The custom title feature must be requested before content is set, which is why
			// requestWindowFeature comes first.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			setContentView(R.layout.window_title);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

			titleView = (TextView) this.findViewById(R.id.title);
			iconView = (ImageView) this.findViewById(R.id.icon);
			// APP_DATA holds the saved user name, user parameter and sender code read by the
			// network calls below.
			prefs = this.getSharedPreferences("APP_DATA", Context.MODE_PRIVATE);

			menuController = new CustomIconMenu(this,this,getLayoutInflater());
			menuController.setDismissOnClick(true);
			buildMenu();

			menuButton = (ImageButton) this.findViewById(R.id.menuButton);
			menuButton.setImageResource(R.drawable.selector_menu_btn);
			menuButton.setVisibility(AppConfig.isMenuButtonHidden() ? View.GONE : View.VISIBLE);

			registerButton = (Button) this.findViewById(R.id.btnRegister);
			registerButton.setText("Submit");

			// Tapping the button counts as user activity and resumes the idle timer, unless the
			// idle prompt is already up.
			menuButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(sessionTimer!=null && !sessionIdle){
						sessionTimer.resume();
					}
					toggleMenu();
				}
			});

			// Unless a custom title bar is configured, the bar takes its background from settings.
			if(!AppConfig.customTitleBar){
				LinearLayout windowTitleBar = (LinearLayout)findViewById(R.id.LinearWindowTitle);
				windowTitleBar.setBackgroundResource(AppConfig.settings.getTitleBarBackground());
			}

			encryptionKeyExpiredDialog = new AlertDialog.Builder(this).create();
			sessionExpiredDialog = new AlertDialog.Builder(this).create();
			// Built on appContext when it is set, so the idle prompt belongs to that screen;
			// IdleSessionCheckTask later replaces this dialog with a new one.
			idleSessionDialog = new AlertDialog.Builder(appContext==null?this:appContext).create();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Menu and Back count as user activity and resume the idle timer unless the prompt is up; Home
	 * pauses it. Menu is always consumed here, returning true even when the menu is disabled or
	 * locked, while Back and Home fall through to the default handling after their own work.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if(sessionTimer!=null && !sessionIdle){
				sessionTimer.resume();	
			}
			if (!AppConfig.menuEnabled || menuLocked) { return true; }
			toggleMenu();
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(sessionTimer!=null && !sessionIdle){
				sessionTimer.resume();	
			}
			if (menuController.isShowing()) {
				menuController.dismiss();
			}
		}else if (keyCode == KeyEvent.KEYCODE_HOME) {
			if(sessionTimer!=null){
				sessionTimer.pause();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**********************************************************************************************
	 * Shows or hides the menu. It supports the user-interface of the menu system.
	 */
	public void toggleMenu() {
		// A fresh list is built before each show; onMenuReady runs between building and showing so
		// a subclass can adjust the menu, and the popup is anchored to the title view.
		if (menuController.isShowing()) {
			menuController.dismiss();
		} else {
			buildMenu();
			onMenuReady();
			menuController.show(findViewById(R.id.title));
		}
	}

	/**
	 * Hook for subclasses, called just before the menu is shown; empty here.
	 */
	protected void onMenuReady(){
	}

	/**
	 * Routes a menu pick to its screen. Items 5 and 6 need the second factor: if the account is
	 * locked, has no trade account or is pending link, the screen opens directly; if it has
	 * neither devices nor a mobile number, the screen opens only when the token is registered,
	 * else a message is shown; otherwise the OTP dialog opens and onOtpResult completes the route.
	 * Items 14, 15, 16 and unknown ids skip the timer resume at the end.
	 */
	@Override
	public void onItemClick2(MenuItem item) {
		Intent intent = new Intent();
		boolean enableTimerResume = true;
		// Stored before the switch so the asynchronous OTP result can still tell which item
		// started it.
		selectedMenuId = item.getId();

		switch (item.getId()) {
		case 1:
			intent.setClass(this, QuoteActivity.class);
			intent.putExtra("FROM_EXCHANGE", false);
			// Clear-top with single-top reuses an existing quote screen and drops any screens
			// above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			break;

		case 2:
			intent.setClass(this, SearchActivity.class);
			startActivity(intent);
			break;

		case 3:
			intent.setClass(this, WatchlistActivity.class);
			startActivity(intent);
			break;

		case 4:
			intent.setClass(this, MarketSummaryActivity.class);
			startActivity(intent);
			break;

		case 5:
			if (AppConfig.sessionAuth.isLocked() || !AppConfig.sessionAuth.hasTradeAccount() ||
					AppConfig.sessionAuth.isPendingLink()	) {
				intent.setClass(this, OrderBookActivity.class);
				// This activity finishes before the order book starts; the Portfolio route keeps
				// it.
				finish();
				startActivity(intent);
			} else {
				// With neither devices nor a mobile number no OTP can be sent, so token
				// registration alone decides whether to proceed.
				if(AppConfig.sessionAuth.getDeviceList().isEmpty() && AppConfig.sessionAuth.getMobileNumber() == null){
					if(!AppConfig.sessionAuth.isOneKeyRegistered()){
						AlertDialog alertDialog;
						try{
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage("In order to proceed, you need to have a OneKey Token registered and linked with Northwind Brokerage. Please contact your trading representative for more information.")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							alertDialog = builder.create();
							if (alertDialog != null && !this.isFinishing()) {
								alertDialog.show();
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}else{
						intent.setClass(this, OrderBookActivity.class);
						finish();
						startActivity(intent);
					}
				}else{
					// The OTP result reaches this screen through the session manager, so one is
					// created here if missing, except while the app is exiting, when this screen
					// just closes.
					if(StockApplication.getSessionManager()==null){
						if (AppConfig.appExiting) {
							this.finish();
							return;
						} else {
							((StockApplication)this.getApplication()).setSessionManager(new AppSettings());
						}
					}
					// Attaches this activity to the session manager, whose listener RequestOtpTask
					// later calls with the OTP result.
					StockApplication.getSessionManager().attachActivity(MainActivity.this);

					showOtpPinDialog();
				}
			}
			break;

		case 6:
			if (AppConfig.sessionAuth.isLocked() || !AppConfig.sessionAuth.hasTradeAccount() ||
					AppConfig.sessionAuth.isPendingLink()	) {
				// A required disclaimer not yet accepted opens first, with no history, so it does
				// not stay in the back stack once left.
				if (AppConfig.settings.isPortfolioDisclaimerRequired()) {
					if (!AppConfig.portfolioDisclaimerAccepted) {
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intent.setClass(this, PortfolioDisclaimerActivity.class);
					} else {
						intent.setClass(this, PortfolioActivity.class);
					}
				} else {
					intent.setClass(this, PortfolioActivity.class);
				}
				startActivity(intent);
			} else {
				if(AppConfig.sessionAuth.getDeviceList().isEmpty() && AppConfig.sessionAuth.getMobileNumber() == null){
					if(!AppConfig.sessionAuth.isOneKeyRegistered()){
						AlertDialog alertDialog;
						try{
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage("In order to proceed, you need to have a OneKey Token registered and linked with Northwind Brokerage. Please contact your trading representative for more information.")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							alertDialog = builder.create();
							if (alertDialog != null && !this.isFinishing()) {
								alertDialog.show();
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}else{
						if (AppConfig.settings.isPortfolioDisclaimerRequired()) {
							if (!AppConfig.portfolioDisclaimerAccepted) {
								intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								intent.setClass(this, PortfolioDisclaimerActivity.class);
							} else {
								intent.setClass(this, PortfolioActivity.class);
							}
						} else {
							intent.setClass(this, PortfolioActivity.class);
						}
						startActivity(intent);
					}
				}else{
					if(StockApplication.getSessionManager()==null){
						if (AppConfig.appExiting) {
							this.finish();
							return;
						} else {
							((StockApplication)this.getApplication()).setSessionManager(new AppSettings());
						}
					}
					StockApplication.getSessionManager().attachActivity(MainActivity.this);
					showOtpPinDialog();
				}
			}
			break;

		case 7:
			intent.setClass(this, IndicesActivity.class);
			startActivity(intent);
			break;

		case 8:
			intent.setClass(this, ExchangeActivity.class);
			startActivity(intent);
			break;

		case 9:
			System.out.println("isEnableElastic:"+AppConfig.settings.isElasticNewsEnabled());
			if(AppConfig.settings.isElasticNewsEnabled()){
				intent.setClass(this, ElasticNewsActivity.class);
				startActivity(intent);
			}else{
				intent.setClass(this, NewsCategoryActivity.class);
				startActivity(intent);
			}
			break;

		case 10:
			intent.setClass(this, AnnouncementActivity.class);
			intent.putExtra("FROM_LOGIN", false);
			startActivity(intent);
			break;

		case 11:
			intent.setClass(this, SettingsActivity.class);
			startActivity(intent);
			break;

		case 12:
			LogoutTask logoutTask = new LogoutTask();
			logoutTask.execute();
			break;

		case 13:
			boolean hasDeviceRegistered;
			// Push registration is tied to a user name: alerts open only when the registered flag
			// is set and the stored name equals the logged-in one, so a registration left by
			// another user sends this one to Settings.
			SharedPreferences prefs2 = getSharedPreferences("GCM_INFO",Context.MODE_PRIVATE);
			hasDeviceRegistered = prefs2.getBoolean("HAS_DEVICE_REGISTERED", false);
			String sharedUsername = prefs2.getString("GCM_USERNAME", "");
			String currentUsername = prefs.getString("USER_NAME", "");
			if(currentUsername.equals(sharedUsername) && hasDeviceRegistered){
				// The disclaimer is skipped once accepted, or when its text is blank after
				// trimming.
				if(!AppConfig.stockAlertDisclaimerAccepted && AppConfig.settings.getStockAlertDisclaimer().trim().length() > 0){
					Intent disclaimerIntent = new Intent();
					disclaimerIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					disclaimerIntent.setClass(this, StockAlertDisclaimerActivity.class);
					this.startActivity(disclaimerIntent);
				}
				else{
					Intent stockAlertIntent = new Intent();
					stockAlertIntent.setClass(this, StockAlertActivity.class);
					this.startActivity(stockAlertIntent);
				}
			}
			else{ 
				showEnablePushNotification();
			}
			break;
		case 14:
			// These three items and unknown ids leave the idle timer as it is.
			enableTimerResume = false;
			Intent screeIntent = new Intent();
			screeIntent.setClass(this, TheScreenerActivity.class);
			screeIntent.putExtra("INFO_TYPE", "GLOBAL");
			startActivity(screeIntent);
			break;
		case 15:
			enableTimerResume = false;
			Intent dtiintent = new Intent();
			dtiintent.putExtra("IS_FROM_DTI", false);
			dtiintent.setClass(this, DtiTermsActivity.class);
			startActivity(dtiintent);
			break;
		case 16:
			enableTimerResume = false;
			if(AppConfig.settings.isIBillionaireInApp()) {
				Intent iBillionaireIntent = new Intent();
				iBillionaireIntent.setClass(this, IBillionaireActivity.class);
				iBillionaireIntent.putExtra("INFO_TYPE", "GLOBAL");
				startActivity(iBillionaireIntent);
			} else {
				// getApplicationInfo throws when the package is absent, which turns the catch into
				// the not-installed branch.
				String storeAppID = AppConfig.storePackages.get(getApplicationContext().getPackageName());
				try {
					// Check whether the app is installed on the device
					getPackageManager().getApplicationInfo(storeAppID,0);
					confirmExternalApp();
				} catch(Exception e) {
					promptInstallApp(storeAppID);
				}
			}
			break;
		default:
			enableTimerResume = false;
			break;
		}

		// Picks that leave enableTimerResume true count as user activity.
		if(enableTimerResume){
			if(sessionTimer!=null && !sessionIdle){
				sessionTimer.resume();	
			}
		}
	}

	/**
	 * Replaces the shared timer with a new one, makes this activity its listener, registers it
	 * with the application, then resumes it.
	 */
	public void startSessionTimer(){
		sessionTimer = new SessionTimer();
		sessionTimer.start();
		sessionTimer.setListener(this);
		((StockApplication) this.getApplication()).setSessionTimer(sessionTimer);
		sessionTimer.resume();
	}

	/**
	 * Clears the session flags and calls the logout service off the main thread, then on the main
	 * thread closes the progress dialog and runs logout. A failed server logout is only printed,
	 * so the local logout always follows.
	 */
	public class LogoutTask extends AsyncTask<Void,Void,String> {
		protected String doInBackground(Void... param) {
			AppConfig.portfolioDisclaimerAccepted = false;
			AppConfig.stockAlertDisclaimerAccepted = false;
			AppConfig.tradeAuthorized = false;
			AppConfig.alertShown = false;
			AppConfig.portfolioLoaded = false;
			AppConfig.watchlistLoaded = false;
			AppConfig.quoteLoaded = false;
			AppConfig.orderBookLoaded = false;
			AppConfig.ordersLoaded = false;

			// The user parameter is sent as the saved string here, whatever the byte-form setting
			// used by the other calls.
			String userParam = prefs.getString("ATP_USER_PARAM",null);
			Map<String, String> postData = new HashMap<String, String>();
			postData.put("USERPARAM", userParam);
			try {
				ApiClient.logout(postData);
			} catch (FailedAuthenicationException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String message) {
			if (!MainActivity.this.isFinishing() && progressDialog!=null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			MainActivity.this.logout(MainActivity.this);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// The indeterminate progress dialog stays up until onPostExecute.
			progressDialog = ProgressDialog.show(MainActivity.this,"","Logging out...",true);
		}
	}

	/**
	 * Resets the app locally: marks it as exiting, clears each cache and session object the
	 * application holds, drops the shared timer and idle flag, writes the exit flag, reloads
	 * settings and opens the login screen with REVERT_LOGIN. While appExiting stays set,
	 * onItemClick2 will not recreate the session manager cleared here.
	 */
	public void logout(MainActivity cActivity) {
		// reset the app
		AppConfig.appExiting = true;
		AppLogger.clear();
		((StockApplication) cActivity.getApplication()).setSessionManager(null);
		((StockApplication) cActivity.getApplication()).setTradeAccounts(null);
		((StockApplication) cActivity.getApplication()).setQuoteCache(null);
		((StockApplication) cActivity.getApplication()).setMarketCache(null);
		((StockApplication) cActivity.getApplication()).setLoginResponse(null);
		((StockApplication) cActivity.getApplication()).setSessionTimer(null);
		((StockApplication) cActivity.getApplication()).setExchanges(null);
		((StockApplication) cActivity.getApplication()).setLoadingIndicator(null);
		((StockApplication) cActivity.getApplication()).setQuoteStream(null);
		((StockApplication) cActivity.getApplication()).setQuoteRefresher(null);
		((StockApplication) cActivity.getApplication()).setTradeRefreshThread(null);
		((StockApplication) cActivity.getApplication()).setWatchlistCache(null);
		((StockApplication) cActivity.getApplication()).setRefreshPaused(false);
		((StockApplication) cActivity.getApplication()).setSessionActive(false);
		((StockApplication) cActivity.getApplication()).setExternalIntentUri(null);
		((StockApplication) cActivity.getApplication()).setPendingAction(null);
		((StockApplication) cActivity.getApplication()).setPendingPayload(null);
		((StockApplication) cActivity.getApplication()).setRefreshHandler(null);
		((StockApplication) cActivity.getApplication()).setPriceCache(null);

		sessionTimer = null;
		sessionIdle = false;

		// The exit flag and the removal of appLinkData are written to APP_DATA, so they outlast
		// this process.
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean("IsAppExit", true);
		e.commit();
		e.remove("appLinkData");
		e.commit();

		AppConfig.externalAppWarningAccepted = false;
		AppConfig.resetSession();
		// Settings are replaced by a reloaded copy, so the feature flags read by buildMenu may
		// differ in the next session.
		AppConfig.settings = AppConfig.settings.reload();

		Intent intent=new Intent();
		intent.putExtra("REVERT_LOGIN", true);
		intent.setClass(cActivity,LoginActivity.class);
		startActivity(intent);
	}

	/**
	 * Called through the password validator's listener by SubmitPasswordTask; success goes to the
	 * onAuthSuccess hook, and failure shows the server message in an OK dialog.
	 */
	@Override
	public void onValidationResult(boolean result, String message) {
		try {
			Intent intent = new Intent();
			if (result == true) {
				onAuthSuccess(result,message);
			} else {
				AlertDialog ad = new AlertDialog.Builder(this)
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.dismiss();
					}
				}).create();
				ad.setMessage(message);
				if (!this.isFinishing()) {
					ad.show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hook run after a good trade password; empty here, so each subclass decides what opens next.
	 */
	public void onAuthSuccess(boolean success, String message) {
		// stub
		// to be overridden in child classes
	}

	/**
	 * Hook run from onOtpResult when the OTP passed but no protected menu item is pending; empty
	 * here.
	 */
	public void onAuthFailure(boolean success, String message) {
		// stub
		// to be overridden in child classes
	}

	/**
	 * Returns an OK-only dialog without showing it, so callers can check isFinishing first.
	 */
	public AlertDialog createMessageDialog(String msg){
		AlertDialog ad = new AlertDialog.Builder(this)
		.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.dismiss();
			}
		}).create();
		ad.setMessage(msg);
		return ad;
	}

	/**
	 * Fills a given dialog with a message and one button: with appExit the button logs out through
	 * LogoutTask, otherwise it closes this activity. The dialog is not shown here.
	 */
	public void setDialogButtons(AlertDialog ad, String msg, boolean appExit) {
		ad.setMessage(msg);
		if(appExit){
			ad.setButton(getResources().getString(R.string.dialog_button_logout), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					AppConfig.appExiting = true;
					LogoutTask logoutTask = new LogoutTask();
					logoutTask.execute();
				}
			});
		} else {
			ad.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (!MainActivity.this.isFinishing() && dialog != null) {
						dialog.dismiss();
					}
					MainActivity.this.finish();
				}
			});
		}
	}

	/**
	 * The 5-second auto-logout is posted before the dialog is built, so logout still happens if
	 * building or showing fails. OK removes the pending task before logging out, so logout runs
	 * once.
	 */
	public void showEncryptionKeyExpired() {
		try {
			encryptionKeyExpiryHandler.postDelayed(encryptionKeyExpiryTask, 5000);

			encryptionKeyExpiredDialog = new AlertDialog.Builder(this)
			.setTitle("Session Expired / \nInvalid Encryted Key")
			.setMessage("Your session is Expired / encryted key is Invalid, \npress Ok button to logout Or System will automatically Logout in 5 seconds.")
			.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.dismiss();
					encryptionKeyExpiryHandler.removeCallbacks(encryptionKeyExpiryTask);
					logout(MainActivity.this);
				}
			}).create();

			if (encryptionKeyExpiredDialog != null && !this.isFinishing()) {
				encryptionKeyExpiredDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Timer path for the key-expiry prompt; the catch covers only the dialog work, so logout runs
	 * even if closing the dialog fails.
	 */
	Runnable encryptionKeyExpiryTask = new Runnable() {
		public void run() {
			try {
				if (encryptionKeyExpiredDialog != null && encryptionKeyExpiredDialog.isShowing()) {
					encryptionKeyExpiredDialog.dismiss();
				}
				encryptionKeyExpiryHandler.removeCallbacks(encryptionKeyExpiryTask);
			} catch (Exception e) {
				e.printStackTrace();
			}
			logout(MainActivity.this);
		}
	};

	/**
	 * Same pattern as key expiry, with the caller's message: a 5-second auto-logout armed first,
	 * and an OK button that cancels it and logs out at once.
	 */
	public void showSessionExpired(String msg) {
		try {
			sessionExpiryHandler.postDelayed(sessionExpiryTask, 5000);

			sessionExpiredDialog = new AlertDialog.Builder(this)
			.setTitle("Session Expired")
			.setMessage(msg)
			.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.dismiss();
					sessionExpiryHandler.removeCallbacks(sessionExpiryTask);
					logout(MainActivity.this);
				}
			}).create();

			if (sessionExpiredDialog != null && !this.isFinishing()) {
				sessionExpiredDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Timer path for the session-expired prompt; logout runs whether or not the dialog could be
	 * closed.
	 */
	Runnable sessionExpiryTask = new Runnable() {
		public void run() {
			try {
				if (sessionExpiredDialog != null && sessionExpiredDialog.isShowing()) {
					sessionExpiredDialog.dismiss();
				}
				sessionExpiryHandler.removeCallbacks(sessionExpiryTask);
			} catch (Exception e) {
				e.printStackTrace();
			}
			logout(MainActivity.this);
		}
	};

	/**
	 * Each idle callback runs IdleSessionCheckTask, whose onPostExecute runs on the main thread,
	 * where dialogs can be shown.
	 */
	@Override
	public void onIdleTimeout(boolean active) {
		new IdleSessionCheckTask().execute(new String[] {});
	}

	/**
	 * Pauses the timer, does no background work, then on the main thread either logs out, when the
	 * idle prompt is already pending, or shows the prompt with a 30-second deadline.
	 */
	private class IdleSessionCheckTask extends AsyncTask<String,Void,String> {

		protected String doInBackground(String... params) {
			return null;
		}

		protected void onPostExecute(String message) {
			super.onPostExecute(message);
			try {
				if(sessionIdle){
					idleHandler.removeCallbacks(idleTimeoutTask);
					logout(MainActivity.this);
				}
				else{
					// The 30-second auto-logout is armed before the dialog is built, so it fires
					// even if the dialog cannot be shown.
					idleHandler.postDelayed(idleTimeoutTask, 30000);

					Time time = new Time();
					time.setToNow();

					// Whole minutes by integer division: 300000 ms gives 5, and 90000 ms gives 1.
					int timeOut = (AppConfig.settings.getIdleTimeoutMillis()/(1000*60));

					// The dialog is built on appContext, the screen set as idle owner, which need
					// not be this activity.
					idleSessionDialog = new AlertDialog.Builder(appContext)
					.setTitle("Idle Session")
					.setMessage("Your application has been idle for more than "+timeOut+" minutes.\nPlease click OK to resume or Cancel to logout.\nElse, your session will expire in 30 seconds starting from "+time.format("%H:%M:%S"))
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.dismiss();
							sessionIdle = false;
							idleHandler.removeCallbacks(idleTimeoutTask);
							sessionTimer.resume();
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							sessionIdle = false;
							idleHandler.removeCallbacks(idleTimeoutTask);
							logout(MainActivity.this);
						}
					})
					.create();

					// sessionIdle is set even when the owning activity is finishing and the dialog
					// stays hidden, so the next idle callback logs out.
					if (idleSessionDialog != null && !idleSessionDialog.isShowing()) {
						if(!((Activity)appContext).isFinishing()){
							idleSessionDialog.show();
						}
						sessionIdle = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// The timer is paused before the prompt appears so no further idle callbacks arrive
			// while it waits for an answer.
			if (sessionTimer != null) sessionTimer.pause();
		}
	}

	/**
	 * Runs 30 seconds after the idle prompt appears, unless its OK or Cancel button removed it
	 * first.
	 */
	Runnable idleTimeoutTask = new Runnable() {
		public void run() {
			try {
				if (idleSessionDialog != null && idleSessionDialog.isShowing()) {
					idleSessionDialog.dismiss();
				}
				idleHandler.removeCallbacks(idleTimeoutTask);
			} catch (Exception e) {
				e.printStackTrace();
			}
			logout(MainActivity.this);
		}
	};

	/**
	 * Shows a notice dialog and builds the trade password dialog behind it; the password dialog
	 * appears only when the user picks Later. Its OK runs ValidatePasswordTask with the typed
	 * password, which chains into SubmitPasswordTask and ends in onValidationResult.
	 */
	public void showTradePinDialog() {
		System.out.println("debug==showTradePin1FADialog, choice="+selectedMenuId);
		try {
			noticeDialog = new Dialog(this);
			noticeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			noticeDialog.setContentView(R.layout.notice_dialog);

			Button registerBtn = (Button) noticeDialog.findViewById(R.id.registerButton);
			registerBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					try{
						// Register opens a web page in a browser, shows a toast if no app can
						// handle it, and then closes the notice.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.assurity.sg/naf-web/public/index.do"));
						startActivity(intent);
					}catch (ActivityNotFoundException e) {
						Toast.makeText(MainActivity.this, "No application can handle this request, Please install a webbrowser", Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
					noticeDialog.dismiss();
				}
			});

			Button laterBtn = (Button) noticeDialog.findViewById(R.id.laterButton);
			laterBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					noticeDialog.dismiss();
					tradePasswordDialog.show();
				}
			});

			// The notice is shown before tradePasswordDialog is assigned; the Later listener reads
			// that field only when tapped, after the assignment below.
			noticeDialog.show();

			tradePasswordDialog = new Dialog(this);
			tradePasswordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			tradePasswordDialog.setContentView(R.layout.trade_password_dialog);

			final EditText pwdField = (EditText) tradePasswordDialog.findViewById(R.id.tradePwdField);
			pwdField.setTransformationMethod(PasswordTransformationMethod.getInstance());

			// The soft keyboard is requested on show, once the field belongs to a visible window.
			tradePasswordDialog.setOnShowListener(new DialogInterface.OnShowListener(){
				public void onShow(DialogInterface dialog) {
					InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					im.showSoftInput(pwdField,InputMethodManager.SHOW_IMPLICIT);
				}
			});

			View.OnClickListener ocl = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(v.getId()==R.id.okButton){
						if(sessionTimer!=null && !sessionIdle){
							sessionTimer.resume();	
						}
						// The password is read from the field at tap time and passed to the task;
						// the dialog closes right after starting it.
						new ValidatePasswordTask().execute(new String[] {pwdField.getText().toString()});
						tradePasswordDialog.dismiss();
					}
					if(v.getId()==R.id.cancelButton){
						// Clearing the pending item keeps a later result from routing to it.
						selectedMenuId = 0;
						if(sessionTimer!=null && !sessionIdle){
							sessionTimer.resume();	
						}
						try{
							tradePasswordDialog.dismiss();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			};

			Button okBtn = (Button) tradePasswordDialog.findViewById(R.id.okButton);
			okBtn.setOnClickListener(ocl);

			Button cancelBtn = (Button) tradePasswordDialog.findViewById(R.id.cancelButton);
			cancelBtn.setOnClickListener(ocl);

			if (tradePasswordDialog.isShowing()) {
				tradePasswordDialog.dismiss();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the second-factor dialog with a token section and an SMS section, switched by radio
	 * buttons, and shows it. The outcome arrives later in onOtpResult, so the returned otpResult
	 * is whatever the last finished OTP task set, not this dialog's outcome.
	 */
	public boolean showOtpPinDialog(){
		System.out.println("debug==showTradePin2FADialog");
		try {
			otpPinDialog = new Dialog(this);
			otpPinDialog.setTitle("OTP Pin");
			otpPinDialog.setContentView(R.layout.trade_pin2fa_dialog);
			otpPinDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Outside taps do not close it, so the OTP flow ends only through its buttons or Back.
			otpPinDialog.setCanceledOnTouchOutside(false);

			RadioGroup radioOtp = (RadioGroup)otpPinDialog.findViewById(R.id.rdgroup_otp);
			final LinearLayout llTokenOtp = (LinearLayout)otpPinDialog.findViewById(R.id.ll_token_otp);
			final LinearLayout llSmsOtp = (LinearLayout)otpPinDialog.findViewById(R.id.ll_sms_otp);
			radioOtp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if(checkedId == R.id.rd_token){
						llTokenOtp.setVisibility(View.VISIBLE);
						llSmsOtp.setVisibility(View.GONE);
					}else if(checkedId == R.id.rd_sms){
						llTokenOtp.setVisibility(View.GONE);
						llSmsOtp.setVisibility(View.VISIBLE);
					}
				}

			});

			final EditText pin2faField = (EditText)otpPinDialog.findViewById(R.id.tradePin2fafield);
			pin2faField.setTransformationMethod(PasswordTransformationMethod.getInstance());

			otpPinDialog.setOnShowListener(new DialogInterface.OnShowListener(){
				public void onShow(DialogInterface dialog) {
					InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					im.showSoftInput(pin2faField,InputMethodManager.SHOW_IMPLICIT);
				}
			});



			// The spinner lists the session's registered devices; the chosen one is sent as
			// DEVICEID for the token check.
			final Spinner deviceList = (Spinner) otpPinDialog.findViewById(R.id.deviceListSpinner);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, AppConfig.sessionAuth.getDeviceList());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			deviceList.setAdapter(adapter);

			Button okBtn = (Button)otpPinDialog.findViewById(R.id.okButton);
			okBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					if(sessionTimer!=null && !sessionIdle){
						sessionTimer.resume();	
					}
					String devId = deviceList.getSelectedItem().toString();
					String otp = pin2faField.getText().toString();
					// Token checks send choice 1, with no trigger flag and no challenge.
					final String TYPE_ONEKEY = "0101";
					submitOtp(devId, otp, TYPE_ONEKEY, null, null,1);
					if (otpPinDialog != null && otpPinDialog.isShowing()) {
						otpPinDialog.dismiss();
					}
				}
			});

			Button cancelBtn = (Button) otpPinDialog.findViewById(R.id.cancelButton);
			cancelBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					selectedMenuId = 0;
					if(sessionTimer!=null && !sessionIdle){
						sessionTimer.resume();
					}
					if (otpPinDialog != null && otpPinDialog.isShowing()) {
						otpPinDialog.dismiss();
					}
				}
			});

			// Back cancels the dialog; like the Cancel buttons, it clears the pending menu item.
			otpPinDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					selectedMenuId = 0;
					dialog.dismiss();
				}
			});

			mobilePhoneView = (TextView)otpPinDialog.findViewById(R.id.tv_2famobphone);
			requestOtpButton = (Button)otpPinDialog.findViewById(R.id.btn_request_otp);
			challengeCodeField = (EditText)otpPinDialog.findViewById(R.id.et_challenge_code);
			smsOtpField = (EditText)otpPinDialog.findViewById(R.id.et_sms_otp_code);
			okSmsButton = (Button)otpPinDialog.findViewById(R.id.btn_ok_sms);
			cancelSmsButton = (Button)otpPinDialog.findViewById(R.id.btn_cancel_sms);
			otpCountdownView = (TextView)otpPinDialog.findViewById(R.id.tv_otp_interval);
			instructionButton = (ImageButton)otpPinDialog.findViewById(R.id.img_btn_instruction);

			// A non-empty number is shown through the masking helper with 4 as its argument; a
			// null or empty one is shown as it is.
			String mobileNo = AppConfig.sessionAuth.getMobileNumber();
			String targetNo = mobileNo;
			if (mobileNo != null && mobileNo.length() > 0) {
				targetNo = NumberFormatter.maskMobileNumber(mobileNo, 4);
			}
			mobilePhoneView.setText(targetNo);

			// Asks the server to send an SMS: the mobile number goes as the device id, with an
			// empty OTP, trigger Y and choice 3. The button stays disabled until the countdown
			// ends, and a successful reply fills the challenge field.
			requestOtpButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					if(sessionTimer!=null && !sessionIdle){
						sessionTimer.resume();	
					}
					final String TYPE_SMS = "0103";				
					String mobileNo = AppConfig.sessionAuth.getMobileNumber();
					submitOtp(mobileNo, "", TYPE_SMS, "Y", null,3);		
					v.setEnabled(false);
				}
			});

			okSmsButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					if(sessionTimer!=null && !sessionIdle){
						sessionTimer.resume();	
					}
					final String TYPE_SMS = "0103";
					String mobileNo = AppConfig.sessionAuth.getMobileNumber();
					String otp = smsOtpField.getText().toString().trim();
					String challenge = challengeCodeField.getText().toString();
					// The challenge is filled only by an SMS request reply, so an empty field
					// means none arrived and the user is told to request one first.
					if(challenge.length()==0){
						AlertDialog a = createMessageDialog(getResources().getString(R.string.warn_request_otp_first));
						if(!MainActivity.this.isFinishing()){
							a.show();
						}
					}else{
						if(otp.length()==0){
							AlertDialog a = createMessageDialog(getResources().getString(R.string.warn_empty_otp));
							if(!MainActivity.this.isFinishing()){
								a.show();
							}
						}else{
							// The countdown is stopped before the dialog closes, so its ticks stop
							// touching the hidden views.
							if(otpCountdownTimer!=null && countdownRunning){
								otpCountdownTimer.cancel();
								otpCountdownView.setVisibility(View.INVISIBLE);
							}
							if (otpPinDialog != null && otpPinDialog.isShowing()) {
								otpPinDialog.dismiss();
							}
							// SMS checks send choice 2 with trigger N and the challenge received
							// earlier.
							submitOtp(mobileNo, otp, TYPE_SMS, "N", challenge,2);
						}
					}
				}
			});

			cancelSmsButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					selectedMenuId = 0;
					if(sessionTimer!=null && !sessionIdle){
						sessionTimer.resume();
					}
					if(otpCountdownTimer!=null && countdownRunning){
						otpCountdownTimer.cancel();
						otpCountdownView.setVisibility(View.INVISIBLE);
					}
					if (otpPinDialog != null && otpPinDialog.isShowing()) {
						otpPinDialog.dismiss();
					}
				}
			});

			instructionButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					AlertDialog otpInstruction = createMessageDialog(getResources().getString(R.string.otp_instruction));
					if(!MainActivity.this.isFinishing()){
						otpInstruction.show();
					}
				}
			});

			// With no devices only the SMS section is shown, and with no mobile number only the
			// token section; when both hold, the second check runs last and the token section
			// shows.
			if(AppConfig.sessionAuth.getDeviceList().isEmpty()){
				radioOtp.setVisibility(View.GONE);
				llTokenOtp.setVisibility(View.GONE);
				llSmsOtp.setVisibility(View.VISIBLE);
			}
			if(AppConfig.sessionAuth.getMobileNumber() == null || AppConfig.sessionAuth.getMobileNumber().isEmpty()){
				radioOtp.setVisibility(View.GONE);
				llTokenOtp.setVisibility(View.VISIBLE);
				llSmsOtp.setVisibility(View.GONE);
			}

			if (!this.isFinishing()) {
				otpPinDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return otpResult;
	}

	/**
	 * Called by RequestOtpTask for choices 1 and 2. Success marks the session authenticated and
	 * opens Portfolio, through its disclaimer if needed, or Order Book, by selectedMenuId; any
	 * other id goes to onAuthFailure. Failure blanks the pending device and OTP and shows the
	 * server message.
	 */
	@Override
	public void onOtpResult(boolean success, String message){
		try {
			Intent intent = new Intent();
			if (success == true) {
				AppConfig.sessionAuth.setAuthenticated(true);
				if (selectedMenuId == 6) {
					if (AppConfig.settings.isPortfolioDisclaimerRequired()) {
						if (!AppConfig.portfolioDisclaimerAccepted) {
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							intent.setClass(MainActivity.this,PortfolioDisclaimerActivity.class);
						} else {
							intent.setClass(MainActivity.this,PortfolioActivity.class);
						}
					} else {
						intent.setClass(MainActivity.this,PortfolioActivity.class);
					}
					startActivity(intent);
				} else if (selectedMenuId == 5) {
					intent.setClass(MainActivity.this, OrderBookActivity.class);
					startActivity(intent);
				} else {
					onAuthFailure(success, message);
				}
			} else {
				AppConfig.pendingDeviceId = "";
				AppConfig.pendingOtp = "";

				AlertDialog ad = new AlertDialog.Builder(this)
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.dismiss();
					}
				}).create();
				ad.setMessage(message);
				if (!this.isFinishing()) {
					ad.show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**********************************************************************************************
	 * AsyncTask for submitting the encrypted trading password
	 */
	private class SubmitPasswordTask extends AsyncTask<Map<String,Object>,Void,String> {
		/**
		 * Holds any exception from the background call; when set, onPostExecute shows its message
		 * instead of parsing a reply.
		 */
		Exception error = null;
		protected String doInBackground(Map<String,Object>... data) {
			Map<String,Object> postData = data[0];
			String responseMessage = null;

			try {			
				responseMessage = ApiClient.submitPassword(postData);
			} catch (Exception e) {
				e.printStackTrace();
				error = e;
				return responseMessage;
			}

			return responseMessage;
		}


		protected void onPostExecute(String message) {
			super.onPostExecute(message);
			try {
				if (progressDialog!=null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				if(error!=null){
					AlertDialog ad = new AlertDialog.Builder(MainActivity.this)
					.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.dismiss();
						}
					}).create();
					ad.setMessage(error.getMessage());
					if (!MainActivity.this.isFinishing()) {
						ad.show();
					}
				}else{
					String responseMessage = message;
					// Each line is checked and the last one starting with )= wins. Its
					// two-character prefix and final character are removed and the rest is split
					// on |; for )=200|Done| that gives 200|Done, then [200, Done], a pass.
					StringTokenizer lines = new StringTokenizer(responseMessage, "\r\n");

					// process each line of the response to find the summary record
					String token = null;
					String[] summaryRecord = null;
					while (lines.hasMoreTokens()){
						token = lines.nextToken();
						if(token.startsWith(")=")){
							summaryRecord = token.substring(2,token.length()-1).split("\\|");
						}
		
					}
					
					// No such line, or fewer than two fields, falls back to a fixed error record
					// with status 1, so reading index 1 below never goes out of range.
					if(summaryRecord==null || (summaryRecord != null && summaryRecord.length < 2)){
						summaryRecord = new String[]{"1","ERROR_9985-Invalid ATP Response.\nPlease try again later.\nThanks."};
					}

					if(StockApplication.getPasswordValidator()!=null && StockApplication.getPasswordValidator().getListener()!=null){
						// Only status 200 counts as a valid password; the verdict and the message
						// field go to the validator's listener.
						StockApplication.getPasswordValidator().getListener().onValidationResult(summaryRecord[0].equals("200")? true : false, summaryRecord[1]);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();
			try{
				// The progress dialog opened by ValidatePasswordTask is normally still showing
				// here, so no second one opens, and this task's onPostExecute closes it.
				if (progressDialog!=null && !progressDialog.isShowing()) {
					progressDialog = ProgressDialog.show(MainActivity.this,"","Validating Trading Password...",true);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**********************************************************************************************
	 * AsyncTask for validating the trade password
	 */
	private class ValidatePasswordTask extends AsyncTask<String,Void,Exception> {
		/**
		 * The raw handshake text and the typed password, kept from the background step for
		 * onPostExecute, where the encryption happens.
		 */
		String rawResponse = null;
		String password = null;

		/**
		 * Fetches the handshake and checks its shape; errors are returned rather than thrown so
		 * onPostExecute can show them. The password is kept only after every check passes.
		 */
		protected Exception doInBackground(String... data) {
			// get the handshake and remember the password we are given
			try {
				// get the handshake
				rawResponse = ApiClient.requestHandshake();
				if (rawResponse == null) {
					throw new Exception("ERROR_1037-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
				}

				String[] lines = rawResponse.split("\r\n");
				if (lines.length < 2) {
					throw new Exception("ERROR_1042-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
				}

				// The record is whatever follows )= on the second line; for a second line x)=A|B
				// the split gives [A, B].
				String responseMessage = rawResponse.split("\r\n")[1];
				responseMessage = responseMessage.substring(responseMessage.indexOf(")=") + 2, responseMessage.length());
				String[] msgs = responseMessage.split("\\|");

				if(msgs.length==0){
					throw new Exception("ERROR_1042-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
				}

				// remember password for later
				password = data[0];
			} catch (InvalidPasswordException e) {
				e.printStackTrace();
				return e;
			} catch (FailedAuthenicationException e) {
				e.printStackTrace();
				// Authentication failures are reported as an IOException carrying a fixed
				// handshake message.
				return new IOException("ERROR_1040-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
			}catch (Exception e) {
				e.printStackTrace();
				return e;
			}
			return null;
		}


		/**
		 * On success the progress dialog is left up for SubmitPasswordTask, which dismisses it
		 * when its reply arrives.
		 */
		protected void onPostExecute(Exception error) {
			super.onPostExecute(error);
			try {
				if (error != null) {
					// halt progress indicator (if any)
					if (progressDialog!=null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					AlertDialog ad = new AlertDialog.Builder(MainActivity.this)
					.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.dismiss();
						}
					}).create();
					ad.setMessage(error.getMessage());
					if (!MainActivity.this.isFinishing()) {
						ad.show();
					}
					return;
				}
				
				// The handshake is parsed again into its fields: the data used by encryptPassword,
				// a random number sent along with it, and the modulus, exponent and key id for the
				// RSA public key. Both encrypted forms of the password go in the same form.
				AtpResponse atpResp = ResponseParser.parseHandshake(rawResponse);

				// encrypt the password using the validation key in the response
				String encryptedPassword = NumberFormatter.encryptPassword(atpResp,password);

				String e2eRandomNum = atpResp.getRandomNumber();

				String strEncryptedPassword = NumberFormatter.encryptRsa(NumberFormatter.buildPublicKey(atpResp.getModulus(),atpResp.getExponent(),atpResp.getPublicKeyId()),password);

				// initialize post data that will be passed to the network thread
				Map<String,Object> postData = new HashMap<String,Object>();

				// set the ATP user param
				if (AppConfig.settings.isUserParamInBytes()){
					postData.put("USERPARAMINBYTE", AppConfig.userParamBytes);
				}else{
					postData.put("USERPARAM", prefs.getString("ATP_USER_PARAM",null));
				}

				final String username = prefs.getString("USER_NAME",null);
				postData.put("USERNAME", username);
				postData.put("E2EERANDOMNUM", e2eRandomNum);
				postData.put("PASSWORD", encryptedPassword);			
				postData.put("RSAPASSWORD", strEncryptedPassword);	

				SubmitPasswordTask passwordTask = new SubmitPasswordTask();
				passwordTask.execute(postData);
				
			}catch(Exception e){
				e.printStackTrace();
				AlertDialog ad = new AlertDialog.Builder(MainActivity.this)
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.dismiss();
					}
				}).create();
				ad.setMessage(e.getMessage());
				if (!MainActivity.this.isFinishing()) {
					ad.show();
				}
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();
			try{
				progressDialog = ProgressDialog.show(MainActivity.this,"","Validating Trading Password...",true);
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**********************************************************************************************
	 * AsyncTask for requesting an SMS OTP or validating an OTP
	 */
	private class RequestOtpTask extends AsyncTask<Map<String,Object>,Void,String>{
		/**
		 * Filled from the reply's status record: the code, the message and an optional third
		 * field, which for an SMS request is the challenge.
		 */
		private String statusCode;
		private String statusMessage;
		private String extraValue;
		/**
		 * 1 and 2 send the result to onOtpResult; 3 marks an SMS request, whose reply fills the
		 * challenge field.
		 */
		private int requestType;

		private RequestOtpTask(int requestType){
			this.requestType = requestType;
		}

		@Override
		protected String doInBackground(Map<String, Object>... params) {
			Map<String,Object> postData = params[0];
			String responseMessage = null;

			try {
				responseMessage = ApiClient.sendOtpRequest(postData);
			} catch (Exception e) {
				e.printStackTrace();
				return responseMessage;
			}

			return responseMessage;
		}


		@Override
		protected void onPostExecute(String responseMessage) {	
			super.onPostExecute(responseMessage);
			try {
				if (progressDialog!=null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}

			// A null reply, as from a failed call, becomes an empty string and falls through to
			// the error record below.
			StringTokenizer lines = new StringTokenizer(responseMessage == null ? "" : responseMessage, "\r\n");

			// process each line of the response to find the summary record
			String token = null;
			String[] summaryRecord = null;
			while (lines.hasMoreTokens()){
				token = lines.nextToken();
				if(token.startsWith(")=")){
					// The -1 limit keeps trailing empty fields: )=0|Sent|K7| becomes [0, Sent,
					// K7], while )=0|Sent|| becomes [0, Sent, empty], which sets an empty
					// challenge.
					summaryRecord = token.substring(2,token.length()-1).split("\\|",-1);
					statusCode = summaryRecord[0];
					statusMessage = summaryRecord[1];
					if(summaryRecord.length > 2){
						extraValue = summaryRecord[2];
					}
				}
			}
			if(summaryRecord==null){
				summaryRecord = new String[]{"1","ERROR_9985-Invalid ATP Response.\nPlease try again later.\nThanks."};
				statusCode = summaryRecord[0];
				statusMessage = summaryRecord[1];
			}
			// Status 0 means success for OTP calls, unlike 200 for the trade password.
			otpResult = summaryRecord[0].equals("0");

			switch(requestType){
			case 1:
			case 2:
				if(StockApplication.getSessionManager()!=null && StockApplication.getSessionManager().getListener()!=null){
					StockApplication.getSessionManager().getListener().onOtpResult(otpResult,summaryRecord[1]);
				}
				break;
			case 3:
				// Failed requests also start the countdown, so a retry waits 15 seconds either
				// way.
				if(statusCode.equals("0")){
					if(extraValue!=null){
						challengeCodeField.setText(extraValue);
					}
					startOtpCountdown();
				}else{
					AlertDialog a = createMessageDialog(statusMessage);
					if(!MainActivity.this.isFinishing()){
						a.show();
					}
					startOtpCountdown();
				}
				break;
			}
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			String msg = "";
			switch(requestType){
			case 1:
			case 2:
				msg = MainActivity.this.getResources().getString(R.string.progress_validate_otp);
				break;
			case 3:
				msg = MainActivity.this.getResources().getString(R.string.progress_request_otp);
				break;
			default:
				break;

			}
			// Unknown request types show the progress dialog with an empty message.
			progressDialog = ProgressDialog.show(MainActivity.this,"",msg,true);
		}
	}
}

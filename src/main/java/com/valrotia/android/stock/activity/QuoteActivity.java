/*
 * Shows the current exchange's stocks as a paged table that is sorted by a chosen mode, filtered
 * by sector and market, and kept live by pushed quotes. onResume reads any pending deep link and
 * attaches the shared QuoteStream. It then either rewires the refresher or loads sectors and then
 * stocks through chained AsyncTasks. Parsed quotes live in stocks; buildStockRows creates one row
 * per entry plus parallel label lists that share its indices, and refreshStockData patches those
 * labels in place. Long-press items lead to watchlist and trade tasks, and a separate task chain
 * registers the device for push alerts.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.FailedAuthenicationException;
import com.valrotia.android.stock.ListState;
import com.valrotia.android.stock.LoadingIndicator;
import com.valrotia.android.stock.QuoteParser;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.ResponseParser;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.custom.MarketTypeFilterPopup;
import com.valrotia.android.stock.custom.SectorMenu;
import com.valrotia.android.stock.custom.TryRefreshableView;
import com.valrotia.android.stock.model.DtiResult;
import com.valrotia.android.stock.model.Exchange;
import com.valrotia.android.stock.model.MarketItem;
import com.valrotia.android.stock.model.Sector;
import com.valrotia.android.stock.model.StockInfo;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.model.Watchlist;
import com.valrotia.android.stock.push.AlertPublicKey;
import com.valrotia.android.stock.push.JwtHelper;
import com.valrotia.android.stock.util.ApiClient;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.util.HttpHelper;
import com.valrotia.android.stock.util.NumberFormatter;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ph.com.utrade.stock.R;

public class QuoteActivity extends MainActivity implements 
			SectorMenu.SectorSelectionListener, 
			MarketTypeFilterPopup.MarketTypeListener,
			QuoteRefresher2.QuoteListener, QuoteStream.QuoteListener,
			LoadingIndicator.DrawerListener {

	/**
	 * Sort mode for the list, copied from ListState.mode. LoadStocksTask passes it to
	 * getImageSort, and both load tasks pass it to AppConfig.sortStocks. Being static, it is
	 * shared by every instance of this activity.
	 */
	private static int selectedMode;
	private TextView moverLabel;
	private TextView gainerLabel;
	private TextView loserLabel;
	private TextView gainerPercentLabel;
	private TextView loserPercentLabel;
	private TextView tValueLabel;
	private TextView changeTitleLabel;
	private List<Watchlist> watchlists;
	/**
	 * Becomes true the first time buildStockRows runs with a non-null stocks list. Load paths use
	 * it to choose between building rows and refreshTableView, and error dialogs use it to decide
	 * whether the table needs clearing.
	 */
	private boolean rowsCreated;
	protected List<Sector> sectors;
	/**
	 * The list the table mirrors: row id i, and entry i of every label list below, describe
	 * stocks.get(i). Click handlers read from it at click time, so they see whatever list is
	 * current then.
	 */
	protected List<StockQuote2> stocks;
	private Sector selectedSector;
	private SectorMenu sectorPopup;
	protected Button sectorButton;
	/**
	 * True while change buttons show percent change rather than absolute change; the percent-mode
	 * buttons set it true, and the other modes set it false.
	 */
	private boolean showPercent;
	/**
	 * The four sgx* strings are filled by onResume from a buysell deep link and reset to null at
	 * the start of every onResume. StockDetailTask copies the non-null ones into the trade intent.
	 */
	private String sgxAction;
	/**
	 * nameLabels and the other *Labels lists, plus changeButtons, are appended in row order by
	 * buildStockRows and bindExpandRow. Index i in each therefore matches stocks.get(i), and
	 * refreshStockData and refreshTableView index them directly under that rule.
	 */
	private List<TextView> nameLabels;
	private String sgxPrice;
	private List<TextView> priceLabels;
	private String sgxQuantity;
	private List<Button> changeButtons;
	private String sgxStockCode;
	private List<TextView> volumeLabels;
	private List<TextView> valueLabels;
	private List<TextView> highLabels;
	private TextView tvNameLabel;
	private List<TextView> lowLabels;
	private List<TextView> tradeLabels;
	private List<TextView> openLabels;
	private Exchange exchange;
	private String priceFormat;
	private StockInfo stockDetail;
	private TableLayout symbolTable;
	private ProgressDialog progressDialog;
	private boolean fromLogin;
	private String gcmRegId;
	/**
	 * Refresher owned by StockApplication and reused across screens. LoadStocksTask creates and
	 * registers it with the app when none exists; other paths only fetch it from the app and
	 * re-point it at the current codes.
	 */
	private QuoteRefresher2 quoteRefresher;
	private String registeredGcmId;
	/**
	 * App-wide quote stream. onResume reuses the one stored in StockApplication, or creates,
	 * starts and stores one, and sets this activity as its listener each time.
	 */
	private QuoteStream quoteStreamer;
	/**
	 * Written by PublicKeyTask on its background thread and read by RegisterDeviceTask, which only
	 * starts from PublicKeyTask.onPostExecute once the token is set.
	 */
	private String jwtToken;
	/**
	 * The row layout whose price label was tapped last. Together with selectedRowIndex, it lets
	 * onResume collapse that row's detail view when the user comes back from the stock screen.
	 */
	private LinearLayout expandedRow;
	private String gcmUsername;
	private int selectedRowIndex;
	private ProgressDialog loadingDialog;
	private TryRefreshableView pullRefreshView;
	private ScrollView scrollView;
	private LayoutInflater layoutInflater;
	/**
	 * Total stock count for the current sector, from LoadRecordCountTask or the sector itself;
	 * updateRecordCountText turns it into the page-range text.
	 */
	private int totalRecords;
	private AlertDialog messageDialog;
	private LinearLayout nameLayout;
	private View imgNameSeparator;
	protected Button marketButton;
	private MarketTypeFilterPopup marketPopup;
	private String marketName;
	private String marketCode;
	/**
	 * Maps a market name to its code and is built by populateFilterMarketButton.
	 * onMarketTypeSelected looks codes up by the displayed name, so if two markets share a name,
	 * the later one's code wins.
	 */
	private Map<String, String> marketCodes;
	private ImageButton menuButton2;
	StockApplication app;
	private TextView qNameLabel;
	/**
	 * Counter used by the retry loops of the tasks below. Each loop makes one call, then retries
	 * while the counter is below AppConfig.maxRetries, and resets it to 0 afterwards.
	 */
	private int retryCount = 0;
	private List<String> marketNames = new ArrayList<String>();
	/**
	 * Set on AddWatchlistItemTask's background thread when the add request fails authentication,
	 * so that its onPostExecute on the main thread shows the expiry screen instead of the error
	 * text.
	 */
	private boolean authFailed = false;
	/**
	 * The ib* fields hold an order request parsed from a deep link in onResume.
	 * handleExternalLinks reads them, and StockDetailTask clears them once the trade screen is
	 * opened.
	 */
	private boolean ibOrderPending = false;
	private String ibStockCode = "";
	private String ibExchange = "";
	private boolean fromExchange = false;
	/**
	 * Code from a verify deep link. showVerifiedDialog puts it into the payload that is sent back
	 * through the app link.
	 */
	private String verifyCode = "";
	private boolean verifyPending = false;
	private Dialog dtiDialog = null;
	private boolean sgxOrderPending = false;
	// set when an SGX deep link comes from the MY app and the stock code needs mapping
	private boolean useMyStockMapping = false;
	// controls whether the name column shows stock codes or names
	private boolean isDefaultStockCode = false;

	/**
	 * Created with the no-argument Handler constructor during construction on the main thread, so
	 * messages run on that thread. onQuotesReceived sends each quote list through here, and
	 * refreshStockData can then touch views.
	 */
	final Handler updateHandler = new Handler()
    {
      @Override
      public void handleMessage(Message msg)
      {
        List list = (List)msg.obj;
        refreshStockData(list);
      }
    };

	/**
	 * Receives status lists from the quote listeners. A list with at least three entries whose
	 * third entry is not "0" is treated as the end of the session; shorter lists or "0" are
	 * ignored.
	 */
	final Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			List list = (List) msg.obj;
			// Example: a status list whose entry 2 is "0" is dropped, while one whose entry 2 is
			// any other string stops the feeds and shows showSessionExpired with entry 1 as its
			// message.
			if ((list != null) && (list.size() > 2) &&
					(!((String) list.get(2)).equals("0"))) {
				// Both feeds and the login polling thread are stopped first, so no further quotes
				// or statuses arrive while the session-expired dialog is up.
				if (quoteRefresher != null) {
					quoteRefresher.stop();
				}

				if (quoteStreamer != null) {
					quoteStreamer.stop();
				}
				LoadingIndicator loginIndicator = LoginActivity.pollingThread;
				if (loginIndicator != null) {
					loginIndicator.stop();
				}

				// Every overlay this screen can show is closed, so the session-expired dialog is
				// the only thing on screen.
				if (menuController.isShowing()) {
					menuController.dismiss();
				}

				if (sectorPopup.isShowing()) {
					sectorPopup.dismiss();
				}

				if ((marketPopup != null) && (marketPopup.isDisplayed())) {
					marketPopup.dismiss();
				}

				// The dialog is not shown once the activity is finishing, because showing a dialog
				// on a finishing activity's window can fail.
				if (!isFinishing()) {
					showSessionExpired((String) list.get(1));
				}
			}
		}
	};

	View.OnClickListener marketButtonClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every user action on this screen resets the session timer unless the session is
			// already idle, so activity keeps the session from expiring; the same check repeats in
			// the listeners below.
			if ((sessionTimer != null) && (!sessionIdle)) {
				sessionTimer.reset();
			}

			toggleMarketPopup();
		}
	};

	/**
	 * Writes absolute change into every change button. The counter i indexes stocks in step with
	 * changeButtons, so stocks must hold at least as many entries as there are buttons.
	 */
	private void updateChangeButtonPrices() {
		if (stocks != null) {
			int i = 0;
			for(Button button : changeButtons) {
				button.setText(NumberFormatter.formatChange(stocks.get(i).getChange(), priceFormat));
				i++;
			}
		}
	}

	/**
	 * All seven mode labels are greyed first and then the chosen one is set to black, so exactly
	 * one label looks selected afterwards.
	 */
	private void setSelectedMarketLabel(TextView label) {
		qNameLabel.setTextColor(getResources().getColor(R.color.quote_market_label_unselected));
		moverLabel.setTextColor(getResources().getColor(R.color.quote_market_label_unselected));
		gainerLabel.setTextColor(getResources().getColor(R.color.quote_market_label_unselected));
		loserLabel.setTextColor(getResources().getColor(R.color.quote_market_label_unselected));
		gainerPercentLabel.setTextColor(getResources().getColor(R.color.quote_market_label_unselected));
		loserPercentLabel.setTextColor(getResources().getColor(R.color.quote_market_label_unselected));
		tValueLabel.setTextColor(getResources().getColor(R.color.quote_market_label_unselected));

		label.setTextColor(getResources().getColor(android.R.color.black));
	}

	/**
	 * Setup Stock Code Label feature.
	 */
	private void setupNameLabel(){
		// The column header toggles isDefaultStockCode. When rows already exist, refreshTableView
		// reads the flag to rewrite every name cell as either code or name, and sets the header
		// text to match.
		tvNameLabel = (TextView) findViewById(R.id.textView1);
		tvNameLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isDefaultStockCode = !isDefaultStockCode;
				System.out.println("[QuoteActivity][setupLabel] onClick tvNameLabel isSetDefaultStockCode : "+isDefaultStockCode);
				if (!rowsCreated) {
					buildStockRows();
				}
				else {
					refreshTableView();
				}
			}
		});
	}


	/**
	 * The Okay button repeats the request split used in requestPhonePermission, with request code
	 * 1. READ_PHONE_STATE is always first in the array, which is what onRequestPermissionsResult
	 * relies on when it reads grantResults[0].
	 */
	private void showPhoneStatePermissionRationale() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Read phone state")
				.setMessage("This app requires the permission to read phone state to continue")
				.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
							// Without the notification permission, ask for both at once
							if (Build.VERSION.SDK_INT >= 33) {
								ActivityCompat.requestPermissions(QuoteActivity.this, new String[]{"android.permission.READ_PHONE_STATE", "android.permission.POST_NOTIFICATIONS"}, 1);
							}
						} else {
							// We have permission for notifications, let's ask for phone state
							ActivityCompat.requestPermissions(QuoteActivity.this, new String[]{"android.permission.READ_PHONE_STATE"},
									1);
						}
					}
				})
				.create()
				.show();
	}


	/**
	 * Passes the chosen idea's id, common symbol, exchange symbol, ISIN and trade type to
	 * DtiDetailsActivity as separate string extras.
	 */
	private void openDtiDetails(DtiResult dtiResult) {
		Intent intent = new Intent();
		intent.setClass(this, DtiDetailsActivity.class);
		intent.putExtra("id", dtiResult.getId());
		intent.putExtra("symbol_COMMON", dtiResult.getSymbolCommon());
		intent.putExtra("exchange_symbol", dtiResult.getExchangeSymbol());
		intent.putExtra("isin", dtiResult.getIsin());
		intent.putExtra("trade_type", dtiResult.getTradeType());
		startActivity(intent);
	}

	/**
	 * Sends the whole list as a parcelable array list extra, so DtiResult must implement
	 * Parcelable for this call to compile.
	 */
	private void openDtiList(ArrayList<DtiResult> dtiResults) {
		Intent intent = new Intent();
		intent.setClass(this, DtiActivity.class);
		intent.putParcelableArrayListExtra("DTI_RESULT_ARRAYLIST", dtiResults);
		startActivity(intent);
	}


	//Notifications
	private void registerGcmSilently(){
		// Re-registration path, started only from setupPushNotification after registeredGcmId has
		// been loaded from storage. A fresh id that differs from the stored one is saved under the
		// current user and starts the PublicKeyTask and RegisterDeviceTask chain; an equal id only
		// logs.
		try {
			JwtHelper.requestRegistrationId((regId, error) -> {
				// A registration error is shown to the user and ends the callback before any
				// stored state changes.
				if (error != null) {
					showErrorDialog(error.getMessage());
					return;
				}
				gcmRegId = regId;
				AppLogger.log("debugGCM==QuoteActivity: Device registered");
				if (!registeredGcmId.equals(gcmRegId)) {
					gcmUsername = prefs.getString("USER_NAME", null);
					JwtHelper.saveRegistration(QuoteActivity.this, gcmUsername, gcmRegId);
					new PublicKeyTask().execute(new Void[0]);
				} else {
					System.out.println("debugGCM==GcmSilentCheckTask.onPostExecute, same gcmRegId");
				}
			});
		}catch (IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * The progress dialog is created before any network step, because PublicKeyTask and
	 * RegisterDeviceTask show and dismiss it. It does nothing once AppConfig.pushChecked is set or
	 * push is disabled in settings.
	 */
	private void checkPhonePermission(){
		progressDialog = new ProgressDialog(this);

		// With phone-state access already granted, registration starts at once; otherwise the
		// permission request runs, and onRequestPermissionsResult calls registerPushDevice if it
		// is granted.
		if(!AppConfig.pushChecked && AppConfig.settings.isPushNotiEnabled()){
			if(ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED){
				registerPushDevice();
			}else{
				requestPhonePermission();
			}
		}
	}

	/**
	 * pagerID selects the page StockActivity opens on: the long-press menu passes 6 for its news
	 * item and 3 for its chart item.
	 */
	private void openStockScreen(String stockCode, int pagerID) {
		Intent intent = new Intent();
		intent.setClass(this, StockActivity.class);

		intent.putExtra("STOCK_PAGER_ID", pagerID);
		intent.putExtra("SYMBOL_CODE", stockCode);
		intent.putExtra("RESTART_ACTIVITY", true);
		startActivity(intent);
	}

	/**
	 * Each button gets the format opposite to the current showPercent value, and then the flag
	 * flips, so buttons, flag and column title end up matching. Example: with showPercent false,
	 * buttons switch to percent, the flag becomes true, and the title switches to the percent
	 * string.
	 */
	private void toggleChangeDisplay() {
		if (stocks != null) {
			int i = 0;
			for(Button button : changeButtons) {
				StockQuote2 stock = stocks.get(i);
				if (showPercent)
					button.setText(NumberFormatter.formatChange(stock.getChange(), priceFormat));
				else
					button.setText(NumberFormatter.formatChangePercent(stock.getChangePercent()));

				i++;
			}

			showPercent = !showPercent;
			if(showPercent) {
				changeTitleLabel.setText(getResources().getString(R.string.title_change_percent));
			}else {
				changeTitleLabel.setText(getResources().getString(R.string.title_change));
			}
		}
	}

	private void refreshCodeDisplay(){
		AppConfig.settings.useSymbolCode();
	}

	/**
	 * Acts only on API 23 or later, and only while READ_PHONE_STATE is not granted. The rationale
	 * dialog is shown when the system asks for one; otherwise, on API 33+ without notification
	 * permission, both permissions are requested together, else phone state alone.
	 */
	private void requestPhonePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_PHONE_STATE")) {
				showPhoneStatePermissionRationale();
			} else if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
				// Without the notification permission, ask for both at once
				if (Build.VERSION.SDK_INT >= 33) {
					ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_PHONE_STATE", "android.permission.POST_NOTIFICATIONS"}, 1);
				}
			} else {
				// We have permission for notifications, let's ask for phone state
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_PHONE_STATE"},
						1);
			}
		}
	}

	/**
	 * A result of 0 is ConnectionResult.SUCCESS. Recoverable errors get the library's own
	 * resolution dialog, and others get a plain message; both return false, so registerPushDevice
	 * only logs and stops.
	 */
	private boolean checkPlayServices(){
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if(resultCode != 0){
			if(GooglePlayServicesUtil.isUserRecoverableError(resultCode)){
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
			}else{
				showErrorDialog("This device is not supported for Push Notification.");
			}
			return false;
		}
		return true;
	}

	/**
	 * Runs at most once per process, because AppConfig.pushSetupDone is set before any other step.
	 * It compares the stored push user with the logged-in user, asks the user to enable alerts
	 * unless they opted out, and re-registers silently when the app or OS version has changed.
	 */
	private void setupPushNotification(){
		if(!AppConfig.pushSetupDone && AppConfig.settings.isPushNotiEnabled()){
			AppConfig.pushSetupDone = true;
			boolean isSetDoNotAsk = false;
			// The GCM_INFO preference file holds the last registration's user, state and app and
			// OS versions; prefs holds the login data and the do-not-ask choice.
			SharedPreferences pushInfo = getSharedPreferences("GCM_INFO", 0);
			String currentUsername = prefs.getString("USER_NAME", "");
			boolean doNotAskPref = prefs.getBoolean("DO_NOT_ASK_PUSH_NOTI", false);
			String pushInfoUsername = pushInfo.getString("GCM_USERNAME", "");
			boolean hasDeviceRegistered = pushInfo.getBoolean("HAS_DEVICE_REGISTERED", false);
			String registeredAppVersion = pushInfo.getString("GCM_REG_APP_VERSION", "0");
			String registeredOsVersion = pushInfo.getString("GCM_REG_OS_VERSION", "0");

			/**
			 * If user not same as pushInfoUser, means that stored GCM info is from
			 * previous user, so force re-register device.
			 */
			if(!pushInfoUsername.equals(currentUsername)){
				System.out.println("debug==pushInfoUser and currentUsername not same");

				JwtHelper.clearDeviceRegistration(this);

				SharedPreferences.Editor pushEdit = pushInfo.edit();
				pushEdit.putString("GCM_USERNAME", currentUsername);
				pushEdit.commit();
			} else {
				isSetDoNotAsk = doNotAskPref;
			}

			System.out.println("debug==isSetDoNotAsk:"+isSetDoNotAsk);

			// A new user always gets the prompt, because isSetDoNotAsk stays false on the
			// user-changed branch. Yes leads to checkPhonePermission and registration.
			if(!isSetDoNotAsk){
				new AlertDialog.Builder(this)
						.setTitle(getResources().getString(R.string.settings_push_noti_alert_title))
						.setMessage(getResources().getString(R.string.settings_push_noti_alert_msg))
						.setPositiveButton(getResources().getString(R.string.dialog_button_yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										checkPhonePermission();
										dialog.dismiss();
									}
								})
						.setNegativeButton(getResources().getString(R.string.dialog_button_cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
						.create()
						.show();

				// The prompt is marked as shown right after it appears, whatever the user later
				// answers.
				JwtHelper.markPromptShown(this);
			}

			System.out.println("debug==registeredAppVersion:"+registeredAppVersion+", currentVersion:"+DeviceUtil.getAppVersion(this));

			// Re-register when the device is already registered for this user but app or OS version changed.
			if(pushInfoUsername.equals(currentUsername) && hasDeviceRegistered
					&& (!registeredAppVersion.equals(DeviceUtil.getAppVersion(this)) || !registeredOsVersion.equals(DeviceUtil.getOsVersion()))){
				// A fresh progress dialog is needed because the silent path reaches PublicKeyTask
				// without passing through checkPhonePermission.
				progressDialog = new ProgressDialog(this);
				// The stored id must be loaded before registerGcmSilently, which compares the new
				// id against it and dereferences it.
				registeredGcmId = JwtHelper.getStoredRegistrationId(this);
				registerGcmSilently();
			}
		}
	}

	// check if entered by user exists in favorite id
	public static boolean validateWatchlistAddition(String exchange, final String symbolCode, final String favoriteId,
													final String userparam, String senderCode, Context c)
			throws FailedAuthenicationException, Exception {
		// Checks that symbolCode may be added to watchlist favoriteId. It fetches that watchlist's
		// symbols with retries, throws when the list is already at the configured limit or already
		// holds the symbol, and returns true otherwise. User identity is sent either as the byte
		// form or as the string parameter, depending on settings.
		Map<String, Object> args = new HashMap<String, Object>();
		if(AppConfig.settings.isUserParamInBytes()){
			args.put("USERPARAMINBYTE", AppConfig.userParamBytes);
		}else{
			args.put("USERPARAM", userparam);
		}

		args.put("SENDER_CODE", senderCode);
		args.put("FAVORATE_ID", favoriteId);

		try {
			String data = ApiClient.getWatchlistDetails(args);
			// The first call is followed by up to AppConfig.maxRetries more while the result is
			// null; with maxRetries 3, that is at most 4 calls. It counts with a local variable,
			// not the shared retryCount.
			for (int tries = 0; (tries < AppConfig.maxRetries) && (data == null); data = ApiClient.getWatchlistDetails(args)) {
				tries++;
			}

			if (data == null) {
				throw new Exception("ERROR_1021-Fail To Retrieve Watchlist Details.\nPlease try again later.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
			}

			String[] symbols = ResponseParser.parseWatchlistDetails(data);
			// The limit check applies only when watchlists are limited. Example: with a maximum of
			// 30, a list that already holds 30 symbols is refused, and the message ends with
			// ":30".
			if (AppConfig.settings.isWatchlistLimited() && symbols.length >= AppConfig.settings.getMaxStocksPerWatchlist()) {
				throw new Exception(c.getResources().getString(R.string.max_stock_per_watchlist_msg) + ":" +
						AppConfig.settings.getMaxStocksPerWatchlist());
			}
			// Stored symbols have the form code.exchange, so symbol "ABC" on exchange "XY" is
			// looked up as "ABC.XY".
			if (Arrays.asList(symbols).contains(symbolCode.concat("." + exchange))) {
				throw new Exception(c.getResources().getString(R.string.counter_exist_in_watchlist));
			}

			return true;
		} catch (FailedAuthenicationException fae) {
			throw fae;
		} catch (Exception e) {
			throw e;
		}
	}

	// Builds one table row per stock, with an expandable detail row
	private void buildStockRows() {
		// Each list is emptied, or created if missing, so that indices restart at 0 for the rows
		// about to be added. Table rows are not removed here; callers that rebuild call
		// symbolTable.removeAllViews() first or reach this only when the table is empty.
		if (changeButtons != null) {
			if (changeButtons.size() != 0)
				changeButtons.clear();
		}
		else {
			changeButtons = new ArrayList<Button>();
		}

		if (nameLabels != null) {
			if (nameLabels.size() != 0)
				nameLabels.clear();
		}
		else
			nameLabels = new ArrayList<TextView>();

		if (priceLabels != null) {
			if (priceLabels.size() != 0)
				priceLabels.clear();
		}
		else
			priceLabels = new ArrayList<TextView>();

		if (volumeLabels != null) {
			if (volumeLabels.size() != 0)
				volumeLabels.clear();
		}
		else
			volumeLabels = new ArrayList<TextView>();

		if (valueLabels != null) {
			if (valueLabels.size() != 0)
				valueLabels.clear();
		}
		else
			valueLabels = new ArrayList<TextView>();

		if (highLabels != null) {
			if (highLabels.size() != 0)
				highLabels.clear();
		}
		else
			highLabels = new ArrayList<TextView>();

		if (lowLabels != null) {
			if (lowLabels.size() != 0)
				lowLabels.clear();
		}
		else
			lowLabels = new ArrayList<TextView>();

		if (tradeLabels != null) {
			if (tradeLabels.size() != 0)
				tradeLabels.clear();
		}
		else
			tradeLabels = new ArrayList<TextView>();

		if (openLabels != null) {
			if (openLabels.size() != 0)
				openLabels.clear();
		}
		else
			openLabels = new ArrayList<TextView>();

		// With stocks null, nothing is built and rowsCreated keeps its previous value.
		if (stocks != null) {
			int count = 0;
			for (StockQuote2 stock : this.stocks) {
				TableRow row = new TableRow(this);
				// The row id is the stock's index. The click and long-click handlers look up
				// stocks.get(row.getId()) when they fire, so they act on whatever entry sits at
				// that index in the current list.
				row.setId(count);
				row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
						TableLayout.LayoutParams.WRAP_CONTENT));
				row.setWeightSum(1);
				View view = getLayoutInflater().inflate(R.layout.symbol_row, null);
				final LinearLayout rowLayout = (LinearLayout) view.findViewById(R.id.rowLayout);

				TextView nameLabel = (TextView) view.findViewById(R.id.nameLabel);

				// The useSymbolCode setting chooses code or name for every cell and the header,
				// and isDefaultStockCode is set to match, so a later refreshTableView keeps the
				// same choice.
				if(AppConfig.settings.useSymbolCode()){

					nameLabel.setText(stock.getSymbolCode());
					nameLabels.add(nameLabel);
					tvNameLabel.setText(R.string.title_code);
					isDefaultStockCode = true;

				}else{
					nameLabel.setText(stock.getDisplayName(false));

					nameLabels.add(nameLabel);
					tvNameLabel.setText(R.string.title_name);
					isDefaultStockCode = false;
				}

				TextView priceLabel = (TextView) view.findViewById(R.id.priceLabel);
				priceLabel.setText(NumberFormatter.formatPrice(stock.getLastPrice(), "-", priceFormat));

				// Price text is coloured by the sign of the day's change: positive uses the up
				// colour, negative the down colour, and zero the neutral colour.
				if(stock.getChange() > 0) {
					priceLabel.setTextColor(getResources().getColor(R.color.UpStatus_BgColor));
				}
				else if(stock.getChange() < 0) {
					priceLabel.setTextColor
							(getResources().getColor(R.color.DownStatus_BgColor));
				}
				else {
					priceLabel.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
				}

				// Tapping the price remembers this row and its index for onResume's collapse, then
				// opens StockActivity for the stock at that index.
				priceLabel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if ((sessionTimer != null) && (!sessionIdle)) {
							sessionTimer.reset();
						}

						expandedRow = rowLayout;
						int selectedIndex = row.getId();
						selectedRowIndex = selectedIndex;

						StockQuote2 clickedStock = stocks.get(selectedIndex);

						Intent intent = new Intent();
						intent.putExtra("SYMBOL_CODE", clickedStock.getSymbolCode());
						intent.putExtra("RESTART_ACTIVITY", true);
						intent.setClass(QuoteActivity.this, StockActivity.class);
						startActivity(intent);
					}

				});

				priceLabels.add(priceLabel);
				
				Button changeButton = (Button) view.findViewById(R.id.changeButton);
				// New buttons follow the current showPercent, so rows built after a toggle match
				// the rows already shown.
				if (showPercent) {
					changeButton.setText(NumberFormatter.formatChangePercent(stock.getChangePercent()));
				}
				else {
					changeButton.setText(NumberFormatter.formatChange(stock.getChange(), priceFormat));
				}

				//button color
				changeButton.setBackgroundResource(stock.getChange() < 0 ? R.drawable.buttonchg_red70x28 : R.drawable.buttonchg_grn70x28);

				// Tapping any change button toggles the format for every row, not just this one.
				changeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if ((sessionTimer != null) && (!sessionIdle)) {
							sessionTimer.reset();
						}

						toggleChangeDisplay();
					}
				});
				changeButtons.add(changeButton);

				row.addView(view);

				// The detail view is inflated now but attached only when the row is tapped.
				// bindExpandRow appends its labels at the same index as this row's name, price and
				// change views.
				View expandLayout = getLayoutInflater().inflate(R.layout.symbol_expand_row, null);
				expandLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if ((sessionTimer != null) && (!sessionIdle)) {
							sessionTimer.reset();
						}
						// A tap on the detail area behaves like a tap on the price and opens the
						// stock screen.
						priceLabel.performClick();
					}
				});
				bindExpandRow(expandLayout , stock);

				// A row tap attaches the detail view as rowLayout's second child, or removes child
				// 1 again; the stock's expanded flag records which state the row is in.
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if ((sessionTimer != null) && (!sessionIdle)) {
							sessionTimer.reset();
						}

						StockQuote2 clickedStock = stocks.get(row.getId());
						if(!clickedStock.isExpanded()){
							rowLayout.addView(expandLayout);
							clickedStock.setExpanded(true);
						}else{
							if(rowLayout.getChildCount() > 1)
								rowLayout.removeViewAt(1);
							clickedStock.setExpanded(false);
						}
					}
				});

				// Menu positions 0 to 3 match the switch cases below and the icons in MenuAdapter.
				// The trade entry is added only with a trading account and trading enabled, so
				// case 3 can only be picked then.
				ArrayList<String> menuItems = new ArrayList<>();
				menuItems.add(getResources().getString(R.string.longclick_view_stock_news));
				menuItems.add(getResources().getString(R.string.longclick_view_stock_chart));
				menuItems.add(getResources().getString(R.string.longclick_add_watchlist));
				if(!AppConfig.noTradingAccount && AppConfig.settings.isTradingEnabled()){
					menuItems.add(getResources().getString(R.string.longclick_trade));
				}

				MenuAdapter adapter = new MenuAdapter(this, menuItems);

				row.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						StockQuote2 clickedStock = stocks.get(row.getId());
						AlertDialog.Builder builder =
								new AlertDialog.Builder(QuoteActivity.this);
						builder.setTitle(clickedStock.getDisplayName(false))
								.setAdapter(adapter, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case 0:
												openStockScreen(clickedStock.getSymbolCode(), 6);
												break;
											case 1:
												openStockScreen(clickedStock.getSymbolCode(), 3);
												break;
											case 2:
												LoadWatchlistTask loadWatchlistTask = new LoadWatchlistTask();
												loadWatchlistTask.execute(new String[]{clickedStock.getSymbolCode()});
												break;
											case 3:
												// When the current market filter is one of the
												// configured sector codes, trading is refused with a
												// message that names that market. The name is empty
												// if no market item has the filter's code.
												if(AppConfig.settings.getSectorCodes().contains(AppConfig.marketCodeFilter)) {
													List<MarketItem> markets = exchange.getMarketItems();
													String marketName = "";
													for (MarketItem item : markets) {
														if (item.getCode().equalsIgnoreCase(AppConfig.marketCodeFilter)) {
															marketName = item.getName();
															break;
														}
													}
													messageDialog.setMessage(getResources().getString(R.string.sector_no_trading_msg) + marketName + ".");
													messageDialog.show();
													return;
												}
												// Intent type 9001 makes StockDetailTask open
												// TradeActivity with the fetched lot size,
												// instrument and last price.
												StockDetailTask stockDetailTask = new StockDetailTask();
												String[] args = {clickedStock.getSymbolCode(), Integer.toString(9001)}; //payload, intent type
												stockDetailTask.execute(args);
												break;
										}
									}
								})
								.setNegativeButton(getResources().getString(R.string.dialog_button_cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
						builder.show();
						// Returning true consumes the long press, so the row's click is not
						// delivered when the touch ends.
						return true;
					}

				});

				// The table receives the row with full width, and each row's id keeps counting up
				// from 0.
				symbolTable.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
						TableLayout.LayoutParams.WRAP_CONTENT));
				count++;
			}
			// Set even when stocks is empty, so later loads go through refreshTableView, which
			// rebuilds when the row count differs.
			rowsCreated = true;
		}
	}


	// Shows the current page range (20 records per page) and the total count
	private void updateRecordCountText() {
		// Worked example with 45 records: maxPage is 45/20 = 2. On page 2, start is 41 and end is
		// 40 + 45%20 = 45. On page 0, start is 1 and end is 20. With 40 records on page 1, the
		// remainder is 0, so the range is 21-40.
		int maxPage = totalRecords / 20;
		int pageIndex = ListState.pageIndex;
		int startCount = (pageIndex * 20) + 1;

		int endCount = pageIndex * 20;
		if (totalRecords % 20 > 0 && maxPage == pageIndex) {
			endCount += totalRecords % 20;
		}
		else {
			endCount += 20;
		}

		// The same range text goes to both the footer count and the total-count view.
		pullRefreshView.footerCount.setText(getResources().getString(R.string.pull_refresh_current_record) + ":["+
				startCount + "-" + endCount + "]" + getResources().getString(R.string.pull_refresh_total_record) + ":"+totalRecords);

		pullRefreshView.totalCount.setText(getResources().getString(R.string.pull_refresh_current_record) + ":["+
				startCount + "-" + endCount + "]" + getResources().getString(R.string.pull_refresh_total_record) + ":"+totalRecords);

	}

	/**
	 * For exchanges listed in userSessionCodes, the count comes from the server asynchronously;
	 * for the others, the selected sector's own stock count is used at once.
	 */
	private void loadRecordCount() {
		if(AppConfig.userSessionCodes().contains(AppConfig.currentExchange)) {
			new LoadRecordCountTask().execute(new Void[0]);
		} else {
			totalRecords = selectedSector.getStockCount();
			pullRefreshView.total = selectedSector.getStockCount();
			updateRecordCountText();
		}
	}

	/**
	 * marketPopup exists only after populateFilterMarketButton ran for a non-index exchange, and
	 * only then does the market button get this handler.
	 */
	private void toggleMarketPopup(){
		if (marketPopup.isDisplayed()) {
			marketPopup.dismiss();
		} else {

			if (menuController.isShowing()) {
				menuController.dismiss();
			}

			// The popup is anchored to the mode bar and given the current market name to mark as
			// selected.
			marketPopup.show(findViewById(R.id.moverLayout), marketName);
		}
	}

	/**
	 * Closes the menu before opening the sector popup, and passes selectedSector so the popup can
	 * show the current choice.
	 */
	private void toggleSectorPopup() {
		if (sectorPopup.isShowing()) {
			sectorPopup.dismiss();
		} else {
			if (menuController.isShowing()) {
				menuController.dismiss();
			}
			sectorPopup.show(findViewById(R.id.moverLayout), selectedSector);
		}
	}

	/**
	 * Acts on link state that onResume parsed. A pending verify takes precedence over an ib order,
	 * and an ib order needs a trading account and a visible exchange before StockDetailTask runs
	 * with intent type 9001. The URI is cleared at the end, so the next onResume does not parse it
	 * again.
	 */
	private void handleExternalLinks() {
		if(AppConfig.settings.isIBillionaireEnabled()) {
			if (verifyPending) {
				verifyPending = false;
				showVerifiedDialog(getResources().getString(R.string.verified_msg_ibillionaire));
			} else if (ibOrderPending && ibStockCode.length() > 0 && ibExchange.length() > 0) {
				if (AppConfig.noTradingAccount) {
					showErrorDialog(getResources().getString(R.string.ibillionaire_no_trading_account));
				} else if (!AppLogger.getVisibleExchanges().contains(ibExchange)) {
					String message = getResources().getString(R.string.ibillionaire_exchange_not_subscribed) + ibStockCode + "." + ibExchange;
					showErrorDialog(message);
				} else {
					// The link's exchange is mapped to the quote server's code before the lookup,
					// so the payload has the form code.mappedExchange.
					String exchangeCode = DeviceUtil.mapExchangeCode(ibExchange);
					String[] args = {ibStockCode + "." + exchangeCode, Integer.toString(9001)}; //payload, intent type
					new StockDetailTask().execute(args);
				}
			}
		}
		// For SGX deep links with a buy/sell intent, proceed to trading.
		if(AppConfig.settings.isSgxEnabled() && sgxOrderPending) {
			// A buysell link goes to trading with the code suffixed ".SG". StockDetailTask then
			// adds the link's action, price and quantity and clears sgxOrderPending.
			if (AppConfig.noTradingAccount) {
				showErrorDialog(getResources().getString(R.string.ibillionaire_no_trading_account));
			} else {
				String[] params = {sgxStockCode + ".SG", Integer.toString(9001)}; //payload, intent type
				new StockDetailTask().execute(params);
			}
		}

		app.setExternalIntentUri(null);
	}

	/**
	 * getActiveNetworkInfo returns null when no network is active. The load tasks use this result
	 * only to choose which error message to show.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	/**
	 * Fills one detail view and appends its six labels to the parallel lists, so it must be called
	 * once per row, in row order. In lot-size mode, volume is divided by the lot size: 12,550
	 * shares with a lot of 100 shows 125, and a lot size of 0 shows 0.
	 */
	private void bindExpandRow(View rowDetails, StockQuote2 stock) {
		int divisor = 1;
		switch (AppConfig.settings.getViewQuantityMeasurement()) {
			case 1: //Round to lot size
				divisor = stock.getLotSize();
				break;

			default:
				divisor = 1;
				break;
		}

		TextView volumeLabel = (TextView) rowDetails.findViewById(R.id.volumeLabel);
		volumeLabel.setText(NumberFormatter.formatVolume((divisor == 0 ? 0L : stock.getVolume()/divisor), "-"));
		volumeLabels.add(volumeLabel);

		TextView valueLabel = (TextView) rowDetails.findViewById(R.id.valueLabel);
		valueLabel.setText(NumberFormatter.formatValue(stock.getTurnover(), "-"));
		valueLabels.add(valueLabel);

		TextView openLabel = (TextView) rowDetails.findViewById(R.id.openLabel);
		openLabel.setText(NumberFormatter.formatPrice(stock.getOpen(), "-", priceFormat));
		openLabels.add(openLabel);

		TextView highLabel = (TextView) rowDetails.findViewById(R.id.highLabel);
		highLabel.setText(NumberFormatter.formatPrice(stock.getHighPrice(), "-", priceFormat));
		highLabels.add(highLabel);

		TextView lowLabel = (TextView) rowDetails.findViewById(R.id.lowLabel);
		lowLabel.setText(NumberFormatter.formatPrice(stock.getLowPrice(), "-", priceFormat));
		lowLabels.add(lowLabel);

		TextView tradeLabel = (TextView) rowDetails.findViewById(R.id.tradeLabel);
		tradeLabel.setText(NumberFormatter.formatVolume(stock.getTotalTrades(), "-"));
		tradeLabels.add(tradeLabel);
	}

	/**
	 * Builds the screen, wires every listener and creates the shared dialogs and label lists; data
	 * loading waits for onResume. The whole body is in one try, so an exception leaves the screen
	 * partly set up and is only printed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);
			System.out.println("debug==QuoteActivity onCreate()");

			// FROM_LOGIN tells onResume to take the first-load path, which fetches sectors and
			// stocks, instead of just reattaching the refresher.
			if (getIntent() != null){
				fromLogin = getIntent().getExtras().getBoolean("FROM_LOGIN", false);
			}

			setContentView(R.layout.stock_quote);
			setupNameLabel();
			refreshCodeDisplay();
			// Page and mode are reset on every creation; index exchanges start in mode 6, the
			// name-sorted mode, and other exchanges start in mode 0.
			ListState.pageIndex = 0;
			ListState.mode = 0;
			if(DeviceUtil.isIndexExchange(AppConfig.currentExchange)){
				ListState.mode = 6;
			}

			layoutInflater=getLayoutInflater();
			LinearLayout pullRefreshLayout=(LinearLayout) findViewById(R.id.pullRefreshView);
			View pull_refresh_view=layoutInflater.inflate(R.layout.pull_to_refresh_tryscroll, null);
			// The negative top padding pulls the inflated pull-to-refresh view up by 20 pixels.
			pull_refresh_view.setPadding(0, -20, 0, 0);
			pullRefreshLayout.addView(pull_refresh_view);

			symbolTable = (TableLayout) findViewById(R.id.symbolTable);

			scrollView=(ScrollView)findViewById(R.id.trymySv);

			pullRefreshView = (TryRefreshableView) findViewById(R.id.trymyRV);
			pullRefreshView.footerView=findViewById(R.id.tryrefresh_footer);
			pullRefreshView.arrowImageView=(ImageView) findViewById(R.id.bottom_arrowImageView);
			pullRefreshView.progressBar = (ProgressBar) findViewById(R.id.bottom_progressBar);
			pullRefreshView.scrollView = scrollView;
			pullRefreshView.footerText = (TextView) findViewById(R.id.tryrefresh_footer_text);
			pullRefreshView.footerCount = (TextView) findViewById(R.id.head_totalCount);
			pullRefreshView.totalCount = (TextView) findViewById(R.id.totalCount);

			// The listener reads topState and bottomState to decide between the previous page and
			// the next page. In both cases the range text is updated and the state reset right
			// away, while LoadStocksTask fetches the page in the background.
			pullRefreshView.setRefreshListener(new TryRefreshableView.RefreshListener() {

				@Override
				public void onRefresh() {
					// A pull released at the top goes back a page, at the bottom forward
					if (pullRefreshView.topState == TryRefreshableView.RELEASE_TO_REFRESH) {
						if ((sessionTimer != null) && (!sessionIdle)) {
							sessionTimer.reset();
						}
						ListState.pageIndex--;
						new LoadStocksTask().execute(new View[0]);

						updateRecordCountText();

						pullRefreshView.resetState();
					}
					if (pullRefreshView.bottomState == TryRefreshableView.RELEASE_TO_REFRESH) {
						if ((sessionTimer != null) && (!sessionIdle)) {
							sessionTimer.reset();
						}
						ListState.pageIndex++;
						new LoadStocksTask().execute(new View[0]);

						updateRecordCountText();

						pullRefreshView.resetState();
					}
				}
			});

			// app gives access to the shared exchange, refresher, quote stream and pending
			// external URI.
			app = (StockApplication)getApplication();

			titleView.setText(AppConfig.settings.getAppTitle());
			iconView.setImageResource(AppConfig.settings.getIconResource());

			qNameLabel = (TextView) findViewById(R.id.qNameLabel);
			moverLabel = (TextView) findViewById(R.id.moverLabel);
			gainerLabel = (TextView) findViewById(R.id.gainerLabel);
			loserLabel = (TextView) findViewById(R.id.loserLabel);
			gainerPercentLabel = (TextView) findViewById(R.id.gainerPercentLabel);
			loserPercentLabel = (TextView) findViewById(R.id.loserPercentLabel);
			tValueLabel = (TextView) findViewById(R.id.TValueLabel);
			changeTitleLabel = (TextView) findViewById(R.id.tv_quote_title_chg);
			nameLayout = (LinearLayout) findViewById(R.id.nameLayout);
			imgNameSeparator = findViewById(R.id.imgNameSeparator);

			// Highlights the label for the starting mode: mode 0 selects the movers label, mode 6
			// the name label.
			if(ListState.mode == 0){
				setSelectedMarketLabel(moverLabel);
			}else if(ListState.mode == 6){
				setSelectedMarketLabel(qNameLabel);
			}

			// Mode 6 is reachable only where nameLayout is visible, which onResume allows only for
			// exchanges in userSessionCodes.
			nameLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if ((sessionTimer != null) && (!sessionIdle)) {
						sessionTimer.reset();
					}

					// loadStockList receives the mode as an argument. selectedMode is set
					// afterwards, but still before the task's onPostExecute runs later on this
					// thread, so the local sort sees the new mode.
					setSelectedMarketLabel(qNameLabel);
					loadStockList(6);
					selectedMode = 6;
					ListState.mode = selectedMode;
					// Buttons are switched to absolute change now, ahead of the new list, so the
					// format already matches the mode.
					showPercent = false;
					updateChangeButtonPrices();
				}
			});

			LinearLayout moverLayout = (LinearLayout) findViewById(R.id.moverLayout);
			moverLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if ((sessionTimer != null) && (!sessionIdle)) { 
						sessionTimer.reset();
					}
					setSelectedMarketLabel(moverLabel);
					loadStockList(0);
					selectedMode = 0;
					ListState.mode = selectedMode;

					showPercent = false;
					updateChangeButtonPrices();
				}
			});
			LinearLayout gainerLayout = (LinearLayout) findViewById(R.id.gainerLayout);
			gainerLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if ((sessionTimer != null) && (!sessionIdle)) {
						sessionTimer.reset();
					}

					setSelectedMarketLabel(gainerLabel);
					loadStockList(1);
					selectedMode = 1;
					ListState.mode = selectedMode;

					showPercent = false;
					updateChangeButtonPrices();
				}
			});
			LinearLayout loserLayout = (LinearLayout) findViewById(R.id.loserLayout);
			loserLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if ((sessionTimer != null) && (!sessionIdle)) { 
						sessionTimer.reset();
					}

					setSelectedMarketLabel(loserLabel);
					loadStockList(2);
					selectedMode = 2;
					ListState.mode = selectedMode;

					showPercent = false;
					updateChangeButtonPrices();
				}
			});
			LinearLayout gainerPercentLayout = (LinearLayout) findViewById(R.id.gainerPercentLayout);
			gainerPercentLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if ((sessionTimer != null) && (!sessionIdle)) {
						sessionTimer.reset();
					}

					setSelectedMarketLabel(gainerPercentLabel);
					loadStockList(3);
					selectedMode = 3;
					ListState.mode = selectedMode;

					// The two percent modes switch buttons to percent change, because that is the
					// value they rank by.
					showPercent = true;
					updateChangeButtonPercents();
				}
			});
			LinearLayout loserPercentLayout = (LinearLayout) findViewById(R.id.loserPercentLayout);
			loserPercentLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if ((sessionTimer != null) && (!sessionIdle)) {
						sessionTimer.reset();
					}

					setSelectedMarketLabel(loserPercentLabel);
					loadStockList(4);
					selectedMode = 4;
					ListState.mode = selectedMode;

					showPercent = true;
					updateChangeButtonPercents();
				}
			});

			// The T-value and mover labels take their titles from settings rather than from the
			// layout.
			tValueLabel.setText(AppConfig.settings.getTValueTitle());
			moverLabel.setText(AppConfig.settings.getMoverTitle());
			LinearLayout TValueLayout = (LinearLayout) findViewById(R.id.TValueLayout);
			TValueLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if ((sessionTimer != null) && (!sessionIdle)) {
						sessionTimer.reset();
					}

					setSelectedMarketLabel(tValueLabel);
					loadStockList(5);
					selectedMode = 5;
					ListState.mode = selectedMode;

					showPercent = false;
					updateChangeButtonPrices();
				}
			});

			// This activity is the sector listener, so a choice in the popup arrives in
			// onSectorSelected.
			sectorPopup = new SectorMenu(this, this, getLayoutInflater());
			sectorPopup.setFocusable(true);

			sectorButton = (Button) findViewById(R.id.sectorButton);
			sectorButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ((sessionTimer != null) && (!sessionIdle)) {
						sessionTimer.reset();
					}

					// Choosing a sector always starts again from the first page.
					ListState.pageIndex = 0;

					toggleSectorPopup();
				}
			});

			marketButton = (Button) findViewById(R.id.marketButton);

			// Lists are created here so that buildStockRows and bindExpandRow can append to them
			// even before any load has run.
			changeButtons = new ArrayList<Button>();
			nameLabels = new ArrayList<TextView>();
			priceLabels = new ArrayList<TextView>();
			volumeLabels = new ArrayList<TextView>();
			valueLabels = new ArrayList<TextView>();
			highLabels = new ArrayList<TextView>();
			lowLabels = new ArrayList<TextView>();
			tradeLabels = new ArrayList<TextView>();
			openLabels = new ArrayList<TextView>();

			selectedMode = ListState.mode;

			// One progress dialog shared by most tasks below; LoadSortedStocksTask replaces it
			// with a dialog of its own each time it starts.
			loadingDialog = new ProgressDialog(this);
			// Tasks reuse this one dialog, setting its message and sometimes its positive button.
			// A button handler set by one task stays in place for later messages until another
			// task replaces it.
			messageDialog = (new AlertDialog.Builder(this))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok),
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();									
								}
							})							
					.create();

			exchange = app.getExchange();

			// The exchange code doubles as the format key that NumberFormatter uses for prices and
			// changes.
			priceFormat = exchange.getExchangeCode();

			menuButton2 = (ImageButton) findViewById(R.id.bottomMenuButton);
			menuButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Calls the base class's menu toggle directly.
					QuoteActivity.super.toggleMenu();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Takes the exchange's first market as the default and labels the button. Index exchanges hide
	 * the market filter; other exchanges get a fresh name-to-code map and popup.
	 */
	private void populateFilterMarketButton() {
		System.out.println("debug==populateFilterMarketButton()");

		// The exchange's first market, all markets, is the default filter.
		if (!exchange.getMarketItems().isEmpty()) {
			AppConfig.defaultMarketCode = exchange.getMarketItems().get(0).getCode();
			AppConfig.defaultMarketName = exchange.getMarketItems().get(0).getName();
		}
		// updateMarketButtonLabel only fills a missing name or code, so callers clear both first
		// when the default should apply.
		updateMarketButtonLabel();

		if (DeviceUtil.isIndexExchange(exchange.getExchangeCode())) {
			marketButton.setVisibility(View.GONE);
		}
		else {
			List<MarketItem> markets = exchange.getMarketItems();
			marketCodes  = new HashMap<String, String>();
			// The names list is a field reused across calls, so it is cleared before it is
			// refilled.
			marketNames.clear();

			for(int i = 0; i < markets.size(); i++) {
				MarketItem item = markets.get(i);
				marketNames.add(item.getName());
				marketCodes.put(item.getName(), item.getCode());
			}

			marketPopup = new MarketTypeFilterPopup(this,this,getLayoutInflater());
			try {
				marketPopup.setMarketTypes(marketNames);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			marketButton.setOnClickListener(marketButtonClick);
			marketButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sector loading, and the stock load it chains to, is skipped once the session timer has
	 * expired.
	 */
	private void loadSectors() {
		if (sessionTimer == null || !sessionTimer.isExpired()) {
			new LoadSectorsTask().execute(new Void[0]);
		}
	}

	/**
	 * Runs on the main thread via updateHandler. It pairs each refreshed quote with the shown
	 * quote at the same index, rewrites only the labels whose values changed, flashes the price
	 * cell, and copies the new values into the shown quote, so the next refresh compares against
	 * the latest data.
	 */
	private void refreshStockData(List<StockQuote2> refreshedStocks){

		System.out.println("debug==refreshStockData()");

		// An empty table that receives data gets its rows created here first, either built from
		// scratch or refreshed from stocks.
		if(symbolTable.getChildCount() == 0 && refreshedStocks != null) {
			if (!rowsCreated) {
				buildStockRows();
			}
			else {
				refreshTableView();
			}
		}

		try {
			// Updates only apply when both lists exist and have the same length, because the
			// pairing is by position. A list of another size, for example after a page change, is
			// skipped.
			if (stocks == null || refreshedStocks == null
					|| (stocks != null && refreshedStocks != null && stocks.size() != refreshedStocks.size())) {
				return;
			}

			int i = 0;
			for (StockQuote2 newStock : refreshedStocks) {

					final StockQuote2 oldStock = stocks.get(i);
					// Volume shown in the detail row is divided by lot size in lot-size mode, as
					// in bindExpandRow.
					int divisor = 1;
					switch (AppConfig.settings.getViewQuantityMeasurement()) {
						case 1: //Round to lot size
							divisor = newStock.getLotSize();
							break;

						default: //Display full volume
							divisor = 1;
							break;
					}

					// A pair is updated only when the symbol codes match and isSameAs agrees;
					// pairs that fail either check are skipped.
					if (newStock.getSymbolCode().equals(oldStock.getSymbolCode()) && newStock.isSameAs(oldStock)) {
						// The flash runs only when last price or trade count changed, and the
						// trade comparison uses the old count because it is copied over further
						// down.
						if (newStock.getLastPrice() != oldStock.getLastPrice() ||
								newStock.getTotalTrades() != oldStock.getTotalTrades()) {
							final TextView priceView = priceLabels.get(i);
							Button changeButton = changeButtons.get(i);
							priceView.setText(NumberFormatter.formatPrice(newStock.getLastPrice(), "-", priceFormat));
							if (showPercent) {
								changeButton.setText(NumberFormatter.formatChangePercent(newStock.getChangePercent()));
							} else {
								changeButton.setText(NumberFormatter.formatChange(newStock.getChange(), priceFormat));
							}

							// Example: last price 1.20 to 1.25 gives a difference of 0.05, so the
							// cell flashes in the up colours. An unchanged price with changed
							// volume flashes in the DiffTtl colours.
							float priceDiff = newStock.getLastPrice() - oldStock.getLastPrice();
							if (priceDiff > 0) {
								priceView.setBackgroundColor(getResources().getColor(R.color.UpStatus_BgColor));
								priceView.setTextColor(getResources().getColor(R.color.UpStatus_FgColor));
							} else if (priceDiff < 0) {
								priceView.setBackgroundColor(getResources().getColor(R.color.DownStatus_BgColor));
								priceView.setTextColor(getResources().getColor(R.color.DownStatus_FgColor));
							} else if (priceDiff == 0 && newStock.getVolume() != oldStock.getVolume()) {
								priceView.setBackgroundColor(getResources().getColor(R.color.DiffTtlStatus_BgColor));
								priceView.setTextColor(getResources().getColor(R.color.DiffTtlStatus_FgColor));
							}

							// Negative change selects the red button background; zero or positive
							// selects green.
							changeButton.setBackgroundResource(newStock.getChange() < 0 ? R.drawable.buttonchg_red70x28 : R.drawable.buttonchg_grn70x28);
							// Remove the flash highlight after a short delay
							priceView.postDelayed(new Runnable() {
								@Override
								public void run() {
									priceView.setBackgroundColor(Color.TRANSPARENT);
									if (newStock.getChange() > 0) {
										priceView.setTextColor(getResources().getColor(R.color.UpStatus_BgColor));
									} else if (newStock.getChange() < 0) {
										priceView.setTextColor(getResources().getColor(R.color.DownStatus_BgColor));
									} else {
										priceView.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
									}
								}
							}, 1500);
						}

						// Last price is always copied, while each other field below is copied and
						// redrawn only when it differs.
						oldStock.setLastPrice(newStock.getLastPrice());

						if (newStock.getVolume() != oldStock.getVolume()) {
							oldStock.setVolume(newStock.getVolume());
							volumeLabels.get(i).setText(NumberFormatter.formatVolume((divisor == 0 ? 0L : newStock.getVolume() / divisor), "-"));
						}

						if (newStock.getTurnover() != oldStock.getTurnover()) {
							oldStock.setTurnover(newStock.getTurnover());
							valueLabels.get(i).setText(NumberFormatter.formatValue(newStock.getTurnover(), "-"));
						}

						if (newStock.getHighPrice() != oldStock.getHighPrice()) {
							oldStock.setHighPrice(newStock.getHighPrice());
							highLabels.get(i).setText(NumberFormatter.formatPrice(newStock.getHighPrice(), "-", priceFormat));
						}

						if (newStock.getLowPrice() != oldStock.getLowPrice()) {
							oldStock.setLowPrice(newStock.getLowPrice());
							lowLabels.get(i).setText(NumberFormatter.formatPrice(newStock.getLowPrice(), "-", priceFormat));
						}

						if (newStock.getTotalTrades() != oldStock.getTotalTrades()) {
							oldStock.setTotalTrades(newStock.getTotalTrades());
							tradeLabels.get(i).setText(NumberFormatter.formatVolume(newStock.getTotalTrades(), "-"));
						}
					}

				i++;
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * With stocks null, nothing changes. A row count that differs from stocks triggers a full
	 * rebuild; otherwise every row is rewritten in place from stocks, and any open detail view is
	 * closed.
	 */
	private void refreshTableView() {
		if (stocks == null)
			return;

		if (symbolTable.getChildCount() != stocks.size()) {
			symbolTable.removeAllViews();
			buildStockRows();
		}
		else {
			int i = 0;
			for (StockQuote2 newStock : stocks) {
				int divisor;
				// Same lot-size rule as bindExpandRow; a lot size of 0 shows volume 0.
				if (AppConfig.settings.getViewQuantityMeasurement() == 1) {
					divisor = newStock.getLotSize();
				} else {
					divisor = 1;
				}

				// The row's first child is the inflated symbol_row view, which holds rowLayout.
				View targetView = ((TableRow) symbolTable.getChildAt(i)).getChildAt(0);
				TextView nameLabel = nameLabels.get(i);
				
				System.out.println("[QuoteActivity][refreshTableView] isSetDefaultStockCode : "+isDefaultStockCode);

				// Uses the header toggle rather than the setting, so a tap on the column header
				// decides code or name here.
				if(isDefaultStockCode){
					nameLabel.setText(newStock.getSymbolCode());
					tvNameLabel.setText(R.string.title_code);
				}else{

					nameLabel.setText(newStock.getDisplayName(false).trim());
					tvNameLabel.setText(R.string.title_name);
				}
				
				TextView priceLabel = priceLabels.get(i);
				priceLabel.setText(NumberFormatter.formatPrice(newStock.getLastPrice(), "-", priceFormat));

				if(newStock.getChange() > 0) {
					priceLabel.setTextColor(getResources().getColor(R.color.UpStatus_BgColor));
				}
				else if(newStock.getChange() < 0) {
					priceLabel.setTextColor(getResources().getColor(R.color.DownStatus_BgColor));
				}
				else {
					priceLabel.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
				}

				Button button = changeButtons.get(i);
				if (showPercent) {
					button.setText(NumberFormatter.formatChangePercent(newStock.getChangePercent()));
				}
				else {
					button.setText(NumberFormatter.formatChange(newStock.getChange(), priceFormat));
				}

				//button color
				button.setBackgroundResource(newStock.getChange() < 0 ? R.drawable.buttonchg_red70x28 : R.drawable.buttonchg_grn70x28);

				// Collapse an expanded detail row
				LinearLayout rowLayout = (LinearLayout) targetView.findViewById(R.id.rowLayout);
				// A second child in rowLayout is the attached detail view, and it is removed so
				// every row comes back collapsed.
				if(rowLayout.getChildCount() == 2)
					rowLayout.removeViewAt(1);

				// Detail labels are rewritten even when collapsed, so they are current when the
				// row is expanded again.
				volumeLabels.get(i).setText(NumberFormatter.formatVolume((divisor == 0 ? 0L : newStock.getVolume() / divisor), "-"));
				valueLabels.get(i).setText(NumberFormatter.formatValue(newStock.getTurnover(), "-"));
				openLabels.get(i).setText(NumberFormatter.formatPrice(newStock.getOpen(), "-", priceFormat));
				highLabels.get(i).setText(NumberFormatter.formatPrice(newStock.getHighPrice(), "-", priceFormat));
				lowLabels.get(i).setText(NumberFormatter.formatPrice(newStock.getLowPrice(), "-", priceFormat));
				tradeLabels.get(i).setText(NumberFormatter.formatVolume(newStock.getTotalTrades(), "-"));
				i++;
			}
		}
	}

	/**
	 * First-time registration, reached from checkPhonePermission or the permission result. Unlike
	 * registerGcmSilently, it does not compare ids: any id received is saved, marks push as
	 * registered, and starts PublicKeyTask.
	 */
	private void registerPushDevice() {
		if (checkPlayServices()) {
			try {
				JwtHelper.requestRegistrationId((regId, error) -> {
					if (error != null) {
						showErrorDialog(error.getMessage());
						return;
					}
					gcmRegId = regId;
					AppLogger.log("debugGCM==QuoteActivity: Device registered");
					AppConfig.pushRegistered = true;
					gcmUsername = prefs.getString("USER_NAME", null);
					JwtHelper.saveRegistration(QuoteActivity.this, gcmUsername, gcmRegId);
					new PublicKeyTask().execute(new Void[0]);
				});
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			AppLogger.log("No valid Google Play Services APK found.");
		}
	}

	/**
	 * Falls back to the defaults that populateFilterMarketButton set, and shows the market name on
	 * the button.
	 */
	private void updateMarketButtonLabel(){
		if(marketName == null)
			marketName = AppConfig.defaultMarketName;
		if(marketCode == null)
			marketCode = AppConfig.defaultMarketCode;

		marketButton.setText(marketName);
	}

	/**
	 * Points the app's refresher at the codes of the current stocks and at this listener, and
	 * resumes it if it is paused.
	 */
	private void startQuoteRefresher() {
		if (quoteRefresher == null) {
			quoteRefresher = ((StockApplication)getApplication()).getQuoteRefresher();
		}
		quoteRefresher.setStockCodes(DeviceUtil.getStockCodes(stocks));
		quoteRefresher.setListener(this);
		if (quoteRefresher.isPaused()) {
			quoteRefresher.resume();
		}
	}

	/**
	 * Same walk as updateChangeButtonPrices, but writes percent change; it returns at once when
	 * stocks is null.
	 */
	private void updateChangeButtonPercents() {
		if (stocks == null)
			return;

		int i = 0;
		for(Button button: changeButtons) {
			button.setText(NumberFormatter.formatChangePercent(stocks.get(i).getChangePercent()));
			i++;
		}
	}

	/**
	 * Shows msg with a single OK button; AlertDialog closes itself when a button is pressed, so
	 * the empty handler just closes it. Failures are printed, not thrown.
	 */
	public void showErrorDialog(String msg) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(msg)
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
								}
							});

			AlertDialog dialog = builder.create();

			if(!isFinishing())
				dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shown after a verify link. OK sends the verification result back through an app link; Cancel
	 * only closes loadingDialog.
	 */
	public void showVerifiedDialog(String msg) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(msg)
					.setTitle(getResources().getString(R.string.verified_title_ibillionaire))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									String appLinkFull = "";
									try {
										String userId = prefs.getString("SENDER_CODE", null);
										String appLink = AppConfig.appSchemes.get(getApplicationContext().getPackageName());
										// The payload has the form
										// verifysuccess/<verifyCode>/<SENDER_CODE>.
										String payload = "verifysuccess/" + verifyCode + "/" + userId;

										// The payload is AES-encrypted with AppConfig.aesKey,
										// Base64-encoded without line breaks, URL-encoded as
										// ISO-8859-1, and appended after "://" to the scheme
										// registered for this package.
										appLinkFull = appLink + "://" + URLEncoder.encode(
												Base64.encodeToString(TheScreenerActivity.encryptAes(AppConfig.aesKey, payload), Base64.NO_WRAP),
												"ISO-8859-1");
										System.out.println("appLinkFull: " + appLinkFull);
										startActivity(new Intent("android.intent.action.VIEW", Uri.parse(appLinkFull)));
									} catch (Exception e) {
										e.printStackTrace();
										// If the scheme is missing or encryption fails, a toast
										// shows the not-available text together with the link
										// built so far.
										Toast.makeText(QuoteActivity.this, getResources().getString(R.string.feature_not_available) + appLinkFull, Toast.LENGTH_LONG).show();
									}
								}
							})
					.setNegativeButton(getResources().getString(R.string.dialog_button_cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									loadingDialog.dismiss();
								}
							});
			AlertDialog dialog = builder.create();

			if(!isFinishing())
				dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Skipped once the session timer has expired. Otherwise the list goes back to page 0, the
	 * range text is redrawn, and LoadSortedStocksTask fetches with the given mode.
	 */
	public void loadStockList(int mode) {
		if ((sessionTimer == null) || (sessionTimer != null && !sessionTimer.isExpired())) {
			ListState.pageIndex = 0;
			updateRecordCountText();
			new LoadSortedStocksTask().execute(new Integer[]{Integer.valueOf(mode)});
		}
	}

	/**
	 * When the base menu opens, both popups on this screen are closed so the menu is not shown
	 * over them.
	 */
	@Override
	protected void onMenuReady() {
		if (sectorPopup.isShowing()) {
			sectorPopup.dismiss();
		}

		if ((marketPopup != null) && (marketPopup.isDisplayed())) {
			marketPopup.dismiss();
		}
	}

	/**
	 * Status lists are handed to errorHandler, so any UI work runs on the thread that created the
	 * handler.
	 */
	@Override
	public void onStatusReceived(List<String> errorData) {
		Message m = errorHandler.obtainMessage();
		m.obj = errorData;
		errorHandler.sendMessage(m);
	}

	/**
	 * Quote lists go through updateHandler to refreshStockData for the same reason.
	 */
	@Override
	public void onQuotesReceived(List<StockQuote2> receivedStocks) {
		Message m = updateHandler.obtainMessage();
		m.obj = receivedStocks;
		updateHandler.sendMessage(m);
	}

	/**
	 * Stores the chosen market and its code as the global filter, resets the sector to the first
	 * entry, reloads in the current mode, and refreshes the record count.
	 */
	@Override
	public void onMarketTypeSelected(String type) {
		marketName = type;
		// The code is looked up by the displayed name; a name missing from marketCodes gives a
		// null code.
		marketCode = marketCodes.get(type);
		AppConfig.marketCodeFilter = marketCode;

		if (type != null) {
			marketButton.setText(type);
		}

		// Choosing a market resets the sector to the first entry, the all-stocks sector for lists
		// built by LoadSectorsTask, before the list loads with it.
		selectedSector = sectors.get(0);
		loadStockList(ListState.mode);

		sectorButton.setText(selectedSector.getName());

		loadRecordCount();
	}

	/**
	 * Does not call super, so it never closes the activity itself; it only resets the session
	 * timer and closes the menu.
	 */
	@Override
	public void onBackPressed() {
		if ((sessionTimer != null) && (!sessionIdle)) {
			sessionTimer.reset();
		}

		if (menuController.isShowing()) {
			menuController.dismiss();
		}
	}

	/**
	 * The back key closes the menu first, then the sector popup. With no market popup open, it
	 * asks whether to log out; with the market popup open, it closes that popup and falls through
	 * to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				if ((sessionTimer != null) && (!sessionIdle)) {
					sessionTimer.reset();
				}

				if (menuController.isShowing()) {
					menuController.dismiss();
					return true;
				}

				if (sectorPopup.isShowing()) {
					sectorPopup.dismiss();
					return true;
				}

				// Returning true consumes the key, so the logout question replaces the default
				// back behaviour.
				if ((marketPopup == null) || (!marketPopup.isDisplayed())) {
					AlertDialog.Builder builder =
							new AlertDialog.Builder(this);
					builder.setMessage(getResources().getString(R.string.quote_logout_question))
							.setPositiveButton(getResources().getString(R.string.dialog_button_yes),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											try {
												dialog.dismiss();
											} catch (Exception e) {
												e.printStackTrace();
											}

											new LogoutTask().execute(new Void[0]);
										}
									})
							.setNegativeButton(getResources().getString(R.string.dialog_button_no),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											if (!isFinishing() && dialog != null) {
												dialog.dismiss();
											}
										}
									});

					AlertDialog dialog = builder.create();

					if (!isFinishing())
						dialog.show();

					return true;
				}

				marketPopup.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached for other keys, and after the market popup is dismissed.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * FROM_EXCHANGE marks a return from switching exchanges. The exchange and price format are
	 * reloaded here, and onResume then takes the first-load path and clears the flag.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		System.out.println("debug==onNewIntent()");

		if(intent != null) {
			Bundle bundle = intent.getExtras();
			System.out.println("debug==getting bundle extras");
			if(bundle != null) {
				fromExchange = bundle.getBoolean("FROM_EXCHANGE", false);
			}
		}

		if(fromExchange){
			exchange = app.getExchange();
			priceFormat = exchange.getExchangeCode();
		}
	}

	/**
	 * Pauses both feeds while the screen is hidden; onResume resumes them and sets this activity
	 * as listener again.
	 */
	@Override
	protected void onPause() {
		try {
			super.onPause();
			if (menuController.isShowing()) {
				menuController.dismiss();
			}

			if (quoteRefresher != null) {
				quoteRefresher.pause();
			}

			if (quoteStreamer != null) {
				quoteStreamer.pause();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request code 1 is the only code this screen uses. grantResults[0] is READ_PHONE_STATE,
	 * because it is first in every request array, so notification permission does not affect the
	 * outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1) {

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				registerPushDevice();
			} else {
				showErrorDialog("Unable to register push notification without granting permission");
			}
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Parses any pending deep link and attaches the quote stream. It then either reattaches the
	 * refresher or loads sectors and stocks for a new login or exchange, restarts the session
	 * timer, and finally shows daily ideas or the push setup prompt.
	 */
	@Override
	public void onResume() {

		try {
			String emptyName = "";
			super.onResume();
			System.out.println("debug==QuoteActivity onResume()");

			// Pending link state from a previous visit is cleared first, so only a link present
			// now can lead to a trade screen.
			ibOrderPending = false;
			sgxOrderPending = false;
			ibStockCode = "";
			ibExchange = "";
			sgxAction = null;
			sgxPrice = null;
			sgxQuantity = null;
			sgxStockCode = null;

			// The URI comes from StockApplication; handleExternalLinks clears it after acting on
			// it.
			String uri = app.getExternalIntentUri();
			System.out.println("debug==onResume() externalIntentUri:"+uri);
			if(uri != null && uri.length() > 0) {
				// Links are recognised case-insensitively by substring. The first branch expects
				// segments split on "/", where segment 0 must equal the checked token and segment
				// 1 is either "verify" or order data.
				if(uri.toLowerCase().contains("iBillionaire".toLowerCase())){
					if(AppConfig.settings.isIBillionaireEnabled() && uri.length() > 0) {
						String params[] = uri.split("/");
						if (params.length < 2) {
							showErrorDialog(getResources().getString(R.string.invalid_data_format_ibillionaire));
						} else {
							String type = params[0];
							String data = params[1];

							if (!type.equalsIgnoreCase("iBillionaire")) {
								showErrorDialog(getResources().getString(R.string.unrecognized_token_ibillionaire));
							} else if (data.equalsIgnoreCase("verify")) {
								if (params.length < 3) {
									showErrorDialog(getResources().getString(R.string.invalid_verification_code_ibillionaire));
								} else {
									verifyCode = params[2].trim();
									if (verifyCode.length() > 0) {
										verifyPending = true;
									} else {
										showErrorDialog(getResources().getString(R.string.invalid_verification_code_ibillionaire));
									}
								}
							} else {
								// Order data is split on ":", field 0 is ignored. Example:
								// "a:XYZ:EX" sets ibStockCode "XYZ" and ibExchange "EX"; fewer
								// than three fields shows a format error.
								String[] dataStr = data.split(":");
								if (dataStr.length < 3) {
									showErrorDialog(getResources().getString(R.string.invalid_data_format_ibillionaire));
								} else {
									ibStockCode = dataStr[1];
									ibExchange = dataStr[2];
									ibOrderPending = true;
								}
							}
						}
					}
				}else if(uri.toLowerCase().contains("sgxtrademobile/buysell".toLowerCase())) {
					// Parameters follow the path as key=value pairs separated by '&'
					String sgxParams = uri.substring(uri.indexOf("sgxtrademobile/buysell") + "sgxtrademobile/buysell".length() + 1, uri.length());
					// The substring skips the path and the one separator after it, and pairs are
					// then split on "&" and "=".
					AppLogger.log("sgxParams: "+sgxParams);
					String sgxParamsArray[] = sgxParams.split("\\&");

					for (int i = 0; i < sgxParamsArray.length; i++) {
						String paramPair[] = sgxParamsArray[i].split("\\=");
						// Pairs without a value are skipped, unknown keys are ignored, and a
						// repeated key keeps its last value. Example:
						// "action=B&quantity=100&stockcode=ABC" sets action, quantity and
						// stockcode, and leaves price null.
						if(paramPair.length > 1) {
							String key = paramPair[0];
							String value = paramPair[1];

							if (key.equalsIgnoreCase("action"))
								sgxAction = value;
							else if (key.equalsIgnoreCase("price"))
								sgxPrice = value;
							else if (key.equalsIgnoreCase("quantity"))
								sgxQuantity = value;
							else if (key.equalsIgnoreCase("stockcode"))
								sgxStockCode = value;
						}
					}

					System.out.println("debugSgx==action:"+sgxAction+", price:"+sgxPrice+", quantity: "+sgxQuantity+", stockCode:"+sgxStockCode);

					// A buysell link without a stock code only shows an error; with one, it sets
					// sgxOrderPending for handleExternalLinks.
					if (sgxStockCode == null || sgxStockCode.length() == 0) {
						showErrorDialog(getResources().getString(R.string.sgx_stock_code_empty));	
					}else {
						if (uri.toLowerCase().contains("itradeappmy")) {
							useMyStockMapping = true;
						}

						sgxOrderPending = true;
					}
				}
			}

			// Configuration is reloaded from prefs on every resume, before the feeds are attached.
			AppConfig.setupConfig(this, prefs, null);
			selectedMode = ListState.mode;
			AppConfig.quoteScreenLoaded = true;

			// The stream belongs to StockApplication. An existing one is reused, or resumed if
			// paused. A missing one is created, started and stored, unless the app is exiting, in
			// which case this screen finishes and returns.
			QuoteStream existingStreamer = ((StockApplication)getApplication()).getQuoteStream();
			quoteStreamer = existingStreamer;

			if (existingStreamer == null) {	
				
				if (AppConfig.appExiting) {
					finish();
					return;
				}
				else {
					quoteStreamer = new QuoteStream(prefs.getString("USER_NAME", ""),
							prefs.getString("ATP_USER_PARAM", ""));

					if(AppConfig.settings.isUserParamInBytes()){
						quoteStreamer.setUserParamBytes(AppConfig.userParamBytes);
					}

					quoteStreamer.start();

					((StockApplication)getApplication()).setQuoteStream(quoteStreamer);
				}
			}
			else if (existingStreamer.isPaused()) {
				quoteStreamer.setListener(this);		
				quoteStreamer.resume();
			}

			// The listener is set on every resume, so callbacks always reach the visible instance.
			quoteStreamer.setListener(this);

			// Closes the row that was expanded before the stock screen opened. This relies on
			// stocks still holding an entry at selectedRowIndex.
			if(expandedRow != null){
				// Collapse the row that was expanded before leaving the screen
				StockQuote2 clickedStock = stocks.get(selectedRowIndex);
				if(clickedStock.isExpanded()){
					if(expandedRow.getChildCount() != 1)
						expandedRow.removeViewAt(1);
					clickedStock.setExpanded(false);
				}
			}

			// No cached sectors means the exchange could not be loaded. OK opens ExchangeActivity
			// when there are several exchanges, and otherwise logs out. The early return skips the
			// refresher, the session timer and the push steps.
			List<Sector> savedSectors = exchange.getSectors();
			if (savedSectors == null || (savedSectors != null && savedSectors.size() == 0)) {

				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

				messageDialog.setTitle(getResources().getString(R.string.quote_imcomplete_exchange));

				messageDialog.setMessage(getResources().getString(R.string.quote_fail_to_get1) + " " +
						(exchange.getName() != null ? exchange.getName().toUpperCase() : emptyName) + " " + getResources().getString(R.string.quote_fail_to_get2));

				messageDialog.setButton(getResources().getString(R.string.dialog_button_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								if (app.getExchanges().size() > 1) {
									Intent intent = new Intent();
									intent.setClass(QuoteActivity.this, ExchangeActivity.class);
									startActivity(intent);
								}
								else {
									new LogoutTask().execute(new Void[0]);
								}
							}
						});

				if (!isFinishing())
					messageDialog.show();

				return;
			}

			// The ordinary return only reattaches the refresher and handles links. The first
			// arrival after login or an exchange switch clears both flags and loads data, so later
			// resumes take the ordinary path.
			if (!fromLogin && !fromExchange) {
				startQuoteRefresher();
				handleExternalLinks();
			} else {
				fromLogin = false;
				fromExchange = false;
				ListState.pageIndex = 0;
				
				// Exchanges in userSessionCodes use the cached sectors, load stocks directly and
				// show the name mode. The others fetch sectors first, whose task then loads
				// stocks, and hide the name mode.
				if(AppConfig.userSessionCodes().contains(AppConfig.currentExchange)) {
					selectedSector = exchange.getSectors().get(0);
					sectors = exchange.getSectors();
					try {
						sectorPopup.setSectors(sectors);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					
					nameLayout.setVisibility(View.VISIBLE);
					imgNameSeparator.setVisibility(View.VISIBLE);
					
					if ((sessionTimer == null) || (sessionTimer != null && !sessionTimer.isExpired())) {
						new LoadStocksTask().execute(new View[0]);
					}
				}
				else {
					loadSectors();
				
					nameLayout.setVisibility(View.GONE);
					imgNameSeparator.setVisibility(View.GONE);			
				}

				// The filter is set to the default only after populateFilterMarketButton has
				// computed that default from the exchange's first market.
				populateFilterMarketButton();

				appContext = this;
				AppConfig.marketCodeFilter = AppConfig.defaultMarketCode;
			}

			// The session timer is created on first resume and resumed after a pause.
			if (sessionTimer == null) {
				startSessionTimer();
			}
			else if (sessionTimer.isPaused()) {
				sessionTimer.resume();
			}

			// On the first-load path the refresher may still be null here, until LoadStocksTask
			// creates or fetches it.
			if (quoteRefresher != null) {
				quoteRefresher.setStockCodes(DeviceUtil.getStockCodes(stocks));
				quoteRefresher.setListener(this);

				if (quoteRefresher.isPaused()) {
					quoteRefresher.resume();
				}
			}

			// Daily ideas are fetched at most once per process, because of AppConfig.dtiShown.
			// When they are fetched, the push prompt waits for the ideas dialog's close button
			// instead of running here.
			if(AppConfig.settings.isDtiEnabled() && AppConfig.settings.isDtiSupported() && !AppConfig.dtiShown){
				// Show DTI unless "do not show" was checked today
				String dtiDoNoShowDate = prefs.getString("DTI_DO_NOT_SHOW_DATE", "");
				// The stored do-not-show date is compared as a "yyyy-MM-dd" string, so the opt-out
				// lasts only for the day it was set.
				if(!dtiDoNoShowDate.equals(DeviceUtil.getCurrentDate("yyyy-MM-dd"))){
					String apiEndPoint = AppConfig.settings.getDtiUrl();
					AppLogger.log("[DTI] API:"+apiEndPoint);
					new DtiFetchTask().execute(new String[]{apiEndPoint});
				}else{
					setupPushNotification();
				}
			}
			else{
				setupPushNotification();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the session's user parameter in the saved state when a session exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (AppConfig.qcSession != null) {
			savedInstanceState.putString("userParam", AppConfig.qcSession.getUserParams());
		}

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Both shared dialogs are cancelled when the screen stops, so neither is still showing when
	 * the user comes back.
	 */
	@Override
	protected void onStop() {
		try {
			super.onStop();

			if (messageDialog != null) {
				messageDialog.cancel();
			}

			if (loadingDialog != null) {
				loadingDialog.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the sector, labels the button "Parent-Child" when the sector has a parent (for
	 * example "A-B"), resets the market filter to the default, then reloads in the current mode
	 * and refreshes the count.
	 */
	@Override
	public void onSectorSelected(Sector sector) {
		selectedSector = sector;

		sectorButton.setText(sector.getParent() == null ? selectedSector.getName() : selectedSector.getParent().getName() + "-" + selectedSector.getName());

		// Both market fields are cleared so that updateMarketButtonLabel falls back to the default
		// market.
		marketCode = null;
		marketName = null;
		updateMarketButtonLabel();
		loadStockList(ListState.mode);
		loadRecordCount();
	}

	@Override
	public void onConnectionStatusChanged(boolean enabled) {
	}

	/**
	 * Last step of the push chain: sends the token that PublicKeyTask built, together with the
	 * broker code. Only a response code of "200" counts as success.
	 */
	private class RegisterDeviceTask extends AsyncTask<Void, Void, Exception> {
		private String brokerCode;
		private String responseCode;
		private Exception error = null;

		@Override
		protected Exception doInBackground(Void... params) {
			try {
				responseCode = JwtHelper.sendRequest(jwtToken, brokerCode);
				if (responseCode == null || !responseCode.equals("200")) {
					throw new Exception("Failed register device");
				}
			} catch (Exception e) {
				error = e;
			}
			return error;
		}

		@Override
		protected void onPostExecute(Exception result) {
			super.onPostExecute(result);
			// The result, including markDeviceRegistered, is acted on only while progressDialog
			// is still showing.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				if (result != null) {
					showErrorDialog(result.getMessage());
				} else {
					JwtHelper.saveDeviceRegistered(QuoteActivity.this);
					showErrorDialog(getResources().getString(R.string.stock_alert_enabled_msg));
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Preferences are read on the main thread before the background step starts.
			brokerCode = prefs.getString("BROKER_CODE", "");
			// progressDialog must already exist; checkPhonePermission or setupPushNotification
			// creates it before this chain starts.
			if (progressDialog != null) {
				progressDialog.setMessage(getResources().getString(R.string.stock_alert_progress_register));
			}
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}
	}

	/**
	 * Fetches the broker's public key, builds the registration claims for this user and device,
	 * and signs them into jwtToken. On success it starts RegisterDeviceTask; on failure it shows a
	 * registration-failed message.
	 */
	private class PublicKeyTask extends AsyncTask<Void, Void, Exception> {
		AlertPublicKey publicKey;
		String senderCode;
		String brokerCode;
		String deviceId;

		@Override
		protected Exception doInBackground(Void... params) {
			try {
				publicKey = JwtHelper.fetchPublicKey(brokerCode);
				if (publicKey == null) {
					throw new Exception("Error getting public key for stock alert.");
				}
				// Sender code, broker code and device id are captured in onPreExecute, so the
				// background step does not read preferences or device state.
				JSONObject claims = JwtHelper.buildRegisterJson(QuoteActivity.this, senderCode, brokerCode, deviceId);
				jwtToken = JwtHelper.generateJwtToken(publicKey, QuoteActivity.this, brokerCode, claims);
				if (jwtToken == null) {
					throw new Exception("Failed to generate JWT Token");
				}
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return e;
			}
		}

		@Override
		protected void onPostExecute(Exception result) {
			super.onPostExecute(result);
			// The dialog is closed here and shown again by RegisterDeviceTask with its own
			// message.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (result != null) {
				AppLogger.log("GetPublicKeyTask, Exception:" + result.getMessage());
				showErrorDialog(getResources().getString(R.string.quote_stock_alert_register_failed));
			} else {
				new RegisterDeviceTask().execute(new Void[0]);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			senderCode = prefs.getString("SENDER_CODE", null);
			brokerCode = prefs.getString("BROKER_CODE", "");
			deviceId = DeviceUtil.getDeviceId(QuoteActivity.this);
			if (progressDialog != null) {
				progressDialog.setMessage(getResources().getString(R.string.stock_alert_progress_get_public_key));
			}
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}
	}

	/**
	 * Downloads the daily ideas from the given URL. If any arrive, it shows a dialog with the
	 * total, a greeting and up to two entries for the "MYX" exchange symbol.
	 */
	private class DtiFetchTask extends AsyncTask<String, Void, Exception> {
		private ArrayList<DtiResult> dtiResults;
		private Exception error = null;
		private String apiResponse = null;

		@Override
		protected Exception doInBackground(String... params) {
			String urlApi = params[0];
			try {
				HttpHelper httpHelper = new HttpHelper();
				// The list is set to an empty one before the request, so a failed download or
				// parse leaves it empty rather than null, and no dialog appears.
				dtiResults = new ArrayList<DtiResult>();
				apiResponse = httpHelper.get(urlApi);
				dtiResults = DeviceUtil.parseDtiResults(apiResponse);
			} catch(IOException ioe){
				error = ioe;
				ioe.printStackTrace();
			} catch (Exception e){
				error = e;
				e.printStackTrace();
			}
			return error;
		}

		@Override
		protected void onPostExecute(Exception aException){
			super.onPostExecute(aException);
			// Marked as shown even when the fetch failed, so it is not retried during this
			// process.
			AppConfig.dtiShown = true;
			if(dtiResults.size() > 0){
				dtiDialog = new Dialog(QuoteActivity.this);
				dtiDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dtiDialog.setContentView(R.layout.dti_alert_layout);
				Button tvTotalDti = (Button) dtiDialog.findViewById(R.id.btn_total_dti);
				tvTotalDti.setText(dtiResults.size()+" Daily Trading Ideas");
				tvTotalDti.setPaintFlags(tvTotalDti.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				tvTotalDti.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openDtiList(dtiResults);
						dtiDialog.dismiss();
					}
				});
				TextView tvGood = (TextView) dtiDialog.findViewById(R.id.tv_greeting);
				tvGood.setText("Good day "+AppConfig.displayName);
				Button btnClose = (Button) dtiDialog.findViewById(R.id.btn_close_dti);
				btnClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dtiDialog.dismiss();
						setupPushNotification();
					}
				});
				// The date is captured when the dialog is built. Ticking the box stores it, and
				// unticking removes it, so onResume skips the fetch for the rest of that day.
				final String date = DeviceUtil.getCurrentDate("yyyy-MM-dd");
				CheckBox chkDoNotShowDti = (CheckBox) dtiDialog.findViewById(R.id.chk_not_show_dti);
				chkDoNotShowDti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						SharedPreferences.Editor ed = prefs.edit();
						if(isChecked){
							ed.putString("DTI_DO_NOT_SHOW_DATE", date);
							ed.commit();
						}else{
							ed.remove("DTI_DO_NOT_SHOW_DATE");
							ed.commit();
						}
					}
				});
				Button btnStock1 = (Button) dtiDialog.findViewById(R.id.btn_my_stock1);
				Button btnStock2 = (Button) dtiDialog.findViewById(R.id.btn_my_stock2);
				TextView tvVolume1 = (TextView) dtiDialog.findViewById(R.id.tv_my_volume1);
				TextView tvVolume2 = (TextView) dtiDialog.findViewById(R.id.tv_my_volume2);
				TextView tvTitleVolume = (TextView) dtiDialog.findViewById(R.id.tv_title_total_volume_my);
				LinearLayout linearStock1 = (LinearLayout) dtiDialog.findViewById(R.id.layout_market_volume1);
				LinearLayout linearStock2 = (LinearLayout) dtiDialog.findViewById(R.id.layout_market_volume2);
				btnStock1.setPaintFlags(tvTotalDti.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				btnStock2.setPaintFlags(tvTotalDti.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

				// Only entries with exchange symbol "MYX" are counted. The first fills slot one,
				// the second fills slot two, and later ones are ignored.
				int count = 0;
				for(int i = 0; i < dtiResults.size(); i++) {
					final DtiResult dti = dtiResults.get(i);
					if(dti.getExchangeSymbol().equalsIgnoreCase("MYX")){
						count++;
						// The label is the title's first word plus the common symbol in brackets:
						// title "Alpha Beta" with symbol "AB" gives "Alpha (AB)".
						String stockName = dti.getTitle().split(" ")[0] + " (" + dti.getSymbolCommon() + ")";
						String volume = NumberFormatter.formatCount(Integer.parseInt(dti.getVolume()));
						if(count == 1){
							btnStock1.setText(stockName);
							tvVolume1.setText(" "+volume);
							btnStock1.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									openDtiDetails(dti);
									dtiDialog.dismiss();
								}
							});
						}
						else if(count == 2){
							btnStock2.setText(stockName);
							tvVolume2.setText(" "+volume);
							btnStock2.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									openDtiDetails(dti);
									dtiDialog.dismiss();
								}
							});
						}
					}
				}
				// Without any such entry, the volume title and both slots are hidden.
				if(count == 0){
					tvTitleVolume.setVisibility(View.GONE);
					linearStock1.setVisibility(View.GONE);
					linearStock2.setVisibility(View.GONE);
				}
				dtiDialog.show();
			}
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
	}

	/**
	 * Params are watchlist id, watchlist name and symbol. The name is returned in every case so
	 * onPostExecute can use it in the success toast, while error and authFailed decide what is
	 * shown.
	 */
	private class AddWatchlistItemTask extends AsyncTask<String, Void, String> {
		String favoriteId;
		String symbolCode;
		private Exception error = null;

		@Override
		protected String doInBackground(String... params) {
			favoriteId = params[0];
			symbolCode = params[2];
			String userParam = prefs.getString("ATP_USER_PARAM", null);
			String senderCode = prefs.getString("SENDER_CODE", null);
			// Validation uses the current exchange mapped to the quote server's code, and the
			// symbol with its last ".suffix" removed: "ABC.XY" is checked as "ABC".
			String exchangeCode = app.getExchange().getExchangeCode();
			try {
				try {
					// Validation runs against the current exchange's quote server code. A full list or an existing
					// entry aborts before the add request.
					validateWatchlistAddition(DeviceUtil.mapExchangeCode(exchangeCode), symbolCode.substring(0, symbolCode.lastIndexOf(".")), favoriteId,
							userParam, senderCode, QuoteActivity.this);
				} catch (Exception e) {
					System.out.println("caught exception from checkWatchlistSymbols");
					throw e;
				}

				Map<String, Object> args = new HashMap<String, Object>();
				if (AppConfig.settings.isUserParamInBytes()) {
					args.put("USERPARAMINBYTE", AppConfig.userParamBytes);
				} else {
					args.put("USERPARAM", userParam);
				}
				args.put("SENDER_CODE", senderCode);
				args.put("FAVORATE_ID", favoriteId);
				// The add request splits the symbol at its last dot. Example: "ABC.XYD" sends
				// SYMBOL_CODE "ABC" and EXCHANGE_CODE "XY". Without a dot, the whole symbol and
				// the current exchange code are sent.
				int lastIndexOf = symbolCode.lastIndexOf(".");
				if (lastIndexOf != -1) {
					args.put("SYMBOL_CODE", symbolCode.substring(0, lastIndexOf));
					exchangeCode = symbolCode.substring(lastIndexOf + 1, symbolCode.length());
				} else {
					args.put("SYMBOL_CODE", symbolCode);
				}
				// Delayed-feed exchange codes end with "D"
				args.put("EXCHANGE_CODE",
						exchangeCode.length() > 1 && exchangeCode.toUpperCase().endsWith("D")
								? exchangeCode.substring(0, exchangeCode.length() - 1) : exchangeCode);
				try {
					boolean added;
					// One call, then retries through the shared retryCount while the add reports
					// false.
					for (added = ApiClient.addStockToWatchlist(args); retryCount < AppConfig.maxRetries && !added;
							added = ApiClient.addStockToWatchlist(args)) {
						retryCount++;
					}
					retryCount = 0;
					if (!added) {
						throw new Exception("ERROR_1020-Fail To Add Selected Stock Into Watchlist.\nPlease try again later.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
					}
				} catch (FailedAuthenicationException e) {
					// An authentication failure stops live data here and defers
					// showEncryptionKeyExpired to onPostExecute on the main thread.
					authFailed = true;
					if (quoteRefresher != null) {
						quoteRefresher.stop();
					}
					if (quoteStreamer != null) {
						quoteStreamer.stop();
					}
					if (LoginActivity.pollingThread != null) {
						LoginActivity.pollingThread.stop();
					}
					throw e;
				} catch (Exception e) {
					throw e;
				}
			} catch (Exception e) {
				error = e;
			}
			// Returned even on failure; onPostExecute checks authFailed and error before it uses
			// the name.
			return params[1];
		}

		@Override
		protected void onPostExecute(String watchlistName) {
			super.onPostExecute(watchlistName);
			try {
				// An authentication failure wins over any other error, because the feeds were
				// already stopped in the background.
				if (authFailed) {
					showEncryptionKeyExpired();
					return;
				}
				if (error != null) {
					messageDialog.setMessage(error.getMessage());
					if (!isFinishing()) {
						messageDialog.show();
					}
					return;
				}
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.added_to_watchlist) + " " + watchlistName, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads the user's watchlists and offers them in a chooser. Picking one starts
	 * AddWatchlistItemTask for the symbol this task was given.
	 */
	private class LoadWatchlistTask extends AsyncTask<String, Void, Exception> {
		String userParam = null;
		String senderCode = null;
		/**
		 * Tracks whether this task showed loadingDialog, so it closes the dialog only when it
		 * opened it itself.
		 */
		private boolean dialogShown = false;
		private String symbolCode = null;

		@Override
		protected Exception doInBackground(String... params) {
			symbolCode = params[0];
			Map<String, Object> args = new HashMap<String, Object>();
			if (AppConfig.settings.isUserParamInBytes()) {
				args.put("USERPARAMINBYTE", AppConfig.userParamBytes);
			} else {
				args.put("USERPARAM", userParam);
			}
			args.put("SENDER_CODE", senderCode);
			try {
				String data;
				// One call, then retries through the shared retryCount while no data arrives.
				for (data = ApiClient.getWatchlists(args); retryCount < AppConfig.maxRetries && data == null;
						data = ApiClient.getWatchlists(args)) {
					retryCount++;
				}
				retryCount = 0;
				if (data == null) {
					throw new Exception("ERROR_1022-Fail To Retrieve Watchlist.\nPlease try again later.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
				}
				// Replaces the list that onPreExecute set to empty, and the chooser below indexes
				// this list by position.
				watchlists = ResponseParser.parseWatchlists(data);
				return null;
			} catch (FailedAuthenicationException e) {
				e.printStackTrace();
				return e;
			} catch (Exception e) {
				e.printStackTrace();
				return e;
			}
		}

		@Override
		protected void onPostExecute(Exception result) {
			super.onPostExecute(result);
			int i = 0;
			try {
				if (result != null) {
					// On any error, the loading dialog is closed first.
					if (loadingDialog != null && loadingDialog.isShowing() && dialogShown) {
						loadingDialog.dismiss();
						dialogShown = false;
					}
					if (result instanceof FailedAuthenicationException) {
						if (quoteRefresher != null) {
							quoteRefresher.stop();
						}
						if (quoteStreamer != null) {
							quoteStreamer.stop();
						}
						if (LoginActivity.pollingThread != null) {
							LoginActivity.pollingThread.stop();
						}
						showEncryptionKeyExpired();
					} else {
						messageDialog.setMessage(result.getMessage());
						// For non-authentication errors, OK is replaced with a handler that also
						// finishes this activity; that handler stays on the shared dialog
						// afterwards.
						messageDialog.setButton(getResources().getString(R.string.dialog_button_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										finish();
									}
								});
						if (!isFinishing()) {
							messageDialog.show();
						}
					}
					return;
				}
				if (loadingDialog != null && loadingDialog.isShowing() && dialogShown) {
					loadingDialog.dismiss();
					dialogShown = false;
				}
				if (watchlists.size() == 0) {
					messageDialog.setMessage(getResources().getString(R.string.no_watchlist_found));
					if (!isFinishing()) {
						messageDialog.show();
					}
					return;
				}
				String[] names = new String[watchlists.size()];
				for (Watchlist watchlist : watchlists) {
					names[i] = watchlist.getName();
					i++;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(QuoteActivity.this);
				builder.setTitle(getResources().getString(R.string.longclick_add_watchlist));
				// The chooser position indexes watchlists, and the chosen id and name go to
				// AddWatchlistItemTask with the symbol.
				builder.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Watchlist watchlist = watchlists.get(which);
						new AddWatchlistItemTask().execute(new String[]{watchlist.getId(), watchlist.getName(), symbolCode});
					}
				});
				builder.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			try {
				if (!loadingDialog.isShowing()) {
					loadingDialog.setMessage(getResources().getString(R.string.retrieving_watchlist_msg));
					if (!isFinishing()) {
						loadingDialog.show();
						dialogShown = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				userParam = prefs.getString("ATP_USER_PARAM", null);
				senderCode = prefs.getString("SENDER_CODE", null);
				// Credentials are read and the list is reset on the main thread before the
				// background fetch.
				watchlists = new ArrayList<Watchlist>();
				if (!loadingDialog.isShowing()) {
					loadingDialog.setMessage(getResources().getString(R.string.retrieving_watchlist_msg));
					if (!isFinishing()) {
						loadingDialog.show();
						dialogShown = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Fetches stock details, then opens the trade screen (9001) or the stock screen (9002)
	private class StockDetailTask extends AsyncTask<String, Void, String[]> {
		/**
		 * Params are a code.exchange payload and an intent type as a decimal string. The result is
		 * the list of codes actually queried, and the parsed quote goes to stockDetail.
		 */
		private int intentType;
		private Exception error = null;

		@Override
		protected String[] doInBackground(String... params) {
			String[] stockCodes = {params[0]};
			intentType = Integer.parseInt(params[1]);
			String data = null;
			try {
				// The mapping flag is used once and cleared before use. The code without its
				// suffix is looked up on the exchange that DeviceUtil.getMyExchangeCode returns,
				// and the match replaces the payload; for example, "ABC.SG" searches "ABC".
				if (useMyStockMapping) {
					useMyStockMapping = false;
					String stockCode = stockCodes[0].substring(0, stockCodes[0].lastIndexOf("."));
					String exchangeCode = DeviceUtil.getMyExchangeCode();
					if (exchangeCode == null) {
						throw new Exception(getResources().getString(R.string.ibillionaire_exchange_not_subscribed));
					}
					data = QcHttpConnectUtil.searchSymbol(exchangeCode, stockCode);
					stockCodes = new String[]{data};
					if (data == null) {
						throw new Exception("Failed to get stock mapping.");
					}
				}
				// The counter is reset before the loop, then one quote call is made, followed by
				// retries while the result is null.
				retryCount = 0;
				for (data = QcHttpConnectUtil.getImageQuote(stockCodes, 1); retryCount < AppConfig.maxRetries && data == null;
						data = QcHttpConnectUtil.getImageQuote(stockCodes, 1)) {
					retryCount++;
				}
				retryCount = 0;
				if (data == null) {
					throw new Exception("ERROR_1035-Fail To Get Quote Details.\nPlease try again later.\nThanks.");
				}
			} catch (Exception e) {
				error = e;
			}
			// stockDetail is parsed only when data arrived; on error, onPostExecute returns before
			// reading it.
			if (data != null) {
				stockDetail = QuoteParser.parseStockInfo(data);
			}
			return stockCodes;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			if (error != null) {
				messageDialog.setMessage(error.getMessage());
				if (!isFinishing()) {
					messageDialog.show();
				}
				return;
			}
			// An empty or missing symbol in the parsed detail shows the not-found message.
			String symbolCode = stockDetail.getSymbolCode();
			if (symbolCode != null && !symbolCode.isEmpty()) {
				// 9002 opens StockActivity. 9001 opens TradeActivity with lot size, instrument,
				// CPF flag and fixed pad and detail types. Any other value opens nothing.
				if (intentType != 9001) {
					if (intentType == 9002) {
						Intent intent = new Intent();
						intent.putExtra("SYMBOL_CODE", stockDetail.getSymbolCode());
						intent.putExtra("RESTART_ACTIVITY", true);
						intent.setClass(QuoteActivity.this, StockActivity.class);
						startActivity(intent);
					}
				} else {
					Intent intent = new Intent();
					intent.putExtra("SYMBOL_CODE", stockDetail.getSymbolCode());
					intent.putExtra("LOT_SIZE", Integer.toString(stockDetail.getLotSize()));
					intent.putExtra("INSTRUMENT", stockDetail.getInstrument());
					intent.putExtra("IS_PAYABLE_WITH_CPF", stockDetail.isPayableWithCpf());
					intent.putExtra("ORDER_PAD_TYPE", 0);
					intent.putExtra("ORDER_DETAIL_TYPE", 1);
					// An ib order marks its source on the intent and clears the pending ib state
					// so it does not fire again.
					if (ibOrderPending) {
						intent.putExtra("EXTERNAL_ORDER_SOURCE", "IB");
						ibOrderPending = false;
						ibStockCode = "";
						ibExchange = "";
					}
					// A buysell order passes only the action, price and quantity from the link;
					// without one, the last price becomes the default bid or ask price.
					if (sgxOrderPending) {
						if (sgxAction != null) {
							intent.putExtra("ACTION_CODE", sgxAction);
						}
						if (sgxPrice != null) {
							intent.putExtra("BID_ASK_PRICE", sgxPrice);
						}
						if (sgxQuantity != null) {
							intent.putExtra("ORDER_QUANTITY", sgxQuantity);
						}
						sgxOrderPending = false;
					} else {
						intent.putExtra("BID_ASK_PRICE", Float.toString(stockDetail.getLastPrice()));
					}
					intent.setClass(QuoteActivity.this, TradeActivity.class);
					startActivity(intent);
				}
			} else {
				showErrorDialog(getResources().getString(R.string.stock_not_found_ibillionaire));
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isFinishing()) {
				loadingDialog.setMessage(getResources().getString(R.string.fetching_stock_info_msg));
				loadingDialog.show();
			}
		}
	}

	/**
	 * Adapter for the long-press menu, inflating one custom row per entry with an icon chosen by
	 * position.
	 */
	private class MenuAdapter extends ArrayAdapter<String> {
		private ArrayList<String> items;

		public MenuAdapter(Context context, ArrayList<String> items) {
			super(context, 0, items);
			this.items = items;
		}

		@Override
		public View getView(final int pos, View cell, ViewGroup parent) {
			MenuItemHolder holder;

			// Label and icon are set when a cell is inflated, and the holder is stored as the view
			// tag.
			if (cell == null) {
				LayoutInflater vi = LayoutInflater.from(getContext());
				cell = vi.inflate(R.layout.custom_row_force_touch_menu,
						null, true);

				holder = new MenuItemHolder();
				holder.icon = (ImageView) cell.findViewById(R.id.imgForceTouchMenu);
				holder.label = (TextView) cell.findViewById(R.id.txtForceTouchMenu);
				holder.label.setText(items.get(pos));

				// Positions match the menu built in buildStockRows: news, chart, watchlist, trade.
				switch (pos){
					case 0: holder.icon.setImageResource(R.drawable.icon_forcetouch_news);break;
					case 1: holder.icon.setImageResource(R.drawable.icon_forcetouch_chart);break;
					case 2: holder.icon.setImageResource(R.drawable.icon_forcetouch_watchlist);break;
					case 3: holder.icon.setImageResource(R.drawable.icon_forcetouch_trade);break;
				}

				cell.setTag(holder);
			}
			else {
				holder = (MenuItemHolder) cell.getTag();
			}

			return cell;
		}

		private class MenuItemHolder {
			ImageView icon;
			TextView label;
		}
	}

	/**
	 * Fetches the sorted list for selectedSector, marketCode and selectedMode, then builds or
	 * refreshes the table, updates the sector label, makes sure the shared refresher exists and
	 * follows these stocks, and refreshes the record count.
	 */
	private class LoadStocksTask extends AsyncTask<View, Void, String> {
		Exception error = null;

		@Override
		protected String doInBackground(View... params) {
			String data = null;

			try {
				Map<String, String> args = new HashMap<String, String>();
				args.put("SECTOR_CODE", selectedSector.getCode());
				args.put("EXCHANGE_CODE", AppConfig.currentExchange);
				// A null marketCode is sent as is; onResume and the market handlers normally fill
				// it from the defaults first.
				args.put("MARKET_CODE", marketCode);

				try {
					boolean isIndexExg = DeviceUtil.isIndexExchange(AppConfig.currentExchange);
					for (data = QcHttpConnectUtil.getImageSort(args, selectedMode, isIndexExg);
							retryCount < AppConfig.maxRetries && data == null;
							data = QcHttpConnectUtil.getImageSort(args, selectedMode, isIndexExg)) {
						retryCount++;
					}
					retryCount = 0;

					// With no data after the retries, the message depends on connectivity: a
					// network error when offline, otherwise a fetch failure.
					if (data == null) {

						if (!isNetworkAvailable()) {
							throw new Exception("ERROR_9983-Network connection interrupted, please check your network and try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
						}
						throw new Exception("ERROR_1033-Fail To Get Sorted Details.\nPlease try again later.\nThanks.");
					}
					// A response that is only whitespace counts as no data.
					if (data.trim().isEmpty()) {
						throw new Exception("No Data Available.");
					}
				} catch (Exception e) {
					error = e;
				}

			} catch (Exception e) {
				// The outer catch covers failures while building the request, such as a missing
				// sector, and replaces them with a generic processing error.
				error = new Exception("ERROR_9991-Fail to Process Data.\nPlease try again later.\nThanks.");
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

				// If the session expired during the load, the idle timeout runs before the error
				// is shown. OK then clears the table when rows exist.
				if (error != null) {
					if ((sessionTimer != null) && sessionTimer.isExpired()) {
						onIdleTimeout(false);
					}

					messageDialog.setMessage(error.getMessage());
					messageDialog.setButton(getResources().getString(R.string.dialog_button_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									// OK clears the table only when rows were built earlier.
									if (rowsCreated) {
										symbolTable.removeAllViews();
									}
								}
							});

					if (!isFinishing())
						messageDialog.show();
					error = null;
					return;
				}

				// A null result leaves stocks null, which clears any existing rows below.
				stocks = ((result != null) ? QuoteParser.parseQuotes(result) : null);

				if (stocks != null) {
					// Exchanges in userSessionCodes are sorted locally by the current mode after
					// parsing.
					if(AppConfig.userSessionCodes().contains(AppConfig.currentExchange)) {
						List<StockQuote2> sortedStocks = stocks;
						AppConfig.sortStocks(sortedStocks, selectedMode);
						stocks = sortedStocks;
					}
					if (!rowsCreated) {
						buildStockRows();
					}
					else {
						refreshTableView();
					}
				}
				else if (rowsCreated) {
					symbolTable.removeAllViews();
				}

				sectorButton.setText(selectedSector.getParent() == null ? selectedSector.getName() : selectedSector.getParent().getName() + "-" +
						selectedSector.getName());

				String[] stockCodes = DeviceUtil.getStockCodes(stocks);
				// The refresher is always taken from the app. When none exists, one is created
				// with the session server, these codes and the saved refresh rate (5 by default),
				// started and stored in the app, unless the app is exiting.
				quoteRefresher = app.getQuoteRefresher();

				if (quoteRefresher == null) {
					if (AppConfig.appExiting) {
						finish();
						return;
					}
					else {
						int refreshRate = prefs.getInt("REFRESH_RATE", 5);
						quoteRefresher = new QuoteRefresher2(AppConfig.qcSession.getServer(),
								stockCodes, refreshRate);
						quoteRefresher.start();

						app.setQuoteRefresher(quoteRefresher);
					}
				}

				quoteRefresher.setStockCodes(stockCodes);
				quoteRefresher.setListener(QuoteActivity.this);

				if (quoteRefresher.isPaused()) {
					quoteRefresher.resume();
				}

				// The record count follows the load, so the range text matches the sector that was
				// just shown.
				loadRecordCount();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This sits outside the try, so links are handled after a load or after an exception
			// inside it, but not after the error-dialog or app-exiting returns above.
			handleExternalLinks();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// Cancelling here means AsyncTask calls onCancelled instead of onPostExecute.
				if (sessionTimer != null && sessionTimer.isExpired()) {
					cancel(true);
				}
				loadingDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));

				if (!isFinishing())
					loadingDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Like LoadStocksTask, but the sort mode comes from the argument, onPostExecute goes on after
	 * an error, and local sorting applies only when the current exchange is "MY". It does not
	 * refresh the record count; callers do that when needed.
	 */
	private class LoadSortedStocksTask extends AsyncTask<Integer, Void, String> {

		Exception error = null;

		@Override
		protected String doInBackground(Integer... arg0) {
			try {
				// The mode is passed explicitly because callers set selectedMode only after
				// starting this task.
				int mode = arg0[0];

				Map<String, String> args = new HashMap<String, String>();
				args.put("SECTOR_CODE", selectedSector.getCode());
				args.put("EXCHANGE_CODE", AppConfig.currentExchange);
				args.put("MARKET_CODE", marketCode);
				try {
					boolean isIndexExg = DeviceUtil.isIndexExchange(AppConfig.currentExchange);
					String data;
					for (data = QcHttpConnectUtil.getImageSort(args, mode, isIndexExg);
							retryCount < AppConfig.maxRetries && data == null;
							data = QcHttpConnectUtil.getImageSort(args, mode, isIndexExg)) {
						retryCount++;
					}
					retryCount = 0;
					if (data == null) {

						if (!isNetworkAvailable()) {
							throw new Exception("ERROR_9983-Network connection interrupted, please check your network and try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
						}
						throw new Exception("ERROR_1033-Fail To Get Sorted Details.\nPlease try again later.\nThanks.");
					}
					// Unlike LoadStocksTask, only a truly empty string counts as no data here.
					if (data.isEmpty()) {
						throw new Exception("No Data Available.");
					}
					return data;
				} catch (Exception e) {
					error = e;
				}
			} catch (Exception e) {
				error = new Exception("ERROR_9991-Fail to Process Data.\nPlease try again later.\nThanks.");
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {	
			try {
				
			// Parsed before the error check; on error the result is null, so stocks becomes null
			// and the rows are cleared further down.
			stocks = ((result != null) ? QuoteParser.parseQuotes(result) : null);

			if (loadingDialog != null && loadingDialog.isShowing()) {		
				loadingDialog.dismiss();
			}

			if (error != null) {

				if ((sessionTimer != null) && sessionTimer.isExpired()) {
					onIdleTimeout(false);
				}

				messageDialog.setMessage(error.getMessage());
				messageDialog.setButton(getResources().getString(R.string.dialog_button_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								if (rowsCreated) 
									symbolTable.removeAllViews();
							}
						});

				if (!isFinishing())
					messageDialog.show();

				error = null;

			}

			if (stocks != null) {
				// Only the "MY" exchange is sorted locally here, using selectedMode, which has
				// been updated by the time this runs.
				if(AppConfig.currentExchange.equals("MY")){
					List<StockQuote2> sortedStocks = stocks;
					AppConfig.sortStocks(sortedStocks, selectedMode);
					stocks = sortedStocks;
				}
				
				if (!rowsCreated) { 
					buildStockRows();
				}
				else {					
					refreshTableView();
				}
			}
			else if (rowsCreated) {
				symbolTable.removeAllViews();
			}

			// The refresher is taken from the app if this screen has none yet, then pointed at the
			// new codes and this listener.
			if (quoteRefresher == null) {
				quoteRefresher = app.getQuoteRefresher();
			}
			quoteRefresher.setStockCodes(DeviceUtil.getStockCodes(stocks));
			quoteRefresher.setListener(QuoteActivity.this);
			if (quoteRefresher.isPaused()) {
				quoteRefresher.resume();
			}
			} catch (Exception e) {
        		e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {			

			// Replaces the shared loadingDialog with a new indeterminate one that is already
			// showing; onPostExecute closes it.
			loadingDialog = ProgressDialog.show(QuoteActivity.this, "",
					getResources().getString(R.string.dialog_progress_loading),
					true);
		}
	}

	/**
	 * Builds the sector list for the current exchange with an all-stocks entry first. Then it
	 * selects that entry, resets the market filter, and loads stocks.
	 */
	private class LoadSectorsTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			try {
				// Strip the delayed-feed suffix from the exchange code
				String code = AppConfig.currentExchange.indexOf("D") > 0
						? AppConfig.currentExchange.substring(0, AppConfig.currentExchange.indexOf("D"))
						: AppConfig.currentExchange;

				// Sectors are fetched only when the stored exchange matches the current exchange
				// code with its suffix removed; otherwise the exchange's cached sectors are used.
				if (exchange.getExchangeCode().equals(code)) {
					String data;
					for (data = QcHttpConnectUtil.getSectorFast(AppConfig.currentExchange);
							retryCount < AppConfig.maxRetries && data == null;
							data = QcHttpConnectUtil.getSectorFast(AppConfig.currentExchange)) {
						retryCount++;
					}
					retryCount = 0;

					// When the fetch fails, an earlier list is kept, or an empty one is used if
					// there was none.
					if (data != null) {
						sectors = QuoteParser.parseSectors(data);
					}
					else if (sectors == null) {
						sectors = new ArrayList<Sector>();
					}

					// The head entry is the first cached sector when the cache is non-null and
					// non-empty; otherwise it is a new sector with code "10" named ALL STOCKS.
					List<Sector> savedSectors = exchange.getSectors();
					Sector tempSector = new Sector();

					// The first cached sector becomes the "all stocks" entry
					if (savedSectors != null && (savedSectors == null || savedSectors.size() != 0)) {
						tempSector = savedSectors.get(0);
					}
					else {
						tempSector.setCode("10");
						tempSector.setName("ALL STOCKS");
					}

					// Replace it with the server's all-stocks sector when that one has more stocks
					for (int i=0; i<sectors.size(); i++) {
						Sector sector = sectors.get(i);

						// A server sector with code "10000" or "10" and more stocks than the head
						// is removed, and its detail and count are copied into the head. Example:
						// head count 500 and server count 520 gives a head with 520. Only the
						// first such sector is used.
						if (sector != null && sector.getCode() != null && (sector.getCode().equalsIgnoreCase("10000") || sector.getCode().equals("10"))
								&& sector.getStockCount() > tempSector.getStockCount()) {
							sectors.remove(i);

							tempSector.setDetail(sector.getDetail());
							tempSector.setStockCount(sector.getStockCount());
							break;
						}
					}

					// The head goes to index 0, which is where onPostExecute and
					// onMarketTypeSelected look for the default sector.
					sectors.add(0, tempSector);
					return null;
				}
				sectors = exchange.getSectors();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// Selects the head entry and hands the list to the popup. Market fields are
				// cleared so that populateFilterMarketButton applies the exchange's default
				// market.
				selectedSector = sectors.get(0);
				sectorPopup.setSectors(sectors);
				marketName = null;
				marketCode = null;
				populateFilterMarketButton();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The stock load starts only while the session is still live.
			if ((sessionTimer == null) || (sessionTimer != null && !sessionTimer.isExpired())) {
				new LoadStocksTask().execute(new View[0]);
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			System.out.println("debug==populateSector()");
			try {
				loadingDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
				if (!isFinishing())
					loadingDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the total stock count for the selected sector. Any failure, or a reply still null
	 * after the retries, yields "0".
	 */
	public class LoadRecordCountTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String result = "0";

			Map<String, String> args = new HashMap<String, String>();
			try {
				args.put("SECTOR_CODE", selectedSector.getCode());
				args.put("EXCHANGE_CODE", AppConfig.currentExchange);

				String data;
				for (data = QcHttpConnectUtil.getImageCount(args); retryCount < AppConfig.maxRetries && data == null;
						data = QcHttpConnectUtil.getImageCount(args)) {
					retryCount++;
				}
				retryCount = 0;

				// The raw reply text is returned; onPostExecute parses it.
				return data != null ? data : result;
			} catch (Exception e) {
				e.printStackTrace();
				return "0";
			} finally {
				args.clear();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				super.onPostExecute(result);

				// A null or blank reply counts as 0. A non-numeric reply throws inside the try, so
				// the previous total stays in place.
				int count = Integer.parseInt(result == null || (result != null && result.trim().length() == 0) ? "0" : result);
				totalRecords = count;
				pullRefreshView.total = count;
				updateRecordCountText();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			try {
				super.onPreExecute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Marks the session logged out, sends the logout request with the user parameter, then hands
	 * over to the base class's logout.
	 */
	private class LogoutTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// The flag is cleared before the request, so it is cleared even if the request fails.
			AppConfig.loggedIn = false;

			String userParam = prefs.getString("ATP_USER_PARAM", null);
			Map<String, String> args = new HashMap<String, String>();
			args.put("USERPARAM", userParam);
			try {
				// An authentication failure is only printed, because the session is ending anyway.
				ApiClient.logout(args);
			} catch (FailedAuthenicationException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs whatever the server replied, so the local logout always happens.
			logout(QuoteActivity.this);
		}
	}
}

/*
 * Startup screen that decides where the app goes first. onCreate records any deep-link data on
 * StockApplication and creates the config and icon directories. It then either goes straight to
 * QuoteActivity while a session manager still exists, or starts ConfigDownloadTask through
 * checkVersion. The task calls back into onConfigReady, which reloads AppConfig.settings, runs the
 * optional root check and, by login mode, shows the update prompt or opens the tutorial, broker
 * selection or login. The "APP_DATA" preferences carry the flags shared between these steps.
 */
package com.valrotia.android.stock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.model.AppSettings;
import com.valrotia.android.stock.util.PlistFileUtil;
import com.valrotia.android.stock.util.RootDetector;

import java.io.File;
import java.net.URLDecoder;
import java.util.regex.Pattern;

import ph.com.utrade.stock.R;

public class SplashScreenActivity extends Activity implements
		ConfigDownloadTask.ConfigReadyListener {

	private ProgressDialog progressDialog;
	private String filesPath;
	/**
	 * Static paths and names are set in onCreate and read by the other methods; dataDir must be
	 * set before getStoredValue or onConfigReady runs.
	 */
	public static String packageName;
	public static String dataDir;
	public static String logDir;
	public static String versionName;
	private String packageHash;
	private boolean tutorialShown = false;
    private SharedPreferences prefs;
	
	/**
	 * Returns the stored value for a package only while its config file exists in dataDir, and "0"
	 * otherwise. For example, a stored "5" with no file on disk still yields "0".
	 */
	private String getStoredValue(String pkgName) {
		String retVal = "0";
        prefs = getSharedPreferences("APP_DATA", 0);
        String value = prefs.getString(pkgName, retVal);

        if (!value.equals("0")) {
            File f = new File(dataDir, PlistFileUtil.configFileName(pkgName));
            if (f.exists())
                retVal = value;
        }

        return retVal;
	}

	@Override
	public void onConfigReady() {
        prefs = getSharedPreferences("APP_DATA", 0);
		SharedPreferences.Editor editor = prefs.edit();
		// The login mode is read before initAppData replaces the settings, using the package hash
		// and version found in onCreate.
		final String loginType = PlistFileUtil.getLoginMode(SplashScreenActivity.this, dataDir, packageHash, versionName);
		tutorialShown = prefs.getBoolean("hasTutorialShown", false);

        initAppData(packageName);

        // A rooted device gets a blocking error dialog, and no navigation follows.
        if (AppConfig.settings.isRootCheckEnabled()) {
            RootDetector rootDetector = new RootDetector(SplashScreenActivity.this);
            if (rootDetector.isDeviceRooted()) {
                showErrorDialog("Kindly note that this application is only supported on unmodified version of Android - code " + rootDetector.getDetectionCode() + ".");
                return;
            }
        }

        // Order of checks: an outdated version comes first, then a first-run tutorial, then the
        // login mode. Any other mode value leads to no navigation at all.
        if (loginType.equals("MIN_VER_NOT_MET")) {
            showUpdateDialog();
        } else if (AppConfig.settings.isTutorialEnabled() && !tutorialShown) {
            // The flag is saved before the tutorial opens, so the tutorial is shown only once; the
            // login mode is passed on to it.
            editor.putBoolean("hasTutorialShown", true);
            editor.commit();
            Intent intent = new Intent();
            intent.putExtra("LOGIN_TYPE", loginType);
            intent.setClass(SplashScreenActivity.this, TutorialActivity.class);
            SplashScreenActivity.this.startActivity(intent);
            SplashScreenActivity.this.finish();
        } else if (loginType.equals("MULTI_LOGIN")) {
            AppConfig.isMultiLogin = true;
            editor.putBoolean("HAS_MULTI_LOGIN", true);
            editor.commit();
            startBrokerSelect(packageName);
            SplashScreenActivity.this.finish();
        } else if (loginType.equals("SINGLE_LOGIN")) {
            AppConfig.isMultiLogin = false;
            AppConfig.selectedPackageName = packageName;
            startLogin(packageName);
            SplashScreenActivity.this.finish();
        }
	}

    public void showUpdateDialog() {
        // The dialog cannot be dismissed. Both buttons close the splash screen, and Update first
        // opens the store page for this package.
        new AlertDialog.Builder(SplashScreenActivity.this)
        .setTitle(getResources().getString(R.string.splash_version_outdate_title))
        .setMessage(getResources().getString(R.string.splash_version_outdate_msg))
        .setPositiveButton(getResources().getString(R.string.splash_update_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String APP_PACKAGE_NAME = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id="
                                    + APP_PACKAGE_NAME)));
                } catch (ActivityNotFoundException anfe) {
                    // With no app to handle the market: scheme, the same page opens through its
                    // web address.
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id="
                                    + APP_PACKAGE_NAME)));
                }
                SplashScreenActivity.this.finish();
            }
        }).setCancelable(false)
        .setNegativeButton(getResources().getString(R.string.splash_close_btn),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    SplashScreenActivity.this.finish();
                }
            })
            .create().show();
    }

    /**
     * Saves the current package and clears the account, user-parameter bytes and exchange from the
     * previous session. It then replaces AppConfig.settings with a new AppSettings loaded for the
     * package. A load failure is only printed.
     */
    public void initAppData(String packageName) {
        SharedPreferences.Editor editor = getSharedPreferences("APP_DATA", 0).edit();
        editor.putString("CURRENT_PKG_NAME", packageName);
        editor.commit();

        AppConfig.currentAccount = null;
        AppConfig.userParamBytes = null; AppConfig.currentExchange = null;

        try {
            if (AppConfig.settings != null) AppConfig.settings = null;
            AppConfig.settings = AppSettings.class.newInstance();
            AppConfig.settings.load(packageName, getApplicationContext());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showErrorDialog(String error_message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenActivity.this);
            builder.setMessage(error_message)
            .setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick( final DialogInterface dialog, final int id ) {
                    SplashScreenActivity.this.finish();
                }
            });

            AlertDialog alert = builder.create();
            // Not shown while finishing, because the dialog would have no window to attach to.
            if ( !SplashScreenActivity.this.isFinishing() ) alert.show();
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    public void startBrokerSelect(String packageName) {
        Intent intent = new Intent();
        intent.putExtra("PARAM_PACKAGE_NAME", packageName);
        intent.setClass(SplashScreenActivity.this, SelectBrokerHouseActivity.class);
        SplashScreenActivity.this.startActivity(intent);
        SplashScreenActivity.this.finish();
    }

    public void startLogin(String packageName) {
        Intent intent = new Intent();
        intent.putExtra("PARAM_PACKAGE_NAME", packageName);
        intent.setClass(SplashScreenActivity.this, LoginActivity.class);
        SplashScreenActivity.this.startActivity(intent);
        SplashScreenActivity.this.finish();
    }

    /**
     * Passes the package name, the stored value and a caller tag to ConfigDownloadTask, with this
     * activity as the listener whose onConfigReady continues startup.
     */
    public void checkVersion(Activity activity) {
        String storedValues = getStoredValue(packageName);
        ConfigDownloadTask configDownloadTask = new ConfigDownloadTask(activity, progressDialog, this);
        configDownloadTask.execute(packageName, storedValues, "SplashScreenActivity");
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("SplashScreenActivity onCreate()");

		setContentView(R.layout.splash_screen);

        prefs = getSharedPreferences("APP_DATA", 0);
        SharedPreferences.Editor editor = prefs.edit();

        StockApplication stockApplication = ((StockApplication) getApplication());
        if (getIntent() != null) {
            Intent i = getIntent();
            String action = i.getAction();
            Uri data = i.getData();
            AppLogger.log("Received implicit intent: action=" + action);
            if (data!=null) {
                try {
                    // Deep-link data is URL-decoded as ISO-8859-1. A buy/sell link is stored as it
                    // is. For any other link, the part after "://" is decrypted with
                    // AppConfig.deepLinkKey and the result is stored. A link with no "://" throws
                    // and is only printed.
                    String data_decoded = URLDecoder.decode(data.toString(), "ISO-8859-1");
                    AppLogger.log("data=" + data.toString());
                    if (data_decoded.indexOf("sgxtrademobile/buysell") != -1) {
                        AppLogger.log("received intent from SGX");
                        stockApplication.setExternalIntentUri(data_decoded);
                    } else {
                        String data_string = data_decoded;
                        String[] parts = data_string.split(Pattern.quote("://"));
                        data_string = TheScreenerActivity.decryptAes(AppConfig.deepLinkKey, parts[1]);
                        AppLogger.log("iBillionaire decrypted data: "+ data_string);
                        stockApplication.setExternalIntentUri(data_string);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

		progressDialog = new ProgressDialog(SplashScreenActivity.this);
		packageName = getApplicationContext().getPackageName();
		filesPath = getFilesDir().getPath();
		dataDir = filesPath + "/" + PlistFileUtil.localPlistDir;
		logDir = filesPath + "/" + PlistFileUtil.iconDirName;
        // packageHash is the config file name for this package, as used by getStoredValue.
        packageHash = PlistFileUtil.configFileName(packageName);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The same paths are set again before the directories are created, if needed.
        dataDir = filesPath + "/" + PlistFileUtil.localPlistDir;
        File dirPlist = new File(dataDir);
        if (!dirPlist.exists()) {
            dirPlist.mkdirs();
        }

        logDir = filesPath + "/" + PlistFileUtil.iconDirName;
        File dirIcon = new File(logDir);
        if (!dirIcon.exists()) {
            dirIcon.mkdirs();
        }

        // IsAppExit defaults to true, so a fresh install goes straight to checkVersion. When it is
        // false and the application still holds a session manager, startup skips to QuoteActivity
        // as if coming from login. When it is false and there is no session manager, the flag is
        // reset to true and the normal check runs.
        if (!prefs.getBoolean("IsAppExit", true)) {
            if  (stockApplication.getSessionManager() == null) {
                editor.putBoolean("IsAppExit", true);
                editor.commit();
                checkVersion(SplashScreenActivity.this);
            } else {
                Intent quoteActivityIntent = new Intent();
                quoteActivityIntent.putExtra("FROM_LOGIN", true);
                quoteActivityIntent.setClass(SplashScreenActivity.this, QuoteActivity.class);
                startActivity(quoteActivityIntent);
                this.finish();
            }
        } else {
            checkVersion(SplashScreenActivity.this);
        }
	} // end onCreate method
}

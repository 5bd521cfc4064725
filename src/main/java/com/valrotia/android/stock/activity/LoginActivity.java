/*
 * Signs a user in to the configured broker and, once the session is up, hands off to the quote or
 * DMA screen. onResume loads the broker configuration and builds a pager. Its first page takes a
 * username and password; its optional second page unlocks a password stored under a
 * fingerprint-protected AndroidKeyStore key. A login runs as a chain of AsyncTasks, each starting
 * the next from onPostExecute: PreLoginTask when end-to-end encryption is on, then
 * HandshakeKeyTask, LoginRequestTask, ExchangeListTask, TradeClientTask and SessionSetupTask. The
 * steps pass results through instance fields and the static AppConfig and AppLogger, so they must
 * run in that order.
 */
package com.valrotia.android.stock.activity;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Html;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.AppSettings;
import com.valrotia.android.stock.FailedAuthenicationException;
import com.valrotia.android.stock.InvalidPasswordException;
import com.valrotia.android.stock.LoadingIndicator;
import com.valrotia.android.stock.QcSession;
import com.valrotia.android.stock.QuoteParser;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.ResponseParser;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.model.AtpResponse;
import com.valrotia.android.stock.model.BrokerConfig;
import com.valrotia.android.stock.model.BrokerInfo;
import com.valrotia.android.stock.model.Exchange;
import com.valrotia.android.stock.model.PaymentConfig;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.model.TradeAccount;
import com.valrotia.android.stock.subscription.SubscribedExchange;
import com.valrotia.android.stock.subscription.SubscriptionFetcher;
import com.valrotia.android.stock.fingerprint.FingerprintDialogFragment;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.util.NumberFormatter;
import com.valrotia.android.stock.util.PlistFileUtil;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import ph.com.utrade.stock.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Login screen with normal and TouchID login pages.
 */
public class LoginActivity extends Activity implements QuoteRefresher2.QuoteListener,
        QuoteStream.QuoteListener, LoadingIndicator.DrawerListener {

    /**
     * Created and started by SessionSetupTask and also registered with StockApplication; onPause
     * stops it. Being static, it outlives this activity instance.
     */
    public static QuoteRefresher2 quoteStreamer;
    /**
     * Assigned at the end of SessionSetupTask to the QuoteStream built from the username and the
     * user parameter returned by the login request.
     */
    public static QuoteStream loginSession;
    /**
     * Started by SessionSetupTask with AppConfig.pollInterval, which is 75% of the session alive
     * timeout rounded down.
     */
    public static LoadingIndicator pollingThread;

    /**
     * Trimmed text from the name field, or the TOUCHID_USERNAME preference on a fingerprint login.
     * LoginRequestTask sends it, ExchangeListTask prefixes it with brokerId, and SessionSetupTask
     * opens the quote stream with it.
     */
    private String username;
    /**
     * Holds the plain password until PreLoginTask replaces it, when end-to-end encryption is on,
     * with the form built by NumberFormatter.encryptPassword. LoginRequestTask sends whichever
     * value is here as PASSWORD.
     */
    private String password;
    /**
     * RSA-encrypted copy of the plain password built by PreLoginTask; sent as RSAPASSWORD only
     * when end-to-end encryption is enabled.
     */
    private String rsaPassword;
    /**
     * Random number from the pre-login handshake, sent back as E2EERANDOMNUM alongside
     * rsaPassword.
     */
    private String e2eRandomNum;
    /**
     * Updated by the checkbox listener and by repaintUI2 from the broker-prefixed preference.
     * After login it is saved, and when it is false SessionSetupTask clears the name field.
     */
    private boolean rememberMe;
    private TextView loginButton;
    private EditText usernameField;
    private EditText passwordField;
    private CheckBox rememberMeBox;
    private ImageView loginBottomImage;
    private ImageView languageImage;
    private TextView registerLabel;
    private TextView emailLabel;
    private LinearLayout callUsLayout;
    private TextView termLabel;
    private TextView secondaryTermLabel;
    private TextView forgetPasswordLabel;
    private TextView openAccountLabel;
    private TextView importantNoteText;
    private TextView openExternalLinkText;
    private Button announcementButton;
    /**
     * Exchange details keyed by exchange code, parsed by SessionSetupTask from the buffer its QC
     * login fills; applyAccountDetails reads it.
     */
    private Map<String, Exchange> accountsByExchange;
    /**
     * Exchanges parsed from the login response by LoginRequestTask. ExchangeListTask sets their
     * display names, and SessionSetupTask filters them into exchangeAccounts.
     */
    private List<Exchange> subscribedAccounts;
    /**
     * Built by SessionSetupTask and given to StockApplication. It holds the subscribed accounts
     * whose trade exchange code is a known exchange name, plus a bare entry for every visible
     * exchange not yet covered.
     */
    private List<Exchange> exchangeAccounts;
    /**
     * Trade accounts parsed by TradeClientTask; SessionSetupTask hands them to StockApplication
     * and picks the default account from them.
     */
    private List<TradeAccount> tradeAccounts;
    /**
     * Broker list parsed from the text that ResponseParser.parseExchanges writes into its buffer;
     * SessionSetupTask passes it to StockApplication.
     */
    private List<BrokerInfo> brokerList;
    private LinearLayout brokerHouseLayout;
    private TextView selectedBrokerNameText;
    /**
     * Name shown in the broker selector by repaintUI2; onResume updates it only when the launch
     * intent carries BROKER_NAME.
     */
    public static String brokerName = "";
    /**
     * Set in onCreate from the app's private files directory.
     */
    public static String filesPath;
    /**
     * Broker package taken in onResume from the PARAM_PACKAGE_NAME extra, falling back to the
     * LAST_USED_PKG preference when that is null; loadBrokerConfig loads it.
     */
    public static String packageName;
    /**
     * First element of the key data fetched by HandshakeKeyTask in byte mode; it is copied to
     * AppConfig only when not null.
     */
    private String serverKeyId = null;
    /**
     * Sent as BROKER_ID in the login request and used as the prefix of the subscription lookup
     * name. onResume fills it from the BROKER_ID extra or, if it is still null, from the broker
     * config default.
     */
    public static String brokerId;

    /**
     * Both codes are read from the [SenderCode] and [BrokerCode] entries of the login response and
     * saved to preferences. TradeClientTask sends senderCode and rejects any trade account whose
     * non-null sender code differs from it.
     */
    private String senderCode;
    private String brokerCode;
    /**
     * Filled by loginAtp in LoginRequestTask and saved as ATP_PARAM_STRING. SessionSetupTask
     * declares its own field with this name, so inside that task the name refers to the QC login
     * response instead.
     */
    private StringBuffer responseBuffer;
    /**
     * Text of the request buffer after a successful loginAtp call; every parser in
     * LoginRequestTask.onPostExecute reads from it.
     */
    private String loginResponse;
    /**
     * Session key fetched by HandshakeKeyTask when user parameters are not in bytes; sent as
     * USERPARAM_KEY.
     */
    private String sessionKey = null;
    /**
     * Value returned by loginAtp. It is reset to null before each request, so a failed login
     * leaves it null, and ExchangeListTask is started only when it is set.
     */
    private String userParam;
    /**
     * Key bytes fetched by HandshakeKeyTask when user parameters are in bytes; sent as
     * USERPARAM_KEY in place of sessionKey.
     */
    private byte[] encryptedKey = null;
    /**
     * Raw lists used by TradeClientTask while trimming and extending the global exchange lists
     * before writing them back to AppLogger.
     */
    private List visibleExchanges = null;
    private List exchangeNames = null;
    private List extraExchanges = null;
    /**
     * The no-argument Handler is tied to the looper of the thread that constructs the activity, so
     * sendErrorMessage can be called from any thread and DeviceUtil.showError still runs there.
     * Each message carries the Exception in obj.
     */
    final Handler errorHandler = new Handler() {
        public void handleMessage(Message msg) {
            Exception e = (Exception) msg.obj;
            DeviceUtil.showError(e, LoginActivity.this);
        }
    };
    /**
     * APP_DATA preferences opened in onCreate. Every later method reads them, so none may run
     * before onCreate.
     */
    protected SharedPreferences prefs;
    /**
     * Assigned only in LoginRequestTask.onPostExecute. SessionSetupTask later writes IsAppExit
     * through it, so it depends on that task having run first.
     */
    protected SharedPreferences.Editor prefsEditor;
    private ProgressDialog progressDialog;
    /**
     * Shared attempt counter for every network retry loop in the tasks. Each loop allows the first
     * call plus up to AppConfig.maxRetries more, then sets the counter back to 0; with maxRetries
     * 3, a call that keeps failing is made 4 times.
     */
    private int retryCount = 0;
    /**
     * Set to B by loginWithTouchId and back to null by startLogin; LoginRequestTask adds
     * STR_LOGIN_TYPE only when it is not null.
     */
    private String loginType = null;
    private FingerprintManagerCompat fingerprintHelper;
    private KeyguardManager keyguardManager;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;

    /**
     * Index 0 is the password page and index 1 the fingerprint page; LoginPagerAdapter adds and
     * removes views by these positions.
     */
    private List<View> pageViews;
    private LayoutInflater inflater;
    private ViewPager loginViewPager;
    private LoginPagerAdapter pagerAdapter;
    /**
     * Set by initCipher for decryption with the stored IV; the fingerprint dialog and
     * decryptStoredValue both use it.
     */
    private Cipher cipher;
    private int currentPage;
    private LinearLayout loginTitleLayout;
    private LinearLayout normalLoginTitleLayout;
    private LinearLayout touchIdLoginTitleLayout;
    private TextView loginPagerTitle;
    private TextView newAccountText;
    private TextView blankText;
    private TextView touchIdPagerTitle;
    private View normalUnderline;
    private View touchIdUnderline;
    private ImageButton fingerprintButton;
    private Button touchIdActivateButton;
    private TextView touchIdTitleText;
    private TextView touchIdInfoText;
    private TextView touchIdTermsText;
    /**
     * Mirrors the isPreLoginValidated preference and is refreshed in onResume and
     * refreshTouchIdState. It picks the landing page, the fingerprint page layout and whether
     * Terms opens in activation mode.
     */
    private boolean touchIdValidated;
    /**
     * Set to Cipher.DECRYPT_MODE when the fingerprint button starts an unlock; loginWithTouchId
     * proceeds only when it holds that value.
     */
    private int touchIdMode = 2;
    /**
     * Counts ExchangeListTask reruns after failures; startLogin sets it back to 0.
     */
    private int loginRetryCount = 0;

    /**
     * True only when there is an active network that is connected or connecting; a null active
     * network gives false, and the login button then shows the no-network dialog.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }


    /**
     * Sizes the buffer from available(), fills it with one read and decodes it with the platform
     * default charset. Any IOException, such as a missing changelog.txt asset, is printed and
     * gives an empty string.
     */
    private String readChangelog() {
        StringBuilder changelogString = new StringBuilder();
        try {
            AssetManager am = getAssets();
            InputStream inputStream = am.open("changelog.txt");

            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            changelogString.append(new String(buffer));


        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return changelogString.toString();
    }


    /**
     * Starts TermsActivity marked as coming from login. isProceedTouchId is true when the
     * fingerprint page has not yet been validated, and it is passed on as IS_PROCEED_TOUCHID.
     */
    private void openTermsScreen(boolean isProceedTouchId) {
        Intent termIntent = new Intent();
        termIntent.setClass(LoginActivity.this, TermsActivity.class);
        termIntent.putExtra("FROM_LOGIN", true);
        termIntent.putExtra("IS_PROCEED_TOUCHID", isProceedTouchId);
        // The extra flag is set only for the fingerprint activation case; ordinary terms links
        // from the password page start the screen without it.
        if (isProceedTouchId)
            termIntent.setFlags(0x40000000);
        startActivity(termIntent);
    }

    /**
     * Copies group name, label, sectors, markets and index from the login response's exchange map by code.
     * Exchanges missing from the map keep their own values.
     */
    private void applyAccountDetails(List<Exchange> exchangeList) {
        for (Exchange exchange : exchangeList) {
            String exchangeCode = exchange.getExchangeCode();
            Exchange accountDetails = accountsByExchange.get(exchangeCode);
            if (accountDetails != null) {
                exchange.setGroupName(accountDetails.getGroupName());
                exchange.setLabel(accountDetails.getLabel());
                exchange.setSectors(accountDetails.getSectors());
                exchange.setMarketItems(accountDetails.getMarketItems());
                exchange.setSymbolCode(accountDetails.getSymbolCode());
            }
        }
    }

    /**
     * Sends the untrimmed text of the name field, possibly empty, to ForgetPasswordActivity as
     * USERNAME.
     */
    private void bindForgetPasswordLink() {
        forgetPasswordLabel = (TextView) findViewById(R.id.forgetPasswordLabel);
        forgetPasswordLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent forgetPasswordIntent = new Intent();
                forgetPasswordIntent.putExtra("USERNAME", usernameField.getText().toString());
                forgetPasswordIntent.setClass(LoginActivity.this, ForgetPasswordActivity.class);
                startActivity(forgetPasswordIntent);
            }
        });
    }

    /**
     * Makes the language icon visible and wires it to a single-choice dialog with English
     * preselected; choosing an item only dismisses the dialog. onResume calls this only when the
     * broker config has a language switch.
     */
    private void setupLanguageDialog() {
        languageImage = (ImageView) findViewById(R.id.img_language);
        languageImage.setVisibility(View.VISIBLE);

        languageImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                String[] items = new String[]{"English", "Chinese"};

                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle(getResources().getString(R.string.language_dialog_title))
                        .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog dialog = builder.create();
                // Showing is skipped while the activity is finishing, so the dialog is not
                // attached to a window that is being torn down.
                if (!isFinishing()) {
                    dialog.show();
                }

            }
        });
    }

    /**
     * Colours the underline and title of the selected tab and dims the other one; positions other
     * than 0 and 1 leave both tabs unchanged.
     */
    private void updatePagerTabs(int page) {
        switch (page) {
            case 0:
                normalUnderline.setBackgroundResource(R.color.secondary_theme_color);
                touchIdUnderline.setBackgroundResource(R.color.color_pager_title);

                loginPagerTitle.setTextColor(getResources().getColor(android.R.color.black));
                touchIdPagerTitle.setTextColor(getResources().getColor(R.color.color_pager_title));

                break;
            case 1:
                normalUnderline.setBackgroundResource(R.color.color_pager_title);
                touchIdUnderline.setBackgroundResource(R.color.secondary_theme_color);

                loginPagerTitle.setTextColor(getResources().getColor(R.color.color_pager_title));
                touchIdPagerTitle.setTextColor(getResources().getColor(android.R.color.black));

                break;
        }
    }

    /**
     * Binds the fingerprint page views and calls refreshTouchIdState before wiring listeners, so
     * from the start the page shows the activate or unlock layout that matches the stored flag.
     */
    private void setupTouchIdPage(View item2) {
        touchIdTermsText = (TextView) item2.findViewById(R.id.txt_touchid_terms);
        touchIdActivateButton = (Button) item2.findViewById(R.id.btnActivateTouchID);
        touchIdTitleText = (TextView) item2.findViewById(R.id.touchid_title);
        touchIdInfoText = (TextView) item2.findViewById(R.id.txt_touchid_info);
        fingerprintButton = (ImageButton) item2.findViewById(R.id.btn_fingerprint);

        refreshTouchIdState();

        // The terms link and the activate button both open terms with IS_PROCEED_TOUCHID equal to
        // !touchIdValidated; the button first requires a secure lock screen and an enrolled
        // fingerprint.
        touchIdTermsText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openTermsScreen(!touchIdValidated);
            }
        });

        touchIdActivateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (checkTouchIdAvailable()) {
                    openTermsScreen(!touchIdValidated);
                }
            }
        });

        // Unlocking needs both the validated flag and a usable fingerprint setup. Because &&
        // short-circuits, an unvalidated user only gets the log line, while a validated user with
        // no lock screen or fingerprint also sees the settings dialog.
        fingerprintButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (touchIdValidated && checkTouchIdAvailable()) {
                    touchIdMode = Cipher.DECRYPT_MODE;

                    // Initialize a KeyStore and a KeyGenerator
                    try {
                        // The key store and generator are fetched on every tap. createCipher and
                        // createSecretKey use these fields, so they must be set before any cipher
                        // is built.
                        keyStore = KeyStore.getInstance("AndroidKeyStore");
                    } catch (KeyStoreException e) {
                        throw new RuntimeException("Failed to get an instance of KeyStore", e);
                    }
                    try {
                        keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                    } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                        throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
                    }
                    // An empty EncryptedPassword means no password has been stored under the key,
                    // so no dialog is shown.
                    String encryptedPassword = prefs.getString("EncryptedPassword", "");
                    if (!encryptedPassword.equals("")) {
                        try {
                            // initCipher returns false when the key or IV cannot be used; for an
                            // invalid key, createCipher has already shown the re-activate dialog.
                            if (initCipher()) {
                                // Show the fingerprint dialog.
                                FingerprintDialogFragment fragment = new FingerprintDialogFragment();
                                // The dialog receives the decryption cipher already set up with
                                // the stored IV and is added under the tag myFragment.
                                fragment.setCipher(cipher);

                                fragment.show(getFragmentManager(), "myFragment");

                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    AppLogger.log("Activate TouchID First!");
                }
            }
        });
    }

    /**
     * Re-reads isPreLoginValidated and switches the page between its unlock form (title and
     * fingerprint terms link) and its activate form (title, activate button and info text). The
     * reset dialogs call it after clearing the flag so the page changes at once.
     */
    private void refreshTouchIdState() {
        touchIdValidated = prefs.getBoolean("isPreLoginValidated", false);
        updateLoginTitles();

        if (touchIdValidated) {
            touchIdTitleText.setText(getResources().getString(R.string.touchid_title_touch));
            touchIdActivateButton.setVisibility(View.GONE);
            touchIdInfoText.setVisibility(View.GONE);
            touchIdTermsText.setVisibility(View.VISIBLE);
        } else {
            touchIdTitleText.setText(getResources().getString(R.string.touchid_title_unlock));
            touchIdActivateButton.setVisibility(View.VISIBLE);
            touchIdInfoText.setVisibility(View.VISIBLE);
            touchIdTermsText.setVisibility(View.GONE);
        }
    }

    /**
     * The tutorial link appears only when the settings enable it and the tutorial has not been
     * seen. Tapping it opens TutorialActivity with LOGIN_TYPE SINGLE_LOGIN and finishes this
     * activity.
     */
    private void setupTutorialLink(View item) {
        TextView tutorialTextView = (TextView) item.findViewById(R.id.tv_tutorial);
        if (AppConfig.settings.isTutorialEnabled() && !AppConfig.tutorialSeen) {
            tutorialTextView.setVisibility(View.VISIBLE);
            tutorialTextView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(LoginActivity.this, TutorialActivity.class);
                    intent.putExtra("LOGIN_TYPE", "SINGLE_LOGIN");
                    LoginActivity.this.startActivity(intent);
                    finish();
                }
            });
        } else {
            tutorialTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Non-cancelable prompt with the given message. Settings opens the system security settings
     * with request code 0, and Cancel only dismisses. checkTouchIdAvailable uses it for both a
     * missing lock screen and missing fingerprints.
     */
    private void showSecuritySettingsDialog(String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent openSecuritySettings = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
                        startActivityForResult(openSecuritySettings, 0);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * Opens SelectBrokerHouseActivity with the given package name as PARAM_PACKAGE_NAME; the
     * broker selector on the password page passes the app's own package.
     */
    private void openBrokerHouseSelection(String packageName) {
        Intent brokerHouseIntent = new Intent();
        brokerHouseIntent.putExtra("PARAM_PACKAGE_NAME", packageName);
        brokerHouseIntent.setClass(LoginActivity.this, SelectBrokerHouseActivity.class);
        startActivity(brokerHouseIntent);
    }

    /**
     * The version button shows changelog.txt in a dialog. The layout is inflated with the
     * application context, and the title joins the change-log title and the version tag with a
     * space.
     */
    private void setupVersionButton() {
        Button btnVersion = (Button) findViewById(R.id.btnVersion);
        btnVersion.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LayoutInflater alertAdbShow = LayoutInflater.from(getApplicationContext());
                final View alertAdbView = alertAdbShow.inflate(R.layout.changelog_alert, null);
                TextView changelogText = (TextView) alertAdbView.findViewById(R.id.textmsg);
                changelogText.setText(readChangelog());
                new AlertDialog.Builder(LoginActivity.this).setView(alertAdbView)
                        .setTitle(LoginActivity.this.getResources().getString(R.string.login_change_log_title) + " " + LoginActivity.this.getResources().getString(R.string.version_tag))
                        .setPositiveButton(LoginActivity.this.getResources().getString(R.string.dialog_button_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            dialog.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                })
                        .create().show();
            }
        });
    }

    /**
     * Shown by createCipher when the stored key throws InvalidKeyException, which includes a key
     * invalidated after the enrolled fingerprints change. OK removes only isPreLoginValidated,
     * leaving the stored password, IV and username in place, and refreshes the page into its
     * activate form.
     */
    private void showFingerprintChangedDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            builder.setMessage("Registered fingerprints have been changed. Please re-activate TouchID!")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Clear saved prefs and flags
                            Editor editor = prefs.edit();
                            editor.remove("isPreLoginValidated");
                            editor.commit();

                            // Update to reflect change
                            refreshTouchIdState();
                        }
                    });

            AlertDialog alert = builder.create();
            if (!isFinishing()) {
                alert.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by LoginRequestTask when a fingerprint login fails with a 1109 ATP message. OK removes
     * the validated flag, the encrypted password, its IV and the stored username; with
     * EncryptedPassword gone, the fingerprint button opens no dialog until a new value is stored.
     */
    private void showTouchIdResetDialog(String errorMessage) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(errorMessage)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Editor editor = prefs.edit();
                        editor.remove("isPreLoginValidated");
                        editor.remove("EncryptedPassword");
                        editor.remove("EncryptedPasswordIV");
                        editor.remove("TOUCHID_USERNAME");

                        editor.commit();
                        refreshTouchIdState();
                        dialog.dismiss();
                    }
                }).create();
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * Opens QuoteActivity marked as coming from login; SessionSetupTask uses it unless it opens
     * the DMA screen instead.
     */
    private void openQuoteScreen() {
        Intent quoteIntent = new Intent();

        quoteIntent.putExtra("FROM_LOGIN", true);
        quoteIntent.setClass(LoginActivity.this, QuoteActivity.class);
        startActivity(quoteIntent);
    }

    /**
     * A validated user sees the fingerprint tab titled for login and loses the new-account and
     * blank labels; otherwise the tab is titled for activation and both labels show.
     */
    private void updateLoginTitles() {
        if (touchIdValidated) {
            newAccountText.setVisibility(View.GONE);
            blankText.setVisibility(View.GONE);
            touchIdPagerTitle.setText(getResources().getString(R.string.pager_title_login_touchid));
        } else {
            newAccountText.setVisibility(View.VISIBLE);
            blankText.setVisibility(View.VISIBLE);
            touchIdPagerTitle.setText(getResources().getString(R.string.pager_title_activate_touchid));
        }
    }

    /**
     * Any non-zero announcement count from the broker config shows the button, which opens
     * AnnouncementActivity marked as coming from login; a count of zero hides it.
     */
    private void updateAnnouncementButton() {
        if (AppConfig.brokerConfig.getAnnouncementCount() != 0) {
            announcementButton.setVisibility(View.VISIBLE);
            announcementButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(LoginActivity.this, AnnouncementActivity.class);
                    intent.putExtra("FROM_LOGIN", true);
                    startActivity(intent);
                }
            });
        } else {
            announcementButton.setVisibility(View.GONE);
        }
    }

    /**
     * The lock screen is checked before enrolled fingerprints, so a device lacking both gets only
     * the lock-screen message. Each failure shows one settings dialog and returns false, so
     * callers only need to test the result.
     */
    private boolean checkTouchIdAvailable() {
        // If the user has not configured any fingerprints, then show dialogue to configure
        if (!keyguardManager.isKeyguardSecure()) {
            // Show a message that the user hasn't set up a fingerprint or lock screen.
            showSecuritySettingsDialog("You need to enable lock screen and fingerprint first in Settings");
            return false;
        } else if (!fingerprintHelper.hasEnrolledFingerprints()) {
            showSecuritySettingsDialog("Register at least one fingerprint in Settings");
            return false;
        }
        return true;
    }

    /**
     * Generates an AES key in AndroidKeyStore for encryption and decryption, with CBC and PKCS7
     * padding, that requires user authentication before use. It needs keyGenerator from the
     * fingerprint button handler and returns null on any exception.
     */
    @SuppressLint("NewApi")
    @TargetApi(23)
    private SecretKey createSecretKey() {
        // Generate a new secret key
        try {
            // This alias must match the one that getSecretKey and createCipher look up, or the
            // stored password can no longer be decrypted.
            keyGenerator.init(new KeyGenParameterSpec.Builder("com.valrotia.android.stock",
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            return keyGenerator.generateKey();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads the key store and returns the existing key under the app alias, generating one when
     * none exists. Any key-store error is printed and gives null.
     */
    private SecretKey getSecretKey() {
        try {
            // AndroidKeyStore must be loaded with a null parameter before its entries can be read.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("com.valrotia.android.stock", null);
            if (key != null) {
                return key;
            } else {
                return createSecretKey();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void startLogin() {
        // Both values are trimmed. The login button has already rejected blank fields, so when
        // started from it they are non-empty here.
        username = usernameField.getText().toString().trim();
        password = passwordField.getText().toString().trim();
        rememberMe = rememberMeBox.isChecked();
        // Reset so each new password login gets the full set of ExchangeListTask retries.
        loginRetryCount = 0;
        // A password login is not a touch-ID login, whatever an earlier attempt was.
        loginType = null;
        AppConfig.touchIdLogin = false;

        // Empty the password field as soon as we can.
        passwordField.setText("");
        // A pending broker code and parameter held in AppConfig are copied to the broker config
        // only when the code is non-empty.
        if (AppConfig.pendingBrokerCode.length() > 0) {
            AppConfig.brokerConfig.setPendingBrokerCode(AppConfig.pendingBrokerCode);
            AppConfig.brokerConfig.setPendingBrokerParam(AppConfig.pendingBrokerParam);
        }

        if (AppConfig.settings.isE2eeEnabled()) {
            // if e2e, then do pre-login first!
            new PreLoginTask().execute(password);
        } else {
            new HandshakeKeyTask().execute();
        }
    }

    /**
     * Entry point for a password decrypted after fingerprint authentication. It mirrors startLogin
     * but takes the username from TOUCHID_USERNAME, marks the login type as B and sets
     * AppConfig.touchIdLogin, which later decides whether a 1109 ATP failure resets fingerprint
     * login.
     */
    public void loginWithTouchId(String decryptedPassword) {
        if (touchIdMode == Cipher.DECRYPT_MODE) {

            username = prefs.getString("TOUCHID_USERNAME", "");
            password = decryptedPassword;
            loginType = "B";
            AppConfig.touchIdLogin = true;

            if (AppConfig.settings.isE2eeEnabled()) {
                // if e2e, then do pre-login first!
                new PreLoginTask().execute(password);
            } else {
                new HandshakeKeyTask().execute();
            }
        }
    }

    /**
     * Records the package as both current and last used and clears the server key id, user
     * parameter bytes and QC session held in AppConfig. It then builds a new BrokerConfig by
     * reflection and loads it for the package while the progress dialog shows. If creating the
     * instance throws, AppConfig.brokerConfig stays null and the login button asks the user to
     * choose a broker.
     */
    public void loadBrokerConfig(String pkgName) {
        Log.d("LoginActivity", "preparing broker config: " + pkgName);
        SharedPreferences pref = getSharedPreferences("APP_DATA", 0); // 0 - for private mode
        Editor editor = pref.edit();
        editor.putString("CURRENT_PKG_NAME", pkgName);
        editor.putString("LAST_USED_PKG", pkgName);
        editor.commit();
        AppConfig.setServerKeyId(null);
        AppConfig.userParamBytes = null;
        AppConfig.qcSession = null;

        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }

            // A dialog that is already visible is dismissed before its message changes, so the
            // initialising message is shown afresh.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog.setMessage(getResources().getString(R.string.login_initialize));
            if (!isFinishing()) {
                progressDialog.show();
            }

            if (AppConfig.brokerConfig != null) {
                AppConfig.brokerConfig = null;
            }


            AppConfig.brokerConfig = (BrokerConfig) BrokerConfig.class.newInstance();
            AppConfig.brokerConfig.loadConfig(pkgName, getApplicationContext());

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides every optional link and unticks remember me, then shows each element that the current
     * broker config enables. It fills the username when remember me is stored and focuses the
     * first field that needs input. Later checks can override earlier ones, so the order of the
     * blocks below decides the final visibility of the terms labels.
     */
    public void repaintUI2() {
        // set default
        registerLabel.setVisibility(View.GONE);
        termLabel.setVisibility(View.GONE);
        forgetPasswordLabel.setVisibility(View.GONE);
        secondaryTermLabel.setVisibility(View.GONE);
        rememberMeBox.setVisibility(View.GONE);
        importantNoteText.setVisibility(View.GONE);
        openAccountLabel.setVisibility(View.GONE);
        openExternalLinkText.setVisibility(View.GONE);
        rememberMeBox.setChecked(false);

        passwordField.setText("");

        if (prefs.getBoolean("HAS_MULTI_LOGIN", false)) {
            brokerHouseLayout.setVisibility(View.VISIBLE);
        } else {
            brokerHouseLayout.setVisibility(View.GONE);
        }

        if (AppConfig.brokerConfig != null) {

            TextView txtPoweredByView = (TextView) findViewById(R.id.tvLoginPoweredBy);
            boolean showPoweredBy = AppConfig.settings.isPoweredByShown();
            txtPoweredByView.setVisibility(showPoweredBy ? View.VISIBLE : View.GONE);

            // Set Selected Broker Name
            selectedBrokerNameText.setText(brokerName);
            // The broker's login key is pushed into AppConfig on each repaint, so loading another
            // broker config also changes the key.
            AppConfig.setLoginKey(AppConfig.brokerConfig.getLoginKey());

            if (AppConfig.brokerConfig.hasRememberMe()) {
                rememberMeBox.setVisibility(View.VISIBLE);

                // Boolean.parseBoolean gives true only for true in any letter case, and a missing
                // stored value gives false. When the broker has no remember-me option, this field
                // keeps its earlier value.
                rememberMe = Boolean.parseBoolean(AppConfig.getStoredValue(this, AppConfig.brokerConfig.getBrokerPrefix() + "_IS_REMEMBER_ME"));
                rememberMeBox.setChecked(rememberMe);
            }

            String unameVal = "";
            if (rememberMe) {
                unameVal = AppConfig.getStoredValue(this, AppConfig.brokerConfig.getBrokerPrefix() + "_USER_NAME");
            }
            usernameField.setText(unameVal);

            updateAnnouncementButton();


            registerLabel.setVisibility(AppConfig.brokerConfig.showRegisterLink() ? View.VISIBLE
                    : View.GONE);
            forgetPasswordLabel.setVisibility(AppConfig.brokerConfig.showForgetPassword() ? View.VISIBLE
                    : View.GONE);


            // The terms label shows only when the term link is enabled and the register link is
            // not; with both enabled, the secondary label shows instead. Example: register true
            // and term true hide the terms label and show the secondary one; register false and
            // term true show the terms label and hide the secondary one. The non-short-circuit &
            // evaluates both getters.
            termLabel.setVisibility(AppConfig.brokerConfig.showRegisterLink() & AppConfig.brokerConfig.showTermLink() ? View.GONE
                    : AppConfig.brokerConfig.showTermLink() ? View.VISIBLE : View.GONE);

            secondaryTermLabel
                    .setVisibility(AppConfig.brokerConfig.showRegisterLink() & AppConfig.brokerConfig.showTermLink() ? View.VISIBLE
                            : View.GONE);


            /* update email label if is there are setting from configuration */
            if (AppConfig.brokerConfig.getEmail() != null && AppConfig.brokerConfig.getEmail().length() > 0) {
                // A configured email moves the terms link to the secondary label, which then
                // follows the term-link flag alone.
                emailLabel.setVisibility(View.VISIBLE);
                termLabel.setVisibility(View.GONE);
                secondaryTermLabel.setVisibility(AppConfig.brokerConfig.showTermLink() ? View.VISIBLE : View.GONE);
            }
            if (AppConfig.brokerConfig.getPhone() != null && AppConfig.brokerConfig.getPhone().length() > 0) {
                callUsLayout.setVisibility(View.VISIBLE);
            }
            importantNoteText
                    .setVisibility(AppConfig.brokerConfig.showImportantNote() ? View.VISIBLE
                            : View.GONE);


            // An open-account URL, and below it an external URL, forces the secondary label on and
            // the terms label off, overriding the choices above; both URLs are trimmed before the
            // length check.
            if (AppConfig.brokerConfig.getOpenAccountUrl().trim().length() > 0) {
                openAccountLabel.setVisibility(View.VISIBLE);
                termLabel.setVisibility(View.GONE);
                secondaryTermLabel.setVisibility(View.VISIBLE);
            }


            if (AppConfig.brokerConfig.getExternalUrl().trim().length() > 0) {
                openExternalLinkText.setVisibility(View.VISIBLE);
                openExternalLinkText.setText(AppConfig.brokerConfig.getExternalLinkText());
                termLabel.setVisibility(View.GONE);
                secondaryTermLabel.setVisibility(View.VISIBLE);
            }


        } else {
            AppLogger.log("repaintUI(): brokerConfigBean is null! UI not repainted!");
        }

        // The password is cleared again, and focus goes to the username when it is empty and
        // otherwise to the password, so a remembered user can type the password straight away.
        passwordField.setText("");
        if (usernameField.getText().length() == 0) {
            usernameField.requestFocus();
        } else {
            passwordField.requestFocus();
        }

        if (AppConfig.brokerConfig.showLoginLogo()) {
            loginBottomImage.setVisibility(View.VISIBLE);
        } else {
            loginBottomImage.setVisibility(View.GONE);
        }
    }


    /**
     * Wraps the exception in a message to errorHandler, so the error dialog is shown on the
     * handler's thread whichever thread calls this.
     */
    public void sendErrorMessage(Exception e) {
        Message msg = errorHandler.obtainMessage();
        msg.obj = e;
        errorHandler.sendMessage(msg);
    }

    /**
     * Tells the user there is no network; the OK button does nothing beyond closing the dialog.
     */
    public void showNoNetworkDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.login_error_no_network))
                    .setPositiveButton(getResources().getString(R.string.dialog_button_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
            AlertDialog alert = builder.create();
            if (!isFinishing()) {
                alert.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Base64-decodes the preference stored under keyName and decrypts it with the current cipher,
     * which must already be initialised for decryption. The bytes become a string through the
     * platform default charset. A padding or block-size failure shows a toast, logs the error and
     * returns null, so callers must check for null.
     */
    public String decryptStoredValue(String keyName) {
        String decryptedPassword = null;

        // Decrypt the stored value with the current cipher
        try {
            byte[] encryptedPassword = Base64.decode(prefs.getString(keyName, ""), Base64.DEFAULT);

            byte[] decryptedPasswordBytes = cipher.doFinal(encryptedPassword);

            decryptedPassword = new String(decryptedPasswordBytes);

        } catch (BadPaddingException | IllegalBlockSizeException e) {
            Toast.makeText(this, "Failed to decrypt the data with the generated key. "
                    + "Retry the purchase", Toast.LENGTH_LONG).show();
            Log.e("LoginActivity", "Failed to decrypt the data with the generated key." + e.getMessage());
            e.printStackTrace();
            return null;
        }

        return decryptedPassword;
    }

    /**
     * Prepares the state that does not need the layout: a progress dialog, the two default timeout
     * values, the APP_DATA preferences and the files path. The layout itself is built in onResume,
     * and any exception here is printed and swallowed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            progressDialog = new ProgressDialog(this);
            // The timeout list is cleared before 10 and 10000 are added, so creating the activity
            // again does not stack duplicate entries.
            AppConfig.timeouts.clear();
            AppConfig.timeouts.add("10");
            AppConfig.timeouts.add("10000");

            prefs = getSharedPreferences("APP_DATA", 0); // 0 - for private mode
            Editor editor = prefs.edit();
            // Parameters saved by an earlier LoginRequestTask are dropped, so none of them carry
            // over into a new login screen.
            editor.remove("ATP_USER_PARAM");
            editor.remove("ATP_PARAM_STRING");
            editor.commit();
            filesPath = getFilesDir().getPath();
            String localPlistPath = filesPath + "/" + PlistFileUtil.localPlistDir;
            String iconPath = filesPath + "/" + PlistFileUtil.iconDirName;

            // These five keys are passed to AppConfig.saveSettings with null values;
            // SessionSetupTask and TradeClientTask later read them through AppConfig.getPref when
            // choosing defaults.
            Map<String, String> keyMap = new HashMap<>();
            keyMap.put("EXCHANGE_CODE", null);
            keyMap.put("ACCOUNT_NO", null);
            keyMap.put("BranchCode", null);
            keyMap.put("TRADE_PREFERENCE_EXCHG_CODE", null);
            keyMap.put("TRADE_EXCHANGE_CODE", null);
            AppConfig.saveSettings(this, prefs, keyMap);
            keyMap.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops the static quote refresher when this activity pauses; it is null until a first session
     * has been set up.
     */
    @Override
    protected void onPause() {
        try {
            super.onPause();

            if (quoteStreamer != null) {
                quoteStreamer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on every resume. It reads the broker from the launch extras and either loads the broker
     * config or skips to the quote screen, depending on IsAppExit. It then rebuilds the whole
     * layout with setContentView, so every view field and listener is bound again each time.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();

            if (getIntent() != null) {
                Bundle bundle = getIntent().getExtras();
                // PARAM_PACKAGE_NAME may be absent, leaving packageName null; the LAST_USED_PKG
                // preference is then used when the config is loaded.
                packageName = bundle.getString("PARAM_PACKAGE_NAME");

                if (bundle.containsKey("BROKER_ID")) {
                    brokerId = bundle.getString("BROKER_ID");
                }
                if (bundle.containsKey("BROKER_NAME")) {
                    brokerName = bundle.getString("BROKER_NAME");
                }
            } else {
                packageName = AppConfig.defaultPackage;
            }

            AppLogger.log("debug: LoginActivity onResume(), pkg: " + packageName + ", brokerId=" + brokerId);
            Editor editor = prefs.edit();
            editor.putString("CURRENT_PKG_NAME", packageName);
            editor.commit();

            // IsAppExit defaults to true, so the first run loads the broker config.
            // SessionSetupTask writes false after a login. On a later resume, a live session
            // manager sends the user straight to QuoteActivity; without one, the flag is reset and
            // the config is loaded as usual.
            if (prefs.getBoolean("IsAppExit", true)) {
                // load broker config
                if (packageName == null) {
                    packageName = prefs.getString("LAST_USED_PKG", null);
                }

                // try to load the broker configuration to memory,
                loadBrokerConfig(packageName);

            } else {
                StockApplication application = (StockApplication) getApplication();

                // With no live session, the flag is reset and the broker config is loaded as in
                // the load branch.
                if (application.getSessionManager() == null) {
                    Editor prefsEditor = prefs.edit();
                    prefsEditor.putBoolean("IsAppExit", true);
                    prefsEditor.commit();
                    if (packageName == null) {
                        packageName = prefs.getString("LAST_USED_PKG", null);
                    }
                    loadBrokerConfig(packageName);
                } else {
                    Intent quoteIntent = new Intent();
                    quoteIntent.putExtra("FROM_LOGIN", true);
                    quoteIntent.setClass(LoginActivity.this, QuoteActivity.class);
                    startActivity(quoteIntent);
                }
            }

            // Falls back to the broker config's default id, which needs AppConfig.brokerConfig to
            // be set by loadBrokerConfig or an earlier session.
            if (brokerId == null) {
                brokerId = AppConfig.brokerConfig.getDefaultBrokerId();
            }

            // The layout is inflated here rather than in onCreate, so the pager and its pages are
            // recreated on every resume.
            setContentView(R.layout.login_screen);

            // Initialise Pager Layout and Titles
            loginTitleLayout = (LinearLayout) findViewById(R.id.loginTitleLBarLayout);
            normalLoginTitleLayout = (LinearLayout) findViewById(R.id.normalLoginTitleLayout);
            touchIdLoginTitleLayout = (LinearLayout) findViewById(R.id.touchIDLoginTitleLayout);
            loginPagerTitle = (TextView) findViewById(R.id.txtLoginPagerTitle);
            newAccountText = (TextView) findViewById(R.id.txtNew);
            blankText = (TextView) findViewById(R.id.txtBlank);
            touchIdPagerTitle = (TextView) findViewById(R.id.txtTouchIDPagerTitle);
            normalUnderline = findViewById(R.id.normalLoginPagerUnderline);
            touchIdUnderline = findViewById(R.id.touchIDPagerUnderline);

            // The validated flag is read before updateLoginTitles, which needs the title views
            // bound just above.
            touchIdValidated = prefs.getBoolean("isPreLoginValidated", false);
            updateLoginTitles();


            inflater = LayoutInflater.from(getApplicationContext());
            pageViews = new ArrayList<>();
            loginViewPager = (ViewPager) findViewById(R.id.login_viewpager);

            // Page views are inflated with the application context; LoginPagerAdapter binds their
            // contents later in instantiateItem.
            View item1 = inflater.inflate(R.layout.pager_login, null);
            View item2 = inflater.inflate(R.layout.pager_touchid, null);

            pageViews.add(item1);
            pageViews.add(item2);

            // The page-count choice below and the later checkTouchIdAvailable calls both rely on
            // these two services being set here.
            keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            fingerprintHelper = FingerprintManagerCompat.from(getApplicationContext());


            // Init Pager
            pagerAdapter = new LoginPagerAdapter();


            // The fingerprint page exists only when the settings enable it and the device reports
            // fingerprint hardware. Otherwise the tab bar is hidden and the pager has a single
            // page, so the fingerprint views and their listeners are not set up.
            if (AppConfig.settings.isTouchIdEnabled() && fingerprintHelper.isHardwareDetected()) {
                pagerAdapter.setPageCount(2);
            } else {
                loginTitleLayout.setVisibility(View.GONE);
                pagerAdapter.setPageCount(1);
            }


            // The page count is set before setAdapter so the pager reads the right count when it
            // attaches.
            loginViewPager.setAdapter(pagerAdapter);


            // A validated user lands on the fingerprint page with its tab highlighted.
            if (touchIdValidated) {
                loginViewPager.setCurrentItem(1, true);
                updatePagerTabs(1);
            }

            loginViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    AppLogger.log("debug==onPageSelected" + position);
                    currentPage = position;
                    updatePagerTabs(position);
                    // Moving to the fingerprint page hides the soft keyboard, using the window
                    // token of the focused view.
                    if (position == 1) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }

            });

            // Each tab header switches pages with a smooth scroll; onPageSelected then updates the
            // tab colours.
            normalLoginTitleLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    loginViewPager.setCurrentItem(0, true);
                }
            });

            touchIdLoginTitleLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    loginViewPager.setCurrentItem(1, true);
                }
            });

            setupVersionButton();
            bindForgetPasswordLink();

            // The language dialog is wired only for brokers whose config enables the language
            // switch.
            if (AppConfig.brokerConfig.hasLanguageSwitch()) {
                setupLanguageDialog();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the password page views, wires every link and button on that page, and finishes with
     * repaintUI2. LoginPagerAdapter calls it each time page 0 is instantiated.
     */
    public void showLoginScreen(View item) {
        usernameField = (EditText) item.findViewById(R.id.nameField);
        passwordField = (EditText) item.findViewById(R.id.passwordField);
        loginButton = (TextView) item.findViewById(R.id.loginButton);
        announcementButton = (Button) item.findViewById(R.id.announcementButton);
        // The no-suggestions input type keeps the keyboard from offering word suggestions for the
        // username.
        usernameField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        brokerHouseLayout = (LinearLayout) item.findViewById(R.id.btnBrokerHouse);
        selectedBrokerNameText = (TextView) item.findViewById(R.id.txtSelectedBrokerName);
        loginBottomImage = (ImageView) item.findViewById(R.id.imgLoginBottomText);
        rememberMeBox = (CheckBox) item.findViewById(R.id.cbRememberMe);
        registerLabel = (TextView) item.findViewById(R.id.registerLabel);
        termLabel = (TextView) item.findViewById(R.id.termLabel);
        secondaryTermLabel = (TextView) item.findViewById(R.id.secondary_term_link);
        importantNoteText = (TextView) item.findViewById(R.id.tv_important_note);
        emailLabel = (TextView) item.findViewById(R.id.emailLabel);
        callUsLayout = (LinearLayout) item.findViewById(R.id.ll_call_us);
        LinearLayout topSpacingLayout = (LinearLayout) item.findViewById(R.id.ll_top_spacing);
        openAccountLabel = (TextView) item.findViewById(R.id.openAccountLabel);
        openExternalLinkText = (TextView) item.findViewById(R.id.openExternalLink);

        // The password is cleared whenever the page is bound, and the broker selector shows only
        // when HAS_MULTI_LOGIN is stored as true.
        passwordField.setText("");
        if (prefs.getBoolean("HAS_MULTI_LOGIN", false)) {
            brokerHouseLayout.setVisibility(View.VISIBLE);
        } else {
            brokerHouseLayout.setVisibility(View.GONE);
        }
        usernameField.setSingleLine();


        // Checks run in order: a loaded broker config, a non-blank username, a non-blank password
        // and an active network. startLogin begins the task chain only when all of them pass. Each
        // of the first three failures shows a dialog that returns focus to the relevant control.
        loginButton.setOnClickListener(new View.OnClickListener() { // login button
            public void onClick(View v) {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);

                    if (AppConfig.brokerConfig == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                        builder.setMessage("Please choose a broker")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        brokerHouseLayout.requestFocus();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        if (!isFinishing()) {
                            alert.show();
                        }

                    } else {
                        if (usernameField.getText().toString().trim().length() == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                            builder.setMessage("Username must not be blank.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            usernameField.requestFocus();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            if (!isFinishing()) {
                                alert.show();
                            }

                        } else if (passwordField.getText().toString().trim().length() == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                            builder.setMessage("Password must not be blank.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            passwordField.requestFocus();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            if (!isFinishing()) {
                                alert.show();
                            }

                        } else {
                            if (!isNetworkAvailable()) {
                                showNoNetworkDialog();
                                // When offline, the typed password is discarded and no login is
                                // attempted.
                                passwordField.setText("");
                                return;
                            }
                            startLogin();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });


        registerLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent registerIntent = new Intent();
                registerIntent.setClass(LoginActivity.this, RegisterActivity.class);
                startActivity(registerIntent);
            }
        });
        termLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openTermsScreen(false);
            }
        });
        secondaryTermLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openTermsScreen(false);
            }
        });
        importantNoteText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The alert title is built from HTML so that it can carry its own colour through a
                // font tag.
                String alertTitle = "<font color='#790008'>"
                        + LoginActivity.this.getResources().getString(R.string.contra_alert_title)
                        + "</font>";
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle(Html.fromHtml(alertTitle))
                        .setMessage(
                                LoginActivity.this.getResources().getText(
                                        R.string.contra_alert_msg)).setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.dialog_button_close),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                AlertDialog dialog = builder.create();

                if (!isFinishing()) {
                    dialog.show();
                }
            }


        });
        emailLabel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The mailto intent targets the broker address; when no app handles it, the
                // exception is caught and the tap does nothing.
                String url = "mailto:" + AppConfig.brokerConfig.getEmail();
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse(url));
                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        callUsLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = AppConfig.brokerConfig.getPhone();
                // ACTION_DIAL only fills the dialler with the broker's number, so the user still
                // has to place the call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + url));
                startActivity(callIntent);
            }
        });

        openAccountLabel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = AppConfig.brokerConfig.getOpenAccountUrl();
                // The open-account link, and below it the external link, opens the broker URL in a
                // viewer; a missing handler is caught and ignored.
                Intent externalLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(externalLinkIntent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });
        openExternalLinkText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = AppConfig.brokerConfig.getExternalUrl();
                Intent externalLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(externalLinkIntent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        brokerHouseLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The selector opens the broker list for this app's own package name.
                openBrokerHouseSelection(getApplicationContext().getPackageName());
            }
        });

        rememberMeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rememberMe = isChecked;
            }
        });

        setupTutorialLink(item);


        // repaintUI2 runs last because it works on the views bound above and applies the current
        // broker config to them.
        repaintUI2();
    }

    /**
     * Builds an AES/CBC/PKCS7 cipher from the AndroidKeyStore key. Encrypt mode uses getSecretKey,
     * which creates the key if needed, and lets the cipher choose the IV; decrypt mode needs the
     * existing key and the IV saved under EncryptedPasswordIV. Any failure returns null. An
     * InvalidKeyException, which includes a permanently invalidated key, also shows the
     * fingerprint-changed dialog.
     */
    public Cipher createCipher(int cipherMode) {
        Cipher newCipher;
        try {
            // keyStore must already be assigned by the fingerprint button handler; load(null)
            // readies it for reading entries.
            keyStore.load(null);
            newCipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);

            if (cipherMode == Cipher.ENCRYPT_MODE) {
                newCipher.init(cipherMode, getSecretKey());
            } else { // Cipher.DECRYPT_MODE
                SecretKey keyspec = (SecretKey) keyStore.getKey("com.valrotia.android.stock", null);
                // The IV must be the bytes saved when the password was encrypted; with any other
                // IV, CBC decryption of the first block comes out wrong.
                byte[] ivBytes = Base64.decode(prefs.getString("EncryptedPasswordIV",
                        ""), Base64.DEFAULT);
                newCipher.init(cipherMode, keyspec,
                        new IvParameterSpec(ivBytes));
            }
            return newCipher;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            showFingerprintChangedDialog();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Prepares the field cipher for decryption. Callers must check the result before handing
     * cipher to FingerprintDialogFragment or decryptStoredValue.
     */
    public boolean initCipher() {

        // Each call replaces the field, so a failed attempt leaves cipher null rather than keeping
        // an older one.
        cipher = createCipher(Cipher.DECRYPT_MODE);
        return cipher != null;

    }

    // Listener callbacks are not used on the login screen.
    @Override
    public void onConnectionStatusChanged(boolean connected) {
    }

    @Override
    public void onStatusReceived(List<String> messages) {
    }

    @Override
    public void onQuotesReceived(List<StockQuote2> quotes) {
    }


    /**
     * Serves the pre-inflated pageViews to the ViewPager and binds each page's views when the page
     * is instantiated; pageCount is 1 or 2, as set in onResume.
     */
    private class LoginPagerAdapter extends PagerAdapter {

        /**
         * Defaults to two pages; both branches in onResume set it before the adapter is attached.
         */
        private int pageCount = 2;

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pageViews.get(position));
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pageViews.get(position), 0);
            // Binding happens at instantiation, after the page view has been added to the pager;
            // each re-instantiation binds the page again.
            switch (position) {
                case 0:
                    showLoginScreen(pageViews.get(position));
                    break;
                case 1:
                    setupTouchIdPage(pageViews.get(position));
                    break;
            }
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so an identity comparison identifies
            // the page.
            return view == object;
        }

        public void setPageCount(int count) {
            pageCount = count;
        }
    }


    /**
     * Final step. It opens the QC session, then starts the quote, polling and stream threads. It
     * fills StockApplication with exchanges and accounts, chooses the default exchange and trade
     * account, and opens the next screen.
     */
    private class SessionSetupTask extends AsyncTask<Void, Void, Exception> {

        private String key;
        private StringBuffer responseBuffer;


        @Override
        protected Exception doInBackground(Void... params) {
            // The two branches differ only in whether the handshake key comes from getKey or
            // getNewKey; the login and retries that follow are the same.
            if (!AppConfig.settings.isNewKeyMode()) {
                try {
                    // With AppConfig.maxRetries 2, this makes one call plus two retries, three
                    // calls at most, before ERROR_1026.
                    key = QcHttpConnectUtil.getKey();

                    while (retryCount < AppConfig.maxRetries && key == null) {
                        retryCount++;

                        key = QcHttpConnectUtil.getKey();
                    }
                    retryCount = 0; // Reset

                    if (key == null) {
                        throw new Exception("ERROR_1026-QC Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
                    }

                    // The key is kept globally as handshakeKey before the login uses it.
                    AppConfig.handshakeKey = key;
                    // Initial capacity of 25600 characters; the login writes the server's response
                    // here, and onPostExecute parses it for the exchange map.
                    responseBuffer = new StringBuffer(25600);
                    QcSession session = QcHttpConnectUtil.login(key, responseBuffer);

                    while (retryCount < AppConfig.maxRetries && session == null) {
                        retryCount++;

                        session = QcHttpConnectUtil.login(key, responseBuffer);
                    }
                    retryCount = 0; // Reset
                    if (session == null) {
                        throw new Exception("ERROR_1027-QC Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
                    }
                    AppConfig.qcSession = session;
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
            } else {
                // Alternate handshake
                try {
                    key = QcHttpConnectUtil.getNewKey();

                    while (retryCount < AppConfig.maxRetries && key == null) {
                        retryCount++;
                        key = QcHttpConnectUtil.getNewKey();
                    }
                    retryCount = 0; // Reset

                    if (key == null) {
                        throw new Exception("ERROR_1026-QC Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
                    }

                    AppConfig.handshakeKey = key;
                    responseBuffer = new StringBuffer(25600);
                    QcSession session = QcHttpConnectUtil.login(key, responseBuffer);

                    while (retryCount < AppConfig.maxRetries && session == null) {
                        retryCount++;

                        session = QcHttpConnectUtil.login(key, responseBuffer);
                    }
                    retryCount = 0; // Reset
                    if (session == null) {
                        throw new Exception("ERROR_1027-QC Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
                    }
                    AppConfig.qcSession = session;
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
            }
        } // doInBackground


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The message is updated only when the dialog is already showing from an earlier step.
            if (progressDialog.isShowing()) {
                progressDialog.setMessage(getResources().getString(R.string.login_step6));
            }
        }


        @Override
        protected void onPostExecute(Exception result) {
            super.onPostExecute(result);
            // A failure dismisses the dialog and reports the error; the user stays on the login
            // page and no thread has been started.
            if (result != null) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendErrorMessage(result);
                return;
            }

            AppConfig.quoteLoaded = false;
            String[] codes = {};


            // The refresher starts with no symbols and the REFRESH_RATE preference, which defaults
            // to 5; the listener is attached after start.
            int timerRefreshPeriod = prefs.getInt("REFRESH_RATE", 5);
            quoteStreamer = new QuoteRefresher2(AppConfig.qcSession.getServer(), codes, timerRefreshPeriod);
            quoteStreamer.start();
            quoteStreamer.setListener(LoginActivity.this);

            StockApplication application = (StockApplication) getApplication();
            application.setQuoteRefresher(quoteStreamer);


            AppSettings settings = new AppSettings();
            application.setSessionManager(settings);


            // start loading indicator, interval is 75% of the session capacity
            AppConfig.pollInterval = (int) Math.floor(AppConfig.qcSession.getAliveTimeout() * 0.75);
            // pollInterval is the session alive timeout times 0.75, rounded down; an alive timeout
            // of 50 gives 37. The poller is also registered with StockApplication.
            pollingThread = new LoadingIndicator(AppConfig.qcSession.getServer(),
                    AppConfig.pollInterval);
            pollingThread.start();
            pollingThread.setListener(LoginActivity.this);
            QuoteStream session;

            application.setLoadingIndicator(pollingThread);

            // parse out exchange map
            String responseString = responseBuffer.toString();
            // This responseBuffer is the task's own field, holding the QC login response, not the
            // activity's buffer from loginAtp.
            accountsByExchange = QuoteParser.parseExchangeMap(responseString);

            exchangeAccounts = new ArrayList<>();

            // Every subscribed account gets its name from AppLogger's exchange-name map; only
            // accounts whose trade exchange code appears in getExchangeNames go into
            // exchangeAccounts.
            for (Exchange account : subscribedAccounts) {
                String exchangeCode = account.getExchangeCode();
                account.setName((String) AppLogger.getExchangeNameMap().get(exchangeCode));
                if (account.getTradeExchangeCode() != null
                        && AppLogger.getExchangeNames().contains(account.getTradeExchangeCode())) {
                    exchangeAccounts.add(account);
                }
            }

            // Each visible exchange not already present gets a bare Exchange with its code,
            // display name, single alias and name. getVisibleExchanges and getExchangeNames are
            // read by the same index, so the two lists must stay parallel.
            for (int i = 0; i < AppLogger.getVisibleExchanges().size(); i++) {
                String exchangeCode = (String) AppLogger.getVisibleExchanges().get(i);
                boolean exchangePresent = false;
                for (Exchange account : exchangeAccounts) {
                    if (exchangeCode.equals(account.getExchangeCode())) {
                        exchangePresent = true;
                        break;
                    }
                }
                if (!exchangePresent) {
                    Exchange account = new Exchange();
                    account.setExchangeCode(exchangeCode);
                    account.setDisplayName((String) AppLogger.getExchangeNames().get(i));
                    List<String> aliases = new ArrayList<>();
                    aliases.add((String) AppLogger.getExchangeAliases().get(exchangeCode));
                    account.setAliases(aliases);
                    account.setName((String) AppLogger.getExchangeNameMap().get(exchangeCode));
                    exchangeAccounts.add(account);
                }
            }

            // StockApplication receives the accounts, exchanges and brokers, with loading and
            // ready both set to false.
            application = (StockApplication) getApplication();
            application.setTradeAccounts(tradeAccounts);
            application.setExchanges(exchangeAccounts);
            application.setBrokers(brokerList);
            application.setLoading(false);
            application.setReady(false);


            // The default exchange and account are chosen in up to three stages. The first takes
            // the saved exchange when it is among exchangeAccounts. The second takes the first
            // exchange account when a saved code is not found. The third applies when there is no
            // saved code or still no exchange, and takes the first visible exchange that is the
            // broker's primary or secondary one.
            String defaultExchange = AppConfig.getPref(LoginActivity.this, prefs, "EXCHANGE_CODE");
            String defaultAccount = AppConfig.getPref(LoginActivity.this, prefs, "ACCOUNT_NO");
            String defaultBranch = AppConfig.getPref(LoginActivity.this, prefs, "BranchCode");

            boolean isExchangeDefined = false;

            if (defaultExchange != null) {
                for (Exchange account : exchangeAccounts) {
                    String exchangeCode = account.getExchangeCode();
                    if (defaultExchange.equals(exchangeCode)) {
                        application.setExchange(account);
                        // The application's exchange code is the trade exchange code, not the
                        // display exchange code, and both trade preference keys are saved with it.
                        application.setExchangeCode(account.getTradeExchangeCode());

                        isExchangeDefined = true;
                        AppConfig.setCurrentExchange(defaultExchange);

                        Map<String, String> keyMap = new HashMap<>();
                        keyMap.put("TRADE_EXCHANGE_CODE", account.getTradeExchangeCode());
                        keyMap.put("TRADE_PREFERENCE_EXCHG_CODE", account.getTradeExchangeCode());
                        AppConfig.saveSettings(LoginActivity.this, prefs, keyMap);
                        keyMap.clear();

                        // Default Account exists in the Exchange?

                        List<TradeAccount> tradeAccountList = application.getTradeAccounts();

                        boolean hasDefaultAccount = false;
                        // The saved account number is matched against the trade accounts. With no
                        // match the first account is used, and noTradingAccount is true exactly
                        // when the list is empty.
                        if (defaultAccount != null) {
                            for (TradeAccount tradeAccount : tradeAccountList) {
                                if (defaultAccount.equals(tradeAccount.getAccountNo())) {
                                    application.setTradeAccount(tradeAccount);
                                    hasDefaultAccount = true;
                                    break;
                                }
                            }
                        }

                        if (!hasDefaultAccount && tradeAccountList.size() > 0) {
                            application.setTradeAccount(tradeAccountList.get(0));
                        }
                        boolean flag = false;
                        if (tradeAccountList.size() <= 0)
                            flag = true;
                        AppConfig.noTradingAccount = flag;
                        break;
                    }

                }
            }


            if (defaultExchange != null && !isExchangeDefined) {
                // Used when the saved exchange no longer exists: the first exchange account is
                // taken, with the same account selection as above.
                Exchange defaultAccount1 = exchangeAccounts.get(0);
                application.setExchange(defaultAccount1);
                application.setExchangeCode(defaultAccount1.getTradeExchangeCode());
                AppConfig.setCurrentExchange(defaultAccount1.getExchangeCode());

                Map<String, String> keyMap = new HashMap<>();
                keyMap.put("TRADE_EXCHANGE_CODE", defaultAccount1.getTradeExchangeCode());
                keyMap.put("TRADE_PREFERENCE_EXCHG_CODE", defaultAccount1.getTradeExchangeCode());
                AppConfig.saveSettings(LoginActivity.this, prefs, keyMap);
                keyMap.clear();

                List<TradeAccount> tradeAccountList = application.getTradeAccounts();
                // Check to see if default Account still exists
                boolean hasDefaultAccount = false;
                if (defaultAccount != null) {
                    for (TradeAccount tradeAccount : tradeAccountList) {
                        if (defaultAccount.equals(tradeAccount.getAccountNo())) {
                            application.setTradeAccount(tradeAccount);
                            hasDefaultAccount = true;
                            break;
                        }
                    }
                }
                if (!hasDefaultAccount && tradeAccountList.size() > 0) {
                    application.setTradeAccount(tradeAccountList.get(0));
                }
                boolean flag = false;
                if (tradeAccountList.size() <= 0)
                    flag = true;
                AppConfig.noTradingAccount = flag;


            }

            if (defaultExchange == null || application.getExchange() == null) {
                String defaultExchange2 = null;

                for (int i = 0; i < AppLogger.getVisibleExchanges().size(); i++) {
                    String exchangeCode = (String) AppLogger.getVisibleExchanges().get(i);

                    // The first visible exchange equal to the broker's primary or secondary
                    // exchange wins. Its Exchange and trade code stay null if no exchange account
                    // has that code.
                    if (exchangeCode.equals(AppConfig.brokerConfig.getPrimaryExchange()) ||
                            exchangeCode.equals(AppConfig.brokerConfig.getSecondaryExchange())) {
                        String tradeCode = null;
                        Exchange selectedAccount = null;
                        for (Exchange account : exchangeAccounts) {
                            if (account.getExchangeCode().equals(exchangeCode)) {
                                selectedAccount = account;
                                tradeCode = account.getTradeExchangeCode();
                                break;
                            }
                        }
                        defaultExchange2 = exchangeCode;

                        AppConfig.setCurrentExchange(defaultExchange2);

                        application.setExchange(selectedAccount);
                        application.setExchangeCode(tradeCode);
                        Map<String, String> keyMap = new HashMap<>();
                        keyMap.put("TRADE_EXCHANGE_CODE", tradeCode);
                        keyMap.put("TRADE_PREFERENCE_EXCHG_CODE", tradeCode);
                        AppConfig.saveSettings(LoginActivity.this, prefs, keyMap);
                        keyMap.clear();
                        break;
                    }

                }
                List<TradeAccount> tradeAccountList = application.getTradeAccounts();
                boolean hasDefaultAccount = false;
                if (defaultAccount != null) {
                    for (TradeAccount tradeAccount : tradeAccountList) {
                        // In this stage the saved account must match on both account number and
                        // branch code.
                        if (defaultAccount.equals(tradeAccount.getAccountNo()) && defaultBranch.equals(tradeAccount.getBranchCode())) {
                            application.setTradeAccount(tradeAccount);
                            hasDefaultAccount = true;
                            break;
                        }
                    }
                }

                if (!hasDefaultAccount && tradeAccountList.size() > 0) {
                    application.setTradeAccount(tradeAccountList.get(0));
                }
                boolean flag = false;
                if (tradeAccountList.size() > 0)
                    flag = false;
                else
                    flag = true;
                AppConfig.noTradingAccount = flag;


                // This stage writes all five keys back, so the next login's first stage can find
                // the chosen exchange, account and branch.
                Map<String, String> keyMap = new HashMap<>();
                keyMap.put("EXCHANGE_CODE", AppConfig.currentExchange);
                keyMap.put("ACCOUNT_NO", application.getTradeAccount() != null ? application.getTradeAccount().getAccountNo() : null);
                keyMap.put("BranchCode", application.getTradeAccount() != null ? application.getTradeAccount().getBranchCode() : null);
                keyMap.put("TRADE_PREFERENCE_EXCHG_CODE", application.getExchangeCode());
                keyMap.put("TRADE_EXCHANGE_CODE", application.getExchangeCode());
                AppConfig.saveSettings(LoginActivity.this, prefs, keyMap);
                keyMap.clear();

            }

            // Runs after the selection so that every exchange account, including the bare entries,
            // picks up details from the QC exchange map.
            applyAccountDetails(exchangeAccounts);

            // Mark the app as logged in
            AppConfig.loggedIn = true;
            AppConfig.appExiting = false;
            // IsAppExit false lets the next onResume go straight to QuoteActivity while
            // StockApplication still has a session manager; prefsEditor is the editor that
            // LoginRequestTask created.
            prefsEditor.putBoolean("IsAppExit", false);
            prefsEditor.commit();


            // The stream logs in with the username and the user parameter from the login request;
            // the byte form of the parameter is added only when the settings use it.
            session = new QuoteStream(username, userParam);
            if (AppConfig.settings.isUserParamInBytes()) session.setUserParamBytes(AppConfig.userParamBytes);
            session.start();
            session.setListener(LoginActivity.this);


            application.setQuoteStream(session);
            loginSession = session;

            // retrieve user preference settings for Trade
            AppConfig.initTradeSettings(LoginActivity.this, prefs);

            String viewQuantityMeasurement = AppConfig.getPref(LoginActivity.this, prefs, "VIEW_QUANTITY_MEASUREMENT");
            if (viewQuantityMeasurement != null && viewQuantityMeasurement.trim().length() > 0) {
                AppConfig.settings.setViewQuantityMeasurement(Integer.parseInt(viewQuantityMeasurement));

            }

            // DMAActivity opens only when the broker enables DMA and the login response's DMAFlag
            // is exactly Y; every other combination goes to the quote screen.
            if (AppConfig.brokerConfig.isDmaEnabled()) {
                if (AppConfig.dmaFlag != null) {
                    if (AppConfig.dmaFlag.equals("Y")) {
                        Intent dmaIntent = new Intent();
                        dmaIntent.setClass(LoginActivity.this, DMAActivity.class);
                        dmaIntent.putExtra("USERNAME", username);
                        dmaIntent.putExtra("USERPARAM", userParam);
                        dmaIntent.putExtra("SENDER_CODE", senderCode);
                        startActivity(dmaIntent);
                    } else {
                        openQuoteScreen();
                    }
                } else {
                    openQuoteScreen();
                }
            } else {
                openQuoteScreen();
            }
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Without remember me, the username is cleared from the login page left behind.
            if (!rememberMe) {
                usernameField.setText("");
            }
        }
    }


    /**
     * Sends the credentials and device details through ApiClient.loginAtp, then parses the
     * response into configuration, flags and exchanges. It either continues to ExchangeListTask or
     * stops for a forced password change or a blocked account.
     */
    private class LoginRequestTask extends AsyncTask<Void, Void, Exception> {

        @Override
        protected Exception doInBackground(Void... params) {
            Map<String, Object> fields = new HashMap<>();
            // USERPARAM_KEY carries whichever key HandshakeKeyTask fetched: the byte key or the
            // string session key, chosen by the same settings flag that task used.
            if (AppConfig.settings.isUserParamInBytes()) {
                fields.put("USERPARAM_KEY", encryptedKey);
            } else {
                fields.put("USERPARAM_KEY", sessionKey);
            }
            fields.put("USERNAME", username);
            // password is the encrypted form when PreLoginTask ran, and the trimmed plain text
            // otherwise.
            fields.put("PASSWORD", password);

            if (AppConfig.settings.isE2eeEnabled()) {
                fields.put("E2EERANDOMNUM", e2eRandomNum);
                fields.put("RSAPASSWORD", rsaPassword);
            }

            // Device details and the app version tag are sent with every login request.
            fields.put("PARAM_STR_DEVICE_OS_TYPE", DeviceUtil.getOsType());
            fields.put("PARAM_STR_DEVICE_OS_VERSION", DeviceUtil.getOsVersion());
            fields.put("PARAM_STR_DEVICE_MODEL", DeviceUtil.getDeviceModel());
            fields.put("PARAM_STR_DEVICE_CONNECTIVITY", DeviceUtil.getConnectivityType(LoginActivity.this));
            fields.put("PARAM_STR_SIM_OPERATOR_NAME", DeviceUtil.getSimOperatorName(LoginActivity.this));
            fields.put("PARAM_STR_EXTRA_INFO", getResources().getString(R.string.version_tag));
            fields.put("PARAM_STR_SCREEN_SIZE", DeviceUtil.getScreenSize(LoginActivity.this));
            fields.put("BROKER_ID", brokerId);

            // Login type, if set
            if (loginType != null) {
                fields.put("STR_LOGIN_TYPE", loginType);
            }

            // After a successful call, the request buffer becomes loginResponse and the response
            // buffer is stored as ATP_PARAM_STRING.
            StringBuffer requestBuffer = new StringBuffer(25600);
            responseBuffer = new StringBuffer();
            userParam = null;
            try {
                userParam = com.valrotia.android.stock.util.ApiClient.loginAtp(fields, requestBuffer,
                        responseBuffer);

            } catch (InvalidPasswordException e) {
                // An invalid password keeps its own exception so its message reaches the user. An
                // authentication failure becomes the generic ERROR_1040 handshake message, and any
                // other exception is returned unchanged.
                return e;
            } catch (FailedAuthenicationException e) {
                return new IOException("ERROR_1040-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
            } catch (Exception e) {
                return e;
            }
            loginResponse = requestBuffer.toString();

            return null;
        }


        @Override
        protected void onPostExecute(Exception result) {
            super.onPostExecute(result);
            // Errors stop the chain here after the progress dialog is closed.
            if (result != null) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // During a fingerprint login, a message containing 1109 ATP resets fingerprint
                // login instead of showing the plain error. String.valueOf turns a null message
                // into the text null, so contains is never called on null.
                if (AppConfig.touchIdLogin && String.valueOf(result.getMessage()).contains("1109 ATP")) {
                    String errorMessage = result.getMessage() + "\n\nYour password has been changed. Please re-activate TouchID!";

                    showTouchIdResetDialog(errorMessage);
                } else {
                    sendErrorMessage(result);
                }
                return;
            }


            // Properties.load reads key=value lines, so entries such as [SenderCode] are looked up
            // with their brackets. ISO-8859-1 is the encoding that Properties.load(InputStream)
            // expects.
            Properties loginMap = new Properties();

            // Account types and trade config are parsed before the properties load, so they are
            // set even if that load fails.
            AppConfig.accountTypes = ResponseParser.parseAccountTypes(loginResponse);
            AppConfig.tradeConfig = ResponseParser.parseTradeConfig(loginResponse);


            try {
                // An IOException reports the error but does not stop the method, which goes on
                // with whatever entries were read.
                loginMap.load(new ByteArrayInputStream(loginResponse.getBytes("ISO-8859-1")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                sendErrorMessage(e);
                e.printStackTrace();
            }
            senderCode = loginMap.getProperty("[SenderCode]");
            brokerCode = loginMap.getProperty("[BrokerCode]");
            AppConfig.dmaFlag = loginMap.getProperty("[DMAFlag]");


            // Payment codes are parsed only when [MapPaymentCode] is present, with the all-types
            // label put first; otherwise StockApplication gets an empty list.
            List paymentConfigs = new ArrayList<>();
            if (loginMap.containsKey("[MapPaymentCode]")) {
                paymentConfigs = ResponseParser.parsePaymentCodes(loginResponse);
                paymentConfigs.add(0, getString(R.string.all_pymt_type_label));
            }
            StockApplication application = (StockApplication) getApplication();
            application.setPaymentConfigs(paymentConfigs);


            // Flush cached accounts when a different user logs in
            String currentUser = prefs.getString("USER_NAME", null);

            // Cached accounts are flushed only when a previous user exists and differs. The stored
            // name is compared with the typed username ignoring case.
            if (currentUser != null) {
                if (!currentUser.equalsIgnoreCase(username)) {
                    // Flush cached accounts
                    AppConfig.cachedAccounts = null;
                }
            }

            // The user parameter, raw response, codes, username and remember-me flag are saved
            // before the flags are checked, so they are stored even when the login stops for a
            // forced change.
            prefsEditor = prefs.edit();
            prefsEditor.putString("ATP_USER_PARAM", userParam);
            prefsEditor.putString("ATP_PARAM_STRING", responseBuffer.toString());

            prefsEditor.putString("SENDER_CODE", senderCode);
            prefsEditor.putString("BROKER_CODE", brokerCode);
            prefsEditor.putString("USER_NAME", username);
            prefsEditor.putString("IS_REMEMBER_ME", String.valueOf(rememberMe));
            prefsEditor.commit();

            // Flag order: 0 is a forced password change, 1 a forced PIN change, 2 a blocked trader
            // (used only when the broker has a blocking check), and 3 the password expiry message.
            boolean[] booleanFlags = ResponseParser.parseBoolFlags(loginResponse);
            AppConfig.setForceChangePassword(booleanFlags[0]);
            AppConfig.setForceChangePin(booleanFlags[1]);
            boolean disableTrader = false;

            if (AppConfig.brokerConfig.hasBlockingCheck()) {
                disableTrader = booleanFlags[2];
            }

            boolean gotoHomePage = false;
            // Login continues only when neither change is forced and the trader is not blocked.
            if (!AppConfig.isForceChangePassword() && !AppConfig.isForceChangePin() && !disableTrader) {
                gotoHomePage = true;
            }

            if (gotoHomePage) {

                Map<String, String> keyMap = new HashMap<>();
                // Username and remember-me are saved under keys prefixed with the broker prefix,
                // which repaintUI2 reads back.
                keyMap.put(AppConfig.brokerConfig.getBrokerPrefix() + "_USER_NAME", username);
                keyMap.put(AppConfig.brokerConfig.getBrokerPrefix() + "_IS_REMEMBER_ME", String.valueOf(rememberMe));
                AppConfig.saveUserPrefs(LoginActivity.this, keyMap);


                StringBuffer accountBuffer = new StringBuffer();
                // parseExchanges returns the subscribed exchanges and writes broker text into
                // accountBuffer, from which the broker list is parsed.
                subscribedAccounts = ResponseParser.parseExchanges(loginResponse, accountBuffer);
                brokerList = ResponseParser.parseBrokers(accountBuffer.toString());


                if (loginMap.containsKey("[PaymentCfg_Payment]")) {
                    // Payment configs are parsed from the first [PaymentCfg_Payment] onward. For
                    // each exchange the keys CODE|B and CODE|Def are looked up; for exchange XX,
                    // both XX|B and XX|Def are added when present, each under its own payment
                    // code.
                    int mapAt = loginResponse.indexOf("[PaymentCfg_Payment]");
                    Map<String, PaymentConfig> paymentMap = ResponseParser.parsePaymentConfigs(loginResponse.substring(mapAt));
                    String[] modes = {"B", "Def"};

                    if (paymentMap.size() > 0) {
                        for (Exchange exchange : subscribedAccounts) {
                            String exchangeCode = exchange.getExchangeCode();

                            for (int i = 0; i < 2; i++) {
                                String configKey = exchangeCode + "|" + modes[i];
                                if (paymentMap.containsKey(configKey)) {
                                    PaymentConfig paymentConfig = paymentMap.get(configKey);
                                    exchange.addPaymentConfig(paymentConfig.getCode(), paymentConfig);
                                }
                            }
                        }
                    }
                }

                // Quote settings, general settings and, when the broker has them, extra config are
                // all taken from the same response.
                AppConfig.setQuoteSettings(ResponseParser.parseQuoteSettings(loginResponse));

                ResponseParser.parseSettings(loginResponse);

                if (AppConfig.brokerConfig.hasExtraConfig()) {
                    ResponseParser.parseExtraConfig(loginResponse);
                }

                // The chain continues to ExchangeListTask only when a user parameter came back.
                if (userParam != null) {
                    new ExchangeListTask().execute(false);
                }

            } else {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A blocked trader sees the broker's blocked message and stays on the login page.
                if (disableTrader) {
                    String warningMessage = AppConfig.brokerConfig.getBlockedMessage();

                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setMessage(warningMessage)
                            .setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    AlertDialog alert = builder.create();
                    if (!isFinishing()) {
                        alert.show();
                    }

                } else {

                    // Reaching here means a forced change without a block, so at least one force
                    // flag is true. PASSWORD_TYPE 0 means the password must change; 1 means only
                    // the PIN must change.
                    int type = 0;

                    Intent changePasswordIntent = new Intent();
                    if (!AppConfig.isForceChangePassword()) {
                        type = 1;
                    }
                    changePasswordIntent.putExtra("PASSWORD_TYPE",
                            type);
                    // Flag 3 adds the password expiry text as STATUS_MSG.
                    if (booleanFlags[3]) {
                        String statusMsg = getResources().getString(R.string.password_expiry_message);
                        changePasswordIntent.putExtra("STATUS_MSG", statusMsg);
                    }
                    changePasswordIntent.setClass(LoginActivity.this,
                            ChangePasswordActivity.class);
                    startActivity(changePasswordIntent);

                }
            }
        }      // onPostExecute

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog.isShowing()) {
                progressDialog.setMessage(getResources().getString(R.string.login_step3));
            }
        }


    } //LoginRequestTask

    /**
     * Fetches the user's trade accounts and checks them against the login's sender code. It then
     * adjusts the global exchange lists and default exchange and starts SessionSetupTask.
     */
    private class TradeClientTask extends AsyncTask<Void, Void, Exception> {
        boolean accountsValid = true;

        @Override
        protected Exception doInBackground(Void... params) {
            String responseString = null;
            Map<String, Object> fields = new HashMap<>();

            // The user parameter is sent in the same form, bytes or string, that the login used.
            if (AppConfig.settings.isUserParamInBytes()) {
                fields.put("USERPARAMINBYTE", AppConfig.userParamBytes);
            } else {
                fields.put("USERPARAM", userParam);
            }
            fields.put("SENDER_CODE", senderCode);
            try {
                // retry if fail
                responseString = com.valrotia.android.stock.util.ApiClient.fetchTradeClient(fields);
                // A null response is retried up to AppConfig.maxRetries times before ERROR_1025,
                // following the same pattern as the handshake tasks.
                while (retryCount < AppConfig.maxRetries && responseString == null) {
                    retryCount++;

                    responseString = com.valrotia.android.stock.util.ApiClient.fetchTradeClient(fields);
                }
                retryCount = 0;

                if (responseString == null) {
                    throw new Exception("ERROR_1025-Fail To Retrieve Trade Client.\nPlease try again later.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
                }
            } catch (FailedAuthenicationException fae) {
                fae.printStackTrace();
                return new IOException("ERROR_1040-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");

            } catch (Exception e) {
                return e;
            }

            tradeAccounts = ResponseParser.parseTradeAccounts(responseString);
            accountsValid = true;
            for (TradeAccount tradeAccount : tradeAccounts) {
                // An account with a null sender code is accepted; any non-null one that differs
                // from the login's sender code fails the whole fetch with ERROR_9981.
                if (null != tradeAccount.getSenderCode() && !tradeAccount.getSenderCode().equals(senderCode)) {
                    accountsValid = false;
                    break;
                }
            }

            if (!accountsValid) {
                return new Exception("ERROR_9981-Unexpected Error, please relogin again.");
            }

            return null;
        } //doInBackground


        @Override
        protected void onPostExecute(Exception result) {
            super.onPostExecute(result);
            if (result != null) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                sendErrorMessage(result);
                return;
            }
            // noTradingAccount is true exactly when the fetch returned no accounts.
            AppConfig.noTradingAccount = false;
            if (tradeAccounts.size() == 0) {
                AppConfig.noTradingAccount = true;
            }

            // The exchange lists are adjusted only for brokers with trade accounts. Extra
            // exchanges from each account are appended to the names list when absent, and MY is
            // removed from both lists when no account lists MY among its exchange codes.
            if (AppConfig.brokerConfig.hasTradeAccounts()) {
                visibleExchanges = AppLogger.getVisibleExchanges();
                exchangeNames = AppLogger.getExchangeNames();

                boolean iMyExchangeAccountExists = false;
                extraExchanges = new ArrayList<>();
                for (TradeAccount i : tradeAccounts) {
                    if (i.getExchangeCodes().contains("MY")) {
                        iMyExchangeAccountExists = true;
                    }
                    if (null != i.getExtraExchanges()) {
                        extraExchanges.addAll(i.getExtraExchanges());
                    }
                }

                // For example, accounts listing extra exchanges A and B, with A already in the
                // names list, add only B.
                if (null != extraExchanges) {
                    for (int i = 0; i < extraExchanges.size(); i++) {
                        if (!exchangeNames.contains(extraExchanges.get(i))) {
                            exchangeNames.add((String) extraExchanges.get(i));
                        }
                    }
                }

                // Hide the MY exchange when no account trades it
                if (iMyExchangeAccountExists == false) {
                    for (int i = 0; i < visibleExchanges.size(); i++) {
                        String tabName = (String) visibleExchanges.get(i);
                        if (tabName.equals("MY")) {
                            visibleExchanges.remove(i);
                        }
                    }
                    for (int i = 0; i < exchangeNames.size(); i++) {
                        String accountName = (String) exchangeNames.get(i);
                        if (accountName.equals("MY")) {
                            exchangeNames.remove(i);
                        }
                    }
                }

                AppLogger.setVisibleExchanges(visibleExchanges);
                AppLogger.setExchangeNames(exchangeNames);
            }

            // A saved EXCHANGE_CODE is mapped through AppConfig.exchangeCodes and given rank 80.
            // When there is no saved code, or it maps to nothing, the visible exchanges are
            // searched.
            String defaultExchange = AppConfig.getPref(LoginActivity.this, prefs, "EXCHANGE_CODE");
            AppConfig.defaultExchange = null;
            if (defaultExchange != null) {
                AppConfig.defaultExchange = AppConfig.exchangeCodes.get(defaultExchange);
                AppConfig.defaultRank = 80;
            }

            if (AppConfig.defaultExchange == null) {


                // The loop has no break, so when both the primary and the secondary exchange are
                // visible the later one in the list wins, and settings are saved for each match.
                for (int i = 0; i < AppLogger.getVisibleExchanges().size(); i++) {
                    String tempCode = (String) AppLogger.getVisibleExchanges().get(i);

                    if (tempCode.equals(AppConfig.brokerConfig.getPrimaryExchange()) ||
                            tempCode.equals(AppConfig.brokerConfig.getSecondaryExchange())) {
                        // The trade preference keys are saved with the exchange name at the same
                        // index, while EXCHANGE_CODE gets the visible code and the account and
                        // branch are cleared.
                        defaultExchange = (String) AppLogger.getExchangeNames().get(i);
                        AppConfig.defaultExchange = AppConfig.exchangeCodes.get(tempCode);
                        AppConfig.defaultRank = AppConfig.exchangeRanks.get(tempCode);
                        Map<String, String> keyMap = new HashMap<>();
                        keyMap.put("EXCHANGE_CODE", tempCode);
                        keyMap.put("ACCOUNT_NO", null);
                        keyMap.put("BranchCode", null);
                        keyMap.put("TRADE_PREFERENCE_EXCHG_CODE", defaultExchange);
                        keyMap.put("TRADE_EXCHANGE_CODE", defaultExchange);

                        AppConfig.saveSettings(LoginActivity.this, prefs, keyMap);
                        keyMap.clear();
                    }
                }

                // With no primary or secondary match, the first visible exchange and the first
                // name are used.
                if (AppConfig.defaultExchange == null) {
                    String primaryExchange = (String) AppLogger.getExchangeNames().get(0);
                    String exchangeSymbol = (String) AppLogger.getVisibleExchanges().get(0);
                    AppConfig.defaultExchange = AppConfig.exchangeCodes.get(exchangeSymbol);
                    AppConfig.defaultRank = AppConfig.exchangeRanks.get(exchangeSymbol);

                    Map<String, String> keyMap = new HashMap<>();

                    keyMap.put("EXCHANGE_CODE", exchangeSymbol);
                    keyMap.put("ACCOUNT_NO", null);
                    keyMap.put("BranchCode", null);
                    keyMap.put("TRADE_PREFERENCE_EXCHG_CODE", primaryExchange);
                    keyMap.put("TRADE_EXCHANGE_CODE", primaryExchange);
                    AppConfig.saveSettings(LoginActivity.this, prefs, keyMap);
                    keyMap.clear();
                }
            }

            // Override the default exchange with the preferred one, if any
            String preferred = AppConfig.brokerConfig.getPreferredExchange();
            // A non-blank preferred exchange from the broker config replaces
            // AppConfig.defaultExchange without touching the saved settings or the rank.
            if (preferred != null && preferred.trim().length() > 0) {
                AppConfig.defaultExchange = preferred;
            }

            new SessionSetupTask().execute();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog.isShowing()) {
                progressDialog.setMessage(getResources().getString(R.string.login_step5));
            }
        }


    }  // TradeClientTask

    /**
     * Fetches the exchanges the user subscribes to and publishes their codes, names, ranks,
     * currencies, groups and labels to AppConfig and AppLogger. It then sets display names on
     * subscribedAccounts and starts TradeClientTask. The Boolean argument goes to
     * SubscriptionFetcher.fetch and is true only on the last retry.
     */
    private class ExchangeListTask extends AsyncTask<Boolean, Void, Exception> {

        private SubscriptionFetcher exchangeFetcher;
        private List<SubscribedExchange> subscribedExchanges = null;
        /**
         * Ranks parsed from a successful response, keyed by exchange name; they override the rank
         * each SubscribedExchange carries.
         */
        private HashMap<String, Integer> exchangeRankMap = new HashMap<>();

        @Override
        protected Exception doInBackground(Boolean... params) {
            // The lookup name is the username, or brokerId/username when a broker id is set:
            // brokerId 12 and username user1 give 12/user1.
            String NAME = username;
            try {
                if (brokerId != null && brokerId.trim().length() > 0) {
                    NAME = brokerId + "/" + username;
                }
                String exchangePayload = exchangeFetcher.fetch(NAME, params[0]);
                // An OK response is stored and its ranks are parsed. Otherwise an error message
                // longer than one character after trimming is thrown, with the literal text null
                // replaced by ERROR_1041. A shorter message throws nothing, and the subscribed
                // list is read anyway.
                if (exchangeFetcher.isResponseOk(exchangePayload)) {
                    exchangeFetcher.storeResponse(exchangePayload);
                    exchangeRankMap = exchangeFetcher.parseRanks(exchangePayload);
                } else if (exchangeFetcher.getErrorMessage() != null && exchangeFetcher.getErrorMessage().trim().length() > 1) {
                    if (exchangeFetcher.getErrorMessage().equalsIgnoreCase("null")) {
                        throw new Exception("ERROR_1041-Failed To Gather User Subscribed Exchange List.\nKindly Ensure Neccessary Subscription Has Been Made.\nThanks.");
                    }
                    throw new Exception(exchangeFetcher.getErrorMessage());
                }
                subscribedExchanges = exchangeFetcher.getSubscribedExchanges();
            } catch (Exception e) {
                e.printStackTrace();
                return e;
            }

            return null;
        }


        @Override
        protected void onPostExecute(Exception result) {
            super.onPostExecute(result);

            // if fail
            if (result != null) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // startLogin resets loginRetryCount, so the first three failures rerun with false.
                // The next failure reruns once with true when the broker allows it, and otherwise
                // the error is shown.
                if (loginRetryCount < 3) {
                    // Counting attempts: failures at counts 0, 1 and 2 rerun with false, a failure
                    // at 3 reruns with true when allowed, and a failure at 4 shows the error, so
                    // at most five fetches are made per password login.
                    loginRetryCount++;
                    new ExchangeListTask().execute(false);
                } else {
                    // After 3 retries, retry with the flag set if the broker allows it
                    if (loginRetryCount == 3 && AppConfig.brokerConfig.canRetryExchange()) {
                        loginRetryCount++;
                        new ExchangeListTask().execute(true);
                    } else {
                        sendErrorMessage(result);
                    }
                }
                return;
            }

            // Parallel arrays indexed like subscribedExchanges; each entry's values are also
            // pushed into AppConfig and AppLogger by exchange name.
            String[] codes = new String[subscribedExchanges.size()];
            String[] names = new String[subscribedExchanges.size()];
            String[] groups = new String[subscribedExchanges.size()];
            String[] labels = new String[subscribedExchanges.size()];
            String[] aliases = new String[subscribedExchanges.size()];


            int[] ranks = new int[subscribedExchanges.size()];


            // The global lists are cleared before being rebuilt from this response, so exchanges
            // from an earlier login do not remain.
            if (AppLogger.getVisibleExchanges().size() != 0) {
                AppLogger.getVisibleExchanges().clear();
            }
            if (AppLogger.getExchangeNames().size() != 0) {
                AppLogger.getExchangeNames().clear();
            }

            Map<String, String> exchangeAliasMap = new HashMap<>();
            List<String> exchangeList = new ArrayList<>();
            // hasPrimaryAccount ends up true when any subscribed exchange has type 01.
            AppConfig.hasPrimaryAccount = false;
            for (int i = 0; i < subscribedExchanges.size(); i++) {
                SubscribedExchange exchange = subscribedExchanges.get(i);
                codes[i] = exchange.getCode();
                names[i] = exchange.getName();
                groups[i] = exchange.getGroup();
                // Each label reads as the description followed by the name in parentheses.
                labels[i] = exchange.getDescription() + " (" + exchange.getName() + ")";
                aliases[i] = exchange.getAlias();
                ranks[i] = exchange.getRank();
                if (exchangeRankMap.get(exchange.getName()) != null)
                    ranks[i] = exchangeRankMap.get(exchange.getName());

                // Add rank to AppConfig, if applicable
                AppConfig.setExchangeRank(names[i], ranks[i]);

                AppConfig.setExchangeCurrency(names[i], exchange.getFlag());
                AppConfig.setExchangeGroup(names[i], groups[i]);
                AppConfig.setExchangeLabel(names[i], labels[i]);
                AppLogger.putExchangeName(names[i], labels[i]);
                // exchangeList keeps each name once, in first-seen order, while the alias map
                // keeps the last alias seen for a repeated name.
                if (!exchangeList.contains(names[i])) {
                    exchangeList.add(names[i]);
                }
                exchangeAliasMap.put(names[i], aliases[i]);
                AppLogger.putExchangeCode(names[i], codes[i]);

                String type = exchange.getType();
                if (type.equals("01")) {
                    AppConfig.hasPrimaryAccount = true;
                }
            }

            // A tag and a code are added once per distinct name, in order, with the alias as the
            // tag.
            for (String exchange : exchangeList) {
                AppLogger.addExchangeTag(exchangeAliasMap.get(exchange));
                AppLogger.addExchangeCode(exchange);
            }
            exchangeAliasMap.clear();
            exchangeList.clear();


            // No exchange found
            if ((AppLogger.getExchangeNames().size() == 0) &&
                    (AppLogger.getVisibleExchanges().size() == 0)) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With both lists still empty there is nothing to show, so the login stops with
                // ERROR_1041.
                sendErrorMessage(new Exception("ERROR_1041-Failed To Gather User Subscribed Exchange List.\nKindly Ensure Neccessary Subscription Has Been Made.\nThanks."));
                return;
            }


            // Each subscribed account takes the exchange name at the index where its code appears
            // in the visible list, or its own code when it is not visible.
            for (Exchange account : subscribedAccounts) {
                String exchangeCode = account.getExchangeCode();
                boolean found = false;
                for (int i = 0; i < AppLogger.getVisibleExchanges().size(); i++) {
                    if (exchangeCode.equals(AppLogger.getVisibleExchanges().get(i))) {
                        account.setDisplayName((String) AppLogger.getExchangeNames().get(i));
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    account.setDisplayName(exchangeCode);
                }
            }

            new TradeClientTask().execute();
        }

        @Override
        protected void onPreExecute() {
            // The fetcher is built here, on the UI thread before doInBackground, from the broker's
            // exchange host, port and path.
            exchangeFetcher = new SubscriptionFetcher(AppConfig.brokerConfig.getExchangeHost(),
                    AppConfig.brokerConfig.getExchangePort(),
                    AppConfig.brokerConfig.getExchangePath());

            if (progressDialog.isShowing()) {
                progressDialog.setMessage(getResources().getString(R.string.login_step4));
            }
        }

    } // ExchangeListTask

    /**
     * Fetches the key that the login request carries. In byte mode it fetches a public key, then
     * key data for that key, then the user key, using the current or legacy endpoints depending on
     * SDK level; otherwise it fetches a single session key. Each fetch is retried up to
     * AppConfig.maxRetries times, and each step has its own error code.
     */
    private class HandshakeKeyTask extends AsyncTask<Void, Void, Exception> {
        @Override
        protected Exception doInBackground(Void... params) {
            try {
                if (AppConfig.settings.isUserParamInBytes()) {
                    // Key exchange for Android versions above 7.0
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {

                        // API levels above N use fetchPublicKey, fetchServerKeys and fetchUserKey;
                        // lower levels use the legacy variants below.
                        PublicKey publicKey = com.valrotia.android.stock.util.ApiClient.fetchPublicKey();

                        // The error codes name the failing step: 1005 for the public key, 1004 for
                        // the key data and 1002 for the user key; 1001 is the session key in
                        // string mode.
                        retryCount = 0;
                        while (retryCount < AppConfig.maxRetries && publicKey == null) {
                            retryCount++;
                            publicKey = com.valrotia.android.stock.util.ApiClient.fetchPublicKey();
                        }
                        retryCount = 0;

                        if (publicKey == null) {
                            throw new Exception("ERROR_1005-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
                        }

                        String[] keyData = com.valrotia.android.stock.util.ApiClient.fetchServerKeys(publicKey);
                        while (retryCount < AppConfig.maxRetries && keyData == null) {
                            retryCount++;
                            keyData = com.valrotia.android.stock.util.ApiClient.fetchServerKeys(publicKey);
                        }
                        retryCount = 0;

                        if (keyData == null) {
                            throw new Exception("ERROR_1004-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
                        }

                        // The first element of the key data is the server key id, which
                        // onPostExecute stores in AppConfig.
                        serverKeyId = keyData[0];
                        encryptedKey = com.valrotia.android.stock.util.ApiClient.fetchUserKey(keyData);
                        while (retryCount < AppConfig.maxRetries && encryptedKey == null) {
                            retryCount++;
                            encryptedKey = com.valrotia.android.stock.util.ApiClient.fetchUserKey(keyData);
                        }
                        retryCount = 0;
                        if (encryptedKey == null) {
                            throw new Exception("ERROR_1002-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
                        }
                    } else {
                        // Legacy key exchange for Android 7.0 and below
                        PublicKey publicKey = com.valrotia.android.stock.util.ApiClient.fetchLegacyPublicKey();
                        retryCount = 0;
                        while (retryCount < AppConfig.maxRetries && publicKey == null) {
                            retryCount++;
                            publicKey = com.valrotia.android.stock.util.ApiClient.fetchLegacyPublicKey();
                        }
                        retryCount = 0;

                        if (publicKey == null) {
                            throw new Exception("ERROR_1005-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
                        }

                        String[] keyData = com.valrotia.android.stock.util.ApiClient.fetchLegacyKeys(publicKey);
                        while (retryCount < AppConfig.maxRetries && keyData == null) {
                            retryCount++;

                            keyData = com.valrotia.android.stock.util.ApiClient.fetchLegacyKeys(publicKey);
                        }
                        retryCount = 0;
                        if (keyData == null) {
                            throw new Exception("ERROR_1004-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
                        }

                        serverKeyId = keyData[0];
                        encryptedKey = com.valrotia.android.stock.util.ApiClient.fetchLegacyUserKey(keyData);

                        while (retryCount < AppConfig.maxRetries && encryptedKey == null) {
                            retryCount++;
                            encryptedKey = com.valrotia.android.stock.util.ApiClient.fetchLegacyUserKey(keyData);
                        }
                        retryCount = 0;
                        if (encryptedKey == null) {
                            throw new Exception("ERROR_1002-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
                        }
                    }
                } else {


                    sessionKey = com.valrotia.android.stock.util.ApiClient.fetchSessionKey();

                    while (retryCount < AppConfig.maxRetries && sessionKey == null) {
                        retryCount++;

                        sessionKey = com.valrotia.android.stock.util.ApiClient.fetchSessionKey();
                    }
                    retryCount = 0;
                    if (sessionKey == null) {
                        throw new Exception("ERROR_1001-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
                    }
                }
            } catch (FailedAuthenicationException fae) {
                fae.printStackTrace();
                return new IOException("ERROR_1040-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");

            } catch (Exception e) {

                e.printStackTrace();
                return e;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Password logins without end-to-end encryption start the chain here, so this step
                // shows the dialog when it is not already up.
                progressDialog.setMessage(getResources().getString(R.string.login_step2));

                if (!isFinishing() && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Exception result) {
            super.onPostExecute(result);
            try {
                if (result != null) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    sendErrorMessage(result);
                    return;
                } else {
                    // The key is checked again before continuing; the server key id is stored only
                    // when set, and LoginRequestTask follows.
                    if (AppConfig.settings.isUserParamInBytes()) {
                        if (encryptedKey == null) {
                            return;
                        }
                    } else {
                        if (sessionKey == null) {
                            return;
                        }
                    }

                    // save server key id

                    if (serverKeyId != null) {
                        AppConfig.setServerKeyId(serverKeyId);
                    }

                    new LoginRequestTask().execute();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Runs only when end-to-end encryption is on. It requests handshake parameters and checks
     * their shape, then encrypts the plain password two ways before starting HandshakeKeyTask.
     */
    private class PreLoginTask extends AsyncTask<String, Void, Exception> {
        /**
         * The raw handshake text and the plain password passed in, kept for onPostExecute.
         */
        String responseData = null;
        String decryptedPassword = null;

        @Override
        protected Exception doInBackground(String... params) {
            try {
                responseData = com.valrotia.android.stock.util.ApiClient.requestHandshake();

                if (responseData == null) {
                    throw new Exception("ERROR_1037-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
                }
                // The response needs at least two CRLF-separated rows, and the data starts after
                // the first )= in the second row. For a row A(x)=1|2|3, indexOf gives 3, adding 2
                // gives 5, and the remaining 1|2|3 splits into three parts.
                String[] responseRows = responseData.split("\r\n");
                if (responseRows.length < 2) {
                    throw new Exception("ERROR_1042-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
                }
                String secondResponseRow = responseData.split("\r\n")[1];
                int startPos = secondResponseRow.indexOf(")=") + 2;

                String[] data = secondResponseRow.substring(startPos, secondResponseRow.length()).split("\\|");
                // This only checks shape: a tail made only of separators, such as ||, splits into
                // no parts and is rejected. onPostExecute parses the full text again with
                // ResponseParser.parseHandshake.
                if (data.length == 0) {
                    throw new Exception("ERROR_1042-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");

                }

                decryptedPassword = params[0];
            } catch (InvalidPasswordException e) {
                // An invalid password keeps its own exception; an authentication failure becomes
                // the generic ERROR_1040.
                e.printStackTrace();
                return e;

            } catch (FailedAuthenicationException fae) {
                fae.printStackTrace();
                return new IOException("ERROR_1040-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");

            } catch (Exception e) {
                e.printStackTrace();
                return e;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                // This first step shows the progress dialog; later steps update its message.
                progressDialog.setMessage(getResources().getString(R.string.login_step1));
                if (!isFinishing()) {
                    progressDialog.show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Exception result) {
            super.onPostExecute(result);
            try {

                if (result != null) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    sendErrorMessage(result);
                    return;
                } else {

                    AtpResponse atpResponse = ResponseParser.parseHandshake(responseData);
                    // password is replaced by the form NumberFormatter.encryptPassword builds from
                    // the handshake, which LoginRequestTask sends as PASSWORD.
                    password = NumberFormatter.encryptPassword(atpResponse, decryptedPassword);

                    // Store random num to preLoginResponse
                    e2eRandomNum = atpResponse.getRandomNumber();

                    // The RSA public key is rebuilt from the handshake's modulus, exponent and key
                    // id, and the plain password is encrypted with it as rsaPassword.
                    PublicKey publicKey = NumberFormatter.buildPublicKey(
                            atpResponse.getModulus(), atpResponse.getExponent(), atpResponse.getPublicKeyId());

                    rsaPassword = NumberFormatter.encryptRsa(publicKey, decryptedPassword);

                }

                // Reached only on success, since the error branch returns first; an exception
                // while encrypting is reported and the chain stops here.
                new HandshakeKeyTask().execute();

            } catch (Exception e) {
                e.printStackTrace();
                sendErrorMessage(e);
            }

        }

    }
    //PreLoginTask

}

/*
 * Runs a chain of background tasks that check a user ID and password with the server and then
 * prepare a keystore-backed AES cipher for fingerprint unlock. The activate button starts
 * PasswordEncryptTask when E2EE is enabled, otherwise HandshakeTask. HandshakeTask leads to
 * DeviceInfoTask and then to PreLoginTask, and each step starts the next from its onPostExecute.
 * The steps share state through activity fields: the user parameter, session key, sender code, the
 * E2EE values and one retry counter. On a successful pre-login, the keystore and key generator are
 * created, the cipher is initialised and handed to a FingerprintDialogFragment together with the
 * raw password; encryptAndStore then saves the encrypted password, its IV and the user name in the
 * APP_DATA preferences.
 */
package com.valrotia.android.stock.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.FailedAuthenicationException;
import com.valrotia.android.stock.InvalidPasswordException;
import com.valrotia.android.stock.ResponseParser;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.fingerprint.FingerprintDialogFragment;
import com.valrotia.android.stock.model.AtpResponse;
import com.valrotia.android.stock.util.ApiClient;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.util.NumberFormatter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import ph.com.utrade.stock.R;

/**
 * Every network step runs off the UI thread in an AsyncTask, and one shared ProgressDialog stays
 * open across the whole chain; its message changes per step, and it is dismissed when a step fails
 * or pre-login returns a result.
 */
public class ActivateTouchIDActivity extends MainActivity {

    private static final String TAG = ActivateTouchIDActivity.class.getSimpleName();
	private EditText userIdField, passwordField;
	private Button activateButton, proceedButton;
	private LinearLayout activateLayout, successLayout;

	private ProgressDialog progressDialog;

	/**
	 * password starts as the trimmed input; in E2EE mode PasswordEncryptTask replaces it with the
	 * result of NumberFormatter.encryptPassword before it is sent.
	 */
	private String username, password;
	/**
	 * senderCode comes from the DeviceInfoTask response; the other two are set only in E2EE mode
	 * and are sent only when E2EE is enabled.
	 */
	private String senderCode, rsaEncryptedPassword, e2eeRandomNum;
	/**
	 * This static is never assigned in this class; DeviceInfoTask sends whatever value it holds at
	 * that moment.
	 */
	public static String BROKER_ID;

	/**
	 * headerBuffer, responseBody and handshakeToken are filled by DeviceInfoTask.doInBackground
	 * and read in its onPostExecute.
	 */
	private StringBuffer headerBuffer;
    private String responseBody, handshakeToken;
    /**
     * One counter is shared by every retry loop, so each loop resets it to zero before the next
     * loop starts.
     */
    private int retryCount = 0;

    /**
     * Only one of publicKeyParam and encryptedUserParam is filled, depending on
     * isUserParamInBytes; sessionKey is filled only in the byte mode.
     */
    private String sessionKey = null;
    private String publicKeyParam = null;
    private byte[] encryptedUserParam = null;
	private SharedPreferences.Editor prefsEditor;
	private SharedPreferences prefs2;
	/**
	 * keyStore and keyGenerator stay null until a successful pre-login, so none of the key or
	 * cipher methods may be called before that point.
	 */
	private KeyStore keyStore;
	private KeyGenerator keyGenerator;
	/**
	 * Keeps the trimmed password as typed, before any E2EE change, because this is the value given
	 * to the fingerprint dialog.
	 */
	private String encryptPassword;
	private Cipher cipher;

	/**
	 * Creates an AES/CBC/PKCS7 key under the same alias that loadOrCreateKey looks up, and
	 * requires user authentication for it, so the cipher only works after a fingerprint check. A
	 * new key under that alias takes the place of the old one. Any failure returns null.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.M)
	private SecretKey generateKey() {
		try {
			keyGenerator.init(
					new KeyGenParameterSpec.Builder("com.valrotia.android.stock",
							KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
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
	 * Loads the Android keystore and returns the key stored under the alias; if there is none, it
	 * makes one with generateKey. Any keystore error is printed and gives null.
	 */
	private SecretKey loadOrCreateKey() {
		SecretKey secretKey;
		try {
			keyStore.load(null);
			secretKey = (SecretKey)keyStore.getKey("com.valrotia.android.stock", null);
			if (secretKey != null)
			{
				return secretKey;
			}
			return generateKey();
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

	/**
	 * getCipher returns null when the key cannot be used, for example when a
	 * KeyPermanentlyInvalidatedException (a subclass of InvalidKeyException) is thrown after the
	 * enrolled fingerprints change. A second attempt follows with a newly generated key, and true
	 * means the cipher is ready for encryption.
	 */
	private boolean initCipher() {
		cipher = getCipher(Cipher.ENCRYPT_MODE);
		if (cipher == null) {
			generateKey();
			cipher = getCipher(Cipher.ENCRYPT_MODE);
		}
		return cipher != null;
	}

	/**
	 * When OK is pressed, focus moves back to the given field so the user can correct it.
	 */
	private void showErrorDialog(String message ,final EditText field) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActivateTouchIDActivity.this);

		builder.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						field.requestFocus();
					}
				});
		AlertDialog alert = builder.create();
		// No dialog is shown while the activity is finishing, because its window may already be
		// gone.
		if (!this.isFinishing()) {
			alert.show();
		}
	}

	/**
	 * The algorithm string is AES/CBC/PKCS7Padding. Only ENCRYPT_MODE initialises the cipher with
	 * the stored or new key; any other mode returns a cipher that has not been initialised.
	 * Algorithm, padding, key, certificate or I/O errors give null.
	 */
	public Cipher getCipher(int cMode) {
		try {
			keyStore.load(null);
			Cipher mCipher = Cipher.getInstance(
					KeyProperties.KEY_ALGORITHM_AES + "/"
							+ KeyProperties.BLOCK_MODE_CBC + "/"
							+ KeyProperties.ENCRYPTION_PADDING_PKCS7);
			if ( cMode == Cipher.ENCRYPT_MODE) {
				SecretKey secretKey = loadOrCreateKey();
				mCipher.init(cMode, secretKey);
			}
			return mCipher;
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Switches from the input form to the success panel, whose Proceed button closes the activity;
	 * on failure only a console line is written.
	 */
	public void onFingerprintEncrypted(boolean success) {
		if (success) {
			System.out.println("Fingerprint encryption success!");
			activateLayout.setVisibility(View.GONE);
			successLayout.setVisibility(View.VISIBLE);
		} else {
			System.out.println("Fingerprint encryption error!");
		}
	}

    // shows error messages on the main thread
    final Handler messageHandler = new Handler() {

        // The Handler is built without a Looper, so it binds to the thread that creates the
        // activity, which is the main thread; errors sent from any thread are shown there.
        @Override
        public void handleMessage(Message message) {
            Exception e = (Exception) message.obj;

            DeviceUtil.showError(e, ActivateTouchIDActivity.this);
        }
    };

    // send error message to handler
    public void sendError(Exception e) {
        Message message = messageHandler.obtainMessage();
        message.obj = e;
        messageHandler.sendMessage(message);
    }

	/**
	 * Requires cipher to be initialised for encryption and already unlocked by authentication. The
	 * password bytes use the platform default charset. CBC makes a fresh IV at init, and it must
	 * be saved with the ciphertext, because decryption cannot work without it.
	 */
	public boolean encryptAndStore(String inputPassword) {
        try {
			byte[] encrypted = cipher.doFinal(inputPassword.getBytes());
			// The IV is read back from the cipher's own parameters, because it was chosen by the
			// cipher and not passed in.
			byte[] iv = cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
			String ivString = Base64.encodeToString(iv, Base64.DEFAULT);

			SharedPreferences.Editor editor = this.prefs2.edit();
			editor.putBoolean("isPreLoginValidated", true);
			editor.putString("EncryptedPassword", Base64.encodeToString(encrypted, Base64.DEFAULT));
			editor.putString("TOUCHID_USERNAME", this.username);
			editor.putString("EncryptedPasswordIV", ivString);

			// commit writes synchronously, so the stored values are present as soon as this
			// returns true.
			editor.commit();

            return true;
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            Toast.makeText(this, "Failed to encrypt the data with the generated key. Retry the purchase", Toast.LENGTH_LONG).show();
            Log.e(TAG, "Failed to encrypt the data with the generated key." + e.getMessage());
        } catch (InvalidParameterSpecException e) {
			e.printStackTrace();
		}
		return false;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title, icon and menu button views come from MainActivity and are set up by its
		// onCreate, so this call must come first.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate_touchid);

        this.titleView.setText("Activate TouchID");
        this.iconView.setImageResource(R.drawable.menuicon_acc_setting);
		menuButton.setVisibility(View.GONE);
		this.userIdField = (EditText) findViewById(R.id.nameField);
		this.passwordField = (EditText) findViewById(R.id.passwordField);
        this.activateButton = (Button) findViewById(R.id.btnActivateTouchID);
        this.activateLayout = (LinearLayout) findViewById(R.id.layout_activate);
        this.successLayout = (LinearLayout) findViewById(R.id.layout_success);
        this.proceedButton = (Button) findViewById(R.id.btnProceed);
		progressDialog = new ProgressDialog(this);

        this.prefs2  = this.getSharedPreferences("APP_DATA", Context.MODE_PRIVATE);
        this.prefsEditor = this.prefs2.edit();

        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user ID is checked before the password, so only the first blank field is
                // reported.
                if (userIdField.getText().toString().trim().length() == 0) {
                    showErrorDialog("User ID must not be blank",userIdField);
                }
                else {
                    if (passwordField.getText().toString().trim().length() == 0) {
                        showErrorDialog("Password must not be blank",passwordField);
                    }
                    else {
                        ((InputMethodManager) ActivateTouchIDActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(userIdField.getWindowToken(), 0);

                        username = ActivateTouchIDActivity.this.userIdField.getText().toString().trim();
                        password = ActivateTouchIDActivity.this.passwordField.getText().toString().trim();
                        // The raw password is copied before any E2EE step can change the password
                        // field.
                        encryptPassword = password;
                        // The password field is cleared at once, so the typed value stays only in
                        // memory for the rest of the chain.
                        ActivateTouchIDActivity.this.passwordField.setText("");

                        // With E2EE on, encryption runs first and HandshakeTask follows; with it
                        // off, the chain starts at the handshake.
                        if (AppConfig.settings.isE2eeEnabled()) {
                            new PasswordEncryptTask().execute(password);
                        } else {
                            new HandshakeTask().execute();
                        }
                    }
                }
            }
        });

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The success panel starts hidden and is shown only by onFingerprintEncrypted(true).
        successLayout.setVisibility(View.GONE);
    }

    // validates the credentials, then sets up the fingerprint key
	private class PreLoginTask extends AsyncTask<Void, Void, Exception> {
		/**
		 * deviceId is read on the UI thread in onPreExecute and used by doInBackground.
		 */
		private String deviceId = null;
		String response = null;

		@Override
		protected Exception doInBackground(Void... arg0) {
			Exception exception = null;
			Map<String, Object> urlParams = new HashMap<>();
			try {
				if (AppConfig.settings.isUserParamInBytes()) {
					urlParams.put("USERPARAM_KEY", encryptedUserParam);
				}
				else {
					urlParams.put("USERPARAM_KEY", publicKeyParam);
				}

				urlParams.put("USERNAME", username);

                if (AppConfig.settings.isE2eeEnabled()) {
					urlParams.put("E2EERANDOMNUM", e2eeRandomNum);
					urlParams.put("RSAPASSWORD", rsaEncryptedPassword);
				}

				// PASSWORD holds the E2EE-encrypted value when E2EE is on and the trimmed input
				// when it is off.
				urlParams.put("PASSWORD", password);
				urlParams.put("DEVICEID", deviceId);
				urlParams.put("SENDER_CODE", senderCode);

				response = ApiClient.preLogin(urlParams);

				// One first call plus up to maxRetries more while the response is null; for
				// example, with maxRetries of 3 there are at most 4 requests. A thrown exception
				// stops the loop at once.
				while (retryCount < AppConfig.maxRetries && response == null) {
					retryCount++;
					response = ApiClient.preLogin(urlParams);
				}

				retryCount = 0;

			} catch (Exception e) {
				exception = e;
				e.printStackTrace();
			}
			return exception;
		}

		protected void onPostExecute(Exception result) {
			super.onPostExecute(result);

			try {
				if (result == null) {
					if (progressDialog.isShowing() && ActivateTouchIDActivity.this.isFinishing() != true) {
                        progressDialog.dismiss();
                    }

					if (response != null && !response.isEmpty()) {
						Map<String, String> returnData = ResponseParser.parseKeyValues(response);

						String preLoginToken = returnData.get("PRE_LOGIN_TOKEN");
						String statusCode = returnData.get("STATUS_CODE");
						String statusMessage = returnData.get("STATUS_MSG");

						// Status code "0" means success: the token is saved and the fingerprint
						// key setup starts. Any other code clears the validation flag and shows
						// the server's message.
						if (statusCode.equals("0")) {
                            prefsEditor.putString("preLoginToken", preLoginToken);
                            prefsEditor.commit();
							// These instances are created only here, which is why the key methods
							// depend on a successful pre-login first.
							try {
								keyStore = KeyStore.getInstance("AndroidKeyStore");
							} catch (KeyStoreException e) {
								throw new RuntimeException("Failed to get an instance of KeyStore", e);
							}
							try {
								keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
							} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
								throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
							}
							// The dialog receives the cipher that is ready for encryption and the
							// raw password; if the cipher cannot be prepared, no dialog is shown
							// and nothing else happens.
							if (initCipher()) {
								FingerprintDialogFragment fragment = new FingerprintDialogFragment();
								Bundle args = new Bundle();
								args.putString("FINGERPRINT_DIALOG_TITLE", ActivateTouchIDActivity.this.getResources().getString(R.string.pager_title_activate_touchid));
								fragment.setArguments(args);
								fragment.setCipher(cipher);
								fragment.setPassword(encryptPassword);
								fragment.show(getFragmentManager(), "myFragment");
                            }
                        } else {
                            // The flag is set to false so a failed validation does not leave an
                            // earlier success in the preferences.
                            prefsEditor.putBoolean("isPreLoginValidated", false);
                            prefsEditor.commit();
                            showErrorDialog(statusMessage,passwordField);
                        }
					}
				} else {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					sendError(result);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// The device ID is read here, before doInBackground runs, so the request can carry
				// it.
				deviceId = DeviceUtil.getDeviceId(ActivateTouchIDActivity.this);

				if (progressDialog.isShowing()) {
					progressDialog.setMessage(getResources().getString(R.string.touchid_activate_progress4));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}

	// register device info
	private class DeviceInfoTask extends AsyncTask<Void, Void, Exception> {

		@Override
		protected Exception doInBackground(Void... arg0) {
			Exception exception = null;
			Map<String, Object> urlParams = new HashMap<String, Object>();

			if (AppConfig.settings.isUserParamInBytes()) {
				urlParams.put("USERPARAM_KEY", encryptedUserParam);
			}
			else {
				urlParams.put("USERPARAM_KEY", publicKeyParam);
			}

			urlParams.put("USERNAME", username);
			urlParams.put("PASSWORD", password);
			if (AppConfig.settings.isE2eeEnabled()) {
				urlParams.put("E2EERANDOMNUM", e2eeRandomNum);
				urlParams.put("RSAPASSWORD", rsaEncryptedPassword);
			}
			urlParams.put("PARAM_STR_DEVICE_OS_TYPE", DeviceUtil.getOsType());
			urlParams.put("PARAM_STR_DEVICE_OS_VERSION", DeviceUtil.getOsVersion());
			urlParams.put("PARAM_STR_DEVICE_MODEL", DeviceUtil.getDeviceModel());
			urlParams.put("PARAM_STR_DEVICE_CONNECTIVITY", DeviceUtil.getConnectivityType(ActivateTouchIDActivity.this));
            urlParams.put("PARAM_STR_SIM_OPERATOR_NAME", DeviceUtil.getSimOperatorName(ActivateTouchIDActivity.this));
            urlParams.put("PARAM_STR_EXTRA_INFO", getResources().getString(R.string.version_tag));
            urlParams.put("PARAM_STR_SCREEN_SIZE", DeviceUtil.getScreenSize(ActivateTouchIDActivity.this));
            urlParams.put("BROKER_ID", BROKER_ID);
			urlParams.put("STR_LOGIN_TYPE", "B");

			// Starts with room for 25 * 1024 characters; loginAtp writes the response body into
			// responseBuffer and the headers into headerBuffer.
			StringBuffer responseBuffer = new StringBuffer(25 * 1024);
			headerBuffer = new StringBuffer();
			handshakeToken = null;

            try {
                // The returned token decides in onPostExecute whether pre-login runs; it is reset
                // to null first so an older value from an earlier run cannot be reused.
                handshakeToken = ApiClient.loginAtp(urlParams, responseBuffer, headerBuffer);
            } catch (InvalidPasswordException e) {
                // unexpected exception -> present to screen
                exception = e;
            } catch (FailedAuthenicationException e) {
                // An authentication failure is turned into an IOException with a fixed message, so
                // the user sees a handshake error and not the raw cause.
                exception = new IOException("ERROR_1040-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
            } catch (Exception e) {
                exception = e;
            }

            if (exception != null) {
                return exception;
            }

			responseBody = responseBuffer.toString();

			return exception;
		}

		protected void onPostExecute(Exception result) {
			super.onPostExecute(result);

			super.onPostExecute(result);

			if (result == null) {
				Properties prop = new Properties();

				try {
					// Properties.load(InputStream) reads ISO-8859-1, so the body is encoded the
					// same way so that characters survive unchanged.
					prop.load(new ByteArrayInputStream(responseBody.getBytes("ISO-8859-1")));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					sendError(e);
					e.printStackTrace();
				}

				// The key includes the brackets, so a response line such as [SenderCode]=X gives
				// X.
				senderCode = prop.getProperty("[SenderCode]");

	            // Pre-login starts only when loginAtp returned a token; when it is null, nothing
	            // further happens here.
	            if (handshakeToken != null) {
	                new PreLoginTask().execute();
	            }
			} else {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				sendError(result);
			}
		}

		@Override
		protected void onPreExecute() {
			// update progress message
			super.onPreExecute();
			if (progressDialog.isShowing()) {
				progressDialog.setMessage(getResources().getString(R.string.touchid_activate_progress3));
			}
		}
	}

	/**
	 * Obtains the user parameter that later requests carry as USERPARAM_KEY. In byte mode this is
	 * a three-step exchange (public key, then server keys, then user key), each step retried while
	 * null and ending in its own error code; otherwise it is a single session-key fetch.
	 */
	private class HandshakeTask extends AsyncTask<Void, Void, Exception> {
		@Override
		protected Exception doInBackground(Void... arg0) {
			Exception exception = null;
			String[] keys;
			try {
				if (AppConfig.settings.isUserParamInBytes()) {
					PublicKey publicKey;
					// API levels above 24 use the newer fetch calls and lower levels use the
					// legacy ones; both paths keep the same order and the same error codes.
					if (Build.VERSION.SDK_INT > 24) {
						publicKey = ApiClient.fetchPublicKey();
						retryCount = 0;
						while ( retryCount < AppConfig.maxRetries && publicKey == null) {
							retryCount++;
							publicKey = ApiClient.fetchPublicKey();
						}

						// if handshake fail after retry, show error dialog
						retryCount = 0;
						if (publicKey == null) {
							throw new Exception("ERROR_1005-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
						}

						keys = ApiClient.fetchServerKeys(publicKey);
						while (retryCount < AppConfig.maxRetries && keys == null) {
							retryCount++;
							keys = ApiClient.fetchServerKeys(publicKey);
						}

						// if handshake fail after retry, show error dialog
						retryCount = 0;
						if (keys == null) {
							throw new Exception("ERROR_1004-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
						}

						// obtain session key
						sessionKey = keys[0];

						encryptedUserParam = ApiClient.fetchUserKey(keys);

						while (retryCount < AppConfig.maxRetries && encryptedUserParam == null) {
							retryCount++;
							encryptedUserParam = ApiClient.fetchUserKey(keys);
						}

						retryCount = 0;

						if (encryptedUserParam == null) {
							throw new Exception("ERROR_1002-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
						}
					}
					else {
						publicKey = ApiClient.fetchLegacyPublicKey();
						retryCount = 0;
						while ( retryCount < AppConfig.maxRetries && publicKey == null) {
							retryCount++;
							publicKey = ApiClient.fetchLegacyPublicKey();
						}

						// if handshake fail after retry, show error dialog
						retryCount = 0;
						if (publicKey == null) {
							throw new Exception("ERROR_1005-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
						}

						keys = ApiClient.fetchLegacyKeys(publicKey);
						while (retryCount < AppConfig.maxRetries && keys == null) {
							retryCount++;
							keys = ApiClient.fetchLegacyKeys(publicKey);
						}

						// if handshake fail after retry, show error dialog
						retryCount = 0;
						if (keys == null) {
							throw new Exception("ERROR_1004-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
						}

						// obtain session key
						sessionKey = keys[0];

						encryptedUserParam = ApiClient.fetchLegacyUserKey(keys);

						while (retryCount < AppConfig.maxRetries && encryptedUserParam == null) {
							retryCount++;
							encryptedUserParam = ApiClient.fetchLegacyUserKey(keys);
						}

						retryCount = 0;

						if (encryptedUserParam == null) {
							throw new Exception("ERROR_1002-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
						}
					}
				}
				else {
					//get public key param
					publicKeyParam = ApiClient.fetchSessionKey();

					while (retryCount < AppConfig.maxRetries && publicKeyParam == null) {
						retryCount++;
						publicKeyParam = ApiClient.fetchSessionKey();
					}

					retryCount = 0;

					// if handshake fail after retry, show error dialog
					if (publicKeyParam == null) {
						throw new Exception("ERROR_1001-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
					}
				}
			} catch (FailedAuthenicationException e) {
				e.printStackTrace();
				exception = new IOException("ERROR_1040-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
			} catch (Exception e) {
				e.printStackTrace();
				exception = e;
			}

			return exception;
		}

		protected void onPostExecute(Exception result) {
			super.onPostExecute(result);

			try {
				if (result == null) {
					// The check matches the mode used in doInBackground, so only the value that
					// was fetched has to be present; if it is missing, the chain stops here.
					if (AppConfig.settings.isUserParamInBytes() == true) {
						if (encryptedUserParam == null) {
							return;
						}
					} else {
						if (publicKeyParam == null) {
							return;
						}
					}

					//set session key
					if (sessionKey != null) {
						// sessionKey is set only in byte mode, so in the other mode the server key
						// id is left as it was.
						AppConfig.setServerKeyId(sessionKey);
					}

					// Device registration must come after the handshake, because it sends the user
					// parameter obtained here.
					new DeviceInfoTask().execute();
				} else {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					sendError(result);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				progressDialog.setMessage(getResources().getString(R.string.touchid_activate_progress2));

				// The dialog is shown here when the chain starts without E2EE; in E2EE mode
				// PasswordEncryptTask has already shown it.
				if (!ActivateTouchIDActivity.this.isFinishing() && !progressDialog.isShowing()) {
					progressDialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Checks that the E2EE handshake response is well formed; the actual encryption happens in
	 * onPostExecute on the UI thread, using the parsed response.
	 */
	private class PasswordEncryptTask extends AsyncTask<String, Void, Exception> {
		/**
		 * This password field hides the activity's field inside the task, so an unqualified
		 * password here means the raw input from params.
		 */
		String serverResponse = null, password = null;
		@Override
		protected Exception doInBackground(String... params) {
			Exception exception = null;

			try {
				serverResponse = ApiClient.requestHandshake();
				if (serverResponse == null) {
					throw new Exception("ERROR_1037-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
				}
				// The response must have at least two CRLF-separated lines, because the second one
				// holds the E2EE values.
				if (serverResponse.split("\r\n").length < 2) {
					throw new Exception("ERROR_1042-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
				}

				String e2eePart = serverResponse.split("\r\n")[1];
				// Takes everything after the first ")="; for example, a line "x)=a|b|c" gives
				// "a|b|c", which splits into three values. The split is used only to check that
				// the response is well formed.
				String e2eeValue = e2eePart.substring(e2eePart.indexOf(")=") + 2, e2eePart.length());
				String[] e2eeValues = e2eeValue.split("\\|");
				if (e2eeValues.length == 0) {
					throw new Exception("ERROR_1042-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
				}
				// The raw password is saved for onPostExecute only once the response has passed
				// every check.
				password = params[0];

			} catch (InvalidPasswordException e) {
				e.printStackTrace();
				exception = e;
			} catch (FailedAuthenicationException e) {
				e.printStackTrace();
				exception = new IOException("ERROR_1040-ATP Connection Handshake Fail.\nPlease try again later.\nIf problem persist, may contact our support for further assistance.\nThanks.");
			} catch (Exception e) {
				e.printStackTrace();
				exception = e;
			}

			return exception;
		}

		@Override
		protected void onPostExecute(Exception result) {
			super.onPostExecute(result);

			try {
				if (result == null) {
					// The full response is parsed again by ResponseParser to get the random
					// number, modulus, exponent and key id.
					AtpResponse atpResponse = ResponseParser.parseHandshake(serverResponse);

					// Writes to the activity's password field, so pre-login and device
					// registration send the encrypted form, while the task's own field still holds
					// the raw input.
					ActivateTouchIDActivity.this.password = NumberFormatter.encryptPassword(atpResponse, password);
					e2eeRandomNum = atpResponse.getRandomNumber();
					PublicKey e2eePublicKey = NumberFormatter.buildPublicKey(atpResponse.getModulus(), atpResponse.getExponent(), atpResponse.getPublicKeyId());
					// The RSA form is built from the raw input, not from the value just stored in
					// the activity.
					rsaEncryptedPassword = NumberFormatter.encryptRsa(e2eePublicKey, password);

					// The handshake starts only after every E2EE value is set, because later steps
					// read them.
					new HandshakeTask().execute();
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
					sendError(result);
				}
			} catch (Exception e) {
				e.printStackTrace();
				sendError(e);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				progressDialog.setMessage(getResources().getString(R.string.touchid_activate_progress1));

				// Here the dialog is shown without checking whether it is already showing, since
				// this task is always the first step when E2EE is on.
				if (!ActivateTouchIDActivity.this.isFinishing()) {
					progressDialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

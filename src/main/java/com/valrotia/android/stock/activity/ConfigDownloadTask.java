/*
 * Fetches a configuration file in the background for a given key and version, falling back to a
 * stored copy or a bundled asset when the server or network can't supply one. onPreExecute shows
 * the caller's progress dialog on the main thread, doInBackground requests the check URL and
 * writes the response body into the config directory under the app's files directory, and
 * onPostExecute dismisses the dialog and either calls the listener or shows a blocking error
 * dialog. The task returns an Exception instead of throwing one, and null means a usable config
 * file is in place. The context must be an Activity, because the error dialog casts it to one.
 */
package com.valrotia.android.stock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.util.PlistFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import ph.com.utrade.stock.R;

public class ConfigDownloadTask extends AsyncTask<String, Void, Exception> {

    public interface ConfigReadyListener {
        void onConfigReady();
    }

	/**
	 * Set from the execute parameters in doInBackground, not in the constructor.
	 */
	private String configKey;
	private String version;
	private String sourceActivity;
	private final ConfigReadyListener listener;

	private ProgressDialog progressDialog;
	private Context context;
    private String filesDir;
    private String configDir;
	private String fileName;

	public ConfigDownloadTask(Context context, ProgressDialog progressDialog, ConfigReadyListener listener) {
		this.context = context;
		this.progressDialog = progressDialog;
		this.listener = listener;

        filesDir = context.getFilesDir().getPath();
        configDir = filesDir + '/' + PlistFileUtil.localPlistDir;
	}

	/**
	 * Returns true if the file already exists in configDir; otherwise copies the same-named file
	 * from the asset directory and returns true after the copy call. Returns false when there is
	 * no asset, or when listing the assets throws.
	 */
	private boolean ensureConfigFile(String configKey) {

		System.out.println("checkPlistFileInStorage: " + configKey);
        String newConfigFileName = PlistFileUtil.configFileName(configKey);
        File newConfigFile = new File(configDir, newConfigFileName);

        if( ! newConfigFile.exists()) {
            try {           // look for asset file
                List<String> assetFiles = Arrays.asList(context.getResources().getAssets().list(PlistFileUtil.assetPlistDir));

                if(assetFiles.contains(newConfigFileName)) {        //  verify if there's an asset for this config
                    PlistFileUtil.copyAssetFile(context, PlistFileUtil.assetPlistDir + '/' + newConfigFileName, configDir + '/' + newConfigFileName);
                    return true;
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
            return false;       // no stored file and no asset
        }
		return true;
	}

	/**
	 * A connection that is still connecting counts as available, so it takes the HTTP path, where
	 * an IOException still falls back to ensureConfigFile.
	 */
	private boolean isNetworkAvailable() {

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * Non-cancelable dialog whose OK button finishes the activity. It is shown only if the
	 * activity isn't already finishing, and any failure while building it is printed and ignored.
	 */
	private void showErrorDialog(String message) {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(message).setCancelable(false).setPositiveButton(context.getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					((Activity) context).finish();
				}
			});

			AlertDialog alert11 = builder.create();

			if (!((Activity) context).isFinishing())
				alert11.show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Exception doInBackground(String... params) {

		boolean isSuccess = false;

		// Callers must pass at least three values in this order: key, version, source activity
		// name. These reads sit outside the try, so fewer values throw instead of returning an
		// exception.
		configKey = params[0];
		version = params[1];
		sourceActivity = params[2];

		fileName = PlistFileUtil.configFileName(configKey);

		HttpURLConnection conn = null;
		InputStream is = null;

		// Built by plain concatenation, so key "abc" and version "3" give configCheckUrl +
		// "?id=abc&ver=3&device=A".
		String hitJSPURL = AppConfig.configCheckUrl + "?id=" + configKey + "&ver=" + version + "&device=A";

		Log.d("CheckPlistTask", "HitJspCheckPlist: " + hitJSPURL);

		try {
			// An InterruptedException from this sleep lands in the generic catch and is returned
			// as the task's error.
			if (sourceActivity.equalsIgnoreCase("SplashScreenActivity")) {
				Thread.sleep(2000L);
			}

			// Offline, no request is made, and the outcome depends only on whether a stored or
			// bundled file exists.
			if (!isNetworkAvailable()) {

				if(ensureConfigFile(configKey)) {
					return null;
				} else {
					// Caught by the generic catch below and returned. onPostExecute then shows its
					// own copy of this message.
					throw new Exception("ERROR_1044-Failed to get configuration file. Please check your network connection and try again! \nIf problem persist, may contact our support for further assistance.\nThanks.");
				}

			} else {

				URL myUrl = new URL(hitJSPURL);
				conn = (HttpURLConnection) myUrl.openConnection();
				conn.connect();

				Integer responseCode = conn.getResponseCode();

				Log.d("Login", "ResponseCode : " + responseCode);

				// Only a 200 response writes the body, so isSuccess stays false for any other
				// code.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					is = conn.getInputStream();
					isSuccess = PlistFileUtil.writeToExternalFile(is, configDir, fileName);
				}

				// Because isSuccess is false for every non-200 code, this fallback also covers
				// codes such as 500, not only 404 and 304. A 304 therefore keeps whatever copy is
				// already stored.
				if (responseCode == HttpURLConnection.HTTP_NOT_FOUND || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED || !isSuccess) {

					if(ensureConfigFile(configKey)) {
						return null;
					} else {
						throw new Exception("ERROR_1044-Failed to get configuration file. Please check your network connection and try again! \nIf problem persist, may contact our support for further assistance.\nThanks.");
					}
				}
			}

			return null;

		} catch (IOException e1) {

			// Connect and read failures count as success whenever a stored or bundled file exists.
			// The exception is returned only when neither exists.
			System.out.println("IOException!");

			if(ensureConfigFile(configKey)) {
				return null;
			} else {
				e1.printStackTrace();
				return e1;
			}

		} catch (Exception e) {

			// Reached by the interrupted sleep and by the thrown no-file exceptions above.
			e.printStackTrace();
			return e;

		} finally {

			// Runs on every path, including the early null returns.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Exception exception) {
		super.onPostExecute(exception);

		try {
			// Guarded because the dialog's window may already be gone by the time the task
			// finishes.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Every exception produces the same generic message, and the listener runs only when
		// doInBackground returned null.
		if (exception != null) {
			showErrorDialog("ERROR_1044-Failed to get configuration file. Please check your network connection and try again! \nIf problem persist, may contact our support for further assistance.\nThanks.");
		} else {

            listener.onConfigReady();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog is non-cancelable, so it stays up until onPostExecute dismisses it.
		progressDialog.setMessage(context.getResources().getString(R.string.splash_fetch_config));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
}

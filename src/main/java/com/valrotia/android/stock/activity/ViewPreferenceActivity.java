/*
 * Screen that lets the user choose whether quantities are shown in lots or units, while keeping
 * the application's shared QuoteStream running and reacting to its status messages. onCreate
 * reuses or creates that stream and registers this activity as its listener. onStatusReceived
 * posts each status list to messageHandler, so session-expiry handling runs on the main thread. A
 * radio selection updates AppConfig.settings at once, showQuantityMeasurement mirrors the setting
 * in the views, and onPause writes it to the "APP_DATA" preferences and pauses the stream, which
 * onResume resumes.
 */
package com.valrotia.android.stock.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.MainActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ph.com.utrade.stock.R;

public class ViewPreferenceActivity extends MainActivity implements QuoteStream.QuoteListener {

	private ProgressDialog progressDialog;
	private QuoteStream configThread;

	private RadioGroup quantityGroup;
	private TextView quantityDescView;
	private RadioButton lotButton;
	private RadioButton unitButton;

	@SuppressWarnings("unchecked")
	final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			List<String> nodes = (List<String>) msg.obj;

			if (nodes != null && nodes.size() > 2 && !nodes.get(2).equals("0")) {

				if (menuController.isShowing())
					menuController.dismiss();

				if (configThread != null)
					configThread.stop();

				AppLogger.clear();

				if (!isFinishing())
					showSessionExpired(nodes.get(1));
			}
		}
	};

	@Override
	public void onStatusReceived(List<String> nodes) {

		// The handler was created on the main thread, so posting here moves the UI work onto that
		// thread.
		Message message = messageHandler.obtainMessage();
		message.obj = nodes;
		messageHandler.sendMessage(message);
	}

	/**
	 * Reads the lot button's checked state rather than the current setting, storing "1" for lots
	 * or "0" for units under VIEW_QUANTITY_MEASUREMENT. Failures are printed and ignored.
	 */
	public void saveQuantityPreference() {

		Map<String, String> appPreferencesMap = new HashMap<String, String>();

		try {
			SharedPreferences appPreferences = getSharedPreferences("APP_DATA", Context.MODE_PRIVATE);

			RadioButton lotMeasrurement = (RadioButton) findViewById(R.id.rbViewQtyInLot);

			AppConfig.settings.setViewQuantityMeasurement(lotMeasrurement.isChecked() ? 1 : 0);

			appPreferencesMap.put("VIEW_QUANTITY_MEASUREMENT", String.valueOf(AppConfig.settings.getViewQuantityMeasurement()));

			AppConfig.saveSettings(this, appPreferences, appPreferencesMap);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			appPreferencesMap.clear();
		}
	}

	/**
	 * Swallows exceptions so that onResume can go on to dismiss its progress dialog.
	 */
	public void refreshQuantityView() {

		try {

			showQuantityMeasurement();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {

			super.onCreate(savedInstanceState);

			setContentView(R.layout.view_preferences);

			titleView.setText(getResources().getString(R.string.view_pref_module_title));
			iconView.setImageResource(AppConfig.settings.getIconResource());

			// The stream is shared through the application object, so an existing one is reused
			// instead of starting a second one.
			configThread = ((StockApplication) getApplication()).getQuoteStream();
			if (configThread == null) {
				// While the app is exiting, no stream is created and configThread stays null, so
				// the later null checks skip it.
				if (AppConfig.appExiting) {
					finish();
				} else {
					// Missing user name or user param preferences default to empty strings. The
					// byte form of the param is set before start.
					configThread = new QuoteStream(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));
	                if(AppConfig.settings.isUserParamInBytes())
	                	configThread.setUserParamBytes(AppConfig.userParamBytes);
	                configThread.start();
					((StockApplication) getApplication()).setQuoteStream(configThread);
				}
			}
            // Registers this activity as the listener on both a reused and a newly created stream.
            if (configThread != null)
            	configThread.setListener(this);

			progressDialog = new ProgressDialog(this);

			quantityDescView = (TextView) findViewById(R.id.tvViewQtyMeasurementDesc);
			lotButton = (RadioButton) findViewById(R.id.rbViewQtyInLot);
			unitButton = (RadioButton) findViewById(R.id.rbViewQtyInUnit);

			quantityGroup = (RadioGroup) findViewById(R.id.rgViewQtyMeasurement);
			quantityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {

					// Any selection counts as activity and resets the session timer, unless the
					// session is idle.
					if (sessionTimer != null && !sessionIdle)
						sessionTimer.reset();

					// The setting changes immediately, but it is persisted only in onPause.
					if (checkedId == R.id.rbViewQtyInLot)
						AppConfig.settings.setViewQuantityMeasurement(1);
					else
						AppConfig.settings.setViewQuantityMeasurement(0);

					showQuantityMeasurement();
				}
			});
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		// Back closes an open menu first; otherwise it finishes the activity. The key is consumed
		// either way.
		case KeyEvent.KEYCODE_BACK:

			if (sessionTimer != null && !sessionIdle)
				sessionTimer.reset();

			if (menuController.isShowing())
				menuController.dismiss();
			else
				finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onPause() {
		try {
			super.onPause();

			// Saved before the stream pauses, so the choice survives leaving the screen.
			saveQuantityPreference();

			if (configThread != null)
				configThread.pause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();

			appContext = this;

			if (sessionTimer != null && sessionTimer.isPaused())
				sessionTimer.resume();

			if (configThread != null && configThread.isPaused()) {
                // The listener is set again before resuming, so status lists reach this screen.
                configThread.setListener(this);
				configThread.resume();
			}

			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
			// Shown when there is no session timer or it hasn't expired, then dismissed right
			// after the synchronous refresh below.
			if ((sessionTimer != null && !sessionTimer.isExpired()) || sessionTimer == null) {

				if (!isFinishing())
					progressDialog.show();
			}

			refreshQuantityView();

			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showQuantityMeasurement() {

		// 1 = quantities shown in lots, otherwise in units
		if (AppConfig.settings.getViewQuantityMeasurement() == 1) {
			quantityDescView.setText(R.string.view_qty_in_lot_desc);
			// Checking one button in the RadioGroup unchecks the other, so the group always
			// matches the setting.
			lotButton.setChecked(true);
		} else {
			quantityDescView.setText(R.string.view_qty_in_unit_desc);
			unitButton.setChecked(true);
		}
	}
}

/*
 * Lets the user change either the login password or the PIN; the PASSWORD_TYPE extra picks which,
 * with 1 meaning PIN. submitPasswordChange checks the form, stores the old and new values in
 * fields, and starts PasswordChangeTask. The task sends them with stored user details through
 * ApiClient on a background thread, retries while no response arrives, and shows the server reply
 * or the error in a dialog. A reply containing certain codes either closes the screen or, during a
 * forced password change, opens a PIN change whose return finishes this screen. While open, the
 * activity listens to the QuoteStream for session status and shows session expiry when the status
 * says so.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.FailedAuthenicationException;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.util.ApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ph.com.utrade.stock.R;

public class ChangePasswordActivity extends MainActivity implements QuoteStream.QuoteListener, QuoteRefresher2.QuoteListener {
	
	private EditText currentPwdField;
	private EditText confirmPwdField;
	private ProgressDialog progressDialog;
	/**
	 * Written by submitPasswordChange on the UI thread just before the task starts, then read by
	 * doInBackground.
	 */
	private String oldPassword;
	private String newPassword;
	
	/**
	 * Only 1 takes the PIN path in onCreate; submitPasswordChange picks password messages only for
	 * 0.
	 */
	private int passwordType;
	private int retryCount = 0;
	
	private QuoteStream sessionManager;
	
	private AlertDialog errorDialog;
	
	private TextView messageText;
	private TextView ruleText;
	/**
	 * Left empty when no STATUS_MSG extra is passed, so the length check in onCreate hides
	 * nothing.
	 */
	private String statusMessage = "";
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the chained PIN change started after a password change; any result
		// from it closes this screen, whatever the result code.
		if (requestCode == 1) finish();
	}	
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// An exception anywhere in setup is only printed, so the activity may stay open partly set
		// up.
		try {

			super.onCreate(savedInstanceState);
			setContentView(R.layout.change_password);

			this.titleView.setText(getResources().getString(R.string.settings_change_passwd_title));
			this.iconView.setImageResource(AppConfig.settings.getSettingsIcon());
			// A forced change can't be left through the menu.
			if (AppConfig.isForceChangePassword() || AppConfig.isForceChangePin()) {
				menuButton.setVisibility(View.GONE);
				menuLocked = true;
			}

			Bundle extras = getIntent().getExtras();
			// getInt gives 0 when the extra is absent, which means the password form.
			passwordType = extras.getInt("PASSWORD_TYPE");
	      if (extras.containsKey("STATUS_MSG")) 
	      	statusMessage = extras.getString("STATUS_MSG");    	  
	    				
			sessionManager = ((StockApplication)this.getApplication()).getQuoteStream();
			// Registering here makes status updates arrive in onStatusReceived.
			if (sessionManager != null) sessionManager.setListener(this); 
			
			progressDialog = new ProgressDialog(this);
			
			messageText = (TextView)this.findViewById(R.id.tv_message);
			if (statusMessage.length() > 0) {
	    		messageText.setVisibility(View.VISIBLE);
	    		messageText.setText(statusMessage);
			}
			ruleText = (TextView)this.findViewById(R.id.tv_change_password_rule);
			// PIN mode: the new and confirm fields take numbers only, and all three are masked and
			// capped at 6 characters; the current field keeps its layout input type.
			if (passwordType == 1) {
				this.titleView.setText(getResources().getString(R.string.settings_change_pin_title));
				TextView currentPwdLabel = (TextView)findViewById(R.id.currentPwdLabel);
				currentPwdLabel.setText(getResources().getString(R.string.current_pin));
				TextView newPwdLabel = (TextView)findViewById(R.id.newPwdLabel);
				newPwdLabel.setText(getResources().getString(R.string.new_pin));
				TextView confirmPwdLabel = (TextView)findViewById(R.id.confirmPwdLabel);
				confirmPwdLabel.setText(getResources().getString(R.string.confirm_pin));
				this.currentPwdField = (EditText)findViewById(R.id.currentPwdField);
				currentPwdField.setTransformationMethod(PasswordTransformationMethod.getInstance());
				EditText newPwdField = (EditText)findViewById(R.id.newPwdField);
				newPwdField.setInputType(InputType.TYPE_CLASS_NUMBER);
				newPwdField.setTransformationMethod(PasswordTransformationMethod.getInstance());
				this.confirmPwdField = (EditText)findViewById(R.id.confirmPwdField);
				confirmPwdField.setInputType(InputType.TYPE_CLASS_NUMBER);
				confirmPwdField.setTransformationMethod(PasswordTransformationMethod.getInstance());
				// One filter array is shared by all three fields.
				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(6);
				currentPwdField.setFilters(FilterArray);
				newPwdField.setFilters(FilterArray);
				confirmPwdField.setFilters(FilterArray);

				ruleText.setVisibility(View.GONE);
			}
			else {
				// Password mode caps each field at 20 characters and shows the password rule text.
				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(20);
				this.currentPwdField = (EditText)findViewById(R.id.currentPwdField);
				currentPwdField.setFilters(FilterArray);
				EditText newPwdField = (EditText)findViewById(R.id.newPwdField);
				newPwdField.setFilters(FilterArray);
				this.confirmPwdField = (EditText)findViewById(R.id.confirmPwdField);
				confirmPwdField.setFilters(FilterArray);
				ruleText.setVisibility(View.VISIBLE);
			}
	
			Button button = (Button)findViewById(R.id.submitButton);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The session timer is reset on submit only while the session is not idle.
					if (sessionTimer != null && sessionIdle == false) sessionTimer.reset();
					submitPasswordChange(passwordType);
				}
			});
			
			// Built once and reused for every task failure; onPostExecute sets its message each
			// time.
			errorDialog = new AlertDialog.Builder(ChangePasswordActivity.this)
			.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						dialog.dismiss();
					}
					catch (Exception _e) {
						_e.printStackTrace();
					}
				}
			})
			.create();
		} catch (Exception _e) {
			_e.printStackTrace();
		}		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	   // During a forced change, Back closes the screen directly and consumes the key; otherwise
	   // the parent handles it.
	   if (keyCode == KeyEvent.KEYCODE_BACK && (AppConfig.isForceChangePassword() || AppConfig.isForceChangePin())) {
	   	finish();
	   	if (sessionTimer != null && sessionIdle == false) sessionTimer.reset();
	   	return true;
	   }
	
	   return super.onKeyDown(keyCode, event);
	}

	/**
	 * onPreExecute shows the progress dialog, doInBackground returns the response text or null,
	 * and onPostExecute shows either the text or the stored error.
	 */
	private class PasswordChangeTask extends AsyncTask<Void, Void, String> {
		
		/**
		 * Set on the background thread and read and cleared in onPostExecute.
		 */
		Exception error = null;
		
		@Override
		protected String doInBackground(Void... unused) { 

			String responseString = null;

			try {

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("SENDER_CODE", prefs.getString("SENDER_CODE", null));
				params.put("USERNAME", prefs.getString("USER_NAME", null));
				params.put("OLD_PASSWORD", oldPassword);
				params.put("NEW_PASSWORD", newPassword);
				
	         // The user parameter is sent either as the byte form from AppConfig or as the stored
	         // string preference, never both.
	         if (AppConfig.settings.isUserParamInBytes()) 
	         	params.put("USERPARAMINBYTE", AppConfig.userParamBytes);
	         else
	         	params.put("USERPARAM", prefs.getString("ATP_USER_PARAM", null));

				try {
					retryCount = 0;
					responseString = ApiClient.changePassword(params, passwordType);
					// After the first call, this retries up to AppConfig.maxRetries more times while
					// no response arrives. For example, maxRetry 3 allows at most 4 calls.
					while (retryCount < AppConfig.maxRetries && responseString == null) {
						retryCount++;
						responseString = ApiClient.changePassword(params, passwordType);
					}
					// The counter is cleared so the next run starts from zero.
					retryCount = 0;
					// Running out of retries becomes an exception caught just below, so its
					// message reaches errorDialog.
					if (responseString != null)
						return responseString;
					else 
						throw new Exception("ERROR_1015-Fail To Change Password.\nPlease try again later.\nThanks.");
				} catch (FailedAuthenicationException e) {
					AppLogger.clear();
				} catch (Exception _e) {
					_e.printStackTrace();
					error = _e;
				}
				return null;
				
			} catch (Exception _e) {
				_e.printStackTrace();
				error = _e;
			} 
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);

			try {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				
				// Any response text is shown as is; what happens on OK depends on its content.
				if (result != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordActivity.this);
					builder.setMessage(result)
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// Only replies containing either code act on OK; any other reply just
							// closes the dialog and leaves the form open. For a PIN change,
							// RESULT_OK is set during a forced password change, the PIN-change
							// flag is cleared and the screen closes. For a password change, a
							// forced flow opens the PIN change with request code 1, otherwise the
							// screen closes.
							if (result.indexOf("1710") != -1 ||
								result.indexOf("1803") != -1) {
								if (passwordType == 1) {
									if (AppConfig.isForceChangePassword()) 
										setResult(RESULT_OK, new Intent());
									((StockApplication)getApplication()).setPinChangeRequired(false);
									finish();
								}
								else if (passwordType == 0) {
									if (AppConfig.isForceChangePassword()) {
										Intent intent = new Intent();
										intent.putExtra("PASSWORD_TYPE", 1);
										intent.setClass(getApplicationContext(), ChangePasswordActivity.class);
										startActivityForResult(intent, 1);
									}
									else
										finish();
								}
							}									
						}
					});
					AlertDialog alert = builder.create();
					if (!isFinishing())
						alert.show();
				} else if (result == null || error != null) {
					errorDialog.setMessage(error.getMessage());
					if (!isFinishing())
						errorDialog.show();
					// Cleared so an old failure is not shown for a later run.
					error = null;
				}

			} catch (Exception _e) {
				_e.printStackTrace();
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			try {
				progressDialog.setMessage(getResources().getString(R.string.processing_request));
				if (!isFinishing())
					progressDialog.show();
			} catch (Exception _e) {
				_e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onPause() {
		try {
			super.onPause();
			// The stream is paused with the activity and resumed in onResume.
			if (this.sessionManager != null) {
				this.sessionManager.pause();
			}
		} catch (Exception _e) {
			_e.printStackTrace();
		}
	}
   
	@Override
	public void onResume() {
		try {
			super.onResume();
			// Points the shared context at this activity while it is in front.
			appContext = this;
			
			if (sessionTimer != null) {
            if (sessionTimer.isPaused()) 
            	sessionTimer.resume();
			}
         
			// The listener is set again before resuming so status updates come back to this
			// activity.
			if (sessionManager != null && sessionManager.isPaused()) {
				sessionManager.setListener(this);
				sessionManager.resume();
			}
			
		} catch (Exception _e) {
			_e.printStackTrace();
		}
	}
	
	/**
	 * Checks run in order: any blank field, then new and confirm mismatch, each showing a dialog
	 * and returning; only then are values stored and the task started.
	 */
	public void submitPasswordChange(int passwordType) {
		try {
		
			EditText currentPwdField = (EditText)findViewById(R.id.currentPwdField);
			EditText newPwdField = (EditText)findViewById(R.id.newPwdField);
			EditText confirmPwdField = (EditText)findViewById(R.id.confirmPwdField); 
	
			// Trimming makes a field holding only spaces count as blank.
			if (currentPwdField.getText().toString().trim().length() == 0 ||
				newPwdField.getText().toString().trim().length() == 0 ||
				confirmPwdField.getText().toString().trim().length() == 0) {
	
				String	errorMsg = "";
				if (passwordType == 0) 
					errorMsg = getResources().getString(R.string.password_blank_msg);	
				else
					errorMsg = getResources().getString(R.string.pin_blank_msg);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(passwordType==0?getResources().getString(R.string.invalid_password_title):getResources().getString(R.string.invalid_pin_title))
				.setMessage(errorMsg)
				.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				if (!isFinishing()) alert.show();
	       	return;
			}		
	
			// This comparison does not trim: new "abc " and confirm "abc" fail, while " ab" in
			// both passes and is sent as "ab".
			if (!newPwdField.getText().toString().equals(confirmPwdField.getText().toString())) {
				String	errorMsg = "";
				if (passwordType == 0) 
					errorMsg = getResources().getString(R.string.confirm_password_errormsg);	
				else
					errorMsg = getResources().getString(R.string.confirm_pin_errormsg);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(passwordType==0?getResources().getString(R.string.invalid_password_title):getResources().getString(R.string.invalid_pin_title))
				.setMessage(errorMsg)
				.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				if (!isFinishing()) alert.show();
				return;
	
			}
	
			this.oldPassword = currentPwdField.getText().toString().trim();
			// The confirm field is used for the new value; after the check above it holds the same
			// text as the new field.
			this.newPassword = confirmPwdField.getText().toString().trim();
		
			PasswordChangeTask request = new PasswordChangeTask();
			request.execute(); 
			
		} catch (Exception _e) {
			_e.printStackTrace();
		}
	}

	/**
	 * Quote updates are ignored on this screen.
	 */
	@Override
	public void onQuotesReceived(List<StockQuote2> quoteList) {
		
	}

	@Override
	public void onStatusReceived(List<String> status) {
	  // The status list is passed through messageHandler, so handleMessage does the UI work on the
	  // thread that created the handler with the activity.
	  Message msg = messageHandler.obtainMessage();
	  msg.obj = status;
	  messageHandler.sendMessage(msg);			
	}

	final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			List<String> statusArray = (List<String>)msg.obj;
			// A status list needs at least three entries, and a third entry other than "0" ends
			// the session. For example, ["a","msg","0"] is ignored, while ["a","msg","1"]
			// dismisses the menu, stops the stream, clears AppLogger and shows "msg" as the expiry
			// message.
			if (statusArray != null && statusArray.size() > 2 && !statusArray.get(2).equals("0")) {
			
				if (menuController.isShowing()) menuController.dismiss();
				if (sessionManager != null) sessionManager.stop();
				AppLogger.clear();
				if (!isFinishing())
					showSessionExpired(statusArray.get(1));
			}
		}
	};
	
}

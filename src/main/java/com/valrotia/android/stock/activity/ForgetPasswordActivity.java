/*
 * Runs a two-step password reset before login. The first step fetches the account's hint question
 * and e-mail for a username. The second sends the typed answer along with that same question and
 * e-mail. Both calls go through one AsyncTask base, which shows a progress dialog and turns any
 * failure or empty reply into text containing "ERROR". Such text is shown as a message; otherwise
 * the step's own reply handler runs. Only a reset reply that does not mark a mismatch closes the
 * screen.
 */
package com.valrotia.android.stock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valrotia.android.stock.ResponseParser;
import com.valrotia.android.stock.util.ApiClient;

import java.util.HashMap;
import java.util.Map;

import ph.com.utrade.stock.R;

/**
 * Before login: fetches the hint question of the user named in USERNAME (editable), and sends the
 * typed answer to have the password reset (requestForgetPin with 0, the password variant; 1 is the
 * PIN). The server mails the new password to the account's e-mail; success returns to login.
 */
public class ForgetPasswordActivity extends Activity {

	private EditText usernameField;
	private EditText answerField;
	private TextView hintLabel;
	/**
	 * Filled by HintTask from the last fetched reply and sent back unchanged by ResetTask, so a
	 * reset uses the question and e-mail of the most recent hint request.
	 */
	private String hintQuestion;
	private String hintEmail;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);

		usernameField = (EditText) findViewById(R.id.forgetUsernameField);
		answerField = (EditText) findViewById(R.id.forgetAnswerField);
		hintLabel = (TextView) findViewById(R.id.forgetHintLabel);
		progressDialog = new ProgressDialog(this);
		if (getIntent().getStringExtra("USERNAME") != null) {
			usernameField.setText(getIntent().getStringExtra("USERNAME"));
		}

		findViewById(R.id.forgetHintButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String username = usernameField.getText().toString().trim();
				// A username of only spaces counts as empty.
				if (username.length() == 0) {
					showMessage(getString(R.string.forget_password_no_username), false);
				} else {
					new HintTask().execute(username);
				}
			}
		});
		findViewById(R.id.forgetSubmitButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (answerField.getText().toString().trim().length() == 0) {
					showMessage(getString(R.string.keyin_hint_answer), false);
				} else {
					// The username is trimmed again here, but the answer is sent exactly as typed,
					// spaces included.
					new ResetTask().execute(usernameField.getText().toString().trim(), answerField.getText().toString());
				}
			}
		});
	}

	private void showMessage(String message, final boolean finishAfter) {
		// Once the screen is finishing, no dialog is built and the message is dropped.
		if (isFinishing()) {
			return;
		}
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Only a successful reset closes the screen after OK, which returns to the
						// screen below it.
						if (finishAfter) {
							finish();
						}
					}
				}).show();
	}

	/** Runs one server call; a failure comes back as its message, which holds "ERROR". */
	private abstract class ServerTask extends AsyncTask<String, Void, String> {
		protected abstract String call(String... params) throws Exception;

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.dialog_progress_loading));
			// The message is set either way, but the dialog is shown only while the screen is not
			// finishing.
			if (!isFinishing()) {
				progressDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				String response = call(params);
				// A null reply becomes an ERROR- message, so onPostExecute shows it instead of
				// parsing it.
				return response != null ? response : "ERROR-" + getString(R.string.forget_password_no_reply);
			} catch (Exception e) {
				// With an exception that has no message, this yields "ERROR-null", which still
				// takes the error path.
				return "ERROR-" + e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String response) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Case-insensitive search anywhere in the reply: any successful reply that happens to
			// contain "error" is also shown as a message instead of being handled.
			if (response.toUpperCase().indexOf("ERROR") != -1) {
				showMessage(response, false);
			} else {
				onReply(response);
			}
		}

		protected abstract void onReply(String response);
	}

	private class HintTask extends ServerTask {
		protected String call(String... params) throws Exception {
			Map<String, Object> fields = new HashMap<String, Object>();
			fields.put("USERNAME", params[0]);
			return ApiClient.retrieveAccountInfo(fields);
		}

		protected void onReply(String response) {
			Map<String, String> accountInfo = ResponseParser.parseKeyValues(response);
			// The question is read from key "9" and the e-mail from key "P"; a missing key leaves
			// null.
			hintQuestion = accountInfo.get("9");
			hintEmail = accountInfo.get("P");
			hintLabel.setText(hintQuestion);
			// The answer field and submit area appear only after a hint reply has been handled.
			findViewById(R.id.forgetAnswerLayout).setVisibility(View.VISIBLE);
		}
	}

	private class ResetTask extends ServerTask {
		protected String call(String... params) throws Exception {
			Map<String, Object> fields = new HashMap<String, Object>();
			fields.put("USERNAME", params[0]);
			fields.put("HINT_QUESTION", hintQuestion);
			fields.put("HINT_ANSWER", params[1]);
			fields.put("HINT_EMAIL", hintEmail);
			return ApiClient.requestForgetPin(fields, 0);
		}

		/** The reply's [/] is the new password, "0" when the answer does not match the hint. */
		protected void onReply(String response) {
			// Any value other than "0", including a missing key, counts as success: it shows the
			// e-mail the password went to and closes after OK.
			if ("0".equals(ResponseParser.parseKeyValues(response).get("/"))) {
				showMessage(getString(R.string.pin_hint_not_matched), false);
			} else {
				showMessage(getString(R.string.forget_password_sent, hintEmail), true);
			}
		}
	}
}

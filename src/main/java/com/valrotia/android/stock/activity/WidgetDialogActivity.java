/*
 * Shows a dialog built from the "title" and "message" intent extras, with buttons to open the app
 * or close. The message has every "rejected" bolded and is rendered as HTML after the title. Open
 * starts the app's launch intent in a new task. Close sends the user to the home screen when the
 * "IsAppExit" flag in "APP_DATA" is true, and otherwise finishes this activity.
 */
package com.valrotia.android.stock.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.Window;

import com.valrotia.android.stock.custom.CustomAlertDialogBuilder;

import ph.com.utrade.stock.R;

public class WidgetDialogActivity extends Activity {

	private String title;
	private String message;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before any content is added, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();

		// Without extras, title and message stay null.
		if (intent.getExtras() != null) {
			title = intent.getStringExtra("title");
			message = intent.getStringExtra("message");
		}

		String strTitle = getApplicationContext().getResources().getString(R.string.app_name);
		String strMsg = message;

		// Tapping outside the dialog does not finish the activity.
		this.setFinishOnTouchOutside(false);

		if (strMsg.contains("rejected")) {
			// A case-sensitive replacement of every occurrence, so "Order rejected" becomes "Order
			// <b>rejected</b>" while "Rejected" is left unchanged.
			strMsg = strMsg.replaceAll("rejected", "<b>rejected</b>");
		}
		System.out.println("strMsg:" + strMsg);

		CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
		builder.setTitleText(strTitle);
		builder.setTitleColor(getResources().getString(R.color.primary_theme_color));
		builder.setDividerColor(getResources().getString(R.color.primary_theme_color));
		// Any markup in either extra is rendered too, because the combined text is parsed as HTML.
		builder.setMessageText(Html.fromHtml(title + " " + strMsg));
		builder.setPositiveButton(getResources().getString(R.string.dialog_button_open_app), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				try {

					dialog.dismiss();

					String packageName = getApplicationContext().getPackageName();
					Intent launchIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
					// Needed because the launch may start a task separate from this dialog
					// activity.
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startActivity(launchIntent);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).setNegativeButton(getResources().getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				try {

					dialog.dismiss();

					SharedPreferences appPreferences = getSharedPreferences("APP_DATA", Context.MODE_PRIVATE);
					boolean isAppExit = appPreferences.getBoolean("IsAppExit", false);

					// When the flag is true, this activity is not finished here; it is covered by
					// the home screen instead.
					if (isAppExit) {

						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_HOME);

						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						startActivity(intent);
					} else {
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
		System.gc();
	}
}

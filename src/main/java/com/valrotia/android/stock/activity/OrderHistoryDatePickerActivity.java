/*
 * Lets the user pick two dates for the order history and returns them to the caller as yyyyMMdd
 * strings. A range whose start is after its end is refused with a toast, and the screen stays
 * open.
 */
package com.valrotia.android.stock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Toast;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.custom.MainActivity;

import java.util.Locale;

import ph.com.utrade.stock.R;

/**
 * Picks the from and to dates of the order history. OK returns RESULT_OK with DATE_FROM and
 * DATE_TO as yyyyMMdd, unless the from date is after the to date; Cancel returns nothing.
 */
public class OrderHistoryDatePickerActivity extends MainActivity {

	private DatePicker fromPicker;
	private DatePicker toPicker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_history_date_picker);
		titleView.setText(getResources().getString(R.string.order_history_title));
		iconView.setImageResource(AppConfig.settings.getIconResource());

		fromPicker = (DatePicker) findViewById(R.id.historyFromPicker);
		toPicker = (DatePicker) findViewById(R.id.historyToPicker);

		findViewById(R.id.historyOkButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both dates use the same fixed-width form, so the string comparison below also
				// catches a range that crosses a year.
				String from = toDate(fromPicker);
				String to = toDate(toPicker);
				// yyyyMMdd strings sort as the dates do.
				if (from.compareTo(to) > 0) {
					Toast.makeText(OrderHistoryDatePickerActivity.this, R.string.order_history_from_after_to, Toast.LENGTH_LONG).show();
					return;
				}
				Intent result = new Intent();
				result.putExtra("DATE_FROM", from);
				result.putExtra("DATE_TO", to);
				// A from date equal to the to date passes and gives a one-day range.
				setResult(RESULT_OK, result);
				finish();
			}
		});
		findViewById(R.id.historyCancelButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Points the shared appContext at this screen each time it comes to the front.
		appContext = this;
	}

	private static String toDate(DatePicker picker) {
		// DatePicker months count from 0, hence the +1: month index 11 becomes "12". The fields
		// are zero-padded to 4, 2 and 2 digits, and Locale.US keeps the digits ASCII.
		return String.format(Locale.US, "%04d%02d%02d", picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
	}
}

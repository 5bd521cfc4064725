/*
 * Lists the user's exchanges by name and, on a pick, makes that exchange current in the
 * application, in AppConfig and in the saved preferences. Then it reloads the trade settings and
 * brings the quote screen back. The pick resets the session timer first, as other screens do on
 * user input.
 */
package com.valrotia.android.stock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.model.Exchange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ph.com.utrade.stock.R;

/**
 * Lists the user's exchanges. A pick becomes the current exchange, as the login screen sets it,
 * and the quote screen below is brought back with FROM_EXCHANGE to reload for it.
 */
public class ExchangeActivity extends MainActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange);
		titleView.setText(getResources().getString(R.string.exchange_title));
		iconView.setImageResource(AppConfig.settings.getIconResource());

		final StockApplication app = (StockApplication) getApplication();
		// Names are added in the same order as the exchanges, so a list position indexes both
		// lists.
		final List<Exchange> exchanges = app.getExchanges();
		List<String> names = new ArrayList<String>();
		for (Exchange exchange : exchanges) {
			names.add(exchange.getName());
		}

		ListView exchangeList = (ListView) findViewById(R.id.exchangeList);
		exchangeList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		exchangeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Restarts the session timer on this user action unless the session has already
				// gone idle.
				if (sessionTimer != null && !sessionIdle) {
					sessionTimer.resume();
				}
				Exchange exchange = exchanges.get(position);
				app.setExchange(exchange);
				app.setExchangeCode(exchange.getTradeExchangeCode());
				AppConfig.setCurrentExchange(exchange.getExchangeCode());

				Map<String, String> keyMap = new HashMap<String, String>();
				keyMap.put("EXCHANGE_CODE", exchange.getExchangeCode());
				keyMap.put("TRADE_EXCHANGE_CODE", exchange.getTradeExchangeCode());
				keyMap.put("TRADE_PREFERENCE_EXCHG_CODE", exchange.getTradeExchangeCode());
				// The codes are saved before initTradeSettings runs, so the trade settings are
				// rebuilt from the same preferences that now hold the new exchange.
				AppConfig.saveSettings(ExchangeActivity.this, prefs, keyMap);
				AppConfig.initTradeSettings(ExchangeActivity.this, prefs);

				Intent intent = new Intent();
				intent.putExtra("FROM_EXCHANGE", true);
				// With CLEAR_TOP plus SINGLE_TOP, an existing quote screen below is kept and gets
				// this intent through onNewIntent, rather than being recreated.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.setClass(ExchangeActivity.this, QuoteActivity.class);
				startActivity(intent);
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
}

/*
 * Reuses the account list to choose the default trade account. The current default comes from
 * saved preferences, not from the intent. On a pick, the first matching exchange is looked up, and
 * the account and that exchange's codes are saved to preferences. The account also becomes the
 * current one in the application and in AppConfig, and the screen closes with a toast instead of
 * returning a result.
 */
package com.valrotia.android.stock.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.model.Exchange;
import com.valrotia.android.stock.model.TradeAccount;

import java.util.HashMap;
import java.util.Map;

import ph.com.utrade.stock.R;

/**
 * Settings entry for the default trade account: the account list of SelectAccountActivity, and
 * the pick is kept, with its trade exchange, under the same preferences the order book saves and
 * the login screen reads.
 */
public class TradePreferenceActivity extends SelectAccountActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleView.setText(getResources().getString(R.string.settings_trade_pref_title));
	}

	@Override
	protected String currentAccountNo() {
		// The saved default account is scrolled into view instead of the intent's ACCOUNT_NO.
		return AppConfig.getPref(this, prefs, "ACCOUNT_NO");
	}

	@Override
	protected void onAccountSelected(TradeAccount account) {
		StockApplication app = (StockApplication) getApplication();
		String exchangeCode = null;
		String tradeExchangeCode = null;
		// Uses the first exchange, in the application's order, whose trade code is one of the
		// account's codes. If none matches, both codes stay null and are saved that way.
		for (Exchange exchange : app.getExchanges()) {
			if (exchange.getTradeExchangeCode() != null && account.getExchangeCodes().contains(exchange.getTradeExchangeCode())) {
				exchangeCode = exchange.getExchangeCode();
				tradeExchangeCode = exchange.getTradeExchangeCode();
				break;
			}
		}
		Map<String, String> preferences = new HashMap<String, String>();
		preferences.put("EXCHANGE_CODE", exchangeCode);
		preferences.put("ACCOUNT_NO", account.getAccountNo());
		// The branch code is stored under "BranchCode", not "BRANCH_CODE".
		preferences.put("BranchCode", account.getBranchCode());
		preferences.put("TRADE_PREFERENCE_EXCHG_CODE", tradeExchangeCode);
		preferences.put("TRADE_EXCHANGE_CODE", tradeExchangeCode);
		AppConfig.saveSettings(this, prefs, preferences);

		// Also switches the account in use now, in both the application and AppConfig, not only
		// the saved default.
		app.setTradeAccount(account);
		AppConfig.currentAccount = account;
		Toast.makeText(this, getResources().getString(R.string.trade_pref_saved, account.getAccountNo()), Toast.LENGTH_SHORT).show();
		finish();
	}
}

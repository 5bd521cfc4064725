/*
 * Shows the user's trade accounts from the application, optionally limited to one exchange, in a
 * filterable list. The current account is scrolled into view. Text in the search field filters the
 * list on each keystroke, in a name or number mode chosen by the radio group. Two protected hooks,
 * currentAccountNo() and onAccountSelected(), decide which account is shown first and what a pick
 * does, so subclasses can reuse the list. By default the pick goes back to the caller as an
 * activity result.
 */
package com.valrotia.android.stock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.custom.TradeAccountAdapter;
import com.valrotia.android.stock.model.TradeAccount;

import java.util.ArrayList;
import java.util.List;

import ph.com.utrade.stock.R;

/**
 * Picks one of the user's trade accounts, searchable by client name or account number. With
 * FILTER_BY_EXCHG only the accounts of EXCHANGE_CODE are offered; ACCOUNT_NO is the account in
 * use, shown first in view. The pick returns RESULT_OK with its ACCOUNT_NO and BRANCH_CODE.
 */
public class SelectAccountActivity extends MainActivity {

	/**
	 * Kept as a field because the click and search listeners read items and filter through it.
	 */
	protected TradeAccountAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_account);
		titleView.setText(getResources().getString(R.string.select_account_title));
		iconView.setImageResource(AppConfig.settings.getIconResource());

		// Filtered once at creation; the adapter then filters only within this list.
		final List<TradeAccount> accounts = offeredAccounts(((StockApplication) getApplication()).getTradeAccounts(),
				getIntent().getBooleanExtra("FILTER_BY_EXCHG", false), getIntent().getStringExtra("EXCHANGE_CODE"));
		TextView emptyLabel = (TextView) findViewById(R.id.accountEmptyLabel);
		// Set up front for the starting list; the adapter also receives the label for later
		// filtering.
		emptyLabel.setVisibility(accounts.isEmpty() ? View.VISIBLE : View.GONE);
		// Starts in search mode 0 (client names), matching the mode-change mapping below.
		adapter = new TradeAccountAdapter(this, accounts, emptyLabel, 0);

		final ListView accountList = (ListView) findViewById(R.id.accountList);
		accountList.setAdapter(adapter);
		String currentAccountNo = currentAccountNo();
		// The first account with the current number is scrolled into view; with no match, or no
		// current number, the list stays at the top.
		for (int i = 0; i < accounts.size(); i++) {
			if (accounts.get(i).getAccountNo().equals(currentAccountNo)) {
				accountList.setSelection(i);
				break;
			}
		}
		accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (sessionTimer != null && !sessionIdle) {
					sessionTimer.resume();
				}
				// The item comes from the adapter, so the position refers to the filtered list,
				// not to accounts.
				onAccountSelected((TradeAccount) adapter.getItem(position));
			}
		});

		final EditText searchField = (EditText) findViewById(R.id.accountSearchField);
		searchField.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filters on every keystroke with the current search mode.
				adapter.getFilter().filter(s);
			}

			public void afterTextChanged(Editable s) {
			}
		});
		((RadioGroup) findViewById(R.id.accountSearchMode)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// 0 searches client names, 1 account numbers.
				adapter.setSearchMode(checkedId == R.id.accountSearchByNumber ? 1 : 0);
				// Applies the text already typed again, so switching modes updates the list at
				// once.
				adapter.getFilter().filter(searchField.getText());
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		appContext = this;
	}

	/**
	 * With byExchange false every account passes; otherwise only accounts whose exchange codes
	 * contain exchangeCode. Order is kept either way.
	 */
	static List<TradeAccount> offeredAccounts(List<TradeAccount> accounts, boolean byExchange, String exchangeCode) {
		List<TradeAccount> offered = new ArrayList<TradeAccount>();
		for (TradeAccount account : accounts) {
			if (!byExchange || account.getExchangeCodes().contains(exchangeCode)) {
				offered.add(account);
			}
		}
		return offered;
	}

	/**
	 * Hook: the account scrolled into view, by default from the ACCOUNT_NO extra.
	 */
	protected String currentAccountNo() {
		return getIntent().getStringExtra("ACCOUNT_NO");
	}

	/**
	 * Hook: by default hands the pick back to the caller and closes.
	 */
	protected void onAccountSelected(TradeAccount account) {
		Intent result = new Intent();
		result.putExtra("ACCOUNT_NO", account.getAccountNo());
		result.putExtra("BRANCH_CODE", account.getBranchCode());
		setResult(RESULT_OK, result);
		finish();
	}
}

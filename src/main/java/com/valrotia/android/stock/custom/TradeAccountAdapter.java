/*
 * Backs a filterable list of trade accounts, each row showing branch code and account number above
 * the client name. The constructor copies the given accounts into a private snapshot, and the
 * filter always searches that snapshot, so a wider search after a narrower one brings back rows
 * the earlier search removed. Filter results are copied back into the list the caller passed in,
 * which is the list the adapter displays, and an empty result shows the supplied empty label. The
 * shared lock guards reads of the displayed list against the filter's rewrite of it.
 */
package com.valrotia.android.stock.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.valrotia.android.stock.model.TradeAccount;

import java.util.ArrayList;
import java.util.List;

import ph.com.utrade.stock.R;

public class TradeAccountAdapter extends BaseAdapter implements Filterable {
	private Context context;
	/**
	 * The list being displayed; it is the caller's own list, cleared and refilled in place each
	 * time filter results are published.
	 */
	private List<TradeAccount> accounts;
	/**
	 * Snapshot of every account taken at construction; filtering reads it but never changes it, so
	 * the full set survives after the displayed list is narrowed.
	 */
	private List<TradeAccount> allAccounts = new ArrayList<TradeAccount>();
	private TextView emptyLabel;
	/**
	 * 0 matches the prefix against client names and 1 against account numbers; any other value
	 * matches nothing for a non-empty prefix.
	 */
	private int searchMode;
	private LayoutInflater inflater;
	private AccountViewHolder holder = null;
	private Filter filter;
	private final Object lock = new Object();
	
	public TradeAccountAdapter(Context context, List<TradeAccount> accounts, TextView emptyLabel, int searchMode) {
		this.context = context;
		this.accounts = accounts;
		this.cacheAccounts(accounts);
		this.emptyLabel = emptyLabel;
		this.searchMode = searchMode;
	}
	
	/**
	 * Copies element by element so that allAccounts stays a separate list even though the adapter
	 * and the caller share the displayed one.
	 */
	protected void cacheAccounts(List<TradeAccount> accounts) {
		for ( TradeAccount account : accounts ) {
			allAccounts.add(account);
		}
	}
	
	public void setSearchMode(int searchMode) {
		this.searchMode = searchMode;
	}
	
	public int getCount() {
		synchronized (lock) {
			return ( accounts != null ? accounts.size() : 0 );
		}
	}
	
	@Override
	public Filter getFilter() {
		// Created on first request and reused, so repeated calls get the same filter.
		if ( filter == null ) {
			filter = new AccountFilter();
		}
		return filter;
	}
	
	public Object getItem(int position) {
		synchronized (lock) {
			return ( accounts != null ? accounts.get(position) : null );
		}
	}
	
	public long getItemId(int position) {
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		final int[] rowBackground = new int[] {R.drawable.selector_table_row, R.drawable.selector_table_row};
		// Picks one of the two background entries by parity, e.g. position 5 gives 5 % 2 = 1.
		int row = position % 2;
		TradeAccount account;
		
		// A recycled row already carries its holder as a tag, so only a freshly inflated row needs
		// its labels looked up.
		if ( convertView == null ) {
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.trade_account_row, null);
			
			holder = new AccountViewHolder();
			holder.accountNoLabel = (TextView) convertView.findViewById(R.id.accountNoLabel);
			holder.clientNameLabel = (TextView) convertView.findViewById(R.id.clientNameLabel);
			convertView.setTag(holder);
		}
		else {
			holder = (AccountViewHolder) convertView.getTag();
		}
		
		synchronized (lock) {
			account = accounts.get(position);
		}
		
		holder.accountNoLabel.setText(account.getBranchCode() + " - " + account.getAccountNo());
		holder.clientNameLabel.setText(account.getClientName());
		
		convertView.setBackgroundResource(rowBackground[row]);
		return convertView;
	}
	
	private class AccountFilter extends Filter {
		@Override
		protected Filter.FilterResults performFiltering(CharSequence prefix) {
			Filter.FilterResults results = new Filter.FilterResults();
			
			// A null or empty prefix hands back the whole snapshot, restoring every account.
			if ( prefix == null || prefix.length() == 0 ) {
				synchronized (lock) {
					results.values = allAccounts;
					results.count = allAccounts.size();
				}
			}
			else {
				synchronized (lock) {
					// Both sides are lowercased, so the prefix "Ab" becomes "ab" and matches a
					// client named "Abel Cruz" in mode 0.
					final String prefixString = prefix.toString().toLowerCase();
					final List<TradeAccount> newAccounts = new ArrayList<TradeAccount>();
					final List<TradeAccount> backingAccounts = new ArrayList<TradeAccount>();
					
					// Filters a copy of the snapshot taken while holding the lock.
					backingAccounts.addAll(allAccounts);
					
					final int count = backingAccounts.size();
					for ( int i = 0; i < count; i ++ ) {
						final TradeAccount s = backingAccounts.get(i);
						
						if ( searchMode == 0 ) {
							final String summary = s.getClientName().toString().toLowerCase();
							if ( summary.startsWith(prefixString) ) {
								newAccounts.add(s);
							}
						}
						else if ( searchMode == 1 ) {
							final String ticker = s.getAccountNo().toString().toLowerCase();
							if ( ticker.startsWith(prefixString) ) {
								newAccounts.add(s);
							}
						}
					}
					results.values = newAccounts;
					results.count = newAccounts.size();
				}
			}
			return results;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
			synchronized (lock) {
				final List<TradeAccount> updatedAccounts = (List<TradeAccount>)results.values;
				
				// Shows the empty label when nothing matched and hides it otherwise.
				if ( updatedAccounts.size() == 0 ) {
					emptyLabel.setVisibility(View.VISIBLE);
				}
				else {
					emptyLabel.setVisibility(View.GONE);
				}
				
				// When results.values is allAccounts itself, copying into the separate accounts
				// list leaves the snapshot intact.
				accounts.clear();
				for ( TradeAccount account: updatedAccounts ) {
					accounts.add(account);
				}
				
				notifyDataSetChanged();
			}
		}
	}
	
	private class AccountViewHolder {
		TextView accountNoLabel;
		TextView clientNameLabel;
	}
}

/*
 * Shows the user's watchlists as a popup table at the bottom of the screen, highlights the current
 * one, and reports choices through WatchlistMenuListener. showMenu inflates the popup, fills the
 * table through populateTable and then posts scrollToSelected. Tapping a row selects it,
 * long-pressing offers rename or delete, and the New button opens the name dialog. The name dialog
 * hands its OK button to WatchlistNameConfirmListener, which reads the context, watchlist list and
 * listener fields directly. The displayed flag, set by showMenu and cleared by dismissMenu, blocks
 * setWatchlists while the menu is up, so the list must be supplied before showMenu.
 */
package com.valrotia.android.stock.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.model.Watchlist;

import java.util.ArrayList;
import java.util.List;

import ph.com.utrade.stock.R;

public class WatchlistMenu {
	private LayoutInflater inflater;
	private PopupWindow popupWindow;
	/**
	 * True from showMenu until dismissMenu, even when showMenu returned early without building a
	 * popup.
	 */
	private boolean displayed;
	private boolean dismissOnSelect;
	
	Context context;
	List<Watchlist> watchlists;
	Watchlist selectedWatchlist;
	View anchorView;
	WatchlistMenuListener listener;
	/**
	 * Zero-based index of the highlighted row, which is also the watchlist's position in
	 * watchlists.
	 */
	private int selectedIndex;
	private View popupView;

	public WatchlistMenu(Context context, WatchlistMenuListener listener, LayoutInflater inflater) {
		this.listener = listener;
		this.watchlists = new ArrayList<Watchlist>();
		this.context = context;
		this.inflater = inflater;
	}
	
	/**
	 * Rebuilds every row from scratch; each row's id is set to its position in watchlists, and the
	 * click handlers use that id to find their watchlist.
	 */
	private void populateTable() {
		final TableLayout table = ((TableLayout) popupView.findViewById(R.id.watchlistTable));
		table.removeAllViews();
				
		int index = 0;
		for (final Watchlist watchlist : watchlists) {
			final TableRow row = new TableRow(context);
			row.setId(index);
			row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
			row.setWeightSum(1);
			
			final TextView label = (TextView)inflater.inflate(R.layout.sector_list_item, null);
			label.setText(watchlist.getName());
			row.addView(label);
			
		    row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Removes the highlight from the previously selected row before highlighting
					// this one, so only one row appears selected.
					TableRow r = (TableRow)table.getChildAt(selectedIndex);
					TextView e = (TextView)r.findViewById(R.id.sectorLabel);
					e.setBackgroundDrawable(null);
					r.setBackgroundDrawable(null);
					e.setTextColor(Color.BLACK);

					selectedWatchlist = watchlists.get(row.getId());
					selectedIndex = row.getId();
					label.setBackgroundColor(Color.DKGRAY);
					row.setBackgroundColor(Color.DKGRAY);
					label.setTextColor(Color.WHITE);

					listener.onWatchlistSelected(selectedWatchlist);
					if (dismissOnSelect) {
						dismissMenu();
					}
				}
			});
		    
			// Long-press offers rename or delete for that row's watchlist; returning true consumes
			// the press so the row's click handler does not also select it.
			row.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					try {
						final CharSequence[] items = {
								context.getResources().getString(R.string.watchlist_rename),
								context.getResources().getString(R.string.watchlist_delete) 
						};
						
						final Watchlist target = watchlists.get(row.getId());
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(context.getResources().getString(R.string.watchlist_action) + " " + target.getName());
						builder.setItems(items, new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								// Rename reopens the name dialog with isNew false, prefilled with
								// the current name; delete closes the menu before asking the
								// listener to remove the watchlist.
								if ( item == 0 ) {
									showWatchlistNameDialog(target.getId(), false, target.getName());
								}
								else if ( item == 1 ) {
									dismissMenu();
									listener.onDeleteWatchlist(target.getId());
								}
							}
						});
						AlertDialog alert = builder.create();
						// The context is cast to Activity, so the menu must be built with an
						// Activity; the dialog is skipped while that Activity is finishing.
						if (!((Activity)context).isFinishing()){
							alert.show();
						}
					}
					catch (Exception e){
						e.printStackTrace();
					}
					return true;
				}
			});
			table.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			index ++;
		}
	}
	
	final void showWatchlistNameDialog(final String watchlistId, final boolean isNew, String currentName) {
		try {
			// The limit applies only to new watchlists: when it is enabled and the count has
			// reached the maximum, a notice replaces the name dialog.
			if ( isNew && AppConfig.settings.isWatchlistLimitEnabled() & watchlists.size() >= AppConfig.settings.getMaxWatchlists() ) {
				AlertDialog alert = new AlertDialog.Builder(context)
					.setTitle("Reach Maximum Number of Watchlist")
					.setMessage("We regret to inform that we are unable to create your watchlist as you have reached your maximum number of watchlists.")
					.setPositiveButton("OK", new AlertDialog.OnClickListener() {							
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
				
				if (!((Activity)context).isFinishing()){
				    alert.show();
				}
				return;
			}
			
			final EditText editText = new EditText(context);
			editText.setText(currentName);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle("Watchlist Name")
				.setMessage("Please enter new name:")
				.setView(editText)
				.setPositiveButton("OK", new WatchlistNameConfirmListener(this, editText, watchlistId, isNew))
				.setNegativeButton("Cancel", new AlertDialog.OnClickListener() {
					// Cancelling tells the listener, reopens the menu with the last anchor and
					// selection, then hides the keyboard using the text field's window token.
					public void onClick(DialogInterface dialog, int whichButton) {
						listener.onRenameCancelled(editText);
						showMenu(anchorView, selectedWatchlist);
						
						dialog.dismiss();
						
						IBinder token = editText.getWindowToken();
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(token, 0);	            	
					}
				});
			if (!((Activity)context).isFinishing()){
			    builder.show();
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public void showNewWatchlistDialog(final String watchlistId, final boolean isNew) {
		showWatchlistNameDialog(watchlistId, isNew, "");
	}
	
	/**
	 * popupWindow is cleared only when it was showing; a popup left non-null makes showMenu return
	 * without building a new one.
	 */
	public synchronized void dismissMenu (){
		try {
			displayed = false;
			if (popupWindow != null && popupWindow.isShowing()){
				popupWindow.dismiss();
				popupWindow = null;
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public boolean isDisplayed() {
		return displayed;
	}

	/**
	 * Finds the one-based position of the selected watchlist by id, scrolls so that row sits near
	 * the top, and highlights it.
	 */
	public void scrollToSelected() {
		final ScrollView scroller = ((ScrollView) popupView.findViewById(R.id.watchlistScroll));
		
		int index = 1;
		for (Watchlist watchlist : watchlists) {
			if ( watchlist.getId().equals(selectedWatchlist.getId()) ) {
				break;
			}
			index ++;
		}
		
		// E.g. the fourth watchlist gives 4 * 35 - 80 = 60, so the view scrolls to 60; the first
		// or second gives a negative offset and no scroll.
		int offset = ((index * 35) - 80);
		if ( offset > 0 ) {
			scroller.scrollTo(0, offset);
		}
		
		// Selected index
		TableLayout table = ((TableLayout) popupView.findViewById(R.id.watchlistTable));
		TableRow r = (TableRow)table.getChildAt(index - 1);
		TextView e = (TextView)r.getChildAt(0);
		e.setBackgroundColor(Color.DKGRAY);
		r.setBackgroundColor(Color.DKGRAY);
		e.setTextColor(Color.WHITE);
		
		// Converts back to the zero-based row index that the click handler un-highlights.
		selectedIndex = index - 1;
	}

	public void setDismissOnSelect(boolean dismissOnSelect) {
		this.dismissOnSelect = dismissOnSelect;
	}

	public interface WatchlistMenuListener {
		public void onNewWatchlist();
		public void onRenameCancelled(EditText editText);
		public void onDeleteWatchlist(String watchlistId);
		public void onWatchlistNamed(String watchlistName, String watchlistId, boolean isNew);
		public void onWatchlistSelected(Watchlist watchlist);
	}

	/**
	 * Rejected with an exception while the menu is displayed, so dismissMenu must come first.
	 */
	public synchronized void setWatchlists(List watchlists) throws Exception {
		if ( displayed ) {
			throw new Exception("Menu list may not be modified while menu is displayed.");
		}
		this.watchlists = watchlists;
	}

	public synchronized void showMenu(View popupWindowView, Watchlist selectedWatchlist) {
		this.selectedWatchlist = selectedWatchlist;
		this.anchorView = popupWindowView;
		this.displayed = true;

		// The selection, anchor and displayed flag are recorded before these early returns, so a
		// cancelled name dialog can later reopen the menu from them.
		if ( watchlists.size() < 1 ) {
			return;
		}
		
		if ( popupWindow != null ) {
			return;
		}

		WindowManager windowMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowMgr.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		
        popupView = inflater.inflate(R.layout.watchlist_table_window, null);
    	populateTable();
    	// Created without focus, then widened to the display width.
    	popupWindow = new PopupWindow(popupView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, false);
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		
		int windowOffsetY = 0;
		popupWindow.setWidth(width);
		popupWindow.showAtLocation(popupWindowView, Gravity.BOTTOM, 0, windowOffsetY);

    	// Posted so the scroll and highlight run after the popup has been shown.
    	popupView.post(new Runnable() {
			public void run() {
				scrollToSelected();
			}
		});
    	
    	Button newButton = (Button) popupView.findViewById(R.id.newButton);
    	newButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stop the session timer unless the session is idle.
				if ( MainActivity.sessionTimer != null && !MainActivity.sessionIdle ) {
					MainActivity.sessionTimer.reset();
				}
				
				// Closes the menu before opening the name dialog for a new watchlist with id "0",
				// then tells the listener.
				dismissMenu();
				showNewWatchlistDialog("0", true);
				listener.onNewWatchlist();
			}
		});
	}
}

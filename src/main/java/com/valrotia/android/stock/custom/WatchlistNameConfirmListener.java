/*
 * Validates the name typed in the watchlist name dialog when OK is pressed, then either reports it
 * through the menu's listener or explains the problem. Checks run in order: blank, longer than 20
 * characters, disallowed characters, then a duplicate of an existing name. The first failure shows
 * an alert whose OK button reopens the name dialog with the trimmed text, so the user can correct
 * it. A valid name goes to onWatchlistNamed and the keyboard is hidden.
 */
package com.valrotia.android.stock.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.valrotia.android.stock.model.Watchlist;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class WatchlistNameConfirmListener implements DialogInterface.OnClickListener {
	final String watchlistId;
	final EditText editText;
	final boolean isNew;
	final WatchlistMenu outer;
	
	WatchlistNameConfirmListener(WatchlistMenu outer, EditText editText, String watchlistId, boolean isNew) {
		this.outer = outer;
		this.editText = editText;
		this.watchlistId = watchlistId;
		this.isNew = isNew;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		// Trimmed first, so a name of only spaces counts as blank and the length limit ignores
		// surrounding spaces.
		final String watchlistName = editText.getText().toString().trim();
		if ( watchlistName.length() == 0 ) {
			AlertDialog alert = new AlertDialog.Builder(outer.context)
				.setTitle("Invalid Watchlist Name")
				.setMessage("Please make sure that you did not leave the name blank.")
				.setPositiveButton("OK", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						outer.showWatchlistNameDialog(watchlistId, isNew, watchlistName);
					}
				}). create();
			if (!((Activity)outer.context).isFinishing()) {
			    alert.show();
			}
			return;
		}
		
		if ( watchlistName.length() > 20 ) {
			AlertDialog alert = new AlertDialog.Builder(outer.context)
				.setTitle("Invalid Watchlist Name")
				.setMessage("Please make sure the name that you type does not exceed 20 characters.")
				.setPositiveButton("OK", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						outer.showWatchlistNameDialog(watchlistId, isNew, watchlistName);
					}
				}). create();
			if (!((Activity)outer.context).isFinishing()) {
			    alert.show();
			}
			return;
		}
		
		// Matches any single character other than a letter, digit, space, underscore or hyphen;
		// with CASE_INSENSITIVE capitals pass too, so "My List!" fails only on the "!".
		String pattern= "[^a-z0-9 _-]";
		
	    Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
	    Matcher m = p.matcher(watchlistName);
	    if( m.find() ){
	    	AlertDialog alert = new AlertDialog.Builder(outer.context)
				.setTitle("Invalid Watchlist Name")
				.setMessage("Please use only letters (a-z or A-Z), numbers (0-9) and symbol (space-_) in this field.")
				.setPositiveButton("OK", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						outer.showWatchlistNameDialog(watchlistId, isNew, watchlistName);
					}
				}). create();
			if (!((Activity)outer.context).isFinishing()) {
			    alert.show();
			}
	    	  return;
	    }
		
		boolean duplicate = false;
		// E.g. "my list" duplicates an existing "My_List", because replacing its underscores gives
		// "My List", which equals the input ignoring case.
		for ( Watchlist tmp : outer.watchlists ) {
			// Names match ignoring case, also with underscores read as spaces
			if ( watchlistName.equalsIgnoreCase(tmp.getName()) ||
					watchlistName.equalsIgnoreCase(tmp.getName().replaceAll("_", " ")) ) { 
				duplicate = true;
				break;
			}
		}
		
		if ( duplicate ) {
			// The listener hears the cancel before the duplicate alert appears.
			outer.listener.onRenameCancelled(editText);
			AlertDialog alert = new AlertDialog.Builder(outer.context)
				.setTitle("Duplicate Watchlist")
				.setMessage("Watchlist with the name \"" + watchlistName + "\" already exist")
				.setPositiveButton("OK", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						outer.showWatchlistNameDialog(watchlistId, isNew, watchlistName);
					}
				}). create();
			if (!((Activity)outer.context).isFinishing()) {
			    alert.show();
			}
		}
		else {
			// Only a name that passed every check reaches the listener, and the keyboard is hidden
			// only on this path.
			outer.listener.onWatchlistNamed(watchlistName, watchlistId, isNew);
			
			// Hide keyboard
			IBinder token = editText.getWindowToken();
			InputMethodManager imm = (InputMethodManager)outer.context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(token, 0);
		}
	}
}

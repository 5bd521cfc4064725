/*
 * Shows a table of market indices, one row per quote, and keeps it current from live price
 * updates. On resume it attaches to the application-wide quote session, creating and registering
 * one if none exists. It then runs a background task that fetches and parses the index list. When
 * the task finishes, it builds the table and points the application-wide price refresher at the
 * parsed symbols. Refresher and session callbacks are posted to handlers, which update the shared
 * quote list and the per-column view lists; both are kept index-aligned. Tapping a change button
 * toggles absolute and percent change, and tapping a row expands its open, close, high and low
 * details.
 */
package com.valrotia.android.stock.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.QuoteParser;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.util.NumberFormatter;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ph.com.utrade.stock.R;

public class IndicesActivity extends MainActivity implements QuoteRefresher2.QuoteListener, QuoteStream.QuoteListener {
	//UI Controls
	private ProgressDialog progressDialog;
	/**
	 * Reused for fetch errors; LoadIndicesTask.onPostExecute replaces its OK button so that
	 * dismissing it also closes the activity.
	 */
	private AlertDialog errorDialog;
	/**
	 * Header of the change column; its text switches between change and change-percent along with
	 * changePercentMode.
	 */
	private TextView changeTitle;
	
	/**
	 * Per-column views are filled row by row in buildSymbolTable, so position i in each list
	 * belongs to indices.get(i); updateIndices and updateChangeButtons look views up by that
	 * position.
	 */
	private List<TextView> nameLabels;
	private List<TextView> priceLabels;
	private List<Button> changeButtons;
	private List<TextView> highLabels;
	private List<TextView> lowLabels;
	private List<TextView> openLabels;
	private List<TextView> closeLabels;
	
	//Data
	private List<StockQuote2> indices;
	/**
	 * Market code passed to the number formatter, derived once in onCreate.
	 */
	private String currency;
	
	/**
	 * Both are application-wide instances stored in StockApplication and shared with other
	 * screens; this activity pauses them in onPause but does not stop them there.
	 */
	private QuoteStream session;
	private QuoteRefresher2 priceStream;
	/**
	 * True while change buttons show percent change; false, the initial state, while they show
	 * absolute change.
	 */
	private boolean changePercentMode = false;
	/**
	 * Counts extra fetch attempts in LoadIndicesTask; it is reset to 0 after each fetch loop so
	 * the next load gets the full retry budget.
	 */
	private int retryCount = 0;

	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		try {
	        super.onCreate(savedInstanceState);
	        
	        setContentView(R.layout.indices_view);
	        
	        titleView.setText(getResources().getString(R.string.indices_module_title));
	        iconView.setImageResource(AppConfig.settings.getIconResource());
	        
	        changeTitle = (TextView) findViewById(R.id.tv_indices_title_chg);
	        
	        changeButtons = new ArrayList<Button>();
	        nameLabels = new ArrayList<TextView>();
	        priceLabels = new ArrayList<TextView>();
	        highLabels = new ArrayList<TextView>();
	        lowLabels = new ArrayList<TextView>();
	        openLabels = new ArrayList<TextView>();
	        closeLabels = new ArrayList<TextView>();
	        
	        errorDialog = new AlertDialog.Builder(this)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
	        
	        // Case-insensitive mapping: a country code of "my" or "MY" becomes "KL", and any other
	        // code such as "PH" is used unchanged; LoadIndicesTask repeats the same mapping.
	        currency = AppConfig.settings.getCountryCode().equalsIgnoreCase("MY")?"KL":AppConfig.settings.getCountryCode();
		} catch(Exception e) {
			e.printStackTrace();
		}
    }
    	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back resets the session timer only while the session is not idle, closes the menu if it
    	// is open, and otherwise finishes; the key is consumed either way.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(sessionTimer != null && !sessionIdle) {
				sessionTimer.reset();
			}
			
			if (menuController.isShowing()) {
				menuController.dismiss();
			} else {
				finish();
			}
			return true;
        } else {
        	return super.onKeyDown(keyCode, event);
        }
    }
    
    @Override
	protected void onPause() {
		try {
			super.onPause();
			
			if (menuController.isShowing()) {
				menuController.dismiss();			
			}
			
			// Paused rather than stopped, so onResume can resume the same shared instances.
			if (priceStream != null) {
				priceStream.pause();
			}
			
			if(session != null) {
				session.pause();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    @Override
	public void onResume() {
		try {
			//Call superclass first
			super.onResume();
			
			// Records this activity in the inherited appContext field each time it comes to the
			// front.
			appContext = this;
			
			if(sessionTimer != null && sessionTimer.isPaused()) {
				sessionTimer.resume();
			}
			
			AppConfig.setupConfig(this, prefs, null);
			
			session = ((StockApplication) getApplication()).getQuoteStream();
    		// With no shared session, the activity finishes if the app is exiting. Otherwise it
    		// creates a session from the stored user name and parameter, starts it and registers
    		// it with the application so later screens reuse it.
    		if(session == null) {    			
            	if(AppConfig.appExiting) {
            		this.finish();
            		return;
	    		} else {
	    			session = new QuoteStream(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));
	            	if(AppConfig.settings.isUserParamInBytes()) {
	            		session.setUserParamBytes(AppConfig.userParamBytes);
	            	}
	        		session.start();
	        		((StockApplication) getApplication()).setQuoteStream(session);
	            	
	        	}
			} else if (session.isPaused()) {
    			// The listener is set before resuming so the first resumed callbacks reach this
    			// activity.
    			session.setListener(this);
    			session.resume();
			}
    		
    		// Set again unconditionally, so that a session already running for another screen also
    		// reports to this one.
    		session.setListener(this);
    		
    		// A fresh progress dialog is created on each resume; the task's onPreExecute and
    		// onPostExecute show and dismiss it.
    		progressDialog = new ProgressDialog(this);
	        
	        // The indices are reloaded on every resume unless a session timer exists and has
	        // expired.
	        if (sessionTimer == null || (sessionTimer != null && !sessionTimer.isExpired())) {
	        	new LoadIndicesTask().execute();
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Fetches and parses the index list off the main thread. Any exception is held in fetchError
     * for onPostExecute instead of being thrown.
     */
    private class LoadIndicesTask extends AsyncTask<View, Void, List<StockQuote2>> {
		Exception fetchError = null;
		
		@Override 
        protected List<StockQuote2> doInBackground(View... roots) {	
			String indicesData = null;
			
			try {
				String country = AppConfig.settings.getCountryCode().equalsIgnoreCase("MY")?"KL":AppConfig.settings.getCountryCode();
				indicesData =  QcHttpConnectUtil.getIndices(country);
				
				// The first call plus up to maxRetries retries; with maxRetries 3 that is at most
				// four calls, stopping at the first non-null response.
				while (retryCount < AppConfig.maxRetries && indicesData == null) {
					retryCount++;
					indicesData =  QcHttpConnectUtil.getIndices(country);
				}
				retryCount = 0;
				
				if (indicesData == null) {
					// A response that is still null becomes an exception whose message is shown
					// verbatim in the error dialog.
					throw new Exception("ERROR_1029-Fail To Get Indices Details.\nPlease try again later.\nThanks.");
				}
			} catch (Exception e) {
				fetchError = e;
			}
			
			if (indicesData != null) {
				return QuoteParser.parseQuotes(indicesData);
			}			
			
			// On failure, returns the list already on screen (null on the first load), so the
			// existing table is left in place.
			return indices;
		}
	    
	    @Override
        protected void onPostExecute(List<StockQuote2> result) {        	
	    	super.onPostExecute(result);
	    	
	    	try {
		    	if (progressDialog != null && progressDialog.isShowing()) {
		    		progressDialog.dismiss();
				}
		    	
				// Error path: the dialog's OK button now also finishes the activity, and the price
				// refresher is not touched.
				if (fetchError != null) {
					errorDialog.setMessage(fetchError.getMessage());
					errorDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                        finish();
	                    }
	                });
					
					if(!isFinishing()) {
						errorDialog.show();
					}
					fetchError = null;
				} else {
					// The table is rebuilt only when a result arrived; a null result keeps the
					// current rows.
					if (result != null) {
						indices = result;
						buildSymbolTable();
				    }
				    
					String[] symbols = DeviceUtil.getStockCodes(result);
				    
		    		// Reuses the application-wide refresher. If none exists, a new one is built
		    		// from the server, these symbols and the REFRESH_RATE preference (default 5),
		    		// then started and registered.
		    		priceStream = ((StockApplication) getApplication()).getQuoteRefresher();
					if(priceStream == null) {
			        	if(AppConfig.appExiting) {
			        		finish();
			        		return;
			    		} else {
			    			//Get the Quote Refresh Rate
				        	int refreshRate = prefs.getInt("REFRESH_RATE", 5);
				        	
				    		priceStream = new QuoteRefresher2(AppConfig.qcSession.getServer(), symbols, refreshRate);
				    		priceStream.start();
				    		((StockApplication) getApplication()).setQuoteRefresher(priceStream);
			        	}
					} 
					
					// The listener and symbols are set on new and reused refreshers alike, so a
					// refresher shared with another screen switches to these indices.
					priceStream.setListener(IndicesActivity.this);
			        priceStream.setStockCodes(symbols);
			        
			        if(priceStream.isPaused()) { 
			        	priceStream.resume();
					}
		    	}
	    	} catch(Exception e) {
    			e.printStackTrace();
    		}
        }
	    
	    @Override
        protected void onPreExecute() {
    		super.onPreExecute();
    		
        	try {
				//Show Progress Dialog
				progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
				if(!isFinishing()) {
					progressDialog.show();
				}
        	} catch(Exception e) {
    			e.printStackTrace();
    		}	        
		}
    }
    
    /**
     * Writes text for the mode being switched to, then flips the flag. From false, the buttons get
     * percent text and the flag becomes true. Buttons are matched to quotes by position in
     * indices.
     */
    private void updateChangeButtons() {
		int index = 0;
		for (Button button : changeButtons) {
			StockQuote2 quote = indices.get(index);
			
			if (changePercentMode) {
				button.setText(NumberFormatter.formatChange(quote.getChange(), currency));
			} else {
				button.setText(NumberFormatter.formatChangePercent(quote.getChangePercent()));
			}
			
			index++;
		}
		
		// Flip the mode
		changePercentMode = !changePercentMode;
		
		if (changePercentMode) {
			changeTitle.setText(getResources().getString(R.string.title_change_percent));
		} else {
			changeTitle.setText(getResources().getString(R.string.title_change));
		}
	}
    
    /**
     * Empties the table and every view list before rebuilding, so list positions restart at 0 and
     * line up with indices.
     */
    private void buildSymbolTable() {
    	TableLayout table = ((TableLayout) findViewById(R.id.symbolTable));
    	table.removeAllViews();
    	for (List<?> labels : Arrays.asList(nameLabels, priceLabels, changeButtons, highLabels, lowLabels, openLabels, closeLabels)) {
    		labels.clear();
    	}
    	
    	int index = 0;
    	for (StockQuote2 quote : indices) {
    		final TableRow row = new TableRow(this);
			// The row id equals the quote's position; the row click handler uses it to look the
			// quote up in indices.
			row.setId(index);			
			row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
			row.setWeightSum(1);
    		
			LayoutInflater inflater = this.getLayoutInflater();
			View rowLayoutView = inflater.inflate(R.layout.symbol_row, null);
			
			final LinearLayout rowLayout = (LinearLayout) rowLayoutView.findViewById(R.id.rowLayout);
			
	        TextView tv = (TextView) rowLayoutView.findViewById(R.id.nameLabel);   	    
	    	tv.setText(quote.getDisplayName(true));
	    	nameLabels.add(tv);
	        	        
	        tv = (TextView) rowLayoutView.findViewById(R.id.priceLabel);
	    	tv.setText(NumberFormatter.formatPrice(quote.getLastPrice(), "-", currency));
	    	// Price colour follows the sign of the day's change: positive gets the up colour,
	    	// negative the down colour, and zero the neutral colour.
	    	if (quote.getChange() > 0) {
				tv.setTextColor(getResources().getColor(R.color.UpStatus_BgColor));
	    	} else if (quote.getChange() < 0) {
				tv.setTextColor(getResources().getColor(R.color.DownStatus_BgColor));
	    	} else {
				tv.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
	    	}
	    	priceLabels.add(tv);
	    	
	        Button button = (Button) rowLayoutView.findViewById(R.id.changeButton);
	        button.setText(NumberFormatter.formatChange(quote.getChange(), currency));
	        // Only a negative change gets the red background; zero and positive changes get the
	        // green one.
	        button.setBackgroundResource(quote.getChange() < 0? R.drawable.buttonchg_red70x28:R.drawable.buttonchg_grn70x28);
	        button.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					if(sessionTimer != null && !sessionIdle) {
						sessionTimer.reset();
					}
					
					updateChangeButtons();
				}
			});
	        changeButtons.add(button);
	        
	        row.addView(rowLayoutView);
	        
	        // The detail view is inflated and filled once here but attached to the row only when
	        // the row is tapped.
	        final View expandLayout = this.getLayoutInflater().inflate(R.layout.indices_expand_row, null);
	        bindExpandRow(expandLayout, quote);
	        row.setOnClickListener(new View.OnClickListener() {				
				@SuppressLint("ResourceType")
				@Override
				public void onClick(View view) {
					if(sessionTimer != null && !sessionIdle) {
						sessionTimer.reset();
					}
					
					// The expanded state lives on the quote object. Collapsing removes child 1 of
					// rowLayout, which expects the detail view to be the child added after the
					// row's own content.
					StockQuote2 quote = indices.get(row.getId());
					if (!quote.isExpanded()) {
						rowLayout.addView(expandLayout);
						rowLayout.setBackgroundResource(R.drawable.selector_table_row);
						quote.setExpanded(true);
					} else {
						rowLayout.removeViewAt(1);
						quote.setExpanded(false);
						rowLayout.setBackgroundResource(R.drawable.selector_table_row);
					}
				}
			});
	        
	        // Add the row to the table
	        table.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
			
	        index++;
    	}
        
    }
    
    /**
     * Fills the four detail labels and appends each to its list in row order, so the detail lists
     * stay aligned with indices.
     */
    private void bindExpandRow(View rowLayout, StockQuote2 quote) {
    	TextView tv = (TextView) rowLayout.findViewById(R.id.openLabel);
    	tv.setText(NumberFormatter.formatPrice(quote.getOpen(), "-", currency));
    	openLabels.add(tv);
    	
    	tv = (TextView) rowLayout.findViewById(R.id.closeLabel);
    	tv.setText(NumberFormatter.formatPrice(quote.getPrevClose(), "-", currency));
    	closeLabels.add(tv);
    	
    	tv = (TextView) rowLayout.findViewById(R.id.highLabel);
    	tv.setText(NumberFormatter.formatPrice(quote.getHighPrice(), "-", currency));
    	highLabels.add(tv);
    	
    	tv = (TextView) rowLayout.findViewById(R.id.lowLabel);
    	tv.setText(NumberFormatter.formatPrice(quote.getLowPrice(), "-", currency));
    	lowLabels.add(tv);
    }
  
    /**
     * Matches updates to rows by position. The update at position i is applied to indices.get(i)
     * only if its symbol code matches and isSameAs holds; otherwise it is skipped. Exceptions are
     * printed and end the pass.
     */
    private void updateIndices(List<StockQuote2> quotes) {
    	try {
    		int index = 0;
    		for (StockQuote2 update : quotes) {
    			StockQuote2 quote = indices.get(index);
    			if (update.getSymbolCode().equals(quote.getSymbolCode()) && update.isSameAs(quote)) {
		    		
		    		// The price label and change button are refreshed only when the last price or
		    		// the volume differs.
		    		if (update.getLastPrice() != quote.getLastPrice() || update.getVolume() != quote.getVolume()) {
		    			final TextView label = priceLabels.get(index);
		    			
		    			// If the price goes from 100.5 to 101.0, chg is 0.5 and the label flashes
		    			// up colours. The same price with a new volume flashes the DiffTtl colours
		    			// instead.
		    			float chg = update.getLastPrice() - quote.getLastPrice();
		    			
		    			quote.setLastPrice(update.getLastPrice());
		    			label.setText(NumberFormatter.formatPrice(update.getLastPrice(), "-", currency));
		    			
		    			if (chg > 0) {
		    				label.setBackgroundColor(getResources().getColor(R.color.UpStatus_BgColor));
		    				label.setTextColor(getResources().getColor(R.color.UpStatus_FgColor));
		    			} else if (chg < 0) {
		    				label.setBackgroundColor(getResources().getColor(R.color.DownStatus_BgColor));
		    				label.setTextColor(getResources().getColor(R.color.DownStatus_FgColor));
		    			} else if (chg == 0 && update.getVolume() != quote.getVolume()) {
		    				label.setBackgroundColor(getResources().getColor(R.color.DiffTtlStatus_BgColor));
		    				label.setTextColor(getResources().getColor(R.color.DiffTtlStatus_FgColor));
		    			}
		    			
		    			// After 1500 ms the flash background is cleared and the text colour
		    			// returns to the day-direction colour, based on the update's change.
		    			label.postDelayed(new Runnable() {
							public void run() {
								label.setBackgroundColor(Color.TRANSPARENT);
								
								if (update.getChange() > 0) {
									label.setTextColor(getResources().getColor(R.color.UpStatus_BgColor));
								} else if (update.getChange() < 0) {
									label.setTextColor(getResources().getColor(R.color.DownStatus_BgColor));
								} else {
									label.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
								}
							}
						}, 1500);
		    			
		    			// Button text follows the current mode: true shows percent, false shows
		    			// absolute change.
		    			Button button = changeButtons.get(index);
		    			
		    			if (changePercentMode) {
		    				button.setText(NumberFormatter.formatChangePercent(quote.getChangePercent()));
		    			} else {
		    				button.setText(NumberFormatter.formatChange(quote.getChange(), currency));
		    			}
		    			
		    			button.setBackgroundResource(quote.getChange() < 0? R.drawable.buttonchg_red70x28:R.drawable.buttonchg_grn70x28);
		    		}
		    		
		    		// High and low are compared and stored separately from the price check, so
		    		// they update even when price and volume are unchanged.
		    		if (update.getHighPrice() != quote.getHighPrice()) {
		    			quote.setHighPrice(update.getHighPrice());
		    			highLabels.get(index).setText(NumberFormatter.formatPrice(update.getHighPrice(), "-", currency));
		    		}
		    		
		    		if (update.getLowPrice() != quote.getLowPrice()) {
		    			quote.setLowPrice(update.getLowPrice());
		    			lowLabels.get(index).setText(NumberFormatter.formatPrice(update.getLowPrice(), "-", currency));
		    		}
    			} 
    			
    			index++;
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * A status with more than two entries whose third entry is not "0" stops the refresher, the
     * session and the LoginActivity polling thread. It then shows the session-expired screen with
     * the second entry.
     */
    final Handler statusHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
        	List<String> params = (List<String>) msg.obj;
        	if (params != null) {
	        	if (params.size() > 2) {
	        		if (!params.get(2).equals("0")) {
	        			if(menuController.isShowing()) {
	        				menuController.dismiss();
	        			}
	        			
	        			if(priceStream != null) {
	        				priceStream.stop();
	        			}
	        			
	        			if(session != null) {
	        				session.stop();
	        			}
	        			
	        			if(LoginActivity.pollingThread != null) {
		        			LoginActivity.pollingThread.stop();
			    		}
			    		
			    		if(!isFinishing()) {
			    			showSessionExpired(params.get(1));
			    		}
	        		}
	        	}
        	}
        }
    };
    
    /**
     * Applies quote lists delivered by onQuotesReceived.
     */
    final Handler indicesHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
        	List<StockQuote2> quotes = (List<StockQuote2>) msg.obj;
            updateIndices(quotes);
        }
    };
    
    final Handler errorHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
        	DeviceUtil.showError((Exception) msg.obj, IndicesActivity.this);
        }
    };

	/**
	 * Both callbacks only wrap their data in a message. The handlers, created without a looper
	 * argument while the activity is constructed, do the UI work on the main thread.
	 */
	@Override
	public void onStatusReceived(List<String> params) {
		android.os.Message message = statusHandler.obtainMessage();
		message.obj = params;
		statusHandler.sendMessage(message);
	}
	
	@Override
	public void onQuotesReceived(List<StockQuote2> quoteList) {
		android.os.Message message = indicesHandler.obtainMessage();
		message.obj = quoteList;
		indicesHandler.sendMessage(message);
	}
}

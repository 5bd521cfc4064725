/*
 * Searches stock symbols by free text, optionally narrowed to one exchange and a sector picked
 * from a popup, and lists the matches as tappable rows that open the stock detail screen. onCreate
 * builds the views and the popup, while onResume attaches to the shared quote stream (or creates
 * and starts one), wires the search button and fills the popup with an "all" entry followed by the
 * visible exchanges. A search runs as a background task that calls the search service with retries
 * and parses the reply into searchResults; the UI thread then shows a message dialog or filters
 * the results into table rows. Status lists from the quote stream go through a handler that may
 * end the session. Most user actions first reset the session timer unless the session is idle.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.QuoteParser;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.ExchangeListPopup;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.model.Sector;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ph.com.utrade.stock.R;

/**
 * Registered as the quote stream's listener in onResume and as the exchange popup's selection
 * listener in onCreate.
 */
public class SearchActivity extends MainActivity implements QuoteStream.QuoteListener, ExchangeListPopup.SelectionListener 
{ 	
	private EditText searchField;
	private ImageButton searchButton;
	private ImageButton clearButton;	
	/**
	 * Taken from the application object so it outlives this screen; paused in onPause and resumed,
	 * or created and started, in onResume.
	 */
	private QuoteStream quoteFeed;
	/**
	 * Written by SearchTask.doInBackground and read in onPostExecute and filterResults. It is null
	 * after an exception, replaced on a successful reply, and cleared when every attempt returned
	 * null.
	 */
	private List<StockQuote2> searchResults;
	private TableLayout resultTable;
	private ProgressDialog progressDialog;
	private ExchangeListPopup exchangePopup;
	private Button exchangeButton;
	/**
	 * Trade exchange code of the selected popup entry; equal to allExchangesCode (ignoring case)
	 * when every exchange is searched.
	 */
	private String exchangeCode;
	/**
	 * Null unless the popup supplied a sector; when set, SECTOR_CODE is sent and the sector search
	 * endpoint is used.
	 */
	private Sector sector;
	private String allExchangesCode;
	/**
	 * Map using the PARAM_* keys built in onResume; kept across resumes so a user's choice is not
	 * reset to "all".
	 */
	private Map<String,Object> selectedExchange;
	/**
	 * Extra attempts made by the running search; set back to 0 once the retry loop ends.
	 */
	private int retryCount = 0;
	
	/**
	 * Created while the activity is constructed, so it handles status lists on the thread that
	 * built the activity rather than the caller of onStatusReceived.
	 */
	final Handler messageHandler = new Handler()
	{
    	@Override
		public void handleMessage(android.os.Message msg) 
		{			
			List<String> outMessage = (List<String>)msg.obj;  
			
			// Acts only on a list of at least three entries whose third entry is not "0". For
			// example, a list whose third entry is "1" closes the menu, stops the feed, clears
			// AppLogger and shows entry 1 as the session-expired text, while a list whose third
			// entry is "0" is ignored.
			if(outMessage != null && outMessage.size() > 2 && !outMessage.get(2).equals("0"))
			{
				if (menuController.isShowing())
				{
					menuController.dismiss();
				}

				if (quoteFeed != null)
				{
					quoteFeed.stop();
				}

				AppLogger.clear();

				if (!isFinishing())
				{
					showSessionExpired(outMessage.get(1));			
				}
			}
		} 
	};
	
	/**
	 * Activity UI handler for button actions.
	 */	
	private View.OnClickListener buttonClickListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{	
			if (sessionTimer != null && !sessionIdle)
			{
				sessionTimer.reset();
			}
			
			switch (v.getId()) 
			{	
				case R.id.clearButton:
					// Only empties the text; rows already in the result table stay.
					searchField.setText("");
					
					break;
					
				case R.id.btnExchangeType:
					toggleExchangeMenu();					
					break;
			}
		} 
	};
	
	/**
	 * Adds a clickable table row for the given search result.
	 */		
	public void addResultRow (final StockQuote2 recordData, int position)
	{
		final TableRow tr = new TableRow(this);
		// The id is the count supplied by filterResults, not the index in searchResults.
		tr.setId(position);
		TableLayout.LayoutParams params = new TableLayout.LayoutParams(
						TableLayout.LayoutParams.FILL_PARENT, 
						TableLayout.LayoutParams.WRAP_CONTENT);
		tr.setLayoutParams(params);
		tr.setWeightSum(1.0f);	
		View.OnClickListener rowClickListener = new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				if (sessionTimer != null && !sessionIdle)
				{
					sessionTimer.reset();
				}
				
				// RESTART_ACTIVITY is sent as true along with the tapped row's symbol code.
				final Intent intent = new Intent();
				intent.putExtra("SYMBOL_CODE", recordData.getSymbolCode());
				intent.putExtra("RESTART_ACTIVITY", true);				
				intent.setClass(SearchActivity.this, StockActivity.class);
				
				startActivity(intent);
			}
		};
		
		// Inflated without a parent, so the layout params it gets come from the TableRow it is
		// added to.
		View view 						= getLayoutInflater().inflate(R.layout.search_row, null);
		LinearLayout rowLayout			= (LinearLayout) view.findViewById(R.id.rowLayout);		
		TextView nameLabel 				= (TextView) view.findViewById(R.id.nameLabel);
		TextView codeLabel 				= (TextView) view.findViewById(R.id.codeLabel);
			
		nameLabel.setText(recordData.getStockName());
		codeLabel.setText(recordData.getSymbolCode());
				
		tr.addView(view);
		tr.setOnClickListener(rowClickListener);
		
		resultTable.addView( tr, new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT));
	}
	
	/******************** Activity Functions ********************/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// Any exception is printed and setup stops at that point without closing the screen.
    	try
    	{
	    	super.onCreate(savedInstanceState);
	        setContentView(R.layout.search_symbol);  
	        
			titleView.setText(getResources().getString(R.string.search_module_title));	        
	        iconView.setImageResource(AppConfig.settings.getIconResource());
	        
	        /************ Search Section ************/
			searchField = (EditText) findViewById(R.id.searchField);
			searchField.setSingleLine();			
			searchButton = (ImageButton) findViewById(R.id.searchButton);
			clearButton = (ImageButton) findViewById(R.id.clearButton);
			clearButton.setOnClickListener(buttonClickListener);
			progressDialog = new ProgressDialog(this);
			
			/**************** Exchange List ******************/
			allExchangesCode = getResources().getString(R.string.all_type_key);			
			exchangeButton = (Button) findViewById(R.id.btnExchangeType);			
			exchangeButton.setOnClickListener(buttonClickListener);	
			boolean showExchangeSector = AppConfig.showExchangeSector;
			
			List<String> keys = new ArrayList<String>();
			keys.add("MY");
			
			// The popup receives a one-element key list together with this activity as its
			// selection listener.
			exchangePopup = new ExchangeListPopup(this, this, getLayoutInflater(), keys);			
			// After a pick the popup closes itself; the pick arrives through onSelectionChanged,
			// which also starts a search.
			exchangePopup.setDismissOnSelect(true);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    private void toggleExchangeMenu()
    {
    	// Opening the popup first closes the menu so the two never overlap; it is anchored to the
    	// top navigation bar and given the current selection to mark.
    	if(exchangePopup.isDisplayed())
    	{
    		exchangePopup.dismiss();
    	}
    	else
    	{
    		if (menuController.isShowing())
    		{
    			menuController.dismiss();
    		}

    		exchangePopup.show(findViewById(R.id.rl_ss_TopNavBar), selectedExchange);
    	}
    }
    
    private void startSearch()
    {
		// Searches only when there is no timer or it has not expired, and only when the trimmed
		// text is non-empty, so "   " does nothing.
		if (sessionTimer == null || (sessionTimer != null && !sessionTimer.isExpired()))
		{
			String searchText = searchField.getText().toString();

			if (searchText.trim().length() > 0)
			{
				SearchTask task = new SearchTask();
				task.execute();				
			}
		}
    }
	
    @Override
    public void onResume() 
    {
    	try
    	{
    		super.onResume();
        	MainActivity.appContext = this;
        	
    		if (sessionTimer!=null && sessionTimer.isPaused())
    		{
    			sessionTimer.resume();
    		}
    		
    		// Configuration is reloaded on each resume before the stream is looked up.
    		AppConfig.setupConfig(this, prefs, null);
    		AppConfig.activityVisible = true;
    		
    		StockApplication application = (StockApplication) getApplication();
    		quoteFeed = application.getQuoteStream();
    		
    		// With no shared stream, an exiting app closes this screen; otherwise a stream is
    		// built from the stored USER_NAME and ATP_USER_PARAM, started and stored on the
    		// application for reuse.
    		if (quoteFeed == null)
    		{
    			if (AppConfig.appExiting)
    			{
    				finish();
    				return;
    			}
    			else
    			{
    				quoteFeed = new QuoteStream(	prefs.getString("USER_NAME", ""), 
							 						prefs.getString("ATP_USER_PARAM", ""));
					if (AppConfig.settings.isRefreshIntervalEnabled())
					{
						quoteFeed.setUserParamBytes(AppConfig.userParamBytes);
					}
    				quoteFeed.start();
    				((StockApplication) getApplication()).setQuoteStream(quoteFeed);
    			}
    		}
    		else if (quoteFeed.isPaused())
    		{
    			quoteFeed.setListener(this);
    			quoteFeed.resume();
    		}
			
			// Set on every path, including a stream that was running and not paused, so its status
			// lists reach this screen.
			quoteFeed.setListener(this);
	        
			searchField.requestFocus();
			
			// The keyboard request runs 200 ms after the focus request instead of immediately.
			searchField.postDelayed(new Runnable() {
		        public void run() {
		        	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		        	imm.showSoftInput(searchField, 0);
		        }
		    }, 200);
			
			// The listener is attached again on each resume, replacing the previous one.
			searchButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (sessionTimer != null && !sessionIdle)
					{
						sessionTimer.reset();
					}
					
					// The search starts first, then the keyboard is hidden from the field's
					// window.
					startSearch();
					
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchField.getWindowToken(), 0);
				}
			});
				
			resultTable = (TableLayout) findViewById(R.id.searchTable);		
			
			// Gives each row already in the table the row selector background.
			for (int i = 0; i < resultTable.getChildCount(); i++)
			{
				TableRow row = (TableRow) resultTable.getChildAt(i);
				
				LinearLayout layout = (LinearLayout) row.findViewById(R.id.rowLayout);
				
				if((i + 1) % 2 == 0)
				{
					layout.setBackgroundResource(R.drawable.selector_table_row);
				}
				else
				{
					layout.setBackgroundResource(R.drawable.selector_table_row);
				}
			}
	        
			// Builds the popup list: the synthetic "all" entry with a null image id, then one
			// entry per visible exchange. Index i of getVisibleExchanges is paired with index i of
			// getExchangeNames, and the display name and image id are looked up by the
			// visible-exchange key.
			List<Map<String,Object>> exchgList = new ArrayList<Map<String,Object>>();
			
			try
			{
				Map<String, Object> exchgMapAll = new HashMap<String, Object>();
				exchgMapAll.put("PARAM_STR_TRD_EXCHG_CODE", allExchangesCode);
				exchgMapAll.put("PARAM_STR_EXCHG_NAME", getResources().getString(R.string.all_exchange_type_label));
				exchgMapAll.put("PARAM_INT_EXCHG_IMAGE_ID", null);
				exchgList.add(exchgMapAll);
						
				Map<String, Integer> imageMap = AppLogger.getExchangeImageIds();
				List<String> regionURLlist = AppLogger.getVisibleExchanges();
				
		    	for(int i = 0; i < regionURLlist.size(); i++)
		    	{    	    		
		    		String exchangeType 	= (String) AppLogger.getExchangeNames().get(i);
					String region 			= regionURLlist.get(i);
					String exchangeName 	= (String) AppLogger.getExchangeNameMap().get(region);
					Map<String, Object> exchangeEntry = new HashMap<String, Object>();
					
					exchangeEntry.put("PARAM_STR_TRD_EXCHG_CODE", exchangeType);
					exchangeEntry.put("PARAM_STR_EXCHG_NAME", exchangeName);					
					exchangeEntry.put("PARAM_INT_EXCHG_IMAGE_ID", imageMap.get(region) == null ? null : imageMap.get(region));
					
					exchgList.add(exchangeEntry);
		    	}
		    	
		    	exchangePopup.setExchanges(exchgList);
		    	exchangePopup.setExchangeSectors(application.getExchanges());
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// Only the first resume picks the "all" entry; later resumes keep the user's choice.
			if (selectedExchange == null)
			{
				for (Iterator iterator = exchangePopup.getExchanges().iterator(); iterator.hasNext();) 
				{
					Map<String, Object> exchangeMap = (Map<String, Object>) iterator.next();
					String exchangeCode2 = String.valueOf(exchangeMap.get("PARAM_STR_TRD_EXCHG_CODE"));
					
					if (exchangeCode2.equalsIgnoreCase(allExchangesCode))
			  		{
			  			selectedExchange = exchangeMap;
			  			break;
			  		}
			   	}
			}
			
			// Shows only the exchange name here, while onSelectionChanged appends the sector name.
			exchangeButton.setText(String.valueOf(selectedExchange.get("PARAM_STR_EXCHG_NAME")));
			exchangeCode = String.valueOf(selectedExchange.get("PARAM_STR_TRD_EXCHG_CODE"));
			  		
	    }
    	catch (Exception e)
    	{
    		// Any failure during resume is printed and the screen is closed.
    		e.printStackTrace();
    		finish();
    	}
    }
    
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
		// Back closes the topmost overlay first (menu, then popup) and finishes only when neither
		// is open; the event is always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (sessionTimer != null && !sessionIdle)
			{
				sessionTimer.reset();
			}
			
			if (menuController.isShowing())
			{
				menuController.dismiss();
			}
			else if(exchangePopup.isDisplayed())
			{
				exchangePopup.dismiss();
			}
			else
			{
				finish();
			}
			
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause()
    {
    	try
    	{
	    	super.onPause();
	    	
	    	if (menuController.isShowing())
			{
				menuController.dismiss();
			}
	    	
	    	if (quoteFeed != null)
	    	{
	    		// Paused rather than stopped so the next onResume can resume the same shared
	    		// stream.
	    		quoteFeed.pause();
	    	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /******************** Inner Class ********************/
	private class SearchTask extends AsyncTask<View, Void, Boolean>
	{
		/**
		 * Carries an exception from doInBackground to onPostExecute, whose dialog shows its
		 * message and then clears it.
		 */
		Exception lastError = null;
		
		@Override
		protected Boolean doInBackground(View... arg0) 
		{
			String searchText = searchField.getText().toString();
			String response;
			Map<String, String> params = new HashMap<String, String>();
			params.put("SEARCH_TEXT", searchText.trim());
			// For "all", EXCHANGE_CODE is every visible exchange joined by commas, e.g.
			// ["A","B","C"] gives "A,B,C". Otherwise it is the visible exchange at the index where
			// getExchangeNames matches exchangeCode, or "" when nothing matches.
			boolean isAllClicked = exchangeCode.equalsIgnoreCase(allExchangesCode);
			String actualExchangeCodeSelected = "";
			
			if (isAllClicked)
			{
				for(String mCode : AppLogger.getVisibleExchanges())
		    	{	
					actualExchangeCodeSelected += actualExchangeCodeSelected.length() > 0 ? "," : "";
					actualExchangeCodeSelected += mCode;
		    	}  
			}
			else
			{
				for(int i = 0; i < AppLogger.getExchangeNames().size(); i++)
		    	{	
					if (exchangeCode.equalsIgnoreCase((String) AppLogger.getExchangeNames().get(i)))
					{
						actualExchangeCodeSelected = AppLogger.getVisibleExchanges().get(i);
					}
		    	}
			}
			
			params.put("EXCHANGE_CODE", actualExchangeCodeSelected);
			
			if (sector != null)
			{
				params.put("SECTOR_CODE", sector.getCode());
			}
			
			try
			{
				// Image search is used only without a sector and when enabled in settings; every
				// other case uses the sector search.
				if(sector == null && AppConfig.settings.isImageSearchEnabled())
				{
					response = QcHttpConnectUtil.searchImage(params);
				}
				else
				{
					response = QcHttpConnectUtil.searchImageBySector(params);
				}
				
				// Retries only null replies, up to AppConfig.maxRetries extra calls: with
				// maxRetries 3 there are at most four calls. An exception leaves the loop at once.
				while (retryCount < AppConfig.maxRetries && response == null)
				{
					retryCount++;
					
					if(sector == null && AppConfig.settings.isImageSearchEnabled())
					{
						response = QcHttpConnectUtil.searchImage(params);
					}
					else
					{
						response = QcHttpConnectUtil.searchImageBySector(params);
					}
				}
				
				retryCount = 0;
				
				if(response != null)
				{
					searchResults = QuoteParser.parseQuotes(response);					
				}
				else if (searchResults != null)
				{
					searchResults.clear();
				}
				
				// Returns true even when every attempt returned null; the cleared list then
				// produces the no-result dialog.
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				lastError = e;
				// After an exception both searchResults and lastError are set, so onPostExecute
				// shows the exception's message.
				searchResults = null;
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);	 
			
			try
			{
				if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
				
				String message = null;
				
				// Null or empty results show a dialog with the error message, or the no-result
				// text when there was no error; anything else is drawn through filterResults.
				if (searchResults == null || (searchResults != null && searchResults.isEmpty()))
				{
					message = lastError != null ? lastError.getMessage() : getResources().getString(R.string.search_no_result);
					lastError = null;					
					
					AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
					builder.setMessage(message)
				           .setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener()
				           {
				               public void onClick(DialogInterface dialog, int id) 
				               {
				                    dialog.dismiss();
				               }
				           });
					AlertDialog messageDialog = builder.create();
					
					if (!isFinishing())
					{
						messageDialog.show();
					}
				}
				else if (searchResults != null)
				{					
					// Filters with exchangeCode as it stands when the task finishes.
					filterResults(exchangeCode);
				}
			} 
			catch (WindowManager.BadTokenException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			try
			{
				// Looked up here when a search starts before onResume has assigned the table.
				if(resultTable == null)
				{
					resultTable = (TableLayout) findViewById(R.id.searchTable);
				}
				
				// Old rows are removed and the progress dialog is shown before the background
				// work, then dismissed in onPostExecute.
				resultTable.removeAllViews();
				
				if (progressDialog != null)
				{
					if (progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
					
					progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
					
					if (!isFinishing())
					{
						progressDialog.show();
					}
				}				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/******************** Quote Listener Methods ********************/
	/**
	 * @see com.valrotia.android.stock.QuoteStream.QuoteListener#onSearchResults(java.util.List)
	 */	
	@Override
	public void onStatusReceived(List<String> message) 
	{
		// Hands the status list to messageHandler, so the session check runs on the handler's
		// thread and not the caller's.
		Message msg = messageHandler.obtainMessage();
		msg.obj = message;
		
		messageHandler.sendMessage(msg);
	}
	
	@Override
	public void onSelectionChanged(Map<String,Object> exchange, Sector sector)
	{
		if (sessionTimer != null && !sessionIdle)
		{
			sessionTimer.reset();
		}
		
		// Sets the exchange and sector together, then labels the button "name-sector" when a
		// sector exists, for example "Main-Banks", and searches at once.
		selectedExchange = exchange;
		this.sector = sector;
		exchangeCode = String.valueOf(selectedExchange.get("PARAM_STR_TRD_EXCHG_CODE"));
		String text = String.valueOf(selectedExchange.get("PARAM_STR_EXCHG_NAME"));
		
		if (sector != null)
		{
			text = text.concat("-").concat(sector.getName());
		}
		
		exchangeButton.setText(text);
		startSearch();
	}

	/**
	 * Shows only the results whose exchange suffix is the quote server's code of the selected exchange, or all of them
	 * when the code is null or the "all" key. Row ids run 0, 1, 2… over the rows actually added.
	 */
	private void filterResults(String exchangeType)
	{		
		try
		{
			resultTable.removeAllViews();

			// Rows are cleared and the scroll view moved to the top before any row is added.
			ScrollView scroll = (ScrollView) findViewById(R.id.scrollSearch);
			scroll.fullScroll(ScrollView.FOCUS_UP);
			int count = 0;

			if (searchResults != null)
			{
				for (Iterator<StockQuote2> iterator = searchResults.iterator(); iterator.hasNext();)
				{
					StockQuote2 stockItem = (StockQuote2) iterator.next();
					StockQuote2 currentItem = null;

					if(exchangeType == null || exchangeType.equalsIgnoreCase(allExchangesCode))
					{
						currentItem = stockItem;						
					}
					else
					{
						// exchange suffix after the last '.', without a trailing 'D'
						String stockItemType = stockItem.getSymbolCode().substring(stockItem.getSymbolCode().lastIndexOf(".") + 1, stockItem.getSymbolCode().length());
						
						// For example "ABC.XYZD" gives "XYZ" and "ABC.XYZ" keeps "XYZ", while a
						// one-letter suffix such as "ABC.D" stays "D". A symbol without a dot is
						// compared whole, since lastIndexOf returns -1.
						if (stockItemType.length() > 1 && stockItemType.toUpperCase().endsWith("D"))
						{
							stockItemType = stockItemType.substring(0, stockItemType.length() - 1);
						}
						
						// The selected code is converted by DeviceUtil.mapExchangeCode before the
						// comparison, ignoring case.
						if(stockItemType.equalsIgnoreCase(DeviceUtil.mapExchangeCode(exchangeType)))
						{
							currentItem = stockItem;
						}
					}

					if(currentItem != null)
					{
						addResultRow(stockItem, count);
						count++;
					}					
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}

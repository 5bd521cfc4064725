/*
 * Shows one order, an order confirmation or a portfolio holding, chosen by the integer extra
 * ORDER_DETAIL_TYPE (0, 1 or 2). onCreate reads the intent extras and attaches to the
 * application-wide QuoteStream, creating and storing it first if none exists. It then picks a
 * layout, wires the submit button and starts QuoteLoadTask. That task fetches one quote over HTTP
 * on a background thread, then on the UI thread fills the header and the key/value order tables.
 * Status lists from the stream arrive on its own thread through onStatusReceived and are passed to
 * handler, which ends the session when the list's third field is not "0"; onPause and onResume
 * pause and resume the shared stream.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.model.Exchange;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.QuoteParser;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.util.NumberFormatter;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ph.com.utrade.stock.R;

/**
 * Acts as the stream's listener so session status reaches this screen; the shown price comes from
 * a single HTTP fetch rather than from stream updates.
 */
public class OrderDetailActivity extends MainActivity implements QuoteStream.QuoteListener, QuoteRefresher2.QuoteListener
{
	/**
	 * Reduced to its base symbol by DeviceUtil.getBaseSymbol in onCreate before it is used for the
	 * quote request or passed on to TradeActivity.
	 */
	private String symbolCode;
	private ProgressDialog progressDialog;
	private Map<String, String> orderDetails;
	private List<String> displaySequence;
	private AlertDialog alertDialog;
	private QuoteStream stockConnection;
	private StockQuote2 quote;
	/**
	 * Counts extra fetch attempts inside loadQuote and is reset to 0 after every call, so each
	 * load gets the full retry budget.
	 */
	private int retryCount = 0;
	/**
	 * Bound in every layout branch; in detail mode it is also disabled by updateQuoteViews when
	 * the quote carries no stock name.
	 */
	private Button submitButton;
	// 0 = order detail, 1 = order confirmation, 2 = portfolio detail
	private int detailType;
	
	/**
	 * These order fields are filled from extras only in detail mode (type 0) and are forwarded
	 * unchanged to TradeActivity when the user taps the button.
	 */
	private String orderNo;
	private String orderFixedNo;
	private float orderPrice;
	private long orderQuantity;
	private long matchedQuantity;
	private long unmatchedQuantity;
	private long disclosedQuantity;
	private long minimumQuantity;
	private String paymentType;
	private String orderType;
	private String orderValidity;
	private String goToDate;
	private String paymentCurrency;
	private String lotSize;
	private String stockCode;
	private float stopLimitPrice;
	private String originalActionType;
	
	private String triggerPriceType;
	private String triggerPriceDirection;
	
	private String ticketNo;
	
	/**
	 * Stays 0 unless the ORDER_TRIGGER_STEP extra is present, because onCreate reads it only after
	 * a containsKey check.
	 */
	private float triggerStep;
	
	/**
	 * Holds the text after the last dot of symbolCode, replaced by the matching exchange's alt
	 * symbol when one is found. It drives the outbound check, price formatting and recordActivity;
	 * in confirmation mode it is never set and stays null.
	 */
	private String shortSymbol;
	/**
	 * The exchange whose code or alt symbol matched shortSymbol, or null; in portfolio mode a null
	 * value keeps the trade button hidden.
	 */
	private Exchange stockItem;
	
	/**
	 * The displayed quote is loaded once by QuoteLoadTask, so stream quote batches leave this
	 * screen unchanged.
	 */
	@Override
	public void onQuotesReceived (List<StockQuote2> quoteList)
	{
		
	}
	
	
	/**
	 * Created on the main thread, so messages posted from the stream's thread in onMessageReceived
	 * are handled on the UI thread. That is required before touching menuController or showing a
	 * dialog.
	 */
	final Handler handler = new Handler()
	{
		// Expects a List<String> in which index 1 is the text shown to the user and index 2 is a
		// status flag. For example, ["a","Expired","1"] closes the menu, stops the stream, clears
		// AppLogger and shows the message, while ["a","Expired","0"] or a list shorter than three
		// entries is ignored.
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage (Message message) 
		{
			// Process incoming messages here

			List<String> quoteList = (List<String>) message.obj;
			if (quoteList != null && quoteList.size() > 2 && !quoteList.get(2).equals ("0"))
			{
				if (menuController.isShowing()) menuController.dismiss();
				// Stopping the shared stream here means no further status lists arrive after the
				// session has ended.
				if (stockConnection != null) stockConnection.stop();
				AppLogger.clear();
				// Showing a dialog on a window that is closing would fail, so the expiry notice is
				// skipped once finish has begun.
				if (!isFinishing()) showSessionExpired(quoteList.get(1));
			}
		}
		
	};

	
    /**
     * Every step runs inside one try block, so any exception prints its trace and skips the
     * remaining setup, which can leave the layout or the button unbound.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate (Bundle savedInstanceState) 
    {
    	try {
    	
	        super.onCreate(savedInstanceState);
	        
	        Bundle extras = getIntent().getExtras();
	        
	        progressDialog = new ProgressDialog(this);
	        symbolCode = extras.getString ("SYMBOL_CODE");
	        detailType = extras.getInt ("ORDER_DETAIL_TYPE");
	        stockCode = extras.getString ("STOCK_CODE");
	        orderDetails = (Map<String, String>)extras.getSerializable ("ORDER_DETAILS");
	        displaySequence = (List<String>)extras.getSerializable ("ORDER_DISPLAY_SEQ");
	        
	        // The stream lives on the application so all screens share one connection; a new one
	        // is built only when none is stored.
	        stockConnection = ((StockApplication)getApplication()).getQuoteStream();
	    	if (stockConnection == null)  {
	    		if (AppConfig.appExiting) {
	    			// finish only schedules the close, so the rest of onCreate still runs, with
	    			// stockConnection null and no listener attached.
	    			finish();
	    		}
	    		else {
		    		// Credentials come from preferences and fall back to empty strings when
		    		// absent.
		    		stockConnection = new QuoteStream(prefs.getString ("USER_NAME", ""), prefs.getString ("ATP_USER_PARAM", ""));
			    	
	    			if (AppConfig.settings.isCustomServerEnabled())
	    			{
	    				// The custom-server parameter bytes must be set before start so the
	    				// connection uses them from its first use.
	    				stockConnection.setUserParamBytes(AppConfig.userParamBytes);
	    			}
	    			
			    	stockConnection.start();
			    	((StockApplication) getApplication()).setQuoteStream (stockConnection);
	    		}
	    	}

	    	// Registering here routes status lists to onStatusReceived; onResume registers again
	    	// in case another screen took over the listener.
	    	if (stockConnection != null)
	    		stockConnection.setListener(this);
	        
	        // A single dialog is reused for outbound-block notices and quote-load errors, and each
	        // use replaces its button so the right action runs.
	        alertDialog = new AlertDialog.Builder (this)
						        	.setPositiveButton (getResources().getString (R.string.dialog_button_ok), new DialogInterface.OnClickListener()
				        			{
						          		public void onClick (DialogInterface dialog, int which)
						          		{
						          			try
						          			{
						          				dialog.dismiss();
						          			}
						          			catch (Exception e)
						          			{
						          				e.printStackTrace();
						          			}
						          		}
						    		})
						    		.create();	  
	        
	        symbolCode = DeviceUtil.getBaseSymbol(symbolCode);
	        
            // The quote is fetched only when there is no session timer or it has not expired.
            // execute runs onPreExecute at once on this thread, but onPostExecute cannot run
            // before onCreate returns, so the layout set further down is already in place when
            // results arrive.
            if (MainActivity.sessionTimer == null || (MainActivity.sessionTimer != null && !MainActivity.sessionTimer.isExpired()))
            {
		    	QuoteLoadTask loadTask = new QuoteLoadTask();
		        loadTask.execute();
            }
            
	        // warn about trigger price rules for stop and if-touched orders
	        if (detailType == 1 && AppConfig.settings.isTriggerWarningEnabled()) {
	        	// In confirmation mode the order map must contain "Order Type" and "Action",
	        	// because both values are read directly with toString.
	        	String orderType1 = orderDetails.get("Order Type").toString();
	        	String action = orderDetails.get("Action").toString();
	        	
	        	String message = null;
	        	boolean trigger = false;
	        	
	        	// Stop orders need the trigger above the reference price to buy and below it to
	        	// sell, and if-touched orders the reverse. For any other action, trigger is still
	        	// true and the dialog opens with no message.
	        	if (orderType1.equalsIgnoreCase("Stop") || orderType1.equalsIgnoreCase("StopLimit")) {
	        		
	        		trigger = true;
	        		if (action.equalsIgnoreCase ("Buy")) {
	        			message = "To submit a Buy Stop order, Trigger Price should be > Trigger (LastTrade, BestBid, BestOffer).";
	        		} else if (action.equalsIgnoreCase ("Sell")) {
	        			message = "To submit a Sell Stop Order, Trigger Price should be < Trigger (LastTrade, BestBid, BestOffer).";
	        		}
	        	} else if (orderType1.equalsIgnoreCase("LimitIfTouched") || orderType1.equalsIgnoreCase("MarketIfTouched")) {
	        		
	        		trigger = true;
	        		if (action.equalsIgnoreCase ("Buy")) {
	        			message = "To submit a Buy If-Touch Order, Trigger Price should be < Trigger (LastTrade, BestBid, BestOffer).";
	        		} else if (action.equalsIgnoreCase ("Sell")) {
	        			message = "To submit a Sell If-Touch Order, Trigger Price should be > Trigger (LastTrade, BestBid, BestOffer).";
	        		}
	        	}
	        	
	        	if (trigger)
				{
						
			        	new AlertDialog.Builder (this)
        				.setMessage (message) 
        				.setPositiveButton (getResources().getString (R.string.dialog_button_ok), new DialogInterface.OnClickListener()
        				{
        					public void onClick(DialogInterface dialog, int which)	
        					{
        						dialog.cancel();
        					}	
	        			})
						.show();
				}
	        }
	        
	        if (detailType == 0)
	        {
		    	// Detail mode receives the lot size as an int and keeps it as text; the submit
		    	// handler later replaces it with the loaded quote's lot size.
		    	lotSize = String.valueOf (extras.getInt ("LOT_SIZE"));
		    	orderNo = extras.getString ("ORDER_NO");
		    	orderFixedNo = extras.getString ("ORDER_FIXED_NO");
		    	orderPrice = extras.getFloat ("ORDER_PRICE");
		    	orderQuantity = extras.getLong ("ORDER_QUANTITY");
		    	matchedQuantity = extras.getLong ("ORDER_MATCHED_QTY");
		    	unmatchedQuantity = extras.getLong ("ORDER_UNMATCH_QTY");
		    	paymentType = extras.getString ("PAYMENT_TYPE");
		    	orderType = extras.getString ("ORDER_TYPE");
		    	orderValidity = extras.getString ("ORDER_VALIDITY");
		    	goToDate = extras.getString ("GO_TO_DATE");
		    	paymentCurrency = extras.getString ("PAYMENT_CURRENCY");
		    	stockCode = extras.getString ("STOCK_CODE");
		    	stopLimitPrice = extras.getFloat ("ORDER_STOPLIMIT");
		    	final String orderStatus = extras.getString ("ORDER_STATUS");
		    	disclosedQuantity = extras.getLong ("DISCLOSED_QUANTITY");
		    	minimumQuantity = extras.getLong ("MINIMUM_QUANTITY");
		    	originalActionType = extras.getString ("ORI_ACTION_TYPE");
		    	
		    	triggerPriceType = extras.getString ("TRIGGER_PRICE_TYPE");
		    	triggerPriceDirection = extras.getString ("TRIGGER_PRICE_DIRECTION");
		    	
		    	ticketNo = extras.getString ("TICKET_NO");
		    	
		    	// Reading the float only when the key exists keeps the default of 0 instead of
		    	// whatever getFloat would return for a missing key.
		    	if(extras.containsKey("ORDER_TRIGGER_STEP"))
		    		triggerStep = extras.getFloat ("ORDER_TRIGGER_STEP");
		    		
		    	setContentView (R.layout.order_detail_view);
		        
		        titleView.setText (getResources().getString (R.string.order_detail_module_title));
		        iconView.setImageResource (AppConfig.settings.getOrderDetailIcon());
		    	
		    	// For "ABC.XY" this gives "XY"; with no dot, lastIndexOf returns -1, so the whole
		    	// symbol is kept.
		    	shortSymbol = symbolCode.substring (symbolCode.lastIndexOf (".") + 1, symbolCode.length());
		    	StockApplication app = (StockApplication) getApplication(); 
		    	stockItem = null;
		    	
		    	// Takes the first exchange whose alt symbol is non-null and whose code or alt
		    	// symbol equals shortSymbol, then switches shortSymbol to that alt symbol so later
		    	// checks use one spelling.
		    	for (Exchange item : app.getExchanges())
		    	{
		    		if (item.getAltSymbol() != null)
		    		{
		    			if ((shortSymbol.equals (item.getExchangeCode()) || shortSymbol.equals(item.getAltSymbol())))
		    			{
		    				shortSymbol = item.getAltSymbol();
		    				stockItem = item;
		    				break;
		    			}
		    		}
		    	}
		
		        // Add listener to "trade" button
		        
		        submitButton = (Button) findViewById (R.id.submitButton);
		        // Orders with status "8", "2", "4" or "C" get no trade button; 8 is the value of
		        // View.GONE.
		        if (orderStatus.equals ("8") || orderStatus.equals ("2") || orderStatus.equals ("4") || orderStatus.equals ("C")) submitButton.setVisibility (8);
			    submitButton.setOnClickListener (new View.OnClickListener() 
			    {
			        public void onClick (View view)
			        {
			            try
			            {
			            	
			            	// A tap counts as user activity, so the session timer restarts unless
			            	// the session is already marked idle.
			            	if (MainActivity.sessionTimer != null && (MainActivity.sessionTimer != null && !MainActivity.sessionIdle))
			                    MainActivity.sessionTimer.reset();
				            
			            	// When outbound restriction is enabled, only exchanges in its allowed
			            	// list may trade. A blocked symbol shows the shared dialog and returns
			            	// before any intent is built.
			            	if (AppConfig.outboundRestriction().isEnabled())
				            {
				            	if(!AppConfig.outboundRestriction().getAllowedExchanges().contains(shortSymbol))
				            	{
				            		//outbound block
								 	alertDialog.setTitle (getResources().getString (R.string.trade_outbound_block_title));
								 	alertDialog.setMessage (getResources().getString (R.string.trade_outbound_block_msg));
						            alertDialog.setButton (getResources().getString (R.string.dialog_button_ok),  new DialogInterface.OnClickListener()
		                            {
		                                public void onClick (DialogInterface dialog, int which)
		                                {
		                                	dialog.dismiss();                    
		                                }
		                            });	
		                            if (! isFinishing()) alertDialog.show();
		                            
		                            return;
				            	}
				            }
			            	
			            	// Launch trade activity
			            	
			            	Intent intent = new Intent();
			            	// All order fields are passed on so TradeActivity can fill its pad
			            	// from this order instead of fetching it again.
			            	intent.putExtra ("SYMBOL_CODE", symbolCode);
			            	intent.putExtra ("ORDER_PAD_TYPE", 1);
			            	
			            	intent.putExtra ("ORDER_NO", orderNo);
			            	intent.putExtra ("ORDER_FIXED_NO", orderFixedNo);
			            	intent.putExtra ("ORDER_PRICE", orderPrice);
			            	intent.putExtra ("ORDER_QUANTITY", orderQuantity);
			            	intent.putExtra ("ORDER_MATCHED_QTY", matchedQuantity);
			            	intent.putExtra ("ORDER_UNMATCH_QTY", unmatchedQuantity);
			            	intent.putExtra ("PAYMENT_TYPE", paymentType);
			            	intent.putExtra ("ORDER_TYPE", orderType);
			            	intent.putExtra ("ORDER_VALIDITY", orderValidity);
			            	intent.putExtra ("GO_TO_DATE", goToDate);
			            	intent.putExtra ("PAYMENT_CURRENCY", paymentCurrency);
			            	
			            	if (detailType == 0)
			            	{
			            		// Detail mode is the only mode with this listener, so the lot size
			            		// always comes from the loaded quote. If no quote was loaded, the
			            		// exception is caught below and TradeActivity is not started.
			            		lotSize = String.valueOf (quote.getLotSize());
			            	}
			            	
			            	intent.putExtra ("LOT_SIZE", lotSize);
			            	intent.putExtra ("ORDER_STOPLIMIT", stopLimitPrice);
			            	intent.putExtra ("INSTRUMENT", quote.getInstrument());
			            	intent.putExtra ("DISCLOSED_QUANTITY", disclosedQuantity);
			            	intent.putExtra ("MINIMUM_QUANTITY", minimumQuantity);
			            	intent.putExtra ("ORI_ACTION_TYPE", originalActionType);
			            	intent.putExtra ("ORDER_DETAIL_TYPE", detailType);
			            	
			            	intent.putExtra ("TRIGGER_PRICE_TYPE", triggerPriceType);
			            	intent.putExtra ("TRIGGER_PRICE_DIRECTION", triggerPriceDirection);
			            	
			            	intent.putExtra ("TICKET_NO", ticketNo);
			            	
			            	intent.putExtra ("ORDER_TRIGGER_STEP", triggerStep);
			            	
			            	intent.setClass (OrderDetailActivity.this, TradeActivity.class);
			            	startActivity (intent);
			            	
			            	// This screen is closed after launching the pad, so Back from
			            	// TradeActivity skips it.
			            	finish();
			            }
			            catch (Exception e)
			            {
			            	e.printStackTrace();
			            }

			        }
			    });
	        }
	        // Update layout depending detail type
	        else if (detailType == 1)
	        {
		    	// Confirmation mode shows the order map with a header but no price, and its button
		    	// only reports acceptance back.
		    	setContentView (R.layout.order_confirm_view);
		        
	    		titleView.setText ("");
		        iconView.setImageResource (AppConfig.settings.getOrderConfirmIcon());
		    	
		        submitButton = (Button) findViewById (R.id.submitButton);
			    submitButton.setOnClickListener (new View.OnClickListener() 
			    {
			        public void onClick (View view)
			        {
			        	if (MainActivity.sessionTimer != null && (MainActivity.sessionTimer != null && !MainActivity.sessionIdle))
		                    MainActivity.sessionTimer.reset();
		                
			            // Prevent double click
			        	
			            view.setEnabled (false);
		                view.setVisibility (View.GONE);
			            
			            // The caller receives RESULT_OK only if it started this screen for a
			            // result; cancelling with Back leaves the default result.
			            setResult (RESULT_OK);
			            finish();
			        }
			    });
	        }
	        else if (detailType == 2)
	        {
		    	setContentView (R.layout.order_detail_view);
		        
		        titleView.setText (getResources().getString (R.string.portfolio_detail_module_title));
		        iconView.setImageResource (AppConfig.settings.getPortfolioDetailIcon());
		        
		        // Portfolio mode receives LOT_SIZE as a String, unlike detail mode which reads an
		        // int.
		        lotSize = extras.getString ("LOT_SIZE");
		
		        // Add listener to "trade" button
		    	
		    	shortSymbol = symbolCode.substring (symbolCode.lastIndexOf (".") + 1, symbolCode.length());
		    	StockApplication app = (StockApplication) getApplication(); 
		    	stockItem = null;
		    	for (Exchange item : app.getExchanges())
		    	{
		    		if (item.getAltSymbol() != null)
		    		{
		    			if ((shortSymbol.equals (item.getExchangeCode()) || shortSymbol.equals(item.getAltSymbol())))
		    			{
		    				shortSymbol = item.getAltSymbol();
		    				stockItem = item;
		    				break;
		    			}
		    		}
		    	}
		    	
		        submitButton = (Button) findViewById (R.id.submitButton);
		        submitButton.setText (getResources().getString (R.string.trade_btn));
		        
			    submitButton.setOnClickListener (new View.OnClickListener() 
			    {
			        public void onClick (View view)
			        {
			            try
			            {
			            	if (MainActivity.sessionTimer != null && (MainActivity.sessionTimer != null && !MainActivity.sessionIdle))
			                    MainActivity.sessionTimer.reset();
				            
			            	if (AppConfig.outboundRestriction().isEnabled())
				            {
				            	if(!AppConfig.outboundRestriction().getAllowedExchanges().contains(shortSymbol))
				            	{
				            		//outbound block
								 	alertDialog.setTitle (getResources().getString (R.string.trade_outbound_block_title));
								 	alertDialog.setMessage (getResources().getString (R.string.trade_outbound_block_msg));
						            alertDialog.setButton (getResources().getString (R.string.dialog_button_ok),  new DialogInterface.OnClickListener()
		                            {
		                                public void onClick (DialogInterface dialog, int which)
		                                {
		                                	dialog.dismiss();                    
		                                }
		                            });	
		                            if (! isFinishing()) alertDialog.show();
		                            
		                            return;
				            	}
				            }
			            	
			            	// Launch trade activity
			            	
			            	Intent intent = new Intent();
			            	intent.putExtra ("SYMBOL_CODE", symbolCode);
			            	// A portfolio trade opens an empty pad type 0 carrying only the
			            	// symbol, detail type and lot size.
			            	intent.putExtra ("ORDER_PAD_TYPE", 0);
			            	intent.putExtra ("ORDER_DETAIL_TYPE", detailType);
			            	intent.putExtra ("LOT_SIZE", lotSize);
			            	intent.setClass (OrderDetailActivity.this, TradeActivity.class);
			            	startActivity (intent);
			            	
			            	finish();
			            }
			            catch (Exception e)
			            {
			            	e.printStackTrace();
			            }
			        }
			    });
			    
			    // The trade button appears only when an exchange matched and AppLogger lists the
			    // symbol among its exchange names.
			    if (AppLogger.getExchangeNames().contains (shortSymbol) && stockItem != null)
			    {
			    	submitButton.setVisibility (View.VISIBLE);			    	
			    }
			    else submitButton.setVisibility (8);
	        }
	        
	        // Confirmation mode never sets shortSymbol, so only detail and portfolio views are
	        // recorded.
	        if (shortSymbol != null && !shortSymbol.isEmpty()) AppConfig.recordActivity (this, prefs, shortSymbol);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Back first closes the menu popup if it is open and only finishes the screen on a later
     * press. Returning true keeps the default Back handling from also running.
     */
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) 
    {
    	if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			if (MainActivity.sessionTimer != null && (MainActivity.sessionTimer != null && !MainActivity.sessionIdle))
                MainActivity.sessionTimer.reset();
	    		
			// Close the menu popup if it is showing
			if (menuController.isShowing())
		    {
		    	 menuController.dismiss();
		    }
		    else
		    {   	
		    	finish();
	    	}
        	
		    return true;
		}
	    
		return super.onKeyDown (keyCode, event);
    }
	
	@Override
    public void onResume ()
    {
		System.out.println("tradeDebug==OrderDetailActivity, onResume()");
    	try
    	{
    		super.onResume();
    		
    		// The shared appContext is pointed at this screen each time it becomes visible.
    		MainActivity.appContext = this;
    		
    		if (MainActivity.sessionTimer != null && (MainActivity.sessionTimer != null && MainActivity.sessionTimer.isPaused()))
    			MainActivity.sessionTimer.resume();
	
    		// monitor the socket connection
    		if (stockConnection != null)
        	{
        		// onPause pauses the stream, so on return the listener is re-attached before
        		// resuming, in case another screen replaced it meanwhile.
        		if (stockConnection.isPaused())
        		{
        			stockConnection.setListener(this);
        			stockConnection.resume();
        		}
        	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
	@Override
    public void onPause ()
    {
    	try
    	{
    		// Pausing the shared stream while hidden pairs with the isPaused check in onResume.
    		super.onPause();
			
			//stop the socket connection
        	if (stockConnection != null) stockConnection.pause();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Runs on the stream's thread, so the list is posted to handler instead of touching views
     * here.
     */
    @Override
    public void onStatusReceived (List<String> message)
	{
		Message msg = handler.obtainMessage();
		msg.obj = message;
		handler.sendMessage (msg);
	}	
    
	/**
	 * Used for detail and portfolio modes. It fills name, company, price, change and percent, and
	 * colours the three price labels by the sign of the change.
	 */
	private void updateQuoteViews()
    {
    	TextView stockNameLabel = (TextView) findViewById (R.id.stockNameLabel);
    	TextView companyNameLabel = (TextView) findViewById (R.id.companyNameLabel);
    	TextView priceLabel = (TextView) findViewById (R.id.priceLabel);
    	ImageView arrowImage = (ImageView) findViewById (R.id.arrowImage);
    	TextView priceChangeLabel = (TextView) findViewById (R.id.priceChangeLabel);
    	TextView pricePercentLabel = (TextView) findViewById (R.id.pricePercentLabel);
        TextView sectorLabel = (TextView) findViewById(R.id.sectorLabel);
    	
		if (quote != null)
		{
			if (quote.getStockName()!=null)
			{
				// Names longer than 10 characters get a smaller font so they fit the header.
				if (quote.getDisplayName(true).length() > 10)
				{
					stockNameLabel.setTextSize(17);
					stockNameLabel.setGravity(Gravity.CENTER_VERTICAL);
				}
				
				// Portfolio mode shows the short display name plus the sector line; the other
				// modes show the long name.
				if (detailType == 2) 
		    	{
	            	stockNameLabel.setText (quote.getDisplayName(false));
	                sectorLabel.setVisibility(View.VISIBLE);
	                sectorLabel.setText(quote.getSector());
		    	} 
				else 
		    		stockNameLabel.setText (quote.getDisplayName(true));
				// When the settings prefer symbol codes, this overrides whichever name was just
				// set.
				if(AppConfig.settings.useSymbolCode()){ //use symbol instead of the quotation name
					stockNameLabel.setText(quote.getSymbolCode());
				}
			}
			else
			{
				// With no stock name, the stock code or else symbolCode is shown, and trading is
				// disabled because the quote is treated as incomplete.
				String symbol = stockCode != null ? stockCode : symbolCode;
				
				if(symbol.length() > 15){
					stockNameLabel.setTextSize(12);
				}
				
				stockNameLabel.setText (symbol);
				
				// submitButton must already be bound here; every layout branch in onCreate binds
				// it before the task can finish.
				submitButton.setBackgroundResource (R.drawable.button_trd_disabled);
				submitButton.setEnabled(false);
			}
			
			companyNameLabel.setText (quote.getCompanyName() == null ? "" : quote.getCompanyName());
			priceLabel.setText (NumberFormatter.formatPrice (quote.getLastPrice(), null, shortSymbol));
			
			if (quote.getChange() > 0)
			{
        		arrowImage.setImageResource (R.drawable.arrow_up);
        	}
        	else if (quote.getChange() < 0)
        	{
        		arrowImage.setImageResource (R.drawable.arrow_down);
        	}
        	else
        		arrowImage.setImageDrawable (null);          
        	
			priceChangeLabel.setText (NumberFormatter.formatChange (quote.getChange(), shortSymbol));
   	    	pricePercentLabel.setText (NumberFormatter.formatPercent (quote.getChangePercent()));
   	    	
   	    	// Zero change keeps the neutral colour; positive and negative changes use the up and
   	    	// down colours, matching the arrow choice above.
   	    	int color = getResources().getColor (R.color.NoStatus_FgColor);

        	if (quote.getChange() > 0)
        		color = getResources().getColor (R.color.UpStatus_BgColor);
        	else if (quote.getChange() < 0)
        		color = getResources().getColor (R.color.DownStatus_BgColor);

        	priceLabel.setTextColor (color);
        	priceChangeLabel.setTextColor (color);
        	pricePercentLabel.setTextColor (color);
		}
		else
		{
			// Without a quote, zero placeholders in black are shown; detail mode labels it with
			// the stock code, the other modes with symbolCode.
			stockNameLabel.setText (detailType == 0 ? stockCode : symbolCode);
			arrowImage.setImageDrawable (null);
			companyNameLabel.setText ("Null");
			priceLabel.setText ("0.000");
			priceLabel.setTextColor (Color.BLACK);
			priceChangeLabel.setTextColor (Color.BLACK);
			pricePercentLabel.setTextColor (Color.BLACK);
			priceChangeLabel.setText ("0.000");
			pricePercentLabel.setText ("0.00%");
		}
    }
    
    /**
     * Confirmation mode shows only name and company, since its layout has no price labels.
     */
    private void updateHeaderLabels()
    {
    	TextView stockNameLabel = (TextView) findViewById (R.id.stockNameLabel);
    	TextView companyNameLabel = (TextView) findViewById (R.id.companyNameLabel);
    	
    	stockNameLabel.setText (quote.getDisplayName(true));
    	companyNameLabel.setText (quote.getCompanyName());
    }
	
	/**
	 * Builds a one-pixel full-width line that is placed above each short key row and each short
	 * value row.
	 */
	private View createSeparatorView()
    {
		View separator = new View (this);
		separator.setLayoutParams (new LinearLayout.LayoutParams (LayoutParams.FILL_PARENT, 1));
		separator.setBackgroundColor (getResources().getColor (R.color.separator_view_color));
		
		return separator;
    }
    
    // Adds a long key over several rows, three words per row; the value goes on the last row
    private int addOrderRows (String col[], String colValue, int orderId, int seq) 
    {
		// Recursing first adds the earlier word groups before this one, so rows appear top to
		// bottom. The caller passes the last group index, so groups 0 up to seq are added in
		// order.
		if (seq > 0) 
		{	
			this.addOrderRows (col, colValue, orderId, seq - 1);
		}
	
		// Obtain key and value table layouts
		
		TableLayout keyTable = (TableLayout) findViewById (R.id.orderKeyTable);
		TableLayout valueTable = (TableLayout) findViewById (R.id.orderValueTable);
		TableRow tableRow = new TableRow (this);
		TableRow tableRow2 = new TableRow (this);
		
		// Each call adds one row to both tables so key and value rows stay aligned, but split keys
		// get no separator lines.
		View keyLabel = (View)getLayoutInflater().inflate (R.layout.order_list_item, null); 
		View valueLabel = (View)getLayoutInflater().inflate (R.layout.order_list_item, null); 
		
		tableRow.setId (orderId);
		tableRow.setLayoutParams (new TableLayout.LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		tableRow2.setId (orderId);
		tableRow2.setLayoutParams (new TableLayout.LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		TextView key = (TextView)keyLabel.findViewById (R.id.orderItemLabel);
		
		// Group seq covers words seq*3 to seq*3+2, joined by spaces with none after the key's
		// final word. With 7 words, group 2 holds only word 6.
		for (int i = (seq * 3) + 0; i < col.length && i < ((seq * 3) + 2 + 1); i++)
		{
			if (i == col.length - 1) key.setText (key.getText() + col[i]);
			else key.setText (key.getText() + col[i] + " ");
		}
		
		TextView value = (TextView)valueLabel.findViewById(R.id.orderItemLabel);
		
		// This is the same last-group formula the caller uses. Math.ceil sees an already truncated
		// int, so the result is floor: 7 words give group 2 and 6 words give group 1. Only that
		// last row gets the colon and the value; earlier value rows stay blank.
		if (seq == (col.length % 3 == 0 ? (int)Math.ceil (col.length/3) - 1 : (int)Math.ceil (col.length/3)))
		{
			key.setText (key.getText() + ":");
			value.setText (colValue);
		}

		tableRow.addView (key);
		tableRow2.addView (value);
		
		keyTable.addView (tableRow, new TableLayout.LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		valueTable.addView (tableRow2, new TableLayout.LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				
		return orderId;
    }
    
    /**
     * Walks displaySequence in order and takes each value from orderDetails, so a key missing from
     * the map shows an empty value. Keys of one to three words take one row each; longer keys go
     * to addOrderRows.
     */
    private void populateOrderRows()
    {
		// Obtain key and value table layouts
		
    	Iterator iter = displaySequence.iterator();				
		int orderId = 0;

		TableLayout keyTable = (TableLayout) findViewById (R.id.orderKeyTable);
		TableLayout valueTable = (TableLayout) findViewById (R.id.orderValueTable);
	
		// Populate order details in table row
		
		while (iter.hasNext())
		{
			String key = (String)iter.next();
			String value = orderDetails.get (key);
			
			TableRow tableRow = new TableRow (this);
			TableRow tableRow2 = new TableRow (this);
	
			tableRow.setId (orderId);
			tableRow.setLayoutParams (new TableLayout.LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			tableRow.setGravity (Gravity.RIGHT);
			
			tableRow2.setId (orderId);
			tableRow2.setLayoutParams (new TableLayout.LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
			View keyLabel = (View)getLayoutInflater().inflate (R.layout.order_list_item, null); 
			View valueLabel = (View)getLayoutInflater().inflate (R.layout.order_list_item, null); 
			
			TextView keyView = (TextView)keyLabel.findViewById (R.id.orderItemLabel);
			TextView valueView = (TextView)valueLabel.findViewById (R.id.orderItemLabel);
			
			// split the key into its words
			String[] s1 = key.split (" ");
			
			// For s1.length > 3 the last group index is 1 for 4 to 6 words and 2 for 7 to 9.
			// orderId is not advanced on this path, so the next key's rows reuse the same id.
			if (s1.length > 3)
			{
				// long keys are spread over several rows
				this.addOrderRows (s1, value, orderId, s1.length % 3 == 0 ? (int)Math.ceil (s1.length/3) - 1 : (int)Math.ceil (s1.length/3));
			}
			else
			{
				keyView.setText (key + ":");
				keyView.setGravity (Gravity.RIGHT);
				
				valueView.setText (value);
				
				// The action row is bold, coloured with the buy colour for "Buy" and the sell
				// colour for any other value.
				if (key.equalsIgnoreCase ("action"))
				{
					valueView.setTextColor (getResources().getColor (value.equalsIgnoreCase ("Buy") ? R.color.BuyActionColor : R.color.SellActionColor));
					valueView.setTypeface (null, Typeface.BOLD);
				}
		
				tableRow.addView (keyView);
				tableRow2.addView (valueView);
				
				keyTable.addView (createSeparatorView());
				keyTable.addView (tableRow, new TableLayout.LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				valueTable.addView (createSeparatorView());
				valueTable.addView (tableRow2, new TableLayout.LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				
				orderId++;
			}
		}
    }
	
    /**
     * Runs on the task's background thread. It makes one request plus up to AppConfig.maxRetries
     * retries while the result is null, so a limit of 3 allows at most 4 requests. A final null
     * raises an exception whose message is shown to the user.
     */
    public void loadQuote() throws Exception
    {
    	try
    	{
   			String contents = null;
			String[] codes = new String[1];
			
			codes[0] = symbolCode;
			
			contents = QcHttpConnectUtil.getImageQuote (codes, 3);
			
	    	while (retryCount < AppConfig.maxRetries && contents == null)
    		{
	    		contents = QcHttpConnectUtil.getImageQuote (codes, 3);
    			
    			retryCount++;
    		}
    		
    		retryCount = 0;
    		
    		if (contents == null)
    		{
    			throw new Exception("ERROR_1035-Fail To Get Quote Details.\nPlease try again later.\nThanks.");
    		}
    		else
			{
				// On success, quote is replaced here and is later read on the UI thread by
				// onPostExecute and the submit handler.
				quote = QuoteParser.parseQuote (contents);
			}
    	}
    	catch (Exception e)
    	{
    		throw e;
    	}
    }
    
    /**
     * Loads the quote off the UI thread and updates views once it is done. onPreExecute and
     * onPostExecute run on the UI thread, before and after doInBackground.
     */
    private class QuoteLoadTask extends AsyncTask<Void, Void, String>
	{
    	/**
    	 * Holds the failure from doInBackground for onPostExecute, since the background thread
    	 * must not show a dialog.
    	 */
    	Exception error = null;
		
		@Override
		protected String doInBackground(Void... params) 
		{
			try
			{
				loadQuote();
			}
			catch (Exception e)
			{
				error = e;
			}
			
			return null;
		}
		
		@Override
        protected void onPreExecute()
        {
        	super.onPreExecute();
        	
        	try
        	{
        		// onPreExecute runs inside execute in onCreate, so the progress dialog appears
        		// while the screen is still being built.
        		progressDialog.setMessage (getResources().getString (R.string.dialog_progress_loading));
        		if (!isFinishing()) progressDialog.show();
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();
        	}
        }

        @Override
        protected void onPostExecute (String result)
		{
        	super.onPostExecute (result);
        	
        	try
	    	{
				if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
				
				// A failed load shows the exception message, and its OK button also finishes the
				// screen, because there is no quote to show.
				if (error != null)
				{
					alertDialog.setMessage (error.getMessage());
	                alertDialog.setButton (getResources().getString (R.string.dialog_button_ok), new DialogInterface.OnClickListener() 
	                {
	                    public void onClick (DialogInterface dialog, int which) 
	                    {
	                        dialog.dismiss();
	                        finish();
	                    }
	                });
	                if (!isFinishing()) alertDialog.show();
	                // Cleared so the task object holds no stale failure after the dialog is shown.
	                error = null;
				}
				else
				{
					// Detail and portfolio modes get the full price header; confirmation mode gets
					// only name and company. The order rows are then built in every mode, which
					// requires displaySequence to have been passed in.
					if (detailType == 0) updateQuoteViews();
			        else if (detailType == 1) updateHeaderLabels();
			    	else if (detailType == 2) updateQuoteViews();
			    	
			    	populateOrderRows();
				}
	    	}
	    	catch (Exception e)
	    	{
	    		e.printStackTrace();
	    	}	
        }
	}
}

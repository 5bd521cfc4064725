package com.valrotia.android.stock.activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.EventEditText;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.model.BrokerInfo;
import com.valrotia.android.stock.model.Exchange;
import com.valrotia.android.stock.model.OrderRule;
import com.valrotia.android.stock.model.PaymentConfig;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.model.TradeAccount;
import com.valrotia.android.stock.util.NumberFormatter;

import ph.com.utrade.stock.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Order entry screen. It shows the live quote, builds the order parameter controls from the
 * exchange's rules, and passes the order either to a confirmation screen or straight to
 * submission.
 */
public class TradeActivity extends MainActivity implements QuoteRefresher2.QuoteListener, EventEditText.EventListener, QuoteStream.Listener {

	private int gtdMonth;

	private EventEditText amountEdit;

	private int day;

	private EditText dateEdit;

	private String defaultStatus;

	private String symbolCode;

	private String allLabel;

	private String accountCode;

	private StockQuote2 account;

	private TextView priceLabel;

	private String lotSize;

	private ImageView changeIcon;

	private TextView changeLabel;

	private TextView labelPrice;

	private Spinner triggerTypeSpinner;

	private Spinner triggerDirectionSpinner;

	private EventEditText priceField;

	private EventEditText quantityField;

	private EventEditText priceEdit;

	private EventEditText discloseQtyField;

	private EventEditText minQtyField;

	private Exchange holdings;

	private List<String> accountList;

	private String orderType;

	private float priceValue;

	private String orderValidity;

	private RelativeLayout firstRow;

	private String currency;

	private RelativeLayout gtdLayout;

	private String paymentType;

	private TradeAccount accountInfo;

	private String clientRef;

	private String sessionToken;

	private CheckBox limitCheckBox;

	private String clientRef2;

	private int actionCode;

	private CheckBox shortSellCheckBox;

	private String stopQuantityKey;

	private String disclosedQuantityKey;

	private int accountMode;

	private String orderRef;

	private String minimumQuantityKey;

	private CheckBox privateOrderCheckBox;

	private TextView triggerLabel;

	private RelativeLayout priceLayout;

	private int gtdYear;

	private RelativeLayout trailStepLayout;

	/**
	 * Shares per lot, used to turn an entered lot count into shares. It defaults to 1 so
	 * quantities pass through unchanged until a lot size is known.
	 */
	private long lotSize2 = 1L;

	private String marketCode = null;

	private boolean hasPFlag = false;

	private boolean disclosureAccepted = false;

	private boolean finished = false;

	private boolean hasVFlag = false;

	private boolean disclosedAllowed = false;

	private boolean hasMFlag = false;

	private boolean hasYFlag = false;

	private boolean busy = false;

	private boolean returnFlag = false;

	private double limitAmount = 0.0;

	private Map<String, String> limitValues = new HashMap<String, String>();

	boolean useTradingLimit = false;

	private Double defaultPrice = 0.0;

	private String defaultExchange = "IDSS";

	private boolean buyModeActive = false;

	private String privateOrderKey = "Private Order";
	
    /**
     * Redraws the whole pad from the current quote, exchange and account. It rebuilds every
     * spinner, so the selection is restored last by selectSpinnerItems.
     */
    private void refreshView()
    {  
        fillPriceField();
        fillQuantityField();
        fillStopLimitField();
        updateQuantityField();
        updateTotalField();
        /* date picker dialog component */
        setGtdDate(dateEdit, day, gtdMonth, gtdYear);

        /* quote content component */
        if (account.getChange() > 0)
        {
            changeIcon.setImageResource(R.drawable.arrow_up);
        }
        else
        if (account.getChange() < 0)
        {
            changeIcon.setImageResource(R.drawable.arrow_down);
        }else{
        	changeIcon.setImageDrawable(null);        	
        }
        
        priceLabel.setText(NumberFormatter.formatPrice(account.getLastPrice(), "-", marketCode));
        changeLabel.setText(NumberFormatter.formatChange(account.getChange(),marketCode));
        labelPrice.setText(NumberFormatter.formatChangePercent(account.getChangePercent()));
        
        int textColor = getResources().getColor(R.color.NoStatus_FgColor);
        if (account.getChange() > 0)
        {
            textColor = getResources().getColor(R.color.UpStatus_BgColor);
        }
        else
        if (account.getChange() < 0)
        {
            textColor = getResources().getColor(R.color.DownStatus_BgColor);
        }
        priceLabel.setTextColor(textColor);
        changeLabel.setTextColor(textColor);
        labelPrice.setTextColor(textColor);

        /* trading order parameter component */
        constructOrdTypeSpinner((accountMode==1)?holdings.getAltOrderTypes():holdings.getOrderTypes(), finished);
        constructValiditySpinner((accountMode==1)?holdings.getAltValidities():holdings.getValidities(),hasVFlag);
    
    	/* configure payment/currency */
        List<String> payForexCurrency = new ArrayList<String>();
        List<String> payCurrency = new ArrayList<String>();
    	payForexCurrency.clear();
    	payCurrency.clear();
        // Reset on every refresh; only a "B" account type sets it again.
        buyModeActive=false;
        if(holdings.getPaymentConfigs().size()>0){
        	
        	Map<String, PaymentConfig> paymentConfig = holdings.getPaymentConfigs();
    		
    		// A "B" account uses only the "B" payment config and never falls back to the
    		// exchange-wide lists, so both lists stay empty if that key is missing. Other accounts
    		// try "Def" and then fall back list by list when a list is empty.
    		if(accountInfo.getAccountType().equalsIgnoreCase("B")){
    			buyModeActive=true;
    			if(paymentConfig.containsKey("B")){
    				PaymentConfig payConfigB = paymentConfig.get("B");
    				payForexCurrency = payConfigB.getPaymentTypes();
    				// The currency CSV is split on commas, so "a,b" gives two entries "a" and "b".
    				String[] payCurrencyFixed = payConfigB.getCurrencyCsv().split(",");
    				for(int i=0;i<payCurrencyFixed.length;i++){
    					payCurrency.add(payCurrencyFixed[i]);
    				}
    			}
    		}else{
    			if(paymentConfig.containsKey("Def")){
    				PaymentConfig payConfigDef = paymentConfig.get("Def");
    				payForexCurrency = payConfigDef.getPaymentTypes();
    				payCurrency = payConfigDef.getCurrencies();
    			}
    			if(payForexCurrency.size()==0){
    				payForexCurrency = holdings.getPaymentTypes();
    			}
    			
    			if(payCurrency.size()==0){
    				payCurrency = holdings.getCurrencies();
    			}
    		}
        } else {
        	payForexCurrency = holdings.getPaymentTypes();
			payCurrency = holdings.getCurrencies();
        }

		constructCurrencyTableView(payCurrency,busy);
		constructPaymentSpinner(payForexCurrency,null,hasYFlag);
        selectSpinnerItems();
    }

    /**
     * Asks for the trade PIN and then opens order confirmation. Either button restarts the session
     * timer unless it is paused.
     */
    private void showPinDialog()
    {
        try{
    		final Dialog dialog = new Dialog(this);
    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		dialog.setContentView(R.layout.trade_pin_dialog);
    	
    		final EditText pinField = (EditText) dialog.findViewById(R.id.tradePinField);
    		pinField.setTransformationMethod(PasswordTransformationMethod.getInstance());
    	
    		dialog.setOnShowListener(new DialogInterface.OnShowListener() 
    		{
        		@Override
        		public void onShow(DialogInterface dialogInterface) 
        		{
                	InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                	mgr.showSoftInput(pinField, InputMethodManager.SHOW_IMPLICIT);
            	}
        	});
    	
    		Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
    		cancelButton.setOnClickListener(new View.OnClickListener()
    		{ 	
    			@Override
    			public void onClick(View v)
    			{
    				if(sessionTimer!=null && !sessionTimerPaused){
   					 	sessionTimer.reset();
    				}
    				try{
    					dialog.dismiss();
    	    		}catch(Exception ex){
    	    			ex.printStackTrace();
    	    		}    				
    			}      	
    		});
    	
    		Button okButton = (Button) dialog.findViewById(R.id.okButton);
    		okButton.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v)
    			{
    				//Session timer code
    				if(sessionTimer!=null && !sessionTimerPaused){
   					 	sessionTimer.reset();
    				}
    				// The PIN is stored before confirmOrder runs, because the submission path
    				// reads sessionToken.
    				sessionToken = pinField.getText().toString();
    				CheckBox rememberCheckBox = (CheckBox) dialog.findViewById(R.id.rememberCheckBox);
    				/* Save password if remember pin is checked */
    				if (rememberCheckBox.isChecked())
    				{
    					StockApplication stockApp = (StockApplication)getApplication();
    					stockApp.setRememberPin(true);
                        stockApp.setTradePin(sessionToken);
    				}
    								
    				/* Trigger order confirmation dialog */
    				confirmOrder();
    				dialog.dismiss();
    			}
    		});
        
    		if(dialog.isShowing()){
    			dialog.dismiss();
    		}
    		// A dialog cannot be shown on a window whose activity is finishing, so showing is
    		// skipped then.
    		if(!isFinishing()){
    			dialog.show();
    		}
        
        }catch(Exception ex){
        	ex.printStackTrace();
        }
    }

    private void startPinCheckTask()
    {
        new SubmitOrderTask().execute(new Void[0]);
    }

    /**
     * Enables the disclosed-quantity field for this rule and validity. A null or blank validity
     * returns early and leaves the field's current state untouched. Otherwise the field is
     * disabled first and re-enabled only if the rule allows it and either lists no validities or
     * lists the trimmed validity.
     */
    private void updateDisclosedState(OrderRule typRule, String typValidity)
    {
        if (typRule == null || null == typValidity)
        {
            return;
        }
        if (typValidity != null && typValidity.trim().length() < 1)
        {
            return;
        }       
        discloseQtyField.setEnabled(false);
        if (typRule.isDisclosedQtyAllowed())
        {
            if (typRule.getDisclosedQtyValidities().size() > 0)
            {
                boolean isEnabled = typRule.getDisclosedQtyValidities().contains(typValidity.trim());
                discloseQtyField.setEnabled(isEnabled);
            }
            else
            {
                discloseQtyField.setEnabled(true);
            }
        }
    }

    /**
     * Same rule as updateDisclosedState, applied to the minimum-quantity field and the rule's
     * minimum-quantity settings.
     */
    private void updateMinimumState(OrderRule typRule, String typValidity)
    {
        if (typRule == null || null == typValidity)
        {
            return;
        }
        if (typValidity != null && typValidity.trim().length() < 1)
        {
            return;
        }        
        minQtyField.setEnabled(false);
        if (typRule.isMinQtyAllowed())
        {
            if (typRule.getMinQtyValidities().size() > 0)
            {
                boolean isEnabled = typRule.getMinQtyValidities().contains(typValidity.trim());
                minQtyField.setEnabled(isEnabled);
            }
            else
            {
                minQtyField.setEnabled(true);
            }
        }
    }

    /**
     * Applies the first order rule whose type matches orderType, ignoring case, to the price,
     * quantity, trigger and validity controls. It then applies mode-specific limits.
     */
    private void toggleRelatedOrderTypeView()
    {
    	System.out.println("debug==toggleRelatedOrderTypeView");
        if (orderType != null)
        {
            List<OrderRule> typList = null;
            if (accountMode != 1)
            {
                typList = holdings.getOrderTypeRules();
            }
            else
            {
                typList = holdings.getAltOrderTypeRules();
            }
            if (typList.size() != 0)
            {
                for (OrderRule typRule : typList)
                {
                    if (orderType.equalsIgnoreCase(typRule.getOrderType()))
                    {
                        priceField.setEnabled(typRule.isPriceEnabled());
                        quantityField.setEnabled(typRule.isQuantityEnabled());
                        priceEdit.setEnabled(typRule.isTriggerPriceEnabled());
                        constructValiditySpinner(typRule.getValidities(), hasVFlag);                         
                        updateMinimumState(typRule, orderValidity);
                        updateDisclosedState(typRule, orderValidity);
                        triggerTypeSpinner.setEnabled(typRule.isTriggerTypeEnabled());
                        triggerDirectionSpinner.setEnabled(typRule.isTriggerDirectionEnabled());
                        if(typRule.isTrailStep()){
                        	priceLayout.setVisibility(View.GONE);
                        	trailStepLayout.setVisibility(View.VISIBLE);
                        	amountEdit.setEnabled(true);
                        } else {
                        	trailStepLayout.setVisibility(View.GONE);
                        	priceLayout.setVisibility(View.VISIBLE);
                        }                        
                        break;
                    }
                }
            }
            else
            {
                priceEdit.setEnabled(false);
                triggerTypeSpinner.setEnabled(false);
                triggerDirectionSpinner.setEnabled(false);
            }
            // In mode 1 each flag can only turn a field off: an enabled field stays enabled only
            // when its flag is true, and a disabled field is never enabled here.
            if (accountMode == 1)
            {
                priceField.setEnabled(priceField.isEnabled() ? hasPFlag : priceField.isEnabled());
                quantityField.setEnabled(quantityField.isEnabled() ? disclosureAccepted : quantityField.isEnabled());
                discloseQtyField.setEnabled(discloseQtyField.isEnabled() ? disclosedAllowed : discloseQtyField.isEnabled());
                minQtyField.setEnabled(minQtyField.isEnabled() ? hasMFlag : minQtyField.isEnabled());
                
                // Trailing stops in mode 1 show the step row pre-filled from priceValue and
                // read-only.
                if(orderType.equalsIgnoreCase("TrailStopPercent") || orderType.equalsIgnoreCase("TrailStopSteps")){
                	priceLayout.setVisibility(View.GONE);
                	trailStepLayout.setVisibility(View.VISIBLE);
                	amountEdit.setText(String.valueOf(priceValue));
                    amountEdit.setEnabled(false);
                } else {
                	trailStepLayout.setVisibility(View.GONE);
                	priceLayout.setVisibility(View.VISIBLE);
                }
                
            }
            // In mode 0 every disabled field is cleared and every enabled field refilled, so
            // values from a previous order type are not carried over. Focus goes to price, or to
            // quantity when price is off.
            if (accountMode == 0)
            {
                if (priceField.isEnabled())
                {
                	fillPriceField();
                    priceField.requestFocus();
                }
                else
                {
                	priceField.setText("");
                    quantityField.requestFocus();
                }
                if (priceEdit.isEnabled())
                {
                	fillStopLimitField();
                }
                else
                {
                    priceEdit.setText("");
                }
                if (quantityField.isEnabled())
                {
                    fillQuantityField();
                }
                else
                {
                    quantityField.setText("");
                }
                if (discloseQtyField.isEnabled())
                {
                    updateQuantityField();
                }
                else
                {
                    discloseQtyField.setText("");
                }
                if (minQtyField.isEnabled())
                {
                    updateTotalField();
                }
                else
                {
                    minQtyField.setText("");
                }
                
            }
        }
        String triggerLabelText = getResources().getString(R.string.orderpad_trigger_price);
        if (orderType.equalsIgnoreCase("TrailStopPercent"))
        {
        	triggerLabelText = getResources().getString(R.string.order_param_trigger_percent);
        }else if (orderType.equalsIgnoreCase("TrailStopSteps")){
        	triggerLabelText = getResources().getString(R.string.order_param_trigger_value);
        }
        // The trigger label is uppercased and switches to the percent or value wording for the two
        // trailing-stop types.
        triggerLabel.setText(triggerLabelText.toUpperCase());
    }

    /**
     * The GTD date field is enabled only for GTD. In mode 1 it also needs hasVFlag, and in modes
     * other than 0 and 1 it keeps its state. The disclosed-quantity state is then re-evaluated for
     * the new validity.
     */
    private void refreshValidityState()
    {
        if (orderValidity != null)
        {
            if (orderValidity.equals("GTD"))
            {
                if (accountMode == 0)
                {
                    dateEdit.setEnabled(true);
                }
                else
                if (accountMode == 1)
                {
                    if (hasVFlag == true)
                    {
                        dateEdit.setEnabled(true);
                    }
                    else
                    {
                        dateEdit.setEnabled(false);
                    }
                }
                setGtdDate(dateEdit, day, gtdMonth, gtdYear);
            }
            else
            {
                dateEdit.setEnabled(false);
            }
            if (orderType != null)
            {
                List<OrderRule> typList = holdings.getOrderTypeRules();
                for (OrderRule typRule : typList)
                {
                    if (orderType.equalsIgnoreCase(typRule.getOrderType()))
                    {
                        updateDisclosedState(typRule, orderValidity);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Maps an action name, ignoring case, to its index. Any unknown name gives 0, the same as Buy.
     * The name must not be null.
     */
    private int actionToIndex(String action)
    {
        if (action.equalsIgnoreCase("Buy"))
        {
            return 0;
        }
        else
        if (action.equalsIgnoreCase("Sell"))
        {
            return 1;
        }
        else
        if (action.equalsIgnoreCase("Revise"))
        {
            return 2;
        }
        else
        if (action.equalsIgnoreCase("Cancel"))
        {
            return 3;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Writes the date as day-month-year without zero padding. The month is zero-based, so day 5
     * with month 0 gives "5-1-" followed by the year. confirmOrder reads this text back as
     * dd-MM-yyyy, so the field order and "-" separator must stay.
     */
    private void setGtdDate(EditText edit, int thisDay, int thisMonth, int thisYear)
    {
        edit.setText(new StringBuilder().append(thisDay).append("-").append(thisMonth + 1).append("-").append(thisYear));
    }
    
    /**
     * When the limit check box is ticked, the confirmation screen is skipped and the order is
     * submitted directly. Otherwise a map of labelled values is built, plus a list giving their
     * display order. Every key added to the map must also be added to the list to be shown.
     */
    public void confirmOrder()
    {
        /* Show the confirmation screen unless the check box is ticked */
        if (!limitCheckBox.isChecked())
        {
            /* Open order confirmation screen */
        	HashMap ordMap = new HashMap();
        	ordMap.put("Account No", accountInfo.getAccountNo());
        	String action = actionLabel(actionCode);
        	String currencyType = "";
        	// The trading limit takes precedence over the buy and sell limits. Revise and Cancel
        	// take their side from defaultStatus.
        	if(useTradingLimit){
        		limitAmount = Double.parseDouble(limitValues.get("Trading Limit"));
        		currencyType = paymentType!=null && paymentType.equalsIgnoreCase("CUT")?"Investment Power":"Trading Limit";
        	} else if (action.equals("Buy") || ((action.equals("Revise") && (defaultStatus.equals("Buy")))) || ((action.equals("Cancel") && (defaultStatus.equals("Buy")))))	            
    		{
            	limitAmount = Double.parseDouble(limitValues.get("Buy Limit"));
                currencyType = "Buy Limit";
                
    		}
            else if (action.equals("Sell") || ((action.equals("Revise") && (defaultStatus.equals("Sell")))) || ((action.equals("Cancel") && (defaultStatus.equals("Sell")))))	            
    		{
            	limitAmount = Double.parseDouble(limitValues.get("Sell Limit"));
            	currencyType = "Sell Limit";
    		}
    		
    		List<BrokerInfo> brokerList = ((StockApplication)getApplication()).getExchangeRates();
    		
    		// This 1:1 rate text is kept if the rate lookup below throws.
    		String rateText = "1 "+allLabel+" : 1.000 "+allLabel;
    		String limitText = AppConfig.getBaseCurrency() + " " + NumberFormatter.formatAmount(limitAmount);
    		
    		BrokerInfo info=null;
    		String currText = AppConfig.settings.getCurrencyRateLabel(); 
        	try{
        		if(currText==null){
        			currText = "Currency Rate";
        		}
        		// A failed lookup leaves info null. That also skips the order value conversion
        		// further down, which checks info.
        		info = AppConfig.findExchangeRate(allLabel, AppConfig.getBaseCurrency(), brokerList);        		
        		double buyMarketRate;
        		if(action.equalsIgnoreCase("BUY")){
        			buyMarketRate = info.getBuyRate();
        		}else{
        			buyMarketRate = info.getSellRate();
        		}
        		rateText = info.getUnit()+" "+allLabel+" : "+NumberFormatter.formatRate(buyMarketRate)+" "+AppConfig.getBaseCurrency();
        		
        		// info is replaced here by the base-to-quote-currency rate. That rate is the one
        		// used for converting the order value below.
        		info = AppConfig.findExchangeRate(AppConfig.getBaseCurrency(), allLabel,brokerList);
        		
        		if(!allLabel.equalsIgnoreCase(AppConfig.getBaseCurrency())){
        			
        			// For a non-base quote currency, "CUT" shows the limit only in the settlement
        			// currency. Other payment types show the base amount followed by the converted
        			// amount.
        			if(!paymentType.equalsIgnoreCase("CUT")){
        				double totalCurrency = AppConfig.convertByRate(limitAmount, action, info);
        				limitText = limitText + " / "+allLabel+" "+NumberFormatter.formatAmount(totalCurrency);
        			}else{
            			limitText = currency+" "+NumberFormatter.formatAmount(limitAmount);
        			}        			
        		}		
        	}catch(Exception e){
    			e.printStackTrace();
    		}
    		ordMap.put(currText, rateText);
            ordMap.put(currencyType, limitText);            
        	ordMap.put("Action", action);
        	ordMap.put("Order Type", orderType);
        	ArrayList<String> displaySeq = new ArrayList<String>();
        	displaySeq.add("Account No");
        	displaySeq.add(currText);
        	displaySeq.add(currencyType);
        	displaySeq.add("Action");
        	displaySeq.add("Order Type");
        	// GTD always shows its date. GTM shows it only in account mode 1.
        	if((orderValidity != null && orderValidity.equalsIgnoreCase("GTD")) || (orderValidity.equalsIgnoreCase("GTM") && accountMode == 1)){    		
        		Date date = NumberFormatter.parseDate(dateEdit.getText().toString().trim(), "dd-MM-yyyy");
        		ordMap.put("Validity", orderValidity + " (" + NumberFormatter.formatDate(date, "dd/MM/yyyy") + ")");
        	} else {        		
        		ordMap.put("Validity", orderValidity);
        	}
        	displaySeq.add("Validity");
        	ordMap.put("Settlement Currency", (currency==null)?"":currency);   
        	ordMap.put("Payment", (paymentType==null)?"":paymentType);
        	displaySeq.add("Settlement Currency");
        	displaySeq.add("Payment");
        	
    		String triggerLabelText = getResources().getString(R.string.order_param_trigger_price);    		
    		boolean triggerPriceDisplay = false;
    		if (orderType.equalsIgnoreCase("TrailStopPercent"))
            {
                triggerLabelText = getResources().getString(R.string.order_param_trigger_percent);
                triggerPriceDisplay=true;
            }
            else
            if (orderType.equalsIgnoreCase("TrailStopSteps"))
            {
            	triggerLabelText = getResources().getString(R.string.order_param_trigger_value);                
                triggerPriceDisplay=true;
            }
            
    		if(priceEdit.isEnabled()){
    			String tmpPrice = priceEdit.getText().toString().replace(",", "").trim();        		
        		// Commas are stripped and the number is re-rendered through Float, so "1,250.50"
        		// shows as "1250.5". An empty field shows "0".
        		String stopPriceText = tmpPrice.length()==0 ? "0" : String.valueOf(Float.parseFloat(tmpPrice));
        		
        		displaySeq.add(triggerLabelText);
                ordMap.put(triggerLabelText, stopPriceText);
    		}
    		
    		// The step row is added only for trailing stops, and only while the step field is
    		// visible and editable.
    		if(triggerPriceDisplay && amountEdit.isShown() && amountEdit.isEnabled()){
    			displaySeq.add("Step");
    			ordMap.put("Step", amountEdit.getText().toString());
    		}
    		
    		if(triggerTypeSpinner.isShown() && triggerTypeSpinner.isEnabled()){    
    			displaySeq.add("Trigger Type");
    			ordMap.put("Trigger Type", triggerTypeSpinner.getSelectedItem().toString());
    		}
    		if(triggerDirectionSpinner.isShown() && triggerDirectionSpinner.isEnabled()){
    			displaySeq.add("Trigger Direction");
    			ordMap.put("Trigger Direction", triggerDirectionSpinner.getSelectedItem().toString());
    		}    		
            
    		/* Order Price */    		
        	float orderPrice=0;
        	// Commas are removed and an empty field counts as 0, so a blank price never fails to
        	// parse.
        	String tmpPrice = priceField.getText().toString().replace(",", "");        	
    		if(tmpPrice.length()==0){
    			tmpPrice = String.valueOf("0");
    		}
    		orderPrice = Float.parseFloat(tmpPrice);
    		ordMap.put("Order Price", allLabel+" "+NumberFormatter.formatPrice(orderPrice, "-", marketCode));
    		displaySeq.add("Order Price");
        	
			/* Order Quantity */
			long orderQty=0, actualQty=0;
			String tmpQty = quantityField.getText().toString().replace(",", "");
        	if(tmpQty.length()==0){
        		tmpQty = String.valueOf("0");
        	}
        	orderQty = Long.parseLong(tmpQty);
        	// With lot display mode 1 and a lot size above 1, the raw lot count is shown.
        	// Otherwise the count is shown as shares: 3 lots × 100 = 300. lotSize must hold an
        	// integer.
        	if(AppConfig.settings.getLotDisplayMode() == 1 && Integer.parseInt(lotSize) >1){
 				ordMap.put(clientRef2, NumberFormatter.formatQuantity(orderQty, "-"));
 				displaySeq.add(clientRef2);
 			}else{
 				actualQty = orderQty*lotSize2;
 				ordMap.put(clientRef, NumberFormatter.formatQuantity(actualQty, "-"));
 				displaySeq.add(clientRef);
 			}
        	
         	/* Order Value */
         	actualQty = (orderQty * lotSize2);
         	double orderValue = actualQty*orderPrice;
         	BigDecimal actualValue = new BigDecimal(orderPrice);
         	BigDecimal actualQtyBd = new BigDecimal(actualQty);
         	actualValue = actualValue.multiply(actualQtyBd);	    			  
    		String orderValueLabel = allLabel+" " + NumberFormatter.formatValue(actualValue,marketCode);    		
    		try{
        		// When the settlement currency differs from the quote currency, the value is
        		// converted to the base currency. It is converted further with info when the
        		// settlement currency is not the base. If conversion throws, the quote-currency
        		// label stays.
        		if(!currency.equalsIgnoreCase(allLabel) && info!=null){
        			double convAmount = AppConfig.convertCurrency(orderValue, allLabel, AppConfig.getBaseCurrency(), action, brokerList);        			
            		if(!currency.equalsIgnoreCase(AppConfig.getBaseCurrency())){    			
            			orderValue = AppConfig.convertByRate(convAmount, action, info);
            		} else {
            			orderValue = convAmount;
            		}
            		orderValueLabel = currency + " " + NumberFormatter.formatDecimal(orderValue, "-");
        		}    			
    		}catch(Exception e){
    			e.printStackTrace();
    		}    		
    		ordMap.put("Order Value", orderValueLabel);    		
    		displaySeq.add("Order Value");
         	
        	/* Order Quantity (disclosed) */
         	long orderQtyDiscl=0, actualQtyDiscl=0;
         	tmpQty = discloseQtyField.getText().toString().replace(",", "");
         	if(tmpQty.length()==0){
    			tmpQty = String.valueOf("0");
    		}    		
         	orderQtyDiscl = Long.parseLong(tmpQty);	    			
         	// The disclosed and minimum quantities follow the same lots-or-shares rule as the
         	// order quantity, each under its own pair of labels.
         	if(AppConfig.settings.getLotDisplayMode() == 1 && Integer.parseInt(lotSize) >1){
         		ordMap.put(disclosedQuantityKey, NumberFormatter.formatQuantity(orderQtyDiscl, "-"));
         		displaySeq.add(disclosedQuantityKey);
 			}else{
 				actualQtyDiscl = orderQtyDiscl*lotSize2;
 				ordMap.put(stopQuantityKey, NumberFormatter.formatQuantity(actualQtyDiscl, "-"));
 				displaySeq.add(stopQuantityKey);
 			}
         	
        	/* Order Quantity (minimum) */
         	long orderQtyLot=0, actualQtyLot=0;
         	tmpQty = minQtyField.getText().toString().replace(",", "");
         	if(tmpQty.length()==0){
    			tmpQty = String.valueOf("0");
    		}    		
         	orderQtyLot = Long.parseLong(tmpQty);	    			
         	if(AppConfig.settings.getLotDisplayMode() == 1 && Integer.parseInt(lotSize) >1){
 				ordMap.put(minimumQuantityKey, NumberFormatter.formatQuantity(orderQtyLot, "-"));
 				displaySeq.add(minimumQuantityKey);
 			}else{
 				actualQtyLot = orderQtyLot*lotSize2;
 				ordMap.put(orderRef, NumberFormatter.formatQuantity(actualQtyLot, "-"));
 				displaySeq.add(orderRef);
 			}
         	
         	AppLogger.debug("strSelectedStockExchangeCode="+marketCode+", ischecked: "+privateOrderCheckBox.isChecked());
         	// The private-order row appears only for the configured private-order exchange and
         	// only when its box is ticked.
         	if(marketCode.equalsIgnoreCase(AppConfig.privateOrderExchangeCode) && privateOrderCheckBox.isChecked()){
         		ordMap.put(privateOrderKey, "YES");
        		displaySeq.add(privateOrderKey);
         	}

	        if(AppConfig.shortSellEnabled && shortSellCheckBox.isChecked()) {
        		// The short-sell row uses the defaultExchange string as its label.
        		ordMap.put(defaultExchange, "Yes");
        		displaySeq.add(defaultExchange);
	        }

			Intent tradeIntent = new Intent();
        	tradeIntent.putExtra("SYMBOL_CODE", symbolCode);
        	// HashMap and ArrayList are Serializable, which is how the map and order list travel
        	// in the Intent extras.
        	tradeIntent.putExtra("ORDER_DETAILS", ordMap);
        	tradeIntent.putExtra("ORDER_DISPLAY_SEQ", displaySeq);
        	tradeIntent.putExtra("ORDER_TYPE", actionCode);
        	tradeIntent.putExtra("ORDER_DETAIL_TYPE", 1);

        	tradeIntent.setClass(this, OrderDetailActivity.class);
        	startActivityForResult(tradeIntent, 0);
        }
        else
        {
            /* Submit the order directly */
            startPinCheckTask();
        }
    }
}

package com.valrotia.android.stock.activity;

import android.app.ProgressDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.EventEditText;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.model.DepthLevel;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.model.TradeAccount;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.util.NumberFormatter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import ph.com.utrade.stock.R;

public class TradeActivity extends MainActivity implements QuoteRefresher2.QuoteListener, EventEditText.EventEditTextListener, QuoteStream.QuoteListener {

	private ProgressDialog progressDialog29;
	
	TableLayout limitTable;
	
	private CheckBox limitCheckBox;
	private CheckBox shortSellCheckBox;
	
	private CheckBox privateOrderCheckBox;
	
	private TextView askPriceLabel;
	private EventEditText quantityField;	   
			
	private String symbolCode;
	private String accountCode; 
	private String ordTypeValue;
	private float priceLimit;
	private int gtdYear;
	private int gtdMonth;
	private int day;
	private String orderRef;
	private String quantityLabel;
	private int accountMode;
	private float orderPrice;
	private long lastTradeTime;
	
	private int orderDetailType;
	String accountBalance;
	
	private ImageView statusIcon;
	private ImageView accountSwitcher;
	
	private EventEditText priceField;
	private EventEditText discloseQtyField;
	private EventEditText minQtyField;
	private EventEditText priceEdit;
	private LinearLayout bidLayout;
	private LinearLayout askLayout;
	
	private String lastQuantity = null;
	private String lastPrice = null;
	private String lastTriggerPrice = null;
	
	private long lotSize2 = 1;
	
	private String currency;
	
	private String bidAskQty;
	private String tickSize;
	private String marketCode = null;
	private StockQuote2 account;
	private List<DepthLevel> orderLines;
	private TradeAccount accountInfo;
	
	private boolean finished = false;
	private boolean hasMaxPrice = false;
	
	private boolean hasDMinusFlag = false;
	private String paymentType;
	
	private Map<String, String> limitValues = new HashMap<String, String>();
	boolean useTradingLimit = false;
	private Double defaultPrice = 0.00;
	private String clientRef2;
	private String clientRef;
	private String disclosedQuantityKey;
	private String stopQuantityKey;
	private String minimumQuantityKey;
	private int tradeMode = 0; // Default trade amount; overrides the initial quantity when set
	
	private float tradePrice;
	
	/**
	 * Sets the price field's initial text and input type for the current accountMode, preferring a
	 * remembered lastPrice over any derived price.
	 */
	private void fillPriceField() { 
		// Fill initial value of price field
		if (accountMode == 0) {
			if (lastPrice != null) {
				priceField.setText(lastPrice);
			} 
			else if (AppConfig.config.canEnterPrice() == true) {
				if (accountCode != null) {
					if (accountCode.equalsIgnoreCase("MP") == true || accountCode.equalsIgnoreCase("MO") == true) {
						priceField.setText("0");
					}
					else {
						// Any accountCode other than MP or MO is written into the price field as
						// it stands.
						priceField.setText(accountCode);
					}
				}
				else {
					float price = 0;
					
					// Price lookup order: top depth level price, then its fallback (when zero or
					// orderDetailType is 2), then the quote's last price; an invalid or
					// out-of-range result shows "0".
					if (orderLines != null && orderLines.size() > 0) {
						DepthLevel depthLevel = orderLines.get(0);
						price = depthLevel.getPrice();
						
						// Use the fallback depth price when the price is zero or for order detail type 2
						if (price == 0 || orderDetailType == 2) {
							price = depthLevel.getPriceFallback();
						}
					}
					
					// Fall back to the last price of the quote
					if (price == 0) {
						// account must be non-null here whenever depth gives no price.
						price = account.getLastPrice();
					}
					
					if (AppConfig.isInvalidPrice(price) || AppConfig.isOutOfRange(price)) {
						priceField.setText("0");
					}
					else { 
						priceField.setText(NumberFormatter.formatPrice(price, "", marketCode));
					}
				}
			}
			else {
				priceField.setText("0");
			}
		}
		else if (accountMode == 1) {
			if (lastPrice != null) {
				priceField.setText(lastPrice);
			}
			else {
				priceField.setText(String.valueOf(orderPrice));
			}
		}  
		
		// Reset to unsigned decimal first so a later call cannot keep the signed flag.
		priceField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		// Allow signed input when there is no market code and the order type holds a "|"
		if (DeviceUtil.isNullOrEmpty(marketCode) && ordTypeValue.indexOf("|") != -1) {
			priceField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL); 
		}
	}
	
	/**
	 * Shows quantity in lots, not units: the unit count is divided by lotSize2, e.g. 2500 with a
	 * lot size of 100 shows 25, and 250 shows 2 because long division truncates.
	 */
	private void fillQuantityField() {
		// Fill initial value of quantity field
		if (accountMode == 0) {
			if (lastQuantity != null) {
				quantityField.setText(lastQuantity);
			} 
			else {
				// Use the configured lot size when quantity cannot be entered
				if (!AppConfig.config.canEnterQuantity()) {
					quantityField.setText(String.valueOf(AppConfig.config.getLotSize()));
				}
				else {
					long initialQty = 0;
					if (orderLines != null && orderLines.size() > 0) {
						DepthLevel depthLevel = orderLines.get(0);
						
						if (bidAskQty == null) {
							// Use the fallback depth quantity when the quantity is zero or for order detail type 2
							initialQty = (depthLevel.getQuantity() == 0 || orderDetailType == 2) ? depthLevel.getQuantityFallback() : depthLevel.getQuantity();
						}
						else {
							// Throws NumberFormatException if bidAskQty is not a whole number.
							initialQty = Long.parseLong(bidAskQty);
						}
					}
					
					// The zero check avoids an ArithmeticException from long division by zero.
					quantityField.setText(String.valueOf(lotSize2 == 0 ? 0 : initialQty / lotSize2));
				}
				
				// A positive tradeMode replaces whatever was set above, including the configured
				// lot size, e.g. 1000 with a lot size of 100 shows 10.
				if (tradeMode > 0) {
					quantityField.setText(String.valueOf(lotSize2 == 0 ? 0 : tradeMode / lotSize2));
				}
			}
		}
		else if (accountMode == 1) {
			if (lastQuantity != null) {
				quantityField.setText(lastQuantity);
			}
			else {
				// Divided by lotSize2 the same way as the quantity in mode 0.
				quantityField.setText(String.valueOf(lotSize2 == 0 ? 0 : lastTradeTime / lotSize2));
			}
		}
		quantityField.setRawInputType(InputType.TYPE_CLASS_NUMBER);
	}
	
	/**
	 * Any accountMode other than 0 or 1 leaves the trigger price text unchanged but still sets its
	 * input type.
	 */
	private void fillStopLimitField() {		
		if (accountMode == 0) {
			if (lastTriggerPrice != null) {
				priceEdit.setText(lastTriggerPrice);
			}
			else {
				priceEdit.setText("0");
			}
		}
		else if (accountMode == 1) {
			if (lastTriggerPrice != null) {
				priceEdit.setText(lastTriggerPrice);
			}
			else {
				priceEdit.setText(String.valueOf(priceLimit));
			}
		}
		
		priceEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	}
	
	private void initViews() {
		
		// Default the date to today when none is set
		Calendar now = Calendar.getInstance();
		
		// Only all three being zero counts as unset; Calendar.MONTH is zero-based, so January is
		// stored as 0.
		if (gtdYear == 0 && gtdMonth == 0 && day == 0) {
			gtdYear = now.get(Calendar.YEAR);
			gtdMonth = now.get(Calendar.MONTH);
			day = now.get(Calendar.DAY_OF_MONTH);
		}	
		
		progressDialog29 = new ProgressDialog(this);
		
		priceField = (EventEditText) findViewById(R.id.priceField);
		priceField.setOnImeBackListener(this); 
		
		quantityField = (EventEditText) findViewById(R.id.quantityField);
		quantityField.setOnImeBackListener(this);
		
		if (AppConfig.config.hasQuantityLimit() == true) {
			InputFilter[] filterArray = new InputFilter[1];
			// Caps the quantity length at 4 characters when getLotDigits() is 1, otherwise at 6.
			filterArray[0] = new InputFilter.LengthFilter(AppConfig.config.getLotDigits() == 1 ? 4 : 6);
			quantityField.setFilters(filterArray);
		}
		
		discloseQtyField = (EventEditText) findViewById(R.id.discloseQtyEditText); 
		discloseQtyField.setOnImeBackListener(this);
		
		minQtyField = (EventEditText) findViewById(R.id.minQtyEditText);
		minQtyField.setOnImeBackListener(this);
		
		priceEdit = (EventEditText) findViewById(R.id.stoplimitField);
		priceEdit.setOnImeBackListener(this);
		
		limitCheckBox = (CheckBox) findViewById(R.id.skipConfirmCheckBox);
		if (AppConfig.config.showSkipConfirm() == true) {
			limitCheckBox.setVisibility(android.view.View.VISIBLE);
			
			limitCheckBox.setChecked(((StockApplication)getApplication()).isSkipConfirm());			
			limitCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override 
				public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
					// Any change to the checkbox counts as activity and restarts the running
					// session timer.
					if (sessionTimer != null && sessionIdle == false) {
						sessionTimer.reset();
					}
					((StockApplication)getApplication()).setSkipConfirm(checked);
				}
			});
		} 
		else {
			limitCheckBox.setVisibility(android.view.View.GONE);
		}
		
		shortSellCheckBox = (CheckBox) findViewById(R.id.shortSellCheckBox);
		shortSellCheckBox.setChecked(false);
		// Short selling is offered only in accountMode 0 and only for markets listed in the
		// configuration.
		if (AppConfig.config.showShortSell() == true
				&& AppConfig.config.getShortSellSymbols().contains(marketCode) == true
				&& accountMode == 0) {
			shortSellCheckBox.setVisibility(android.view.View.VISIBLE);
		} 
		else {
			shortSellCheckBox.setVisibility(android.view.View.GONE);
		}
		
		privateOrderCheckBox = (CheckBox) findViewById(R.id.privateOrderCheckbox);
		privateOrderCheckBox.setChecked(false);
		if (AppConfig.config.getPrivateOrderMarkets().contains(marketCode) == true
				&& accountMode == 0) {
			privateOrderCheckBox.setVisibility(android.view.View.VISIBLE);
		} 
		else {
			privateOrderCheckBox.setVisibility(android.view.View.GONE);
		}
		
		// Load the quote unless the session timer is active
		if (sessionTimer == null || ((sessionTimer != null) && !sessionTimer.isActive())) {
			new QuoteLoadTask2().execute();
		}
	}
	
	/**
	 * Rebuilds the limit table from scratch, so repeated calls do not duplicate rows.
	 */
	private void showTradeLimits() {
		limitTable.removeAllViews();
		addLimitRow(getResources().getString(R.string.trade_limit_account), accountBalance);
		
		// With no marketCode only the account row is shown.
		if (!DeviceUtil.isNullOrEmpty(marketCode)) {
			if (paymentType != null && paymentType.equalsIgnoreCase("CUT")) {
				// Double.parseDouble throws NullPointerException if the key is missing from
				// limitValues and NumberFormatException if its value is not numeric; the same
				// holds for every lookup below.
				defaultPrice = Double.parseDouble(limitValues.get("Trading Limit"));
				addLimitRow(getResources().getString(R.string.trade_limit_inv_power),
						currency + " " + NumberFormatter.formatDecimal(defaultPrice, "0.00"));
				// useTradingLimit is true when a single trading limit row is shown and false when
				// buy and sell limits are shown separately.
				useTradingLimit = true;
			}
			else {
				int limitType = AppConfig.getTradeLimitType(marketCode);
				if (limitType == 1) {
					addLimitRow(getResources().getString(R.string.trade_limit_trading),
							AppConfig.getBaseCurrency() + " "
							+ NumberFormatter.formatDecimal(Double.parseDouble(limitValues.get("Trading Limit")), "0.00"));
					useTradingLimit = true;
				}
				else if (limitType == 2) {
					addLimitRow(getResources().getString(R.string.trade_limit_buy),
							AppConfig.getBaseCurrency() + " "
							+ NumberFormatter.formatDecimal(Double.parseDouble(limitValues.get("Buy Limit")), "0.00"));
					addLimitRow(getResources().getString(R.string.trade_limit_sell),
							AppConfig.getBaseCurrency() + " "
							+ NumberFormatter.formatDecimal(Double.parseDouble(limitValues.get("Sell Limit")), "0.00"));
					useTradingLimit = false;
				}
				else if (limitType == 3) {
					// accountInfo must be non-null for limit type 3.
					if (accountInfo.hasTradingLimit()) {
						addLimitRow(getResources().getString(R.string.trade_limit_trading),
								AppConfig.getBaseCurrency() + " "
								+ NumberFormatter.formatDecimal(Double.parseDouble(limitValues.get("Trading Limit")), "0.00"));
						useTradingLimit = true;
					}
					else {
						addLimitRow(getResources().getString(R.string.trade_limit_buy),
								AppConfig.getBaseCurrency() + " "
								+ NumberFormatter.formatDecimal(Double.parseDouble(limitValues.get("Buy Limit")), "0.00"));
						addLimitRow(getResources().getString(R.string.trade_limit_sell),
								AppConfig.getBaseCurrency() + " "
								+ NumberFormatter.formatDecimal(Double.parseDouble(limitValues.get("Sell Limit")), "0.00"));
						useTradingLimit = false;
					}
				}
				else if (!marketCode.equals("SG") && !marketCode.equals("SI")) {
					addLimitRow(getResources().getString(R.string.trade_limit_trading),
							AppConfig.getBaseCurrency() + " "
							+ NumberFormatter.formatAmount(Double.parseDouble(limitValues.get("Trading Limit")), "0.00"));
					useTradingLimit = true;
				}
				else {
					addLimitRow(getResources().getString(R.string.trade_limit_buy),
							AppConfig.getBaseCurrency() + " "
							+ NumberFormatter.formatDecimal(Double.parseDouble(limitValues.get("Buy Limit")), "0.00"));
					addLimitRow(getResources().getString(R.string.trade_limit_sell),
							AppConfig.getBaseCurrency() + " "
							+ NumberFormatter.formatDecimal(Double.parseDouble(limitValues.get("Sell Limit")), "0.00"));
					useTradingLimit = false;
				}
				
				// Net cash is added only outside the CUT payment path.
				if (AppConfig.config.showNetCash()) {
					addLimitRow(getResources().getString(R.string.trade_limit_net_cash),
							AppConfig.getBaseCurrency() + " "
							+ NumberFormatter.formatAmount(Double.parseDouble(limitValues.get("Cash")), "0.00"));
				}
			}
		}
	}
	
	private void addLimitRow(String label, String value) {
		TableRow row = new TableRow(this);
		row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		row.setWeightSum(1.0f);
		
		View view = getLayoutInflater().inflate(R.layout.limit_row, null);
		TextView labelView = (TextView) view.findViewById(R.id.limitTypeLabel);
		labelView.setText(label + ":");
		// Compares the label before the colon is appended.
		if (label.equalsIgnoreCase("account")) {
			labelView.setSingleLine(true);
		}
		((TextView) view.findViewById(R.id.accountBalanceLabel)).setText(value);
		
		row.addView(view);
		limitTable.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Each pair of labels is loaded from the same string resource.
	 */
	private void loadDerivativeLabels() {
		quantityLabel = getResources().getString(R.string.trade_label_qty_der);
		
		clientRef = getResources().getString(R.string.trade_label_order_qty_der);
		clientRef2 = getResources().getString(R.string.trade_label_order_qty_der);
		
		orderRef = getResources().getString(R.string.trade_label_dis_qty_der);
		disclosedQuantityKey = getResources().getString(R.string.trade_label_dis_qty_der);
		
		stopQuantityKey = getResources().getString(R.string.trade_label_min_qty_der);
		minimumQuantityKey = getResources().getString(R.string.trade_label_min_qty_der);
	}
	
}

package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.custom.EventEditText;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.model.DepthLevel;
import com.valrotia.android.stock.model.Exchange;
import com.valrotia.android.stock.model.HoldingPosition;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.model.TradeAccount;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import ph.com.utrade.stock.R;

public class TradeActivity extends MainActivity implements QuoteRefresher2.QuoteListener, EventEditText.EventEditTextListener, QuoteStream.QuoteListener2 {

	private int gtdMonth;
	private EventEditText amountEdit;
	private int day;
	private EditText dateEdit;
	private String defaultPayment;
	private String defaultOrdType;
	private String defaultValidity;
	private String defaultStatus;
	private boolean filterPayment;
	private Spinner ordTypeSpinner;
	private Spinner validitySpinner;
	private String accountCode;
	private Spinner paymentSpinner;
	TableLayout limitTable;
	private String allLabel;
	private Spinner currencySpinner;
	private Calendar calendar;
	private String sessionToken;
	private String senderCode;
	private List<DepthLevel> orderLines;
	private String action;
	private String symbolCode;
	private StockQuote2 stockQuote;
	private String defaultCurrency;
	private TextView labelPrice;
	private String userParam;
	private ImageView changeIcon;
	private int ordTypeIndex;
	private TextView changeLabel;
	private int validityIndex;
	private TextView priceLabel;
	private int currencyIndex;
	String accountBalance;
	private TextView askPriceLabel;
	private int paymentIndex;
	private Spinner triggerTypeSpinner;
	private TextView askSizeLabel;
	private QuoteRefresher2 accountSession;
	private Spinner triggerDirectionSpinner;
	private TextView bidPriceLabel;
	private QuoteStream loginTask;
	private LinearLayout bidLayout;
	private TextView bidSizeLabel;
	private ProgressDialog progressDialog;
	private LinearLayout askLayout;
	private EventEditText priceField;
	private String currencyValue;
	private EventEditText quantityField;
	private String selectedAskItem;
	private EventEditText priceEdit;
	private String quantityLabel;
	private String bidCode;
	private EventEditText discloseQtyField;
	private String askCode;
	private EventEditText minQtyField;
	private AlertDialog alertDialog;
	private List<String> bidItems;
	private Exchange holdings;
	private List<String> accountList;
	private String orderType;
	private float lastDonePrice;
	private String orderValidity;
	private RelativeLayout priceLayout;
	private String currency;
	private RelativeLayout gtdLayout;
	private String paymentType;
	private RelativeLayout firstRow;
	private String lastAction;
	private boolean finished;
	private String orderRef;
	private TradeAccount accountInfo;
	private ImageView accountSwitcher;
	private String clientRef;
	private String lotSize;
	private CheckBox shortSellCheckBox;
	private String clientRef2;
	private int orderDetailType;
	private CheckBox privateOrderCheckBox;
	private String orderNo;
	private String lastQuantity;
	private String orderFixedNo;
	private int accountMode;
	private String initialAction;
	private int decimalPlaces;
	private String orderStatus;
	private float priceLimit;
	private String bidAskQty;
	private String orderRemark;
	private CheckBox confirmCheckBox;
	private float orderPrice;
	private long orderQuantity;
	private long matchedQuantity;
	private long disclosedQuantity;
	private String statusText;
	private long minQuantity;
	private TextView triggerLabel;
	private long lastRequestTime;
	private RelativeLayout triggerLayout;
	private int gtdYear;
	private RelativeLayout dateLayout;
	private List<DepthLevel> depthLevels = new ArrayList<DepthLevel>();
	private boolean orderConfirmed = false;
	private boolean busy = false;
	private int refreshCount = 0;
	private String dialogMessage = null;
	private String lastSecondaryQuantity = null;
	private String lastDisclosedQuantity = null;
	private String lastPrice = null;
	private String lastTriggerPrice = null;
	private boolean enabledFlag = true;
	private long lotSize2 = 1L;
	private String marketCode = null;
	private long lotSize3Value = 1L;
	private boolean priceModified = false;
	private boolean quantityModified = false;
	private boolean stopPriceModified = false;
	private boolean ordTypeModified = false;
	private boolean validityModified = false;
	private boolean disclosedQtyModified = false;
	private boolean minQtyModified = false;
	private boolean paymentModified = false;
	private boolean currencyModified = false;
	private boolean hasMaxQuantity = false;
	private boolean hasDPlusFlag = false;
	private boolean hasDMinusFlag = false;
	private boolean hasEFlag = false;
	private boolean hasFFlag = false;
	private boolean quoteLoaded = false;
	private boolean limitLoaded = false;
	private boolean orderSubmitted = false;
	private double limitAmount = 0.0;
	private String altStockKey = null;
	private String currentSymbol = null;
	private Map<String, String> limitValues = new HashMap<String, String>();
	boolean useTradingLimit = false;
	private String pendingValue = null;
	private List<TextView> bidCountLabels = new ArrayList<TextView>();
	private List<TextView> bidPriceLabels = new ArrayList<TextView>();
	private List<TextView> bidSizeLabels = new ArrayList<TextView>();
	private List<TextView> askPriceLabels = new ArrayList<TextView>();
	private List<TextView> askSizeLabels = new ArrayList<TextView>();
	private Double defaultPrice = 0D;
	private String defaultExchange = "IDSS";
	private boolean buyModeActive = false;
	private String privateOrderKey = "Private Order";
	private String externalOrderSource = null;
	private int tradeMode = 0;
	
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			gtdYear = year;
			// The month arrives zero-based from DatePicker and is stored that way.
			gtdMonth = month;
			TradeActivity.this.day = day;
			setGtdDate(dateEdit, TradeActivity.this.day, gtdMonth, gtdYear);
		}
	};
	
	/**
	 * msg.obj must hold a List<StockQuote2>, or the cast fails when the list is used.
	 */
	final Handler dataHandler = new Handler() {

		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			List<StockQuote2> list = (List<StockQuote2>) msg.obj;
			onStockUpdated(list);
		}
	};
	
	/**
	 * Builds the currency spinner. The caller's list is changed in place: the app default currency
	 * is put first unless buy mode is active.
	 */
	private void constructCurrencyTableView(List<String> items, boolean enabled) {
		
		AppLogger.debug("---constructCurrencyTableView: " + Arrays.toString(items.toArray()));
		
		if(!items.contains(AppConfig.getDefaultCurrency()) && !buyModeActive) {
			items.add(0, AppConfig.getDefaultCurrency());
		}
		
		String[] array = items.toArray(new String[items.size()]);
		
		String[] currencies = new String[] { defaultCurrency };

		// In account mode 1 only defaultCurrency is offered, and nothing if it is blank.
		if (accountMode == 1) {
			List<String> currencyList = new ArrayList<String>();
			for (int i = 0; i < currencies.length; i++) {
				if (currencies[i] != null && currencies[i].trim().length() > 0)
					currencyList.add(currencies[i]);
			}
			array = currencyList.toArray(new String[currencyList.size()]);

		} else {
			List<String> currencyList = new ArrayList<String>();
			int count = 0;
			for (String item : items) {
				if (item != null && item.trim().length() > 0) {

					// A "+" entry stands for allLabel. It is dropped if allLabel is already in the
					// list. Blank entries are skipped.
					if (item.equals("+")) {
						if (!items.contains(allLabel)) {
							currencyList.add(count, allLabel);
							count++;
						}
					} else {
						currencyList.add(count, item);
						count++;
					}
				}
			}
			
			// The holdings default currency is taken out of the choices.
			if (holdings.getDefaultCurrency() != null) {
				String ccy = holdings.getDefaultCurrency();
				
				Iterator<String> it = currencyList.iterator();
				while(it.hasNext()) {
					String item = it.next();
					
					if (item.equals(ccy)) {
						it.remove();
					}
				}
			}
			array = currencyList.toArray(new String[currencyList.size()]);

		}

		currencySpinner = (Spinner) findViewById(R.id.spinnerCurrency);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, array);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		currencySpinner.setAdapter(adapter);

		for (int i = 0; i < array.length; i++) {
			// Without a chosen currency fall back to the remembered index
			if ((currency == null || currency.trim().length() == 0) && i == currencyIndex  || currency != null && array[i].equalsIgnoreCase(currency)) {
				currencySpinner.setSelection(i);
				currency = array[i];
				currencyIndex = i;
				break;
			}
		}
		
		final String[] copy = array;

		currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3) {
				// With ArrayAdapter the item id equals the position, so it indexes the array the
				// adapter was built from. Every selection reloads the trading limit.
				currency = copy[(int) currencySpinner.getSelectedItemId()];
				currencyIndex = (int) currencySpinner.getSelectedItemId();
				
				new TradeLimitTask().execute(new Void[0]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		if(accountMode == 1) {
			currencySpinner.setEnabled(enabled);
		}
		
		// The final enabled state depends only on whether any currency is listed.
		currencySpinner.setEnabled(array.length > 0 ? true : false);
	}
	
	/**
	 * Builds the order type spinner. In account mode 1 the full list is offered only when enabled
	 * and defaultOrdType is among the holdings order types; otherwise only defaultOrdType is
	 * offered.
	 */
	private void constructOrdTypeSpinner(List<String> items, boolean enabled) {	
		String[] array = items.toArray(new String[items.size()]);
		
		String[] ordTypes = new String[] { defaultOrdType };
		String[] ordTypes2 = new String[] { "Limit" };
		
		if (accountMode == 1) {
			if (enabled && holdings.getOrdTypes().contains(defaultOrdType)) {
				String[] newArray = items.toArray(new String[holdings.getOrdTypes().size()]);
				array = newArray;
			} else {
				array = ordTypes; 
			}
		} else {
			// An empty list falls back to the single choice "Limit".
			if (array == null || (array != null && array.length == 0)) {
				array = ordTypes2;
			}
		}

		ordTypeSpinner = (Spinner) findViewById(R.id.spinnerOrdType);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, array);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ordTypeSpinner.setAdapter(adapter);

		for (int i = 0; i < array.length; i++) {
			// With no chosen order type the remembered index is used. Otherwise the first name
			// matching while ignoring case is used.
			if (orderType == null && i == ordTypeIndex || orderType != null && array[i].equalsIgnoreCase(orderType)) {
				ordTypeSpinner.setSelection(i);
				orderType = array[i];
				ordTypeIndex = i;
				break;
			}
		}

		final String[] copy = array;

		ordTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3) {
				orderType = copy[(int) ordTypeSpinner.getSelectedItemId()];
				ordTypeIndex = (int) ordTypeSpinner.getSelectedItemId();
				
				// The fields shown depend on the order type, so they are refreshed on each
				// selection.
				toggleRelatedOrderTypeView();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		if(accountMode == 1) {
			ordTypeSpinner.setEnabled(enabled);
		}
	}
	
	/**
	 * Builds the payment spinner from the given types, plus holding symbols when allowed. Works on
	 * a copy of the holdings, so excluded symbols are removed only for this list.
	 */
	private void constructPaymentSpinner(List<String> items, String color, boolean enabled) {
		List<HoldingPosition> holdingList = new ArrayList<HoldingPosition>();
		
		for (HoldingPosition position : holdings.getHoldingPositions()) {
			holdingList.add(position);
		}

		// Each excluded payment is removed from the types, along with only the first holding whose
		// symbol matches it, ignoring case.
		if (!filterPayment) {
			for (String exclPayment : AppConfig.config.getExcludedPayments()) {	
				
				if (exclPayment != null && exclPayment.trim().length() > 0) {
					items.remove(exclPayment);

					for (int i = 0; i < holdingList.size(); i++) {
						HoldingPosition position = holdingList.get(i);
						if (position != null && position.getSymbol() != null && position.getSymbol().equalsIgnoreCase(exclPayment)) {
							holdingList.remove(i);
							break;
						}
					}
				}
			}
		}
		
		String[] array = items.toArray(new String[items.size()]);
		
		String[] paymentTypes = new String[] { defaultPayment };
		
		// Account mode 1 offers only defaultPayment, and nothing if it is blank.
		if (accountMode == 1) {
			List<String> paymentList = new ArrayList<String>();
			for (int i = 0; i < paymentTypes.length; i++) {
				if (paymentTypes[i] != null && paymentTypes[i].trim().length() > 0)
					paymentList.add(paymentTypes[i]);
			}
			array = paymentList.toArray(new String[paymentList.size()]);
		} else {
			
			// Holding symbols are appended after the payment types only when color is non-blank,
			// payment is enabled, color is not in the payment list, and some holdings remain.
			if (color != null && color.trim().length() > 0 && 
					holdings.getIsPaymentEnabled() && !holdings.getPaymentList().contains(color) &&  holdingList.size() > 0) {
				array = new String[items.size() + holdingList.size()];

				int count = 0;
				for (String item : items) {
					if (item != null && item.trim().length() > 0) {
						array[count] = item;
						count++;
					}
				}

				for (HoldingPosition pos : holdingList) {
					if (pos != null && pos.getSymbol() != null && pos.getSymbol().trim().length() > 0) {
						array[count] = pos.getSymbol();
						count++;
					}
				}
			}
		}
		
		paymentSpinner = (Spinner) findViewById(R.id.spinnerPayment);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, array);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		paymentSpinner.setAdapter(adapter);
		
		for (int i = 0; i < array.length; i++) {
			// Without a chosen payment type fall back to the remembered index
			if ((paymentType == null || paymentType.trim().length() == 0) && i == paymentIndex  || paymentType != null && array[i].equalsIgnoreCase(paymentType)) {
				paymentSpinner.setSelection(i);
				paymentType = array[i];
				paymentIndex = i;
				break;
			}
		}
		
		final String[] copy = array;

		paymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3) {
				// Keeps the previous payment type so that moving either into or out of "CUT"
				// reloads the trading limit; other switches do not.
				lastAction = paymentType;
				paymentType = copy[(int) paymentSpinner.getSelectedItemId()];
				paymentIndex = (int) paymentSpinner.getSelectedItemId();
				
				if (lastAction.equalsIgnoreCase("CUT") || paymentType.equalsIgnoreCase("CUT")) {
					new TradeLimitTask().execute(new Void[0]);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		if(accountMode == 1) {
			paymentSpinner.setEnabled(enabled);
		}
		
		// The final enabled state depends only on whether any payment choice is listed.
		paymentSpinner.setEnabled(array.length > 0 ? true : false);
	}

	
	/**
	 * Restores the trigger type and direction selections by matching names while ignoring case.
	 * List positions are used as spinner positions, so bidItems and accountList must follow the
	 * order of their spinner adapters.
	 */
	private void selectSpinnerItems() {
		if (currencyValue != null) {
			for (int j = 0; j < bidItems.size(); j++) {
				String bidItem = bidItems.get(j);
				if (bidItem.equalsIgnoreCase(currencyValue)) {
					triggerTypeSpinner.setSelection(j);
					break;
				}
			}
		}
		
		if (selectedAskItem != null) {
			for (int k = 0; k < accountList.size(); k++) {
				String accountItem = accountList.get(k);
				if (accountItem.equalsIgnoreCase(selectedAskItem)) {
					triggerDirectionSpinner.setSelection(k);
					break;
				}
			}
		}
	}
	
	/**
	 * Builds the validity spinner. In account mode 1 the holdings validity types are offered only
	 * when enabled and they include defaultValidity; otherwise only defaultValidity is offered.
	 */
	private void constructValiditySpinner(List<String> items, boolean enabled) {
		
		String[] array = items.toArray(new String[items.size()]);

		String[] ordTypes = new String[] { defaultValidity };
		String[] ordTypes2 = new String[] { "Day", "GTD" };
		
		if (accountMode == 1) {
			if (enabled && holdings.getValidityTypes().contains(defaultValidity)) {
				String[] newArray = holdings.getValidityTypes().toArray(new String[holdings.getValidityTypes().size()]);
				array = newArray;
			} else {
				array = ordTypes; 
			}
		} else {
			// An empty list falls back to "Day" and "GTD".
			if (array == null || (array != null && array.length == 0)) {
				array = ordTypes2;
			}
		}

		validitySpinner = (Spinner) findViewById(R.id.spinnerValidity);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, array);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		validitySpinner.setAdapter(adapter);

		for (int i = 0; i < array.length; i++) {
			if (orderValidity == null && i == validityIndex || orderValidity != null && array[i].equalsIgnoreCase(orderValidity)) {
				validitySpinner.setSelection(i);
				orderValidity = array[i];
				validityIndex = i;
				break;
			}
		}

		final String[] copy = array;

		validitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3) {
				orderValidity = copy[(int) validitySpinner.getSelectedItemId()];
				validityIndex = (int) validitySpinner.getSelectedItemId();
			
				// Choosing a validity may show or hide the date entry, so its state is refreshed.
				refreshValidityState();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		if(accountMode == 1) {
			validitySpinner.setEnabled(enabled);
		}
	}
	
	/**
	 * Compares what the form now shows with the order as loaded, and returns true if anything
	 * differs. Quantities are entered in lots and scaled by lotSize2 before comparing: with
	 * lotSize2 = 100, an entry of "5" becomes 500 and is checked against orderQuantity. Commas are
	 * stripped first, so "1,000" parses as 1000.
	 */
	private boolean hasOrderChanged() {
		
		boolean changed = false;

		try {

			String price = priceField.getText().toString().replaceAll(",", "").trim();
			float newPrice = price.length() == 0 ? 0 : Float.parseFloat(price);
			String quantity = quantityField.getText().toString().replaceAll(",", "").trim();
			long newQuantity = quantity.length() == 0 ? 0 : Long.parseLong(quantity) * lotSize2;
			String limitPrice = priceEdit.getText().toString().replaceAll(",", "").trim();
			float stopLimitPrice = limitPrice.length() == 0 ? 0 : Float.parseFloat(limitPrice);
			String date = dateEdit.getText().toString().trim();
			String disclosed = discloseQtyField.getText().toString().replaceAll(",", "").trim();
			
			long disclosedQty = disclosed.length() == 0 ? 0 : Long.parseLong(disclosed) * lotSize2;
			
			String total = minQtyField.getText().toString().replaceAll(",", "").trim();
			long minimumQuantity = total.length() == 0 ? 0 :  Long.parseLong(total) * lotSize2;

			if (priceField.isEnabled() && priceField.isShown()) {
				if (newPrice != orderPrice) {
					changed = true;
				}
			}

			if (quantityModified || (quantityField.isEnabled() && quantityField.isShown())) {
				if (newQuantity != orderQuantity) {
					changed = true;
				}
			}

			if (dateEdit.isEnabled() && dateEdit.isShown()) {
				// The date field must use the dd-MM-yyyy pattern to match calendar, or every
				// visible date will count as changed.
				if (!date.equalsIgnoreCase(new SimpleDateFormat("dd-MM-yyyy").format(calendar.getTime()))) {
					changed = true;
				}
			}

			if (stopPriceModified || (priceEdit.isEnabled() && priceEdit.isShown())) {
				if (stopLimitPrice != priceLimit) {
					changed = true;
				}
			}

			if (disclosedQtyModified || (discloseQtyField.isEnabled() && discloseQtyField.isShown())) {
				if (disclosedQty != disclosedQuantity) {
					changed = true;
				}
			}

			if (minQtyModified || (minQtyField.isEnabled() && minQtyField.isShown())) {
				if (minimumQuantity != minQuantity) {
					changed = true;
				}
			}
			
			if (ordTypeModified) {
				if (!orderType.equalsIgnoreCase(defaultOrdType)) {
					changed = true;
				}
			}
			
			if (validityModified) {
				if (!orderValidity.equalsIgnoreCase(defaultValidity)) {
					changed = true;
				}
			}
			
			if (currencyModified) {
				if (currency != null && !currency.equalsIgnoreCase(defaultCurrency)) {
					changed = true;
				}
			}
			
			if (paymentModified) {
				if (paymentType != null && !paymentType.equalsIgnoreCase(defaultPayment)) {
					changed = true;
				}
			}
			
			if (triggerTypeSpinner.isEnabled()) {
				if (!bidCode.equalsIgnoreCase(currencyValue)) {
					changed = true;
				}
			}
			
			if (triggerDirectionSpinner.isEnabled()) {
				if (!askCode.equalsIgnoreCase(selectedAskItem)) {
					changed = true;
				}
			}	

		} catch (Exception e) {
			e.printStackTrace();

			changed = true;

		} finally {
			priceModified = false;
			quantityModified = false;
			stopPriceModified = false;
			disclosedQtyModified = false;
			minQtyModified = false;
			paymentModified = false;
			currencyModified = false;
		}

		return changed;
	}
	
	private void updateQuantityField() {

		if (accountMode == 0) {

			if (lastSecondaryQuantity != null) {

				discloseQtyField.setText(lastSecondaryQuantity);

			} else {

				discloseQtyField.setText("");
			}

		} else if (accountMode == 1) {

			if (lastSecondaryQuantity != null) {

				discloseQtyField.setText(lastSecondaryQuantity);

			} else {

				// The disclosed quantity is stored in units and shown in lots: 500 units with
				// lotSize2 = 100 shows "5". A zero lot size shows 0 instead of dividing by zero.
				discloseQtyField.setText(String.valueOf(lotSize2 != 0 ? disclosedQuantity / lotSize2 : 0L));
			}
		}

		// The value 2 is the plain numeric input class, so only digits can be typed.
		discloseQtyField.setRawInputType(2);

	}
	
	private void updateTotalField() {

		if (accountMode == 0) {

			if (lastDisclosedQuantity != null) {

				minQtyField.setText(lastDisclosedQuantity);

			} else {

				minQtyField.setText("");
			}

		} else if (accountMode == 1) {

			if (lastDisclosedQuantity != null) {
				minQtyField.setText(lastDisclosedQuantity);
			} else {

				// Shown in lots, like the disclosed quantity: minQuantity 300 with lotSize2 = 100
				// shows "3".
				minQtyField.setText(String.valueOf(lotSize2 != 0 ? minQuantity / lotSize2 : 0L));
			}
		}

		minQtyField.setRawInputType(2);
	}
	
	/**
	 * Expects a list of strings whose third entry is a status code and whose second is the message
	 * to show. Lists with fewer than three entries are ignored.
	 */
	final Handler errorHandler = new Handler() {

		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			List<String> messageList = ((List<String>) msg.obj);
			
			if (messageList != null && messageList.size() > 2) {
				String code = messageList.get(2);
				
				// Any code other than "0" ends the session. Every quote refresher and the shared
				// polling thread are stopped before the expiry dialog, so no further requests run.
				if (!code.equals("0")) {

					if (menuController.isShowing()) {
						menuController.dismiss();
					}

					if (accountSession != null) {
						accountSession.stop();
					}

					if (loginTask != null) {
						loginTask.stop();
					}

					if (LoginActivity.pollingThread != null) {
						LoginActivity.pollingThread.stop();
					}

					// No dialog is shown while the activity is finishing.
					if (!isFinishing()) {
						showSessionExpired(messageList.get(1));
					}
				}
			}
		}

	};
}

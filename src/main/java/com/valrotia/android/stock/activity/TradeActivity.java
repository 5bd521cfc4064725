/*
 * Runs the order pad, either for a new order (accountMode 0, with Buy and Sell) or for revising an
 * open one (accountMode 1, with Revise and Cancel). onCreate reads the intent extras and starts
 * QuoteLoadTask2. That task loads the quote and runs setupViews, then starts QuoteLoadTask, which
 * fills the depth table and runs the first refreshView. onResume matches the exchange into
 * holdings, reads its order flags, attaches the shared quote sources and starts TradeLimitTask.
 * The button handlers check the fields in a fixed order, then pass through risk disclosure, a
 * token step or PIN dialog, and confirmOrder, whose confirmation screen leads to SubmitOrderTask.
 * Much state lives in shared fields: the last* strings keep user entries across rebuilds, lotSize2
 * turns lots into units, and retryCount and progressDialog are shared by all tasks.
 */
package com.valrotia.android.stock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.AppSettings;
import com.valrotia.android.stock.FailedAuthenicationException;
import com.valrotia.android.stock.LoadingIndicator;
import com.valrotia.android.stock.QuoteParser;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.ResponseParser;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.TradePasswordValidator;
import com.valrotia.android.stock.custom.EventEditText;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.model.BrokerInfo;
import com.valrotia.android.stock.model.DepthLevel;
import com.valrotia.android.stock.model.Exchange;
import com.valrotia.android.stock.model.HoldingPosition;
import com.valrotia.android.stock.model.OrderRule;
import com.valrotia.android.stock.model.OrderTypeInfo;
import com.valrotia.android.stock.model.PaymentConfig;
import com.valrotia.android.stock.model.RiskDisclosureInfo;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.model.TradeAccount;
import com.valrotia.android.stock.util.ApiClient;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.util.NumberFormatter;
import com.valrotia.android.stock.util.QcHttpConnectUtil;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import ph.com.utrade.stock.R;

/**
 * Implements two quote listener interfaces whose callbacks, onQuotesReceived and onStatusReceived,
 * only wrap the data in a Message. dataHandler and errorHandler, created with the activity, then
 * do the view work. The EventEditText listener is registered on the five edit fields found in
 * initViews, but onTextEvent does nothing.
 */
public class TradeActivity extends MainActivity implements QuoteRefresher2.QuoteListener, EventEditText.EventEditTextListener, QuoteStream.QuoteListener {

	/**
	 * Ids for the managed dialogs built in onCreateDialog. The click handlers and tasks call
	 * showDialog with the bare numbers (0, 1, 16, 26 and so on), so changing a value here also
	 * means changing those calls.
	 */
	private final static int DIALOG_INVALID_PRICE = 0;
	private final static int DIALOG_INVALID_QUANTITY = 1;
	private final static int DIALOG_INVALID_PIN = 2;
	private final static int DIALOG_SUBMISSION_ERROR = 3;
	private final static int DIALOG_SUBMIT_SUCCEEDED = 4;
	private final static int DIALOG_NO_ACCOUNT = 5;
	private final static int DIALOG_DATE_PICKER = 6;
	private final static int DIALOG_DISPLAY_MESSAGE = 7;

	/**
	 * Ids 8 to 14 and 17 to 20 are the revise-mode bound checks raised by the buy button. Each
	 * pairs a P, Q, E/F or D flag with the original order value that the new value must not cross.
	 */
	private final static int DIALOG_INVALID_PRICE_LESS = 8;
	private final static int DIALOG_INVALID_PRICE_MORE = 9;
	private final static int DIALOG_INVALID_QUANTITY_LESS = 10;
	private final static int DIALOG_INVALID_QUANTITY_MORE = 11;
	private final static int DIALOG_INVALID_TRIGGER_PRICE = 12;
	private final static int DIALOG_INVALID_TRIGGER_PRICE_LESS = 13;
	private final static int DIALOG_INVALID_TRIGGER_PRICE_MORE = 14;
	private final static int DIALOG_CONFIRM_SHORTSELL = 15;
	private final static int DIALOG_NO_CHANGES = 16;
	private final static int DIALOG_INVALID_DISPLAY_QUANTITY_LESS = 17;
	private final static int DIALOG_INVALID_DISPLAY_QUANTITY_MORE = 18;
	private final static int DIALOG_INVALID_MINIMUM_QUANTITY_LESS = 19;
	private final static int DIALOG_INVALID_MINIMUM_QUANTITY_MORE = 20;
	private final static int DIALOG_INVALID_PAYMENT_METHOD = 21;
	private final static int DIALOG_INVALID_PAYMENT_METHOD_SELL = 22;
	/**
	 * Shown when a submission reply carries ERROR with 509 near its start; its OK button sets
	 * exceed5BidProceed and submits again.
	 */
	private final static int DIALOG_CONFIRM_EXCEEDS_5BID = 23;
	private final static int DIALOG_BUY_INSUFFICIENT = 24;
	private final static int DIALOG_BUY_INSUFFICIENT_REVISURE = 25;
	/**
	 * Shown when the minimum quantity, in units, is larger than the order quantity. Like ids 27
	 * and 28, this dialog is returned directly from onCreateDialog rather than through the shared
	 * return at its end.
	 */
	private final static int DIALOG_BUY_MULTIPLE= 26;
	/**
	 * Ids 27 and 28 are raised only when the short-sell box is ticked and AppConfig forbids
	 * shorting on the buy or the sell side.
	 */
	private final static int DIALOG_BUY_IDSS_NOT_ALLOWED= 27;
	private final static int DIALOG_SELL_IDSS_NOT_ALLOWED= 28;


	/**
	 * Good-till-date parts are kept as Calendar fields, so gtdMonth is zero-based and setGtdDate
	 * adds one when writing the text. All three parts at zero means no date yet, which initViews
	 * replaces with today.
	 */
	private int gtdMonth;
	private EventEditText amountEdit;
	private int day;
	/**
	 * Holds the expiry date as day-month-year text without zero padding, as written by setGtdDate;
	 * hasOrderChanged and SubmitOrderTask read the date back from this text.
	 */
	private EditText dateEdit;
	/**
	 * The default* strings hold the order being revised, read from intent extras in onCreate. In
	 * new-order mode they stay null; hasOrderChanged, which only the revise path calls, compares
	 * against them.
	 */
	private String defaultPayment;
	private String defaultOrdType;
	private String defaultValidity;
	/**
	 * Original action of the revised order (ORI_ACTION_TYPE). It decides whether the buy-allowed
	 * check runs in revise mode and which limit confirmOrder shows for Revise and Cancel.
	 */
	private String defaultStatus;
	/**
	 * While this is false, constructPaymentSpinner removes each configured excluded payment from
	 * the list, and also the first holding whose symbol equals it.
	 */
	private boolean filterPayment;
	private Spinner ordTypeSpinner;
	private Spinner validitySpinner;
	/**
	 * BID_ASK_PRICE extra of a new order. fillPriceField uses it as the opening price text, except
	 * the codes MP and MO, which become 0.
	 */
	private String accountCode;
	private Spinner paymentSpinner;
	/**
	 * Table of limit rows. TradeLimitTask finds it on each fetch, and showTradeLimits clears and
	 * refills it.
	 */
	TableLayout limitTable;
	/**
	 * Quote currency code of the symbol, trimmed, set from the loaded quote in QuoteLoadTask2. The
	 * currency list puts it in place of the + entry, and confirmOrder labels prices and values
	 * with it.
	 */
	private String allLabel;
	private Spinner currencySpinner;
	/**
	 * Original expiry date of a revised order, parsed from GO_TO_DATE; hasOrderChanged compares
	 * dateEdit with it.
	 */
	private Calendar calendar;
	/**
	 * PIN or saved trade token, sent as TRADING_PIN. It is set by the PIN dialog, or from the
	 * application, before confirmOrder runs.
	 */
	private String sessionToken;
	private String senderCode;
	/**
	 * Latest depth levels, replaced wholesale by QuoteLoadTask. fillPriceField and
	 * fillQuantityField take the first level as the default price and size, and
	 * fillOrderFromQuotes copies up to three levels into a quote.
	 */
	private List<DepthLevel> orderLines = new ArrayList<>();
	private String action;
	// Order components.
	private String symbolCode;
	private StockQuote2 stockQuote;
	private String defaultCurrency;
	private TextView labelPrice;
	private String userParam;
	/**
	 * Remembered spinner positions (ordTypeIndex, validityIndex, currencyIndex, paymentIndex). A
	 * construct* method falls back to its index only when the matching selected value is null or
	 * blank.
	 */
	private int ordTypeIndex;
	private TextView changeLabel;
	private int validityIndex;
	private TextView priceLabel;
	private int currencyIndex;
	/**
	 * First row of the limit table, built from the branch code, the account number and the client
	 * name in upper case.
	 */
	String accountBalance;
	// Form components.
	private TextView askPriceLabel;
	private int paymentIndex;
	private Spinner triggerTypeSpinner;
	private TextView askSizeLabel;
	/**
	 * Polling quote source shared through StockApplication. onResume points it at this symbol and
	 * this listener, onPause pauses it, and the error paths stop it.
	 */
	private QuoteRefresher2 accountSession;
	private Spinner triggerDirectionSpinner;
	private TextView bidPriceLabel;
	/**
	 * Streaming source shared through StockApplication. Its status messages reach errorHandler,
	 * which stops it when a non-zero code arrives.
	 */
	private QuoteStream loginTask;
	private LinearLayout bidLayout;
	private TextView bidSizeLabel;
	private LinearLayout askLayout;
	private EventEditText priceField;
	private String currencyValue;
	/**
	 * The quantity fields hold lots when lotSize2 is above 1; each consumer multiplies the parsed
	 * number by lotSize2 to get units.
	 */
	private EventEditText quantityField;
	private String selectedAskItem;
	/**
	 * Trigger or stop price field; in the buy checks a blank, 0 or - entry counts as missing.
	 */
	private EventEditText priceEdit;
	private String quantityLabel;
	private String bidCode;
	private EventEditText discloseQtyField;
	private String askCode;
	private EventEditText minQtyField;
	/**
	 * One dialog shared by the tasks and the token message. Each user sets its message and button
	 * before showing it, so only the last text set is seen.
	 */
	private AlertDialog alertDialog;
	/**
	 * Trigger types and trigger directions taken from the exchange in onResume; the two trigger
	 * spinners are built from them.
	 */
	private List<String> bidItems;
	/**
	 * Exchange record matched in onResume. Its order types, validities, rules, flags, payment
	 * settings and trigger lists drive the spinners and the enabled states on the form.
	 */
	private Exchange holdings;
	private List<String> accountList;
	/**
	 * Current selections. In revise mode onCreate seeds them from the original order, so the
	 * spinners open on it.
	 */
	private String orderType;
	private float lastDonePrice;
	private String orderValidity;
	private RelativeLayout priceLayout;
	private String currency;
	private RelativeLayout gtdLayout;
	private String paymentType;
	private String lastAction;
	private String orderRef;
	/**
	 * Trade account used for every request. onResume sets it from AppConfig.currentAccount or the
	 * first account; the account switcher result can replace it.
	 */
	private TradeAccount accountInfo;
	private ImageView accountSwitcher;
	/**
	 * Label resource strings used as keys and row titles in the confirmation map. clientRef,
	 * stopQuantityKey and orderRef are the unit labels, and the others are the lot labels.
	 * loadDerivativeLabels overrides them for derivative markets.
	 */
	private String clientRef;
	/**
	 * LOT_SIZE extra as text, normalised to 0 when missing. It feeds lotSize2, lotSize3 and the
	 * (xN) part of the quantity caption.
	 */
	private String lotSize;
	private CheckBox shortSellCheckBox;
	private String clientRef2;
	/**
	 * ORDER_DETAIL_TYPE extra. When it is 2, the default price and size come from the bid side of
	 * the first depth level instead of the ask side.
	 */
	private int orderDetailType;
	private CheckBox privateOrderCheckBox;
	private String orderNo;
	private String lastQuantity;
	private String orderFixedNo;
	/**
	 * 0 opens a new order with Buy and Sell buttons; 1 revises an existing order with Revise and
	 * Cancel buttons. Several steps branch separately on 0 and 1 and do nothing for other values.
	 */
	private int accountMode;
	/**
	 * ACTION_CODE extra. setupViews greys the opposite button for buy, sell or shortsell, and
	 * shortsell also ticks the short-sell box.
	 */
	private String initialAction;
	private int decimalPlaces;
	private String orderStatus;
	/**
	 * Original stop limit of a revised order; the E and F flag checks bound the new trigger price
	 * by it.
	 */
	private float priceLimit;
	/**
	 * BID_ASK_QTY extra, in units. When present it replaces the depth size as the default
	 * quantity.
	 */
	private String bidAskQty;
	private String orderRemark;
	private CheckBox confirmCheckBox;
	/**
	 * Original price of a revised order. It pre-fills the price field and bounds the new price
	 * under the P+ and P- flags.
	 */
	private float orderPrice;
	/**
	 * Held in units, not lots. onCreate replaces the original quantity with the unmatched
	 * quantity, so the quantity checks and the buying-power pre-check use what is still open.
	 */
	private long orderQuantity;
	private long matchedQuantity;
	/**
	 * Original disclosed and minimum quantities, in units. They are shown divided by lotSize2 and
	 * act as bounds under the D+ and D- flags.
	 */
	private long disclosedQuantity;
	private String statusText;
	private long minQuantity;
	private TextView triggerLabel;
	private RelativeLayout triggerLayout;
	private int gtdYear;
	private RelativeLayout dateLayout;
	private List<DepthLevel> depthLevels = new ArrayList<DepthLevel>();
	private boolean orderConfirmed = false;
	/**
	 * Passed as the enabled argument when the currency spinner is built. It matters only in revise
	 * mode, and even then the spinner's final enabled state is set by whether its list is empty.
	 */
	private boolean busy = false;
	private int refreshCount = 0;
	/**
	 * Text for dialogs 2, 3, 7, 15 and 23. Those dialogs call removeDialog when closed, so the
	 * next showDialog builds a fresh dialog with the current text instead of reusing the cached
	 * one.
	 */
	private String dialogMessage = null;
	/**
	 * Last text the user left in each field, kept by the text watchers only while the field is
	 * enabled and non-blank. The fill* and update* methods put it back when the form is rebuilt,
	 * and revise mode seeds these strings with the original order in onCreate.
	 */
	private String lastSecondaryQuantity = null;
	private String lastDisclosedQuantity = null;
	private String lastPrice = null;
	private String lastTriggerPrice = null;
	private boolean enabledFlag = true;
	/**
	 * Units per lot for quantity entry: the lot size when quantities are viewed in lots, otherwise
	 * 1. For example, lot size 100 in lot view turns an entry of 5 into 500 units; at 0, each
	 * guarded division gives 0.
	 */
	private long lotSize2 = 1L;
	/**
	 * Exchange code sent with the order. It starts as the symbol suffix less a trailing D; in
	 * new-order mode it becomes the trade exchange code of the matching exchange, when one
	 * matches.
	 */
	private String marketCode = null;
	private long lotSize3Value = 1L;
	/**
	 * Each of these flags extends a check in hasOrderChanged to a field that is hidden or
	 * disabled. hasOrderChanged resets most of them to false on every call.
	 */
	private boolean priceModified = false;
	private boolean quantityModified = false;
	private boolean stopPriceModified = false;
	private boolean ordTypeModified = false;
	private boolean validityModified = false;
	private boolean disclosedQtyModified = false;
	private boolean minQtyModified = false;
	private boolean paymentModified = false;
	private boolean currencyModified = false;
	/**
	 * Bound flags parsed from the exchange order flags in onResume; see the flag loop there.
	 */
	private boolean hasMaxQuantity = false;
	private boolean hasDPlusFlag = false;
	private boolean hasDMinusFlag = false;
	private boolean hasEFlag = false;
	private boolean hasFFlag = false;
	private boolean quoteLoaded = false;
	private boolean limitLoaded = false;
	private boolean orderSubmitted = false;
	/**
	 * Limit shown on the confirmation screen, taken from limitValues according to the action.
	 */
	private double limitAmount = 0.0;
	/**
	 * Exchange suffix of the symbol with a trailing D removed, used to match exchanges and
	 * risk-disclosure exemptions; currentSymbol keeps the suffix as given.
	 */
	private String altStockKey = null;
	private String currentSymbol = null;
	/**
	 * Key-value pairs parsed from the trade-limit reply. The keys read here are Trading Limit, Buy
	 * Limit, Sell Limit and Cash.
	 */
	private Map<String, String> limitValues = new HashMap<String, String>();
	/**
	 * True when a single trading limit was shown rather than separate buy and sell limits;
	 * confirmOrder then shows that limit.
	 */
	boolean useTradingLimit = false;
	/**
	 * Ticket number of the submission in progress. A short-sell confirmation reuses the previous
	 * one, so the resent order carries the same TICKET_NO.
	 */
	private String pendingValue = null;
	/**
	 * Depth labels by row index, in parallel lists. updateBidAskTable fills them in row order and
	 * reuses them on later updates.
	 */
	private List<TextView> bidCountLabels = new ArrayList<TextView>();
	private List<TextView> bidPriceLabels = new ArrayList<TextView>();
	private List<TextView> bidSizeLabels = new ArrayList<TextView>();
	private List<TextView> askPriceLabels = new ArrayList<TextView>();
	private List<TextView> askSizeLabels = new ArrayList<TextView>();
	/**
	 * Investment power parsed from Trading Limit when payment is CUT; the buy button's SGD
	 * pre-check compares the order amount with it.
	 */
	private Double defaultPrice = 0D;
	/**
	 * Text used both as the short-sell checkbox caption and as the confirmation map key for a
	 * ticked short sell.
	 */
	private String defaultExchange = "IDSS";
	/**
	 * Set by refreshView when the account type is B. The currency list then skips the base
	 * currency, and a new order short of funds gets dialog 24 instead of 25.
	 */
	private boolean buyModeActive = false;
	private String privateOrderKey = "Private Order";
	private String externalOrderSource = null;
	/**
	 * ORDER_QUANTITY extra, in units. When above 0 it overrides the default quantity, divided by
	 * lotSize2.
	 */
	private int tradeMode = 0;
	
    private boolean hasVFlag;
    private boolean hasMinPrice = false;
    private boolean hasMaxPrice = false;
    private boolean hasMinQuantity = false;
    private boolean hasRFlag = false;
    /**
     * Quote of the symbol, loaded and filled with depth by QuoteLoadTask2; setupViews, refreshView
     * and onStockUpdated read it.
     */
    private StockQuote2 account;
    private ImageView arrowImage;
    /**
     * 0 is Buy, 1 Sell, 2 Revise and 3 Cancel, derived from the pressed button's caption;
     * actionLabel turns it back into the ACTION_CODE text.
     */
    private int actionCode;
    /**
     * Trigger step of a revised trailing stop, shown read-only in the step field.
     */
    private float priceValue;
    /**
     * INSTRUMENT extra. A | inside it relaxes the zero-price check for special markets, and allows
     * a signed price when there is no market code.
     */
    private String ordTypeValue;
    private String orderSource;
    private String orderReference;
    private List<String> optionList;
	/**
	 * One progress dialog shared by all tasks; each task tracks in its own flag whether it should
	 * dismiss it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Skip-confirm box. When ticked, confirmOrder submits directly without the order detail
	 * screen.
	 */
	private CheckBox limitCheckBox;
	private ImageView statusIcon;
	private String disclosedQuantityKey;
	private String stopQuantityKey;
	private String minimumQuantityKey;
	private float tradePrice;
    /**
     * True until the first onResume, which clears it instead of calling refreshView.
     */
    private boolean enabled = true;
    /**
     * Divisor for depth sizes: the lot size in secondary lot unit mode, otherwise 1.
     */
    private long lotSize3 = 1;
    private boolean hasPFlag = false;
	private RelativeLayout trailStepLayout;
	private boolean hasMFlag = false;
	private boolean hasYFlag = false;
	private boolean returnFlag = false;
    private ImageView                 accountIcon;
    private RelativeLayout            stopLimitLayout;
    private RelativeLayout            discloseQtyLayout;
    private RelativeLayout            minQtyLayout;
    private boolean                   payableWithCpf;
    private int                       bidSizeMode;
    private int                       askSizeMode;
    private int                       priceMode;
    private int                       sizeMode;
    /**
     * Still-open quantity of a revised order; onCreate copies it into orderQuantity.
     */
    private long                      unmatchedQuantity;
    private String                    ticketNo = null;
    private boolean                   omitFractional = false;
	private ImageView image;
	/**
	 * Sent with the order as SHORT_SELL_IS_PROCEED and EXCEED_5_BID_IS_PROCEED. The confirm
	 * dialogs set these flags before resubmitting, and SubmitOrderTask clears both once a reply is
	 * handled.
	 */
	private boolean shortSellConfirmed = false;
	private boolean exceed5BidProceed = false;
    private ImageView indicatorImage;
    private TextView titleText;
    private EventEditText quantityEdit;
    private String selectedOrderType;
    private EventEditText minQtyEdit;
    private String stockName;
    private String exchangeName;
    private long lastUpdateTime;
    /**
     * Retry counter shared by all four tasks; each retry loop resets it to 0 when done.
     */
    private int retryCount = 0;
    private boolean hasQFlag = false;
    private boolean hasOFlag = false;
    private boolean hasDFlag = false;
    private boolean hasTFlag = false;
    private Double grossValue = 0.0;
	private ImageView logoImage;
	private float stockPrice;
	private boolean firstLoad = true;
	private boolean priceLoaded = false;

	/**
	 * Stores the picked date in the good-till-date fields and rewrites dateEdit from them.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			gtdYear = year;
			gtdMonth = month;
			TradeActivity.this.day = day;
			setGtdDate(dateEdit, TradeActivity.this.day, gtdMonth, gtdYear);
		}
	};
	
	/**
	 * Applies quote updates on the main thread that created the activity, since onQuotesReceived
	 * only posts the list here.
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
	 * Builds the settlement currency spinner from the given list. Revise mode offers only the
	 * original currency. New mode keeps the non-blank entries, turns + into allLabel and drops the
	 * exchange default currency. For example, items [+, HKD] with base SGD, allLabel USD and no
	 * default give [SGD, USD, HKD]. Each later selection reruns TradeLimitTask, because the limits
	 * depend on the currency.
	 */
	private void constructCurrencyTableView(List<String> items, boolean enabled) {
		
		AppLogger.log("---constructCurrencyTableView: " + Arrays.toString(items.toArray()));
		
		// Adds the base currency at the front of the caller's list itself, unless account type B
		// is active.
		if(!items.contains(AppConfig.getBaseCurrency()) && !buyModeActive) {
			items.add(0, AppConfig.getBaseCurrency());
		}
		
		String[] array = items.toArray(new String[items.size()]);
		
		String[] currencies = new String[] { defaultCurrency };

		// In revise mode only the non-blank original currency remains, so the list may be empty
		// and the spinner disabled.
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

					// + stands for the quote currency. The contains test looks at the incoming
					// list, so an allLabel already listed there is not added twice.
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
			
			// The exchange default currency is removed wherever it sits in the list.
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

		// && binds before ||. A match on the chosen currency wins; otherwise position
		// currencyIndex is used, but only when no currency is chosen. When neither holds, currency
		// and currencyIndex keep their old values.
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
				// An ArrayAdapter's item id is its position, so the id indexes the array copy
				// directly.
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
		
		// This runs after the revise-mode call above, so the final enabled state is set only by
		// whether any currency is listed.
		currencySpinner.setEnabled(array.length > 0 ? true : false);
	}
	
	/**
	 * Builds the order type spinner. Revise mode offers the given list only when the O flag is set
	 * and the exchange still lists the original type; otherwise it offers just the original type.
	 * New mode falls back to Limit when the list is empty. A selection calls
	 * toggleRelatedOrderTypeView, which enables the fields the type allows.
	 */
	private void constructOrdTypeSpinner(List<String> items, boolean enabled) {	
		String[] array = items.toArray(new String[items.size()]);
		
		String[] ordTypes = new String[] { defaultOrdType };
		String[] ordTypes2 = new String[] { "Limit" };
		
		if (accountMode == 1) {
			if (enabled && holdings.getOrderTypes().contains(defaultOrdType)) {
				String[] newArray = items.toArray(new String[items.size()]);
				array = newArray;
			} else {
				array = ordTypes; 
			}
		} else {
			// In new mode with no types, Limit alone is offered.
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
			// Same rule as the currency loop: the chosen value wins, otherwise the saved index is
			// used when nothing is chosen.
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
	 * Builds the payment spinner. Excluded payments are removed from the list and from a copy of
	 * the exchange holdings, and revise mode offers only the original payment. In new mode, a
	 * non-blank color that is not among the payment types, with payment enabled and holdings left,
	 * gives the list followed by each holding symbol. The shown caller passes null, which keeps
	 * the list as given.
	 */
	private void constructPaymentSpinner(List<String> items, String color, boolean enabled) {
		// A copy, so the removals below leave the exchange's own list untouched.
		List<HoldingPosition> holdingList = new ArrayList<HoldingPosition>();
		
		for (HoldingPosition position : holdings.getHoldingPositions()) {
			holdingList.add(position);
		}

		if (!filterPayment) {
			for (String exclPayment : AppConfig.settings.getExcludedPayments()) {	
				
				if (exclPayment != null && exclPayment.trim().length() > 0) {
					// Removes the excluded value from the caller's list itself.
					items.remove(exclPayment);

					for (int i = 0; i < holdingList.size(); i++) {
						HoldingPosition position = holdingList.get(i);
						if (position != null && position.getSymbol() != null && position.getSymbol().equalsIgnoreCase(exclPayment)) {
							// Only the first holding with that symbol is dropped; the break stops
							// the index loop from skipping entries after a removal.
							holdingList.remove(i);
							break;
						}
					}
				}
			}
		}
		
		String[] array = items.toArray(new String[items.size()]);
		
		String[] paymentTypes = new String[] { defaultPayment };
		
		if (accountMode == 1) {
			List<String> paymentList = new ArrayList<String>();
			for (int i = 0; i < paymentTypes.length; i++) {
				if (paymentTypes[i] != null && paymentTypes[i].trim().length() > 0)
					paymentList.add(paymentTypes[i]);
			}
			array = paymentList.toArray(new String[paymentList.size()]);
		} else {
			
			if (color != null && color.trim().length() > 0 && 
					holdings.getIsPaymentEnabled() && !holdings.getPaymentTypes().contains(color) &&  holdingList.size() > 0) {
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
				// The previous payment is kept so that a change away from CUT is also noticed.
				// showTradeLimits shows investment power only for CUT, so a CUT value on either
				// side refetches. For example, CASH to CUT refetches, but CASH to CASH does not.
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
		
		// As with currency, the final enabled state depends only on whether the list is non-empty.
		paymentSpinner.setEnabled(array.length > 0 ? true : false);
	}

	
	/**
	 * Restores the trigger type and direction spinners to currencyValue and selectedAskItem,
	 * matched ignoring case; in revise mode these start as the original order's values. It needs
	 * bidItems, accountList and both spinners, which onResume sets first.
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
	 * Builds the validity spinner. Revise mode uses the exchange validities, not the given list,
	 * when the V flag is set and they include the original validity; otherwise it offers just the
	 * original. New mode falls back to Day and GTD. A selection calls refreshValidityState to
	 * update the date and the disclosed-quantity state.
	 */
	private void constructValiditySpinner(List<String> items, boolean enabled) {
		
		String[] array = items.toArray(new String[items.size()]);

		String[] ordTypes = new String[] { defaultValidity };
		String[] ordTypes2 = new String[] { "Day", "GTD" };
		
		if (accountMode == 1) {
			if (enabled && holdings.getValidities().contains(defaultValidity)) {
				String[] newArray = holdings.getValidities().toArray(new String[holdings.getValidities().size()]);
				array = newArray;
			} else {
				array = ordTypes; 
			}
		} else {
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
	 * Tells whether a revised order differs from the original. A field counts only if it is shown
	 * and enabled, or if its modified flag is set, and quantities are scaled to units first. For
	 * example, lotSize2 100, a quantity field of 5 and orderQuantity 500 give no change. Any parse
	 * failure counts as a change, so the submission goes ahead.
	 */
	private boolean hasOrderChanged() {
		
		boolean changed = false;

		try {

			String price = priceField.getText().toString().replaceAll(",", "").trim();
			// In every field, commas are stripped and a blank counts as 0.
			float newPrice = price.length() == 0 ? 0 : Float.parseFloat(price);
			String quantity = quantityField.getText().toString().replaceAll(",", "").trim();
			// Lots times lotSize2 gives units, the same scale as orderQuantity.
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
				// The date field is written without zero padding, so calendar is formatted the
				// same way before comparing.
				if (!date.equalsIgnoreCase(new SimpleDateFormat("d-M-yyyy").format(calendar.getTime()))) {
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
			
			// Spinner values are compared with the originals ignoring case. ordTypeModified and
			// validityModified are not reset in the finally block below.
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
			
			// Trigger type and direction count whenever their spinner is enabled; they are
			// compared with the TRIGGER_PRICE_TYPE and TRIGGER_PRICE_DIRECTION extras.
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
			// The flags are reset even after a caught exception, so each press is judged afresh.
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
	
	/**
	 * Fills the disclosed quantity field with the last entry if there is one. Otherwise a new
	 * order gets a blank and a revision gets the original disclosed quantity in lots; for example,
	 * 1000 units with lotSize2 100 show 10.
	 */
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

				discloseQtyField.setText(String.valueOf(lotSize2 != 0 ? disclosedQuantity / lotSize2 : 0L));
			}
		}

		// 2 is InputType.TYPE_CLASS_NUMBER, matching the other quantity fields.
		discloseQtyField.setRawInputType(2);

	}
	
	/**
	 * Same as updateQuantityField, but for the minimum quantity field and minQuantity.
	 */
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

				minQtyField.setText(String.valueOf(lotSize2 != 0 ? minQuantity / lotSize2 : 0L));
			}
		}

		minQtyField.setRawInputType(2);
	}
	
	/**
	 * Handles status messages from the quote stream on the main thread. A list with more than two
	 * entries carries a code at index 2 and text at index 1. Any code other than 0 closes the
	 * menu, stops both quote sources and the login polling thread, and shows the session-expired
	 * message. Shorter lists are ignored.
	 */
	final Handler errorHandler = new Handler() {

		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			List<String> messageList = ((List<String>) msg.obj);
			
			if (messageList != null && messageList.size() > 2) {
				String code = messageList.get(2);
				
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

					if (!isFinishing()) {
						showSessionExpired(messageList.get(1));
					}
				}
			}
		}

	};

    /**
     * Wires the form once the quote is loaded; QuoteLoadTask2 calls it after setting account. It
     * fills the name labels, attaches watchers that remember user input, names the buttons by mode
     * and binds the buy and sell handlers. It needs the fields found in initViews.
     */
    private void setupViews() {
        TextView stockNameLabel = (TextView) findViewById(R.id.stockNameLabel);
        // The settings choose between the symbol's stock name and its display name.
        if (AppConfig.settings.isShowSymbolName()) {
            stockNameLabel.setText(this.account.getStockName());
        } else {
            stockNameLabel.setText(this.account.getDisplayName(true));
        }

        TextView companyNameLabel = (TextView) findViewById(R.id.companyNameLabel);
        companyNameLabel.setText(this.account.getCompanyName());

        this.arrowImage = (ImageView) findViewById(R.id.arrowImage);
        this.priceLabel = (TextView) findViewById(R.id.priceLabel);
        this.changeLabel = (TextView) findViewById(R.id.priceChangeLabel);
        this.labelPrice = (TextView) findViewById(R.id.pricePercentLabel);

        // Records the price only while the field is enabled and non-blank. Clearing a disabled
        // field in toggleRelatedOrderTypeView therefore leaves lastPrice intact for the next
        // refill.
        this.priceField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String value = s.toString().trim();
                if (value.length() > 0) {
                    if (priceField.isEnabled()) {
                        if ((lastPrice == null) || ((lastPrice != null) && !lastPrice.equals(value))) {
                            lastPrice = value;
                        }
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        this.priceEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String value = s.toString().trim();
                if (value.length() > 0) {
                    if (priceEdit.isEnabled()) {
                        if ((lastTriggerPrice == null) || ((lastTriggerPrice != null) && !lastTriggerPrice.equals(value))) {
                            lastTriggerPrice = value;
                        }
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Rewrites the quantity as a plain long to drop leading zeros; for example, 007 becomes 7.
        // The rewrite fires this watcher again. lastText, taken in beforeTextChanged, ends that
        // chain once the text equals what it was just before the latest change.
        this.quantityField.addTextChangedListener(new TextWatcher() {
            String lastText = null;

            public void afterTextChanged(Editable s) {
                String value = s.toString().trim();
                if (value.length() > 0 && !value.equals(this.lastText)) {
                    long number = Long.parseLong(value);
                    s.replace(0, s.length(), String.valueOf(number));
                }
                value = s.toString().trim();
                if (quantityField.isEnabled()) {
                    if (value.length() > 0) {
                        if ((lastQuantity == null) || ((lastQuantity != null) && !lastQuantity.equals(value))) {
                            lastQuantity = value;
                        }
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                String current = s.toString();
                if ((this.lastText == null) || ((this.lastText != null) && !this.lastText.equals(current))) {
                    this.lastText = current;
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Same normalising watcher for the disclosed quantity; it keeps lastSecondaryQuantity.
        this.discloseQtyField.addTextChangedListener(new TextWatcher() {
            String lastText = null;

            public void afterTextChanged(Editable s) {
                String value = s.toString().trim();
                if (value.length() > 0 && !value.equals(this.lastText)) {
                    long number = Long.parseLong(s.toString());
                    s.replace(0, s.length(), String.valueOf(number));
                }
                value = s.toString().trim();
                if (discloseQtyField.isEnabled()) {
                    if (value.length() > 0) {
                        if ((lastSecondaryQuantity == null) || ((lastSecondaryQuantity != null) && !lastSecondaryQuantity.equals(value))) {
                            lastSecondaryQuantity = value;
                        }
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                String current = s.toString();
                if ((this.lastText == null) || ((this.lastText != null) && !this.lastText.equals(current))) {
                    this.lastText = current;
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Same normalising watcher for the minimum quantity; it keeps lastDisclosedQuantity.
        this.minQtyField.addTextChangedListener(new TextWatcher() {
            String lastText = null;

            public void afterTextChanged(Editable s) {
                String value = s.toString().trim();
                if (value.length() > 0 && !value.equals(this.lastText)) {
                    long number = Long.parseLong(s.toString());
                    s.replace(0, s.length(), String.valueOf(number));
                }
                value = s.toString().trim();
                if (minQtyField.isEnabled()) {
                    if (value.length() > 0) {
                        if ((lastDisclosedQuantity == null) || ((lastDisclosedQuantity != null) && !lastDisclosedQuantity.equals(value))) {
                            lastDisclosedQuantity = value;
                        }
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                String current = s.toString();
                if ((this.lastText == null) || ((this.lastText != null) && !this.lastText.equals(current))) {
                    this.lastText = current;
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Hide the soft keyboard shortly after the views are set up
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) TradeActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(TradeActivity.this.priceField.getWindowToken(), 0);
            }
        }, 500L);

        // Buy in new-order mode, Revise in revise mode. actionToIndex later maps this caption back
        // to an action code, so a caption other than Buy, Sell, Revise or Cancel counts as Buy.
        Button buyButton = (Button) findViewById(R.id.buyButton);
        if (this.accountMode == 0) {
            buyButton.setText(getResources().getString(R.string.orderpad_btn_buy));
        } else if (this.accountMode == 1) {
            buyButton.setText(getResources().getString(R.string.orderpad_btn_revise));
        }

        buyButton.setOnClickListener(new View.OnClickListener() {
            // Checks run in a fixed order, and the first failure shows its dialog and stops:
            // unchanged revision, zero price, revise price bounds, minimum above quantity, trigger
            // price, quantity and its bounds, disclosed and minimum bounds, then buy permission.
            // Passing all of them leads to risk disclosure, or else to the buying-power and
            // short-sell checks and then the token, PIN or confirmation step.
            public void onClick(View view) {
                // Any press counts as activity for the session idle timer.
                if (sessionTimer != null && !sessionIdle) {
                    sessionTimer.reset();
                }

                if (accountMode == 1) {
                    // 16 is the no-changes dialog.
                    if (!hasOrderChanged()) {
                        showDialog(16);
                        return;
                    }
                }

                String stringPrice = priceField.getText().toString().replace(",", "");
                float price = Float.parseFloat(stringPrice.length() == 0 ? "0" : stringPrice);

                // In the special price markets, MY lets a zero price through and the others reject
                // it only when the instrument holds no |. Elsewhere a zero price is rejected
                // whenever the field is enabled.
                if (AppConfig.getSpecialPriceMarkets().contains(marketCode)) {
                    if (marketCode.equalsIgnoreCase("MY")) {
                        AppLogger.log("debug: letting price 0 to go thru");
                    } else {
                        if ((ordTypeValue.indexOf("|") == -1) && price == 0 && priceField.isEnabled()) {
                            showDialog(0);
                            return;
                        }
                    }
                } else {
                    if ((price == 0) && priceField.isEnabled()) {
                        showDialog(0);
                        return;
                    }
                }

                // In revise mode the price may be bounded by the original order price
                if (accountMode == 1) {
                    if (priceField.isEnabled()) {
                        // P+ makes the original price a floor and P- a ceiling; if both flags are
                        // present, only P+ is checked.
                        if (hasMinPrice) {
                            // Price must >= order price
                            if (price < orderPrice) {
                                showDialog(8);
                                return;
                            }
                        } else if (hasMaxPrice) {
                            // Price must <= order price
                            if (price > orderPrice) {
                                showDialog(9);
                                return;
                            }
                        }
                    }
                }

                // Both sides are scaled by lotSize2, so the comparison is in units. For example, a
                // minimum of 5 lots against a quantity of 3 lots with lotSize2 100 compares 500
                // with 300 and shows dialog 26.
                if (minQtyField.isEnabled()) {
                    String value1 = minQtyField.getText().toString().replace(",", "");
                    value1 = (value1.length() == 0 ? "0" : value1);
                    long minQtyValue = Long.parseLong(value1);
                    minQtyValue = minQtyValue * lotSize2;

                    String value2 = quantityField.getText().toString().replace(",", "").trim();
                    value2 = (value2.length() == 0 ? "0" : value2);
                    long qty = Long.parseLong(value2);
                    qty = qty * lotSize2;

                    if (minQtyValue > qty) {
                        showDialog(26);
                        return;
                    }
                }

                if (priceEdit.isEnabled()) {
                    String stringPrice2 = priceEdit.getText().toString().trim();
                    // A blank or - trigger price is read as 0 and rejected with dialog 12.
                    stringPrice2 = (stringPrice2.equals("-") || stringPrice2.equals("")) ? "0" : stringPrice2;
                    float price2 = Float.parseFloat(stringPrice2);
                    if (price2 == 0) {
                        showDialog(12);
                        return;
                    } else {
                        if (accountMode == 1) {
                            // E makes the original stop limit a floor for the new trigger price,
                            // and F a ceiling.
                            if (hasEFlag) {
                                // Trigger price must be >= original trigger price
                                if (price2 < priceLimit) {
                                    showDialog(13);
                                    return;
                                }
                            } else if (hasFFlag) {
                                // Trigger price must be <= original trigger price
                                if (price2 > priceLimit) {
                                    showDialog(14);
                                    return;
                                }
                            }
                        }
                    }
                }

                String stringQuantity = quantityField.getText().toString().replace(",", "");
                long quantity = Long.parseLong(stringQuantity.length() == 0 ? "0" : stringQuantity);
                if (quantity == 0) {
                    showDialog(1);
                    return;
                } else {
                    if (accountMode == 1) {
                        // The bound is the open quantity in lots, by integer division. For
                        // example, 700 open units with lotSize2 100 give 7, so under Q- an entry
                        // of 8 shows dialog 11 and under Q+ an entry of 6 shows dialog 10.
                        long ms;
                        if (lotSize2 == 0) {
                            ms = 0;
                        } else {
                            ms = orderQuantity / lotSize2;
                        }
                        if (quantityField.isEnabled()) {
                            if (hasMinQuantity) {
                                // Qty must be >= amendorder max quantity
                                if (quantity < ms) {
                                    showDialog(10);
                                    return;
                                }
                            } else if (hasMaxQuantity) {
                                // Qty must be <= amendorder max quantity
                                if (quantity > ms) {
                                    showDialog(11);
                                    return;
                                }
                            }
                        }
                    }
                }

                // No need to perform validation for non-revise mode
                if (accountMode == 1) {
                    {
                        // Disclosed quantity bounds, both in lots: D+ makes the original a floor
                        // and D- a ceiling.
                        String strDisclosedQty = discloseQtyField.getText().toString().replace(",", "");
                        long disclosedQty = Long.parseLong(strDisclosedQty.length() == 0 ? "0" : strDisclosedQty);
                        if (discloseQtyField.isEnabled()) {
                            long ms2 = 0;
                            if (lotSize2 == 0) {
                                ms2 = 0;
                            } else {
                                ms2 = disclosedQuantity / lotSize2;
                            }

                            if (hasDPlusFlag) {
                                // Disclosed qty must be >= disclosedQuantity
                                if (disclosedQty < ms2) {
                                    showDialog(17);
                                    return;
                                }
                            } else if (hasDMinusFlag) {
                                // Disclosed qty must be <= disclosedQuantity
                                if (disclosedQty > ms2) {
                                    showDialog(18);
                                    return;
                                }
                            }
                        }
                    }

                    {
                        // The minimum quantity is bounded by the same D+ and D- flags as the
                        // disclosed quantity.
                        String strMinQty = minQtyField.getText().toString().replace(",", "");
                        long minQty = Long.parseLong(strMinQty.length() == 0 ? "0" : strMinQty);
                        if (minQtyField.isEnabled()) {
                            long maxMinQty = 0;
                            if (lotSize2 != 0) {
                                maxMinQty = minQuantity / lotSize2;
                            }

                            if (hasDPlusFlag) {
                                // Min qty must be >= original min qty
                                if (minQty < maxMinQty) {
                                    showDialog(19);
                                    return;
                                }
                            } else if (hasDMinusFlag) {
                                // Min qty must be <= original min qty
                                if (minQty > maxMinQty) {
                                    showDialog(20);
                                    return;
                                }
                            }
                        }
                    }
                }

                // Check that buying is allowed for the payment type (new orders and revised BUY orders)
                if ((accountMode != 1) || (defaultStatus != null && defaultStatus.trim().equalsIgnoreCase("BUY"))) {
                    // The first holding whose payment type matches decides; with no match, the buy
                    // stays allowed.
                    boolean buyAllowed = true;
                    for (HoldingPosition hp : holdings.getHoldingPositions()) {
                        if (hp.getPaymentType().equalsIgnoreCase(paymentType)) {
                            buyAllowed = hp.isBuyAllowed();
                            break;
                        }
                    }

                    if (!buyAllowed) {
                        showDialog(21);
                        return;
                    }
                }

                // The code is derived from the caption; the captions Buy, Sell, Revise and Cancel
                // give 0 to 3.
                actionCode = actionToIndex(buyButton.getText().toString());
                /** Perform risk disclosure statement checking */
                RiskDisclosureInfo info = AppConfig.getRiskDisclosureInfo();
                // Unless the market or the alternate key is exempt, or disclosure is not required,
                // the statement screen opens with request code 2, and onActivityResult continues
                // on RESULT_OK. That path does not run the buying-power or short-sell checks of
                // the other branch.
                if (info != null && !info.getExemptedMarkets().contains(marketCode) &&
                        !info.getExemptedMarkets().contains(altStockKey) && info.isRequired()) {
                    Intent intent = new Intent();
                    // FLAG_ACTIVITY_NO_HISTORY keeps the statement screen off the back stack once
                    // the user leaves it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    if (AppConfig.settings.isUserParamInBytes()) {
                        intent.putExtra("USERPARAMINBYTE", AppConfig.userParamBytes);
                    } else {
                        intent.putExtra("USERPARAM", userParam);
                    }

                    intent.putExtra("SENDER_CODE", senderCode);
                    intent.putExtra("ACCOUNT_NO", accountInfo.getAccountNo());
                    intent.putExtra("BROKER_CODE", accountInfo.getBrokerCode());
                    intent.putExtra("BRANCH_CODE", accountInfo.getBranchCode());
                    intent.putExtra("EXCHANGE_CODE", accountInfo.getExchangeCode());
                    intent.putExtra("RDS_VERSIONNO", info.getVersionNo());
                    intent.putExtra("RDS_URL_TAG", info.getUrlTag());
                    intent.putExtra("IS_BLOCK_BY_RDS_TAG", info.isBlockByTag());
                    intent.setClass(TradeActivity.this, RiskDisclosureStatementActivity.class);
                    startActivityForResult(intent, 2);
                } else {
                    // Pre-check buying power
                    if (paymentType != null && paymentType.equalsIgnoreCase("CUT")) {
                        float price3 = Float.parseFloat(priceField.getText().toString().replace(",", "")
                                .length() == 0 ? "0" : priceField.getText().toString().replace(",", ""));
                        String qtyStr = quantityField.getText().toString().replace(",", "");
                        qtyStr = qtyStr.length() == 0 ? "0" : qtyStr;
                        long qtyLong = Long.parseLong(qtyStr) * lotSize2;
                        double amt = price3 * qtyLong;
                        double amt2 = 0;

                        // Calculate original amount
                        if (accountMode == 1) {
                            // The original amount is orderPrice times the original order
                            // quantity, held in units. It is only counted when revising.
                            amt2 = (orderPrice * orderQuantity);
                        }

                        try {
                            // Conversion runs only when currency differs from the quote
                            // currency allLabel and broker info exists for the pair. Both amounts
                            // are converted the same way.
                            if (!currency.equalsIgnoreCase(allLabel)) {
                                String actionStr = buyButton.getText().toString();
                                List<BrokerInfo> list = ((StockApplication) TradeActivity.this.getApplication()).getBrokerInfoList();
                                BrokerInfo info1 = AppConfig.findExchangeRate(allLabel, AppConfig.getBaseCurrency(),
                                        list);

                                if (info1 != null) {
                                    amt = AppConfig.convertCurrency(amt, allLabel, AppConfig.getBaseCurrency(), actionStr, list);
                                    amt2 = AppConfig.convertCurrency(amt2, allLabel, AppConfig.getBaseCurrency(), actionStr, list);

                                    // Do the conversion
                                    if (!currency.equalsIgnoreCase(AppConfig.getBaseCurrency())) {
                                        amt = AppConfig.convertByRate(amt, actionStr, info1);
                                        if (accountMode == 1) {
                                            amt2 = AppConfig.convertByRate(amt2, actionStr, info1);
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Only an SGD settlement is enforced. A new order over the limit shows
                        // dialog 24 for account type B and dialog 25 otherwise; a revision
                        // compares only the increase over the original amount.
                        if (currency.equalsIgnoreCase("SGD")) {
                            if (accountMode == 0) {
                                if (amt > defaultPrice) {
                                    if (buyModeActive) {
                                        showDialog(24);
                                    } else {
                                        showDialog(25);
                                    }

                                    return;
                                }
                            } else if (accountMode == 1) {
                                double actualBuyingPower = (amt - amt2);
                                if (actualBuyingPower > defaultPrice) {
                                    showDialog(24);
                                    return;
                                }
                            }
                        }
                    }

                    // Short selling checks when the shorting checkbox is checked
                    if (shortSellCheckBox.isChecked() && AppConfig.shortSellEnabled) {
                        // Case: Buy button with shorting not allowed
                        if (actionCode == 0 && !AppConfig.shortSellBuyAllowed) {
                            showDialog(27);
                            return;
                        }

                        // Case: Sell button with shorting not allowed
                        if (actionCode == 1 && !AppConfig.shortSellSellAllowed) {
                            showDialog(28);
                            return;
                        }
                    }

                    // Authentication step. A bypassed setting, or a required token with no
                    // registered or pending device, goes to startOneKeyFlow. An enabled,
                    // unauthenticated session verifies a registered or pending token, or shows a
                    // message when there is none. Otherwise the PIN dialog runs when a PIN is
                    // required and not saved; if not, the saved token goes straight to
                    // confirmOrder.
                    StockApplication app2 = (StockApplication) TradeActivity.this.getApplication();

                    if (AppConfig.oneKeyConfig.isBypassed()) {
                        startOneKeyFlow();
                    } else if (AppConfig.oneKeyConfig.isTokenRequired() &&
                            AppConfig.sessionAuth.getDeviceList().isEmpty() && AppConfig.pendingDeviceId == null) {
                        startOneKeyFlow();
                    } else if (!AppConfig.oneKeyConfig.isBypassed() && AppConfig.oneKeyConfig.isEnabled() && !AppConfig.sessionAuth.isAuthenticated()) {
                        if (!AppConfig.sessionAuth.getDeviceList().isEmpty() || AppConfig.pendingDeviceId != null) {
                            verifyOneKeyToken();
                        } else if (AppConfig.sessionAuth.getDeviceList().isEmpty() && AppConfig.pendingDeviceId == null) {
                            String strDesc = "In order to proceed, you need to have a OneKey Token registered and linked with Example Brokerage. Please contact your trading representative for more information.";
                            // The shared alertDialog gets this message and an OK button each time.
                            alertDialog.setMessage(strDesc);
                            alertDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            if (!isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    } else {
                        if (AppConfig.settings.isPinRequired() && !app2.isTradePinSaved()) {
                            showPinDialog();
                        } else {
                            sessionToken = app2.getTradeToken();
                            /** Proceed with order confirmation */
                            confirmOrder();
                        }
                    }
                }
            }
        });

        // Sell in new-order mode, Cancel in revise mode, so a cancel runs this handler with
        // actionCode 3.
        Button sellButton = (Button) findViewById(R.id.sellButton);
        if (this.accountMode == 0) {
            sellButton.setText(getResources().getString(R.string.orderpad_btn_sell));
        } else if (this.accountMode == 1) {
            sellButton.setText(getResources().getString(R.string.orderpad_btn_cancel));
        }

        sellButton.setOnClickListener(new View.OnClickListener() {
            // This handler checks less than the buy handler: zero price (except for MY), zero
            // quantity and, for new orders, sell permission. It has no revise bounds, buying-power
            // or short-sell checks before the same disclosure and authentication steps.
            public void onClick(View view) {
                if (sessionTimer != null && !sessionIdle) {
                    sessionTimer.reset();
                }

                String stringPrice = priceField.getText().toString().replace(",", "");
                float price = Float.parseFloat(stringPrice.length() == 0 ? "0" : stringPrice);
                // Unlike the buy handler, this tests for MY whether or not it is a special price
                // market.
                if (marketCode.equalsIgnoreCase("MY")) {
                    AppLogger.log("debug: letting price 0 to go thru");
                } else {
                    if (price == 0 && priceField.isEnabled()) {
                        showDialog(0);
                        return;
                    }
                }

                String stringQuantity = quantityField.getText().toString().replace(",", "");
                float quantity = Float.parseFloat(stringQuantity.length() == 0 ? "0" : stringQuantity);
                if (quantity == 0) {
                    showDialog(1);
                    return;
                }

                // Check that selling is allowed for the payment type (new orders only)
                boolean sellAllowed = true;
                // Sell permission is checked only for new orders; the first matching payment type
                // decides.
                if (accountMode != 1) {
                    for (HoldingPosition hp : holdings.getHoldingPositions()) {
                        if (hp.getPaymentType().equalsIgnoreCase(paymentType)) {
                            sellAllowed = hp.isSellAllowed();
                            break;
                        }
                    }

                    if (!sellAllowed) {
                        showDialog(22);
                        return;
                    }
                }

                actionCode = actionToIndex(sellButton.getText().toString());
                /** Perform risk disclosure statement checking */
                RiskDisclosureInfo info = AppConfig.getRiskDisclosureInfo();
                if (info != null && !info.getExemptedMarkets().contains(marketCode) &&
                        !info.getExemptedMarkets().contains(altStockKey) && info.isRequired()) {
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    if (AppConfig.settings.isUserParamInBytes()) {
                        intent.putExtra("USERPARAMINBYTE", AppConfig.userParamBytes);
                    } else {
                        intent.putExtra("USERPARAM", userParam);
                    }

                    intent.putExtra("SENDER_CODE", senderCode);
                    intent.putExtra("ACCOUNT_NO", accountInfo.getAccountNo());
                    intent.putExtra("BROKER_CODE", accountInfo.getBrokerCode());
                    intent.putExtra("BRANCH_CODE", accountInfo.getBranchCode());
                    intent.putExtra("EXCHANGE_CODE", accountInfo.getExchangeCode());
                    intent.putExtra("RDS_VERSIONNO", info.getVersionNo());
                    intent.putExtra("RDS_URL_TAG", info.getUrlTag());
                    intent.putExtra("IS_BLOCK_BY_RDS_TAG", info.isBlockByTag());
                    intent.setClass(TradeActivity.this, RiskDisclosureStatementActivity.class);
                    startActivityForResult(intent, 2);
                } else {
                    StockApplication app2 = (StockApplication) TradeActivity.this.getApplication();

                    if (AppConfig.oneKeyConfig.isBypassed()) {
                        startOneKeyFlow();
                    } else if (AppConfig.oneKeyConfig.isTokenRequired() &&
                            AppConfig.sessionAuth.getDeviceList().isEmpty() && AppConfig.pendingDeviceId == null) {
                        startOneKeyFlow();
                    } else if (!AppConfig.oneKeyConfig.isBypassed() && AppConfig.oneKeyConfig.isEnabled() && !AppConfig.sessionAuth.isAuthenticated()) {
                        if (!AppConfig.sessionAuth.getDeviceList().isEmpty() || AppConfig.pendingDeviceId != null) {
                            verifyOneKeyToken();
                        } else if (AppConfig.sessionAuth.getDeviceList().isEmpty() && AppConfig.pendingDeviceId == null) {
                            String strDesc = "In order to proceed, you need to have a OneKey Token registered and linked with Example Brokerage. Please contact your trading representative for more information.";
                            alertDialog.setMessage(strDesc);
                            alertDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            if (!isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    } else {
                        if (AppConfig.settings.isPinRequired() && !app2.isTradePinSaved()) {
                            showPinDialog();
                        } else {
                            sessionToken = app2.getTradeToken();
                            /** Proceed with order confirmation */
                            confirmOrder();
                        }
                    }
                }
            }
        });

        // Check if there is initial action
        if (initialAction != null) {
            // Only the background is swapped to the disabled drawable; both click listeners stay
            // attached.
            if (initialAction.equalsIgnoreCase("buy")) {
                sellButton.setBackgroundResource(R.drawable.button_trd_disabled);
            } else if (initialAction.equalsIgnoreCase("sell")) {
                buyButton.setBackgroundResource(R.drawable.button_trd_disabled);
            } else if (initialAction.equalsIgnoreCase("shortsell")) {
                shortSellCheckBox.setChecked(true);
                buyButton.setBackgroundResource(R.drawable.button_trd_disabled);
            }
        }
    }

	/**
	 * Sets the opening price text. A new order prefers the last entry, then the BID_ASK_PRICE
	 * extra, then the first depth level's ask (or its bid when the ask is 0 or the detail type is
	 * 2), then the quote's last price. Invalid or out-of-range prices show as 0. A revision uses
	 * the last entry or the original price. For example, ask 0 and bid 1.20 give 1.20, formatted
	 * for the market.
	 */
	private void fillPriceField() { 
		// Fill initial value of price field
		if (accountMode == 0) {
			if (lastPrice != null) {
				priceField.setText(lastPrice);
			} 
			else if (AppConfig.settings.canEnterPrice() == true) {
				if (accountCode != null) {
					// The MP and MO codes carry no numeric price, so 0 is shown.
					if (accountCode.equalsIgnoreCase("MP") == true || accountCode.equalsIgnoreCase("MO") == true) {
						priceField.setText("0");
					}
					else {
						priceField.setText(accountCode);
					}
				}
				else {
					float price = 0;
					
					if (orderLines != null && orderLines.size() > 0) {
						DepthLevel depthLevel = orderLines.get(0);
						price = depthLevel.getAskPrice();
						
						// Use the fallback depth price when the price is zero or for order detail type 2
						if (price == 0 || orderDetailType == 2) {
							price = depthLevel.getBidPrice();
						}
					}
					
					// Fall back to the last price of the quote
					if (price == 0) {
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
		
		// Decimal keypad; a signed one only when there is no market code and the instrument holds
		// |.
		priceField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		// Allow signed input when there is no market code and the order type holds a "|"
		if (DeviceUtil.isNullOrEmpty(marketCode) && ordTypeValue.indexOf("|") != -1) {
			priceField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL); 
		}
	}
	
	/**
	 * Sets the opening quantity in lots. A new order prefers the last entry. Otherwise it uses the
	 * configured lot size when quantity entry is off, or else the BID_ASK_QTY extra or first depth
	 * size divided by lotSize2; a positive ORDER_QUANTITY then replaces either. For example,
	 * BID_ASK_QTY 2500 with lotSize2 100 shows 25, and ORDER_QUANTITY 300 then shows 3. A revision
	 * uses the last entry or the open quantity in lots.
	 */
	private void fillQuantityField() {
		// Fill initial value of quantity field
		if (accountMode == 0) {
			if (lastQuantity != null) {
				quantityField.setText(lastQuantity);
			} 
			else {
				// Use the configured lot size when quantity cannot be entered
				if (!AppConfig.settings.canEnterQuantity()) {
					quantityField.setText(String.valueOf(AppConfig.settings.getLotSize()));
				}
				else {
					long initialQty = 0;
					if (orderLines != null && orderLines.size() > 0) {
						DepthLevel depthLevel = orderLines.get(0);
						
						// bidAskQty is read only when depth levels exist; with none, the default
						// stays 0.
						if (bidAskQty == null) {
							// Use the fallback depth quantity when the quantity is zero or for order detail type 2
							initialQty = (depthLevel.getAskSize() == 0 || orderDetailType == 2) ? depthLevel.getBidSize() : depthLevel.getAskSize();
						}
						else {
							initialQty = Long.parseLong(bidAskQty);
						}
					}
					
					quantityField.setText(String.valueOf(lotSize2 == 0 ? 0 : initialQty / lotSize2));
				}
				
				if (tradeMode > 0) {
					// tradeMode also applies when quantity entry is off, replacing the configured
					// lot size.
					quantityField.setText(String.valueOf(lotSize2 == 0 ? 0 : tradeMode / lotSize2));
				}
			}
		}
		else if (accountMode == 1) {
			if (lastQuantity != null) {
				quantityField.setText(lastQuantity);
			}
			else {
				quantityField.setText(String.valueOf(lotSize2 == 0 ? 0 : orderQuantity / lotSize2));
			}
		}
		quantityField.setRawInputType(InputType.TYPE_CLASS_NUMBER);
	}
	
	/**
	 * Trigger price text: the last entry, otherwise 0 for a new order or the original stop limit
	 * for a revision.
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
	
	/**
	 * Finds the edit fields and checkboxes, applies the settings to them and starts
	 * QuoteLoadTask2, whose result later runs setupViews. It runs from onCreate before dateEdit
	 * and the layouts are looked up, so it only touches the views it finds itself.
	 */
	private void initViews() {
		
		// Default the date to today when none is set
		Calendar now = Calendar.getInstance();
		
		// A revision whose GO_TO_DATE failed to parse has all three parts at 0, so it also gets
		// today.
		if (gtdYear == 0 && gtdMonth == 0 && day == 0) {
			gtdYear = now.get(Calendar.YEAR);
			gtdMonth = now.get(Calendar.MONTH);
			day = now.get(Calendar.DAY_OF_MONTH);
		}	
		
		progressDialog = new ProgressDialog(this);
		
		priceField = (EventEditText) findViewById(R.id.priceField);
		priceField.setOnImeBackListener(this); 
		
		quantityField = (EventEditText) findViewById(R.id.quantityField);
		quantityField.setOnImeBackListener(this);
		
		if (AppConfig.settings.hasQuantityLimit() == true) {
			InputFilter[] filterArray = new InputFilter[1];
			// A one-digit lot setting caps entry at 4 characters; any other setting caps it at 6.
			filterArray[0] = new InputFilter.LengthFilter(AppConfig.settings.getLotDigits() == 1 ? 4 : 6);
			quantityField.setFilters(filterArray);
		}
		
		discloseQtyField = (EventEditText) findViewById(R.id.discloseQtyEditText); 
		discloseQtyField.setOnImeBackListener(this);
		
		minQtyField = (EventEditText) findViewById(R.id.minQtyEditText);
		minQtyField.setOnImeBackListener(this);
		
		priceEdit = (EventEditText) findViewById(R.id.stoplimitField);
		priceEdit.setOnImeBackListener(this);
		
		limitCheckBox = (CheckBox) findViewById(R.id.skipConfirmCheckBox);
		if (AppConfig.settings.showSkipConfirm() == true) {
			limitCheckBox.setVisibility(android.view.View.VISIBLE);
			
			// The skip-confirm choice lives in StockApplication, so it carries over between order
			// screens.
			limitCheckBox.setChecked(((StockApplication)getApplication()).isSkipConfirm());			
			limitCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override 
				public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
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
		// Short sell is offered only when enabled, listed for this market, and for a new order;
		// QuoteLoadTask2 may show the box later for marginable symbols.
		if (AppConfig.settings.showShortSell() == true
				&& AppConfig.settings.getShortSellSymbols().contains(marketCode) == true
				&& accountMode == 0) {
			shortSellCheckBox.setVisibility(android.view.View.VISIBLE);
		} 
		else {
			shortSellCheckBox.setVisibility(android.view.View.GONE);
		}
		
		privateOrderCheckBox = (CheckBox) findViewById(R.id.privateOrderCheckbox);
		privateOrderCheckBox.setChecked(false);
		if (AppConfig.settings.getPrivateOrderMarkets().contains(marketCode) == true
				&& accountMode == 0) {
			privateOrderCheckBox.setVisibility(android.view.View.VISIBLE);
		} 
		else {
			privateOrderCheckBox.setVisibility(android.view.View.GONE);
		}
		
		// Load the quote unless the session timer has expired
		if (sessionTimer == null || ((sessionTimer != null) && !sessionTimer.isExpired())) {
			new QuoteLoadTask2().execute();
		}
	}
	
	/**
	 * Rebuilds the limit table from limitValues and sets useTradingLimit. CUT payments show
	 * investment power in the chosen currency and store it in defaultPrice. Otherwise limit type 1
	 * shows a trading limit, type 2 shows buy and sell limits, and type 3 chooses by whether the
	 * account has a trading limit. Other types show buy and sell limits for SG and SI and a
	 * trading limit elsewhere. A missing key makes parseDouble throw; TradeLimitTask's catch
	 * absorbs it, keeping the rows already added.
	 */
	private void showTradeLimits() {
		// Cleared first so that repeated fetches do not stack rows; the account row that
		// TradeLimitTask just added is written again after clearing.
		limitTable.removeAllViews();
		addLimitRow(getResources().getString(R.string.trade_limit_account), accountBalance);
		
		// Without a market code, only the account row is shown.
		if (!DeviceUtil.isNullOrEmpty(marketCode)) {
			if (paymentType != null && paymentType.equalsIgnoreCase("CUT")) {
				defaultPrice = Double.parseDouble(limitValues.get("Trading Limit"));
				addLimitRow(getResources().getString(R.string.trade_limit_inv_power),
						currency + " " + NumberFormatter.formatDecimal(defaultPrice, "0.00"));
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
				
				if (AppConfig.settings.isTradeLimitDetailed()) {
					addLimitRow(getResources().getString(R.string.trade_limit_net_cash),
							AppConfig.getBaseCurrency() + " "
							+ NumberFormatter.formatAmount(Double.parseDouble(limitValues.get("Cash")), "0.00"));
				}
			}
		}
	}
	
	/**
	 * Adds one label-value row inflated from limit_row. The label gets a trailing colon, and the
	 * account label is kept to one line.
	 */
	private void addLimitRow(String label, String value) {
		TableRow row = new TableRow(this);
		row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		row.setWeightSum(1.0f);
		
		View view = getLayoutInflater().inflate(R.layout.limit_row, null);
		TextView labelView = (TextView) view.findViewById(R.id.limitTypeLabel);
		labelView.setText(label + ":");
		if (label.equalsIgnoreCase("account")) {
			labelView.setSingleLine(true);
		}
		((TextView) view.findViewById(R.id.accountBalanceLabel)).setText(value);
		
		row.addView(view);
		limitTable.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Derivative markets use one label for both the lot and unit forms of each quantity, so the
	 * confirmation rows read the same either way.
	 */
	private void loadDerivativeLabels() {
		quantityLabel = getResources().getString(R.string.trade_label_qty_der);
		
		clientRef = getResources().getString(R.string.trade_label_order_qty_der);
		clientRef2 = getResources().getString(R.string.trade_label_order_qty_der);
		
		stopQuantityKey = getResources().getString(R.string.trade_label_dis_qty_der);
		disclosedQuantityKey = getResources().getString(R.string.trade_label_dis_qty_der);
		
		orderRef = getResources().getString(R.string.trade_label_min_qty_der);
		minimumQuantityKey = getResources().getString(R.string.trade_label_min_qty_der);
	}

    /*
     *
     * The following updates the bidASk Table
     *
     *
    */
    private void updateBidAskTable(List<DepthLevel> oldDepth, List<DepthLevel> newDepth) {
        // Updates the depth table from oldDepth to newDepth. Each level shows bid and ask sizes
        // divided by lotSize3, and prices formatted for the symbol. On an update, changed cells
        // are coloured by AppConfig for 1500 ms. The sums skip market and invalid prices, and the
        // average is size-weighted: bids of 100 at 1.00 and 300 at 1.20 total 400 with an average
        // of 1.15.
        TableLayout bidAskTable = null;
        try {

            final String symbol = currentSymbol;
            TableRow tableRow;
            View bidAskRow = null;
            TextView colText;
            int rowCount = 0;

            // -2 is WRAP_CONTENT for layout params.
            final int rowHeight = -2;

            long totalBidSize = 0;
            long totalAskSize = 0;

            double accTotalBidPrice = 0;
            double accTotalAskPrice = 0;

            // Sizes are shown in lots only in secondary lot unit mode; otherwise lotSize3 is 1.
            long lotSize = lotSize3;

            // An empty old depth means a full rebuild: the table is cleared and all five label
            // lists are recreated, so the lists hold exactly one entry per row built here.
            // Otherwise the label at index rowCount is reused, so the lists must already hold at
            // least oldDepth.size() entries. The table is looked up on every call, as rows past the
            // old depth are added to it.
            bidAskTable = (TableLayout) findViewById(R.id.bidAskTable1);
            if (oldDepth.size() == 0) {
                /// Clear bid ask list
                bidAskTable.removeAllViews();
                bidSizeLabels = new ArrayList<TextView>();
                bidPriceLabels = new ArrayList<TextView>();
                askPriceLabels = new ArrayList<TextView>();
                askSizeLabels = new ArrayList<TextView>();
                bidCountLabels = new ArrayList<TextView>();
            }

            //Iterate over new depth levels to update labels
            for(DepthLevel nDepth : newDepth) {
                DepthLevel oDepth = null;
                // A row that existed before reuses its labels by index; rows beyond the old depth
                // are inflated and appended.
                if(oldDepth.size() > rowCount) {
                    oDepth = oldDepth.get(rowCount);
                }

                final TableRow rowA;
                TextView sizeLabel;
                TextView priceLabel;

                if(oDepth == null) {
                    //Init new layout
                    rowA = new TableRow(this);
                    rowA.setId(rowCount);
                    rowA.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, rowHeight));
                    rowA.setWeightSum(1.0f);

                    bidAskRow = this.getLayoutInflater().inflate(R.layout.bid_ask_row, null);
                    LinearLayout bidAskRowLayout = (LinearLayout) bidAskRow.findViewById(R.id.bidAskLayout);
                }
                else {
                    rowA = null;
                }

                sizeLabel = (TextView) (oDepth != null ?
                    bidCountLabels.get(rowCount) : bidAskRow.findViewById(R.id.countLabel));
                // Row numbers count from 1.
                sizeLabel.setText(String.valueOf(rowCount+1));
                if(oDepth == null) {
                    bidCountLabels.add(sizeLabel);
                }

                sizeLabel = (TextView) (oDepth != null ?
                    bidSizeLabels.get(rowCount) : bidAskRow.findViewById(R.id.bidSizeLabel));
                sizeLabel.setText(NumberFormatter.formatQuantity(lotSize == 0 ? 0 : nDepth.getBidSize() / lotSize));
                if(oDepth != null) {
                    final TextView v = sizeLabel;
                    // The colours depend on the old and new size; the posted reset returns the
                    // cell to the no-status colours after 1500 ms.
                    sizeLabel.setBackgroundColor(AppConfig.getSizeChangeBgColor(this, oDepth.getBidSize(), nDepth.getBidSize()));
                    sizeLabel.setTextColor(AppConfig.getSizeChangeFgColor(this, oDepth.getBidSize(), nDepth.getBidSize()));
                    sizeLabel.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            v.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
                            v.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
                        }
                    }, 1500);
                }
                else {
                    bidSizeLabels.add(sizeLabel);
                }

                priceLabel = (TextView) (oDepth != null ?
                    bidPriceLabels.get(rowCount) : bidAskRow.findViewById(R.id.bidPriceLabel));
                priceLabel.setText(NumberFormatter.formatPrice(nDepth.getBidPrice(), null, currentSymbol));
                if(oDepth != null) {
                    final TextView v = priceLabel;
                    priceLabel.setBackgroundColor(AppConfig.getPriceChangeBgColor(this, oDepth.getBidPrice(), nDepth.getBidPrice()));
                    priceLabel.setTextColor(AppConfig.getPriceChangeFgColor(this, oDepth.getBidPrice(), nDepth.getBidPrice(), priceLabel.getCurrentTextColor()));
                    priceLabel.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                v.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
                                v.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
                            }
                            catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 1500);
                }
                else {
                    priceLabel.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
                }
                if(oDepth == null) {
                    bidPriceLabels.add(priceLabel);
                }

                sizeLabel = (TextView) (oDepth != null ?
                    askSizeLabels.get(rowCount) : bidAskRow.findViewById(R.id.askSizeLabel));
                sizeLabel.setText(NumberFormatter.formatQuantity(lotSize == 0 ? 0 : nDepth.getAskSize() / lotSize));
                if(oDepth != null) {
                    final TextView v = sizeLabel;
                    sizeLabel.setBackgroundColor(AppConfig.getSizeChangeBgColor(this, oDepth.getAskSize(), nDepth.getAskSize()));
                    sizeLabel.setTextColor(AppConfig.getSizeChangeFgColor(this, oDepth.getAskSize(), nDepth.getAskSize()));
                    sizeLabel.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            v.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
                            v.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
                        }
                    }, 1500);
                }
                else {
                    askSizeLabels.add(sizeLabel);
                }

                priceLabel = (TextView) (oDepth != null ?
                    askPriceLabels.get(rowCount) : bidAskRow.findViewById(R.id.askPriceLabel));
                priceLabel.setText(NumberFormatter.formatPrice(nDepth.getAskPrice(), null, symbol));
                if(oDepth != null) {
                    final TextView v = priceLabel;
                    priceLabel.setBackgroundColor(AppConfig.getPriceChangeBgColor(this, oDepth.getAskPrice(), nDepth.getAskPrice()));
                    priceLabel.setTextColor(AppConfig.getPriceChangeFgColor(this, oDepth.getAskPrice(), nDepth.getAskPrice(), priceLabel.getCurrentTextColor()));
                    priceLabel.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                v.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
                                v.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
                            }
                            catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 1500);
                }
                else {
                    priceLabel.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
                }
                if(oDepth == null) {
                    askPriceLabels.add(priceLabel);
                }

                if(oDepth == null) {
                    rowA.addView(bidAskRow);
                    bidAskTable.addView(rowA, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, rowHeight));
                }

                // Market and invalid prices have no usable price, so their sizes are left out of
                // both the total and the weighted sum.
                if( !(AppConfig.isMarketPrice(nDepth.getBidPrice()) ||
                    AppConfig.isInvalidPrice(nDepth.getBidPrice()))) {
                    totalBidSize += nDepth.getBidSize();
                    accTotalBidPrice += ((nDepth.getBidSize() * nDepth.getBidPrice()));
                }

                if( !(AppConfig.isMarketPrice(nDepth.getAskPrice()) ||
                    AppConfig.isInvalidPrice(nDepth.getAskPrice()))) {
                    totalAskSize += nDepth.getAskSize();
                    accTotalAskPrice += ((nDepth.getAskSize() * nDepth.getAskPrice()));
                }

                rowCount += 1;
            }

            // Totals row. On a full rebuild its labels come from a newly inflated row and become
            // the bidSizeLabel, bidPriceLabel, askSizeLabel and askPriceLabel fields; on updates
            // those fields are written again.
            if (oldDepth.size() == 0) {
                tableRow = new TableRow(this);
                tableRow.setId(rowCount);
                tableRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, rowHeight));
                tableRow.setWeightSum(1.0f);

                bidAskRow = this.getLayoutInflater().inflate(R.layout.bid_ask_row, null);

                colText = (TextView) bidAskRow.findViewById(R.id.countLabel);
                colText.setText("");
            } else {
                tableRow = null;
                bidAskRow = null;
            }

            bidSizeLabel = oldDepth.size() == 0 ? (TextView) bidAskRow.findViewById(R.id.bidSizeLabel) : bidSizeLabel;
            bidSizeLabel.setText(NumberFormatter.formatQuantity(lotSize == 0 ? 0 : totalBidSize / lotSize));

            bidPriceLabel = oldDepth.size() == 0 ? (TextView) bidAskRow.findViewById(R.id.bidPriceLabel) : bidPriceLabel;
            if (oldDepth.size() == 0)
                bidPriceLabel.setTextColor(Color.BLACK);
            // The average is 0 when nothing was summed, which avoids a division by zero.
            float avgBidPrice = accTotalBidPrice != 0 && totalBidSize != 0 ? (float)accTotalBidPrice/(float)totalBidSize : 0;
            bidPriceLabel.setText(NumberFormatter.formatAveragePrice(avgBidPrice));

            askSizeLabel = oldDepth.size() == 0 ? (TextView) bidAskRow.findViewById(R.id.askSizeLabel) : askSizeLabel;
            askSizeLabel.setText(NumberFormatter.formatQuantity(lotSize == 0 ? 0 : totalAskSize / lotSize));

            askPriceLabel = oldDepth.size() == 0 ? (TextView) bidAskRow.findViewById(R.id.askPriceLabel) : askPriceLabel;
            if (oldDepth.size() == 0)
                askPriceLabel.setTextColor(Color.BLACK);
            float avgAskPrice = accTotalAskPrice != 0 && totalAskSize != 0 ? (float)accTotalAskPrice/(float)totalAskSize : 0;
            askPriceLabel.setText(NumberFormatter.formatAveragePrice(avgAskPrice));

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // destroyDrawingCache runs whether or not the update threw.
            if (bidAskTable != null)
                bidAskTable.destroyDrawingCache();
        }

    }

    /*
     * This methods updates the visibility of
     * Optional Rows
     *
    */
    private void updateRowVisibility(){
        // Shows each optional row if any order type of the exchange asks for it; the third row
        // covers both disclosed and minimum quantity. Trigger spinners are filled first when their
        // lists are non-empty. populateAskSpinner makes the direction layout visible, but the
        // setVisibility calls at the end decide the final state.
        int showFirstRow = View.GONE;
        int showSecondRow = View.GONE;
        int showThirdRow = View.GONE;
        int showBidRow = View.GONE;
        int showAskRow = View.GONE;

        for(OrderTypeInfo nOrderTypeInfo : holdings.getOrderTypeInfos()){

            if(nOrderTypeInfo.showsFirstRow())
                showFirstRow = View.VISIBLE;

            if(nOrderTypeInfo.showsGtd())
                showSecondRow = View.VISIBLE;

            if(nOrderTypeInfo.showsThirdRow())
                showThirdRow = View.VISIBLE;

            if(nOrderTypeInfo.showsBidRow())
                showBidRow = View.VISIBLE;

            if(nOrderTypeInfo.showsAskRow())
                showAskRow = View.VISIBLE;
        }

        if(this.bidItems.size() > 0)
            populateBidSpinner();

        if(this.accountList.size() > 0)
            populateAskSpinner();

        stopLimitLayout.setVisibility(showFirstRow);
        gtdLayout.setVisibility(showSecondRow);
        discloseQtyLayout.setVisibility(showThirdRow);
        minQtyLayout.setVisibility(showThirdRow);
        bidLayout.setVisibility(showBidRow);
        askLayout.setVisibility(showAskRow);
    }

    /**
     * Fills the trigger direction spinner from accountList and records each selection in
     * selectedAskItem, which SubmitOrderTask sends as TRIGGER_PRICE_DIRECTION. A new adapter drops
     * the previous selection, so selectSpinnerItems must run afterwards to restore a revised
     * order's value.
     */
    private void populateAskSpinner(){
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, this.accountList.toArray(new String[this.accountList.size()]));

        dataAdapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        triggerDirectionSpinner.setAdapter(dataAdapter);

        triggerDirectionSpinner
        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                selectedAskItem = triggerDirectionSpinner.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        askLayout.setVisibility(View.VISIBLE);
        triggerDirectionSpinner.setEnabled(true);

    }

    /**
     * Fills the trigger type spinner from bidItems; each selection updates currencyValue, which is
     * sent as TRIGGER_PRICE_TYPE.
     */
    private void populateBidSpinner(){
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, this.bidItems.toArray(new String[this.bidItems.size()]));
        dataAdapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        triggerTypeSpinner.setAdapter(dataAdapter);

        triggerTypeSpinner
        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                currencyValue = triggerTypeSpinner.getSelectedItem().toString();

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        triggerTypeSpinner.setEnabled(true);
    }

    /**
     * Applies a streamed quote on the main thread. Only the first quote is used, and the current
     * depth is copied into it. When it is the loaded symbol and isSameAs the held quote, a change
     * of last price or volume updates the labels and flashes them up, down, or in the
     * different-trades colour when the price is flat but the trade count moved. Any matching
     * quote, changed or not, also reloads depth through QuoteLoadTask. For example, a last price
     * moving from 1.20 to 1.25 gives +0.05 and the up colours.
     */
    private void onStockUpdated(List<StockQuote2> stockQuotes) {
        try {
            StockQuote2 stockQuote = stockQuotes.get(0);
            fillOrderFromQuotes(stockQuote);
            if ((stockQuote != null) && (this.account != null) && (stockQuote.getSymbolCode().equals(this.account.getSymbolCode()))) {
                if (stockQuote.isSameAs(account)) {
                    if ((stockQuote.getLastPrice() != account.getLastPrice()) || (stockQuote.getVolume() != account.getVolume())) {
                        // The difference is taken before account's last price is overwritten.
                        float priceChange = stockQuote.getLastPrice() - account.getLastPrice();
                        account.setLastPrice(stockQuote.getLastPrice());
                        priceLabel.setText(NumberFormatter.formatPrice(account.getLastPrice(), "-", marketCode));
                        changeLabel.setText(NumberFormatter.formatChange(account.getChange(), marketCode));
                        labelPrice.setText(NumberFormatter.formatChangePercent(this.account.getChangePercent()));
                        if (priceChange > 0) {
                            priceLabel.setBackgroundColor(getResources().getColor(R.color.UpStatus_BgColor));
                            priceLabel.setTextColor(getResources().getColor(R.color.UpStatus_FgColor));
                        } else if (priceChange < 0) {
                            priceLabel.setBackgroundColor(getResources().getColor(R.color.DownStatus_BgColor));
                            priceLabel.setTextColor(getResources().getColor(R.color.DownStatus_FgColor));
                        } else if ((priceChange == 0) && (stockQuote.getTotalTrades() != this.account.getTotalTrades())) {
                            priceLabel.setBackgroundColor(getResources().getColor(R.color.DiffTtlStatus_BgColor));
                            priceLabel.setTextColor(getResources().getColor(R.color.DiffTtlStatus_FgColor));
                        }

                        priceLabel.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // After 1500 ms the flash gives way to the colour of the day's
                                // change.
                                priceLabel.setBackgroundColor(Color.TRANSPARENT);

                                int fgColor = getResources().getColor(R.color.NoStatus_FgColor);
                                if (TradeActivity.this.account.getChange() > 0)
                                    fgColor = getResources().getColor(R.color.UpStatus_BgColor);
                                else if (account.getChange() < 0)
                                    fgColor = getResources().getColor(R.color.DownStatus_BgColor);

                                priceLabel.setTextColor(fgColor);
                                changeLabel.setTextColor(fgColor);
                                labelPrice.setTextColor(fgColor);
                            }
                        },1500);

                        if (account.getChange() > 0)
                            arrowImage.setImageResource(R.drawable.arrow_up);
                        else if (account.getChange() < 0)
                            arrowImage.setImageResource(R.drawable.arrow_down);
                        else
                            arrowImage.setImageDrawable(null);

                    }
                    new QuoteLoadTask().execute();
                }
            }
        } catch (Exception e) {
            // Any failure, including an empty list, is printed and ignored.
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the whole form from the held state: fields from the last entries or originals, the
     * date, quote labels coloured by the day's change, and the order type, validity, currency and
     * payment spinners. Payment lists come from the exchange payment configs. Account type B uses
     * config B's payment types and its comma-separated currencies. Other accounts use config Def
     * and fall back to the exchange lists for any empty part; with no configs, the exchange lists
     * are used. It reads account, which must be loaded first.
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
            arrowImage.setImageResource(R.drawable.arrow_up);
        }
        else
        if (account.getChange() < 0)
        {
            arrowImage.setImageResource(R.drawable.arrow_down);
        }else{
        	arrowImage.setImageDrawable(null);        	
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
        constructOrdTypeSpinner((accountMode==1)?holdings.getAltOrderTypes():holdings.getOrderTypes(), hasOFlag);
        constructValiditySpinner((accountMode==1)?holdings.getAltValidities():holdings.getValidities(),hasVFlag);
    
    	/* configure payment/currency */
        List<String> payForexCurrency = new ArrayList<String>();
        List<String> payCurrency = new ArrayList<String>();
    	payForexCurrency.clear();
    	payCurrency.clear();
        buyModeActive=false;
        if(holdings.getPaymentConfigs().size()>0){
        	
        	Map<String, PaymentConfig> paymentConfig = holdings.getPaymentConfigs();
    		
    		if(accountInfo.getAccountType().equalsIgnoreCase("B")){
    			buyModeActive=true;
    			if(paymentConfig.containsKey("B")){
    				PaymentConfig payConfigB = paymentConfig.get("B");
    				payForexCurrency = payConfigB.getPaymentTypes();
    				// For example, a CSV of SGD,USD gives [SGD, USD]; the entries are not trimmed.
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

		// buyModeActive, set just above, decides in constructCurrencyTableView whether the base
		// currency is added; the null color keeps the payment list as given.
		constructCurrencyTableView(payCurrency,busy);
		constructPaymentSpinner(payForexCurrency,null,hasYFlag);
        // Restores the trigger selections to currencyValue and selectedAskItem.
        selectSpinnerItems();
    }

    /**
     * Asks for the trade PIN in a masked field. OK stores the entry in sessionToken, saves it in
     * the application when remember is ticked, and calls confirmOrder before closing; cancel just
     * closes. Both buttons reset the idle timer.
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
    				if(sessionTimer!=null && !sessionIdle){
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
    				if(sessionTimer!=null && !sessionIdle){
   					 	sessionTimer.reset();
    				}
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
    		// The dialog is not shown once the activity is finishing.
    		if(!isFinishing()){
    			dialog.show();
    		}
        
        }catch(Exception ex){
        	ex.printStackTrace();
        }
    }

    private void startPinCheckTask()
    {
        // SubmitOrderTask reads the form in onPreExecute and sends the order with the current
        // sessionToken.
        new SubmitOrderTask().execute(new Void[0]);
    }

    /**
     * The OneKey step: MainActivity's OTP dialog (token or SMS). This screen is attached to the
     * session manager, so a passed OTP comes back through onOtpResult to onAuthFailure, which goes
     * on to the PIN or the confirmation.
     */
    private void startOneKeyFlow()
    {
        // A missing session manager is created first; if the app is exiting, the screen closes
        // instead of showing the dialog.
        if (StockApplication.getSessionManager() == null)
        {
            if (AppConfig.appExiting)
            {
                finish();
                return;
            }
            ((StockApplication) getApplication()).setSessionManager(new AppSettings());
        }
        StockApplication.getSessionManager().attachActivity(this);
        showOtpPinDialog();
    }

    /**
     * Verifies the user's OneKey token: with no registered token the pending one becomes the
     * token choice of the OTP dialog, and the OTP entered is checked as a OneKey OTP for the
     * chosen one.
     */
    private void verifyOneKeyToken()
    {
        // A copy is edited and stored back; with no registered device, the pending device id
        // becomes the only entry.
        List<String> devices = new ArrayList<String>(AppConfig.sessionAuth.getDeviceList());
        if (devices.isEmpty())
        {
            devices.add(AppConfig.pendingDeviceId);
        }
        AppConfig.sessionAuth.setDeviceList(devices);
        startOneKeyFlow();
    }

    private void updateDisclosedState(OrderRule typRule, String typValidity)
    {
        // Enables the disclosed quantity field for the given rule and validity. A null rule or a
        // blank validity returns early and leaves the field as it was. Otherwise the field is
        // disabled unless the rule allows disclosed quantity and either lists no validities or
        // lists this one, trimmed. For example, validities [GTD] with Day selected disable it.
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

    private void updateMinimumState(OrderRule typRule, String typValidity)
    {
        // Same rule as updateDisclosedState, applied to the minimum quantity field.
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

    private void toggleRelatedOrderTypeView()
    {
    	// Applies the order type rule for orderType, taken from the alternate rules in revise
    	// mode. The matching rule enables price, quantity, trigger price and the trigger spinners,
    	// rebuilds the validity spinner and swaps in the step field for trailing types. Revise
    	// mode then keeps a field enabled only if its flag is also set. New-order mode refills
    	// enabled fields from saved entries and blanks the others. Finally the trigger label is
    	// set to name a price, a percent or a value.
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
            // With no rules, trigger entry is switched off and the other fields keep their state.
            if (typList.size() != 0)
            {
                for (OrderRule typRule : typList)
                {
                    if (orderType.equalsIgnoreCase(typRule.getOrderType()))
                    {
                        priceField.setEnabled(typRule.isPriceEnabled());
                        quantityField.setEnabled(typRule.isQuantityEnabled());
                        priceEdit.setEnabled(typRule.isTriggerPriceEnabled());
                        // In revise mode constructValiditySpinner ignores this list and offers the
                        // exchange validities or the original one.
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
            if (accountMode == 1)
            {
                // isEnabled ? flag : isEnabled amounts to enabled && flag; for example, a rule
                // that enables price with no P flag leaves the price fixed.
                priceField.setEnabled(priceField.isEnabled() ? hasPFlag : priceField.isEnabled());
                quantityField.setEnabled(quantityField.isEnabled() ? hasQFlag : quantityField.isEnabled());
                discloseQtyField.setEnabled(discloseQtyField.isEnabled() ? hasDFlag : discloseQtyField.isEnabled());
                minQtyField.setEnabled(minQtyField.isEnabled() ? hasMFlag : minQtyField.isEnabled());
                
                // Trailing stops in revise mode show the original step, read-only.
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
            if (accountMode == 0)
            {
                // An enabled price field takes focus; otherwise focus moves to quantity.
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
        // This code still sits inside the orderType null check.
        String triggerLabelText = getResources().getString(R.string.orderpad_trigger_price);
        if (orderType.equalsIgnoreCase("TrailStopPercent"))
        {
        	triggerLabelText = getResources().getString(R.string.order_param_trigger_percent);
        }else if (orderType.equalsIgnoreCase("TrailStopSteps")){
        	triggerLabelText = getResources().getString(R.string.order_param_trigger_value);
        }
        triggerLabel.setText(triggerLabelText.toUpperCase());
        }
    }

    private void refreshValidityState()
    {
        // Applies the selected validity. GTD enables the date in new-order mode, and in revise
        // mode only with the V flag, and rewrites the date text; any other validity disables the
        // date. The disclosed quantity state is then reapplied from the new-order rules list, in
        // either mode.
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

    private int actionToIndex(String action)
    {
        // Maps a button caption to an action code, ignoring case; unknown text gives 0.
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

    private void setGtdDate(EditText edit, int thisDay, int thisMonth, int thisYear)
    {
        // Writes day-month-year without padding, adding one to the zero-based month; for example,
        // day 5 and month index 0 give 5-1 followed by the year.
        edit.setText(new StringBuilder().append(thisDay).append("-").append(thisMonth + 1).append("-").append(thisYear));
    }
    
    /**
     * Shows the confirmation screen, or submits at once when skip-confirm is ticked. The screen
     * gets a map of labelled values and a list giving their order. Its RESULT_OK on request 0
     * makes onActivityResult start SubmitOrderTask. A conversion failure inside only leaves the
     * unconverted text in place.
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
        	// The trading limit wins when one was shown. Otherwise Buy, or Revise and Cancel of a
        	// Buy, show the buy limit, and the Sell cases show the sell limit; defaultStatus is
        	// matched case-sensitively. If none matches, currencyType stays blank and limitAmount
        	// keeps its previous value.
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
    		
    		List<BrokerInfo> brokerList = ((StockApplication)getApplication()).getBrokerInfoList();
    		
    		// Defaults shown when no rate can be found: a 1 to 1 rate and the limit in base
    		// currency.
    		String rateText = "1 "+allLabel+" : 1.000 "+allLabel;
    		String limitText = AppConfig.getBaseCurrency() + " " + NumberFormatter.formatAmount(limitAmount);
    		
    		BrokerInfo info=null;
    		String currText = AppConfig.settings.getCurrencyRateLabel(); 
        	try{
        		if(currText==null){
        			currText = "Currency Rate";
        		}
        		// The quote-to-base rate gives the rate text, using the buy rate for Buy and the
        		// sell rate otherwise. A null result throws into the catch below, which keeps the
        		// defaults. info is then replaced with the base-to-quote rate, which the order
        		// value conversion further down uses.
        		info = AppConfig.findExchangeRate(allLabel, AppConfig.getBaseCurrency(), brokerList);        		
        		double buyMarketRate;
        		if(action.equalsIgnoreCase("BUY")){
        			buyMarketRate = info.getBuyRate();
        		}else{
        			buyMarketRate = info.getSellRate();
        		}
        		rateText = info.getUnit()+" "+allLabel+" : "+NumberFormatter.formatRate(buyMarketRate)+" "+AppConfig.getBaseCurrency();
        		
        		info = AppConfig.findExchangeRate(AppConfig.getBaseCurrency(), allLabel,brokerList);
        		
        		if(!allLabel.equalsIgnoreCase(AppConfig.getBaseCurrency())){
        			
        			// A non-CUT limit adds the limit converted into the quote currency; a CUT
        			// limit is shown in the chosen currency instead.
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
        	// displaySeq fixes the row order on the confirmation screen, since the HashMap alone
        	// has none.
        	ArrayList<String> displaySeq = new ArrayList<String>();
        	displaySeq.add("Account No");
        	displaySeq.add(currText);
        	displaySeq.add(currencyType);
        	displaySeq.add("Action");
        	displaySeq.add("Order Type");
        	// GTD, and GTM for revisions, show the expiry date reformatted with slashes.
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
            
    		// A blank trigger shows 0; otherwise it is re-rendered as a float, so 1.50 becomes
    		// 1.5.
    		if(priceEdit.isEnabled()){
    			String tmpPrice = priceEdit.getText().toString().replace(",", "").trim();        		
        		String stopPriceText = tmpPrice.length()==0 ? "0" : String.valueOf(Float.parseFloat(tmpPrice));
        		
        		displaySeq.add(triggerLabelText);
                ordMap.put(triggerLabelText, stopPriceText);
    		}
    		
    		// The step row appears only for trailing types with a visible, editable step field.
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
        	// With lot view and a lot size above 1, the quantity is shown in lots under the lot
        	// label. Otherwise it is multiplied by lotSize2 and shown in units. For example, 5
        	// lots of 100 in lot view show 5; with lot view off, lotSize2 is 1, so 5 shows as 5
        	// units.
        	if(AppConfig.settings.getViewQuantityMeasurement() == 1 && Integer.parseInt(lotSize) >1){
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
        		// When settling in another currency and a base-to-quote rate was found, the value
        		// is converted to base currency and then, unless the settlement currency is the
        		// base, converted by that rate.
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
         	// The disclosed and minimum quantities follow the same lot-or-unit rule as the order
         	// quantity.
         	if(AppConfig.settings.getViewQuantityMeasurement() == 1 && Integer.parseInt(lotSize) >1){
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
         	if(AppConfig.settings.getViewQuantityMeasurement() == 1 && Integer.parseInt(lotSize) >1){
 				ordMap.put(minimumQuantityKey, NumberFormatter.formatQuantity(orderQtyLot, "-"));
 				displaySeq.add(minimumQuantityKey);
 			}else{
 				actualQtyLot = orderQtyLot*lotSize2;
 				ordMap.put(orderRef, NumberFormatter.formatQuantity(actualQtyLot, "-"));
 				displaySeq.add(orderRef);
 			}
         	
         	AppLogger.log("strSelectedStockExchangeCode="+marketCode+", ischecked: "+privateOrderCheckBox.isChecked());
         	// The private order row appears only for the configured exchange with the box ticked.
         	if(marketCode.equalsIgnoreCase(AppConfig.privateOrderExchangeCode) && privateOrderCheckBox.isChecked()){
         		ordMap.put(privateOrderKey, "YES");
        		displaySeq.add(privateOrderKey);
         	}

	        if(AppConfig.shortSellEnabled && shortSellCheckBox.isChecked()) {
        		ordMap.put(defaultExchange, "Yes");
        		displaySeq.add(defaultExchange);
	        }

			Intent tradeIntent = new Intent();
        	tradeIntent.putExtra("SYMBOL_CODE", symbolCode);
        	tradeIntent.putExtra("ORDER_DETAILS", ordMap);
        	tradeIntent.putExtra("ORDER_DISPLAY_SEQ", displaySeq);
        	tradeIntent.putExtra("ORDER_TYPE", actionCode);
        	tradeIntent.putExtra("ORDER_DETAIL_TYPE", 1);

        	tradeIntent.setClass(this, OrderDetailActivity.class);
        	// Request code 0 is what onActivityResult waits for before submitting.
        	startActivityForResult(tradeIntent, 0);
        }
        else
        {
            /* Submit the order directly */
            startPinCheckTask();
        }
    }

    /**
     * Copies up to three depth levels into the given quote.
     */
    public StockQuote2 fillOrderFromQuotes(StockQuote2 order) {
        // Levels beyond the third are ignored. With no depth, levels 1 and 2 are zeroed and level
        // 3 is left as it was. The same quote object is returned.
        if (!orderLines.isEmpty()) {
            int index = 0;
            for (DepthLevel d : orderLines) {
                switch (index) {
                    case 0:
                        order.setBidPrice1(d.getBidPrice());
                        order.setAskPrice1(d.getAskPrice());
                        order.setBidSize1(d.getBidSize());
                        order.setAskSize1(d.getAskSize());
                        break;
                    case 1:
                        order.setBidPrice2(d.getBidPrice());
                        order.setAskPrice2(d.getAskPrice());
                        order.setBidSize2(d.getBidSize());
                        order.setAskSize2(d.getAskSize());
                        break;
                    case 2: {
                        order.setBidPrice3(d.getBidPrice());
                        order.setAskPrice3(d.getAskPrice());
                        order.setBidSize3(d.getBidSize());
                        order.setAskSize3(d.getAskSize());
                    }
                }
                index = index + 1;
            }
        } else {
            order.setBidPrice1(0f);
            order.setAskPrice1(0f);
            order.setBidSize1(0l);
            order.setAskSize1(0l);

            order.setBidPrice2(0f);
            order.setAskPrice2(0f);
            order.setBidSize2(0l);
            order.setAskSize2(0l);
        }
        return order;
    }

    @Override
    public void onStatusReceived(List<String> msgs) {
        // Status lists and quotes are only passed on through Messages; the handlers do the view
        // work on the main thread.
        Message m = errorHandler.obtainMessage();
        m.obj = msgs;
        errorHandler.sendMessage(m);
    }

    @Override
    public void onQuotesReceived(List<StockQuote2> ord) {
        Message m = dataHandler.obtainMessage();
        m.obj = ord;
        dataHandler.sendMessage(m);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode,
            Intent data) {

        try {

            // Request 0 is the confirmation screen, 1 the account switcher and 2 the risk
            // disclosure statement; only RESULT_OK continues.
            if (requestCode == 0) {
                if (resultCode == Activity.RESULT_OK) {
                    startPinCheckTask();
                }
            }
            else if (requestCode == 1) {
                if (resultCode == Activity.RESULT_OK) {

                    boolean showLoadingDialog = false;

                    // No trade socket connection is established.
                    if ((MainActivity.tradeSocket == null)
                            || (MainActivity.tradeSocket != null && !MainActivity.tradeSocket
                                    .isConnected())) {
                        if (!progressDialog.isShowing()) {
                            progressDialog.setMessage(getResources()
                                    .getString(
                                            R.string.dialog_progress_loading));

                            // Show only if the activity is not finishing.
                            if (!isFinishing()) {
                                progressDialog.show();
                                showLoadingDialog = true;
                            }
                        }
                    }

                    Bundle bundle = data.getExtras();
                    String accountNo = bundle.getString("ACCOUNT_NO");
                    String branchCode = bundle.getString("BRANCH_CODE");

                    StockApplication app = (StockApplication) getApplication();

                    // Match an account from all accounts.
                    List<TradeAccount> accounts = app.getTradeAccounts();
                    // The chosen account is matched by number and branch code, then stored in the
                    // activity, the application and AppConfig; its exchange's codes are saved to
                    // preferences.
                    for (TradeAccount account : accounts) {
                        if (account.getAccountNo().equals(accountNo)
                                && account.getBranchCode().equals(branchCode)) {

                            // Keep this account information for other
                            // activities use.
                            accountInfo = account;
                            app.setTradeAccount(account);
                            AppConfig.currentAccount = account;

                            String selectedExchgCode = null;
                            String selectedExchgKey = null;

                            // Get list of trading enabled exchanges.
                            List<Exchange> exchgs = app.getExchanges();

                            for (Exchange exchg : exchgs) {
                                // Check if account assigned exchange found
                                // in exchange list.
                                if (exchg.getTradeExchangeCode() != null
                                        && account.getExchangeCode().equals(
                                                exchg.getTradeExchangeCode())) {
                                    selectedExchgCode = exchg.getExchangeCode();
                                    selectedExchgKey = exchg.getTradeExchangeCode();
                                    break;
                                }
                            }

                            Map<String, String> prefsMap = new HashMap<String, String>();
                            prefsMap.put("EXCHANGE_CODE", selectedExchgCode);
                            prefsMap.put("ACCOUNT_NO", account.getAccountNo());
                            prefsMap.put("BranchCode", account.getBranchCode());
                            prefsMap.put(
                                    "TRADE_PREFERENCE_EXCHG_CODE",
                                    selectedExchgKey);
                            prefsMap.put("TRADE_EXCHANGE_CODE",
                                    selectedExchgKey);
                            AppConfig.saveSettings(this, prefs, prefsMap);

                            prefsMap.clear();

                            break;
                        }
                    }

                    if (progressDialog != null
                            && progressDialog.isShowing()) {
                        if (showLoadingDialog) {
                            progressDialog.dismiss();
                        }
                    }

                } // end if.

            } else if (requestCode == 2) {
                if (resultCode == Activity.RESULT_OK) {

                    // Accepting the statement clears the authenticated flag. A required but
                    // unregistered token, with no PIN setting, opens the OTP dialog. A PIN
                    // setting, or a PIN prompt without a required token, opens the trade PIN
                    // dialog. Otherwise an enabled prompt without a saved PIN uses showPinDialog,
                    // and any other case confirms with the saved token.
                    AppConfig.sessionAuth.setAuthenticated(false);

                    StockApplication app = (StockApplication) getApplication();

                    if (AppConfig.oneKeyConfig.isTokenRequired()
                            && !AppConfig.sessionAuth.isOneKeyRegistered()
                            && !AppConfig.settings.isPinRequired()) {

                        showOtpPinDialog();

                    } else if (AppConfig.settings.isPinRequired()
                            || (!AppConfig.oneKeyConfig.isTokenRequired()
                                    && AppConfig.settings.isTradePinPromptEnabled())) {

                        showTradePinDialog();

                    } else {

                        if (AppConfig.settings.isTradePinPromptEnabled()
                                && !app.isTradePinSaved()) {

                            showPinDialog();
                        } else {
                            sessionToken = app.getTradeToken();

                            confirmOrder();
                        }

                    } // end if.

                } // end if.
            } // end if.

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handle keyboard configuration changes.
     */
    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        // Only orderConfirmed is touched here; the rest is left to the base class.
        super.onConfigurationChanged(newConfig);

        // After the keyboard is hidden, reset the order confirmed flag.
        if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES
                && orderConfirmed) {

            orderConfirmed = false;
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        // Reads the intent extras into state, finds the first views and starts loading through
        // initViews. Anything thrown inside the try is printed, and the view lookups after it
        // still run. Revise mode also loads the original order, so the form opens on it.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.order_pad);

            titleView.setText(getResources().getString(R.string.trade_module_title));
            iconView.setImageResource(AppConfig.settings.getIconResource());

            Bundle bundle = getIntent().getExtras();
            String symbol = bundle.getString("SYMBOL_CODE");
            symbolCode = symbol;
            symbolCode = (symbol == null) ? "" : symbol;

            // ORDER_PAD_TYPE picks the mode; getInt gives 0 when it is absent.
            accountMode = bundle.getInt("ORDER_PAD_TYPE");
            orderDetailType = bundle.getInt("ORDER_DETAIL_TYPE");

            // The suffix after the last dot names the exchange. A trailing D on a longer suffix
            // marks a derivative market and is dropped for altStockKey. For example, XYZ.ABD gives
            // currentSymbol ABD and altStockKey AB; a symbol with no dot uses the whole text.
            String stockExchange = symbolCode.substring(symbolCode.lastIndexOf(".") + 1, symbolCode.length());
            altStockKey = stockExchange;
            currentSymbol = stockExchange;
            // A trailing "D" marks the derivative market of an exchange.
            if (stockExchange.length() > 1 && altStockKey.toUpperCase().endsWith("D")) {
                altStockKey = altStockKey.substring(0, altStockKey.length() - 1);
            }
            marketCode = altStockKey;
            payableWithCpf = bundle.getBoolean("IS_PAYABLE_WITH_CPF");

            quantityLabel = getResources().getString(R.string.trade_label_qty);
            this.clientRef = getResources().getString(R.string.trade_label_order_qty_unit);
            this.clientRef2 = getResources().getString(R.string.trade_label_order_qty_lot);
            stopQuantityKey = getResources().getString(R.string.trade_label_dis_qty_unit);
            disclosedQuantityKey = getResources().getString(R.string.trade_label_dis_qty_lot);
            orderRef = getResources().getString(R.string.trade_label_min_qty_unit);
            minimumQuantityKey = getResources().getString(R.string.trade_label_min_qty_lot);
            if (accountMode == 0) {
                lotSize = bundle.getString("LOT_SIZE");
                accountCode = bundle.getString("BID_ASK_PRICE");
                ordTypeValue = bundle.getString("INSTRUMENT");
                this.bidAskQty = bundle.getString("BID_ASK_QTY");

                // Used in routing orders.
                if (bundle.containsKey("EXTERNAL_ORDER_SOURCE")) {
                    externalOrderSource = bundle.getString("EXTERNAL_ORDER_SOURCE");
                }
                if (bundle.containsKey("ORDER_QUANTITY")) {
                    // ORDER_QUANTITY must be an integer string; other text throws into the outer
                    // catch.
                    tradeMode = Integer.parseInt(bundle.getString("ORDER_QUANTITY"));
                }
                if (bundle.containsKey("ACTION_CODE")) {
                    initialAction = bundle.getString("ACTION_CODE");
                }

                StockApplication app = (StockApplication) getApplication();
                List<Exchange> exchgs = app.getExchanges();
                // marketCode becomes the trade exchange code of the first exchange whose mapped
                // code equals the suffix.
                for (Exchange exchg : exchgs) {
                    // Use the trading exchange matching the symbol's exchange.
                    if (exchg.getTradeExchangeCode() != null
                            && this.currentSymbol.equals(DeviceUtil.mapExchangeCode(exchg.getExchangeCode()))) {
                        marketCode = exchg.getTradeExchangeCode();
                        break;
                    }
                }

                this.bidSizeMode = 0;
                this.askSizeMode = 0;
                this.sizeMode = 0;
                this.priceMode = 0;

            } else if (accountMode == 1) {
                this.orderNo = bundle.getString("ORDER_NO");
                this.orderFixedNo = bundle.getString("ORDER_FIXED_NO");
                AppLogger.log("strReviseOrderNo=" + orderNo);
                AppLogger.log("strReviseOrdFixedNo=" + orderFixedNo);

                this.orderPrice = bundle.getFloat("ORDER_PRICE");
                this.orderQuantity = bundle.getLong("ORDER_QUANTITY");
                this.disclosedQuantity = bundle.getLong("DISCLOSED_QUANTITY");
                this.minQuantity = bundle.getLong("MINIMUM_QUANTITY");
                this.matchedQuantity = bundle.getLong("ORDER_MATCHED_QTY");
                this.unmatchedQuantity = bundle.getLong("ORDER_UNMATCH_QTY");
                this.defaultPayment = bundle.getString("PAYMENT_TYPE");
                this.defaultOrdType = bundle.getString("ORDER_TYPE");
                this.defaultValidity = bundle.getString("ORDER_VALIDITY");
                this.ticketNo = bundle.getString("TICKET_NO");

                // The expiry date arrives as dd-MM-yyyy; a parse failure zeros the parts, so
                // initViews substitutes today.
                try {
                    this.calendar = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                    Date date = sdf.parse(bundle.getString("GO_TO_DATE"));
                    calendar.setTime(date);
                    this.day = calendar.get(Calendar.DAY_OF_MONTH);
                    this.gtdMonth = calendar.get(Calendar.MONTH);
                    this.gtdYear = calendar.get(Calendar.YEAR);
                } catch (ParseException e) {
                    day = 0;
                    gtdMonth = 0;
                    gtdYear = 0;
                }
                this.defaultCurrency = bundle.getString("PAYMENT_CURRENCY");
                this.lotSize = bundle.getString("LOT_SIZE");
                this.priceLimit = bundle.getFloat("ORDER_STOPLIMIT");
                this.ordTypeValue = bundle.getString("INSTRUMENT");

                // Original action, read by the buy-allowed check and by confirmOrder's choice of
                // limit.
                this.defaultStatus = bundle.getString("ORI_ACTION_TYPE");

                this.orderType = defaultOrdType;
                this.orderValidity = defaultValidity;
                this.paymentType = defaultPayment;
                this.currency = defaultCurrency;
                // The original trigger type and direction seed both the comparison values and the
                // current selections.
                this.bidCode = bundle.getString("TRIGGER_PRICE_TYPE");
                this.askCode = bundle.getString("TRIGGER_PRICE_DIRECTION");
                this.currencyValue = bidCode;
                this.selectedAskItem = askCode;

                this.priceValue = bundle.getFloat("ORDER_TRIGGER_STEP");
            }
            // A non-empty market code is saved as the trade exchange in preferences.
            if (this.marketCode != null && !this.marketCode.isEmpty()) {
                AppConfig.saveTradeExchange(this, prefs, this.marketCode);
            }

            // For example, LOT_SIZE 100 with lot view gives lotSize2 100, and without lot view
            // lotSize2 is 1. A missing size becomes 0, and the guarded divisions elsewhere then
            // give 0.
            lotSize = (lotSize == null) || (lotSize.trim().length() == 0) ? "0" : lotSize.trim();
            lotSize2 = AppConfig.settings.getViewQuantityMeasurement() == 1 ? Long.parseLong(lotSize) : 1L;
            lotSize3 = AppConfig.settings.getSecondaryLotUnitMode() == 1 ? Long.parseLong(lotSize) : 1L;

            // Revisions pre-fill the last* strings from the original, and orderQuantity becomes
            // the open quantity. For example, 1000 ordered, 300 matched and 700 open with lotSize2
            // 100 shows 7 lots.
            if (accountMode == 1) {
                lastPrice = String.valueOf(orderPrice);
                lastTriggerPrice = String.valueOf(priceLimit);
                lastSecondaryQuantity = String
                        .valueOf(lotSize2 == 0L ? 0L : disclosedQuantity / lotSize2);
                lastDisclosedQuantity = String.valueOf(lotSize2 == 0L ? 0L
                        : minQuantity / lotSize2);
                orderQuantity = unmatchedQuantity;
                lastQuantity = String.valueOf(lotSize2 != 0L
                        ? orderQuantity / lotSize2 : 0L);
            }

            this.dialogMessage = "";

            // Shared alert; each user replaces its message and button before showing it.
            alertDialog = new AlertDialog.Builder(this)
                    .setPositiveButton(
                            getResources().getString(R.string.dialog_button_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
            this.enabled = true;
            // initViews starts QuoteLoadTask2. Its onPostExecute runs on the main thread only
            // after onCreate returns, so the views looked up below exist by then.
            initViews();

            this.accountSwitcher = (ImageView) findViewById(R.id.detailViewImage);
            this.accountSwitcher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The trade socket is dropped before switching accounts unless it is meant to
                    // be kept; request code 1 brings the choice back to onActivityResult.
                    if (MainActivity.tradeSocket != null && !MainActivity.keepTradeSocket) {
                        MainActivity.tradeSocket.disconnect();
                    }
                    Intent intent = new Intent();
                    intent.putExtra("FILTER_BY_EXCHG", true);
                    intent.putExtra("EXCHANGE_CODE", holdings.getTradeExchangeCode());
                    intent.setClass(TradeActivity.this, SelectAccountActivity.class);
                    startActivityForResult(intent, 1);
                }
            });

            this.dateEdit = (EditText) findViewById(R.id.dateField);
            // A revision starts with a locked date; refreshValidityState unlocks it for GTD with
            // the V flag.
            if (this.accountMode == 1) {
                this.dateEdit.setEnabled(false);
            }
            // Click and focus both open the managed date picker. It is created once, with the date
            // at that moment, and then reused.
            this.dateEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(6);
                }
            });
            this.dateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener(){

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus)
                    {
                        showDialog(6);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These lookups sit outside the try, so they run even when handling the extras failed.
        this.stopLimitLayout = (RelativeLayout) findViewById(R.id.stopLimitLayout);
        this.discloseQtyLayout = (RelativeLayout) findViewById(R.id.discloseQtyLayout);
        this.minQtyLayout = (RelativeLayout) findViewById(R.id.minQtyLayout);

        if (DeviceUtil.isDerivative(altStockKey)) {
            loadDerivativeLabels();
        }

        triggerLabel = (TextView) findViewById(R.id.textStopLimit);
        gtdLayout = (RelativeLayout) findViewById(R.id.datePickerLayout);
        priceLayout = (RelativeLayout) findViewById(R.id.priceLayout);
        trailStepLayout = (RelativeLayout) findViewById(R.id.triggerStepLayout);
        amountEdit = (EventEditText) findViewById(R.id.triggerStepEditText);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the managed dialog for each id. The activity caches a built dialog per id, so
		// dialogs that read dialogMessage call removeDialog on close to be rebuilt with new text
		// next time. The success, no-account and display-message dialogs also close the screen.
		Dialog dialog = null;
		switch(id) {
			case DIALOG_INVALID_PRICE:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_price_title))
					.setMessage(getResources().getString(R.string.trade_invalid_price_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							priceField.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_PRICE_LESS:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_price_title))
					.setMessage(getResources().getString(R.string.trade_revise_less_price_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							priceField.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_PRICE_MORE:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_price_title))
					.setMessage(getResources().getString(R.string.trade_revise_more_price_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							priceField.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_QUANTITY:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_qty_title))
					.setMessage(getResources().getString(R.string.trade_invalid_qty_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							quantityField.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_QUANTITY_LESS:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_qty_title))
					.setMessage(getResources().getString(R.string.trade_revise_less_qty_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							quantityField.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_QUANTITY_MORE:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_qty_title))
					.setMessage(getResources().getString(R.string.trade_revise_more_qty_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							quantityField.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_PIN:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_pin_title))
					.setMessage(dialogMessage)
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
							removeDialog(DIALOG_INVALID_PIN);
						}
					})
					.create();
				break;
			case DIALOG_SUBMISSION_ERROR:
				dialog = new AlertDialog.Builder(this)
						.setTitle(getResources().getString(R.string.trade_submission_error_title))
						.setMessage(dialogMessage)
						.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								try {
								dialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
								removeDialog(DIALOG_SUBMISSION_ERROR);
							}
						})
						.create();
				break;
			case DIALOG_SUBMIT_SUCCEEDED:
				dialog = new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage(getResources().getString(R.string.trade_submit_success_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
							// A successful submission closes the order pad.
							finish();
						}
					})
					.create();
				break;
			case DIALOG_NO_ACCOUNT:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_no_account_title))
					.setMessage(getResources().getString(R.string.trade_no_account_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
							finish();
						}
					})
					.create();
				break;
			case DIALOG_DATE_PICKER:
				// The picker opens on the stored good-till-date parts.
				dialog = new DatePickerDialog(this, dateSetListener, gtdYear, gtdMonth, day);
				
				break;
			case DIALOG_DISPLAY_MESSAGE:
				dialog = new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage(dialogMessage)
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
							removeDialog(DIALOG_DISPLAY_MESSAGE);
							finish();
						}
					})
					.create();
				break;
			case DIALOG_NO_CHANGES:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_no_changes_title))
					.setMessage(getResources().getString(R.string.trade_no_changes_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							priceField.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_TRIGGER_PRICE:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_stoplimit_title))
					.setMessage(getResources().getString(R.string.trade_invalid_tr_price_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							priceEdit.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_TRIGGER_PRICE_LESS:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_stoplimit_title))
					.setMessage(getResources().getString(R.string.trade_revise_less_tr_price_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							priceEdit.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_TRIGGER_PRICE_MORE:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_stoplimit_title))
					.setMessage(getResources().getString(R.string.trade_revise_more_tr_price_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							priceEdit.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_PAYMENT_METHOD:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_payment_title))
					.setMessage(getResources().getString(R.string.trade_invalid_payment_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							paymentSpinner.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_PAYMENT_METHOD_SELL:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_payment_msg))
					.setMessage(getResources().getString(R.string.trade_invalid_payment_sell_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							paymentSpinner.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_DISPLAY_QUANTITY_LESS:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_dis_qty_title))
					.setMessage(getResources().getString(R.string.trade_revise_less_dis_qty_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							discloseQtyField.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_DISPLAY_QUANTITY_MORE:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_dis_qty_title))
					.setMessage(getResources().getString(R.string.trade_revise_more_dis_qty_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							discloseQtyField.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_MINIMUM_QUANTITY_LESS:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_min_qty_title))
					.setMessage(getResources().getString(R.string.trade_revise_less_min_qty_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							minQtyField.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_INVALID_MINIMUM_QUANTITY_MORE:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_invalid_min_qty_title))
					.setMessage(getResources().getString(R.string.trade_revise_more_min_qty_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							minQtyField.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_CONFIRM_SHORTSELL:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_short_sell_conf_title))
					.setMessage(dialogMessage)
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (MainActivity.sessionTimer != null && !MainActivity.sessionIdle) {
								MainActivity.sessionTimer.reset();
							}
							try {
							dialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
							removeDialog(DIALOG_CONFIRM_SHORTSELL);
							// shortSellConfirmed goes out as SHORT_SELL_IS_PROCEED on the resend
							// started below, with the previous ticket number.
							shortSellConfirmed = true;
							// take over the shared pending value once, then clear it
							if(AppConfig.pendingTradeValue != null){
								pendingValue = AppConfig.pendingTradeValue;
								AppConfig.pendingTradeValue = null;
							}
							startPinCheckTask();
						}
					})
					.setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (MainActivity.sessionTimer != null && !MainActivity.sessionIdle) {
								MainActivity.sessionTimer.reset();
							}
							try {
							dialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
							removeDialog(DIALOG_CONFIRM_SHORTSELL);
							shortSellConfirmed = false;
						}
					}).create();
				break;

			case DIALOG_CONFIRM_EXCEEDS_5BID:
				dialog = new AlertDialog.Builder(this)
						.setTitle(getResources().getString(R.string.trade_submission_warning_title))
						.setMessage(dialogMessage)
						.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if (MainActivity.sessionTimer != null && !MainActivity.sessionIdle) {
									MainActivity.sessionTimer.reset();
								}
								try {
								dialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
								// The resend carries EXCEED_5_BID_IS_PROCEED as true but, unlike
								// the short-sell case, gets a new ticket number.
								exceed5BidProceed = true;
								removeDialog(DIALOG_CONFIRM_EXCEEDS_5BID);
								startPinCheckTask();
							}
						})
						.setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if (MainActivity.sessionTimer != null && !MainActivity.sessionIdle) {
									MainActivity.sessionTimer.reset();
								}
								exceed5BidProceed = false;
								try {
								dialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
								removeDialog(DIALOG_CONFIRM_EXCEEDS_5BID);
							}
						}).create();
				break;

			case DIALOG_BUY_INSUFFICIENT:
				dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.trade_insufficient_title))
					.setMessage(getResources().getString(R.string.trade_insufficient_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
							dialog.dismiss();
							quantityField.requestFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.create();
				break;
			case DIALOG_BUY_INSUFFICIENT_REVISURE:
				AlertDialog.Builder buyInsufficientbuilder=new AlertDialog.Builder(this);
				buyInsufficientbuilder.setTitle(getResources().getString(R.string.trade_insufficient_title));
				TextView textMsg = new TextView(this);
				textMsg.setMovementMethod(LinkMovementMethod.getInstance());
				// The message is HTML with a help link; LinkMovementMethod makes the link
				// clickable.
				textMsg.setText(Html.fromHtml(getResources().getString(
						R.string.trade_insufficient_cut_msg)
						+ "<a href=\"https://www.broker.example/app/help.client.services.z?cat=01&subcat=01_03&subsubcat=8a3e938c4761fbe0014766fbe86b017d\">"
						+ getResources().getString(R.string.trade_insufficient_cut_faq)
						+ "</a> "));
				buyInsufficientbuilder.setView(textMsg);
				buyInsufficientbuilder.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
						dialog.dismiss();
						quantityField.requestFocus();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				dialog = buyInsufficientbuilder.create();
				break;
			case DIALOG_BUY_IDSS_NOT_ALLOWED:
				// Returned directly, skipping the shared return below.
				return new AlertDialog.Builder(this)
						.setTitle("Buy action not allowed")
						.setMessage("Buy Action not allowed for IDSS.")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								try {
								dialog.dismiss();
								quantityField.requestFocus();

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						})
						.create();
			case DIALOG_SELL_IDSS_NOT_ALLOWED:
				return new AlertDialog.Builder(this)
						.setTitle("Sell action not allowed")
						.setMessage("Sell Action not allowed for IDSS.")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								try {
									dialog.dismiss();
									quantityField.requestFocus();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						})
						.create();
			case DIALOG_BUY_MULTIPLE:
				return new AlertDialog.Builder(this)
						.setMessage(getResources().getString(R.string.trade_invalid_min_qty))
						.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								minQtyField.requestFocus();
							}
						})
						.create();

		}
		
		return dialog;
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the menu if it is open, otherwise the screen, and the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (sessionTimer != null) {
                if (!sessionIdle)
                    sessionTimer.reset();
            }

            if (menuController.isShowing())
                menuController.dismiss();
            else
                finish();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Pauses the shared quote sources while the screen is hidden; onResume resumes them.
        try {
            super.onPause();
            if (menuController.isShowing())
                menuController.dismiss();
            if (accountSession != null)
                accountSession.pause();
            if (loginTask != null)
                loginTask.pause();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // Re-establishes state each time the screen shows: preferences, the trade account, the
        // exchange in holdings, the order flags, both quote sources, the session manager and the
        // password validator. It then fetches limits and reapplies the order type, validity and
        // row visibility. From the second resume on it also runs refreshView.
        try {
            super.onResume();

            appContext = this;

            if (sessionTimer != null) {
                if (sessionTimer.isPaused())
                    sessionTimer.resume();
            }

            userParam = prefs.getString("ATP_USER_PARAM", null);
            senderCode = prefs.getString("SENDER_CODE", null);
            String[] codes = new String[1];
            codes[0] = symbolCode;

            List<TradeAccount> accounts = ((StockApplication) getApplication()).getTradeAccounts();
            // No account list shows dialog 5, which closes the screen.
            if (accounts == null) {
                showDialog(5);
            } else {
                if (AppConfig.currentAccount == null)
                    accountInfo = accounts.get(0);
                else
                    accountInfo = AppConfig.currentAccount;

                if (accountInfo == null) {
                    showDialog(5);
                }
            }

            // There is no break, so the last matching exchange wins. An exchange matches by trade
            // code against marketCode or altStockKey, or by mapped exchange code against the
            // suffix.
            for (Exchange exchange : ((StockApplication) getApplication()).getExchanges()) {
                if ((exchange.getTradeExchangeCode() != null && exchange.getTradeExchangeCode().equals(marketCode)) || (exchange.getTradeExchangeCode() != null && exchange.getTradeExchangeCode().equals(altStockKey))) {
                    holdings = exchange;
                } else if ((exchange.getExchangeCode() != null && currentSymbol.equals(DeviceUtil.mapExchangeCode(exchange.getExchangeCode())))) {
                    holdings = exchange;
                }
            }

            // All flags are cleared and re-read, so a changed exchange does not keep old flags.
            hasPFlag = hasQFlag = hasOFlag = hasRFlag = hasDFlag = hasVFlag = hasMFlag = hasYFlag = hasTFlag = hasEFlag = hasFFlag = false;
            hasMinPrice = hasMaxPrice = hasMinQuantity = hasMaxQuantity = hasDPlusFlag = hasDMinusFlag = false;

            // Read the order field flags of the selected exchange
            String[] pFlags = holdings.getOrderFlags().toArray(new String[holdings.getOrderFlags().size()]);
            // Each flag string counts for the first of P, Q, D, M, O, V, Y and T that it contains,
            // and the exact strings P+, P-, Q+, Q-, D+ and D- also set the bounds. For example, Q-
            // sets hasQFlag and hasMaxQuantity, while a string holding both P and Q counts only as
            // P.
            for (int i = 0; i < pFlags.length; i++) {
                if (pFlags[i].contains("P")) {
                    hasPFlag = true;
                    if (pFlags[i].equals("P+")) {
                        hasMinPrice = true;
                    } else if (pFlags[i].equals("P-")) {
                        hasMaxPrice = true;
                    }
                } else if (pFlags[i].contains("Q")) {
                    hasQFlag = true;
                    if (pFlags[i].equals("Q+")) {
                        hasMinQuantity = true;
                    } else if (pFlags[i].equals("Q-")) {
                        hasMaxQuantity = true;
                    }
                } else if (pFlags[i].contains("D")) {
                    hasDFlag = true;
                    if (pFlags[i].equals("D+")) {
                        hasDPlusFlag = true;
                    } else if (pFlags[i].equals("D-")) {
                        hasDMinusFlag = true;
                    }
                } else if (pFlags[i].contains("M")) {
                    hasMFlag = true;
                } else if (pFlags[i].contains("O")) {
                    hasOFlag = true;
                } else if (pFlags[i].contains("V")) {
                    hasVFlag = true;
                } else if (pFlags[i].contains("Y")) {
                    hasYFlag = true;
                } else if (pFlags[i].contains("T")) {
                    hasTFlag = true;
                }
            }

            // The quote stream is shared through the application. It is reused, and resumed if
            // paused, or created and started when absent, unless the app is exiting.
            QuoteStream appLoginVerification = ((StockApplication) getApplication()).getQuoteStream();
            loginTask = appLoginVerification;
            if (appLoginVerification == null) {
                if (AppConfig.appExiting) {
                    finish();
                    return;
                } else {
                    loginTask = new QuoteStream(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));
                    if (AppConfig.settings.isUserParamInBytes())
                        loginTask.setUserParamBytes(AppConfig.userParamBytes);
                    loginTask.start();
                    ((StockApplication) getApplication()).setQuoteStream(loginTask);
                }
            } else if (appLoginVerification.isPaused()) {
                loginTask.setListener(this);
                loginTask.resume();
            }
            loginTask.setListener(this);

            accountSession = ((StockApplication) getApplication()).getQuoteRefresher();
            if (accountSession == null) {
                if (AppConfig.appExiting) {
                    finish();
                    return;
                } else {
                    // The refresh rate defaults to 5 when no preference is stored.
                    int refreshRate = prefs.getInt("REFRESH_RATE", 5);
                    accountSession = new QuoteRefresher2(AppConfig.qcSession.getServer(), codes, refreshRate);
                    accountSession.start();
                    ((StockApplication) getApplication()).setQuoteRefresher(accountSession);
                }
            }

            accountSession.setListener(this);
            // The shared refresher is narrowed to this symbol.
            accountSession.setStockCodes(codes);

            if (accountSession.isPaused())
                accountSession.resume();

            if (StockApplication.getSessionManager() == null) {
                if (AppConfig.appExiting) {
                    finish();
                    return;
                } else {
                    ((StockApplication) getApplication()).setSessionManager(new AppSettings());
                }
            }
            StockApplication.getSessionManager().attachActivity(this);

            if (StockApplication.getPasswordValidator() == null) {
                if (AppConfig.appExiting) {
                    finish();
                    return;
                } else {
                    ((StockApplication) getApplication()).setPasswordValidator(new TradePasswordValidator());
                }
            }
            StockApplication.getPasswordValidator().attachActivity(this);

            // Limits are fetched on every resume.
            new TradeLimitTask().execute(new Void[0]);

            List<TradeAccount> getAccounts = ((StockApplication) getApplication()).getTradeAccounts();
            // The switcher shows only for new orders with more than one account.
            if (accountMode != 1) {
                if (getAccounts.size() > 1) {
                    accountSwitcher.setVisibility(View.VISIBLE);
                } else {
                    accountSwitcher.setVisibility(View.GONE);
                }
            } else {
                accountSwitcher.setVisibility(View.GONE);
            }

            if (accountMode == 0) {
                // TYPE_NULL keeps the keyboard away, so the date is only picked through the
                // dialog.
                dateEdit.setInputType(InputType.TYPE_NULL);
            }

            bidItems = holdings.getTriggerTypes();
            accountList = holdings.getAccountList();
            bidLayout = (LinearLayout) findViewById(R.id.triggerTypeLayout);
            askLayout = (LinearLayout) findViewById(R.id.triggerDirectionLayout);
            triggerTypeSpinner = (Spinner) findViewById(R.id.spnTriggerType);
            triggerDirectionSpinner = (Spinner) findViewById(R.id.spnTriggerDirection);

            selectSpinnerItems();

            // The order matters: the order type rule sets the validity spinner and fields,
            // refreshValidityState then sets the date, and updateRowVisibility decides which rows
            // show.
            toggleRelatedOrderTypeView();
            refreshValidityState();

            TextView tvQuantityLabel = (TextView) findViewById(R.id.tvQuantityLabel);
            // The caption is the quantity label followed by the lot size, for example (x100).
            tvQuantityLabel.setText((quantityLabel) + ("(x" + lotSize + ")"));

            updateRowVisibility();

            // The first resume follows onCreate and leaves the first refreshView to QuoteLoadTask,
            // which runs it while the loading dialog is still up.
            if (enabled)
                enabled = false;
            else
                refreshView();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onAuthSuccess(boolean connectivityResponse, String availDepthCode) {
        // Passed authentication continues as the buttons do: the PIN dialog when a PIN is required
        // and not saved, otherwise confirmOrder with the saved token.
        StockApplication app = (StockApplication) getApplication();

        if (AppConfig.settings.isPinRequired() && !app.isTradePinSaved())
            showPinDialog();
        else {
            sessionToken = app.getTradeToken();
            confirmOrder();
        }
    }

    @Override
    public void onAuthFailure(boolean connectivityResponse, String statusCode) {
        StockApplication app = (StockApplication) getApplication();

        // A failure also clears the authenticated flag, then continues in the same way.
        AppConfig.sessionAuth.setAuthenticated(false);

        if (AppConfig.settings.isPinRequired() && !app.isTradePinSaved())
            showPinDialog();
        else {
            sessionToken = app.getTradeToken();
            confirmOrder();
        }
    }

    @Override
    public void onTextEvent(EventEditText v, String text) {
    }

    /**
     * Loads depth for the symbol. onPreExecute copies the current levels. The background step
     * fetches image depth or an image quote with retries and parses it into orderLines.
     * onPostExecute hands the old and new levels to updateBidAskTable, where an empty copy means a
     * full table rebuild.
     */
    private class QuoteLoadTask extends AsyncTask<View, Void, Boolean> {
        private Exception error = null;
        private List<DepthLevel> quoteList = new ArrayList<DepthLevel>();
        private boolean inProgress = false;

        @Override
        protected Boolean doInBackground(View... args) {
            String response = null;
            String[] tickers = {symbolCode};

            try {
                if (AppConfig.settings.isImageDepthMode()) {
                    response = QcHttpConnectUtil.getImageDepth(symbolCode, AppConfig.getMarketCode(currentSymbol));

                    // Up to AppConfig.maxRetries extra attempts while the reply is null; for
                    // example, 3 means at most 4 requests from a fresh counter.
                    while (retryCount < AppConfig.maxRetries && response == null) {
                        retryCount++;
                        response = QcHttpConnectUtil.getImageDepth(symbolCode, AppConfig.getMarketCode(currentSymbol));
                    }

                    retryCount = 0;

                    if (response == null)
                        throw new Exception("ERROR_1035-Fail To Get Quote Details.\nPlease try again later.\nThanks.");

                    // orderLines is reassigned here rather than cleared, so the copy taken in
                    // onPreExecute keeps the previous levels.
                    orderLines = QuoteParser.parseImageDepth(response);
                } else {
                    response = QcHttpConnectUtil.getImageQuote(tickers, 2);
                    while (retryCount < AppConfig.maxRetries && response == null) {
                        retryCount++;
                        response = QcHttpConnectUtil.getImageQuote(tickers, 2);
                    }

                    retryCount = 0;

                    if (response == null)
                        throw new Exception("ERROR_1035-Fail To Get Quote Details.\nPlease try again later.\nThanks.");

                    orderLines = QuoteParser.parseDepthFromQuote(response, AppConfig.getMarketCode(currentSymbol));
                }

            } catch (Exception ex) {
                error = ex;
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if (error != null) {
                    alertDialog.setMessage(error.getMessage());
                    alertDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    if (!isFinishing())
                        alertDialog.show();

                    error = null;
                    return;
                }

                // If the loading dialog was already up at the start, this is the first load after
                // QuoteLoadTask2: refreshView fills the form, then the dialog is closed.
                if (progressDialog != null && progressDialog.isShowing() && inProgress) {
                    refreshView();
                    progressDialog.dismiss();
                    inProgress = false;
                }

                updateBidAskTable(quoteList, orderLines);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // Keep a copy of the previous depth lines to compare against the new ones
            if (orderLines != null) {
                // Only references are copied; the old level objects stay as they were for
                // comparison.
                for (DepthLevel orderObj : orderLines) {
                    quoteList.add(orderObj);
                }
            }

            // Records whether another task's dialog was already up; only then does onPostExecute
            // refresh the form and dismiss it.
            if (progressDialog != null && progressDialog.isShowing())
                inProgress = true;
        }
    }

    /**
     * Fetches the trading limits for the account, payment type and currency, retrying null
     * replies, and shows them through showTradeLimits. A null reply after the retries becomes an
     * error whose text depends on AppConfig's network and session error counts. An authentication
     * failure stops the polling threads and ends in the key-expired handling.
     */
    private class TradeLimitTask extends AsyncTask<Void, Void, String> {
        private Exception error = null;
        private boolean inProgress = false;
        private boolean sessionInvalid = false;

        @Override
        protected String doInBackground(Void... args) {
            // The parameters identify the user, the account, and the payment type and currency
            // whose limits are wanted.
            Map<String, Object> params = new HashMap<String, Object>();
            if (AppConfig.settings.isUserParamInBytes())
                params.put("USERPARAMINBYTE", AppConfig.userParamBytes);
            else
                params.put("USERPARAM", userParam);

            params.put("SENDER_CODE", senderCode);
            params.put("ACCOUNT_NO", accountInfo.getAccountNo());
            params.put("CLIENT_CODE", accountInfo.getClientCode());
            params.put("BROKER_CODE", accountInfo.getBrokerCode());
            params.put("BRANCH_CODE", accountInfo.getBranchCode());
            params.put("EXCHANGE_CODE", accountInfo.getExchangeCode());
            params.put("PAYMENT_TYPE", paymentType);
            params.put("PAYMENT_CURRENCY", currency);

            String response = null;
            try {
                response = ApiClient.fetchTradeLimit(params);

                while (retryCount < AppConfig.maxRetries && response == null) {
                    retryCount++;
                    response = ApiClient.fetchTradeLimit(params);
                }

                retryCount = 0;

                if (response == null) {
                    if (AppConfig.networkErrorCount >= AppConfig.maxRetries)
                        throw new Exception("ERROR_9983-Network connection interrupted, please check your network and try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
                    else if (AppConfig.sessionErrorCount >= AppConfig.maxRetries)
                        throw new Exception("ERROR_9982-Sorry. We have lost your session, please try to login again");
                    else
                        throw new Exception("ERROR_1014-Fail To Get Trade Limit.\nPlease try again later.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
                }
            } catch (FailedAuthenicationException ex) {
                sessionInvalid = true;
                LoadingIndicator pollingThread = LoginActivity.pollingThread;
                if (pollingThread != null) {
                    pollingThread.stop();
                }
                QuoteRefresher2 quoteStreamer = LoginActivity.quoteStreamer;
                if (quoteStreamer != null) {
                    quoteStreamer.stop();
                }
                error = ex;
            } catch (Exception ex) {
                error = ex;
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Only dismisses the dialog this task showed.
                if (progressDialog != null && progressDialog.isShowing() && inProgress) {
                    progressDialog.dismiss();
                    inProgress = false;
                }

                if (sessionInvalid) {
                    showEncryptionKeyExpired();
                    return;
                }

                if (result == null || error != null) {
                    // The session-expired case is recognised by its exact message text.
                    boolean isSessionExpired = (error.getMessage().equalsIgnoreCase("ERROR_9982-Sorry. We have lost your session, please try to login again"));
                    setDialogButtons(alertDialog, error.getMessage(), isSessionExpired);
                    if (!isFinishing() && !AppConfig.appExiting) {
                        alertDialog.setCanceledOnTouchOutside(false);
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                        alertDialog.show();
                    }

                    error = null;
                    return;
                }

                accountBalance = accountInfo.getBranchCode() + " - " + accountInfo.getAccountNo() + "-" + accountInfo.getClientName().toUpperCase();

                limitTable = (TableLayout) findViewById(R.id.limitTable);
                limitTable.removeAllViews();

                addLimitRow(getResources().getString(R.string.trade_limit_account), accountBalance);

                // The reply is parsed into the key-value map that showTradeLimits and confirmOrder
                // read.
                limitValues = ResponseParser.parseKeyValues(result);

                showTradeLimits();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Void... args) {
            try {
                if (!progressDialog.isShowing()) {
                    progressDialog.setMessage(getResources().getString(R.string.trade_progress_refresh_client));

                    if (!isFinishing()) {
                        progressDialog.show();
                        inProgress = true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                if (!progressDialog.isShowing()) {
                    progressDialog.setMessage(getResources().getString(R.string.trade_progress_refresh_client));

                    if (!isFinishing()) {
                        progressDialog.show();
                        inProgress = true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Inverse of actionToIndex; other codes give null.
     */
    private String actionLabel(int action) {
        switch (action) {
            case 0:
                return "Buy";
            case 1:
                return "Sell";
            case 2:
                return "Revise";
            case 3:
                return "Cancel";
            default:
                return null;
        }
    }

	/**
	 * Loads the symbol's quote with retries, fills it with the current depth and stores it in
	 * account, all in the background. onPostExecute then sets allLabel, runs setupViews and starts
	 * QuoteLoadTask. On failure it shows the error with an OK button that closes the screen.
	 */
	private class QuoteLoadTask2 extends AsyncTask<View, Void, String> {

		private Exception error = null;
		private boolean progressShowing = false;

		@Override
		protected String doInBackground(View... params) {
			String resultSet = null;
			String[] symbolCodes = new String[] { symbolCode };
			try {
				resultSet = QcHttpConnectUtil.getImageQuote(symbolCodes, 3);
				while (retryCount < AppConfig.maxRetries && resultSet == null) {
					retryCount = retryCount + 1;
					resultSet = QcHttpConnectUtil.getImageQuote(symbolCodes, 3);
				}
				retryCount = 0;
				if (resultSet == null) {
					throw new Exception("ERROR_1035-Fail To Get Quote Details.\nPlease try again later.\nThanks.");
				}
			}
			catch (Exception e) {
				error = e;
			}
			// Only a fetched reply is parsed; otherwise account keeps its old value.
			if (resultSet != null) {
				StockQuote2 parseResult = QuoteParser.parseQuote(resultSet);
				fillOrderFromQuotes(parseResult);
				account = parseResult;		
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (error != null) {
					if (progressDialog != null && progressDialog.isShowing() && progressShowing) {
						progressDialog.dismiss();
						progressShowing = false;
					}
					alertDialog.setMessage(error.getMessage());
					alertDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
					if (!isFinishing())
					{
						alertDialog.show();	
					}
						
					error = null;

					return;
				}

				allLabel = account.getCode();
				if (allLabel != null)
					allLabel = allLabel.trim();

				setupViews();
				// The loading dialog is left up. QuoteLoadTask sees it in onPreExecute, so its
				// onPostExecute runs refreshView and dismisses it.
				if (progressDialog != null && progressDialog.isShowing() && progressShowing) {
					progressShowing = false;
				}
				
				// Marginable symbols in a known market get the short-sell box, captioned with
				// defaultExchange, when push is enabled.
				if (!DeviceUtil.isNullOrEmpty(marketCode) && accountMode == 0 && account.isMarginable() && AppConfig.isPushEnabled){
					shortSellCheckBox.setVisibility(View.VISIBLE);
					shortSellCheckBox.setText(defaultExchange);
				}
				
				new QuoteLoadTask().execute();
				

			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			try {
				if (!progressDialog.isShowing()) {
					progressDialog.setMessage(getResources().getString(R.string.trade_progress_loading_stock_details));
					if (!isFinishing())
					{
						progressDialog.show();
						progressShowing = true;	
					}
					
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				if (!progressDialog.isShowing()) {
					progressDialog.setMessage(getResources().getString(R.string.trade_progress_loading_stock_details));
					if (!isFinishing())
					{
						progressDialog.show();
						progressShowing = true;	
					}
					
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends the order. onPreExecute reads the form on the main thread. doInBackground builds the
	 * request, converting lots to units and attaching a ticket number, and retries null replies.
	 * onPostExecute reads the reply text and picks a dialog. An authentication failure is returned
	 * as the result after the quote sources are stopped.
	 */
	private class SubmitOrderTask extends AsyncTask<Void, Void, Exception> {

		private boolean progressShowing = false;
		private String response = null;
		private String price;
		private String quantity;
		private String minimumQuantity;
		private String disclosedQuantity;
		private String stopLimit;
		private String expiryDate;
		private boolean minimumQuantityEnabled = false;
		private boolean disclosedQuantityEnabled = false;
		private boolean shortSellAware = false;
		private boolean privateOrder = false;
		private boolean triggerPriceTypeEnabled = false;
		private boolean triggerPriceDirectionEnabled = false;
		
		@Override
		protected Exception doInBackground(Void... params) {
			Map<String, Object> request = new HashMap<String, Object>();
			try {
				if (AppConfig.settings.isUserParamInBytes()){
					request.put("USERPARAMINBYTE", AppConfig.userParamBytes);
				}
				else {
					request.put("USERPARAM", userParam);
				}
				// A ticket handed back by the short-sell confirmation is reused; otherwise a new
				// UUID is made. It is also left in AppConfig.pendingTradeValue for that handback.
				pendingValue = (pendingValue == null) ? UUID.randomUUID().toString() : pendingValue;
				AppConfig.pendingTradeValue = pendingValue;
				request.put("TICKET_NO", pendingValue);
				request.put("SENDER_CODE", senderCode);
				request.put("BROKER_CODE", accountInfo.getBrokerCode());
				request.put("CLIENT_CODE", accountInfo.getClientCode());
				request.put("ACCOUNT_NO", accountInfo.getAccountNo());
				request.put("ACTION_CODE", actionLabel(actionCode));
				// The exchange suffix is replaced by marketCode, so XYZ.ABD with marketCode AB is
				// sent as XYZ.AB; a symbol with no dot throws here.
				request.put("SYMBOL_CODE", symbolCode.substring(0, symbolCode.lastIndexOf(".")).concat(".").concat(marketCode));
				request.put("ORDER_TIMESTAMP", NumberFormatter.formatDate(new Date(), "yyyyMMddhhmmss.S"));
				if (quantity.length() == 0)
					quantity = "0";
				// For example, 5 lots with lotSize2 100 send 500.
				quantity = String.valueOf(Long.parseLong(quantity) * lotSize2);
				request.put("ORDER_QUANTITY", quantity);

				// Disabled quantity fields send an empty string rather than 0.
				if (minimumQuantityEnabled) {
					if (minimumQuantity.length() == 0) {
						minimumQuantity = "0";
					}
					minimumQuantity = String.valueOf(Long.parseLong(minimumQuantity) * lotSize2);
					request.put("MINIMUM_QUANTITY", minimumQuantity);
				}
				else {
					request.put("MINIMUM_QUANTITY", "");
				}

				if (disclosedQuantityEnabled) {
					if (disclosedQuantity.length() == 0) {
						disclosedQuantity = "0";
					}
					disclosedQuantity = String.valueOf(Long.parseLong(disclosedQuantity) * lotSize2);
					request.put("DISCLOSED_QUANTITY", disclosedQuantity);
				}
				else {
					request.put("DISCLOSED_QUANTITY", "");
				}
				request.put("ORDER_SOURCE", "W");
				request.put("BRANCH_CODE", accountInfo.getBranchCode());
				request.put("EXCHANGE_CODE", accountInfo.getExchangeCode());
				request.put("TRADING_PIN", sessionToken);
				if (price.length() == 0) {
					price = "0";
				}
				else {
					price = String.valueOf(Float.parseFloat(price));
				}
				request.put("ORDER_PRICE", price);

				// Only stop and trailing types send a stop limit; other types send it blank.
				if (orderType.equalsIgnoreCase("StopLimit") || orderType.equalsIgnoreCase("Stop") || orderType.equalsIgnoreCase("TrailStopPercent") || orderType.equalsIgnoreCase("TrailStopSteps")) {
					if (stopLimit.length() == 0) {
						stopLimit = "0";
					}
					else {
						stopLimit = String.valueOf(Float.parseFloat(stopLimit));
					}
					request.put("ORDER_STOPLIMIT", stopLimit);
				}
				else {
					request.put("ORDER_STOPLIMIT", "");
				}

				if (orderType.equalsIgnoreCase("TrailStopPercent") || orderType.equalsIgnoreCase("TrailStopSteps")) {
					request.put("ORDER_TRIGGER_STEP", amountEdit.getText().toString().trim());
				}

				request.put("ORDER_TYPE", orderType);
				request.put("ORDER_VALIDITY", orderValidity);
				request.put("PAYMENT_TYPE", paymentType);
				request.put("CURRENCY", currency);
				// Revise and Cancel name the order they change.
				if (actionCode == 2 || actionCode == 3) {
					request.put("ORDER_NO", orderNo);
					request.put("ORDER_FIXED_NO", orderFixedNo);
					request.put("ORDER_MATCHED_QTY", matchedQuantity);
				}
				
				// GTD sends the picked date as the expiry timestamp.
				if (orderValidity.equals("GTD")) {
					String orderExpiryDate = NumberFormatter.formatDate(NumberFormatter.parseDate(expiryDate, "dd-MM-yyyy"), "yyyyMMddhhmmss.S");
					request.put("ORDER_EXPIRY_DATE", orderExpiryDate);
				}
				request.put("SHORT_SELL_IS_PROCEED", shortSellConfirmed);
				request.put("EXCEED_5_BID_IS_PROCEED", exceed5BidProceed);
				request.put("SHORT_SELL_IS_AWARE", shortSellAware);
				// The private flag is sent only when true.
				if (privateOrder)
					request.put("IS_PRIVATE_ORDER", privateOrder);
				
				if (triggerPriceTypeEnabled && currencyValue != null && currencyValue.length() > 0){
					request.put("TRIGGER_PRICE_TYPE", currencyValue);
				}
				
				if (triggerPriceDirectionEnabled && selectedAskItem != null && selectedAskItem.length() > 0){
					request.put("TRIGGER_PRICE_DIRECTION", selectedAskItem);
				}
						
				if (externalOrderSource != null && externalOrderSource.length() > 0){
					request.put("EXTERNAL_ORDER_SOURCE", externalOrderSource);
				}

				response = QcHttpConnectUtil.getRequestIDSS(request);
				while (retryCount < AppConfig.maxRetries && response == null) {
					retryCount = retryCount + 1;
					response = QcHttpConnectUtil.getRequestIDSS(request);
				}
				retryCount = 0;
				if (response == null) {
					throw new Exception("ERROR_1013-Fail To Trade.\nPlease try again later.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
				}
			}
			catch (FailedAuthenicationException e) {
				// An authentication failure stops both quote sources and the polling thread and
				// clears the ticket; onPostExecute then shows the key-expired message.
				e.printStackTrace();
				if (accountSession != null)
					accountSession.stop();

				if (loginTask != null)
					loginTask.stop();

				if (LoginActivity.pollingThread != null)
					LoginActivity.pollingThread.stop();

				pendingValue = null;
				return e;
			}
			catch (Exception e) {
				e.printStackTrace();
				// Other failures put their message in response, so onPostExecute runs it through
				// the same ERROR checks as a server reply; a null message gives the unconfirmed
				// dialog.
				response = e.getMessage();
				pendingValue = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Exception result) {
			super.onPostExecute(result);
			try {
				if (progressDialog != null && progressDialog.isShowing() && progressShowing) {
					progressDialog.dismiss();
					progressShowing = false;
				}

				if (menuController.isShowing()) {
					menuController.dismiss();
				}

				if (result != null) {
					showEncryptionKeyExpired();
					return;
				}

				// No reply text leaves the order state unknown, so dialog 7 shows the unconfirmed
				// message.
				if (response == null) {
					dialogMessage = "Unable to receive confirmation from the server. Your order may not have been submitted successfully. \nPlease verify your order status or check with your Trading Representative before re-submitting the order.";
					showDialog(7);
				}
				else {
					// Checks run in order and the first match wins: an error mentioning PIN,
					// errors with 513 or 510, errors with 502 or warnings with 50 (short-sell
					// confirmation), errors with 509 in the first 15 characters (dialog 23), any
					// other error, and then the non-error cases.
					if (response.toUpperCase().indexOf("ERROR") != -1 && response.toUpperCase().indexOf("PIN") != -1) { // trading pin issue
						dialogMessage = ResponseParser.getErrorMessage(response);
						showDialog(2);
						((StockApplication) getApplication()).setSessionActive(false);
					}
					else if (response.toUpperCase().indexOf("ERROR") != -1 && response.indexOf("513") != -1) {
						// The message is the part after the first ||, cut at the first line break;
						// for example, ERROR||text\r\nmore gives text.
						dialogMessage = response.split("\\|\\|")[1];
						dialogMessage = dialogMessage.split("\r\n")[0];
						showDialog(3);
					}
					else if (response.toUpperCase().indexOf("ERROR") != -1 && response.indexOf("510") != -1) {
						dialogMessage = response.split("\\|\\|")[1];
						dialogMessage = dialogMessage.split("\r\n")[0];
						showDialog(3);
					}
					else if (response.toUpperCase().indexOf("ERROR") != -1 && response.indexOf("502") != -1 || response.toUpperCase().indexOf("WARNING") != -1 && response.indexOf("50") != -1) {
						dialogMessage = response.split("\\|\\|")[1];
						dialogMessage = dialogMessage.split("\r\n")[0];
						showDialog(15);
					}
					else if (response.toUpperCase().indexOf("ERROR") != -1 && response.indexOf("509") != -1 && response.indexOf("509") < 15) {
						dialogMessage = response.split("\\|\\|")[1];
						showDialog(23);
					}
					else if (response.toUpperCase().indexOf("ERROR") != -1) {
						dialogMessage = ResponseParser.getErrorMessage(response);
						showDialog(3);
					}
					else {
						// A non-error reply that still yields a message is shown. Otherwise
						// success requires the reply to contain the ticket number, ignoring case.
						String orderReference = ResponseParser.getErrorMessage(response);
						if (orderReference != null) {
							dialogMessage = orderReference;
							showDialog(7);
						}
						else if (response.toLowerCase().indexOf(pendingValue.toLowerCase()) != -1) {
							showDialog(4);
						}
						else { // response does not carry the ticket number
							dialogMessage = "Unable to receive confirmation from the server. Your order may not have been submitted successfully. \nPlease verify your order status or check with your Trading Representative before re-submitting the order.";
							showDialog(7);
						}
					}
				}

				// Reset after any handled reply; AppConfig.pendingTradeValue keeps the ticket for
				// a short-sell resend.
				pendingValue = null;
				AppConfig.currentAccount = accountInfo;
				shortSellConfirmed = false;
				exceed5BidProceed = false;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			try {
				if (!progressDialog.isShowing()) {
					progressDialog.setMessage(getResources().getString(R.string.trade_progress_submitting_order));
					if (!isFinishing())
					{	
						progressDialog.show();
						progressShowing = true;	
					}

				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				if (!progressDialog.isShowing()) {
					progressDialog.setMessage(getResources().getString(R.string.trade_progress_submitting_order));
					if (!isFinishing())
					{	
						progressDialog.show();
						progressShowing = true;	
					}

				}

				// All form values are captured here on the main thread, and doInBackground works
				// from these copies.
				price = priceField.getText().toString().replace(",", "").trim();
				if (price.length() == 0) {
					price = "0";
				}
				else {
					price = String.valueOf(Float.parseFloat(price));
				}

				quantity = quantityField.getText().toString().replace(",", "").trim();
				minimumQuantity = minQtyField.getText().toString().replace(",", "").trim();
				disclosedQuantity = discloseQtyField.getText().toString().replace(",", "").trim();
				stopLimit = priceEdit.getText().toString().replace(",", "").trim();
				expiryDate = dateEdit.getText().toString().trim();
				minimumQuantityEnabled = minQtyField.isEnabled();
				disclosedQuantityEnabled = discloseQtyField.isEnabled();
				shortSellAware = shortSellCheckBox.isChecked();
				
				// The private order flag is read only when its box is visible; otherwise it stays
				// false.
				if (privateOrderCheckBox.getVisibility() == View.VISIBLE)
					privateOrder = privateOrderCheckBox.isChecked();
				
				// Trigger type and direction are sent only when their spinners are visible and
				// enabled, and the stored selection is refreshed from the spinner.
				if (triggerTypeSpinner.getVisibility() == View.VISIBLE && triggerTypeSpinner.isEnabled()){
					triggerPriceTypeEnabled = true;
					currencyValue = triggerTypeSpinner.getSelectedItem().toString();
				}
				
				if (triggerDirectionSpinner.getVisibility() == View.VISIBLE && triggerDirectionSpinner.isEnabled()){
					triggerPriceDirectionEnabled = true;
					selectedAskItem = triggerDirectionSpinner.getSelectedItem().toString();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}

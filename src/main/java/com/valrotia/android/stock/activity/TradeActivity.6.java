package com.valrotia.android.stock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.EventEditText;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.model.DepthLevel;
import com.valrotia.android.stock.model.Exchange;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.model.TradeAccount;
import com.valrotia.android.stock.util.DeviceUtil;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import ph.com.utrade.stock.R;

/*
 * Order pad screen for placing new orders and revising existing ones.
 */
public class TradeActivity
    extends MainActivity
    implements QuoteRefresher2.QuoteListener, EventEditText.EventEditTextListener, QuoteStream.QuoteListener
{

    // Form components.

    private TextView                  askPriceLabel;
    private TextView                  askSizeLabel;
    private TextView                  triggerLabel;
    private EditText                  dateEdit;
    private EventEditText             priceField;
    private EventEditText             amountEdit;
    private ImageView                 accountIcon;
    private ImageView                 accountSwitcher;
    private CheckBox                  privateOrderCheckBox;
    private CheckBox                  shortSellCheckBox;
    private RelativeLayout            stopLimitLayout;
    private RelativeLayout            discloseQtyLayout;
    private RelativeLayout            minQtyLayout;
    private RelativeLayout            datePickerLayout;
    private RelativeLayout            triggerStepLayout;
    private ProgressDialog            progressDialog;
    private AlertDialog               alertDialog;

    // Order components.

    private String                    symbolCode;
    private String                    exchangeCode = null;
    private String                    symbolExchangeCode = null;
    private String                    tradeExchangeCode = null;
    private String                    bidAskPrice;
    private String                    bidAskQty;
    private String                    instrument;
    private String                    lotSize;
    private StockQuote2               stockInfo;
    private Exchange                  tradeExchange;
    private TradeAccount              tradeAccount;
    private String                    sessionToken;
    private String                    externalOrderSource = null;
    private int                       externalOrderQty = 0;
    private String                    actionCode;
    private int                       orderPadType;
    private int                       orderDetailType;
    private boolean                   payableWithCpf;
    private int                       bidSizeMode;
    private int                       askSizeMode;
    private int                       priceMode;
    private int                       sizeMode;

    private String                    orderNo;
    private String                    orderFixedNo;
    private float                     orderPrice;
    private float                     stopLimitPrice;
    private long                      orderQuantity;
    private long                      matchedQuantity;
    private long                      disclosedQuantity;
    private long                      minimumQuantity;
    private long                      unmatchedQuantity;
    private String                    defaultPayment;
    private String                    defaultOrdType;
    private String                    defaultValidity;
    private String                    defaultCurrency;
    private String                    originalActionType;
    private String                    ticketNo = null;
    private Calendar                  calendar;
    private int                       day;
    private int                       gtdMonth;
    private int                       gtdYear;
    private String                    triggerPriceType;
    private String                    triggerPriceDirection;
    private String                    selectedTriggerPriceType;
    private String                    selectedTriggerPriceDirection;
    private float                     triggerStep;

    private String                    orderType;
    private String                    orderValidity;
    private String                    paymentType;
    private String                    paymentCurrency;
    private String                    currency;
    private String                    dialogMessage;
    private boolean                   orderConfirmed;

    private String                    quantityLabel;
    private String                    orderQtyUnitLabel;
    private String                    orderQtyLotLabel;
    private String                    disclosedQtyUnitLabel;
    private String                    disclosedQtyLotLabel;
    private String                    minQtyUnitLabel;
    private String                    minQtyLotLabel;

    private List<DepthLevel>          quoteItems = new ArrayList<>();
    private String                    initialQuantity = null;
    private String                    initialDisclosedQty = null;
    private String                    initialMinimumQty = null;
    private String                    initialPrice = null;
    private String                    initialStopLimit = null;
    private boolean                   enabled = true;
    /**
     * Divisor between units and displayed quantities. It stays at 1 unless lot mode is on.
     */
    private long                      lotMultiplier = 1L;
    private long                      secondaryLotMultiplier = 1L;
    private boolean                   omitFractional = false;
    private boolean                   finished = false;
    private Double                    defaultPrice = 0.0;

    /**
     * Copies up to three depth levels into the given quote.
     */
    public StockQuote2 fillOrderFromQuotes(StockQuote2 order) {
        // Only the first three depth levels are copied. Further levels are counted but ignored.
        if (!quoteItems.isEmpty()) {
            int index = 0;
            for (DepthLevel d : quoteItems) {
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
            // With no depth data, levels 1 and 2 are set to zero.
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
    public void onStringListReady(List<String> msgs) {
        // Passes the list through a handler, so it is handled on the thread that created the
        // handler. For an activity field that is the UI thread.
        Message m = errorHandler.obtainMessage();
        m.obj = msgs;
        errorHandler.sendMessage(m);
    }

    @Override
    public void onOrderListReady(List<StockQuote2> ord) {
        // Same hand-off as above, so quote updates reach the views on the UI thread.
        Message m = dataHandler.obtainMessage();
        m.obj = ord;
        dataHandler.sendMessage(m);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode,
            Intent data) {

        try {

            // Request 0 returns from a check that leads to the PIN task. Request 1 returns from
            // account selection started by the account switcher. Request 2 re-authenticates before
            // confirming the order.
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
                    for (TradeAccount account : accounts) {
                        // Both account number and branch code must match. The first match wins. If
                        // none match, the selected account and preferences stay unchanged.
                        if (account.getAccountNo().equals(accountNo)
                                && account.getBranchCode().equals(branchCode)) {

                            // Keep this account information for other
                            // activities use.
                            tradeAccount = account;
                            app.setSelectedAccount(account);
                            AppConfig.selectedAccount = account;

                            String selectedExchgCode = null;
                            String selectedExchgKey = null;

                            // Get list of trading enabled exchanges.
                            List<Exchange> exchgs = app.getTradeExchanges();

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
                            AppConfig.savePreferences(this, prefs, prefsMap);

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

                    // Marks the current trade session invalid before re-authenticating, so the
                    // order below goes out under a fresh check.
                    AppConfig.getTradeSession().setValid(false);

                    StockApplication app = (StockApplication) getApplication();

                    // Order matters here. An unregistered OTP is handled first, and only when no
                    // trade PIN is required. Next comes the trade PIN, and last the optional PIN
                    // prompt or the saved token.
                    if (AppConfig.security.requiresOtp()
                            && !AppConfig.security.isOtpRegistered()
                            && !AppConfig.security.requiresTradePin()) {

                        showOtpPinDialog();

                    } else if (AppConfig.security.requiresTradePin()
                            || (!AppConfig.security.requiresOtp()
                                    && AppConfig.security.isTradePinEnabled())) {

                        showTradePinDialog();

                    } else {

                        if (AppConfig.settings.isTradePinPromptEnabled()
                                && !app.isTradePinSaved()) {

                            showPinDialog();
                        } else {
                            // The stored token is used directly only when no PIN prompt is due.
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
        super.onConfigurationChanged(newConfig);

        // After the keyboard is hidden, reset the order confirmed flag.
        if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES
                && orderConfirmed) {

            orderConfirmed = false;
        }
    }

    /**
     * Passes updated quotes on to the screen.
     */
    final Handler dataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Unchecked cast. Only onOrderListReady posts to this handler, always with a
            // List<StockQuote2>.
            List<StockQuote2> orders = (List<StockQuote2>) msg.obj;
            onStockUpdated(orders);
        }
    };

    @Override
    public void onCreate (Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.order_pad);

            titleView.setText(getResources().getString(R.string.trade_module_title));
            iconView.setImageResource(AppConfig.settings.getLogoResId());

            Bundle bundle = getIntent().getExtras();
            String symbol = bundle.getString("SYMBOL_CODE");
            symbolCode = symbol;
            // A null symbol becomes "", so the substring below does not fail.
            symbolCode = (symbol == null) ? "" : symbol;

            orderPadType = bundle.getInt("ORDER_PAD_TYPE");
            orderDetailType = bundle.getInt("ORDER_DETAIL_TYPE");

            // Takes the text after the last "." as the exchange code, e.g. "ABC.XD" gives "XD".
            // With no dot, lastIndexOf returns -1, so the whole symbol is used. An empty symbol
            // gives "".
            String stockExchange = symbolCode.substring(symbolCode.lastIndexOf(".") + 1, symbolCode.length());
            exchangeCode = stockExchange;
            symbolExchangeCode = stockExchange;
            // A trailing "D" marks the derivative market of an exchange.
            if (stockExchange.length() > 1 && exchangeCode.toUpperCase().endsWith("D")) {
                exchangeCode = exchangeCode.substring(0, exchangeCode.length() - 1);
            }
            // Defaults to the stripped exchange code. On a new order pad it is replaced by the
            // mapped trading code when one is found below.
            tradeExchangeCode = exchangeCode;
            payableWithCpf = bundle.getBoolean("IS_PAYABLE_WITH_CPF");

            quantityLabel = getResources().getString(R.string.trade_label_qty);
            this.orderQtyUnitLabel = getResources().getString(R.string.trade_label_order_qty_unit);
            this.orderQtyLotLabel = getResources().getString(R.string.trade_label_order_qty_lot);
            disclosedQtyUnitLabel = getResources().getString(R.string.trade_label_dis_qty_unit);
            disclosedQtyLotLabel = getResources().getString(R.string.trade_label_dis_qty_lot);
            minQtyUnitLabel = getResources().getString(R.string.trade_label_min_qty_unit);
            minQtyLotLabel = getResources().getString(R.string.trade_label_min_qty_lot);
            if (orderPadType == 0) {
                lotSize = bundle.getString("LOT_SIZE");
                bidAskPrice = bundle.getString("BID_ASK_PRICE");
                instrument = bundle.getString("INSTRUMENT");
                this.bidAskQty = bundle.getString("BID_ASK_QTY");

                // Used in routing orders.
                if (bundle.containsKey("EXTERNAL_ORDER_SOURCE")) {
                    externalOrderSource = bundle.getString("EXTERNAL_ORDER_SOURCE");
                }
                if (bundle.containsKey("ORDER_QUANTITY")) {
                    // Integer.parseInt throws on a non-numeric value, which skips the rest of this
                    // block. The outer catch only prints it.
                    externalOrderQty = Integer.parseInt(bundle.getString("ORDER_QUANTITY"));
                }
                if (bundle.containsKey("ACTION_CODE")) {
                    actionCode = bundle.getString("ACTION_CODE");
                }

                StockApplication app = (StockApplication) getApplication();
                List<Exchange> exchgs = app.getTradeExchanges();
                for (Exchange exchg : exchgs) {
                    // Use the trading exchange matching the symbol's exchange.
                    if (exchg.getTradeExchangeCode() != null
                            && this.symbolExchangeCode.equals(exchg.getExchangeCode())) {
                        tradeExchangeCode = exchg.getTradeExchangeCode();
                        break;
                    }
                }

                this.bidSizeMode = 0;
                this.askSizeMode = 0;
                this.sizeMode = 0;
                this.priceMode = 0;

            } else if (orderPadType == 1) {
                this.orderNo = bundle.getString("ORDER_NO");
                this.orderFixedNo = bundle.getString("ORDER_FIXED_NO");
                AppLogger.debug("strReviseOrderNo=" + orderNo);
                AppLogger.debug("strReviseOrdFixedNo=" + orderFixedNo);

                this.orderPrice = bundle.getFloat("ORDER_PRICE");
                this.orderQuantity = bundle.getLong("ORDER_QUANTITY");
                this.disclosedQuantity = bundle.getLong("DISCLOSED_QUANTITY");
                this.minimumQuantity = bundle.getLong("MINIMUM_QUANTITY");
                this.matchedQuantity = bundle.getLong("ORDER_MATCHED_QTY");
                this.unmatchedQuantity = bundle.getLong("ORDER_UNMATCH_QTY");
                this.defaultPayment = bundle.getString("PAYMENT_TYPE");
                this.defaultOrdType = bundle.getString("ORDER_TYPE");
                this.defaultValidity = bundle.getString("ORDER_VALIDITY");
                this.ticketNo = bundle.getString("TICKET_NO");

                try {
                    this.calendar = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                    // Expects "dd-MM-yyyy". A value that cannot be parsed leaves day, month and
                    // year at 0.
                    Date date = sdf.parse(bundle.getString("GO_TO_DATE"));
                    calendar.setTime(date);
                    this.day = calendar.get(Calendar.DAY_OF_MONTH);
                    // Calendar.MONTH is zero-based: January is 0.
                    this.gtdMonth = calendar.get(Calendar.MONTH);
                    this.gtdYear = calendar.get(Calendar.YEAR);
                } catch (ParseException e) {
                    day = 0;
                    gtdMonth = 0;
                    gtdYear = 0;
                }
                this.defaultCurrency = bundle.getString("PAYMENT_CURRENCY");
                this.lotSize = bundle.getString("LOT_SIZE");
                this.stopLimitPrice = bundle.getFloat("ORDER_STOPLIMIT");
                this.instrument = bundle.getString("INSTRUMENT");

                this.originalActionType = bundle.getString("ORI_ACTION_TYPE");

                this.orderType = defaultOrdType;
                this.orderValidity = defaultValidity;
                this.paymentType = defaultPayment;
                this.paymentCurrency = defaultCurrency;
                this.triggerPriceType = bundle.getString("TRIGGER_PRICE_TYPE");
                this.triggerPriceDirection = bundle.getString("TRIGGER_PRICE_DIRECTION");
                this.selectedTriggerPriceType = triggerPriceType;
                this.selectedTriggerPriceDirection = triggerPriceDirection;

                this.triggerStep = bundle.getFloat("ORDER_TRIGGER_STEP");
            }
            // The trade exchange is saved only when a code was resolved.
            if (this.tradeExchangeCode != null && !this.tradeExchangeCode.isEmpty()) {
                AppConfig.saveTradeExchange(this, prefs, this.tradeExchangeCode);
            }

            // A missing or blank lot size becomes "0", which gives a multiplier of 0 in lot mode.
            // A non-numeric value makes Long.parseLong throw into the outer catch.
            lotSize = (lotSize == null) || (lotSize.trim().length() == 0) ? "0" : lotSize.trim();
            // Mode 1 converts between lots and units. Any other mode leaves the multiplier at 1,
            // so the fields hold plain units.
            lotMultiplier = AppConfig.settings.getLotUnitMode() == 1 ? Long.parseLong(lotSize) : 1L;
            secondaryLotMultiplier = AppConfig.settings.getSecondaryLotUnitMode() == 1 ? Long.parseLong(lotSize) : 1L;

            if (orderPadType == 1) {
                initialPrice = String.valueOf(orderPrice);
                initialStopLimit = String.valueOf(stopLimitPrice);
                initialDisclosedQty = String
                        .valueOf(lotMultiplier == 0L ? 0L : disclosedQuantity / lotMultiplier);
                initialMinimumQty = String.valueOf(lotMultiplier == 0L ? 0L
                        : minimumQuantity / lotMultiplier);
                // A revision starts from what is still open, not the original size. For example,
                // 1000 ordered with 400 matched leaves 600, shown as "6" with a lot size of 100.
                orderQuantity = unmatchedQuantity;
                initialQuantity = String.valueOf(lotMultiplier != 0L
                        ? orderQuantity / lotMultiplier : 0L);
            }

            this.dialogMessage = "";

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
            initViews();

            this.accountSwitcher = (ImageView) findViewById(R.id.detailViewImage);
            this.accountSwitcher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The trade socket is dropped before switching accounts unless keepTradeSocket
                    // is set. The choice comes back in onActivityResult as request 1.
                    if (MainActivity.tradeSocket != null && !MainActivity.keepTradeSocket) {
                        MainActivity.tradeSocket.disconnect();
                    }
                    Intent intent = new Intent();
                    // Asks the account list to show only accounts for this pad's trading exchange.
                    intent.putExtra("FILTER_BY_EXCHG", true);
                    intent.putExtra("EXCHANGE_CODE", tradeExchange.getTradeExchangeCode());
                    intent.setClass(TradeActivity.this, SelectAccountActivity.class);
                    startActivityForResult(intent, 1);
                }
            });

            this.dateEdit = (EditText) findViewById(R.id.dateField);
            // A revision keeps its original validity date, so the field is locked.
            if (this.orderPadType == 1) {
                this.dateEdit.setEnabled(false);
            }
            this.dateEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(6);
                }
            });
            // Gaining focus, for example by keyboard navigation, opens the same date dialog as a
            // click.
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

        // These lookups sit outside the try, so they run even when the setup above failed part
        // way.
        this.stopLimitLayout = (RelativeLayout) findViewById(R.id.stopLimitLayout);
        this.discloseQtyLayout = (RelativeLayout) findViewById(R.id.discloseQtyLayout);
        this.minQtyLayout = (RelativeLayout) findViewById(R.id.minQtyLayout);

        // Gets the stripped code, so "XD" is checked as "X".
        if (DeviceUtil.isDerivative(exchangeCode)) {
            loadDerivativeLabels();
        }

        triggerLabel = (TextView) findViewById(R.id.textStopLimit);
        datePickerLayout = (RelativeLayout) findViewById(R.id.datePickerLayout);
        triggerStepLayout = (RelativeLayout) findViewById(R.id.triggerStepLayout);
        amountEdit = (EventEditText) findViewById(R.id.triggerStepEditText);
    }
}

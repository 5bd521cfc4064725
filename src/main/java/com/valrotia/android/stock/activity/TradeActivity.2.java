package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.EventEditText;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.model.BrokerInfo;
import com.valrotia.android.stock.model.Exchange;
import com.valrotia.android.stock.model.HoldingPosition;
import com.valrotia.android.stock.model.RiskDisclosureInfo;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.model.TradeAccount;
import java.util.List;
import ph.com.utrade.stock.R;

/**
 * Order pad for one stock. accountMode 0 places a new order, labelled Buy/Sell. accountMode 1
 * revises an existing order, labelled Revise/Cancel. Every validation failure shows a numbered
 * dialog and stops the click.
 */
public class TradeActivity extends MainActivity implements QuoteRefresher2.QuoteListener, EventEditText.EventEditTextListener, QuoteStream.QuoteListener {
    private boolean hasVFlag;
    private boolean hasMinPrice = false;
    private boolean hasMaxPrice = false;
    private boolean hasMinQuantity = false;
    private boolean hasMaxQuantity = false;
    private boolean hasDPlusFlag = false;
    private boolean hasDMinusFlag = false;
    private boolean hasEFlag = false;
    private boolean hasFFlag = false;

    private boolean orderConfirmed = false;
    private boolean disclosureAccepted = false;
    private boolean hasRFlag = false;
    private boolean finished = false;

    private String userParam;
    private String senderCode;
    private String sessionToken;
    private TradeAccount accountInfo;

    private StockQuote2 account;
    private TextView priceLabel;
    private TextView changeLabel;
    private TextView labelPrice;
    private ImageView arrowImage;
    private Exchange holdings;
    TableLayout limitTable;

    private EventEditText priceField;
    private EventEditText priceEdit;
    private EventEditText quantityField;
    private EventEditText discloseQtyField;
    private EventEditText minQtyField;
    private CheckBox privateOrderCheckBox;
    private CheckBox shortSellCheckBox;

    /**
     * The last* fields hold the most recent non-empty value typed into each field while it was
     * enabled. Clearing a field keeps the previous value.
     */
    private String lastQuantity = null;
    private String lastSecondaryQuantity = null;
    private String lastDisclosedQuantity = null;
    private String lastPrice = null;
    private String lastTriggerPrice = null;

    /**
     * 0 means new order and 1 means revise. Any other value leaves the layout's default button
     * labels and runs the new-order paths.
     */
    private int accountMode;
    private int actionCode;
    private String initialAction;
    private float orderPrice;
    private long maxSellAmount;
    private long disclosedQuantity;
    private long lastRequestTime;
    private long orderQuantity;
    private float priceLimit;
    private float priceValue;
    /**
     * Field quantities are in lots and are multiplied by this value to get units. It starts at 1,
     * so quantities are taken as is until it is set.
     */
    private long lotSize2 = 1L;

    private String altStockKey = null;
    private String marketCode = null;
    private String allLabel;
    private String ordTypeValue;
    private String lastAction;
    private String defaultStatus;
    private String symbolCode;
    private String orderSource;
    private String orderReference;
    private List<String> optionList;

    private String paymentType;
    private String currency;
    /**
     * The limit that the CUT payment check compares the order amount against.
     */
    private Double defaultPrice = 0.0;
    /**
     * Chooses between dialog 24 and dialog 25 when a new CUT order goes over the limit.
     */
    private boolean buyModeActive = false;

    private AlertDialog alertDialog;

    /**
     * Binds the labels and wires the field watchers and the two action buttons. priceField,
     * priceEdit, quantityField, discloseQtyField, minQtyField, shortSellCheckBox and account must
     * already be assigned.
     */
    private void setupViews() {
        TextView stockNameLabel = (TextView) findViewById(R.id.stockNameLabel);
        if (AppConfig.settings.isShowSymbolName()) {
            stockNameLabel.setText(this.account.getSymbolName());
        } else {
            stockNameLabel.setText(this.account.getDisplaySymbol(true));
        }

        TextView companyNameLabel = (TextView) findViewById(R.id.companyNameLabel);
        companyNameLabel.setText(this.account.getCompanyName());

        this.arrowImage = (ImageView) findViewById(R.id.arrowImage);
        this.priceLabel = (TextView) findViewById(R.id.priceLabel);
        this.changeLabel = (TextView) findViewById(R.id.priceChangeLabel);
        this.labelPrice = (TextView) findViewById(R.id.pricePercentLabel);

        this.priceField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String value = s.toString().trim();
                if (value.length() > 0) {
                    if (priceField.isEnabled()) {
                        // Only a changed, non-blank value from an enabled field is recorded, so
                        // values set while the field is disabled are ignored.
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

        this.quantityField.addTextChangedListener(new TextWatcher() {
            // Text seen just before the latest edit. It stops the normalising replace below from
            // looping.
            String lastText = null;

            public void afterTextChanged(Editable s) {
                String value = s.toString().trim();
                // Normalises the text through Long.parseLong, so "007" becomes "7". s.replace
                // fires this watcher again. beforeTextChanged then stores the pre-replace text,
                // and afterTextChanged re-parses once more. The next pass finds the text equal to
                // lastText and stops. The field must hold only digits within long range, or
                // parseLong throws NumberFormatException.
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

        this.discloseQtyField.addTextChangedListener(new TextWatcher() {
            String lastText = null;

            public void afterTextChanged(Editable s) {
                String value = s.toString().trim();
                // Same normalise-and-guard scheme as the quantity field, for the disclosed
                // quantity.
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

        this.minQtyField.addTextChangedListener(new TextWatcher() {
            String lastText = null;

            public void afterTextChanged(Editable s) {
                String value = s.toString().trim();
                // Same normalise-and-guard scheme, for the minimum quantity.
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

        Button buyButton = (Button) findViewById(R.id.buyButton);
        if (this.accountMode == 0) {
            buyButton.setText(getResources().getString(R.string.orderpad_btn_buy));
        } else if (this.accountMode == 1) {
            buyButton.setText(getResources().getString(R.string.orderpad_btn_revise));
        }

        // Buy in new mode, Revise in revise mode. Each check below returns at the first failure,
        // so the dialog shown is always the first rule broken.
        buyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Any tap counts as activity unless the session is already idle.
                if (sessionTimer != null && !sessionIdle) {
                    sessionTimer.reset();
                }

                if (accountMode == 1) {
                    // A revise that changes nothing stops here, before any other check.
                    if (!hasOrderChanged()) {
                        showDialog(16);
                        return;
                    }
                }

                // Commas are stripped, so "1,234.5" parses as 1234.5. A blank field counts as 0.
                String stringPrice = priceField.getText().toString().replace(",", "");
                float price = Float.parseFloat(stringPrice.length() == 0 ? "0" : stringPrice);

                // Markets in the special price list accept price 0 when the market is "MY", or
                // when the order type contains "|". Every other market rejects 0 whenever the
                // price field is enabled.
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
                        // Only one bound applies. hasMinPrice wins over hasMaxPrice.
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

                // Runs in both modes. Both sides are scaled by lotSize2 before comparing. Example:
                // min 5 lots and quantity 3 lots at a lot size of 100 give 500 > 300, so dialog 26
                // shows.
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
                    // A lone "-" or a blank counts as 0. Whenever the trigger field is enabled it
                    // must hold a non-zero value.
                    stringPrice2 = (stringPrice2.equals("-") || stringPrice2.equals("")) ? "0" : stringPrice2;
                    float price2 = Float.parseFloat(stringPrice2);
                    if (price2 == 0) {
                        showDialog(12);
                        return;
                    } else {
                        if (accountMode == 1) {
                            // hasEFlag wins over hasFFlag. Both compare against priceLimit.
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
                // A blank quantity counts as 0 and shows dialog 1 in both modes.
                long quantity = Long.parseLong(stringQuantity.length() == 0 ? "0" : stringQuantity);
                if (quantity == 0) {
                    showDialog(1);
                    return;
                } else {
                    if (accountMode == 1) {
                        long ms;
                        // The zero check avoids division by zero. With a zero lot size the bound
                        // is 0.
                        if (lotSize2 == 0) {
                            ms = 0;
                        } else {
                            // Converts units to lots with integer division. Example: 1050 / 100
                            // gives 10.
                            ms = maxSellAmount / lotSize2;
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
                        String strDisclosedQty = discloseQtyField.getText().toString().replace(",", "");
                        long disclosedQty = Long.parseLong(strDisclosedQty.length() == 0 ? "0" : strDisclosedQty);
                        if (discloseQtyField.isEnabled()) {
                            long ms2 = 0;
                            if (lotSize2 == 0) {
                                ms2 = 0;
                            } else {
                                // Units to lots, as above. Example: 2000 / 100 gives 20.
                                ms2 = disclosedQuantity / lotSize2;
                            }

                            // D+ wins over D-.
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
                        String strMinQty = minQtyField.getText().toString().replace(",", "");
                        long minQty = Long.parseLong(strMinQty.length() == 0 ? "0" : strMinQty);
                        if (minQtyField.isEnabled()) {
                            long maxMinQty = 0;
                            if (lotSize2 != 0) {
                                maxMinQty = lastRequestTime / lotSize2;
                            }

                            // Uses the same D+/D- flags as the disclosed quantity check.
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

                // The action comes from the button label, so it depends on the text set above.
                actionCode = actionToIndex(buyButton.getText().toString());
                /** Perform risk disclosure statement checking */
                RiskDisclosureInfo info = AppConfig.getRiskDisclosureInfo();
                // The disclosure statement is required unless the market code or altStockKey is
                // exempt. When it is shown, all later checks on this path are skipped here.
                if (info != null && !info.getExemptedMarkets().contains(marketCode) &&
                        !info.getExemptedMarkets().contains(altStockKey) && info.isRequired()) {
                    Intent intent = new Intent();
                    // FLAG_ACTIVITY_NO_HISTORY keeps the disclosure screen out of the back stack
                    // once the user leaves it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    // The user parameter goes as bytes or as a string, depending on the setting.
                    // Only one of the two extras is ever set.
                    if (AppConfig.settings.isUserParamInByte()) {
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
                    // The result comes back under request code 2.
                    startActivityForResult(intent, 2);
                } else {
                    // Pre-check buying power
                    if (paymentType != null && paymentType.equalsIgnoreCase("CUT")) {
                        float price3 = Float.parseFloat(priceField.getText().toString().replace(",", "")
                                .length() == 0 ? "0" : priceField.getText().toString().replace(",", ""));
                        String qtyStr = quantityField.getText().toString().replace(",", "");
                        qtyStr = qtyStr.length() == 0 ? "0" : qtyStr;
                        // The amount is price times units. Example: price 1.5, 10 lots and a lot
                        // size of 100 give 1.5 × 1000 = 1500.
                        long qtyLong = Long.parseLong(qtyStr) * lotSize2;
                        double amt = price3 * qtyLong;
                        double amt2 = 0;

                        // Calculate original amount
                        if (accountMode == 1) {
                            // The original amount is orderPrice times the quantity field. It is
                            // only counted when revising.
                            amt2 = (orderPrice * quantity);
                        }

                        try {
                            // Conversion runs only when currency differs from symbolCode and
                            // broker info exists for the pair. The original amount is only
                            // rate-adjusted, not base-converted.
                            if (!currency.equalsIgnoreCase(symbolCode)) {
                                String actionStr = buyButton.getText().toString();
                                List<BrokerInfo> list = ((StockApplication) TradeActivity.this.getApplication()).getBrokerInfoList();
                                BrokerInfo info1 = AppConfig.findBrokerInfo(symbolCode, AppConfig.getBaseCurrency(),
                                        list);

                                if (info1 != null) {
                                    amt = AppConfig.convertAmount(amt, symbolCode, AppConfig.getBaseCurrency(), actionStr, list);

                                    // Do the conversion
                                    if (!currency.equalsIgnoreCase(AppConfig.getBaseCurrency())) {
                                        amt = AppConfig.applyExchangeRate(amt, actionStr, info1);
                                        if (accountMode == 1) {
                                            amt2 = AppConfig.applyExchangeRate(amt2, actionStr, info1);
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // The limit applies only to SGD. A new order compares the full amount. A
                        // revise compares only the increase. Example: 5000 new minus 3000 original
                        // gives 2000. Against a limit of 1500 that shows dialog 24.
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

                    StockApplication app2 = (StockApplication) TradeActivity.this.getApplication();

                    // The order of branches matters. Bypass wins, then a required token with none
                    // registered, then verification of an unverified token. Only after these does
                    // the PIN and confirmation path run.
                    if (AppConfig.oneKeyConfig.isBypassed()) {
                        startOneKeyFlow();
                    } else if (AppConfig.oneKeyConfig.isTokenRequired() &&
                            AppConfig.oneKeyConfig.getTokenList().isEmpty() && AppConfig.oneKeyConfig.getToken() == null) {
                        startOneKeyFlow();
                    } else if (!AppConfig.oneKeyConfig.isBypassed() && AppConfig.oneKeyConfig.isEnabled() && !AppConfig.oneKeyConfig.isVerified()) {
                        // Verifies when a token list entry or a single token exists. Otherwise it
                        // explains that a token must be registered.
                        if (!AppConfig.oneKeyConfig.getTokenList().isEmpty() || AppConfig.oneKeyConfig.getToken() != null) {
                            verifyOneKeyToken();
                        } else if (AppConfig.oneKeyConfig.getTokenList().isEmpty() && AppConfig.oneKeyConfig.getToken() == null) {
                            String strDesc = "In order to proceed, you need to have a OneKey Token registered and linked with Example Brokerage. Please contact your trading representative for more information.";
                            alertDialog.setMessage(strDesc);
                            alertDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            // Showing a dialog on a finishing activity would fail, because its
                            // window is going away.
                            if (!isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    } else {
                        if (AppConfig.settings.isPinRequired() && !app2.isPinVerified()) {
                            showPinDialog();
                        } else {
                            // The session token is refreshed from the application just before
                            // confirming.
                            sessionToken = app2.getSessionToken();
                            /** Proceed with order confirmation */
                            confirmOrder();
                        }
                    }
                }
            }
        });

        Button sellButton = (Button) findViewById(R.id.sellButton);
        if (this.accountMode == 0) {
            sellButton.setText(getResources().getString(R.string.orderpad_btn_sell));
        } else if (this.accountMode == 1) {
            sellButton.setText(getResources().getString(R.string.orderpad_btn_cancel));
        }

        // Sell in new mode, Cancel in revise mode. This path has no revise bounds, minimum
        // quantity, trigger price, CUT or short-sell checks.
        sellButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (sessionTimer != null && !sessionIdle) {
                    sessionTimer.reset();
                }

                String stringPrice = priceField.getText().toString().replace(",", "");
                float price = Float.parseFloat(stringPrice.length() == 0 ? "0" : stringPrice);
                // Only "MY" lets price 0 through here, with no special-market list. marketCode
                // must be non-null.
                if (marketCode.equalsIgnoreCase("MY")) {
                    AppLogger.log("debug: letting price 0 to go thru");
                } else {
                    if (price == 0 && priceField.isEnabled()) {
                        showDialog(0);
                        return;
                    }
                }

                String stringQuantity = quantityField.getText().toString().replace(",", "");
                // Parsed as a float, unlike the buy path. Any non-zero value, including fractions,
                // passes.
                float quantity = Float.parseFloat(stringQuantity.length() == 0 ? "0" : stringQuantity);
                if (quantity == 0) {
                    showDialog(1);
                    return;
                }

                // Check that selling is allowed for the payment type (new orders only)
                boolean sellAllowed = true;
                // Only new orders check sell permission. A revise-mode Cancel skips it. The first
                // matching payment type decides, and no match allows selling.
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
                // Same disclosure and OneKey/PIN sequence as the buy path. The action code is
                // taken from this button's label.
                if (info != null && !info.getExemptedMarkets().contains(marketCode) &&
                        !info.getExemptedMarkets().contains(altStockKey) && info.isRequired()) {
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    if (AppConfig.settings.isUserParamInByte()) {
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
                            AppConfig.oneKeyConfig.getTokenList().isEmpty() && AppConfig.oneKeyConfig.getToken() == null) {
                        startOneKeyFlow();
                    } else if (!AppConfig.oneKeyConfig.isBypassed() && AppConfig.oneKeyConfig.isEnabled() && !AppConfig.oneKeyConfig.isVerified()) {
                        if (!AppConfig.oneKeyConfig.getTokenList().isEmpty() || AppConfig.oneKeyConfig.getToken() != null) {
                            verifyOneKeyToken();
                        } else if (AppConfig.oneKeyConfig.getTokenList().isEmpty() && AppConfig.oneKeyConfig.getToken() == null) {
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
                        if (AppConfig.settings.isPinRequired() && !app2.isPinVerified()) {
                            showPinDialog();
                        } else {
                            sessionToken = app2.getSessionToken();
                            /** Proceed with order confirmation */
                            confirmOrder();
                        }
                    }
                }
            }
        });

        // Check if there is initial action
        if (initialAction != null) {
            if (initialAction.equalsIgnoreCase("buy")) {
                sellButton.setBackgroundResource(R.drawable.button_trd_disabled);
            } else if (initialAction.equalsIgnoreCase("sell")) {
                buyButton.setBackgroundResource(R.drawable.button_trd_disabled);
            } else if (initialAction.equalsIgnoreCase("shortsell")) {
                // "shortsell" also checks the short-sell box, so the short-sell rules apply if Buy
                // is tapped.
                shortSellCheckBox.setChecked(true);
                buyButton.setBackgroundResource(R.drawable.button_trd_disabled);
            }
        }
    }
}

package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppSettings;
import com.valrotia.android.stock.FailedAuthenicationException;
import com.valrotia.android.stock.LoadingIndicator;
import com.valrotia.android.stock.QuoteParser;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.ResponseParser;
import com.valrotia.android.stock.SessionHandler;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.custom.EventEditText;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.model.DepthLevel;
import com.valrotia.android.stock.model.Exchange;
import com.valrotia.android.stock.model.TradeAccount;
import com.valrotia.android.stock.util.ApiClient;
import com.valrotia.android.stock.util.QcHttpConnectUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ph.com.utrade.stock.R;

public class TradeActivity extends MainActivity implements QuoteRefresher2.RefreshListener, EventEditText.EventListener, QuoteStream.QuoteListener {
    private EditText dateEdit;
    private String symbolCode;
    TableLayout limitTable;
    private String senderCode;
    private List<DepthLevel> orderLines;
    private String userParam;
    private ImageView indicatorImage;
    private TextView titleText;
    String accountBalance;
    private Spinner triggerTypeSpinner;
    private QuoteRefresher2 accountSession;
    private Spinner triggerDirectionSpinner;
    private QuoteStream loginTask;
    private LinearLayout bidLayout;
    private ProgressDialog progressDialog29;
    private LinearLayout askLayout;
    private EventEditText quantityEdit;
    private EventEditText priceEdit;
    private String selectedOrderType;
    private EventEditText minQtyEdit;
    private AlertDialog alertDialog;
    private List<String> orderTypes;
    private Exchange holdings;
    private List<String> accountList;
    private String stockName;
    private float tickSize;
    private String currency;
    private String paymentType;
    private String quantityLabel;
    private TradeAccount accountInfo;
    private ImageView accountSwitcher;
    private String exchangeName;
    private String sessionToken;
    private int accountMode;
    private long lastRequestTime;
    private long lastUpdateTime;
    private int retryCount = 0;
    private boolean enabled = true;
    private long lotSize = 1L;
    private String marketCode = null;
    private boolean hasPFlag = false;
    private boolean hasQFlag = false;
    private boolean hasRFlag = false;
    private boolean hasOFlag = false;
    private boolean hasVFlag = false;
    private boolean hasDFlag = false;
    private boolean hasMFlag = false;
    private boolean hasYFlag = false;
    private boolean hasTFlag = false;
    private boolean hasMinPrice = false;
    private boolean hasMaxPrice = false;
    private boolean hasMinQuantity = false;
    private boolean hasMaxQuantity = false;
    private boolean hasDPlusFlag = false;
    private boolean hasDMinusFlag = false;
    private boolean hasEFlag = false;
    private boolean hasFFlag = false;
    private String altStockKey = null;
    private String currentSymbol = null;
    private Map<String, String> limitValues = new HashMap<>();
    private Double grossValue = 0.0;


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (sessionTimer != null) {
                if (!sessionIdle)
                    sessionTimer.restart();
            }

            if (LoadingIndicator.isShowing())
                LoadingIndicator.hide();
            else
                finish();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            if (LoadingIndicator.isShowing())
                LoadingIndicator.hide();
            if (accountSession != null)
                accountSession.pauseRefresh();
            if (loginTask != null)
                loginTask.pauseStream();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();

            appContext = this;

            if (sessionTimer != null) {
                if (sessionTimer.isPaused())
                    sessionTimer.setPaused(false);
            }

            userParam = prefs.getString("ATP_USER_PARAM", null);
            senderCode = prefs.getString("SENDER_CODE", null);
            String[] codes = new String[1];
            codes[0] = symbolCode;

            List<TradeAccount> accounts = ((StockApplication) getApplication()).getTradeAccounts();
            if (accounts == null) {
                showDialog(5);
            } else {
                if (AppConfig.selectedAccount == null)
                    accountInfo = accounts.get(0);
                else
                    accountInfo = AppConfig.selectedAccount;

                if (accountInfo == null) {
                    showDialog(5);
                }
            }

            for (Exchange exchange : ((StockApplication) getApplication()).getExchanges()) {
                if ((exchange.getMarketCode() != null && exchange.getMarketCode().equals(marketCode)) || (exchange.getMarketCode() != null && exchange.getMarketCode().equals(altStockKey))) {
                    holdings = exchange;
                } else if ((exchange.getSymbolCode() != null && exchange.getSymbolCode().equals(currentSymbol))) {
                    holdings = exchange;
                }
            }

            hasPFlag = hasQFlag = hasOFlag = hasRFlag = hasDFlag = hasVFlag = hasMFlag = hasYFlag = hasTFlag = hasEFlag = hasFFlag = false;
            hasMinPrice = hasMaxPrice = hasMinQuantity = hasMaxQuantity = hasDPlusFlag = hasDMinusFlag = false;

            // Read the order field flags of the selected exchange
            String[] pFlags = holdings.getOrderFlags().toArray(new String[holdings.getOrderFlags().size()]);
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

            QuoteStream appLoginVerification = ((StockApplication) getApplication()).getQuoteStream();
            loginTask = appLoginVerification;
            if (appLoginVerification == null) {
                if (AppConfig.appExiting) {
                    finish();
                } else {
                    loginTask = new QuoteStream(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));
                    if (AppConfig.brokerConfig.isUserParamInByte())
                        loginTask.setUserParamBytes(AppConfig.userParamBytes);
                    loginTask.start();
                    ((StockApplication) getApplication()).setQuoteStream(loginTask);
                }
            } else if (appLoginVerification.isStreamPaused()) {
                loginTask.setListener(this);
                loginTask.resumeStream();
            }
            loginTask.setListener(this);

            accountSession = ((StockApplication) getApplication()).getQuoteRefresher();
            if (accountSession == null) {
                if (AppConfig.appExiting) {
                    finish();
                } else {
                    int refreshRate = prefs.getInt("REFRESH_RATE", 5);
                    accountSession = new QuoteRefresher2(AppConfig.feedServer.getHost(), codes, refreshRate);
                    accountSession.start();
                    ((StockApplication) getApplication()).setQuoteRefresher(accountSession);
                }
            }

            accountSession.setListener(this);
            accountSession.setStockCodes(codes);

            if (accountSession.isRefreshPaused())
                accountSession.resumeRefresh();

            if (StockApplication.getAppSettings() == null) {
                if (AppConfig.appExiting) {
                    finish();
                } else {
                    ((StockApplication) getApplication()).setAppSettings(new AppSettings());
                }
            }
            StockApplication.getAppSettings().setActivity(this);

            if (StockApplication.getSessionHandler() == null) {
                if (AppConfig.appExiting) {
                    finish();
                } else {
                    ((StockApplication) getApplication()).setSessionHandler(new SessionHandler());
                }
            }
            StockApplication.getSessionHandler().setActivity(this);

            new TradeLimitTask().execute(new Void[0]);

            List<TradeAccount> getAccounts = ((StockApplication) getApplication()).getTradeAccounts();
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
                dateEdit.setInputType(InputType.TYPE_NULL);
            }

            orderTypes = holdings.getOrderTypes();
            accountList = holdings.getAccountList();
            bidLayout = (LinearLayout) findViewById(R.id.triggerTypeLayout);
            askLayout = (LinearLayout) findViewById(R.id.triggerDirectionLayout);
            triggerTypeSpinner = (Spinner) findViewById(R.id.spnTriggerType);
            triggerDirectionSpinner = (Spinner) findViewById(R.id.spnTriggerDirection);

            selectSpinnerItems();

            toggleRelatedOrderTypeView();
            refreshValidityState();

            TextView tvQuantityLabel = (TextView) findViewById(R.id.tvQuantityLabel);
            tvQuantityLabel.setText((quantityLabel) + ("(x" + lotSize + ")"));

            updateRowVisibility();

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
        StockApplication app = (StockApplication) getApplication();

        if (AppConfig.brokerConfig.isPinRequired() && !app.hasSessionToken())
            showPinDialog();
        else {
            sessionToken = app.getSessionToken();
            confirmOrder();
        }
    }

    @Override
    public void onAuthFailure(boolean connectivityResponse, String statusCode) {
        StockApplication app = (StockApplication) getApplication();

        AppConfig.authState.setFailed(true);

        if (AppConfig.brokerConfig.isPinRequired() && !app.hasSessionToken())
            showPinDialog();
        else {
            sessionToken = app.getSessionToken();
            confirmOrder();
        }
    }

    @Override
    public void onTextEvent(EventEditText v, String text) {
    }

    private class QuoteLoadTask extends AsyncTask<View, Void, Boolean> {
        private Exception error = null;
        private List<DepthLevel> quoteList = new ArrayList<DepthLevel>();
        private boolean inProgress = false;

        @Override
        protected Boolean doInBackground(View... args) {
            String response = null;
            String[] tickers = {symbolCode};

            try {
                if (AppConfig.brokerConfig.isImageDepthEnabled()) {
                    response = QcHttpConnectUtil.getImageDepth(symbolCode, AppConfig.mapExchangeCode(currentSymbol));

                    while (retryCount < AppConfig.maxRetries && response == null) {
                        retryCount++;
                        response = QcHttpConnectUtil.getImageDepth(symbolCode, AppConfig.mapExchangeCode(currentSymbol));
                    }

                    retryCount = 0;

                    if (response == null)
                        throw new Exception("ERROR_1035-Fail To Get Quote Details.\nPlease try again later.\nThanks.");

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

                    orderLines = QuoteParser.parseImageQuote(response, AppConfig.mapExchangeCode(currentSymbol));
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

                if (progressDialog29 != null && progressDialog29.isShowing() && inProgress) {
                    refreshView();
                    progressDialog29.dismiss();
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
                for (DepthLevel orderObj : orderLines) {
                    quoteList.add(orderObj);
                }
            }

            if (progressDialog29 != null && progressDialog29.isShowing())
                inProgress = true;
        }
    }

    private class TradeLimitTask extends AsyncTask<Void, Void, String> {
        private Exception error = null;
        private boolean inProgress = false;
        private boolean sessionInvalid = false;

        @Override
        protected String doInBackground(Void... args) {
            Map<String, Object> params = new HashMap<String, Object>();
            if (AppConfig.brokerConfig.isUserParamInByte())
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
                response = ApiClient.getTradeLimit(params);

                while (retryCount < AppConfig.maxRetries && response == null) {
                    retryCount++;
                    response = ApiClient.getTradeLimit(params);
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
                    pollingThread.halt();
                }
                QuoteRefresher2 quoteStreamer = LoginActivity.quoteStreamer;
                if (quoteStreamer != null) {
                    quoteStreamer.shutdown();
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
                if (progressDialog29 != null && progressDialog29.isShowing() && inProgress) {
                    progressDialog29.dismiss();
                    inProgress = false;
                }

                if (sessionInvalid) {
                    showEncryptionKeyExpired();
                    return;
                }

                if (result == null || error != null) {
                    boolean isSessionExpired = (error.getMessage().equalsIgnoreCase("ERROR_9982-Sorry. We have lost your session, please try to login again"));
                    setDialogButtons(alertDialog, error.getMessage(), isSessionExpired);
                    if (!isFinishing() && !AppConfig.appExiting) {
                        alertDialog.setCanceledOnTouchOutside(false);
                        if (progressDialog29.isShowing())
                            progressDialog29.dismiss();

                        alertDialog.show();
                    }

                    error = null;
                    return;
                }

                accountBalance = accountInfo.getBranchCode() + " - " + accountInfo.getAccountNo() + "-" + accountInfo.getClientName().toUpperCase();

                limitTable = (TableLayout) findViewById(R.id.limitTable);
                limitTable.removeAllViews();

                addLimitRow(getResources().getString(R.string.trade_limit_account), accountBalance);

                limitValues = ResponseParser.parseKeyValues(result);

                showTradingLimits();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Void... args) {
            try {
                if (!progressDialog29.isShowing()) {
                    progressDialog29.setMessage(getResources().getString(R.string.trade_progress_refresh_client));

                    if (!isFinishing()) {
                        progressDialog29.show();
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
                if (!progressDialog29.isShowing()) {
                    progressDialog29.setMessage(getResources().getString(R.string.trade_progress_refresh_client));

                    if (!isFinishing()) {
                        progressDialog29.show();
                        inProgress = true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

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

}

/*
 * Shows the account's order book as a table that can be filtered by order status, exchange and
 * payment type, sorted by name or update time, and kept current by a background refresh thread. On
 * resume, a trade-limit request fills the account header first. A status load then fills the
 * shared AppLogger.tradeOrders list, and only after that is the refresh thread started or resumed.
 * Each refresh batch goes through tradeHandler: it is merged into that list by ticket number,
 * re-sorted, filtered into displayedOrders and redrawn. A chosen date range switches to a one-off
 * history load, and worker and UI threads touch the shared list under the activity's lock.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.FailedAuthenicationException;
import com.valrotia.android.stock.LoadingIndicator;
import com.valrotia.android.stock.QuoteParser;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.ResponseParser;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.TradeRefreshThread;
import com.valrotia.android.stock.custom.ExchangeListPopup;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.custom.OrderFilterPopup;
import com.valrotia.android.stock.custom.PaymentTypeFilterMenu;
import com.valrotia.android.stock.model.Exchange;
import com.valrotia.android.stock.model.Sector;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.model.TradeAccount;
import com.valrotia.android.stock.model.TradeOrder;
import com.valrotia.android.stock.util.ApiClient;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.util.NumberFormatter;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ph.com.utrade.stock.R;

/**
 * Acts as listener for the three filter popups, the trade refresh thread and the quote stream. The
 * onStatusReceived callback passes session status to sessionHandler, and onTradeRefresh passes
 * order batches to tradeHandler, so all UI work happens on the handlers' thread.
 */
public class OrderBookActivity extends MainActivity implements OrderFilterPopup.OrderFilterListener, QuoteRefresher2.QuoteListener, PaymentTypeFilterMenu.SelectionListener, TradeRefreshThread.TradeRefreshListener, QuoteStream.QuoteListener, ExchangeListPopup.SelectionListener {


  /**
   * Set on a worker thread by any of the three tasks when authentication fails. Each task's
   * onPostExecute checks it before anything else and shows the key-expired screen in place of the
   * table or an error dialog.
   */
  private boolean authFailed = false;
  /**
   * TradeLimitTask reads these from preferences, and the status and history loads reuse them, as
   * does the refresh thread created in StockRefreshTask. Those later steps therefore depend on
   * TradeLimitTask having run first.
   */
  private String userParam;
  private String senderCode;
  /**
   * TradeLimitTask takes this from AppConfig.currentAccount, or from the application when that is
   * null, and the account picker result replaces it. Its account, branch and broker codes go into
   * every request map built below.
   */
  private TradeAccount selectedAccount;
  private ProgressDialog progressDialog;

  private Button orderTypeButton;
  private Button exchangeTypeButton;
  private TextView clientNameLabel, accountNoLabel;
  private TextView headerLabel;
  private OrderFilterPopup orderTypePopup;
  private List<String> orderTypeOptions;

  private AlertDialog errorDialog;

  private TradeRefreshThread refreshThread;
  private QuoteStream loginThread;

  /**
   * This is the filtered view of AppLogger.tradeOrders that the table is drawn from. A row's id is
   * its index here, so click handlers and toggleStatusMode find orders by position in this list as
   * it stands when they run.
   */
  private List<TradeOrder> displayedOrders;
  /**
   * Holds one button per drawn row, in the same order as displayedOrders.
   * TradeLimitTask.onPostExecute creates it, and each populateTable empties and refills it.
   */
  private List<Button> changeButtons;
  /**
   * When false, the change buttons show order quantities; when true, they show status names.
   * Tapping any change button flips it for every row at once.
   */
  private boolean statusMode;
  /**
   * Stays null until an exchange is picked, and filterOrders treats null like allExchangeCode.
   * allExchangeCode is the resource code of the 'all' entry that onResume puts first in the
   * exchange list.
   */
  private String selectedExchangeCode;
  private String allExchangeCode = null;
  /**
   * Holds the payment configurations from the application. When the list is empty, the payment
   * filter button and each expanded row's settlement row are hidden, and paymentFilter stays null.
   */
  private List<String> paymentTypes;

  private ExchangeListPopup exchangePopup;
  private Map<String, Object> selectedExchange;
  private PaymentTypeFilterMenu paymentPopup;
  private Button paymentTypeButton;
  private String orderTypeFilter, paymentFilter;
  /**
   * Hold the row layout and index of the last row whose price or expanded area was tapped to open
   * details. onResume uses them to collapse that row when the user returns from the details
   * screen.
   */
  private LinearLayout expandedRowLayout;
  private int expandedRowPosition;
  /**
   * Every retry loop in this class shares this counter and resets it to 0 when done. A loop
   * therefore makes at most AppConfig.maxRetries extra calls after the first one, e.g. 4 calls in
   * all when maxRetries is 3.
   */
  private int retryCount = 0;
  /**
   * Holds one expanded flag per row and is sized to the full AppLogger.tradeOrders list after each
   * status load. addOrderRow and the row click write only indexes below its length, so extra rows,
   * such as orders appended by later refreshes, still toggle but are not recorded here.
   */
  private static boolean[] rowExpanded;
  // 1/2: sort by name, 3/4: sort by last updated time
  private int sortMode = 4;

  private LinearLayout sortNameLayout, sortTimeLayout;
  private ImageView sortNameArrow, sortTimeArrow;
  private TextView lastUpdatedHeaderLabel;
  private TextView nameHeaderLabel;
  private ImageButton orderHistoryButton;

  /**
   * The history picker's result sets this when both dates are non-empty. While it is true,
   * onResume runs TradeHistoryTask instead of the live trade-limit and status loads and does not
   * resume the refresh thread. dateFrom and dateTo are read as yyyyMMdd strings.
   */
  private boolean dateFiltered = false;
  private String dateFrom, dateTo;

  private TextView historyDetailsLabel;

  /**
   * Each tap handler in this class first restarts the session idle timer, unless the session is
   * already idle, and only then does its own work.
   */
  View.OnClickListener filterClickListener = new View.OnClickListener() {
    public void onClick(View view) {

      // Reset session timer
      if (sessionTimer != null && !sessionIdle){
        sessionTimer.reset();
      }
      toggleOrderTypeFilter();
    }

  };

  /**
   * Created with the activity, so handleMessage runs on the UI thread for each batch posted by
   * onTradeRefresh. Under the activity lock it collects the current ticket numbers with their
   * first and last characters cut, in AppLogger.tradeOrders order. mergeTradeOrders needs that
   * order, because it uses a match's index in this list to pick the order to update.
   */
  final Handler tradeHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      List<TradeOrder> refreshedOrders = (List<TradeOrder>) msg.obj;
      List<String> updatedTicketNos = new ArrayList<String>();

      synchronized (OrderBookActivity.this) {
        List<TradeOrder> currentOrders = AppLogger.tradeOrders;
        if (currentOrders != null) {
          for (TradeOrder order : currentOrders) {
            updatedTicketNos.add(order.getTicketNo().substring(1, order.getTicketNo().length() - 1));
          }
        }

        mergeTradeOrders(refreshedOrders, updatedTicketNos);
      }

      // Marks a redraw in progress so onTradeRefresh drops incoming batches until populateTable
      // clears the flag again.
      needsRefresh = true;

      displayedOrders = filterOrders(AppLogger.tradeOrders, orderTypeFilter, selectedExchangeCode, paymentFilter);

      populateTable(displayedOrders);

    }
  };


  /**
   * Pairs buttons with orders by position, so it relies on changeButtons and displayedOrders
   * having the same length and order. populateTable keeps them matched by adding one button per
   * drawn order.
   */
  private void toggleStatusMode() {
    statusMode = !statusMode;
    int i = 0;
    for (Button button : changeButtons) {
      updateChangeButton(button, displayedOrders.get(i++));
    }
  }

  /**
   * Sorts the list in place by sortMode and returns the same list; modes outside 1 to 4 leave the
   * order unchanged. The shared list is sorted, merged, filtered and walked under the activity's
   * lock, as the loads run on a worker thread and the refreshes and sorts on the UI thread.
   */
  private synchronized List<TradeOrder> sortOrders(List<TradeOrder> orders) {
    AppLogger.log("tradeDebug==OrderBookActivity, SortOrders()");
    switch (sortMode) {
      case 1:
        if (AppConfig.settings.useSymbolCode()){
          Collections.sort(orders, new TradeOrder.OrderCodeAscComparator());
        }else{
          Collections.sort(orders, new TradeOrder.OrderNameAscComparator());
        }
        break;
      case 2:
        if (AppConfig.settings.useSymbolCode()){
          Collections.sort(orders, Collections.reverseOrder(new TradeOrder.OrderCodeAscComparator()));
        }else{
          Collections.sort(orders, new TradeOrder.OrderNameDescComparator());
        }
        break;
      case 3:
        Collections.sort(orders, new TradeOrder.OrderTimeAscComparator());
        break;
      case 4:
        Collections.sort(orders, new TradeOrder.OrderTimeDescComparator());
        break;

      default:
        break;
    }
    return orders;
  }

  /**
   * Rebuilds the whole table from the given list each time, discarding all previous rows and
   * buttons. Row ids are counted only over non-null orders. Any exception is printed and leaves a
   * partly built table, while needsRefresh is cleared either way so refresh batches are accepted
   * again.
   */
  private void populateTable(List<TradeOrder> orders) {
    AppLogger.log("tradeDebug==OrderBookActivity, constructTableView()");
    try{
      TableLayout table = (TableLayout) findViewById(R.id.orderTable);
      table.removeAllViews();
      changeButtons.clear();
      int i = 0;

      for (TradeOrder order : orders) {
        if (order != null) {
          addOrderRow(i++, order, table);
        }
      }
    }catch (Exception e){
      e.printStackTrace();
    }

    needsRefresh = false;

  }

  /**
   * Inflates one order row plus an expand view that is attached only while the order is expanded.
   * The row and price click handlers look the order up again by row id in displayedOrders when
   * clicked, so they act on the list the table was last drawn from, not on the order captured
   * here.
   */
  private void addOrderRow(int rowId, final TradeOrder order, final TableLayout table) {
    AppLogger.log("tradeDebug==OrderBookActivity, TableView()");
    TableRow row = new TableRow(this);
    row.setId(rowId);
    row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
    row.setWeightSum(1);

    LayoutInflater inflater = getLayoutInflater();
    final View view = inflater.inflate(R.layout.order_book_row, null);
    final LinearLayout rowLayout = (LinearLayout) view.findViewById(R.id.rowLayout);
    TextView nameLabel = (TextView) view.findViewById(R.id.nameLabel);
    if (AppConfig.settings.useSymbolCode()){
      nameLabel.setText(order.getSymbolCode());
    }else{
      nameLabel.setText(order.getStockName());
    }

    TextView lastUpdatedLabel = (TextView) view.findViewById(R.id.lastUpdatedLabel);
    lastUpdatedLabel.setText(NumberFormatter.formatLastUpdated(order.getLastUpdated()));

    // The exchange suffix is the text after the last dot of the symbol code; a code with no dot
    // gives the whole code, since lastIndexOf returns -1. JK and JKD prices use the dedicated
    // formatter.
    String exchangeSource = order.getSymbolCode().substring(order.getSymbolCode().lastIndexOf(".") + 1, order.getSymbolCode().length());

    TextView priceLabel = (TextView) view.findViewById(R.id.priceLabel);
    String formattedPrice = "-";
    // Print '-' if Market/MarketToLimit order and price is 0
    if ((!order.getOrderType().equalsIgnoreCase("Market") && !order.getOrderType().equalsIgnoreCase("MarketToLimit")) || order.getOrderPrice() != 0){
      if (exchangeSource.equalsIgnoreCase("JK") || exchangeSource.equalsIgnoreCase("JKD")){
        formattedPrice = NumberFormatter.formatPriceJk(order.getOrderPrice(), null);
      }else{
        formattedPrice = NumberFormatter.formatPrice(order.getOrderPrice(), null, exchangeSource);
      }
    }
    priceLabel.setText(formattedPrice);
    priceLabel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {

        // Reset session timer
        if (sessionTimer != null && !sessionIdle){
          sessionTimer.reset();
        }

        // The row is remembered before the details screen opens, so onResume can collapse it when
        // the user comes back.
        expandedRowLayout = rowLayout;
        expandedRowPosition = row.getId();
        int pos = row.getId();
        if (displayedOrders != null && displayedOrders.size() > pos) {
          TradeOrder order = displayedOrders.get(pos);
          Map<String, String> orderDetails = new HashMap<String, String>();
          List<String> displayNames = new ArrayList<String>(); //Use to group keys sequence

          fillOrderDetails(order, orderDetails, displayNames);

          // The intent carries the formatted label map with its display order as well as the raw
          // order fields. GO_TO_DATE is sent as an empty string rather than left out when the
          // order has no date, and the trigger step is added only for the two trailing-stop types.
          Intent i = new Intent();
          i.putExtra("SYMBOL_CODE", order.getSymbolCode());
          i.putExtra("ORDER_DETAILS", (HashMap<String, String>) orderDetails);
          i.putExtra("ORDER_DISPLAY_SEQ", (ArrayList<String>) displayNames);
          i.putExtra("ORDER_DETAIL_TYPE", 0);
          i.putExtra("ORDER_NO", order.getOrderNo());
          i.putExtra("ORDER_FIXED_NO", order.getOrderFixedNo());
          i.putExtra("ORDER_PRICE", order.getOrderPrice());
          i.putExtra("ORDER_QUANTITY", order.getOrderQuantity());
          i.putExtra("ORDER_MATCHED_QTY", order.getMatchedQuantity());
          i.putExtra("ORDER_UNMATCH_QTY", order.getUnmatchedQuantity());
          i.putExtra("DISCLOSED_QUANTITY", order.getDisclosedQuantity());
          i.putExtra("MINIMUM_QUANTITY", order.getMinimumQuantity());
          i.putExtra("ORDER_STATUS", order.getStatusCode());
          i.putExtra("PAYMENT_TYPE", order.getPaymentType());
          i.putExtra("ORDER_VALIDITY", order.getValidity());
          i.putExtra("ORDER_TYPE", order.getOrderType());
          i.putExtra("STOCK_CODE", order.getStockName());
          i.putExtra("ORDER_STOPLIMIT", order.getStopPrice());
          if (order.getGoToDate() != null)
            i.putExtra("GO_TO_DATE", NumberFormatter.formatDate(order.getGoToDate(), "dd-MM-yyyy"));
          else
            i.putExtra("GO_TO_DATE", "");
          i.putExtra("PAYMENT_CURRENCY", order.getPaymentCurrency());
          i.putExtra("LOT_SIZE", order.getLotSize());
          i.putExtra("ORI_ACTION_TYPE", order.getAction());
          i.putExtra("TRIGGER_PRICE_TYPE", order.getTriggerPriceType());
          i.putExtra("TRIGGER_PRICE_DIRECTION", order.getTriggerPriceDirection());
          i.putExtra("TICKET_NO", order.getTicketNo());
          if (order.getOrderType().equalsIgnoreCase("TrailStopPercent") || order.getOrderType().equalsIgnoreCase("TrailStopSteps")){
            i.putExtra("ORDER_TRIGGER_STEP", order.getTriggerStep());
          }
          i.setClass(OrderBookActivity.this, OrderDetailActivity.class);
          startActivity(i);
        }

      }
    });

    Button changeButton = (Button) view.findViewById(R.id.changeButton);
    updateChangeButton(changeButton, order);

    // Any action other than Buy, including an unexpected value, gets the red background.
    if (order.getAction().equalsIgnoreCase("Buy")){
      changeButton.setBackgroundResource(R.drawable.buttonchg_grn70x28);
    }else{
      changeButton.setBackgroundResource(R.drawable.buttonchg_red70x28);
    }

    changeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {

        // Reset session timer
        if (sessionTimer != null && !sessionIdle){
          sessionTimer.reset();
        }
        toggleStatusMode();
      }
    });
    changeButtons.add(changeButton);
    row.addView(view);

    final View expandView = inflater.inflate(R.layout.order_expand_row, null);
    expandView.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {

        // Reset session timer
        if (sessionTimer != null && !sessionIdle){
          sessionTimer.reset();
        }
        // Perform click on price, since both actions are identical
        priceLabel.performClick();
      }
    });
    populateExpandView(expandView, order);

    // Toggles the expand view and stores the state on the TradeOrder itself, so populateTable
    // re-adds the view when the table is redrawn. mergeTradeOrders updates existing TradeOrder
    // objects in place, so an expanded order stays expanded across refreshes.
    row.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {

        // Reset session timer
        if (sessionTimer != null && !sessionIdle){
          sessionTimer.reset();
        }

        TradeOrder order = displayedOrders.get(row.getId());

        if (!order.isExpanded()) {
          rowLayout.addView(expandView);
          if (row.getId() < rowExpanded.length) {
            rowExpanded[row.getId()] = true;
          }
          order.setExpanded(true);

        } else {
          // The expand view is appended after the row layout's own content and removed at index 1.
          // The collapsed layout is therefore expected to hold exactly one child, and the count
          // check keeps that content from being removed.
          if (rowLayout.getChildCount() != 1) {
            rowLayout.removeViewAt(1);
          }
          if (row.getId() < rowExpanded.length) {
            rowExpanded[row.getId()] = false;
          }
          order.setExpanded(false);
        }
      }

    });

    // Restores the expand view for orders already marked expanded, e.g. when a refresh, sort or
    // filter change redraws the table.
    if (rowId < rowExpanded.length) {
      rowExpanded[rowId] = order.isExpanded();
    }
    if (order.isExpanded()) {
      rowLayout.addView(expandView);
    }

    table.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Toggles the exchange popup, closing the main menu first so the two are never open together.
   * The order-type and payment toggles below follow the same pattern and pass the current
   * selection to their popups.
   */
  private void toggleExchangeDialog() {
    if (exchangePopup.isDisplayed()) {
      exchangePopup.dismiss();
    } else {
      if (menuController.isShowing()) {
        menuController.dismiss();
      }
      exchangePopup.show(findViewById(R.id.RelativeLayoutContainer), selectedExchange);
    }
  }

  private void toggleOrderTypeFilter() {
    if (orderTypePopup.isShowing()) {
      orderTypePopup.dismiss();
    } else {
      if (menuController.isShowing()) {
        menuController.dismiss();
      }

      orderTypePopup.show(findViewById(R.id.RelativeLayoutContainer), orderTypeFilter);
    }
  }

  /**
   * Posts the status list to sessionHandler, so that dismissing popups, stopping threads and
   * showing the dialog all happen on the handler's thread rather than the caller's.
   */
  @Override
  public void onStatusReceived(List<String> error) {
    Message msg = sessionHandler.obtainMessage();
    msg.obj = error;
    sessionHandler.sendMessage(msg);
  }

  /**
   * Expects a list whose entry 2 is the status code and entry 1 the message. Lists with fewer than
   * three entries, and a status of "0", are ignored. Any other status stops the quote, refresh and
   * login-held polling threads, closes popups and, unless the activity is finishing, shows the
   * session-expired screen.
   */
  final Handler sessionHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      List<String> authenticationError = (List<String>) msg.obj;
      if (authenticationError != null && authenticationError.size() > 2) {
        String errorStatus = authenticationError.get(2);
        if (!errorStatus.equals("0")) {
          if (menuController.isShowing()) {
            menuController.dismiss();
          }
          if (loginThread != null) {
            loginThread.stop();
          }
          if (refreshThread != null) {
            refreshThread.stop();
          }
          LoginActivity.quoteStreamer.stop();
          LoginActivity.pollingThread.stop();
          if (orderTypePopup.isShowing()) {
            orderTypePopup.dismiss();
          }

          if (!OrderBookActivity.this.isFinishing()) {
            String errorMsg = authenticationError.get(1);
            showSessionExpired(errorMsg);
          }
        }
      }
    }
  };

  private void togglePaymentFilter() {
    if (paymentPopup.isShowing()) {
      paymentPopup.dismiss();
    } else {
      if (menuController.isShowing()) {
        menuController.dismiss();
      }
      paymentPopup.show(findViewById(R.id.RelativeLayoutContainer), paymentFilter);
    }
  }

  /**
   * Returns a new list of the orders passing all three filters and leaves the input untouched. A
   * null filter, or one equal to its 'all' label or code, passes every order. Each match counter
   * can reach at most 1, so the final test means all three filters passed.
   */
  private synchronized List<TradeOrder> filterOrders(List<TradeOrder> tradeOrders, String orderTypeFilter, String selectedExchangeCode, String paymentFilter) {
    AppLogger.log("tradeDebug==OrderBookActivity, getFilteredTradeOrderList2()");
    List<TradeOrder> result = new ArrayList<TradeOrder>();
    if (tradeOrders != null) {
      for (TradeOrder order : tradeOrders) {
        int statusMatch = 0, exchnageMatch = 0, paymentMatch = 0;

        // filter order type.
        List<String> statusCodes = (List<String>) AppLogger.filterStatusCodes().get(orderTypeFilter);
        // A non-null filter other than the 'all' label needs an entry in filterStatusCodes. Its
        // list is dereferenced here whenever the first two tests fail.
        if (orderTypeFilter == null || orderTypeFilter.equalsIgnoreCase(getResources().getString(R.string.all_order_type_label))
            || statusCodes.contains(order.getStatusCode())) {
          statusMatch++;
        } else if (orderTypeFilter.equalsIgnoreCase(getResources().getString(R.string.orderbook_filter_filled))) {
          AppLogger.log("debug==filter by filled.. checking for cancelled and expired orders.");
          // Count cancelled or expired orders as filled when they are partially matched.
          if ((order.getStatusCode().equals("C") || order.getStatusCode().equals("4")) && order.getMatchedQuantity() > 0) {
            statusMatch++;
          }
        }

        // filter exchange code.
        if (selectedExchangeCode == null || selectedExchangeCode.equalsIgnoreCase(allExchangeCode)) {
          exchnageMatch++;
        }
        else {
          // A trailing D on a suffix longer than one letter is dropped before comparing. So a
          // symbol ending in .JKD matches the JK exchange, while a bare D suffix stays D.
          String exchangeSource = order.getSymbolCode().substring(order.getSymbolCode().lastIndexOf(".") + 1, order.getSymbolCode().length());

          if (exchangeSource.length() > 1 && exchangeSource.toUpperCase().endsWith("D"))
            exchangeSource = exchangeSource.substring(0, exchangeSource.length() - 1);
          if (selectedExchangeCode.equalsIgnoreCase(exchangeSource)) {
            exchnageMatch++;
          }
        }

        // filter payment type.
        if (paymentFilter == null || paymentFilter.equalsIgnoreCase(getResources().getString(R.string.all_pymt_type_label))) {
          paymentMatch++;
        }
        else if(paymentFilter.equalsIgnoreCase(order.getPaymentType())){
          paymentMatch++;
        }

        if (statusMatch == 1 && exchnageMatch == 1 && paymentMatch == 1) {
          result.add(order);
        }
      }
    }
    return result;
  }

  /**
   * Fetch stock name using the given symbol code.
   */
  private String fetchStockName(String symbolCode) {
    String stockNameResult = null;
    try {
      String[] symbolCodes = {symbolCode};
      // Requests a quote for this one symbol and retries while the response is null, up to
      // AppConfig.maxRetries times. A response that is still null, or any parse failure, is
      // printed and returned as null, so the caller keeps the name it already has.
      String quoteResponse = QcHttpConnectUtil.getImageQuote(symbolCodes, 3);
      while (retryCount < AppConfig.maxRetries && quoteResponse == null) {
        retryCount++;
        quoteResponse = QcHttpConnectUtil.getImageQuote(symbolCodes, 3);
      }
      retryCount = 0; // reset the retrycount
      if (quoteResponse != null) {
        stockNameResult = QuoteParser.parseQuote(quoteResponse).getStockName();
      } else {
        throw new Exception("ERROR_1034-Fail To Get Stock Details.\n" + "Please try again later.\n" + "Thanks.");
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    return stockNameResult;
  }

  /**
   * Fills the expand view with matched price, matched quantity, status, action and settlement
   * fields. When the quantity setting is 1 and the lot size is positive, matched quantity is shown
   * in lots, e.g. 2500 with a lot size of 100 shows 25.
   */
  private void populateExpandView(View view, TradeOrder order) {
    AppLogger.log("tradeDebug==OrderBookActivity, populateExpandViewData()");
    String exchangeSource = order.getSymbolCode().substring(order.getSymbolCode().lastIndexOf(".") + 1, order.getSymbolCode().length());

    TextView priceLabel = (TextView) view.findViewById(R.id.priceLabel);
    if (exchangeSource.equalsIgnoreCase("JK") || exchangeSource.equalsIgnoreCase("JKD")){
      priceLabel.setText(NumberFormatter.formatPriceJk(order.getMatchedPrice(), null));
    }else{
      priceLabel.setText(NumberFormatter.formatPrice(order.getMatchedPrice(), null, exchangeSource));
    }

    TextView quantityLabel = (TextView) view.findViewById(R.id.quantityLabel);
    if (AppConfig.settings.getViewQuantityMeasurement() == 1 && order.getLotSize() > 0){
      quantityLabel.setText(NumberFormatter.formatQuantity(order.getMatchedQuantity() / order.getLotSize(), null));
    } else {
      quantityLabel.setText(NumberFormatter.formatQuantity(order.getMatchedQuantity(), null));
    }

    TextView statusLabel = (TextView) view.findViewById(R.id.statusLabel);
    statusLabel.setText(order.getStatusText());

    TextView actionLabel = (TextView) view.findViewById(R.id.actionLabel);
    actionLabel.setText(order.getAction());

    String settCurr = order.getPaymentCurrency();
    String settMode = order.getPaymentType();

    TableRow settlementRow = (TableRow) view.findViewById(R.id.tblRowSettlement);
    if (paymentTypes.size() > 0) {
      settlementRow.setVisibility(View.VISIBLE);
    }
    else {
      settlementRow.setVisibility(View.GONE);
    }
    TextView currency = (TextView) view.findViewById(R.id.settCurrencyLabel);
    currency.setText(settCurr);
    TextView settModeLbl = (TextView) view.findViewById(R.id.settModeLabel);
    settModeLbl.setText(settMode);
  }

  /**
   * Fills a label-to-value map and, alongside it, the order in which labels should be shown, since
   * a HashMap keeps no order. The keys are resource strings, so each put is paired with an add to
   * displaySeqList; an entry missing from either one would not appear or would appear without a
   * value.
   */
  private void fillOrderDetails(TradeOrder order, Map<String, String> values, List<String> displaySeqList) {
    AppLogger.log("tradeDebug==OrderBookActivity, populateOrderDetail()");
    String exchangeSource = order.getSymbolCode().substring(order.getSymbolCode().lastIndexOf(".") + 1, order.getSymbolCode().length());

    String paramAction = getResources().getString(R.string.order_param_action);
    String paramStatus = getResources().getString(R.string.order_param_status);
    String paramOrderPrice = getResources().getString(R.string.order_param_order_price);
    String paramOrderValue = getResources().getString(R.string.order_param_order_value);
    String paramOrderType = getResources().getString(R.string.order_param_order_type);
    String paramValidity = getResources().getString(R.string.order_param_validity);
    String paramSettCurr = getResources().getString(R.string.order_param_sett_currency);
    String paramPaymentType = getResources().getString(R.string.orderpad_payment);
    String paramStopLimit = getResources().getString(R.string.orderpad_trigger_price);
    String paramTriggerPriceType = getResources().getString(R.string.orderpad_trigger);
    String paramTriggerPriceDirection = getResources().getString(R.string.orderpad_trigger_direction);
    String paramMatchedPrice = getResources().getString(R.string.order_param_matched_price);
    String paramMatchedValue = getResources().getString(R.string.order_param_matched_value);
    String paramOrderSource = getResources().getString(R.string.order_param_ord_src);
    String paramOrderNo = getResources().getString(R.string.order_param_ord_num);
    String paramOrderDate = getResources().getString(R.string.order_param_ord_date);
    String paramOrderTime = getResources().getString(R.string.order_param_ord_time);
    String paramAccountNo = getResources().getString(R.string.order_param_acc_num);
    String paramRemarks = getResources().getString(R.string.order_param_remarks);
    String paramLotSize = getResources().getString(R.string.order_param_lot_size);
    String paramOrderQtyParam = getResources().getString(R.string.order_param_ord_qty_unit);
    String paramDisclosedQtyParam = getResources().getString(R.string.order_param_disclosed_qty_unit);
    String paramMinQtyParam = getResources().getString(R.string.order_param_min_qty_unit);
    String paramUnmatchedQtyParam = getResources().getString(R.string.order_param_unmatched_qty_unit);
    String paramMatchedQtyParam = getResources().getString(R.string.order_param_matched_qty_unit);

    // Derivative exchanges use contract based quantity labels
    if (DeviceUtil.isDerivative(exchangeSource)){
      paramOrderQtyParam = getResources().getString(R.string.order_param_contract);
      paramDisclosedQtyParam = getResources().getString(R.string.order_param_disclosed_qty);
      paramMinQtyParam = getResources().getString(R.string.order_param_min_qty);
      paramUnmatchedQtyParam = getResources().getString(R.string.order_param_unmatched_qty);
      paramMatchedQtyParam = getResources().getString(R.string.order_param_matched_qty);
    }

    values.put(paramAction, order.getAction());
    displaySeqList.add(paramAction);
    values.put(paramStatus, order.getStatusText());
    displaySeqList.add(paramStatus);
    values.put(paramOrderQtyParam, NumberFormatter.formatQuantity(order.getOrderQuantity(), null));
    displaySeqList.add(paramOrderQtyParam);

    String formattedPrice = "-";
    // Print '-' if Market/MarketToLimit order and price is 0
    if ((!order.getOrderType().equalsIgnoreCase("Market") && !order.getOrderType().equalsIgnoreCase("MarketToLimit")) || order.getOrderPrice() != 0){
      if (exchangeSource.equalsIgnoreCase("JK") || exchangeSource.equalsIgnoreCase("JKD")){
        formattedPrice = NumberFormatter.formatPriceJk(order.getOrderPrice(), null);
      }else{
        formattedPrice = NumberFormatter.formatPrice(order.getOrderPrice(), null, exchangeSource);
      }
    }
    values.put(paramOrderPrice, order.getCurrency() + " " + formattedPrice);
    displaySeqList.add(paramOrderPrice);

    if (exchangeSource.equalsIgnoreCase("JK") || exchangeSource.equalsIgnoreCase("JKD")){
      values.put(paramOrderValue, order.getCurrency() + " " + NumberFormatter.formatValueJk(order.getOrderValue(), null));
    }else{
      values.put(paramOrderValue, order.getCurrency() + " " + NumberFormatter.formatValue(order.getOrderValue(), null, exchangeSource));
    }
    displaySeqList.add(paramOrderValue);
    values.put(paramOrderType, order.getOrderType());
    displaySeqList.add(paramOrderType);
    // GTD and GTM validities show the go-to date in parentheses, formatted dd/MM/yyyy. Every other
    // validity is shown on its own.
    if (order.getValidity().equalsIgnoreCase("GTD") || order.getValidity().equalsIgnoreCase("GTM")) {
      values.put(paramValidity, order.getValidity() + " (" + NumberFormatter.formatDate(order.getGoToDate(), "dd/MM/yyyy") + ")");
    } else {
      values.put(paramValidity, order.getValidity());
    }
    displaySeqList.add(paramValidity);
    values.put(paramSettCurr, order.getPaymentCurrency());
    displaySeqList.add(paramSettCurr);
    values.put(paramPaymentType, (order.getPaymentType() == null ? "" : order.getPaymentType().trim()));
    displaySeqList.add(paramPaymentType);

    // Stop and StopLimit orders add the trigger price, and add trigger type and direction only
    // when those are non-empty. The number of rows passed on therefore varies from order to order.
    if (order.getOrderType().equalsIgnoreCase("Stop") || order.getOrderType().equalsIgnoreCase("StopLimit")) {
      displaySeqList.add(paramStopLimit);
      values.put(paramStopLimit, Float.toString(order.getStopPrice()));

      String triggerPriceTypeVal = order.getTriggerPriceType();
      if (triggerPriceTypeVal != null && triggerPriceTypeVal.length() > 0){
        displaySeqList.add(paramTriggerPriceType);
        values.put(paramTriggerPriceType, triggerPriceTypeVal);
      }
      String triggerPriceDirectionVal = order.getTriggerPriceDirection();
      if (triggerPriceDirectionVal != null && triggerPriceDirectionVal.length() > 0){
        displaySeqList.add(paramTriggerPriceDirection);
        values.put(paramTriggerPriceDirection, triggerPriceDirectionVal);
      }
    }

    // Trailing stops reuse the stop price field as the trigger percent or trigger value, and both
    // types add the step count.
    if (order.getOrderType().equalsIgnoreCase("TrailStopPercent")) {
      displaySeqList.add("Trigger %");
      values.put("Trigger %", Float.toString(order.getStopPrice()));
    } else if (order.getOrderType().equalsIgnoreCase("TrailStopSteps")) {
      displaySeqList.add("Trigger Value");
      values.put("Trigger Value", Float.toString(order.getStopPrice()));
    }
    if (order.getOrderType().equalsIgnoreCase("TrailStopPercent") || order.getOrderType().equalsIgnoreCase("TrailStopSteps")) {
      displaySeqList.add("Steps");
      values.put("Steps", Float.toString(order.getTriggerStep()));
    }

    values.put(paramDisclosedQtyParam, NumberFormatter.formatQuantity(order.getDisclosedQuantity(), null));
    displaySeqList.add(paramDisclosedQtyParam);
    values.put(paramMinQtyParam, NumberFormatter.formatQuantity(order.getMinimumQuantity(), null));
    displaySeqList.add(paramMinQtyParam);
    values.put(paramUnmatchedQtyParam, NumberFormatter.formatQuantity(order.getUnmatchedQuantity(), null));
    displaySeqList.add(paramUnmatchedQtyParam);
    values.put(paramMatchedQtyParam, NumberFormatter.formatQuantity(order.getMatchedQuantity(), null));
    displaySeqList.add(paramMatchedQtyParam);

    if (exchangeSource.equalsIgnoreCase("JK") || exchangeSource.equalsIgnoreCase("JKD")){
      values.put(paramMatchedPrice, order.getCurrency() + " " + NumberFormatter.formatPriceJk(order.getMatchedPrice(), null));
    }else{
      values.put(paramMatchedPrice, order.getCurrency() + " " + NumberFormatter.formatPrice(order.getMatchedPrice(), null, exchangeSource));
    }
    displaySeqList.add(paramMatchedPrice);
    if (exchangeSource.equalsIgnoreCase("JK") || exchangeSource.equalsIgnoreCase("JKD")){
      values.put(paramMatchedValue, order.getCurrency() + " " + NumberFormatter.formatValueJk(order.getMatchedValue(), null));
    }else{
      values.put(paramMatchedValue, order.getCurrency() + " " + NumberFormatter.formatValue(order.getMatchedValue(), null, exchangeSource));
    }
    displaySeqList.add(paramMatchedValue);

    // Derivative exchanges show no lot size row; their quantity labels were already switched to
    // contract wording above.
    if (!DeviceUtil.isDerivative(exchangeSource)){
      values.put(paramLotSize, NumberFormatter.formatCount(order.getLotSize(), null));
      displaySeqList.add(paramLotSize);
    }

    values.put(paramOrderSource, (String) AppLogger.orderSourceNames().get(order.getOrderSource()));
    displaySeqList.add(paramOrderSource);
    values.put(paramOrderNo, order.getOrderNo());
    displaySeqList.add(paramOrderNo);
    // Order date and order time both come from the same date value, split into two rows by format
    // pattern.
    values.put(paramOrderDate, NumberFormatter.formatDate(order.getOrderDate(), "yyyy-MM-dd"));
    displaySeqList.add(paramOrderDate);
    values.put(paramOrderTime, NumberFormatter.formatDate(order.getOrderDate(), "HH:mm:ss"));
    displaySeqList.add(paramOrderTime);
    if (AppConfig.showOrdSubType) {
      values.put("OrdSubType", order.getSubType());
      displaySeqList.add("OrdSubType");
    }
    values.put(paramAccountNo, order.getAccountNo());
    displaySeqList.add(paramAccountNo);
    values.put(paramRemarks, order.getRemarks());
    displaySeqList.add(paramRemarks);
  }

  /**
   * Builds the fixed parts of the screen and the filter popups; loading starts in onResume, not
   * here. Setting AppLogger.tradeOrders to null makes the first StockRefreshTask take its
   * full-load path, with retries, ticket de-duplication and stock-name lookups.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    try {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.order_book);

      titleView.setText(getResources().getString(R.string.orderbook_module_title));
      iconView.setImageResource(AppConfig.settings.getIconResource());

      progressDialog = new ProgressDialog(this);

      allExchangeCode = getResources().getString(R.string.all_type_key);

      orderTypeButton = (Button) this.findViewById(R.id.orderButton);

      if (AppLogger.tradeOrders != null) {
        AppLogger.tradeOrders = null;
      }

      clientNameLabel = (TextView) this.findViewById(R.id.clientNameLabel);
      clientNameLabel.setText("-");

      accountNoLabel = (TextView) this.findViewById(R.id.accountNoLabel);
      accountNoLabel.setText("-");

      orderTypePopup = new OrderFilterPopup(this, this, getLayoutInflater());

      orderTypeOptions = new ArrayList<String>();
      orderTypeOptions.add(getResources().getString(R.string.orderbook_filter_all));
      orderTypeOptions.add(getResources().getString(R.string.orderbook_filter_open));
      orderTypeOptions.add(getResources().getString(R.string.orderbook_filter_filled));
      orderTypeOptions.add(getResources().getString(R.string.orderbook_filter_active));
      orderTypeOptions.add(getResources().getString(R.string.orderbook_filter_inactive));

      try {
        orderTypePopup.setFilters(orderTypeOptions);
      } catch (Exception e) {
        e.printStackTrace();
      }
      orderTypeButton.setOnClickListener(filterClickListener);

      DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          try {
            dialog.dismiss();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      };
      errorDialog = new AlertDialog.Builder(this).setPositiveButton(getResources().getString(R.string.dialog_button_ok), dialogListener).create();

      // initialize exchange button
      exchangeTypeButton = (Button) this.findViewById(R.id.btnExchangeType);
      exchangePopup = new ExchangeListPopup(this, this, getLayoutInflater(), null);
      exchangePopup.setDismissOnSelect(true);

      exchangeTypeButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {

          // Reset session timer
          if (sessionTimer != null && !sessionIdle){
            sessionTimer.reset();
          }
          toggleExchangeDialog();
        }
      });

      // initialize payment type button
      paymentTypeButton = (Button) this.findViewById(R.id.btnPaymentType);
      // The payment filter is offered only when the application has payment configurations.
      // Otherwise paymentFilter is forced to null, which filterOrders treats as all.
      paymentTypes = ((StockApplication) getApplication()).getPaymentConfigs();
      if (paymentTypes.size() > 0) {
        paymentTypeButton.setVisibility(View.VISIBLE);
        paymentPopup = new PaymentTypeFilterMenu(this, this, getLayoutInflater());

        try {
          paymentPopup.setTypes(paymentTypes);
        } catch (Exception e) {
          e.printStackTrace();
        }
        paymentTypeButton.setOnClickListener(paymentClickListener);
      } else {
        paymentFilter = null;
        paymentTypeButton.setVisibility(View.GONE);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // These lookups sit outside the try block, so they run even if an earlier setup step threw.
    sortNameArrow = (ImageView) findViewById(R.id.imgSortName);
    sortTimeArrow = (ImageView) findViewById(R.id.imgSortLastUpdated);

    sortNameLayout = (LinearLayout) findViewById(R.id.layoutName);
    sortTimeLayout = (LinearLayout) findViewById(R.id.layoutLastUpdated);

    orderHistoryButton = (ImageButton) findViewById(R.id.imgBtnOrderHistory);
    historyDetailsLabel = (TextView) findViewById(R.id.txtOrderHistoryDetails);

    sortNameArrow.setVisibility(View.INVISIBLE);
    historyDetailsLabel.setVisibility(View.GONE);

    nameHeaderLabel = (TextView) findViewById(R.id.lblName);
    if (AppConfig.settings.useSymbolCode()){
      nameHeaderLabel.setText(getResources().getString(R.string.ord_title_code));
    }

    lastUpdatedHeaderLabel = (TextView) findViewById(R.id.lblLastUpdated);
    // For PH settings the last-updated column header uses the time label instead.
    if (AppConfig.settings.getCountryCode().equalsIgnoreCase("PH")){
      lastUpdatedHeaderLabel.setText(getResources().getString(R.string.ord_title_time));
    }
  }

  // Set while the table is being rebuilt; trade refresh events are skipped meanwhile
  boolean needsRefresh;

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back closes the main menu if it is open, otherwise the exchange popup. Only when neither is
    // open does it stop the refresh thread, clear it from the application so the next status load
    // creates a new one, and finish the screen.
    if (keyCode == KeyEvent.KEYCODE_BACK) {

      // Reset session timer
      if (sessionTimer != null && !sessionIdle){
        sessionTimer.reset();
      }

      if (menuController.isShowing()) {
        menuController.dismiss();
      } else if (exchangePopup.isDisplayed()) {
        exchangePopup.dismiss();
      } else {
        if (refreshThread != null) {
          refreshThread.stop();
          refreshThread = null;
          ((StockApplication) getApplication()).setTradeRefreshThread(refreshThread);
        }
        finish();
      }
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  private boolean paused;

  /**
   * Sets paused so onTradeRefresh drops batches, then pauses the refresh and quote threads;
   * onResume resumes them.
   */
  @Override
  protected void onPause() {
    try {
      super.onPause();
      paused = true;
      if (menuController.isShowing()) {
        menuController.dismiss();
      }
      if (refreshThread != null) {
        refreshThread.pause();
      }
      if (loginThread != null) {
        loginThread.pause();
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * While the error dialog is showing, this only re-attaches the sort and history listeners, so
   * the error stays on screen until dismissed. Otherwise it attaches to or starts the shared quote
   * stream. It then starts either the live chain of TradeLimitTask, StockRefreshTask and the
   * refresh thread, or TradeHistoryTask in date mode, and finally rebuilds the exchange list.
   */
  @Override
  public void onResume() {
    AppLogger.log("tradeDebug==OrderBookActivity, onResume()");
    try {
      super.onResume();
      paused = false;

      if (!errorDialog.isShowing()) {

        MainActivity.appContext = this;
        if (sessionTimer != null) {
          if (sessionTimer.isPaused()) {
            sessionTimer.resume();
          }
        }
        loginThread = ((StockApplication) getApplication()).getQuoteStream();
        AppLogger.log("onresume(), loginThread state:" + (loginThread != null ? loginThread.getState() : null));

        // If the stream is missing while the app is exiting, the screen finishes. Otherwise a new
        // stream is started with the user name and parameter from preferences and stored on the
        // application for other screens.
        if (loginThread == null) {
          if (AppConfig.appExiting) {
            finish();
            return;
          } else {
            loginThread = new QuoteStream(prefs.getString("USER_NAME", ""), prefs.getString("ATP_USER_PARAM", ""));
            if (AppConfig.settings.isUserParamInBytes()) {
              loginThread.setUserParamBytes(AppConfig.userParamBytes);
            }
            loginThread.start();
            ((StockApplication) getApplication()).setQuoteStream(loginThread);
          }
        } else {
          if (loginThread.isPaused()) {
            loginThread.setListener(this);
            loginThread.resume();
          }
        }
        // The listener is set even when the stream was already running, so its status callbacks
        // reach this activity.
        loginThread.setListener(this);

        if (!dateFiltered) {
          refreshThread = ((StockApplication) getApplication()).getTradeRefreshThread();

          if (refreshThread != null && refreshThread.isPaused()) {
            refreshThread.setListener(this);
            refreshThread.resume();
          }

          // The live load is skipped once the session timer has expired, and the table is left as
          // it was.
          if (sessionTimer == null || (sessionTimer != null && !sessionTimer.isExpired())) {
            new TradeLimitTask().execute();
          }

          historyDetailsLabel.setVisibility(View.GONE);
        } else {
          new TradeHistoryTask().execute();
        }

        // Remove expanded view on resume
        if (expandedRowLayout != null) {
          // Only the last row tapped for details is collapsed, and only if its index is still
          // within the current list; rowExpanded is left unchanged.
          if (displayedOrders != null && displayedOrders.size() > expandedRowPosition) {
            TradeOrder lastOrder = displayedOrders.get(expandedRowPosition);
            if (lastOrder.isExpanded()) {
              if (expandedRowLayout.getChildCount() != 1) {
                expandedRowLayout.removeViewAt(1);
              }
              lastOrder.setExpanded(false);
            }
          }
        }

        needsRefresh = false;

        final List<TradeAccount> accounts = ((StockApplication) getApplication()).getTradeAccounts();
        final ImageView detailViewImage = (ImageView) findViewById(R.id.detailViewImage);
        // The account picker icon is hidden when there is one account or none. The picker's result
        // returns to onActivityResult with request code 1.
        if (accounts.size() <= 1) {
          detailViewImage.setVisibility(View.GONE);
        }

        detailViewImage.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {

            // Reset session timer
            if (sessionTimer != null && !sessionIdle) {
              sessionTimer.reset();
            }
            if (menuController.isShowing()) {
              menuController.dismiss();
            }
            Intent i = new Intent();
            i.putExtra("ACCOUNT_NO", selectedAccount.getAccountNo());
            i.putExtra("FILTER_BY_EXCHG", false);
            i.setClass(OrderBookActivity.this, SelectAccountActivity.class);
            startActivityForResult(i, 1);
          }
        });

        // The first entry is the 'all' item keyed by allExchangeCode. Each later entry pairs a
        // visible exchange key with the trade code at the same index of getExchangeNames, so both
        // lists must share their order, and the names list must be at least as long.
        List<Map<String, Object>> exchangeList = new ArrayList<Map<String, Object>>();
        try {
          Map<String, Object> exchangeItem = new HashMap<String, Object>();
          exchangeItem.put("PARAM_STR_TRD_EXCHG_CODE", allExchangeCode);
          exchangeItem.put("PARAM_STR_EXCHG_NAME", getResources().getString(R.string.all_exchange_type_label));
          exchangeItem.put("PARAM_INT_EXCHG_IMAGE_ID", null);
          exchangeList.add(exchangeItem);

          Map<String, Integer> imageIds = AppLogger.getExchangeImageIds();
          List<String> keys = AppLogger.getVisibleExchanges();
          for (int i = 0; i < keys.size(); i++) {
            String tradeExchangeCode = (String) AppLogger.getExchangeNames().get(i);
            String key = keys.get(i);
            String name = (String) AppLogger.getExchangeNameMap().get(key);
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("PARAM_STR_TRD_EXCHG_CODE", tradeExchangeCode);
            item.put("PARAM_STR_EXCHG_NAME", name);
            item.put("PARAM_INT_EXCHG_IMAGE_ID", imageIds.get(key) == null ? null : imageIds.get(key));
            exchangeList.add(item);
          }

          exchangePopup.setExchanges(exchangeList);
        } catch (Exception e) {
          e.printStackTrace();
        }

        // On first resume the 'all' entry is selected, so the button shows its name and no
        // exchange filter applies until the user picks one.
        if (selectedExchange == null) {
          List<Map<String, Object>> exchaList = exchangePopup.getExchanges();
          Iterator<Map<String, Object>> it = exchaList.iterator();
          Map<String, Object> map;
          while (it.hasNext()) {
            map = it.next();
            if (String.valueOf(map.get("PARAM_STR_TRD_EXCHG_CODE")).equalsIgnoreCase(allExchangeCode)) {
              selectedExchange = map;
              break;
            }
          }
        }
        exchangeTypeButton.setText(String.valueOf(selectedExchange.get("PARAM_STR_EXCHG_NAME")));
      }

    } catch (Exception e) {
      e.printStackTrace();
    }

    sortNameLayout
        .setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            // The name header toggles between modes 1 and 2 and starts at 1 when coming from a
            // time sort. The time header below toggles between 4 and 3 and starts at 4 when coming
            // from a name sort; 4 is also the initial mode.
            if (sortMode == 1) {
              sortMode = 2;
            } else {
              sortMode = 1;
            }

            sortNameArrow.setVisibility(View.VISIBLE);
            sortTimeArrow.setVisibility(View.INVISIBLE);

            // Sorts the shared list in place, then re-filters and redraws it. Row ids change with
            // the new order, but expanded state moves with the TradeOrder objects, not with
            // positions.
            List<TradeOrder> sortedOrders = sortOrders(AppLogger.tradeOrders);
            AppLogger.tradeOrders = sortedOrders;
            displayedOrders = filterOrders(AppLogger.tradeOrders, orderTypeFilter, selectedExchangeCode, paymentFilter);
            populateTable(displayedOrders);
          }
        });

    sortTimeLayout
        .setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {

            if (sortMode == 4) {
              sortMode = 3;
            } else {
              sortMode = 4;
            }

            sortTimeArrow.setVisibility(View.VISIBLE);
            sortNameArrow.setVisibility(View.INVISIBLE);

            List<TradeOrder> sortedOrders = sortOrders(AppLogger.tradeOrders);
            AppLogger.tradeOrders = sortedOrders;
            displayedOrders = filterOrders(AppLogger.tradeOrders, orderTypeFilter, selectedExchangeCode, paymentFilter);
            populateTable(displayedOrders);
          }
        });

    orderHistoryButton
        .setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            Intent i = new Intent();
            i.setClass(OrderBookActivity.this, OrderHistoryDatePickerActivity.class);
            // Request code 4 returns the chosen date range to onActivityResult.
            startActivityForResult(i, 4);
          }

        });
  }

  /**
   * Closes the order-type popup when the base class reports the menu ready, so the two do not
   * overlap.
   */
  @Override
  protected void onMenuReady() {
    if (orderTypePopup.isShowing()) {
      orderTypePopup.dismiss();
    }
  }

  View.OnClickListener paymentClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // Reset session timer
      if (sessionTimer != null && !sessionIdle){
        sessionTimer.reset();
      }
      togglePaymentFilter();
    }
  };

  /**
   * A null selection clears the filter, which filterOrders treats as all, but leaves the button
   * text unchanged.
   */
  @Override
  public void onPaymentTypeSelected(String paymentType) {
    paymentFilter = paymentType;
    if (paymentFilter != null) {
      paymentTypeButton.setText(paymentFilter);
    }

    needsRefresh = true;

    displayedOrders = filterOrders(AppLogger.tradeOrders, orderTypeFilter, selectedExchangeCode, paymentFilter);

    populateTable(displayedOrders);
  }

  /**
   * Stores the picked exchange item and uses its trade code as the exchange filter; filterOrders
   * compares that code with each symbol's suffix before the table is redrawn.
   */
  @Override
  public void onSelectionChanged(Map<String, Object> exchangeItem, Sector sector) {

    // Reset session timer
    if (sessionTimer != null && !sessionIdle){
      sessionTimer.reset();
    }

    selectedExchange = exchangeItem;

    selectedExchangeCode = String.valueOf(exchangeItem.get("PARAM_STR_TRD_EXCHG_CODE"));

    exchangeTypeButton.setText(String.valueOf(selectedExchange.get("PARAM_STR_EXCHG_NAME")));

    needsRefresh = true;

    displayedOrders = filterOrders(AppLogger.tradeOrders, orderTypeFilter, selectedExchangeCode, paymentFilter);

    populateTable(displayedOrders);
  }

  @Override
  public void onFilterSelected(String newFilter) {
    orderTypeFilter = newFilter;

    if (orderTypeFilter != null) {
      orderTypeButton.setText(orderTypeFilter);
    }

    needsRefresh = true;

    displayedOrders = filterOrders(AppLogger.tradeOrders, orderTypeFilter, selectedExchangeCode, paymentFilter);

    populateTable(displayedOrders);
  }

  /**
   * Posts each batch to tradeHandler as message 1, so merging and drawing happen on the UI thread.
   * While a redraw is in progress or the screen is paused, the batch is dropped and any queued
   * message-1 batches are removed as well.
   */
  @Override
  public void onTradeRefresh(List<TradeOrder> newtradeOrders) {
    AppLogger.log("tradeDebug==OrderBookActivity, OnTradeRefreshEvent()");

    Message msg = tradeHandler.obtainMessage();
    msg.obj = newtradeOrders;

    if (!needsRefresh && !paused) {
      msg.what = 1;
      tradeHandler.sendMessage(msg);
    } else {
      tradeHandler.removeMessages(1);
    }
  }

  /**
   * Android calls this before onResume, so the flags and cleared lists set here decide which load
   * onResume starts.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // check which request we're responding to
    if (requestCode == 1) {
      // make sure the request was successful
      if (resultCode == RESULT_OK) {
        Bundle extras = data.getExtras();
        String accountNo = extras.getString("ACCOUNT_NO");
        String branchCode = extras.getString("BRANCH_CODE");

        StockApplication app = (StockApplication) getApplication();
        List<TradeAccount> accounts = app.getTradeAccounts();
        // The picked account is matched by account number and branch code. It then becomes the
        // current account for this screen, the application, AppConfig and the refresh thread.
        for (TradeAccount tmpAccount : accounts) {
          if (tmpAccount.getAccountNo().equals(accountNo) && tmpAccount.getBranchCode().equals(branchCode)) {
            selectedAccount = tmpAccount;
            app.setTradeAccount(tmpAccount);
            AppConfig.currentAccount = tmpAccount;

            if (refreshThread != null) {
              refreshThread.setAccount(tmpAccount);
            }

            // reset trade orders record.
            AppLogger.tradeOrders.clear();
            // Emptying the list rather than setting it to null makes the next StockRefreshTask
            // take its single-fetch branch, which has no retries, de-duplication or stock-name
            // lookup. The list must be non-null at this point.
            displayedOrders.clear();

            // reset exchanges
            List<Exchange> exchanges = app.getExchanges();

            // These locals shadow the fields of the same names, so only the saved settings change
            // and the screen's exchange filter keeps its value. The saved exchange code belongs to
            // the exchange whose trade code equals the account's exchange code, or is null if none
            // matches.
            String selectedExchangeCode = null;
            String tradeExchangeCode = null;
            for (Exchange tmpExchange : exchanges) {
              if (tmpExchange.getTradeExchangeCode() != null && tmpAccount.getExchangeCode().equals(tmpExchange.getTradeExchangeCode())) {
                selectedExchangeCode = tmpExchange.getExchangeCode();
                tradeExchangeCode = tmpExchange.getTradeExchangeCode();
                break;
              }
            }
            Map<String, String> preferences = new HashMap<String, String>();
            preferences.put("EXCHANGE_CODE", selectedExchangeCode);
            preferences.put("ACCOUNT_NO", tmpAccount.getAccountNo());
            preferences.put("BranchCode", tmpAccount.getBranchCode());
            preferences.put("TRADE_PREFERENCE_EXCHG_CODE", tradeExchangeCode);
            preferences.put("TRADE_EXCHANGE_CODE", tradeExchangeCode);
            AppConfig.saveSettings(this, prefs, preferences);
            preferences.clear();
            break;
          }
        }

        // Choosing an account always leaves date mode, even when no account matched.
        dateFiltered = false;
        dateFrom = null;
        dateTo = null;
      }
    } else if (requestCode == 4) {
      // Cancelling the picker also leaves date mode. A successful pick enters it only when both
      // dates are non-empty; otherwise the live load resumes with the emptied list.
      dateFiltered = false;
      if (resultCode == RESULT_OK) {
        Bundle extras = data.getExtras();
        dateFrom = extras.getString("DATE_FROM");
        dateTo = extras.getString("DATE_TO");

        // reset trade orders record.
        AppLogger.tradeOrders.clear();
        displayedOrders.clear();

        if (dateFrom != null && !dateFrom.isEmpty() && dateTo != null && !dateTo.isEmpty()) {
          dateFiltered = true;
        }
      }
    }
  }

  /**
   * Shows either the order quantity or the status name prefixed B- or S- by action. The quantity
   * is converted to lots when the quantity setting is 1 and the lot size is positive; it is a
   * long, so 250 with a lot size of 100 shows 2. The header label is rewritten on every call to
   * match the mode.
   */
  public void updateChangeButton(Button changeButton, TradeOrder tradeOrder) {

    long orderQuantity = tradeOrder.getOrderQuantity();
    if (AppConfig.settings.getViewQuantityMeasurement() == 1 && tradeOrder.getLotSize() > 0) {
      orderQuantity = orderQuantity / tradeOrder.getLotSize();
    }

    if (statusMode) {
      String status = (String) AppLogger.orderStatusNames().get(tradeOrder.getStatusCode());

      if (tradeOrder.getAction().equalsIgnoreCase("Buy")) {
        status = "B-" + status;
      } else if (tradeOrder.getAction().equalsIgnoreCase("Sell")) {
        status = "S-" + status;
      }
      changeButton.setText(status);
      headerLabel.setText(getResources().getString(R.string.ord_title_order_status));
    } else {
      changeButton.setText(NumberFormatter.formatQuantity(orderQuantity, "-"));
      headerLabel.setText(getResources().getString(R.string.ord_title_order_qty));
    }
  } //End of updateChangeButton()

  /**
   * Merges a refresh batch into AppLogger.tradeOrders by ticket number with the outer characters
   * cut, then re-sorts the list. currentTicketNos must follow AppLogger.tradeOrders order, because
   * a match at index p updates the order at that index. Matches are updated field by field in
   * place, keeping each object's identity and expanded flag, and unmatched orders are appended.
   */
  public synchronized void mergeTradeOrders(List<TradeOrder> refreshedTradeOrders, List<String> currentTicketNos) {
    AppLogger.log("tradeDebug==OrderBookActivity, updateGlobalTradeOrders()");
    List<String> refreshedTicketNo = new ArrayList<String>();
    try {
      boolean mergeFound = false;
      for (TradeOrder order : refreshedTradeOrders) {
        // Strip the enclosing characters from the ticket number
        refreshedTicketNo.add(order.getTicketNo().substring(1, order.getTicketNo().length() - 1));
      }

      // Appended orders are not added to currentTicketNos, so later entries of the same batch are
      // compared only against the orders present before the merge began.
      for (int k = 0; k < refreshedTicketNo.size(); k++) {
        mergeFound = false;

        for (int p = 0; p < currentTicketNos.size(); p++) {
          // match orders by ticket number
          if (refreshedTicketNo.get(k).equals(currentTicketNos.get(p))) {
            TradeOrder refreshedTrade = refreshedTradeOrders.get(k);
            TradeOrder currentTrade = AppLogger.tradeOrders.get(p);

            mergeFound = true;

            // If match found, replace the old Order with the new one.
            currentTrade.setOrderNo(refreshedTrade.getOrderNo());
            currentTrade.setAccountNo(refreshedTrade.getAccountNo());
            currentTrade.setAction(refreshedTrade.getAction());
            currentTrade.setStatusCode(refreshedTrade.getStatusCode());
            currentTrade.setStatusText(refreshedTrade.getStatusText());
            currentTrade.setOrderQuantity(refreshedTrade.getOrderQuantity());
            currentTrade.setDisclosedQuantity(refreshedTrade.getDisclosedQuantity());
            currentTrade.setMinimumQuantity(refreshedTrade.getMinimumQuantity());
            currentTrade.setOrderPrice(refreshedTrade.getOrderPrice());
            currentTrade.setOrderValue(refreshedTrade.getOrderValue());
            currentTrade.setSymbolCode(refreshedTrade.getSymbolCode());
            currentTrade.setStockName(refreshedTrade.getStockName());
            currentTrade.setOrderType(refreshedTrade.getOrderType());
            currentTrade.setValidity(refreshedTrade.getValidity());
            currentTrade.setMatchedQuantity(refreshedTrade.getMatchedQuantity());
            currentTrade.setUnmatchedQuantity(refreshedTrade.getUnmatchedQuantity());
            currentTrade.setMatchedPrice(refreshedTrade.getMatchedPrice());
            currentTrade.setMatchedValue(refreshedTrade.getMatchedValue());
            currentTrade.setOrderSource(refreshedTrade.getOrderSource());
            currentTrade.setOrderDate(refreshedTrade.getOrderDate());
            currentTrade.setRemarks(refreshedTrade.getRemarks());
            currentTrade.setOrderFixedNo(refreshedTrade.getOrderFixedNo());
            currentTrade.setGoToDate(refreshedTrade.getGoToDate());
            currentTrade.setPaymentType(refreshedTrade.getPaymentType());
            currentTrade.setPaymentCurrency(refreshedTrade.getPaymentCurrency());
            currentTrade.setLastUpdated(refreshedTrade.getLastUpdated());
            currentTrade.setStopPrice(refreshedTrade.getStopPrice());
            currentTrade.setTicketNo(refreshedTrade.getTicketNo());

            break;
          }
        }

        if (!mergeFound) {
          // add new order record.
          AppLogger.tradeOrders.add(refreshedTradeOrders.get(k));
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }

    // Sorting runs even after a part-way failure, so the orders merged so far still end up in the
    // current sort order.
    List<TradeOrder> tradeOrders = AppLogger.tradeOrders;
    tradeOrders = sortOrders(tradeOrders);
    AppLogger.tradeOrders = tradeOrders;
  }

  @Override
  public void onQuotesReceived(List<StockQuote2> quotes) {
  }

  /**
   * Loads order status on a worker thread and passes the outcome to onPostExecute on the UI
   * thread. It takes one of three paths by the state of AppLogger.tradeOrders: null means a full
   * load, empty a single plain fetch, and non-empty an incremental fetch merged in. It is started
   * only from TradeLimitTask.onPostExecute, which has already set userParam, senderCode and
   * selectedAccount.
   */
  private class StockRefreshTask extends AsyncTask<View, Void, String> {
    Exception error = null;

    @Override
    protected String doInBackground(View... v) {
      String timeStamp = "";
      String response = null;
      List<TradeOrder> orders = null;
      Map<String, Object> inputMap = new HashMap<String, Object>();

      // The incremental path below replaces this empty timestamp with the latest update time among
      // the current orders.
      inputMap.put("TIME_STAMP", "");
      if (AppConfig.settings.isUserParamInBytes()) {
        inputMap.put("USERPARAMINBYTE", AppConfig.userParamBytes);
      } else {
        inputMap.put("USERPARAM", userParam);
      }
      inputMap.put("SENDER_CODE", senderCode);
      if (selectedAccount != null) {
        inputMap.put("ACCOUNT_NO", selectedAccount.getAccountNo());
        inputMap.put("BRANCH_CODE", selectedAccount.getBranchCode());
        inputMap.put("BROKER_CODE", selectedAccount.getBrokerCode());
      } else {
        inputMap.put("ACCOUNT_NO", "");
        inputMap.put("BRANCH_CODE", "");
      }
      try {

        if (AppLogger.tradeOrders != null) {
          if (AppLogger.tradeOrders.size() != 0) {
            String lastUpdatedTime;
            long latestTimeStamp = 0;
            synchronized (OrderBookActivity.this) {
              for (TradeOrder order : AppLogger.tradeOrders) {

                lastUpdatedTime = order.getLastUpdated();

                // Each lastUpdated is split at the dot and its first two parts are joined into one
                // number, e.g. 123456.789 becomes 123456789, and the largest is kept. Every value
                // must contain a dot and digits, or the parse throws and the task reports an
                // error.
                String[] timeTokens = lastUpdatedTime.split("\\.");
                long time = Long.parseLong(timeTokens[0] + timeTokens[1]);
                if (time > latestTimeStamp) {
                  latestTimeStamp = time;
                }
              }
            }

            timeStamp = Long.toString(latestTimeStamp);
            timeStamp = NumberFormatter.formatTimeStamp(timeStamp);
            inputMap.put("TIME_STAMP", timeStamp);

            // The incremental fetch has no retry loop; a null parse result leaves the list
            // unchanged.
            response = ApiClient.fetchTradeStatus(inputMap);
            orders = ResponseParser.parseTradeOrders(response);

            if (orders != null) {

              List<String> currentFidValues = new ArrayList<String>();

              synchronized (OrderBookActivity.this) {
                for (TradeOrder order : AppLogger.tradeOrders) {
                  currentFidValues.add(order.getTicketNo().substring(1, order.getTicketNo().length() - 1));
                }
                mergeTradeOrders(orders, currentFidValues);
              }
            }
          } else {
            // This single fetch has no retry loop; its parsed result replaces the shared list and
            // is then sorted.
            response = ApiClient.fetchTradeStatus(inputMap);
            orders = ResponseParser.parseTradeOrders(response);
            AppLogger.tradeOrders = orders;
            orders = sortOrders(orders);
            AppLogger.tradeOrders = orders;
          }

          displayedOrders = filterOrders(AppLogger.tradeOrders, orderTypeFilter, selectedExchangeCode, paymentFilter);
          return orderTypeFilter;
        }

        // Full-load path, taken only when the list is null, as after onCreate. It retries the
        // fetch, removes duplicate tickets and looks up each stock name before filtering.
        response = ApiClient.fetchTradeStatus(inputMap);
        while (retryCount < AppConfig.maxRetries && response == null) {
          retryCount++;
          response = ApiClient.fetchTradeStatus(inputMap);
        }
        retryCount = 0; // reset the retrycount
        if (response != null) {

          orders = ResponseParser.parseTradeOrders(response);
          AppLogger.tradeOrders = orders;

          orders = sortOrders(orders);
          AppLogger.tradeOrders = orders;

          List<String> ticketNoList = new ArrayList<String>();
          List<TradeOrder> ordersList1 = new ArrayList<TradeOrder>();
          // Keeps the first order for each full ticket number in the current sort order and drops
          // later duplicates. The m == 0 case does the same as the else branch, just for the first
          // element.
          for (int m = 0; m < orders.size(); m++) {

            if (m == 0) {
              //use to check for duplicate
              ticketNoList.add(orders.get(0).getTicketNo());
              ordersList1.add(orders.get(0));
            } else {
              if (!ticketNoList.contains(orders.get(m).getTicketNo())) {
                ticketNoList.add(orders.get(m).getTicketNo());
                //filter duplicate row by ticket number
                ordersList1.add(orders.get(m));
              }
            }
          }
          orders = ordersList1;
          AppLogger.tradeOrders = orders;

          String stockName = null;
          if (orders != null)
          {
            // Makes one quote request per order, each with its own retries, on this worker thread.
            // A failed lookup keeps the name from the status response.
            for (TradeOrder order : orders)
            {
              stockName = fetchStockName(order.getSymbolCode());
              if (stockName != null)
              {
                order.setStockName(stockName);
              }
            }
          }
          displayedOrders = filterOrders(AppLogger.tradeOrders, orderTypeFilter, selectedExchangeCode, paymentFilter);
        } else {
          throw new Exception("ERROR_1024-Fail To Retrieve Trade Status.\n" + "Please try again later.\n" + "If problem persist, kindly relogin. If further assistance needed, may contact our support.\n" + "Thanks.");
        }
      } catch (FailedAuthenicationException e) {
        // authFailed is read in onPostExecute on the UI thread, which then calls
        // showEncryptionKeyExpired.
        authFailed = true;
        LoadingIndicator pollingThread = LoginActivity.pollingThread;
        if (null != pollingThread) {
          pollingThread.stop();
        }
        QuoteRefresher2 quoteStreamer = LoginActivity.quoteStreamer;
        if (null != quoteStreamer) {
          quoteStreamer.stop();
        }
        error = e;
        return null;
      } catch (Exception e1) {
        error = e1;
        e1.printStackTrace();
        return null;
      }
      return orderTypeFilter;
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      try {
        // An auth failure takes precedence over any error. An error with a message shows a dialog
        // whose OK button finishes the screen, while one without a message only dismisses the
        // progress dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }

        if (authFailed) {
          showEncryptionKeyExpired();
          return;
        }
        if (error != null) {
          errorDialog.setMessage(error.getMessage());
          errorDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              dialog.dismiss();
              OrderBookActivity.this.finish();
            }
          });
          if(!OrderBookActivity.this.isFinishing()) {
            AppLogger.log("Debug: caught an exception");
            if (error.getMessage() != null) {
              errorDialog.show();
            } else {
              if (progressDialog.isShowing()) {
                progressDialog.dismiss();
              }
            }
          }
          error = null;
          return;
        }

        // populate and construct order book detail.
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }

        // Sized to all orders, not just the filtered ones, before the table is drawn.
        rowExpanded = new boolean[AppLogger.tradeOrders.size()];

        populateTable(displayedOrders);

        // The refresh interval comes from preferences and is 5 when unset. An existing shared
        // refresh thread is resumed and pointed at this screen; otherwise a new one is created
        // with the current credentials and account, then stored on the application.
        int refreshRate = prefs.getInt("REFRESH_RATE", 5);
        refreshThread = ((StockApplication) getApplication()).getTradeRefreshThread();
        if (refreshThread == null) {
          refreshThread = new TradeRefreshThread(userParam, refreshRate, selectedAccount, senderCode);
          refreshThread.start();
          refreshThread.setAccount(selectedAccount);
          refreshThread.setListener(OrderBookActivity.this);
          ((StockApplication) getApplication()).setTradeRefreshThread(refreshThread);
        } else {
          refreshThread.resume();
          refreshThread.setListener(OrderBookActivity.this);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      AppLogger.log("tradeDebug==OrderBookActivity, stockRefresh()");

    }

  }

  /**
   * Loads orders between dateFrom and dateTo for all exchanges, replaces the shared list with
   * them, and draws them under a header naming the range. Unlike StockRefreshTask it does no
   * de-duplication or stock-name lookup and starts no refresh thread, so the history table stays
   * fixed.
   */
  private class TradeHistoryTask extends AsyncTask<Void, Void, Void> {

    Exception error = null;

    @Override
    protected Void doInBackground(Void... v) {
      String response = null;
      List<TradeOrder> orders = null;
      Map<String, Object> inputMap = new HashMap<String, Object>();
      if (AppConfig.settings.isUserParamInBytes()) {
        inputMap.put("USERPARAMINBYTE", AppConfig.userParamBytes);
      } else {
        inputMap.put("USERPARAM", userParam);
      }
      inputMap.put("SENDER_CODE", senderCode);
      if (selectedAccount != null) {
        inputMap.put("ACCOUNT_NO", selectedAccount.getAccountNo());
        inputMap.put("BRANCH_CODE", selectedAccount.getBranchCode());
        inputMap.put("BROKER_CODE", selectedAccount.getBrokerCode());
      } else {
        inputMap.put("ACCOUNT_NO", "");
        inputMap.put("BRANCH_CODE", "");
      }
      inputMap.put("EXCHANGE_CODE", "");
      inputMap.put("DATE_FROM", dateFrom);
      inputMap.put("DATE_TO", dateTo);

      try {
        response = ApiClient.fetchTradeHistory(inputMap);
        while (retryCount < AppConfig.maxRetries && response == null) {
          retryCount++;
          response = ApiClient.fetchTradeHistory(inputMap);
        }
        retryCount = 0; // reset the retrycount
        if (response != null) {
          orders = ResponseParser.parseTradeOrders(response);
          AppLogger.tradeOrders = orders;

          orders = sortOrders(orders);
          AppLogger.tradeOrders = orders;
          displayedOrders = filterOrders(orders, orderTypeFilter, selectedExchangeCode, paymentFilter);
        } else {
          throw new Exception("ERROR_1046-Failed to Get Trade History.\n" + "Please try again later.\n" + "If problem persist, kindly relogin. If further assistance needed, may contact our support.\n" + "Thanks.");
        }
      } catch (FailedAuthenicationException e) {
        authFailed = true;
        LoadingIndicator pollingThread = LoginActivity.pollingThread;
        if (null != pollingThread) {
          pollingThread.stop();
        }
        QuoteRefresher2 quoteStreamer = LoginActivity.quoteStreamer;
        if (null != quoteStreamer) {
          quoteStreamer.stop();
        }
        error = e;
      } catch (Exception e1) {
        error = e1;
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);

      if (!OrderBookActivity.this.isFinishing()) {
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
      }

      if (authFailed) {
        showEncryptionKeyExpired();
        return;
      }
      if (error != null) {
        errorDialog.setMessage(error.getMessage());
        errorDialog.setButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
            OrderBookActivity.this.finish();
          }
        });
        if(!OrderBookActivity.this.isFinishing()) {
          if (error.getMessage() != null) {
            errorDialog.show();
          } else {
            if (progressDialog.isShowing()) {
              progressDialog.dismiss();
            }
          }
        }
        error = null;
        return;
      }

      // Both dates are converted from yyyyMMdd to dd-MMM-yyyy for the header text.
      String message = getResources().getString(R.string.order_history_result_title) + ": " + NumberFormatter.convertDate(dateFrom, "yyyyMMdd", "dd-MMM-yyyy") + " " + getResources().getString(R.string.order_history_result_to) + " " + NumberFormatter.convertDate(dateTo, "yyyyMMdd", "dd-MMM-yyyy");
      historyDetailsLabel.setText(message);
      historyDetailsLabel.setVisibility(View.VISIBLE);
      populateTable(displayedOrders);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // The shared retry counter is zeroed here, before this load's retry loop runs.
      retryCount = 0;

      progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
      if (!OrderBookActivity.this.isFinishing() && !progressDialog.isShowing()) {
        progressDialog.show();
      }
    }

  }

  /**
   * First step of every live load: it fetches the account's trade limit, fills the account header,
   * and then starts StockRefreshTask. It also sets userParam, senderCode and selectedAccount,
   * which the later loads and the refresh thread read.
   */
  private class TradeLimitTask extends AsyncTask<Void, Void, String> {

    Exception error = null;

    @Override
    protected String doInBackground(Void... v) {
      String response = null;
      Map<String, Object> inputMap = new HashMap<String, Object>();

      userParam = prefs.getString("ATP_USER_PARAM", null);
      senderCode = prefs.getString("SENDER_CODE", null);

      StockApplication app = (StockApplication) getApplication();

      // The first run takes the application's account and stores it in AppConfig; later runs reuse
      // AppConfig.currentAccount, which the account picker also updates.
      if (AppConfig.currentAccount == null) {
        selectedAccount = app.getTradeAccount();
        AppConfig.currentAccount = selectedAccount;
      } else {
        selectedAccount = AppConfig.currentAccount;
      }

      if (AppConfig.settings.isUserParamInBytes()) {
        inputMap.put("USERPARAMINBYTE", AppConfig.userParamBytes);
      } else {
        inputMap.put("USERPARAM", userParam);
      }
      inputMap.put("SENDER_CODE", senderCode);
      inputMap.put("ACCOUNT_NO", selectedAccount.getAccountNo());
      inputMap.put("CLIENT_CODE", selectedAccount.getClientCode());
      inputMap.put("BROKER_CODE", selectedAccount.getBrokerCode());
      inputMap.put("BRANCH_CODE", selectedAccount.getBranchCode());
      inputMap.put("EXCHANGE_CODE", selectedAccount.getExchangeCode());

      // Accounts of type B also send payment type CUT and the base currency.
      if (selectedAccount.getAccountType().equalsIgnoreCase("B")) {
         inputMap.put("PAYMENT_TYPE", "CUT");
         inputMap.put("PAYMENT_CURRENCY", AppConfig.getBaseCurrency());
      }

      try {
        response = ApiClient.fetchTradeLimit(inputMap);
        // reset the retry counters
        AppConfig.networkErrorCount = 0;
        AppConfig.sessionErrorCount = 0;

        // The counters were zeroed after the first call, so any counts checked below were set
        // after it. The thresholds choose between the network, session and general error messages,
        // in that order.
        while (retryCount < AppConfig.maxRetries && response == null) {
          retryCount++;
          response = ApiClient.fetchTradeLimit(inputMap);
        }
        retryCount = 0; // reset the retrycount

        if (response == null) {
          if (AppConfig.networkErrorCount >= AppConfig.maxRetries) {
            throw new Exception("ERROR_9983-Network connection interrupted, please check your network and try again.\n" + "If problem persist, kindly relogin. If further assistance needed, may contact our support.\n" + "Thanks.");
          } else if (AppConfig.sessionErrorCount >= AppConfig.maxRetries) {
            throw new Exception("ERROR_9982-Sorry. We have lost your session, please try to login again");
          } else {
            throw new Exception("ERROR_1014-Fail To Get Trade Limit.\n" + "Please try again later.\n" + "If problem persist, kindly relogin. If further assistance needed, may contact our support.\n" + "Thanks.");
          }
        }
      } catch (FailedAuthenicationException e) {
        // An auth failure records no error; onPostExecute checks authFailed first.
        e.printStackTrace();
        authFailed = true;
        LoadingIndicator pollingThread = LoginActivity.pollingThread;
        if (null != pollingThread) {
          pollingThread.stop();
        }
        QuoteRefresher2 quoteStreamer = LoginActivity.quoteStreamer;
        if (null != quoteStreamer) {
          quoteStreamer.stop();
        }
      } catch (Exception e1) {
        error = e1;
      }
      return response;
    }

    @Override
    protected void onPostExecute(String response) {
      super.onPostExecute(response);

      try {
        if (authFailed) {
          if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
          showEncryptionKeyExpired();
          return;
        }
        if (response != null && error == null) {
          // changeButtons and headerLabel are created only here, before StockRefreshTask can draw
          // rows that use them.
          changeButtons = new ArrayList<Button>();
          headerLabel = (TextView) findViewById(R.id.headerLabel);

          if (selectedAccount != null) {
            //Retrieve the account and exchange details
            String branchCode = selectedAccount.getBranchCode();
            String accNo = selectedAccount.getAccountNo();
            //Set the content of the label's
            String accountNoContent = branchCode + " - " + accNo;

            // For non-derivative exchanges the limit is appended to the branch and account text.
            // It is a single value in parentheses, or, in detailed mode, the Trading Limit and
            // Cash entries on a second line, both in base currency.
            if (!DeviceUtil.isDerivative(selectedAccount.getExchangeCode())) {
              if (!AppConfig.settings.isTradeLimitDetailed()) {
                double limitValue = Double.parseDouble(ResponseParser.parseTradeLimitValue(response));
                accountNoContent += " (" + AppConfig.getBaseCurrency() + " " + NumberFormatter.formatAmount(limitValue, "0.00") + ")";
              }
              else {
                Map<String, String> resultMap = new HashMap<String, String>();
                resultMap = ResponseParser.parseKeyValues(response);

                String tradingLimitTxt = getResources().getString(R.string.trade_limit_trading_short) + ": " +
                                         AppConfig.getBaseCurrency() + " " +
                                         NumberFormatter.formatCurrencyAmount(Double.parseDouble(resultMap.get("Trading Limit")), "0.00");
                String netCashTxt = getResources().getString(R.string.trade_limit_net_cash) + ": " +
                                    AppConfig.getBaseCurrency() + " " +
                                    NumberFormatter.formatCurrencyAmount(Double.parseDouble(resultMap.get("Cash")), "0.00");

                accountNoContent += "\n(" + tradingLimitTxt + ", " + netCashTxt + ")";
              }
            }

            accountNoLabel.setText(accountNoContent);
            clientNameLabel.setText(selectedAccount.getClientName());
          }
          new StockRefreshTask().execute();
        } else {
          // Reached when the response is null or an error was recorded. The dialog is flagged as
          // session-expired only for the exact ERROR_9982 message thrown above, and touching
          // outside it does not dismiss it.
          String message = error.getMessage();
          boolean sessionExpired = message.equalsIgnoreCase("ERROR_9982-Sorry. We have lost your session, please try to login again");
          setDialogButtons(errorDialog, error.getMessage(), sessionExpired);
          if(!OrderBookActivity.this.isFinishing()) {
            errorDialog.setCanceledOnTouchOutside(false);
            errorDialog.show();
          }
          error = null;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      try {
        progressDialog.setMessage(getResources().getString(R.string.dialog_progress_loading));
        if (!OrderBookActivity.this.isFinishing() && !progressDialog.isShowing()) {
          progressDialog.show();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

}

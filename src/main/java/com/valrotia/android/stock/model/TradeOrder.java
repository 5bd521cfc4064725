/*
 * Holds one order of the order book with its fills as a mutable bean and gives five comparators
 * for sorting lists of orders. Every field has a plain getter and setter that stores the value as
 * given, with no checks and nothing derived from other fields. The comparators read the private
 * fields directly and share two null-tolerant helpers: text compares case-insensitively with null
 * taken as an empty string, and dates compare by epoch milliseconds with null taken as 0. Each
 * descending comparator reuses the ascending rule with its two arguments swapped.
 */
package com.valrotia.android.stock.model;

import java.util.Comparator;
import java.util.Date;

/**
 * An order of the order book with its fills.
 */
public class TradeOrder {
    private String ticketNo;
    private String orderNo;
    private String orderFixedNo;
    private String accountNo;
    private String symbolCode;
    private String stockName;
    private String action;
    private String orderType;
    private String subType;
    private String validity;
    private Date goToDate;
    private String statusCode;
    private String statusText;
    private String paymentType;
    private String paymentCurrency;
    private String currency;
    private String orderSource;
    private String remarks;
    private String lastUpdated;
    /**
     * Only this date, not lastUpdated or goToDate, drives OrderTimeAscComparator and
     * OrderTimeDescComparator; a null here sorts as epoch 0.
     */
    private Date orderDate;
    private String triggerPriceType;
    private String triggerPriceDirection;
    private float triggerStep;
    /**
     * Prices are float while the values below are double; the class never computes orderValue or
     * matchedValue from price times quantity, so each must be set by the caller.
     */
    private float orderPrice;
    private float stopPrice;
    private float matchedPrice;
    private double orderValue;
    private double matchedValue;
    /**
     * The three quantities are stored independently: nothing here keeps matchedQuantity plus
     * unmatchedQuantity equal to orderQuantity, so a caller that records a fill must set every one
     * it changes.
     */
    private long orderQuantity;
    private long matchedQuantity;
    private long unmatchedQuantity;
    private long disclosedQuantity;
    private long minimumQuantity;
    /**
     * lotSize is an int while quantities are long; nothing here checks that a quantity is a
     * multiple of it.
     */
    private int lotSize;
    /**
     * expanded starts false and changes only through setExpanded; the comparators ignore it.
     */
    private boolean expanded;

    /**
     * Leaves every field at its Java default: null for text and dates, 0 for numbers, false for
     * expanded.
     */
    public TradeOrder() {
    }

    public String getTicketNo() {
        return ticketNo;
    }

    public void setTicketNo(String ticketNo) {
        this.ticketNo = ticketNo;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getOrderFixedNo() {
        return orderFixedNo;
    }

    public void setOrderFixedNo(String orderFixedNo) {
        this.orderFixedNo = orderFixedNo;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getSymbolCode() {
        return symbolCode;
    }

    public void setSymbolCode(String symbolCode) {
        this.symbolCode = symbolCode;
    }

    public String getStockName() {
        return stockName;
    }

    public void setStockName(String stockName) {
        this.stockName = stockName;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getValidity() {
        return validity;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    public Date getGoToDate() {
        return goToDate;
    }

    /**
     * Keeps the caller's Date object itself, so a later change to that object also changes this
     * order; the same holds for setOrderDate.
     */
    public void setGoToDate(Date goToDate) {
        this.goToDate = goToDate;
    }

    public String getStatusCode() {
        return statusCode;
    }

    /**
     * statusCode and statusText are separate strings; setting one does not update the other.
     */
    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getPaymentCurrency() {
        return paymentCurrency;
    }

    public void setPaymentCurrency(String paymentCurrency) {
        this.paymentCurrency = paymentCurrency;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getOrderSource() {
        return orderSource;
    }

    public void setOrderSource(String orderSource) {
        this.orderSource = orderSource;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Date getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(Date orderDate) {
        this.orderDate = orderDate;
    }

    public String getTriggerPriceType() {
        return triggerPriceType;
    }

    public void setTriggerPriceType(String triggerPriceType) {
        this.triggerPriceType = triggerPriceType;
    }

    public String getTriggerPriceDirection() {
        return triggerPriceDirection;
    }

    public void setTriggerPriceDirection(String triggerPriceDirection) {
        this.triggerPriceDirection = triggerPriceDirection;
    }

    public float getTriggerStep() {
        return triggerStep;
    }

    public void setTriggerStep(float triggerStep) {
        this.triggerStep = triggerStep;
    }

    public float getOrderPrice() {
        return orderPrice;
    }

    public void setOrderPrice(float orderPrice) {
        this.orderPrice = orderPrice;
    }

    public float getStopPrice() {
        return stopPrice;
    }

    public void setStopPrice(float stopPrice) {
        this.stopPrice = stopPrice;
    }

    public float getMatchedPrice() {
        return matchedPrice;
    }

    public void setMatchedPrice(float matchedPrice) {
        this.matchedPrice = matchedPrice;
    }

    public double getOrderValue() {
        return orderValue;
    }

    public void setOrderValue(double orderValue) {
        this.orderValue = orderValue;
    }

    public double getMatchedValue() {
        return matchedValue;
    }

    public void setMatchedValue(double matchedValue) {
        this.matchedValue = matchedValue;
    }

    public long getOrderQuantity() {
        return orderQuantity;
    }

    public void setOrderQuantity(long orderQuantity) {
        this.orderQuantity = orderQuantity;
    }

    public long getMatchedQuantity() {
        return matchedQuantity;
    }

    public void setMatchedQuantity(long matchedQuantity) {
        this.matchedQuantity = matchedQuantity;
    }

    public long getUnmatchedQuantity() {
        return unmatchedQuantity;
    }

    public void setUnmatchedQuantity(long unmatchedQuantity) {
        this.unmatchedQuantity = unmatchedQuantity;
    }

    public long getDisclosedQuantity() {
        return disclosedQuantity;
    }

    public void setDisclosedQuantity(long disclosedQuantity) {
        this.disclosedQuantity = disclosedQuantity;
    }

    public long getMinimumQuantity() {
        return minimumQuantity;
    }

    public void setMinimumQuantity(long minimumQuantity) {
        this.minimumQuantity = minimumQuantity;
    }

    public int getLotSize() {
        return lotSize;
    }

    public void setLotSize(int lotSize) {
        this.lotSize = lotSize;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Maps null to the empty string before a case-insensitive compare, so compareText(null, "ABC")
     * compares "" with "ABC" and gives a negative result, putting missing text first in ascending
     * order; "abc" and "ABC" compare as equal.
     */
    private static int compareText(String a, String b) {
        return (a == null ? "" : a).compareToIgnoreCase(b == null ? "" : b);
    }

    /**
     * Maps null to 0 milliseconds, the epoch, so compareDate(null, new Date(1000)) compares 0 with
     * 1000 and returns -1; Long.compare returns only -1, 0 or 1, so no difference of milliseconds
     * has to fit in an int.
     */
    private static int compareDate(Date a, Date b) {
        return Long.compare(a == null ? 0L : a.getTime(), b == null ? 0L : b.getTime());
    }

    /** By symbol code, A to Z. */
    public static class OrderCodeAscComparator implements Comparator<TradeOrder> {
        @Override
        public int compare(TradeOrder a, TradeOrder b) {
            // A static nested class may read TradeOrder's private fields, so each comparator
            // compares the fields directly rather than through getters.
            return compareText(a.symbolCode, b.symbolCode);
        }
    }

    /** By stock name, A to Z. */
    public static class OrderNameAscComparator implements Comparator<TradeOrder> {
        @Override
        public int compare(TradeOrder a, TradeOrder b) {
            // Orders whose stockName is null come first, tied with those whose name is empty.
            return compareText(a.stockName, b.stockName);
        }
    }

    /** By stock name, Z to A. */
    public static class OrderNameDescComparator implements Comparator<TradeOrder> {
        @Override
        public int compare(TradeOrder a, TradeOrder b) {
            // Swapping the arguments reverses the ascending rule, so null names now sort last.
            return compareText(b.stockName, a.stockName);
        }
    }

    /** By order time, oldest first. */
    public static class OrderTimeAscComparator implements Comparator<TradeOrder> {
        @Override
        public int compare(TradeOrder a, TradeOrder b) {
            // Orders placed at the same millisecond, or both with null dates, compare as equal.
            return compareDate(a.orderDate, b.orderDate);
        }
    }

    /** By order time, newest first. */
    public static class OrderTimeDescComparator implements Comparator<TradeOrder> {
        @Override
        public int compare(TradeOrder a, TradeOrder b) {
            // Swapped arguments put the newest first and orders with a null orderDate, taken as
            // the epoch, last.
            return compareDate(b.orderDate, a.orderDate);
        }
    }
}

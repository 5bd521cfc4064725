package com.valrotia.android.stock.model;

/**
 * A holding the order pad checks: per symbol and payment type, whether it may be bought or sold.
 */
public class HoldingPosition {
    private String symbol;
    private String paymentType;
    private boolean buyAllowed;
    private boolean sellAllowed;

    public HoldingPosition() {
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public boolean isBuyAllowed() {
        return buyAllowed;
    }

    public void setBuyAllowed(boolean buyAllowed) {
        this.buyAllowed = buyAllowed;
    }

    public boolean isSellAllowed() {
        return sellAllowed;
    }

    public void setSellAllowed(boolean sellAllowed) {
        this.sellAllowed = sellAllowed;
    }
}

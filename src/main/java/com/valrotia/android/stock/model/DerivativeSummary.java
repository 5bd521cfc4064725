/*
 * Carries one derivative contract row of the portfolio: codes, net position, prices, P/L, gross,
 * brought-forward and day quantities, currency, and whether the row is expanded on screen.
 * DerivativeData.refresh reads lastDone, prevClose, avgPrice and nettPosition to rewrite
 * unrealisedPl, then sums unrealisedPl and realisedPl into the account totals. The other fields
 * are plain storage.
 */
package com.valrotia.android.stock.model;

/**
 * One derivative contract in the portfolio with its position and P/L.
 */
public class DerivativeSummary {
    private String stockCode;
    private String symbol;
    /**
     * Signed, and refresh computes unrealised P/L as (price - avgPrice) * nettPosition. With
     * avgPrice 10.0, price 10.5 and nettPosition -200, the result is -100.0.
     */
    private long nettPosition;
    /**
     * A lastDone of 0 makes refresh fall back to prevClose. If that is also 0, refresh leaves
     * unrealisedPl as it was, so 0 acts as "no price".
     */
    private float lastDone;
    private float prevClose;
    /**
     * DerivativeData.refresh overwrites this whenever a non-zero price is present, but realisedPl
     * is never recomputed there, only summed.
     */
    private float unrealisedPl;
    private float realisedPl;
    private float avgPrice;
    private long grossBuy;
    private long grossSell;
    private long bfBuy;
    private long bfSell;
    private long dayBuy;
    private long daySell;
    private String currency;
    /**
     * refresh does not apply currencyRate; it sums each contract's P/L exactly as stored.
     */
    private float currencyRate;
    /**
     * Screen state only: it plays no part in any calculation in these classes.
     */
    private boolean expanded;

    public DerivativeSummary() {
    }

    public String getStockCode() {
        return stockCode;
    }

    public void setStockCode(String stockCode) {
        this.stockCode = stockCode;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public long getNettPosition() {
        return nettPosition;
    }

    public void setNettPosition(long nettPosition) {
        this.nettPosition = nettPosition;
    }

    public float getLastDone() {
        return lastDone;
    }

    public void setLastDone(float lastDone) {
        this.lastDone = lastDone;
    }

    public float getPrevClose() {
        return prevClose;
    }

    public void setPrevClose(float prevClose) {
        this.prevClose = prevClose;
    }

    public float getUnrealisedPl() {
        return unrealisedPl;
    }

    public void setUnrealisedPl(float unrealisedPl) {
        this.unrealisedPl = unrealisedPl;
    }

    public float getRealisedPl() {
        return realisedPl;
    }

    public void setRealisedPl(float realisedPl) {
        this.realisedPl = realisedPl;
    }

    public float getAvgPrice() {
        return avgPrice;
    }

    public void setAvgPrice(float avgPrice) {
        this.avgPrice = avgPrice;
    }

    public long getGrossBuy() {
        return grossBuy;
    }

    public void setGrossBuy(long grossBuy) {
        this.grossBuy = grossBuy;
    }

    public long getGrossSell() {
        return grossSell;
    }

    public void setGrossSell(long grossSell) {
        this.grossSell = grossSell;
    }

    public long getBfBuy() {
        return bfBuy;
    }

    public void setBfBuy(long bfBuy) {
        this.bfBuy = bfBuy;
    }

    public long getBfSell() {
        return bfSell;
    }

    public void setBfSell(long bfSell) {
        this.bfSell = bfSell;
    }

    public long getDayBuy() {
        return dayBuy;
    }

    public void setDayBuy(long dayBuy) {
        this.dayBuy = dayBuy;
    }

    public long getDaySell() {
        return daySell;
    }

    public void setDaySell(long daySell) {
        this.daySell = daySell;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public float getCurrencyRate() {
        return currencyRate;
    }

    public void setCurrencyRate(float currencyRate) {
        this.currencyRate = currencyRate;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}

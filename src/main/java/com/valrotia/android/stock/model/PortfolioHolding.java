/*
 * Holds one portfolio stock holding as a plain mutable record, filled through its setters and read
 * through its getters, with no field worked out from another. The nested comparator classes sort
 * lists of holdings. They read the private fields directly, which a nested class may do. The text
 * comparators share compareText, so both treat null and case the same way. Each descending
 * comparator is its ascending twin with the two arguments swapped.
 */
package com.valrotia.android.stock.model;

import java.util.Comparator;

/**
 * A stock holding of the portfolio with its quantities, prices and gain/loss.
 */
public class PortfolioHolding {
    /**
     * Sort key for the two symbol comparators; a null value sorts as an empty string.
     */
    private String symbolCode;
    /**
     * Sort key for the two stock-name comparators, which compare this code and not any other name
     * field.
     */
    private String stockCode;
    private String currency;
    private String investmentPortfolio;
    private int exchangeType;
    private int lotSize;
    private long qtyOnHand;
    private long availableQty;
    private long queuedSellQty;
    private long qtyFromHoldingUnit;
    private long qtyShortUnit;
    private long qtySold;
    private long volume;
    /**
     * The price, value and gain/loss fields are stored exactly as set; nothing here recomputes
     * marketValue or unrealisedGl from quantities and prices.
     */
    private double avgBuyPrice;
    private double avgSellPrice;
    private double aggrBuyPrice;
    private double aggrSellPrice;
    private double brokerage;
    private double marketValue;
    /**
     * Sort key for GlAscComparator and GlDescComparator.
     */
    private double unrealisedGl;
    /**
     * A float, unlike unrealisedGl, so the percent comparators use Float.compare rather than
     * Double.compare.
     */
    private float glPercent;
    private double realisedGl;
    private float realisedGlPercent;
    private float lastDone;
    private float prevClose;
    /**
     * A plain flag that no comparator or other method in this class reads.
     */
    private boolean expanded;

    /**
     * Leaves every String null, every number 0 and expanded false until the setters run.
     */
    public PortfolioHolding() {
    }

    public String getSymbolCode() {
        return symbolCode;
    }

    public void setSymbolCode(String symbolCode) {
        this.symbolCode = symbolCode;
    }

    public String getStockCode() {
        return stockCode;
    }

    public void setStockCode(String stockCode) {
        this.stockCode = stockCode;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getInvestmentPortfolio() {
        return investmentPortfolio;
    }

    public void setInvestmentPortfolio(String investmentPortfolio) {
        this.investmentPortfolio = investmentPortfolio;
    }

    public int getExchangeType() {
        return exchangeType;
    }

    public void setExchangeType(int exchangeType) {
        this.exchangeType = exchangeType;
    }

    public int getLotSize() {
        return lotSize;
    }

    public void setLotSize(int lotSize) {
        this.lotSize = lotSize;
    }

    public long getQtyOnHand() {
        return qtyOnHand;
    }

    public void setQtyOnHand(long qtyOnHand) {
        this.qtyOnHand = qtyOnHand;
    }

    public long getAvailableQty() {
        return availableQty;
    }

    public void setAvailableQty(long availableQty) {
        this.availableQty = availableQty;
    }

    public long getQueuedSellQty() {
        return queuedSellQty;
    }

    public void setQueuedSellQty(long queuedSellQty) {
        this.queuedSellQty = queuedSellQty;
    }

    public long getQtyFromHoldingUnit() {
        return qtyFromHoldingUnit;
    }

    public void setQtyFromHoldingUnit(long qtyFromHoldingUnit) {
        this.qtyFromHoldingUnit = qtyFromHoldingUnit;
    }

    public long getQtyShortUnit() {
        return qtyShortUnit;
    }

    public void setQtyShortUnit(long qtyShortUnit) {
        this.qtyShortUnit = qtyShortUnit;
    }

    public long getQtySold() {
        return qtySold;
    }

    public void setQtySold(long qtySold) {
        this.qtySold = qtySold;
    }

    public void setVolume(long volume) {
        this.volume = volume;
    }

    public double getAvgBuyPrice() {
        return avgBuyPrice;
    }

    public void setAvgBuyPrice(double avgBuyPrice) {
        this.avgBuyPrice = avgBuyPrice;
    }

    public double getAvgSellPrice() {
        return avgSellPrice;
    }

    public void setAvgSellPrice(double avgSellPrice) {
        this.avgSellPrice = avgSellPrice;
    }

    public double getAggrBuyPrice() {
        return aggrBuyPrice;
    }

    public void setAggrBuyPrice(double aggrBuyPrice) {
        this.aggrBuyPrice = aggrBuyPrice;
    }

    public double getAggrSellPrice() {
        return aggrSellPrice;
    }

    public void setAggrSellPrice(double aggrSellPrice) {
        this.aggrSellPrice = aggrSellPrice;
    }

    public double getBrokerage() {
        return brokerage;
    }

    public void setBrokerage(double brokerage) {
        this.brokerage = brokerage;
    }

    public double getMarketValue() {
        return marketValue;
    }

    public void setMarketValue(double marketValue) {
        this.marketValue = marketValue;
    }

    public double getUnrealisedGl() {
        return unrealisedGl;
    }

    public void setUnrealisedGl(double unrealisedGl) {
        this.unrealisedGl = unrealisedGl;
    }

    public float getGlPercent() {
        return glPercent;
    }

    public void setGlPercent(float glPercent) {
        this.glPercent = glPercent;
    }

    public double getRealisedGl() {
        return realisedGl;
    }

    public void setRealisedGl(double realisedGl) {
        this.realisedGl = realisedGl;
    }

    public float getRealisedGlPercent() {
        return realisedGlPercent;
    }

    public void setRealisedGlPercent(float realisedGlPercent) {
        this.realisedGlPercent = realisedGlPercent;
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

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Maps null to "" before comparing, so a null code sorts with empty codes, ahead of any
     * non-empty one. compareToIgnoreCase makes "abc" and "ABC" compare as 0, so their relative
     * order is left to the sort. For example, compareText(null, "A") compares "" with "A" and
     * returns a negative number.
     */
    private static int compareText(String a, String b) {
        return (a == null ? "" : a).compareToIgnoreCase(b == null ? "" : b);
    }

    /** By symbol code, A to Z. */
    public static class SymbolNameComparator implements Comparator<PortfolioHolding> {
        @Override
        public int compare(PortfolioHolding a, PortfolioHolding b) {
            // Null symbol codes come first in this ascending order.
            return compareText(a.symbolCode, b.symbolCode);
        }
    }

    /** By symbol code, Z to A. */
    public static class SymbolNameDescComparator implements Comparator<PortfolioHolding> {
        @Override
        public int compare(PortfolioHolding a, PortfolioHolding b) {
            // With the arguments swapped, null symbol codes come last.
            return compareText(b.symbolCode, a.symbolCode);
        }
    }

    /** By stock name, A to Z. */
    public static class StockNameComparator implements Comparator<PortfolioHolding> {
        @Override
        public int compare(PortfolioHolding a, PortfolioHolding b) {
            // Null stock codes come first in this ascending order.
            return compareText(a.stockCode, b.stockCode);
        }
    }

    /** By stock name, Z to A. */
    public static class StockNameDescComparator implements Comparator<PortfolioHolding> {
        @Override
        public int compare(PortfolioHolding a, PortfolioHolding b) {
            // With the arguments swapped, null stock codes come last.
            return compareText(b.stockCode, a.stockCode);
        }
    }

    /** By unrealised gain/loss, lowest first. */
    public static class GlAscComparator implements Comparator<PortfolioHolding> {
        @Override
        public int compare(PortfolioHolding a, PortfolioHolding b) {
            // Double.compare gives a total order in which -0.0 sorts below 0.0 and NaN sorts above
            // every number. For example, -120.5 against 30.0 gives a negative result, so the loss
            // is listed first.
            return Double.compare(a.unrealisedGl, b.unrealisedGl);
        }
    }

    /** By unrealised gain/loss, highest first. */
    public static class GlDescComparator implements Comparator<PortfolioHolding> {
        @Override
        public int compare(PortfolioHolding a, PortfolioHolding b) {
            // The swapped arguments put the largest gain first and also move NaN values to the
            // front.
            return Double.compare(b.unrealisedGl, a.unrealisedGl);
        }
    }

    /** By gain/loss percent, lowest first. */
    public static class GlPercentAscComparator implements Comparator<PortfolioHolding> {
        @Override
        public int compare(PortfolioHolding a, PortfolioHolding b) {
            // Float.compare orders NaN and -0.0 in the same way as Double.compare does for
            // unrealisedGl.
            return Float.compare(a.glPercent, b.glPercent);
        }
    }

    /** By gain/loss percent, highest first. */
    public static class GlPercentDescComparator implements Comparator<PortfolioHolding> {
        @Override
        public int compare(PortfolioHolding a, PortfolioHolding b) {
            // The swapped arguments list the highest percent first.
            return Float.compare(b.glPercent, a.glPercent);
        }
    }
}

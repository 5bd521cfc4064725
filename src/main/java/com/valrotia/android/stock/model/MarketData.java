/*
 * Carries one market's snapshot: the index quote (last done, change, percent change, trades,
 * volume, value), the number of stocks up, down, unchanged and untraded, and an update sequence.
 * getTotalCount adds the four counts. isNewerThan compares sequences so a caller can drop an
 * update that is not later than the one it holds.
 */
package com.valrotia.android.stock.model;

/**
 * A market's summary: the index quote and the up/down/unchanged/untraded counts.
 */
public class MarketData {
    private String symbolCode;
    private String stockName;
    private float lastDone;
    private float priceChange;
    private float percentChange;
    private long trades;
    private long volume;
    /**
     * value alone is a double; the prices and changes are floats.
     */
    private double value;
    private int upCount;
    private int downCount;
    private int unchangedCount;
    private int untradedCount;
    /**
     * A higher value means a later update, and only isNewerThan reads it.
     */
    private long updateSequence;

    public MarketData() {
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

    public float getLastDone() {
        return lastDone;
    }

    public void setLastDone(float lastDone) {
        this.lastDone = lastDone;
    }

    public float getPriceChange() {
        return priceChange;
    }

    public void setPriceChange(float priceChange) {
        this.priceChange = priceChange;
    }

    public float getPercentChange() {
        return percentChange;
    }

    public void setPercentChange(float percentChange) {
        this.percentChange = percentChange;
    }

    public long getTrades() {
        return trades;
    }

    public void setTrades(long trades) {
        this.trades = trades;
    }

    public long getVolume() {
        return volume;
    }

    public void setVolume(long volume) {
        this.volume = volume;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public int getUpCount() {
        return upCount;
    }

    public void setUpCount(int upCount) {
        this.upCount = upCount;
    }

    public int getDownCount() {
        return downCount;
    }

    public void setDownCount(int downCount) {
        this.downCount = downCount;
    }

    public int getUnchangedCount() {
        return unchangedCount;
    }

    public void setUnchangedCount(int unchangedCount) {
        this.unchangedCount = unchangedCount;
    }

    public int getUntradedCount() {
        return untradedCount;
    }

    public void setUntradedCount(int untradedCount) {
        this.untradedCount = untradedCount;
    }

    public long getUpdateSequence() {
        return updateSequence;
    }

    public void setUpdateSequence(long updateSequence) {
        this.updateSequence = updateSequence;
    }

    /**
     * Sum of the four int counts, computed as an int. For example, 120 up, 80 down, 50 unchanged
     * and 10 untraded give 260.
     */
    public int getTotalCount() {
        return upCount + downCount + unchangedCount + untradedCount;
    }

    /** Whether this data is a later update than the other (by update sequence). */
    public boolean isNewerThan(MarketData other) {
        // A null other counts as older, so the first snapshot is always accepted, while equal
        // sequences give false. For example, 42 against 41 is true, but 42 against 42 is false.
        return other == null || updateSequence > other.updateSequence;
    }
}

/*
 * Plain value holder for one depth row: setters store values unchanged and getters return them,
 * with no check tying bid to ask.
 */
package com.valrotia.android.stock.model;

/**
 * One level of the market depth: best bid and ask price with their sizes.
 */
public class DepthLevel {
    /**
     * Prices are floats and sizes are longs; a field that was never set reads as 0.
     */
    private float bidPrice;
    private float askPrice;
    private long bidSize;
    private long askSize;

    public DepthLevel() {
    }

    public float getBidPrice() {
        return bidPrice;
    }

    public void setBidPrice(float bidPrice) {
        this.bidPrice = bidPrice;
    }

    public float getAskPrice() {
        return askPrice;
    }

    public void setAskPrice(float askPrice) {
        this.askPrice = askPrice;
    }

    public long getBidSize() {
        return bidSize;
    }

    public void setBidSize(long bidSize) {
        this.bidSize = bidSize;
    }

    public long getAskSize() {
        return askSize;
    }

    public void setAskSize(long askSize) {
        this.askSize = askSize;
    }
}

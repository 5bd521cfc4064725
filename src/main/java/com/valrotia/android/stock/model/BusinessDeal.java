package com.valrotia.android.stock.model;

/**
 * One price level of the business done: the volume bought and sold at that price (in shares) and its value.
 */
public class BusinessDeal {
    private float price;
    private long buyVolume;
    private long sellVolume;
    private long totalValue;

    public BusinessDeal() {
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setBuyVolume(long buyVolume) {
        this.buyVolume = buyVolume;
    }

    public void setSellVolume(long sellVolume) {
        this.sellVolume = sellVolume;
    }

    public long getTotalValue() {
        return totalValue;
    }

    public void setTotalValue(long totalValue) {
        this.totalValue = totalValue;
    }

    /** Volume bought, in lots when unit is 1 and the lot size is known, else in shares. */
    public long getBuyVolume(int unit, int lotSize) {
        return inUnit(buyVolume, unit, lotSize);
    }

    public long getSellVolume(int unit, int lotSize) {
        return inUnit(sellVolume, unit, lotSize);
    }

    public long getTotalVolume(int unit, int lotSize) {
        return inUnit(buyVolume + sellVolume, unit, lotSize);
    }

    private static long inUnit(long volume, int unit, int lotSize) {
        return (unit == 1 && lotSize > 0) ? volume / lotSize : volume;
    }
}

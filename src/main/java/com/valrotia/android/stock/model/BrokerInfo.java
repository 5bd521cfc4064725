package com.valrotia.android.stock.model;

/**
 * An exchange rate the broker quotes from one currency to another (buy and sell rate, and the unit the rate is quoted per).
 */
public class BrokerInfo {
    private String fromCurrency;
    private String toCurrency;
    private double buyRate;
    private double sellRate;
    private String unit;

    public BrokerInfo() {
    }

    public String getFromCurrency() {
        return fromCurrency;
    }

    public void setFromCurrency(String fromCurrency) {
        this.fromCurrency = fromCurrency;
    }

    public String getToCurrency() {
        return toCurrency;
    }

    public void setToCurrency(String toCurrency) {
        this.toCurrency = toCurrency;
    }

    public double getBuyRate() {
        return buyRate;
    }

    public void setBuyRate(double buyRate) {
        this.buyRate = buyRate;
    }

    public double getSellRate() {
        return sellRate;
    }

    public void setSellRate(double sellRate) {
        this.sellRate = sellRate;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}

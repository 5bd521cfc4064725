/*
 * Holds one derivative position as a mutable record filled through its setters. The side is kept
 * as the string it was given, and nothing here derives unrealised from the price or the quantity.
 */
package com.valrotia.android.stock.model;

/**
 * One derivative trade position: side "B" or "S", price, quantity and unrealised P/L.
 */
public class PositionEntry {
    private String symbol;
    /**
     * Held as a float, which keeps about seven significant digits.
     */
    private float price;
    /**
     * Any string is accepted; no method here checks it against "B" or "S".
     */
    private String side;
    private long quantity;
    /**
     * Stored as given; no method here computes it from price, quantity or side.
     */
    private float unrealised;

    public PositionEntry() {
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getSide() {
        return side;
    }

    public void setSide(String side) {
        this.side = side;
    }

    public long getQuantity() {
        return quantity;
    }

    public void setQuantity(long quantity) {
        this.quantity = quantity;
    }

    public float getUnrealised() {
        return unrealised;
    }

    public void setUnrealised(float unrealised) {
        this.unrealised = unrealised;
    }
}

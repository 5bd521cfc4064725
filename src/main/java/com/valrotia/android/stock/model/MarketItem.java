/*
 * Pairs a market's code with its display name; Exchange keeps a list of these, which starts empty.
 */
package com.valrotia.android.stock.model;

/**
 * A market (board) of an exchange.
 */
public class MarketItem {
    private String code;
    private String name;

    public MarketItem() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

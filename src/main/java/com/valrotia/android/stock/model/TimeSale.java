/*
 * Holds one trade of the time and sales list as a mutable bean: a no-argument constructor and a
 * plain getter and setter per field, with no checks, so each field keeps its Java default (0 or
 * null) until set.
 */
package com.valrotia.android.stock.model;

/**
 * One trade of the time and sales list.
 */
public class TimeSale {
    private int id;
    private String time;
    private float price;
    private long volume;
    private String type;

    public TimeSale() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public long getVolume() {
        return volume;
    }

    public void setVolume(long volume) {
        this.volume = volume;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

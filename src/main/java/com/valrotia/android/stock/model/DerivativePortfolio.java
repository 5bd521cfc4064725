/*
 * Holds one derivative contract's position breakdown: separate lists of day and overnight position
 * entries, the contract summary they belong to, and per-session average buy/sell prices, total
 * buy/sell quantities and the overnight unrealised total. Every value comes in through a setter,
 * and nothing here derives the averages or totals from the entry lists. A caller that replaces a
 * list must therefore also set the matching figures itself.
 */
package com.valrotia.android.stock.model;

import java.util.ArrayList;

/**
 * The positions of one derivative contract, split into day and overnight, with their averages and totals.
 */
public class DerivativePortfolio {
    /**
     * Both entry lists start empty rather than null, so a caller can iterate them without a null
     * check until a setter stores null. The setters keep the caller's list object itself, so later
     * changes to that list show here.
     */
    private ArrayList<PositionEntry> dayPositions = new ArrayList<>();
    private ArrayList<PositionEntry> overnightPositions = new ArrayList<>();
    /**
     * The contract summary (a DerivativeSummary) these entries belong to; this class offers only a
     * setter for it.
     */
    private DerivativeSummary currentStock;
    /**
     * Averages are floats and quantities are longs, and all of them default to zero, which this
     * class cannot tell apart from a real zero figure.
     */
    private float dayAvgBuyPrice;
    private float dayAvgSellPrice;
    private float overnightAvgBuyPrice;
    private float overnightAvgSellPrice;
    private long dayTotalBuyQty;
    private long dayTotalSellQty;
    private long overnightTotalBuyQty;
    private long overnightTotalSellQty;
    /**
     * Only the overnight session has an unrealised total field; there is no day counterpart here.
     */
    private float overnightTotalUnrealised;

    public DerivativePortfolio() {
    }

    public ArrayList<PositionEntry> getDayPositions() {
        return dayPositions;
    }

    public void setDayPositions(ArrayList<PositionEntry> dayPositions) {
        this.dayPositions = dayPositions;
    }

    public ArrayList<PositionEntry> getOvernightPositions() {
        return overnightPositions;
    }

    public void setOvernightPositions(ArrayList<PositionEntry> overnightPositions) {
        this.overnightPositions = overnightPositions;
    }

    public void setCurrentStock(DerivativeSummary currentStock) {
        this.currentStock = currentStock;
    }

    public float getDayAvgBuyPrice() {
        return dayAvgBuyPrice;
    }

    public void setDayAvgBuyPrice(float dayAvgBuyPrice) {
        this.dayAvgBuyPrice = dayAvgBuyPrice;
    }

    public float getDayAvgSellPrice() {
        return dayAvgSellPrice;
    }

    public void setDayAvgSellPrice(float dayAvgSellPrice) {
        this.dayAvgSellPrice = dayAvgSellPrice;
    }

    public float getOvernightAvgBuyPrice() {
        return overnightAvgBuyPrice;
    }

    public void setOvernightAvgBuyPrice(float overnightAvgBuyPrice) {
        this.overnightAvgBuyPrice = overnightAvgBuyPrice;
    }

    public float getOvernightAvgSellPrice() {
        return overnightAvgSellPrice;
    }

    public void setOvernightAvgSellPrice(float overnightAvgSellPrice) {
        this.overnightAvgSellPrice = overnightAvgSellPrice;
    }

    public long getDayTotalBuyQty() {
        return dayTotalBuyQty;
    }

    public void setDayTotalBuyQty(long dayTotalBuyQty) {
        this.dayTotalBuyQty = dayTotalBuyQty;
    }

    public long getDayTotalSellQty() {
        return dayTotalSellQty;
    }

    public void setDayTotalSellQty(long dayTotalSellQty) {
        this.dayTotalSellQty = dayTotalSellQty;
    }

    public long getOvernightTotalBuyQty() {
        return overnightTotalBuyQty;
    }

    public void setOvernightTotalBuyQty(long overnightTotalBuyQty) {
        this.overnightTotalBuyQty = overnightTotalBuyQty;
    }

    public long getOvernightTotalSellQty() {
        return overnightTotalSellQty;
    }

    public void setOvernightTotalSellQty(long overnightTotalSellQty) {
        this.overnightTotalSellQty = overnightTotalSellQty;
    }

    public float getOvernightTotalUnrealised() {
        return overnightTotalUnrealised;
    }

    public void setOvernightTotalUnrealised(float overnightTotalUnrealised) {
        this.overnightTotalUnrealised = overnightTotalUnrealised;
    }
}

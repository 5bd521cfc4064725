/*
 * Holds the totals of the derivative portfolio as a mutable record of float fields, each stored
 * through its setter exactly as given. No total is derived from another total here.
 */
package com.valrotia.android.stock.model;

/**
 * The totals of the derivative portfolio.
 */
public class SummaryInfo {
    /**
     * Every total is a float, which keeps about seven significant digits. For example, a value of
     * 12,345,678.91 is held as about 12,345,679, so cents are lost once totals reach the millions.
     */
    private float totalMarketValue;
    private float totalCost;
    private float totalUnrealisedGl;
    private float totalRealisedGl;
    private float cashBalance;
    private float totalBuyValue;
    private float totalSellValue;
    /**
     * Stored as given, not worked out from totalUnrealisedGl and totalCost, so it matches them
     * only if the caller sets it that way.
     */
    private float totalGlPercent;
    private float totalVirtualPl;
    private float totalBrokerage;
    private float totalFees;
    private float totalTax;
    private float totalVirtualGl;
    /**
     * Not computed from the value, brokerage, fee and tax totals; the caller supplies it.
     */
    private float totalNet;
    private float totalRate;
    private float totalAvg;

    /**
     * Starts every total at 0 until the setters run.
     */
    public SummaryInfo() {
    }

    public float getTotalMarketValue() {
        return totalMarketValue;
    }

    public void setTotalMarketValue(float totalMarketValue) {
        this.totalMarketValue = totalMarketValue;
    }

    public float getTotalCost() {
        return totalCost;
    }

    public void setTotalCost(float totalCost) {
        this.totalCost = totalCost;
    }

    public float getTotalUnrealisedGl() {
        return totalUnrealisedGl;
    }

    public void setTotalUnrealisedGl(float totalUnrealisedGl) {
        this.totalUnrealisedGl = totalUnrealisedGl;
    }

    public float getTotalRealisedGl() {
        return totalRealisedGl;
    }

    public void setTotalRealisedGl(float totalRealisedGl) {
        this.totalRealisedGl = totalRealisedGl;
    }

    public float getCashBalance() {
        return cashBalance;
    }

    public void setCashBalance(float cashBalance) {
        this.cashBalance = cashBalance;
    }

    public float getTotalBuyValue() {
        return totalBuyValue;
    }

    public void setTotalBuyValue(float totalBuyValue) {
        this.totalBuyValue = totalBuyValue;
    }

    public float getTotalSellValue() {
        return totalSellValue;
    }

    public void setTotalSellValue(float totalSellValue) {
        this.totalSellValue = totalSellValue;
    }

    public float getTotalGlPercent() {
        return totalGlPercent;
    }

    public void setTotalGlPercent(float totalGlPercent) {
        this.totalGlPercent = totalGlPercent;
    }

    public float getTotalVirtualPl() {
        return totalVirtualPl;
    }

    public void setTotalVirtualPl(float totalVirtualPl) {
        this.totalVirtualPl = totalVirtualPl;
    }

    public float getTotalBrokerage() {
        return totalBrokerage;
    }

    public void setTotalBrokerage(float totalBrokerage) {
        this.totalBrokerage = totalBrokerage;
    }

    public float getTotalFees() {
        return totalFees;
    }

    public void setTotalFees(float totalFees) {
        this.totalFees = totalFees;
    }

    public float getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(float totalTax) {
        this.totalTax = totalTax;
    }

    public float getTotalVirtualGl() {
        return totalVirtualGl;
    }

    public void setTotalVirtualGl(float totalVirtualGl) {
        this.totalVirtualGl = totalVirtualGl;
    }

    public float getTotalNet() {
        return totalNet;
    }

    public void setTotalNet(float totalNet) {
        this.totalNet = totalNet;
    }

    public float getTotalRate() {
        return totalRate;
    }

    public void setTotalRate(float totalRate) {
        this.totalRate = totalRate;
    }

    public float getTotalAvg() {
        return totalAvg;
    }

    public void setTotalAvg(float totalAvg) {
        this.totalAvg = totalAvg;
    }
}

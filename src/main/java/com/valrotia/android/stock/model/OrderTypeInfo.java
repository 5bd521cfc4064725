/*
 * Records, for one order type, which rows of the order pad are shown: the first row,
 * good-till-date, the third row, the bid row and the ask row. Each flag defaults to false, so an
 * info whose setters were never called shows none of these rows.
 */
package com.valrotia.android.stock.model;

/**
 * Which rows of the order pad an order type shows.
 */
public class OrderTypeInfo {
    private String orderType;

    public OrderTypeInfo() {
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    /**
     * The getters read as showsX rather than isX, paired with setShowsX setters.
     */
    private boolean firstRow;
    private boolean gtd;
    private boolean thirdRow;
    private boolean bidRow;
    private boolean askRow;

    public boolean showsFirstRow() {
        return firstRow;
    }

    public void setShowsFirstRow(boolean firstRow) {
        this.firstRow = firstRow;
    }

    public boolean showsGtd() {
        return gtd;
    }

    public void setShowsGtd(boolean gtd) {
        this.gtd = gtd;
    }

    public boolean showsThirdRow() {
        return thirdRow;
    }

    public void setShowsThirdRow(boolean thirdRow) {
        this.thirdRow = thirdRow;
    }

    public boolean showsBidRow() {
        return bidRow;
    }

    public void setShowsBidRow(boolean bidRow) {
        this.bidRow = bidRow;
    }

    public boolean showsAskRow() {
        return askRow;
    }

    public void setShowsAskRow(boolean askRow) {
        this.askRow = askRow;
    }
}

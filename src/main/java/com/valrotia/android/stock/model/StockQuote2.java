/*
 * Holds one quote as a mutable record, filled through its setters. The class derives four things
 * from its fields. The change and change percent come from lastPrice and prevClose. The display
 * name may carry the exchange suffix taken from the symbol code. Two checks compare quotes:
 * isSameAs uses symbolCode and updateSequence to decide whether this quote may replace another,
 * and hasChangesFrom compares six fields with a StockInfo to decide whether the detail page must
 * be redrawn.
 */
package com.valrotia.android.stock.model;

/**
 * A quote of a stock or index as the quote server sends it for lists and refreshes. The change and change percent are worked out from the last price and the previous close.
 */
public class StockQuote2 {
    /**
     * Used for matching in isSameAs. The text after its last dot supplies the exchange suffix in
     * getDisplayName.
     */
    private String symbolCode;
    private String stockName;
    private String companyName;
    private String sector;
    private String instrument;
    private String code;
    private int lotSize;
    private float lastPrice;
    /**
     * The base for getChange here, whereas StockInfo uses its referencePrice.
     */
    private float prevClose;
    private float open;
    private float highPrice;
    private float lowPrice;
    private long volume;
    private double turnover;
    private long totalTrades;
    private long lastTick;
    /**
     * Orders quotes for the same symbol; isSameAs accepts this quote only when its value is at
     * least the other's.
     */
    private long updateSequence;
    private float unrealisedPl;
    private boolean marginable;
    private boolean expanded;
    private float bidPrice1;
    private float bidPrice2;
    private float askPrice1;
    private float askPrice2;
    private long bidSize1;
    private long bidSize2;
    private long askSize1;
    private long askSize2;
    private float bidPrice3;
    private float askPrice3;
    private long bidSize3;
    private long askSize3;

    public StockQuote2() {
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

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getSector() {
        return sector;
    }

    public void setSector(String sector) {
        this.sector = sector;
    }

    public String getInstrument() {
        return instrument;
    }

    public void setInstrument(String instrument) {
        this.instrument = instrument;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getLotSize() {
        return lotSize;
    }

    public void setLotSize(int lotSize) {
        this.lotSize = lotSize;
    }

    public float getLastPrice() {
        return lastPrice;
    }

    public void setLastPrice(float lastPrice) {
        this.lastPrice = lastPrice;
    }

    public float getPrevClose() {
        return prevClose;
    }

    public void setPrevClose(float prevClose) {
        this.prevClose = prevClose;
    }

    public float getOpen() {
        return open;
    }

    public void setOpen(float open) {
        this.open = open;
    }

    public float getHighPrice() {
        return highPrice;
    }

    public void setHighPrice(float highPrice) {
        this.highPrice = highPrice;
    }

    public float getLowPrice() {
        return lowPrice;
    }

    public void setLowPrice(float lowPrice) {
        this.lowPrice = lowPrice;
    }

    public long getVolume() {
        return volume;
    }

    public void setVolume(long volume) {
        this.volume = volume;
    }

    public double getTurnover() {
        return turnover;
    }

    public void setTurnover(double turnover) {
        this.turnover = turnover;
    }

    public long getTotalTrades() {
        return totalTrades;
    }

    public void setTotalTrades(long totalTrades) {
        this.totalTrades = totalTrades;
    }

    public long getLastTick() {
        return lastTick;
    }

    public void setLastTick(long lastTick) {
        this.lastTick = lastTick;
    }

    public long getUpdateSequence() {
        return updateSequence;
    }

    public void setUpdateSequence(long updateSequence) {
        this.updateSequence = updateSequence;
    }

    public float getUnrealisedPl() {
        return unrealisedPl;
    }

    public void setUnrealisedPl(float unrealisedPl) {
        this.unrealisedPl = unrealisedPl;
    }

    public boolean isMarginable() {
        return marginable;
    }

    public void setMarginable(boolean marginable) {
        this.marginable = marginable;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setBidPrice1(float bidPrice1) {
        this.bidPrice1 = bidPrice1;
    }

    public void setBidPrice2(float bidPrice2) {
        this.bidPrice2 = bidPrice2;
    }

    public void setAskPrice1(float askPrice1) {
        this.askPrice1 = askPrice1;
    }

    public void setAskPrice2(float askPrice2) {
        this.askPrice2 = askPrice2;
    }

    public void setBidSize1(long bidSize1) {
        this.bidSize1 = bidSize1;
    }

    public void setBidSize2(long bidSize2) {
        this.bidSize2 = bidSize2;
    }

    public void setAskSize1(long askSize1) {
        this.askSize1 = askSize1;
    }

    public void setAskSize2(long askSize2) {
        this.askSize2 = askSize2;
    }

    public void setBidPrice3(float bidPrice3) {
        this.bidPrice3 = bidPrice3;
    }

    public void setAskPrice3(float askPrice3) {
        this.askPrice3 = askPrice3;
    }

    public void setBidSize3(long bidSize3) {
        this.bidSize3 = bidSize3;
    }

    public void setAskSize3(long askSize3) {
        this.askSize3 = askSize3;
    }

    /**
     * Returns 0 when either price is 0, so a missing price shows as no change. For example,
     * lastPrice 10.40 and prevClose 10.00 give about 0.40.
     */
    public float getChange() {
        return (lastPrice == 0 || prevClose == 0) ? 0 : lastPrice - prevClose;
    }

    /**
     * Guards against a float division by zero. Continuing the example, 0.40 * 100 / 10.00 gives
     * about 4.0.
     */
    public float getChangePercent() {
        return prevClose == 0 ? 0 : getChange() * 100 / prevClose;
    }

    /** The stock name, followed by the exchange of the symbol code when withExchange is set. */
    public String getDisplayName(boolean withExchange) {
        // Falls back to symbolCode when stockName is null; the name is null only when both are
        // null.
        String name = stockName != null ? stockName : symbolCode;
        // Uses lastIndexOf, so only the text after the last dot counts as the exchange. A code
        // with no dot yields -1, and the name is then returned bare.
        int dot = symbolCode == null ? -1 : symbolCode.lastIndexOf('.');
        // The suffix keeps its leading dot. For example, stockName "Alpha" and symbolCode "ABC.XX"
        // give "Alpha.XX" when withExchange is true, and "Alpha" when it is false.
        return (withExchange && dot >= 0 && name != null) ? name + symbolCode.substring(dot) : name;
    }

    /** Whether this quote is for the same stock as the other and not older than it. */
    public boolean isSameAs(StockQuote2 other) {
        // Returns false for a null other or a null symbol code, and equals is case-sensitive. The
        // >= test accepts an equal sequence too. For example, sequence 10 against 9 is true, and 9
        // against 10 is false.
        return other != null && symbolCode != null && symbolCode.equals(other.symbolCode)
                && updateSequence >= other.updateSequence;
    }

    /** Whether the detail page's stock must be redrawn with this quote. */
    public boolean hasChangesFrom(StockInfo stock) {
        // Compares only these six fields, so a change in open, prevClose or totalTrades alone does
        // not trigger a redraw. Floats and doubles are compared with exact !=, so even a tiny
        // rounding difference counts as a change. The argument must not be null, because its
        // getters are called directly.
        return lastPrice != stock.getLastPrice() || lastTick != stock.getLastTick()
                || volume != stock.getVolume() || turnover != stock.getTurnover()
                || highPrice != stock.getHighPrice() || lowPrice != stock.getLowPrice();
    }
}

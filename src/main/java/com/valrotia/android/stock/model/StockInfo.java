/*
 * Holds the full detail of one stock as a mutable record: names, prices, volumes, fundamentals,
 * depth levels, and buy and sell volumes per trade type. Most fields are stored through setters as
 * given. Only getChange and getChangePercent derive values, both from lastPrice and
 * referencePrice. The two per-type volume maps are private and final and can be reached only
 * through getBuyVolume, setBuyVolume, getSellVolume and setSellVolume. StockQuote2.hasChangesFrom
 * reads six of these fields to decide whether a new quote differs.
 */
package com.valrotia.android.stock.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The detail of one stock for the stock page and the trade hand-off: prices, volumes, fundamentals and depth. The change and change percent are worked out from the last price and the reference price.
 */
public class StockInfo {
    private String symbolCode;
    private String stockName;
    private String companyName;
    private String exchangeCode;
    private String instrument;
    private String sectorName;
    private String status;
    private String currency;
    private String type;
    private String foreignLimit;
    private String foreignOwnershipLimit;
    /**
     * The dynamic limits and the 52-week high and low are kept as strings and never parsed here.
     */
    private String dynamicHigh;
    private String dynamicLow;
    private int lotSize;
    private boolean payableWithCpf;
    /**
     * The base for getChange and getChangePercent in this class; prevClose does not enter either
     * calculation.
     */
    private float referencePrice;
    private float prevClose;
    private float openPrice;
    /**
     * Read by getChange; a value of 0 makes the change come out as 0.
     */
    private float lastPrice;
    /**
     * Compared with StockQuote2.lastTick when deciding whether the page must be redrawn.
     */
    private long lastTick;
    private long volume;
    /**
     * A double, unlike most prices here, so large totals keep more digits. StockQuote2 compares it
     * exactly with !=.
     */
    private double turnover;
    private float highPrice;
    private float lowPrice;
    private int lastTradeId;
    private long tradeCount;
    private long totalBuyTrans;
    private long totalSellTrans;
    private long totalTrans;
    /**
     * Stored as given; nothing multiplies shareIssued by a price to get it.
     */
    private double marketCap;
    private long shareIssued;
    private float ceiling;
    private float floor;
    private float parValue;
    private float peRatio;
    private float eps;
    private float nta;
    private long totalShortSellVolume;
    private long idssVolume;
    private long idssValue;
    /**
     * Starts empty so callers can iterate without a null check. The getter returns this same list,
     * and the setter keeps the caller's list reference.
     */
    private List<DepthLevel> depthLevels = new ArrayList<>();

    public StockInfo() {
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

    public String getExchangeCode() {
        return exchangeCode;
    }

    public void setExchangeCode(String exchangeCode) {
        this.exchangeCode = exchangeCode;
    }

    public String getInstrument() {
        return instrument;
    }

    public void setInstrument(String instrument) {
        this.instrument = instrument;
    }

    public String getSectorName() {
        return sectorName;
    }

    public void setSectorName(String sectorName) {
        this.sectorName = sectorName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getForeignLimit() {
        return foreignLimit;
    }

    public void setForeignLimit(String foreignLimit) {
        this.foreignLimit = foreignLimit;
    }

    public String getForeignOwnershipLimit() {
        return foreignOwnershipLimit;
    }

    public void setForeignOwnershipLimit(String foreignOwnershipLimit) {
        this.foreignOwnershipLimit = foreignOwnershipLimit;
    }

    public String getDynamicHigh() {
        return dynamicHigh;
    }

    public void setDynamicHigh(String dynamicHigh) {
        this.dynamicHigh = dynamicHigh;
    }

    public String getDynamicLow() {
        return dynamicLow;
    }

    public void setDynamicLow(String dynamicLow) {
        this.dynamicLow = dynamicLow;
    }

    public int getLotSize() {
        return lotSize;
    }

    public void setLotSize(int lotSize) {
        this.lotSize = lotSize;
    }

    public boolean isPayableWithCpf() {
        return payableWithCpf;
    }

    public void setPayableWithCpf(boolean payableWithCpf) {
        this.payableWithCpf = payableWithCpf;
    }

    public float getReferencePrice() {
        return referencePrice;
    }

    public void setReferencePrice(float referencePrice) {
        this.referencePrice = referencePrice;
    }

    public float getPrevClose() {
        return prevClose;
    }

    public void setPrevClose(float prevClose) {
        this.prevClose = prevClose;
    }

    public float getOpenPrice() {
        return openPrice;
    }

    public void setOpenPrice(float openPrice) {
        this.openPrice = openPrice;
    }

    public float getLastPrice() {
        return lastPrice;
    }

    public void setLastPrice(float lastPrice) {
        this.lastPrice = lastPrice;
    }

    public long getLastTick() {
        return lastTick;
    }

    public void setLastTick(long lastTick) {
        this.lastTick = lastTick;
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

    public int getLastTradeId() {
        return lastTradeId;
    }

    public void setLastTradeId(int lastTradeId) {
        this.lastTradeId = lastTradeId;
    }

    public long getTradeCount() {
        return tradeCount;
    }

    public void setTradeCount(long tradeCount) {
        this.tradeCount = tradeCount;
    }

    public long getTotalBuyTrans() {
        return totalBuyTrans;
    }

    public void setTotalBuyTrans(long totalBuyTrans) {
        this.totalBuyTrans = totalBuyTrans;
    }

    public long getTotalSellTrans() {
        return totalSellTrans;
    }

    public void setTotalSellTrans(long totalSellTrans) {
        this.totalSellTrans = totalSellTrans;
    }

    public long getTotalTrans() {
        return totalTrans;
    }

    public void setTotalTrans(long totalTrans) {
        this.totalTrans = totalTrans;
    }

    public double getMarketCap() {
        return marketCap;
    }

    public void setMarketCap(double marketCap) {
        this.marketCap = marketCap;
    }

    public long getShareIssued() {
        return shareIssued;
    }

    public void setShareIssued(long shareIssued) {
        this.shareIssued = shareIssued;
    }

    public float getCeiling() {
        return ceiling;
    }

    public void setCeiling(float ceiling) {
        this.ceiling = ceiling;
    }

    public float getFloor() {
        return floor;
    }

    public void setFloor(float floor) {
        this.floor = floor;
    }

    public float getParValue() {
        return parValue;
    }

    public void setParValue(float parValue) {
        this.parValue = parValue;
    }

    public float getPeRatio() {
        return peRatio;
    }

    public void setPeRatio(float peRatio) {
        this.peRatio = peRatio;
    }

    public float getEps() {
        return eps;
    }

    public void setEps(float eps) {
        this.eps = eps;
    }

    public float getNta() {
        return nta;
    }

    public void setNta(float nta) {
        this.nta = nta;
    }

    public long getTotalShortSellVolume() {
        return totalShortSellVolume;
    }

    public void setTotalShortSellVolume(long totalShortSellVolume) {
        this.totalShortSellVolume = totalShortSellVolume;
    }

    public long getIdssVolume() {
        return idssVolume;
    }

    public void setIdssVolume(long idssVolume) {
        this.idssVolume = idssVolume;
    }

    public long getIdssValue() {
        return idssValue;
    }

    public void setIdssValue(long idssValue) {
        this.idssValue = idssValue;
    }

    public List<DepthLevel> getDepthLevels() {
        return depthLevels;
    }

    public void setDepthLevels(List<DepthLevel> depthLevels) {
        this.depthLevels = depthLevels;
    }

    /**
     * Declared after the accessors but initialised like the fields above: null strings, false, and
     * new empty maps.
     */
    private String high52Week;
    private String low52Week;
    private boolean corporateAction;
    /**
     * The key is a trade type and the value is the latest volume set for it. The maps are final,
     * so they cannot be replaced; their contents change only through the per-type setters.
     */
    private final Map<Integer, Long> buyVolumes = new HashMap<>();
    private final Map<Integer, Long> sellVolumes = new HashMap<>();

    /**
     * Returns 0 when either price is 0, which treats a missing price as no change rather than a
     * drop to zero. For example, with lastPrice 1.25 and referencePrice 1.20, the result is about
     * 0.05 (float rounding may show 0.049999). With lastPrice 0 and referencePrice 1.20, the
     * result is 0 rather than -1.20.
     */
    public float getChange() {
        return (lastPrice == 0 || referencePrice == 0) ? 0 : lastPrice - referencePrice;
    }

    /**
     * The zero check keeps a float division by zero from producing Infinity or NaN. For example, a
     * change of 0.05 on a reference of 1.20 gives 0.05 * 100 / 1.20, about 4.17. When lastPrice is
     * 0, getChange returns 0, so the percent is 0 as well.
     */
    public float getChangePercent() {
        return referencePrice == 0 ? 0 : getChange() * 100 / referencePrice;
    }

    /**
     * Returns the stored text unchanged; it is not compared with highPrice or lowPrice.
     */
    public String get52WeekHigh() {
        return high52Week;
    }

    public void set52WeekHigh(String high52Week) {
        this.high52Week = high52Week;
    }

    public String get52WeekLow() {
        return low52Week;
    }

    public void set52WeekLow(String low52Week) {
        this.low52Week = low52Week;
    }

    public boolean hasCorporateAction() {
        return corporateAction;
    }

    public void setCorporateAction(boolean corporateAction) {
        this.corporateAction = corporateAction;
    }

    /** Volume bought under the given trade type; 0 when the server sent none. */
    public long getBuyVolume(int tradeType) {
        // Boxes tradeType for the lookup. A type that was never set returns null, and the check
        // maps it to 0. Without the check, unboxing that null would throw NullPointerException.
        Long volume = buyVolumes.get(tradeType);
        return volume == null ? 0L : volume;
    }

    public void setBuyVolume(int tradeType, long volume) {
        // Replaces any earlier value for the same trade type instead of adding to it. For example,
        // setBuyVolume(1, 500) followed by setBuyVolume(1, 300) leaves 300.
        buyVolumes.put(tradeType, volume);
    }

    /** Volume sold under the given trade type; 0 when the server sent none. */
    public long getSellVolume(int tradeType) {
        // Same lookup as getBuyVolume, but on the sell map.
        Long volume = sellVolumes.get(tradeType);
        return volume == null ? 0L : volume;
    }

    public void setSellVolume(int tradeType, long volume) {
        // Replaces any earlier sell volume for this trade type.
        sellVolumes.put(tradeType, volume);
    }
}

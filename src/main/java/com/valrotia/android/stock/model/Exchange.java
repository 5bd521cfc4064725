/*
 * Gathers what the app keeps about one exchange: its identifying codes and names, its index symbol
 * and currency, its markets and sectors, and the choices the order pad offers for it. Every list
 * field starts as an empty ArrayList, and every setter stores the caller's list itself. Getters
 * therefore return the live list, and edits made through them change this object. Payment settings
 * are kept two ways: flat paymentTypes and currencies lists, and a map of PaymentConfig per code
 * filled through addPaymentConfig, with a paymentEnabled flag beside them.
 */
package com.valrotia.android.stock.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An exchange the user can see or trade on: its codes and names, the symbol code of its main index and its currency, markets and sectors, and the order pad's choices for it (order types, validities, payment types, currencies, rules, holdings).
 */
public class Exchange {
    /**
     * Two exchange codes are kept. Nothing here relates exchangeCode to tradeExchangeCode, so each
     * must be set on its own.
     */
    private String exchangeCode;
    private String tradeExchangeCode;
    private String name;
    /**
     * displayName and aliases have setters but no getters in this class.
     */
    private String displayName;
    /**
     * The non-null empty defaults let callers iterate the lists of an exchange whose setters were
     * never called. Passing null to a setter removes that guarantee.
     */
    private List<String> aliases = new ArrayList<>();
    private String groupName;
    private String label;
    private String altSymbol;
    private String symbolCode;
    private String currencyCode;
    private String defaultCurrency;
    private List<MarketItem> marketItems = new ArrayList<>();
    private List<Sector> sectors = new ArrayList<>();
    /**
     * Order types, validities and order rules each come as a main set and an alt set. This class
     * stores both side by side and does not choose between them.
     */
    private List<String> orderTypes = new ArrayList<>();
    private List<String> altOrderTypes = new ArrayList<>();
    /**
     * OrderTypeInfo says which order-pad rows an order type shows, while OrderRule says which
     * fields and validities it enables. Both carry an orderType string.
     */
    private List<OrderTypeInfo> orderTypeInfos = new ArrayList<>();
    private List<String> triggerTypes = new ArrayList<>();
    private List<String> accountList = new ArrayList<>();
    private List<String> validities = new ArrayList<>();
    private List<String> altValidities = new ArrayList<>();
    private List<String> paymentTypes = new ArrayList<>();
    private List<String> currencies = new ArrayList<>();
    private List<HoldingPosition> holdingPositions = new ArrayList<>();
    private List<OrderRule> orderTypeRules = new ArrayList<>();
    private List<OrderRule> altOrderTypeRules = new ArrayList<>();
    private List<String> orderFlags = new ArrayList<>();
    /**
     * Filled only through addPaymentConfig. There is no setter, so this map object is never
     * replaced.
     */
    private Map<String, PaymentConfig> paymentConfigs = new HashMap<>();

    public Exchange() {
    }

    public String getExchangeCode() {
        return exchangeCode;
    }

    public void setExchangeCode(String exchangeCode) {
        this.exchangeCode = exchangeCode;
    }

    public String getTradeExchangeCode() {
        return tradeExchangeCode;
    }

    public void setTradeExchangeCode(String tradeExchangeCode) {
        this.tradeExchangeCode = tradeExchangeCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setAliases(List<String> aliases) {
        this.aliases = aliases;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getAltSymbol() {
        return altSymbol;
    }

    public void setAltSymbol(String altSymbol) {
        this.altSymbol = altSymbol;
    }

    public String getSymbolCode() {
        return symbolCode;
    }

    public void setSymbolCode(String symbolCode) {
        this.symbolCode = symbolCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getDefaultCurrency() {
        return defaultCurrency;
    }

    public void setDefaultCurrency(String defaultCurrency) {
        this.defaultCurrency = defaultCurrency;
    }

    public List<MarketItem> getMarketItems() {
        return marketItems;
    }

    public void setMarketItems(List<MarketItem> marketItems) {
        this.marketItems = marketItems;
    }

    public List<Sector> getSectors() {
        return sectors;
    }

    public void setSectors(List<Sector> sectors) {
        this.sectors = sectors;
    }

    public List<String> getOrderTypes() {
        return orderTypes;
    }

    public void setOrderTypes(List<String> orderTypes) {
        this.orderTypes = orderTypes;
    }

    public List<String> getAltOrderTypes() {
        return altOrderTypes;
    }

    public void setAltOrderTypes(List<String> altOrderTypes) {
        this.altOrderTypes = altOrderTypes;
    }

    public List<OrderTypeInfo> getOrderTypeInfos() {
        return orderTypeInfos;
    }

    public void setOrderTypeInfos(List<OrderTypeInfo> orderTypeInfos) {
        this.orderTypeInfos = orderTypeInfos;
    }

    public List<String> getTriggerTypes() {
        return triggerTypes;
    }

    public void setTriggerTypes(List<String> triggerTypes) {
        this.triggerTypes = triggerTypes;
    }

    public List<String> getAccountList() {
        return accountList;
    }

    public void setAccountList(List<String> accountList) {
        this.accountList = accountList;
    }

    public List<String> getValidities() {
        return validities;
    }

    public void setValidities(List<String> validities) {
        this.validities = validities;
    }

    public List<String> getAltValidities() {
        return altValidities;
    }

    public void setAltValidities(List<String> altValidities) {
        this.altValidities = altValidities;
    }

    public List<String> getPaymentTypes() {
        return paymentTypes;
    }

    public void setPaymentTypes(List<String> paymentTypes) {
        this.paymentTypes = paymentTypes;
    }

    public List<String> getCurrencies() {
        return currencies;
    }

    public void setCurrencies(List<String> currencies) {
        this.currencies = currencies;
    }

    public List<HoldingPosition> getHoldingPositions() {
        return holdingPositions;
    }

    public void setHoldingPositions(List<HoldingPosition> holdingPositions) {
        this.holdingPositions = holdingPositions;
    }

    public List<OrderRule> getOrderTypeRules() {
        return orderTypeRules;
    }

    public void setOrderTypeRules(List<OrderRule> orderTypeRules) {
        this.orderTypeRules = orderTypeRules;
    }

    public List<OrderRule> getAltOrderTypeRules() {
        return altOrderTypeRules;
    }

    public void setAltOrderTypeRules(List<OrderRule> altOrderTypeRules) {
        this.altOrderTypeRules = altOrderTypeRules;
    }

    public List<String> getOrderFlags() {
        return orderFlags;
    }

    public void setOrderFlags(List<String> orderFlags) {
        this.orderFlags = orderFlags;
    }

    /**
     * Returns the live map, so callers see configs added later and can change the map directly.
     */
    public Map<String, PaymentConfig> getPaymentConfigs() {
        return paymentConfigs;
    }

    /**
     * Starts false, so an exchange reports payment as disabled until setIsPaymentEnabled(true) is
     * called.
     */
    private boolean paymentEnabled;

    public boolean getIsPaymentEnabled() {
        return paymentEnabled;
    }

    public void setIsPaymentEnabled(boolean paymentEnabled) {
        this.paymentEnabled = paymentEnabled;
    }

    /**
     * HashMap.put replaces any config already stored under the same code, so the last one added
     * for a code wins. The key is not checked against the config's own getCode value.
     */
    public void addPaymentConfig(String code, PaymentConfig paymentConfig) {
        paymentConfigs.put(code, paymentConfig);
    }
}

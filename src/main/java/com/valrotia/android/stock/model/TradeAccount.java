/*
 * Holds one trading account of the logged-in client as a mutable bean: text codes that identify
 * it, two lists of exchange codes, a trading-limit flag and the account currency. Each setter
 * stores the value as given, with no checks, and nothing derives one field from another.
 */
package com.valrotia.android.stock.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A trading account of the logged-in client on one exchange.
 */
public class TradeAccount {
    private String accountNo;
    private String branchCode;
    private String brokerCode;
    private String clientCode;
    private String clientName;
    /**
     * exchangeCode holds a single exchange and is kept apart from the exchangeCodes list; nothing
     * here checks that the list contains it.
     */
    private String exchangeCode;
    private String accountType;
    private String senderCode;
    /**
     * Both lists start empty rather than null, so a fresh account can be iterated at once; the
     * setters store the caller's list itself and the getters return the live list, so adding
     * through a getter changes this account.
     */
    private List<String> exchangeCodes = new ArrayList<>();
    private List<String> extraExchanges = new ArrayList<>();

    public TradeAccount() {
    }

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getBranchCode() {
        return branchCode;
    }

    public void setBranchCode(String branchCode) {
        this.branchCode = branchCode;
    }

    public String getBrokerCode() {
        return brokerCode;
    }

    public void setBrokerCode(String brokerCode) {
        this.brokerCode = brokerCode;
    }

    public String getClientCode() {
        return clientCode;
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getExchangeCode() {
        return exchangeCode;
    }

    public void setExchangeCode(String exchangeCode) {
        this.exchangeCode = exchangeCode;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getSenderCode() {
        return senderCode;
    }

    public void setSenderCode(String senderCode) {
        this.senderCode = senderCode;
    }

    public List<String> getExchangeCodes() {
        return exchangeCodes;
    }

    public void setExchangeCodes(List<String> exchangeCodes) {
        this.exchangeCodes = exchangeCodes;
    }

    public List<String> getExtraExchanges() {
        return extraExchanges;
    }

    public void setExtraExchanges(List<String> extraExchanges) {
        this.extraExchanges = extraExchanges;
    }

    /**
     * Defaults to false until setTradingLimit is called; hasTradingLimit is the only getter for
     * this field.
     */
    private boolean tradingLimit;

    public boolean hasTradingLimit() {
        return tradingLimit;
    }

    public void setTradingLimit(boolean tradingLimit) {
        this.tradingLimit = tradingLimit;
    }

    /** The currency the broker keeps the account's limits and cash in. */
    private String currency;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}

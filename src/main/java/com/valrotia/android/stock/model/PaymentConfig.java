/*
 * Holds the payment types and settlement currencies for one code. Exchange stores it in its
 * paymentConfigs map under the key passed to addPaymentConfig.
 */
package com.valrotia.android.stock.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The payment types and settlement currencies of one exchange and account mode.
 */
public class PaymentConfig {
    private String code;
    private List<String> paymentTypes = new ArrayList<>();
    private List<String> currencies = new ArrayList<>();
    /**
     * A separate string beside the currencies list; setting one does not update the other.
     */
    private String currencyCsv;

    public PaymentConfig() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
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

    public String getCurrencyCsv() {
        return currencyCsv;
    }

    public void setCurrencyCsv(String currencyCsv) {
        this.currencyCsv = currencyCsv;
    }
}

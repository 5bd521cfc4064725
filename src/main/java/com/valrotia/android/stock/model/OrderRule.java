/*
 * Describes, for one order type, which order-pad fields are enabled and which validities may be
 * chosen. It also says whether disclosed and minimum quantities are allowed, and under which
 * validities. Exchange keeps two lists of these rules, a main set and an alt set. All flags
 * default to false and all lists start empty, so a rule whose setters were never called enables no
 * field and lists no validity.
 */
package com.valrotia.android.stock.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Which order-pad fields an order type enables, and with which validities.
 */
public class OrderRule {
    private String orderType;
    private List<String> validities = new ArrayList<>();
    private boolean priceEnabled;
    private boolean quantityEnabled;
    private boolean triggerPriceEnabled;
    private boolean triggerTypeEnabled;
    private boolean triggerDirectionEnabled;
    /**
     * Read through isTrailStep, without the Enabled suffix the other field flags use.
     */
    private boolean trailStep;
    /**
     * Each quantity permission pairs a flag with its own validity list. The flag and the list are
     * set separately, so callers have to read both to know what is allowed.
     */
    private boolean disclosedQtyAllowed;
    private List<String> disclosedQtyValidities = new ArrayList<>();
    private boolean minQtyAllowed;
    private List<String> minQtyValidities = new ArrayList<>();

    public OrderRule() {
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    /**
     * The setters store the caller's list itself, and the getters return that live list.
     */
    public List<String> getValidities() {
        return validities;
    }

    public void setValidities(List<String> validities) {
        this.validities = validities;
    }

    public boolean isPriceEnabled() {
        return priceEnabled;
    }

    public void setPriceEnabled(boolean priceEnabled) {
        this.priceEnabled = priceEnabled;
    }

    public boolean isQuantityEnabled() {
        return quantityEnabled;
    }

    public void setQuantityEnabled(boolean quantityEnabled) {
        this.quantityEnabled = quantityEnabled;
    }

    public boolean isTriggerPriceEnabled() {
        return triggerPriceEnabled;
    }

    public void setTriggerPriceEnabled(boolean triggerPriceEnabled) {
        this.triggerPriceEnabled = triggerPriceEnabled;
    }

    public boolean isTriggerTypeEnabled() {
        return triggerTypeEnabled;
    }

    public void setTriggerTypeEnabled(boolean triggerTypeEnabled) {
        this.triggerTypeEnabled = triggerTypeEnabled;
    }

    public boolean isTriggerDirectionEnabled() {
        return triggerDirectionEnabled;
    }

    public void setTriggerDirectionEnabled(boolean triggerDirectionEnabled) {
        this.triggerDirectionEnabled = triggerDirectionEnabled;
    }

    public boolean isTrailStep() {
        return trailStep;
    }

    public void setTrailStep(boolean trailStep) {
        this.trailStep = trailStep;
    }

    public boolean isDisclosedQtyAllowed() {
        return disclosedQtyAllowed;
    }

    public void setDisclosedQtyAllowed(boolean disclosedQtyAllowed) {
        this.disclosedQtyAllowed = disclosedQtyAllowed;
    }

    public List<String> getDisclosedQtyValidities() {
        return disclosedQtyValidities;
    }

    public void setDisclosedQtyValidities(List<String> disclosedQtyValidities) {
        this.disclosedQtyValidities = disclosedQtyValidities;
    }

    public boolean isMinQtyAllowed() {
        return minQtyAllowed;
    }

    public void setMinQtyAllowed(boolean minQtyAllowed) {
        this.minQtyAllowed = minQtyAllowed;
    }

    public List<String> getMinQtyValidities() {
        return minQtyValidities;
    }

    public void setMinQtyValidities(List<String> minQtyValidities) {
        this.minQtyValidities = minQtyValidities;
    }
}

/*
 * Holds the risk disclosure settings as a mutable record, with a list of market codes for which
 * the statement is waived.
 */
package com.valrotia.android.stock.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether the risk disclosure statement must be accepted before trading, and for which markets it is waived.
 */
public class RiskDisclosureInfo {
    /**
     * Starts as an empty list, so the getter returns a list rather than null until a caller passes
     * null to the setter. The getter hands out this same list, so a caller that adds to it changes
     * this object. The setter keeps the caller's list reference, so later changes to that list
     * show up here.
     */
    private List<String> exemptedMarkets = new ArrayList<>();
    private boolean required;
    private String versionNo;
    private String urlTag;
    private boolean blockByTag;

    public RiskDisclosureInfo() {
    }

    public List<String> getExemptedMarkets() {
        return exemptedMarkets;
    }

    public void setExemptedMarkets(List<String> exemptedMarkets) {
        this.exemptedMarkets = exemptedMarkets;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getVersionNo() {
        return versionNo;
    }

    public void setVersionNo(String versionNo) {
        this.versionNo = versionNo;
    }

    public String getUrlTag() {
        return urlTag;
    }

    public void setUrlTag(String urlTag) {
        this.urlTag = urlTag;
    }

    public boolean isBlockByTag() {
        return blockByTag;
    }

    public void setBlockByTag(boolean blockByTag) {
        this.blockByTag = blockByTag;
    }
}

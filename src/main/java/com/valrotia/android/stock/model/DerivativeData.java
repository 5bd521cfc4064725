package com.valrotia.android.stock.model;

import java.util.ArrayList;

/**
 * The derivative portfolio screen's data: the display mode, the per-contract summaries and the account totals.
 */
public class DerivativeData {
    private int mode;
    private SummaryInfo summaryInfo;
    private ArrayList<DerivativeSummary> summaries = new ArrayList<>();

    public DerivativeData() {
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public SummaryInfo getSummaryInfo() {
        return summaryInfo;
    }

    public void setSummaryInfo(SummaryInfo summaryInfo) {
        this.summaryInfo = summaryInfo;
    }

    public ArrayList<DerivativeSummary> getSummaries() {
        return summaries;
    }

    public void setSummaries(ArrayList<DerivativeSummary> summaries) {
        this.summaries = summaries;
    }

    /**
     * Recomputes the P/L totals of the summary info from the contracts after their prices
     * changed.
     */
    public void refresh() {
        if (summaryInfo == null || summaries == null) {
            return;
        }
        float unrealised = 0;
        float realised = 0;
        for (DerivativeSummary summary : summaries) {
            unrealised += summary.getUnrealisedPl();
            realised += summary.getRealisedPl();
        }
        summaryInfo.setTotalUnrealisedGl(unrealised);
        summaryInfo.setTotalRealisedGl(realised);
        summaryInfo.setTotalNet(unrealised + realised);
    }
}

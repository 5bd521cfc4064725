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
     * Recomputes each contract's unrealised P/L from its price (last done, else previous close) and
     * nett position at its average price, then the P/L totals of the summary info. A contract
     * without a price keeps the P/L it already had.
     */
    public void refresh() {
        if (summaryInfo == null || summaries == null) {
            return;
        }
        float unrealised = 0;
        float realised = 0;
        for (DerivativeSummary summary : summaries) {
            float price = summary.getLastDone() != 0 ? summary.getLastDone() : summary.getPrevClose();
            if (price != 0) {
                summary.setUnrealisedPl((price - summary.getAvgPrice()) * summary.getNettPosition());
            }
            unrealised += summary.getUnrealisedPl();
            realised += summary.getRealisedPl();
        }
        summaryInfo.setTotalUnrealisedGl(unrealised);
        summaryInfo.setTotalRealisedGl(realised);
        summaryInfo.setTotalNet(unrealised + realised);
    }
}

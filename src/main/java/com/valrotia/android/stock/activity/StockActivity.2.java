package com.valrotia.android.stock.activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.custom.WatchlistMenu;
import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.model.DepthLevel;
import com.valrotia.android.stock.model.StockInfo;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.util.NumberFormatter;

import java.util.ArrayList;
import java.util.List;

import ph.com.utrade.stock.R;

public class StockActivity extends MainActivity implements View.OnTouchListener, QuoteRefresher2.QuoteListener, QuoteStream.StreamListener, WatchlistMenu.WatchlistMenuListener
{
    public static int chartDuration;

    private List<View> pageViews;

    private boolean canRefreshDown = false;

    private StockInfo stock;
    private String stockCode;
    private boolean isResearchLoaded = false;

    //Screen Resolution
    private int screenWidth;
    private int screenHeight;

    private LinearLayout elasticLayout;

    private TextView lastPriceLabel;
    private ScrollView scrollView;

    private List<TextView> bidSizeLabels;
    private List<TextView> bidPriceLabels;
    private List<TextView> askPriceLabels;
    private List<TextView> askSizeLabels;
    private List<TextView> countLabels;

    // Summary Label
    private TextView bidSizeSummary;
    private TextView bidPriceSummary;
    private List<DepthLevel> bidAskList;
    private TextView askSizeSummary;
    private TextView askPriceLabel;
    private TextView bidVolumeLabel;
    private TextView askVolumeLabel;

    private LinearLayout bidAskContainer;

    private LinearLayout contentLayout;

    private TextView bidLabel;
    private TextView askLabel;

    private List<TextView> highLowTexts;

    /**
     * Redraws the depth table from bidAskList2, the new snapshot. bidAskList is the snapshot shown
     * before it. When that is empty, the table is cleared and every row and summary view is built
     * again. Otherwise the labels saved on the earlier build are reused by row index and briefly
     * flashed to show what changed. So the label lists must stay in step with the rows of
     * bidAskList.
     */
    private void updateBidAskTable(View parentView, List<DepthLevel> bidAskList, List<DepthLevel> bidAskList2)
    {
        if (parentView == null) return;

        TableLayout bidAskTable = null ;
        TableLayout bidAskSummaryTable= null;

        try
        {
            // Part of the stock code after the last '.'
            String symbolCode = stock.getStockCode().substring(stock.getStockCode().lastIndexOf(".") + 1, stock.getStockCode().length());
            // An empty previous snapshot marks a first build. Only then are the tables looked up
            // and the label lists recreated. Later calls depend on the lists kept from that build.
            if (bidAskList.size() == 0)
            {
                // Bid and Ask Table Layout
                bidAskTable = (TableLayout) parentView.findViewById(R.id.bidAskTable);
                bidAskSummaryTable = (TableLayout) parentView.findViewById(R.id.bidAskSummaryTable);

                bidAskTable.removeAllViews();

                bidSizeLabels  =  new ArrayList<TextView>();
                bidPriceLabels = new ArrayList<TextView>();
                askPriceLabels = new ArrayList<TextView>();
                askSizeLabels  = new ArrayList<TextView>();
                countLabels = new ArrayList<TextView>();
            }

            int LOT_SIZE=1; // Need to assign default lotsize into 1
            // With volume unit 1, sizes are shown in lots. Integer division drops any part lot:
            // 2550 shares at lot size 100 show as 25.
            if (AppConfig.brokerSettings.getVolumeUnit() == 1)
            {
                LOT_SIZE = stock.getLotSize();
            }

            long summaryBidVol = 0;
            long summaryAskVol = 0;

            double summary2BidVal = 0.0d;
            double summary2AskVal = 0.0d;

            int index= 0;
            for (DepthLevel newDepth: bidAskList2)
            {
                DepthLevel oldDepth = null;
                // Rows past the end of the previous snapshot have no old level and get a freshly
                // inflated row.
                if (bidAskList.size() > index)
                {
                    oldDepth = bidAskList.get(index);
                }

                TableRow bidAskLayoutRow = null;
                View bidAskLayout = null;
                if (oldDepth == null){
                    bidAskLayoutRow = new TableRow(this);
                    bidAskLayoutRow.setId(index);
                    bidAskLayoutRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
                            TableLayout.LayoutParams.WRAP_CONTENT));
                    bidAskLayoutRow.setWeightSum(1f);
                    bidAskLayout = getLayoutInflater().inflate(R.layout.bid_ask_row, null);

                }

                TextView countText = null;

                if (oldDepth != null)
                    countText =  countLabels.get(index);
                else
                    countText = (TextView) bidAskLayout.findViewById(R.id.countLabel);

                countText.setText(String.valueOf(index+1));

                if (oldDepth == null)
                    countLabels.add(countText);
                //Bid Size
                TextView bidSizeLabel = null;

                if (oldDepth != null)
                    bidSizeLabel =  bidSizeLabels.get(index);
                else
                    bidSizeLabel = (TextView) bidAskLayout.findViewById(R.id.bidSizeLabel);

                // A lot size of 0 shows 0 rather than dividing by zero.
                bidSizeLabel.setText(NumberFormatter.formatVolume(LOT_SIZE == 0 ? 0 : (newDepth.getBidSize() / LOT_SIZE)));

                // The flash colours come from the old and new size. After 1500 ms the label goes
                // back to the neutral colours.
                if (oldDepth != null)
                {
                    bidSizeLabel.setBackgroundColor(AppConfig.getSizeChangeBgColor(this, oldDepth.getBidSize(), newDepth.getBidSize()));
                    bidSizeLabel.setTextColor(AppConfig.getSizeChangeFgColor(this, oldDepth.getBidSize(), newDepth.getBidSize()));

                    final TextView finalBidSizeLabel = bidSizeLabel;
                    finalBidSizeLabel.postDelayed(new Runnable() {
                        public void run() {
                            finalBidSizeLabel.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
                            finalBidSizeLabel.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
                        }
                    },1500);

                }
                else
                    bidSizeLabels.add(bidSizeLabel);


                //Bid Price
                final TextView bidPriceLabel;

                if (oldDepth != null)
                    bidPriceLabel =  bidPriceLabels.get(index);
                else
                    bidPriceLabel = (TextView) bidAskLayout.findViewById(R.id.bidPriceLabel);

                bidPriceLabel.setText(AppConfig.formatPrice(newDepth.getBidPrice(), symbolCode));
                if (oldDepth != null){
                    bidPriceLabel.setBackgroundColor(AppConfig.getPriceChangeBgColor(this, oldDepth.getBidPrice(), newDepth.getBidPrice()));
                    // The current text colour is passed in and used when no price change colour
                    // applies.
                    bidPriceLabel.setTextColor(AppConfig.getPriceChangeFgColor(this, oldDepth.getBidPrice(), newDepth.getBidPrice(),bidPriceLabel.getCurrentTextColor()));

                    // After the flash, the text colour goes back to the colour for this price
                    // against the reference price. Exceptions are printed here so that a failure
                    // in this delayed reset stays inside the callback.
                    bidPriceLabel.postDelayed(new Runnable() {
                        public void run() {
                            try
                            {
                                bidPriceLabel.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
                                bidPriceLabel.setTextColor(AppConfig.getPriceColor(StockActivity.this, newDepth.getBidPrice(), stock.getReferencePrice()));

                            }
                            catch(Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    },1500);
                }
                else
                {
                    bidPriceLabel.setTextColor(AppConfig.getPriceColor(StockActivity.this, newDepth.getBidPrice(), stock.getReferencePrice()));
                }

                // The listener is set again on every update, so a click uses the newest snapshot,
                // bidAskList2.
                bidPriceLabel.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View view)
                    {
                        // Any tap counts as activity and restarts the session timer, unless the
                        // session has already gone idle.
                        if (MainActivity.sessionTimer != null && !MainActivity.sessionIdle)
                            MainActivity.sessionTimer.reset();

                        if (!AppConfig.tradeBlocked)
                        {
                            // Only the bid side checks that trading is enabled for the broker.
                            if(AppConfig.brokerSettings.isTradingEnabled())
                            {
                                List<StockInfo> quoteList = new ArrayList<StockInfo>();
                                quoteList.add(stock);

                                // The price is read from the label, so the order pad gets exactly
                                // the text the user saw.
                                String bidPrice = bidPriceLabel.getText().toString().trim();

                                // A zero or placeholder price opens nothing. Neither does a tap
                                // made before the research data has loaded.
                                if (bidPrice.equals("0.000") || bidPrice.equals("0") || bidPrice.equals("-") || !isResearchLoaded) {return;}
                                    Intent intent = new Intent();
                                    intent.putExtra("BID_ASK_PRICE", bidPrice);
                                    // Side flag 0 sums bid volume at this price. The ask listener
                                    // passes 1.
                                    intent.putExtra("BID_ASK_QTY", sumVolume(bidAskList2, bidPrice, 0));

                                    intent.putExtra("SYMBOL_CODE", stockCode);
                                    intent.putExtra("LOT_SIZE", Integer.toString(stock.getLotSize()));
                                    intent.putExtra("INSTRUMENT", stock.getInstrument());
                                    intent.putExtra("IS_PAYABLE_WITH_CPF", stock.isPayableWithCpf());
                                    intent.putExtra("ORDER_PAD_TYPE", 0);
                                    intent.putExtra("ORDER_DETAIL_TYPE", 1);
                                    intent.setClass(StockActivity.this, TradeActivity.class);
                                    startActivity(intent);
                            }
                        }
                    }});

                if (oldDepth == null)
                    bidPriceLabels.add(bidPriceLabel);

                //Ask Size
                TextView askSizeLabel = null;
                if (oldDepth != null)
                    askSizeLabel = askSizeLabels.get(index);
                else
                    askSizeLabel = (TextView) bidAskLayout.findViewById(R.id.askSizeLabel);

                askSizeLabel.setText(NumberFormatter.formatVolume(LOT_SIZE == 0 ? 0 : (newDepth.getAskSize() / LOT_SIZE)));
                if (oldDepth != null)
                {
                    askSizeLabel.setBackgroundColor(AppConfig.getSizeChangeBgColor(this, oldDepth.getAskSize(), newDepth.getAskSize()));
                    askSizeLabel.setTextColor(AppConfig.getSizeChangeFgColor(this, oldDepth.getAskSize(), newDepth.getAskSize()));

                    final TextView finalAskSizeLabel = askSizeLabel;
                    finalAskSizeLabel.postDelayed(new Runnable() {
                        public void run() {
                            finalAskSizeLabel.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
                            finalAskSizeLabel.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
                        }
                    },1500);

                }
                else
                    askSizeLabels.add(askSizeLabel);

                //Ask Price
                final TextView askPriceLabel;

                if (oldDepth != null)
                    askPriceLabel = askPriceLabels.get(index);
                else
                    askPriceLabel = (TextView) bidAskLayout.findViewById(R.id.askPriceLabel);

                askPriceLabel.setText(AppConfig.formatPrice(newDepth.getAskPrice(), symbolCode));
                if (oldDepth != null)
                {
                    askPriceLabel.setBackgroundColor(AppConfig.getPriceChangeBgColor(this, oldDepth.getAskPrice(), newDepth.getAskPrice()));
                    askPriceLabel.setTextColor(AppConfig.getPriceChangeFgColor(this, oldDepth.getAskPrice(), newDepth.getAskPrice(),askPriceLabel.getCurrentTextColor()));

                    askPriceLabel.postDelayed(new Runnable() {
                        public void run() {
                            try
                            {
                                askPriceLabel.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
                                askPriceLabel.setTextColor(AppConfig.getPriceColor(StockActivity.this, newDepth.getAskPrice(), stock.getReferencePrice()));
                            }
                            catch(Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    },1500);
                }
                else
                {
                    askPriceLabel.setTextColor(AppConfig.getPriceColor(StockActivity.this, newDepth.getAskPrice(), stock.getReferencePrice()));
                }

                askPriceLabel.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View view)
                    {
                        if (MainActivity.sessionTimer != null && !MainActivity.sessionIdle)
                            MainActivity.sessionTimer.reset();

                        if (!AppConfig.tradeBlocked)
                        {
                            List<StockInfo> quoteList = new ArrayList<StockInfo>();
                            quoteList.add(stock);

                            String askPrice = askPriceLabel.getText().toString().trim();

                            // Same guards as the bid side: no order pad for a zero or placeholder
                            // price, or before research has loaded.
                            if (askPrice.equals("0.000") || askPrice.equals("0") || askPrice.equals("-") || !isResearchLoaded) return;
                            Intent intent = new Intent();
                            intent.putExtra("BID_ASK_PRICE", askPrice);
                            intent.putExtra("BID_ASK_QTY", sumVolume(bidAskList2, askPrice, 1));

                            intent.putExtra("SYMBOL_CODE", stockCode);

                            intent.putExtra("INSTRUMENT", stock.getInstrument());
                            intent.putExtra("LOT_SIZE", Integer.toString(stock.getLotSize()));
                            intent.putExtra("IS_PAYABLE_WITH_CPF", stock.isPayableWithCpf());
                            intent.putExtra("ORDER_PAD_TYPE", 0);
                            intent.putExtra("ORDER_DETAIL_TYPE", 1);

                            intent.setClass(StockActivity.this, TradeActivity.class);

                            startActivity(intent);

                        }
                    }});

                if (oldDepth == null)
                    askPriceLabels.add(askPriceLabel);

                // A new row is added to the table only after all of its labels are filled in.
                if (oldDepth == null)
                {
                    bidAskLayoutRow.addView(bidAskLayout);
                    bidAskTable.addView(bidAskLayoutRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                }

                // Only levels whose price is neither excluded nor empty count toward the totals.
                // Sizes are summed raw here and divided by the lot size only when shown.
                if (!AppConfig.isExcludedPrice(newDepth.getBidPrice())&& !AppConfig.isEmptyPrice(newDepth.getBidPrice())){
                    summaryBidVol = summaryBidVol + newDepth.getBidSize();
                    summary2BidVal = summary2BidVal + ((newDepth.getBidSize() * newDepth.getBidPrice()));
                }
                if (!AppConfig.isExcludedPrice(newDepth.getAskPrice()) && !AppConfig.isEmptyPrice(newDepth.getAskPrice())){
                    summaryAskVol = summaryAskVol + newDepth.getAskSize();
                    summary2AskVal = summary2AskVal + ((newDepth.getAskSize() * newDepth.getAskPrice()));
                }
                index++;
            }

            TableRow bidAskSummaryRow = null;
            View bidAskSummaryLayout = null;

            if(bidAskList.size() == 0)
            {
                bidAskSummaryRow = new TableRow(this);
                // Summary row ids carry on from the count of depth rows.
                bidAskSummaryRow.setId(index);
                bidAskSummaryRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT));
                bidAskSummaryRow.setWeightSum(1f);

                bidAskSummaryLayout= getLayoutInflater().inflate(R.layout.bid_ask_row, null);
                ((TextView) bidAskSummaryLayout.findViewById(R.id.countLabel)).setText("");
            }

            // The summary labels are looked up only on a first build. Later updates reuse the
            // saved fields.
            if (bidAskList.size() == 0)
                bidSizeSummary = (TextView) bidAskSummaryLayout.findViewById(R.id.bidSizeLabel);

            bidSizeSummary.setText(NumberFormatter.formatVolume(LOT_SIZE == 0 ? 0 : (summaryBidVol / LOT_SIZE)));
            if (bidAskList.size() == 0)
            {
                bidPriceSummary = (TextView) bidAskSummaryLayout.findViewById(R.id.bidPriceLabel);
                // Summary averages are drawn in plain black, not coloured against the reference
                // price.
                bidPriceSummary.setTextColor(Color.BLACK);
            }

            float bidAvePrice = 0.0f;
            // Both totals must be non-zero, so an empty or fully excluded side leaves the average
            // at 0 instead of dividing by zero.
            if (summary2BidVal != 0 && summaryBidVol != 0){
                // Average weighted by volume. Example: 1000 @ 1.50 and 3000 @ 1.70 give 6600 /
                // 4000 = 1.65.
                bidAvePrice = (float) summary2BidVal / summaryBidVol;
            }

            bidPriceSummary.setText(NumberFormatter.formatPrice(bidAvePrice, "-", symbolCode));
            if (bidAskList.size() == 0)
                askSizeSummary = (TextView) bidAskSummaryLayout.findViewById(R.id.askSizeLabel);

            askSizeSummary.setText(NumberFormatter.formatVolume(LOT_SIZE == 0 ? 0 : (summaryAskVol / LOT_SIZE)));
            if (bidAskList.size() == 0)
            {
                // This is the askPriceLabel field, which holds the ask average of the summary row.
                // It is not the per-row final local of the same name in the loop above.
                askPriceLabel = (TextView) bidAskSummaryLayout.findViewById(R.id.askPriceLabel);
                askPriceLabel.setTextColor(Color.BLACK);
            }

            float askAvePrice = 0.0f;
            if (summary2AskVal != 0 && summaryAskVol != 0)
                askAvePrice = (float) summary2AskVal / summaryAskVol;

            askPriceLabel.setText(NumberFormatter.formatPrice(askAvePrice, "-", symbolCode));
            if (bidAskList.size() == 0)
            {
                LinearLayout bidAskSummaryLayoutTable = (LinearLayout) bidAskSummaryLayout.findViewById(R.id.bidAskLayout);
                bidAskSummaryLayoutTable.setBackgroundResource(R.drawable.selector_table_row);
                bidAskSummaryRow.addView(bidAskSummaryLayout);
                bidAskSummaryTable.addView(bidAskSummaryRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));

                TableRow sumDepthTableRow = new TableRow(this);
                sumDepthTableRow.setId(index++);
                sumDepthTableRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
                        TableLayout.LayoutParams.FILL_PARENT));
                sumDepthTableRow.setWeightSum(1f);

                View sumDepthLayout = getLayoutInflater().inflate(R.layout.sum_depth_row, null);
                bidVolumeLabel = (TextView) sumDepthLayout.findViewById(R.id.totalBidLabel);
                askVolumeLabel = (TextView) sumDepthLayout.findViewById(R.id.totalAskLabel);
                TextView totalBidValueLabel = (TextView) sumDepthLayout.findViewById(R.id.totalBid);
                TextView totalAskValLabel = (TextView) sumDepthLayout.findViewById(R.id.totalAsk);
                // Markets in the filter list do not show the total value labels.
                if (AppConfig.getMarketFilter().contains(AppConfig.currentMarket))
                {
                    bidVolumeLabel.setVisibility(View.GONE);
                    askVolumeLabel.setVisibility(View.GONE);
                    totalBidValueLabel.setVisibility(View.GONE);
                    totalAskValLabel.setVisibility(View.GONE);
                }
                else
                {
                    bidVolumeLabel.setVisibility(View.VISIBLE);
                    askVolumeLabel.setVisibility(View.VISIBLE);
                    totalBidValueLabel.setVisibility(View.VISIBLE);
                    totalAskValLabel.setVisibility(View.VISIBLE);
                }
                LinearLayout sumDepthLayoutTable = (LinearLayout) sumDepthLayout.findViewById(R.id.sumDepthLayout);
                sumDepthLayoutTable.setBackgroundResource(R.drawable.selector_table_row);

                sumDepthTableRow.addView(sumDepthLayout);
                bidAskSummaryTable.addView(sumDepthTableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT));

                // Blank row to fill the bottom of a short table on large screens
                if (screenWidth > 400 && screenHeight > 800 && bidAskList2.size() < 6 )
                {
                    TableRow lastPaddingRow = new TableRow(this);
                    lastPaddingRow.setId(index++);
                    lastPaddingRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
                            TableLayout.LayoutParams.WRAP_CONTENT));
                    lastPaddingRow.setWeightSum(1f);

                    View lastPadding = getLayoutInflater().inflate(R.layout.bid_ask_row2, null);
                    lastPadding.setBackgroundColor(Color.WHITE);

                    TextView countLabel = (TextView) lastPadding.findViewById(R.id.countLabel);
                    countLabel.setText("");

                    TextView bidSizeLabel = (TextView) lastPadding.findViewById(R.id.bidSizeLabel);
                    bidSizeLabel.setText("");

                    TextView bidPriceLabel = (TextView) lastPadding.findViewById(R.id.bidPriceLabel);
                    bidPriceLabel.setText("");

                    TextView askSizeLabel = (TextView) lastPadding.findViewById(R.id.askSizeLabel);
                    askSizeLabel.setText("");

                    TextView askPriceLabel = (TextView) lastPadding.findViewById(R.id.askPriceLabel);
                    askPriceLabel.setText("");

                    lastPaddingRow.addView(lastPadding);

                    bidAskSummaryTable.addView(lastPaddingRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
                            TableLayout.LayoutParams.WRAP_CONTENT));

                }
            }


//	       	==================== SUMMARY DETAILS ==========================

            bidVolumeLabel.setText(NumberFormatter.formatVolume(Double.valueOf(summary2BidVal).longValue()));
            askVolumeLabel.setText(NumberFormatter.formatVolume(Double.valueOf(summary2AskVal).longValue()));

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // The tables are non-null only on a first build, so only then are their drawing caches
            // dropped.
            if (bidAskTable != null) bidAskTable.destroyDrawingCache();
            if (bidAskSummaryTable != null) bidAskSummaryTable.destroyDrawingCache();
        }
    }

}

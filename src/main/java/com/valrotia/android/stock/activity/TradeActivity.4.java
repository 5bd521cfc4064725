package com.valrotia.android.stock.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.QuoteRefresher;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.custom.EventEditText;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.model.DepthLevel;
import com.valrotia.android.stock.model.Exchange;
import com.valrotia.android.stock.model.OrderTypeInfo;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.util.NumberFormatter;
import java.util.ArrayList;
import java.util.List;
import ph.com.utrade.stock.R;

public class TradeActivity extends MainActivity implements QuoteRefresher.QuoteListener, EventEditText.EventEditTextListener, QuoteStream.QuoteListener {

    private boolean enabled = true;

    private String orderRef;
    private String bidCode;
    private String askCode;
    private String currencyValue;
    private String orderValidity;
    private String marketCode = null;
    private String selectedAskItem;

    private LinearLayout bidLayout;
    private LinearLayout askLayout;
    private RelativeLayout firstRow;
    private RelativeLayout gtdLayout;
    private RelativeLayout thirdRow;

    private long lotSize3 = 1;

    private CheckBox limitCheckBox;
    private CheckBox shortSellCheckBox;


    private float priceValue;

    private String clientRef2;

    private boolean hasPFlag = false;

    private Spinner triggerDirectionSpinner;
    private Spinner triggerTypeSpinner;

    private Exchange holdings;
    private List<String> accountList;

    private List<String> bidItems;

    private boolean finished = false;
    private boolean busy = false;


    private TextView priceLabel;
    private TextView changeLabel;
    private TextView labelPrice;
    private ImageView arrowImage;

    private StockQuote2 account;

    private String currentSymbol = null;

    private List<TextView> bidCountLabels = new ArrayList<TextView>();
    private List<TextView> bidPriceLabels = new ArrayList<TextView>();
    private List<TextView> bidSizeLabels = new ArrayList<TextView>();
    private List<TextView> askPriceLabels = new ArrayList<TextView>();
    private List<TextView> askSizeLabels = new ArrayList<TextView>();

    private TextView bidSizeLabel;
    private TextView bidPriceLabel;
    private TextView askSizeLabel;
    private TextView askPriceLabel;

    private Double defaultPrice = 0.0;

    /*
     *
     * The following updates the bidASk Table
     *
     *
    */
    private void updateBidAskTable(List<DepthLevel> oldDepth, List<DepthLevel> newDepth) {
        TableLayout bidAskTable = null;
        try {

            final String symbol = currentSymbol;
            TableRow tableRow;
            View bidAskRow = null;
            TextView colText;
            int rowCount = 0;

            final int rowHeight = -2;

            long totalBidSize = 0;
            long totalAskSize = 0;

            double accTotalBidPrice = 0;
            double accTotalAskPrice = 0;

            long lotSize = lotSize3;

            // An empty old depth means a full rebuild: the table is cleared and all five label
            // lists are recreated, so the lists hold exactly one entry per row built here.
            // Otherwise the label at index rowCount is reused, so the lists must already hold at
            // least oldDepth.size() entries.
            if (oldDepth.size() == 0) {
                bidAskTable = (TableLayout) findViewById(R.id.bidAskTable1);
                /// Clear bid ask list
                bidAskTable.removeAllViews();
                bidSizeLabels = new ArrayList<TextView>();
                bidPriceLabels = new ArrayList<TextView>();
                askPriceLabels = new ArrayList<TextView>();
                askSizeLabels = new ArrayList<TextView>();
                bidCountLabels = new ArrayList<TextView>();
            }

            //Iterate over new depth levels to update labels
            for(DepthLevel nDepth : newDepth) {
                DepthLevel oDepth = null;
                // Rows beyond the old depth's length get a freshly inflated layout; rows within it
                // only update their existing labels.
                if(oldDepth.size() > rowCount) {
                    oDepth = oldDepth.get(rowCount);
                }

                final TableRow rowA;
                TextView sizeLabel;
                TextView priceLabel;

                if(oDepth == null) {
                    //Init new layout
                    rowA = new TableRow(this);
                    // The row's id is its zero-based position in the depth.
                    rowA.setId(rowCount);
                    rowA.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, rowHeight));
                    rowA.setWeightSum(1.0f);

                    bidAskRow = this.getLayoutInflater().inflate(R.layout.bid_ask_row, null);
                    LinearLayout bidAskRowLayout = (LinearLayout) bidAskRow.findViewById(R.id.bidAskLayout);
                }
                else {
                    rowA = null;
                }

                sizeLabel = (TextView) (oDepth != null ?
                    bidCountLabels.get(rowCount) : bidAskRow.findViewById(R.id.countLabel));
                sizeLabel.setText(String.valueOf(rowCount+1));
                if(oDepth == null) {
                    bidCountLabels.add(sizeLabel);
                }

                sizeLabel = (TextView) (oDepth != null ?
                    bidSizeLabels.get(rowCount) : bidAskRow.findViewById(R.id.bidSizeLabel));
                // Sizes are shown in lots using integer division, which truncates: 5000 at lot
                // size 100 shows 50, and 150 shows 1. A lot size of 0 shows 0 instead of throwing.
                sizeLabel.setText(NumberFormatter.formatQuantity(lotSize == 0 ? 0 : nDepth.getBidSize() / lotSize));
                // A changed cell is coloured by comparing the old and new size, then reset to the
                // no-status colours 1500 ms later.
                if(oDepth != null) {
                    final TextView v = sizeLabel;
                    sizeLabel.setBackgroundColor(AppConfig.getSizeChangeBgColor(this, oDepth.getBidSize(), nDepth.getBidSize()));
                    sizeLabel.setTextColor(AppConfig.getSizeChangeFgColor(this, oDepth.getBidSize(), nDepth.getBidSize()));
                    sizeLabel.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            v.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
                            v.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
                        }
                    }, 1500);
                }
                else {
                    bidSizeLabels.add(sizeLabel);
                }

                priceLabel = (TextView) (oDepth != null ?
                    bidPriceLabels.get(rowCount) : bidAskRow.findViewById(R.id.bidPriceLabel));
                priceLabel.setText(AppConfig.formatPrice(nDepth.getBidPrice(), currentSymbol));
                if(oDepth != null) {
                    final TextView v = priceLabel;
                    priceLabel.setBackgroundColor(AppConfig.getPriceChangeBgColor(this, oDepth.getBidPrice(), nDepth.getBidPrice()));
                    // The current text colour is passed in so it can be used when the price
                    // comparison gives no colour of its own.
                    priceLabel.setTextColor(AppConfig.getPriceChangeFgColor(this, oDepth.getBidPrice(), nDepth.getBidPrice(), priceLabel.getCurrentTextColor()));
                    priceLabel.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                v.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
                                v.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
                            }
                            catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 1500);
                }
                else {
                    priceLabel.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
                }
                if(oDepth == null) {
                    bidPriceLabels.add(priceLabel);
                }

                sizeLabel = (TextView) (oDepth != null ?
                    askSizeLabels.get(rowCount) : bidAskRow.findViewById(R.id.askSizeLabel));
                sizeLabel.setText(NumberFormatter.formatQuantity(lotSize == 0 ? 0 : nDepth.getAskSize() / lotSize));
                if(oDepth != null) {
                    final TextView v = sizeLabel;
                    sizeLabel.setBackgroundColor(AppConfig.getSizeChangeBgColor(this, oDepth.getAskSize(), nDepth.getAskSize()));
                    sizeLabel.setTextColor(AppConfig.getSizeChangeFgColor(this, oDepth.getAskSize(), nDepth.getAskSize()));
                    sizeLabel.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            v.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
                            v.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
                        }
                    }, 1500);
                }
                else {
                    askSizeLabels.add(sizeLabel);
                }

                priceLabel = (TextView) (oDepth != null ?
                    askPriceLabels.get(rowCount) : bidAskRow.findViewById(R.id.askPriceLabel));
                priceLabel.setText(AppConfig.formatPrice(nDepth.getAskPrice(), symbol));
                if(oDepth != null) {
                    final TextView v = priceLabel;
                    priceLabel.setBackgroundColor(AppConfig.getPriceChangeBgColor(this, oDepth.getAskPrice(), nDepth.getAskPrice()));
                    priceLabel.setTextColor(AppConfig.getPriceChangeFgColor(this, oDepth.getAskPrice(), nDepth.getAskPrice(), priceLabel.getCurrentTextColor()));
                    priceLabel.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                v.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
                                v.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
                            }
                            catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 1500);
                }
                else {
                    priceLabel.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
                }
                if(oDepth == null) {
                    askPriceLabels.add(priceLabel);
                }

                if(oDepth == null) {
                    rowA.addView(bidAskRow);
                    bidAskTable.addView(rowA, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, rowHeight));
                }

                // Levels at market price or with an invalid price are left out of both the size
                // total and the weighted sum, so they do not skew the average.
                if( !(AppConfig.isMarketPrice(nDepth.getBidPrice()) ||
                    AppConfig.isInvalidPrice(nDepth.getBidPrice()))) {
                    totalBidSize += nDepth.getBidSize();
                    accTotalBidPrice += ((nDepth.getBidSize() * nDepth.getBidPrice()));
                }

                if( !(AppConfig.isMarketPrice(nDepth.getAskPrice()) ||
                    AppConfig.isInvalidPrice(nDepth.getAskPrice()))) {
                    totalAskSize += nDepth.getAskSize();
                    accTotalAskPrice += ((nDepth.getAskSize() * nDepth.getAskPrice()));
                }

                rowCount += 1;
            }

            if (oldDepth.size() == 0) {
                tableRow = new TableRow(this);
                tableRow.setId(rowCount);
                tableRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, rowHeight));
                tableRow.setWeightSum(1.0f);

                bidAskRow = this.getLayoutInflater().inflate(R.layout.bid_ask_row, null);

                colText = (TextView) bidAskRow.findViewById(R.id.countLabel);
                colText.setText("");
            } else {
                tableRow = null;
                bidAskRow = null;
            }

            // The summary labels are taken from a new row only on a full rebuild. Later updates
            // reuse the labels stored in the fields, so these fields must have been set by an
            // earlier full rebuild.
            bidSizeLabel = oldDepth.size() == 0 ? (TextView) bidAskRow.findViewById(R.id.bidSizeLabel) : bidSizeLabel;
            bidSizeLabel.setText(NumberFormatter.formatQuantity(lotSize == 0 ? 0 : totalBidSize / lotSize));

            bidPriceLabel = oldDepth.size() == 0 ? (TextView) bidAskRow.findViewById(R.id.bidPriceLabel) : bidPriceLabel;
            if (oldDepth.size() == 0)
                bidPriceLabel.setTextColor(Color.BLACK);
            // Volume-weighted average of the priced levels. For example, 100 at 1.50 and 300 at
            // 1.70 give (150 + 510) / 400 = 1.65. The result is 0 when there is no priced size,
            // which avoids dividing by zero.
            float avgBidPrice = accTotalBidPrice != 0 && totalBidSize != 0 ? (float)accTotalBidPrice/(float)totalBidSize : 0;
            bidPriceLabel.setText(NumberFormatter.formatAveragePrice(avgBidPrice));

            askSizeLabel = oldDepth.size() == 0 ? (TextView) bidAskRow.findViewById(R.id.askSizeLabel) : askSizeLabel;
            askSizeLabel.setText(NumberFormatter.formatQuantity(lotSize == 0 ? 0 : totalAskSize / lotSize));

            askPriceLabel = oldDepth.size() == 0 ? (TextView) bidAskRow.findViewById(R.id.askPriceLabel) : askPriceLabel;
            if (oldDepth.size() == 0)
                askPriceLabel.setTextColor(Color.BLACK);
            float avgAskPrice = accTotalAskPrice != 0 && totalAskSize != 0 ? (float)accTotalAskPrice/(float)totalAskSize : 0;
            askPriceLabel.setText(NumberFormatter.formatAveragePrice(avgAskPrice));

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The table is only looked up on a full rebuild, so its drawing cache is only cleared
            // then.
            if (bidAskTable != null)
                bidAskTable.destroyDrawingCache();
        }

    }

    /*
     * This methods updates the visibility of
     * Optional Rows
     *
    */
    private void updateRowVisibility(){
        int showFirstRow = View.GONE;
        int showSecondRow = View.GONE;
        int showThirdRow = View.GONE;
        int showBidRow = View.GONE;
        int showAskRow = View.GONE;

        // A row is shown if at least one of the exchange's order types asks for it. With no order
        // types, every optional row stays hidden.
        for(OrderTypeInfo nOrderTypeInfo : holdings.getOrderTypes()){

            if(nOrderTypeInfo.showsFirstRow())
                showFirstRow = View.VISIBLE;

            if(nOrderTypeInfo.showsGtd())
                showSecondRow = View.VISIBLE;

            if(nOrderTypeInfo.showsThirdRow())
                showThirdRow = View.VISIBLE;

            if(nOrderTypeInfo.showsBidRow())
                showBidRow = View.VISIBLE;

            if(nOrderTypeInfo.showsAskRow())
                showAskRow = View.VISIBLE;
        }

        // The spinners are filled only when their lists are non-empty, so an empty list keeps the
        // previous adapter and selection.
        if(this.bidItems.size() > 0)
            populateBidSpinner();

        if(this.accountList.size() > 0)
            populateAskSpinner();

        // These run after the spinners are populated, so the visibilities computed above override
        // the ask layout being made visible inside populateAskSpinner.
        firstRow.setVisibility(showFirstRow);
        gtdLayout.setVisibility(showSecondRow);
        thirdRow.setVisibility(showThirdRow);
        bidLayout.setVisibility(showBidRow);
        askLayout.setVisibility(showAskRow);
    }

    /**
     * Binds accountList to triggerDirectionSpinner. The chosen text is kept in selectedAskItem,
     * which only changes when a selection event fires.
     */
    private void populateAskSpinner(){
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, this.accountList.toArray(new String[this.accountList.size()]));

        dataAdapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        triggerDirectionSpinner.setAdapter(dataAdapter);

        triggerDirectionSpinner
        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                selectedAskItem = triggerDirectionSpinner.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        askLayout.setVisibility(View.VISIBLE);
        triggerDirectionSpinner.setEnabled(true);

    }

    /**
     * Binds bidItems to triggerTypeSpinner. The chosen text is kept in currencyValue, which only
     * changes when a selection event fires.
     */
    private void populateBidSpinner(){
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, this.bidItems.toArray(new String[this.bidItems.size()]));
        dataAdapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        triggerTypeSpinner.setAdapter(dataAdapter);

        triggerTypeSpinner
        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                currencyValue = triggerTypeSpinner.getSelectedItem().toString();

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        triggerTypeSpinner.setEnabled(true);
    }

    private void onStockUpdated(List<StockQuote2> stockQuotes) {
        try {
            // Only the first quote is used. An empty list throws and is caught below.
            StockQuote2 stockQuote = stockQuotes.get(0);
            fillOrderFromQuotes(stockQuote);
            // The header is only touched when the quote is for the same stock code as the
            // displayed account and also matches it.
            if ((stockQuote != null) && (this.account != null) && (stockQuote.getStockCode().equals(this.account.getStockCode()))) {
                if (stockQuote.matches(account)) {
                    // Only last price and volume decide whether anything is redrawn. Of the
                    // quote's fields, only the last price is copied into account here.
                    if ((stockQuote.getLastPrice() != account.getLastPrice()) || (stockQuote.getVolume() != account.getVolume())) {
                        // This is computed before account's last price is overwritten, so it is
                        // the tick-to-tick move that picks the flash colour.
                        float priceChange = stockQuote.getLastPrice() - account.getLastPrice();
                        account.setLastPrice(stockQuote.getLastPrice());
                        priceLabel.setText(NumberFormatter.formatPrice(account.getLastPrice(), "-", marketCode));
                        changeLabel.setText(NumberFormatter.formatChange(account.getChange(), marketCode));
                        labelPrice.setText(NumberFormatter.formatChangePercent(this.account.getChangePercent()));
                        if (priceChange > 0) {
                            priceLabel.setBackgroundColor(getResources().getColor(R.color.UpStatus_BgColor));
                            priceLabel.setTextColor(getResources().getColor(R.color.UpStatus_FgColor));
                        } else if (priceChange < 0) {
                            priceLabel.setBackgroundColor(getResources().getColor(R.color.DownStatus_BgColor));
                            priceLabel.setTextColor(getResources().getColor(R.color.DownStatus_FgColor));
                        } else if ((priceChange == 0) && (stockQuote.getTotalTrades() != this.account.getTotalTrades())) {
                            priceLabel.setBackgroundColor(getResources().getColor(R.color.DiffTtlStatus_BgColor));
                            priceLabel.setTextColor(getResources().getColor(R.color.DiffTtlStatus_FgColor));
                        }

                        // After 1500 ms the flash is cleared. The three header labels then take a
                        // colour from the sign of account's change: the up or down background
                        // colour, or no-status when the change is zero.
                        priceLabel.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                priceLabel.setBackgroundColor(Color.TRANSPARENT);

                                int fgColor = getResources().getColor(R.color.NoStatus_FgColor);
                                if (TradeActivity.this.account.getChange() > 0)
                                    fgColor = getResources().getColor(R.color.UpStatus_BgColor);
                                else if (account.getChange() < 0)
                                    fgColor = getResources().getColor(R.color.DownStatus_BgColor);

                                priceLabel.setTextColor(fgColor);
                                changeLabel.setTextColor(fgColor);
                                labelPrice.setTextColor(fgColor);
                            }
                        },1500);

                        if (account.getChange() > 0)
                            arrowImage.setImageResource(R.drawable.arrow_up);
                        else if (account.getChange() < 0)
                            arrowImage.setImageResource(R.drawable.arrow_down);
                        else
                            arrowImage.setImageDrawable(null);

                    }
                    // This runs for every matching quote, whether or not the header was redrawn.
                    new QuoteLoadTask().execute();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

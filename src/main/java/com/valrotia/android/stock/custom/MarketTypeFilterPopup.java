/*
 * Shows a popup at the bottom of the screen for choosing one market type string, confirmed with a
 * Done button. Types are set with setMarketTypes while not displayed. show then inflates a fresh
 * window view, builds one row per type, opens it at screen width, and after layout highlights and
 * scrolls to the current type. Row clicks only move the highlight and selectedMarketType. The
 * listener is called only from Done, after dismiss, with the last selected type.
 */
package com.valrotia.android.stock.custom;

import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ph.com.utrade.stock.R;

public class MarketTypeFilterPopup {
  /**
   * Receives the market type chosen when Done is pressed.
   */
  public interface MarketTypeListener {
    public void onMarketTypeSelected(String marketType);
  }

  private Context context;
  /**
   * Holds the MarketTypeListener passed to the constructor, despite its name.
   */
  private MarketTypeListener exchangeListPopup;
  /**
   * Raw list whose elements are cast to String wherever they are read.
   */
  private List marketTypes;
  private String selectedMarketType;
  private boolean displayed;
  private PopupWindow popupWindow;

  /**
   * Child index of the highlighted row. It is set by scrollToSelectedType before any click reads
   * it.
   */
  private int selectedIndex;
  private LayoutInflater inflater;
  private View filterView;

  public MarketTypeFilterPopup(Context context, MarketTypeListener listener, LayoutInflater inflater) {
    this.exchangeListPopup = listener;
    marketTypes = new ArrayList();
    this.context = context;
    this.inflater = inflater;
  }

  /**
   * filterView is inflated fresh in every show, so the table starts empty and is not cleared here.
   * A null selection takes the first type.
   */
  private void buildTypeRows() {

    final TableLayout table = (TableLayout)filterView.findViewById(R.id.marketTypeFilterTable);

    for (int i = 0; i < marketTypes.size(); i++) {

      if (selectedMarketType == null && i == 0) {
        selectedMarketType = (String)marketTypes.get(0);
      }

      final String type = (String)marketTypes.get(i);

      final TableRow row = new TableRow(context);
      // The row id is the index into marketTypes, read back on click.
      row.setId(i);

      final TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
      row.setLayoutParams(tableRowParams);
      row.setWeightSum(1);

      final TextView label = (TextView) inflater.inflate(R.layout.market_type_list_item, null);
      label.setText(type);
      row.addView(label);
      row.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // Clears the highlight from the previously selected row.
          TableRow s = (TableRow)table.getChildAt(selectedIndex);
          TextView l = (TextView) s.findViewById(R.id.marketTypeFilterLabel);
          l.setBackgroundDrawable(null);
          s.setBackgroundDrawable(null);
          l.setTextColor(Color.BLACK);

          selectedIndex = row.getId();
          selectedMarketType = (String)marketTypes.get(selectedIndex);
          label.setBackgroundColor(Color.DKGRAY);
          row.setBackgroundColor(Color.DKGRAY);
          label.setTextColor(Color.WHITE);
        }
      });
      table.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
    }
  }

  /**
   * Always clears displayed. The window reference is dropped only if it was showing.
   */
  public synchronized void dismiss() {
    try {
      displayed = false;
      if (popupWindow != null && popupWindow.isShowing()) {
        popupWindow.dismiss();
        popupWindow = null;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public boolean isDisplayed() {
    return displayed;
  }

  /**
   * Finds the 1-based position of selectedMarketType. For the fifth type the scroll is 5*35-80 =
   * 95, and the first two positions give no scroll.
   */
  public void scrollToSelectedType() {
    // Auto scroll to the current market type.
    final ScrollView scrollView = (ScrollView)filterView.findViewById(R.id.marketTypeFilterScroll);
    final String selectedExchangeCode = selectedMarketType;
    int exchangeCount = 1;
    for (int i = 0; i < marketTypes.size(); i++) {
      String ex = (String)marketTypes.get(i);
      if (!ex.equals(selectedExchangeCode)) {
        exchangeCount++;
      } else {
        break;
      }
    }
    if (exchangeCount > marketTypes.size()) {
      // A type not in the list falls back to the first type, as when no type is passed to show.
      exchangeCount = 1;
      selectedMarketType = (String)marketTypes.get(0);
    }
    final int exchangeIndex = exchangeCount;
    // Rows are taken as 35 pixels high, offset by 80 pixels.
    final int autoScrollTop = (exchangeCount * 35) - 80;
    if (autoScrollTop > 0) {
      scrollView.scrollTo(0, autoScrollTop);
    }

    TableLayout exchangeTable = (TableLayout)filterView.findViewById(R.id.marketTypeFilterTable);
    TableRow row = (TableRow)exchangeTable.getChildAt(exchangeIndex - 1);
    TextView label = (TextView)row.getChildAt(0);
    label.setBackgroundColor(Color.DKGRAY);
    row.setBackgroundColor(Color.DKGRAY);
    label.setTextColor(Color.WHITE);
    selectedIndex = (exchangeIndex - 1);
  }

  /**
   * Throws while displayed is set, which show sets even when it returns early.
   */
  public synchronized void setMarketTypes(List marketTypes) throws Exception {
    if (displayed) {
      throw new Exception("Menu list may not be modified while menu is displayed.");
    }
    this.marketTypes = marketTypes;
  }

  /**
   * Stores the selection and sets displayed before checking for an empty list or an open window.
   */
  public synchronized void show(View anchor, String selectedMarketType) {
    this.selectedMarketType = selectedMarketType;
    displayed = true;
    // Unable to show if no data provided.
    if (marketTypes.size() < 1) {
      return;
    }

    // Don't display on top of existing window.
    if (popupWindow != null) {
      return;
    }
    Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    display.getWidth();
    display.getHeight();
    // A new view on every show means rows and listeners from an earlier show are discarded.
    filterView = (View)inflater.inflate(R.layout.market_type_filter_window, null);

    // Populate menu list items.
    buildTypeRows();

    Button doneButton = (Button)filterView.findViewById(R.id.marketTypeFilterDoneButton);
    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Resets MainActivity.sessionTimer when one exists and the session is not idle.
        if(MainActivity.sessionTimer != null && !MainActivity.sessionIdle) {
          MainActivity.sessionTimer.reset();
        }
        // The popup is closed before the listener runs, and the listener gets the type selected at
        // that moment.
        dismiss();
        exchangeListPopup.onMarketTypeSelected(MarketTypeFilterPopup.this.selectedMarketType);
      }
    });
    popupWindow = new PopupWindow(filterView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
    popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
    popupWindow.setWidth(display.getWidth());
    popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    // Deferred until after layout so the scroll offset takes effect.
    filterView.post(new Runnable() {
      @Override
      public void run() {
        scrollToSelectedType();
      }
    });
  }
}

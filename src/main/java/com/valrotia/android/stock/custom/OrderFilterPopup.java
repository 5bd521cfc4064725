/*
 * Shows a popup at the bottom of the screen for choosing one order filter string, confirmed with a
 * Done button. Filters are set with setFilters while not showing. show then inflates a fresh
 * window view, builds one row per filter, opens it at screen width, and after layout highlights
 * and scrolls to the current filter. Row clicks only move the highlight and selectedFilter. The
 * listener is called only from Done, after dismiss, with the filter selected at that moment.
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

public class OrderFilterPopup {
  /**
   * Receives the filter chosen when Done is pressed.
   */
  public interface OrderFilterListener {
    public void onFilterSelected(String filter);
  }

  private Context context;
  private OrderFilterListener listener;
  /**
   * Raw list whose elements are cast to String wherever they are read.
   */
  private List filters;
  private String selectedFilter;
  private boolean showing;
  private PopupWindow popupWindow;

  /**
   * Child index of the highlighted row. It is set by scrollToSelectedFilter before any click reads
   * it.
   */
  private int selectedIndex;
  private LayoutInflater inflater;
  private View windowView;

  public OrderFilterPopup(Context context, OrderFilterListener listener, LayoutInflater inflater) {
    this.listener = listener;
    filters = new ArrayList();
    this.context = context;
    this.inflater = inflater;
  }

  /**
   * windowView is inflated fresh in every show, so the table starts empty. A null selection takes
   * the first filter.
   */
  private void buildFilterRows() {

    final TableLayout table = (TableLayout)windowView.findViewById(R.id.orderfilterTable);

    for (int i = 0; i < filters.size(); i++) {

      if (selectedFilter == null && i == 0) {
        selectedFilter = (String)filters.get(0);
      }

      final String filter = (String)filters.get(i);

      final TableRow row = new TableRow(context);
      // The row id is the index into filters, read back on click.
      row.setId(i);

      final TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
      row.setLayoutParams(tableRowParams);
      row.setWeightSum(1);

      final TextView label = (TextView) inflater.inflate(R.layout.ordefilter_list_item, null);
      label.setText(filter);
      row.addView(label);
      row.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // Clears the highlight from the previously selected row.
          TableRow s = (TableRow)table.getChildAt(selectedIndex);
          TextView l = (TextView) s.findViewById(R.id.orderFilterLabel);
          l.setBackgroundDrawable(null);
          s.setBackgroundDrawable(null);
          l.setTextColor(Color.BLACK);

          selectedIndex = row.getId();
          selectedFilter = (String)filters.get(selectedIndex);
          label.setBackgroundColor(Color.DKGRAY);
          row.setBackgroundColor(Color.DKGRAY);
          label.setTextColor(Color.WHITE);
        }
      });
      table.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
    }
  }

  /**
   * Always clears showing. The window reference is dropped only if it was showing, which lets show
   * open a new one.
   */
  public synchronized void dismiss() {
    try {
      showing = false;
      if (popupWindow != null && popupWindow.isShowing()) {
        popupWindow.dismiss();
        popupWindow = null;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public boolean isShowing() {
    return showing;
  }

  /**
   * Finds the 1-based position of the selected filter. For the fourth filter the scroll is 4*35-80
   * = 60, and the first two positions give no scroll.
   */
  public void scrollToSelectedFilter() {
    // Auto scroll to the current filter.
    final ScrollView scrollView = (ScrollView)windowView.findViewById(R.id.orderfilterScroll);
    final String selectedFilter = this.selectedFilter;
    int filterCount = 1;
    for (int i = 0; i < filters.size(); i++) {
      String filter = (String)filters.get(i);
      if (!filter.equals(selectedFilter)) {
        filterCount++;
      } else {
        break;
      }
    }
    if (filterCount > filters.size()) {
      // A filter not in the list falls back to the first one, as when none is passed.
      filterCount = 1;
      this.selectedFilter = (String)filters.get(0);
    }
    final int filterIndex = filterCount;
    // Rows are taken as 35 pixels high, offset by 80 pixels.
    final int autoScrollTop = (filterCount * 35) - 80;
    if (autoScrollTop > 0) {
      scrollView.scrollTo(0, autoScrollTop);
    }

    TableLayout filterTable = (TableLayout)windowView.findViewById(R.id.orderfilterTable);
    TableRow row = (TableRow)filterTable.getChildAt(filterIndex - 1);
    TextView label = (TextView)row.getChildAt(0);
    label.setBackgroundColor(Color.DKGRAY);
    row.setBackgroundColor(Color.DKGRAY);
    label.setTextColor(Color.WHITE);
    selectedIndex = (filterIndex - 1);
  }

  /**
   * Throws while showing is set, which show sets even when it returns early.
   */
  public synchronized void setFilters(List filters) throws Exception {
    if (showing) {
      throw new Exception("Menu list may not be modified while menu is displayed.");
    }
    this.filters = filters;
  }

  /**
   * Stores the selection and sets showing before checking for an empty list or an open window.
   */
  public synchronized void show(View anchor, String selectedFilter) {
    this.selectedFilter = selectedFilter;
    showing = true;
    // Unable to show if no data provided.
    if (filters.size() < 1) {
      return;
    }

    // Don't display on top of existing window.
    if (popupWindow != null) {
      return;
    }
    Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    display.getWidth();
    display.getHeight();
    // A new view on every show means rows from an earlier show are discarded.
    windowView = (View)inflater.inflate(R.layout.orderfilter_table_window, null);

    // Populate menu list items.
    buildFilterRows();

    Button doneButton = (Button)windowView.findViewById(R.id.filterdoneButton);
    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Resets MainActivity.sessionTimer when one exists and the session is not idle.
        if(MainActivity.sessionTimer != null && !MainActivity.sessionIdle) {
          MainActivity.sessionTimer.reset();
        }
        // The popup is closed before the listener runs.
        dismiss();
        listener.onFilterSelected(OrderFilterPopup.this.selectedFilter);
      }
    });
    popupWindow = new PopupWindow(windowView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
    popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
    popupWindow.setWidth(display.getWidth());
    popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    // Deferred until after layout so the scroll offset takes effect.
    windowView.post(new Runnable() {
      @Override
      public void run() {
        scrollToSelectedFilter();
      }
    });
  }
}

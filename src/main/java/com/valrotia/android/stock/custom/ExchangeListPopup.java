/*
 * Shows a popup at the bottom of the screen that lists exchanges and, for exchanges whose trading
 * code is in the configured code list, a second list of that exchange's sectors beside it. The
 * caller supplies exchange maps and sector data. show then rebuilds the exchange rows in the
 * window view inflated by the constructor, opens it at full screen width, and after layout
 * highlights and scrolls to the passed exchange. An exchange click either reports the exchange to
 * the listener or narrows the exchange list and loads its sectors, and a sector click reports
 * both. The displayed flag is set by show and cleared by dismiss, and setExchanges refuses changes
 * while it is set.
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
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrotia.android.stock.model.Exchange;
import com.valrotia.android.stock.model.Sector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ph.com.utrade.stock.R;

public class ExchangeListPopup {

	/**
	 * Receives the chosen exchange map and sector; the sector is null when the exchange has no
	 * sector pane.
	 */
	public interface SelectionListener {
		public void onSelectionChanged(Map<String, Object> exchange, Sector sector);
	}

	private Context context;
	private SelectionListener listener;
	/**
	 * Each map is read by key: PARAM_STR_EXCHG_NAME gives the row label and
	 * PARAM_STR_TRD_EXCHG_CODE gives the code used for matching.
	 */
	private List<Map<String, Object>> exchanges;
	private Map<String, Object> selectedExchange;
	private Sector selectedSector;
	/**
	 * Sector lists grouped per exchange, matched against an exchange's trading code in loadSectors
	 * and scrollToSelectedSector.
	 */
	private List<Exchange> exchangeSectors;
	private List<Sector> sectors;
	private boolean displayed;
	private boolean dismissOnSelect;
	private PopupWindow popupWindow;

	/**
	 * Row index of the highlighted exchange; click handlers read it to clear the old highlight
	 * before moving it.
	 */
	private int selectedExchangeIndex;
	private int selectedSectorIndex;
	private LayoutInflater inflater;
	private View windowView;
	/**
	 * Scroll view height and margins taken from the layout, so the list can switch between full
	 * width and a weighted share beside the sector pane.
	 */
	private final int listHeight;
	private final int listTopMargin;
	private final int listBottomMargin;
	private final float listWeight;
	private List<String> sectorExchangeCodes;
	private boolean hasSectorExchanges;

	public ExchangeListPopup(Context context, SelectionListener listener, LayoutInflater inflater, List<String> sectorExchangeCodes) {
		this.listener = listener;
		exchanges = new ArrayList<Map<String, Object>>();
		this.context = context;
		this.inflater = inflater;
		this.sectorExchangeCodes = sectorExchangeCodes;
		// A null or empty code list turns the sector pane off, so every exchange click reports at
		// once with a null sector.
		this.hasSectorExchanges = sectorExchangeCodes != null && !sectorExchangeCodes.isEmpty();
		this.exchangeSectors = new ArrayList<Exchange>();

		// The window view is inflated once and reused by every show; only its rows are rebuilt.
		this.windowView = inflater.inflate(R.layout.exchange_list_table_window, null);
		// The cast needs the exchange scroll view to sit directly in a LinearLayout in this
		// layout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)((ScrollView)windowView.findViewById(R.id.exchangeListScroll)).getLayoutParams();
		this.listHeight = params.height;
		this.listTopMargin = params.topMargin;
		this.listBottomMargin = params.bottomMargin;
		this.listWeight = params.weight;
	}

	/**
	 * Rebuilds the sector table for the given code. If several entries share the code, the last
	 * one wins. With no sector data at all it returns before touching the table, so the old rows
	 * stay. When nothing matches, the table is cleared and left empty.
	 */
	private void loadSectors(String exchangeCode) {
		if (exchangeSectors == null || exchangeSectors != null && exchangeSectors.isEmpty()) {
			return;
		} else {
			// Reset so that a code with no matching entry leaves sectors null.
			sectors = null;
		}

		for (final Exchange es : exchangeSectors) {
			if (es.getExchangeCode() != null && es.getExchangeCode().equals(exchangeCode)) {
				sectors = es.getSectors();
			}
		}
		final TableLayout sectorTable = (TableLayout)windowView.findViewById(R.id.exchangeSectorListTable);
		// Clear list
		sectorTable.removeAllViews();
		// Reset so the first sector click clears the highlight from row 0.
		selectedSectorIndex = 0;

		if (sectors == null || sectors != null && sectors.isEmpty()) {
			return;
		}
		
		for (int i = 0; i < sectors.size(); i++) {
			final Sector sector = sectors.get(i);

			final TableRow row = new TableRow(context);
			// The row id is the index into sectors, which the click handler uses to look up the
			// sector.
			row.setId(i);

			final TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
			row.setLayoutParams(tableRowParams);
			row.setWeightSum(1);
			
			final TextView label = (TextView) inflater.inflate(R.layout.sector_list_item, null);
			label.setText(sector.getName());
			row.addView(label);
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Clears the previously highlighted sector row before highlighting this one.
					TableRow s = (TableRow) sectorTable.getChildAt(selectedSectorIndex);
					
					TextView l = (TextView) s.getChildAt(0);
					s.setBackgroundResource(R.color.PopWindowBackColor);
					l.setBackgroundResource(R.color.PopWindowBackColor);
					l.setTextColor(Color.BLACK);

					selectedSector = sectors.get(row.getId());
					selectedSectorIndex = row.getId();
					label.setBackgroundColor(Color.DKGRAY);
					row.setBackgroundColor(Color.DKGRAY);
					label.setTextColor(Color.WHITE);

					listener.onSelectionChanged(selectedExchange, selectedSector);
					if (dismissOnSelect) {
						dismiss();
					}
				}
			});
			sectorTable.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, android.widget.TableLayout.LayoutParams.WRAP_CONTENT));
		}
		// After an exchange click selectedSector is null, so this only scrolls to the top.
		// Otherwise it highlights the matching sector.
		scrollToSelectedSector();
	}

	/**
	 * Generate all exchange rows for PopupWindow.
	 */
	private void populateExchangeRows() {
		
		// Reset layout params.
		final ScrollView scrollView = (ScrollView)windowView.findViewById(R.id.exchangeListScroll);
		// Puts the scroll view back to full width before rows are built, because an earlier
		// selection may have narrowed it to a weighted share.
		final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, listHeight);
		rowParams.setMargins(10, listTopMargin, 5, listBottomMargin);
		scrollView.setLayoutParams(rowParams);

		final TableLayout exchangeTable = (TableLayout)windowView.findViewById(R.id.exchangeListTable);
		// Clear list
		exchangeTable.removeAllViews();
		
		for (int i = 0; i < exchanges.size(); i++) {
			final Map<String, Object> exchange = exchanges.get(i);
			final TableRow row = new TableRow(context);
			// The row id is the index into exchanges, read back on click.
			row.setId(i);

			final TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
			row.setLayoutParams(tableRowParams);
			row.setWeightSum(1);

			final LinearLayout listRow = (LinearLayout) inflater.inflate(R.layout.exchange_list_item, null);
			final TextView label = (TextView) listRow.findViewById(R.id.tv_exchangeLabel);
			label.setText(String.valueOf(exchange.get("PARAM_STR_EXCHG_NAME")));
			row.addView(listRow);
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Removes the highlight from the row at selectedExchangeIndex before this row
					// takes it.
					TableRow s = (TableRow) exchangeTable.getChildAt(selectedExchangeIndex);
					LinearLayout l = (LinearLayout)s.getChildAt(0);
					TextView tv = (TextView) s.findViewById(R.id.tv_exchangeLabel);
					l.setBackgroundResource(R.color.PopWindowBackColor);
					s.setBackgroundResource(R.color.PopWindowBackColor);
					tv.setTextColor(Color.BLACK);

					selectedExchange = exchanges.get(row.getId());
					selectedExchangeIndex = row.getId();
					// Cleared so that a sector chosen under another exchange is not carried over.
					selectedSector = null;

					listRow.setBackgroundColor(Color.DKGRAY);
					row.setBackgroundColor(Color.DKGRAY);
					label.setTextColor(Color.WHITE);

					LinearLayout.LayoutParams rowParams;
					// A sector exchange shrinks the list to width 0 with listWeight to make room
					// for the sectors and does not call the listener yet; selection is reported
					// only when a sector is clicked. Any other exchange keeps full width and
					// reports with a null sector.
					if (hasSectorExchanges) {
						// String.valueOf turns a missing code into the text "null", which then
						// fails the contains check unless that text is in the list.
						String exchangeCode = String.valueOf(selectedExchange.get("PARAM_STR_TRD_EXCHG_CODE"));
						if (sectorExchangeCodes.contains(exchangeCode)) {
							rowParams = new LinearLayout.LayoutParams(0, listHeight, listWeight);
							rowParams.setMargins(5, listTopMargin, 3, listBottomMargin);
							loadSectors(exchangeCode);
						} else {
							rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, listHeight);
							rowParams.setMargins(5, listTopMargin, 5, listBottomMargin);
							listener.onSelectionChanged(selectedExchange, null);
							if (dismissOnSelect) {
								dismiss();
							}
						}
						scrollView.setLayoutParams(rowParams);
					} else {
						listener.onSelectionChanged(selectedExchange, null);
						if (dismissOnSelect) {
							dismiss();
						}
					}
				}
			});
			exchangeTable.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, android.widget.TableLayout.LayoutParams.WRAP_CONTENT));
			
		}
	}

	/**
	 * When true, a reported selection also closes the popup.
	 */
	public void setDismissOnSelect(boolean dismissOnSelect) {
		this.dismissOnSelect = dismissOnSelect;
	}

	/**
	 * Not checked against displayed. A null or empty list makes loadSectors return without
	 * changing the sector table.
	 */
	public synchronized void setExchangeSectors(List<Exchange> exchangeSectors) {
		this.exchangeSectors = exchangeSectors;
	}

	/**
	 * Exchange list is only allowed to be populated while PopupWindow is not displayed.
	 */
	public synchronized void setExchanges(List<Map<String, Object>> exchanges) throws Exception {
		// The list may only be swapped while displayed is false.
		if (this.displayed) {
			throw new Exception("Exchange List may not be updated while list is displayed.");
		}
		this.exchanges = exchanges;
	}

	/**
	 * Show Exchange popup.
	 */
	public synchronized void show(View anchor, Map<String, Object> selectedExchange) {
		// Stored before the early returns, so even a show that does nothing replaces the
		// selection.
		this.selectedExchange = selectedExchange;
		
		// Set before the early returns. After a show with an empty list, setExchanges keeps
		// throwing until dismiss is called.
		displayed = true;
		
		// Unable to show if no data provided.
		if (exchanges.size() < 1) {
			return;
		}
		// Don't display on top of existing window.
		if (popupWindow != null) {
			return;
		}
		
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		// Rows are rebuilt from the current exchanges list on every show.
		populateExchangeRows();
		
		// Passing false makes the window non-focusable.
		popupWindow = new PopupWindow(windowView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		
		popupWindow.setWidth(display.getWidth());
		popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
		
		// Posted to the view's queue so the scroll and highlight run after the window is attached
		// and the rows are laid out.
		windowView.post(new Runnable() {
			@Override
			public void run() {
				scrollToSelectedExchange();
			}
		});
		
	}

	public List<Map<String, Object>> getExchanges() {
		return exchanges;
	}

	/**
	 * Always clears displayed. popupWindow is nulled only if it was showing, and show refuses to
	 * open while popupWindow is non-null.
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
	 * Counts 1-based from the start of the list until the code of an exchange matches the selected
	 * code. For the third exchange the count is 3, so the scroll is 3*35-80 = 25. The first and
	 * second give -45 and -10, so no scroll happens.
	 */
	public void scrollToSelectedExchange() {
		// Auto scroll to our current exchange.
		final ScrollView scrollView = (ScrollView)windowView.findViewById(R.id.exchangeListScroll);
		final String selectedExchangeCode = (String)this.selectedExchange.get("PARAM_STR_TRD_EXCHG_CODE");
		int exchangeCount = 1;
		for (int i = 0; i < exchanges.size(); i++) {
			Map<String, Object> ex = exchanges.get(i);
			if (!String.valueOf(ex.get("PARAM_STR_TRD_EXCHG_CODE")).equals(selectedExchangeCode)) {
				exchangeCount++;
			} else {
				break;
			}
		}
		final int exchangeIndex = exchangeCount;
		// Rows are taken as 35 pixels high, offset by 80 pixels.
		final int autoScrollTop = (exchangeCount * 35) - 80;
		if (autoScrollTop > 0) {
			scrollView.scrollTo(0, autoScrollTop);
		}

		TableLayout exchangeTable = (TableLayout) windowView.findViewById(R.id.exchangeListTable);
		// The 1-based count maps back to child index count-1.
		TableRow row = (TableRow) exchangeTable.getChildAt(exchangeIndex - 1);
		row.setBackgroundColor(Color.DKGRAY);
		LinearLayout linearLayout = (LinearLayout) row.getChildAt(0);
		linearLayout.setBackgroundColor(Color.DKGRAY);
		TextView label = (TextView) (linearLayout.findViewById(R.id.tv_exchangeLabel));

		label.setTextColor(Color.WHITE);
		selectedExchangeIndex = (exchangeIndex - 1);

		// Uses the same width switch as an exchange click, but never calls the listener, so
		// opening the popup reports nothing.
		if (hasSectorExchanges) {
			LinearLayout.LayoutParams rowParams;
			if (sectorExchangeCodes.contains(selectedExchangeCode)) {
				rowParams = new LinearLayout.LayoutParams(0, listHeight, listWeight);
				rowParams.setMargins(5, listTopMargin, 3, listBottomMargin);
				loadSectors(selectedExchangeCode);
			} else {
				rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, listHeight);
				rowParams.setMargins(5, listTopMargin, 5, listBottomMargin);
			}
			scrollView.setLayoutParams(rowParams);
		}
	}

	/**
	 * A null sector scrolls to the top. Otherwise every entry whose code equals the selected
	 * exchange's code is searched for the sector code, 1-based. For the fourth sector the scroll
	 * is 4*35-80 = 60, and that row is highlighted.
	 */
	public void scrollToSelectedSector() {
		final ScrollView scrollView = (ScrollView)windowView.findViewById(R.id.exchangeSectorListScroll);

		if (selectedSector == null) {
			scrollView.scrollTo(0, 0);
			return;
		}

		final String selectedSectorCode = selectedSector.getCode();
		final String exchangeCode = (String)this.selectedExchange.get("PARAM_STR_TRD_EXCHG_CODE");
		for (Exchange es : exchangeSectors) {
			if (es.getExchangeCode().equals(exchangeCode)) {
				int sectorCount = 1;
				for (Sector s : es.getSectors()) {
					if (!s.getCode().equals(selectedSectorCode)) {
						sectorCount++;
					} else {
						break;
					}
				}

				final int sectorIndex = sectorCount;
				// A code not found leaves the count at size+1, so the view scrolls to the top and
				// the search moves on to later entries.
				if (sectorIndex > es.getSectors().size()) {
					scrollView.scrollTo(0, 0);
					continue;
				}

				// Every row is taken as 35 pixels high, offset by 80 pixels.
				final int autoScrollTop = (sectorIndex * 35) - 80;
				if (autoScrollTop > 0) {
					scrollView.scrollTo(0, autoScrollTop);
				}

				TableLayout exchangeTable = (TableLayout) windowView.findViewById(R.id.exchangeSectorListTable);
				TableRow row = (TableRow) exchangeTable.getChildAt(sectorCount - 1);
				row.setBackgroundColor(Color.DKGRAY);
				TextView label = (TextView) row.getChildAt(0);
				label.setBackgroundColor(Color.DKGRAY);

				label.setTextColor(Color.WHITE);
				selectedSectorIndex = (sectorCount - 1);
			}
		}
	}
}

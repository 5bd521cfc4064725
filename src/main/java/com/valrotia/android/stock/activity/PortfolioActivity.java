/*
 * Shows a trading account's holdings on two swipeable pages: unrealised and realised gain/loss for
 * ordinary accounts, or a virtual P/L page and a per-contract summary page for accounts on a
 * derivative exchange. On resume, LoadAccountTask fetches the trade limit, fills the account
 * header, chooses which pager to show and starts LoadPortfolioTask or LoadDerivativeTask. Those
 * tasks fetch holdings and quotes with bounded retries and hand the results to row builders on the
 * UI thread. The full holding list stays in portfolioHoldings, while the exchange and payment-type
 * filters produce displayedHoldings, whose indices are the row ids the portfolio click handlers
 * read. Streamer status and derivative quotes arrive through listener callbacks and are passed
 * through Handlers, so view updates run on the thread that created the activity.
 */
package com.valrotia.android.stock.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.FailedAuthenicationException;
import com.valrotia.android.stock.ListState;
import com.valrotia.android.stock.LoadingIndicator;
import com.valrotia.android.stock.QuoteParser;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.ResponseParser;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.AppLogger;
import com.valrotia.android.stock.custom.ExchangeListPopup;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.custom.PaymentTypeFilterMenu;
import com.valrotia.android.stock.model.DerivativeData;
import com.valrotia.android.stock.model.DerivativeSummary;
import com.valrotia.android.stock.model.Exchange;
import com.valrotia.android.stock.model.PortfolioHolding;
import com.valrotia.android.stock.model.Sector;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.model.SummaryInfo;
import com.valrotia.android.stock.model.TradeAccount;
import com.valrotia.android.stock.util.ApiClient;
import com.valrotia.android.stock.util.DeviceUtil;
import com.valrotia.android.stock.util.NumberFormatter;
import com.valrotia.android.stock.util.QcHttpConnectUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ph.com.utrade.stock.R;

/**
 * Acts as the listener for both quote sources, for the exchange picker and for the payment-type
 * filter, so every quote or filter change lands back in this activity's state and tables.
 */
public class PortfolioActivity extends MainActivity implements QuoteStream.QuoteListener, QuoteRefresher2.QuoteListener,
		ExchangeListPopup.SelectionListener, PaymentTypeFilterMenu.SelectionListener {

	private ImageButton refreshButton;

	/**
	 * Shared streaming connection, taken from or stored into StockApplication in onResume and
	 * after a portfolio load, so other screens can reuse it.
	 */
	private QuoteStream quoteStream;
	/**
	 * Polling refresher for derivative quotes, kept on the application object and pointed at the
	 * current stockCodes after each derivative load.
	 */
	private QuoteRefresher2 quoteRefresher;

	/**
	 * Stock codes of the loaded derivative summaries; entry i matches derivativeSummaries entry i
	 * and is what the refresher polls.
	 */
	private String[] stockCodes;

	/**
	 * Read from preferences on each resume and sent with every request unless the settings ask for
	 * the byte form of the user parameter.
	 */
	private String userParam;
	private String senderCode;
	/**
	 * Last parsed quote list; SortPortfolioTask recomputes market value and G/L from it, so it
	 * must be filled before that task runs.
	 */
	private List<StockQuote2> quotes = null;
	/**
	 * Maps a derivative stock code to its index in derivativeSummaries; rebuilt by each
	 * LoadDerivativeTask and used by applyQuotes to place incoming prices.
	 */
	private Map<String, Integer> stockIndexMap;

	private ProgressDialog progressDialog;
	private AlertDialog errorDialog;
	private TradeAccount selectedAccount;
	private DerivativeData derivativeData = null;
	/**
	 * Set by any task that catches FailedAuthenicationException and never cleared here, so every
	 * later post-execute step shows the expiry message instead of data.
	 */
	private boolean sessionLost;

	/**
	 * The two tab labels serve both layouts; LoadAccountTask swaps their text between
	 * unrealised/realised and virtual P/L/summary.
	 */
	private TextView leftTab;
	private TextView rightTab;

	/**
	 * Only one pager is visible at a time: portfolioPager for ordinary accounts, derivativePager
	 * for derivative ones. Each gets its adapter once, on first use.
	 */
	private ViewPager portfolioPager;
	private ViewPager derivativePager;
	
	/**
	 * Table currently being filled. startUnrealisedLoad, buildRealisedRows and
	 * populateDerivativeSummary point it at a page's table before rows are appended to it.
	 */
	private TableLayout activeTable;
	private boolean isDerivativeExchange = false;
	
	private PagerAdapter portfolioAdapter;
	private PagerAdapter derivativeAdapter;

	private TextView accountNoLabel;
	private TextView clientNameLabel;

	/**
	 * portfolioHoldings is the unfiltered load result; displayedHoldings is the filtered and
	 * sorted view that row ids index into.
	 */
	private List<PortfolioHolding> portfolioHoldings;
	private List<PortfolioHolding> displayedHoldings;
	private ArrayList<DerivativeSummary> derivativeSummaries;
	private SummaryInfo summaryInfo;
	/**
	 * One button per unrealised row, in displayedHoldings order, so refreshRowButtons can pair
	 * button i with holding i.
	 */
	private List<Button> quantityButtons;

	/**
	 * English defaults, replaced with string resources at the end of onCreate.
	 */
	private String unrealisedLabel = "Unrealized G/L";
	private String realisedLabel = "Realized G/L";
	private String virtualPlLabel = "Virtual P/L";
	private String summaryLabel = "Summary";
	private String lastLabel = "Last";
	private String avgPriceLabel = "Avg. Price";

	/**
	 * Derivative display modes, only ever compared for equality. List mode builds the rows, detail
	 * mode rewrites every value, and P/L mode rewrites only the price-dependent values.
	 */
	private int modeSummaryDetail = 123;
	private int modeSummaryPl = 756;
	private int modeSummaryList = 345;

	private String marketValueLabel = "Mkt. Val.";
	private String glLabel = "G/L";
	private String glPercentLabel = "G/L%";
	/**
	 * Set by onActivityResult and cleared when a portfolio load finishes; while set,
	 * unrealiseSelected does not start a reload.
	 */
	private boolean accountChanged;

	// UNREAL = 1, REAL = 0
	private int viewMode = 1;

	/**
	 * Remember the row whose detail screen was last opened, so onResume can collapse it again.
	 */
	private int expandedRowIndex;
	private LinearLayout expandedRowLayout;
	private PortfolioHolding currentHolding;

	/**
	 * HashMap has no order, so orderDisplaySeq keeps the keys in the order they were added, which
	 * is the order OrderDetailActivity receives.
	 */
	private HashMap<String, String> orderDetails;
	private ArrayList<String> orderDisplaySeq;

	/**
	 * Integer view tags for the derivative value cells on page 0; the same numbers serve as row
	 * tags in list mode and as lookup keys in the other modes.
	 */
	private int cellTagOne = 1;
	private int cellTagTwo = 2;
	private int cellTagThree = 3;
	private int cellTagFour = 4;
	private int cellTagFive = 5;
	private int cellTagSix = 6;
	private int cellTagSeven = 7;
	private int cellTagEight = 8;
	private int cellTagNine = 9;
	private int cellTagTen = 10;
	private int cellTagEleven = 11;
	private int cellTagTwelve = 12;
	private int cellTagThirteen = 13;
	private int cellTagFourteen = 14;
	private int cellTagFifteen = 15;
	private int cellTagSixteen = 16;

	/**
	 * exchangeItem is the chosen entry of the exchange popup, a map keyed by
	 * PARAM_STR_TRD_EXCHG_CODE and PARAM_STR_EXCHG_NAME.
	 */
	private ExchangeListPopup exchangeMenu;
	private Button exchangeTypeButton;
	private Map<String, Object> exchangeItem;

	private String exchangeCode;
	/**
	 * Resource value that stands for "all exchanges"; when exchangeCode equals it, or is null, the
	 * exchange filter lets every holding through.
	 */
	private String allExchangeCode;
	
	private Button paymentTypeButton;
	private PaymentTypeFilterMenu paymentTypeMenu;
	/**
	 * Null or the "all" label lets every holding through the payment-type filter; any other value
	 * must equal the holding's investment portfolio.
	 */
	private String selectedPaymentType;
	private List<String> paymentTypes;
	
	private boolean portfolioLoaded;
	private StockApplication stockApp;

	/**
	 * One counter shared by all retry loops; each loop sets it back to 0 when done, so the next
	 * loop starts fresh.
	 */
	private int retryCount = 0;

	/**
	 * Sort keys per page: 1 is name ascending, 2 name descending, 3 G/L amount, 4 G/L percent.
	 */
	private int unrealisedSortKey = 1;
	private int realisedSortKey = 1;

	/**
	 * showPercent says which value the next unrealised build puts on the third column;
	 * sortDescending records the G/L direction last chosen, for the sort arrow.
	 */
	private boolean sortDescending = false;
	private boolean showPercent = true;

	/**
	 * Created in a field initializer, so it is bound to the thread that builds the activity;
	 * onStatusReceived posts streamer status here, so the dialogs and view changes run on that
	 * thread.
	 */
	final Handler quoteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {		
			List<String> streamerError = (List<String>)msg.obj;			
			// Index 2 holds a status code, where "0" means no error; index 1 holds the text shown
			// to the user. Shorter lists are ignored.
			if (streamerError != null && streamerError.size() > 2) {
				if (!streamerError.get(2).equals("0")) {
					if (menuController.isShowing()) {
						menuController.dismiss();
					}
					// This local refers to the refresher held by LoginActivity, not this
					// activity's field. Quoting and polling are all stopped before the expiry
					// dialog appears.
					QuoteRefresher2 quoteRefresher = LoginActivity.quoteStreamer;
					if (quoteRefresher!=null) {
						quoteRefresher.stop();
					}
					if (quoteStream != null) {
						quoteStream.stop();	
					}		
					LoadingIndicator pollingThread = LoginActivity.pollingThread;
					if (pollingThread!=null) {
						pollingThread.stop();
					}
					if (!isFinishing()) {
						showSessionExpired(streamerError.get(1));
					}
				}
			}
		}
	};

	/**
	 * Runs after onQuotesReceived has merged new prices; P/L mode makes both tables rewrite only
	 * the cells that depend on price.
	 */
	final Handler derivativeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			derivativeData.setMode(modeSummaryPl);
			refreshDerivativeValues(derivativeData);
			populateDerivativeSummary(derivativeData);
		}
	};

	/**
	 * Any press counts as activity, so the idle timer is reset before the payment-type popup is
	 * toggled.
	 */
	OnClickListener menuClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
			if (sessionTimer != null &&  !sessionIdle) {
				sessionTimer.reset();
			}
			showPaymentMenu();
	    }
    };

	/**
	 * Switches to the realised page and reloads holdings in mode 0; the reload is skipped once the
	 * session timer has expired.
	 */
	private void realiseSelected() {
		System.out.println("realiseSelected");
		viewMode = 0;
		if (sessionTimer != null &&  !sessionIdle) {
			sessionTimer.reset();
		}
		highlightTab(rightTab);
		viewMode = 0;
		if (sessionTimer == null || (sessionTimer != null && !sessionTimer.isExpired())) {
			new LoadPortfolioTask().execute(viewMode);
		}
	}

	/**
	 * In derivative mode both pages come from one load, so changing tab only moves the highlight.
	 */
	private void selectLeftTab() {
		if (sessionTimer != null &&  !sessionIdle) {
			sessionTimer.reset();
		}
		highlightTab(leftTab);
	}

	/**
	 * Copies last price, previous close and unrealised P/L from each quote onto the summary at
	 * stockIndexMap's index; e.g. a quote for a code mapped to 2 updates summary 2. Every quote's
	 * code must be a key, since a missing one unboxes null and throws.
	 */
	private void applyQuotes(List<StockQuote2> quotes) {
		for (int i = 0; i < quotes.size(); i++) {
			derivativeSummaries.get(stockIndexMap.get(quotes.get(i).getSymbolCode()))
					.setLastDone(quotes.get(i).getLastPrice());
			derivativeSummaries.get(stockIndexMap.get(quotes.get(i).getSymbolCode()))
					.setPrevClose(quotes.get(i).getPrevClose());
			derivativeSummaries.get(stockIndexMap.get(quotes.get(i).getSymbolCode()))
					.setUnrealisedPl(quotes.get(i).getUnrealisedPl());
		}
		derivativeData.setSummaries(derivativeSummaries);
	}
	

	/**
	 * Resets both tabs to the grey style, then paints the chosen one with a light background and
	 * black text.
	 */
	private void highlightTab(TextView selectedTab) {
		leftTab.setBackgroundResource(R.drawable.selector_grey);
		rightTab.setBackgroundResource(R.drawable.selector_grey);
		leftTab.setTextColor(getResources().getColor(R.color.order_row_key_text_color));
		rightTab.setTextColor(getResources().getColor(R.color.order_row_key_text_color));
		selectedTab.setBackgroundColor(getResources().getColor(R.color.light_grey_bg));
		selectedTab.setTextColor(getResources().getColor(android.R.color.black));
	}

	/**
	 * In list mode appends a new tagged row holding the value. In detail mode finds the cell by
	 * tag and rewrites it. In P/L mode rewrites only tags 5, 6, 7, 10, 13 and 15, leaving the rest
	 * as loaded.
	 */
	private void updateDerivativeCell(int mode, int cellTag, TableLayout table, float value) {
		if (mode == modeSummaryList) {
			TableRow row = new TableRow(this);
			row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			LayoutInflater inflater = (LayoutInflater) getLayoutInflater();
			View convertView = inflater.inflate(R.layout.order_list_item, null);
			TextView itemLabel = (TextView) convertView.findViewById(R.id.orderItemLabel);
			itemLabel.setTag(cellTag);
			itemLabel.setText(NumberFormatter.formatPrice(value));
			itemLabel.setGravity(Gravity.RIGHT);
			row.addView(convertView);
			table.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
		} else if (mode == modeSummaryDetail) {
			// Detail mode assumes list mode already built a cell with this tag; otherwise the
			// lookup gives null.
			TextView label = (TextView) table.findViewWithTag(cellTag);
			label.setText(NumberFormatter.formatPrice(value));
		} else if (mode == modeSummaryPl) {
			if (cellTag == cellTagFive || cellTag == cellTagSix || cellTag == cellTagSeven
					|| cellTag == cellTagTen || cellTag == cellTagThirteen
					|| cellTag == cellTagFifteen) {
				TextView label = (TextView) table.findViewWithTag(cellTag);
				label.setText(NumberFormatter.formatPrice(value));
			}
		}
	}

	/**
	 * Works on page 0 of the derivative pager, so that page must already be instantiated. In list
	 * mode the order of the calls below sets the row order, which must line up with the key labels
	 * the adapter built from virtualpl_field_list.
	 */
	private void refreshDerivativeValues(DerivativeData data) {
		TableLayout activeTable = (TableLayout) derivativePager.getChildAt(0).findViewById(
				R.id.valueTable);
		// Only list mode clears, because the other modes find and rewrite existing cells.
		if (data.getMode() == modeSummaryList) {
			activeTable.removeAllViews();
		}
		updateDerivativeCell(data.getMode(), cellTagOne, activeTable, data.getSummaryInfo()
				.getTotalMarketValue());
		updateDerivativeCell(data.getMode(), cellTagTwo, activeTable, data.getSummaryInfo()
				.getTotalCost());
		updateDerivativeCell(data.getMode(), cellTagThree, activeTable, data.getSummaryInfo()
				.getTotalUnrealisedGl());
		updateDerivativeCell(data.getMode(), cellTagFour, activeTable, data.getSummaryInfo()
				.getTotalRealisedGl());
		updateDerivativeCell(data.getMode(), cellTagFive, activeTable, data.getSummaryInfo()
				.getCashBalance());
		updateDerivativeCell(data.getMode(), cellTagSix, activeTable, data.getSummaryInfo()
				.getTotalBuyValue());
		updateDerivativeCell(data.getMode(), cellTagSeven, activeTable, data.getSummaryInfo()
				.getTotalSellValue());
		updateDerivativeCell(data.getMode(), cellTagEight, activeTable, data.getSummaryInfo()
				.getTotalGlPercent());
		updateDerivativeCell(data.getMode(), cellTagNine, activeTable, data.getSummaryInfo()
				.getTotalVirtualPl());
		updateDerivativeCell(data.getMode(), cellTagTen, activeTable, data.getSummaryInfo()
				.getTotalBrokerage());
		updateDerivativeCell(data.getMode(), cellTagEleven, activeTable, data.getSummaryInfo()
				.getTotalFees());
		updateDerivativeCell(data.getMode(), cellTagTwelve, activeTable, data.getSummaryInfo()
				.getTotalTax());
		updateDerivativeCell(data.getMode(), cellTagSixteen, activeTable, data.getSummaryInfo()
				.getTotalVirtualGl());
		updateDerivativeCell(data.getMode(), cellTagThirteen, activeTable, data.getSummaryInfo()
				.getTotalNet());
		updateDerivativeCell(data.getMode(), cellTagFourteen, activeTable, data.getSummaryInfo()
				.getTotalRate());
		updateDerivativeCell(data.getMode(), cellTagFifteen, activeTable, data.getSummaryInfo()
				.getTotalAvg());
	}

	/**
	 * Same as selectLeftTab but for the summary page.
	 */
	private void selectRightTab() {
		if (sessionTimer != null &&  !sessionIdle) {
			sessionTimer.reset();
		}
		highlightTab(rightTab);
	}

	/**
	 * Page index 0 is unrealised and 1 is realised. The page view is found by child index equal to
	 * the position, so the page must already be in the pager, which instantiateItem does just
	 * before calling this.
	 */
	private void bindSortListeners(final int side_index) {
			//Get Tab to be sorted by Company Name
			 LinearLayout sortTabByName = (LinearLayout) portfolioPager.getChildAt(side_index).findViewById(R.id.portfolioNameLayout);
                sortTabByName.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
							// Repeated taps on the name header flip between keys 1 and 2 (1 → 2 →
							// 1). The page is rebuilt from displayedHoldings either way.
							if (side_index == 0){
					
								if (unrealisedSortKey == 1 ) {
									unrealisedSortKey = 2;
								} else {
									unrealisedSortKey = 1;
								}
								
								startUnrealisedLoad(displayedHoldings);
								
							}else{
								if (realisedSortKey == 1 ) {
									realisedSortKey = 2;
								} else {
									realisedSortKey = 1;
								}
								
								buildRealisedRows(displayedHoldings);
								
							}
							
							//Display the respective arrows for the particular selected sort --- sorts by company Name
							ImageView sortIcon = (ImageView) portfolioPager.getChildAt(side_index).findViewById(R.id.imgSortPortfolioByName);
							sortIcon.setVisibility(View.VISIBLE);
							sortIcon = (ImageView) portfolioPager.getChildAt(side_index).findViewById(R.id.imgSortPortfolioByGL);
							sortIcon.setVisibility(View.INVISIBLE);
					}
                });
				
				//Get Tab to be sorted by G/L
				LinearLayout sortTabByPl = (LinearLayout) portfolioPager.getChildAt(side_index).findViewById(R.id.portfolioGLLayout);
                // Taps on the G/L header flip between keys 3 and 4, then rebuild the same page and
                // move the arrow to the G/L column.
                sortTabByPl.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
							if (side_index == 0){
					
								if (unrealisedSortKey == 3 ) {
									unrealisedSortKey = 4;
								} else {
									unrealisedSortKey = 3;
								}
								
								startUnrealisedLoad(displayedHoldings);
								
							}else{
								if (realisedSortKey == 3 ) {
									realisedSortKey = 4;
								} else {
									realisedSortKey = 3;
								}
								
								buildRealisedRows(displayedHoldings);
								
							}
							
							//Display the respective arrows for the particular selected sort --- sorts by Amount earned or Percent
							ImageView sortIcon = (ImageView) portfolioPager.getChildAt(side_index).findViewById(R.id.imgSortPortfolioByGL);
							sortIcon.setVisibility(View.VISIBLE);
							sortIcon = (ImageView) portfolioPager.getChildAt(side_index).findViewById(R.id.imgSortPortfolioByName);
							sortIcon.setVisibility(View.INVISIBLE);
					}
                });
		
			
	}

	/**
	 * Reloads unrealised holdings (mode 1) unless the timer has expired or an account change is
	 * still pending; onActivityResult sets that flag so a page change it causes does not start a
	 * load.
	 */
	private void unrealiseSelected() {
		System.out.println("unrealiseSelected");
		viewMode = 1;
		if (sessionTimer != null &&  !sessionIdle) {
			sessionTimer.reset();
		}
		highlightTab(leftTab);
		if ((sessionTimer == null || (sessionTimer !=null && !sessionTimer.isExpired()))&& !accountChanged) {
			new LoadPortfolioTask().execute(viewMode);
		}
	}

	/**
	 * Sorts the given list in place and returns the same list. Name keys follow the symbol-code
	 * setting, G/L keys follow the mode, and an unknown key leaves the order untouched.
	 */
	private List<PortfolioHolding> sortPortfolio(List<PortfolioHolding> portfolios, int sortkey, int mode) {
		
		switch (sortkey) {
		case 1:
			if (AppConfig.settings.useSymbolCode()) {
				Collections.sort(portfolios, new PortfolioHolding.SymbolNameComparator());
			} else {
				Collections.sort(portfolios, new PortfolioHolding.StockNameComparator());
			}
			break;
			
		case 2:
			if (AppConfig.settings.useSymbolCode()) {
				Collections.sort(portfolios, new PortfolioHolding.SymbolNameDescComparator());
			} else {
				Collections.sort(portfolios, new PortfolioHolding.StockNameDescComparator());
			}
			break;
			
		// Realised mode (0) always sorts ascending. Unrealised mode picks the direction from
		// showPercent and records it in sortDescending for refreshRowButtons.
		case 3:
			if (mode == 0) {
				Collections.sort(portfolios, new PortfolioHolding.GlAscComparator());
			} else {
				
				if (showPercent) {
					sortDescending = true;
					Collections.sort(portfolios, new PortfolioHolding.GlDescComparator());
				} else {
					sortDescending = false;
					Collections.sort(portfolios, new PortfolioHolding.GlAscComparator());
				}
			}
			break;
		case 4:
			if (mode == 0) {
				Collections.sort(portfolios, new PortfolioHolding.GlPercentAscComparator());
			} else {
				if (showPercent) {
					sortDescending = true;
					Collections.sort(portfolios, new PortfolioHolding.GlPercentDescComparator());
				} else {
					sortDescending = false;
					Collections.sort(portfolios, new PortfolioHolding.GlPercentAscComparator());
				}
				
			}
			break;
		}
		return portfolios;
	}

	/**
	 * Appends one row per displayed holding to activeTable, so the caller must clear it and reset
	 * quantityButtons first. Row ids equal list indices, and the handlers look holdings up by id
	 * when clicked, so they see the list as it is then.
	 */
	private void addPortfolioRows() {
		for (int i = 0; i < displayedHoldings.size(); i++) {
			currentHolding = displayedHoldings.get(i);
			TableRow row = new TableRow(this);
			// The id doubles as the index into displayedHoldings and expandedRows.
			row.setId(i);
			row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			row.setWeightSum(1);
			LayoutInflater inflater = (LayoutInflater) getLayoutInflater();
			
			View convertView = inflater.inflate(R.layout.order_row, null);
			
			LinearLayout rowLayout = (LinearLayout) convertView.findViewById(R.id.rowLayout);
			
			TextView nameLabel = (TextView) convertView.findViewById(R.id.nameLabel);
			if (AppConfig.settings.useSymbolCode()) {
				nameLabel.setText(currentHolding.getSymbolCode());
			} else {
				nameLabel.setText(currentHolding.getStockCode());
			}
			TextView priceLabel = (TextView) convertView.findViewById(R.id.priceLabel);
			double MarketValue = currentHolding.getMarketValue();

			priceLabel.setText(NumberFormatter.formatAmount(MarketValue, "-"));

			// Opens OrderDetailActivity with a key/value map and display order built for the
			// current view mode; ORDER_DETAIL_TYPE 2 and the lot size travel as extras.
			priceLabel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (sessionTimer != null &&  !sessionIdle) {
						sessionTimer.reset();
					}
					expandedRowLayout = rowLayout;
					expandedRowIndex = row.getId();
					
					int rowID = row.getId();
					PortfolioHolding holding = displayedHoldings.get(rowID);
					orderDetails = new HashMap<String, String>();
					orderDisplaySeq = new ArrayList<String>();
					if (viewMode == 1) {
						fillUnrealisedOrderDetails(holding, rowID);
					} else {
						fillRealisedOrderDetails(holding, rowID);
					}
					
					Intent intent = new Intent();
					intent.putExtra("SYMBOL_CODE", holding.getSymbolCode());
					intent.putExtra("STOCK_CODE", holding.getStockCode());
					intent.putExtra("ORDER_DETAILS", orderDetails);
					intent.putExtra("ORDER_DISPLAY_SEQ", orderDisplaySeq);
					intent.putExtra("ORDER_DETAIL_TYPE", 2);
					intent.putExtra("LOT_SIZE", String.valueOf(holding.getLotSize()));
					intent.setClass(PortfolioActivity.this, OrderDetailActivity.class);
					startActivity(intent);
				
				}
				
				
			});

			Button quantityButton = (Button) convertView.findViewById(R.id.quantityButton);
			// Chooses the header and button content together; e.g. with showPercent true the
			// header reads G/L% and the button shows the holding's G/L percent.
			if (showPercent) {
				TextView titleQuantityLabel = (TextView) portfolioPager.getChildAt(0).findViewById(R.id.titleThirdColumn);
				
				titleQuantityLabel.setText(glPercentLabel);
				quantityButton.setText(NumberFormatter.formatPercent(currentHolding.getGlPercent()));
			} else {
				TextView titleQuantityLabel = (TextView) portfolioPager.getChildAt(0).findViewById(R.id.titleThirdColumn);
				titleQuantityLabel.setText(glLabel);
				quantityButton.setText(NumberFormatter.formatAmount(currentHolding.getUnrealisedGl(), null));
			}
			
			// Colour comes from the formatted text: any "-" in it gives the red background,
			// everything else green.
			if (quantityButton.getText().toString().indexOf("-") != -1) {
				quantityButton.setBackgroundResource(R.drawable.buttonchg_red70x28);
			} else {
				quantityButton.setBackgroundResource(R.drawable.buttonchg_grn70x28);
			}
			// Tapping any G/L button flips every row at once through refreshRowButtons.
			quantityButton.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {
					if (sessionTimer != null &&  !sessionIdle) {
						sessionTimer.reset();
					}
					refreshRowButtons();
				}

			});
			quantityButtons.add(quantityButton);
			row.addView(convertView);

			// Detail panel, added as the second child of rowLayout when the row expands; tapping
			// it opens the same detail screen as the value label.
			View convertView2 = inflater.inflate(R.layout.portfolio_expand_row, null);
			convertView2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (sessionTimer != null &&  !sessionIdle) {
						sessionTimer.reset();
					}
					priceLabel.performClick();
				}
			});

			fillUnrealisedExpandRow(convertView2, currentHolding);
			
			// A rowLayout with one child is collapsed. Expanding adds the panel and collapsing
			// removes child 1, while the flag on the holding and in expandedRows keeps the state.
			row.setOnClickListener(new OnClickListener() {

				@SuppressLint("ResourceType")
				@Override
				public void onClick(View arg0) {
					if (sessionTimer != null &&  !sessionIdle) {
						sessionTimer.reset();
					}
					PortfolioHolding holding = displayedHoldings.get(row.getId());
					if (!holding.isExpanded()) {
						if (rowLayout.getChildCount() == 1) {
							rowLayout.addView(convertView2);
						}
						if (row.getId() < expandedRows.length) {
							expandedRows[row.getId()] = true;
						}
						holding.setExpanded(true);
					} else {
						if (rowLayout.getChildCount() != 1) {
							rowLayout.removeViewAt(1);
						}
						holding.setExpanded(false);
						if (row.getId() < expandedRows.length) {
							expandedRows[row.getId()] = false;
						}
					}
				}
			});
			// Re-expands the rows of expanded holdings, so after a re-sort the mark follows the
			// holding.
			if (i < expandedRows.length) {
				expandedRows[i] = currentHolding.isExpanded();
			}
			// A holding still flagged as expanded gets its panel back when the table is rebuilt,
			// e.g. after a re-sort.
			if (currentHolding.isExpanded()) {
				rowLayout.addView(convertView2);
			}
			
			this.activeTable.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));

		}
	}

	/**
	 * Points activeTable at page 0, clears it, starts a fresh button list and hands the rest to
	 * SortPortfolioTask. That task reads displayedHoldings, so callers set that field first.
	 * Errors are printed and leave the table empty.
	 */
	private void startUnrealisedLoad(List<PortfolioHolding> portfolios) {
		try {
			
			this.activeTable = (TableLayout) this.portfolioPager.getChildAt(0).findViewById(R.id.portfolioTable);
			this.activeTable.removeAllViews();
			double[] unrealisedPls = new double[portfolios.size()];
			quantityButtons = new ArrayList<Button>();

			new SortPortfolioTask().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Flips the third column of the summary page between last price and average price, using the
	 * header text as the current state. Child i of the table must be the row for summary i, as
	 * list mode builds them.
	 */
	private void toggleDerivativeLastDone(final ArrayList<DerivativeSummary> summaries) {
		TextView identifier = (TextView) derivativePager.getChildAt(1).findViewById(R.id.titleThirdColumn);
		TableLayout table = (TableLayout) derivativePager.getChildAt(1).findViewById(
				R.id.derivativeSummaryTable);
		if (((String)identifier.getText()).equalsIgnoreCase(lastLabel)) {
			identifier.setText(avgPriceLabel);
			for (int i = 0; i < summaries.size(); i++) {
				View _row = table.getChildAt(i);
				Button button = (Button) _row.findViewById(R.id.buttonLastDone);
				button.setText(NumberFormatter.formatPrice(summaries.get(i).getAvgPrice()));
			}
		} else {
			identifier.setText(lastLabel);
			for (int i = 0; i < summaries.size(); i++) {
				View _row = table.getChildAt(i);
				Button button = (Button) _row.findViewById(R.id.buttonLastDone);
				button.setText(NumberFormatter.formatPrice(summaries.get(i).getLastDone()));
			}
		}
	}
	/**
	 * Flips every G/L button between amount and percent, using showPercent as the state shown
	 * before the tap. E.g. true means percent is showing, so amounts and the G/L header are
	 * written, then the flag becomes false. Buttons past the end of displayedHoldings are left as
	 * they are.
	 */
	private void refreshRowButtons() {
		int i = 0;
		
		for (Button button : quantityButtons) {
			if (i < displayedHoldings.size()) {
				PortfolioHolding holding = displayedHoldings.get(i);
				if (showPercent) {
					TextView titleButtonLabel = (TextView) portfolioPager.getChildAt(0).findViewById(R.id.titleThirdColumn);
					titleButtonLabel.setText(glLabel);
					button.setText(NumberFormatter.formatAmount(holding.getUnrealisedGl(), null));
				}
				else {
					TextView titleButtonLabel = (TextView) portfolioPager.getChildAt(0).findViewById(R.id.titleThirdColumn);
					titleButtonLabel.setText(glPercentLabel);
					button.setText(NumberFormatter.formatPercent(holding.getGlPercent()));
				}
					
				
					// After a G/L sort the arrow is shown only when the direction and the shown
					// value agree under the XOR of sortDescending and showPercent; name sorts
					// leave it alone.
					if (unrealisedSortKey == 3 || unrealisedSortKey == 4) {
						if ((sortDescending && !showPercent) || (!sortDescending && showPercent)) {
							ImageView sortIcon = (ImageView) portfolioPager.getChildAt(0).findViewById(R.id.imgSortPortfolioByGL);
							sortIcon.setVisibility(View.VISIBLE);
						} else {
							ImageView sortIcon = (ImageView) portfolioPager.getChildAt(0).findViewById(R.id.imgSortPortfolioByGL);
							sortIcon.setVisibility(View.INVISIBLE);
						}
					}
				
				i += 1;
			}
		  

		}
		showPercent = !showPercent;

	}

	/**
	 * Fills the summary page of the derivative pager according to the mode. The progress dialog is
	 * shown only if it was not already up, and uninitialised records that, so only a dialog opened
	 * here is dismissed at the end.
	 */
	private void populateDerivativeSummary(DerivativeData data) {

		boolean uninitialised = false;
		final ArrayList<DerivativeSummary> summaries = data.getSummaries();
		try {
			if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.setMessage(getResources().getString(
						R.string.dialog_progress_loading));
				if (!isFinishing()) {
					progressDialog.show();
				}
				uninitialised = true;
			}
			activeTable = (TableLayout) derivativePager.getChildAt(1).findViewById(R.id.derivativeSummaryTable);
			// List mode rebuilds every row, tags it with its index and resets the third column to
			// Last.
			if (data.getMode() == modeSummaryList) {
				
				activeTable.removeAllViews();
				TextView identifier = (TextView) derivativePager.getChildAt(1).findViewById(R.id.titleThirdColumn);
				identifier.setText(lastLabel);
				for (int i = 0; i < summaries.size(); i++) {
					DerivativeSummary summary = data.getSummaries().get(i);
					TableRow row = new TableRow(this);
					row.setTag(i);
					row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT));
					LayoutInflater inflater = (LayoutInflater) getLayoutInflater();
					View convertView = inflater.inflate(R.layout.derivative_summary_row, null);
					LinearLayout rowExpandLayout = (LinearLayout) convertView
							.findViewById(R.id.derivativeSummaryRowLayout);
					TextView symbolLabel = (TextView) convertView.findViewById(R.id.labelSymbol);
					symbolLabel.setText(summary.getSymbol());
					TextView nettPositionLabel = (TextView) convertView
							.findViewById(R.id.labelNettPosition);
					nettPositionLabel.setText(String.valueOf(summary.getNettPosition()));
					nettPositionLabel.setTag(i);
					// Opens the contract detail screen with request code 2, passing the summary
					// through the global selectedDerivative, found by the index stored in the
					// label's tag.
					nettPositionLabel.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							AppConfig.selectedDerivative = summaries.get((Integer) v.getTag());
							intent.setClass(PortfolioActivity.this, DerivativeDetailActivity.class);
							startActivityForResult(intent, 2);
						}
					});
					Button lastDoneBtn = (Button) convertView.findViewById(R.id.buttonLastDone);
					lastDoneBtn.setText(NumberFormatter.formatPrice(summary.getLastDone()));
					lastDoneBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							toggleDerivativeLastDone(summaries);
						}
					});
					// Expand panel for the row; tapping it opens the same detail screen as the net
					// position label.
					View expandRowView = inflater.inflate(R.layout.derivative_summary_expand_row,
							null);
					expandRowView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (sessionTimer != null &&  !sessionIdle) {
								sessionTimer.reset();
							}
							nettPositionLabel.performClick();
						}
					});
					fillDerivativeDetails(data.getMode(), expandRowView, summary);
					// A row holds one child when collapsed. Expanding adds the panel and
					// collapsing removes child 1, mirrored in the summary's expanded flag.
					row.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (sessionTimer != null &&  !sessionIdle) {
								sessionTimer.reset();
							}
							if (!summary.isExpanded()) {
								if (rowExpandLayout.getChildCount() == 1) {
									rowExpandLayout.addView(expandRowView);
								}
								summary.setExpanded(true);
							} else {
								if (rowExpandLayout.getChildCount() != 1) {
									rowExpandLayout.removeViewAt(1);
								}
								summary.setExpanded(false);
							}
						}
					});
					row.addView(convertView);
					activeTable.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT));
				}
			} else if (data.getMode() == modeSummaryDetail) {
				for (int i = 0; i < summaries.size(); i++) {
					DerivativeSummary summary = data.getSummaries().get(i);
					View row = activeTable.findViewWithTag(i);
					TextView symbolLabel = (TextView) row.findViewById(R.id.labelSymbol);
					symbolLabel.setText(summary.getSymbol());
					TextView nettPositionLabel = (TextView) row
							.findViewById(R.id.labelNettPosition);
					nettPositionLabel.setText(NumberFormatter.formatPrice(summary
							.getNettPosition()));
					TextView identifier = (TextView) derivativePager.getChildAt(1).findViewById(R.id.titleThirdColumn);
					if (((String)identifier.getText()).equalsIgnoreCase(lastLabel)) {
						TextView button = (TextView) row.findViewById(R.id.buttonLastDone);
						button.setText(NumberFormatter.formatPrice(summaries.get(i).getLastDone()));
					} else {
						TextView button = (TextView) row.findViewById(R.id.buttonLastDone);
						button.setText(NumberFormatter.formatPrice(summaries.get(i).getAvgPrice()));
					}
					if (summary.isExpanded()) {
						LinearLayout expandedLayout = (LinearLayout) row
								.findViewById(R.id.derivativeSummaryRowLayout);
						fillDerivativeDetails(data.getMode(), expandedLayout, summary);
					}
				}
			} else if (data.getMode() == modeSummaryPl) {
				for (int i = 0; i < summaries.size(); i++) {
					DerivativeSummary summary = data.getSummaries().get(i);
					View row = activeTable.findViewWithTag(i);
					TextView identifier = (TextView) derivativePager.getChildAt(1).findViewById(R.id.titleThirdColumn);
					if (((String)identifier.getText()).equalsIgnoreCase(lastLabel)) {
						TextView button = (TextView) row.findViewById(R.id.buttonLastDone);
						button.setText(NumberFormatter.formatPrice(summaries.get(i).getLastDone()));
					}
					if (summary.isExpanded()) {
						LinearLayout expandedLayout = (LinearLayout) row
								.findViewById(R.id.derivativeSummaryRowLayout);
						fillDerivativeDetails(data.getMode(), expandedLayout, summary);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (uninitialised) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A holding is kept when it matches both the exchange filter and the payment type (matches
	 * reaches 2) and its exchange type equals priceDiv. Null or empty input gives an empty list,
	 * never null.
	 */
	private List<PortfolioHolding> filterPortfolio(List<PortfolioHolding> portfolios,
			String exchangeCode, int priceDiv, String paymentType) {
		List<PortfolioHolding> filteredPortfolio = new ArrayList<PortfolioHolding>();

		if (portfolios != null && portfolios.size() > 0) {
			for (PortfolioHolding holding: portfolios) {
				int matches = 0;
				if (this.exchangeCode == null || this.exchangeCode.equalsIgnoreCase(allExchangeCode)) {
					matches += 1;
				} else {
					// The exchange is the text after the last "." of the symbol code, without one
					// trailing D; e.g. "ABC.KLD" gives "KLD" and then "KL", which matches a
					// selected code of "kl" regardless of case. A one-letter suffix keeps its
					// letter.
					String portfolioExchangeCode = holding.getSymbolCode().substring(holding.getSymbolCode().lastIndexOf(".") + 1, holding.getSymbolCode().length());
					if (portfolioExchangeCode.length() > 1 && portfolioExchangeCode.toUpperCase().endsWith("D")) {
						portfolioExchangeCode = portfolioExchangeCode.substring(0, portfolioExchangeCode.length() - 1);
					}
					if (this.exchangeCode.equalsIgnoreCase(portfolioExchangeCode)) {
						matches += 1;
					}
				}
				if (paymentType == null || paymentType.equalsIgnoreCase(getResources().getString(R.string.all_pymt_type_label)) || paymentType.equalsIgnoreCase(holding.getInvestmentPortfolio())){
					matches += 1;
				}
				if (matches != 2) {
					holding = null;
				}
				if (holding != null) {
					if (holding.getExchangeType()==priceDiv){
						filteredPortfolio.add(holding);
					}
				}
			}
		}
		return filteredPortfolio;
	}

	/**
	 * Case-insensitive check of a code against AppLogger's visible exchanges; LoadAccountTask uses
	 * it to choose the derivative layout.
	 */
	private boolean isInSymbolList(String symbol) {
		for (int i = 0; i < AppLogger.getVisibleExchanges().size(); i++) {
			if (symbol.equalsIgnoreCase((String)AppLogger.getVisibleExchanges().get(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the array of base symbols used to request quotes, one entry per holding in
	 * portfolioHoldings.
	 */
	private String[] extractSymbolCodes(List<PortfolioHolding> holdings) {
		String[] symbolCodes = new String[holdings.size()];
		int index = 0;
		for (PortfolioHolding holding : portfolioHoldings) {
			symbolCodes[index] = DeviceUtil.getBaseSymbol(holding.getSymbolCode());
			index += 1;
		}
		return symbolCodes;
	}
	

	/**
	 * Appends label/value pairs for the unrealised detail screen; each key goes into the map and
	 * into orderDisplaySeq so the screen keeps this order. Quantities use quantity formatting and
	 * prices the symbol's price pattern. The index argument is not read.
	 */
	private void fillUnrealisedOrderDetails(PortfolioHolding holding, int index) {
		String priceFormat = DeviceUtil.getPriceFormat(holding.getSymbolCode());
		//QUANTITY ON HAND
		String key = getResources().getString(R.string.portfolio_param_qty_on_hand);
		orderDetails.put(key,
				NumberFormatter.formatQuantity(holding.getQtyOnHand()));
		orderDisplaySeq.add(key);
		//QTY AVAILABLE
		key = getResources().getString(R.string.portfolio_param_qty_available);
		orderDetails.put(key,
				NumberFormatter.formatQuantity(holding.getAvailableQty()));
		orderDisplaySeq.add(key);
		//QUANTITY QUEUED SELL
		key = getResources().getString(R.string.portfolio_param_qty_queued_sell);
		orderDetails.put(key,
				NumberFormatter.formatQuantity(holding.getQueuedSellQty()));
		orderDisplaySeq.add(key);
		//AVG BUY PRICE
		key = getResources().getString(R.string.portfolio_param_avg_buy_price);
		orderDetails.put(key, NumberFormatter.formatWithPattern(holding.getAvgBuyPrice(),
				null, priceFormat));
		orderDisplaySeq.add(key);
		//AVG SELL PRICE
		key = getResources().getString(R.string.portfolio_param_avg_sell_price);
		orderDetails.put(key, NumberFormatter.formatWithPattern(holding.getAvgSellPrice(),
				null, priceFormat));
		orderDisplaySeq.add(key);
		//MKT VALUE
		key = getResources().getString(R.string.portfolio_param_mkt_value);
		orderDetails.put(key,
				NumberFormatter.formatAmount(holding.getMarketValue(), null));
		orderDisplaySeq.add(key);
		//UNREAL G/L						
		key = getResources().getString(R.string.portfolio_param_unrealized_gl);
		orderDetails.put(key,
				NumberFormatter.formatAmount(holding.getUnrealisedGl(), null));
		orderDisplaySeq.add(key);
		//Unrealized G/L %
		key = getResources().getString(R.string.portfolio_param_unrealized_gl_percent);
		orderDetails.put(key,
				NumberFormatter.formatPercent(holding.getGlPercent()));
		orderDisplaySeq.add(key);
		//LOT SIZE
		key = getResources().getString(R.string.order_param_lot_size);
		orderDetails.put(key,
				NumberFormatter.formatLotSize(holding.getLotSize(), null));
		orderDisplaySeq.add(key);
		
		// Currency and investment portfolio are shown only when payment types are configured,
		// matching the visibility of the filter button.
		if (paymentTypes.size() > 0) {
			//CURRENCY
			key = getResources().getString(R.string.portfolio_param_currency);
			orderDetails.put(key,
					holding.getCurrency());
			orderDisplaySeq.add(key);
			//INV PORTFOLIO
			key = getResources().getString(R.string.portfolio_param_inv_portfolio);
			orderDetails.put(key,
					holding.getInvestmentPortfolio());
			orderDisplaySeq.add(key);
		}
	}

	/**
	 * Same scheme as the unrealised version but with aggregate prices, the holding, short and sold
	 * quantities, brokerage, and realised G/L with its percent.
	 */
	private void fillRealisedOrderDetails(PortfolioHolding holding, int index) {
		String priceFormat = DeviceUtil.getPriceFormat(holding.getSymbolCode());
		//AGGR BUY PRICE
		String key = getResources().getString(R.string.portfolio_param_aggr_buy_price);
		orderDetails.put(key, NumberFormatter.formatWithPattern(
				holding.getAggrBuyPrice(), null, priceFormat));
		orderDisplaySeq.add(key);
		//AGGR SELL PRICE
		key = getResources().getString(R.string.portfolio_param_aggr_sell_price);
		orderDetails.put(key, NumberFormatter.formatWithPattern(
				holding.getAggrSellPrice(), null, priceFormat));
		orderDisplaySeq.add(key);
		//QTY FROM HOLDING UNIT
		key = getResources().getString(R.string.portfolio_param_qty_from_holding_unit);
		orderDetails.put(key,
				NumberFormatter.formatQuantity(holding.getQtyFromHoldingUnit()));
		orderDisplaySeq.add(key);
		//QTY SHORT UNIT
		key = getResources().getString(R.string.portfolio_param_qty_short_unit);
		orderDetails.put(key,
				NumberFormatter.formatQuantity(holding.getQtyShortUnit()));
		orderDisplaySeq.add(key);
		//QTY SOLD UNIT
		key = getResources().getString(R.string.portfolio_param_qty_sold_unit);
		orderDetails.put(key,
				NumberFormatter.formatQuantity(holding.getQtySold()));
		orderDisplaySeq.add(key);
		//BROKERAGE
		key = getResources().getString(R.string.portfolio_param_brokerage);
		orderDetails.put(key,
				NumberFormatter.formatBrokerage(holding.getBrokerage(), null));
		orderDisplaySeq.add(key);
		//REALISED G/L
		key = getResources().getString(R.string.portfolio_param_realized_gl);
		orderDetails.put(key,
				NumberFormatter.formatAmount(holding.getRealisedGl(), null));
		orderDisplaySeq.add(key);
		//REALISED G/L %
		key = getResources().getString(R.string.portfolio_param_realized_gl_percent);
		orderDetails.put(key,
				NumberFormatter.formatPercent(holding.getRealisedGlPercent()));
		orderDisplaySeq.add(key);
		//LOT SIZE
		key = getResources().getString(R.string.order_param_lot_size);
		orderDetails.put(key,
				NumberFormatter.formatLotSize(holding.getLotSize(), null));
		orderDisplaySeq.add(key);
		
		if (paymentTypes.size() > 0) {
			//CURRENCY
			key = getResources().getString(R.string.portfolio_param_currency);
			orderDetails.put(key,
					holding.getCurrency());
			orderDisplaySeq.add(key);
			//INV PORTFOLIO
			key = getResources().getString(R.string.portfolio_param_inv_portfolio);
			orderDetails.put(key,
					holding.getInvestmentPortfolio());
			orderDisplaySeq.add(key);
		}
	}

	/**
	 * List and detail modes fill every field of the panel, whereas P/L mode rewrites only
	 * unrealised P/L, since only that follows the price.
	 */
	private void fillDerivativeDetails(int viewMode, View view, DerivativeSummary summary) {
		if (viewMode == modeSummaryList || viewMode == modeSummaryDetail) {
			TextView label = (TextView) view.findViewById(R.id.valueUnrealisedPL);
			label.setText(NumberFormatter.formatPrice(summary.getUnrealisedPl()));
			label = (TextView) view.findViewById(R.id.valueRealisedPL);
			label.setText(NumberFormatter.formatPrice(summary.getRealisedPl()));
			label = (TextView) view.findViewById(R.id.valueGrossBuy);
			label.setText(String.valueOf(summary.getGrossBuy()));
			label = (TextView) view.findViewById(R.id.valueGrossSell);
			label.setText(String.valueOf(summary.getGrossSell()));
			label = (TextView) view.findViewById(R.id.valueBfBuy);
			label.setText(String.valueOf(summary.getBfBuy()));
			label = (TextView) view.findViewById(R.id.valueBfSell);
			label.setText(String.valueOf(summary.getBfSell()));
			label = (TextView) view.findViewById(R.id.valueDayBuy);
			label.setText(String.valueOf(summary.getDayBuy()));
			label = (TextView) view.findViewById(R.id.valueDaySell);
			label.setText(String.valueOf(summary.getDaySell()));
			label = (TextView) view.findViewById(R.id.valueCurr);
			label.setText(summary.getCurrency());
			label = (TextView) view.findViewById(R.id.valueCurrRate);
			label.setText(NumberFormatter.formatPrice(summary.getCurrencyRate()));
		} else if (viewMode == modeSummaryPl) {
			TextView label = (TextView) view.findViewById(R.id.valueUnrealisedPL);
			label.setText(NumberFormatter.formatPrice(summary.getUnrealisedPl()));
		}
	}

	/**
	 * Reuses the expand layout of the unrealised rows with realised captions: the top-left pair
	 * shows aggregate buy price, the bottom-left pair aggregate sell price, and the bottom-right
	 * pair the quantity sold.
	 */
	private void fillRealisedExpandRow(View rowView, PortfolioHolding currentHolding) {

		String priceFormat = DeviceUtil.getPriceFormat(currentHolding.getSymbolCode());
		TextView detailLabel;

		detailLabel = (TextView) rowView.findViewById(R.id.lbl_topleft);
		detailLabel.setText(getResources().getString(R.string.portfolio_param_aggr_buy_price) + ":");
		detailLabel = (TextView) rowView.findViewById(R.id.quantityLabel);
		detailLabel.setText(NumberFormatter.formatWithPattern(currentHolding.getAggrBuyPrice(),
				null, priceFormat));
		detailLabel = (TextView) rowView.findViewById(R.id.lbl_bottomleft);
		detailLabel.setText(getResources().getString(R.string.portfolio_param_aggr_sell_price) + ":");
		detailLabel = (TextView) rowView.findViewById(R.id.purchaseLabel);
		detailLabel.setText(NumberFormatter.formatWithPattern(currentHolding.getAggrSellPrice(),
				null, priceFormat));
		detailLabel = (TextView) rowView.findViewById(R.id.lbl_bottomright);
		detailLabel.setText(getResources().getString(R.string.portfolio_param_qty_sold) + ":");

		detailLabel = (TextView) rowView.findViewById(R.id.lastDoneLabel);
		// With measurement setting 1 and a positive lot size the quantity is shown in lots, e.g.
		// 1500 sold with lot size 100 shows 15. A lot size of 0 falls back to units, so no
		// division by zero happens.
		if (AppConfig.settings.getViewQuantityMeasurement() == 1 && currentHolding.getLotSize() > 0) {
			detailLabel.setText(NumberFormatter.formatQuantity(currentHolding.getQtySold() / currentHolding.getLotSize()));
		} else {
			detailLabel.setText(NumberFormatter.formatQuantity(currentHolding.getQtySold()));
		}

		LinearLayout tblRowPaymentType = (LinearLayout) rowView.findViewById(R.id.tblRowPaymentType);
		TextView currency = (TextView) rowView.findViewById(R.id.currencyLabel);
		TextView invPortfolio = (TextView) rowView.findViewById(R.id.invPortfolioLabel);
		if (paymentTypes.size() > 0) {
			tblRowPaymentType.setVisibility(View.VISIBLE);
			currency.setText(currentHolding.getCurrency());
			invPortfolio.setText(currentHolding.getInvestmentPortfolio());
		} else {
			tblRowPaymentType.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills quantity (in lots or units, as above), average buy price and a price cell.
	 */
	private void fillUnrealisedExpandRow(View rowView, PortfolioHolding currentHolding) {

		String priceFormat = DeviceUtil.getPriceFormat(currentHolding.getSymbolCode());
		TextView detailLabel;

		detailLabel = (TextView) rowView.findViewById(R.id.quantityLabel);
		if (AppConfig.settings.getViewQuantityMeasurement() == 1 && currentHolding.getLotSize() > 0) {
			detailLabel.setText(NumberFormatter.formatQuantity(currentHolding.getQtyOnHand() / currentHolding.getLotSize()));
		} else {
			detailLabel.setText(NumberFormatter.formatQuantity(currentHolding.getQtyOnHand()));
		}

		detailLabel = (TextView) rowView.findViewById(R.id.purchaseLabel);
		detailLabel.setText(NumberFormatter.formatWithPattern(currentHolding.getAvgBuyPrice(),
				null, priceFormat));

		detailLabel = (TextView) rowView.findViewById(R.id.lastDoneLabel);
		// A last price of exactly 0 counts as "not traded", and the previous close is shown
		// instead.
		if (currentHolding.getLastDone() == 0.0F) {
			detailLabel.setText(NumberFormatter.formatWithPattern(currentHolding.getPrevClose(),
					null, priceFormat));
		} else {
			detailLabel.setText(NumberFormatter.formatWithPattern(currentHolding.getLastDone(),
					null, priceFormat));
		}
		LinearLayout tblRowPaymentType = (LinearLayout) rowView.findViewById(R.id.tblRowPaymentType);
		TextView currency = (TextView) rowView.findViewById(R.id.currencyLabel);
		TextView invPortfolio = (TextView) rowView.findViewById(R.id.invPortfolioLabel);
		if (paymentTypes.size() > 0) {
			tblRowPaymentType.setVisibility(View.VISIBLE);
			currency.setText(currentHolding.getCurrency());
			invPortfolio.setText(currentHolding.getInvestmentPortfolio());
		} else {
			tblRowPaymentType.setVisibility(View.GONE);
		}
	}

	/**
	 * Expanded flag per row index. onResume sizes it at 10 and each portfolio load resizes it to
	 * the result size; every write checks the length first.
	 */
	private boolean[] expandedRows;

	/**
	 * Wires the views and listeners and loads the labels. No data is fetched here; the first load
	 * starts from onResume. Any exception is printed, leaving the remaining wiring undone.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.portfolio_view);
			
			titleView.setText(getResources().getString(R.string.portfolio_module_title));
			iconView.setImageResource(AppConfig.settings.getIconResource());
			stockApp = (StockApplication)getApplication();
			refreshButton = (ImageButton)findViewById(R.id.btnRefresh);
			// Refresh reuses the current view mode. Because the test reads isDerivativeExchange, a
			// derivative account always reloads in detail mode, which rewrites the existing cells
			// rather than rebuilding them.
			refreshButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Refresh reloads the portfolio for normal accounts; a derivative account
					// reloads the derivative data in detail mode.
					if (sessionTimer == null||(sessionTimer != null && !sessionTimer.isExpired())) {
						if (!isDerivativeExchange && (viewMode == 0 || viewMode == 1)) {
							new LoadPortfolioTask().execute(viewMode);
						} else {
							new LoadDerivativeTask().execute(modeSummaryDetail);
						}
					}
				}
			});
			// Placeholder so activeTable is never null before a page table is assigned.
			activeTable = new TableLayout(this);
			
			this.portfolioPager = (ViewPager)findViewById(R.id.pager);
			// Swiping the portfolio pager is what triggers the loads: page 0 reloads unrealised
			// and page 1 reloads realised.
			this.portfolioPager.setOnPageChangeListener(new OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int arg0) {
					if (arg0 == 0) {
						unrealiseSelected();
					} else {
						realiseSelected();
					}
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});
			
			this.derivativePager = (ViewPager)findViewById(R.id.pager_derivative);
			this.derivativePager.setOnPageChangeListener(new OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int arg0) {
					if (arg0 == 0) {
						selectLeftTab();
					} else {
						selectRightTab();
					}
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});
			
			accountNoLabel = (TextView)findViewById(R.id.accountNoLabel);
			clientNameLabel = (TextView)findViewById(R.id.clientNameLabel);
			accountNoLabel.setText("-");
			clientNameLabel.setText("-");

			// Default OK only dismisses; the portfolio load replaces it with a button that also
			// finishes the activity.
			errorDialog = new AlertDialog.Builder(this).setPositiveButton(
					getResources().getString(R.string.dialog_button_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();

			leftTab = (TextView)findViewById(R.id.leftLabel);
			rightTab = (TextView)findViewById(R.id.rightLabel);
			LinearLayout leftContainer = (LinearLayout)findViewById(R.id.leftLayout);
			LinearLayout rightContainer = (LinearLayout)findViewById(R.id.rightLayout);
			// Tapping a tab moves whichever pager is visible. For the portfolio pager, the page
			// change listener then does the highlight and reload; for the derivative pager the
			// highlight is set here.
			leftContainer.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (portfolioPager.getVisibility() == View.VISIBLE) {
						portfolioPager.setCurrentItem(0);
						portfolioPager.performClick();
					} else {
						selectLeftTab();
						derivativePager.setCurrentItem(0);
					}
					
				}
			});
			rightContainer.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (portfolioPager.getVisibility() == View.VISIBLE) {
						portfolioPager.setCurrentItem(1);
						portfolioPager.performClick();
					} else {
						selectRightTab();
						derivativePager.setCurrentItem(1);
					}
				}
			});
			if (viewMode == 1) {
				highlightTab(leftTab);
			} else {
				highlightTab(rightTab);
			}

			// Code of the "all exchanges" entry, used both when building the exchange list in
			// onResume and in filterPortfolio.
			allExchangeCode = getResources().getString(R.string.all_type_key);
			exchangeTypeButton = (Button) findViewById(R.id.btnExchangeType);
			
			refreshButton = (ImageButton) findViewById(R.id.btnRefresh);
			
			this.exchangeMenu = new ExchangeListPopup(this, this, getLayoutInflater(), null);
			exchangeMenu.setDismissOnSelect(true);
			exchangeTypeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (sessionTimer != null &&  !sessionIdle) {
						sessionTimer.reset();
					}
					showExchangeMenu();
				}
			});
			paymentTypeButton = (Button)findViewById(R.id.btnPaymentType);
			// The payment filter exists only when the application has payment configs; otherwise
			// the selection stays null, which lets every holding through.
			paymentTypes = stockApp.getPaymentConfigs();
			if (paymentTypes.size() > 0) {
				paymentTypeButton.setVisibility(View.VISIBLE);
				paymentTypeMenu = new PaymentTypeFilterMenu(this, this, getLayoutInflater());
				try {
					paymentTypeMenu.setTypes(paymentTypes);
				} catch (Exception e) {
					e.printStackTrace();
				}
				paymentTypeButton.setOnClickListener(menuClickListener);
			} else {
				selectedPaymentType = null;
				paymentTypeButton.setVisibility(View.GONE);
			}
			unrealisedLabel = getResources().getString(R.string.derivative_unrealized_pl);
			realisedLabel = getResources().getString(R.string.derivative_realized_pl);
			virtualPlLabel = getResources().getString(R.string.portfolio_param_virtual_pl);
			summaryLabel = getResources().getString(R.string.portfolio_param_summary);
			lastLabel = getResources().getString(R.string.title_last);
			avgPriceLabel = getResources().getString(R.string.derivative_avg_price);
			marketValueLabel = getResources().getString(R.string.portf_title_mkt_val);
			glLabel = getResources().getString(R.string.portf_title_gl);
			glPercentLabel = getResources().getString(R.string.portf_title_gl_percent);

		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The same button both opens and closes the exchange popup; the shared menu is closed before
	 * opening so only one popup shows.
	 */
	private void showExchangeMenu() {
		if (exchangeMenu.isDisplayed()) {
			exchangeMenu.dismiss();
		} else {
			if (menuController.isShowing()) {
				menuController.dismiss();
			}
			exchangeMenu.show(findViewById(R.id.rl_pv_TopNavBar), exchangeItem);
		}
	}

	private void showPaymentMenu() {
		if (paymentTypeMenu.isShowing()) {
			paymentTypeMenu.dismiss();
		} else {
			if (menuController.isShowing()) {
				menuController.dismiss();
			}
			paymentTypeMenu.show(findViewById(R.id.linearLayoutContainer), selectedPaymentType);
		}
	}

	/**
	 * Back closes the open menu, then the exchange popup, and finishes the activity only when
	 * neither is showing; the event is always consumed.
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent keyEvent) {
		if (keycode == KeyEvent.KEYCODE_BACK) {
			if (sessionTimer != null &&  !sessionIdle) {
				sessionTimer.reset();
			}
			if (menuController.isShowing()) {
				menuController.dismiss();
			} else if (exchangeMenu.isDisplayed()) {
				exchangeMenu.dismiss();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keycode, keyEvent);
	}

	/**
	 * Pauses both quote sources rather than stopping them, so onResume and the loads can resume
	 * them.
	 */
	@Override
	protected void onPause() {
		try {
			super.onPause();
			if (quoteRefresher != null) {
				quoteRefresher.pause();
			}
			if (menuController.isShowing()) {
				menuController.dismiss();
			}
			if (quoteStream != null) {
				quoteStream.pause();
			}
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}

	/**
	 * Reconnects quoting, restores the account and starts the account load, which chains to the
	 * portfolio or derivative load. It also rebuilds the exchange list each time.
	 */
	@Override
	public void onResume() {
		try {
			super.onResume();
			// Reuses the application's stream; a missing one is created and stored unless the app
			// is exiting, in which case the activity closes at once.
			quoteStream = ((StockApplication) getApplication()).getQuoteStream();
			if (quoteStream == null ) {
				if (AppConfig.appExiting){
					finish();
					return;
				} else {
					quoteStream = new QuoteStream(prefs.getString("USER_NAME", ""),
							prefs.getString("ATP_USER_PARAM", ""));
					if (AppConfig.settings.isUserParamInBytes()) {
		 				quoteStream.setUserParamBytes(AppConfig.userParamBytes);
		 			}
					quoteStream.start();
					((StockApplication) getApplication()).setQuoteStream(quoteStream);
				}
			} else {
				if (quoteStream.isPaused()) {
					quoteStream.setListener(this);
					quoteStream.resume();
				}
			}
			quoteStream.setListener(this);
				
			MainActivity.appContext = this;
			if (sessionTimer != null) {
				if (sessionTimer.isPaused()) {
					sessionTimer.resume();
				}
			}

			userParam = prefs.getString("ATP_USER_PARAM", null);
			senderCode = prefs.getString("SENDER_CODE", null);

			// A new progress dialog per resume; the tasks show and dismiss this one.
			progressDialog = new ProgressDialog(this);

			AppConfig.loggedIn = true;
			// The global current account wins over the application's default, so an account picked
			// elsewhere carries over.
			if (AppConfig.currentAccount==null) {
				selectedAccount = stockApp.getTradeAccount();
				AppConfig.currentAccount = selectedAccount;
			} else {
				selectedAccount =  AppConfig.currentAccount;
			}

			// Collapses the row whose detail screen was opened before leaving, so the table does
			// not come back with a panel left open.
			if (expandedRowLayout != null && displayedHoldings != null && displayedHoldings.size() > expandedRowIndex) {
				PortfolioHolding holding = displayedHoldings.get(expandedRowIndex);
				if (holding.isExpanded()) {
					if (expandedRowLayout.getChildCount() != 1) {
						expandedRowLayout.removeViewAt(1);
					}
					holding.setExpanded(false);
				}
			}
			if (sessionTimer == null||(sessionTimer != null && !sessionTimer.isExpired())) {
				new LoadAccountTask().execute();
			}
			List<TradeAccount> tradeAccounts = ((StockApplication) getApplication()).getTradeAccounts();
			ImageView detailView = (ImageView) findViewById(R.id.detailViewImage);
			// The account picker is hidden when there is at most one account.
			if (tradeAccounts.size() <= 1) {
				detailView.setVisibility(View.GONE);
			}
			detailView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (sessionTimer != null &&  !sessionIdle) {
						sessionTimer.reset();
					}
					if (menuController.isShowing()) {
						menuController.dismiss();
					}
					Intent intent = new Intent();
					intent.putExtra("FILTER_BY_EXCHG", false);
					intent.putExtra("ACCOUNT_NO", selectedAccount.getAccountNo());
					intent.setClass(PortfolioActivity.this, SelectAccountActivity.class);
					startActivityForResult(intent, 1);
				}
			});
			// Placeholder size until a load resizes it to the holding count.
			expandedRows = new boolean[10];
			List<Map<String, Object>> initExchanges = new ArrayList<Map<String, Object>>();
			
			// Entry 0 is "all exchanges" with no image, then one entry per visible exchange with
			// its name and image id. The trade code is taken from getExchangeNames at the same
			// index, so the two lists must line up.
			try {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("PARAM_STR_TRD_EXCHG_CODE", allExchangeCode);
				map.put("PARAM_STR_EXCHG_NAME", getResources().getString(
						R.string.all_exchange_type_label));
				map.put("PARAM_INT_EXCHG_IMAGE_ID", null);
				initExchanges.add(map);
				Map<String, Integer> exchgImageMap = AppLogger.getExchangeImageIds();
				List<String> exchgKeys = AppLogger.getVisibleExchanges();
				for (int i = 0; i < exchgKeys.size(); i++) {
					String exchgCode = (String)AppLogger.getExchangeNames().get(i);
					String key = (String)exchgKeys.get(i);
					String exchgName = (String)AppLogger.getExchangeNameMap().get(key);
					map = new HashMap<String, Object>();
					map.put("PARAM_STR_TRD_EXCHG_CODE", exchgCode);
					map.put("PARAM_STR_EXCHG_NAME", exchgName);
					map.put("PARAM_INT_EXCHG_IMAGE_ID", exchgImageMap.get(key) == null ? null : exchgImageMap.get(key));
						
					initExchanges.add(map);
				}
				
				this.exchangeMenu.setExchanges(initExchanges);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The first resume selects the "all" entry; later resumes keep the user's choice.
			if (this.exchangeItem == null) {
				for (Map<String, Object> i: exchangeMenu.getExchanges()) {
					if (String.valueOf(i.get("PARAM_STR_TRD_EXCHG_CODE")).equalsIgnoreCase(allExchangeCode)) {
						exchangeItem = i;
						break;
					}
				}
			}
			this.exchangeTypeButton.setText(String.valueOf(exchangeItem.get("PARAM_STR_EXCHG_NAME")));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Recomputes market value, unrealised G/L and G/L percent of each displayed holding from the
	 * quotes, sorts by the unrealised key and then builds the rows on the UI thread.
	 */
	private class SortPortfolioTask extends AsyncTask<Void, Void, Void> {

		/**
		 * These carry values across loop iterations, but they are written to a holding only when a
		 * matching quote is found; a holding without a quote keeps its old values.
		 */
		private double marketValue = 0;
		private double unrealisedGl = 0;
		private float glPercent = 0;

		@Override
		protected void onPreExecute() {
			if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.setMessage(getResources()
						.getString(R.string.dialog_progress_sorting));
				if (!isFinishing()) {
					progressDialog.show();
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			for (int i = 0 ; i < displayedHoldings.size(); i++) {
				PortfolioHolding holding = displayedHoldings.get(i);
				// Quote symbols are normalized before comparing, and the first match ends the
				// search.
				for (StockQuote2 quote : quotes) {
					String stockCode = NumberFormatter.normalizeSymbol(quote.getSymbolCode());
					if (holding.getSymbolCode().equals(stockCode)) {
						
						//Compute for market value
						if (holding.getQtyOnHand() == 0 || (quote.getLastPrice() == 0 && quote.getPrevClose() == 0)) {
							// No market value when nothing is held or the quote has neither last
							// price nor previous close.
							marketValue = 0;
						}
						else {
							
							//Use the last done price if there is one, else the previous close, times the holding
							marketValue = (quote.getLastPrice()!= 0?quote.getLastPrice():quote.getPrevClose()) * holding.getQtyOnHand();
						}
						
						//Compute for unrealized G/L and G/L %
						if (holding.getQtyOnHand() > 0 && holding.getAvgBuyPrice() == 0 ||
								holding.getQtyOnHand() < 0 && holding.getAvgSellPrice() == 0 ||
								holding.getQtyOnHand() == 0 || 
								(quote.getLastPrice() == 0 && quote.getPrevClose() == 0)) {
							unrealisedGl = 0;
							glPercent = 0;
						}
						else {
							// Long example: qty 100, average buy 2.00, last 2.50, gives
							// denominator 200 and G/L (2.50 − 2.00) × 100 = 50. Short example: qty
							// −100, average sell 3.00, last 2.50, gives denominator 300 and G/L
							// (3.00 − 2.50) × 100 = 50.
							double denominator = 0;
							if (holding.getQtyOnHand() > 0) {
								denominator = holding.getAvgBuyPrice()* holding.getQtyOnHand();
								unrealisedGl = ((quote.getLastPrice()!= 0?quote.getLastPrice():quote.getPrevClose()) - holding.getAvgBuyPrice()) * holding.getQtyOnHand();
							}
							else {
								denominator = holding.getAvgSellPrice()*Math.abs(holding.getQtyOnHand());
								unrealisedGl = (holding.getAvgSellPrice() - (quote.getLastPrice()!= 0?quote.getLastPrice():quote.getPrevClose())) * Math.abs(holding.getQtyOnHand());
							}
							// glPercent is a plain ratio here, made a percent when it is stored.
							// The long example gives 50 / 200 = 0.25 (25%); the short one gives
							// 50 / 300 ≈ 0.1667.
							glPercent = (float)(unrealisedGl / denominator);
							
							// With charges deducted, a long position loses the buy charge on its
							// market value. A short position loses the sell charge on the absolute
							// market value, since a negative quantity gives a negative value; e.g.
							// a charge of 5 turns 50 / 200 into 45 / 200 = 0.225.
							if(AppConfig.settings.isDeductCharges()){								
								if (holding.getQtyOnHand() > 0) {
									double appliedBroker = DeviceUtil.getBuyCharge(marketValue);
									unrealisedGl -= appliedBroker;
									glPercent = (float)((unrealisedGl)/ denominator);
								}else{//if shortsell
									double shortsellBought = holding.getAvgSellPrice()*Math.abs(holding.getQtyOnHand());
									double appliedBroker = DeviceUtil.getSellCharge(Math.abs(marketValue));
									unrealisedGl -= appliedBroker;
									glPercent = (float)(unrealisedGl / (double)shortsellBought);									
								}								
							}
							
						}
						
						// Stored percent = ratio × 100, e.g. 0.25 is stored as 25.
						displayedHoldings.get(i).setMarketValue(marketValue);
						displayedHoldings.get(i).setGlPercent(glPercent * 100);
						displayedHoldings.get(i).setUnrealisedGl(unrealisedGl);
						
						break;
					}
				}
			}
			
			List<PortfolioHolding> pass=displayedHoldings;			
			sortPortfolio(pass, unrealisedSortKey, 1);
			displayedHoldings = pass;
			// doInBackground runs off the main thread, so the rows are posted to the UI thread;
			// addPortfolioRows then reads the sorted displayedHoldings.
			runOnUiThread(new Runnable() {
				public void run() {
					addPortfolioRows();
				}
				});
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

	}
	/**
	 * Fetches holdings for the selected account, then quotes for their symbols, copies volume,
	 * last price and previous close onto each holding, and builds the page for the requested mode
	 * on the UI thread.
	 */
	private class LoadPortfolioTask extends AsyncTask<Object, Void, List<PortfolioHolding>> {

		Exception loadError=null;
		int loadMode;

		@Override
		protected List<PortfolioHolding> doInBackground(Object... params) {

			// loadMode picks which page is built afterwards, while the request itself sends the
			// viewMode field as it is when this runs.
			loadMode = (Integer)params[0];

			Map<String, Object> clientData = new HashMap<String, Object>();
			
			// No account means no request; the task returns null with no error recorded.
			if (selectedAccount != null) {
				if (AppConfig.settings.isUserParamInBytes()) {
					clientData.put("USERPARAMINBYTE", AppConfig.userParamBytes);
				} else {
					clientData.put("USERPARAM", userParam);
				}
				clientData.put("SENDER_CODE", senderCode);
				clientData.put("BROKER_CODE", selectedAccount.getBrokerCode());
				clientData.put("ACCOUNT_NO", selectedAccount.getAccountNo());
				clientData.put("BRANCH_CODE", selectedAccount.getBranchCode());
				clientData.put(ListState.VIEW_MODE, viewMode);
				String responseString=null;
				
				try{
					// One call plus up to maxRetries retries while the reply is null; e.g. a
					// maxRetries of 3 allows at most 4 calls before the error is thrown.
					responseString = ApiClient.fetchHoldings(clientData);
					
					// retry if fail to get portfolio holdings
					while ((retryCount < AppConfig.maxRetries) && (responseString == null)) {
						retryCount += 1;
						responseString = ApiClient.fetchHoldings(clientData);
					}
					retryCount = 0;
					if(responseString == null){
						throw new Exception("ERROR_1023-Fail To Retrieve Portfolio.\nPlease try again later.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
					}
					
					portfolioHoldings = ResponseParser.parseHoldings(responseString);

					String[] symbolCodes = extractSymbolCodes(portfolioHoldings);

					// The derivative refresher is paused while the one-off quote snapshot is
					// fetched.
					if (quoteRefresher != null) {
						if (!quoteRefresher.isPaused()) {
							quoteRefresher.pause();
						}
					}
					responseString = QcHttpConnectUtil.getImageQuote(symbolCodes, 0);
					
					// retry if fail to get quotes
					while ((retryCount < AppConfig.maxRetries) && (responseString == null)) {
						retryCount += 1;
						responseString = QcHttpConnectUtil.getImageQuote(symbolCodes, 0);
					}
					retryCount = 0;
					if(responseString == null){
						throw new Exception("ERROR_1035-Fail To Get Quote Details.\nPlease try again later.\nThanks.");
					}
					
					
					if (responseString != null) {
						quotes = QuoteParser.parseQuotes(responseString);
					}
					// A holding matches a quote by its raw or its normalized symbol; unmatched
					// holdings keep their old prices.
					for (PortfolioHolding holding : portfolioHoldings) {
						String symbolCode = holding.getSymbolCode();
						for (StockQuote2 quote : quotes) {
							if (symbolCode.equals(quote.getSymbolCode())||										
									symbolCode.equals(NumberFormatter.normalizeSymbol(quote.getSymbolCode()))) {
								holding.setVolume(quote.getVolume());
								holding.setLastDone(quote.getLastPrice());
								holding.setPrevClose(quote.getPrevClose());
								break;
							}
						}
					}
					return portfolioHoldings;
					 
				} catch (FailedAuthenicationException e) {
					// Session lost: polling and the login's quote streamer are stopped, and
					// onPostExecute shows the expiry message instead of data.
					sessionLost = true;
					LoadingIndicator pollingThread = LoginActivity.pollingThread;
					if (pollingThread!=null) {
						pollingThread.stop();
					}
					QuoteRefresher2 quoteRefresher = LoginActivity.quoteStreamer; 
					if (quoteRefresher!=null) {
						quoteRefresher.stop();
					}
					loadError = e;
				} catch (Exception e) {
					loadError = e;
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				refreshButton.setEnabled(false);
				progressDialog.setMessage(getResources().getString(
						R.string.dialog_progress_loading));
				if (!isFinishing()) {
					progressDialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Runs on the UI thread. It clears accountChanged whatever the result, so page swipes can
		 * reload again.
		 */
		protected void onPostExecute(List<PortfolioHolding> result) {
			super.onPostExecute(result);
			accountChanged = false;
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (sessionLost) {
					showEncryptionKeyExpired();
					return;
				}
				if (loadError != null) {
					errorDialog.setMessage(loadError.getMessage());
					// On a load failure, OK also closes the screen.
					errorDialog.setButton(getResources().getString(R.string.dialog_button_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									finish();
								}
							});
					if (!isFinishing()) {
						errorDialog.show();
					}
					loadError = null;
				} else {
					// Filters by the current exchange and payment type, passing viewMode as the
					// exchange type to match, so only holdings whose type equals 1 or 0 appear on
					// the matching page.
					displayedHoldings = filterPortfolio(result, exchangeCode, viewMode, selectedPaymentType);
					expandedRows = new boolean[result.size()];
					// The listener is reattached, creating the stream if the application lost it,
					// so status messages keep reaching quoteHandler.
					quoteStream = ((StockApplication) getApplication()).getQuoteStream();
					if (quoteStream == null ) {
						if (AppConfig.appExiting){
							finish();
							return;
						} else {
							quoteStream = new QuoteStream(prefs.getString("USER_NAME", ""),
									prefs.getString("ATP_USER_PARAM", ""));
							if (AppConfig.settings.isUserParamInBytes()) {
				 				quoteStream.setUserParamBytes(AppConfig.userParamBytes);
				 			}
							quoteStream.start();
							((StockApplication) getApplication()).setQuoteStream(quoteStream);
						}
					} 
					quoteStream.setListener(PortfolioActivity.this);
					if (result != null) {
						portfolioLoaded = true;
						// Mode 1 goes through SortPortfolioTask, which recomputes from quotes;
						// mode 0 builds realised rows directly from the parsed values.
						if (loadMode == 1) {
							if (sessionTimer == null||(sessionTimer != null && !sessionTimer.isExpired())) {
								startUnrealisedLoad(displayedHoldings);
							}						
						} else {
							// block to distinguish if display content are for Unrealize or Realize P/L 
							if (sessionTimer == null||(sessionTimer != null && !sessionTimer.isExpired())) {
								buildRealisedRows(displayedHoldings);
							}						
						}
					}
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (refreshButton != null) {
						refreshButton.setEnabled(true);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * All the work happens in the constructor, on the calling (UI) thread: it builds one realised
	 * row and appends it to activeTable, so rows appear in construction order. The background step
	 * returns null.
	 */
	private class RealisedRowTask extends AsyncTask<View, Void, String> {

		public RealisedRowTask(final PortfolioHolding currentHolding, int index) {


				TableRow row = new TableRow(PortfolioActivity.this);
			
				// The id is the holding's index in displayedHoldings, used by every handler on
				// this row.
				row.setId(index);
				row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				row.setWeightSum(1);
				LayoutInflater inflater = (LayoutInflater) getLayoutInflater();
				View convertView = inflater.inflate(R.layout.realise_row, null);
				LinearLayout rowLayout = (LinearLayout) convertView.findViewById(R.id.rowLayout);				
				TextView nameLabel = (TextView) convertView.findViewById(R.id.nameLabel);
				
				if (AppConfig.settings.useSymbolCode()) {
					nameLabel.setText(currentHolding.getSymbolCode());
				} else {
					nameLabel.setText(currentHolding.getStockCode());
				}
				
				final TextView plLabel = (TextView) convertView.findViewById(R.id.realise_pl);
				
				TextView plPercentLabel = (TextView) convertView.findViewById(R.id.realise_plPercent);
				// Tapping the percent label opens the detail screen, like the amount label below.
				plPercentLabel.setText(""+ NumberFormatter.formatPercent(currentHolding.getRealisedGlPercent()));
				plPercentLabel.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							if (sessionTimer != null && !sessionIdle) {
								sessionTimer.reset();
							}
							expandedRowLayout = rowLayout;
							expandedRowIndex = row.getId();
							
							int rowID = row.getId();
							PortfolioHolding holding = displayedHoldings.get(rowID);
							orderDetails = new HashMap<String, String>();
							orderDisplaySeq = new ArrayList<String>();
							if (viewMode == 1) {
								fillUnrealisedOrderDetails(holding, rowID);
							} else {
								fillRealisedOrderDetails(holding, rowID);
							}
							
							Intent intent = new Intent();
							intent.putExtra("SYMBOL_CODE", holding.getSymbolCode());
							intent.putExtra("STOCK_CODE", holding.getStockCode());
							intent.putExtra("ORDER_DETAILS", orderDetails);
							intent.putExtra("ORDER_DISPLAY_SEQ", orderDisplaySeq);
							intent.putExtra("ORDER_DETAIL_TYPE", 2);
							intent.putExtra("LOT_SIZE", String.valueOf(holding.getLotSize()));
							intent.setClass(PortfolioActivity.this, OrderDetailActivity.class);
							
							startActivity(intent);
						
						}
						
						
					});

				plLabel.setText("" + NumberFormatter.formatAmount(currentHolding.getRealisedGl(), null));
				plLabel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (sessionTimer != null &&  !sessionIdle) {
							sessionTimer.reset();
						}
						expandedRowLayout = rowLayout;
						expandedRowIndex = row.getId();

						int rowID = row.getId();
						// Bounds check, so a row left over from an older, longer list opens
						// nothing.
						if (rowID < displayedHoldings.size()) {
							PortfolioHolding holding = displayedHoldings.get(rowID);
							orderDetails = new HashMap<String, String>();
							orderDisplaySeq = new ArrayList<String>();
							if (viewMode == 1) {
								fillUnrealisedOrderDetails(holding, rowID);
							} else {
								fillRealisedOrderDetails(holding, rowID);
							}
							
							Intent intent = new Intent();
							intent.putExtra("SYMBOL_CODE", holding.getSymbolCode());
							intent.putExtra("STOCK_CODE", holding.getStockCode());
							intent.putExtra("ORDER_DETAILS", orderDetails);
							intent.putExtra("ORDER_DISPLAY_SEQ", orderDisplaySeq);
							intent.putExtra("ORDER_DETAIL_TYPE", 2);
							intent.putExtra("LOT_SIZE", String.valueOf(holding.getLotSize()));
							intent.setClass(PortfolioActivity.this, OrderDetailActivity.class);
							startActivity(intent);
						}
					}
				});
				row.addView(convertView);	
	
					
				// Expand panel filled with realised figures; tapping it forwards to the amount
				// label's detail action.
				View convertView2 = inflater.inflate(R.layout.portfolio_expand_row, null);
				convertView2.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (sessionTimer != null &&  !sessionIdle) {
							sessionTimer.reset();
						}
						plLabel.performClick();
					}
				});
				fillRealisedExpandRow(convertView2, currentHolding);

				row.setOnClickListener(new OnClickListener() {

					@SuppressLint("ResourceType")
					@Override
					public void onClick(View v) {

						if (sessionTimer != null &&  !sessionIdle) {
							sessionTimer.reset();
						}
						PortfolioHolding holding = displayedHoldings.get(row.getId());
						if (!holding.isExpanded()) {
							if (rowLayout.getChildCount() == 1) {
								rowLayout.addView(convertView2);
							}
							if (row.getId() < expandedRows.length) {
								expandedRows[row.getId()] = true;
							}
							holding.setExpanded(true);

						} else {
							// check if row has been expanded
							if (rowLayout.getChildCount() > 1) {
								rowLayout.removeViewAt(1);
							}
							if (row.getId() < expandedRows.length) {
								expandedRows[row.getId()] = false;
							}
							holding.setExpanded(false);
						}
					}
				});
				
				// Restores the panel of a holding that was expanded before this rebuild.
				if (index < expandedRows.length) {
					expandedRows[index] = currentHolding.isExpanded();
				}
				if (currentHolding.isExpanded()) {
					rowLayout.addView(convertView2);
				}
				
				activeTable.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));	
		
		}

		@Override
		protected String doInBackground(View... params) {

			return null;

		}
	}

	/**
	 * Clears the realised page table, sorts the list in place by the realised key and appends one
	 * row per holding through RealisedRowTask. The dialog is shown and dismissed inside this call
	 * only if it was not already up.
	 */
	private void buildRealisedRows(List<PortfolioHolding> portfolios) {
		boolean uninitiallised = false;
		try {

			if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.setMessage(getResources().getString(
						R.string.dialog_progress_loading));
				if (!isFinishing()) {
					progressDialog.show();
				}
				uninitiallised = true;
			}
			// Page 1 of the portfolio pager must already exist.
			this.activeTable = (TableLayout) this.portfolioPager.getChildAt(1).findViewById(R.id.portfolioTable);
			this.activeTable.removeAllViews();

			sortPortfolio(portfolios, realisedSortKey, 0);

			int index = 0;
			for (PortfolioHolding holding : portfolios) {
				RealisedRowTask realisedTask = new RealisedRowTask(holding, index);
				realisedTask.execute();
				index += 1;
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		try {
			if (uninitiallised) {

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Fetches the trading limit for the selected account, then decides the layout (derivative or
	 * portfolio), sets up the pager adapter once, and starts the matching data load.
	 */
	private class LoadAccountTask extends AsyncTask<Void, Void, String> {

		Exception loadError=null;

		@Override
		protected String doInBackground(Void... params) {
			try {
				Map<String, Object> clientData = new HashMap<String, Object>();
				if (AppConfig.settings.isUserParamInBytes()) {
					clientData.put("USERPARAMINBYTE", AppConfig.userParamBytes);
				} else {
					clientData.put("USERPARAM", userParam);
				}
				clientData.put("SENDER_CODE", senderCode);
				// Falls back to the global or the application account when none is selected yet,
				// storing the result globally.
				if (selectedAccount==null) {
					if (AppConfig.currentAccount==null) {
						selectedAccount = stockApp.getTradeAccount();
						AppConfig.currentAccount = selectedAccount;
					} else {
						selectedAccount =  AppConfig.currentAccount;
					}
				}

				clientData.put("ACCOUNT_NO", selectedAccount.getAccountNo());
				clientData.put("CLIENT_CODE", selectedAccount.getClientCode());
				clientData.put("BROKER_CODE", selectedAccount.getBrokerCode());
				clientData.put("BRANCH_CODE", selectedAccount.getBranchCode());
				clientData.put("EXCHANGE_CODE", selectedAccount.getExchangeCode());
				// Accounts of type "B" also send payment type CUT and the base currency.
				if (selectedAccount.getAccountType().equalsIgnoreCase("B")) {
					clientData.put("PAYMENT_TYPE", "CUT");
					clientData.put("PAYMENT_CURRENCY", AppConfig.getBaseCurrency());
				}
				String responseString=null;
				try {
					responseString = ApiClient.fetchTradeLimit(clientData);
					
					// Both error counters are zeroed after the first call, so the thresholds below
					// are judged on the values the counters hold after the retry loop.
					AppConfig.networkErrorCount =0;
					AppConfig.sessionErrorCount = 0;
					
					// retry if fail to get trade limit
					while ((retryCount < AppConfig.maxRetries) && (responseString == null)) {
						retryCount += 1;
						responseString = ApiClient.fetchTradeLimit(clientData);
					}
					retryCount = 0;
					if(responseString == null){
						
						// When every attempt failed, the error text is chosen by which counter
						// reached maxRetries first: network, then session, else a generic
						// trade-limit error.
						if(AppConfig.networkErrorCount >= AppConfig.maxRetries){
							throw new Exception("ERROR_9983-Network connection interrupted, please check your network and try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks."); 
							
						}else if(AppConfig.sessionErrorCount >= AppConfig.maxRetries){
							
							throw new Exception("ERROR_9982-Sorry. We have lost your session, please try to login again"); 
							
						}else{
							throw new Exception("ERROR_1014-Fail To Get Trade Limit.\nPlease try again later.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");							
						}
						
						
					}
					

				} catch (FailedAuthenicationException e) {
					sessionLost = true;
					LoginActivity.pollingThread.stop();
					LoginActivity.quoteStreamer.stop();
				} catch (Exception ee) {
					loadError = ee;
				}
				return responseString;

			} catch (Exception e) {
				e.printStackTrace();
				loadError = e;
			}
			return null;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				progressDialog.setMessage(getResources().getString(
						R.string.dialog_progress_loading));
				if (!isFinishing()) {
					progressDialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// A lost session only shows the expiry dialog, and no layout is chosen.
				if (sessionLost) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					showEncryptionKeyExpired();
					return;
				}
				if ((result != null) && (loadError == null)) {

					if (selectedAccount != null) {
						// Format the trading acc # as branchCode - DematAccNo
						String account_no = selectedAccount.getBranchCode() + " - "
								+ selectedAccount.getAccountNo();

						// Check if the Selected Account is included in the List of Exchange where
						// this should have Derivative Holdings
						isDerivativeExchange = isInSymbolList(selectedAccount
								.getExchangeCode());

						// For non-derivative exchanges the header gets the limit: one amount in
						// brackets, or, when detailed limits are enabled, the "Trading Limit" and
						// "Cash" values on a new line.
						if (!DeviceUtil.isDerivative(selectedAccount.getExchangeCode())) { 
							if (!AppConfig.settings.isTradeLimitDetailed()) {
								// The reply is parsed to a double and formatted with pattern 0.00,
								// e.g. 1234.5 becomes "1234.50" after the base currency; a
								// non-numeric reply throws and is caught below.
								double cash_limit = Double.parseDouble(ResponseParser
										.parseTradeLimitValue(result));
								account_no += " ("
										+ AppConfig.getBaseCurrency()
										+ " "
										+ NumberFormatter.formatFixed(cash_limit,
												"0.00") + ")";
							} else {
								Map<String, String> limitMap = new HashMap<String, String>();
								limitMap = ResponseParser.parseKeyValues(result);
								
								// labelled trading limit and net cash
								String MyAccountLimit=getResources().getString(R.string.trade_limit_trading_short)+": ";
								MyAccountLimit+=AppConfig.getBaseCurrency()
										+ " "
										+ NumberFormatter.formatAmount(Double
												.parseDouble((String) limitMap
														.get("Trading Limit")),
												"0.00");
											
								String CashLimit=getResources().getString(R.string.trade_limit_net_cash)+ ": ";
								CashLimit+= AppConfig.getBaseCurrency() + " "
												+ NumberFormatter.formatAmount(Double
														.parseDouble(limitMap
																.get("Cash")),
														"0.00");
																						
								account_no += "\n("
										+ MyAccountLimit + ", "
										+ CashLimit + ")";
							}
						}

						accountNoLabel.setText(account_no);
						clientNameLabel.setText(selectedAccount.getClientName());
					}
					
					// Derivative accounts hide both filters, relabel the tabs as virtual P/L and
					// summary, and show the derivative pager instead of the portfolio one.
					if(isDerivativeExchange){
						
						//GET SUMMARY TABLE
						exchangeTypeButton.setVisibility(View.GONE);
						paymentTypeButton.setVisibility(View.GONE);
						leftTab.setText(virtualPlLabel);
						rightTab.setText(summaryLabel);
						
						derivativePager.setVisibility(View.VISIBLE);
						portfolioPager.setVisibility(View.GONE);
						
						if(derivativePager.getAdapter() == null){
							// set up the derivative pager adapter
							derivativeAdapter = new PagerAdapter() {
								
								@Override
								public Object instantiateItem(ViewGroup container, final int position) {
									LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									 
									//called when created
									View viewHolder = null;
									TableRow row;
									// Page 0 gets one key label row per entry of
									// virtualpl_field_list. refreshDerivativeValues later adds the
									// value rows in the same order beside them.
									if (position == 0) {
										viewHolder = inflater.inflate(R.layout.derivative_virtual_pl, container, false);
										TableLayout activeTable = (TableLayout) viewHolder.findViewById(R.id.keyTable);
										String[] keys = getResources().getStringArray(R.array.virtualpl_field_list);
										for (int i = 0; i < keys.length; i++) {
											row = new TableRow(PortfolioActivity.this);
											row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
													LayoutParams.WRAP_CONTENT));
											LayoutInflater inflater2 = (LayoutInflater) getLayoutInflater();
											View convertView = inflater2.inflate(R.layout.order_list_item, null);
											TextView itemLabel = (TextView) convertView.findViewById(R.id.orderItemLabel);
											itemLabel.setText(keys[i]);
											row.addView(convertView);
											activeTable.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT,
													LayoutParams.WRAP_CONTENT));
										}
									} else if (position == 1) {
										// Page 1 is only inflated here; populateDerivativeSummary
										// fills its table.
										viewHolder = inflater.inflate(R.layout.derivative_summary_table, container, false);
										
									}
									
									((ViewPager) container).addView(viewHolder);
									return viewHolder;	
									
								}
								
								@Override
								public boolean isViewFromObject(View arg0, Object arg1) {
									// Page roots are expected to be LinearLayouts; the object
									// returned by instantiateItem is the view itself.
									return arg0 == ((LinearLayout) arg1);
								}
								
								@Override
								public int getCount() {
									return 2;
								}
								
							};
							derivativePager.setAdapter(derivativeAdapter);
						}						
						// List mode builds the rows of both derivative pages from scratch.
						if (sessionTimer == null||(sessionTimer != null && !sessionTimer.isExpired())){
							new LoadDerivativeTask().execute(modeSummaryList);
						}
						
					}else{
						// Ordinary accounts restore the filters, with the payment button only when
						// payment types exist, and the unrealised/realised tab labels.
						exchangeTypeButton.setVisibility(View.VISIBLE);
						if (paymentTypes.size() > 0) {
							paymentTypeButton.setVisibility(View.VISIBLE);
						}
						leftTab.setText(unrealisedLabel);
						rightTab.setText(realisedLabel);
						portfolioPager.setVisibility(View.VISIBLE);
						derivativePager.setVisibility(View.GONE);
						
						if(portfolioPager.getAdapter() == null){
							// set up the portfolio pager adapter
							portfolioAdapter = new PagerAdapter() {
								
								@Override
								public Object instantiateItem(ViewGroup container, final int position) {
									System.out.println("instantiateItem: " + position);
									LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									View viewHolder = inflater.inflate(R.layout.portfolio_table, container, false);
									// Both pages share one layout. The second column is titled
									// market value on page 0 and G/L on page 1; the name column
									// reads "code" when symbol codes are shown.
									if (AppConfig.settings.useSymbolCode()) {
										TextView nameLabel = (TextView) viewHolder.findViewById(R.id.tv_namelabel);
										nameLabel.setText(getResources().getString(R.string.ord_title_code));
									}
									if (position == 0) {
										TextView titleSecondColumn = (TextView) viewHolder.findViewById(R.id.titleSecondColumn);
										titleSecondColumn.setText(marketValueLabel);
									} else {
										TextView titleSecondColumn = (TextView) viewHolder.findViewById(R.id.titleSecondColumn);
										titleSecondColumn.setText(glLabel);
									}
									TextView titleThirdColumn = (TextView) viewHolder.findViewById(R.id.titleThirdColumn);
									titleThirdColumn.setText(glPercentLabel);
									((ViewPager) container).addView(viewHolder);
									
									// The sort headers are wired as each page is created, because
									// they belong to that page's view.
									bindSortListeners(position);
									
									return viewHolder;
								}
								
								@Override
								public boolean isViewFromObject(View arg0, Object arg1) {
									return arg0 == ((LinearLayout) arg1);
								}
								
								@Override
								public int getCount() {
									return 2;
								}
								
							};
							portfolioPager.setAdapter(portfolioAdapter);
						}
						
						if (sessionTimer == null||(sessionTimer != null && !sessionTimer.isExpired())){
							new LoadPortfolioTask().execute(viewMode);
						}
					}

				} else {
					// A session timeout is recognised only by an exact match with the ERROR_9982
					// text thrown above; any other message gets the ordinary buttons.
					boolean isSessionTimeout = loadError.getMessage()
							.equalsIgnoreCase("ERROR_9982-Sorry. We have lost your session, please try to login again");
					setDialogButtons(errorDialog, loadError.getMessage(), isSessionTimeout);
					if (!PortfolioActivity.this.isFinishing()) {
						errorDialog.setCanceledOnTouchOutside(false);
						errorDialog.show();
					}
					loadError = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Loads derivative holdings, a quote snapshot for their codes and the account summary into a
	 * fresh DerivativeData, then renders it in the requested mode and points the shared refresher
	 * at the codes.
	 */
	private class LoadDerivativeTask extends AsyncTask<Integer, Void, DerivativeData> {

		private int loadMode;
		Exception loadError=null;

		@Override
		protected DerivativeData doInBackground(Integer... mode) {
			
			loadMode = mode[0];
			Map<String, Object> clientData = new HashMap<String, Object>();
			// Rebuilt before the request, so a failed load leaves the map empty.
			stockIndexMap = new HashMap<String, Integer>(); 
			if (selectedAccount != null) {
				if (AppConfig.settings.isUserParamInBytes()) {
					clientData.put("USERPARAMINBYTE", AppConfig.userParamBytes);
				} else {
					clientData.put("USERPARAM", userParam);
				}
				clientData.put("SENDER_CODE", senderCode);
				clientData.put("BROKER_CODE", selectedAccount.getBrokerCode());
				clientData.put("ACCOUNT_NO", selectedAccount.getAccountNo());
				clientData.put("BRANCH_CODE", selectedAccount.getBranchCode());
				clientData.put("EXCHANGE_CODE", selectedAccount.getExchangeCode());
				String responseString=null;
				
				try {
					
					// A new object on every load; derivativeHandler and onQuotesReceived then work
					// on this one.
					derivativeData = new DerivativeData();
					responseString = ApiClient.fetchDerivativeHoldings(clientData);
					
					// retry if fail to get derivative holdings
					while ((retryCount < AppConfig.maxRetries) && (responseString == null)) {
						retryCount += 1;
						responseString = ApiClient.fetchDerivativeHoldings(clientData);
					}
					retryCount = 0;
					
					if(responseString == null){
						throw new Exception("ERROR_1023-Fail To Retrieve Portfolio.\nPlease try again later.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
					}
					
					derivativeSummaries = ResponseParser
							.parseDerivativeHoldings(responseString);
					derivativeData.setSummaries(derivativeSummaries);
					
					//build codes to fetch quotes
					stockCodes = new String[derivativeSummaries.size()];
					// Position i ties stockCodes, stockIndexMap and derivativeSummaries together;
					// applyQuotes depends on this.
					for (int i = 0; i < derivativeSummaries.size(); i++) {
						stockCodes[i] = derivativeSummaries.get(i).getStockCode();
						//add here to handle quotes
						stockIndexMap.put(derivativeSummaries.get(i).getStockCode(), i);
					}
					
					
					if (quoteRefresher != null && !quoteRefresher.isPaused()) {
						quoteRefresher.pause();
					}
					
					responseString = QcHttpConnectUtil.getImageQuote(stockCodes, 0);
					
					// retry if fail to get quotes
					while ((retryCount < AppConfig.maxRetries) && (responseString == null)) {
						retryCount += 1;
						responseString = QcHttpConnectUtil.getImageQuote(stockCodes, 0);
					}
					retryCount = 0;
					if(responseString == null){
						throw new Exception("ERROR_1035-Fail To Get Quote Details.\nPlease try again later.\nThanks.");
					}
					
					// An empty reply skips the quote merge and the summaries keep their parsed
					// prices.
					if (responseString.length() > 0) {
						quotes = QuoteParser.parseQuotes(responseString);
						applyQuotes(quotes);
					}
					//get derivative summary
					responseString = ApiClient.fetchDerivativeSummary(clientData);
					
					// retry if fail to get derivative summary
					while ((retryCount < AppConfig.maxRetries) && (responseString == null)) {
						retryCount += 1;
						responseString = ApiClient.fetchDerivativeSummary(clientData);
					}
					retryCount = 0;
					
					if(responseString == null){
						throw new Exception("ERROR_1023-Fail To Retrieve Portfolio.\nPlease try again later.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
					}
					
					// The summary totals come from a separate request with the same client data
					// and retry rule.
					summaryInfo = ResponseParser.parseDerivativeSummary(responseString);
					derivativeData.setSummaryInfo(summaryInfo);
					derivativeData.refresh();
					return derivativeData;
				} catch (FailedAuthenicationException e) {
					sessionLost = true;
					LoadingIndicator pollingThread = LoginActivity.pollingThread;
					if (pollingThread!=null) {
						pollingThread.stop();
					}
					QuoteRefresher2 quoteRefresher = LoginActivity.quoteStreamer; 
					if (quoteRefresher!=null) {
						quoteRefresher.stop();
					}
				} catch (Exception e) {
					// a failed load leaves the derivative view unchanged
					loadError = e;
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				progressDialog.setMessage(getResources().getString(
						R.string.dialog_progress_loading));
				if (!isFinishing()) {
					progressDialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void onPostExecute(DerivativeData result) {
			super.onPostExecute(result);
			// Runs on the UI thread: with data it renders both pages in loadMode, and with an
			// error it shows the dialog without closing the screen.
			if (result != null) {
				result.setMode(loadMode);
				refreshDerivativeValues(result);
				populateDerivativeSummary(result);
			} else if (loadError != null) {
				setDialogButtons(errorDialog, loadError.getMessage(), false);
				if (!isFinishing()) {
					errorDialog.show();
				}
				loadError = null;
			}
			// The shared quote refresher is taken from the application, or started with the new
			// stock codes at REFRESH_RATE (default 5). It then gets the current codes and is
			// resumed if paused, else refreshes at once.
			quoteRefresher = ((StockApplication) getApplication()).getQuoteRefresher();
			// When the app is exiting the activity closes before the refresher is touched.
			if (quoteRefresher == null) {
				if (AppConfig.appExiting) {
					finish();
					return;
				} else {
					int refreshInterval = prefs.getInt("REFRESH_RATE", 5);
					quoteRefresher = new QuoteRefresher2(AppConfig.qcSession.getServer(), stockCodes, refreshInterval);
					quoteRefresher.start();
					((StockApplication) getApplication()).setQuoteRefresher(quoteRefresher);
				}
			}
			
			// The refresher always gets the latest codes. A paused one is resumed; a running one
			// polls at once, so prices follow the new load.
			quoteRefresher.setListener(PortfolioActivity.this);
			quoteRefresher.setStockCodes(stockCodes);
			if (quoteRefresher.isPaused()) {
				quoteRefresher.resume();
			} else {
				quoteRefresher.refreshNow();
			}
			if (!isFinishing()) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}

	}

	/**
	 * Re-filters the full holding list with the new payment type and rebuilds the current page. A
	 * null type leaves the button text as it was but lets every holding through.
	 */
	@Override
	public void onPaymentTypeSelected(String type) {
		selectedPaymentType = type;
		if (selectedPaymentType != null) {
			paymentTypeButton.setText(type);
		}
		displayedHoldings = filterPortfolio(portfolioHoldings, exchangeCode, viewMode, selectedPaymentType);
		if (viewMode == 1) {
			if (sessionTimer == null||(sessionTimer != null && !sessionTimer.isExpired())){
				startUnrealisedLoad(displayedHoldings);
			}			
		} else {
			if (sessionTimer == null||(sessionTimer != null && !sessionTimer.isExpired())){
				buildRealisedRows(displayedHoldings);
			}
		}
	}

	/**
	 * Stores the chosen exchange entry, shows its name, then re-filters and rebuilds the current
	 * page just as a payment-type change does.
	 */
	@Override
	public void onSelectionChanged(Map<String, Object> exchange, Sector sector) {
		if (sessionTimer != null &&  !sessionIdle) {
			sessionTimer.reset();
		}
		exchangeItem = exchange;
		exchangeCode = String.valueOf(exchangeItem.get("PARAM_STR_TRD_EXCHG_CODE"));
		exchangeTypeButton.setText(String.valueOf(exchangeItem.get("PARAM_STR_EXCHG_NAME")));
		displayedHoldings = filterPortfolio(portfolioHoldings, exchangeCode, viewMode, selectedPaymentType);
		if (viewMode == 1) {
			if (sessionTimer == null||(sessionTimer != null && !sessionTimer.isExpired())){
				startUnrealisedLoad(displayedHoldings);
			}			
		} else {
			if (sessionTimer == null||(sessionTimer != null && !sessionTimer.isExpired())){
				buildRealisedRows(displayedHoldings);
			}
		}
	}

	/**
	 * Only passes the status to quoteHandler, so the session checks and dialogs run on the
	 * activity's thread.
	 */
	@Override
	public void onStatusReceived(List<String> streamerError) {
		Message msg = quoteHandler.obtainMessage();
		msg.obj = streamerError;
		quoteHandler.sendMessage(msg);
	}

	/**
	 * Quotes are used only for derivative accounts: they are merged into the summaries and totals,
	 * and the table update is handed to derivativeHandler.
	 */
	@Override
	public void onQuotesReceived(List<StockQuote2> quotes) {
		if (isDerivativeExchange) {
			this.quotes = quotes;
			applyQuotes(quotes);
			derivativeData.refresh();
			Message msg = derivativeHandler.obtainMessage();
			msg.obj = quotes;
			derivativeHandler.sendMessage(msg);
		}
	}

	/**
	 * Every returning result sets accountChanged, including the derivative detail screen (request
	 * 2). Only an OK from the account picker (request 1) changes the account.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		accountChanged = true;
		Bundle _data;
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			_data = data.getExtras();
			String acctNo = _data.getString("ACCOUNT_NO");
			String brCode = _data.getString("BRANCH_CODE");
			StockApplication stockApplication = (StockApplication)this.getApplication();
			for (TradeAccount account : stockApplication.getTradeAccounts()) {
				// The account is found by both number and branch code; it becomes the selection on
				// the application and in the global state.
				if (account.getAccountNo().equals(acctNo) && account.getBranchCode().equals(brCode)) {
					this.selectedAccount = account;
					stockApplication.setTradeAccount(this.selectedAccount);
					AppConfig.currentAccount = this.selectedAccount;
					// save the selected account with its trade exchange
					String exchangeCode = null;
			 		String tradePrefExch = null;
			 		// The first exchange whose trade code equals the account's exchange supplies
			 		// both codes saved with the account; with no match both are saved as null.
			 		for (Exchange e: stockApplication.getExchanges()) {
			 			if (e.getTradeExchangeCode() != null && this.selectedAccount.getExchangeCode().equals(e.getTradeExchangeCode())) {
			 				exchangeCode = e.getExchangeCode();
			 				tradePrefExch = e.getTradeExchangeCode();
			 				break;
			 			}
			 		}
			 		Map<String, String> clientData = new HashMap<String, String>();
			 		clientData.put("EXCHANGE_CODE", exchangeCode);
			 		clientData.put("ACCOUNT_NO", this.selectedAccount.getAccountNo());
			 		clientData.put("BranchCode", this.selectedAccount.getBranchCode());    	            	
			 		clientData.put("TRADE_PREFERENCE_EXCHG_CODE", tradePrefExch);                	
			 		clientData.put("TRADE_EXCHANGE_CODE", tradePrefExch);
			 		AppConfig.saveSettings(this, this.prefs, clientData);
			 		clientData.clear();
			 		// Returns to the unrealised tab. accountChanged stops that page change from
			 		// starting a load, and onResume's account load then reloads the data.
			 		this.viewMode = 1;
			 		highlightTab(this.leftTab);
			 		this.portfolioPager.setCurrentItem(0);
			 		this.derivativePager.setCurrentItem(0);
					break;
				}
			}
		}
	}


}

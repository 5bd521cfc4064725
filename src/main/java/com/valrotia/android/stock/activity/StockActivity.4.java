package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.FailedAuthenicationException;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.QuoteStream;
import com.valrotia.android.stock.QuoteRefresher2;
import com.valrotia.android.stock.custom.MainActivity;
import com.valrotia.android.stock.custom.WatchlistMenu;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.android.stock.model.DepthLevel;
import com.valrotia.android.stock.model.StockInfo;
import com.valrotia.android.stock.model.StockQuote2;
import com.valrotia.android.stock.util.ApiClient;
import com.valrotia.android.stock.util.NumberFormatter;
import com.valrotia.android.stock.util.DeviceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ph.com.utrade.stock.R;

public class StockActivity extends MainActivity implements View.OnTouchListener, QuoteRefresher2.QuoteListener, QuoteStream.QuoteListener, WatchlistMenu.WatchlistMenuListener {

	public static int chartDuration;
	public static boolean hasExtraTab;

	private ProgressDialog progressDialog;
	private ProgressDialog progressDialog2;

	private ScrollView scrollView;

	private QuoteRefresher2 quoteFeed;
	private QuoteStream quoteStreamer;
	private TextView lastLabel;
	private TextView changeText;
	private TextView changePercentText;
	private TextView changePercentLabel;
	private TextView bidSizeLabel;
	private TextView bidLabel;
	private TextView askLabel;
	private TextView askSizeLabel;
	private TextView volumeLabel;
	private TextView changeLabel;
	private TextView changeLabel2;
	private TextView openLabel;
	private TextView epsLabel;
	private TextView pbvLabel;
	private TextView ratingLabel;

	private ImageView arrowImage;
	private TextView companyNameLabel;

	private LinearLayout chartRow;
	private List<View> pageViews;

	private List<TextView> tabLabels;
	private View chartTabView = null;
	private View chartView = null;
	private View chartView2 = null;
	private View detailTabView = null;
	private View keyPersonView = null;
	private boolean autoRotate = false;
	private boolean authFailed = false;
	private int retryCount = 0;
	private boolean isRefreshing = false;

	private String baseSymbol;
	private StockInfo stock;
	private StockInfo previousQuote;
	private StockQuote currentStock;
	private List<StockQuote> quoteList;
	private LinearLayout contentLayout;

	private View emptyView = null;
	private ImageView chartImageView;
	private ProgressBar chartProgressBar;

	private int chartPeriod;

	private LinearLayout elasticLayout;
	private ImageView bottomBarDot1, bottomBarDot2, bottomBarDot4, bottomBarDot5, bottomBarDot6, bottomBarDot7, bottomBarDot8;

	private String stockCode;

	private ImageView imgTrendA;
	private ImageView bannerImage;

	String currencyCode;

	private View.OnClickListener onTabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			//check if the user is inactive or not.
			if( sessionTimer != null  ) {
				if( !sessionIdle ) {
					sessionTimer.reset();
				}
			}

			quoteTask = new FundamentalsLaunchTask(view);
			quoteTask.execute();
		}

	};

	private boolean canRefreshDown = false;

	/**
	 * Only the first quote of the list is read, and only when its symbol matches the shown stock.
	 * An empty list throws inside the try and is swallowed, leaving the screen unchanged.
	 */
	private void updateQuote(List<StockQuote2> quoteList) {

		try {

			final StockQuote2 quote = quoteList.get ( 0 );

			if( quote.getSymbolCode().equals(stock.getSymbolCode()))
			{
				if(quote.hasChangesFrom(stock))
				{
					// last and change only for now
					if (quote.getLastPrice() != stock.getLastPrice() || quote.getLastTick() != stock.getLastTick())
					{
						// The delta must be taken before setLastPrice overwrites the stored price,
						// or it would always be zero.
						final float lastChange = quote.getLastPrice() - stock.getLastPrice();
						stock.setLastPrice(quote.getLastPrice());
						stock.setLastTick(quote.getLastTick());
						changeText.setText(NumberFormatter.formatPrice(stock.getLastPrice(),null,currencyCode));
						changePercentText.setText(NumberFormatter.formatChange(stock.getChange(),currencyCode));
						changePercentLabel.setText(NumberFormatter.formatPercent(stock.getChangePercent()));
						if (lastChange > 0) {
							changeText.setBackgroundColor(getResources().getColor(R.color.UpStatus_BgColor));
							changeText.setTextColor(getResources().getColor(R.color.UpStatus_FgColor));
						}
						else if (lastChange < 0) {
							changeText.setBackgroundColor(getResources().getColor(R.color.DownStatus_BgColor));
							changeText.setTextColor(getResources().getColor(R.color.DownStatus_FgColor));
						}
						else if (lastChange == 0 && quote.getVolume() != stock.getVolume())
						{
							// Only the total volume changed
							changeText.setBackgroundColor(getResources().getColor(R.color.DiffTtlStatus_BgColor));
							changeText.setTextColor(getResources().getColor(R.color.DiffTtlStatus_FgColor));
						}

						// Clear the highlight after a short delay.
						changeText.postDelayed(new Runnable() {
							@Override
							public void run() {
								changeText.setBackgroundColor(0);
								int textColor = getResources().getColor(R.color.NoStatus_FgColor);
								if (quote.getChange() > 0) {
									textColor = getResources().getColor(R.color.UpStatus_BgColor);
								}
								else if (quote.getChange() < 0)
								{
									textColor = getResources().getColor(R.color.DownStatus_BgColor);
								}
								changeText.setTextColor(textColor);
								changePercentText.setTextColor(textColor);
								changePercentLabel.setTextColor(textColor);
							}
						}, 1500);

						if (stock.getChange() > 0) {
							arrowImage.setImageResource(R.drawable.arrow_up);
						}
						else if (stock.getChange() < 0) {
							arrowImage.setImageResource(R.drawable.arrow_down);
						}
						else {
							arrowImage.setImageDrawable(null);
						}

					}

					// volume
					if (quote.getVolume() != stock.getVolume())
					{
						stock.setVolume(quote.getVolume());
						// In display mode 1 the volume is shown in board lots. For example, 25,000
						// shares with a board lot of 100 shows as 250. A board lot of 0 shows 0
						// instead of dividing by zero.
						int lotSize = 1;
						if( AppConfig.settings.getVolumeDisplayMode() == 1 ) {
							lotSize = stock.getBoardLot();
						}
						volumeLabel.setText(NumberFormatter.formatVolume(((lotSize == 0) ? 0L:(stock.getVolume()/lotSize)), "-"));
					}

					if (quote.getTurnover() != stock.getTurnover())
					{
						stock.setTurnover(quote.getTurnover());
						openLabel.setText(NumberFormatter.formatTurnover(stock.getTurnover(),null,currencyCode));
					}

					if ( AppConfig.settings.isRatingEnabled() )
					{
						if (((quote.getVolume() != stock.getVolume()) || (quote.getTurnover() != stock.getTurnover())) && quote.getVolume() != 0)
						{
							// The average traded price is turnover divided by volume. For example,
							// 1,500,000 over 100,000 gives 15.00. The zero-volume guard above
							// keeps this division defined.
							float rating = (float) quote.getTurnover() / (float) quote.getVolume();
							ratingLabel.setText(NumberFormatter.formatPrice(rating,"-",currencyCode));
						}
					}
					if (quote.getHighPrice() != stock.getHighPrice())
					{
						stock.setHighPrice ( quote.getHighPrice() );
						changeLabel.setText(NumberFormatter.formatPrice(stock.getHighPrice(),"-",currencyCode));
					}
					if (quote.getLowPrice() != stock.getLowPrice())
					{
						stock.setLowPrice (quote.getLowPrice());
						changeLabel2.setText(NumberFormatter.formatPrice(stock.getLowPrice(),"-",currencyCode));
					}
				}

				if (autoRotate)
				{
					new QuoteDetailsTask().execute(pageViews.get(2));
				}

				// The sequence is stored even when nothing changed. Once it passes the limit,
				// canRefreshDown is set and is never cleared here.
				AppConfig.latestUpdateSequence = quote.getUpdateSequence();
				if ( AppConfig.latestUpdateSequence > AppConfig.updateSequenceLimit )
				{
					canRefreshDown = true;
				}
			}
		}
		catch (Exception e){e.printStackTrace();}
	}

	/**
	 * Every dot is first reset to red and the extra controls hidden, then only the chosen dot is
	 * whitened. Calling this with any page leaves exactly one highlighted dot.
	 */
	private void selectBottomTab(ImageView dot, int page) {

		bottomBarDot1.setImageResource(R.drawable.bottom_bar_red_dot);
		bottomBarDot2.setImageResource(R.drawable.bottom_bar_red_dot);
		imgTrendA.setImageResource(R.drawable.bottom_bar_red_dot);
		bottomBarDot4.setImageResource(R.drawable.bottom_bar_red_dot);
		bottomBarDot5.setImageResource(R.drawable.bottom_bar_red_dot);
        bottomBarDot6.setImageResource(R.drawable.bottom_bar_red_dot);
		bottomBarDot8.setVisibility(View.GONE);
		bannerImage.setVisibility(View.GONE);
        if(hasExtraTab) {
            bottomBarDot7.setVisibility(View.VISIBLE);
            bottomBarDot7.setImageResource(R.drawable.bottom_bar_red_dot);
        }
		dot.setImageResource(R.drawable.bottom_bar_white_dot);

		if(page == 5) {
			bottomBarDot8.setVisibility(View.VISIBLE);

			// The listener is replaced on each selection, so the dot's action always matches the
			// current page.
			bottomBarDot8.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					new DepthLoadTask().execute(pageViews.get(5));
				}
			});

		} else if(page == 6) {
			bottomBarDot8.setVisibility(View.VISIBLE);

			bottomBarDot8.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					if(AppConfig.settings.useBaseSymbol()){
						// The base symbol is the text before the first dot, e.g. "ABC.X" gives
						// "ABC".
						String[] tempArray = stockCode.split("\\.");
						baseSymbol = tempArray[0];

						new NewsLoadTask().execute(pageViews.get(6));
					}
					else
						new ChartLoadTask2().execute(pageViews.get(6));
				}
			});

		} else if (page == 3) {
			bannerImage.setVisibility(View.VISIBLE);
		}

	}

	private class ViewSwitchTask extends AsyncTask<View, Void, View>
	{
		@Override
		protected View doInBackground(View... params) {
			View view = params[0];
			return view;
		}

		@Override
		protected void onPostExecute(View view) {
			super.onPostExecute(view);
			// A non-empty Capital IQ URL selects that menu variant, and an empty one selects the
			// plain menu.
			if( AppConfig.settings.getCapitalIqUrl().length() > 0 ) {
				setupFundamentalCapitalIqMenu(view);
			}else {
				setupFundamentalMenu(view);
			}
		}
	}

	private void openExternalApp(final String stockParam) {
		// The warning is shown only until it is first accepted. The flag is static, so it holds
		// for the rest of the process.
		if ( !AppConfig.externalAppConfirmed ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage( getResources().getString( R.string.open_external_app_warning ) );
			builder.setPositiveButton( getResources().getString( R.string.dialog_button_ok ),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							AppConfig.externalAppConfirmed = true;
							launchExternalUri (stockParam );
						}
					}
			);
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			builder.show();
		} else {
			launchExternalUri (stockParam );
		}
	}

	private void showWatchlistDialog(final String[] watchListArray) {
		try {
			final String[] items = watchListArray;
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle(getResources().getString(
					R.string.longclick_add_watchlist));
			builder2.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					//check if the user is inactive or not.
					if( sessionTimer != null  ) {
						if( !sessionIdle ) {
							sessionTimer.reset();
						}
					}
					// The tapped index picks both the name and the stock, so quoteList must be in
					// the same order as watchListArray.
					currentStock = quoteList.get(which);
					String[] string = {items[which]};
					List<String[]> watchList = new ArrayList<String[]>();
					// The task receives two arrays: all the names first, then the single chosen
					// name.
					watchList.add(watchListArray);
					watchList.add(string);
					new AddStockTask().execute(watchList);
					dialog.dismiss();
				}
			});

			AlertDialog alertDialog2 = builder2.create();

			if (!this.isFinishing()) {
				alertDialog2.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void launchExternalUri(final String stockParam) {
		// The URI is built as "<scheme>://stock/<param>". If the start fails, a toast appends the
		// scheme to the message.
		final String scheme = AppConfig.appSchemes.get(getApplicationContext().getPackageName());
		try {
			final Intent intent = new Intent( "android.intent.action.VIEW", Uri.parse  ( scheme + "://stock/" + stockParam ) );

			startActivity( intent );
		} catch (final Exception ex) {
			ex.printStackTrace();

			Toast.makeText( this, getResources().getString( R.string.feature_not_available  ) + scheme, Toast.LENGTH_LONG)
					.show();
		}
	}

	private void openScreener(final StockInfo stockInfo)
	{
		// The exchange is the text after the last dot. A code with no dot yields the whole code,
		// because lastIndexOf returns -1.
		String individualExchangeCode = stockCode.substring(stockCode.lastIndexOf(".") + 1, stockCode.length());
		individualExchangeCode = DeviceUtil.mapExchangeCode(individualExchangeCode);
		Intent i = new Intent(this, TheScreenerActivity.class);
		i.putExtra("INFO_TYPE","INDIVIDUAL");
		i.putExtra("EXCHANGE_CODE", individualExchangeCode);
		i.putExtra("SYMBOL_CODE", stockInfo.getSymbolCode());
		i.putExtra("STOCK_CODE",stockInfo.getStockCode());
		i.putExtra("LOT_SIZE",stockInfo.getLotSize());
        i.putExtra("INSTRUMENT",stockInfo.getInstrument() );
		i.putExtra("IS_PAYABLE_WITH_CPF", stockInfo.isPayableWithCpf());

		startActivity(i);
	}

	private void promptInstallApp(final String packageName) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_install_app);
		builder.setMessage(R.string.app_not_installed);
		builder.setPositiveButton(getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				try {
					// The market: scheme is tried first. Devices with no handler for it fall back
					// to the web store page.
					StockActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
				} catch (final ActivityNotFoundException e) {
					StockActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
				}
			}
		});

		builder.setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.show();
	}

	private void addToWatchlist(final String watchListId, final String watchlistName, final String symbolCode) {
		try {
			String userParam = prefs.getString("ATP_USER_PARAM", null);
			String senderCode = prefs.getString("SENDER_CODE", null);
			Map<String, Object> parameters = new HashMap<String, Object>();
			// The user parameter is sent either as bytes or as a string, never both, depending on
			// the setting.
			if( AppConfig.settings.isUserParamInBytes()) {
				parameters.put("USERPARAMINBYTE", AppConfig.userParamBytes);
			}else{
				parameters.put("USERPARAM", userParam);
			}
			parameters.put("SENDER_CODE", senderCode);
			parameters.put("FAVORATE_ID", watchListId);

			String exchangeCode = ((StockApplication) getApplication()).getDefaultExchange().getCode();
			// The symbol is split at its last dot, e.g. "ABC.XD" sends symbol "ABC". The exchange
			// then drops the trailing D to become "X". Without a dot, the default exchange is
			// used.
			int dotPos = symbolCode.lastIndexOf(".");
			if (dotPos != -1) {
				parameters.put("SYMBOL_CODE", symbolCode.substring(0, dotPos));
				exchangeCode = symbolCode.substring(dotPos + 1, symbolCode.length());
			}else{
				parameters.put("SYMBOL_CODE", symbolCode);
			}
			if(exchangeCode.length() > 1){
				if (exchangeCode.toUpperCase().endsWith("D")) {
					exchangeCode = exchangeCode.substring(0, exchangeCode.length() - 1);
				}
			}
			parameters.put("EXCHANGE_CODE", exchangeCode);

			boolean transactionSuccess = false;

			try{
				transactionSuccess = ApiClient.addStockToWatchlist(parameters);
				// After the first call, up to maxRetries further calls are made while the result
				// is false.
				while(retryCount < AppConfig.maxRetries && !transactionSuccess) {
					retryCount ++;
					transactionSuccess = ApiClient.addStockToWatchlist(parameters);
				}
				retryCount = 0;
			}catch (FailedAuthenicationException e)
			{
				// An authentication failure stops the quote feed, the streamer and the polling
				// thread before rethrowing.
				authFailed = true;
				if(quoteFeed != null)
					quoteFeed.stop();
				if(quoteStreamer != null)
					quoteStreamer.stop();
				if(LoginActivity.pollingThread != null)
					LoginActivity.pollingThread.stop();
				throw e;
			}
			catch (Exception e) {
				throw e;
			}

			// All retries returning false becomes an exception that carries the user-facing
			// message.
			if (!transactionSuccess) {
				throw new Exception("ERROR_1020-Fail To Add Selected Stock Into Watchlist.\n"
						+ "Please try again later.\nIf problem persist, kindly "
						+ "relogin. If further assistance needed, may contact "
						+ "our support.\nThanks.");
			}
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	private void startFetch(Map<String, Object> conds, int chartDuration) {

		chartPeriod =  chartDuration;
		// The chart is hidden and the spinner shown on the UI thread, since this may be called
		// from a background thread.
		runOnUiThread (new Runnable () {
			@Override
			public void run() {
				chartImageView.setVisibility(View.GONE);
				chartProgressBar.setVisibility(View.VISIBLE);
			}
		});
		new ChartLoadTask ().execute(conds);
	}

	/**
	 * This returns the cumulative volume as a string. A null price, an unparsable price or an
	 * empty list gives "0".
	 */
	private String sumVolume(final List<DepthLevel> levelList, final String priceString, int side) {

		String sum = "0";

		if (priceString == null)
			return sum;

		try {
			long volume = 0;
			float selectedPrice = 0;
			final List<DepthLevel> wholeLevelList = levelList;
			String selectedPriceString = priceString.replaceAll(",", "").trim();

			boolean isMarketorder = false;
			if (selectedPriceString.equalsIgnoreCase("MP")
					|| (selectedPriceString.equalsIgnoreCase("MO")))
				isMarketorder = true;
			else
				selectedPrice = Float.parseFloat(selectedPriceString);

			// Levels are assumed ordered best price first, because the loop stops at the first
			// level outside the price. For example, on side 0, bids of 1.20/500, 1.10/300 and
			// 1.00/200 with a selected price of 1.10 give 800.
			for (DepthLevel depthLevel : wholeLevelList) {
				final float price = (side == 0 ? depthLevel.getBidPrice()
						: depthLevel.getAskPrice());
				final long aggregate = (side == 0 ? depthLevel.getBidVolume()
						: depthLevel.getAskVolume());

				if (isMarketorder) {
					// A market order only takes the first level's volume.
					volume = aggregate;
					break;
				}

				// Side 0 sums levels priced at or above the selected price, side 1 at or below it.
				boolean withinPrice = side == 1 && (price <= selectedPrice || AppConfig.isMarketPrice(price))
						|| side == 0 && (price >= selectedPrice || AppConfig.isMarketPrice(price));
				if (!withinPrice)
					break;

				volume += aggregate;
			}

			sum = String.valueOf(volume);
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return sum;
	}

}

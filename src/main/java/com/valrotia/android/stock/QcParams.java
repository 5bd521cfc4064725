package com.valrotia.android.stock;

/**
 * Request pieces of the quote server calls in QcHttpConnectUtil: the field lists of the Image quote types, the sort
 * commands of the quote list tabs, the chart paths and the sector list command. The field ids and the commands are
 * described in QuoteParser's class comment.
 */
public class QcParams {

	/** Field ids per quote type: 0 portfolio/list quote, 1 stock details, 2 quote with market depth, 3 order pad quote. */
	public static String[] imageFields = {
		"33,38,39,40,50,51,55,56,57,98,101,102,132,134",
		"33,38,39,40,50,51,55,56,57,98,101,102,132,134,135,136,137,138,139,141,142,143,144,145,146,147,148,149,150,152,153,154,155,156,157",
		"33,38,40,50,51,98,101" + depthFields(),
		"33,38,39,40,50,51,98,101,132,134,135,136"
	};

	/**
	 * Sort command per quote list mode, with %PAGE, %SECTOR, %EXCHANGE and %COUNT filled in by the caller:
	 * 0 movers (volume), 1 gainers, 2 losers, 3 gainers %, 4 losers %, 5 traded value, 6 name, 7 code (index boards).
	 */
	public static String[] sortPaths = {
		"Image?[SORT]=%PAGE,101,1,%SECTOR,0,0,%EXCHANGE,%COUNT",
		"Image?[SORT]=%PAGE,51,1,%SECTOR,0,0,%EXCHANGE,%COUNT",
		"Image?[SORT]=%PAGE,51,0,%SECTOR,0,0,%EXCHANGE,%COUNT",
		"Image?[SORT]=%PAGE,40,1,%SECTOR,0,0,%EXCHANGE,%COUNT",
		"Image?[SORT]=%PAGE,40,0,%SECTOR,0,0,%EXCHANGE,%COUNT",
		"Image?[SORT]=%PAGE,102,1,%SECTOR,0,0,%EXCHANGE,%COUNT",
		"Image?[SORT]=%PAGE,38,0,%SECTOR,0,0,%EXCHANGE,%COUNT",
		"Image?[SORT]=%PAGE,33,0,%SECTOR,0,0,%EXCHANGE,%COUNT"
	};

	/**
	 * Chart paths per mode, followed by the symbol (and "&d=" days for modes 1 and 3): 0 intraday on the stock page,
	 * 1 history on the stock page, 2 intraday in landscape, 3 history in landscape, 4 the market summary line.
	 */
	public static String[] chartPaths = {
		"chart/line?w=320&h=160&c=",
		"chart/history?w=320&h=160&c=",
		"chart/line?w=640&h=320&c=",
		"chart/history?w=640&h=320&c=",
		"chart/line?w=480&h=240&c="
	};

	private static String sector = "";

	public static void setSector(String exchange) {
		sector = exchange;
	}

	/** The sector list command of the exchange last given to setSector. */
	public static String getSectorPath() {
		return "Image?[SECTOR]=" + sector;
	}

	private static String depthFields() {
		StringBuilder fields = new StringBuilder();
		for (int base = 300; base <= 330; base += 10) {
			for (int level = 1; level <= 10; level++) {
				fields.append(',').append(base + level);
			}
		}
		return fields.toString();
	}
}

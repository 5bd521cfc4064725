package com.valrotia.android.stock;

/**
 * Reads the totals of a V2NEWS reply of the quote server. The reply's first row is "9=<number of news matching the
 * search>", followed by the rows of the page asked for, which QuoteParser.parseNews reads (QuoteParser's class comment
 * describes the rows).
 */
public class NewsParser {

	/** The number of news matching the search, of which the reply holds one page; 0 when the reply has no total. */
	public static int parseTotalCount(String response) {
		if (response == null) return 0;
		for (String line : response.split("\r\n")) {
			if (line.startsWith("9=")) {
				String total = line.substring(2);
				return Integer.parseInt(total.contains("|") ? total.substring(0, total.indexOf('|')) : total);
			}
		}
		return 0;
	}
}

package com.valrotia.android.stock;

/**
 * State of the quote list that outlives QuoteActivity: the page shown and the sort mode (QcParams.sortPaths index).
 */
public class ListState {

	/** Key of the portfolio view mode in a request's parameters. */
	public static final String VIEW_MODE = "VIEW_MODE";

	public static int pageIndex;

	public static int mode;
}

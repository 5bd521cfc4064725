package com.valrotia.android.stock.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pull-to-page list of the time and sales tab. Trades are fetched by trade id, newer ones from
 * the top and older ones from the bottom, not by ListState's page, so both ends always pull; a
 * fetch that finds nothing leaves the table as it is.
 */
public class TimeSalesPullToRefresh extends TryRefreshableView {

	public TimeSalesPullToRefresh(Context context) {
		super(context);
	}

	public TimeSalesPullToRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	boolean canPullTop() {
		return true;
	}

	@Override
	boolean canPullBottom() {
		return true;
	}
}

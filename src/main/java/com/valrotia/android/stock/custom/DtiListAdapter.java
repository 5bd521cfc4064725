/*
 * Builds each row of a list of DtiResult items from the given row layout, reusing a recycled row
 * when the list offers one and filling its title, its symbol with the exchange in brackets, and
 * its formatted volume.
 */
package com.valrotia.android.stock.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valrotia.android.stock.model.DtiResult;
import com.valrotia.android.stock.util.NumberFormatter;

import java.util.ArrayList;

import ph.com.utrade.stock.R;

/**
 * One row per trading idea: its title, the stock and exchange it is about, and the volume.
 */
public class DtiListAdapter extends ArrayAdapter<DtiResult> {

	private final int layoutId;

	public DtiListAdapter(Context context, int layoutId, ArrayList<DtiResult> results) {
		super(context, layoutId, results);
		// Kept so that getView inflates the same layout the superclass was given.
		this.layoutId = layoutId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// Inflated against parent without attaching it, because the list attaches the row
			// itself.
			row = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
		}
		// The volume arrives as text and must parse as an int before formatting, e.g. "1500";
		// anything else makes parseInt throw.
		DtiResult result = getItem(position);
		((TextView) row.findViewById(R.id.dtiTitleLabel)).setText(result.getTitle());
		((TextView) row.findViewById(R.id.dtiSymbolLabel)).setText(result.getSymbolCommon() + " (" + result.getExchangeSymbol() + ")");
		((TextView) row.findViewById(R.id.dtiVolumeLabel)).setText(NumberFormatter.formatCount(Integer.parseInt(result.getVolume())));
		return row;
	}
}

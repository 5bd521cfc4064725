/*
 * Binds a list of news items to list rows that show the plain-text headline, the symbol code and
 * the formatted date. Rows are recycled through the view holder pattern, and the adapter reads
 * from its own list rather than from ArrayAdapter's internal one.
 */
package com.valrotia.android.stock.custom;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valrotia.android.stock.model.NewsItem;
import com.valrotia.android.stock.util.NumberFormatter;

import java.util.ArrayList;

import ph.com.utrade.stock.R;

public class NewsAdapter extends ArrayAdapter<NewsItem>{

    private ArrayList<NewsItem> items;
    private Activity activity; 
    
    public class ViewHolder{
		TextView titleLabel;
	    TextView symbolLabel;
	    TextView dateLabel;
	}
    
    
    public NewsAdapter(Activity a, ArrayList<NewsItem> i) {
	     super(a, R.layout.news_update_row);
	     this.activity = a;
	     this.items = i;
    }

    /**
     * Overridden because the super constructor is given no data; without it the count would come
     * from ArrayAdapter's empty internal list and no rows would appear.
     */
    public int getCount() {
    	return this.items.size();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	View rowView = convertView;
		ViewHolder holder;
		int pos = position;

		// A fresh row is inflated only when there is no recycled view; the holder stored as its
		// tag saves three findViewById calls on each later reuse.
		if (rowView == null) {
		    LayoutInflater inflater = activity.getLayoutInflater();
		    rowView = inflater.inflate(R.layout.news_update_row, null, true);
		    holder = new ViewHolder();
		    holder.titleLabel = (TextView) rowView.findViewById(R.id.newsTitleLabel);
		    holder.symbolLabel = (TextView) rowView.findViewById(R.id.newsSymbolLabel);
		    holder.dateLabel = (TextView) rowView.findViewById(R.id.newsDateLabel);

		    rowView.setTag(holder);
		}
		else{
		    holder = (ViewHolder) rowView.getTag();
		}
	
		NewsItem item = this.items.get(pos);
		String htmlTitle = item.getHeadline();
		// Html.fromHtml drops markup and decodes entities, so a headline written as "A &amp; B"
		// shows as "A & B".
		String simpleTitle = Html.fromHtml(htmlTitle).toString();
		holder.titleLabel.setText(simpleTitle);
	    holder.symbolLabel.setText(item.getSymbolCode());
	    holder.dateLabel.setText(NumberFormatter.formatDate(item.getDate(), "yyyy-MM-dd HH:mm:ss"));	
		
		return rowView;
    }
	
	
	
}

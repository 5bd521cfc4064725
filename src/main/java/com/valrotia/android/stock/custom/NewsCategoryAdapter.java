/*
 * Adapter that shows each NewsCategory's name in a news_category_row view and uses the same view
 * for drop-down rows. It recycles views through a tag-held holder and reads both the count and the
 * items from the list given to the constructor.
 */
package com.valrotia.android.stock.custom;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valrotia.android.stock.model.NewsCategory;

import java.util.ArrayList;

import ph.com.utrade.stock.R;

public class NewsCategoryAdapter extends ArrayAdapter<NewsCategory> {
  private Activity activity;
  private ArrayList<NewsCategory> categories;

  @Override
  public int getCount() {
    // Reads the list passed to the constructor, which is the same list handed to the superclass.
    return categories.size();
  }

  public NewsCategoryAdapter(Activity activity, ArrayList<NewsCategory> categories) {
    super(activity, R.layout.news_category_row, categories);
    this.activity = activity;
    this.categories = categories;
  }

  /**
   * Caches the title view so recycled rows skip findViewById.
   */
  private class ViewHolder {
    public TextView titleView;
  }

  @Override
  public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
    return getView(position, cnvtView, prnt);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as a stable id.
    return position;
  }

  @Override
  public View getView(int position, View cnvtView, ViewGroup prnt) {
    ViewHolder holder;

    // A new row is inflated only when there is none to reuse, and its holder is stored as the view
    // tag for later calls.
    if(cnvtView == null) {
      LayoutInflater inflater = activity.getLayoutInflater();
      cnvtView = inflater.inflate(R.layout.news_category_row, null, true);
      holder = new ViewHolder();
      holder.titleView = (TextView) cnvtView.findViewById(R.id.tv_news_category_title);
      cnvtView.setTag(holder);
    } else {
      holder = (ViewHolder) cnvtView.getTag();
    }

    NewsCategory category = categories.get(position);
    holder.titleView.setText(category.getName());
    return cnvtView;
  }
}

/*
 * Builds an AlertDialog whose title, icon, message and divider sit in a custom inflated layout
 * instead of the platform's own title area. The constructor inflates that layout, installs it with
 * setView and caches its child views. The standard setIcon, setMessage and setTitle overrides
 * write into those cached views, so callers can keep using the usual builder calls. Buttons still
 * go through the base builder, and show hides the title panel when no title text was set.
 */
package com.valrotia.android.stock.custom;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ph.com.utrade.stock.R;

public class CustomAlertDialogBuilder extends Builder{

	private View dialogView;
	private TextView titleView;
	private TextView messageView;
	private ImageView iconView;
	private View dividerView;
	
	/**
	 * The layout is inflated and set as the dialog view before any setter can run, so every setter
	 * below depends on these lookups having found their views.
	 */
	public CustomAlertDialogBuilder(Context context) {
		super(context);
		dialogView = View.inflate(context, R.layout.qustom_dialog_layout, null);
		setView(dialogView);	
		titleView = (TextView)dialogView.findViewById(R.id.alertTitle);
		messageView = (TextView)dialogView.findViewById(R.id.message);
		iconView = (ImageView)dialogView.findViewById(R.id.icon);
		dividerView = dialogView.findViewById(R.id.titleDivider);
	}
	
	/**
	 * Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a bad
	 * value fails at this call, not when the dialog is shown.
	 */
	public CustomAlertDialogBuilder setDividerColor(String hexcolor){
		dividerView.setBackgroundColor(Color.parseColor(hexcolor));
		return this;
	}
	
	public  CustomAlertDialogBuilder setIconResource(int icon){
		iconView.setImageResource(icon);
		return this;
	}
	
	public  CustomAlertDialogBuilder setIconDrawable(Drawable icon){
		iconView.setImageDrawable(icon);
		return this;
	}
	
	public  CustomAlertDialogBuilder setMessageResId(int messageId){
		messageView.setText(messageId);
		return this;
	}
	
	public  CustomAlertDialogBuilder setMessageText(CharSequence message){
		messageView.setText( message);
		return this;
	}
	
	public  CustomAlertDialogBuilder setTitleText(CharSequence magpaisa){
		titleView.setText( magpaisa);
		return this;
	}
	
	/**
	 * @param hexcolor String formated as hex color example "#ff0000" means color red
	 */
	public  CustomAlertDialogBuilder setTitleColor(String hexcolor){
		titleView.setTextColor(Color.parseColor(hexcolor));
		return this;
	}
	

	
	
	
	
	/**
	 * Returns this, not the base builder's result, so chained calls keep writing into the custom
	 * views; the base builder's own icon is never set.
	 */
	@Override
	public AlertDialog.Builder setIcon(int iconId) {
		setIconResource(iconId);
		return this;
	}
	
	@Override
	public AlertDialog.Builder setIcon(Drawable icon) {
		setIconDrawable(icon);
		return this;
	}
	
	@Override
	public AlertDialog.Builder setMessage(int messageId) {
		setMessageResId(messageId);
		return this;
	}
	
	@Override
	public Builder setMessage(CharSequence message) {
		setMessageText(message);
		return this;
	}
	
	/**
	 * The title goes only into the custom title view; the base builder's title stays unset.
	 */
	@Override
	public Builder setTitle(CharSequence title) {
		setTitleText(title);
		return this;
	}

	@Override
	public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
		return super.setNegativeButton(text, listener);
	}
	
	@Override
	public Builder setPositiveButton(CharSequence text,
			OnClickListener listener) {
		return super.setPositiveButton(text, listener);
	}
	/**
	 * The title panel is hidden only here, so a dialog built with create() instead of show() keeps
	 * its empty title row.
	 */
	@Override
	public AlertDialog show() {
		if(titleView.getText().equals("")){
			dialogView.findViewById(R.id.topPanel).setVisibility(View.GONE);
		}
		
		return super.show();
	}
	
}

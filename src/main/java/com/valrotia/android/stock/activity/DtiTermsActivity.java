/*
 * Shows the terms lines from the settings and records acceptance in AppConfig.dtiTermsAccepted,
 * which DtiDetailsActivity checks on each resume. When opened with IS_FROM_DTI set, agreeing
 * returns RESULT_OK and closes the screen, so the details screen resumes and loads its page.
 * Otherwise agreeing opens DtiActivity. Back opens QuoteActivity with FROM_EXCHANGE false and
 * closes this screen.
 */
package com.valrotia.android.stock.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.custom.MainActivity;

import ph.com.utrade.stock.R;

public class DtiTermsActivity extends MainActivity{
	
	private ListView listView;
	private ArrayAdapter<String> adapter;
	private Button agreeButton;
	private Button backButton;
	private boolean fromDti = false;
	

	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dti_terms);
		titleView.setText(getResources().getString(R.string.dti_terms_module_title));
		iconView.setImageResource(R.drawable.disclaimer);
		
		Intent i=getIntent();
		// The starting intent must carry extras, because reading the flag from null extras throws.
		fromDti = i.getExtras().getBoolean("IS_FROM_DTI");
		
		agreeButton = (Button) findViewById(R.id.btn_agree_dti_terms);
		backButton  = (Button) findViewById(R.id.btn_back_home);
		listView	=(ListView) findViewById(R.id.lv_dti_terms);

		// Each row shows the settings item at its position and reuses the recycled row view when
		// one is given.
		adapter 		= new ArrayAdapter<String>(this, R.layout.list_item_1, R.id.tvItem, AppConfig.settings.getItems()){

			@Override
			public View getView (int position, View convertView, ViewGroup parent){
				View listItem = convertView;


				if (listItem == null)
					listItem = ((LayoutInflater) DtiTermsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_1, null);


				TextView tvItem = (TextView) listItem.findViewById(R.id.tvItem);

				if (tvItem != null) {
					tvItem.setText(AppConfig.settings.getItems().get(position));
				}

				return listItem;
			}	
		};

		listView.setAdapter(adapter);
		
		agreeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is set before either branch runs, so both paths leave the terms marked
				// as accepted.
				AppConfig.dtiTermsAccepted = true;
				
				if(fromDti){
					Intent intent 	= new Intent();
					setResult(Activity.RESULT_OK, intent);
					finish();
				}else{
					Intent intent = new Intent();
					intent.setClass(DtiTermsActivity.this, DtiActivity.class);
					startActivity(intent);	
				}
				finish();
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DtiTermsActivity.this, QuoteActivity.class);
				intent.putExtra("FROM_EXCHANGE", false);
				startActivity(intent);	
				finish();
			}
		});
	}

}
